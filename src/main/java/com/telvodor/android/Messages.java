package com.telvodor.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;

/**
 * Hosts FragmentList. In landscape the selected message shows beside the list in the
 * Messages_fragDetail frame, and Messages_btnDelete deletes it; in portrait a tap opens
 * ViewMessages, which has its own Delete.
 */
public class Messages extends HSFragmentActivity {
	private final Context CONTEXT = this;
	private FragmentList fragmentList;
	private Button btnDelete;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messages_host);
		setTitle(getString(R.string.messagesTitle));

		Globals.validateData(CONTEXT);

		fragmentList = (FragmentList) getSupportFragmentManager().findFragmentById(R.id.Messages_fragList);
		btnDelete = (Button) findViewById(R.id.Messages_btnDelete);

		btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// FragmentList keeps the MsgCount of the selected row in id.
				if (Globals.isNullOrEmpty(fragmentList.id)) {
					return;
				}
				new AlertDialog.Builder(CONTEXT)
				.setTitle("Warning!")
				.setMessage("This will permanently delete this message.  Do you want to continue?")
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteMessage();
					}
				})
				.setNegativeButton(R.string.no, null)
				.show();
			}
		});
	}

	/**
	 * Deletes the selected message, refreshes the list and empties the detail frame until the next
	 * tap.
	 */
	private void deleteMessage() {
		try {
			HindSite.getDatabase().delete("message", "MsgCount = ?", new String[] { fragmentList.id });
			fragmentList.id = "";
			fragmentList.notifyDataSetChanged();

			Fragment details = getSupportFragmentManager().findFragmentById(R.id.Messages_fragDetail);
			if (details != null) {
				getSupportFragmentManager().beginTransaction().remove(details).commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
