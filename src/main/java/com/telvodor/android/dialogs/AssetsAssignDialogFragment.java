/*
 * Builds a two-button alert whose text comes from the fragment's arguments and forwards each press
 * to the hosting activity through the listener stored in onAttach. onAttach must run before any
 * button is tapped, because both click handlers call that field.
 */
package com.telvodor.android.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.telvodor.android.R;

/**
 * Asks whether to assign the chosen asset to the work order (the "message" argument). Yes and No
 * go to the activity, which must implement AssetsAssignDialogFragmentListener.
 */
public class AssetsAssignDialogFragment extends DialogFragment {

	public interface AssetsAssignDialogFragmentListener {
		public void onAssetsAssignedDialogYes();

		public void onAssetsAssignedDialogNo();
	}

	private AssetsAssignDialogFragmentListener mListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the activity does not implement the listener, so a
		// wrong host fails as soon as the dialog attaches.
		mListener = (AssetsAssignDialogFragmentListener) activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The fragment must be created with an arguments Bundle; without one getArguments()
		// returns null and building the dialog fails.
		return new AlertDialog.Builder(getActivity())
				.setMessage(getArguments().getString("message"))
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mListener.onAssetsAssignedDialogYes();
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mListener.onAssetsAssignedDialogNo();
					}
				})
				.create();
	}
}
