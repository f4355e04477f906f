/*
 * Edits the web sync settings: the tech id, two servers entered as four dot-separated fields each,
 * a name and a port. onCreate loads these from the "IniFile" preferences, falling back to defaults
 * for the first server and the port, and puts the keyboard on the first field that needs input. OK
 * writes every field back, joining each server's four fields with dots, clears LastServer, updates
 * the global tech id and returns to the screen named in the "from" extra.
 */
package com.telvodor.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

public class WebSyncSetup extends HSActivity {
	private final Context CONTEXT = this;
	private EditText etTechID;
	private EditText etServerIP1_1;
	private EditText etServerIP1_2;
	private EditText etServerIP1_3;
	private EditText etServerIP1_4;
	private EditText etServerIP2_1;
	private EditText etServerIP2_2;
	private EditText etServerIP2_3;
	private EditText etServerIP2_4;
	private EditText etName;
	private EditText etPort;
	private Button btnCancel;
	private Button btnOK;
	/**
	 * Only "WOList" and "WebSyncPassword" lead anywhere after OK; any other value leaves this
	 * screen open after saving.
	 */
	private String sFrom;
	private String sIP;
	private String sPort;

	private void getExtras(Intent intent) {
		sFrom = intent.getStringExtra("from");
	}
	
	/**
	 * Adds nothing to the superclass; Cancel goes through this method.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.websync_setup);
		Globals.validateData(CONTEXT);
		getExtras(getIntent());
		setupViews();
		// The tech id field is pre-filled only when a global owner is already set.
		if (!Globals.isNullOrEmpty(Globals.gOwner)) {
			etTechID.setText(Globals.gOwner);
		}
		// When no first server is stored, the fields are filled from the fallback address below.
		sIP = Globals.getPreferenceString(CONTEXT, "Server", "IniFile");
		if (Globals.isNullOrEmpty(sIP)) {
			sIP = "192.168.1.1";
		}
		sPort = Globals.getPreferenceString(CONTEXT, "Port", "IniFile");
		if (Globals.isNullOrEmpty(sPort)) {
			sPort = "2875";
		}
		etPort.setText(sPort);
		etName.setText("");
		// A limit of -1 keeps trailing empty parts, so "10.1.2." gives four parts with an empty
		// last one. Only the first four parts fill fields; with fewer, such as "10.1", the
		// remaining fields are left untouched.
		String[] sTempIP = sIP.split("\\.", -1);
		int nArrayElements = sTempIP.length;
		for (int i = 0; i < nArrayElements; ++i) {
			switch (i) {
			case 0: etServerIP1_1.setText(Globals.ifNullMakeEmpty(sTempIP[i]));
					break;
			case 1: etServerIP1_2.setText(Globals.ifNullMakeEmpty(sTempIP[i]));
					break;
			case 2: etServerIP1_3.setText(Globals.ifNullMakeEmpty(sTempIP[i]));
					break;
			case 3: etServerIP1_4.setText(Globals.ifNullMakeEmpty(sTempIP[i]));
					break;
			}
		}
		// The second server has no default, so its fields stay as laid out when nothing is stored.
		sIP = Globals.getPreferenceString(CONTEXT, "Server2", "IniFile");
		if (!Globals.isNullOrEmpty(sIP)) {
			sTempIP = sIP.split("\\.", -1);
			nArrayElements = sTempIP.length;
			for (int i = 0; i < nArrayElements; ++i) {
				switch (i) {
				case 0: etServerIP2_1.setText(Globals.ifNullMakeEmpty(sTempIP[i]));
						break;
				case 1: etServerIP2_2.setText(Globals.ifNullMakeEmpty(sTempIP[i]));
						break;
				case 2: etServerIP2_3.setText(Globals.ifNullMakeEmpty(sTempIP[i]));
						break;
				case 3: etServerIP2_4.setText(Globals.ifNullMakeEmpty(sTempIP[i]));
						break;
				}
			}
		}
		// Overwrites the empty text set above with the stored Server3 value.
		etName.setText(Globals.getPreferenceString(CONTEXT, "Server3", "IniFile"));
		// Focus goes to the tech id when it is blank, otherwise to the first server field. The
		// keyboard is requested through a 200 ms postDelayed rather than directly, so the request
		// comes after the view has been attached.
		if (Globals.isNullOrEmpty(etTechID.getText().toString())) {
			etTechID.requestFocus();
			etTechID.postDelayed(new Runnable() {
				public void run() {
					InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					keyboard.showSoftInput(etTechID, 0);
				}
			},200);
		} else {
			etServerIP1_1.requestFocus();
			etServerIP1_1.postDelayed(new Runnable() {
				public void run() {
					InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					keyboard.showSoftInput(etServerIP1_1, 0);
				}
			},200);
		}
	}

	private void setupViews() {
		etTechID = (EditText) findViewById(R.id.WebSyncSetup_etTechID);
		etServerIP1_1 = (EditText) findViewById(R.id.WebSyncSetup_Server1_1);
		etServerIP1_2 = (EditText) findViewById(R.id.WebSyncSetup_Server1_2);
		etServerIP1_3 = (EditText) findViewById(R.id.WebSyncSetup_Server1_3);
		etServerIP1_4 = (EditText) findViewById(R.id.WebSyncSetup_Server1_4);
		etServerIP2_1 = (EditText) findViewById(R.id.WebSyncSetup_Server2_1);
		etServerIP2_2 = (EditText) findViewById(R.id.WebSyncSetup_Server2_2);
		etServerIP2_3 = (EditText) findViewById(R.id.WebSyncSetup_Server2_3);
		etServerIP2_4 = (EditText) findViewById(R.id.WebSyncSetup_Server2_4);
		etName = (EditText) findViewById(R.id.WebSyncSetup_etName);
		etPort = (EditText) findViewById(R.id.WebSyncSetup_etPort);
		btnCancel = (Button) findViewById(R.id.WebSyncSetup_btnCancel);
		btnOK = (Button) findViewById(R.id.WebSyncSetup_btnOK);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		btnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The trimmed tech id is assigned to both globals and saved as CurrentTech, while
				// USER receives the untrimmed text.
				Globals.fCurrentTech = Globals.gOwner = Globals.ifNullMakeEmpty(etTechID.getText().toString().trim());
				Globals.setPreferenceString(CONTEXT, "CurrentTech", Globals.fCurrentTech, "Options");
				Globals.setPreferenceString(CONTEXT, "USER", etTechID.getText().toString(), "Options");
				Globals.setPreferenceString(CONTEXT, "Server", etServerIP1_1.getText().toString().trim() + "." + etServerIP1_2.getText().toString().trim() 
																															 + "." + etServerIP1_3.getText().toString().trim()
																															 + "." + etServerIP1_4.getText().toString().trim(), "IniFile");
				Globals.setPreferenceString(CONTEXT, "Server2", etServerIP2_1.getText().toString().trim() + "." + etServerIP2_2.getText().toString().trim() 
						 																													 + "." + etServerIP2_3.getText().toString().trim()
						 																													 + "." + etServerIP2_4.getText().toString().trim(), "IniFile");
				Globals.setPreferenceString(CONTEXT, "Server3", etName.getText().toString().trim(), "IniFile");
				Globals.setPreferenceString(CONTEXT, "Port", etPort.getText().toString().trim(), "IniFile");
				// LastServer is reset to empty each time the settings are saved.
				Globals.setPreferenceString(CONTEXT, "LastServer", "", "IniFile");
				// Goes back to the calling screen with CLEAR_TOP and SINGLE_TOP, so its existing
				// instance is reused.
				if (sFrom.equals("WOList")) {
					Intent i = new Intent(CONTEXT, WOList.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(i);
				} else if (sFrom.equals("WebSyncPassword")) {
					Intent i = new Intent(CONTEXT, WebSyncPassword.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(i);
				}
			}
		});
	}
}
