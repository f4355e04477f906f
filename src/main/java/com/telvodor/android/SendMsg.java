package com.telvodor.android;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;

public class SendMsg extends HSActivity {
	private final Context CONTEXT = this;
	private Button btnClose, btnSend;
	private EditText etMessage;
	private Spinner spRecipients;

	private Cursor mCursor;
	private SQLiteDatabase mDb;
	private SimpleCursorAdapter sca;

	private boolean addTrans(String asType, String asField1, String asField2, String asField3, String asField4,
			String asField5, String asField6, String asField7, String asField8, String asField9, String asField10,
			String asField11, boolean abForceOut, boolean bFromPause) {
		try {
			StringBuilder sSQL = new StringBuilder();
			DBHelper dbHelper = new DBHelper(CONTEXT);

			sSQL.setLength(0);

			// convert any bad characters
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

			sSQL.setLength(0);

			// The line starts with the current row count plus one, e.g. "42" when trans holds 41
			// rows, followed by tab-separated type and fields and ending in CRLF.
			sSQL.append((Globals.getSingleValueLong(this.CONTEXT, "SELECT COUNT(*) FROM trans") + 1) + "\t");
			sSQL.append(asType + "\t");
			sSQL.append((asField1) + "\t");
			sSQL.append((asField2) + "\t");
			sSQL.append((asField3) + "\t");
			sSQL.append((asField4) + "\t");
			sSQL.append((asField5) + "\t");
			sSQL.append((asField6) + "\t");
			sSQL.append((asField7) + "\t");
			sSQL.append((asField8) + "\t");
			sSQL.append((asField9) + "\t");
			sSQL.append((asField10) + "\t");
			sSQL.append((asField11) + "\r\n");

			Globals.saveDataToFile(CONTEXT, "transbackup.txt", sSQL.toString(), true);
			Log.v("saveDataToFile", "transbackup.txt");

			Globals.saveDataToFile(CONTEXT, "Completebackup.txt", sSQL.toString(), true);
			Log.v("saveDataToFile", "Completebackup.txt");

			// these types are only written to the backup files
			if (asType.equals("Z")) {
				return true;
			}

			if (asType.equals("@")) {
				return true;
			}

			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// The insert runs in a transaction that is committed only if execSQL succeeds;
			// endTransaction and close run either way.
			db.beginTransaction();
			try {

				sSQL.setLength(0);
				sSQL.append("INSERT INTO trans(transtype, field1, field2, field3, field4, field5, field6, field7, field8, ");
				sSQL.append("field9, field10, field11) VALUES(");
				// Values are quoted into the SQL text by Globals.addQuotes rather than bound as
				// arguments.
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
				db.execSQL(sSQL.toString());

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();

			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sendmsg);
		setTitle("Send Message");

		Globals.validateData(CONTEXT);

		setupViews();

		StringBuilder sSQL = new StringBuilder();

		// The placeholder row gets sort 1 and names get 2, so it always comes first. The column is
		// aliased _id because a cursor adapter requires one. UNION also merges duplicate names.
		sSQL.append(" SELECT '~Select One~' AS _id, 1 as sort ");
		sSQL.append(" UNION ");
		sSQL.append(" SELECT Recipient_Name AS _id, 2 " + " FROM Recipient ");
		sSQL.append(" ORDER BY sort COLLATE NOCASE;");

		mDb = new DBHelper(CONTEXT).getReadableDatabase();
		mCursor = mDb.rawQuery(sSQL.toString(), null);
		// The activity also closes this cursor and its database itself in onDestroy.
		startManagingCursor(mCursor);
		this.sca = new SimpleCursorAdapter(CONTEXT, android.R.layout.simple_spinner_item, mCursor,
				new String[] { "_id" }, new int[] { android.R.id.text1 });
		this.sca.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spRecipients.setAdapter(this.sca);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mCursor != null && !mCursor.isClosed()) {
			mCursor.close();
		}

		if (mDb != null && mDb.isOpen()) {
			mDb.close();
		}
	}

	private void setupViews() {
		spRecipients = (Spinner) findViewById(R.id.SendMsg_spRecipients);
		etMessage = (EditText) findViewById(R.id.SendMsg_Message);
		btnClose = (Button) findViewById(R.id.SendMsg_btnClose);
		btnSend = (Button) findViewById(R.id.SendMsg_btnSend);

		btnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SendMsg.this.onBackPressed();
			}
		});

		btnSend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The spinner's selected item is the adapter's cursor moved to that row, so column
				// 0 is the chosen name.
				if (((Cursor) spRecipients.getSelectedItem()).getString(0).equals("~Select One~")) {
					new AlertDialog.Builder(CONTEXT).setTitle("Recipient Required")
							.setMessage("Please select a recipient.").setPositiveButton(R.string.yes, null).show();
				} else if (Globals.isNullOrEmpty(etMessage.getText().toString().trim())) {
					new AlertDialog.Builder(CONTEXT).setTitle("Message Required")
							.setMessage("Please enter your message.").setPositiveButton(R.string.yes, null).show();
				} else {
					// Field1 is the owner, Field2 the recipient, Field5 the current date and time
					// and Field6 the untrimmed message; the screen finishes regardless of
					// addTrans's result.
					addTrans("I", Globals.gOwner, ((Cursor) spRecipients.getSelectedItem()).getString(0), "",
							"", Globals.getCurrentDateTime(true, true), etMessage.getText().toString(), "", "", "", "", "",
							false, false);
					SendMsg.this.finish();
				}
			}
		});
	}
}
