/*
 * Shows the questions of one survey as a list, lets the user answer each one on a separate entry
 * screen, and saves the answers as transaction rows before moving on to a screen chosen by the
 * "sFrom" extra. All rows live in the static array Globals.gsSurvey. onCreate fills it through
 * bFillSurveyGrid and then rebuildSurveyQuestions, and the adapter and click handler read it
 * directly by position. An answer comes back through onActivityResult into column 11. Save runs
 * bValidate and then the SaveSurveyGrid task, which writes each row through addTrans. Across a
 * configuration change, onRetainNonConfigurationInstance packs dialog and task state into
 * SaveConfigurations, and onCreate rebuilds from it.
 */
package com.telvodor.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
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
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Each row of Globals.gsSurvey holds SURVEY_FIELDS strings: 0 survey id, 2 question id, 3 question
 * text, 4 question type, 5 option list, 6 required flag, 11 answer, 12 text type, 17 signature
 * name, 19 answered marker, 20 picture flag, 21 asset-line flag, 22 and 23 office-notify flags,
 * and 24 "sort~datanum" for asset lines.
 */
public class SurveyGrid extends HSActivity {
	/** Value: Context */
	private final Context CONTEXT = this;

	/** Value: From */
	private String sFrom;

	/** Value: SurveyNumber */
	private int nSurveyNumber;

	/** Value: PartNumber */
	private String sPartNumber;

	/** Value: PartStamp */
	private String sPartStamp;

	/** Value: Title */
	private String sTitle;

	/** Value: Number of fields in each Survey Question Array */
	private final int SURVEY_FIELDS = 25;

	/** Value: FromAssets */
	private boolean bFromAssets;

	/** Value: FromParts */
	private boolean bFromParts;
	
	/** Value: From Asset Drop Off */
	private boolean bFromAssetDropOff;

	/** Value: adCompleteSurvey */
	private AlertDialog adCompleteSurvey;
	
	/** Value: adRequiredAnswer */
	private AlertDialog adRequiredAnswer;

	/**
	 * The last message built by bValidate. It is kept so onCreate can show the same
	 * required-answer dialog again after a configuration change.
	 */
	private String sRequiredMessage = "";

	/**
	 * Set true by onActivityResult whenever an answer comes back. When it is true, onBackPressed
	 * asks before leaving and onCreate does not reload gsSurvey, so edits held in the static array
	 * survive the activity being recreated.
	 */
	private boolean bUnsavedAnswers = false;

	private AlertDialog adUnsavedAnswers;

	/** Button used to close the survey. */
	private Button btnClose;

	/** Button used to go to parts list. */
	private Button btnParts;

	/** Button used to save survey answers. */
	private Button btnSave;

	/**
	 * The adapter holds no rows of its own, so calling notifyDataSetChanged after editing gsSurvey
	 * is enough to redraw the list.
	 */
	private SurveyGridAdapter sga;
	private ListView lvList;
	/**
	 * The progress dialog currently on screen. After recreation onCreate builds a new one and
	 * hands it to the running task through pdShown.
	 */
	private ProgressDialog pdProgress;
	/**
	 * Null until Save is first pressed. After that it is the latest task, and
	 * onRetainNonConfigurationInstance reads its max and finished flag.
	 */
	private SaveSurveyGrid saveSurveyGrid;
	/**
	 * The snapshot returned by getLastNonConfigurationInstance. It is null on a fresh start.
	 */
	private SaveConfigurations saveConfigs;
	private Button btnMaterials;
	/**
	 * Built only when sFrom is Complete, PreWork or Incomplete. onPostExecute uses it to send the
	 * dispatch flag after a Complete or Incomplete save.
	 */
	private DatabaseWebService g_webService;

	/**
	 * Snapshot carried across a configuration change. An nMax of -1 means no save task existed,
	 * and a message is only stored when the required-answer dialog had been created.
	 */
	private class SaveConfigurations {
		int nMax = 0;
		boolean bFinished = false;
		String sRequiredMessage = "";
		boolean bUnsavedAnswers = false;
		boolean bShowingRequiredAnswer = false;
		/** Save task still running when the configuration changed. */
		SaveSurveyGrid task = saveSurveyGrid;
		boolean bShowingUnsavedDialog = false;
		boolean bShowingCompleteSurveyDialog = false;

		/**
		 * Copies the flags worked out in onRetainNonConfigurationInstance. The task reference has
		 * already been filled in by the initializer above.
		 */
		public SaveConfigurations(int a_nMax, boolean n_bFinished, String a_sRequiredMessage, boolean a_bUnsavedAnswers,
								  boolean a_bShowingRequiredAnswer, boolean a_bShowingUnsavedDialog, boolean a_bShowingCompleteSurveyDialog){
			nMax = a_nMax;
			bFinished = n_bFinished;
			sRequiredMessage = a_sRequiredMessage;
			bUnsavedAnswers = a_bUnsavedAnswers;
			bShowingRequiredAnswer = a_bShowingRequiredAnswer;
			bShowingUnsavedDialog = a_bShowingUnsavedDialog;
			bShowingCompleteSurveyDialog = a_bShowingCompleteSurveyDialog;
		}
	}

	/**
	 * List adapter whose rows are the rows of Globals.gsSurvey. Because getItem returns null, the
	 * click handler reads the array by position instead.
	 */
	private class SurveyGridAdapter extends BaseAdapter {
		private final LayoutInflater mInflater;
		private Cursor mCursor;
		private SQLiteDatabase mDb;

		public SurveyGridAdapter() {
			mInflater = (LayoutInflater) SurveyGrid.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Function Name: getCount
		 * 
		 * Description: Counts the filled rows of the survey array
		 */
		public int getCount() {
			// Counts the rows from the top up to the first row whose survey id (column 0) is null.
			// For rows [A, B, null, C] it returns 2, so any row after a gap is never shown or
			// saved.
			int nReturn = 0;
			for (int x = 0; x < Globals.gsSurvey.length; x++) {
				if (Globals.gsSurvey[x][0] == null) {
					return nReturn;
				} else
					nReturn++;
			}
			return nReturn;
		}

		/**
		 * Function Name: getItem
		 * 
		 * Description: Gets a specific item in the grid
		 */
		public Object getItem(int nPosition) {
			// Always null. Callers use the position to index gsSurvey.
			return null;
		}

		/**
		 * Function Name: getItemId
		 * 
		 * Description: Gets a specific item id the grid
		 */
		public long getItemId(int nPosition) {
			return 0;
		}

		/**
		 * Function Name: getView
		 * 
		 * Description: Creates a specific view for each row
		 */
		public View getView(int nPosition, View convertView, ViewGroup parent) {
			// ViewHolder pattern: the two TextViews are looked up once per inflated row and then
			// reused when the list recycles convertView.
			ViewHolder holder;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.asset_lines_listview_items, parent, false);

				holder = new ViewHolder();
				holder.field = (TextView) convertView.findViewById(R.id.AssetLines_field);
				holder.data = (TextView) convertView.findViewById(R.id.AssetLines_data);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// A row that is required (column 6 "Y") and has no answer yet is drawn red, which
			// matches the rule bValidate enforces on Save.
			if (Globals.gsSurvey[nPosition][6].equals("Y") && Globals.isNullOrEmpty(Globals.gsSurvey[nPosition][11])) {
				// This field is required.
				holder.field.setTextColor(getResources().getColor(R.color.red));
			} else {
				// This field is not required.
				holder.field.setTextColor(getResources().getColor(R.color.white));
			}

			// The question text is shown on the left and the current answer on the right. An empty
			// answer shows as blank.
			holder.field.setText(Globals.gsSurvey[nPosition][3]);
			holder.data.setText(Globals.gsSurvey[nPosition][11]);

			return convertView;
		}

		private class ViewHolder {
			TextView field;
			TextView data;
		}

		/**
		 * Only delegates to BaseAdapter. getCount is recomputed from gsSurvey on the redraw that
		 * follows.
		 */
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}
	}

	/**
	 * Writes every answered row to the transaction tables off the UI thread, with a horizontal
	 * progress dialog. onPostExecute then runs the follow-up for the current sFrom.
	 */
	private class SaveSurveyGrid extends AsyncTask<Void, Integer, Void> {

		/**
		 * Fixed when the task object is constructed on Save, from the adapter's row count. It sets
		 * both the dialog maximum and the number of rows the loops visit.
		 */
		private final int nMax = sga.getCount();
		private boolean bFinished = false;
		/**
		 * The dialog that progress is sent to. onCreate replaces it after recreation, so updates
		 * reach the dialog on the new activity.
		 */
		private ProgressDialog pdShown;
		
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground. The dialog cannot be cancelled, so the
			// user waits for the whole save.
			pdProgress = new ProgressDialog(SurveyGrid.this);
			pdProgress.setCancelable(false);
			pdProgress.setMax(nMax);
			pdProgress.setIndeterminate(false);
			pdProgress.setTitle("Saving");
			pdProgress.setMessage("Please wait...\n\n" + "Assessment questions are now being saved...");
			pdProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pdProgress.show();
			pdShown = pdProgress;
		}
		
		protected void onProgressUpdate(Integer... progress) {
			// progress[0] is the 1-based index of the row just written, as passed to
			// publishProgress below.
			pdShown.setProgress(progress[0]);
		}

		@Override
		protected Void doInBackground(Void... v) {
			// sTemp becomes Field11 of each 'T' transaction. sOffice is one flag shared by every
			// row written in this save.
			int x = 0;
			String sTemp = "OPEN";
			String sOffice = "N";

			// First pass: sOffice turns "Y" if any Yes/No question (type "Y") was answered YES
			// with office_notify_yes set, or NO with office_notify_no set. For example, one row
			// answered "yes" with column 22 "Y" flags the whole save.
			for (x = 0; x < nMax; x++) {
				if (Globals.gsSurvey[x][4].equals("Y")) {
					if ((Globals.gsSurvey[x][11].equalsIgnoreCase("YES") && Globals.gsSurvey[x][22].equals("Y"))
							|| (Globals.gsSurvey[x][11].equalsIgnoreCase("NO") && Globals.gsSurvey[x][23].equals("Y"))) {
						sOffice = "Y";
					}
				}
			}

			boolean bHasAssetQuestion = false;
			// If the survey has any asset question, every row is written as a '!' transaction
			// keyed by the asset. Otherwise every row is written as a plain 'T' transaction.
			if (Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM Survey WHERE survey_id = " + nSurveyNumber
                                                    + " AND question_type = 'A'") > 0) {
				bHasAssetQuestion = true;
			}

			for (x = 0; x < nMax; x++) {
				// Mileage and Parts answers are not written here
				if (sFrom.equals("Mileage") || sFrom.equals("Parts")) {
					continue;
				}
				
				// Reset on each row. Any sFrom other than PreWork, Complete or Incomplete leaves
				// it "OPEN".
				sTemp = "OPEN";
				if (sFrom.equalsIgnoreCase("PreWork")) {
					sTemp = "PREWORK";
				} else if (sFrom.equalsIgnoreCase("Complete")) {
					sTemp = "COMPLETE";
				} else if (sFrom.equalsIgnoreCase("Incomplete")) {
					sTemp = "INCOMPLETE";
				}

				// Rows without a survey id are padding and are neither written nor counted in the
				// progress.
				if (!Globals.isNullOrEmpty(Globals.gsSurvey[x][0])) {
					if (bHasAssetQuestion) {
						// Asset-line rows (column 21 "Y" with a "sort~datanum" key in column 24)
						// also store the answer directly into ContactAssetData for the current
						// asset.
						if ("Y".equals(Globals.gsSurvey[x][21]) && !Globals.isNullOrEmpty(Globals.gsSurvey[x][24])) {
							// This is a question that links to an asset
							// while working.
							StringBuilder sSQL = new StringBuilder();
							SQLiteDatabase db;
							DBHelper dbHelper = new DBHelper(CONTEXT);
							String dataNum = "";
							// Column 24 looks like "3 ~ 17". The split allows spaces around "~",
							// and element 1 ("17") is the data number. A value with no "~" is used
							// whole.
							if (Globals.gsSurvey[x][24].contains("~")) {
								List<String> tempArray = Arrays.asList(Globals.gsSurvey[x][24].split("\\s*~\\s*"));
								dataNum = tempArray.get(1);
							} else {
								dataNum = Globals.gsSurvey[x][24];
							}

							// The asset's TypeNum is looked up so a newly inserted
							// ContactAssetData row carries it.
							String sTypeNum = Globals.getSingleValueString(
									"SELECT TypeNum FROM ContactAsset WHERE ContactAsset.Asset_ident = " + Globals.addQuotes(sAssetID));
							db = dbHelper.getWritableDatabase();
							// Update-then-insert inside one transaction. The UPDATE changes the
							// stored value if a row for this asset and data number already exists.
							db.beginTransaction();
							sSQL.setLength(0);
							sSQL.append(" UPDATE ContactAssetData SET asset_data = "
									+ Globals.addQuotes(Globals.gsSurvey[x][11]));
							sSQL.append(" WHERE asset_ident = " + Globals.addQuotes(sAssetID));
							sSQL.append(" AND dataNum = " + Globals.addQuotes(dataNum));
							db.execSQL(sSQL.toString());
							// SQLite changes() reports the rows touched by the last statement on
							// this connection. A result of 0 means no row existed, so one is
							// inserted with the same values.
							if (DatabaseUtils.longForQuery(db, "SELECT changes()", null) == 0) {
								// This data line has no stored data yet
								ContentValues cvData = new ContentValues();
								cvData.put("asset_ident", sAssetID);
								cvData.put("TypeNum", sTypeNum);
								cvData.put("DataNum", dataNum);
								cvData.put("asset_data", Globals.gsSurvey[x][11]);
								db.insert("ContactAssetData", null, cvData);
							}
							// Marking the transaction successful before endTransaction is what
							// commits both the update and the insert.
							db.setTransactionSuccessful();
							db.endTransaction();
							db.close();
						}

						// A '!' transaction keyed by work order, survey, question and asset id.
						// Field11 carries column 24, so each asset line stays distinct even when
						// lines share a question id.
						addTrans("!", sWorkOrder, Globals.gsSurvey[x][0], Globals.gsSurvey[x][2], sAssetID,
								Globals.getCurrentDateTime(true, true), Globals.gsSurvey[x][11], sDateTimeScheduled,
								Globals.gsSurvey[x][17], "", sOffice, Globals.ifNullMakeEmpty(Globals.gsSurvey[x][24]), false, false);
					} else {
						// This was NOT an asset questions. Write the data as a
						// 'normal' question.
						addTrans("T", sWorkOrder, Globals.gsSurvey[x][0], Globals.gsSurvey[x][2], Globals.gsSurvey[x][0],
								Globals.getCurrentDateTime(true, true), Globals.gsSurvey[x][11],
								sDateTimeScheduled, Globals.gsSurvey[x][17], Globals.gsSurvey[x][18], sOffice, sTemp,
								false, false);
					}
					// Reports x+1 so that the last written row fills the bar up to nMax.
					publishProgress(x+1);

				}
			}
			return null;
		}
		
		/**
		 * Read by onRetainNonConfigurationInstance. A finished task is treated by onCreate as if
		 * no task were running.
		 */
		public boolean getFinished() {
			return bFinished;
		}
		
		/**
		 * The nMax captured at construction, carried over so the rebuilt progress dialog gets the
		 * same maximum.
		 */
		public int getMax() {
			return nMax;
		}
		
		@Override
		protected void onPostExecute(Void v) {
			// Set before the dialog is dismissed and navigation starts, so a snapshot taken from
			// here on does not bring back the progress dialog.
			bFinished = true;
			pdShown.dismiss();
			// For AssetDropOff, the asset's TypeNum is stored as the ASSET_ID preference before
			// returning. CLEAR_TOP with SINGLE_TOP reuses the existing AssetDropOff instance if it
			// is already in the back stack.
			if (sFrom.equalsIgnoreCase("AssetDropOff")) {
				Globals.setPreferenceString(CONTEXT, "ASSET_ID",
						Globals.getSingleValueString("SELECT TypeNum FROM ContactAsset WHERE ContactAsset.Asset_ident = " + Globals.addQuotes(sAssetID)), "CurrentWorkOrder");
				Intent intAssets = new Intent(CONTEXT, AssetDropOff.class);
                intAssets.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intAssets);

			} else if (sFrom.equalsIgnoreCase("Assets")) {
				Intent intentAssets = new Intent(CONTEXT, Assets.class);
                intentAssets.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intentAssets);
			} else if (sFrom.equalsIgnoreCase("Survey")) {
				Intent intentSurvey = new Intent(CONTEXT, Survey.class);
                intentSurvey.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intentSurvey);
			} else if (sFrom.equalsIgnoreCase("PreWork")) {
                // Globals.gbSingle chooses the work order detail screen. Otherwise the work
                // categories screen opens.
                if (Globals.gbSingle) {
                    Intent intWODetail = new Intent(CONTEXT, WODetail.class);
                    intWODetail.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intWODetail);
                } else {
                    Intent intWORCats = new Intent(CONTEXT, WorkCats.class);
                    intWORCats.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intWORCats);
                }
            } else if (sFrom.equalsIgnoreCase("Complete")) {
				// Stop and save all time clocks that are running
                Globals.timeOutAll(CONTEXT);

				// Write service status data
				addTrans("S", sWorkOrder, "", "C", "", Globals.getCurrentDateTime(true, true), "", sDateTimeScheduled, "", "", "",
						"", false, false);

				// Change status of Work Order to 'C' for Complete
				Globals.update_WO_Status(CONTEXT, "C");

				// Billing runs after the work order is marked complete and before the dispatch
				// flag is sent.
				Billing billFunctions = new Billing(CONTEXT, sFrom);
				billFunctions.execute();

				// Have device attempt to send all work order data immediately
				g_webService.sendDispatchFlag(CONTEXT, "C");
			} else if (sFrom.equalsIgnoreCase("Incomplete")) {
				// Stop and save all time clocks that are running
                Globals.timeOutAll(CONTEXT);

				// Write service status data
				addTrans("S", sWorkOrder, "", "S", "", Globals.getCurrentDateTime(true, true), "", sDateTimeScheduled, "", "", "",
						"", false, false);

				// Change status of Work Order to 'I' for Incomplete
				Globals.update_WO_Status(CONTEXT, "I");

				// Have device attempt to send all work order data immediately
				g_webService.sendDispatchFlag(CONTEXT, "I");

				// When gbIncompleteSig is set, the Complete screen opens with from "RemarksEntry".
				// Otherwise the user returns to the work order list.
				if (Globals.gbIncompleteSig) {
					Intent incompleteIntent = new Intent(CONTEXT, Complete.class);
					incompleteIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					incompleteIntent.putExtra("from", "RemarksEntry");
					startActivity(incompleteIntent);
				} else {
					Intent intentWOList = new Intent(CONTEXT, WOList.class);
					intentWOList.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intentWOList);
				}
			}
		}
	}

	/**
	 * Records which dialogs were showing and dismisses them so they are not left on the activity
	 * being destroyed. onCreate then rebuilds whichever one was up from these flags.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		boolean bShowingRequiredAnswerDialog = false;
		boolean bShowingUnsavedDialog = false;
		boolean bShowingCompleteSurveyDialog = false;
		if (adRequiredAnswer != null) {
			bShowingRequiredAnswerDialog = adRequiredAnswer.isShowing();
			adRequiredAnswer.dismiss();
		} 
		if (adUnsavedAnswers != null) {
			bShowingUnsavedDialog = adUnsavedAnswers.isShowing();
			adUnsavedAnswers.dismiss();
		}
		if (adCompleteSurvey != null) {
			bShowingCompleteSurveyDialog = adCompleteSurvey.isShowing();
			adCompleteSurvey.dismiss();
		}

		// Three cases: with a save task, nMax and the finished flag come from the task and no
		// message is stored; with a required-answer dialog, nMax is -1 and its message is kept;
		// otherwise nMax is -1 with no message.
		return (saveSurveyGrid != null) ? new SaveConfigurations(saveSurveyGrid.getMax(), saveSurveyGrid.getFinished(), null, bUnsavedAnswers, bShowingRequiredAnswerDialog, bShowingUnsavedDialog, bShowingCompleteSurveyDialog)
				: (adRequiredAnswer != null) ? new SaveConfigurations(-1, false, sRequiredMessage, bUnsavedAnswers, bShowingRequiredAnswerDialog, bShowingUnsavedDialog, bShowingCompleteSurveyDialog)
											 : new SaveConfigurations(-1, false, null, bUnsavedAnswers, bShowingRequiredAnswerDialog, bShowingUnsavedDialog, bShowingCompleteSurveyDialog);
	}
	
	/**
	 * Complete and PreWork surveys can never be left with Back. The user can only get out by
	 * saving.
	 */
	@Override
	public void onBackPressed() {
		if (sFrom.equalsIgnoreCase("Complete") || sFrom.equalsIgnoreCase("PreWork")) {
			adCompleteSurvey = new AlertDialog.Builder(CONTEXT)
				.setTitle(R.string.assessmentIncompleteTitle)
				.setMessage(R.string.assessmentRequiredPrompt)
				.setPositiveButton(R.string.ok, null)
				.show();
			return;
		}
		
		// With unsaved answers the user must confirm. Yes calls finish() directly, skipping the
		// default Back handling, and No leaves the screen as it is.
		if (bUnsavedAnswers) {
			adUnsavedAnswers = new AlertDialog.Builder(CONTEXT)
				.setTitle("Unsaved Answers")
					.setMessage("There are unsaved answers. All unsaved answers will be lost. Do you still want to exit?")
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					})
					.setNegativeButton(R.string.no, null)
					.show();
		} else {
			// With nothing unsaved, Back behaves normally.
			super.onBackPressed();
		}
	}
	
	/**
	 * The order matters: the snapshot is restored first, then the extras, preferences and views
	 * are loaded, then buttons are set up by sFrom, and the adapter is attached last, after
	 * gsSurvey is filled.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.surveygrid);

		Globals.validateData(CONTEXT);

		// Returns the object built by onRetainNonConfigurationInstance, or null when the activity
		// starts fresh.
		saveConfigs = (SaveConfigurations)getLastNonConfigurationInstance();
		if (saveConfigs != null) {
			// No running task, so only a dialog is restored. At most one is rebuilt, checked in
			// the order required answer, unsaved answers, incomplete survey.
			if(saveConfigs.nMax == -1 || saveConfigs.bFinished) {
				if(saveConfigs.bShowingRequiredAnswer){
					sRequiredMessage = saveConfigs.sRequiredMessage;
					adRequiredAnswer = new AlertDialog.Builder(CONTEXT)
							.setTitle(R.string.requiredAnswer)
							.setMessage(sRequiredMessage)
							.setPositiveButton(android.R.string.ok, null)
							.show();
				} else if (saveConfigs.bShowingUnsavedDialog){
					adUnsavedAnswers = new AlertDialog.Builder(CONTEXT)
							.setTitle("Unsaved Answers")
							.setMessage("There are unsaved answers. All unsaved answers will be lost. Do you still want to exit?")
							.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							})
							.setNegativeButton(R.string.no, null)
							.show();
				} else if(saveConfigs.bShowingCompleteSurveyDialog){
					adCompleteSurvey = new AlertDialog.Builder(CONTEXT)
							.setTitle(R.string.assessmentIncompleteTitle)
							.setMessage(R.string.assessmentRequiredPrompt)
							.setPositiveButton(R.string.ok, null)
							.show();
				}
			} else {
				// A save task is still running: a fresh progress dialog with the old maximum is
				// shown and handed to the task. The bar stays at 0 until the task's next progress
				// update.
				pdProgress = new ProgressDialog(CONTEXT);
				pdProgress.setCancelable(false);
				pdProgress.setMax(saveConfigs.nMax);
				pdProgress.setIndeterminate(false);
				pdProgress.setTitle("Saving");
				pdProgress.setMessage("Please wait...\n\n" + "Assessment questions are now being saved...");
				pdProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				pdProgress.show();
				// Reattaches the task captured in the snapshot, so the next
				// onRetainNonConfigurationInstance can report on it again.
				saveSurveyGrid = saveConfigs.task;
				saveSurveyGrid.pdShown = pdProgress;
			}
			// Restored whether or not a task was running, so the skip-reload check further down
			// sees the pre-rotation value.
			bUnsavedAnswers = saveConfigs.bUnsavedAnswers;
		}

		// sFrom is set inside getExtras, so every sFrom check below depends on this call coming
		// first.
		getExtras(getIntent());
		getPreferences();
		setupViews();
		bFromParts = sFrom.equalsIgnoreCase("Parts");
		bFromAssets = sFrom.equalsIgnoreCase("Assets");
		bFromAssetDropOff = sFrom.equalsIgnoreCase("AssetDropOff");
		// Complete and PreWork hide Close and Parts, which leaves Save as the only way forward.
		if (sFrom.equalsIgnoreCase("Complete") || sFrom.equalsIgnoreCase("PreWork")) {
			btnClose.setVisibility(View.GONE);
			btnParts.setVisibility(View.GONE);
            // Server, port and service id come from the "IniFile" preferences.
            g_webService = new DatabaseWebService(CONTEXT, Globals.getPreferenceString(CONTEXT, "LastServer",
							"IniFile"), Globals.getPreferenceString(CONTEXT, "Port", "IniFile"), Globals
							.getPreferenceString(CONTEXT, "LastServiceID", "IniFile"));
		} else if (sFrom.equalsIgnoreCase("Incomplete")) {
			btnParts.setVisibility(View.GONE);
            g_webService = new DatabaseWebService(CONTEXT, Globals.getPreferenceString(CONTEXT, "LastServer",
							"IniFile"), Globals.getPreferenceString(CONTEXT, "Port", "IniFile"), Globals
							.getPreferenceString(CONTEXT, "LastServiceID", "IniFile"));
		}

		// The Materials button is shown exactly when the Parts button is.
		if (btnParts.getVisibility() == View.VISIBLE) {
			btnMaterials.setVisibility(View.VISIBLE);
		} else {
			btnMaterials.setVisibility(View.GONE);
		}
		
		// Reloading here would overwrite answers edited before a configuration change, so gsSurvey
		// is only rebuilt when nothing is unsaved.
		if (!bUnsavedAnswers) {
			bFillSurveyGrid(nSurveyNumber, bFromParts, bFromAssets, bFromAssetDropOff);
			rebuildSurveyQuestions();
		}

		// Created after gsSurvey is filled, so the first getCount sees the loaded rows.
		sga = new SurveyGridAdapter();
		lvList.setAdapter(sga);
	}

	/**
	 * Function Name: getExtras
	 * 
	 * Description: Gets any passed in extra values.
	 */
	private void getExtras(Intent intent) {
		// A missing "SurveyNumber" extra becomes -1. The title is only replaced when a non-empty
		// "title" extra is given.
		sFrom = intent.getStringExtra("sFrom");
		nSurveyNumber = intent.getIntExtra("SurveyNumber", -1);
		sPartNumber = intent.getStringExtra("PartNumber");
		sPartStamp = intent.getStringExtra("PartStamp");
		sAssetID = intent.getStringExtra("Asset_ident");
		sTitle = intent.getStringExtra("title");
		if (!Globals.isNullOrEmpty(sTitle)) {
			setTitle(sTitle);
		}

		// With no asset id in the intent, the current work order's ASSET_ID preference is used
		// instead.
		if (Globals.isNullOrEmpty(sAssetID)) {
			sAssetID = Globals.getPreferenceString(CONTEXT, "ASSET_ID", "CurrentWorkOrder");
		}
	}

	/**
	 * Function Name: getPreferences
	 * 
	 * Description: Gets saved application preferences.
	 */
	private void getPreferences() {
		// Work order, customer and scheduled date-time of the current work order. They key every
		// transaction and lookup in this class.
		sWorkOrder = Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder");
		sCustID = Globals.getPreferenceString(CONTEXT, "CUST_ID", "CurrentWorkOrder");
		sDateTimeScheduled = Globals.getPreferenceString(CONTEXT, "DATETIME_SCHEDULED", "CurrentWorkOrder");
	}

	/**
	 * Function Name: setupViews
	 * 
	 * Description: Attach this UI to all object variables associated and here
	 * proceed to do all assignments necessary.
	 */
	private void setupViews() {
		// All five views must be found before onCreate changes their visibility.
		btnClose = (Button) findViewById(R.id.SurveyGrid_btnClose);
		btnParts = (Button) findViewById(R.id.SurveyGrid_btnParts);
		btnSave = (Button) findViewById(R.id.SurveyGrid_btnSave);
		lvList = (ListView) findViewById(R.id.SurveyGrid_lvList);
		btnMaterials = (Button) findViewById(R.id.SurveyGrid_btnMaterials);

		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Close goes through onBackPressed, so the same Complete/PreWork and
                // unsaved-answer rules apply.
                onBackPressed();
			}
		});

		btnParts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// From Assets, Parts always opens Materials. Otherwise it opens Materials if the
				// work order already has material rows, and the part category list if it has none.
				if (bFromAssets) {
					intent.setClass(CONTEXT, Materials.class);
					intent.putExtra("From", "SurveyGrid");
				} else if (Globals.getSingleValueLong(CONTEXT,
						"SELECT COUNT(*) FROM Materials WHERE work_order = " + Globals.addQuotes(sWorkOrder)) > 0) {
					intent.setClass(CONTEXT, Materials.class);
					intent.putExtra("From", "SurveyGrid");
				} else {
					intent.setClass(CONTEXT, PartsCategory.class);
					intent.putExtra("OpenedFrom", "SurveyGrid");
					intent.putExtra("ActivityType", "PartCats");
				}
				startActivity(intent);
			}
		});

		btnMaterials.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the Parts button, this always opens Materials and sends both the
				// "OpenedFrom" and "From" extras.
				Intent intent = new Intent();
				intent.setClass(CONTEXT, Materials.class);
				intent.putExtra("OpenedFrom", "SurveyGrid");
				intent.putExtra("From", "SurveyGrid");
				startActivity(intent);
			}
		});

		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In Assets mode the asset's TypeNum is stored as ASSET_ID on every press, before
				// and regardless of validation.
				if (bFromAssets) {
					// Save the asset type as the return value.
					Globals.setPreferenceString(CONTEXT, "ASSET_ID",
							Globals.getSingleValueString(
									"SELECT TypeNum FROM ContactAsset WHERE ContactAsset.Asset_ident = " + Globals.addQuotes(sAssetID)),
							"CurrentWorkOrder");
				}

				// Each valid Save starts a new task, which also replaces the reference read by
				// onRetainNonConfigurationInstance.
				if (bValidate()) {
					saveSurveyGrid = new SaveSurveyGrid();
					saveSurveyGrid.execute();
				}
			}
		});

		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int nPosition, long lID) {
				// The question type in column 4 picks the entry screen, and the row position
				// travels with it so onActivityResult knows which row to update.
				String sDataType = Globals.gsSurvey[nPosition][4];
				String sQuestion = Globals.gsSurvey[nPosition][3];
				String sAnswer = Globals.gsSurvey[nPosition][11];
				String sList = Globals.gsSurvey[nPosition][5];
				String sSurveyID = Globals.gsSurvey[nPosition][0];
				String sQuestionID = Globals.gsSurvey[nPosition][2];

				Intent intEntry = new Intent();

				intEntry.putExtra("position", nPosition);

				// A row with no question type opens nothing.
				if (!Globals.isNullOrEmpty(sDataType)) {
					// For text questions, column 12 refines the screen: D opens a date entry, N a
					// number entry, and O or T the remarks editor.
					if (sDataType.equals("T")) { // Text Input selection
						String sTextType = Globals.ifNullMakeEmpty(Globals.gsSurvey[nPosition][12]);
						Log.v("sTextType", sTextType);
						if (sTextType.equalsIgnoreCase("D")) { // Date textbox
							intEntry.setClass(CONTEXT, Entry.class);
							intEntry.putExtra("sFrom", "SurveyGrid");
							intEntry.putExtra("sText", sAnswer);
							intEntry.putExtra("sType", "Date");
							intEntry.putExtra("sLabel", sQuestion);
							intEntry.putExtra("sList", "");
							intEntry.putExtra("sTitle", "Assessment Question");

						} else if (sTextType.equalsIgnoreCase("N")) { // Numerical
							// textbox
							intEntry.setClass(CONTEXT, Entry.class);
							intEntry.putExtra("sFrom", "SurveyGrid");
							intEntry.putExtra("sText", sAnswer);
							intEntry.putExtra("sType", "Number");
							intEntry.putExtra("sLabel", sQuestion);
							intEntry.putExtra("sList", "");
							intEntry.putExtra("sTitle", "Assessment Question");
						} else if (sTextType.equalsIgnoreCase("O") || sTextType.equalsIgnoreCase("T")) {
							// One-line textbox or Multi-line Textbox
							intEntry.setClass(CONTEXT, RemarksEntry.class);
							intEntry.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							intEntry.putExtra("From", "SurveyGrid");
							intEntry.putExtra("Title", sQuestion);
							intEntry.putExtra("Text", sAnswer);
							intEntry.putExtra("Type", "");
						}
						
					} else if (sDataType.equals("L") || sDataType.equals("D")) {
						intEntry.setClass(CONTEXT, Entry.class);
						intEntry.putExtra("sFrom", "SurveyGrid");
						intEntry.putExtra("sText", sAnswer);
						intEntry.putExtra("sType", "List");
						intEntry.putExtra("sLabel", sQuestion);
						intEntry.putExtra("sList", sList);
						intEntry.putExtra("sTitle", "Assessment Question");
					} else if (sDataType.equals("M")) { // Multiple selection
						intEntry.setClass(CONTEXT, Entry.class);
						intEntry.putExtra("sFrom", "SurveyGrid");
						intEntry.putExtra("sText", sAnswer);
						intEntry.putExtra("sType", "Multi");
						intEntry.putExtra("sLabel", sQuestion);
						intEntry.putExtra("sList", sList);
						intEntry.putExtra("sTitle", "Assessment Question");
					} else if (sDataType.equals("Y")) { // Yes/No selection
						intEntry.setClass(CONTEXT, Entry.class);
						intEntry.putExtra("sFrom", "SurveyGrid");
						intEntry.putExtra("sText", sAnswer);
						intEntry.putExtra("sType", "Yes");
						intEntry.putExtra("sLabel", sQuestion);
						intEntry.putExtra("sTitle", "Assessment Question");
					} else if (sDataType.equals("S")) { // Signature selection
						intEntry.setClass(CONTEXT, Entry.class);
						intEntry.putExtra("sFrom", "SurveyGrid");
						intEntry.putExtra("sText", sAnswer);
						intEntry.putExtra("sType", "Signature");
						intEntry.putExtra("sLabel", sQuestion);
						intEntry.putExtra("sTitle", "Assessment Question");
					} else if (sDataType.equals("I")) { // Picture selection
						intEntry.setClass(CONTEXT, Entry.class);
						intEntry.putExtra("sFrom", "SurveyGrid");
						intEntry.putExtra("sText", sAnswer);
						intEntry.putExtra("sType", "Picture");
						intEntry.putExtra("sLabel", sQuestion);
						intEntry.putExtra("sTitle", "Assessment Question");
						intEntry.putExtra("sSurveyID", sSurveyID);
						intEntry.putExtra("sQuestionID", sQuestionID);
					}

					// Every entry screen uses request code 10. The result is handled without
					// checking the code.
					startActivityForResult(intEntry, 10);
				}

			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any RESULT_OK result is treated as an answer. The "position" extra defaults to -1 when
		// it is missing.
		if (resultCode == RESULT_OK) {
			String sType = data.getStringExtra("type");
			String sText = data.getStringExtra("sText");
			int position = data.getIntExtra("position", -1);
			// The answer goes straight into the shared array, and the flag below marks it as not
			// yet saved.
			Globals.gsSurvey[position][11] = sText;

			bUnsavedAnswers = true;

			if (!Globals.isNullOrEmpty(sType) && sType.equalsIgnoreCase("Signature")) {
				String sSigName = data.getStringExtra("sSigName");
				// Newlines in the signer's name become "~", so "Ann\nLee" is stored as "Ann~Lee".
				Globals.gsSurvey[position][17] = sSigName.replace("\n", "~");

				DBHelper dbHelper = new DBHelper(CONTEXT);
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				// Replace the signature row for this question.
				db.beginTransaction();
				String sWhereWorkOrder = " WHERE work_order = " + Globals.addQuotes(sWorkOrder);
				String sAndSurveyId = " AND survey_id = " + Globals.gsSurvey[position][0];
				String sAndQuestionId = " AND question_id = " + Globals.gsSurvey[position][2];
				db.execSQL(" DELETE FROM Signatures " + sWhereWorkOrder + sAndSurveyId + sAndQuestionId
						+ " AND part_id = 0 ");
				ContentValues cv = new ContentValues();
				cv.put("work_order", sWorkOrder);
				cv.put("survey_id", Globals.gsSurvey[position][0]);
				cv.put("question_id", Globals.gsSurvey[position][2]);
				cv.put("signature", "");
				cv.put("part_id", "0");
				db.insert("Signatures", null, cv);
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
			}
			else if (!Globals.isNullOrEmpty(sType) && sType.equalsIgnoreCase("Picture")) {
				// Marks the row as having a picture. Column 20 starts at "N" in
				// fillSurveyQuestion.
				Globals.gsSurvey[position][20] = "Y";
			}
			// Redraws the list so the new answer appears and a required row turns from red to
			// white.
			sga.notifyDataSetChanged();
		}
	}

	/**
	 * Writes one transaction: first any type-specific table change, then a tab-separated line in
	 * two backup files, then a trans row unless the type is Z or @. This class calls it with '!',
	 * 'T' and 'S'. It returns false when a time-in is blocked or deferred, or on any exception.
	 */
	private boolean addTrans(String asType, String asField1, String asField2, String asField3, String asField4,
			String asField5, String asField6, String asField7, String asField8, String asField9, String asField10,
			String asField11, boolean abForceOut, boolean bFromPause) {
		try {
			StringBuilder sSQL = new StringBuilder();
			DBHelper dbHelper = new DBHelper(CONTEXT);
			SQLiteDatabase db;
			SQLiteDatabase writeDb;
			Cursor cursor;

			sSQL.setLength(0);

			// Status transaction
			if (asType.equals("S")) {
				// For a time-in when Globals.gsOneTimeIn is "Y" and the time-in is not forced, a
				// crew member with any unpaused crewtime row is refused with a warning and nothing
				// is written.
				if (asField3.equals("I")) {
					// Is this person already timed into another work order?
					if (abForceOut || !Globals.gsOneTimeIn.equals("Y")) {
						// Do nothing; allow the in-time to pass
					} else {
						// Does this person already have an unpaused TimeIn
						// transaction on an existing work order?
						sSQL.append("SELECT COUNT(*) FROM crewtime " + "WHERE crew_id = " + Globals.addQuotes(asField2)
								+ " AND pause_flag <> 'P';");
						if (Globals.getSingleValueLong(
                                this, sSQL.toString()) > 0) {
							// Warn the user that this is occurring and do not
							// allow the in-time
							sSQL.setLength(0);
							sSQL.append("SELECT employee_description FROM Employees WHERE employee_id = "
									+ Globals.addQuotes(asField2) + " COLLATE NOCASE;");
							new AlertDialog.Builder(this)
									.setTitle("Warning!")
									.setMessage(Globals.getSingleValueString(
											sSQL.toString())
											+ " is already timed into another work order. "
											+ "Please time them out of that work order before continuing.")
									.setPositiveButton(android.R.string.ok, null).show();
							return false;
						}
					}

					// Admin time (work order "0") with gbRemarksOpt needs a reason. All the
					// arguments are packed into crewData and RemarksEntry opens with request 4,
					// and nothing is written on this call.
					if (sWorkOrder.equals("0") && Globals.gbRemarksOpt && !abForceOut) {
						// Admin time needs a reason. Get it from RemarksEntry
						// and come back here later
						Intent intent = new Intent();
						intent.setClass(CONTEXT, RemarksEntry.class);
						intent.putExtra("Title", "Admin Time Reason");
						intent.putExtra("Text",
								Globals.getPreferenceString(this, "FIELD_REMARKS", "CurrentWorkOrder"));
						intent.putExtra("From", "Times");
						intent.putExtra("Type", "Remarks");

						HashMap<String, String> crewMemberInfo = new HashMap<String, String>();
						final ArrayList<HashMap<String, String>> crewData = new ArrayList<HashMap<String, String>>();
						crewMemberInfo.put("asType", asType);
						crewMemberInfo.put("asField1", asField1);
						crewMemberInfo.put("asField2", asField2);
						crewMemberInfo.put("asField3", asField3);
						crewMemberInfo.put("asField4", asField4);
						crewMemberInfo.put("asField5", asField5);
						crewMemberInfo.put("asField6", asField6);
						crewMemberInfo.put("asField7", asField7);
						crewMemberInfo.put("asField8", asField8);
						crewMemberInfo.put("asField9", asField9);
						crewMemberInfo.put("asField10", asField10);
						crewMemberInfo.put("asField11", asField11);
						crewData.add(crewMemberInfo);

                        intent.putExtra("crewData", crewData);

						startActivityForResult(intent, 4);
						return false;
					} else if (!bFromPause) {
						// Sets the helper flag: single-tech mode always uses P. Otherwise it is P
						// when there is no crew_rates row or rate equals helper_rate, then any P
						// or H already on an open times row, and only after that a yes/no
						// question.
						if (Globals.gbSingle) {
							// For single tech, since there is only one person,
							// set their helper_flag to 'P'
							asField9 = "P";
						} else {
							// Does this tech have an override flag for rates?
							db = dbHelper.getReadableDatabase();
							sSQL.setLength(0);
							sSQL.append("SELECT * FROM crew_rates ");
							sSQL.append(" WHERE crew_id = " + Globals.addQuotes(asField2));
							sSQL.append(" AND service_id = " + Globals.addQuotes(sServiceID) + ";");
							cursor = db.rawQuery(sSQL.toString(), null);

							if (!cursor.moveToFirst()) {
								// No helper flag exists
								asField9 = "P";
							} else {
								if (cursor.getCount() == 0) {
									asField9 = "P";
								} else {
									// The rates are compared as doubles, so "25" and "25.00" count
									// as equal and give P.
									if (Double.parseDouble(cursor.getString(cursor.getColumnIndex("rate"))) == Double
											.parseDouble(cursor.getString(cursor.getColumnIndex("helper_rate")))) {
										asField9 = "P";
									} else {
										cursor.close();
										db.close();
										db = dbHelper.getReadableDatabase();
										sSQL.setLength(0);
										sSQL.append("SELECT * FROM times ");
										sSQL.append(" WHERE crew_id = " + Globals.addQuotes(asField2));
										sSQL.append(" AND work_order = " + Globals.addQuotes(sWorkOrder));
										sSQL.append(" AND status_id = 'I';");
										cursor = db.rawQuery(sSQL.toString(), null);
										if (!cursor.moveToFirst()) {
											// No helper flag exists
											asField9 = "P";
										} else {
											if (cursor.getString(cursor.getColumnIndex("helper_flag")).equals("P")
													|| cursor.getString(cursor.getColumnIndex("helper_flag"))
															.equals("H")) {
												asField9 = cursor.getString(cursor.getColumnIndex("helper_flag"));
											} else {
												new AlertDialog.Builder(this)
														.setMessage("Is " + asField2
																+ " the HELPER for this Work Order?")
														.setPositiveButton(R.string.yes,
																new DialogInterface.OnClickListener() {
																	public void onClick(DialogInterface dialog,
																			int whichButton) {
																		bShowingDialog = false;
																		bAnswer = true;
																	}
																})
														.setNegativeButton(R.string.no,
																new DialogInterface.OnClickListener() {
																	public void onClick(DialogInterface dialog,
																			int whichButton) {
																		bShowingDialog = false;
																		bAnswer = false;
																	}
																})
														.show();
												// Force the user to make a
												// dialog-box selection before
												// continuing
												while (bShowingDialog) {
												}
												// After the dialog, a Yes answer makes this person
												// the helper (H) and No makes them P.
												if (bAnswer) {
													asField9 = "H";
												} else {
													asField9 = "P";
												}
											}
										}
										
									}
								}
							}
							cursor.close();
							db.close();
						}

						// Write CrewTime transaction
						Globals.addCrewTime(CONTEXT, sWorkOrder, asField2, asField6, asField5, sServiceID, asField9,
								Globals.gOwner);
					}
				} else if (asField3.equals("O") && !bFromPause) {
					// A crew member in the Service is being time out
					// Remove any unused crewtime records
					writeDb = dbHelper.getWritableDatabase();
					if (asField1.equals("0")) {
						// This is an Admin Time...only delete the crewtime
						// record for that specific service
						writeDb.execSQL("DELETE FROM CrewTime WHERE wo_id = " + Globals.addQuotes(sWorkOrder)
								+ " AND crew_id = " + Globals.addQuotes(asField2) + " AND admin_type = "
								+ Globals.addQuotes(sServiceID) + ";");
					} else {
						// Not an admin time...delete ALL crewtime records
						// associated with this person
						writeDb.execSQL("DELETE FROM CrewTime WHERE wo_id = " + Globals.addQuotes(sWorkOrder)
								+ " AND crew_id = " + Globals.addQuotes(asField2) + ";");
					}
					writeDb.close();
				}

				// Both time-in and time-out add a times row. The scheduled and stamp date-times
				// are reformatted through sFormatYYYY, and the current GPS position is stored with
				// it.
				if (asField3.equals("I") || asField3.equals("O")) {
					// Write Times transaction
					writeDb = dbHelper.getWritableDatabase();

					writeDb.beginTransaction();
					sSQL.setLength(0);
					sSQL.append(
							"INSERT INTO times (work_order, datetime_scheduled, crew_id, status_id, datetime_stamp, work_category, helper_flag, previous_history, lat, lon) VALUES(");
					sSQL.append(Globals.addQuotes(asField1) + ", ");
					sSQL.append(Globals.addQuotes(Globals.sFormatYYYY(this, asField7, true, true)) + ", ");
					sSQL.append(Globals.addQuotes(asField2) + ", ");
					sSQL.append(Globals.addQuotes(asField3) + ", ");
					sSQL.append(Globals.addQuotes(Globals.sFormatYYYY(this, asField5, true, true)) + ", ");
					sSQL.append(Globals.addQuotes(asField6) + ", ");
					sSQL.append(Globals.addQuotes(asField9) + ", 'N', ");
					sSQL.append(Globals.addQuotes(Globals.gGPSLat) + ", ");
					sSQL.append(Globals.addQuotes(Globals.gGPSLon) + ");");

					writeDb.execSQL(sSQL.toString());
					writeDb.setTransactionSuccessful();
					writeDb.endTransaction();
					writeDb.close();
				}
			} else if (asType.equals("R")) {
				// Save remark transaction
				writeDb = dbHelper.getWritableDatabase();
				writeDb.beginTransaction();
				sSQL.setLength(0);
				sSQL.append("UPDATE WorkOrders SET field_remarks = " + Globals.addQuotes(asField6));
				sSQL.append(" WHERE work_order = " + Globals.addQuotes(sWorkOrder) + ";");
				writeDb.execSQL(sSQL.toString());
				writeDb.setTransactionSuccessful();
				writeDb.endTransaction();
				writeDb.close();
			} else if (asType.equals("O")) {
				// Save PO number transaction
				writeDb = dbHelper.getWritableDatabase();
				writeDb.beginTransaction();
				sSQL.setLength(0);
				sSQL.append("UPDATE WorkOrders SET po_number = " + Globals.addQuotes(asField4));
				sSQL.append(" WHERE work_order = " + Globals.addQuotes(sWorkOrder) + ";");
				writeDb.execSQL(sSQL.toString());
				writeDb.setTransactionSuccessful();
				writeDb.endTransaction();
				writeDb.close();
			} else if (asType.equals("B")) {
				// Save bill code
				String sDesc = Globals.getSingleValueString(
						"SELECT service_desc FROM services WHERE service_id = " + Globals.addQuotes(asField4));

				writeDb = dbHelper.getWritableDatabase();
				writeDb.beginTransaction();
				sSQL.setLength(0);
				sSQL.append("UPDATE WorkOrders SET service_id = " + Globals.addQuotes(asField4));
				sSQL.append(" , service_description = " + Globals.addQuotes(sDesc));
				sSQL.append(" WHERE work_order = " + Globals.addQuotes(sWorkOrder) + ";");
				writeDb.execSQL(sSQL.toString());
				writeDb.setTransactionSuccessful();
				writeDb.endTransaction();
				writeDb.close();

				// Save new bill code to preferences
				Globals.setPreferenceString(this, "SERVICE_ID", asField4, "CurrentWorkOrder");
				Globals.setPreferenceString(this, "SERVICE_DESCRIPTION", sDesc, "CurrentWorkOrder");
			} else if (asType.equals("T")) {
				// Deletes earlier 'T' rows for the same Field1 to Field3, so the insert further
				// down leaves one row per work order, survey and question.
				db = dbHelper.getWritableDatabase();

				db.beginTransaction();
				sSQL.setLength(0);
				sSQL.append("DELETE FROM trans WHERE transtype = 'T' ");
				sSQL.append(" AND Field1 = " + Globals.addQuotes(asField1));
				sSQL.append(" AND Field2 = " + Globals.addQuotes(asField2));
				sSQL.append(" AND Field3 = " + Globals.addQuotes(asField3) + ";");
				db.execSQL(sSQL.toString());
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
			} else if (asType.equals("@")) {
				// Write into the Materials_Survey table.
				db = dbHelper.getWritableDatabase();

				db.beginTransaction();
				sSQL.setLength(0);
				sSQL.append("INSERT INTO Materials_Survey(work_order, survey_id, question_id, part_id, ");
				sSQL.append(" datetime_stamp, answer, datetime_scheduled, NA_answer, dollar_value, office_notify) VALUES(");
				sSQL.append(Globals.addQuotes(asField1) + ", ");
				sSQL.append(Globals.addQuotes(asField2) + ", ");
				sSQL.append(Globals.addQuotes(asField3) + ", ");
				sSQL.append(Globals.addQuotes(asField4) + ", ");
				sSQL.append(Globals.addQuotes(asField5) + ", ");
				sSQL.append(Globals.addQuotes(asField6) + ", ");
				sSQL.append(Globals.addQuotes(asField7) + ", ");
				sSQL.append(Globals.addQuotes(asField8) + ", ");
				sSQL.append(Globals.addQuotes(asField9) + ", ");
				sSQL.append(Globals.addQuotes(asField10) + ");");

				db.execSQL(sSQL.toString());
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
			}

			// Special conversion of bad characters
			String sField1 = Globals.sConvertBadChars(asField1);
			String sField2 = Globals.sConvertBadChars(asField2);
			String sField3 = Globals.sConvertBadChars(asField3);
			String sField4 = Globals.sConvertBadChars(asField4);
			String sField5 = Globals.sConvertBadChars(asField5);
			String sField6 = Globals.sConvertBadChars(asField6);
			String sField7 = Globals.sConvertBadChars(asField7);
			String sField8 = Globals.sConvertBadChars(asField8);
			String sField9 = Globals.sConvertBadChars(asField9);
			String sField10 = Globals.sConvertBadChars(asField10);
			String sField11 = Globals.sConvertBadChars(asField11);

			sSQL.setLength(0);
			// The backup sequence number is the trans row count plus one, taken before the insert
			// below. With 41 rows the line starts "42".
			sSQL.append(String.valueOf(Globals.getSingleValueLong(this, "SELECT COUNT(*) FROM trans") + 1)
					+ "\t");
			sSQL.append(asType + "\t");
			sSQL.append(sField1 + "\t");
			sSQL.append(sField2 + "\t");
			sSQL.append(sField3 + "\t");
			sSQL.append(sField4 + "\t");
			sSQL.append(sField5 + "\t");
			sSQL.append(sField6 + "\t");
			sSQL.append(sField7 + "\t");
			sSQL.append(sField8 + "\t");
			sSQL.append(sField9 + "\t");
			sSQL.append(sField10 + "\t");
			sSQL.append(sField11 + "\r\n");
			// The same line is appended to both backup files.
			Globals.saveDataToFile(this, "transbackup.txt", sSQL.toString(), true);
			Log.v("saveDataToFile", "transbackup.txt");
			Globals.saveDataToFile(this, "Completebackup.txt", sSQL.toString(), true);
			Log.v("saveDataToFile", "Completebackup.txt");

			// Z and @ transactions end after the backup lines.
			if (asType.equals("Z") || asType.equals("@")) {
				// These types are not written to the trans table.
			} else {
				// Write transaction to be sent to the server database
				db = dbHelper.getWritableDatabase();

				db.beginTransaction();
				sSQL.setLength(0);
				sSQL.append("INSERT INTO trans(transtype, Field1, Field2, Field3, Field4, Field5, Field6, Field7, ");
				sSQL.append("Field8, Field9, Field10, Field11) VALUES(");
				sSQL.append(Globals.addQuotes(asType) + ", ");
				sSQL.append(Globals.addQuotes(sField1) + ", ");
				sSQL.append(Globals.addQuotes(sField2) + ", ");
				sSQL.append(Globals.addQuotes(sField3) + ", ");
				sSQL.append(Globals.addQuotes(sField4) + ", ");
				sSQL.append(Globals.addQuotes(sField5) + ", ");
				sSQL.append(Globals.addQuotes(sField6) + ", ");
				sSQL.append(Globals.addQuotes(sField7) + ", ");
				sSQL.append(Globals.addQuotes(sField8) + ", ");
				sSQL.append(Globals.addQuotes(sField9) + ", ");
				sSQL.append(Globals.addQuotes(sField10) + ", ");
				sSQL.append(Globals.addQuotes(sField11) + "); ");
				db.execSQL(sSQL.toString());
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();

				// For time in/out, store a second line with the GPS
				// coordinates in Field4 and Field9.
				if (Globals.gbUseGPS && !Globals.isNullOrEmpty(Globals.gGPSLat) && !Globals.isNullOrEmpty(Globals.gGPSLon)) {
					if (sField3.equals("I") || sField3.equals("O")) {
						db = dbHelper.getWritableDatabase();
						db.beginTransaction();
						sSQL.setLength(0);
						sSQL.append(
								"INSERT INTO trans(transtype, Field1, Field2, Field3, Field4, Field5, Field6, Field7, ");
						sSQL.append("Field8, Field9, Field10, Field11) VALUES(");
						sSQL.append(Globals.addQuotes("^") + ", ");
						sSQL.append(Globals.addQuotes(sField1) + ", ");
						sSQL.append(Globals.addQuotes(sField2) + ", ");
						sSQL.append(Globals.addQuotes(sField3) + ", ");
						sSQL.append(Globals.addQuotes(Globals.gGPSLat) + ", "); // latitude
						sSQL.append(Globals.addQuotes(sField5) + ", ");
						sSQL.append(Globals.addQuotes(sField6) + ", ");
						sSQL.append(Globals.addQuotes(sField7) + ", ");
						sSQL.append(Globals.addQuotes(sField8) + ", ");
						sSQL.append(Globals.addQuotes(Globals.gGPSLon) + ", "); // longitude
						sSQL.append(Globals.addQuotes(sField10) + ", ");
						sSQL.append(Globals.addQuotes(sField11) + "); ");
						db.execSQL(sSQL.toString());
						db.setTransactionSuccessful();
						db.endTransaction();
						db.close();

						// Write the GPS line to the backup files as well
						sSQL.setLength(0);
						// No +1 here because the "^" row is already inserted. If the main row made
						// 42 rows, this row makes 43 and its line starts "43".
						sSQL.append(String.valueOf(Globals.getSingleValueLong(this,
								"SELECT COUNT(*) FROM trans"))
								+ "\t");
						sSQL.append("^\t");
						sSQL.append(sField1 + "\t");
						sSQL.append(sField2 + "\t");
						sSQL.append(sField3 + "\t");
						sSQL.append(Globals.gGPSLat + "\t");
						sSQL.append(sField5 + "\t");
						sSQL.append(sField6 + "\t");
						sSQL.append(sField7 + "\t");
						sSQL.append(sField8 + "\t");
						sSQL.append(Globals.gGPSLon + "\t");
						sSQL.append(sField10 + "\t");
						sSQL.append(sField11 + "\r\n");
						Toast.makeText(this, "Saved GPS: " + Globals.gGPSLat + "\n" + Globals.gGPSLon,
								Toast.LENGTH_SHORT).show();
						Globals.saveDataToFile(this, "transbackup.txt", sSQL.toString(), true);
						Log.v("saveDataToFile", "transbackup.txt");
						Globals.saveDataToFile(this, "Completebackup.txt", sSQL.toString(), true);
						Log.v("saveDataToFile", "Completebackup.txt");
					}
				}
			}		
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Loads the questions of the survey into Globals.gsSurvey.
	 */
	private boolean bFillSurveyGrid(int nSurveyNumber, boolean bFromParts, boolean bFromAssets,
			boolean bFromAssetDropOff) {
		// Works in two passes over the survey's questions in sort_order. The first pass counts the
		// rows needed and sizes gsSurvey, and the second fills them. A question of type "O" stands
		// for all the questions of the survey named in its type_options.
		DBHelper dbHelper = new DBHelper(CONTEXT);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor crsSurvey = null;
		Cursor crsTemp = null;
		try {
			StringBuilder sSQL = new StringBuilder();

			int nRows = 0;

			// nSurveyNumber is numeric and goes into the query unquoted.
			sSQL.append("SELECT * FROM Survey WHERE survey_id = " + nSurveyNumber + " ORDER BY sort_order ");
			crsSurvey = db.rawQuery(sSQL.toString(), null);

			if (crsSurvey.moveToFirst()) {
				while (!crsSurvey.isAfterLast()) {
					if (crsSurvey.getString(crsSurvey.getColumnIndex("question_type")).equals("O")) {
						// For example, three plain questions plus one "O" question pointing at a
						// four-question survey gives 3 + 4 = 7 rows.
						nRows += (int) Globals.getSingleValueLong(CONTEXT,
								"SELECT COUNT(*) FROM Survey WHERE survey_id = "
										+ crsSurvey.getString(crsSurvey.getColumnIndex("type_options")));
					} else {
						nRows++;
					}

					crsSurvey.moveToNext();
				}

				Globals.gsSurvey = Globals.resizeArray(Globals.gsSurvey, nRows, SURVEY_FIELDS, false);

				// The row index restarts for the fill pass and advances once per row written.
				nRows = 0;
				if (crsSurvey.moveToFirst()) {
					while (!crsSurvey.isAfterLast()) {
						if (crsSurvey.getString(crsSurvey.getColumnIndex("question_type")).equals("O")) {
							// Get Options
							if (Globals.isNumeric(crsSurvey.getString(crsSurvey.getColumnIndex("type_options")))) {
								sSQL.setLength(0);
								sSQL.append("SELECT * FROM Survey WHERE survey_id = "
										+ crsSurvey.getString(crsSurvey.getColumnIndex("type_options")) + " ORDER BY sort_order");
								// The previous sub-survey cursor is closed before the next one
								// replaces it.
								if (crsTemp != null) {
									crsTemp.close();
								}
								crsTemp = db.rawQuery(sSQL.toString(), null);

								if (crsTemp.moveToFirst()) {
									while (!crsTemp.isAfterLast()) {
										// Sub-survey questions are filled with the outer survey
										// number as their base survey, which later keys their '@'
										// and 'T' lookups.
										fillSurveyQuestion(nSurveyNumber, crsTemp, nRows, bFromParts, bFromAssets, bFromAssetDropOff);
										nRows++;
										crsTemp.moveToNext();
									}
								}

							}
						} else {
							fillSurveyQuestion(nSurveyNumber, crsSurvey, nRows, bFromParts, bFromAssets, bFromAssetDropOff);
							nRows++;
							
							// Asset questions also fill Globals.gsAssSurvey with the current
							// asset's data lines.
							if (crsSurvey.getString(crsSurvey.getColumnIndex("question_type")).equalsIgnoreCase("A")) {	
								buildAssetQuestion(nSurveyNumber,
										crsSurvey.getString(crsSurvey.getColumnIndex("survey_name")), crsSurvey.getString(crsSurvey.getColumnIndex("question_id")));
							}
						}
						crsSurvey.moveToNext();
					}
				}

				// Returns true whether or not any rows were found. When the survey has none,
				// gsSurvey keeps its previous contents.
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// Cursors and the database are closed on every path, including after an exception.
			if (crsSurvey != null) {
				crsSurvey.close();
			}
			if (crsTemp != null) {
				crsTemp.close();
			}
			if (db != null) {
				db.close();
			}
		}

		return true;
	}
	
	/**
	 * Stops at the first required row (column 6 "Y") with no answer, shows its question in a
	 * dialog and returns false. The message is kept in sRequiredMessage for recreation.
	 */
	private boolean bValidate() {
		try {
			int x = 0;
			int nSurveyLength = sga.getCount();

			for (x = 0; x < nSurveyLength; x++) {
				if (Globals.gsSurvey[x][6].equals("Y") && Globals.isNullOrEmpty(Globals.gsSurvey[x][11])) {
					// Required field has not been filled
					sRequiredMessage = "The field '" + Globals.gsSurvey[x][3] + "' requires an answer.";
					adRequiredAnswer = new AlertDialog.Builder(CONTEXT).setTitle(R.string.requiredAnswer)
							.setMessage(sRequiredMessage).setPositiveButton(android.R.string.ok, null).show();
					return false;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Copies one question's columns into row aIndex. The answer is the newest matching
	 * transaction, then a Parts '@' answer or a fallback lookup, then a user-defined default, and
	 * column 19 records how the answer was found.
	 */
	private void fillSurveyQuestion(int aBaseSurvey, Cursor aQuestion, int aIndex, boolean bFromParts, boolean bFromAssets, boolean bFromAssetDropOff) {
		try {
			Globals.gsSurvey[aIndex][0] = aQuestion.getString(aQuestion.getColumnIndex("survey_id"));
			Globals.gsSurvey[aIndex][1] = aQuestion.getString(aQuestion.getColumnIndex("survey_name"));
			Globals.gsSurvey[aIndex][2] = aQuestion.getString(aQuestion.getColumnIndex("question_id"));
			Globals.gsSurvey[aIndex][3] = aQuestion.getString(aQuestion.getColumnIndex("question"));
			Globals.gsSurvey[aIndex][4] = aQuestion.getString(aQuestion.getColumnIndex("question_type"));
			Globals.gsSurvey[aIndex][5] = aQuestion.getString(aQuestion.getColumnIndex("type_options"));
			Globals.gsSurvey[aIndex][6] = aQuestion.getString(aQuestion.getColumnIndex("req_flag"));
			Globals.gsSurvey[aIndex][7] = aQuestion.getString(aQuestion.getColumnIndex("sort_order"));
			Globals.gsSurvey[aIndex][8] = aQuestion.getString(aQuestion.getColumnIndex("ud_number"));
			Globals.gsSurvey[aIndex][9] = aQuestion.getString(aQuestion.getColumnIndex("subline"));
			Globals.gsSurvey[aIndex][10] = aQuestion.getString(aQuestion.getColumnIndex("append_flag"));
			String ans = "";
			// In an asset survey the saved answer is the newest '!' row for this asset. Otherwise
			// it is the newest 'T' row whose Field4 is the question's own survey id, ordered by
			// Field5 descending.
			if (Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM Survey WHERE survey_id = " + nSurveyNumber
					+ " AND question_type = 'A'") > 0) {
				// This is an asset survey.
				ans = Globals.getSingleValueString(
						" SELECT field6 FROM trans WHERE transtype = '!'  AND Field1 = " + Globals.addQuotes(sWorkOrder)
								+ " AND field2 = " + Globals.addQuotes(Globals.gsSurvey[aIndex][0]) + " AND field3 = "
								+ Globals.addQuotes(Globals.gsSurvey[aIndex][2]) + " AND Field4 = " + Globals.addQuotes(sAssetID)
								+ " ORDER BY field5 DESC LIMIT 1;");
			} else {
				ans = Globals.getSingleValueString(
						" SELECT field6 FROM trans WHERE transtype = 'T'  AND Field1 = " + Globals.addQuotes(sWorkOrder)
								+ " AND field2 = " + Globals.addQuotes(Globals.gsSurvey[aIndex][0]) + " AND field3 = "
								+ Globals.addQuotes(Globals.gsSurvey[aIndex][2]) + " AND Field4 = "
                                + Globals.addQuotes(Globals.gsSurvey[aIndex][0]) + " ORDER BY field5 DESC LIMIT 1;");
			}
			
			// The "Asset Type" question never keeps a saved answer.
			if (ans == null || ans.isEmpty() || aQuestion.getString(aQuestion.getColumnIndex("question")).equals("Asset Type")) {
				Globals.gsSurvey[aIndex][11] = "";
			} else {
				Globals.gsSurvey[aIndex][11] = ans;
			}
		
			Globals.gsSurvey[aIndex][12] = aQuestion.getString(aQuestion.getColumnIndex("text_type"));
			Globals.gsSurvey[aIndex][13] = aQuestion.getString(aQuestion.getColumnIndex("text_length"));
			Globals.gsSurvey[aIndex][14] = aQuestion.getString(aQuestion.getColumnIndex("yes_direction"));
			Globals.gsSurvey[aIndex][15] = aQuestion.getString(aQuestion.getColumnIndex("no_direction"));
			// A dollar value that is not numeric is stored as "0".
			if (!Globals.isNumeric(aQuestion.getString(aQuestion.getColumnIndex("dollar_value")))) {
				Globals.gsSurvey[aIndex][16] = "0";
			} else {
				Globals.gsSurvey[aIndex][16] = aQuestion.getString(aQuestion.getColumnIndex("dollar_value"));
			}
			// Columns 17 to 21 start empty or with their "no" values. Asset-line rows set 21 to
			// "Y" later in rebuildSurveyQuestions.
			Globals.gsSurvey[aIndex][17] = "";
			Globals.gsSurvey[aIndex][18] = "0";
			Globals.gsSurvey[aIndex][19] = "";
			Globals.gsSurvey[aIndex][20] = "N";
			Globals.gsSurvey[aIndex][21] = "N";
			Globals.gsSurvey[aIndex][22] = aQuestion.getString(aQuestion.getColumnIndex("office_notify_yes"));
			Globals.gsSurvey[aIndex][23] = aQuestion.getString(aQuestion.getColumnIndex("office_notify_no"));

			if (Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM Survey WHERE survey_id = " + nSurveyNumber
                                                    + " AND question_type = 'A'") > 0) {
				// Column 24 is only cleared in asset surveys. In other surveys it keeps whatever
				// the row held before.
				Globals.gsSurvey[aIndex][24] = "";
			}
			
			// Part survey answers come from '@' transactions
			if (bFromParts) {
				// In Parts mode, P and S questions keep the answer loaded above. Every other
				// question takes its answer and signature name from the '@' transaction keyed by
				// the base survey.
				if (Globals.gsSurvey[aIndex][4].equals("P") || Globals.gsSurvey[aIndex][4].equals("S")) {
					// Do nothing.
				} else {
					// This is not one of the Parts/Asset questions.
					Globals.gsSurvey[aIndex][11] = Globals.getSingleValueString(
							"SELECT Field6 FROM trans WHERE transtype = '@' AND Field1 = " + Globals.addQuotes(sWorkOrder)
									+ " AND Field2 = " + aQuestion.getString(aQuestion.getColumnIndex("survey_id"))
									+ " AND field3 = " + aQuestion.getString(aQuestion.getColumnIndex("question_id"))
									+ " AND Field4 = " + aBaseSurvey);
					
					Globals.gsSurvey[aIndex][17] = Globals.getSingleValueString(
							"SELECT Field8 FROM trans WHERE transtype = '@' AND Field1 = " + Globals.addQuotes(sWorkOrder)
									+ " AND Field2 = " + aQuestion.getString(aQuestion.getColumnIndex("survey_id"))
									+ " AND field3 = " + aQuestion.getString(aQuestion.getColumnIndex("question_id"))
									+ " AND Field4 = " + aBaseSurvey);
					
					// "*" in column 19 marks a row whose answer came from a saved transaction.
					if (!Globals.isNullOrEmpty(Globals.gsSurvey[aIndex][11])) {
						Globals.gsSurvey[aIndex][19] = "*";
					}
				}
			} else {
				// Normal or Asset question.
				if (Globals.getSingleValueLong(CONTEXT,	"SELECT COUNT(*) FROM Survey WHERE survey_id = "
						+ nSurveyNumber + " AND question_type = 'A'") > 0) {
					// Only look up the answer if none was loaded yet.
					if (Globals.isNullOrEmpty(Globals.gsSurvey[aIndex][11])) {
						Globals.gsSurvey[aIndex][11] = Globals.getSingleValueString(
								"SELECT Field6 FROM trans WHERE transtype = '!' AND Field1 = " + Globals.addQuotes(sWorkOrder)
										+ " AND Field2 = "
										+ Globals.addQuotes(aQuestion.getString(aQuestion.getColumnIndex("survey_id")))
										+ " AND field3 = "
										+ Globals.addQuotes(aQuestion.getString(aQuestion.getColumnIndex("question_id")))
										+ " AND Field4 = " + Globals.addQuotes(sAssetID));
					}
					// The signature name (Field8) is always reloaded, even when the answer came
					// from the first query.
					Globals.gsSurvey[aIndex][17] = Globals.getSingleValueString(
								"SELECT Field8 FROM trans WHERE transtype = '!' AND Field1 = " + Globals.addQuotes(sWorkOrder)
										+ " AND Field2 = "
										+ Globals.addQuotes(aQuestion.getString(aQuestion.getColumnIndex("survey_id")))
										+ " AND field3 = "
										+ Globals.addQuotes(aQuestion.getString(aQuestion.getColumnIndex("question_id")))
										+ " AND Field4 = " + Globals.addQuotes(sAssetID));
				} else {
					// Only look up the answer if none was loaded yet.
					if (Globals.isNullOrEmpty(Globals.gsSurvey[aIndex][11])) {
						Globals.gsSurvey[aIndex][11] = Globals.getSingleValueString(
								"SELECT Field6 FROM trans WHERE transtype = 'T' AND Field1 = " + Globals.addQuotes(sWorkOrder)
										+ " AND Field2 = "
										+ Globals.addQuotes(aQuestion.getString(aQuestion.getColumnIndex("survey_id")))
										+ " AND field3 = "
										+ Globals.addQuotes(aQuestion.getString(aQuestion.getColumnIndex("question_id")))
										+ " AND Field4 = " + aBaseSurvey);
					}
					Globals.gsSurvey[aIndex][17] = Globals.getSingleValueString(
							"SELECT Field8 FROM trans WHERE transtype = 'T' AND Field1 = " + Globals.addQuotes(sWorkOrder)
									+ " AND Field2 = "
									+ Globals.addQuotes(aQuestion.getString(aQuestion.getColumnIndex("survey_id")))
									+ " AND field3 = "
									+ Globals.addQuotes(aQuestion.getString(aQuestion.getColumnIndex("question_id")))
									+ " AND Field4 = " + aBaseSurvey);
				}
				
				if (!Globals.isNullOrEmpty(Globals.gsSurvey[aIndex][11])) {
					Globals.gsSurvey[aIndex][19] = "*";
				}
			}
			
			// A user-defined field number above 0 supplies a default when there is still no
			// answer. A non-numeric ud_number throws, and the catch below leaves the later columns
			// as already set.
			if (Integer.parseInt(aQuestion.getString(aQuestion.getColumnIndex("ud_number"))) > 0 &&
					Globals.isNullOrEmpty(Globals.gsSurvey[aIndex][11])) {
				// With a subline, the default is the customer's udsubs value for that field and
				// subline. Otherwise it is a current work order preference named by
				// getUDArrayName(ud_number - 1), so ud_number 3 reads name 2.
				if (Integer.parseInt(aQuestion.getString(aQuestion.getColumnIndex("subline"))) > 0) {
					Globals.gsSurvey[aIndex][11] = Globals.getSingleValueString("SELECT field_value FROM udsubs WHERE udnumber = " +
							aQuestion.getString(aQuestion.getColumnIndex("ud_number")) + " AND subline = " +
							aQuestion.getString(aQuestion.getColumnIndex("subline")) + " AND peachtree_id = "
							+ Globals.addQuotes(sCustID));
				} else {
					Globals.gsSurvey[aIndex][11] = Globals.getPreferenceString(CONTEXT, Globals.getUDArrayName(
							Integer.parseInt(aQuestion.getString(aQuestion.getColumnIndex("ud_number"))) - 1), "CurrentWorkOrder");
				}
				
				// ">" in column 19 marks a defaulted field that still has no value.
				if (Globals.isNullOrEmpty(Globals.gsSurvey[aIndex][11])) {
					Globals.gsSurvey[aIndex][19] = ">";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills Globals.gsAssSurvey with one row per data line of the current asset.
	 * @param aSurveyID - Not part of DB result
	 * @param aSurveyName - survey_name
	 * @param aQuestionID - question_id
	 */
	private void buildAssetQuestion(int aSurveyID, String aSurveyName, String aQuestionID){
		// Builds one gsAssSurvey row per data line of the current asset's type. An empty sAssetID
		// is replaced by "0" on the field itself, and then nothing is built.
		DBHelper dbHelper = new DBHelper(CONTEXT);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor crsAsset = null;
		StringBuilder sSQL = new StringBuilder();
		
		try {
			if (Globals.isNullOrEmpty(sAssetID)) {
				sAssetID = "0";
			}
			
			// A non-numeric sAssetID throws here, and the catch below turns that into no rows.
			if (Integer.parseInt(sAssetID) > 0) {
				int nCount = 0;

				// Asset data lines with their saved data, plus the lines
				// that have no saved data yet
				sSQL.setLength(0);
				// The first half of the UNION returns the lines that have stored data for this
				// asset. The second half returns the type's remaining lines with an empty answer,
				// and the whole result is ordered by Sort_order.
				sSQL.append(" SELECT AssetData.TypeNum AS TypeNum, AssetData.DataNum AS DataNum, AssetData.DataDesc AS DataDesc,");
				sSQL.append(" AssetData.DataType AS DataType, AssetData.Option_list AS Option_list, AssetData.TextType AS TextType, ");
				sSQL.append(" AssetData.TextLen AS TextLen, ContactAssetData.Asset_Data AS Asset_Data, AssetData.Sort_order AS Sort_order ");
				sSQL.append(" FROM AssetData, ContactAsset, ContactAssetData ");
				sSQL.append(" WHERE AssetData.TypeNum = ContactAsset.TypeNum ");
				sSQL.append(" AND AssetData.DataNum = ContactAssetData.DataNum ");
				sSQL.append(" AND ContactAsset.Asset_ident = ContactAssetData.Asset_ident ");
				sSQL.append(" AND ContactAsset.Asset_ident = " + sAssetID);
				sSQL.append(" AND ContactAsset.peachtree_id = " + Globals.addQuotes(sCustID));
				sSQL.append(" UNION ");
				sSQL.append(" SELECT AssetData.TypeNum AS TypeNum, AssetData.DataNum AS DataNum, AssetData.DataDesc AS DataDesc, ");
				sSQL.append(" AssetData.DataType AS DataType, AssetData.Option_list AS Option_list, AssetData.TextType AS TextType, ");
				sSQL.append(" AssetData.TextLen AS TextLen, '' AS Asset_Data, AssetData.Sort_order AS Sort_order ");
				sSQL.append(" FROM AssetData, ContactAsset ");
				sSQL.append(" WHERE AssetData.TypeNum = ContactAsset.TypeNum ");
				sSQL.append(" AND ContactAsset.Asset_ident = " + sAssetID);
				sSQL.append(" AND ContactAsset.peachtree_id = " + Globals.addQuotes(sCustID));
				sSQL.append(" AND AssetData.DataNum NOT IN (SELECT ContactAssetData.DataNum FROM ContactAssetData ");
				sSQL.append(" WHERE ContactAssetData.Asset_ident = " + sAssetID + ")");
				sSQL.append(" ORDER BY AssetData.Sort_order");
				
				crsAsset = db.rawQuery(sSQL.toString(), null);
				if (crsAsset.moveToFirst()) {
					// The array is sized to the line count plus one, so one extra row follows the
					// filled ones.
					Globals.gsAssSurvey = Globals.resizeArray(Globals.gsAssSurvey, crsAsset.getCount()+1, SURVEY_FIELDS, false);
					
					// Fill one row per asset data line
					while (!crsAsset.isAfterLast()) {
						// position 0 - Asset Survey ID
						Globals.gsAssSurvey[nCount][0] = String.valueOf(aSurveyID);
						
						// position 1 - Asset Survey Name
						Globals.gsAssSurvey[nCount][1] = aSurveyName;
						// position 2 - Question ID
						Globals.gsAssSurvey[nCount][2] = String.valueOf(aQuestionID);
						// position 3 - Question
						Globals.gsAssSurvey[nCount][3] = crsAsset.getString(crsAsset.getColumnIndex("DataDesc"));
						// position 4 - Question Type
						Globals.gsAssSurvey[nCount][4] = crsAsset.getString(crsAsset.getColumnIndex("DataType"));
						// position 5 - Options
						Globals.gsAssSurvey[nCount][5] = crsAsset.getString(crsAsset.getColumnIndex("Option_list"));
						// position 6 - Required Flag
						Globals.gsAssSurvey[nCount][6] = "N";
						// position 7 - Sort Order
						Globals.gsAssSurvey[nCount][7] = String.valueOf(nCount);
						// position 8 - UD Number
						Globals.gsAssSurvey[nCount][8] = "";
						// position 9 - Subline Number
						Globals.gsAssSurvey[nCount][9] = "";
						// position 10 - Append Flag
						Globals.gsAssSurvey[nCount][10] = "N";
						// position 11 - Answer
						Globals.gsAssSurvey[nCount][11] = crsAsset.getString(crsAsset.getColumnIndex("Asset_Data"));
						// position 12 - Text Type
						Globals.gsAssSurvey[nCount][12] = crsAsset.getString(crsAsset.getColumnIndex("TextType"));
						// position 13 - Text Length
						Globals.gsAssSurvey[nCount][13] = crsAsset.getString(crsAsset.getColumnIndex("TextLen"));
						// position 14 - Yes Direction
						Globals.gsAssSurvey[nCount][14] = "0";
						// position 15 - No Direction
						Globals.gsAssSurvey[nCount][15] = "0";
						// position 16 - Dollar Value
						Globals.gsAssSurvey[nCount][16] = "0";
						// position 17 - Signature Name
						Globals.gsAssSurvey[nCount][17] = "";
						// "Y" marks the row as an asset data line, the same flag SaveSurveyGrid
						// checks in gsSurvey.
						Globals.gsAssSurvey[nCount][21] = "Y";
						// position 22 - Office Notify Yes
						Globals.gsAssSurvey[nCount][22] = "N";
						// position 23 - Office Notify No
						Globals.gsAssSurvey[nCount][23] = "N";
						
						// position 24 - Asset Data Number
						Globals.gsAssSurvey[nCount][24] = Globals.ifNullMakeEmpty(crsAsset.getString(crsAsset.getColumnIndex("DataNum")));
						
						nCount++;
						crsAsset.moveToNext();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (crsAsset != null && !crsAsset.isClosed()) {
				crsAsset.close();
			}
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
	}
	
	/**
	 * Replaces every asset question row (type "A") in gsSurvey with one row per data line of the
	 * current asset's type. The other rows shift down to make room.
	 */
	private void rebuildSurveyQuestions() {
		DBHelper dbHelper = new DBHelper(CONTEXT);
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		Cursor assetInfo = null;

		try {
			// Determine necessary new size of array
			boolean bHaveAsset = (Globals.gsSurvey.length > 0
					&& Globals.getSingleValueLong(CONTEXT,
							"SELECT COUNT(*) FROM Survey WHERE survey_id = " + Globals.gsSurvey[0][0]
									+ " AND question_type = 'A';") > 0
					&& Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM AssetData;") > 0);

			// Stores "0" as the ASSET_ID preference when it is empty.
			if (Globals.isNullOrEmpty(Globals.getPreferenceString(CONTEXT, "ASSET_ID", "CurrentWorkOrder"))) {
				Globals.setPreferenceString(CONTEXT, "ASSET_ID", "0", "CurrentWorkOrder");
			}

			// Nothing changes unless the asset id is a positive number.
			if (bHaveAsset && Integer.parseInt(sAssetID) > 0) {
				// Expand each asset question into one row per asset data line
				int x = 0;
				int nCount = 0;
				// sTmp is built from the current rows before gsSurvey is resized below, and it is
				// the array the loop reads from.
				String[][] sTmp = Globals.resizeArray(Globals.gsSurvey, Globals.gsSurvey.length,
						Globals.gsSurvey[0].length, true);

				int assetQuestions = Integer.parseInt(Globals.getSingleValueString(
						" SELECT COUNT(*) FROM AssetData, ContactAsset " + " WHERE AssetData.TypeNum = ContactAsset.TypeNum"
								+ " AND  ContactAsset.Asset_ident = " + sAssetID + " AND peachtree_id = "
								+ Globals.addQuotes(sCustID)));

				// Each asset question is replaced by assetQuestions rows, hence the -1. Five rows
				// with one asset question and a four-line asset type become 5 + 4 - 1 = 8 rows.
				Globals.gsSurvey = Globals.resizeArray(Globals.gsSurvey, sTmp.length + assetQuestions - 1, sTmp[0].length, false);

				StringBuilder sSQL = new StringBuilder();

				for (x = 0; x < sTmp.length; x++) {
					if (!Globals.isNullOrEmpty(sTmp[x][4]) && (sTmp[x][4].equals("A"))) {
						sSQL.setLength(0);
						// The asset question's req_flag applies to every generated line.
						sSQL.append(" SELECT req_flag FROM Survey ");
						sSQL.append(" WHERE survey_id = " + sTmp[x][0]);
						sSQL.append(" AND question_type = " + Globals.addQuotes(sTmp[x][4]));
						
						String sReq = Globals.getSingleValueString(sSQL.toString());

						sSQL.setLength(0);
						sSQL.append(" SELECT AssetData.* ");
						sSQL.append(" FROM AssetData, ContactAsset ");
						sSQL.append(" WHERE AssetData.TypeNum = ContactAsset.TypeNum ");
						sSQL.append(" AND ContactAsset.Asset_ident = " + sAssetID);
						sSQL.append(" AND ContactAsset.peachtree_id = " + Globals.addQuotes(sCustID));
						sSQL.append(" ORDER BY Sort_order;");
						if (assetInfo != null) {
							assetInfo.close();
						}
						assetInfo = db.rawQuery(sSQL.toString(), null);
						if (assetInfo.moveToFirst()) {
							
							while (!assetInfo.isAfterLast()) {
								// Get the existing data (if any) from the
								// ContactAssetData table
								int count = assetInfo.getPosition();
								sSQL.setLength(0);
								sSQL.append(" SELECT Asset_Data ");
								sSQL.append(" FROM ContactAssetData ");
								sSQL.append(" WHERE Asset_ident = " + sAssetID);
								sSQL.append(" AND TypeNum = " + assetInfo.getString(assetInfo.getColumnIndex("TypeNum")));
								sSQL.append(" AND DataNum = " + assetInfo.getString(assetInfo.getColumnIndex("DataNum")));

								String sAssetData = Globals.getSingleValueString(sSQL.toString());

								Globals.gsSurvey[x + count][0] = sTmp[x][0];
								Globals.gsSurvey[x + count][1] = sTmp[x][1];
								Globals.gsSurvey[x + count][2] = sTmp[x][2];
								Globals.gsSurvey[x + count][3] = assetInfo.getString(assetInfo.getColumnIndex("DataDesc"));
								Globals.gsSurvey[x + count][4] = assetInfo.getString(assetInfo.getColumnIndex("DataType"));
								Globals.gsSurvey[x + count][5] = assetInfo.getString(assetInfo.getColumnIndex("Option_list"));
								Globals.gsSurvey[x + count][6] = sReq;
								Globals.gsSurvey[x + count][7] = String.valueOf(Integer.parseInt(sTmp[x][7]) + count + 1);
								Globals.gsSurvey[x + count][8] = "";
								Globals.gsSurvey[x + count][9] = "";
								Globals.gsSurvey[x + count][10] = "N";

								// A value stored in ContactAssetData wins. Otherwise the newest
								// transaction whose Field11 matches this line's "sort~datanum" key
								// is used, or an empty answer.
								if (!sAssetData.isEmpty()) {
									Globals.gsSurvey[x + count][11] = sAssetData;
								} else {
									String ans = "";
									// Important for multiple of same Asset Type.
									if (!assetInfo.getString(assetInfo.getColumnIndex("Sort_order")).isEmpty() &&
											!assetInfo.getString(assetInfo.getColumnIndex("DataNum")).isEmpty()) {
										if (Globals.getSingleValueLong(CONTEXT,
												"SELECT COUNT(*) FROM Survey WHERE survey_id = " + nSurveyNumber
														+ " AND question_type = 'A'") > 0) {
											ans = Globals.getSingleValueString(
													" SELECT field6 FROM trans WHERE transtype = '!'  AND Field1 = "
															+ Globals.addQuotes(sWorkOrder) + " AND field2 = "
															+ Globals.addQuotes(Globals.gsSurvey[x + count][0]) + " AND field3 = "
															+ Globals.addQuotes(Globals.gsSurvey[x + count][2]) + " AND Field4 = "
															+ Globals.addQuotes(sAssetID) + " AND field11 = " + Globals.addQuotes(assetInfo.getString(assetInfo.getColumnIndex("Sort_order"))
															+ "~" + assetInfo.getString(assetInfo.getColumnIndex("DataNum")))
															+ " ORDER BY field5 DESC LIMIT 1;");
										} else {
											ans = Globals.getSingleValueString(
													" SELECT field6 FROM trans WHERE transtype = 'T'  AND Field1 = "
															+ Globals.addQuotes(sWorkOrder) + " AND field2 = "
															+ Globals.addQuotes(Globals.gsSurvey[x + count][0]) + " AND field3 = "
															+ Globals.addQuotes(Globals.gsSurvey[x + count][2]) + " AND Field4 = "
															+ Globals.addQuotes(Globals.gsSurvey[x + count][0]) + " AND field11 = " + Globals.addQuotes(assetInfo.getString(assetInfo.getColumnIndex("Sort_order"))
															+ "~" + assetInfo.getString(assetInfo.getColumnIndex("DataNum")))
															+ " ORDER BY field5 DESC LIMIT 1;");
										}
									}
									Globals.gsSurvey[x + count][11] = ans;
								}

								Globals.gsSurvey[x + count][12] = assetInfo.getString(assetInfo.getColumnIndex("TextType"));
								Globals.gsSurvey[x + count][13] = assetInfo.getString(assetInfo.getColumnIndex("TextLen"));
								Globals.gsSurvey[x + count][14] = "0";
								Globals.gsSurvey[x + count][15] = "0";
								Globals.gsSurvey[x + count][16] = "0";
								Globals.gsSurvey[x + count][17] = "";
								Globals.gsSurvey[x + count][21] = "Y";
								Globals.gsSurvey[x + count][22] = "N";
								Globals.gsSurvey[x + count][23] = "N";
								// Sort Order and Asset Data Number
								Globals.gsSurvey[x + count][24] = Globals.ifNullMakeEmpty(assetInfo.getString(assetInfo.getColumnIndex("Sort_order")))
																+ "~" + Globals.ifNullMakeEmpty(assetInfo.getString(assetInfo.getColumnIndex("DataNum")));

								// Remembers the last line index, so the rows after the asset
								// question are shifted by that many places.
								nCount = count;
								assetInfo.moveToNext();
							}

						}
					} else {
						// Non-asset rows are copied shifted by nCount. With rows [Q0, A, Q2] and
						// three lines, Q0 stays at 0, the lines fill 1 to 3, and Q2 moves to 2 + 2
						// = 4.
						for (int k = 0; k < SURVEY_FIELDS; k++) {
							Globals.gsSurvey[x + nCount][k] = sTmp[x][k];
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The cursor and database are closed even when an exception stopped the expansion
			// partway through.
			if (assetInfo != null) {
				assetInfo.close();
			}
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
	}
}
