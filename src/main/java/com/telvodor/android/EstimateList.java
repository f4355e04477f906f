/*
 * Shows the estimate line items of the current work order, whose key is read from the
 * "CurrentWorkOrder" preferences, together with calculated labor, parts total, tax and final bid,
 * and can print the estimate as a PDF. onCreate opens a cursor over the Estimates rows, and the
 * adapter renders each row from it. The adapter's notifyDataSetChanged requeries that cursor and
 * recalculates the totals into the edit fields, and onResume triggers it on every return from a
 * child screen. Save and Print first pass through saveRecord, which checks the input and writes it
 * to the database. Print then builds the PDF through buildEstimateReport and buildPrintRec and
 * hands the file to PrinterSettings. mCursor, bDataChanged and bRefreshingTotals are shared by the
 * listeners, the adapter and the text watcher.
 */
package com.telvodor.android;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.draw.LineSeparator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class EstimateList extends HSActivity
{
	/**
	 * The activity itself, kept final so anonymous listeners and the inner adapter can use it as
	 * their Context.
	 */
	private final Context					CONTEXT		= this;
	/**
	 * Decides whether Cancel asks "Save changes?" and whether Save rewrites price_override. The
	 * man-hours watcher sets it on a real user edit, and any focus change of the final-bid field
	 * sets it too.
	 */
	private boolean							bDataChanged		= false;
	private ListView						lvList;
	private Button							btnAdd, btnDelete, btnSave, btnRemarks, btnTemplate, btnPrint, btnCancel;
	/**
	 * Estimates rows of the current work order, ordered by RecCount. List positions equal cursor
	 * positions, which is how delete, item click and getView find a row.
	 */
	private Cursor							mCursor;
	/**
	 * Readable handle that owns mCursor; it is kept open for the activity's lifetime and closed in
	 * onDestroy.
	 */
	private SQLiteDatabase					mDb;
	/**
	 * The total fields hold formatted text, and etFinalBid holds currency text such as
	 * "$1,250.00", so every reader strips "$" and "," before parsing.
	 */
	private EditText						etManHours, etCalcTime, etTax, etCalcTotal, etFinalBid;
	private EstimateListAdapter				ela;
	/**
	 * onCreate gives this formatter at least two fraction digits, and it also groups thousands, so
	 * 1250 becomes "1,250.00".
	 */
	private final NumberFormat				nfDecimal		= NumberFormat.getInstance();
	/**
	 * Default-locale currency format, used for prices, totals, tax and the final bid on screen and
	 * in the PDF.
	 */
	private final NumberFormat				nfDollar		= NumberFormat.getCurrencyInstance();
	/**
	 * Customer fields copied by getPreferences and printed in the customer block of the PDF.
	 */
	private String							sWOStatus, sCustID, sFirstName, sLastName, sCompany, sAddress1, sAddress2,
											sCity, sState, sZipCode;
	/**
	 * Rebuilt by buildPrintRec on each PDF build; it holds the raw description, quantity and price
	 * strings of each printed row.
	 */
	private ArrayList<PrintRec>				printRec;
	
	/**
	 * Builds the PDF in this order: company header, "Proposal created for", customer block,
	 * line-item table, rule, optional total, additional specifications, signature area, rule and
	 * closing note. Once the document is closed, it passes the file Uri to PrinterSettings.
	 * bShowPrices adds a price column and the total row. Any exception is printed and swallowed,
	 * so the caller gets no failure signal. The finally block closes the file stream.
	 */
	private void buildEstimateReport(boolean bShowPrices)
	{
		Globals.gsShowDollarsOnInvoice = Globals.gsShowDollars;
		
		// The file goes in the app's external files directory, named after the work order; for
		// work order "1234" the name is "1234-Estimate.pdf". FileOutputStream truncates an
		// existing file, so each print overwrites the last one.
		String sPath = getExternalFilesDir(null) + "/"
				+ Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder") + "-Estimate.pdf";
		StringBuilder sHeader = new StringBuilder();
		// Prints full weekday and month names, a two-digit day and the year. Locale.US keeps the
		// names in English whatever the device language.
		SimpleDateFormat sdf = new SimpleDateFormat("EEEEEEEEE, MMMMMMMMM dd, y", Locale.US);
		float[] fWidths;
		PdfPTable tblHeader;
		PdfPTable tblLineItems;
		FileOutputStream fos = null;
		
		try
		{
			Document document = new Document();
			fos = new FileOutputStream(sPath);
			// The writer has to be attached before open(), so that everything added afterwards is
			// written to fos.
			PdfWriter.getInstance(document, fos);
			document.open();
			
			
			//-header- ************************************************
			tblHeader = new PdfPTable(3);
			tblHeader.setWidthPercentage(100.0f);
			// Three equal columns: an empty left cell, the centered company block and the
			// right-aligned creation date.
			fWidths = new float[] { 1f, 1f, 1f };
			tblHeader.setWidths(fWidths);
			
			// The empty cell keeps the company text in the middle column.
			PdfPCell cellLogo = new PdfPCell(new Paragraph(""));
			// The company block is one cell with newline-separated lines: name, optional address
			// lines, city line, formatted phone.
			sHeader.append(Globals.gsCompanyName + "\n");
			if(!Globals.isNullOrEmpty(Globals.gsCompanyAddress1))
				sHeader.append(Globals.gsCompanyAddress1 + "\n");
			if(!Globals.isNullOrEmpty(Globals.gsCompanyAddress2))
				sHeader.append(Globals.gsCompanyAddress2 + "\n");
			sHeader.append(Globals.gsCompanyCity + ", " + Globals.gsCompanyState + " " + Globals.gsCompanyZip + "\n");
			sHeader.append(Globals.formatPhone(Globals.gsCompanyPhone));
			
			PdfPCell cellCompInfo = new PdfPCell(new Paragraph(sHeader.toString()));
			cellCompInfo.setHorizontalAlignment(Element.ALIGN_CENTER);
			
			PdfPCell cellCreateDate = new PdfPCell(new Paragraph(sdf.format(Calendar.getInstance().getTime())));
			cellCreateDate.setHorizontalAlignment(Element.ALIGN_RIGHT);
			
			cellLogo.setBorder(Rectangle.NO_BORDER);
			cellCompInfo.setBorder(Rectangle.NO_BORDER);
			cellCreateDate.setBorder(Rectangle.NO_BORDER);
			
			tblHeader.addCell(cellLogo);
			tblHeader.addCell(cellCompInfo);
			tblHeader.addCell(cellCreateDate);
			
			document.add(tblHeader);
			
			//-"Proposal Created For:"- ************************************************
			PdfPTable tblProposal = new PdfPTable(1);
			tblProposal.setWidthPercentage(100.0f);
			// Keep-together asks iText not to split this table across a page break; the same is
			// done for the later single-column tables.
			tblProposal.setKeepTogether(true);
			fWidths = new float[] { 1f };
			tblProposal.setWidths(fWidths);
			
			PdfPCell cellProposalCreate = new PdfPCell(new Paragraph("Proposal created for:"));
			cellProposalCreate.setHorizontalAlignment(Element.ALIGN_LEFT);
			cellProposalCreate.setVerticalAlignment(Element.ALIGN_CENTER);
			cellProposalCreate.setBorder(Rectangle.NO_BORDER);
			cellProposalCreate.setPaddingTop(16f);
			tblProposal.addCell(cellProposalCreate);
			
			document.add(tblProposal);
			
			//-customer information- ************************************************
			sHeader.setLength(0);
			
			// A company name, when present, replaces the person's first and last name.
			if(Globals.isNullOrEmpty(sCompany))
			{
				sHeader.append(sFirstName + " " + sLastName + "\n");
			}
			else
			{
				sHeader.append(sCompany + "\n");
			}
			if(!Globals.isNullOrEmpty(sAddress1))
			{
				sHeader.append(sAddress1 + "\n");
			}
			if(!Globals.isNullOrEmpty(sAddress2))
			{
				sHeader.append(sAddress2 + "\n");
			}
			// The city line is added when any one of city, state or zip is present. A missing part
			// leaves its separator, so a zip alone gives ",  12345".
			if(!Globals.isNullOrEmpty(sCity) || !Globals.isNullOrEmpty(sState) || !Globals.isNullOrEmpty(sZipCode))
			{
				sHeader.append(sCity + ", " + sState + " " + sZipCode + "\n");
			}
			// The PHONE preference is pipe-delimited: "||" separates entries and "|" separates
			// label from number. For example, "Home|555-0100||Cell|" becomes "Home:
			// 555-0100\nCell: ".
			if(!Globals.isNullOrEmpty(Globals.getPreferenceString(CONTEXT, "PHONE", "CurrentWorkOrder")))
			{
				sHeader.append(Globals.getPreferenceString(CONTEXT, "PHONE", "CurrentWorkOrder").replace("||", "\n")
						.replace("|", ": "));
				// When the last entry has an empty number, the text ends in ": ", and the two
				// deletions remove the space and the colon.
				if(sHeader.toString().endsWith(": "))
				{
					sHeader.deleteCharAt(sHeader.length() - 1);
					sHeader.deleteCharAt(sHeader.length() - 1);
				}
			}
			
			// The constructor argument is the leading, 12 points between lines.
			Paragraph pgpCustInfo = new Paragraph(12f);
			pgpCustInfo.setSpacingBefore(16f);
			pgpCustInfo.setSpacingAfter(32f);
			
			pgpCustInfo.add(sHeader.toString());
			
			document.add(pgpCustInfo);
			
			//-line items- ************************************************
			if(bShowPrices)
			{
				// With prices the widths are 3:1:1, so the description takes 3/5 of the page.
				// Without prices they are 4:1, so the description takes 4/5.
				tblLineItems = new PdfPTable(3);
				fWidths = new float[] { 3f, 1f, 1f };
				tblLineItems.setWidths(fWidths);
			}
			else
			{
				tblLineItems = new PdfPTable(2);
				fWidths = new float[] { 4f, 1f };
				tblLineItems.setWidths(fWidths);
			}
			
			tblLineItems.setWidthPercentage(100.0f);
			
			// The heading cells have only a bottom border, which draws a rule under the header
			// row. The price heading is added only with bShowPrices, so each row has as many cells
			// as the table has columns.
			PdfPCell cellDesc = new PdfPCell(new Paragraph("Description"));
			cellDesc.setHorizontalAlignment(Element.ALIGN_LEFT);
			cellDesc.setPaddingBottom(8f);
			cellDesc.setBorder(Rectangle.BOTTOM);
			PdfPCell cellQty = new PdfPCell(new Paragraph("Quantity"));
			cellQty.setHorizontalAlignment(Element.ALIGN_CENTER);
			cellQty.setPaddingBottom(8f);
			cellQty.setBorder(Rectangle.BOTTOM);
			
			tblLineItems.addCell(cellDesc);
			tblLineItems.addCell(cellQty);
			if(bShowPrices)
			{
				PdfPCell cellPrice = new PdfPCell(new Paragraph("Price"));
				cellPrice.setHorizontalAlignment(Element.ALIGN_CENTER);
				cellPrice.setPaddingBottom(8f);
				cellPrice.setBorder(Rectangle.BOTTOM);
				
				tblLineItems.addCell(cellPrice);
			}
			
			// Reloads the printable rows, which are only those with quantity > 0, so zero-quantity
			// items never reach the PDF.
			buildPrintRec();
			for(int i = 0; i < printRec.size(); i++)
			{
				// A "~" in a stored description is printed as a line break.
				cellDesc = new PdfPCell(new Paragraph(printRec.get(i).desc.replace("~", "\n")));
				cellDesc.setHorizontalAlignment(Element.ALIGN_LEFT);
				cellDesc.setVerticalAlignment(Element.ALIGN_CENTER);
				cellDesc.setBorder(Rectangle.NO_BORDER);
				cellDesc.setPaddingTop(6f);
				cellDesc.setPaddingBottom(6f);
				
				cellQty = new PdfPCell(new Paragraph(printRec.get(i).quantity));
				cellQty.setHorizontalAlignment(Element.ALIGN_CENTER);
				cellQty.setVerticalAlignment(Element.ALIGN_CENTER);
				cellQty.setBorder(Rectangle.NO_BORDER);
				cellQty.setPaddingTop(6f);
				cellQty.setPaddingBottom(6f);
				
				tblLineItems.addCell(cellDesc);
				tblLineItems.addCell(cellQty);
				
				if(bShowPrices)
				{
					// Double.parseDouble throws on a null or non-numeric price. The outer catch
					// then prints it, and no viewer is started.
					PdfPCell cellPrice = new PdfPCell(new Paragraph(nfDollar.format(Double.parseDouble(printRec.get(i).price))));
					cellPrice.setHorizontalAlignment(Element.ALIGN_CENTER);
					cellPrice.setVerticalAlignment(Element.ALIGN_CENTER);
					cellPrice.setBorder(Rectangle.NO_BORDER);
					cellPrice.setPaddingTop(6f);
					cellPrice.setPaddingBottom(6f);
					
					tblLineItems.addCell(cellPrice);
				}
			}
			document.add(tblLineItems);
			
			//-line- ************************************************
			LineSeparator line = new LineSeparator(0.45f, 100f, BaseColor.BLACK, Element.ALIGN_LEFT, 0F);
			// A 0.45-point black rule across the full width. The same separator object is added
			// again after the signature area.
			document.add(line);
			
			//-totals-
			if(bShowPrices)
			{
				PdfPTable tblTotal = new PdfPTable(1);
				tblTotal.setWidthPercentage(100.0f);
				tblTotal.setKeepTogether(true);
				fWidths = new float[] { 1f };
				tblTotal.setWidths(fWidths);
				
				// The printed total is the stored calc_price, not a sum of printRec. The "$" and
				// "," are stripped because saveRecord stores it grouped, so "1,250.00" becomes
				// "1250.00".
				String sCalcPrice = Globals.getSingleValueString(" SELECT calc_price FROM Estimates" + " WHERE work_order = "
						+ Globals.addQuotes(Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder")))
						.replace("$", "").replace(",", "");
				
				// Falls back to 0.00 so that the parse below cannot throw on a missing or
				// non-numeric value.
				if(Globals.isNullOrEmpty(sCalcPrice) || !Globals.isNumeric(sCalcPrice))
					sCalcPrice = "0.00";
				
				PdfPCell cellTotal = new PdfPCell(new Paragraph("Total: "
						+ nfDollar.format(Double.parseDouble(sCalcPrice))));
				cellTotal.setHorizontalAlignment(Element.ALIGN_RIGHT);
				cellTotal.setVerticalAlignment(Element.ALIGN_CENTER);
				cellTotal.setBorder(Rectangle.NO_BORDER);
				cellTotal.setPaddingTop(16f);
				
				tblTotal.addCell(cellTotal);
				
				document.add(tblTotal);
			}
			
			//-additional specifications- ************************************************
			PdfPTable tblTotal = new PdfPTable(1);
			tblTotal.setWidthPercentage(100.0f);
			tblTotal.setKeepTogether(true);
			fWidths = new float[] { 1f };
			tblTotal.setWidths(fWidths);
			
			// Heading of the remarks section; its body comes from the ESTIMATE_REMARKS preference.
			PdfPCell cellAddlSpecsTitle = new PdfPCell(new Paragraph("Additional Specifications"));
			cellAddlSpecsTitle.setHorizontalAlignment(Element.ALIGN_LEFT);
			cellAddlSpecsTitle.setVerticalAlignment(Element.ALIGN_CENTER);
			cellAddlSpecsTitle.setBorder(Rectangle.NO_BORDER);
			cellAddlSpecsTitle.setPaddingTop(16f);
			cellAddlSpecsTitle.setPaddingBottom(16f);
			
			tblTotal.addCell(cellAddlSpecsTitle);
			
			document.add(tblTotal);
			
			Paragraph pgpAddlSpecs = new Paragraph(12f);
			pgpAddlSpecs.setSpacingAfter(16f);
			
			// getTotals may have refreshed this preference from the newest 'Q' transaction for the
			// work order.
			pgpAddlSpecs.add(Globals.getPreferenceString(CONTEXT, "ESTIMATE_REMARKS", "CurrentWorkOrder"));
			
			document.add(pgpAddlSpecs);
			
			//-customer signature- ************************************************
			PdfPTable tblCustSig = new PdfPTable(1);
			tblCustSig.setWidthPercentage(100.0f);
			tblCustSig.setKeepTogether(true);
			fWidths = new float[] { 1f };
			tblTotal.setWidths(fWidths);
			
			PdfPCell cellCustSignature = new PdfPCell(new Paragraph("Customer Signature"));
			cellCustSignature.setHorizontalAlignment(Element.ALIGN_LEFT);
			cellCustSignature.setVerticalAlignment(Element.ALIGN_CENTER);
			cellCustSignature.setBorder(Rectangle.NO_BORDER);
			cellCustSignature.setPaddingTop(16f);
			// The large bottom padding leaves blank space to sign above the rule that follows.
			cellCustSignature.setPaddingBottom(40f);
			
			tblCustSig.addCell(cellCustSignature);
			
			document.add(tblCustSig);
			
			//-line-
			
			document.add(line);
			
			//-bottom text- ************************************************
			PdfPTable tblPostScript = new PdfPTable(1);
			tblPostScript.setWidthPercentage(100.0f);
			tblPostScript.setKeepTogether(true);
			fWidths = new float[] { 1f };
			tblTotal.setWidths(fWidths);
			
			PdfPCell cellReportTitle1 = new PdfPCell(new Paragraph(
					"To schedule this work, this proposal must be signed and returned to our office."));
			cellReportTitle1.setHorizontalAlignment(Element.ALIGN_CENTER);
			cellReportTitle1.setVerticalAlignment(Element.ALIGN_CENTER);
			cellReportTitle1.setBorder(Rectangle.NO_BORDER);
			cellReportTitle1.setPaddingTop(20f);
			
			tblPostScript.addCell(cellReportTitle1);
			
			document.add(tblPostScript);
			
			// The document must be closed before the Uri is handed on, because closing writes the
			// rest of the PDF to the stream.
			document.close();
			
			Uri path = Uri.fromFile(new File(sPath));
			
			// PrinterSettings receives the file Uri under the "path" extra. CLEAR_TOP reuses an
			// instance already on the back stack and closes the activities above it.
			Intent intent = new Intent(CONTEXT, PrinterSettings.class);
			intent.putExtra("path", path);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			try
			{
				startActivity(intent);
			}
			catch(ActivityNotFoundException e)
			{
				Toast.makeText(CONTEXT, "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// The stream is closed here whether or not the document was closed, which also covers
			// the exception path.
			if(fos != null)
			{
				try
				{
					fos.close();
				}
				catch(IOException ioe)
				{
					ioe.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Replaces printRec with a new list of part_desc, quantity and price strings for the current
	 * work order. The list stays empty when there are no matching rows or the query fails. It
	 * closes both the cursor and the database handle it obtained.
	 */
	private void buildPrintRec()
	{
		SQLiteDatabase db = HindSite.getDatabase();
		Cursor cur = null;
		
		printRec = new ArrayList<PrintRec>();
		
		try
		{
			String sCriteria;
			
			sCriteria = " WHERE work_order = "
					+ Globals.addQuotes(Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder"));
			
			// The quantity > 0 filter leaves out items whose quantity is zero.
			cur = db.rawQuery(" SELECT part_desc, quantity, price " + " FROM Estimates " + sCriteria + " AND quantity > 0 ", null);
			
			int index;
			
			// moveToFirst returns false on an empty result, leaving printRec empty.
			if(cur.moveToFirst())
			{
				while(!cur.isAfterLast())
				{
					PrintRec saveRec = new PrintRec();
					
					index = cur.getColumnIndex("part_desc");
					saveRec.desc = cur.getString(index);
					
					index = cur.getColumnIndex("quantity");
					saveRec.quantity = cur.getString(index);
					
					index = cur.getColumnIndex("price");
					saveRec.price = cur.getString(index);
					
					printRec.add(saveRec);
					
					cur.moveToNext();
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(cur != null && !cur.isClosed())
				cur.close();
			
			if(db != null && db.isOpen())
				db.close();
		}
	}
	
	/**
	 * Unchecks every position from 0 to count − 1. It is used when leaving multi-select delete
	 * mode, so no old checks carry over.
	 */
	private void clearSelections()
	{
		int cntChoice = lvList.getAdapter().getCount();
		for(int i = 0; i < cntChoice; i++)
			lvList.setItemChecked(i, false);
	}
	
	/**
	 * Copies the current work order's fields from the "CurrentWorkOrder" preferences into fields.
	 * It runs once from onCreate, so preference changes made later are not seen by this instance.
	 */
	private void getPreferences()
	{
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
	}
	
	/**
	 * The order matters: the formatter is set up and the views bound before the adapter formats
	 * anything. The template button depends on the templates count. The cursor must exist before
	 * the adapter, whose getCount reads it. Totals are first computed in onResume through
	 * notifyDataSetChanged.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.estimatelist);
		setTitle("Estimate Line Items");
		StringBuilder sSQL = new StringBuilder();
		
		Globals.validateData(CONTEXT);
		
		// With at least two fraction digits, 1.5 formats as "1.50".
		nfDecimal.setMinimumFractionDigits(2);
		
		setupViews();
		getPreferences();
		
		sSQL.append("SELECT COUNT(*) FROM templates;");
		
		long lTemplate = Globals.getSingleValueLong(CONTEXT, sSQL.toString());
		// Templates can be picked only when the templates table has at least one row.
		if(lTemplate > 0)
			btnTemplate.setEnabled(true);
		else
			btnTemplate.setEnabled(false);
		
		DBHelper mDbHelper = new DBHelper(CONTEXT);
		mDb = mDbHelper.getReadableDatabase();
		
		sSQL.setLength(0);
		sSQL.append(" SELECT RecCount, quantity, price, part_desc, part_id, tax_flag, price_override, ");
		sSQL.append(" Labor_Time, Man_Hours ");
		sSQL.append(" FROM Estimates ");
		sSQL.append(" WHERE work_order = "
				+ Globals.addQuotes(Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder")));
		sSQL.append(" ORDER BY RecCount;");
		
		mCursor = mDb.rawQuery(sSQL.toString(), null);
		// Lets the activity manage the cursor's lifecycle across stop and restart.
		startManagingCursor(mCursor);
		
		ela = new EstimateListAdapter();
		lvList.setAdapter(ela);
		
		// Cleared last so that nothing done during setup counts as a user change.
		bDataChanged = false;
	}
	
	/**
	 * Releases the cursor and database opened in onCreate.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		if(mCursor != null && !mCursor.isClosed())
			mCursor.close();
		
		if(mDb != null && mDb.isOpen())
			mDb.close();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	/**
	 * The watcher is kept so onResume can detach the previous one before attaching a new one;
	 * otherwise watchers would pile up on each resume.
	 */
	private TextWatcher twManHours;
	// Set while getTotals rewrites the fields, so the man-hours watcher flags only the user's edits.
	private boolean bRefreshingTotals = false;
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Requeries and recalculates on every return from Parts, templates or remarks. The
		// previous watcher is still attached at this point, and bRefreshingTotals keeps it from
		// flagging the rewrite.
		ela.notifyDataSetChanged();
		
		etManHours.removeTextChangedListener(twManHours);
		twManHours = new TextWatcher()
		{
			// Holds the text from just before a change, so that rewriting the same text, such as
			// "2.00" with "2.00", does not count as a change.
			private String sBefore = "";
			
			public void afterTextChanged(Editable s)
			{
				if(!bRefreshingTotals && !sBefore.equals(s.toString()))
				{
					bDataChanged = true;
					Log.v("afterTextChanged", "true");
				}
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				sBefore = s.toString();
			}
			
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
		};
		etManHours.addTextChangedListener(twManHours);
	}
	
	/**
	 * Validates first. The final bid is stripped of "$" and ",", and it and the man hours must be
	 * numeric; otherwise an alert is shown and false is returned. Then it writes Man_Hours and
	 * calc_price, formatted with nfDecimal, into every Estimates row of the work order in one
	 * transaction. It returns true only after that update succeeds. Example: "$1,250" is checked
	 * as "1250" and stored as "1,250.00".
	 */
	private boolean saveRecord()
	{
		final DBHelper mDbHelper;
		SQLiteDatabase db;
		
		try
		{
			if(!Globals.isNumeric(etFinalBid.getText().toString().replace("$", "").replace(",", "")))
			{
				new AlertDialog.Builder(CONTEXT).setMessage("The final bid must be numeric.")
						.setPositiveButton(android.R.string.ok, null).show();
			}
			else if(!Globals.isNumeric(etManHours.getText().toString()))
			{
				new AlertDialog.Builder(CONTEXT).setMessage("The man hours must be numeric.")
						.setPositiveButton(android.R.string.ok, null).show();
			}
			else
			{
				mDbHelper = new DBHelper(CONTEXT);
				db = mDbHelper.getWritableDatabase();
				
				try
				{
					db.beginTransaction();
					
					ContentValues cv = new ContentValues();
					cv.put("Man_Hours", nfDecimal.format(Double.parseDouble(etManHours.getText().toString())));
					cv.put("calc_price", nfDecimal.format(Double.parseDouble(etFinalBid.getText().toString().replace(
							"$", "").replace(",", ""))));
					// Every row of the work order gets the same two values, so the totals can read
					// them from any row.
					db.update("Estimates", cv, "work_order=?", new String[] { Globals.getPreferenceString(CONTEXT,
							"WORK_ORDER", "CurrentWorkOrder") });
					
					db.setTransactionSuccessful();
					
					// Returning here still runs the finally block, which ends the committed
					// transaction and closes the database.
					return true;
				}
				catch(SQLiteException sqle)
				{
					sqle.printStackTrace();
				}
				finally
				{
					// endTransaction commits only when setTransactionSuccessful was reached;
					// otherwise the update is rolled back.
					db.endTransaction();
					db.close();
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Binds all views and installs every listener. It must run before anything touches the fields,
	 * buttons or list.
	 */
	private void setupViews()
	{
		lvList = (ListView)findViewById(R.id.EstimateList_ListView);
		etCalcTime = (EditText)findViewById(R.id.EstimateList_etCalcTime);
		etManHours = (EditText)findViewById(R.id.EstimateList_etManHours);
		etCalcTotal = (EditText)findViewById(R.id.EstimateList_etCalcTotal);
		etTax = (EditText)findViewById(R.id.EstimateList_etTax);
		etFinalBid = (EditText)findViewById(R.id.EstimateList_etFinalBid);
		
		btnAdd = (Button)findViewById(R.id.EstimateList_btnAdd);
		btnDelete = (Button)findViewById(R.id.EstimateList_btnDelete);
		btnSave = (Button)findViewById(R.id.EstimateList_btnSave);
		btnRemarks = (Button)findViewById(R.id.EstimateList_btnRemarks);
		btnTemplate = (Button)findViewById(R.id.EstimateList_btnTemplate);
		btnPrint = (Button)findViewById(R.id.EstimateList_btnPrint);
		btnCancel = (Button)findViewById(R.id.EstimateList_btnCancel);
		
		// When the final-bid field loses focus, an empty field shows $0.00 and sets price_override
		// to NULL, so the total plus tax is used again. A numeric field is reformatted as currency
		// and stored as price_override on every row. Other text is left as typed and not written.
		// Any focus change, gaining or losing, sets bDataChanged.
		etFinalBid.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean bHasFocus)
			{
				if(!bHasFocus)
				{
					
					if(Globals.isNullOrEmpty(etFinalBid.getText().toString().trim()))
					{
						etFinalBid.setText(nfDollar.format(0.0));
						
						StringBuilder sSQL = new StringBuilder();
						
						DBHelper dbHelper = new DBHelper(CONTEXT);
						SQLiteDatabase db = dbHelper.getWritableDatabase();
						try
						{
							db.beginTransaction();
							
							sSQL.append(" UPDATE Estimates SET price_override = NULL");
							sSQL.append(" WHERE work_order = "
									+ Globals.addQuotes(Globals.getPreferenceString(CONTEXT, "WORK_ORDER",
											"CurrentWorkOrder")));

							db.execSQL(sSQL.toString());

							db.setTransactionSuccessful();

							// Recalculates after the override is cleared; with no override, the
							// field shows the calculated total plus tax.
							ela.notifyDataSetChanged();
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
						finally
						{
							if(db != null)
							{
								if(db.inTransaction())
									db.endTransaction();

								if(db.isOpen())
									db.close();
							}
						}
					}
					else if(Globals.isNumeric(etFinalBid.getText().toString().replace("$", "").replace(",", "").trim()))
					{
						// Reformats, for example, "1250" to "$1,250.00". The update below strips
						// it again and stores "1250.00".
						etFinalBid.setText(nfDollar.format(Double.parseDouble((etFinalBid.getText().toString().replace("$", "")
								.replace(",", "")))));

						StringBuilder sSQL = new StringBuilder();
						
						DBHelper dbHelper = new DBHelper(CONTEXT);
						SQLiteDatabase db = dbHelper.getWritableDatabase();
						try
						{
							db.beginTransaction();
							
							sSQL.append(" UPDATE Estimates SET price_override = "
									+ etFinalBid.getText().toString().replace("$", "").replace(",", ""));
							sSQL.append(" WHERE work_order = "
									+ Globals.addQuotes(Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder")));
							db.execSQL(sSQL.toString());
							
							db.setTransactionSuccessful();
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
						finally
						{
							if(db != null && db.isOpen())
							{
								if(db.inTransaction())
									db.endTransaction();
								
								if(db.isOpen())
									db.close();
							}
						}
					}
				}
				
				bDataChanged = true;
			}
		});
		
		// New parts are added on the parts screens. They appear here when onResume requeries the
		// cursor.
		btnAdd.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent i = new Intent(CONTEXT, PartsCategory.class);
				i.putExtra("ActivityType", "PartCats");
				i.putExtra("OpenedFrom", "EstimateList");
				startActivity(i);
			}
		});
		
		// Delete works as a toggle. The first press switches to multi-select with checkboxes and
		// disables Add, Save, Remarks and Template. The second press deletes the checked rows by
		// RecCount and returns to single-choice mode.
		btnDelete.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				
				if(ela.getCheckable())
				{
					DBHelper mDbHelper = new DBHelper(CONTEXT);
					SQLiteDatabase db = mDbHelper.getWritableDatabase();
					
					try
					{
						// Checked positions still match cursor positions because the cursor is not
						// requeried until after the loop.
						SparseBooleanArray choices = lvList.getCheckedItemPositions();
						int cntChoice = choices.size();
						for(int i = 0; i < cntChoice; i++)
						{
							// The sparse array can hold false entries for positions that were
							// unchecked, so only true values are deleted.
							if(choices.valueAt(i))
							{
								try
								{
									mCursor.moveToPosition(choices.keyAt(i));
									
									String sRecCount = mCursor.getString(mCursor.getColumnIndex("RecCount"));
									
									String s;
									
									db.beginTransaction();
									
									// Each row is deleted in its own transaction, so one failure
									// rolls back only that row.
									s = " DELETE FROM Estimates WHERE RecCount = " 
											+ Globals.addQuotes(sRecCount);
									db.execSQL(s);
									
									db.setTransactionSuccessful();
								}
								catch(SQLException sqle)
								{
									sqle.printStackTrace();
								}
								catch(Exception e)
								{
									e.printStackTrace();
								}
								finally
								{
									db.endTransaction();
								}
							}
						}
						
						// Selections are cleared while still in the list's current state, and only
						// then does notifyDataSetChanged requery and hide the checkboxes.
						lvList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
						clearSelections();
						ela.setCheckable(false);
						ela.notifyDataSetChanged();
						
						btnAdd.setEnabled(true);
						btnSave.setEnabled(true);
						btnRemarks.setEnabled(true);
						btnTemplate.setEnabled(true);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					finally
					{
						if(db != null && db.isOpen())
							db.close();
					}
				}
				else
				{
					lvList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
					ela.setCheckable(true);
					ela.notifyDataSetChanged();
					
					btnAdd.setEnabled(false);
					btnSave.setEnabled(false);
					btnRemarks.setEnabled(false);
					btnTemplate.setEnabled(false);
				}
			}
		});
		
		// Save stays on screen when saveRecord rejects the input. After a successful save, if
		// anything changed, it applies the same price_override rule as the final-bid focus
		// handler, and then it always closes the screen.
		btnSave.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if(saveRecord())
				{
					if(bDataChanged)
					{
						if(Globals.isNullOrEmpty(etFinalBid.getText().toString().trim()))
						{
							etFinalBid.setText(nfDollar.format(0.0));
							
							StringBuilder sSQL = new StringBuilder();
							
							DBHelper dbHelper = new DBHelper(CONTEXT);
							SQLiteDatabase db = dbHelper.getWritableDatabase();
							try
							{
								db.beginTransaction();
								
								sSQL.append(" UPDATE Estimates SET price_override = NULL");
								sSQL.append(" WHERE work_order = "
										+ Globals.addQuotes(Globals.getPreferenceString(CONTEXT, "WORK_ORDER",
												"CurrentWorkOrder")));
								
								db.execSQL(sSQL.toString());
								
								db.setTransactionSuccessful();
								
								ela.notifyDataSetChanged();
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
							finally
							{
								if(db != null)
								{
									if(db.inTransaction())
										db.endTransaction();
									
									if(db.isOpen())
										db.close();
								}
							}
						}
						else if(Globals.isNumeric(etFinalBid.getText().toString().replace("$", "").replace(",", "")
								.trim()))
						{
							// The reformatted currency text is read back and stripped, so
							// "$1,250.00" is stored as 1250.00.
							etFinalBid.setText(nfDollar.format(Double.parseDouble((etFinalBid.getText().toString().replace("$", "")
									.replace(",", "")))));
							
							StringBuilder sSQL = new StringBuilder();
							
							DBHelper dbHelper = new DBHelper(CONTEXT);
							SQLiteDatabase db = dbHelper.getWritableDatabase();
							try
							{
								db.beginTransaction();
								
								sSQL.append(" UPDATE Estimates SET price_override = "
										+ etFinalBid.getText().toString().replace("$", "").replace(",", ""));
								sSQL.append(" WHERE work_order = "
										+ Globals.addQuotes(Globals.getPreferenceString(CONTEXT, "WORK_ORDER",
												"CurrentWorkOrder")));
								
								db.execSQL(sSQL.toString());
								
								db.setTransactionSuccessful();
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
							finally
							{
								if(db != null && db.isOpen())
								{
									if(db.inTransaction())
										db.endTransaction();
									
									if(db.isOpen())
										db.close();
								}
							}
						}
					}
					
					finish();
					return;
				}
			}
		});
		
		// RemarksEntry receives the current remark text and is told, through "From", which screen
		// opened it.
		btnRemarks.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent i = new Intent(CONTEXT, RemarksEntry.class);
				i.putExtra("Title", "Estimate Remark");
				i.putExtra("Text", Globals.getPreferenceString(CONTEXT, "ESTIMATE_REMARKS", "CurrentWorkOrder"));
				i.putExtra("From", "EstimateList");
				startActivity(i);
			}
		});
		
		btnTemplate.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent i = new Intent(CONTEXT, EstimateTemplates.class);
				i.putExtra("From", "EstimateList");
				startActivity(i);
			}
		});
		
		// Saving first makes the calc_price printed as the total match the final bid on screen.
		btnPrint.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if(saveRecord())
					buildEstimateReport(true);
			}
		});
		
		// In delete mode Cancel leaves that mode without deleting anything. Otherwise it closes at
		// once, or asks "Save changes?" when bDataChanged is set.
		btnCancel.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if(ela.getCheckable())
				{
					btnAdd.setEnabled(true);
					btnSave.setEnabled(true);
					btnRemarks.setEnabled(true);
					btnTemplate.setEnabled(true);
					
					lvList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
					clearSelections();
					ela.setCheckable(false);
					ela.notifyDataSetChanged();
				}
				else
				{
					if(bDataChanged)
					{
						new AlertDialog.Builder(CONTEXT).setMessage("Save changes?")
								.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int id)
									{
										// The screen closes after Yes only when the save passes
										// validation.
										if(saveRecord())
											finish();
									}
								}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
								{
									// No closes without calling saveRecord. A price_override
									// already written when the bid field lost focus stays stored.
									public void onClick(DialogInterface dialog, int id)
									{
										finish();
									}
								}).show();
					}
					else
						finish();
				}
			}
		});
		
		// When list item in lvList is clicked.
		lvList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			// In delete mode a click only toggles the row's check. Otherwise the clicked row's
			// fields are passed to Parts for editing, identified by RecCount.
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				if(!ela.getCheckable())
				{
					mCursor.moveToPosition(position);
					
					Intent i = new Intent(CONTEXT, Parts.class);
					
					i.putExtra("From", "EstimateList");
					i.putExtra("part_id", mCursor.getString(mCursor.getColumnIndex("part_id")));
					i.putExtra("part_desc", mCursor.getString(mCursor.getColumnIndex("part_desc")));
					
					i.putExtra("OpenedFrom", "EstimateList");
					i.putExtra("RecCount", mCursor.getString(mCursor.getColumnIndex("RecCount")));
					i.putExtra("quantity", mCursor.getString(mCursor.getColumnIndex("quantity")));
					i.putExtra("estPrice", mCursor.getString(mCursor.getColumnIndex("price")));
					i.putExtra("laborTime", mCursor.getString(mCursor.getColumnIndex("Labor_Time")));
					
					startActivity(i);
				}
			}
		});
	}
	
	/**
	 * Row views come from mCursor positions. The overridden notifyDataSetChanged also requeries
	 * and recomputes the totals shown in the activity's fields. The tax fields are scratch state
	 * shared between getTotals and bGetTaxRate.
	 */
	private class EstimateListAdapter extends BaseAdapter
	{
		private final LayoutInflater	mInflater;
		/**
		 * True while in delete mode; it controls checkbox visibility in getView and blocks item
		 * clicks.
		 */
		private boolean					mCheckable	= false;
		private String					sTaxCode = "", sTaxFlag = "";
		private double					mTax			= 0.0, mGST = 0.0, mPST = 0.0, mTotal = 0.0;
		private double					dBid = 0.0, dGST = 0.0, dPST = 0.0, laborTotal = 0.0;
		private double					dPrice = 0.0, dLaborTime = 0.0;
		
		public EstimateListAdapter()
		{
			mInflater = (LayoutInflater)CONTEXT.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		/**
		 * Looks up sTaxCode in the tax codes table and sets dGST, plus dPST when the global flag
		 * is "C" or "H", only when taxable_flag is "Y". It first resets both rates to 0 and
		 * sTaxFlag to "N", so an empty code or a missing row means no tax. It returns false only
		 * on an exception, which makes getTotals stop its loop. It opens and closes its own
		 * database handle.
		 */
		private boolean bGetTaxRate()
		{
			DBHelper dbHelper = new DBHelper(CONTEXT);
			SQLiteDatabase db = dbHelper.getReadableDatabase();

			StringBuilder sSQL;
			Cursor cur = null;
			
			int index;

			try
			{
				sSQL = new StringBuilder();

				dGST = 0.0;
				dPST = 0.0;
				sTaxFlag = "N";

				if(!Globals.isNullOrEmpty(sTaxCode))
				{
					// The "C" and "H" modes read both GST and PST; every other mode reads only
					// GST.
					if (Globals.gsTaxFlag.equals("C") || Globals.gsTaxFlag.equals("H") )
					{
						//fill tax rate
						sSQL.setLength(0);
						sSQL.append(" SELECT * FROM tax_codes ");
						sSQL.append(" WHERE tax_code = " + Globals.addQuotes(sTaxCode) + ";");

						cur = db.rawQuery(sSQL.toString(), null);

						// With no matching code, the zero rates set above stay in force.
						if(cur.moveToFirst() && cur.getCount() != 0)
						{
							index = cur.getColumnIndex("taxable_flag");
							sTaxFlag = cur.getString(index);

							if (sTaxFlag.equals("Y"))
							{
								index = cur.getColumnIndex("GST");
								if(Globals.isNumeric(cur.getString(index)))
									dGST = Double.parseDouble(cur.getString(index));

								index = cur.getColumnIndex("PST");
								if(Globals.isNumeric(cur.getString(index)))
									dPST = Double.parseDouble(cur.getString(index));

								index = cur.getColumnIndex("PSTonGST");
								String sPstOnGst = (cur.getString(index));


								if (Globals.isNullOrEmpty(sPstOnGst))
								{
								}
							}
						}
					}
					else
					{
						//Standard Tax
						sSQL.setLength(0);
						sSQL.append(" SELECT * FROM Tax_Codes ");
						sSQL.append(" WHERE tax_code = " + Globals.addQuotes(sTaxCode) + ";");

						cur = db.rawQuery(sSQL.toString(), null);

						if(cur.moveToFirst() && cur.getCount() != 0)
						{
							index = cur.getColumnIndex("taxable_flag");
							sTaxFlag = cur.getString(index);

							if (sTaxFlag.equals("Y"))
							{
								index = cur.getColumnIndex("GST");
								if(Globals.isNumeric(cur.getString(index)))
									dGST = Double.parseDouble(cur.getString(index));
							}
							else
								dGST = 0.0;
						}
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();				
				return false;
			}
			finally
			{
				if (cur != null)
				{
					cur.close();
					cur = null;
				}

				if (db != null && db.isOpen())
				{
					db.close();
					db = null;
				}
			}

			return true;
		}
		
		public boolean getCheckable()
		{
			return mCheckable;
		}
		
		public int getCount()
		{
			return mCursor.getCount();
		}
		
		public Object getItem(int position)
		{
			return null;
		}
		
		public long getItemId(int position)
		{
			return 0;
		}
		
		/**
		 * Turns a cell into a number: "3" gives 3.0, and anything Globals.isNumeric rejects gives
		 * 0.0, so blank cells never throw.
		 */
		private double dNumber(String s)
		{
			return Globals.isNumeric(s) ? Double.parseDouble(s) : 0.0;
		}
		
		/**
		 * Walks every cursor row. It sums quantity × price into mTotal, tax into mTax and
		 * Labor_Time × quantity into laborTotal, and tracks any price_override in dBid. It then
		 * writes the results to the edit fields and copies the newest 'Q' transaction remark into
		 * ESTIMATE_REMARKS. An empty cursor shows zeros instead. It leaves the cursor past the
		 * last row, which is why getView and the click handlers reposition it.
		 */
		private void getTotals()
		{
			try
			{
				int index;
				String sTotalParts = "";

				if(mCursor.moveToFirst())
				{
					mTotal = 0.0;
					dBid = 0.0;
					mTax = 0.0;
					laborTotal = 0.0;

					while(!mCursor.isAfterLast())
					{
						// dBid takes the marker only while it is still near zero, and a numeric
						// override replaces it. Overrides [none, 500] give 500; [500, none] keep
						// 500, because 500 is not near zero.
						index = mCursor.getColumnIndex("price_override");
						if (!Globals.isNumeric(mCursor.getString(index)))
						{
							// no override stored: mark the bid so the calculated total is shown
							if(dBid >= -0.0001 && dBid <= 0.0001)
								dBid = -9.9999999999E06;
						}
						else
						{
							index = mCursor.getColumnIndex("price_override");
							dBid = Double.parseDouble(mCursor.getString(index));
						}

						index = mCursor.getColumnIndex("quantity");
						// A blank or non-numeric quantity or price counts as zero, as in the
						// row display.
						mTotal+=dNumber(mCursor.getString(index))
								* dNumber(mCursor.getString(mCursor.getColumnIndex("price")));

						index = mCursor.getColumnIndex("tax_flag");
						// A row is taxed when valTaxBoolean accepts its tax_flag, or when the
						// global mode is "C".
						if(Globals.valTaxBoolean(mCursor.getString(index)) || Globals.gsTaxFlag.equals("C"))
						{
							sTaxFlag = "";
							// In mode "U" the tax code comes from the work order's TAX_FLAG
							// preference; in other modes it is the row's own tax_flag value.
							sTaxCode = Globals.getPreferenceString(CONTEXT, "TAX_FLAG", "CurrentWorkOrder");

							if(!Globals.gsTaxFlag.equals("U"))
							{
								index = mCursor.getColumnIndex("tax_flag");
								sTaxCode = mCursor.getString(index);
							}

							// A failed rate lookup ends the loop early, but the partial sums are
							// still written to the fields after it.
							if(!bGetTaxRate())
								break;

							double dTaxRate;

							// In mode "U" the looked-up GST becomes dTaxRate, and dGST and dPST
							// are zeroed, so the rate counts once in dTaxTot. A GST of 8 gives
							// dTaxTot 8.
							if (Globals.gsTaxFlag.equals("U"))
							{
								dTaxRate = dGST;
								dGST = 0.0;
								dPST = 0.0;
							}
							else
								dTaxRate=0.0;

							if(!Globals.gsTaxFlag.equals("C"))
							{
								index = mCursor.getColumnIndex("tax_flag");
								if(Globals.valTaxBoolean(mCursor.getString(index)))
									sTaxFlag = "Y";
								else
									sTaxFlag = "N";
							}
							
							// This setting alone decides the flag used below, whatever was
							// assigned just above.
							if(Globals.gsTaxEstimates.equals("Y"))
								sTaxFlag = "Y";
							else
								sTaxFlag = "N";
							
							if (sTaxFlag.equals("Y"))
							{
								double dTaxTot = 0.0;

								// Example: quantity 2, price 50 and dTaxTot 8 add 2 × 50 × 0.08 =
								// 8.0 to mTax.
								dTaxTot = dGST + dTaxRate + dPST;

								mGST+= dNumber(mCursor.getString(mCursor.getColumnIndex("quantity")))
										* dNumber(mCursor.getString(mCursor.getColumnIndex("price")))
										* (dGST * 0.01);

								mPST+= dNumber(mCursor.getString(mCursor.getColumnIndex("quantity")))
										* dNumber(mCursor.getString(mCursor.getColumnIndex("price")))
										* (dPST * 0.01);

								mTax+= dNumber(mCursor.getString(mCursor.getColumnIndex("quantity")))
										* dNumber(mCursor.getString(mCursor.getColumnIndex("price")))
										* (dTaxTot * 0.01);
							}
						}

						// Example: Labor_Time 1.5 on quantity 2 adds 3.0 hours; a non-numeric
						// Labor_Time adds nothing.
						index = mCursor.getColumnIndex("Labor_Time");
						if(Globals.isNumeric(mCursor.getString(index)))
							laborTotal += Double.parseDouble(mCursor.getString(index))
									* dNumber(mCursor.getString(mCursor.getColumnIndex("quantity")));

						index = mCursor.getColumnIndex("Man_Hours");
						if(!Globals.isNumeric(mCursor.getString(index)))
							sTotalParts = "0.00";
						else
							sTotalParts = mCursor.getString(index);

						// This is overwritten on every row, so the last row's Man_Hours is the one
						// shown. saveRecord writes the same value to all rows.
						etManHours.setText(sTotalParts);

						mCursor.moveToNext();
					}

					etCalcTime.setText(String.valueOf(nfDecimal.format(laborTotal)));

					if(!Globals.isNumeric(sTotalParts))
						etManHours.setText("0.00");

					etCalcTotal.setText(nfDollar.format(mTotal));
					etTax.setText(nfDollar.format(mTax));

					// The marker is compared exactly. When no override was found, the bid shows
					// total plus tax; a total of 100 with tax of 8 shows $108.00.
					if (dBid == -9.9999999999E06)
						etFinalBid.setText(nfDollar.format(mTotal + mTax));
					else
						etFinalBid.setText(nfDollar.format(dBid));

					// Takes the newest 'Q' transaction for the work order by highest RecCount. Its
					// Field6, when not empty, replaces the stored estimate remark.
					long lRec = Globals.getSingleValueLong(CONTEXT, "SELECT MAX(RecCount) FROM trans WHERE transtype = 'Q' and Field1 = "
							+ Globals.addQuotes(Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder")));

					String sTemp = Globals.getSingleValueString("SELECT Field6 FROM trans WHERE RecCount = " + lRec);

					if(!sTemp.equals(""))
						Globals.setPreferenceString(CONTEXT, "ESTIMATE_REMARKS", sTemp, "CurrentWorkOrder");
				}
				else
				{
					// With no line items, every total shows zero, and etManHours keeps its current
					// text.
					etCalcTime.setText(nfDecimal.format(0.0));
					etCalcTotal.setText(nfDollar.format(0.0));
					etTax.setText(nfDollar.format(0.0));
					etFinalBid.setText(nfDollar.format(0.0));
				}

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		/**
		 * Cached in the row view's tag, so recycled rows skip the findViewById lookups.
		 */
		private class ViewHolder
		{
			TextView				quantity, description, price, laborTime;
			UncheckableCheckBox	checkbox;
		}
		
		/**
		 * Positions the shared cursor on the row. Price and labor time are formatted, and
		 * non-numeric values show as 0. Quantity and description are shown as stored. The checkbox
		 * is visible only in delete mode.
		 */
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			
			if(convertView == null)
			{
				convertView = mInflater
						.inflate(R.layout.estimatelist_listview_items, parent, false);
				holder = new ViewHolder();
				
				holder.quantity = (TextView)convertView.findViewById(R.id.EstimateList_Quantity);
				holder.price = (TextView)convertView.findViewById(R.id.EstimateList_Price);
				holder.description = (TextView)convertView.findViewById(R.id.EstimateList_Description);
				holder.laborTime = (TextView)convertView.findViewById(R.id.EstimateList_LaborTime);
				holder.checkbox = (UncheckableCheckBox)convertView.findViewById(R.id.EstimateList_CheckBox);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}
			
			// Refer to the cursor for info
			mCursor.moveToPosition(position);
			
			if(!Globals.isNumeric(mCursor.getString(mCursor.getColumnIndex("price"))))
				dPrice = 0.0;
			else
				dPrice = Double.parseDouble(mCursor.getString(mCursor.getColumnIndex("price")));
				
			if(!Globals.isNumeric(mCursor.getString(mCursor.getColumnIndex("Labor_Time"))))
				dLaborTime = 0.0;
			else
				dLaborTime = Double.parseDouble(mCursor.getString(mCursor.getColumnIndex("Labor_Time")));
				
			// put the line item's data into the row's text views
			holder.quantity.setText(mCursor.getString(mCursor.getColumnIndex("quantity")));
			holder.price.setText(nfDollar.format(dPrice));
			holder.description.setText(mCursor.getString(mCursor.getColumnIndex("part_desc")));
			holder.laborTime.setText(nfDecimal.format(dLaborTime));
			
			if(mCheckable)
				holder.checkbox.setVisibility(View.VISIBLE);
			else
				holder.checkbox.setVisibility(View.GONE);
			
			return convertView;
		}
		
		/**
		 * Requeries before recalculating so the totals see rows added, edited or deleted
		 * elsewhere. bRefreshingTotals is raised around getTotals so the man-hours watcher ignores
		 * the programmatic setText.
		 */
		public void notifyDataSetChanged()
		{
			super.notifyDataSetChanged();
			mCursor.requery();

			bRefreshingTotals = true;
			getTotals();
			bRefreshingTotals = false;
		}
		
		/**
		 * Callers follow this with notifyDataSetChanged so the checkbox visibility in getView is
		 * refreshed.
		 */
		public void setCheckable(boolean bCheckable)
		{
			mCheckable = bCheckable;
		}
	}
}
