/*
 * Collects the web sync password and opens WebConnect with it. The OK button refuses while any
 * CrewTime row has pause_flag 'P', and it also refuses when the password is blank. The options
 * menu opens WebSyncSetup and tells it to return here. Back and Cancel both finish this screen and
 * bring the work order list to the front.
 */
package com.telvodor.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

public class WebSyncPassword extends HSActivityActionBar {
	private final Context CONTEXT = this;
	private TextView tvTechLabel;
	private EditText etPassword;
	private CheckBox cbShowPassword;
	private Button btnOK, btnCancel;
	private ActionBar actionBar;
	
	@Override
	public void onBackPressed() {
		// Finishes this activity and then starts WOList with CLEAR_TOP and SINGLE_TOP, so an
		// existing WOList instance is reused and the activities above it are cleared.
		super.onBackPressed();
		Intent i = new Intent(CONTEXT, WOList.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.websyncpassword);
		setTitle("Web Sync");
		Globals.validateData(CONTEXT);
		setupViews();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.web_settings, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean onOptionsItemSelected;
		int itemId = item.getItemId();
		// Both branches pass the item to the superclass; only the settings item also starts the
		// setup screen.
		if (itemId == R.id.mnuWebSyncSettings) {
			Intent i = new Intent(CONTEXT, WebSyncSetup.class);
			// The "from" value makes WebSyncSetup return to this screen when OK is pressed there.
			i.putExtra("from", "WebSyncPassword");
			startActivity(i);
			onOptionsItemSelected = super.onOptionsItemSelected(item);
		} else {
			onOptionsItemSelected = super.onOptionsItemSelected(item);
		}
		return onOptionsItemSelected;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set in onResume rather than onCreate so that a tech id changed in WebSyncSetup shows up
		// on return.
		tvTechLabel.setText("For Tech: " + Globals.gOwner);
	}

	private void setupViews() {
		tvTechLabel = (TextView) findViewById(R.id.WebSyncPassword_TechLabel);
		etPassword = (EditText) findViewById(R.id.WebSyncPassword_Password);
		cbShowPassword = (CheckBox) findViewById(R.id.WebSyncPassword_ShowCharacters);
		btnOK = (Button) findViewById(R.id.WebSyncPassword_OK);
		btnCancel = (Button) findViewById(R.id.WebSyncPassword_Cancel);
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		cbShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// A null transformation shows the characters as plain text. Changing the method
				// resets the caret, so it is moved back to the end whenever the field has text.
				etPassword.setTransformationMethod(isChecked ? null : new PasswordTransformationMethod());
				if (etPassword.length() != 0) {
					etPassword.setSelection(etPassword.getText().length());
				}
			}
		});
		btnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Paused work orders block the sync; the count must be zero before the password is
				// even checked.
				if (Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM CrewTime WHERE pause_flag = 'P'") > 0) {
					new AlertDialog.Builder(CONTEXT).setTitle("Work Order Paused").setMessage(getString(R.string.pausedWorkOrdersWarning))
					.setPositiveButton(android.R.string.ok, null).show();
				} else {
					// The text is trimmed first, so a password made only of spaces counts as
					// missing.
					if (Globals.isNullOrEmpty(etPassword.getText().toString().trim())) {
						new AlertDialog.Builder(CONTEXT).setTitle("No Password").setMessage(getString(R.string.noPasswordWarning))
						.setPositiveButton(android.R.string.ok, null).show();
					} else {
						Intent i = new Intent(CONTEXT, WebConnect.class);
						// The password is sent trimmed and upper-cased, for example " abc1 "
						// becomes "ABC1".
						i.putExtra("password", etPassword.getText().toString().trim().toUpperCase());
						startActivity(i);
					}
				}
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancel behaves exactly like the back key.
				WebSyncPassword.this.onBackPressed();
			}
		});
	}
}
