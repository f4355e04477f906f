/*
 * Lets a user type an office work order number to create a work order in the field, or leave it
 * blank to go pick or enter a customer first. With a number, the Next handler resets the
 * CurrentWorkOrder preferences and fills a few of them, then calls buildNewWO. buildNewWO finds an
 * unused local work order id, has fieldWOAdd insert a WorkOrders row from those preferences, and
 * records the creation through addTrans. addTrans makes the database change for its transaction
 * type, appends a tab-separated line to two backup files and, for most types, stores a trans row.
 * Because all of these steps share the CurrentWorkOrder preference set, each preference write must
 * come before the reads that depend on it.
 */
package com.telvodor.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class WorkOrderNumber extends HSActivity {
	/**
	 * Alias for this, so the anonymous listeners below can pass the activity where a Context is
	 * needed; inside them, this means the listener.
	 */
	private final WorkOrderNumber CONTEXT = this;

	/**
	 * Copied from the launching intent's extras in getExtras and passed on unchanged to whichever
	 * screen Next opens; sWOCount must parse as an integer for buildNewWO's fallback id.
	 */
	private String sServiceID, sServiceDesc, sWOCount;

	private EditText etWONum;

	private Button btnBack, btnNext;

	/**
	 * The contact refresh task, if one was started; it is handed across configuration changes
	 * through onRetainNonConfigurationInstance and reattached in onCreate.
	 */
	private RefreshContacts refreshContacts = null;
	private ProgressDialog rcDialog;

	private boolean addTrans(String asType, String asField1, String asField2,
			String asField3, String asField4, String asField5, String asField6,
			String asField7, String asField8, String asField9,
			String asField10, String asField11, boolean abForceOut,
			boolean bFromPause) {
		try {
			StringBuilder sSQL = new StringBuilder();

			// Both values come from the CurrentWorkOrder preferences, so callers must set
			// WORK_ORDER and SERVICE_ID before calling; this local sServiceID hides the field
			// filled from the intent.
			String sWorkOrder = Globals.getPreferenceString(CONTEXT,
					"WORK_ORDER", "CurrentWorkOrder");
			String sServiceID = Globals.getPreferenceString(CONTEXT,
					"SERVICE_ID", "CurrentWorkOrder");

			SQLiteDatabase mDb;

			DBHelper mDbHelper = new DBHelper(CONTEXT);

			Cursor mCursor;
			sSQL.setLength(0);

			/**
			 * S - Time
			 */
			if (asType.equals("S")) {
				/*
				 * Time In
				 */
				if (asField3.equals("I")) {
					// A forced clock-out skips both the one-time-in check and the admin remarks
					// prompt.
					if (!abForceOut) {
						// When one-time-in is on, a crew member who already has any crewtime row
						// whose pause_flag is not 'P' is refused: the method returns false before
						// any table, backup file or trans row is written.
						if (Globals.gsOneTimeIn.equals("Y")) {
							sSQL.setLength(0);
							sSQL.append("SELECT COUNT(*) FROM crewtime "
									+ "WHERE crew_id = "
									+ Globals.addQuotes(asField2)
									+ " AND pause_flag <> 'P';");
							long lHold = Globals.getSingleValueLong(CONTEXT,
									sSQL.toString());
							if (lHold > 0) {
								sSQL.setLength(0);
								sSQL.append("SELECT employee_description "
										+ "FROM employees WHERE employee_id = "
										+ Globals.addQuotes(asField2) + ";");
								return false;
							}
						}
					}

					// Work order "0" marks admin time; with remarks enabled, the reason is taken
					// from Globals.gsEntry into field11, which is left blank when that entry is
					// blank or reads ENTRY CANCELLED.
					if (sWorkOrder.equals("0") && Globals.gbRemarksOpt
							&& !abForceOut) {
						Intent i = new Intent();
						i.setClass(CONTEXT, RemarksEntry.class);
						i.putExtra("Title", "Admin Time Reason");

						i.putExtra("Text", Globals.getPreferenceString(CONTEXT,
								"FIELD_REMARKS", "CurrentWorkOrder"));
						i.putExtra("From", "Times");
						i.putExtra("Type", "Remarks");

						startActivity(i);
						if (Globals.gsEntry.equals("ENTRY CANCELLED")
								|| Globals.gsEntry.trim().equals("")) {
							asField11 = "";
						} else {
							asField11 = Globals.gsEntry;
						}
					}
					// When resuming from a pause, no helper flag is worked out and no crewtime row
					// is added, but the times row below is still inserted.
					if (!bFromPause) {
						// Helper flag rules: single mode, no crew_rates row for this crew and
						// service, or equal rate and helper_rate all give "P". Otherwise the flag
						// is copied from an open 'I' times row for this crew and work order when
						// that row holds P or H. Example: rate "25.00" and helper_rate "25" parse
						// to the same double, so the flag is "P".
						if (Globals.gbSingle) {
							asField9 = "P";
						} else {
							mDb = mDbHelper.getReadableDatabase();
							sSQL.setLength(0);
							sSQL.append("SELECT * FROM crew_rates ");
							sSQL.append(" WHERE crew_id = "
									+ Globals.addQuotes(asField2));
							sSQL.append(" AND service_id = "
									+ Globals.addQuotes(sServiceID) + ";");

							mCursor = mDb.rawQuery(sSQL.toString(), null);
							if (!mCursor.moveToFirst()) {
								asField9 = "P";
							} else {
								if (mCursor.getCount() == 0) {
									asField9 = "P";
								} else if (Double
										.parseDouble(mCursor.getString(mCursor
												.getColumnIndex("rate"))) == Double
										.parseDouble(mCursor.getString(mCursor
												.getColumnIndex("helper_rate")))) {
									asField9 = "P";
								} else {
									// The rates cursor and database are closed before reopening
									// for the times query, so the close after this block only
									// closes the second cursor.
									mCursor.close();
									mDb.close();
									mDb = mDbHelper.getReadableDatabase();
									sSQL.setLength(0);
									sSQL.append("SELECT * FROM times ");
									sSQL.append(" WHERE crew_id = "
											+ Globals.addQuotes(asField2));
									sSQL.append(" AND work_order = "
											+ Globals.addQuotes(sWorkOrder));
									sSQL.append(" AND status_id = 'I';");
									mCursor = mDb.rawQuery(sSQL.toString(),
											null);
									if (!mCursor.moveToFirst()) {
										asField9 = "P";
									} else if (mCursor.getCount() > 0) {

										if (mCursor
												.getString(mCursor
														.getColumnIndex("helper_flag"))
												.equals("P")
												|| mCursor
														.getString(mCursor
																.getColumnIndex("helper_flag"))
														.equals("H")) {
											asField9 = mCursor
													.getString(mCursor
															.getColumnIndex("helper_flag"));
										}
									}
								}
							}
							mCursor.close();
							mDb.close();
						}

						// Records the crew member as currently on this work order, using the
						// helper flag chosen above; it runs for a time-in from any branch that did
						// not return early.
						Globals.addCrewTime(CONTEXT, sWorkOrder, asField2,
								asField6, asField5, sServiceID, asField9,
								Globals.gOwner);
					}

				} else if (asField3.equals("O")) {
					// On time-out, removes the crew member's crewtime rows inside a transaction.
					// For admin time (field1 "0") only rows whose admin_type matches the current
					// service are removed; otherwise every row for this crew on the work order is
					// removed.
					if (!bFromPause) {
						mDb = mDbHelper.getWritableDatabase();

						mDb.beginTransaction();

						if (asField1.equals("0")) {
							mDb.execSQL("DELETE FROM crewtime "
									+ "WHERE wo_id = "
									+ Globals.addQuotes(sWorkOrder)
									+ " AND crew_id = "
									+ Globals.addQuotes(asField2)
									+ " AND admin_type = "
									+ Globals.addQuotes(sServiceID) + ";");

						} else {
							mDb.delete("crewtime", "wo_id = "
									+ Globals.addQuotes(sWorkOrder)
									+ " AND crew_id = "
									+ Globals.addQuotes(asField2), null);
						}

						mDb.setTransactionSuccessful();
						mDb.endTransaction();
						mDb.close();
					}
				}

				// Both time-in and time-out leave a times row. The scheduled and stamp times are
				// reformatted by sFormatYYYY; previous_history is fixed at 'N' and lat and lon at
				// 0.
				if (asField3.equals("I") || asField3.equals("O")) {
					mDb = mDbHelper.getWritableDatabase();

					mDb.beginTransaction();

					sSQL.setLength(0);
					sSQL.append("INSERT INTO times (work_order, datetime_scheduled, crew_id, ");
					sSQL.append("status_id, datetime_stamp, work_category, helper_flag, previous_history, "
							+ "lat, lon) VALUES(");
					// Values must follow the column list order: field1 is work_order, field7 is
					// datetime_scheduled, field2 is crew_id, field3 is status_id, field5 is
					// datetime_stamp, field6 is work_category and field9 is helper_flag.
					sSQL.append(Globals.addQuotes(asField1) + ", ");
					sSQL.append(Globals.addQuotes(Globals.sFormatYYYY(CONTEXT,
							asField7, true, true)) + ", ");
					sSQL.append(Globals.addQuotes(asField2) + ", ");
					sSQL.append(Globals.addQuotes(asField3) + ", ");
					sSQL.append(Globals.addQuotes(Globals.sFormatYYYY(CONTEXT,
							asField5, true, true)) + ", ");
					sSQL.append(Globals.addQuotes(asField6) + ", ");
					sSQL.append(Globals.addQuotes(asField9)
							+ ", 'N', 0, 0);");

					mDb.execSQL(sSQL.toString());

					mDb.setTransactionSuccessful();
					mDb.endTransaction();
					mDb.close();
				}
			}
			/**
			 * R - Remarks change
			 */
			else if (asType.equals("R")) {
				// R sets the current work order's field_remarks from field6.
				mDb = mDbHelper.getWritableDatabase();

				mDb.beginTransaction();

				sSQL.setLength(0);
				sSQL.append("UPDATE WorkOrders SET field_remarks = "
						+ Globals.addQuotes(asField6));
				sSQL.append(" WHERE work_order = "
						+ Globals.addQuotes(sWorkOrder) + ";");
				mDb.execSQL(sSQL.toString());
				mDb.setTransactionSuccessful();
				mDb.endTransaction();
				mDb.close();
			}
			/**
			 * O - PO Number change
			 */
			else if (asType.equals("O")) {
				// O sets the current work order's po_number from field4.
				mDb = mDbHelper.getWritableDatabase();

				mDb.beginTransaction();

				sSQL.setLength(0);
				sSQL.append("UPDATE WorkOrders SET po_number = "
						+ Globals.addQuotes(asField4));
				sSQL.append(" WHERE work_order = "
						+ Globals.addQuotes(sWorkOrder) + ";");

				mDb.execSQL(sSQL.toString());
				mDb.setTransactionSuccessful();
				mDb.endTransaction();
				mDb.close();
			}
			/**
			 * B - Service Code change
			 */
			else if (asType.equals("B")) {
				// B switches the current work order to the service id in field4 and copies that
				// service's description from the services table into the row.
				String sDesc = Globals
						.getSingleValueString("SELECT service_desc FROM services WHERE service_id = "
								+ Globals.addQuotes(asField4));
				mDb = mDbHelper.getWritableDatabase();

				mDb.beginTransaction();

				sSQL.setLength(0);
				sSQL.append("UPDATE WorkOrders SET service_id = "
						+ Globals.addQuotes(asField4));
				sSQL.append(" , service_description = "
						+ Globals.addQuotes(sDesc));
				sSQL.append(" WHERE work_order = "
						+ Globals.addQuotes(sWorkOrder) + ";");

				mDb.execSQL(sSQL.toString());
				mDb.setTransactionSuccessful();
				mDb.endTransaction();
				mDb.close();

				// The preferences are updated after the row, so later reads of SERVICE_ID,
				// including addTrans's own on its next call, see the new service.
				Globals.setPreferenceString(CONTEXT, "SERVICE_ID", asField4,
						"CurrentWorkOrder");
				Globals.setPreferenceString(CONTEXT, "SERVICE_DESCRIPTION",
						sDesc, "CurrentWorkOrder");
			}
			/**
			 * T - removes earlier 'T' transactions with the same fields
			 */
			else if (asType.equals("T")) {
				// Before the new T row is added at the end of this method, older T rows with the
				// same first three fields are deleted, leaving only the newest one for that key.
				mDb = mDbHelper.getWritableDatabase();

				mDb.beginTransaction();

				sSQL.setLength(0);
				sSQL.append("DELETE FROM trans WHERE transtype = 'T' ");
				sSQL.append(" AND field1 = " + Globals.addQuotes(asField1));
				sSQL.append(" AND field2 = " + Globals.addQuotes(asField2));
				sSQL.append(" AND field3 = " + Globals.addQuotes(asField3)
						+ ";");

				mDb.execSQL(sSQL.toString());
				mDb.setTransactionSuccessful();
				mDb.endTransaction();
				mDb.close();
			} else if (asType.equals("@")) {
				// @ stores a survey answer straight into Materials_Survey with field1 to field10
				// in column order; it is written to the backups below but gets no trans row.
				mDb = mDbHelper.getWritableDatabase();

				mDb.beginTransaction();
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
				mDb.execSQL(sSQL.toString());
				mDb.setTransactionSuccessful();
				mDb.endTransaction();
				mDb.close();
			}

			// Every field passes through sConvertBadChars before it goes to the backup line and
			// the trans insert; fields 9 and 11 are reassigned in place, so the converted values
			// replace the parameters from here on.
			String sField1 = Globals.sConvertBadChars(asField1);
			String sField2 = Globals.sConvertBadChars(asField2);
			String sField3 = Globals.sConvertBadChars(asField3);
			String sField4 = Globals.sConvertBadChars(asField4);
			String sField5 = Globals.sConvertBadChars(asField5);
			String sField6 = Globals.sConvertBadChars(asField6);
			String sField7 = Globals.sConvertBadChars(asField7);
			String sField8 = Globals.sConvertBadChars(asField8);
			asField9 = Globals.sConvertBadChars(asField9);
			String sField10 = Globals.sConvertBadChars(asField10);
			asField11 = Globals.sConvertBadChars(asField11);

			sSQL.setLength(0);

			// The backup line starts with a sequence number equal to the trans row count plus one,
			// read before this call's own insert; an empty table gives 1. Thirteen tab-separated
			// values follow, and the line ends with CRLF.
			sSQL.append(String.valueOf(Globals
					.getSingleValueLong(CONTEXT,
							"SELECT COUNT(*) FROM trans") + 1) + "\t");
			sSQL.append(asType + "\t");
			sSQL.append(sField1 + "\t");
			sSQL.append(sField2 + "\t");
			sSQL.append(sField3 + "\t");
			sSQL.append(sField4 + "\t");
			sSQL.append(sField5 + "\t");
			sSQL.append(sField6 + "\t");
			sSQL.append(sField7 + "\t");
			sSQL.append(sField8 + "\t");
			sSQL.append(asField9 + "\t");
			sSQL.append(sField10 + "\t");
			sSQL.append(asField11 + "\r\n");

			// The same line is appended to two files; the final argument true is passed for both
			// writes.
			Globals.saveDataToFile(CONTEXT, "transbackup.txt", sSQL
					.toString(), true);
			Log.v("saveDataToFile", "transbackup.txt");

			Globals.saveDataToFile(CONTEXT, "Completebackup.txt", sSQL
					.toString(), true);
			Log.v("saveDataToFile", "Completebackup.txt");

			// Z and @ stop after the backups, with no trans row.
			if (asType.equals("Z")
					|| asType.equals("@")) {
				return true;
			}

			// Every other type, including W and X, which have no branch above, is recorded as a
			// trans row using the converted field values.
			mDb = mDbHelper.getWritableDatabase();

			mDb.beginTransaction();

			sSQL.setLength(0);
			sSQL.append("INSERT INTO trans(transtype, field1, field2, field3, field4, field5, ");
			sSQL.append("field6, field7, field8, field9, field10, field11) VALUES(");
			sSQL.append(Globals.addQuotes(asType) + ", ");
			sSQL.append(Globals.addQuotes(sField1) + ", ");
			sSQL.append(Globals.addQuotes(sField2) + ", ");
			sSQL.append(Globals.addQuotes(sField3) + ", ");
			sSQL.append(Globals.addQuotes(sField4) + ", ");
			sSQL.append(Globals.addQuotes(sField5) + ", ");
			sSQL.append(Globals.addQuotes(sField6) + ", ");
			sSQL.append(Globals.addQuotes(sField7) + ", ");
			sSQL.append(Globals.addQuotes(sField8) + ", ");
			sSQL.append(Globals.addQuotes(asField9) + ", ");
			sSQL.append(Globals.addQuotes(sField10) + ", ");
			sSQL.append(Globals.addQuotes(asField11) + "); ");

			mDb.execSQL(sSQL.toString());
			mDb.setTransactionSuccessful();
			mDb.endTransaction();
			mDb.close();

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Creates a new local work order from the CurrentWorkOrder preferences. bFromWOAdd also
	 * records an X transaction with the customer's name and address. bFromSnow marks the job as
	 * FROMROUTE instead of setting the scheduled date and time.
	 */
	private void buildNewWO(boolean bFromWOAdd, boolean bFromSnow) {
		try {
			BaseConversion clsConvert = new BaseConversion();
			// The id is based on the seconds elapsed since this fixed base; the month argument 1
			// means February because Calendar months count from 0.
			Calendar dateHold = new GregorianCalendar(2006, 1, 1, 0, 0, 0);
			Calendar nowDate = new GregorianCalendar();

			long lSeconds;
			String sHold = "";
			boolean eof = false;

			// Fallback id, used when the base conversion reports failure: the work order count
			// plus one, then the service id. Example: WOCount "4" and SERVICE_ID "HVAC" give
			// "5-HVAC". If WOCount is not numeric, the exception skips the whole method.
			sHold = String.valueOf(Integer.parseInt(this.sWOCount) + 1) + "-"
					+ Globals.getPreferenceString(CONTEXT, "SERVICE_ID",
							"CurrentWorkOrder");

			// Retries until the WORK_ORDER preference names an id that no WorkOrders row uses.
			// Each collision moves the base back one second, which raises lSeconds by one and
			// yields a different converted id.
			while (!eof) {
				lSeconds = (nowDate.getTimeInMillis() / 1000)
						- (dateHold.getTimeInMillis() / 1000);
				if (!clsConvert.bDecimalToBase(lSeconds, 62)) {
					Globals.setPreferenceString(CONTEXT, "WORK_ORDER", sHold,
							"CurrentWorkOrder");
				} else {
					// The converted seconds value is followed by at most the first three
					// characters of the owner. Example: owner "JSMITH" adds "JSM", while an owner
					// of "AB" is added whole.
					Globals.setPreferenceString(
							CONTEXT,
							"WORK_ORDER",
							clsConvert.getResult()
									+ (Globals.gOwner.length() < 3 ? Globals.gOwner
											: Globals.gOwner.substring(0, 3)),
							"CurrentWorkOrder");
				}

				if (Globals
						.getSingleValueLong(
								CONTEXT,
								"SELECT COUNT(*) FROM WorkOrders WHERE work_order = "
										+ Globals
												.addQuotes(Globals
														.getPreferenceString(
																CONTEXT,
																"WORK_ORDER",
																"CurrentWorkOrder"))) != 0) {
					dateHold.add(Calendar.SECOND, -1);
					eof = false;
				} else {
					eof = true;
				}
			}

			// The scheduled date-time and its HH:mm part are both taken from the current time and
			// stored as preferences for fieldWOAdd to read.
			if (!bFromSnow) {
				Globals.setPreferenceString(CONTEXT, "DATETIME_SCHEDULED",
						Globals.getCurrentDateTime(true, true),
						"CurrentWorkOrder");

				SimpleDateFormat sdf = new SimpleDateFormat(
						"HH:mm", Locale.US);

				Globals.setPreferenceString(
						CONTEXT,
						"SCHEDULED_TIME",
						sdf.format(Globals.parseDate(Globals.getCurrentDateTime(
								true, true))), "CurrentWorkOrder");
			} else {
				Globals.setPreferenceString(CONTEXT, "JOB_NUMBER", "FROMROUTE",
						"CurrentWorkOrder");
			}

			// Every preference fieldWOAdd reads must be set before it runs, because it builds the
			// row only from the preference set.
			Globals.setPreferenceString(CONTEXT, "SCHEDULED_BY",
					Globals.gOwner, "CurrentWorkOrder");

			fieldWOAdd();

			// W has no branch in addTrans, so this only writes the backups and a trans row: field1
			// is the new id, field2 is the service, field5 is the creation time, field7 is the
			// scheduled time, field9 is the office number, field10 is the customer id and field11
			// is the job number.
			addTrans(
					"W",
					Globals.getPreferenceString(CONTEXT, "WORK_ORDER",
							"CurrentWorkOrder"),
					Globals.getPreferenceString(CONTEXT, "SERVICE_ID",
							"CurrentWorkOrder"),
					"",
					"",
					Globals.getCurrentDateTime(true, true),
					"",
					Globals.sFormatYYYY(CONTEXT, Globals.getPreferenceString(
							CONTEXT, "DATETIME_SCHEDULED", "CurrentWorkOrder"),
							true, true),
					"",
					Globals.getPreferenceString(CONTEXT,
							"OFFICE_WORK_ORDER", "CurrentWorkOrder"),
					Globals.getPreferenceString(CONTEXT, "CUST_ID",
							"CurrentWorkOrder"),
					Globals.getPreferenceString(CONTEXT, "JOB_NUMBER",
							"CurrentWorkOrder"), false, false);

			if (bFromWOAdd) {
				addTrans(
						"X",
						Globals.getPreferenceString(CONTEXT, "WORK_ORDER",
								"CurrentWorkOrder"),
						Globals.getPreferenceString(CONTEXT, "FIRST_NAME",
								"CurrentWorkOrder"),
						Globals.getPreferenceString(CONTEXT, "ADDRESS1",
								"CurrentWorkOrder"),
						Globals.getPreferenceString(CONTEXT, "ADDRESS2",
								"CurrentWorkOrder"),
						Globals.getCurrentDateTime(true, true),
						Globals.getPreferenceString(CONTEXT, "CITY",
								"CurrentWorkOrder"),
						Globals.getPreferenceString(CONTEXT, "STATE",
								"CurrentWorkOrder"),
						Globals.getPreferenceString(CONTEXT, "ZIP_CODE",
								"CurrentWorkOrder"),
						Globals.getPreferenceString(CONTEXT, "PHONE",
								"CurrentWorkOrder"), "", "", false, false);
			}

			// Stores the current date's epoch milliseconds, parsed from getCurrentDateTime(false,
			// false).
			Globals.setPreferenceLong(CONTEXT,
					"G_SELECTED_DATE",
					Globals.parseDate(Globals.getCurrentDateTime(false, false))
							.getTime(), "CurrentWorkOrder");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a WorkOrders row almost entirely from CurrentWorkOrder preferences. Status is fixed
	 * at "N", tech_id is the owner, and service_color is looked up for the current service using
	 * the same open database.
	 */
	private void fieldWOAdd() {
		DBHelper mDbHelper = new DBHelper(this);
		SQLiteDatabase mDb = mDbHelper.getWritableDatabase();

		try {
			ContentValues cv = new ContentValues();

			cv.put("work_order", Globals.getPreferenceString(CONTEXT,
					"WORK_ORDER", "CurrentWorkOrder"));
			cv.put("first_name", Globals.getPreferenceString(CONTEXT,
					"FIRST_NAME", "CurrentWorkOrder"));
			cv.put("service_address", Globals.getPreferenceString(CONTEXT,
					"ADDRESS1", "CurrentWorkOrder"));
			cv.put("service_address_2", Globals.getPreferenceString(CONTEXT,
					"ADDRESS2", "CurrentWorkOrder"));
			cv.put("service_city", Globals.getPreferenceString(CONTEXT, "CITY",
					"CurrentWorkOrder"));
			cv.put("service_state", Globals.getPreferenceString(CONTEXT,
					"STATE", "CurrentWorkOrder"));
			cv.put("service_zip_code", Globals.getPreferenceString(CONTEXT,
					"ZIP_CODE", "CurrentWorkOrder"));
			cv.put("phones", Globals.getPreferenceString(CONTEXT, "PHONE",
					"CurrentWorkOrder"));
			cv.put("map_code", Globals.getPreferenceString(CONTEXT, "MAP_CODE",
					"CurrentWorkOrder"));
			cv.put("service_id", Globals.getPreferenceString(CONTEXT,
					"SERVICE_ID", "CurrentWorkOrder"));
			cv.put("length_requested", Globals.getPreferenceString(CONTEXT,
					"HOURS", "CurrentWorkOrder"));
			cv.put("office_comments", Globals.getPreferenceString(CONTEXT,
					"NOTES", "CurrentWorkOrder"));

			cv.put("datetime_scheduled", Globals.getPreferenceString(CONTEXT,
					"DATETIME_SCHEDULED", "CurrentWorkOrder"));

			cv.put("last_name", Globals.getPreferenceString(CONTEXT,
					"LAST_NAME", "CurrentWorkOrder"));
			cv.put("company_name", Globals.getPreferenceString(CONTEXT,
					"COMPANY", "CurrentWorkOrder"));
			cv.put("time_scheduled", Globals.getPreferenceString(CONTEXT,
					"SCHEDULED_TIME", "CurrentWorkOrder"));

			cv.put("customer_notes", Globals.getPreferenceString(CONTEXT,
					"CONTACT_NOTE", "CurrentWorkOrder"));
			cv.put("security_notes", Globals.getPreferenceString(CONTEXT,
					"SECURITY_NOTE", "CurrentWorkOrder"));
			cv.put("notify_flag", Globals.getPreferenceString(CONTEXT,
					"PRIORITY", "CurrentWorkOrder"));
			cv.put("part_discount", Globals.getPreferenceString(CONTEXT,
					"PART_DISCOUNT", "CurrentWorkOrder"));
			cv.put("labor_discount", Globals.getPreferenceString(CONTEXT,
					"LABOR_DISCOUNT", "CurrentWorkOrder"));
			cv.put("tax_rate", Globals.getPreferenceString(CONTEXT, "TAX_FLAG",
					"CurrentWorkOrder"));
			cv.put("ud1", Globals.getPreferenceString(CONTEXT, "UDARRAY[0]",
					"CurrentWorkOrder"));
			cv.put("ud2", Globals.getPreferenceString(CONTEXT, "UDARRAY[1]",
					"CurrentWorkOrder"));
			cv.put("ud3", Globals.getPreferenceString(CONTEXT, "UDARRAY[2]",
					"CurrentWorkOrder"));
			cv.put("ud4", Globals.getPreferenceString(CONTEXT, "UDARRAY[3]",
					"CurrentWorkOrder"));
			cv.put("ud5", Globals.getPreferenceString(CONTEXT, "UDARRAY[4]",
					"CurrentWorkOrder"));
			cv.put("ud6", Globals.getPreferenceString(CONTEXT, "UDARRAY[5]",
					"CurrentWorkOrder"));
			cv.put("ud7", Globals.getPreferenceString(CONTEXT, "UDARRAY[6]",
					"CurrentWorkOrder"));
			cv.put("ud8", Globals.getPreferenceString(CONTEXT, "UDARRAY[7]",
					"CurrentWorkOrder"));
			cv.put("ud9", Globals.getPreferenceString(CONTEXT, "UDARRAY[8]",
					"CurrentWorkOrder"));
			cv.put("ud10", Globals.getPreferenceString(CONTEXT, "UDARRAY[9]",
					"CurrentWorkOrder"));
			cv.put("ud11", Globals.getPreferenceString(CONTEXT, "UDARRAY[10]",
					"CurrentWorkOrder"));
			cv.put("ud12", Globals.getPreferenceString(CONTEXT, "UDARRAY[11]",
					"CurrentWorkOrder"));
			cv.put("ud13", Globals.getPreferenceString(CONTEXT, "UDARRAY[12]",
					"CurrentWorkOrder"));
			cv.put("ud14", Globals.getPreferenceString(CONTEXT, "UDARRAY[13]",
					"CurrentWorkOrder"));
			cv.put("ud15", Globals.getPreferenceString(CONTEXT, "UDARRAY[14]",
					"CurrentWorkOrder"));
			cv.put("ud16", Globals.getPreferenceString(CONTEXT, "UDARRAY[15]",
					"CurrentWorkOrder"));
			cv.put("ud17", Globals.getPreferenceString(CONTEXT, "UDARRAY[16]",
					"CurrentWorkOrder"));
			cv.put("ud18", Globals.getPreferenceString(CONTEXT, "UDARRAY[17]",
					"CurrentWorkOrder"));
			cv.put("ud19", Globals.getPreferenceString(CONTEXT, "UDARRAY[18]",
					"CurrentWorkOrder"));
			cv.put("service_description", Globals.getPreferenceString(CONTEXT,
					"SERVICE_DESCRIPTION", "CurrentWorkOrder"));
			cv.put("estimate_list", Globals.getPreferenceString(CONTEXT,
					"BID_LINES", "CurrentWorkOrder"));
			cv.put("peachtree_id", Globals.getPreferenceString(CONTEXT,
					"CUST_ID", "CurrentWorkOrder"));
			cv.put("balance", Globals.getPreferenceString(CONTEXT, "BALANCE",
					"CurrentWorkOrder"));
			cv.put("history", Globals.getPreferenceString(CONTEXT,
					"HISTORY_LINES", "CurrentWorkOrder"));
			cv.put("status", "N");
			cv.put("field_remarks", Globals.getPreferenceString(CONTEXT,
					"FIELD_REMARKS", "CurrentWorkOrder"));
			cv.put("est_remarks", Globals.getPreferenceString(CONTEXT,
					"ESTIMATE_REMARKS", "CurrentWorkOrder"));
			cv.put("price_level", Globals.getPreferenceString(CONTEXT,
					"PRICE_LEVEL", "CurrentWorkOrder"));
			cv.put("po_number", Globals.getPreferenceString(CONTEXT,
					"PO_NUMBER", "CurrentWorkOrder"));
			cv.put("contact_status", Globals.getPreferenceString(CONTEXT,
					"CONTACT_STATUS", "CurrentWorkOrder"));

			cv.put("install_date", Globals.getPreferenceString(CONTEXT,
					"INSTALL_DATE", "CurrentWorkOrder"));
			cv.put("managed_by", Globals.getPreferenceString(CONTEXT,
					"MANAGED_BY", "CurrentWorkOrder"));
			cv.put("WO_list_title", Globals.getPreferenceString(CONTEXT,
					"DISPLAY_LINE", "CurrentWorkOrder"));
			cv.put("associated_files", Globals.getPreferenceString(CONTEXT,
					"ASSOCIATED_FILES", "CurrentWorkOrder"));

			cv.put("dispatch_time", Globals.getPreferenceString(CONTEXT,
					"DISPATCH_TIME", "CurrentWorkOrder"));
			cv.put("arrive_time", Globals.getPreferenceString(CONTEXT,
					"ARRIVE_TIME", "CurrentWorkOrder"));
			cv.put("diagnostic_time", Globals.getPreferenceString(CONTEXT,
					"DIAG_TIME", "CurrentWorkOrder"));
			cv.put("timegrid_index", Globals.getPreferenceString(CONTEXT,
					"TIMEGRID_INDEX", "CurrentWorkOrder"));
			cv.put("office_work_order", Globals.getPreferenceString(CONTEXT,
					"OFFICE_WORK_ORDER", "CurrentWorkOrder"));
			cv.put("map_number", Globals.getPreferenceString(CONTEXT,
					"MAP_NUMBER", "CurrentWorkOrder"));
			cv.put("special_needs", Globals.getPreferenceString(CONTEXT,
					"SPECIAL_NEEDS", "CurrentWorkOrder"));
			cv.put("tech_id", Globals.gOwner);
			cv.put("job_number", Globals.getPreferenceString(CONTEXT,
					"JOB_NUMBER", "CurrentWorkOrder"));
			cv.put("AcctNum", Globals.getPreferenceString(CONTEXT, "ACCTNUM",
					"CurrentWorkOrder"));

			cv.put("lat", Globals.getPreferenceString(CONTEXT, "LAT",
					"CurrentWorkOrder"));
			cv.put("lon", Globals.getPreferenceString(CONTEXT, "LON",
					"CurrentWorkOrder"));

			cv.put("service_color", Globals
					.getSingleValueString("SELECT color_value "
							+ "FROM services WHERE service_id = "
							+ Globals.addQuotes(Globals
									.getPreferenceString(CONTEXT,
											"SERVICE_ID", "CurrentWorkOrder")),
							mDb));

			// The transaction begins only after every value is gathered. It is marked successful
			// only if insert returns without throwing; otherwise endTransaction in finally rolls
			// it back.
			mDb.beginTransaction();
			mDb.insert("WorkOrders", null, cv);

			Log.v("fieldWOAdd", "OK!");
			mDb.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mDb.endTransaction();
			mDb.close();
		}
	}

	/**
	 * Detaches the running refresh task from this instance so it does not keep the old activity
	 * while the new one is created, then hands the task to the new instance. The result is null
	 * when no refresh was started.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		if (refreshContacts != null) {
			refreshContacts.detach();
		}

		return refreshContacts;
	}

	/**
	 * Any extra that is absent is left null; sWOCount later goes through Integer.parseInt in
	 * buildNewWO.
	 */
	private void getExtras(Intent intent) {
		this.sServiceID = intent.getStringExtra("service_id");
		this.sServiceDesc = intent.getStringExtra("service_desc");
		this.sWOCount = intent.getStringExtra("WOCount");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.workordernumber);

		// Runs before the extras are read or any view is set up.
		Globals.validateData(CONTEXT);

		getExtras(getIntent());

		setupViews();

		// The dialog is created before any retained task is reattached, since a reattached task
		// may need it shown right away.
		this.rcDialog = new ProgressDialog(this);
		this.rcDialog.setIndeterminate(true);
		this.rcDialog.setTitle("Refreshing Contacts");

		// After a rotation, the retained task is reattached, the dialog shows the last message the
		// task reported, and it stays hidden if the task has already finished.
		refreshContacts = (RefreshContacts) getLastNonConfigurationInstance();

		if (refreshContacts != null) {
			refreshContacts.attach(this);
			rcDialog.setMessage(refreshContacts.sLastDialogMessage);

			if (!refreshContacts.bFinished) {
				rcDialog.show();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Dismissing the dialog here keeps its window from outliving the destroyed activity.
		super.onDestroy();

		this.rcDialog.dismiss();
	}

	private void setupViews() {
		this.etWONum = (EditText) findViewById(R.id.WorkOrderNumber_WONum);
		this.btnBack = (Button) findViewById(R.id.WorkOrderNumber_btnBack);
		this.btnNext = (Button) findViewById(R.id.WorkOrderNumber_btnNext);

		this.btnBack.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				WorkOrderNumber.this.onBackPressed();
			}
		});

		this.btnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A blank entry (after trimming) does not create a work order. If the Contacts
				// table has rows, the user goes to ContactQuestion. If contacts.txt exists but the
				// table is empty, the user is asked whether to refresh. With neither, the user
				// goes straight to CustomerEntry. The intent extras are passed along each way.
				if (Globals.isNullOrEmpty(etWONum.getText().toString().trim())) {
					if (Globals.getSingleValueLong(CONTEXT,
							"SELECT COUNT(*) FROM Contacts;") > 0) {
						Intent i = new Intent(CONTEXT, ContactQuestion.class);
						i.putExtra("service_id", sServiceID);
						i.putExtra("service_desc", sServiceDesc);
						i.putExtra("WOCount", sWOCount);
						startActivity(i);
					} else if (Globals.fileExists(CONTEXT,
							"contacts.txt")) {
						new AlertDialog.Builder(CONTEXT)
								.setTitle("Contacts Not Refreshed!")
								.setMessage(
										"You need to refresh your contacts.\n\nRefresh Now?")
								.setPositiveButton(R.string.yes,
										new DialogInterface.OnClickListener() {

											public void onClick(
													DialogInterface dialog,
													int which) {
												// Starts a refresh task bound to this screen's name
												// and extras; the progress dialog is shown unless
												// the task has already set bFinished.
												refreshContacts = new RefreshContacts(
														CONTEXT,
														"WorkOrderNumber",
														sServiceID,
														sServiceDesc, sWOCount);
												refreshContacts
														.execute(new Void[0]);

												if (!refreshContacts.bFinished) {
													rcDialog.show();
												}
											}
										})
								.setNegativeButton(R.string.no,
										new DialogInterface.OnClickListener() {

											public void onClick(
													DialogInterface dialog,
													int which) {
												Intent i = new Intent(CONTEXT,
														CustomerEntry.class);
												i.putExtra("service_id",
														sServiceID);
												i.putExtra("service_desc",
														sServiceDesc);
												i.putExtra("WOCount", sWOCount);
												startActivity(i);
											}
										}).show();
					} else {
						Intent i = new Intent(CONTEXT, CustomerEntry.class);
						i.putExtra("service_id", sServiceID);
						i.putExtra("service_desc", sServiceDesc);
						i.putExtra("WOCount", sWOCount);
						startActivity(i);

					}
				} else {
					// Clears the previous work order's preferences first, so values left over from
					// it cannot reach the new row. Example: input " 1234 " with service "HVAC"
					// gives the display line "WO #1234 - HVAC Created in Field".
					Globals.clear_preferences_currentWO(CONTEXT);
					Globals.setPreferenceString(CONTEXT, "DISPLAY_LINE", "WO #"
							+ etWONum.getText().toString().trim() + " - "
							+ sServiceID + " Created in Field",
							"CurrentWorkOrder");
					Globals.setPreferenceString(CONTEXT,
							"OFFICE_WORK_ORDER", etWONum.getText().toString()
									.trim(), "CurrentWorkOrder");
					Globals.setPreferenceString(CONTEXT,
							"SERVICE_DESCRIPTION", sServiceDesc,
							"CurrentWorkOrder");
					Globals.setPreferenceString(CONTEXT, "SERVICE_ID",
							sServiceID, "CurrentWorkOrder");

					Globals.setPreferenceString(CONTEXT, "JOB_NUMBER", "",
							"CurrentWorkOrder");
					Globals.setPreferenceString(CONTEXT, "PHASE", "",
							"CurrentWorkOrder");
					Globals.setPreferenceString(CONTEXT, "ACCTNUM", "",
							"CurrentWorkOrder");
					Globals.setPreferenceString(CONTEXT, "TAX_FLAG",
							Globals.gsDefaultTax, "CurrentWorkOrder");

					// Must run after the preferences above are set, because buildNewWO and
					// fieldWOAdd read only from them.
					buildNewWO(true, false);

					Intent i = new Intent(CONTEXT, WOList.class);
					// CLEAR_TOP with SINGLE_TOP returns to an existing WOList, removing the
					// screens above it, instead of stacking a new copy.
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(i);
				}
			}
		});
	}

	/**
	 * Hides rather than dismisses, so the same dialog can be shown again by a later refresh;
	 * onDestroy dismisses it.
	 */
	public void taskFinished() {
		this.rcDialog.hide();
	}

	/**
	 * Changes only the dialog's text and does not show it.
	 */
	public void updateDialog(String message) {
		this.rcDialog.setMessage(message);
	}
}
