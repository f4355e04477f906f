package com.telvodor.android;

import static com.telvodor.android.JobsTestSupport.*;
import static com.telvodor.android.PartsBillingFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Parts. */
@RunWith(RobolectricTestRunner.class)
public class PartsJobsTest {

	@Before
	public void setUp() throws Exception {
		syncedAndOpened();
		insert("PartCats", "cat_description", "Pipes", "sort_order", "1");
		insert("PartSubCat1", "cat", "Pipes", "subcat1", "Copper", "sort_order", "1");
		insert("Parts", "part_id", "P-100", "part_desc", "Copper elbow", "category", "Pipes", "subcat1", "Copper",
				"subcat2", "", "price", "4.50", "est_price", "6.00", "tax_flag", "Y", "bin", "B7", "survey", "0",
				"part_type", "P", "sort_order", "1", "Labor_Time", "0.5");
		insert("Parts", "part_id", "P-200", "part_desc", "PVC cap", "category", "Pipes", "subcat1", "", "subcat2", "",
				"price", "1.25", "est_price", "2.00", "tax_flag", "N", "bin", "B8", "survey", "0", "part_type", "P",
				"sort_order", "2", "Labor_Time", "0.25");
	}

	/** Category, sub-category, part; the part is recorded at the customer's price level. */
	@Test
	public void browseTheCatalogueAndRecordAPartUsed() throws Exception {
		cwo().putString("PRICE_LEVEL", "L2").putString("PART_DISCOUNT", "10").commit();
		insert("PriceLevel", "price_level", "L2", "part_id", "P-100", "price", "4.00");

		PartsCategory cats = start(PartsCategory.class, "ActivityType", "PartCats");
		PartsCategory sub = tapCategory(cats, 0, PartsCategory.class);
		assertEquals("Pipes", sub.getTitle().toString());
		PartsCategory parts = tapCategory(sub, 0, PartsCategory.class);
		Parts part = tapCategory(parts, 0, Parts.class);

		assertEquals("4.00", text(part, R.id.Parts_Price));
		assertEquals("$3.60", text(part, R.id.Parts_PriceWithDiscount));
		type(part, R.id.Parts_Quantity, "3");
		type(part, R.id.Parts_PONumber, "PO-7");
		((RadioButton) part.findViewById(R.id.Parts_Radio_ProductFailure)).setChecked(true);
		click(part, R.id.Parts_btnSave);

		assertEquals(Arrays.asList(Arrays.asList("P-100", "Copper elbow", "3", "4", "PO-7", "P", "T1", "N")),
				rows("SELECT part_id, part_desc, quantity, price, po_number, warranty_flag, location, previous_history"
						+ " FROM Materials WHERE work_order = ?", WO));
		assertTrue(backup(), backup().contains("\tZ\t" + WO + "\tP-100\tP~T1\t3\t"));
		assertTrue(part.isFinishing());
	}

	/** Search on the category screen, by item id with a wildcard; the hit opens the part. */
	@Test
	public void searchPartsById() {
		PartsCategory cats = start(PartsCategory.class, "ActivityType", "PartCats");
		click(cats, R.id.PartsCategory_btnNext);
		PartsSearch search = follow(PartsSearch.class);
		Spinner by = (Spinner) search.findViewById(R.id.PartsSearch_spSearchBy);
		by.setSelection(2);
		idle();
		type(search, R.id.PartsSearch_etSearch, "b%");
		click(search, R.id.PartsSearch_btnSearch);
		PartsCategory hits = follow(PartsCategory.class);

		assertEquals("Bin like b%", hits.getTitle().toString());
		ListView lv = (ListView) hits.findViewById(R.id.PartsCategory_ListView);
		assertEquals(2, lv.getAdapter().getCount());
		tapRow(lv, 1);
		assertEquals("P-200", follow(Parts.class).getIntent().getStringExtra("part_id"));
	}

	/** A quantity below .01 is refused; an empty one counts as 1; a part with a survey opens it. */
	@Test
	public void quantityRuleAndThePartSurvey() {
		db().execSQL("UPDATE Parts SET survey = 4 WHERE part_id = 'P-200'");
		Parts part = start(Parts.class, "From", "SubCat1", "part_id", "P-200");
		type(part, R.id.Parts_Quantity, "0");
		click(part, R.id.Parts_btnSave);
		assertEquals("Please enter a quantity greater than zero for this part.", dialogMessage());
		assertEquals(0, rows("SELECT * FROM Materials").size());

		type(part, R.id.Parts_Quantity, "");
		click(part, R.id.Parts_btnSave);
		assertEquals(Arrays.asList(Arrays.asList("P-200", "1")), rows("SELECT part_id, quantity FROM Materials"));
		SurveyQuestion survey = follow(SurveyQuestion.class);
		assertEquals(4, survey.getIntent().getIntExtra("id", 0));
		assertEquals("Parts", survey.getIntent().getStringExtra("from"));
		assertEquals("P-200", survey.getIntent().getStringExtra("fnPartNumber"));
	}

	/** Materials opens a recorded line in Parts; the edit updates that line and keeps its warranty. */
	@Test
	public void editARecordedPartThroughMaterials() throws Exception {
		insert("Materials", "work_order", WO, "datetime_scheduled", SCHEDULED, "part_id", "P-100", "part_desc",
				"Copper elbow", "quantity", "1", "price", "4.50", "warranty_flag", "I", "po_number", "",
				"previous_history", "N", "part_type", "P", "location", "T1", "asset_ident", "0");
		Materials materials = start(Materials.class);
		tapRow((ListView) materials.findViewById(R.id.Materials_lvList), 0);
		Parts part = follow(Parts.class);
		assertTrue(((RadioButton) part.findViewById(R.id.Parts_Radio_InstallationFailure)).isChecked());
		type(part, R.id.Parts_Quantity, "2");
		click(part, R.id.Parts_btnSave);

		assertEquals(Arrays.asList(Arrays.asList("2", "I")),
				rows("SELECT quantity, warranty_flag FROM Materials WHERE part_id = 'P-100'"));
		assertTrue(backup(), backup().contains("	Z	" + WO + "	P-100	I	2	"));
		assertTrue(backup().contains("Edited Part"));

		// a line already sent to the office is not changed
		db().execSQL("UPDATE Materials SET previous_history = 'Y'");
		part = start(Parts.class, part.getIntent());
		assertEquals("This part was already sent to the office. You cannot change it now.", dialogMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(part.isFinishing());
	}

	/** A flat-rate part in parts_inventory asks for its components' quantities and records them. */
	@Test
	public void flatRatePartRecordsItsComponents() throws Exception {
		insert("Parts", "part_id", "F-1", "part_desc", "Faucet install", "category", "Pipes", "subcat1", "",
				"subcat2", "", "price", "95", "survey", "0", "part_type", "F", "sort_order", "3");
		insert("parts_inventory", "part_number", "F-1", "inventory_part_number", "P-100", "sort_order", "1", "quantity", "2");
		insert("parts_inventory", "part_number", "F-1", "inventory_part_number", "P-200", "sort_order", "2", "quantity", "1");
		Parts part = start(Parts.class, "From", "SubCat1", "part_id", "F-1");
		click(part, R.id.Parts_btnSave);
		PartsInventory inv = follow(PartsInventory.class);
		ListView lv = (ListView) inv.findViewById(R.id.PartsInventory_ListView);
		tapRow(lv, 0);
		((TextView) lv.getChildAt(0).findViewById(R.id.PartsInventoryListView_Quantity)).setText("5");
		click(inv, R.id.PartsInventory_btnNext);

		String flat = rows("SELECT _id FROM Materials WHERE part_id = 'F-1'").get(0).get(0);
		assertEquals(Arrays.asList(Arrays.asList("P-100", "5", "I"), Arrays.asList("P-200", "1", "I")),
				rows("SELECT inventory_part_id, quantity, part_type FROM Materials WHERE part_id = ? ORDER BY _id", "F-1~" + flat));
		follow(Materials.class);
	}

	/** With RESTOCK on, the restock button sends the office an I message naming the part. */
	@Test
	public void restockRequest() {
		app().getSharedPreferences("Options", 0).edit().putBoolean("RESTOCK", true).commit();
		Globals.gOwner = null;
		Parts part = start(Parts.class, "From", "SubCat1", "part_id", "P-200");
		click(part, R.id.Parts_btnRestock);

		assertEquals(Arrays.asList(Arrays.asList("T1", "Please note that technician T1 is requesting to restock part P-200")),
				rows("SELECT Field1, Field6 FROM trans WHERE transtype = 'I'"));
	}

	/** From the list's parts look-up the part is shown only; OK goes back to the list. */
	@Test
	public void viewAnItemOnly() {
		PartsCategory cats = start(PartsCategory.class, "ActivityType", "PartCats", "OpenedFrom", "WOList");
		PartsCategory sub = tapCategory(cats, 0, PartsCategory.class);
		Parts part = tapCategory(sub, 1, Parts.class);

		assertEquals("View Item Only", part.getTitle().toString());
		assertEquals("1.25", text(part, R.id.Parts_Price));
		click(part, R.id.Parts_btnSave);
		follow(WOList.class);
		assertEquals(0, rows("SELECT * FROM Materials").size());
	}

	/** Add an item to the shopping list, then remove one of two items. */
	@Test
	public void shoppingListAddAndRemove() throws Exception {
		insert("Shopping_List", "part_id", "P-200", "part_desc", "PVC cap", "quantity", "4", "work_order", WO);
		Intent open = new Intent(app(), ShoppingList.class).putExtra("from", "WODetail");
		ActivityController<ShoppingList> screen = Robolectric.buildActivity(ShoppingList.class, open).setup();
		ShoppingList list = screen.get();
		click(list, R.id.ShoppingList_btnAdd);
		PartsCategory cats = follow(PartsCategory.class);
		PartsCategory sub = tapCategory(cats, 0, PartsCategory.class);
		PartsCategory parts = tapCategory(sub, 0, PartsCategory.class);
		Parts part = tapCategory(parts, 0, Parts.class);
		assertEquals("Add to Shopping List", part.getTitle().toString());
		type(part, R.id.Parts_Quantity, "6");
		click(part, R.id.Parts_btnSave);
		assertTrue(backup().contains("\t+\t" + WO + "\tP-100\t"));
		click(parts, R.id.PartsCategory_btnNext);
		Intent back = nextStarted();
		assertEquals(ShoppingList.class.getName(), back.getComponent().getClassName());
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		// CLEAR_TOP brings the list forward again
		screen.pause().newIntent(back).resume();
		idle();
		ListView lv = (ListView) list.findViewById(R.id.ShoppingList_lvList);
		assertEquals(2, lv.getAdapter().getCount());
		click(list, R.id.ShoppingList_btnRemove);
		tapRow(lv, 1);
		click(list, R.id.ShoppingList_btnRemove);

		assertEquals(Arrays.asList(Arrays.asList("P-100", "Copper elbow", "6")),
				rows("SELECT part_id, part_desc, quantity FROM Shopping_List"));
	}

	/** A bid line of Job Info's estimate is added to the work order through Parts. */
	@Test
	public void bidPartFromJobInfo() {
		cwo().putString("BID_LINES", "250\u00012\u00010\u0001Notes\u0001P-200\u0001PVC cap\u00014\u00011\u0001by the sink").commit();
		JobInfo info = start(JobInfo.class);
		click(info, R.id.JobInfo_Estimate);
		tapRow((ListView) info.findViewById(R.id.JobInfo_ListViewEstimateParts), 0);
		press(DialogInterface.BUTTON_POSITIVE);
		Parts part = follow(Parts.class);
		type(part, R.id.Parts_Quantity, "3");
		click(part, R.id.Parts_btnSave);

		assertEquals(Arrays.asList(Arrays.asList("P-200", "3")), rows("SELECT part_id, quantity FROM Materials"));
	}
}
