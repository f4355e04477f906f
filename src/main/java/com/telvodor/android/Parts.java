/*
 * Shows one part from the Parts table and, depending on the "From" and "OpenedFrom" intent extras,
 * lets the user add it to a work order as a material, edit a saved material, add or edit an
 * estimate line, add it to a shopping list, or only view it. onCreate reads the extras and the
 * current work-order preferences into fields, loads the part, then shows, hides or locks views for
 * the chosen mode; in material mode it also fills the "picked from" spinner and may reload a saved
 * Materials row. The save listener set up in setupViews writes to Estimates, Materials or
 * Shopping_List, records the action through addTrans, and may open the parts inventory or a survey
 * screen before finishing. Shared fields such as sSQL, mDb, mCursor, sPartType and
 * sSpinnerSelectedItem carry state from onCreate to the listeners.
 */
package com.telvodor.android;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Activity for one part line. sCustID, sServiceID and sDateTimeScheduled are used here but not
 * declared here, so they are fields inherited from HSActivity; getPreferences fills them.
 */
public class Parts extends HSActivity {
	
	/**
	 * Fixed reference to this activity. The anonymous listeners and dialogs use it because inside
	 * them "this" would mean the listener object.
	 */
	private final Context					CONTEXT = this;

    /**
     * Opens the readable and writable databases; each query or save opens its own handle and
     * closes it again.
     */
    private DBHelper                        mDbHelper;
    /**
     * Reused by every query in onCreate and closed after each one; onDestroy closes it again if an
     * exception left it open.
     */
    private Cursor		                    mCursor;
    private SQLiteDatabase                  mDb;
    /**
     * One builder shared by onCreate, getPriceLevel and the save listener. Each user clears it
     * with setLength(0) first, and it must exist before getPriceLevel runs.
     */
    private StringBuilder                   sSQL;

    private TextView						tvItemID, tvDescriptionLabel, tvQuantityLabel, tvPriceLabel;
	private TextView						tvLaborTimeLabel, tvPONumberLabel, tvPickedFromLabel;
	private TextView						tvWarrantyLabel, tvPriceWithDiscountLabel, tvPriceWithDiscount;
	private TextView						tvLengthUnits, tvWidthUnits, tvLengthLabel, tvWidthLabel;
	private EditText						etDescription, etQuantity;
	private EditText						etLaborTime, etPONumber, etPrice;
	private EditText						etLength, etWidth;
	private RadioGroup						rgWarranty;
	private RadioButton						rbNone, rbProductFailure, rbInstallationFailure;
	private Spinner							spPickedFrom;
	private ScrollView						scrollView;
	private Button							btnCancel, btnSave, btnRestock, btnMore;
	
	/**
	 * Materials row _id from the "IDKey" extra, or -1 when the extra is absent. It is used in the
	 * Materials SELECT and UPDATE and passed on to the inventory and survey screens.
	 */
	private int								iIDKey;
	
	/**
	 * sFrom and sOpenedFrom choose the screen mode; both are filled in getExtras before anything
	 * reads them.
	 */
	private String							sPartID, sFrom, sOpenedFrom;
	private String							sQuantity, sEstPrice, sLaborTime, sRecCount;
	/**
	 * sPartDiscount is a percentage from the work-order preferences. sPartType comes from the
	 * Parts row, or from the saved Materials row when editing; "D" shows the length and width
	 * fields, "P" changes which values the transaction note carries, and "F" triggers the
	 * inventory lookup on save.
	 */
	private String							sPartDiscount, sPartDesc, sPartType;
	private String							sAssetIdent;
	private String							sPrice;
	/**
	 * Set only by the spinner's selection listener. It is saved as the material location and
	 * appended to the warranty code in the transaction note.
	 */
	private String							sSpinnerSelectedItem;
    /**
     * Marker written into the ninth transaction field when an existing material is edited, so that
     * edit can be told apart from a new entry.
     */
    private final String                    EDITED_PART = "Edited Part";

    /**
     * Builds the screen in a fixed order: extras and preferences first, then the view references,
     * then the Parts lookup, then per-mode visibility. The WOList and ShoppingList modes return
     * early, so the warranty default, area fields, service price check, restock button and
     * keyboard step at the end run only for estimate and material modes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.parts);
    	setTitle(getString(R.string.addItem));
    	
    	// If important settings are not set, properly or at all then return to the WOList.
    	Globals.validateData(CONTEXT);
    	
        //Init local vars
        mDbHelper = new DBHelper(this);
        
        // Get the data passed into the activity.
        getExtras(getIntent());
        
        // Get shared preference data used throughout the module.
        getPreferences();
        
        // Must run before any view field is used below; every view reference is null until it
        // does.
        setupViews();
        
        //Build the SQL statement to match the part found.
        sSQL = new StringBuilder();
    	tvDescriptionLabel.setText(tvDescriptionLabel.getText());
    	tvQuantityLabel.setText(tvQuantityLabel.getText());
    	
    	// First query, the Parts row for the passed part id; the handle is closed again before the
    	// mode-specific queries reuse mDb.
    	mDb = mDbHelper.getReadableDatabase();

        sSQL.setLength(0);
        sSQL.append(" SELECT * FROM Parts ");
        sSQL.append(" WHERE part_id = " + Globals.addQuotes(sPartID));
        sSQL.append(" ORDER BY part_id;");

        // Only the first row is read; when nothing matches, the views keep their layout values.
        mCursor = mDb.rawQuery(sSQL.toString(), null);

        if (mCursor.moveToFirst()) {
            // One formatter serves both length and width. Locale.US keeps the dot decimal on any
            // device, and NumberFormat's default of three fraction digits rounds, so "2.12345"
            // shows as "2.123".
            NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
            nf.setGroupingUsed(false);

            // Read here so the area fields and the save path know the type; editing a saved
            // material replaces it with the Materials row's own value.
            sPartType = mCursor.getString(mCursor.getColumnIndex("part_type"));
            
            // Set the length
            String sLength = mCursor.getString(mCursor.getColumnIndex("length"));
            // Stored sizes are shown as plain numbers with a dot decimal and no grouping. For
            // example, "1234.50" shows as "1234.5". Anything that isn't numeric shows as blank.
            if(Globals.isNumeric(sLength)) {
            	// Double.valueOf runs only after isNumeric has accepted the text, so a blank or
            	// text value takes the else branch instead.
            	sLength = nf.format(Double.valueOf(sLength));
            } else {
            	sLength = "";
            }
            etLength.setText(sLength);
            
            // Set the width
            String sWidth = mCursor.getString(mCursor.getColumnIndex("width"));
            if(Globals.isNumeric(sWidth)) {
            	sWidth = nf.format(Double.valueOf(sWidth));
            } else {
            	sWidth = "";
            }
            etWidth.setText(sWidth);
            
        	// Estimate mode prefers values passed by the caller and falls back to the Parts row.
        	// For example, an "estPrice" extra of "12.50" shows 12.50, while an empty one shows
        	// the est_price column; labor time follows the same rule.
        	if (sOpenedFrom.equals("EstimateList")) {
                if (Globals.isNullOrEmpty(sEstPrice)) {
                    sPrice = mCursor.getString(mCursor.getColumnIndex("est_price"));
                } else {
                    sPrice = sEstPrice;
                }
        		etQuantity.setText(sQuantity);
	        	if (Globals.isNullOrEmpty(sLaborTime)) {
                    sLaborTime = mCursor.getString(mCursor.getColumnIndex("Labor_Time"));
                }
	        	etLaborTime.setText(sLaborTime);
        	} else {
                // Other modes take the price from a user-defined field named by the part's
                // Price_UD_Number and Price_Sub_Line. getPartsUDData returns "" when the UD number
                // is empty or "0", and the check below then uses the base price, or its
                // price-level override.
                sPrice = getPartsUDData(mCursor.getString(mCursor.getColumnIndex("Price_UD_Number")),
	                			mCursor.getString(mCursor.getColumnIndex("Price_Sub_Line")));

                if (Globals.isNullOrEmpty(sPrice) || !Globals.isNumeric(sPrice)) {
                    sPrice = getPriceLevel(mCursor.getString(mCursor.getColumnIndex("price")), sPartID);
                }
        	}
	        	
	        // A description passed in the "part_desc" extra wins over the one stored with the
	        // part.
	        if (Globals.isNullOrEmpty(sPartDesc)) {
	        	sPartDesc = mCursor.getString(mCursor.getColumnIndex("part_desc"));
	        }
	        etDescription.setText(sPartDesc);
	        // etPrice holds the plain price text; the discount step further down parses this same
	        // text.
	        etPrice.setText(sPrice);
	        tvItemID.setText(mCursor.getString(mCursor.getColumnIndex("part_id")));
        }
        mCursor.close();
        mDb.close();

        // Set defaults for the spinner.
        tvPickedFromLabel.setVisibility(View.GONE);
    	// Picker hidden by default; only the material branch below shows it.
    	spPickedFrom.setVisibility(View.GONE);

        // Four modes: EstimateList, WOList (view only), ShoppingList, and anything else, which is
        // material entry. Only the first and last continue past this block.
        if (!Globals.isNullOrEmpty(sOpenedFrom) && sOpenedFrom.equals("EstimateList")) {
        	// Estimate lines show labor time and PO number and carry no warranty or discount.
        	tvPriceLabel.setText("Est. Price");
        	tvPriceWithDiscountLabel.setVisibility(View.GONE);
        	tvPriceWithDiscount.setVisibility(View.GONE);
        	tvLaborTimeLabel.setVisibility(View.VISIBLE);
        	etLaborTime.setVisibility(View.VISIBLE);
        	tvPONumberLabel.setVisibility(View.VISIBLE);
        	etPONumber.setVisibility(View.VISIBLE);
        	tvWarrantyLabel.setVisibility(View.GONE);
        	rgWarranty.setVisibility(View.GONE);
        } else if (!Globals.isNullOrEmpty(sOpenedFrom) && sOpenedFrom.equals("WOList")) {
        	// View-only mode. Everything but the description and, when dollars are shown, the
        	// price is hidden, and both of those are locked.
        	tvQuantityLabel.setVisibility(View.GONE);
        	etQuantity.setVisibility(View.GONE);
        	rgWarranty.setVisibility(View.GONE);
        	tvPONumberLabel.setVisibility(View.GONE);
        	etPONumber.setVisibility(View.GONE);
        	tvPriceWithDiscountLabel.setVisibility(View.GONE);
        	tvPriceWithDiscount.setVisibility(View.GONE);
        	tvWarrantyLabel.setVisibility(View.GONE);
        	tvPickedFromLabel.setVisibility(View.GONE);
        	spPickedFrom.setVisibility(View.GONE);
        	tvLengthLabel.setVisibility(View.GONE);
        	etLength.setVisibility(View.GONE);
        	tvWidthLabel.setVisibility(View.GONE);
        	etWidth.setVisibility(View.GONE);
        	etDescription.setEnabled(false);
            etDescription.setFocusable(false);
            etPrice.setEnabled(false);
            etPrice.setFocusable(false);

            // Here only the global dollars flag is checked; the per-service ShowDollars check near
            // the end is never reached because this branch returns.
            if (Globals.gsShowDollars.equals("Y")) {
                tvPriceLabel.setVisibility(View.VISIBLE);
                etPrice.setVisibility(View.VISIBLE);
            } else {
                tvPriceLabel.setVisibility(View.GONE);
                etPrice.setVisibility(View.GONE);
            }

            setTitle("View Item Only");
            // The save listener compares the button text with R.string.ok, so this text change is
            // what makes Save act as a plain return to WOList.
            btnSave.setText(getText(R.string.ok));

            return;
        } else if (!Globals.isNullOrEmpty(sOpenedFrom) && sOpenedFrom.equals("ShoppingList")) {
            // Shopping-list mode keeps quantity editable and locks description and price; the
            // saved row uses the loaded description.
            rgWarranty.setVisibility(View.GONE);
            tvPONumberLabel.setVisibility(View.GONE);
            etPONumber.setVisibility(View.GONE);
            tvPriceWithDiscountLabel.setVisibility(View.GONE);
            tvPriceWithDiscount.setVisibility(View.GONE);
            tvWarrantyLabel.setVisibility(View.GONE);
            tvPickedFromLabel.setVisibility(View.GONE);
            spPickedFrom.setVisibility(View.GONE);
            tvLengthLabel.setVisibility(View.GONE);
            etLength.setVisibility(View.GONE);
            tvWidthLabel.setVisibility(View.GONE);
            etWidth.setVisibility(View.GONE);
            etDescription.setEnabled(false);
            etDescription.setFocusable(false);
            etPrice.setEnabled(false);
            etPrice.setFocusable(false);

            if (Globals.gsShowDollars.equals("Y")) {
                tvPriceLabel.setVisibility(View.VISIBLE);
                etPrice.setVisibility(View.VISIBLE);
            } else {
                tvPriceLabel.setVisibility(View.GONE);
                etPrice.setVisibility(View.GONE);
            }

            // More only scrolls to hidden fields, which this mode does not show.
            btnMore.setVisibility(View.GONE);
            setTitle("Add to Shopping List");

            return;
        } else {
        	// Material mode, for a new material or, when sFrom is "Materials", an edit of the
        	// saved row iIDKey.
        	tvPickedFromLabel.setVisibility(View.VISIBLE);
        	spPickedFrom.setVisibility(View.VISIBLE);
            //Find out who the part was picked up from

        	if (Globals.gsPartDesc.equals("Y")) {
        		// The description is editable only when gsPartDesc is "Y"; its focusability is set
        		// to match after this block.
        		etDescription.setEnabled(true);
        	} else {
        		etDescription.setEnabled(false);
        	}
        	
        	// gsAllowOver "Y" lets the technician change the price; otherwise it stays the
        	// looked-up value.
        	if (Globals.gsAllowOver.equals("Y")) {
                etPrice.setEnabled(true);
                etPrice.setFocusable(true);
            } else {
                etPrice.setEnabled(false);
                etPrice.setFocusable(false);
            }

            // Add the owner and not the owner to the spinner.
        	ArrayList<String> list = new ArrayList<String>();
        	// Spinner entries: the owner, then "Not from" plus the owner, then each Recipient_ID
        	// that is not the owner, compared ignoring case. With owner "TECH1" and recipients
        	// "tech1" and "TECH2" the list is TECH1, Not from TECH1, TECH2.
        	list.add(Globals.gOwner);
        	list.add("Not from " + Globals.gOwner);
    		
    		// The earlier Parts handle was closed above, so a fresh one is opened for the
    		// recipient query.
    		mDb = mDbHelper.getReadableDatabase();
    		sSQL.setLength(0);
            sSQL.append(" SELECT Recipient_ID FROM Recipient ");
            
            mCursor = mDb.rawQuery(sSQL.toString(), null);
            
            if (mCursor.moveToFirst()) {
            	while (!mCursor.isAfterLast()) {
            		// Skips the owner so it appears only once, as the first entry.
            		if (!mCursor.getString(mCursor.getColumnIndex("Recipient_ID")).equalsIgnoreCase(Globals.gOwner)) {
            			list.add(mCursor.getString(mCursor.getColumnIndex("Recipient_ID")));
            		}
            		mCursor.moveToNext();
            	}
            }
    		mCursor.close();
            mDb.close();
            
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_items,
                    list);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // The same adapter is used below to find the saved location's position when an
            // existing material is loaded.
            spPickedFrom.setAdapter(adapter);

            // Calculate the price if there is a discount
            if (Globals.isNumeric(sPartDiscount) && Globals.isNumeric(etPrice.getText().toString())) {
            	// Currency format uses the device locale, unlike the US-fixed number format used
            	// for sizes.
            	NumberFormat nf = NumberFormat.getCurrencyInstance();
                // Runs before the value is set; showDiscount may still hide the discounted price
                // if the service does not show dollars.
                showDiscount();
                // Discounted price = price minus price times percent / 100. A price of "80" with a
                // discount of "25" gives 80 - 20 = 60, shown as "$60.00" in a US locale.
                tvPriceWithDiscount.setText(nf.format(Double.parseDouble(etPrice.getText().toString()) - Double.parseDouble(etPrice.getText().toString()) * (Double.parseDouble(sPartDiscount) / 100)));

            } else {
                tvPriceWithDiscountLabel.setVisibility(View.GONE);
                tvPriceWithDiscount.setVisibility(View.GONE);
            }
        	
			// Editing a saved material: the Materials row is joined to Parts on part_id and
			// replaces the values loaded from Parts.
			if (sFrom.equals("Materials")) {
				/*
				 * Pull the data for editing.
				 */
				mDb = mDbHelper.getReadableDatabase();
				
	            // Selects by the row _id passed in "IDKey".
	            sSQL.setLength(0);
	            sSQL.append(" SELECT Materials.*, Parts.price FROM Materials, Parts ");
	            sSQL.append(" WHERE Materials._id = " + iIDKey);
	            sSQL.append(" AND Materials.part_id = Parts.part_id;");

	            mCursor = mDb.rawQuery(sSQL.toString(), null);
	            
	            // When the row is missing, the screen keeps the Parts values.
	            if (mCursor.moveToFirst()) {
	            	/*
	            	 * Stop parts from being edited if they have already been sent.
	            	 */
	            	String sTempPrevHistory = mCursor.getString(mCursor.getColumnIndex("previous_history"));
	            	// A row flagged "Y" in previous_history cannot be edited. The dialog cannot be
	            	// dismissed, and its OK button closes the screen; the fields below are still
	            	// filled while it shows.
	            	if (sTempPrevHistory.equals("Y")) {
	            		new AlertDialog.Builder(CONTEXT)
		            	.setTitle("Warning!")
		            	.setMessage("This part was already sent to the office. You cannot change it now.")
		            	.setCancelable(false)
		                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) {
                                finish();
		                    }
		                    
		                })
		                .show();
	            	}
	            	
	            	etQuantity.setText(mCursor.getString(mCursor.getColumnIndex("quantity")));
	                // Currency symbols and grouping commas are removed so the field holds a plain
	                // number: "$1,234.50" becomes "1234.50".
	                etPrice.setText(mCursor.getString(mCursor.getColumnIndex("price")).replace("$", "").replace(",", ""));
	            	tvItemID.setText(mCursor.getString(mCursor.getColumnIndex("part_id")));
	            	etDescription.setText(mCursor.getString(mCursor.getColumnIndex("part_desc")));
	            	
	            	etPONumber.setText(mCursor.getString(mCursor.getColumnIndex("po_number")));
	            	String sTempRadio = mCursor.getString(mCursor.getColumnIndex("warranty_flag"));
	            	// Maps the stored warranty code to a button: "I" installation, "P" product,
	            	// anything else none. Save writes the same codes back, with "N" for none.
	            	if (sTempRadio.equals("I")) {
	            		rbInstallationFailure.setChecked(true);
	            	} else if (sTempRadio.equals("P")) {
	            		rbProductFailure.setChecked(true);
	            	} else {
	            		rbNone.setChecked(true);
	            	}
	            	// Set the spinner to what was saved.
	            	if (!Globals.isNullOrEmpty(mCursor.getString(mCursor.getColumnIndex("location")))) {
                        // The saved location is matched against the adapter's entries so the
                        // picker shows the stored choice.
                        spPickedFrom.setSelection(adapter.getPosition(mCursor.getString(mCursor.getColumnIndex("location"))));
	            	}
	            	// The saved row's type wins over the Parts row, so the area fields follow what
	            	// was stored with the material.
	            	sPartType = mCursor.getString(mCursor.getColumnIndex("part_type"));
	            	etLength.setText(mCursor.getString(mCursor.getColumnIndex("length")));
	            	etWidth.setText(mCursor.getString(mCursor.getColumnIndex("width")));
	            	// Units come from the saved row; for a new material the unit labels keep their
	            	// layout text, which save stores as length_uofm and width_uofm.
	            	tvLengthUnits.setText(mCursor.getString(mCursor.getColumnIndex("length_uofm")));
	            	tvWidthUnits.setText(mCursor.getString(mCursor.getColumnIndex("width_uofm")));
	            }
				
	            mCursor.close();
	            mDb.close();
			}
        }

        // Set defaults. An edited material keeps the warranty loaded above.
        if (rgWarranty.getCheckedRadioButtonId() == -1) {
        	// getCheckedRadioButtonId returns -1 when no button is checked, which is the case for
        	// new entries and estimates.
        	rbNone.setChecked(true);
        }
        
        // Allow an area to be displayed.
        if (sPartType.equals("D")) {
        	// Area parts ("D") show length and width and hide the PO number; ableFields also
        	// decides PO visibility for other types.
        	ableFields(true);
        } else {
        	ableFields(false);
        }
        
        // Matches focusability to the editable state chosen in the material branch; estimate mode
        // also passes through here.
        if (Globals.gsPartDesc.equals("Y")) {
    		etDescription.setFocusable(true);
    	} else {
    		etDescription.setFocusable(false);
    	}
        // The price shows only when both the global dollars flag and this service's ShowDollars
        // column are "Y"; showDiscount uses the same test.
        if (Globals.gsShowDollars.equals("Y") && Globals.getSingleValueString("SELECT ShowDollars FROM services WHERE service_id = " + Globals.addQuotes(sServiceID)).equals("Y")) {
        	tvPriceLabel.setVisibility(View.VISIBLE);
            etPrice.setVisibility(View.VISIBLE);
        } else {
        	tvPriceLabel.setVisibility(View.GONE);
            etPrice.setVisibility(View.GONE);
        }
        
        // The restock button is available only when gbRestock is set.
        if (Globals.gbRestock) {
        	btnRestock.setVisibility(View.VISIBLE);
        } else {
        	btnRestock.setVisibility(View.GONE);
        }
        
        // Quantity is the field most often changed, so it takes focus first.
        etQuantity.requestFocus();
        // Show the keyboard for the quantity once the view is ready.
        etQuantity.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 200 ms later so the keyboard request is made once the window can take
                // input; an immediate request from onCreate can be ignored.
                InputMethodManager keyboard = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(etQuantity, 0);
            }
        },200);
    }

    /**
     * Safety close for the shared cursor and database in case an exception skipped the normal
     * close after a query.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Close any open objects.
        if (mCursor != null && !mCursor.isClosed()) {
            // isClosed and isOpen checks keep a handle that was already closed from being closed
            // twice.
            mCursor.close();
        }

        if (mDb != null && mDb.isOpen()) {
            mDb.close();
        }
    }

	/**
	 * true shows the length, width and unit views and hides the PO number; false hides them and
	 * shows the PO number except in estimate mode. Exceptions are printed and ignored.
	 */
	private void ableFields(boolean aBool) {
        try {
            // This section will allow area to be displayed.
            if (aBool) {
                tvPONumberLabel.setVisibility(View.GONE);
                etPONumber.setVisibility(View.GONE);
                tvLengthLabel.setVisibility(View.VISIBLE);
                etLength.setVisibility(View.VISIBLE);
                tvWidthLabel.setVisibility(View.VISIBLE);
                etWidth.setVisibility(View.VISIBLE);
                tvLengthUnits.setVisibility(View.VISIBLE);
                tvWidthUnits.setVisibility(View.VISIBLE);
            } else {
                if (!Globals.isNullOrEmpty(sOpenedFrom) && sOpenedFrom.equals("EstimateList")) {
                	tvPONumberLabel.setVisibility(View.GONE);
                	etPONumber.setVisibility(View.GONE);
                } else {
                    tvPONumberLabel.setVisibility(View.VISIBLE);
                    etPONumber.setVisibility(View.VISIBLE);
                }
                tvLengthLabel.setVisibility(View.GONE);
                etLength.setVisibility(View.GONE);
                tvWidthLabel.setVisibility(View.GONE);
                etWidth.setVisibility(View.GONE);
                tvLengthUnits.setVisibility(View.GONE);
                tvWidthUnits.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Records one transaction line. The line is always written to the two backup text files, and
	 * inserted into the trans table unless the type is "Z" or "@". Returns false only when an
	 * exception was thrown; the callers here ignore the result.
	 */
	private boolean addTrans(String asType, String asField1, String asField2, String asField3, String asField4, String asField5, 
								String asField6, String asField7, String asField8, String asField9, String asField10, String asField11,
									boolean abForceOut, boolean bFromPause) {
		boolean bRetValue = true;

		// Uses its own helper and database handle, so it does not touch the shared mDb or sSQL.
		try {
			StringBuilder		sbSQL;
	        DBHelper			dbHelper;
	        SQLiteDatabase 		db;
	        
	        sbSQL = new StringBuilder();
	        dbHelper = new DBHelper(CONTEXT);

	        // Every field is checked for bad characters.
			asField1 = Globals.sConvertBadChars(asField1);
			// All eleven fields are cleaned before use, so the file copy and the table row hold
			// the same text.
			asField2 = Globals.sConvertBadChars(asField2);
			asField3 = Globals.sConvertBadChars(asField3);
			asField4 = Globals.sConvertBadChars(asField4);
			asField5 = Globals.sConvertBadChars(asField5);
			asField6 = Globals.sConvertBadChars(asField6);
			asField7 = Globals.sConvertBadChars(asField7);
			asField8 = Globals.sConvertBadChars(asField8);
			asField9 = Globals.sConvertBadChars(asField9);
			asField10 = Globals.sConvertBadChars(asField10);
			asField11 = Globals.sConvertBadChars(asField11);
			//----------------------------------------------------------------------------------------------
			// Keep a copy of the trans in a text file.
			//----------------------------------------------------------------------------------------------
			sbSQL.setLength(0);
			// The first column is the trans row count plus one: with 41 rows the line starts "42".
			// Fields are tab-separated and the line ends with CRLF.
			sbSQL.append(String.valueOf((Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM trans") + 1)) + "\t");
	        sbSQL.append(asType + "\t");
	        sbSQL.append(asField1 + "\t");
	        sbSQL.append(asField2 + "\t");
	        sbSQL.append(asField3 + "\t");
	        sbSQL.append(asField4 + "\t");
	        sbSQL.append(asField5 + "\t");
	        sbSQL.append(asField6 + "\t");
	        sbSQL.append(asField7 + "\t");
	        sbSQL.append(asField8 + "\t");
	        sbSQL.append(asField9 + "\t");
	        sbSQL.append(asField10 + "\t");
	        sbSQL.append(asField11 + "\r\n");
	        
	        // Add the trans into a text file backup.
	        Globals.saveDataToFile(CONTEXT, "transbackup.txt", sbSQL.toString(), true);
	        // The same line is also written to Completebackup.txt below, so every call leaves two
	        // file copies.
	        Log.v("saveDataToFile", "transbackup.txt");

            // Keep a complete backup of this data.
            Globals.saveDataToFile(CONTEXT, "Completebackup.txt", sbSQL.toString(), true);
	        Log.v("saveDataToFile", "Completebackup.txt");
	        //End file backup.
            //----------------------------------------------------------------------------------------------

            // Only add this transaction to the table if the transaction type isn't "Z" or "@".
			if (!asType.equals("Z") && !asType.equals("@")) {
                //Add the transaction to the table of Xs.
                db = dbHelper.getWritableDatabase();
                // The "Z" calls from the save listener stop before this point and reach only the
                // backup files, while restock ("I") and shopping list ("+") entries also become
                // trans rows.
                db.beginTransaction();

                sbSQL.setLength(0);
                // Values are spliced in as quoted text through Globals.addQuotes, in the same
                // order as the column list.
                sbSQL.append("INSERT INTO trans(transtype, field1, field2, field3, field4, field5, field6, field7, field8, field9, field10, field11) VALUES(");
                sbSQL.append(Globals.addQuotes(asType) + ", ");
                sbSQL.append(Globals.addQuotes(asField1) + ", ");
                sbSQL.append(Globals.addQuotes(asField2) + ", ");
                sbSQL.append(Globals.addQuotes(asField3) + ", ");
                sbSQL.append(Globals.addQuotes(asField4) + ", ");
                sbSQL.append(Globals.addQuotes(asField5) + ", ");
                sbSQL.append(Globals.addQuotes(asField6) + ", ");
                sbSQL.append(Globals.addQuotes(asField7) + ", ");
                sbSQL.append(Globals.addQuotes(asField8) + ", ");
                sbSQL.append(Globals.addQuotes(asField9) + ", ");
                sbSQL.append(Globals.addQuotes(asField10) + ", ");
                sbSQL.append(Globals.addQuotes(asField11) + "); ");

                db.execSQL(sbSQL.toString());
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
            }
		} catch (Exception e){
			// Any failure, in a file write or the insert, is printed and turns the result false.
			e.printStackTrace();

			bRetValue = false;
		}
		
		return bRetValue;
	}
	
	/**
	 * Shows the discounted price only when both the global dollars flag and the service's
	 * ShowDollars column are "Y", the same test used for the price field.
	 */
	private void showDiscount() {
		try {
			if (Globals.gsShowDollars.equals("Y") && Globals.getSingleValueString("SELECT ShowDollars FROM services WHERE service_id = " + Globals.addQuotes(sServiceID)).equals("Y")) {
				tvPriceWithDiscountLabel.setVisibility(View.VISIBLE);
				tvPriceWithDiscount.setVisibility(View.VISIBLE);
			} else {
				tvPriceWithDiscountLabel.setVisibility(View.GONE);
				tvPriceWithDiscount.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Reads the caller's extras. "IDKey" defaults to -1; the string extras pass through
	 * Globals.ifNullMakeEmpty before being stored.
	 */
	private void getExtras(Intent aIntent) {
		sFrom = Globals.ifNullMakeEmpty(aIntent.getStringExtra("From"));
		sPartID = Globals.ifNullMakeEmpty(aIntent.getStringExtra("part_id"));
		iIDKey = aIntent.getIntExtra("IDKey", -1);
		sOpenedFrom = Globals.ifNullMakeEmpty(aIntent.getStringExtra("OpenedFrom"));
		sRecCount = Globals.ifNullMakeEmpty(aIntent.getStringExtra("RecCount"));
		sQuantity = Globals.ifNullMakeEmpty(aIntent.getStringExtra("quantity"));
		sEstPrice = Globals.ifNullMakeEmpty(aIntent.getStringExtra("estPrice"));
		sLaborTime = Globals.ifNullMakeEmpty(aIntent.getStringExtra("laborTime"));
		sPartDesc = Globals.ifNullMakeEmpty(aIntent.getStringExtra("part_desc"));
	}
	
	/**
	 * Returns the price stored in a user-defined field, or "" when there is none or an exception
	 * occurs.
	 */
	private String getPartsUDData(String aUDNum, String aSubNum) {
		String			sRetValue = "";
		
		try {
			// A UD number that is empty or "0" means the part has no user-defined price, so "" is
			// returned and the caller falls back to the base price.
			if (!Globals.isNullOrEmpty(aUDNum) && !aUDNum.equals("0")) {
				// With a numeric, non-zero sub line, the value comes from UDSubs for the current
				// customer. For example UD "4" with sub line "2" reads UDNumber 4, SubLine 2.
				if (!Globals.isNullOrEmpty(aSubNum) && !aSubNum.equals("0") && Globals.isNumeric(aSubNum)) {
					sRetValue = Globals.getSingleValueString(" SELECT field_value FROM UDSubs WHERE peachtree_id = " + Globals.addQuotes(sCustID)
											+ " AND UDNumber = " + aUDNum + " AND SubLine = " + aSubNum);
				} else {
					// Otherwise the column is named from the number on the current work order: UD
					// "3" reads column ud3 from WorkOrders.
					sRetValue = Globals.getSingleValueString(" SELECT ud" + aUDNum + " FROM WorkOrders WHERE work_order = "
											+ Globals.addQuotes(Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder")));
				}
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return sRetValue;
	}
	
	/**
	 * Loads the current work order's customer, service, schedule time, part discount and asset id
	 * from the "CurrentWorkOrder" preferences. It runs before the Parts lookup because
	 * getPartsUDData needs sCustID.
	 */
	private void getPreferences() {
		sCustID = Globals.getPreferenceString(CONTEXT, "CUST_ID", "CurrentWorkOrder");
		sServiceID = Globals.getPreferenceString(CONTEXT,  "SERVICE_ID", "CurrentWorkOrder");
		sDateTimeScheduled = Globals.getPreferenceString(CONTEXT,  "DATETIME_SCHEDULED", "CurrentWorkOrder");
		sPartDiscount = Globals.getPreferenceString(CONTEXT, "PART_DISCOUNT", "CurrentWorkOrder");
		sAssetIdent = Globals.getPreferenceString(CONTEXT, "ASSET_ID", "CurrentWorkOrder");
	}
	
	/**
	 * Returns the price-level override for the part when one exists and is numeric, otherwise the
	 * given price. It reuses and clears the shared sSQL.
	 */
	private String getPriceLevel(String asPrice, String asPartID) {
		String		sPriceLevel;
		String 		sRetValue = asPrice;
		
		try {
			sPriceLevel = Globals.getPreferenceString(CONTEXT, "PRICE_LEVEL", "CurrentWorkOrder");
			
			// No price level on the work order leaves the base price. With level "B" and a
			// PriceLevel row of "9.75" the result is "9.75"; a missing or non-numeric row keeps
			// the base price.
			if (!Globals.isNullOrEmpty(sPriceLevel)) {
				sSQL.setLength(0);
				sSQL.append(" SELECT price FROM PriceLevel ");
				sSQL.append(" WHERE price_level = " + Globals.addQuotes(sPriceLevel));
				sSQL.append(" AND part_id = " + Globals.addQuotes(asPartID) + ";");
				
				sPriceLevel = Globals.getSingleValueString(sSQL.toString());
				
				if (Globals.isNumeric(sPriceLevel)) {
					sRetValue = sPriceLevel;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return sRetValue;
	}

    /**
     * Looks up every view and attaches the spinner and button listeners. The listeners read fields
     * that onCreate fills later, so they act on the final state at click time.
     */
    private void setupViews() {
        tvItemID = (TextView) findViewById(R.id.Parts_ItemID);
		tvDescriptionLabel = (TextView) findViewById(R.id.Parts_lblDescription);
		etDescription = (EditText) findViewById(R.id.Parts_Description);
		tvQuantityLabel = (TextView) findViewById(R.id.Parts_lblQuantity);
		etQuantity = (EditText) findViewById(R.id.Parts_Quantity);
		tvPriceLabel = (TextView) findViewById(R.id.Parts_lblPrice);
		etPrice = (EditText) findViewById(R.id.Parts_Price);
		tvPriceWithDiscountLabel = (TextView) findViewById(R.id.Parts_lblPriceWithDiscount);
		tvPriceWithDiscount = (TextView) findViewById(R.id.Parts_PriceWithDiscount);
        tvLaborTimeLabel = (TextView) findViewById(R.id.Parts_lblLaborTime);
        etLaborTime = (EditText) findViewById(R.id.Parts_LaborTime);
		tvPONumberLabel = (TextView) findViewById(R.id.Parts_lblPONumber);
		etPONumber = (EditText) findViewById(R.id.Parts_PONumber);
		tvLengthLabel = (TextView) findViewById(R.id.Parts_lblLength);
		etLength = (EditText) findViewById(R.id.Parts_Length);
		tvLengthUnits = (TextView) findViewById(R.id.Parts_lblLengthUnits);
		tvWidthLabel = (TextView) findViewById(R.id.Parts_lblWidth);
		etWidth = (EditText) findViewById(R.id.Parts_Width);
		tvWidthUnits = (TextView) findViewById(R.id.Parts_lblWidthUnits);
		tvWarrantyLabel = (TextView) findViewById(R.id.Parts_lblWarranty);
		rgWarranty = (RadioGroup) findViewById(R.id.Parts_RadioGroup);
		rbNone = (RadioButton) findViewById(R.id.Parts_Radio_None);
		rbProductFailure = (RadioButton) findViewById(R.id.Parts_Radio_ProductFailure);
		rbInstallationFailure = (RadioButton) findViewById(R.id.Parts_Radio_InstallationFailure);
		tvPickedFromLabel = (TextView) findViewById(R.id.Parts_lblPickedFrom);
        spPickedFrom = (Spinner) findViewById(R.id.Parts_PickedFrom);
        btnCancel = (Button) findViewById(R.id.Parts_btnCancel);
        btnRestock = (Button) findViewById(R.id.Parts_btnRestock);
        btnMore = (Button) findViewById(R.id.Parts_btnMore);
        btnSave = (Button) findViewById(R.id.Parts_btnSave);
        scrollView = (ScrollView) findViewById(R.id.Parts_scrollView);

        // This listener is the only place that sets sSpinnerSelectedItem.
        spPickedFrom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                // Stores the entry's text, which is either the owner, the "Not from" entry or a
                // recipient id.
                sSpinnerSelectedItem = String.valueOf(parent.getItemAtPosition(pos));
                Log.v("spPickedFrom.onItemSelectedListener", sSpinnerSelectedItem);
            }
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing.
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves like the back key; nothing is saved.
                onBackPressed();
            }
        });

        btnRestock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Restock request as transaction type "I": field1 is the owner, field5 the current
               // time and field6 the message, other fields empty. Because the type is not "Z" or
               // "@" it is also stored in the trans table.
               addTrans("I", Globals.gOwner, "", "", "",
                        Globals.getCurrentDateTime(true, true),
                        "Please note that technician " + Globals.gOwner +
                        " is requesting to restock part " + tvItemID.getText().toString(),
                        "", "", "", "", "", false, false);

                // The notice is shown whatever addTrans returned.
                new AlertDialog.Builder(CONTEXT)
                .setTitle("Notice!")
                .setMessage("You have sent a message to the office to restock this item.")
                .setPositiveButton(android.R.string.ok, null)
                .show();			}
        });

        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scrolling is posted so it runs after pending layout; the button then hides
                // itself because it is no longer needed.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });

                btnMore.setVisibility(View.GONE);
            }
        });

        // Save. It validates quantity, writes the row for the current mode, records a transaction,
        // and then either opens the inventory or survey screen or just closes.
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Exit the current activity if the user selected "OK."
                    if (btnSave.getText().equals(CONTEXT.getString(R.string.ok))) {
                        // Only view-only mode relabels Save as OK. CLEAR_TOP with SINGLE_TOP
                        // returns to an existing WOList instead of stacking a new one.
                        Intent i = new Intent(CONTEXT, WOList.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(i);

                        finish();
                        return;
                    }

                    // Get the current date and time for use throughout the save process.
                    String sHoldTime = Globals.getCurrentDateTime(true, true);
                    // sTemp is reused: the tax flag in estimate branches, the warranty code in
                    // material branches. For quantity, a numeric value below 0.01 such as "0" or
                    // "-2" shows the warning below, while an empty field is saved as "1".
                    String sTemp = null;

                    // Don't allow a quantity of less than .01.
                    if (!(Globals.isNumeric(etQuantity.getText().toString())
                            && Double.valueOf(etQuantity.getText().toString()) < 0.01)) {
                        // If the quantity is empty then default it to one.
                        sQuantity = Globals.isNullOrEmpty(etQuantity.getText().toString())
                                ? "1" : etQuantity.getText().toString();

                        // sFrom is tested before sOpenedFrom, so editing an existing estimate line
                        // (sFrom "EstimateList") takes this branch even when OpenedFrom is also
                        // "EstimateList".
                        if (sFrom.equals("EstimateList")) {
                            // Writable handle for the estimate update; it is closed in the finally
                            // block.
                            mDb = mDbHelper.getWritableDatabase();

                            // Get the taxable flag value.
                            try {
                                // The tax flag is looked up by part id, so an edited description
                                // does not change it.
                                sTemp = Globals.getSingleValueString("SELECT tax_flag FROM Parts WHERE part_id = " +
                                        Globals.addQuotes(sPartID));

                                // Warranty, PO and size are not part of an estimate line; only
                                // quantity, description, price, labor time and tax flag change.
                                mDb.beginTransaction();
                                ContentValues cv = new ContentValues();
                                cv.put("quantity", sQuantity);
                                cv.put("datetime_stamp", Globals.getCurrentDateTime(true, true));
                                cv.put("part_desc", etDescription.getText().toString());
                                cv.put("price", etPrice.getText().toString());
                                cv.put("Labor_Time", etLaborTime.getText().toString());
                                cv.put("tax_flag", sTemp);
                                // The row is chosen by the "RecCount" extra passed by the caller.
                                mDb.update("Estimates", cv, "RecCount=?", new String[]{sRecCount});


                                mDb.setTransactionSuccessful();
                            } catch (SQLiteException e) {
                                // On an SQLite error setTransactionSuccessful is skipped, so
                                // endTransaction in finally rolls the update back.
                                e.printStackTrace();
                            } finally {
                                mDb.endTransaction();
                                mDb.close();
                            }
                        } else if (sFrom.equals("Materials")) {
                            // Warranty code for the edited material: "N", "P" or "I", matching the
                            // codes read back in onCreate.
                            if (rbNone.isChecked()) {
                                sTemp = "N";
                            } else if (rbProductFailure.isChecked()) {
                                sTemp = "P";
                            } else if (rbInstallationFailure.isChecked()) {
                                sTemp = "I";
                            }

                            // The transaction is opened before the try so that finally always has
                            // one to end.
                            mDb = mDbHelper.getWritableDatabase();
                            mDb.beginTransaction();

                            // Update the edited material.
                            try {
                                // Rewrites every editable column of the saved row, including
                                // location from the spinner and a fresh timestamp.
                                sSQL.setLength(0);
                                sSQL.append(" UPDATE Materials ");
                                sSQL.append(" SET part_desc = " + Globals.addQuotes(etDescription.getText().toString()));
                                sSQL.append(", quantity = " + Globals.addQuotes(sQuantity));
                                sSQL.append(", price = " + Globals.addQuotes(etPrice.getText().toString()));
                                sSQL.append(", warranty_flag = " +  Globals.addQuotes(sTemp));
                                sSQL.append(", po_number = " + Globals.addQuotes(etPONumber.getText().toString()));
                                sSQL.append(", length = " + Globals.addQuotes(etLength.getText().toString()));
                                sSQL.append(", width = " + Globals.addQuotes(etWidth.getText().toString()));
                                sSQL.append(", length_uofm = " + Globals.addQuotes(tvLengthUnits.getText().toString()));
                                sSQL.append(", width_uofm = " + Globals.addQuotes(tvWidthUnits.getText().toString()));
                                sSQL.append(", asset_ident = " + Globals.addQuotes(sAssetIdent));
                                sSQL.append(", location = " +  Globals.addQuotes(sSpinnerSelectedItem));
                                sSQL.append(", datetime_stamp = " + Globals.addQuotes(sHoldTime));
                                // Targets the row loaded in onCreate through iIDKey.
                                sSQL.append(" WHERE _id = " + Globals.addQuotes(String.valueOf(iIDKey)));

                                // The statement is built by concatenation, so each value passes
                                // through Globals.addQuotes.
                                mDb.execSQL(sSQL.toString());

                                mDb.setTransactionSuccessful();
                            } catch (SQLiteException e) {
                                e.printStackTrace();
                            } finally {
                                mDb.endTransaction();
                                mDb.close();
                            }

                            // Add a transaction note for the edit.
                            if (sPartType.equals("P")) {
                                // Edit note, type "Z": field9 is the edited-part marker, and for
                                // "P" parts field10 and field11 carry the PO number and asset id.
                                addTrans("Z", Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"),
                                        sPartID, sTemp, sQuantity, sHoldTime, etDescription.getText().toString(),
                                        sDateTimeScheduled, etPrice.getText().toString(), EDITED_PART,
                                        etPONumber.getText().toString(), sAssetIdent, false, false);
                            } else {
                                // Other types send length and width in field10 and field11 instead
                                // of PO and asset.
                                addTrans("Z", Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"),
                                        sPartID, sTemp, sQuantity, sHoldTime, etDescription.getText().toString(),
                                        sDateTimeScheduled, etPrice.getText().toString(), EDITED_PART,
                                        etLength.getText().toString(), etWidth.getText().toString(), false,
                                        false);
                            }
                        } else if (sOpenedFrom.equals("EstimateList")) {
                            // Get the taxable flag value.
                            sTemp = Globals.getSingleValueString("SELECT tax_flag FROM Parts WHERE part_id = " +
                                    Globals.addQuotes(sPartID));

                            // New estimate line: inserted into Estimates with the part's tax flag,
                            // then noted as a "Z" transaction with "TEMP ESTIMATE ITEM" in
                            // field10.
                            mDb = mDbHelper.getWritableDatabase();
                            try {
                                mDb.beginTransaction();
                                ContentValues cv = new ContentValues();
                                // work_order comes from the current work-order preferences, as in
                                // the other inserts.
                                cv.put("work_order", Globals.getPreferenceString(CONTEXT,
                                        "WORK_ORDER", "CurrentWorkOrder"));
                                cv.put("part_id", sPartID);
                                cv.put("tax_flag", sTemp);
                                cv.put("quantity", sQuantity);
                                cv.put("price", etPrice.getText().toString());
                                cv.put("datetime_stamp", Globals.getCurrentDateTime(true, true));
                                cv.put("part_desc", etDescription.getText().toString());
                                cv.put("Labor_Time", etLaborTime.getText().toString());
                                // No RecCount is supplied here; the update branch above relies on
                                // one passed by the caller.
                                mDb.insert("Estimates", null, cv);

                                mDb.setTransactionSuccessful();
                            } catch (SQLiteException e) {
                                e.printStackTrace();
                            } finally {
                                mDb.endTransaction();
                                mDb.close();
                            }

                            // Record the part as a transaction.
                            addTrans("Z", Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"),
                                    sPartID, sTemp, sQuantity, Globals.getCurrentDateTime(true, true),
                                    etDescription.getText().toString(), etPrice.getText().toString(),
                                    "", "", "TEMP ESTIMATE ITEM", "", false, false);
                        } else if (sOpenedFrom.equals("ShoppingList")) {
                            // Shopping-list entry: one row in Shopping_List, then a "+"
                            // transaction, which also goes into the trans table.
                            mDb = mDbHelper.getWritableDatabase();
                            try {
                                mDb.beginTransaction();
                                ContentValues cv = new ContentValues();
                                cv.put("part_id", sPartID);
                                // Uses the loaded description instead of the field text; the field
                                // is locked in this mode, so both hold the same value.
                                cv.put("part_desc", sPartDesc);
                                cv.put("quantity", sQuantity);
                                cv.put("work_order", Globals.getPreferenceString(CONTEXT,
                                        "WORK_ORDER", "CurrentWorkOrder"));
                                mDb.insert("Shopping_List", null, cv);

                                mDb.setTransactionSuccessful();
                            } catch (SQLiteException e) {
                                e.printStackTrace();
                            } finally {
                                mDb.endTransaction();
                                mDb.close();
                            }

                            // Record the part as a transaction.
                            addTrans("+", Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"),
                                    sPartID, sTemp, sQuantity, Globals.getCurrentDateTime(true, true),
                                    etDescription.getText().toString(), etPrice.getText().toString(),
                                    "", "", "SHOPPING LIST", "", false, false);
                        } else {
                            // New material, the default path: warranty code from the radio group,
                            // then a Materials insert and a "Z" note.
                            if (rbNone.isChecked()) {
                                sTemp = "N";
                            } else if (rbProductFailure.isChecked()) {
                                sTemp = "P";
                            } else if (rbInstallationFailure.isChecked()) {
                                sTemp = "I";
                            }

                            // Parts only
                            mDb = mDbHelper.getWritableDatabase();
                            // Writable handle for the insert, closed in finally.
                            try {
                                mDb.beginTransaction();
                                ContentValues cv = new ContentValues();
                                cv.put("work_order", Globals.getPreferenceString(CONTEXT,
                                        "WORK_ORDER", "CurrentWorkOrder"));
                                cv.put("datetime_scheduled", sDateTimeScheduled);
                                cv.put("part_id", sPartID);
                                cv.put("datetime_stamp", sHoldTime);
                                cv.put("warranty_flag", sTemp);
                                cv.put("price", etPrice.getText().toString());
                                cv.put("po_number", etPONumber.getText().toString());
                                cv.put("quantity", sQuantity);
                                cv.put("part_desc", etDescription.getText().toString());
                                // A new row starts as not yet sent; onCreate refuses to edit rows
                                // whose flag is "Y".
                                cv.put("previous_history", "N");
                                // Keep this data from being sent if it is empty.
                                if (Globals.isNumeric(etLength.getText().toString())) {
                                    // The unit is stored only together with a numeric size, so an
                                    // empty length saves length "" and leaves length_uofm out.
                                    cv.put("length", etLength.getText().toString());
                                    cv.put("length_uofm", tvLengthUnits.getText().toString());
                                } else {
                                    cv.put("length", "");
                                }
                                if (Globals.isNumeric(etWidth.getText().toString())) {
                                    cv.put("width", etWidth.getText().toString());
                                    cv.put("width_uofm", tvWidthUnits.getText().toString());
                                } else {
                                    cv.put("width", "");
                                }
                                // Type, asset and location are stored so a later edit can restore
                                // the area fields, asset and picker choice.
                                cv.put("part_type", sPartType);
                                cv.put("asset_ident", sAssetIdent);
                                // Location is the spinner's last reported entry.
                                cv.put("location", sSpinnerSelectedItem);
                                mDb.insert("Materials", null, cv);

                                mDb.setTransactionSuccessful();
                            } catch (SQLiteException e) {
                                e.printStackTrace();
                            } finally {
                                mDb.endTransaction();
                                mDb.close();
                            }

                            // Record the part as a transaction.
                            if (sPartType.equals("P")) {
                                // field3 joins warranty code and location with "~": "N~TECH1" for
                                // no warranty picked from TECH1. "P" parts send PO and asset in
                                // field10 and field11.
                                addTrans("Z", Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"),
                                        sPartID, sTemp + "~" + sSpinnerSelectedItem, sQuantity,
                                        sHoldTime, etDescription.getText().toString(),
                                        sDateTimeScheduled, etPrice.getText().toString(), "",
                                        etPONumber.getText().toString(), sAssetIdent, false, false);
                            } else {
                                // Non-"P" parts send length and width in the last two fields
                                // instead.
                                addTrans("Z", Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"),
                                        sPartID, sTemp + "~" + sSpinnerSelectedItem, sQuantity, sHoldTime,
                                        etDescription.getText().toString(), sDateTimeScheduled,
                                        etPrice.getText().toString(), "",
                                        etLength.getText().toString(), etWidth.getText().toString(),
                                        false, false);
                            }

                            // Asks Globals to change the Parts button color for the current work
                            // order to "R" after a material is added.
                            Globals.changeButtonColor(CONTEXT, Globals.getPreferenceString(CONTEXT,
                                    "WORK_ORDER", "CurrentWorkOrder"), "btnParts", "R");
                        }

                        // If the part has a survey then send the user to the survey page.
                        boolean bFlat = false;

                        // Only flat-rate parts ("F") are checked against parts_inventory; a count
                        // above zero marks them for inventory selection.
                        if (sPartType.equals("F")) {
                            // First look up the flat rate number to see if it is in the part inventory.
                            sSQL.setLength(0);
                            // Counts inventory rows whose part_number equals this part id.
                            sSQL.append(" SELECT COUNT(*) FROM parts_inventory ");
                            sSQL.append(" WHERE part_number = " + Globals.addQuotes(sPartID));

                            // getSingleValueLong gives the count from the first column of the
                            // result.
                            if (Globals.getSingleValueLong(CONTEXT, sSQL.toString()) > 0) {
                                bFlat = true;
                            }
                        }

                        // Flat rate parts in inventory get their inventory parts selected.
                        if (bFlat && !sFrom.equals("EstimateList") && !sOpenedFrom.equals("ShoppingList")) {
                            // Flat-rate parts with inventory go to PartsInventory, except when
                            // editing an estimate or adding to a shopping list. The extras pass
                            // the same timestamp, row key, PO, location and warranty code that
                            // were just saved.
                            Intent i = new Intent(CONTEXT, PartsInventory.class);
                            i.putExtra("From", sFrom);
                            i.putExtra("flatRatePartId", sPartID);
                            i.putExtra("timeStamp", sHoldTime);
                            // -1 for a new entry; the saved row's _id when editing a material.
                            i.putExtra("iIDKey", iIDKey);
                            i.putExtra("poNumber", etPONumber.getText().toString());
                            i.putExtra("location", sSpinnerSelectedItem);
                            i.putExtra("warrantyFlag", sTemp);
                            if (!Globals.isNullOrEmpty(sOpenedFrom)) {
                                i.putExtra("OpenedFrom", sOpenedFrom);
                            }
                            startActivity(i);
                        } else {
                            // No survey for estimates or materials.
                            boolean bSurvey = true;

                            // Surveys are skipped when sFrom is "EstimateList" or "Materials"; new
                            // estimate and shopping-list entries can still open one.
                            if (sFrom.equals("EstimateList") || sFrom.equals("Materials")) {
                                bSurvey = false;
                            }

                            // Only this non-inventory path can start a survey; flat-rate parts
                            // sent to the inventory screen never reach it.
                            if (bSurvey) {
                                // The survey value is parsed as an int. A value that doesn't parse
                                // counts as no survey.
                                int nSurvey = 0;
                                try {
                                    // The survey column is parsed as an int: "3" opens survey 3,
                                    // while blank, null or non-integer text throws
                                    // NumberFormatException and counts as 0.
                                    nSurvey = Integer.parseInt(Globals.getSingleValueString("SELECT survey FROM Parts WHERE part_id = " +
                                            Globals.addQuotes(sPartID)));
                                } catch (NumberFormatException e) {
                                    nSurvey = 0;
                                }

                                // Survey ids above zero open SurveyQuestion with the part id and
                                // the same save timestamp, so the answers can be tied to this
                                // entry.
                                if (nSurvey > 0) {
                                    startActivity(new Intent(CONTEXT, SurveyQuestion.class)
                                            .putExtra("id", nSurvey)
                                            .putExtra("from", "Parts")
                                            .putExtra("fnPartNumber", sPartID)
                                            .putExtra("fnPartStamp", sHoldTime)
                                            .putExtra("iIDKey", iIDKey));
                                }
                            }
                            // END Survey Section
                        }

                        // Closes this screen after any next screen is started, so back from that
                        // screen skips this one.
                        finish();
                    } else {
                        // Shown only when the quantity is numeric and below 0.01; the screen stays
                        // open for correction.
                        new AlertDialog.Builder(CONTEXT)
                        .setTitle("Warning!")
                        .setMessage("Please enter a quantity greater than zero for this part.")
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                    }
                } catch (Exception e) {
                    // Any other error is printed and the screen stays open with nothing further
                    // done.
                    e.printStackTrace();
                }
            }
        });
    }
}
