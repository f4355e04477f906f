/*
 * Lists each distinct estimate template name and, when one is tapped, copies every part in that
 * template into the Estimates table for the current work order. onCreate reads the "From" extra,
 * wires the views and loads the work order from preferences before running the list query; the
 * click handler reads sWorkOrder only when a row is tapped. For each template part, the handler
 * looks up description, tax flag, price and labor time in Parts and inserts one Estimates row.
 * Afterwards it either opens EstimateList or goes back, depending on sFrom. The list cursor and
 * database opened in onCreate stay open for the click handler and are closed in onDestroy.
 */
package com.telvodor.android;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

public class EstimateTemplates extends HSActivity {

    /**
     * Holds the activity itself so the anonymous listeners below can pass it as a Context.
     */
    private final Context CONTEXT = this;

    private Button btnBack;
    private Button btnNext;

    /**
     * Backs the list adapter; the click handler moves it to the tapped row to read the template
     * name, so it must stay open while the list is shown.
     */
    private Cursor mCursor;

    private ListView lvList;
    /**
     * Taken from the "From" extra; the click handler calls equals on it after inserting, so
     * callers must supply it.
     */
    private String sFrom;
    /**
     * Read from the WORK_ORDER preferences under "CurrentWorkOrder"; every Estimates row inserted
     * from a template is tagged with this value.
     */
    private String sWorkOrder;

    private SQLiteDatabase db;

    private void getExtras(Intent i) {

        sFrom = i.getStringExtra("From");

    }

    private void getPreferences() {

        sWorkOrder = Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder");

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.estimate_templates);
        setTitle("Estimate Template");

        Globals.validateData(CONTEXT);

        getExtras(getIntent());

        setupViews();

        getPreferences();

        // The template name is aliased to _id in the query because a cursor adapter needs an _id
        // column; that same column is bound to the description view.
        String[] cols = {"_id"};
        int[] views = {R.id.EstimateTemplates_Description};

        StringBuilder sSQL = new StringBuilder();
        // DISTINCT collapses the one-row-per-part layout of templates into one entry per template,
        // e.g. three part rows named "Brake Job" show as a single item.
        sSQL.append(" SELECT DISTINCT template_name AS _id FROM templates ");
        sSQL.append(" ORDER BY template_name;");

        db = new DBHelper(CONTEXT).getReadableDatabase();

        mCursor = db.rawQuery(sSQL.toString(), null);

        // The activity also manages this cursor, so onDestroy checks isClosed before closing it
        // itself.
        startManagingCursor(mCursor);

        lvList.setAdapter(new SimpleCursorAdapter(CONTEXT,
                R.layout.estimate_templates_listview_items, mCursor, cols, views));

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        if (db != null && db.isOpen()) {
            db.close();
        }
    }

    private void setupViews() {

        lvList = (ListView) findViewById(R.id.EstimateTemplates_ListView);
        btnBack = (Button) findViewById(R.id.EstimateTemplates_btnBack);
        btnNext = (Button) findViewById(R.id.EstimateTemplates_btnNext);

        lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> a, View v, int position,
                                    long id) {

                // The adapter is backed by mCursor, so the tapped position is also the cursor row
                // holding that template's name.
                mCursor.moveToPosition(position);

                // A local writable handle separate from the field db; it is closed in this
                // handler's finally block.
                SQLiteDatabase db = new DBHelper(CONTEXT).getWritableDatabase();

                Cursor cursor = null;

                try {

                    StringBuilder sSQL = new StringBuilder();

                    sSQL.append(" SELECT template_name, part_id, quantity ");
                    sSQL.append(" FROM templates ");
                    sSQL.append(" WHERE template_name = "
                            + Globals.addQuotes(mCursor.getString(mCursor
                            .getColumnIndex("_id"))));
                    // Ordering by sort_order makes the Estimates rows go in the same order as the
                    // template's parts.
                    sSQL.append(" ORDER BY sort_order;");

                    cursor = db.rawQuery(sSQL.toString(), null);

                    // A template with no rows inserts nothing, but the navigation after the try
                    // block still runs.
                    if (cursor.moveToFirst()) {

                        while (!cursor.isAfterLast()) {

                            // Each part gets its own readable handle, which the inner finally
                            // closes before the next part is read.
                            SQLiteDatabase dbParts = new DBHelper(CONTEXT).getReadableDatabase();

                            Cursor cursorParts = null;

                            try {

                                // The template query has already run, so the builder is cleared
                                // and reused for the Parts lookup.
                                sSQL.setLength(0);
                                sSQL.append(" SELECT part_desc, tax_flag, est_price, Labor_Time ");
                                sSQL.append(" FROM Parts ");
                                sSQL.append(" WHERE part_id = "
                                        + Globals.addQuotes(cursor
                                        .getString(1)));

                                cursorParts = dbParts.rawQuery(sSQL.toString(),
                                        null);

                                // A template part with no matching Parts row is skipped, so it
                                // gets no Estimates row.
                                if (cursorParts.moveToFirst()) {

                                    String sQuantity;
                                    String sEstPrice;
                                    String sLaborTime;

                                    // Any quantity, price or labor time that Globals.isNumeric
                                    // rejects is stored as "0.00", e.g. a quantity of "abc"
                                    // becomes "0.00" while "2" is kept as is.
                                    if (!Globals.isNumeric(cursor
                                            .getString(cursor
                                                    .getColumnIndex("quantity")))) {
                                        sQuantity = "0.00";
                                    } else {
                                        sQuantity = cursor
                                                .getString(cursor
                                                        .getColumnIndex("quantity"));
                                    }

                                    if (!Globals.isNumeric(cursorParts
                                            .getString(cursorParts
                                                    .getColumnIndex("est_price")))) {
                                        sEstPrice = "0.00";
                                    } else {
                                        sEstPrice = cursorParts
                                                .getString(cursorParts
                                                        .getColumnIndex("est_price"));
                                    }

                                    if (!Globals.isNumeric(cursorParts
                                            .getString(cursorParts
                                                    .getColumnIndex("Labor_Time")))) {
                                        sLaborTime = "0.00";
                                    } else {
                                        sLaborTime = cursorParts
                                                .getString(cursorParts
                                                        .getColumnIndex("Labor_Time"));
                                    }

                                    // Each insert has its own handle and transaction, so a failure
                                    // on one part is logged and the loop carries on with the next.
                                    SQLiteDatabase dbInsert = new DBHelper(CONTEXT).getWritableDatabase();

                                    try {

                                        dbInsert.beginTransaction();

                                        ContentValues cv = new ContentValues();

                                        cv.put("work_order", sWorkOrder);
                                        cv.put("part_id",
                                                cursor.getString(cursor
                                                        .getColumnIndex("part_id")));
                                        cv.put(
                                                "tax_flag",
                                                cursorParts.getString(cursorParts
                                                        .getColumnIndex("tax_flag")));
                                        cv.put("quantity", sQuantity);
                                        cv.put("datetime_stamp", Globals.getCurrentDateTime(true, true));
                                        cv.put(
                                                "part_desc",
                                                cursorParts.getString(cursorParts
                                                        .getColumnIndex("part_desc")));
                                        cv.put("price", sEstPrice);
                                        cv.put("Labor_Time", sLaborTime);

                                        dbInsert.insert("Estimates", null, cv);

                                        dbInsert.setTransactionSuccessful();

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        if (dbInsert != null && dbInsert.isOpen()) {
                                            // If an exception skipped setTransactionSuccessful,
                                            // ending the transaction here rolls the insert back.
                                            if (dbInsert.inTransaction()) {
                                                dbInsert.endTransaction();
                                            }
                                            dbInsert.close();
                                        }
                                    }

                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                if (cursorParts != null
                                        && !cursorParts.isClosed()) {
                                    cursorParts.close();
                                }
                                if (dbParts != null && dbParts.isOpen()) {
                                    dbParts.close();
                                }
                            }

                            // Advancing here, outside the inner try, means the loop still moves on
                            // after a part fails.
                            cursor.moveToNext();
                        }
                    }
                } catch (Exception e) {
                    // Failures in the template query are logged only; the navigation below runs
                    // either way.
                    e.printStackTrace();
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                    if (db != null && db.isOpen()) {
                        db.close();
                    }
                }

                // When opened from "WODetail", this screen is replaced by EstimateList through
                // finish(); from anywhere else it simply returns to the previous screen.
                if (sFrom.equals("WODetail")) {
                    Intent i = new Intent(CONTEXT, EstimateList.class);
                    startActivity(i);
                    finish();
                } else {
                    onBackPressed();
                }

            }

        });

        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                onBackPressed();

            }

        });

        btnNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Next goes to EstimateList without inserting any template.
                Intent i = new Intent(CONTEXT, EstimateList.class);

                startActivity(i);

                finish();

            }

        });

    }
}
