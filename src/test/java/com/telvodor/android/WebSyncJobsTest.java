/*
 * End-to-end tests that run the app's sync screens against an OfficeServer started over a
 * temporary folder. setUp writes the office's seed SQL rows, attachment files, download_date.txt
 * settings, workords.txt, parts.txt and crew.txt. It then starts the server and points the app's
 * IniFile and Options preferences at it. Tests drive the password, sync, settings, error, list and
 * detail screens and the home-screen widget through Robolectric. They check three places: files
 * the server received under T1/ via read, the server's database via office, and the app's local
 * tables via count. Sync work runs off the main looper, so waitFor keeps idling the looper and
 * polling until a condition holds.
 */
package com.telvodor.android;

import static com.telvodor.android.JobsTestSupport.downloadDateLine;
import static com.telvodor.android.JobsTestSupport.idle;
import static com.telvodor.android.JobsTestSupport.text;
import static com.telvodor.android.JobsTestSupport.up;
import static com.telvodor.android.TimeKeepingJobsTest.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import officeserver.OfficeServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs that talk to the office stand-in: Web Sync from its password and settings screens to its end,
 * the dispatch flags, the error report and the home-screen widget.
 */
@RunWith(RobolectricTestRunner.class)
public class WebSyncJobsTest {
	/**
	 * TemporaryFolder gives each test a new folder and deletes it afterwards. Every test therefore
	 * starts from the files setUp writes.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * The sandbox application, passed to the Globals helpers and sql().
	 */
	private Application app;
	/**
	 * Root folder the server serves. write() and read() resolve names against it, including the
	 * T1/ folder where uploads land.
	 */
	private File office;
	private OfficeServer server;
	/**
	 * Today as yyyy-MM-dd, built with Locale.US so the digits stay ASCII whatever the default
	 * locale is. It goes into the seed rows, file lines and picture names.
	 */
	private String today;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// the app's statics outlive a test in the sandbox: start as a fresh process would
		Globals.gOwner = "";
		Globals.fCurrentTech = "";
		// All dates in the seed data are today, so the work orders count as the day's list.
		today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
		office = tmp.newFolder("office");
		// Seed rows for the office database: technician T1 with its stored password, contact files
		// for customers C1 and C2, and work order 1001 scheduled today. C2's file has an empty
		// title, which a later test relies on.
		write("office-data.sql", "INSERT INTO service_technicians VALUES ('T1', 'SECRET', 'Y');\n"
				+ "INSERT INTO contact_files VALUES ('C1', 'att/', 'plan.txt', 'Site plan', 'Y'), ('C2', 'att/', 'map.txt', '', 'Y');\n"
				+ "INSERT INTO work_orders VALUES ('1001', '" + today + " 08:00:00', NULL, NULL);\n");
		// The contact_files rows give 'att/' as the path, so the attachments must sit in att under
		// the office folder.
		new File(office, "att").mkdir();
		write("att/plan.txt", "gate code 4711");
		write("att/map.txt", "map");
		// Settings line first, then OFFICEPATH, VERSION and a D line for workords, each ending in
		// \r\n.
		write("download_date.txt", settings() + "OFFICEPATH\tC:\\Office\r\nVERSION\t097901\r\nD\tworkords\t" + today + " 06:00:00\r\n");
		// Two orders for T1: 1001 for customer C1 at 08:00 and 1002 for customer C2 at 10:30.
		write("workords.txt", workOrder("1001", "Smith - Repair", "08:00", "C1") + workOrder("1002", "Jones - Install", "10:30", "C2"));
		write("parts.txt", "P100\tValve\tCAT\t12.50\tY\t12.50\t\t\t1\t\t0\t\t\t\t\tN\t1\t0\tN\t\t\t\t\r\n");
		write("crew.txt", "E1\tAnn Crew\t30\tN\tN\tY\tAnn\t\t\t\r\nE2\tBob Crew\t25\tN\tN\tY\tBob\t\t\t\r\n");
		// Port 0 is passed to start. Every later use reads server.port(), so no port number is
		// fixed in the test.
		server = OfficeServer.start(office, 0);
		Globals.setPreferenceString(app, "USER", "T1", "Options");
		Globals.setPreferenceString(app, "CurrentTech", "T1", "Options");
		Globals.setPreferenceString(app, "Server", "127.0.0.1", "IniFile");
		// Server2 holds "...". The settings test shows this is what four empty address boxes save.
		Globals.setPreferenceString(app, "Server2", "...", "IniFile");
		Globals.setPreferenceString(app, "Server3", "", "IniFile");
		Globals.setPreferenceString(app, "Port", String.valueOf(server.port()), "IniFile");
		// LastServer starts empty. The settings test shows a sync that succeeds stores the
		// answering address there.
		Globals.setPreferenceString(app, "LastServer", "", "IniFile");
	}

	@After
	public void tearDown() throws Exception {
		// Stops the server so the next test's server starts on a new folder.
		server.stop();
		// the next test's screens read the settings again
		Globals.gOwner = "";
		Globals.fCurrentTech = "";
	}

	@Test
	public void passwordScreenFromTheListRefusesAnEmptyPasswordAndAPausedWorkOrder() {
		WOList list = Robolectric.buildActivity(WOList.class).setup().get();
		// With tech and server already set, the list's Web Sync menu item goes to the password
		// screen.
		shadowOf(list).clickMenuItem(R.id.mnuWOListWebSync);
		Intent toPassword = shadowOf(list).getNextStartedActivity();
		assertEquals(WebSyncPassword.class.getName(), toPassword.getComponent().getClassName());
		WebSyncPassword password = Robolectric.buildActivity(WebSyncPassword.class, toPassword).setup().get();
		assertEquals("For Tech: T1", text(password, R.id.WebSyncPassword_TechLabel));

		((EditText) password.findViewById(R.id.WebSyncPassword_Password)).setText("   ");
		password.findViewById(R.id.WebSyncPassword_OK).performClick();
		assertDialog("No Password");
		assertNull(shadowOf(password).getNextStartedActivity());

		// A paused crew row blocks the sync even when a password is given. Up from the password
		// screen leads to the list.
		sql(app, "INSERT INTO CrewTime (wo_id, crew_id, pause_flag, tech_id) VALUES (1001, 'E1', 'P', 'T1')");
		((EditText) password.findViewById(R.id.WebSyncPassword_Password)).setText("secret");
		password.findViewById(R.id.WebSyncPassword_OK).performClick();
		assertDialog("Work Order Paused");
		assertNull(shadowOf(password).getNextStartedActivity());
		assertEquals(WOList.class.getName(), up(password).getComponent().getClassName());

		sql(app, "DELETE FROM CrewTime");
		// Once the paused row is gone, OK starts WebConnect.
		password.findViewById(R.id.WebSyncPassword_OK).performClick();
		Intent toSync = shadowOf(password).getNextStartedActivity();
		assertEquals(WebConnect.class.getName(), toSync.getComponent().getClassName());
		// The extra carries the password as the office stores it, not as typed in lower case.
		assertEquals("SECRET", toSync.getStringExtra("password"));
		password.findViewById(R.id.WebSyncPassword_Cancel).performClick();
		assertEquals(WOList.class.getName(), shadowOf(password).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void syncUploadsTheFieldWorkDownloadsTheOfficeDataAndReturnsToTheList() throws Exception {
		// A local J transaction that the sync must upload.
		sql(app, "INSERT INTO trans (transtype, Field1, Field2) VALUES ('J', '999', 'note from the field')");
		// E1 has an outdated name and GONE does not exist at the office. Both are checked after
		// OK, once crew.txt is applied.
		sql(app, "INSERT INTO Crew (employee_id, employee_description) VALUES ('E1', 'old name'), ('GONE', 'left')");
		sql(app, "INSERT INTO Contacts (peachtree_id) VALUES ('C1')");
		// a sync that broke off earlier left its upload file
		Files.write(new File(app.getFilesDir(), "upload.txt").toPath(), "1\tJ\t998\tearlier\t\t\t\t\t\t\t\t\t\r\n".getBytes(StandardCharsets.UTF_8));
		WebConnect sync = sync("secret");
		assertEquals("Completed Successfully\n\nPress OK to continue.", text(sync, R.id.WebConnect_TextView));
		String upload = read("T1/upload.txt");
		// The leftover lines come first, followed by the new J record for 999.
		assertTrue(upload, upload.startsWith("1\tJ\t998\tearlier\t"));
		assertTrue(upload, upload.contains("\tJ\t999\tnote from the field\t"));
		// UpdateDates.txt starts with A followed by the VERSION value from download_date.txt.
		assertTrue(read("T1/UpdateDates.txt").startsWith("A097901\n"));
		// Both lines of workords.txt became local work orders for T1.
		assertEquals(2, count("SELECT COUNT(*) FROM WorkOrders WHERE tech_id = 'T1'"));
		assertEquals(2, count("SELECT COUNT(*) FROM Employees"));
		// the office sent no contacts.txt: the contacts stay
		assertEquals(1, count("SELECT COUNT(*) FROM Contacts"));

		// the office's VERSION is this app's own: no update is fetched or installed
		assertNull(shadowOf(sync).getNextStartedActivity());
		// OK finishes the sync. The globals and Crew table are checked only after it.
		sync.findViewById(R.id.WebConnect_btnOK).performClick();
		Intent back = shadowOf(sync).getNextStartedActivity();
		assertEquals(WOList.class.getName(), back.getComponent().getClassName());
		// The company name and transmit flag come from the settings line.
		assertEquals("Company Inc", Globals.gsCompanyName);
		assertEquals("Y", Globals.gsTransmit);
		// After OK, E1 carries the name from crew.txt and GONE is gone: Crew holds what the office
		// sent.
		assertEquals(1, count("SELECT COUNT(*) FROM Crew WHERE employee_id = 'E1' AND employee_description = 'Ann Crew'"));
		assertEquals(0, count("SELECT COUNT(*) FROM Crew WHERE employee_id = 'GONE'"));
	}

	@Test
	public void wrongPasswordIsRefusedByTheOfficeAndLeadsBackToThePasswordScreen() throws Exception {
		WebConnect sync = sync("guess");
		// The office refuses the password, and the refusal is shown before anything is uploaded.
		assertEquals("Invalid Password", text(sync, R.id.WebConnect_TextView));
		assertFalse(new File(office, "T1/upload.txt").exists());
		sync.findViewById(R.id.WebConnect_btnOK).performClick();
		assertEquals(WebSyncPassword.class.getName(), shadowOf(sync).getNextStartedActivity().getComponent().getClassName());
		// a technician the office does not know
		Globals.setPreferenceString(app, "USER", "T9", "Options");
		Globals.gOwner = "";
		assertTrue(text(sync("secret"), R.id.WebConnect_TextView).startsWith("Error on retrieving password"));
		// no server set answers
		Globals.setPreferenceString(app, "Server", "...", "IniFile");
		Globals.setPreferenceString(app, "LastServer", "", "IniFile");
		sync = sync("secret");
		assertEquals("Error Connecting to the Server", text(sync, R.id.WebConnect_TextView));
		// After a connection error, OK also goes back to the password screen.
		sync.findViewById(R.id.WebConnect_btnOK).performClick();
		assertEquals(WebSyncPassword.class.getName(), shadowOf(sync).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void openTimeRecordIsTimedOutOnRequestBeforeTheUpload() throws Exception {
		sql(app, "INSERT INTO WorkOrders (work_order, datetime_scheduled, tech_id) VALUES ('1001', '" + today + " 08:00:00', 'T1')");
		// E1 is timed into 1001 with no timeout and not paused, which makes the sync stop and ask.
		sql(app, "INSERT INTO CrewTime (wo_id, crew_id, timein, pause_flag, tech_id) VALUES (1001, 'E1', '" + today + " 08:05:00', 'N', 'T1')");
		WebSyncPassword screen = Robolectric.buildActivity(WebSyncPassword.class).setup().get();
		((EditText) screen.findViewById(R.id.WebSyncPassword_Password)).setText("secret");
		screen.findViewById(R.id.WebSyncPassword_OK).performClick();
		// The sync is built by hand, not with sync(), so the prompt can be checked before it is
		// answered.
		WebConnect sync = Robolectric.buildActivity(WebConnect.class, shadowOf(screen).getNextStartedActivity()).setup().get();
		waitFor(() -> timeOutPrompt() != null);
		assertEquals("E1 is still timed in. Time out now?", shadowOf(timeOutPrompt()).getMessage().toString());
		// Accepting times the crew out before the upload is built.
		timeOutPrompt().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> text(sync, R.id.WebConnect_TextView).length() > 0);
		assertEquals("Completed Successfully\n\nPress OK to continue.", text(sync, R.id.WebConnect_TextView));
		String upload = read("T1/upload.txt");
		// The upload holds an S record timing E1 out (type O) and an S record with an empty crew
		// field and type S.
		assertTrue(upload, upload.contains("\tS\t1001\tE1\tO\t"));
		assertTrue(upload, upload.contains("\tS\t1001\t\tS\t"));
	}

	@Test
	public void syncSendsAssessmentPicturesAndPullsTheCustomersAttachments() throws Exception {
		// Picture names join order, S1, Q1 and the date with {~} and end in .jpg.
		String picture = "1001{~}S1{~}Q1{~}" + today.replace("-", "") + ".jpg";
		// An 8×8 image written as a real JPEG, so the file has content to send.
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB);
		javax.imageio.ImageIO.write(image, "jpg", new File(app.getFilesDir(), picture));
		// an older copy of the plan from an earlier sync, and a map the office sends without a title
		File attachment = new File(Globals.EXTERNAL_DIRECTORY + "C1", "plan.txt");
		attachment.getParentFile().mkdirs();
		Files.write(attachment.toPath(), "old code".getBytes(StandardCharsets.UTF_8));
		attachment.setLastModified(946684800000L);
		WebConnect sync = sync("secret");
		assertEquals("Completed Successfully\n\nPress OK to continue.", text(sync, R.id.WebConnect_TextView));
		// The picture reaches the office under T1/, and the local copy is deleted after sending.
		assertTrue(new File(office, "T1/" + picture).length() > 0);
		assertFalse(new File(app.getFilesDir(), picture).exists());
		// The old content was replaced by the office's file.
		assertEquals("gate code 4711", new String(Files.readAllBytes(attachment.toPath()), StandardCharsets.UTF_8));
		assertEquals("map", new String(Files.readAllBytes(new File(Globals.EXTERNAL_DIRECTORY + "C2", "map.txt").toPath()), StandardCharsets.UTF_8));
		// C1's file is recorded locally with its title. C2's map arrives but leaves no row; its
		// office row differs from C1's by the empty title.
		assertEquals(1, count("SELECT COUNT(*) FROM contact_files WHERE peachtree_id = 'C1' AND file_name = 'plan.txt' AND title = 'Site plan'"));
		assertEquals(0, count("SELECT COUNT(*) FROM contact_files WHERE peachtree_id = 'C2'"));
	}

	@Test
	public void deviceMarkedInactiveByTheOfficeLosesItsDatabase() throws Exception {
		// The settings are rewritten with OFFICEPATH set to INACTIVE instead of a path.
		write("download_date.txt", settings() + "OFFICEPATH\tINACTIVE\r\n");
		sql(app, "INSERT INTO WorkOrders (work_order, datetime_scheduled, tech_id) VALUES ('0999', '" + today + " 08:00:00', 'T1')");
		WebConnect sync = sync("secret");
		assertEquals("Error in Processing on the Server", text(sync, R.id.WebConnect_TextView));
		// The sync reports a server error, and the local work order inserted above is gone with
		// the rest of the database.
		assertEquals(0, count("SELECT COUNT(*) FROM WorkOrders"));
	}

	@Test
	public void settingsOnAFreshInstallPointTheSyncAtTheOffice() throws Exception {
		// Both preference files are cleared, so there is no tech or server.
		app.getSharedPreferences("IniFile", 0).edit().clear().commit();
		app.getSharedPreferences("Options", 0).edit().clear().commit();
		WOList list = Robolectric.buildActivity(WOList.class).setup().get();
		// With nothing set, the same menu item opens the settings screen instead of the password
		// screen.
		shadowOf(list).clickMenuItem(R.id.mnuWOListWebSync);
		WebSyncSetup setup = Robolectric.buildActivity(WebSyncSetup.class, shadowOf(list).getNextStartedActivity()).setup().get();
		((EditText) setup.findViewById(R.id.WebSyncSetup_etTechID)).setText("T1 ");
		int[] boxes = {R.id.WebSyncSetup_Server1_1, R.id.WebSyncSetup_Server1_2, R.id.WebSyncSetup_Server1_3, R.id.WebSyncSetup_Server1_4};
		String[] address = {"127", "0", "0", "1"};
		for (int i = 0; i < 4; i++) {
			((EditText) setup.findViewById(boxes[i])).setText(address[i]);
		}
		((EditText) setup.findViewById(R.id.WebSyncSetup_etPort)).setText(" " + server.port() + " ");
		setup.findViewById(R.id.WebSyncSetup_btnOK).performClick();
		// The four boxes are joined with dots. Server2's untouched boxes give "...".
		assertEquals("127.0.0.1", Globals.getPreferenceString(app, "Server", "IniFile"));
		assertEquals("...", Globals.getPreferenceString(app, "Server2", "IniFile"));
		assertEquals(String.valueOf(server.port()), Globals.getPreferenceString(app, "Port", "IniFile"));
		assertEquals("T1", Globals.getPreferenceString(app, "CurrentTech", "Options"));
		assertEquals(WOList.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Completed Successfully\n\nPress OK to continue.", text(sync("secret"), R.id.WebConnect_TextView));
		assertEquals("127.0.0.1", Globals.getPreferenceString(app, "LastServer", "IniFile"));

		// the password screen's menu opens the same settings and comes back to it
		WebSyncPassword password = Robolectric.buildActivity(WebSyncPassword.class).setup().get();
		shadowOf(password).clickMenuItem(R.id.mnuWebSyncSettings);
		setup = Robolectric.buildActivity(WebSyncSetup.class, shadowOf(password).getNextStartedActivity()).setup().get();
		assertEquals("127", text(setup, R.id.WebSyncSetup_Server1_1));
		// Saving the settings again clears LastServer. Because the screen came from the password
		// screen, it returns there, not to the list.
		setup.findViewById(R.id.WebSyncSetup_btnOK).performClick();
		assertEquals("", Globals.getPreferenceString(app, "LastServer", "IniFile"));
		assertEquals(WebSyncPassword.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void widgetOpensTheSettingsAndSendsTheBackupThroughTheThirdServer() throws Exception {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// One widget is created with the emergency layout, and its view is used to press its
		// buttons.
		View widget = widgets.getViewFor(widgets.createWidgets(HindSiteAppWidgetProvider.class, R.layout.emergency_widget, 1)[0]);
		widget.findViewById(R.id.emergency_btnSettings).performClick();
		Intent toSetup = shadowOf(app).getNextStartedActivity();
		assertEquals(WebSyncSetup.class.getName(), toSetup.getComponent().getClassName());
		WebSyncSetup setup = Robolectric.buildActivity(WebSyncSetup.class, toSetup).setup().get();
		// The first address boxes are emptied and the address goes in the name field. It is saved
		// as Server3.
		for (int box : new int[] {R.id.WebSyncSetup_Server1_1, R.id.WebSyncSetup_Server1_2, R.id.WebSyncSetup_Server1_3, R.id.WebSyncSetup_Server1_4}) {
			((EditText) setup.findViewById(box)).setText("");
		}
		((EditText) setup.findViewById(R.id.WebSyncSetup_etName)).setText("127.0.0.1");
		setup.findViewById(R.id.WebSyncSetup_btnOK).performClick();
		assertEquals("127.0.0.1", Globals.getPreferenceString(app, "Server3", "IniFile"));
		assertEquals(WOList.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());

		// A local backup file, which the complete button sends to the office unchanged.
		Files.write(new File(app.getFilesDir(), "Completebackup.txt").toPath(), "1\tJ\t1001\tnote\t\t\t\t\t\t\t\t\t\r\n".getBytes(StandardCharsets.UTF_8));
		widget.findViewById(R.id.emergency_btnComplete).performClick();
		idle();
		assertEquals("Completebackup.txt sent", ShadowToast.getTextOfLatestToast());
		// The office gets exactly the bytes that were written locally.
		assertEquals("1\tJ\t1001\tnote\t\t\t\t\t\t\t\t\t\r\n", read("T1/Completebackup.txt"));
		widget.findViewById(R.id.emergency_btnWorkOrders).performClick();
		idle();
		// The work orders button ends in the not-found toast, not a sent one.
		assertEquals("workords.txt not found", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void errorScreenSendsTheErrorRecordsToTheOffice() throws Exception {
		// a send that broke off earlier left its upload file
		Files.write(new File(app.getFilesDir(), "upload.txt").toPath(), "1\tJ\t1001\tearlier\t\t\t\t\t\t\t\t\t\r\n".getBytes(StandardCharsets.UTF_8));
		WebSyncPassword screen = Robolectric.buildActivity(WebSyncPassword.class).setup().get();
		// buildError starts the Error screen. The stack trace comes from a new Throwable made
		// here.
		ErrorHandlerHelper.buildError(screen, "WebSyncPassword", "Something broke", new Throwable().getStackTrace(), false);
		Intent toError = shadowOf(screen).getNextStartedActivity();
		assertEquals(Error.class.getName(), toError.getComponent().getClassName());
		Error error = Robolectric.buildActivity(Error.class, toError).setup().get();
		// no server set answers: the records wait for the next try
		Globals.setPreferenceString(app, "Server", "...", "IniFile");
		error.findViewById(R.id.Error_Send).performClick();
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Communication to your server was interupted."));
		assertFalse(error.isFinishing());
		Globals.setPreferenceString(app, "Server", "127.0.0.1", "IniFile");
		error.findViewById(R.id.Error_Send).performClick();
		waitFor(() -> "Successfully Sent Error".equals(ShadowToast.getTextOfLatestToast()));
		// A successful send finishes the screen.
		assertTrue(error.isFinishing());
		String upload = read("T1/upload.txt");
		assertTrue(upload, upload.startsWith("1\tJ\t1001\tearlier\t"));
		// The error record uses type } and carries the screen name and message joined by ~.
		assertTrue(upload, upload.contains("\t}\t"));
		assertTrue(upload, upload.contains("WebSyncPassword~Something broke"));
		// After the send the local upload file is deleted, so the leftover is not sent twice.
		assertFalse(new File(app.getFilesDir(), "upload.txt").exists());
	}

	@Test
	public void listAfterSyncOpensAWorkOrderWhoseDispatchFlagAndPartReachTheOffice() throws Exception {
		// a one-person crew (the single-tech option): Driving on the work order sends the D flag itself
		Globals.setPreferenceBoolean(app, "SINGLETECH", true, "Options");
		WebConnect first = sync("secret");
		first.findViewById(R.id.WebConnect_btnOK).performClick();
		WOList list = Robolectric.buildActivity(WOList.class, shadowOf(first).getNextStartedActivity()).setup().get();
		// The list fills its rows after the sync, so the wait polls until a ListView has rows.
		waitFor(() -> shownList(list) != null);
		ListView shown = shownList(list);
		assertEquals(2, shown.getAdapter().getCount());
		// Tapping row 0 stores 1001 as the current work order before the detail screen starts.
		shown.performItemClick(null, 0, 0);
		assertEquals("1001", Globals.getPreferenceString(list, "WORK_ORDER", "CurrentWorkOrder"));

		Intent toDetail = shadowOf(list).getNextStartedActivity();
		assertEquals(WODetail.class.getName(), toDetail.getComponent().getClassName());
		WODetail detail = Robolectric.buildActivity(WODetail.class, toDetail).setup().get();
		assertEquals("Driving", text(detail, R.id.WODetail_TimeIn));
		detail.findViewById(R.id.WODetail_TimeIn).performClick();
		// The flag reaches the office's work_orders row, so the wait polls the server's database.
		waitFor(() -> "D".equals(office("SELECT dispatch_flag FROM work_orders WHERE work_order = '1001'")));
		// a work order made in the field is not in work_orders: its flag goes to Dispatch_table (as a screen on it sends one)
		Globals.setPreferenceString(list, "WORK_ORDER", "F-3", "CurrentWorkOrder");
		// The service is built from what the sync stored: LastServer, Port and LastServiceID.
		new DatabaseWebService(list, Globals.getPreferenceString(list, "LastServer", "IniFile"), Globals.getPreferenceString(list, "Port", "IniFile"),
				Globals.getPreferenceString(list, "LastServiceID", "IniFile")).sendDispatchFlag(list, "A");
		waitFor(() -> "A".equals(office("SELECT dispatch_flag FROM Dispatch_table WHERE work_order = 'F-3' AND tech_id = 'T1'")));

		// a part added to the work order as the parts screen saves it, for the work order's asset
		sql(app, "INSERT INTO Materials (work_order, datetime_scheduled, part_id, part_desc, datetime_stamp, warranty_flag, price, po_number, quantity, "
				+ "previous_history, part_type, asset_ident, location) VALUES ('1001', '" + today + " 08:00:00', 'P100', 'Valve', '" + today
				+ " 09:00:00', 'N', 12.5, '', 2, 'N', 'N', '" + Globals.getPreferenceString(list, "ASSET_ID", "CurrentWorkOrder") + "', '')");
		assertEquals("Completed Successfully\n\nPress OK to continue.", text(sync("secret"), R.id.WebConnect_TextView));
		String upload = read("T1/upload.txt");
		// The next upload needs a P line for order 1001 and part P100 whose last field is 7.
		assertTrue(upload, java.util.regex.Pattern.compile("\tP\t1001\tP100\t[^\n]*\t7\n").matcher(upload).find());
	}

	@Test
	public void dispatchFlagIsSentOnlyWhileTheOfficeAsksForIt() throws Exception {
		// as a sync and the list leave the settings and the work order
		Globals.setPreferenceString(app, "WORK_ORDER", "1001", "CurrentWorkOrder");
		Globals.setPreferenceString(app, "DATETIME_SCHEDULED", today + " 08:00:00", "CurrentWorkOrder");
		// the flag's task runs at once
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		try {
			// Field 47's Y~N is replaced, first by N~N and then by N~Y. getDownloadData loads the
			// new settings before each send.
			for (String transmit : new String[] {"N~N", "N~Y"}) {
				Files.write(new File(app.getFilesDir(), "download_date.txt").toPath(), settings().replace("\tY~N\t", "\t" + transmit + "\t").getBytes(StandardCharsets.UTF_8));
				Globals.getDownloadData(app);
				new DatabaseWebService(app, "127.0.0.1", String.valueOf(server.port()), "WebDataAccess2005.asmx").sendDispatchFlag(app, "C");
				// With N~N nothing arrives and the flag stays null. With N~Y the C flag arrives.
				// The transmit value is the failure message.
				assertEquals(transmit, transmit.equals("N~N") ? null : "C", office("SELECT dispatch_flag FROM work_orders WHERE work_order = '1001'"));
			}
		} finally {
			// Restores the default executor even if an assertion failed, so other tests run their
			// tasks normally.
			ShadowPausedAsyncTask.overrideExecutor(null);
		}
	}

	/**
	 * Returns the first column of the first row from the server's database, or null when there is
	 * no row. SQLException is rethrown as AssertionError, so the method can be called inside
	 * waitFor's lambdas, which may not throw checked exceptions.
	 */
	private String office(String sql) {
		try (java.sql.Statement st = server.db().createStatement(); ResultSet rs = st.executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		} catch (java.sql.SQLException e) {
			throw new AssertionError(e);
		}
	}

	/** The list page on the screen once its work orders are in */
	private static ListView shownList(WOList list) {
		// Runs pending main-looper work first, so rows posted since the last call are in place.
		idle();
		// Breadth-first search from the decor view. It returns the first ListView whose adapter
		// has at least one row, or null, which lets waitFor retry.
		java.util.ArrayDeque<View> views = new java.util.ArrayDeque<View>();
		views.add(list.getWindow().getDecorView());
		while (!views.isEmpty()) {
			View v = views.poll();
			if (v instanceof ListView && ((ListView) v).getAdapter() != null && ((ListView) v).getAdapter().getCount() > 0) {
				return (ListView) v;
			} else if (v instanceof android.view.ViewGroup) {
				for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
					views.add(((android.view.ViewGroup) v).getChildAt(i));
				}
			}
		}
		return null;
	}

	/** Types the password on the sync screen, presses OK and runs the sync it starts to its end */
	private WebConnect sync(String password) {
		WebSyncPassword screen = Robolectric.buildActivity(WebSyncPassword.class).setup().get();
		((EditText) screen.findViewById(R.id.WebSyncPassword_Password)).setText(password);
		screen.findViewById(R.id.WebSyncPassword_OK).performClick();
		WebConnect sync = Robolectric.buildActivity(WebConnect.class, shadowOf(screen).getNextStartedActivity()).setup().get();
		// The sync either ends with text on the screen or stops at the still-timed-in prompt, so
		// the wait accepts both.
		waitFor(() -> text(sync, R.id.WebConnect_TextView).length() > 0 || timeOutPrompt() != null);
		if (timeOutPrompt() != null) {
			// Accepts the prompt, then waits again for the final text.
			timeOutPrompt().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			waitFor(() -> text(sync, R.id.WebConnect_TextView).length() > 0);
		}
		return sync;
	}

	/** The sync's prompt to time out a crew still timed in, while it is up */
	private static AlertDialog timeOutPrompt() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The latest dialog may be an earlier one already closed. Only a showing dialog titled
		// Still Timed In counts.
		return dialog != null && dialog.isShowing() && "Still Timed In".equals(String.valueOf(shadowOf(dialog).getTitle())) ? dialog : null;
	}

	/**
	 * Polls until the condition holds, with a 60-second limit. Each pass idles the main looper and
	 * sleeps 10 ms so server and task threads can progress. When the limit is passed it fails with
	 * "timed out".
	 */
	static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 60000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private static void assertDialog(String title) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		// Checks the title of the latest dialog, which must exist.
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		dialog.dismiss();
		// Dismisses and forgets the dialog so later latest-dialog lookups, such as timeOutPrompt,
		// do not find it.
		ShadowAlertDialog.reset();
	}

	private long count(String sql) {
		// Reads one number from the app's local database.
		return Globals.getSingleValueLong(app, sql);
	}

	private void write(String name, String text) throws Exception {
		Files.write(new File(office, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private String read(String name) throws Exception {
		// Reads what the server wrote, such as T1/upload.txt, as UTF-8.
		return new String(Files.readAllBytes(new File(office, name).toPath()), StandardCharsets.UTF_8);
	}

	/** The 63-field settings line of download_date.txt: dispatch flags on (Transmit), no mileage entry */
	private String settings() {
		// Field number and value pairs for downloadDateLine. The dispatch test swaps field 47's
		// Y~N for other transmit values.
		return downloadDateLine("0", today, "3", "Y~7", "4", "Company Inc", "45", "N~N", "47", "Y~N", "48", "N");
	}

	/** A workords.txt line (66 fields) for T1, scheduled today */
	private String workOrder(String wo, String title, String time, String customer) {
		// All 66 fields start empty, so the tab count stays fixed. For example, wo 1001 at 08:00
		// puts today plus " 08:00:00" in field 12, 08:00 in field 15, the customer in 43, the
		// title in 54 and T1 in 58. The fields are joined with tabs and the line ends with \r\n.
		String[] f = new String[66];
		Arrays.fill(f, "");
		f[0] = wo;
		f[9] = "SVC";
		f[12] = today + " " + time + ":00";
		f[15] = time;
		f[43] = customer;
		f[54] = title;
		f[58] = "T1";
		f[61] = "7";
		return String.join("\t", f) + "\r\n";
	}
}
