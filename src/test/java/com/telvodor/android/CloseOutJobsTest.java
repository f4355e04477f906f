package com.telvodor.android;

import static com.telvodor.android.JobsTestSupport.*;
import static com.telvodor.android.PartsBillingFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.widget.ListView;
import android.widget.RadioButton;
import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Close-out, billing, invoice and signature. */
@RunWith(RobolectricTestRunner.class)
public class CloseOutJobsTest {

	@Before
	public void setUp() throws Exception {
		// billing increment 15 minutes, tax mode U with default code TX
		syncedAndOpened("2", "15");
		cwo().putString("TAX_FLAG", "TX").commit();
		db().execSQL("UPDATE WorkOrders SET tax_rate = 'TX', budget_hours = 600, actual_hours = 100");
		db().execSQL("UPDATE Services SET schedule_type = 'W', rate = '60', tax_flag = 'Y', fixed_rate_flag = 'N',"
				+ " ud_flag = 'N', man_rate_flag = 'N', trip_charge = 'N', trip_ud_flag = 'N', discount_flag = 'N',"
				+ " emp_discount_flag = 'N', DontTaxParts = 'N', fuel_surcharge = '5', min_rate = '0', complete_survey = ''");
		insert("tax_codes", "tax_code", "TX", "tax_desc", "State", "GST", "8", "PST", "0", "taxable_flag", "Y");
		insert("Employees", "employee_id", "T1", "employee_description", "Tech One", "invoice_description", "Tech One", "Rate", "0");
		insert("workcat", "category_id", "5", "category_description", "Repair", "billable_flag", "Y", "display_order", "1");
		insert("Parts", "part_id", "P-100", "part_desc", "Copper elbow", "price", "4.00", "tax_flag", "Y", "Dont_discount_flag", "N");
		insert("Parts", "part_id", "P-200", "part_desc", "PVC cap", "price", "1.25", "tax_flag", "N", "Dont_discount_flag", "N");
		// the technician's time in and out (80 minutes on site), and the parts recorded
		insert("times", "work_order", WO, "datetime_scheduled", SCHEDULED, "crew_id", "T1", "status_id", "I",
				"datetime_stamp", "2026-12-17 08:00:00", "work_category", "5", "previous_history", "N", "helper_flag", "P");
		insert("times", "work_order", WO, "datetime_scheduled", SCHEDULED, "crew_id", "T1", "status_id", "O",
				"datetime_stamp", "2026-12-17 09:20:00", "work_category", "5", "previous_history", "N", "helper_flag", "P");
		material("P-100", "Copper elbow", "3", "4.00");
		material("P-200", "PVC cap", "2", "1.25");
	}

	private static void material(String part, String desc, String qty, String price) {
		insert("Materials", "work_order", WO, "datetime_scheduled", SCHEDULED, "part_id", part, "part_desc", desc,
				"datetime_stamp", "2026-12-17 09:00:00", "warranty_flag", "N", "price", price, "po_number", "",
				"quantity", qty, "previous_history", "N", "part_type", "P", "location", "T1", "asset_ident", "0");
	}

	/** Complete (the work order has parts) closes the work order and opens the totals. */
	private WOTotal complete() {
		WorkOrderStatus status = start(WorkOrderStatus.class, "From", "WODetail");
		click(status, R.id.WorkOrderStatus_btnComplete);
		return follow(WOTotal.class);
	}

	/** The totals shown are the ones the rows give. */
	@Test
	public void completeAndReviewTheTotals() throws Exception {
		WOTotal total = complete();

		assertEquals("C", rows("SELECT status FROM WorkOrders").get(0).get(0));
		assertEquals(1, rows("SELECT * FROM trans WHERE transtype = 'S' AND Field3 = 'C' AND Field1 = ?", WO).size());
		// labour: 80 minutes on site, billed in 15-minute steps: 1.5 h at 60.00
		assertEquals("$90.00", text(total, R.id.WOTotal_trLabor_Text));
		// materials: 3 x 4.00 + 2 x 1.25
		assertEquals("$14.50", text(total, R.id.WOTotal_trMaterials_Text));
		// tax: 8% of the taxable labour and the taxable part, (90.00 + 12.00) x 0.08
		assertEquals("$8.16", text(total, R.id.WOTotal_trTax_Text));
		assertEquals("$5.00", text(total, R.id.WOTotal_trSurchargeName_Text));
		assertEquals("$117.66", text(total, R.id.WOTotal_trTotal_Text));
		assertEquals("1:20", text(total, R.id.WOTotal_trTimeOnSite_Text));
		// contract: 600 budgeted - 100 used - 80 on this visit
		assertTrue(text(total, R.id.WOTotal_trContractBudget_Hours), text(total, R.id.WOTotal_trContractBudget_Hours).startsWith("7:00"));
	}

	/** An invoice of one taxable line is taxed too. */
	@Test
	public void taxOfASingleLineInvoice() throws Exception {
		db().execSQL("DELETE FROM times");
		db().execSQL("DELETE FROM Materials WHERE part_id = 'P-200'");
		db().execSQL("UPDATE Services SET fuel_surcharge = '0'");
		WOTotal total = complete();

		// 8% of 3 x 4.00
		assertEquals("$0.96", text(total, R.id.WOTotal_trTax_Text));
	}

	/** The Canadian tax mode: GST and PST (on GST) from the lines' own tax codes. */
	@Test
	public void gstAndPstTotals() throws Exception {
		download("2", "15", "3", "C~ON");
		insert("tax_codes", "tax_code", "ON", "tax_desc", "Ontario", "GST", "5", "PST", "8", "taxable_flag", "Y", "PSTonGST", "Y");
		db().execSQL("UPDATE Services SET tax_flag = 'ON'");
		db().execSQL("UPDATE Parts SET tax_flag = CASE part_id WHEN 'P-100' THEN 'ON' ELSE '' END");
		WOTotal total = complete();

		// taxable: 90.00 labour + 12.00 part; GST 5% = 5.10; PST 8% of 107.10 = 8.57
		assertEquals("$13.67", text(total, R.id.WOTotal_trTax_Text));
		assertEquals("$123.17", text(total, R.id.WOTotal_trTotal_Text));
		click(total, R.id.WOTotal_BtnPrint);
		String text = pdfText(new File(((Uri) nextStarted().getParcelableExtra("path")).getPath()));
		assertTrue(text, text.contains("PST: $8.57"));
		assertTrue(text, text.contains("GST: $5.10"));
	}

	/** Completion branches: required remarks, the no-parts prompt, all-zero job materials, the LMR report. */
	@Test
	public void completionBranches() throws Exception {
		// remarks required and none entered: the warning closes the screen, nothing is completed
		download("2", "15", "45", "Y~N");
		WorkOrderStatus status = start(WorkOrderStatus.class, "From", "WODetail");
		click(status, R.id.WorkOrderStatus_btnComplete);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(status.isFinishing());
		download("2", "15");

		// job materials for the category worked, all still at zero: Materials opens, once
		insert("job_materials", "job_number", "77", "service_id", "SVC", "category_id", "5", "part_id", "P-200");
		db().execSQL("UPDATE Materials SET quantity = 0 WHERE part_id = 'P-200'");
		db().execSQL("DELETE FROM Materials WHERE part_id = 'P-100'");
		cwo().putString("JOB_NUMBER", "77").commit();
		status = start(WorkOrderStatus.class, "From", "WODetail");
		click(status, R.id.WorkOrderStatus_btnComplete);
		assertEquals("WorkOrderStatus", follow(Materials.class).getIntent().getStringExtra("From"));

		// no parts at all: No leaves the work order incomplete
		db().execSQL("DELETE FROM Materials");
		status = start(WorkOrderStatus.class, "From", "WODetail");
		click(status, R.id.WorkOrderStatus_btnComplete);
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("I", rows("SELECT status FROM WorkOrders").get(0).get(0));
		assertEquals(0, rows("SELECT * FROM trans WHERE transtype = 'S'").size());

		// the LMR report comes first when the office turns it on; its result completes the order
		download("2", "15", "3", "U~TX~Y");
		status = start(WorkOrderStatus.class, "From", "WODetail");
		click(status, R.id.WorkOrderStatus_btnComplete);
		press(DialogInterface.BUTTON_POSITIVE);
		Intent lmr = nextStarted();
		assertEquals(USLawnsLMR.class.getName(), lmr.getComponent().getClassName());
		shadowOf(status).receiveResult(lmr, 12, new Intent());
		idle();
		assertEquals("C", rows("SELECT status FROM WorkOrders").get(0).get(0));
		follow(WOTotal.class);
	}

	/** Incomplete asks for a reason (required here), marks the work order incomplete, then the signature. */
	@Test
	public void incompleteWithAReason() throws Exception {
		app().getSharedPreferences("Options", 0).edit().putBoolean("INCOMPLETESIG", true).commit();
		download("2", "15", "45", "N~Y");
		WorkOrderStatus status = start(WorkOrderStatus.class, "From", "WODetail");
		click(status, R.id.WorkOrderStatus_btnIncomplete);
		RemarksEntry reason = follow(RemarksEntry.class);
		click(reason, R.id.RemarksEntry_btnOK);
		assertEquals(status.getString(R.string.incompletePrompt), dialogMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, rows("SELECT * FROM trans WHERE transtype = 'N'").size());

		type(reason, R.id.RemarksEntry_Entry, "Customer not home");
		click(reason, R.id.RemarksEntry_btnOK);
		assertEquals(Arrays.asList(Arrays.asList(WO, "Customer not home")), rows("SELECT Field1, Field6 FROM trans WHERE transtype = 'N'"));
		assertEquals(1, rows("SELECT * FROM trans WHERE transtype = 'S' AND Field3 = 'S'").size());
		assertEquals("I", rows("SELECT status FROM WorkOrders").get(0).get(0));
		// the list is started, and the signature screen over it (the last started comes first)
		Complete sign = follow(Complete.class);
		follow(WOList.class);
		assertEquals(android.view.View.GONE, sign.findViewById(R.id.Complete_PaidBy).getVisibility());
		click(sign, R.id.Complete_BtnFinish);
		follow(WOList.class);
	}

	/** A 10% coupon on labour and materials; None removes it again. */
	@Test
	public void couponOnBoth() throws Exception {
		WOTotal total = complete();
		click(total, R.id.WOTotal_BtnCoupon);
		Coupon coupon = follow(Coupon.class);
		click(coupon, R.id.Coupon_OK);
		assertEquals("Please select an option.", dialogMessage());
		((RadioButton) coupon.findViewById(R.id.Coupon_rdoBoth)).setChecked(true);
		type(coupon, R.id.Coupon_txtPercent, "10");
		click(coupon, R.id.Coupon_OK);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList(Arrays.asList("$117.66", "10", "B")), rows("SELECT Field3, Field4, Field8 FROM trans WHERE transtype = 'K'"));
		total = follow(WOTotal.class);
		// labour 54.00 x 1.5; parts 3.60 x 3 + 1.13 x 2; tax 8% of 81.00 + 10.80
		assertEquals("$81.00", text(total, R.id.WOTotal_trLabor_Text));
		assertEquals("$13.06", text(total, R.id.WOTotal_trMaterials_Text));
		assertEquals("$7.34", text(total, R.id.WOTotal_trTax_Text));
		assertEquals("$106.40", text(total, R.id.WOTotal_trTotal_Text));

		click(total, R.id.WOTotal_BtnCoupon);
		coupon = follow(Coupon.class);
		((RadioButton) coupon.findViewById(R.id.Coupon_rdoNone)).setChecked(true);
		click(coupon, R.id.Coupon_OK);
		assertEquals(0, rows("SELECT * FROM trans WHERE transtype = 'K'").size());
		assertEquals("$117.66", text(follow(WOTotal.class), R.id.WOTotal_trTotal_Text));
	}

	/** An override price, confirmed, replaces the billed labour and parts. */
	@Test
	public void overrideTheTotal() throws Exception {
		WOTotal total = complete();
		type(total, R.id.WOTotal_OverridePrice, "100");
		click(total, R.id.WOTotal_BtnNext);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList(Arrays.asList(WO, "$117.66", "100", SCHEDULED)),
				rows("SELECT Field1, Field3, Field4, Field7 FROM trans WHERE transtype = 'V'"));
		total = follow(WOTotal.class);
		assertEquals("$100.00", text(total, R.id.WOTotal_trLabor_Text));
		assertEquals("$0.00", text(total, R.id.WOTotal_trMaterials_Text));
		assertEquals("$105.00", text(total, R.id.WOTotal_trTotal_Text));
	}

	/** Print writes the invoice PDF and PrinterSettings prints it to the printer on 127.0.0.1:9100. */
	@Test
	public void printTheInvoice() throws Exception {
		WOTotal total = complete();
		click(total, R.id.WOTotal_BtnPrint);
		Intent print = nextStarted();
		assertEquals(PrinterSettings.class.getName(), print.getComponent().getClassName());
		String text = pdfText(new File(((Uri) print.getParcelableExtra("path")).getPath()));
		assertTrue(text, text.contains("Work Order: " + WO));
		assertTrue(text, text.contains("Acme Field Service"));
		assertTrue(text, text.contains("Copper elbow"));
		assertTrue(text, text.contains("$117.66"));

		assertRasterPrinted(print);

		// the bilingual option prints the French labels
		app().getSharedPreferences("Options", 0).edit().putBoolean("PRINT_IN_FRENCH", true).commit();
		click(total, R.id.WOTotal_BtnPrint);
		text = pdfText(new File(((Uri) nextStarted().getParcelableExtra("path")).getPath()));
		assertTrue(text, text.contains("Commentaires du technicien:"));
		assertTrue(text, text.contains("quantité"));
	}

	/** Next goes on to the signature with the total; with the signature screen hidden, to the list. */
	@Test
	public void nextToTheSignatureOrTheList() throws Exception {
		WOTotal total = complete();
		click(total, R.id.WOTotal_BtnNext);
		assertEquals("$117.66", follow(Complete.class).getIntent().getStringExtra("Total"));

		// the totals shown from the work order (its Print button) only go back
		WOTotal review = start(WOTotal.class, new Intent(total.getIntent()).putExtra("btnNext", total.getString(R.string.back))
				.putExtra("from", "WODetail"));
		click(review, R.id.WOTotal_BtnNext);
		assertTrue(review.isFinishing());
		assertEquals(null, nextStarted());

		app().getSharedPreferences("Options", 0).edit().putBoolean("HIDESIGSCREEN", true).commit();
		download("2", "15");
		total = start(WOTotal.class, total.getIntent());
		assertEquals(total.getString(R.string.finish), text(total, R.id.WOTotal_BtnNext));
		click(total, R.id.WOTotal_BtnNext);
		follow(WOList.class);
	}

	/** One stroke on the signature pad, the last view in its layout. */
	private static void sign(Complete screen) {
		android.view.ViewGroup pad = (android.view.ViewGroup) screen.findViewById(R.id.Complete_SignatureLayout);
		android.view.View signature = pad.getChildAt(pad.getChildCount() - 1);
		signature.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
		signature.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 5, android.view.MotionEvent.ACTION_MOVE, 60, 40, 0));
		signature.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 9, android.view.MotionEvent.ACTION_UP, 90, 20, 0));
	}

	/** Signature, name and a check payment; a missing check number is asked for first. */
	@Test
	public void signatureAndPayment() throws Exception {
		click(complete(), R.id.WOTotal_BtnNext);
		Complete sign = follow(Complete.class);
		sign(sign);
		type(sign, R.id.Complete_Name, "Ann Lee");
		((android.widget.Spinner) sign.findViewById(R.id.Complete_PaidBy)).setSelection(1);
		idle();
		type(sign, R.id.Complete_Amount, "117.66");
		click(sign, R.id.Complete_BtnFinish);
		assertEquals("Please enter a valid Check Number.", dialogMessage());
		assertEquals(0, rows("SELECT * FROM trans WHERE transtype IN ('A', 'C')").size());

		type(sign, R.id.Complete_CheckNum, "1042");
		click(sign, R.id.Complete_BtnFinish);
		assertEquals(Arrays.asList(Arrays.asList(WO, "117.66", "H", "1042")),
				rows("SELECT Field1, Field2, Field3, Field4 FROM trans WHERE transtype = 'A'"));
		assertEquals(Arrays.asList(Arrays.asList(WO, "Ann Lee")), rows("SELECT Field1, Field2 FROM trans WHERE transtype = 'C'"));
		assertEquals(1, rows("SELECT * FROM Signatures WHERE work_order = ? AND length(signature) > 0", WO).size());
		follow(WOList.class);
	}

	/** A signature drawn before the screen turns is still there after it, and is saved. */
	@Test
	public void signatureSurvivesARotation() throws Exception {
		click(complete(), R.id.WOTotal_BtnNext);
		ActivityController<Complete> screen = Robolectric.buildActivity(Complete.class, nextStarted()).setup();
		sign(screen.get());
		Configuration landscape = new Configuration(screen.get().getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		screen.configurationChange(landscape);
		Complete sign = screen.get();
		type(sign, R.id.Complete_Name, "Ann Lee");
		click(sign, R.id.Complete_BtnFinish);
		assertEquals(1, rows("SELECT * FROM Signatures WHERE work_order = ? AND length(signature) > 0", WO).size());
	}

	/** Completion questions: the customer's labour override, the completion survey, then the depth question. */
	@Test
	public void completionQuestions() throws Exception {
		db().execSQL("UPDATE workcat SET Labor_id = '1'");
		insert("workcat", "category_id", "6", "category_description", "Dig", "billable_flag", "Y", "Labor_id", "2");
		insert("OverRide_Hdr", "Hdr_id", "1", "Question", "Unit size?");
		insert("OverRide_Dtl", "Hdr_id", "1", "Dtl_id", "1", "Dtl_name", "Large", "dtl_desc", "Large unit");
		insert("ContactOverRide", "peachtree_id", "C100", "Hdr_id", "1", "Dtl_id", "1", "Line_index", "1", "dollar_amount", "25");
		insert("OverRide_Hdr", "Hdr_id", "2", "Question", "Depth (in)?");
		insert("Survey", "survey_id", "9", "survey_name", "Close-out", "question_id", "1", "question", "All clean?", "question_type", "Y");
		db().execSQL("UPDATE Services SET complete_survey = '9'");
		insert("CrewTime", "wo_id", WO, "crew_id", "T1", "category", "6", "timein", "2026-12-17 09:30:00", "pause_flag", "N", "tech_id", "T1");
		Globals.glistDepthList = null;

		// the technician taps the screen: a list in touch mode has no selected row
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		WorkOrderStatus status = start(WorkOrderStatus.class, "From", "WODetail");
		click(status, R.id.WorkOrderStatus_btnComplete);
		LaborOverride override = follow(LaborOverride.class);
		tapRow((ListView) override.findViewById(R.id.LaborOverride_list), 0);
		click(override, R.id.LaborOverride_btnNext);
		returnTo(status, override);
		assertEquals(Arrays.asList(Arrays.asList(WO, "1", "25", "1")), rows("SELECT Field1, Field2, Field4, Field6 FROM trans WHERE transtype = '('"));

		Intent survey = nextStarted();
		assertEquals(SurveyQuestion.class.getName(), survey.getComponent().getClassName());
		assertEquals(9, survey.getIntExtra("id", 0));
		insert("trans", "transtype", "T", "Field1", WO, "Field2", "9", "Field3", "1", "Field6", "Yes");
		shadowOf(status).receiveResult(survey, 1, new Intent().putExtra("fbCancel", false));
		idle();

		LaborOverride depth = follow(LaborOverride.class);
		assertEquals(Arrays.asList("6"), depth.getIntent().getSerializableExtra("m_WorkCats"));
		type(depth, R.id.LaborOverride_snow_answer, "14");
		click(depth, R.id.LaborOverride_btnNext);
		returnTo(status, depth);

		assertEquals("C", rows("SELECT status FROM WorkOrders").get(0).get(0));
		follow(WOTotal.class);
	}

	/** Hands the finished screen's result back to the screen that started it. */
	private static void returnTo(android.app.Activity caller, android.app.Activity done) {
		assertTrue(done.isFinishing());
		shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		idle();
	}
}
