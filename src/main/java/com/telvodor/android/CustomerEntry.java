package com.telvodor.android;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class CustomerEntry extends HSActivity
{
	private final Context CONTEXT = this;
	
	// Widgets
	private TextView tvService;
	private EditText etName, etAddress, etAddress2, etCity, etState, etZipCode, etPhone;
	private Button btnCancel, btnSave;
	
	// Variables
	private String sServiceID, sServiceDesc, sWOCount;
	
	private boolean addTrans(String asType, String asField1, String asField2, String asField3, String asField4, String asField5, String asField6, String asField7, String asField8, String asField9, String asField10, String asField11, boolean abForceOut, boolean bFromPause){
		SQLiteDatabase db;
		String sHold, sField1, sField2, sField3, sField4, sField5, sField6, sField7, sField8, sField9, sField10, sField11;
		StringBuilder sSQL = new StringBuilder();
		Cursor cur = null;
		long lTransCount = 0;
		String sWorkOrder, sServiceID2;
		try{
			sWorkOrder = Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder");
			sServiceID2 = Globals.getPreferenceString(CONTEXT, "SERVICE_ID", "CurrentWorkOrder");
			DBHelper dbHelper = new DBHelper(CONTEXT);
					
			sSQL.setLength(0);
			if(asType.equals("S")){
				if(asField3.equals("I")){// CLOCK IN ACTION
					if(!abForceOut && Globals.gsOneTimeIn.equals("Y")){
						sSQL.setLength(0);
						sSQL.append("SELECT COUNT(*) FROM crewtime " +
							"WHERE crew_id = " + Globals.addQuotes(asField2) +
							" AND pause_flag <> 'P';");
						if(Globals.getSingleValueLong(CONTEXT, sSQL.toString()) > 0){
							sSQL.setLength(0);
							sSQL.append("SELECT employee_description FROM employees " +
								"WHERE employee_id = " + Globals.addQuotes(asField2)+ ";");
							// this tech is already clocked in
							return false;
						}
					}
					
					if(sWorkOrder.equals("0")){// and system setting for remarks optional
						if(Globals.gbRemarksOpt == true && abForceOut == false){
							Intent i = new Intent();
							i.setClass(CONTEXT, RemarksEntry.class);
							i.putExtra("Title", "Admin Time Reason");
							i.putExtra("Text", Globals.getPreferenceString(CONTEXT, "FIELD_REMARKS", "CurrentWorkOrder"));
							i.putExtra("From", "Times");
							i.putExtra("Type", "Remarks");
							startActivity(i);
							if(Globals.gsEntry.equals("ENTRY CANCELLED") == false && Globals.gsEntry.trim().equals("") == false){
								sHold = Globals.gsEntry;
							}else{// in case they click x
								sHold = "";
							}
							asField11 = sHold;
						}
					}
					// ADMIN TIME capture\\

					if(bFromPause == false){
						// tech-time capture is here\\
						if(Globals.gbSingle == true){
							asField9 = "P";
						}else{
							db = dbHelper.getReadableDatabase();
							sSQL.setLength(0);
							sSQL.append("SELECT * FROM crew_rates ");
							sSQL.append(" WHERE crew_id = " + Globals.addQuotes(asField2));
							sSQL.append(" AND service_id = " + Globals.addQuotes(sServiceID2) + ";");
							cur = db.rawQuery(sSQL.toString(),null);
							try {
								if(!cur.moveToFirst())
								{
									asField9 = "P";
								}else if(cur.getCount() == 0){
									asField9 = "P";
								}else{// check rates
									if(Double.parseDouble(cur.getString(cur.getColumnIndex("rate"))) == Double.parseDouble(cur.getString(cur.getColumnIndex("helper_rate")))){
										asField9 = "P";
									}else{
										cur.close();
										db.close();
									
										// look for previous trans
										db = dbHelper.getReadableDatabase();
										// if any previous helpers, do not change
										sSQL.setLength(0);
										sSQL.append("SELECT * FROM times ");
										sSQL.append(" WHERE crew_id = " + Globals.addQuotes(asField2));
										sSQL.append(" AND work_order = " + Globals.addQuotes(sWorkOrder));
										sSQL.append(" AND status_id = 'I';");
										cur = db.rawQuery(sSQL.toString(),null);
										if(!cur.moveToFirst())// First Clock-In
											asField9 = "P";
										else{
											if(cur.getCount() > 0){
												if(cur.getString(cur.getColumnIndex("helper_flag")).equals("P") || cur.getString(cur.getColumnIndex("helper_flag")).equals("H")){
													asField9 = cur.getString(cur.getColumnIndex("helper_flag"));
												}	
											}
										}
									}
								}
							} finally {
								cur.close();
								db.close();
							}
						}
						Globals.addCrewTime(CONTEXT, sWorkOrder, asField2, asField6, asField5, sServiceID2, asField9, Globals.gOwner);
					}
				}else if(asField3.equals("O")){// clock-out
					if(bFromPause == false){
						// delete crew time
						db = dbHelper.getWritableDatabase();
						db.beginTransaction();
						if(asField1.equals("0")){// non-work-orders, look for admin type in crewtime as admin time
				            db.execSQL("DELETE FROM CrewTime WHERE wo_id = " + Globals.addQuotes(sWorkOrder) +
				                " AND crew_id = " + Globals.addQuotes(asField2) +
				                " AND admin_type = " + Globals.addQuotes(sServiceID2) + ";");							
						}else{//true work order number
							db.delete("crewtime", "wo_id = " + Globals.addQuotes(sWorkOrder) +
								" AND crew_id = " + Globals.addQuotes(asField2), null);
						}
						
						db.setTransactionSuccessful();
						db.endTransaction();
						db.close();
					}
				}
				
				if(asField3.equals("I") | asField3.equals("O")){// clock-in and clock-out needs to capture times for admin time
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
					sSQL.append(Globals.addQuotes(asField9) + ", 'N', 0, 0);");
					db.execSQL(sSQL.toString());
					
					db.setTransactionSuccessful();
					db.endTransaction();
					db.close();
				}	
			}else if(asType.equals("R")){ // remarks
				db = dbHelper.getWritableDatabase();
				db.beginTransaction();
				sSQL.setLength(0);
				sSQL.append("UPDATE WorkOrders SET field_remarks = " + Globals.addQuotes(asField6));
				sSQL.append(" WHERE work_order = " + Globals.addQuotes(sWorkOrder) + ";");
		        db.execSQL(sSQL.toString());
				
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
			}else if(asType.equals("O")){// PO number, asField4 is actually a po number here
				db = dbHelper.getWritableDatabase();
				db.beginTransaction();
				sSQL.setLength(0);
				sSQL.append("UPDATE WorkOrders SET po_number = " + Globals.addQuotes(asField4));
				sSQL.append(" WHERE work_order = " + Globals.addQuotes(sWorkOrder) + ";");
		        db.execSQL(sSQL.toString());
		        
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
			}else if(asType.equals("B")){// Bid services, asField4 is a service id here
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
					
				// now update the current work order preferences
				Globals.setPreferenceString(CONTEXT, "SERVICE_ID", asField4, "CurrentWorkOrder");
				Globals.setPreferenceString(CONTEXT, "SERVICE_DESCRIPTION", sDesc, "CurrentWorkOrder");
			}else if(asType.equals("T")){// remove tech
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
			}else if(asType.equals("@")){// update Materials_Survey, asField4 is part id
				//asField6 is answer
				//asField8 is NA_answer
				//asField10 is office notify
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
			sField6 = Globals.sConvertBadChars(asField6);//where actual remarks are stored
			sField7 = Globals.sConvertBadChars(asField7);
			sField8 = Globals.sConvertBadChars(asField8);
			sField9 = Globals.sConvertBadChars(asField9);
			sField10 = Globals.sConvertBadChars(asField10);
			sField11 = Globals.sConvertBadChars(asField11);// capt remarks AND admin time reason
				
			
			//**TRANS FILE SAVE**\\ --"Completebackup.txt" & "transbackup.txt"
			lTransCount = Globals.getSingleValueLong(CONTEXT,"SELECT COUNT(*) FROM trans");
			lTransCount++;
			sSQL.setLength(0);
			sSQL.append(String.valueOf(lTransCount) + "\t");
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
		
			Globals.saveDataToFile(CONTEXT, "transbackup.txt", sSQL.toString(), true);
			Log.v("saveDataToFile", "transbackup.txt");
			Globals.saveDataToFile(CONTEXT, "Completebackup.txt", sSQL.toString(), true);
			Log.v("saveDataToFile", "Completebackup.txt");
			
			//**trans file**\\ --"trans"
			//don't transfer certain trans OR trans types
			if(!asType.equals("Z") && !asType.equals("@")){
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
			
			return true;
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}
	private void buildNewWO(boolean bFromWOAdd, boolean bFromSnow){
		try{
			BaseConversion clsConvert = new BaseConversion();
			
			// set the date and if we generate a current ticket number
	        // unique by tech
			Calendar dateHold = new GregorianCalendar(2006, 1, 1, 0, 0, 0);
			Calendar nowDate = new GregorianCalendar();
			boolean eof=false;
			
	        // if woInc can not be calculated, then go with a date advancing backwards from current date
	        String sHold = String.valueOf(Integer.parseInt(sWOCount) + 1) + "-" + Globals.getPreferenceString(CONTEXT, "SERVICE_ID", "CurrentWorkOrder");
	        while(eof==false){// find next available
	            if(!clsConvert.bDecimalToBase((nowDate.getTimeInMillis()/1000) - (dateHold.getTimeInMillis()/1000), 62)) // base 62 gives the shortest number
	            	Globals.setPreferenceString(CONTEXT, "WORK_ORDER", sHold, "CurrentWorkOrder");
	            else{
	    		    Globals.setPreferenceString(CONTEXT, "WORK_ORDER", clsConvert.getResult() + (Globals.gOwner.length() < 3 ? Globals.gOwner : Globals.gOwner.substring(0,3)), "CurrentWorkOrder");
	            }
	            if(Globals.getSingleValueLong(CONTEXT,"SELECT COUNT(*) FROM WorkOrders WHERE work_order = " + Globals.addQuotes(Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"))) == 0)
	                eof = true;//use this now! exit loop
	            else
	                dateHold.add(Calendar.SECOND,-1);//move back one second and try again
	        }
	        if(!bFromSnow){
	        	Globals.setPreferenceString(CONTEXT, "DATETIME_SCHEDULED", Globals.getCurrentDateTime(true, true), "CurrentWorkOrder");
	        	//if we are from checked Snow add, then don't change time as this is already an exist WO to convert to a plowing WO
	        	SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm", Locale.US);
	    		Globals.setPreferenceString(CONTEXT, "SCHEDULED_TIME", sdf1.format(Globals.parseDate(Globals.getCurrentDateTime(true, true))), "CurrentWorkOrder");	    		
	        }else
	        	//temporary so we can detect and remove the ticket if it is from the route (non-call)
	        	Globals.setPreferenceString(CONTEXT, "JOB_NUMBER", "FROMROUTE", "CurrentWorkOrder");

    		Globals.setPreferenceString(CONTEXT, "SCHEDULED_BY", Globals.gOwner, "CurrentWorkOrder");
    		fieldWOAdd();
            
	        //Send the dummy create Trans\\
    		addTrans("W", Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"), Globals.getPreferenceString(CONTEXT, "SERVICE_ID", "CurrentWorkOrder"), "", "", Globals.getCurrentDateTime(true, true), "", Globals.sFormatYYYY(CONTEXT, Globals.getPreferenceString(CONTEXT, "DATETIME_SCHEDULED", "CurrentWorkOrder"), true, true) , "", Globals.getPreferenceString(CONTEXT, "OFFICE_WORK_ORDER", "CurrentWorkOrder"), Globals.getPreferenceString(CONTEXT, "CUST_ID", "CurrentWorkOrder"), Globals.getPreferenceString(CONTEXT, "JOB_NUMBER", "CurrentWorkOrder"), false, false);
	        if(bFromWOAdd){
	        	//Send the dummy COMPLETED Trans\\
	        	addTrans("X", Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"), Globals.getPreferenceString(CONTEXT, "FIRST_NAME", "CurrentWorkOrder"), Globals.getPreferenceString(CONTEXT, "ADDRESS1", "CurrentWorkOrder"), Globals.getPreferenceString(CONTEXT, "ADDRESS2", "CurrentWorkOrder"), Globals.getCurrentDateTime(true, true), Globals.getPreferenceString(CONTEXT, "CITY", "CurrentWorkOrder"), Globals.getPreferenceString(CONTEXT, "STATE", "CurrentWorkOrder"), Globals.getPreferenceString(CONTEXT, "ZIP_CODE", "CurrentWorkOrder"), Globals.getPreferenceString(CONTEXT, "PHONE", "CurrentWorkOrder"), "", "", false, false);
	        }
	        	Globals.setPreferenceLong(CONTEXT, "G_SELECTED_DATE", Globals.parseDate(Globals.getCurrentDateTime(false, false)).getTime(), "CurrentWorkOrder");
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	private void fieldWOAdd(){
		DBHelper dbHelper = new DBHelper(this);
		// db Objects\\
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try{
			ContentValues tempCV = new ContentValues();
			tempCV.put("work_order", Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder")); //work_order,
			tempCV.put("first_name", Globals.getPreferenceString(CONTEXT, "FIRST_NAME", "CurrentWorkOrder")); //first_name
			tempCV.put("service_address", Globals.getPreferenceString(CONTEXT, "ADDRESS1", "CurrentWorkOrder")); //service_address,
			tempCV.put("service_address_2", Globals.getPreferenceString(CONTEXT, "ADDRESS2", "CurrentWorkOrder")); //service_address_2, 
			tempCV.put("service_city", Globals.getPreferenceString(CONTEXT, "CITY", "CurrentWorkOrder")); //service_city, 
			tempCV.put("service_state", Globals.getPreferenceString(CONTEXT, "STATE", "CurrentWorkOrder")); //service_state,
			tempCV.put("service_zip_code", Globals.getPreferenceString(CONTEXT, "ZIP_CODE", "CurrentWorkOrder")); //service_zip_code,
			tempCV.put("phones", Globals.getPreferenceString(CONTEXT, "PHONE", "CurrentWorkOrder")); //phones,
			tempCV.put("map_code", Globals.getPreferenceString(CONTEXT, "MAP_CODE", "CurrentWorkOrder")); //map_code, 
			tempCV.put("service_id", Globals.getPreferenceString(CONTEXT, "SERVICE_ID", "CurrentWorkOrder")); //service_id,
			tempCV.put("length_requested", Globals.getPreferenceString(CONTEXT, "HOURS", "CurrentWorkOrder")); //length_requested, 
			tempCV.put("office_comments", Globals.getPreferenceString(CONTEXT, "NOTES", "CurrentWorkOrder"));
			tempCV.put("datetime_scheduled", Globals.getPreferenceString(CONTEXT, "DATETIME_SCHEDULED", "CurrentWorkOrder")); //datetime_scheduled, 
			tempCV.put("last_name", Globals.getPreferenceString(CONTEXT, "LAST_NAME", "CurrentWorkOrder")); //last_name,
			tempCV.put("company_name", Globals.getPreferenceString(CONTEXT, "COMPANY", "CurrentWorkOrder")); //company_name,
			tempCV.put("time_scheduled", Globals.getPreferenceString(CONTEXT, "SCHEDULED_TIME", "CurrentWorkOrder")); //time_scheduled, 
			tempCV.put("customer_notes", Globals.getPreferenceString(CONTEXT, "CONTACT_NOTE", "CurrentWorkOrder")); //customer_notes, 
			tempCV.put("security_notes", Globals.getPreferenceString(CONTEXT, "SECURITY_NOTE", "CurrentWorkOrder")); //security_notes,
			tempCV.put("notify_flag", Globals.getPreferenceString(CONTEXT, "PRIORITY", "CurrentWorkOrder")); //notify_flag, 
			tempCV.put("part_discount", Globals.getPreferenceString(CONTEXT, "PART_DISCOUNT", "CurrentWorkOrder")); //part_discount,
			tempCV.put("labor_discount", Globals.getPreferenceString(CONTEXT, "LABOR_DISCOUNT", "CurrentWorkOrder")); //labor_discount, 
			tempCV.put("tax_rate", Globals.getPreferenceString(CONTEXT, "TAX_FLAG", "CurrentWorkOrder")); //tax_rate
			tempCV.put("ud1", Globals.getPreferenceString(CONTEXT, "UDARRAY[0]", "CurrentWorkOrder"));
			tempCV.put("ud2", Globals.getPreferenceString(CONTEXT, "UDARRAY[1]", "CurrentWorkOrder"));
			tempCV.put("ud3", Globals.getPreferenceString(CONTEXT, "UDARRAY[2]", "CurrentWorkOrder"));
			tempCV.put("ud4", Globals.getPreferenceString(CONTEXT, "UDARRAY[3]", "CurrentWorkOrder"));
			tempCV.put("ud5", Globals.getPreferenceString(CONTEXT, "UDARRAY[4]", "CurrentWorkOrder"));
			tempCV.put("ud6", Globals.getPreferenceString(CONTEXT, "UDARRAY[5]", "CurrentWorkOrder"));
			tempCV.put("ud7", Globals.getPreferenceString(CONTEXT, "UDARRAY[6]", "CurrentWorkOrder"));
			tempCV.put("ud8", Globals.getPreferenceString(CONTEXT, "UDARRAY[7]", "CurrentWorkOrder"));
			tempCV.put("ud9", Globals.getPreferenceString(CONTEXT, "UDARRAY[8]", "CurrentWorkOrder"));
			tempCV.put("ud10", Globals.getPreferenceString(CONTEXT, "UDARRAY[9]", "CurrentWorkOrder"));
			tempCV.put("ud11", Globals.getPreferenceString(CONTEXT, "UDARRAY[10]", "CurrentWorkOrder"));
			tempCV.put("ud12", Globals.getPreferenceString(CONTEXT, "UDARRAY[11]", "CurrentWorkOrder"));
			tempCV.put("ud13", Globals.getPreferenceString(CONTEXT, "UDARRAY[12]", "CurrentWorkOrder"));
			tempCV.put("ud14", Globals.getPreferenceString(CONTEXT, "UDARRAY[13]", "CurrentWorkOrder"));
			tempCV.put("ud15", Globals.getPreferenceString(CONTEXT, "UDARRAY[14]", "CurrentWorkOrder"));
			tempCV.put("ud16", Globals.getPreferenceString(CONTEXT, "UDARRAY[15]", "CurrentWorkOrder"));
			tempCV.put("ud17", Globals.getPreferenceString(CONTEXT, "UDARRAY[16]", "CurrentWorkOrder"));
			tempCV.put("ud18", Globals.getPreferenceString(CONTEXT, "UDARRAY[17]", "CurrentWorkOrder"));
			tempCV.put("ud19", Globals.getPreferenceString(CONTEXT, "UDARRAY[18]", "CurrentWorkOrder"));
			tempCV.put("service_description", Globals.getPreferenceString(CONTEXT, "SERVICE_DESCRIPTION", "CurrentWorkOrder")); //service_description,
			tempCV.put("estimate_list", Globals.getPreferenceString(CONTEXT, "BID_LINES", "CurrentWorkOrder")); //estimate_list, 
			tempCV.put("peachtree_id", Globals.getPreferenceString(CONTEXT, "CUST_ID", "CurrentWorkOrder")); //peachtree_id, 
			tempCV.put("balance", Globals.getPreferenceString(CONTEXT, "BALANCE", "CurrentWorkOrder"));
			
			tempCV.put("history", Globals.getPreferenceString(CONTEXT, "HISTORY_LINES", "CurrentWorkOrder"));//if we have a history
			
			tempCV.put("status", "N");// New, needs to be sent
			tempCV.put("field_remarks", Globals.getPreferenceString(CONTEXT, "FIELD_REMARKS", "CurrentWorkOrder"));
			tempCV.put("est_remarks", Globals.getPreferenceString(CONTEXT, "ESTIMATE_REMARKS", "CurrentWorkOrder"));
			tempCV.put("price_level", Globals.getPreferenceString(CONTEXT, "PRICE_LEVEL", "CurrentWorkOrder"));
			tempCV.put("po_number", Globals.getPreferenceString(CONTEXT, "PO_NUMBER", "CurrentWorkOrder"));
			tempCV.put("contact_status", Globals.getPreferenceString(CONTEXT, "CONTACT_STATUS", "CurrentWorkOrder"));
			tempCV.put("install_date", Globals.getPreferenceString(CONTEXT, "INSTALL_DATE", "CurrentWorkOrder"));//a date with time
			tempCV.put("managed_by", Globals.getPreferenceString(CONTEXT, "MANAGED_BY", "CurrentWorkOrder"));
			tempCV.put("WO_list_title", Globals.getPreferenceString(CONTEXT, "DISPLAY_LINE", "CurrentWorkOrder"));
			tempCV.put("associated_files", Globals.getPreferenceString(CONTEXT, "ASSOCIATED_FILES", "CurrentWorkOrder"));
			tempCV.put("dispatch_time", Globals.getPreferenceString(CONTEXT, "DISPATCH_TIME", "CurrentWorkOrder"));
			tempCV.put("arrive_time", Globals.getPreferenceString(CONTEXT, "ARRIVE_TIME", "CurrentWorkOrder"));
			tempCV.put("diagnostic_time", Globals.getPreferenceString(CONTEXT, "DIAG_TIME", "CurrentWorkOrder"));
			tempCV.put("timegrid_index", Globals.getPreferenceString(CONTEXT, "TIMEGRID_INDEX", "CurrentWorkOrder"));
			tempCV.put("office_work_order", Globals.getPreferenceString(CONTEXT, "OFFICE_WORK_ORDER", "CurrentWorkOrder"));
			tempCV.put("map_number", Globals.getPreferenceString(CONTEXT, "MAP_NUMBER", "CurrentWorkOrder"));
			tempCV.put("special_needs", Globals.getPreferenceString(CONTEXT, "SPECIAL_NEEDS", "CurrentWorkOrder"));
			tempCV.put("tech_id", Globals.gOwner);
			
			//for phase
			tempCV.put("job_number", Globals.getPreferenceString(CONTEXT, "JOB_NUMBER", "CurrentWorkOrder"));
			//for phase fork
			tempCV.put("AcctNum", Globals.getPreferenceString(CONTEXT, "ACCTNUM", "CurrentWorkOrder"));

			tempCV.put("lat", Globals.getPreferenceString(CONTEXT, "LAT", "CurrentWorkOrder"));
			tempCV.put("lon", Globals.getPreferenceString(CONTEXT, "LON", "CurrentWorkOrder"));
			
			tempCV.put("scheduled_by", Globals.getPreferenceString(CONTEXT, "SCHEDULED_BY", "CurrentWorkOrder"));
			
	        // get matching color_value from services
			tempCV.put("service_color", Globals.getSingleValueString("SELECT color_value FROM services WHERE service_id = " + Globals.addQuotes(Globals.getPreferenceString(CONTEXT, "SERVICE_ID", "CurrentWorkOrder")), db));
			
			db.beginTransaction();
			db.insert("WorkOrders", null, tempCV);
			Log.v("fieldWOAdd","OK!");
			
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			db.close();
		}			
	}
	private void getExtras(Intent intent){
		sServiceID = intent.getStringExtra("service_id");
		sServiceDesc = intent.getStringExtra("service_desc");
		sWOCount = intent.getStringExtra("WOCount");
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Intent i = new Intent(this, ServiceCategories.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(i);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.customer_entry);
		Globals.validateData(CONTEXT);
		getExtras(getIntent());
		setupViews();
	}
	private void setupViews(){
		tvService = (TextView)findViewById(R.id.CustomerEntry_ServiceLabel);
		etName = (EditText)findViewById(R.id.CustomerEntry_Name);
		etAddress = (EditText)findViewById(R.id.CustomerEntry_Address);
		etAddress2 = (EditText)findViewById(R.id.CustomerEntry_Address2);
		etCity = (EditText)findViewById(R.id.CustomerEntry_City);
		etState = (EditText)findViewById(R.id.CustomerEntry_State);
		etZipCode = (EditText)findViewById(R.id.CustomerEntry_ZipCode);
		etPhone = (EditText)findViewById(R.id.CustomerEntry_Phone);
		btnCancel = (Button)findViewById(R.id.CustomerEntry_Button_Cancel);
		btnSave = (Button)findViewById(R.id.CustomerEntry_Button_Save);
		
		if(!Globals.isNullOrEmpty(sServiceID))
			tvService.setText("Service: " + sServiceID);
		else
			tvService.setText("Service: Service");
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(Globals.isNullOrEmpty(etName.getText().toString()) && Globals.isNullOrEmpty(etAddress.getText().toString()) && Globals.isNullOrEmpty(etPhone.getText().toString())){
					new AlertDialog.Builder(CONTEXT)
						.setTitle("Warning!")
						.setMessage(getString(R.string.customerEntryPrompt))
						.setPositiveButton(getString(R.string.ok), null).show();
				}else{
					Globals.clear_preferences_currentWO(CONTEXT);
					
					Globals.setPreferenceString(CONTEXT, "DISPLAY_LINE", etName.getText().toString() + " - " + sServiceID + " Created in Field", "CurrentWorkOrder");
					Globals.setPreferenceString(CONTEXT, "SERVICE_DESCRIPTION", sServiceDesc, "CurrentWorkOrder");
					Globals.setPreferenceString(CONTEXT, "SERVICE_ID", sServiceID, "CurrentWorkOrder");
					Globals.setPreferenceString(CONTEXT, "CUST_ID", etName.getText().toString().trim(), "CurrentWorkOrder");
					Globals.setPreferenceString(CONTEXT, "FIRST_NAME", etName.getText().toString().trim(), "CurrentWorkOrder");
					Globals.setPreferenceString(CONTEXT, "ADDRESS1", etAddress.getText().toString().trim(), "CurrentWorkOrder");
					Globals.setPreferenceString(CONTEXT, "ADDRESS2", etAddress2.getText().toString().trim(), "CurrentWorkOrder");
					Globals.setPreferenceString(CONTEXT, "CITY", etCity.getText().toString().trim(), "CurrentWorkOrder");
					Globals.setPreferenceString(CONTEXT, "STATE", etState.getText().toString().trim(), "CurrentWorkOrder");
					Globals.setPreferenceString(CONTEXT, "ZIP_CODE", etZipCode.getText().toString().trim(), "CurrentWorkOrder");
					Globals.setPreferenceString(CONTEXT, "PHONE", "Phone" + "\u0001" + etPhone.getText().toString().trim() + "\u0001", "CurrentWorkOrder");
					Globals.setPreferenceString(CONTEXT, "JOB_NUMBER", "", "CurrentWorkOrder");//for phase
					Globals.setPreferenceString(CONTEXT, "PHASE", "", "CurrentWorkOrder");//for phase
					
					Globals.setPreferenceString(CONTEXT, "ACCTNUM", "", "CurrentWorkOrder");//for phase fork
					
					Globals.setPreferenceString(CONTEXT, "TAX_FLAG", Globals.gsDefaultTax, "CurrentWorkOrder");
				    Globals.setPreferenceString(CONTEXT, "SCHEDULED_BY", Globals.gOwner, "CurrentWorkOrder");
				    
					buildNewWO(true, false);
					
					Intent i = new Intent(CONTEXT, WOList.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(i);
				}
			}
		});
	}
}
