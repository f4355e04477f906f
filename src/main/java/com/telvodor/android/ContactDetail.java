package com.telvodor.android;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

public class ContactDetail extends HSActivity {

	private final Context CONTEXT = this;
	
	private TextView mCustomerID;
	private TextView mCompany;
	private TextView mContact;
	private TextView mAddress;
	private Button btnBack;
	private Button btnCreate;
	private TableLayout tlPhones;
	private String sClickableAddress;
	private String sServiceID, sServiceDesc, sWOCount;
	private SQLiteDatabase mDb;
	private Cursor mCursor;
	private boolean bCreate;
	private String sCustID;
	private String sLat = "", sLong = "";
	
	private boolean addTrans(String asType, String asField1, String asField2, String asField3, String asField4, String asField5, String asField6, String asField7,
			String asField8, String asField9, String asField10, String asField11, boolean abForceOut, boolean bFromPause) {

		StringBuilder sSQL = new StringBuilder();
		String sField1, sField2, sField3, sField4, sField5, sField6, sField7, sField8, sField9, sField10, sField11;
		String sWorkOrder, sServiceID, sDesc;
		boolean bReturn = true;
		SQLiteDatabase db = null;
		DBHelper dbHelper;
		Cursor dbCursor = null;
		try {
			sWorkOrder = Globals.getPreferenceString(CONTEXT,"WORK_ORDER","CurrentWorkOrder");
			sServiceID = Globals.getPreferenceString(CONTEXT,"SERVICE_ID","CurrentWorkOrder");
			dbHelper = new DBHelper(CONTEXT);
			sSQL.setLength(0);
			if (asType.equals("S")) {
				//time entry
				if (asField3.equals("I")) {
					//adding time, check for duplicate time in
					if (!abForceOut && Globals.gsOneTimeIn.equals("Y")) {
							//check crewtime
							sSQL.setLength(0);
							sSQL.append("SELECT COUNT(*) FROM CrewTime WHERE crew_id = " +  Globals.addQuotes(asField2) + " AND pause_flag <> 'P';");
							if (Globals.getSingleValueLong(CONTEXT,sSQL.toString()) > 0) {
								sSQL.setLength(0);
								sSQL.append("SELECT employee_description FROM employees WHERE employee_id = " + Globals.addQuotes(asField2) + ";");

								bReturn = false;
								return bReturn;
							}
					}
					
					if (sWorkOrder.equals("0") && Globals.gbRemarksOpt && !abForceOut) {
                        Intent i = new Intent();
                        i.setClass(CONTEXT, RemarksEntry.class);
                        i.putExtra("Title", "Admin Time Reason");
                        i.putExtra("Text", Globals.getPreferenceString(CONTEXT,"FIELD_REMARKS", "CurrentWorkOrder"));
                        i.putExtra("From", "Times");
                        i.putExtra("Type", "Remarks");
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

						// RemarksEntry writes the time in with the reason typed there
						bReturn = false;
						return bReturn;
					}

					if (!bFromPause) {
						if (Globals.gbSingle) {
							asField9 = "P";
						} else {
							//Check to see if there are diferent labor rates for the tech
							db = dbHelper.getReadableDatabase();
							sSQL.setLength(0);
							sSQL.append("SELECT * FROM crew_rates ");
							sSQL.append(" WHERE crew_id = " + Globals.addQuotes(asField2));
							sSQL.append(" AND service_id = " + Globals.addQuotes(sServiceID) + ";");
							dbCursor = db.rawQuery(sSQL.toString(), null);
							if (!dbCursor.moveToFirst()) {
								asField9 = "P";
							} else if (dbCursor.getCount() == 0) {
								asField9 = "P";
							} else if (Double.parseDouble(dbCursor.getString(dbCursor.getColumnIndex("rate"))) == Double.parseDouble(dbCursor.getString(dbCursor.getColumnIndex("helper_rate")))) {
								asField9 = "P";
							} else {
								dbCursor.close();
								db.close();
								//Check to see if they already clocked into this work order
								db = dbHelper.getReadableDatabase();
								sSQL.setLength(0);
								sSQL.append("SELECT * FROM times ");
								sSQL.append(" WHERE crew_id = " + Globals.addQuotes(asField2));
								sSQL.append(" AND work_order = " + Globals.addQuotes(sWorkOrder));
								sSQL.append(" AND status_id = 'I';");
								dbCursor =db.rawQuery(sSQL.toString(), null);
								if (!dbCursor.moveToFirst()) {
									asField9 = "P";
								} else if (dbCursor.getCount() > 0) {
									if (dbCursor.getString(dbCursor.getColumnIndex("helper_flag")).equals("P") || 
											dbCursor.getString(dbCursor.getColumnIndex("helper_flag")).equals("H")) {
										asField9 = dbCursor.getString(dbCursor.getColumnIndex("helper_flag"));
									}
								}
							}
							dbCursor.close();
							db.close();
						}
						
						Globals.addCrewTime(CONTEXT, sWorkOrder, asField2, asField6, asField5, sServiceID, asField9, Globals.gOwner);
					}

				} else if (asField3.equals("O")) {
					if (!bFromPause) {
						//adding time Out
						//Update CrewTime
						db = dbHelper.getWritableDatabase();
						db.beginTransaction();
						if (asField1.equals("0")) {
								db.execSQL("DELETE FROM CrewTime WHERE wo_id = "
										+ Globals.addQuotes(sWorkOrder)
										+ " AND crew_id = "
										+ Globals.addQuotes(asField2)
										+ " AND admin_type = "
										+ Globals.addQuotes(sServiceID) + ";");
						} else {
								db.delete("CrewTime","wo_id = " + Globals.addQuotes(sWorkOrder)
										+ " AND crew_id = " + Globals.addQuotes(asField2), null);
						}
						db.setTransactionSuccessful();
						db.endTransaction();
						db.close();
					}
				}

				if (asField3.equals("I") || asField3.equals("O")) {
					//Save to the times table
					db  = dbHelper.getWritableDatabase();
					db.beginTransaction();
					sSQL.setLength(0);
					sSQL.append("INSERT INTO times (work_order, datetime_scheduled, crew_id, status_id, datetime_stamp, work_category, helper_flag, previous_history, lat, lon) VALUES(");
					sSQL.append(Globals.addQuotes(asField1) + ", ");
					sSQL.append(Globals.addQuotes(Globals.sFormatYYYY(CONTEXT,asField7, true, true)) + ", ");
					sSQL.append(Globals.addQuotes(asField2) + ", ");
					sSQL.append(Globals.addQuotes(asField3) + ", ");
					sSQL.append(Globals.addQuotes(Globals.sFormatYYYY(CONTEXT,asField5, true, true)) + ", ");
					sSQL.append(Globals.addQuotes(asField6) + ", ");
					sSQL.append(Globals.addQuotes(asField9) + ", 'N', 0, 0);");
					db.execSQL(sSQL.toString());
					db.setTransactionSuccessful();
					db.endTransaction();
					db.close();
				}
			} else if (asType.equals("R")) {
				//save remarks	
				db = dbHelper.getWritableDatabase();
				db.beginTransaction();
				sSQL.setLength(0);
				sSQL.append("UPDATE WorkOrders SET field_remarks = " + Globals.addQuotes(asField6));
				sSQL.append(" WHERE work_order = " + Globals.addQuotes(sWorkOrder) + ";");
				db.execSQL(sSQL.toString());
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
			}else if (asType.equals("O")) {
				//save PO number
				db = dbHelper.getWritableDatabase();
				db.beginTransaction();
				sSQL.setLength(0);
				sSQL.append("UPDATE WorkOrders SET po_number = "+ Globals.addQuotes(asField4));
				sSQL.append(" WHERE work_order = " + Globals.addQuotes(sWorkOrder) + ";");
				db.execSQL(sSQL.toString());
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
			}else if (asType.equals("B")) {//Change Job Type
				sDesc =	Globals.getSingleValueString("SELECT service_desc FROM services WHERE service_id = " + Globals.addQuotes(asField4));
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

				//Update current WO
				Globals.setPreferenceString(CONTEXT,"SERVICE_ID", asField4, "CurrentWorkOrder");
				Globals.setPreferenceString(CONTEXT,"SERVICE_DESCRIPTION", sDesc, "CurrentWorkOrder");

			}else if (asType.equals("T")) {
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
				db.close();
			}else if (asType.equals("@")) {//add @ trans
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

			sField1 = Globals.sConvertBadChars(asField1);
			sField2 = Globals.sConvertBadChars(asField2);
			sField3 = Globals.sConvertBadChars(asField3);
			sField4 = Globals.sConvertBadChars(asField4);
			sField5 = Globals.sConvertBadChars(asField5);
			sField6 = Globals.sConvertBadChars(asField6);
			sField7 = Globals.sConvertBadChars(asField7);
			sField8 = Globals.sConvertBadChars(asField8);
			sField9 = Globals.sConvertBadChars(asField9);
			sField10 = Globals.sConvertBadChars(asField10);
			sField11 = Globals.sConvertBadChars(asField11);
	
			sSQL.setLength(0);
			sSQL.append(String.valueOf(Globals.getSingleValueLong(CONTEXT,"SELECT COUNT(*) FROM trans") + 1L) + "\t");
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
			Globals.saveDataToFile(CONTEXT,"transbackup.txt",sSQL.toString(),true);
			Log.v("saveDataToFile","transbackup.txt");		
			Globals.saveDataToFile(CONTEXT,"Completebackup.txt",sSQL.toString(),true);
			Log.v("saveDataToFile","Completebackup.txt");	
			
			if (!(asType.equals("Z") || asType.equals("@"))) {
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
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (dbCursor != null && !dbCursor.isClosed()) {
				dbCursor.close();
			}
			if (db != null && db.isOpen()) {
				db.close();
			}
			return false;
		}
		return bReturn;
	}
	
	private void buildNewWO(boolean bFromWOAdd, boolean bFromSnow) {
		try {
			BaseConversion clsConvert = new BaseConversion();
			boolean eof;
			
		    Calendar dateHold = new GregorianCalendar(2006, 1, 1, 0, 0, 0);
		    Calendar nowDate = new GregorianCalendar();

			String sHold = (Integer.parseInt(sWOCount) + 1) + "-" + Globals.getPreferenceString(CONTEXT,"SERVICE_ID", "CurrentWorkOrder");
			eof = false;
			// Find a work order number not yet used, stepping back one second at a time
			while (!eof) {
				if (!clsConvert.bDecimalToBase((nowDate.getTimeInMillis() / 1000L) - (dateHold.getTimeInMillis() / 1000L), 62)) {
					Globals.setPreferenceString(CONTEXT,"WORK_ORDER", sHold, "CurrentWorkOrder");
				} else {
					Globals.setPreferenceString(CONTEXT,"WORK_ORDER", clsConvert.getResult() + (Globals.gOwner.length() < 3 ? Globals.gOwner : Globals.gOwner.substring(0, 3)), "CurrentWorkOrder");
				}
				
				if (Globals.getSingleValueLong(CONTEXT,"SELECT COUNT(*) FROM WorkOrders WHERE work_order = " + Globals.addQuotes(Globals.getPreferenceString(CONTEXT,"WORK_ORDER", "CurrentWorkOrder"))) == 0) {
					eof = true;
				} else {
					dateHold.add(Calendar.SECOND, -1);
				}
			}

			if (!bFromSnow) {
				Globals.setPreferenceString(CONTEXT,"DATETIME_SCHEDULED",Globals.getCurrentDateTime(true, true), "CurrentWorkOrder");
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm",  Locale.US);
				Globals.setPreferenceString(CONTEXT,"SCHEDULED_TIME",sdf.format(Globals.parseDate(Globals.getCurrentDateTime(true, true))), "CurrentWorkOrder");
			} else {
				Globals.setPreferenceString(CONTEXT,"JOB_NUMBER", "FROMROUTE", "CurrentWorkOrder");
			}

			Globals.setPreferenceString(CONTEXT,"SCHEDULED_BY", Globals.gOwner, "CurrentWorkOrder");
			
			fieldWOAdd();
			
			addTrans("W", Globals.getPreferenceString(CONTEXT,"WORK_ORDER", "CurrentWorkOrder"), 
					Globals.getPreferenceString(CONTEXT,"SERVICE_ID", "CurrentWorkOrder"),
					"",
					"",
					Globals.getCurrentDateTime(true, true), 
					"",
					Globals.sFormatYYYY(CONTEXT,Globals.getPreferenceString(CONTEXT,"DATETIME_SCHEDULED", "CurrentWorkOrder"), true, true),
					"",
					Globals.getPreferenceString(CONTEXT,"OFFICE_WORK_ORDER", "CurrentWorkOrder"),
					Globals.getPreferenceString(CONTEXT,"CUST_ID", "CurrentWorkOrder"),
					Globals.getPreferenceString(CONTEXT,"JOB_NUMBER", "CurrentWorkOrder"),
					false, false);

			if (bFromWOAdd) {
				addTrans("X", Globals.getPreferenceString(CONTEXT,"WORK_ORDER", "CurrentWorkOrder"),
						Globals.getPreferenceString(CONTEXT,"FIRST_NAME", "CurrentWorkOrder"),
						Globals.getPreferenceString(CONTEXT,"ADDRESS1", "CurrentWorkOrder"),
						Globals.getPreferenceString(CONTEXT,"ADDRESS2", "CurrentWorkOrder"),
						Globals.getCurrentDateTime(true, true),
						Globals.getPreferenceString(CONTEXT,"CITY", "CurrentWorkOrder"),
						Globals.getPreferenceString(CONTEXT,"STATE", "CurrentWorkOrder"),
						Globals.getPreferenceString(CONTEXT,"ZIP_CODE", "CurrentWorkOrder"),
						Globals.getPreferenceString(CONTEXT,"PHONE", "CurrentWorkOrder"),
						"", "", false, false);
			}

			Globals.setPreferenceLong(CONTEXT,"G_SELECTED_DATE", Globals.parseDate(Globals.getCurrentDateTime(false, false)).getTime(), "CurrentWorkOrder");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean checkLatLon() {
		boolean bReturn = false;
		try {
			if (!Globals.gbUseAddress) {
				sLat = Globals.getSingleValueString("SELECT lat FROM workorders WHERE work_order = '" + sWorkOrder + "';");
				sLong = Globals.getSingleValueString("SELECT lon FROM workorders WHERE work_order = '" + sWorkOrder + "';");

				if (Globals.isNumeric(sLat) && Globals.isNumeric(sLong)) {
					if (!sLat.equals("0") && !sLong.equals("0")) {
						bReturn = true;
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return bReturn;
	}

	private void createNewWO() {
		try {
			Globals.clear_preferences_currentWO(CONTEXT);

			Globals.setPreferenceString(CONTEXT,"DISPLAY_LINE",
					mCursor.getString(mCursor.getColumnIndex("peachtree_id")) + " - " +
							sServiceID + " Created in Field",
							"CurrentWorkOrder");
			Globals.setPreferenceString(CONTEXT,"CUST_ID", mCursor.getString(mCursor.getColumnIndex("peachtree_id")), "CurrentWorkOrder");
			Globals.setPreferenceString(CONTEXT,"COMPANY", mCursor.getString(mCursor.getColumnIndex("company")), "CurrentWorkOrder");
			Globals.setPreferenceString(CONTEXT,"FIRST_NAME", mCursor.getString(mCursor.getColumnIndex("first_name")), "CurrentWorkOrder");
			Globals.setPreferenceString(CONTEXT,"LAST_NAME", mCursor.getString(mCursor.getColumnIndex("last_name")), "CurrentWorkOrder");
			Globals.setPreferenceString(CONTEXT,"ADDRESS1", mCursor.getString(mCursor.getColumnIndex("address")), "CurrentWorkOrder");
			Globals.setPreferenceString(CONTEXT,"CITY", mCursor.getString(mCursor.getColumnIndex("city")), "CurrentWorkOrder");
			Globals.setPreferenceString(CONTEXT,"STATE", mCursor.getString(mCursor.getColumnIndex("state")), "CurrentWorkOrder");
			Globals.setPreferenceString(CONTEXT,"ZIP_CODE", mCursor.getString(mCursor.getColumnIndex("zip_code")), "CurrentWorkOrder");
			Globals.setPreferenceString(CONTEXT,"PHONE", mCursor.getString(mCursor.getColumnIndex("phones")), "CurrentWorkOrder");
			Globals.setPreferenceString(CONTEXT,"SPECIAL_NEEDS", mCursor.getString(mCursor.getColumnIndex("special_needs")), "CurrentWorkOrder");
			Globals.setPreferenceString(CONTEXT,"INSTALL_DATE", mCursor.getString(mCursor.getColumnIndex("install_date")), "CurrentWorkOrder");
			Globals.setPreferenceString(CONTEXT,"PART_DISCOUNT", mCursor.getString(mCursor.getColumnIndex("part_discount")), "CurrentWorkOrder");
			Globals.setPreferenceString(CONTEXT,"LABOR_DISCOUNT", mCursor.getString(mCursor.getColumnIndex("labor_discount")), "CurrentWorkOrder");
  			Globals.setPreferenceString(CONTEXT,"PRICE_LEVEL", mCursor.getString(mCursor.getColumnIndex("price_level")), "CurrentWorkOrder");	
  			Globals.setPreferenceString(CONTEXT,"TAX_FLAG", mCursor.getString(mCursor.getColumnIndex("tax_rate")), "CurrentWorkOrder");
			Globals.setPreferenceString(CONTEXT,"SERVICE_ID", sServiceID, "CurrentWorkOrder");
			Globals.setPreferenceString(CONTEXT,"SERVICE_DESCRIPTION", sServiceDesc, "CurrentWorkOrder");
			Globals.setPreferenceString(CONTEXT,"JOB_NUMBER", "", "CurrentWorkOrder");
			Globals.setPreferenceString(CONTEXT,"PHASE", "", "CurrentWorkOrder");
			Globals.setPreferenceString(CONTEXT,"ACCTNUM", mCursor.getString(mCursor.getColumnIndex("AcctNum")), "CurrentWorkOrder");
			Globals.setPreferenceString(CONTEXT,"LAT", mCursor.getString(mCursor.getColumnIndex("lat")), "CurrentWorkOrder");
			Globals.setPreferenceString(CONTEXT,"LON", mCursor.getString(mCursor.getColumnIndex("lon")), "CurrentWorkOrder");
			Globals.setPreferenceString(CONTEXT,"CONTACT_STATUS", mCursor.getString(mCursor.getColumnIndex("contact_status")), "CurrentWorkOrder");
			Globals.setPreferenceString(CONTEXT,"SCHEDULED_BY", Globals.gOwner, "CurrentWorkOrder");
			
			buildNewWO(false, false);
			
			Intent i = new Intent(CONTEXT, WOList.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void fieldWOAdd() {
		DBHelper dbHelper = new DBHelper(this);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
        
		try {
			
			ContentValues cv = new ContentValues();	
			
			cv.put("work_order", Globals.getPreferenceString(CONTEXT,"WORK_ORDER", "CurrentWorkOrder"));
			cv.put("first_name", Globals.getPreferenceString(CONTEXT,"FIRST_NAME", "CurrentWorkOrder"));
			cv.put("service_address", Globals.getPreferenceString(CONTEXT,"ADDRESS1", "CurrentWorkOrder"));
			cv.put("service_address_2", Globals.getPreferenceString(CONTEXT,"ADDRESS2", "CurrentWorkOrder"));
			cv.put("service_city", Globals.getPreferenceString(CONTEXT,"CITY", "CurrentWorkOrder"));
			cv.put("service_state", Globals.getPreferenceString(CONTEXT,"STATE", "CurrentWorkOrder"));
			cv.put("service_zip_code", Globals.getPreferenceString(CONTEXT,"ZIP_CODE", "CurrentWorkOrder"));
			cv.put("phones", Globals.getPreferenceString(CONTEXT,"PHONE", "CurrentWorkOrder"));
			cv.put("map_code", Globals.getPreferenceString(CONTEXT,"MAP_CODE", "CurrentWorkOrder"));
			cv.put("service_id", Globals.getPreferenceString(CONTEXT,"SERVICE_ID", "CurrentWorkOrder"));
			cv.put("length_requested", Globals.getPreferenceString(CONTEXT,"HOURS", "CurrentWorkOrder"));
			cv.put("office_comments", Globals.getPreferenceString(CONTEXT,"NOTES", "CurrentWorkOrder"));
			cv.put("datetime_scheduled", Globals.getPreferenceString(CONTEXT,"DATETIME_SCHEDULED", "CurrentWorkOrder"));
			cv.put("last_name", Globals.getPreferenceString(CONTEXT,"LAST_NAME", "CurrentWorkOrder"));
			cv.put("company_name", Globals.getPreferenceString(CONTEXT,"COMPANY", "CurrentWorkOrder"));
			cv.put("time_scheduled", Globals.getPreferenceString(CONTEXT,"SCHEDULED_TIME", "CurrentWorkOrder"));
			cv.put("customer_notes", Globals.getPreferenceString(CONTEXT,"CONTACT_NOTE", "CurrentWorkOrder"));
			cv.put("security_notes", Globals.getPreferenceString(CONTEXT,"SECURITY_NOTE", "CurrentWorkOrder"));
			cv.put("notify_flag", Globals.getPreferenceString(CONTEXT,"PRIORITY", "CurrentWorkOrder"));
			cv.put("part_discount", Globals.getPreferenceString(CONTEXT,"PART_DISCOUNT", "CurrentWorkOrder"));
			cv.put("labor_discount", Globals.getPreferenceString(CONTEXT,"LABOR_DISCOUNT", "CurrentWorkOrder"));
			cv.put("tax_rate", Globals.getPreferenceString(CONTEXT,"TAX_FLAG", "CurrentWorkOrder"));
			cv.put("ud1", Globals.getPreferenceString(CONTEXT,"UDARRAY[0]", "CurrentWorkOrder"));
			cv.put("ud2", Globals.getPreferenceString(CONTEXT,"UDARRAY[1]", "CurrentWorkOrder"));
			cv.put("ud3", Globals.getPreferenceString(CONTEXT,"UDARRAY[2]", "CurrentWorkOrder"));
			cv.put("ud4", Globals.getPreferenceString(CONTEXT,"UDARRAY[3]", "CurrentWorkOrder"));
			cv.put("ud5", Globals.getPreferenceString(CONTEXT,"UDARRAY[4]", "CurrentWorkOrder"));
			cv.put("ud6", Globals.getPreferenceString(CONTEXT,"UDARRAY[5]", "CurrentWorkOrder"));
			cv.put("ud7", Globals.getPreferenceString(CONTEXT,"UDARRAY[6]", "CurrentWorkOrder"));
			cv.put("ud8", Globals.getPreferenceString(CONTEXT,"UDARRAY[7]", "CurrentWorkOrder"));
			cv.put("ud9", Globals.getPreferenceString(CONTEXT,"UDARRAY[8]", "CurrentWorkOrder"));
			cv.put("ud10", Globals.getPreferenceString(CONTEXT,"UDARRAY[9]", "CurrentWorkOrder"));
			cv.put("ud11", Globals.getPreferenceString(CONTEXT,"UDARRAY[10]", "CurrentWorkOrder"));
			cv.put("ud12", Globals.getPreferenceString(CONTEXT,"UDARRAY[11]", "CurrentWorkOrder"));
			cv.put("ud13", Globals.getPreferenceString(CONTEXT,"UDARRAY[12]", "CurrentWorkOrder"));
			cv.put("ud14", Globals.getPreferenceString(CONTEXT,"UDARRAY[13]", "CurrentWorkOrder"));
			cv.put("ud15", Globals.getPreferenceString(CONTEXT,"UDARRAY[14]", "CurrentWorkOrder"));
			cv.put("ud16", Globals.getPreferenceString(CONTEXT,"UDARRAY[15]", "CurrentWorkOrder"));
			cv.put("ud17", Globals.getPreferenceString(CONTEXT,"UDARRAY[16]", "CurrentWorkOrder"));
			cv.put("ud18", Globals.getPreferenceString(CONTEXT,"UDARRAY[17]", "CurrentWorkOrder"));
			cv.put("ud19", Globals.getPreferenceString(CONTEXT,"UDARRAY[18]", "CurrentWorkOrder"));
			cv.put("service_description", Globals.getPreferenceString(CONTEXT,"SERVICE_DESCRIPTION", "CurrentWorkOrder"));
			cv.put("estimate_list", Globals.getPreferenceString(CONTEXT,"BID_LINES", "CurrentWorkOrder"));
			cv.put("peachtree_id", Globals.getPreferenceString(CONTEXT,"CUST_ID", "CurrentWorkOrder"));
			cv.put("balance", Globals.getPreferenceString(CONTEXT,"BALANCE", "CurrentWorkOrder"));
			cv.put("history", Globals.getPreferenceString(CONTEXT,"HISTORY_LINES", "CurrentWorkOrder"));
			cv.put("status", "N");
			cv.put("field_remarks", Globals.getPreferenceString(CONTEXT,"FIELD_REMARKS", "CurrentWorkOrder"));
			cv.put("est_remarks", Globals.getPreferenceString(CONTEXT,"ESTIMATE_REMARKS", "CurrentWorkOrder"));
			cv.put("price_level", Globals.getPreferenceString(CONTEXT,"PRICE_LEVEL", "CurrentWorkOrder"));
			cv.put("po_number", Globals.getPreferenceString(CONTEXT,"PO_NUMBER", "CurrentWorkOrder"));
			cv.put("contact_status", Globals.getPreferenceString(CONTEXT,"CONTACT_STATUS", "CurrentWorkOrder"));
			cv.put("install_date", Globals.getPreferenceString(CONTEXT,"INSTALL_DATE", "CurrentWorkOrder"));
			cv.put("managed_by", Globals.getPreferenceString(CONTEXT,"MANAGED_BY", "CurrentWorkOrder"));
			cv.put("WO_list_title", Globals.getPreferenceString(CONTEXT,"DISPLAY_LINE", "CurrentWorkOrder"));
			cv.put("associated_files", Globals.getPreferenceString(CONTEXT,"ASSOCIATED_FILES", "CurrentWorkOrder"));
			cv.put("dispatch_time", Globals.getPreferenceString(CONTEXT,"DISPATCH_TIME", "CurrentWorkOrder"));
			cv.put("arrive_time", Globals.getPreferenceString(CONTEXT,"ARRIVE_TIME", "CurrentWorkOrder"));
			cv.put("diagnostic_time", Globals.getPreferenceString(CONTEXT,"DIAG_TIME", "CurrentWorkOrder"));
			cv.put("timegrid_index", Globals.getPreferenceString(CONTEXT,"TIMEGRID_INDEX", "CurrentWorkOrder"));
			cv.put("office_work_order", Globals.getPreferenceString(CONTEXT,"OFFICE_WORK_ORDER", "CurrentWorkOrder"));
			cv.put("map_number", Globals.getPreferenceString(CONTEXT,"MAP_NUMBER", "CurrentWorkOrder"));
			cv.put("special_needs", Globals.getPreferenceString(CONTEXT,"SPECIAL_NEEDS", "CurrentWorkOrder"));
			cv.put("tech_id", Globals.gOwner);
			cv.put("job_number", Globals.getPreferenceString(CONTEXT,"JOB_NUMBER", "CurrentWorkOrder"));
			cv.put("AcctNum", Globals.getPreferenceString(CONTEXT,"ACCTNUM", "CurrentWorkOrder"));
			cv.put("lat", Globals.getPreferenceString(CONTEXT,"LAT", "CurrentWorkOrder"));
			cv.put("lon", Globals.getPreferenceString(CONTEXT,"LON", "CurrentWorkOrder"));
			cv.put("scheduled_by", Globals.getPreferenceString(CONTEXT,"SCHEDULED_BY", "CurrentWorkOrder"));
			cv.put("service_color", Globals.getSingleValueString("SELECT color_value FROM services WHERE service_id = " 
						+ Globals.addQuotes(Globals.getPreferenceString(CONTEXT,"SERVICE_ID", "CurrentWorkOrder")),db));
			
		    db.beginTransaction();
			db.insert("WorkOrders", null, cv);
			Log.v("fieldWOAdd", "OK!");
			db.setTransactionSuccessful();
			
		} catch (Exception aoEx) {
			aoEx.printStackTrace();
		} finally {
			db.endTransaction();
			db.close();
		}
		
	}
	
	private void getExtras(Intent intent) {
		sCustID = intent.getStringExtra("CustomerID");
		sServiceID = intent.getStringExtra("service_id");
		sServiceDesc = intent.getStringExtra("service_desc");
		sWOCount = intent.getStringExtra("WOCount");
		bCreate = intent.getBooleanExtra("bCreate", false);

    	DBHelper dbHelper = new DBHelper(CONTEXT);
		mDb = dbHelper.getReadableDatabase();
		String s = " WHERE peachtree_id = " + Globals.addQuotes(sCustID) + ";";
		mCursor = mDb.rawQuery(" SELECT *  FROM Contacts " + s, null);
		
		startManagingCursor(mCursor);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_detail);
		Globals.validateData(CONTEXT);
		getExtras(getIntent());
		setupViews();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mCursor != null && !mCursor.isClosed()) {
			mCursor.close();
		}
		if (mDb != null && mDb.isOpen()) {
			mDb.close();
		}
	}
	
	private void setupViews() {
		mCustomerID = (TextView) findViewById(R.id.ContactDetail_CustomerID);
		mCompany = (TextView) findViewById(R.id.ContactDetail_Company);
		mContact = (TextView) findViewById(R.id.ContactDetail_Contact);
		mAddress = (TextView) findViewById(R.id.ContactDetail_Address);
		btnBack = (Button) findViewById(R.id.ContactDetail_btnBack);
		btnCreate = (Button) findViewById(R.id.ContactDetail_btnCreate);
		tlPhones = (TableLayout) findViewById(R.id.ContactDetail_TableLayout);
		
		if (!bCreate) {
			btnCreate.setVisibility(View.GONE);
		}
		
		if (mCursor.moveToFirst()) {
			mCustomerID.setText(mCursor.getString(mCursor.getColumnIndex("peachtree_id")));
			mCompany.setText(mCursor.getString(mCursor.getColumnIndex("company")));
			mContact.setText(mCursor.getString(mCursor.getColumnIndex("first_name")) 
					+ " " + mCursor.getString(mCursor.getColumnIndex("last_name")));
			
			StringBuilder sFullAddress = new StringBuilder();
			if (!Globals.isNullOrEmpty(Globals.ifNullMakeEmpty(mCursor.getString(mCursor.getColumnIndex("address"))).trim())) {
				sFullAddress.append(mCursor.getString(mCursor.getColumnIndex("address"))); 
				sFullAddress.append("\n");
			}
			if (!Globals.isNullOrEmpty(Globals.ifNullMakeEmpty(mCursor.getString(mCursor.getColumnIndex("city"))).trim())) {
				sFullAddress.append(mCursor.getString(mCursor.getColumnIndex("city"))); 
				sFullAddress.append(", ");
				sFullAddress.append(mCursor.getString(mCursor.getColumnIndex("state"))); 
				sFullAddress.append(" ");
				sFullAddress.append(mCursor.getString(mCursor.getColumnIndex("zip_code")));
			}
			
			mAddress.setTextColor(Color.parseColor(getString(R.color.links)));
			mAddress.setText(sFullAddress.toString());
			Linkify.addLinks(mAddress, Linkify.MAP_ADDRESSES);
			mAddress.setLinkTextColor(Color.parseColor(getString(R.color.links)));
			
			LayoutInflater inflater = getLayoutInflater();
			TableRow row;
			
			if (!Globals.isNullOrEmpty(mCursor.getString(mCursor.getColumnIndex("phones")))) {
				// Phones are stored as label, number, extension triples
				String[] sPhone = mCursor.getString(mCursor.getColumnIndex("phones")).split("\u0001",-1);
				if (sPhone != null && sPhone.length > 0) {
					for (int i=0;i <= sPhone.length-1; i += 3 ){
						String sLabel = "", sNumber = "", sExt = "";
						if ((i) < sPhone.length) {
							sLabel = sPhone[i];
						}
						
						if ((i+1) < sPhone.length) {
							sNumber = sPhone[i+1];
						}

						if ((i+2) < sPhone.length) {
							sExt = sPhone[i+2];
						}
						
						if (Globals.isNullOrEmpty(sExt.trim())) {
							if (!Globals.isNullOrEmpty(sNumber.trim())) {
								row = (TableRow) inflater.inflate(R.layout.contact_detail_phones, tlPhones, false);
								
								TextView tvLabel = (TextView) row.findViewById(R.id.ContactDetail_PhoneLabel);
								tvLabel.setText(getString(R.string.phone, sLabel + ":"));
								TextView tvPhone = ((TextView) row.findViewById(R.id.ContactDetail_Phone));
								tvPhone.setText(Globals.formatPhone(sNumber));
								Linkify.addLinks(tvPhone, Linkify.ALL);
								tvPhone.setLinkTextColor(Color.parseColor(getString(R.color.links)));
								
								tlPhones.addView(row);
							}
						} else {
							row = (TableRow) inflater.inflate(R.layout.wodetail_tablerow_details, tlPhones, false);
							
							TextView tvLabel = (TextView) row.findViewById(R.id.WODetail_Field);
							tvLabel.setText(getString(R.string.phone, sLabel + ":"));
							TextView tvPhone = ((TextView) row.findViewById(R.id.WODetail_Data));
							tvPhone.setText(Globals.formatPhone(sNumber) + " ext. " + sExt);
							tlPhones.addView(row);
						}
					}
				}
			}

			if (!Globals.isNullOrEmpty(mCursor.getString(mCursor.getColumnIndex("contact_status")))) {
				row = (TableRow) inflater.inflate(R.layout.contact_detail_phones, tlPhones, false);
				
				TextView tvLabel = (TextView) row.findViewById(R.id.ContactDetail_PhoneLabel);
				tvLabel.setText(getString(R.string.status) + ":");
				TextView tvPhone = ((TextView) row.findViewById(R.id.ContactDetail_Phone));
				tvPhone.setText(mCursor.getString(mCursor.getColumnIndex("contact_status")).replace("~", "\n"));
				tlPhones.addView(row);
			}
		}
		
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		btnCreate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createNewWO();
			}
		});

		sClickableAddress = Globals.ifNullMakeEmpty(mAddress.getText().toString());
		mAddress.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri geoUri;
				Intent mapCall;  
				if (checkLatLon()) {
					geoUri = Uri.parse("geo:0,0?q=" + sLat + "," + sLong);
					mapCall = new Intent(Intent.ACTION_VIEW, geoUri);  
					startActivity(mapCall);  
				} else {
					geoUri = Uri.parse("geo:0,0?q=" + sClickableAddress.replace(" ", "+").replace("\n","+"));
					mapCall = new Intent(Intent.ACTION_VIEW, geoUri);  
					startActivity(mapCall);  
				}
			}
		});
	}
}
