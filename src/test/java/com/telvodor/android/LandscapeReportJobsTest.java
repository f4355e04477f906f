/*
 * Exercises the USLawnsLMR report screen on the work order opened by
 * AssessmentJobsTest.openWorkOrder, with one remark category and one remark seeded so the remark
 * picker has rows to choose. The test first saves with nothing filled in to see the validation
 * message, then answers all fifteen yes/no sections, adds the next week's comment, picks a remark
 * through two RemarkCategories screens, signs through AssessmentJobsTest.sign and saves again. The
 * save is checked through the result code, the trans rows of type ')' for W100 and the emptied
 * LMRReport preferences.
 */
package com.telvodor.android;

import static com.telvodor.android.AssessmentJobsTest.sign;
import static com.telvodor.android.JobsTestSupport.dialogMessage;
import static com.telvodor.android.JobsTestSupport.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The landscape maintenance report: yes/no sections, remarks, comments, signature and save. */
@RunWith(RobolectricTestRunner.class)
public class LandscapeReportJobsTest {

	Context app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The returned database is not kept because the inserts below go through
		// HindSite.getDatabase().
		AssessmentJobsTest.openWorkOrder(app);
		HindSite.getDatabase().execSQL("INSERT INTO RemarkCats (cat_description, sort_order, all_use_flag, assess_flag)"
				+ " VALUES ('Beds', 1, 'N', 'Y')");
		// The remark's category matches the category's description, so choosing Beds on the first
		// picker screen lists this remark on the second.
		HindSite.getDatabase().execSQL("INSERT INTO Remarks (remark, category, sort_order) VALUES ('Beds weeded', 'Beds', 1)");
	}

	/**
	 * Each report section holds the same child ids (rgYesNo, etComment, btnRemarks, etRemark), so
	 * children are searched within the section's view rather than the whole activity.
	 */
	private static View section(USLawnsLMR lmr, int id) {
		return lmr.findViewById(id);
	}

	@Test
	public void reportWithRemarkCommentsSignatureAndSave() {
		// WorkOrderStatus opens it for result 12 when the LMR option is on
		ActivityController<USLawnsLMR> controller = Robolectric.buildActivity(USLawnsLMR.class, new Intent()).setup();
		USLawnsLMR lmr = controller.get();
		// A save with nothing answered names the first required section.
		lmr.findViewById(R.id.USLawnsLMR_btnSave).performClick();
		assertEquals("You are required to fill out: Mowing: all turf areas.", dialogMessage());
		ShadowDialog.getLatestDialog().dismiss();

		int[] yesNo = {R.id.USLawnsLMR_mowing_allTurf, R.id.USLawnsLMR_mowing_selectedAreas, R.id.USLawnsLMR_mowing_blowOffVacuum,
				R.id.USLawnsLMR_edging_pavement, R.id.USLawnsLMR_edging_plantBeds, R.id.USLawnsLMR_edging_debrisRemoval,
				R.id.USLawnsLMR_linetrim_all, R.id.USLawnsLMR_linetrim_selectedAreas, R.id.USLawnsLMR_horticultural_shape,
				R.id.USLawnsLMR_horticultural_deadwood, R.id.USLawnsLMR_horticultural_shear, R.id.USLawnsLMR_weed,
				R.id.USLawnsLMR_annualbeds_fertilized, R.id.USLawnsLMR_annualbeds_deadhead, R.id.USLawnsLMR_annualbeds_insecticide};
		// Index 1 (selected areas) is answered No and the rest Yes; its saved row has Field4 '2',
		// so Field4 is the section's index plus one, as plant beds at index 4 with Field4 '5' also
		// shows.
		for (int i = 0; i < yesNo.length; i++) {
			((RadioGroup) section(lmr, yesNo[i]).findViewById(R.id.USLawnsLMR_rgYesNo))
					.check(i == 1 ? R.id.USLawnsLMR_rdoNo : R.id.USLawnsLMR_rdoYes);
		}
		// the next week's plans are required
		lmr.findViewById(R.id.USLawnsLMR_btnSave).performClick();
		assertEquals("You are required to fill out: Next Week's Plans or Comments.", dialogMessage());
		ShadowDialog.getLatestDialog().dismiss();
		((EditText) section(lmr, R.id.USLawnsLMR_nextWeek).findViewById(R.id.USLawnsLMR_etComment)).setText("Aerate");

		// a remark picked for the plant beds section
		section(lmr, R.id.USLawnsLMR_edging_plantBeds).findViewById(R.id.USLawnsLMR_btnRemarks).performClick();
		// The remarks button starts RemarkCategories for a result; the report is paused while the
		// two picker screens run and resumed afterwards, as when the user comes back to it.
		Intent cats = shadowOf(lmr).getNextStartedActivityForResult().intent;
		controller.pause();
		RemarkCategories categories = Robolectric.buildActivity(RemarkCategories.class, cats).setup().get();
		// The first screen picks the Beds category, and the intent it starts opens the same class
		// again, listing that category's remarks.
		shadowOf((ListView) categories.findViewById(R.id.RemarkCategories_ListView)).performItemClick(0);
		RemarkCategories remarks = Robolectric.buildActivity(RemarkCategories.class,
				shadowOf(categories).getNextStartedActivity()).setup().get();
		shadowOf((ListView) remarks.findViewById(R.id.RemarkCategories_ListView)).performItemClick(0);
		remarks.findViewById(R.id.RemarkCategories_btnNext).performClick();
		// Once resumed, the report shows the chosen remark in the plant beds section.
		controller.resume();
		assertEquals("Beds weeded", ((EditText) section(lmr, R.id.USLawnsLMR_edging_plantBeds)
				.findViewById(R.id.USLawnsLMR_etRemark)).getText().toString().trim());

		// the customer signs; a second tap finds the signature
		lmr.findViewById(R.id.USLawnsLMR_btnSignature).performClick();
		// The signer's name lands in Field8 of a type T trans row for W100 tagged LMR in Field11.
		sign(shadowOf(lmr).getNextStartedActivity(), "Ann Lee");
		assertEquals("Ann Lee", value("SELECT Field8 FROM trans WHERE transtype='T' AND Field1='W100' AND Field11='LMR'"));
		// Clearing the queue lets the null check below prove that the second tap starts nothing.
		shadowOf(lmr).clearNextStartedActivities();
		lmr.findViewById(R.id.USLawnsLMR_btnSignature).performClick();
		assertNull(shadowOf(lmr).getNextStartedActivity());
		assertEquals("Signature already received for this work order.", ShadowToast.getTextOfLatestToast());

		lmr.findViewById(R.id.USLawnsLMR_btnSave).performClick();
		// The save finishes later, so await keeps checking until the activity is finishing.
		AssessmentJobsTest.await(() -> lmr.isFinishing());
		assertEquals(12, shadowOf(lmr).getResultCode());
		// Each of the fifteen yes/no answers is stored as a Y or N row.
		assertEquals("15", value("SELECT COUNT(*) FROM trans WHERE transtype=')' AND Field1='W100' AND Field3 IN ('Y','N')"));
		assertEquals("N", value("SELECT Field3 FROM trans WHERE transtype=')' AND Field4='2'"));
		assertEquals("Beds weeded", value("SELECT Field6 FROM trans WHERE transtype=')' AND Field4='5'"));
		// The next week's comment is stored under Field4 '18'.
		assertEquals("Aerate", value("SELECT Field6 FROM trans WHERE transtype=')' AND Field4='18'"));
		// The report's saved LMRReport preferences are emptied once it is saved.
		assertTrue(app.getSharedPreferences("LMRReport", 0).getAll().isEmpty());
	}
}
