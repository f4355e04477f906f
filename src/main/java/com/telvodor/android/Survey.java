/*
 * Lists surveys for the user to pick from. Normally every survey is listed, but in review mode
 * ("from" equal to ReviewAssessments) only surveys referenced by type-T rows in the trans table
 * appear. Without a usable asset ID in preferences, surveys that contain asset-type questions are
 * left out. A SimpleCursorAdapter binds each row's _id and survey_name. A click moves the same
 * cursor to that row and hands its ID and title to the review, question or grid screen.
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
import android.widget.SimpleCursorAdapter;

public class Survey extends HSActivity {

	private final Context CONTEXT = this;
	private final String REVIEW_ASSESSMENTS = "ReviewAssessments";
	private ListView lvList;
	private Button btnBack;
	private SQLiteDatabase mDb = null;
	private Cursor mCursor = null;
	private String sFrom = "";
	private SimpleCursorAdapter sca;
	
	private void getExtras(Intent intent){
		try{
			// A missing extra becomes empty, so the comparisons below never see null; the
			// case-insensitive match also picks the title.
			sFrom = Globals.ifNullMakeEmpty(intent.getStringExtra("from"));
			
			if (sFrom.equalsIgnoreCase(REVIEW_ASSESSMENTS)){
				setTitle(R.string.reviewAssessments);
			} else {
				setTitle(R.string.assessments);
			}
			
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	private void getPreferences(){
		try{
			// The current work order's asset, which decides the asset-question filter in onCreate.
			sAssetID = Globals.getPreferenceString(CONTEXT, "ASSET_ID", "CurrentWorkOrder");
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.survey);
		
		String[] cols;
		
		Globals.validateData(CONTEXT);
		
		getExtras(getIntent());
		
		getPreferences();
		
		setupViews();
	
		StringBuilder sSQL = new StringBuilder();
		
		if (sFrom.equalsIgnoreCase(REVIEW_ASSESSMENTS)){
			// Field2 of each type-T trans row is matched against survey_id. It is aliased _id
			// because a CursorAdapter needs an _id column, and the correlated subquery looks up
			// the survey's name.
			sSQL.append(" SELECT DISTINCT Field2 AS _id, ( SELECT survey_name FROM Survey WHERE survey_id = t.Field2 ) AS survey_name ");
			sSQL.append(" FROM trans t ");
			sSQL.append(" WHERE transtype = 'T' ");
		} else {
			// DISTINCT collapses repeated survey_id and name pairs into one list row.
			sSQL.append("SELECT DISTINCT survey_id AS _id, survey_name FROM Survey ");
			
			// without a valid asset, leave out surveys that contain asset questions
			if (Globals.isNullOrEmpty(sAssetID) || !Globals.isNumeric(sAssetID) || sAssetID.equals("0")){
				
				// The filter applies for an empty value, a non-numeric value or "0"; an ID such as
				// 17 shows every survey. Rejected values that are not empty are logged.
				if (!Globals.isNullOrEmpty(sAssetID)){
					Log.i("sAssetID", sAssetID);
				}
				
				sSQL.append(" WHERE survey_id NOT IN ");
				sSQL.append(" (SELECT DISTINCT survey_id FROM Survey WHERE question_type = 'A') ");	
			}
			
			sSQL.append(" ORDER BY survey_name ");
		}
		
		mDb = new DBHelper(CONTEXT).getReadableDatabase();
		
		cols = new String[] {"_id", "survey_name"};
		
		mCursor = mDb.rawQuery(sSQL.toString(), null);
		startManagingCursor(mCursor);
		
		// Binds _id to Survey_ID and survey_name to Survey_Description, pairing cols with the view
		// IDs by order.
		sca = new SimpleCursorAdapter(CONTEXT, R.layout.survey_listview_items, mCursor, cols, new int[] {R.id.Survey_ID, R.id.Survey_Description});
		sca.notifyDataSetChanged();;
		
		lvList.setAdapter(sca);
				
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (mDb != null){
			mDb.close();
		}
		
	}

	private void setupViews(){
		lvList = (ListView) findViewById(R.id.Survey_List);
		btnBack = (Button) findViewById(R.id.Survey_btnBack);
		
		lvList.setOnItemClickListener(	new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					
					Intent i;
					
					// Syncs the cursor with the clicked row so the reads below take its ID and
					// name.
					mCursor.moveToPosition(position);
					
					if (sFrom.equalsIgnoreCase(REVIEW_ASSESSMENTS)){
						
						Intent reviewAssessmentsIntent = new Intent(CONTEXT, ReviewAssessments.class);
						// CLEAR_TOP together with SINGLE_TOP reuses an instance of the target
						// already in the task instead of stacking a new one; the review screen
						// gets the ID as a string under survey_id.
						reviewAssessmentsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						reviewAssessmentsIntent.putExtra("survey_id", mCursor.getString(mCursor.getColumnIndex("_id")));
						startActivity(reviewAssessmentsIntent);
						
					} else {
						
						// The survey-grid option picks the grid screen. The two screens take
						// different extra keys: id and from for questions, SurveyNumber and sFrom
						// for the grid.
						if (!Globals.gbSurveyGrid){
							
							i = new Intent(CONTEXT, SurveyQuestion.class);
							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							// Column 0 is _id, because this query selects it first.
							i.putExtra("id", mCursor.getInt(0));
							i.putExtra("from", "Survey");
							i.putExtra("title", mCursor.getString(mCursor.getColumnIndex("survey_name")));
							startActivity(i);
				
						} else {
							
							
							i = new Intent(CONTEXT, SurveyGrid.class);
							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							i.putExtra("sFrom", "Survey");
							i.putExtra("SurveyNumber", mCursor.getInt(mCursor.getColumnIndex("_id")));
							i.putExtra("title", mCursor.getString(mCursor.getColumnIndex("survey_name")));
							startActivity(i);
							
						}
						
					}
					
				}
				
		});
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
	}
	
}
