/*
 * Base for action-bar activities, with the same public identifier and dialog fields, a
 * file-extension helper and lifecycle overrides that only pass through.
 */
package com.telvodor.android;

import android.content.Intent;
import android.support.v7.app.ActionBarActivity;

public class HSActivityActionBar extends ActionBarActivity {
	public String sCustID;
	public String sAssetID;
	public String sServiceID;
	public String sWorkOrder;
	public String sDateTimeScheduled;
	public boolean bAnswer;
	public boolean bShowingDialog;
	
	public String getFileExtension(String aFileName) {
		//Dim.	
		int iDotPosition;
		String s = "";

		try {
			// Returns everything after the last dot with no comma trimming, so "pic.jpg,2" gives
			// "jpg,2"; a name with no dot, or a null name, gives "".
			iDotPosition = aFileName.lastIndexOf(".");

			if(iDotPosition != -1) {
				s = aFileName.substring(iDotPosition + 1, aFileName.length());
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}

		return s;
	}

	@Override public Object onRetainCustomNonConfigurationInstance() {
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override public void startActivity(Intent intent) {
		super.startActivity(intent);
	}
	
	@Override public void finish() {
		super.finish();
	}
}
