/*
 * Drives the estimate screens from an opened work order. A template becomes estimate lines, lines
 * are added through the parts catalogue, edited and deleted, man-hours and a final bid are saved,
 * a remark is stored, and the estimate is printed as a PDF. setUp adds tax code TX at 8 percent,
 * two parts and a two-line Bath template. fromTemplate picks that template and returns the
 * EstimateList controller every test starts from. The totals asserted follow from those rows: 2 ×
 * 6.00 taxable plus 4 × 2.00 untaxed.
 */
package com.telvodor.android;

import static com.telvodor.android.JobsTestSupport.*;
import static com.telvodor.android.PartsBillingFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Estimates. */
@RunWith(RobolectricTestRunner.class)
public class EstimateJobsTest {

	@Before
	public void setUp() throws Exception {
		syncedAndOpened("12", "Y");
		// TAX_FLAG links the current work order to the TX row inserted next, whose GST of 8 is the
		// rate in the tax total.
		cwo().putString("TAX_FLAG", "TX").commit();
		insert("tax_codes", "tax_code", "TX", "tax_desc", "State", "GST", "8", "PST", "0", "taxable_flag", "Y");
		insert("PartCats", "cat_description", "Pipes", "sort_order", "1");
		// Estimate lines take est_price 6.00, not price 4.50. tax_flag Y makes the line taxable,
		// and Labor_Time 0.5 counts per unit.
		insert("Parts", "part_id", "P-100", "part_desc", "Copper elbow", "category", "Pipes", "subcat1", "", "subcat2", "",
				"price", "4.50", "est_price", "6.00", "tax_flag", "Y", "survey", "0", "part_type", "P", "sort_order", "1",
				"Labor_Time", "0.5");
		insert("Parts", "part_id", "P-200", "part_desc", "PVC cap", "category", "Pipes", "subcat1", "", "subcat2", "",
				"price", "1.25", "est_price", "2.00", "tax_flag", "N", "survey", "0", "part_type", "P", "sort_order", "2",
				"Labor_Time", "0.25");
		// The Bath template has 2 of P-100 and 4 of P-200, in that sort order.
		insert("templates", "template_name", "Bath", "part_id", "P-100", "sort_order", "1", "quantity", "2");
		insert("templates", "template_name", "Bath", "part_id", "P-200", "sort_order", "2", "quantity", "4");
	}

	/** The estimate as WODetail's Estimate menu leaves it after the template was picked. */
	private ActivityController<EstimateList> fromTemplate() {
		EstimateTemplates templates = start(EstimateTemplates.class, "From", "WODetail");
		tapRow((ListView) templates.findViewById(R.id.EstimateTemplates_ListView), 0);
		Intent next = nextStarted();
		assertEquals(EstimateList.class.getName(), next.getComponent().getClassName());
		// The controller, not just the activity, is returned so addAndEditALine can hand the
		// running screen a new intent.
		ActivityController<EstimateList> c = Robolectric.buildActivity(EstimateList.class, next).setup();
		idle();
		return c;
	}

	/** The template's lines become estimate lines at the parts' estimate prices; the totals add up. */
	@Test
	public void estimateFromATemplate() {
		EstimateList est = fromTemplate().get();

		assertEquals(Arrays.asList(Arrays.asList("P-100", "2", "6", "0.5", "Y"), Arrays.asList("P-200", "4", "2", "0.25", "N")),
				rows("SELECT part_id, quantity, price, Labor_Time, tax_flag FROM Estimates WHERE work_order = ? ORDER BY RecCount", WO));
		// 2 × 6.00 + 4 × 2.00 = 20.00. Tax is 8 percent of the taxable 12.00, which is 0.96, so
		// the final bid is 20.96. Time is 2 × 0.5 + 4 × 0.25 = 2.00.
		assertEquals("$20.00", text(est, R.id.EstimateList_etCalcTotal));
		assertEquals("$0.96", text(est, R.id.EstimateList_etTax));
		assertEquals("$20.96", text(est, R.id.EstimateList_etFinalBid));
		assertEquals("2.00", text(est, R.id.EstimateList_etCalcTime));
	}

	/** Add picks a part through the catalogue; a row opens Parts and the edit updates that line. */
	@Test
	public void addAndEditALine() throws Exception {
		ActivityController<EstimateList> c = fromTemplate();
		EstimateList est = c.get();
		click(est, R.id.EstimateList_btnAdd);
		PartsCategory cats = follow(PartsCategory.class);
		PartsCategory parts = tapCategory(cats, 0, PartsCategory.class);
		// Row 1 of the Pipes category is P-200, whose estimate price 2.00 shows in Parts_Price.
		Parts part = tapCategory(parts, 1, Parts.class);
		assertEquals("2.00", text(part, R.id.Parts_Price));
		type(part, R.id.Parts_Quantity, "3");
		click(part, R.id.Parts_btnSave);
		assertTrue(backup().contains("TEMP ESTIMATE ITEM"));
		click(parts, R.id.PartsCategory_btnNext);
		Intent back = nextStarted();
		assertEquals(EstimateList.class.getName(), back.getComponent().getClassName());
		// The return intent goes to the EstimateList already running, through pause, newIntent and
		// resume, instead of a new instance.
		c.pause().newIntent(back).resume();
		idle();
		// The earlier 20.00 plus the new line of 3 × 2.00 gives 26.00.
		assertEquals("$26.00", text(est, R.id.EstimateList_etCalcTotal));

		tapRow((ListView) est.findViewById(R.id.EstimateList_ListView), 0);
		part = follow(Parts.class);
		assertEquals("2", text(part, R.id.Parts_Quantity));
		type(part, R.id.Parts_Quantity, "5");
		click(part, R.id.Parts_btnSave);
		// Editing row 0 changes the P-100 line in place to 5; the P-200 line added with 3 stays
		// third by RecCount.
		assertEquals(Arrays.asList(Arrays.asList("P-100", "5"), Arrays.asList("P-200", "4"), Arrays.asList("P-200", "3")),
				rows("SELECT part_id, quantity FROM Estimates ORDER BY RecCount"));
	}

	/** Delete twice removes the checked line; Cancel after a change asks whether to save. */
	@Test
	public void deleteLinesAndCancel() {
		EstimateList est = fromTemplate().get();
		click(est, R.id.EstimateList_btnDelete);
		tapRow((ListView) est.findViewById(R.id.EstimateList_ListView), 0);
		click(est, R.id.EstimateList_btnDelete);
		assertEquals(Arrays.asList(Arrays.asList("P-200")), rows("SELECT part_id FROM Estimates"));
		assertEquals("$8.00", text(est, R.id.EstimateList_etCalcTotal));

		EditText bid = (EditText) est.findViewById(R.id.EstimateList_etFinalBid);
		bid.setText("99");
		// setText does not fire the focus listener, so calling it with false imitates leaving the
		// field and registers the bid change.
		bid.getOnFocusChangeListener().onFocusChange(bid, false);
		click(est, R.id.EstimateList_btnCancel);
		assertEquals("Save changes?", dialogMessage());
		// Answering no still finishes the screen.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(est.isFinishing());
	}

	/** Man-hours and the final bid are saved on every line; a bid that is not a number is refused. */
	@Test
	public void manHoursAndFinalBid() {
		EstimateList est = fromTemplate().get();
		type(est, R.id.EstimateList_etManHours, "3");
		type(est, R.id.EstimateList_etFinalBid, "abc");
		click(est, R.id.EstimateList_btnSave);
		// The non-numeric bid is refused with this message, and the screen stays open for another
		// try.
		assertEquals("The final bid must be numeric.", dialogMessage());

		EditText bid = (EditText) est.findViewById(R.id.EstimateList_etFinalBid);
		bid.setText("250");
		bid.getOnFocusChangeListener().onFocusChange(bid, false);
		type(est, R.id.EstimateList_etManHours, "3");
		click(est, R.id.EstimateList_btnSave);
		// Each of the two lines gets Man_Hours 3, and the bid 250 goes into both calc_price and
		// price_override.
		assertEquals(Arrays.asList(Arrays.asList("3", "250", "250"), Arrays.asList("3", "250", "250")),
				rows("SELECT Man_Hours, calc_price, price_override FROM Estimates"));
		assertTrue(est.isFinishing());
	}

	/** Cancel after only the man-hours were typed also asks whether to save. */
	@Test
	public void cancelAfterTypingTheManHours() {
		EstimateList est = fromTemplate().get();
		type(est, R.id.EstimateList_etManHours, "3");
		click(est, R.id.EstimateList_btnCancel);
		assertEquals("Save changes?", dialogMessage());
	}

	/** The estimate remark goes to the work order and the preference the report prints. */
	@Test
	public void estimateRemark() {
		EstimateList est = fromTemplate().get();
		click(est, R.id.EstimateList_btnRemarks);
		RemarksEntry remarks = follow(RemarksEntry.class);
		type(remarks, R.id.RemarksEntry_Entry, "Replace both valves");
		click(remarks, R.id.RemarksEntry_btnOK);

		// There is one work order row, and the remark lands in its est_remarks.
		assertEquals("Replace both valves", rows("SELECT est_remarks FROM WorkOrders").get(0).get(0));
		assertTrue(remarks.isFinishing());
	}

	/** Print writes the estimate PDF and PrinterSettings prints it to the printer on 127.0.0.1:9100. */
	@Test
	public void printTheEstimate() throws Exception {
		// The remark is put straight into the preference the PDF prints.
		cwo().putString("ESTIMATE_REMARKS", "Replace both valves").commit();
		EstimateList est = fromTemplate().get();
		click(est, R.id.EstimateList_btnPrint);
		Intent print = nextStarted();
		assertEquals(PrinterSettings.class.getName(), print.getComponent().getClassName());
		// The PDF's location arrives as a Uri in the "path" extra of the PrinterSettings intent.
		File pdf = new File(((Uri) print.getParcelableExtra("path")).getPath());

		String text = pdfText(pdf);
		assertTrue(text, text.contains("Proposal created for:"));
		assertTrue(text, text.contains("Ann Lee"));
		assertTrue(text, text.contains("Copper elbow"));
		// The PDF total matches the final bid shown on screen, 20.96.
		assertTrue(text, text.contains("Total: $20.96"));
		assertTrue(text, text.contains("Replace both valves"));

		assertRasterPrinted(print);
	}
}
