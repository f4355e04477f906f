/*
 * Lets the user enter or edit a purchase order number for the current work order. onCreate reads
 * the incoming "poNumber" extra, plus the work order and scheduled time from the
 * "CurrentWorkOrder" preferences. OK stores the trimmed number under PO_NUMBER and records it
 * through addTrans, then closes. addTrans updates the WorkOrders row, appends a tab-separated line
 * to two backup files and inserts a trans row. Cancel goes back without saving anything.
 */
package com.telvodor.android;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class POEntry extends HSActivity {
	
	private final Context CONTEXT = this;
	private EditText etPO;
	private Button btnCancel;
	private Button btnOK;
	
	/**
	 * Both fields are read from preferences in onCreate. addTrans matches the WorkOrders row on
	 * sWorkOrder, not on asField1.
	 */
	private String sWorkOrder;
	private String sDateTimeScheduled;
	private String poNumber;
	
	//******************************************************************************************************************************************************
	private boolean addTrans(final String asType, String asField1, String asField2, String asField3, String asField4, String asField5, String asField6, 
														String asField7, String asField8, String asField9, String asField10, String asField11, final boolean abForceOut, final boolean bFromPause) {
		// Returns true once the writes for the type are done. Returns false after printing any
		// exception, and any writes finished before it stay in place.
		try {
			long lCount;
			String sField1, sField2, sField3, sField4, sField5, sField6, sField7, sField8, sField9, sField10, sField11;
			StringBuilder sSQL = new StringBuilder();
			SQLiteDatabase db;
			DBHelper dbHelper = new DBHelper(CONTEXT);


			// Only type "O" updates WorkOrders, setting po_number to asField4 before bad-character
			// conversion. That update commits in its own transaction, so a later failure does not
			// undo it.
			if (asType.equals("O")) {
				db = dbHelper.getWritableDatabase();
				db.beginTransaction();
				try {
					sSQL.setLength(0);
					sSQL.append("UPDATE WorkOrders SET po_number = " + Globals.addQuotes(asField4) );
					sSQL.append(" WHERE work_order = " + Globals.addQuotes(sWorkOrder) + ";");
					db.execSQL(sSQL.toString());
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
					db.close();
				}
			}

			
			// Make sure there are no special characters in the fields
			sField1 = Globals.sConvertBadChars(asField1);
			sField2 = Globals.sConvertBadChars(asField2);
			sField3 = Globals.sConvertBadChars(asField3);
			sField4 = Globals.sConvertBadChars(asField4);
			sField5 = Globals.sConvertBadChars(asField5);
			sField6 = Globals.sConvertBadChars(asField6);
			sField7 = Globals.sConvertBadChars(asField7);
			sField8 = Globals.sConvertBadChars(asField8);
			sField9 = Globals.sConvertBadChars(asField9);
			sField10 = Globals.sConvertBadChars(asField10);
			sField11 = Globals.sConvertBadChars(asField11);

			// Get the total count
			lCount = Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM trans") + 1; 
			
			// Save trans data to file
			sSQL.setLength(0);

			// lCount is the trans row count plus one; with 5 rows the line starts "6\tO\t...".
			// Each line holds 13 tab-separated values ending in CRLF.
			sSQL.append(String.valueOf(lCount) + "\t");				// Backup ID
			sSQL.append(asType + "\t");
			sSQL.append(sField1 + "\t");
			sSQL.append(sField2 + "\t");
			sSQL.append(sField3 + "\t");
			sSQL.append(sField4 + "\t");
			sSQL.append(sField5 + "\t");
			sSQL.append(sField6 + "\t");
			sSQL.append(sField7 + "\t");
			sSQL.append(sField8 + "\t");
			sSQL.append(sField9 + "\t");
			sSQL.append(sField10 + "\t");
			sSQL.append(sField11 + "\r\n");				// End of line

			// The same line goes to both files before the database insert, so the backups hold it
			// even if the insert fails.
			Globals.saveDataToFile(CONTEXT, "transbackup.txt", sSQL.toString(), true);
			Log.v("saveDataToFile", "transbackup.txt");
			Globals.saveDataToFile(CONTEXT, "Completebackup.txt", sSQL.toString(), true);
			Log.v("saveDataToFile", "Completebackup.txt");

			// Types Z and @ are only written to the backup files, not to the trans table
			if (asType.equals("Z") || asType.equals("@")) { 
				return true; 
			} else {
				// Insert into the trans table
				db = dbHelper.getWritableDatabase();
				db.beginTransaction();
				try {

					sSQL.setLength(0);
					// The insert uses the converted fields, each passed through addQuotes. Every
					// type except Z and @ gets here, including "O".
					sSQL.append("INSERT INTO trans(transtype, field1, field2, field3, field4, field5, field6, field7, field8, field9, field10, field11" + ") VALUES(") ;
					sSQL.append(Globals.addQuotes(asType) + ", ");
					sSQL.append(Globals.addQuotes(sField1) + ", ");
					sSQL.append(Globals.addQuotes(sField2) + ", ");
					sSQL.append(Globals.addQuotes(sField3) + ", ");
					sSQL.append(Globals.addQuotes(sField4) + ", ");
					sSQL.append(Globals.addQuotes(sField5) + ", ");
					sSQL.append(Globals.addQuotes(sField6) + ", ");
					sSQL.append(Globals.addQuotes(sField7) + ", ");
					sSQL.append(Globals.addQuotes(sField8) + ", ");
					sSQL.append(Globals.addQuotes(sField9) + ", ");
					sSQL.append(Globals.addQuotes(sField10) + ", ");
					sSQL.append(Globals.addQuotes(sField11) + "); ");
				
					db.execSQL(sSQL.toString());
				
					// Commit the changes to the Database
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
					db.close();
				}
				
				return true;
			}
			
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	//******************************************************************************************************************************************************
	private void getExtras(Intent intent) {
		// poNumber is null when the extra is absent; setupViews turns that into empty text.
		poNumber = intent.getStringExtra("poNumber");
	}
	
	//******************************************************************************************************************************************************
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.poentry);
	 	Globals.validateData(CONTEXT);
		// getExtras must run before setupViews, which fills the text box from poNumber.
		getExtras(getIntent());
		setupViews();

		// These are read after setupViews, which is enough because only the OK click uses them.
		sWorkOrder = Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder");
		sDateTimeScheduled = Globals.getPreferenceString(CONTEXT, "DATETIME_SCHEDULED", "CurrentWorkOrder");

	}
	
	//******************************************************************************************************************************************************
	private void setupViews() {
		etPO = (EditText) findViewById(R.id.POEntry_etPO);
		btnCancel = (Button) findViewById(R.id.POEntry_btnCancel);
		btnOK = (Button) findViewById(R.id.POEntry_btnOK);

		etPO.setText(Globals.ifNullMakeEmpty(poNumber));
			
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The preference and the trans row get the same trimmed text.
				Globals.setPreferenceString(CONTEXT, "PO_NUMBER", etPO.getText().toString().trim(), "CurrentWorkOrder");
				
				// Field1 is the work order, field2 the owner, field3 a label, field4 the PO
				// number, field5 the current date and time, and field7 the scheduled time. The
				// rest are empty.
				addTrans("O", sWorkOrder, Globals.gOwner, "PO #:", etPO.getText().toString().trim(), Globals.getCurrentDateTime(true, true), "", sDateTimeScheduled, "", "","",  "", false, false);

				// The screen closes whatever addTrans returns.
				finish();
			}
		});
	}
			
}
