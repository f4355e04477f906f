/*
 * Hosts a screen with one free-text box whose saved text goes to a different place depending on
 * the "From" and "Type" extras: work-order remarks, notes, user-defined fields and their
 * sub-lines, crew time entries, estimate remarks, asset data, a survey-grid cell, or the reason
 * for an incomplete work order. onCreate reads the extras and the current work order's
 * preferences, then the OK button hands off to one of the do* handlers. Most handlers write to the
 * local SQLite tables and then call addTrans. addTrans appends a tab-separated line to two backup
 * files and a row to the trans table. Remarks picked on another screen come back through the
 * REMARKS_PICKED preference in onNewIntent.
 */
package com.telvodor.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The activity's fields are shared by all handlers: getExtras fills them once from the launching
 * intent, and onCreate adds the scheduled time, customer and service ID of the current work order.
 */
public class RemarksEntry extends HSActivity {

	/**
	 * Holds the activity itself so anonymous listeners and helper calls can pass a Context without
	 * qualifying RemarksEntry.this.
	 */
	private final Context CONTEXT = this;

    /**
     * One map per crew member, with keys "asType" and "asField1" to "asField10", read by doTimes
     * when the current work order is "0".
     */
    private ArrayList<HashMap<String, String>> crewData;

	private EditText etEntry = null;
	private Button btnRemarks = null;
	private Button btnBack = null;
	private Button btnOK = null;
	
	/**
	 * Set by the text watcher on any edit after onCreate has loaded the initial text;
	 * onBackPressed uses it to decide whether to offer saving.
	 */
	private boolean bDataChanged = false;
	/**
	 * True when RemarkCategories rows exist; it is passed to the picker as the "HasCategory"
	 * extra.
	 */
	private boolean bUseCats = false;

	/**
	 * Selects the OK-button handler; sType refines it for "WODetail", "AssetLines" and
	 * "WorkOrderStatus".
	 */
	private String sFrom = "";
	private String sSubLine = "";
	/**
	 * Starting text from the intent, never null; "~" marks line breaks in it. doAssetLines and
	 * doAssetRemarks compare the edited text with it to skip writes when nothing changed.
	 */
	private String sText = "";
	private String sTitle = "";
	private String sType = "";
	private String sUDNumber = "";

    /**
     * Asset type and data numbers from the intent; together with asField1 they key the
     * ContactAssetData row edited by doAssetLines.
     */
    private String sTypeNum;
    private String sDataNum;
    /**
     * Row index handed back unchanged to the caller in doSurveyGrid's result; -1 when the intent
     * did not supply one.
     */
    private int nPosition;

    /**
     * Built in onCreate from the server, port and service ID stored in the IniFile preferences;
     * doIncomplete uses it to send the "I" dispatch flag.
     */
    private DatabaseWebService g_webService = null;

    /**
     * Copied from the current work order's preferences in onCreate and passed as field7 of most
     * transactions written here.
     */
    private String sDateTimeScheduled = "";
    private String sCustID = "";
    private String sServiceID = "";

	/**
	 * Transaction fields supplied by the caller for time entries. doTimes may overwrite them,
	 * either per crew member or when it picks a helper flag for asField9.
	 */
	public String asType = "";
    public String asField1 = "";
    public String asField2 = "";
    public String asField3 = "";
    public String asField4 = "";
    public String asField5 = "";
    public String asField6 = "";
    public String asField7 = "";
    public String asField8 = "";
    public String asField9 = "";
    public String asField10 = "";
    public String asField11 = "";

	public boolean m_bFromPause = false;

    /**
     * Holds state that must survive a configuration change, at present the "incomplete remark
     * required" dialog; onCreate reuses the instance returned by getLastNonConfigurationInstance
     * when one exists.
     */
    private SaveSettings saveSettings = null;


	/**
	 * Applies one transaction to the local tables according to asType, then records it. The
	 * parameters shadow the public fields of the same names, so only the arguments are used here.
	 * The steps are: type-specific table changes; then a backup line for every type; then a trans
	 * row for every type except "Z" and "@". Each statement opens its own database and transaction
	 * and closes it before the next one. Returns false when the one-time-in check blocks a time-in
	 * or when anything throws, and true otherwise.
	 */
	private boolean addTrans(final String asType,
                             final String asField1,
                             final String asField2,
                             final String asField3,
                             final String asField4,
                             final String asField5,
                             final String asField6,
                             final String asField7,
                             final String asField8,
                             final String asField9,
                             final String asField10,
                             String asField11,
                             final boolean abForceOut,
                             final boolean bFromPause) {

		try {
			StringBuilder sSQL = new StringBuilder();
			DBHelper dbHelper = new DBHelper(CONTEXT);
			SQLiteDatabase db;
			// "S" is a time entry: asField2 is the crew ID, asField3 the status ("I" in, "O" out),
			// and asField1 the work order.
			if (asType.equals("S")) {
				if (asField3.equals("I")) {
					// A time-in is refused when one-time-in is "Y" and the call is not forced: if
					// the crew member has any crewtime row whose pause_flag is not 'P', nothing is
					// written.
					if ((!abForceOut) && (Globals.gsOneTimeIn.equals("Y"))) {
						sSQL.append("SELECT COUNT(*) FROM crewtime WHERE crew_id = " + Globals.addQuotes(asField2) + " AND pause_flag <> 'P';");
						if (Globals.getSingleValueLong(CONTEXT, sSQL.toString()) > 0) {
							sSQL.setLength(0);
							sSQL.append("SELECT employee_description FROM employees WHERE employee_id = " + Globals.addQuotes(asField2) + ";");
							// The warning names the employee found in the employees table. Nothing
							// is written, and the caller gets false.
							new AlertDialog.Builder(CONTEXT)
							.setTitle("Warning!")
							.setMessage(Globals.getSingleValueString(sSQL.toString()) + " is already timed into another work order. Please time them out of that work order before continuing.")
							.setPositiveButton(android.R.string.ok, null)
							.show();
							return false;
						}
					}
					// If no work order, show Admin Time entry
					if (Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder").equals("0") && Globals.gbRemarksOpt && !abForceOut) {
						Intent i = new Intent();
						i.setClass(CONTEXT, RemarksEntry.class);
						i.putExtra("Title", "Admin Time Reason");
						i.putExtra("Text", Globals.getPreferenceString(CONTEXT, "FIELD_REMARKS", "CurrentWorkOrder"));
						i.putExtra("From", "Times");
						i.putExtra("Type", "Remarks");
						startActivity(i);
						// asField11 (the reason) takes Globals.gsEntry unless that holds the
						// "ENTRY CANCELLED" marker or only whitespace, in which case the reason is
						// empty.
						if (Globals.gsEntry.equals("ENTRY CANCELLED") || Globals.gsEntry.trim().equals("")) {
							asField11 = "";
                        } else {
							asField11 = Globals.gsEntry;
                        }
					}
				} else if (asField3.equals("O")) {
					// On a time-out, open crewtime rows matching wo_id = asField2 are removed.
					// This is skipped when the call comes from a pause.
					if (!bFromPause) {
						db = dbHelper.getWritableDatabase();
						db.beginTransaction();
						// For work order "0" (admin time) only rows whose admin_type equals the
						// current SERVICE_ID are deleted, so other admin entries for the same key
						// survive.
						if (asField1.equals("0")) {
							db.execSQL("DELETE FROM crewtime WHERE wo_id = " + Globals.addQuotes(asField2) + " AND admin_type = " + Globals.addQuotes(Globals.getPreferenceString(CONTEXT, "SERVICE_ID", "CurrentWorkOrder")) + ";");
						} else {
							db.execSQL("DELETE FROM crewtime WHERE wo_id = " + Globals.addQuotes(asField2) + ";");
						}
						db.setTransactionSuccessful();
						db.endTransaction();
						db.close();
					}
				}
				// Only "I" and "O" statuses produce a times row. Other statuses, such as the "S"
				// sent by doIncomplete, reach the backup files and trans only.
				if (asField3.equals("I") || asField3.equals("O")) {
					db = dbHelper.getWritableDatabase();
					db.beginTransaction();
					sSQL.setLength(0);
					// Column mapping: work_order=field1, datetime_scheduled=field7,
					// crew_id=field2, status_id=field3, datetime_stamp=field5,
					// work_category=field6, helper_flag=field9. Both dates are reformatted with
					// sFormatYYYY. previous_history is fixed at 'N', and lat and lon are left
					// empty.
					sSQL.append("INSERT INTO times (work_order, datetime_scheduled, crew_id, status_id, datetime_stamp, work_category, helper_flag, previous_history, lat, lon) VALUES(");
					sSQL.append(Globals.addQuotes(asField1) + ", ");
					sSQL.append(Globals.addQuotes(Globals.sFormatYYYY(CONTEXT, asField7, true, true)) + ", ");
					sSQL.append(Globals.addQuotes(asField2) + ", ");
					sSQL.append(Globals.addQuotes(asField3) + ", ");
					sSQL.append(Globals.addQuotes(Globals.sFormatYYYY(CONTEXT, asField5, true, true)) + ", ");
					sSQL.append(Globals.addQuotes(asField6) + ", ");
					sSQL.append(Globals.addQuotes(asField9) + ", ");
					sSQL.append("'N', ");
					sSQL.append("'', ");
					sSQL.append("'');");
					db.execSQL(sSQL.toString());
					db.setTransactionSuccessful();
					db.endTransaction();
					db.close();
				}
			} else if (asType.equals("R")) {	// Remarks
				// "R" stores asField6 as the field remarks of the work order held in the
				// WORK_ORDER preference, not of asField1.
				db = dbHelper.getWritableDatabase();
				db.beginTransaction();
				sSQL.setLength(0);
				sSQL.append("UPDATE WorkOrders SET field_remarks = " + Globals.addQuotes(asField6));
				sSQL.append(" WHERE work_order = " + Globals.addQuotes(Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder")) + ";");
				db.execSQL(sSQL.toString());
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
				
			} else if (asType.equals("O")) {	// PO Number
				db = dbHelper.getWritableDatabase();
				db.beginTransaction();
				sSQL.setLength(0);
				sSQL.append("UPDATE WorkOrders SET po_number = " + Globals.addQuotes(asField4));
				sSQL.append(" WHERE work_order = " + Globals.addQuotes(Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder")) + ";");
				db.execSQL(sSQL.toString());
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
				
			} else if (asType.equals("B")) { 	// Billing Code
				// The service description is read before the database is opened for writing, so it
				// can be copied into both the WorkOrders row and the preferences.
				String sDesc = Globals.getSingleValueString("SELECT service_desc FROM services WHERE service_id = " + Globals.addQuotes(asField4));
				db = dbHelper.getWritableDatabase();
				db.beginTransaction();
				sSQL.setLength(0);
				sSQL.append("UPDATE WorkOrders SET service_id = " + Globals.addQuotes(asField4));
				sSQL.append(" , service_description = " + Globals.addQuotes(sDesc));
				sSQL.append(" WHERE work_order = " + Globals.addQuotes(Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder")) + ";");
				db.execSQL(sSQL.toString());
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
				// Mirrors the new billing code into the current work order's preferences so values
				// such as sServiceID read later match the table.
				Globals.setPreferenceString(CONTEXT, "SERVICE_ID", asField4, "CurrentWorkOrder");
				Globals.setPreferenceString(CONTEXT, "SERVICE_DESCRIPTION", sDesc, "CurrentWorkOrder");
				
			} else if (asType.equals("T")) {
				db = dbHelper.getWritableDatabase();
				db.beginTransaction();
				sSQL.setLength(0);
				// "T" deletes earlier trans rows of type T with the same first three fields, so
				// the trans insert below leaves a single copy of that answer.
				sSQL.append("DELETE FROM trans WHERE transtype = 'T' ");
				sSQL.append(" AND field1 = " + Globals.addQuotes(asField1));
				sSQL.append(" AND field2 = " + Globals.addQuotes(asField2));
				sSQL.append(" AND field3 = " + Globals.addQuotes(asField3) + ";");
				db.execSQL(sSQL.toString());
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
				
			} else if (asType.equals("@")) {	// Parts Entry
				// "@" inserts a Materials_Survey row from asField1 to asField10 in column order.
				// It is not added to trans later.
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
			// Write the transaction to the backup files, then record it in the trans table
			final String sField1 = Globals.sConvertBadChars(asField1);
			final String sField2 = Globals.sConvertBadChars(asField2);
			final String sField3 = Globals.sConvertBadChars(asField3);
			final String sField4 = Globals.sConvertBadChars(asField4);
			final String sField5 = Globals.sConvertBadChars(asField5);
			final String sField6 = Globals.sConvertBadChars(asField6);
			final String sField7 = Globals.sConvertBadChars(asField7);
			final String sField8 = Globals.sConvertBadChars(asField8);
			final String sField9 = Globals.sConvertBadChars(asField9);
			final String sField10 = Globals.sConvertBadChars(asField10);
			// asField11 is reassigned after conversion because the trans insert and the backup
			// line both use the converted value.
			asField11 = Globals.sConvertBadChars(asField11);
			sSQL.setLength(0);
			// The line number is one more than the current trans row count. For example, with 4
			// rows the line starts "5\t", followed by type, eleven fields, tabs and CRLF. Because
			// "Z" and "@" never reach trans, they do not advance the count.
			sSQL.append(String.valueOf((Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM trans") + 1)) + "\t");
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
			sSQL.append(asField11 + "\r\n");
			// The same line is appended to both transbackup.txt and Completebackup.txt before the
			// trans insert, so the files still hold a transaction if that insert fails.
			Globals.saveDataToFile(CONTEXT, "transbackup.txt", sSQL.toString(), true);
			Log.v("saveDataToFile","transbackup.txt");
			Globals.saveDataToFile(CONTEXT,"Completebackup.txt", sSQL.toString(), true);
			Log.v("saveDataToFile","Completebackup.txt");
			// "Z" and "@" stop at the backup files; every other type, including ones with no table
			// step above such as "H", "J", "N", "U" and "Y", gets a trans row.
			if (asType.equals("Z") || asType.equals("@")) {	// Don't put this in trans
				return true;
			} else {
				db = dbHelper.getWritableDatabase();
				db.beginTransaction();
				sSQL.setLength(0);
				sSQL.append("INSERT INTO trans(transtype, field1, field2, field3, field4, field5, field6, field7, field8, field9, field10, field11) VALUES(");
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
				sSQL.append(Globals.addQuotes(asField11) + "); ");
				db.execSQL(sSQL.toString());
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Decides whether the incomplete-survey screen must be shown before the work order is closed
	 * as incomplete. True means carry on, because no survey is configured, it is already answered,
	 * or it does not exist. False means a survey screen was started or an error occurred.
	 */
	private boolean checkIncompleteSurvey(final String aPMSurvey) {
		try {
			boolean bResult = true;
			String sSurvey = "";
			// With an empty argument, the survey number is the current service's incomplete_survey
			// value. A non-numeric value or a value of zero or less means none is set up.
			if (Globals.isNullOrEmpty(aPMSurvey)) {
				// First see if a survey is set up
				sSurvey = Globals.getSingleValueString("SELECT incomplete_survey FROM Services WHERE service_id = " + Globals.addQuotes(sServiceID) + ";");
				if(!Globals.isNumeric(sSurvey) || Integer.parseInt(sSurvey) <= 0) {
					return bResult;
				}
				// A survey counts as answered when trans holds a T row for this work order and
				// survey whose field11 is 'INCOMPLETE'.
				if (Globals.getSingleValueLong(CONTEXT,"SELECT COUNT(*) FROM trans WHERE transtype = 'T' AND CAST(Field11 AS NATIONAL VARYING CHARACTER(256)) = 'INCOMPLETE' AND Field1 = " 
						+ Globals.addQuotes(Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder")) + " AND Field2 = " + sSurvey) > 0) {
					return bResult;
				}	// This has already been answered
				if (Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM Survey WHERE survey_id = " + sSurvey) < 1) {
					return bResult;
				}	// Survey not found, don't continue
			}
			// The Globals.gbSurveyGrid setting chooses between the grid view and the
			// question-by-question view, and the extras are named differently for each. Either way
			// the caller is told to stop, because the survey screen now owns the flow.
			if(Globals.gbSurveyGrid) {
				Intent i = new Intent(CONTEXT, SurveyGrid.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_SINGLE_TOP);
				i.putExtra("sFrom", "Incomplete");
				i.putExtra("SurveyNumber", Integer.parseInt(sSurvey));
				startActivity(i);
				bResult = false;
			}else{
				Intent i = new Intent(CONTEXT, SurveyQuestion.class);
				i.putExtra("id",Integer.parseInt(sSurvey));
				i.putExtra("from", "Incomplete");
				startActivity(i);
				bResult = false;
			}
			return bResult;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Saves an edited asset data value: one trailing "~" is stripped, and the value is written
	 * only if it differs from the starting text. The row keyed by asField1, TypeNum and DataNum is
	 * updated if it exists and inserted otherwise. An "H" transaction then carries the trimmed
	 * value.
	 */
	private void doAssetLines() {
		SQLiteDatabase db = new DBHelper(CONTEXT).getWritableDatabase();
		try {
			// "~" is the line marker used in stored text. For example "Serial 123~" becomes
			// "Serial 123" before the comparison and the save.
			if (etEntry.getText().toString().endsWith("~")) {
				etEntry.setText(etEntry.getText().toString().substring(0, etEntry.length() - 1));
			}
			if (!etEntry.getText().toString().equals(sText)) {
                StringBuilder sSQL = new StringBuilder();
                sSQL.append(" SELECT COUNT(*) FROM ContactAssetData WHERE asset_ident = ?");
                sSQL.append(" AND TypeNum = ?");
                sSQL.append(" AND DataNum = ?");
                String[] saArgs = new String[] { asField1, sTypeNum, sDataNum };
                // The count query and both writes share the same three arguments, asset_ident,
                // TypeNum and DataNum, bound in that order.
                if(DatabaseUtils.longForQuery(db, sSQL.toString(), saArgs) > 0) {
                    db.beginTransaction();
                    StringBuilder sSQLWhere = new StringBuilder();
                    sSQLWhere.append(" asset_ident = ?");
                    sSQLWhere.append(" AND TypeNum = ?");
                    sSQLWhere.append(" AND DataNUm = ?");
                    ContentValues cv = new ContentValues();
                    cv.put("Asset_Data", etEntry.getText().toString().trim());
                    db.update("ContactAssetData", cv, sSQLWhere.toString(), saArgs);
                    db.setTransactionSuccessful();
                    db.endTransaction();
                } else {
                    db.beginTransaction();
                    ContentValues cv = new ContentValues();
                    cv.put("asset_ident", asField1);
                    cv.put("TypeNum", sTypeNum);
                    cv.put("DataNum", sDataNum);
                    cv.put("Asset_Data", etEntry.getText().toString().trim());
                    db.insert("ContactAssetData", null, cv);
                    db.setTransactionSuccessful();
                    db.endTransaction();
                }
                // The "H" transaction records work order, asset, type number, data number,
                // timestamp and the trimmed value in fields 1 to 6; field7 is the scheduled time.
                addTrans("H",
                        Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"),
                        asField1,
                        sTypeNum,
                        sDataNum,
                        Globals.getCurrentDateTime(true, true),
                        etEntry.getText().toString().trim(),
                        sDateTimeScheduled,
                        "",
                        "",
                        "",
                        "",
                        false,
                        false);
            }
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null && db.isOpen()) {
				db.close();
            }
		}
	}

	/**
	 * Saves asset-screen remarks as the work order's field remarks, but only when the text differs
	 * from what the screen opened with. It stores the trimmed text in FIELD_REMARKS and sends it
	 * as an "R" transaction, which also updates WorkOrders.
	 */
	private void doAssetRemarks() {
		try {
			if (!etEntry.getText().toString().equals(sText)) {
                Globals.setPreferenceString(CONTEXT,
                        "FIELD_REMARKS",
                        etEntry.getText().toString().trim(),
                        "CurrentWorkOrder");
                addTrans("R",
                        Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"),
						"",
						"",
						"",
                        Globals.getCurrentDateTime(true, true),
                        etEntry.getText().toString().trim(),
						sDateTimeScheduled,
						"",
						"",
						"",
						"",
						false,
						false);
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void doComplete() {

	}

	/**
	 * Stores the text as ESTIMATE_REMARKS and copies that preference into WorkOrders.est_remarks
	 * for the current work order. The preference is written first because the UPDATE reads its
	 * value back from it.
	 */
	private void doEstimate() {
		DBHelper dbHelper = new DBHelper(CONTEXT);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			Globals.setPreferenceString(CONTEXT, "ESTIMATE_REMARKS", etEntry.getText().toString(), "CurrentWorkOrder");
            db.beginTransaction();
            StringBuilder sSQL = new StringBuilder();
            sSQL.setLength(0);
            sSQL.append(" UPDATE WorkOrders SET est_remarks = " + Globals.addQuotes(Globals.getPreferenceString(CONTEXT, "ESTIMATE_REMARKS", "CurrentWorkOrder")));
            sSQL.append(" WHERE work_order = " + Globals.addQuotes(Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder")));
            db.execSQL(sSQL.toString());
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null && db.isOpen()) {
				db.close();
            }
		}
	}
	
	/**
	 * Marks the current work order incomplete. First it drops a single LMR trans row whose field6
	 * holds "~", and only when exactly one such row exists. processInc then checks the required
	 * remark. If that passes, an "N" transaction records the remark, and the pending-survey check
	 * decides whether to close out now.
	 */
	private void doIncomplete() {
		try {
            if(Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM trans WHERE transtype = 'T' AND field1 = " + Globals.addQuotes(Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder")) + " AND field11 = 'LMR' AND field6 LIKE '%~%';") == 1) {
                DBHelper dbHelper = new DBHelper(RemarksEntry.this);
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                db.beginTransaction();
                db.execSQL("DELETE FROM trans WHERE transtype = 'T' AND field1 = " + Globals.addQuotes(Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder")) + " AND field11 = 'LMR' AND field6 LIKE '%~%';");
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
            }
            // When processInc returns false, nothing more happens here; its dialog stays in
            // saveSettings, so the OK handler leaves the screen open for the remark.
            if (processInc()) {
                addTrans("N",
                        Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"),
                        "", "", "",
                        Globals.getCurrentDateTime(true, true),
                        etEntry.getText().toString().trim(),
                        sDateTimeScheduled,
                        "",
                        "",
                        "",
                        "",
                        false,
                        false);
                // Only when no survey is pending: every crew member is timed out, an "S"
                // transaction with status "S" is written, and the status is set to "I" locally and
                // on the server. Then WOList is opened.
                if (checkIncompleteSurvey("")) {
                    Globals.timeOutAll(CONTEXT);
                    addTrans("S",
                            Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"),
                            "",
                            "S",
                            "",
                            Globals.getCurrentDateTime(true, true),
                            "",
                            sDateTimeScheduled,
                            "",
                            "",
                            "",
                            "",
                            false,
                            false);
                    Globals.update_WO_Status(CONTEXT, "I");
                    g_webService.sendDispatchFlag(CONTEXT, "I");
                    Intent i = new Intent(CONTEXT, WOList.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(i);
                    // With the incomplete-signature setting on, Complete is opened on top of
                    // WOList with from="RemarksEntry". Otherwise this screen simply finishes.
                    if (Globals.gbIncompleteSig) {
                        Intent i2 = new Intent(CONTEXT, Complete.class);
                        i2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        i2.putExtra("from", "RemarksEntry");
                        startActivity(i2);
                    } else {
                        finish();
                    }
                }
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Saves work-order remarks. The preference keeps real newlines, while the "R" transaction's
	 * field6 has them replaced by "~". For example, two lines "A" and "B" are sent as "A~B". The
	 * Remarks button's colour is then updated through changeButtonColor with status "R".
	 */
	private void doRemarks() {
		try {
			Globals.setPreferenceString(CONTEXT, "FIELD_REMARKS", etEntry.getText().toString(), "CurrentWorkOrder");
			addTrans("R",
					Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"),
					"",
					"",
					"",
					Globals.getCurrentDateTime(true, true),
					etEntry.getText().toString().replace("\n","~"),
					sDateTimeScheduled,
					"",
					"",
					"",
					"",
					false,
					false);
			Globals.changeButtonColor(CONTEXT, Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"), "btnRemarks", "R");
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

	/**
	 * Returns the text and the caller's row position as RESULT_OK data to the activity that
	 * started this one for a result. The OK handler finishes the screen afterwards.
	 */
	private void doSurveyGrid() {
		try {
			Intent returnIntent = new Intent();
			returnIntent.putExtra("sText", etEntry.getText().toString());
			returnIntent.putExtra("position", nPosition);
			setResult(Activity.RESULT_OK, returnIntent);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes crew time entries with the text as their remark in asField11. For admin time (work
	 * order "0") it loops over crewData and writes one entry per member. Otherwise it writes the
	 * single entry described by the intent's fields. Each entry goes to crewtime through
	 * addCrewTime, then to both backup files, then to trans unless its type is "Z" or "@".
	 */
	private void doTimes() {
		try {
			DBHelper dbHelper = new DBHelper(CONTEXT);
            SQLiteDatabase db = null;
            StringBuilder sSQL = new StringBuilder();
			if (Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder").equals("0")) {
                for(int i = 0; i < crewData.size(); i++){
                    HashMap<String, String> crewMember = crewData.get(i);
                    asType = crewMember.get("asType");
                    asField1 = Globals.sConvertBadChars(crewMember.get("asField1"));
                    asField2 = Globals.sConvertBadChars(crewMember.get("asField2"));
                    asField3 = Globals.sConvertBadChars(crewMember.get("asField3"));
                    asField4 = Globals.sConvertBadChars(crewMember.get("asField4"));
                    asField5 = Globals.sConvertBadChars(crewMember.get("asField5"));
                    asField6 = Globals.sConvertBadChars(crewMember.get("asField6"));
                    asField7 = Globals.sConvertBadChars(crewMember.get("asField7"));
                    asField8 = Globals.sConvertBadChars(crewMember.get("asField8"));
                    asField9 = Globals.sConvertBadChars(crewMember.get("asField9"));
                    asField10 = Globals.sConvertBadChars(crewMember.get("asField10"));
                    // The remark is the same for every crew member; empty or null text becomes "".
                    asField11 = Globals.isNullOrEmpty(etEntry.getText().toString()) ? "" : etEntry.getText().toString();
                    asField11 = Globals.sConvertBadChars(asField11);
                    // addCrewTime receives crew ID (field2), work category (field6), timestamp
                    // (field5), service, helper flag (field9) and owner. It runs before the trans
                    // count is read, so it does not affect the backup line number.
                    Globals.addCrewTime(CONTEXT, Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"), asField2, asField6, asField5, sServiceID, asField9, Globals.gOwner);
                    sSQL.setLength(0);
                    sSQL.append(String.valueOf((Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM trans") + 1)) + "\t");
                    sSQL.append(asType + "\t");
                    sSQL.append(asField1 + "\t");
                    sSQL.append(asField2 + "\t");
                    sSQL.append(asField3 + "\t");
                    sSQL.append(asField4 + "\t");
                    sSQL.append(asField5 + "\t");
                    sSQL.append(asField6 + "\t");
                    sSQL.append(asField7 + "\t");
                    sSQL.append(asField8 + "\t");
                    sSQL.append(asField9 + "\t");
                    sSQL.append(asField10 + "\t");
                    sSQL.append(asField11 + "\r\n");
                    Globals.saveDataToFile(CONTEXT, "transbackup.txt", sSQL.toString(), true);
                    Log.v("saveDataToFile","transbackup.txt");
                    Globals.saveDataToFile(CONTEXT, "Completebackup.txt", sSQL.toString(), true);
                    Log.v("saveDataToFile","Completebackup.txt");
                    // A "Z" or "@" entry returns from the whole method, so crew members after it
                    // in the list are not written.
                    if (asType.equals("Z") || asType.equals("@")) {	// Don't put this in trans
                        return;
                    } else {
                        if (db != null && db.isOpen()) {
                            db.close();
                        }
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
                        db.execSQL(sSQL.toString());
                        db.setTransactionSuccessful();
                        db.endTransaction();
                        db.close();
                    }
                }
            } else {
                asField11 = Globals.isNullOrEmpty(etEntry.getText().toString()) ? "" : etEntry.getText().toString();
                // In single mode the helper flag is always "P". Otherwise it is derived from the
                // crew member's rates for the current service.
                if (Globals.gbSingle) {
                    asField9 = "P";
                } else {
                    db = dbHelper.getReadableDatabase();
                    sSQL.setLength(0);
                    sSQL.append("SELECT * FROM crew_rates ");
                    sSQL.append(" WHERE crew_id = " + Globals.addQuotes(asField2));
                    sSQL.append(" AND service_id = " + Globals.addQuotes(sServiceID) + ";");
                    Cursor cursor = db.rawQuery(sSQL.toString(), null);
                    try {
                        // No crew_rates row, or a rate equal to the helper rate, gives "P". For
                        // example, "25.00" and "25" both parse to 25.0, so the flag is "P".
                        if (!cursor.moveToFirst()) {
                            asField9 = "P";
                        } else {
                            if (cursor.getCount() == 0) {
                                asField9 = "P";
                            } else {
                                if (Double.parseDouble(cursor.getString(cursor.getColumnIndex("rate"))) == Double.parseDouble(cursor.getString(cursor.getColumnIndex("helper_rate")))) {
                                    asField9 = "P";
                                } else {
                                    // When the rates differ, the flag comes from the crew member's
                                    // open time-in ("I") row on this work order. If there is no
                                    // such row the flag is "P"; if that row's flag is neither "P"
                                    // nor "H", asField9 keeps its value from the intent.
                                    cursor.close();
                                    db.close();
                                    db = dbHelper.getReadableDatabase();
                                    sSQL.setLength(0);
                                    sSQL.append("SELECT * FROM times ");
                                    sSQL.append(" WHERE crew_id = " + Globals.addQuotes(asField2));
                                    sSQL.append(" AND work_order = " + Globals.addQuotes(Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder")));
                                    sSQL.append(" AND status_id = 'I';");
                                    cursor = db.rawQuery(sSQL.toString(), null);
                                    if (!cursor.moveToFirst()) {
                                        asField9 = "P";
                                    } else {
                                        // Keep the helper flag of the open time-in entry
                                        if (cursor.getString(cursor.getColumnIndex("helper_flag")).equals("P") || cursor.getString(cursor.getColumnIndex("helper_flag")).equals("H")) {
                                            asField9 = cursor.getString(cursor.getColumnIndex("helper_flag"));
                                        }
                                    }
                                }
                            }
                        }
                    } finally {
                        cursor.close();
                        db.close();
                    }
                }
                // The computed helper flag is passed to addCrewTime before the fields are
                // converted with sConvertBadChars. The backup line and the trans row use the
                // converted values.
                Globals.addCrewTime(CONTEXT, Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"), asField2, asField6, asField5, sServiceID, asField9, Globals.gOwner);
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
                sSQL.setLength(0);
                sSQL.append(String.valueOf((Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM trans") + 1)) + "\t");
                sSQL.append(asType + "\t");
                sSQL.append(asField1 + "\t");
                sSQL.append(asField2 + "\t");
                sSQL.append(asField3 + "\t");
                sSQL.append(asField4 + "\t");
                sSQL.append(asField5 + "\t");
                sSQL.append(asField6 + "\t");
                sSQL.append(asField7 + "\t");
                sSQL.append(asField8 + "\t");
                sSQL.append(asField9 + "\t");
                sSQL.append(asField10 + "\t");
                sSQL.append(asField11 + "\r\n");
                Globals.saveDataToFile(CONTEXT, "transbackup.txt", sSQL.toString(), true);
                Log.v("saveDataToFile", "transbackup.txt");
                Globals.saveDataToFile(CONTEXT, "Completebackup.txt", sSQL.toString(), true);
                Log.v("saveDataToFile", "Completebackup.txt");
                if (!asType.equals("Z") && !asType.equals("@")) {    // Only other types go into trans
                    if (db != null && db.isOpen()) {
                        db.close();
                    }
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
                    db.execSQL(sSQL.toString());
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    db.close();
                }
            }
		} catch(Exception e) {
			e.printStackTrace();
        }
	}

	/**
	 * Saves a user-defined field. sUDNumber is 1-based: "3" stores the preference named by
	 * getUDArrayName(2) and updates column UD3. A "U" transaction carries the untrimmed text,
	 * while the column gets the trimmed text. If sUDNumber does not parse as an integer, the
	 * exception is caught, nothing is saved, and the finally block closes the database.
	 */
	private void doUDs() {
		SQLiteDatabase db = new DBHelper(CONTEXT).getWritableDatabase();
		try {
			Globals.setPreferenceString(CONTEXT, Globals.getUDArrayName(Integer.parseInt(sUDNumber) - 1), etEntry.getText().toString(), "CurrentWorkOrder");
			addTrans("U",
					Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"),
					sUDNumber,
					etEntry.getText().toString(),
					"",
					Globals.getCurrentDateTime(true, true),
					"",
					sDateTimeScheduled,
					"",
					"",
					"",
					"",
					false,
					false);
            db.beginTransaction();
            StringBuilder sSQL = new StringBuilder();
			sSQL.setLength(0);
			// The column name is built from sUDNumber, so it must be a plain number matching an
			// existing UD column.
			sSQL.append(" UPDATE WorkOrders SET UD" + sUDNumber + " = " + Globals.addQuotes(etEntry.getText().toString().trim()));
			sSQL.append(" WHERE work_order = " + Globals.addQuotes(Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder")));
			db.execSQL(sSQL.toString());
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
	}

	/**
	 * Saves one sub-line of a user-defined field. A "Y" transaction is written first, then the
	 * UDSubs row keyed by peachtree_id, UDNumber and SubLine is updated or inserted. peachtree_id
	 * is the customer ID, or the current work order when there is no customer ID.
	 */
	private void doUDSubs() {
		SQLiteDatabase db = new DBHelper(CONTEXT).getWritableDatabase();
		try {
            StringBuilder sTemp = new StringBuilder();
            addTrans("Y",
					Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"),
					sUDNumber,
					etEntry.getText().toString(),
					sSubLine,
					Globals.getCurrentDateTime(true, true),
					"",
					sDateTimeScheduled,
					"",
					"",
					"",
					"",
					false,
					false);
			sTemp.setLength(0);
			sTemp.append(" SELECT COUNT(*) FROM UDSubs ");
			sTemp.append(" WHERE peachtree_id = ?");
			sTemp.append(" AND UDNumber = ?");
			sTemp.append(" AND SubLine = ?");
            ContentValues cv = new ContentValues();
			if(DatabaseUtils.longForQuery(db, sTemp.toString(), new String[] { !sCustID.equals("") ? sCustID : Globals.getPreferenceString(CONTEXT,"WORK_ORDER", "CurrentWorkOrder"), sUDNumber, sSubLine }) > 0) {
                StringBuilder sSQLWhere = new StringBuilder();
                String sPeachtreeID;
				if(!Globals.isNullOrEmpty(sCustID)) {
					sPeachtreeID = sCustID;
                } else {
					sPeachtreeID = Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder");
                }
				sSQLWhere.append(" peachtree_id = ?");
				sSQLWhere.append(" AND UDNumber = ?");
				sSQLWhere.append(" AND SubLine = ?");
				cv.put("field_value", etEntry.getText().toString());
                db.beginTransaction();
				db.update("UDSubs", cv,sSQLWhere.toString(), new String[] { sPeachtreeID, sUDNumber, sSubLine });
            } else {
				cv.put("peachtree_id", !Globals.isNullOrEmpty(sCustID) ? sCustID : Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"));
				cv.put("UDNumber", sUDNumber);
				cv.put("SubLine", sSubLine);
				cv.put("field_value", etEntry.getText().toString());
                db.beginTransaction();
				db.insert("UDSubs", null, cv);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies every extra the handlers use into fields. Missing string extras are left null, except
	 * "Text", which becomes "".
	 */
	private void getExtras(Intent intent) {
		sTitle = intent.getStringExtra("Title");
		sFrom = intent.getStringExtra("From");
		sSubLine = intent.getStringExtra("SubLine");
		sText = Globals.ifNullMakeEmpty(intent.getStringExtra("Text"));
		sType = intent.getStringExtra("Type");
		sUDNumber = intent.getStringExtra("UDNumber");
		asType = intent.getStringExtra("asType");
		asField1 = intent.getStringExtra("asField1");
		asField2 = intent.getStringExtra("asField2");
		asField3 = intent.getStringExtra("asField3");
		asField4 = intent.getStringExtra("asField4");
		asField5 = intent.getStringExtra("asField5");
		asField6 = intent.getStringExtra("asField6");
		asField7 = intent.getStringExtra("asField7");
		asField8 = intent.getStringExtra("asField8");
		asField9 = intent.getStringExtra("asField9");
		asField10 = intent.getStringExtra("asField10");
		asField11 = intent.getStringExtra("asField11");
		sTypeNum = intent.getStringExtra("TypeNum");
		sDataNum = intent.getStringExtra("DataNum");
        nPosition = intent.getIntExtra("position", -1);
        // Present only when the launcher put crew data in the intent; doTimes relies on it when
        // the work order is "0".
        crewData = (ArrayList<HashMap<String, String>>)intent.getSerializableExtra("crewData");
    }

	/**
	 * If the text was edited, a Yes/No prompt appears. Yes runs the OK handler, which saves and
	 * usually finishes, and No closes without saving. If the text is unchanged, the screen closes
	 * at once.
	 */
	@Override
	public void onBackPressed() {
		try {
			if (bDataChanged) {
				new AlertDialog.Builder(this)
				.setTitle(getString(R.string.remarkEntry))
				.setMessage(getString(R.string.saveChanges))
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						btnOK.performClick();
					}
				}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						RemarksEntry.this.finish();
					}
				}).show();
			} else {
				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here. The saved dialog is restored before anything else. Extras are read
        // and views bound before any field or view is used. The initial text is set before the
        // watcher is attached, so loading it does not count as a change.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.remarks_entry);
        Globals.validateData(CONTEXT);
        // A retained SaveSettings means a configuration change happened while the
        // incomplete-remark dialog was up, so the dialog is shown again.
        saveSettings = (SaveSettings)getLastNonConfigurationInstance();
        if(saveSettings != null) {
            if(saveSettings.dlgIncompleteRemark != null) {
                saveSettings.dlgIncompleteRemark.show();
            }
        } else {
            saveSettings = new SaveSettings();
        }
        getExtras(getIntent());
		setupViews();
		sDateTimeScheduled = Globals.getPreferenceString(CONTEXT, "DATETIME_SCHEDULED", "CurrentWorkOrder");
		sCustID = Globals.getPreferenceString(CONTEXT, "CUST_ID", "CurrentWorkOrder");
		sServiceID = Globals.getPreferenceString(CONTEXT, "SERVICE_ID", "CurrentWorkOrder");
        g_webService = new DatabaseWebService(CONTEXT, Globals.getPreferenceString(CONTEXT, "LastServer", "IniFile"), Globals.getPreferenceString(CONTEXT, "Port", "IniFile"), Globals.getPreferenceString(CONTEXT, "LastServiceID", "IniFile"));
		setTitle(sTitle);
		// Stored text uses "~" for line breaks; here it is turned back into newlines for editing.
		etEntry.setText(sText.replace("~", "\n"));
		// Categories take priority over plain remarks. When both tables are empty the picker
		// button is disabled, and bUseCats keeps its false default.
		if (Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM RemarkCats;") > 0) {
			bUseCats = true;
        } else if (Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM Remarks;") > 0) {
			bUseCats = false;
        } else {
			btnRemarks.setEnabled(false);
        }
		// beforeTextChanged clears the flag, but onTextChanged and afterTextChanged set it again
		// during the same edit, so every edit leaves bDataChanged true.
		etEntry.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				bDataChanged = true;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				bDataChanged = false;
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				bDataChanged = true;
			}
		});
		// Clears any earlier pick, then opens the remark picker. The "From" extra is sType when
		// this screen came from WorkOrderStatus, and sFrom otherwise.
		btnRemarks.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Globals.setPreferenceString(CONTEXT, "REMARKS_PICKED", "", "CurrentWorkOrder");
				Intent i = new Intent(CONTEXT, RemarkCategories.class);
				String from;
				if (sFrom.equals("WorkOrderStatus")) {
					from = sType;
				} else {
					from = sFrom;
				}
				if (bUseCats) {
					i.putExtra("HasCategory", true);
					i.putExtra("From", from);
				} else {
					i.putExtra("HasCategory", false);
					i.putExtra("From", from);
				}
				startActivity(i);
			}
		});
		btnBack.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// Routes the save by sFrom, and for some sources by sType. "SurveyQuestion" and
		// "PartsEntry" run no handler, and neither does a WorkOrderStatus type other than
		// "Incomplete" or "Complete".
		btnOK.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (sFrom.equals("WODetail")) {
					if (sType.equals("Notes")) {
						// Notes from the work-order detail screen become a "J" transaction: work
						// order, owner, timestamp and the raw text in field6.
						addTrans("J",
								Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"),
								Globals.gOwner,
								"",
								"",
								Globals.getCurrentDateTime(true, true),
								etEntry.getText().toString(),
								sDateTimeScheduled,
								"",
								"",
								"",
								"",
								false,
								false);
						finish();
					} else {
						doRemarks();
					}
				} else if (sFrom.equals("UD")) {
					doUDs();
				} else if (sFrom.equals("UDSubs")) {
					doUDSubs();
				} else if (sFrom.equals("Times")) {
					// After the time entries are written, WOList is opened in single mode and
					// WorkCats otherwise, with clear-top flags.
					doTimes();	// Writing to the database
					// Return to the Work Order List or the work categories
					Intent i;
					if (Globals.gbSingle) {
						i = new Intent(CONTEXT, WOList.class);
                    } else {
						i = new Intent(CONTEXT, WorkCats.class);
                    }
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(i);
				} else if (sFrom.equals("EstimateList")) {
					doEstimate();
				} else if (sFrom.equals("AssetLines")) {
					if (sType.equals("Remarks")) {
						doAssetRemarks();
                    } else {
						doAssetLines();
                    }
                } else if (sFrom.equals("SurveyQuestion")) {

				} else if (sFrom.equals("SurveyGrid")){
					doSurveyGrid();
				} else if (sFrom.equals("PartsEntry")) {
				
				} else if (sFrom.equals("WorkOrderStatus")) {
					if (sType.equals("Incomplete")) {
						doIncomplete();
                    } else if(sType.equals("Complete")) {
						doComplete();
                    }
                }
                // The screen stays open only while processInc's "remark required" dialog is
                // pending. Every other path finishes here, including paths that already called
                // finish.
                if(saveSettings.dlgIncompleteRemark == null){
                    finish();
                }
            }
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The picked remark is read and the preference cleared straight away, so the same pick is
		// applied only once. With an empty box the remark is trimmed. Otherwise it is appended
		// with no separator; for example "Gate locked" plus " Dog loose" gives "Gate locked Dog
		// loose".
		final String sRemark = Globals.getPreferenceString(CONTEXT, "REMARKS_PICKED", "CurrentWorkOrder");
		Globals.setPreferenceString(CONTEXT, "REMARKS_PICKED", "", "CurrentWorkOrder");
		if (sRemark.length() > 0) {
            if (etEntry.length() == 0) {
                etEntry.setText(sRemark.trim());
            }
            else {
                etEntry.setText(etEntry.getText().toString() + sRemark);
            }
        }
		super.onNewIntent(intent);
	}

	@Override
	protected void onResume() {
		// Moves the cursor to the end of the text each time the screen returns, so appended
		// remarks can be typed after straight away.
		etEntry.setSelection(etEntry.getText().length());
		super.onResume();
	}

	/**
	 * Checks that an incomplete reason was given when the incomplete-remarks setting is "Y". If
	 * the text is blank, it shows a non-cancelable prompt, keeps it in saveSettings and returns
	 * false. Otherwise it clears the stored dialog, saves the text as INCOMPLETE_REASON and
	 * returns true. An exception also yields false.
	 */
	private boolean processInc() {
		try {
			if (Globals.gsIncRemarksReq.equals("Y") && Globals.isNullOrEmpty(etEntry.getText().toString().trim())) {
                saveSettings.dlgIncompleteRemark = new AlertDialog.Builder(CONTEXT)
                        .setTitle(getString(R.string.incompleteTitle))
                        .setCancelable(false)
                        .setMessage(getString(R.string.incompletePrompt))
                        .setPositiveButton(getString(R.string.ok), null)
                        .show();
            } else {
				// Clearing the dialog reference lets the OK handler finish the screen after a
				// successful incomplete save.
				saveSettings.dlgIncompleteRemark = null;
				Globals.setPreferenceString(CONTEXT, "INCOMPLETE_REASON", etEntry.getText().toString(), "CurrentWorkOrder");
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Binds the text box and the three buttons from the remarks_entry layout; it must run after
	 * setContentView and before the views are used in onCreate.
	 */
	private void setupViews() {
		etEntry = (EditText)findViewById(R.id.RemarksEntry_Entry);
		btnRemarks = (Button)findViewById(R.id.RemarksEntry_btnRemarks);
		btnBack = (Button)findViewById(R.id.RemarksEntry_btnBack);
		btnOK = (Button)findViewById(R.id.RemarksEntry_btnOK);
	}

    /**
     * Holder for the incomplete-remark dialog. The field is null when no prompt is pending, and
     * the OK handler reads it to decide whether to finish.
     */
    private class SaveSettings {

        AlertDialog dlgIncompleteRemark;

        public SaveSettings() {
            dlgIncompleteRemark = null;
        }
    }
}
