package com.telvodor.android;

import static com.telvodor.android.JobsTestSupport.idle;
import static com.telvodor.android.JobsTestSupport.text;
import static com.telvodor.android.JobsTestSupport.type;
import static com.telvodor.android.TimeKeepingJobsTest.list;
import static com.telvodor.android.TimeKeepingJobsTest.joinedRows;
import static com.telvodor.android.TimeKeepingJobsTest.next;
import static com.telvodor.android.TimeKeepingJobsTest.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Field remarks, canned remarks, user-defined fields and Job Info, from the work-order
 * detail screen on a work order as the list leaves it.
 */
@RunWith(RobolectricTestRunner.class)
public class RemarksJobInfoJobsTest {
	Context app;
	SharedPreferences cwo;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		TimeKeepingJobsTest.seed(app);
		cwo = app.getSharedPreferences("CurrentWorkOrder", 0);
		cwo.edit().putString("FIELD_REMARKS", "Pump noisy").putString("NOTES", "Replace pump").putString("CONTACT_NOTE", "Dog~in yard")
				.putString("SECURITY_NOTE", "").putString("HISTORY_LINES", "2025-06-01 Pump serviced").putString("UDARRAY[0]", "1234")
				.putString("BID_LINES", "250\u00018\u00016\u0001Bring ladder\u0001P1\u0001Pipe\u00013\u00011\u0001Copper\u0001P2\u0001Valve\u00012\u00012.5\u0001").commit();
	}

	WODetail detail() {
		return Robolectric.buildActivity(WODetail.class, new Intent(app, WODetail.class)).setup().get();
	}

	@Test
	public void fieldRemarksAreSavedToTheWorkOrder() {
		WODetail d = detail();
		d.findViewById(R.id.WODetail_Remarks).performClick();
		Intent toRemarks = next(d, RemarksEntry.class);
		RemarksEntry re = Robolectric.buildActivity(RemarksEntry.class, toRemarks).setup().get();
		assertEquals("Pump noisy", text(re, R.id.RemarksEntry_Entry));
		type(re, R.id.RemarksEntry_Entry, "Pump noisy\nBearing worn");
		re.findViewById(R.id.RemarksEntry_btnOK).performClick();
		assertTrue(re.isFinishing());
		assertEquals("Pump noisy~Bearing worn;", joinedRows("SELECT field_remarks FROM WorkOrders"));
		assertEquals("R|1001|Pump noisy~Bearing worn;", joinedRows("SELECT transtype, Field1, Field6 FROM trans"));
		assertEquals("Pump noisy\nBearing worn", cwo.getString("FIELD_REMARKS", ""));
		assertEquals("R;", joinedRows("SELECT button_color FROM Buttons WHERE button_name = 'btnRemarks'"));

		re = Robolectric.buildActivity(RemarksEntry.class, toRemarks).setup().get();
		type(re, R.id.RemarksEntry_Entry, "Discard me");
		re.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(re.isFinishing());
		assertEquals(1, joinedRows("SELECT * FROM trans").split(";").length);
	}

	@Test
	public void cannedRemarksPickedByCategoryAreAppended() {
		sql(app, "INSERT INTO RemarkCats(cat_description, sort_order, all_use_flag, remark_flag, part_flag) VALUES('Lawn', 1, 'N', 'Y', 'N'), ('Parts only', 2, 'N', 'N', 'Y'), ('General', 3, 'Y', 'N', 'N')",
				"INSERT INTO Remarks VALUES('Mowed front', 'Lawn', 1), ('Edged~walks', 'Lawn', 2), ('Used hose', 'Parts only', 1)");
		ActivityController<RemarksEntry> rc = Robolectric.buildActivity(RemarksEntry.class, new Intent(app, RemarksEntry.class)
				.putExtra("Title", "Field Remarks").putExtra("Text", "Checked pump").putExtra("From", "WODetail").putExtra("Type", "REMARKS")).setup();
		RemarksEntry re = rc.get();
		re.findViewById(R.id.RemarksEntry_btnRemarks).performClick();
		Activity cats = Robolectric.buildActivity(RemarkCategories.class, next(re, RemarkCategories.class)).setup().get();
		ListView lv = list(cats, R.id.RemarkCategories_ListView);
		assertEquals("Lawn and General; not the parts-only category", 2, lv.getAdapter().getCount());
		shadowOf(lv).performItemClick(0);
		Activity remarks = Robolectric.buildActivity(RemarkCategories.class, next(cats, RemarkCategories.class)).setup().get();
		assertEquals("Lawn", remarks.getTitle().toString());
		lv = list(remarks, R.id.RemarkCategories_ListView);
		shadowOf(lv).performItemClick(0);
		shadowOf(lv).performItemClick(1);
		remarks.findViewById(R.id.RemarkCategories_btnNext).performClick();
		rc.newIntent(next(remarks, RemarksEntry.class));
		assertEquals("Checked pump\nMowed front\nEdged\nwalks", text(re, R.id.RemarksEntry_Entry));
		assertEquals("", cwo.getString("REMARKS_PICKED", "?"));
		re.findViewById(R.id.RemarksEntry_btnOK).performClick();
		assertEquals("Checked pump~Mowed front~Edged~walks;", joinedRows("SELECT field_remarks FROM WorkOrders"));
	}

	JobInfo jobInfo() {
		WODetail d = detail();
		d.findViewById(R.id.WODetail_JobInfo).performClick();
		return Robolectric.buildActivity(JobInfo.class, next(d, JobInfo.class)).setup().get();
	}

	@Test
	public void userDefinedFieldsAndSubLinesAreSaved() {
		sql(app, "INSERT INTO SubLines VALUES(3, 1, 'Length', 1), (3, 2, 'Width', 2)");
		JobInfo j = jobInfo();
		j.findViewById(R.id.JobInfo_More).performClick();
		Activity ud = Robolectric.buildActivity(UD.class, next(j, UD.class)).setup().get();
		ListView lv = list(ud, R.id.UD_ListView);
		assertEquals("the empty second label is left out", 2, lv.getAdapter().getCount());
		assertEquals("Gate code  1234", ((TextView) lv.getChildAt(0).findViewById(R.id.UD_Description)).getText().toString());
		shadowOf(lv).performItemClick(0);
		RemarksEntry re = Robolectric.buildActivity(RemarksEntry.class, next(ud, RemarksEntry.class)).setup().get();
		assertEquals("1234", text(re, R.id.RemarksEntry_Entry));
		type(re, R.id.RemarksEntry_Entry, "4321 ");
		re.findViewById(R.id.RemarksEntry_btnOK).performClick();
		assertEquals("4321;", joinedRows("SELECT ud1 FROM WorkOrders"));
		assertEquals("U|1001|1|4321 ;", joinedRows("SELECT transtype, Field1, Field2, Field3 FROM trans"));
		assertEquals("4321 ", cwo.getString("UDARRAY[0]", ""));

		shadowOf(lv).performItemClick(1);
		Activity subs = Robolectric.buildActivity(UDSubs.class, next(ud, UDSubs.class)).setup().get();
		ListView sl = list(subs, R.id.UDSubs_ListView);
		assertEquals(2, sl.getAdapter().getCount());
		for (String value : new String[] {"12 ft", "14 ft"}) {
			shadowOf(sl).performItemClick(1);
			Intent toEntry = next(subs, RemarksEntry.class);
			assertEquals("Width", toEntry.getStringExtra("Title"));
			re = Robolectric.buildActivity(RemarksEntry.class, toEntry).setup().get();
			type(re, R.id.RemarksEntry_Entry, value);
			re.findViewById(R.id.RemarksEntry_btnOK).performClick();
		}
		assertEquals("C1|3|2|14 ft;", joinedRows("SELECT * FROM UDSubs"));
		assertEquals("1001|3|12 ft|2;1001|3|14 ft|2;", joinedRows("SELECT Field1, Field2, Field3, Field4 FROM trans WHERE transtype = 'Y'"));
	}

	@Test
	public void workDescriptionIsEditableOnlyOnAFieldCreatedOrder() {
		JobInfo j = jobInfo();
		assertEquals("Work Description", j.getTitle().toString());
		assertEquals("Replace pump", text(j, R.id.JobInfo_EditText));
		type(j, R.id.JobInfo_EditText, "Office text changed");
		j.findViewById(R.id.JobInfo_Back).performClick();
		assertEquals("a scheduled order's description stays", "Replace pump;", joinedRows("SELECT office_comments FROM WorkOrders"));

		sql(app, "UPDATE WorkOrders SET work_order = '5KT1'",
				"INSERT INTO trans(transtype, Field1, Field6) VALUES('W', '5KT1', 'Replace pump')");
		cwo.edit().putString("WORK_ORDER", "5KT1").commit();
		j = Robolectric.buildActivity(JobInfo.class, new Intent(app, JobInfo.class)).setup().get();
		type(j, R.id.JobInfo_EditText, "Replace pump\nand valve");
		j.findViewById(R.id.JobInfo_Back).performClick();
		assertTrue(j.isFinishing());
		assertEquals("Replace pump~and valve;", joinedRows("SELECT office_comments FROM WorkOrders"));
		assertEquals("Replace pump~and valve;", joinedRows("SELECT Field6 FROM trans WHERE transtype = 'W'"));
		assertEquals("Replace pump~and valve", cwo.getString("NOTES", ""));
		// the estimate summary shown next is not saved as the description
		j = Robolectric.buildActivity(JobInfo.class, new Intent(app, JobInfo.class)).setup().get();
		j.findViewById(R.id.JobInfo_Estimate).performClick();
		j.findViewById(R.id.JobInfo_Back).performClick();
		assertEquals("Replace pump~and valve;", joinedRows("SELECT office_comments FROM WorkOrders"));
	}

	@Test
	public void siteNotesHistoryAndSpecialNeedsAreShown() {
		cwo.edit().putString("SPECIAL_NEEDS", "Wheelchair~ramp").commit();
		JobInfo j = jobInfo();
		assertFalse("no security note", j.findViewById(R.id.JobInfo_Security).isEnabled());
		j.findViewById(R.id.JobInfo_SiteNotes).performClick();
		assertEquals("Site Notes", j.getTitle().toString());
		assertEquals("Dog\nin yard", text(j, R.id.JobInfo_EditText));
		j.findViewById(R.id.JobInfo_History).performClick();
		assertEquals("2025-06-01 Pump serviced", text(j, R.id.JobInfo_EditText));
		shadowOf(j).clickMenuItem(R.id.mnuSpecialNeeds);
		assertEquals("Special Needs", j.getTitle().toString());
		assertEquals("Wheelchair\nramp", text(j, R.id.JobInfo_EditText));
		assertEquals(View.VISIBLE, j.findViewById(R.id.JobInfo_SpecialNeeds).getVisibility());
		j.findViewById(R.id.JobInfo_Back).performClick();
		assertEquals("Replace pump;", joinedRows("SELECT office_comments FROM WorkOrders"));
	}

	@Test
	public void estimateListsBidAgainstUsed() {
		JobInfo j = jobInfo();
		j.findViewById(R.id.JobInfo_Estimate).performClick();
		assertEquals("Estimate List", j.getTitle().toString());
		assertEquals("Man Hours: 8\nActual Hours: 6\nAdditional Notes: \nBring ladder\n", text(j, R.id.JobInfo_EditText));
		ListView lv = list(j, R.id.JobInfo_ListViewEstimateParts);
		assertEquals(2, lv.getAdapter().getCount());
		View pipe = lv.getChildAt(0);
		assertEquals("Desc: Pipe", ((TextView) pipe.findViewById(R.id.JobInfo_description)).getText().toString());
		assertEquals("Difference: 2.00", ((TextView) pipe.findViewById(R.id.JobInfo_difference)).getText().toString());
		assertEquals("Difference: -0.50", ((TextView) lv.getChildAt(1).findViewById(R.id.JobInfo_difference)).getText().toString());
		shadowOf(lv).performItemClick(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent toParts = next(j, Parts.class);
		assertEquals("P1", toParts.getStringExtra("part_id"));
		assertEquals("JobInfo", toParts.getStringExtra("From"));
	}

	@Test
	public void assetDropOffOpensWhenTheOrderHasAssets() {
		assertEquals(View.INVISIBLE, jobInfo().findViewById(R.id.JobInfo_Assets).getVisibility());
		cwo.edit().putString("ASSET_LIST", "A1~A2").commit();
		JobInfo j = jobInfo();
		assertEquals(View.VISIBLE, j.findViewById(R.id.JobInfo_Assets).getVisibility());
		j.findViewById(R.id.JobInfo_Assets).performClick();
		Intent drop = next(j, AssetDropOff.class);
		assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP, drop.getFlags());
	}
}
