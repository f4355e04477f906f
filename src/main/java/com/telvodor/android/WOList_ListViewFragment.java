package com.telvodor.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.sql.Date;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class WOList_ListViewFragment extends Fragment {

    public static final String DATE_POSITION = "date_position";

    private ListView lvList = null;

    private DateFormat df;

    private FragmentActivity activity;
    private WOListAdapter woListAdapter;

    private int nCurrentDatePosition;

    protected ActionMode mActionMode;

    static WOList_ListViewFragment newInstance(int aPosition, int aPagerTitleStripId) {
        WOList_ListViewFragment lvFragment = new WOList_ListViewFragment();

        /* Supply list fragment's content view with arguments */
        Bundle args = new Bundle();
        args.putInt(DATE_POSITION, aPosition);
        lvFragment.setArguments(args);
        return lvFragment;
    }

    private void buildCurrentWO(String sDisplayLine, int position) {
        SQLiteDatabase mDb = null;
        Cursor mCursor = null;
        SharedPreferences.Editor sp;

        try {

            String sWorkOrder = Globals.getPreferenceString(this.activity, "WORK_ORDER", "CurrentWorkOrder");
            String sDatetime = Globals.getPreferenceString(this.activity, "DATETIME_SCHEDULED", "CurrentWorkOrder");

            // FAKE WORK ORDER (ZERO OR NEGATIVE)
            if (Globals.isNumeric(sWorkOrder) && (Integer.parseInt(sWorkOrder) <= 0)) {
                Globals.clear_preferences_currentWO(this.activity);

                Globals.setPreferenceString(this.activity, "WORK_ORDER", "0", "CurrentWorkOrder");
                Globals.setPreferenceString(this.activity, "DISPLAY_LINE", sDisplayLine, "CurrentWorkOrder");
                Globals.setPreferenceString(this.activity, "SERVICE_ID", sDisplayLine, "CurrentWorkOrder");
                Globals.setPreferenceString(this.activity, "TAX_FLAG", "", "CurrentWorkOrder");
                Globals.setPreferenceString(this.activity, "JOB_NUMBER", "", "CurrentWorkOrder");
                Globals.setPreferenceString(this.activity, "PHASE", "", "CurrentWorkOrder");
                Globals.setPreferenceString(this.activity, "ACCTNUM", "", "CurrentWorkOrder");
                Globals.setPreferenceString(this.activity, "BTN_TIME_IN_TEXT", getResources().getString(R.string.timeIn), "CurrentWorkOrder");

                if (Globals.bAdminTimeIn(this.activity, "", sDisplayLine)) {
                    if (Globals.getSingleValueLong(this.activity, "SELECT COUNT(*) FROM CrewTime WHERE wo_id = 0 AND pause_flag = 'P' AND admin_type = " +
                            Globals.addQuotes(sDisplayLine)) > 0) {
                        Globals.setPreferenceString(this.activity, "WO_STATUS", "P", "CurrentWorkOrder");
                    } else {
                        Globals.setPreferenceString(this.activity, "WO_STATUS", "T", "CurrentWorkOrder");
                    }
                } else {
                    Globals.setPreferenceString(this.activity, "WO_STATUS", "N", "CurrentWorkOrder");
                }

                Globals.setPreferenceString(this.activity, "ASSET_ID", "0", "CurrentWorkOrder");

            } else {
                mDb = HindSite.getDatabase();
                StringBuilder sql = new StringBuilder();

                sql.setLength(0);
                sql.append(" SELECT * FROM WorkOrders ");
                sql.append(" WHERE work_order = " + Globals.addQuotes(sWorkOrder));
                sql.append(" AND datetime_scheduled = " + Globals.addQuotes(sDatetime));

                mCursor = mDb.rawQuery(sql.toString(), null);

                if (mCursor.moveToFirst()) {
                    sp = this.activity.getSharedPreferences("CurrentWorkOrder", Context.MODE_PRIVATE).edit();

                    sp.putString("WORK_ORDER", mCursor.getString(mCursor.getColumnIndex("work_order")));
                    sp.putString("SCHEDULED_TIME", mCursor.getString(mCursor.getColumnIndex("time_scheduled")));
                    sp.putString("DISPLAY_LINE", mCursor.getString(mCursor.getColumnIndex("WO_list_title")));
                    sp.putString("COMPANY", mCursor.getString(mCursor.getColumnIndex("company_name")));
                    sp.putString("FIRST_NAME", mCursor.getString(mCursor.getColumnIndex("first_name")));
                    sp.putString("LAST_NAME", mCursor.getString(mCursor.getColumnIndex("last_name")));
                    sp.putString("ADDRESS1", mCursor.getString(mCursor.getColumnIndex("service_address")));
                    sp.putString("ADDRESS2", mCursor.getString(mCursor.getColumnIndex("service_address_2")));
                    sp.putString("CITY", mCursor.getString(mCursor.getColumnIndex("service_city")));
                    sp.putString("STATE", mCursor.getString(mCursor.getColumnIndex("service_state")));
                    sp.putString("ZIP_CODE", mCursor.getString(mCursor.getColumnIndex("service_zip_code")));

                    if (!Globals.isNullOrEmpty(mCursor.getString(mCursor.getColumnIndex("phones")))) {
                        String sPhone[];
                        String sTemp = "";

                        sPhone = mCursor.getString(mCursor.getColumnIndex("phones")).split("\u0001", -1);

                        for (String aSPhone : sPhone) {
                            sTemp += aSPhone.trim() + "|";
                        }

                        sp.putString("PHONE", (sTemp.substring(0, sTemp.length() - 1)));
                    } else {
                        sp.putString("PHONE", "");
                    }

                    sp.putString("MAP_CODE", mCursor.getString(mCursor.getColumnIndex("map_code")));
                    sp.putString("SERVICE_ID", mCursor.getString(mCursor.getColumnIndex("service_id")));
                    sp.putString("HOURS", mCursor.getString(mCursor.getColumnIndex("length_requested")));
                    sp.putString("NOTES", mCursor.getString(mCursor.getColumnIndex("office_comments")));
                    sp.putString("CONTACT_NOTE", mCursor.getString(mCursor.getColumnIndex("customer_notes")));
                    sp.putString("SECURITY_NOTE", mCursor.getString(mCursor.getColumnIndex("security_notes")));
                    sp.putString("DATETIME_SCHEDULED", woListAdapter.getDateTimeScheduled(position));
                    sp.putString("PRIORITY", mCursor.getString(mCursor.getColumnIndex("notify_flag")));
                    sp.putString("WO_STATUS", mCursor.getString(mCursor.getColumnIndex("status")));
                    sp.putString("FIELD_REMARKS", mCursor.getString(mCursor.getColumnIndex("field_remarks")));

                    sp.putString("PART_DISCOUNT", mCursor.getString(mCursor.getColumnIndex("part_discount")));
                    sp.putString("LABOR_DISCOUNT", mCursor.getString(mCursor.getColumnIndex("labor_discount")));

                    if (mCursor.getString(mCursor.getColumnIndex("tax_rate")).equals("")) {
                        sp.putString("TAX_FLAG", Globals.gsDefaultTax);
                    } else {
                        sp.putString("TAX_FLAG", mCursor.getString(mCursor.getColumnIndex("tax_rate")));
                    }

                    sp.putString("UDARRAY[0]", mCursor.getString(mCursor.getColumnIndex("ud1")));
                    sp.putString("UDARRAY[1]", mCursor.getString(mCursor.getColumnIndex("ud2")));
                    sp.putString("UDARRAY[2]", mCursor.getString(mCursor.getColumnIndex("ud3")));
                    sp.putString("UDARRAY[3]", mCursor.getString(mCursor.getColumnIndex("ud4")));
                    sp.putString("UDARRAY[4]", mCursor.getString(mCursor.getColumnIndex("ud5")));
                    sp.putString("UDARRAY[5]", mCursor.getString(mCursor.getColumnIndex("ud6")));
                    sp.putString("UDARRAY[6]", mCursor.getString(mCursor.getColumnIndex("ud7")));
                    sp.putString("UDARRAY[7]", mCursor.getString(mCursor.getColumnIndex("ud8")));
                    sp.putString("UDARRAY[8]", mCursor.getString(mCursor.getColumnIndex("ud9")));
                    sp.putString("UDARRAY[9]", mCursor.getString(mCursor.getColumnIndex("ud10")));
                    sp.putString("UDARRAY[10]", mCursor.getString(mCursor.getColumnIndex("ud11")));
                    sp.putString("UDARRAY[11]", mCursor.getString(mCursor.getColumnIndex("ud12")));
                    sp.putString("UDARRAY[12]", mCursor.getString(mCursor.getColumnIndex("ud13")));
                    sp.putString("UDARRAY[13]", mCursor.getString(mCursor.getColumnIndex("ud14")));
                    sp.putString("UDARRAY[14]", mCursor.getString(mCursor.getColumnIndex("ud15")));
                    sp.putString("UDARRAY[15]", mCursor.getString(mCursor.getColumnIndex("ud16")));
                    sp.putString("UDARRAY[16]", mCursor.getString(mCursor.getColumnIndex("ud17")));
                    sp.putString("UDARRAY[17]", mCursor.getString(mCursor.getColumnIndex("ud18")));
                    sp.putString("UDARRAY[18]", mCursor.getString(mCursor.getColumnIndex("ud19")));
                    sp.putString("SERVICE_DESCRIPTION", mCursor.getString(mCursor.getColumnIndex("service_description")));
                    sp.putString("ESTIMATE_REMARKS", mCursor.getString(mCursor.getColumnIndex("est_remarks")));
                    sp.putString("BID_LINES", mCursor.getString(mCursor.getColumnIndex("estimate_list")));
                    sp.putString("HISTORY_LINES", mCursor.getString(mCursor.getColumnIndex("history")));
                    sp.putString("CUST_ID", mCursor.getString(mCursor.getColumnIndex("peachtree_id")));
                    sp.putString("BALANCE", mCursor.getString(mCursor.getColumnIndex("balance")));
                    sp.putString("PRICE_LEVEL", mCursor.getString(mCursor.getColumnIndex("price_level")));
                    sp.putString("PO_NUMBER", mCursor.getString(mCursor.getColumnIndex("po_number")));
                    sp.putString("CONTACT_STATUS", mCursor.getString(mCursor.getColumnIndex("contact_status")));
                    sp.putString("INSTALL_DATE", Globals.sFormatYYYY(this.activity, mCursor.getString(mCursor.getColumnIndex("install_date")), false, false));
                    sp.putString("MANAGED_BY", mCursor.getString(mCursor.getColumnIndex("managed_by")));
                    sp.putString("TIMEGRID_INDEX", mCursor.getString(mCursor.getColumnIndex("timegrid_index")));
                    sp.putString("OFFICE_WORK_ORDER", mCursor.getString(mCursor.getColumnIndex("office_work_order")));
                    sp.putString("ASSOCIATED_FILES", mCursor.getString(mCursor.getColumnIndex("associated_files")));
                    sp.putString("DIAG_TIME", mCursor.getString(mCursor.getColumnIndex("diagnostic_time")));
                    sp.putString("ARRIVE_TIME", mCursor.getString(mCursor.getColumnIndex("arrive_time")));
                    sp.putString("DISPATCH_TIME", mCursor.getString(mCursor.getColumnIndex("dispatch_time")));
                    sp.putString("MAP_NUMBER", mCursor.getString(mCursor.getColumnIndex("map_number")));
                    sp.putString("SPECIAL_NEEDS", mCursor.getString(mCursor.getColumnIndex("special_needs")));
                    sp.putString("TECH_ID", mCursor.getString(mCursor.getColumnIndex("tech_id")));
                    sp.putString("JOB_NUMBER", mCursor.getString(mCursor.getColumnIndex("job_number")));
                    sp.putString("PHASE", "");
                    sp.putString("ACCTNUM", mCursor.getString(mCursor.getColumnIndex("AcctNum")));
                    sp.putString("LAT", mCursor.getString(mCursor.getColumnIndex("lat")));
                    sp.putString("LON", mCursor.getString(mCursor.getColumnIndex("lon")));
                    sp.putString("ASSET_ID", mCursor.getString(mCursor.getColumnIndex("AssetNum")));
                    sp.putString("ASSET_LIST", mCursor.getString(mCursor.getColumnIndex("AssetList")));

                    sp.putString("SCHEDULED_BY", mCursor.getString(mCursor.getColumnIndex("scheduled_by")));

                    sp.putString("N", "N");

                    sp.commit();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mCursor != null) {
                if (!mCursor.isClosed()) {
                    mCursor.close();
                }
            }

            if (mDb != null) {
                if (mDb.isOpen()) {
                    mDb.close();
                }
            }
        }
    }

    private void checkForMileage() {
        try {
            if (Globals.isNullOrEmpty(Globals.gsMileageAssess)) {
                openMileage();

            } else {
                if (Globals.isNumeric(Globals.gsMileageAssess)) {
                    if (!Globals.gsMileageAssess.equals("0")) {
                        Intent i = new Intent(this.activity, SurveyQuestion.class);
                        i.putExtra("id", Integer.parseInt(Globals.gsMileageAssess));
                        i.putExtra("from", "Mileage");
                        startActivity(i);
                    } else {
                        //assessment "0" is same as null
                        openMileage();
                    }
                } else {
                    openMileage();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean checkMileage() {
        boolean bOK = false;
        try {
            if (Globals.gsMileageOpt.equals("Y")) {
                String sDate = Globals.getPreferenceString(this.activity, "EntryDate", "Mileage");
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

                if (Globals.isDate(sDate)) {

                    if (sdf.format(Globals.parseDate(Globals.getPreferenceString(this.activity, "EntryDate", "Mileage"))).equals(Globals.getCurrentDateTime(false, false))) {
                        bOK = true;
                    }
                }
            } else {
                bOK = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return bOK;
    }

    public WOListAdapter getAdapter() {
        return this.woListAdapter;
    }

    private class BuildWOListTask extends AsyncTask<Void, Void, Void> {
        long currentDate = 0;

        public BuildWOListTask(long aCurrentDate) {
            super();
            this.currentDate = aCurrentDate;
        }

        @Override
        protected Void doInBackground(Void... ignored) {
            woListAdapter = new WOListAdapter(activity, new Date(currentDate));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            lvList.setAdapter(woListAdapter);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        try {
            super.onActivityCreated(savedInstanceState);

            lvList.setDrawSelectorOnTop(true);

            lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    if (checkMileage()) {
                        if (Globals.getPreferenceBoolean(activity, "USEGPS", "Options")) {
                            Intent intent = new Intent(activity, LocationService.class);
                            intent.setAction("START_SERVICE");
                            activity.startService(intent);
                        }

                        Globals.setPreferenceString(activity, "WORK_ORDER", woListAdapter.getWorkOrder(position), "CurrentWorkOrder");
                        Globals.setPreferenceString(activity, "DATETIME_SCHEDULED", woListAdapter.getDateTimeScheduled(position), "CurrentWorkOrder");

                        if (woListAdapter.getItem(position) instanceof java.util.ArrayList) {
                            ArrayList<String> currentItem = (ArrayList<String>) woListAdapter.getItem(position);

                            buildCurrentWO(currentItem.get(4), position);
                        } else {
                            buildCurrentWO("", position);
                        }

                        if (Globals.getPreferenceString(activity, "PRIORITY", "CurrentWorkOrder").equals("1")
                                && !Globals.isNullOrEmpty(Globals.getPreferenceString(activity, "NOTES", "CurrentWorkOrder").trim())) {
                            String msg = "";

                            if (!Globals.isNullOrEmpty(Globals.getPreferenceString(activity, "NOTES", "CurrentWorkOrder").trim())) {
                                msg = Globals.getPreferenceString(activity, "NOTES", "CurrentWorkOrder").trim().replace("~", "\n");
                            } else {
                                Intent i = new Intent();
                                i.setClass(activity, WODetail.class);
                                i.putExtra("WOCount", String.valueOf(woListAdapter.getCount()));
                                i.putExtra("fromList", "WOList");
                                i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(i);
                            }

                            if (!Globals.isNullOrEmpty(msg)) {
                                new AlertDialog.Builder(activity)
                                        .setTitle("Notice")
                                        .setMessage(msg)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (!Globals.isNullOrEmpty(Globals.getPreferenceString(activity, "SPECIAL_NEEDS", "CurrentWorkOrder").trim())) {
                                                    new AlertDialog.Builder(activity)
                                                            .setTitle("Special Needs")
                                                            .setMessage(Globals.getPreferenceString(activity, "SPECIAL_NEEDS", "CurrentWorkOrder"))
                                                            .setCancelable(false)
                                                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    Intent i = new Intent();
                                                                    i.setClass(activity, WODetail.class);
                                                                    i.putExtra("WOCount", String.valueOf(woListAdapter.getCount()));
                                                                    i.putExtra("fromList", "WOList");
                                                                    i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                    startActivity(i);
                                                                }
                                                            })
                                                            .show();
                                                } else {
                                                    Intent i = new Intent();
                                                    i.setClass(activity, WODetail.class);
                                                    i.putExtra("WOCount", String.valueOf(woListAdapter.getCount()));
                                                    i.putExtra("fromList", "WOList");
                                                    i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    startActivity(i);
                                                }
                                            }
                                        })
                                        .show();
                            }
                        } else {
                            if (!Globals.isNullOrEmpty(Globals.getPreferenceString(activity, "SPECIAL_NEEDS", "CurrentWorkOrder").trim())) {
                                new AlertDialog.Builder(activity)
                                        .setTitle("Special Needs")
                                        .setMessage(Globals.getPreferenceString(activity, "SPECIAL_NEEDS", "CurrentWorkOrder"))
                                        .setCancelable(false)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent i = new Intent();
                                                i.setClass(activity, WODetail.class);
                                                i.putExtra("WOCount", String.valueOf(woListAdapter.getCount()));
                                                i.putExtra("fromList", "WOList");
                                                i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(i);
                                            }
                                        })
                                        .show();
                            } else {
                                Intent i = new Intent();
                                i.setClass(activity, WODetail.class);
                                i.putExtra("WOCount", String.valueOf(woListAdapter.getCount()));
                                i.putExtra("fromList", "WOList");
                                i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(i);
                            }
                        }
                    } else {
                        new AlertDialog.Builder(activity)
                                .setTitle("Mileage Required")
                                .setMessage("You must enter your mileage for today!")
                                .setCancelable(false)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        checkForMileage();
                                    }
                                })
                                .show();
                    }
                }
            });

            lvList.setLongClickable(true);
            lvList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        if (woListAdapter.getView(position, view, parent).findViewById(R.id.WOList_Display1).isSelected()) {
                            woListAdapter.getView(position, view, parent).findViewById(R.id.WOList_Display1).setSelected(false);
                            woListAdapter.getView(position, view, parent).findViewById(R.id.WOList_Display2).setSelected(false);
                            woListAdapter.getView(position, view, parent).findViewById(R.id.WOList_Display3).setSelected(false);
                            woListAdapter.getView(position, view, parent).findViewById(R.id.WOList_Display4).setSelected(false);
                            woListAdapter.getView(position, view, parent).findViewById(R.id.WOList_Display5).setSelected(false);
                            woListAdapter.getView(position, view, parent).findViewById(R.id.WOList_Display6).setSelected(false);

                            Toast.makeText(activity, "Scrolling display disabled...", Toast.LENGTH_SHORT).show();
                        } else {
                            woListAdapter.getView(position, view, parent).findViewById(R.id.WOList_Display1).setSelected(true);
                            woListAdapter.getView(position, view, parent).findViewById(R.id.WOList_Display2).setSelected(true);
                            woListAdapter.getView(position, view, parent).findViewById(R.id.WOList_Display3).setSelected(true);
                            woListAdapter.getView(position, view, parent).findViewById(R.id.WOList_Display4).setSelected(true);
                            woListAdapter.getView(position, view, parent).findViewById(R.id.WOList_Display5).setSelected(true);
                            woListAdapter.getView(position, view, parent).findViewById(R.id.WOList_Display6).setSelected(true);

                            Toast.makeText(activity, "Scrolling display enabled...", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception ex) {
                    }
                    return true;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            activity = getActivity();

            if (getArguments() != null) {
                nCurrentDatePosition = getArguments().getInt(DATE_POSITION);
            } else {
                nCurrentDatePosition = 0;
            }

            lvList = new ListView(activity);

            df = android.text.format.DateFormat.getDateFormat(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        long currentDate = 0;

        try {
            currentDate = df.parse(WOList.dates.get(nCurrentDatePosition).substring(0, WOList.dates.get(nCurrentDatePosition).length() - 6)).getTime();

            Globals.setPreferenceLong(activity, "G_SELECTED_DATE", currentDate, "CurrentWorkOrder");
        } catch (ParseException pe) {
            pe.printStackTrace();
        }

        BuildWOListTask task = new BuildWOListTask(currentDate);
        task.execute();

        return this.lvList;
    }


    @Override
    public void onResume() {
        try {
            super.onResume();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openMileage() {
        try {
            Intent i = new Intent(this.activity, Mileage.class);
            startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
