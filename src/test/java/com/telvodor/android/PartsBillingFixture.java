package com.telvodor.android;

import static com.telvodor.android.JobsTestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.stream.Stream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import printer.PrinterListener;

/**
 * The state a sync and the work-order list leave behind for the parts, estimate and close-out
 * screens, and the user's moves through those screens.
 */
final class PartsBillingFixture {
	static final String WO = "10452";
	static final String SCHEDULED = "2026-12-17 08:00:00";

	private PartsBillingFixture() {
	}

	/**
	 * download_date.txt as the sync writes it (63 tab-separated fields), with the given fields set
	 * by index, and the technician in Options; Globals reloads both.
	 */
	static void download(String... fields) throws Exception {
		writeDownloadDate(Stream.concat(Stream.of("0", "12/17/2026", "1", "7", "2", "1", "3", "U~TX", "4", "Acme Field Service",
				"7", "Springfield", "8", "IL", "9", "62701", "11", "Y", "38", "Y", "45", "N~N", "46", "N", "47", "N~N", "48", "N",
				"49", "N", "52", "N", "53", "N"), Stream.of(fields)).toArray(String[]::new));
		app().getSharedPreferences("Options", Context.MODE_PRIVATE).edit().putString("USER", "T1").commit();
		// AsyncTasks (Billing, printing) run their background part at once, as on a free worker.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Globals.gOwner = null;
		Globals.gsUSLawnsLMR = "";
		Globals.validateData(app());
	}

	/**
	 * The sync's download_date.txt and the technician in Options (download), and the work order
	 * opened from the list: its row and the CurrentWorkOrder preferences the list writes.
	 */
	static void syncedAndOpened(String... fields) throws Exception {
		download(fields);
		insert("WorkOrders", "work_order", WO, "datetime_scheduled", SCHEDULED, "service_id", "SVC",
				"peachtree_id", "C100", "first_name", "Ann", "last_name", "Lee", "status", "T");
		insert("Services", "service_id", "SVC", "service_desc", "Repair call", "rate", "60", "ShowDollars", "Y",
				"schedule_type", "S", "fixed_rate_flag", "N", "BillParts", "Y");
		cwo().putString("WORK_ORDER", WO).putString("DATETIME_SCHEDULED", SCHEDULED).putString("SERVICE_ID", "SVC")
				.putString("CUST_ID", "C100").putString("FIRST_NAME", "Ann").putString("LAST_NAME", "Lee")
				.putString("WO_STATUS", "T").putString("ASSET_ID", "0").putString("PART_DISCOUNT", "")
				.putString("LABOR_DISCOUNT", "").putString("TAX_FLAG", "").putString("PRICE_LEVEL", "")
				.putString("N", "N").commit();
	}

	static SharedPreferences.Editor cwo() {
		return app().getSharedPreferences("CurrentWorkOrder", Context.MODE_PRIVATE).edit();
	}

	static String backup() throws Exception {
		File f = new File(app().getFilesDir(), "transbackup.txt");
		return f.exists() ? Files.readString(f.toPath()) : "";
	}

	static <T extends Activity> T start(Class<T> cls, String... extras) {
		Intent i = new Intent();
		for (int k = 0; k < extras.length; k += 2) {
			i.putExtra(extras[k], extras[k + 1]);
		}
		return JobsTestSupport.start(cls, i);
	}

	/** The screen the app started last, started as the system would start it. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T follow(Class<T> cls) {
		Intent next = nextStarted();
		if (next == null || !cls.getName().equals(next.getComponent().getClassName())) {
			throw new AssertionError("expected " + cls.getSimpleName() + ", started " + next);
		}
		return JobsTestSupport.start(cls, next);
	}

	/** Taps a row of a list the way a finger does: the row view is laid out first. */
	static void tapRow(ListView lv, int position) {
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
		lv.layout(0, 0, 480, 2000);
		View row = lv.getChildAt(position - lv.getFirstVisiblePosition());
		lv.performItemClick(row, position, lv.getItemIdAtPosition(position));
		idle();
	}

	/** Taps row position of the parts category list and gives the screen it started. */
	static <T extends Activity> T tapCategory(PartsCategory screen, int position, Class<T> opened) {
		tapRow((ListView) screen.findViewById(R.id.PartsCategory_ListView), position);
		return follow(opened);
	}

	static String pdfText(File pdf) throws Exception {
		try (PDDocument doc = Loader.loadPDF(pdf)) {
			return new PDFTextStripper().getText(doc);
		}
	}

	/**
	 * Runs the print screen the PDF was handed to, set to the network printer at 127.0.0.1, and
	 * checks that the printer stand-in received raster data.
	 */
	static void assertRasterPrinted(Intent print) throws Exception {
		PrinterSettings screen = JobsTestSupport.start(PrinterSettings.class, print);
		type(screen, R.id.PrinterSettings_etIP, "127.0.0.1");
		File received = File.createTempFile("printer", ".bin");
		PrinterListener printer = listen(received);
		try {
			click(screen, R.id.PrinterSettings_btnPrint);
		} finally {
			printer.close();
		}
		byte[] data = Files.readAllBytes(received.toPath());
		received.delete();
		if (data.length < 1000) {
			throw new AssertionError("printer received " + data.length + " bytes; status: "
					+ text(screen, R.id.PrinterSettings_tvStatus));
		}
		// raster lines: the 'g' command, with the page's black text among white dots
		int lines = 0;
		boolean ink = false;
		for (int i = 0; i + 3 < data.length; i++) {
			if (data[i] == 'g' && data[i + 1] == 0) {
				lines++;
				int n = data[i + 2] & 0xff;
				for (int k = 0; k < n && i + 3 + k < data.length; k++) {
					ink |= data[i + 3 + k] != 0;
				}
			}
		}
		if (lines < 100 || !ink) {
			throw new AssertionError("no raster page among " + data.length + " bytes");
		}
	}

	/** The printer stand-in on 127.0.0.1:9100; another run on this machine may hold the port a while. */
	private static PrinterListener listen(File received) throws Exception {
		for (int tries = 0;; tries++) {
			try {
				return new PrinterListener(received.getPath());
			} catch (java.net.BindException e) {
				if (tries == 600) {
					throw e;
				}
				Thread.sleep(200);
			}
		}
	}
}
