package com.telvodor.android;

import static com.telvodor.android.JobsTestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.FileOutputStream;

/**
 * The device as the settings screen and a sync leave it, and the steps a user takes from the work
 * order list.
 */
final class ListMenuJobsFixture {
	static final String TECH = "T1";

	private ListMenuJobsFixture() {
	}

	/**
	 * Tech T1 saved in the options, the office's download_date.txt (63 fields; 37 allows field work
	 * orders, 48 asks for mileage, 55 marks a manager's device) and the globals wiped, as after a
	 * restart. Background tasks run at once.
	 */
	static void device(boolean allowWO, boolean mgrPDA) {
		device(allowWO, mgrPDA, false);
	}

	static void device(boolean allowWO, boolean mgrPDA, boolean mileage) {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		app().getSharedPreferences("Options", Context.MODE_PRIVATE).edit()
				.putString("USER", TECH).putString("CurrentTech", TECH).commit();
		writeDownloadDate("0", "2026-12-17", "3", "N~0", "45", "N~N", "47", "N~N", "48", mileage ? "Y" : "N", "37",
				allowWO ? "Y" : "N", "55", mgrPDA ? "Y" : "N");
		Globals.gOwner = "";
		Globals.validateData(app());
	}

	static void file(String name, String text) {
		try (FileOutputStream os = app().openFileOutput(name, Context.MODE_PRIVATE)) {
			os.write(text.getBytes("UTF-8"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static long count(String sql, String... args) {
		return Long.parseLong(value(sql, args));
	}

	static String pref(String file, String key) {
		return app().getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, null);
	}

	static WOList list() {
		return start(WOList.class, new Intent(app(), WOList.class));
	}

	/** Picks a menu item of the list and gives the screen it opened. */
	static Intent menu(WOList list, int id) {
		shadowOf(list).clickMenuItem(id);
		idle();
		return shadowOf(list).getNextStartedActivity();
	}

	static Intent next(Activity activity) {
		idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	static void tap(ListView list, int position) {
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(position);
		idle();
	}

	static CharSequence dialogText() {
		return shadowOf(dialog()).getMessage();
	}
}
