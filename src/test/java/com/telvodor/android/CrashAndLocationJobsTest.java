/*
 * Checks two things: what happens when a thread dies with an uncaught exception, and how GPS fixes
 * reach the app. The crash test swaps HindSite's next handler for a no-op through reflection. It
 * then throws on a worker thread and polls for the Error activity, checking its extras, the '}'
 * trans record, the error log file and the Error screen's buttons. The location tests feed fixes
 * to the shadow LocationManager through fix and deliver. They check that a time-in records the fix
 * and that TrackLocation keeps only the first fix it waits for.
 */
package com.telvodor.android;

import static com.telvodor.android.JobsTestSupport.*;
import static com.telvodor.android.WorkOrderJobsSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The crash handler and the Error screen; location. */
@RunWith(RobolectricTestRunner.class)
public class CrashAndLocationJobsTest {

	/**
	 * Runs after every test, because these tests leave static state behind, such as
	 * Globals.gGPSLat set by the TrackLocation test.
	 */
	@After
	public void leaveGlobalsFresh() {
		reset();
	}


	@Test
	public void anUncaughtExceptionOpensTheErrorScreenWithItsTrace() throws Exception {
		office();
		// On a device the handler HindSite hands over to ends the process; here it does nothing.
		Field next = HindSite.class.getDeclaredField("defaultUEH");
		// defaultUEH is not public, so it must be made accessible before set can replace it on the
		// application object.
		next.setAccessible(true);
		next.set(app(), (Thread.UncaughtExceptionHandler) (t, e) -> { });
		// Throwing on a separate thread lets the exception escape uncaught to the application's
		// handler rather than to JUnit.
		Thread worker = new Thread(() -> {
			throw new IllegalStateException("Pump exploded");
		});
		worker.start();
		worker.join();
		Intent i = null;
		// join only waits for the thread to die, so this polls up to 200 times at 25 ms, about
		// five seconds, for the started activity. If none comes, i stays null and the next line
		// fails.
		for (int n = 0; n < 200 && i == null; n++) {
			i = nextStarted();
			if (i == null) {
				Thread.sleep(25);
			}
		}

		assertEquals(Error.class.getName(), i.getComponent().getClassName());
		assertEquals("Pump exploded", i.getStringExtra("ErrorMsg"));
		assertTrue(i.getStringExtra("ErrorStack").contains("CrashAndLocationJobsTest"));
		// Field2 joins the exception's class name and its message with '~'.
		assertEquals("java.lang.IllegalStateException~Pump exploded", value("SELECT Field2 FROM trans WHERE transtype = '}'"));
		assertTrue(Globals.readFileAsString(app().getFilesDir() + "/FieldErrorLog.txt").contains("Pump exploded"));

		// The Error screen is built from the captured intent itself, so it reads the same ErrorMsg
		// and ErrorStack extras.
		Error screen = Robolectric.buildActivity(Error.class, i).setup().get();
		assertTrue(((TextView) screen.findViewById(R.id.Error_txtErrorMsg)).getText().toString().endsWith("Pump exploded"));
		screen.findViewById(R.id.Error_View).performClick();
		assertEquals(i.getStringExtra("ErrorStack"), ((TextView) screen.findViewById(R.id.Error_txtStack)).getText().toString());
		screen.findViewById(R.id.Error_Close).performClick();
		assertTrue(screen.isFinishing());
	}

	/**
	 * Sets only provider, latitude, longitude and the current time; no accuracy or altitude is
	 * set.
	 */
	private static Location fix(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	private static void deliver(Location l) {
		// The shadow hands the fix to listeners registered on the LocationManager; idle() then
		// lets queued main-thread work run before the assertions.
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		idle();
	}

	@Test
	public void theListStartsTrackingAndTimeInsCarryTheFix() {
		// USEGPS is committed before the list opens, so tapping a row starts LocationService.
		app().getSharedPreferences("Options", 0).edit().putBoolean("USEGPS", true).commit();
		office();
		workOrder("100", "08:30");
		workOrder("200", "09:00");
		WOList list = openList();
		tapRow(list, 0);
		Intent svc = shadowOf(app()).getNextStartedService();
		assertEquals(LocationService.class.getName(), svc.getComponent().getClassName());
		assertEquals("START_SERVICE", svc.getAction());
		// The service is built from the captured START_SERVICE intent and started by hand, so it
		// is running when the fix is simulated.
		Robolectric.buildService(LocationService.class, svc).create().startCommand(0, 1);
		deliver(fix(45.5, -73.25));
		WODetail d = Robolectric.buildActivity(WODetail.class, nextStarted()).setup().get();
		idle();

		d.findViewById(R.id.WODetail_TimeIn).performClick();
		idle();
		// The fix 45.5, -73.25 is stored as the strings "45.5" and "-73.25"; the '^' trans record
		// carries the latitude in Field4.
		assertEquals("45.5", value("SELECT lat FROM times WHERE work_order = '100'"));
		assertEquals("-73.25", value("SELECT lon FROM times WHERE work_order = '100'"));
		assertEquals("45.5", value("SELECT Field4 FROM trans WHERE transtype = '^' AND Field1 = '100'"));

		// a long press on Time In shows the fix
		d.findViewById(R.id.WODetail_TimeIn).performLongClick();
		assertEquals("Lat: 45.5\nLon: -73.25", ShadowToast.getTextOfLatestToast());

		// Leaving the detail stops LocationService, which shows up as the next stopped service.
		d.onBackPressed();
		Intent stop = shadowOf(app()).getNextStoppedService();
		assertEquals(LocationService.class.getName(), stop.getComponent().getClassName());
	}

	@Test
	public void trackLocationWaitsForOneFixAndShowsIt() throws Exception {
		office();
		// The latch counts down just before the task's background work runs, so the test knows the
		// task has started before it delivers a fix.
		CountDownLatch waiting = new CountDownLatch(1);
		ExecutorService background = Executors.newSingleThreadExecutor();
		// The task's background work runs on a real thread, so it can block waiting for a fix
		// while the test thread supplies one.
		ShadowPausedAsyncTask.overrideExecutor(r -> background.execute(() -> {
			waiting.countDown();
			r.run();
		}));
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();

		TrackLocation track = new TrackLocation(a);
		track.execute();
		// the fix arrives while the background already waits for it
		waiting.await();
		// The latch only shows the work began; the pause gives it time to reach its wait before
		// the fix arrives.
		Thread.sleep(500);
		deliver(fix(12.5, 7.75));
		// get throws if the task has not finished within 10 seconds; idle() then runs the
		// main-thread work that shows the toast.
		track.get(10, TimeUnit.SECONDS);
		idle();

		assertEquals("Lat: 12.5\nLon: 7.75", ShadowToast.getTextOfLatestToast());
		assertEquals("12.5", Globals.gGPSLat);
		// A second fix after the task finished leaves gGPSLat at 12.5, so the task took only one
		// fix.
		deliver(fix(1.5, 2.5));
		assertEquals("12.5", Globals.gGPSLat);
	}
}
