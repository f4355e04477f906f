package com.telvodor.android;

import static com.telvodor.android.JobsTestSupport.*;
import static com.telvodor.android.WorkOrderJobsSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** What the work-order detail screen shows and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class WODetailJobsTest {

	@After
	public void leaveGlobalsFresh() {
		reset();
	}


	/** The data cell of the detail row labelled label, or null. */
	private static TextView detailRow(WODetail d, String label) {
		TableLayout t = (TableLayout) d.findViewById(R.id.WODetail_Table_Details);
		for (int i = 0; i < t.getChildCount(); i++) {
			TextView f = (TextView) t.getChildAt(i).findViewById(R.id.WODetail_Field);
			if (f != null && f.getText().toString().equals(label)) {
				return (TextView) t.getChildAt(i).findViewById(R.id.WODetail_Data);
			}
		}
		return null;
	}

	private static String custInfo(WODetail d) {
		StringBuilder sb = new StringBuilder();
		TableLayout t = (TableLayout) d.findViewById(R.id.WODetail_Table_CustInfo);
		for (int i = 0; i < t.getChildCount(); i++) {
			TextView v = (TextView) t.getChildAt(i).findViewById(R.id.WODetail_Info);
			if (v != null) {
				sb.append(v.getText()).append('|');
			}
		}
		return sb.toString();
	}

	/** The options menu as the action bar prepares it. */
	private static Menu menu(WODetail d) {
		Menu m = new MenuBuilder(d);
		d.getMenuInflater().inflate(R.menu.wodetail, m);
		d.onPrepareOptionsMenu(m);
		return m;
	}

	private static Intent choose(WODetail d, int item) {
		d.onOptionsItemSelected(menu(d).findItem(item));
		idle();
		return nextStarted();
	}

	private static void customerOrders() {
		office();
		sql("INSERT INTO Services(service_id, service_desc, schedule_type) VALUES('REPAIR', 'Pump repair', '')");
		sql("INSERT INTO Services(service_id, service_desc, schedule_type) VALUES('INSTALL', 'Pump install', '')");
		workOrder("100", "08:30", "service_id", "REPAIR", "company_name", "Acme", "first_name", "Ann", "last_name", "Lee",
				"service_address", "1 Elm St", "service_city", "Town", "service_state", "ST", "service_zip_code", "12345",
				"phones", "Cell\u00015551234567\u0001", "peachtree_id", "C1", "po_number", "PO-9", "scheduled_by", "Bob");
		workOrder("200", "09:00", "service_id", "REPAIR", "peachtree_id", "C2", "lat", "45.5", "lon", "-73.25");
	}

	@Test
	public void detailShowsTheOrderAndItsCustomer() {
		customerOrders();
		WODetail d = openDetail(0);

		assertEquals("Work Order #100", d.getSupportActionBar().getTitle().toString());
		assertEquals("Not Timed In", detailRow(d, "Status").getText().toString());
		assertEquals("Pump repair", detailRow(d, "Description").getText().toString());
		assertEquals("PO-9", detailRow(d, "PO Number").getText().toString());
		assertEquals("C1", detailRow(d, "ID").getText().toString());
		assertEquals("Bob", detailRow(d, "Scheduler").getText().toString());
		assertTrue(detailRow(d, "Cell").getText().toString().contains("555"));
		assertEquals("Acme|Ann Lee|1 Elm St\nTown, ST 12345|", custInfo(d));

		// admin time: the service is the title and there is no customer
		office("43", "Y");
		d = openDetail(2);
		assertEquals("Travel Time", d.getSupportActionBar().getTitle().toString());
		assertEquals("Travel Time", detailRow(d, "Description").getText().toString());
		assertEquals(View.GONE, d.findViewById(R.id.WODetail_Table_CustInfo).getVisibility());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theButtonsStayReadableUnderTheirStoredColour() {
		customerOrders();
		WODetail d = openDetail(0);
		View b = d.findViewById(R.id.WODetail_JobInfo);
		b.measure(View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(48, View.MeasureSpec.EXACTLY));
		b.layout(0, 0, 120, 48);
		Bitmap bm = Bitmap.createBitmap(120, 48, Bitmap.Config.ARGB_8888);
		b.draw(new Canvas(bm));
		assertNotEquals(Color.WHITE, bm.getPixel(12, 14));
	}

	@Test
	public void thePunchListIsShownOnArrivalFromTheList() {
		customerOrders();
		sql("INSERT INTO punchlist VALUES('P1', 'C1', 'Fix the gate', '2026-01-02 10:00:00')");
		sql("INSERT INTO punchlist VALUES('P2', 'C1', 'Paint the door', '2026-01-03 10:00:00')");
		openDetail(0);
		AlertDialog d = dialog();
		ListView items = d.getListView();
		assertEquals(2, items.getAdapter().getCount());
		assertTrue(items.getAdapter().getItem(0).toString().contains("Fix the gate"));

		openDetail(1);
		assertTrue(dialog() == d || !dialog().isShowing());

		app().getSharedPreferences("Options", 0).edit().putBoolean("DONOTSHOWPUNCHLIST", true).commit();
		office();
		openDetail(0);
		assertTrue(dialog() == d || !dialog().isShowing());
	}

	@Test
	public void buttonsOpenJobInfoPartsAndRemarks() {
		customerOrders();
		sql("UPDATE WorkOrders SET field_remarks = 'Bring ladder' WHERE work_order = '100'");
		WODetail d = openDetail(0);

		d.findViewById(R.id.WODetail_JobInfo).performClick();
		assertEquals("JobInfo", opened(nextStarted()));
		assertEquals("R", value("SELECT button_color FROM Buttons WHERE work_order = '100' AND button_name = 'btnJobInfo'"));

		d.findViewById(R.id.WODetail_Parts).performClick();
		Intent i = nextStarted();
		assertEquals("PartsCategory", opened(i));
		assertEquals("PartCats", i.getStringExtra("ActivityType"));
		sql("INSERT INTO Materials(work_order, part_id) VALUES('100', 'P-1')");
		d.findViewById(R.id.WODetail_Parts).performClick();
		assertEquals("Materials", opened(nextStarted()));

		d.findViewById(R.id.WODetail_Remarks).performClick();
		i = nextStarted();
		assertEquals("RemarksEntry", opened(i));
		assertEquals("REMARKS", i.getStringExtra("Type"));
		assertEquals("Bring ladder", i.getStringExtra("Text"));
	}

	@Test
	public void anOrderForOneAssetShowsItAndOpensItsInfo() {
		customerOrders();
		sql("UPDATE WorkOrders SET AssetNum = 7 WHERE work_order = '100'");
		sql("INSERT INTO assettype(TypeNum, TypeDesc) VALUES(3, 'Pump')");
		sql("INSERT INTO ContactAsset(peachtree_id, Asset_ident, Asset_name, Asset_Desc, TypeNum) VALUES('C1', 7, 'Well pump', 'Basement', 3)");
		WODetail d = openDetail(0);
		assertEquals("Asset Info", ((TextView) d.findViewById(R.id.WODetail_Remarks)).getText().toString());

		d.findViewById(R.id.WODetail_Remarks).performClick();

		Intent i = nextStarted();
		assertEquals("AssetLines", opened(i));
		assertEquals("Well pump", i.getStringExtra("Asset_name"));
		assertEquals("3", i.getStringExtra("TypeNum"));
	}

	@Test
	public void reviewOpensTheTotalsAndBackLeaves() {
		customerOrders();
		WODetail d = openDetail(0);

		d.findViewById(R.id.WODetail_Print).performClick();
		idle();
		Intent i = nextStarted();
		assertEquals("WOTotal", opened(i));
		assertEquals("Back", i.getStringExtra("btnNext"));
		assertEquals("WODetail", i.getStringExtra("from"));

		d.findViewById(R.id.WODetail_Back).performClick();
		assertTrue(d.isFinishing());
		assertEquals(LocationService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());

		// opened from the service list (a new job's order), Back returns to the list
		d = start(WODetail.class, new Intent(app(), WODetail.class).putExtra("from", "ServiceCategories"));
		d.findViewById(R.id.WODetail_Back).performClick();
		assertEquals("WOList", opened(nextStarted()));
	}

	@Test
	public void changingTheServiceRecordsItOnTheOrder() {
		customerOrders();
		ActivityController<WODetail> c = detailController(0);
		WODetail d = c.get();
		((View) detailRow(d, "Description").getParent()).performClick();
		Intent i = nextStarted();
		assertEquals("WODetail", i.getStringExtra("From"));
		ServiceCategories sc = start(ServiceCategories.class, i);
		ListView lv = (ListView) sc.findViewById(R.id.ServiceCategories_ListView);
		int install = -1;
		for (int n = 0; n < lv.getAdapter().getCount(); n++) {
			View row = lv.getAdapter().getView(n, null, lv);
			if (row.toString() != null && textsOf(row).contains("Pump install")) {
				install = n;
			}
		}
		lv.performItemClick(null, install, install);
		i = nextStarted();

		c.pause().newIntent(i).resume();
		idle();

		assertEquals("INSTALL", value("SELECT service_id FROM WorkOrders WHERE work_order = '100'"));
		assertEquals("REPAIR", value("SELECT Field3 FROM trans WHERE transtype = 'B' AND Field4 = 'INSTALL'"));
		assertEquals("Pump install", detailRow(d, "Description").getText().toString());
	}

	private static String textsOf(View v) {
		if (v instanceof TextView) {
			return ((TextView) v).getText().toString() + "|";
		}
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				sb.append(textsOf(((ViewGroup) v).getChildAt(i)));
			}
		}
		return sb.toString();
	}

	@Test
	public void poNumberEntryIsSavedOnTheOrder() {
		customerOrders();
		ActivityController<WODetail> c = detailController(0);
		((View) detailRow(c.get(), "PO Number").getParent()).performClick();
		Intent i = nextStarted();
		assertEquals("PO-9", i.getStringExtra("poNumber"));
		POEntry po = start(POEntry.class, i);
		((EditText) po.findViewById(R.id.POEntry_etPO)).setText("PO-10 ");
		po.findViewById(R.id.POEntry_btnOK).performClick();
		c.pause().resume();
		idle();

		assertEquals("PO-10", value("SELECT po_number FROM WorkOrders WHERE work_order = '100'"));
		assertEquals("PO-10", value("SELECT Field4 FROM trans WHERE transtype = 'O'"));
		assertEquals("PO-10", detailRow(c.get(), "PO Number").getText().toString());
	}

	@Test
	public void addressAndNavigationOpenTheMapApps() {
		customerOrders();
		WODetail d = openDetail(0);
		TableLayout t = (TableLayout) d.findViewById(R.id.WODetail_Table_CustInfo);
		t.getChildAt(t.getChildCount() - 1).findViewById(R.id.WODetail_Info).performClick();
		assertEquals("geo:0,0?q=1+Elm+St+Town,+ST+12345", nextStarted().getData().toString());
		assertEquals("google.navigation:q=1+Elm+St+Town,+ST+12345", choose(d, R.id.mnuNavi).getData().toString());

		d = openDetail(1);
		assertEquals("google.navigation:q=45.5,-73.25", choose(d, R.id.mnuNavi).getData().toString());
		t = (TableLayout) d.findViewById(R.id.WODetail_Table_CustInfo);
		t.getChildAt(t.getChildCount() - 1).findViewById(R.id.WODetail_Info).performClick();
		assertEquals("geo:0,0?q=45.5,-73.25", nextStarted().getData().toString());
	}

	private static Intent option(WODetail d, int which) {
		d.onOptionsItemSelected(menu(d).findItem(R.id.mnuOptions));
		idle();
		AlertDialog options = dialog();
		options.getListView().performItemClick(null, which, which);
		idle();
		return nextStarted();
	}

	@Test
	public void optionsMakeANewOrderForTheCustomerANoteOrShowTheFiles() {
		customerOrders();
		WODetail d = openDetail(0);

		Intent i = option(d, 0);
		assertEquals("WODetailNew", i.getStringExtra("From"));
		ServiceCategories sc = start(ServiceCategories.class, i);
		ListView lv = (ListView) sc.findViewById(R.id.ServiceCategories_ListView);
		lv.performItemClick(null, 0, 0);
		assertEquals("from ServiceCategories", "ServiceCategories", nextStarted().getStringExtra("from"));
		assertEquals("3", value("SELECT COUNT(*) FROM WorkOrders"));
		assertEquals("C1", value("SELECT peachtree_id FROM WorkOrders WHERE work_order NOT IN ('100', '200')"));
		assertEquals("1", value("SELECT COUNT(*) FROM trans WHERE transtype = 'W'"));
		assertEquals("100", pref("CurrentWorkOrder", "WORK_ORDER"));

		i = option(d, 1);
		assertEquals("Notes", i.getStringExtra("Type"));
		RemarksEntry note = start(RemarksEntry.class, i);
		((EditText) note.findViewById(R.id.RemarksEntry_Entry)).setText("Call first");
		note.findViewById(R.id.RemarksEntry_btnOK).performClick();
		assertEquals("Call first", value("SELECT Field6 FROM trans WHERE transtype = 'J' AND Field1 = '100'"));

		assertEquals("FilePicker", opened(option(d, 2)));
	}

	@Test
	public void menusOpenAssessmentsPunchListEstimateAssetsAndShopping() {
		office("11", "Y");
		workOrder("100", "08:30", "peachtree_id", "C1");
		workOrder("200", "09:00", "peachtree_id", "C2");
		WODetail d = openDetail(0);
		Menu m = menu(d);
		assertFalse(m.findItem(R.id.mnuAssets).isEnabled());
		assertFalse(m.findItem(R.id.mnuLMR).isVisible());
		assertTrue(m.findItem(R.id.mnuEstimate).isEnabled());

		assertEquals("Survey", opened(choose(d, R.id.mnuAssessments)));
		assertEquals("ReviewAssessments", choose(d, R.id.mnuReviewAssessments).getStringExtra("from"));
		assertEquals("PunchListNew", opened(choose(d, R.id.mnuPunchList)));
		sql("INSERT INTO punchlist VALUES('P1', 'C1', 'Fix the gate', '2026-01-02 10:00:00')");
		assertEquals("PunchList", opened(choose(d, R.id.mnuPunchList)));
		assertEquals("EstimateList", opened(choose(d, R.id.mnuEstimate)));
		sql("INSERT INTO templates(template_name, part_id) VALUES('Basic', 'P-1')");
		assertEquals("EstimateTemplates", opened(choose(d, R.id.mnuEstimate)));
		assertEquals("WODetail", choose(d, R.id.mnuShoppingList).getStringExtra("from"));

		sql("INSERT INTO assettype(TypeNum, TypeDesc) VALUES(3, 'Pump')");
		d = openDetail(1);
		assertTrue(menu(d).findItem(R.id.mnuAssets).isEnabled());
		assertEquals("Assets", opened(choose(d, R.id.mnuAssets)));
	}

	@Test
	public void usLawnsModeOffersThePreLmrSignatureUntilItIsTaken() {
		office("3", "N~0~Y");
		workOrder("100", "08:30");
		WODetail d = openDetail(0);
		assertTrue(menu(d).findItem(R.id.mnuLMR).isVisible());

		Intent i = choose(d, R.id.mnuLMR);
		assertEquals("Entry", opened(i));
		assertEquals("Signature", i.getStringExtra("sType"));
		assertEquals("WODetail", i.getStringExtra("sFrom"));

		sql("INSERT INTO trans(transtype, Field1, Field6, Field11) VALUES('T', '100', 'sig~1', 'LMR')");
		assertFalse(menu(d).findItem(R.id.mnuLMR).isVisible());
	}
}
