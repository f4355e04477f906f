/*
 * Robolectric tests that drive the work-order detail screen's Time In, Pause/Resume and Time Out
 * buttons, then read back the effects. They check CrewTime, trans, times and WorkOrders rows, the
 * CurrentWorkOrder preferences, dialogs and the next activity the screen starts. Each test sets
 * office options and inserts work orders through the shared support helpers, opens a detail screen
 * by list row, clicks and asserts. Rows follow scheduled time, so row 0 is order 100 at 08:30
 * unless an option adds an admin entry in front.
 */
package com.telvodor.android;

import static com.telvodor.android.JobsTestSupport.*;
import static com.telvodor.android.WorkOrderJobsSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Time keeping on the work-order detail screen. */
@RunWith(RobolectricTestRunner.class)
public class WODetailTimeJobsTest {

	/**
	 * JUnit runs this after every test, even one whose assertion failed. Several tests set static
	 * Globals flags directly, and this is the one place the shared reset is run for them.
	 */
	@After
	public void leaveGlobalsFresh() {
		reset();
	}


	/**
	 * findViewById returns a plain View, so the cast throws ClassCastException if the id is not a
	 * Button.
	 */
	private static Button button(WODetail d, int id) {
		return (Button) d.findViewById(id);
	}

	@Test
	public void singleTechTimeInRecordsTheTechOnTheWorkOrder() {
		// With no options passed the screen works in single-tech mode: only TECH is timed in, with
		// no crew or category screen.
		office();
		workOrder("100", "08:30", "service_id", "REPAIR");
		workOrder("200", "09:00");
		WODetail d = openDetail(0);
		assertEquals("Time In", button(d, R.id.WODetail_TimeIn).getText().toString());

		click(d, R.id.WODetail_TimeIn);

		// The category of plain time-in is 998x. The same value must appear in the crew row and in
		// Field6 of the S transaction whose Field3 is I.
		assertEquals("998x", value("SELECT category FROM CrewTime WHERE wo_id = '100' AND crew_id = ?", TECH));
		assertEquals("998x", value("SELECT Field6 FROM trans WHERE transtype = 'S' AND Field1 = '100' AND Field3 = 'I'"));
		assertEquals("I", value("SELECT status_id FROM times WHERE work_order = '100'"));
		assertEquals("T", value("SELECT status FROM WorkOrders WHERE work_order = '100'"));
		// The screen also writes the new status into CurrentWorkOrder, so a screen opened later
		// sees T without a database read.
		assertEquals("T", pref("CurrentWorkOrder", "WO_STATUS"));
		assertTrue(button(d, R.id.WODetail_TimeOut).isEnabled());
	}

	@Test
	public void withWorkCategoriesTheServicesOnlyCategoryIsTakenWithoutAsking() {
		// Option 42 set to Y turns on work categories. REPAIR lists one category, '~12~', so
		// time-in takes 12 without showing a choice.
		office("42", "Y");
		sql("INSERT INTO Services(service_id, service_desc, workcat_id, schedule_type) VALUES('REPAIR', 'Repair', '~12~', '')");
		sql("INSERT INTO workcat(category_id, category_description, shop_flag, display_order) VALUES('12', 'Dig', 'N', 1)");
		sql("INSERT INTO workcat(category_id, category_description, shop_flag, display_order) VALUES('13', 'Fill', 'N', 2)");
		workOrder("100", "08:30", "service_id", "REPAIR");
		workOrder("200", "09:00");
		WODetail d = openDetail(0);
		click(d, R.id.WODetail_TimeIn);
		assertEquals("12", value("SELECT category FROM CrewTime WHERE wo_id = '100'"));
		assertEquals("T", value("SELECT status FROM WorkOrders WHERE work_order = '100'"));

		// two categories for the service: the tech picks one on WorkCats
		d = openDetail(1);
		// Order 200 has no service, so the screen cannot take a single category and starts
		// WorkCats, marked as coming from WODetail.
		click(d, R.id.WODetail_TimeIn);
		Intent i = nextStarted();
		assertEquals("WODetail", i.getStringExtra("from"));
		assertEquals("WorkCats", opened(i));
	}

	@Test
	public void drivingComesFirstWhenTheOfficeTransmits() {
		// Option 47 set to "Y~N" makes the first press on an order record driving, before any
		// time-in.
		office("47", "Y~N");
		workOrder("100", "08:30");
		workOrder("200", "09:00");
		WODetail d = openDetail(1);
		assertEquals("Driving", button(d, R.id.WODetail_TimeIn).getText().toString());

		click(d, R.id.WODetail_TimeIn);

		// Driving is written as category 997x with status D. The button then turns into Time In
		// for the second press.
		assertEquals("997x", value("SELECT category FROM CrewTime WHERE wo_id = '200'"));
		assertEquals("D", pref("CurrentWorkOrder", "WO_STATUS"));
		assertEquals("Time In", button(d, R.id.WODetail_TimeIn).getText().toString());
	}

	@Test
	public void aTechTimedIntoAnotherOrderIsWarnedWhenOnlyOneTimeInIsAllowed() {
		office("52", "Y");
		workOrder("100", "08:30");
		workOrder("200", "09:00");
		sql("INSERT INTO Employees(employee_id, employee_description) VALUES(?, 'Tom Tech')", TECH);
		// TECH already has an open row on order 100: pause flag N and no timeout. With option 52
		// set to Y, that blocks time-in anywhere else.
		sql("INSERT INTO CrewTime(wo_id, crew_id, category, admin_type, helper_flag, pause_flag, tech_id) VALUES('100', ?, '998x', '', 'P', 'N', ?)", TECH, TECH);
		WODetail d = openDetail(1);

		click(d, R.id.WODetail_TimeIn);

		assertEquals("Tom Tech is already timed into another work order. Please time them out of that work order before continuing.",
				message(dialog()));
		// The warning stops the time-in before any crew row is written for order 200.
		assertEquals("0", value("SELECT COUNT(*) FROM CrewTime WHERE wo_id = '200'"));
	}

	@Test
	public void crewModeAndShopTimeGoToTheWorkCategories() {
		office("40", "Y");
		// Crew mode is set in both the stored option and the static copy.
		app().getSharedPreferences("Options", 0).edit().putBoolean("SINGLETECH", false).commit();
		Globals.gbSingle = false;
		workOrder("100", "08:30");
		// Option 40 adds the shop-time entry as row 0 (work order 0), so order 100 is row 1 here.
		WODetail d = openDetail(1);
		click(d, R.id.WODetail_TimeIn);
		assertEquals("WorkCats", opened(nextStarted()));

		// Office options are set again before the second half, which checks the shop-time row with
		// a shop category (shop_flag Y) present.
		office("40", "Y");
		sql("INSERT INTO workcat(category_id, category_description, shop_flag) VALUES('7', 'Cleanup', 'Y')");
		d = openDetail(0);
		click(d, R.id.WODetail_TimeIn);
		Intent i = nextStarted();
		assertEquals("WorkCats", opened(i));
		// The category screen is told which employee it is choosing for.
		assertEquals(TECH, i.getStringExtra("employee_id"));
		assertEquals("WODetail", i.getStringExtra("from"));
	}

	@Test
	public void lunchTimesTheCrewOutOfTheirOrderAndIntoLunch() {
		office("41", "Y");
		app().getSharedPreferences("Options", 0).edit().putBoolean("SINGLETECH", false).commit();
		Globals.gbSingle = false;
		workOrder("100", "08:30");
		// Two crew members, TECH and T2, are both timed into order 100, so lunch must act on each
		// of them.
		for (String crew : new String[] { TECH, "T2" }) {
			sql("INSERT INTO CrewTime(wo_id, crew_id, category, admin_type, helper_flag, pause_flag, tech_id) VALUES('100', ?, '12', 'REPAIR', 'P', 'N', ?)", crew, TECH);
		}
		WODetail d = openDetail(1);
		// With option 41 set, row 1 is the lunch entry, not an order.
		assertEquals("Lunch", pref("CurrentWorkOrder", "SERVICE_ID"));

		click(d, R.id.WODetail_TimeIn);
		// Lunch asks for confirmation first; nothing below happens until the positive button is
		// pressed.
		press(dialog(), DialogInterface.BUTTON_POSITIVE);

		// Each crew member gets a pause and an O transaction on order 100 and a Lunch row on work
		// order 0. With two members every count is 2.
		assertEquals("2", value("SELECT COUNT(*) FROM CrewTime WHERE wo_id = '100' AND pause_flag = 'P'"));
		assertEquals("2", value("SELECT COUNT(*) FROM trans WHERE transtype = 'S' AND Field1 = '100' AND Field3 = 'O'"));
		assertEquals("2", value("SELECT COUNT(*) FROM CrewTime WHERE wo_id = '0' AND category = 'Lunch' AND admin_type = 'Lunch'"));
		assertEquals("P", value("SELECT status FROM WorkOrders WHERE work_order = '100'"));
	}

	@Test
	public void adminTimeAsksForAReasonWhenTheOptionIsSet() {
		office("40", "Y");
		app().getSharedPreferences("Options", 0).edit().putBoolean("REMARKSOPT", true).commit();
		Globals.gbRemarksOpt = true;
		workOrder("100", "08:30");
		WODetail d = openDetail(0);

		click(d, R.id.WODetail_TimeIn);

		// With the remarks option on, the shop-time entry asks for a reason first. No transaction
		// is written until the remark comes back.
		Intent i = nextStarted();
		assertEquals(RemarksEntry.class.getName(), i.getComponent().getClassName());
		assertEquals("Times", i.getStringExtra("From"));
		assertEquals("0", value("SELECT COUNT(*) FROM trans"));
		// The remark screen is built from the same intent, so it returns its text to the time-in
		// that started it.
		RemarksEntry r = Robolectric.buildActivity(RemarksEntry.class, i).setup().get();
		((EditText) r.findViewById(R.id.RemarksEntry_Entry)).setText("Truck repair");
		r.findViewById(R.id.RemarksEntry_btnOK).performClick();
		// Runs the work posted by the OK button before the rows are read.
		idle();

		assertEquals("Truck repair", value("SELECT Field11 FROM trans WHERE transtype = 'S' AND Field1 = '0' AND Field3 = 'I'"));
		assertEquals("Shop Time", value("SELECT admin_type FROM CrewTime WHERE wo_id = '0' AND crew_id = ?", TECH));
	}

	@Test
	public void timeInStartsThePreWorkSurveyUntilItIsAnswered() {
		office();
		// Service REPAIR names pre-work survey 5, and both orders use it.
		sql("INSERT INTO Services(service_id, service_desc, pre_work_survey, schedule_type) VALUES('REPAIR', 'Repair', '5', '')");
		workOrder("100", "08:30", "service_id", "REPAIR");
		workOrder("200", "09:00", "service_id", "REPAIR");
		WODetail d = openDetail(0);
		click(d, R.id.WODetail_TimeIn);
		Intent i = nextStarted();
		assertEquals("SurveyQuestion", opened(i));
		assertEquals("PreWork", i.getStringExtra("from"));
		assertEquals(5, i.getIntExtra("id", 0));
		// Cancelling the survey does not let time-in go on: a required dialog appears and its OK
		// button starts the survey again.
		shadowOf(d).receiveResult(i, Activity.RESULT_CANCELED, null);
		idle();
		AlertDialog required = dialog();
		assertEquals("You are required to complete this survey. Please complete it before continuing.", message(required));
		press(required, DialogInterface.BUTTON_POSITIVE);
		assertEquals("SurveyQuestion", opened(nextStarted()));

		// With the survey grid option on, SurveyGrid is started instead. It takes the same survey
		// under different extra names: sFrom and SurveyNumber.
		app().getSharedPreferences("Options", 0).edit().putBoolean("SURVEYGRID", true).commit();
		Globals.gbSurveyGrid = true;
		d = openDetail(1);
		click(d, R.id.WODetail_TimeIn);
		i = nextStarted();
		assertEquals("SurveyGrid", opened(i));
		assertEquals("PreWork", i.getStringExtra("sFrom"));
		assertEquals(5, i.getIntExtra("SurveyNumber", 0));

		// once answered (a T record for the order and survey) time-in asks no more
		sql("INSERT INTO trans(transtype, Field1, Field2, Field3) VALUES('T', '200', '5', '1')");
		// Times the crew out of order 200 so the same row can be timed in again. The activity this
		// starts is drained so it does not count against the assertion below.
		click(d, R.id.WODetail_TimeOut);
		nextStarted();
		d = openDetail(1);
		click(d, R.id.WODetail_TimeIn);
		// A T transaction for order 200 and survey 5 counts as an answer, so time-in starts no
		// activity at all.
		assertNull(nextStarted());
	}

	@Test
	public void pauseKeepsTheCrewOnTheOrderAndResumeTimesThemBackIn() {
		office();
		workOrder("100", "08:30");
		workOrder("200", "09:00");
		WODetail d = openDetail(0);
		click(d, R.id.WODetail_TimeIn);
		// The button reads Pause only while the crew is timed in.
		assertEquals("Pause", button(d, R.id.WODetail_Pause).getText().toString());

		click(d, R.id.WODetail_Pause);

		assertEquals("P", value("SELECT pause_flag FROM CrewTime WHERE wo_id = '100'"));
		assertEquals("P", value("SELECT status FROM WorkOrders WHERE work_order = '100'"));
		// Pause writes an O transaction but keeps the crew row, with pause flag P. The newest S
		// record by RecCount is that O.
		assertEquals("O", value("SELECT Field3 FROM trans WHERE transtype = 'S' ORDER BY RecCount DESC"));
		assertEquals("Resume", button(d, R.id.WODetail_Pause).getText().toString());

		click(d, R.id.WODetail_Pause);

		assertEquals("N", value("SELECT pause_flag FROM CrewTime WHERE wo_id = '100'"));
		assertEquals("T", value("SELECT status FROM WorkOrders WHERE work_order = '100'"));
		assertEquals("I", value("SELECT Field3 FROM trans WHERE transtype = 'S' ORDER BY RecCount DESC"));

		// no resume while the tech works another order
		click(d, R.id.WODetail_Pause);
		sql("INSERT INTO Employees(employee_id, employee_description) VALUES(?, 'Tom Tech')", TECH);
		sql("INSERT INTO CrewTime(wo_id, crew_id, category, admin_type, helper_flag, pause_flag, tech_id) VALUES('200', ?, '998x', '', 'P', 'N', ?)", TECH, TECH);
		// With TECH open on order 200, resume is refused and the row stays paused. This warning
		// has a double space after the first sentence, and assertEquals needs it exactly.
		click(d, R.id.WODetail_Pause);
		assertEquals("Tom Tech is already timed into another work order.  Please time them out of that work order before continuing.", message(dialog()));
		assertEquals("P", value("SELECT pause_flag FROM CrewTime WHERE wo_id = '100'"));
	}

	@Test
	public void timeOutGoesToTheStatusScreenOrClosesAdminTime() {
		office("40", "Y");
		workOrder("100", "08:30");
		WODetail d = openDetail(1);
		// Order 100 is row 1 because option 40 puts shop time first. Time out of a real order goes
		// to the status screen, not straight back.
		click(d, R.id.WODetail_TimeIn);
		click(d, R.id.WODetail_TimeOut);
		Intent i = nextStarted();
		assertEquals("WorkOrderStatus", opened(i));
		assertEquals("WODetail", i.getStringExtra("From"));

		d = openDetail(0);
		click(d, R.id.WODetail_TimeIn);
		assertEquals("1", value("SELECT COUNT(*) FROM CrewTime WHERE wo_id = '0'"));
		// Time out of shop time deletes the open row on work order 0, writes an O transaction,
		// returns to the list and finishes the detail screen.
		click(d, R.id.WODetail_TimeOut);
		assertEquals("0", value("SELECT COUNT(*) FROM CrewTime WHERE wo_id = '0'"));
		assertEquals("O", value("SELECT Field3 FROM trans WHERE transtype = 'S' AND Field1 = '0' ORDER BY RecCount DESC"));
		assertEquals(WOList.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(d.isFinishing());
	}

	@Test
	public void aContinuousServiceClosesOutHereAfterItsDepthQuestion() {
		office();
		// Schedule type C makes the order close out here on time out instead of going to the
		// status screen.
		sql("INSERT INTO Services(service_id, service_desc, schedule_type) VALUES('MOW', 'Mowing', 'C')");
		sql("INSERT INTO workcat(category_id, category_description, labor_id, shop_flag) VALUES('12', 'Dig', '31', 'N')");
		// Category 12 points to labor question 31 through labor_id, so time out asks that question
		// before closing.
		sql("INSERT INTO OverRide_Hdr(Hdr_id, Question) VALUES(31, 'How deep?')");
		workOrder("100", "08:30", "service_id", "MOW");
		workOrder("200", "09:00", "service_id", "MOW");
		sql("INSERT INTO CrewTime(wo_id, crew_id, category, admin_type, helper_flag, pause_flag, tech_id) VALUES('100', ?, '12', 'MOW', 'P', 'N', ?)", TECH, TECH);
		WODetail d = openDetail(0);

		click(d, R.id.WODetail_TimeOut);

		Intent i = nextStarted();
		// The crew row is still there while LaborOverride is open. Closing waits for its result.
		assertEquals("1", value("SELECT COUNT(*) FROM CrewTime WHERE wo_id = '100'"));
		// the tech answers on LaborOverride, which returns 50
		LaborOverride lo = start(LaborOverride.class, i);
		((EditText) lo.findViewById(R.id.LaborOverride_snow_answer)).setText("3");
		lo.findViewById(R.id.LaborOverride_btnNext).performClick();
		idle();
		assertEquals(50, shadowOf(lo).getResultCode());
		// The detail screen gets LaborOverride's own result code, 50, and intent, just as the
		// system would deliver them.
		shadowOf(d).receiveResult(i, 50, shadowOf(lo).getResultIntent());
		idle();
		assertEquals("0", value("SELECT COUNT(*) FROM CrewTime WHERE wo_id = '100'"));
		// The answer 3 is stored in Field4 of the O transaction, and the order goes to status C.
		assertEquals("3", value("SELECT Field4 FROM trans WHERE transtype = 'S' AND Field1 = '100' AND Field3 = 'O'"));
		assertEquals("C", value("SELECT status FROM WorkOrders WHERE work_order = '100'"));
		assertTrue(d.isFinishing());

		// without a depth question it closes at once, and the sync prompt follows when the office asks
		Globals.saveDataToFile(app(), "download_date.txt", "!\tY\r\n", true);
		reset();
		d = openDetail(1);
		click(d, R.id.WODetail_TimeIn);
		click(d, R.id.WODetail_TimeOut);
		// Order 200 closes straight away on status C. The next screen started is the sync password
		// screen.
		assertEquals("C", value("SELECT status FROM WorkOrders WHERE work_order = '200'"));
		assertEquals("WebSyncPassword", opened(nextStarted()));
	}
}
