/*
 * Work-order completion screen that collects an optional drawn signature with a typed name and,
 * where money applies, a payment type, amount and check number. onCreate reads the intent extras
 * and the current work order's preferences, then hides the money controls according to global
 * flags, the work order status, the service's settings and the calling screen. Finish calls
 * saveSig, which validates the input, records a payment transaction "A" through addTrans, replaces
 * the "C" signature transaction and the Signatures row, and then opens the sync password screen or
 * the work order list. The drawn Path is handed across configuration changes through
 * onRetainNonConfigurationInstance.
 */
package com.telvodor.android;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Path;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

public class Complete extends HSActivity {

	private RelativeLayout mContent;
	private Signature mSignature;
	private Button btnFinish, btnClearSig;
	/**
	 * Keeps a reference to the activity so the anonymous listeners, where this is the listener,
	 * can build intents and dialogs.
	 */
	private final Context CONTEXT = this;
	private TextView tvTotalDue, tvAmount, tvCheckNum, tvPaidBy;
	private EditText etTotalDue, etName, etAmount, etCheckNum;
	private Spinner spPaidBy;
	/**
	 * Path handed back from the previous instance after a configuration change; null on a fresh
	 * launch.
	 */
	private Path mPath;
	private String sServiceID, sWorkOrder, sDateTimeScheduled, sTotal;
	/**
	 * getExtras can overwrite this with null when the "from" extra is absent, which is why
	 * onCreate checks for null before comparing.
	 */
	private String sFrom = "";

	@Override
	public void onBackPressed() {
		// Returns without calling super, so the back key does nothing and the screen is left only
		// through Finish.
		return;
	}

	// Writes the transaction to the backup files and, unless it is a "Z" or
	// "@" type, inserts it into the trans table.
	private boolean addTrans(String sTransType, String sField1, String sField2,
			String sField3, String sField4, String sField5, String sField6,
			String sField7, String sField8, String sField9, String sField10,
			String sField11, boolean bForceOut, boolean bAssumePause) {
		// The same builder first holds the tab-separated backup line and is then reused for the
		// INSERT statement.
		StringBuilder sbSQL = new StringBuilder();
		DBHelper myHelper = null;
		SQLiteDatabase db = null;

		try {
			myHelper = new DBHelper(CONTEXT);

			sbSQL.setLength(0);
			// The characters are converted before both the backup line and the SQL are built, so
			// both hold the same text.
			sField1 = Globals.sConvertBadChars(sField1);
			sField2 = Globals.sConvertBadChars(sField2);
			sField3 = Globals.sConvertBadChars(sField3);
			sField4 = Globals.sConvertBadChars(sField4);
			sField5 = Globals.sConvertBadChars(sField5);
			sField6 = Globals.sConvertBadChars(sField6);
			sField7 = Globals.sConvertBadChars(sField7);
			sField8 = Globals.sConvertBadChars(sField8);
			sField9 = Globals.sConvertBadChars(sField9);
			sField10 = Globals.sConvertBadChars(sField10);
			sField11 = Globals.sConvertBadChars(sField11);

			sbSQL.setLength(0);
			// The first column is the current row count plus one, e.g. 41 rows in trans gives a
			// line starting with 42; it is read before any insert made by this call.
			sbSQL.append(Long.toString(Globals.getSingleValueLong(CONTEXT,
					"SELECT COUNT(*) FROM trans") + 1L) + "\t");
			sbSQL.append(sTransType + "\t");
			sbSQL.append(sField1 + "\t");
			sbSQL.append(sField2 + "\t");
			sbSQL.append(sField3 + "\t");
			sbSQL.append(sField4 + "\t");
			sbSQL.append(sField5 + "\t");
			sbSQL.append(sField6 + "\t");
			sbSQL.append(sField7 + "\t");
			sbSQL.append(sField8 + "\t");
			sbSQL.append(sField9 + "\t");
			sbSQL.append(sField10 + "\t");
			sbSQL.append(sField11 + "\r\n");

			// The identical line is passed to both backup files.
			Globals.saveDataToFile(CONTEXT, "transbackup.txt", sbSQL.toString(), true);
			Log.v("saveDataToFile", "transbackup.txt");
			Globals.saveDataToFile(CONTEXT, "Completebackup.txt", sbSQL.toString(),
					true);
			Log.v("saveDataToFile", "Completebackup.txt");

			// "Z" and "@" transactions stop here and exist only in the backup files.
			if (! sTransType.equals("Z") && ! sTransType.equals("@")) {
				db = myHelper.getWritableDatabase();
				db.beginTransaction();
				sbSQL.setLength(0);
				sbSQL.append("INSERT INTO trans(transtype, Field1, Field2, Field3, Field4, Field5, Field6, Field7, Field8, Field9, Field10, Field11) VALUES(");
				sbSQL.append(Globals.addQuotes(sTransType) + ", ");
				sbSQL.append(Globals.addQuotes(sField1) + ", ");
				sbSQL.append(Globals.addQuotes(sField2) + ", ");
				sbSQL.append(Globals.addQuotes(sField3) + ", ");
				sbSQL.append(Globals.addQuotes(sField4) + ", ");
				sbSQL.append(Globals.addQuotes(sField5) + ", ");
				sbSQL.append(Globals.addQuotes(sField6) + ", ");
				sbSQL.append(Globals.addQuotes(sField7) + ", ");
				sbSQL.append(Globals.addQuotes(sField8) + ", ");
				sbSQL.append(Globals.addQuotes(sField9) + ", ");
				sbSQL.append(Globals.addQuotes(sField10) + ", ");
				sbSQL.append(Globals.addQuotes(sField11) + "); ");
				db.execSQL(sbSQL.toString());

				db.setTransactionSuccessful();
				// The normal path ends the transaction and closes here; finally only acts when an
				// exception left the database open.
				db.endTransaction();
				db.close();
			}
		} catch (Exception ex) {
			// Any failure, including one in the file writes, returns false, and saveSig then stops
			// and returns false too.
			ex.printStackTrace();
			return false;
		} finally {
			if (db != null && db.isOpen()) {
				if (db.inTransaction())
					db.endTransaction();
				db.close();
			}
		}
		return true;
	}

	private void getExtras(Intent sourceIntent)
	{
		sTotal = sourceIntent.getStringExtra("Total");
		sFrom = sourceIntent.getStringExtra("from");
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// The drawn path survives a rotation this way, and onCreate restores it through
		// getLastNonConfigurationInstance.
		return mSignature == null ? null : mSignature.getPath();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.complete);
		// Runs before the extras and preferences are read.
		Globals.validateData(this);

		getExtras(getIntent());

		// Get reference and start drawing on screen.
		sServiceID = Globals.getPreferenceString(this, "SERVICE_ID",
				"CurrentWorkOrder");
		sWorkOrder = Globals.getPreferenceString(this, "WORK_ORDER",
				"CurrentWorkOrder");
		sDateTimeScheduled = Globals.getPreferenceString(this,
				"DATETIME_SCHEDULED", "CurrentWorkOrder");
		mContent = (RelativeLayout) findViewById(R.id.Complete_SignatureLayout);
		tvTotalDue = (TextView) findViewById(R.id.Complete_lblTotal);
		etTotalDue = (EditText) findViewById(R.id.Complete_Total);
		etName = (EditText) findViewById(R.id.Complete_Name);
		tvAmount = (TextView) findViewById(R.id.Complete_lblAmount);
		etAmount = (EditText) findViewById(R.id.Complete_Amount);
		tvCheckNum = (TextView) findViewById(R.id.Complete_lblCheckNum);
		etCheckNum = (EditText) findViewById(R.id.Complete_CheckNum);
		tvPaidBy = (TextView) findViewById(R.id.Complete_lblPaidBy);
		spPaidBy = (Spinner) findViewById(R.id.Complete_PaidBy);
		btnClearSig = (Button) findViewById(R.id.Complete_BtnClearSig);
		btnFinish = (Button) findViewById(R.id.Complete_BtnFinish);

		// Cast back to Path because onRetainNonConfigurationInstance returns either the
		// signature's path or null.
		mPath = (Path) getLastNonConfigurationInstance();

		mSignature = new Signature(this, null);
		mSignature.setBackgroundColor(Color.WHITE);

		if (mPath != null) {
			mSignature.setPath(mPath);
		}

		RelativeLayout.LayoutParams lopLayout = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		// The signature view fills the whole signature layout.
		mContent.addView(mSignature, lopLayout);

		// If we don't show dollars at all, the work order is incomplete or the
		// service hides dollars, hide the money controls.
		// Otherwise show the total, and hide Paid By for schedule types B and J.
		etTotalDue.setText(sTotal);

		if (Globals.gsShowDollars.equals("N")
				|| Globals.getPreferenceString(this, "WO_STATUS", "CurrentWorkOrder")
						.equals("I")
				|| Globals.getSingleValueString("SELECT ShowDollars FROM Services WHERE service_id = "
						+ Globals.addQuotes(sServiceID)).equals("N")) {
			// Only the incomplete status changes the title; the other reasons for hiding the money
			// controls leave it as it is.
			if (Globals.getPreferenceString(this, "WO_STATUS", "CurrentWorkOrder")
					.equals("I"))
				setTitle("Work Order Incomplete");

			tvTotalDue.setVisibility(View.GONE);
			etTotalDue.setVisibility(View.GONE);
			tvPaidBy.setVisibility(View.GONE);
			spPaidBy.setVisibility(View.GONE);
			tvAmount.setVisibility(View.GONE);
			etAmount.setVisibility(View.GONE);
			tvCheckNum.setVisibility(View.GONE);
			etCheckNum.setVisibility(View.GONE);
		} else {
			tvTotalDue.setVisibility(View.VISIBLE);
			etTotalDue.setVisibility(View.VISIBLE);

			// Schedule type "B" or "J" shows the total but collects no payment.
			String sPaySchedule = Globals.getSingleValueString("SELECT Schedule_type FROM Services WHERE service_id = "
					+ Globals.addQuotes(sServiceID) + ";");
			if (sPaySchedule.equals("B")
					|| sPaySchedule.equals("J")) {
				// No payment is collected for these schedule types.
				tvPaidBy.setVisibility(View.GONE);
				spPaidBy.setVisibility(View.GONE);
				tvAmount.setVisibility(View.GONE);
				etAmount.setVisibility(View.GONE);
				// Clearing the text as well as hiding it leaves no stale amount or check number in
				// the fields.
				etAmount.setText("");
				tvCheckNum.setVisibility(View.GONE);
				etCheckNum.setVisibility(View.GONE);
				etCheckNum.setText("");
			} else {
				tvPaidBy.setVisibility(View.VISIBLE);
				spPaidBy.setVisibility(View.VISIBLE);
			}
		}

		// Show the amount and check number fields that fit the payment type.
		spPaidBy.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			String sSelectedItem;

			public void onItemSelected(AdapterView<?> parent, View v,
					int position, long id) {
				// The label is compared against fixed strings that must match the spinner entries
				// and the checks in saveSig; any other label leaves visibility as it was.
				sSelectedItem = String.valueOf(parent.getItemAtPosition(position));
				if (sSelectedItem.equals("Not Paid")) {
					tvAmount.setVisibility(View.GONE);
					etAmount.setVisibility(View.GONE);
					etAmount.setText("");
					tvCheckNum.setVisibility(View.GONE);
					etCheckNum.setVisibility(View.GONE);
					etCheckNum.setText("");
				} else if (sSelectedItem.equals("Check")) {
					tvAmount.setVisibility(View.VISIBLE);
					etAmount.setVisibility(View.VISIBLE);
					tvCheckNum.setVisibility(View.VISIBLE);
					etCheckNum.setVisibility(View.VISIBLE);
				} else if (sSelectedItem.equals("Cash")) {
					tvAmount.setVisibility(View.VISIBLE);
					etAmount.setVisibility(View.VISIBLE);
					tvCheckNum.setVisibility(View.GONE);
					etCheckNum.setVisibility(View.GONE);
				} else if (sSelectedItem.equals("Credit Card")) {
					// Credit Card
					tvAmount.setVisibility(View.VISIBLE);
					etAmount.setVisibility(View.VISIBLE);
					tvCheckNum.setVisibility(View.GONE);
					etCheckNum.setVisibility(View.GONE);
				}
				Log.v("onItemSelectedListener", sSelectedItem);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		btnClearSig.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mSignature.clear();
			}
		});

		btnFinish.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent tempIntent;

				// Navigation happens only when saveSig returns true; on false a dialog is already
				// showing and the user stays on this screen.
				if (saveSig()) {
					// Both values of gsOneSchedule lead to the same choice: gsSyncPrompt "Y" opens
					// WebSyncPassword, otherwise WOList is brought forward with CLEAR_TOP and
					// SINGLE_TOP, dropping the activities above an existing WOList.
					if (Globals.gsOneSchedule.equals("Y")) {
						if (Globals.gsSyncPrompt.equals("Y")) {
							tempIntent = new Intent(CONTEXT,
									WebSyncPassword.class);
							startActivity(tempIntent);
						} else {
							startActivity(new Intent(CONTEXT, WOList.class)
									.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
											| Intent.FLAG_ACTIVITY_SINGLE_TOP));
						}
					} else {
						if (Globals.gsSyncPrompt.equals("Y")) {
							tempIntent = new Intent(CONTEXT,
									WebSyncPassword.class);
							startActivity(tempIntent);
						} else {
							startActivity(new Intent(CONTEXT, WOList.class)
									.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
											| Intent.FLAG_ACTIVITY_SINGLE_TOP));
						}
					}
				}
			}
		});			

		// If we are coming from RemarksEntry, we don't need to know
		// about money or services provided.
		if (sFrom != null && sFrom.equals("RemarksEntry")) {
			// This runs after all the earlier visibility choices, so it overrides them.
			tvTotalDue.setVisibility(View.GONE);
			etTotalDue.setVisibility(View.GONE);
			tvAmount.setVisibility(View.GONE);
			etAmount.setVisibility(View.GONE);
			tvCheckNum.setVisibility(View.GONE);
			etCheckNum.setVisibility(View.GONE);
			tvPaidBy.setVisibility(View.GONE);
			spPaidBy.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns false after showing a dialog for the first failed check, in this order: signature
	 * name, signature presence, then the amount and check number for the chosen payment type. It
	 * writes nothing until all checks pass.
	 */
	public boolean saveSig() {
		SQLiteDatabase db = null;
		StringBuilder sSQLQuery;

		// Opened before the try so the finally block closes it on every return path, including the
		// early validation returns.
		db = new DBHelper(this).getWritableDatabase();
		// Stays "N/A" for "Not Paid" or any other label, so no payment transaction is written;
		// Check maps to "H", Cash to "A" and Credit Card to "R".
		String sType = "N/A";

		try {
			if (mSignature.hasLines()) {
				// A drawn signature needs a typed name only when gsSigRequired is "Y", while a
				// missing signature is rejected only when gbSigRequired is set.
				if (Globals.isNullOrEmpty(etName.getText().toString())
						&& Globals.gsSigRequired.equals("Y")) {
					new AlertDialog.Builder(CONTEXT).setTitle("Required Field!")
							.setMessage("You must type in the name of the signature entered.")
							.setPositiveButton(android.R.string.ok, null)
							.show();
					return false;
				}
			} else {
				if (Globals.gbSigRequired) {
					new AlertDialog.Builder(CONTEXT).setTitle("Required Field!")
							.setMessage("You must get a signature.")
							.setPositiveButton(android.R.string.ok, null)
							.show();
					return false;
				}
			}

			String spinnerSelectedItem = String.valueOf(spPaidBy.getSelectedItem());
			if (spinnerSelectedItem.equals("Check")) {
				sType = "H";
				if (Globals.isNullOrEmpty(etAmount.getText().toString())) {
					new AlertDialog.Builder(CONTEXT).setTitle("Required Field!")
							.setMessage("Please enter a valid Amount Paid.")
							.setPositiveButton(android.R.string.ok, null)
							.show();
					return false;
				}
				if (Globals.isNullOrEmpty(etCheckNum.getText().toString())) {
					new AlertDialog.Builder(CONTEXT).setTitle("Required Field!")
							.setMessage("Please enter a valid Check Number.")
							.setPositiveButton(android.R.string.ok, null)
							.show();
					return false;
				}
			} else {
				if (spinnerSelectedItem.equals("Cash")) {
					sType = "A";
					if (Globals.isNullOrEmpty(etAmount.getText().toString())) {
						new AlertDialog.Builder(CONTEXT).setTitle("Required Field!")
								.setMessage("Please enter a valid Amount Paid.")
								.setPositiveButton(android.R.string.ok, null)
								.show();
						return false;
					}
				} else if (spinnerSelectedItem.equals("Credit Card")) {
					sType = "R";
					if (Globals.isNullOrEmpty(etAmount.getText().toString())) {
						new AlertDialog.Builder(CONTEXT).setTitle("Required Field!")
								.setMessage("Please enter a valid Amount Paid.")
								.setPositiveButton(android.R.string.ok, null)
								.show();
						return false;
					}
				}
			}
			// Field order for the payment: work order, amount, type code, check number, current
			// date and time, blank, scheduled date and time. For Cash or Credit Card the check
			// number field is whatever text is in the hidden box.
			if (! sType.equals("N/A")
					&& ! addTrans("A", sWorkOrder, etAmount.getText().toString(), sType,
						etCheckNum.getText().toString(), Globals.getCurrentDateTime(
								true, true), "", sDateTimeScheduled, "", "",
						"", "", false, false))
				return false;

			// Any earlier "C" rows for the same work order and scheduled time are deleted first,
			// so the work order visit keeps only the newest signature transaction.
			if (mSignature.hasLines()) {
				sSQLQuery = new StringBuilder();
				db.beginTransaction();
				sSQLQuery.append(" DELETE FROM trans ");
				sSQLQuery.append(" WHERE transtype = 'C' ");
				sSQLQuery.append(" AND Field1 = "
						+ Globals.addQuotes(sWorkOrder));
				sSQLQuery.append(" AND Field7 = "
						+ Globals.addQuotes(sDateTimeScheduled));
				db.execSQL(sSQLQuery.toString());
				db.setTransactionSuccessful();
				// This transaction ends before addTrans, which opens its own database through a
				// new DBHelper.
				db.endTransaction();

				if (! addTrans("C", sWorkOrder,
						Globals.ifNullMakeEmpty(etName.getText().toString()), "", "",
						Globals.getCurrentDateTime(true, true), mSignature
								.getSignature(), sDateTimeScheduled, "", "", "",
						"", false, false))
					return false;

				db.beginTransaction();
				sSQLQuery.setLength(0);
				// The delete matches every row with survey, question and part 0 regardless of work
				// order, and one row for this work order is then inserted.
				sSQLQuery.append(" DELETE FROM " + "Signatures");
				sSQLQuery.append(" WHERE survey_id = '0' ");
				sSQLQuery.append(" AND question_id = '0' ");
				sSQLQuery.append(" AND part_id = 0 ");
				db.execSQL(sSQLQuery.toString());
				ContentValues cv = new ContentValues();
				cv.put("work_order", sWorkOrder);
				cv.put("survey_id", "0");
				cv.put("question_id", "0");
				cv.put("part_id", "0");
				cv.put("signature", mSignature.getSignature());
				db.insert("Signatures", null, cv);
				db.setTransactionSuccessful();
				db.endTransaction();
			}
		} catch (Exception ex) {
			// Failures of the SQL or of reading the signature return false, so Finish does not
			// navigate.
			ex.printStackTrace();
			return false;
		} finally {
			if (db != null && db.isOpen())
				db.close();
		}
		return true;
	}
}
