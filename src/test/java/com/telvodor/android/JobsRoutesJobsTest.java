/*
 * Drives the Jobs and Routes screens from the work-order list's menu, with the fixture's device()
 * setting up a tech and the support helpers following each started intent into a real activity.
 * The first test seeds two jobs and one service, views the first job and, for the second, walks
 * through ServiceCategories to a new work order whose columns and trans row it checks. The second
 * seeds two route headers and two stops on route 1, confirms creating the route's work orders and
 * checks that the stops' scheduled times are spaced by the first stop's requested length.
 */
package com.telvodor.android;

import static com.telvodor.android.JobsTestSupport.*;
import static com.telvodor.android.ListMenuJobsFixture.*;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs (view one, or create a work order for it) and a route's work orders.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsRoutesJobsTest {

	private static void job(String number, String customer, String name, String note) {
		// AcctNum is 'A' plus the number and company_name is the customer plus ' Inc', so job 20
		// yields A20 and 'C200 Inc' in the work order checked below.
		insert("jobs", "job_number", number, "peachtree_id", customer, "job_name", name, "job_note", note,
				"history", "2025 done", "company_name", customer + " Inc", "service_address", "5 Job Rd", "tax_rate", "",
				"AcctNum", "A" + number);
	}

	@Test
	public void aJobIsViewedOrGetsAWorkOrderForTheChosenService() {
		device(false, false);
		insert("Services", "service_id", "REP", "service_desc", "Repair", "category_id", "", "sort_order", "1");
		job("10", "C100", "Roof", "Leak~north side");
		job("20", "C200", "Deck", "Stain");
		// menu() clicks the list's item and returns the intent it started; follow() builds the
		// activity that intent names.
		Jobs jobs = follow(menu(list(), R.id.mnuWOListJobs));
		ListView lv = (ListView) jobs.findViewById(R.id.Jobs_List);
		assertEquals(2, lv.getAdapter().getCount());

		tap(lv, 0);
		// The positive button opens JobsView for the tapped job.
		press(DialogInterface.BUTTON_POSITIVE);
		JobsView view = follow(next(jobs));
		assertEquals("C100", ((TextView) view.findViewById(R.id.JobsView_Customer)).getText().toString());
		// The tilde in the job note becomes a line break, and a blank line, a rule and the history
		// column follow it.
		assertEquals("Leak\nnorth side\n\n___________________________\n2025 done",
				((EditText) view.findViewById(R.id.JobsView_Note)).getText().toString());

		tap(lv, 1);
		// The negative button instead asks for a service, starting ServiceCategories with From set
		// to Jobs.
		press(DialogInterface.BUTTON_NEGATIVE);
		Intent cats = next(jobs);
		assertEquals("Jobs", cats.getStringExtra("From"));
		ServiceCategories sc = follow(cats);
		// Picking the only service, REP, creates the work order for job 20.
		tap((ListView) sc.findViewById(R.id.ServiceCategories_ListView), 0);

		assertEquals("C200 Inc", value("SELECT company_name FROM WorkOrders WHERE job_number = '20' AND service_id = 'REP' AND AcctNum = 'A20'"));
		// The current work order's number is read from the CurrentWorkOrder preference, and its
		// type W trans row carries the job number in Field11.
		assertEquals("20", value("SELECT Field11 FROM trans WHERE transtype = 'W' AND Field1 = ?", pref("CurrentWorkOrder", "WORK_ORDER")));
		Intent detail = next(sc);
		assertEquals(WODetail.class.getName(), detail.getComponent().getClassName());
		assertEquals("ServiceCategories", detail.getStringExtra("from"));
	}

	private static int minutes(String hhmm) {
		// Expects HH:MM, two digits, a separator and two digits; for example "09:30" gives 9*60 +
		// 30 = 570.
		return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3, 5));
	}

	@Test
	public void aRouteStartingNowSchedulesItsCustomersOneAfterTheOther() {
		// The options screen saved "routes start now" on and "send empty routes" off.
		app().getSharedPreferences("Options", Context.MODE_PRIVATE).edit()
				.putBoolean("ROUTESSTARTNOW", true).putBoolean("SEND_EMPTY_ROUTE", false).commit();
		// device() only puts USER and CurrentTech into Options, so the two route flags saved above
		// stay.
		device(false, false);
		insert("Services", "service_id", "PLOW", "service_desc", "Snow plowing", "category_id", "", "sort_order", "2");
		insert("Route_Header", "route_id", "1", "route_name", "North", "sort_order", "1");
		insert("Route_Header", "route_id", "2", "route_name", "South", "sort_order", "2");
		// Both stops are on route 1; C100 comes first with a requested length of 1.5 and C200
		// second with 0.5.
		insert("Route", "route_id", "1", "route_name", "1", "peachtree_id", "C100", "service_id", "PLOW", "route_order", "1",
				"length_requested", "1.5", "WO_list_title", "Acme");
		insert("Route", "route_id", "2", "route_name", "1", "peachtree_id", "C200", "service_id", "PLOW", "route_order", "2",
				"length_requested", "0.5", "WO_list_title", "Beta");
		Routes routes = follow(menu(list(), R.id.mnuWOListRoutes));
		// Row 0 is North, the header with sort order 1.
		tap((ListView) routes.findViewById(R.id.Routes_ListView), 0);
		assertEquals("This will create work orders for all the customers on Route North.  Do you really want to do this?", dialogText().toString());
		press(DialogInterface.BUTTON_POSITIVE);

		// Both are built within the same second, each under its own number.
		assertEquals(2, count("SELECT COUNT(DISTINCT Field1) FROM trans WHERE transtype = 'W' AND Field11 = 'FROMROUTE'"));
		int first = minutes(value("SELECT time_scheduled FROM WorkOrders WHERE peachtree_id = 'C100'"));
		int second = minutes(value("SELECT time_scheduled FROM WorkOrders WHERE peachtree_id = 'C200'"));
		// A requested length of 1.5 puts the second stop 90 minutes after the first; adding 1440
		// before the remainder keeps the gap right across midnight, e.g. 23:00 then 00:30 gives
		// (30 - 1380 + 1440) % 1440 = 90.
		assertEquals(90, (second - first + 1440) % 1440);
		// The title gets a suffix, and the service description comes from the Services row for
		// PLOW.
		assertEquals("Acme - Route Created in Field", value("SELECT WO_list_title FROM WorkOrders WHERE peachtree_id = 'C100'"));
		assertEquals("Snow plowing", value("SELECT service_description FROM WorkOrders WHERE peachtree_id = 'C100'"));
		// Once the work orders are made, Routes starts WOList.
		assertEquals(WOList.class.getName(), next(routes).getComponent().getClassName());
	}
}
