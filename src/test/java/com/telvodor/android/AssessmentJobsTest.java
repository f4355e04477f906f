/*
 * Robolectric tests that drive the assessment screens (the Survey list, SurveyGrid, Entry,
 * RemarksEntry, Materials and ReviewAssessments) over a work order that openWorkOrder and question
 * seed into the HindSite database. Each answer goes from Entry back to the grid as an activity
 * result and lands in the shared Globals.gsSurvey array. A save then writes trans rows, which the
 * tests read back with value(). Saving and sending run on background threads, so await idles the
 * main looper until a condition holds. closingPathsCompleteIncompletePreWork also starts an
 * OfficeServer on localhost to check the rows the app sends.
 */
package com.telvodor.android;

import static com.telvodor.android.JobsTestSupport.dialogMessage;
import static com.telvodor.android.JobsTestSupport.idle;
import static com.telvodor.android.JobsTestSupport.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import officeserver.OfficeServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Assessments: the list, the grid, typed answers, saving. */
@RunWith(RobolectricTestRunner.class)
public class AssessmentJobsTest {

	/**
	 * Work-order key used in the preferences, in the WorkOrders row and in every trans query; the
	 * assertions also spell out "W100" and "W100{~}", so changing it means changing those too.
	 */
	static final String WO = "W100";
	Context app;
	SQLiteDatabase db;

	/** Preferences and tables as the sync and the work-order screens leave them. */
	static SQLiteDatabase openWorkOrder(Context app) {
		// Static state read by the screens is set here rather than left from an earlier test;
		// gsSurvey starts empty and the grid fills it with one row per question.
		Globals.gOwner = "";
		Globals.gsSurvey = new String[0][0];
		// SURVEYGRID true makes picking an assessment open SurveyGrid rather than SurveyQuestion.
		app.getSharedPreferences("Options", 0).edit().putString("USER", "T1").putBoolean("SURVEYGRID", true)
				.putBoolean("SINGLETECH", true).commit();
		// ASSET_ID "0" means no current asset, which is why the Boiler asset survey is missing
		// from the list in pickFromList.
		app.getSharedPreferences("CurrentWorkOrder", 0).edit().putString("WORK_ORDER", WO).putString("CUST_ID", "C1")
				.putString("DATETIME_SCHEDULED", "2026-12-17 08:00:00").putString("ASSET_ID", "0").commit();
		SQLiteDatabase db = HindSite.getDatabase();
		// Status 'O' gives an open work order; the closing tests later check it becomes 'C' or
		// 'I'.
		db.execSQL("INSERT INTO WorkOrders (work_order, datetime_scheduled, peachtree_id, wo_status) VALUES ('" + WO
				+ "', '2026-12-17 08:00:00', 'C1', 'O')");
		return db;
	}

	/**
	 * Inserts one question row. sort_order equals the question id, so rows appear in question
	 * order. type, type_options (choices split by "~") and text_type are the codes the tests pass
	 * in. req 'Y' makes the question required, as answerInTheGridAndSave shows.
	 */
	static void question(SQLiteDatabase db, int survey, String name, int q, String text, String type, String options,
			String textType, String req) {
		db.execSQL("INSERT INTO Survey (survey_id, survey_name, question_id, question, question_type, type_options, req_flag,"
				+ " sort_order, ud_number, subline, append_flag, text_type, text_length, yes_direction, no_direction,"
				+ " dollar_value, office_notify_yes, office_notify_no) VALUES (" + survey + ", '" + name + "', " + q + ", '"
				+ text + "', '" + type + "', '" + options + "', '" + req + "', " + q + ", 0, 0, 'N', '" + textType
				+ "', 10, 0, 0, '0', 'N', 'N')");
	}

	/** The first view of the given class without an id under root: the answer view that Entry inflates. */
	static <T extends View> T find(View root, Class<T> type) {
		// Only views with no id match, so labelled widgets that have ids are passed over. The
		// search is depth-first and tests a parent before its children, and it returns null when
		// nothing under root matches.
		if (type.isInstance(root) && root.getId() == View.NO_ID) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static View stub(Activity a) {
		// Going to the root view of the OK button's window lets find search the whole Entry
		// screen, including the inflated answer view.
		return ((ViewGroup) a.findViewById(R.id.Entry_btnOK).getRootView());
	}

	/** The signature screen the intent opens: strokes on the pad, the signer's name, then OK. */
	static void sign(Intent sign, String name) {
		// setup() takes the activity through create, start and resume, so the pad and fields exist
		// before the touches.
		Entry entry = Robolectric.buildActivity(Entry.class, sign).setup().get();
		Signature pad = entry.findViewById(R.id.type_sigSignature);
		// A down at (5,5) and an up at (50,30) make one stroke; without a stroke Entry refuses OK
		// with "Signature Required".
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_UP, 50, 30, 0));
		((EditText) entry.findViewById(R.id.type_etSigName)).setText(name);
		entry.findViewById(R.id.Entry_btnOK).performClick();
	}

	/** AsyncTasks run on real threads in the paused looper mode: idles the main looper until done holds. */
	static void await(java.util.function.BooleanSupplier done) {
		// At most 500 rounds of idle plus a 10 ms sleep, about five seconds. It then returns even
		// if done is still false, so each caller asserts the condition again. The final idle()
		// handles anything posted after the condition turned true.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		idle();
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		db = openWorkOrder(app);
		// Survey 1 has three questions: a required yes/no, a text answer and a list with the
		// choices Clear and Green. Survey 2 holds a single asset question.
		question(db, 1, "Pool check", 1, "Pump running", "Y", "", "", "Y");
		question(db, 1, "Pool check", 2, "Chlorine", "T", "", "N", "N");
		question(db, 1, "Pool check", 3, "Colour", "L", "Clear~Green", "", "N");
		question(db, 2, "Boiler", 1, "Asset", "A", "", "", "N");
	}

	/**
	 * position is the row in the Survey list. The method returns the intent that the click
	 * started, so a test can open that screen itself.
	 */
	private Intent pickFromList(int position) {
		Survey survey = Robolectric.buildActivity(Survey.class, new Intent()).setup().get();
		ListView list = survey.findViewById(R.id.Survey_List);
		shadowOf(list).populateItems();
		// without a current asset the asset survey (Boiler) is left out
		assertEquals("Pool check", ((TextView) list.getChildAt(0).findViewById(R.id.Survey_Description)).getText().toString());
		// The click row follows the list order, with Pool check at 0.
		shadowOf(list).performItemClick(position);
		return shadowOf(survey).getNextStartedActivity();
	}

	@Test
	public void pickAnAssessmentOpensTheGridOrTheQuestionScreen() {
		// With the grid preference on, the pick carries the survey number and sFrom "Survey" to
		// SurveyGrid.
		Intent grid = pickFromList(0);
		assertEquals(SurveyGrid.class.getName(), grid.getComponent().getClassName());
		assertEquals(1, grid.getIntExtra("SurveyNumber", -1));
		assertEquals("Survey", grid.getStringExtra("sFrom"));

		// Switching the global off sends the same pick to SurveyQuestion, which takes the survey
		// as "id" and the name as "title".
		Globals.gbSurveyGrid = false;
		Intent question = pickFromList(0);
		assertEquals(SurveyQuestion.class.getName(), question.getComponent().getClassName());
		assertEquals(1, question.getIntExtra("id", -1));
		assertEquals("Survey", question.getStringExtra("from"));
		assertEquals("Pool check", question.getStringExtra("title"));
	}

	/** Taps a grid row, answers in Entry and hands Entry's result back to the grid. */
	static void answer(SurveyGrid grid, int row, java.util.function.Consumer<Entry> act) {
		ListView list = grid.findViewById(R.id.SurveyGrid_lvList);
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(row);
		ShadowActivity.IntentForResult started = shadowOf(grid).getNextStartedActivityForResult();
		// SurveyGrid starts Entry with request code 10; receiveResult below hands the result back
		// under that intent.
		assertEquals(10, started.requestCode);
		Entry entry = Robolectric.buildActivity(Entry.class, started.intent).setup().get();
		act.accept(entry);
		entry.findViewById(R.id.Entry_btnOK).performClick();
		assertTrue(entry.isFinishing());
		ShadowActivity se = shadowOf(entry);
		// The grid's result handler stores Entry's answer in gsSurvey; without this step the grid
		// never sees the answer.
		shadowOf(grid).receiveResult(started.intent, se.getResultCode(), se.getResultIntent());
		// Clearing the started activities keeps a later getNextStartedActivity from returning this
		// Entry.
		shadowOf(grid).clearNextStartedActivities();
	}

	@Test
	public void answerInTheGridAndSave() {
		Intent intent = pickFromList(0);
		SurveyGrid grid = Robolectric.buildActivity(SurveyGrid.class, intent).setup().get();
		ListView list = grid.findViewById(R.id.SurveyGrid_lvList);
		shadowOf(list).populateItems();
		// Three rows, one per question of survey 1.
		assertEquals(3, list.getCount());

		// the required answer is missing: the save stops with a message
		grid.findViewById(R.id.SurveyGrid_btnSave).performClick();
		// The message names the unanswered required question, and nothing is written yet.
		AlertDialog required = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(required).getMessage().toString().contains("Pump running"));
		required.dismiss();

		answer(grid, 0, e -> ((RadioButton) e.findViewById(R.id.type_yes)).setChecked(true));
		answer(grid, 1, e -> find(stub(e), EditText.class).setText("3.5"));
		// Checking item 1 picks Green, the second of "Clear~Green", which is the value saved
		// below.
		answer(grid, 2, e -> find(stub(e), ListView.class).setItemChecked(1, true));
		shadowOf(list).populateItems();
		assertEquals("Yes", ((TextView) list.getChildAt(0).findViewById(R.id.AssetLines_data)).getText().toString());

		grid.findViewById(R.id.SurveyGrid_btnSave).performClick();
		// The save runs off the main thread, and the grid starts the next screen only when it
		// finishes, so that start is the signal to stop waiting.
		await(() -> shadowOf(grid).peekNextStartedActivity() != null);
		assertEquals("Yes", value("SELECT Field6 FROM trans WHERE transtype='T' AND Field1='W100' AND Field2='1' AND Field3='1'"));
		assertEquals("3.5", value("SELECT Field6 FROM trans WHERE transtype='T' AND Field3='2'"));
		assertEquals("Green", value("SELECT Field6 FROM trans WHERE transtype='T' AND Field3='3'"));
		// A save from the list marks rows OPEN; the closing paths mark them COMPLETE, INCOMPLETE
		// or PREWORK instead.
		assertEquals("OPEN", value("SELECT Field11 FROM trans WHERE transtype='T' AND Field3='3'"));
		Intent back = shadowOf(grid).getNextStartedActivity();
		assertEquals(Survey.class.getName(), back.getComponent().getClassName());
	}

	private SurveyGrid openServiceSurvey() {
		// Survey 3 is added after setUp, so it is the second list row, which pickFromList(1)
		// opens. Its rows in order are a date, a multi-select list, a photo, a signature and a
		// free text.
		question(db, 3, "Service", 1, "Visit date", "T", "", "D", "N");
		question(db, 3, "Service", 2, "Chemicals", "M", "Acid~Salt~Soda", "", "N");
		question(db, 3, "Service", 3, "Filter photo", "I", "", "", "N");
		question(db, 3, "Service", 4, "Customer", "S", "", "", "N");
		question(db, 3, "Service", 5, "Comments", "T", "", "T", "N");
		return Robolectric.buildActivity(SurveyGrid.class, pickFromList(1)).setup().get();
	}

	@Test
	public void typedAnswersDateAndMultiSelectAndCancel() {
		SurveyGrid grid = openServiceSurvey();
		// DatePicker months count from zero, so 11 is December. new Date(126, 11, 24) is 1900+126
		// = 2026, December 24, formatted in the device's own date style.
		answer(grid, 0, e -> find(stub(e), DatePicker.class).updateDate(2026, 11, 24));
		assertEquals(android.text.format.DateFormat.getDateFormat(app).format(new java.util.Date(126, 11, 24)), Globals.gsSurvey[0][11]);
		answer(grid, 1, e -> {
			ListView options = find(stub(e), ListView.class);
			options.setItemChecked(0, true);
			options.setItemChecked(2, true);
		});
		// Choices 0 and 2 are joined with "~", giving "Acid~Soda"; gsSurvey column 11 holds the
		// answer text.
		assertEquals("Acid~Soda", Globals.gsSurvey[1][11]);

		// free text is typed in RemarksEntry, which hands it back the same way
		ListView rows = grid.findViewById(R.id.SurveyGrid_lvList);
		shadowOf(rows).populateItems();
		// Row 4 has text type T, so the grid opens RemarksEntry instead of Entry.
		shadowOf(rows).performItemClick(4);
		ShadowActivity.IntentForResult text = shadowOf(grid).getNextStartedActivityForResult();
		RemarksEntry remarks = Robolectric.buildActivity(RemarksEntry.class, text.intent).setup().get();
		((EditText) remarks.findViewById(R.id.RemarksEntry_Entry)).setText("Gate locked");
		remarks.findViewById(R.id.RemarksEntry_btnOK).performClick();
		shadowOf(grid).receiveResult(text.intent, shadowOf(remarks).getResultCode(), shadowOf(remarks).getResultIntent());
		assertEquals("Gate locked", Globals.gsSurvey[4][11]);

		// reopened, the saved choices are ticked; Cancel hands nothing back
		ListView list = grid.findViewById(R.id.SurveyGrid_lvList);
		shadowOf(list).performItemClick(1);
		ShadowActivity.IntentForResult started = shadowOf(grid).getNextStartedActivityForResult();
		Entry entry = Robolectric.buildActivity(Entry.class, started.intent).setup().get();
		ListView options = find(stub(entry), ListView.class);
		// The stored "Acid~Soda" is split back into choices 0 and 2.
		assertTrue(options.isItemChecked(0) && !options.isItemChecked(1) && options.isItemChecked(2));
		entry.findViewById(R.id.Entry_btnCancel).performClick();
		// Cancel sets RESULT_CANCELED, so gsSurvey keeps "Acid~Soda".
		assertEquals(Activity.RESULT_CANCELED, shadowOf(entry).getResultCode());
	}

	/**
	 * call() returns the given path as a file Uri under EXTRA_STREAM, and the other methods return
	 * empty values.
	 */
	public static class MediaScanner extends ContentProvider {
		@Override public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void photoForAQuestion() throws Exception {
		SurveyGrid grid = openServiceSurvey();
		Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "camera";
		info.activityInfo.name = "Camera";
		// Registering an activity for ACTION_IMAGE_CAPTURE lets the camera intent resolve, so
		// Entry can start it.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(camera, info);
		// Android hands a file:// output to the media scanner before a camera starts; Robolectric has none
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);

		answer(grid, 2, e -> {
			e.findViewById(R.id.Entry_btnTakePicture).performClick();
			ShadowActivity.IntentForResult shot = shadowOf(e).getNextStartedActivityForResult();
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
			Uri out = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			File photo = new File(out.getPath());
			// The photo goes in the app's files folder, named with the work order, survey and
			// question joined by "{~}", here W100, 3 and 3.
			assertEquals(app.getFilesDir(), photo.getParentFile());
			assertTrue(photo.getName().startsWith("W100{~}3{~}3{~}"));
			// the camera app writes the photo to the file it was given
			try (FileOutputStream f = new FileOutputStream(photo)) {
				Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, f);
			} catch (java.io.IOException x) {
				throw new RuntimeException(x);
			}
			// The result carries no data, so Entry has to load the picture from the output file it
			// named.
			shadowOf(e).receiveResult(shot.intent, Activity.RESULT_OK, null);
			assertNotNull(((ImageView) e.findViewById(R.id.type_picture)).getDrawable());
		});
		String photo = Globals.gsSurvey[2][11];
		// The stored answer is the file name, with digits after the last "{~}"; column 20 becomes
		// "Y" once a photo is saved.
		assertTrue(photo.matches("W100\\{~\\}3\\{~\\}3\\{~\\}\\d+\\.jpg"));
		assertEquals("Y", Globals.gsSurvey[2][20]);

		// reopened, the answered photo shows again, and OK without a new picture keeps it, then with a name
		answer(grid, 2, e -> assertNotNull(((ImageView) e.findViewById(R.id.type_picture)).getDrawable()));
		assertEquals(photo, Globals.gsSurvey[2][11]);
		answer(grid, 2, e -> ((EditText) e.findViewById(R.id.Entry_etName)).setText("Filter"));
		// A name typed on the photo screen is appended after "{~}".
		assertEquals(photo + "{~}Filter", Globals.gsSurvey[2][11]);
		answer(grid, 2, e -> {
			assertEquals("Filter", ((EditText) e.findViewById(R.id.Entry_etName)).getText().toString());
			assertNotNull(((ImageView) e.findViewById(R.id.type_picture)).getDrawable());
		});
		assertEquals(photo + "{~}Filter", Globals.gsSurvey[2][11]);
	}

	@Test
	public void signatureAsAnAnswerNeedsStrokesAndAName() {
		SurveyGrid grid = openServiceSurvey();
		ListView list = grid.findViewById(R.id.SurveyGrid_lvList);
		shadowOf(list).performItemClick(3);
		ShadowActivity.IntentForResult started = shadowOf(grid).getNextStartedActivityForResult();
		Entry entry = Robolectric.buildActivity(Entry.class, started.intent).setup().get();
		Signature pad = entry.findViewById(R.id.type_sigSignature);
		// With no stroke on the pad, OK stops with "Signature Required".
		entry.findViewById(R.id.Entry_btnOK).performClick();
		assertEquals("Signature Required", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
		ShadowDialog.getLatestDialog().dismiss();
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_UP, 60, 40, 0));
		// With a stroke but no name, OK stops with "Name Required" and Entry stays open.
		entry.findViewById(R.id.Entry_btnOK).performClick();
		assertEquals("Name Required", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
		assertTrue(!entry.isFinishing());
		((EditText) entry.findViewById(R.id.type_etSigName)).setText("Ann Lee");
		entry.findViewById(R.id.Entry_btnOK).performClick();
		shadowOf(grid).receiveResult(started.intent, shadowOf(entry).getResultCode(), shadowOf(entry).getResultIntent());
		// The answer holds the signature data, so it is far longer than 100 characters. Column 17
		// holds the signer's name, and one Signatures row is stored for the question.
		assertTrue(Globals.gsSurvey[3][11].length() > 100);
		assertEquals("Ann Lee", Globals.gsSurvey[3][17]);
		assertEquals("1", value("SELECT COUNT(*) FROM Signatures WHERE work_order='W100' AND survey_id=3 AND question_id=4"));
	}

	/** Opens the pool survey the way a closing screen does, answers the required question and saves. */
	private SurveyGrid saveClosing(String from) {
		// The grid is opened directly with sFrom set to a closing screen, as that screen would
		// open it; in that case the Parts button is hidden.
		Intent intent = new Intent(app, SurveyGrid.class).putExtra("sFrom", from).putExtra("SurveyNumber", 1);
		SurveyGrid grid = Robolectric.buildActivity(SurveyGrid.class, intent).setup().get();
		assertEquals(View.GONE, grid.findViewById(R.id.SurveyGrid_btnParts).getVisibility());
		answer(grid, 0, e -> ((RadioButton) e.findViewById(R.id.type_no)).setChecked(true));
		grid.findViewById(R.id.SurveyGrid_btnSave).performClick();
		await(() -> shadowOf(grid).peekNextStartedActivity() != null);
		assertEquals("No", value("SELECT Field6 FROM trans WHERE transtype='T' AND Field1='W100' AND Field3='1'"));
		return grid;
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Returns the first column of the first row from the office database, or null when there is
	 * none.
	 */
	private static String office(OfficeServer server, String sql) {
		try (java.sql.Statement st = server.db().createStatement(); java.sql.ResultSet rs = st.executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		} catch (java.sql.SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void closingPathsCompleteIncompletePreWork() throws Exception {
		// the office stand-in, with the dispatch flags on as the download settings give them
		OfficeServer server = OfficeServer.start(tmp.newFolder("office"), 0);
		// Port 0 lets the server pick a free port, and the preferences point the app at it.
		// gsTransmit "Y" turns sending on. The finally block stops the server and clears the flag
		// even when an assertion fails.
		app.getSharedPreferences("IniFile", 0).edit().putString("Server", "127.0.0.1")
				.putString("Port", String.valueOf(server.port())).commit();
		Globals.validateData(app);
		Globals.gsTransmit = "Y";
		try {
			closingPaths(server);
		} finally {
			server.stop();
			Globals.gsTransmit = "";
		}
	}

	private void closingPaths(OfficeServer server) {
		SurveyGrid grid = saveClosing("Complete");
		// a work order made in the field: its flag goes to Dispatch_table
		String sent = "SELECT COUNT(*) FROM Dispatch_table WHERE work_order = 'W100' AND dispatch_flag = ";
		// Sending to the office is asynchronous, so the test waits until Dispatch_table shows one
		// row with flag C for W100.
		await(() -> "1".equals(office(server, sent + "'C'")));
		assertEquals("1", office(server, sent + "'C'"));
		assertEquals("COMPLETE", value("SELECT Field11 FROM trans WHERE transtype='T' AND Field3='1'"));
		assertEquals("C", value("SELECT Field3 FROM trans WHERE transtype='S'"));
		assertEquals("C", value("SELECT status FROM WorkOrders WHERE work_order='W100'"));
		assertEquals(WOTotal.class.getName(), shadowOf(grid).getNextStartedActivity().getComponent().getClassName());

		// Clearing trans makes the queries below find only the rows of the Incomplete save.
		HindSite.getDatabase().execSQL("DELETE FROM trans");
		grid = saveClosing("Incomplete");
		assertEquals("INCOMPLETE", value("SELECT Field11 FROM trans WHERE transtype='T' AND Field3='1'"));
		assertEquals("S", value("SELECT Field3 FROM trans WHERE transtype='S'"));
		assertEquals("I", value("SELECT status FROM WorkOrders WHERE work_order='W100'"));
		await(() -> "1".equals(office(server, sent + "'I'")));
		assertEquals("1", office(server, sent + "'I'"));
		assertEquals(WOList.class.getName(), shadowOf(grid).getNextStartedActivity().getComponent().getClassName());

		grid = saveClosing("PreWork");
		assertEquals("PREWORK", value("SELECT Field11 FROM trans WHERE transtype='T' AND Field3='1'"));
		assertEquals(WODetail.class.getName(), shadowOf(grid).getNextStartedActivity().getComponent().getClassName());
		// a required assessment cannot be left unsaved
		grid.onBackPressed();
		assertEquals(app.getString(R.string.assessmentRequiredPrompt), dialogMessage());
	}

	@Test
	public void partsAndMaterialsFromInsideAnAssessment() {
		SurveyGrid grid = Robolectric.buildActivity(SurveyGrid.class, pickFromList(0)).setup().get();
		// With no materials on the work order, Parts opens PartsCategory and tags the start with
		// "SurveyGrid" so it can return.
		grid.findViewById(R.id.SurveyGrid_btnParts).performClick();
		Intent parts = shadowOf(grid).getNextStartedActivity();
		assertEquals(PartsCategory.class.getName(), parts.getComponent().getClassName());
		assertEquals("SurveyGrid", parts.getStringExtra("OpenedFrom"));

		HindSite.getDatabase().execSQL("INSERT INTO Materials (work_order, part_id, part_desc, quantity, previous_history)"
				+ " VALUES ('W100', 'P1', 'Filter', 1, 'N')");
		// Once the work order has a Materials row, Parts opens Materials and the Materials button
		// shows.
		grid.findViewById(R.id.SurveyGrid_btnParts).performClick();
		assertEquals(Materials.class.getName(), shadowOf(grid).getNextStartedActivity().getComponent().getClassName());
		Button materials = grid.findViewById(R.id.SurveyGrid_btnMaterials);
		assertEquals(View.VISIBLE, materials.getVisibility());
		materials.performClick();
		Intent list = shadowOf(grid).getNextStartedActivity();
		assertEquals("SurveyGrid", list.getStringExtra("From"));
		Materials m = Robolectric.buildActivity(Materials.class, list).setup().get();
		assertEquals(1, ((ListView) m.findViewById(R.id.Materials_lvList)).getCount());
		// Back from Materials opened from the grid starts SurveyGrid again.
		m.onBackPressed();
		assertEquals(SurveyGrid.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());

		// an answer not yet saved: Close asks before leaving
		answer(grid, 0, e -> ((RadioButton) e.findViewById(R.id.type_yes)).setChecked(true));
		// A saved answer not yet written to trans makes Close ask first; the positive button
		// finishes the grid after the looper runs.
		grid.findViewById(R.id.SurveyGrid_btnClose).performClick();
		AlertDialog unsaved = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Unsaved Answers", shadowOf(unsaved).getTitle().toString());
		assertTrue(!grid.isFinishing());
		unsaved.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(grid.isFinishing());
	}

	/**
	 * Inserts an answer as a finished save would store it, with Field4 repeating the survey id and
	 * Field11 OPEN.
	 */
	static void answered(int survey, int q, String answer) {
		HindSite.getDatabase().execSQL("INSERT INTO trans (transtype, Field1, Field2, Field3, Field4, Field5, Field6, Field11)"
				+ " VALUES ('T', 'W100', '" + survey + "', '" + q + "', '" + survey + "', '2026-12-17 09:00:00', '" + answer + "', 'OPEN')");
	}

	@Test
	public void reviewWithScoreAndPhotoThenSignOff() throws Exception {
		// Each choice reads "score - label"; the review screen reads the scores from these choices
		// to build its percentage.
		question(db, 4, "Lawn", 1, "Edges", "D", "1 - Poor~3 - Good~5 - Great", "", "N");
		question(db, 4, "Lawn", 2, "Weeds", "D", "0 - Many~2 - Few", "", "N");
		question(db, 4, "Lawn", 3, "Photo", "I", "", "", "N");
		question(db, 4, "Lawn", 4, "Notes", "T", "", "T", "N");
		answered(4, 1, "3 - Good");
		answered(4, 2, "2 - Few");
		answered(4, 3, "lawn.jpg{~}Front lawn");
		answered(4, 4, "Cut~Edged");
		answered(1, 1, "Yes");
		try (FileOutputStream f = new FileOutputStream(new File(app.getFilesDir(), "lawn.jpg"))) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, f);
		}

		Survey surveys = Robolectric.buildActivity(Survey.class, new Intent().putExtra("from", "ReviewAssessments")).setup().get();
		ListView answeredList = surveys.findViewById(R.id.Survey_List);
		shadowOf(answeredList).populateItems();
		// Only surveys 4 and 1 have answers, so the review list holds two rows, in no fixed order,
		// hence the lookup by name.
		assertEquals(2, answeredList.getCount());
		int lawn = "Lawn".equals(((TextView) answeredList.getChildAt(0).findViewById(R.id.Survey_Description)).getText().toString()) ? 0 : 1;
		shadowOf(answeredList).performItemClick(lawn);
		Intent review = shadowOf(surveys).getNextStartedActivity();
		assertEquals("4", review.getStringExtra("survey_id"));

		ReviewAssessments screen = Robolectric.buildActivity(ReviewAssessments.class, review).setup().get();
		// 3 of 5 and 2 of 2: 5 of 7 is 71 %
		assertEquals("Score: 71%", ((TextView) screen.findViewById(R.id.ReviewAssessments_tvScore)).getText().toString());
		ListView list = screen.findViewById(R.id.ReviewAssessments_lvList);
		shadowOf(list).populateItems();
		assertEquals(4, list.getCount());
		ImageView pic = list.getChildAt(2).findViewById(R.id.ReviewAssessItem_Pic);
		// The 64-pixel photo is shown 16 pixels wide, and it loads off the main thread, hence the
		// wait.
		await(() -> ((android.graphics.drawable.BitmapDrawable) pic.getDrawable()).getBitmap().getWidth() == 16);
		assertEquals(16, ((android.graphics.drawable.BitmapDrawable) pic.getDrawable()).getBitmap().getWidth());
		// A "~" answer is shown as one bullet line per item.
		assertEquals("• Cut\n• Edged", ((TextView) list.getChildAt(3).findViewById(R.id.ReviewAssessItem_data)).getText().toString().trim());

		screen.findViewById(R.id.ReviewAssessments_btnSignature).performClick();
		Intent sign = shadowOf(screen).getNextStartedActivity();
		sign(sign, "Ann Lee");
		// Signing off writes a trans row marked Review, with the name in Field8 and the signature
		// data in Field6.
		assertEquals("Ann Lee", value("SELECT Field8 FROM trans WHERE transtype='T' AND Field2='4' AND Field11='Review'"));
		assertTrue(value("SELECT Field6 FROM trans WHERE Field11='Review'").length() > 100);
	}
}
