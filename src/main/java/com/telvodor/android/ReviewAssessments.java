/*
 * Shows the answers recorded for one survey under the current work order, with a percentage score.
 * onCreate reads the survey id from the launching intent. setupViews then opens the joined
 * trans/Survey cursor, which the list adapter and both scoring passes share. getMaximumScore and
 * getTotalScore each walk that cursor from its first row, and calculateScore turns their sums into
 * the text in tvScore.
 */
package com.telvodor.android;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReviewAssessments extends FragmentActivity {
	private final Context CONTEXT = this;
	private Button btnBack, btnSignature;
	private ListView lvList;
	private TextView tvScore;

	private Cursor mCursor;
	private SQLiteDatabase mDb;
	private String sSurveyID;

	private ReviewAssessmentsAdapter raa;
	private int nTotalScore = 0, nScore = 0;

	private void calculateScore() {
		try {
			// A maximum of 0 would mean dividing by zero, so the score shows 0 instead.
			if (nTotalScore != 0) {
				// Rounded percentage of earned over reachable points, e.g. 2 of 3 gives 66.67,
				// shown as 67.
				long nCalc = Math.round(((double)nScore/nTotalScore)*100);
				
				tvScore.setText(this.getString(R.string.score, nCalc));
			} else {
				tvScore.setText(this.getString(R.string.score, 0));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void getExtras(Intent i) {
		try {
			sSurveyID = i.getStringExtra("survey_id");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * For each type D row whose Field6 answer contains a number followed by a hyphen, adds the
	 * largest such number in type_options; "0 - Poor~5 - Fair~10 - Good" adds 10. Any exception,
	 * such as a number too large for an int, makes the whole result 0.
	 */
	private int getMaximumScore() {
		try {
			int nRetVal = 0, nHighestNumber;
			Pattern p = Pattern.compile("([0-9]+)\\s*-.*?");
			if (mCursor.moveToFirst()) {
				do {
					nHighestNumber = Integer.MIN_VALUE;
					if (mCursor.getString(mCursor.getColumnIndex("question_type")).equalsIgnoreCase("D")) {
						if (!mCursor.isNull(mCursor.getColumnIndex("Field6")) && p.matcher(mCursor.getString(mCursor.getColumnIndex("Field6"))).find()) {
							Matcher m = p.matcher(mCursor.getString(mCursor.getColumnIndex("type_options")));
							while (m.find()) {
								if (Globals.isNumeric(m.group(1))) {
									if (Integer.parseInt(m.group(1)) > nHighestNumber) {
										nHighestNumber = Integer.parseInt(m.group(1));
									}
								}
							}
							if (nHighestNumber == Integer.MIN_VALUE) {
								nHighestNumber = 0;
							}
							nRetVal += nHighestNumber;
						}
					}
				} while (mCursor.moveToNext());
			}
			return nRetVal;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	private int getTotalScore() {
		try {
			int nRetVal = 0, nHighestNumber;
			// Anchored with no multiline flag, so each row yields at most one match: the leading
			// number of Field6, e.g. "5 - Fair" adds 5, while "Fair" or a null answer adds 0.
			Pattern p = Pattern.compile("^([0-9]+)\\s*-.*?");
			if (mCursor.moveToFirst()) {
				do {
					nHighestNumber = Integer.MIN_VALUE;
					if (mCursor.getString(mCursor.getColumnIndex("question_type")).equalsIgnoreCase("D")) {
						Matcher m = p.matcher(mCursor.isNull(mCursor.getColumnIndex("Field6")) ? "" : mCursor.getString(mCursor.getColumnIndex("Field6")));
						while (m.find()) {
							if (Globals.isNumeric(m.group(1))) {
								if (Integer.parseInt(m.group(1)) > nHighestNumber) {
									nHighestNumber = Integer.parseInt(m.group(1));
								}
							}
						}
						if (nHighestNumber == Integer.MIN_VALUE) {
							nHighestNumber = 0;
						}
						nRetVal += nHighestNumber;
					}
				} while (mCursor.moveToNext());
			}
			return nRetVal;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.review_assessments);

		// The survey id must be set before setupViews builds the query from it.
		getExtras(getIntent());

		// setupViews creates mCursor and tvScore, so it must run before the scoring calls.
		setupViews();
		nTotalScore = getMaximumScore();
		nScore = getTotalScore();
		calculateScore();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mCursor != null && !mCursor.isClosed()) {
			mCursor.close();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Only the database handle is closed here; mCursor stays open for the list until
		// onDestroy.
		if (mDb != null && mDb.isOpen()) {
			mDb.close();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		mDb = HindSite.getDatabase();
	}

	private void setupViews() {
		lvList = (ListView) findViewById(R.id.ReviewAssessments_lvList);
		tvScore = (TextView) findViewById(R.id.ReviewAssessments_tvScore);
		btnBack = (Button) findViewById(R.id.ReviewAssessments_btnBack);
		btnSignature = (Button) findViewById(R.id.ReviewAssessments_btnSignature);
		mDb = HindSite.getDatabase();

		// Without a survey id the clause has no placeholder, so the argument array is null to keep
		// the bound-argument count matching.
		String sSurvey = (sSurveyID == null) ? " AND t.Field2 = NULL" : " AND t.Field2 = ?";
		String[] saSurveyArgs = (sSurveyID == null) ? null : new String[] { sSurveyID };
		String sWorkOrder = " AND t.Field1 = "
				+ Globals.addQuotes(Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"));

		// Joins each type T transaction to its question through Field2 and Field3; the work order
		// is written in as a quoted literal, not bound.
		mCursor = mDb
				.rawQuery(
						" SELECT *  FROM trans t, Survey s "
								+ " WHERE t.Field2 = s.survey_id  AND t.Field3 = s.question_id  AND t.transtype = 'T' "
								+ sSurvey + sWorkOrder, saSurveyArgs);

		raa = new ReviewAssessmentsAdapter(CONTEXT, mCursor);
		lvList.setAdapter(raa);

		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

		btnSignature.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent signatureIntent = new Intent(CONTEXT, Entry.class);
				signatureIntent.putExtra("sFrom", "ReviewAssessments");
				signatureIntent.putExtra("sType", "Signature");
				signatureIntent.putExtra("sSurveyID", sSurveyID);
				startActivity(signatureIntent);
			}
		});
	}
}
