/*
 * Shows one level of a parts catalogue read from the local SQLite database: top categories,
 * first-level subcategories with their loose parts, second-level subcategories with their loose
 * parts, or a list of parts filtered by a category path or by a search. The "ActivityType" extra
 * picks the level. A list click starts either another instance of this same activity with the next
 * level's extras, or the Parts screen with a "part_id". The "OpenedFrom" extra is passed along on
 * every hop so that leaveActivity can return to the screen where browsing began. The mCursor field
 * holds the cursor of the last query in onCreate; onPause deactivates it and onDestroy closes it
 * together with the database.
 */
package com.telvodor.android;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class PartsCategory extends HSActivity {

	// My Local Variables
	private final Context					CONTEXT			= this;
	/**
	 * Current work order read from preferences; used to count its Materials rows when choosing
	 * where Next or Back goes.
	 */
	private String							sWorkOrder;
	private String							sAssetIdent;
	/**
	 * Reassigned within a level; where a level runs two queries, the first cursor is closed before
	 * the second replaces it, so this field always refers to the last one.
	 */
	private Cursor							mCursor;
	private SQLiteDatabase					mDb;
	private DBHelper						mDbHelper;
	/**
	 * Rebuilt on each level; the click listeners read ids and types from it by position.
	 */
	private PartsCategoryAdapter			pca;

	// My UI Variables
	private Button							btnBack;
	/**
	 * Its label decides its action: "search" at the top level and "next" elsewhere (see
	 * setupViews).
	 */
	private Button							btnNext;
	private ListView						lv;
	private TextView						tvDescription;
	
	// Passed Variables
	private String							sActivityType;
	/**
	 * Passed on as the "From" extra when a part is opened from the parts-list level.
	 */
	private String							sFrom;
	/**
	 * Name of the screen that began browsing; forwarded through every level and used by
	 * leaveActivity to go back there.
	 */
	private String							sOpenedFrom;
	private String							sCategory;
	private String							sSubCat1;
	private String							sSubCat2;
	/**
	 * When set, the parts-list level runs a prefix search instead of filtering by category path.
	 */
	private String							sSearchType;
	private String							sSearchText;
	
	// Build SQL Statements
	private StringBuilder					sSQL;
	/**
	 * Keys used when putting extras into Intents; the receiving instance reads them back in
	 * getExtras.
	 */
	private final String					FROM			= "From";
	private final String					CATEGORY		= "Category";
	private final String					SUBCAT1			= "SubCat1";
	private final String					SUBCAT2			= "SubCat2";
	private final String					OPENED_FROM		= "OpenedFrom";
	
	// *******************************************************
	// * Private Routines - Helpers and General use
	// *******************************************************
	private void getExtras(final Intent intent) {
		// Extras not present in the intent are read as null, which is why OpenedFrom and the
		// search fields are checked with Globals.isNullOrEmpty before use.
		sActivityType = intent.getStringExtra("ActivityType");
		sFrom = intent.getStringExtra("from");
		sOpenedFrom = intent.getStringExtra(OPENED_FROM);
		sCategory = intent.getStringExtra("Category");
		sSubCat1 = intent.getStringExtra("SubCat1");
		sSubCat2 = intent.getStringExtra("SubCat2");
		sSearchType = intent.getStringExtra("SearchType");
		sSearchText = intent.getStringExtra("SearchText");
	}

	// Get the local preferences
	private void getPreferences() {
			sWorkOrder = Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder");
			sAssetIdent = Globals.getPreferenceString(CONTEXT, "ASSET_ID", "CurrentWorkOrder");
	}

	/**
	 * Runs from Next on every level except the top. The checks run in a fixed order: the exact
	 * origins EstimateList, WOList and ShoppingList come first; then, if the work order has any
	 * Materials rows, Materials wins over AssetLines and SurveyGrid; only then are those two
	 * origins tried, and WODetail is the fallback. For example, OpenedFrom "SurveyGrid" with 3
	 * material rows opens Materials carrying From=SurveyGrid, but with 0 rows it opens SurveyGrid.
	 * Any exception is printed and swallowed, so the user stays on this screen.
	 */
	private void leaveActivity() {
		try {
			if (!Globals.isNullOrEmpty(sOpenedFrom) && sOpenedFrom.equals("EstimateList")) {
				Intent i = new Intent(CONTEXT, EstimateList.class);
				// ********************************************************************
				// * These two Flags bring back the selected view
				// ********************************************************************
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
			} else if (!Globals.isNullOrEmpty(sOpenedFrom) && sOpenedFrom.equals("WOList")) {
				Intent i = new Intent(CONTEXT, WOList.class);
				// ********************************************************************
				// * These two Flags bring back the selected view
				// ********************************************************************
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
			} else if (!Globals.isNullOrEmpty(sOpenedFrom) && sOpenedFrom.equals("ShoppingList")) {
				Intent i = new Intent(CONTEXT, ShoppingList.class);
				// ********************************************************************
				// * These two Flags bring back the selected view
				// ********************************************************************
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
			} else if (Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM Materials WHERE work_order = " + Globals.addQuotes(sWorkOrder) + ";") > 0) {
				Intent i = new Intent(CONTEXT, Materials.class);
				// ********************************************************************
				// * These two Flags bring back the selected view
				// ********************************************************************
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// Materials gets the origin only for these three screens; any other origin reaches
				// Materials with no extras.
				if (!Globals.isNullOrEmpty(sOpenedFrom) && (sOpenedFrom.equalsIgnoreCase("AssetLines") || sOpenedFrom.equalsIgnoreCase("SurveyGrid") || sOpenedFrom.equalsIgnoreCase("SurveyQuestion"))) {
					i.putExtra(FROM, sOpenedFrom);
					i.putExtra(OPENED_FROM, sOpenedFrom);
				}
				startActivity(i);
			} else if (!Globals.isNullOrEmpty(sOpenedFrom) && sOpenedFrom.equalsIgnoreCase("AssetLines")) {
				Intent i = new Intent(CONTEXT, AssetLines.class);
				// ********************************************************************
				// * These two Flags bring back the selected view
				// ********************************************************************
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
			} else if (!Globals.isNullOrEmpty(sOpenedFrom) && sOpenedFrom.equalsIgnoreCase("SurveyGrid")) {
				Intent i = new Intent(CONTEXT, SurveyGrid.class);
				// ********************************************************************
				// * These two Flags bring back the selected view
				// ********************************************************************
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
			} else {
				Intent i = new Intent(CONTEXT, WODetail.class);
				// ********************************************************************
				// * These two Flags bring back the selected view WORK ORDER DETAIL
				// ********************************************************************
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
			}		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Override the onBackPressed
	@Override
	public void onBackPressed() {
		// Only a top-level list with no origin is redirected: to Materials, tagged with From
		// "PartsCategory", when the work order has material rows, otherwise to WODetail. Deeper
		// levels and any run that has an origin use the default back, which returns to the
		// previous instance of this activity in the stack.
		try {
			if (Globals.isNullOrEmpty(sOpenedFrom)) {
				if (sActivityType.equals("PartCats")) {				
					if (Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM materials WHERE work_order = " + Globals.addQuotes(sWorkOrder) + ";") > 0) {
						Intent i = new Intent(CONTEXT, Materials.class);
						// ********************************************************************
						// * These two Flags bring back the selected view WORK ORDER PARTS
						// ********************************************************************
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						i.putExtra(FROM, "PartsCategory");
						startActivity(i);
					} else {
						Intent i = new Intent(CONTEXT, WODetail.class);
						// ********************************************************************
						// * These two Flags bring back the selected view WORK ORDER DETAIL
						// ********************************************************************
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(i);					
					}
				} else {
					super.onBackPressed();
				}
			} else {
				super.onBackPressed();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	

	}
	
	// *******************************************************
	// * Overridden Routines - Main Activity Routines
	// *******************************************************
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// The content view is set before setupViews, which looks up its widgets.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.parts_category);
		Globals.validateData(CONTEXT);
		// Each row is a map with "id", "type" ("C" for a category folder, "P" for a part) and, for
		// parts, "desc"; PartsCategoryAdapter reads exactly these keys.
		final ArrayList<HashMap<String, String>> itemList = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> item = new HashMap<String, String>();
		sSQL = new StringBuilder();

		// Open the DB
		mDbHelper = new DBHelper(this);
		mDb = mDbHelper.getReadableDatabase();

		// getExtras must come before setupViews, which reads sActivityType to label the Next
		// button.
		getExtras(getIntent());
		setupViews();
		getPreferences();

		// Top level: one folder row for each category description, in the table's sort_order.
		if (sActivityType.equals("PartCats")) {
			setTitle("Part Categories");
			tvDescription.setText("Category");
			sSQL.setLength(0);
			sSQL.append(" SELECT cat_description ");
			sSQL.append(" FROM partCats ");
			sSQL.append(" ORDER BY sort_order;");
			mCursor = mDb.rawQuery(sSQL.toString(), null);

			// Handing the cursor to the activity lets it follow the activity lifecycle as well as
			// the explicit calls in onPause and onDestroy.
			startManagingCursor(mCursor);
			if (mCursor.moveToFirst()) {
				while (!mCursor.isAfterLast()) {
					item = new HashMap<String, String>();
					item.put("id", mCursor.getString(mCursor.getColumnIndex("cat_description")));
					item.put("type", "C");
					itemList.add(item);
					mCursor.moveToNext();
				}
			}
			pca = new PartsCategoryAdapter(CONTEXT, itemList, false);
			lv.setAdapter(pca);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {

					// Then you start a new Activity via Intent
					final String sCat = ((TextView) view.findViewById(R.id.PartsCategoryListView_ID)).getText().toString();
					// A category with at least one PartSubCat1 row opens the first-subcategory
					// level; one with none skips straight to the parts list filtered by category
					// alone, with From set to the category name.
					if (Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM PartSubCat1 WHERE cat = " + Globals.addQuotes(sCat) + ";") > 0) {
						final Intent i = new Intent(getApplicationContext(), PartsCategory.class);
						i.putExtra("ActivityType", "PartSubCat1");
						i.putExtra(CATEGORY, sCat);
						if (!Globals.isNullOrEmpty(sOpenedFrom)) {
							i.putExtra(OPENED_FROM, sOpenedFrom);
						}
						startActivity(i);
					} else {
						final Intent i = new Intent(CONTEXT, PartsCategory.class);
						i.putExtra("ActivityType", "Parts");
						i.putExtra(FROM, sCat);
						i.putExtra(CATEGORY, sCat);
						if (!Globals.isNullOrEmpty(sOpenedFrom)) {
							i.putExtra(OPENED_FROM, sOpenedFrom);
						}
						startActivity(i);
					}

					Log.v("Listener", "ListView clicked: " + sCat);
				}
			});
		} else if (sActivityType.equals("PartSubCat1")) {
			// First subcategories as folders, followed by parts of this category that have no
			// subcategory, so both appear in one list with the folders first.
			setTitle(sCategory);
			tvDescription.setText("Description");
			sSQL.setLength(0);
			sSQL.append(" SELECT subcat1 ");
			sSQL.append(" FROM PartSubCat1 ");
			sSQL.append(" WHERE cat = " + Globals.addQuotes(sCategory));
			sSQL.append(" ORDER BY sort_order;");
			mCursor = mDb.rawQuery(sSQL.toString(), null);

			if (mCursor.moveToFirst()) {
				while (!mCursor.isAfterLast()) {
					item = new HashMap<String, String>();
					item.put("id", mCursor.getString(mCursor.getColumnIndex("subcat1")));
					item.put("type", "C");
					itemList.add(item);
					mCursor.moveToNext();
				}
			}
			// Closed here because mCursor is about to be reassigned; only the second cursor is
			// handed to the activity.
			mCursor.close();

			sSQL.setLength(0);
			sSQL.append(" SELECT * ");
			sSQL.append(" FROM Parts ");
			sSQL.append(" WHERE category = " + Globals.addQuotes(sCategory));
			// LENGTH of an empty string is 0, but LENGTH of NULL is NULL, so parts whose subcat
			// columns are NULL rather than empty are not listed here.
			sSQL.append(" AND LENGTH(subcat1) = 0 ");
			sSQL.append(" AND LENGTH(subcat2) = 0 ");
			sSQL.append(" ORDER BY sort_order;");
			mCursor = mDb.rawQuery(sSQL.toString(), null);

			startManagingCursor(mCursor);
			if (mCursor.moveToFirst()) {
				while (!mCursor.isAfterLast()) {
					item = new HashMap<String, String>();
					item.put("id", mCursor.getString(mCursor.getColumnIndex("part_id")));
					item.put("desc", mCursor.getString(mCursor.getColumnIndex("part_desc")));
					item.put("type", "P");
					itemList.add(item);
					mCursor.moveToNext();
				}
			}
			pca = new PartsCategoryAdapter(CONTEXT, itemList, false);
			lv.setAdapter(pca);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {

					// Then you start a new Activity via Intent
					final String sSubCat1 = pca.getItem(position);
					final String sType = pca.getType(position);

					// Check for rows in SubCat2
					final StringBuilder sSQL = new StringBuilder();
					sSQL.setLength(0);
					sSQL.append(" SELECT COUNT(*) FROM PartSubCat2 ");
					sSQL.append(" WHERE cat = " + Globals.addQuotes(sCategory));
					sSQL.append(" AND subcat1 = " + Globals.addQuotes(sSubCat1) + ";");
					// A subcategory that has second-level children opens the PartSubCat2 level;
					// otherwise the row type decides what opens.
					if (Globals.getSingleValueLong(CONTEXT, sSQL.toString()) > 0) {
						final Intent i = new Intent(getApplicationContext(), PartsCategory.class);
						i.putExtra("ActivityType", "PartSubCat2");
						i.putExtra(CATEGORY, sCategory);
						i.putExtra(SUBCAT1, sSubCat1);
						if (!Globals.isNullOrEmpty(sOpenedFrom)) {
							i.putExtra(OPENED_FROM, sOpenedFrom);
						}
						startActivity(i);
					} else {
						// A "C" row with no children opens the parts list filtered by category and
						// subcat1; a "P" row opens the Parts detail for that part_id.
						if (sType.equals("C")) {
							final Intent i = new Intent(getApplicationContext(), PartsCategory.class);
							i.putExtra("ActivityType", "Parts");
							i.putExtra(FROM, "SubCat1");
							i.putExtra(CATEGORY, sCategory);
							i.putExtra(SUBCAT1, sSubCat1);
							i.putExtra("part_id", sSubCat1);
							if (!Globals.isNullOrEmpty(sOpenedFrom)) {
								i.putExtra(OPENED_FROM, sOpenedFrom);
							}
							startActivity(i);
						} else if (sType.equals("P")) {
							final Intent i = new Intent(getApplicationContext(), Parts.class);
							i.putExtra(FROM, "SubCat1");
							i.putExtra("part_id", sSubCat1);
							if (!Globals.isNullOrEmpty(sOpenedFrom)) {
								i.putExtra(OPENED_FROM, sOpenedFrom);
							}
							startActivity(i);
						}
					}

					Log.v("Listener", "ListView clicked: " + sSubCat1);
				}
			});
		} else if (sActivityType.equals("PartSubCat2")) {
			// Same two-query pattern one level down: second subcategories as folders, then parts
			// under this category and subcat1 that have an empty subcat2.
			setTitle(sCategory + " -> " + sSubCat1);
			tvDescription.setText("Description");
			sSQL.setLength(0);
			sSQL.append(" SELECT subcat2 ");
			sSQL.append(" FROM PartSubCat2 ");
			sSQL.append(" WHERE cat = " + Globals.addQuotes(sCategory));
			sSQL.append(" AND subcat1 = " + Globals.addQuotes(sSubCat1));
			sSQL.append(" ORDER BY sort_order;");
			mCursor = mDb.rawQuery(sSQL.toString(), null);

			if (mCursor.moveToFirst()) {
				while (!mCursor.isAfterLast()) {
					item = new HashMap<String, String>();
					item.put("id", mCursor.getString(mCursor.getColumnIndex("subcat2")));
					item.put("type", "C");
					itemList.add(item);
					mCursor.moveToNext();
				}
			}
			mCursor.close();

			sSQL.setLength(0);
			sSQL.append(" SELECT * ");
			sSQL.append(" FROM Parts ");
			sSQL.append(" WHERE category = " + Globals.addQuotes(sCategory));
			sSQL.append(" AND subcat1 = " + Globals.addQuotes(sSubCat1));
			sSQL.append(" AND LENGTH(subcat2) = 0 ");
			sSQL.append(" ORDER BY sort_order;");
			mCursor = mDb.rawQuery(sSQL.toString(), null);

			startManagingCursor(mCursor);
			if (mCursor.moveToFirst()) {
				while (!mCursor.isAfterLast()) {
					item = new HashMap<String, String>();
					item.put("id", mCursor.getString(mCursor.getColumnIndex("part_id")));
					item.put("desc", mCursor.getString(mCursor.getColumnIndex("part_desc")));
					item.put("type", "P");
					itemList.add(item);
					mCursor.moveToNext();
				}
			}
			pca = new PartsCategoryAdapter(CONTEXT, itemList, false);
			lv.setAdapter(pca);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {

					// Then you start a new Activity via Intent
					final String sSubCat2 = pca.getItem(position);
					final String sType = pca.getType(position);
					// There is no deeper level, so a "C" row always opens the parts list for the
					// full path.
					if (sType.equals("C")) {
						final Intent i = new Intent(getApplicationContext(), PartsCategory.class);
						i.putExtra("ActivityType", "Parts");
						i.putExtra(CATEGORY, sCategory);
						i.putExtra(SUBCAT1, sSubCat1);
						i.putExtra(SUBCAT2, sSubCat2);
						i.putExtra("part_id", sSubCat2);
						if (!Globals.isNullOrEmpty(sOpenedFrom)) {
							i.putExtra(OPENED_FROM, sOpenedFrom);
						}
						startActivity(i);
					} else if (sType.equals("P")) {
						final Intent i = new Intent(getApplicationContext(), Parts.class);
						i.putExtra(FROM, "SubCat2");
						i.putExtra("part_id", sSubCat2);
						if (!Globals.isNullOrEmpty(sOpenedFrom)) {
							i.putExtra(OPENED_FROM, sOpenedFrom);
						}
						startActivity(i);
					}
				}
			});
		} else {
			// Parts-list level, used for any ActivityType other than the three above.
			tvDescription.setText("Description");
			// Without a SearchType the list is filtered by the category path. For example,
			// Category "Pumps", SubCat1 "Seals" and no SubCat2 filter on category and subcat1 and
			// give the title "Pumps -> Seals".
			if (Globals.isNullOrEmpty(sSearchType)) {
				// So this is a Part Select from the List
				// Get the Parts
				sSQL.setLength(0);
				sSQL.append(" SELECT * ");
				sSQL.append(" FROM Parts ");
				sSQL.append(" WHERE category = " + Globals.addQuotes(sCategory));
				if (!Globals.isNullOrEmpty(sSubCat1)) {
					sSQL.append(" AND subcat1 = " + Globals.addQuotes(sSubCat1));
					setTitle(sCategory + " -> " + sSubCat1);
				}
				// When SubCat2 is present, this title replaces the one set just above.
				if (!Globals.isNullOrEmpty(sSubCat2)) {
					sSQL.append(" AND subcat2 = " + Globals.addQuotes(sSubCat2));
					setTitle(sCategory + " -> " + sSubCat1 + " -> " + sSubCat2);
				}
				if (Globals.isNullOrEmpty(sSubCat1) && Globals.isNullOrEmpty(sSubCat2)) {
					setTitle(sCategory);
				}
				sSQL.append(" ORDER BY sort_order;");
			} else {
				// Otherwise this is a Search Result
				sSQL.setLength(0);
				sSQL.append(" SELECT * FROM parts ");
				// Each search type matches values that start with the search text, because "%" is
				// appended to it. A SearchType other than these three adds no WHERE clause, so
				// every part is listed.
				if (sSearchType.equals("Item ID")) {
					sSQL.append(" WHERE part_id LIKE " + Globals.addQuotes(sSearchText + "%"));
					setTitle("Part ID like " + sSearchText);
				} else if (sSearchType.equals("Item Description")) {
					sSQL.append(" WHERE part_desc LIKE " + Globals.addQuotes(sSearchText + "%"));
					setTitle("Part Description like " + sSearchText);
				} else if (sSearchType.equals("Bin")) {
					sSQL.append(" WHERE bin LIKE " + Globals.addQuotes(sSearchText + "%"));
					setTitle("Bin like " + sSearchText);
				}
				// The "PARTID" option sorts search results by part id, otherwise by description,
				// in both cases ignoring case.
				if (Globals.getPreferenceBoolean(CONTEXT, "PARTID", "Options")) {
					sSQL.append(" ORDER BY part_id COLLATE NOCASE;");
				} else {
					sSQL.append(" ORDER BY part_desc COLLATE NOCASE;");
				}
			}

			mCursor = mDb.rawQuery(sSQL.toString(), null);

			startManagingCursor(mCursor);
			if (mCursor.moveToFirst()) {
				while (!mCursor.isAfterLast()) {
					item = new HashMap<String, String>();
					item.put("id", mCursor.getString(mCursor.getColumnIndex("part_id")));
					item.put("desc", mCursor.getString(mCursor.getColumnIndex("part_desc")));
					item.put("type", "P");
					itemList.add(item);
					mCursor.moveToNext();
				}
			}
			pca = new PartsCategoryAdapter(CONTEXT, itemList, true);
			lv.setAdapter(pca);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {
					// Then you start a new Activity via Intent
					final String sPart = ((TextView) view.findViewById(R.id.PartsCategoryListView_ID)).getText().toString();
					final Intent i = new Intent();
					i.setClass(CONTEXT, Parts.class);
					i.putExtra(FROM, sFrom);
					i.putExtra("part_id", sPart);
					if (!Globals.isNullOrEmpty(sOpenedFrom)) {
						i.putExtra(OPENED_FROM, sOpenedFrom);
					}
					startActivity(i);
					Log.v("Listener", "ListView clicked: " + sPart);
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		// Closes the last cursor and the database opened in onCreate.
		mCursor.close();
		mDb.close();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Deactivating releases the cursor's data while the screen is not visible.
		mCursor.deactivate();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	// *******************************************************
	// * Private Routines - Setup Methods
	// *******************************************************
	private void setupViews() {
		tvDescription = (TextView) findViewById(R.id.PartsCategory_Description);
		btnBack = (Button) findViewById(R.id.PartsCategory_btnBack);
		btnNext = (Button) findViewById(R.id.PartsCategory_btnNext);
		lv = (ListView) findViewById(R.id.PartsCategory_ListView);
		
		// Only the top level offers Search; every deeper level offers Next.
		if (sActivityType.equals("PartCats")) {
			btnNext.setText(getString(R.string.search));
		} else {
			btnNext.setText(getString(R.string.next));
		}

		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				onBackPressed();
			}

		});

		btnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				// *****************************************
				// * Okay So we are next really a "Search"
				// *****************************************
				if (btnNext.getText().toString().equals(getString(R.string.next))) {
					// So we use the "OpenedFrom" flag
					leaveActivity();
				} else {
					// The search screen receives OpenedFrom so that its results keep the same
					// origin chain.
					final Intent i = new Intent(CONTEXT, PartsSearch.class);
					i.putExtra(OPENED_FROM, sOpenedFrom);
					startActivity(i);
				}
			}
		});
	}
	
}
