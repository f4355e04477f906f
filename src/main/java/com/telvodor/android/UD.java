/*
 * Lists the non-empty user-defined field labels from Globals.gsUD and opens an editor for the one
 * tapped. Each row carries its 1-based UD number as its item ID, and the click handler uses that
 * number to find the label and saved value again. A UD number with rows in SubLines opens UDSubs
 * to pick a sub line; any other opens RemarksEntry with its current value from the
 * "CurrentWorkOrder" preferences. onResume rebuilds the adapter so that values edited on those
 * screens show on return.
 */
package com.telvodor.android;

import android.content.Context;
import android.content.Intent;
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

import java.util.ArrayList;

public class UD extends HSActivity {
    private final Context    CONTEXT            = this;
    private ListView    lvList;
    private Button        btnNext;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ud);
        setTitle("More Information...");
        
        Globals.validateData(CONTEXT);
        
        lvList        = (ListView) findViewById(R.id.UD_ListView);
        btnNext        = (Button)     findViewById(R.id.UD_btnNext);
        
        lvList.setAdapter(new UDAdapter(CONTEXT,Globals.gsUD));
        lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's item ID is the UD number stored with the row, not the row
                // position.
                long nUDNumber = lvList.getAdapter().getItemId(position);
                // Empty entries are left out of the list, so the row position may differ from the array index
                int nIndex = (int) nUDNumber - 1;
                // Sub lines decide the target screen, matching the test the adapter used to pick
                // each row's text.
                if (Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM SubLines WHERE udnumber = " + 
                        lvList.getAdapter().getItemId(position)) > 0) {
                    Intent i = new Intent(CONTEXT,UDSubs.class);
                    // Sent as a long because UDSubs reads it with getLongExtra, defaulting to -1.
                    i.putExtra("UDNumber", nUDNumber);
                    startActivity(i);
                } else {
                    Intent i = new Intent(CONTEXT,RemarksEntry.class);
                    i.putExtra("Title", Globals.gsUD[nIndex]);
                    i.putExtra("From", "UD");
                    // The value saved for this UD in the "CurrentWorkOrder" preferences becomes
                    // the editor's starting text.
                    i.putExtra("Text",Globals.getPreferenceString(CONTEXT,Globals.getUDArrayName(nIndex),"CurrentWorkOrder"));
                    i.putExtra("Type","UD");
                    i.putExtra("UDNumber", String.valueOf(nUDNumber));
                    startActivity(i);
                }
                Log.v("lvList Selected", String.valueOf(lvList.getAdapter().getItemId(position)));
            }
        });
        
        btnNext.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Builds a fresh adapter on every resume, including the first one after onCreate, so
        // values saved in RemarksEntry or UDSubs appear in the row text.
        lvList.setAdapter(new UDAdapter(CONTEXT,Globals.gsUD));
    }
    
    private class UDAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;
        private final Context context;
        /**
         * One entry per non-empty label, in gsUD order; each inner list is [UD number as a string,
         * display text].
         */
        private final ArrayList<ArrayList<String>> items;
        
        public UDAdapter(Context context, String[] aItems) {
            this.context = context;
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            items = new ArrayList<ArrayList<String>>();
            
            int aItemsCount = aItems.length; int index; int count = 0;
            for (index = 0; index < aItemsCount; index++) {
                // Empty labels get no row, and count tracks the next slot in items, so row
                // positions and gsUD indexes drift apart after the first empty entry.
                if (!Globals.isNullOrEmpty(aItems[index])) {
                    items.add(new ArrayList<String>());
                    // A UD with sub lines shows just its label. Otherwise the label is followed by
                    // two spaces and the saved value, e.g. "Color  Red".
                    if (Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM SubLines WHERE UDNumber = " + 
                            String.valueOf((index + 1))) > 0) {
                        items.get(count).add(0,String.valueOf(index + 1));
                        items.get(count).add(1,aItems[index]);
                    } else {
                        items.get(count).add(0,String.valueOf(index + 1));
                        items.get(count).add(1,aItems[index] + "  " + 
                                Globals.getPreferenceString(CONTEXT,Globals.getUDArrayName(index),"CurrentWorkOrder"));
                    }
                    count++;
                }
            }
        }

        @Override
        public int getCount() {
            return items.size(); 
        }

        @Override
        public Object getItem(int position) {
            return null; 
        }

        @Override
        public long getItemId(int position) {
            // Parses the stored UD number back to a long; the click handler relies on this to
            // recover the gsUD index.
            return Long.valueOf(items.get(position).get(0));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView description;
            
            // Reuses recycled rows: the description TextView is kept as the row's tag, so only new
            // rows need a lookup.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.ud_listview_items, parent, false);
                new TextView(context);
                description = (TextView)convertView.findViewById(R.id.UD_Description);
                convertView.setTag(description);
            } else {
                description = (TextView) convertView.getTag();
            }
            
            description.setText(items.get(position).get(1));
            return convertView;
        }
    }
}
