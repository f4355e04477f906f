/*
 * Action-bar base activity that only carries five public identifier strings for subclasses.
 */
package com.telvodor.android;

import android.support.v7.app.ActionBarActivity;

public class HSFragmentActivity extends ActionBarActivity {
	public String sCustID;
	public String sAssetID;
	public String sServiceID;
	public String sWorkOrder;
	public String sDateTimeScheduled;
}
