package com.telvodor.android;

import static com.telvodor.android.JobsTestSupport.*;
import static com.telvodor.android.WorkOrderJobsSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The day's work-order list. */
@RunWith(RobolectricTestRunner.class)
public class WOListJobsTest {

	@After
	public void leaveGlobalsFresh() {
		reset();
	}


	@Test
	public void tappingAWorkOrderFillsTheCurrentWorkOrderAndOpensItsDetail() {
		office();
		workOrder("100", "08:30", "company_name", "Acme");
		workOrder("200", "09:00", "first_name", "Ann", "last_name", "Lee", "service_address", "1 Elm St",
				"phones", "Home\u00015551234567\u0001", "po_number", "PO-9");
		WOList list = openList();
		ListView lv = listOf(list);
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("Ann Lee", ((TextView) lv.getAdapter().getView(1, null, lv).findViewById(R.id.WOList_Display1)).getText().toString());

		tapRow(list, 1);

		Intent i = nextStarted();
		assertEquals(WODetail.class.getName(), i.getComponent().getClassName());
		assertEquals("WOList", i.getStringExtra("fromList"));
		assertEquals("2", i.getStringExtra("WOCount"));
		assertEquals("200", pref("CurrentWorkOrder", "WORK_ORDER"));
		assertEquals("1 Elm St", pref("CurrentWorkOrder", "ADDRESS1"));
		assertEquals("Home|5551234567|", pref("CurrentWorkOrder", "PHONE"));
		assertEquals("PO-9", pref("CurrentWorkOrder", "PO_NUMBER"));
	}

	@Test
	public void priorityNoticeAndSpecialNeedsComeBeforeTheDetail() {
		office();
		workOrder("100", "08:30", "notify_flag", "1", "office_comments", "Gate~code 7", "special_needs", "Dog in yard");
		workOrder("200", "09:00");
		workOrder("300", "10:00", "notify_flag", "1", "special_needs", "Ring twice");
		WOList list = openList();

		tapRow(list, 0);

		AlertDialog notice = dialog();
		assertEquals("Gate\ncode 7", message(notice));
		assertNull(nextStarted());
		press(notice, DialogInterface.BUTTON_POSITIVE);
		AlertDialog needs = dialog();
		assertEquals("Dog in yard", message(needs));
		assertNull(nextStarted());
		press(needs, DialogInterface.BUTTON_POSITIVE);
		assertEquals(WODetail.class.getName(), nextStarted().getComponent().getClassName());

		// a priority order without notes still shows its special needs first
		tapRow(list, 2);
		assertEquals("Ring twice", message(dialog()));
		assertNull(nextStarted());
	}

	@Test
	public void shopTimeRowOpensAdminTime() {
		office("40", "Y");
		workOrder("100", "08:30");
		WOList list = openList();

		tapRow(list, 0);

		assertEquals(WODetail.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals("0", pref("CurrentWorkOrder", "WORK_ORDER"));
		assertEquals("Shop Time", pref("CurrentWorkOrder", "SERVICE_ID"));
		assertEquals("N", pref("CurrentWorkOrder", "WO_STATUS"));
	}

	@Test
	public void todaysMileageIsRequiredFirstWhenTheOfficeSaysSo() {
		office("48", "Y");
		sql("INSERT INTO Vehicles(vehicle_id, vehicle_description, mileage) VALUES('TRUCK1', 'Van', '1000')");
		workOrder("100", "08:30");
		workOrder("200", "09:00");
		WOList list = openList();

		tapRow(list, 0);

		AlertDialog d = dialog();
		assertEquals("You must enter your mileage for today!", message(d));
		press(d, DialogInterface.BUTTON_POSITIVE);
		Intent i = nextStarted();
		assertEquals(Mileage.class.getName(), i.getComponent().getClassName());
		Mileage m = start(Mileage.class, i);
		m.findViewById(R.id.Mileage_btnSave).performClick();
		assertEquals("Please enter your current mileage before continuing.", message(dialog()));
		((EditText) m.findViewById(R.id.Mileage_etMileage)).setText("1042");
		m.findViewById(R.id.Mileage_btnSave).performClick();
		assertEquals("1042", value("SELECT mileage FROM Vehicles WHERE vehicle_id = 'TRUCK1'"));

		tapRow(list, 1);
		assertEquals(WODetail.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals("200", pref("CurrentWorkOrder", "WORK_ORDER"));
	}

	@Test
	public void mileageWithoutAVehicleAsksForOne() {
		office("48", "Y");
		workOrder("100", "08:30");
		tapRow(openList(), 0);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		Mileage m = start(Mileage.class, nextStarted());
		((EditText) m.findViewById(R.id.Mileage_etMileage)).setText("1042");
		m.findViewById(R.id.Mileage_btnSave).performClick();
		assertEquals("Please select a vehicle before continuing.", message(dialog()));
	}

	@Test
	public void theOfficesMileageAssessmentTakesThePlaceOfTheMileageScreen() {
		office("48", "Y", "56", "4");
		workOrder("100", "08:30");
		WOList list = openList();
		tapRow(list, 0);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		Intent i = nextStarted();
		assertEquals(4, i.getIntExtra("id", 0));
		assertEquals("Mileage", i.getStringExtra("from"));
		assertEquals("SurveyQuestion", opened(i));
	}

	@Test
	public void longPressTogglesTheRowsMarquee() {
		office();
		workOrder("100", "08:30", "company_name", "A very long company name that scrolls");
		workOrder("200", "09:00");
		WOList list = openList();
		ListView lv = listOf(list);
		android.view.View row = lv.getAdapter().getView(0, null, lv);

		TextView name = (TextView) row.findViewById(R.id.WOList_Display1);
		assertEquals(TextUtils.TruncateAt.MARQUEE, name.getEllipsize());
		lv.getOnItemLongClickListener().onItemLongClick(lv, row, 0, 0);
		assertTrue(name.isSelected());
		assertEquals("Scrolling display enabled...", ShadowToast.getTextOfLatestToast());

		lv.getOnItemLongClickListener().onItemLongClick(lv, row, 0, 0);
		assertFalse(row.findViewById(R.id.WOList_Display1).isSelected());
		assertEquals("Scrolling display disabled...", ShadowToast.getTextOfLatestToast());
	}
}
