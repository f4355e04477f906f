/*
 * Lets the user pick a technician from the tech IDs found in WorkOrders, and stores the choice in
 * Globals and in the "Options" preferences. onCreate builds an in-memory list of single-key maps
 * (key "_id") with the owner placed last, and a SimpleAdapter shows that key in each row. Picking
 * a row saves it as the current tech, and also as the snow-event tech when a snow event is on,
 * then closes the screen. Backing out instead restores the snow-event tech captured at start and
 * clears the current tech.
 */
package com.telvodor.android;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class TechList extends HSActivity {
    private final Context        CONTEXT        = this;
    private SQLiteDatabase    mDb;
    private Cursor            mCursor;
    /**
     * Rows for the SimpleAdapter in display order; each map holds exactly one entry, under "_id",
     * which is the key the adapter binds to text1.
     */
    private final ArrayList<HashMap<String, String>> alTechList    = new ArrayList<HashMap<String,String>>();
    private HashMap<String, String> techHashMap = null;
    private ListView        lvList;
    private Button            btnExit;
    /**
     * Current tech captured in onCreate during a snow event, so that backing out can put the
     * snow-event tech back to what it was on entry.
     */
    private String            fromSnowTech    = "";
    
    
    @Override
    public void onBackPressed() {
        // The result is set before the base call finishes the activity, so it is the one
        // delivered. Backing out reports RESULT_OK, while picking a row reports RESULT_CANCELED.
        setResult(RESULT_OK);
        super.onBackPressed();
        if (Globals.gbSnowEvent) {
            // Undoes any change to the snow-event tech by restoring the value from onCreate, in
            // memory and in preferences alike.
            Globals.gsSnowEventTech = fromSnowTech;
            Globals.setPreferenceString(CONTEXT, "SNOWEVENTTECH", fromSnowTech, "Options");
        }
        Globals.fCurrentTech = "";
        Globals.setPreferenceString(CONTEXT, "CurrentTech", "", "Options");
        finish();
    }
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.techlist);
        setTitle("Select a Technician");
        
        Globals.validateData(CONTEXT);
        
        setupViews();
        
        if (Globals.gbSnowEvent) {
            fromSnowTech = Globals.fCurrentTech;
        }

        //get the tech ids from the database, the owner is added last
        mDb = new DBHelper(CONTEXT).getReadableDatabase();
        StringBuilder sSQL = new StringBuilder();
        // GROUP BY with COLLATE NOCASE merges IDs that differ only in case, so "bob" and "BOB"
        // give a single row.
        sSQL.append("SELECT DISTINCT tech_id AS _id FROM WorkOrders GROUP BY _id COLLATE NOCASE ORDER BY _id ");
        mCursor = mDb.rawQuery(sSQL.toString(), null);
        if (mCursor.moveToFirst()) {
            while (mCursor.isAfterLast() == false) {
                // The owner is skipped here, ignoring case, and appended after the loop, so it
                // ends up last even if it sorts first; e.g. IDs "amy","bob" with owner "amy" list
                // as "bob","amy".
                if (!mCursor.getString(mCursor.getColumnIndex("_id")).equalsIgnoreCase(Globals.gOwner)) {
                    techHashMap = new HashMap<String, String>();
                    techHashMap.put("_id", mCursor.getString(mCursor.getColumnIndex("_id")));
                    alTechList.add(techHashMap);
                }
                mCursor.moveToNext();
            }
        }
        
        // The owner is added even when WorkOrders has no rows, so the list always has at least
        // this entry.
        techHashMap = new HashMap<String, String>();
        techHashMap.put("_id", Globals.gOwner);
        alTechList.add(techHashMap);
        
        lvList.setAdapter(new SimpleAdapter(CONTEXT, alTechList, android.R.layout.simple_list_item_1,
                new String[] { "_id" }, new int[] { android.R.id.text1 }));
        
        //Listen For Click On The List.
        lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
              Globals.fCurrentTech = (String) ((HashMap<?, ?>)lvList.getItemAtPosition(position)).get("_id");
              Globals.setPreferenceString(CONTEXT, "CurrentTech", Globals.fCurrentTech, "Options");
              if (Globals.gbSnowEvent) {
                  Globals.gsSnowEventTech = Globals.fCurrentTech;
                  Globals.setPreferenceString(CONTEXT, "SNOWEVENTTECH", Globals.fCurrentTech, "Options");
              }
              
              setResult(RESULT_CANCELED);
              finish();
          }
        });
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the cursor and database opened in onCreate; the null and open checks cover the
        // case where onCreate did not get that far.
        if (mCursor != null && mCursor.isClosed() == false) {
            mCursor.close();
        }
        if (mDb != null && mDb.isOpen()) {
            mDb.close();
        }
    }
    
    private void setupViews() {
        lvList            = (ListView) findViewById(R.id.TechList_List);
        btnExit        = (Button)     findViewById(R.id.TechList_btnExit);
        
        btnExit.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
}
