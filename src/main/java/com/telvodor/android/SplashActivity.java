/*
 * Shows a full-screen splash with an animated logo and a version string. After two seconds it
 * loads the option flags from preferences into Globals and opens the work-order list. The launch
 * is posted on a Handler tied to the lifecycle: onResume schedules it and onPause cancels it, so
 * it fires only after the screen has stayed visible for the whole delay. setOptions also records
 * today's date as the selected date and sets the GPS flag and the internal folder path.
 */
package com.telvodor.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

public class SplashActivity extends HSActivity {

	private final Context CONTEXT = this;
	private ImageView ivMain, ivJoeHead;
	private TextView tvVersion;
	/**
	 * Delay in milliseconds before the work-order list opens.
	 */
	private static final int TIME = 2000;
	private final Handler handler = new Handler();
	private Runnable launcher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.splash_screen);

		ivMain = (ImageView) findViewById(R.id.Splash_Logo);
		ivJoeHead = (ImageView) findViewById(R.id.Splash_LogoHead);

		Animation ani = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.anim_alpha);
		
		ivJoeHead.startAnimation(ani);

		// Show version number
		tvVersion = (TextView) findViewById(R.id.Splash_Info);
		// The first six characters of APPVERSION are read as three two-digit numbers, and parseInt
		// drops leading zeros. A value starting "070809" gives 7, 8 and 9; with the build number
		// "05" parsed to 5, the label reads 7.8.9.5.
		int Y = Integer.parseInt(Globals.APPVERSION.substring(0, 2));
		int M = Integer.parseInt(Globals.APPVERSION.substring(2, 4));
		int D = Integer.parseInt(Globals.APPVERSION.substring(4, 6));
		int BUILDNUM = Integer.parseInt("05");
		String ver =  String.valueOf(Y) + "." +  String.valueOf(M) + "." +  String.valueOf(D) + "." +  String.valueOf(BUILDNUM);
		tvVersion.setText(ver);
		
		// Runs when the delay ends; the Handler is created with the activity, on the main thread,
		// so this runs on the UI thread.
		launcher = new Runnable() {
			@Override
			public void run() {
				// setOptions sets gOwner, after which validateData no longer reads the office's
				// download data or the current tech, so it runs first.
				Globals.validateData(SplashActivity.this);
				setOptions();
				Intent i = new Intent(SplashActivity.this,WOList.class);
				startActivity(i);
				// finish takes the splash off the back stack, so Back from the work-order list
				// does not return here; the fade replaces the default transition.
				finish();
				overridePendingTransition(R.anim.abc_fade_in,	R.anim.abc_fade_out);   
			}
		};

		new Handler().postDelayed(new Runnable() {	
			@Override
			public void run() {	
			}
		}, TIME);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume restarts the full two-second wait.
		handler.postDelayed(launcher, TIME);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cancels a pending launch, so leaving before the delay ends opens nothing; coming back
		// schedules it again.
		handler.removeCallbacks(launcher);
	}

	/**
	 * Thread that slides the logo in, waits one second, slides it out, and waits another second.
	 * Then, in finally, it creates a DBHelper, sets the options and opens the work-order list;
	 * exceptions during the animation are swallowed, so the launch step still runs.
	 */
	private class IntentLauncher extends Thread {

		/**
		 * Sleep for some time and then start new activity.
		 */
		@Override
		public void run() {

			try {

				ivMain = (ImageView) findViewById(R.id.Splash_Logo);

				Animation ani = AnimationUtils.loadAnimation(
						getApplicationContext(), R.anim.abc_slide_in_bottom);

				ivMain.startAnimation(ani);

				Thread.sleep(1000);

				ani = AnimationUtils.loadAnimation(getApplicationContext(),
						R.anim.abc_slide_out_bottom);

				ivMain.clearAnimation();

				ivMain.startAnimation(ani);

				Thread.sleep(1000);

			} catch (Exception e) {

			} finally {

				try {

					new DBHelper(CONTEXT);

					setOptions();

					Intent i = new Intent(CONTEXT, WOList.class);

					startActivity(i);

					finish();

				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}

	}

	/**
	 * Copies the saved options from the "Options" preferences into the static flags of Globals,
	 * which other screens read; ShoppingList, for example, checks gbPartOpt. All steps share one
	 * try, so an exception part way leaves the later globals at their earlier values.
	 */
	private void setOptions() {

		try {

			Globals.gOwner = Globals.getPreferenceString(this, "USER",
					"Options");

			Globals.gbSingle = Globals.getPreferenceBoolean(this, "SINGLETECH",
					"Options");
			Globals.gbSingleDriveOnly = Globals.getPreferenceBoolean(this,
					"SINGLETECHDRIVEONLY", "Options");

			Globals.gbPartOpt = Globals.getPreferenceBoolean(this, "PARTID",
					"Options");

			Globals.gbServiceOpt = Globals.getPreferenceBoolean(this,
					"SERVICEID", "Options");

			Globals.gbIncompleteSig = Globals.getPreferenceBoolean(this,
					"INCOMPLETESIG", "Options");

			Globals.gbRemarksOpt = Globals.getPreferenceBoolean(this,
					"REMARKSOPT", "Options");

			Globals.gbOverrideTax = Globals.getPreferenceBoolean(this,
					"OVERRIDETAX", "Options");

			Globals.gbSurveyGrid = Globals.getPreferenceBoolean(this,
					"SURVEYGRID", "Options");

			Globals.gbRestock = Globals.getPreferenceBoolean(this, "RESTOCK",
					"Options");

			Globals.gbHideSigScreen = Globals.getPreferenceBoolean(this,
					"HIDESIGSCREEN", "Options");
			
			Globals.gbSigRequired = Globals.getPreferenceBoolean(this,
					"SIGREQUIRED", "Options");

			Globals.gbPrintTimes = Globals.getPreferenceBoolean(this,
					"PRINTTIMES", "Options");

			Globals.gbPrintCrew = Globals.getPreferenceBoolean(this,
					"PRINTCREW", "Options");

			Globals.gbPrintAssess = Globals.getPreferenceBoolean(this,
					"PRINTASSESS", "Options");

			Globals.gbUseGPS = Globals.getPreferenceBoolean(this, "USEGPS",
					"Options");

			Globals.gbRoutesStartNow = Globals.getPreferenceBoolean(this,
					"ROUTESSTARTNOW", "Options");
			
			Globals.gbDoNotShowAddressOnWOList = Globals.getPreferenceBoolean(this,
					"DONOTSHOWADDRESSONWOLIST", "Options");

			// Splits the current date string on "-" and passes its first three parts to parseDate
			// as integers. The resulting time in milliseconds is saved as G_SELECTED_DATE, so the
			// selected date starts at today.
			String[] sDate = Globals.getCurrentDateTime(false, false)
					.split("-", -1);

			Globals.setPreferenceLong(this, "G_SELECTED_DATE", Globals
					.parseDate(Integer.parseInt(sDate[0]),
							Integer.parseInt(sDate[1]),
							Integer.parseInt(sDate[2])).getTime(),
					"CurrentWorkOrder");

			Globals.gbHasGPS = CONTEXT.getPackageManager().hasSystemFeature(
					"android.hardware.location.gps");

			// Path under the app's private files directory, ending in a slash so file names can be
			// appended.
			Globals.INTERNAL_DIRECTORY = CONTEXT.getFilesDir()
					.getAbsolutePath() + "/Contact Folders/";

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
