/*
 * Walks the crew through a list of override questions for the current work order, one question per
 * screen, and hands the outcome back to the calling activity as a result. The question ids and
 * their work categories arrive as parallel lists in the launching intent, and iWhatQuestionOn
 * indexes both. Next saves the shown answer and advances, Back steps back, and stepping below the
 * first question cancels. When the "N" preference in "Options" is "Y", only questions with no
 * listed choices are kept, and a typed depth is asked for instead of a checked choice. In the
 * other mode a valid checked choice is written through addTrans as a "(" transaction, which
 * appends a line to two backup files and inserts a trans row.
 */
package com.telvodor.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class LaborOverride extends HSActivity {

	private final Context CONTEXT = this;

	/**
	 * Passed to setResult as the result code: 3 for the normal question flow, always with an
	 * fbCancel extra, and 50 when the depth mode ends.
	 */
	final private int LABOROVERRIDE_RESULT = 3;
	final private int DEPTHLABOROVERRIDE_RESULT = 50;

	/**
	 * Choices of the shown question, from Dtl_desc split on "~"; list positions match array
	 * indexes, so saveMe reads the answer text by the checked position.
	 */
	private String[] sArray;

	private TextView tvQuestion;
	private ListView lvList;
	private Button btnBack;
	private Button btnNext;
	private EditText etSnowAns;
	private TextView tvSnowDtl;

	/**
	 * Dtl_id found for the shown question and the current customer; depth mode never sets it, so
	 * there it keeps its last value, initially 0.
	 */
	private int m_GroupID;
	private int m_QID;
	/**
	 * Category for the shown position; -1 means none, and saveMe then sends an empty category.
	 */
	private int m_WorkCat;

	private String sWorkOrder;
	private String sCustID;
	private String sDateTimeScheduled;

	/**
	 * Parallel lists from the intent, both read at the same iWhatQuestionOn position.
	 */
	private ArrayList<String> iWorkCats = new ArrayList<String>();
	private ArrayList<String> iLaborID = new ArrayList<String>();

	/**
	 * Set by buildDepthQuestionList; picks the typed depth entry over the checked list.
	 */
	private Boolean bShowDepth = false;

	/**
	 * Depth-mode extras filled by getExtras and sent back unchanged in the result from saveMe.
	 */
	private Boolean bShowComplete = false;
	private String sHelperFlag= "";
	private String sInWorkCat;

	private String sCrew;

	private Boolean bContinueCrew;

	/**
	 * Carries the question index across a configuration change, so the activity reopens on the
	 * same question instead of the first.
	 */
	private class SaveDataBeforeRotate {
		private int iWhatQuestionOn = 0;

		public SaveDataBeforeRotate(int iWhatQuestionOn) {
			super();
			this.iWhatQuestionOn = iWhatQuestionOn;
		}

	}
	
	/**
	 * Zero-based position in iLaborID; -1 means cancel, and iLaborID.size() or more means all
	 * questions are done.
	 */
	private int iWhatQuestionOn = 0;
	@Override
    public void onBackPressed() {		
        // Routes the Back key through the Back button, so on the first question it cancels the
        // labor questions instead of just closing.
        btnBack.performClick();
    }

	@Override
	public Object onRetainNonConfigurationInstance() {
		return new SaveDataBeforeRotate(iWhatQuestionOn);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.labor_override);

		/** Check for data transactions for validation purposes. */
		Globals.validateData(CONTEXT);
		
		/** Restore state kept across a configuration change. */
		SaveDataBeforeRotate temp = (SaveDataBeforeRotate) getLastNonConfigurationInstance();
		if ( temp != null) {
			/** Get what question we were on in the data saved. */
			iWhatQuestionOn = temp.iWhatQuestionOn;
		} else {
			/** This is a new question, so zero here. */
			iWhatQuestionOn = 0;
		}
		
		// getExtras must run first because the depth filter and the first question read iLaborID;
		// getPreferences fills the work order, customer and schedule used by saveMe.
		getExtras(getIntent());
		setupViews();
		getPreferences();

		setTitle("Labor Override");

		/**
		 * In the depth question mode keep only the depth questions and show
		 * them with a text answer.
		 */
		if ((Globals.getPreferenceString(CONTEXT, "N", "Options")
				.equalsIgnoreCase("Y"))) {
			buildDepthQuestionList();
		}

		// With two questions and a restored index of 2, moveNext(true) makes it 3 and finishes at
		// once; the same happens when the depth filter leaves no questions.
		if (iWhatQuestionOn < iLaborID.size()) {
			buildNextQuestion(iLaborID.get(iWhatQuestionOn));
		} else {
			moveNext(true);
		}
	}

	private void buildNextQuestion(String aHdrID) {
		try {
			// Parsing as a number keeps only digits in the SQL; a non-numeric id throws to the
			// catch below and the screen is left unchanged.
			long nHdrID = Long.parseLong(aHdrID.trim());

			if (!bShowDepth) {
				tvQuestion.setText(Globals
						.getSingleValueString("SELECT Question FROM OverRide_Hdr WHERE Hdr_id = "
								+ nHdrID));
			} else {
				// The title in depth mode always names the first category in iWorkCats, whatever
				// position is shown.
				tvQuestion.setText("Work Category: "
						+ Globals
								.getSingleValueString(" SELECT category_description FROM workcat WHERE category_id = "
										+ Long.parseLong(iWorkCats.get(0).trim()))
						+ "\n"
						+ Globals
								.getSingleValueString("SELECT Question FROM OverRide_Hdr WHERE Hdr_id = "
										+ nHdrID));
			}

			if (!bShowDepth) {

				// The group is the dtl_id tied to this question for the customer held in the
				// CUST_ID preference.
				int nGroupID = (int) Globals.getSingleValueLong(this,
						"select distinct dtl_id from ContactOverRide where hdr_id = "
								+ nHdrID
								+ " and peachtree_id = "
								+ Globals.addQuotes(Globals.getPreferenceString(
										CONTEXT, "CUST_ID", "CurrentWorkOrder")));

				// The limit of -1 keeps trailing empty entries: "Yes~No~" gives three rows, the
				// last one blank, so row numbers still line up with line_index values.
				sArray = Globals
						.getSingleValueString(
								"SELECT Dtl_desc FROM OverRide_Dtl WHERE Hdr_id = "
										+ nHdrID + " AND Dtl_id = " + nGroupID)
						.split("~", -1);

				m_GroupID = nGroupID;
			} else {
				// Depth mode does not restrict by Dtl_id; the choices are only read here, since
				// the list stays hidden.
				sArray = Globals.getSingleValueString(
						"SELECT Dtl_desc FROM OverRide_Dtl WHERE Hdr_id = "
								+ nHdrID + ";").split("~", -1);
			}

			m_QID = Integer.parseInt(aHdrID);
			// The category comes from the same position as the question id.
			m_WorkCat = Integer.parseInt(iWorkCats.get(iWhatQuestionOn));

			if (!(bShowDepth)) {

				tvSnowDtl.setVisibility(View.GONE);
				etSnowAns.setVisibility(View.GONE);
				lvList.setVisibility(View.VISIBLE);

				lvList.setAdapter(new ArrayAdapter<String>(this,
						android.R.layout.simple_list_item_checked, sArray));

				// Single choice makes getCheckedItemPosition return the one answer, or -1 when
				// nothing is checked, which the Next handler tests.
				lvList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			} else {

				tvSnowDtl.setVisibility(View.VISIBLE);
				etSnowAns.setVisibility(View.VISIBLE);
				lvList.setVisibility(View.GONE);

				// The Next handler tests whether tvSnowDtl is shown, so this text entry lets it go
				// on without a checked row.
				tvSnowDtl.setText("Snow removed this trip in inches.");

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps only ids whose Dtl_desc is blank, meaning questions without choices, drops blank ids
	 * and ids with choices, then replaces iLaborID and sets bShowDepth. Example: ids "12" with
	 * "Yes~No" and "15" with "" leave iLaborID as ["15"]. An empty list is left alone and
	 * bShowDepth stays false.
	 */
	private void buildDepthQuestionList() {
		try { 
			Boolean bGetSnow = false;
			ArrayList<String> iDepthQuestions = new ArrayList<String>();
			Boolean bOther = false;
			ArrayList<String> iOtherQuestions = new ArrayList<String>();
			if (!iLaborID.isEmpty() && iLaborID.size() > 0) {

				for (String iID : iLaborID) {
					if (!iID.trim().isEmpty()) {
						String sTempQS = Globals
								.getSingleValueString("SELECT Dtl_desc FROM OverRide_Dtl WHERE Hdr_id = "
										+ Long.parseLong(iID.trim()) + ";");
						if (sTempQS.trim().isEmpty()) {
							bGetSnow = true;
							iDepthQuestions.add(iID);
						} else {
							bOther = true;
							iOtherQuestions.add(iID);
						}
					}
				}

				iLaborID = iDepthQuestions;
				bShowDepth = true;

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * In list mode it looks up the dollar amount for the checked row and records it; in depth mode
	 * it stores the typed depth and finishes with a result. On a bad amount or blank depth it
	 * lowers iWhatQuestionOn by one, so the moveNext(true) that Next runs afterwards rebuilds the
	 * same question.
	 */
	private void saveMe() {
		try {
			// line_index is one-based: checked position 0 looks up line_index 1.
			String sTemp = Globals
					.getSingleValueString("SELECT dollar_amount FROM ContactOverRide WHERE hdr_id = "
							+ m_QID
							+ " AND dtl_id = "
							+ m_GroupID
							+ " AND line_index = "
							+ (lvList.getCheckedItemPosition() + 1)
							+ " AND peachtree_id = "
							+ Globals.addQuotes(sCustID));
			String sWorkCat = "";

			if (!String.valueOf(m_WorkCat).equals("-1")) {
				sWorkCat = String.valueOf(m_WorkCat);
			}

			if (!(Globals.getPreferenceString(CONTEXT, "N", "Options")
					.equalsIgnoreCase("Y"))) {
				// Any case of "NO" is sent with "-1" as the amount. The fields are work order,
				// question id, group id, amount, current time, line index, scheduled time, answer
				// text, category and two blanks.
				if (sTemp.toUpperCase().equals("NO")) {
					// record the override answer as a transaction
					addTrans("(", sWorkOrder, String.valueOf(m_QID),
							String.valueOf(m_GroupID), "-1",
							Globals.getCurrentDateTime(true, true),
							String.valueOf(lvList.getCheckedItemPosition() + 1),
							sDateTimeScheduled,
							sArray[lvList.getCheckedItemPosition()], sWorkCat,
							"", "", false, false);
				} else {
					if (Globals.isNumeric(sTemp)) {
						// record the override answer as a transaction
						addTrans("(", sWorkOrder, String.valueOf(m_QID),
								String.valueOf(m_GroupID), sTemp,
								Globals.getCurrentDateTime(true, true),
								String.valueOf(lvList.getCheckedItemPosition() + 1),
								sDateTimeScheduled,
								sArray[lvList.getCheckedItemPosition()], sWorkCat,
								"", "", false, false);
					} else {
						// The decrement below runs at once, before OK is pressed. From index 1 it
						// drops to 0, and Next's moveNext brings it back to 1 and rebuilds the
						// question; OK then moves it to 2 without writing a transaction.
						new AlertDialog.Builder(CONTEXT)
								.setMessage(
										"The answer for this question is invalid.  Something went wrong, so report this to your office and let them know the customer and answer you tried to enter.")
								.setPositiveButton(
										android.R.string.ok,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												moveNext(true);
											}
										}).show();
						// Next moves on after saveMe, so step back; OK moves on.
						iWhatQuestionOn -= 1;
					}
				}
			} else {
				// A blank depth shows the dialog below and steps back instead of saving.
				if (!String.valueOf(etSnowAns.getText()).equals("")) {
					if (Globals.glistDepthList != null) {
						if (!Globals.glistDepthList.isEmpty()) {
							// The typed depth is appended to every depth row whose second element
							// equals the current category; other rows are unchanged. With no list,
							// the answer goes to the DEPTH_ANSWER preference instead.
							for (List<String> depth : Globals.glistDepthList) {

								if (depth.get(1).equals(String.valueOf(m_WorkCat))) {
									depth.add(String.valueOf(etSnowAns
											.getText()));
								}
							}
						}
					} else {
						Globals.setPreferenceString(CONTEXT, "DEPTH_ANSWER",
								String.valueOf(etSnowAns.getText()),
								"CurrentWorkOrder");
					}
					String s = "";
					String sWorkCat2 = "";

					if (sInWorkCat != null) {
						sWorkCat2 = sInWorkCat;

						// The codes 999x, 998x and 997x map to fixed names; any other value is
						// looked up as a numeric category id, and a non-numeric one throws to the
						// catch below before any result is set.
						if (sWorkCat2.equals("999x")) {
							s = "TIME_OUT";
						} else if (sWorkCat2.equals("998x")) {
							s = "TIME_IN";
						} else if (sWorkCat2.equals("997x")) {
							s = "DRIVING";
						} else {
							s = Globals
									.getSingleValueString("SELECT category_description FROM workcat WHERE category_id = "
											+ Long.parseLong(sWorkCat2.trim()) + ";");
						}

					}
					// A missing extra leaves null here, so it becomes "" to send a string back.
					if (sHelperFlag == null){
						sHelperFlag = "";
					}
					
					// return the answers to the calling activity
					Intent iMove = new Intent();
					iMove.putExtra("m_InWorkCat", sWorkCat2);
					iMove.putExtra("WORKCAT_DESCRIPTION", s);
					iMove.putExtra("m_Crew", sCrew);
					iMove.putExtra("m_ContinueCrew", bContinueCrew);
					iMove.putExtra("m_ShowCompleteFlag", bShowComplete);
					iMove.putExtra("m_HelperFlag",  sHelperFlag);
					// Next still calls moveNext(true) after saveMe returns, even though finish has
					// been requested here.
					setResult(DEPTHLABOROVERRIDE_RESULT, iMove);
					finish();
				} else {
					new AlertDialog.Builder(CONTEXT)
							.setTitle("Required Answer")
							.setMessage("Please enter an answer to the question.")
							.setPositiveButton(android.R.string.ok, null)
							.show();
					// Next moves on after saveMe, so step back to stay on this question.
					iWhatQuestionOn -= 1;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the current work order values once at creation; saveMe uses the customer id in its
	 * lookup and passes the work order and schedule to addTrans.
	 */
	private void getPreferences() {
		sWorkOrder = Globals.getPreferenceString(CONTEXT, "WORK_ORDER",
				"CurrentWorkOrder");
		sCustID = Globals.getPreferenceString(CONTEXT, "CUST_ID",
				"CurrentWorkOrder");
		sDateTimeScheduled = Globals.getPreferenceString(CONTEXT,
				"DATETIME_SCHEDULED", "CurrentWorkOrder");
	}

	private void getExtras(Intent iIntent) {
		// These lists replace the empty ones set at the field declarations.
		iWorkCats = (ArrayList<String>) iIntent
				.getSerializableExtra("m_WorkCats");
		iLaborID = (ArrayList<String>) iIntent
				.getSerializableExtra("m_LaborID");
		if ((Globals.getPreferenceString(CONTEXT, "N", "Options")
				.equalsIgnoreCase("Y"))) {
			sCrew = (String) iIntent.getSerializableExtra("m_Crew");

			// Boolean.valueOf gives true only for "true" in any case; null or any other text gives
			// false.
			String sTemp = iIntent.getStringExtra("m_ContinueCrew");
			bContinueCrew = Boolean.valueOf(sTemp);

			sHelperFlag = (String) iIntent
					.getSerializableExtra("m_HelperFlag");

			sInWorkCat = (String) iIntent
					.getSerializableExtra("m_InWorkCat");

			bShowComplete = (Boolean) iIntent
					.getSerializableExtra("m_ShowCompleteFlag");
		}
	}

	/**
	 * Moves the index one step, cancels with fbCancel true when it reaches -1, shows the question
	 * at the new index while it is in range, and otherwise finishes with the mode's result code.
	 */
	private void moveNext(boolean aMovingForward) {
		try {

			if (aMovingForward) {
				iWhatQuestionOn += 1;
			} else {
				iWhatQuestionOn -= 1;
			}

			/** Check to see if we want to cancel the labor questions. */
			if (iWhatQuestionOn == -1) {
				/** Try to set the option back in the case of depth question. */
				if ((Globals.getPreferenceString(CONTEXT, "N", "Options")
						.equalsIgnoreCase("Y"))) {
					// Clears the depth option, so the mode test in this class reads false
					// afterwards.
					Globals.setPreferenceString(CONTEXT, "N", "N", "Options");
				}

				/** Cancel the timing process. */
				Intent iMove = new Intent();
				iMove.putExtra("fbCancel", true);
				setResult(LABOROVERRIDE_RESULT, iMove);
				finish();
			}

			if (iWhatQuestionOn < iLaborID.size()) {
				buildNextQuestion(iLaborID.get(iWhatQuestionOn));
			} else {
				Intent iMove = new Intent();
				// Normal mode reports fbCancel false; depth mode sends code 50 with no extras.
				if (!(Globals.getPreferenceString(CONTEXT, "N", "Options")
						.equalsIgnoreCase("Y"))) {
					iMove.putExtra("fbCancel", false);
					setResult(LABOROVERRIDE_RESULT, iMove);
				} else {
					setResult(DEPTHLABOROVERRIDE_RESULT, iMove);
				}

				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setupViews() {
		tvQuestion = (TextView) findViewById(R.id.LaborOverride_question);
		etSnowAns = (EditText) findViewById(R.id.LaborOverride_snow_answer);
		tvSnowDtl = (TextView) findViewById(R.id.LaborOverride_snow_dtl);
		lvList = (ListView) findViewById(R.id.LaborOverride_list);
		btnBack = (Button) findViewById(R.id.LaborOverride_btnBack);
		btnNext = (Button) findViewById(R.id.LaborOverride_btnNext);

		// Back never saves; it only steps the index down.
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				moveNext(false);
			}
		});

		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// an answer must be checked unless the depth entry is shown
				if ((lvList.getCheckedItemPosition() == -1)
						&& !(tvSnowDtl.isShown())) {
					new AlertDialog.Builder(CONTEXT)
							.setMessage("Please select one of the answers.")
							.setPositiveButton(android.R.string.ok, null)
							.show();
				} else {
					// saveMe must run before moveNext, because its decrement on failure relies on
					// this increment to land back on the same question.
					saveMe();
					moveNext(true);
				}
			}
		});
	}

	/**
	 * Writes one transaction: the type picks a table write (time in or out, remarks, PO, service,
	 * time delete or survey), then every type appends a tab-separated line to both backup files
	 * and most insert a trans row. The "(" type used here matches no branch, so it goes straight
	 * to the backup and trans steps. Returns false when a crew member is already timed in or an
	 * exception is caught, otherwise true.
	 */
	private boolean addTrans(String asType, String asField1, String asField2,
			String asField3, String asField4, String asField5, String asField6,
			String asField7, String asField8, String asField9,
			String asField10, String asField11, boolean abForceOut,
			boolean bFromPause) {
		try {
			String sWorkOrder = "";
			String sServiceID = "";
			StringBuilder sSQL = new StringBuilder();
			DBHelper dbHelper = new DBHelper(CONTEXT);
			SQLiteDatabase db;

			sWorkOrder = Globals.getPreferenceString(CONTEXT, "WORK_ORDER",
					"CurrentWorkOrder");
			sServiceID = Globals.getPreferenceString(CONTEXT, "SERVICE_ID",
					"CurrentWorkOrder");

			sSQL.setLength(0);
			
			if (asType.equals("S")) {

				if (asField3.equals("I")) {// time in
					// With one-time-in on and no forced time out, a crew member who has an
					// unpaused crewtime row gets a warning and nothing is written.
					if (!(abForceOut) && Globals.gsOneTimeIn.equals("Y")) {
						// determine if the person is already timed in to a job.
						sSQL.append("SELECT COUNT(*) FROM crewtime WHERE crew_id = "
								+ Globals.addQuotes(asField2)
								+ " AND pause_flag <> 'P';");
						if (Globals.getSingleValueLong(CONTEXT,
								sSQL.toString()) > 0) {
							sSQL.setLength(0);
							sSQL.append("SELECT employee_description FROM Employees WHERE employee_id = "
									+ Globals.addQuotes(asField2)
									+ " COLLATE NOCASE;");

							new AlertDialog.Builder(CONTEXT)
									.setTitle("Warning!")
									.setMessage(
											Globals.getSingleValueString(sSQL
													.toString())
													+ " is already timed into another work order. Please time them out of that work order before continuing.")
									.setPositiveButton(android.R.string.ok,
											null).show();
							return false;
						}
					}

					// On work order "0" with remarks enabled, RemarksEntry is opened and
					// Globals.gsEntry becomes field11 unless it is "ENTRY CANCELLED" or blank.
					if (sWorkOrder.equals("0") && Globals.gbRemarksOpt && !(abForceOut)) {
						Intent iMove = new Intent();
						iMove.setClass(CONTEXT, RemarksEntry.class);
						iMove.putExtra("Title", "Admin Time Reason");
						iMove.putExtra(
								"Text",
								Globals.getPreferenceString(CONTEXT,
										"FIELD_REMARKS", "CurrentWorkOrder"));
						iMove.putExtra("From", "Times");
						iMove.putExtra("Type", "Remarks");

						startActivity(iMove);
					
						if (!Globals.gsEntry.equals("ENTRY CANCELLED")
								&& !Globals.gsEntry.trim().equals("")) {
							asField11 = Globals.gsEntry;
						}else
							asField11="";
					}

					if (!bFromPause){
						// The helper flag becomes "P" in single mode, with no crew rate row, or
						// when the rate equals the helper rate; otherwise an earlier time-in row
						// on this order supplies "P" or "H", and with none found it is "P".
						if (!(Globals.gbSingle)) {
							db = dbHelper.getReadableDatabase();
							sSQL.setLength(0);
							sSQL.append("SELECT * FROM crew_rates ");
							sSQL.append(" WHERE crew_id = "
									+ Globals.addQuotes(asField2));
							sSQL.append(" AND service_id = "
									+ Globals.addQuotes(sServiceID) + ";");
							Cursor cursor = db.rawQuery(sSQL.toString(), null);
	
							if (!cursor.moveToFirst()) {
								// no crew rate found, so use primary
								asField9 = "P";
							} else {
								if (cursor.getCount() == 0) {
									// no crew rate found, so use primary
									asField9 = "P";
								} else {
									if (Double.parseDouble(cursor.getString(cursor
											.getColumnIndex("rate"))) == Double
											.parseDouble(cursor.getString(cursor
													.getColumnIndex("helper_rate")))) {
										asField9 = "P";
									} else {
										cursor.close();
										db.close();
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
											// no earlier time in found, so use primary
											asField9 = "P";
										} else {
											if (cursor.getCount() > 0) {
												// Only "P" or "H" is copied; any other stored value
												// leaves field9 as passed in.
												if (cursor.getString(
														cursor.getColumnIndex("helper_flag"))
														.equals("P")
														|| cursor.getString(
																cursor.getColumnIndex("helper_flag"))
																.equals("H")) {
													asField9 = cursor.getString(cursor
															.getColumnIndex("helper_flag"));
												}
											}
	
										}
	
									}
								}
							}
	
							cursor.close();
							db.close();
						} else {
							asField9 = "P";
						}
						// Crew time is recorded only when not resuming from a pause.
						Globals.addCrewTime(
								CONTEXT, 
								sWorkOrder, 
								asField2,
								asField6, 
								asField5, 
								sServiceID,
								asField9, 
								Globals.gOwner);
					}

				} else if (asField3.equals("O")) {// time out
					if (!bFromPause){
						db = dbHelper.getWritableDatabase();
						
						// On work order "0" only rows whose admin_type matches the current service
						// are deleted; otherwise all of this crew's rows on the order go.
						if (asField1.equals("0")) {
							db.execSQL("DELETE FROM CrewTime WHERE wo_id = "
									+ Globals.addQuotes(sWorkOrder)
									+ " AND crew_id = "
									+ Globals.addQuotes(asField2)
									+ " AND admin_type = "
									+ Globals.addQuotes(sServiceID) + ";");
						} else {
							db.execSQL("DELETE FROM CrewTime WHERE wo_id = "
									+ Globals.addQuotes(sWorkOrder)
									+ " AND crew_id = "
									+ Globals.addQuotes(asField2) + ";");
						}
						
						db.close();
					}
				}

				// Both time in and time out add a times row, with dates reformatted by
				// sFormatYYYY, previous_history 'N' and blank lat and lon.
				if (asField3.equals("I") || asField3.equals("O")) {

					db = dbHelper.getWritableDatabase();
					db.beginTransaction();
					sSQL.setLength(0);
					sSQL.append("INSERT INTO times (work_order, datetime_scheduled, crew_id, status_id, datetime_stamp, work_category, helper_flag, previous_history, lat, lon) VALUES(");
					sSQL.append(Globals.addQuotes(asField1) + ", ");
					sSQL.append(Globals.addQuotes(Globals.sFormatYYYY(CONTEXT,
							asField7, true, true))
							+ ", ");
					sSQL.append(Globals.addQuotes(asField2) + ", ");
					sSQL.append(Globals.addQuotes(asField3) + ", ");
					sSQL.append(Globals.addQuotes(Globals.sFormatYYYY(CONTEXT,
							asField5, true, true))
							+ ", ");
					sSQL.append(Globals.addQuotes(asField6) + ", ");
					sSQL.append(Globals.addQuotes(asField9)
							+ ", 'N', '', '');");

					db.execSQL(sSQL.toString());
					db.setTransactionSuccessful();
					db.endTransaction();
					db.close();
				}
			} else if (asType.equals("R")) {// update remarks

				// Remarks come from field6.
				db = dbHelper.getWritableDatabase();
				db.beginTransaction();
				sSQL.setLength(0);
				sSQL.append("UPDATE WorkOrders SET field_remarks = "
						+ Globals.addQuotes(asField6));
				sSQL.append(" WHERE work_order = "
						+ Globals.addQuotes(sWorkOrder) + ";");
				db.execSQL(sSQL.toString());
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
			}else if (asType.equals("O")) {//update po

				// The PO number comes from field4.
				db = dbHelper.getWritableDatabase();
				db.beginTransaction();
				sSQL.setLength(0);
				sSQL.append("UPDATE WorkOrders SET po_number = "
						+ Globals.addQuotes(asField4));
				sSQL.append(" WHERE work_order = "
						+ Globals.addQuotes(sWorkOrder) + ";");
				db.execSQL(sSQL.toString());
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
			}else if (asType.equals("B")) {  // update service type

				// The service description is looked up first so the work order row and the
				// CurrentWorkOrder preferences get the same id and description.
				String sDesc = Globals
						.getSingleValueString("SELECT service_desc FROM services WHERE service_id = "
								+ Globals.addQuotes(asField4));

				db = dbHelper.getWritableDatabase();
				db.beginTransaction();
				sSQL.setLength(0);
				sSQL.append("UPDATE WorkOrders SET service_id = "
						+ Globals.addQuotes(asField4));
				sSQL.append(" , service_description = " + Globals.addQuotes(sDesc));
				sSQL.append(" WHERE work_order = "
						+ Globals.addQuotes(sWorkOrder) + ";");
				db.execSQL(sSQL.toString());
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();

				Globals.setPreferenceString(CONTEXT, "SERVICE_ID", asField4,
						"CurrentWorkOrder");
				Globals.setPreferenceString(CONTEXT, "SERVICE_DESCRIPTION",
						sDesc, "CurrentWorkOrder");

			} else if (asType.equals("T")) {
				/* this delete is only for times */
				db = dbHelper.getWritableDatabase();
				db.beginTransaction();
				sSQL.setLength(0);
				sSQL.append("DELETE FROM trans WHERE transtype = 'T' ");
				sSQL.append(" AND field1 = " + Globals.addQuotes(asField1));
				sSQL.append(" AND field2 = " + Globals.addQuotes(asField2));
				sSQL.append(" AND field3 = " + Globals.addQuotes(asField3)
						+ ";");
				db.execSQL(sSQL.toString());
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();

			}else if (asType.equals("@")) {

				// Survey answers go to Materials_Survey in field order 1 to 10; field11 is not
				// stored in that table.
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


			// Conversion happens after the table writes above, so those used the raw values; only
			// the backup line and the trans row get converted fields.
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
			// The sequence number is the trans row count plus one, counted before this call's
			// insert: with 7 rows it is "8". The line has 13 tab-separated fields and ends in
			// CRLF.
			sSQL.append(String.valueOf(Globals.getSingleValueLong(CONTEXT,
					"SELECT COUNT(*) FROM trans") + 1)
					+ "\t");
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

			// The same line is passed to both backup files.
			Globals.saveDataToFile(CONTEXT, "transbackup.txt", sSQL.toString(), true);
			Log.v("saveDataToFile", "transbackup.txt");			
			Globals.saveDataToFile(CONTEXT, "Completebackup.txt", sSQL.toString(), true);
			Log.v("saveDataToFile", "Completebackup.txt");
			
			// Types "Z" and "@" get backup lines but no trans row.
			if (!asType.equals("Z") && !asType.equals("@")) {	
				db = dbHelper.getWritableDatabase();
				db.beginTransaction();
				sSQL.setLength(0);
				sSQL.append("INSERT INTO trans(transtype, field1, field2, field3, field4, field5, field6, field7, field8, field9, field10, field11) VALUES(");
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
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

}
