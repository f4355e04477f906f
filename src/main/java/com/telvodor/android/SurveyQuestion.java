package com.telvodor.android;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Asks an assessment one question at a time: the twin of SurveyGrid on the same Survey table,
 * the same Globals.gsSurvey layout and the same trans rows. Yes/No answers follow the question's
 * yes_direction/no_direction. The last answer saves the survey and closes it the way the caller
 * ("from") expects: a result for PreWork and Complete, the incomplete close-out for Incomplete,
 * Mileage after the mileage assessment.
 */
public class SurveyQuestion extends HSActivity {
	/** Value: Context */
	private final Context CONTEXT = this;

	/** Value: Number of fields in each Survey Question Array */
	private final int SURVEY_FIELDS = 25;

	/** Value: from */
	private String sFrom;

	/** Value: id */
	private int nSurveyNumber;

	/** Value: fnPartNumber */
	private String sPartNumber;

	/** Value: fnPartStamp */
	private String sPartStamp;

	/** True when the survey holds an asset question ('A'): answers are then '!' rows for the asset. */
	private boolean bAssetSurvey;

	/** True once AssetLines has returned lines for this screen's asset into Globals.gsAssSurvey. */
	private boolean bAssetLinesFilled = false;

	/** Index of the question shown in Globals.gsSurvey. */
	private int nIndex = 0;

	/** Questions answered before the one shown, in order; Previous walks back through them. */
	private final ArrayList<Integer> alVisited = new ArrayList<Integer>();

	private TextView tvNumber, tvQuestion, tvAnswer;
	private EditText etAnswer;
	private Button btnAnswer, btnRemarks, btnPrevious, btnParts, btnNext;
	private DatabaseWebService g_webService;

	@Override
	public void onBackPressed() {
		// The callers that wait for a result always get one, so they can ask again.
		if (sFrom.equalsIgnoreCase("Complete")) {
			setResult(1, new Intent().putExtra("fbCancel", true));
		} else if (sFrom.equalsIgnoreCase("PreWork")) {
			setResult(Globals.SURVEY_RESULT_CODE, new Intent());
		}
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.survey_question);

		Globals.validateData(CONTEXT);

		getExtras(getIntent());
		getPreferences();
		setupViews();

		if (sFrom.equalsIgnoreCase("Complete") || sFrom.equalsIgnoreCase("PreWork") || sFrom.equalsIgnoreCase("Incomplete")
				|| sFrom.equalsIgnoreCase("Mileage") || sFrom.equalsIgnoreCase("Parts")) {
			btnParts.setVisibility(View.GONE);
		}
		if (sFrom.equalsIgnoreCase("Incomplete")) {
			g_webService = new DatabaseWebService(CONTEXT, Globals.getPreferenceString(CONTEXT, "LastServer",
					"IniFile"), Globals.getPreferenceString(CONTEXT, "Port", "IniFile"), Globals
					.getPreferenceString(CONTEXT, "LastServiceID", "IniFile"));
		}

		bAssetSurvey = !getValue("SELECT COUNT(*) FROM Survey WHERE survey_id = ? AND question_type = 'A'",
				String.valueOf(nSurveyNumber)).equals("0");
		bFillSurvey();
		showQuestion();
	}

	/**
	 * Back here from RemarkCategories or from the parts screens (CLEAR_TOP|SINGLE_TOP): the
	 * survey goes on where it was, with any picked remarks added to the answer.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		String sRemark = Globals.getPreferenceString(CONTEXT, "REMARKS_PICKED", "CurrentWorkOrder");
		Globals.setPreferenceString(CONTEXT, "REMARKS_PICKED", "", "CurrentWorkOrder");
		if (sRemark.length() > 0 && etAnswer.getVisibility() == View.VISIBLE) {
			if (etAnswer.length() == 0) {
				etAnswer.setText(sRemark.trim());
			} else {
				etAnswer.append(sRemark);
			}
		}
	}

	/**
	 * Function Name: getExtras
	 * 
	 * Description: Gets any passed in extra values.
	 */
	private void getExtras(Intent intent) {
		sFrom = Globals.ifNullMakeEmpty(intent.getStringExtra("from"));
		nSurveyNumber = intent.getIntExtra("id", -1);
		sPartNumber = intent.getStringExtra("fnPartNumber");
		sPartStamp = intent.getStringExtra("fnPartStamp");
		sAssetID = intent.getStringExtra("Asset_ident");
		if (!Globals.isNullOrEmpty(intent.getStringExtra("title"))) {
			setTitle(intent.getStringExtra("title"));
		}

		if (Globals.isNullOrEmpty(sAssetID)) {
			sAssetID = Globals.getPreferenceString(CONTEXT, "ASSET_ID", "CurrentWorkOrder");
		}
	}

	/**
	 * Function Name: getPreferences
	 * 
	 * Description: Gets saved application preferences.
	 */
	private void getPreferences() {
		sWorkOrder = Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder");
		sCustID = Globals.getPreferenceString(CONTEXT, "CUST_ID", "CurrentWorkOrder");
		sDateTimeScheduled = Globals.getPreferenceString(CONTEXT, "DATETIME_SCHEDULED", "CurrentWorkOrder");
	}

	/** The first column of the first row, "" when there is none. */
	private String getValue(String sSQL, String... args) {
		Cursor cursor = HindSite.getDatabase().rawQuery(sSQL, args);
		try {
			return cursor.moveToFirst() ? Globals.ifNullMakeEmpty(cursor.getString(0)) : "";
		} finally {
			cursor.close();
		}
	}

	/** Text questions other than date and number ones are typed in here; the rest go to Entry. */
	private boolean isTyped(String[] asQuestion) {
		String sTextType = Globals.ifNullMakeEmpty(asQuestion[12]);
		return asQuestion[4].equals("T") && !sTextType.equalsIgnoreCase("D") && !sTextType.equalsIgnoreCase("N");
	}

	private void setupViews() {
		tvNumber = (TextView) findViewById(R.id.SurveyQuestion_tvNumber);
		tvQuestion = (TextView) findViewById(R.id.SurveyQuestion_tvQuestion);
		tvAnswer = (TextView) findViewById(R.id.SurveyQuestion_tvAnswer);
		etAnswer = (EditText) findViewById(R.id.SurveyQuestion_etAnswer);
		btnAnswer = (Button) findViewById(R.id.SurveyQuestion_btnAnswer);
		btnRemarks = (Button) findViewById(R.id.SurveyQuestion_btnRemarks);
		btnPrevious = (Button) findViewById(R.id.SurveyQuestion_btnPrevious);
		btnParts = (Button) findViewById(R.id.SurveyQuestion_btnParts);
		btnNext = (Button) findViewById(R.id.SurveyQuestion_btnNext);

		btnAnswer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openEntry();
			}
		});

		btnRemarks.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// RemarkCategories appends to REMARKS_PICKED and brings this screen back.
				Globals.setPreferenceString(CONTEXT, "REMARKS_PICKED", "", "CurrentWorkOrder");
				Intent i = new Intent(CONTEXT, RemarkCategories.class);
				i.putExtra("HasCategory", true);
				i.putExtra("From", "Assessment");
				startActivity(i);
			}
		});

		btnPrevious.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				keepTypedAnswer();
				nIndex = alVisited.remove(alVisited.size() - 1);
				showQuestion();
			}
		});

		btnParts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				if (bAssetSurvey || !getValue("SELECT COUNT(*) FROM Materials WHERE work_order = ?", sWorkOrder).equals("0")) {
					intent.setClass(CONTEXT, Materials.class);
					intent.putExtra("From", "SurveyQuestion");
					intent.putExtra("OpenedFrom", "SurveyQuestion");
				} else {
					intent.setClass(CONTEXT, PartsCategory.class);
					intent.putExtra("OpenedFrom", "SurveyQuestion");
					intent.putExtra("ActivityType", "PartCats");
				}
				startActivity(intent);
			}
		});

		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nextQuestion();
			}
		});
	}

	/**
	 * Loads the questions of the survey into Globals.gsSurvey, with an options question ('O')
	 * replaced by the questions of the survey it names, as SurveyGrid does.
	 */
	private void bFillSurvey() {
		ArrayList<String[]> alQuestions = new ArrayList<String[]>();
		Cursor crsSurvey = HindSite.getDatabase().rawQuery("SELECT * FROM Survey WHERE survey_id = ? ORDER BY sort_order",
				new String[] {String.valueOf(nSurveyNumber)});
		try {
			while (crsSurvey.moveToNext()) {
				String sType = crsSurvey.getString(crsSurvey.getColumnIndex("question_type"));
				String sOptions = crsSurvey.getString(crsSurvey.getColumnIndex("type_options"));
				if ("O".equals(sType)) {
					if (Globals.isNumeric(sOptions)) {
						Cursor crsTemp = HindSite.getDatabase().rawQuery("SELECT * FROM Survey WHERE survey_id = ? ORDER BY sort_order",
								new String[] {sOptions});
						while (crsTemp.moveToNext()) {
							alQuestions.add(fillSurveyQuestion(crsTemp));
						}
						crsTemp.close();
					}
				} else {
					alQuestions.add(fillSurveyQuestion(crsSurvey));
				}
			}
		} finally {
			crsSurvey.close();
		}
		Globals.gsSurvey = alQuestions.toArray(new String[alQuestions.size()][]);
	}

	/**
	 * One gsSurvey row, in SurveyGrid's layout, with the last answer saved for this work order
	 * (or the user-defined field the question is tied to) as its answer.
	 */
	private String[] fillSurveyQuestion(Cursor aQuestion) {
		String[] asQuestion = new String[SURVEY_FIELDS];
		String[] asColumns = {"survey_id", "survey_name", "question_id", "question", "question_type", "type_options",
				"req_flag", "sort_order", "ud_number", "subline", "append_flag"};
		for (int x = 0; x < asColumns.length; x++) {
			asQuestion[x] = Globals.ifNullMakeEmpty(aQuestion.getString(aQuestion.getColumnIndex(asColumns[x])));
		}
		asQuestion[11] = "";
		asQuestion[12] = aQuestion.getString(aQuestion.getColumnIndex("text_type"));
		asQuestion[13] = aQuestion.getString(aQuestion.getColumnIndex("text_length"));
		asQuestion[14] = aQuestion.getString(aQuestion.getColumnIndex("yes_direction"));
		asQuestion[15] = aQuestion.getString(aQuestion.getColumnIndex("no_direction"));
		asQuestion[16] = aQuestion.getString(aQuestion.getColumnIndex("dollar_value"));
		if (!Globals.isNumeric(asQuestion[16])) {
			asQuestion[16] = "0";
		}
		asQuestion[17] = "";
		asQuestion[18] = "0";
		asQuestion[19] = "";
		asQuestion[20] = "N";
		asQuestion[21] = "N";
		asQuestion[22] = aQuestion.getString(aQuestion.getColumnIndex("office_notify_yes"));
		asQuestion[23] = aQuestion.getString(aQuestion.getColumnIndex("office_notify_no"));
		asQuestion[24] = "";

		// A part's survey starts empty: its answers belong to the new part line.
		if (!sFrom.equalsIgnoreCase("Parts")) {
			Cursor cursor;
			if (bAssetSurvey) {
				cursor = HindSite.getDatabase().rawQuery("SELECT Field6, Field8 FROM trans WHERE transtype = '!' AND Field1 = ? "
						+ " AND Field2 = ? AND Field3 = ? AND Field4 = ? ORDER BY Field5 DESC LIMIT 1",
						new String[] {sWorkOrder, asQuestion[0], asQuestion[2], sAssetID});
			} else {
				cursor = HindSite.getDatabase().rawQuery("SELECT Field6, Field8 FROM trans WHERE transtype = 'T' AND Field1 = ? "
						+ " AND Field2 = ? AND Field3 = ? AND Field4 = ? ORDER BY Field5 DESC LIMIT 1",
						new String[] {sWorkOrder, asQuestion[0], asQuestion[2], asQuestion[0]});
			}
			if (cursor.moveToFirst()) {
				asQuestion[11] = Globals.ifNullMakeEmpty(cursor.getString(0));
				asQuestion[17] = Globals.ifNullMakeEmpty(cursor.getString(1));
			}
			cursor.close();
		}

		if (Globals.isNumeric(asQuestion[8]) && Integer.parseInt(asQuestion[8]) > 0 && Globals.isNullOrEmpty(asQuestion[11])) {
			if (Globals.isNumeric(asQuestion[9]) && Integer.parseInt(asQuestion[9]) > 0) {
				asQuestion[11] = getValue("SELECT field_value FROM udsubs WHERE udnumber = ? AND subline = ? AND peachtree_id = ?",
						asQuestion[8], asQuestion[9], sCustID);
			} else {
				asQuestion[11] = Globals.getPreferenceString(CONTEXT, Globals.getUDArrayName(Integer.parseInt(asQuestion[8]) - 1),
						"CurrentWorkOrder");
			}
		}
		return asQuestion;
	}

	/** Keeps what was typed for the question shown. */
	private void keepTypedAnswer() {
		if (Globals.gsSurvey.length > 0 && isTyped(Globals.gsSurvey[nIndex])) {
			Globals.gsSurvey[nIndex][11] = etAnswer.getText().toString();
		}
	}

	private void showQuestion() {
		int nCount = Globals.gsSurvey.length;

		btnPrevious.setEnabled(!alVisited.isEmpty());
		if (nCount == 0) {
			tvNumber.setText("");
			tvQuestion.setText("");
			etAnswer.setVisibility(View.GONE);
			btnRemarks.setVisibility(View.GONE);
			tvAnswer.setVisibility(View.GONE);
			btnAnswer.setVisibility(View.GONE);
			return;
		}

		String[] asQuestion = Globals.gsSurvey[nIndex];
		boolean bTyped = isTyped(asQuestion);

		tvNumber.setText(getString(R.string.surveyQuestionNumber, nIndex + 1, nCount));
		tvQuestion.setText(asQuestion[3]);

		etAnswer.setVisibility(bTyped ? View.VISIBLE : View.GONE);
		btnRemarks.setVisibility(bTyped ? View.VISIBLE : View.GONE);
		tvAnswer.setVisibility(bTyped ? View.GONE : View.VISIBLE);
		btnAnswer.setVisibility(bTyped ? View.GONE : View.VISIBLE);

		if (bTyped) {
			etAnswer.setText(asQuestion[11]);
		} else if (asQuestion[4].equals("S")) {
			// The signature itself is not shown, only the name typed with it.
			tvAnswer.setText(asQuestion[17]);
		} else {
			tvAnswer.setText(Globals.ifNullMakeEmpty(asQuestion[11]).replace("~", ", "));
		}
	}

	/**
	 * Opens the answer screen for the question shown, with SurveyGrid's extras: Entry for dates,
	 * numbers, lists, yes/no, signatures and pictures, AssetLines for the asset question.
	 */
	private void openEntry() {
		String[] asQuestion = Globals.gsSurvey[nIndex];
		String sDataType = asQuestion[4];
		String sTextType = Globals.ifNullMakeEmpty(asQuestion[12]);
		String sType;

		if (sDataType.equals("A")) {
			openAssetLines();
			return;
		} else if (sDataType.equals("T") && sTextType.equalsIgnoreCase("D")) {
			sType = "Date";
		} else if (sDataType.equals("T")) {
			sType = "Number";
		} else if (sDataType.equals("L") || sDataType.equals("D")) {
			sType = "List";
		} else if (sDataType.equals("M")) {
			sType = "Multi";
		} else if (sDataType.equals("Y")) {
			sType = "Yes";
		} else if (sDataType.equals("S")) {
			sType = "Signature";
		} else if (sDataType.equals("I")) {
			sType = "Picture";
		} else {
			return;
		}

		Intent intEntry = new Intent(CONTEXT, Entry.class);
		// Entry hands its answer back to a survey screen under this name.
		intEntry.putExtra("sFrom", "SurveyGrid");
		intEntry.putExtra("position", nIndex);
		intEntry.putExtra("sText", asQuestion[11]);
		intEntry.putExtra("sType", sType);
		intEntry.putExtra("sLabel", asQuestion[3]);
		intEntry.putExtra("sList", sType.equals("List") || sType.equals("Multi") ? asQuestion[5] : "");
		intEntry.putExtra("sTitle", "Assessment Question");
		intEntry.putExtra("sSurveyID", asQuestion[0]);
		intEntry.putExtra("sQuestionID", asQuestion[2]);
		startActivityForResult(intEntry, Globals.SURVEYGRID_RESULT);
	}

	/**
	 * The asset question is answered in AssetLines, which writes each data line's value back into
	 * Globals.gsAssSurvey[n][11], in its own order (AssetData.Sort_order); row n here holds that
	 * line's DataNum.
	 */
	private void openAssetLines() {
		Cursor crsAsset = HindSite.getDatabase().rawQuery("SELECT Asset_name, Asset_Desc, TypeNum FROM ContactAsset WHERE Asset_ident = ?",
				new String[] {sAssetID});
		try {
			if (!crsAsset.moveToFirst()) {
				return;
			}
			String sTypeNum = crsAsset.getString(2);

			Cursor crsData = HindSite.getDatabase().rawQuery("SELECT DataNum FROM AssetData WHERE TypeNum = ? ORDER BY Sort_order",
					new String[] {sTypeNum});
			Globals.gsAssSurvey = new String[crsData.getCount() + 1][SURVEY_FIELDS];
			bAssetLinesFilled = false;
			while (crsData.moveToNext()) {
				Globals.gsAssSurvey[crsData.getPosition()][24] = crsData.getString(0);
			}
			crsData.close();

			Intent intent = new Intent(CONTEXT, AssetLines.class);
			intent.putExtra("sFrom", "SurveyQuestion");
			intent.putExtra("Asset_ident", sAssetID);
			intent.putExtra("Asset_name", crsAsset.getString(0));
			intent.putExtra("Asset_Desc", crsAsset.getString(1));
			intent.putExtra("TypeNum", sTypeNum);
			startActivityForResult(intent, Globals.ASSET_SURVEY);
		} finally {
			crsAsset.close();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode != RESULT_OK || data == null) {
			return;
		}

		if (requestCode == Globals.ASSET_SURVEY) {
			if (!data.getBooleanExtra("bBackout", true)) {
				// The answer lists the values AssetLines returned.
				StringBuilder sbAnswer = new StringBuilder();
				for (String[] asLine : Globals.gsAssSurvey) {
					if (!Globals.isNullOrEmpty(asLine[11])) {
						sbAnswer.append(sbAnswer.length() > 0 ? "~" : "").append(asLine[11]);
					}
				}
				Globals.gsSurvey[nIndex][11] = sbAnswer.toString();
				bAssetLinesFilled = true;
			}
		} else if (requestCode == Globals.SURVEYGRID_RESULT) {
			int position = data.getIntExtra("position", nIndex);
			String sType = data.getStringExtra("type");
			Globals.gsSurvey[position][11] = Globals.ifNullMakeEmpty(data.getStringExtra("sText"));

			if ("Signature".equalsIgnoreCase(sType)) {
				Globals.gsSurvey[position][17] = Globals.ifNullMakeEmpty(data.getStringExtra("sSigName")).replace("\n", "~");

				// Replace the signature row for this question.
				SQLiteDatabase db = new DBHelper(CONTEXT).getWritableDatabase();
				db.beginTransaction();
				db.delete("Signatures", "work_order = ? AND survey_id = ? AND question_id = ? AND part_id = 0",
						new String[] {sWorkOrder, Globals.gsSurvey[position][0], Globals.gsSurvey[position][2]});
				ContentValues cv = new ContentValues();
				cv.put("work_order", sWorkOrder);
				cv.put("survey_id", Globals.gsSurvey[position][0]);
				cv.put("question_id", Globals.gsSurvey[position][2]);
				cv.put("signature", "");
				cv.put("part_id", "0");
				db.insert("Signatures", null, cv);
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
			} else if ("Picture".equalsIgnoreCase(sType)) {
				Globals.gsSurvey[position][20] = "Y";
			}
		}
		showQuestion();
	}

	/**
	 * Checks a required answer, then moves on: after a Yes or No to the question that
	 * yes_direction or no_direction names by question_id (0 or an unknown id means the next
	 * one). After the last question the survey is saved and closed.
	 */
	private void nextQuestion() {
		if (Globals.gsSurvey.length == 0) {
			finishSurvey();
			return;
		}

		keepTypedAnswer();
		String[] asQuestion = Globals.gsSurvey[nIndex];

		if (asQuestion[6].equals("Y") && Globals.isNullOrEmpty(asQuestion[11])) {
			new AlertDialog.Builder(CONTEXT).setTitle(R.string.requiredAnswer)
					.setMessage("The field '" + asQuestion[3] + "' requires an answer.")
					.setPositiveButton(android.R.string.ok, null).show();
			return;
		}

		int nNext = nIndex + 1;
		String sDirection = "";
		if (asQuestion[4].equals("Y")) {
			sDirection = asQuestion[11].equalsIgnoreCase("YES") ? asQuestion[14] : asQuestion[15];
		}
		if (Globals.isNumeric(sDirection) && Integer.parseInt(sDirection) > 0) {
			for (int x = 0; x < Globals.gsSurvey.length; x++) {
				if (Globals.gsSurvey[x][2].equals(sDirection) && x != nIndex) {
					nNext = x;
					break;
				}
			}
		}

		alVisited.add(nIndex);
		if (nNext >= Globals.gsSurvey.length) {
			finishSurvey();
		} else {
			nIndex = nNext;
			showQuestion();
		}
	}

	/**
	 * Saves the answers to the questions asked, the way SurveyGrid does, then closes as the caller
	 * expects.
	 */
	private void finishSurvey() {
		String sContext = "OPEN";
		String sOffice = "N";
		ArrayList<Integer> alAsked = new ArrayList<Integer>();

		if (sFrom.equalsIgnoreCase("PreWork")) {
			sContext = "PREWORK";
		} else if (sFrom.equalsIgnoreCase("Complete")) {
			sContext = "COMPLETE";
		} else if (sFrom.equalsIgnoreCase("Incomplete")) {
			sContext = "INCOMPLETE";
		}

		for (int x : alVisited) {
			if (!alAsked.contains(x)) {
				alAsked.add(x);
			}
		}

		for (int x : alAsked) {
			String[] asQuestion = Globals.gsSurvey[x];
			if (asQuestion[4].equals("Y")) {
				if ((asQuestion[11].equalsIgnoreCase("YES") && "Y".equals(asQuestion[22]))
						|| (asQuestion[11].equalsIgnoreCase("NO") && "Y".equals(asQuestion[23]))) {
					sOffice = "Y";
				}
			}
		}

		// The mileage assessment comes before any work order is chosen, so it writes nothing.
		if (!sFrom.equalsIgnoreCase("Mileage")) {
			for (int x : alAsked) {
				String[] asQuestion = Globals.gsSurvey[x];
				if (sFrom.equalsIgnoreCase("Parts")) {
					addTrans("@", sWorkOrder, asQuestion[0], asQuestion[2], sPartNumber, sPartStamp, asQuestion[11],
							sDateTimeScheduled, asQuestion[17], asQuestion[16], sOffice, "");
				} else if (bAssetSurvey && asQuestion[4].equals("A")) {
					// One row for each data line AssetLines returned.
					if (bAssetLinesFilled) {
						for (String[] asLine : Globals.gsAssSurvey) {
							if (asLine[11] != null) {
								addTrans("!", sWorkOrder, asQuestion[0], asQuestion[2], sAssetID, Globals.getCurrentDateTime(true, true),
										asLine[11], sDateTimeScheduled, "", "", sOffice, Globals.ifNullMakeEmpty(asLine[24]));
							}
						}
					}
				} else if (bAssetSurvey) {
					addTrans("!", sWorkOrder, asQuestion[0], asQuestion[2], sAssetID, Globals.getCurrentDateTime(true, true),
							asQuestion[11], sDateTimeScheduled, asQuestion[17], "", sOffice, asQuestion[24]);
				} else {
					addTrans("T", sWorkOrder, asQuestion[0], asQuestion[2], asQuestion[0], Globals.getCurrentDateTime(true, true),
							asQuestion[11], sDateTimeScheduled, asQuestion[17], asQuestion[18], sOffice, sContext);
				}
			}
		}

		if (sFrom.equalsIgnoreCase("PreWork")) {
			setResult(Globals.SURVEY_RESULT_CODE, new Intent());
		} else if (sFrom.equalsIgnoreCase("Complete")) {
			setResult(1, new Intent().putExtra("fbCancel", false));
		} else if (sFrom.equalsIgnoreCase("Mileage")) {
			startActivity(new Intent(CONTEXT, Mileage.class));
		} else if (sFrom.equalsIgnoreCase("Survey")) {
			Intent intentSurvey = new Intent(CONTEXT, Survey.class);
			intentSurvey.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intentSurvey);
		} else if (sFrom.equalsIgnoreCase("AssetDropOff")) {
			Intent intAssets = new Intent(CONTEXT, AssetDropOff.class);
			intAssets.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intAssets);
		} else if (sFrom.equalsIgnoreCase("Incomplete")) {
			// Stop and save all time clocks that are running
			Globals.timeOutAll(CONTEXT);

			// Write service status data
			addTrans("S", sWorkOrder, "", "S", "", Globals.getCurrentDateTime(true, true), "", sDateTimeScheduled, "", "", "", "");

			// Change status of Work Order to 'I' for Incomplete
			Globals.update_WO_Status(CONTEXT, "I");

			// Have device attempt to send all work order data immediately
			g_webService.sendDispatchFlag(CONTEXT, "I");

			Intent intent;
			if (Globals.gbIncompleteSig) {
				intent = new Intent(CONTEXT, Complete.class);
				intent.putExtra("from", "RemarksEntry");
			} else {
				intent = new Intent(CONTEXT, WOList.class);
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
		finish();
	}

	/**
	 * Records one survey transaction as SurveyGrid's addTrans does for these types: "T" replaces
	 * the earlier answer to the same question, "@" goes only to Materials_Survey, the others to
	 * trans; every one is also appended to transbackup.txt and Completebackup.txt.
	 */
	private void addTrans(String asType, String asField1, String asField2, String asField3, String asField4,
			String asField5, String asField6, String asField7, String asField8, String asField9, String asField10,
			String asField11) {
		String[] asFields = {asField1, asField2, asField3, asField4, asField5, asField6, asField7, asField8, asField9,
				asField10, asField11};

		StringBuilder sLine = new StringBuilder();
		sLine.append(String.valueOf(Globals.getSingleValueLong(this, "SELECT COUNT(*) FROM trans") + 1) + "\t");
		sLine.append(asType);
		for (String sField : asFields) {
			sLine.append("\t" + Globals.sConvertBadChars(sField));
		}
		sLine.append("\r\n");
		Globals.saveDataToFile(this, "transbackup.txt", sLine.toString(), true);
		Globals.saveDataToFile(this, "Completebackup.txt", sLine.toString(), true);

		SQLiteDatabase db = new DBHelper(CONTEXT).getWritableDatabase();
		try {
			db.beginTransaction();
			if (asType.equals("T")) {
				db.delete("trans", "transtype = 'T' AND Field1 = ? AND Field2 = ? AND Field3 = ?",
						new String[] {asField1, asField2, asField3});
			}

			ContentValues cv = new ContentValues();
			if (asType.equals("@")) {
				String[] asColumns = {"work_order", "survey_id", "question_id", "part_id", "datetime_stamp", "answer",
						"datetime_scheduled", "NA_answer", "dollar_value", "office_notify"};
				for (int x = 0; x < asColumns.length; x++) {
					cv.put(asColumns[x], asFields[x]);
				}
				db.insert("Materials_Survey", null, cv);
			} else {
				cv.put("transtype", asType);
				for (int x = 0; x < asFields.length; x++) {
					cv.put("Field" + (x + 1), Globals.sConvertBadChars(asFields[x]));
				}
				db.insert("trans", null, cv);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}
}
