/*
 * Shows the totals screen for the current work order and turns its bill items into a PDF invoice.
 * onCreate reads the work order and customer from the CurrentWorkOrder preferences and reads the
 * money strings and bill items from the launching intent. buildPrintRec then turns the bill items
 * into invoice lines, setupViews binds views and handlers, and buildTotals fills the summary rows
 * from local SQLite data and decides which rows show. The Print button writes the PDF from
 * printRec and the intent values and hands it to PrinterSettings. The Next button goes back,
 * records a price override through addTrans and starts Billing, or moves on to the next screen.
 */
package com.telvodor.android;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.draw.LineSeparator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Relies on the inherited work order, service id, scheduled date and customer id fields. onCreate
 * fills them from preferences before any other method runs, and the click handlers read them when
 * clicked.
 */
public class WOTotal extends HSActivity
{
    /**
     * Held so the anonymous listeners and dialogs below can pass the activity as a Context without
     * qualifying this.
     */
    private final Context CONTEXT = this;
    
    /**
     * Name of the launching screen from the from extra. It is never null after getExtras, and the
     * value WODetail hides the override price controls.
     */
    private String sFrom;
    /**
     * Bill items from the intent. buildPrintRec reads type, description, quantity and rate from
     * each item and treats the types Service, Crew and Parts differently.
     */
    public ArrayList<BillRec> woArray;
    /**
     * Service charge from the intent, 0 when absent. It is the service line's price, or a
     * multiplier of the crew subtotal when crew is priced into that line.
     */
    private double fdServiceCharge;
    /**
     * Surcharge amount from the intent, 0 when absent. The on-screen surcharge row needs it above
     * zero; the PDF surcharge row needs it non-zero.
     */
    private double fdSurcharge;
    /**
     * Tax, GST and PST arrive preformatted from the intent and are shown as given. The PDF picks
     * which of them to print from the tax flag and the HST option.
     */
    private String fsTax;
    private String fsGST;
	private String fsPST;
    
    /**
     * Preformatted strings from the intent. fsMinutes falls back to :00 in buildTotals when empty,
     * and fsTotal is also handed to the coupon, complete and override steps.
     */
    private String fsMinutes, fsService, fsParts, fsTotal;
        
    private TableRow trLastTimeIn, trTimeOnSite;
    private TableRow trLabor, trMaterials, trTax, trSurchargeName, trTotal, trContractStatus;
    private TextView tvLastTimeIn, tvTimeOnSite;
    private TextView tvLabor, tvMaterials, tvTax, tvlblSurchargeName, tvSurchargeName, tvTotal, tvOverridePrice, tvContractHours, tvContractHoursLabel;
    private EditText etOverridePrice;
        
    private String sWOStatus, sFirstName, sLastName, sAddress1, sAddress2;
    private String sCity, sState, sZipCode, sCompany, deleteMe, btnNextText;
            
    private Button btnCoupon, btnNext, btnPay, btnPrint;
    
    /**
     * Both formatters use the device default locale. The integer one rounds fractional part
     * quantities half-even, so 2.5 prints as 2 and 1234 as 1,234 in a US locale.
     */
    NumberFormat nfCurrency = NumberFormat.getCurrencyInstance();
    NumberFormat nfNoDecimals = NumberFormat.getIntegerInstance();
	/**
	 * Invoice lines, built once in onCreate by buildPrintRec and read row by row by the Print
	 * handler. Each line holds display strings for description, quantity, price and total.
	 */
	public ArrayList<PrintRec> printRec;
    
    // Private Methods **************************************************************************************
    
    private void buildPrintRec()
    {
        // Fills printRec in a fixed order: one service line, then each Crew item as its own line
        // when crew is not priced into the service, then each Parts item. Any exception is printed
        // and swallowed, so printRec may end up shorter than expected. If woArray is null, the
        // list stays empty.
        try
        {
            int i;
            double dSubTot = 0;
            
			printRec = new ArrayList<PrintRec>();
            // The service line is added even when no Service item exists; its description and
            // quantity then keep PrintRec's defaults and only the price is filled.
            PrintRec saveRec = new PrintRec();
            
            // Stops at the first Service item, so only items before it can add to the crew
            // subtotal. When gbPrintCrew is set, each Crew item seen adds rate times quantity; for
            // example, rate 40 and quantity 2.5 adds 100.
            for (i = 0; i < woArray.size(); ++i)
            {
                if (woArray.get(i).type.equals("Service"))
                {
                    saveRec.desc = woArray.get(i).description;
                    saveRec.quantity = "1";
                    break;
                }

                if (Globals.gbPrintCrew)
                {
                    if (woArray.get(i).type.equals("Crew"))
                    {
                        double quantity = woArray.get(i).quantity;
                        dSubTot += (woArray.get(i).rate * quantity);
                    }
                }
            }

            // With crew folded in, the service charge scales the subtotal: a charge of 1.5 and a
            // subtotal of 100 give a price and total of 150. With no crew subtotal, the charge
            // itself is the price.
            if (dSubTot > 0)
            {
                saveRec.price = nfCurrency.format(fdServiceCharge * dSubTot);
                saveRec.total = nfCurrency.format(fdServiceCharge * dSubTot);
            }
            else
            {
                saveRec.price = nfCurrency.format(fdServiceCharge);
                saveRec.total = nfCurrency.format(fdServiceCharge);
            }

            printRec.add(saveRec);
            
            // When crew is not folded into the service line, each Crew item becomes its own line.
            // Its price is the rate and its total is quantity times rate; for example, quantity
            // 1.5 at 40 gives 60.
            for (i = 0; i < woArray.size(); ++i)
            {
                if (!Globals.gbPrintCrew)
                {
                    if (woArray.get(i).type.equals("Crew"))
                    {
						PrintRec saveRec1 = new PrintRec();
                        saveRec1.desc = woArray.get(i).description;
						// Rounds quantity to at most four decimals with a US pattern, so the dot
						// survives Double.valueOf on any device locale. Double.toString then
						// renders 1.23456 as 1.2346 and 2 as 2.0.
						DecimalFormat nfFourDecimals = new DecimalFormat("#.####", new DecimalFormatSymbols(Locale.US));
						saveRec1.quantity = Double.toString(Double.valueOf(nfFourDecimals.format(woArray.get(i).quantity)));
						saveRec1.price = nfCurrency.format(woArray.get(i).rate);
                        saveRec1.total = nfCurrency.format(woArray.get(i).quantity * woArray.get(i).rate);
                        printRec.add(saveRec1);
                    }
                }                    
            }

            // Parts lines always follow all crew lines, wherever they sit in woArray, and show
            // their quantity as a whole number.
            for (i = 0; i < woArray.size(); ++i)
            {
                if (woArray.get(i).type.equals("Parts"))
                {
					PrintRec saveRec1 = new PrintRec();
                    saveRec1.desc = woArray.get(i).description;
                    saveRec1.quantity = nfNoDecimals.format(woArray.get(i).quantity);
					saveRec1.price = nfCurrency.format(woArray.get(i).rate);
                    saveRec1.total = nfCurrency.format(woArray.get(i).quantity * woArray.get(i).rate);
                    printRec.add(saveRec1);
                }
            }

            if (fdSurcharge > 0)
            {
				PrintRec saveRec1 = new PrintRec();
                saveRec1.desc = Globals.gsSurchargeName;
                saveRec1.quantity = "1";
                saveRec1.price = nfCurrency.format(fdSurcharge);
                saveRec1.total = nfCurrency.format(fdSurcharge);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Fills the summary rows on screen and decides which of them show, using the current work
     * order and service id, the intent values and several SQLite lookups. It opens a writable
     * database for the budget query; other lookups go through Globals helpers. An exception is
     * printed and stops the filling early, leaving later rows as they were.
     */
    private void buildTotals()
    {
    	String sScheduleType, sTime;
    	SQLiteDatabase db = null;
    	DBHelper dbHelper = new DBHelper(CONTEXT);
    	db = dbHelper.getWritableDatabase();
    	Cursor woData = null;
    	try
    	{               
    		StringBuilder sb = new StringBuilder();

	    	// Override price controls show only when overriding is allowed, the screen was not
	    	// opened from WODetail, and the service's schedule type is neither B nor J. Every
	    	// other path hides the label, the field and the coupon button.
	    	if (Globals.gsAllowOver.equals("Y"))
	    	{
	    		if (!sFrom.equals("WODetail"))
	    		{
	    			tvOverridePrice.setVisibility(View.VISIBLE);
			    	
		        	btnCoupon.setVisibility(View.VISIBLE);
			    	sb.setLength(0);
			    	sb.append("SELECT Schedule_type FROM Services WHERE service_id = " + Globals.addQuotes(sServiceID) + ";");
			    	sScheduleType = Globals.getSingleValueString(sb.toString());
			    	
			    	if (sScheduleType.equals("B") || sScheduleType.equals("J"))
			    	{
			    		tvOverridePrice.setVisibility(View.GONE);
		            	etOverridePrice.setVisibility(View.GONE);
		            	btnCoupon.setVisibility(View.GONE);
			    	}
			    	else
			    	{
			    		tvOverridePrice.setVisibility(View.VISIBLE);
		            	etOverridePrice.setVisibility(View.VISIBLE);
		            	btnCoupon.setVisibility(View.VISIBLE);
			    	}		        	
	    		}
	    		else
	        	{
	    			tvOverridePrice.setVisibility(View.GONE);
	    			etOverridePrice.setVisibility(View.GONE);
		        	btnCoupon.setVisibility(View.GONE);
	        	}
	    	}
	    	else
	    	{
	    		tvOverridePrice.setVisibility(View.GONE);
	    		etOverridePrice.setVisibility(View.GONE);
	        	btnCoupon.setVisibility(View.GONE);
	    	}

    		// Last time in comes from the newest crew time in CrewTime if the work order has any.
    		// Otherwise it comes from the newest time-in stamp (status I) in times, and otherwise
    		// it stays blank.
    		if (Globals.getSingleValueLong(CONTEXT,
    				"SELECT COUNT(*) FROM CrewTime WHERE wo_id = " + Globals.addQuotes(sWorkOrder) + ";") > 0)
    		{
    			sTime = Globals.sFormatDate(CONTEXT, Globals.parseDate(Globals.getSingleValueString(
    					"SELECT MAX(timeIn) FROM CrewTime WHERE wo_id = " + Globals.addQuotes(sWorkOrder) + ";")), true);
    		}
            else if (Globals.getSingleValueLong(CONTEXT,
                    "SELECT COUNT(*) FROM times WHERE work_order = " + Globals.addQuotes(sWorkOrder)) > 0)
            {
    			sTime = Globals.sFormatDate(CONTEXT, Globals.parseDate(Globals.getSingleValueString(
    					"SELECT MAX(datetime_stamp) FROM times WHERE status_id = 'I' AND work_order = " +
    					Globals.addQuotes(sWorkOrder) + ";")), true);
            }
            else
            {
            	sTime = "";
            }
    		
    		tvLastTimeIn.setText(sTime);

	    	if (Globals.isNullOrEmpty(fsMinutes))
	    		fsMinutes = ":00";
	    	
            // The budget lookup uses the work order stored in preferences, the same key onCreate
            // read into sWorkOrder.
            sb.setLength(0);
            sb.append(" SELECT budget_hours, actual_hours ");
            sb.append(" FROM WorkOrders ");
            sb.append(" WHERE work_order = " + Globals.addQuotes(Globals.getPreferenceString(CONTEXT,
                    "WORK_ORDER", "CurrentWorkOrder")));
            sb.append(";");
	    	
	    	woData = db.rawQuery(sb.toString(), null);
	    	
	    	// The contract row is shown only when a WorkOrders row exists and its budget_hours
	    	// text is non-empty and numeric. Both budget and actual are rounded to whole numbers.
	    	if (woData.moveToFirst()
	    			&& !Globals.isNullOrEmpty(woData.getString(woData.getColumnIndex("budget_hours")))
	    			&& Globals.isNumeric(woData.getString(woData.getColumnIndex("budget_hours"))))
	    	{
	    		long contractBudget, contractActual;
	    		contractBudget = Long.valueOf(Math.round(woData.getDouble(woData.getColumnIndex("budget_hours"))));
                contractActual = Long.valueOf(Math.round(woData.getDouble(woData.getColumnIndex("actual_hours"))));
                
                // The remaining amount is budget minus actual minus the minutes Billing counts for
                // this work order and scheduled date. For budget 600, actual 450 and 200 timed
                // minutes, the result is -50.
                long timedInMins = Billing.getTotalMinutes(CONTEXT, "Review",
                        Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"),
                        Globals.getPreferenceString(CONTEXT, "DATETIME_SCHEDULED", "CurrentWorkOrder"), "");
                
                long contractMinsAvail;
                if (!Globals.isNullOrEmpty(String.valueOf(timedInMins)) && Globals.isNumeric(String.valueOf(timedInMins)))
                    contractMinsAvail = contractBudget - contractActual - timedInMins;
                else
                    contractMinsAvail = contractBudget - contractActual;
                
	    		String overUnderBudget = getString(R.string.hoursUnderBudget);
	    		// A negative remainder is flipped to positive and labelled over budget, so -50
	    		// shows as 50 with the over-budget text. Zero counts as under budget.
	    		if (contractMinsAvail < 0)
	    		{
	    			contractMinsAvail = contractMinsAvail * -1;
	    			overUnderBudget = getString(R.string.hoursOverBudget);
	    		}

	    		tvContractHoursLabel.setText(getString(R.string.contractsSemi));
	    		tvContractHours.setText(Globals.MinutesToHours(contractMinsAvail) + " " + overUnderBudget);
	    		trContractStatus.setVisibility(View.VISIBLE);
	    	}
	    	
			tvTimeOnSite.setText(fsMinutes);
			
			// Money rows need both the global show-dollars setting and the service's own
			// ShowDollars column set to Y.
			if (Globals.gsShowDollars.equals("Y")
					&& Globals.getSingleValueString("SELECT ShowDollars FROM Services WHERE service_id = " +
					Globals.addQuotes(sServiceID)).equals("Y"))
			{
                trLabor.setVisibility(View.VISIBLE);
				tvLabor.setText(fsService);
                trMaterials.setVisibility(View.VISIBLE);
                tvMaterials.setText(fsParts);
                trTax.setVisibility(View.VISIBLE);
				tvTax.setText(fsTax);
				
				if (!Globals.isNullOrEmpty(Globals.gsSurchargeName))
				{
					if (fdSurcharge > 0)
					{
						// The label uses the text after the last colon of the surcharge name, so
						// Fuel:Fuel Surcharge gives Fuel Surcharge. A name made only of colons
						// splits to an empty array, and the whole name is used instead.
						String[] sArray = Globals.gsSurchargeName.split(":");
						
						NumberFormat nf = NumberFormat.getCurrencyInstance();
						trSurchargeName.setVisibility(View.VISIBLE);
						
						if (sArray.length > 0)
						{
							tvlblSurchargeName.setText(getString(R.string.surchargeName, sArray[sArray.length - 1]));
						}
						else
						{
							tvlblSurchargeName.setText(getString(R.string.surchargeName, Globals.gsSurchargeName));
						}
						
						tvSurchargeName.setText(nf.format(fdSurcharge));
					}
				}
				
				// Runs after the override checks above, so whenever dollars are shown the coupon
				// button ends up visible, even when the schedule type hid it.
				trTotal.setVisibility(View.VISIBLE);
    	    	btnCoupon.setVisibility(View.VISIBLE);
				tvTotal.setText(fsTotal);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
	        // Closing here covers both the normal and the exception path. The database is opened
	        // before the try, so a failure to open it propagates out of buildTotals.
	        if(woData != null && !woData.isClosed())
	            woData.close();
	        if (db != null && db.isOpen())
	        	db.close();
	    }
    }
    
    /**
     * Copies the values passed by the launching screen into fields; it must run before
     * buildPrintRec and buildTotals, which read them. Missing string extras stay null except from,
     * which becomes empty, and missing doubles become 0.
     */
    private void getExtras(Intent intent)
    {
    	fsMinutes = intent.getStringExtra("fsMinutes");
        fsService = intent.getStringExtra("fsService");
        fsParts = intent.getStringExtra("fsParts");
        fsTax = intent.getStringExtra("fsTax");
        fsTotal = intent.getStringExtra("fsTotal");
        fdSurcharge = intent.getDoubleExtra("fdSurcharge", 0);
        btnNextText = intent.getStringExtra("btnNext");
        sFrom = Globals.ifNullMakeEmpty(intent.getStringExtra("from"));
        // Null when the extra is missing; buildPrintRec then catches the failure and printRec
        // stays empty.
        woArray = intent.getParcelableArrayListExtra("woArray");
		fdServiceCharge = intent.getDoubleExtra("fdServiceCharge", 0);
		fsPST = intent.getStringExtra("fsPST");
		fsGST = intent.getStringExtra("fsGST");
    }
    
    /**
     * Back navigation happens only while the Next button reads the back text. When it reads next,
     * finish or anything else, the press is ignored, so the user must leave through the buttons.
     */
    @Override
    public void onBackPressed()
    {
        if (!btnNext.getText().equals(getString(R.string.next)))
        {
            if (btnNext.getText().equals(getString(R.string.back)))
                super.onBackPressed();
        }
    }
    
    /**
     * Order matters here. Preferences and intent values load first, and buildPrintRec needs
     * woArray. setupViews must bind the views before any text or visibility is set. All money and
     * contract rows start hidden so that buildTotals reveals only the ones that apply.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wototal);
        
        Globals.validateData(CONTEXT);

        sWorkOrder = Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder");
    	sServiceID = Globals.getPreferenceString(CONTEXT, "SERVICE_ID", "CurrentWorkOrder");
    	sDateTimeScheduled = Globals.getPreferenceString(CONTEXT, "DATETIME_SCHEDULED", "CurrentWorkOrder");
    	sWOStatus = Globals.getPreferenceString(CONTEXT, "WO_STATUS", "CurrentWorkOrder");
    	sCustID = Globals.getPreferenceString(CONTEXT, "CUST_ID", "CurrentWorkOrder");
    	sFirstName = Globals.getPreferenceString(CONTEXT, "FIRST_NAME", "CurrentWorkOrder");
    	sLastName = Globals.getPreferenceString(CONTEXT, "LAST_NAME", "CurrentWorkOrder");
    	sCompany = Globals.getPreferenceString(CONTEXT, "COMPANY", "CurrentWorkOrder");
    	sAddress1 = Globals.getPreferenceString(CONTEXT, "ADDRESS1", "CurrentWorkOrder");
    	sAddress2 = Globals.getPreferenceString(CONTEXT, "ADDRESS2", "CurrentWorkOrder");
    	sCity = Globals.getPreferenceString(CONTEXT, "CITY", "CurrentWorkOrder");
    	sState = Globals.getPreferenceString(CONTEXT, "STATE", "CurrentWorkOrder");
    	sZipCode = Globals.getPreferenceString(CONTEXT, "ZIP_CODE", "CurrentWorkOrder");
    	
    	getExtras(getIntent());
		buildPrintRec();
		setupViews();
		
        btnNext.setText(btnNextText);
        
        trLabor.setVisibility(TableRow.GONE);
        trMaterials.setVisibility(TableRow.GONE);
        trTax.setVisibility(TableRow.GONE);
        trSurchargeName.setVisibility(TableRow.GONE);
        trTotal.setVisibility(TableRow.GONE);
        trContractStatus.setVisibility(TableRow.GONE);
        
        if (Globals.gsShowDollars.equals("Y"))
        {
            String s = Globals.getSingleValueString("SELECT ShowDollars FROM Services WHERE service_id = " +
            		Globals.addQuotes(sServiceID));
                	
            if (s.equals("Y") && sWOStatus.equals("C"))
            {
            }
        }
        
        buildTotals();
        
        // For a completed work order opened with the back label, the pay button is hidden.
        if (sWOStatus.equals("C"))
        {
            if (btnNext.getText().toString().equals(getString(R.string.back)))
            {
            	btnPay.setVisibility(View.GONE);
            }
        }
        
        // Runs last, so it replaces the intent's label. With the finish text, both onBackPressed
        // and the Next handler treat the button as not back.
        if (Globals.gbHideSigScreen)
        	btnNext.setText(getString(R.string.finish));
    }
    
    /**
     * Binds the views, loads the stored override price into its field and attaches the coupon,
     * print and next handlers. It must run after getExtras and the preference reads, because the
     * handlers read the work order, service id and money strings from fields when clicked.
     */
    private void setupViews()
    {
    	btnCoupon = (Button) findViewById(R.id.WOTotal_BtnCoupon);
    	btnPrint = (Button) findViewById(R.id.WOTotal_BtnPrint);
    	btnPay = (Button) findViewById(R.id.WOTotal_BtnPay);
    	btnNext = (Button) findViewById(R.id.WOTotal_BtnNext);
		
    	trLastTimeIn = (TableRow) findViewById(R.id.WOTotal_trLastTimeIn);
		tvLastTimeIn = (TextView) trLastTimeIn.findViewById(R.id.WOTotal_trLastTimeIn_Text);
		trTimeOnSite = (TableRow) findViewById(R.id.WOTotal_trTimeOnSite);
		tvTimeOnSite = (TextView) trTimeOnSite.findViewById(R.id.WOTotal_trTimeOnSite_Text);
		trLabor = (TableRow) findViewById(R.id.WOTotal_trLabor);
		tvLabor = (TextView) trLabor.findViewById(R.id.WOTotal_trLabor_Text);
		trMaterials = (TableRow) findViewById(R.id.WOTotal_trMaterials);
		tvMaterials = (TextView) trMaterials.findViewById(R.id.WOTotal_trMaterials_Text);
		trTax = (TableRow) findViewById(R.id.WOTotal_trTax);
		tvTax = (TextView) trTax.findViewById(R.id.WOTotal_trTax_Text);
		trSurchargeName = (TableRow) findViewById(R.id.WOTotal_trSurchargeName);
        tvlblSurchargeName = (TextView) trSurchargeName.findViewById(R.id.WOTotal_trSurchargeName_lblText);
        tvSurchargeName = (TextView) trSurchargeName.findViewById(R.id.WOTotal_trSurchargeName_Text);
		trTotal = (TableRow) findViewById(R.id.WOTotal_trTotal);
		tvTotal = (TextView) trTotal.findViewById(R.id.WOTotal_trTotal_Text);
		tvOverridePrice = (TextView) findViewById(R.id.WOTotal_lblOverridePrice);
        etOverridePrice = (EditText) findViewById(R.id.WOTotal_OverridePrice);
        trContractStatus = (TableRow) findViewById(R.id.WOTotal_trContractBudget);
        tvContractHours = (TextView) trContractStatus.findViewById(R.id.WOTotal_trContractBudget_Hours);
        tvContractHoursLabel = (TextView) trContractStatus.findViewById(R.id.WOTotal_trContractBudget_Text);
        
        // The stored override is the field's starting value. The Next handler compares the field
        // with this same column to tell whether the user changed it.
        etOverridePrice.setText(Globals.getSingleValueString(
        		"SELECT price_override FROM WorkOrders WHERE work_order = " + Globals.addQuotes(sWorkOrder)));
        
    	btnCoupon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The coupon screen gets the current total as a preformatted string.
                Intent intent = new Intent(CONTEXT, Coupon.class);
                intent.putExtra("fsTotal", fsTotal);
                startActivity(intent);
            }
        });
		
		btnPrint.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Writes the invoice as a PDF named after the work order in the app's external
				// Downloads folder, then opens it in PrinterSettings. Any failure while building
				// is printed, and the viewer is not started.
				String sHeaderText, sTechComments, sAcceptedBy, sThankYou;
				boolean showDollars = false;

				Globals.gsShowDollarsOnInvoice = Globals.gsShowDollars;

				// The work order number is the file name, and FileOutputStream truncates an
				// existing file, so a new print replaces the earlier invoice for the same work
				// order.
				String rootPath = CONTEXT.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/" + sWorkOrder + ".pdf";
				StringBuilder compositeHeader = new StringBuilder();
				// Label and text columns of the comments table use a 1:3 ratio; the French layout
				// widens the label column to 2:3 for its longer wording.
				float[] techCommentsColumnWidths = new float[]{1f, 3f};

				// Determine if we need to provide bilingual documents.
				if (Globals.getPreferenceBoolean(CONTEXT, "PRINT_IN_FRENCH", "Options")) {
					// Bilingual header text
					sHeaderText = "Description";
					sTechComments = "Commentaires du technicien:";
					sAcceptedBy = "accepté par:";
					sThankYou = "Merci de nous avoir fait confiance.";
					techCommentsColumnWidths[0] = 2f;
				} else {
					sHeaderText = getString(R.string.description);
					sTechComments = getString(R.string.technicianComments);
					sAcceptedBy = getString(R.string.acceptedBy);
					sThankYou =getString(R.string.thankYouForYourBusiness);
				}

				try {
					Document document = new Document();
					// The writer is attached before open, so every element added afterwards goes
					// into this file.
					PdfWriter.getInstance(document, new FileOutputStream(rootPath));
					document.open();

					/***  TABLE 1  ***/
					PdfPTable tbl1 = new PdfPTable(3);			// header table
					// Header band: work order on the left, company block centered and today's date
					// on the right, all without borders.
					tbl1.setWidthPercentage(100);
					tbl1.setWidths(new float[]{1f, 1f ,1f});
					PdfPCell tbl1Cell1 = new PdfPCell(new Paragraph("Work Order: " + sWorkOrder));
					// The company block always has the name, the city line and the phone; the two
					// address lines are added only when non-empty.
					compositeHeader.append(Globals.gsCompanyName + '\n');
					if(!Globals.isNullOrEmpty(Globals.gsCompanyAddress1))
						compositeHeader.append(Globals.gsCompanyAddress1 + '\n');
					if(!Globals.isNullOrEmpty(Globals.gsCompanyAddress2))
						compositeHeader.append(Globals.gsCompanyAddress2 + '\n');
					compositeHeader.append(Globals.gsCompanyCity + ", " +
							Globals.gsCompanyState + " " +
							Globals.gsCompanyZip + '\n');
					compositeHeader.append(Globals.formatPhone(Globals.gsCompanyPhone));

					PdfPCell tbl1Cell2 = new PdfPCell(new Paragraph(compositeHeader.toString()));

					tbl1Cell2.setHorizontalAlignment(Element.ALIGN_CENTER);

					// French output uses a numeric year-month-day date; otherwise the full weekday
					// and month names are spelled out in US English.
					SimpleDateFormat sdf;

					// Determine if we need to provide bilingual documents.
					if (Globals.getPreferenceBoolean(CONTEXT, "PRINT_IN_FRENCH", "Options")) {
						// Bilingual date.
						sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
					} else {
						// Date for singe language.
						sdf = new SimpleDateFormat("EEEEEEEEE, MMMMMMMMM dd, y", Locale.US);
					}
					String currentDateTime = sdf.format(Calendar.getInstance().getTime());
					PdfPCell tbl1Cell3 = new PdfPCell(new Paragraph(currentDateTime));
					tbl1Cell3.setHorizontalAlignment(Element.ALIGN_RIGHT);

					tbl1Cell1.setBorder(Rectangle.NO_BORDER);
					tbl1Cell2.setBorder(Rectangle.NO_BORDER);
					tbl1Cell3.setBorder(Rectangle.NO_BORDER);

					tbl1.addCell(tbl1Cell1);
					tbl1.addCell(tbl1Cell2);
					tbl1.addCell(tbl1Cell3);
					document.add(tbl1);

					/***  TABLE - CUSTOMER INFO ***/
					compositeHeader.setLength(0);
					// if we have a company, use that, otherwise use first and last name combined
					if(Globals.isNullOrEmpty(sCompany)) {
						// Without a company name, the customer is named by first and last name
						// joined with a space.
						compositeHeader.append(sFirstName + " " + sLastName + '\n');
					} else {
						compositeHeader.append(sCompany + '\n');
					}
					// Empty address lines are skipped. The city line appears when any one of city,
					// state or zip is set, so missing parts leave only the comma and spaces.
					if(!Globals.isNullOrEmpty(sAddress1))
						compositeHeader.append(sAddress1 + '\n');
					if(!Globals.isNullOrEmpty(sAddress2))
						compositeHeader.append(sAddress2 + '\n');
					if (!Globals.isNullOrEmpty(sCity) || !Globals.isNullOrEmpty(sState) || !Globals.isNullOrEmpty(sZipCode))
						compositeHeader.append(sCity + ", " + sState + " " + sZipCode);

					// A leading of 12 points and 16 points of space above and below set the
					// customer block apart from the tables.
					Paragraph customerInfo = new Paragraph(12);
					customerInfo.setSpacingBefore(16f);
					customerInfo.setSpacingAfter(16f);
					customerInfo.add(compositeHeader.toString());
					document.add(customerInfo);

					/***  TABLE LINE ITEMS  ***/
					PdfPTable tbl2;
					// Four columns (description, quantity, unit price, charge) are used only when
					// dollars go on the invoice, totals-only is off and the service's ShowDollars
					// is Y. Every other case uses two columns and turns showDollars off, which
					// also drops the totals table.
					if (Globals.gsShowDollarsOnInvoice.equals("Y")) {
						if (Globals.gsTotalOnly.equals("N")) {
							showDollars = true;
							String s = Globals.getSingleValueString("SELECT ShowDollars FROM Services WHERE service_id = " + Globals.addQuotes(sServiceID));
							if (s.equals("Y")) {
								tbl2 = new PdfPTable(4);
								tbl2.setWidths(new float[]{4f, 1f, 1f, 1f});
							} else {
								showDollars = false;
								tbl2 = new PdfPTable(2);
								tbl2.setWidths(new float[]{4f, 1f});
							}
						} else {
							showDollars = false;
							tbl2 = new PdfPTable(2);
							tbl2.setWidths(new float[]{4f, 1f});
						}
					} else {
						showDollars = false;
						tbl2 = new PdfPTable(2);
						tbl2.setWidths(new float[]{4f, 1f});
					}

					tbl2.setWidthPercentage(100);

					PdfPCell tbl2Cell1 = new PdfPCell(new Paragraph(sHeaderText));
					tbl2Cell1.setHorizontalAlignment(Element.ALIGN_LEFT);
					tbl2Cell1.setPaddingBottom(8f);
					tbl2Cell1.setBorder(Rectangle.BOTTOM);

					// Determine if we need to provide bilingual documents.
					if (Globals.getPreferenceBoolean(CONTEXT, "PRINT_IN_FRENCH", "Options")) {
						// Bilingual quantity.
						sHeaderText = "quantité";
					} else {
						// Quantity for singe language.
						sHeaderText = getString(R.string.quantity);
					}
					PdfPCell tbl2Cell2 = new PdfPCell(new Paragraph(sHeaderText));
					tbl2Cell2.setHorizontalAlignment(Element.ALIGN_CENTER);
					tbl2Cell2.setPaddingBottom(8f);
					tbl2Cell2.setBorder(Rectangle.BOTTOM);

					tbl2.addCell(tbl2Cell1);
					tbl2.addCell(tbl2Cell2);

					// The extra header cells and the extra cells in each row below are both gated
					// on showDollars. This keeps every row filled to the column count the table
					// was built with.
					if (showDollars) {
						PdfPCell tbl2Cell3 = new PdfPCell(new Paragraph("Unit Price"));
						tbl2Cell3.setHorizontalAlignment(Element.ALIGN_CENTER);
						tbl2Cell3.setPaddingBottom(8f);
						tbl2Cell3.setBorder(Rectangle.BOTTOM);
						PdfPCell tbl2Cell4 = new PdfPCell(new Paragraph("Charge"));
						tbl2Cell4.setHorizontalAlignment(Element.ALIGN_CENTER);
						tbl2Cell4.setPaddingBottom(8f);
						tbl2Cell4.setBorder(Rectangle.BOTTOM);
						tbl2.addCell(tbl2Cell3);
						tbl2.addCell(tbl2Cell4);
					}

					for (int i = 0; i < printRec.size(); ++i) {
						// A tilde in a description starts a new line in the cell.
						PdfPCell tbl2Cell11 = new PdfPCell(new Paragraph(printRec.get(i).desc.replace("~", "\n")));
						tbl2Cell11.setHorizontalAlignment(Element.ALIGN_LEFT);
						tbl2Cell11.setVerticalAlignment(Element.ALIGN_CENTER);
						tbl2Cell11.setBorder(PdfPCell.NO_BORDER);
						tbl2Cell11.setPaddingTop(12f);

						PdfPCell tbl2Cell12 = new PdfPCell(new Paragraph(printRec.get(i).quantity));
						tbl2Cell12.setHorizontalAlignment(Element.ALIGN_CENTER);
						tbl2Cell12.setVerticalAlignment(Element.ALIGN_CENTER);
						tbl2Cell12.setBorder(PdfPCell.NO_BORDER);
						tbl2Cell12.setPaddingTop(12f);

						tbl2.addCell(tbl2Cell11);
						tbl2.addCell(tbl2Cell12);

						if (showDollars) {
							PdfPCell tbl2Cell13 = new PdfPCell(new Paragraph(printRec.get(i).price));
							tbl2Cell13.setHorizontalAlignment(Element.ALIGN_CENTER);
							tbl2Cell13.setVerticalAlignment(Element.ALIGN_CENTER);
							tbl2Cell13.setBorder(PdfPCell.NO_BORDER);
							tbl2Cell13.setPaddingTop(12f);
							PdfPCell tbl2Cell14 = new PdfPCell(new Paragraph(printRec.get(i).total));
							tbl2Cell14.setHorizontalAlignment(Element.ALIGN_CENTER);
							tbl2Cell14.setVerticalAlignment(Element.ALIGN_CENTER);
							tbl2Cell14.setBorder(PdfPCell.NO_BORDER);
							tbl2Cell14.setPaddingTop(12f);
							tbl2.addCell(tbl2Cell13);
							tbl2.addCell(tbl2Cell14);
						}
					}

					document.add(tbl2);

					/***  TABLE TOTALS  ***/
					if (showDollars) {
						// Totals sit in a quarter-width table, aligned right and kept together on
						// one page.
						PdfPTable tbl3 = new PdfPTable(2);
						tbl3.setWidthPercentage(25);
						tbl3.setKeepTogether(true);
						tbl3.setWidths(new float[]{1f, 1f});
						tbl3.setHorizontalAlignment(Element.ALIGN_RIGHT);

						// The surcharge row needs a non-empty name and a non-zero amount.
						if (!(Globals.gsSurchargeName.equals("")) && fdSurcharge != 0) {
							PdfPCell tbl3Cell1 = new PdfPCell(new Paragraph(Globals.gsSurchargeName + ":"));
							tbl3Cell1.setHorizontalAlignment(Element.ALIGN_LEFT);
							tbl3Cell1.setVerticalAlignment(Element.ALIGN_CENTER);
							tbl3Cell1.setBorder(PdfPCell.NO_BORDER);
							tbl3Cell1.setPaddingTop(24f);
							NumberFormat nf = NumberFormat.getCurrencyInstance();
							PdfPCell tbl3Cell2 = new PdfPCell(new Paragraph(nf.format(fdSurcharge)));
							tbl3Cell2.setHorizontalAlignment(Element.ALIGN_RIGHT);
							tbl3Cell2.setVerticalAlignment(Element.ALIGN_CENTER);
							tbl3Cell2.setBorder(PdfPCell.NO_BORDER);
							tbl3Cell2.setPaddingTop(24f);

							tbl3.addCell(tbl3Cell1);
							tbl3.addCell(tbl3Cell2);
						}

						// Tax flag C prints the split taxes: one HST row showing the GST string
						// when USE_HST is on, otherwise a PST row and a GST row. Any other flag
						// prints a single Tax row with fsTax.
						if (Globals.gsTaxFlag.equals("C")) {
							if (Globals.getPreferenceBoolean(CONTEXT, "USE_HST", "Options")) {
								PdfPCell tbl3Cell3 = new PdfPCell(new Paragraph("HST:"));
								tbl3Cell3.setHorizontalAlignment(Element.ALIGN_LEFT);
								tbl3Cell3.setVerticalAlignment(Element.ALIGN_CENTER);
								tbl3Cell3.setBorder(PdfPCell.NO_BORDER);
								// The first tax row gets 24 points of top padding when no
								// surcharge name is set, and 12 otherwise. The padding depends on
								// the name alone, not on whether the surcharge row was added.
								if (!(Globals.gsSurchargeName.equals(""))) {
									tbl3Cell3.setPaddingTop(12f);
								} else {
									tbl3Cell3.setPaddingTop(24f);
								}
								PdfPCell tbl3Cell4 = new PdfPCell(new Paragraph(fsGST));
								tbl3Cell4.setHorizontalAlignment(Element.ALIGN_RIGHT);
								tbl3Cell4.setVerticalAlignment(Element.ALIGN_CENTER);
								tbl3Cell4.setBorder(PdfPCell.NO_BORDER);
								if (!(Globals.gsSurchargeName.equals(""))) {
									tbl3Cell4.setPaddingTop(12f);
								} else {
									tbl3Cell4.setPaddingTop(24f);
								}
								tbl3.addCell(tbl3Cell3);
								tbl3.addCell(tbl3Cell4);
							} else {
								// Provide both the PST and the GST
								PdfPCell tbl3Cell5 = new PdfPCell(new Paragraph("PST:"));
								tbl3Cell5.setHorizontalAlignment(Element.ALIGN_LEFT);
								tbl3Cell5.setVerticalAlignment(Element.ALIGN_CENTER);
								tbl3Cell5.setBorder(PdfPCell.NO_BORDER);
								if (!(Globals.gsSurchargeName.equals(""))) {
									tbl3Cell5.setPaddingTop(12f);
								} else {
									tbl3Cell5.setPaddingTop(24f);
								}
								PdfPCell tbl3Cell6 = new PdfPCell(new Paragraph(fsPST));
								tbl3Cell6.setHorizontalAlignment(Element.ALIGN_RIGHT);
								tbl3Cell6.setVerticalAlignment(Element.ALIGN_CENTER);
								tbl3Cell6.setBorder(PdfPCell.NO_BORDER);
								if (!(Globals.gsSurchargeName.equals(""))) {
									tbl3Cell6.setPaddingTop(12f);
								} else {
									tbl3Cell6.setPaddingTop(24f);
								}
								tbl3.addCell(tbl3Cell5);
								tbl3.addCell(tbl3Cell6);
								PdfPCell tbl3Cell7 = new PdfPCell(new Paragraph("GST:"));
								tbl3Cell7.setHorizontalAlignment(Element.ALIGN_LEFT);
								tbl3Cell7.setVerticalAlignment(Element.ALIGN_CENTER);
								tbl3Cell7.setBorder(PdfPCell.NO_BORDER);
								PdfPCell tbl3Cell8 = new PdfPCell(new Paragraph(fsGST));
								tbl3Cell8.setHorizontalAlignment(Element.ALIGN_RIGHT);
								tbl3Cell8.setVerticalAlignment(Element.ALIGN_CENTER);
								tbl3Cell8.setBorder(PdfPCell.NO_BORDER);
								tbl3.addCell(tbl3Cell7);
								tbl3.addCell(tbl3Cell8);
							}

						} else {
							sHeaderText += "Tax:\t\t" + fsTax;
							PdfPCell tbl3Cell5 = new PdfPCell(new Paragraph("Tax:"));
							tbl3Cell5.setHorizontalAlignment(Element.ALIGN_LEFT);
							tbl3Cell5.setVerticalAlignment(Element.ALIGN_CENTER);
							tbl3Cell5.setBorder(PdfPCell.NO_BORDER);
							if (!(Globals.gsSurchargeName.equals(""))) {
								tbl3Cell5.setPaddingTop(12f);
							} else {
								tbl3Cell5.setPaddingTop(24f);
							}
							PdfPCell tbl3Cell6 = new PdfPCell(new Paragraph(fsTax));
							tbl3Cell6.setHorizontalAlignment(Element.ALIGN_RIGHT);
							tbl3Cell6.setVerticalAlignment(Element.ALIGN_CENTER);
							tbl3Cell6.setBorder(PdfPCell.NO_BORDER);
							if (!(Globals.gsSurchargeName.equals(""))) {
								tbl3Cell6.setPaddingTop(12f);
							} else {
								tbl3Cell6.setPaddingTop(24f);
							}
							tbl3.addCell(tbl3Cell5);
							tbl3.addCell(tbl3Cell6);
						}

						// Total Due always closes the totals table and prints fsTotal as passed
						// in.
						PdfPCell tbl3Cell9 = new PdfPCell(new Paragraph("Total Due:"));
						tbl3Cell9.setHorizontalAlignment(Element.ALIGN_LEFT);
						tbl3Cell9.setVerticalAlignment(Element.ALIGN_CENTER);
						tbl3Cell9.setBorder(PdfPCell.NO_BORDER);
						tbl3Cell9.setPaddingTop(12f);
						PdfPCell tbl3Cell10 = new PdfPCell(new Paragraph(fsTotal));
						tbl3Cell10.setHorizontalAlignment(Element.ALIGN_RIGHT);
						tbl3Cell10.setVerticalAlignment(Element.ALIGN_CENTER);
						tbl3Cell10.setBorder(PdfPCell.NO_BORDER);
						tbl3Cell10.setPaddingTop(12f);
						tbl3.addCell(tbl3Cell9);
						tbl3.addCell(tbl3Cell10);
						document.add(tbl3);
					}

					/***  TABLE 4 (tech's comments and accepted by) ***/
					PdfPTable tbl4 = new PdfPTable(2);
					// The comments and acceptance lines always print. The empty cell beside the
					// accepted-by label has 40 points of bottom padding, which leaves room for a
					// signature.
					tbl4.setWidthPercentage(100);
					tbl4.setKeepTogether(true);
					tbl4.setWidths(techCommentsColumnWidths);

					PdfPCell tbl4Cell1 = new PdfPCell(new Paragraph(sTechComments));
					tbl4Cell1.setHorizontalAlignment(Element.ALIGN_LEFT);
					tbl4Cell1.setVerticalAlignment(Element.ALIGN_CENTER);
					tbl4Cell1.setBorder(Rectangle.NO_BORDER);
					tbl4Cell1.setPaddingTop(16f);

					// Comments come from the FIELD_REMARKS preference of the current work order.
					PdfPCell tbl4Cell2 = new PdfPCell(new Paragraph(Globals.getPreferenceString(CONTEXT, "FIELD_REMARKS", "CurrentWorkOrder")));
					tbl4Cell2.setHorizontalAlignment(Element.ALIGN_LEFT);
					tbl4Cell2.setVerticalAlignment(Element.ALIGN_CENTER);
					tbl4Cell2.setBorder(Rectangle.NO_BORDER);
					tbl4Cell2.setPaddingTop(16f);

					tbl4.addCell(tbl4Cell1);
					tbl4.addCell(tbl4Cell2);

					PdfPCell tbl4Cell3 = new PdfPCell(new Paragraph(sAcceptedBy));
					tbl4Cell3.setHorizontalAlignment(Element.ALIGN_LEFT);
					tbl4Cell3.setVerticalAlignment(Element.ALIGN_CENTER);
					tbl4Cell3.setBorder(Rectangle.NO_BORDER);
					tbl4Cell3.setPaddingTop(24f);
					tbl4Cell3.setPaddingBottom(40f);

					PdfPCell tbl4Cell4 = new PdfPCell(new Paragraph(""));
					tbl4Cell4.setHorizontalAlignment(Element.ALIGN_LEFT);
					tbl4Cell4.setVerticalAlignment(Element.ALIGN_CENTER);
					tbl4Cell4.setBorder(Rectangle.NO_BORDER);
					tbl4Cell4.setPaddingTop(24f);
					tbl4Cell4.setPaddingBottom(40f);

					tbl4.addCell(tbl4Cell3);
					tbl4.addCell(tbl4Cell4);

					document.add(tbl4);

					// horizontal line
					LineSeparator line = new LineSeparator(0.5f, 50f, BaseColor.BLACK, Element.ALIGN_LEFT, 0f);
					// A half-point black rule spanning half the page width, aligned left.
					document.add(line);

					// thank you message
					Paragraph pTY = new Paragraph(sThankYou);
					pTY.setSpacingBefore(20f);
					// An indent of 72 points is one inch.
					pTY.setIndentationLeft(72f);
					document.add(pTY);

					// optional PS
					if (!(Globals.isNullOrEmpty(Globals.gsPostScript))) {
						// The postscript paragraph is added only when gsPostScript is non-empty.
						Paragraph pPS = new Paragraph(12);
						pPS.setSpacingBefore(20f);
						pPS.add(Globals.gsPostScript);
						document.add(pPS);
					}

					// Closing finishes and flushes the PDF, so it must happen before the file is
					// handed to another screen.
					document.close();

					// send file to print routine for viewing
					Uri path = Uri.fromFile(new File(rootPath));
					// PrinterSettings receives the file as a Uri extra named path. CLEAR_TOP
					// brings an existing PrinterSettings to the front and drops the activities
					// above it.
					Intent printingIntent = new Intent(CONTEXT, PrinterSettings.class);
					printingIntent.putExtra("path", path);
					printingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					try {
						startActivity(printingIntent);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(CONTEXT, "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (DocumentException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
        });
    	
        // With the back label, the button just finishes. Otherwise a non-empty override that
        // differs from the stored one is confirmed in a dialog, and an unchanged field moves
        // straight on.
        btnNext.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (btnNext.getText().toString().equals(getString(R.string.back)))
                {
                    finish();
                }
                else 
                {
                	String sPriceOverride = etOverridePrice.getText().toString().trim();
                	String sWOPriceOverride = Globals.getSingleValueString(
                			"SELECT price_override FROM WorkOrders WHERE work_order = " + Globals.addQuotes(sWorkOrder));
                	
                	// The comparison is on text, so a stored 95 and a typed 95.00 count as changed
                	// and prompt the dialog.
                	if (!Globals.isNullOrEmpty(sPriceOverride) && !sPriceOverride.equals(sWOPriceOverride))
                	{
                    	NumberFormat nf = NumberFormat.getCurrencyInstance();
                		new AlertDialog.Builder(CONTEXT)
                            .setTitle(getString(R.string.overrideTitle))
                            .setMessage(getString(R.string.overridePrompt, fsTotal,
                                    nf.format(Double.parseDouble(etOverridePrice.getText().toString()))))
                            .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int id)
                                {
                                	// Deleting any earlier V transaction for this work order and
                                	// scheduled date before adding the new one leaves at most one
                                	// override record per visit.
                                	SQLiteDatabase db = null;
                                	DBHelper dbHelper = new DBHelper(CONTEXT);
                                	db = dbHelper.getWritableDatabase();
                                	db.beginTransaction();
                                	db.execSQL("DELETE FROM trans WHERE transtype = 'V' AND Field1 = " +
                                			Globals.addQuotes(sWorkOrder) + " AND Field7 = " +
        		                    		Globals.addQuotes(sDateTimeScheduled) + ";");
        		                    db.setTransactionSuccessful();
        		                    db.endTransaction();
        		                    db.close();
        		                    // The V record carries the work order, owner, original total,
        		                    // typed override, current time and scheduled date in fields 1
        		                    // to 5 and 7. V matches none of addTrans's special branches,
        		                    // so only the backup lines and the trans row are written.
        		                    addTrans("V", sWorkOrder, Globals.gOwner, String.valueOf(fsTotal),
        		                    		etOverridePrice.getText().toString(),
        		                    		Globals.getCurrentDateTime(true, true),
        		                    		"", sDateTimeScheduled, "", "", "", "", false, false);
                                	// Billing is started only after the override row has been
                                	// written.
                                	Billing billFunctions = new Billing(CONTEXT, "WOTotal");
                                	billFunctions.execute();
                                }
                            })
                            .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    // Declining keeps the old total and follows the same
                                    // navigation as the unchanged path below.
                                    if (Globals.gbHideSigScreen)
                        			{
                        				if (!(Globals.gsOneSchedule.equals("Y")))
                        				{
                        					if (Globals.gsSyncPrompt.equals("Y"))
                        					{
                        						Intent i = new Intent(CONTEXT, WebSyncPassword.class);
                        						startActivity(i);
                        					}
                        					else
                        					{
                        					Intent i = new Intent(CONTEXT, WOList.class);
                        					// CLEAR_TOP with SINGLE_TOP returns to the existing
                        					// list instead of stacking a new one.
                        					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            				startActivity(i);
                        					}
                        				}
                        			}
                        			else
                        			{
                        				Intent i = new Intent(CONTEXT, Complete.class);
                        				i.putExtra("Total", fsTotal);
                        				startActivity(i);
                        			}
                                }
                            })
                            .show();
                	}
                	else
                	{
                		// With the signature screen hidden and the one-schedule setting not Y,
                		// this goes to the sync password screen when the sync prompt is on, else
                		// back to the work order list. With the one-schedule setting Y, nothing is
                		// started. Otherwise the Complete screen receives the total.
                		if (Globals.gbHideSigScreen)
            			{
            				if (!(Globals.gsOneSchedule.equals("Y")))
            				{
            					if (Globals.gsSyncPrompt.equals("Y"))
            					{
            						Intent i = new Intent(CONTEXT, WebSyncPassword.class);
            						startActivity(i);
            					}
            					else
            					{
            					Intent i = new Intent(CONTEXT, WOList.class);
            					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                				startActivity(i);
            					}
            				}
            			}
                    	else
            			{
            				Intent i = new Intent(CONTEXT, Complete.class);
            				i.putExtra("Total", fsTotal);
            				startActivity(i);
            			}
                	}
                }
            }
        });
    }
	
	/**
	 * Applies one transaction to the local database, logs it to two backup files and, except for
	 * types Z and @, inserts it into trans. S writes time-in or time-out rows, R, O and B update
	 * the current work order, T drops the earlier matching T row, and @ adds a survey row. Returns
	 * false when a crew member is already timed in elsewhere or any step throws, and true
	 * otherwise.
	 */
	private boolean addTrans(String asType, String asField1, String asField2, String asField3,
    		                 String asField4, String asField5, String asField6, String asField7,
    		                 String asField8, String asField9, String asField10, String asField11,
							 boolean abForceOut, boolean bFromPause)
	{
		SQLiteDatabase db = null;
		DBHelper dbHelper = new DBHelper(CONTEXT);
		
		try
		{
			long recCount;
			String s;
            StringBuilder sSQL = new StringBuilder();
            // Read from preferences here rather than from the activity fields; these locals hide
            // the fields for the rest of the method.
            String sWorkOrder = Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder");
            String sServiceID = Globals.getPreferenceString(CONTEXT, "SERVICE_ID", "CurrentWorkOrder");
			String sField1, sField2, sField3, sField4, sField5;
			String sField6, sField7, sField8, sField9, sField10, sField11;

			sSQL.setLength(0);
			if (asType.equals("S"))
			{
				if (asField3.equals("I"))  // TimeIn
				{
					if (!abForceOut)
					{
						// With one-time-in enforced and no forced time-out, any unpaused CrewTime
						// row for the crew member in field 2 blocks the time-in. A warning names
						// them, and nothing is written.
						if (Globals.gsOneTimeIn.equals("Y"))
						{
							sSQL.append("SELECT COUNT(*) FROM crewtime WHERE crew_id = " +
									Globals.addQuotes(asField2) + " AND pause_flag <> 'P';");
							recCount = Globals.getSingleValueLong(CONTEXT, sSQL.toString());
							
							if (recCount > 0)
							{
								sSQL.setLength(0);
								sSQL.append("SELECT employee_description FROM employees WHERE employee_id = " +
										Globals.addQuotes(asField2) + ";");
								s = Globals.getSingleValueString(sSQL.toString());
								
								new AlertDialog.Builder(CONTEXT)
						    		.setTitle("Warning!")
						    		.setMessage(s + " is already timed into another work order. Please time them " +
						    				"out of that work order before continuing.")
						    		.setPositiveButton(android.R.string.ok, null)
						    		.show();
								
								return false;
							}
						}

					}
					
					// For admin work order 0 with optional remarks, field 11 takes
					// Globals.gsEntry; the cancelled marker or blank text stores an empty reason.
					if (sWorkOrder.equals("0") && Globals.gbRemarksOpt && !abForceOut)
					{
						Intent remarksIntent = new Intent();
						remarksIntent.setClass(CONTEXT, RemarksEntry.class);
						remarksIntent.putExtra("Title", "Admin Time Reason");
						remarksIntent.putExtra("Text", Globals.getPreferenceString(CONTEXT, "FIELD_REMARKS", "CurrentWorkOrder"));
						remarksIntent.putExtra("From", "Times");
						remarksIntent.putExtra("Type", "Remarks");
						startActivity(remarksIntent);
						
						if (Globals.gsEntry.equals("ENTRY CANCELLED") || Globals.gsEntry.trim().equals(""))
						{
							asField11 = "";
						}
						else
						{
							asField11 = Globals.gsEntry;
						}
					}
				}
				else if (asField3.equals("O"))  // TimeOut
				{
					// A time-out that does not come from a pause first removes the CrewTime rows
					// whose wo_id matches field 2. For admin work order 0, only the rows with the
					// current service as admin type are removed.
					if (!bFromPause)
					{
						db = dbHelper.getWritableDatabase();
						db.beginTransaction();

						if (asField1.equals("0"))  // Admin Work Order
						{
							db.execSQL("DELETE FROM crewtime WHERE wo_id = " +
									   Globals.addQuotes(asField2) +
									   " AND admin_type = " + Globals.addQuotes(sServiceID) + ";");
						}
						else
						{
							db.execSQL("DELETE FROM crewtime WHERE wo_id = " +
									   Globals.addQuotes(asField2) + ";");
						}
						
						db.setTransactionSuccessful();
						db.endTransaction();
						db.close();
					}
				}

				// Both time-in and time-out insert a times row. It takes the work order from field
				// 1, the scheduled and stamp times from fields 7 and 5 reformatted, crew from
				// field 2, status from field 3, category from field 6 and helper flag from field
				// 9, with previous history N and blank coordinates.
				if (asField3.equals("I") || asField3.equals("O"))  // TimeIn or TimeOut
				{
					db = dbHelper.getWritableDatabase();
					db.beginTransaction();

					sSQL.setLength(0);
					sSQL.append("INSERT INTO times (work_order, datetime_scheduled, ");
					sSQL.append("crew_id, status_id, datetime_stamp, work_category, ");
					sSQL.append("helper_flag, previous_history, lat, lon) VALUES(");
					sSQL.append(Globals.addQuotes(asField1) + ", ");
					
					sField7 = Globals.sFormatYYYY(CONTEXT, asField7, true, true);
					sSQL.append(Globals.addQuotes(sField7) + ", ");
					
					sSQL.append(Globals.addQuotes(asField2) + ", ");
					sSQL.append(Globals.addQuotes(asField3) + ", ");
					
					sField5 = Globals.sFormatYYYY(CONTEXT, asField5, true, true);								
					sSQL.append(Globals.addQuotes(sField5) + ", ");
					
					sSQL.append(Globals.addQuotes(asField6) + ", ");
					sSQL.append(Globals.addQuotes(asField9) + ", ");
					sSQL.append("'N', ");
					sSQL.append("'', ");
					sSQL.append("'');");
			        db.execSQL(sSQL.toString());

			        db.setTransactionSuccessful();
			        db.endTransaction();
			        db.close();
				}
			}
			else if (asType.equals("R"))  // Remarks
			{
				// Remarks store field 6 on the current work order from preferences.
				db = dbHelper.getWritableDatabase();
				db.beginTransaction();

				sSQL.setLength(0);
		        sSQL.append("UPDATE WorkOrders SET field_remarks = " + Globals.addQuotes(asField6));
		        sSQL.append(" WHERE work_order = " + Globals.addQuotes(sWorkOrder) + ";");
		        db.execSQL(sSQL.toString());
		        
		        db.setTransactionSuccessful();
		        db.endTransaction();
		        db.close();
			}
			else if (asType.equals("O"))  // PO Number
			{
				// The PO number comes from field 4 and is stored on the current work order.
				db = dbHelper.getWritableDatabase();
				db.beginTransaction();

				sSQL.setLength(0);
		        sSQL.append("UPDATE WorkOrders SET po_number = " + Globals.addQuotes(asField4));
		        sSQL.append(" WHERE work_order = " + Globals.addQuotes(sWorkOrder) + ";");
		        db.execSQL(sSQL.toString());
		        
		        db.setTransactionSuccessful();
		        db.endTransaction();
		        db.close();
			}
			else if (asType.equals("B"))  // Service Change
			{
				// A service change stores the new service id from field 4, with its looked-up
				// description, both in the table and in the current work order preferences, so
				// later screens read the new service.
				s = Globals.getSingleValueString("SELECT service_desc FROM services " +
						                         "WHERE service_id = " + Globals.addQuotes(asField4));

				db = dbHelper.getWritableDatabase();
				db.beginTransaction();

				sSQL.setLength(0);
		        sSQL.append("UPDATE WorkOrders SET service_id = " + Globals.addQuotes(asField4));
		        sSQL.append(" , service_description = " + Globals.addQuotes(s));
		        sSQL.append(" WHERE work_order = " + Globals.addQuotes(sWorkOrder) + ";");
		        db.execSQL(sSQL.toString());
		        
		        db.setTransactionSuccessful();
		        db.endTransaction();
		        db.close();

		        Globals.setPreferenceString(CONTEXT, "SERVICE_ID", asField4, "CurrentWorkOrder");
    	        Globals.setPreferenceString(CONTEXT, "SERVICE_DESCRIPTION", s, "CurrentWorkOrder");
			}
			else if (asType.equals("T"))
			{
				db = dbHelper.getWritableDatabase();
				db.beginTransaction();

				sSQL.setLength(0);
				// Removes the earlier T record with the same first three fields; the common insert
				// below then adds the new one, so T entries replace each other.
				sSQL.append("DELETE FROM trans WHERE transtype = 'T' ");
				sSQL.append(" AND field1 = " + Globals.addQuotes(asField1));
				sSQL.append(" AND field2 = " + Globals.addQuotes(asField2));
				sSQL.append(" AND field3 = " + Globals.addQuotes(asField3) + ";");
		        db.execSQL(sSQL.toString());
		        
		        db.setTransactionSuccessful();
		        db.endTransaction();
		        db.close();
			}
			else if (asType.equals("@"))  // Materials Survey
			{
				db = dbHelper.getWritableDatabase();
				db.beginTransaction();

				sSQL.setLength(0);
				// Survey answers go into Materials_Survey from fields 1 to 10; type @ is then left
				// out of trans.
				sSQL.append("INSERT INTO Materials_Survey(work_order, survey_id, question_id, part_id, ");
				sSQL.append(" datetime_stamp, answer, datetime_scheduled, NA_answer, dollar_value, office_notify) VALUES(");
		        sSQL.append(Globals.addQuotes(asField1) + ", ");
		        sSQL.append(Globals.addQuotes(asField2) + ", ");
		        sSQL.append(Globals.addQuotes(asField3) + ", ");
		        sSQL.append(Globals.addQuotes(asField4) + ", ");
		        sSQL.append(Globals.addQuotes(asField5) + ", ");
		        sSQL.append(Globals.addQuotes(asField6) + ", ");
		        sSQL.append(Globals.addQuotes(asField7) + ", ");
		        sSQL.append(Globals.addQuotes(asField8) + ", ");
		        sSQL.append(Globals.addQuotes(asField9) + ", ");
				sSQL.append(Globals.addQuotes(asField10) + ");");
		        db.execSQL(sSQL.toString());
		        
		        db.setTransactionSuccessful();
		        db.endTransaction();
		        db.close();				
			}

			// Fields are cleaned with sConvertBadChars before the backup line and the trans
			// insert; the table writes above used the raw values.
			sField1 = Globals.sConvertBadChars(asField1);
			sField2 = Globals.sConvertBadChars(asField2);
			sField3 = Globals.sConvertBadChars(asField3);
			sField4 = Globals.sConvertBadChars(asField4);
			sField5 = Globals.sConvertBadChars(asField5);
			sField6 = Globals.sConvertBadChars(asField6);
			sField7 = Globals.sConvertBadChars(asField7);
			sField8 = Globals.sConvertBadChars(asField8);
			sField9 = Globals.sConvertBadChars(asField9);
			sField10 = Globals.sConvertBadChars(asField10);
			sField11 = Globals.sConvertBadChars(asField11);
			
			sSQL.setLength(0);
            // The backup line starts with a sequence number equal to the current trans row count
            // plus one, so 41 rows gives 42. The type and the 11 fields follow, separated by tabs,
            // and the line ends with CRLF.
            sSQL.append(String.valueOf(Globals.getSingleValueLong(CONTEXT, "SELECT COUNT(*) FROM trans") + 1) + "\t");
            sSQL.append(asType + "\t");
            sSQL.append(sField1 + "\t");
            sSQL.append(sField2 + "\t");
            sSQL.append(sField3 + "\t");
            sSQL.append(sField4 + "\t");
            sSQL.append(sField5 + "\t");
            sSQL.append(sField6 + "\t");
            sSQL.append(sField7 + "\t");
            sSQL.append(sField8 + "\t");
			sSQL.append(sField9 + "\t");
			sSQL.append(sField10 + "\t");
            sSQL.append(sField11 + "\r\n");
			
            // The same line is appended to both files, with the type code written unconverted.
            Globals.saveDataToFile(CONTEXT, "transbackup.txt", sSQL.toString(), true);
            Log.v("saveDataToFile", "transbackup.txt");
			
            Globals.saveDataToFile(CONTEXT, "Completebackup.txt", sSQL.toString(), true);
			Log.v("saveDataToFile", "Completebackup.txt");
			
			// Types Z and @ stop at the backup files; every other type gets a trans row.
			if (!asType.equals("Z") && !asType.equals("@"))
			{
				db = dbHelper.getWritableDatabase();
				db.beginTransaction();
				
				sSQL.setLength(0);
				sSQL.append("INSERT INTO trans(transtype, field1, field2, field3, ");
				sSQL.append("field4, field5, field6, field7, field8, field9, field10, field11) VALUES(");
				sSQL.append(Globals.addQuotes(asType) + ", ");
				sSQL.append(Globals.addQuotes(sField1) + ", ");
				sSQL.append(Globals.addQuotes(sField2) + ", ");
				sSQL.append(Globals.addQuotes(sField3) + ", ");
				sSQL.append(Globals.addQuotes(sField4) + ", ");
				sSQL.append(Globals.addQuotes(sField5) + ", ");
				sSQL.append(Globals.addQuotes(sField6) + ", ");
				sSQL.append(Globals.addQuotes(sField7) + ", ");
				sSQL.append(Globals.addQuotes(sField8) + ", ");
				sSQL.append(Globals.addQuotes(sField9) + ", ");
				sSQL.append(Globals.addQuotes(sField10) + ", ");
		        sSQL.append(Globals.addQuotes(sField11) + "); ");
		        db.execSQL(sSQL.toString());

		        db.setTransactionSuccessful();
		        // The connection opened for this insert is closed by the finally block.
		        db.endTransaction();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// A failed step returns false, but writes already committed by earlier steps stay in
			// place.
			return false;
		}
        finally
		{
        	// Closes whichever connection is still open, covering both the trans insert and any
        	// branch that threw before its own close.
        	if(db != null && db.isOpen()) 
				db.close();
        }

		return true;	
	}
}
