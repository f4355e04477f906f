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
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Lists either the remark categories (HasCategory) or the remarks of one category (ShowRemarks).
 * Tapping a category opens this same activity again in remarks mode.
 */
public class RemarkCategories extends HSActivity {

	private final Context CONTEXT = this;
	
	private DBHelper mDbHelper;
	private SQLiteDatabase mDb;
	
	private TextView tvHeader;
	private ListView lvList;
	private SimpleCursorAdapter sca;
	private StringBuilder sSQL;
	private Cursor mCursor;
	
	private Button btnBack;
	private Button btnNext;
	
	// Variables from Extras.
	private boolean bHasCategory;
	private boolean bShowRemarks;
	private String sFrom;
	private String sCategory;
	private String sTitle;
	
	/**
	 * Falls back to the generic remarks title when Title is missing or empty.
	 */
	private void getExtras(Intent intent){
		// When set, show a listing of each category
		// instead of the individual remarks.
		bHasCategory = intent.getBooleanExtra("HasCategory", false);
		
		// Show remarks.  This will be set from the onItemClick event
		// in the listview and will take the sCategory from that listview
		// item and list it's remarks instead of the categories.
		bShowRemarks = intent.getBooleanExtra("ShowRemarks", false);
		
		// from where are we coming.  This is used for passing
		// data back and forth between activities.
		sFrom = intent.getStringExtra("From");
		
		// Category from extras
		sCategory = intent.getStringExtra("Category");
		
		// Category title
		sTitle = intent.getStringExtra("Title");
		if (Globals.isNullOrEmpty(sTitle)) {
			setTitle(getString(R.string.fieldRemarks));
		} else {
			setTitle(sTitle);
		}
	}
	
	/**
	 * Back always replaces this screen with an explicit target. CLEAR_TOP with SINGLE_TOP reuses
	 * that target if it is already on the stack. The category branch compares From
	 * case-sensitively, while the remarks branch ignores case.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if(bHasCategory){
			if(sFrom.equals("Assessment")){
				Intent i = new Intent(CONTEXT, SurveyQuestion.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
			} else if(sFrom.equals("USLawnsLMR")) {
				Intent i = new Intent(CONTEXT, USLawnsLMR.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
			} else { 
				Intent i = new Intent(CONTEXT, RemarksEntry.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
			}
			finish();
		} else {			
			if(sFrom.equalsIgnoreCase("Assessment")){
				// Start a new intent for the survey question
				Intent i = new Intent(CONTEXT, SurveyQuestion.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
			} else if(sFrom.equalsIgnoreCase("USLawnsLMR")) {
				Intent i = new Intent(CONTEXT, USLawnsLMR.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
			} else {
				// From remarks mode with any other caller, back reopens the category list and
				// passes From along, so the same flag filter applies.
				Intent i = new Intent(CONTEXT, RemarkCategories.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				i.putExtra("HasCategory", true);
				i.putExtra("From", sFrom);
				startActivity(i);
			}
			finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.remark_categories);
		
		// Validate the Globals to make sure the Global Variables are set before proeeding
		Globals.validateData(CONTEXT);
		
		// Get the intent extras
		getExtras(getIntent());
		
		// Setup the views
		setupViews();
		
		mDbHelper = new DBHelper(CONTEXT);
		mDb = mDbHelper.getReadableDatabase();
		
		// Instantiate our string builder on application-wide
		sSQL = new StringBuilder();
		
		// HasCategory is checked first, so it wins when both extras are true. When neither is set,
		// no adapter is attached and the list stays empty.
		if(bHasCategory){
			tvHeader.setText(getString(R.string.remarkCategories));
			sSQL.setLength(0);
			// SimpleCursorAdapter needs a column named _id, so the description is aliased to _id
			// and serves as both the row id and the displayed text.
			sSQL.append(" SELECT Cat_Description AS _id FROM RemarkCats ");
			sSQL.append(" WHERE all_use_flag = 'Y' ");
			// Each caller adds its own flag column to the all-use filter. Assessment and
			// USLawnsLMR share assess_flag. Any other From value gets only the all-use categories.
			if(sFrom.equals("WODetail"))
				sSQL.append(" OR remark_flag = 'Y' ");
			else if(sFrom.equals("Parts"))
				sSQL.append(" OR part_flag = 'Y' ");
			else if(sFrom.equals("Incomplete"))
				sSQL.append(" OR incomplete_flag = 'Y' ");
			else if(sFrom.equals("UD"))
				sSQL.append(" OR ud_flag = 'Y' ");
			else if(sFrom.equals("Assessment") || sFrom.equals("USLawnsLMR"))
				sSQL.append(" OR assess_flag = 'Y' ");
			else if(sFrom.equals("Estimate"))
				sSQL.append(" OR estimates_flag = 'Y' ");
			else if(sFrom.equals("Notes"))
				sSQL.append(" OR notes_flag = 'Y' ");
			else if(sFrom.equals("Asset"))
				sSQL.append(" OR assets_flag = 'Y' ");
			sSQL.append(" ORDER BY sort_order;");
			
			mCursor = mDb.rawQuery(sSQL.toString(), null);
			startManagingCursor(mCursor);	
			
			sca = new SimpleCursorAdapter(CONTEXT, R.layout.remark_categories_listview_items, 
					mCursor, new String[]{"_id"}, new int[]{R.id.RemarkCategories_Items});
			lvList.setAdapter(sca);
			lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The cursor is shared by all rows, so it must be moved to the tapped row
					// before the category is read from it.
					mCursor.moveToPosition(position);
					
					Intent i = new Intent(CONTEXT, RemarkCategories.class);
					// set the category to the selected listview position.
					// set is from (same as is)
					// set to show remarks to true.  This will change the listview populate.
					// set the Title to the selected listview position.
					// start the intent 
					i.putExtra("Category", mCursor.getString(mCursor.getColumnIndex("_id")));
					i.putExtra("From", sFrom);
					i.putExtra("ShowRemarks", true);
					i.putExtra("Title", mCursor.getString(mCursor.getColumnIndex("_id")));
					startActivity(i);
					Log.v("Selected: ", mCursor.getString(mCursor.getColumnIndex("_id")));
					// finish the activity if from USLawnsLMR
					if(sFrom.equalsIgnoreCase("USLawnsLMR"))
						finish();
				}				
			});
			
		} else if(bShowRemarks) {
			tvHeader.setText(getString(R.string.remarks));
			sSQL.setLength(0);
			sSQL.append(" SELECT remark AS _id FROM Remarks ");
			// COLLATE NOCASE matches the category regardless of case.
			sSQL.append(" WHERE category = " + Globals.addQuotes(sCategory) + " COLLATE NOCASE ");
			sSQL.append(" ORDER BY sort_order;");
			
			mCursor = mDb.rawQuery(sSQL.toString(), null);
			startManagingCursor(mCursor);	
			
			sca = new SimpleCursorAdapter(CONTEXT, R.layout.remark_categories_listview_items, 
					mCursor, new String[]{"_id"}, new int[]{R.id.RemarkCategories_Items});
			lvList.setAdapter(sca);
			lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					mCursor.moveToPosition(position);
					
					// get the remarks picked from current work order.
					// append a new line and the remark to the remarks picked string.
					// save the updated remarks picked to the current work order
					// then put up a toast letting us know what remark was added.
					String sRemark = Globals.getPreferenceString(CONTEXT, "REMARKS_PICKED", "CurrentWorkOrder");
					// Picked remarks are kept as one newline-separated string, and every tap
					// appends. Tapping the same remark twice adds it twice. For example, "A" plus
					// a tap on "B" gives "A\nB".
					sRemark = sRemark + "\n" + mCursor.getString(mCursor.getColumnIndex("_id"));
					// Any "~" in the stored text becomes a newline when it is saved.
					Globals.setPreferenceString(CONTEXT, "REMARKS_PICKED", sRemark.replace("~", "\n"), "CurrentWorkOrder");
					Toast.makeText(CONTEXT, "Remark added:\n" + mCursor.getString(mCursor.getColumnIndex("_id")), Toast.LENGTH_SHORT).show();
					Log.v("Selected: ", mCursor.getString(mCursor.getColumnIndex("_id")));
				}				
			});
		}		
	}
	
	@Override
	protected void onDestroy() {
		// The cursor is closed before the database it reads from.
		if (mCursor != null)
			mCursor.close();
		mDb.close();
		super.onDestroy();
	}
	
	private void setupViews(){
		tvHeader = (TextView)findViewById(R.id.RemarkCategories_Header);
		lvList = (ListView)findViewById(R.id.RemarkCategories_ListView);
		btnBack = (Button)findViewById(R.id.RemarkCategories_btnBack);
		btnNext = (Button)findViewById(R.id.RemarkCategories_btnNext);
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Call the onBackPressed method
				onBackPressed();
			}
		});
		btnNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// if the sFrom is from Assessment then
				// lets go to the survey question.
				// Else if coming from USLawns LMR
				// then we need to set the result (12)
				// and finish the activity to return to the
				// LMR activity.
				// Otherwise lets go back to the remarks entry.
				if(sFrom.equalsIgnoreCase("Assessment")){
					Intent i = new Intent(CONTEXT, SurveyQuestion.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(i);
				} else if(sFrom.equalsIgnoreCase("USLawnsLMR")){
					Intent returnIntent = new Intent();
			        setResult(12,returnIntent);     
				} else {
					Intent i = new Intent(CONTEXT, RemarksEntry.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(i);
				}
				finish();
			}
		});
	}
}
