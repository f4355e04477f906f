/*
 * Checks the close-out survey flow. Three questions are stored for survey 5, and the activity
 * starts with that id and a from extra of Complete. Clicks then move through the questions while
 * answers land in trans rows of type T. The yes/no question is answered in a separate Entry screen
 * whose result is fed back by hand, and its yes_direction of 3 skips question 2. Question 3 is
 * required, so Next stays on it until it has text, and finishing sets result code 1.
 */
package com.telvodor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SurveyQuestionTest {

	/**
	 * Every question belongs to survey 5, and sort_order equals the question number. nYes is the
	 * question that a Yes answer jumps to in the test below.
	 */
	private void addQuestion(SQLiteDatabase db, int nQuestion, String sType, String sRequired, int nYes) {
		ContentValues cv = new ContentValues();
		cv.put("survey_id", 5);
		cv.put("survey_name", "Close-out");
		cv.put("question_id", nQuestion);
		cv.put("question", "Q" + nQuestion);
		cv.put("question_type", sType);
		cv.put("req_flag", sRequired);
		cv.put("sort_order", nQuestion);
		cv.put("ud_number", 0);
		cv.put("subline", 0);
		cv.put("text_type", "O");
		cv.put("yes_direction", nYes);
		cv.put("no_direction", 0);
		db.insert("Survey", null, cv);
	}

	@Test
	public void completeSurveyFollowsTheYesDirectionRequiresAnswersAndReturnsResultOne() {
		// Answers are written under this work order, and the trans queries filter on it.
		Globals.setPreferenceString(RuntimeEnvironment.getApplication(), "WORK_ORDER", "W1", "CurrentWorkOrder");
		SQLiteDatabase db = HindSite.getDatabase();
		addQuestion(db, 1, "Y", "N", 3);
		addQuestion(db, 2, "T", "N", 0);
		addQuestion(db, 3, "T", "Y", 0);

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SurveyQuestion.class).putExtra("id", 5).putExtra("from", "Complete");
		SurveyQuestion survey = Robolectric.buildActivity(SurveyQuestion.class, intent).setup().get();
		ShadowActivity shadow = shadowOf(survey);
		TextView tvNumber = (TextView) survey.findViewById(R.id.SurveyQuestion_tvNumber);

		// The yes/no question is answered in Entry.
		survey.findViewById(R.id.SurveyQuestion_btnAnswer).performClick();
		Intent toEntry = shadow.getNextStartedActivity();
		assertEquals(Entry.class.getName(), toEntry.getComponent().getClassName());
		// Entry is never run, so its result is delivered directly: Yes at position 0.
		shadow.receiveResult(toEntry, Activity.RESULT_OK, new Intent().putExtra("sText", "Yes").putExtra("position", 0));

		// Yes leads to question 3, which will not pass empty.
		survey.findViewById(R.id.SurveyQuestion_btnNext).performClick();
		// The Yes answer skips question 2.
		assertEquals("Question 3 of 3", tvNumber.getText().toString());
		survey.findViewById(R.id.SurveyQuestion_btnNext).performClick();
		// Question 3 is required and still empty, so it stays on screen.
		assertEquals("Question 3 of 3", tvNumber.getText().toString());
		((EditText) survey.findViewById(R.id.SurveyQuestion_etAnswer)).setText("done");
		survey.findViewById(R.id.SurveyQuestion_btnNext).performClick();

		assertEquals(1, shadow.getResultCode());
		// fbCancel is read with a default of true, so a missing extra fails the check just as a
		// cancel would.
		assertFalse(shadow.getResultIntent().getBooleanExtra("fbCancel", true));
		// Each answer is a T row keyed by work order in Field1 and question id in Field3.
		assertEquals("Yes", Globals.getSingleValueString("SELECT Field6 FROM trans WHERE transtype = 'T' AND Field1 = 'W1' AND Field3 = '1' AND Field11 = 'COMPLETE'"));
		assertEquals("done", Globals.getSingleValueString("SELECT Field6 FROM trans WHERE transtype = 'T' AND Field1 = 'W1' AND Field3 = '3' AND Field11 = 'COMPLETE'"));
		// The skipped question leaves no row.
		assertEquals(0, Globals.getSingleValueLong(survey, "SELECT COUNT(*) FROM trans WHERE transtype = 'T' AND Field3 = '2'"));
	}
}
