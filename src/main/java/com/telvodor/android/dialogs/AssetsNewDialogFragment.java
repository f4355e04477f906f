package com.telvodor.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.telvodor.android.R;

/**
 * Shows the "message" argument with an OK button; AssetsNew uses it for its validation messages.
 */
public class AssetsNewDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setMessage(getArguments().getString("message"))
				.setPositiveButton(R.string.ok, null)
				.create();
	}
}
