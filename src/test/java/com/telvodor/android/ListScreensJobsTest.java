/*
 * Tests the screens reached from the work-order list other than jobs and routes: mileage, tech
 * choice, options, About and the daily note. Each test calls the fixture's device() to write
 * download_date.txt and the tech preferences, seeds tables with insert, opens WOList, follows the
 * intents it starts into real activities with follow and next, and then checks views, preferences
 * and database rows. workOrder gives the list a row to tap, and shownList finds the list by
 * visibility because the work-order list is searched for in the decor view rather than looked up
 * by id.
 */
package com.telvodor.android;

import static com.telvodor.android.JobsTestSupport.*;
import static com.telvodor.android.ListMenuJobsFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Mileage and fuel, the current technician, the device options, About and the daily
 * note.
 */
@RunWith(RobolectricTestRunner.class)
public class ListScreensJobsTest {

	/** A work order of today for the tech, with the columns the sync fills. */
	private static void workOrder(String wo, String tech) {
		// Scheduled for today so that the list shows it.
		String today = Globals.getCurrentDateTime(false, false);
		insert("WorkOrders", "work_order", wo, "tech_id", tech, "datetime_scheduled", today + " 08:00:00", "time_scheduled", "08:00",
				"WO_list_title", "C100 - REP", "service_id", "REP", "status", "N", "notify_flag", "0", "wo_status", "",
				"service_color", "", "company_name", "Acme", "first_name", "Ann", "last_name", "Smith", "service_address", "1 Main St",
				"service_address_2", "", "service_city", "Springfield", "service_state", "ST", "service_zip_code", "00001",
				"peachtree_id", "C100", "lat", "0", "lon", "0", "special_needs", "", "tax_rate", "");
	}

	private static ListView shownList(View v) {
		// Depth-first search for the first ListView that is shown; a hidden list fails isShown and
		// its children do too, and null comes back when none is shown.
		if (v instanceof ListView && v.isShown()) {
			return (ListView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView lv = shownList(((ViewGroup) v).getChildAt(i));
				if (lv != null) {
					return lv;
				}
			}
		}
		return null;
	}

	@Test
	public void mileageAskedForOnTheListIsSavedForTheVehicleAfterALowerReadingIsConfirmed() {
		// The third flag makes download_date.txt ask for mileage.
		device(false, false, true);
		workOrder("W1", TECH);
		// Two vehicles; V2 at 1000 is given a lower reading later.
		insert("Vehicles", "vehicle_id", "V1", "mileage", "500");
		insert("Vehicles", "vehicle_id", "V2", "mileage", "1000");
		WOList list = list();
		tap(shownList(list.getWindow().getDecorView()), 0);
		// Tapping a work order before today's mileage is entered asks for it.
		assertEquals("You must enter your mileage for today!", dialogText().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		Mileage m = follow(next(list));

		m.findViewById(R.id.Mileage_btnSave).performClick();
		// Saving with no mileage entered shows the required-entry message.
		assertEquals("Please enter your current mileage before continuing.", dialogText().toString());
		((Spinner) m.findViewById(R.id.Mileage_spVehicleID)).setSelection(1);
		((EditText) m.findViewById(R.id.Mileage_etMileage)).setText("900");
		((EditText) m.findViewById(R.id.Mileage_etFuelGals)).setText("12.5");
		((EditText) m.findViewById(R.id.Mileage_etFuelCost)).setText("40.10");
		// 900 is below V2's 1000, so a confirmation comes up and Yes accepts the lower reading.
		m.findViewById(R.id.Mileage_btnSave).performClick();
		press(DialogInterface.BUTTON_POSITIVE);

		// Only V2 takes the reading; V1 keeps 500, and a type M trans row holds the vehicle,
		// mileage, gallons and cost.
		assertEquals("900", value("SELECT mileage FROM Vehicles WHERE vehicle_id = 'V2'"));
		assertEquals("500", value("SELECT mileage FROM Vehicles WHERE vehicle_id = 'V1'"));
		assertEquals("40.10", value("SELECT Field4 FROM trans WHERE transtype = 'M' AND Field1 = 'V2' AND Field2 = '900' AND Field3 = '12.5'"));
		assertTrue(m.isFinishing());
		// With today's mileage in, the work order opens.
		tap(shownList(list.getWindow().getDecorView()), 0);
		assertEquals(WODetail.class.getName(), next(list).getComponent().getClassName());
		// The next entry starts on the vehicle used last.
		Mileage again = follow(new Intent(app(), Mileage.class));
		// Position 1 is V2, the vehicle saved last.
		assertEquals(1, ((Spinner) again.findViewById(R.id.Mileage_spVehicleID)).getSelectedItemPosition());
	}

	@Test
	public void aManagerPicksTheTechWhoseWorkOrdersTheListShows() {
		// The second flag marks a manager's device, which shows the tech list menu item.
		device(false, true);
		workOrder("W1", TECH);
		workOrder("W2", "T2");
		WOList list = list();
		shadowOf(list).clickMenuItem(R.id.mnuWOListTechList);
		// TechList is started for a result.
		Intent i = shadowOf(list).getNextStartedActivityForResult().intent;
		TechList tl = follow(i);
		ListView lv = (ListView) tl.findViewById(R.id.TechList_List);
		// Two techs are offered for the two work orders' techs.
		assertEquals(2, lv.getAdapter().getCount());
		tap(lv, 0);

		// Row 0 picks T2, which becomes the current tech both in Globals and in the Options
		// preferences; the screen then finishes with RESULT_CANCELED.
		assertEquals("T2", Globals.fCurrentTech);
		assertEquals("T2", app().getSharedPreferences("Options", Context.MODE_PRIVATE).getString("CurrentTech", null));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(tl).getResultCode());
		assertTrue(tl.isFinishing());
	}

	@Test
	public void optionsShowTheSavedFlagsAndSaveTheTechAndChoices() {
		// Written before device(), which leaves these booleans untouched.
		app().getSharedPreferences("Options", Context.MODE_PRIVATE).edit()
				.putBoolean("ROUTESSTARTNOW", true).putBoolean("SEND_EMPTY_ROUTE", false).commit();
		device(false, false);
		OptionsActivity o = follow(menu(list(), R.id.mnuWOListOptions));
		assertTrue(((CheckBox) o.findViewById(R.id.Options_RouteStartNow)).isChecked());
		assertFalse(((CheckBox) o.findViewById(R.id.Options_SendEmptyRoute)).isChecked());

		((EditText) o.findViewById(R.id.Options_TechID)).setText("T7");
		((CheckBox) o.findViewById(R.id.Options_SendEmptyRoute)).setChecked(true);
		// OK saves the typed tech as both USER and CurrentTech and stores the ticked flag.
		o.findViewById(R.id.Options_OK).performClick();

		assertEquals("T7", pref("Options", "USER"));
		assertEquals("T7", pref("Options", "CurrentTech"));
		assertTrue(app().getSharedPreferences("Options", Context.MODE_PRIVATE).getBoolean("SEND_EMPTY_ROUTE", false));
		assertTrue(o.isFinishing());
		// Opening the options again and pressing Up leads back to WOList.
		assertEquals(WOList.class.getName(), up(follow(menu(list(), R.id.mnuWOListOptions))).getComponent().getClassName());
	}

	@Test
	public void gpsSwitchedOnWithTheDeviceGpsOffHandsOverToTheLocationSettings() {
		device(false, false);
		// The splash's setOptions records that the device has GPS; here it is switched off.
		Globals.gbHasGPS = true;
		try {
			// The shadow location manager reports the GPS provider as disabled.
			shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
			OptionsActivity o = follow(menu(list(), R.id.mnuWOListOptions));
			((CheckBox) o.findViewById(R.id.Options_UseGPS)).setChecked(true);
			o.findViewById(R.id.Options_OK).performClick();
			assertEquals("GPS needs to be turned on to use GPS features. Do you want to enable your device's GPS?", dialogText().toString());
			press(DialogInterface.BUTTON_POSITIVE);
			// Yes starts the location settings screen, and the options screen stays open.
			assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, next(o).getAction());
			assertFalse(o.isFinishing());
		} finally {
			Globals.gbHasGPS = false;
		}
	}

	@Test
	public void aboutShowsTheVersionAndTheVendorLink() {
		device(false, false);
		About a = follow(menu(list(), R.id.mnuWOListAbout));
		assertTrue(((TextView) a.findViewById(R.id.About_Info)).getText().toString().startsWith("Version: 9.79\nRelease: 1\nRevision: 5\n"));
		// getSpans over the first 100 characters finds the link span; the first span carries the
		// vendor link.
		URLSpan[] links = ((Spanned) ((TextView) a.findViewById(R.id.About_Link)).getText()).getSpans(0, 100, URLSpan.class);
		assertEquals("http://www.fieldline-software.example", links[0].getURL());
		// Up from About leads back to WOList.
		assertEquals(WOList.class.getName(), up(a).getComponent().getClassName());
	}

	@Test
	public void theDailyNoteForTheShownDateOpens() {
		device(false, false);
		// Two notes dated today, one for another tech; only the current tech's note should be
		// shown.
		insert("DailyNote", "tech_id", TECH, "date", Globals.getCurrentDateTime(false, false) + " 00:00:00", "note", "Safety meeting at 7");
		insert("DailyNote", "tech_id", "T2", "date", Globals.getCurrentDateTime(false, false) + " 00:00:00", "note", "Not mine");
		DailyNote dn = follow(menu(list(), R.id.mnuWOListDailyNote));
		assertEquals("Safety meeting at 7", ((TextView) dn.findViewById(R.id.DailyNote_tvNote)).getText().toString());
		// The title is the fixed prefix followed by the shown date.
		assertTrue(dn.getTitle().toString().startsWith("Daily Note - "));
	}
}
