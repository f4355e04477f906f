package com.telvodor.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * A list row's check box that takes no touch or focus, so the tap reaches the ListView. It shows
 * the row's activated state, which a multiple-choice ListView sets on checked rows.
 */
public class UncheckableCheckBox extends CheckBox {

	public UncheckableCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(false);
		setFocusable(false);
		setFocusableInTouchMode(false);
	}

	@Override
	public void setActivated(boolean activated) {
		super.setActivated(activated);
		setChecked(activated);
	}
}
