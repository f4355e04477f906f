/*
 * Builds a form of question sections from the us_lawns_questions string array, pairing each
 * heading with a layout block from SECTION_IDS: three blocks become free-text comment sections and
 * the rest yes/no radio sections with a remark field. Answers are saved to the "LMRReport" shared
 * preferences in onPause and read back in onResume. Remarks picked on another screen come back
 * through the REMARKS_PICKED and USLAWNSLMRGROUPCOUNT entries of the "CurrentWorkOrder"
 * preferences, and restoreState merges them into the matching section. The Save button checks the
 * sections in screen order and then runs SaveLMR, which passes each section through addTrans as a
 * ")" transaction. After that it clears the drafts, stops onPause from saving them again, and
 * finishes with result code 12.
 */
package com.telvodor.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The fields sWorkOrder, sDateTimeScheduled, sServiceID, bShowingDialog and bAnswer are not
 * declared in this class, so they come from HSActivity or one of its ancestors; getPreferences
 * fills the first two.
 */
public class USLawnsLMR extends HSActivity				 
{
	/**
	 * Holds the activity so that anonymous listeners and inner classes can pass it where "this"
	 * would mean the listener itself.
	 */
	private final Context CONTEXT = this;
	/**
	 * Order matters: entry i pairs with heading i of the string array, with the preference keys
	 * "i" and "is", and with the question number i + 1 that QuestionID returns.
	 */
	private final int[] SECTION_IDS = {
			R.id.USLawnsLMR_mowing_allTurf,
			R.id.USLawnsLMR_mowing_selectedAreas,
			R.id.USLawnsLMR_mowing_blowOffVacuum,
			R.id.USLawnsLMR_edging_pavement,
			R.id.USLawnsLMR_edging_plantBeds,
			R.id.USLawnsLMR_edging_debrisRemoval,
			R.id.USLawnsLMR_linetrim_all,
			R.id.USLawnsLMR_linetrim_selectedAreas,
			R.id.USLawnsLMR_horticultural_shape,
			R.id.USLawnsLMR_horticultural_deadwood,
			R.id.USLawnsLMR_horticultural_shear,
			R.id.USLawnsLMR_weed,
			R.id.USLawnsLMR_annualbeds_fertilized,
			R.id.USLawnsLMR_annualbeds_deadhead,
			R.id.USLawnsLMR_annualbeds_insecticide,
			R.id.USLawnsLMR_irrigationAdvisory,
			R.id.USLawnsLMR_turfNotes,
			R.id.USLawnsLMR_nextWeek
	};
	/**
	 * Bundle keys that let the required-fields dialog be reopened with the same message after the
	 * activity is recreated.
	 */
	private final String REQUIRED_DIALOG_SHOWING = "adRequired";
	private final String REQUIRED_DIALOG_MESSAGE = "adMessage";
	/**
	 * Number of headings; every section loop stops at it, so the heading array may hold no more
	 * entries than SECTION_IDS (18), or setupViews reads past the end.
	 */
	private int nMax = 0;
	/**
	 * Only SaveLMR sets this to false, after it clears the drafts, so the onPause that follows
	 * finish() does not write them back.
	 */
	private boolean bSavePreferences = true;
	private Button btnSave;
	/**
	 * Created in SaveLMR.onPreExecute and dismissed in onPostExecute.
	 */
	private ProgressDialog pdProgress;
	private String[] sectionHeadings;
	/**
	 * Filled by setupViews; index i matches SECTION_IDS[i] and the preference keys built from i.
	 */
	private LMRDataSection[] dataSections;
	/**
	 * Heading of the last section reported as unanswered; onSaveInstanceState keeps it so the
	 * dialog can be rebuilt.
	 */
	private String sUnansweredHeading = "";
	/**
	 * Stays null until a section first fails validation.
	 */
	private AlertDialog adRequired;
	private Button btnSignature;
	
	   /** Determine the question ID number for the current question.
	    * 
	    * @param iLabelResourceId layout id of the question section
	    * @return the question number, or 0 if the id is unknown
	    */
	   private int QuestionID(int iLabelResourceId)
	   {
		    // The numbers follow the SECTION_IDS order, so each listed id maps to its array index
		    // plus one, e.g. turfNotes at index 16 gives 17. restoreState depends on this when it
		    // compares the stored group count minus one with the section index.
		    return (iLabelResourceId == R.id.USLawnsLMR_mowing_allTurf) ? 1 :
			   	(iLabelResourceId == R.id.USLawnsLMR_mowing_selectedAreas) ? 2 :
			   	(iLabelResourceId == R.id.USLawnsLMR_mowing_blowOffVacuum) ? 3 :
			   	(iLabelResourceId == R.id.USLawnsLMR_edging_pavement) ? 4 :
			   	(iLabelResourceId == R.id.USLawnsLMR_edging_plantBeds) ? 5 :
			   	(iLabelResourceId == R.id.USLawnsLMR_edging_debrisRemoval) ? 6 :
			   	(iLabelResourceId == R.id.USLawnsLMR_linetrim_all) ? 7 :
			   	(iLabelResourceId == R.id.USLawnsLMR_linetrim_selectedAreas) ? 8 :
			   	(iLabelResourceId == R.id.USLawnsLMR_horticultural_shape) ? 9 :
			   	(iLabelResourceId == R.id.USLawnsLMR_horticultural_deadwood) ? 10 :
			   	(iLabelResourceId == R.id.USLawnsLMR_horticultural_shear) ? 11 :
			   	(iLabelResourceId == R.id.USLawnsLMR_weed) ? 12 :
			   	(iLabelResourceId == R.id.USLawnsLMR_annualbeds_fertilized) ? 13 :
			   	(iLabelResourceId == R.id.USLawnsLMR_annualbeds_deadhead) ? 14 :
			   	(iLabelResourceId == R.id.USLawnsLMR_annualbeds_insecticide) ? 15 :
			   	(iLabelResourceId == R.id.USLawnsLMR_irrigationAdvisory) ? 16 :
			   	(iLabelResourceId == R.id.USLawnsLMR_turfNotes) ? 17 :
			   	(iLabelResourceId == R.id.USLawnsLMR_nextWeek) ? 18 :
			   		0;
	   }
	   
	   // Applies a transaction to the local tables, appends it to the backup files
	   // and stores it in the trans table.
	   private boolean addTrans(String asType,
	         String asField1,
	         String asField2,
	         String asField3,
	         String asField4,
	         String asField5,
	         String asField6,
	         String asField7,
	         String asField8,
	         String asField9,
	         String asField10,
	         String asField11,
	         boolean abForceOut,
	         boolean bFromPause)
	   {
	      // Branches on asType: "S" is time in or out by asField3, "R" sets remarks, "O" sets the
	      // PO number, "B" sets the service, "T" deletes earlier matching trans rows and "@" adds
	      // a materials survey row. Any other type, such as the ")" this screen uses, changes no
	      // table before the common tail. That tail appends a tab-separated line to both backup
	      // files and, except for "Z" and "@", inserts a trans row. Returns false when the time-in
	      // check stops, when remarks entry is launched, or on any exception; steps already
	      // committed stay in place.
	      try
	      {
	         DBHelper dbHelper;

	         SQLiteDatabase db;
	         StringBuilder sSQL;

	         sSQL = new StringBuilder();
	         // A fresh helper per call; each block below opens its own database handle and closes
	         // it when done.
	         dbHelper = new DBHelper(this);

	         sSQL.setLength(0);

	         // Time transactions: asField2 is the crew id and asField3 is "I" for in or "O" for
	         // out.
	         if (asType.equals("S"))
	         {
	            if (asField3.equals("I"))
	            {
	               // Only one time-in at a time is allowed
	               if (!abForceOut)
	               {
	                  // Applies only when the gsOneTimeIn setting is "Y". Any crewtime row for
	                  // this crew that is not paused ('P') counts as an open time-in and blocks
	                  // this one.
	                  if (Globals.gsOneTimeIn.equals("Y"))
	                  {
	                     sSQL.append("SELECT COUNT(*) FROM crewtime");
	                     sSQL.append(" WHERE crew_id = " + Globals.addQuotes(asField2));
	                     sSQL.append(" AND pause_flag <> 'P';");

	                     if (Globals.getSingleValueLong(this, sSQL.toString()) > 0)
	                     {
	                        sSQL.setLength(0);
	                        sSQL.append("SELECT employee_description FROM Employees");
	                        // COLLATE NOCASE lets the employee id match whatever its letter case,
	                        // so the warning can name the person.
	                        sSQL.append(" WHERE employee_id = " + Globals.addQuotes(asField2) + " COLLATE NOCASE;");
	                        
	                        new AlertDialog.Builder(this)
	                        .setTitle("Warning!")
	                        .setMessage(Globals.getSingleValueString(sSQL.toString()) + " is already timed into another work order. Please time them out of that work order before continuing.")
	                        .setPositiveButton(android.R.string.ok, null)
	                        .show();
	                        
	                        // Returning here skips the times insert, the backup files and the
	                        // trans row, so the blocked time-in leaves no trace.
	                        return false;
	                     }
	                  }
	               }
	                  
		               // Ask for the reason before starting admin time
		               if(sWorkOrder.equals("0") && Globals.gbRemarksOpt && !abForceOut)
		               {
		                  // Bundles the type and all eleven fields into one map in a one-element
		                  // list, so the remarks screen has everything it needs to submit the
		                  // time-in later. Request code 4 is used and false is returned, so
		                  // nothing is recorded on this call.
		                  Intent i = new Intent();
		                  i.setClass(this, RemarksEntry.class);
		                  i.putExtra("Title", "Admin Time Reason");
		                  i.putExtra("Text", Globals.getPreferenceString(this, "FIELD_REMARKS", "CurrentWorkOrder"));
		                  i.putExtra("From", "Times");
		                  i.putExtra("Type", "Remarks");
		                  
		                  HashMap<String, String> crewMemberInfo = null;
		                  ArrayList<HashMap<String, String>> crewData = new ArrayList<HashMap<String, String>>();
		                  
		                  crewMemberInfo = new HashMap<String, String>();
		                  crewMemberInfo.put("asType", asType);
		                  crewMemberInfo.put("asField1", asField1);
		                  crewMemberInfo.put("asField2", asField2);
		                  crewMemberInfo.put("asField3", asField3);
		                  crewMemberInfo.put("asField4", asField4);
		                  crewMemberInfo.put("asField5", asField5);
		                  crewMemberInfo.put("asField6", asField6);
		                  crewMemberInfo.put("asField7", asField7);
		                  crewMemberInfo.put("asField8", asField8);
		                  crewMemberInfo.put("asField9", asField9);
		                  crewMemberInfo.put("asField10", asField10);
		                  crewMemberInfo.put("asField11", asField11);
		                  
		                  crewData.add(crewMemberInfo);

		                  i.putExtra("crewData", crewData);

		                  // This class's onActivityResult only forwards to super, so any handling
		                  // of code 4 is left to HSActivity.
		                  startActivityForResult(i, 4);
		      			   
		                  return false;
		               }
		               
		               // Work out whether the crew member is the lead ('P') or the helper ('H')
		               if (!bFromPause)
		               {
		                  // With gbSingle set there is no helper to choose, so the crew member is
		                  // always the lead "P" and the rate lookup is skipped.
		                  if (Globals.gbSingle)
		                  {
		                     asField9 = "P";
		                  }
		                  else
		                  {
		                     db = dbHelper.getReadableDatabase();

		                     sSQL.setLength(0);
		                     sSQL.append("SELECT * FROM crew_rates ");
		                     sSQL.append(" WHERE crew_id = " + Globals.addQuotes(asField2));
		                     sSQL.append(" AND service_id = " + Globals.addQuotes(sServiceID) + ";");

		                     Cursor cursor = db.rawQuery(sSQL.toString(), null);

		                     // No crew_rates row for this crew and service, or equal rates, both
		                     // give "P"; the helper question only matters when the rates differ.
		                     // For example, rate "25.0" and helper_rate "25.0" give "P". A
		                     // non-numeric rate throws and the outer catch returns false.
		                     if (!cursor.moveToFirst())
		                     {
		                        asField9 = "P";
		                     }
		                     else if (cursor.getCount() == 0)
		                     {
		                        asField9 = "P";
		                     }
		                     else if (Double.parseDouble(cursor.getString(cursor.getColumnIndex("rate"))) == Double.parseDouble(cursor.getString(cursor.getColumnIndex("helper_rate"))))
		                     {
		                        asField9 = "P";
		                     }
		                     else
		                     {
		                        // The first cursor and handle are closed before the times query;
		                        // the same variables are reused, so the closes after the branches
		                        // release whichever cursor was opened last.
		                        cursor.close();
		                        db.close();

		                        // Reuse the helper flag of an earlier time-in on this work order,
		                        // otherwise ask the user
		                        db = dbHelper.getReadableDatabase();

		                        sSQL.setLength(0);
		                        sSQL.append("SELECT * FROM times ");
		                        sSQL.append(" WHERE crew_id = " + Globals.addQuotes(asField2));
		                        sSQL.append(" AND work_order = " + Globals.addQuotes(sWorkOrder));
		                        // Rows with status 'I' are earlier time-ins of this crew on the
		                        // current work order, and their helper_flag is reused so that
		                        // every entry on the order agrees.
		                        sSQL.append(" AND status_id = 'I';");

		                        cursor = db.rawQuery(sSQL.toString(), null);

		                        if (!cursor.moveToFirst())
		                        {
		                           asField9 = "P";
		                        }
		                        else
		                        {
		                           // Only a stored "P" or "H" is reused; any other value falls
		                           // through to asking the user.
		                           if (cursor.getString(cursor.getColumnIndex("helper_flag")).equals("P") || cursor.getString(cursor.getColumnIndex("helper_flag")).equals("H"))
		                           {
		                              asField9 = cursor.getString(cursor.getColumnIndex("helper_flag"));
		                           }
		                           else
		                           {
		                              // The answer is not read from the dialog itself. The
		                              // listeners set bAnswer and clear bShowingDialog, and the
		                              // loop below reads them.
		                              new AlertDialog.Builder(this)
		                              .setMessage("Is " + asField2 + " the HELPER for this Work Order?")
		                              .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
		                              {
		                                 public void onClick(DialogInterface dialog, int which)
		                                 {
		                                    bShowingDialog = false;
		                                    bAnswer = true;
		                                 }
		                              })
		                              .setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
		                              {
		                                 public void onClick(DialogInterface dialog, int which)
		                                 {
		                                    bShowingDialog = false;
		                                    bAnswer = false;
		                                 }
		                              })
		                              .show();
		           
		                              // Spins until one of the buttons clears bShowingDialog;
		                              // bAnswer then picks "H" for yes and "P" for no.
		                              while (bShowingDialog)
		                              {
		                                 // Wait for response
		                              }
		                       
		                              if (bAnswer)
		                              {
		                                 asField9 = "H";
		                              }
		                              else
		                              {
		                                 asField9 = "P";
		                              }
		                           }
		                        }
		                     }

		                     cursor.close();
		                     db.close();
		                  }
		                  // Records the open time-in in crew time with the chosen helper flag.
		                  // This is skipped when the call comes from a pause.
		                  Globals.addCrewTime(this, sWorkOrder, asField2, asField6, asField5, sServiceID, asField9, Globals.gOwner);
		               }
	            }
	            else if (asField3.equals("O"))
	            {
	               if (!bFromPause)
	               {
	                  // A time-out removes the crew's CrewTime rows for this work order, unless
	                  // the call comes from a pause.
	                  db = dbHelper.getWritableDatabase();

	                  // Admin time (work order 0) is removed for the current service only
	                  if (asField1.equals("0"))
	                  {
	                     // For admin time (asField1 "0") the delete is also limited to rows whose
	                     // admin_type is the current service id, so admin time under other
	                     // services stays open.
	                     db.execSQL("DELETE FROM CrewTime WHERE wo_id = " + Globals.addQuotes(sWorkOrder) + " AND crew_id = " + Globals.addQuotes(asField2) + " AND admin_type = " + Globals.addQuotes(sServiceID) + ";");
	                  }
	                  else
	                  {
	                     db.execSQL("DELETE FROM CrewTime WHERE wo_id = " + Globals.addQuotes(sWorkOrder) + " AND crew_id = " + Globals.addQuotes(asField2) + ";");
	                  }
	                  db.close();
	               }
	            }

	            // Both time-in and time-out add a times row; any other asField3 value adds none.
	            // asField1 is the work order, asField7 the scheduled time, asField5 the stamp,
	            // asField6 the category and asField9 the helper flag; both times are reformatted
	            // by sFormatYYYY, and the current GPS globals are stored with them.
	            if ((asField3.equals("I")) || (asField3.equals("O")))
	            {
	               db = dbHelper.getWritableDatabase();
	               db.beginTransaction();

	               sSQL.setLength(0);
	               sSQL.append("INSERT INTO times (work_order, datetime_scheduled, crew_id, status_id, datetime_stamp, work_category, helper_flag, previous_history, lat, lon) VALUES(");
	               sSQL.append(Globals.addQuotes(asField1) + ", ");
	               sSQL.append(Globals.addQuotes(Globals.sFormatYYYY(this, asField7, true, true)) + ", ");
	               sSQL.append(Globals.addQuotes(asField2) + ", ");
	               sSQL.append(Globals.addQuotes(asField3) + ", ");
	               sSQL.append(Globals.addQuotes(Globals.sFormatYYYY(this, asField5, true, true)) + ", ");
	               sSQL.append(Globals.addQuotes(asField6) + ", ");
	               sSQL.append(Globals.addQuotes(asField9) + ", ");
	               sSQL.append("'N', "); // must be N here...
	               sSQL.append(Globals.addQuotes(Globals.gGPSLat) + ", ");
	               sSQL.append(Globals.addQuotes(Globals.gGPSLon) + ");");

	               db.execSQL(sSQL.toString());
	               db.setTransactionSuccessful();
	               db.endTransaction();
	               db.close();
	            }
	         }

	         else if (asType.equals("R")) // Remarks
	         {
	            // The update is keyed on the activity's sWorkOrder, not on asField1, and stores
	            // asField6 as the remarks.
	            db = dbHelper.getWritableDatabase();
	            db.beginTransaction();

	            sSQL.setLength(0);
	            sSQL.append("UPDATE WorkOrders SET field_remarks = " + Globals.addQuotes(asField6));
	            sSQL.append(" WHERE work_order = " + Globals.addQuotes(sWorkOrder) + ";");
	            db.execSQL(sSQL.toString());

	            db.setTransactionSuccessful();
	            db.endTransaction();
	            db.close();
	         }
	         else if (asType.equals("O")) // PO Number
	         {
	            // PO number updates take asField4 and are also keyed on sWorkOrder.
	            db = dbHelper.getWritableDatabase();
	            db.beginTransaction();

	            sSQL.setLength(0);
	            sSQL.append("UPDATE WorkOrders SET po_number = " + Globals.addQuotes(asField4));
	            sSQL.append(" WHERE work_order = " + Globals.addQuotes(sWorkOrder) + ";");
	            db.execSQL(sSQL.toString());

	            db.setTransactionSuccessful();
	            db.endTransaction();
	            db.close();
	         }
	         else if (asType.equals("B")) // Service ID
	         {
	            String sDesc;
	            // The description is read before the writable handle opens. Both values are then
	            // written to the work order and to the CurrentWorkOrder preferences, so other
	            // screens see the new service.
	            sDesc = Globals.getSingleValueString("SELECT service_desc FROM services WHERE service_id = " + Globals.addQuotes(asField4));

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

	            Globals.setPreferenceString(this, "SERVICE_ID", asField4, "CurrentWorkOrder");
	            Globals.setPreferenceString(this, "SERVICE_DESCRIPTION", sDesc, "CurrentWorkOrder");
	         }
	         else if (asType.equals("T"))
	         {
	            db = dbHelper.getWritableDatabase();
	            db.beginTransaction();

	            sSQL.setLength(0);
	            // Deletes earlier "T" rows with the same first three fields. The common insert
	            // below then adds the new one, so a repeated T transaction replaces its earlier
	            // row instead of piling up.
	            sSQL.append("DELETE FROM trans WHERE transtype = 'T' ");
	            sSQL.append(" AND Field1 = " + Globals.addQuotes(asField1));
	            sSQL.append(" AND Field2 = " + Globals.addQuotes(asField2));
	            sSQL.append(" AND Field3 = " + Globals.addQuotes(asField3));
	            sSQL.append(";");

	            db.execSQL(sSQL.toString());
	            db.setTransactionSuccessful();
	            db.endTransaction();
	            db.close();
	         }
	         else if (asType.equals("@")) // Materials Survey
	         {
	            // Survey answers go to Materials_Survey only; the check after the backup step
	            // leaves them out of the trans table.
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

	         // The converted copies feed the backup line and the trans row; the table writes above
	         // used the raw values.
	         String convField1 = Globals.sConvertBadChars(asField1);
	         String convField2 = Globals.sConvertBadChars(asField2);
	         String convField3 = Globals.sConvertBadChars(asField3);
	         String convField4 = Globals.sConvertBadChars(asField4);
	         String convField5 = Globals.sConvertBadChars(asField5);
	         String convField6 = Globals.sConvertBadChars(asField6);
	         String convField7 = Globals.sConvertBadChars(asField7);
	         String convField8 = Globals.sConvertBadChars(asField8);
	         String convField9 = Globals.sConvertBadChars(asField9);
	         String convField10 = Globals.sConvertBadChars(asField10);
	         String convField11 = Globals.sConvertBadChars(asField11);

	         // The backup line's id is the current trans row count plus one
	         sSQL.setLength(0);
	         // The id is the trans row count plus one, read before this call's insert, so with 5
	         // rows the line starts with 6. That is the count the table reaches once the insert
	         // below runs.
	         sSQL.append(String.valueOf(Globals.getSingleValueLong(this, "SELECT COUNT(*) FROM trans") + 1) + "\t");
	         sSQL.append(asType + "\t");
	         sSQL.append(convField1 + "\t");
	         sSQL.append(convField2 + "\t");
	         sSQL.append(convField3 + "\t");
	         sSQL.append(convField4 + "\t");
	         sSQL.append(convField5 + "\t");
	         sSQL.append(convField6 + "\t");
	         sSQL.append(convField7 + "\t");
	         sSQL.append(convField8 + "\t");
	         sSQL.append(convField9 + "\t");
	         sSQL.append(convField10 + "\t");
	         sSQL.append(convField11 + "\r\n");
	         // The same line goes to both backup files. The "Z" and "@" types that skip the trans
	         // insert still get it.
	         Globals.saveDataToFile(this, "transbackup.txt", sSQL.toString(), true);
	         Log.v("saveDataToFile", "transbackup.txt");
	         Globals.saveDataToFile(this, "Completebackup.txt", sSQL.toString(), true);
	         Log.v("saveDataToFile", "Completebackup.txt");

	         // "Z" and "@" stop after the backup files; every other type, including ")", also gets
	         // a trans row.
	         if (!(asType.equals("Z")) && !(asType.equals("@")))
	         {
	            db = dbHelper.getWritableDatabase();
	            db.beginTransaction();

	            sSQL.setLength(0);
	            sSQL.append("INSERT INTO trans(transtype, Field1, Field2, Field3, Field4, Field5, Field6, Field7, Field8, Field9, Field10, Field11) VALUES(");
	            sSQL.append(Globals.addQuotes(asType) + ", ");
	            sSQL.append(Globals.addQuotes(convField1) + ", ");
	            sSQL.append(Globals.addQuotes(convField2) + ", ");
	            sSQL.append(Globals.addQuotes(convField3) + ", ");
	            sSQL.append(Globals.addQuotes(convField4) + ", ");
	            sSQL.append(Globals.addQuotes(convField5) + ", ");
	            sSQL.append(Globals.addQuotes(convField6) + ", ");
	            sSQL.append(Globals.addQuotes(convField7) + ", ");
	            sSQL.append(Globals.addQuotes(convField8) + ", ");
	            sSQL.append(Globals.addQuotes(convField9) + ", ");
	            sSQL.append(Globals.addQuotes(convField10) + ", ");
	            sSQL.append(Globals.addQuotes(convField11) + "); ");
	            db.execSQL(sSQL.toString());

	            db.setTransactionSuccessful();
	            db.endTransaction();
	            db.close();

	            // Time-in and time-out also record a GPS ('^') transaction
	            if (Globals.gbUseGPS)
	            {
	               // A second "^" row is written only when GPS is on, both coordinates are
	               // non-empty and asField3 is "I" or "O". Latitude takes the place of Field4 and
	               // longitude that of Field9.
	               if (!Globals.isNullOrEmpty(Globals.gGPSLat) && !Globals.isNullOrEmpty(Globals.gGPSLon))
	               {
	                  if ((convField3.equals("I")) || (convField3.equals("O")))
	                  {
	                     db = dbHelper.getWritableDatabase();
	                     db.beginTransaction();

	                     sSQL.setLength(0);
	                     sSQL.append("INSERT INTO trans(transtype, Field1, Field2, Field3, Field4, Field5, Field6, Field7, Field8, Field9, Field10, Field11) VALUES(");
	                     sSQL.append(Globals.addQuotes("^") + ", ");
	                     sSQL.append(Globals.addQuotes(convField1) + ", ");
	                     sSQL.append(Globals.addQuotes(convField2) + ", ");
	                     sSQL.append(Globals.addQuotes(convField3) + ", ");
	                     sSQL.append(Globals.addQuotes(Globals.gGPSLat) + ", ");
	                     sSQL.append(Globals.addQuotes(convField5) + ", ");
	                     sSQL.append(Globals.addQuotes(convField6) + ", ");
	                     sSQL.append(Globals.addQuotes(convField7) + ", ");
	                     sSQL.append(Globals.addQuotes(convField8) + ", ");
	                     sSQL.append(Globals.addQuotes(Globals.gGPSLon) + ", ");
	                     sSQL.append(Globals.addQuotes(convField10) + ", ");
	                     sSQL.append(Globals.addQuotes(convField11) + "); ");
	                     db.execSQL(sSQL.toString());

	                     db.setTransactionSuccessful();
	                     db.endTransaction();
	                     db.close();

	                     sSQL.setLength(0);
	                     // The count is read after the "^" insert, so no plus one is needed: it is
	                     // already that row's position.
	                     sSQL.append(String.valueOf(Globals.getSingleValueLong(this, "SELECT COUNT(*) FROM trans")) + "\t");
	                     sSQL.append("^\t");
	                     sSQL.append(convField1 + "\t");
	                     sSQL.append(convField2 + "\t");
	                     sSQL.append(convField3 + "\t");
	                     sSQL.append(Globals.gGPSLat + "\t");
	                     sSQL.append(convField5 + "\t");
	                     sSQL.append(convField6 + "\t");
	                     sSQL.append(convField7 + "\t");
	                     sSQL.append(convField8 + "\t");
	                     sSQL.append(Globals.gGPSLon + "\t");
	                     sSQL.append(convField10 + "\t");
	                     sSQL.append(convField11 + "\r\n");
	                     // Shows the saved coordinates briefly as feedback.
	                     Toast.makeText(this, "Saved GPS: "+Globals.gGPSLat+ "\n" + Globals.gGPSLon, Toast.LENGTH_SHORT).show();
	                     Globals.saveDataToFile(this, "transbackup.txt", sSQL.toString(), true);
	                     Log.v("saveDataToFile", "transbackup.txt");
	                     Globals.saveDataToFile(this, "Completebackup.txt", sSQL.toString(), true);
	                     Log.v("saveDataToFile", "Completebackup.txt");
	                  }
	               }
	            }
	         }
	      }
	      catch (Exception e)
	      {
	         // Any failure, such as a parse error or an SQL error, ends the call with false.
	         // Statements already committed by earlier blocks are not rolled back.
	         e.printStackTrace();
	         return false;
	      }

	      return true;
	   }
	   
	   /**
	    * The override does nothing, so Back cannot close this screen. It is left through Save, or
	    * through the remark button of a comment section, which finishes the activity.
	    */
	   @Override
	   public void onBackPressed()
	   {
	      // Back is disabled on this screen
	   }
	   
	   private void getPreferences()
	   {
	      // Both values come from the CurrentWorkOrder preferences. They become Field1 and Field7
	      // of every section's transaction, so onCreate reads them before any save can run.
	      sWorkOrder = Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder");
	      sDateTimeScheduled = Globals.getPreferenceString(CONTEXT, "DATETIME_SCHEDULED", "CurrentWorkOrder");
	   }
	   
	   private boolean isValidated()
	   {
	    // Checks the sections in screen order and stops at the first failure. That section's
	    // heading goes into the dialog and its remark field gets the focus, so only one problem is
	    // reported per press.
	    for (int i = 0; i < nMax; i++)
	    {
	     if (!dataSections[i].isValid())
	     {
	      showRequiredDialog(dataSections[i].getHeading());
	          dataSections[i].requestFocus();
	      return false;
	     }
	    }

	    return true;
	   }
	   
	   
	   @Override
	   protected void onActivityResult(int requestCode, int resultCode, Intent data)
	   {
	    // The result from RemarkCategories (code 12) is not read here. The picked text arrives
	    // through the CurrentWorkOrder preferences and is merged in onResume.
	    super.onActivityResult(requestCode, resultCode, data);
	   }
	   
	   @Override
	   protected void onCreate(Bundle savedInstanceState)
	   {
		  // The layout must be set before setupViews calls findViewById, and nMax must come from
		  // the headings first because setupViews sizes dataSections from it.
		  super.onCreate(savedInstanceState);
		  setContentView(R.layout.us_lawns_lmr);
		  Globals.validateData(CONTEXT);
		  getPreferences();

		  sectionHeadings = getResources().getStringArray(R.array.us_lawns_questions);
		  nMax = sectionHeadings.length;

		  setupViews();
	   }
	   
	   /*
	    * We have a flag that toggles whether to save preferences. The reason for this is because we want to allow our SaveLMR task to remove them by calling a
	    * clear(). Without this flag onPause() will execute after this operation and create them again if they don't already exist.
	    */
	   @SuppressLint("CommitPrefEdits")
	   @Override
	   protected void onPause()
	   {
	      // Each section writes its draft under keys built from its index ("i" for the choice,
	      // "is" for the remark) unless SaveLMR has already cleared them.
	      super.onPause();

	      if (bSavePreferences)
	      {
	       SharedPreferences sharedPref = getSharedPreferences("LMRReport", Context.MODE_PRIVATE);
	       SharedPreferences.Editor editor = sharedPref.edit();
	       
	       for (int i = 0; i < nMax; i++)
	        dataSections[i].saveState(editor, i);
	       
	       // commit() writes at once rather than in the background, so the draft is stored before
	       // the activity can be killed.
	       editor.commit();
	      }
	   }
	   
	   @Override
	   protected void onDestroy()
	   {
	    super.onDestroy();

	    // Dismissing here keeps the dialog's window from outliving the activity, for example on
	    // rotation.
	    if (adRequired != null && adRequired.isShowing()) adRequired.dismiss();
	   }
	   
	   @Override
	   protected void onRestoreInstanceState(Bundle savedInstanceState)
	   {
	    // This runs after onCreate, so the dialog is rebuilt on a fully set-up screen with the
	    // heading that was saved.
	    boolean adRequiredShowing = savedInstanceState.getBoolean(REQUIRED_DIALOG_SHOWING);
	    String sMessage = savedInstanceState.getString(REQUIRED_DIALOG_MESSAGE);
	       
	    if (adRequiredShowing) showRequiredDialog(sMessage);
	       
	    super.onRestoreInstanceState(savedInstanceState);
	   }
	   
	   @Override
	   protected void onResume()
	   {
	    super.onResume();

	       // Runs on every resume, including the first start with no drafts and each return from
	       // RemarkCategories, where a picked remark is merged in.
	       SharedPreferences sharedPref = getSharedPreferences("LMRReport", Context.MODE_PRIVATE);
	       
	       for(int i = 0; i < nMax; i++)
	        dataSections[i].restoreState(sharedPref, i);
	   }
	   
	   @Override
	   protected void onSaveInstanceState(Bundle outState)
	   {
	    // adRequired is null until the first validation failure, which counts as not showing.
	    boolean adRequiredShowing = (adRequired == null) ? false : adRequired.isShowing();
	       
	    outState.putBoolean(REQUIRED_DIALOG_SHOWING, adRequiredShowing);
	    outState.putString(REQUIRED_DIALOG_MESSAGE, sUnansweredHeading);
	       
	    super.onSaveInstanceState(outState);
	   }
	   
	   private void setupViews()
	   {
	    // Every section is built with an empty remark, so nothing is prefilled here; onResume
	    // fills them from the drafts.
	    dataSections  = new LMRDataSection[nMax];
	    
	    for (int i = 0; i < nMax; i++)
	    {
	     LinearLayout linLayout = (LinearLayout)findViewById(SECTION_IDS[i]);

	     // These three ids get free-text comment sections; every other id gets a yes/no section.
	     if (SECTION_IDS[i] == R.id.USLawnsLMR_irrigationAdvisory || SECTION_IDS[i] == R.id.USLawnsLMR_turfNotes || SECTION_IDS[i] == R.id.USLawnsLMR_nextWeek)
	      dataSections[i] = new LMRDataSectionComment(linLayout, sectionHeadings[i], SECTION_IDS[i], "");
	     else
	      dataSections[i] = new LMRDataSectionYesNo(linLayout, sectionHeadings[i], SECTION_IDS[i], "");
	    }
	    
	    btnSignature = (Button) findViewById(R.id.USLawnsLMR_btnSignature);
	 		btnSignature.setOnClickListener(new View.OnClickListener()
	 		{
	 			public void onClick(View v)
	 			{
	 			   String sType = "";
	 				String sSQL = "";

	 				// Counts "T" transactions for the current work order whose Field11 is 'LMR'
	 				// and whose Field6 contains '~'; the work order is read fresh from the
	 				// preferences.
	 				sSQL = "SELECT COUNT(*) FROM trans WHERE transtype = 'T' AND field1 = " + Globals.addQuotes(Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder")) + " AND field11 = 'LMR' AND field6 LIKE '%~%';";

	 				// Only a count of exactly 1 blocks a new capture; a count of 0, or of more
	 				// than 1, opens the entry screen.
	 				if (Globals.getSingleValueLong(CONTEXT, sSQL) == 1)
	 				{
	 					Toast.makeText(CONTEXT, "Signature already received for this work order.", Toast.LENGTH_LONG).show();
	 				}
	 				else
	 				{
	 				   sType = "Signature";

	 				   // The entry screen is told which screen called it and that a signature is
	 				   // wanted.
	 				   Intent i = new Intent(CONTEXT, Entry.class);
	 				   i.putExtra("sFrom", "USLawnsLMR");
	 				   i.putExtra("sType", sType);
	 				   
	 				   startActivity(i);	
	 				}
	 			}
	 		});
	 		
	 		btnSave = (Button) findViewById(R.id.USLawnsLMR_btnSave);
	 		btnSave.setOnClickListener(new View.OnClickListener()
	 		{
	 			public void onClick(View v)
	 			{
	 			 // SaveLMR starts only when every section passes; otherwise isValidated has
	 			 // already shown the dialog.
	 			 if (isValidated()) { new SaveLMR().execute(); }
	 			}
	 		});

	   }
	   
	   private void showRequiredDialog(String sHeading)
	   {
	    // Kept so that onSaveInstanceState can rebuild the same message after recreation.
	    sUnansweredHeading = sHeading;
	    adRequired = new AlertDialog.Builder(CONTEXT)
	           .setTitle("Required Fields")
	           .setMessage("You are required to fill out: " + sHeading + ".")
	           .setPositiveButton(getString(R.string.ok), null)
	           .create();
	       
	       adRequired.show();
	   }

	   /**
	    * Saves every section off the main thread, shows progress, and then clears the drafts and
	    * closes the screen.
	    */
	   private class SaveLMR extends AsyncTask<Void, Integer, Void>
	   {
	    @Override
	    protected Void doInBackground(Void... params)
	    {
	     for (int i = 0; i < nMax; i++)
	     {
	      // Progress is published before section i is saved, as i + 1, so with 18 sections the bar
	      // shows 1 through 18 against a maximum of nMax.
	      publishProgress(i + 1);
	      // Each section passes its own fields to addTrans as a ")" transaction.
	      dataSections[i].saveTransaction();
	     }

	     return null;
	    }
	    
	    @Override
	    protected void onPostExecute(Void result)
	    {
	     if (pdProgress != null && pdProgress.isShowing()) pdProgress.dismiss();
	        
	        SharedPreferences sharedPref = CONTEXT.getSharedPreferences("LMRReport", Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = sharedPref.edit();
	        // Removes every LMRReport key, so the next report starts empty.
	        editor.clear();
	        editor.commit();
	     
	        // Set after the clear and before finish(), so the onPause that finish() triggers
	        // writes nothing.
	        bSavePreferences = false;
	        
	        Intent returnIntent = new Intent();
	        returnIntent.putExtra("bCancel", false);
	        // Result code 12 with bCancel false tells the caller the report was saved.
	        setResult(12, returnIntent);
	        finish();
	    }
	    
	    @Override
	    protected void onPreExecute()
	    {
	     // Runs on the main thread before doInBackground. The dialog cannot be cancelled and uses
	     // a horizontal bar whose maximum is the section count.
	     pdProgress = new ProgressDialog(USLawnsLMR.this);
	     pdProgress.setCancelable(false);
	     pdProgress.setMax(nMax);
	     pdProgress.setIndeterminate(false);
	     pdProgress.setTitle("Saving");
	     pdProgress.setMessage("Please wait... saving...");
	     pdProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	     pdProgress.show();
	     
	     super.onPreExecute();
	    }
	    
	    @Override
	    protected void onProgressUpdate(Integer... values)
	    {
	     // values[0] is the 1-based number of the section being saved.
	     pdProgress.setProgress(values[0]);
	    }
	   }
	   
	   /**
	    * Shared state for one section: the heading, the remark field and button, and the question
	    * number. Subclasses decide validation, how drafts are stored, and what is recorded.
	    */
	   private abstract class LMRDataSection
	   {
	    protected EditText etRemark;
	    protected Button btnRemarks;
	    protected TextView tvHeading;
	    /**
	     * Question number from QuestionID: 1 to 18 for the listed ids, or 0 for any other id.
	     */
	    protected Integer intCount;

	    public LMRDataSection()
	    {
	     ;
	    }
	    
	    protected String getHeading()
	    {
	     return (tvHeading == null) ? "" : tvHeading.getText().toString().trim();
	    }

	    protected String getRemark()
	    {
	     // A hidden (GONE) remark counts as empty. Line breaks become '~' before trimming, so
	     // "cut\nedge " is returned as "cut~edge".
	     return (etRemark != null && etRemark.getVisibility() != View.GONE) ? etRemark.getText().toString().replace('\n', '~').trim() : "";
	    }

	    protected String getCount()
	    {
	     // An empty string when no number was assigned.
	     return (intCount == null) ? "" : intCount.toString();
	    }
	    
	    protected boolean isValid()
	    {
	     // The base rule passes when the remark field exists and is either hidden or non-empty.
	     // Both subclasses replace it.
	     return etRemark != null && (etRemark.getVisibility() != View.VISIBLE || etRemark.length() != 0);
	    }
	    
	    protected void requestFocus()
	    {
	     // Needs etRemark to have been found in the section's layout.
	     etRemark.requestFocus();
	    }

	    protected void setRemark(String sRemark)
	    {
	     etRemark.setText(sRemark);
	    }

	    protected abstract void saveTransaction();
	    protected abstract void saveState(SharedPreferences.Editor editor, int nIndex);
	    protected abstract void restoreState(SharedPreferences preferences, int nIndex);
	   }

	   private class LMRDataSectionComment extends LMRDataSection
	   {
	    public LMRDataSectionComment(LinearLayout linLayout, String sHeading, Integer nResId, String sRemarks)
	    {
	     // Comment sections use the etComment field, not etRemark.
	     tvHeading = (TextView)linLayout.findViewById(R.id.USLawnsLMR_tvHeading);
	     etRemark = (EditText)linLayout.findViewById(R.id.USLawnsLMR_etComment);
	     btnRemarks = (Button)linLayout.findViewById(R.id.USLawnsLMR_btnRemarks);

	     if (!sRemarks.isEmpty()) etRemark.setText(sRemarks);
	     // The remark button is always shown here, while yes/no sections show it only after a
	     // choice.
	     btnRemarks.setVisibility(View.VISIBLE);    
	     intCount = QuestionID(nResId);
	     tvHeading.setText(sHeading);
	     
	     btnRemarks.setOnClickListener(new View.OnClickListener()
	     {
	      public void onClick(View v)
	      {
	       // Clears any earlier pick and stores this section's question number, so that
	       // restoreState knows which section receives the text picked on the next screen.
	       Globals.setPreferenceString(CONTEXT, "REMARKS_PICKED", "", "CurrentWorkOrder");
	       Globals.setPreferenceString(CONTEXT, "USLAWNSLMRGROUPCOUNT", intCount.toString(), "CurrentWorkOrder");
	       
	       Intent i = new Intent(CONTEXT, RemarkCategories.class);
	           i.putExtra("From", "USLawnsLMR");
	       
	           // HasCategory tells RemarkCategories whether any remark categories exist.
	           if(Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM RemarkCats;") > 0)
	            i.putExtra("HasCategory", true);
	           else
	            i.putExtra("HasCategory", false);
	           
	           // Request code 12 is used, and the activity finishes right after. The draft
	           // survives because onPause still saves while bSavePreferences is true.
	           startActivityForResult(i, 12);

	           finish();
	      }
	     });
	    }
	    
	    @Override
	    protected boolean isValid()
	    {
	         // Only the next week section requires a comment
	         if (tvHeading.getText().toString().equalsIgnoreCase("Next Week's Plans or Comments"))
	         {
	            // The heading comes from the string array, so this rule follows the exact text,
	            // ignoring case. The other comment sections may be left empty.
	            return (Globals.isNullOrEmpty(getRemark())) ? false : true;
	         }
	         else
	         {
	   	      return true;
	         } 
	    }

	    @Override
	    protected void saveState(SharedPreferences.Editor editor, int nIndex)
	    {
	     // Only the remark is stored, under "<index>s", e.g. "16s".
	     editor.putString(String.valueOf(nIndex) + "s", getRemark());
	    }
	    
	    @Override
	    protected void restoreState(SharedPreferences preferences, int nIndex)
	    {
	  	    // A picked remark is taken only when both USLAWNSLMRGROUPCOUNT and REMARKS_PICKED are
	  	    // non-empty and the group count minus one equals this section's index. Otherwise the
	  	    // saved draft is loaded.
	  	    String sTempRemarks = "";
	  	    String sTemp = "";
	  	    int iRemarkCount = -1;

	  	    // Make sure the preferences are populated before they are parsed
	  	    if (Globals.getPreferenceString(CONTEXT, "USLAWNSLMRGROUPCOUNT", "CurrentWorkOrder") != null && (!Globals.getPreferenceString(CONTEXT, "USLAWNSLMRGROUPCOUNT", "CurrentWorkOrder").isEmpty()))
	  	       if (Globals.getPreferenceString(CONTEXT, "REMARKS_PICKED", "CurrentWorkOrder") != null && (!Globals.getPreferenceString(CONTEXT, "REMARKS_PICKED", "CurrentWorkOrder").isEmpty()))
	  	       {
	  	          // Safe to parse because the value was written from intCount.toString().
	  	          iRemarkCount = Integer.parseInt(Globals.getPreferenceString(CONTEXT, "USLAWNSLMRGROUPCOUNT", "CurrentWorkOrder"));
	  	          sTempRemarks = Globals.getPreferenceString(CONTEXT, "REMARKS_PICKED", "CurrentWorkOrder");
	  	       }

	  	       // Check whether the picked remark belongs to this section (based on the index of the question)
	  	       if (iRemarkCount != -1 && (iRemarkCount - 1) == nIndex)
	  	       {
	  	         // Append the picked remark to any remark already saved for this section
	  	         if (preferences.getString(String.valueOf(nIndex) + "s", "").isEmpty())
	  	         {
	  	            // With no saved draft, a picked "~Edged~Trimmed" loses its leading '~' and
	  	            // becomes "Edged Trimmed".
	  	            if (sTempRemarks.startsWith("~")) sTempRemarks = sTempRemarks.replaceFirst("~", "");
	  	            
	  	            sTempRemarks = sTempRemarks.replaceAll("~", " ").replaceAll("\n", " ");
	  	         }
	  	         else
	  	         {
	  	            // With a saved draft, the pick is appended before cleaning: "Mowed" plus
	  	            // "~Edged" gives "Mowed~Edged" and then "Mowed Edged".
	  	            sTemp = preferences.getString(String.valueOf(nIndex) + "s", "") + sTempRemarks;
	  	            
	  	            if (sTemp.startsWith("~")) sTemp = sTemp.replaceFirst("~", "");
	  	            
	  	            sTemp = sTemp.replaceAll("~", " ").replaceAll("\n", " ");
	  	            
	  	            sTempRemarks = sTemp;
	  	         }
	  	         
	  	         if (sTempRemarks.startsWith("\n")) sTempRemarks = sTempRemarks.replaceFirst("\n", "");
	  	         // Clearing the pick makes the merge happen once; later resumes load the saved
	  	         // draft instead.
	  	         Globals.setPreferenceString(CONTEXT, "REMARKS_PICKED", "", "CurrentWorkOrder");
	  	       }
	  	       else
	  	       {
	  	         // The normal path loads the saved draft and turns '~' and line breaks into
	  	         // spaces.
	  	         sTempRemarks = preferences.getString(String.valueOf(nIndex) + "s", "");
	  	         if (!sTempRemarks.isEmpty())
	  	         {
	  	            if (sTempRemarks.startsWith("\n")) sTempRemarks = sTempRemarks.replaceFirst("\n", "");
	  	            if (sTempRemarks.startsWith("~")) sTempRemarks = sTempRemarks.replaceFirst("~", "");
	  	            sTempRemarks = sTempRemarks.replaceAll("~", " ").replaceAll("\n", " ");
	  	         }
	  	       }    
	       // The result is set even when empty, so a section with no draft is cleared.
	       setRemark(sTempRemarks);

	    }
	    
	    @Override
	    protected void saveTransaction()
	    {
	     // A comment section is recorded only when its remark is non-empty. Field3 is blank,
	     // Field4 holds the question number and Field6 the remark.
	     if(!Globals.isNullOrEmpty(getRemark())) addTrans(
	      ")",
	      sWorkOrder,
	      getHeading(),
	      "",
	      getCount(),
	      "",
	      getRemark(),
	      sDateTimeScheduled,
	      "",
	      "",
	      "",
	      "",
	      false,
	      false
	     );
	    }
	   }
	   
	   private class LMRDataSectionYesNo extends LMRDataSection
	   {
	    private final RadioGroup rgYesNo;
	    
	    private final RadioGroup.OnCheckedChangeListener listener = new RadioGroup.OnCheckedChangeListener()
	    {
	     public void onCheckedChanged(RadioGroup rgYesNo, int nCheckedId)
	     {
	      // A Yes or No choice reveals the remark field and its button and moves the focus there.
	      if (nCheckedId == R.id.USLawnsLMR_rdoYes || nCheckedId == R.id.USLawnsLMR_rdoNo)
	      {
	       btnRemarks.setVisibility(View.VISIBLE);
	       etRemark.setVisibility(View.VISIBLE);
	       etRemark.requestFocus();
	      }
	      else
	      {
	       // With no choice (e.g. after check(-1)) the remark is hidden, and getRemark then
	       // returns "".
	       btnRemarks.setVisibility(View.GONE);
	       etRemark.setVisibility(View.GONE);
	      }
	     }
	    };

	    public LMRDataSectionYesNo(LinearLayout linLayout, String sHeading, Integer nResId, String sRemarks)
	    {
	     rgYesNo = (RadioGroup)linLayout.findViewById(R.id.USLawnsLMR_rgYesNo);
	     tvHeading = (TextView)linLayout.findViewById(R.id.USLawnsLMR_tvHeading);
	     etRemark = (EditText)linLayout.findViewById(R.id.USLawnsLMR_etRemark);
	     btnRemarks = (Button)linLayout.findViewById(R.id.USLawnsLMR_btnRemarks);
	     
	     if (!sRemarks.isEmpty()) etRemark.setText(sRemarks);
	     intCount = QuestionID(nResId);
	     tvHeading.setText(sHeading);
	     
	     rgYesNo.setOnCheckedChangeListener(listener);
	     
	     // Unlike the comment section, this button leaves the activity open after launching
	     // RemarkCategories.
	     btnRemarks.setOnClickListener(new View.OnClickListener()
	     {
	      public void onClick(View v)
	      {
	       Globals.setPreferenceString(CONTEXT, "REMARKS_PICKED", "", "CurrentWorkOrder");
	       Globals.setPreferenceString(CONTEXT, "USLAWNSLMRGROUPCOUNT", intCount.toString(), "CurrentWorkOrder");
	       
	       Intent i = new Intent(CONTEXT, RemarkCategories.class);
	           i.putExtra("From", "USLawnsLMR");
	       
	           if(Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM RemarkCats;") > 0)
	            i.putExtra("HasCategory", true);
	           else
	            i.putExtra("HasCategory", false);
	           
	           startActivityForResult(i, 12);
	      }
	     });
	    }
	    
	    public int getCheckedId()
	    {
	     // Returns -1 when nothing is selected or there is no radio group; saveState stores this
	     // value.
	     return (rgYesNo == null) ? -1 : rgYesNo.getCheckedRadioButtonId();
	    }
	    
	    public String getCheckedStatus()
	    {
	     // Anything other than Yes maps to "N", including no choice; isValid makes sure a choice
	     // exists before saving.
	     return (rgYesNo.getCheckedRadioButtonId() == R.id.USLawnsLMR_rdoYes) ? "Y" : "N";  
	    }
	    
	    @Override
	    protected boolean isValid()
	    {
 	     // A yes/no section needs only a choice; its remark may be left empty.
 	     return (rgYesNo.getCheckedRadioButtonId() == -1) ? false : true;
	    }
	    
	    public void setChecked(int nResId)
	    {
	     rgYesNo.check(nResId);
	    }
	    
	    @Override
	    protected void saveState(SharedPreferences.Editor editor, int nIndex)
	    {
	     // The choice is stored under "<index>" and the remark under "<index>s", e.g. "0" and
	     // "0s".
	     editor.putInt(String.valueOf(nIndex), getCheckedId());
	     editor.putString(String.valueOf(nIndex) + "s", getRemark());
	    }
	    
	    @Override
	    protected void restoreState(SharedPreferences preferences, int nIndex)
	    {
  	    String sTempRemarks = "";
  	    String sTemp = "";
  	    int iRemarkCount = -1;

  	    // Make sure the preferences are populated before they are parsed
  	    if (Globals.getPreferenceString(CONTEXT, "USLAWNSLMRGROUPCOUNT", "CurrentWorkOrder") != null && (!Globals.getPreferenceString(CONTEXT, "USLAWNSLMRGROUPCOUNT", "CurrentWorkOrder").isEmpty()))
  	       if (Globals.getPreferenceString(CONTEXT, "REMARKS_PICKED", "CurrentWorkOrder") != null && (!Globals.getPreferenceString(CONTEXT, "REMARKS_PICKED", "CurrentWorkOrder").isEmpty()))
  	       {
  	          // The merge rules are the same as in the comment section: the picked text goes only
  	          // to the section whose index is the group count minus one.
  	          iRemarkCount = Integer.parseInt(Globals.getPreferenceString(CONTEXT, "USLAWNSLMRGROUPCOUNT", "CurrentWorkOrder"));
  	          sTempRemarks = Globals.getPreferenceString(CONTEXT, "REMARKS_PICKED", "CurrentWorkOrder");
  	       }

  	       // Check whether the picked remark belongs to this section (based on the index of the question)
  	       if (iRemarkCount != -1 && (iRemarkCount - 1) == nIndex)
  	       {
  	         // Append the picked remark to any remark already saved for this section
  	         if (preferences.getString(String.valueOf(nIndex) + "s", "").isEmpty())
  	         {
  	            if (sTempRemarks.startsWith("~")) sTempRemarks = sTempRemarks.replaceFirst("~", "");
  	            
  	            sTempRemarks = sTempRemarks.replaceAll("~", " ").replaceAll("\n", " ");
  	         }
  	         else
  	         {
  	            sTemp = preferences.getString(String.valueOf(nIndex) + "s", "") + sTempRemarks;
  	            
  	            if (sTemp.startsWith("~")) sTemp = sTemp.replaceFirst("~", "");
  	            
  	            sTemp = sTemp.replaceAll("~", " ").replaceAll("\n", " ");
  	            
  	            sTempRemarks = sTemp;
  	         }
  	         
  	         if (sTempRemarks.startsWith("\n")) sTempRemarks = sTempRemarks.replaceFirst("\n", "");
  	         Globals.setPreferenceString(CONTEXT, "REMARKS_PICKED", "", "CurrentWorkOrder");
  	       }
  	       else
  	       {
  	         sTempRemarks = preferences.getString(String.valueOf(nIndex) + "s", "");
  	         if (!sTempRemarks.isEmpty())
  	         {
  	            if (sTempRemarks.startsWith("\n")) sTempRemarks = sTempRemarks.replaceFirst("\n", "");
  	            if (sTempRemarks.startsWith("~")) sTempRemarks = sTempRemarks.replaceFirst("~", "");
  	            sTempRemarks = sTempRemarks.replaceAll("~", " ").replaceAll("\n", " ");
  	         }
  	       }
	       
	       // The remark is set before the choice. With no saved choice, setChecked(-1) clears the
	       // group, and the listener hides the remark field again.
	       setRemark(sTempRemarks);	       
	       setChecked(preferences.getInt(String.valueOf(nIndex), -1));
	    }
	    
	    @Override
	    protected void saveTransaction()
	    {
	     // Every yes/no section is recorded whatever its remark, with Field3 "Y" or "N", Field4
	     // the question number, Field6 the remark and Field7 the scheduled time.
	     addTrans(
	         ")",
	         sWorkOrder,
	         getHeading(),
	         getCheckedStatus(),
	         getCount(),
	         "",
	         getRemark(),
	         sDateTimeScheduled,
	         "",
	         "",
	         "",
	         "",
	         false,
	         false
	     );
	    }
	   }

}
