/*
 * Shows the assets of the current customer, or of the customer it is managed by, in a list. A tap
 * opens an entry screen for that asset, or in assign mode moves the current work order's rows to
 * it. onCreate reads the current work order values from preferences, builds the list query once
 * and keeps it in sListSQL. The adapter and the click listener both read straight from the shared
 * mCursor, which onResume rebuilds because onPause closes the database. In assign mode a tap leads
 * through up to two Yes answers to onAssetsExistingDataDialogYes, which updates WorkOrders and
 * Materials, records a transaction and leaves the screen.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.telvodor.android.dialogs.AssetsAssignDialogFragment;
import com.telvodor.android.dialogs.AssetsExistingDataDialogFragment;

public class Assets extends HSFragmentActivity implements
        AssetsAssignDialogFragment.AssetsAssignDialogFragmentListener,
        AssetsExistingDataDialogFragment.AssetsExistingDataDialogFragmentListener {
    
    /*
     * Local variables
     */
    private final Context  CONTEXT = this;
    /**
     * Created in onCreate and kept so onResume can reopen mDb after onPause has closed it.
     */
    private DBHelper       dbHelper;
    /**
     * Opened in onCreate, closed in onPause and reopened in onResume; the list query and both
     * assignment updates run through it.
     */
    private SQLiteDatabase mDb;
    /**
     * Shared by the adapter and the item click listener; cursor row N is list position N.
     */
    private Cursor         mCursor;
    
    private ListView       lvList;
    private Button         btnCancel;
    private Button         btnNew;
    private Button         btnAssign;
    private Button         btnDone;
    
    /**
     * Asset_ident of the last tapped row; onAssetsExistingDataDialogYes writes it as the new asset
     * of the work order.
     */
    private String         nID;
    private String         sAssetName;
    private String         sCustID;
    /**
     * Only consulted by the existing-data check in onAssetsAssignedDialogYes.
     */
    private String         sFieldRemarks;
    
    private AssetsAdapter  aa;
    /**
     * Kept so onResume can rerun the same query on a reopened connection.
     */
    private String         sListSQL;
    /**
     * Decides whether a row tap asks to assign the asset or opens its entry screen.
     */
    private boolean        bAssignMode = false;
    
    /*
     * Local functions
     */
    
    /**
     * Append a transaction to the backup files and insert it into the trans table.
     * 
     * @return FALSE if an error occurred
     */
    private boolean addTrans(String asType, String asField1, String asField2, String asField3,
            String asField4, String asField5, String asField6, String asField7, String asField8,
            String asField9, String asField10, String asField11, boolean abForceOut,
            boolean bFromPause) {
        // Starts true and only the catch clears it, so any exception from the file writes or the
        // insert is reported as false instead of propagating.
        boolean bResult = true;
        try {
            StringBuilder sSQL = new StringBuilder();
            // This local helper shadows the field; its connection is opened and closed inside this
            // call, and only when the type is stored in the table.
            DBHelper dbHelper = new DBHelper(CONTEXT);
            sSQL.setLength(0);
            
            // save data to temp string value to remove bad characters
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
            
            // create the global output variable
            sSQL.append((Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM trans") + 1)
                    + "\t");
            // The line starts with the trans row count plus one (41 rows gives 42), then the type
            // and the eleven converted fields, tab separated and ended by CRLF.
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
            
            // Both backup files get the line before any database work, so a failing insert still
            // leaves the line in the files.
            Globals.saveDataToFile(CONTEXT, "transbackup.txt", sSQL.toString(), true);
            Log.v("saveDataToFile", "transbackup.txt");
            Globals.saveDataToFile(CONTEXT, "Completebackup.txt", sSQL.toString(), true);
            Log.v("saveDataToFile", "Completebackup.txt");
            
            // types Z and @ are only written to the backup files
            if (!asType.equals("Z") && !asType.equals("@")) {
                // add to the trans table
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                // The transaction is marked successful only after execSQL returns; the finally
                // ends it and closes the connection either way, so a failed insert is rolled back
                // and reported through the outer catch.
                db.beginTransaction();
                sSQL.setLength(0);
                sSQL.append("INSERT INTO trans(transtype, Field1, Field2, Field3, Field4, ");
                sSQL.append("Field5, Field6, Field7, Field8, Field9, Field10, Field11) ");
                sSQL.append("VALUES(" + Globals.addQuotes(asType) + ", ");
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
                try {
                    db.execSQL(sSQL.toString());
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                    db.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            bResult = false;
        }
        return bResult;
    }
    
    /**
     * Get system preferences data into the local vars. Global vars like
     * sDateTimeScheduled are set to the new selection.
     */
    private void getPreferences() {
        // All four values come from the CurrentWorkOrder preference group; they must be loaded
        // before the list is built and before the dialog callbacks use sWorkOrder and sAssetID.
        sWorkOrder = Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder");
        sAssetID = Globals.getPreferenceString(CONTEXT, "ASSET_ID", "CurrentWorkOrder");
        sDateTimeScheduled = Globals.getPreferenceString(CONTEXT, "DATETIME_SCHEDULED",
                "CurrentWorkOrder");
        
        sFieldRemarks = Globals.getPreferenceString(CONTEXT, "FIELD_REMARKS", "CurrentWorkOrder");
    }
    
    /*
     * (non-Javadoc)
     * @see com.telvodor.android.dialogs.AssetsAssignDialogFragment.
     * AssetsAssignDialogFragmentListener#onAssetsAssignedDialogNo()
     */
    public void onAssetsAssignedDialogNo() {
        // Declining only leaves assign mode; no data changes.
        setAssignMode(false);
    }
    
    /*
     * (non-Javadoc)
     * @see com.telvodor.android.dialogs.AssetsAssignDialogFragment.
     * AssetsAssignDialogFragmentListener#onAssetsAssignedDialogYes()
     */
    public void onAssetsAssignedDialogYes() {
        // Assign mode is left first, so the buttons and title return to normal whichever branch
        // follows.
        setAssignMode(false);
        
        // ask the user IF they are sure when we already have data stored
        // search for at least ONE material
        long lMaterialsCount = Globals.getSingleValueLong(CONTEXT,
                "SELECT COUNT(*) FROM Materials WHERE asset_ident = " + Globals.addQuotes(sAssetID)
                        + " AND work_order = " + Globals.addQuotes(sWorkOrder));
        
        // search for at least ONE workorder
        long lWorkOrdersCount = Globals.getSingleValueLong(CONTEXT,
                "SELECT COUNT(*) FROM WorkOrders WHERE AssetNum = " + Globals.addQuotes(sAssetID)
                        + " AND work_order = " + Globals.addQuotes(sWorkOrder));
        
        // Because && binds tighter than ||, the prompt shows when the current asset id is a
        // positive number with materials, or when work order rows exist and remarks are non-empty.
        // For example, sAssetID "12" with 3 materials prompts, while "0" with no work order rows
        // updates at once.
        if (!Globals.isNullOrEmpty(sAssetID) && Globals.isNumeric(sAssetID) && Integer.parseInt(sAssetID) > 0
                && lMaterialsCount > 0 || lWorkOrdersCount > 0 && !Globals.isNullOrEmpty(sFieldRemarks)) {
            // The confirmation's Yes callback runs the same update as the else branch; its No
            // callback changes nothing.
            AssetsExistingDataDialogFragment dialogExisting = new AssetsExistingDataDialogFragment();
            Bundle args = new Bundle();
            args.putString("message", getString(R.string.assetsExistingDataPrompt));
            dialogExisting.setArguments(args);
            dialogExisting.show(getSupportFragmentManager(), "existingAsset");
        } else {
            // Nothing to protect, so the update runs without asking.
            onAssetsExistingDataDialogYes();
        }
    }
    
    /*
     * (non-Javadoc)
     * @see com.telvodor.android.dialogs.AssetsExistingDataDialogFragment.
     * AssetsExistingDataDialogFragmentListener#onAssetsExistingDataDialogNo()
     */
    public void onAssetsExistingDataDialogNo() {
        
    }
    
    /*
     * (non-Javadoc)
     * @see com.telvodor.android.dialogs.AssetsExistingDataDialogFragment.
     * AssetsExistingDataDialogFragmentListener#onAssetsExistingDataDialogYes()
     */
    public void onAssetsExistingDataDialogYes() {
        // Both updates bind their values as parameters, so quotes in the ids need no escaping.
        StringBuilder sSQL = new StringBuilder();
        
        // update workorder with new AssetNum
        sSQL.append(" UPDATE WorkOrders ");
        sSQL.append(" SET AssetNum = ?");
        sSQL.append(" WHERE work_order = ?");
        sSQL.append(" AND datetime_scheduled = ?");
        // ASSET_ID is set to the tapped asset before the tables change.
        Globals.setPreferenceString(CONTEXT, "ASSET_ID", nID, "CurrentWorkOrder");
        // Rows are matched on work order and scheduled time only, so every row of that scheduled
        // visit moves to nID, whatever asset it had before.
        mDb.execSQL(sSQL.toString(), new Object[] { nID, sWorkOrder, sDateTimeScheduled });
        
        // update materials with new asset_ident
        sSQL.setLength(0);
        sSQL.append(" UPDATE Materials ");
        sSQL.append(" SET asset_ident = ?");
        sSQL.append(" WHERE work_order = ?");
        sSQL.append(" AND datetime_scheduled = ?");
        mDb.execSQL(sSQL.toString(), new Object[] { nID, sWorkOrder, sDateTimeScheduled });
        
        // add trans for asset force
        // "F", "workorder", "asset id", "", "", "stime", "", "DateTimeScheduled", "", "", "", ""
        addTrans("F", sWorkOrder, nID, "", "", Globals.getCurrentDateTime(true, true), "",
                sDateTimeScheduled, "", "", "", "", false, false);
        
        // Returns to the previous screen once both tables and the transaction are written.
        onBackPressed();
    }
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.assets);
        setTitle(R.string.assets);
        
        // ensure data structure exists and is current
        Globals.validateData(CONTEXT);
        // Preferences are read before setupViews and before any query uses the customer and work
        // order values.
        getPreferences();
        setupViews();
        
        // HELDID is cleared at creation so the onResume that follows does not restore an id left
        // over from an earlier visit.
        Globals.setPreferenceString(CONTEXT, "HELDID", "", "Options");
        
        sCustID = Globals.getPreferenceString(CONTEXT, "CUST_ID", "CurrentWorkOrder");
        
        // setup db access
        dbHelper = new DBHelper(CONTEXT);
        // Stays open until onPause; onResume opens a new one.
        mDb = dbHelper.getWritableDatabase();
        
        // get the asset data
        String sWhere = " WHERE (ca.peachtree_id = " + Globals.addQuotes(sCustID);
        // The closing parenthesis ends the OR between the customer and its MANAGED_BY id, so the
        // type join below applies to both sides rather than only to the second.
        String sManagedBy = " OR ca.peachtree_id = "
                + Globals.addQuotes(Globals.getPreferenceString(CONTEXT, "MANAGED_BY",
                        "CurrentWorkOrder")) + ") ";
        
        // The join with assettype supplies each asset's Survey_id, which decides which screen a
        // tap opens.
        String sSQL = " SELECT ca.Asset_ident, ca.Asset_name, ca.Asset_Desc, ca.TypeNum, at.Survey_id "
                + " FROM ContactAsset ca, assettype at"
                + sWhere
                + sManagedBy
                + " AND ca.TypeNum = at.TypeNum ";
        
        mCursor = mDb.rawQuery(sSQL, null);
        // The same text is rerun in onResume.
        sListSQL = sSQL;
        
        // Created after mCursor exists, because getCount reads it as soon as the adapter is
        // attached.
        aa = new AssetsAdapter();
        lvList.setAdapter(aa);
        
        lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions map one to one onto cursor rows, as getView also assumes.
                mCursor.moveToPosition(position);
                nID = mCursor.getString(mCursor.getColumnIndex("Asset_ident"));
                sAssetName = mCursor.getString(mCursor.getColumnIndex("Asset_name"));
                
                // determine if we are in assign mode or selecting a type
                if (bAssignMode) {
                    // assign mode
                    AssetsAssignDialogFragment dialogAssign = new AssetsAssignDialogFragment();
                    Bundle args = new Bundle();
                    args.putString("message",
                            getString(R.string.assetsAssignPrompt, sAssetName, sWorkOrder));
                    dialogAssign.setArguments(args);
                    dialogAssign.show(getSupportFragmentManager(), "assignAsset");
                } else {
                    // not in assign mode
                    // which app are we going to open?
                    if (mCursor.getInt(mCursor.getColumnIndex("Survey_id")) == 0) {
                        // Lines Entry
                        Intent intent = new Intent(CONTEXT, AssetLines.class);
                        // Survey_id 0 opens AssetLines with the asset's columns as extras; any
                        // other value opens SurveyGrid for that survey.
                        intent.putExtra("Asset_ident",
                                mCursor.getString(mCursor.getColumnIndex("Asset_ident")));
                        intent.putExtra("Asset_name",
                                mCursor.getString(mCursor.getColumnIndex("Asset_name")));
                        intent.putExtra("Asset_Desc",
                                mCursor.getString(mCursor.getColumnIndex("Asset_Desc")));
                        intent.putExtra("TypeNum",
                                mCursor.getString(mCursor.getColumnIndex("TypeNum")));
                        intent.putExtra("sFrom", "Assets");
                        startActivity(intent);
                    } else {
                        // hold the current asset id; onResume restores it
                        Globals.setPreferenceString(CONTEXT, "HELDID",
                                Globals.getPreferenceString(CONTEXT, "ASSET_ID", "CurrentWorkOrder"),
                                "Options");
                        
                        // Asset Survey entry.
                        Globals.setPreferenceString(CONTEXT, "ASSET_ID",
                                mCursor.getString(mCursor.getColumnIndex("Asset_ident")),
                                "CurrentWorkOrder");
                        // CLEAR_TOP with SINGLE_TOP reuses a SurveyGrid already in the back stack
                        // and drops any screens above it, instead of stacking a new one.
                        Intent i = new Intent(CONTEXT, SurveyGrid.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        i.putExtra("sFrom", "Assets");
                        // The survey number is the asset type's Survey_id, read as an int.
                        i.putExtra("SurveyNumber",
                                mCursor.getInt(mCursor.getColumnIndex("Survey_id")));
                        i.putExtra("Asset_ident",
                                mCursor.getString(mCursor.getColumnIndex("Asset_ident")));
                        i.putExtra("title",
                                "Asset: " + mCursor.getString(mCursor.getColumnIndex("Asset_name")));
                        startActivity(i);
                    }
                }
            }
        });
    }
    
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    protected void onPause() {
        super.onPause();
        // Closing here leaves mCursor on a closed connection, which is why onResume queries again.
        if (mDb != null && mDb.isOpen()) {
            mDb.close();
        }
    }
    
    @Override
    protected void onDestroy() {
        // The cursor is only closed for good here; onResume replaces it each time.
        if (mCursor != null) {
            mCursor.close();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // A non-empty HELDID means survey entry replaced ASSET_ID; the held id is restored and
        // then cleared, so it is restored only once.
        if (!"".equals(Globals.getPreferenceString(CONTEXT, "HELDID", "Options"))) {
            Globals.setPreferenceString(CONTEXT, "ASSET_ID",
                    Globals.getPreferenceString(CONTEXT, "HELDID", "Options"), "CurrentWorkOrder");
            Globals.setPreferenceString(CONTEXT, "HELDID", "", "Options");
        }
        // Needed because onPause closed the connection that mCursor reads from, so the list is
        // queried again on the new one.
        mDb = dbHelper.getWritableDatabase();
        // The old cursor is closed before being replaced so it is not left open.
        mCursor.close();
        mCursor = mDb.rawQuery(sListSQL, null);
        // ensure data is fresh
        aa.notifyDataSetChanged();
    }
    
    /**
     * @param bAssign set to TRUE if you are going to assign mode
     */
    private void setAssignMode(boolean bAssign) {
        // In assign mode only Cancel shows, so every tap goes to the assign prompt until Cancel or
        // a dialog answer. Leaving assign mode shows Assign again whatever the ASSET_LIST check in
        // setupViews decided.
        if (bAssign) {
            // assign mode
            bAssignMode = true;
            btnCancel.setVisibility(View.VISIBLE);
            btnNew.setVisibility(View.GONE);
            btnAssign.setVisibility(View.GONE);
            btnDone.setVisibility(View.GONE);
            setTitle(R.string.assignAsset);
        } else {
            // not in assign mode
            bAssignMode = false;
            btnCancel.setVisibility(View.GONE);
            btnNew.setVisibility(View.VISIBLE);
            btnAssign.setVisibility(View.VISIBLE);
            btnDone.setVisibility(View.VISIBLE);
            setTitle(R.string.assets);
        }
    }
    
    /**
     * setup views
     */
    private void setupViews() {
        // Must run after setContentView, since the ids are looked up in the inflated layout.
        lvList = (ListView) findViewById(R.id.Assets_lvList);
        btnCancel = (Button) findViewById(R.id.Assets_btnCancel);
        btnNew = (Button) findViewById(R.id.Assets_btnNew);
        btnAssign = (Button) findViewById(R.id.Assets_btnAssign);
        btnDone = (Button) findViewById(R.id.Assets_btnDone);
        
        // if the asset list is empty we will allow asset assignment to the workorder
        if (Globals.isNullOrEmpty(Globals.getPreferenceString(CONTEXT, "ASSET_LIST", "CurrentWorkOrder"))) {
            // Assign is offered only when the ASSET_LIST preference is empty.
            btnAssign.setVisibility(View.VISIBLE);
        } else {
            btnAssign.setVisibility(View.GONE);
        }
        
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setAssignMode(false);
            }
        });
        
        btnNew.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // When the user comes back, onResume queries again, so a newly added asset can
                // appear in the list.
                Intent intent = new Intent(CONTEXT, AssetsNew.class);
                startActivity(intent);
            }
        });
        
        btnAssign.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setAssignMode(true);
            }
        });
        
        btnDone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Done leaves the screen without changing any data.
                onBackPressed();
            }
        });
    }
    
    /**
     * Reads rows straight from the activity's mCursor, so a cursor replaced in onResume is picked
     * up without creating a new adapter.
     */
    private class AssetsAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;
        
        private class ViewHolder {
            TextView name;
            TextView description;
        }
        
        public AssetsAdapter() {
            super();
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        public int getCount() {
            // The list length follows the current cursor's row count.
            return mCursor.getCount();
        }
        
        public Object getItem(int position) {
            // No item objects are kept; the click listener reads the cursor by position instead.
            return null;
        }
        
        public long getItemId(int position) {
            // Ids are unused; the click listener reads the cursor by position.
            return 0;
        }
        
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row view is inflated only when none is offered for reuse; the holder kept in
            // its tag avoids repeated findViewById calls.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.assets_listview_items, parent, false);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.Assets_name);
                holder.description = (TextView) convertView.findViewById(R.id.Assets_description);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            // Positions the shared cursor on the row being drawn, the same row the click listener
            // reads for that position.
            mCursor.moveToPosition(position);
            holder.name.setText(mCursor
                    .getString(mCursor.getColumnIndex("Asset_name")));
            holder.description.setText(mCursor
                    .getString(mCursor.getColumnIndex("Asset_Desc")));
            
            return convertView;
        }
        
        @Override
        public void notifyDataSetChanged() {
            // Reruns the cursor's own query before the list redraws; onResume calls this right
            // after building a fresh cursor.
            mCursor.requery();
            super.notifyDataSetChanged();
        }
    }
    
}
