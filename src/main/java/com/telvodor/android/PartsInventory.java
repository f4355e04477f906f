/*
 * Shows the inventory parts that belong to one flat-rate part and saves their quantities, which
 * the user can edit, as inventory lines in Materials. onCreate reads the intent extras and
 * preferences and works out the materials row key. It then fills invList, either from existing
 * inventory lines or from the parts_inventory defaults, and hands the list to
 * PartsInventoryAdapter. The Next button saves each row through doSave, which updates or inserts a
 * Materials line and logs it through addTrans. The screen then either opens a survey or routes
 * back through leaveActivity. The sSQL builder and the mDb handle are shared by all of these
 * steps.
 */
package com.telvodor.android;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class PartsInventory extends HSActivity {

	/**
	 * Holds this activity so the anonymous click listener and the Globals calls get a Context
	 * without qualifying this.
	 */
	private final Context CONTEXT = this;

	private SQLiteDatabase mDb;
	private DBHelper mDbHelper;
	/**
	 * Shared query builder; every use resets it with setLength(0) first, so text from an earlier
	 * query never leaks into the next one.
	 */
	private StringBuilder sSQL;
	/**
	 * Cursor for the list query, kept in a field so onPause and onDestroy can release it.
	 */
	private Cursor mCursor;
	private PartsInventoryAdapter pia;

	private ListView lv;
	private Button btnNext;
	private Button btnBack;
	private TextView tvDescription;

	// get extras
	private String sTimeStamp;
	private String sFrom;
	private String sOpenedFrom;
	private String sFlatRatePartId;
	private String sWorkOrder;
	private String sPoNumber;
	private String sLocation;
	private String sAssetIdent;
	private String sWarrantyFlag;
	/**
	 * Stays -1 when no key extra was passed; otherwise it is the materials row id. It is joined to
	 * the flat-rate part id to form the part_id of inventory lines, so "FR10" with key 42 gives
	 * "FR10~42".
	 */
	private int iIDKey;

	private final String FROM = "From";
	private final String OPENED_FROM = "OpenedFrom";
	/**
	 * One map per row with keys partNumber, desc and quantity; the adapter writes typed quantities
	 * back into these same maps, which is how the Next handler sees edits.
	 */
	final ArrayList<HashMap<String, String>> invList = new ArrayList<HashMap<String, String>>();
	/**
	 * Chooses UPDATE rather than INSERT in doSave; it ends up true only when inventory lines
	 * already exist for this key.
	 */
	private boolean editMode = false;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.parts_inventory);

		Globals.validateData(CONTEXT);

		HashMap<String, String> data = new HashMap<String, String>();

		// create the DB stuff
		sSQL = new StringBuilder();
		mDbHelper = new DBHelper(this);
		mDb = mDbHelper.getReadableDatabase();

		// get the extras
		getExtras(getIntent());

		// init gui
		setupViews();

		// preferences
		getPreferences();

		// A key of -1 means the caller passed none, so the key is looked up from the parent
		// materials row below.
		if (iIDKey > -1) {
			// key was passed in, so edit the existing lines
			editMode = true;
		} else {
			// look up the ID of the materials line for this part
			sSQL.setLength(0);
			sSQL.append(" SELECT _id FROM materials ");
			sSQL.append(" WHERE part_id = "	+ Globals.addQuotes(sFlatRatePartId));
			sSQL.append(" AND datetime_stamp = "	+ Globals.addQuotes(sTimeStamp));

			// Takes the id of the materials row matching this flat-rate part and timestamp; that
			// id becomes the "~key" suffix of every inventory line.
			iIDKey = Integer.parseInt(Globals.getSingleValueString(sSQL.toString()));
		}

		// See if parts inventory exists in materials
		boolean bExist = false;
		String[] queryArgs;

		// Only a key passed in by the caller is checked for existing lines; a key looked up above
		// always loads the parts_inventory defaults.
		if (editMode)
		{
			sSQL.setLength(0);
			sSQL.append(" SELECT COUNT(*) FROM materials ");
			sSQL.append(" WHERE part_id = " + Globals.addQuotes(sFlatRatePartId + "~" + iIDKey));
			sSQL.append(" AND part_type = " + Globals.addQuotes("I"));

			if (Globals.getSingleValueLong(CONTEXT, sSQL.toString()) > 0)
				bExist = true;
		}
		// Resets editMode to the check result, so a passed key with no "I" lines falls back to
		// inserting new lines.
		editMode = bExist;

		if (bExist)
		{
			// show parts inventory in materials
			sSQL.setLength(0);
			// Aliases give both branches the same inventory_part_number, quantity and
			// part_description columns, so the loop below reads either result set unchanged.
			sSQL.append(" SELECT materials.part_id, materials.inventory_part_id AS inventory_part_number, parts_inventory.sort_order, materials.quantity, materials.part_desc AS part_description FROM materials, parts_inventory ");
			sSQL.append(" WHERE materials.inventory_part_id = parts_inventory.inventory_part_number ");
			sSQL.append(" AND materials.part_id = ? ");
			sSQL.append(" AND parts_inventory.part_number = ? ");
			sSQL.append(" AND materials.part_type = ? ");
			queryArgs = new String[] { sFlatRatePartId + "~" + iIDKey, sFlatRatePartId, "I" };
		}
		else
		{
			// Dynamically show parts inventory for chosen code

			sSQL.setLength(0);
			// First visit: default quantities come from parts_inventory and descriptions from the
			// matching parts rows.
			sSQL.append(" SELECT parts_inventory.part_number, parts_inventory.inventory_part_number AS inventory_part_number, parts_inventory.sort_order, parts_inventory.quantity, parts.part_desc AS part_description FROM parts_inventory, parts ");
			sSQL.append(" WHERE part_number = ? ");
			sSQL.append(" AND parts_inventory.inventory_part_number = parts.part_id ");
			queryArgs = new String[] { sFlatRatePartId };
		}

		// Values are bound as parameters, in the order of the ? marks in whichever query was
		// built.
		mCursor = mDb.rawQuery(sSQL.toString(), queryArgs);

		if (mCursor.moveToFirst())
		{
			// Each row becomes one map; the quantity is read as a string because the EditText
			// edits it as text.
			while (!mCursor.isAfterLast()) {
				HashMap<String,String> item = new HashMap();
				item.put( "partNumber", mCursor.getString(mCursor.getColumnIndex("inventory_part_number")));
				item.put( "desc", mCursor.getString(mCursor.getColumnIndex("part_description")));
				item.put( "quantity", mCursor.getString(mCursor.getColumnIndex("quantity")));
				invList.add( item );
				mCursor.moveToNext();
			}
		}

		// display the list

		pia = new PartsInventoryAdapter(CONTEXT, invList, true);
		lv.setAdapter(pia);

	}

	@Override
	protected void onDestroy() {
		// Releases the list cursor and the database handle, if still open, before the activity is
		// torn down.
		if (mCursor != null && !mCursor.isClosed()) {
			mCursor.close();
		}
		if (mDb != null && mDb.isOpen()) {
			mDb.close();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		mCursor.deactivate();
		super.onPause();
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	/**
	 * String extras that are absent stay null; the key defaults to -1, which onCreate treats as
	 * "look it up".
	 */
	private void getExtras(Intent iIncoming) {

		sFrom = iIncoming.getStringExtra(FROM);
		sOpenedFrom = iIncoming.getStringExtra(OPENED_FROM);
		sFlatRatePartId = iIncoming.getStringExtra("flatRatePartId");
		sTimeStamp = iIncoming.getStringExtra("timeStamp");
		iIDKey = iIncoming.getIntExtra("iIDKey", -1);
		sPoNumber = iIncoming.getStringExtra("poNumber");
		sLocation = iIncoming.getStringExtra("location");
		sWarrantyFlag = iIncoming.getStringExtra("warrantyFlag");
	}

	/**
	 * Both values come from the CurrentWorkOrder preference group; sWorkOrder is what
	 * leaveActivity uses to count materials.
	 */
	private void getPreferences() {

		// get the current work order
		sWorkOrder = Globals.getPreferenceString(CONTEXT, "WORK_ORDER",
				"CurrentWorkOrder");

		sAssetIdent = Globals.getPreferenceString(CONTEXT, "ASSET_ID",
				"CurrentWorkOrder");

	}

	private void setupViews() {

		btnNext = (Button) findViewById(R.id.PartsInventory_btnNext);
		lv = (ListView) findViewById(R.id.PartsInventory_ListView);

		btnNext.setText(getString(R.string.next));

		// Saves every row, then opens a survey or leaves the screen.
		btnNext.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {


				int aCount = pia.getCount();
				String partId;
				String partCount;

				// Rows are saved in list order and the loop stops at the first failed save.
				// Earlier rows stay saved, later ones are skipped, and navigation still goes
				// ahead.
				for (int i = 0; i < aCount; i++) {
					partId = pia.getItemPartNumber(i);
					partCount = pia.getItemQuantity(i);

					// Add item to materials
					if(!doSave(partId.toString(), partCount.toString())){
						break;
					}

				}

				boolean bSurvey = true;
				// Callers marked EstimateList or Materials never get a survey.
				if (sFrom.equals("EstimateList")
						|| sFrom.equals("Materials")) {
					bSurvey = false;
				}

				if (bSurvey)  // check for a survey
				{
					// Find survey questions for flat rate parts id and trigger
					// A survey value that doesn't parse counts as no survey.
					int nSurvey = 0;
					try {
						// The survey column of the flat-rate part holds a question id; a
						// non-positive value means no survey.
						nSurvey = Integer.parseInt(Globals
								.getSingleValueString("SELECT survey FROM Parts WHERE part_id = "
										+ Globals
												.addQuotes(sFlatRatePartId)));
					} catch (NumberFormatException e) {
						nSurvey = 0;
					}

					// For a positive id, SurveyQuestion gets the flat-rate part, timestamp and
					// key. leaveActivity is not called on this path.
					if (nSurvey > 0) {
						// go to question screen
						Intent intent = new Intent(CONTEXT,
								SurveyQuestion.class);

						intent.putExtra("id", nSurvey);
						intent.putExtra("from", "Parts");
						intent.putExtra("fnPartNumber", sFlatRatePartId);
						intent.putExtra("fnPartStamp", sTimeStamp);
						intent.putExtra("iIDKey", iIDKey);

						// Start a new activity
						startActivity(intent);
					} else {
						leaveActivity();
					}
				} else {
					leaveActivity();
				}

			}
		});

	}

	/**
	 * Returns false if pId is not in parts or anything throws. Otherwise it updates (editMode) or
	 * inserts the "I" line keyed by "flatRate~key" and pId, commits it, and returns the result of
	 * logging it through addTrans.
	 */
	private boolean doSave(String pId, String pQuantity) {
		boolean bResult;
		Cursor q = null;

		try {
			sSQL.setLength(0);
			sSQL.append("SELECT * FROM parts WHERE part_id = ?");

			// Replaces the readable handle from onCreate with a writable one; each save opens and
			// closes it.
			mDb = mDbHelper.getWritableDatabase();
			q = mDb.rawQuery(sSQL.toString(), new String[] { pId });

			// update or add the materials line
			if (q.moveToFirst()) {   // part exists
				if (editMode) {
					mDb.beginTransaction();

					sSQL.setLength(0);
					sSQL.append(" UPDATE Materials ");
					sSQL.append(" SET part_desc = ?");
					sSQL.append(", quantity = ?");
					sSQL.append(", price = ?");
					sSQL.append(", warranty_flag = ?");
					sSQL.append(", po_number = ?");
					sSQL.append(", length = ?");
					sSQL.append(", width = ?");
					sSQL.append(", length_uofm = ?");
					sSQL.append(", width_uofm = ?");
					sSQL.append(", asset_ident = ?");
					sSQL.append(", location = ?");
					sSQL.append(", datetime_stamp = ?");

					sSQL.append(" WHERE part_id = ?");
					sSQL.append(" AND inventory_part_id = ?");

					// Description and dimensions are refreshed from the parts row, while price and
					// asset_ident are set to empty strings.
					mDb.execSQL(sSQL.toString(), new Object[] {
							q.getString(q.getColumnIndex("part_desc")),
							pQuantity,
							"",
							sWarrantyFlag,
							sPoNumber,
							q.getString(q.getColumnIndex("length")),
							q.getString(q.getColumnIndex("width")),
							q.getString(q.getColumnIndex("Length_uofm")),
							q.getString(q.getColumnIndex("Width_uofm")),
							"",
							sLocation,
							sTimeStamp,
							sFlatRatePartId + "~" + iIDKey,
							pId });
					mDb.setTransactionSuccessful();

				} else {
					mDb.beginTransaction();

					// New inventory lines take the current work order and schedule from
					// preferences and are marked part_type "I", previous_history "N".
					ContentValues values = new ContentValues();

					values.put("work_order", Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"));
					values.put("datetime_scheduled", Globals.getPreferenceString(CONTEXT, "DATETIME_SCHEDULED", "CurrentWorkOrder"));
					values.put("part_id", sFlatRatePartId + "~" + iIDKey);
					values.put("inventory_part_id", pId);
					values.put("part_desc", q.getString(q.getColumnIndex("part_desc")));
					values.put("datetime_stamp", sTimeStamp);
					values.put("warranty_flag", sWarrantyFlag);
					values.put("price", "");
					values.put("po_number", sPoNumber);
					values.put("quantity", pQuantity);
					values.put("previous_history", "N");
					values.put("part_type", "I");
					values.put("length", q.getString(q.getColumnIndex("length")));
					values.put("length_uofm", q.getString(q.getColumnIndex("Length_uofm")));
					values.put("width", q.getString(q.getColumnIndex("width")));
					values.put("width_uofm", q.getString(q.getColumnIndex("Width_uofm")));
					values.put("asset_ident", "");
					values.put("location", sLocation);

					mDb.insert("Materials", null, values);

					mDb.setTransactionSuccessful();

				}
				// Ends the committed transaction and closes the handle before addTrans, which may
				// open its own.
				if (mDb != null && mDb.isOpen()) {
					if (mDb.inTransaction()) mDb.endTransaction();
					mDb.close();
				}
				// Type "Z" is only written to the backup files. Warranty and location are joined
				// with "~" ("Y" and "L1" give "Y~L1"), and the flat-rate part is prefixed "P~".
				bResult = addTrans("Z",
						Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"),
						pId,
						sWarrantyFlag + "~" + sLocation,
						pQuantity,
						sTimeStamp,
						"Test",
						Globals.getPreferenceString(CONTEXT, "DATETIME_SCHEDULED", "CurrentWorkOrder"),
						"",
						"",
						sPoNumber,
						"P" + "~" + sFlatRatePartId,
						false,
						false);
				q.close();
			} else {
				// doesn't exist in parts so don't add it to materials
				mDb.close();
				bResult = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			bResult = false;
		} finally {
			// Runs on every path. A transaction still open here was never marked successful, so
			// ending it rolls the change back.
			if (q != null && !q.isClosed()) q.close();
			if (mDb != null && mDb.isOpen()) {
				if (mDb.inTransaction()) mDb.endTransaction();
				mDb.close();
			}
		}
		return bResult;
	}

	/**
	 * Cleans each value, builds one tab-separated line and appends it to two backup files. Types
	 * "Z" and "@" stop there; any other type is also inserted into trans. Returns false if
	 * anything throws.
	 */
	private boolean addTrans(String pTransType, String pWorkOrder,
			String pPart, String pWarranty, String pQuantity,
			String pDatetimeStamp, String pAssetIdent, String pWorkOrdDatetimeScheduled, String pDatetimeTrans,
			String pfn_SelectedLocation, String ppo_Number,
			String pPartNumber, boolean forceOut, boolean fromPause)
	{

		boolean bResult = false;

		try {
			StringBuilder sSQL = new StringBuilder();
			sSQL.setLength(0);
			
			// normalize variables
			pWorkOrder = Globals.sConvertBadChars(pWorkOrder);
			pPart = Globals.sConvertBadChars(pPart);
			pWarranty = Globals.sConvertBadChars(pWarranty);
			pQuantity = Globals.sConvertBadChars(pQuantity);
			pDatetimeStamp = Globals.sConvertBadChars(pDatetimeStamp);
			pAssetIdent = Globals.sConvertBadChars(pAssetIdent);
			pWorkOrdDatetimeScheduled = Globals.sConvertBadChars(pWorkOrdDatetimeScheduled);
			pDatetimeTrans = Globals.sConvertBadChars(pDatetimeTrans);
			pfn_SelectedLocation = Globals.sConvertBadChars(pfn_SelectedLocation);
			ppo_Number = Globals.sConvertBadChars(ppo_Number);
			pPartNumber = Globals.sConvertBadChars(pPartNumber);
			
			sSQL.setLength(0);
			// The line starts with the trans row count plus one, so 7 existing rows give a line
			// starting "8\t"; it ends with CRLF.
			sSQL.append((Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM trans") + 1) + "\t");
			sSQL.append(pTransType+ "\t");
			sSQL.append(pWorkOrder+ "\t");
			sSQL.append(pPart+ "\t");
			sSQL.append(pWarranty+ "\t");
			sSQL.append(pQuantity+ "\t");
			sSQL.append(pDatetimeStamp+ "\t");
			sSQL.append(pAssetIdent+ "\t");
			sSQL.append(pWorkOrdDatetimeScheduled+ "\t");
			sSQL.append(pDatetimeTrans+ "\t");
			sSQL.append(pfn_SelectedLocation+ "\t");
			sSQL.append(ppo_Number+ "\t");
			sSQL.append(pPartNumber+ "\r\n");

			// write this line to the backup files
			Globals.saveDataToFile(CONTEXT, "transbackup.txt", sSQL.toString(), true);
			Log.v("saveDataToFile", "transbackup.txt");
			Globals.saveDataToFile(CONTEXT, "Completebackup.txt", sSQL.toString(), true);
			Log.v("saveDataToFile", "Completebackup.txt");

			// these types are only written to the backup files
			if (pTransType.equals("Z")||pTransType.equals("@"))
			{
				bResult = true;
				return bResult;
			}
			
			// Only reached by types other than "Z" and "@", so those never open the database.
			mDb = mDbHelper.getWritableDatabase();
			mDb.beginTransaction();
			
			sSQL.setLength(0);
			// transtype and field1 to field11 map in order onto the twelve bound values below.
			sSQL.append("INSERT INTO trans(transtype, field1, field2, field3, field4, field5, field6, field7, field8, field9, field10, field11) VALUES(");
			sSQL.append("?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?); ");
			
			// Execute the query.
			mDb.execSQL(sSQL.toString(), new Object[] {
					pTransType,
					pWorkOrder,
					pPart,
					pWarranty,
					pQuantity,
					pDatetimeStamp,
					pAssetIdent,
					pWorkOrdDatetimeScheduled,
					pDatetimeTrans,
					pfn_SelectedLocation,
					ppo_Number,
					pPartNumber });

			// Set the transaction as successful and end the transaction.
			mDb.setTransactionSuccessful();
			mDb.endTransaction();
		    
		    bResult = true;
			// always close the database
			mDb.close();
		    
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return bResult;
	}
	

	/**
	 * Does not call super, so the back key leaves the screen open; leaving happens through the
	 * Next button.
	 */
	@Override
	public void onBackPressed() {

		try {
			if (!Globals.isNullOrEmpty(sOpenedFrom))
			{
			}
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}

	/**
	 * Routing uses sOpenedFrom. EstimateList, WOList and ShoppingList return to those lists.
	 * Otherwise the screen goes to Materials if the work order has lines, else to AssetLines or
	 * SurveyGrid, falling back to WODetail.
	 */
	private void leaveActivity() {
		// leave activity
		try {
			if (!Globals.isNullOrEmpty(sOpenedFrom)
					&& sOpenedFrom.equals("EstimateList")) {
				// go back to estimate list
				Intent i = new Intent(CONTEXT, EstimateList.class);
				// CLEAR_TOP with SINGLE_TOP brings back an existing instance of the target and
				// removes the activities above it, including this one.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);

			} else if (!Globals.isNullOrEmpty(sOpenedFrom)
					&& sOpenedFrom.equals("WOList")) {
				// go back to work order list
				Intent i = new Intent(CONTEXT, WOList.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);

			} else if (!Globals.isNullOrEmpty(sOpenedFrom)
					&& sOpenedFrom.equals("ShoppingList")) {
				// go back to shopping list
				Intent i = new Intent(CONTEXT, ShoppingList.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);

			} else {
				// go to materials if this work order has any
				long iMatCount = Globals
						.getSingleValueLong(
								CONTEXT,
								"SELECT COUNT(*) FROM Materials WHERE work_order = "
										+ Globals.addQuotes(sWorkOrder)
										+ ";");
				// Any materials line on the current work order sends the user to Materials,
				// whatever the caller was.
				if (iMatCount > 0) {

					// go back to materials
					Intent i = new Intent(CONTEXT, Materials.class);

					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
									| Intent.FLAG_ACTIVITY_SINGLE_TOP);

					// Only these callers are passed on as both From and OpenedFrom, so Materials
					// can route back to them; the match ignores case.
					if (!Globals.isNullOrEmpty(sOpenedFrom)
							&& (sOpenedFrom
									.equalsIgnoreCase("AssetLines")
									|| sOpenedFrom
									.equalsIgnoreCase("SurveyGrid") || sOpenedFrom
									.equalsIgnoreCase("SurveyQuestion"))) {
						i.putExtra(FROM, sOpenedFrom);
						i.putExtra(OPENED_FROM, sOpenedFrom);

					}

					startActivity(i);
				} else {

					if (!Globals.isNullOrEmpty(sOpenedFrom)
							&& sOpenedFrom
							.equalsIgnoreCase("AssetLines")) {
						Intent i = new Intent(CONTEXT,
								AssetLines.class);

						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
										| Intent.FLAG_ACTIVITY_SINGLE_TOP);

						startActivity(i);
					} else {
						if (!Globals.isNullOrEmpty(sOpenedFrom)
								&& sOpenedFrom
								.equalsIgnoreCase("SurveyGrid")) {
							Intent i = new Intent(CONTEXT,
									SurveyGrid.class);

							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
											| Intent.FLAG_ACTIVITY_SINGLE_TOP);

							startActivity(i);
						} else {
							// go back to WO Details
							Intent i = new Intent(CONTEXT,
									WODetail.class);

							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
											| Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivity(i);
						}
					}
				}
			}
		} catch (Exception e) {
			// A routing failure is only printed, so the user stays on this screen.
			e.printStackTrace();
		}
	}


}
