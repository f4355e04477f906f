/*
 * Shows one asset's descriptive fields as a list. Each field definition comes from AssetData,
 * filtered to the asset's type and ordered by Sort_order, and is paired with its stored value from
 * ContactAssetData. onCreate reads the intent extras and preferences, builds the views, and runs
 * the query whose cursor is shared by the inner adapter, the row-click handler, the Remarks button
 * and onBackPressed; each of them moves the cursor before reading. Tapping a row opens an entry
 * screen chosen by the row's DataType and TextType. When launched with sFrom "SurveyQuestion",
 * leaving copies every row's value into Globals.gsAssSurvey and returns a result.
 */
package com.telvodor.android;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

public class AssetLines extends HSActivity {

	/**
	 * sFrom is never null once getExtras has run, so later code can call equals on it directly.
	 */
	private String sWorkOrder, sAssetName, sAssetDesc, sAssetIdent, sTypeNum, sFrom;

	/**
	 * Alias of the activity so anonymous listeners can pass it as a Context.
	 */
	private final Context CONTEXT = this;

	private AssetLinesAdapter ala;
	/**
	 * One row per field definition; its position is shared, so every reader moves it first.
	 */
	private Cursor mCursor;
	/**
	 * Kept so onDestroy can close the database opened in onCreate.
	 */
	private SQLiteDatabase mDb;

	private TextView tvName, tvType, tvDesc;
	private Button btnParts, btnRemarks, btnLocation, btnDone;
	private ListView lvList;

	private void getExtras(Intent intent) {
		sAssetName = intent.getStringExtra("Asset_name");
		sAssetDesc = intent.getStringExtra("Asset_Desc");
		sTypeNum = intent.getStringExtra("TypeNum");
		
		sFrom = Globals.ifNullMakeEmpty(intent.getStringExtra("sFrom"));
		
		// Without an Asset_ident extra, the asset falls back to the ASSET_ID preference in
		// CurrentWorkOrder; the work order always comes from that preference.
		if(intent.getStringExtra("Asset_ident") == null) {
			sAssetIdent = Globals.getPreferenceString(CONTEXT, "ASSET_ID", "CurrentWorkOrder");
		} else {
			sAssetIdent = intent.getStringExtra("Asset_ident");
		}
		
		sWorkOrder = Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder");
	}

	/**
	 * A null value becomes the bare SQL keyword NULL, and anything else is quoted and escaped, so
	 * O'Neil becomes 'O''Neil'. A comparison such as "= NULL" matches no row in SQL, so a null
	 * identifier yields an empty list.
	 */
	private static String sqlValue(String value) {
		return value == null ? "NULL" : DatabaseUtils.sqlEscapeString(value);
	}

	/**
	 * Reports RESULT_OK with bBackout true; survey-mode onBackPressed sends false instead, so the
	 * caller can tell the two exits apart.
	 */
	private void moveBackAsset(){
		Intent returnIntent = new Intent();
		returnIntent.putExtra("bBackout", true);
		this.setResult(RESULT_OK,returnIntent);
		
		finish();
	}
	
	@Override
	public void onBackPressed(){

		if (sFrom.equalsIgnoreCase("SurveyQuestion")){
			// nCounter ties cursor row n to array row n of gsAssSurvey, whose column 11 receives
			// that field's value. The array therefore needs at least as many rows as the cursor.
			int nCounter = 0;
			
			// getView or a row click may have left the cursor anywhere, so the copy loop restarts
			// at the first row.
			mCursor.moveToFirst();
			while(!mCursor.isAfterLast()) {
				Globals.gsAssSurvey[nCounter][11] = Globals.getSingleValueString( "SELECT Asset_Data FROM ContactAssetData WHERE Asset_ident = " + sqlValue(sAssetIdent) + " AND TypeNum = " + mCursor.getString(mCursor.getColumnIndex("TypeNum")) + " AND DataNum = " + mCursor.getString(mCursor.getColumnIndex("DataNum")));
				
				nCounter++;
				
				mCursor.moveToNext();
			}
			
			Intent returnIntent = new Intent();
			returnIntent.putExtra("bBackout", false);
			this.setResult(RESULT_OK,returnIntent);
			
			finish();
		} else {
			// Asset lists are simply returned to. Any other caller is replaced by WODetail: with
			// CLEAR_TOP and SINGLE_TOP, an existing WODetail in the task is reused and the
			// activities above it are finished.
			if(sFrom.equals("Assets") || sFrom.equals("AssetsNew")) {

				finish();
			} else {
				Intent i = new Intent(CONTEXT, WODetail.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.asset_lines);
		setTitle("Asset Information");

		Globals.validateData(CONTEXT);

		// Must run before setupViews, which reads sFrom, sTypeNum, sAssetName and sAssetDesc.
		getExtras(getIntent());

		setupViews();

		/*
		 * Prep statements for Asset Lines
		 */
		String assetWhere = " WHERE " +
				"ContactAsset.Asset_ident = " + sqlValue(sAssetIdent);
		
		// Combined with the join condition below, each AssetData definition of the asset's type
		// appears once for every ContactAsset row that matches this identifier and type.
		String typeWhere = " AND ContactAsset.TypeNum = " + sqlValue(sTypeNum);

		DBHelper dbHelp = new DBHelper(CONTEXT);
		mDb = dbHelp.getReadableDatabase();
		mCursor = mDb.rawQuery(
				" SELECT AssetData.TypeNum, AssetData.DataNum, " +
				"AssetData.DataDesc, AssetData.DataType, " +
				"AssetData.Option_list, AssetData.TextType,  " +
				"AssetData.TextLen, AssetData.Sort_order, " +
				"ContactAsset.Asset_Desc, ContactAsset.field_remarks  " +
				"FROM AssetData, ContactAsset " +
				assetWhere + typeWhere +
				" AND ContactAsset.TypeNum = AssetData.TypeNum " +
				" ORDER BY AssetData.Sort_order", null);

		// Hands the cursor's lifecycle to the activity, which deactivates it on stop, requeries it
		// on restart and closes it on destroy.
		startManagingCursor(mCursor);

		// Created only after mCursor exists, because getCount reads it.
		ala = new AssetLinesAdapter();
		lvList.setAdapter(ala);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if(mDb != null) {
			if(mDb.isOpen()) mDb.close();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Goes through the adapter's override, which requeries first. Values saved in an entry
		// screen therefore show on return, and the first display after onCreate is requeried once
		// as well.
		ala.notifyDataSetChanged();
	}

	private void setupViews() {
		tvName = (TextView) findViewById(R.id.AssetLines_tvName);
		tvType = (TextView) findViewById(R.id.AssetLines_tvType);
		tvDesc = (TextView) findViewById(R.id.AssetLines_tvDesc);
		btnParts = (Button) findViewById(R.id.AssetLines_btnParts);
		btnRemarks = (Button) findViewById(R.id.AssetLines_btnRemarks);
		btnLocation = (Button) findViewById(R.id.AssetLines_btnLocation);
		btnDone = (Button) findViewById(R.id.AssetLines_btnDone);
		lvList = (ListView) findViewById(R.id.AssetLines_lvList);

		tvName.setText(getString(R.string.assetName)+": "+sAssetName);
		tvType.setText(getString(R.string.assetType)+": "+Globals.getSingleValueString(" SELECT TypeDesc FROM assettype WHERE TypeNum = " + sqlValue(sTypeNum)));
		tvDesc.setText(getString(R.string.assetDesc)+": "+sAssetDesc);

		// In survey mode the Remarks button becomes a Back button and Parts is hidden.
		if (sFrom.equalsIgnoreCase("SurveyQuestion")){
			btnRemarks.setText(getString(R.string.back));
			btnRemarks.setVisibility(View.VISIBLE);
			btnParts.setVisibility(View.GONE);
		}
		
		btnParts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();

				// If materials are already recorded for this work order and asset, their list
				// opens; otherwise the user starts from the part categories.
				if(Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM Materials WHERE work_order = " + Globals.addQuotes(sWorkOrder) + " AND asset_ident = " + sqlValue(sAssetIdent)) > 0) {
					i.setClass(CONTEXT, Materials.class);
					i.putExtra("From", "AssetLines");
					i.putExtra("OpenedFrom", "AssetLines");
				} else {
					i.setClass(CONTEXT, PartsCategory.class);
					i.putExtra("OpenedFrom", "AssetLines");
					i.putExtra("ActivityType", "PartCats");
				}

				startActivity(i);
			}
		});

		btnRemarks.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				// The repurposed button is recognised by its label matching the back string set in
				// survey mode.
				if (btnRemarks.getText().toString().equals(getString(R.string.back))){
					moveBackAsset();
					
				} else {
					Intent i = new Intent(CONTEXT, RemarksEntry.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					i.putExtra("From", "AssetLines");
					// Reads Asset_Desc from whichever row getView or onItemClick last left the
					// cursor on, or the first row; with no rows the asset description extra is used.
					boolean bNoRow = (mCursor.isBeforeFirst() || mCursor.isAfterLast()) && !mCursor.moveToFirst();
					i.putExtra("Title", bNoRow ? sAssetDesc : mCursor.getString(mCursor.getColumnIndex("Asset_Desc")));
					// The remarks text comes from the FIELD_REMARKS preference, not the cursor's
					// field_remarks column.
					i.putExtra("Text", Globals.getPreferenceString(CONTEXT, "FIELD_REMARKS", "CurrentWorkOrder"));

					i.putExtra("Type", "Remarks");

					startActivity(i);
				}
			}
		});
		
		btnDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Done behaves exactly like the back key.
				onBackPressed();
			}
		});

		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// The list position equals the cursor row, because the adapter counts and draws
				// cursor rows one to one.
				mCursor.moveToPosition(position);

				String sDataType = mCursor.getString(mCursor.getColumnIndex("DataType"));
				// The current value is looked up fresh for the entry screen to prefill.
				String sAssetData = Globals.getSingleValueString( "SELECT Asset_Data " +
						" FROM ContactAssetData" +
						" WHERE Asset_ident = " + sqlValue(sAssetIdent) +
						" AND TypeNum = " + mCursor.getString(mCursor.getColumnIndex("TypeNum")) +
						" AND DataNum = " + mCursor.getString(mCursor.getColumnIndex("DataNum")));
				
				// TextLen reaches only the date and number screens; the list, multi-select and
				// yes/no screens get 0.
				int nLen = mCursor.getInt(mCursor.getColumnIndex("TextLen"));

				Intent i = new Intent();
				
				// Without a data type there is nothing to open
				if(!Globals.isNullOrEmpty(sDataType)) {
					// T opens date entry for TextType D, number entry for N, and RemarksEntry
					// otherwise. L opens a list, M a multi-select and Y a yes/no screen.
					if(sDataType.equals("T")) {
						// A null TextType becomes empty, so it falls through to the text entry
						// screen.
						String sTextType = Globals.ifNullMakeEmpty(mCursor.getString(mCursor.getColumnIndex("TextType")));
						Log.v("sTextType", sTextType);
						if(sTextType.equalsIgnoreCase("D")) {
							/*
							 * Show Date Entry screen
							 */
							i.setClass(CONTEXT, Entry.class);
							i.putExtra("sFrom", "AssetLines");
							i.putExtra("sText", sAssetData);
							i.putExtra("sType", "Date");
							i.putExtra("nLen", nLen);
							i.putExtra("sLabel", mCursor.getString(mCursor.getColumnIndex("DataDesc")));
							i.putExtra("sList", "");
							i.putExtra("sField1", sAssetIdent);
							i.putExtra("sField2", "");
							i.putExtra("TypeNum", mCursor.getString(mCursor.getColumnIndex("TypeNum")));
							i.putExtra("DataNum", mCursor.getString(mCursor.getColumnIndex("DataNum")));
							
						} else if(sTextType.equalsIgnoreCase("N")) {
							/*
							 * Show Number Entry screen
							 */
							i.setClass(CONTEXT, Entry.class);
							i.putExtra("sFrom", "AssetLines");
							i.putExtra("sText", sAssetData);
							i.putExtra("sType", "Number");
							i.putExtra("nLen", nLen);
							i.putExtra("sLabel", mCursor.getString(mCursor.getColumnIndex("DataDesc")));
							i.putExtra("sList", "");
							i.putExtra("sField1", sAssetIdent);
							i.putExtra("sField2", "");
							i.putExtra("TypeNum", mCursor.getString(mCursor.getColumnIndex("TypeNum")));
							i.putExtra("DataNum", mCursor.getString(mCursor.getColumnIndex("DataNum")));
							
						} else {
							/*
							 * Show Text Entry screen
							 */
							i.setClass(CONTEXT, RemarksEntry.class);
							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							i.putExtra("From", "AssetLines");
							i.putExtra("Title", mCursor.getString(mCursor.getColumnIndex("DataDesc")));
							i.putExtra("Text", sAssetData);
							i.putExtra("Type", "");
							i.putExtra("asField1", sAssetIdent);
							i.putExtra("TypeNum", mCursor.getString(mCursor.getColumnIndex("TypeNum")));
							i.putExtra("DataNum", mCursor.getString(mCursor.getColumnIndex("DataNum")));
							
						}
					} else if(sDataType.equals("L")) {
						/*
						 * Show List Entry screen
						 */
						i.setClass(CONTEXT, Entry.class);
						i.putExtra("sFrom", "AssetLines");
						i.putExtra("sText", sAssetData);
						i.putExtra("sType", "List");
						i.putExtra("nLen", 0);
						i.putExtra("sLabel", mCursor.getString(mCursor.getColumnIndex("DataDesc")));
						// The row's Option_list supplies the choices the list screen offers.
						i.putExtra("sList", mCursor.getString(mCursor.getColumnIndex("Option_list")));
						i.putExtra("sField1", sAssetIdent);
						i.putExtra("sField2", "");
						i.putExtra("TypeNum", mCursor.getString(mCursor.getColumnIndex("TypeNum")));
						i.putExtra("DataNum", mCursor.getString(mCursor.getColumnIndex("DataNum")));
						
					} else if(sDataType.equals("M")) {
						/*
						 * Show Multi-Select Entry screen
						 */
						i.setClass(CONTEXT, Entry.class);
						i.putExtra("sFrom", "AssetLines");
						i.putExtra("sText", sAssetData);
						i.putExtra("sType", "Multi");
						i.putExtra("nLen", 0);
						i.putExtra("sLabel", mCursor.getString(mCursor.getColumnIndex("DataDesc")));
						i.putExtra("sList", mCursor.getString(mCursor.getColumnIndex("Option_list")));
						i.putExtra("sField1", sAssetIdent);
						i.putExtra("sField2", "");
						i.putExtra("TypeNum", mCursor.getString(mCursor.getColumnIndex("TypeNum")));
						i.putExtra("DataNum", mCursor.getString(mCursor.getColumnIndex("DataNum")));
						
					} else if(sDataType.equals("Y")) {
						/*
						 * Show Yes/No Entry screen
						 */
						i.setClass(CONTEXT, Entry.class);
						i.putExtra("sFrom", "AssetLines");
						i.putExtra("sText", sAssetData);
						i.putExtra("sType", "Yes");
						i.putExtra("nLen", 0);
						i.putExtra("sLabel", mCursor.getString(mCursor.getColumnIndex("DataDesc")));
						i.putExtra("sField1", sAssetIdent);
						i.putExtra("sField2", "");
						i.putExtra("TypeNum", mCursor.getString(mCursor.getColumnIndex("TypeNum")));
						i.putExtra("DataNum", mCursor.getString(mCursor.getColumnIndex("DataNum")));
					}

					// An unrecognised DataType, such as "X", leaves the intent without a
					// component, so nothing is opened.
					if(i.getComponent() != null) CONTEXT.startActivity(i);
				}
			}
		});
	}

	/**
	 * Draws rows straight from the shared cursor. getItem returns null and getItemId returns 0, so
	 * clicks rely on position alone.
	 */
	private class AssetLinesAdapter extends BaseAdapter {
		private final LayoutInflater mInflater;

		public AssetLinesAdapter() {
			mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mCursor.getCount();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Inflates a row layout only when none is offered for reuse; recycled rows keep their
			// TextViews in the tag.
			if(convertView == null) {
				convertView = mInflater.inflate(R.layout.asset_lines_listview_items, parent, false);
				holder = new ViewHolder();
				holder.field = (TextView) convertView.findViewById(R.id.AssetLines_field);
				holder.data = (TextView) convertView.findViewById(R.id.AssetLines_data);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Leaves the shared cursor on the row drawn last, which is the row the Remarks button
			// reads.
			mCursor.moveToPosition(position);

			holder.field.setText(mCursor.getString(mCursor.getColumnIndex("DataDesc")));

			// Runs one lookup per row each time the row is drawn, so the displayed value is always
			// current.
			String sData = Globals.getSingleValueString( "SELECT Asset_Data FROM ContactAssetData WHERE Asset_ident = " + sqlValue(sAssetIdent) + " AND TypeNum = " + mCursor.getString(mCursor.getColumnIndex("TypeNum")) + " AND DataNum = " + mCursor.getString(mCursor.getColumnIndex("DataNum")));
			Globals.isNullOrEmpty(sData);

			holder.data.setText(sData);

			return convertView;
		}

		@Override
		public void notifyDataSetChanged() {
			// Requeries before notifying, so the redraw sees the fresh row count and values.
			mCursor.requery();

			super.notifyDataSetChanged();
		}

		private class ViewHolder {
			TextView field;
			TextView data;
		}
	}
}
