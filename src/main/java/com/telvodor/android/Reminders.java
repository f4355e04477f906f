/*
 * Lists the reminders that are not yet completed, ordered by remind date, and lets the user open
 * one for editing, start a new one, or switch to a multi-select mode to mark several complete. The
 * visibility of the New button serves as the mode flag: visible means single-choice browsing, and
 * gone means completion mode. onBackPressed and the Complete button switch between the two modes.
 * Completing a reminder fills in its completed columns, then calls addTrans with type "{", which
 * appends a tab-separated line to two backup files and inserts a row into trans. A RefreshContacts
 * task and its progress dialog survive rotation through onRetainNonConfigurationInstance.
 */
package com.telvodor.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

public class Reminders extends HSActivity {
	
	/**
	 * Anonymous listeners and dialogs use this reference to the activity as their Context.
	 */
	private final Context CONTEXT = this;
	
	private Button btnNew;
	private Button btnBack;
	private Button btnComplete;
	private ListView lv;
	private DBHelper mDbHelper;
	private SQLiteDatabase mDb;
	private StringBuilder sSQL;
	private Cursor mCursor;
	private RemindersAdapter mRa;	
	/**
	 * Set when a contact refresh starts or is retained from a previous instance, and null
	 * otherwise.
	 */
	private RefreshContacts refreshContacts = null;
	private ProgressDialog rcDialog;
	
	private void getExtras(Intent intent){
		
	}
	
	private void getPreferences(){
		
	}	
	
	/**
	 * Each field goes through sConvertBadChars before it is written anywhere. The backup line is
	 * "<n>\t<type>\t<f1>…\t<f11>\r\n", where n is the current trans row count plus one; with 4
	 * rows in trans, the line starts with 5. Returns false only when an exception escapes, and
	 * true otherwise.
	 */
	private boolean addTrans(String asType, String asField1,String asField2,String asField3,String asField4,String asField5,String asField6,String asField7,String asField8,String asField9,String asField10,String asField11,boolean abForceOut,
			boolean bFromPause) {
		boolean bReturn = false;
		try{
			StringBuilder sSQL = new StringBuilder();
			DBHelper dbHelper = new DBHelper(CONTEXT);
			SQLiteDatabase db;
			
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
			
			// prepare a backup file
			sSQL.setLength(0);
			// The count is taken before any insert, so the number matches the row this call is
			// about to add.
			sSQL.append(Globals.getSingleValueLong(this, "SELECT COUNT(*) FROM trans") + 1 + "\t");
			sSQL.append(asType+"\t");// field 0 -> always the record type.			
			sSQL.append(asField1+"\t");// field 1			
			sSQL.append(asField2+"\t");// field 2
			sSQL.append(asField3+"\t");// field 3
			sSQL.append(asField4+"\t");// field 4
			sSQL.append(asField5+"\t");// field 5
			sSQL.append(asField6+"\t");// field 6
			sSQL.append(asField7+"\t");// field 7
			sSQL.append(asField8+"\t");// field 8
			sSQL.append(asField9+"\t");// field 9
			sSQL.append(asField10+"\t");// field 10
			sSQL.append(asField11+"\r\n");// field 11
			
			Globals.saveDataToFile(CONTEXT, "transbackup.txt", sSQL.toString(), true);
			Log.v("saveDataToFile", "transbackup.txt");
			
			// Save our Completebackup.txt
			Globals.saveDataToFile(CONTEXT, "Completebackup.txt", sSQL.toString(), true);
			Log.v("saveDataToFile", "Completebackup.txt");
			
			// Types "Z" and "@" go only to the two backup files; every other type is also inserted
			// into trans.
			if (!asType.equals("Z") && !asType.equals("@")) {
				db = dbHelper.getWritableDatabase();
				db.beginTransaction();
				sSQL.setLength(0);
				sSQL.append("INSERT INTO trans(transtype, Field1, Field2, Field3, Field4, Field5, Field6, Field7, Field8, Field9, Field10, Field11) VALUES(");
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
				// Execute the SQL
				try {
					db.execSQL(sSQL.toString());
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
					db.close();
				}
				bReturn = true;
			} else {
				bReturn = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
			bReturn = false;
		}		
		return bReturn;
	}
	
	// Unchecks every item in the list view.
	private void clearSelections(){
		int count = lv.getAdapter().getCount();
		for (int i = 0; i < count; i++)
			lv.setItemChecked(i, false);
	}

	@Override
	public void onBackPressed() {
		try {
			// In completion mode, the first back press only returns to single-choice browsing. In
			// browsing mode, the checks are cleared and the activity finishes.
			if (btnNew.getVisibility() == View.GONE) {
				btnNew.setVisibility(View.VISIBLE);
				clearSelections();
				lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				mRa.setCheckable(false);
				mRa.notifyDataSetChanged();
			} else {
				clearSelections();
				mRa.setCheckable(false);
				mRa.notifyDataSetChanged();
				this.finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.reminders);
		setTitle("Reminders");
		
		// Validate the Globals to make sure the Global Variables are set before proceeding
		Globals.validateData(CONTEXT);
		
		// get intent extras
		getExtras(getIntent());
		
		// Setup the views
		setupViews();
		
		// get preferences
		getPreferences();
		
		// Instantiate the Progress Dialog
		rcDialog = new ProgressDialog(this);
		rcDialog.setIndeterminate(true);
		rcDialog.setTitle("Refreshing Contacts");
		
		// Check for Non Configuration
		refreshContacts = (RefreshContacts)getLastNonConfigurationInstance();
		if(refreshContacts != null){
			// Re-Attach this activity to the task.
			refreshContacts.attach(this);
			// Update our dialog message with the latest dialog message from the task.
			rcDialog.setMessage(refreshContacts.sLastDialogMessage);
			// if the task is not finished processing then show the Progress Dialog.
			if(!refreshContacts.bFinished)
				rcDialog.show();
		}			
		
		// Instantiate our database helper class and database on application-wide scope
		mDbHelper = new DBHelper(this);	
		mDb = mDbHelper.getReadableDatabase();
		
		// Instantiate our string builder on application-wide scope
		sSQL = new StringBuilder();
		
		sSQL.append(" SELECT * ");
		sSQL.append(" FROM reminders ");
		// A reminder counts as open when completed_by is empty or NULL. Completing one sets
		// completed_by, so it drops out of this query.
		sSQL.append(" WHERE (completed_by LIKE '' OR completed_by IS NULL) ");
		sSQL.append(" ORDER BY remind_date; ");
		
		mCursor = mDb.rawQuery(sSQL.toString(), null);
		startManagingCursor(mCursor);	
				
		mRa = new RemindersAdapter(CONTEXT, mCursor, false);
		lv.setAdapter(mRa);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Taps open the editor only in browsing mode. In completion mode the list's
				// multiple-choice mode toggles the row's check instead.
				if(btnNew.getVisibility() == View.VISIBLE){
				mCursor.moveToPosition(position);
				
				Intent i = new Intent();
				i.setClass(CONTEXT, RemindersEdit.class);
				// peachtree_id and datetime_entered together identify a reminder; the completion
				// update matches rows on the same pair.
				i.putExtra("peachtree_id", mCursor.getString(mCursor.getColumnIndex("peachtree_id")));
				i.putExtra("datetime_entered", mCursor.getString(mCursor.getColumnIndex("datetime_entered")));
				startActivity(i);
				}
			}				
		});	
	}
	
	@Override
	protected void onDestroy() {
		if(mCursor != null && !mCursor.isClosed())
			mCursor.close();
		if(mDb != null && mDb.isOpen())
			mDb.close();
		super.onDestroy();
		// The dialog is dismissed on destroy so it does not outlive the activity window.
		rcDialog.dismiss();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {		
		// Redraws the rows when returning, for example from RemindersEdit.
		mRa.notifyDataSetChanged();
		super.onResume();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Detach our activity from our task
		if(refreshContacts != null)
			refreshContacts.detach();
		// The detached task is returned so that the next instance can pick it up through
		// getLastNonConfigurationInstance.
		return refreshContacts;		
	}
	
	private void setupViews(){
		lv = (ListView)findViewById(R.id.Reminders_ListView);
		btnNew = (Button)findViewById(R.id.Reminders_BtnNew);
		btnBack = (Button)findViewById(R.id.Reminders_BtnBack);
		btnComplete = (Button)findViewById(R.id.Reminders_BtnComplete);
		btnNew.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A new reminder needs at least one contact. With none, the user is offered a
				// refresh if contacts.txt exists, and otherwise only gets a warning.
				if (Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM Contacts") > 0) {
					Intent i = new Intent();
					i.setClass(CONTEXT, RemindersEdit.class);
					// Both keys are sent empty here, unlike a row tap, which sends the selected
					// reminder's values.
					i.putExtra("peachtree_id", "");
					i.putExtra("datetime_entered", "");
					startActivity(i);
				} else {
					if(Globals.fileExists(CONTEXT, "contacts.txt")){
						AlertDialog.Builder adbRefreshContacts = new AlertDialog.Builder(CONTEXT)
						.setTitle("Contacts Not Refreshed!")
						.setMessage("You need to refresh your contacts.\n\nRefresh Now?")
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Orientation is locked to the current one while the refresh runs,
								// and unlocked at once if the task reports it has already
								// finished.
								if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
									setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
								} else {
									setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
								}
								refreshContacts = new RefreshContacts(Reminders.this, "Reminders");
								refreshContacts.execute();
								if(!refreshContacts.bFinished)
									rcDialog.show();
								else
									setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
							}
						})
						.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
							}
						});
						adbRefreshContacts.show();
					} else {	
						new AlertDialog.Builder(CONTEXT)
						.setTitle("Warning!")
						.setMessage("There are no contacts to create a reminder.")
						.setPositiveButton(R.string.ok, null)
						.show();
					}
				}
			}
		});
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Handle back button action
				onBackPressed();
			}
		});
		btnComplete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The first press only enters completion mode and returns. A second press
				// completes the checked rows.
				if (btnNew.getVisibility() == View.VISIBLE) {
					lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
					mRa.setCheckable(true);
					mRa.notifyDataSetChanged();
					btnNew.setVisibility(View.GONE);
					return;
				}
				
				// The array can hold positions that were checked and then unchecked, with the
				// value false, hence the valueAt test. For example, checking rows 0 and 2 and then
				// unchecking 0 gives {0:false, 2:true}, so only row 2 is completed.
				SparseBooleanArray checked = lv.getCheckedItemPositions();
				int items = checked.size();
				
				for (int i = 0; i < items; i++) {
					if (checked.valueAt(i) == true) {
						try {
							
							mCursor.moveToPosition(checked.keyAt(i));
							
							// get our peachtree_id and datetime_entered for the current record.
							final String sPeachtree_id = mCursor.getString(mCursor.getColumnIndex("peachtree_id"));
							// These are read before the update, and the cursor stays on this row
							// so addTrans can read the other columns below.
							final String sDateTime_Entered = mCursor.getString(mCursor.getColumnIndex("datetime_entered"));
							
							// update the reminders as complete
							final SQLiteDatabase db = mDbHelper.getWritableDatabase();
							
							db.beginTransaction();
							
							ContentValues cv = new ContentValues();
							cv.put("completed_by", Globals.gOwner);
							final String sCompleted = Globals.getCurrentDateTime(true, false);
							cv.put("completed_date", sCompleted);
							
							// Matches on the same key pair that the editor receives, so only this
							// reminder is marked complete.
							db.update("Reminders", cv, "peachtree_id = ? AND datetime_entered = ? ", new String[] { sPeachtree_id, sDateTime_Entered });
							
							db.setTransactionSuccessful();
							db.endTransaction();
							
							// The "{" record carries the id, entry time, entered_by, note,
							// remind_date, completion time, owner and reminder_for as fields 1–8.
							// Fields 9–11 are null.
							addTrans("{", sPeachtree_id, sDateTime_Entered, mCursor.getString(mCursor.getColumnIndex("entered_by")), mCursor.getString(mCursor.getColumnIndex("note")), mCursor.getString(mCursor.getColumnIndex("remind_date")), sCompleted, Globals.gOwner, mCursor.getString(mCursor.getColumnIndex("reminder_for")), null, null, null, false, false);
							
						} catch (SQLException sqle) {
							sqle.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				// After the loop, requery drops the rows just completed, because they no longer
				// match the open-reminder filter. The list then returns to browsing mode.
				clearSelections();
				mCursor.requery();
				btnNew.setVisibility(View.VISIBLE);
				lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				mRa.setCheckable(false);
				mRa.notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Hides the progress dialog when the contact refresh is done.
	 */
	public void taskFinished(){
		rcDialog.hide();
	}
	
	/**
	 * Replaces the progress dialog's message text.
	 */
	public void updateDialog(String message){
		rcDialog.setMessage(message);
	}
}
