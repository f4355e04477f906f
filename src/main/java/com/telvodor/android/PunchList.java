/*
 * Shows the punch-list tasks for the current customer as a checkable list and records each check
 * or uncheck as a trans row plus two backup text files. fillDetail queries the punchlist table
 * into ArrayOfEach, and each PunchListInfo works out its starting checked state from the newest
 * type-1 and type-2 trans rows for its punch ID. PunchArrayAdapter draws the rows; a checkbox
 * click sets the entry's state and calls addTrans with type "1" for checked or "2" for unchecked.
 * ArrayOfEach is returned from onRetainCustomNonConfigurationInstance and read back in onCreate so
 * that a recreated screen can skip the query.
 */
package com.telvodor.android;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class PunchList extends HSActivity {

	// Context
	private final Context CONTEXT = this;

	// List Views
	private ListView lv;

	// Array Adapters
	private ArrayAdapter<PunchListInfo> listAdapter;
	/**
	 * Built by the first fillDetail that finds it null and reused by every later call, so its
	 * entries and their checked flags survive onResume refreshes.
	 */
	private PunchListInfo[] ArrayOfEach;

	// Cursor
	private Cursor mCursor;

	// SqlLite Database
	private SQLiteDatabase mDb;

	// Buttons
	private Button btnNew;

	/**************************************************************************************/

	private void fillDetail() {

		// Any exception here is printed and swallowed.
		try {

			StringBuilder sSQL = new StringBuilder();

			// The cursor and database from an earlier call are closed before new ones are opened.
			if (mCursor != null && !mCursor.isClosed()) {
				mCursor.close();
			}
			if (mDb != null && mDb.isOpen()) {
				mDb.close();
			}

			DBHelper dbHelper = new DBHelper(CONTEXT);
			mDb = dbHelper.getReadableDatabase();

			// The query runs only while no array exists; on resume or with a retained array the
			// existing entries are re-bound without reading the database, and a cursor opened here
			// stays open until the next fillDetail or onDestroy.
			if (ArrayOfEach == null) {

				// Create the sql statement
				sSQL.append(" SELECT punch_id AS _id, peachtree_id, task_note, datetime_stamp ");
				sSQL.append(" FROM  punchlist");
				// Only punches whose peachtree_id equals the CUST_ID value read from the
				// CurrentWorkOrder preferences are listed, oldest datetime_stamp first.
				sSQL.append(" WHERE peachtree_id = " + Globals.addQuotes(Globals.getPreferenceString(CONTEXT, "CUST_ID", "CurrentWorkOrder")));
				sSQL.append(" ORDER BY datetime_stamp; ");

				// Execute the query
				mCursor = mDb.rawQuery(sSQL.toString(), null);

				// Populate the array
				if (mCursor != null && mCursor.getCount() > 0) {

					// Each row becomes a PunchListInfo in cursor order, with _id as the punch ID,
					// datetime_stamp as the date and task_note as the text; each constructor also
					// runs its own trans queries.
					mCursor.moveToFirst();

					// Init the array
					ArrayOfEach = new PunchListInfo[mCursor.getCount()];

					// Get the data
					int j = 0;
					do {
						ArrayOfEach[j] = new PunchListInfo(CONTEXT, mCursor.getString(mCursor.getColumnIndex("_id")), mCursor.getString(mCursor.getColumnIndex("datetime_stamp")), mCursor.getString(mCursor.getColumnIndex("task_note")));
						j++;
					} while (mCursor.moveToNext());

				} else {
					// Reached for an empty result as well as a null cursor; ArrayOfEach then stays
					// null, no adapter is set and the next fillDetail queries again.
					System.out.println("Cursor is NULL");
				}

			}

			// Populate the list
			if (ArrayOfEach != null) {
				// A fresh list and adapter are made over the same PunchListInfo objects each time,
				// so checked states set earlier carry over.
				ArrayList<PunchListInfo> RecList = new ArrayList<PunchListInfo>();
				RecList.addAll(Arrays.asList(ArrayOfEach));
				listAdapter = new PunchArrayAdapter(this, RecList);
				lv.setAdapter(listAdapter);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**************************************************************************************/

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.punchlist);
		setupViews();

		// Retrieve array from last config
		ArrayOfEach = (PunchListInfo[]) getLastNonConfigurationInstance();

		// Fill details
		fillDetail();

	}

	/**************************************************************************************/

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the cursor and database left open by the last fillDetail.
		if (mCursor != null && !mCursor.isClosed()) {
			mCursor.close();
		}
		if (mDb != null && mDb.isOpen()) {
			mDb.close();
		}
	}

	/**************************************************************************************/

	@Override
	protected void onPause() {
		// An exception from the superclass onPause is printed and not rethrown.
		try {
			super.onPause();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**************************************************************************************/

	@Override
	protected void onResume() {
		super.onResume();

		// Fill details
		fillDetail();

	}

	/**************************************************************************************/

	private void setupViews() {

		try {

			// List Views
			lv = (ListView) findViewById(R.id.PunchList_ListView);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
					// Flips the model entry and mirrors it onto the row's checkbox through the
					// holder tag set in getView; unlike a checkbox click, this path writes no
					// trans record.
					PunchListInfo pEach = listAdapter.getItem(position);
					pEach.toggleChecked();
					PunchViewHolder viewHolder = (PunchViewHolder) item.getTag();
					viewHolder.getCheckBox().setChecked(pEach.isChecked());
				}
			});

			// Buttons
			btnNew = (Button) findViewById(R.id.PunchList_btnNew);
			btnNew.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Intent i = new Intent(CONTEXT, PunchListNew.class);
					// CLEAR_TOP with SINGLE_TOP reuses a PunchListNew already on the back stack,
					// closing whatever sits above it, instead of stacking a second copy.
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(i);

				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**************************************************************************************/

	static class PunchArrayAdapter extends ArrayAdapter<PunchListInfo> {

		private final LayoutInflater inflater;

		// Constructor to set the layout file that every row will use
		public PunchArrayAdapter(Context context, List<PunchListInfo> aPunchList) {
			// Every row uses punchlist_listview_items, which getView inflates itself through
			// inflater.
			super(context, R.layout.punchlist_listview_items, aPunchList);
			inflater = LayoutInflater.from(context);
		}

		/**************************************************************************************/
		
		final boolean addTrans(String asType, String asField1, String asField2, String asField3, String asField4, String asField5, String asField6, String asField7, String asField8, String asField9, String asField10, String asField11, boolean abForceOut, boolean bFromPause) {

			// Writes one transaction in two ways: as a tab-separated line given to saveDataToFile
			// for transbackup.txt and Completebackup.txt, then as an INSERT into trans. Returns
			// true once both steps finish and false on any exception.
			try {

				// Strings
				StringBuilder sSQL = new StringBuilder();

				// Variables
				long lRowCount = 1;

				// Database helper
				DBHelper dbHelper = new DBHelper(getContext());

				// Clean Fields
				String clean1 = Globals.sConvertBadChars(asField1);
				String clean2 = Globals.sConvertBadChars(asField2);
				String clean3 = Globals.sConvertBadChars(asField3);
				String clean4 = Globals.sConvertBadChars(asField4);
				String clean5 = Globals.sConvertBadChars(asField5);
				String clean6 = Globals.sConvertBadChars(asField6);
				String clean7 = Globals.sConvertBadChars(asField7);
				String clean8 = Globals.sConvertBadChars(asField8);
				String clean9 = Globals.sConvertBadChars(asField9);
				String clean10 = Globals.sConvertBadChars(asField10);
				String clean11 = Globals.sConvertBadChars(asField11);

				// **************************************************************************************
				// Save to Text File 1st (Quick Backup Data)
				// **************************************************************************************
				
				// Create String
				sSQL.setLength(0);
				// The backup line's leading number is the current trans row count plus one; with 4
				// rows in trans the line starts with 5.
				lRowCount += Globals.getSingleValueLong(getContext(), "SELECT COUNT(*) FROM trans");
				sSQL.append(String.valueOf(lRowCount) + "\t");
				sSQL.append(asType + "\t");
				sSQL.append(clean1 + "\t");
				sSQL.append(clean2 + "\t");
				sSQL.append(clean3 + "\t");
				sSQL.append(clean4 + "\t");
				sSQL.append(clean5 + "\t");
				sSQL.append(clean6 + "\t");
				sSQL.append(clean7 + "\t");
				sSQL.append(clean8 + "\t");
				sSQL.append(clean9 + "\t");
				sSQL.append(clean10 + "\t");
				// The eleven cleaned fields follow the type, tab-separated, and the line ends in
				// CRLF; asType is written as given, without sConvertBadChars.
				sSQL.append(clean11 + "\r\n");

				// backupfile
				Globals.saveDataToFile(getContext(), "transbackup.txt", sSQL.toString(), true);
				Log.v("saveDataToFile", "transbackup.txt");

				// completebackup
				Globals.saveDataToFile(getContext(), "Completebackup.txt", sSQL.toString(), true);
				Log.v("saveDataToFile", "Completebackup.txt");

				// **************************************************************************************
				// Save to Trans File
				// **************************************************************************************

				// Get writable database
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				// The insert runs in a transaction that is marked successful only after execSQL
				// returns, so endTransaction commits it.
				db.beginTransaction();

				// Create sql transaction statement
				sSQL.setLength(0);
				// Field1 to Field11 take the cleaned arguments in order; for punch toggles this
				// makes Field3 the punch ID and Field5 the timestamp that PunchListInfo later
				// compares.
				sSQL.append("INSERT INTO trans(transtype, Field1, Field2, Field3, Field4, Field5, Field6, Field7, Field8, Field9, Field10, Field11) VALUES(");
				sSQL.append(Globals.addQuotes(asType) + ", ");
				sSQL.append(Globals.addQuotes(clean1) + ", ");
				sSQL.append(Globals.addQuotes(clean2) + ", ");
				sSQL.append(Globals.addQuotes(clean3) + ", ");
				sSQL.append(Globals.addQuotes(clean4) + ", ");
				sSQL.append(Globals.addQuotes(clean5) + ", ");
				sSQL.append(Globals.addQuotes(clean6) + ", ");
				sSQL.append(Globals.addQuotes(clean7) + ", ");
				sSQL.append(Globals.addQuotes(clean8) + ", ");
				sSQL.append(Globals.addQuotes(clean9) + ", ");
				sSQL.append(Globals.addQuotes(clean10) + ", ");
				sSQL.append(Globals.addQuotes(clean11) + "); ");

				// Insert data into table
				db.execSQL(sSQL.toString());

				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();

			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

			return true;

		}

		
		/**************************************************************************************/

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			PunchListInfo PunchListEach = getItem(position);

			TextView tvInfo;
			CheckBox chkPunch;
			TextView tvPunchID;
			TextView tvDateTime;

			// A new row builds its holder and both listeners once, and recycled rows keep them, so
			// the listeners read their item from the checkbox tag rather than capturing the item
			// shown at creation.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.punchlist_listview_items, null);

				// Find the row's views
				tvInfo = (TextView) convertView.findViewById(R.id.PunchList_Info);
				chkPunch = (CheckBox) convertView.findViewById(R.id.PunchList_CheckBox);
				tvPunchID = (TextView) convertView.findViewById(R.id.PunchList_PunchID);
				tvDateTime = (TextView) convertView.findViewById(R.id.PunchList_DateTime);

				convertView.setTag(new PunchViewHolder(getContext(), tvInfo, tvDateTime, tvPunchID, chkPunch));

				final CheckBox chkRowPunch = chkPunch;
				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// A tap anywhere on the row is forwarded to the checkbox, so it toggles
						// and fires the checkbox listener just as a direct tap would.
						chkRowPunch.performClick();

					}

				});

				chkPunch.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						CheckBox cb = (CheckBox) v;
						PunchListInfo Each = (PunchListInfo) cb.getTag();

						// A row with an empty punch ID still toggles on screen but changes no
						// model state and writes no record.
						if (!Globals.isNullOrEmpty(Each.getPunchID())) {

							Each.setChecked(cb.isChecked());

							if (cb.isChecked()) {

								// Type 1 marks a check: Field1 is the work order, Field2 the tech
								// ID, Field3 the punch ID, Field5 the current date-time and Field7
								// the scheduled date-time.
								addTrans("1", Globals.getPreferenceString(getContext(), "WORK_ORDER", "CurrentWorkOrder"), Globals.getPreferenceString(getContext(), "TECH_ID", "CurrentWorkOrder"), Each.getPunchID(), "", Globals.getCurrentDateTime(true, true), "", Globals.getPreferenceString(getContext(), "DATETIME_SCHEDULED", "CurrentWorkOrder"), "", "", "", "", false, false);

							} else {

								// Type 2 records an uncheck with the same field layout, so the
								// newer of the two types decides the state rebuilt later.
								addTrans("2", Globals.getPreferenceString(getContext(), "WORK_ORDER", "CurrentWorkOrder"), Globals.getPreferenceString(getContext(), "TECH_ID", "CurrentWorkOrder"), Each.getPunchID(), "",Globals.getCurrentDateTime(true, true), "", Globals.getPreferenceString(getContext(), "DATETIME_SCHEDULED", "CurrentWorkOrder"), "", "", "", "", false, false);

							}
						}
					}
				});

			} else {
				PunchViewHolder viewHolder = (PunchViewHolder) convertView.getTag();
				chkPunch = viewHolder.getCheckBox();
				tvDateTime = viewHolder.getDateTime();
				tvInfo = viewHolder.getInfo();
				tvPunchID = viewHolder.getPunchID();

				// Slide the list items up or down
				Animation animation = AnimationUtils.loadAnimation(getContext(), (position > viewHolder.getPosition()) ? R.anim.anim_up_from_bottom : R.anim.anim_down_from_top);
				convertView.startAnimation(animation);
				viewHolder.setPosition(position);
			}

			// Rebinding the tag on every call keeps a recycled checkbox pointing at the item now
			// shown, not at the one it was created for.
			chkPunch.setTag(PunchListEach);
			chkPunch.setChecked(PunchListEach.isChecked());
			tvDateTime.setText(PunchListEach.getDateTime());
			tvInfo.setText(PunchListEach.getInfo());
			tvPunchID.setText(PunchListEach.getPunchID());

			return convertView;

		}

	}

	/**************************************************************************************/

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Returns the built array, or null if none was built, so a recreated activity can reuse
		// the entries and their checked flags.
		return ArrayOfEach;
	}

	/**************************************************************************************/

	public static class PunchListInfo {

		private String Info = "";
		private String DateTime = "";
		private boolean checked = false;
		private String PunchID = "";
		private int iPosition = -1;

		public PunchListInfo(Context CONTEXT, String aPunchID, String aDateTime, String aInfo) {

			try {

				StringBuilder sql = new StringBuilder();

				// Initialize fields
				Info = aInfo;
				DateTime = aDateTime;
				PunchID = aPunchID;

				// Initialize Objects 
				Date dType1Date = Globals.parseDate("2000-1-1");
				// Both dates start at the same fixed value, so a punch with no trans rows of
				// either type compares equal and starts unchecked.
				Date dType2Date = Globals.parseDate("2000-1-1");

				// If there's a matching 1, then get the last date
				sql.setLength(0);
				sql.append(" SELECT COUNT(*) FROM trans ");
				sql.append(" WHERE transtype = '1' ");
				sql.append(" AND Field3 = " + Globals.addQuotes(aPunchID));
				if (Globals.getSingleValueLong(CONTEXT, sql.toString()) > 0) {

					sql.setLength(0);
					sql.append(" SELECT MAX(field5) FROM trans ");
					sql.append(" WHERE transtype = '1' ");
					sql.append(" AND Field3 = " + Globals.addQuotes(aPunchID));
					// MAX(field5) picks the largest stored field5 among this punch's type-1 rows;
					// it is then reformatted by sFormatYYYY and parsed into a Date.
					dType1Date = Globals.parseDate(Globals.sFormatYYYY(CONTEXT, Globals.getSingleValueString(sql.toString()), true, true));

				}

				// If there's a matching 2, then get the last date
				sql.setLength(0);
				sql.append(" SELECT COUNT(*) FROM trans ");
				sql.append(" WHERE transtype = '2' ");
				sql.append(" AND Field3 = " + Globals.addQuotes(aPunchID));
				if (Globals.getSingleValueLong(CONTEXT, sql.toString()) > 0) {

					sql.setLength(0);
					sql.append(" SELECT MAX(field5) FROM trans ");
					sql.append(" WHERE transtype = '2' ");
					sql.append(" AND Field3 = " + Globals.addQuotes(aPunchID));
					sql.append(" ORDER BY field5 DESC");
					dType2Date = Globals.parseDate(Globals.sFormatYYYY(CONTEXT, Globals.getSingleValueString(sql.toString()), true, true));

				}

				// Compare the two dates
				if (dType1Date.equals(dType2Date)) {
					checked = false;
				} else if (dType2Date.before(dType1Date)) {
					checked = true;
				} else {
					checked = false;
				}

			} catch (Exception e) {
				// A failed query or parse leaves the text fields already set and checked at false.
				e.printStackTrace();
			}

		}

		public String getDateTime() {
			return DateTime;
		}

		public String getInfo() {
			return Info;
		}

		public String getPunchID() {
			return PunchID;
		}

		public int getPosition() {
			return iPosition;
		}

		public boolean isChecked() {
			return checked;
		}

		public void setChecked(boolean checked) {
			this.checked = checked;
		}

		public void setDateTime(String aDateTime) {
			DateTime = aDateTime;
		}

		public void setInfo(String aInfo) {
			Info = aInfo;
		}

		public void setPunchID(String aPunchID) {
			PunchID = aPunchID;
		}

		/**
		 * Used by the list's item click; it flips only this flag and writes nothing to the
		 * database.
		 */
		public void toggleChecked() {
			checked = !checked;
		}

		@Override
		public String toString() {
			return Info;
		}

	}

	/**************************************************************************************/

	private static class PunchViewHolder {
		private TextView tvInfo;
		private TextView tvDateTime;
		private TextView tvPunchID;
		private CheckBox chkPunch;
		private final Context mCONTEXT;
		/**
		 * Last list position this row displayed, which getView uses to pick the slide direction.
		 */
		private int iPosition;

		public PunchViewHolder(Context aContext, TextView aInfo, TextView aDateTime, TextView aPunchID, CheckBox aCheckBox) {

			tvInfo = aInfo;
			tvDateTime = aDateTime;
			tvPunchID = aPunchID;
			chkPunch = aCheckBox;
			mCONTEXT = aContext;

			// Don't show this field
			tvPunchID.setVisibility(View.INVISIBLE);

		}

		public CheckBox getCheckBox() {
			return chkPunch;
		}

		public Context getContext() {
			return mCONTEXT;
		}

		public TextView getDateTime() {
			return tvDateTime;
		}

		public TextView getInfo() {
			return tvInfo;
		}

		public TextView getPunchID() {
			return tvPunchID;
		}

		public void setCheckBox(CheckBox checkBox) {
			this.chkPunch = checkBox;
		}

		public void setDateTime(TextView textView) {
			tvDateTime = textView;
		}

		public void setInfo(TextView textView) {
			tvInfo = textView;
		}

		public void setPunchID(TextView textView) {
			tvPunchID = textView;
		}

		public int getPosition() {
			return iPosition;
		}

		public void setPosition(int pos) {
			this.iPosition = pos;
		}

	}
}
