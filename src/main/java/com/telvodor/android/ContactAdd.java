/*
 * Screen for adding a contact, or editing one named by the "CustomerID" intent extra. It writes
 * the contact to the local SQLite trans and contacts tables and, when the reminder panel is open,
 * to the reminders table. onCreate binds the views, reads the extra and loads the reminder-for
 * spinner; for an existing ID it then fills the form from the matching trans row, and Save
 * dispatches through saveRecord to saveNew or saveEdit. Multi-part values such as name, address,
 * city/state/zip and phone are joined with '~' when saved and split on '~' when loaded, so both
 * sides must keep the same part order. bDataChanged is set by every text watcher and drives the
 * save prompt on back; bShowingReminder survives recreation and decides whether reminder data is
 * validated and saved.
 */
package com.telvodor.android;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ContactAdd extends HSActivity {
	
	/**
	 * Cursor behind the reminder-for spinner; the activity manages it from fillDropDowns on,
	 * onPause stops that management and onDestroy closes it if it is still open.
	 */
	private Cursor forCursor;
	/**
	 * bDataChanged turns true on any text change in the form, including programmatic setText, so
	 * code that fills or clears fields must reset it afterwards; bShowingReminder mirrors whether
	 * the reminder panel is open and is kept in the instance state across recreation.
	 */
	private boolean bDataChanged, bShowingReminder;
	/**
	 * Contact ID taken from the "CustomerID" extra; null or empty sends saveRecord down the add
	 * path, any other value down the edit path.
	 */
	private String sPeachtree_ID;
	private EditText etAddress1, etAddress2, etCellNumber, etCity, etCompany, etEmail, etExt, etFirstName;
	private EditText etLastName, etNote, etPhoneNumber, etState, etWebSite, etZipCode, etReminderNote;
	private DatePicker dpRemindDate;
	private LinearLayout llRemindLayout;
	private Spinner spTitle, spReminderFor;
	private ScrollView svContent;
	
	static final int DATE_DIALOG_ID = 0;
	/**
	 * The activity itself, captured once so anonymous listeners and helper calls can pass it as a
	 * Context.
	 */
	private final Context CONTEXT = this;
	/**
	 * Bundle key shared by onSaveInstanceState, which writes the reminder flag, and onCreate,
	 * which reads it back.
	 */
	private final String SHOWING_REMINDER = "bShowingReminder";

	private Button btnSave, btnAddReminder, btnCancel;
	
	/**
	 * Records one transaction of type asType with eleven text fields. The fields go through
	 * sConvertBadChars and are joined with tabs behind a sequence number, and the result is
	 * appended as one CRLF-terminated line to both backup files. Then, unless the type is "Z" or
	 * "@", the same converted values are inserted into the trans table. Returns true only when no
	 * step threw; the calls in this class ignore the result.
	 */
	private boolean addTrans(String asType, String asField1, String asField2, String asField3, String asField4,
		String asField5, String asField6, String asField7, String asField8, String asField9, String asField10,
		String asField11, boolean abForceOut, boolean bFromPause) {
		
		boolean bSuccess = false;
		
		try {
			long lLastTrans = 0;
			
			StringBuilder sSQL = new StringBuilder();
			DBHelper dbHelper = new DBHelper(CONTEXT);
			
			sSQL.setLength(0);
			
			String sField1 = Globals.sConvertBadChars(asField1);
			String sField2 = Globals.sConvertBadChars(asField2);
			String sField3 = Globals.sConvertBadChars(asField3);
			String sField4 = Globals.sConvertBadChars(asField4);
			String sField5 = Globals.sConvertBadChars(asField5);
			String sField6 = Globals.sConvertBadChars(asField6);
			String sField7 = Globals.sConvertBadChars(asField7);
			String sField8 = Globals.sConvertBadChars(asField8);
			String sField9 = Globals.sConvertBadChars(asField9);
			String sField10 = Globals.sConvertBadChars(asField10);
			String sField11 = Globals.sConvertBadChars(asField11);
			
			// The sequence number is the current trans row count plus one, taken before this
			// call's own insert; e.g. 41 rows gives a line starting "42" and a tab.
			lLastTrans = (Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM trans") + 1);

			sSQL.setLength(0);
	    	// Line layout: sequence number, the type as passed, then the eleven converted fields,
	    	// all tab-separated, with CRLF after the last field.
	    	sSQL.append(String.valueOf(lLastTrans) + "\t");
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

			// The backup lines are written before the database insert, so a failing insert still
			// leaves the line in both files.
			Globals.saveDataToFile(CONTEXT, "transbackup.txt", sSQL.toString(), true);
			Log.v("saveDataToFile", "transbackup.txt");

			Globals.saveDataToFile(CONTEXT, "Completebackup.txt", sSQL.toString(), true);
			Log.v("saveDataToFile", "Completebackup.txt");

			// Types "Z" and "@" reach only the backup files and never the trans table.
			if ((!asType.equals("Z")) && (!asType.equals("@"))) {
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				db.beginTransaction();
				
	    		sSQL.setLength(0);
				sSQL.append("INSERT INTO trans(transtype, Field1, Field2, Field3, Field4, Field5, Field6, Field7, Field8, Field9, Field10, Field11) VALUES(");
				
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
				
				// If execSQL throws, setTransactionSuccessful is skipped and endTransaction in the
				// finally rolls the insert back; the database is closed either way, and the
				// exception then lands in the outer catch and gives false.
				try {
					db.execSQL(sSQL.toString());
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
					db.close();
				}
			}
			
	    	bSuccess = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return bSuccess;
		
	}

	/**
	 * Builds an ID for a new contact: the whole seconds elapsed since a fixed base instant,
	 * rendered in base 62 by BaseConversion, followed by the first three characters of gOwner, or
	 * all of it when shorter; e.g. an owner "ab" stays "ab", while "abcdef" contributes "abc".
	 */
	private String buildTempID() {
		String sTempID = "";
		
		try {
			BaseConversion clsConvert = new BaseConversion();
			Calendar dateHold = new GregorianCalendar(2006, 1, 1, 0, 0, 0);
			Calendar nowDate = new GregorianCalendar();
			
			boolean eof = false;
			
			while (!eof) {
				// When the conversion reports failure, the candidate is the empty string, which
				// still goes through the uniqueness check below.
				if (clsConvert.bDecimalToBase((nowDate.getTimeInMillis() / 1000) - (dateHold.getTimeInMillis() / 1000), 62)) {
					sTempID = clsConvert.getResult() + (Globals.gOwner.length() < 3 ? Globals.gOwner : Globals.gOwner.substring(0, 3));
				} else {
					sTempID = "";
				}
				
				// The candidate must not already be field1 of a '/' row in trans. On a clash the
				// base instant moves one second earlier, so the elapsed count grows by one and the
				// next pass yields a new candidate; e.g. if elapsed N is taken, N+1 is tried, then
				// N+2.
				if (Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM trans WHERE transtype = '/' AND field1 = " + Globals.addQuotes(sTempID)) == 0) {
					eof = true;
				} else {
					dateHold.add(Calendar.SECOND, -1);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception, including a failing count query, makes the result the empty string.
			sTempID = "";
		}
		
		return sTempID;
	}
	
	/**
	 * Fills the form from trans rows of type '/' whose field1 matches the cleaned sPeachtree_ID.
	 * It reads the same '~' layout that the saves write: Field2 first~last~company, Field3
	 * address1~address2, Field4 city~state~zip, Field7 phone~ext, and plain cell, note, email,
	 * website and title columns. Each matching row overwrites the form, so with several matches
	 * the last one read wins.
	 */
	private void checkFillScreen() {
		SQLiteDatabase db = null;
		Cursor transCursor = null;
		try {
			btnCancel.setText(R.string.cancel);
			StringBuilder sql = new StringBuilder();
			DBHelper dbHelper = new DBHelper(CONTEXT);
			db = dbHelper.getWritableDatabase();
			sql.setLength(0);
			sql.append(" SELECT * FROM trans ");
			sql.append(" WHERE transtype = '/' ");
			sql.append(" AND field1 LIKE " + Globals.addQuotes(Globals.cleanUpID(sPeachtree_ID)));
			transCursor = db.rawQuery(sql.toString(), null);
			if (transCursor.moveToFirst()) {
				while(!transCursor.isAfterLast()) {
					// String.split drops trailing empty parts, so "first~last~".split("~") has two
					// elements and reading index 2 throws, which ends the fill in the catch. The
					// saves store " " for every empty part so each part stays present, and the
					// trim calls below remove that space again.
					String[] sField2 = transCursor.getString(transCursor.getColumnIndex("Field2")).split("~");
					String[] sField3 = transCursor.getString(transCursor.getColumnIndex("Field3")).split("~");						
					String[] sField4 = transCursor.getString(transCursor.getColumnIndex("Field4")).split("~");
					
					String[] sField7 = transCursor.getString(transCursor.getColumnIndex("Field7")).split("~");
					
					etAddress1.setText(sField3[0].toString().trim()); 
					etAddress2.setText(sField3[1].toString().trim());
					etCity.setText(sField4[0].toString().trim());
					etState.setText(sField4[1].toString().trim());
					etZipCode.setText(sField4[2].toString().trim());
					etFirstName.setText(sField2[0].toString().trim());
					etLastName.setText(sField2[1].toString().trim());
					etCompany.setText(sField2[2].toString().trim());
					etPhoneNumber.setText(sField7[0].toString().trim());
					etExt.setText(sField7[1].toString().trim());
					etCellNumber.setText(transCursor.getString(transCursor.getColumnIndex("Field8")));
					etEmail.setText(transCursor.getString(transCursor.getColumnIndex("Field9")));
					etNote.setText(transCursor.getString(transCursor.getColumnIndex("Field6")));
					etWebSite.setText(transCursor.getString(transCursor.getColumnIndex("Field10")));
					// The stored title is compared case-insensitively with each spinner item; when
					// none matches, the current selection is kept.
					for(int x = 0; x < spTitle.getCount(); x++) {
						if (spTitle.getItemAtPosition(x).toString().toUpperCase().equals(transCursor.getString(transCursor.getColumnIndex("Field11")).toUpperCase())) {
							spTitle.setSelection(x);
							break;
						}
					}
					transCursor.moveToNext();
				}
			}
			// Closing here and nulling the references lets the finally block skip resources
			// already closed; the finally still closes them when an exception interrupts the loop.
			transCursor.close();
			transCursor = null;
			
			if (db != null && db.isOpen()) {
				db.close();
				db = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (transCursor != null && !transCursor.isClosed()) {
				transCursor.close();
			}
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
	}

	/**
	 * Returns the form to an empty state after saveNew, so the screen is ready for another
	 * contact.
	 */
	private void clearAllFields() {
		try {
			this.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			// Position 0 is the "~Select One~" placeholder for reminder-for and the first entry
			// for title.
			spReminderFor.setSelection(0, true);
			spTitle.setSelection(0, true);
			etAddress1.setText("");
			etAddress2.setText("");
			etCellNumber.setText("");
			etCity.setText("");
			etCompany.setText("");
			etEmail.setText("");
			etExt.setText("");
			etFirstName.setText("");
			etLastName.setText("");
			etNote.setText("");
			etPhoneNumber.setText("");
			etReminderNote.setText("");
			etState.setText("");
			etState.setText("");
			etWebSite.setText("");
			etZipCode.setText("");
			// resetReminder below sets the panel to GONE, so it ends hidden and takes no space.
			llRemindLayout.setVisibility(View.INVISIBLE);
			etFirstName.requestFocus();
			resetReminder();
			// Cleared last because every setText above fired a text watcher that set the flag to
			// true.
			bDataChanged = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Accepts a contact with both a first and a last name, or with a company, judging the trimmed
	 * texts; e.g. first "A" with blank last name and blank company fails, while company "X" alone
	 * passes. With the reminder panel open it also needs a real reminder-for choice and a note.
	 * Each failure shows a message, moves focus to the field at fault and returns false; an
	 * exception also gives false.
	 */
	private boolean dataValidated() {
		boolean bResult = false;
		
		try {
			if (((!Globals.isNullOrEmpty(etFirstName.getText().toString().trim())) &&
				(!Globals.isNullOrEmpty(etLastName.getText().toString().trim()))) || 
				(!Globals.isNullOrEmpty(etCompany.getText().toString().trim()))) {
				
				bResult = true;
				if (bShowingReminder) {
					// Validate Reminder info
					bResult = false;
					// Column 0 of the selected cursor row is _id, and the placeholder row built by
					// fillDropDowns has _id "~Select One~".
					if (((Cursor)spReminderFor.getSelectedItem()).getString(0).equals("~Select One~")) {
						this.ShowMsg("Please select a reminder for.");
						spReminderFor.requestFocus();
					} else if (Globals.isNullOrEmpty(etReminderNote.getText().toString())) {
						this.ShowMsg("Please enter a reminder note.");
						etReminderNote.requestFocus();
					} else {
						bResult = true;
					}
				}
			} else {
				this.ShowMsg("Please enter a First and Last name or a Company.");
				etFirstName.requestFocus();
			}
		} catch (Exception e) {
			e.printStackTrace();
			bResult = false;
		}
		
		return bResult;
	}
	
	/**
	 * Loads the reminder-for spinner. A "~Select One~" row with sort 1 is unioned with every
	 * Recipient_id, given sort 2, and ordering by sort puts the placeholder at position 0, which
	 * dataValidated and resetReminder rely on.
	 */
	private void fillDropDowns() {
		try {
			StringBuilder sSQL = new StringBuilder();
			DBHelper dbHelper = new DBHelper(CONTEXT);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			
			sSQL.setLength(0);
			// The values are aliased to _id because SimpleCursorAdapter needs a column of that
			// name; the same column feeds text1 in the spinner rows.
			sSQL.append(" SELECT '~Select One~' AS _id, 1 AS sort ");
			sSQL.append(" UNION ");
			sSQL.append(" SELECT Recipient_id AS _id, 2 ");
			sSQL.append(" FROM Recipient ");
			sSQL.append(" ORDER BY sort COLLATE NOCASE; ");
			
			forCursor = db.rawQuery(sSQL.toString(), null);
			// startManagingCursor ties the cursor to the activity lifecycle; onPause and onDestroy
			// undo this and close it.
			this.startManagingCursor(forCursor);
			SimpleCursorAdapter sca = new SimpleCursorAdapter(
					CONTEXT,
					android.R.layout.simple_spinner_item,
					forCursor,
					new String[] {"_id"},
					new int[] {android.R.id.text1});
			sca.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spReminderFor.setAdapter(sca);
			if (db != null && db.isOpen()) {
				db.close();
				db = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A missing extra leaves sPeachtree_ID null, which saveRecord treats as a new contact.
	 */
	private void getExtras(Intent intent) {
		try {
			sPeachtree_ID = intent.getStringExtra("CustomerID");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * With unsaved changes the user is asked before leaving. Yes clicks Save; a successful
	 * saveEdit clears bDataChanged and calls this method again, which then leaves directly, while
	 * saveNew clears the form and stays. If validation fails, its message shows and the screen
	 * stays. No leaves through the superclass without this prompt; dismissing the dialog stays on
	 * the screen.
	 */
	@Override
	public void onBackPressed() {
		if (bDataChanged) {
			new AlertDialog.Builder(CONTEXT)
				.setTitle("Warning!")
				.setMessage("Save Changes?")
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// performClick runs the Save button's listener, so the same saveRecord
						// path is used as for a direct tap.
						btnSave.performClick();
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ContactAdd.super.onBackPressed();
					}
				})
				.setCancelable(true)
				.show();
		} else {
			super.onBackPressed();
		}
	}
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_add);

		Globals.validateData(CONTEXT);
		
		// The reminder flag must be restored before setupViews, which reads it to show or hide the
		// panel and to pick the keyboard mode.
		if (savedInstanceState != null) {
			bShowingReminder = savedInstanceState.getBoolean(SHOWING_REMINDER);
		}
		
		setupViews();
		getExtras(getIntent());
		// The spinner adapter has to exist before any save or validation reads spReminderFor's
		// selected item.
		fillDropDowns();
		checkFillScreen();
		etFirstName.requestFocus();
		// Reset after checkFillScreen, because its setText calls fired the text watchers.
		bDataChanged = false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops lifecycle management of the spinner cursor; onDestroy closes it later if still
		// open.
		this.stopManagingCursor(forCursor);
	}
	
	@Override
	protected void onDestroy() {
		// The null and isClosed checks cover a fillDropDowns call that failed before assigning the
		// cursor, or a cursor closed by other means.
		if (forCursor != null && !forCursor.isClosed()) {
			forCursor.close();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the reminder flag is stored here; onCreate reads it back under the same key.
		outState.putBoolean(SHOWING_REMINDER, bShowingReminder);
	}
	
	//closes Reminder section on UI
	private void resetReminder() {
		llRemindLayout.setVisibility(View.GONE);
		bShowingReminder = false;
		btnAddReminder.setText(R.string.addReminder);
		etReminderNote.setText("");
		spReminderFor.setSelection(0);
		// Sets the date picker to today's date; Calendar and DatePicker both count months from 0,
		// so the month passes through unchanged.
		Calendar today = Calendar.getInstance();
		this.dpRemindDate.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
	}
	
	
	/**
	 * Saves changes to an existing contact. It updates the '/' trans row whose field1 is the
	 * cleaned ID, then the contacts row whose peachtree_id equals sPeachtree_ID as received. With
	 * the reminder panel open it also records a '{' transaction and inserts a reminders row. It
	 * ends by showing a toast and leaving the screen; when validation fails, nothing is written.
	 */
	private void saveEdit() {
		try{
			if (dataValidated()){
				DBHelper dbHelper = new DBHelper(CONTEXT);
				ContentValues values = new ContentValues();
	    		SQLiteDatabase db = dbHelper.getWritableDatabase();
	    		String sDate = Globals.getCurrentDateTime(true, true);
	    		db.beginTransaction();
	    		
	    		// Each empty part becomes a single space, so every '~'-joined value keeps all its
	    		// parts when checkFillScreen splits it later; these setText calls also change what
	    		// the form shows.
	    		if (Globals.isNullOrEmpty(etFirstName.getText().toString())){
					etFirstName.setText(" ");
				}
				if (Globals.isNullOrEmpty(etLastName.getText().toString())){
					etLastName.setText(" ");
				}
				if (Globals.isNullOrEmpty(etCompany.getText().toString())){
					etCompany.setText(" ");
				}
				if (Globals.isNullOrEmpty(etAddress1.getText().toString())){
					etAddress1.setText(" ");
				}
				if (Globals.isNullOrEmpty(etAddress2.getText().toString())){
					etAddress2.setText(" ");
				}
				if (Globals.isNullOrEmpty(etCity.getText().toString())){
					etCity.setText(" ");
				}
				if (Globals.isNullOrEmpty(etState.getText().toString())){
					etState.setText(" ");
				}
				if (Globals.isNullOrEmpty(etZipCode.getText().toString())){
					etZipCode.setText(" ");
				}
				if (Globals.isNullOrEmpty(etPhoneNumber.getText().toString())){
					etPhoneNumber.setText(" ");
				}
				if (Globals.isNullOrEmpty(etExt.getText().toString())){
					etExt.setText(" ");
				}
				
				// Same part order as checkFillScreen reads: first~last~company, address1~address2,
				// city~state~zip and phone~ext.
				values.put("Field2", new StringBuilder(etFirstName.getText().toString()).append("~").append(etLastName.getText().toString()).append("~")
						.append(etCompany.getText().toString()).toString());
				values.put("Field3", new StringBuilder(etAddress1.getText().toString()).append("~").append(etAddress2.getText().toString()).toString());
				values.put("Field4", new StringBuilder(etCity.getText().toString()).append("~").append(etState.getText().toString()).append("~")
						.append(etZipCode.getText().toString()).toString());
				// Field5 holds the save time, which also becomes datetime_entered of any reminder
				// saved below.
				values.put("Field5", sDate);
				values.put("Field6", etNote.getText().toString());
				values.put("Field7", new StringBuilder(etPhoneNumber.getText().toString()).append("~").append(etExt.getText().toString()).toString());
				values.put("Field8", etCellNumber.getText().toString());
				values.put("Field9", etEmail.getText().toString());
				values.put("Field10", etWebSite.getText().toString());
				values.put("Field11", String.valueOf(spTitle.getSelectedItem()));
				
				// The update matches the cleaned ID and type '/' and goes straight to the table,
				// so no backup line is written for it.
				db.update("trans", values, "field1=? AND transtype=?", new String[] {Globals.cleanUpID(sPeachtree_ID), "/"});
				db.setTransactionSuccessful();
				db.endTransaction();
	        	
				// phones joins phone, extension and cell with '~'; phone and extension are at
				// least a space by now, but an empty cell leaves the value ending in '~'.
				StringBuilder sPhones = new StringBuilder();
				sPhones.setLength(0);
				sPhones.append(etPhoneNumber.getText());
				sPhones.append("~");
				sPhones.append(etExt.getText().toString());
				sPhones.append("~");
				sPhones.append(etCellNumber.getText().toString());
				
				// The contacts update runs in its own transaction on the same open database.
				db.beginTransaction();
				values = new ContentValues();
				values.put("company", etCompany.getText().toString());
				values.put("first_name", etFirstName.getText().toString());
				values.put("last_name", etLastName.getText().toString());
				values.put("address", etAddress1.getText().toString());
				values.put("city", etCity.getText().toString());
				values.put("state", etState.getText().toString());
				values.put("zip_code", etZipCode.getText().toString());
				values.put("phones", sPhones.toString());
				values.put("site_notes", etNote.getText().toString());
				db.update("contacts", values, "peachtree_id=?", new String[] {sPeachtree_ID});
				db.setTransactionSuccessful();
				db.endTransaction();

	        	if (bShowingReminder) {
	        		// The Date constructor used here counts years from 1900, hence the
	        		// subtraction; its month is 0-based like the DatePicker's, so the month passes
	        		// through as is.
	        		String sRemindDate = Globals.sFormatYYYY(CONTEXT, Globals.DATETIMESTAMP_FORMATTER.format(
	        			new Date(dpRemindDate.getYear() - 1900, dpRemindDate.getMonth(), dpRemindDate.getDayOfMonth())), false, false);
	        		
	        		// Reminder transaction fields: cleaned ID, save time, owner, note, formatted
	        		// remind date, two empty fields, recipient in Field8 and "Y" in Field9.
	        		this.addTrans("{", Globals.cleanUpID(sPeachtree_ID), sDate, Globals.gOwner, etReminderNote.getText().toString(),
					sRemindDate, "", "", ((Cursor)spReminderFor.getSelectedItem()).getString(0), "Y", "", "", false, false);
	        		
	        		// The reminders row repeats the transaction's data, with empty completion
	        		// fields.
	        		db.beginTransaction();
					values = new ContentValues();
					values.put("peachtree_id", Globals.cleanUpID(sPeachtree_ID));
					values.put("datetime_entered", sDate);
					values.put("entered_by", Globals.gOwner);
					values.put("completed_date", "");
					values.put("completed_by", "");
					values.put("note", etReminderNote.getText().toString());
					values.put("remind_date", sRemindDate);
					values.put("reminder_for", ((Cursor)spReminderFor.getSelectedItem()).getString(0));
					db.insert("reminders", null, values);
					db.setTransactionSuccessful();
					db.endTransaction();
					
	        	}
				Toast.makeText(CONTEXT, "Contact Saved", Toast.LENGTH_LONG).show();
	        	if(db != null && db.isOpen()) {
	        		db.close();
	        		db = null;
	        	}
	        	// Cleared first, so the onBackPressed call below leaves without asking to save
	        	// again.
	        	bDataChanged = false;
	        	onBackPressed();
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds a new contact under a fresh ID from buildTempID. It records a '/' transaction, which
	 * reaches both the backup files and the trans table, then inserts a contacts row under a
	 * display-style ID. With the reminder panel open it also records a '{' transaction and a
	 * Reminders row. It then clears the form and stays open for the next contact.
	 */
	private void saveNew() {
		try {
			if (dataValidated()) {
				DBHelper dbHelper = new DBHelper(CONTEXT);
				ContentValues values = new ContentValues();
	    		SQLiteDatabase db = dbHelper.getWritableDatabase();
	    		// The ID is built before this contact's '/' row exists, so buildTempID checks it
	    		// against earlier contacts only.
	    		String sGoofyID = buildTempID();
	    		String sDate = Globals.getCurrentDateTime(true, true);
	    		
	    		if (Globals.isNullOrEmpty(etFirstName.getText().toString())){
					etFirstName.setText(" ");
				}
				if (Globals.isNullOrEmpty(etLastName.getText().toString())){
					etLastName.setText(" ");
				}
				if (Globals.isNullOrEmpty(etCompany.getText().toString())){
					etCompany.setText(" ");
				}
				if (Globals.isNullOrEmpty(etAddress1.getText().toString())){
					etAddress1.setText(" ");
				}
				if (Globals.isNullOrEmpty(etAddress2.getText().toString())){
					etAddress2.setText(" ");
				}
				if (Globals.isNullOrEmpty(etCity.getText().toString())){
					etCity.setText(" ");
				}
				if (Globals.isNullOrEmpty(etState.getText().toString())){
					etState.setText(" ");
				}
				if (Globals.isNullOrEmpty(etZipCode.getText().toString())){
					etZipCode.setText(" ");
				}
				if (Globals.isNullOrEmpty(etPhoneNumber.getText().toString())){
					etPhoneNumber.setText(" ");
				}
				if (Globals.isNullOrEmpty(etExt.getText().toString())){
					etExt.setText(" ");
				}
				
				// Field order matches what checkFillScreen and saveEdit use: ID,
				// first~last~company, address1~address2, city~state~zip, save time, note,
				// phone~ext, cell, email, website and title.
				this.addTrans("/", sGoofyID, new StringBuilder(etFirstName.getText().toString()).append("~").append(etLastName.getText().toString()).append("~")
						.append(etCompany.getText().toString()).toString(), new StringBuilder(etAddress1.getText().toString()).append("~").append(etAddress2.getText().toString()).toString(),
						new StringBuilder(etCity.getText().toString()).append("~").append(etState.getText().toString()).append("~").append(etZipCode.getText().toString()).toString(), 
						sDate, etNote.getText().toString(), new StringBuilder(etPhoneNumber.getText().toString()).append("~").append(etExt.getText().toString()).toString(),
						etCellNumber.getText().toString(), etEmail.getText().toString(), etWebSite.getText().toString(), String.valueOf(spTitle.getSelectedItem()), false, false);
	    		
	        	db.beginTransaction();
	        	StringBuilder sPhones = new StringBuilder();
				sPhones.setLength(0);
				sPhones.append(etPhoneNumber.getText());
				sPhones.append("~");
				sPhones.append(etExt.getText().toString());
				sPhones.append("~");
				sPhones.append(etCellNumber.getText().toString());
	        	values = new ContentValues();
	        	String sId;
	        	// Trimming matters because an empty company was already replaced by " ". With temp
	        	// ID T and no company the ID is "*Field - T - <last>, <first>"; with company C it
	        	// is "*Field - T - C".
	        	if (Globals.isNullOrEmpty(etCompany.getText().toString().trim())) {
	        		sId = "*Field - " + sGoofyID + " - " + etLastName.getText().toString().trim() + ", " + etFirstName.getText().toString().trim();
	        	} else {
	        		sId = "*Field - " + sGoofyID + " - " + etCompany.getText().toString().trim();
	        	}
	        	values.put("peachtree_id", sId);
				values.put("company", etCompany.getText().toString());
				values.put("first_name", etFirstName.getText().toString());
				values.put("last_name", etLastName.getText().toString());
				values.put("address", etAddress1.getText().toString());
				values.put("city", etCity.getText().toString());
				values.put("state", etState.getText().toString());
				values.put("zip_code", etZipCode.getText().toString());
				values.put("phones", sPhones.toString());
				values.put("site_notes", etNote.getText().toString());
				// The contacts row is inserted in its own transaction; the '/' transaction was
				// already written by addTrans with its own database handle.
				db.insert("contacts", null, values);
	    		db.setTransactionSuccessful();
	    		db.endTransaction();

	    		if (bShowingReminder) {
	    			String sRemindDate = Globals.sFormatYYYY(CONTEXT, Globals.DATETIMESTAMP_FORMATTER.format(
	    				new Date(dpRemindDate.getYear() - 1900, dpRemindDate.getMonth(), dpRemindDate.getDayOfMonth())), false, false);
	    			
	    			// The transaction carries the temp ID as Field1, while the Reminders row below
	    			// uses sId, matching the contacts row.
	    			this.addTrans("{", sGoofyID, sDate, Globals.gOwner, etReminderNote.getText().toString(),
	    				Globals.sFormatYYYY(CONTEXT, sRemindDate, false, false), "", "",
	    				((Cursor)spReminderFor.getSelectedItem()).getString(0), "", "", "", false, false);
	    			
	    			// A separate ContentValues is used for the reminder so nothing from the
	    			// contacts insert carries over.
	    			db.beginTransaction();
					ContentValues values1 = new ContentValues();
					values1.put("peachtree_id", sId);
					values1.put("datetime_entered", sDate);
					values1.put("entered_by", Globals.gOwner);
					values1.put("completed_date", "");
					values1.put("completed_by", "");
					values1.put("note", etReminderNote.getText().toString());
					values1.put("remind_date", sRemindDate);
					values1.put("reminder_for", ((Cursor)spReminderFor.getSelectedItem()).getString(0));
					db.insert("Reminders", null, values1);
					db.setTransactionSuccessful();
					db.endTransaction();
	    		}
	    		
	        	if(db != null && db.isOpen()) {
	        		db.close();
	        		db = null;
	        	}
	        	
	        	Toast.makeText(CONTEXT, "Contact Saved", Toast.LENGTH_LONG).show();
	    		
	        	// Clearing also resets bDataChanged and closes the reminder panel, so going back
	        	// right after a save does not prompt.
	        	clearAllFields();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Chooses the path by whether an ID arrived with the intent: none means add, any other value
	 * means edit.
	 */
	private void saveRecord() {
		try {
			if (Globals.isNullOrEmpty(sPeachtree_ID)) {
				saveNew();
			} else {
				saveEdit();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds a watcher to each form text field, the reminder note included, that sets bDataChanged
	 * on any change. Programmatic setText fires them as well, which is why onCreate and
	 * clearAllFields reset the flag after filling or clearing the form.
	 */
	private void setTxtChgListeners() {
		try {
			etAddress1.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					bDataChanged = true;
				}
			});
			
			etAddress2.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					bDataChanged = true;
				}
			});
			
			etCellNumber.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					bDataChanged = true;
				}
			});
			
			etCity.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					bDataChanged = true;
				}
			});
			
			etCompany.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					bDataChanged = true;
				}
			});
			
			etEmail.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					bDataChanged = true;
				}
			});
			
			etExt.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					bDataChanged = true;
				}
			});
			
			etFirstName.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					bDataChanged = true;
				}
			});
			
			etLastName.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					bDataChanged = true;
				}
			});
			
			etNote.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					bDataChanged = true;
				}
			});
			
			etPhoneNumber.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					bDataChanged = true;
				}
			});
			
			etReminderNote.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					bDataChanged = true;
				}
			});
			
			etState.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					bDataChanged = true;
				}
			});
			
			etWebSite.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					bDataChanged = true;
				}
			});
			
			etZipCode.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					bDataChanged = true;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Binds the views, applies the saved reminder-panel state and installs all listeners. It must
	 * run after the reminder flag is restored and before any method that touches the fields.
	 */
	private void setupViews() {
		try {
			etFirstName = (EditText) findViewById(R.id.ContactAdd_etFirstName);
			etLastName = (EditText) findViewById(R.id.ContactAdd_etLastName);
			etCompany = (EditText) findViewById(R.id.ContactAdd_etCompany);
			etAddress1 = (EditText) findViewById(R.id.ContactAdd_etAddress1);
			etAddress2 = (EditText) findViewById(R.id.ContactAdd_etAddress2);
			etCity = (EditText) findViewById(R.id.ContactAdd_etCity);
			etState = (EditText) findViewById(R.id.ContactAdd_etState);
			etZipCode = (EditText) findViewById(R.id.ContactAdd_etZip);
			etPhoneNumber = (EditText) findViewById(R.id.ContactAdd_etPhone);
			etCellNumber = (EditText) findViewById(R.id.ContactAdd_etCell);
			etEmail = (EditText) findViewById(R.id.ContactAdd_etEMail);
			etNote = (EditText) findViewById(R.id.ContactAdd_etNote);
			btnSave = (Button) findViewById(R.id.ContactAdd_btnSave);
			btnAddReminder = (Button) findViewById(R.id.ContactAdd_btnReminder);
			btnCancel = (Button) findViewById(R.id.ContactAdd_btnCancel);
			etReminderNote = (EditText) findViewById(R.id.ContactAdd_etRemindNote);
			spReminderFor = (Spinner) findViewById(R.id.ContactAdd_spReminderFor);
			llRemindLayout = (LinearLayout) findViewById(R.id.ContactAdd_RemindLayout);
			spTitle = (Spinner) findViewById(R.id.ContactAdd_spTitle);
			etWebSite = (EditText) findViewById(R.id.ContactAdd_etWebSite);
			etExt = (EditText) findViewById(R.id.ContactAdd_etExtension);
			svContent = (ScrollView) findViewById(R.id.ContactAdd_svContent);
			dpRemindDate = (DatePicker) findViewById(R.id.ContactAdd_dpRemindDate);
			
			// Open panel uses ADJUST_PAN for the soft keyboard, a closed panel uses ADJUST_RESIZE.
			if (bShowingReminder){
				llRemindLayout.setVisibility(View.VISIBLE);
				btnAddReminder.setText(R.string.removeReminder);
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			} else {
				llRemindLayout.setVisibility(View.GONE);
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			}

			// Toggles the reminder panel: opening shows it and relabels the button, closing goes
			// through resetReminder, which also discards any reminder input.
			btnAddReminder.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (bShowingReminder == false) {
						llRemindLayout.setVisibility(View.VISIBLE);
						bShowingReminder = true;
						btnAddReminder.setText(R.string.removeReminder);
						// Posting to the scroll view's queue defers the focus change until after
						// the panel, just made visible, has been laid out; focus is then moved to
						// the note and the keyboard is asked to show.
						svContent.post(new Runnable(){
							@Override
							public void run(){
								etReminderNote.clearFocus();
								etReminderNote.requestFocus();
								getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | 
										WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
							}
						});
					} else {
						resetReminder();
					}
				}
			});
			
			spReminderFor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int iPos, long id) {
					// Position 0 is the placeholder; picking a real recipient makes the spinner
					// non-focusable, so later requestFocus calls on it do not move focus there.
					if (iPos != 0) {
						spReminderFor.setFocusable(false);
						spReminderFor.setFocusableInTouchMode(false);
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			
			// Save routes through saveRecord, which picks add or edit.
			btnSave.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						saveRecord();
				}
			});
			
			// Cancel goes through onBackPressed, so unsaved changes still get the save prompt.
			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
			
			setTxtChgListeners();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows a cancelable alert with one OK button that only dismisses it; dataValidated uses it
	 * for its messages.
	 */
	private void ShowMsg(String sMsg) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(true);
			builder.setTitle("HindSite");
			builder.setMessage(sMsg);
			builder.setPositiveButton(android.R.string.ok, null);
			builder.setInverseBackgroundForced(true);
			AlertDialog alert = builder.create();
			alert.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void updateDisplay() {
		try {
			Globals.getCurrentDateTime(false, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
