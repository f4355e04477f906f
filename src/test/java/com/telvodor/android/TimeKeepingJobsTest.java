/*
 * Robolectric tests that drive the time-keeping screens (WorkCats, Employees, Crew, LaborOverride,
 * ViewPayroll and RemarksEntry) against a database and preferences seeded the way a sync and the
 * work-order list leave them. Before each test, setUp calls seed, which clears the static depth
 * list, writes Options and the download-date flags through mode and downloadDate, inserts office
 * rows through sql and stores work order 1001 as the current one. Each test then adjusts the mode
 * or the rows, builds screens and clicks through them. It checks the CrewTime, trans, WorkOrders
 * and times tables with joinedRows, and the started screens with next. Depth answers are passed on
 * through DeliveredLaborOverride, whose captured result code and intent are handed to the asking
 * screen's receiveResult.
 */
package com.telvodor.android;

import static com.telvodor.android.JobsTestSupport.rows;
import static com.telvodor.android.JobsTestSupport.text;
import static com.telvodor.android.JobsTestSupport.type;
import static com.telvodor.android.JobsTestSupport.writeDownloadDate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Time keeping and crews: work categories, crew and employees screens, payroll and the
 * labour-override and depth questions, on data as a sync and the work-order list leave it.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeKeepingJobsTest {
	/**
	 * The WorkOrders row and the DATETIME_SCHEDULED preference both carry this value, so the table
	 * and the preference describe the same order.
	 */
	static final String SCHEDULED = "2026-12-17 08:00:00";

	Context app;

	/**
	 * LaborOverride answers a depth question with setResult and finish, then sets an empty result
	 * again; a device delivers the result set at the first finish, Robolectric keeps the last one.
	 */
	public static class DeliveredLaborOverride extends LaborOverride {
		/**
		 * Result code and intent as they stood at the first finish; they stay 0 and null until
		 * finish is called.
		 */
		int code;
		Intent data;

		@Override
		public void finish() {
			// isFinishing is false only until super.finish has run once, so only the first call
			// records. A later call, made after the empty result has overwritten the real one,
			// keeps the earlier capture.
			if (!isFinishing()) {
				code = shadowOf(this).getResultCode();
				data = shadowOf(this).getResultIntent();
			}
			super.finish();
		}
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		seed(app);
	}

	/** The options, download flags, office tables and current work order that a sync and the list leave. */
	static void seed(Context app) throws Exception {
		// A static field outlives each test's application, so it is cleared here; otherwise one
		// test could see a depth list left by an earlier test.
		Globals.glistDepthList = null;
		mode(app, false, "N");
		// Work order 1001 (status N, tech T1, customer C1). Services SVC1 (schedule type S) and
		// SNOW (type C). Categories Install and Repair with empty Labor_id. Depth question header
		// 5. Employees Tom, Eve and Ann with their last three days' hours.
		sql(app, "INSERT INTO WorkOrders(work_order, datetime_scheduled, service_id, service_description, tech_id, status, peachtree_id, office_comments) VALUES('1001', '" + SCHEDULED + "', 'SVC1', 'Service one', 'T1', 'N', 'C1', 'Replace pump')",
				"INSERT INTO Services(service_id, service_desc, schedule_type, workcat_id) VALUES('SVC1', 'Service one', 'S', ''), ('SNOW', 'Plowing', 'C', '')",
				"INSERT INTO workcat(category_id, category_description, display_order, Shop_Flag, Labor_id) VALUES(1, 'Install', 1, 'N', ''), (2, 'Repair', 2, 'N', '')",
				"INSERT INTO OverRide_Hdr VALUES(5, 'Depth of snow?')",
				"INSERT INTO Employees(employee_id, employee_description, Time1DayAgo, Time2DayAgo, Time3DayAgo) VALUES('T1', 'Tom', '8.00', '7.50', '0'), ('E2', 'Eve', '6.25', '0', '4.00'), ('E3', 'Ann', '0', '0', '0')");
		// commit writes synchronously, so the screens built right after read these values.
		app.getSharedPreferences("CurrentWorkOrder", 0).edit().putString("WORK_ORDER", "1001").putString("DATETIME_SCHEDULED", SCHEDULED)
				.putString("SERVICE_ID", "SVC1").putString("TECH_ID", "T1").putString("CUST_ID", "C1").putString("JOB_NUMBER", "")
				.putString("PHASE", "").putString("N", "N").putString("BTN_TIME_IN_TEXT", "Time In").commit();
	}

	/** Crew or single-tech mode (Options) and the one-time-in rule (download flags), as the settings screen and a sync leave them. */
	static void mode(Context app, boolean single, String oneTimeIn) throws Exception {
		app.getSharedPreferences("Options", 0).edit().putString("USER", "T1").putString("CurrentTech", "T1")
				.putBoolean("SINGLETECH", single).commit();
		// Transmit flags N~N, with user-defined labels at positions 13, 14 and 15, the middle one
		// empty.
		downloadDate(app, "N~N", oneTimeIn, "Gate code", "", "Pool size");
	}

	/** download_date.txt's first line: 63 tab-separated fields (transmit flags in 47, one-time-in in 52, user-defined labels from 13). */
	static void downloadDate(Context app, String transmit, String oneTimeIn, String... uds) throws Exception {
		// The list alternates a field position and its value: position 47 gets transmit and
		// position 52 gets oneTimeIn, as the doc comment lists.
		List<String> fields = new ArrayList<String>(Arrays.asList("0", "2026-12-17", "3", "N~0", "45", "Y~Y", "47", transmit,
				"52", oneTimeIn));
		// Each label follows its own position, from 13 up: mode's three labels become 13 Gate
		// code, 14 empty, 15 Pool size. A call with no labels adds nothing.
		for (int i = 0; i < uds.length; i++) {
			fields.add(String.valueOf(13 + i));
			fields.add(uds[i]);
		}
		writeDownloadDate(fields.toArray(new String[0]));
		Globals.gOwner = "";
	}

	static void sql(Context app, String... statements) {
		// Statements run in order on one writable database. A failing statement throws from
		// execSQL and the rest do not run.
		SQLiteDatabase db = new DBHelper(app).getWritableDatabase();
		for (String s : statements) {
			db.execSQL(s);
		}
		db.close();
	}

	/** The rows of a query, each as its columns joined by "|". */
	static String joinedRows(String query) {
		// Example: rows [T1, 2] and [E3, 2] give "T1|2;E3|2;". No rows give "", which the tests
		// use to assert that a table is empty.
		StringBuilder sb = new StringBuilder();
		for (List<String> row : rows(query)) {
			sb.append(String.join("|", row)).append(";");
		}
		return sb.toString();
	}

	static ListView list(Activity a, int id) {
		ListView lv = (ListView) a.findViewById(id);
		// Makes the list build its row views, so getChildAt and performItemClick find rows.
		shadowOf(lv).populateItems();
		return lv;
	}

	static Intent next(Activity a, Class<?> expected) {
		// Takes the next started intent off the queue, so consecutive calls check screens in the
		// order they were started, as at the end of the crew helper test.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertNotNull("no screen started, expected " + expected.getSimpleName(), i);
		assertEquals(expected.getName(), i.getComponent().getClassName());
		return i;
	}

	/** WODetail's Time In opens WorkCats: a plain intent in crew mode; in single-tech mode extras WorkCats does not read. */
	WorkCats workCats() {
		// setup runs create, start and resume, so the list is filled before pick is called.
		return Robolectric.buildActivity(WorkCats.class, new Intent(app, WorkCats.class)).setup().get();
	}

	void pick(WorkCats a, String label) {
		ListView lv = list(a, R.id.WorkCats_ListView);
		// Searches only the rows populated by list and clicks the first whose description equals
		// label exactly; if none matches, it fails with AssertionError.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (((TextView) lv.getChildAt(i).findViewById(R.id.WorkCats_Description)).getText().toString().equals(label)) {
				shadowOf(lv).performItemClick(i);
				return;
			}
		}
		throw new AssertionError(label + " not listed");
	}

	@Test
	public void singleTechTimesIntoACategorySwitchesAndTimesOut() throws Exception {
		// Single-tech mode on a SNOW order; the table row and the SERVICE_ID preference are
		// changed together so they agree.
		mode(app, true, "N");
		sql(app, "UPDATE WorkOrders SET service_id = 'SNOW'");
		app.getSharedPreferences("CurrentWorkOrder", 0).edit().putString("SERVICE_ID", "SNOW").commit();
		WorkCats wc = workCats();
		// With nobody timed in, only the two categories are listed: Install and Repair.
		assertEquals(2, list(wc, R.id.WorkCats_ListView).getAdapter().getCount());
		pick(wc, "Install");
		next(wc, WODetail.class);
		// Timing in writes one CrewTime row: category 1, the service in admin_type, helper flag P.
		assertEquals("1001|T1|1|SNOW|P;", joinedRows("SELECT wo_id, crew_id, category, admin_type, helper_flag FROM CrewTime"));
		assertEquals("S|1001|T1|I|1|SNOW;", joinedRows("SELECT transtype, Field1, Field2, Field3, Field6, Field8 FROM trans"));
		assertEquals("T;", joinedRows("SELECT status FROM WorkOrders"));
		assertEquals("btnTimeIn|R;", joinedRows("SELECT button_name, button_color FROM Buttons WHERE button_name = 'btnTimeIn'"));

		// Picking Repair while timed into Install leaves a single CrewTime row, for category 2.
		wc = workCats();
		pick(wc, "Repair");
		assertEquals("T1|2;", joinedRows("SELECT crew_id, category FROM CrewTime"));
		// The switch appends an out record with an empty category, then an in record for 2, after
		// the first in record: "I|1;O|;I|2;".
		assertEquals("I|1;O|;I|2;", joinedRows("SELECT Field3, Field6 FROM trans WHERE transtype = 'S'"));

		wc = workCats();
		pick(wc, "Time Out");
		// Time Out empties CrewTime, sets the order to C and adds an O record for T1 to times.
		assertEquals("", joinedRows("SELECT * FROM CrewTime"));
		assertEquals("C;", joinedRows("SELECT status FROM WorkOrders"));
		assertEquals("O|T1;", joinedRows("SELECT status_id, crew_id FROM times ORDER BY RecCount DESC LIMIT 1"));
	}

	@Test
	public void withDispatchOnOnlyDrivingIsOfferedUntilDriven() throws Exception {
		mode(app, true, "N");
		// Transmit flags Y~N with no user-defined labels.
		downloadDate(app, "Y~N", "N");
		WorkCats wc = workCats();
		ListView lv = list(wc, R.id.WorkCats_ListView);
		// Before driving, the single listed row is Driving.
		assertEquals(1, lv.getAdapter().getCount());
		pick(wc, "Driving");
		// Driving is recorded as category 997x in both CrewTime and times.
		assertEquals("T1|997x;", joinedRows("SELECT crew_id, category FROM CrewTime"));
		assertEquals("997x;", joinedRows("SELECT work_category FROM times"));
		// Once driving is recorded, the list grows to four entries.
		assertEquals("Driving, Install, Repair, Time Out", 4, list(workCats(), R.id.WorkCats_ListView).getAdapter().getCount());
	}

	@Test
	public void crewModeWithoutACrewAddsEmployeesThenOpensCrew() {
		// Crew mode with an empty Crew table: Time In on the detail screen starts WorkCats.
		WODetail d = Robolectric.buildActivity(WODetail.class, new Intent(app, WODetail.class)).setup().get();
		d.findViewById(R.id.WODetail_TimeIn).performClick();
		WorkCats wc = Robolectric.buildActivity(WorkCats.class, next(d, WorkCats.class)).setup().get();
		pick(wc, "Repair");
		// With no crew, picking a category opens Employees and passes the category id, 2 for
		// Repair.
		Intent toEmployees = next(wc, Employees.class);
		assertEquals("2", toEmployees.getStringExtra(WorkCats.WORKCAT_ID));
		Activity emp = Robolectric.buildActivity(Employees.class, toEmployees).setup().get();
		ListView lv = list(emp, R.id.Employees_ListView);
		assertEquals("Ann", ((TextView) lv.getChildAt(0).findViewById(R.id.Employees_Description)).getText().toString());
		emp.findViewById(R.id.Employees_btnNext).performClick();
		// Next with nothing checked starts no screen.
		assertNull("nothing checked: nothing happens", shadowOf(emp).getNextStartedActivity());
		lv.setItemChecked(0, true);
		lv.setItemChecked(1, true);
		emp.findViewById(R.id.Employees_btnNext).performClick();
		// The first two list rows, Ann then Eve, become the crew in that order.
		assertEquals("E3|Ann;E2|Eve;", joinedRows("SELECT * FROM Crew"));
		Intent toCrew = next(emp, Crew.class);
		assertEquals("Repair", toCrew.getStringExtra(WorkCats.WORKCAT_DESCRIPTION));

		// Now that Crew has members, picking Install goes straight to Crew with id 1.
		wc = workCats();
		pick(wc, "Install");
		assertEquals("1", next(wc, Crew.class).getStringExtra(WorkCats.WORKCAT_ID));
	}

	@Test
	public void oneTimeInShowsWhoIsAlreadyTimedInAndWritesNothing() throws Exception {
		mode(app, true, "Y");
		// T1 is already timed in on another order (2002).
		sql(app, "INSERT INTO CrewTime VALUES('2002', 'T1', '1', 'SVC1', '2026-12-17 07:00:00', 'N', 'P', 'T1')");
		WorkCats wc = workCats();
		pick(wc, "Install");
		Dialog d = ShadowDialog.getLatestDialog();
		// With the one-time-in rule on, the pick shows an alert naming Tom instead of timing him
		// in.
		assertEquals("Tom is already timed in elsewhere.", ((TextView) d.findViewById(R.id.Dialog_Alert_Text)).getText().toString());
		assertEquals("", joinedRows("SELECT * FROM trans"));
		// One row joins to "…;"; split drops the trailing empty piece, so a single row counts as
		// 1.
		assertEquals(1, joinedRows("SELECT * FROM CrewTime").split(";").length);
		d.findViewById(R.id.Dialog_Alert_Button).performClick();
		// Dismissing the alert finishes WorkCats.
		assertTrue(wc.isFinishing());
	}

	Crew crew(String id, String desc) {
		return crewScreen(id, desc).get();
	}

	/**
	 * The controller is returned so a test can change the configuration; crew returns only the
	 * activity.
	 */
	ActivityController<Crew> crewScreen(String id, String desc) {
		return Robolectric.buildActivity(Crew.class, new Intent(app, Crew.class).putExtra(WorkCats.WORKCAT_ID, id)
				.putExtra(WorkCats.WORKCAT_DESCRIPTION, desc)).setup();
	}

	@Test
	public void removeCrewKeepsMembersWhoAreTimedIn() {
		// E3 is timed in on 1001; E2 is not.
		sql(app, "INSERT INTO Crew VALUES('E2', 'Eve'), ('E3', 'Ann')",
				"INSERT INTO CrewTime VALUES('1001', 'E3', '1', 'SVC1', '2026-12-17 09:00:00', 'N', 'P', 'T1')");
		Crew c = crew("2", "Repair");
		c.findViewById(R.id.Crew_btnRemoveCrew).performClick();
		// Remove with nothing checked leaves Crew unchanged.
		assertEquals("E2|Eve;E3|Ann;", joinedRows("SELECT * FROM Crew"));
		ListView lv = list(c, R.id.Crew_ListView);
		lv.setItemChecked(0, true);
		lv.setItemChecked(1, true);
		c.findViewById(R.id.Crew_btnRemoveCrew).performClick();
		// With both rows checked, only E2 is removed; E3 stays because it is timed in.
		assertEquals("E3|Ann;", joinedRows("SELECT * FROM Crew"));
		assertTrue(c.findViewById(R.id.Crew_btnAddCrew).isEnabled());
		c.findViewById(R.id.Crew_btnAddCrew).performClick();
		next(c, Employees.class);
		// Add Crew opens Employees, and Next returns to WorkCats.
		c.findViewById(R.id.Crew_btnNext).performClick();
		next(c, WorkCats.class);
	}

	@Test
	public void selectedCrewIsTimedIntoTheCategoryAndAHelperIsAsked() {
		sql(app, "INSERT INTO Crew VALUES('T1', 'Tom'), ('E3', 'Ann')",
				"INSERT INTO crew_rates VALUES('SVC1', 'E3', '20', '15', 'N')");
		Crew c = crew("2", "Repair");
		assertEquals("Time into: Repair", c.getTitle().toString());
		ListView lv = list(c, R.id.Crew_ListView);
		lv.setItemChecked(0, true);
		lv.setItemChecked(1, true);
		c.findViewById(R.id.Crew_btnNext).performClick();
		Dialog helper = ShadowDialog.getLatestDialog();
		ListView helpers = (ListView) helper.findViewById(R.id.HelperRate_ListView);
		shadowOf(helpers).populateItems();
		assertEquals(1, helpers.getAdapter().getCount());
		helpers.setItemChecked(0, true);
		helper.findViewById(R.id.HelperRate_btnNext).performClick();
		// The checked helper E3 is timed in with flag H, and T1 with flag P, both into category 2.
		assertEquals("1001|T1|2|P;1001|E3|2|H;", joinedRows("SELECT wo_id, crew_id, category, helper_flag FROM CrewTime"));
		assertEquals("T1|I|2|P;E3|I|2|H;", joinedRows("SELECT Field2, Field3, Field6, Field9 FROM trans"));
		assertEquals("T;", joinedRows("SELECT status FROM WorkOrders"));
		// After the helper answer, WorkCats and then WODetail are started, in that order.
		next(c, WorkCats.class);
		next(c, WODetail.class);
	}

	@Test
	public void helperQuestionOpenWhenTheScreenTurnsIsAnsweredOnTheTurnedScreen() {
		sql(app, "INSERT INTO Crew VALUES('T1', 'Tom'), ('E3', 'Ann')",
				"INSERT INTO crew_rates VALUES('SVC1', 'E3', '20', '15', 'N')");
		ActivityController<Crew> screen = crewScreen("2", "Repair");
		ListView lv = list(screen.get(), R.id.Crew_ListView);
		lv.setItemChecked(0, true);
		lv.setItemChecked(1, true);
		screen.get().findViewById(R.id.Crew_btnNext).performClick();
		Configuration landscape = new Configuration(app.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The screen turns while the helper dialog is open.
		screen.configurationChange(landscape);
		Dialog helper = ShadowDialog.getLatestDialog();
		assertTrue(helper.isShowing());
		// The showing dialog belongs to the activity the controller holds after the change, so its
		// Next acts on that screen.
		assertSame(screen.get(), ((ContextWrapper) helper.getContext()).getBaseContext());
		ListView helpers = (ListView) helper.findViewById(R.id.HelperRate_ListView);
		shadowOf(helpers).populateItems();
		helpers.setItemChecked(0, true);
		helper.findViewById(R.id.HelperRate_btnNext).performClick();
		assertEquals("1001|T1|2|P;1001|E3|2|H;", joinedRows("SELECT wo_id, crew_id, category, helper_flag FROM CrewTime"));
		next(screen.get(), WorkCats.class);
	}

	@Test
	public void preWorkSurveyIsRequiredAfterTheCrewTimesIn() {
		// Service SVC1 now names survey 3 as its pre-work survey.
		sql(app, "INSERT INTO Crew VALUES('E2', 'Eve')", "UPDATE Services SET pre_work_survey = '3' WHERE service_id = 'SVC1'");
		Crew c = crew("1", "Install");
		list(c, R.id.Crew_ListView).setItemChecked(0, true);
		c.findViewById(R.id.Crew_btnNext).performClick();
		// The crew member is timed in before the survey is asked.
		assertEquals("E2|1;", joinedRows("SELECT crew_id, category FROM CrewTime"));
		IntentForResult survey = shadowOf(c).getNextStartedActivityForResult();
		assertEquals(SurveyQuestion.class.getName(), survey.intent.getComponent().getClassName());
		// The survey is started for result with request code 7, survey id 3, and from set to
		// PreWork.
		assertEquals(7, survey.requestCode);
		assertEquals(3, survey.intent.getIntExtra("id", 0));
		assertEquals("PreWork", survey.intent.getStringExtra("from"));
		// Returning from the survey with an empty intent brings up the required-survey alert.
		shadowOf(c).receiveResult(survey.intent, 7, new Intent());
		assertEquals("You are required to complete this survey. Please complete it before continuing.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** Times the one timed-in crew member E2 out through WorkCats' Time Out and Crew, answering the depth question. */
	Crew timeOutWithDepthAnswer(String answer) {
		// Every category now points at question header 5, the depth question.
		sql(app, "UPDATE workcat SET Labor_id = '5'", "INSERT INTO Crew VALUES('T1', 'Tom'), ('E2', 'Eve')");
		WorkCats wc = workCats();
		pick(wc, "Time Out");
		Crew c = Robolectric.buildActivity(Crew.class, next(wc, Crew.class)).setup().get();
		// Row 1 is E2, the second crew row; only E2 is checked for Time Out.
		list(c, R.id.Crew_ListView).setItemChecked(1, true);
		c.findViewById(R.id.Crew_btnNext).performClick();
		IntentForResult asked = shadowOf(c).getNextStartedActivityForResult();
		assertEquals(LaborOverride.class.getName(), asked.intent.getComponent().getClassName());
		DeliveredLaborOverride lo = Robolectric.buildActivity(DeliveredLaborOverride.class,
				new Intent(asked.intent).setClass(app, DeliveredLaborOverride.class)).setup().get();
		type(lo, R.id.LaborOverride_snow_answer, answer);
		lo.findViewById(R.id.LaborOverride_btnNext).performClick();
		// Hands the result captured at the first finish to Crew, as a device would deliver it.
		shadowOf(c).receiveResult(asked.intent, lo.code, lo.data);
		return c;
	}

	@Test
	public void lastCrewOutOfAContinuousServiceRecordsTheDepthAndClosesTheOrder() {
		sql(app, "UPDATE WorkOrders SET service_id = 'SNOW'",
				"INSERT INTO CrewTime VALUES('1001', 'E2', '1', 'SNOW', '2026-12-17 09:00:00', 'N', 'P', 'T1')");
		app.getSharedPreferences("CurrentWorkOrder", 0).edit().putString("SERVICE_ID", "SNOW").commit();
		Crew c = timeOutWithDepthAnswer("6");
		assertEquals("", joinedRows("SELECT * FROM CrewTime"));
		// The typed depth 6 lands in Field4 of E2's out record.
		assertEquals("S|1001|E2|O|6;", joinedRows("SELECT transtype, Field1, Field2, Field3, Field4 FROM trans"));
		assertEquals("C;", joinedRows("SELECT status FROM WorkOrders"));
		Intent detail = next(c, WODetail.class);
		// The last member out closes the order, and the detail screen opens with from set to
		// ServiceCategories.
		assertEquals("ServiceCategories", detail.getStringExtra("from"));
	}

	@Test
	public void depthAnswerOnAFieldCreatedWorkOrderTimesTheMemberOut() {
		// Order 5KT1: category 1 has no question and category 2 keeps header 5. T1 is in category
		// 1 and E2 in category 2, so only E2's time-out asks for the depth.
		sql(app, "UPDATE WorkOrders SET work_order = '5KT1'", "UPDATE workcat SET Labor_id = '' WHERE category_id = 1",
				"INSERT INTO CrewTime VALUES('5KT1', 'T1', '1', 'SVC1', '2026-12-17 09:00:00', 'N', 'P', 'T1'), ('5KT1', 'E2', '2', 'SVC1', '2026-12-17 09:00:00', 'N', 'P', 'T1')");
		// The preference follows the renamed row.
		app.getSharedPreferences("CurrentWorkOrder", 0).edit().putString("WORK_ORDER", "5KT1").commit();
		Crew c = timeOutWithDepthAnswer("3");
		// T1 stays timed in, and Crew returns to WorkCats rather than closing the order.
		assertEquals("T1;", joinedRows("SELECT crew_id FROM CrewTime"));
		assertEquals("5KT1|E2|O|3;", joinedRows("SELECT Field1, Field2, Field3, Field4 FROM trans"));
		next(c, WorkCats.class);
	}

	@Test
	public void payrollListsEachEmployeesRecentHours() {
		Crew c = crew("1", "Install");
		// clickMenuItem returns true when the item was handled.
		assertTrue(shadowOf(c).clickMenuItem(R.id.Crew_mnuViewPayroll));
		Activity pay = Robolectric.buildActivity(ViewPayroll.class, next(c, ViewPayroll.class)).setup().get();
		ListView lv = list(pay, R.id.ViewPayroll_lvList);
		// One row per employee: Tom, Eve and Ann.
		assertEquals(3, lv.getAdapter().getCount());
		TextView name = (TextView) lv.getChildAt(1).findViewById(R.id.ViewPayroll_tvName);
		TextView day1 = (TextView) lv.getChildAt(1).findViewById(R.id.ViewPayroll_tvTime1DayAgo);
		assertEquals("Eve", name.getText().toString());
		// Row 1 is Eve, and its first-day cell ends with her Time1DayAgo value, 6.25.
		assertTrue(day1.getText().toString(), day1.getText().toString().endsWith(": 6.25"));
		pay.findViewById(R.id.ViewPayroll_btnBack).performClick();
		assertTrue(pay.isFinishing());
	}

	@Test
	public void singleTechTimeOutAsksTheDepthAndRecordsIt() throws Exception {
		mode(app, true, "N");
		// Only category 1, the one T1 is timed into, points at the depth header.
		sql(app, "UPDATE WorkOrders SET service_id = 'SNOW'", "UPDATE workcat SET Labor_id = '5' WHERE category_id = 1",
				"INSERT INTO CrewTime VALUES('1001', 'T1', '1', 'SNOW', '2026-12-17 09:00:00', 'N', 'P', 'T1')");
		app.getSharedPreferences("CurrentWorkOrder", 0).edit().putString("SERVICE_ID", "SNOW").commit();
		WorkCats wc = workCats();
		pick(wc, "Time Out");
		IntentForResult asked = shadowOf(wc).getNextStartedActivityForResult();
		DeliveredLaborOverride lo = Robolectric.buildActivity(DeliveredLaborOverride.class,
				new Intent(asked.intent).setClass(app, DeliveredLaborOverride.class)).setup().get();
		// The question shows the category description, then the header text from OverRide_Hdr.
		assertEquals("Work Category: Install\nDepth of snow?", text(lo, R.id.LaborOverride_question));
		lo.findViewById(R.id.LaborOverride_btnNext).performClick();
		// An empty answer raises an alert and keeps the screen open.
		assertEquals("Please enter an answer to the question.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(lo.isFinishing());
		type(lo, R.id.LaborOverride_snow_answer, "4");
		lo.findViewById(R.id.LaborOverride_btnNext).performClick();
		// A depth answer comes back with result code 50.
		assertEquals(50, lo.code);
		shadowOf(wc).receiveResult(asked.intent, lo.code, lo.data);
		assertEquals("", joinedRows("SELECT * FROM CrewTime"));
		assertEquals("1001|T1|O|4|;", joinedRows("SELECT Field1, Field2, Field3, Field4, Field6 FROM trans"));
		// The default "?" tells an absent key from a cleared one; after recording, DEPTH_ANSWER is
		// empty.
		assertEquals("", app.getSharedPreferences("CurrentWorkOrder", 0).getString("DEPTH_ANSWER", "?"));
	}

	@Test
	public void laborOverrideAnswerIsPricedForTheCustomer() {
		// Question 7 has detail 2 with answers Small~Large. Customer C1 prices answer 1 at 25 and
		// answer 2 as NO.
		sql(app, "INSERT INTO OverRide_Hdr VALUES(7, 'Lot size?')", "INSERT INTO OverRide_Dtl VALUES(7, 2, 'Lots', 'Small~Large')",
				"INSERT INTO ContactOverRide VALUES('C1', 7, 2, 1, '25'), ('C1', 7, 2, 2, 'NO')");
		// Parallel lists with one entry each: category 1 paired with labor question 7.
		Intent fromStatus = new Intent(app, LaborOverride.class).putExtra("m_WorkCats", new ArrayList<String>(Arrays.asList("1")))
				.putExtra("m_LaborID", new ArrayList<String>(Arrays.asList("7")));
		LaborOverride lo = Robolectric.buildActivity(LaborOverride.class, fromStatus).setup().get();
		assertEquals("Lot size?", text(lo, R.id.LaborOverride_question));
		lo.findViewById(R.id.LaborOverride_btnNext).performClick();
		// With no answer chosen, Next alerts and records nothing.
		assertEquals("Please select one of the answers.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ListView answers = list(lo, R.id.LaborOverride_list);
		answers.setItemChecked(1, true);
		lo.findViewById(R.id.LaborOverride_btnNext).performClick();
		// Choosing Large, whose customer value is NO, writes one row of type ( with -1 in Field4,
		// the answer text in Field8 and its number in Field9.
		assertEquals("(|1001|7|2|-1|Large|1;", joinedRows("SELECT transtype, Field1, Field2, Field3, Field4, Field8, Field9 FROM trans"));
		assertEquals(3, shadowOf(lo).getResultCode());
		// The result code is 3, with fbCancel false.
		assertFalse(shadowOf(lo).getResultIntent().getBooleanExtra("fbCancel", true));

		lo = Robolectric.buildActivity(LaborOverride.class, fromStatus).setup().get();
		lo.findViewById(R.id.LaborOverride_btnBack).performClick();
		// Back sets fbCancel true in the result.
		assertTrue(shadowOf(lo).getResultIntent().getBooleanExtra("fbCancel", false));
	}

	@Test
	public void depthAnswerKeptForTheLastCrewMemberIsRecordedOnce() {
		// A kept depth answer of 4, with T1 still timed in.
		app.getSharedPreferences("CurrentWorkOrder", 0).edit().putString("DEPTH_ANSWER", "4").commit();
		sql(app, "INSERT INTO CrewTime VALUES('1001', 'T1', '1', 'SVC1', '2026-12-17 09:00:00', 'N', 'P', 'T1')");
		RemarksEntry re = Robolectric.buildActivity(RemarksEntry.class, new Intent(app, RemarksEntry.class).putExtra("From", "WorkOrderStatus")
				.putExtra("Type", "Incomplete").putExtra("Title", "Incomplete")).setup().get();
		type(re, R.id.RemarksEntry_Entry, "Rain");
		re.findViewById(R.id.RemarksEntry_btnOK).performClick();
		// Confirming an Incomplete remark times T1 out and uses the kept depth 4 in Field4.
		assertEquals("T1|O|4;", joinedRows("SELECT Field2, Field3, Field4 FROM trans WHERE transtype = 'S' AND Field3 = 'O'"));
		// The kept answer is cleared, so it is recorded once.
		assertEquals("", app.getSharedPreferences("CurrentWorkOrder", 0).getString("DEPTH_ANSWER", "?"));
	}
}
