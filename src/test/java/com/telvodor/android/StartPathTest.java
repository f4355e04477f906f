/*
 * Runs the start path end to end. Two work orders for today are written straight into the
 * database, the splash runs until it starts its next screen, and the rows on that screen's current
 * page are read back. A second test pauses the splash across its delay to check that the list
 * opens only after the splash resumes.
 */
package com.telvodor.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * HindSite creates the database, the splash opens WOList after its delay, and WOList shows
 * today's work orders from the database.
 */
@RunWith(RobolectricTestRunner.class)
public class StartPathTest {

	@Test
	public void splashOpensTheListWithTodaysWorkOrders() throws Exception {
		// A fresh install: no technician left over in memory by an earlier test.
		Globals.gOwner = Globals.fCurrentTech = "";
		// Writing through HindSite.getDatabase puts the rows in place before the splash starts.
		SQLiteDatabase db = HindSite.getDatabase();
		String sToday = Globals.getCurrentDateTime(false, false);
		for (String sWorkOrder : new String[] {"1001", "1002"}) {
			ContentValues cv = new ContentValues();
			cv.put("work_order", sWorkOrder);
			// Both orders are dated today, the day the test expects the pager to open on.
			cv.put("datetime_scheduled", sToday + " 00:00:00");
			// The scheduled times differ, 08:00 against 10:30, and the test expects 1001 first.
			cv.put("time_scheduled", sWorkOrder.equals("1001") ? "08:00" : "10:30");
			// tech_id takes the empty current tech set just above.
			cv.put("tech_id", Globals.fCurrentTech);
			cv.put("status", "N");
			cv.put("notify_flag", "0");
			cv.put("WO_list_title", "Service " + sWorkOrder);
			cv.put("service_color", "0");
			cv.put("company_name", "Customer " + sWorkOrder);
			cv.put("service_address", "1 Main St");
			cv.put("service_city", "Springfield");
			cv.put("service_state", "IL");
			cv.put("service_zip_code", "62701");
			db.insert("WorkOrders", null, cv);
		}

		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		// Two seconds of looper time covers the splash delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		Intent next = shadowOf(splash.get()).getNextStartedActivity();
		assertEquals(WOList.class.getName(), next.getComponent().getClassName());

		WOList woList = Robolectric.buildActivity(WOList.class, next).setup().get();
		ViewPager pager = (ViewPager) woList.findViewById(R.id.WOList_Pager);
		Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
		ListView rows = (ListView) page.getView();
		// The page builds its list in the background.
		for (int i = 0; i < 50 && rows.getAdapter() == null; i++) {
			// Up to 50 polls of 100 ms each give the background build about five seconds.
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}

		String sLabel = WOList.dates.get(pager.getCurrentItem());
		// The last six characters of the page label are dropped, and what remains must equal
		// today's date in the device's date format.
		assertEquals(DateFormat.getDateFormat(woList).format(Globals.parseDate(sToday)), sLabel.substring(0, sLabel.length() - 6));
		WOListAdapter adapter = (WOListAdapter) rows.getAdapter();
		assertEquals(2, adapter.getCount());
		assertEquals("1001", adapter.getWorkOrder(0));
		assertEquals("1002", adapter.getWorkOrder(1));
	}

	@Test
	public void splashLeftBeforeItsDelayOpensTheListOnlyOnceItIsBack() {
		// Paused straight after setup, the splash must start nothing during its delay.
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup().pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals(null, shadowOf(splash.get()).getNextStartedActivity());
		splash.resume();
		// A further two seconds after resume is enough for WOList to start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals(WOList.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
	}
}
