/*
 * Shows a searchable, sorted list of rows from the contacts table and opens a detail or add screen
 * when a row is tapped. onCreate reads the intent extras, binds the views and their listeners, and
 * then runs the first query. That query opens mDb, and the text watcher and spinner listener reuse
 * it: each rebuilds the shared sSQL builder and swaps a new cursor into the adapter ca. The column
 * being searched lives in sSearchBy, which the spinner sets and the text watcher reads. When
 * bCreate is set, rows whose peachtree_id begins with "*Field - " are hidden and the Back button
 * opens ServiceCategories.
 */
package com.telvodor.android;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;

public class Contacts extends HSActivity  {
	private final Context CONTEXT = this;								// Context connection for views 
	private EditText etSearch;
	private Spinner spContactsSearch; 									// Spinner Object on layout 
	private ListView lvList;	
	private Button btnBack, btnNew;
	private boolean bCreate;
	private Cursor mCursor;
	private SQLiteDatabase mDb;
	private SimpleCursorAdapter ca;
	/**
	 * First visible row, saved when a row is tapped and restored in onResume so the list comes
	 * back at the same scroll position.
	 */
	private int listIndex = 0;
	private String sWOCount;
	private String sSelectedItem = "";									// Selected Spinner string value
	private String sSearch = "";
	/**
	 * Column name that is concatenated straight into the WHERE clause; the default matches the
	 * spinner's "ID" choice.
	 */
	private String sSearchBy = "peachtree_id";
	private String sFrom;												// String value passed in 
	private String sServiceID;											// String value passed in
	private String sServiceDesc;										// String value passed in
	/**
	 * One builder is shared by all three query paths and is cleared with setLength(0) before each
	 * use.
	 */
	private StringBuilder sSQL;

	/**Function: getExtras 
	 * Purpose:  Retrieve values passed in Intent into Activity 
	 * */
	private void getExtras(Intent aiIntent)
	{
		// With a null intent every field keeps its default; sFrom stays null and is dereferenced
		// in the row click and, when bCreate is true, in setupViews.
		if(aiIntent != null)
		{
			sFrom = aiIntent.getStringExtra("From");
		    bCreate = aiIntent.getBooleanExtra("bCreate", false);
		    sServiceID = aiIntent.getStringExtra("service_id");
		    sServiceDesc = aiIntent.getStringExtra("service_desc");
		    sWOCount = aiIntent.getStringExtra("WOCount");
		}
	}

	@Override
	public void onCreate(android.os.Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contacts);
		Globals.validateData(CONTEXT);		
		// Must run before setupViews, which reads bCreate and sFrom.
		getExtras(getIntent());
		setupViews();
		// Runs after setupViews because it attaches the adapter to lvList, which setupViews looks
		// up.
		retrieveContacts();
	}

	@Override
	public void onDestroy()
	{
		if (mCursor != null) 
		{
			mCursor.isClosed();
		}
		if (mDb != null && mDb.isOpen()) 
		{
			mDb.close();
		}
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		mCursor.deactivate();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (mCursor != null && !mCursor.isClosed())
		{
			// Requeries so the list reflects rows changed while the screen was paused.
			mCursor.requery();
		}
		// Zero means the top of the list, so skipping the call gives the same result.
		if(listIndex != 0)
		{
			lvList.setSelectionFromTop(listIndex, 0);
		}
	}

	/** Function: retrieveContacts()
	 * Purpose: Pull in information to display from database. 
	 * */
	private void retrieveContacts()
	{
		try 
		{
			DBHelper mh = new DBHelper(this);
			mDb = mh.getReadableDatabase();
			// views and cols line up by index, so cols[i] is shown in views[i]; "contact" is the
			// alias the SELECT builds from first_name and last_name.
			int[] views = new int[]{R.id.Contacts_ID, R.id.Contacts_Contact, R.id.Contacts_Company, R.id.Contacts_Address,
									R.id.Contacts_City, R.id.Contacts_State, R.id.Contacts_ZipCode};
			String[] cols = new String[]{"peachtree_id", "contact", "company", "address", "city", "state", "zip_code"};
			if(sSQL == null) {
				sSQL = new StringBuilder();
			} else {
				sSQL.setLength(0);
			}
			// The _id column is required by SimpleCursorAdapter, even though it is never
			// displayed.
			sSQL.append(" SELECT _id, peachtree_id, company, first_name || ' ' || last_name AS 'contact', address, city, state, zip_code ");
			sSQL.append(" FROM contacts ");
			// Contact Category for Service Calls
			if(bCreate) {
				// LIKE treats % as a wildcard, so any id that starts with "*Field - " is excluded.
				sSQL.append(" WHERE peachtree_id NOT LIKE '*Field - %'");
			}
			// NOCASE makes the sort ignore case, so "abc" and "ABC" sort together.
			sSQL.append(" ORDER BY peachtree_id COLLATE NOCASE");
			mCursor = mDb.rawQuery(sSQL.toString(), null);
			Log.i("Contacts count",String.valueOf(mCursor.getCount()));
			// The activity now deactivates, requeries and closes this cursor as its lifecycle
			// changes.
			startManagingCursor(mCursor);
			ca = new SimpleCursorAdapter(this,R.layout.contacts_listview, mCursor,cols,views);
			ca.notifyDataSetChanged();
			lvList.setAdapter(ca);
			lvList.setOnItemClickListener(new AdapterView.OnItemClickListener()  {
				public void onItemClick (AdapterView<?> parent,  View v, int position, long id) {
					listIndex = lvList.getFirstVisiblePosition();
				    mCursor.moveToPosition(position);
					Intent i = new Intent();
					// Check if Service Call and New Contact Choice
					if (sFrom.equalsIgnoreCase("WOList") && mCursor.getString(mCursor.getColumnIndex("peachtree_id")).startsWith("*Field - ",0)){
						i.setClass(Contacts.this, ContactAdd.class);
						i.putExtra("CustomerID", mCursor.getString(mCursor.getColumnIndex("peachtree_id")));
					}	else	{
						i.setClass(Contacts.this, ContactDetail.class);
						// Column 1 of the SELECT is peachtree_id, so this passes the same value
						// the branch above reads by name.
						i.putExtra("CustomerID", mCursor.getString(1));
						i.putExtra("service_id", sServiceID);
						i.putExtra("service_desc", sServiceDesc);
						i.putExtra("WOCount", sWOCount);
						i.putExtra("bCreate", bCreate);
					}
					startActivity(i);			
				}
			});
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**Function: setupViews 
	 * Purpose:  Setup Views on Activity layout 
	 * */
	private void setupViews() 
	{
		// Controls
		etSearch = (EditText)findViewById(R.id.Contacts_Search);
		spContactsSearch = (Spinner)findViewById(R.id.Contacts_SearchBy);
		lvList = (ListView)findViewById(R.id.Contacts_ListView);
		btnBack = (Button)findViewById(R.id.Contacts_btnBack);
		btnNew = (Button)findViewById(R.id.Contacts_btnNew);
		// The New button is hidden only when creating from the ContactQuestion screen.
		if(bCreate && sFrom.equalsIgnoreCase("ContactQuestion")) {
			btnNew.setVisibility(View.GONE);
		}
		
		// Event for Back Button to go to previous screen
		btnBack.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// If Service Call
				if(bCreate) {
					Intent i = new Intent(CONTEXT, ServiceCategories.class);
					// CLEAR_TOP with SINGLE_TOP reuses an existing ServiceCategories instance on
					// the stack and removes the activities above it.
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					
					long lCategories = (Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM ServiceCats;"));
					// The hasCategories extra is added only when ServiceCats has rows; otherwise
					// it is absent.
					if(lCategories > 0) {
						i.putExtra("hasCategories", Boolean.TRUE);
					}

					i.putExtra("WOCount", sWOCount);
					i.putExtra("From", "WOList");
					startActivity(i);
				} else {
					onBackPressed();
				}
			}
		});
		// Event for New Button to go to New Contact details screen
		btnNew.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				Intent i = new Intent(CONTEXT, ContactAdd.class);
				startActivity(i);
			}
		});
		// Event for search Text Box, to refresh list with search criteria
		etSearch.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable arg0) 
			{ }
			public void beforeTextChanged(CharSequence s, int start, int count, int after) 
			{ }
			// Requery to query data
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				// The old cursor is released from activity management before changeCursor replaces
				// it and closes it.
				stopManagingCursor(mCursor);
				sSearch = etSearch.getText().toString();
				
				if(sSQL == null) {
					sSQL = new StringBuilder();
				} else {
					sSQL.setLength(0);
				}
				sSQL.append(" SELECT _id, peachtree_id, company, first_name || ' ' || last_name AS 'contact', address, city, state, zip_code ");
				// In create mode the filter is placed in a subquery, so the single WHERE added
				// below only narrows rows that are already restricted.
				sSQL.append(bCreate ? " FROM (SELECT * FROM contacts WHERE peachtree_id NOT LIKE '*Field - %') " : " FROM contacts ");
				// Conditions
				if(etSearch.length() > 0) {
					if(!sSearchBy.equals("phones")) {
						// Prefix match: typing "Smi" builds the pattern "Smi%".
						sSQL.append(" WHERE " + sSearchBy + " LIKE " + Globals.addQuotes(sSearch + "%"));
					} else {	// Phone/ Email
						// Digits are reformatted with formatPhone and matched anywhere in the
						// value. Exactly four digits also match the raw text, so "5678" finds
						// either form. Non-numeric input, such as an email address, is matched as
						// a plain substring.
						if(Globals.isNumeric(sSearch)) {
							sSQL.append(" WHERE " + sSearchBy + " LIKE " + Globals.addQuotes("%" + Globals.formatPhone(sSearch) + "%"));
							if(sSearch.length() == 4) {
								sSQL.append(" OR " + sSearchBy + " LIKE " + Globals.addQuotes("%" + sSearch + "%"));
							}
						} else {
							sSQL.append(" WHERE " + sSearchBy + " LIKE " + Globals.addQuotes("%" + sSearch + "%"));
						}
					}
				}
				sSQL.append(" ORDER BY peachtree_id COLLATE NOCASE");
				mCursor = mDb.rawQuery(sSQL.toString(), null);
				ca.changeCursor(mCursor);
				startManagingCursor(mCursor);
			}
		});
		// Event for Spinner, process when selected to refresh list with search criteria
		spContactsSearch.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
		{
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) 
			{
				// Maps the spinner label to a column name; a label not listed here leaves
				// sSearchBy unchanged.
				sSelectedItem = String.valueOf(parent.getItemAtPosition(pos));
				stopManagingCursor(mCursor);
				// Get field selected
				if (sSelectedItem.equals("ID")) {
					sSearchBy = "peachtree_id";
				} else if (sSelectedItem.equals("Company")) {
					sSearchBy = "company";
				} else if (sSelectedItem.equals("First Name")) {
					sSearchBy = "first_name";
				} else if (sSelectedItem.equals("Last Name")) {
					sSearchBy = "last_name";
				} else if (sSelectedItem.equals("Address")) {
					sSearchBy = "address";
				} else if (sSelectedItem.equals("City")) {
					sSearchBy = "city";
				} else if (sSelectedItem.equals("State")) {
					sSearchBy = "state";
				} else if (sSelectedItem.equals("Zip Code")) {
					sSearchBy = "zip_code";
				} else if (sSelectedItem.equals("Phone/Email")) {
					sSearchBy = "phones";
				} 
				
				if(sSQL == null) {
					sSQL = new StringBuilder();
				} else {
					sSQL.setLength(0);
				}
				sSQL.append(" SELECT _id, peachtree_id, company, first_name || ' ' || last_name AS 'contact', address, city, state, zip_code ");
				sSQL.append(bCreate ? " FROM (SELECT * FROM contacts WHERE peachtree_id NOT LIKE '*Field - %') " : " FROM contacts ");
				// Unlike the text watcher, this rebuild always uses a prefix match, including when
				// the column is phones.
				if(etSearch.length() > 0) {
					sSQL.append(" WHERE " + sSearchBy + " LIKE " + Globals.addQuotes(etSearch.getText().toString() + "%"));
				}
				sSQL.append(" ORDER BY peachtree_id COLLATE NOCASE");
				mCursor = mDb.rawQuery(sSQL.toString(), null); 
					
				ca.changeCursor(mCursor); 
				startManagingCursor(mCursor);
				Log.v("onItemSelectedListener", sSelectedItem);
			}
			public void onNothingSelected(AdapterView<?> parent) 
			{ }
		});
	}
}
