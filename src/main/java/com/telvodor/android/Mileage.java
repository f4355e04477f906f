/*
 * Records a vehicle's current odometer reading, with optional fuel gallons and cost. onCreate
 * fills a spinner with vehicle ids from the Vehicles table and preselects the id saved under the
 * "UnitID" preference. Save compares the entry with the vehicle's stored mileage, warns on an
 * empty reading or no vehicle, and asks for confirmation when the new reading is lower. Accepted
 * values update the Vehicles row, save the entry time, vehicle and reading as preferences, and
 * pass an "M" record to addTrans. addTrans writes a tab-separated line to two backup text files
 * and, except for types "Z" and "@", inserts the same values into the trans table.
 */
package com.telvodor.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;

public class Mileage extends HSActivity {
	/**
	 * Inside the anonymous listeners below, this refers to the listener, so helpers and dialogs
	 * get the activity through this field instead.
	 */
	private final Context CONTEXT = this;
	private Button btnCancel;
	private Button btnSave;
	private EditText etFuelCost;
	private EditText etFuelGals;
	private EditText etMileage;
	/**
	 * Stays open for as long as the spinner adapter reads from it, and is closed in onDestroy
	 * together with mDb.
	 */
	private Cursor mCursor;
	private SQLiteDatabase mDb;
	private SimpleCursorAdapter sca;
	private Spinner spVehicleID;

	/**
	 * Returns true when the backup lines and any database insert finish without an exception. Any
	 * exception, including one from the insert, is caught, printed and turned into false.
	 */
	private boolean addTrans(String asType, String asField1, String asField2,
			String asField3, String asField4, String asField5,
			String asField6, String asField7, String asField8, String asField9,
			String asField10, String asField11, boolean abForceOut,
			boolean bFromPause) {
		boolean bResult = false;

		try {
			StringBuilder sSQL = new StringBuilder();
			SQLiteDatabase db = null;
			DBHelper dbHelper = new DBHelper(CONTEXT);
			bResult = true;
			sSQL.setLength(0);

			// *** SANITIZE THE DATA FIELDS ********************************************************************************************************************************************************************************
			asField1 = Globals.sConvertBadChars(asField1);
			asField2 = Globals.sConvertBadChars(asField2);
			asField3 = Globals.sConvertBadChars(asField3);
			asField4 = Globals.sConvertBadChars(asField4);
			asField5 = Globals.sConvertBadChars(asField5);
			asField6 = Globals.sConvertBadChars(asField6);
			asField7 = Globals.sConvertBadChars(asField7);
			asField8 = Globals.sConvertBadChars(asField8);
			asField9 = Globals.sConvertBadChars(asField9);
			asField10 = Globals.sConvertBadChars(asField10);
			asField11 = Globals.sConvertBadChars(asField11);

			// *** BACKUP THE TRANSACTION TO TEXT FILE ********************************************************************************************************************************************************************
			sSQL.setLength(0);
			// The first column is the current trans row count plus one, counted before this
			// insert; with 41 rows the line starts with 42. Then come the type and the eleven
			// fields, tab-separated and ending in CRLF.
			sSQL.append(Long.valueOf(Globals.getSingleValueLong(CONTEXT,
					"SELECT COUNT(*) FROM trans") + 1).toString() + "\t");
			sSQL.append(asType + "\t");
			sSQL.append(asField1 + "\t");
			sSQL.append(asField2 + "\t");
			sSQL.append(asField3 + "\t");
			sSQL.append(asField4 + "\t");
			sSQL.append(asField5 + "\t");
			sSQL.append(asField6 + "\t");
			sSQL.append(asField7 + "\t");
			sSQL.append(asField8 + "\t");
			sSQL.append(asField9 + "\t");
			sSQL.append(asField10 + "\t");
			sSQL.append(asField11 + "\r\n");
			// The same line goes to both transbackup.txt and Completebackup.txt, whatever the
			// type.
			Globals.saveDataToFile(CONTEXT, "transbackup.txt",
					sSQL.toString(), true);
			Log.v("saveDataToFile", "transbackup.txt");
			Globals.saveDataToFile(CONTEXT, "Completebackup.txt",
					sSQL.toString(), true);
			Log.v("saveDataToFile", "Completebackup.txt");

			// *** SAVE THE TRANSACTION RECORD TO THE DATABASE ***********************************************************************************************************************************************************
			if (!(asType.equals("Z") || asType.equals("@"))) {
				db = dbHelper.getWritableDatabase();
				// The finally block ends the transaction and closes the database even when execSQL
				// throws; the exception then reaches the outer catch, so the method returns false.
				db.beginTransaction();
				sSQL.setLength(0);
				sSQL.append("INSERT INTO trans");
				sSQL.append("(transtype, field1, field2, field3, field4, field5, field6, field7, field8, field9, field10, field11)");
				sSQL.append(" VALUES(");
				sSQL.append(Globals.addQuotes(asType) + ", ");
				sSQL.append(Globals.addQuotes(asField1) + ", ");
				sSQL.append(Globals.addQuotes(asField2) + ", ");
				sSQL.append(Globals.addQuotes(asField3) + ", ");
				sSQL.append(Globals.addQuotes(asField4) + ", ");
				sSQL.append(Globals.addQuotes(asField5) + ", ");
				sSQL.append(Globals.addQuotes(asField6) + ", ");
				sSQL.append(Globals.addQuotes(asField7) + ", ");
				sSQL.append(Globals.addQuotes(asField8) + ", ");
				sSQL.append(Globals.addQuotes(asField9) + ", ");
				sSQL.append(Globals.addQuotes(asField10) + ", ");
				sSQL.append(Globals.addQuotes(asField11) + "); ");
				try {
					db.execSQL(sSQL.toString());
					// Without this call, endTransaction rolls the insert back.
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
					db.close();
				}
			}
		} catch (Exception e) {
			bResult = false;
			e.printStackTrace();
		}

		return bResult;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before setupViews, because findViewById looks up views in it.
		setContentView(R.layout.mileage);
		setTitle("Enter Mileage");
		Globals.validateData(CONTEXT);
		setupViews();

		StringBuilder sSQL = new StringBuilder();
		// vehicle_id is renamed _id because SimpleCursorAdapter needs a column with that name.
		sSQL.append(" SELECT vehicle_id AS _id ");
		sSQL.append(" FROM Vehicles ");
		sSQL.append(" ORDER BY _id;");
		mDb = (new DBHelper(CONTEXT)).getReadableDatabase();
		mCursor = mDb.rawQuery(sSQL.toString(), null);
		// Lets the activity manage the cursor across its lifecycle while the adapter still uses
		// it.
		startManagingCursor(mCursor);
		sca = new SimpleCursorAdapter(CONTEXT,
				android.R.layout.simple_spinner_item, mCursor,
				new String[] { "_id" }, new int[] { android.R.id.text1 });
		sca.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spVehicleID.setAdapter(sca);

		// Preselect the vehicle last used for a mileage entry
		if (!Globals.isNullOrEmpty(Globals.getPreferenceString(CONTEXT,
				"UnitID", "Mileage"))) {
			for (int i = 0; i < sca.getCount(); i++) {
				if (((Cursor) sca.getItem(i)).getString(0)
						.equals(Globals.getPreferenceString(CONTEXT, "UnitID", "Mileage"))) {
					spVehicleID.setSelection(i);
					break;
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mCursor != null && !mCursor.isClosed()) {
			mCursor.close();
		}
		if (mDb != null) {
			if (mDb.isOpen()) {
				mDb.close();
			}
		}
	}

	private void setupViews() {
		spVehicleID = (Spinner) findViewById(R.id.Mileage_spVehicleID);
		etMileage = (EditText) findViewById(R.id.Mileage_etMileage);
		etFuelGals = (EditText) findViewById(R.id.Mileage_etFuelGals);
		etFuelCost = (EditText) findViewById(R.id.Mileage_etFuelCost);
		btnCancel = (Button) findViewById(R.id.Mileage_btnCancel);
		btnSave = (Button) findViewById(R.id.Mileage_btnSave);

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				double dMileage = 0;
				// With this cursor adapter, the selected item is the Cursor moved to the chosen
				// row. It is null when Vehicles has no rows.
				Object oSelected = spVehicleID.getSelectedItem();
				String sTemp = Globals
						.getSingleValueString("SELECT mileage FROM Vehicles WHERE vehicle_id = "
								+ Globals.addQuotes(oSelected instanceof Cursor
										? ((Cursor) oSelected).getString(0)
										: String.valueOf(oSelected)));

				// The stored mileage is used as the lower bound only when it is numeric. Otherwise
				// the bound stays 0 and any reading passes the check below.
				if (Globals.isNumeric(sTemp)) {
					dMileage = Double.parseDouble(sTemp);
				}

				// Checks run in order: empty reading, then no vehicle, then a reading below the
				// stored one. With 12000 stored, 11950 opens the confirmation and 12000 saves at
				// once.
				if (Globals.isNullOrEmpty(etMileage.getText().toString()
						.trim())) {
					(new AlertDialog.Builder(CONTEXT))
							.setTitle("Warning")
							.setMessage(
									"Please enter your current mileage before continuing.")
							.setPositiveButton(R.string.ok, null).show();
				} else if (oSelected == null) {
					(new AlertDialog.Builder(CONTEXT))
							.setTitle("Warning")
							.setMessage(
									"Please select a vehicle before continuing.")
							.setPositiveButton(R.string.ok, null).show();
				} else if (Double.parseDouble(etMileage.getText().toString()) < dMileage) {
					(new AlertDialog.Builder(CONTEXT))
							.setTitle("Warning")
							.setMessage(
									"This mileage is less than the last time you entered mileage.  Do you really want to use this value?")
							.setPositiveButton(R.string.yes,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Yes runs the same save steps as the direct branch
											// below: update the row, store preferences, write the
											// transaction, then leave.
											SQLiteDatabase db = (new DBHelper(
													CONTEXT))
													.getWritableDatabase();
											StringBuilder sSQL = new StringBuilder();
											sSQL.append(" UPDATE Vehicles ");
											sSQL.append(" SET mileage = "
													+ etMileage.getText()
															.toString());
											sSQL.append(" , entry_time = "
													+ Globals
															.addQuotes(Globals
																	.getCurrentDateTime(
																			true,
																			true)));
											sSQL.append(" WHERE vehicle_id = "
													+ Globals
															.addQuotes(((Cursor) spVehicleID
																	.getSelectedItem())
																	.getString(0)));
											db.execSQL(sSQL.toString());
											Globals.setPreferenceString(
													CONTEXT,
													"EntryDate",
													Globals.getCurrentDateTime(
															true, true), "Mileage");
											// The UnitID saved here is what onCreate preselects
											// the next time the screen opens.
											Globals.setPreferenceString(
													CONTEXT,
													"UnitID",
													((Cursor) spVehicleID.getSelectedItem()).getString(0), "Mileage");
											Globals.setPreferenceString(CONTEXT, "Mileage", etMileage.getText().toString().trim(),"Mileage");
											// Type "M" fields in order: vehicle id, mileage,
											// gallons, cost and timestamp; the other six fields
											// are empty.
											addTrans(
													"M",
													((Cursor) spVehicleID
															.getSelectedItem())
															.getString(0),
													etMileage.getText()
															.toString().trim(),
													etFuelGals.getText()
															.toString().trim(),
													etFuelCost.getText()
															.toString().trim(),
													Globals.getCurrentDateTime(
															true, true), "",
													"", "", "", "", "", false,
													false);

											db.close();
											// Leaves the screen once the entry is saved.
											onBackPressed();
										}
									}).setNegativeButton(R.string.no, null)
							.show();
				} else {
					// Used when the reading is at least the stored mileage, so no confirmation is
					// needed.
					SQLiteDatabase db = (new DBHelper(CONTEXT))
							.getWritableDatabase();
					StringBuilder sSQL = new StringBuilder();
					sSQL.append(" UPDATE Vehicles ");
					sSQL.append(" SET mileage = "
							+ etMileage.getText().toString());
					sSQL.append(" , entry_time = "
							+ Globals.addQuotes(Globals.getCurrentDateTime(
									true, true)));
					sSQL.append(" WHERE vehicle_id = "
							+ Globals
									.addQuotes(((Cursor) spVehicleID
											.getSelectedItem()).getString(0)));
					db.execSQL(sSQL.toString());
					// Saves EntryDate, UnitID and Mileage in the "Mileage" preference group, the
					// same values the confirmed path stores.
					Globals.setPreferenceString(
							CONTEXT,
							"EntryDate",
							Globals.getCurrentDateTime(
									true, true), "Mileage");
					Globals.setPreferenceString(
							CONTEXT,
							"UnitID",
							((Cursor) spVehicleID.getSelectedItem()).getString(0),
							"Mileage");
					Globals.setPreferenceString(CONTEXT, "Mileage", etMileage.getText().toString().trim(),"Mileage");
					// Mileage.this is needed because inside the listener, this is the listener and
					// not the activity.
					Mileage.this.addTrans(
							"M",
							((Cursor) spVehicleID.getSelectedItem()).getString(0),
							etMileage.getText().toString().trim(),
							etFuelGals.getText().toString().trim(),
							etFuelCost.getText().toString().trim(),
							Globals.getCurrentDateTime(
									true, true), "",
							"", "", "", "", "", false,
							false);

					// The connection is closed only after addTrans has opened and closed its own.
					db.close();
					onBackPressed();
				}
			}
		});
	}
}
