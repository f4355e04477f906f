/*
 * Lets a user pick a route from Route_Header and, after a confirmation, turns each customer row of
 * that route into a new local work order, then opens WOList. For each Route row, buildSnow writes
 * the customer's fields into the "CurrentWorkOrder" shared preferences, and buildNewWO reads them
 * back. It then picks an unused work order id, has fieldWOAdd insert the WorkOrders row, and
 * records a "W" transaction through addTrans. Those preferences are the state these methods share,
 * so each row must be written and committed before buildNewWO runs for it. addTrans also applies
 * other transaction types (crew time punches, remarks, PO number, service change, survey answers)
 * to local tables, and appends each transaction it accepts to two backup files.
 */
package com.telvodor.android;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * Route picker screen. Its list cursor and read handle live from onCreate to onDestroy, and
 * cHoldDateScheduled carries the next start time from one route build to the next while the
 * activity lives.
 */
public class Routes extends HSActivity {

	/**
	 * Applies one transaction of type asType to the local tables, then appends it to two backup
	 * files and, except for "Z" and "@", to trans. Returns false if any step throws, a
	 * one-time-in clock-in is refused or RemarksEntry finishes an admin clock-in.
	 */
	private boolean addTrans(String asType, String asField1, String asField2, String asField3, String asField4, String asField5, String asField6, 
			                 String asField7, String asField8, String asField9, String asField10, String asField11, boolean abForceOut, boolean bFromPause) {

		// Any exception from the database, preference or file helpers reaches the catch at the
		// end, which returns false. Steps already finished stay committed, because each step runs
		// in its own transaction.
		try {

			StringBuilder sSQL = new StringBuilder();

			// Work order and service id come from the current work order preferences, not from the
			// arguments, so crewtime and the R, O and B updates always target whichever work order
			// is current.
			String sWorkOrder  = Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder");
			String sServiceID  = Globals.getPreferenceString(CONTEXT, "SERVICE_ID", "CurrentWorkOrder");

			DBHelper dbHelper = new DBHelper(CONTEXT);
			SQLiteDatabase db;
			Cursor cursor;

			sSQL.setLength(0);

			// Type S is a crew time punch: asField2 is the crew id and asField3 is 'I' for in or
			// 'O' for out. Any other asField3 value skips every S step and reaches only the
			// backups and trans.
			if (asType.equals("S")) {

				if (asField3.equals("I")) {

					// One-time-in mode refuses a second clock-in. Any crewtime row for this crew
					// whose pause_flag is not 'P' counts as already in, and the method returns
					// false before writing anything. A forced punch skips both this check and the
					// remarks prompt below.
					if ((!abForceOut) && Globals.gsOneTimeIn.equals("Y")) {
						sSQL.setLength(0);
						sSQL.append("SELECT COUNT(*) FROM crewtime WHERE crew_id = " + Globals.addQuotes(asField2) + " AND pause_flag <> 'P';");
						if (Globals.getSingleValueLong(CONTEXT, sSQL.toString()) > 0) {
							sSQL.setLength(0);
							sSQL.append("SELECT employee_description FROM employees WHERE employee_id = " + Globals.addQuotes(asField2) + ";");
							return false;
						}
					}

					// Work order '0' is admin time. With the remarks option on, the punch goes to
					// RemarksEntry with all eleven fields in a one-element list, and this call
					// returns false without writing any table or backup.
					if (sWorkOrder.equals("0") && Globals.gbRemarksOpt && (!abForceOut)) {

						Intent ai = new Intent();
						ai.setClass(CONTEXT, RemarksEntry.class);
						ai.putExtra("Title", "Admin Time Reason");
						ai.putExtra("Text", Globals.getPreferenceString(CONTEXT, "FIELD_REMARKS", "CurrentWorkOrder"));
						ai.putExtra("From", "Times");
						ai.putExtra("Type", "Remarks");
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
						ai.putExtra("crewData", crewData);
						startActivity(ai);

						// RemarksEntry writes the time in with the reason typed there
						return false;
					}

					// Resuming from a pause keeps the caller's helper flag and adds no crewtime
					// row. Only a fresh clock-in recomputes asField9 and registers the crew
					// through addCrewTime.
					if (bFromPause == false) {
						// asField9 is the helper flag, and single mode always sets it to 'P'.
						if (Globals.gbSingle)
							asField9 = "P";
						else {
							// If there is no crew_rates row for this crew and service, the flag
							// becomes 'P'. It also becomes 'P' when rate and helper_rate parse to
							// the same number, e.g. "25.00" and "25".
							db = dbHelper.getReadableDatabase();
							sSQL.setLength(0);
							sSQL.append("SELECT * FROM crew_rates ");
							sSQL.append(" WHERE crew_id = " +  Globals.addQuotes(asField2));
							sSQL.append(" AND service_id = " + Globals.addQuotes(sServiceID) + ";");
							cursor = db.rawQuery(sSQL.toString(), null);
							if (!cursor.moveToFirst())
								asField9 = "P";
							else {
								if (cursor.getCount() == 0)
									asField9 = "P";
								else {
									if (Double.parseDouble(cursor.getString(cursor.getColumnIndex("rate"))) == Double.parseDouble(cursor.getString(cursor.getColumnIndex("helper_rate"))))
										asField9 = "P";
									else {
										// Only when the two rates differ is the crew's open 'I'
										// row in times for this work order consulted. Its
										// helper_flag is copied when it is 'P' or 'H'; otherwise
										// asField9 keeps the caller's value.
										cursor.close();
										db.close();
										db = dbHelper.getReadableDatabase();
										sSQL.setLength(0);
										sSQL.append("SELECT * FROM times ");
										sSQL.append(" WHERE crew_id = " + Globals.addQuotes(asField2));
										sSQL.append(" AND work_order = " + Globals.addQuotes(sWorkOrder));
										sSQL.append(" AND status_id = 'I';");
										cursor = db.rawQuery(sSQL.toString(), null);
										if (!cursor.moveToFirst())
											asField9 = "P";
										else {
											if (cursor.getCount() > 0) {
												if ((cursor.getString(cursor.getColumnIndex("helper_flag")).equals("P")) || (cursor.getString(cursor.getColumnIndex("helper_flag")).equals("H")))
													asField9 = cursor.getString(cursor.getColumnIndex("helper_flag"));
											}
										}
									}
								}
							}
							// Closes whichever cursor and handle the last lookup used; the
							// crew_rates pair was already closed before the times query.
							cursor.close();
							db.close();
						}

						Globals.addCrewTime(CONTEXT, sWorkOrder, asField2, asField6, asField5, sServiceID, asField9, Globals.gOwner);
					}

				} else if (asField3.equals("O")) {
					// Clocking out deletes the crew's crewtime rows for the current work order.
					// For admin time (asField1 '0') the delete is narrowed to rows whose
					// admin_type is the current service id, so rows for other admin types remain.
					if (bFromPause == false) {
						db = dbHelper.getWritableDatabase();
						db.beginTransaction();
						if (asField1.equals("0"))
							db.execSQL("DELETE FROM CrewTime WHERE wo_id = " + Globals.addQuotes(sWorkOrder) + " AND crew_id = " + Globals.addQuotes(asField2) + " AND admin_type = " + Globals.addQuotes(sServiceID) + ";");
						else
							db.delete("crewtime", "wo_id = " + Globals.addQuotes(sWorkOrder) + " AND crew_id = " + Globals.addQuotes(asField2), null);
						db.setTransactionSuccessful();
						db.endTransaction();
						db.close();
					}
				}

				// Both punch directions append a times row. asField1 is the work order, asField7
				// the scheduled time and asField5 the stamp, both passed through sFormatYYYY;
				// asField6 is the work category and asField9 the helper flag. lat and lon are
				// stored as 0.
				if (asField3.equals("I") || asField3.equals("O")) {						
					db = dbHelper.getWritableDatabase();
					db.beginTransaction();
					sSQL.setLength(0);
					sSQL.append("INSERT INTO times (work_order, datetime_scheduled, crew_id, status_id, datetime_stamp, work_category, helper_flag, previous_history, lat, lon) VALUES(");
					sSQL.append(Globals.addQuotes(asField1) + ", ");
					sSQL.append(Globals.addQuotes(Globals.sFormatYYYY(CONTEXT, asField7, true, true)) + ", ");
					sSQL.append(Globals.addQuotes(asField2) + ", ");
					sSQL.append(Globals.addQuotes(asField3) + ", ");
					sSQL.append(Globals.addQuotes(Globals.sFormatYYYY(CONTEXT, asField5, true, true)) + ", ");
					sSQL.append(Globals.addQuotes(asField6) + ", ");
					sSQL.append(Globals.addQuotes(asField9) + ", ");
					sSQL.append("'N', 0, 0);");
					db.execSQL(sSQL.toString());
					db.setTransactionSuccessful();
					db.endTransaction();
					db.close();
				}
			}

			else if (asType.equals("R")) {
				// Type R stores asField6 as the field remarks of the current work order.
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

			else if (asType.equals("O")) {
				// Type O stores asField4 as the PO number of the current work order.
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

			else if (asType.equals("B")) {

				// Type B switches the current work order to service asField4. The description is
				// looked up first so the table row and the preferences below get the same text.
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

				// Preferences are written after the table, so later calls read the new service id
				// as sServiceID.
				Globals.setPreferenceString(CONTEXT, "SERVICE_ID", asField4, "CurrentWorkOrder");
				Globals.setPreferenceString(CONTEXT, "SERVICE_DESCRIPTION", sDesc, "CurrentWorkOrder");

			}

			else if (asType.equals("T")) {
				// Type T deletes earlier T entries in trans that match on the raw first three
				// fields. Because T is not excluded below, this call's entry is then inserted in
				// their place.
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
			}

			// survey answers
			else if (asType.equals("@")) {
				// Survey answers go into Materials_Survey with asField1 to asField10 in column
				// order. asField11 reaches only the backup line.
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

			// Values for the backup files and trans go through sConvertBadChars, while the table
			// writes above used the raw arguments.
			String sField1  = Globals.sConvertBadChars(asField1);
			String sField2  = Globals.sConvertBadChars(asField2);
			String sField3  = Globals.sConvertBadChars(asField3);
			String sField4  = Globals.sConvertBadChars(asField4);
			String sField5  = Globals.sConvertBadChars(asField5);
			String sField6  = Globals.sConvertBadChars(asField6);
			String sField7  = Globals.sConvertBadChars(asField7);
			String sField8  = Globals.sConvertBadChars(asField8);
			String sField9  = Globals.sConvertBadChars(asField9);
			String sField10 = Globals.sConvertBadChars(asField10);
			String sField11 = Globals.sConvertBadChars(asField11);

			// append to the backup files
			sSQL.setLength(0);

			// Each backup line starts with a sequence number one past the trans row count, read
			// before this call inserts: with 4 rows the line begins with 5. The type and eleven
			// fields follow, tab-separated, and the line ends with CRLF.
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
			sSQL.append(sField11 + "\r\n");

			// The same line is appended to both files. Z and @ transactions are recorded only in
			// these files.
			Globals.saveDataToFile(CONTEXT, "transbackup.txt", sSQL.toString(), true);
			Log.v("saveDataToFile", "transbackup.txt");
			Globals.saveDataToFile(CONTEXT, "Completebackup.txt", sSQL.toString(), true);
			Log.v("saveDataToFile", "Completebackup.txt");

			// Z and @ are kept out of trans. Every other type, including W and X from buildNewWO,
			// is queued there.
			if (!(asType.equals("Z")) && !(asType.equals("@"))) {

				// save data in trans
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
				sSQL.append(Globals.addQuotes(sField11) + "); ");

				db.execSQL(sSQL.toString());
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();

			} 

			// true means the local steps, both backup appends and any trans insert all completed.
			return true;

		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Creates one work order from the CurrentWorkOrder preferences. It stores a new id as
	 * WORK_ORDER, inserts the row through fieldWOAdd and records a W transaction, plus an X
	 * transaction with the customer's name, address and phone when bFromWOAdd is set. bFromSnow
	 * means buildSnow has already set the scheduled time.
	 */
	private void buildNewWO(boolean bFromWOAdd, boolean bFromSnow) {
		try {
			BaseConversion clsConvert = new BaseConversion();
			// GregorianCalendar months count from zero, so this reference point is 1 February 2006
			// at local midnight.
			Calendar dateHold = new GregorianCalendar(2006, 1, 1, 0, 0, 0);
			Calendar nowDate = new GregorianCalendar();
			String sHold = "";
			boolean eof = false;

			// Fallback id, used only when base conversion fails: the WOCount extra plus one, a
			// dash and the service id, so "7" and "S1" give "8-S1". A missing or non-numeric
			// WOCount throws here, before any id or row is written.
			sHold = String.valueOf(Integer.parseInt(sWOCount) + 1) + "-" + Globals.getPreferenceString(CONTEXT, "SERVICE_ID", "CurrentWorkOrder");
			
			// work order id is base-62 seconds since the reference date plus owner prefix; step back a second until unused
			while (!eof) {
				// The id is the elapsed seconds in base 62, followed by the first three characters
				// of gOwner (all of it if shorter). Moving dateHold one second earlier makes the
				// difference one larger, giving the next candidate. The lookup is
				// case-insensitive, so an id that differs only in letter case counts as taken.
				if (!clsConvert.bDecimalToBase((nowDate.getTimeInMillis() / 1000) - (dateHold.getTimeInMillis() / 1000), 62))
					Globals.setPreferenceString(CONTEXT, "WORK_ORDER", sHold, "CurrentWorkOrder");
				else
					Globals.setPreferenceString(CONTEXT, "WORK_ORDER", String.valueOf(clsConvert.getResult()) + (Globals.gOwner.length() < 3 ? Globals.gOwner : Globals.gOwner.substring(0, 3)), "CurrentWorkOrder");

				if (Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM WorkOrders WHERE work_order = " + Globals.addQuotes(Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder")) + " COLLATE NOCASE") == 0)
					eof = true;
				else
					dateHold.add(Calendar.SECOND, -1);
			}

			// A manual work order is scheduled now, with SCHEDULED_TIME holding only HH:mm. A
			// route order keeps the time buildSnow wrote and gets job number FROMROUTE, replacing
			// the empty value buildSnow stored.
			if (!bFromSnow) {
				Globals.setPreferenceString(CONTEXT, "DATETIME_SCHEDULED", Globals.getCurrentDateTime(true, true), "CurrentWorkOrder");
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
				Globals.setPreferenceString(CONTEXT, "SCHEDULED_TIME", sdf.format(Globals.parseDate(Globals.getCurrentDateTime(true, true))), "CurrentWorkOrder");
			} else
				Globals.setPreferenceString(CONTEXT, "JOB_NUMBER", "FROMROUTE", "CurrentWorkOrder");

			// The WorkOrders row is inserted first, then the W transaction is queued; both read
			// the id just stored in WORK_ORDER.
			fieldWOAdd();
			// W carries the id, the service id, a creation stamp in field5, the formatted
			// scheduled time in field7, the office work order, the customer id and the job number.
			// The result of addTrans is not checked.
			addTrans("W", Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"),
					Globals.getPreferenceString(CONTEXT, "SERVICE_ID", "CurrentWorkOrder"), "", "", Globals.getCurrentDateTime(true, true),
					"", Globals.sFormatYYYY(CONTEXT, Globals.getPreferenceString(CONTEXT, "DATETIME_SCHEDULED", "CurrentWorkOrder"), true, true),
					"", Globals.getPreferenceString(CONTEXT, "OFFICE_WORK_ORDER", "CurrentWorkOrder"), Globals.getPreferenceString(CONTEXT, "CUST_ID", "CurrentWorkOrder"),
					Globals.getPreferenceString(CONTEXT, "JOB_NUMBER", "CurrentWorkOrder"), false, false);
			if (bFromWOAdd) {
				addTrans("X", Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"),
						Globals.getPreferenceString(CONTEXT, "FIRST_NAME", "CurrentWorkOrder"),
						Globals.getPreferenceString(CONTEXT, "ADDRESS1", "CurrentWorkOrder"),
						Globals.getPreferenceString(CONTEXT, "ADDRESS2", "CurrentWorkOrder"),
						Globals.getCurrentDateTime(true, true), Globals.getPreferenceString(CONTEXT, "CITY", "CurrentWorkOrder"),
						Globals.getPreferenceString(CONTEXT, "STATE", "CurrentWorkOrder"),
						Globals.getPreferenceString(CONTEXT, "ZIP_CODE", "CurrentWorkOrder"),
						Globals.getPreferenceString(CONTEXT, "PHONE", "CurrentWorkOrder"), "", "", false, false);
			}

			// G_SELECTED_DATE is set from the current date in milliseconds.
			Globals.setPreferenceLong(CONTEXT, "G_SELECTED_DATE", Globals.parseDate(Globals.getCurrentDateTime(false, false)).getTime(), "CurrentWorkOrder");

		}	 catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * WOCount arrives as a string extra and is only parsed later, in buildNewWO.
	 */
	private void getExtras(Intent intent) {
		sWOCount = intent.getStringExtra("WOCount");
	}

	/**
	 * The activity itself, used as the context for preferences, databases, dialogs and intents.
	 */
	private final Context CONTEXT = Routes.this;
	/**
	 * Read handle opened in onCreate for the route list cursor and closed in onDestroy.
	 */
	private SQLiteDatabase mDb;
	/**
	 * Route_Header rows. The click listener moves this cursor to the tapped position to read the
	 * route's id and name.
	 */
	private Cursor mCursor;
	private ListView lvRoutes;
	private Button btnCancel;
	/**
	 * Work order count from the launching intent; it feeds only the fallback id in buildNewWO.
	 */
	private String sWOCount;
	/**
	 * Next start time for routes built with gbRoutesStartNow. onCreate sets it to 2000-1-1, which
	 * buildSnow treats as not yet started. Each work order built pushes it forward, so a second
	 * route in the same session continues after the first.
	 */
	private Calendar cHoldDateScheduled;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.routes);
		setTitle("Routes");
		Globals.validateData(CONTEXT);

		// Extras are read before anything that can build a work order.
		getExtras(getIntent());

		// Views must be bound before the adapter and click listener are attached to lvRoutes
		// below.
		setupViews();

		DBHelper dbHelper = new DBHelper(this);
		mDb = dbHelper.getReadableDatabase();

		cHoldDateScheduled = Calendar.getInstance();
		cHoldDateScheduled.setTime(Globals.parseDate("2000-1-1"));

		StringBuilder sSQL = new StringBuilder();
		// route_id is aliased to _id because SimpleCursorAdapter needs a column with that name.
		// The two columns fill the ID and route name text views.
		String[] cols = new String[] { "_id", "route_name" };

		sSQL.setLength(0);
		sSQL.append(" SELECT route_id AS _id, route_name ");
		sSQL.append(" FROM Route_Header ");
		sSQL.append(" ORDER BY sort_order; ");
		mCursor = mDb.rawQuery(sSQL.toString(), null);

		// The activity takes over the cursor's deactivate and requery across its lifecycle.
		startManagingCursor(mCursor);

		SimpleCursorAdapter ca = new SimpleCursorAdapter(this, R.layout.routes_listview_items, mCursor, cols, new int[] {R.id.Routes_tvID, R.id.Routes_tvRouteName});
		ca.notifyDataSetChanged();
		lvRoutes.setAdapter(ca);

		lvRoutes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The shared cursor is positioned here and read again in the Yes handler, so the
				// route id taken there is the tapped row's.
				mCursor.moveToPosition(position);

				new AlertDialog.Builder(CONTEXT)
				.setTitle("Route Creation")
				.setMessage("This will create work orders for all the customers on Route " + (mCursor.getString(mCursor.getColumnIndex("route_name"))) + ".  Do you really want to do this?")
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						// Whatever buildSnow returns, the user is then sent to WOList. CLEAR_TOP
						// with SINGLE_TOP brings back an existing WOList instance and drops this
						// screen from the stack.
						if (!buildSnow(mCursor.getString(mCursor.getColumnIndex("_id")))) {

							Intent i = new Intent(CONTEXT, WOList.class);
							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivity(i);

						}

						Intent i = new Intent(CONTEXT, WOList.class);
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(i);

					}
				}
				)
				.setNegativeButton(getString(R.string.no), null)
				.show();

			}
		}
				);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the handle opened in onCreate if it is still open.
		if (mDb.isOpen())
			mDb.close();

	}

	private void setupViews() {
		lvRoutes = (ListView) findViewById(R.id.Routes_ListView);

		btnCancel = (Button) findViewById(R.id.Routes_btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// Cancel behaves like the back key.
				onBackPressed();

			}
		});

	}

	/**
	 * Builds a work order through buildNewWO for each Route row whose route_name equals the given
	 * value, in route_order. It returns false only when an exception escapes, and by then earlier
	 * rows may already be created. It returns true otherwise, including when no row matches.
	 */
	private boolean buildSnow(String sRouteName) {

		SQLiteDatabase db = new DBHelper(CONTEXT).getReadableDatabase();

		Cursor cursor = null;
		try {

			String sWhere = " WHERE route_name = " + Globals.addQuotes(sRouteName);

			cursor = db.rawQuery(" SELECT * FROM Route " + sWhere + " ORDER BY route_order;", null);

			if (cursor.moveToFirst()) {

				// cCheckDate is the 2000-1-1 sentinel. It is compared by year and day of year to
				// tell whether cHoldDateScheduled has been started yet.
				Calendar   cCheckDate = Calendar.getInstance();
				cCheckDate.setTime(Globals.parseDate("2000-1-1"));

				Calendar dSched = Calendar.getInstance();
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);	

				// Start-now mode schedules rows back to back from the current time, which is read
				// only on the first build in this activity. Otherwise every row is scheduled from
				// getCurrentDateTime(false, false), one minute apart.
				if (Globals.gbRoutesStartNow) {

					if (cCheckDate.get(Calendar.YEAR) == cHoldDateScheduled.get(Calendar.YEAR) && cCheckDate.get(Calendar.DAY_OF_YEAR) == cHoldDateScheduled.get(Calendar.DAY_OF_YEAR)) {

						String sSched = Globals.getCurrentDateTime(true, true);

						cHoldDateScheduled = Calendar.getInstance();
						cHoldDateScheduled.setTime(Globals.parseDate(sSched));
					}

				} else
					dSched.setTime(Globals.parseDate(Globals.getCurrentDateTime(false, false)));

				while(cursor.isAfterLast() == false) {		  

					// Preferences are cleared first, so no value from the previous row carries
					// over into this one.
					Globals.clear_preferences_currentWO(CONTEXT);
					SharedPreferences.Editor sp = CONTEXT.getSharedPreferences("CurrentWorkOrder", Context.MODE_PRIVATE).edit();

					// Each route column is copied to a preference key that fieldWOAdd reads back,
					// e.g. service_address to ADDRESS1 and peachtree_id to CUST_ID.
					sp.putString("DISPLAY_LINE", cursor.getString(cursor.getColumnIndex("WO_list_title")) + " - Route Created in Field");
					sp.putString("CUST_ID", cursor.getString(cursor.getColumnIndex("peachtree_id")));
					sp.putString("COMPANY", cursor.getString(cursor.getColumnIndex("company_name")));
					sp.putString("FIRST_NAME", cursor.getString(cursor.getColumnIndex("first_name")));
					sp.putString("LAST_NAME", cursor.getString(cursor.getColumnIndex("last_name")));
					sp.putString("ADDRESS1", cursor.getString(cursor.getColumnIndex("service_address")));
					sp.putString("ADDRESS2", cursor.getString(cursor.getColumnIndex("service_address_2")));
					sp.putString("CITY", cursor.getString(cursor.getColumnIndex("service_city")));
					sp.putString("STATE", cursor.getString(cursor.getColumnIndex("service_state")));
					sp.putString("ZIP_CODE", cursor.getString(cursor.getColumnIndex("service_zip_code")));
					sp.putString("PHONE", cursor.getString(cursor.getColumnIndex("phones")));
					sp.putString("SPECIAL_NEEDS", cursor.getString(cursor.getColumnIndex("special_needs")));
					sp.putString("INSTALL_DATE", cursor.getString(cursor.getColumnIndex("install_date")));
					sp.putString("PART_DISCOUNT", cursor.getString(cursor.getColumnIndex("part_discount")));
					sp.putString("LABOR_DISCOUNT", cursor.getString(cursor.getColumnIndex("labor_discount")));
					sp.putString("SERVICE_DESCRIPTION", Globals.getSingleValueString("SELECT service_desc FROM services WHERE service_id = " + Globals.addQuotes(cursor.getString(cursor.getColumnIndex("service_id")))));
					sp.putString("SERVICE_ID", cursor.getString(cursor.getColumnIndex("service_id")));

					String sHour = cursor.getString(cursor.getColumnIndex("length_requested"));
					// A non-numeric length_requested is stored in HOURS as "1".
					sp.putString("HOURS", Globals.isNumeric(sHour) ? sHour : "1");
					sp.putString("NOTES", cursor.getString(cursor.getColumnIndex("office_comments")));
					sp.putString("MAP_CODE", cursor.getString(cursor.getColumnIndex("map_code")));
					sp.putString("CONTACT_NOTE", cursor.getString(cursor.getColumnIndex("customer_notes")));
					sp.putString("SECURITY_NOTE", cursor.getString(cursor.getColumnIndex("security_notes")));
					sp.putString("TAX_FLAG", cursor.getString(cursor.getColumnIndex("tax_rate")));

					// The nineteen columns ud1 to ud19 are stored under the names getUDArrayName
					// returns for indexes 0 to 18.
					for (int i = 0; i < 19; i++)
					{
						sp.putString(Globals.getUDArrayName(i), cursor.getString(cursor.getColumnIndex("ud" + (i + 1))));
					}

					sp.putString("BALANCE", cursor.getString(cursor.getColumnIndex("balance")));
					sp.putString("PRICE_LEVEL", cursor.getString(cursor.getColumnIndex("price_level")));
					sp.putString("CONTACT_STATUS", cursor.getString(cursor.getColumnIndex("contact_status")));
					sp.putString("MANAGED_BY", cursor.getString(cursor.getColumnIndex("managed_by")));
					sp.putString("MAP_NUMBER", cursor.getString(cursor.getColumnIndex("map_number")));

					// In start-now mode each row starts where the previous one ended.
					// length_requested hours become minutes, so 1.5 moves the next start 90
					// minutes later. That value is parsed raw, so a non-numeric one throws here,
					// before commit, and the build ends with false.
					if (Globals.gbRoutesStartNow) {
						sp.putString("DATETIME_SCHEDULED", Globals.DATETIMESTAMP_FORMATTER.format(cHoldDateScheduled.getTime()));
						sp.putString("SCHEDULED_TIME", sdf.format(cHoldDateScheduled.getTime()));
						cHoldDateScheduled.add(java.util.Calendar.MINUTE, (int)(60 * Double.parseDouble(cursor.getString(cursor.getColumnIndex("length_requested")))));
					} else {
						// Otherwise consecutive rows are one minute apart, e.g. 08:00, 08:01,
						// 08:02.
						sp.putString("DATETIME_SCHEDULED", Globals.DATETIMESTAMP_FORMATTER.format(dSched.getTime()));
						sp.putString("SCHEDULED_TIME", sdf.format(dSched.getTime()));
					}

					sp.putString("JOB_NUMBER", "");
					sp.putString("PHASE", "");
					sp.putString("ACCTNUM", cursor.getString(cursor.getColumnIndex("AcctNum")));
					sp.putString("SCHEDULED_BY", Globals.gOwner);
					// commit writes synchronously, so buildNewWO below reads this row's values.
					sp.commit();

					// bFromSnow keeps the scheduled time set above, and bFromWOAdd false skips the
					// X transaction.
					buildNewWO(false, true);

					// dSched advances in both modes but is read only when start-now is off.
					dSched.add(java.util.Calendar.MINUTE, 1);		

					cursor.moveToNext();

				}

				return true;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}	finally {
			// Cleanup runs on every exit path, and an open transaction is ended before the handle
			// is closed.
			if (!(cursor.isClosed())) cursor.close();
			if (db.isOpen())
			{
				if(db.inTransaction()) db.endTransaction();
				db.close();
			}
		}

		return true;
	}

	/**
	 * Inserts the WorkOrders row for the current work order from the CurrentWorkOrder preferences,
	 * with status 'N' and tech_id set to gOwner. Exceptions are printed and not passed on, so
	 * buildNewWO goes on to record its W transaction either way.
	 */
	private void fieldWOAdd() {

		DBHelper dbHelper = new DBHelper(this);
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		try {		

			// Mostly a one-to-one copy of preference keys to columns, but a few names differ:
			// HOURS goes to length_requested, PRIORITY to notify_flag, BID_LINES to estimate_list
			// and DISPLAY_LINE to WO_list_title.
			ContentValues cv = new ContentValues();
			cv.put("work_order", Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"));
			cv.put("first_name", Globals.getPreferenceString(CONTEXT, "FIRST_NAME", "CurrentWorkOrder"));
			cv.put("service_address", Globals.getPreferenceString(CONTEXT, "ADDRESS1", "CurrentWorkOrder"));
			cv.put("service_address_2", Globals.getPreferenceString(CONTEXT, "ADDRESS2", "CurrentWorkOrder"));
			cv.put("service_city", Globals.getPreferenceString(CONTEXT, "CITY", "CurrentWorkOrder"));
			cv.put("service_state", Globals.getPreferenceString(CONTEXT, "STATE", "CurrentWorkOrder"));
			cv.put("service_zip_code", Globals.getPreferenceString(CONTEXT, "ZIP_CODE", "CurrentWorkOrder"));
			cv.put("phones", Globals.getPreferenceString(CONTEXT, "PHONE", "CurrentWorkOrder"));
			cv.put("map_code", Globals.getPreferenceString(CONTEXT, "MAP_CODE", "CurrentWorkOrder"));
			cv.put("service_id", Globals.getPreferenceString(CONTEXT, "SERVICE_ID", "CurrentWorkOrder"));
			cv.put("length_requested", Globals.getPreferenceString(CONTEXT, "HOURS", "CurrentWorkOrder"));
			cv.put("office_comments", Globals.getPreferenceString(CONTEXT, "NOTES", "CurrentWorkOrder"));
			cv.put("datetime_scheduled", Globals.getPreferenceString(CONTEXT, "DATETIME_SCHEDULED", "CurrentWorkOrder"));
			cv.put("last_name", Globals.getPreferenceString(CONTEXT, "LAST_NAME", "CurrentWorkOrder"));
			cv.put("company_name", Globals.getPreferenceString(CONTEXT, "COMPANY", "CurrentWorkOrder"));
			cv.put("time_scheduled", Globals.getPreferenceString(CONTEXT, "SCHEDULED_TIME", "CurrentWorkOrder"));
			cv.put("customer_notes", Globals.getPreferenceString(CONTEXT, "CONTACT_NOTE", "CurrentWorkOrder"));
			cv.put("security_notes", Globals.getPreferenceString(CONTEXT, "SECURITY_NOTE", "CurrentWorkOrder"));
			cv.put("notify_flag", Globals.getPreferenceString(CONTEXT, "PRIORITY", "CurrentWorkOrder"));
			cv.put("part_discount", Globals.getPreferenceString(CONTEXT, "PART_DISCOUNT", "CurrentWorkOrder"));
			cv.put("labor_discount", Globals.getPreferenceString(CONTEXT, "LABOR_DISCOUNT", "CurrentWorkOrder"));
			cv.put("tax_rate", Globals.getPreferenceString(CONTEXT, "TAX_FLAG", "CurrentWorkOrder"));
			cv.put("ud1", Globals.getPreferenceString(CONTEXT, "UDARRAY[0]", "CurrentWorkOrder"));
			cv.put("ud2", Globals.getPreferenceString(CONTEXT, "UDARRAY[1]", "CurrentWorkOrder"));
			cv.put("ud3", Globals.getPreferenceString(CONTEXT, "UDARRAY[2]", "CurrentWorkOrder"));
			cv.put("ud4", Globals.getPreferenceString(CONTEXT, "UDARRAY[3]", "CurrentWorkOrder"));
			cv.put("ud5", Globals.getPreferenceString(CONTEXT, "UDARRAY[4]", "CurrentWorkOrder"));
			cv.put("ud6", Globals.getPreferenceString(CONTEXT, "UDARRAY[5]", "CurrentWorkOrder"));
			cv.put("ud7", Globals.getPreferenceString(CONTEXT, "UDARRAY[6]", "CurrentWorkOrder"));
			cv.put("ud8", Globals.getPreferenceString(CONTEXT, "UDARRAY[7]", "CurrentWorkOrder"));
			cv.put("ud9", Globals.getPreferenceString(CONTEXT, "UDARRAY[8]", "CurrentWorkOrder"));
			cv.put("ud10", Globals.getPreferenceString(CONTEXT, "UDARRAY[9]", "CurrentWorkOrder"));
			cv.put("ud11", Globals.getPreferenceString(CONTEXT, "UDARRAY[10]", "CurrentWorkOrder"));
			cv.put("ud12", Globals.getPreferenceString(CONTEXT, "UDARRAY[11]", "CurrentWorkOrder"));
			cv.put("ud13", Globals.getPreferenceString(CONTEXT, "UDARRAY[12]", "CurrentWorkOrder"));
			cv.put("ud14", Globals.getPreferenceString(CONTEXT, "UDARRAY[13]", "CurrentWorkOrder"));
			cv.put("ud15", Globals.getPreferenceString(CONTEXT, "UDARRAY[14]", "CurrentWorkOrder"));
			cv.put("ud16", Globals.getPreferenceString(CONTEXT, "UDARRAY[15]", "CurrentWorkOrder"));
			cv.put("ud17", Globals.getPreferenceString(CONTEXT, "UDARRAY[16]", "CurrentWorkOrder"));
			cv.put("ud18", Globals.getPreferenceString(CONTEXT, "UDARRAY[17]", "CurrentWorkOrder"));
			cv.put("ud19", Globals.getPreferenceString(CONTEXT, "UDARRAY[18]", "CurrentWorkOrder"));
			cv.put("service_description", Globals.getPreferenceString(CONTEXT, "SERVICE_DESCRIPTION", "CurrentWorkOrder"));
			cv.put("estimate_list", Globals.getPreferenceString(CONTEXT, "BID_LINES", "CurrentWorkOrder"));
			cv.put("peachtree_id", Globals.getPreferenceString(CONTEXT, "CUST_ID", "CurrentWorkOrder"));
			cv.put("balance", Globals.getPreferenceString(CONTEXT, "BALANCE", "CurrentWorkOrder"));
			cv.put("history", Globals.getPreferenceString(CONTEXT, "HISTORY_LINES", "CurrentWorkOrder"));
			cv.put("status", "N");
			cv.put("field_remarks", Globals.getPreferenceString(CONTEXT, "FIELD_REMARKS", "CurrentWorkOrder")); 
			cv.put("est_remarks", Globals.getPreferenceString(CONTEXT, "ESTIMATE_REMARKS", "CurrentWorkOrder"));
			cv.put("price_level", Globals.getPreferenceString(CONTEXT, "PRICE_LEVEL", "CurrentWorkOrder"));
			cv.put("po_number", Globals.getPreferenceString(CONTEXT, "PO_NUMBER", "CurrentWorkOrder"));
			cv.put("contact_status", Globals.getPreferenceString(CONTEXT, "CONTACT_STATUS", "CurrentWorkOrder"));
			cv.put("install_date", Globals.getPreferenceString(CONTEXT, "INSTALL_DATE", "CurrentWorkOrder"));
			cv.put("managed_by", Globals.getPreferenceString(CONTEXT, "MANAGED_BY", "CurrentWorkOrder"));
			cv.put("WO_list_title", Globals.getPreferenceString(CONTEXT, "DISPLAY_LINE", "CurrentWorkOrder"));
			cv.put("associated_files", Globals.getPreferenceString(CONTEXT, "ASSOCIATED_FILES", "CurrentWorkOrder")); 
			cv.put("dispatch_time", Globals.getPreferenceString(CONTEXT, "DISPATCH_TIME", "CurrentWorkOrder")); 
			cv.put("arrive_time", Globals.getPreferenceString(CONTEXT, "ARRIVE_TIME", "CurrentWorkOrder")); 
			cv.put("diagnostic_time", Globals.getPreferenceString(CONTEXT, "DIAG_TIME", "CurrentWorkOrder")); 
			cv.put("timegrid_index", Globals.getPreferenceString(CONTEXT, "TIMEGRID_INDEX", "CurrentWorkOrder")); 
			cv.put("office_work_order", Globals.getPreferenceString(CONTEXT, "OFFICE_WORK_ORDER", "CurrentWorkOrder")); 
			cv.put("map_number", Globals.getPreferenceString(CONTEXT, "MAP_NUMBER", "CurrentWorkOrder")); 
			cv.put("special_needs", Globals.getPreferenceString(CONTEXT, "SPECIAL_NEEDS", "CurrentWorkOrder")); 
			cv.put("tech_id", Globals.gOwner); 
			cv.put("job_number", Globals.getPreferenceString(CONTEXT, "JOB_NUMBER", "CurrentWorkOrder")); 
			cv.put("AcctNum", Globals.getPreferenceString(CONTEXT, "ACCTNUM", "CurrentWorkOrder")); 
			cv.put("lat", Globals.getPreferenceString(CONTEXT, "LAT", "CurrentWorkOrder")); 
			cv.put("lon", Globals.getPreferenceString(CONTEXT, "LON", "CurrentWorkOrder")); 
			// The service colour is read through the same open handle, before the insert.
			cv.put("service_color", 
					Globals.getSingleValueString("SELECT color_value FROM services WHERE service_id = " + Globals.addQuotes(Globals.getPreferenceString(CONTEXT, "SERVICE_ID", 
							"CurrentWorkOrder")), db));

			// The transaction wraps only the insert. setTransactionSuccessful makes the
			// endTransaction in finally commit it; an exception before that point rolls it back
			// there.
			db.beginTransaction();
			db.insert("WorkOrders", null, cv);
			Log.v("fieldWOAdd", "OK!");
			db.setTransactionSuccessful();

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (db.isOpen())
			{
				if(db.inTransaction()) db.endTransaction();
				db.close();
			}
		}
	}
}
