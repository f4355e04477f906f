/*
 * Robolectric tests that drive the asset screens on top of the work order that
 * AssessmentJobsTest.openWorkOrder sets up, with asset types, data lines and customer assets
 * seeded by assets(). Each test opens an activity, clicks through it, builds the next activity
 * from the intent it started, and then checks the rows saved in ContactAssetData, WorkOrders,
 * Materials and trans and the CurrentWorkOrder preferences. Some steps also read or set the static
 * Globals.gsSurvey table and the Globals.gbSurveyGrid flag, which carry over between screens. The
 * helpers tap, openLines, row, openDropOff and search wrap the clicks the tests repeat.
 */
package com.telvodor.android;

import static com.telvodor.android.AssessmentJobsTest.answer;
import static com.telvodor.android.AssessmentJobsTest.await;
import static com.telvodor.android.AssessmentJobsTest.find;
import static com.telvodor.android.AssessmentJobsTest.question;
import static com.telvodor.android.AssessmentJobsTest.stub;
import static com.telvodor.android.JobsTestSupport.dialogMessage;
import static com.telvodor.android.JobsTestSupport.idle;
import static com.telvodor.android.JobsTestSupport.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Assets: the list, assigning, a new asset, its data lines and parts. */
@RunWith(RobolectricTestRunner.class)
public class AssetJobsTest {

	/**
	 * Application context, set again by setUp for each test.
	 */
	Context app;
	/**
	 * The seeded database, which the assign and parts tests also write to directly in the middle
	 * of a test.
	 */
	SQLiteDatabase db;

	/** Asset types, their data lines and the customer's assets as the sync writes them. */
	static SQLiteDatabase assets(Context app) {
		// Starts from the work order W100 database that AssessmentJobsTest provides; the tests
		// expect it to belong to customer C1.
		SQLiteDatabase db = AssessmentJobsTest.openWorkOrder(app);
		// The last column is the survey id, the same column openDropOff updates as Survey_id: the
		// Pump type has '0' and the Boiler type has '2'. A tap on a pump therefore opens
		// AssetLines, and a tap on the boiler opens survey 2.
		db.execSQL("INSERT INTO assettype VALUES (1, 'Pump', '-1', '-2', '0'), (2, 'Boiler', '-1', '-2', '2')");
		// Pump has three data lines (Serial, the date line Installed and the pick list Condition
		// with choices 'Good~Poor'); Boiler has the single line Pressure.
		db.execSQL("INSERT INTO AssetData VALUES (1, 1, 'Serial', 1, 'T', '', 'O', 20), (1, 2, 'Installed', 2, 'T', '', 'D', 10),"
				+ " (1, 3, 'Condition', 3, 'L', 'Good~Poor', '', 0), (2, 1, 'Pressure', 1, 'T', '', 'N', 5)");
		// Asset 504 belongs to customer C2, so a list that shows three rows proves the assets are
		// filtered by customer.
		db.execSQL("INSERT INTO ContactAsset (peachtree_id, Asset_ident, Asset_name, Asset_Desc, TypeNum) VALUES"
				+ " ('C1', 501, 'Pool pump', 'Main pool', 1), ('C1', 502, 'Main boiler', 'Basement', 2),"
				+ " ('C1', 503, 'Spa pump', 'Spa', 1), ('C2', 504, 'Other', 'Not this customer', 1)");
		// Asset 501 has no value for DataNum 2, so its Installed row starts empty. Both 501 and
		// 503 have serials that begin with "SN", which gives the two matches in the drop-off data
		// search.
		db.execSQL("INSERT INTO ContactAssetData VALUES (501, 1, 1, 'SN-1'), (501, 1, 3, 'Good'), (503, 1, 1, 'SN-9'),"
				+ " (502, 2, 1, '30')");
		// Survey 2 has one question of type "A". The grid expands it into one row per data line of
		// the asset, so the boiler gets a single Pressure row prefilled with 30.
		question(db, 2, "Boiler", 1, "Boiler data", "A", "", "", "N");
		return db;
	}

	/**
	 * Runs before every test, so each test sees the seeded rows unchanged by the previous one.
	 */
	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		db = assets(app);
	}

	private ActivityController<Assets> openAssets() {
		// WODetail's Assets menu item starts the list without extras
		return Robolectric.buildActivity(Assets.class, new Intent()).setup();
	}

	/**
	 * Clicks a row of any list on the given activity.
	 */
	private static void tap(Activity a, int listId, int position) {
		ListView list = a.findViewById(listId);
		// Makes the shadow build the list's item views, so the click below has a child view to
		// hit.
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(position);
	}

	@Test
	public void listTheCustomersAssetsAndOpenLinesOrTheAssetSurvey() {
		ActivityController<Assets> controller = openAssets();
		Assets assets = controller.get();
		ListView list = (ListView) assets.findViewById(R.id.Assets_lvList);
		shadowOf(list).populateItems();
		// Three rows: C2's asset 504 is left out.
		assertEquals(3, list.getCount());
		assertEquals("Main pool", ((TextView) list.getChildAt(0).findViewById(R.id.Assets_description)).getText().toString());

		// Row 0 is 501, a Pump with survey '0', so it opens AssetLines with the ident and type
		// passed as string extras.
		tap(assets, R.id.Assets_lvList, 0);
		Intent lines = shadowOf(assets).getNextStartedActivity();
		assertEquals(AssetLines.class.getName(), lines.getComponent().getClassName());
		assertEquals("501", lines.getStringExtra("Asset_ident"));
		assertEquals("1", lines.getStringExtra("TypeNum"));

		// the boiler's type has a survey: the grid asks one row per data line of the asset
		tap(assets, R.id.Assets_lvList, 1);
		// The boiler's type survey 2 becomes the SurveyNumber extra, and ASSET_ID is set to 502
		// while its survey runs.
		Intent survey = shadowOf(assets).getNextStartedActivity();
		assertEquals(2, survey.getIntExtra("SurveyNumber", 0));
		assertEquals("502", app.getSharedPreferences("CurrentWorkOrder", 0).getString("ASSET_ID", ""));
		// The list is paused while the grid runs, as on a device; the resume later is what resets
		// ASSET_ID.
		controller.pause();
		SurveyGrid grid = Robolectric.buildActivity(SurveyGrid.class, survey).setup().get();
		// In the survey table, column 3 of a row holds the data line name and column 11 holds its
		// current value.
		assertEquals("Pressure", Globals.gsSurvey[0][3]);
		assertEquals("30", Globals.gsSurvey[0][11]);
		// Types a new value into the EditText of row 0.
		answer(grid, 0, e -> find(stub(e), EditText.class).setText("32"));
		grid.findViewById(R.id.SurveyGrid_btnSave).performClick();
		// Waits until the grid has started its next activity, which comes after the save has
		// finished.
		await(() -> shadowOf(grid).peekNextStartedActivity() != null);
		assertEquals(Assets.class.getName(), shadowOf(grid).getNextStartedActivity().getComponent().getClassName());
		// Saving writes the value both to the asset's data row and to a '!' trans row keyed by
		// work order W100 and asset 502.
		assertEquals("32", value("SELECT Asset_Data FROM ContactAssetData WHERE Asset_ident = 502 AND DataNum = 1"));
		assertEquals("32", value("SELECT Field6 FROM trans WHERE transtype = '!' AND Field1 = 'W100' AND Field4 = '502'"));
		// back on the list, the work order's own asset is current again
		controller.resume();
		// After the resume, ASSET_ID reads "0" instead of the 502 set for the survey.
		assertEquals("0", app.getSharedPreferences("CurrentWorkOrder", 0).getString("ASSET_ID", ""));
		shadowOf(list).populateItems();
		assertEquals(3, list.getCount());
	}

	/**
	 * Covers assigning with no parts on the asset, then a reassign when the assigned asset already
	 * has parts.
	 */
	@Test
	public void assignAnAssetToTheWorkOrder() {
		Assets assets = openAssets().get();
		// Assign mode makes the next row tap ask for confirmation instead of opening the asset.
		assets.findViewById(R.id.Assets_btnAssign).performClick();
		// Row 2 is 503, Spa pump.
		tap(assets, R.id.Assets_lvList, 2);
		idle();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(ask).getMessage().toString().contains("Spa pump"));
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// A confirmed assignment sets WorkOrders.AssetNum, queues an 'F' trans row and sets
		// ASSET_ID, and the list then finishes.
		assertEquals("503", value("SELECT AssetNum FROM WorkOrders WHERE work_order = 'W100'"));
		assertEquals("503", value("SELECT Field2 FROM trans WHERE transtype = 'F' AND Field1 = 'W100'"));
		assertEquals("503", app.getSharedPreferences("CurrentWorkOrder", 0).getString("ASSET_ID", ""));
		assertTrue(assets.isFinishing());

		// parts already booked to the assigned asset: a second prompt, and No keeps them
		db.execSQL("INSERT INTO Materials (work_order, datetime_scheduled, part_id, asset_ident) VALUES"
				+ " ('W100', '2026-12-17 08:00:00', 'P1', 503)");
		// A part is now booked to 503. Choosing Pool pump at row 0 and confirming brings up a
		// second prompt about the existing data.
		Assets again = openAssets().get();
		again.findViewById(R.id.Assets_btnAssign).performClick();
		tap(again, R.id.Assets_lvList, 0);
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		AlertDialog existing = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.assetsExistingDataPrompt), shadowOf(existing).getMessage().toString());
		// The assertions below show that No leaves the part on 503 and also leaves the work
		// order's asset at 503.
		existing.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("503", value("SELECT asset_ident FROM Materials WHERE part_id = 'P1'"));
		assertEquals("503", value("SELECT AssetNum FROM WorkOrders WHERE work_order = 'W100'"));
	}

	@Test
	public void createANewAsset() {
		ActivityController<Assets> controller = openAssets();
		Assets assets = controller.get();
		// New starts AssetsNew; the list is paused while the form is open.
		assets.findViewById(R.id.Assets_btnNew).performClick();
		controller.pause();
		AssetsNew form = Robolectric.buildActivity(AssetsNew.class, shadowOf(assets).getNextStartedActivity()).setup().get();
		((EditText) form.findViewById(R.id.AssetsNew_etDescription)).setText("Heater by the spa");
		// A save with only a description is stopped by the name check and shows a dialog.
		form.findViewById(R.id.AssetsNew_btnSave).performClick();
		idle();
		assertEquals("Please enter a name for this asset.", dialogMessage());
		// Dismissed so that the next save runs with no dialog left open.
		ShadowDialog.getLatestDialog().dismiss();

		((android.widget.Spinner) form.findViewById(R.id.AssetsNew_spType)).setSelection(1);
		((EditText) form.findViewById(R.id.AssetsNew_etName)).setText("Spa heater");
		// Spinner position 1 picks type 2 (Boiler). The new asset gets ident 9000000 under
		// customer C1, and a '$' trans row carries its name in Field4.
		form.findViewById(R.id.AssetsNew_btnSave).performClick();
		assertEquals("2", value("SELECT TypeNum FROM ContactAsset WHERE Asset_ident = 9000000 AND peachtree_id = 'C1'"));
		assertEquals("Spa heater", value("SELECT Field4 FROM trans WHERE transtype = '$' AND Field2 = '9000000'"));
		// The form then opens AssetLines for the new asset with sFrom set to "AssetsNew", and
		// finishes itself.
		Intent lines = shadowOf(form).getNextStartedActivity();
		assertEquals("9000000", lines.getStringExtra("Asset_ident"));
		assertEquals("AssetsNew", lines.getStringExtra("sFrom"));
		assertTrue(form.isFinishing());

		// The resume reloads the list, which now has four assets.
		controller.resume();
		ListView list = (ListView) assets.findViewById(R.id.Assets_lvList);
		shadowOf(list).populateItems();
		assertEquals(4, list.getCount());
	}

	/**
	 * Opens the list and taps the row for the ident: 501 is row 0, and any other ident goes to row
	 * 2 (503).
	 */
	private ActivityController<AssetLines> openLines(String ident) {
		Assets assets = openAssets().get();
		tap(assets, R.id.Assets_lvList, ident.equals("501") ? 0 : 2);
		return Robolectric.buildActivity(AssetLines.class, shadowOf(assets).getNextStartedActivity()).setup();
	}

	/**
	 * Reads the data text shown on one line of AssetLines.
	 */
	private static String row(Activity a, int position) {
		ListView list = a.findViewById(R.id.AssetLines_lvList);
		shadowOf(list).populateItems();
		return ((TextView) list.getChildAt(position).findViewById(R.id.AssetLines_data)).getText().toString();
	}

	@Test
	public void editAssetDataLinesAndRemarks() {
		ActivityController<AssetLines> controller = openLines("501");
		AssetLines lines = controller.get();
		// Lines follow the AssetData order: Serial shows SN-1, and Installed has no stored value.
		assertEquals("SN-1", row(lines, 0));
		assertEquals("", row(lines, 1));

		// a date line: Entry saves it itself
		tap(lines, R.id.AssetLines_lvList, 1);
		// A tap on the date line opens Entry, which saves the value itself.
		Entry entry = Robolectric.buildActivity(Entry.class, shadowOf(lines).getNextStartedActivity()).setup().get();
		// DatePicker months count from 0, so (2025, 4, 1) is 1 May 2025.
		find(stub(entry), android.widget.DatePicker.class).updateDate(2025, 4, 1);
		entry.findViewById(R.id.Entry_btnOK).performClick();
		// Date(125, 4, 1) counts years from 1900, so it is the same day, formatted with the device
		// date format that the saved value is expected to use.
		String date = android.text.format.DateFormat.getDateFormat(app).format(new java.util.Date(125, 4, 1));
		assertEquals(date, value("SELECT Asset_Data FROM ContactAssetData WHERE Asset_ident = 501 AND TypeNum = 1 AND DataNum = 2"));
		// Data line edits go to an 'H' trans row with the asset in Field2 and the DataNum in
		// Field4.
		assertEquals(date, value("SELECT Field6 FROM trans WHERE transtype = 'H' AND Field2 = '501' AND Field4 = '2'"));

		// a text line through RemarksEntry
		tap(lines, R.id.AssetLines_lvList, 0);
		RemarksEntry text = Robolectric.buildActivity(RemarksEntry.class, shadowOf(lines).getNextStartedActivity()).setup().get();
		((EditText) text.findViewById(R.id.RemarksEntry_Entry)).setText("SN-2");
		text.findViewById(R.id.RemarksEntry_btnOK).performClick();
		assertEquals("SN-2", value("SELECT Asset_Data FROM ContactAssetData WHERE Asset_ident = 501 AND DataNum = 1"));
		assertEquals("SN-2", value("SELECT Field6 FROM trans WHERE transtype = 'H' AND Field4 = '1'"));
		// Pause and resume reload the lines, so both edited values show up.
		controller.pause().resume();
		assertEquals("SN-2", row(lines, 0));
		assertEquals(date, row(lines, 1));

		// the asset remarks
		lines.findViewById(R.id.AssetLines_btnRemarks).performClick();
		// Remarks opens RemarksEntry with Type "Remarks". Its text goes to an 'R' trans row and to
		// WorkOrders.field_remarks.
		Intent remarksIntent = shadowOf(lines).getNextStartedActivity();
		assertEquals("Remarks", remarksIntent.getStringExtra("Type"));
		RemarksEntry remarks = Robolectric.buildActivity(RemarksEntry.class, remarksIntent).setup().get();
		((EditText) remarks.findViewById(R.id.RemarksEntry_Entry)).setText("Seal leaks");
		remarks.findViewById(R.id.RemarksEntry_btnOK).performClick();
		assertEquals("Seal leaks", value("SELECT Field6 FROM trans WHERE transtype = 'R' AND Field1 = 'W100'"));
		assertEquals("Seal leaks", value("SELECT field_remarks FROM WorkOrders WHERE work_order = 'W100'"));

		lines.findViewById(R.id.AssetLines_btnDone).performClick();
		assertTrue(lines.isFinishing());
	}

	@Test
	public void partsForAnAsset() {
		AssetLines lines = openLines("501").get();
		// With no parts booked to 501, Parts opens the category picker with OpenedFrom set to
		// "AssetLines".
		lines.findViewById(R.id.AssetLines_btnParts).performClick();
		Intent categories = shadowOf(lines).getNextStartedActivity();
		assertEquals(PartsCategory.class.getName(), categories.getComponent().getClassName());
		assertEquals("AssetLines", categories.getStringExtra("OpenedFrom"));

		db.execSQL("INSERT INTO Materials (work_order, datetime_scheduled, part_id, part_desc, quantity, asset_ident) VALUES"
				+ " ('W100', '2026-12-17 08:00:00', 'P1', 'Seal', 1, 501)");
		// Once a part is booked to 501, the same button opens the Materials list instead, with one
		// row.
		lines.findViewById(R.id.AssetLines_btnParts).performClick();
		Intent materials = shadowOf(lines).getNextStartedActivity();
		assertEquals(Materials.class.getName(), materials.getComponent().getClassName());
		Materials list = Robolectric.buildActivity(Materials.class, materials).setup().get();
		assertEquals(1, ((ListView) list.findViewById(R.id.Materials_lvList)).getCount());
		// Back from that list returns to AssetLines.
		list.onBackPressed();
		assertEquals(AssetLines.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	/** A drop-off work order: its asset type and the assets to drop off, as the work-order list stores them. */
	private ActivityController<AssetDropOff> openDropOff() {
		// Gives Pump survey 3 so that drop-off taps open a survey. Question 1 (type A) expands
		// into the three pump data lines, and question 2 is a yes/no question.
		db.execSQL("UPDATE assettype SET Survey_id = '3' WHERE TypeNum = 1");
		question(db, 3, "Pump check", 1, "Pump data", "A", "", "", "N");
		question(db, 3, "Pump check", 2, "Running", "Y", "", "", "N");
		// ASSET_LIST names the assets to drop off, so the drop-off list shows 501 and 503.
		app.getSharedPreferences("CurrentWorkOrder", 0).edit().putString("ASSET_ID", "1").putString("ASSET_LIST", "501,503").commit();
		// JobInfo's Assets button
		return Robolectric.buildActivity(AssetDropOff.class, new Intent()).setup();
	}

	/**
	 * Chooses the search field by spinner position, types the text and runs the search.
	 */
	private void search(AssetDropOff screen, int by, String text) {
		((android.widget.Spinner) screen.findViewById(R.id.AssetDropOff_spSearch)).setSelection(by);
		// Called between setting the spinner and typing the text.
		idle();
		((EditText) screen.findViewById(R.id.AssetDropOff_etSearch)).setText(text);
		screen.findViewById(R.id.AssetDropOff_btnSearch).performClick();
	}

	@Test
	public void dropOffSearchAndTheAssetSurvey() {
		ActivityController<AssetDropOff> controller = openDropOff();
		AssetDropOff screen = controller.get();
		ListView list = screen.findViewById(R.id.AssetDropOff_lvList);
		shadowOf(list).populateItems();
		// Two rows, one for each asset in ASSET_LIST.
		assertEquals(2, list.getCount());

		// Empty text gives the invalid-search message, and "zzz" gives the no-results message with
		// the text put into it.
		search(screen, 0, "");
		assertEquals(app.getString(R.string.invalidSearchMessage), dialogMessage());
		search(screen, 0, "zzz");
		assertEquals(app.getString(R.string.noResultsMessage, "zzz"), dialogMessage());
		// by a data field, two assets match: the picker opens the one chosen
		search(screen, 2, "SN");
		// Data field search (position 2) for "SN" matches 501 and 503, so a picker lists both and
		// item 1 opens 503.
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView results = find(picker.getWindow().getDecorView(), ListView.class);
		shadowOf(results).populateItems();
		assertEquals(2, results.getCount());
		shadowOf(results).performItemClick(1);
		assertEquals("503", shadowOf(screen).getNextStartedActivity().getStringExtra("Asset_ident"));

		// A single match opens its survey directly, with no picker.
		search(screen, 0, "Spa");
		Intent survey = shadowOf(screen).getNextStartedActivity();
		assertEquals("503", survey.getStringExtra("Asset_ident"));
		assertEquals(3, survey.getIntExtra("SurveyNumber", 0));
		controller.pause();
		SurveyGrid grid = Robolectric.buildActivity(SurveyGrid.class, survey).setup().get();
		// The pump's three data lines fill rows 0 to 2, so the yes/no question is row 3.
		assertEquals("Serial", Globals.gsSurvey[0][3]);
		answer(grid, 3, e -> ((android.widget.RadioButton) e.findViewById(R.id.type_yes)).setChecked(true));
		grid.findViewById(R.id.SurveyGrid_btnSave).performClick();
		await(() -> shadowOf(grid).peekNextStartedActivity() != null);
		assertEquals(AssetDropOff.class.getName(), shadowOf(grid).getNextStartedActivity().getComponent().getClassName());
		// The answer is saved as "Yes" in a '!' trans row with asset 503 and question 2 in Field3.
		assertEquals("Yes", value("SELECT Field6 FROM trans WHERE transtype = '!' AND Field4 = '503' AND Field3 = '2'"));
		// the asset is dropped off: the list leaves it out
		controller.resume();
		shadowOf(list).populateItems();
		// After the resume only 501 is left: the list leaves out the asset just surveyed.
		assertEquals(1, list.getCount());
	}

	@Test
	public void tapAnAssetForTheQuestionScreenWithAllItsAssetLines() {
		// With the grid flag off, a tap opens SurveyQuestion instead of SurveyGrid. It is set
		// before the screen opens.
		Globals.gbSurveyGrid = false;
		AssetDropOff screen = openDropOff().get();
		tap(screen, R.id.AssetDropOff_lvList, 0);
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(SurveyQuestion.class.getName(), intent.getComponent().getClassName());
		assertEquals("501", intent.getStringExtra("Asset_ident"));
		SurveyQuestion question = Robolectric.buildActivity(SurveyQuestion.class, intent).setup().get();
		// Answer on the asset question starts AssetLines for a result, and Done hands that result
		// back to the question.
		question.findViewById(R.id.SurveyQuestion_btnAnswer).performClick();
		ShadowActivity.IntentForResult started = shadowOf(question).getNextStartedActivityForResult();
		AssetLines lines = Robolectric.buildActivity(AssetLines.class, started.intent).setup().get();
		lines.findViewById(R.id.AssetLines_btnDone).performClick();
		// The expected answer joins 501's stored values with '~'; the empty Installed line adds no
		// entry.
		shadowOf(question).receiveResult(started.intent, shadowOf(lines).getResultCode(), shadowOf(lines).getResultIntent());
		// each data line of the asset goes back to the survey, in AssetData order
		assertEquals("SN-1~Good", Globals.gsSurvey[0][11]);
	}

	@Test
	public void nfcTagAndBarcodeScanSearch() {
		AssetDropOff screen = openDropOff().get();
		// Scan starts NfcReader for a result.
		screen.findViewById(R.id.AssetDropOff_btnScan).performClick();
		ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(NfcReader.class.getName(), started.intent.getComponent().getClassName());
		ActivityController<NfcReader> reader = Robolectric.buildActivity(NfcReader.class, started.intent).setup();
		android.nfc.NdefMessage tag = new android.nfc.NdefMessage(android.nfc.NdefRecord.createTextRecord("en", "Spa"));
		// Delivers an NDEF text record reading "Spa" as a tag discovery, and the reader's result
		// is then passed back to the drop-off screen.
		reader.newIntent(new Intent(android.nfc.NfcAdapter.ACTION_NDEF_DISCOVERED)
				.putExtra(android.nfc.NfcAdapter.EXTRA_NDEF_MESSAGES, new android.os.Parcelable[] {tag}));
		shadowOf(screen).receiveResult(started.intent, shadowOf(reader.get()).getResultCode(), shadowOf(reader.get()).getResultIntent());
		// "Spa" finds 503, whose survey opens.
		assertEquals("503", shadowOf(screen).getNextStartedActivity().getStringExtra("Asset_ident"));

		// a barcode as the scanner app hands it back
		Intent scan = new Intent("com.google.zxing.client.android.SCAN").putExtra("SCAN_RESULT", "Pool")
				.putExtra("SCAN_RESULT_FORMAT", "CODE_128");
		// Feeds a scanner result back under IntentIntegrator's request code; "Pool" finds 501.
		shadowOf(screen).callOnActivityResult(com.google.zxing.integration.android.IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, scan);
		assertEquals("501", shadowOf(screen).getNextStartedActivity().getStringExtra("Asset_ident"));
	}
}
