package com.telvodor.android;

import static com.telvodor.android.JobsTestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.stream.Stream;

/**
 * The state a sync and the earlier screens leave for the work-order list and detail jobs, and the
 * steps from the list to the detail screen.
 */
final class WorkOrderJobsSupport {
	static final String TECH = "T1";
	static final String TODAY = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());

	private WorkOrderJobsSupport() {
	}

	/**
	 * download_date.txt as the sync writes it (63 tab-separated fields), with the given
	 * (index, value) pairs set; the single tech T1 in Options; Globals read afresh.
	 */
	static void office(String... indexValue) {
		writeDownloadDate(Stream.concat(Stream.of("0", TODAY, "3", "N~0", "45", "N~N", "47", "N~N", "48", "N", "52", "N",
				"61", "N"), Stream.of(indexValue)).toArray(String[]::new));
		app().getSharedPreferences("Options", 0).edit().putString("USER", TECH).putString("CurrentTech", TECH)
				.putBoolean("SINGLETECH", true).commit();
		reset();
		// Background tasks (the list's rows, Billing) run as soon as they are started.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
	}

	/**
	 * Globals as a fresh process has it: its values outlive each test, and an empty owner makes the
	 * next screen read them again.
	 */
	static void reset() {
		Globals.gOwner = "";
		Globals.fCurrentTech = "";
		Globals.gsUSLawnsLMR = "";
		Globals.gsSyncPrompt = "N";
		Globals.gGPSLat = "";
		Globals.gGPSLon = "";
		Globals.glistDepthList = null;
		Globals.locMan = null;
		Globals.locListener = null;
		Globals.setDownloadDateDefaults();
	}

	/**
	 * A WorkOrders row for T1 today as the sync's doWorkOrders inserts it: every text field
	 * present, empty unless given as (column, value) pairs.
	 */
	static void workOrder(String wo, String time, String... columnValue) {
		ContentValues cv = new ContentValues();
		for (String c : new String[] { "first_name", "service_address", "service_address_2", "service_city",
				"service_state", "service_zip_code", "phones", "map_code", "service_id", "length_requested",
				"office_comments", "last_name", "company_name", "customer_notes", "security_notes", "notify_flag",
				"part_discount", "labor_discount", "tax_rate", "service_description", "estimate_list", "peachtree_id",
				"balance", "history", "status", "field_remarks", "est_remarks", "price_level", "po_number",
				"contact_status", "install_date", "managed_by", "associated_files", "map_number", "special_needs",
				"job_number", "AcctNum", "AssetList", "scheduled_by" }) {
			cv.put(c, "");
		}
		for (int i = 1; i <= 19; i++) {
			cv.put("ud" + i, "");
		}
		cv.put("work_order", wo);
		cv.put("datetime_scheduled", TODAY + " " + time + ":00");
		cv.put("time_scheduled", time);
		cv.put("tech_id", TECH);
		cv.put("WO_list_title", "WO " + wo);
		cv.put("AssetNum", "0");
		cv.put("lat", "0");
		cv.put("lon", "0");
		for (int i = 0; i < columnValue.length; i += 2) {
			cv.put(columnValue[i], columnValue[i + 1]);
		}
		HindSite.getDatabase().insert("WorkOrders", null, cv);
	}

	static void sql(String sql, Object... args) {
		HindSite.getDatabase().execSQL(sql, args);
	}

	static String pref(String file, String key) {
		return Globals.getPreferenceString(app(), key, file);
	}

	/** The list screen as the app's start opens it (the splash, then its delay), with today's rows built. */
	static WOList openList() {
		android.app.Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		ActivityController<WOList> c = Robolectric.buildActivity(WOList.class, shadowOf(splash).getNextStartedActivity()).setup();
		idle();
		return c.get();
	}

	/** The ListView of the page on show. */
	static ListView listOf(WOList list) {
		ListView lv = null;
		for (android.support.v4.app.Fragment f : list.getSupportFragmentManager().getFragments()) {
			if (f instanceof WOList_ListViewFragment && f.isResumed() && f.getUserVisibleHint()) {
				lv = (ListView) f.getView();
			}
		}
		return lv;
	}

	/** Taps row position of today's list, as the user does. */
	static void tapRow(WOList list, int position) {
		ListView lv = listOf(list);
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
		idle();
	}

	/** The detail screen for row position of today's list, opened from the list's intent. */
	static WODetail openDetail(int position) {
		return detailController(position).get();
	}

	static ActivityController<WODetail> detailController(int position) {
		WOList list = openList();
		tapRow(list, position);
		ActivityController<WODetail> c = Robolectric.buildActivity(WODetail.class, nextStarted()).setup();
		idle();
		return c;
	}

	/** The simple name of the screen the intent names, after opening it with that intent. */
	static String opened(Intent i) {
		follow(i);
		return i.getComponent().getShortClassName().replace(".", "");
	}

	static void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		idle();
	}
}
