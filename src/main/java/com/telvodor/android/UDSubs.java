/*
 * Shows the sub lines of one user-defined field (UD number from the intent), each with its current
 * value, and opens RemarksEntry to edit the one tapped. A single cursor over SubLines feeds both
 * the adapter and the click handler, and each one moves it to the row it needs before reading.
 * Values come from the UDSubs table for the current customer ID or, when that is empty, the
 * current work order. On resume the list is redrawn so that each row's value query runs again.
 */
package com.telvodor.android;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

public class UDSubs extends HSActivity {
    private final Context    CONTEXT        = this;
    private long             nUDNumber;
    private ListView         lvList;
    private Button           btnNext;
    private UDSubsAdapter    udSubsAdapter;
    private DBHelper         mDbHelper;
    private SQLiteDatabase   mDb;
    private Cursor           mCursor;
    private String           sCustID;
    private String           sWorkOrder;
    private StringBuilder    sSQL;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.udsubs);
        
        Globals.validateData(CONTEXT);
        
        // Defaults to -1 when the extra is missing.
        nUDNumber      = getIntent().getLongExtra("UDNumber", -1);
        lvList        = (ListView) findViewById(R.id.UDSubs_ListView);
        btnNext        = (Button)     findViewById(R.id.UDSubs_btnNext);
        // These pick whose values are read: the customer ID is used when present, and the work
        // order is the fallback.
        sCustID        = Globals.getPreferenceString(CONTEXT,"CUST_ID","CurrentWorkOrder");
        sWorkOrder = Globals.getPreferenceString(CONTEXT,"WORK_ORDER","CurrentWorkOrder");
                
        // Build the query for the sub lines of this UD number
        sSQL = new StringBuilder();
        sSQL.setLength(0);
        sSQL.append(" SELECT UDNumber, SubLine, description ");
        sSQL.append(" FROM SubLines ");
        sSQL.append(" WHERE UDNumber = " + nUDNumber);
        // Rows come out by sort_order, with the sub line number breaking ties.
        sSQL.append(" ORDER BY sort_order, subline ");
        
        // Get access to the database.
        mDbHelper    = new DBHelper(CONTEXT);
        mDb            = mDbHelper.getReadableDatabase();
        
        // Setup the cursor and the adapter
        mCursor     = mDb.rawQuery(sSQL.toString(), null);
        // The activity takes over the cursor's lifecycle, so it is not closed explicitly in
        // onDestroy.
        startManagingCursor(mCursor);
        udSubsAdapter = new UDSubsAdapter(CONTEXT,mCursor);
        
        lvList.setAdapter(udSubsAdapter);
        lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cursor is shared with the adapter, which may have left it on another row, so
                // it is moved to the tapped row before any column is read.
                mCursor.moveToPosition(position);
                StringBuilder sSQL = new StringBuilder();
                sSQL.setLength(0);
                sSQL.append(" SELECT field_value ");
                sSQL.append(" FROM UDSubs ");
                sSQL.append(" WHERE UDNumber = " + nUDNumber);
                // The SubLine value is placed into the SQL as-is, unquoted, while the peachtree_id
                // comparison goes through Globals.addQuotes.
                sSQL.append(" AND subline = " + mCursor.getString(mCursor.getColumnIndex("SubLine")));
                if (!Globals.isNullOrEmpty(sCustID)) {
                    sSQL.append(" AND peachtree_id = " + Globals.addQuotes(sCustID));
                } else {
                    sSQL.append(" AND peachtree_id = " + Globals.addQuotes(sWorkOrder));
                }
                Intent i = new Intent(CONTEXT, RemarksEntry.class);
                i.putExtra("Title", mCursor.getString(mCursor.getColumnIndex("description")));
                i.putExtra("From", "UDSubs");
                i.putExtra("SubLine", mCursor.getString(mCursor.getColumnIndex("SubLine")));
                // The same lookup the adapter uses for the row's value, so the editor starts with
                // the value shown in the list.
                i.putExtra("Text",Globals.getSingleValueString(sSQL.toString()));
                i.putExtra("Type","UD");
                i.putExtra("UDNumber", String.valueOf(nUDNumber));
                startActivity(i);
            }
        });

        btnNext.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }
    
    @Override
    protected void onDestroy() {
        // Only the database is closed here; the managed cursor is left to the activity.
        mDb.close();
        super.onDestroy();
    }
    
    @Override
    protected void onResume() {
        // Redraws the list so getView queries each row's value again and shows what was saved in
        // RemarksEntry.
        udSubsAdapter.notifyDataSetChanged();
        super.onResume();
    }

    private class UDSubsAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;
        private final Cursor cursor;
        
        public UDSubsAdapter(Context context, Cursor aCursor) {
            mInflater    = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            cursor        = aCursor;
        }

        @Override
        public int getCount() {
            // One list row per SubLines row returned for this UD number.
            return cursor.getCount();
        }

        @Override
        public Object getItem(int position) {
            return null; 
        }

        @Override
        public long getItemId(int position) {
            // Every row reports ID 0; the click handler works from the position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder    holder;
            
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.udsubs_listview_items, parent, false);
                holder = new ViewHolder();
                holder.description     = (TextView) convertView.findViewById(R.id.UDSubs_Description);
                holder.value         = (TextView) convertView.findViewById(R.id.UDSubs_Value);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            // Positions the shared cursor before reading; the value query runs each time a row is
            // drawn, so a redraw always shows the current UDSubs value.
            cursor.moveToPosition(position);
            StringBuilder sSQL = new StringBuilder();
            sSQL.setLength(0);
            sSQL.append(" SELECT field_value ");
            sSQL.append(" FROM UDSubs ");
            sSQL.append(" WHERE UDNumber = " + nUDNumber);
            sSQL.append(" AND subline = " + cursor.getString(cursor.getColumnIndex("SubLine")));
            if (!Globals.isNullOrEmpty(sCustID)) {
                sSQL.append(" AND peachtree_id = " + Globals.addQuotes(sCustID));
            } else {
                sSQL.append(" AND peachtree_id = " + Globals.addQuotes(sWorkOrder));
            }
            String sValue = Globals.getSingleValueString(sSQL.toString());
            
            holder.description.setText(cursor.getString(cursor.getColumnIndex("description")));
            // Shows the field value as returned by Globals.getSingleValueString.
            holder.value.setText(sValue);

            return convertView;
        }
        
        class ViewHolder {
            TextView    description;
            TextView    value;
        }
    }
}
