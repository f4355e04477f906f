/*
 * Launches the app the way a device would by resolving the launcher activity through the package
 * manager. It then waits out the splash and prints the screen that splash started, the screen's
 * title and the visible text of each list row. When the screen holds a ViewPager, it prints the
 * page titles and treats the current page's fragment view as the list. Otherwise it prints the
 * first ListView found in the window.
 */
package com.telvodor.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, its host: the manifest's launcher activity through the
 * HindSite application, then, after the splash delay, prints the screen that shows.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.telvodor.android");
		// Taking the class from the launch intent, not a fixed name, makes the run follow whatever
		// activity the manifest marks as launcher.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
		System.out.println("Started " + RuntimeEnvironment.getApplication().getClass().getName() + " -> " + launcher.getName());

		// Three seconds of main-looper time lets any delayed start posted by the splash run, so
		// its started intent can be read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent next = shadowOf(splash).getNextStartedActivity();
		Class<? extends Activity> shown = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		// visible() attaches the window, so the decor view can be searched for the pager or list.
		Activity screen = Robolectric.buildActivity(shown, next).setup().visible().get();
		settle();

		System.out.println("Screen: " + shown.getName());
		System.out.println("Title: " + screen.getTitle());
		ViewPager pager = (ViewPager) find(screen.getWindow().getDecorView(), ViewPager.class);
		if (pager != null) {
			PagerAdapter pages = pager.getAdapter();
			for (int i = 0; i < pages.getCount(); i++) {
				System.out.println("Page " + i + ": " + pages.getPageTitle(i) + (i == pager.getCurrentItem() ? "  <- shown" : ""));
			}
			// The current page's fragment is fetched through the adapter and its root view is cast
			// to ListView, so a page whose root is not a list fails here.
			Fragment page = (Fragment) pages.instantiateItem(pager, pager.getCurrentItem());
			printList((ListView) page.getView());
		} else {
			printList((ListView) find(screen.getWindow().getDecorView(), ListView.class));
		}
	}

	/**
	 * Lets posted work and background list builds finish.
	 */
	private static void settle() throws InterruptedException {
		// Real sleeps between idles give background threads wall-clock time to post their results,
		// which the next idle runs. Twenty rounds allow about two seconds.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void printList(ListView list) {
		// A missing list or adapter prints zero rows instead of failing.
		ListAdapter adapter = list == null ? null : list.getAdapter();
		int count = adapter == null ? 0 : adapter.getCount();
		System.out.println("Rows: " + count);
		for (int i = 0; i < count; i++) {
			StringBuilder row = new StringBuilder();
			// Each row is built fresh with no recycled view, and its texts are joined with " | ".
			texts(adapter.getView(i, null, list), row);
			System.out.println("  " + (i + 1) + ". " + row.toString().trim());
		}
	}

	private static void texts(View view, StringBuilder out) {
		// Hidden and gone views are skipped along with their children, so a row prints only what a
		// user could see.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText().toString().trim()).append(" | ");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/**
	 * Searches depth-first and returns the first view of the given type, or null when none
	 * matches.
	 */
	private static View find(View view, Class<?> type) {
		if (type.isInstance(view)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
