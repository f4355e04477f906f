/*
 * Lists the current customer's assets of one asset type, leaving out any asset whose ident already
 * appears in the Field4 of a trans row of type '!'. The user opens a survey for an asset by
 * tapping it or by searching by name, description or a user-defined data field, with the search
 * text typed in or returned from the NFC reader. onCreate reads preferences, builds the views,
 * restores search state kept across a configuration change, then loads the asset type's display
 * settings into mAssetType and the asset list into mCursor. search() runs a prefix LIKE query and
 * then does one of three things: it opens SurveyGrid for a single match, shows a chooser dialog
 * for several, or shows a message dialog. It records which message it showed so the dialog can be
 * rebuilt after rotation. A list tap parks the current ASSET_ID in the HELDID preference, and
 * onResume puts it back.
 */
package com.telvodor.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;

public class AssetDropOff extends HSActivity 
{
	/**
	 * The activity itself, used wherever a Context is needed, including inside the anonymous
	 * listeners where "this" would be the listener.
	 */
	private final Context CONTEXT = this;
	/**
	 * Request code used to launch NfcReader; onActivityResult also compares the returned result
	 * code with this value to recognise the reader's reply.
	 */
	private int NFCREADER_RESULT = 51;
	private EditText etSearch;
	private Spinner spSearch;
	private Button btnSearch, btnScan, btnClose;
	private ListView lvList;
	private AlertDialog adMultiResult, adSearch;
	/**
	 * Both flags are set in onCreate from the asset type row; while false the adapter shows plain
	 * Asset_name and Asset_Desc instead of resolving a display code.
	 */
	private boolean bDispNum1Numeric = false;
	private boolean bDispNum2Numeric = false;
	private SQLiteDatabase mDb;
	private Cursor mCursor;
	/**
	 * Kept open for the activity's lifetime because the adapter reads the DisplayNum columns from
	 * it for every row it draws; it is closed in onDestroy.
	 */
	private Cursor mAssetType;
	/**
	 * sAssetID is concatenated unquoted into SQL as a TypeNum, so it must hold numeric text;
	 * sAssetList is pasted inside an IN (...) clause unless it equals "NO ASSETS LEFT".
	 */
	private String sSearchBy = "", sAssetID, sAssetList;
	private AssetDropOffAdapter adoa;
	/**
	 * nSearchID is the string resource id of the last message dialog (0 before any); nSurveyID is
	 * the survey number read from the asset type.
	 */
	private int nSearchID = 0, nSurveyID;
	/**
	 * sSavedSearchBy is the search criterion restored after a configuration change, used while
	 * sSearchBy is still empty.
	 */
	private String sSearchMessageArgs = "", sSearchText = "", sSavedSearchBy = "";
	/**
	 * Holds the latest search result; it stays open after search() returns because the
	 * multi-result dialog's rows and click listener read from it.
	 */
	private Cursor crsSearch;
	private SaveConfigurations saveConfigs;

	public static final String MIME_TEXT_PLAIN = "text/plain";
	public static final String TAG = "NfcDemo";

	/**
	 * Filled by getExtras from the NfcReader result before the loop in onActivityResult reads it.
	 */
	private ArrayList<String> nfcList;

	/**
	 * Must run before setupViews and the queries in onCreate, since all of them build SQL from
	 * sAssetID, sCustID and sAssetList; sCustID is an inherited field.
	 */
	private void getPreferences()
	{
		// Obtains preference values from user app configurations
		sAssetID = Globals.getPreferenceString(CONTEXT, "ASSET_ID", "CurrentWorkOrder");
		sCustID = Globals.getPreferenceString(CONTEXT, "CUST_ID", "CurrentWorkOrder");
		sAssetList = Globals.getPreferenceString(CONTEXT, "ASSET_LIST", "CurrentWorkOrder");
	}

	/**
	 * Dismisses any open dialog so none stays attached to the activity being torn down, and
	 * returns its showing state plus the search fields for onCreate to restore.
	 */
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		boolean bShowingMultiDialog = false;
		boolean bShowingSearchDialog = false;

		//AlertDialog: Multiple result found
		if(adMultiResult != null)
		{
			bShowingMultiDialog = adMultiResult.isShowing();
			adMultiResult.dismiss();
		}

		//AlertDialog: Search messages (error, invalid search, no results)
		if(adSearch != null)
		{
			bShowingSearchDialog = adSearch.isShowing();
			adSearch.dismiss();
		}

		//Save search information
		if(Globals.isNullOrEmpty(sSearchText)
				&& !Globals.isNullOrEmpty(etSearch.getText().toString()))
		{
			sSearchText = etSearch.getText().toString();
		}

		return new SaveConfigurations(bShowingMultiDialog, bShowingSearchDialog, sSearchText, sSearchBy, nSearchID, sSearchMessageArgs);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A scanner reply arrives with RESULT_OK; the NFC reader's reply is recognised by its
		// result code instead.
		if(resultCode == RESULT_OK)
		{
			// parseActivityResult gives null when the request code is not the scanner's, so other
			// replies are ignored here.
			IntentResult scan = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

			if (scan != null)
			{
				Log.e("scan.getContents",scan.getContents());
				sSearchText = scan.getContents();
				search(sSearchText);
			}
		}
		else if (resultCode == NFCREADER_RESULT)
		{
			// Each returned tag text is searched in turn, so several tags can open several dialogs
			// or activities; sSearchText ends as the last one.
			getExtras(data);
			for(String sNFCResponse : nfcList)
			{
				sSearchText = sNFCResponse;
				search(sSearchText);
			}
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.asset_dropoff);
		mDb = new DBHelper(CONTEXT).getWritableDatabase();

		getPreferences();

		setupViews();

		// Clearing HELDID keeps onResume, which runs right after onCreate, from overwriting
		// ASSET_ID with a stale value.
		Globals.setPreferenceString(CONTEXT, "HELDID", "", "Options");

		//Configuration changes may occur (Ex: screen rotation) so check for previously saved search information
		saveConfigs = (SaveConfigurations)this.getLastNonConfigurationInstance();

		if(saveConfigs != null)
		{
			sSearchText = saveConfigs.sSavedSearch;
			sSavedSearchBy = saveConfigs.sSavedSearchBy;

			// A multi-result dialog cannot be rebuilt from the saved flags alone, so the search is
			// rerun; search() falls back to sSavedSearchBy while sSearchBy is empty.
			if(saveConfigs.bShowingMultiResultDialog)
			{
				search(sSearchText);
			}
			else if(saveConfigs.bShowingSearchDialog)
			{
				nSearchID = saveConfigs.nSearchID;
				sSearchMessageArgs = saveConfigs.sSearchMessageArgs;
				// Maps the saved message id back to the title that search() paired with it when
				// the dialog was first shown.
				int nTitle = 0;

				if(nSearchID == R.string.assetSearchError)
				{
					nTitle = R.string.error;
				}
				else if(nSearchID == R.string.invalidSearchMessage)
				{
					nTitle = R.string.invalidSearch;
				}
				else if(nSearchID == R.string.noResultsMessage)
				{
					nTitle = R.string.noResults;
				}

				adSearch = new AlertDialog.Builder(CONTEXT)
				.setTitle(getString(nTitle))
				.setMessage(getString(nSearchID, sSearchMessageArgs))
				.setPositiveButton(R.string.ok, null)
				.create();

				adSearch.show();
			}
		}

		StringBuilder sSQL = new StringBuilder();

		sSQL.append(" SELECT DisplayNum1, DisplayNum2, Survey_id ");
		sSQL.append(" FROM assettype ");
		sSQL.append(" WHERE TypeNum = " + sAssetID);

		mAssetType = mDb.rawQuery(sSQL.toString(), null);
		// With no matching asset type row no adapter is set, and the list shows its empty view.
		if(mAssetType.moveToFirst())
		{
			// Display codes: "-1" means Asset_name, "-2" means Asset_Desc, any other number is a
			// DataNum looked up in ContactAssetData.
			bDispNum1Numeric = Globals.isNumeric(mAssetType.getString(mAssetType.getColumnIndex("DisplayNum1")));
			bDispNum2Numeric = Globals.isNumeric(mAssetType.getString(mAssetType.getColumnIndex("DisplayNum2")));
			nSurveyID = mAssetType.getInt(mAssetType.getColumnIndex("Survey_id"));

			sSQL.setLength(0); //Reset query

			sSQL.append(" SELECT Asset_ident, Asset_name, Asset_Desc ");
			sSQL.append(" FROM ContactAsset ");
			sSQL.append(" WHERE peachtree_id = " + Globals.addQuotes(sCustID));
			sSQL.append(" AND TypeNum = " + sAssetID);

			// Example: sAssetList "12,15" appends " AND Asset_ident IN (12,15)"; the marker text
			// skips the filter so all assets of the type are listed.
			if(!sAssetList.equalsIgnoreCase("NO ASSETS LEFT"))
			{
				sSQL.append(" AND Asset_ident IN (" + sAssetList + ")");
			}

			// Excludes assets whose ident is recorded in Field4 of a trans row with transtype '!'.
			sSQL.append(" AND Asset_ident NOT IN (");
			sSQL.append(" SELECT DISTINCT Field4 FROM trans WHERE transtype = '!')");
			sSQL.append(" ORDER BY Asset_ident");

			mCursor = mDb.rawQuery(sSQL.toString(), null);
			// Managed cursors follow the activity lifecycle; onDestroy stops managing it.
			startManagingCursor(mCursor);

			adoa = new AssetDropOffAdapter(mCursor);
			lvList.setAdapter(adoa);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		stopManagingCursor(mCursor);

		if(mAssetType != null && !mAssetType.isClosed())
		{
			mAssetType.close();
		}

		if(crsSearch != null && !crsSearch.isClosed())
		{
			crsSearch.close();
		}
	}

	@Override
	protected void onResume()
	{
		// A non-empty HELDID means a list tap replaced ASSET_ID with an asset ident. Example: type
		// "7" is held, ASSET_ID becomes "1203", and on return "7" is written back so queries use
		// the type again.
		if (!"".equals(Globals.getPreferenceString(CONTEXT,"HELDID","Options")))
		{
			Globals.setPreferenceString(CONTEXT,"ASSET_ID",Globals.getPreferenceString(CONTEXT,"HELDID","Options"),"CurrentWorkOrder");
			Globals.setPreferenceString(CONTEXT,"HELDID","","Options");
		}

		if(adoa != null)
		{
			// The adapter override requeries its cursor first, so assets recorded while the survey
			// was open drop out of the list.
			adoa.notifyDataSetChanged();
		}

		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	/**
	 * Validates the criterion, builds one of three queries, and then either opens SurveyGrid,
	 * shows a chooser or shows a message dialog. Any message shown is recorded in nSearchID and
	 * sSearchMessageArgs for rotation.
	 */
	private void search(String sText)
	{

		String sNum;
		StringBuilder sSQL = new StringBuilder();

		try
		{
			// sSearchBy is empty until the spinner reports a selection, e.g. right after a
			// configuration change.
			if(Globals.isNullOrEmpty(sSearchBy))
			{
				sSearchBy = sSavedSearchBy;
			}

			//Search criteria entered
			if(!Globals.isNullOrEmpty(sText))
			{
				//Determine search type
				//-1 = name, -2 = desc, other = data
				if(sSearchBy.equalsIgnoreCase("Asset Name"))
				{
					sNum = "-1";
				}
				else if(sSearchBy.equalsIgnoreCase("Asset Desc"))
				{
					sNum = "-2";
				}
				else
				{
					// Resolves a user-defined field label to its DataNum; a missing row or
					// non-numeric value fails the numeric check below.
					sNum = Globals.getSingleValueString("SELECT DataNum FROM AssetData WHERE DataDesc = " + Globals.addQuotes(sSearchBy),mDb);
				}

				//Invalid datanum
				if(!Globals.isNumeric(sNum))
				{
					// Recorded so onRetainNonConfigurationInstance and onCreate can show the same
					// error again after rotation.
					nSearchID = R.string.assetSearchError;
					sSearchMessageArgs = sSearchBy;

					adSearch = new AlertDialog.Builder(CONTEXT)
					.setTitle(getString(R.string.error))
					.setMessage(getString(R.string.assetSearchError, sSearchBy))
					.setPositiveButton(R.string.ok, null)
					.create();

					adSearch.show();
				}
				else
				{
					//Reset query
					sSQL = new StringBuilder();

					//Match asset name
					if(sNum.equals("-1"))
					{
						sSQL.append(" SELECT Asset_ident, Asset_name, Asset_Desc ");
						sSQL.append(" FROM ContactAsset ");
						sSQL.append(" WHERE Asset_name LIKE ?");
						sSQL.append(" AND TypeNum = " + sAssetID);
						sSQL.append(" AND peachtree_id = " + Globals.addQuotes(sCustID));
					}
					//Match asset desc
					else if(sNum.equals("-2"))
					{
						sSQL.append(" SELECT Asset_ident, Asset_name, Asset_Desc ");
						sSQL.append(" FROM ContactAsset ");
						sSQL.append(" WHERE Asset_Desc LIKE ?");
						sSQL.append(" AND TypeNum = " + sAssetID);
						sSQL.append(" AND peachtree_id = " + Globals.addQuotes(sCustID));
					}
					//Match user defined field
					else
					{
						// DISTINCT is needed because the join can yield several matching data rows
						// for one asset.
						sSQL.append(" SELECT DISTINCT ContactAsset.Asset_ident, Asset_name, Asset_Desc ");
						sSQL.append(" FROM ContactAsset, ContactAssetData");
						sSQL.append(" WHERE ContactAssetData.Asset_Data LIKE ?");
						sSQL.append(" AND ContactAsset.Asset_ident = ContactAssetData.Asset_ident");
						sSQL.append(" AND ContactAssetData.TypeNum = " + sAssetID);
						// sNum has already passed the numeric check, so it is concatenated
						// directly.
						sSQL.append(" AND ContactAssetData.DataNum = " + sNum);
						sSQL.append(" AND peachtree_id = " + Globals.addQuotes(sCustID));
					}

					// As with the main list in onCreate, this filter is skipped when the asset
					// list holds the "NO ASSETS LEFT" marker.
					if(!sAssetList.equalsIgnoreCase("NO ASSETS LEFT"))
					{
						// Qualified with ContactAsset because in the data-field query both joined
						// tables have an Asset_ident column.
						sSQL.append(" AND ContactAsset.Asset_ident IN (" + sAssetList + ")");
					}

					// The old dialog is dismissed before its cursor is closed, since its adapter
					// reads that cursor.
					if(crsSearch != null)
					{
						if(adMultiResult != null)
						{
							adMultiResult.dismiss();
						}
						crsSearch.close();
					}
					// The bound argument makes this a prefix match: "PU" becomes "PU%" and matches
					// "PUMP-3"; binding keeps quotes in the text from altering the SQL.
					crsSearch = mDb.rawQuery(sSQL.toString(), new String[] { sText + "%" });

					//Results found
					if(crsSearch.moveToFirst())
					{
						//Multiple results
						if(crsSearch.getCount() > 1)
						{
							AssetDropOffAdapter adoaMultiResult = new AssetDropOffAdapter(crsSearch);

							ListView lvMultiResult = new ListView(CONTEXT);
							lvMultiResult.setOnItemClickListener(new OnItemClickListener()
							{
								@Override
								public void onItemClick(AdapterView<?> parent, View view, int position, long id)
								{
									// Positions the shared search cursor on the tapped row before
									// its columns are read.
									crsSearch.moveToPosition(position);
									Intent i = new Intent(CONTEXT,SurveyGrid.class);

									i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
									i.putExtra("sFrom", "AssetDropOff");
									i.putExtra("SurveyNumber",nSurveyID);
									// AssetNum carries the same ident read as an int, beside the
									// string form under Asset_ident.
									i.putExtra("AssetNum", crsSearch.getInt(crsSearch.getColumnIndex("Asset_ident")));
									i.putExtra("Asset_ident",crsSearch.getString(crsSearch.getColumnIndex("Asset_ident")));
									i.putExtra("title","Asset: " + crsSearch.getString(crsSearch.getColumnIndex("Asset_name")));

									startActivity(i);
									adMultiResult.dismiss();
								}
							});
							lvMultiResult.setAdapter(adoaMultiResult);

							adMultiResult = new AlertDialog.Builder(CONTEXT)
							.setTitle("Search has multiple results")
							.setView(lvMultiResult)
							.create();

							adMultiResult.show();
						}
						else //Single result
						{
							// Unlike a list tap, this path leaves ASSET_ID and HELDID unchanged.
							Intent i = new Intent(CONTEXT,SurveyGrid.class);

							i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							i.putExtra("sFrom", "AssetDropOff");
							i.putExtra("SurveyNumber",nSurveyID);
							i.putExtra("AssetNum", crsSearch.getInt(crsSearch.getColumnIndex("Asset_ident")));
							i.putExtra("Asset_ident",crsSearch.getString(crsSearch.getColumnIndex("Asset_ident")));
							i.putExtra("title","Asset: " + crsSearch.getString(crsSearch.getColumnIndex("Asset_name")));

							startActivity(i);
						}
					}
					//No results found
					else
					{
						// The searched text is kept as the message argument so the dialog can be
						// rebuilt after rotation.
						nSearchID = R.string.noResultsMessage;
						sSearchMessageArgs = sText;

						adSearch = new AlertDialog.Builder(CONTEXT)
						.setTitle(getString(R.string.noResults))
						.setMessage(getString(R.string.noResultsMessage, sSearchMessageArgs))
						.setPositiveButton(R.string.ok, null)
						.create();

						adSearch.show();
					}
				}
			}
			else
			{
				// Empty search text only shows a message; no query runs.
				nSearchID = R.string.invalidSearchMessage;

				adSearch = new AlertDialog.Builder(CONTEXT)
				.setTitle(getString(R.string.invalidSearch))
				.setMessage(getString(R.string.invalidSearchMessage))
				.setPositiveButton(R.string.ok, null)
				.create();

				adSearch.show();
			}

		}catch(Exception e){
			// Any failure is only printed; the user sees no dialog.
			e.printStackTrace();
		}
	}

	/**
	 * Draws rows straight from a cursor by position; getItem and getItemId return placeholders, so
	 * callers use the position to reach the row.
	 */
	private class AssetDropOffAdapter extends BaseAdapter
	{
		private String sDesc1, sDesc2;
		private final Cursor cursor;
		private final LayoutInflater mInflater;

		public AssetDropOffAdapter(Cursor cursor)
		{
			this.cursor = cursor;
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount()
		{
			return cursor.getCount();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;

			// Inflates a row only when none is recycled, caching its two TextViews in a ViewHolder
			// tag.
			if(convertView == null)
			{
				convertView = mInflater.inflate(R.layout.asset_lines_listview_items,parent,false);

				holder = new ViewHolder();
				holder.name = (TextView)convertView.findViewById(R.id.AssetLines_field);
				holder.description = (TextView)convertView.findViewById(R.id.AssetLines_data);

				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}

			// Every column read below depends on this positioning.
			cursor.moveToPosition(position);

			//Determine what to display in fields
			//-1 = name, -2 = desc, other = extra defined data
			if(bDispNum1Numeric)
			{
				//DisplayNum1 value = -1 (Asset_name)
				if(mAssetType.getString(mAssetType.getColumnIndex("DisplayNum1")).equals("-1"))
				{
					sDesc1 = cursor.getString(cursor.getColumnIndex("Asset_name"));
				}
				//DisplayNum1 value = -2 (Asset_Desc)
				else if(mAssetType.getString(mAssetType.getColumnIndex("DisplayNum1")).equals("-2"))
				{
					sDesc1 = cursor.getString(cursor.getColumnIndex("Asset_Desc"));
				}
				//DisplayNum1 value = other (Data value to match DataNum in DB)
				else
				{
					// Runs one extra query per drawn row to fetch this asset's value for the
					// configured DataNum.
					sDesc1 = Globals.getSingleValueString("SELECT Asset_Data FROM ContactAssetData" +
							" WHERE Asset_ident = " + cursor.getString(mCursor.getColumnIndex("Asset_ident")) +
							" AND DataNum = " + mAssetType.getString(mAssetType.getColumnIndex("DisplayNum1")),
							mDb);
				}
			}
			else
			{
				sDesc1 = cursor.getString(cursor.getColumnIndex("Asset_name"));
			}

			if(bDispNum2Numeric)
			{
				//DisplayNum2 value = -1 (Asset_name)
				if(mAssetType.getString(mAssetType.getColumnIndex("DisplayNum2")).equals("-1"))
				{
					sDesc2 = cursor.getString(cursor.getColumnIndex("Asset_name"));
				}
				//DisplayNum2 value = -2 (Asset_Desc)
				else if(mAssetType.getString(mAssetType.getColumnIndex("DisplayNum2")).equals("-2"))
				{
					sDesc2 = cursor.getString(cursor.getColumnIndex("Asset_Desc"));
				}
				//DisplayNum2 value = other (Data value to match DataNum in DB)
				else
				{
					sDesc2 = Globals.getSingleValueString("SELECT Asset_Data FROM ContactAssetData" +
							" WHERE Asset_ident = " + cursor.getString(cursor.getColumnIndex("Asset_ident")) +
							" AND DataNum = " + mAssetType.getString(mAssetType.getColumnIndex("DisplayNum2")),
							mDb);
				}
			}
			else
			{
				sDesc2 = cursor.getString(cursor.getColumnIndex("Asset_Desc"));
			}

			//Prevents null/empty values from appearing on screen
			//Instead will use name or description, depending on which one is null or empty
			if(Globals.isNullOrEmpty(sDesc1))
			{
				sDesc1 = cursor.getString(cursor.getColumnIndex("Asset_name"));
			}
			if(Globals.isNullOrEmpty(sDesc2))
			{
				sDesc2 = cursor.getString(cursor.getColumnIndex("Asset_Desc"));
			}

			holder.name.setText(sDesc1);
			holder.description.setText(sDesc2);

			return convertView;
		}

		@Override
		public void notifyDataSetChanged()
		{
			// Requery refreshes the rows before the list is told to redraw.
			cursor.requery();
			super.notifyDataSetChanged();
		}

		/**
		 * Cached TextViews of one row, stored as the row view's tag.
		 */
		private class ViewHolder
		{
			TextView name;
			TextView description;
		}
	}

	private void getExtras(Intent intent)
	{
		// NfcReader returns its tag texts as a serialized ArrayList under "m_ReturnList".
		nfcList = (ArrayList<String>)intent.getSerializableExtra("m_ReturnList");
	}

	private void setupViews()
	{
		//etSearch
		etSearch = (EditText)findViewById(R.id.AssetDropOff_etSearch);
		//spSearch
		spSearch = (Spinner)findViewById(R.id.AssetDropOff_spSearch);
		//btnSearch
		btnSearch = (Button)findViewById(R.id.AssetDropOff_btnSearch);
		//btnScan
		btnScan = (Button)findViewById(R.id.AssetDropOff_btnScan);
		//btnClose
		btnClose = (Button)findViewById(R.id.AssetDropOff_btnClose);
		//lvList
		lvList = (ListView)findViewById(R.id.AssetDropOff_lvList);

		// The keyboard's search action reuses the button's handler so both paths behave alike.
		etSearch.setOnEditorActionListener(new OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
			{
				boolean bHandled = false;
				if(actionId == EditorInfo.IME_ACTION_SEARCH)
				{
					btnSearch.performClick();
					bHandled = true;
				}

				return bHandled;
			}
		});

		//Click listener for btnSearch
		btnSearch.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Cleared so a later rotation saves the edit box's current text rather than an
				// older scan result.
				sSearchText = "";

				//Check to see if search is valid
				search(etSearch.getText().toString());
			}
		});

		//Click listener for btnScan
		btnScan.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Starts NfcReader for a result handled in onActivityResult.
				Intent i = new Intent(CONTEXT, NfcReader.class);
				startActivityForResult(i, NFCREADER_RESULT);
			}
		});

		btnClose.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				onBackPressed();
			}
		});

		//Click listener for lvList
		lvList.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				//Navigate to the survey for the clicked asset
				mCursor.moveToPosition(position);

				// Globals.gbSurveyGrid chooses SurveyGrid over SurveyQuestion. Both branches park
				// the current ASSET_ID in HELDID and store the tapped ident, which onResume
				// reverses.
				if(!Globals.gbSurveyGrid)
				{
					//ASSET_ID set to AssetID
					Globals.setPreferenceString(CONTEXT,"HELDID",Globals.getPreferenceString(CONTEXT,"ASSET_ID","CurrentWorkOrder"),"Options");
					Globals.setPreferenceString(CONTEXT,"ASSET_ID",mCursor.getString(mCursor.getColumnIndex("Asset_ident")),"CurrentWorkOrder");

					Intent i = new Intent(CONTEXT,SurveyQuestion.class);

					i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.putExtra("id",nSurveyID);
					i.putExtra("from","AssetDropOff");
					i.putExtra("Asset_ident",mCursor.getString(mCursor.getColumnIndex("Asset_ident")));
					i.putExtra("title","Asset: " + mCursor.getString(mCursor.getColumnIndex("Asset_name")));

					startActivity(i);
				}
				else
				{
					Globals.setPreferenceString(CONTEXT,"HELDID",Globals.getPreferenceString(CONTEXT,"ASSET_ID","CurrentWorkOrder"),"Options");
					Globals.setPreferenceString(CONTEXT,"ASSET_ID",mCursor.getString(mCursor.getColumnIndex("Asset_ident")),"CurrentWorkOrder");

					Intent i = new Intent(CONTEXT,SurveyGrid.class);

					i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.putExtra("sFrom", "AssetDropOff");
					i.putExtra("SurveyNumber",nSurveyID);
					i.putExtra("Asset_ident",mCursor.getString(mCursor.getColumnIndex("Asset_ident")));
					i.putExtra("title","Asset: " + mCursor.getString(mCursor.getColumnIndex("Asset_name")));

					startActivity(i);
				}
			}
		});

		// Shown whenever the adapter is empty or was never set.
		lvList.setEmptyView(findViewById(R.id.AssetDropOff_tvEmpty));

		//Adding default searchable data to arraylist
		ArrayList<String> alSearchItems = new ArrayList<String>();
		alSearchItems.add("Asset Name");
		alSearchItems.add("Asset Desc");

		//Add other searchable datadescs to arraylist
		String whereClause = " WHERE TypeNum = " + sAssetID;
		// User-defined fields for this asset type follow the two fixed entries, in Sort_order.
		Cursor crsSearchItems = mDb.rawQuery(" SELECT DataDesc " +
				" FROM AssetData " + whereClause +
				" ORDER BY Sort_order ", null);

		if(crsSearchItems.moveToFirst())
		{
			while(!crsSearchItems.isAfterLast())
			{
				alSearchItems.add(crsSearchItems.getString(crsSearchItems.getColumnIndex("DataDesc")));
				crsSearchItems.moveToNext();
			}
		}
		crsSearchItems.close();

		ArrayAdapter<String> aaSearch = new ArrayAdapter<String>(CONTEXT, R.layout.spinner_items, alSearchItems);
		aaSearch.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spSearch.setAdapter(aaSearch);

		spSearch.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// Stores the label; search() resolves it to a query type.
				sSearchBy = String.valueOf(parent.getItemAtPosition(position));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
				//Do nothing
			}
		});
	}

	/**
	 * Carries dialog flags and search fields from the old activity instance to the new one across
	 * a configuration change.
	 */
	private class SaveConfigurations
	{
		boolean bShowingMultiResultDialog = false;
		boolean bShowingSearchDialog = false;
		int nSearchID = 0;
		String sSearchMessageArgs = "";
		String sSavedSearch = "";
		String sSavedSearchBy = "";

		public SaveConfigurations(boolean bShowingMultiResultDialog,
				boolean bShowingSearchDialog,
				String sSavedSearch,
				String sSavedSearchBy,
				int nSearchID,
				String sSearchMessageArgs)
		{
			this.bShowingMultiResultDialog = bShowingMultiResultDialog;
			this.bShowingSearchDialog = bShowingSearchDialog;
			this.sSavedSearch = sSavedSearch;
			this.sSavedSearchBy = sSavedSearchBy;
			this.nSearchID = nSearchID;
			this.sSearchMessageArgs = sSearchMessageArgs;
		}
	}
}
