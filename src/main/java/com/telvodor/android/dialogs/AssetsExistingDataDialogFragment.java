package com.telvodor.android.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.telvodor.android.R;

/**
 * Asks whether to go on with the asset change although data is already stored for the asset on
 * this work order (the "message" argument). Yes and No go to the activity, which must implement
 * AssetsExistingDataDialogFragmentListener.
 */
public class AssetsExistingDataDialogFragment extends DialogFragment {

	public interface AssetsExistingDataDialogFragmentListener {
		public void onAssetsExistingDataDialogYes();

		public void onAssetsExistingDataDialogNo();
	}

	private AssetsExistingDataDialogFragmentListener mListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mListener = (AssetsExistingDataDialogFragmentListener) activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setMessage(getArguments().getString("message"))
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mListener.onAssetsExistingDataDialogYes();
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mListener.onAssetsExistingDataDialogNo();
					}
				})
				.create();
	}
}
