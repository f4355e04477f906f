/*
 * Applies or removes a percentage coupon on the current work order, stored as a transtype 'K' row
 * in the trans table. onCreate loads the work order and its scheduled date from preferences and
 * the total from the intent. OK requires a radio choice. "None" deletes the existing 'K' rows for
 * that order and date. The other choices require a percentage and a confirmation, then delete the
 * old rows and write a new one through addTrans. Both paths then run Billing with "WOTotal" and
 * finish, and deleting before inserting keeps at most one coupon row per order and date.
 */
package com.telvodor.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

public class Coupon extends HSActivity {
	private final Context CONTEXT = this;					// Context connection to views	
	private RadioButton rdoLabor, rdoMaterials, rdoBoth, rdoNone;
    private Button btnOK;
    private EditText txtPercent;
	private String fsTotal, sWorkOrder, sDateTimeScheduled;
    
	/** Function: addTrans()
	 * Purpose:  Save transaction information to Trans table and Backup file
	 * */
    private boolean addTrans(String asType, String asField1, String asField2, String asField3, String asField4, String asField5, String asField6, String asField7, String asField8, String asField9, String asField10, String asField11, boolean abForceOut, boolean bFromPause) {
    	// Returns true once the record is written, and false if any step throws.
    	boolean bRet = false;
    	
    	try {
    		StringBuilder sSQL = new StringBuilder();
    		DBHelper dbHelper = new DBHelper(CONTEXT);
			sSQL.setLength(0);
			// Each field is passed through sConvertBadChars before it reaches either the backup
			// files or the table.
			String s1 = Globals.sConvertBadChars(asField1);
			String s2 = Globals.sConvertBadChars(asField2);
			String s3 = Globals.sConvertBadChars(asField3);
			String s4 = Globals.sConvertBadChars(asField4);
			String s5 = Globals.sConvertBadChars(asField5);
			String s6 = Globals.sConvertBadChars(asField6);
			String s7 = Globals.sConvertBadChars(asField7);
			String s8 = Globals.sConvertBadChars(asField8);
			String s9 = Globals.sConvertBadChars(asField9);
			String s10 = Globals.sConvertBadChars(asField10);
			String s11 = Globals.sConvertBadChars(asField11);
			// Save to backup files
			sSQL.setLength(0);
			// The first column is the trans row count plus one: with 4 rows the line starts with
			// "5". Columns are tab-separated and the line ends with CRLF.
			sSQL.append((String.valueOf(Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM trans") + 1)) + "\t");
			sSQL.append(asType + "\t");
			sSQL.append(s1 + "\t");
			sSQL.append(s2 + "\t");
			sSQL.append(s3 + "\t");
			sSQL.append(s4 + "\t");
			sSQL.append(s5 + "\t");
			sSQL.append(s6 + "\t");
			sSQL.append(s7 + "\t");
			sSQL.append(s8 + "\t");
			sSQL.append(s9 + "\t");
			sSQL.append(s10 + "\t");
			sSQL.append(s11 + "\r\n");
			Globals.saveDataToFile(CONTEXT, "transbackup.txt", sSQL.toString(), true);
			Log.v("saveDataToFile","transbackup.txt");
			// Save 
			Globals.saveDataToFile(CONTEXT, "Completebackup.txt", sSQL.toString(), true);
			Log.v("saveDataToFile","Completebackup.txt");
			
			// Save to trans table except for Z and @ records
			if (!asType.equals("Z") && !asType.equals("@")) {
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				db.beginTransaction();
				// Insert Transaction record
				sSQL.setLength(0);
				sSQL.append("INSERT INTO trans(transtype, Field1, Field2, Field3, Field4, Field5, Field6, Field7, Field8, Field9, Field10, Field11) VALUES(");
				sSQL.append(Globals.addQuotes(asType) + ", ");
				sSQL.append(Globals.addQuotes(s1) + ", ");
				sSQL.append(Globals.addQuotes(s2) + ", ");
				sSQL.append(Globals.addQuotes(s3) + ", ");
				sSQL.append(Globals.addQuotes(s4) + ", ");
				sSQL.append(Globals.addQuotes(s5) + ", ");
				sSQL.append(Globals.addQuotes(s6) + ", ");
				sSQL.append(Globals.addQuotes(s7) + ", ");
				sSQL.append(Globals.addQuotes(s8) + ", ");
				sSQL.append(Globals.addQuotes(s9) + ", ");
				sSQL.append(Globals.addQuotes(s10) + ", ");
				sSQL.append(Globals.addQuotes(s11) + "); ");
				// finally ends the transaction and closes the database even if execSQL throws; the
				// exception then skips bRet = true and reaches the outer catch, so the method
				// returns false.
				try {
					db.execSQL(sSQL.toString());
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
					db.close();
				}
				bRet = true;
			} else {
				bRet = true;
			}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	return bRet;
    }
    
	/**Function: getExtras 
	 * Purpose:  Retrieve values passed in Intent into Activity 
	 * */
	private void getExtras(Intent aiIntent)
	{
		// fsTotal is later stored in Field3 of the coupon record.
		fsTotal = aiIntent.getStringExtra("fsTotal");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.coupon);
		Globals.validateData(CONTEXT);
		// Coupon rows are matched on these values, with Field1 holding the work order and Field7
		// the scheduled date.
		sWorkOrder = Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder");
		sDateTimeScheduled = Globals.getPreferenceString(CONTEXT, "DATETIME_SCHEDULED", "CurrentWorkOrder");
		getExtras(getIntent());
		setupViews();
	}
	
	/**Function: setupViews 
	 * Purpose:  Setup Views on Activity layout 
	 * */
	private void setupViews() 
	{
		// Controls
		btnOK = (Button)findViewById(R.id.Coupon_OK);
		rdoLabor = (RadioButton)findViewById(R.id.Coupon_rdoLabor);
		rdoMaterials = (RadioButton)findViewById(R.id.Coupon_rdoMaterials);
    	rdoBoth = (RadioButton)findViewById(R.id.Coupon_rdoBoth);
    	rdoNone = (RadioButton)findViewById(R.id.Coupon_rdoNone);
		txtPercent = (EditText)findViewById(R.id.Coupon_txtPercent);

		// Apply the selected coupon option
		btnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Validate that option selected
				if (!rdoNone.isChecked() && !rdoBoth.isChecked() && !rdoLabor.isChecked() && !rdoMaterials.isChecked()) {
					new AlertDialog.Builder(CONTEXT).setTitle("Required Field!")
					.setMessage("Please select an option.")
					.setPositiveButton(android.R.string.ok, null).show();
				} else {
					if(rdoNone.isChecked()) {
						// Delete coupon
						SQLiteDatabase db = new DBHelper(CONTEXT).getWritableDatabase();
						db.beginTransaction();
						String sWhere = " AND Field1 = " + Globals.addQuotes(sWorkOrder);
						sWhere += " AND Field7 = " + Globals.addQuotes(sDateTimeScheduled);
						// Removing a coupon only deletes; no replacement row is added.
						db.execSQL(" DELETE FROM trans  WHERE transtype = 'K' " + sWhere);
						db.setTransactionSuccessful();
						db.endTransaction();
						// Billing recomputes the work order totals so they no longer include the
						// removed coupon.
						Billing billFunctions = new Billing(CONTEXT, "WOTotal");
						billFunctions.execute();
						finish();
					} else {
							// Whitespace-only input counts as empty and blocks the confirmation
							// dialog.
							if (Globals.isNullOrEmpty(txtPercent.getText().toString().trim()))
							{
								new AlertDialog.Builder(CONTEXT).setTitle("Required Field!")
								.setMessage("Please enter a percentage.")
								.setPositiveButton(android.R.string.ok, null).show();	
							} else {
								new AlertDialog.Builder(CONTEXT).setTitle("Warning!")
								.setMessage("This will change the billable amount by " + txtPercent.getText() + "%.  Do you really want to do this?")
								.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										SQLiteDatabase db = new DBHelper(CONTEXT).getWritableDatabase();
										db.beginTransaction();
										StringBuilder sSQL = new StringBuilder();
										// Deleting before the insert leaves a single 'K' row for
										// this order and date.
										sSQL.append(" DELETE FROM trans ");
										sSQL.append(" WHERE transtype = 'K' ");
										// Job #
										sSQL.append(" AND Field1 = " + Globals.addQuotes(sWorkOrder));
										// DateTimeScheduled
										sSQL.append(" AND Field7 = " + Globals.addQuotes(sDateTimeScheduled));
										db.execSQL(sSQL.toString());
										db.setTransactionSuccessful();
										db.endTransaction();
										
										String sTemp = "";
										// Code saved in Field8: L for labor, M for materials, B
										// for both.
										if (rdoLabor.isChecked()) {sTemp = "L";}
										else if (rdoMaterials.isChecked()) { sTemp = "M";}
										else if (rdoBoth.isChecked()) {sTemp = "B";}
										
										// Fields in order: work order, Globals.gOwner, total,
										// percent, current date-time, an empty field, scheduled
										// date, then the L/M/B code.
										addTrans("K", sWorkOrder, Globals.gOwner, fsTotal, txtPercent.getText().toString(), Globals.getCurrentDateTime(true, true), "", sDateTimeScheduled, sTemp, "", "", "", false, false);
	
										// Calculate WO Totals for curWO
										Billing billFunctions = new Billing(CONTEXT, "WOTotal");
										billFunctions.execute();
										finish();
									}
								}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// Answering No leaves the screen entirely, not just the
										// dialog.
										onBackPressed();
									}					
								}).setCancelable(true).show();
							}
					}
				}				
			}
		});		
	}
};
