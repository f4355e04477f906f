/*
 * Hosts a FragmentDetail in portrait, given the launching intent's extras, and offers a confirmed
 * delete of a message row. In landscape the activity finishes at once. A retained SaveSettings
 * object carries the delete-confirmation dialog across configuration changes: it is dismissed when
 * the old instance hands it over and shown again in the new onCreate.
 */
package com.telvodor.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class ViewMessages extends HSFragmentActivity {
    private final Context        CONTEXT        = this;
    private Button                btnOK;
    private Button                btnDelete;
    private String                sID;
    private SaveSettings        saveSettings    = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // In landscape the activity closes immediately and no fragment or settings are set up.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            finish();
        } else {
            setTitle("Messages");
            
            Globals.validateData(CONTEXT);
            
            // The fragment is added only on first creation; after a recreation the fragment
            // manager restores it, and adding it again would give a duplicate.
            if (savedInstanceState == null) {
                FragmentDetail details = new FragmentDetail();
                details.setArguments(getIntent().getExtras());
                getSupportFragmentManager().beginTransaction().add(android.R.id.content, details).commit();
            }
            
            // A non-null result means this is a recreation, and a pending delete dialog is shown
            // again.
            saveSettings = (SaveSettings) getLastCustomNonConfigurationInstance();
            if (saveSettings != null) {
                if (saveSettings.adDelete != null) {
                    saveSettings.adDelete.show();
                }
            } else {
                saveSettings = new SaveSettings();
            }
        }
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // A showing dialog is dismissed so it is not left attached to the window being torn down;
        // onCreate shows the same dialog again.
        if ((saveSettings.adDelete != null) && (saveSettings.adDelete.isShowing())) {
            saveSettings.adDelete.dismiss();
        }
        return saveSettings;
    }
    
    private void setupViews() {
        btnOK        = (Button) findViewById(R.id.ViewMessages_btnOK);
        btnDelete    = (Button) findViewById(R.id.ViewMessages_btnDelete);
        
        btnOK.setVisibility(View.VISIBLE);
        btnDelete.setVisibility(View.VISIBLE);
        
        btnOK.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        btnDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveSettings.adDelete = new AlertDialog.Builder(CONTEXT)
                    .setTitle("Warning!")
                    .setMessage("This will permanently delete this message.  Do you want to continue?")
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens its own writable database just for this delete, and closes it
                            // in the finally block.
                            SQLiteDatabase db = new DBHelper(CONTEXT).getWritableDatabase();
                            try {
                                // Deletes the message row whose MsgCount equals sID.
                                db.execSQL("DELETE FROM message WHERE MsgCount = " + sID + ";");
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                if (db != null && db.isOpen()) {
                                    db.close();
                                }
                                finish();
                            }
                        }
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
            }
        });
    }
    
    private class SaveSettings {
        /**
         * Kept here rather than in the activity so the dialog reference survives a configuration
         * change.
         */
        private AlertDialog  adDelete    = null;

        public SaveSettings() {}
    }
}
