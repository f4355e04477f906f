/*
 * Screen for entering punch list items against the current work order. The user types a note, and
 * the OK button saves it twice: once as a type 3 row in the trans table, with a matching
 * tab-separated line written to two backup files, and once as a row in the punchlist table keyed
 * by a generated temporary ID. A TextWatcher sets DataChanged whenever the note text changes, and
 * both the OK button and the back key check that flag to decide whether to save or leave.
 * insertRecord drives the save by calling addTrans, then buildTempID, then writing the punchlist
 * row.
 */
package com.telvodor.android;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class PunchListNew extends HSActivity {
	/**
	 * The activity itself, used for dialogs, toasts and every Globals call.
	 */
	private final Context CONTEXT = this;
	private TextView tvMain;
	private Button btnOk;
	/**
	 * Set true by the note's TextWatcher on any edit and reset only after a successful save; it
	 * decides whether OK saves or finishes and whether back asks to save.
	 */
	private boolean DataChanged = false;
	/**
	 * Opened read-only in onCreate, then replaced by a writable handle and closed on each save in
	 * insertRecord.
	 */
	private SQLiteDatabase mDb;
	DBHelper mDBHelper;

	@Override
	protected void onDestroy() {
		// Closes the helper created in onCreate; addTrans uses its own separate helper instance.
		mDBHelper.close();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// With unsaved text, ask before leaving: Yes runs the same save path as OK, which keeps
		// the screen open for another item, while No finishes without saving.
		if(DataChanged) {
			AlertDialog.Builder builder = new AlertDialog.Builder(CONTEXT);
			builder.setMessage(R.string.saveChanges).setTitle(
					R.string.app_name);
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					btnOk.performClick();
				}
			});
			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					finish();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.punchlist_new);

		mDBHelper = new DBHelper(this);
		mDb = mDBHelper.getReadableDatabase();

		tvMain = (TextView) findViewById(R.id.PunchListNew_Info);
		tvMain.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence char_sequence, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence char_sequence, int start, int before, int count) {}
			@Override
			public void afterTextChanged(Editable editable) {
				// Fires for user typing and also for the programmatic clear after a save, which is
				// why the OK handler resets the flag after clearing.
				DataChanged = true;
			}
		});

		btnOk = (Button) findViewById(R.id.PunchListNew_btnOK);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// A tap after edits saves the item, and a tap with nothing new typed closes
					// the screen.
					if (DataChanged) {
						insertRecord();
						tvMain.setText("");
						Toast
						.makeText(
								CONTEXT,
								"Punch Item Saved...Add another task or click back when done.",
								Toast.LENGTH_LONG).show();
						
						// Must follow setText("") because clearing the field triggers
						// afterTextChanged, which sets the flag back to true.
						DataChanged=false;
					} else {
						finish();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});
	}

	// FUNCTION FOR BUILDING THE INSERT SQL FOR TRANS TABLE / INSERTS FILE TO
	// BACKUP
	// <PARAM asType>[String]</PARAM>
	// <PARAM asField1>[String]</PARAM>
	// <PARAM asField2>[String]</PARAM>
	// <PARAM asField3>[String]</PARAM>
	// <PARAM asField4>[String]</PARAM>
	// <PARAM asField5>[String]</PARAM>
	// <PARAM asField6>[String]</PARAM>
	// <PARAM asField7>[String]</PARAM>
	// <PARAM asField8>[String]</PARAM>
	// <PARAM asField9>[String]</PARAM>
	// <PARAM asField10>[String]</PARAM>
	// <PARAM asField11>[String]</PARAM>
	// <PARAM abForceOut>[boolean]</PARAM>
	// <PARAM bFromPause>[boolean]</PARAM>
	// <RETURN>[boolean]</RETURN>
	private boolean addTrans(String asType, String asField1, String asField2,
			String asField3, String asField4, String asField5, String asField6,
			String asField7, String asField8, String asField9, String asField10,
			String asField11, boolean abForceOut, boolean bFromPause) {
		// Every field except asType goes through Globals.sConvertBadChars, and the same values go
		// first to the backup files and then into the trans table. Returns true only when the
		// insert completes and false after any exception; abForceOut and bFromPause are not read.
		try {
			StringBuilder sSQL = new StringBuilder();
			DBHelper database = new DBHelper(CONTEXT);
			String sField1;
			String sField2;
			String sField3;
			String sField4;
			String sField5;
			String sField6;
			String sField7;
			String sField8;
			String sField9;
			String sField10;
			String sField11;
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

			// WRITE THE TAB-SEPARATED RECORD TO THE BACKUP FILES
			sSQL.setLength(0);
			// The record number is the current trans row count plus one, read before the insert,
			// so with 41 rows the line starts with 42.
			sSQL.append(String.valueOf(Globals.getSingleValueLong(CONTEXT,
					"SELECT COUNT(*) FROM trans") + 1)
					+ "\t");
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
			sSQL.append(sField11 + "\r\n");
			// The identical line goes to both backup files; they are written before the database
			// insert, so a failed insert still leaves the backup line.
			Globals.saveDataToFile(CONTEXT, "transbackup.txt", sSQL.toString(),
					true);
			Log.v("saveDataToFile", "transbackup.txt");
			Globals.saveDataToFile(CONTEXT, "Completebackup.txt", sSQL
					.toString(), true);
			Log.v("saveDataToFile", "Completebackup.txt");

			// INSERT PROVIDED INFO INTO THE TRANS TABLE
			SQLiteDatabase db = database.getWritableDatabase();
			db.beginTransaction();
			sSQL.setLength(0);
			// Each value is wrapped by Globals.addQuotes and joined into one literal INSERT, and
			// the 12 values match the 12 listed columns in order.
			sSQL
					.append("INSERT INTO trans(transtype, Field1, Field2, Field3, Field4, Field5, Field6, Field7, Field8, Field9, Field10, Field11) VALUES(");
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
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
			return true;
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		return false;
	}

	private String buildTempID() {
		try {
			BaseConversion clsConvert = new BaseConversion();
			Calendar dateHold = new GregorianCalendar(2006, 1, 1, 0, 0, 0);
			Calendar nowDate = new GregorianCalendar(); // Calendar setup
			// The temporary key is the number of seconds elapsed since the
			// base date above, converted to base 62, followed by up to the
			// first three characters of the owner.
			
			String doid = ""; //function output holder
			
			boolean u = false; //loop exit flag
			// Repeats until no type 1 trans row uses the key. Each collision moves the base date
			// back a second, so the elapsed count grows by one and a new key is tried: 500000
			// seconds becomes 500001.
			while (u == false) {
				if (clsConvert.bDecimalToBase((nowDate.getTimeInMillis() / 1000)
						- (dateHold.getTimeInMillis() / 1000), 62)) {
					// Owner suffix: an owner of "Al" is used whole, while "Smithers" contributes
					// "Smi".
					doid = clsConvert.getResult()
							+ ((Globals.gOwner.length() < 3) ? Globals.gOwner
									: Globals.gOwner.substring(0, 3));
				} else {
					// When the conversion fails the key is empty, and the uniqueness check then
					// runs on the empty string.
					doid = "";
				}

				// Check whether a type 1 trans record already uses this key
				if (Globals.getSingleValueLong(CONTEXT,
						"SELECT COUNT(*) FROM trans WHERE transtype = '1' AND field3 = " 
								+ Globals.addQuotes(doid)) == 0) {
					// the key is unique
					u = true;
				} else {
					// key already taken: move the base date back one second
					// so the elapsed seconds change
					dateHold.add(Calendar.SECOND, -1);
				}
			}
			return doid;
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// An empty string is also returned if any step throws, and insertRecord stores whatever
		// comes back as punch_id.
		return "";
	}
	
	private void insertRecord() {
		try {
			
			// Reopens a writable handle each time because the finally block closes mDb after every
			// save.
			mDb = mDBHelper.getWritableDatabase();
			// WRITE PUNCH LIST ITEM TO TRANS TABLE FOR UPLOAD
			addTrans("3",
					Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"),
					Globals.getPreferenceString(CONTEXT, "TECH_ID", "CurrentWorkOrder"),
					"",
					"",
					Globals.getCurrentDateTime(true, true),  			//5. punchlist/shopping list datetime_stamp
					tvMain.getText().toString(),  						//6. punchlist/shopping list task_note
					Globals.getPreferenceString(CONTEXT, "DATETIME_SCHEDULED", "CurrentWorkOrder"),
					"", "", "", "", false, false);

			// Generated after the trans row is written and used as the punchlist row's punch_id.
			String sTempID = buildTempID();
			// WRITE PUNCH ITEM TO THE PUNCH LIST TABLE
			mDb.beginTransaction();
			ContentValues cv = new ContentValues();      
			cv.put("punch_id",				  sTempID); 	
			cv.put("peachtree_id", 			  Globals.getPreferenceString(CONTEXT, "CUST_ID", "CurrentWorkOrder"));
			cv.put("task_note",				  tvMain.getText().toString()); 	
			cv.put("datetime_stamp",		  Globals.getCurrentDateTime(true, true));  //punchlist/shopping list datetime_stamp
			// insertOrThrow turns a failed insert into an exception, and whichever catch below
			// handles it logs it and rethrows it to the OK handler.
			mDb.insertOrThrow("punchlist", null, cv);
			mDb.setTransactionSuccessful();
		} catch (SQLiteException sqle) {
			sqle.printStackTrace();
			throw sqle;
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			// Runs on every path: without setTransactionSuccessful the row is rolled back, and mDb
			// is closed, so the next save must reopen it.
			mDb.endTransaction();
			mDb.close();
		}
	}
}
