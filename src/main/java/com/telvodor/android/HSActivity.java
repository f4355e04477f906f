/*
 * Base activity that gives subclasses shared record identifiers and dialog flags as public fields,
 * plus a helper that takes a file extension from a name.
 */
package com.telvodor.android;

import android.app.Activity;
import android.content.Intent;

public class HSActivity extends Activity {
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
			// Takes the text after the last dot and cuts it at the first comma, so "pic.jpg,2"
			// gives "jpg" and "a.tar.gz" gives "gz"; a name with no dot, or a null name caught
			// below, gives "".
			iDotPosition = aFileName.lastIndexOf(".");

			if(iDotPosition != -1) {
				s = aFileName.substring(iDotPosition + 1, aFileName.length());
				
				// Cut the extension off at the first comma
				if(s.contains(",") == true) {
					s = s.substring(0, s.indexOf(","));
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}

		return s;
	}
	
	public Object onRetainCustomNonConfigurationInstance() {
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override public void startActivity(Intent intent) {
		super.startActivity(intent);
	}
	
	@Override public void finish() {
		super.finish();
	}
}
