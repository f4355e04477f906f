/*
 * Runs the crew screen of a work order: a multi-choice list over the local Crew table. From it the
 * user adds members through Employees, removes members who have no CrewTime row, and on Next times
 * the checked members into the current work category or, when the category description is "Time
 * Out", out of the work order. Every time event goes through addTrans, which updates the local
 * SQLite tables and appends a tab-separated line to two backup files. Before the last member of a
 * category is timed out, checkDepthQuestion may start LaborOverride; the pending members are kept
 * in Globals.glistDepthList and the "N" key of the "Options" preferences, and onActivityResult
 * resumes the time-outs from them. Members whose helper rate differs from their rate are first
 * offered in a dialog to be marked as helpers, and open dialogs are carried across configuration
 * changes in SaveSettings.
 */
package com.telvodor.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Crew extends HSActivity
{
	/**
	 * Reads the work order's dispatch_flag from the server off the UI thread and stores it in
	 * sDispatchStatus, which the Next handlers test before sending a new dispatch flag; onResume
	 * is the only place that starts it.
	 */
	private class GetSingleValueString extends AsyncTask<Void, Void, Void>
	{
		private String sStart;
		private String sResult;

		@Override
		protected void onPreExecute()
		{
			// Snapshot taken on the UI thread so onPostExecute can tell whether a Next handler
			// assigned sDispatchStatus while the query ran.
			sStart = sDispatchStatus;
		}

		@Override
	    protected Void doInBackground(Void... params)
		{
			// Runs on a worker thread; the result may be null, which onPostExecute turns into an
			// empty string.
			sResult = g_webService.getSingleValueStringx("SELECT dispatch_flag FROM work_orders WHERE work_order = " + Globals.addQuotes(sWorkOrder));
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// A status set by the Next handlers while the lookup ran is kept.
			if (sDispatchStatus == sStart)
			{
				// The test is by reference, so a handler that assigned any other String object
				// blocks this update, while an unchanged field is overwritten even when the server
				// returned nothing.
				sDispatchStatus = Globals.ifNullMakeEmpty(sResult);
			}
		}
	}
	
	/**
	 * Holds the dialogs that are open when the activity is recreated for a configuration change;
	 * onRetainNonConfigurationInstance dismisses them and returns this holder, and onCreate shows
	 * each non-null dialog again.
	 */
	private class SaveSettings
	{
		public SaveSettings() {}
		
		public AlertDialog adAlreadyTimedIn = null;
		public AlertDialog adSurvey = null;
		public Dialog dlgHelperRate = null;
	}
	
	private final Context CONTEXT = this;
	/**
	 * Request code used to start LaborOverride; onActivityResult compares this same value with the
	 * result code it receives before reading the depth answer.
	 */
	private final int DEPTHLABOROVERRIDE_RESULT = 50;
	/**
	 * Compared with workCatDesc so the dialog path sends dispatch flag "D" rather than "A" for a
	 * driving time-in.
	 */
	private final String DRIVING = "Driving";
	/**
	 * EMPLOYEE_ID and EMPLOYEE_DESC are both column names read from the Crew cursor and keys of
	 * the maps in selectedCrew and possibleHelpers; HELPER_FLAG holds "P" or "H" in those maps.
	 */
	private final String EMPLOYEE_DESC = "employee_description";
	private final String EMPLOYEE_ID = "employee_id";
	private final String HELPER_FLAG = "helper_flag";
	/**
	 * When workCatDesc equals this, the Next handlers time crew out instead of in, and onResume
	 * uses it alone as the title.
	 */
	private final String TIME_OUT = "Time Out";

	/**
	 * Copied from LaborOverride's extras; when true and the time-in button still reads driving,
	 * onActivityResult switches its text back to time in.
	 */
	private boolean bContinueCrew = false;
	/**
	 * Last dispatch flag known for this work order, either sent by the Next handlers ("D" or "A")
	 * or fetched by GetSingleValueString; "A" is sent only when the value is not already "A".
	 */
	private String sDispatchStatus = "";
	/**
	 * When true, the handlers and onActivityResult do not start WorkCats because SurveyQuestion or
	 * RemarksEntry has just been started; each Next click and each LaborOverride result reset it
	 * to false first.
	 */
	private boolean bSkipActivity = false;
	private boolean bTimingOut = false;
	/**
	 * Comes from LaborOverride's extras, or is set by Next when category "999x" is chosen and
	 * every timed-in member of the work order is checked; it sends the flow to WorkOrderStatus
	 * after the time-out.
	 */
	private boolean bShowComplete = false;

	/**
	 * Copies of the last arguments given to addTrans, stored before sConvertBadChars runs, so they
	 * keep the unconverted text.
	 */
	public static String asType = "";
	public static String asField1 = "";
	public static String asField2 = "";
	public static String asField3 = "";
	public static String asField4 = "";
	public static String asField5 = "";
	public static String asField6 = "";
	public static String asField7 = "";
	public static String asField8 = "";
	public static String asField9 = ""; //helper_flag
	public static String asField10 = "";
	public static String asField11 = "";
	
	/**
	 * Crew member named in LaborOverride's m_Crew extra; onActivityResult times this member in,
	 * and times them out when a single depth entry is left.
	 */
	private String sDepthCrew;
	/**
	 * Helper flag of the member whose depth question is asked, passed to LaborOverride and used
	 * again for the time-in that follows its answer.
	 */
	private String sHelperFlag;
	/**
	 * Work order, schedule time and service read from the CurrentWorkOrder preferences in
	 * onCreate; addTrans and bTimeOutCrew read their own local copies on each call.
	 */
	private String sWorkOrder;
    private String sServiceID;
    private String sDateTimeScheduled;
    private DatabaseWebService g_webService = null;
	/**
	 * Target work category from the launching intent or LaborOverride's extras; the id "999x"
	 * switches Next and onActivityResult to completion handling, and "997x" is written instead of
	 * the id while the time-in button reads driving.
	 */
	private String workCatDesc;
	private String workCatID;
 
    private Button btnBack;
    private Button btnAddCrew;
    private Button btnRemoveCrew;
    private Button btnNext;
	private ListView lv;
	private ListView lvHelperRate;
	/**
	 * Adapter over mCursor, the full Crew table; addTrans calls notifyDataSetChanged on it after
	 * each time-in.
	 */
	private CrewAdapter ca;
	/**
	 * Readable handle opened in onCreate for the list cursor and for the crew_rates and times
	 * lookups in Next; onDestroy closes it.
	 */
	private SQLiteDatabase mDb;
    private Cursor mCursor;
    private Cursor crsCrewRates;
    /**
     * Rebuilt on each Next click: selectedCrew holds one map per checked member to handle, and
     * possibleHelpers the members whose helper_rate differs from rate; the helper dialog's list is
     * bound to possibleHelpers, so its positions index that list.
     */
    private ArrayList<HashMap<String, String>> selectedCrew;
    private ArrayList<HashMap<String, String>> possibleHelpers;
    private Button btnNextHelperRate;
    private SaveSettings saveSettings = null;
    
    
   
    /**
     * Records one transaction of type asType with eleven fields and returns true when every write
     * finished, or false when the one-time-in rule refused a time-in or an exception was thrown.
     * Type "S" is a time event with Field2 the crew id and Field3 "I" or "O"; "R", "O" and "B"
     * update the work order row; "T" replaces matching "T" rows; "@" adds a parts survey answer.
     * After these writes the fields are converted and logged to both backup files, and every type
     * but "Z" and "@" is inserted into trans. abForceOut skips the one-time-in check, and
     * bFromPause skips the CrewTime change.
     */
    private boolean addTrans(String asType, String asFld1, String asFld2, String asFld3, String asFld4,
							 String asFld5, String asFld6, String asFld7, String asFld8, String asFld9,
							 String asFld10, String asFld11, boolean abForceOut, boolean bFromPause)
    {
        SQLiteDatabase db = null;
        try 
        {
        	StringBuilder sSQL = new StringBuilder();
        	// Read from preferences on every call, so the deletes and updates below target the
        	// work order saved there, not the activity fields.
        	String sWorkOrder = Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder");
			String sServiceID = Globals.getPreferenceString(CONTEXT, "SERVICE_ID", "CurrentWorkOrder");
			// asField2, used by the queries below, is the static just set from asFld2, so both
			// hold the same value there.
			Crew.asType = asType;
			Crew.asField1 = asFld1;
			Crew.asField2 = asFld2;
			Crew.asField3 = asFld3;
			Crew.asField4 = asFld4;
			Crew.asField5 = asFld5;
			Crew.asField6 = asFld6;
			Crew.asField7 = asFld7;
			Crew.asField8 = asFld8;
			Crew.asField9 = asFld9;
			Crew.asField10 = asFld10;
			Crew.asField11 = asFld11;
			DBHelper dbHelper = new DBHelper(CONTEXT);
			sSQL.setLength(0);
			
			if (asType.equals("S"))
        	{
				if (asFld3.equals("I"))
	        	{
					if (!abForceOut)
	        		{
						// With the one-time-in option, a member who has any non-paused CrewTime
						// row, on any work order, cannot be timed in again unless abForceOut is
						// set; false is returned with nothing written.
						if (Globals.gsOneTimeIn.equals("Y"))
		        		{
							sSQL.setLength(0);
							sSQL.append("SELECT COUNT(*) FROM CrewTime WHERE crew_id = " + Globals.addQuotes(asField2) + " AND pause_flag <> 'P' COLLATE NOCASE;");
							if (Globals.getSingleValueLong(CONTEXT, sSQL.toString()) > 0)
							{
								sSQL.setLength(0);
								sSQL.append("SELECT employee_description FROM employees WHERE employee_id = " + Globals.addQuotes(asField2) + ";");
								return false;
							}
		        		}
	        		}
	        		
	        		if (!bFromPause)
	        		{
		        		// In single mode the helper flag becomes "P" before the CrewTime row is
		        		// added, and that value also reaches the times row, the backup lines and
		        		// trans.
		        		if (Globals.gbSingle)
		        		{
		        			asFld9 = "P"; //hardcoded paused status
		        		}
		        		Log.v("Crew.addCrewTime", sServiceID); //may be NULL
		        		// Argument order: crew id from Field2, category from Field6, time stamp
		        		// from Field5, then service, helper flag and owner.
		        		Globals.addCrewTime(CONTEXT, sWorkOrder, asFld2, asFld6, asFld5, sServiceID, asFld9, Globals.gOwner);
	        			ca.notifyDataSetChanged();
	        		}
	        	} 
	        	else if (asFld3.equals("O")) 
	        	{
	        		if (!bFromPause)
	        		{
		        		db = dbHelper.getWritableDatabase();
		        		db.beginTransaction();
		        		// Rows of work order "0" are also matched on admin_type equal to the
		        		// service id, so only the current service's row goes; otherwise every
		        		// CrewTime row of the member on this work order is deleted.
		        		if (asFld1.equals("0"))
		        		{
			        		db.execSQL("DELETE FROM CrewTime WHERE wo_id = " + Globals.addQuotes(sWorkOrder) +
					    			   " AND crew_id = " + Globals.addQuotes(asField2) + " AND admin_type = " + Globals.addQuotes(sServiceID) + ";");
		        		}
		        		else 
		        		{
		        			db.delete("crewtime", "wo_id = " + Globals.addQuotes(sWorkOrder) + " AND crew_id = " + Globals.addQuotes(asField2), null);
		        		}
		        		
			    		db.setTransactionSuccessful();
			    		db.endTransaction();
			    		db.close();
	        		}
	        	}
	        	
	        	// Time-ins and time-outs both add a times row, even when bFromPause skipped the
	        	// CrewTime change; Field7 and Field5 are reformatted with sFormatYYYY and
	        	// previous_history is always 'N'.
	        	if (asFld3.equals("I") || asFld3.equals("O"))
	        	{
	        		db = dbHelper.getWritableDatabase();
	        		db.beginTransaction();
		        	sSQL.setLength(0);
		    		sSQL.append("INSERT INTO times (work_order, datetime_scheduled, crew_id, status_id, datetime_stamp, work_category, helper_flag, previous_history, lat, lon) VALUES(");
		    		sSQL.append(Globals.addQuotes(asFld1) + ", ");
		    		sSQL.append(Globals.addQuotes(Globals.sFormatYYYY(CONTEXT, asFld7, true, true)) + ", ");
		    		sSQL.append(Globals.addQuotes(asFld2) + ", ");
		    		sSQL.append(Globals.addQuotes(asFld3) + ", ");
		    		sSQL.append(Globals.addQuotes(Globals.sFormatYYYY(CONTEXT, asFld5, true, true)) + ", ");
		    		sSQL.append(Globals.addQuotes(asFld6) + ", ");
		    		sSQL.append(Globals.addQuotes(asFld9) + ", ");
		    		sSQL.append("'N', ");
		    		sSQL.append(Globals.addQuotes(Globals.gGPSLat) + ", ");
		    		sSQL.append(Globals.addQuotes(Globals.gGPSLon) + ");");
		    		db.execSQL(sSQL.toString());
		    		db.setTransactionSuccessful();
		    		db.endTransaction();
		    		db.close();
	        	}
        	}
        	else if (asType.equals("R")) 
        	{
        		db = dbHelper.getWritableDatabase();
        		db.beginTransaction();
	        	sSQL.setLength(0);
	    		sSQL.append(" UPDATE WorkOrders SET field_remarks = " + Globals.addQuotes(asFld6));
	    		sSQL.append(" WHERE work_order = " + Globals.addQuotes(sWorkOrder) + ";");
				db.execSQL(sSQL.toString());
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
        	} 
        	else if (asType.equals("O")) 
        	{
        		db = dbHelper.getWritableDatabase();
        		db.beginTransaction();
	        	sSQL.setLength(0);
	    		sSQL.append(" UPDATE WorkOrders SET po_number = " + Globals.addQuotes(asFld4));
	    		sSQL.append(" WHERE work_order = " + Globals.addQuotes(sWorkOrder) + ";");
				db.execSQL(sSQL.toString());
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
        	}
        	else if (asType.equals("B")) //Billing Code change 
        	{
        		// The description is read first so WorkOrders and the SERVICE_ID and
        		// SERVICE_DESCRIPTION preferences are given the same service.
        		String sDesc = Globals.getSingleValueString("SELECT service_desc FROM services WHERE service_id = " + Globals.addQuotes(asFld4));
        		db = dbHelper.getWritableDatabase();
        		db.beginTransaction();
	        	sSQL.setLength(0);
	    		sSQL.append(" UPDATE WorkOrders SET service_id = " + Globals.addQuotes(asFld4));
	    		sSQL.append(" , service_description = " + Globals.addQuotes(sDesc));
	    		sSQL.append(" WHERE work_order = " + Globals.addQuotes(sWorkOrder) + ";");
        		db.execSQL(sSQL.toString());
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
				
				Globals.setPreferenceString(CONTEXT, "SERVICE_ID", asFld4, "CurrentWorkOrder");
				Globals.setPreferenceString(CONTEXT, "SERVICE_DESCRIPTION", sDesc, "CurrentWorkOrder");
        	}
        	else if (asType.equals("T"))
        	{
        		db = dbHelper.getWritableDatabase();
        		db.beginTransaction();
	        	sSQL.setLength(0);
	    		// Matching "T" rows are deleted here and the trans insert below adds the new one,
	    		// leaving one row per work order, survey and field 3; checkPreWorkSurvey counts
	    		// these rows by Field1 and Field2.
	    		sSQL.append(" DELETE FROM trans WHERE transtype = 'T' ");
	    		sSQL.append(" AND Field1 = " + Globals.addQuotes(asFld1));
	    		sSQL.append(" AND Field2 = " + Globals.addQuotes(asFld2));
	    		sSQL.append(" AND Field3 = " + Globals.addQuotes(asFld3) + ";");
				db.execSQL(sSQL.toString());
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
        	}
        	else if (asType.equals("@"))
        	{
        		//parts survey
        		db = dbHelper.getWritableDatabase();
        		// Parts survey answers go only to Materials_Survey and the backup files, because
        		// the trans insert below skips type "@".
        		db.beginTransaction();
	        	sSQL.setLength(0);
	    		sSQL.append(" INSERT INTO Materials_Survey(work_order, survey_id, question_id, part_id, ");
	    		sSQL.append(" datetime_stamp, answer, datetime_scheduled, NA_answer, dollar_value, office_notify) VALUES(");
	    		sSQL.append(Globals.addQuotes(asFld1) + ", "); //work_order
	    		sSQL.append(Globals.addQuotes(asFld2) + ", "); //survey_id
	    		sSQL.append(Globals.addQuotes(asFld3) + ", "); //question_id
	    		sSQL.append(Globals.addQuotes(asFld4) + ", "); //part_id
	    		sSQL.append(Globals.addQuotes(asFld5) + ", "); //datetime_stamp
	    		sSQL.append(Globals.addQuotes(asFld6) + ", "); //answer
	    		sSQL.append(Globals.addQuotes(asFld7) + ", "); //datetime_scheduled
	    		sSQL.append(Globals.addQuotes(asFld8) + ", "); //NA_answer
	    		sSQL.append(Globals.addQuotes(asFld9) + ", "); //dollar_value
	    		sSQL.append(Globals.addQuotes(asFld10) + ");"); //office_notify
	    		db.execSQL(sSQL.toString());
	    		db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
        	}
			
			// Conversion runs after the table writes above, so those tables get the raw values
			// while the backup lines and trans rows get the converted ones.
			asFld1 = Globals.sConvertBadChars(asFld1);
			asFld2 = Globals.sConvertBadChars(asFld2);
			asFld3 = Globals.sConvertBadChars(asFld3);
			asFld4 = Globals.sConvertBadChars(asFld4);
			asFld5 = Globals.sConvertBadChars(asFld5);
			asFld6 = Globals.sConvertBadChars(asFld6);
			asFld7 = Globals.sConvertBadChars(asFld7);
			asFld8 = Globals.sConvertBadChars(asFld8);
			asFld9 = Globals.sConvertBadChars(asFld9);
			asFld10 = Globals.sConvertBadChars(asFld10);
			asFld11 = Globals.sConvertBadChars(asFld11);
			
			/*
	    	 * write to the transbackup text file
	    	 */
	    	sSQL.setLength(0);
	    	// The sequence number is the trans count plus one, read before this call's insert:
	    	// with 12 rows in trans the line starts with 13.
	    	sSQL.append(String.valueOf(Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM trans") + 1) + "\t");
			sSQL.append(asType + "\t");
			sSQL.append(asFld1 + "\t");
			sSQL.append(asFld2 + "\t");
			sSQL.append(asFld3 + "\t");
			sSQL.append(asFld4 + "\t");
			sSQL.append(asFld5 + "\t");
			sSQL.append(asFld6 + "\t");
			sSQL.append(asFld7 + "\t");
			sSQL.append(asFld8 + "\t");
			sSQL.append(asFld9 + "\t");
			sSQL.append(asFld10 + "\t");
			sSQL.append(asFld11 + "\r\n");
			Globals.saveDataToFile(CONTEXT, "transbackup.txt", sSQL.toString(), true);
			Log.v("saveDataToFile", "transbackup.txt");
			/*
	    	 * write to the Completebackup text file
	    	 */
	    	Globals.saveDataToFile(CONTEXT, "Completebackup.txt", sSQL.toString(), true);
	    	Log.v("saveDataToFile", "Completebackup.txt");
			
			// Types "Z" and "@" stay out of trans, though both still reach the two backup files.
			if (!asType.equals("Z") && !asType.equals("@"))
        	{
				db = dbHelper.getWritableDatabase();
        		db.beginTransaction();
	        	sSQL.setLength(0);
	    		sSQL.append(" INSERT INTO trans(transtype, Field1, Field2, Field3, Field4, Field5, Field6, Field7, Field8, Field9, Field10, Field11) VALUES(");
	    		sSQL.append(Globals.addQuotes(asType) + ", ");
	    		sSQL.append(Globals.addQuotes(asFld1) + ", ");
	    		sSQL.append(Globals.addQuotes(asFld2) + ", ");
	    		sSQL.append(Globals.addQuotes(asFld3) + ", ");
	    		sSQL.append(Globals.addQuotes(asFld4) + ", ");
	    		sSQL.append(Globals.addQuotes(asFld5) + ", ");
	    		sSQL.append(Globals.addQuotes(asFld6) + ", ");
	    		sSQL.append(Globals.addQuotes(asFld7) + ", ");
	    		sSQL.append(Globals.addQuotes(asFld8) + ", ");
	    		sSQL.append(Globals.addQuotes(asFld9) + ", ");
	    		sSQL.append(Globals.addQuotes(asFld10) + ", ");
	    		sSQL.append(Globals.addQuotes(asFld11) + "); ");
	    		db.execSQL(sSQL.toString());
	    		db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
        		
        		// The GPS row needs the GPS option and both coordinates, and the test below checks
        		// only Field3, so any type written to trans with Field3 "I" or "O" gets one.
        		if (Globals.gbUseGPS && !Globals.isNullOrEmpty(Globals.gGPSLat) && !Globals.isNullOrEmpty(Globals.gGPSLon))
    			{
        			if (asFld3.equals("I") || asFld3.equals("O"))
    				{
        				/*
						 * record the GPS position of a time in/out as a "^" transaction,
						 * latitude in Field4 and longitude in Field9
						 */
        				db = dbHelper.getWritableDatabase();
		        		db.beginTransaction();
			        	sSQL.setLength(0);
			    		sSQL.append(" INSERT INTO trans(transtype, Field1, Field2, Field3, Field4, Field5, Field6, Field7, Field8, Field9, Field10, Field11) VALUES(");
			    		// The other fields repeat the converted values of the row inserted just
			    		// before.
			    		sSQL.append(Globals.addQuotes("^") + ", ");
			    		sSQL.append(Globals.addQuotes(asFld1) + ", ");
			    		sSQL.append(Globals.addQuotes(asFld2) + ", ");
			    		sSQL.append(Globals.addQuotes(asFld3) + ", ");
			    		sSQL.append(Globals.addQuotes(Globals.gGPSLat) + ", ");
			    		sSQL.append(Globals.addQuotes(asFld5) + ", ");
			    		sSQL.append(Globals.addQuotes(asFld6) + ", ");
			    		sSQL.append(Globals.addQuotes(asFld7) + ", ");
			    		sSQL.append(Globals.addQuotes(asFld8) + ", ");
			    		sSQL.append(Globals.addQuotes(Globals.gGPSLon) + ", ");
			    		sSQL.append(Globals.addQuotes(asFld10) + ", ");
			    		sSQL.append(Globals.addQuotes(asFld11) + "); ");
			    		db.execSQL(sSQL.toString());
			    		db.setTransactionSuccessful();
						db.endTransaction();
						db.close();
						
						/*
				    	 * write to the transbackup text file
				    	 */
						sSQL.setLength(0);
				    	// No plus one here because the count is read after both inserts: with 12
				    	// rows before the call, the time line was numbered 13 and this line reads
				    	// 14.
				    	sSQL.append(String.valueOf(Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM trans")) + "\t");
						sSQL.append("^"  + "\t");
						sSQL.append(asFld1 + "\t");
						sSQL.append(asFld2 + "\t");
						sSQL.append(asFld3 + "\t");
						sSQL.append(Globals.gGPSLat + "\t");
						sSQL.append(asFld5 + "\t");
						sSQL.append(asFld6 + "\t");
						sSQL.append(asFld7 + "\t");
						sSQL.append(asFld8 + "\t");
						sSQL.append(Globals.gGPSLon + "\t");
						sSQL.append(asFld10 + "\t");
						sSQL.append(asFld11 + "\r\n");
						
						Toast.makeText(CONTEXT, "Saved GPS: " + Globals.gGPSLat + "\n" + Globals.gGPSLon, Toast.LENGTH_SHORT).show();
						
						Globals.saveDataToFile(CONTEXT, "transbackup.txt", sSQL.toString(), true);
						Log.v("saveDataToFile", "transbackup.txt");
						/*
				    	 * write to the Completebackup text file
				    	 */
				    	Globals.saveDataToFile(CONTEXT, "Completebackup.txt", sSQL.toString(), true);
				    	Log.v("saveDataToFile", "Completebackup.txt");
    				}
    			}
        	}
			
        	// Reached only when every write succeeded; an exception skips the remaining writes, is
        	// printed and gives false.
        	return true;
        }
        catch(Exception ex)
        {
        	ex.printStackTrace();
        }
		return false;
    }

	/**
	 * Times a crew member out of the current work order, unless a depth question has to be answered first.
	 * @param aCrew
	 * @param abShowComplete
	 * @param crewList
	 * @return true if the crew member was timed out of a zero or "C" schedule type work order
	 */
    private boolean bTimeOutCrew(String aCrew, boolean abShowComplete, List<HashMap<String, String>> crewList)
    {
    	try
    	{
    		String sWorkOrder = Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder");
			String sServiceID = Globals.getPreferenceString(CONTEXT, "SERVICE_ID", "CurrentWorkOrder");
			String sDateTimeScheduled = Globals.getPreferenceString(CONTEXT, "DATETIME_SCHEDULED", "CurrentWorkOrder");
			
			// A member with no CrewTime row on this work order is not timed in, so nothing is
			// written and false is returned.
			long lCnt = Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM crewtime WHERE wo_id = " + Globals.addQuotes(sWorkOrder) + " AND crew_id = " + Globals.addQuotes(aCrew) + ";");
			
			if (lCnt == 0)
			{
				return false;
			}
			else 
			{
				if (abShowComplete)
				{
					// For a numbered work order whose service schedule type is not "C", the member
					// is timed out or a depth question is started, and false is returned either
					// way; only the branch for work order "0" or type "C" returns true, after a
					// time-out.
					if (!sWorkOrder.equals("0") && !(Globals.getSingleValueString("SELECT Schedule_type FROM Services WHERE service_id = " + Globals.addQuotes(sServiceID) + ";").equals("C")))
		    		{
		    			String outCat = Globals.getSingleValueString("SELECT category FROM crewtime WHERE wo_id = " + Globals.addQuotes(sWorkOrder) + " AND crew_id = " + Globals.addQuotes(aCrew) + ";");
						// A depth question is considered only when this member is the sole
						// CrewTime row of its category on the work order; with others still in the
						// category the member is timed out at once.
						if (Globals.getSingleValueLong(CONTEXT,"SELECT COUNT(*) FROM CrewTime WHERE wo_id = " + Globals.addQuotes(sWorkOrder) + "AND category = " + outCat + ";") == 1)
						{
							if (checkDepthQuestion(outCat, aCrew, crewList.size(), crewList))
							{
								return false;
							}
							else
							{
								addTrans("S", Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"), aCrew, "O", "", Globals.getCurrentDateTime(true, true), "", Globals.sFormatYYYY(CONTEXT, sDateTimeScheduled, true, true), "", "", "", "", false, false);
								return false;
							}
						}
						else
						{
							addTrans("S", Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"), aCrew, "O", "", Globals.getCurrentDateTime(true, true), "", Globals.sFormatYYYY(CONTEXT, sDateTimeScheduled, true, true), "", "", "", "", false, false);
							return false;
						}
		    		}
		    		else
		    		{
		    			String cat = Globals.getSingleValueString("SELECT category FROM crewtime WHERE wo_id = " + Globals.addQuotes(sWorkOrder) + " AND crew_id = " + Globals.addQuotes(aCrew) + ";");
		    			if (Globals.getSingleValueLong(CONTEXT,"SELECT COUNT(*) FROM CrewTime WHERE wo_id = " + Globals.addQuotes(sWorkOrder) + " AND category = " + Globals.addQuotes(cat) + ";") == 1)
						{
		    				if (checkDepthQuestion(cat, aCrew, crewList.size(), crewList))
							{
								return false;
							}
							else
							{
								addTrans("S", Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"), aCrew, "O", "", Globals.getCurrentDateTime(true, true), "", Globals.sFormatYYYY(CONTEXT, sDateTimeScheduled, true, true), "", "", "", "", false, false);
								return true;
							}
						}
		    			else
						{
		    				addTrans("S", Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"), aCrew, "O", "", Globals.getCurrentDateTime(true, true), "", Globals.sFormatYYYY(CONTEXT, sDateTimeScheduled, true, true), "", "", "", "", false, false);
							return true;
						}
		    		}
				}
				else
				{
					// Without abShowComplete the depth check applies only to the last CrewTime row
					// of the whole work order and passes no crew list; both calls in this class
					// pass true.
					if (Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM CrewTime WHERE wo_id = " + Globals.addQuotes(sWorkOrder) + ";") == 1)
			    	{
			    		String cat = Globals.getSingleValueString("SELECT category FROM crewtime WHERE wo_id = " + Globals.addQuotes(sWorkOrder) + " AND crew_id = " + Globals.addQuotes(aCrew) + ";");
			    		if (checkDepthQuestion(cat, aCrew, 0, null))
						{
							return false;
						}
						else
						{
							addTrans("S", Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"), aCrew, "O", "", Globals.getCurrentDateTime(true, true), "", Globals.sFormatYYYY(CONTEXT, sDateTimeScheduled, true, true), "", "", "", "", false, false);
							return false;
						}
			    	}
			    	else
			    	{
			    		addTrans("S", Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"), aCrew, "O", "", Globals.getCurrentDateTime(true, true), "", Globals.sFormatYYYY(CONTEXT, sDateTimeScheduled, true, true), "", "", "", "", false, false);
						return false;
			    	}
				}
			}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	
    	return false;
    }
    
    /**
     * Add is disabled when Crew has as many rows as Employees, and Remove when Crew is empty; runs
     * in onResume and after a removal.
     */
    private void checkButtons()
    {
    	if (Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM Crew") == Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM Employees"))
    	{
    		btnAddCrew.setEnabled(false);
    	}
    	else
    	{
    		btnAddCrew.setEnabled(true);
    	}
    	
    	if (Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM Crew") == 0)
    	{
    		btnRemoveCrew.setEnabled(false);
    	}
    	else
    	{
    		btnRemoveCrew.setEnabled(true);
    	}
    }
    
    /**
     * Decides what opens after a time-in. When the time-in button reads "Dispatch" nothing starts;
     * a numeric, non-negative pre_work_survey with no "T" transaction for this work order opens
     * the survey; every other case opens WODetail. The method always returns false.
     */
    private boolean checkPreWorkSurvey()
    {
    	try
    	{
    		
			if (!Globals.getPreferenceString(CONTEXT, "BTN_TIME_IN_TEXT", "CurrentWorkOrder").equals("Dispatch"))
			{
				String sSurvey = Globals.ifNullMakeEmpty(Globals.getSingleValueString("SELECT pre_work_survey FROM Services WHERE service_id = " + Globals.addQuotes(sServiceID) + ";"));		
				// Example: pre_work_survey "12" with no trans row of type "T", Field1 this work
				// order and Field2 12 opens survey 12; once addTrans has recorded such a row, the
				// next call opens WODetail.
				if (Globals.isNumeric(sSurvey) && (Integer.parseInt(sSurvey) >= 0))
				{
					if (Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM trans WHERE transtype = 'T' AND Field1 = " + Globals.addQuotes(sWorkOrder) + " AND Field2 = " + sSurvey) == 0)
					{
						if (!Globals.gbSurveyGrid)
						{
							// Set before SurveyQuestion is started for a result with request code
							// 7, so the callers do not also start WorkCats.
							bSkipActivity = true;
							
							Intent i = new Intent(CONTEXT, SurveyQuestion.class);
							i.putExtra("id", Integer.parseInt(sSurvey));
							i.putExtra("from", "PreWork");
							startActivityForResult(i, 7);
						}
						else
						{
							// The grid variant is started without a result and leaves
							// bSkipActivity unchanged.
							Intent i = new Intent(CONTEXT, SurveyGrid.class);
							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							i.putExtra("sFrom", "PreWork");
							i.putExtra("SurveyNumber", Integer.parseInt(sSurvey));
							startActivity(i);
						}
					}
					else
					{
						Intent i = new Intent(getApplicationContext(), WODetail.class);
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(i);
					}
				}
				else
				{
					Intent i = new Intent(getApplicationContext(), WODetail.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(i);
				}
			}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
        return false;
    }
    
    /**
	 * 
	 * @param sWorkCatId
	 * @param sCrewId
	 * @param iCrewCount
	 * @param hmCrewList, the selected crew members, may be null
	 * @return true if a depth question was shown
	 */
	private boolean checkDepthQuestion(String sWorkCatId, String sCrewId, Integer iCrewCount, List<HashMap<String, String>> hmCrewList)
	{
		Cursor crsQuery = null;
		Cursor crsCat = null;
		SQLiteDatabase db = null;
		StringBuilder sql = null;
		DBHelper dbHelper = null;
		
		try
		{
			// Works in three passes over Globals.glistDepthList, whose entries are [crew id,
			// category] lists that gain a third element, an answer or "", once settled. The first
			// pass builds the list unless one is pending, the second settles each entry whose
			// category needs no question, and the third starts LaborOverride for the first
			// unsettled entry. When nothing is left to ask, the list is set to null and false is
			// returned, so the caller does the time-out itself.
			List<List<String>> inList = new ArrayList<List<String>>();
			sql = new StringBuilder();
			dbHelper = new DBHelper(CONTEXT);
			
			/**
			 * nothing pending from LaborOverride and several crew members were passed in:
			 * collect the current category of each crew member
			 */
			if ((Globals.glistDepthList == null) && (iCrewCount > 1) && (hmCrewList != null) && (hmCrewList.size() > 1))
			{
				Globals.glistDepthList = new ArrayList<List<String>>();
				db = dbHelper.getWritableDatabase();
				
				// The list gets one entry per CrewTime row of each member on this work order, so a
				// member with no row is left out and one with several rows appears several times.
				for (HashMap<String, String> crew : hmCrewList)
				{
					sql.setLength(0);
					sql.append(" SELECT crew_id, category ");
					sql.append(" FROM CrewTime ");
					sql.append(" WHERE wo_id = " + Globals.addQuotes(Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder")));
					sql.append("" + " AND crew_id = " + Globals.addQuotes(crew.get("employee_id")));
					crsCat = db.rawQuery(sql.toString(), null);
					
					if (crsCat.moveToFirst())
					{
						while (!crsCat.isAfterLast())
						{
							List<String> tempList = new ArrayList<String>();
							tempList.add(crsCat.getString(crsCat.getColumnIndex("crew_id")));
							tempList.add(crsCat.getString(crsCat.getColumnIndex("category")));
							
							 inList.add(tempList);
							 crsCat.moveToNext();
						}
					}
					crsCat.close();
				}
				Globals.glistDepthList = inList;
				if (db != null && db.isOpen())
				{
					db.close();
				}
			}
			else
			{
				//old method of just single time out
				if ((Globals.glistDepthList != null && Globals.glistDepthList.isEmpty())
						|| (Globals.glistDepthList != null && Globals.glistDepthList.size() == 0))
				{
					// An emptied pending list ends the round: it is set to null and false is
					// returned without asking anything.
					if (Globals.glistDepthList != null)
					{
						Globals.glistDepthList = null; 
					}
					return false;
				}
				else if ((hmCrewList != null) && Globals.glistDepthList == null)
				{
					//hmCrewList probably came from crew
					HashMap<String, String> crew = hmCrewList.get(0);
					// Only the first member of the list is entered, with the category read from
					// CrewTime rather than the sWorkCatId argument.
					Globals.glistDepthList = new ArrayList<List<String>>();
					
					String sWorkCat = Globals.getSingleValueString("SELECT category FROM CrewTime WHERE wo_id = " + Globals.addQuotes(Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder")) + "AND crew_id = " + Globals.addQuotes(crew.get("employee_id")));
					List<String> tempList = new ArrayList<String>();
					tempList.add(crew.get("employee_id"));
					tempList.add(sWorkCat);
					
					Globals.glistDepthList.add(tempList);
				}
				else if ((hmCrewList == null) && (Globals.glistDepthList == null))
				{
					// Without a crew list or a pending list, the entry is built straight from the
					// arguments.
					Globals.glistDepthList = new ArrayList<List<String>>();
					List<String> tempList = new ArrayList<String>();
					tempList.add(sCrewId);
					tempList.add(sWorkCatId);
					
					Globals.glistDepthList.add(tempList);
				}
			}
			
			//fill out depth question sub lists before actual showing of 
			//first depth question
			for (List<String> xList : Globals.glistDepthList)
			{
				// Entries that already have three elements are skipped; a pending non-empty list
				// that none of the branches above replaced reaches this loop unchanged, so answers
				// stored in it are kept.
				if (xList.size() < 3)
				{
					// When another member is still in the same category on this work order, no
					// question is needed and the entry is settled with an empty answer.
					if (Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM CrewTime WHERE wo_id = " + Globals.addQuotes(Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder")) + "AND category = " + Globals.addQuotes(xList.get(1)) + ";") > 1)
					{
						xList.add("");
					}
					else
					{
						db = dbHelper.getWritableDatabase();
						sql.setLength(0);
						sql.append(" SELECT labor_id, labor_id2, labor_id3, labor_id4 ");
						sql.append(" FROM workcat ");
						sql.append(" WHERE category_id = " + Globals.addQuotes(xList.get(1)));
						
						if (crsQuery != null && !crsQuery.isClosed())
						{
							crsQuery.close();
						}
						crsQuery = db.rawQuery(sql.toString(), null);
						if (crsQuery.moveToFirst())
						{
							// Each of labor_id to labor_id4 that is set must have a Dtl_desc in
							// OverRide_Dtl; the first that has none sets the "N" option to "Y" and
							// leaves the entry at two elements, marking it for a question.
							// Example: category 5 whose labor_id "L1" lacks a description stays
							// [crew, 5]; a category with no labor ids gets "".
							if (!(crsQuery.getString(crsQuery.getColumnIndex("Labor_id")) == null) && !crsQuery.getString(crsQuery.getColumnIndex("Labor_id")).isEmpty())
							{
								String sTemp = Globals.getSingleValueString("SELECT Dtl_desc FROM OverRide_Dtl WHERE Hdr_id = " + Globals.addQuotes(crsQuery.getString(crsQuery.getColumnIndex("Labor_id"))) + ";");
								if (Globals.isNullOrEmpty(sTemp))
								{
									Globals.setPreferenceString(CONTEXT, "N", "Y", "Options");
									if (db != null && db.isOpen())
									{
										db.close();
									}
									if (crsQuery != null && !crsQuery.isClosed())
									{
										crsQuery.close();
									}
									if (crsCat != null && !crsCat.isClosed())
									{
										crsCat.close();
									}
									// The database and cursors are closed before continuing
									// because the next entry opens them again.
									continue;
								}
							}
							if (!(crsQuery.getString(crsQuery.getColumnIndex("Labor_id2")) == null) && !crsQuery.getString(crsQuery.getColumnIndex("Labor_id2")).isEmpty())
							{
								String sTemp = Globals.getSingleValueString("SELECT Dtl_desc FROM OverRide_Dtl WHERE Hdr_id = " + Globals.addQuotes(crsQuery.getString(crsQuery.getColumnIndex("Labor_id2"))) + ";");
								if (Globals.isNullOrEmpty(sTemp))
								{
									Globals.setPreferenceString(CONTEXT, "N", "Y", "Options");
									if (db != null && db.isOpen())
									{
										db.close();
									}
									if (crsQuery != null && !crsQuery.isClosed())
									{
										crsQuery.close();
									}
									if (crsCat != null && !crsCat.isClosed())
									{
										crsCat.close();
									}
									continue;
								}
							}
							if (!(crsQuery.getString(crsQuery.getColumnIndex("Labor_id3")) == null) && !crsQuery.getString(crsQuery.getColumnIndex("Labor_id3")).isEmpty())
							{
								String sTemp = Globals.getSingleValueString("SELECT Dtl_desc FROM OverRide_Dtl WHERE Hdr_id = " + Globals.addQuotes(crsQuery.getString(crsQuery.getColumnIndex("Labor_id3"))) + ";");
								if (Globals.isNullOrEmpty(sTemp))
								{
									Globals.setPreferenceString(CONTEXT, "N", "Y", "Options");
									if (db != null && db.isOpen())
									{
										db.close();
									}
									if (crsQuery != null && !crsQuery.isClosed())
									{
										crsQuery.close();
									}
									if (crsCat != null && !crsCat.isClosed())
									{
										crsCat.close();
									}
									continue;
								}
							}
							if (!(crsQuery.getString(crsQuery.getColumnIndex("Labor_id4")) == null) && !crsQuery.getString(crsQuery.getColumnIndex("Labor_id4")).isEmpty())
							{
								String sTemp = Globals.getSingleValueString("SELECT Dtl_desc FROM OverRide_Dtl WHERE Hdr_id = " + Globals.addQuotes(crsQuery.getString(crsQuery.getColumnIndex("Labor_id4"))) + ";");
								if (Globals.isNullOrEmpty(sTemp))
								{
									Globals.setPreferenceString(CONTEXT, "N", "Y", "Options");
									if (db != null && db.isOpen())
									{
										db.close();
									}
									if (crsQuery != null && !crsQuery.isClosed())
									{
										crsQuery.close();
									}
									if (crsCat != null && !crsCat.isClosed())
									{
										crsCat.close();
									}
									continue;
								}
							}
							// Every set labor id has a description, or none is set, so the entry
							// is settled with an empty answer.
							xList.add("");
							crsQuery.moveToNext();
						}
						else
						{
							// The category has no workcat row and is settled the same way.
							xList.add("");
						}
						if (db != null && db.isOpen())
						{
							db.close();
						}
					}
				}
			}
			
			//first depth question call
			for (List<String> xList : Globals.glistDepthList)
			{
				// Only the first unsettled entry is asked about, and onActivityResult calls this
				// method again for entries still at two elements; the crew passed is the sCrewId
				// argument, not the entry's own crew id.
				if (xList.size() < 3)
				{
					showDepthQuestion(xList.get(1), sCrewId);
					return true;
				}
			}
			
			//if we made it this far, then all lists must have sub items, and we must Time out right now
			if (Globals.glistDepthList != null)
			{
				Globals.glistDepthList = null;
			}
		}
		catch(Exception ex) 
		{
			ex.printStackTrace();
		}
		finally
		{
			if (crsQuery != null && !crsQuery.isClosed())
			{
				crsQuery.close();
			}
			if (crsCat != null && !crsCat.isClosed())
			{
				crsCat.close();
			}
			
		}
		return false;
	}
	
	/**
	 * Starts LaborOverride for one category with the non-empty labor_id to labor_id4 values of its
	 * workcat row, in that order. catId must parse as an integer because every query passes it
	 * through Integer.parseInt; a value such as "997x" throws, the exception is printed and
	 * nothing is started.
	 */
	private void showDepthQuestion(String catId, String crewId)
	{
		try
		{
			ArrayList<String> iWorkCats = new ArrayList<String>();
			ArrayList<String> iLaborID = new ArrayList<String>();
			
			iWorkCats.add(catId);

			if (!Globals.isNullOrEmpty(Globals.getSingleValueString("SELECT labor_id FROM workcat WHERE category_id = " + Integer.parseInt(iWorkCats.get(0)) + ";")))
			{
				iLaborID.add(Globals.getSingleValueString("SELECT labor_id FROM workcat WHERE category_id = " + Integer.parseInt(iWorkCats.get(0)) + ";"));
			}
			if (!Globals.isNullOrEmpty(Globals.getSingleValueString("SELECT labor_id2 FROM workcat WHERE category_id = " + Integer.parseInt(iWorkCats.get(0)) + ";")))
			{
				iLaborID.add(Globals.getSingleValueString("SELECT labor_id2 FROM workcat WHERE category_id = " + Integer.parseInt(iWorkCats.get(0)) + ";"));
			}
			if (!Globals.isNullOrEmpty(Globals.getSingleValueString("SELECT labor_id3 FROM workcat WHERE category_id = " + Integer.parseInt(iWorkCats.get(0)) + ";")))
			{
				iLaborID.add(Globals.getSingleValueString("SELECT labor_id3 FROM workcat WHERE category_id = " + Integer.parseInt(iWorkCats.get(0)) + ";"));
			}
			if (!Globals.isNullOrEmpty(Globals.getSingleValueString("SELECT labor_id4 FROM workcat WHERE category_id = " + Integer.parseInt(iWorkCats.get(0)) + ";")))
			{
				iLaborID.add(Globals.getSingleValueString("SELECT labor_id4 FROM workcat WHERE category_id = " + Integer.parseInt(iWorkCats.get(0)) + ";"));
			}
			
			Intent i = new Intent(CONTEXT, LaborOverride.class);
			i.putExtra("m_WorkCats", iWorkCats);
			i.putExtra("m_LaborID", iLaborID);
			i.putExtra("m_Crew", crewId);
			i.putExtra("m_HelperFlag", sHelperFlag);
			// m_ContinueCrew is sent as the String "true" and m_ShowCompleteFlag as a boolean,
			// while getExtras reads both back with getSerializableExtra and casts them to Boolean.
			i.putExtra("m_ContinueCrew", "true");
			i.putExtra("m_ShowCompleteFlag", bShowComplete);
			i.putExtra("m_InWorkCat", workCatID);
			
			// The answer comes back through onActivityResult in the DEPTHLABOROVERRIDE_RESULT
			// case.
			startActivityForResult(i, DEPTHLABOROVERRIDE_RESULT);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
    /**
     * Unchecks every row so that a removal does not leave stale checked positions.
     */
    private void clearSelections()
    {
    	int count = lv.getAdapter().getCount();
    	for(int i=0; i<count; i++)
    	{
    		lv.setItemChecked(i, false);
    	}
    }
    
    /**
     * Counts true values instead of using choices.size(), because the checked-position array can
     * also hold false entries for unchecked rows: rows 0 and 2 checked plus row 1 checked then
     * unchecked gives a size of 3 and a count of 2.
     */
    private int countChecked(SparseBooleanArray choices)
    {
    	int iCount = 0;
    	for (int i = 0; i < choices.size(); i++)
    	{
    		if (choices.valueAt(i))
    		{
    			iCount++;
    		}
    	}
    	return iCount;
    }
    
    /**
     * Two sources with different extra names, chosen by the "N" option; onCreate, onActivityResult
     * and onResume all call it, so workCatID and workCatDesc can change between them.
     */
    private void getExtras(Intent intent)
    {
    	/**
		 * while a depth question is pending, read the extras returned by LaborOverride
		 */
    	if ((Globals.getPreferenceString(CONTEXT, "N", "Options")).equalsIgnoreCase("Y"))
    	{
	    	sDepthCrew = intent.getStringExtra("m_Crew");
	    	bTimingOut = Boolean.valueOf(intent.getStringExtra("m_TimingOut"));
	    	bContinueCrew = (Boolean)intent.getSerializableExtra("m_ContinueCrew");
	    	bShowComplete = (Boolean)intent.getSerializableExtra("m_ShowCompleteFlag");
	    	sHelperFlag = intent.getStringExtra("m_HelperFlag");
	    	workCatID = (String)intent.getSerializableExtra("m_InWorkCat");
	    	// LaborOverride's description arrives under WORKCAT_DESCRIPTION, the launching
	    	// intent's under WorkCat_Description.
	    	workCatDesc = intent.getStringExtra("WORKCAT_DESCRIPTION");
    	}
    	else
    	{
    		workCatID = intent.getStringExtra("WorkCat_ID");
    		workCatDesc = intent.getStringExtra("WorkCat_Description");
    	}
    }

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Branches on resultCode: 7 for the pre-work survey and DEPTHLABOROVERRIDE_RESULT for a
		// depth answer; any other value does nothing beyond the super call.
		switch (resultCode)
		{
		case 7: //PreWork survey
			{
				// While the survey still has no "T" transaction and the result is not RESULT_OK, a
				// non-cancelable dialog insists, and its OK button runs checkPreWorkSurvey, which
				// starts the survey again under the same conditions.
				String sSurvey = Globals.ifNullMakeEmpty(Globals.getSingleValueString("SELECT pre_work_survey FROM Services WHERE service_id = " + Globals.addQuotes(sServiceID) + ";"));		
				if (Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM trans WHERE transtype = 'T' AND Field1 = " + Globals.addQuotes(sWorkOrder) + " AND Field2 = " + sSurvey) == 0)
				{
					if (!(resultCode == RESULT_OK))
					{
						saveSettings.adSurvey = new AlertDialog.Builder(CONTEXT)
						.setCancelable(false)
						.setMessage("You are required to complete this survey. Please complete it before continuing.")
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which) 
							{
								checkPreWorkSurvey();
							}
						}).show();
					}
				}
			}
			// The helper dialog, if still showing, is dismissed before this case ends.
			if (saveSettings.dlgHelperRate != null && saveSettings.dlgHelperRate.isShowing())
			{
				saveSettings.dlgHelperRate.dismiss();
			}
			break;
		case DEPTHLABOROVERRIDE_RESULT:
			
			// While the "N" option is still "Y", this loads sDepthCrew, bContinueCrew,
			// bShowComplete, sHelperFlag and workCatID from LaborOverride's result.
			getExtras(data);
			bSkipActivity = false;
			
			/**
			 * time out from depth
			 */
			if (Globals.glistDepthList != null && !Globals.glistDepthList.isEmpty())
	    	{
	    		// Iterates over a copy because entries are removed from the shared list inside the
	    		// loop.
	    		for (List<String> depth : new ArrayList<List<String>>(Globals.glistDepthList))
	        	{
	    			if (depth.size() > 2)
	    			{
	    				// While other entries remain, an entry settled with an empty answer is
	    				// dropped here without a time-out.
	    				if (depth.size() == 3 && depth.get(2).isEmpty() && Globals.glistDepthList.size() > 1)
	    				{
	    					Globals.glistDepthList.remove(depth);
		        			continue;
	    				}
	    				else
	    				{
		    				String answer = "";
			    			//last crew member answered the depth question on a zero or "C" schedule type work order
			    			if (((Globals.glistDepthList.size() == 1 && workCatID.equals("999x")) 
									&& (sWorkOrder.equals("0") 
											|| (Globals.getSingleValueString("SELECT Schedule_type FROM Services WHERE service_id = " + Globals.addQuotes(sServiceID) + ";")).equals("C"))))
							{
			        			answer = depth.get(2).toString();
			        			// The answer goes into Field4 of the time-out; the work order is
			        			// then given status "C", the "N" option is cleared and WODetail
			        			// replaces this activity.
			        			addTrans("S", Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"), depth.get(0).toString(), "O", answer, Globals.getCurrentDateTime(true, true), "", Globals.sFormatYYYY(CONTEXT, sDateTimeScheduled, true, true), "", "", "", "", false, false);
			        			Globals.update_WO_Status(CONTEXT, "C");
			        			Globals.setPreferenceString(CONTEXT, "WO_STATUS", "C", "CurrentWorkOrder");
			        			Globals.setPreferenceString(CONTEXT, "N", "N", "Options");
			        			
			        			Intent i = new Intent(CONTEXT, WODetail.class);
			        			i.putExtra("from", "ServiceCategories");
			            		startActivity(i);
			        			finish();
			        			
			        			return;
							}
			    			else if (workCatID.equals("999x") && (Globals.glistDepthList.size() == 1) && (Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM crewtime WHERE wo_id = " + Globals.addQuotes(Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder")) + ";") == 1) ) 
			    			{
			    				// With "999x", one entry left and one CrewTime row on the work
			    				// order, no time-out is written here; WorkOrderStatus starts and
			    				// this activity finishes.
			    				Intent i = new Intent(CONTEXT, WorkOrderStatus.class);
				    			startActivity(i);
				    			Globals.setPreferenceString(CONTEXT, "N", "N", "Options");
			    				Globals.setPreferenceString(CONTEXT, "N", "N", "Options");
			    				Globals.setPreferenceString(CONTEXT, "N", "N", "Options");
			    				
				    			finish();
			    				return;
		    				}
			    			else if (Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM crewtime WHERE wo_id = " + Globals.addQuotes(Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder")) + " AND category = " + depth.get(1).toString() + ";") == 1)
			    			{
			    				// A member who is the sole CrewTime row of the category is timed
			    				// out with the answer; otherwise the entry is only removed.
			    				answer = depth.get(2).toString();
			    				addTrans("S", Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"), depth.get(0).toString(), "O", answer, Globals.getCurrentDateTime(true, true), "", Globals.sFormatYYYY(CONTEXT, sDateTimeScheduled, true, true), "", "", "", "", false, false);
							}
			    			Globals.glistDepthList.remove(depth);
		        			continue;
	    				}
	    			}
	        	}
	    	}
			
			/**
			 * switch the time in button text back from driving
			 */
			if (bContinueCrew && (Globals.getPreferenceString(CONTEXT, "BTN_TIME_IN_TEXT", "CurrentWorkOrder")).equals(getString(R.string.driving)))
			{
				Globals.setPreferenceString(CONTEXT, "BTN_TIME_IN_TEXT", getString(R.string.timeIn), "CurrentWorkOrder");
			}
			
			// For any category but "999x", the answering member is timed into the target: on work
			// order "0" outside Shop Time the service id is the category, otherwise "997x" while
			// driving or workCatID.
			if (!workCatID.equals("999x"))
			{
				if (sWorkOrder.equals("0") && !sServiceID.toUpperCase().equals("SHOP TIME"))
				{
					addTrans("S", Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"), sDepthCrew, "I", "", Globals.getCurrentDateTime(true, true), sServiceID, sDateTimeScheduled, sServiceID, "", "", "", false, false);
				}
				else
				{
					
					String sCat;
					if (Globals.getPreferenceString(CONTEXT, "BTN_TIME_IN_TEXT", "CurrentWorkOrder").equals(getString(R.string.driving)))
					{
						sCat = "997x";
					}
					else
					{
						sCat = workCatID;
					}
					// A successful time-in leads to checkPreWorkSurvey, which may set
					// bSkipActivity and keep WorkCats from starting below.
					if (addTrans("S", Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"), sDepthCrew, "I", "", Globals.getCurrentDateTime(true, true), sCat, sDateTimeScheduled, sServiceID,
							sHelperFlag, Globals.getPreferenceString(CONTEXT, "PHASE", "CurrentWorkOrder"), "", false, false))
					{
						//check pre-work survey
						checkPreWorkSurvey();
					}
				}
			}
			else 
			{
				// Completing from "999x" with one CrewTime row left goes to WorkOrderStatus and
				// skips the rest of this case.
				if (bShowComplete && (Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM CrewTime WHERE wo_id = " + Globals.addQuotes(sWorkOrder) + ";") == 1))
				{
					Intent i = new Intent(CONTEXT, WorkOrderStatus.class);
					startActivity(i);
					finish();
					break;
				}
			}
			
			if (Globals.glistDepthList != null)
			{
		    	if (!Globals.glistDepthList.isEmpty())
		    	{
		    		boolean bShowingDepth = false;
		    		// checkDepthQuestion sets the global list to null when it finds nothing left
		    		// to ask, so the reference is kept here and restored below.
		    		List<List<String>> lstDepth = Globals.glistDepthList;
		    		for (List<String> depth : Globals.glistDepthList)
		        	{
		    			// The first entry for which a question is started ends this case, and that
		    			// question's result resumes the round.
		    			if (depth.size() == 2 && checkDepthQuestion(Globals.getPreferenceString(CONTEXT, "SERVICE_ID", "CurrentWorkOrder"), depth.get(0).toString(), 0, null))
		    			{
		    				bShowingDepth = true;
		    				break;
		    			}
		        	}
		    		
		    		//another depth question is shown, wait for its result
		    		if (bShowingDepth)
		    		{
		    			break;
		    		}
		    		Globals.glistDepthList = lstDepth;
		    		
		    		// Every entry with more than two elements is removed and timed out, with the
		    		// answer in Field4 only when the member is the sole CrewTime row of its
		    		// category; entries still at two elements are dropped along with the list.
		    		if (Globals.glistDepthList.size() > 1) //multi user
		    		{
		    			for (List<String> depth : new ArrayList<List<String>>(Globals.glistDepthList))
		            	{
		            			String ans = "";
		            			if (depth.size() > 2)
		            			{
	            					if (depth.size() == 3 && depth.get(2).isEmpty())
	            					{
	            						Globals.glistDepthList.remove(depth);
	            					}
	            					else
	            					{
	            						if (Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM crewtime WHERE wo_id = " + Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder") + " AND category = " + depth.get(1).toString() + ";") == 1)
					        			{
					            			ans = depth.get(2).toString();
					        			}
					            		Globals.glistDepthList.remove(depth);
	            					}
				            		addTrans("S", Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"), depth.get(0).toString(), "O", ans, Globals.getCurrentDateTime(true, true), "", Globals.sFormatYYYY(CONTEXT, sDateTimeScheduled, true, true), "", "", "", "", false, false);
		            			}
		            	}
		    			Globals.glistDepthList = null;
		    		}
		    		else
		    		{
		        		// A single entry is timed out for sDepthCrew with the entry's third
		        		// element as the answer, and the round ends.
		        		addTrans("S", Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"), sDepthCrew, "O", Globals.glistDepthList.get(0).get(2).toString(), Globals.getCurrentDateTime(true, true), "", Globals.sFormatYYYY(CONTEXT, sDateTimeScheduled, true, true), "", "", "", "", false, false);
		        		Globals.glistDepthList = null;
		    		}
		    	}
		    	else 
		    	{
		    		Globals.glistDepthList = null;
		    	}
			}
			
			// Clearing the "N" option makes getExtras and onResume read the launching intent
			// again.
			Globals.setPreferenceString(CONTEXT, "N", "N", "Options");
			if (bShowComplete)
			{
				Intent i = new Intent(CONTEXT, WorkOrderStatus.class);
				startActivity(i);
			}
			else 
			{
				Intent i = new Intent(CONTEXT, WorkCats.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// WorkCats is not started when checkPreWorkSurvey above has already opened
				// SurveyQuestion.
				if (!bSkipActivity)
				{
					startActivity(i);
				}
			}
			
			if (saveSettings != null && saveSettings.dlgHelperRate != null)
			{
				saveSettings.dlgHelperRate.dismiss();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back, and the Back button, bring WorkCats forward with CLEAR_TOP and SINGLE_TOP instead
		// of the default finish.
		Intent i = new Intent(getApplicationContext(), WorkCats.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(i);
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        try
        {
        	super.onCreate(savedInstanceState);
            setContentView(R.layout.crew);
            
            Globals.validateData(CONTEXT);
            
            // A non-null value means the activity was recreated after
            // onRetainNonConfigurationInstance, and each saved dialog is shown again.
            saveSettings = (SaveSettings)getLastNonConfigurationInstance();
            if (saveSettings != null)
            {
            	//show any alertdialogs
            	if (saveSettings.adAlreadyTimedIn != null) saveSettings.adAlreadyTimedIn.show();
            	if (saveSettings.adSurvey != null) saveSettings.adSurvey.show();
            	if (saveSettings.dlgHelperRate != null) saveSettings.dlgHelperRate.show();
            }
            else
            {
            	saveSettings = new SaveSettings();
            }
            
            //pull in any extras
            getExtras(getIntent());
            // workCatDesc, set by getExtras just above, is passed to the adapter below; the work
            // order fields come from the CurrentWorkOrder preferences.
            sWorkOrder = Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder");
            sDateTimeScheduled = Globals.getPreferenceString(CONTEXT, "DATETIME_SCHEDULED", "CurrentWorkOrder");
            sServiceID = Globals.getPreferenceString(CONTEXT, "SERVICE_ID", "CurrentWorkOrder");
			// Server, port and service id come from the IniFile preferences; the object serves the
			// dispatch flag calls and GetSingleValueString.
			g_webService = new DatabaseWebService(CONTEXT, Globals.getPreferenceString(CONTEXT, "LastServer", "IniFile"),
					Globals.getPreferenceString(CONTEXT, "Port", "IniFile"), Globals.getPreferenceString(CONTEXT, "LastServiceID", "IniFile"));
			
            btnBack = (Button)findViewById(R.id.Crew_btnBack);
            btnAddCrew = (Button)findViewById(R.id.Crew_btnAddCrew);
            btnRemoveCrew = (Button)findViewById(R.id.Crew_btnRemoveCrew);
            btnNext = (Button)findViewById(R.id.Crew_btnNext);
            
            lv = (ListView)findViewById(R.id.Crew_ListView);
            lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    		
    		//open private database
    		DBHelper dbHelper = new DBHelper(this);
    		mDb = dbHelper.getReadableDatabase();
    		// Every Crew row is listed, so cursor positions equal list positions, which Remove and
    		// Next rely on through moveToPosition.
    		mCursor = mDb.rawQuery(" SELECT * FROM Crew ", null);
    		// The cursor is also deactivated in onPause and requeried in onResume.
    		startManagingCursor(mCursor);
    		
    		ca = new CrewAdapter(CONTEXT, mCursor, sWorkOrder, sServiceID, workCatDesc);
            lv.setAdapter(ca);

            btnBack.setOnClickListener(new View.OnClickListener() 
            {
				@Override
				public void onClick(View arg0)
				{
					onBackPressed();
				}
			});
            
            btnAddCrew.setOnClickListener(new View.OnClickListener() 
            {
    			public void onClick(View view) 
    			{
    				Intent i = new Intent();
    				i.setClass(CONTEXT, Employees.class);
    				startActivity(i);
    			}
    		});
            
            btnRemoveCrew.setOnClickListener(new View.OnClickListener() 
            {
    			public void onClick(View view) 
    			{
					SQLiteDatabase db = null;
					
					SparseBooleanArray choices = lv.getCheckedItemPositions();
					// With nothing checked there is no database work, only the log line.
					if (choices.size() == 0)
					{
						//remove nothing
					}
					else 
					{
						DBHelper dbHelper = new DBHelper(CONTEXT);
						db = dbHelper.getWritableDatabase();
						// All deletions share one transaction, committed after the loop.
						db.beginTransaction();
						int items = choices.size();
						for (int i = 0; i < items; i++)
						{
							if (choices.valueAt(i))
							{
								mCursor.moveToPosition(choices.keyAt(i));
								// A member with any CrewTime row, on any work order, stays in
								// Crew: with three checked and one of them timed in, two rows are
								// deleted.
								if (Globals.getSingleValueLong("SELECT COUNT(*) FROM CrewTime WHERE crew_id = " + Globals.addQuotes(mCursor.getString(mCursor.getColumnIndex(EMPLOYEE_ID))), db) < 1)
								{
									db.delete("Crew", "Employee_id=?", new String[]{ mCursor.getString(mCursor.getColumnIndex(EMPLOYEE_ID))});
								}
				    		}
						}
						if (db != null && db.isOpen())
						{
							if (db.inTransaction())
							{
								db.setTransactionSuccessful();
								db.endTransaction();
							}
							db.close();
						}
			    		// The checked positions are then cleared and the buttons re-evaluated
			    		// against the new counts.
			    		clearSelections();
			    		ca.notifyDataSetChanged();
			    		checkButtons();
					}
					Log.v("Crew.btnRemoveCrew", String.valueOf(lv.getCount()));
    			}
    		});
            
            btnNext.setOnClickListener(new View.OnClickListener() 
            {
    			// Builds selectedCrew from the checked rows, optionally asks which members are
    			// helpers, then times each member into workCatID or, for "Time Out", out of the
    			// work order, and finally opens the survey, RemarksEntry or WorkCats.
    			public void onClick(View view) 
    			{
    				boolean bUserIsIn = false;
    				boolean bCheckForSurvey = false;
    				bSkipActivity = false;
					SparseBooleanArray choices = lv.getCheckedItemPositions();
					// bUserIsIn is true when the TECH_ID preference has a CrewTime row on any work
					// order.
					if (Globals.getSingleValueLong(CONTEXT, " SELECT COUNT(*) FROM crewtime WHERE crew_id = " + Globals.addQuotes(Globals.getPreferenceString(CONTEXT, "TECH_ID", "CurrentWorkOrder"))) > 0)
					{
						bUserIsIn = true;
					}
					
					// Started at the end unless bSkipActivity is set, even when nothing is
					// checked.
					Intent intent = new Intent(CONTEXT, WorkCats.class);
    				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    				
					if (choices.size() == 0)
					{
						//no one selected, still go to work categories page
					}
					else 
					{
						selectedCrew = new ArrayList<HashMap<String, String>>();
						possibleHelpers = new ArrayList<HashMap<String, String>>();
						ArrayList<HashMap<String, String>> crewData = new ArrayList<HashMap<String, String>>();
						HashMap<String, String> map;
						
						// Example: two CrewTime rows on the work order, category "999x" and two
						// rows checked makes bShowComplete true.
						if (!bShowComplete && workCatID.equals("999x") && Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM CrewTime WHERE wo_id = " + Globals.addQuotes(Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder")) + ";") == countChecked(choices))
						{
							bShowComplete = true;
						}
						int items = choices.size();
						for (int i = 0; i < items; i++)
						{
							if (choices.valueAt(i))
							{
								mCursor.moveToPosition(choices.keyAt(i));
								
								// By operator precedence the or-clause applies only when bUserIsIn
								// and bShowComplete are both true; a member matching it is not
								// added to selectedCrew, and with "999x" and one CrewTime row the
								// click opens WorkOrderStatus at once.
								if (bUserIsIn && bShowComplete && (mCursor.getString(mCursor.getColumnIndex(EMPLOYEE_ID)).equals(Globals.getPreferenceString(CONTEXT, "TECH_ID", "CurrentWorkOrder")) || Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM CrewTime WHERE wo_id = " + Globals.addQuotes(sWorkOrder)) == 1))
								{
									if (workCatID.equals("999x") && Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM CrewTime WHERE wo_id = " + Globals.addQuotes(sWorkOrder)) == 1)
									{
										Intent i2 = new Intent(CONTEXT, WorkOrderStatus.class);
										startActivity(i2);
										return;
									}
									else
									{
										//no complete time
									}
								}
								else 
								{
									/*
									 * a crew member whose helper rate differs from the regular rate
									 * may be timed in as a helper
								 	*/
									StringBuilder sSQL = new StringBuilder();
		        					sSQL.append(" SELECT * FROM crew_rates ");
		        					sSQL.append(" WHERE crew_id = " + Globals.addQuotes(mCursor.getString(mCursor.getColumnIndex(EMPLOYEE_ID))));
		        					sSQL.append(" AND service_id = " + Globals.addQuotes(sServiceID));
		        					sSQL.append(" COLLATE NOCASE;");
		        					// Only the first crew_rates row for the member and service is
		        					// checked; a rate that differs from helper_rate makes the
		        					// member a possible helper.
		        					crsCrewRates = mDb.rawQuery(sSQL.toString(), null);
									
									if (crsCrewRates.moveToFirst())
									{
										if (crsCrewRates.getDouble(crsCrewRates.getColumnIndex("rate")) != crsCrewRates.getDouble(crsCrewRates.getColumnIndex("helper_rate")))
										{
											if (crsCrewRates != null && !crsCrewRates.isClosed())
					        				{
					        					crsCrewRates.close();
					        				}
											sSQL.setLength(0);
				        					sSQL.append(" SELECT * FROM times ");
				        					sSQL.append(" WHERE crew_id = " + Globals.addQuotes(mCursor.getString(mCursor.getColumnIndex(EMPLOYEE_ID))));
				        					sSQL.append(" AND work_order = " + Globals.addQuotes(sWorkOrder));
				        					sSQL.append(" AND status_id = 'I';");
				        					crsCrewRates = mDb.rawQuery(sSQL.toString(), null);
					    					map = new HashMap<String, String>();
											map.put(EMPLOYEE_ID, mCursor.getString(mCursor.getColumnIndex(EMPLOYEE_ID)));
											map.put(EMPLOYEE_DESC, mCursor.getString(mCursor.getColumnIndex(EMPLOYEE_DESC)));
											possibleHelpers.add(map);
										}
									}
									
									map = new HashMap<String, String>();
									map.put(EMPLOYEE_ID, mCursor.getString(mCursor.getColumnIndex(EMPLOYEE_ID)));
									map.put(EMPLOYEE_DESC, mCursor.getString(mCursor.getColumnIndex(EMPLOYEE_DESC)));
									// Every member starts as "P", and the helper dialog changes
									// the chosen ones to "H".
									map.put(HELPER_FLAG, "P"); //primary
									selectedCrew.add(map);
									if (crsCrewRates != null && !crsCrewRates.isClosed())
									{
										crsCrewRates.close();
									}
								}
							}
						}
						
						//helpers show dialog
						if (!workCatDesc.equals(getString(R.string.driving)) && (possibleHelpers.size() > 0))
						{
							// Compared with the driving string resource rather than DRIVING; the
							// handler returns after showing the dialog, and the dialog's Next
							// button does the time-ins and time-outs.
							saveSettings.dlgHelperRate = new Dialog(CONTEXT);
							saveSettings.dlgHelperRate.setContentView(R.layout.helper_rate);
							saveSettings.dlgHelperRate.setTitle("Who is a helper?");
							
			            	lvHelperRate = (ListView)saveSettings.dlgHelperRate.findViewById(R.id.HelperRate_ListView);
			            	btnNextHelperRate = (Button)saveSettings.dlgHelperRate.findViewById(R.id.HelperRate_btnNext);
			            	btnNextHelperRate.setOnClickListener(new View.OnClickListener() 
			                {
			        			public void onClick(View v) 
			        			{
			        				boolean bCheckForSurvey = false;
			        				int items;
									SparseBooleanArray choices = lvHelperRate.getCheckedItemPositions();
									HashMap<String, String> selected;
									HashMap<String, String> crew;
									int i;

									i = 0;
									items = choices.size();
									for (; i < items; i++)
									{
										if (choices.valueAt(i))
										{
											// possibleHelpers is indexed by the dialog list
											// position, and the selectedCrew map is found by
											// employee id.
											selected = possibleHelpers.get(choices.keyAt(i));
											for (int j = 0; j < selectedCrew.size(); j++)
											{
												crew = selectedCrew.get(j);
												if (crew.get(EMPLOYEE_ID).equals(selected.get(EMPLOYEE_ID)))
												{
													crew.put(HELPER_FLAG, "H");
													selectedCrew.set(j, crew);
												}
											}
										}
									}
									
									i = 0;
									items = selectedCrew.size();
									for (; i < items; i++)
									{
										boolean bGood = true;
										crew = selectedCrew.get(i);
										// Same time-out handling as the main loop, except that
										// this path also opens WorkOrderStatus when one CrewTime
										// row is left and bShowComplete is set.
										if (workCatDesc.equals(TIME_OUT))
										{
											if (bTimeOutCrew(crew.get(EMPLOYEE_ID), true, selectedCrew))
							    			{
							    				if (sWorkOrder.equals("0") || (Globals.getSingleValueString("SELECT Schedule_type FROM Services WHERE service_id = " + Globals.addQuotes(sServiceID))).equals("C"))
							    				{
							    					if (Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM CrewTime WHERE wo_id = " + Globals.addQuotes(sWorkOrder)) == 1 && bShowComplete)
							    					{
							    						Intent i2 = new Intent(CONTEXT, WorkOrderStatus.class);
														startActivity(i2);
														
														return;
							    					}
							    					else 
							    					{
							    						if (Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM CrewTime WHERE wo_id = " + Globals.addQuotes(sWorkOrder)) <= 0)
								    					{
								    						Globals.update_WO_Status(CONTEXT, "C");
								    					}
							    					}
							    				}
							    				else
							    				{
							    					if (Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM CrewTime WHERE wo_id = " + Globals.addQuotes(sWorkOrder)) > 1 && bShowComplete)
							    					{
							    						Intent i2 = new Intent(CONTEXT, WorkOrderStatus.class);
							    						startActivity(i2);
							    					}
							    					
							    					return;
							    				}
							    			}
											else 
							    			{
							    				if (Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM CrewTime WHERE wo_id = " + Globals.addQuotes(sWorkOrder)) == 1 && bShowComplete)
							    				{
							    					Intent i2 = new Intent(CONTEXT, WorkOrderStatus.class);
													startActivity(i2);
													
													return;
							    				}
							    				else 
							    				{
							    					if ((Globals.getPreferenceString(CONTEXT, "N", "Options")).equalsIgnoreCase("Y"))
								    				{
								    					return;
								    				}
							    				}
							    			}
										}
										else
										{
											Log.v("workCatID", workCatID);
											
											// Here "D" is sent for driving only when no status is
											// known yet, otherwise "A" unless already "A"; unlike
											// the main loop, it is also sent for work order "0".
											if (workCatDesc.equals(DRIVING) && Globals.isNullOrEmpty(sDispatchStatus))
											{
												g_webService.sendDispatchFlag(CONTEXT, "D");
												sDispatchStatus = "D";
												
											}
											else if (!sDispatchStatus.equals("A"))
											{
												g_webService.sendDispatchFlag(CONTEXT, "A");
												sDispatchStatus = "A";
											}
											
											// Members already timed into this category on this
											// work order are skipped; a member in another category
											// is first timed out of it, with a depth question when
											// they are its only member and it is not "997x".
											if (Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM CrewTime WHERE wo_id = " + Globals.addQuotes(sWorkOrder) + " AND crew_id = " + Globals.addQuotes(crew.get(EMPLOYEE_ID)) + " AND category = " + Globals.addQuotes(workCatID)) <= 0)
											{
												if (Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM CrewTime WHERE wo_id = " + Globals.addQuotes(sWorkOrder) + " AND crew_id = " + Globals.addQuotes(crew.get(EMPLOYEE_ID))) > 0)
								            	{
								            		String cat = Globals.getSingleValueString("SELECT category FROM crewtime WHERE wo_id = " + Globals.addQuotes(sWorkOrder) + " AND crew_id = " + Globals.addQuotes(crew.get(EMPLOYEE_ID)) + ";");
								            		if (!cat.equals("997x") && Globals.getSingleValueLong(CONTEXT,"SELECT COUNT(*) FROM CrewTime WHERE wo_id = " + Globals.addQuotes(sWorkOrder) + " AND category = " + cat + ";") == 1)
								            		{
								            			sHelperFlag = crew.get(HELPER_FLAG);
								            			// Returning stops the loop; the answering member's
								            			// time-in then happens in onActivityResult using
								            			// sHelperFlag.
								            			if (checkDepthQuestion(cat, crew.get(EMPLOYEE_ID), selectedCrew.size(), selectedCrew))
														{
								            				return;
														}
														else
														{
															if (!addTrans("S", Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"), crew.get(EMPLOYEE_ID), "O", "", Globals.getCurrentDateTime(true, true), "", sDateTimeScheduled, "", "", "", "", false, false))
															{
																bGood = false;
															}
														}
								            		}
								            		else
								            		{
								            			if (!addTrans("S", Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"), crew.get(EMPLOYEE_ID), "O", "", Globals.getCurrentDateTime(true, true), "", sDateTimeScheduled, "", "", "", "", false, false))
														{
															bGood = false;
														}
								            		}
								                	
								                	//check if we changed BTN_TIME_IN_TEXT
								                	if ((Globals.getPreferenceString(CONTEXT, "BTN_TIME_IN_TEXT", "CurrentWorkOrder")).equals(getString(R.string.driving)))
								                	{
								                		Globals.setPreferenceString(CONTEXT, "BTN_TIME_IN_TEXT", getString(R.string.timeIn), "CurrentWorkOrder");
								                	}
												}
												
								            	if (sWorkOrder.equals("0") && !sServiceID.toUpperCase().equals("SHOP TIME"))
								    			{
								            		if (!addTrans("S", Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"), crew.get(EMPLOYEE_ID), "I", "", Globals.getCurrentDateTime(true, true), sServiceID, sDateTimeScheduled, sServiceID, "", "", "", false, false))
								            		{
								            			bGood = false;
								            		}
								    			}
								    			else
								    			{
								    				String sCat;
								        			if (Globals.getPreferenceString(CONTEXT, "BTN_TIME_IN_TEXT", "CurrentWorkOrder").equals(getString(R.string.driving)))
								        			{
								        				sCat = "997x";
								        			}
								        			else
								        			{
								        				sCat = workCatID;
								        			}
								        			if (!addTrans("S", Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"), crew.get(EMPLOYEE_ID), "I", "", Globals.getCurrentDateTime(true, true), sCat, sDateTimeScheduled, sServiceID,
									            		crew.get(HELPER_FLAG), Globals.getPreferenceString(CONTEXT, "PHASE", "CurrentWorkOrder"), "", false, false))
									            	{
								        				bGood = false;
								        			}
								        			else
								        			{
								        				bCheckForSurvey = true;
								        			}
												}
							            	
								            	if (bGood)
								            	{
								            		// After a successful time-in, changeButtonColor gets
								            		// "R" for btnTimeIn, btnTimeOut is enabled, and the
								            		// work order status becomes "D" while driving or "T"
								            		// otherwise.
								            		Globals.changeButtonColor(CONTEXT, sWorkOrder, "btnTimeIn", "R");
								            		Globals.changeButtonEnable(CONTEXT, sWorkOrder, "btnTimeOut", "true");
								            		//update WO_Status
								            		if ((Globals.getPreferenceString(CONTEXT, "BTN_TIME_IN_TEXT", "CurrentWorkOrder")).equals(getString(R.string.driving)))
								            		{
								            			Globals.update_WO_Status(CONTEXT, "D");
								            		}
								            		else
								            		{
								            			Globals.update_WO_Status(CONTEXT, "T");
								            		}
								            	}
											}
										}
									}
			        				
									// Unlike the main path, the survey check here does not return,
									// so WorkCats still starts unless the survey set
									// bSkipActivity.
									if (bCheckForSurvey)
									{
										checkPreWorkSurvey();
									}   
									if (!bSkipActivity)
			        				{
										Intent intent = new Intent(CONTEXT, WorkCats.class);
										intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
										startActivity(intent);
										
										// The dialog is dismissed only when WorkCats is started.
										saveSettings.dlgHelperRate.dismiss();
			        				}
			        			}
			                });
			            	
			            	SimpleAdapter sa = new SimpleAdapter(CONTEXT, possibleHelpers, R.layout.helper_rate_listview_items, 
			            			new String[] { EMPLOYEE_ID, EMPLOYEE_DESC }, 
			                		new int[] { R.id.HelperRate_ID, R.id.HelperRate_Description });
			            	lvHelperRate.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			            	lvHelperRate.setAdapter(sa);
			            	
							saveSettings.dlgHelperRate.show();
			                return;
						}
						
						// Reached only when no helper dialog was needed.
						int items1 = selectedCrew.size();
						for (int i = 0; i < items1; i++)
						{
							boolean bGood = true;
							HashMap<String, String> crew = selectedCrew.get(i);
							if (workCatDesc.equals(TIME_OUT))
							{
								// On a true result the work order becomes "C" once no CrewTime row
								// remains; on false, a pending depth question (the "N" option "Y")
								// stops the loop so its result can continue the round.
								if (bTimeOutCrew(crew.get(EMPLOYEE_ID), true, selectedCrew))
				    			{
				    				if (sWorkOrder.equals("0") || (Globals.getSingleValueString("SELECT Schedule_type FROM Services WHERE service_id = " + Globals.addQuotes(sServiceID))).equals("C"))
				    				{
				    					if (Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM CrewTime WHERE wo_id = " + Globals.addQuotes(sWorkOrder)) <= 0)
				    					{
				    						Globals.update_WO_Status(CONTEXT, "C");
				    					}
				    				}
				    				else
				    				{
				    					return;
				    				}
				    			}
								else 
				    			{
				    				if ((Globals.getPreferenceString(CONTEXT, "N", "Options")).equalsIgnoreCase("Y"))
				    				{
				    					return;
				    				}
				    			}
							}
							else
							{
								Log.v("workCatID", workCatID);
								
								// Dispatch flags are sent only for numbered work orders: "D" on
								// every driving time-in, "A" when the status is not already "A".
								if (!sWorkOrder.equals("0"))
								{
									if (workCatDesc.equals(DRIVING))
					            	{
										g_webService.sendDispatchFlag(CONTEXT, "D");
										sDispatchStatus = "D";
					            	}
									else if (!sDispatchStatus.equals("A"))
									{
										g_webService.sendDispatchFlag(CONTEXT, "A");
										sDispatchStatus = "A";
									}
								}
								
								if (Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM CrewTime WHERE wo_id = " + Globals.addQuotes(sWorkOrder) + " AND crew_id = " + Globals.addQuotes(crew.get(EMPLOYEE_ID)) + " AND category = " + Globals.addQuotes(workCatID)) <= 0)
								{
									if (Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM CrewTime WHERE wo_id = " + Globals.addQuotes(sWorkOrder) + " AND crew_id = " + Globals.addQuotes(crew.get(EMPLOYEE_ID))) > 0)
					            	{
					            		String outCat = Globals.getSingleValueString("SELECT category FROM crewtime WHERE wo_id = " + Globals.addQuotes(sWorkOrder) + " AND crew_id = " + Globals.addQuotes(crew.get(EMPLOYEE_ID)) + ";");
					            		if (!outCat.equals("997x") && Globals.getSingleValueLong(CONTEXT,"SELECT COUNT(*) FROM CrewTime WHERE wo_id = " + Globals.addQuotes(sWorkOrder) + "AND category = " + Globals.addQuotes(outCat) + ";") == 1)
					            		{
											// With a count of 1 and no list, checkDepthQuestion
											// builds a single entry from outCat and this member.
											if (checkDepthQuestion(outCat, crew.get(EMPLOYEE_ID), 1, null))
											{
												return;
											}
											else
											{
												if (!addTrans("S", Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"), crew.get(EMPLOYEE_ID), "O", "", Globals.getCurrentDateTime(true, true), "", sDateTimeScheduled, "", "", "", "", false, false))
												{
													bGood = false;
												}
											}
					            		}
					            		else
					            		{
					            			if (!addTrans("S", Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"), crew.get(EMPLOYEE_ID), "O", "", Globals.getCurrentDateTime(true, true), "", sDateTimeScheduled, "", "", "", "", false, false))
									            	{
														bGood = false;
													}
					            		}
					                	
					                	//check if we changed BTN_TIME_IN_TEXT
					                	if ((Globals.getPreferenceString(CONTEXT, "BTN_TIME_IN_TEXT", "CurrentWorkOrder")).equals(getString(R.string.driving)))
					                	{
					                		Globals.setPreferenceString(CONTEXT, "BTN_TIME_IN_TEXT", getString(R.string.timeIn), "CurrentWorkOrder");
					                	}
									}
									
	        						String sCat;
	        						if (Globals.getPreferenceString(CONTEXT, "BTN_TIME_IN_TEXT", "CurrentWorkOrder").equals(getString(R.string.driving)))
	        						{
	        							sCat = "997x";
	        						}
	        						else
	        						{
	        							sCat = workCatID;
	        						}
					            	// On work order "0" with the remarks option, the time-in is
					            	// not written here; its fields are collected under the keys
					            	// asType to asField11 for RemarksEntry, and bGood false skips
					            	// the button and status updates.
					            	if (sWorkOrder.equals("0") && Globals.gbRemarksOpt)
					            	{
					            		HashMap<String, String> crewMemberInfo = new HashMap<String, String>();
					            		crewMemberInfo.put("asType", "S");
					    				crewMemberInfo.put("asField1", sWorkOrder);
					    				crewMemberInfo.put("asField2", crew.get(EMPLOYEE_ID));
					    				crewMemberInfo.put("asField3", "I");
					    				crewMemberInfo.put("asField4", "");
					    				crewMemberInfo.put("asField5", Globals.getCurrentDateTime(true, true));
					    				// Shop Time records the category in Field6, and other
					    				// services record the service id.
					    				if (sServiceID.equalsIgnoreCase("Shop Time"))
					    				{
					    					crewMemberInfo.put("asField6", sCat);
					    				}
					    				else
					    				{
					    					crewMemberInfo.put("asField6", sServiceID);
					    				}
					    				crewMemberInfo.put("asField7", sDateTimeScheduled);
					    				crewMemberInfo.put("asField8", sServiceID);
					    				crewMemberInfo.put("asField9", crew.get(HELPER_FLAG));
					    				crewMemberInfo.put("asField10", Globals.getPreferenceString(CONTEXT, "PHASE", "CurrentWorkOrder"));
					    				crewMemberInfo.put("asField11", "");
					    				
					    				crewData.add(crewMemberInfo);
					    				bSkipActivity = true;
					    				bGood = false;
					            	}
					            	else if (sWorkOrder.equals("0") && !sServiceID.toUpperCase().equals("SHOP TIME"))
					    			{
					            		if (!addTrans("S", Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"), crew.get(EMPLOYEE_ID), "I", "", Globals.getCurrentDateTime(true, true), sServiceID, sDateTimeScheduled, sServiceID, "", "", "", false, false))
					            		{
					            			bGood = false;
					            		}
					    			}
					            	else
					            	{
					            		if (!addTrans("S", Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"), crew.get(EMPLOYEE_ID), "I", "", Globals.getCurrentDateTime(true, true), sCat, sDateTimeScheduled, sServiceID,
					            				crew.get(HELPER_FLAG), Globals.getPreferenceString(CONTEXT, "PHASE", "CurrentWorkOrder"), "", false, false))
						            	{
					            			bGood = false;
					            		}
					            		else
					            		{
					            			bCheckForSurvey = true;
					            		}
					            	}
					            	if (bGood)
					            	{
					            		Globals.changeButtonColor(CONTEXT, sWorkOrder, "btnTimeIn", "R");
					            		Globals.changeButtonEnable(CONTEXT, sWorkOrder, "btnTimeOut", "true");
					            		//update WO_Status
					            		if ((Globals.getPreferenceString(CONTEXT, "BTN_TIME_IN_TEXT", "CurrentWorkOrder")).equals(getString(R.string.driving)))
					            		{
					            			Globals.update_WO_Status(CONTEXT, "D");
					            		}
					            		else
					            		{
					            			Globals.update_WO_Status(CONTEXT, "T");
					            		}
					            	}
								}
							}
						}
						
						// The survey check returns before RemarksEntry and WorkCats, and is
						// skipped while driving.
						if (!workCatDesc.equals(getString(R.string.driving)) && bCheckForSurvey)
						{
							checkPreWorkSurvey();
							return;
						}   
						
						if (!crewData.isEmpty())
						{
							// crewData carries one HashMap per member as the crewData extra.
							Intent i = new Intent(CONTEXT, RemarksEntry.class);
							i.putExtra("Title", "Admin Time Remarks");
							i.putExtra("From", "Times");
							i.putExtra("Text", "");
							i.putExtra("Type", "Remarks");
							i.putExtra("crewData", crewData);
							
							startActivity(i);
						}
					}
					if (!bSkipActivity)
					{
						startActivity(intent);
					}
    			}
            });
		}
        catch(Exception ex) 
		{
			ex.printStackTrace();
		}
    }

	 @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.crew_menu, menu);
        return true;
    }

	@Override
    public Object onRetainNonConfigurationInstance() 
    {
		// The dialogs are dismissed before the old window goes away, and the holder is handed to
		// the new instance, whose onCreate shows them again.
		if (saveSettings.adAlreadyTimedIn != null) saveSettings.adAlreadyTimedIn.dismiss();
		if (saveSettings.adSurvey != null) saveSettings.adSurvey.dismiss();
		if (saveSettings.dlgHelperRate != null) saveSettings.dlgHelperRate.dismiss();
		return saveSettings;
	}

	@Override
    public void onDestroy()
    {
    	// Closes the list cursor and the read handle opened in onCreate.
    	if (mCursor != null && !mCursor.isClosed())
		{
			mCursor.close();
		}
    	if (mDb != null && mDb.isOpen())
    	{
    		mDb.close();
    	}
    	super.onDestroy();
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	// The payroll item opens ViewPayroll, and other items go to the default handling.
    	if (item.getItemId() == R.id.Crew_mnuViewPayroll)
		{
			Intent payrollIntent = new Intent(CONTEXT, ViewPayroll.class);
			startActivity(payrollIntent);
			return true;
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
    }

	@Override
    public void onPause()
    {
		super.onPause();
        // With the GPS option on, location updates stop while the screen is paused; the cursor is
        // deactivated here and requeried in onResume.
        if (Globals.getPreferenceBoolean(CONTEXT, "USEGPS", "Options") && Globals.locMan != null) Globals.locMan.removeUpdates(Globals.locListener);
        
		if (mCursor != null)
		{
			mCursor.deactivate();
		}
    }

	@Override
    public void onResume()
    {
		ca.notifyDataSetChanged();
		// Unless a depth question is still pending, getExtras reads the launching intent again, so
		// workCatDesc, and the title set from it, follow that intent.
		if (!(Globals.getPreferenceString(CONTEXT, "N", "Options")).equalsIgnoreCase("Y"))
		{
			getExtras(getIntent());
		}
		// The title names the target category, or shows "Time Out" alone on the time-out path.
		if (!workCatDesc.equals(TIME_OUT))
		{
			setTitle("Time into: " + workCatDesc);
		}
		else 
		{
			setTitle(TIME_OUT);
		}
		
		// The dispatch status is fetched only when either transmit option is "Y"; otherwise
		// sDispatchStatus keeps its value.
		if (Globals.gsTransmit.equalsIgnoreCase("Y") || Globals.gsTransmitIO.equalsIgnoreCase("Y"))
		{
			new GetSingleValueString().execute();
		}
		
		// Button states are recomputed from the current Crew and Employees counts on each resume.
		checkButtons();
        super.onResume();
        if (mCursor != null)
		{
			mCursor.requery();
		}
    }
}
