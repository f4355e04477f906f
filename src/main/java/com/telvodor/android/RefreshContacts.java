/*
 * Background task that rebuilds the Contacts table from the tab-separated file contacts.txt and
 * then moves the calling screen on. doInBackground first deletes every contact except those whose
 * peachtree_id begins with '*Field - ', then inserts one row per line through doContacts,
 * publishing a progress message for each. onProgressUpdate and onPostExecute forward to whichever
 * WOList, WorkOrderNumber, ServiceCategories or Reminders activity is attached, and onPostExecute
 * opens the next screen chosen by the FromActivity string. attach and detach let the owner swap
 * the activity reference while the task runs.
 */
package com.telvodor.android;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class RefreshContacts extends AsyncTask<Void, String, String> {
	/**
	 * Copy of the latest progress text passed to an attached activity's updateDialog.
	 */
	public String sLastDialogMessage = "";
	/**
	 * Set true in onPostExecute after the attached activity has been told the task finished.
	 */
	public boolean bFinished = false;
	
	/**
	 * Receives progress and completion callbacks; while it is null, progress updates are only
	 * logged.
	 */
	private Activity activity = null;
	private final String sFrom;
	private final String sServiceID;
	private final String sServiceDesc;
	private final String sWOCount;

	/**
	 * The three extra values pass unchanged into the next screen when FromActivity is
	 * WorkOrderNumber or ServiceCategories, and the two-argument form supplies empty strings for
	 * them.
	 */
	public RefreshContacts(Activity context, String FromActivity, String service_id, String service_desc, String WOCount) {
		super();

		attach(context);
		sFrom        = FromActivity;
		sServiceID   = service_id;
		sServiceDesc = service_desc;
		sWOCount     = WOCount;
	}
	
	public RefreshContacts(Activity context, String FromActivity) {
		this(context, FromActivity,"", "", "");
	}
	
	public void attach(Activity context) {
		try { 
			activity=context;
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	public void detach(){
		try { 
			activity = null;
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	
	private boolean doContacts(String[] sArray, String inputLine, int lCount, SQLiteDatabase db) {
		try {
			// A valid line has exactly 20 tab fields; any other count reports the raw line to the
			// dialog, inserts nothing and returns false.
			if (sArray.length != 20) {
				publishProgress("The data for Customer " + inputLine + " appears incorrect.  This is probably a version issue.  Make sure the office version matches your version.");
				Log.v("doContacts", "Number of fields: " + sArray.length);
			} else {
				publishProgress("Building the Contacts Table: " + sArray[0]);
				
				ContentValues cv = new ContentValues();      
				cv.put("peachtree_id",		sArray[0]); 	
				cv.put("company", 			sArray[1]);
				cv.put("first_name",		sArray[2]); 	
				cv.put("last_name",			sArray[3]); 	
				cv.put("address",			sArray[4]); 	
				cv.put("city",				sArray[5]); 	
				cv.put("state",				sArray[6]); 	
				cv.put("zip_code",			sArray[7]); 	
				cv.put("phones",			sArray[8]); 	
				cv.put("price_level",		sArray[9]); 	
				cv.put("tax_rate",			sArray[10]); 	
				cv.put("part_discount",		sArray[11]); 	
				cv.put("labor_discount",	sArray[12]); 	
				cv.put("site_notes",		sArray[13]); 
				cv.put("special_needs",		sArray[14]); 
				cv.put("install_date",		sArray[15]); 
				cv.put("AcctNum", 			sArray[16]);
				// A latitude or longitude that Globals.isNumeric rejects is stored as "0".
				cv.put("lat", 				!Globals.isNumeric(sArray[17]) ? "0" : sArray[17]);  //verify numeric, default to 0
				cv.put("lon", 				!Globals.isNumeric(sArray[18]) ? "0" : sArray[18]);  //verify numeric, default to 0
				cv.put("contact_status", 	sArray[19]);
				// Fetches the shared database again if the handle passed in is null or has been
				// closed.
				if (db == null || !db.isOpen()) {
					db = HindSite.getDatabase();
				}
				// SQLiteDatabase.insert returns -1 instead of throwing when a row is rejected, so
				// such a line still returns true.
				db.insert("Contacts", null, cv);

				return true;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		} 
		return false;
	}
	
	@Override
	protected String doInBackground(Void... params) {
		try {
			
			File file = Globals.getFileDirectory(activity, "contacts.txt");
			// If contacts.txt cannot be opened, the exception skips the delete and leaves the
			// table unchanged.
			BufferedReader instream = new BufferedReader(new FileReader(file));
			
			// Variable Declarations
			String inputLine;            // holds file line input to be processed
			String[] sArray;            // holds text file line that was broke apart on tab
			int lCount = 0;
			SQLiteDatabase db = HindSite.getDatabase();

			// Contacts whose peachtree_id starts with '*Field - ' are kept
			db.execSQL("DELETE FROM Contacts WHERE peachtree_id NOT LIKE '*Field - %' ;");
			
			try {
				while ((inputLine = instream.readLine()) != null) {
					lCount++;
					// For example, "a\t\tb\t" yields four fields, "a", "", "b" and "". Without -1
					// the trailing empty field is dropped, and a line ending in an empty column
					// would fail the 20-field check.
					sArray = inputLine.split("\t", -1);  //-1 makes it accept empty string as field value instead of dropping off the end
					// The result is ignored, so a malformed line is skipped and reading continues.
					doContacts(sArray, inputLine, lCount, db);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				instream.close();
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		// Each known activity type gets taskFinished before any navigation; other activity types
		// are not notified.
		if (activity instanceof WOList) {
			((WOList)activity).taskFinished();
		} else if (activity instanceof WorkOrderNumber) {
			((WorkOrderNumber)activity).taskFinished();
		} else if (activity instanceof ServiceCategories) {
			((ServiceCategories)activity).taskFinished();
		} else if (activity instanceof Reminders) {
			((Reminders)activity).taskFinished();
		}
		bFinished = true;
		// FromActivity picks the next screen. WOList always opens Contacts. WorkOrderNumber and
		// ServiceCategories open ContactQuestion when at least one contact exists and
		// CustomerEntry otherwise. Reminders opens RemindersEdit only when contacts exist, and any
		// other value opens nothing.
		if (sFrom.equals("WOList")) {
			Intent i = new Intent(activity, Contacts.class );
			i.putExtra("From","WOList");
			i.putExtra("bCreate", Boolean.FALSE);
			activity.startActivity(i);
		} else if(sFrom.equals("WorkOrderNumber")) {
			if (Globals.getSingleValueLong(activity,"SELECT COUNT(*) FROM Contacts;") > 0) {
				Intent i = new Intent(activity, ContactQuestion.class);
				i.putExtra("service_id", sServiceID);
				i.putExtra("service_desc", sServiceDesc);
				i.putExtra("WOCount", sWOCount);
				activity.startActivity(i);
			} else {
				Intent i = new Intent(activity, CustomerEntry.class);
				i.putExtra("service_id", sServiceID);
				i.putExtra("service_desc", sServiceDesc);
				i.putExtra("WOCount", sWOCount);
				activity.startActivity(i);
			}
		} else if(sFrom.equals("ServiceCategories")){
			if (Globals.getSingleValueLong(activity,"SELECT COUNT(*) FROM Contacts;") > 0) {
				Intent i = new Intent(activity, ContactQuestion.class);
				i.putExtra("service_id", sServiceID);
				i.putExtra("service_desc", sServiceDesc);
				i.putExtra("WOCount", sWOCount);
				activity.startActivity(i);
			} else {
				Intent i = new Intent(activity, CustomerEntry.class);
				i.putExtra("service_id", sServiceID);
				i.putExtra("service_desc", sServiceDesc);
				i.putExtra("WOCount", sWOCount);
				activity.startActivity(i);
			}
		} else if (sFrom.equals("Reminders")) {
			if (Globals.getSingleValueLong(activity,"SELECT COUNT(*) FROM Contacts;") > 0) {
				Intent i = new Intent(activity, RemindersEdit.class);
				i.putExtra("peachtree_id", "");
				i.putExtra("remindDate", "");
				activity.startActivity(i);
			}
		}
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected void onProgressUpdate(String... values) {
		// Only values[0] is used, because each publishProgress call in this task sends one
		// message.
		if (activity == null) {
			Log.v("WebFunctions.onProgressUpdate", "onProgressUpdate() skipped");
		} else if(activity instanceof WOList) {
			((WOList)activity).updateDialog(sLastDialogMessage=values[0]);
		} else if(activity instanceof WorkOrderNumber) {
			((WorkOrderNumber)activity).updateDialog(sLastDialogMessage=values[0]);
		} else if(activity instanceof ServiceCategories) {
			((ServiceCategories)activity).updateDialog(sLastDialogMessage=values[0]);
		} else if(activity instanceof Reminders) {
			((Reminders)activity).updateDialog(sLastDialogMessage=values[0]);
		}
	}
}
