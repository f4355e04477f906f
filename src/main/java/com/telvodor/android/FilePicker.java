/*
 * Shows the files in a per-customer folder and opens a tapped file in a viewer app. getPreferences
 * must run before setupViews, because the folder path is built from sCustID. If the external
 * folder exists, its files are listed and opened through file URIs. Otherwise the internal folder
 * is listed, and its files are opened through the FileProvider content URI. In both branches each
 * row shows the file's title from contact_files next to its name, and the MIME type is taken from
 * the file extension.
 */
package com.telvodor.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class FilePicker extends HSActivity {

    /**
     * Holds the activity so the anonymous adapters and listeners can use it as a Context.
     */
    private final Context CONTEXT = this;

    private ListView lvList;
    private Button btnClose;

    private void getExtras(Intent i) {

    }

    private void getPreferences() {

        // Read from the CUST_ID preferences under "CurrentWorkOrder"; it is appended straight to
        // both directory paths.
        sCustID = Globals.getPreferenceString(CONTEXT, "CUST_ID", "CurrentWorkOrder");

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_picker);

        getExtras(getIntent());

        getPreferences();

        setupViews();

    }

    private void setupViews() {

        lvList = (ListView) findViewById(R.id.FilePicker_lvList);
        btnClose = (Button) findViewById(R.id.FilePicker_btnClose);

        // The directory string and customer id are joined with no separator, so any separator must
        // already end the directory string.
        File filePath = new File(Globals.EXTERNAL_DIRECTORY + sCustID);

        ArrayList<HashMap<String, String>> aFileList = new ArrayList<HashMap<String, String>>();

        // Only the existence of the external folder picks the branch; if it is missing, the
        // internal folder is used even if that folder does not exist either.
        if (filePath.exists()) {

            // list() returns null when the path is not a readable directory; in that case no
            // adapter or click listener is set and the list stays empty.
            String[] sFiles = filePath.list();

            if (sFiles != null) {

                for (int i = 0; i < sFiles.length; i++) {

                    HashMap<String, String> map = new HashMap<String, String>();

                    // One database lookup per file; a found title gets three trailing spaces to
                    // separate it from the name, and a missing title becomes "".
                    String title = Globals.getSingleValueString(" SELECT title FROM contact_files WHERE file_name = " + Globals.addQuotes(sFiles[i]) + "; ");

                    if (title != null && !title.isEmpty()) {
                        title += "   ";
                    } else {
                        title = "";
                    }

                    map.put("Title", title);
                    map.put("Name", sFiles[i]);
                    aFileList.add(map);

                }

                // Each row's "Title" and "Name" map entries fill the row's two text views.
                SimpleAdapter aa = new SimpleAdapter(CONTEXT, aFileList, R.layout.file_picker_fragment,
                        new String[]{"Title", "Name"}, new int[]{R.id.FilePickerFragment_tvTitle,
                        R.id.FilePickerFragment_tvName});

                lvList.setAdapter(aa);
                lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    public void onItemClick(AdapterView<?> parent, final View view,
                                            int position, long id) {

                        // The row item is the HashMap; its "Name" entry is the file name.
                        // Splitting on "~" keeps only the text before the first tilde.
                        String[] sFileName = ((HashMap<String, String>) parent.getItemAtPosition(position)).get("Name").split("[~]");

                        // Removes any "{Name=" text and then cuts at ", Title=", so a map-style
                        // string such as "{Name=a.pdf, Title=x}" reduces to "a.pdf"; a plain name
                        // like "a.pdf" passes through unchanged.
                        String tempFileName = sFileName[0].replace("{Name=", "");

                        if (tempFileName.contains(", Title=")) {
                            tempFileName = tempFileName.substring(0, tempFileName.indexOf(", Title="));
                        }

                        // Resolves the name inside the same external customer folder that was
                        // listed.
                        File sFile = new File(Globals.EXTERNAL_DIRECTORY + sCustID, tempFileName);

                        // The extension comes from the name before the ", Title=" cut.
                        String sExtension = getFileExtension(sFileName[0].replace("{Name=", ""));

                        String sMimeType;
                        MimeTypeMap mtm = MimeTypeMap.getSingleton();
                        sMimeType = Globals.ifNullMakeEmpty(mtm.getMimeTypeFromExtension(sExtension));

                        if (Globals.isNullOrEmpty(sMimeType)) {
                            sMimeType = "*/*";
                        }

                        // Intent that opens the file in a viewer app
                        Intent intent = new Intent();

                        // Sets the type of action for the intent
                        intent.setAction(Intent.ACTION_VIEW);

                        // External files are handed to the viewer as a file Uri built from the
                        // resolved path.
                        intent.setDataAndType(Uri.fromFile(sFile), sMimeType);

                        startActivity(intent);

                    }

                });
            }
        } else {

            // The fallback lists the internal customer folder with the same row layout and title
            // lookup as the external branch.
            File internalPath = new File(Globals.INTERNAL_DIRECTORY + sCustID);

            String[] sFiles = internalPath.list();

            if (sFiles != null) {

                for (int i = 0; i < sFiles.length; i++) {

                    HashMap<String, String> map = new HashMap<String, String>();

                    String title = Globals.getSingleValueString(" SELECT title FROM contact_files WHERE file_name = " + Globals.addQuotes(sFiles[i]) + "; ");

                    if (title != null && !title.isEmpty()) {
                        title += "   ";
                    } else {
                        title = "";
                    }

                    map.put("Title", title);
                    map.put("Name", sFiles[i]);
                    aFileList.add(map);

                }

                SimpleAdapter aa = new SimpleAdapter(CONTEXT, aFileList, R.layout.file_picker_fragment,
                        new String[]{"Title", "Name"}, new int[]{R.id.FilePickerFragment_tvTitle,
                        R.id.FilePickerFragment_tvName});

                lvList.setAdapter(aa);
                lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    public void onItemClick(AdapterView<?> parent, final View view,
                                            int position, long id) {

                        // Parses the tapped row's name exactly as the external branch does.
                        String[] sFileName = ((HashMap<String, String>) parent.getItemAtPosition(position)).get("Name").split("[~]");

                        String tempFileName = sFileName[0].replace("{Name=", "");

                        if (tempFileName.contains(", Title=")) {
                            tempFileName = tempFileName.substring(0, tempFileName.indexOf(", Title="));
                        }

                        new File(Globals.EXTERNAL_DIRECTORY + sCustID, tempFileName);

                        // Uses the same extension and MIME fallback as the external branch.
                        String sExtension = getFileExtension(sFileName[0].replace("{Name=", ""));

                        String sMimeType;
                        MimeTypeMap mtm = MimeTypeMap.getSingleton();
                        sMimeType = Globals.ifNullMakeEmpty(mtm.getMimeTypeFromExtension(sExtension));

                        if (Globals.isNullOrEmpty(sMimeType)) {
                            sMimeType = "*/*";
                        }

                        // Intent that opens the file in a viewer app
                        Intent intent = new Intent();

                        // Sets the type of action for the intent
                        intent.setAction(Intent.ACTION_VIEW);

                        // Internal files are served through the app's content provider
                        intent.setDataAndType(Uri.parse(FileProvider.CONTENT_URI + sCustID + "/" + tempFileName), sMimeType);

                        // Nothing catches a missing viewer here or in the external branch, so it
                        // surfaces from startActivity.
                        startActivity(intent);

                    }

                });
            }

        }

        // Close returns to the previous screen.
        btnClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                onBackPressed();

            }

        });

    }
}
