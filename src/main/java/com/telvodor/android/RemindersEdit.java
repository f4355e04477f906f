/*
 * An activity that creates a reminder, or edits one named by peachtree_id and datetime_entered
 * intent extras. onCreate reads the extras, then sets up the views; the mode depends on the
 * extras, so that order is needed. It then loads the customer and reminder-for spinners and, in
 * edit mode, fills the screen from the stored row. OK validates the form and inserts or updates
 * the Reminders row. It then removes any earlier '{' trans record for an edited reminder and calls
 * addTrans to log a new '{' record before finishing. Cancel asks to save only when the note text
 * or date changed.
 */
package com.telvodor.android;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

public class RemindersEdit extends HSActivity {
	
	/**
	 * Add a record to the backup files and, unless the type is "Z" or "@",
	 * to the trans table.
	 * 
	 * @return Fail/Success as bool
	 */
	private boolean addTrans(String asType, 
			String asField1, String asField2, String asField3, String asField4,
			String asField5, String asField6, String asField7, String asField8,
			String asField9, String asField10, String asField11,
			boolean abForceOut, boolean bFromPause)
	{
		try
		{
			StringBuilder sSQL = new StringBuilder();
			DBHelper dbHelper = new DBHelper(this);
			
			sSQL.setLength(0);

			//remove any special characters from the fields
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
			
			//======================= Add to .txt files =========================
			sSQL.setLength(0);
			// The sequence number is the trans row count plus one, taken before this call inserts
			// anything. With 4 rows, the line starts with "5" and a tab.
			sSQL.append(String.valueOf(Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM trans") + 1) + "\t");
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
			// Thirteen tab-separated values end in CRLF: number, type and eleven fields. Null
			// fields become whatever sConvertBadChars returns for null.
			sSQL.append(sField11 + "\r\n");
			Globals.saveDataToFile(CONTEXT, "transbackup.txt", sSQL.toString(), true);
			Log.v("saveDataToFile", "transbackup.txt");
			Globals.saveDataToFile(CONTEXT, "Completebackup.txt", sSQL.toString(), true);
			Log.v("saveDataToFile", "Completebackup.txt");
			//====================== End .txt Files ===============================
			
			//these types only go to the backup files
			if (asType.equals("Z") || asType.equals("@"))
			{
				// Returns before the database is opened, so these types never reach the trans
				// table.
				return true; 
			}
			//====================== Add to Trans Table =================================
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.beginTransaction();

			//insert a record into the trans table
			sSQL.setLength(0);
			sSQL.append("INSERT INTO trans(transtype, Field1, Field2, Field3, Field4, Field5, Field6, Field7, Field8, Field9, Field10, Field11) VALUES(");
			// Values are spliced into the SQL text as literals produced by addQuotes, not bound as
			// parameters.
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
			try {
				db.execSQL(sSQL.toString());
				db.setTransactionSuccessful();
			} finally {
				// Runs even if execSQL throws, so the transaction is ended and the connection
				// closed. The exception then reaches the outer catch and the method returns false.
				db.endTransaction();
				db.close();
			}
            
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	
	
	/**
	 * Validate the data before saving.
	 * @return True or False. True if no problems found.
	 */
	private boolean dataValidated() 
	{
		try
		{
			// The customer spinner is visible only when creating a reminder, so edits skip this
			// check.
			if (spCustomer.getVisibility() == View.VISIBLE)
			{
				//check for a selected customer
				if (((Cursor)spCustomer.getSelectedItem()).getString(0).equals("~Select One~"))
				{
					//let user know about the error
					ShowMsg("Please select a customer.");
					//make them read it
					spCustomer.requestFocus();
					return false;
				}
			}
			
			//check for a selected reminder for
			if (((Cursor)spFor.getSelectedItem()).getString(0).equals("~Select One~"))
			{
				//let user know about the error
				ShowMsg("Please select a reminder for.");
				//make them read it
				spFor.requestFocus();
				return false;
			}
			
			//check for a reminder
			if (TextUtils.isEmpty(etNote.getText().toString().trim()))
			{
				//let user know about the error
				ShowMsg("Please enter a reminder.");
				//make them read it
				etNote.requestFocus();
				return false;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		//if we made it this far, return true - nothing to report
		return true;
	}
	
	/**
	 * Fill the screen with data from the clicked on reminder.
	 */
	private void fillScreen() 
	{
		try
		{
			// create a database connection
			DBHelper dbHelper = new DBHelper(CONTEXT);
			final SQLiteDatabase db = dbHelper.getReadableDatabase();
			
			//get the reminder from the database
			StringBuilder sSQL = new StringBuilder();
			sSQL.setLength(0);
			sSQL.append(" SELECT * FROM Reminders ");
			sSQL.append(" WHERE peachtree_id = " + Globals.addQuotes(sPeachtree_id));
			// datetime_entered is matched after sFormatYYYY reformats the extra, so the extra and
			// the stored value may differ in format.
			sSQL.append(" AND datetime_entered = " + Globals.addQuotes(Globals.sFormatYYYY(CONTEXT, sDateEntered, true, true)) + ";");
			
			Cursor cursor = db.rawQuery(sSQL.toString(), null);
			
			if (cursor.moveToFirst())
			{
				tvCustomer.setText(cursor.getString(cursor.getColumnIndex("peachtree_id")));
				etNote.setText(cursor.getString(cursor.getColumnIndex("note")));
				// sDateEntered is replaced by the stored value. The OK handler later reformats it
				// for the update key and writes it raw into the trans fields.
				sDateEntered = cursor.getString(cursor.getColumnIndex("datetime_entered"));
				sEnteredBy = cursor.getString(cursor.getColumnIndex("entered_by"));

				//set the reminder for
				forCursor.moveToFirst();
				
				// Walks forCursor row by row. Because spFor's adapter is built on this same
				// cursor, the loop index x is the spinner position to select. The match ignores
				// case; if nothing matches, the selection is left as it was.
				for (int x = 0; x < forCursor.getCount(); x++){
					if (!forCursor.isAfterLast()){
						if (forCursor.getString(forCursor.getColumnIndex("_id")).equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("reminder_for")))){
							spFor.setSelection(x);
							break;
						}
						else
							forCursor.moveToNext();
					}
				}
				
				String sRemindDate = cursor.getString(cursor.getColumnIndex("remind_date"));
				
				//only set the date picker if there is a remind date
				if (!Globals.isNullOrEmpty(sRemindDate))
				{
					//split the remind_date up into an array of int for updating the date picker
					String[] sSplitRemindDate = sRemindDate.split("[- ]", -1);
					if (sSplitRemindDate != null)
					{
						int nYear = Integer.parseInt(sSplitRemindDate[0]);
						// A stored month of 3 becomes 2 for the picker. A part that is not a
						// number throws and is caught below.
						int nMonth= Integer.parseInt(sSplitRemindDate[1])-1; //the date picker's months start at zero
						int nDay= Integer.parseInt(sSplitRemindDate[2]);
						dpRemindDate.updateDate(nYear, nMonth, nDay);
					}
				}

			}
			
			cursor.close();
			db.close();
			// Setting etNote's text fires the watcher added in setupViews, so the flag is cleared
			// after loading.
			bDataChanged = false;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void getExtras(Intent intent) 
	{
		try
		{
			sPeachtree_id = intent.getStringExtra("peachtree_id");
			sDateEntered = intent.getStringExtra("datetime_entered");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reminders_edit);

		try
		{
			Globals.validateData(CONTEXT);
			
	        getExtras(getIntent());

			setupViews();
			
			//get the customer list to display
			StringBuilder sSQL = new StringBuilder();
		    // The placeholder row gets sort 1 and the real IDs sort 2, so ORDER BY sort puts the
		    // placeholder first. UNION also drops duplicate IDs.
		    sSQL.append(" SELECT '~Select One~' AS _id, 1 AS sort ");
		    sSQL.append(" UNION ");	   
		    sSQL.append(" SELECT peachtree_id AS _id, 2 ");
		    sSQL.append(" FROM contacts ");
		    sSQL.append(" ORDER BY sort COLLATE NOCASE; ");
			
			DBHelper dbHelper = new DBHelper(CONTEXT);
			// Kept open in mDb because both spinner cursors read from it; onDestroy closes it.
			mDb = dbHelper.getReadableDatabase();
			
			custCursor = mDb.rawQuery(sSQL.toString(), null);
			
			// Ties the cursor to the activity's lifecycle.
			startManagingCursor(custCursor);
            // the desired columns to be bound
		    String[] columns = new String[] {
		        "_id"
		    };
             
            // the XML defined views which the data will be bound to
            int[] to = new int[] { android.R.id.text1};
 
            // create the adapter using the cursor pointing to the desired data
            //as well as the layout information
            sca = new SimpleCursorAdapter(CONTEXT, android.R.layout.simple_spinner_item, custCursor, columns, to);
                                 
            sca.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spCustomer.setAdapter(sca);
			
            //get the recipient list to display
			sSQL.setLength(0);
		    sSQL.append(" SELECT '~Select One~' AS _id, 1 AS sort ");
		    sSQL.append(" UNION ");	   
		    sSQL.append(" SELECT Recipient_Id AS _id, 2 ");
		    sSQL.append(" FROM Recipient ");
		    sSQL.append(" ORDER BY sort COLLATE NOCASE; ");
	            	            
			forCursor = mDb.rawQuery(sSQL.toString(), null);
			
			startManagingCursor(forCursor);
            // the desired columns to be bound
		    columns = new String[] {
		        "_id"
		    };
             
            // the XML defined views which the data will be bound to
            to = new int[] { android.R.id.text1};
 
            // create the adapter using the cursor pointing to the desired data
            //as well as the layout information
            sca = new SimpleCursorAdapter(CONTEXT, android.R.layout.simple_spinner_item, forCursor, columns, to);
                                 
            sca.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spFor.setAdapter(sca);
			
            // A non-empty peachtree_id extra means edit mode, so the stored reminder is loaded.
            if (!Globals.isNullOrEmpty(sPeachtree_id))
            	fillScreen();

			// Cleared after any setText done while loading, so only later user edits count as
			// changes.
			bDataChanged = false;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
    static final int DATE_DIALOG_ID = 0;
	
	@Override 
    protected Dialog onCreateDialog(int id) {
        DatePickerDialog dialog;
        
        switch(id) 
        {
        case DATE_DIALOG_ID:
            // The dialog opens on today's date; its listener only marks the data changed.
            dialog = new DatePickerDialog(this, pDateSetListener, Calendar.getInstance().get(Calendar.YEAR),
					                    Calendar.getInstance().get(Calendar.MONTH),
					                    Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
            break;
        default:
            dialog = null;
            break;
        }
        return dialog;
    }

	@Override
	protected void onDestroy() {

        if (forCursor != null && !forCursor.isClosed())
        {
            forCursor.close();
        }  
        if (custCursor != null && !custCursor.isClosed())
        {
        	custCursor.close();
        }
		if (mDb != null && mDb.isOpen())
			mDb.close();
		
		super.onDestroy();
	}

	@Override
	protected void onPause() {

		super.onPause();
	}

	/**
	 * Set when the note text changes or a date is picked; Cancel uses it to decide whether to ask
	 * about saving.
	 */
	private boolean bDataChanged = false;
	/**
	 * Empty means a new reminder; otherwise the customer of the reminder being edited.
	 */
	private String sPeachtree_id = "";
	/**
	 * Part of the edited reminder's key together with sPeachtree_id.
	 */
	private String sDateEntered = "";
	private String sEnteredBy = "";
	private Button btnOK;
	private Button btnCancel;
	private TextView tvCustomer;
	private Spinner spCustomer;
	private Spinner spFor;
	private EditText etNote;
	private CheckBox chkComplete;
	private DatePicker dpRemindDate;
	
	/**
	 * Backs spFor's adapter and is also walked by fillScreen to find the matching position.
	 */
	private Cursor forCursor;
	private SQLiteDatabase mDb;
	/**
	 * Reused for both spinner adapters; after onCreate it refers to the reminder-for adapter.
	 */
	private SimpleCursorAdapter sca;
	private Cursor custCursor;
	
	private final Context CONTEXT = this;
	
	private void setupViews() 
	{
		try
		{	
			btnOK = (Button)findViewById(R.id.RemindersEdit_btnOk);
			btnCancel = (Button)findViewById(R.id.RemindersEdit_btnCancel);
			spCustomer = (Spinner)findViewById(R.id.RemindersEdit_spCustomer);
			spFor = (Spinner)findViewById(R.id.RemindersEdit_spReminderFor);
			etNote = (EditText)findViewById(R.id.RemindersEdit_etNote);
			tvCustomer = (TextView)findViewById(R.id.RemindersEdit_tvCustomer);
			chkComplete = (CheckBox)findViewById(R.id.RemindersEdit_chkComplete);
			dpRemindDate = (DatePicker)findViewById(R.id.RemindersEdit_dpRemindDate);

			// The mode is chosen here from the extras, which is why getExtras must run first. The
			// OK handler later tells the modes apart by tvCustomer's visibility.
			if (Globals.isNullOrEmpty(sPeachtree_id))
			{
				spCustomer.setVisibility(android.view.View.VISIBLE);
				tvCustomer.setVisibility(android.view.View.GONE);
				chkComplete.setVisibility(android.view.View.GONE);
			}
			else
			{
				chkComplete.setVisibility(android.view.View.VISIBLE);
				spCustomer.setVisibility(android.view.View.GONE);
				tvCustomer.setVisibility(android.view.View.VISIBLE);
			}
			
			etNote.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					bDataChanged = true;
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				
				@Override
				public void afterTextChanged(Editable s) {}
			});
			
			btnOK.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View view) 
				{
					// Check data
		        	if (dataValidated())
		        	{
		        		String sRemindDate;
		        		// The Date constructor takes the year minus 1900 and a zero-based month,
		        		// which matches DatePicker.getMonth, so the picked day is passed through
		        		// directly.
		        		sRemindDate = Globals.sFormatYYYY(CONTEXT, Globals.DATETIMESTAMP_FORMATTER.format(new Date(dpRemindDate.getYear()-1900,
								dpRemindDate.getMonth(),
								dpRemindDate.getDayOfMonth())), false, false);
        	           
		        		StringBuilder sSQL = new StringBuilder();
		        		DBHelper dbHelper = new DBHelper(CONTEXT);
        	           
		        		ContentValues values = new ContentValues();
		        		//open the database for read/write access and start a transaction
		        		SQLiteDatabase db = dbHelper.getWritableDatabase();
		        		db.beginTransaction();
		        		
		        		// A single timestamp serves as the new row's datetime_entered or
		        		// completed_date, and as the matching trans field.
		        		String sDate = Globals.getCurrentDateTime(true, true);
		        		
		        		// A visible customer label means edit mode, so the existing row is updated
		        		// by its key.
		        		if (tvCustomer.getVisibility() == android.view.View.VISIBLE)
		        		{
		        			values.put("note", etNote.getText().toString());
		        			values.put("remind_date", sRemindDate);
		        			values.put("reminder_for", ((Cursor)spFor.getSelectedItem()).getString(0));

		        			if (chkComplete.isChecked())
		        			{
		        				values.put("completed_date", sDate);
		        				values.put("completed_by", Globals.gOwner);
		        			}
		        			else
		        			{
		        				// Unchecking clears both completion columns to empty strings
		        				// rather than leaving old values.
		        				values.put("completed_date", "");
		        				values.put("completed_by", "");
		        			}
		        			//update the record
		        			db.update("Reminders", values, "peachtree_id = ? AND datetime_entered = ?", new String[]{tvCustomer.getText().toString(), Globals.sFormatYYYY(CONTEXT, sDateEntered, true, true)});
		        		}
		        		else
		        		{
		        			values.put("peachtree_id", ((Cursor)spCustomer.getSelectedItem()).getString(0));
		        			values.put("datetime_entered", sDate);
		        			values.put("entered_by", Globals.gOwner);
		        			values.put("completed_date", "");
		        			values.put("completed_by", "");
		        			values.put("note", etNote.getText().toString());
		        			values.put("remind_date", sRemindDate);
		        			values.put("reminder_for", ((Cursor)spFor.getSelectedItem()).getString(0));
        	    			
   	        	    		//add the new record
	        	      		db.insert("Reminders", null, values);
		        		}
        	    		
        	    		//clear the transaction
    	        		db.setTransactionSuccessful();
    	        		// The Reminders write is committed before the trans cleanup, which runs in
    	        		// its own transaction.
    	        		db.endTransaction();
		        	    		
		        		//delete the old record from the trans table if it exists
                		if (!Globals.isNullOrEmpty(sPeachtree_id))
                		{
                			// Deletes the pending '{' record for this reminder, so the addTrans
                			// below leaves only the latest one.
                			db.beginTransaction();
    			        	sSQL.setLength(0);
    			        	sSQL.append(" DELETE FROM trans ");
    			        	sSQL.append(" WHERE transtype = '{' ");
    			        	sSQL.append(" AND Field1 = " + Globals.addQuotes(Globals.cleanUpID(sPeachtree_id)));
    			        	sSQL.append(" AND Field2 = " + Globals.addQuotes(sDateEntered));
    			 			db.execSQL(sSQL.toString());
    			 			db.setTransactionSuccessful();
    			 			db.endTransaction();
                		}
                   	    	
                   	//close the database connection
                   	db.close();
                   	
                   	// A new reminder logs its creation time. A completed edit adds the completion
                   	// time and owner in fields 6 and 7. Any other edit leaves those fields null.
                   	// Field 8 is the reminder-for _id in every case.
                   	if (Globals.isNullOrEmpty(sPeachtree_id))
                   	{
                   		addTrans("{", Globals.cleanUpID(((Cursor)spCustomer.getSelectedItem()).getString(0).toString()), sDate, Globals.gOwner, etNote.getText().toString(), sRemindDate, null, null, ((Cursor)spFor.getSelectedItem()).getString(0), null, null, null, false, false);
                   	}
                   	else if (chkComplete.isChecked())
                   	{
                   		addTrans("{", Globals.cleanUpID(sPeachtree_id), sDateEntered, sEnteredBy, etNote.getText().toString(), sRemindDate, sDate, Globals.gOwner, ((Cursor)spFor.getSelectedItem()).getString(0), null, null, null, false, false);
                   		
                   	}
                   	else
                   	{
                   		//edited but not marked complete
                   		addTrans("{", Globals.cleanUpID(sPeachtree_id), sDateEntered, sEnteredBy, etNote.getText().toString(), Globals.sFormatYYYY(CONTEXT, sRemindDate, false, false), null, null, ((Cursor)spFor.getSelectedItem()).getString(0), null, null, null, false, false);
                   	}
                   	
        	    	//close the activity
                   	finish();
        	       }
				}
			});
			
			btnCancel.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View view) 
				{
					// Yes runs the OK handler, which may stop on validation and keep the screen
					// open. No leaves without saving.
					if (bDataChanged)
					{
						new AlertDialog.Builder(CONTEXT)
					    .setTitle("Warning!")
					    .setMessage("Save Changes?")
					    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int which) { 
					            btnOK.performClick();
					        }
					    })
					    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int which) { 
					        	onBackPressed();
					        }
					     })
					    .setCancelable(true)
					    .show();
					}
					else
					{
						onBackPressed();
					}
				}
			});
		
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
    /**
     * Shows a dismissable alert with one OK button; used by dataValidated for its error messages.
     */
    private void ShowMsg(String sMsg) 
    {
		try
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(RemindersEdit.this);
			builder.setCancelable(true);
			builder.setTitle("HindSite");
			builder.setMessage(sMsg);
			builder.setPositiveButton(android.R.string.ok, null);
			builder.setInverseBackgroundForced(true);
			AlertDialog alert = builder.create();
			alert.show();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
    
    private final DatePickerDialog.OnDateSetListener pDateSetListener =

	new DatePickerDialog.OnDateSetListener() {

		// Ignores the chosen date values; only marks the form as changed.
		public void onDateSet(DatePicker view, int year,
			              int monthOfYear, int dayOfMonth) 
		{
			updateDisplay();
		}
	};
	    
    private void updateDisplay() 
	{
		try
		{
			// The returned time is not used; the method's effect is setting the changed flag.
			Globals.getCurrentDateTime(false, false);
			bDataChanged = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}	
}
