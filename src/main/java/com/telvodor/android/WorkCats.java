/*
 * Shows the work categories for the current work order or job and turns a tap on one into time-in
 * and time-out records for the current technician, or, when not in single-user mode, hands the
 * choice to a crew or employee picker. Work order, service and schedule values come from the
 * CurrentWorkOrder preferences read in onCreate. buildWorkCats fills workCatsList, which the
 * adapter draws and the click listeners index, and onResume rebuilds it through the adapter's
 * notifyDataSetChanged. Time records go through addTrans, which updates local tables, appends a
 * tab-separated line to two backup files and queues a row in trans. Timing out the last crew
 * member can first start LaborOverride through checkDepthQuestion, and onActivityResult then
 * writes the time-out with the returned answer.
 */
package com.telvodor.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class WorkCats extends HSActivity {

	/**
	 * Key for the category ID in each workCatsList row map, and the extra name used when a tapped
	 * category is handed to the Crew or Employees screen.
	 */
	public static final String	WORKCAT_ID				= "WorkCat_ID";

	/**
	 * Key for the display text in each row map. The click listeners and the adapter compare this
	 * text against DRIVING and TIME_OUT to choose behaviour, so the synthetic rows must use those
	 * exact strings.
	 */
	public static final String	WORKCAT_DESCRIPTION		= "WorkCat_Description";

	/**
	 * Context used for every Globals, DBHelper and Intent call, including from the anonymous
	 * listener classes below.
	 */
	private final Context		CONTEXT					= this;
	private Resources			res;

	private ListView			lv;
	private Button				btnBack;

	/**
	 * Loaded from the CurrentWorkOrder preferences in onCreate; addTrans and bTimeOutCrew read
	 * their own local copies of these values from preferences instead of these fields.
	 */
	private String				sDateTimeScheduled		= "";
	private String				sServiceID				= "";
	private String				sJobNum					= "";
	/**
	 * Stays null until buildWorkCats assigns an adapter; onResume checks it so a screen whose list
	 * was never built is not rebuilt.
	 */
	private WorkCatsAdapter		wca						= null;
	/**
	 * One map per visible row, holding WORKCAT_ID and WORKCAT_DESCRIPTION. buildWorkCats replaces
	 * the whole list on each call, and the adapter and click listeners index it by list position.
	 */
	private ArrayList<HashMap<String, String>>	workCatsList;

	/**
	 * Descriptions of the three synthetic rows, paired with IDs 997x, 998x and 999x in
	 * buildWorkCats.
	 */
	private final String		DRIVING					= "Driving";
	private final String		TIME_IN					= "Time In";
	private final String		TIME_OUT				= "Time Out";
	/**
	 * Used as the request code when LaborOverride is started and as the value onActivityResult's
	 * switch matches.
	 */
	private final int			DEPTHLABOROVERRIDE_RESULT = 50;

	/**
	 * Crew member whose time-out waits on the depth answer; taken from the launching intent in
	 * getExtras or from LaborOverride's result.
	 */
	private String				sDepthCrew;
	/**
	 * Dialog ID passed to showDialog by addTrans and matched in onCreateDialog.
	 */
	private final int			DIALOG_ALREADY_TIMED_IN	= 0;

	/**
	 * Employee description looked up just before the already-timed-in dialog is requested;
	 * onCreateDialog formats it into the warning text.
	 */
	private String				dialogEmployee			= "";
	/**
	 * Held in a field so the OK button's listener can dismiss the same dialog it belongs to.
	 */
	private Dialog				dialog					= null;
	/**
	 * Last dispatch flag sent: "D" while driving, "A" for any other category. The click listeners
	 * send "A" only when this is not already "A", so repeated taps don't resend it.
	 */
	private String				sDispatchStatus			= "";
	/**
	 * Set to true when the helper question is shown from addTrans.
	 */
	boolean						bShowingDialog			= false;
	boolean						bAnswer					= false;
	/**
	 * Built in onCreate from the IniFile preferences LastServer, Port and LastServiceID; used to
	 * send dispatch flags and to read the dispatch status in onResume.
	 */
	private DatabaseWebService	g_webService			= null;

	/**
	 * Applies one transaction of type asType with eleven positional fields to the local tables,
	 * then appends it to both backup files and queues it in trans. Returns false when it stops
	 * early (already timed in, remarks screen started) or on any exception, and true otherwise,
	 * including when the helper question is shown and the writes are left to its buttons.
	 * abForceOut skips the one-time-in and remarks checks; bFromPause skips the crewtime changes
	 * on both time-in and time-out.
	 */
	private boolean addTrans(String asType, String asField1, String asField2, String asField3, String asField4,
			String asField5, String asField6, String asField7, String asField8, String asField9, String asField10,
			String asField11, boolean abForceOut, final boolean bFromPause) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			StringBuilder sSQL = new StringBuilder();
			// Read fresh from preferences rather than from the fields; final so the helper
			// dialog's listeners can capture them. This local sServiceID hides the field of the
			// same name throughout the method.
			final String sWorkOrder = Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder");
			final String sServiceID = Globals.getPreferenceString(CONTEXT, "SERVICE_ID", "CurrentWorkOrder");

			// Copies every argument into static fields on Crew because the helper dialog's buttons
			// run after this method has returned and rebuild the same transaction from these
			// copies, not from the parameters.
			Crew.asType = asType;
			Crew.asField1 = asField1;
			Crew.asField2 = asField2;
			Crew.asField3 = asField3;
			Crew.asField4 = asField4;
			Crew.asField5 = asField5;
			Crew.asField6 = asField6;
			Crew.asField7 = asField7;
			Crew.asField8 = asField8;
			Crew.asField9 = asField9;
			Crew.asField10 = asField10;
			Crew.asField11 = asField11;

			DBHelper dbHelper = new DBHelper(CONTEXT);
			sSQL.setLength(0);
			// For "S" transactions Field3 is stored as the times status_id; "I" takes the time-in
			// path and "O" the time-out path, and any other value only reaches the backup files
			// and the trans queue.
			if (asType.equals("S")) {
				// check here for one-time in
				if (asField3.equals("I")) {
					if (!abForceOut) {
						// One-time-in rule: when gsOneTimeIn is "Y", a crew member with any
						// crewtime row whose pause_flag is not 'P' cannot time in again. The
						// warning dialog is requested and false returned before anything is
						// written.
						if (Globals.gsOneTimeIn.equals("Y")) {
							sSQL.setLength(0);
							sSQL.append("SELECT COUNT(*) FROM crewtime WHERE crew_id = " + Globals.addQuotes(asField2)
									+ " AND pause_flag <> 'P';");
							if (Globals.getSingleValueLong(CONTEXT, sSQL.toString()) > 0) {
								sSQL.setLength(0);
								sSQL.append("SELECT employee_description FROM employees WHERE employee_id = "
										+ Globals.addQuotes(asField2) + ";");
								dialogEmployee = Globals.getSingleValueString(sSQL.toString());
								showDialog(DIALOG_ALREADY_TIMED_IN);
								return false;
							}
						}
					}
					// Admin time (work order "0") with the remarks option on: all fields go to
					// RemarksEntry as a one-element list under "crewData", and false is returned,
					// so this call writes nothing to the tables, the backups or trans.
					if (sWorkOrder.equals("0") && Globals.gbRemarksOpt && !abForceOut) {		// if number (no work order) is 0, prompt for reason
						// Use the remarks screen to prompt
						Intent i = new Intent();
						i.setClass(CONTEXT, RemarksEntry.class);
						i.putExtra("Title", "Admin Time Reason");
						i.putExtra("Text", Globals.getPreferenceString(CONTEXT, "FIELD_REMARKS", "CurrentWorkOrder"));
						i.putExtra("From", "Times");
						i.putExtra("Type", "Remarks");
						// Populate multidimensional array list so time in remarks can be added
						HashMap<String, String> crewMemberInfo = new HashMap<String, String>();
						ArrayList<HashMap<String, String>> crewData = new ArrayList<HashMap<String, String>>();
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
						startActivity(i);
						return false;
					} else {
						// Helper flag asField9 is worked out only on a fresh time-in; after a
						// pause the caller's value is kept and no crewtime row is added here.
						if (!bFromPause) {
							// only need to ask who is the helper if they have helper rates for this project type
							if (Globals.gbSingle) {
								asField9 = "P";
							} else {
								db = dbHelper.getReadableDatabase();
								cursor = null;
								sSQL.setLength(0);
								sSQL.append("SELECT * FROM crew_rates ");
								sSQL.append(" WHERE crew_id = " + Globals.addQuotes(asField2));
								sSQL.append(" AND service_id = " + Globals.addQuotes(sServiceID) + ";");
								// Only the first crew_rates row for this crew member and service
								// is examined. No row, or a rate equal to helper_rate, gives "P"
								// with no question; for example rate "25.00" and helper_rate "25"
								// both parse to 25.0 and count as equal.
								cursor = db.rawQuery(sSQL.toString(), null);
								if (!cursor.moveToFirst()) {
									asField9 = "P";
								} else {
									if (cursor.getCount() == 0) {
										asField9 = "P";
									} else {
										if (Double.parseDouble(cursor.getString(cursor.getColumnIndex("rate"))) == Double
												.parseDouble(cursor.getString(cursor.getColumnIndex("helper_rate")))) {
											asField9 = "P";
										} else {
											// The rates cursor and database are closed before
											// reopening for the times query, so only one cursor is
											// held at a time.
											if (cursor != null && !cursor.isClosed()) {
												cursor.close();
											}
											if (db != null && db.isOpen()) {
												db.close();
											}
											db = dbHelper.getReadableDatabase();
											sSQL.setLength(0);
											sSQL.append("SELECT * FROM times ");
											sSQL.append(" WHERE crew_id = " + Globals.addQuotes(asField2));
											sSQL.append(" AND work_order = " + Globals.addQuotes(sWorkOrder));
											sSQL.append(" AND status_id = 'I';");
											cursor = db.rawQuery(sSQL.toString(), null);
											// Asks the helper question when the crew member has no
											// open 'I' times row on this work order, or that row's
											// helper_flag is neither "P" nor "H"; otherwise the
											// existing flag is reused below so repeat time-ins
											// keep the same helper status.
											if (cursor.getCount() <= 0 || !cursor.moveToFirst()
													|| (!cursor.getString(cursor.getColumnIndex("helper_flag")).equals("P")
													&& !cursor.getString(cursor.getColumnIndex("helper_flag")).equals("H"))) {
												// double-check here that they really want helper
												bShowingDialog = true;
												// The dialog does not block: this method goes on to
												// close its resources and return true at once, so
												// the crewtime row, the times row, the backup lines
												// and the trans row for this path are written only
												// inside the two button listeners.
												new AlertDialog.Builder(CONTEXT).setMessage(
														"Is " + asField2 + " the HELPER for this Work Order?")
														.setPositiveButton(R.string.yes,
																new DialogInterface.OnClickListener() {

																	// Yes button: marks the crew member as helper ("H")
																	// and then repeats the rest of the time-in from the
																	// Crew copies, ending with finish(). Unlike the main
																	// path it writes no "^" GPS row and shows no toast.
																	public void onClick(DialogInterface dialog,
																			int which) {
																		DBHelper dbHelper = new DBHelper(CONTEXT);
																		SQLiteDatabase db = dbHelper
																				.getWritableDatabase();
																		StringBuilder sSQL = new StringBuilder();
																		Crew.asField9 = "H";
																		Globals.addCrewTime(CONTEXT, sWorkOrder,
																				Crew.asField2, Crew.asField6,
																				Crew.asField5, sServiceID,
																				Crew.asField9, Globals.gOwner);
																		// create a new time
																		if (Crew.asField3.equals("I")
																				|| Crew.asField3.equals("O")) {
																			db.beginTransaction();
																			sSQL.setLength(0);
																			sSQL.append(
																					"INSERT INTO times (work_order, datetime_scheduled, crew_id, status_id, datetime_stamp, work_category, helper_flag, previous_history, lat, lon) VALUES(");
																			sSQL.append(
																					Globals.addQuotes(Crew.asField1)
																							+ ", ");
																			sSQL.append(Globals.addQuotes(Globals
																					.sFormatYYYY(CONTEXT,
																							Crew.asField7, true,
																							true))
																					+ ", ");
																			sSQL.append(
																					Globals.addQuotes(Crew.asField2)
																							+ ", ");
																			sSQL.append(
																					Globals.addQuotes(Crew.asField3)
																							+ ", ");
																			sSQL.append(Globals.addQuotes(Globals
																					.sFormatYYYY(CONTEXT,
																							Crew.asField5, true,
																							true))
																					+ ", ");
																			sSQL.append(
																					Globals.addQuotes(Crew.asField6)
																							+ ", ");
																			sSQL.append(
																					Globals.addQuotes(Crew.asField9)
																							+ ", 'N', 0, 0);");
																			db.execSQL(sSQL.toString());
																			db.setTransactionSuccessful();
																			db.endTransaction();
																			if (db != null && db.isOpen()) {
																				db.close();
																			}
																		}

																		// Each field is cleaned with sConvertBadChars only
																		// after the times insert, so the local times row
																		// gets the raw values while the backup line and
																		// trans row get the converted ones.
																		Crew.asField1 = Globals
																				.sConvertBadChars(Crew.asField1);
																		Crew.asField2 = Globals
																				.sConvertBadChars(Crew.asField2);
																		Crew.asField3 = Globals
																				.sConvertBadChars(Crew.asField3);
																		Crew.asField4 = Globals
																				.sConvertBadChars(Crew.asField4);
																		Crew.asField5 = Globals
																				.sConvertBadChars(Crew.asField5);
																		Crew.asField6 = Globals
																				.sConvertBadChars(Crew.asField6);
																		Crew.asField7 = Globals
																				.sConvertBadChars(Crew.asField7);
																		Crew.asField8 = Globals
																				.sConvertBadChars(Crew.asField8);
																		Crew.asField9 = Globals
																				.sConvertBadChars(Crew.asField9);
																		Crew.asField10 = Globals
																				.sConvertBadChars(Crew.asField10);
																		Crew.asField11 = Globals
																				.sConvertBadChars(Crew.asField11);

																		sSQL.setLength(0);
																		// Sequence number is the current trans row count
																		// plus one; with four rows queued the line starts
																		// "5" followed by a tab, then type and the eleven
																		// fields, ending in CRLF.
																		sSQL.append(String
																				.valueOf(Globals.getSingleValueLong(
																						CONTEXT,
																						"SELECT COUNT(*) FROM trans")
																						+ 1)
																				+ "\t");
																		sSQL.append(Crew.asType + "\t");
																		sSQL.append(Crew.asField1 + "\t");
																		sSQL.append(Crew.asField2 + "\t");
																		sSQL.append(Crew.asField3 + "\t");
																		sSQL.append(Crew.asField4 + "\t");
																		sSQL.append(Crew.asField5 + "\t");
																		sSQL.append(Crew.asField6 + "\t");
																		sSQL.append(Crew.asField7 + "\t");
																		sSQL.append(Crew.asField8 + "\t");
																		sSQL.append(Crew.asField9 + "\t");
																		sSQL.append(Crew.asField10 + "\t");
																		sSQL.append(Crew.asField11 + "\r\n");

																		Globals.saveDataToFile(CONTEXT,
																				"transbackup.txt",
																				sSQL.toString(), true);
																		Log.v("saveDataToFile", "transbackup.txt");

																		Globals.saveDataToFile(CONTEXT,
																				"Completebackup.txt",
																				sSQL.toString(), true);
																		Log.v("saveDataToFile", "Completebackup.txt");

																		// "Z" and "@" are never queued; on this path
																		// Crew.asType was "S" when the dialog was built, so
																		// the row is queued and the screen closed.
																		if (!Crew.asType.equals("Z")
																				&& !Crew.asType.equals("@")) {
																			db = dbHelper.getWritableDatabase();
																			db.beginTransaction();
																			sSQL.setLength(0);
																			sSQL.append(
																					"INSERT INTO trans(transtype, Field1, Field2, Field3, Field4, Field5, Field6, Field7, Field8, Field9, Field10, Field11) VALUES(");
																			sSQL.append(
																					Globals.addQuotes(Crew.asType)
																							+ ", ");
																			sSQL.append(
																					Globals.addQuotes(Crew.asField1)
																							+ ", ");
																			sSQL.append(
																					Globals.addQuotes(Crew.asField2)
																							+ ", ");
																			sSQL.append(
																					Globals.addQuotes(Crew.asField3)
																							+ ", ");
																			sSQL.append(
																					Globals.addQuotes(Crew.asField4)
																							+ ", ");
																			sSQL.append(
																					Globals.addQuotes(Crew.asField5)
																							+ ", ");
																			sSQL.append(
																					Globals.addQuotes(Crew.asField6)
																							+ ", ");
																			sSQL.append(
																					Globals.addQuotes(Crew.asField7)
																							+ ", ");
																			sSQL.append(
																					Globals.addQuotes(Crew.asField8)
																							+ ", ");
																			sSQL.append(
																					Globals.addQuotes(Crew.asField9)
																							+ ", ");
																			sSQL.append(Globals.addQuotes(
																					Crew.asField10) + ", ");
																			sSQL.append(Globals.addQuotes(
																					Crew.asField11) + "); ");
																			db.execSQL(sSQL.toString());
																			db.setTransactionSuccessful();
																			db.endTransaction();
																			if (db != null && db.isOpen()) {
																				db.close();
																			}
																			finish();
																		}

																	}
																}).setNegativeButton(R.string.no,
																new DialogInterface.OnClickListener() {

																	// No button: the same steps as the Yes button, with
																	// helper flag "P".
																	public void onClick(DialogInterface dialog,
																			int which) {
																		DBHelper dbHelper = new DBHelper(CONTEXT);
																		SQLiteDatabase db = dbHelper
																				.getWritableDatabase();
																		StringBuilder sSQL = new StringBuilder();
																		Crew.asField9 = "P";
																		Globals.addCrewTime(CONTEXT, sWorkOrder,
																				Crew.asField2, Crew.asField6,
																				Crew.asField5, sServiceID,
																				Crew.asField9, Globals.gOwner);
																		if (Crew.asField3.equals("I")
																				|| Crew.asField3.equals("O")) {
																			db.beginTransaction();
																			sSQL.setLength(0);
																			sSQL.append(
																					"INSERT INTO times (work_order, datetime_scheduled, crew_id, status_id, datetime_stamp, work_category, helper_flag, previous_history, lat, lon) VALUES(");
																			sSQL.append(
																					Globals.addQuotes(Crew.asField1)
																							+ ", ");
																			sSQL.append(Globals.addQuotes(Globals
																					.sFormatYYYY(CONTEXT,
																							Crew.asField7, true,
																							true))
																					+ ", ");
																			sSQL.append(
																					Globals.addQuotes(Crew.asField2)
																							+ ", ");
																			sSQL.append(
																					Globals.addQuotes(Crew.asField3)
																							+ ", ");
																			sSQL.append(Globals.addQuotes(Globals
																					.sFormatYYYY(CONTEXT,
																							Crew.asField5, true,
																							true))
																					+ ", ");
																			sSQL.append(
																					Globals.addQuotes(Crew.asField6)
																							+ ", ");
																			sSQL.append(
																					Globals.addQuotes(Crew.asField9)
																							+ ", 'N', 0, 0);");
																			db.execSQL(sSQL.toString());
																			db.setTransactionSuccessful();
																			db.endTransaction();
																			if (db != null && db.isOpen()) {
																				db.close();
																			}
																		}

																		Crew.asField1 = Globals
																				.sConvertBadChars(Crew.asField1);
																		Crew.asField2 = Globals
																				.sConvertBadChars(Crew.asField2);
																		Crew.asField3 = Globals
																				.sConvertBadChars(Crew.asField3);
																		Crew.asField4 = Globals
																				.sConvertBadChars(Crew.asField4);
																		Crew.asField5 = Globals
																				.sConvertBadChars(Crew.asField5);
																		Crew.asField6 = Globals
																				.sConvertBadChars(Crew.asField6);
																		Crew.asField7 = Globals
																				.sConvertBadChars(Crew.asField7);
																		Crew.asField8 = Globals
																				.sConvertBadChars(Crew.asField8);
																		Crew.asField9 = Globals
																				.sConvertBadChars(Crew.asField9);
																		Crew.asField10 = Globals
																				.sConvertBadChars(Crew.asField10);
																		Crew.asField11 = Globals
																				.sConvertBadChars(Crew.asField11);

																		sSQL.setLength(0);
																		sSQL.append(String
																				.valueOf(Globals.getSingleValueLong(
																						CONTEXT,
																						"SELECT COUNT(*) FROM trans")
																						+ 1)
																				+ "\t");
																		sSQL.append(Crew.asType + "\t");
																		sSQL.append(Crew.asField1 + "\t");
																		sSQL.append(Crew.asField2 + "\t");
																		sSQL.append(Crew.asField3 + "\t");
																		sSQL.append(Crew.asField4 + "\t");
																		sSQL.append(Crew.asField5 + "\t");
																		sSQL.append(Crew.asField6 + "\t");
																		sSQL.append(Crew.asField7 + "\t");
																		sSQL.append(Crew.asField8 + "\t");
																		sSQL.append(Crew.asField9 + "\t");
																		sSQL.append(Crew.asField10 + "\t");
																		sSQL.append(Crew.asField11 + "\r\n");

																		Globals.saveDataToFile(CONTEXT,
																				"transbackup.txt",
																				sSQL.toString(), true);
																		Log.v("saveDataToFile", "transbackup.txt");

																		Globals.saveDataToFile(CONTEXT,
																				"Completebackup.txt",
																				sSQL.toString(), true);
																		Log.v("saveDataToFile", "Completebackup.txt");

																		if (!Crew.asType.equals("Z")
																				&& !Crew.asType.equals("@")) {
																			db = dbHelper.getWritableDatabase();
																			db.beginTransaction();
																			sSQL.setLength(0);
																			sSQL.append(
																					"INSERT INTO trans(transtype, Field1, Field2, Field3, Field4, Field5, Field6, Field7, Field8, Field9, Field10, Field11) VALUES(");
																			sSQL.append(
																					Globals.addQuotes(Crew.asType)
																							+ ", ");
																			sSQL.append(
																					Globals.addQuotes(Crew.asField1)
																							+ ", ");
																			sSQL.append(
																					Globals.addQuotes(Crew.asField2)
																							+ ", ");
																			sSQL.append(
																					Globals.addQuotes(Crew.asField3)
																							+ ", ");
																			sSQL.append(
																					Globals.addQuotes(Crew.asField4)
																							+ ", ");
																			sSQL.append(
																					Globals.addQuotes(Crew.asField5)
																							+ ", ");
																			sSQL.append(
																					Globals.addQuotes(Crew.asField6)
																							+ ", ");
																			sSQL.append(
																					Globals.addQuotes(Crew.asField7)
																							+ ", ");
																			sSQL.append(
																					Globals.addQuotes(Crew.asField8)
																							+ ", ");
																			sSQL.append(
																					Globals.addQuotes(Crew.asField9)
																							+ ", ");
																			sSQL.append(Globals.addQuotes(
																					Crew.asField10) + ", ");
																			sSQL.append(Globals.addQuotes(
																					Crew.asField11) + "); ");
																			db.execSQL(sSQL.toString());
																			db.setTransactionSuccessful();
																			db.endTransaction();
																			if (db != null && db.isOpen()) {
																				db.close();
																			}
																			finish();
																		}

																	}
																}).show();

												// Returning here skips addCrewTime and the times
												// insert further down; the dialog's buttons perform
												// both.
												if (cursor != null && !cursor.isClosed()) {
													cursor.close();
												}
												if (db != null && db.isOpen()) {
													db.close();
												}
												return true;
											}
											// The open time row's flag ("P" or "H") carries over
											// to this time-in.
											asField9 = cursor.getString(cursor.getColumnIndex("helper_flag"));
										}
									}
								}
								if (cursor != null && !cursor.isClosed()) {
									cursor.close();
								}
								if (db != null && db.isOpen()) {
									db.close();
								}
							}
							// Records that the crew member is now timed in: work order, crew ID,
							// category (asField6), time stamp (asField5), service, helper flag and
							// owner.
							Globals.addCrewTime(CONTEXT, sWorkOrder, asField2, asField6, asField5, sServiceID, asField9,
									Globals.gOwner);
						}
					}

				} else if (asField3.equals("O")) {
					// Time-out removes the crew member's crewtime rows for this work order. For
					// work order "0" the delete is narrowed by admin_type equal to the service ID,
					// so only the row for the current admin service is removed.
					if (!bFromPause) {
						db = dbHelper.getWritableDatabase();
						db.beginTransaction();
						if (asField1.equals("0")) {
							db.execSQL("DELETE FROM crewtime WHERE wo_id = " + Globals.addQuotes(sWorkOrder)
									+ " AND crew_id = " + Globals.addQuotes(asField2) + " AND admin_type = "
									+ Globals.addQuotes(sServiceID) + ";");
						} else {
							db.delete("crewtime", "wo_id = " + Globals.addQuotes(sWorkOrder) + " AND crew_id = "
									+ Globals.addQuotes(asField2), null);
						}
						db.setTransactionSuccessful();
						db.endTransaction();
						if (db != null && db.isOpen()) {
							db.close();
						}
					}
				}
				// Both time-in and time-out add a times row with previous_history 'N' and lat/lon
				// 0; scheduled and stamp times are reformatted by sFormatYYYY. A time-out from
				// bTimeOutCrew passes an empty helper flag and category.
				if (asField3.equals("I") || asField3.equals("O")) {
					// create a new time
					db = dbHelper.getWritableDatabase();
					db.beginTransaction();
					sSQL.setLength(0);
					sSQL.append(
							"INSERT INTO times (work_order, datetime_scheduled, crew_id, status_id, datetime_stamp, work_category, helper_flag, previous_history, lat, lon) VALUES(");
					sSQL.append(Globals.addQuotes(asField1) + ", ");
					sSQL.append(Globals.addQuotes(Globals.sFormatYYYY(CONTEXT, asField7, true, true)) + ", ");
					sSQL.append(Globals.addQuotes(asField2) + ", ");
					sSQL.append(Globals.addQuotes(asField3) + ", ");
					sSQL.append(Globals.addQuotes(Globals.sFormatYYYY(CONTEXT, asField5, true, true)) + ", ");
					sSQL.append(Globals.addQuotes(asField6) + ", ");
					sSQL.append(Globals.addQuotes(asField9) + ", 'N', 0, 0);");
					db.execSQL(sSQL.toString());
					db.setTransactionSuccessful();
					db.endTransaction();
					if (db != null && db.isOpen()) {
						db.close();
					}
				}
			} else if (asType.equals("R")) {	//remarks
				// Remarks: Field6 becomes the current work order's field_remarks.
				db = dbHelper.getWritableDatabase();
				db.beginTransaction();
				sSQL.setLength(0);
				sSQL.append("UPDATE WorkOrders SET field_remarks = " + Globals.addQuotes(asField6));
				sSQL.append(" WHERE work_order = " + Globals.addQuotes(sWorkOrder) + ";");
				db.execSQL(sSQL.toString());
				db.setTransactionSuccessful();
				db.endTransaction();
				if (db != null && db.isOpen()) {
					db.close();
				}
			} else if (asType.equals("O")) {	// po number
				// PO number: Field4 becomes the current work order's po_number.
				db = dbHelper.getWritableDatabase();
				db.beginTransaction();
				sSQL.setLength(0);
				sSQL.append("UPDATE WorkOrders SET po_number = " + Globals.addQuotes(asField4));
				sSQL.append(" WHERE work_order = " + Globals.addQuotes(sWorkOrder) + ";");
				db.execSQL(sSQL.toString());
				db.setTransactionSuccessful();
				db.endTransaction();
				if (db != null && db.isOpen()) {
					db.close();
				}
			} else if (asType.equals("B")) {	// service change
				// Service change: the description is looked up from Field4's service ID, stored on
				// the work order, and both values are copied into the CurrentWorkOrder preferences
				// so later reads in this and other screens see the new service.
				String sDesc = Globals
						.getSingleValueString("SELECT service_desc FROM services WHERE service_id = "
								+ Globals.addQuotes(asField4));
				db = dbHelper.getWritableDatabase();
				db.beginTransaction();
				sSQL.setLength(0);
				sSQL.append("UPDATE WorkOrders SET service_id = " + Globals.addQuotes(asField4));
				sSQL.append(" , service_description = " + Globals.addQuotes(sDesc));
				sSQL.append(" WHERE work_order = " + Globals.addQuotes(sWorkOrder) + ";");
				db.execSQL(sSQL.toString());
				db.setTransactionSuccessful();
				db.endTransaction();
				if (db != null && db.isOpen()) {
					db.close();
				}
				Globals.setPreferenceString(CONTEXT, "SERVICE_ID", asField4, "CurrentWorkOrder");
				Globals.setPreferenceString(CONTEXT, "SERVICE_DESCRIPTION", sDesc, "CurrentWorkOrder");
			} else if (asType.equals("T")) {	// remove trans
				// Removes queued "T" rows that match the first three fields; the common code below
				// then queues this "T" transaction itself.
				db = dbHelper.getWritableDatabase();
				db.beginTransaction();
				sSQL.setLength(0);
				sSQL.append("DELETE FROM trans WHERE transtype = 'T' ");
				sSQL.append(" AND Field1 = " + Globals.addQuotes(asField1));
				sSQL.append(" AND Field2 = " + Globals.addQuotes(asField2));
				sSQL.append(" AND Field3 = " + Globals.addQuotes(asField3) + ";");
				db.execSQL(sSQL.toString());
				db.setTransactionSuccessful();
				db.endTransaction();
				if (db != null && db.isOpen()) {
					db.close();
				}
			} else if (asType.equals("@")) {		// survey
				// Survey answers go to Materials_Survey from the first ten fields; "@" is still
				// appended to both backup files but is not queued in trans below.
				db = dbHelper.getWritableDatabase();
				db.beginTransaction();
				sSQL.setLength(0);
				sSQL.append(
						"INSERT INTO Materials_Survey(work_order, survey_id, question_id, part_id, datetime_stamp, answer, datetime_scheduled, NA_answer, dollar_value, office_notify) VALUES(");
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
				if (db != null && db.isOpen()) {
					db.close();
				}

			}

			// queue the insert into trans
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
			// Same numbering as in the dialog listeners: trans count before the insert plus one.
			sSQL.append(String.valueOf(Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM trans") + 1) + "\t");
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

			// Both files are appended to (last argument true) for every type, including "Z" and
			// "@".
			Globals.saveDataToFile(CONTEXT, "transbackup.txt", sSQL.toString(), true);
			Log.v("saveDataToFile", "transbackup.txt");

			Globals.saveDataToFile(CONTEXT, "Completebackup.txt", sSQL.toString(), true);
			Log.v("saveDataToFile", "Completebackup.txt");

			// Every type except "Z" and "@" is queued as one trans row with the converted fields.
			if (!asType.equals("Z") && !asType.equals("@")) {
				db = dbHelper.getWritableDatabase();
				db.beginTransaction();
				sSQL.setLength(0);
				sSQL.append(
						"INSERT INTO trans(transtype, Field1, Field2, Field3, Field4, Field5, Field6, Field7, Field8, Field9, Field10, Field11) VALUES(");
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
				if (db != null && db.isOpen()) {
					db.close();
				}

				// Write GPS info to trans if available
				if (Globals.gbUseGPS && !Globals.isNullOrEmpty(Globals.gGPSLat)
						&& !Globals.isNullOrEmpty(Globals.gGPSLon)) {
					if (asField3.equals("I") || asField3.equals("O")) {
						db = dbHelper.getWritableDatabase();
						db.beginTransaction();
						sSQL.setLength(0);
						sSQL.append(
								"INSERT INTO trans(transtype, Field1, Field2, Field3, Field4, Field5, Field6, Field7, Field8, Field9, Field10, Field11) VALUES(");
						sSQL.append(Globals.addQuotes("^") + ", ");
						sSQL.append(Globals.addQuotes(asField1) + ", ");
						sSQL.append(Globals.addQuotes(asField2) + ", ");
						sSQL.append(Globals.addQuotes(asField3) + ", ");
						sSQL.append(Globals.addQuotes(Globals.gGPSLat) + ", ");
						sSQL.append(Globals.addQuotes(asField5) + ", ");
						sSQL.append(Globals.addQuotes(asField6) + ", ");
						sSQL.append(Globals.addQuotes(asField7) + ", ");
						sSQL.append(Globals.addQuotes(asField8) + ", ");
						sSQL.append(Globals.addQuotes(Globals.gGPSLon) + ", ");
						sSQL.append(Globals.addQuotes(asField10) + ", ");
						sSQL.append(Globals.addQuotes(asField11) + "); ");
						db.execSQL(sSQL.toString());
						db.setTransactionSuccessful();
						db.endTransaction();
						if (db != null && db.isOpen()) {
							db.close();
						}

						// No plus one here because the "^" row is already inserted; with six rows
						// after the insert the line starts "6", matching its position.
						sSQL.setLength(0);
						sSQL.append(
								String.valueOf(Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM trans"))
										+ "\t");
						sSQL.append("^\t");
						sSQL.append(asField1 + "\t");
						sSQL.append(asField2 + "\t");
						sSQL.append(asField3 + "\t");
						sSQL.append(Globals.gGPSLat + "\t");
						sSQL.append(asField5 + "\t");
						sSQL.append(asField6 + "\t");
						sSQL.append(asField7 + "\t");
						sSQL.append(asField8 + "\t");
						sSQL.append(Globals.gGPSLon + "\t");
						sSQL.append(asField10 + "\t");
						sSQL.append(asField11 + "\r\n");

						Toast.makeText(CONTEXT, "Saved GPS: " + Globals.gGPSLat + "\n" 
										+ Globals.gGPSLon,
								Toast.LENGTH_SHORT).show();

						Globals.saveDataToFile(CONTEXT, "transbackup.txt", sSQL.toString(), true);
						Log.v("saveDataToFile", "transbackup.txt");

						Globals.saveDataToFile(CONTEXT, "Completebackup.txt", sSQL.toString(), true);
						Log.v("saveDataToFile", "Completebackup.txt");
					}
				}
			}

		} catch (Exception e) {
			// Any exception, including a failed parse of a rate, gives false; the finally block
			// still closes the cursor and database on every exit, including the early returns.
			e.printStackTrace();
			return false;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (db != null && db.isOpen()) {
				db.close();
			}
		}

		return true;
	}

	// ---------------------------------------------------------------

	private boolean bTimeOutCrew(String aCrew, boolean abShowComplete) {

		// Times out aCrew from the current work order when they have a crewtime row there. Returns
		// true only when the caller may go on to check completion: a scheduled order's last member
		// (WorkOrderStatus opened, no time-out written here), or on admin or "C" orders once the
		// time-out is written. Without abShowComplete, or when a depth question is started, it
		// returns false.
		try {
			boolean bReturn = false;
			final String sWorkOrder = Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder");
			final String sServiceID = Globals.getPreferenceString(CONTEXT, "SERVICE_ID", "CurrentWorkOrder");
			final String sDateTimeScheduled = Globals.getPreferenceString(CONTEXT, "DATETIME_SCHEDULED", "CurrentWorkOrder");

			if (Globals.getSingleValueLong(CONTEXT,
					"SELECT COUNT(*) FROM crewtime WHERE wo_id = " + Globals.addQuotes(sWorkOrder) + " AND crew_id = "
							+ Globals.addQuotes(aCrew) + ";") == 0) {		// not timed in for this work order
			} else {
				if (abShowComplete) {
					// A real work order whose service Schedule_type is anything but "C" takes this
					// branch; admin time and "C" services take the else branch.
					if (!sWorkOrder.equals("0")
							&& !Globals.getSingleValueString(
									"SELECT Schedule_type FROM Services WHERE service_id = "
											+ Globals.addQuotes(sServiceID) + ";")
									.equals("C")) {
						// i.e. this is a schedule WO, so display workorder status

						if (Globals.getSingleValueLong(CONTEXT,
								"SELECT COUNT(*) FROM CrewTime WHERE wo_id = " + Globals.addQuotes(sWorkOrder) + ";") == 1) { // last crew member
							Intent i = new Intent(CONTEXT, WorkOrderStatus.class);
							startActivity(i);
							bReturn = true;
						} else {	// if not last crew member
							// check for if depth question needs to be asked, if so bail out of workcats while displaying it
							if (Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM CrewTime WHERE wo_id = "
									+ Globals.addQuotes(sWorkOrder) + ";") == 1) { // last crew member
								String cat = Globals.getSingleValueString(
										"SELECT category FROM crewtime WHERE wo_id = " + Globals.addQuotes(sWorkOrder)
												+ " AND crew_id = " + Globals.addQuotes(aCrew) + ";");
								// True means checkDepthQuestion has already started LaborOverride,
								// and the time-out is written later by onActivityResult.
								if (checkDepthQuestion(cat)) {
								} else {
									// EndTime crew member
									addTrans("S", Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"),
											aCrew, "O", "", Globals.getCurrentDateTime(true, true), "",
											Globals.sFormatYYYY(CONTEXT, sDateTimeScheduled, true,
													true),
											"", "", "", "", false, false);
								}
							} else {
								// EndTime crew member
								addTrans("S", Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"),
										aCrew, "O", "", Globals.getCurrentDateTime(true, true), "",
										Globals.sFormatYYYY(CONTEXT, sDateTimeScheduled, true,
												true),
										"", "", "", "", false, false);
							}
						}
					} else {
						// Admin time or a "C" service: the last crew member may need the depth
						// question first; the other members are timed out at once.
						if (Globals.getSingleValueLong(CONTEXT,
								"SELECT COUNT(*) FROM CrewTime WHERE wo_id = " + Globals.addQuotes(sWorkOrder) + ";") == 1) { // last crew member
							// check for if depth question needs to be asked, if so bail out of workcats while displaying it
							String cat = Globals.getSingleValueString("SELECT category FROM crewtime WHERE wo_id = "
									+ Globals.addQuotes(sWorkOrder) + " AND crew_id = " + Globals.addQuotes(aCrew)
									+ ";");
							if (checkDepthQuestion(cat)) {
							} else {		// no depth question needed
								// EndTime crew member
								addTrans("S", Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"),
										aCrew, "O", "", Globals.getCurrentDateTime(true, true), "",
										Globals.sFormatYYYY(CONTEXT, sDateTimeScheduled, true,
												true),
										"", "", "", "", false, false);
								// Set only after the time-out is written, so the caller can mark
								// the order complete when no crewtime rows remain.
								bReturn = true;
							}
						} else {	// if not last crew member
							// EndTime crew member
							addTrans("S", Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"),
									aCrew, "O", "", Globals.getCurrentDateTime(true, true), "",
									Globals.sFormatYYYY(CONTEXT, sDateTimeScheduled, true,
											true),
									"", "", "", "", false, false);
							bReturn = true;
						}
					}
				} else {
					// not from a click of Time Out button, same as above but don't display workorder status screen
					if (Globals.getSingleValueLong(CONTEXT,
							"SELECT COUNT(*) FROM CrewTime WHERE wo_id = " + Globals.addQuotes(sWorkOrder) + ";") == 1) { // last crew member
						// check for if depth question needs to be asked, if so bail out of workcats while displaying it
						String cat = Globals.getSingleValueString("SELECT category FROM crewtime WHERE wo_id = "
								+ Globals.addQuotes(sWorkOrder) + " AND crew_id = " + Globals.addQuotes(aCrew) + ";");
						if (checkDepthQuestion(cat)) {
						} else {
							// EndTime crew member
							addTrans("S", Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"), aCrew,
									"O", "", Globals.getCurrentDateTime(true, true), "",
									Globals.sFormatYYYY(CONTEXT, sDateTimeScheduled, true, true), "", "", "", "",
									false, false);
						}
					} else {
						// EndTime crew member
						addTrans("S", Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"), aCrew, "O", "",
								Globals.getCurrentDateTime(true, true), "",
								Globals.sFormatYYYY(CONTEXT, sDateTimeScheduled, true, true), "", "", "", "",
								false, false);
					}
				}
			}
			// Stays false when the crew member had no crewtime row for this work order.
			return bReturn;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Rebuilds workCatsList and attaches a new adapter and click listener. Admin time (order "0",
	 * not shop time) lists one Time In row. With transmit on and no driving time yet, only Driving
	 * is listed and the method returns early. Otherwise categories come from job_workcats or
	 * workcat, filtered by the service's category list. Outside the early return a Time Out row is
	 * appended when a matching crewtime row exists.
	 */
	private void buildWorkCats() {
		try {
			workCatsList = new ArrayList<HashMap<String, String>>();

			// builds the work categories list, whether for a work order or a job
			SQLiteDatabase db = null;
			StringBuilder sSQL = null;
			Cursor cursor = null;
			HashMap<String, String> workCats = new HashMap<String, String>();
			if (sWorkOrder.equals("0")
					&& !sServiceID.equals(getString(R.string.shopTime))) {	// no work order, and not shop time
				// workCats is a fresh empty map at this point, so the Time In row is added.
				if (workCats.containsValue("998x")) {

				} else {
					Log.v("workCats.contains 998x", String.valueOf(false));
					HashMap<String, String> workCatItem = new HashMap<String, String>();
					workCatItem.put(WORKCAT_ID, "998x"); // just a high #
					workCatItem.put(WORKCAT_DESCRIPTION, TIME_IN);
					workCatsList.add(workCatItem);
				}

			} else {
				// add driving to the display unless shop time
				if (Globals.gsTransmit.equals("Y") && !sServiceID.equals(getString(R.string.shopTime))) {
					workCats = new HashMap<String, String>();
					workCats.put(WORKCAT_ID, "997x");
					workCats.put(WORKCAT_DESCRIPTION, DRIVING);
					workCatsList.add(workCats);

					Calendar tempCal = Calendar.getInstance();
					tempCal.setTime(Globals.parseDate(Globals.getCurrentDateTime(false, false).replace("-", "/")));

					// if no driving time has been recorded for this work order, only driving is listed
					String s = " WHERE work_order = " + Globals.addQuotes(sWorkOrder);
					// No times row in category 997x for this work order means driving has not been
					// recorded yet, so the list stops at the Driving row.
					if (Globals
							.getSingleValueLong(CONTEXT, " SELECT COUNT(*)  FROM times " + s + " AND work_category = '997x' ") < 1) {
						// Same handling as the listener attached at the end of this method, except
						// that in single-user mode the target screen is chosen up front
						// (RemarksEntry for admin time with remarks on, otherwise WODetail) and is
						// always started.
						wca = new WorkCatsAdapter();
						lv.setAdapter(wca);
						lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@SuppressWarnings("unchecked")
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

								boolean bGood = true;
								HashMap<String, String> map = (HashMap<String, String>) workCatsList
										.get(position);
								String workCatID = map.get(WORKCAT_ID);
								String workCatDesc = map.get(WORKCAT_DESCRIPTION);

								// if not single user
								if (!Globals.gbSingle) {
									// displays either the employee screen or the crew screen
									Intent i = null;
									if (Globals.getSingleValueLong(CONTEXT,
											"SELECT COUNT(*) FROM Crew;") > 0) {
										Log.v("displayCrew", "Start crewActivity");
										i = new Intent(CONTEXT, Crew.class);
										i.putExtra(WORKCAT_ID, workCatID);
										i.putExtra(WORKCAT_DESCRIPTION, workCatDesc);
										startActivity(i);
									} else {
										Log.v("displayEmployee", "Start employeeActivity");
										i = new Intent(CONTEXT, Employees.class);
										i.putExtra(WORKCAT_ID, workCatID);
										i.putExtra(WORKCAT_DESCRIPTION, workCatDesc);
										startActivity(i);
									}
								} else {	//single user
									// check if a remarks/audit questions is needed
									Intent i = null;
									if (sWorkOrder.equals("0") && Globals.gbRemarksOpt) {
										i = new Intent(CONTEXT, RemarksEntry.class);
										i.putExtra("Title", "Admin Time Reason");
										i.putExtra("From", "Times");
										i.putExtra("Type", "Remarks");
									} else {
										i = new Intent(CONTEXT, WODetail.class);
									}
									// CLEAR_TOP with SINGLE_TOP brings an existing instance of the
									// target forward rather than stacking another copy.
									i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
											| Intent.FLAG_ACTIVITY_SINGLE_TOP);
									if (workCatDesc.equals(TIME_OUT)) {
										// time out the current tech
										if (bTimeOutCrew(Globals.fCurrentTech, true)) {

											// mark the work order complete once nobody is timed in
											if (sWorkOrder.equals("0")
													|| Globals
															.getSingleValueString(
																	"SELECT Schedule_type FROM Services WHERE service_id = "
																			+ Globals.addQuotes(sServiceID))
															.equals("C")) {
												// The work order is marked "C" only when no crewtime
												// rows remain for it after the time-out.
												if (Globals.getSingleValueLong(CONTEXT,
														"SELECT COUNT(*) FROM CrewTime WHERE wo_id = "
																+ Globals.addQuotes(sWorkOrder)) <= 0) {
													Globals.update_WO_Status(CONTEXT, "C");
												}
											}
										}
									} else {
										if (Globals.gsTransmit.equals("Y")) {
											Log.v("workCatID", workCatID);
											// Set the dispatch status
											if (workCatDesc.equals(DRIVING)) {
												// Driving sends dispatch flag "D" every time it is
												// tapped; other categories send "A" only on a
												// change.
												g_webService.sendDispatchFlag(CONTEXT, "D");
												sDispatchStatus = "D";
											} else {
												if (!sDispatchStatus.equals("A")) {
													g_webService.sendDispatchFlag(CONTEXT, "A");
													sDispatchStatus = "A";
												}
											}
										}

										// Already timed in to this exact category: nothing is
										// written and the next screen opens.
										if (Globals.getSingleValueLong(CONTEXT,
												"SELECT COUNT(*) FROM CrewTime WHERE wo_id = "
														+ Globals.addQuotes(sWorkOrder) + " AND crew_id = "
														+ Globals.addQuotes(Globals.fCurrentTech)
														+ " AND category = " + Globals.addQuotes(workCatID)) > 0) {
											// do nothing but switch to the work order screen
											startActivity(i);
											return;
										}

										// Timed in under another category: the old time is closed
										// first so only one category is open at a time, and Time
										// In replaces the Driving button text.
										if (Globals.getSingleValueLong(CONTEXT,
												"SELECT COUNT(*) FROM CrewTime WHERE wo_id = "
														+ Globals.addQuotes(sWorkOrder) + " AND crew_id = "
														+ Globals.addQuotes(Globals.fCurrentTech)) > 0) {
											// already timed in to this work order but not this category,
											// therefore time out and switch categories
											if (!addTrans("S", Globals.getPreferenceString(CONTEXT, "WORK_ORDER",
													"CurrentWorkOrder"), Globals.fCurrentTech, "O", "",
													Globals.getCurrentDateTime(true, true),
													"", sDateTimeScheduled, "", "", "", "", false, false)) {
												bGood = false;
											}
											if (Globals.getPreferenceString(CONTEXT, "BTN_TIME_IN_TEXT",
													"CurrentWorkOrder").equals(getString(R.string.driving))) {
												Globals.setPreferenceString(CONTEXT, "BTN_TIME_IN_TEXT",
														getString(R.string.timeIn), "CurrentWorkOrder");
											}
										}
										String sCat = workCatID;

										// Admin time stores the service ID in the category field
										// and in Field8; real orders store the tapped category, or
										// 997x while the button text still reads Driving, plus the
										// PHASE preference in Field10.
										if (sWorkOrder.equals("0")
												&& !sServiceID.toUpperCase().equals("SHOP TIME")) {
											if (!addTrans("S", Globals.getPreferenceString(CONTEXT, "WORK_ORDER",
													"CurrentWorkOrder"), Globals.fCurrentTech, "I", "",
													Globals.getCurrentDateTime(true, true),
													sServiceID, sDateTimeScheduled, sServiceID, "", "", "",
													false, false)) {
												bGood = false;
											}
										} else {
											// use the driving category if the driving button has been
											// pressed previously
											if (Globals.getPreferenceString(CONTEXT, "BTN_TIME_IN_TEXT",
													"CurrentWorkOrder").equals(getString(R.string.driving))) {
												sCat = "997x";
											}
											if (!addTrans("S", Globals.getPreferenceString(CONTEXT, "WORK_ORDER",
													"CurrentWorkOrder"), Globals.fCurrentTech, "I", "",
													Globals.getCurrentDateTime(true, true),
													sCat, sDateTimeScheduled,
													sServiceID, "",
													Globals.getPreferenceString(CONTEXT, "PHASE", "CurrentWorkOrder"),
													"", false, false)) {
												bGood = false;
											}
										}
										// Button colour, Time Out enable and work order status
										// change only when every addTrans call succeeded; status
										// is "D" while driving, "T" otherwise.
										if (bGood) {
											Globals.changeButtonColor(CONTEXT, sWorkOrder, "btnTimeIn",
													"R");
											Globals.changeButtonEnable(CONTEXT, sWorkOrder, "btnTimeOut",
													"true");
											// change work order status to timed in
											if (Globals.getPreferenceString(CONTEXT, "BTN_TIME_IN_TEXT",
													"CurrentWorkOrder").equals(getString(R.string.driving))) {
												Globals.update_WO_Status(CONTEXT, "D");
											} else {
												Globals.update_WO_Status(CONTEXT, "T");
											}
										}
										// launch next activity
										startActivity(i);
									}
								}
							}
						});
						// Returning here skips the category query and the Time Out row, leaving
						// Driving as the only row.
						return;
					}
				}

				db = new DBHelper(this).getWritableDatabase();
				sSQL = new StringBuilder();
				// Job categories are used when JOB_NUMBER is a positive number with rows in
				// job_workcats; the join supplies descriptions, keeps only this service's
				// categories with visits above zero, and sorts by description.
				if (Globals.isNumeric(Globals.getPreferenceString(CONTEXT, "JOB_NUMBER", "CurrentWorkOrder"))
						&& Integer.parseInt(Globals.getPreferenceString(CONTEXT, "JOB_NUMBER", "CurrentWorkOrder")) > 0
						&& Globals.getSingleValueLong(CONTEXT,
								"SELECT COUNT(*) FROM job_workcats WHERE job_number = "
										+ Globals.getPreferenceString(CONTEXT, "JOB_NUMBER", "CurrentWorkOrder")) > 0) {
					sSQL.setLength(0);
					sSQL.append(
							" select job_workcats.category_id, workcat.category_description ");
					sSQL.append(" FROM job_workcats, workcat ");
					sSQL.append(
							" where job_workcats.job_number = " + Globals.getPreferenceString(CONTEXT, "JOB_NUMBER", "CurrentWorkOrder"));
					sSQL.append(" and job_workcats.category_id = workcat.category_id ");
					sSQL.append(" and job_workcats.service_id = " + Globals.addQuotes(sServiceID));
					sSQL.append(" and job_workcats.visits > 0 ");
					sSQL.append(" order by workcat.category_description");
				} else {
					sSQL.setLength(0);
					sSQL.append("SELECT category_id, category_description ");
					sSQL.append("FROM workcat");
					// Shop time lists only categories flagged shop_flag 'Y'; every other case
					// lists the rest, ordered by display_order.
					if (sWorkOrder.equals("0") && sServiceID.equals(getString(R.string.shopTime))) {
						sSQL.append(" WHERE shop_flag = 'Y' ");
					} else {
						sSQL.append(" WHERE shop_flag <> 'Y' ");
					}
					sSQL.append("ORDER BY display_order;");
				}
				// The service's category list is tilde-delimited; null or "~~" clears it, which
				// lets every category through.
				String sCatsInService = Globals.getSingleValueString(
						"SELECT workcat_id FROM Services WHERE service_id = " + Globals.addQuotes(sServiceID));
				if (sCatsInService == null || sCatsInService.equalsIgnoreCase("~~")) {
					sCatsInService = "";
				}
				cursor = db.rawQuery(sSQL.toString(), null);

				if (cursor.moveToFirst()) {
					while (!cursor.isAfterLast()) {
						// check for work cat id
						if (!sWorkOrder.equals("0")) {
							// A category passes only on an exact match between tildes: with
							// "~3~7~", categories 3 and 7 are listed but 37 is not, because "~37~"
							// is not in the string.
							if (sCatsInService.equals("") || sCatsInService
									.contains("~" + cursor.getString(cursor.getColumnIndex("category_id")) + "~")) {
								HashMap<String, String> workCatItem = new HashMap<String, String>();
								workCatItem.put(WORKCAT_ID, cursor.getString(cursor.getColumnIndex("category_id")));
								workCatItem.put(WORKCAT_DESCRIPTION,
										cursor.getString(cursor.getColumnIndex("category_description")));
								workCatsList.add(workCatItem);
							}
						} else {
							// For work order "0" (here only shop time, since admin time took the
							// first branch) the service list is not applied.
							workCats = new HashMap<String, String>();
							workCats.put(WORKCAT_ID, cursor.getString(cursor.getColumnIndex("category_id")));
							workCats.put(WORKCAT_DESCRIPTION,
									cursor.getString(cursor.getColumnIndex("category_description")));
							workCatsList.add(workCats);
						}
						cursor.moveToNext();
					}
				} else {
					// An empty query result falls back to the single Time In row so the list is
					// never empty.
					if (!workCats.containsValue("998x")) {
						Log.v("workCats.contains 998x", String.valueOf(false));
						workCats = new HashMap<String, String>();
						workCats.put(WORKCAT_ID, "998x"); // just a high #
						workCats.put(WORKCAT_DESCRIPTION, TIME_IN);
						workCatsList.add(workCats);
					}
				}
				if (db != null && db.isOpen()) {
					db.close();
				}
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
			// Time Out is offered whenever crewtime has a row for this work order whose admin_type
			// equals the current service ID.
			if (Globals.getSingleValueLong(CONTEXT,
					"SELECT COUNT(*) FROM CrewTime WHERE wo_id = " + Globals.addQuotes(sWorkOrder) + " AND admin_type = "
							+ Globals.addQuotes(sServiceID)) > 0) {
				Log.v("workCats.contains 999x", String.valueOf(false));
				HashMap<String, String> workCatItem = new HashMap<String, String>();
				workCatItem.put(WORKCAT_ID, "999x"); // just a high #
				workCatItem.put(WORKCAT_DESCRIPTION, TIME_OUT);
				workCatsList.add(workCatItem);
			}

			// A new adapter and listener are attached on every rebuild, so the click handlers
			// always read the list just built.
			wca = new WorkCatsAdapter();
			lv.setAdapter(wca);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@SuppressWarnings("unchecked")
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					boolean bGood = true;
					HashMap<String, String> map = (HashMap<String, String>) workCatsList.get(position);
					String workCatID = map.get(WORKCAT_ID);
					String workCatDesc = map.get(WORKCAT_DESCRIPTION);

					// if not single user
					if (!Globals.gbSingle) {
						// displays either the employee screen or the crew screen
						Intent i = null;
						// Multi-user: hands the category to the crew screen when Crew has rows,
						// otherwise to the employee screen; those screens do the time entry.
						if (Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM Crew;") > 0) {
							Log.v("displayCrew", "Start crewActivity");
							i = new Intent(CONTEXT, Crew.class);
							i.putExtra(WORKCAT_ID, workCatID);
							i.putExtra(WORKCAT_DESCRIPTION, workCatDesc);
							startActivity(i);
						} else {
							Log.v("displayEmployee", "Start employeeActivity");
							i = new Intent(CONTEXT, Employees.class);
							i.putExtra(WORKCAT_ID, workCatID);
							i.putExtra(WORKCAT_DESCRIPTION, workCatDesc);
							startActivity(i);
						}
					} else {	//single user
						// Single user always goes to WODetail next, brought forward by CLEAR_TOP
						// and SINGLE_TOP rather than stacked.
						Intent i = new Intent(CONTEXT, WODetail.class);
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						if (workCatDesc.equals(TIME_OUT)) {		// time out of current work cat
							// Only when bTimeOutCrew returns true, and only for admin time or a
							// "C" service, is the order marked "C", and then only once no crewtime
							// rows remain.
							if (bTimeOutCrew(Globals.fCurrentTech, true)) {
								// mark the work order complete once nobody is timed in
								if (sWorkOrder.equals("0") || Globals
										.getSingleValueString("SELECT Schedule_type FROM Services WHERE service_id = "
												+ Globals.addQuotes(sServiceID))
										.equals("C")) {
									if (Globals.getSingleValueLong(CONTEXT,
											"SELECT COUNT(*) FROM CrewTime WHERE wo_id = "
													+ Globals.addQuotes(sWorkOrder)) <= 0) {
										Globals.update_WO_Status(CONTEXT, "C");
									}
								}
							}
						} else {	// either driving or another category
							// Dispatch flag "D" is sent on every Driving tap; "A" is sent for
							// other categories only when the last flag differs, using
							// sDispatchStatus.
							if (Globals.gsTransmit.equals("Y")) {
								Log.v("workCatID", workCatID);
								// Set the dispatch status
								if (workCatDesc.equals(DRIVING)) {
									g_webService.sendDispatchFlag(CONTEXT, "D");
									sDispatchStatus = "D";
								} else {
									if (!sDispatchStatus.equals("A")) {
										g_webService.sendDispatchFlag(CONTEXT, "A");
										sDispatchStatus = "A";
									}
								}
							}

							// Tapping the category already open writes nothing and only opens
							// WODetail.
							if (Globals.getSingleValueLong(CONTEXT,
									"SELECT COUNT(*) FROM CrewTime WHERE wo_id = " + Globals.addQuotes(sWorkOrder)
											+ " AND crew_id = " + Globals.addQuotes(Globals.fCurrentTech)
											+ " AND category = " + Globals.addQuotes(workCatID)) > 0) {
								// already in this category, just jump to work order details screen
								startActivity(i);
								return;
							}

							// A different open category is closed first with a time-out, so only
							// one category is open at a time; the Driving button text goes back to
							// Time In.
							if (Globals.getSingleValueLong(CONTEXT,
									"SELECT COUNT(*) FROM CrewTime WHERE wo_id = " + Globals.addQuotes(sWorkOrder)
											+ " AND crew_id = " + Globals.addQuotes(Globals.fCurrentTech)) > 0) {
								// Crew member already timed in with a different category, must log out of
								// prev category first
								if (!addTrans("S", Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"),
										Globals.fCurrentTech, "O", "",
										Globals.getCurrentDateTime(true, true), "",
										sDateTimeScheduled, "", "", "", "", false, false)) {
									bGood = false;
								}
								if (Globals.getPreferenceString(CONTEXT, "BTN_TIME_IN_TEXT", "CurrentWorkOrder")
										.equals(getString(R.string.driving))) {
									Globals.setPreferenceString(CONTEXT, "BTN_TIME_IN_TEXT", getString(R.string.timeIn),
											"CurrentWorkOrder");
								}
							}
							// Defaults to the tapped category; replaced with 997x while the Time
							// In button text still reads Driving.
							String sCat = workCatID;

							// Admin time: the service ID goes into the category field and Field8,
							// with no phase.
							if (sWorkOrder.equals("0") && !sServiceID.toUpperCase().equals("SHOP TIME")) {
								if (!addTrans("S", Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"),
										Globals.fCurrentTech, "I", "",
										Globals.getCurrentDateTime(true, true), sServiceID,
										sDateTimeScheduled, sServiceID, "", "", "", false, false)) {
									bGood = false;
								}
							} else {
								if (Globals.getPreferenceString(CONTEXT, "BTN_TIME_IN_TEXT", "CurrentWorkOrder")
										.equals(getString(R.string.driving))) {
									sCat = "997x";
								}
								// Time-in for a real order: category, scheduled time, service ID
								// and the PHASE preference in Field10.
								if (!addTrans("S", Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"),
										Globals.fCurrentTech, "I", "",
										Globals.getCurrentDateTime(true, true), sCat,
										sDateTimeScheduled, sServiceID, "",
										Globals.getPreferenceString(CONTEXT, "PHASE", "CurrentWorkOrder"), "", false, false)) {
									bGood = false;
								}
							}
							// UI state and work order status change only when all addTrans calls
							// above succeeded; status becomes "D" while the button reads Driving,
							// otherwise "T".
							if (bGood) {
								Globals.changeButtonColor(CONTEXT, sWorkOrder, "btnTimeIn", "R");
								Globals.changeButtonEnable(CONTEXT, sWorkOrder, "btnTimeOut", "true");
								// change work order status to timed in
								if (Globals.getPreferenceString(CONTEXT, "BTN_TIME_IN_TEXT", "CurrentWorkOrder")
										.equals(getString(R.string.driving))) {
									Globals.update_WO_Status(CONTEXT, "D");
								} else {
									Globals.update_WO_Status(CONTEXT, "T");
								}
							}
							// launch next activity, unless the remarks screen is used
							if (sWorkOrder.equals("0") && Globals.gbRemarksOpt) {
							} else {
								// Skipped for admin time with remarks on, because addTrans has
								// already started RemarksEntry in that case.
								startActivity(i);
							}
						}
					}
				}
			});
		} catch (Exception e) {
			// Any exception leaves whatever part of the list was built and may leave the previous
			// adapter in place.
			e.printStackTrace();
		}
	}

	// ---------------------------------------------------------------

	private void getExtras(Intent intent) {

		// Options preference "N" is set to "Y" by checkDepthQuestion while a depth answer is
		// pending; only then is the crew member taken from the m_DepthCrew extra.
		if (Globals.getPreferenceString(CONTEXT, "N", "Options").equalsIgnoreCase("Y")) {
			sDepthCrew = intent.getStringExtra("m_DepthCrew");
		}
		setTitle("Work Categories");
	}

	// ---------------------------------------------------------------

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Switches on resultCode, not requestCode, so LaborOverride must return 50 as its result
		// code. A numeric depth answer goes into Field4 of the time-out.
		switch (resultCode) {
			case DEPTHLABOROVERRIDE_RESULT:
				// Replaces any crew member taken in getExtras with the m_Crew extra that
				// LaborOverride returns.
				sDepthCrew = data.getStringExtra("m_Crew");
				String sDepthAnswer = Globals.getPreferenceString(CONTEXT, "DEPTH_ANSWER", "CurrentWorkOrder");
				// For example an answer of "12" is written as Field4 of the time-out; an empty or
				// non-numeric answer leaves Field4 blank.
				if (Globals.isNumeric(sDepthAnswer)) {
					// EndTime crew member
					addTrans("S", Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"), sDepthCrew, "O", sDepthAnswer,
							Globals.getCurrentDateTime(true, true), "",
							Globals.sFormatYYYY(CONTEXT, sDateTimeScheduled, true, true), "",
							"", "", "", false, false);
				} else {
					// EndTime crew member
					addTrans("S", Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"), sDepthCrew, "O", "",
							Globals.getCurrentDateTime(true, true), "",
							Globals.sFormatYYYY(CONTEXT, sDateTimeScheduled, true, true), "",
							"", "", "", false, false);
				}
				// Clears the pending flag so a later getExtras ignores m_DepthCrew.
				Globals.setPreferenceString(CONTEXT, "N", "N", "Options");
				// The answer is used; left set, the next last time-out (Globals.timeOutAll) records it again.
				Globals.setPreferenceString(CONTEXT, "DEPTH_ANSWER", "", "CurrentWorkOrder");
				break;

			default:
				break;
		}

	}

	// ---------------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before setupViews looks up the list and button.
		setContentView(R.layout.workcats);

		res = getResources();

		Globals.validateData(CONTEXT);

		// Views, the preference fields and the web service must all exist before buildWorkCats,
		// because it uses lv and sWorkOrder and its listeners use g_webService.
		setupViews();
		sWorkOrder = Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder");
		sDateTimeScheduled = Globals.getPreferenceString(CONTEXT, "DATETIME_SCHEDULED", "CurrentWorkOrder");
		sServiceID = Globals.getPreferenceString(CONTEXT, "SERVICE_ID", "CurrentWorkOrder");
		sJobNum = Globals.getPreferenceString(CONTEXT, "JOB_NUMBER", "CurrentWorkOrder");
		g_webService = new DatabaseWebService(CONTEXT,
				Globals.getPreferenceString(CONTEXT, "LastServer", "IniFile"),
				Globals.getPreferenceString(CONTEXT, "Port", "IniFile"),
				Globals.getPreferenceString(CONTEXT, "LastServiceID", "IniFile"));

		// Reads the depth crew extra and sets the title before the list is built.
		getExtras(getIntent());

		// only build the work categories when the job has no tasks
		if (!Globals.isNumeric(sJobNum) || Integer.parseInt(sJobNum) <= 0
				|| Globals.getSingleValueLong(CONTEXT,
						"SELECT COUNT(*) FROM tasks WHERE job_number = " + sJobNum + ";") <= 0) {
			// For example job "12" with three tasks skips this, so wca stays null, the list has no
			// adapter and onResume does not rebuild it.
			buildWorkCats();
		}
	}

	// ---------------------------------------------------------------

	@Override
	protected Dialog onCreateDialog(int id) {

		switch (id) {
			// The dialog is built and shown here directly; OK dismisses it and closes the screen,
			// ending the refused time-in.
			case DIALOG_ALREADY_TIMED_IN:
				dialog = new Dialog(CONTEXT);
				dialog.setContentView(R.layout.dialog_alert);
				dialog.setTitle(getString(R.string.warning));
				dialog.setCancelable(true);
				TextView tv = (TextView) dialog.findViewById(R.id.Dialog_Alert_Text);
				// The timedInWarning resource is a format string that receives the employee
				// description looked up in addTrans.
				tv.setText(String.format(getString(R.string.timedInWarning), dialogEmployee));
				Button btnOK = (Button) dialog.findViewById(R.id.Dialog_Alert_Button);
				btnOK.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						dialog.dismiss();
						finish();
					}
				});
				dialog.show();
				break;

			default:
				dialog = null;
				break;
		}
		return super.onCreateDialog(id);
	}

	// ---------------------------------------------------------------

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	// ---------------------------------------------------------------

	@Override
	protected void onPause() {
		super.onPause();

		// Location updates are stopped only when the USEGPS option is on and a location manager
		// exists in Globals.
		if (Globals.getPreferenceBoolean(CONTEXT, "USEGPS", "Options")) {
			if (Globals.locMan != null) {
				Globals.locMan.removeUpdates(Globals.locListener);
			}
		}
	}

	// ---------------------------------------------------------------

	@Override
	protected void onResume() {
		super.onResume();

		// The adapter's notifyDataSetChanged rebuilds the whole list, so counts and the Time Out
		// row reflect changes made on other screens.
		if (wca != null) {
			wca.notifyDataSetChanged();
		}
		if (Globals.gbSingle) {
			// In single-user mode the dispatch flag is read back from the server so the "A" check
			// in the click listener compares against the current value.
			sDispatchStatus = g_webService.getSingleValueStringx("SELECT dispatch_flag FROM work_orders WHERE work_order = "
					+ Globals.addQuotes(sWorkOrder));
		}
	}

	// ---------------------------------------------------------------

	private void setupViews() {
		// stitch xml to code
		lv = (ListView) findViewById(R.id.WorkCats_ListView);
		// The back button behaves exactly like the system back key.
		btnBack = (Button) findViewById(R.id.WorkCats_btnBack);

		btnBack.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				onBackPressed();
			}
		});

	}

	// ---------------------------------------------------------------

	private boolean checkDepthQuestion(String sWorkCatId) {
		// Looks up the four labor IDs of the category. For the first non-empty one whose
		// OverRide_Dtl has no Dtl_desc for that Hdr_id, it sets Options "N" to "Y", starts
		// LaborOverride and returns true. Otherwise it stores "N" and returns false, so the caller
		// writes the time-out at once.
		DBHelper dbHelper = new DBHelper(CONTEXT);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = null;
		try {
			StringBuilder sql = new StringBuilder();

			sql.setLength(0);
			sql.append(" SELECT labor_id, labor_id2, labor_id3, labor_id4 ");
			sql.append(" FROM workcat ");
			sql.append(" WHERE category_id = " + Globals.addQuotes(sWorkCatId));
			cursor = db.rawQuery(sql.toString(), null);

			// Only the first matching workcat row is examined; no row stores "N" and returns
			// false.
			if (cursor.moveToFirst()) {
				if (cursor.getString(cursor.getColumnIndex("Labor_id")) != null
						&& !cursor.getString(cursor.getColumnIndex("Labor_id")).isEmpty()
						&& !cursor.getString(cursor.getColumnIndex("Labor_id")).isEmpty()) {
					String sTemp = Globals.getSingleValueString(
							"SELECT Dtl_desc FROM OverRide_Dtl WHERE Hdr_id = " + Globals.addQuotes(cursor.getString(
									cursor.getColumnIndex("Labor_id"))));
					if (Globals.isNullOrEmpty(sTemp)) {
						Globals.setPreferenceString(CONTEXT, "N", "Y", "Options");
						// Cursor and database are closed before LaborOverride is started; the
						// finally block's guards make the second close harmless.
						if (cursor != null && !cursor.isClosed()) {
							cursor.close();
						}
						if (db != null && db.isOpen()) {
							db.close();
						}
						showDepthQuestion(sWorkCatId);
						return true;
					}
				}
				if (cursor.getString(cursor.getColumnIndex("Labor_id2")) != null
						&& !cursor.getString(cursor.getColumnIndex("Labor_id2")).isEmpty()
						&& !cursor.getString(cursor.getColumnIndex("Labor_id2")).isEmpty()) {
					String sTemp = Globals.getSingleValueString(
							"SELECT Dtl_desc FROM OverRide_Dtl WHERE Hdr_id = " + Globals.addQuotes(
									cursor.getString(
											cursor.getColumnIndex("Labor_id2"))));
					if (Globals.isNullOrEmpty(sTemp)) {
						Globals.setPreferenceString(CONTEXT, "N", "Y", "Options");
						if (cursor != null && !cursor.isClosed()) {
							cursor.close();
						}
						if (db != null && db.isOpen()) {
							db.close();
						}
						showDepthQuestion(sWorkCatId);
						return true;
					}
				}
				if (cursor.getString(cursor.getColumnIndex("Labor_id3")) != null
						&& !cursor.getString(cursor.getColumnIndex("Labor_id3")).isEmpty()
						&& !cursor.getString(cursor.getColumnIndex("Labor_id3")).isEmpty()) {
					String sTemp = Globals.getSingleValueString(
							"SELECT Dtl_desc FROM OverRide_Dtl WHERE Hdr_id = " + Globals.addQuotes(
									cursor.getString(
											cursor.getColumnIndex("Labor_id3"))));
					if (Globals.isNullOrEmpty(sTemp)) {
						Globals.setPreferenceString(CONTEXT, "N", "Y", "Options");
						if (cursor != null && !cursor.isClosed()) {
							cursor.close();
						}
						if (db != null && db.isOpen()) {
							db.close();
						}
						showDepthQuestion(sWorkCatId);
						return true;
					}
				}
				if (cursor.getString(cursor.getColumnIndex("Labor_id4")) != null
						&& !cursor.getString(cursor.getColumnIndex("Labor_id4")).isEmpty()
						&& !cursor.getString(cursor.getColumnIndex("Labor_id4")).isEmpty()) {
					String sTemp = Globals.getSingleValueString(
							"SELECT Dtl_desc FROM OverRide_Dtl WHERE Hdr_id = " + Globals.addQuotes(
									cursor.getString(
											cursor.getColumnIndex("Labor_id4"))));
					if (Globals.isNullOrEmpty(sTemp)) {
						Globals.setPreferenceString(CONTEXT, "N", "Y", "Options");
						if (cursor != null && !cursor.isClosed()) {
							cursor.close();
						}
						if (db != null && db.isOpen()) {
							db.close();
						}
						showDepthQuestion(sWorkCatId);
						return true;
					}
				}
				cursor.moveToNext();
			}
			Globals.setPreferenceString(CONTEXT, "N", "N", "Options");
			return false;
		} catch (Exception e) {
			// An exception returns false, so the caller goes ahead with the time-out without
			// asking.
			e.printStackTrace();
			return false;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
	}

	// ---------------------------------------------------------------

	private void showDepthQuestion(String catId) {
		// Gathers the category and its non-empty labor IDs, in order labor_id to labor_id4, and
		// starts LaborOverride for a result.
		try {
			ArrayList<String> iWorkCats = new ArrayList<String>();
			ArrayList<String> iLaborID = new ArrayList<String>();

			if (catId.isEmpty()) {
				// An empty category takes the second element of the service's tilde list: "~3~7~"
				// splits into "", "3", "7", "", giving "3", the first listed category.
				iWorkCats
						.add(Globals
								.getSingleValueString("SELECT workcat_id FROM services WHERE service_id  = "
										+ Globals.addQuotes(sServiceID))
								.split("~", -1)[1]);
			} else {
				iWorkCats.add(catId);
			}

			// The category ID goes through Integer.parseInt, so a non-numeric ID throws, is caught
			// below, and LaborOverride is not started.
			if (!Globals.isNullOrEmpty(Globals
					.getSingleValueString("SELECT labor_id FROM workcat WHERE category_id = " +
							Integer.parseInt(iWorkCats.get(0)) + ";"))) {
				iLaborID.add(Globals
						.getSingleValueString("SELECT labor_id FROM workcat WHERE category_id = " +
								Integer.parseInt(iWorkCats.get(0)) + ";"));
			}
			if (!Globals.isNullOrEmpty(Globals
					.getSingleValueString("SELECT labor_id2 FROM workcat WHERE category_id = " +
							Integer.parseInt(iWorkCats.get(0)) + ";"))) {
				iLaborID.add(Globals
						.getSingleValueString("SELECT labor_id2 FROM workcat WHERE category_id = " +
								Integer.parseInt(iWorkCats.get(0)) + ";"));
			}
			if (!Globals.isNullOrEmpty(Globals
					.getSingleValueString("SELECT labor_id3 FROM workcat WHERE category_id = " +
							Integer.parseInt(iWorkCats.get(0)) + ";"))) {
				iLaborID.add(Globals
						.getSingleValueString("SELECT labor_id3 FROM workcat WHERE category_id = " +
								Integer.parseInt(iWorkCats.get(0)) + ";"));
			}
			if (!Globals.isNullOrEmpty(Globals
					.getSingleValueString("SELECT labor_id4 FROM workcat WHERE category_id = " +
							Integer.parseInt(iWorkCats.get(0)) + ";"))) {
				iLaborID.add(Globals
						.getSingleValueString("SELECT labor_id4 FROM workcat WHERE category_id = " +
								Integer.parseInt(iWorkCats.get(0)) + ";"));
			}
			// Lists go as ArrayList extras; the crew member sent is the TECH_ID preference, which
			// LaborOverride hands back as m_Crew.
			Intent i = new Intent(CONTEXT, LaborOverride.class);
			i.putExtra("m_WorkCats", iWorkCats);
			i.putExtra("m_LaborID", iLaborID);
			i.putExtra("m_Crew", Globals.getPreferenceString(CONTEXT, "TECH_ID", "CurrentWorkOrder"));
			startActivityForResult(i, DEPTHLABOROVERRIDE_RESULT); // DEPTHLABOROVERRIDE_RESULT = 50
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	// ---------------------------------------------------------------

	private class WorkCatsAdapter extends BaseAdapter {

		/**
		 * Inflater looked up once in the constructor and reused for every new row.
		 */
		private final LayoutInflater	mInflater;

		@SuppressWarnings("static-access")
		public WorkCatsAdapter() {
			// Cache the LayoutInflate to avoid asking for a new one each time.

			mInflater = (LayoutInflater) CONTEXT.getSystemService(CONTEXT.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * The number of items in the list is determined by the number of work categories.
		 * 
		 * @see android.widget.ListAdapter#getCount()
		 */
		public int getCount() {
			// Reads the field on each call, so the count follows the list that buildWorkCats
			// replaced it with.
			return workCatsList.size();
		}

		/**
		 * Always returns null; the click listener reads the work category list directly.
		 * 
		 * @see android.widget.ListAdapter#getItem(int)
		 */
		public Object getItem(int position) {
			return null;
		}

		/**
		 * Always returns 0.
		 * 
		 * @see android.widget.ListAdapter#getItemId(int)
		 */
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Make a view to hold each row.
		 * 
		 * @see android.widget.ListAdapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			// A ViewHolder keeps references to children views to avoid unnecessary calls

			ViewHolder holder;

			// When convertView is not null, we can reuse it directly, there is no need
			// to re-inflate it. We only inflate a new View when the convertView supplied
			// by ListView is null.
			if (convertView == null) {
				// Attached to parent only for layout parameters; the ListView adds the row itself.
				convertView = mInflater.inflate(R.layout.workcats_listview_items, parent, false);

				// Creates a ViewHolder and store references to the three children views
				// we want to bind data to.
				holder = new ViewHolder();
				holder.id = (TextView) convertView.findViewById(R.id.WorkCats_ID);
				holder.description = (TextView) convertView.findViewById(R.id.WorkCats_Description);
				holder.numberTimedIn = (TextView) convertView.findViewById(R.id.WorkCats_NumberTimedIn);
				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the TextViews.
				holder = (ViewHolder) convertView.getTag();
			}

			// A recycled row may have had its count hidden for Time Out or single-user mode, so
			// visibility is reset first.
			holder.numberTimedIn.setVisibility(View.VISIBLE);

			// Bind the data efficiently with the holder.

			HashMap<String, String> itemMap = (HashMap<String, String>) workCatsList.get(position);
			long numberTimedIn;
			// Admin time-ins store the service ID as the crewtime category, so the count uses the
			// service ID instead of the row's own ID.
			if (sWorkOrder.equals("0") && !sServiceID.equals(getString(R.string.shopTime))) {
				// get count of crewtime for this service_id not workcatid
				numberTimedIn = Globals
						.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM CrewTime WHERE wo_id = "
								+ Globals.addQuotes(sWorkOrder) + " AND category = " + Globals.addQuotes(sServiceID));
			} else {
				// Runs one COUNT query per row each time a row is drawn.
				numberTimedIn = Globals
						.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM CrewTime WHERE wo_id = "
								+ Globals.addQuotes(sWorkOrder) + " AND category = " + Globals.addQuotes(itemMap.get(WORKCAT_ID)));
			}

			holder.id.setText(itemMap.get(WORKCAT_ID));
			holder.description.setText(itemMap.get(WORKCAT_DESCRIPTION));

			// Counts are hidden on the Time Out row and in single-user mode.
			if (holder.description.getText().toString().equals(TIME_OUT) || Globals.gbSingle) {
				holder.numberTimedIn.setVisibility(View.GONE);
			} else {
				// For a count of 2 the text is a tab, "2", a space and the plural resource chosen
				// for quantity 2.
				holder.numberTimedIn.setText("\t" + numberTimedIn + " "
						+ res.getQuantityString(R.plurals.numberOfCrewMembers,
								(int) numberTimedIn));
			}

			return convertView;
		}

		/**
		 * Calls buildWorkCats first, which builds a new list and attaches a new adapter to lv, so
		 * this adapter is replaced; the super call then notifies this instance's observers.
		 */
		@Override
		public void notifyDataSetChanged() {
			// rebuild the list before refreshing
			buildWorkCats();
			super.notifyDataSetChanged();
		}

		/**
		 * Kept as the row view's tag so recycled rows skip the findViewById lookups.
		 */
		class ViewHolder {
			TextView	id;
			TextView	description;
			TextView	numberTimedIn;
		}
	}

}
