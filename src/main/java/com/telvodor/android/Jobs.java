/*
 * Lists jobs from the local database and, when a row is tapped, asks whether to view that job or
 * create work under it. The tapped row is kept as the cursor's position, and the dialog buttons
 * read from it to fill the extras for JobsView or ServiceCategories. The work-order count received
 * at launch is only passed on to the create path.
 */
package com.telvodor.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

public class Jobs extends HSActivity {
	private final Context CONTEXT	= this;
	
	private ListView lvList;
	private Button btnBack;
	
	//Resources
	private String sWOCount;
	
	//Cursors
	private SQLiteDatabase mDb = null;
	private Cursor mCursor = null;
	
	//Adapter
	private SimpleCursorAdapter sca = null;
	//======================================================================================
	//Init
	//======================================================================================
	private void getExtras(Intent aIntent) {
		//Get Parameters
		sWOCount = aIntent.getStringExtra("WOCount");
	}
	
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jobs);
		setTitle(getString(R.string.jobs));
		
		Globals.validateData(CONTEXT);

		getExtras(getIntent());
		setupViews();
		
		StringBuilder sSQL = new StringBuilder();
		// Aliasing job_number as _id meets SimpleCursorAdapter's need for an _id column, and the
		// dialog reads the same alias back as the job ID.
		sSQL.append(" SELECT job_number AS _id, peachtree_id, job_name FROM jobs ");
		sSQL.append(" ORDER BY peachtree_id;");
		
		mDb = new DBHelper(CONTEXT).getReadableDatabase();
		
		// The column order matches the three view IDs: _id goes to the job number, peachtree_id to
		// the customer and job_name to the description.
		String[] cols = {"_id", "peachtree_id", "job_name"};
		mCursor = mDb.rawQuery(sSQL.toString(), null);
		// Ties the cursor's lifecycle to this activity; onDestroy also closes it if it is still
		// open.
		startManagingCursor(mCursor);
		
		sca = new SimpleCursorAdapter(CONTEXT, R.layout.jobs_listview_items, mCursor, cols, new int[]{R.id.Jobs_JobNumber, R.id.Jobs_Customer, R.id.Jobs_Description});
		sca.notifyDataSetChanged();
		lvList.setAdapter(sca);
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Moves the shared cursor to the tapped row so the dialog buttons below read that
				// job's columns.
				mCursor.moveToPosition(position);

				//Show alert to user
				new AlertDialog.Builder(CONTEXT)
					.setTitle("Select an option")
					.setMessage("What would you like to do with this job?" + "\n\n" + "Press back button to cancel.")
					.setPositiveButton(R.string.view, new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface aDialog, int aButton) {
							Intent i = new Intent(CONTEXT, JobsView.class);
							//Send Across Parameters
							i.putExtra("jobID", mCursor.getString(mCursor.getColumnIndex("_id")));
							// The "customer" extra carries peachtree_id, which JobsView shows as
							// the customer.
							i.putExtra("customer", mCursor.getString(mCursor.getColumnIndex("peachtree_id")));
							i.putExtra("jobName", mCursor.getString(mCursor.getColumnIndex("job_name")));
							startActivity(i);
						}
					})
					.setNegativeButton(R.string.create, new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface aDialog, int aButton) {
							Intent i = new Intent(CONTEXT, ServiceCategories.class);
							
							// Tells the categories screen whether any service categories exist; a
							// count of 0 sends FALSE.
							if(Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM ServiceCats;") > 0) {
								i.putExtra("hasCategories", Boolean.TRUE);
							} else {
								i.putExtra("hasCategories", Boolean.FALSE);
							}
														
							//Send Across Parameters
							i.putExtra("WOCount", sWOCount);
							// Passes the launch source as "From" along with the job number read
							// from the _id alias.
							i.putExtra("From", "Jobs");
							i.putExtra("jobID", mCursor.getString(mCursor.getColumnIndex("_id")));
							
							startActivity(i);
						}
					})
					.show();	
			}
		});
	}
	
	@Override protected void onDestroy() {
		// Closes the cursor and database opened in onCreate; each guard skips one that is already
		// closed.
		super.onDestroy();
		
		 // Close the database and cursor
		if(mCursor != null && !mCursor.isClosed()) {
			mCursor.close();
		}
		
		if(mDb != null && mDb.isOpen()) {
			mDb.close();
		}
	}
	//======================================================================================
	//Setup
	//======================================================================================
	private void setupViews() {
		//ListView
		lvList = (ListView) findViewById(R.id.Jobs_List);
		
		//Button
		btnBack = (Button) findViewById(R.id.Jobs_btnBack);
		// The on-screen back button acts like the system back key.
		btnBack.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
}
