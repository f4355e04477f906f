/*
 * Lets the user pick employees who are not yet in the crew table, add them to Crew, then return to
 * the Crew activity. onCreate reads the work-category extras, sets up the views, opens the
 * database, queries Employees minus crew, and binds the result through EmployeeAdapter, which
 * reads the activity's mCursor directly. The cursor is deactivated in onPause and requeried in
 * onResume, and the database is closed in onDestroy if it is still open. Next inserts every
 * checked row in one transaction, closes the database and starts Crew with the same extras.
 */
package com.telvodor.android;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class Employees extends HSActivity
{
	/**
	 * Kept as a field because inside the click listeners "this" refers to the listener, not to the
	 * activity.
	 */
	private final Context CONTEXT = this;
	private TextView tvQuestion;
	private LinearLayout linearLayout;
	private Button btnBack, btnNext;
	private EmployeeAdapter ea;
	private ListView lv;
	private final String EMPLOYEE_DESCRIPTION = "employee_description";
	private SQLiteDatabase mDb;
	private Cursor mCursor;
	/**
	 * Passed back to Crew unchanged when Next is pressed.
	 */
	private String workCatID = "", workCatDesc = "";
		
	private void getExtras(Intent intent)
	{
		workCatID = intent.getStringExtra("WorkCat_ID");
		workCatDesc = intent.getStringExtra("WorkCat_Description");
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
		try
		{
			super.onCreate(savedInstanceState);
	        setContentView(R.layout.employees);
	        setTitle("Add To Crew");
	        Globals.validateData(CONTEXT);
	        getExtras(getIntent());
	        // Must run before lv.setAdapter, because setupViews is what assigns lv.
	        setupViews();
	        
	        DBHelper dbHelper = new DBHelper(this);
			mDb = dbHelper.getWritableDatabase(); 
			
			StringBuilder sSQL = new StringBuilder();
	    	sSQL.setLength(0);
	    	// employee_id is aliased to _id so the NOT IN filter and the adapter can use "_id".
	    	// The id is column 0 and the description is column 1, and the insert at 439-440 relies
	    	// on that order.
	    	sSQL.append(" SELECT ").append("employee_id").append(" AS _id, ").append(EMPLOYEE_DESCRIPTION);
	    	sSQL.append(" FROM ").append("Employees").append(" ");
	    	sSQL.append(" WHERE _id NOT IN ");
	    	sSQL.append(" (");
	    	sSQL.append(" SELECT ").append("employee_id").append(" FROM ").append("crew");
	    	sSQL.append(" ) ");
	    	sSQL.append(" ORDER BY ").append(EMPLOYEE_DESCRIPTION).append(" COLLATE NOCASE;"); 
	    	
			mCursor = mDb.rawQuery(sSQL.toString(), null);
			startManagingCursor(mCursor);
			ea = new EmployeeAdapter();
	        lv.setAdapter(ea);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
    } 
	
	@Override
	protected void onDestroy()
	{
		if (mDb != null && mDb.isOpen())
			mDb.close();
		super.onDestroy();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Deactivated while the activity is paused, then requeried in onResume so the list
		// reflects any changes to the crew table.
		mCursor.deactivate();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		mCursor.requery();
	}
	
	private void setupViews()
	{
		tvQuestion = (TextView)findViewById(R.id.Employees_Question);
		tvQuestion.setVisibility(View.INVISIBLE);
		
		linearLayout = (LinearLayout)findViewById(R.id.Employees_LinearLayout);
		linearLayout.setVisibility(View.INVISIBLE);
		
		btnBack = (Button)findViewById(R.id.Employees_btnBack);
		btnBack.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				onBackPressed();
			}
		});
		
		btnNext = (Button)findViewById(R.id.Employees_btnNext);
		btnNext.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// The array can hold positions that were later unchecked, with a value of false,
				// which is why valueAt is tested. If nothing was ever checked, Next does nothing.
				final SparseBooleanArray booleanArray = lv.getCheckedItemPositions();
				if (booleanArray.size() > 0)
				{
					mDb.beginTransaction();
					final int iSize = booleanArray.size();
					for (int i = 0; i < iSize; i++)
					{
						if (booleanArray.valueAt(i)) // checkbox is checked
						{
							// The list position equals the cursor position, because the adapter
							// maps rows one to one.
							mCursor.moveToPosition(booleanArray.keyAt(i));
							Log.v("Employee Selected", mCursor.getString(mCursor.getColumnIndex(EMPLOYEE_DESCRIPTION)));
							SQLiteStatement stmt = mDb.compileStatement(" INSERT INTO " + "Crew" + 
														"(" + "employee_id" + ", " + EMPLOYEE_DESCRIPTION + ") " + 
														" VALUES(?, ?)");
							stmt.bindString(1, mCursor.getString(0));
							stmt.bindString(2, mCursor.getString(1));
							stmt.execute();
							stmt.close();
						}
					}
					mDb.setTransactionSuccessful();
					// Because setTransactionSuccessful was called, endTransaction commits every
					// insert together before the database is closed.
					if (mDb != null && mDb.isOpen())
					{
						if (mDb.inTransaction())
							mDb.endTransaction();
						mDb.close();
					}
		        	Intent intent = new Intent(CONTEXT, Crew.class);
		        	// CLEAR_TOP with SINGLE_TOP returns to an existing Crew instance and finishes
		        	// the activities above it, instead of stacking a new one.
		        	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		        	intent.putExtra("WorkCat_ID", workCatID);
		        	intent.putExtra("WorkCat_Description", workCatDesc);
					startActivity(intent);
				}
			}
		});
		
		lv = (ListView)findViewById(R.id.Employees_ListView);
		// Multiple-choice mode is required for getCheckedItemPositions to report the checked rows.
		lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	}
		
	/**
	 * Reads the outer mCursor, so the adapter has to be attached only after the query at 370 has
	 * assigned that cursor.
	 */
	private class EmployeeAdapter extends BaseAdapter
	{
		private final LayoutInflater mInflater;
		
		public EmployeeAdapter()
		{
			mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() 
		{
			return mCursor.getCount();
		}

		@Override
		public Object getItem(int position) 
		{
			return null;
		}

		@Override
		public long getItemId(int position) 
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.employee_listview_items, parent, false);
				
				holder = new ViewHolder();
				holder.empID = (TextView)convertView.findViewById(R.id.Employees_ID);
				holder.empDesc = (TextView)convertView.findViewById(R.id.Employees_Description);
				convertView.setTag(holder);
			}
			else
				holder = (ViewHolder)convertView.getTag();

			// Moves the shared cursor to this row before both values are read.
			mCursor.moveToPosition(position);

			holder.empID.setText(mCursor.getString(mCursor.getColumnIndex("_id")));
			holder.empDesc.setText(mCursor.getString(mCursor.getColumnIndex(EMPLOYEE_DESCRIPTION)));
			
			return convertView;
		}
		
		@Override
		public void notifyDataSetChanged()
		{
			mCursor.requery();
			super.notifyDataSetChanged();
		}
		
		private class ViewHolder
		{
			TextView empID;
			TextView empDesc;
		}
	}
}
