/*
 * Runs a web sync through a WebFunctions task and shows its progress in a non-cancelable,
 * indeterminate dialog and a message view. The task and two output strings are kept in a
 * SaveConfigurations object that survives configuration changes: it is detached when handed over
 * and reattached, with its last messages restored, when the activity is recreated. When the user
 * presses OK or back, the exact message text decides where to go: on a connection or password
 * error the password screen is reopened; otherwise download data may be fetched, the Crew table is
 * checked against Employees, today's date is stored as the selected date and the work order list
 * opens.
 */
package com.telvodor.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class WebConnect extends HSActivity {
	/**
	 * Lets the anonymous listeners below reach the activity as a Context.
	 */
	private final Context CONTEXT = this;
	private ProgressDialog dialog;
	private TextView tvMessage;
	private Button btnOK;
	private SaveConfigurations saveConfigs = null;
	/**
	 * Holds the "password" extra, which WebSyncPassword supplies trimmed and upper-cased.
	 */
	public String m_pwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webconnect);
		Globals.validateData(CONTEXT);
		getExtras(getIntent());
		setupViews();
		dialog = new ProgressDialog(this);
		dialog.setIndeterminate(true);
		dialog.setTitle("Web Sync");
		dialog.setCancelable(false);
		// Returns whatever onRetainNonConfigurationInstance handed over before a recreation, or
		// null on a fresh launch, which is when a new task with empty output strings is started.
		saveConfigs = (SaveConfigurations) getLastNonConfigurationInstance();
		if (saveConfigs == null) {
			saveConfigs = new SaveConfigurations("", "", new WebFunctions(this));
			saveConfigs.webFunctions.execute();
		} else {
			// Reconnects the surviving task to this new activity and restores the text it last
			// showed.
			saveConfigs.webFunctions.attach(this);
			tvMessage.setText(saveConfigs.webFunctions.sMessage);
			dialog.setMessage(saveConfigs.webFunctions.sLastDialogMessage);
		}
		// The dialog is shown again only while the task has not finished, so a rotation after
		// completion does not bring it back.
		if (!saveConfigs.webFunctions.bFinished) {
			dialog.show();
		}
		// If the task was showing its dialog when the old activity went away, it is shown again
		// using the output strings saved through saveConfigurations.
		if (saveConfigs.webFunctions.bDisplayingDialog) {
			saveConfigs.webFunctions.displayNotTimedOutDialog(saveConfigs.outData0, saveConfigs.outData1);
		}
	}

	private void getExtras(Intent intent) {
		m_pwd = intent.getStringExtra("password");
	}
	
	private void setupViews() {
		tvMessage = (TextView) findViewById(R.id.WebConnect_TextView);
		btnOK = (Button) findViewById(R.id.WebConnect_btnOK);
		btnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Copies the global snow-event flag into the SNOWEVENT preference under "Options"
				// before leaving.
				if (Globals.gbSnowEvent) {
					Globals.setPreferenceBoolean(CONTEXT, "SNOWEVENT", true, "Options");
				} else {
					Globals.setPreferenceBoolean(CONTEXT, "SNOWEVENT", false, "Options");
				}
				// Sends OK through onBackPressed so that the button and the back key share the
				// same routing.
				WebConnect.this.onBackPressed();
			}
		});
	}

	public void updateDialog(String message) {
		dialog.setMessage(message);
	}
	
	public void updateTextView(String message) {
		tvMessage.setText(message);
	}
	
	/**
	 * The dialog is only hidden here; it is dismissed in onDestroy.
	 */
	public void taskFinished() {
		dialog.hide();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// The task is detached before the holder is handed on, and the next onCreate reattaches
		// it.
		saveConfigs.webFunctions.detach();
		return saveConfigs;
	}
	
	/**
	 * Keeps the task's two output strings in the retained holder so the dialog can be rebuilt with
	 * them after a recreation.
	 */
	public void saveConfigurations(String aOutData0, String aOutData1) {
		try {
			saveConfigs.outData0 = aOutData0;
			saveConfigs.outData1 = aOutData1;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private class SaveConfigurations {
		public String outData0;
		public String outData1;
		public WebFunctions webFunctions;
		
		public SaveConfigurations(String sOutData0, String sOutData1, WebFunctions aWebFunctions) {
			outData0 = sOutData0;
			outData1 = sOutData1;
			webFunctions = aWebFunctions;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		dialog.dismiss();
	}
	
	@Override
	public void onBackPressed() {
		// Routing depends on these exact message strings; if the text shown in tvMessage changes,
		// errors will be routed like a successful sync.
		if (tvMessage.getText().toString().equals("Error Connecting to the Server") || tvMessage.getText().toString().equals("Invalid Password")) {
			Intent i = new Intent(CONTEXT, WebSyncPassword.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
		} else {
			// Download data is fetched only when the button's text equals the ok string resource.
			if (btnOK.getText().equals(getString(R.string.ok))) {
				Globals.getDownloadData(CONTEXT);
			}
			validateCrewList();
			// Stores today's date, parsed back from the current date string, in milliseconds as
			// the selected date under "CurrentWorkOrder".
			Globals.setPreferenceLong(CONTEXT, "G_SELECTED_DATE", Globals.parseDate(Globals.getCurrentDateTime(false, false)).getTime(), "CurrentWorkOrder");
			Intent i = new Intent(CONTEXT, WOList.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			i.putExtra("from", "WebConnect");
			startActivity(i);
		}
	}
	
	/**
	 * Makes two passes over Crew. The first deletes rows whose employee_id has no match in
	 * Employees. The second copies each matching employee_description from Employees into Crew.
	 * Each pass runs in its own transaction. Exceptions are printed and swallowed, and the finally
	 * block ends any transaction still open.
	 */
	private void validateCrewList() {
		SQLiteDatabase db = new DBHelper(CONTEXT).getWritableDatabase();
		Cursor cursor = null;
		try {
			StringBuilder sSQL = new StringBuilder();
			sSQL.append("SELECT employee_id FROM Crew WHERE employee_id NOT IN (SELECT employee_id FROM Employees);");
			cursor = db.rawQuery(sSQL.toString(), null);
			// moveToFirst is false when no orphaned rows exist, and then no transaction is begun.
			if (cursor.moveToFirst()) {
				db.beginTransaction();
				while (!cursor.isAfterLast()) {
					sSQL.setLength(0);
					sSQL.append("DELETE FROM Crew WHERE employee_id = " + Globals.addQuotes(cursor.getString(cursor.getColumnIndex("employee_id"))));
					db.execSQL(sSQL.toString());
					cursor.moveToNext();
				}
				db.setTransactionSuccessful();
				db.endTransaction();
			}
			// Closes the first cursor before the same variable is reused for the second query.
			if (!(cursor == null) && !cursor.isClosed()) {
				cursor.close();
			}
			sSQL.setLength(0);
			sSQL.append(" SELECT employee_id, employee_description FROM Employees WHERE employee_id IN (SELECT employee_id FROM Crew);");
			cursor = db.rawQuery(sSQL.toString(), null);
			if (cursor.moveToFirst()) {
				db.beginTransaction();
				while (!cursor.isAfterLast()) {
					sSQL.setLength(0);
					sSQL.append("UPDATE Crew SET employee_description = " + Globals.addQuotes(cursor.getString(cursor.getColumnIndex("employee_description")))
								+ " WHERE employee_id = " + Globals.addQuotes(cursor.getString(cursor.getColumnIndex("employee_id"))));
					db.execSQL(sSQL.toString());
					cursor.moveToNext();
				}
				// The second transaction is marked successful here but ended in the finally block,
				// which sees inTransaction as true.
				db.setTransactionSuccessful();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (!(cursor == null) && !cursor.isClosed()) {
				cursor.close();
			}
			if (!(db == null) && db.isOpen()) {
				if (db.inTransaction()) {
					db.endTransaction();
				}
				db.close();
			}
		}
	}
}
