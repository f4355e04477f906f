/*
 * Runs the work-order detail screen: it shows the current work order, or an admin service when the
 * stored work order is "0", and drives time-in, pause, resume and time-out for the tech and crew.
 * The current order, service, schedule and status live in the "CurrentWorkOrder" preferences,
 * which most methods reread on each call, and in SQLite tables such as CrewTime, times, trans,
 * WorkOrders and Buttons. Most time and change records go through addTrans, which writes the
 * record, appends a tab-separated backup line and inserts a trans row; handlers then call
 * fillDetails, which rebuilds both tables and the button states. onCreate binds views and loads
 * preference values, and onResume applies a pending service change before running setupButtons,
 * setupTimeInBtn and fillDetails in that order. Results from the remarks, work-category, survey
 * and labor-override screens return through onActivityResult, which continues the step that opened
 * them.
 */
package com.telvodor.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressLint("DefaultLocale")
public class WODetail extends HSActivityActionBar {

	/**
	 * Key for the category id in each map of workCatsList; doTimes reads it back with the literal
	 * "WorkCat_ID", which is the same string, so the two must stay equal.
	 */
	public static final String WORKCAT_ID = "WorkCat_ID";
	public static final String WORKCAT_DESCRIPTION = "WorkCat_Description";
	/**
	 * The BTN_ names are the button_name values looked up in the Buttons table by checkButtonColor
	 * and passed to Globals.changeButtonEnable and changeButtonColor; getButton maps each one back
	 * to its view, so a new button needs an entry in all of these places.
	 */
	public static final String BTN_TIME_IN = "btnTimeIn";
	public static final String BTN_JOB_INFO = "btnJobInfo";
	public static final String BTN_PARTS = "btnParts";
	public static final String BTN_PAUSE = "btnPause";
	public static final String BTN_REMARKS = "btnRemarks";
	public static final String BTN_TIME_OUT = "btnTimeOut";
	public static final String BTN_PRINT = "btnPrint";
	/**
	 * Serves both as the request code when LaborOverride is started in showDepthQuestion and as
	 * the result code onActivityResult compares against, so both sides depend on the value 50.
	 */
	private final int DEPTHLABOROVERRIDE_RESULT = 50;

	/**
	 * The activity itself, held in a field so anonymous listeners and dialog callbacks can pass it
	 * to Globals, DBHelper and Intent without writing WODetail.this.
	 */
	private final Context CONTEXT = this;

	/**
	 * String flags handed to Globals.changeButtonEnable; checkButtonColor disables a button when
	 * the stored flag in column 2 of its Buttons row equals "false".
	 */
	private final String TRUE = "true";
	private final String FALSE = "false";

	/**
	 * Read from the JOB_NUMBER preference in onCreate; fillDetails and setupTimeInBtn splice it
	 * into SQL without quotes, and only after Globals.isNumeric has accepted it.
	 */
	private String sJobNumber;
	/**
	 * addTrans copies every argument into these fields on each call, so that when a time-in is
	 * deferred to the remarks screen, onActivityResult can rebuild the same call from them. A
	 * later addTrans call before the remarks result comes back overwrites the copy.
	 */
	private String sType = "";
	private String sField1 = "";
	private String sField2 = "";
	private String sField3 = "";
	private String sField4 = "";
	private String sField5 = "";
	private String sField6 = "";
	private String sField7 = "";
	private String sField8 = "";
	private String sField9 = "";
	private String sField10 = "";
	private String sField11 = "";
	/**
	 * The bFromPause flag of the most recent addTrans call; the remarks branch of onActivityResult
	 * reads it to decide whether to look up the helper flag and whether to add crew time.
	 */
	private boolean m_bFromPause = false;
	/**
	 * Set by onNewIntent when another screen picks a new service; onResume consumes the pair once,
	 * writing a "B" transaction and clearing both values.
	 */
	private boolean bService;
	private String sService;
	private String sFrom;
	/**
	 * When it equals "WOLIST" (any case) onCreate may show the punch list; it is then blanked so
	 * the list is not shown again for this activity instance.
	 */
	private String sFromList;
	/**
	 * Only forwarded to ServiceCategories when the options menu starts a new work order for this
	 * customer.
	 */
	private String sWOCount;
	/**
	 * Copy of the address text that fillDetails puts in the customer card; the map click and the
	 * navigation menu fall back to it when checkLatLon finds no usable coordinates, so it holds
	 * whatever the last fillDetails built.
	 */
	private String sClickableAddress;
	/**
	 * Filled by checkLatLon from the WorkOrders row and only used after that method returns true.
	 */
	private String sLat = "";
	private String sLong = "";

	/**
	 * Set in onCreate from whether the assettype table has any rows; onPrepareOptionsMenu enables
	 * the Assets item from it.
	 */
	private boolean bAssets = false;

	private boolean bWaitForAnswer = false;
	/**
	 * Per crew row decision in checkTimeRecords: true pauses the row's work order, false either
	 * skips it (lunch) or writes an "S" status record.
	 */
	private boolean bContinue = false;

	/**
	 * Captured in onPrepareOptionsMenu each time the menu is prepared, then enabled, disabled or
	 * hidden there according to the work order and option flags.
	 */
	private MenuItem mnuOptions;
	private MenuItem mnuAssessments;
	private MenuItem mnuEstimate;
	private MenuItem mnuAssets;
	private MenuItem mnuPunch;
	private MenuItem mnuNav;
	private MenuItem mnuLMR;
	private ActionBar actionBar;
	/**
	 * Kept so onRetainCustomNonConfigurationInstance can tell whether the lunch question was on
	 * screen during a configuration change.
	 */
	private AlertDialog lunchDialog;

	private TableLayout tlDetails;
	private TableLayout tlCustInfo;
	private Button btnTimeIn;
	private Button btnJobInfo;
	private Button btnParts;
	private Button btnPause;
	private Button btnRemarks;
	private Button btnTimeOut;
	private Button btnPrint;
	private Button btnBack;

	/**
	 * Built in onCreate from the LastServer, Port and LastServiceID values of the "IniFile"
	 * preferences; the time-in click uses it to send dispatch flags.
	 */
	private DatabaseWebService g_webService;
	/**
	 * Categories offered for the current service, rebuilt by doTimes each time a single tech with
	 * work categories times into a work order.
	 */
	private ArrayList<HashMap<String, String>> workCatsList;

	/**
	 * Filled by hasPunchList and read by showPunchList, which relies on hasPunchList having
	 * returned true first.
	 */
	private PunchList.PunchListInfo[] mPunchListArray;

	/**
	 * Records one transaction; asType picks what is written. "S" is a crew time entry: asField3
	 * "I" times in and "O" times out. "R" sets field remarks, "O" sets the PO number, "B" changes
	 * the service, "T" replaces earlier matching T rows, and "@" writes a survey answer. Every
	 * type is then appended to both backup files, and all but "Z" and "@" go into trans. Returns
	 * false when the time-in is refused or deferred to the remarks screen or the helper question,
	 * or when anything
	 * throws; otherwise true.
	 */
	private boolean addTrans(final String asType, final String asField1, final String asField2,
			final String asField3, String asField4, final String asField5, final String asField6,
			final String asField7, final String asField8, String asField9,
			final String asField10, final String asField11, final boolean abForceOut,
			boolean bFromPause) {
		try {
			// populate class level variables
			// in case I have multple helpers, I'll insert a helper flag

			sType = asType;
			sField1 = asField1;
			sField2 = asField2;
			sField3 = asField3;
			sField4 = asField4;
			sField5 = asField5;
			sField6 = asField6;
			sField7 = asField7;
			sField8 = asField8;
			sField9 = asField9;
			sField10 = asField10;
			sField11 = asField11;

			m_bFromPause = bFromPause;

			// One buffer reused for every statement below; each branch clears it with setLength(0)
			// before appending, so stale text never leaks into the next query.
			StringBuilder sSQL = new StringBuilder();
			// Get Preference Data
			final String sWorkOrder = Globals.getPreferenceString(CONTEXT, "WORK_ORDER",
					"CurrentWorkOrder");
			final String sServiceID = Globals.getPreferenceString(CONTEXT, "SERVICE_ID",
					"CurrentWorkOrder");

			final DBHelper dbHelper = new DBHelper(CONTEXT);
			SQLiteDatabase db;

			// populate the trans table
			sSQL.setLength(0);
			if (asType.equals("S")) {
				if (asField3.equals("I")) {
					// With gsOneTimeIn "Y" a crew member may hold only one unpaused CrewTime row;
					// abForceOut skips this check, which the lunch path in checkTimeRecords uses
					// when moving everyone onto lunch.
					if (!abForceOut && Globals.gsOneTimeIn.equals("Y")) {
						// if they are not supposed to be in two WO's at once
						// make sure they are
						// not timed into another WO
						sSQL.append("SELECT COUNT(*) FROM crewtime WHERE crew_id = "
								+ Globals.addQuotes(asField2) + " AND pause_flag <> 'P';");
						// Any unpaused row for this crew member, in any work order, refuses the
						// time-in: a warning names the employee and false is returned before
						// anything is written.
						if (Globals.getSingleValueLong(CONTEXT, sSQL.toString()) > 0) {
							sSQL.setLength(0);
							sSQL.append("SELECT employee_description FROM Employees WHERE employee_id = "
									+ Globals.addQuotes(asField2) + " COLLATE NOCASE;");
							new AlertDialog.Builder(CONTEXT)
									.setTitle("Warning!")
									.setMessage(
											Globals.getSingleValueString(sSQL.toString())
													+ " is already timed into another work order. Please time them out of that work order before continuing.")
									.setPositiveButton(android.R.string.ok, null).show();
							return false;
						}
					}
					// Admin time (work order "0") with gbRemarksOpt asks for a reason first. All
					// eleven fields also travel in the "crewData" extra, the call returns false so
					// callers do not update buttons, and the remarks branch of onActivityResult
					// writes the time-in once RemarksEntry answers.
					if (sWorkOrder.equals("0") && Globals.gbRemarksOpt && !abForceOut
							&& !bFromPause) {
						final Intent i = new Intent();
						i.setClass(CONTEXT, RemarksEntry.class);
						i.putExtra("Title", "Admin Time Reason");
						i.putExtra("Text", Globals.getPreferenceString(CONTEXT, "FIELD_REMARKS",
								"CurrentWorkOrder"));
						i.putExtra("From", "Times");
						i.putExtra("Type", "Remarks");
						final HashMap<String, String> crewMemberInfo = new HashMap<String, String>();
						final ArrayList<HashMap<String, String>> crewData = new ArrayList<HashMap<String, String>>();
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
						startActivityForResult(i, 4);
						return false;
					} else // here if I don't have to get remarks on time out
					{
						// bFromPause marks a replayed or resumed time-in: the helper question and
						// Globals.addCrewTime are skipped here, because the caller either adds
						// crew time itself or the CrewTime row still exists from before the pause.
						if (!bFromPause) {
							// In single-tech mode the helper flag is always "P" and no rate lookup
							// happens.
							if (Globals.gbSingle) {
								asField9 = "P";
							} else {
								db = dbHelper.getReadableDatabase();
								sSQL.setLength(0);
								sSQL.append("SELECT * FROM crew_rates ");
								sSQL.append(" WHERE crew_id = " + Globals.addQuotes(asField2));
								sSQL.append(" AND service_id = " + Globals.addQuotes(sServiceID)
										+ ";");
								// A crew_rates row for this crew member and service decides
								// whether the helper question matters. No row, or rate equal to
								// helper_rate, gives "P"; for example "25" and "25.0" both parse
								// to 25.0, so no question is asked.
								Cursor cursor = db.rawQuery(sSQL.toString(), null);
								if (!cursor.moveToFirst()) {
									// this is on the off chance that the helper
									// rate is not found
									asField9 = "P";
								} else if (cursor.getCount() == 0) // if the
																	// helper
																	// rate is
																	// not found
								{
									asField9 = "P";
								} else if (Double.parseDouble(cursor.getString(cursor
										.getColumnIndex("rate"))) == Double.parseDouble(cursor
										.getString(cursor.getColumnIndex("helper_rate")))) {
									// this is when both rates are the same and
									// you
									// don't ask a question
									asField9 = "P";
								} else // rates are different - check with user
								{
									cursor.close();
									db.close();
									// Rates differ, so an earlier 'I' row in times for this crew
									// member and work order is checked; if it already carries "P"
									// or "H" that flag is reused, so the question is asked at most
									// once per work order while such a row exists.
									db = dbHelper.getReadableDatabase();
									sSQL.setLength(0);
									sSQL.append("SELECT * FROM times ");
									sSQL.append(" WHERE crew_id = "
											+ Globals.addQuotes(asField2));
									sSQL.append(" AND work_order = "
											+ Globals.addQuotes(sWorkOrder));
									sSQL.append(" AND status_id = 'I';");
									cursor = db.rawQuery(sSQL.toString(), null);
									if (!cursor.moveToFirst()) {
										asField9 = "P";
									} else if (cursor.getString(cursor.getColumnIndex("helper_flag"))
											.equals("P")
											|| cursor.getString(cursor.getColumnIndex("helper_flag"))
													.equals("H")) {
										asField9 = cursor.getString(cursor
												.getColumnIndex("helper_flag"));
									} else {
										cursor.close();
										db.close();
										// asField4 is not final, so it is copied for the listener.
										// Either button reruns addTrans with bFromPause true, so
										// nothing is asked again; "yes" gives "H", "no" gives "P";
										// crew time is added with that flag and the screen is
										// refreshed.
										final String sAskField4 = asField4;
										final DialogInterface.OnClickListener helperListener = new DialogInterface.OnClickListener() {
											@Override
											public void onClick(final DialogInterface dialog,
													final int which) {
												final String sHelper = which == DialogInterface.BUTTON_POSITIVE ? "H"
														: "P";
												if (addTrans(asType, asField1, asField2, asField3,
														sAskField4, asField5, asField6, asField7,
														asField8, sHelper, asField10, asField11,
														abForceOut, true)) {
													Globals.addCrewTime(CONTEXT, sWorkOrder, asField2,
															asField6, asField5, sServiceID, sHelper,
															Globals.gOwner);
												}
												fillDetails();
											}
										};
										new AlertDialog.Builder(CONTEXT)
												.setCancelable(false)
												.setMessage(
														"Is " + asField2
																+ " the HELPER for this Work Order?")
												.setPositiveButton(R.string.yes, helperListener)
												.setNegativeButton(R.string.no, helperListener).show();
										// the time-in is written from the answer
										return false;
									}
								}
								// Closes whichever cursor is current: the crew_rates cursor, or
								// the times cursor that replaced it when rates differ.
								cursor.close();
								db.close();
							}
							// The CrewTime row is added before the times row below, and both carry
							// the same helper flag in asField9.
							Globals.addCrewTime(CONTEXT, sWorkOrder, asField2, asField6, asField5,
									sServiceID, asField9, Globals.gOwner);
						}
					}
				} else if (asField3.equals("O") && !bFromPause) {
					// A time-out that is not part of a pause removes this crew member's CrewTime
					// row(s). For admin (asField1 "0") only the row for the current service goes,
					// so a tech timed into two admin services keeps the other; otherwise every row
					// for this work order and crew member goes.
					db = dbHelper.getWritableDatabase();
					if (asField1.equals("0")) {
						db.execSQL("DELETE FROM CrewTime WHERE wo_id = "
								+ Globals.addQuotes(sWorkOrder) + " AND crew_id = "
								+ Globals.addQuotes(asField2) + " AND admin_type = "
								+ Globals.addQuotes(sServiceID) + ";");
					} else {
						db.execSQL("DELETE FROM CrewTime WHERE wo_id = "
								+ Globals.addQuotes(sWorkOrder) + " AND crew_id = "
								+ Globals.addQuotes(asField2) + ";");
					}
					db.close();
				}

				// Both in and out, including paused ones, add a times row; "S" records with other
				// status values, such as the "S" written by checkTimeRecords, skip it and only
				// reach the backup files and trans.
				if (asField3.equals("I") || asField3.equals("O")) {
					db = dbHelper.getWritableDatabase();
					db.beginTransaction();
					sSQL.setLength(0);
					// Column mapping: asField1 work order, asField7 scheduled time, asField2 crew,
					// asField3 status, asField5 stamp, asField6 category, asField9 helper flag,
					// previous_history fixed at 'N', then the GPS values current in Globals.
					sSQL.append("INSERT INTO times (work_order, datetime_scheduled, crew_id, status_id, datetime_stamp, work_category, helper_flag, previous_history, lat, lon) VALUES(");
					sSQL.append(Globals.addQuotes(asField1) + ", ");
					sSQL.append(Globals.addQuotes(Globals.sFormatYYYY(CONTEXT, asField7, true, true))
							+ ", ");
					sSQL.append(Globals.addQuotes(asField2) + ", ");
					sSQL.append(Globals.addQuotes(asField3) + ", ");
					sSQL.append(Globals.addQuotes(Globals.sFormatYYYY(CONTEXT, asField5, true, true))
							+ ", ");
					sSQL.append(Globals.addQuotes(asField6) + ", ");
					sSQL.append(Globals.addQuotes(asField9) + ", 'N', " + Globals.addQuotes(Globals.gGPSLat) + ", "
							+ Globals.addQuotes(Globals.gGPSLon) + ");");
					db.execSQL(sSQL.toString());
					db.setTransactionSuccessful();
					db.endTransaction();
					db.close();
				}
			} else if (asType.equals("R")) {
				db = dbHelper.getWritableDatabase();
				db.beginTransaction();
				sSQL.setLength(0);
				// "R" stores asField6 as the field remarks of the work order taken from
				// preferences, not of asField1.
				sSQL.append("UPDATE WorkOrders SET field_remarks = " + Globals.addQuotes(asField6));
				sSQL.append(" WHERE work_order = " + Globals.addQuotes(sWorkOrder) + ";");
				db.execSQL(sSQL.toString());
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
			} else if (asType.equals("O")) {
				db = dbHelper.getWritableDatabase();
				db.beginTransaction();
				sSQL.setLength(0);
				// "O" stores asField4 as the PO number of the current work order.
				sSQL.append("UPDATE WorkOrders SET po_number = " + Globals.addQuotes(asField4));
				sSQL.append(" WHERE work_order = " + Globals.addQuotes(sWorkOrder) + ";");
				db.execSQL(sSQL.toString());
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
			} else if (asType.equals("B")) {
				sSQL.setLength(0);
				// "B": asField4 is the new service id. Its description is fetched first so
				// WorkOrders and the SERVICE_ID and SERVICE_DESCRIPTION preferences are updated
				// together; onResume passes the chosen service in this position.
				final String sDesc = Globals.getSingleValueString("SELECT service_desc FROM services WHERE service_id = "
						+ Globals.addQuotes(asField4));
				db = dbHelper.getWritableDatabase();
				db.beginTransaction();
				sSQL.append("UPDATE WorkOrders SET service_id = " + Globals.addQuotes(asField4));
				sSQL.append(" , service_description = " + Globals.addQuotes(sDesc));
				sSQL.append(" WHERE work_order = " + Globals.addQuotes(sWorkOrder) + ";");
				db.execSQL(sSQL.toString());
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
				Globals.setPreferenceString(CONTEXT, "SERVICE_ID", asField4, "CurrentWorkOrder");
				Globals.setPreferenceString(CONTEXT, "SERVICE_DESCRIPTION", sDesc,
						"CurrentWorkOrder");
			} else if (asType.equals("T")) {
				// delete the matching 'T' trans records
				db = dbHelper.getWritableDatabase();
				db.beginTransaction();
				sSQL.setLength(0);
				// Deleting earlier 'T' rows with the same first three fields makes the insert
				// further down replace them, so at most one such row per key is kept.
				sSQL.append("DELETE FROM trans WHERE transtype = 'T' ");
				sSQL.append(" AND Field1 = " + Globals.addQuotes(asField1));
				sSQL.append(" AND Field2 = " + Globals.addQuotes(asField2));
				sSQL.append(" AND Field3 = " + Globals.addQuotes(asField3) + ";");
				db.execSQL(sSQL.toString());
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();

			} else if (asType.equals("@")) {
				db = dbHelper.getWritableDatabase();
				db.beginTransaction();
				sSQL.setLength(0);

				// "@" writes a survey answer from fields 1 to 10; asField11 is not stored in
				// Materials_Survey but still reaches the backup files.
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

			// save the transaction information for backup purposes
			// but convert the bad characters first
			final String sSafeField1 = Globals.sConvertBadChars(asField1);
			final String sSafeField2 = Globals.sConvertBadChars(asField2);
			final String sSafeField3 = Globals.sConvertBadChars(asField3);
			final String sSafeField4 = Globals.sConvertBadChars(asField4);
			final String sSafeField5 = Globals.sConvertBadChars(asField5);
			final String sSafeField6 = Globals.sConvertBadChars(asField6);
			final String sSafeField7 = Globals.sConvertBadChars(asField7);
			final String sSafeField8 = Globals.sConvertBadChars(asField8);
			asField9 = Globals.sConvertBadChars(asField9);
			final String sSafeField10 = Globals.sConvertBadChars(asField10);
			final String sSafeField11 = Globals.sConvertBadChars(asField11);
			sSQL.setLength(0);
			// The line number is the trans row count plus one, taken before the insert below, so
			// it equals the count after that insert: with 12 rows the line starts "13\t". "Z" and
			// "@" insert nothing, so the next transaction's line repeats the number.
			sSQL.append(String.valueOf(Globals.getSingleValueLong(CONTEXT,
					"SELECT COUNT(*) FROM trans") + 1)
					+ "\t");
			sSQL.append(asType + "\t");
			sSQL.append(sSafeField1 + "\t");
			sSQL.append(sSafeField2 + "\t");
			sSQL.append(sSafeField3 + "\t");
			sSQL.append(sSafeField4 + "\t");
			sSQL.append(sSafeField5 + "\t");
			sSQL.append(sSafeField6 + "\t");
			sSQL.append(sSafeField7 + "\t");
			sSQL.append(sSafeField8 + "\t");
			sSQL.append(asField9 + "\t");
			sSQL.append(sSafeField10 + "\t");
			// Thirteen tab-separated columns (number, type, eleven fields) ending in CRLF; the
			// same text goes to both files.
			sSQL.append(sSafeField11 + "\r\n");

			Globals.saveDataToFile(CONTEXT, "transbackup.txt", sSQL.toString(), true);
			Log.v("saveDataToFile", "transbackup.txt");
			Globals.saveDataToFile(CONTEXT, "Completebackup.txt", sSQL.toString(), true);
			Log.v("saveDataToFile", "Completebackup.txt");

			// now add the information to the trans table
			if (!asType.equals("Z") && !asType.equals("@")) {
				db = dbHelper.getWritableDatabase();
				db.beginTransaction();
				sSQL.setLength(0);
				sSQL.append("INSERT INTO trans(transtype, Field1, Field2, Field3, Field4, Field5, Field6, Field7, Field8, Field9, Field10, Field11) VALUES(");
				sSQL.append(Globals.addQuotes(asType) + ", ");
				sSQL.append(Globals.addQuotes(sSafeField1) + ", ");
				sSQL.append(Globals.addQuotes(sSafeField2) + ", ");
				sSQL.append(Globals.addQuotes(sSafeField3) + ", ");
				sSQL.append(Globals.addQuotes(sSafeField4) + ", ");
				sSQL.append(Globals.addQuotes(sSafeField5) + ", ");
				sSQL.append(Globals.addQuotes(sSafeField6) + ", ");
				sSQL.append(Globals.addQuotes(sSafeField7) + ", ");
				sSQL.append(Globals.addQuotes(sSafeField8) + ", ");
				sSQL.append(Globals.addQuotes(asField9) + ", ");
				sSQL.append(Globals.addQuotes(sSafeField10) + ", ");
				sSQL.append(Globals.addQuotes(sSafeField11) + "); ");
				db.execSQL(sSQL.toString());
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();

				// Adds GPS trans records for time in and time out
				if (Globals.gbUseGPS && !Globals.isNullOrEmpty(Globals.gGPSLat) && !Globals.isNullOrEmpty(Globals.gGPSLon)) {
					if (sSafeField3.equals("I") || sSafeField3.equals("O")) {

						db = dbHelper.getWritableDatabase();
						db.beginTransaction();
						sSQL.setLength(0);
						sSQL.append("INSERT INTO trans(transtype, Field1, Field2, Field3, Field4, Field5, Field6, Field7, Field8, Field9, Field10, Field11) VALUES(");
						sSQL.append(Globals.addQuotes("^") + ", ");
						sSQL.append(Globals.addQuotes(sSafeField1) + ", ");
						sSQL.append(Globals.addQuotes(sSafeField2) + ", ");
						sSQL.append(Globals.addQuotes(sSafeField3) + ", ");
						sSQL.append(Globals.addQuotes(Globals.gGPSLat) + ", ");
						sSQL.append(Globals.addQuotes(sSafeField5) + ", ");
						sSQL.append(Globals.addQuotes(sSafeField6) + ", ");
						sSQL.append(Globals.addQuotes(sSafeField7) + ", ");
						sSQL.append(Globals.addQuotes(sSafeField8) + ", ");
						sSQL.append(Globals.addQuotes(Globals.gGPSLon) + ", ");
						sSQL.append(Globals.addQuotes(sSafeField10) + ", ");
						sSQL.append(Globals.addQuotes(sSafeField11) + "); ");
						db.execSQL(sSQL.toString());
						db.setTransactionSuccessful();
						db.endTransaction();
						db.close();

						sSQL.setLength(0);
						// Here the count is taken after the "^" insert, so no +1 is needed: with
						// 12 rows before the main insert, the main line reads 13 and this line
						// reads 14.
						sSQL.append(String.valueOf(Globals.getSingleValueLong(CONTEXT,
								"SELECT COUNT(*) FROM trans"))
								+ "\t");
						sSQL.append("^\t");
						sSQL.append(sSafeField1 + "\t");
						sSQL.append(sSafeField2 + "\t");
						sSQL.append(sSafeField3 + "\t");
						sSQL.append(Globals.gGPSLat + "\t");
						sSQL.append(sSafeField5 + "\t");
						sSQL.append(sSafeField6 + "\t");
						sSQL.append(sSafeField7 + "\t");
						sSQL.append(sSafeField8 + "\t");
						sSQL.append(Globals.gGPSLon + "\t");
						sSQL.append(sSafeField10 + "\t");
						sSQL.append(sSafeField11 + "\r\n");

						Toast.makeText(CONTEXT,
								"Saved GPS: " + Globals.gGPSLat + "\n" + Globals.gGPSLon,
								Toast.LENGTH_SHORT).show();

						Globals.saveDataToFile(CONTEXT, "transbackup.txt", sSQL.toString(), true);
						Log.v("saveDataToFile", "transbackup.txt");
						Globals.saveDataToFile(CONTEXT, "Completebackup.txt", sSQL.toString(), true);
						Log.v("saveDataToFile", "Completebackup.txt");

					}
				}
			}
			// Reached for any type, even one no branch handled; false only comes from the early
			// returns above or from an exception.
			return true;
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Applies the stored state of one button for the current work order: a Buttons row whose
	 * column 2 is "false" disables the button; otherwise the button is enabled and column 3 "R"
	 * tints it red (LIGHTEN) while any other value gives the neutral tint. With no row, only the
	 * neutral tint is set and the enabled state is left unchanged.
	 */
	private void checkButtonColor(final String aBtnName) {
		final DBHelper dbHelper = new DBHelper(CONTEXT);
		final StringBuilder sSQL = new StringBuilder();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		try {
			// Get and check the cursor to see if we have any entries
			sSQL.append(" SELECT * FROM Buttons WHERE work_order = "
					+ Globals.addQuotes(sWorkOrder));
			sSQL.append(" AND button_name = " + Globals.addQuotes(aBtnName) + ";");

			final Cursor cursor = db.rawQuery(sSQL.toString(), null);

			Button btnTemp; // temporary button
			// Names getButton does not know return null; then only a log line is written and the
			// tint is left as it is.
			btnTemp = getButton(aBtnName);

			if (btnTemp == null) {
				Log.v("WODetail.checkButtonColor", "Could not find button");
			} else {
				if (cursor.moveToFirst()) {
					if (cursor.getString(2).equals("false")) {
						btnTemp.setEnabled(false);
					} else {
						btnTemp.setEnabled(true);
						if (cursor.getString(3).equals("R")) {
							btnTemp.getBackground().setColorFilter(Color.rgb(255, 0, 0),
									PorterDuff.Mode.LIGHTEN);
						} else {
							btnTemp.getBackground().setColorFilter(
									getResources().getColor(
											android.R.color.background_light),
									PorterDuff.Mode.MULTIPLY);
						}
					}
				} else {
					btnTemp.getBackground().setColorFilter(
							getResources().getColor(android.R.color.background_light),
							PorterDuff.Mode.MULTIPLY);
				}

				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
				if (db != null && db.isOpen()) {
					db.close();
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the pre-work survey when the time-in button does not read "Dispatch", the service has
	 * a numeric pre_work_survey of zero or more, and no 'T' trans row exists with this work order
	 * in field1 and that survey id in field2.
	 */
	private boolean checkPreWorkSurvey() {
		try {
			if (!btnTimeIn.getText().toString().equals("Dispatch")) {
				// check for the existence of a prework survey
				String sSurvey = Globals
						.ifNullMakeEmpty(Globals
								.getSingleValueString("SELECT pre_work_survey FROM Services WHERE service_id = "
										+ Globals.addQuotes(sServiceID) + ";"));
				// if there is a prework survey
				if (Globals.isNumeric(sSurvey) && Integer.parseInt(sSurvey) >= 0) {
					// check to see if this survey has been completed
					if (Globals
							.getSingleValueLong(
									CONTEXT,
									"SELECT COUNT(*) FROM trans WHERE transtype = 'T' AND field1 = "
											+ Globals.addQuotes(sWorkOrder) + " AND field2 = "
											+ sSurvey) == 0) {
						// SurveyQuestion is started for a result (request 1), which
						// onActivityResult handles in its last branch by checking the survey
						// again; SurveyGrid is started plainly with CLEAR_TOP and SINGLE_TOP, so
						// no result comes back from it.
						if (!Globals.gbSurveyGrid) {
							Intent i = new Intent(CONTEXT, SurveyQuestion.class);
							i.putExtra("id", Integer.parseInt(sSurvey));
							i.putExtra("from", "PreWork");
							startActivityForResult(i, 1);
						} else {
							Intent i = new Intent(CONTEXT, SurveyGrid.class);
							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
									| Intent.FLAG_ACTIVITY_SINGLE_TOP);
							i.putExtra("sFrom", "PreWork");
							i.putExtra("SurveyNumber", Integer.parseInt(sSurvey));
							startActivity(i);
						}
						return false;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Walks every CrewTime row whose tech_id matches gOwner, ignoring case. For lunch, rows
	 * already on admin Lunch are left alone and every other active row's work order is paused,
	 * then crew members without a Lunch row are timed into the current service. Otherwise the user
	 * is asked per row, and the answer chooses between pausing and an "S" status record.
	 * fillDetails runs at the end even after an exception.
	 */
	private void checkTimeRecords(boolean bFromLunch) {
		SQLiteDatabase db = new DBHelper(CONTEXT).getWritableDatabase();
		try {
			bContinue = true;

			Cursor outData = db.rawQuery(
					"SELECT wo_id, crew_id, admin_type, tech_id FROM CrewTime;", null);
			// A second cursor over the same query, so the inner lunch loop can rewind and walk all
			// crew rows without moving the outer cursor.
			Cursor outData2 = db.rawQuery("SELECT wo_id, crew_id, admin_type, tech_id FROM CrewTime;",
					null);
			if (outData.moveToFirst()) {
				while (!outData.isAfterLast()) {

					if (outData.getString(outData.getColumnIndex("tech_id")).toUpperCase()
							.equals(Globals.gOwner.toUpperCase())) {

						// Column 0 is wo_id, 1 crew_id, 2 admin_type; a row is on lunch when wo_id
						// is "0" and admin_type is "Lunch" in any case.
						if (bFromLunch
								&& outData.getString(outData.getColumnIndex("wo_id")).equals("0")
								&& outData.getString(outData.getColumnIndex("admin_type"))
										.equalsIgnoreCase("Lunch")) {
							bContinue = false;
						} else if (bFromLunch) {
							bContinue = true;
						} else
						// if they want to time someone out
						{
							bWaitForAnswer = true;
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setMessage(
									"Should "
											+ Globals.getSingleValueString("SELECT employee_description FROM Employees WHERE employee_id = "
													+ Globals.addQuotes(outData.getString(1)))
											+ " be timed out?")
									.setPositiveButton(getString(R.string.yes),
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(DialogInterface dialog,
														int which) {
													bWaitForAnswer = false;
													bContinue = true;
												}
											}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog,
														int which) {
													bWaitForAnswer = false;
													bContinue = false;
												}
											}).show();

							while (bWaitForAnswer) {

							}
						}

						if (bContinue) {
							StringBuilder sSQL = new StringBuilder();
							// Admin rows (wo_id 0) are matched on admin_type alone, other rows on
							// work order and crew, to read the pause flag of the row being
							// handled.
							if (Globals.isNumeric(outData.getString(0))) {

								if (Integer.parseInt(outData.getString(0)) == 0) {
									sSQL.append("SELECT pause_flag AS _id FROM CrewTime WHERE wo_id = 0 AND admin_type = "
											+ Globals.addQuotes(outData.getString(2)));
								} else {
									sSQL.append("SELECT pause_flag AS _id FROM CrewTime WHERE wo_id = "
											+ Globals.addQuotes(outData.getString(0))
											+ " AND crew_id = "
											+ Globals.addQuotes(outData.getString(1)));
								}
							} else {
								sSQL.append("SELECT pause_flag AS _id FROM CrewTime WHERE wo_id = "
										+ Globals.addQuotes(outData.getString(0)) + " AND crew_id = "
										+ Globals.addQuotes(outData.getString(1)));
							}
							String woPaused = Globals.getSingleValueString(sSQL.toString());

							// Only rows that are not already paused get paused; an empty or
							// missing flag also leaves the row untouched.
							if (!Globals.isNullOrEmpty(woPaused)
									&& !woPaused.equalsIgnoreCase("P")) {
								if (outData.getString(0).equals("0")) {

									// pauseWO(db) reads the work order, service and schedule from
									// preferences, so they are saved, pointed at this row's order,
									// and restored right after; without the restore the screen
									// would go on showing the paused order. WO_STATUS is saved as
									// well because pauseWO sets it to "P".
									String sServiceHold = Globals.getPreferenceString(CONTEXT,
											"SERVICE_ID", "CurrentWorkOrder");
									String sWONumHold = Globals.getPreferenceString(CONTEXT,
											"WORK_ORDER", "CurrentWorkOrder");
									String sSchedHold = Globals.getPreferenceString(CONTEXT,
											"DATETIME_SCHEDULED", "CurrentWorkOrder");
									String sStatHold = Globals.getPreferenceString(CONTEXT,
											"WO_STATUS", "CurrentWorkOrder");

									Globals.setPreferenceString(CONTEXT, "SERVICE_ID",
											outData.getString(2), "CurrentWorkOrder");
									Globals.setPreferenceString(CONTEXT, "WORK_ORDER", "0",
											"CurrentWorkOrder");
									Globals.setPreferenceString(CONTEXT, "DATETIME_SCHEDULED", "",
											"CurrentWorkOrder");

									pauseWO(db);

									Globals.setPreferenceString(CONTEXT, "SERVICE_ID",
											sServiceHold, "CurrentWorkOrder");
									Globals.setPreferenceString(CONTEXT, "WORK_ORDER", sWONumHold,
											"CurrentWorkOrder");
									Globals.setPreferenceString(CONTEXT, "DATETIME_SCHEDULED",
											sSchedHold, "CurrentWorkOrder");
									Globals.setPreferenceString(CONTEXT, "WO_STATUS", sStatHold,
											"CurrentWorkOrder");

									if (bFromLunch) {
										outData2.moveToFirst();

										while (!outData2.isAfterLast()) {
											// For each crew member without an admin Lunch row, a
											// time-in is written against the restored current work
											// order and service; abForceOut is true here, which
											// skips the one-time-in check and the remarks screen.
											if (Globals
													.getSingleValueLong(
															CONTEXT,
															"SELECT COUNT(*) FROM CrewTime WHERE crew_id = "
																	+ Globals.addQuotes(outData2
																			.getString(1))
																	+ " AND wo_id = 0  AND category = 'Lunch' ") < 1) {
												addTrans(
														"S",
														Globals.getPreferenceString(CONTEXT,
																"WORK_ORDER", "CurrentWorkOrder"),
														outData2.getString(1),
														"I",
														"",
														Globals.getCurrentDateTime(true, true),
														Globals.getPreferenceString(CONTEXT,
																"SERVICE_ID", "CurrentWorkOrder"),
														Globals.sFormatYYYY(
																CONTEXT,
																Globals.getPreferenceString(
																		CONTEXT,
																		"DATETIME_SCHEDULED",
																		"CurrentWorkOrder"), true,
																true), Globals.getPreferenceString(
																CONTEXT, "SERVICE_ID",
																"CurrentWorkOrder"), "", "", "",
														bFromLunch, false);
											}
											outData2.moveToNext();
										}
									}
								} else {
									// Non-admin rows are paused only when their work order still
									// exists in WorkOrders, whose datetime_scheduled is then used
									// for the swapped preferences.
									if (Globals
											.getSingleValueLong(
													CONTEXT,
													"SELECT COUNT(*) FROM WorkOrders WHERE work_order = "
															+ Globals.addQuotes(outData.getString(0))) > 0) {
										String sWorkOrder = outData.getString(0);
										String sDateTimeScheduled = Globals
												.getSingleValueString("SELECT datetime_scheduled FROM WorkOrders WHERE work_order = "
														+ Globals.addQuotes(outData.getString(0)));

										String sServiceHold = Globals.getPreferenceString(CONTEXT,
												"SERVICE_ID", "CurrentWorkOrder");
										String sWONumHold = Globals.getPreferenceString(CONTEXT,
												"WORK_ORDER", "CurrentWorkOrder");
										String sSchedHold = Globals.getPreferenceString(CONTEXT,
												"DATETIME_SCHEDULED", "CurrentWorkOrder");
										String sStatHold = Globals.getPreferenceString(CONTEXT,
												"WO_STATUS", "CurrentWorkOrder");

										Globals.setPreferenceString(CONTEXT, "SERVICE_ID",
												outData.getString(2), "CurrentWorkOrder");
										Globals.setPreferenceString(CONTEXT, "WORK_ORDER",
												sWorkOrder, "CurrentWorkOrder");
										Globals.setPreferenceString(CONTEXT, "DATETIME_SCHEDULED",
												sDateTimeScheduled, "CurrentWorkOrder");

										pauseWO(db);

										Globals.setPreferenceString(CONTEXT, "SERVICE_ID",
												sServiceHold, "CurrentWorkOrder");
										Globals.setPreferenceString(CONTEXT, "WORK_ORDER",
												sWONumHold, "CurrentWorkOrder");
										Globals.setPreferenceString(CONTEXT, "DATETIME_SCHEDULED",
												sSchedHold, "CurrentWorkOrder");
										Globals.setPreferenceString(CONTEXT, "WO_STATUS",
												sStatHold, "CurrentWorkOrder");

										if (bFromLunch) {
											outData2.moveToFirst();

											while (!outData2.isAfterLast()) {
												if (Globals
														.getSingleValueLong(
																CONTEXT,
																"SELECT COUNT(*) FROM CrewTime WHERE crew_id = "
																		+ Globals
																				.addQuotes(outData2
																						.getString(1))
																		+ " AND wo_id = 0  AND category = 'Lunch' ") < 1) {
													addTrans(
															"S",
															Globals.getPreferenceString(CONTEXT,
																	"WORK_ORDER",
																	"CurrentWorkOrder"),
															outData2.getString(1),
															"I",
															"",
															Globals.getCurrentDateTime(true, true),
															Globals.getPreferenceString(CONTEXT,
																	"SERVICE_ID",
																	"CurrentWorkOrder"),
															Globals.sFormatYYYY(
																	CONTEXT,
																	Globals.getPreferenceString(
																			CONTEXT,
																			"DATETIME_SCHEDULED",
																			"CurrentWorkOrder"),
																	true, true), Globals
																	.getPreferenceString(CONTEXT,
																			"SERVICE_ID",
																			"CurrentWorkOrder"), "",
															"", "", bFromLunch, false);
												}
												outData2.moveToNext();
											}
										}
									}
								}
							}
						} else {
							// Outside lunch, declining the question writes an "S" status record
							// with field3 "S" for the row's work order; addTrans skips the times
							// table for that status.
							if (!bFromLunch) {
								StringBuilder sSQL = new StringBuilder();
								sSQL.append(" SELECT work_order, datetime_scheduled FROM WorkOrders ");
								sSQL.append(" WHERE work_order = "
										+ Globals.addQuotes(outData.getString(0)));
								final Cursor woData = db.rawQuery(sSQL.toString(), null);
								if (woData.moveToFirst()) {
									addTrans("S", woData.getString(0), "", "S", "",
											Globals.getCurrentDateTime(true, true), "",
											woData.getString(1), "", "", "", "", false, false);
								}
								if (woData != null && !woData.isClosed()) {
									woData.close();
								}
							}
						}

					}
					outData.moveToNext();
				}
			}
			if (outData != null && !outData.isClosed()) {
				outData.close();
			}
			if (outData2 != null && !outData2.isClosed()) {
				outData2.close();
			}
			if (db != null && db.isOpen()) {
				db.close();
			}
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			fillDetails();
		}
	}

	/**
	 * Starts the time-in chosen by the mode flags and the time-in button text, returning false
	 * only when an addTrans time-in is refused or deferred, or on an exception. The click handler
	 * stops on false and otherwise goes on to update dispatch flags and status. Several paths hand
	 * off to WorkCats instead of writing anything here.
	 */
	private boolean doTimes() {
		try {
			if (Globals.gbSingle) {
				// Single-tech mode acts only when ProfitMax is "N" or the entry is admin time;
				// otherwise it falls through and returns true with nothing written.
				if (Globals.gsProfitMax.equals("N") || sWorkOrder.equals("0")) {

					boolean doTimes = true;

					if (btnTimeIn.getText().toString().equals(getString(R.string.timeIn))) {
						// if they are timing into an admin service
						if (sWorkOrder.equals("0")) {
							/*
							 * if they are timing into shop time and there are
							 * shop workcats, ask for one - otherwise, add a
							 * trans record for the service and continue
							 */
							if (sServiceID.toUpperCase().equals("SHOP TIME")
									&& Globals
											.getSingleValueLong(CONTEXT,
													"SELECT COUNT(*) FROM workcat WHERE shop_flag = 'Y';") > 0) {
								Intent i = new Intent();
								i.setClass(CONTEXT, WorkCats.class);
								i.putExtra("employee_id", Globals.gOwner);
								i.putExtra("from", "WODetail");
								startActivity(i);
							} else if (!addTrans(
									"S",
									Globals.getPreferenceString(CONTEXT, "WORK_ORDER",
											"CurrentWorkOrder"),
									Globals.gOwner,
									"I",
									"",
									Globals.getCurrentDateTime(true, true),
									sServiceID, // workcat_id
									Globals.sFormatYYYY(CONTEXT, sDateTimeScheduled, true, true),
									sServiceID, "", "", "", false, false)) {
								return false;
							} else {
								Globals.changeButtonEnable(CONTEXT, sWorkOrder, BTN_TIME_IN,
										FALSE);
								Globals.changeButtonEnable(CONTEXT, sWorkOrder, BTN_TIME_OUT,
										TRUE);
								checkPreWorkSurvey();
							}
						} else // here if they are timing into a work order
						{
							// if I am not concerned about work categories
							if (Globals.gsWorkCats.equals("N")) {
								// Without work categories, an existing CrewTime row for this tech
								// is timed out first, so the new "998x" time-in replaces it rather
								// than sitting beside it.
								String sSQL = "SELECT COUNT(*) FROM CrewTime WHERE wo_id = "
										+ Globals.addQuotes(sWorkOrder) + " AND crew_id = "
										+ Globals.addQuotes(Globals.gOwner) + ";";
								if (Globals.getSingleValueLong(CONTEXT, sSQL) > 0) {
									addTrans(
											"S",
											Globals.getPreferenceString(CONTEXT, "WORK_ORDER",
													"CurrentWorkOrder"), Globals.gOwner, "O", "",
											Globals.getCurrentDateTime(true, true), "",
											Globals.sFormatYYYY(CONTEXT, sDateTimeScheduled, true,
													true), "", "", "", "", false, false);
								}
								// and add a trans record for '998x'
								if (!addTrans(
										"S",
										Globals.getPreferenceString(CONTEXT, "WORK_ORDER",
												"CurrentWorkOrder"),
										Globals.gOwner,
										"I",
										"",
										Globals.getCurrentDateTime(true, true),
										"998x", // workcat_id
										Globals.sFormatYYYY(CONTEXT, sDateTimeScheduled, true, true),
										sServiceID, "", "", "", false, false)) {
									return false;
								}
								Globals.changeButtonEnable(CONTEXT, sWorkOrder, BTN_TIME_IN, FALSE);
								Globals.changeButtonEnable(CONTEXT, sWorkOrder, BTN_TIME_OUT, TRUE);
								if (doTimes) {
									checkPreWorkSurvey();
								}
							} else // here if single tech, profitMax-N,
									// workCats-Y
							{
								StringBuilder sSQL = new StringBuilder();
								// With a positive job number that has job_workcats rows, the
								// choice is limited to that job's categories for this service with
								// visits left; otherwise all workcat rows are used, split by
								// shop_flag between shop time and everything else.
								if (Globals.isNumeric(Globals.getPreferenceString(CONTEXT, "JOB_NUMBER",
										"CurrentWorkOrder"))
										&& Integer.parseInt(Globals.getPreferenceString(CONTEXT,
												"JOB_NUMBER", "CurrentWorkOrder")) > 0
										&& Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM job_workcats WHERE job_number = "
												+ Globals.getPreferenceString(CONTEXT, "JOB_NUMBER",
														"CurrentWorkOrder")) > 0) {

									sSQL.setLength(0);
									sSQL.append(" select job_workcats.category_id, workcat.category_description ");
									sSQL.append(" FROM job_workcats, workcat ");
									sSQL.append(" where job_workcats.job_number = "
											+ Globals.getPreferenceString(CONTEXT, "JOB_NUMBER",
													"CurrentWorkOrder"));
									sSQL.append(" and job_workcats.category_id = workcat.category_id ");
									sSQL.append(" and job_workcats.service_id = "
											+ Globals.addQuotes(sServiceID));
									sSQL.append(" and job_workcats.visits > 0 ");
									sSQL.append(" order by workcat.category_description");

								} else {
									sSQL.setLength(0);
									sSQL.append("SELECT category_id, category_description ");
									sSQL.append("FROM workcat");
									if (sWorkOrder.equals("0")
											&& sServiceID.equals(getString(R.string.shopTime))) {
										sSQL.append(" WHERE shop_flag = 'Y' ");
									} else {
										sSQL.append(" WHERE shop_flag <> 'Y' ");
									}
									sSQL.append("ORDER BY display_order;");
								}
								// get available workcats for the current service
								String sCatsInService = Globals
										.getSingleValueString("SELECT workcat_id FROM Services WHERE service_id = "
												+ Globals.addQuotes(sServiceID));
								if (sCatsInService == null
										|| sCatsInService.equalsIgnoreCase("~~")) {
									sCatsInService = "";
								}

								SQLiteDatabase db = new DBHelper(this).getWritableDatabase();
								workCatsList = new ArrayList<HashMap<String, String>>();
								HashMap<String, String> workCats = new HashMap<String, String>();
								Cursor cursor = db.rawQuery(sSQL.toString(), null);

								if (cursor.moveToFirst()) {
									while (!cursor.isAfterLast()) {
										// if they are just admin, use all of
										// the
										// categories - otherwise, use them if
										// they are valid for this service
										if (!sWorkOrder.equals("0")) {
											if (sCatsInService.equals("")
													|| sCatsInService.contains("~"
															+ cursor.getString(cursor
																	.getColumnIndex("category_id"))
															+ "~")) {
												workCats = new HashMap<String, String>();
												workCats.put(WORKCAT_ID, cursor.getString(cursor
														.getColumnIndex("category_id")));
												workCatsList.add(workCats);
											}
										} else {
											workCats = new HashMap<String, String>();
											workCats.put(WORKCAT_ID, cursor.getString(cursor
													.getColumnIndex("category_id")));
											workCatsList.add(workCats);
										}
										cursor.moveToNext();
									}
								}
								if (db != null && db.isOpen()) {
									db.close();
								}

								if (cursor != null && !cursor.isClosed()) {
									cursor.close();
								}
								// Exactly one category needs no choice: any existing time-in is
								// closed and the tech is timed into it, and the work order goes to
								// status T. workCats at this point is the map of the single entry
								// added.
								if (workCatsList.size() == 1) {
									String workCatID = workCats.get("WorkCat_ID");

									sSQL.setLength(0);
									sSQL.append("SELECT COUNT(*) FROM CrewTime WHERE wo_id = "
											+ Globals.addQuotes(sWorkOrder)
											+ " AND crew_id = "
											+ Globals.addQuotes(Globals.gOwner) + ";");
									if (Globals.getSingleValueLong(CONTEXT, sSQL.toString()) > 0) {
										addTrans(
												"S",
												Globals.getPreferenceString(CONTEXT, "WORK_ORDER",
														"CurrentWorkOrder"),
												Globals.gOwner,
												"O",
												"",
												Globals.getCurrentDateTime(true, true),
												"",
												Globals.sFormatYYYY(CONTEXT, sDateTimeScheduled,
														true, true), "", "", "", "", false, false);
									}

									if (addTrans(
											"S",
											Globals.getPreferenceString(CONTEXT, "WORK_ORDER",
													"CurrentWorkOrder"),
											Globals.gOwner,
											"I",
											"",
											Globals.getCurrentDateTime(true, true),
											workCatID,
											Globals.sFormatYYYY(CONTEXT, sDateTimeScheduled, true,
													true), sServiceID, "", "", "", false, false)) {

										Globals.changeButtonEnable(CONTEXT, sWorkOrder, BTN_TIME_IN,
												FALSE);
										Globals.changeButtonEnable(CONTEXT, sWorkOrder, BTN_TIME_OUT,
												TRUE);

										Globals.update_WO_Status(CONTEXT, "T");
										Globals.setPreferenceString(CONTEXT, "WO_STATUS", "T",
												"CurrentWorkOrder");
									}
								} else {
									// Zero or several categories open WorkCats for a result; a
									// result code of 3 from it makes onActivityResult check the
									// pre-work survey.
									Intent i = new Intent(CONTEXT, WorkCats.class);
									i.putExtra("employee_id", Globals.gOwner);
									i.putExtra("from", "WODetail");
									startActivityForResult(i, 3);
									return true;
								}

							}
						}
					} else {
						// Reached when the button does not read Time In (the Driving case): the
						// tech is timed in with the "997x" category, which setupTimeInBtn later
						// counts to decide whether the order is still in the driving stage.
						if (!addTrans(
								"S",
								Globals.getPreferenceString(CONTEXT, "WORK_ORDER",
										"CurrentWorkOrder"),
								Globals.gOwner,
								// crew_id
								"I",
								// status_id
								"",
								Globals.getCurrentDateTime(true, true),
								"997x",
								// workcat_id
								Globals.sFormatYYYY(CONTEXT, sDateTimeScheduled, true, true),
								sServiceID, "", "", "", false, false)) {
							return false;
						}

						Globals.changeButtonEnable(CONTEXT, sWorkOrder, BTN_TIME_OUT, TRUE);

					}
				}
			} else if (Globals.gbSingleDriveOnly) {
				// Drive-only single mode: Driving starts "997x" time, Travel Time uses the service
				// as the category, Lunch asks the lunch question when anyone is on non-lunch time,
				// Shop Time goes straight to WorkCats, and other services write a time-out then
				// open WorkCats.
				if (btnTimeIn.getText().toString().equals(getString(R.string.driving))) {
					if (addTrans("S", Globals.getPreferenceString(CONTEXT, "WORK_ORDER",
							"CurrentWorkOrder"), Globals.gOwner, "I",
							"",
							Globals.getCurrentDateTime(true, true), "997x",
							// workcat_id
							Globals.sFormatYYYY(CONTEXT, sDateTimeScheduled, true, true),
							sServiceID, "", "", "", false, false)) {
						Globals.changeButtonEnable(CONTEXT, sWorkOrder, BTN_TIME_OUT, TRUE);
					}
				} else if (sServiceID.toUpperCase().equals("TRAVEL TIME")) {
					if (!addTrans("S",
							Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"),
							Globals.gOwner,
							"I",
							"",
							Globals.getCurrentDateTime(true, true),
							sServiceID, // workcat_id
							Globals.sFormatYYYY(CONTEXT, sDateTimeScheduled, true, true),
							sServiceID, "", "", "", false, false)) {
						return false;
					} else {
						Globals.changeButtonEnable(CONTEXT, sWorkOrder, BTN_TIME_IN, FALSE);
						Globals.changeButtonEnable(CONTEXT, sWorkOrder, BTN_TIME_OUT, TRUE);
					}
				} else if (sServiceID.toUpperCase().equals("LUNCH")) {

					// select count(*) from crewtime where category <> 'Lunch'
					// and pause flag<> 'P'
					if (Globals
							.getSingleValueLong(CONTEXT,
									"SELECT COUNT(*) FROM CrewTime WHERE category <> 'Lunch' AND pause_flag <> 'P';") > 0) {
						showLunchDialog();

					}
				} else {
					if (sServiceID.toUpperCase().equals("SHOP TIME")) {
						Intent i = new Intent(CONTEXT, WorkCats.class);
						startActivity(i);
						return true;
					} else if (addTrans("S", Globals.getPreferenceString(CONTEXT, "WORK_ORDER",
							"CurrentWorkOrder"), Globals.gOwner, "O",
							"",
							Globals.getCurrentDateTime(true, true), "",
							// workcat_id
							Globals.sFormatYYYY(CONTEXT, sDateTimeScheduled, true, true),
							sServiceID, "", "", "", false, false)) {
						Globals.changeButtonEnable(CONTEXT, sWorkOrder, BTN_TIME_OUT, TRUE);
						Intent i = new Intent(CONTEXT, WorkCats.class);
						startActivity(i);
						return true;
					}
				}
			} else // not single tech and not single tech, drive only - user has
					// clicked time in - start/resume the work order go to work
					// cats
			{
				boolean bGoToWorkCats = true;

				// Multi-tech mode only intercepts Lunch while someone is on non-lunch, unpaused
				// time; every other case opens WorkCats. Here the service is compared
				// case-sensitively, unlike the drive-only branch.
				if (sServiceID.equals("Lunch")) {
					// select count(*) from crewtime where category <> 'Lunch'
					// and pause flag<> 'P'
					if (Globals
							.getSingleValueLong(CONTEXT,
									"SELECT COUNT(*) FROM CrewTime WHERE category <> 'Lunch' AND pause_flag <> 'P';") > 0) {
						bGoToWorkCats = false;
						showLunchDialog();

					}
				}

				if (bGoToWorkCats) {
					Intent i = new Intent(CONTEXT, WorkCats.class);
					startActivity(i);
				}
			}
			return true;
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Sets the enabled state of each button. For admin time the job, parts, remarks and print
	 * buttons are turned off through Globals.changeButtonEnable; otherwise they are enabled
	 * directly. checkButtonColor then applies the Buttons table state, so it can still disable any
	 * of them, and the pause rules run last.
	 */
	private void enableButtons() {
		try {
			// when they are admin
			if (sWorkOrder.equals("0")) {
				Globals.changeButtonEnable(CONTEXT, sWorkOrder, BTN_JOB_INFO, FALSE);
				Globals.changeButtonEnable(CONTEXT, sWorkOrder, BTN_PARTS, FALSE);
				Globals.changeButtonEnable(CONTEXT, sWorkOrder, BTN_REMARKS, FALSE);
				Globals.changeButtonEnable(CONTEXT, sWorkOrder, BTN_PRINT, FALSE);
			} else {
				btnJobInfo.setEnabled(true);
				btnParts.setEnabled(true);
				btnRemarks.setEnabled(true);
				btnPrint.setEnabled(true);
			}

			checkButtonColor(BTN_TIME_IN);
			checkButtonColor(BTN_JOB_INFO);
			checkButtonColor(BTN_PAUSE);
			checkButtonColor(BTN_PARTS);
			checkButtonColor(BTN_PAUSE);
			checkButtonColor(BTN_REMARKS);
			checkButtonColor(BTN_TIME_OUT);
			checkButtonColor(BTN_PRINT);

			btnBack.setEnabled(true);

			// The pause button stays off for admin time, when gsPause is "Y", or while it has no
			// text; fillDetails resets its text and state again after this call.
			if (sWorkOrder.equals("0")) {
				btnPause.setEnabled(false);
			} else if (Globals.gsPause.equals("Y")) {
				btnPause.setEnabled(false);
			} else if (btnPause.getText().equals("")) {
				btnPause.setEnabled(false);
			} else {
				btnPause.setEnabled(true);
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the screen from preferences and the database: header title, button states, the
	 * status text, detail rows and customer card. The finally block sets the pause, time-in and
	 * time-out states even when building the rows fails, so the buttons stay consistent with
	 * WO_STATUS.
	 */
	private void fillDetails() {
		final DBHelper dbHelper = new DBHelper(CONTEXT);
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		final StringBuilder sSQL = new StringBuilder();
		Cursor woData = null;

		try {

			final LayoutInflater inflater = getLayoutInflater();
			TableRow row;
			TableRow newRow;
			TextView tvField;
			TextView tvData;
			View vAction;
			View vDivider;
			String sTemp = "";

			// set the title bar
			if (sWorkOrder.equals("0")) {
				tlCustInfo.setVisibility(View.GONE);
				actionBar.setTitle(sServiceID);
			} else {
				tlCustInfo.setVisibility(View.VISIBLE);
				actionBar.setTitle("Work Order #" + sWorkOrder);
			}

			// remove any old views from the TableLayouts
			tlCustInfo.removeViews(1, tlCustInfo.getChildCount() - 1);
			tlDetails.removeViews(1, tlDetails.getChildCount() - 1);

			// decide which buttons to enable
			if (!sWorkOrder.equals("0")) {
				if (!Globals.isNullOrEmpty(Globals.gsProfitMax)
						&& Globals.gsProfitMax.equals("Y")) {
					// ProfitMax takes the part of the service id before the first "-" as gsPMAC,
					// so "PM12-A" gives "PM12"; an id without "-" is used whole.
					Globals.gsPMAC = sServiceID.split("-")[0];
					Globals.getPreferenceString(CONTEXT, "WO_STATUS", "CurrentWorkOrder").equals("P");
				} else {
					Globals.gsPMAC = "";

					// if they are timed in
					if (Globals.bWOTimeIn(CONTEXT, "")) {
						// if they are single and not transmitting
						if (Globals.gbSingle && Globals.gsWorkCats.equals("N")
								&& Globals.gsTransmit.equals("N")) {
							Globals.changeButtonEnable(CONTEXT, sWorkOrder, BTN_TIME_IN, FALSE);
						} else {
							Globals.changeButtonEnable(CONTEXT, sWorkOrder, BTN_TIME_IN, TRUE);
						}
						Globals.changeButtonEnable(CONTEXT, sWorkOrder, BTN_TIME_OUT, TRUE);
					}
					// if they are not timed in
					else {
						Globals.changeButtonEnable(CONTEXT, sWorkOrder, BTN_TIME_IN, TRUE);
						Globals.changeButtonEnable(CONTEXT, sWorkOrder, BTN_TIME_OUT, FALSE);
					}
				}

				// check to see if the WO_STATUS is paused
				if (Globals.getPreferenceString(CONTEXT, "WO_STATUS", "CurrentWorkOrder").trim()
						.equals("P")) {
					sTemp = "Paused";
				} else if (Globals.getPreferenceString(CONTEXT, "WO_STATUS", "CurrentWorkOrder")
						.trim().equals("C")) {
					sTemp = "Complete";
				} else if (Globals.getPreferenceString(CONTEXT, "WO_STATUS", "CurrentWorkOrder")
						.trim().equals("D")) {
					sTemp = "Driving";
				} else if (Globals.getPreferenceString(CONTEXT, "WO_STATUS", "CurrentWorkOrder")
						.trim().equals("S")) {
					sTemp = "Incomplete";
				} else if (Globals.getPreferenceString(CONTEXT, "WO_STATUS", "CurrentWorkOrder")
						.trim().equals("T")) {
					sTemp = "Timed In";
				} else if (Globals.getPreferenceString(CONTEXT, "WO_STATUS", "CurrentWorkOrder")
						.trim().equals("1")) {
					sTemp = "Dispatched";
				} else if (Globals.getPreferenceString(CONTEXT, "WO_STATUS", "CurrentWorkOrder")
						.trim().equals("2")) {
					sTemp = "Diagnose";
				} else if (Globals.getPreferenceString(CONTEXT, "WO_STATUS", "CurrentWorkOrder")
						.trim().equals("3")) {
					sTemp = "Repair";
				} else if (Globals.getPreferenceString(CONTEXT, "WO_STATUS", "CurrentWorkOrder")
						.trim().equals("4")) {
					sTemp = "Travel Home";
				} else {
					// check to see if the WO_STATUS in Preferences is correct
					// or not
					try {
						// An unknown code is checked against CrewTime: rows for this order reset
						// the preference to "T" and show Timed In; none shows Not Timed In.
						sSQL.setLength(0);
						sSQL.append("SELECT COUNT(*) FROM CrewTime WHERE wo_id = "
								+ Globals.addQuotes(sWorkOrder) + ";");
						if (Globals.getSingleValueLong(CONTEXT, sSQL.toString()) > 0) {
							Globals.setPreferenceString(CONTEXT, "WO_STATUS", "T",
									"CurrentWorkOrder");
							sTemp = "Timed In";
						} else {
							sTemp = "Not Timed In";
						}
					} catch (final Exception e) {
						e.printStackTrace();
					}
				}
			} else // the work order is zero - time into admin button
			{
				// Admin time: timed in and not paused enables Time Out (and Time In only for
				// multi-tech); paused disables both; not timed in allows only Time In.
				if (Globals.bAdminTimeIn(CONTEXT, "", sServiceID)) {
					if (!Globals.getPreferenceString(CONTEXT, "WO_STATUS", "CurrentWorkOrder")
							.equals("P")) {
						sTemp = "Timed In";
						if (Globals.gbSingle) {
							Globals.changeButtonEnable(CONTEXT, sWorkOrder, BTN_TIME_IN, FALSE);
						} else {
							Globals.changeButtonEnable(CONTEXT, sWorkOrder, BTN_TIME_IN, TRUE);
						}
						Globals.changeButtonEnable(CONTEXT, sWorkOrder, BTN_TIME_OUT, TRUE);
					} else {
						sTemp = "Paused";
						// can't time in or out if the WO is paused
						Globals.changeButtonEnable(CONTEXT, sWorkOrder, BTN_TIME_IN, FALSE);
						Globals.changeButtonEnable(CONTEXT, sWorkOrder, BTN_TIME_OUT, FALSE);
					}
				} else {
					sTemp = "Not Timed In";
					Globals.changeButtonEnable(CONTEXT, sWorkOrder, BTN_TIME_IN, TRUE);
					Globals.changeButtonEnable(CONTEXT, sWorkOrder, BTN_TIME_OUT, FALSE);
				}
			}

			// fill the table with details
			tlDetails = (TableLayout) findViewById(R.id.WODetail_Table_Details);

			// if the job name is already in preferences
			if (!Globals.isNullOrEmpty(sJobNumber) && Globals.isNumeric(sJobNumber)) {
				newRow = getNewRow(
						getString(R.string.jobName),
						Globals.getSingleValueString("SELECT job_name FROM jobs WHERE job_number = "
								+ sJobNumber + ";"), null, rowTypes.NOIMAGENOCLICK);
				tlDetails.addView(newRow);

				// now add in any values specific for a job
				sSQL.setLength(0);

				sSQL.append(" SELECT budget_hours, actual_hours ");
				sSQL.append(" FROM WorkOrders ");
				sSQL.append(" WHERE work_order = "
						+ Globals.addQuotes(Globals.getPreferenceString(CONTEXT, "WORK_ORDER",
								"CurrentWorkOrder")));
				sSQL.append(";");
				woData = db.rawQuery(sSQL.toString(), null);

				if (woData.moveToFirst()) {
					if (!Globals.isNullOrEmpty(woData.getString(woData
							.getColumnIndex("budget_hours")))
							&& Globals.isNumeric(woData.getString(woData
									.getColumnIndex("budget_hours")))) {

						// Contract status: the available amount is budget less timed-in minutes
						// from Billing; a negative result is flipped and labelled over budget. For
						// example a budget of 10 and 25 timed in gives -15, shown as 15 with the
						// over-budget text.
						long lContractBudget = Math.round(woData.getDouble(woData
								.getColumnIndex("budget_hours")));
						long lContractActual = 0;
						long lTimedInMins = Billing.getTotalMinutes(CONTEXT, "Review",
								Globals.getPreferenceString(CONTEXT, "WORK_ORDER",
										"CurrentWorkOrder"), Globals.getPreferenceString(CONTEXT,
										"DATETIME_SCHEDULED", "CurrentWorkOrder"), "");
						long lContractMinsAvail;

						if (!Globals.isNullOrEmpty(String.valueOf(lTimedInMins))
								&& Globals.isNumeric(String.valueOf(lTimedInMins))) {
							lContractMinsAvail = lContractBudget - lContractActual
									- lTimedInMins;
						} else {
							lContractMinsAvail = lContractBudget - lContractActual;
						}

						String sOverUnder = getString(R.string.hoursUnderBudget);
						if (lContractMinsAvail < 0) {
							lContractMinsAvail = lContractMinsAvail * -1;
							sOverUnder = getString(R.string.hoursOverBudget);
						}

						newRow = getNewRow(getString(R.string.contractStatus),
								Globals.MinutesToHours(lContractMinsAvail) + " " + sOverUnder,
								null, rowTypes.NOIMAGENOCLICK);
						tlDetails.addView(newRow);
					}
				}
				if (woData != null && !woData.isClosed()) {
					woData.close();
				}
				// The database is closed here once the job rows are done; the finally block checks
				// isOpen, so it does not close it again.
				if (db != null && db.isOpen()) {
					db.close();
				}
			}

			// always show the status regardless of how they came to the screen
			newRow = getNewRow(getString(R.string.status), sTemp, null, rowTypes.NOIMAGENOCLICK);
			tlDetails.addView(newRow);

			// always show the hours required regardless of how they came to the
			// screen
			String sHours = Globals.getPreferenceString(CONTEXT, "HOURS", "CurrentWorkOrder");
			// if the hours are blank, then set them to 1.
			if (Globals.isNullOrEmpty(sHours) || sHours.equals("0")) {
				sHours = "1";
			}
			newRow = getNewRow(getString(R.string.timeReq), sHours, null, rowTypes.NOIMAGENOCLICK);
			tlDetails.addView(newRow);

			// get the asset ID from preferences
			// if it is numeric and > 0 and there is not an asset list, get more
			// info
			String assetID = Globals.getPreferenceString(CONTEXT, "ASSET_ID", "CurrentWorkOrder");
			// Asset rows appear only for a positive numeric ASSET_ID with no ASSET_LIST; the
			// Remarks button is relabelled, and its click handler checks that label to open asset
			// details instead of remarks.
			if (Globals.isNumeric(assetID) && Integer.parseInt(assetID) > 0
					&& Globals.isNullOrEmpty(Globals.getPreferenceString(CONTEXT,
							"ASSET_LIST", "CurrentWorkOrder"))) {
				newRow = getNewRow(
						getString(R.string.assetName),
						Globals.getSingleValueString("SELECT asset_name FROM contactasset WHERE asset_ident = "
								+ assetID + ";"), null, rowTypes.NOIMAGENOCLICK);
				tlDetails.addView(newRow);

				newRow = getNewRow(
						getString(R.string.assetDesc),
						Globals.getSingleValueString("SELECT asset_desc FROM contactasset WHERE asset_ident = "
								+ assetID + ";"), null, rowTypes.NOIMAGENOCLICK);
				tlDetails.addView(newRow);

				btnRemarks.setText(getString(R.string.assetInfo));
			}

			// show other details depending on if we are admin or not
			if (!sWorkOrder.equals("0")) {
				// SERVICE_ID is reread because a "B" transaction in onResume may have just changed
				// it.
				sServiceID = Globals.getPreferenceString(CONTEXT, "SERVICE_ID", "CurrentWorkOrder");
				final String sDescSQL = "SELECT service_desc FROM services WHERE service_id = "
						+ Globals.addQuotes(sServiceID) + ";";

				row = (TableRow) inflater.inflate(R.layout.wodetail_tablerow_details, tlDetails,
						false);

				tvField = (TextView) row.findViewById(R.id.WODetail_Field);
				tvField.setText(getString(R.string.description));
				vAction = row.findViewById(R.id.WODetail_btnAction);
				vAction.setVisibility(View.VISIBLE);
				vAction.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.ic_content_edit));
				vDivider = row.findViewById(R.id.WODetail_divider);
				vDivider.setVisibility(View.VISIBLE);
				tvData = (TextView) row.findViewById(R.id.WODetail_Data);
				try {
					tvData.setText(Globals.getSingleValueString(sDescSQL));
				} catch (final SQLiteDoneException e) {
					e.printStackTrace();
				}
				row.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View view) {

						final TextView tvService = (TextView) view
								.findViewById(R.id.WODetail_Data);
						final String service = tvService.getText().toString();

						// Tapping the description opens ServiceCategories to change the service,
						// except for Shop Time, Travel Time and Lunch; hasCategories tells that
						// screen whether any ServiceCats rows exist.
						if (!service.equals("Shop Time") && !service.equals("Travel Time")
								&& !service.equals("Lunch")) {
							if (Globals.getSingleValueLong(CONTEXT,
									"SELECT COUNT(*) FROM ServiceCats;") > 0) {
								Intent i = new Intent(CONTEXT, ServiceCategories.class);
								i.putExtra("hasCategories", true);
								i.putExtra("From", "WODetail");
								startActivity(i);
							} else {
								Intent i = new Intent(CONTEXT, ServiceCategories.class);
								i.putExtra("hasCategories", false);
								i.putExtra("From", "WODetail");
								startActivity(i);
							}
						}
					}
				});
				tlDetails.addView(row);

				if (!Globals.isNullOrEmpty(Globals.getPreferenceString(CONTEXT, "PHONE",
						"CurrentWorkOrder"))) {
					final String phone = Globals.getPreferenceString(CONTEXT, "PHONE",
							"CurrentWorkOrder");
					final String[] sPhone;

					// PHONE holds name, number and extension triplets separated by "\001", or by
					// "|" when no "\001" appears. For example "Office|5551234|12" gives one row
					// "Office" showing the formatted number with " ext. 12"; an empty extension
					// shows the number alone, and a triplet with neither extension nor number is
					// skipped.
					if (phone.contains("\001")) {
						sPhone = phone.split("\001", -1);
					} else {
						sPhone = phone.split("\\|", -1);
					}

					for (int i = 0; i <= sPhone.length - 1; i += 3) {
						String sPhoneName = sPhone[i];
						String sPhoneNumber = sPhone[i + 1];
						String sPhoneExt = sPhone[i + 2];

						if (Globals.isNullOrEmpty(sPhoneExt.trim())) {
							if (!Globals.isNullOrEmpty(sPhoneNumber.trim())) {

								row = (TableRow) inflater.inflate(
										R.layout.wodetail_tablerow_details, tlDetails, false);

								tvField = (TextView) row.findViewById(R.id.WODetail_Field);
								tvField.setText(getString(R.string.phone, sPhoneName));
								tvData = (TextView) row.findViewById(R.id.WODetail_Data);
								tvData.setText(Globals.formatPhone(sPhoneNumber));

								Linkify.addLinks(tvData, Linkify.ALL);

								tvData.setLinkTextColor(Color
										.parseColor(getString(R.color.links)));
								vAction = row.findViewById(R.id.WODetail_btnAction);
								vDivider = row.findViewById(R.id.WODetail_divider);
								// Text containing "@" gets the email icon, text that is numeric
								// once dashes are removed gets the call icon, and anything else
								// hides the icon and divider.
								if (tvData.getText().toString().contains("@")) {
									vAction.setBackgroundDrawable(getResources().getDrawable(
											R.drawable.ic_content_email));
									vAction.setVisibility(View.VISIBLE);
									vDivider.setVisibility(View.VISIBLE);
									vAction.setClickable(true);
								} else if (Globals
										.isNumeric(tvData.getText().toString().replace("-", "")
												.trim())) {
									vAction.setBackgroundDrawable(getResources().getDrawable(
											R.drawable.ic_device_access_call));
									vAction.setVisibility(View.VISIBLE);
									vDivider.setVisibility(View.VISIBLE);
									vAction.setClickable(true);
								} else {
									vAction.setBackgroundDrawable(null);
									vAction.setVisibility(View.GONE);
									vDivider.setVisibility(View.GONE);
								}
								tlDetails.addView(row);
							}
						} else // phone ext is not blank
						{
							row = (TableRow) inflater.inflate(R.layout.wodetail_tablerow_details,
									tlDetails, false);

							tvField = (TextView) row.findViewById(R.id.WODetail_Field);
							tvField.setText(getString(R.string.phone, sPhoneName));
							vAction = row.findViewById(R.id.WODetail_btnAction);
							tvData = (TextView) row.findViewById(R.id.WODetail_Data);
							tvData.setText(Globals.formatPhone(sPhoneNumber) + " ext. " + sPhoneExt);
							vDivider = row.findViewById(R.id.WODetail_divider);
							if (tvData.getText().toString().contains("@")) {
								vAction.setBackgroundDrawable(getResources().getDrawable(
										R.drawable.ic_content_email));
								vAction.setVisibility(View.VISIBLE);
								vDivider.setVisibility(View.VISIBLE);
								vAction.setClickable(true);
							} else if (Globals.isNumeric(tvData.getText().toString()
									.replace("-", "").trim())) {
								vAction.setBackgroundDrawable(getResources().getDrawable(
										R.drawable.ic_device_access_call));
								vAction.setVisibility(View.VISIBLE);
								vDivider.setVisibility(View.VISIBLE);
								vAction.setClickable(true);
							} else {
								vAction.setBackgroundDrawable(null);
								vAction.setVisibility(View.GONE);
								vDivider.setVisibility(View.GONE);
							}
							tlDetails.addView(row);
						}
					}
				}

				if (!Globals.getPreferenceString(CONTEXT, "ACCTNUM", "CurrentWorkOrder").equals("")) {
					newRow = getNewRow(getString(R.string.accountNum),
							Globals.getPreferenceString(CONTEXT, "ACCTNUM", "CurrentWorkOrder"), null,
							rowTypes.NOIMAGENOCLICK);
					tlDetails.addView(newRow);
				}

				// if we are showing dollars, add a balance row to details
				if (!Globals.isNullOrEmpty(Globals.gsShowDollars)
						&& Globals.gsShowDollars.equals("Y")) {
					final String sBalance = Globals.getPreferenceString(CONTEXT, "BALANCE",
							"CurrentWorkOrder");
					// The balance row appears only when dollars are shown and BALANCE is numeric,
					// formatted with the device's default currency format.
					if (Globals.isNumeric(sBalance)) {
						final NumberFormat nf = NumberFormat.getCurrencyInstance();
						newRow = getNewRow(getString(R.string.balance),
								nf.format(Double.parseDouble(sBalance)), null,
								rowTypes.NOIMAGENOCLICK);
						tlDetails.addView(newRow);
					}
				}

				// user needs to be able to enter a PO Number
				row = (TableRow) inflater.inflate(R.layout.wodetail_tablerow_details, tlDetails,
						false);
				tvField = (TextView) row.findViewById(R.id.WODetail_Field);
				tvField.setText(getString(R.string.poNumber));
				tvData = (TextView) row.findViewById(R.id.WODetail_Data);

				tvData.setText(Globals.getPreferenceString(CONTEXT, "PO_NUMBER", "CurrentWorkOrder"));

				// The PO row opens POEntry with the current value; the saving of a new number is
				// handled on that screen.
				row.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View view) {

						final TextView tvPO = (TextView) view.findViewById(R.id.WODetail_Data);
						String poNumber = tvPO.getText().toString();

						Intent i = new Intent(CONTEXT, POEntry.class);
						i.putExtra("poNumber", poNumber);
						startActivity(i);
					}
				});

				vAction = row.findViewById(R.id.WODetail_btnAction);
				vAction.setVisibility(View.VISIBLE);
				vAction.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.ic_content_edit));
				vDivider = row.findViewById(R.id.WODetail_divider);
				vDivider.setVisibility(View.VISIBLE);

				tlDetails.addView(row);

				// install date
				if (Globals.isDate(Globals.getPreferenceString(CONTEXT, "INSTALL_DATE",
						"CurrentWorkOrder"))
						&& !Globals
								.sFormatYYYY(
										CONTEXT,
										Globals.getPreferenceString(CONTEXT, "INSTALL_DATE",
												"CurrentWorkOrder"), false, false)
								.equals("2000-01-01")) {
					newRow = getNewRow(getString(R.string.install), Globals.sFormatYYYY(CONTEXT,
							Globals.getPreferenceString(CONTEXT, "INSTALL_DATE", "CurrentWorkOrder"),
							false, false), null, rowTypes.NOIMAGENOCLICK);
					tlDetails.addView(newRow);
				}
				// work order id
				newRow = getNewRow(getString(R.string.wo), sWorkOrder, null, rowTypes.NOIMAGENOCLICK);
				tlDetails.addView(newRow);

				// managed by
				if (!Globals.isNullOrEmpty(Globals.getPreferenceString(CONTEXT, "MANAGED_BY",
						"CurrentWorkOrder"))) {
					newRow = getNewRow(getString(R.string.mgdBy),
							Globals.getPreferenceString(CONTEXT, "MANAGED_BY", "CurrentWorkOrder"), null,
							rowTypes.NOIMAGENOCLICK);
					tlDetails.addView(newRow);
				}

				row = (TableRow) inflater.inflate(R.layout.wodetail_tablerow_details, tlDetails,
						false);
				tvField = (TextView) row.findViewById(R.id.WODetail_Field);
				tvField.setText(getString(R.string.id));
				tvData = (TextView) row.findViewById(R.id.WODetail_Data);

				tvData.setText(Globals.getPreferenceString(CONTEXT, "CUST_ID", "CurrentWorkOrder"));

				vAction = row.findViewById(R.id.WODetail_btnAction);
				vAction.setVisibility(View.GONE);
				vAction.setBackgroundDrawable(null);
				vDivider = row.findViewById(R.id.WODetail_divider);
				vDivider.setVisibility(View.GONE);

				newRow = getNewRow(getString(R.string.id),
						Globals.getPreferenceString(CONTEXT, "CUST_ID", "CurrentWorkOrder"), null,
						rowTypes.NOIMAGENOCLICK);
				tlDetails.addView(newRow);

				newRow = getNewRow(getString(R.string.scheduler),
						Globals.getPreferenceString(CONTEXT, "SCHEDULED_BY", "CurrentWorkOrder"), null,
						rowTypes.NOIMAGENOCLICK);
				tlDetails.addView(newRow);
			} else // admin details
			{
				row = (TableRow) inflater.inflate(R.layout.wodetail_tablerow_details, tlDetails,
						false);
				tvField = (TextView) row.findViewById(R.id.WODetail_Field);
				tvField.setText(getString(R.string.description));
				tvData = (TextView) row.findViewById(R.id.WODetail_Data);
				tvData.setText(sServiceID);
				vAction = row.findViewById(R.id.WODetail_btnAction);
				vAction.setVisibility(View.GONE);
				vAction.setBackgroundDrawable(null);
				vDivider = row.findViewById(R.id.WODetail_divider);
				vDivider.setVisibility(View.GONE);

				newRow = getNewRow(getString(R.string.description), sServiceID, null,
						rowTypes.NOIMAGENOCLICK);
				tlDetails.addView(newRow);
			}

			// if we are showing the office work order and there is one, ...
			if (Globals.gsAllowWO.equals("Y")
					&& Globals.isNumeric(Globals.getPreferenceString(CONTEXT, "OFFICE_WORK_ORDER",
							"CurrentWorkOrder"))) {
				newRow = getNewRow(
						getString(R.string.officeNumber),
						Globals.getPreferenceString(CONTEXT, "OFFICE_WORK_ORDER",
								"CurrentWorkOrder"), null, WODetail.rowTypes.NOIMAGENOCLICK);
				tlDetails.addView(newRow);
			}

			// now fill in cust info table layout
			if (!Globals.getPreferenceString(CONTEXT, "MAP_CODE", "CurrentWorkOrder").equals("")) {
				// The customer card lists map code and company when present, then the contact name
				// unless the company text equals "first last", so the same name is not shown
				// twice.
				row = (TableRow) inflater.inflate(R.layout.wodetail_tablerow_custinfo, tlCustInfo,
						false);
				TextView tvCustInfo = (TextView) row.findViewById(R.id.WODetail_Info);
				tvCustInfo.setText(Globals.getPreferenceString(CONTEXT, "MAP_CODE", "CurrentWorkOrder"));
				tlCustInfo.addView(row);
			}
			if (!Globals.getPreferenceString(CONTEXT, "COMPANY", "CurrentWorkOrder").equals("")) {
				row = (TableRow) inflater.inflate(R.layout.wodetail_tablerow_custinfo, tlCustInfo,
						false);
				TextView tvCustInfo = (TextView) row.findViewById(R.id.WODetail_Info);
				tvCustInfo.setText(Globals.getPreferenceString(CONTEXT, "COMPANY", "CurrentWorkOrder"));
				tlCustInfo.addView(row);
			}
			if ((!Globals.getPreferenceString(CONTEXT, "FIRST_NAME", "CurrentWorkOrder").equals("") || (!Globals.getPreferenceString(
					CONTEXT, "LAST_NAME", "CurrentWorkOrder").equals("")))
					&& (!Globals.getPreferenceString(CONTEXT, "COMPANY", "CurrentWorkOrder")
							.equals(Globals.getPreferenceString(CONTEXT, "FIRST_NAME", "CurrentWorkOrder")
									+ " " + Globals.getPreferenceString(CONTEXT, "LAST_NAME",
									"CurrentWorkOrder")))) {
				row = (TableRow) inflater.inflate(R.layout.wodetail_tablerow_custinfo, tlCustInfo,
						false);
				TextView tvCustInfo = (TextView) row.findViewById(R.id.WODetail_Info);
				tvCustInfo.setText(Globals.getPreferenceString(CONTEXT, "FIRST_NAME", "CurrentWorkOrder")
						+ " " + Globals.getPreferenceString(CONTEXT, "LAST_NAME", "CurrentWorkOrder"));
				tlCustInfo.addView(row);
			}

			// for better readability - save this data to a string
			final StringBuilder sFullAddress = new StringBuilder();
			if (!Globals.isNullOrEmpty(Globals.getPreferenceString(CONTEXT, "ADDRESS1", "CurrentWorkOrder"))) {
				sFullAddress.append(Globals.getPreferenceString(CONTEXT, "ADDRESS1", "CurrentWorkOrder"));
			}
			if (!Globals.isNullOrEmpty(Globals.getPreferenceString(CONTEXT, "ADDRESS2", "CurrentWorkOrder"))) {
				sFullAddress.append("\n");
				sFullAddress.append(Globals.getPreferenceString(CONTEXT, "ADDRESS2", "CurrentWorkOrder"));
			}
			if (!Globals.isNullOrEmpty(Globals.getPreferenceString(CONTEXT, "CITY", "CurrentWorkOrder"))) {
				sFullAddress.append("\n");
				sFullAddress.append(Globals.getPreferenceString(CONTEXT, "CITY", "CurrentWorkOrder"));
				sFullAddress.append(", ");
				sFullAddress.append(Globals.getPreferenceString(CONTEXT, "STATE", "CurrentWorkOrder"));
				sFullAddress.append(" ");
				sFullAddress.append(Globals.getPreferenceString(CONTEXT, "ZIP_CODE", "CurrentWorkOrder"));
			}

			row = (TableRow) inflater.inflate(R.layout.wodetail_tablerow_custinfo, tlCustInfo,
					false);

			final TextView tvCustInfo = (TextView) row.findViewById(R.id.WODetail_Info);
			tvCustInfo.setText(sFullAddress.toString());
			// Kept for the click below and the navigation menu, which turn spaces and newlines
			// into "+" for the geo query.
			sClickableAddress = tvCustInfo.getText().toString();
			tvCustInfo.setTextColor(Color.parseColor(getString(R.color.links)));

			tvCustInfo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// Stored coordinates win when checkLatLon accepts them; otherwise the map is
					// searched by address text.
					if (checkLatLon()) {
						final Uri uDir = Uri.parse("geo:0,0?q=" + sLat + "," + sLong);
						final Intent nCall = new Intent(Intent.ACTION_VIEW, uDir);
						startActivity(nCall);
					} else {
						final Uri uDir = Uri.parse("geo:0,0?q="
								+ sClickableAddress.replace(" ", "+").replace("\n", "+"));
						final Intent nCall = new Intent(Intent.ACTION_VIEW, uDir);
						startActivity(nCall);
					}

				}
			});

			tlCustInfo.addView(row);

			// show contact status
			String contactStatus = Globals.getPreferenceString(CONTEXT, "CONTACT_STATUS",
					"CurrentWorkOrder");
			// CONTACT_STATUS is split on "~" after one trailing "~" is dropped. For example
			// "Active~Hold~" gives a Status row "Active" and an unlabelled row "Hold"; blank parts
			// are skipped, so a blank first part leaves no row labelled Status.
			if (!Globals.isNullOrEmpty(contactStatus)) {
				if (contactStatus.endsWith("~")) {
					// remove the final '~'
					contactStatus = contactStatus.substring(0, contactStatus.length() - 1);
				}
				// split using ~
				final String sStat[] = contactStatus.split("~");
				for (int iField = 0; iField < sStat.length; ++iField) {
					if (!Globals.isNullOrEmpty(sStat[iField].trim())) {
						if (iField == 0) {
							row = (TableRow) inflater.inflate(
									R.layout.wodetail_tablerow_details, tlDetails, false);

							tvField = (TextView) row.findViewById(R.id.WODetail_Field);
							tvField.setText(getString(R.string.status));
							tvData = (TextView) row.findViewById(R.id.WODetail_Data);
							tvData.setText(sStat[iField]);
							tlDetails.addView(row);
						} else {
							row = (TableRow) inflater.inflate(
									R.layout.wodetail_tablerow_details, tlDetails, false);

							tvField = (TextView) row.findViewById(R.id.WODetail_Field);
							tvField.setText("");
							tvData = (TextView) row.findViewById(R.id.WODetail_Data);
							tvData.setText(sStat[iField]);
							tlDetails.addView(row);
						}

					}
				}
			}

		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			if (woData != null && !woData.isClosed()) {
				woData.close();
			}
			if (db != null && db.isOpen()) {
				db.close();
			}
			tlCustInfo.setBackgroundDrawable(this.getApplication().getResources()
					.getDrawable(R.drawable.bg_group_card_style_hs));
			enableButtons();

			// decide if we should enable or disable the pause button.
			if (Globals.getSingleValueLong(CONTEXT,
					"SELECT COUNT(*) FROM CrewTime WHERE wo_id = "
							+ Globals.addQuotes(sWorkOrder) + ";") > 0 && Globals.gsPause.equals("N")) {
				btnPause.setEnabled(false);
				if (Globals.getPreferenceString(CONTEXT, "WO_STATUS", "CurrentWorkOrder").trim()
						.equals("P")) {
					btnPause.setEnabled(true);
					btnPause.setText(getString(R.string.resume));
					btnTimeIn.setEnabled(false);
					btnTimeOut.setEnabled(false);
				} else if (!Globals.getPreferenceString(CONTEXT, "WO_STATUS", "CurrentWorkOrder")
						.trim().equals("P")) {
					btnPause.setText("Pause");
					btnPause.setEnabled(true);
				}
			} else {
				if (Globals.getPreferenceString(CONTEXT, "WO_STATUS", "CurrentWorkOrder").trim()
						.equals("P")) {
					btnPause.setEnabled(true);
					btnPause.setText(getString(R.string.resume));
					btnTimeIn.setEnabled(false);
					btnTimeOut.setEnabled(false);
				} else {
					btnPause.setEnabled(false);
					btnPause.setText("");
				}
			}
		}
	}

	/**
	 * Loads the punch list tasks whose peachtree_id equals the CUST_ID preference, oldest first,
	 * into mPunchListArray; returns true only when at least one row was read.
	 */
	private boolean hasPunchList() {
		Cursor cursor = null;
		SQLiteDatabase db = null;

		try {
			final DBHelper dbHelper = new DBHelper(CONTEXT);
			db = dbHelper.getReadableDatabase();

			String sPeachtreeFilter = " WHERE peachtree_id = "
					+ Globals.addQuotes(Globals.getPreferenceString(CONTEXT, "CUST_ID",
							"CurrentWorkOrder"));
			cursor = db
					.rawQuery(
							" SELECT punch_id AS _id, peachtree_id, task_note, datetime_stamp  FROM  punchlist"
									+ sPeachtreeFilter + " ORDER BY datetime_stamp; ",
							null);

			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				mPunchListArray = new PunchList.PunchListInfo[cursor.getCount()];

				int j = 0;
				do {
					mPunchListArray[j] = new PunchList.PunchListInfo(CONTEXT,
							cursor.getString(cursor.getColumnIndex("_id")),
							cursor.getString(cursor
									.getColumnIndex("datetime_stamp")),
							cursor.getString(cursor.getColumnIndex("task_note")));
					j++;
				} while (cursor.moveToNext());

				return true;
			} else {
				System.out.println("Cursor is NULL");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
		return false;
	}

	/**
	 * Reads lat and lon of the current work order unless gbUseAddress is set; both must be numeric
	 * and neither exactly "0", so a work order stored with "0" coordinates falls back to the
	 * address.
	 */
	private boolean checkLatLon() {
		boolean result = false;

		try {
			if (!Globals.gbUseAddress) {
				sLat = Globals.getSingleValueString("SELECT lat FROM workorders WHERE work_order = "
						+ Globals.addQuotes(sWorkOrder) + ";");
				sLong = Globals.getSingleValueString("SELECT lon FROM workorders WHERE work_order = "
						+ Globals.addQuotes(sWorkOrder) + ";");

				if (Globals.isNumeric(sLat) && Globals.isNumeric(sLong)
						&& !sLat.equals("0") && !sLong.equals("0")) {
					result = true;
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * How getNewRow shows the action icon: NOIMAGENOCLICK hides icon and divider, IMAGEWITHCLICK
	 * shows the given drawable with the divider, IMAGENOCLICK leaves the layout defaults.
	 */
	public static enum rowTypes {
		NOIMAGENOCLICK, IMAGENOCLICK, IMAGEWITHCLICK
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// A showing lunch dialog is dismissed and noted, so onCreate can build and show it again
		// after a configuration change.
		AlertDialog dialog = null;
		// Only a dialog that is on screen counts; the returned TRUE is just a marker checked in
		// onCreate.
		if (lunchDialog != null) {
			if (lunchDialog.isShowing()) {
				lunchDialog.dismiss();
				dialog = lunchDialog;
			}
		}
		return dialog == null ? null : Boolean.TRUE;
	}

	/**
	 * The dialog is kept in a field so onRetainCustomNonConfigurationInstance can note it on
	 * rotation. It is not cancelable, so the user must pick yes (move everyone to lunch) or no
	 * (choose a category).
	 */
	private void showLunchDialog() {
		lunchDialog = new AlertDialog.Builder(this)
				.setTitle("Lunch")
				.setCancelable(false)
				.setMessage(
						"Do you want to time out everybody who is currently timed in and time them into lunch?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// "Yes" runs checkTimeRecords in lunch mode, which pauses the active work
						// and times the crew into the current service; "No" just opens WorkCats.
						checkTimeRecords(true);
					}
				}).setNegativeButton("No", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						final Intent i = new Intent(CONTEXT, WorkCats.class);
						startActivity(i);
					}
				}).create();
		lunchDialog.show();
	}

	/**
	 * Inflates one detail row with a label and value; the row is not added to tlDetails, so the
	 * caller must add it.
	 */
	private TableRow getNewRow(final String sField, final String sData, final Drawable drawable,
			final rowTypes rowType) {
		final LayoutInflater inflater = getLayoutInflater();
		final TableRow row = (TableRow) inflater.inflate(R.layout.wodetail_tablerow_details,
				tlDetails, false);
		final TextView tvField = (TextView) row.findViewById(R.id.WODetail_Field);
		final TextView tvData = (TextView) row.findViewById(R.id.WODetail_Data);
		final View vAction = row.findViewById(R.id.WODetail_btnAction);
		final View vDivider = row.findViewById(R.id.WODetail_divider);

		tvField.setText(sField);
		tvData.setText(sData);
		switch (rowType) {
		case NOIMAGENOCLICK:
			vDivider.setVisibility(View.GONE);
			vAction.setBackgroundDrawable(null);
			vAction.setVisibility(View.GONE);
			break;
		case IMAGEWITHCLICK:
			vAction.setVisibility(View.VISIBLE);
			vAction.setBackgroundDrawable(drawable);
			vDivider.setVisibility(View.VISIBLE);
			break;
		case IMAGENOCLICK:
			break;
		}
		return row;
	}

	/**
	 * Maps a BTN_ name to its bound button; unknown names, and any call before setupViews, give
	 * null.
	 */
	private Button getButton(final String sBtnName) {
		Button button = null;
		try {
			if (sBtnName.equals(BTN_TIME_IN)) {
				button = btnTimeIn;
			} else if (sBtnName.equals(BTN_JOB_INFO)) {
				button = btnJobInfo;
			} else if (sBtnName.equals(BTN_PARTS)) {
				button = btnParts;
			} else if (sBtnName.equals(BTN_PAUSE)) {
				button = btnPause;
			} else if (sBtnName.equals(BTN_REMARKS)) {
				button = btnRemarks;
			} else if (sBtnName.equals(BTN_TIME_OUT)) {
				button = btnTimeOut;
			} else if (sBtnName.equals(BTN_PRINT)) {
				button = btnPrint;
			}

		} catch (final Exception e) {
			e.printStackTrace();
		}
		return button;
	}

	/**
	 * Reads the navigation extras once in onCreate; onNewIntent reads different extras and does
	 * not touch these.
	 */
	private void getExtras(Intent intent) {
		sFromList = intent.getStringExtra("fromList");
		sFrom = intent.getStringExtra("from");
		sWOCount = intent.getStringExtra("WOCount");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Branches on the result code: 3 checks the pre-work survey after WorkCats, 4 finishes a
		// time-in deferred to RemarksEntry, DEPTHLABOROVERRIDE_RESULT continues closing the order,
		// and any other code rechecks the required survey.
		if (resultCode == 3) {
			checkPreWorkSurvey();
		} else if (resultCode == 4) {
			final DBHelper dbHelper = new DBHelper(CONTEXT);
			SQLiteDatabase db = null;
			final StringBuilder sSQL = new StringBuilder();
			// The reason comes back in the "sField1" extra; null or empty becomes "" and is stored
			// as field 11 of the deferred time-in.
			String sRemark = data.getStringExtra("sField1");
			if (Globals.isNullOrEmpty(sRemark)) {
				sRemark = "";
			}
			sField11 = sRemark;

			// Repeats the helper-flag lookup addTrans would have done, since the deferred call
			// returned before reaching it; the replay below passes bFromPause true, so addTrans
			// does not do it again.
			if (!m_bFromPause) {
				if (Globals.gbSingle) {
					sField9 = "P";
				} else {
					db = dbHelper.getReadableDatabase();
					sSQL.setLength(0);
					sSQL.append("SELECT * FROM crew_rates ");
					sSQL.append(" WHERE crew_id = " + Globals.addQuotes(sField2));
					sSQL.append(" AND service_id = " + Globals.addQuotes(sServiceID) + ";");
					Cursor cursor = db.rawQuery(sSQL.toString(), null);
					if (!cursor.moveToFirst()) {
						// this is on the off chance that the helper rate is not
						// found
						sField9 = "P";
					} else if (cursor.getCount() == 0) // if the helper rate is
														// not found
					{
						sField9 = "P";
					} else if (Double.parseDouble(cursor.getString(cursor.getColumnIndex("rate"))) == Double
							.parseDouble(cursor.getString(cursor.getColumnIndex("helper_rate")))) {
						// this is when both rates are the same and you don't
						// ask a question
						sField9 = "P";
					} else // rates are different - check with user
					{
						cursor.close();
						db.close();
						db = dbHelper.getReadableDatabase();
						sSQL.setLength(0);
						sSQL.append("SELECT * FROM times ");
						sSQL.append(" WHERE crew_id = " + Globals.addQuotes(sField2));
						sSQL.append(" AND work_order = " + Globals.addQuotes(sWorkOrder));
						sSQL.append(" AND status_id = 'I';");
						cursor = db.rawQuery(sSQL.toString(), null);
						if (!cursor.moveToFirst()) {
							sField9 = "P";
						} else if (cursor.getString(
								cursor.getColumnIndex("helper_flag"))
								.equals("P")
								|| cursor.getString(
										cursor.getColumnIndex("helper_flag"))
										.equals("H")) {
							sField9 = cursor.getString(cursor
									.getColumnIndex("helper_flag"));
						} else {
							cursor.close();
							db.close();
							final DialogInterface.OnClickListener helperListener = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									final String sHelper = which == DialogInterface.BUTTON_POSITIVE ? "H"
											: "P";
									// The answer replays the deferred time-in with the chosen
									// flag, adds crew time only when addTrans succeeds, and
									// refreshes the screen.
									if (addTrans(sType, sField1, sField2, sField3, sField4, sField5,
											sField6, sField7, sField8, sHelper, sField10, sField11,
											false, true)) {
										Globals.addCrewTime(CONTEXT, sWorkOrder, sField2, sField6,
												sField5, sServiceID, sHelper, Globals.gOwner);
									}
									fillDetails();
								}
							};
							new AlertDialog.Builder(CONTEXT)
									.setCancelable(false)
									.setMessage("Is " + sField2 + " the HELPER for this Work Order?")
									.setPositiveButton(R.string.yes, helperListener)
									.setNegativeButton(R.string.no, helperListener).show();
							// the time-in is written from the answer
							return;
						}
					}
					cursor.close();
					db.close();
				}
			}

			// addTrans writes the rest as for any other time-in: the times row, the backup line, trans
			// and the GPS row. bFromPause keeps it from asking for the remarks again; the crew time
			// follows, as after the helper question.
			final boolean bAddCrewTime = !m_bFromPause;
			if (addTrans(sType, sField1, sField2, sField3, sField4, sField5, sField6, sField7, sField8,
					sField9, sField10, sField11, false, true) && bAddCrewTime) {
				Globals.addCrewTime(CONTEXT, sWorkOrder, sField2, sField6, sField5, sServiceID,
						sField9, Globals.gOwner);
			}
		} else if (resultCode == DEPTHLABOROVERRIDE_RESULT) {

			// check to see if this list contains items
			if (Globals.glistDepthList != null) {
				// this list is still being passed around - if a category
				// still has an unanswered depth question, we have to stay here.
				if (!Globals.glistDepthList.isEmpty()) {
					for (final List<String> iCat : Globals.glistDepthList) {
						if (iCat.size() == 2) {
							if (checkDepthQuestion()) {
								return;
							}
						}
					}
				}

				Globals.setPreferenceString(CONTEXT, "N", "N", "Options");
				Globals.timeOutAll(CONTEXT);
				Globals.update_WO_Status(CONTEXT, "C");
				Globals.setPreferenceString(CONTEXT, "WO_STATUS", "C", "CurrentWorkOrder");
				finish();
			}
			enableButtons();
		} else {
			// Any other result, such as the survey screen closing, rechecks the pre-work survey;
			// if it is still missing and the result was not RESULT_OK, a modal message reopens it
			// from its OK button. For example survey "5" with no 'T' trans row for this order and
			// field2 '5' triggers the message.
			String sSurvey = "";
			sSurvey = Globals.ifNullMakeEmpty(Globals
					.getSingleValueString("SELECT pre_work_survey FROM Services WHERE service_id = "
							+ Globals.addQuotes(sServiceID) + ";"));
			if (Globals.isNumeric(sSurvey) && Double.parseDouble(sSurvey) >= 0) {
				if (Globals
						.getSingleValueLong(
								CONTEXT,
								"SELECT COUNT(*) FROM trans WHERE transtype = 'T' AND Field1 = "
										+ Globals.addQuotes(sWorkOrder) + " AND Field2 = " + Globals.addQuotes(sSurvey)) == 0) {
					if (resultCode != Activity.RESULT_OK) {
						new AlertDialog.Builder(CONTEXT)
								.setMessage(
										"You are required to complete this survey. Please complete it before continuing.")
								.setPositiveButton(android.R.string.ok,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {
												checkPreWorkSurvey();
											}
										}).show();
					}
				}
			}
		}
	}

	/**
	 * Finishes through the normal back handling, then asks LocationService to stop with a
	 * STOP_SERVICE intent.
	 */
	@Override
	public void onBackPressed() {
		// call finish
		super.onBackPressed();
		
		Intent stopIntent = new Intent(CONTEXT, LocationService.class);
		stopIntent.setAction("STOP_SERVICE");
		stopService(stopIntent);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wodetail);
		actionBar = getSupportActionBar();

		Globals.validateData(CONTEXT);

		// A non-null retained value means the lunch dialog was showing before the configuration
		// change, so it is shown again.
		if (getLastCustomNonConfigurationInstance() != null) {
			showLunchDialog();
		}

		// Without gOwner nothing else is set up, so the views are never bound for this instance.
		if (Globals.isNullOrEmpty(Globals.gOwner)) {
			Log.v("WODetail", "gOwner is blank!");
		} else {
			getExtras(getIntent());
			setupViews();
			// The current order, customer, service, schedule and job are read once here from
			// preferences; fillDetails refreshes the service later, and addTrans rereads order and
			// service itself.
			sWorkOrder = Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder");
			sCustID = Globals.getPreferenceString(CONTEXT, "CUST_ID", "CurrentWorkOrder");
			sServiceID = Globals.getPreferenceString(CONTEXT, "SERVICE_ID", "CurrentWorkOrder");
			sDateTimeScheduled = Globals.getPreferenceString(CONTEXT, "DATETIME_SCHEDULED",
					"CurrentWorkOrder");
			sJobNumber = Globals.getPreferenceString(CONTEXT, "JOB_NUMBER", "CurrentWorkOrder");
			g_webService = new DatabaseWebService(CONTEXT, Globals.getPreferenceString(CONTEXT,
					"LastServer", "IniFile"), Globals.getPreferenceString(CONTEXT,
					"Port", "IniFile"), Globals.getPreferenceString(CONTEXT,
					"LastServiceID", "IniFile"));

			// check to see if there are any assets
			if (Globals.getSingleValueLong(CONTEXT,
					"SELECT COUNT(*) FROM assettype") > 0) {
				bAssets = true;
			} else {
				bAssets = false;
			}

			// set up the pause button
			if (!sWorkOrder.equals("0")) {
				if (Globals.gsPause.equals("Y")) {
					btnPause.setText("");
					btnPause.setEnabled(false);
				} else {
					btnPause.setText(getString(R.string.pause));
					btnPause.setEnabled(true);
				}

			} else // if sWorkOrder is '0'
			{
				btnPause.setText("");
				btnPause.setEnabled(false);
			}

			setupTimeInBtn();

			// check to see if there is a punch list
			// only show the punch list if the user clicked on a work order from
			// the WOList screen
			// and the gbDoNOtShowPunchList property is set to false
			// and if the punch list has >0 records then show it.
			if (!Globals.gbDoNotShowPunchList) {
				if (sFromList != null) {
					if (sFromList.equalsIgnoreCase("WOLIST")) {
						if (hasPunchList()) {
							showPunchList();
							// blank out sFromList so that the punch list will
							// not be shown again.
							sFromList = "";
						}
					}
				}
			} else {
				if (sFromList != null) {
					if (sFromList.equalsIgnoreCase("WOLIST")) {
						// blank out sFromList so that the punch list is not
						// retrieved when going back to this page
						sFromList = "";
					}
				}
			}

		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.wodetail, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);

		// Only stores the service choice; onResume, which runs after this, writes it as a "B"
		// transaction.
		bService = intent.getBooleanExtra("bService", false);
		sService = intent.getStringExtra("sService");
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Handle item selection
		final int itemId = item.getItemId();
		if (itemId == R.id.mnuOptions) {
			final String options[] = getResources().getStringArray(R.array.mnuWODetailOptions);
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Options");
			builder.setItems(options, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					// Menu entries are matched by their display text in
					// R.array.mnuWODetailOptions, so renaming one there disables its action here.
					if (options[item].equals("New WO for this customer")) {
						Intent i = new Intent(CONTEXT, ServiceCategories.class);
						if (Globals.getSingleValueLong(CONTEXT,
								"SELECT COUNT(*) FROM ServiceCats;") > 0)
							i.putExtra("hasCategories", true);

						i.putExtra("WOCount", sWOCount);
						i.putExtra("From", "WODetailNew");
						startActivity(i);
					} else if (options[item].equals("Add a customer note")) {
						Intent i = new Intent(CONTEXT, RemarksEntry.class);
						i.putExtra("Title", "Customer Note");
						i.putExtra("From", "WODetail");
						i.putExtra("Type", "Notes");
						i.putExtra("Text", "");
						startActivity(i);

					} else if (options[item].equals("Attached Files")) {
						Intent i = new Intent(CONTEXT, FilePicker.class);
						startActivity(i);
					}
				}
			});
			final AlertDialog alert = builder.create();
			alert.show();
			return super.onOptionsItemSelected(item);
		} else if (itemId == R.id.mnuAssessments) {
			Intent i = new Intent(CONTEXT, Survey.class);
			startActivity(i);
			return super.onOptionsItemSelected(item);
		} else if (itemId == R.id.mnuPunchList) {
			// With tasks for this customer the punch list opens; without any, a toast is shown and
			// the new-task screen opens instead.
			final String punchCountSql = " SELECT COUNT(*) FROM punchlist WHERE peachtree_id = "
					+ Globals.addQuotes(Globals.getPreferenceString(CONTEXT,
							"CUST_ID", "CurrentWorkOrder"));

			if (Globals.getSingleValueLong(CONTEXT, "" + punchCountSql) > 0) {
				final Intent i = new Intent(CONTEXT, PunchList.class);
				startActivity(i);
			} else {
				Toast.makeText(CONTEXT, "No punch list tasks available...", Toast.LENGTH_LONG)
						.show();
				final Intent i = new Intent(CONTEXT, PunchListNew.class);
				startActivity(i);
			}
			return true;
		} else if (itemId == R.id.mnuNavi) {
			// Navigation uses stored coordinates when checkLatLon accepts them and otherwise the
			// address text from the last fillDetails, with spaces and newlines turned into "+".
			if (checkLatLon()) {
				final Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q="
						+ sLat + "," + sLong));
				startActivity(i);
			} else {
				final Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q="
						+ sClickableAddress.replace(" ", "+").replace("\n", "+")));
				startActivity(i);
			}
			return true;
		} else if (itemId == R.id.mnuEstimate) {
			// An order with no estimate yet opens the template list when templates exist, else the
			// estimate list; an order with estimates opens the list directly.
			StringBuilder sSQL = new StringBuilder();
			sSQL.append(" SELECT COUNT(*) FROM Estimates ");
			sSQL.append(" WHERE work_order = " + Globals.addQuotes(sWorkOrder));
			if (Globals.getSingleValueLong(CONTEXT, sSQL.toString()) < 1) {
				sSQL.setLength(0);
				sSQL.append(" SELECT COUNT(*) FROM templates ");
				if (Globals.getSingleValueLong(CONTEXT, sSQL.toString()) > 0) {
					Intent i = new Intent(CONTEXT, EstimateTemplates.class);
					i.putExtra("From", "WODetail");
					startActivity(i);
				} else {
					Intent i = new Intent(CONTEXT, EstimateList.class);
					startActivity(i);
				}
			} else {
				Intent i = new Intent(CONTEXT, EstimateList.class);
				startActivity(i);
			}
			return super.onOptionsItemSelected(item);
		} else if (itemId == R.id.mnuAssets) {
			final Intent i = new Intent(CONTEXT, Assets.class);
			startActivity(i);
			return super.onOptionsItemSelected(item);
		} else if (itemId == R.id.mnuShoppingList) {
			final Intent i = new Intent(CONTEXT, ShoppingList.class);
			i.putExtra("from", "WODetail");
			startActivity(i);
			return super.onOptionsItemSelected(item);
		} else if (itemId == R.id.mnuReviewAssessments) {
			final Intent i = new Intent(CONTEXT, Survey.class);
			i.putExtra("from", "ReviewAssessments");
			startActivity(i);
			return super.onOptionsItemSelected(item);
		} else if (itemId == R.id.mnuLMR) {
			final Intent i = new Intent(CONTEXT, Entry.class);
			i.putExtra("sFrom", "WODetail");
			i.putExtra("sType", "Signature");
			i.putExtra("sLabel", "Pre-LMR Signature");
			startActivity(i);
			return super.onOptionsItemSelected(item);
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		mnuOptions = menu.findItem(R.id.mnuOptions);
		mnuAssessments = menu.findItem(R.id.mnuAssessments);
		mnuEstimate = menu.findItem(R.id.mnuEstimate);
		mnuAssets = menu.findItem(R.id.mnuAssets);
		mnuPunch = menu.findItem(R.id.mnuPunchList);
		mnuNav = menu.findItem(R.id.mnuNavi);
		mnuLMR = menu.findItem(R.id.mnuLMR);

		// Admin time disables the order-specific items and hides punch list and navigation;
		// otherwise Estimates follows gsShowDollars.
		if (sWorkOrder.equals("0")) {
			mnuAssessments.setEnabled(false);
			mnuAssets.setEnabled(false);
			mnuEstimate.setEnabled(false);
			mnuOptions.setEnabled(false);
			mnuPunch.setVisible(false);
			mnuNav.setVisible(false);
		} else {
			mnuAssessments.setEnabled(true);
			mnuOptions.setEnabled(true);
			mnuNav.setVisible(true);
			mnuNav.setVisible(true);
			if (Globals.gsShowDollars.equals("Y")) {
				mnuEstimate.setEnabled(true);
			} else {
				mnuEstimate.setEnabled(false);
			}
		}

		// With the LMR option, the item is hidden once exactly one 'T' trans row for this order
		// has field11 'LMR' and a "~" in field6; zero or several such rows leave it visible.
		if (Globals.gsUSLawnsLMR.equalsIgnoreCase("Y")) {
			if (Globals
					.getSingleValueLong(
							CONTEXT,
							"SELECT COUNT(*) FROM trans WHERE transtype = 'T' AND field1 = "
									+ Globals.addQuotes(Globals.getPreferenceString(CONTEXT, "WORK_ORDER",
											"CurrentWorkOrder"))
									+ " AND field11 = 'LMR' AND field6 LIKE '%~%';") == 1) {
				mnuLMR.setVisible(false);
			} else {
				mnuLMR.setVisible(true);
			}
		} else {
			mnuLMR.setVisible(false);
		}

		if (bAssets) {
			mnuAssets.setEnabled(true);
		} else {
			mnuAssets.setEnabled(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A service picked on another screen is written as a "B" transaction before the refresh
		// below, so fillDetails already shows the new service.
		if (bService) {
			bService = false;

			if (!sService.equals("")) {
				addTrans("B", Globals.getPreferenceString(CONTEXT, "WORK_ORDER",
						"CurrentWorkOrder"), Globals.gOwner, sServiceID, sService,
						Globals.getCurrentDateTime(true, true), "", sDateTimeScheduled, "", "", "",
						"", false, false);
				sService = "";
			}
		}

		// setupButtons blanks the pause button, setupTimeInBtn sets the time-in text and status,
		// and fillDetails then sets the final pause and button states, so this order matters.
		setupButtons();
		setupTimeInBtn();
		fillDetails();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Pauses the current order: each CrewTime crew member gets a time-out through addTrans with
	 * bFromPause true, which writes the times and trans rows but keeps the CrewTime rows, so
	 * resumeWO can time the same crew back in. The order is then set to status P and its crew rows
	 * flagged 'P'; admin time limits both steps to the current service.
	 */
	private void pauseWO() {
		final DBHelper dbHelper = new DBHelper(CONTEXT);
		final SQLiteDatabase db = dbHelper.getReadableDatabase();
		final StringBuilder sSQL = new StringBuilder();
		try {
			if (Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder").equals("0")) {
				sSQL.append(" SELECT crew_id, category FROM CrewTime WHERE wo_id = "
						+ Globals.addQuotes(Globals.getPreferenceString(CONTEXT, "WORK_ORDER",
								"CurrentWorkOrder")));
				sSQL.append(" AND admin_type = " + Globals.addQuotes(sServiceID));

			} else {
				sSQL.append(" SELECT crew_id FROM CrewTime WHERE wo_id = "
						+ Globals.addQuotes(Globals.getPreferenceString(CONTEXT, "WORK_ORDER",
								"CurrentWorkOrder")));
			}
			final Cursor cursor = db.rawQuery(sSQL.toString(), null);
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					addTrans(
							"S",
							Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"),
							cursor.getString(0),
							"O",
							"",
							Globals.getCurrentDateTime(true, true),
							"",
							Globals.sFormatYYYY(CONTEXT, sDateTimeScheduled, true, true),
							"", "", "", "", false, true);
					cursor.moveToNext();
				}
			}

			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (db != null && db.isOpen()) {
				db.close();
			}

			final SQLiteDatabase dbUpdate = new DBHelper(CONTEXT).getWritableDatabase();
			Globals.update_WO_Status(CONTEXT, "P");
			Globals.setPreferenceString(CONTEXT, "WO_STATUS", "P", "CurrentWorkOrder");

			// flag the crew time records as paused
			sSQL.setLength(0);
			if (Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder").equals("0")) {
				sSQL.append(" UPDATE CrewTime SET pause_flag = 'P' WHERE wo_id = "
						+ Globals.addQuotes(Globals.getPreferenceString(CONTEXT, "WORK_ORDER",
								"CurrentWorkOrder")));
				sSQL.append(" AND admin_type = " + Globals.addQuotes(sServiceID));
			} else {
				sSQL.append(" UPDATE CrewTime SET pause_flag = 'P' WHERE wo_id = "
						+ Globals.addQuotes(Globals.getPreferenceString(CONTEXT, "WORK_ORDER",
								"CurrentWorkOrder")));
			}
			dbUpdate.beginTransaction();
			dbUpdate.execSQL(sSQL.toString());
			dbUpdate.setTransactionSuccessful();
			dbUpdate.endTransaction();
			dbUpdate.close();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same pause steps as pauseWO(), but every value comes from preferences and the caller's
	 * database is used and left open; checkTimeRecords points the preferences at another order
	 * before calling it.
	 */
	private void pauseWO(SQLiteDatabase db) {
		final StringBuilder sSQL = new StringBuilder();
		try {
			if (Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder").equals("0")) {
				sSQL.append(" SELECT crew_id, category FROM CrewTime WHERE wo_id = "
						+ Globals.addQuotes(Globals.getPreferenceString(CONTEXT, "WORK_ORDER",
								"CurrentWorkOrder")));
				sSQL.append(" AND admin_type = "
						+ Globals.addQuotes(Globals.getPreferenceString(CONTEXT, "SERVICE_ID",
								"CurrentWorkOrder")));

			} else {
				sSQL.append(" SELECT crew_id FROM CrewTime WHERE wo_id = "
						+ Globals.addQuotes(Globals.getPreferenceString(CONTEXT, "WORK_ORDER",
								"CurrentWorkOrder")));
			}
			final Cursor cursor = db.rawQuery(sSQL.toString(), null);
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					addTrans(
							"S",
							Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"),
							cursor.getString(0),
							"O",
							"",
							Globals.getCurrentDateTime(true, true),
							"",
							Globals.sFormatYYYY(
									CONTEXT,
									Globals.getPreferenceString(CONTEXT, "DATETIME_SCHEDULED",
											"CurrentWorkOrder"), true, true), "", "", "", "", false, true);
					cursor.moveToNext();
				}
			}

			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}

			Globals.update_WO_Status(CONTEXT, "P");
			Globals.setPreferenceString(CONTEXT, "WO_STATUS", "P", "CurrentWorkOrder");

			// flag the crew time records as paused
			sSQL.setLength(0);
			if (Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder").equals("0")) {
				sSQL.append(" UPDATE CrewTime SET pause_flag = 'P' WHERE wo_id = "
						+ Globals.addQuotes(Globals.getPreferenceString(CONTEXT, "WORK_ORDER",
								"CurrentWorkOrder")));
				sSQL.append(" AND admin_type = "
						+ Globals.addQuotes(Globals.getPreferenceString(CONTEXT, "SERVICE_ID",
								"CurrentWorkOrder")));
			} else {
				sSQL.append(" UPDATE CrewTime SET pause_flag = 'P' WHERE wo_id = "
						+ Globals.addQuotes(Globals.getPreferenceString(CONTEXT, "WORK_ORDER",
								"CurrentWorkOrder")));
			}
			db.beginTransaction();
			db.execSQL(sSQL.toString());
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Refuses to resume while any crew member of this order is on unpaused time elsewhere, naming
	 * the first one. Otherwise each CrewTime row is timed back in with its saved category and
	 * helper flag, then status T is set and the pause flags cleared. A refused time-in returns
	 * false before the status and flags change.
	 */
	private boolean resumeWO() {
		SQLiteDatabase db = new DBHelper(CONTEXT).getReadableDatabase();
		final StringBuilder sSQL = new StringBuilder();

		try {
			// this WO is paused, check to see if someone else is working this
			// same WO at the same time
			if (sWorkOrder.equals("0")) {
				sSQL.append(" SELECT crew_id FROM CrewTime WHERE admin_type <> "
						+ Globals.addQuotes(sServiceID));
				sSQL.append(" AND pause_flag <> 'P' ");
				sSQL.append(" AND crew_id IN ");
				sSQL.append(" (SELECT crew_id FROM CrewTime WHERE wo_id = 0 AND admin_type = "
						+ Globals.addQuotes(sServiceID) + ")");
			} else {
				sSQL.append(" SELECT crew_id FROM CrewTime WHERE wo_id <> "
						+ Globals.addQuotes(sWorkOrder));
				sSQL.append(" AND pause_flag <> 'P' ");
				sSQL.append(" AND crew_id IN ");
				sSQL.append(" (SELECT crew_id FROM CrewTime WHERE wo_id = "
						+ Globals.addQuotes(sWorkOrder) + ")");
			}

			Cursor cursor = db.rawQuery(sSQL.toString(), null);
			if (cursor.getCount() > 0 && cursor.moveToFirst()) // there is someone
																// working this WO
																// somewhere else -
																// resume is not
																// allowed!
			{
				new AlertDialog.Builder(CONTEXT)
						.setTitle("Warning")
						.setMessage(
								Globals.getSingleValueString("SELECT employee_description FROM Employees WHERE employee_id = "
										+ Globals.addQuotes(cursor.getString(cursor
												.getColumnIndex("crew_id"))))
										+ " is already timed into another work order.  Please time them out of that work order before continuing.")
						.setPositiveButton(R.string.ok, null).show();
				cursor.close();
				db.close();
				return false;
			} else // here if it is okay to resume
			{
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
				if (db != null && db.isOpen()) {
					db.close();
				}
				sSQL.setLength(0);
				if (sWorkOrder.equals("0")) {
					sSQL.append(" SELECT * FROM CrewTime WHERE wo_id = 0 ");
					sSQL.append(" AND admin_type = " + Globals.addQuotes(sServiceID));
				} else {
					sSQL.append(" SELECT * FROM CrewTime WHERE wo_id = "
							+ Globals.addQuotes(sWorkOrder));
				}

				db = new DBHelper(CONTEXT).getReadableDatabase();
				cursor = db.rawQuery(sSQL.toString(), null);

				try {
					if (cursor.moveToFirst()) {
						while (!cursor.isAfterLast()) {
							// bFromPause true skips the remarks screen, the helper question and
							// the new CrewTime row, since the rows kept by the pause are reused.
							if (!addTrans(
									"S",
									Globals.getPreferenceString(CONTEXT, "WORK_ORDER",
											"CurrentWorkOrder"),
									cursor.getString(cursor
											.getColumnIndex("crew_id")),
									"I",
									"",
									Globals.getCurrentDateTime(true, true),
									cursor.getString(cursor
											.getColumnIndex("category")),
									// workcat_id
									Globals.sFormatYYYY(CONTEXT, sDateTimeScheduled, true, true),
									// datetime_scheduled
									sServiceID,
									// service_id
									cursor.getString(cursor
											.getColumnIndex("helper_flag")),
									// helper_flag
									"",
									"",
									false, true)) {
								return false;
							}
							cursor.moveToNext();
						}
					}
				} catch (final Exception e) {
					e.printStackTrace();
				} finally {
					if (cursor != null && !cursor.isClosed()) {
						cursor.close();
					}
					if (db != null && db.isOpen()) {
						db.close();
					}
				}

				Globals.update_WO_Status(CONTEXT, "T");
				Globals.setPreferenceString(CONTEXT, "WO_STATUS", "T", "CurrentWorkOrder");

				// remove pause flag
				final SQLiteDatabase dbUpdate = new DBHelper(CONTEXT).getWritableDatabase();
				sSQL.setLength(0);

				if (sWorkOrder.equals("0")) {
					sSQL.append(" UPDATE CrewTime SET pause_flag = 'N' WHERE wo_id = "
							+ Globals.addQuotes(sWorkOrder));
					sSQL.append(" AND admin_type = " + Globals.addQuotes(sServiceID));
				} else {
					sSQL.append("UPDATE CrewTime SET pause_flag = 'N' WHERE wo_id = "
							+ Globals.addQuotes(sWorkOrder));
				}
				dbUpdate.beginTransaction();
				dbUpdate.execSQL(sSQL.toString());
				dbUpdate.setTransactionSuccessful();
				dbUpdate.endTransaction();
				dbUpdate.close();
				return true;
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Resets the labels each resume; the pause button is blanked and disabled here and given its
	 * text again by fillDetails.
	 */
	private boolean setupButtons() {
		try {
			btnJobInfo.setText(R.string.jobInfo);
			btnParts.setText(R.string.parts);
			btnPause.setText("");
			btnPause.setEnabled(false);
			btnRemarks.setText(R.string.remarks);
			btnTimeOut.setText(R.string.timeOut);
			btnPrint.setText(R.string.review);
			btnBack.setText(R.string.back);
			return true;
		} catch (final Exception e) {
		}
		return false;
	}

	private void setupTimeInBtn() {
		try {
			// make btnTimeIn text to time in unless it is already paused
			// and we have the 'real time' structure and the work order is not
			// admin
			if (Globals.gsTransmit.equals("N")) {
				Globals.setPreferenceString(CONTEXT, "BTN_TIME_IN_TEXT", getString(R.string.timeIn),
						"CurrentWorkOrder");
			}

			// The remaining steps run only with transmit "Y" for a non-admin, non-ProfitMax order
			// that is not paused.
			if (((!Globals.gsProfitMax.equals("Y")) || sWorkOrder.equals("0"))
					&& (!Globals.getPreferenceString(CONTEXT, "WO_STATUS", "CurrentWorkOrder")
							.equals("P")) && (Globals.gsTransmit.equals("Y"))
					&& !sWorkOrder.equals("0")) {

				// No crew on the order shows Driving unless the job is numeric and positive with
				// Tasks rows. If every CrewTime row has category "997x" the crew is still driving
				// and status D is stored; any other mix stores T. For example 2 rows both "997x"
				// give 2 == 2 and status D.
				if (Globals
						.getSingleValueLong(CONTEXT,
								"SELECT COUNT(*) FROM CrewTime WHERE wo_id = "
										+ Globals.addQuotes(sWorkOrder) + ";") == 0) {
					// if the job number is blank or NOT numeric or it is a job
					// number <1
					if (!Globals.isNumeric(sJobNumber) || Integer.parseInt(sJobNumber) <= 0
							|| Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM Tasks WHERE job_number = " + sJobNumber + ";") <= 0) {
						// NOT timed in to this WO therefore the button text
						// will show "Driving"
						btnTimeIn.setText(getString(R.string.driving));
						Globals.setPreferenceString(CONTEXT, "BTN_TIME_IN_TEXT",
								getString(R.string.driving), "CurrentWorkOrder");
					}
				} else if (Globals.getSingleValueLong(
						CONTEXT,
						"SELECT COUNT(*) FROM CrewTime WHERE wo_id = "
								+ Globals.addQuotes(sWorkOrder) + " AND category = '997x'") == Globals
						.getSingleValueLong(CONTEXT,
								"SELECT COUNT(*) FROM CrewTime WHERE wo_id = "
										+ Globals.addQuotes(sWorkOrder))) {
					// if this is still DRIVING
					btnTimeIn.setText(R.string.timeIn);
					Globals.setPreferenceString(CONTEXT, "BTN_TIME_IN_TEXT", getString(R.string.timeIn),
							"CurrentWorkOrder");
					Globals.update_WO_Status(CONTEXT, "D");
					Globals.setPreferenceString(CONTEXT, "WO_STATUS", "D", "CurrentWorkOrder");
				} else {
					btnTimeIn.setText(R.string.timeIn);
					Globals.setPreferenceString(CONTEXT, "BTN_TIME_IN_TEXT", getString(R.string.timeIn),
							"CurrentWorkOrder");
					Globals.update_WO_Status(CONTEXT, "T");
					Globals.setPreferenceString(CONTEXT, "WO_STATUS", "T", "CurrentWorkOrder");
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	private void setupViews() {
		tlCustInfo = (TableLayout) findViewById(R.id.WODetail_Table_CustInfo);
		tlDetails = (TableLayout) findViewById(R.id.WODetail_Table_Details);
		btnTimeIn = (Button) findViewById(R.id.WODetail_TimeIn);
		btnJobInfo = (Button) findViewById(R.id.WODetail_JobInfo);
		btnParts = (Button) findViewById(R.id.WODetail_Parts);
		btnPause = (Button) findViewById(R.id.WODetail_Pause);
		btnRemarks = (Button) findViewById(R.id.WODetail_Remarks);
		btnTimeOut = (Button) findViewById(R.id.WODetail_TimeOut);
		btnPrint = (Button) findViewById(R.id.WODetail_Print);
		btnBack = (Button) findViewById(R.id.WODetail_Back);

		btnTimeIn.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Long press shows the current GPS fix when USEGPS is on; returning false leaves
				// the press unconsumed.
				if (Globals.getPreferenceBoolean(CONTEXT, "USEGPS", "Options")) {
					Toast.makeText(CONTEXT, "Lat: " + Globals.gGPSLat + "\nLon: " + Globals.gGPSLon,
							Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		});

		btnTimeIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				try {
					String btnTimeInText = btnTimeIn.getText().toString();

					// Driving runs doTimes; for single and drive-only techs the button then reads
					// Time In, dispatch flag "D" is sent and status D stored. Time In runs doTimes
					// and, for a single tech without work categories, sends "A" and stores status
					// T. Both tint the button red and fillDetails runs in every case.
					if (btnTimeInText.equals(getResources().getText(R.string.driving))) {
						if (!doTimes()) {
							return;
						}
						// act like they're timed into a work order
						if (Globals.gbSingle || Globals.gbSingleDriveOnly) {
							btnTimeIn.setText(R.string.timeIn);
							Globals.setPreferenceString(CONTEXT, "BTN_TIME_IN_TEXT",
									getString(R.string.timeIn), "CurrentWorkOrder");

							g_webService.sendDispatchFlag(CONTEXT, "D");
							Globals.update_WO_Status(CONTEXT, "D");
							Globals.setPreferenceString(CONTEXT, "WO_STATUS", "D", "CurrentWorkOrder");
							Globals.changeButtonEnable(CONTEXT, sWorkOrder, BTN_TIME_IN, TRUE);

						}

						Globals.changeButtonColor(CONTEXT, sWorkOrder, BTN_TIME_IN, "R");
					} else if (btnTimeInText.equals(getResources().getText(R.string.timeIn))) {
						// if they hit cancel
						if (!doTimes()) {
							return;
						}

						if (Globals.gbSingle && Globals.gsWorkCats.equals("N")) {
							g_webService.sendDispatchFlag(CONTEXT, "A");
							Globals.update_WO_Status(CONTEXT, "T");
							Globals.setPreferenceString(CONTEXT, "WO_STATUS", "T", "CurrentWorkOrder");
						}
						Globals.changeButtonColor(CONTEXT, sWorkOrder, BTN_TIME_IN, "R");
					}
				} catch (final Exception e) {
					e.printStackTrace();
				} finally {
					fillDetails();
				}
			}
		});
		btnJobInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				Globals.changeButtonColor(CONTEXT, sWorkOrder, BTN_JOB_INFO, "R");
				enableButtons();
				final Intent i = new Intent();
				i.setClass(WODetail.this, JobInfo.class);
				startActivity(i);
			}
		});
		btnParts.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				enableButtons();
				Intent i = new Intent();
				// Parts opens the materials list when this order already has materials, otherwise
				// the part category picker.
				if (Globals.getSingleValueLong(CONTEXT,
						"SELECT COUNT(*) FROM materials WHERE work_order = "
								+ Globals.addQuotes(sWorkOrder) + ";") > 0) {
					i.setClass(CONTEXT, Materials.class);
				} else {
					i.setClass(WODetail.this, PartsCategory.class);
					i.putExtra("ActivityType", "PartCats");
				}

				startActivity(i);
			}
		});
		btnPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The button text picks the action: Pause pauses and turns off time buttons;
				// anything else resumes, and on success turns Time Out back on and Time In too for
				// multi-tech without work categories.
				if (btnPause.getText().toString().equals(getString(R.string.pause))) {
					pauseWO();
					btnTimeIn.setEnabled(false);
					btnTimeOut.setEnabled(false);
					fillDetails();
				} else {
					if (resumeWO()) {
						if (!Globals.gbSingle && Globals.gsWorkCats.equals("N")) {
							btnTimeIn.setEnabled(true);
						}
						btnTimeOut.setEnabled(true);
						fillDetails();
					}
				}
			}
		});
		btnRemarks.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {
				// if this is asset info
				if (btnRemarks.getText().toString().equals("Asset Info")) {
					// go pull up asset info
					final SQLiteDatabase db = new DBHelper(CONTEXT).getReadableDatabase();
					try {
						String sAssetFilter = " WHERE Asset_ident = "
								+ Globals.addQuotes(Globals.getPreferenceString(
										CONTEXT,
										"ASSET_ID", "CurrentWorkOrder"));

						final Cursor assetList = db
								.rawQuery(
										" SELECT Asset_name, Asset_Desc, ContactAsset.TypeNum  FROM ContactAsset, assettype "
												+ sAssetFilter
												+ " AND ContactAsset.TypeNum = assettype.TypeNum ",
										null);

						if (assetList.moveToFirst()) {
							final Intent i = new Intent(CONTEXT, AssetLines.class);
							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
									| Intent.FLAG_ACTIVITY_SINGLE_TOP);
							i.putExtra("Asset_name", assetList.getString(assetList
									.getColumnIndex("Asset_name")));
							i.putExtra("Asset_Desc", assetList.getString(assetList
									.getColumnIndex("Asset_Desc")));
							i.putExtra("TypeNum", assetList.getString(assetList
									.getColumnIndex("TypeNum")));
							startActivity(i);
						}

						if (assetList != null && !assetList.isClosed()) {
							assetList.close();
						}
						if (db != null && db.isOpen()) {
							db.close();
						}
					} catch (final Exception e) {
						e.printStackTrace();
					}
				} else {
					// not asset info
					final Intent i = new Intent(CONTEXT, RemarksEntry.class);
					i.putExtra("Title", "Field Remarks");
					i.putExtra("Text", Globals.getPreferenceString(CONTEXT, "FIELD_REMARKS",
							"CurrentWorkOrder"));
					i.putExtra("From", "WODetail");
					i.putExtra("Type", "REMARKS");
					startActivity(i);
					Globals.changeButtonColor(CONTEXT, sWorkOrder, BTN_REMARKS, "R");
					enableButtons();
				}
			}
		});
		btnTimeOut.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {
				// if the work order schedule type is continuous
				String closeOpenSqlQuery = "SELECT Schedule_Type FROM Services WHERE service_id = "
						+ Globals.addQuotes(sServiceID);
				String closeOpenStr = Globals.getSingleValueString(closeOpenSqlQuery);

				// Orders whose service Schedule_Type is not "C" go through WorkOrderStatus.
				// Schedule type "C" and admin time close directly, unless a depth question is
				// shown first, then everyone is timed out, status C stored, the sync or list
				// screen opened and this activity finished.
				if (!sWorkOrder.equals("0") && !closeOpenStr.equals("C")) {
					enableButtons();
					final Intent i = new Intent(CONTEXT, WorkOrderStatus.class);
					i.putExtra("From", "WODetail");
					startActivity(i);
				} else {
					// check to see if they should be asked a depth question
					if (!sWorkOrder.equals("0")
							&& checkDepthQuestion()) {
						return;
					}
					Globals.timeOutAll(CONTEXT);
					Globals.update_WO_Status(CONTEXT, "C");
					Globals.setPreferenceString(CONTEXT, "WO_STATUS", "C", "CurrentWorkOrder");
					if (Globals.gsSyncPrompt.equals("Y")) {
						Intent i = new Intent(CONTEXT, WebSyncPassword.class);
						startActivity(i);
					} else {
						Intent i = new Intent(CONTEXT, WOList.class);
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(i);
					}
					finish();
				}

				enableButtons();
			}
		});
		btnPrint.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {
				// Review runs the Billing task for this screen.
				Billing billFunctions = new Billing(CONTEXT, "WODetail");
				billFunctions.execute();
			}
		});
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {
				// With no "from" extra Back acts like the system back key; from ServiceCategories
				// it returns to WOList with CLEAR_TOP; any other value does nothing.
				if (Globals.isNullOrEmpty(sFrom)) {
					onBackPressed();
				} else {
					if (sFrom.equals("ServiceCategories")) {
						final Intent i = new Intent(CONTEXT, WOList.class);
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(i);
					}
				}
			}
		});
	}

	/**
	 * Finds the next category of this order that still needs a depth (labor override) question.
	 * Globals.glistDepthList holds one [crew_id, category] entry per CrewTime row, built when
	 * empty; a third "" element marks an entry as done. Returns true after showing a question;
	 * with all entries done it clears the list to null and returns false.
	 */
	private boolean checkDepthQuestion() {
		final DBHelper dbHelper = new DBHelper(CONTEXT);
		Cursor cursor = null;
		Cursor catCursor = null;

		try {
			List<List<String>> inList = new ArrayList<List<String>>();

			final StringBuilder sql = new StringBuilder();

			if (Globals.glistDepthList == null) {
				Globals.glistDepthList = new ArrayList<List<String>>();
			}

			if (Globals.glistDepthList.isEmpty()) {
				final SQLiteDatabase db = dbHelper.getWritableDatabase();
				sql.setLength(0);
				sql.append(" SELECT crew_id, category ");
				sql.append(" FROM CrewTime ");
				sql.append(" WHERE wo_id = "
						+ Globals.addQuotes(Globals.getPreferenceString(
								CONTEXT, "WORK_ORDER", "CurrentWorkOrder")));
				catCursor = db.rawQuery(sql.toString(), null);
				if (catCursor.moveToFirst()) {
					while (!catCursor.isAfterLast()) {
						List<String> tempList = new ArrayList<String>();
						tempList.add(catCursor.getString(catCursor
								.getColumnIndex("crew_id")));
						tempList.add(catCursor.getString(catCursor
								.getColumnIndex("category")));
						inList.add(tempList);
						catCursor.moveToNext();
					}
				}
				Globals.glistDepthList = inList;
				if (db != null && db.isOpen()) {
					db.close();
				}
			}

			// For Each List<String> in the glistDepthList look for a
			// depth question
			for (final List<String> cat : Globals.glistDepthList) {
				// For an unfinished entry each non-empty labor_id to labor_id4 is checked against
				// OverRide_Dtl. One without a description sets the "N" option to "Y" and leaves
				// the entry unfinished; if all have descriptions, or the category has no workcat
				// row, the entry is marked done.
				if (cat.size() < 3) {
					final SQLiteDatabase db = dbHelper.getWritableDatabase();
					sql.setLength(0);
					sql.append(" SELECT labor_id, labor_id2, labor_id3, labor_id4 ");
					sql.append(" FROM workcat ");
					sql.append(" WHERE category_id = "
							+ Globals.addQuotes(cat.get(1)));

					cursor = db.rawQuery(sql.toString(), null);

					if (cursor.moveToFirst()) {
						// For Each Labor_id in the cursor check the
						// OverRide_Dtl table for the Hdr_id
						if (cursor.getString(cursor
								.getColumnIndex("Labor_id")) != null
								&& !cursor
										.getString(
												cursor.getColumnIndex("Labor_id"))
										.isEmpty()) {
							final String sTemp = Globals
									.getSingleValueString("SELECT Dtl_desc FROM OverRide_Dtl WHERE Hdr_id = "
											+ Globals.addQuotes(cursor
													.getString(cursor
															.getColumnIndex("Labor_id"))));
							if (Globals.isNullOrEmpty(sTemp)) {
								Globals.setPreferenceString(CONTEXT, "N", "Y", "Options");
								if (db != null && db.isOpen()) {
									db.close();
								}
								if (cursor != null && !cursor.isClosed()) {
									cursor.close();
								}
								if (catCursor != null && !catCursor.isClosed()) {
									catCursor.close();
								}
								continue;
							}
						}
						if (cursor.getString(cursor
								.getColumnIndex("Labor_id2")) != null
								&& !cursor
										.getString(
												cursor.getColumnIndex("Labor_id2"))
										.isEmpty()) {
							final String sTemp = Globals
									.getSingleValueString("SELECT Dtl_desc FROM OverRide_Dtl WHERE Hdr_id = "
											+ Globals.addQuotes(cursor
													.getString(cursor
															.getColumnIndex("Labor_id2"))));
							if (Globals.isNullOrEmpty(sTemp)) {
								Globals.setPreferenceString(CONTEXT, "N", "Y", "Options");
								if (db != null && db.isOpen()) {
									db.close();
								}
								if (cursor != null && !cursor.isClosed()) {
									cursor.close();
								}
								if (catCursor != null && !catCursor.isClosed()) {
									catCursor.close();
								}
								continue;
							}
						}
						if (cursor.getString(cursor
								.getColumnIndex("Labor_id3")) != null
								&& !cursor
										.getString(
												cursor.getColumnIndex("Labor_id3"))
										.isEmpty()) {
							final String sTemp = Globals
									.getSingleValueString("SELECT Dtl_desc FROM OverRide_Dtl WHERE Hdr_id = "
											+ Globals.addQuotes(cursor
													.getString(cursor
															.getColumnIndex("Labor_id3"))));
							if (Globals.isNullOrEmpty(sTemp)) {
								Globals.setPreferenceString(CONTEXT, "N", "Y", "Options");
								if (db != null && db.isOpen()) {
									db.close();
								}
								if (cursor != null && !cursor.isClosed()) {
									cursor.close();
								}
								if (catCursor != null && !catCursor.isClosed()) {
									catCursor.close();
								}
								continue;
							}
						}
						if (cursor.getString(cursor
								.getColumnIndex("Labor_id4")) != null
								&& !cursor
										.getString(
												cursor.getColumnIndex("Labor_id4"))
										.isEmpty()) {
							final String sTemp = Globals
									.getSingleValueString("SELECT Dtl_desc FROM OverRide_Dtl WHERE Hdr_id = "
											+ Globals.addQuotes(cursor
													.getString(cursor
															.getColumnIndex("Labor_id4"))));
							if (Globals.isNullOrEmpty(sTemp)) {
								Globals.setPreferenceString(CONTEXT, "N", "Y", "Options");
								if (db != null && db.isOpen()) {
									db.close();
								}
								if (cursor != null && !cursor.isClosed()) {
									cursor.close();
								}
								if (catCursor != null && !catCursor.isClosed()) {
									catCursor.close();
								}
								continue;
							}
						}
						cat.add("");
						cursor.moveToNext();
					} else {
						cat.add("");
					}

					if (db != null && db.isOpen()) {
						db.close();
					}
				}
			}
			// show the depth question for the first category still missing one
			boolean leave = false;
			// The first unfinished entry in list order gets its question; each call shows at most
			// one.
			for (final List<String> cat : Globals.glistDepthList) {
				if (cat.size() < 3) {
					leave = true;
					break;
				}
			}
			if (leave) {
				for (final List<String> cat : Globals.glistDepthList) {
					if (cat.size() < 3) {
						showDepthQuestion(cat.get(1));
						return true;
					}
				}
			}
			if (Globals.glistDepthList != null) {
				Globals.glistDepthList = null;
			}
			return false;

		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (catCursor != null && !catCursor.isClosed()) {
				catCursor.close();
			}
		}
		return false;
	}

	private void showDepthQuestion(String catId) {
		try {

			ArrayList<String> iWorkCats = new ArrayList<String>();
			ArrayList<String> iLaborID = new ArrayList<String>();

			// An empty category takes the first id in the service's "~" list: "~3~7~" splits into
			// "", "3", "7", "", so index 1 gives "3".
			if (catId.isEmpty()) {
				iWorkCats.add(Globals
						.getSingleValueString("SELECT workcat_id FROM services WHERE service_id  = "
								+ Globals.addQuotes(sServiceID)).split("~", -1)[1]);
			} else {
				iWorkCats.add(catId);
			}

			// Collects the non-empty labor ids of the category in order, parsing the category id
			// as an integer for the query; LaborOverride gets the categories, labor ids and
			// TECH_ID and reports back under DEPTHLABOROVERRIDE_RESULT.
			if (!Globals.isNullOrEmpty(Globals
					.getSingleValueString("SELECT labor_id FROM workcat WHERE category_id = "
							+ Integer.parseInt(iWorkCats.get(0)) + ";"))) {
				iLaborID.add(Globals
						.getSingleValueString("SELECT labor_id FROM workcat WHERE category_id = "
								+ Integer.parseInt(iWorkCats.get(0)) + ";"));
			}
			if (!Globals.isNullOrEmpty(Globals
					.getSingleValueString("SELECT labor_id2 FROM workcat WHERE category_id = "
							+ Integer.parseInt(iWorkCats.get(0)) + ";"))) {
				iLaborID.add(Globals
						.getSingleValueString("SELECT labor_id2 FROM workcat WHERE category_id = "
								+ Integer.parseInt(iWorkCats.get(0)) + ";"));
			}
			if (!Globals.isNullOrEmpty(Globals
					.getSingleValueString("SELECT labor_id3 FROM workcat WHERE category_id = "
							+ Integer.parseInt(iWorkCats.get(0)) + ";"))) {
				iLaborID.add(Globals
						.getSingleValueString("SELECT labor_id3 FROM workcat WHERE category_id = "
								+ Integer.parseInt(iWorkCats.get(0)) + ";"));
			}

			if (!Globals.isNullOrEmpty(Globals
					.getSingleValueString("SELECT labor_id4 FROM workcat WHERE category_id = "
							+ Integer.parseInt(iWorkCats.get(0)) + ";"))) {
				iLaborID.add(Globals
						.getSingleValueString("SELECT labor_id4 FROM workcat WHERE category_id = "
								+ Integer.parseInt(iWorkCats.get(0)) + ";"));
			}

			// open the labor override screen
			final Intent i = new Intent(CONTEXT, LaborOverride.class);
			i.putExtra("m_WorkCats", iWorkCats);
			i.putExtra("m_LaborID", iLaborID);
			i.putExtra("m_Crew", Globals.getPreferenceString(CONTEXT, "TECH_ID", "CurrentWorkOrder"));
			startActivityForResult(i, DEPTHLABOROVERRIDE_RESULT);

		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	private void showPunchList() {

		try {

			// Lists each task's getInfo text; tapping an item does nothing, and OK only closes the
			// dialog.
			CharSequence punchList[] = new CharSequence[mPunchListArray.length];
			int i = 0;
			for (PunchList.PunchListInfo plInfo : mPunchListArray) {
				punchList[i] = plInfo.getInfo();
				i++;
			}

			final AlertDialog.Builder builder = new AlertDialog.Builder(CONTEXT);
			builder.setTitle("Punch List");
			builder.setItems(punchList, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {

				}
			});
			builder.setPositiveButton(android.R.string.ok, null);
			final AlertDialog alert = builder.create();
			alert.show();

		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

}
