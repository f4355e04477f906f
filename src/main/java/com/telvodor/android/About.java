/*
 * Shows an about screen that turns the six-digit version code into numbers, builds a multi-line
 * info text and shows a tappable web link, with the action bar's up arrow on. Views are bound by
 * setupViews before any text is set.
 */
package com.telvodor.android;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

public class About extends HSActivityActionBar {
	private ActionBar actionBar;
	TextView tvInfo;
	TextView tvLink;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.about);
		setTitle("About Fieldline");
		setupViews();

		// Version string is two digits each for major, minor and release
		int major = Integer.parseInt(Globals.APPVERSION.substring(0, 2));
		// For a code starting "010203" this gives major 1, minor 2 and release 3, since parseInt
		// drops leading zeros.
		int minor = Integer.parseInt(Globals.APPVERSION.substring(2, 4));
		int rel = Integer.parseInt(Globals.APPVERSION.substring(4, 6));
		// Revision is a fixed value, not read from the version code.
		int rev = Integer.parseInt("05");

		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		String version = "Version: " + major + "." + minor + "\n";
		String release = "Release: " + rel + "\n";
		String revision = "Revision: " + rev + "\n";
		String addresses = "Copyright 2010 All Rights Reserved\n" +
				"100 Example Ave. Suite 100\n" +
				"Springfield, ST 00000\n" +
				"(555) 010 - 0100   (555) 010 - 0199\n";
		tvInfo.setText(version + release + revision + addresses);
		String linkText = "<a href=\"http://www.fieldline-software.example\">www.FieldlineSoftware.example</a>";
		// fromHtml turns the anchor into a link span, and the movement method set next makes
		// tapping it open the address.
		tvLink.setText(Html.fromHtml(linkText));
		tvLink.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Must run after setContentView, since findViewById looks up the views in the layout that was
	 * just set.
	 */
	private void setupViews() {
		tvInfo = (TextView) findViewById(R.id.About_Info);
		tvLink = (TextView) findViewById(R.id.About_Link);
	}




}
