/*
 * Screen where a technician marks the current work order complete or incomplete. Tapping Complete
 * runs a chain of gates in this order: a materials quantity check, an optional LMR report, labor
 * override questions, a completion survey, and per-crew depth questions. A gate that needs input
 * opens another activity and stops the chain, and onActivityResult picks the chain up again from
 * the next gate, matching on the returned result code. Once every gate passes, the crew is timed
 * out, an "S" transaction with status "C" is written through addTrans, the work order status
 * becomes "C", billing runs and a dispatch flag is sent. State shared between calls lives in
 * Globals and the "CurrentWorkOrder" preferences, above all Globals.glistDepthList, which tracks
 * depth question progress across activity results.
 */
package com.telvodor.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * sWorkOrder, sDateTimeScheduled, sServiceID and sCustID are inherited from HSActivity and are
 * filled from the CurrentWorkOrder preferences in onCreate.
 */
public class WorkOrderStatus extends HSActivity {
	/**
	 * Holds this activity as a Context, so anonymous click listeners and Globals helpers can take
	 * it without writing WorkOrderStatus.this.
	 */
	private final Context CONTEXT = this;
	
	/**
	 * Both buttons are bound in onCreate. btnComplete is also enabled or disabled in onResume,
	 * depending on the time-in button text.
	 */
	private Button btnComplete,
				   btnIncomplete;
	/**
	 * Built in onCreate from the IniFile preferences for server, port and service id. It is used
	 * only to send the "C" dispatch flag after a completion.
	 */
	private DatabaseWebService g_webService;
	
	/**
	 * COMPLETE_RESULT, LABOROVERRIDE_RESULT and DEPTHLABOROVERRIDE_RESULT are passed as request
	 * codes, but onActivityResult compares resultCode against them. The activities launched from
	 * here must therefore finish with the matching value. The LMR report uses the literal 12 in
	 * the same way.
	 */
	private final int COMPLETE_RESULT = 1;
	/**
	 * INCOMPLETE_RESULT is never passed as a request code in this class. It is only compared with
	 * resultCode, to pick the incomplete survey branch.
	 */
	private final int INCOMPLETE_RESULT = 2;
	private final int LABOROVERRIDE_RESULT = 3;
	/**
	 * Result code for the per-crew depth question round. Each time it comes back, onActivityResult
	 * asks checkDepthQuestion for the next unanswered entry.
	 */
	private final int DEPTHLABOROVERRIDE_RESULT = 50;
	
	/**
	 * Loaded once in onCreate. If Globals.gsRemarksReq is "Y" and this is empty, Complete shows a
	 * warning and closes the screen instead of starting the chain.
	 */
	private String sFieldRemarks; 
	
	/**
	 * Adds a transaction to the local database and the transaction backup files.
	 * @param asType		Transaction type 
	 * @param asField1		Transaction field 1
	 * @param asField2		Transaction field 2
	 * @param asField3		Transaction field 3
	 * @param asField4		Transaction field 4
	 * @param asField5		Transaction field 5
	 * @param asField6		Transaction field 6
	 * @param asField7		Transaction field 7
	 * @param asField8		Transaction field 8
	 * @param asField9		Transaction field 9
	 * @param asField10		Transaction field 10
	 * @param asField11		Transaction field 11
	 */
	private boolean addTrans(String asType, String asField1, String asField2, String asField3, String asField4, 
							 String asField5, String asField6, String asField7, String asField8, String asField9, 
							 String asField10, String asField11, boolean abForceOut, boolean bFromPause ) {
		
		// Works in three stages: first a type-specific local database change, then one
		// tab-delimited line appended to two backup files, then a row in the trans table unless
		// the type is "Z" or "@". Each database step opens, commits and closes its own connection,
		// so a later failure does not undo earlier steps. abForceOut skips the one-time-in check
		// and the admin remarks prompt; bFromPause keeps time-outs from deleting CrewTime rows.
		// Any exception prints its stack trace and returns false.
		try {
			StringBuilder sSQL 				= new StringBuilder();
			// Work order and service are read fresh from the CurrentWorkOrder preferences on each
			// call, rather than from the activity fields of the same names. A service change made
			// by a "B" transaction is therefore seen at once.
			String sWorkOrder				= Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder");
			String sServiceID				= Globals.getPreferenceString(CONTEXT, "SERVICE_ID", "CurrentWorkOrder");
			DBHelper dbHelper 				= new DBHelper(CONTEXT);
			SQLiteDatabase db;
			
			sSQL.setLength(0);
			
			// For "S", asField2 is the crew id and asField3 the status. "I" marks time in and "O"
			// time out. Other statuses, such as the "C" used on completion, skip the times insert
			// and go only to the backup files and the trans table.
			if(asType.equals("S")) {
				if(asField3.equals("I")) {	//If in 
					
					// One-time-in rule. When Globals.gsOneTimeIn is "Y" and the call is not
					// forced, the crew member must have no CrewTime row with a pause_flag other
					// than 'P'. For example, one active row on another job gives a count of 1, so
					// a warning is shown and nothing is written.
					if(abForceOut == false && Globals.gsOneTimeIn.equals("Y")) {
						sSQL.append("SELECT COUNT(*) FROM crewtime WHERE crew_id = " + Globals.addQuotes(asField2) + " AND pause_flag <> 'P';");
						
						if(Globals.getSingleValueLong(CONTEXT, sSQL.toString()) > 0) {
							sSQL.setLength(0);
							// Fetches the employee description only to name the person in the
							// warning.
							sSQL.append("SELECT employee_description FROM employees WHERE employee_id = " + Globals.addQuotes(asField2) + ";");
							
							new AlertDialog.Builder(CONTEXT)
							.setTitle("Warning!")
							.setMessage(Globals.getSingleValueString(sSQL.toString()) + " is already timed into another work order. Please time them out of that work order before continuing.")
							.setPositiveButton(android.R.string.ok, null)
							.show();
							
							// Returns before any table or file is touched, so a refused time-in
							// leaves no trace.
							return false;
						}
					}
					
					//If no work order has been set, it's an admin call and the enter comments option has been set, get the comments 
					if(sWorkOrder.equals("0") && Globals.gbRemarksOpt && !abForceOut) {
						Intent intent = new Intent();
						intent.setClass(CONTEXT, RemarksEntry.class);
						intent.putExtra("Title", "Admin Time Reason");
						intent.putExtra("Text", Globals.getPreferenceString(CONTEXT, "FIELD_REMARKS", "CurrentWorkOrder"));
						intent.putExtra("From", "Times");
						intent.putExtra("Type","Remarks");
						startActivity(intent);
						
						// When Globals.gsEntry holds the cancel marker or only whitespace, field
						// 11 is cleared rather than left with its incoming value.
						if(!Globals.gsEntry.equals("ENTRY CANCELLED") && !Globals.gsEntry.trim().equals(""))
							asField11 = 	Globals.gsEntry;
						else
							asField11 = "";
					}
				} else if(asField3.equals("O")) {	//If out
					// A time-out that is not from a pause deletes the crew's CrewTime rows for
					// this work order. When asField1 is "0" (admin), only rows whose admin_type
					// equals the current service id are removed, so the crew's other admin types
					// stay.
					if(!bFromPause) {
						db = dbHelper.getWritableDatabase();
						db.beginTransaction();
					
						if(asField1.equals("0"))
							db.execSQL("DELETE FROM CrewTime WHERE wo_id = " + Globals.addQuotes(sWorkOrder) + " AND crew_id = " + Globals.addQuotes(asField2) + " AND admin_type = " + Globals.addQuotes(sServiceID) + ";");
						else
							db.execSQL("DELETE FROM CrewTime WHERE wo_id = " + Globals.addQuotes(sWorkOrder) + " AND crew_id = " + Globals.addQuotes(asField2) + ";");
					
						// setTransactionSuccessful must come before endTransaction. Without it,
						// endTransaction rolls back and the delete is lost.
						db.setTransactionSuccessful();
						db.endTransaction();
						db.close();
					}
				}
				
				// Both time-in and time-out write a times row. Field1 goes to work_order, field7
				// to datetime_scheduled, field2 to crew_id, field3 to status_id, field5 to
				// datetime_stamp, field6 to work_category and field9 to helper_flag.
				// previous_history is always 'N' and lat/lon are empty strings.
				if(asField3.equals("I") || asField3.equals("O")) {
					db = dbHelper.getWritableDatabase();
					db.beginTransaction();
					
					sSQL.setLength(0);
					sSQL.append("INSERT INTO times (work_order, datetime_scheduled, crew_id, status_id, datetime_stamp, work_category, helper_flag, previous_history, lat, lon) VALUES(");
					sSQL.append(Globals.addQuotes(asField1) + ", ");
					// Both date fields pass through Globals.sFormatYYYY before insertion, so the
					// times table gets that helper's format, not the caller's.
					sSQL.append(Globals.addQuotes(Globals.sFormatYYYY(CONTEXT, asField7, true, true)) + ", ");
					sSQL.append(Globals.addQuotes(asField2) + ", ");
					sSQL.append(Globals.addQuotes(asField3) + ", ");
					sSQL.append(Globals.addQuotes(Globals.sFormatYYYY(CONTEXT, asField5, true, true)) + ", ");
					sSQL.append(Globals.addQuotes(asField6) + ", ");
					sSQL.append(Globals.addQuotes(asField9) + ", 'N', '', '');");
				
					db.execSQL(sSQL.toString());
					db.setTransactionSuccessful();
					db.endTransaction();
					db.close();
				}
			} else if(asType.equals("R")) {
				// "R" saves asField6 as the field remarks of the current work order. The raw value
				// is used here, while the trans row further down gets the converted value.
				db = dbHelper.getWritableDatabase();
				db.beginTransaction();
				
				sSQL.setLength(0);
				sSQL.append("UPDATE WorkOrders SET field_remarks = " + Globals.addQuotes(asField6));
				sSQL.append(" WHERE work_order = " + Globals.addQuotes(sWorkOrder) + ";");
				db.execSQL(sSQL.toString());
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
			} else if(asType.equals("O")) {
				// "O" stores asField4 as the PO number of the current work order.
				db = dbHelper.getWritableDatabase();
				db.beginTransaction();
				
				sSQL.setLength(0);
				sSQL.append("UPDATE WorkOrders SET po_number = " + Globals.addQuotes(asField4));
				sSQL.append(" WHERE work_order = " + Globals.addQuotes(sWorkOrder) + ";");
				db.execSQL(sSQL.toString());
				db.setTransactionSuccessful();
				db.endTransaction();	
				db.close();
			} else if(asType.equals("B")) {		//Change work order service type
				// The description is looked up before the update, so the service id and its
				// description are written together in one statement.
				String sDesc = Globals.getSingleValueString("SELECT service_desc FROM services WHERE service_id = " + Globals.addQuotes(asField4));
				
				db = dbHelper.getWritableDatabase();
				db.beginTransaction();
				
				sSQL.setLength(0);
				sSQL.append("UPDATE WorkOrders SET service_id = " + Globals.addQuotes(asField4));
				sSQL.append(" , service_description = " + Globals.addQuotes(sDesc));
				sSQL.append(" WHERE work_order = " + Globals.addQuotes(sWorkOrder) + ";");
				db.execSQL(sSQL.toString());
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
				
				//Reset tracking preferences
				Globals.setPreferenceString(CONTEXT, "SERVICE_ID", asField4, "CurrentWorkOrder");
				Globals.setPreferenceString(CONTEXT, "SERVICE_DESCRIPTION", sDesc, "CurrentWorkOrder");
			} else if(asType.equals("T")) {		//Remove the matching survey completion transaction
				// Deletes earlier "T" rows matching fields 1-3. The generic insert further down
				// then adds a fresh "T" row, so a repeated completion of the same survey leaves
				// one row instead of piling up duplicates.
				db = dbHelper.getWritableDatabase();
				db.beginTransaction();
				
				sSQL.setLength(0);
				sSQL.append("DELETE FROM trans WHERE transtype = 'T' ");
				sSQL.append(" AND field1 = " + Globals.addQuotes(asField1));
				sSQL.append(" AND field2 = " + Globals.addQuotes(asField2));
				sSQL.append(" AND field3 = " + Globals.addQuotes(asField3) + ";");
				db.execSQL(sSQL.toString());
				
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
			} else if(asType.equals("@")) {
				// "@" writes a Materials_Survey row from fields 1-10; field 11 is not stored
				// there. This type is also kept out of the trans table below, so it reaches only
				// this table and the backup files.
				db = dbHelper.getWritableDatabase();
				db.beginTransaction();
				
				sSQL.setLength(0);
				sSQL.append("INSERT INTO Materials_Survey(work_order, survey_id, question_id, part_id, ");
				sSQL.append(" datetime_stamp, answer, datetime_scheduled, NA_answer, dollar_value, office_notify) VALUES(");
				sSQL.append(Globals.addQuotes(asField1) + ", ");
				sSQL.append(Globals.addQuotes(asField2) + ", ");
				sSQL.append(Globals.addQuotes(asField3) + ", ");
				sSQL.append(Globals.addQuotes(asField4) + ", ");
				sSQL.append(Globals.addQuotes(asField5) + ", ");
				sSQL.append(Globals.addQuotes(asField6) + ", ");
				sSQL.append(Globals.addQuotes(asField7) + ", ");
				sSQL.append(Globals.addQuotes(asField8) + ", ");
				sSQL.append(Globals.addQuotes(asField9) + ", ");
				sSQL.append(Globals.addQuotes(asField10) + ");");
				
				db.execSQL(sSQL.toString());
				db.setTransactionSuccessful();
				db.endTransaction();	
				db.close();
				
			}
			
			//Convert text from fields 1-11 to keep special fields from breaking string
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
			
			//Save trans to file 
			sSQL.setLength(0);
			// The line number is the current trans row count plus one, taken before the insert
			// below. For example, with 41 rows the line is numbered 42, matching the row about to
			// be added.
			sSQL.append(Long.toString(Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM trans") + 1) + "\t");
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
			// Each line holds 13 tab-separated columns (number, type, eleven fields) and ends with
			// CRLF.
			sSQL.append(sField11 + "\r\n");

			// Both files get the identical line. The flag passed as true appends rather than
			// overwrites, as the trailing comments state.
			Globals.saveDataToFile(CONTEXT, "transbackup.txt", sSQL.toString(), true);					//Append to transaction backup file
			Log.v("saveDataToFile", "transbackup.txt");
			Globals.saveDataToFile(CONTEXT, "Completebackup.txt", sSQL.toString(), true);				//Append to transaction backup file
			Log.v("saveDataToFile", "Completebackup.txt");
			

			// "Z" and "@" transactions are recorded only in the backup files, never in the trans
			// table.
			if(!asType.equals("Z") && !asType.equals("@")) {
				db = dbHelper.getWritableDatabase();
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
				db.execSQL(sSQL.toString());
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
				
				//Save GPS coordinates for timing in and out
				if(!Globals.isNullOrEmpty(Globals.gGPSLat) &&  !Globals.isNullOrEmpty(Globals.gGPSLon) && (sField3.equals("I") || sField3.equals("O"))) {
					db = dbHelper.getWritableDatabase();
					db.beginTransaction();
					
					sSQL.setLength(0);
					sSQL.append("INSERT INTO trans(transtype, Field1, Field2, Field3, Field4, Field5, Field6, Field7, Field8, Field9, Field10, Field11) VALUES(");
					sSQL.append(Globals.addQuotes("^") + ", ");
					sSQL.append(Globals.addQuotes(sField1) + ", ");
					sSQL.append(Globals.addQuotes(sField2) + ", ");
					sSQL.append(Globals.addQuotes(sField3) + ", ");
					sSQL.append(Globals.addQuotes(Globals.gGPSLat) + ", ");
					sSQL.append(Globals.addQuotes(sField5) + ", ");
					sSQL.append(Globals.addQuotes(sField6) + ", ");
					sSQL.append(Globals.addQuotes(sField7) + ", ");
					sSQL.append(Globals.addQuotes(sField8) + ", ");
					sSQL.append(Globals.addQuotes(Globals.gGPSLon) + ", ");
					sSQL.append(Globals.addQuotes(sField10) + ", ");
					sSQL.append(Globals.addQuotes(sField11) + "); ");
					db.execSQL(sSQL.toString());
					db.setTransactionSuccessful();
					db.endTransaction();
					db.close();
					
					sSQL.setLength(0);
					// No plus one here, because the "^" row is already inserted. With 42 rows
					// after the insert, the line is numbered 42.
					sSQL.append(Long.toString(Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM trans")) + "\t");
					sSQL.append("^" + "\t");
					sSQL.append(sField1 + "\t");
					sSQL.append(sField2 + "\t");
					sSQL.append(sField3 + "\t");
					sSQL.append(Globals.gGPSLat + "\t");
					sSQL.append(sField5 + "\t");
					sSQL.append(sField6 + "\t");
					sSQL.append(sField7 + "\t");
					sSQL.append(sField8 + "\t");
					sSQL.append(Globals.gGPSLon + "\t");
					sSQL.append(sField10 + "\t");
					sSQL.append(sField11 + "\r\n");
					
					// The technician sees the saved coordinates as a short toast.
					Toast.makeText(CONTEXT, "Saved GPS: " + Globals.gGPSLat + "\n" + Globals.gGPSLon, Toast.LENGTH_SHORT).show();
					
					Globals.saveDataToFile(CONTEXT, "transbackup.txt", sSQL.toString(), true);					//Append to transaction backup file
					Log.v("saveDataToFile", "transbackup.txt");
					Globals.saveDataToFile(CONTEXT, "Completebackup.txt", sSQL.toString(), true);				//Append to transaction backup file
					Log.v("saveDataToFile", "Completebackup.txt");
				}
			}
		} catch (Exception e){
			// Steps committed before the failure stay in place; the caller only learns of it
			// through the false return.
			e.printStackTrace();
			
			return false;
		}		
		
		return true;
	}	
	
    /**
    * Checks if the complete survey exists and still has to be completed and if so 
    * switches to that activity
    * @return true if no survey has to be completed
    */
	private boolean checkCompleteSurvey(String aPMSurvey)
    {
      // Every call in this class passes an empty string, so the lookup branch always runs and
      // sSurvey comes from the current service.
      try
      {
         String sSurvey = "";
         
         if (Globals.isNullOrEmpty(aPMSurvey))
         {
        	boolean bSurveyExists = false;
        	
            //Check if a survey has been assigned to the current work order
            sSurvey = Globals.getSingleValueString("SELECT complete_survey FROM Services WHERE service_id = " + Globals.addQuotes(sServiceID) + ";");
            if (Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM Survey WHERE survey_id = " + Globals.addQuotes(sSurvey)) > 0)
            	bSurveyExists = true;
            
            //Continue if no valid survey has been assigned or it has already been completed
            if (!bSurveyExists || !Globals.isNumeric(sSurvey) || Integer.parseInt(sSurvey) <= 0
                  || Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM trans WHERE transtype = 'T' AND Field1 = " + Globals.addQuotes(sWorkOrder) + " AND Field2 = " + sSurvey) != 0
                  || Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM Survey WHERE survey_id = " + sSurvey) < 1)
               return true; //Continue
         }
                  
         // In single-question mode the survey is started for a result, so onActivityResult decides
         // whether the chain can continue.
         if (Globals.gbSurveyGrid == false)
         {            
            //Display survey
            Intent intent = new Intent(CONTEXT, SurveyQuestion.class);
            intent.putExtra("id", Integer.parseInt(sSurvey));
            intent.putExtra("from", "Complete");
            startActivityForResult(intent, COMPLETE_RESULT);
            return false;
         }
         else
         {
        	//Display survey grid   
            Intent intent = new Intent(CONTEXT, SurveyGrid.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);           
        	intent.putExtra("sFrom", "Complete");
            intent.putExtra("SurveyNumber", Integer.parseInt(sSurvey));
            startActivity(intent);                  
        	return false;
         }
      }
      catch(Exception e)
      {
         // Any failure returns false, which stops the caller's completion chain.
         e.printStackTrace();
         return false;
      }
   }

    /**
    * Checks if the LMR report is required and if so 
    * switches to that activity
    * @return true if the LMR report is not required
    */
    private boolean checkLMR()
    {
      try
      {               
    	  // When the LMR option is "Y", the LMRReport preferences and the group count are cleared
    	  // first, so the report starts empty. The report is then started with code 12, and
    	  // onActivityResult continues with labor override, survey and depth checks when 12 comes
    	  // back.
    	  if(Globals.gsUSLawnsLMR.equalsIgnoreCase("Y")) {
    		  SharedPreferences sharedPref = CONTEXT.getSharedPreferences("LMRReport", Context.MODE_PRIVATE);
    		  SharedPreferences.Editor editor = sharedPref.edit();
    		  editor.clear();
    		  editor.commit();
    		  Globals.setPreferenceString(CONTEXT, "USLAWNSLMRGROUPCOUNT", "", "CurrentWorkOrder");
    		  
    		  Intent intentLMR = new Intent(CONTEXT, USLawnsLMR.class);
    		  startActivityForResult(intentLMR, 12);
    		  return false;
    	  } else {
    		  return true;
    	  }
     }
      catch(Exception e)
      {
         // After an exception the method falls through to false, so the chain stops.
         e.printStackTrace();
      }
      
      return false;
    }
   
	/**
	 * Shows the labor override question if a timed in work category or the service
	 * has a labor override for the current customer.
	 * @return true if no labor override question has to be answered
	 */
	private boolean checkWorkCatLaborOverrideQuestion() {
		// Collects the distinct work categories timed in on the current work order whose workcat
		// labor_id has a ContactOverRide row for the current customer. Each category is paired
		// with its labor id.
		try {
			DBHelper dbHelper = new DBHelper(this);
			SQLiteDatabase db = dbHelper.getReadableDatabase();
	    	StringBuilder sql = new StringBuilder();
	    	Cursor cursor;
	    	
	    	sql.setLength(0);
	    	sql.append(" SELECT DISTINCT work_category FROM TIMES ");
	    	sql.append(" WHERE work_order = " + Globals.addQuotes(Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder")));
	    	sql.append(" AND status_id = 'I' ");
	    	sql.append(" AND work_category IN (");
	    	sql.append(" SELECT category_id FROM workcat ");
	    	sql.append(" WHERE labor_id IS NOT NULL ");
	    	sql.append(" AND labor_id IN (SELECT Hdr_id FROM ContactOverRide");
	    	sql.append(" WHERE peachtree_id = " + Globals.addQuotes(Globals.getPreferenceString(CONTEXT, "CUST_ID", "CurrentWorkOrder")));
	    	sql.append(" )) ");
	    	
	       	cursor = db.rawQuery(sql.toString(), null);
	    	ArrayList<String> iWorkCats = new ArrayList<String>();
            ArrayList<String> iLaborID = new ArrayList<String>();
	    	
	    	if(cursor.moveToFirst()){
	    		while(!cursor.isAfterLast()){
	    			iWorkCats.add(cursor.getString(cursor.getColumnIndex("work_category")));
	    			// iLaborID is kept index-aligned with iWorkCats, so LaborOverride can pair
	    			// each category with its labor id by position.
	    			iLaborID.add(Globals.getSingleValueString("SELECT labor_id FROM workcat WHERE category_id = " + Globals.addQuotes(cursor.getString(cursor.getColumnIndex("work_category")))));
	    			
	    			cursor.moveToNext();
	    		}
	    	}
	    	
	    	// The connection is closed before the cursor here. The remaining lookups go through
	    	// Globals helpers, not this db handle.
	    	if(db != null && db.isOpen())
	    		db.close();
	    	
			if(cursor != null && !cursor.isClosed())
				cursor.close();
	    	
			//now include service
			sql.setLength(0);
	    	sql.append(" SELECT labor_id FROM services WHERE service_id = " + Globals.addQuotes(Globals.getPreferenceString(CONTEXT, "SERVICE_ID", "CurrentWorkOrder")));
	    	String sLaborTemp = Globals.getSingleValueString(sql.toString());
	    	
	    	// The service-level labor id is added only if the customer has a ContactOverRide row
	    	// for it. Its category slot is "-1", which separates it from real work categories.
	    	if(!Globals.isNullOrEmpty(sLaborTemp)){
		    	sql.setLength(0);
		    	sql.append(" SELECT COUNT(*) FROM ContactOverRide");
		    	sql.append(" WHERE peachtree_id = " + Globals.addQuotes(Globals.getPreferenceString(CONTEXT, "CUST_ID", "CurrentWorkOrder")));
		    	sql.append("AND hdr_id = " + Globals.addQuotes(sLaborTemp));
		    	if(Globals.getSingleValueLong(CONTEXT, sql.toString()) > 0 ){
		    		iLaborID.add(sLaborTemp);
	    			iWorkCats.add("-1");
		    	}
	    	}

            String sTemp = null;
	    	
            // Only the first labor id is checked for a Dtl_desc value, and that check decides
            // whether the question is shown at all.
            if(iLaborID.isEmpty() == false){
            	sTemp = Globals.getSingleValueString("SELECT Dtl_desc FROM OverRide_Dtl WHERE Hdr_id = " + Globals.addQuotes(iLaborID.get(0)));	//make sure there is a value associated to the labor_id
            }
            
            // With both lists empty, sTemp stays null, but the first test short-circuits and the
            // method returns true. Otherwise LaborOverride opens and false tells the caller to
            // wait for LABOROVERRIDE_RESULT.
            if(!iWorkCats.isEmpty() && !sTemp.isEmpty()){
            	Intent intent = new Intent(CONTEXT, LaborOverride.class);
                intent.putExtra("m_WorkCats", iWorkCats);
                intent.putExtra("m_LaborID", iLaborID);
                startActivityForResult(intent, LABOROVERRIDE_RESULT);
                
                return false;
            }
	    	return true;
		} catch (Exception e) {
			// An exception falls through to false, stopping the completion chain.
			e.printStackTrace();
		}
		
		return false;
	}

    /**
     * Returns true when it has opened a depth question, so the caller must stop. It returns false
     * when no question remains or on error. Each Globals.glistDepthList entry starts as [crew_id,
     * category]; a third empty item marks it as needing no question.
     */
    private boolean checkDepthQuestion(String sServiceID) {
    	DBHelper dbHelper = new DBHelper(CONTEXT);

    	Cursor cursor = null;
    	Cursor catCursor = null;
    	try
    	{
    		List<List<String>> inList = new ArrayList<List<String>>();
    		StringBuilder sql = new StringBuilder();
    		
    		// Callers set the list to a new empty list before the first call, so the list is
    		// filled from this work order's CrewTime rows only once per completion round.
    		if(Globals.glistDepthList.isEmpty())
    		{
    			SQLiteDatabase db = dbHelper.getWritableDatabase();
    			
    			sql.setLength(0);
    			sql.append(" SELECT crew_id, category ");
    			sql.append(" FROM CrewTime ");
    			sql.append(" WHERE wo_id = " + Globals.addQuotes(Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder")));

    			catCursor = db.rawQuery(sql.toString(),null);
    			
	    		if(catCursor.moveToFirst())
	    		{
	    			while(!catCursor.isAfterLast())
	    			{
	    				List<String> tempList = new ArrayList<String>();
	    				tempList.add(catCursor.getString(catCursor.getColumnIndex("crew_id")));
	    				tempList.add(catCursor.getString(catCursor.getColumnIndex("category")));
	    				
	    				inList.add(tempList);
	    				catCursor.moveToNext();
	    			}
	    		}
	    		
	    		Globals.glistDepthList = inList;
	    		if(db != null && db.isOpen())
	    			db.close();
    		}

    		// Only entries still at two items are examined, so entries marked on an earlier call
    		// are not queried again.
    		for(List<String> cat : Globals.glistDepthList)
    		{
    			if(cat.size() < 3)
    			{
    				SQLiteDatabase db = dbHelper.getWritableDatabase();
    				
    				sql.setLength(0);
    	    		sql.append(" SELECT labor_id, labor_id2, labor_id3, labor_id4 ");
    	    		sql.append(" FROM workcat ");
    	    		sql.append(" WHERE category_id = " + Globals.addQuotes(cat.get(1)));
    	    			         
    				cursor = db.rawQuery(sql.toString(),null);
    				
    				if(cursor.moveToFirst()) 
    				{
    					// The same test runs for labor_id through labor_id4. A non-empty labor id
    					// with no Dtl_desc sets the Options "N" preference to "Y" and skips to the
    					// next entry without marking it. For example, [5, "12"] where labor_id "A"
    					// has no detail stays at two items and gets a question.
    					if(cursor.getString(cursor.getColumnIndex("Labor_id")) != null && !cursor.getString(cursor.getColumnIndex("Labor_id")).isEmpty() && !cursor.getString(cursor.getColumnIndex("Labor_id")).isEmpty())
	    				{
    						String sTemp = Globals.getSingleValueString("SELECT Dtl_desc FROM OverRide_Dtl WHERE Hdr_id = " + Globals.addQuotes(cursor.getString(cursor.getColumnIndex("Labor_id"))));	//make sure there is a value associated to the labor_id
	    					if(Globals.isNullOrEmpty(sTemp))
	    					{
	    						Globals.setPreferenceString(CONTEXT, "N", "Y", "Options");
	    						
	    						if(db != null && db.isOpen())
	    				    		db.close();
	    						
	    						if(cursor != null && !cursor.isClosed())
	    							cursor.close();

	    						if(catCursor != null && !catCursor.isClosed())
	    							catCursor.close();
	    						
	    						// The connection and both cursors are closed before moving on. The
	    						// next entry opens its own connection and cursor.
	    						continue;
	    					}
	    				}
	    				
	    				if(cursor.getString(cursor.getColumnIndex("Labor_id2")) != null && !cursor.getString(cursor.getColumnIndex("Labor_id2")).isEmpty() && !cursor.getString(cursor.getColumnIndex("Labor_id2")).isEmpty())
	    				{
	    					String sTemp = Globals.getSingleValueString("SELECT Dtl_desc FROM OverRide_Dtl WHERE Hdr_id = " + Globals.addQuotes(cursor.getString(cursor.getColumnIndex("Labor_id2"))));	//make sure there is a value associated to the labor_id
	    					if(Globals.isNullOrEmpty(sTemp))
	    					{
	    						Globals.setPreferenceString(CONTEXT, "N", "Y", "Options");
	    						
	    						if(db != null && db.isOpen())
	    				    		db.close();
	    						
	    						if(cursor != null && !cursor.isClosed())
	    							cursor.close();

	    						if(catCursor != null && !catCursor.isClosed())
	    							catCursor.close();
	    						
	    						continue;
	    					}
	    				}
	    				
	    				if(cursor.getString(cursor.getColumnIndex("Labor_id3")) != null && !cursor.getString(cursor.getColumnIndex("Labor_id3")).isEmpty() && !cursor.getString(cursor.getColumnIndex("Labor_id3")).isEmpty())
	    				{
	    					String sTemp = Globals.getSingleValueString("SELECT Dtl_desc FROM OverRide_Dtl WHERE Hdr_id = " + Globals.addQuotes(cursor.getString(cursor.getColumnIndex("Labor_id3"))));	//make sure there is a value associated to the labor_id
	    					if(Globals.isNullOrEmpty(sTemp))
	    					{
	    						Globals.setPreferenceString(CONTEXT, "N", "Y", "Options");

	    						if(db != null && db.isOpen())
	    				    		db.close();

	    						if(cursor != null && !cursor.isClosed())
	    							cursor.close();
	    						
	    						if(catCursor != null && !catCursor.isClosed())
	    							catCursor.close();
	    						
	    						continue;
	    					}
	    				}
	    				
	    				if(cursor.getString(cursor.getColumnIndex("Labor_id4")) != null && !cursor.getString(cursor.getColumnIndex("Labor_id4")).isEmpty() && !cursor.getString(cursor.getColumnIndex("Labor_id4")).isEmpty())
	    				{
	    					String sTemp = Globals.getSingleValueString("SELECT Dtl_desc FROM OverRide_Dtl WHERE Hdr_id = " + Globals.addQuotes(cursor.getString(cursor.getColumnIndex("Labor_id4"))));	//make sure there is a value associated to the labor_id
	    					if(Globals.isNullOrEmpty(sTemp))
	    					{
	    						Globals.setPreferenceString(CONTEXT, "N", "Y", "Options");
	    						
	    						if(db != null && db.isOpen())
	    				    		db.close();

	    						if(cursor != null && !cursor.isClosed())
	    							cursor.close();
	    						
	    						if(catCursor != null && !catCursor.isClosed())
	    							catCursor.close();
	    						
	    						continue;
	    					}
	    				}
    					
    					// Reached only when every non-empty labor id has detail text. The entry
    					// gets its third item and is passed over by the question loop below.
    					cat.add("");
    					cursor.moveToNext();
    	    		} 
    				else
        			{
    					// A category with no workcat row is also marked, so it never triggers a
    					// question.
    					cat.add("");
        			}
    				
    				if(db != null && db.isOpen())
    		    		db.close();
    			}
    		}
    		
    		//check for depth question
    		for(List<String> cat : Globals.glistDepthList){
    			if(cat.size() < 3){
    				showDepthQuestion(cat.get(1));
    				
    				return true;
    			}
    		}
    		
    		// With every entry marked, the list is dropped, so the next completion round rebuilds
    		// it from CrewTime.
    		if(Globals.glistDepthList != null)
    			Globals.glistDepthList = null;	
    		
    		return false;
    	}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
    	finally
    	{
			// Closes whatever cursors are still open on every exit path, including the early
			// returns above.
			if(cursor != null && !cursor.isClosed())
				cursor.close();

			if(catCursor != null && !catCursor.isClosed())
				catCursor.close();
    	}
		
		return false;
	}
	
    private void showDepthQuestion(String catId) {
    	try
    	{
    		ArrayList<String> iWorkCats = new ArrayList<String>();
            ArrayList<String> iLaborID = new ArrayList<String>();
            
    		// An empty category falls back to the service's workcat_id, split on "~", taking the
    		// second piece. Without a "~" the index is out of range, and the catch below skips the
    		// question.
    		if(catId.isEmpty())
    		{
	        	iWorkCats.add(Globals.getSingleValueString("SELECT workcat_id FROM services WHERE service_id  = " + Globals.addQuotes(sServiceID)).split("~",-1)[1]);	
    		}
    		else
    		{
    			iWorkCats.add(catId);
    		}
        	
           	// The category is parsed as an integer and placed unquoted in the SQL. A non-numeric
           	// category throws and no activity is launched. labor_id through labor_id4 are each
           	// added in order when non-empty.
           	if(Globals.isNullOrEmpty(Globals.getSingleValueString("SELECT labor_id FROM workcat WHERE category_id = " + Integer.parseInt(iWorkCats.get(0)) + ";")) == false)
           	{
           		iLaborID.add(Globals.getSingleValueString("SELECT labor_id FROM workcat WHERE category_id = " + Integer.parseInt(iWorkCats.get(0)) + ";"));
           	}
           	if(Globals.isNullOrEmpty(Globals.getSingleValueString("SELECT labor_id2 FROM workcat WHERE category_id = " + Integer.parseInt(iWorkCats.get(0)) + ";")) == false)
           	{
           		iLaborID.add(Globals.getSingleValueString("SELECT labor_id2 FROM workcat WHERE category_id = " + Integer.parseInt(iWorkCats.get(0)) + ";"));
           	}
           	if(Globals.isNullOrEmpty(Globals.getSingleValueString("SELECT labor_id3 FROM workcat WHERE category_id = " + Integer.parseInt(iWorkCats.get(0)) + ";")) == false)
           	{
           		iLaborID.add(Globals.getSingleValueString("SELECT labor_id3 FROM workcat WHERE category_id = " + Integer.parseInt(iWorkCats.get(0)) + ";"));
           	}
           	if(Globals.isNullOrEmpty(Globals.getSingleValueString("SELECT labor_id4 FROM workcat WHERE category_id = " + Integer.parseInt(iWorkCats.get(0)) + ";")) == false)
           	{
           		iLaborID.add(Globals.getSingleValueString("SELECT labor_id4 FROM workcat WHERE category_id = " + Integer.parseInt(iWorkCats.get(0)) + ";"));
           	}
           
    		// Unlike checkWorkCatLaborOverrideQuestion, this request also passes the technician id
    		// as m_Crew and expects DEPTHLABOROVERRIDE_RESULT back.
    		Intent intent = new Intent(CONTEXT, LaborOverride.class);
            intent.putExtra("m_WorkCats", iWorkCats);
            intent.putExtra("m_LaborID", iLaborID);
            intent.putExtra("m_Crew", Globals.getPreferenceString(CONTEXT, "TECH_ID", "CurrentWorkOrder"));
            startActivityForResult(intent, DEPTHLABOROVERRIDE_RESULT);
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }
	
	private void getExtras(Intent intent) {
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 // Branches on resultCode, not requestCode. fbCancel defaults to false when the returning
		 // activity sets no such extra.
		 super.onActivityResult(requestCode, resultCode, data);
         boolean fbCancel = data.getBooleanExtra( "fbCancel", false );
         
         String sSurvey = "";
        
         // After labor override, the chain resumes at the completion survey and then the depth
         // questions. LMR and the labor override check itself are not repeated.
         if (resultCode == LABOROVERRIDE_RESULT){
        	 if (fbCancel  ==  false){
        		 if (checkCompleteSurvey(""))
        		 {
        			//Create a depth question list but only if it has not already been created previously
						if(Globals.glistDepthList == null)
						{
							Globals.glistDepthList = new ArrayList<List<String>>();
							
							if(this.checkDepthQuestion(Globals.getPreferenceString(CONTEXT, "SERVICE_ID", "CurrentWorkOrder")))
								return;
						}
						else
						{
							// When a list already exists, checkDepthQuestion is re-run only if
							// some entry is still at two items. Each such call may open a question
							// and return.
							for(List<String> cat : Globals.glistDepthList)
				    		{
				    			if(cat.size() == 2)
								{
				    				if(checkDepthQuestion(Globals.getPreferenceString(CONTEXT, "SERVICE_ID", "CurrentWorkOrder")))
				    					return;
								}
				    		}
						}
        			// Completion sequence: time everyone out, record an "S" transaction with
        			// status "C" and the current time as field 5, set the work order status to
        			// "C", start billing in the background, reset the Options "N" flag and send
        			// the dispatch flag.
        			Globals.timeOutAll(CONTEXT);
    				addTrans("S", Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"), "", "C", "", Globals.getCurrentDateTime(true,true), "", sDateTimeScheduled, "", "", "", "", false, false);
    				Globals.update_WO_Status(CONTEXT, "C");
    				
    					Billing billFunctions = new Billing(CONTEXT, "WorkOrderStatus");
    					billFunctions.execute(new Void[0]);
    				Globals.setPreferenceString(CONTEXT, "N", "N", "Options");
    				g_webService.sendDispatchFlag(CONTEXT, "C");
        		 }
        	}          	    
         }
         else if (resultCode == 12)
         {
        	 if(fbCancel  ==  false)
        	 {
	     		if(checkWorkCatLaborOverrideQuestion())
	     		{
	     			if (checkCompleteSurvey(""))
	       		 	{
	     				if(Globals.glistDepthList == null)
						{
							Globals.glistDepthList = new ArrayList<List<String>>();
							
							if(this.checkDepthQuestion(Globals.getPreferenceString(CONTEXT, "SERVICE_ID", "CurrentWorkOrder")))
								return;
						}
						else
						{
							for(List<String> cat : Globals.glistDepthList)
				    		{
				    			if(cat.size() == 2)
								{
				    				if(checkDepthQuestion(Globals.getPreferenceString(CONTEXT, "SERVICE_ID", "CurrentWorkOrder")))
				    					return;
								}
				    		}
						}
	    				Globals.timeOutAll(CONTEXT);
	    				addTrans("S", Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"), "", "C", "", Globals.getCurrentDateTime(true,true), "", sDateTimeScheduled, "", "", "", "", false, false);
	    				Globals.update_WO_Status(CONTEXT, "C");
	    				
	    				Billing billFunctions = new Billing(CONTEXT, "WorkOrderStatus");
						billFunctions.execute(new Void[0]);
	    				
	    				g_webService.sendDispatchFlag(CONTEXT, "C");
	       		 	}
	     		}
        	 }
         }
         else if(resultCode == DEPTHLABOROVERRIDE_RESULT)
         {
        	 if (Globals.glistDepthList != null && !Globals.glistDepthList.isEmpty())
        	 {
	    		for(List<String> cat : Globals.glistDepthList)
	    		{
	    			if(cat.size() == 2)
					{
	    				String sServiceID  = Globals.getPreferenceString(CONTEXT, "SERVICE_ID", "CurrentWorkOrder");
	    				
	    				if(checkDepthQuestion(sServiceID))
	    					return;
					}
	    		}
        	 }

			Globals.timeOutAll(CONTEXT);
			
			addTrans("S", Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"), "", "C", "", Globals.getCurrentDateTime(true,true), "", sDateTimeScheduled, "", "", "", "", false, false);
			Globals.update_WO_Status(CONTEXT, "C");
			
			Billing billFunctions = new Billing(CONTEXT, "WorkOrderStatus");
			billFunctions.execute(new Void[0]);
			
			g_webService.sendDispatchFlag(CONTEXT, "C");
			
			Globals.glistDepthList = null;
			Globals.setPreferenceString(CONTEXT, "N", "N", "Options");
         }
         else                                                                                                                                                                                                               
         {
			// Result 1 and 2 select the service's complete or incomplete survey id. Any other
			// result code leaves sSurvey empty.
			if(resultCode == 1) {
				sSurvey = Globals.getSingleValueString("SELECT complete_survey FROM Services WHERE service_id = " + Globals.addQuotes(sServiceID) + ";");
				sSurvey = Globals.ifNullMakeEmpty(sSurvey);
			} else if(resultCode == 2) {
				sSurvey = Globals.getSingleValueString("SELECT incomplete_survey FROM Services WHERE service_id = " + Globals.addQuotes(sServiceID) + ";");
				sSurvey = Globals.ifNullMakeEmpty(sSurvey);
					
			}
				
     	   	if(fbCancel   ==  false) {
     	   		
     	   			//Only the completion transaction determines if the survey has been completed
     	   			if(Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM trans WHERE transtype = 'T' AND field1 = " + Globals.addQuotes(sWorkOrder) + " AND field2 = " + sSurvey) == 0) {
     	   				// A missing completion transaction blocks a complete. OK reopens the
     	   				// survey through checkCompleteSurvey, so the technician cannot get past it
     	   				// without finishing.
     	   				if(resultCode == COMPLETE_RESULT) {
			    		   new AlertDialog.Builder(CONTEXT)
							.setMessage("You are required to complete this survey. Please complete it before continuing.")
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// continue with jobs
									checkCompleteSurvey("");
								}
							})
							.show();
     	   				}
     		   			
     	   				// For an incomplete, the same warning is shown, but OK does nothing
     	   				// further.
     	   				if(resultCode == INCOMPLETE_RESULT) {
     	   					new AlertDialog.Builder(CONTEXT)
 							.setMessage("You are required to complete this survey. Please complete it before continuing.")
 							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
 								public void onClick(DialogInterface dialog, int which) {
 								}
 							})
 							.show();
     	   				}
     	   				
     	   			} else {
     	   				// A finished complete survey runs the depth questions and then the
     	   				// completion sequence. Unlike the labor override branch, this path does
     	   				// not reset the Options "N" flag.
     	   				if(resultCode == COMPLETE_RESULT) {
     	   			   		//Create a depth question list but only if it has not already been created previously
     							if(Globals.glistDepthList == null)
     							{
     								Globals.glistDepthList = new ArrayList<List<String>>();
     								
     								if(this.checkDepthQuestion(Globals.getPreferenceString(CONTEXT, "SERVICE_ID", "CurrentWorkOrder")))
     									return;
     							}
     							else
     							{
     								for(List<String> cat : Globals.glistDepthList)
     					    		{
     					    			if(cat.size() == 2)
     									{
     					    				if(checkDepthQuestion(Globals.getPreferenceString(CONTEXT, "SERVICE_ID", "CurrentWorkOrder")))
     					    					return;
     									}
     					    		}
     							}
     	        			Globals.timeOutAll(CONTEXT);
     	    				addTrans("S", Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"), "", "C", "", Globals.getCurrentDateTime(true,true), "", sDateTimeScheduled, "", "", "", "", false, false);
     	    				Globals.update_WO_Status(CONTEXT, "C");
     	    				
     	    				Billing billFunctions = new Billing(CONTEXT, "WorkOrderStatus");
     						billFunctions.execute(new Void[0]);
     						
     	    				g_webService.sendDispatchFlag(CONTEXT, "C");
     	   				}
     	   				
     	   				// A finished incomplete survey opens the incomplete remarks screen, the
     	   				// same one the Incomplete button opens.
     	   				if(resultCode == INCOMPLETE_RESULT) {
     	   					Intent intent = new Intent(CONTEXT, RemarksEntry.class);
     	                	intent.putExtra("Title", "Incomplete Reason");
     	               		intent.putExtra("Text", "");
     	                	intent.putExtra("From", "WorkOrderStatus");
     	                	intent.putExtra("Type", "Incomplete");
     	                	startActivity(intent);
     	   				}
     	   			}
     	   	}
        }
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before setContentView, because window features cannot be requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.workorderstatus);

		// Runs before any preference reads below. getExtras does nothing with the launching
		// intent.
		Globals.validateData(CONTEXT);
		getExtras(getIntent());
		
		btnComplete = (Button) findViewById(R.id.WorkOrderStatus_btnComplete);
		btnIncomplete = (Button) findViewById(R.id.WorkOrderStatus_btnIncomplete);
		// These values are cached for the life of the screen. addTrans and the labor override
		// checks read the preferences fresh instead.
		sWorkOrder    = Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder");
		sDateTimeScheduled = Globals.getPreferenceString(CONTEXT, "DATETIME_SCHEDULED", "CurrentWorkOrder");
		sFieldRemarks = Globals.getPreferenceString(CONTEXT, "FIELD_REMARKS".trim(), "CurrentWorkOrder");
		sServiceID    = Globals.getPreferenceString(CONTEXT, "SERVICE_ID", "CurrentWorkOrder");
		sCustID    = Globals.getPreferenceString(CONTEXT, "CUST_ID", "CurrentWorkOrder");
		
		g_webService  = new DatabaseWebService(CONTEXT,Globals.getPreferenceString(CONTEXT, "LastServer", "IniFile"), Globals.getPreferenceString(CONTEXT, "Port", "IniFile"), Globals.getPreferenceString(CONTEXT, "LastServiceID", "IniFile"));
		
		btnComplete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// When remarks are required and none exist, OK closes the screen without touching
				// the work order.
				if(Globals.gsRemarksReq.equals("Y") && Globals.isNullOrEmpty(sFieldRemarks)) {
        			new AlertDialog.Builder(CONTEXT)
					.setTitle(getString(R.string.warning))
					.setMessage(getString(R.string.remarksWarning))
   					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
   						public void onClick(DialogInterface dialog, int id) {
    						finish();
    					}
   					})
    				.show();
            	} else {
            
            		// Counts this work order's materials whose part is listed in job_materials for
            		// the current job and service, under a category the crew timed into. Admin
            		// categories 998x and 997x are left out.
            		StringBuilder sql = new StringBuilder();
            		sql.setLength(0);
            		sql.append(" SELECT COUNT(*) FROM Materials ");
            		sql.append(" WHERE work_order = " + Globals.addQuotes(sWorkOrder));
            		sql.append(" AND part_id IN ( ");
            		sql.append(" SELECT part_id FROM job_materials ");
            		sql.append(" WHERE job_number = " + Globals.addQuotes(Globals.getPreferenceString(CONTEXT, "JOB_NUMBER", "CurrentWorkOrder")));
            		sql.append(" AND service_id = " + Globals.addQuotes(Globals.getPreferenceString(CONTEXT, "SERVICE_ID", "CurrentWorkOrder")));
            		sql.append(" AND category_id IN ( ");		//list of work cats performed
            		sql.append(" SELECT DISTINCT work_category FROM times ");
            		sql.append(" WHERE work_order = " + Globals.addQuotes(sWorkOrder));
            		sql.append(" AND (work_category <> '998x' AND work_category <> '997x') ");	//admin call work categories
            		sql.append(" AND status_id = 'I'  ");	//time in work categories
            		sql.append(" ) ");
            		sql.append(" ) ");
            		

            		long iTotalParts = Globals.getSingleValueLong(CONTEXT, sql.toString());
            		
            		//If parts exist and have not been skipped, check if they all still have zero quantity
            		if(iTotalParts > 0 && Globals.getPreferenceString(CONTEXT, "N", "CurrentWorkOrder").equals("N")) {
            			sql.setLength(0);
            			sql.append(" SELECT COUNT(*) FROM materials ");
            			sql.append(" WHERE work_order = " + Globals.addQuotes(sWorkOrder));
            			sql.append(" AND quantity = 0 ");
            			sql.append(" AND part_id IN ( ");
            			sql.append(" SELECT part_id FROM job_materials ");
            			sql.append(" WHERE job_number = " + Globals.addQuotes(Globals.getPreferenceString(CONTEXT, "JOB_NUMBER", "CurrentWorkOrder")));
            			sql.append(" AND service_id = " + Globals.addQuotes(Globals.getPreferenceString(CONTEXT, "SERVICE_ID", "CurrentWorkOrder")));
            			sql.append(" AND category_id IN ( ");		//list of work cats performed
                		sql.append(" SELECT DISTINCT work_category FROM times ");
                		sql.append(" WHERE work_order = " + Globals.addQuotes(sWorkOrder));
                		sql.append(" AND (work_category <> '998x' AND work_category <> '997x') ");	//admin call work categories
                		sql.append(" AND status_id = 'I'  ");	//time in work categories
            			sql.append(" ) ");
            			sql.append(" ) ");
            			
            			// if all of the labor parts performed have quantity of zero then this count will equal the total number of parts. Also the parts skipped preference would already be set to N.
            			if(iTotalParts == Globals.getSingleValueLong(CONTEXT, sql.toString())){
            				Globals.setPreferenceString(CONTEXT, "N", "Y", "CurrentWorkOrder");
	            			Intent intent = new Intent(CONTEXT, Materials.class);
	            			intent.putExtra("From", "WorkOrderStatus");
    						startActivity(intent);
    						
    						return;
            			}
            		}
            		
            		// No materials at all on the work order asks for confirmation. Yes runs the
            		// full chain; No sets the status to "I" and closes the screen.
            		if(Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM Materials WHERE work_order = " + Globals.addQuotes(sWorkOrder)) == 0) {
            			new AlertDialog.Builder(CONTEXT)
							.setTitle(getString(R.string.warning))
							.setMessage(getString(R.string.partsWarning))
       						.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
       							public void onClick(DialogInterface dialog, int id) {
       								// Gate order: LMR, labor override, survey, then depth
       								// questions. A gate that opens another screen returns false,
       								// and onActivityResult later resumes from the next gate.
       								if(checkLMR ()) {
	       								if(checkWorkCatLaborOverrideQuestion()){
		       								if (checkCompleteSurvey("")){
	                							//Create a depth question list but only if it has not already been created previously
													if(Globals.glistDepthList == null)
													{
														Globals.glistDepthList = new ArrayList<List<String>>();
														
														if(WorkOrderStatus.this.checkDepthQuestion(Globals.getPreferenceString(CONTEXT, "SERVICE_ID", "CurrentWorkOrder")))
															return;
													}
													else
													{
														for(List<String> cat : Globals.glistDepthList)
											    		{
											    			if(cat.size() == 2)
															{
											    				if(checkDepthQuestion(Globals.getPreferenceString(CONTEXT, "SERVICE_ID", "CurrentWorkOrder")))
											    					return;
															}
											    		}
													}
		        		        				Globals.timeOutAll(CONTEXT);
		               		   				addTrans("S", Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"), "", "C", "", Globals.getCurrentDateTime(true,true), "", sDateTimeScheduled, "", "", "", "", false, false);
		        		        				// This path clears the depth list before updating
		        		        				// the status, so the next completion rebuilds it
		        		        				// from CrewTime.
		        		        				Globals.glistDepthList = null;
		        		        				Globals.update_WO_Status(CONTEXT, "C");
		        		        				
		        		        					Billing billFunctions = new Billing(CONTEXT, "WorkOrderStatus");
		        		        					billFunctions.execute(new Void[0]);
		        		        				g_webService.sendDispatchFlag(CONTEXT, "C");
	        		    	   			}
	       							}
       							}
       						}
       						})
       						.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
              					public void onClick(DialogInterface dialog, int id) {
              						Globals.update_WO_Status(CONTEXT, "I");
	    	        				finish();	
              					}
              				})
							.show();
							
            		} else {
            			// With materials present, the same gate chain runs without a confirmation
            			// dialog.
            			if(checkLMR()) {
	            			//LaborOverride runs from onActivityResult if positive response from prior method
	            			if(checkWorkCatLaborOverrideQuestion()){
	           		   			if (checkCompleteSurvey(""))
	           		   			{					   				
	           		   					//Create a depth question list but only if it has not already been created previously
	    												if(Globals.glistDepthList == null)
	    												{
	    													
	    													Globals.glistDepthList = new ArrayList<List<String>>();
	    													
	    													if(WorkOrderStatus.this.checkDepthQuestion(Globals.getPreferenceString(CONTEXT, "SERVICE_ID", "CurrentWorkOrder")))
	    														return;
	    												}
	    												else
	    												{
	    													for(List<String> cat : Globals.glistDepthList)
	    										    		{
	    										    			if(cat.size() == 2)
	    															{
	    											    				if(checkDepthQuestion(Globals.getPreferenceString(CONTEXT, "SERVICE_ID", "CurrentWorkOrder")))
	    											    					return;
	    															}
	    										    		}   										    															  		  
	    												}
           		   					// Reached only when every gate passed in this tap, without
           		   					// waiting on any launched screen.
           		   					Globals.timeOutAll(CONTEXT);

		        		        		addTrans("S", Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"), "", "C", "", Globals.getCurrentDateTime(true,true), "", sDateTimeScheduled, "", "", "", "", false, false);
		        		        		Globals.update_WO_Status(CONTEXT, "C");
		        		        		
		        		        			Billing billFunctions = new Billing(CONTEXT, "WorkOrderStatus");
		        		        			billFunctions.execute(new Void[0]);
		        		        		g_webService.sendDispatchFlag(CONTEXT, "C");
	           		   			}
			            }
            		}
            	}            	
            }
		}});
		
		btnIncomplete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {					
				//Get incompletes remarks
				Intent intent = new Intent(CONTEXT, RemarksEntry.class);
            	intent.putExtra("Title", "Incomplete Reason");
           		intent.putExtra("Text", "");
            	intent.putExtra("From", "WorkOrderStatus");
            	intent.putExtra("Type", "Incomplete");
            	startActivity(intent);
			}
		});
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Location updates are removed only when the USEGPS option is on and a location manager
		// exists. This stops GPS use while the screen is in the background.
		if(Globals.getPreferenceBoolean(CONTEXT, "USEGPS", "Options")) {
			if(Globals.locMan != null) {
				Globals.locMan.removeUpdates(Globals.locListener);
			}
		}
	}

	@Override
	protected void onResume() {
		// Complete is disabled while the time-in button text equals the driving string, so a job
		// cannot be completed while driving. The check re-runs each time the screen returns to the
		// front.
		if(Globals.getPreferenceString(CONTEXT, "BTN_TIME_IN_TEXT", "CurrentWorkOrder").equals(getString(R.string.driving)))
		{
			btnComplete.setEnabled(false);
		}
		else
		{
			btnComplete.setEnabled(true);
		}
		super.onResume();
	}
}
