/*
 * Shows the options screen, fills the technician ID and each checkbox from the shared Globals
 * fields, and on OK copies them back into Globals and writes them to the "Options" preference
 * store. setupViews runs once from onCreate to bind views and listeners, and saveSettings is
 * called only from the OK button handler. The HST and print-in-French boxes are shown only when
 * Globals.gsTaxFlag equals "C"; otherwise both are hidden and forced to false. Turning on
 * full-size picture sync asks for confirmation. Saving with GPS wanted while the device's GPS
 * provider is off offers the location settings screen before closing.
 */
package com.telvodor.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

public class OptionsActivity extends HSActivityActionBar {
	private final OptionsActivity CONTEXT = this;
	private EditText txtTechID;
	/**
	 * Each box except cbUseHST and cbPrintInFrench mirrors one Globals boolean, read in setupViews
	 * and written back in saveSettings; those two exist only as preferences.
	 */
	private CheckBox cbSingleTech, cbPartID, cbServiceID, cbPrintTimes, cbHideSignature, cbSignatureRequired, cbSignatureIncomplete,
	                 cbRemarkAdminTimes, cbTaxOnOverride, cbAssessmentGrid,
	                 cbDoNotShowCrewLines, cbDoNotPrintAssessment, cbRestock, cbUseAddress, cbUseGPS,
	                 cbUseHST, cbPrintInFrench, cbSendEmptyRoute, cbRoutesStartNow,
	                 cbDoNotShowAddressOnWOList, cbSyncFullSizePics, cbDoNotShowPunchList;

	private Button btnOK;
	private ActionBar actionBar;

	//******************************************************************************************************************************************************
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.options);

		// Runs before setupViews, which reads Globals fields to fill the views.
		Globals.validateData(CONTEXT);

		setupViews();
	}

	//******************************************************************************************************************************************************
	private void saveSettings() {
		// Copies the screen into Globals first and then into preferences. An exception partway
		// through is only printed, so any values already assigned stay changed and the rest are
		// skipped.
		try {
			// The trimmed text is shared by gOwner and fCurrentTech, so "  T1 " becomes "T1" in
			// both.
			Globals.gOwner = txtTechID.getText().toString().trim();
			Globals.fCurrentTech = Globals.gOwner;
			
			// Saves settings that require no processing
            Globals.setPreferenceString(this, "CurrentTech", Globals.fCurrentTech, "Options");
			// Each flag takes its box's state unchanged, with no inversion, including the boxes
			// whose names say "do not".
			Globals.gbSingle = cbSingleTech.isChecked();
			Globals.gbPartOpt = cbPartID.isChecked();
			Globals.gbServiceOpt = cbServiceID.isChecked();
			Globals.gbPrintTimes = cbPrintTimes.isChecked();
			Globals.gbHideSigScreen = cbHideSignature.isChecked();
			Globals.gbSigRequired = cbSignatureRequired.isChecked();
			Globals.gbIncompleteSig = cbSignatureIncomplete.isChecked();
			Globals.gbRemarksOpt = cbRemarkAdminTimes.isChecked();
			Globals.gbOverrideTax = cbTaxOnOverride.isChecked();
			Globals.gbSurveyGrid = cbAssessmentGrid.isChecked();
			Globals.gbRestock = cbRestock.isChecked();
			Globals.gbUseAddress = cbUseAddress.isChecked();
			Globals.gbUseGPS = cbUseGPS.isChecked();
			Globals.gbPrintCrew = cbDoNotShowCrewLines.isChecked();
			Globals.gbPrintAssess = cbDoNotPrintAssessment.isChecked();
			Globals.gbSendEmptyRoute = cbSendEmptyRoute.isChecked();
			Globals.gbRoutesStartNow = cbRoutesStartNow.isChecked();
			Globals.gbDoNotShowAddressOnWOList = cbDoNotShowAddressOnWOList.isChecked();
			Globals.gbSyncFullSizePics = cbSyncFullSizePics.isChecked();
			Globals.gbDoNotShowPunchList = cbDoNotShowPunchList.isChecked();

			
			// Write settings to the preferences
            Globals.setPreferenceString(this, "USER",txtTechID.getText().toString(), "Options");
            Globals.setPreferenceBoolean(this, "SINGLETECH", cbSingleTech.isChecked(), "Options");
            Globals.setPreferenceBoolean(this, "PARTID", cbPartID.isChecked(), "Options");
            Globals.setPreferenceBoolean(this, "SERVICEID", cbServiceID.isChecked(), "Options");
            Globals.setPreferenceBoolean(this, "INCOMPLETESIG", cbSignatureIncomplete.isChecked(), "Options");
            Globals.setPreferenceBoolean(this, "REMARKSOPT", cbRemarkAdminTimes.isChecked(), "Options");
            Globals.setPreferenceBoolean(this, "OVERRIDETAX", cbTaxOnOverride.isChecked(), "Options");
            Globals.setPreferenceBoolean(this, "SURVEYGRID", cbAssessmentGrid.isChecked(), "Options");
            Globals.setPreferenceBoolean(this, "RESTOCK", cbRestock.isChecked(), "Options");
            
            Globals.setPreferenceBoolean(this, "HIDESIGSCREEN", cbHideSignature.isChecked(), "Options");
            Globals.setPreferenceBoolean(this, "SIGREQUIRED", cbSignatureRequired.isChecked(), "Options");
            Globals.setPreferenceBoolean(this, "PRINTTIMES", cbPrintTimes.isChecked(), "Options");
            Globals.setPreferenceBoolean(this, "USEADDRESS", cbUseAddress.isChecked(), "Options");
            Globals.setPreferenceBoolean(this, "USEGPS", cbUseGPS.isChecked(), "Options");
            Globals.setPreferenceBoolean(this, "PRINTCREW", cbDoNotShowCrewLines.isChecked(), "Options");
            Globals.setPreferenceBoolean(this, "PRINTASSESS", cbDoNotPrintAssessment.isChecked(), "Options");
            Globals.setPreferenceBoolean(this, "SEND_EMPTY_ROUTE", cbSendEmptyRoute.isChecked(), "Options");
            Globals.setPreferenceBoolean(this, "ROUTESSTARTNOW", cbRoutesStartNow.isChecked(), "Options");
            Globals.setPreferenceBoolean(this, "DONOTSHOWADDRESSONWOLIST", cbDoNotShowAddressOnWOList.isChecked(), "Options");
            Globals.setPreferenceBoolean(this, "SYNCFULLSIZEPICS", cbSyncFullSizePics.isChecked(), "Options");
            Globals.setPreferenceBoolean(this, "DONOTSHOWPUNCHLIST", cbDoNotShowPunchList.isChecked(), "Options");

            // The visibility set in setupViews decides what is stored. A hidden box's checked
            // state is ignored and false is written, so USE_HST can only be true when the tax flag
            // showed the box.
            if (cbUseHST.getVisibility() == View.VISIBLE) {
                Globals.setPreferenceBoolean(this, "USE_HST", cbUseHST.isChecked(), "Options");
            } else {
                Globals.setPreferenceBoolean(this, "USE_HST", false, "Options");
            }
            
            // This follows the same visibility rule as USE_HST.
            if (cbPrintInFrench.getVisibility() == View.VISIBLE) {
                Globals.setPreferenceBoolean(this, "PRINT_IN_FRENCH", cbPrintInFrench.isChecked(), "Options");
            } else {
                Globals.setPreferenceBoolean(this, "PRINT_IN_FRENCH", false, "Options");
            }
        } catch(Exception e) {
            // The exception is swallowed, so the OK handler still goes on to the GPS check and
            // finish.
            e.printStackTrace();
        }
	}

	//******************************************************************************************************************************************************
	private void setupViews() {
		// All binding shares one try block. An exception here stops the views after it from being
		// bound, including btnOK and its listener.
		try {
			// Find our views in the layout file
			txtTechID = (EditText) findViewById(R.id.Options_TechID);
			// Each box starts from the in-memory Globals value rather than reading preferences
			// directly.
			txtTechID.setText(Globals.gOwner);

			cbSingleTech = (CheckBox) findViewById(R.id.Options_SingleTech);
			cbSingleTech.setChecked(Globals.gbSingle);

			cbPartID = (CheckBox) findViewById(R.id.Options_ShowPartID);
			cbPartID.setChecked(Globals.gbPartOpt);

			cbServiceID = (CheckBox) findViewById(R.id.Options_ShowServiceID);
			cbServiceID.setChecked(Globals.gbServiceOpt);

			cbPrintTimes = (CheckBox) findViewById(R.id.Options_PrintTimes);
			cbPrintTimes.setChecked(Globals.gbPrintTimes);

			cbHideSignature = (CheckBox) findViewById(R.id.Options_HideSignature);
			cbHideSignature.setChecked(Globals.gbHideSigScreen);

			cbSignatureRequired = (CheckBox) findViewById(R.id.Options_SignatureRequired);
			cbSignatureRequired.setChecked(Globals.gbSigRequired);

			cbSignatureIncomplete = (CheckBox) findViewById(R.id.Options_SignatureIncomplete);
			cbSignatureIncomplete.setChecked(Globals.gbIncompleteSig);

			cbRemarkAdminTimes = (CheckBox) findViewById(R.id.Options_RemarkAdminTimes);
			cbRemarkAdminTimes.setChecked(Globals.gbRemarksOpt);

			cbTaxOnOverride = (CheckBox) findViewById(R.id.Options_TaxOnOverride);
			cbTaxOnOverride.setChecked(Globals.gbOverrideTax);

			cbAssessmentGrid = (CheckBox) findViewById(R.id.Options_AssessmentGrid);
			cbAssessmentGrid.setChecked(Globals.gbSurveyGrid);

			cbRestock = (CheckBox) findViewById(R.id.Options_Restock);
			cbRestock.setChecked(Globals.gbRestock);

			cbUseAddress = (CheckBox) findViewById(R.id.Options_UseAddress);
			cbUseAddress.setChecked(Globals.gbUseAddress);
			
			cbUseGPS = (CheckBox) findViewById(R.id.Options_UseGPS);
			cbUseGPS.setChecked(Globals.gbUseGPS);

			cbDoNotShowCrewLines = (CheckBox) findViewById(R.id.Options_CrewLines);
			cbDoNotShowCrewLines.setChecked(Globals.gbPrintCrew);

			cbDoNotPrintAssessment = (CheckBox) findViewById(R.id.Options_PrintAssessment);
			cbDoNotPrintAssessment.setChecked(Globals.gbPrintAssess);

			cbSendEmptyRoute = (CheckBox) findViewById(R.id.Options_SendEmptyRoute);
			cbSendEmptyRoute.setChecked(Globals.gbSendEmptyRoute);

			cbRoutesStartNow = (CheckBox) findViewById(R.id.Options_RouteStartNow);
			cbRoutesStartNow.setChecked(Globals.gbRoutesStartNow);

			// These two have no Globals field. Their checked state comes from preferences below,
			// and only when they are shown.
			cbUseHST = (CheckBox) findViewById(R.id.Options_UseHST);
			cbPrintInFrench = (CheckBox) findViewById(R.id.Options_PrintInFrench);

			cbDoNotShowAddressOnWOList = (CheckBox) findViewById(R.id.Options_showAddress);
			cbDoNotShowAddressOnWOList.setChecked(Globals.gbDoNotShowAddressOnWOList);

			cbSyncFullSizePics = (CheckBox) findViewById(R.id.Options_SyncFullSizePics);
			cbSyncFullSizePics.setChecked(Globals.gbSyncFullSizePics);

			cbDoNotShowPunchList = (CheckBox) findViewById(R.id.Options_DoNotShowPunchList);
			cbDoNotShowPunchList.setChecked(Globals.gbDoNotShowPunchList);

			actionBar = getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);

            // Only the exact flag "C" shows both boxes with their saved values. Any other value
            // hides them and resets both preferences to false at once, even if OK is never
            // pressed.
            if (Globals.gsTaxFlag.equals("C")) {
                cbUseHST.setVisibility(View.VISIBLE);
                cbUseHST.setChecked(Globals.getPreferenceBoolean(this, "USE_HST", "Options"));

				cbPrintInFrench.setVisibility(View.VISIBLE);
				cbPrintInFrench.setChecked(Globals.getPreferenceBoolean(this, "PRINT_IN_FRENCH", "Options"));
            } else {
                cbUseHST.setVisibility(View.GONE);
				cbPrintInFrench.setVisibility(View.GONE);
                Globals.setPreferenceBoolean(this, "USE_HST", false, "Options");
				Globals.setPreferenceBoolean(this, "PRINT_IN_FRENCH", false, "Options");
            }

			cbSingleTech.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton cb, boolean checkValue) {

				}
			});

			// Only a change to checked shows the warning; unchecking goes through silently. The
			// box is already checked while the dialog is up, so "yes" causes no further change
			// event. "No" unchecks it, which calls this listener again with false and shows
			// nothing.
			cbSyncFullSizePics.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton cb, boolean checkValue) {
					// If they're enabling this, show a warning
					if (checkValue) {
						new AlertDialog.Builder(OptionsActivity.this)
						.setTitle("SYNC Full Size")
						.setMessage("Turning this feature on will significantly increase the data used for websyncing over your cellular networks. Are you sure you want to do this?")
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// This updates Globals before OK is pressed. saveSettings later
								// overwrites it from the box state anyway.
								Globals.gbSyncFullSizePics = true;
								cbSyncFullSizePics.setChecked(true);
							}
						})
						.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Globals.gbSyncFullSizePics = false;
								cbSyncFullSizePics.setChecked(false);
							}
						})
						.show();
					}
				}
			});

			btnOK = (Button) findViewById(R.id.Options_OK);
			// Settings are saved first, so the GPS check below sees the box's new value in
			// Globals.gbUseGPS.
			btnOK.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					saveSettings();

					// If GPS was turned on, we need to get permission to turn on GPS. Don't kick them out the form until we get an answer to that
					if (Globals.gbUseGPS && Globals.gbHasGPS && !((LocationManager) getSystemService(LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER)) {
						// The dialog appears only when GPS is wanted, gbHasGPS is true and the GPS
						// provider is off. For example, with the box checked and the provider off
						// the dialog shows; with the provider on the screen closes at once.
						new AlertDialog.Builder(OptionsActivity.this)
						.setTitle("GPS Turned On")
						.setMessage("GPS needs to be turned on to use GPS features. Do you want to enable your device's GPS?")
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// This screen is not finished here, so it is still showing when
								// the user returns from location settings.
								Intent gpsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivity(gpsIntent);		// When we start this activity, the focus will change to the gps on/off screen
							}
						})
						.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Only the in-memory flag is cleared. The USEGPS preference
								// written by saveSettings keeps the box's value.
								Globals.gbUseGPS = false;
								finish();
							}
						})
						.show();
					} else {
						finish();
					}
				}
			});
		}
		catch (Exception e) {
			// Setup failures are printed, and the screen stays as far as it was bound.
			e.printStackTrace();
		}
	}
}
