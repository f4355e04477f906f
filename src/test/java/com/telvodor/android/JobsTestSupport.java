package com.telvodor.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.app.NavUtils;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** What the jobs tests' fixtures share: the sync's download_date.txt, the database, the main looper, the screens. */
final class JobsTestSupport {

	private JobsTestSupport() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** download_date.txt's first line as the sync writes it: 63 tab-separated fields, empty unless given as (index, value) pairs. */
	static String downloadDateLine(String... indexValue) {
		String[] f = new String[63];
		Arrays.fill(f, "");
		for (int i = 0; i < indexValue.length; i += 2) {
			f[Integer.parseInt(indexValue[i])] = indexValue[i + 1];
		}
		return String.join("\t", f) + "\r\n";
	}

	/** Writes download_date.txt into the app's files as the sync leaves it (downloadDateLine). */
	static void writeDownloadDate(String... indexValue) {
		try {
			Files.writeString(new File(app().getFilesDir(), "download_date.txt").toPath(), downloadDateLine(indexValue));
		} catch (java.io.IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}

	static SQLiteDatabase db() {
		return new DBHelper(app()).getWritableDatabase();
	}

	/** The rows of a query, each as its columns' text. */
	static List<List<String>> rows(String sql, String... args) {
		List<List<String>> out = new ArrayList<List<String>>();
		SQLiteDatabase db = db();
		Cursor c = db.rawQuery(sql, args);
		while (c.moveToNext()) {
			List<String> row = new ArrayList<String>();
			for (int i = 0; i < c.getColumnCount(); i++) {
				row.add(c.getString(i));
			}
			out.add(row);
		}
		c.close();
		db.close();
		return out;
	}

	static String value(String sql, String... args) {
		Cursor c = HindSite.getDatabase().rawQuery(sql, args);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/** One row, as the sync's splitData puts it: column, value, column, value, ... */
	static void insert(String table, String... columnValue) {
		ContentValues cv = new ContentValues();
		for (int i = 0; i < columnValue.length; i += 2) {
			cv.put(columnValue[i], columnValue[i + 1]);
		}
		HindSite.getDatabase().insertOrThrow(table, null, cv);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Intent nextStarted() {
		return shadowOf(app()).getNextStartedActivity();
	}

	/** The screen, created and resumed with the intent. */
	static <T extends Activity> T start(Class<T> screen, Intent intent) {
		T activity = Robolectric.buildActivity(screen, intent.setClass(app(), screen)).setup().get();
		idle();
		return activity;
	}

	/** Starts the screen an intent names, as the system would. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T follow(Intent intent) {
		try {
			return start((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void type(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static String dialogMessage() {
		AlertDialog d = dialog();
		return d == null ? null : String.valueOf(shadowOf(d).getMessage());
	}

	static void press(int which) {
		dialog().getButton(which).performClick();
		idle();
	}

	/**
	 * Taps the action bar's Up arrow, which the support library takes only for a screen with a
	 * parent; gives the screen it navigates up to (the system's navigateUpTo has no host here).
	 */
	static Intent up(Activity a) {
		assertTrue(shadowOf(a).clickMenuItem(android.R.id.home));
		return NavUtils.getParentActivityIntent(a);
	}

	/** The text of a dialog's message view. */
	static String message(AlertDialog d) {
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}
}
