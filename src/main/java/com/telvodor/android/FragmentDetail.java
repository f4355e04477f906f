/*
 * Shows one message from a Bundle (id, sender, date, text and a dual-pane flag) in the
 * view_messages layout. newInstance stores the bundle as the fragment's arguments. onCreateView
 * finds the views and fills them through setMessage before it reads mDualPane, so the flag comes
 * from the bundle. Outside dual-pane mode an OK/Delete bar is shown. Delete asks for confirmation,
 * then removes the matching row from the message table and goes back.
 */
package com.telvodor.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class FragmentDetail extends Fragment {

    private final String from = "";
    private final String date = "";
    private final String message = "";
    /**
     * Set from the bundle's "id"; the delete statement matches MsgCount against it.
     */
    private String id = "";
    private TextView tvFrom, tvDate;
    private EditText etMessage;
    private LinearLayout llButtonBar;
    private Button btnOK, btnDelete;
    /**
     * Starts false and is replaced by the bundle's "mDualPane" in setMessage before onCreateView
     * checks it.
     */
    private boolean mDualPane = false;

    /**
     * Callers pass the message Bundle, which becomes the arguments that onCreateView later reads.
     */
    public static FragmentDetail newInstance(Bundle message) {

        FragmentDetail f = new FragmentDetail();

        f.setArguments(message);

        return f;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.view_messages, null);

        tvFrom = (TextView)view.findViewById(R.id.ViewMessages_from);
        tvDate = (TextView)view.findViewById(R.id.ViewMessages_date);
        etMessage = (EditText) view.findViewById(R.id.ViewMessages_message);
        llButtonBar = (LinearLayout) view.findViewById(R.id.ViewMessages_ButtonBar);
        btnOK = (Button) view.findViewById(R.id.ViewMessages_btnOK);
        btnDelete = (Button) view.findViewById(R.id.ViewMessages_btnDelete);

        // Must run after the findViewById calls, because it writes into those views, and before
        // the dual-pane check, which depends on the flag it sets.
        setMessage(getArguments());

        if (!mDualPane) {

            llButtonBar.setVisibility(View.VISIBLE);

            btnOK.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    getActivity().onBackPressed();

                }

            });

            btnDelete.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    new AlertDialog.Builder(getActivity())
                            .setTitle("Warning!")
                            .setMessage(
                                    "This will permanently delete this message.  Do you want to continue?")
                            .setPositiveButton(R.string.yes,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {

                                            SQLiteDatabase db = new DBHelper(
                                                    getActivity())
                                                    .getWritableDatabase();

                                            try {

                                                // The id text is placed into the WHERE clause as is,
                                                // e.g. "42" gives "DELETE FROM message WHERE
                                                // MsgCount = 42;".
                                                db.execSQL("DELETE FROM message WHERE MsgCount = "
                                                        + id + ";");

                                            } catch (Exception e) {

                                                e.printStackTrace();
                                                Toast.makeText(getActivity(),
                                                        "The message could not be deleted.",
                                                        Toast.LENGTH_LONG).show();

                                            } finally {

                                                // Closing and going back happen in finally, so the
                                                // screen is left whether or not the delete worked;
                                                // on failure the toast is shown first.
                                                if (db != null && db.isOpen()) {

                                                    db.close();

                                                }

                                                getActivity().onBackPressed();

                                            }

                                        }

                                    }).setNegativeButton(R.string.no, null)
                            .show();

                }

            });

        } else {

            // In dual-pane mode there is no OK or Delete bar, so this fragment offers no way to
            // delete.
            llButtonBar.setVisibility(View.GONE);

        }

        return view;

    }

    /**
     * Public, but it writes directly to the view fields, so it only works after onCreateView has
     * assigned them.
     */
    public void setMessage(Bundle message) {

        id = message.getString("id");
        tvFrom.setText(message.getString("sender"));
        tvDate.setText(message.getString("date"));
        etMessage.setText(message.getString("message"));

        mDualPane = message.getBoolean("mDualPane");

    }

}
