/*
 * Robolectric tests that drive the FilePicker and PunchList screens against the work order opened
 * by AssessmentJobsTest.openWorkOrder, checking both the intents the screens start and the rows
 * they write. The attachment tests build customer C1's folder on disk plus one contact_files row,
 * tap each list row and inspect the ACTION_VIEW intent it starts: a file under the external root
 * is handed over by its path, one under the internal root by a content URI that is read back
 * through the content resolver. The punch-list tests seed three tasks, two of them for C1, and
 * check that ticking, unticking and adding tasks leave rows in trans and punchlist and survive
 * reopening the screen. setUp must run first so that db and the globals are ready.
 */
package com.telvodor.android;

import static com.telvodor.android.JobsTestSupport.idle;
import static com.telvodor.android.JobsTestSupport.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A customer's attached files and the punch list. */
@RunWith(RobolectricTestRunner.class)
public class FilesAndPunchListJobsTest {

	Context app;
	/**
	 * Returned by openWorkOrder; the fixtures below write contact_files and punchlist rows through
	 * it, while the assertions read back through JobsTestSupport.value.
	 */
	SQLiteDatabase db;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The assertions below look for work order W100 and customer C1, so they depend on the
		// state this call sets up.
		db = AssessmentJobsTest.openWorkOrder(app);
		// the work-order screen before has loaded the globals
		Globals.validateData(app);
	}

	/** Empties the customer's folder under root: the external storage folder outlives a test. */
	private static File clear(String root) {
		// root is joined by plain concatenation, so it must end with a separator for C1 to land
		// inside it rather than beside it.
		File dir = new File(root + "C1");
		String[] names = dir.list();
		// list() gives null when the folder does not exist yet, which the loop's condition turns
		// into no work; the entries go first because dir.delete() only removes an empty folder,
		// and both results are ignored.
		for (int i = 0; names != null && i < names.length; i++) {
			new File(dir, names[i]).delete();
		}
		dir.delete();
		// The File is returned even though the folder is gone; folder() recreates it with mkdirs.
		return dir;
	}

	/** The customer's folder with two attachments, one of them titled in contact_files, as the sync leaves it. */
	private File folder(String root) throws Exception {
		File dir = clear(root);
		dir.mkdirs();
		// Each file's content is its own name in UTF-8, which the provider test reads back to
		// prove the URI reached the right file.
		for (String name : new String[] {"plan.pdf", "notes.txt"}) {
			try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
				out.write(name.getBytes(StandardCharsets.UTF_8));
			}
		}
		// Only plan.pdf gets a title row, so the two listed rows cover both a titled and an
		// untitled attachment.
		db.execSQL("INSERT INTO contact_files VALUES ('plan.pdf', 'C1', 'Plan')");
		return dir;
	}

	/** Taps the row that shows the file and gives the viewer intent it starts. */
	private static Intent open(FilePicker picker, String name) {
		ListView list = picker.findViewById(R.id.FilePicker_lvList);
		shadowOf(list).populateItems();
		// Both attachments must be listed; rows are matched by their shown name below, so the
		// order is not assumed.
		assertEquals(2, list.getCount());
		for (int i = 0; i < list.getCount(); i++) {
			if (((TextView) list.getChildAt(i).findViewById(R.id.FilePickerFragment_tvName)).getText().toString().equals(name)) {
				shadowOf(list).performItemClick(i);
			}
		}
		// getNextStartedActivity takes the intent off the queue, so calling open twice on one
		// picker gives each tap its own intent.
		Intent view = shadowOf(picker).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		return view;
	}

	@Test
	public void openAnAttachedFileFromTheExternalFolder() throws Exception {
		File dir = folder(Globals.EXTERNAL_DIRECTORY);
		// WODetail's Options > Attached Files
		FilePicker picker = Robolectric.buildActivity(FilePicker.class, new Intent()).setup().get();
		Intent plan = open(picker, "plan.pdf");
		// From the external folder the intent's URI path is the file's absolute path.
		assertEquals(new File(dir, "plan.pdf").getAbsolutePath(), plan.getData().getPath());
		assertEquals("application/pdf", plan.getType());
		Intent notes = open(picker, "notes.txt");
		assertEquals(new File(dir, "notes.txt").getAbsolutePath(), notes.getData().getPath());
		assertEquals("text/plain", notes.getType());
	}

	@Test
	public void openAnAttachedFileFromTheInternalFolderThroughTheFileProvider() throws Exception {
		// Clearing the external copy left by another test means only the internal folder holds
		// C1's files.
		clear(Globals.EXTERNAL_DIRECTORY);
		folder(Globals.INTERNAL_DIRECTORY);
		FilePicker picker = Robolectric.buildActivity(FilePicker.class, new Intent()).setup().get();
		Intent plan = open(picker, "plan.pdf");
		// The authority names the app's provider and the path mirrors C1/plan.pdf under the
		// internal root.
		assertEquals("content://com.telvodor.android.provider/C1/plan.pdf", plan.getDataString());
		// the viewer app reads it through the provider (left open: closing a descriptor needs java.io opened to Robolectric)
		InputStream in = app.getContentResolver().openInputStream(plan.getData());
		// The bytes read back equal the text folder() wrote, proving the provider resolves the URI
		// to the same file.
		assertEquals("plan.pdf", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		assertEquals("application/pdf", app.getContentResolver().getType(plan.getData()));
	}

	private void punches() {
		// Three tasks, two for C1 and one for C2; only the C1 pair should be listed.
		db.execSQL("INSERT INTO punchlist VALUES ('PL1', 'C1', 'Clean filter', '2026-12-01 10:00:00'),"
				+ " ('PL2', 'C1', 'Check pump', '2026-12-02 10:00:00'), ('PL3', 'C2', 'Other customer', '2026-12-03 10:00:00')");
	}

	private static CheckBox box(PunchList list, int row) {
		ListView lv = list.findViewById(R.id.PunchList_ListView);
		// Repopulated on each call so the checkbox reflects the adapter's state after the last
		// click.
		shadowOf(lv).populateItems();
		return lv.getChildAt(row).findViewById(R.id.PunchList_CheckBox);
	}

	@Test
	public void tickAndUntickATask() {
		punches();
		// WODetail's Punch List menu item, when the customer has tasks
		PunchList list = Robolectric.buildActivity(PunchList.class, new Intent()).setup().get();
		ListView lv = list.findViewById(R.id.PunchList_ListView);
		shadowOf(lv).populateItems();
		// PL3 belongs to C2 and is left out.
		assertEquals(2, lv.getCount());
		// Row 1 holds PL2's text, which ties row 0 to PL1 and row 1 to PL2 in the checks below.
		assertEquals("Check pump", ((TextView) lv.getChildAt(1).findViewById(R.id.PunchList_Info)).getText().toString());

		// a tap on the row ticks its box
		lv.getChildAt(1).performClick();
		assertTrue(box(list, 1).isChecked());
		// A tick writes a trans row of type '1' for W100 that carries the task id in Field3.
		assertEquals("PL2", value("SELECT Field3 FROM trans WHERE transtype = '1' AND Field1 = 'W100'"));
		// The first click ticks row 0 and the second unticks it, which leaves a type '2' row
		// naming PL1.
		box(list, 0).performClick();
		box(list, 0).performClick();
		assertEquals("PL1", value("SELECT Field3 FROM trans WHERE transtype = '2'"));

		// opened again, the list shows what was ticked
		PunchList again = Robolectric.buildActivity(PunchList.class, new Intent()).setup().get();
		assertTrue(box(again, 1).isChecked());
		assertFalse(box(again, 0).isChecked());
	}

	@Test
	public void addATask() {
		punches();
		PunchList list = Robolectric.buildActivity(PunchList.class, new Intent()).setup().get();
		list.findViewById(R.id.PunchList_btnNew).performClick();
		// The intent the New button started is replayed into a real PunchListNew.
		PunchListNew add = Robolectric.buildActivity(PunchListNew.class, shadowOf(list).getNextStartedActivity()).setup().get();
		((EditText) add.findViewById(R.id.PunchListNew_Info)).setText("Replace gasket");
		add.findViewById(R.id.PunchListNew_btnOK).performClick();
		// Saving writes a type '3' trans row with the text in Field6 and a punchlist row for C1.
		assertEquals("Replace gasket", value("SELECT Field6 FROM trans WHERE transtype = '3' AND Field1 = 'W100'"));
		assertEquals("C1", value("SELECT peachtree_id FROM punchlist WHERE task_note = 'Replace gasket'"));
		// OK with text saves but keeps the screen open for the next task.
		assertFalse(add.isFinishing());

		// typed but not saved: Back offers to save, Yes saves it
		((EditText) add.findViewById(R.id.PunchListNew_Info)).setText("Prime pump");
		add.onBackPressed();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The two seeded C1 tasks plus the two added make 4.
		assertEquals("4", value("SELECT COUNT(*) FROM punchlist WHERE peachtree_id = 'C1'"));
		// nothing typed: OK closes
		add.findViewById(R.id.PunchListNew_btnOK).performClick();
		assertTrue(add.isFinishing());

		PunchList again = Robolectric.buildActivity(PunchList.class, new Intent()).setup().get();
		// The reopened list shows all four C1 tasks.
		assertEquals(4, ((ListView) again.findViewById(R.id.PunchList_ListView)).getCount());
	}
}
