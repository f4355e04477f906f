/*
 * Sets up a label printer and prints one PDF on it. onCreate reads the PDF path from the intent,
 * fills the model and paper spinners from the SDK enums and loads the last settings from the
 * IniFile preferences. Print builds a PrinterInfo from the form, saves it back and starts
 * PrintTask, which prints off the main thread. The task sends progress through mHandler and ends
 * with the battery level or the error code in tvStatus. Print stays disabled while a job runs.
 */
package com.telvodor.android;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.obvovan.ptouch.sdk.Printer;
import com.obvovan.ptouch.sdk.PrinterInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Label printer set-up and print: WOTotal and EstimateList open it with the PDF to print in the
 * extra "path" (a file Uri). The settings are kept in the IniFile preferences.
 */
public class PrinterSettings extends HSActivity {
	private final Context CONTEXT = this;
	private static final int MSG_PRINT = 1;
	private Spinner spModel;
	private RadioButton rbNet;
	private RadioButton rbBluetooth;
	private EditText etIP;
	private EditText etMAC;
	private Spinner spPaper;
	private CheckBox cbLandscape;
	private EditText etCopies;
	private TextView tvStatus;
	private Button btnCancel;
	private Button btnPrint;
	private String sPath;

	private void getExtras(Intent intent) {
		Uri uri = intent.getParcelableExtra("path");
		sPath = uri == null ? null : uri.getPath();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.printer_settings);
		setTitle(R.string.printer_settings_title);
		getExtras(getIntent());
		setupViews();
		loadSettings();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Opened again (CLEAR_TOP) with another PDF.
		super.onNewIntent(intent);
		setIntent(intent);
		// Only the path changes here; the form keeps what is shown.
		getExtras(intent);
	}

	private void setupViews() {
		spModel = (Spinner) findViewById(R.id.PrinterSettings_spModel);
		rbNet = (RadioButton) findViewById(R.id.PrinterSettings_rbNet);
		rbBluetooth = (RadioButton) findViewById(R.id.PrinterSettings_rbBluetooth);
		etIP = (EditText) findViewById(R.id.PrinterSettings_etIP);
		etMAC = (EditText) findViewById(R.id.PrinterSettings_etMAC);
		spPaper = (Spinner) findViewById(R.id.PrinterSettings_spPaper);
		cbLandscape = (CheckBox) findViewById(R.id.PrinterSettings_cbLandscape);
		etCopies = (EditText) findViewById(R.id.PrinterSettings_etCopies);
		tvStatus = (TextView) findViewById(R.id.PrinterSettings_tvStatus);
		btnCancel = (Button) findViewById(R.id.PrinterSettings_btnCancel);
		btnPrint = (Button) findViewById(R.id.PrinterSettings_btnPrint);

		// Items are added in values() order, so a spinner position equals the enum ordinal;
		// loadSettings and getPrinterInfo both depend on that.
		spModel.setAdapter(namesAdapter(PrinterInfo.Model.values()));
		spPaper.setAdapter(namesAdapter(PrinterInfo.PaperSize.values()));

		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		btnPrint.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (sPath == null) {
					tvStatus.setText(R.string.printer_no_file);
					return;
				}
				PrinterInfo info = getPrinterInfo();
				saveSettings(info);
				btnPrint.setEnabled(false);
				tvStatus.setText(R.string.printer_printing);
				new PrintTask(info, sPath).execute();
			}
		});
	}

	/* Spinner items: the enum names, "RJ_4030" shown as "RJ-4030". */
	private ArrayAdapter<String> namesAdapter(Enum<?>[] values) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(CONTEXT, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		for (Enum<?> value : values) {
			adapter.add(value.name().replace('_', '-'));
		}
		return adapter;
	}

	private void loadSettings() {
		SharedPreferences sp = getSharedPreferences("IniFile", MODE_PRIVATE);
		// A stored name that is not a constant of the enum makes valueOf throw
		// IllegalArgumentException.
		spModel.setSelection(PrinterInfo.Model.valueOf(sp.getString("PrinterModel", PrinterInfo.Model.RJ_4030.name())).ordinal());
		// Any stored port other than BLUETOOTH, or none at all, selects the network option.
		boolean bluetooth = PrinterInfo.Port.BLUETOOTH.name().equals(sp.getString("PrinterPort", PrinterInfo.Port.NET.name()));
		rbBluetooth.setChecked(bluetooth);
		rbNet.setChecked(!bluetooth);
		etIP.setText(sp.getString("PrinterIP", ""));
		etMAC.setText(sp.getString("PrinterMAC", ""));
		spPaper.setSelection(PrinterInfo.PaperSize.valueOf(sp.getString("PrinterPaper", PrinterInfo.PaperSize.LETTER.name())).ordinal());
		cbLandscape.setChecked(sp.getBoolean("PrinterLandscape", false));
		etCopies.setText(String.valueOf(sp.getInt("PrinterCopies", 1)));
	}

	private void saveSettings(PrinterInfo info) {
		SharedPreferences.Editor editor = getSharedPreferences("IniFile", MODE_PRIVATE).edit();
		editor.putString("PrinterModel", info.printerModel.name());
		editor.putString("PrinterPort", info.port.name());
		editor.putString("PrinterIP", info.ipAddress);
		editor.putString("PrinterMAC", info.macAddress);
		editor.putString("PrinterPaper", info.paperSize.name());
		editor.putBoolean("PrinterLandscape", info.orientation == PrinterInfo.Orientation.LANDSCAPE);
		editor.putInt("PrinterCopies", info.numberOfCopies);
		// commit writes synchronously, so the settings are stored before the print starts.
		editor.commit();
	}

	private int getCopies() {
		try {
			// Blank, non-numeric or overflowing input gives 1, and so does a count below 1: "0"
			// gives 1, " 3 " gives 3, "abc" gives 1.
			return Math.max(1, Integer.parseInt(etCopies.getText().toString().trim()));
		} catch (NumberFormatException e) {
			return 1;
		}
	}

	private PrinterInfo getPrinterInfo() {
		PrinterInfo info = new PrinterInfo();
		info.printerModel = PrinterInfo.Model.values()[spModel.getSelectedItemPosition()];
		info.port = rbBluetooth.isChecked() ? PrinterInfo.Port.BLUETOOTH : PrinterInfo.Port.NET;
		info.ipAddress = etIP.getText().toString().trim();
		info.macAddress = etMAC.getText().toString().trim().toUpperCase();
		info.paperSize = PrinterInfo.PaperSize.values()[spPaper.getSelectedItemPosition()];
		info.orientation = cbLandscape.isChecked() ? PrinterInfo.Orientation.LANDSCAPE : PrinterInfo.Orientation.PORTRAIT;
		info.numberOfCopies = getCopies();
		return info;
	}

	/**
	 * The RJ roll's paper information, read by the library before every RJ print: the app's copy
	 * is put in place where none is there yet.
	 */
	private void installPaperInfo() {
		File file = new File(Environment.getExternalStorageDirectory(), "com.obvovan.ptouch.sdk/CustomizePaper_RJ.bin");
		if (file.exists()) {
			return;
		}
		// The SDK folder may not exist yet on a new device.
		file.getParentFile().mkdirs();
		InputStream in = null;
		OutputStream out = null;
		try {
			in = getResources().openRawResource(R.raw.customizepaper_rj);
			out = new FileOutputStream(file);
			byte[] buffer = new byte[64];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			// After a successful close, out is set to null so the finally block can tell that the
			// copy finished.
			out.close();
			out = null;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// out is still set only if the copy failed, so the partial file is deleted; otherwise
			// exists() would keep a truncated file on the next print.
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				file.delete();
			}
		}
	}

	// The library's progress messages, shown while the job runs.
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_PRINT) {
				// The SDK passes its status in obj; String.valueOf shows "null" when obj is
				// missing.
				tvStatus.setText(String.valueOf(msg.obj));
			}
		}
	};

	/**
	 * The settings and path are captured when Print is clicked, so edits made during the job do
	 * not affect it.
	 */
	private class PrintTask extends AsyncTask<Void, Void, PrinterInfo.ErrorCode> {
		private final PrinterInfo info;
		private final String path;
		private int battery;

		PrintTask(PrinterInfo info, String path) {
			this.info = info;
			this.path = path;
		}

		@Override
		protected PrinterInfo.ErrorCode doInBackground(Void... params) {
			// Runs on the worker thread because it may copy a file.
			installPaperInfo();
			Printer printer = new Printer();
			printer.setPrinterInfo(info);
			if (info.port == PrinterInfo.Port.BLUETOOTH) {
				// Only a Bluetooth job needs the adapter; a network job uses info.ipAddress.
				printer.setBluetooth(BluetoothAdapter.getDefaultAdapter());
			}
			printer.setMessageHandle(mHandler, MSG_PRINT);
			PrinterInfo.ErrorCode result = printer.printPDF(path);
			// Read after the job so that the success message can report it.
			battery = printer.getBatteryLevel();
			return result;
		}

		@Override
		protected void onPostExecute(PrinterInfo.ErrorCode result) {
			// Runs on the main thread after either outcome, so Print becomes usable again even if
			// the job failed.
			btnPrint.setEnabled(true);
			if (result == PrinterInfo.ErrorCode.ERROR_NONE) {
				tvStatus.setText(getString(R.string.printer_done, battery));
			} else {
				tvStatus.setText(getString(R.string.printer_failed, result.name()));
			}
		}
	}
}
