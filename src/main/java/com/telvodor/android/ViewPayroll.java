/*
 * Lists every Employees row in a ViewPayrollAdapter over a cursor, and a back button leaves the
 * screen. All setup happens in onCreate through setupViews, on the database returned by
 * HindSite.getDatabase().
 */
package com.telvodor.android;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

public class ViewPayroll extends HSFragmentActivity {
    private final Context    CONTEXT            = this;
    private SQLiteDatabase    mDb;
    private Cursor            mCursor;
    private ViewPayrollAdapter    vpa;
    private ListView        lvList;
    private Button            btnBack;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_payroll);
        setTitle(R.string.payrollInformation);

        setupViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Closes only the cursor; the database from HindSite.getDatabase() is left open.
        if (mCursor != null) {
            mCursor.close();
        }
        super.onDestroy();
    }
    
    private void setupViews() {
        try {
            lvList        = (ListView) findViewById(R.id.ViewPayroll_lvList);
            btnBack        = (Button) findViewById(R.id.ViewPayroll_btnBack);
            
            // The database comes from HindSite rather than a new DBHelper.
            mDb = HindSite.getDatabase();
            
            StringBuilder sSQL = new StringBuilder();
            sSQL.append(" SELECT * ");
            sSQL.append(" FROM Employees ");

            // SELECT * hands every Employees column to the adapter.
            mCursor = mDb.rawQuery(sSQL.toString(), null);
            vpa        = new ViewPayrollAdapter(CONTEXT,mCursor);
                        
            lvList.setAdapter(vpa);
            btnBack.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
