/*
 * Runs one data-entry screen whose input widget is picked by the "sType" extra: a date, a number,
 * a single or multiple choice list, a yes/no choice, a signature or a picture. onCreate first
 * reads the extras and the current work order preferences through getExtras, then setupViews
 * inflates the matching stub layout and wires the buttons, then it restores the survey, photo and
 * signature state that onRetainNonConfigurationInstance kept across a rotation. On OK the input
 * becomes one answer string in sEntry, and the "sFrom" extra decides where it goes: an asset data
 * row, a result returned to the caller, or a transaction. addTrans makes the database change for
 * each transaction type, appends a tab-separated line to two backup files, and inserts a trans
 * row. Pictures are taken by the camera app into a file under the app's files directory, and
 * setPic decodes that file, rotates it by its EXIF tag and shows it.
 */
package com.telvodor.android;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Path;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class Entry extends HSActivity {

	/**
	 * Holds this activity so the anonymous listeners below can pass it wherever a Context is
	 * needed.
	 */
	private final Context CONTEXT = this;

	/**
	 * Appended to generated photo names, and used by setupViews to find where the file name ends
	 * inside a stored picture answer.
	 */
	private final String JPEG_SUFFIX = ".jpg";
	/**
	 * Request code for the camera intent; onActivityResult matches it to redraw the picture.
	 */
	private final static int CAMERA_REQUEST = 5;

	private Button				btnCancel;
	private Button				btnClearSig;
	private Button				btnOK;
	private ImageButton			btnTakePicture;
	private DatePicker			dpDate;
	private EditText			etName;
	private EditText			etNumber;
	private EditText			etSigName;
	private ImageView			ivPicture;
	private ListView			lvList;
	private RadioGroup			rdoGroup;
	private RadioButton			rdoYes;
	private RadioButton			rdoNo;
	private RelativeLayout		mContent;
	private Signature			mSignature;
	private TextView			tvHeading;
	private TextView			tvName;

	private ViewStub			stub;

	/**
	 * Row index from the "position" extra, or -1 when the extra is absent; it is handed back
	 * unchanged to SurveyGrid callers.
	 */
	private int					nPosition;

	/**
	 * Absolute path of the current photo file; setPic decodes from it and may overwrite it with a
	 * rotated copy.
	 */
	private String				mCurrentPhotoPath;
	private String				sAttachName;
	private String				sDataNum;
	/**
	 * The answer string built by the OK handler for the current type.
	 */
	private String				sEntry;
	private String				sField1;
	private String				sField2;
	private String				sFrom;
	/**
	 * Photo file name inside the app's files directory; it is also the first part of a Picture
	 * answer.
	 */
	private String				sImageFileName;
	private String				sLabel;
	private String				sList;
	private String				sName;

	/**
	 * Options from sList split on "~"; index i is list row i, so a checked position maps straight
	 * back to its text.
	 */
	private String[]			sOptions;
	
	private String				sSurveyID;
	private String				sQuestionID;

	private String				sText;
	private String				sTitle;
	private String				sType;
	private String				sTypeNum;

	/**
	 * Records one transaction of type asType and returns true only when every step ran without an
	 * exception. It returns false early, having written nothing, when it shows a warning or helper
	 * dialog or hands off to RemarksEntry. For type "S", asField3 "I" is a time in and "O" a time
	 * out. abForceOut skips the one-work-order check and the remarks prompt, and bFromPause skips
	 * the helper-flag lookup and the crew time changes.
	 */
	private boolean addTrans(String asType, String asField1, String asField2,
			String asField3, String asField4, String asField5, String asField6,
			String asField7, String asField8, String asField9, String asField10, String asField11, boolean abForceOut, boolean bFromPause) {
		boolean bReturn = false;
		try {
			StringBuilder sSQL = new StringBuilder();
			// The work order and service come from the "CurrentWorkOrder" preferences, not from
			// the arguments, and every update branch below targets them.
			String sWorkOrder = Globals.getPreferenceString(this, "WORK_ORDER", "CurrentWorkOrder");
			String sServiceID = Globals.getPreferenceString(this, "SERVICE_ID", "CurrentWorkOrder");
			// Final so the helper dialog listener can capture it.
			final String sEmployeeID = asField2;
			SQLiteDatabase db;
			
			DBHelper mDBHelper = new DBHelper(this);
			sSQL.setLength(0);

			if(asType.equals("S")) //All time entries
			{
				if(asField3.equals("I"))
				{
					if(!abForceOut)
					{
						// With one-time-in on, any crewtime row for this employee whose pause_flag
						// is not 'P' blocks the time in and shows the employee's description.
						if(Globals.gsOneTimeIn.equals("Y")) //An Employee may only be timed into one work order at a time
						{
							sSQL.append("SELECT COUNT(*) FROM crewtime WHERE crew_id = " + Globals.addQuotes(sEmployeeID) + " AND pause_flag <> 'P';");
							if(Globals.getSingleValueLong(this, sSQL.toString()) > 0)
							{
								sSQL.setLength(0);
								sSQL.append("SELECT employee_description FROM Employees WHERE employee_id = " + Globals.addQuotes(sEmployeeID) + " COLLATE NOCASE;");
								new AlertDialog.Builder(this)
								.setTitle("Warning!")
								.setMessage(Globals.getSingleValueString(sSQL.toString()) + " is already timed into another work order. Please time them out of that work order before continuing.")
								.setPositiveButton(android.R.string.ok, null)
								.show();
								return false;
							}
						}
	
						// Work order "0" is admin time. When remarks are enabled, every argument
						// is packed into "crewData" and RemarksEntry is started with request code
						// 4, so the time in can be replayed once a reason is entered; nothing is
						// written now.
						if(sWorkOrder.equals("0") && Globals.gbRemarksOpt && !abForceOut)
						{
							Intent remarksIntent = new Intent();
							remarksIntent.setClass(this, RemarksEntry.class);
							remarksIntent.putExtra("Title", "Admin Time Reason");
							remarksIntent.putExtra("Text", Globals.getPreferenceString(this, "FIELD_REMARKS", "CurrentWorkOrder"));
							remarksIntent.putExtra("From", "Times");
							remarksIntent.putExtra("Type", "Remarks");
							HashMap<String,String> crewMemberInfo = new HashMap<String, String>();
							ArrayList<HashMap<String,String>> crewData = new ArrayList<HashMap<String,String>>();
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
							remarksIntent.putExtra("crewData", crewData);
							startActivityForResult(remarksIntent, 4);
							return false;
						}
					}
					
					// Works out the helper flag in asField9: "P" or "H".
					if(!bFromPause)
					{
						//If Single, just assume they are the Employee.
						if(Globals.gbSingle)
						{
							asField9 = "P";
						}
						else
						{
							// In crew mode the flag depends on the rates: with no crew_rates row
							// for this employee and service, or with equal rate and helper_rate,
							// it is "P". Otherwise the employee's existing time-in row on this
							// work order decides, and the user is asked when that row has neither
							// flag.
							db = mDBHelper.getReadableDatabase();
							sSQL.setLength(0);
	
							sSQL.append("SELECT * FROM crew_rates ");
							sSQL.append(" WHERE crew_id = " + Globals.addQuotes(sEmployeeID));
							sSQL.append(" AND service_id = " + Globals.addQuotes(sServiceID) + ";");
	
							Cursor cursor = db.rawQuery(sSQL.toString(), null);
							try {
								if(cursor.moveToFirst())
								{
									if(cursor.getCount() == 0)
									{
										asField9 = "P";
									}
									else
									{
										// Both rates are parsed as doubles, so different text
										// forms of one number match, e.g. "25" and "25.0" give
										// 25.0 == 25.0 and the flag "P".
										if(Double.parseDouble(cursor.getString(cursor.getColumnIndex("rate"))) == Double.parseDouble(cursor.getString(cursor.getColumnIndex("helper_rate"))))
										{
											asField9 = "P";
										}
										else
										{
											// The rate cursor and database are closed before the
											// times query reopens them; the finally block closes
											// whichever cursor and database the variables hold at
											// the end.
											cursor.close();
											db.close();
	
											db = mDBHelper.getReadableDatabase(); //Open the database
										
											sSQL.setLength(0);
											sSQL.append("SELECT * FROM times ");
											sSQL.append(" WHERE crew_id = " + Globals.addQuotes(sEmployeeID));
											sSQL.append(" AND work_order = " + Globals.addQuotes(sWorkOrder));
											sSQL.append(" AND status_id = 'I';");
	
											cursor = db.rawQuery(sSQL.toString(), null);
	
											if(cursor.moveToFirst())
											{
												if(cursor.getString(cursor.getColumnIndex("helper_flag")).equals("P") || cursor.getString(cursor.getColumnIndex("helper_flag")).equals("H"))
												{
													asField9 = cursor.getString(cursor.getColumnIndex("helper_flag"));
												}
												else
												{
													// The time in is written from the answer, with bFromPause past this question
													DialogInterface.OnClickListener helperListener = new DialogInterface.OnClickListener() {
										                @Override
														public void onClick(DialogInterface dialog, int which) {
										                    // Yes gives "H" and No gives "P". The nested call
										                    // passes bFromPause true, so it only inserts the
										                    // times and trans rows, and the crew time row is
										                    // added here only after that call succeeds.
										                    String sHelper = which == DialogInterface.BUTTON_POSITIVE ? "H" : "P";
										                    if(addTrans(asType, asField1, asField2, asField3, asField4, asField5, asField6, asField7, asField8, sHelper, asField10, asField11, abForceOut, true))
										                    	Globals.addCrewTime(Entry.this, sWorkOrder, sEmployeeID, asField6, asField5, sServiceID, sHelper, Globals.gOwner);
										                }
										            };
													new AlertDialog.Builder(this)
														.setCancelable(false)
														.setMessage("Is " + sEmployeeID + " the HELPER for this Work Order?")
														.setPositiveButton(R.string.yes, helperListener)
														.setNegativeButton(R.string.no, helperListener)
														.show();
													// False because the rows are written later, from the
													// dialog's answer.
													return false;
												}
											}
											else
											{
												asField9 = "P";
											}
										}
									}
								}
								else
								{
									asField9 = "P";
								}
							} finally {
								cursor.close();
								db.close();
							}
						}
	
						// The crew time row is added with the resolved flag before the times row
						// below.
						Globals.addCrewTime(this, sWorkOrder, sEmployeeID, asField6, asField5, sServiceID, asField9, Globals.gOwner);
					}
				}
				else if(asField3.equals("O"))
				{
					// A time out removes this employee's crewtime rows for the current work order,
					// unless the call comes from a pause.
					if(!bFromPause)
					{
						db = mDBHelper.getWritableDatabase();

						// asField1 holds the work order here; for admin time only the rows whose
						// admin_type equals the current service are removed.
						if(asField1.equals("0")) //Admin Time					
						{
							db.execSQL("DELETE FROM CrewTime WHERE wo_id = " + Globals.addQuotes(sWorkOrder) + " AND crew_id = " + Globals.addQuotes(sEmployeeID) + " AND admin_type = " + Globals.addQuotes(sServiceID) + ";");
						}
						else
						{
							db.execSQL("DELETE FROM CrewTime WHERE wo_id = " + Globals.addQuotes(sWorkOrder) + " AND crew_id = " + Globals.addQuotes(sEmployeeID) + ";");
						}
						db.close();
					}
				}

				// Both time in and time out insert a times row, including calls made with
				// bFromPause. asField1 is the work order, asField7 the scheduled time, asField5
				// the stamp, asField6 the category and asField9 the helper flag, with
				// previous_history 'N' and the current GPS position from Globals.
				if(asField3.equals("I") || asField3.equals("O")) {
					db = mDBHelper.getWritableDatabase();
					db.beginTransaction();
					sSQL.setLength(0);
	
					sSQL.append("INSERT INTO times (work_order, datetime_scheduled, crew_id, status_id, datetime_stamp, work_category, helper_flag, previous_history, lat, lon) VALUES(");
					sSQL.append(Globals.addQuotes(asField1) + ", ");
					sSQL.append(Globals.addQuotes(Globals.sFormatYYYY(this, asField7, true, true)) + ", ");
					sSQL.append(Globals.addQuotes(sEmployeeID) + ", ");
					sSQL.append(Globals.addQuotes(asField3) + ", ");
					sSQL.append(Globals.addQuotes(Globals.sFormatYYYY(this, asField5, true, true)) + ", ");
					sSQL.append(Globals.addQuotes(asField6) + ", ");
					sSQL.append(Globals.addQuotes(asField9) + ", 'N', ");
					sSQL.append(Globals.addQuotes(Globals.gGPSLat) + ", " + Globals.addQuotes(Globals.gGPSLon) + ");");
	
					db.execSQL(sSQL.toString());
					db.setTransactionSuccessful();
					db.endTransaction();
					db.close();
				}
			}
			else if(asType.equals("R")) //Remarks
			{
				// The remarks text comes in asField6 and replaces the current work order's
				// field_remarks.
				db = mDBHelper.getWritableDatabase();
				db.beginTransaction();
				sSQL.setLength(0);

				sSQL.append("UPDATE WorkOrders SET field_remarks = " + Globals.addQuotes(asField6));
				sSQL.append(" WHERE work_order = " + Globals.addQuotes(sWorkOrder) + ";");
				db.execSQL(sSQL.toString());
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
			}
			else if(asType.equals("O")) //PO
			{
				// The PO number comes in asField4.
				db = mDBHelper.getWritableDatabase();
				db.beginTransaction();
				sSQL.setLength(0);
				
				sSQL.append("UPDATE WorkOrders SET po_number = " + Globals.addQuotes(asField4));
				sSQL.append(" WHERE work_order = " + Globals.addQuotes(sWorkOrder) + ";");
				db.execSQL(sSQL.toString());
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
			}
			else if(asType.equals("B")) //Bill Service
			{
				// Looks up the service description first, so the work order row and both
				// preferences get the same text; later reads of SERVICE_ID then see the new
				// service.
				String sDesc = Globals.getSingleValueString("SELECT service_desc FROM services WHERE service_id = " + Globals.addQuotes(asField4));

				db = mDBHelper.getWritableDatabase();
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
			else if(asType.equals("T")) //Text
			{
				// Deletes earlier text rows with the same first three fields, so the trans insert
				// below replaces them instead of adding a duplicate.
				db = mDBHelper.getWritableDatabase();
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
			}
			else if(asType.equals("@")) //Materials Survey answer
			{
				// Survey answers go to Materials_Survey with asField1 to asField10 in column
				// order; "@" is left out of the trans insert below, so besides this table it
				// reaches only the backup files.
				db = mDBHelper.getWritableDatabase();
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

			// Every field is passed through sConvertBadChars for both the backup line and the
			// trans row; the type-specific writes above used the raw values.
			String cleanField1 = Globals.sConvertBadChars(asField1);
			String cleanField2 = Globals.sConvertBadChars(asField2);
			String cleanField3 = Globals.sConvertBadChars(asField3);
			String cleanField4 = Globals.sConvertBadChars(asField4);
			String cleanField5 = Globals.sConvertBadChars(asField5);
			String cleanField6 = Globals.sConvertBadChars(asField6);
			String cleanField7 = Globals.sConvertBadChars(asField7);
			String cleanField8 = Globals.sConvertBadChars(asField8);
			String cleanField9 = Globals.sConvertBadChars(asField9);
			String cleanField10 = Globals.sConvertBadChars(asField10);
			String cleanField11 = Globals.sConvertBadChars(asField11);
			
			sSQL.setLength(0);
			// The line number is the trans count plus one, taken before the insert; e.g. with 41
			// rows the line starts "42", the count the table shows once the row below is added.
			sSQL.append(Long.toString(Globals.getSingleValueLong(this, "SELECT COUNT(*) FROM trans") + 1) + "\t");
			sSQL.append(asType + "\t");
			sSQL.append(cleanField1 + "\t");
			sSQL.append(cleanField2 + "\t");
			sSQL.append(cleanField3 + "\t");
			sSQL.append(cleanField4 + "\t");
			sSQL.append(cleanField5 + "\t");
			sSQL.append(cleanField6 + "\t");
			sSQL.append(cleanField7 + "\t");
			sSQL.append(cleanField8 + "\t");
			sSQL.append(cleanField9 + "\t");
			sSQL.append(cleanField10 + "\t");
			sSQL.append(cleanField11 + "\r\n");

			// The same line is written to both transbackup.txt and Completebackup.txt, including
			// for types that get no trans row.
			Globals.saveDataToFile(this, "transbackup.txt", sSQL.toString(), true);
			Log.v("saveDataToFile", "transbackup.txt");
			
			Globals.saveDataToFile(this, "Completebackup.txt", sSQL.toString(), true);
			Log.v("saveDataToFile", "Completebackup.txt");
			
			// Types "Z" and "@" get no trans row and no GPS row.
			if(!asType.equals("Z") && !asType.equals("@"))
			{
				db = mDBHelper.getWritableDatabase(); //Open the database
				db.beginTransaction();
				sSQL.setLength(0);
	
				sSQL.append("INSERT INTO trans(transtype, Field1, Field2, Field3, Field4, Field5, Field6, Field7, Field8, Field9, Field10, Field11) VALUES(");
				sSQL.append(Globals.addQuotes(asType) + ", ");
				sSQL.append(Globals.addQuotes(cleanField1) + ", ");
				sSQL.append(Globals.addQuotes(cleanField2) + ", ");
				sSQL.append(Globals.addQuotes(cleanField3) + ", ");
				sSQL.append(Globals.addQuotes(cleanField4) + ", ");
				sSQL.append(Globals.addQuotes(cleanField5) + ", ");
				sSQL.append(Globals.addQuotes(cleanField6) + ", ");
				sSQL.append(Globals.addQuotes(cleanField7) + ", ");
				sSQL.append(Globals.addQuotes(cleanField8) + ", ");
				sSQL.append(Globals.addQuotes(cleanField9) + ", ");
				sSQL.append(Globals.addQuotes(cleanField10) + ", ");
				sSQL.append(Globals.addQuotes(cleanField11) + "); ");
				db.execSQL(sSQL.toString());
				db.setTransactionSuccessful();
				db.endTransaction();            
				db.close();
	
				//Record GPS coordinates for time in or out
				if(Globals.gbUseGPS && !Globals.isNullOrEmpty(Globals.gGPSLat) && !Globals.isNullOrEmpty(Globals.gGPSLon))
				{
					if(cleanField3.equals("I") || cleanField3.equals("O"))
					{
						//Establish an additional row in TRANS for GPS coordinates.
						db = mDBHelper.getWritableDatabase(); //Open the database
						db.beginTransaction();
						sSQL.setLength(0);
			
						sSQL.append("INSERT INTO trans(transtype, Field1, Field2, Field3, Field4, Field5, Field6, Field7, Field8, Field9, Field10, Field11) VALUES(");
						// The "^" row copies the fields but carries the latitude in Field4 and the
						// longitude in Field9.
						sSQL.append(Globals.addQuotes("^") + ", ");
						sSQL.append(Globals.addQuotes(cleanField1) + ", ");
						sSQL.append(Globals.addQuotes(cleanField2) + ", ");
						sSQL.append(Globals.addQuotes(cleanField3) + ", ");
						sSQL.append(Globals.addQuotes(Globals.gGPSLat) + ", ");
						sSQL.append(Globals.addQuotes(cleanField5) + ", ");
						sSQL.append(Globals.addQuotes(cleanField6) + ", ");
						sSQL.append(Globals.addQuotes(cleanField7) + ", ");
						sSQL.append(Globals.addQuotes(cleanField8) + ", ");
						sSQL.append(Globals.addQuotes(Globals.gGPSLon) + ", ");
						sSQL.append(Globals.addQuotes(cleanField10) + ", ");
						sSQL.append(Globals.addQuotes(cleanField11) + "); ");
			
						db.execSQL(sSQL.toString());
						db.setTransactionSuccessful();
						db.endTransaction();            
						db.close();

						//Save additional row in transbackup.txt
						sSQL.setLength(0);
						// No plus one here: the "^" row is already inserted, so the count is its
						// own number.
						sSQL.append(Long.toString(Globals.getSingleValueLong(this, "SELECT COUNT(*) FROM trans")) + "\t");
						sSQL.append("^" + "\t");
						sSQL.append(cleanField1 + "\t");
						sSQL.append(cleanField2 + "\t");
						sSQL.append(cleanField3 + "\t");
						sSQL.append(Globals.gGPSLat + "\t");
						sSQL.append(cleanField5 + "\t");
						sSQL.append(cleanField6 + "\t");
						sSQL.append(cleanField7 + "\t");
						sSQL.append(cleanField8 + "\t");
						sSQL.append(Globals.gGPSLon + "\t");
						sSQL.append(cleanField10 + "\t");
						sSQL.append(cleanField11 + "\r\n");
						
						Toast.makeText(this, "Saved GPS: " + Globals.gGPSLat + "\n" + Globals.gGPSLon, Toast.LENGTH_SHORT).show();
						Globals.saveDataToFile(this, "transbackup.txt", sSQL.toString(), true);
						Log.v("saveDataToFile", "transbackup.txt");
						Globals.saveDataToFile(this, "Completebackup.txt", sSQL.toString(), true);
						Log.v("saveDataToFile", "Completebackup.txt");
					}
				}
			}
			// Each write above commits its own transaction, so when an exception stops the method
			// the steps already done stay written and false is returned.
			bReturn = true;
		}
		catch(Exception ex) {ex.printStackTrace();}
		
		return bReturn;
	}

	/**
	 * Builds the absolute path of a stored photo name under getFilesDir, so a saved picture answer
	 * can be reopened.
	 */
	private String constructPhotoPath(String photoName) {
		File storageDir = getFilesDir();
		File currentPhotoPath = new File(storageDir, photoName);
		return currentPhotoPath.getAbsolutePath();
	}

	private Uri createImageFile() throws IOException {
		// Joins the work order, survey ID, question ID and compact scheduled time with "{~}", e.g.
		// "1001{~}7{~}3{~}" and the time digits, plus ".jpg"; the scheduled time has spaces, "//",
		// ":" and "-" removed.
		sImageFileName = sWorkOrder + "{~}" + sSurveyID + "{~}" + sQuestionID + "{~}" + Globals.sFormatYYYY(CONTEXT, sDateTimeScheduled, true, true).replace(" ", "").replace("//", "").replace(":", "").replace("-", "") + JPEG_SUFFIX;
		File storageDir = getFilesDir();
		File currentPhotoPath = new File(storageDir, sImageFileName);
		
		// Creates the empty file with world-writable mode so the camera app, which runs as another
		// app, can write the full image into it.
		openFileOutput(sImageFileName, MODE_WORLD_WRITEABLE).close();
		mCurrentPhotoPath = currentPhotoPath.getAbsolutePath();
		return Uri.fromFile(currentPhotoPath);
	}

	@Override
	@Deprecated
	public Object onRetainNonConfigurationInstance() {
		Path pPath = null;
		if(mSignature != null) {
			pPath = mSignature.getPath();
		}
		return new SaveDataBeforeRotate(sSurveyID, sQuestionID, mCurrentPhotoPath, sImageFileName, pPath); 
	}

	/**
	 * Copies the launch extras into fields that setupViews and the OK handler read later, so it
	 * must run before setupViews.
	 */
	private void getExtras(Intent intent) {
		sFrom = intent.getStringExtra("sFrom");
		sText = intent.getStringExtra("sText");
		sType = intent.getStringExtra("sType");
		sLabel = intent.getStringExtra("sLabel");
		sList = intent.getStringExtra("sList");
		sField1 = intent.getStringExtra("sField1");
		sField2 = intent.getStringExtra("sField2");
		sTypeNum = intent.getStringExtra("TypeNum");
		sDataNum = intent.getStringExtra("DataNum");
		nPosition = intent.getIntExtra("position", -1);
		sTitle = intent.getStringExtra("sTitle");
		sSurveyID = intent.getStringExtra("sSurveyID");
		sQuestionID = intent.getStringExtra("sQuestionID");

		if(!Globals.isNullOrEmpty(sTitle)) {
			setTitle(sTitle);
		}

		// The work order and scheduled time come from preferences and are used by createImageFile,
		// saveAssetLine and the addTrans calls.
		sWorkOrder = Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder");
		sDateTimeScheduled = Globals.getPreferenceString(CONTEXT, "DATETIME_SCHEDULED", "CurrentWorkOrder");
	}

	/**
	 * True when at least one activity handles ACTION_IMAGE_CAPTURE; otherwise the picture button
	 * does nothing.
	 */
	private boolean isCameraIntentAvailable() {
		final PackageManager packageManager = getPackageManager();
		final Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The result code is not checked, so setPic also runs after a cancelled capture and
		// returns early when the file holds no picture.
		switch (requestCode) {
			case CAMERA_REQUEST:
		
				Log.i("CAMERA_REQUEST", "Returned");
				
				// setPic divides by the view's size, so it runs only once the view is laid out.
				if(ivPicture.getWidth() != 0) {
					Log.i("CAMERA_REQUEST", "About to setPic()");
					setPic();
				}

				break;
	
			default:
				break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters: getExtras sets sType, sLabel and sText before setupViews reads them,
		// and the saved state is applied after so that mSignature already exists. The layout
		// listener added in setupViews fires later and sees the restored photo path.
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.entry);

		getExtras(getIntent());

		setupViews();
		
		SaveDataBeforeRotate savedData = (SaveDataBeforeRotate)getLastNonConfigurationInstance();
		if(savedData != null) {
			sSurveyID = savedData.sSurveyID;
			sQuestionID = savedData.sQuestionID;
			mCurrentPhotoPath = savedData.mCurrentPhotoPath;
			sImageFileName = savedData.sImageFileName;
			sName = savedData.sName;
			
			if(mSignature != null && savedData.path != null) {
				mSignature.setPath(savedData.path);
			}
		}
	}

	/**
	 * Returns a new bitmap rotated by angle with filtering; an angle of 0 gives a same-size copy.
	 */
	private Bitmap rotateBitmap(Bitmap source, float angle)
	{
	    Matrix matrix = new Matrix();
	    matrix.postRotate(angle);

	    return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}

	/**
	 * Upserts the answer into ContactAssetData keyed by asset ident (sField1), TypeNum and
	 * DataNum, then records an "H" transaction with the same keys, the current time and the
	 * answer. An exception is printed, and the transaction is then skipped.
	 */
	private void saveAssetLine() {
		try {
			StringBuilder sbSQL = new StringBuilder();
			sbSQL.append(" SELECT COUNT(*) FROM ContactAssetData");
			sbSQL.append(" WHERE asset_ident = ?");
			sbSQL.append(" AND TypeNum = ?");
			sbSQL.append(" AND DataNum = ?");

			ContentValues cv = new ContentValues();
			SQLiteDatabase db = new DBHelper(CONTEXT).getWritableDatabase();

			// A count above zero means the row exists and only its Asset_Data is replaced.
			if(DatabaseUtils.longForQuery(db, sbSQL.toString(), new String[] {sField1, sTypeNum, sDataNum}) > 0) {
				//UPDATE
				cv.put("Asset_Data", sEntry);

				db.beginTransaction();
				db.update("ContactAssetData", cv, "Asset_ident = ? AND TypeNum = ? AND DataNum = ?", new String[] {sField1, sTypeNum, sDataNum});
				db.setTransactionSuccessful();
				db.endTransaction();
			}
			else {
				//INSERT
				cv.put("Asset_ident", sField1);
				cv.put("TypeNum", sTypeNum);
				cv.put("DataNum", sDataNum);
				cv.put("Asset_Data", sEntry);

				db.beginTransaction();
				db.insert("ContactAssetData", null, cv);
				db.setTransactionSuccessful();
				db.endTransaction();
			}
			db.close();

			//ADD TRANS Entry
			addTrans("H", sWorkOrder, sField1, sTypeNum, sDataNum, Globals.getCurrentDateTime(true, true), sEntry,
					sDateTimeScheduled, "", "", "", "", false, false);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Decodes in two passes: first only the bounds, to pick a sample size, then the pixels. This
	 * keeps memory near the view's size rather than the camera's.
	 */
	private void setPic() {
		// Get the dimensions of the View
		int targetW		= ivPicture.getWidth();
		int targetH		= ivPicture.getHeight();

		// Get the dimensions of the bitmap
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inJustDecodeBounds	= true;
		BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
		int photoW = bmOptions.outWidth;
		int photoH = bmOptions.outHeight;
		 
		// Determine how much to scale down the image
		int scaleFactor = Math.min(photoW/targetW, photoH/targetH);	 
		// Decode the image file into a Bitmap sized to fill the view
		bmOptions.inJustDecodeBounds	= false;
		bmOptions.inSampleSize		= scaleFactor;
		bmOptions.inPurgeable		= true;

		Bitmap photo = BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);

		// Nothing to show if the file holds no picture, e.g. the camera was cancelled
		if(photo == null) {
			return;
		}
		
		ExifInterface ei = null;
		try {
			ei = new ExifInterface(mCurrentPhotoPath);
		}
		catch (IOException e) {e.printStackTrace();}
		
		int degreesToRotate = 0;

		if(ei != null) {
			// Only the three plain rotation tags are handled; every other orientation value leaves
			// 0.
			int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			switch(orientation) {
				case ExifInterface.ORIENTATION_ROTATE_270:
					degreesToRotate = 270;
					break;
					
				case ExifInterface.ORIENTATION_ROTATE_180:
					degreesToRotate = 180;
					break;
					
				case ExifInterface.ORIENTATION_ROTATE_90:
					degreesToRotate = 90;
					break;
			}
		}

		Bitmap bm = rotateBitmap(photo, degreesToRotate);

		// The rotated image overwrites the file only when it was turned. The re-encoded JPEG
		// carries no orientation tag, so a later setPic on the same file does not rotate it again.
		if(degreesToRotate != 0) {
			//Saves the rotated bitmap back to the file.
			try {
				FileOutputStream fos = new FileOutputStream(mCurrentPhotoPath);
				bm.compress(Bitmap.CompressFormat.JPEG, 85, fos);
				fos.flush();
				fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		ivPicture.setImageBitmap(bm);
	}
	
	private void setupViews() {
		// Finds the views, sets the heading, wires Cancel and OK, then inflates the one input
		// layout for sType into the stub; a type that matches no branch inflates nothing.
		btnCancel = (Button) findViewById(R.id.Entry_btnCancel);
		btnClearSig = (Button) findViewById(R.id.Entry_btnClearSig);
		btnOK = (Button) findViewById(R.id.Entry_btnOK);
		btnTakePicture = (ImageButton) findViewById(R.id.Entry_btnTakePicture);

		etName = (EditText) findViewById(R.id.Entry_etName);

		tvHeading = (TextView) findViewById(R.id.Entry_tvHeading);
		tvName = (TextView) findViewById(R.id.Entry_tvName);

		stub = (ViewStub) findViewById(R.id.Entry_stub);

		tvHeading.setText(sLabel);

		//Pictures can be given a name
		if(sType.equalsIgnoreCase("Picture")) {
			etName.setVisibility(View.VISIBLE);
			tvName.setVisibility(View.VISIBLE);
			
		}
		else {
			etName.setVisibility(View.GONE);
			tvName.setVisibility(View.GONE);
		}

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The answer is built per type and then routed by sFrom; every route ends in
				// finish, except a failed signature check, which returns first.
				if(sType.equalsIgnoreCase("Date")) {
					DateFormat df = android.text.format.DateFormat.getDateFormat(CONTEXT);
					// The deprecated Date constructor counts years from 1900, so the picker's year
					// has 1900 taken off, and the result is formatted in the device's date format.
					sEntry = df.format(new Date(dpDate.getYear() - 1900, dpDate.getMonth(), dpDate.getDayOfMonth()));
				}
				else if(sType.equalsIgnoreCase("Number")) {
					sEntry = etNumber.getText().toString();
				}
				else if(sType.equalsIgnoreCase("List")) {
					// With nothing checked the answer is the empty string.
					if(lvList.getCheckedItemPosition() == -1) {
						sEntry = "";
					}
					else {
						sEntry = sOptions[lvList.getCheckedItemPosition()];
					}
				}
				else if(sType.equalsIgnoreCase("Multi")) {
					String sAnswers = "";
					SparseBooleanArray choices = lvList.getCheckedItemPositions();
	
					// Joins the checked options with ", ", trims the last separator and then
					// switches to "~"; e.g. A and C checked give "A, C, ", then "A, C", then
					// "A~C".
					int numItems = choices.size();
					for(int i = 0; i < numItems; i++) {
						if(choices.valueAt(i)) {
							sAnswers = sAnswers + sOptions[choices.keyAt(i)] + ", ";
						}
					}
	
					if(sAnswers.length() > 0) {
						sAnswers = sAnswers.substring(0, sAnswers.length() - 2);
						sEntry = sAnswers.replace(", ", "~");
					}
					else {
						sEntry = "";
					}
				}
				else if(sType.equalsIgnoreCase("Yes")) {
					// Anything other than a checked Yes, including no choice at all, saves "No".
					if(rdoYes.isChecked()) {
						sEntry = "Yes";
					}
					else {
						sEntry = "No";
					}
				}
				else if(sType.equalsIgnoreCase("Signature") ) {
					String sTitle = "";
					String sMessage = "";

					// A signature needs drawn lines and a typed name; otherwise a dialog explains
					// what is missing and the screen stays open.
					if(mSignature.hasLines()) {
						if(Globals.isNullOrEmpty(etSigName.getText().toString())) {
							sTitle = "Name Required";
							sMessage = "You must type in the name of the signature entered.";
						}
					}
					else {
						sTitle = "Signature Required";
						sMessage = "You are required to capture a signature.";
					}

					if(!Globals.isNullOrEmpty(sTitle)) {
						new AlertDialog.Builder(CONTEXT)
						.setTitle(sTitle)
						.setMessage(sMessage)
						.setCancelable(false)
						.setPositiveButton(android.R.string.ok, null)
						.show();

						return;
					}
					sEntry = mSignature.getSignature();
				}
				else if(sType.equalsIgnoreCase("Picture")) {
					// Saved as the file name, followed by "{~}" and the typed name when one is
					// given, the form setupViews parses back.
					if(!etName.getText().toString().isEmpty())
						sEntry = sImageFileName + "{~}" + etName.getText().toString();
					else
						sEntry = sImageFileName;
				}

				if(sFrom.equalsIgnoreCase("AssetLines")) {
					saveAssetLine();
				}
				else if(sFrom.equalsIgnoreCase("SurveyGrid")) {
					Intent returnIntent = new Intent();
					returnIntent.putExtra("type", sType);
					returnIntent.putExtra("sText", sEntry);
					// etSigName is only set when the signature layout was inflated, so the type is
					// forced to "Signature" only in that case.
					if(etSigName != null) {
						returnIntent.putExtra("sSigName", etSigName.getText().toString());
						returnIntent.putExtra("type", "Signature");
					}
					returnIntent.putExtra("position", nPosition);
					setResult(RESULT_OK, returnIntent);

				}
				else if(sFrom.equalsIgnoreCase("ReviewAssessments")) {
					// The survey ID goes in Field2 and Field4 with the tag "Review" in Field11.
					// Through addTrans's text branch, earlier text rows with the same work order,
					// survey ID and empty Field3 are deleted first.
					addTrans("T", Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"), sSurveyID, "", sSurveyID,
							Globals.getCurrentDateTime(true, true), sEntry, sDateTimeScheduled, etSigName.getText().toString(), "", "", "Review", false, false);
				}
				else if(sFrom.equalsIgnoreCase("USLawnsLMR") || sFrom.equalsIgnoreCase("WODetail")) {
					// Same text transaction with Fields 2 to 4 empty and the tag "LMR"; the delete
					// step therefore replaces the work order's earlier text row that also had
					// those fields empty.
					addTrans("T", Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"),
							"",
							"",
							"",
							Globals.getCurrentDateTime(true, true),
							sEntry,
							sDateTimeScheduled,
							etSigName.getText().toString(),
							"",
							"",
							"LMR",
							false,
							false);
				}

				// Closes the screen on every route; for SurveyGrid the result has already been
				// set.
				finish();
			}
	
		});
	
		if(sType.equalsIgnoreCase("Date")) {
			stub.setLayoutResource(R.layout.type_date);
			dpDate = (DatePicker) stub.inflate();
			// Preloads the picker from a stored date; getYear counts from 1900, so 1900 is added
			// back.
			if(!Globals.isNullOrEmpty(sText) && Globals.isDate(sText)) {
				Date date = new Date(sText);
				dpDate.updateDate(date.getYear() + 1900, date.getMonth(), date.getDate());
			}
		}
		else if(sType.equalsIgnoreCase("Number")) {
			stub.setLayoutResource(R.layout.type_number);
			etNumber = (EditText) stub.inflate();
			etNumber.setTextAppearance(CONTEXT, android.R.style.TextAppearance_Large);
			etNumber.setTextSize(40.0F);
			etNumber.setText(sText);
		}
		else if(sType.equalsIgnoreCase("List")) {
			stub.setLayoutResource(R.layout.type_single_list);
			lvList = (ListView) stub.inflate();
			// A limit of -1 keeps trailing empty strings so indexes stay aligned, e.g. "A~B~"
			// gives three rows: "A", "B" and "".
			sOptions = sList.split("~", -1);
			lvList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_checked, sOptions));
	
			// Checks the first option equal to the stored answer, ignoring case.
			if(!Globals.isNullOrEmpty(sText)) {
				int arrayLength = sOptions.length;
				for(int i = 0; i < arrayLength; i++) {
					if(sOptions[i].equalsIgnoreCase(sText)) {
						lvList.setItemChecked(i, true);
						break;
					}
				}
			}
		}
		else if(sType.equalsIgnoreCase("Multi")) {
			// The stored answer is split the same way, and each option with an exact,
			// case-sensitive match among the values is checked.
			String[] sValues = sText.split("~", -1);

			stub.setLayoutResource(R.layout.type_multi_list);
			lvList = (ListView) stub.inflate();
			sOptions = sList.split("~", -1);
			lvList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, sOptions));

			int arrayLength = sOptions.length;
			int valuesLength = sValues.length;
			for(int i = 0; i < arrayLength; i++) {
				for(int j = 0; j < valuesLength; j++) {
					if(sOptions[i].equals(sValues[j])) {
						lvList.setItemChecked(i, true);
						break;
					}
				}
			}
		}
		else if(sType.equalsIgnoreCase("Yes")) {
			stub.setLayoutResource(R.layout.type_yes);
			rdoGroup = (RadioGroup) stub.inflate();

			rdoYes = (RadioButton) rdoGroup.findViewById(R.id.type_yes);
			rdoNo = (RadioButton) rdoGroup.findViewById(R.id.type_no);

			// When the stored answer is neither, both stay unchecked, which OK then saves as "No".
			if(sText.equalsIgnoreCase("Yes")) {
				rdoYes.setChecked(true);
			}
			else if(sText.equalsIgnoreCase("No")) {
				rdoNo.setChecked(true);
			}
		}
		else if(sType.equalsIgnoreCase("Signature")) {
			btnClearSig.setVisibility(View.VISIBLE);
			stub.setLayoutResource(R.layout.type_signature);
			// Clearing acts only on the signature view; the typed name is kept.
			btnClearSig.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mSignature.clear();
				}
			});

			mContent = (RelativeLayout) stub.inflate();
			mSignature = (Signature) mContent.findViewById(R.id.type_sigSignature);
			etSigName = (EditText) mContent.findViewById(R.id.type_etSigName);
		}
		else if(sType.equalsIgnoreCase("Picture")) {
			btnClearSig.setVisibility(View.GONE);
			btnTakePicture.setVisibility(View.VISIBLE);

			stub.setLayoutResource(R.layout.type_picture);
			mContent = (RelativeLayout)stub.inflate();
			ivPicture = (ImageView)mContent.findViewById(R.id.type_picture);
			// One-shot listener: on the first layout it removes itself and draws the saved photo
			// if a path exists, because setPic needs the view's real size.
			ivPicture.getViewTreeObserver().addOnGlobalLayoutListener(
			new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					ivPicture.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					if(!Globals.isNullOrEmpty(mCurrentPhotoPath)) {
						setPic();
					}
				}
			});
	
			btnTakePicture.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(isCameraIntentAvailable()) {
						Intent takePictureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
						try {
							// The created file's Uri is sent as EXTRA_OUTPUT so the camera writes
							// the full-size image there; if creating the file throws, the intent
							// still starts without an output target.
							takePictureIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, createImageFile());
						} catch (IOException e) {
							e.printStackTrace();
						}
						startActivityForResult(takePictureIntent, CAMERA_REQUEST);
					}
				}
			});
	
			if(!Globals.isNullOrEmpty(sText)) {
				// Splits a stored answer at the end of ".jpg": the file name keeps the suffix, and
				// anything after the following "{~}" is the typed name, e.g. "a{~}b.jpg{~}Front"
				// gives "a{~}b.jpg" and "Front".
				sImageFileName = sText.substring(0, sText.indexOf(JPEG_SUFFIX) + JPEG_SUFFIX.length());
				if(sText.length() > sImageFileName.length())
					etName.setText(sText.substring(sImageFileName.length() + "{~}".length()));
				mCurrentPhotoPath = constructPhotoPath(sImageFileName);
				// Right after inflation the width is usually still 0, in which case the layout
				// listener above draws the photo instead.
				if(ivPicture.getWidth() != 0) {
					setPic();
				}
			}
		}
	}

	/**
	 * Holder handed from onRetainNonConfigurationInstance to the next instance's onCreate; the
	 * constructor's question argument is stored in sQuestionID.
	 */
	private class SaveDataBeforeRotate {
		public String	sName;
		public String	sSurveyID;
		public String	sQuestionID;
		public String	mCurrentPhotoPath;
		public String	sImageFileName;
		public Path		path;
	
		public SaveDataBeforeRotate(String aSurveyID, String aQuestionNumber, String aCurrentPhotoPath, String aImageFileName, Path aPath) {
			sSurveyID = aSurveyID;
			sQuestionID = aQuestionNumber;
			mCurrentPhotoPath = aCurrentPhotoPath;
			sImageFileName = aImageFileName;
			path = aPath;
		}
	}
}
