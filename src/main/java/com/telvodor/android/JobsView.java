/*
 * Shows one job. The customer and job name come from the launching intent, while the note and
 * history are loaded from the jobs table by job number and shown together in an editable text box.
 * Only the first matching row is used; with no match, the box keeps whatever the layout gave it.
 */
package com.telvodor.android;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class JobsView  extends HSActivity {
	private final Context CONTEXT	= this;
	
	//Resources
	private String sJobID, sCustID, sJobName;
	
	//Views
	private EditText etNote;
	private TextView tvCustomer;
	private TextView tvJobName;
	private Button btnBack;
	
	//Cursors
	private SQLiteDatabase mDb = null;
	private Cursor mCursor = null;
	//======================================================================================
	//Init
	//======================================================================================
	private void getExtras(Intent aIntent) {
		//Get Parameters
		sJobID = aIntent.getStringExtra("jobID");
		sCustID = aIntent.getStringExtra("customer");
		sJobName = aIntent.getStringExtra("jobName");
	}
	
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jobsview);
		setTitle("Job Information");
		
		Globals.validateData(CONTEXT);
		
		getExtras(getIntent());
		setupViews();
		
		tvCustomer.setText(sCustID);
		tvJobName.setText(sJobName);
		
		// The job ID is bound as a query parameter instead of being joined into the SQL, and
		// String.valueOf turns a missing ID into the text "null".
		String sWhere = " WHERE job_number = ?";
		
		mDb = new DBHelper(CONTEXT).getReadableDatabase();
		mCursor = mDb.rawQuery(" SELECT job_note, history  FROM jobs " + sWhere, new String[]{String.valueOf(sJobID)});
		startManagingCursor(mCursor);
		
		if(mCursor.getCount() > 0) {
			mCursor.moveToFirst();
			
			// Note and history are joined under a separator line, and each "~" becomes a newline,
			// so note "a~b" with history "c" shows "a", "b", a blank line, the rule, then "c". A
			// null column appears as "null".
			String sTemp = mCursor.getString(mCursor.getColumnIndex("job_note")) + "\n\n___________________________\n" + 
								mCursor.getString(mCursor.getColumnIndex("history"));
			
			sTemp = sTemp.replace("~", "\n");
			etNote.setText(sTemp);
		}
	}
	
	@Override protected void onDestroy() {
		super.onDestroy();
		
		 // Close the database and cursor
		if(mCursor != null && !mCursor.isClosed()) {
			mCursor.close();
		}
		
		// Releases the cursor and database opened in onCreate; each guard skips one that is
		// already closed.
		if(mDb != null && mDb.isOpen()) {
			mDb.close();
		}
	}
	//======================================================================================
	//Setup
	//======================================================================================
	private void setupViews() {
		tvCustomer = (TextView) findViewById(R.id.JobsView_Customer);
		tvJobName = (TextView) findViewById(R.id.JobsView_JobName);
		etNote = (EditText) findViewById(R.id.JobsView_Note);
		
		btnBack = (Button) findViewById(R.id.JobsView_btnBack);
		btnBack.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
}
