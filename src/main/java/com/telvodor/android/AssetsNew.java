/*
 * Creates a new asset for the current work order. onCreate loads saved work-order values, wires up
 * the form and fills the type spinner from the assettype table. The Save listener validates the
 * form, then picks the next asset ID from existing '$' trans rows. It records a '$' trans through
 * addTrans (backup files plus the trans table), inserts a matching ContactAsset row, then opens
 * AssetLines and finishes. mCursor and mDb stay open from onCreate to onDestroy, because the
 * spinner adapter reads from them and Save reads the selected type back from mCursor.
 */
package com.telvodor.android;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;

import com.telvodor.android.dialogs.AssetsNewDialogFragment;

public class AssetsNew extends HSFragmentActivity {

	/**
	 * The activity itself, used as the Context for the database helpers, the Globals calls and the
	 * intent.
	 */
	private final Context CONTEXT = this;
	/**
	 * Rows of assettype descriptions behind the type spinner; Save moves this cursor to the
	 * selected position to read the chosen description.
	 */
	private Cursor mCursor;
	private SimpleCursorAdapter adapter;
	private SQLiteDatabase mDb;
	
	private Spinner spType;
	private EditText etName;
	private EditText etDescription;
	private Button btnCancel;
	private Button btnSave;
	
	/**
	 * Writes one transaction record in two places. All eleven fields first pass through
	 * Globals.sConvertBadChars. A tab-separated line (ID, type, fields, ending in CRLF) then goes
	 * to transbackup.txt and Completebackup.txt. Types other than "Z" and "@" are also inserted
	 * into the trans table inside a database transaction. Returns true on success and false when
	 * any exception is caught, including one thrown after the files were already written.
	 */
	private boolean addTrans(
			String asType,
			String asField1, String asField2, String asField3,
			String asField4, String asField5,
			String asField6, String asField7, String asField8,
			String asField9, String asField10, String asField11,
			boolean abForceOut, boolean bFromPause
			){
		try{
			
			StringBuilder sSQL = new StringBuilder();
			DBHelper helper = new DBHelper(CONTEXT);
			
			sSQL.setLength(0);
			
			asField1 = Globals.sConvertBadChars(asField1);
			asField2 = Globals.sConvertBadChars(asField2);
			asField3 = Globals.sConvertBadChars(asField3);
			asField4 = Globals.sConvertBadChars(asField4);
			asField5 = Globals.sConvertBadChars(asField5);
			asField6 = Globals.sConvertBadChars(asField6);
			asField7 = Globals.sConvertBadChars(asField7);
			asField8 = Globals.sConvertBadChars(asField8);
			asField9 = Globals.sConvertBadChars(asField9);
			asField10 = Globals.sConvertBadChars(asField10);
			asField11 = Globals.sConvertBadChars(asField11);
			
			
			//PRIMARY KEY, TRANSTYPE, FIELD1, FIELD2, FIELD3, FIELD4, FIELD5, FIELD6, FIELD7, FIELD8, FIELD9, FIELD10, FIELD11
			
			//Formatted Backup Text File
			sSQL.setLength(0);
			// The ID in the backup line is the current trans row count plus one, so 41 rows give
			// 42; the INSERT below sets no ID column.
			sSQL.append(Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM trans") + 1 + "\t"); //ID
			sSQL.append(asType                + "\t");
			sSQL.append(asField1              + "\t");
			sSQL.append(asField2              + "\t");
			sSQL.append(asField3              + "\t");
			sSQL.append(asField4              + "\t");
			sSQL.append(asField5              + "\t");
			sSQL.append(asField6              + "\t");
			sSQL.append(asField7              + "\t");
			sSQL.append(asField8              + "\t");
			sSQL.append(asField9              + "\t");
			sSQL.append(asField10             + "\t");
			sSQL.append(asField11             + "\r\n");
			
			//transbackup.txt never gets turned off.
			Globals.saveDataToFile(CONTEXT, "transbackup.txt",sSQL.toString(), true);
			Log.v("saveDataToFile", "transbackup.txt");
			
			//Completebackup.txt now.
			Globals.saveDataToFile(CONTEXT, "Completebackup.txt",sSQL.toString(), true);
			Log.v("saveDataToFile", "Completebackup.txt");
			
			//Trans we don't add:
			//Trans not added here.
			if (asType.equals("Z") || asType.equals("@")) {
				return true;
			}
			
			SQLiteDatabase db = helper.getWritableDatabase();
			// Without setTransactionSuccessful, the endTransaction in finally rolls the insert
			// back; finally also closes this connection when execSQL throws.
			db.beginTransaction();
			try {
			
				sSQL.setLength(0);
				sSQL.append("INSERT INTO trans" + "(transtype, Field1, Field2, Field3, " +	"Field4, Field5, Field6, Field7, Field8, Field9, Field10, Field11) VALUES(");
				// Each value is wrapped by Globals.addQuotes and joined into the statement text in
				// the same order as the column list above.
				sSQL.append(Globals.addQuotes(asType) + ", ");
				sSQL.append(Globals.addQuotes(asField1) + ", ");
				sSQL.append(Globals.addQuotes(asField2) + ", ");
				sSQL.append(Globals.addQuotes(asField3) + ", ");
				sSQL.append(Globals.addQuotes(asField4) + ", ");
				sSQL.append(Globals.addQuotes(asField5) + ", ");
				sSQL.append(Globals.addQuotes(asField6) + ", ");
				sSQL.append(Globals.addQuotes(asField7) + ", ");
				sSQL.append(Globals.addQuotes(asField8) + ", ");
				sSQL.append(Globals.addQuotes(asField9) + ", ");
				sSQL.append(Globals.addQuotes(asField10) + ", ");
				sSQL.append(Globals.addQuotes(asField11) + "); ");

				db.execSQL(sSQL.toString());

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
			
	
	        return true;
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
		
		return false;
		
	}
	
	/**
	 * Reads the current work order, its scheduled date-time and the customer ID from the
	 * "CurrentWorkOrder" preferences; the Save listener later writes these into the trans and
	 * ContactAsset rows.
	 */
	private void getPreferences(){
		sWorkOrder = Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder");
		sDateTimeScheduled = Globals.getPreferenceString(CONTEXT, "DATETIME_SCHEDULED", "CurrentWorkOrder");
		sCustID = Globals.getPreferenceString(CONTEXT, "CUST_ID", "CurrentWorkOrder");	
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.assets_new);
		
		//Get preferences.
		getPreferences();
		
		//Find views, set listeners.
		setupViews();
		
		//Get asset types for type Spinner
		String[] adapterFrom = new String[] { "_id"};
		int[] adapterTo = new int[] { android.R.id.text1 };
		
		StringBuilder sSQL = new StringBuilder();
		// This connection is kept in mDb rather than closed here, because mCursor reads from it
		// for the life of the activity; onDestroy closes both.
		mDb = new DBHelper(CONTEXT).getWritableDatabase();
		
		// TypeDesc is aliased to _id because SimpleCursorAdapter needs a column named _id, and
		// that same column is the text shown in each spinner row.
		sSQL.append(" SELECT TypeDesc AS _id ");
		sSQL.append(" FROM assettype ");
		sSQL.append(" ORDER BY TypeNum ");
		
		mCursor = mDb.rawQuery(sSQL.toString(), null);
		
		// With no asset types the spinner gets no adapter, so its selected position stays -1 and
		// Save shows the type message.
		if(mCursor.moveToFirst()) {
			adapter = new SimpleCursorAdapter(CONTEXT, android.R.layout.simple_spinner_item,
							mCursor, adapterFrom, adapterTo);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spType.setAdapter(adapter);
		}
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Both were opened in onCreate and backed the spinner until now, so they are closed only
		// here.
		if (mCursor != null && !mCursor.isClosed()) {
			mCursor.close();
		}
		
		if (mDb != null && mDb.isOpen()) {
			mDb.close();
		}
	}
	
	/**
	 * Must run after setContentView, because it looks the views up in that layout, and before
	 * onCreate gives spType its adapter.
	 */
	private void setupViews() {
		
		//Find views.
		spType = (Spinner)findViewById(R.id.AssetsNew_spType);
		etName = (EditText)findViewById(R.id.AssetsNew_etName);
		etDescription = (EditText)findViewById(R.id.AssetsNew_etDescription);
		btnCancel = (Button)findViewById(R.id.AssetsNew_btnCancel);
		btnSave = (Button)findViewById(R.id.AssetsNew_btnSave);

		//Set click listeners on buttons.
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		// Checks type, name and description in that order and stops at the first failure, showing
		// its message in an AssetsNewDialogFragment; only when all three pass does it save.
		btnSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				//Validate fields.
				
				//Type cannot be empty.
				if (spType.getSelectedItemPosition() == -1)
				{
					AssetsNewDialogFragment andf = new AssetsNewDialogFragment();
					
					Bundle args = new Bundle();
					args.putString("message", "Please select a type for this asset.");
					
					andf.setArguments(args);
					andf.show(getSupportFragmentManager(), "invalidType");
				}
				
				//Name cannot be empty.
				else if (Globals.isNullOrEmpty(etName.getText().toString()))
				{
					AssetsNewDialogFragment andf = new AssetsNewDialogFragment();
					
					Bundle args = new Bundle();
					args.putString("message", "Please enter a name for this asset.");
					
					andf.setArguments(args);
					andf.show(getSupportFragmentManager(), "invalidName");
				}
				
				//Description cannot be empty.
				else if (Globals.isNullOrEmpty(etDescription.getText().toString()))
				{
					AssetsNewDialogFragment andf = new AssetsNewDialogFragment();
					
					Bundle args = new Bundle();
					args.putString("message", "Please enter a description for this asset.");
					
					andf.setArguments(args);
					andf.show(getSupportFragmentManager(), "invalidDescription");
				}
				
				//Every entered value is like a present.  You can only unwrap it (write it) once!
				else
				{
					//Get next asset ID
					StringBuilder sSQL = new StringBuilder();
					// A separate connection from mDb; it is closed both on the failure return and
					// after the ContactAsset insert.
					SQLiteDatabase db = new DBHelper(CONTEXT).getWritableDatabase();
					
					// Field2 of a '$' trans holds the asset ID; the cast to INTEGER makes MAX
					// compare numbers, not text.
					sSQL.append(" SELECT MAX(CAST(Field2 AS INTEGER)) ");
					sSQL.append(" FROM trans ");
					sSQL.append(" WHERE transtype = '$' ");
					
					Cursor cursor = db.rawQuery(sSQL.toString(), null);
					
					int nID;
					// The next ID is the highest one plus one, so 9000003 gives 9000004. When the
					// query yields no numeric value, as with no '$' rows, numbering starts at
					// 9000000.
					if (cursor.moveToFirst() && Globals.isNumeric(cursor.getString(0)))
					{
						nID = cursor.getInt(0) + 1;
					}
					else
					{
						nID = 9000000;
					}
					cursor.close();
					
					//The adapter moves the cursor while drawing rows, so point it at the selected type.
					mCursor.moveToPosition(spType.getSelectedItemPosition());
					Log.i("spType Index", mCursor.getString(0));
					
					// Looks up the TypeNum for the chosen description; it becomes Field3 of the
					// trans and TypeNum of the ContactAsset row.
					String sType = Globals.getSingleValueString(" SELECT TypeNum FROM assettype WHERE TypeDesc = " + Globals.addQuotes(mCursor.getString(0)));
					
					//Add trans
					if (!addTrans("$", sWorkOrder, String.valueOf(nID), sType, etName.getText().toString(), Globals.getCurrentDateTime(true, true), etDescription.getText().toString(), sDateTimeScheduled, "", "", "", "", false, false)) {
						db.close();
						AssetsNewDialogFragment andf = new AssetsNewDialogFragment();
						
						Bundle args = new Bundle();
						args.putString("message", "This asset could not be saved.");
						
						andf.setArguments(args);
						andf.show(getSupportFragmentManager(), "saveFailed");
						return;
					}
					
					//Add ContactAsset
					db.beginTransaction();
					// The '$' trans carries work order, asset ID, type number, name, current
					// date-time, description and scheduled time in Field1 to Field7. This row is
					// only inserted when that trans was added.
					ContentValues cv = new ContentValues();
					// peachtree_id takes the customer ID read by getPreferences, which ties the
					// asset to the work order's customer.
					cv.put("peachtree_id", sCustID);
					cv.put("Asset_ident", String.valueOf(nID));
					cv.put("Asset_name", etName.getText().toString());
					cv.put("Asset_Desc", etDescription.getText().toString());
					cv.put("TypeNum", sType);
					db.insert("ContactAsset", null, cv);
					db.setTransactionSuccessful();
					db.endTransaction();
					db.close();
					
					// AssetLines receives the new asset's ID, name, description and type, plus
					// sFrom "AssetsNew". Finishing this activity keeps Back from returning to the
					// filled-in form.
					Intent intent = new Intent(CONTEXT, AssetLines.class);
					
					intent.putExtra("Asset_ident", String.valueOf(nID));
					intent.putExtra("Asset_name", etName.getText().toString());
					intent.putExtra("Asset_Desc", etDescription.getText().toString());
					intent.putExtra("TypeNum", sType);
					intent.putExtra("sFrom", "AssetsNew");
					
					startActivity(intent);
					AssetsNew.this.finish();
				}
				
			}
		});
	}
}
