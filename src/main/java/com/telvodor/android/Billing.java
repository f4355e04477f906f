/*
 * Prices the current work order as invoice lines in the background and, unless the caller is
 * "INCOMPLETE", opens the WOTotal screen with the totals. calcBilling drives each run:
 * bCalcLineItems adds to woArray at most one service line, one line per material, one line per
 * crew member who timed in, and a fuel surcharge line when the service has one; bFillTotals then
 * writes subtotal and taxes onto every line, and fillTotalFields sums the lines by type. Time
 * entries come from workOrderTotals, which reads Times rows into sCursorValues, pairs each time in
 * with a time out through sReOrdered into the column-major sArray, and turns the rows into
 * TimeRecord objects in aTimesArray. The service line must be built first, because it fills and
 * sorts aTimesArray, may set trip minutes on it, and sets bOverride, all of which the crew line
 * reads. The work order keys and discounts are read once from the "CurrentWorkOrder" preferences
 * in the constructor.
 */
package com.telvodor.android;

import static com.telvodor.android.Globals.*;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * Takes no parameters and reports no progress or result: doInBackground does all the work, and
 * callers read the outcome from woArray and the public fd and fs fields, some of which calcBilling
 * resets at the start of each run.
 */
public class Billing  extends AsyncTask<Void, Void, Void> {
	/**
	 * Work order keys and discount percentages, fixed at construction from the "CurrentWorkOrder"
	 * preferences; the discounts are percent strings such as "10", turned into fractions by
	 * dividing by 100 wherever they are used.
	 */
	final private String sWorkOrder;
	final private String sServiceID;
	final private String sDateTimeScheduled;
	final private String sFieldRemarks;
	final private String sCustID;
	final private String sLaborDiscount;
	final private String sPartDiscount;
	
	public class PrintRec {
		public String quantity;
		public String desc;
		public String price;
		public String total;
	}
	public class InvoiceRec {
		public String type;
		public long wo;
		public double quantity;
		public String desc;
		public String serviceDate;
		
		public String sortOrder;
		public double rate;
		public String itemRef;
		public String classRef;
		public String salesTaxCodeRef;
		public String isTaxable;
	}

	/**
	 * One time-in to time-out span of a crew member, built from an sArray row by buildArrayList.
	 * minutes is the whole span; tripMinutes, set by bTripChargeCalcs, is the part counted as
	 * travel, which the service and crew lines move from billable to non-billable time.
	 */
	public class TimeRecord implements Comparable<TimeRecord> {
		public String crewID;
		public Date timeIn;
		public Date timeOut;
		public long minutes;
		public String workCat;
		public String billable;
		public String city;
		public String workOrder;
		public String service;
		public String customer;
		public String dollars;
		public int recCount;
		public String workCatNumber;
		public String serviceID;
		public String totBilled;
		public int summLevel;
		public int assessCount;
		public int estCount;
		public String percent;
		public Date dateTimeScheduled;
		public String sentToPayroll;
		public String techID;
		public String timeRemark;
		public long tripMinutes;
		public String helperFlag;
		
		/**
		 * Orders by the strings sFormatYYYY makes from each timeIn; getOnSiteTime does not use
		 * this and sorts with its own Date comparator.
		 */
		public int compareTo(TimeRecord another) {
			String sString1 = sFormatYYYY(context,timeIn.toString(), true, true);
			String sString2 = sFormatYYYY(context,another.timeIn.toString(), true, true);
			return (sString1.compareTo(sString2));
		}
	}
	/**
	 * Options and results for workOrderTotals, which reads only bRound and writes totalMinutes and
	 * totalBillableMinutes; buildDefaultBilling sets the other defaults.
	 */
	public class BillingRequest {
		public int nWorkOrders;
		public boolean bTotal;
		public String employee;
		public long totalBillableMinutes;
		public long totalMinutes;
		public Date fromDate;
		public Date thruDate;
		public String customer;
		public String job;
		public boolean bGoal;
		public boolean bNoEquip;
		public boolean bRound;
	}
	/**
	 * Set by bAddServiceLine when a price override or a recent-charge amount replaces the service
	 * price; the materials and crew lines, built afterwards, then zero their own prices and
	 * discounts.
	 */
	private boolean bOverride;
	/**
	 * True only when the service's schedule_type is "W" or "B" (set in bCalcLineItems); when false
	 * the service, materials and crew lines are priced at zero.
	 */
	private boolean bBillable;
	/**
	 * The service's min_rate when it is numeric and above zero, else 0; bCalcLineItems uses it to
	 * raise the labor total.
	 */
	private double dMinimum;
	/**
	 * Sum of the service, crew and parts line amounts, set by fillTotalFields; surcharge lines are
	 * not included.
	 */
	public double fdSubTotal;
	public double fdServiceCharge;
	public double fdTax;
	/**
	 * Dollar values of survey questions answered "Yes", summed by bAddSurveyFields and added to
	 * the service line rate. Only the constructor sets it to zero, so a second run on the same
	 * instance adds to the first sum.
	 */
	private double dSurveyCharges;
	public double fdGST;
	public double fdPST;
	public double fdLaborDiscount;
	public double fdPartsDiscount;
	public double fdEmpLaborDiscount;
	/**
	 * -1 when there is no labor override; calcBilling sets it from Field4 of the work order's '('
	 * trans record, and any value of 0 or more replaces the service line price and zeroes the crew
	 * prices.
	 */
	public double fdLaborOverride;
	public double fdSurcharge;
	public double fdTotal;
	/**
	 * Caller tag from the constructor: "INCOMPLETE" suppresses the totals screen, and "WODetail"
	 * gives that screen a back button and a from extra.
	 */
	public String fsTotalFrom;
	/**
	 * On-site time from getOnSiteTime as MinutesToHours text, passed to WOTotal as fsMinutes.
	 */
	public String fsTotalOnSite;
	public String fsService;
	public String gTaxCode;
	public String gNonTax;
	/**
	 * When false, bGetTaxRate leaves every line untaxed.
	 */
	public boolean bUseTaxes;

	private final Context context;
	/**
	 * Scratch values shared by the time-table helpers: find_First_I sets sCrew and sWo for
	 * find_First_O, and checkWorkCat sets sBill through sService_ID for fill_Time_sArray to copy.
	 */
	private String sWo;
	private String sBill;
	private String sDesc;
	private String sCity;
	private String sService;
	private String sCust;
	private String sService_ID;
	private double dDollar;
	private String sCrew;
	/**
	 * Column-major tables: the first index is one of 23 columns and the second a row, so
	 * [0].length is the row count. In sArray, column 0 is the crew, 1 and 2 time in and out, 3
	 * minutes, 4 work category text, 5 the billable flag, 7 the work order, 12 the category, 19
	 * the helper flag, 20 and 21 the raw stamps and 22 "Y" for an entry with no time out. Loops
	 * over sArray start at row 1, so row 0 is never read as an entry.
	 */
	private String[][] sArray = new String[23][1];
	private String[][] sReOrdered = new String[23][1];
	/**
	 * Row-major copy of the Times query in workOrderTotals, with columns crew, status, stamp, work
	 * category, work order, scheduled time, three constant columns and helper flag. find_First_I
	 * and find_First_O blank columns 0 and 1 of each row they take.
	 */
	private String[][] sCursorValues;
	/**
	 * Next free row of sReOrdered, advanced by find_First_I and find_First_O; lCount counts the
	 * pairing passes in buildTimeArray.
	 */
	private int lRow;
	private int lCount;
	
	/**
	 * Invoice lines of the current run, rebuilt by calcBilling and passed whole to WOTotal.
	 */
	public ArrayList<BillRec> woArray;
	/**
	 * Time entries of the work order. bCalcLineItems sets an empty list, and workOrderTotals
	 * refills it only when it is not null.
	 */
	private ArrayList<TimeRecord> aTimesArray;
	public ArrayList<TimeRecord> m_TimesArray;
	
	private final String DATE_FORMAT = "yyyy-MM-dd hh:mm:ss a";
	
	/**
	 * Adds one Crew line per distinct crew id and helper flag timed in on the work order, priced
	 * in hours at a rate chosen from the service's flags. It reads aTimesArray, so the service
	 * line must run first, and uses rs only as the current Services row. It returns true when
	 * there is nothing to add and false when a tax lookup or any step fails, leaving lines already
	 * added in woArray.
	 */
	private boolean bAddCrewLine(Cursor rs)
	{
		final DBHelper dbHelper = new DBHelper(this.context);
		final SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		Cursor rsEmployees = null;
		Cursor rsEmp = null;
		Cursor rsCR = null;
		Cursor rsCurCoupon = null;
		boolean retValue;
		try {
			
			StringBuilder sSQL = new StringBuilder();
			sSQL.setLength(0);
			// Status 'I' rows are the time-in stamps, so every crew member who timed in at least
			// once appears, once per helper flag.
			sSQL.append(" SELECT DISTINCT Times.crew_id, Times.helper_flag FROM Times ");
			sSQL.append(" WHERE work_order = " + addQuotes(sWorkOrder));
			sSQL.append(" AND status_id = 'I';");
			rsCR = db.rawQuery(sSQL.toString(),null);
			// No time-in rows means no crew lines, which counts as success.
			if (!rsCR.moveToFirst()) {return true;}
			
			while (!rsCR.isAfterLast()) {
				String sHelperFlag;
				// A missing helper flag is treated as "P", the same default find_First_I gives the
				// time entries, so the match below still finds them.
				if (isNullOrEmpty(rsCR.getString(rsCR.getColumnIndex("helper_flag")))) {
					sHelperFlag = "P";
				} else {
					sHelperFlag = rsCR.getString(rsCR.getColumnIndex("helper_flag"));
				}
				BillRec newRec = new BillRec();
				newRec.billRecID = 1;
				newRec.type = "Crew";
				newRec.wo = sWorkOrder;
				newRec.dateTimeScheduled = parseDate(sDateTimeScheduled);
				newRec.fieldID = rsCR.getString(rsCR.getColumnIndex("crew_id"));
				newRec.helperFlag = sHelperFlag;
				newRec.jobType = rs.getString(rs.getColumnIndex("schedule_type"));
				newRec.rate = 0.00;
				newRec.billableMinutes = 0;
				newRec.nonBillMinutes = 0;
				StringBuilder sTimeString = new StringBuilder();
				
				final int aTimeArrayCount = aTimesArray.size();
				final int lRowCount = aTimeArrayCount;
				
				for (int lRowCount1 = 0; lRowCount1 < lRowCount; lRowCount1++) {
					// Matches ignore case; the time entries carry the crew id upper-cased by the
					// Times query in workOrderTotals.
					if (aTimesArray.get(lRowCount1).crewID.toUpperCase().equals(newRec.fieldID.toUpperCase())
							&& aTimesArray.get(lRowCount1).helperFlag.toUpperCase().equals(newRec.helperFlag.toUpperCase())) {
						if (aTimesArray.get(lRowCount1).billable.equals("Y")) {
							// Trip minutes set by bTripChargeCalcs move from billable to
							// non-billable time: a 90 minute billable entry with 30 trip minutes
							// adds 60 billable and 30 non-billable.
							newRec.billableMinutes += aTimesArray.get(lRowCount1).minutes - aTimesArray.get(lRowCount1).tripMinutes;
							newRec.nonBillMinutes += aTimesArray.get(lRowCount1).tripMinutes;
							DateFormat df = android.text.format.DateFormat.getDateFormat(context);
							SimpleDateFormat sdf;
							if(!android.text.format.DateFormat.is24HourFormat(context)){
								sdf = new SimpleDateFormat("h:mm a", Locale.US);
							}else{
								sdf = new SimpleDateFormat("HH:mm", Locale.US);
							}
							// Each billable entry adds one tab-indented line from date and time in
							// to date and time out, in the device's date format and 12 or 24 hour
							// clock.
							sTimeString.append('\t' + df.format(aTimesArray.get(lRowCount1).timeIn));
							sTimeString.append(" " + sdf.format(aTimesArray.get(lRowCount1).timeIn));
							sTimeString.append(" - " + df.format(aTimesArray.get(lRowCount1).timeOut));
							sTimeString.append(" " + sdf.format(aTimesArray.get(lRowCount1).timeOut) + "\n");
						} else {
							newRec.nonBillMinutes += aTimesArray.get(lRowCount1).minutes;
						}
					}
				}
				// Example with an increment of 15: 50 billable minutes leave 5 over, so 10 are
				// added and 60 are billed, while billableMinutes stays 50.
				long nHoldBill = newRec.billableMinutes;
				
				// Round the crew time up to the billing increment
				if (newRec.billableMinutes > 0) {
					// A non-numeric increment is replaced in the shared Globals value by "0", and
					// 0 turns rounding off.
					if (!Globals.isNumeric(Globals.gsBillingIncrement)) {
						Globals.gsBillingIncrement = "0";
					}
					int nBillInc = Integer.parseInt(Globals.gsBillingIncrement);
					int nMod = nBillInc > 0 ? (int) (newRec.billableMinutes % nBillInc) : 0;
					if (nMod != 0) {
						nHoldBill += nBillInc - (long) nMod;
					}
				}
				// Quantity is hours to four places: 50 minutes unrounded give 0.8333.
				newRec.quantity = dRoundNumber(nHoldBill / 60.00, 4, BigDecimal.ROUND_HALF_UP);
				
				final SQLiteDatabase db2 = dbHelper.getReadableDatabase();
				sSQL.setLength(0);
				sSQL.append(" SELECT * FROM employees  ");
				sSQL.append(" WHERE employee_id = " + addQuotes(newRec.fieldID) + " COLLATE NOCASE ");
				rsEmployees = db2.rawQuery(sSQL.toString(),null);
				// A crew member with no employees row gets no line, and the next crew member is
				// taken.
				if (!rsEmployees.moveToFirst()) {
					if (db2 != null && db2.isOpen()) {
						db2.close();
					}
					rsEmployees.close();
					rsCR.moveToNext();
					continue;
				}
				
				// The invoice text comes from the employee's row, not from the Times data.
				newRec.description = rsEmployees.getString(rsEmployees.getColumnIndex("invoice_description"));
				
				// With gbPrintTimes the time lines are appended under the description.
				if (Globals.gbPrintTimes && sTimeString.toString().length() > 0) {
					// drop the trailing line break
					newRec.description = newRec.description + '\n'
							+ sTimeString.toString().substring(0,
									sTimeString.toString().length() - 1);
				}
				
				newRec.crewType = "E";
				sSQL.setLength(0);
				sSQL.append(" SELECT MAX(datetime_stamp) FROM times ");
				sSQL.append(" WHERE work_order = " + addQuotes(sWorkOrder));
				sSQL.append(" AND crew_id = " + addQuotes(newRec.fieldID) + " COLLATE NOCASE ");
				// The line is dated by this crew member's latest stamp on the work order.
				newRec.transDate = parseDate((String) Globals.getSingleValueString(sSQL.toString()));
				
				// In "C" mode the service's tax_flag is a tax code name; in other modes the work
				// order's tax_rate column is the code.
				if (Globals.gsTaxFlag.equals("C")) {
					newRec.taxCode = getSingleValueString("SELECT tax_flag FROM Services WHERE service_id = " + addQuotes(sServiceID));
				} else {
					newRec.taxCode = (String) getSingleValueString("SELECT tax_rate FROM WorkOrders WHERE work_order = " + addQuotes(sWorkOrder));
				}
				
				// bGetTaxRate resets gst, pst and taxFlag and fills them from the code; a false
				// result aborts the whole crew pass.
				if (!bGetTaxRate(newRec)) {return false;}
				
				// In "U" mode the single rate moves from gst into taxRate, which bFillTotals turns
				// into the taxes field; other modes leave taxRate at 0 and tax through gst and
				// pst.
				if (Globals.gsTaxFlag.equals("U")) {
					newRec.taxRate = newRec.gst;
					newRec.gst = 0.00;
					newRec.pst = 0.00;
				} else {
					newRec.taxRate = 0.00;
				}
				
				// Outside "C" mode the taxFlag from the tax code is replaced by the service's own
				// tax_flag.
				if (!Globals.gsTaxFlag.equals("C")) {
					if (valTaxBoolean(getSingleValueString("SELECT tax_flag FROM Services WHERE service_id = " + addQuotes(sServiceID)))) {
						newRec.taxFlag = "Y";
					} else {
						newRec.taxFlag = "N";
					}
				}
				
				newRec.poNumber = "";
				newRec.glAccount = "";
				newRec.fieldComments = "";
				newRec.serviceClass = "";

				// Only work jobs ("W") get a crew rate. Fixed-rate and UD "Y" services are priced
				// on the service line, so their crew lines stay at 0.
				if (newRec.jobType.equals("W")) {
					if (!rs.getString(rs.getColumnIndex("fixed_rate_flag")).equals("Y")
							&& !rs.getString(rs.getColumnIndex("ud_flag")).equals("Y")) {
						// UD flag "H": the UD value becomes the hourly crew rate, or the service
						// rate when the UD value is not numeric.
						if (rs.getString(rs.getColumnIndex("ud_flag")).equals("H")) {
							String sBillThis = sGetUDData(rs.getString(rs.getColumnIndex("ud_number")),
									rs.getString(rs.getColumnIndex("sub_line")));
							if (rsEmployees.getCount() > 0 && Globals.isNumeric(sBillThis)) {
								newRec.rate += Double.parseDouble(sBillThis);
							} else {
								newRec.rate += Double.parseDouble(rs.getString(rs.getColumnIndex("rate")));
							}
						} else if (rs.getString(rs.getColumnIndex("man_rate_flag")).equals("Y")) {
							// Manual rate: the service's rate is used per crew hour.
							if (Globals.isNumeric(rs.getString(rs.getColumnIndex("rate")))) {
								newRec.rate = Double.parseDouble(rs.getString(rs.getColumnIndex("rate")));
							} else {
								newRec.rate = 0.00;
							}
						} else if (Globals.isNumeric(rs.getString(rs.getColumnIndex("rate")))
								&& Double.parseDouble(rs.getString(rs.getColumnIndex("rate"))) > 0) {
							// A service with its own positive rate is billed by on-site hours on
							// the service line, so the crew line carries no price.
							newRec.rate = 0.00;
						} else {
							// no service rate: use the crew's own rate for this service
							final SQLiteDatabase db3 = dbHelper.getReadableDatabase();
							// The crew's own rates for this service; no matching row leaves the
							// rate at 0.
							sSQL.setLength(0);
							sSQL.append(" SELECT Crew_rates.* FROM Crew_rates ");
							sSQL.append(" WHERE crew_id = " + addQuotes(newRec.fieldID) + " COLLATE NOCASE ");
							sSQL.append(" AND service_id = " + addQuotes(rs.getString(rs.getColumnIndex("service_id"))) + ";");
							rsEmp = db3.rawQuery(sSQL.toString(), null);
							if (rsEmp.moveToFirst()) {
								if (rsEmp.getCount() == 0) {
									newRec.rate = 0.00;
								} else {
									// Helpers ("H") use helper_rate and everyone else rate; a
									// non-numeric value gives 0.
									if (newRec.helperFlag.equals("H")) {
										if (Globals.isNumeric(rsEmp.getString(rsEmp.getColumnIndex("helper_rate")))) {
											newRec.rate = Double.parseDouble(rsEmp.getString(rsEmp.getColumnIndex("helper_rate")));
										} else {
											newRec.rate = 0.00;
										}
									} else if (Globals.isNumeric(rsEmp.getString(rsEmp.getColumnIndex("rate")))) {
										newRec.rate = Double.parseDouble(rsEmp.getString(rsEmp.getColumnIndex("rate")));
									} else {
										newRec.rate = 0.00;
									}
									// A flat-rate crew charge bills quantity 1 at the rate instead
									// of hours.
									if (rsEmp.getString(rsEmp.getColumnIndex("flat_rate_flag")).equals("Y")) {
										newRec.quantity = 1.00;
									}
								}
							}
							if (db3 != null && db3.isOpen()) {
								db3.close();
							}
						}
					} else {
						newRec.rate = 0.00;
					}
				}
				if (db2 != null && db2.isOpen()) {
					db2.close();
				}

				newRec.peachtreeID = sCustID;
				newRec.techID = Globals.gOwner;
				newRec.overrideRate = 0.00;
				newRec.sortOrder = 2;
				
				// Example: "10" becomes 0.10.
				if (Globals.isNumeric(sLaborDiscount)) {
					newRec.laborDiscount = Double.parseDouble(sLaborDiscount) / 100; // may be overridden by a coupon below
				} else {
					newRec.laborDiscount = 0.00;
				}
				fdEmpLaborDiscount = newRec.laborDiscount;
				if (Globals.isNumeric(sPartDiscount)) {
					newRec.partDiscount = Double.parseDouble(sPartDiscount) / 100;
				} else {
					newRec.partDiscount = 0.00;
				}

				// With emp_discount_flag the labor discount comes off the rate, rounded to cents:
				// 80.00 at 0.10 becomes 72.00.
				if (rs.getString(rs.getColumnIndex("emp_discount_flag")).equals("Y")) {
					newRec.rate -= dRoundNumber(newRec.rate * newRec.laborDiscount, 2 , BigDecimal.ROUND_HALF_UP);
				} else {
					fdEmpLaborDiscount = 0;
				}
				
				final SQLiteDatabase dbTrans = dbHelper.getReadableDatabase();
				sSQL.setLength(0);
				sSQL.append(" SELECT Field8, Field4 FROM trans ");
				sSQL.append(" WHERE transtype = 'K' AND Field1 = " + addQuotes(sWorkOrder) + " AND Field7 = " + addQuotes(sDateTimeScheduled) + ";");
				rsCurCoupon = dbTrans.rawQuery(sSQL.toString(),null);
				// A coupon is a 'K' trans record for this work order and schedule, with its type
				// in Field8 and its percent in Field4; only the first row is used.
				if (rsCurCoupon.moveToFirst()) {
					// labor or both-type coupon
					if (rsCurCoupon.getString(0).equals("L") || rsCurCoupon.getString(0).equals("B")) {
						// The coupon percent replaces laborDiscount and comes off the rate as it
						// already stands, so it stacks on the employee discount: 72.00 at 20
						// percent becomes 57.60.
						newRec.laborDiscount = Double.parseDouble(rsCurCoupon.getString(1)) * .01;
						newRec.rate -= dRoundNumber(newRec.rate * newRec.laborDiscount, 2 , BigDecimal.ROUND_HALF_UP);
					}
				}
				if (dbTrans != null && dbTrans.isOpen()) {
					dbTrans.close();
				}
				// These public fields end holding the discount of the last crew line built.
				fdEmpLaborDiscount = newRec.laborDiscount;
				fdLaborDiscount = newRec.laborDiscount;

				// Jobs of type "B" are billed at no charge.
				if (newRec.jobType.equals("B")) { newRec.rate = 0.00;}
				newRec.fieldComm = "";
				newRec.qbFullname = "";
				
				// A line already in woArray for the same crew id ignoring case, helper flag and
				// work order blocks this one, which happens when the DISTINCT query returns one id
				// in two letter cases, or a null and a "P" helper flag.
				boolean bFound = false;
				final int woArrayCount = woArray.size();
				for (int lRowCount2 = 0; lRowCount2 < woArrayCount; lRowCount2++) {
					if (woArray.get(lRowCount2).fieldID.toUpperCase().equals(newRec.fieldID.toUpperCase())
							&& woArray.get(lRowCount2).helperFlag.toUpperCase().equals(newRec.helperFlag.toUpperCase())
							&& woArray.get(lRowCount2).wo.equals(newRec.wo)) {
						bFound = true;
						break;
					}
				}
				
				// A service price override, or a labor override of 0 or more, zeroes the crew
				// price and discounts and untaxes the line unless gbOverrideTax is set.
				if (bOverride || fdLaborOverride >= 0) {
					newRec.rate = 0.00;
					newRec.partDiscount = 0.00;
					newRec.laborDiscount = 0.00;
					if (!gbOverrideTax) {
						newRec.taxFlag = "N";
					}
				}
				
				if (!bBillable) {
					newRec.rate = 0.00;
				}
				
				if (!bFound) {
					woArray.add(newRec);
				}

				// The cursor moves on before this member's lookup cursors are closed, so the next
				// pass starts from fresh queries.
				rsCR.moveToNext();
				if (rsEmployees != null && !rsEmployees.isClosed()) {
					rsEmployees.close();
				}
				if (rsEmp != null && !rsEmp.isClosed()) {
					rsEmp.close();
				}
				if (rsCurCoupon != null && !rsCurCoupon.isClosed()) {
					rsCurCoupon.close();
				}
			}
			retValue = true;
		} catch (Exception e) {
			retValue = false;
			e.printStackTrace();
		} finally {
			if (rsCR != null && !rsCR.isClosed()) {
				rsCR.close();
			}
			if (rsEmployees != null && !rsEmployees.isClosed()) {
				rsEmployees.close();
			}
			if (rsEmp != null && !rsEmp.isClosed()) {
				rsEmp.close();
			}
			if (rsCurCoupon != null && !rsCurCoupon.isClosed()) {
				rsCurCoupon.close();
			}
			if (db != null && db.isOpen()) {
				db.close();
			}			
		}
		return retValue;
	}
	
	/**
	 * Adds one Parts line per Materials row of the work order, joined to Parts for its tax and
	 * no-discount flags, with every row added even when parts repeat. Price is the material's
	 * price for work jobs only, less the part discount, rounded to cents. Returns true when there
	 * are no materials and false when a step fails.
	 */
	private boolean bAddMaterialsLine(Cursor rs)
	{
		final DBHelper dbHelper = new DBHelper(this.context);
		final SQLiteDatabase db = dbHelper.getReadableDatabase();

		Cursor rsItems = null;
		boolean retValue;
		try {
			
			StringBuilder sSQL = new StringBuilder();
			sSQL.setLength(0);
			sSQL.append(" SELECT Materials.*, Parts.tax_flag, Parts.dont_discount_flag FROM Materials, Parts ");
			sSQL.append(" WHERE work_order = " + addQuotes(sWorkOrder));
			sSQL.append(" AND Materials.part_id = Parts.part_id;");
			rsItems = db.rawQuery(sSQL.toString(), null);
			int cursorCount = rsItems.getCount();
			if (cursorCount == 0)
			{return (true);}
			
			if (!rsItems.moveToFirst()) {return false;}
			
			while (!rsItems.isAfterLast()) {
				BillRec newRec = new BillRec();
				newRec.billRecID = 1;
				newRec.type = "Parts";
				newRec.wo = sWorkOrder;
				newRec.helperFlag = "";
				newRec.dateTimeScheduled = parseDate(sDateTimeScheduled);
				newRec.fieldID = rsItems.getString(rsItems.getColumnIndex("part_id"));
				newRec.description = rsItems.getString(rsItems.getColumnIndex("part_desc"));
				// Each part is dated by its own stamp.
				newRec.transDate = parseDate(sFormatYYYY(context, rsItems.getString(rsItems.getColumnIndex("datetime_stamp")), true, true));
				
				newRec.jobType = rs.getString(rs.getColumnIndex("schedule_type"));
				
				// Warranty items ("P" or "I") are labelled and free.
				if (rsItems.getString(rsItems.getColumnIndex("warranty_flag")).equals("P") ||
						rsItems.getString(rsItems.getColumnIndex("warranty_flag")).equals("I")) {
					newRec.description = "Warranty" + " - " + newRec.description;
					newRec.rate = 0.00;
				} else {
					if (Globals.isNumeric(rsItems.getString(rsItems.getColumnIndex("price"))) && newRec.jobType.equals("W")) {
						newRec.rate = Double.parseDouble(rsItems.getString(rsItems.getColumnIndex("price")));
					} else {
						newRec.rate = 0.00;
					}
				}
				
				if (Globals.isNumeric(rsItems.getString(rsItems.getColumnIndex("quantity")))) {
					newRec.quantity = Double.parseDouble(rsItems.getString(rsItems.getColumnIndex("quantity")));
				} else {
					newRec.quantity = 0.00;
				}
				
				// In "C" mode the part's tax_flag is a tax code name; otherwise the work order's
				// TAX_FLAG preference is the code.
				if (Globals.gsTaxFlag.equals("C")) {
					newRec.taxCode = rsItems.getString(rsItems.getColumnIndex("tax_flag")); // holds the tax code name
				} else {
					newRec.taxCode = (String) getPreferenceString(context,"TAX_FLAG","CurrentWorkOrder");
				}
				if (!bGetTaxRate(newRec)) {return false;}
				
				if (Globals.gsTaxFlag.equals("U")) {
					newRec.taxRate = newRec.gst;
					newRec.gst = 0;
					newRec.pst = 0;
				} else {
					newRec.taxRate = 0.00;
				}
				
				if (!Globals.gsTaxFlag.equals("C")) {
					if (valTaxBoolean(rsItems.getString(rsItems.getColumnIndex("tax_flag")))) {
						newRec.taxFlag = "Y";
					} else {
						newRec.taxFlag = "N";
					}
				}				
				
				// The service's DontTaxParts setting untaxes every part, whatever its tax code
				// says.
				if (valTaxBoolean(rs.getString(rs.getColumnIndex("DontTaxParts")))) {newRec.taxFlag = "N";}
				
				newRec.poNumber = rsItems.getString(rsItems.getColumnIndex("po_number"));
				newRec.glAccount = "";
				newRec.jobType = ""; // parts do not have job type
				newRec.fieldComments = "";
				newRec.peachtreeID = sCustID;
				newRec.serviceTime = 0;
				newRec.techID = Globals.gOwner;
				newRec.overrideRate = 0.00;
				newRec.qbFullname = "";
				newRec.crewType = "";
				newRec.sortOrder = 3;
				
				// The labor discount is stored on the part line but not applied to its price.
				if (Globals.isNumeric(sLaborDiscount)) {
					newRec.laborDiscount = Double.parseDouble(sLaborDiscount) / 100;
				} else {
					newRec.laborDiscount = 0;
				}
				if (Globals.isNumeric(sPartDiscount)) {
					// Parts with Dont_discount_flag "Y" get no part discount, neither the
					// customer's nor a coupon's.
					if (!rsItems.getString(rsItems.getColumnIndex("Dont_discount_flag")).equals("Y")) {
						newRec.partDiscount = Double.parseDouble(sPartDiscount) / 100; // may be overridden by a coupon below
					} else {
						newRec.partDiscount = 0;
					}
				} else {
					newRec.partDiscount = 0;
				}
				
				final SQLiteDatabase dbTrans = dbHelper.getReadableDatabase();
				sSQL.setLength(0);
				sSQL.append(" SELECT field8, field4 FROM trans ");
				sSQL.append(" WHERE transtype = 'K' AND field1 = " + addQuotes(sWorkOrder) + " AND field7 = " + addQuotes(sDateTimeScheduled) + ";");
				Cursor rsCurCoupon = dbTrans.rawQuery(sSQL.toString(),null);
				// A materials or both coupon replaces the part discount rather than adding to it.
				if (rsCurCoupon.moveToFirst()) {
					// materials or both-type coupon
					if (rsCurCoupon.getString(0).equals("M") || rsCurCoupon.getString(0).equals("B") ) {
						if (!rsItems.getString(rsItems.getColumnIndex("Dont_discount_flag")).equals("Y")) {
							newRec.partDiscount = Double.parseDouble(rsCurCoupon.getString(1)) / 100;
						}
					}
				}
				rsCurCoupon.close();
				dbTrans.close();
				
				// Holds the discount of the last part processed.
				fdPartsDiscount = newRec.partDiscount;
				// Example: a price of 25.00 with a 0.15 discount gives 21.25.
				newRec.rate = newRec.rate - (newRec.rate * newRec.partDiscount);
				newRec.rate = dRoundNumber(newRec.rate ,2 , BigDecimal.ROUND_HALF_UP);
				newRec.fieldComm = "";

				newRec.serviceClass = "";

				// Only a service price override zeroes parts; a labor override does not.
				if (bOverride) {
					newRec.rate = 0.00;
					newRec.laborDiscount = 0.00;
					newRec.partDiscount = 0.00;
					if (!gbOverrideTax) {
						newRec.taxFlag = "N";
					}
				}
				// Parts are also free when the service sets BillParts to "N".
				if (!bBillable || rs.getString(rs.getColumnIndex("BillParts")).equals("N")) {
					newRec.rate = 0.00;
				}
				
				woArray.add(newRec);

				rsItems.moveToNext();
			}
			retValue = true;
		} catch (Exception e) {
			retValue = false;
			e.printStackTrace();
		} finally {
			if (rsItems != null && !rsItems.isClosed()) {
				rsItems.close();
			}
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
		return (retValue);
	}
	/**
	 * Adds the single Service line, priced from the trip charge, fixed or UD amounts, on-site
	 * hours, survey answers, discounts and overrides, and returns true with no line when the work
	 * order has no time stamps. Along the way it loads and sorts aTimesArray, may set trip minutes
	 * on its entries and sets bOverride, which the materials and crew lines read afterwards.
	 * Returns false when a helper fails or a step throws.
	 */
	private boolean bAddServiceLine(Cursor rs)
	{
		final DBHelper dbHelper = new DBHelper(this.context);
		final SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		Cursor rsTemp = null;
		boolean retValue;
		try {
			boolean bServiceQty1 = false;
			StringBuilder sSQL = new StringBuilder();

			// The earliest stamp dates the line; its absence means the work order has no times at
			// all.
			sSQL.append(" SELECT MIN(datetime_stamp) AS 'datetime_stamp' FROM Times WHERE work_order = "
					+ addQuotes(sWorkOrder) + ";");
			rsTemp = db.rawQuery(sSQL.toString(), null);
			if (!rsTemp.moveToFirst()
					|| isNullOrEmpty(rsTemp.getString(rsTemp
							.getColumnIndex("datetime_stamp")))) {
				// If there are no times, don't bill the service line.
				return (true);
			}

			BillRec newRec = new BillRec();
			newRec.billRecID = 1;
			newRec.type = "Service";
			newRec.wo = sWorkOrder;
			newRec.helperFlag = "";
			newRec.dateTimeScheduled = parseDate(sDateTimeScheduled);
			newRec.fieldID = sServiceID;
			newRec.fieldComments = sFieldRemarks;

			// The trailing line break lets survey answers be appended under the service text.
			newRec.description = rs.getString(rs.getColumnIndex("service_desc")) + "\n";

			BillingRequest billReq = new BillingRequest();
			buildDefaultBilling(billReq);
			billReq.bTotal = false;
			billReq.bNoEquip = true;
			billReq.bRound = false;
			// Called for its side effect of loading the work order's time entries into
			// aTimesArray; the returned text and the request totals are not used here.
			workOrderTotals(newRec.wo, newRec.dateTimeScheduled,
					newRec.fieldID, billReq);
			long lOnSite = 0;
			// getOnSiteTime sorts aTimesArray by time in and merges overlapping billable spans;
			// bTripChargeCalcs below relies on that order.
			lOnSite = getOnSiteTime(newRec.wo, newRec.dateTimeScheduled); // minutes on site
			fsTotalOnSite = MinutesToHours(lOnSite);
			// Must run before the rate is finished, since it fills dSurveyCharges, added near the
			// end.
			if (!bAddSurveyFields(newRec)) {
				return (false);
			}
			newRec.transDate = parseDate(sFormatYYYY(context, rsTemp
					.getString(rsTemp.getColumnIndex("datetime_stamp")),
					false, false));
			newRec.quantity = 1.00;

			if (Globals.gsTaxFlag.equals("C")) {
				// this value will be the tax code name
				newRec.taxCode = (String) getSingleValueString("SELECT tax_flag FROM Services WHERE service_id = "
						+ addQuotes(sServiceID) + ";");
			} else {
				newRec.taxCode = (String) getSingleValueString("SELECT tax_rate FROM WorkOrders WHERE work_order = "
						+ addQuotes(sWorkOrder) + ";");
			}
			if (!bGetTaxRate(newRec)) {
				return (false);
			}
			if (Globals.gsTaxFlag.equals("U")) {
				newRec.taxRate = newRec.gst;
				newRec.gst = 0;
				newRec.pst = 0;
			} else {
				newRec.taxRate = 0;
			}

			if (!Globals.gsTaxFlag.equals("C")) {
				if (valTaxBoolean(getSingleValueString(" SELECT tax_flag FROM Services WHERE service_id = "
						+ addQuotes(sServiceID)))) {
					newRec.taxFlag = "Y";
				} else {
					newRec.taxFlag = "N";
				}
			}

			newRec.poNumber = (String) getPreferenceString(context,"PO_NUMBER","CurrentWorkOrder");
			newRec.glAccount = "";
			newRec.jobType = rs.getString(rs.getColumnIndex("schedule_type"));
			newRec.peachtreeID = sCustID;

			// For work jobs a trip charge starts the rate; bServiceQty1 marks that the line
			// becomes one flat amount at quantity 1.
			newRec.rate = 0.00;
			if (newRec.jobType.equals("W")) {
				if (rs.getString(rs.getColumnIndex("trip_charge")).equals("Y")) {
					if (Globals.isNumeric(rs.getString(rs.getColumnIndex("trip_rate")))) {
						newRec.rate = Double.parseDouble(rs.getString(rs
								.getColumnIndex("trip_rate")));
						bServiceQty1 = true;
					}
					// Splits each billable entry into trip and working minutes, used by the
					// billable-minute loop below and by the crew lines.
					if (!bTripChargeCalcs(rs))
						return (false);
				} else if (rs.getString(rs.getColumnIndex("trip_ud_flag")).equals("Y")) {
					// The trip UD value is used when numeric, else trip_rate.
					String sTripUD = sGetUDData(rs.getString(rs.getColumnIndex("trip_ud_number")).trim(),
							rs.getString(rs.getColumnIndex("trip_sub_line")).trim());
					if (isNumeric(sTripUD)) {
						newRec.rate = Double.parseDouble(sTripUD);
						bServiceQty1 = true;
					} else {
						if (isNumeric(rs.getString(rs.getColumnIndex("trip_rate")))) {
							newRec.rate = Double.parseDouble(rs.getString(rs
									.getColumnIndex("trip_rate")));
							bServiceQty1 = true;
						}
					}
					if (!bTripChargeCalcs(rs)) {
						return false;
					}
				}
			}

			newRec.billableMinutes = 0;
			newRec.nonBillMinutes = 0;
			// Billable minutes count only for work jobs; for other job types all time is
			// non-billable.
			final int aTimeArrayCount = aTimesArray.size();
			for (int nQty = 0; nQty < aTimeArrayCount; nQty++) {
				if (aTimesArray.get(nQty).billable.equals("Y")
						&& newRec.jobType.equals("W")) {
					newRec.billableMinutes = newRec.billableMinutes
							+ aTimesArray.get(nQty).minutes
							- aTimesArray.get(nQty).tripMinutes;
					newRec.nonBillMinutes = newRec.nonBillMinutes
							+ aTimesArray.get(nQty).tripMinutes;
				} else {
					newRec.nonBillMinutes = newRec.nonBillMinutes
							+ aTimesArray.get(nQty).minutes;
				}
			}
			// serviceTime is the billable time in hours to four places.
			newRec.serviceTime = dRoundNumber(newRec.billableMinutes / 60.0, 4, BigDecimal.ROUND_HALF_UP);

			newRec.techID = Globals.gOwner;
			newRec.overrideRate = 0.00;
			newRec.sortOrder = 1;

			double dServiceRate;

			if (!isNumeric(rs.getString(rs.getColumnIndex("rate")))) {
				dServiceRate = 0.00;
			} else {
				dServiceRate = Double.parseDouble(rs.getString(rs.getColumnIndex("rate")));
			}

			// Fixed rate: the service rate is added to any trip charge and billed once.
			if (newRec.jobType.equals("W")) {
				if (rs.getString(rs.getColumnIndex("fixed_rate_flag")).equals("Y")) {
					newRec.rate = newRec.rate + dServiceRate;
					bServiceQty1 = true;
				} else if (rs.getString(rs.getColumnIndex("ud_flag")).equals("Y")) {
					// UD flag "Y": the UD amount, with $ and commas removed, is added; a
					// non-numeric value falls back to the service rate.
					String sTemp = sGetUDData(rs.getString(rs.getColumnIndex(
							"ud_number")).trim(),
							rs.getString(rs.getColumnIndex("sub_line")).trim());
					if (!isNumeric(sTemp.replace("$", "").replace(",", ""))) {
						newRec.rate = newRec.rate + dServiceRate;
					} else {
						newRec.rate = newRec.rate
								+ Double.parseDouble(sTemp.replace("$", "")
										.replace(",", ""));
					}
					bServiceQty1 = true;
				} else if (rs.getString(rs.getColumnIndex("ud_flag")).equals("H")) {
					// Under UD flag "H" and a manual rate the crew lines carry the hourly price,
					// so this line keeps only the trip charge, once.
					bServiceQty1 = true;
				} else if (rs.getString(rs.getColumnIndex("man_rate_flag")).equals("Y")) {
					bServiceQty1 = true;
				} else if (dServiceRate > 0.00) {
					// bill by the on-site time, rounded up to the billing increment
					newRec.quantity = lOnSite;

					// Example with an increment of 15 and 95 minutes on site: 5 over, so 105
					// minutes, or 1.75 hours.
					if (!Globals.isNumeric(Globals.gsBillingIncrement))
						Globals.gsBillingIncrement = "0";
					int nBillInc = Integer
							.parseInt(Globals.gsBillingIncrement);
					int nMod = nBillInc > 0 ? (int) (lOnSite % (long) nBillInc) : 0;
					if (nMod != 0) {
						newRec.quantity = newRec.quantity + nBillInc - nMod;
					}
					newRec.quantity = dRoundNumber(newRec.quantity / 60,
							4, BigDecimal.ROUND_HALF_UP); // decimal hours

					// Without a trip charge the line is hours times the service rate, 1.75 at
					// 60.00 giving 105.00. With one, the hour amount is folded into the rate and
					// quantity becomes 1 below: a 30.00 trip plus 105.00 gives one line of 135.00.
					if (!bServiceQty1) {
						newRec.rate = newRec.rate + dServiceRate;
					} else {
						newRec.rate = newRec.rate
								+ dRoundNumber(newRec.quantity * dServiceRate,
										2, BigDecimal.ROUND_HALF_UP);
					}
				}
			}

			if (bServiceQty1) {
				newRec.quantity = 1;
			}
			// Survey charges join the rate after the quantity is set, so on an hourly line they
			// are multiplied by the hours.
			newRec.rate = newRec.rate + dSurveyCharges;
			if (Globals.isNumeric(sLaborDiscount)) {
				newRec.laborDiscount = Double.parseDouble(sLaborDiscount) / 100; // may be overridden later
			} else {
				newRec.laborDiscount = 0.00;
			}
			if (Globals.isNumeric(sPartDiscount)) {
				newRec.partDiscount = Double.parseDouble(sPartDiscount) / 100;
			} else {
				newRec.partDiscount = 0.00;
			}
			// With discount_flag the labor discount comes off the whole rate, rounded to four
			// places: 135.00 at 0.10 leaves 121.50.
			if (rs.getString(rs.getColumnIndex("discount_flag")).equals("Y")) {
				newRec.rate = newRec.rate
						- (dRoundNumber(newRec.rate * newRec.laborDiscount, 4,
								BigDecimal.ROUND_HALF_UP));
			}

			StringBuilder sDbQuery = new StringBuilder();
			final SQLiteDatabase dbTrans = dbHelper.getReadableDatabase();
			sDbQuery.setLength(0);
			sDbQuery.append(" SELECT Field8, Field4 FROM trans ");
			sDbQuery.append(" WHERE transtype = 'K' AND field1 = "
					+ addQuotes(sWorkOrder) + " AND Field7 = "
					+ addQuotes(sDateTimeScheduled));
			Cursor rsCurCoupon = dbTrans.rawQuery(sDbQuery.toString(), null);
			if (rsCurCoupon.moveToFirst()) {
				// labor or both-type coupon
				if (rsCurCoupon.getString(0).equals("L")
						|| rsCurCoupon.getString(0).equals("B")) {
					// A labor or both coupon replaces laborDiscount and comes off the already
					// discounted rate.
					newRec.laborDiscount = Double.parseDouble(rsCurCoupon
							.getString(1)) * .01;
					newRec.rate = newRec.rate
							- (dRoundNumber(newRec.rate * newRec.laborDiscount,
									4, BigDecimal.ROUND_HALF_UP));
				}
			}
			rsCurCoupon.close();
			dbTrans.close();
			fdEmpLaborDiscount = newRec.laborDiscount;
			fdLaborDiscount = newRec.laborDiscount;

			// The work order's price_override, read for the WORK_ORDER preference, the same key
			// sWorkOrder came from.
			String sPriceOverride = getSingleValueString("SELECT price_override FROM WorkOrders WHERE work_order = "
					+ addQuotes((String) getPreferenceString(context,"WORK_ORDER","CurrentWorkOrder")));

			final SQLiteDatabase dbRc = dbHelper.getReadableDatabase();
			StringBuilder sDbRcQuery = new StringBuilder();

			sDbRcQuery.setLength(0);
			sDbRcQuery.append(" SELECT Field4 FROM trans ");
			sDbRcQuery.append(" WHERE transtype = 'V' AND Field1 = "
					+ addQuotes(sWorkOrder) + " AND Field7 = "
					+ addQuotes(sDateTimeScheduled));
			// A 'V' trans record for this work order and schedule holds a replacement amount in
			// Field4.
			Cursor rsRecentCharges = dbRc.rawQuery(sDbRcQuery.toString(), null);
			try {
				// When price_override is numeric the || skips moveToFirst, so the cursor still
				// sits before its first row, getString throws, and the catch below applies
				// price_override; a numeric 'V' amount sets the rate only when price_override is
				// not numeric. Either way the line becomes one unit at that price with no
				// discounts, untaxed unless gbOverrideTax, and bOverride makes the later lines
				// zero their prices.
				if ((!isNullOrEmpty(sPriceOverride) && isNumeric(sPriceOverride))
						|| (rsRecentCharges.moveToFirst() && isNumeric(rsRecentCharges.getString(0)))) {
						newRec.rate = Double.parseDouble(rsRecentCharges.getString(0));
					
					newRec.quantity = 1;
					bOverride = true;
					newRec.laborDiscount = 0;
					newRec.partDiscount = 0;
					if (!Globals.gbOverrideTax) {
						newRec.taxFlag = "N";
					}
				}else{
					bOverride=false;
				}				
			} catch (Exception e) {
				if (!isNullOrEmpty(sPriceOverride) && isNumeric(sPriceOverride)) {
					newRec.rate = Double.parseDouble(sPriceOverride);
					newRec.quantity = 1;
					bOverride = true;
					newRec.laborDiscount = 0;
					newRec.partDiscount = 0;
					if (!Globals.gbOverrideTax) {
						newRec.taxFlag = "N";
					}
				}
				else{
					bOverride=false;
				}
			}
			// A labor override of 0 or more, from the '(' trans record, wins over every price
			// above: one unit at that amount, no discounts, tax flag left as it is.
			if (!isNullOrEmpty(String.valueOf(fdLaborOverride)) && Globals.isNumeric(String.valueOf(fdLaborOverride))) {
				if (fdLaborOverride >= 0) {
					newRec.rate = fdLaborOverride;
					newRec.quantity = 1;
					newRec.laborDiscount = 0;
					newRec.partDiscount = 0;
				}
			}
			newRec.fieldComm = "";
			newRec.qbFullname = "";
			newRec.serviceClass = "";

			newRec.crewType = "";
			if (!bBillable) {
				newRec.rate = 0;
			}
			// At most one service line is added per run.
			woArray.add(newRec);

			rsRecentCharges.close();
			dbRc.close();
			retValue = true;

		} catch (Exception e) {
			retValue = false;
			e.printStackTrace();
		} finally {
			if (rsTemp != null) {
				rsTemp.close();
			}
			db.close();
		}
		return retValue;
	}
	
	/**
	 * Adds a Surcharge line for the service's fuel_surcharge amount, named by gsSurchargeName, and
	 * returns whether a line was added. No line is added, and false returned, when the work order
	 * has no valid stamp for this service or a step throws; bCalcLineItems then stops before the
	 * minimum check.
	 */
	private boolean bAddSurcharge(Cursor rs)
	{

		boolean bAdded = false;
		try	{
			StringBuilder sSQL = new StringBuilder();

			BillRec newRec = new BillRec();
			newRec.billRecID = 1;
			newRec.type = "Surcharge";
			newRec.wo = sWorkOrder;
			newRec.helperFlag = "";
			newRec.dateTimeScheduled = parseDate(sDateTimeScheduled);
			newRec.fieldID = Globals.gsSurchargeName;
			
			// The description is the text after the last colon: "Fees:Fuel" gives "Fuel", and a
			// name with no colon is used whole.
			final String[] sArray = newRec.fieldID.split(":");
			if (sArray.length == 1)
			{
				newRec.description = newRec.fieldID;
			}
			else
			{
				newRec.description = sArray[sArray.length - 1];
			}
			
			sSQL.setLength(0);
			// The latest stamp on the work order, counted only when the work order's service is
			// sServiceID.
			sSQL.append(" SELECT MAX(datetime_stamp) FROM times, WorkOrders ");
			sSQL.append(" WHERE times.work_order = " + addQuotes(sWorkOrder));
			sSQL.append(" AND times.work_order = WorkOrders.work_order ");
			sSQL.append(" AND WorkOrders.service_id = " + addQuotes(sServiceID) + ";");
			String sDate = getSingleValueString(sSQL.toString());
			if (isDate(sDate))
			{
				newRec.transDate = parseDate(sFormatYYYY(context, sDate, true, true));
				newRec.rate = Double.parseDouble(rs.getString(rs.getColumnIndex("fuel_surcharge")));
				newRec.quantity = 1;
				// gsSurchargeTax "NO" in any case, or empty, makes the surcharge untaxed;
				// otherwise it is a tax code in "C" mode, and the work order's tax_rate code is
				// used in other modes.
				if (Globals.gsSurchargeTax.toUpperCase().equals("NO") || isNullOrEmpty(Globals.gsSurchargeTax))
				{
					newRec.taxFlag = "N";
					newRec.taxRate = 0.00;
					newRec.gst = 0.00;
					newRec.pst = 0.00;
				}
				else
				{
					if (Globals.gsTaxFlag.equals("C"))
					{
						newRec.taxCode = Globals.gsSurchargeTax;
					}
					else
					{
						newRec.taxCode = (String) getSingleValueString("SELECT tax_rate FROM WorkOrders WHERE work_order = " + addQuotes(sWorkOrder));
					}
					// bGetTaxRate resets taxFlag first, so the flag ends as the code's
					// taxable_flag, or "N" when no code row is found.
					newRec.taxFlag = "Y";
					if (!bGetTaxRate(newRec))
					{
						return (bAdded);
					}
					
					if (Globals.gsTaxFlag.equals("U"))
					{
						newRec.taxRate = newRec.gst;
						newRec.gst = 0.00;
						newRec.pst = 0.00;
					}
					else
					{
						newRec.taxRate = 0.00;
					}
				}
				
				// fdSurcharge keeps the amount before the labor discount below.
				fdSurcharge = newRec.rate;
				newRec.poNumber = "";
				newRec.glAccount = "";
				newRec.jobType = ""; // surcharge has no jobtype
				newRec.fieldComments = "";
				newRec.peachtreeID = sCustID;
				newRec.serviceTime = 0;
				newRec.techID = Globals.gOwner;
				newRec.overrideRate = 0.00;

				newRec.fieldComm = "";
				newRec.qbFullname = "";
				newRec.serviceClass = "";
				newRec.sortOrder = 3;

				if (Globals.isNumeric(sLaborDiscount))
				{
					newRec.laborDiscount = Double.parseDouble(sLaborDiscount) / 100;
				}
				else
				{
					newRec.laborDiscount = 0.00;
				}
				newRec.partDiscount = 0.00;
				// The labor discount always applies to the surcharge, with no discount_flag check:
				// 5.00 at 0.10 leaves 4.50.
				newRec.rate -= dRoundNumber(newRec.rate * newRec.laborDiscount, 2, BigDecimal.ROUND_HALF_UP);
				newRec.crewType = "";
				woArray.add(newRec);
				bAdded = true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return (bAdded);
	}
	/**
	 * Appends invoice-flagged survey answers of the work order to newRec's description and adds
	 * the dollar values of questions answered "Yes" to dSurveyCharges. Answers are 'T' trans
	 * records matched to Survey by survey id in Field2 and question id in Field3, with the answer
	 * text in Field6. Returns false only when a step throws.
	 */
	private boolean bAddSurveyFields(BillRec newRec)
	{
		final DBHelper dbHelper = new DBHelper(this.context);
		final SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor rsSurveyData = null;
		boolean retVal;
		try
		{
			String sWorkOrderClause = " AND trans.Field1 = "	+ addQuotes(sWorkOrder);
			rsSurveyData = db.rawQuery("SELECT Survey.*, trans.*  FROM Survey, trans "
					+ " WHERE trans.transtype = 'T'"
					+ sWorkOrderClause
					+ " AND Survey.survey_id = trans.Field2 "
					+ " AND Survey.question_id = trans.Field3; ", null);

			if (rsSurveyData.moveToFirst())
			{
				while (!rsSurveyData.isAfterLast())
				{
					if (rsSurveyData.getString(rsSurveyData.getColumnIndex("send_to_invoice")).trim().equals("Y"))
					{ // answer is printed on the invoice
						newRec.description += "\n\t"
						+ rsSurveyData.getString(rsSurveyData.getColumnIndex("question"))
						.trim() + " - "
						+ rsSurveyData.getString(rsSurveyData.getColumnIndex("Field6"))
						.trim() + '\n';
					}
						
					// Only the exact answer "Yes" counts, and only with a numeric dollar_value.
					if (rsSurveyData.getString(rsSurveyData.getColumnIndex("Field6")).trim().equals("Yes")
							&& isNumeric(rsSurveyData.getString(rsSurveyData.getColumnIndex("dollar_value"))))
					{
						// add the question's dollar value to the service amount
						dSurveyCharges += Double.valueOf(rsSurveyData.getString(rsSurveyData.getColumnIndex("dollar_value")));
					}
					rsSurveyData.moveToNext();
				}
			}

		retVal = true;
		} catch (Exception e){
			e.printStackTrace();
			retVal=false;
		}
		finally{
			if (rsSurveyData != null && !rsSurveyData.isClosed())
			{
				rsSurveyData.close();
			}
			if (db != null && db.isOpen())
			{
				db.close();
			}
		}
	return (retVal);
	}
	
	/**
	 * Builds every line for the current service in a fixed order and applies the service's
	 * minimum. It loads the Services row, sets bBillable and dMinimum, clears the time lists, then
	 * adds the service, materials and crew lines and a surcharge when fuel_surcharge is above
	 * zero; the first failure stops the run and returns false.
	 */
	private boolean bCalcLineItems()
	{
		final DBHelper dbHelper = new DBHelper(this.context);
		final SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor rsMax = null;
		double dDiscountAmt;
		boolean retVal;
		
		try {
			String sDiscountFlag;
			StringBuilder sSQL = new StringBuilder();
			sSQL.setLength(0);
			sSQL.append(" SELECT * FROM Services ");
			sSQL.append(" WHERE service_id = " + addQuotes(sServiceID) + ";");
			rsMax = db.rawQuery(sSQL.toString(),null);

			if (!rsMax.moveToFirst()) {
				// cancel marks the task cancelled, but calcBilling still goes on to bFillTotals
				// and fillTotalFields with the empty woArray.
				cancel(true);
				if (rsMax != null && !rsMax.isClosed()) {
					rsMax.close();
				}
				if (db != null && db.isOpen()) {
					db.close();
				}
				return false;
			}

			if ((rsMax.getString(rsMax.getColumnIndex("schedule_type")).equals("W")) || (rsMax.getString(rsMax.getColumnIndex("schedule_type")).equals("B"))) {
				bBillable = true;
			} else {
				bBillable = false;
			}
			dMinimum = 0;
			String min_rate = rsMax.getString(rsMax.getColumnIndex("min_rate"));
			if (isNumeric(min_rate)) {
				if (Double.parseDouble(min_rate) > 0) {
					dMinimum = Double.parseDouble(min_rate);
				}
			}
			
			// Fresh lists are needed before the service line, because workOrderTotals fills
			// aTimesArray only when it is not null.
			aTimesArray = new ArrayList<TimeRecord>();
			m_TimesArray = new ArrayList<TimeRecord>();
			
			
			if (!bAddServiceLine(rsMax)) {
				if (rsMax != null && !rsMax.isClosed()) {
					rsMax.close();
				}
				if (db != null && db.isOpen()) {db.close();}
				return false;
			}
			if (!bAddMaterialsLine(rsMax)) {
				if (rsMax != null && !rsMax.isClosed()) {
					rsMax.close();
				}
				if (db != null && db.isOpen()) {db.close();}
				return false;
			}
			// The crew line runs after the service line, whose bOverride, trip minutes and sorted
			// time list it reads.
			if (!bAddCrewLine(rsMax)) {
				if (rsMax != null && !rsMax.isClosed()) {
					rsMax.close();
				}
				if (db != null && db.isOpen()) {db.close();}
				return false;
			}
			fdSurcharge = 0;
			if (isNumeric(rsMax.getString(rsMax.getColumnIndex("fuel_surcharge"))) 
							&& Double.parseDouble(rsMax.getString(rsMax.getColumnIndex("fuel_surcharge"))) > 0) {
				if (!bAddSurcharge(rsMax)) {
					if (rsMax != null && !rsMax.isClosed()) {
						rsMax.close();
					}
					if (db != null && db.isOpen()) {db.close();}
					return false;
				}
			}

			
			// fdLaborDiscount is recomputed from the service's discount_flag and the customer
			// discount, replacing the value the lines left, coupon included.
			sDiscountFlag = rsMax.getString(rsMax.getColumnIndex("discount_flag"));
			if (isNumeric(sLaborDiscount)) {
				dDiscountAmt = Double.parseDouble(sLaborDiscount) / 100;
			} else {
				dDiscountAmt = 0.0;
			}
			if (sDiscountFlag.equals("Y")) {
				fdLaborDiscount = dDiscountAmt;
			} else {
				fdLaborDiscount = 0.00;
			}

			// The minimum applies to work jobs only, reduced by the labor discount when the
			// service is discounted: a minimum of 100.00 at 0.10 becomes 90.00.
			if (dMinimum > 0) {
				if (rsMax.getString(rsMax.getColumnIndex("schedule_type")).equals("W")) {
					if (sDiscountFlag.equals("Y")) {
						dMinimum -= dRoundNumber(dMinimum * dDiscountAmt, 4,
								BigDecimal.ROUND_HALF_UP);
					}
					if (!bCheckMinimum(dMinimum)) {
						return false;
					}
				}
			}

		retVal = true;
		} catch (Exception e){
			e.printStackTrace();
			retVal= false;
		}
		finally{
			if (rsMax != null && !rsMax.isClosed()) {
				rsMax.close();
			}
			if (db != null && db.isOpen()) {db.close();}
		}

		return (retVal);
	}
	private boolean bCheckMinimum(double aMinimum) 
	{	
		double dRunning = 0;
		double dTemp;
		try
		{
			int woArrayCount = woArray.size();
			for (int lRowCount = 0; lRowCount < woArrayCount; lRowCount++)
			{
				if ((woArray.get(lRowCount).type.equals("Service")) || (woArray.get(lRowCount).type.equals("Crew")))
				{
					dRunning += woArray.get(lRowCount).quantity * woArray.get(lRowCount).rate;
				}
			}

			if (dRoundNumber(dRunning,2 , BigDecimal.ROUND_HALF_UP) < dRoundNumber(aMinimum,2 , BigDecimal.ROUND_HALF_UP))
			{
				// raise the last service line so the labor total reaches the minimum
				for (int lRowCount = woArrayCount-1; lRowCount >= 0; lRowCount--)
				{
					if (woArray.get(lRowCount).type.equals("Service"))
					{
						dTemp = woArray.get(lRowCount).quantity * woArray.get(lRowCount).rate;
						woArray.get(lRowCount).rate = dRoundNumber(aMinimum,2 , BigDecimal.ROUND_HALF_UP) + dTemp - dRunning;
						woArray.get(lRowCount).quantity = 1;
	
						return (true);
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return (false);
		}

		return (true);
	}
	
	/**
	 * Writes the run's totals onto every line: subTotal is the sum of all line amounts, each
	 * rounded to cents, and each line's taxes, gstTax and pstTax apply that line's own rates to
	 * the shared taxable subtotal of lines flagged "Y". fillTotalFields reads the tax amounts from
	 * the first line only. Returns false if a step throws.
	 */
	private boolean bFillTotals()
	{
		double dSub = 0;
		double dTaxSub = 0;
		try
		{
			final int woArrayCount = woArray.size();
			for (int lRowCount = 0; lRowCount < woArrayCount; lRowCount++)
			{
				dSub += dRoundNumber(woArray.get(lRowCount).rate * woArray.get(lRowCount).quantity,2 , BigDecimal.ROUND_HALF_UP);
				if (woArray.get(lRowCount).taxFlag.equals("Y"))
				{
					dTaxSub += dRoundNumber(woArray.get(lRowCount).rate * woArray.get(lRowCount).quantity,2 , BigDecimal.ROUND_HALF_UP);

				}
			}

			dTaxSub = dRoundNumber(dTaxSub,2 , BigDecimal.ROUND_HALF_UP);
			for (int lRowCount = 0; lRowCount < woArrayCount; lRowCount++)
			{
				woArray.get(lRowCount).subTotal = dSub;
				woArray.get(lRowCount).taxes = dRoundNumber((woArray.get(lRowCount).taxRate / 100) * dTaxSub,2 , BigDecimal.ROUND_HALF_UP);
				// pstOnGST can still be unset when bGetTaxRate returned before reading a code, so
				// it goes through ifNullMakeEmpty before the comparison.
				woArray.get(lRowCount).pstOnGST = ifNullMakeEmpty(woArray.get(lRowCount).pstOnGST);
				
				if ((woArray.get(lRowCount).pstOnGST.equals("Y")))
				{
					// PST is charged on the taxable subtotal plus GST
					BillRec rec = woArray.get(lRowCount);
					// Example: a taxable 100.00 with GST 5 and PST 7 gives GST 5.00 and PST of 7
					// percent on 105.00, 7.35.
					double dTaxPlusGst = (dTaxSub + dRoundNumber((woArray.get(lRowCount).gst / 100) * dTaxSub,2 , BigDecimal.ROUND_HALF_UP));
					rec.pstTax = dRoundNumber((woArray.get(lRowCount).pst / 100) * dTaxPlusGst,2 , BigDecimal.ROUND_HALF_UP);
				} else {
					woArray.get(lRowCount).pstTax = dRoundNumber((woArray.get(lRowCount).pst / 100) * dTaxSub,2, BigDecimal.ROUND_HALF_UP);
				}

				woArray.get(lRowCount).gstTax = dRoundNumber((woArray.get(lRowCount).gst / 100) * dTaxSub,2, BigDecimal.ROUND_HALF_UP);
			}
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return (false);
		}
		return (true);
	}
	/**
	 * Fills newRec's gst, pst, taxFlag and pstOnGST from the tax_codes row named by
	 * newRec.taxCode. It starts from untaxed values, returns true with no lookup when taxes are
	 * off or the code is empty, and true untaxed when no row matches; false means a step threw.
	 * "C" and "H" modes read GST, PST and PSTonGST, other modes GST only, which "U" callers then
	 * move into taxRate.
	 */
	private boolean bGetTaxRate(BillRec newRec)
	{

		final DBHelper dbHelper = new DBHelper(this.context);
		final SQLiteDatabase db = dbHelper.getReadableDatabase();

		Cursor rsTax = null;
		boolean bResult = false;
		try
		{

			StringBuilder sSQL = new StringBuilder();
			
			newRec.gst = 0;
			newRec.pst = 0;
			newRec.taxFlag = "N";
			
			// This path leaves pstOnGST untouched.
			if (!bUseTaxes || isNullOrEmpty(newRec.taxCode))
			{
				return true;
			}
			
			if (Globals.gsTaxFlag.equals("C") || Globals.gsTaxFlag.equals("H")) {
				sSQL.setLength(0);
				sSQL.append(" SELECT * FROM tax_codes ");
				sSQL.append(" WHERE tax_code = " + addQuotes(newRec.taxCode) + ";");
				rsTax = db.rawQuery(sSQL.toString(),null);
				if (!rsTax.moveToFirst() || rsTax.getCount() == 0) {
					return true;
				}
				newRec.taxFlag = rsTax.getString(rsTax.getColumnIndex("taxable_flag"));
				newRec.pstOnGST =  "N";
				
				// GST and PST stay 0 unless the code is taxable and the column is numeric.
				if (newRec.taxFlag.equals("Y")) {
					if (isNumeric(rsTax.getString(rsTax.getColumnIndex("GST")))) {
						newRec.gst = Double.parseDouble(rsTax.getString(rsTax.getColumnIndex("GST")));
					}
	
					if (isNumeric(rsTax.getString(rsTax.getColumnIndex("PST")))) {
						newRec.pst = Double.parseDouble(rsTax.getString(rsTax.getColumnIndex("PST")));
					}
					if (!isNullOrEmpty(rsTax.getString(rsTax.getColumnIndex("PSTonGST")))) {
						newRec.pstOnGST = rsTax.getString(rsTax.getColumnIndex("PSTonGST"));
					}
				}
			} else { // only the GST column of the tax code is used
				sSQL.setLength(0);
				sSQL.append(" SELECT * FROM Tax_Codes ");
				sSQL.append(" WHERE tax_code = " + addQuotes(newRec.taxCode) + ";");
				rsTax = db.rawQuery(sSQL.toString(),null);
				if (!rsTax.moveToFirst() || rsTax.getCount() == 0) {
					return true;
				}

				newRec.taxFlag = rsTax.getString(rsTax.getColumnIndex("taxable_flag"));

				if (newRec.taxFlag.equals("Y")) {
					if (isNumeric(rsTax.getString(rsTax.getColumnIndex("GST")))) {
						newRec.gst = Double.parseDouble(rsTax.getString(rsTax.getColumnIndex("GST")));
					}
				} else {
					newRec.gst = 0.00;
				}			
				newRec.pstOnGST =  "N";
			}

			bResult = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		} finally {
			if (rsTax != null && !rsTax.isClosed()) {
				rsTax.close();
			}
			if (db != null && db.isOpen())
			{
				db.close();
			}
		}
		return (bResult);
	}

	/**
	 * Sets tripMinutes on each billable entry of aTimesArray, the part of it counted as travel,
	 * from the service's trip_min. With trip_charge_by_trip "Y" the trip is a fixed window from
	 * the first billable time in; otherwise the trip minutes are used up across entries in list
	 * order, which getOnSiteTime has sorted by time in. Times are compared cut to the minute, and
	 * false comes only from an exception.
	 */
	private boolean bTripChargeCalcs(Cursor rs) {
		final String DATE_FORMAT = "yyyy-MM-dd hh:mm:ss a";

		int nTripMins;
		Date dStartTrip;
		Date dStopTrip;
		try {
			nTripMins = 0;
			// Starts far in the future, as the deprecated Date constructor counts years from 1900,
			// so the earliest billable time in replaces it.
			dStartTrip = new Date(2039, 1, 1);
			if (isNumeric(rs.getString(rs.getColumnIndex("trip_min")))) {
				nTripMins = Integer.parseInt(rs.getString(rs.getColumnIndex("trip_min")));
			}

			// Find the earliest billable time in to start the trip from
			for (int lRowCount = 0; lRowCount < aTimesArray.size(); lRowCount++) {
				if ((aTimesArray.get(lRowCount).timeIn.compareTo(dStartTrip) < 0)
						&& aTimesArray.get(lRowCount).billable.equals("Y")) {
					dStartTrip = aTimesArray.get(lRowCount).timeIn;
				}
			}

			// By trip, the window ends trip_min after the first billable time in; otherwise it
			// starts empty and grows as trip minutes are used.
			if (rs.getString(rs.getColumnIndex("trip_charge_by_trip")).equals("Y")) {
				dStopTrip = dateAdd(Calendar.MINUTE, nTripMins,
						dStartTrip, DATE_FORMAT);
			} else {
				dStopTrip = dStartTrip;
			}

			for (int lRowCount1 = 0; lRowCount1 < aTimesArray.size(); lRowCount1++) {
				if (aTimesArray.get(lRowCount1).billable.equals("Y")) {
					if (rs.getString(rs.getColumnIndex("trip_charge_by_trip")).equals("Y")) {
						// Example with an 08:00 start and 30 trip minutes: the window ends 08:30,
						// so 08:00 to 08:20 is all trip, 08:00 to 09:00 has 30 trip minutes and
						// 09:00 to 10:00 has none.
						if ((dRoundSecs(aTimesArray.get(lRowCount1).timeIn).compareTo(dRoundSecs(dStopTrip)) <= 0)
								&& (dRoundSecs(aTimesArray.get(lRowCount1).timeOut).compareTo(dRoundSecs(dStopTrip)) <= 0)) {
							// entry lies entirely within the trip time
							aTimesArray.get(lRowCount1).tripMinutes = aTimesArray.get(lRowCount1).minutes;
						} else if ((dRoundSecs(aTimesArray.get(lRowCount1).timeIn).compareTo(dRoundSecs(dStopTrip)) <= 0)
								&& (dRoundSecs(aTimesArray.get(lRowCount1).timeOut).compareTo(dRoundSecs(dStopTrip)) > 0)) {
							// entry starts within the trip time and runs past its end
							Calendar firstDate = Calendar.getInstance();
							firstDate.setTime(dRoundSecs(aTimesArray.get(lRowCount1).timeIn));
							Calendar secondDate = Calendar.getInstance();
							secondDate.setTime(dRoundSecs(dStopTrip));
							aTimesArray.get(lRowCount1).tripMinutes = minutesBetween(
									firstDate, secondDate);
						} else if (dRoundSecs(aTimesArray.get(lRowCount1).timeIn).compareTo(dRoundSecs(dStopTrip)) >= 0) {
							aTimesArray.get(lRowCount1).tripMinutes = 0;
						} else {
							aTimesArray.get(lRowCount1).tripMinutes = 0;
						}
					} else {
						// spread the remaining trip minutes over the entries in time order
						if ((dRoundSecs(aTimesArray.get(lRowCount1).timeIn).compareTo(dRoundSecs(dStopTrip)) >= 0)
								&& nTripMins == 0) {
							// Once the trip minutes are used up, entries starting at or after the
							// window end carry no trip time.
							aTimesArray.get(lRowCount1).tripMinutes = 0;
						} else if (dRoundSecs(aTimesArray.get(lRowCount1).timeOut).compareTo(dRoundSecs(dStopTrip)) <= 0) {
							// An entry ending inside the window is all trip time.
							aTimesArray.get(lRowCount1).tripMinutes = aTimesArray.get(lRowCount1).minutes;
						} else if ((dRoundSecs(aTimesArray.get(lRowCount1).timeIn).compareTo(dRoundSecs(dStopTrip)) >= 0)
												&& (nTripMins > 0)) { 
							// Example with 45 trip minutes and entries 08:00 to 08:30 and 08:30 to
							// 09:30: the first is all trip, leaving 15, and the window moves to
							// 08:30; the second gets 15 and the window ends at 08:45.
							dStartTrip = dRoundSecs(aTimesArray.get(lRowCount1).timeIn);
							Calendar firstDate = Calendar.getInstance();
							firstDate.setTime(dRoundSecs(dStartTrip));
							Calendar secondDate = Calendar.getInstance();
							secondDate.setTime(dRoundSecs(aTimesArray.get(lRowCount1).timeOut));
							
							long timeBet = minutesBetween(firstDate, secondDate);
							if (timeBet <= nTripMins) {
								// whole entry is trip time
								firstDate.setTime(dRoundSecs(dStartTrip));
								secondDate.setTime(dRoundSecs(aTimesArray.get(lRowCount1).timeOut));
								
								aTimesArray.get(lRowCount1).tripMinutes = minutesBetween(firstDate,secondDate);
								nTripMins -= aTimesArray.get(lRowCount1).tripMinutes;
								dStopTrip = dRoundSecs(aTimesArray.get(lRowCount1).timeOut);
							} else {
								// remaining trip minutes end within this entry
								aTimesArray.get(lRowCount1).tripMinutes = nTripMins;
								dStopTrip = dRoundSecs(dateAdd(Calendar.MINUTE,	nTripMins, aTimesArray.get(lRowCount1).timeIn, DATE_FORMAT));
								nTripMins = 0;
							}
						} else if ((dRoundSecs(aTimesArray.get(lRowCount1).timeIn).compareTo(dRoundSecs(dStartTrip)) >= 0)
								&& (dRoundSecs(aTimesArray.get(lRowCount1).timeOut).compareTo(dRoundSecs(dStopTrip)) >= 0)
								&& nTripMins == 0) {
							// With no minutes left, an entry overlapping the window end gets the
							// minutes from its start to that end.
							Calendar firstDate = Calendar.getInstance();
							firstDate.setTime(dRoundSecs(aTimesArray.get(lRowCount1).timeIn));
							Calendar secondDate = Calendar.getInstance();
							secondDate.setTime(dRoundSecs(dStopTrip));
							
							aTimesArray.get(lRowCount1).tripMinutes = minutesBetween(firstDate, secondDate);
						} else if ((dRoundSecs(aTimesArray.get(lRowCount1).timeIn).compareTo(dRoundSecs(dStartTrip)) >= 0)
								&& (dRoundSecs(aTimesArray.get(lRowCount1).timeOut).compareTo(dRoundSecs(dStopTrip)) >= 0)
								&& (nTripMins > 0)) {
							// With minutes left, an overlapping entry is all trip when its part
							// past the window fits in the remainder; otherwise it gets the
							// remainder and the window ends that many minutes after its time in.
							Calendar firstDate = Calendar.getInstance();
							firstDate.setTime(dRoundSecs(dStopTrip));
							Calendar secondDate = Calendar.getInstance();
							secondDate.setTime(dRoundSecs(aTimesArray.get(lRowCount1).timeOut));
							long timeBet = minutesBetween(firstDate, secondDate);
							if (timeBet <= nTripMins) {
								firstDate.setTime(dRoundSecs(aTimesArray.get(lRowCount1).timeIn));
								secondDate.setTime(dRoundSecs(aTimesArray.get(lRowCount1).timeOut));
								aTimesArray.get(lRowCount1).tripMinutes = minutesBetween(firstDate, secondDate);
								firstDate.setTime(dRoundSecs(dStopTrip));
								secondDate.setTime(dRoundSecs(aTimesArray.get(lRowCount1).timeOut));
								long buildTime = minutesBetween(firstDate, secondDate);
								nTripMins -= buildTime;
								dStopTrip = dRoundSecs(aTimesArray.get(lRowCount1).timeOut);
							} else {
								aTimesArray.get(lRowCount1).tripMinutes = nTripMins;
								dStopTrip = dRoundSecs(dateAdd(Calendar.MINUTE,	nTripMins, aTimesArray.get(lRowCount1).timeIn,	DATE_FORMAT));
								nTripMins = 0;
							}
						}
						if (nTripMins < 0) {
							nTripMins = 0;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	/**
	 * Adds increment days or minutes to aDate and returns the result after a round trip through
	 * format and parseDate, so it carries only what the pattern holds. Only 5 and 12, the values
	 * of Calendar.DATE and Calendar.MINUTE, are handled; on an exception aDate comes back
	 * unchanged.
	 */
	public static Date dateAdd(int dateInterval, int increment, Date aDate, String format)
	{
		Calendar c;
		SimpleDateFormat sdf;
		try
		{
			c = Calendar.getInstance();
			// day
			if (dateInterval == 5)
			{
				c.setTime(aDate);
				c.add(Calendar.DATE, increment);
			}
			// minute
			else if (dateInterval == 12)
			{
				c.setTime(aDate);
				c.add(Calendar.MINUTE, increment);
			}
			sdf = new SimpleDateFormat(format, Locale.US);
			aDate = parseDate(sdf.format(c.getTime()));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return (aDate);
	}
	/**
	 * Turns row alCount of sArray into a TimeRecord and appends it to m_TimesArray. A missing
	 * helper flag is written back into sArray as "P"; a row that fails to parse, such as one with
	 * non-numeric minutes, throws and is left out.
	 */
	@SuppressWarnings("unused")
	private void buildArrayList(int alCount, String asCrew, boolean bUseTypes) {
		try {
			String sCrewKey = null;
			if (isNullOrEmpty(sArray[19][alCount])) {
				sArray[19][alCount] = "P";
			}
			
			if (bUseTypes) {
				sCrewKey = sArray[0][alCount] + sArray[19][alCount];
			} else {
				sCrewKey = sArray[0][alCount];
			}

			TimeRecord timeRec = new TimeRecord();
			initializeTimeRec(timeRec);
			timeRec.crewID = sArray[0][alCount];
			// Time in and out pass through DATETIMESTAMP_FORMATTER and are parsed again, so both
			// take one stamp form.
			timeRec.timeIn = parseDate(DATETIMESTAMP_FORMATTER.format(parseDate(sArray[1][alCount])));
			timeRec.timeOut = parseDate(DATETIMESTAMP_FORMATTER.format(parseDate(sArray[2][alCount])));
			timeRec.minutes = Long.parseLong(sArray[3][alCount]);
			timeRec.workCat = sArray[4][alCount];
			timeRec.billable = sArray[5][alCount];
			timeRec.city = sArray[6][alCount];
			timeRec.workOrder = sArray[7][alCount];
			timeRec.service = sArray[8][alCount];
			timeRec.customer = sArray[9][alCount];
			timeRec.dollars = sArray[11][alCount];
			timeRec.workCatNumber = sArray[12][alCount];
			timeRec.serviceID = sArray[13][alCount];
			// An invalid scheduled time keeps the placeholder from initializeTimeRec.
			if (isDate(sArray[14][alCount])) {
				timeRec.dateTimeScheduled = parseDate(sArray[14][alCount]);
			}
			timeRec.sentToPayroll = sArray[15][alCount];
			timeRec.techID = sArray[16][alCount];
			timeRec.timeRemark = sArray[17][alCount];
			timeRec.helperFlag = sArray[19][alCount];
			timeRec.summLevel = 1;

			long minutes = timeRec.minutes;
			m_TimesArray.add(timeRec);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Counts whole-day steps from startDate until it is no longer before endDate, so a part day
	 * counts as one: 10:00 on one day to 09:00 the next gives 1. An end not after the start gives
	 * 0.
	 */
	public static long daysBetween(Calendar startDate, Calendar endDate) {
		long days = 0;
		Calendar date;
		try {
			date = (Calendar) startDate.clone();
			while (date.before(endDate)) {
				date.add(Calendar.DATE, 1);
				days++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return days;
	}
	
	/**
	 * Whole minutes from startDate to endDate, each cut to the minute by integer division of its
	 * epoch millis: 08:00:59 to 08:01:00 gives 1, and an earlier end gives a negative count.
	 * endDate's milliseconds are set to 0 on the caller's calendar, while startDate is cloned and
	 * left as is.
	 */
	public static long minutesBetween(Calendar startDate, Calendar endDate) {
		long minutes = 0;
		Calendar date;
		try {
			date = (Calendar) startDate.clone();
			date.set(Calendar.MILLISECOND, 0);
			endDate.set(Calendar.MILLISECOND, 0);

			minutes = endDate.getTimeInMillis() / 60000L
					- date.getTimeInMillis() / 60000L;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return minutes;
	}

	/**
	 * Resets a request to its defaults: no totals, no rounding, empty employee and customer, zero
	 * minutes and a placeholder date range; job and nWorkOrders are left as they are.
	 */
	public static void buildDefaultBilling(BillingRequest aBillReq)
	{
		try
		{
			aBillReq.bTotal = false;
			aBillReq.employee = "";
			aBillReq.totalBillableMinutes = 0;
			aBillReq.totalMinutes = 0;
			aBillReq.fromDate = parseDate("1900-01-01");
			aBillReq.thruDate = parseDate("1900-01-01");
			aBillReq.customer = "";

			aBillReq.bGoal = false;
			aBillReq.bNoEquip = false;
			aBillReq.bRound = false;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Turns the raw Times rows in sCursorValues into sArray rows of time in, time out and minutes.
	 * Each pass of the first loop lets find_First_I take the earliest unused time in and
	 * find_First_O its time out into sReOrdered; fill_Time_sArray pairs them into sArray, entries
	 * whose time out falls on the next day are split at midnight, and every row's minutes are
	 * recomputed. Returns false if a step throws, such as when sCursorValues was never filled.
	 */
	private boolean buildTimeArray()
	{
		try
		{
			int cursorRowCount;
			if (sCursorValues.length > 0)
			{
				clearArrays();
				
				// Two spare rows beyond the cursor count leave room for fill_Time_sArray's look at
				// the row after each time in.
				sReOrdered = resizeArray(sReOrdered, 23,sCursorValues.length + 2, false);
				
				lRow = 0;
				sCrew = sCursorValues[0][0];
				cursorRowCount = sCursorValues.length - 1;
				lCount = 0;
				// One pass per cursor row is enough, since each pass takes at most one time in.
				while (lCount <= cursorRowCount)
				{
					sWo = "";
					find_First_I();
					find_First_O();
					lCount += 1;
				}
				
				fill_Time_sArray();
				sReOrdered = resizeArray(sReOrdered,23, 1, false);
				int sArrayRowCount = sArray[0].length;
				for (int lRowCount = 1; lRowCount < sArrayRowCount; lRowCount++)
				{
					// Rows with crew, time in and time out all empty are dropped.
					if (!sArray[0][lRowCount].equals("") || !sArray[1][lRowCount].equals("") || !sArray[2][lRowCount].equals(""))
					{
						
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
						Date timeIn;
						Date timeOut;
						Calendar c = Calendar.getInstance();
						// parse reads only the leading date, so the time part of the stamp is
						// ignored.
						timeIn = sdf.parse(sArray[1][lRowCount]);
						c.setTime(timeIn);
						c.add(Calendar.DATE,1);

						timeOut = parseDate(sdf.format(parseDate(sArray[2][lRowCount])));
						Date timeOutMinus1 = parseDate(sdf.format(c.getTime()));
						// Example: in at 22:00 on the 2nd and out at 02:00 on the 3rd give rows
						// 22:00 to 00:00 and 00:00 to 02:00; an entry spanning two midnights is
						// copied unchanged.
						int iDateCompare = timeOut.compareTo(timeOutMinus1);
						if (iDateCompare == 0)
						{
							// entry runs past midnight: split it into two rows at 00:00:00
							cursorRowCount = sReOrdered[0].length;
							sReOrdered = resizeArray(sReOrdered, 23,cursorRowCount + 1, true);
							sReOrdered[0][cursorRowCount] = sArray[0][lRowCount];
							sReOrdered[1][cursorRowCount] = sArray[1][lRowCount];
							sReOrdered[2][cursorRowCount] = sdf.format(parseDate(sArray[2][lRowCount])) + " 00:00:00";
							sReOrdered[3][cursorRowCount] = sArray[3][lRowCount];
							sReOrdered[4][cursorRowCount] = sArray[4][lRowCount];
							sReOrdered[5][cursorRowCount] = sArray[5][lRowCount];
							sReOrdered[6][cursorRowCount] = sArray[6][lRowCount];
							sReOrdered[7][cursorRowCount] = sArray[7][lRowCount];
							sReOrdered[8][cursorRowCount] = sArray[8][lRowCount];
							sReOrdered[9][cursorRowCount] = sArray[9][lRowCount];
							sReOrdered[11][cursorRowCount] = sArray[11][lRowCount];
							sReOrdered[12][cursorRowCount] = sArray[12][lRowCount];
							sReOrdered[13][cursorRowCount] = sArray[13][lRowCount];
							sReOrdered[14][cursorRowCount] = sArray[14][lRowCount];
							sReOrdered[15][cursorRowCount] = sArray[15][lRowCount];
							sReOrdered[16][cursorRowCount] = sArray[16][lRowCount];
							sReOrdered[17][cursorRowCount] = sArray[17][lRowCount];
							sReOrdered[18][cursorRowCount] = sArray[18][lRowCount];
							sReOrdered[19][cursorRowCount] = sArray[19][lRowCount];
							sReOrdered[20][cursorRowCount] = sArray[20][lRowCount];
							sReOrdered[21][cursorRowCount] = sArray[21][lRowCount];
							sReOrdered[22][cursorRowCount] = sArray[22][lRowCount];
		
							cursorRowCount++;
							sReOrdered = resizeArray(sReOrdered,23, cursorRowCount + 1, true);
							
							sReOrdered[0][cursorRowCount] = sArray[0][lRowCount];
							sReOrdered[1][cursorRowCount] = sdf.format(parseDate(sArray[2][lRowCount])) + " 00:00:00";
							sReOrdered[2][cursorRowCount] = sArray[2][lRowCount];
							sReOrdered[3][cursorRowCount] = sArray[3][lRowCount];
							sReOrdered[4][cursorRowCount] = sArray[4][lRowCount];
							sReOrdered[5][cursorRowCount] = sArray[5][lRowCount];
							sReOrdered[6][cursorRowCount] = sArray[6][lRowCount];
							sReOrdered[7][cursorRowCount] = sArray[7][lRowCount];
							sReOrdered[8][cursorRowCount] = sArray[8][lRowCount];
							sReOrdered[9][cursorRowCount] = sArray[9][lRowCount];
							sReOrdered[11][cursorRowCount] = sArray[11][lRowCount];
							sReOrdered[12][cursorRowCount] = sArray[12][lRowCount];
							sReOrdered[13][cursorRowCount] = sArray[13][lRowCount];
							sReOrdered[14][cursorRowCount] = sArray[14][lRowCount];
							sReOrdered[15][cursorRowCount] = sArray[15][lRowCount];
							sReOrdered[16][cursorRowCount] = sArray[16][lRowCount];
							sReOrdered[17][cursorRowCount] = sArray[17][lRowCount];
							sReOrdered[18][cursorRowCount] = sArray[18][lRowCount];
							sReOrdered[19][cursorRowCount] = sArray[19][lRowCount];
							sReOrdered[20][cursorRowCount] = sArray[20][lRowCount];
							sReOrdered[21][cursorRowCount] = sArray[21][lRowCount];
							sReOrdered[22][cursorRowCount] = sArray[22][lRowCount];
						}
						else
						{
							// Every other entry is copied as one new row.
							cursorRowCount = sReOrdered[0].length;
							sReOrdered = resizeArray(sReOrdered, 23, (cursorRowCount + 1),true);
							sReOrdered[0][cursorRowCount] = sArray[0][lRowCount];
							sReOrdered[1][cursorRowCount] = sArray[1][lRowCount];
							sReOrdered[2][cursorRowCount] = sArray[2][lRowCount];
							sReOrdered[3][cursorRowCount] = sArray[3][lRowCount];
							sReOrdered[4][cursorRowCount] = sArray[4][lRowCount];
							sReOrdered[5][cursorRowCount] = sArray[5][lRowCount];
							sReOrdered[6][cursorRowCount] = sArray[6][lRowCount];
							sReOrdered[7][cursorRowCount] = sArray[7][lRowCount];
							sReOrdered[8][cursorRowCount] = sArray[8][lRowCount];
							sReOrdered[9][cursorRowCount] = sArray[9][lRowCount];
							sReOrdered[11][cursorRowCount] = sArray[11][lRowCount];
							sReOrdered[12][cursorRowCount] = sArray[12][lRowCount];
							sReOrdered[13][cursorRowCount] = sArray[13][lRowCount];
							sReOrdered[14][cursorRowCount] = sArray[14][lRowCount];
							sReOrdered[15][cursorRowCount] = sArray[15][lRowCount];
							sReOrdered[16][cursorRowCount] = sArray[16][lRowCount];
							sReOrdered[17][cursorRowCount] = sArray[17][lRowCount];
							sReOrdered[18][cursorRowCount] = sArray[18][lRowCount];
							sReOrdered[19][cursorRowCount] = sArray[19][lRowCount];
							sReOrdered[20][cursorRowCount] = sArray[20][lRowCount];
							sReOrdered[21][cursorRowCount] = sArray[21][lRowCount];
							sReOrdered[22][cursorRowCount] = sArray[22][lRowCount];
						}
					}
				}
				
				// The reordered rows, from row 1 on, become the new sArray.
				sArray = resizeArray(sArray,23, 1, false);
				int sReOrderedRowCount = sReOrdered[0].length;
				
				for (int lRowCount = 1; lRowCount < sReOrderedRowCount; lRowCount++)
				{
					sArray = resizeArray(sArray,23, (sArray[0].length + 1), true);
					int sArrayRowCount1 = sArray[0].length - 1;
					sArray[0][sArrayRowCount1] = sReOrdered[0][lRowCount];
					sArray[1][sArrayRowCount1] = sReOrdered[1][lRowCount];
					sArray[2][sArrayRowCount1] = sReOrdered[2][lRowCount];
					sArray[3][sArrayRowCount1] = sReOrdered[3][lRowCount];
					sArray[4][sArrayRowCount1] = sReOrdered[4][lRowCount];
					sArray[5][sArrayRowCount1] = sReOrdered[5][lRowCount];
					sArray[6][sArrayRowCount1] = sReOrdered[6][lRowCount];
					sArray[7][sArrayRowCount1] = sReOrdered[7][lRowCount];
					sArray[8][sArrayRowCount1] = sReOrdered[8][lRowCount];
					sArray[9][sArrayRowCount1] = sReOrdered[9][lRowCount];
					sArray[11][sArrayRowCount1] = sReOrdered[11][lRowCount];
					sArray[12][sArrayRowCount1] = sReOrdered[12][lRowCount];
					sArray[13][sArrayRowCount1] = sReOrdered[13][lRowCount];
					sArray[14][sArrayRowCount1] = sReOrdered[14][lRowCount];
					sArray[15][sArrayRowCount1] = sReOrdered[15][lRowCount];
					sArray[16][sArrayRowCount1] = sReOrdered[16][lRowCount];
					sArray[17][sArrayRowCount1] = sReOrdered[17][lRowCount];
					sArray[18][sArrayRowCount1] = sReOrdered[18][lRowCount];
					sArray[19][sArrayRowCount1] = sReOrdered[19][lRowCount];
					sArray[20][sArrayRowCount1] = sReOrdered[20][lRowCount];
					sArray[21][sArrayRowCount1] = sReOrdered[21][lRowCount];
					sArray[22][sArrayRowCount1] = sReOrdered[22][lRowCount];
				}
			}
			
			int sArrayRowCount = sArray[0].length;
			for (int lRowCount = 1; lRowCount < sArrayRowCount; lRowCount++)
			{
				// An entry with only one stamp gets the other copied from it, giving zero minutes.
				if ((isNullOrEmpty(sArray[1][lRowCount]) && !isNullOrEmpty(sArray[2][lRowCount])))
				{
					sArray[1][lRowCount] = sArray[2][lRowCount];
				}
				else if ((!isNullOrEmpty(sArray[1][lRowCount]) && isNullOrEmpty(sArray[2][lRowCount])))
				{
					sArray[2][lRowCount] = sArray[1][lRowCount];
				}
				
				Calendar firstDate = Calendar.getInstance();
				firstDate.setTime(parseDate(sArray[1][lRowCount]));
				Calendar secondDate = Calendar.getInstance();
				secondDate.setTime(parseDate(sArray[2][lRowCount]));
				// Column 3 always ends holding minutes derived from the two stamps, replacing any
				// earlier value.
				sArray[3][lRowCount] = String.valueOf(minutesBetween(firstDate, secondDate));
			}
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Same as the three-argument constructor with -1.0.
	 */
	public Billing (Context context, String sFrom)
	{
		this(context, sFrom, -1.0);
	}
	/**
	 * Reads the work order keys and discounts from the "CurrentWorkOrder" preferences and sets
	 * defaults: no override, billable, taxes on, no minimum and no survey charges.
	 */
	public Billing (Context context, String sFrom, double LaborOverride)
	{
		bOverride = false;
		bBillable = true;
		dMinimum = 0;
		gTaxCode = "";
		gNonTax = "";
		bUseTaxes = true;
		dSurveyCharges = 0;
		
		this.context = context;
		sWorkOrder = (String) Globals.getPreferenceString(context,"WORK_ORDER","CurrentWorkOrder");
		sServiceID = (String) Globals.getPreferenceString(context,"SERVICE_ID","CurrentWorkOrder");
		sDateTimeScheduled = Globals.getPreferenceString(context,"DATETIME_SCHEDULED","CurrentWorkOrder");
		sFieldRemarks = Globals.getPreferenceString(context,"FIELD_REMARKS","CurrentWorkOrder");
		sCustID = (String) getPreferenceString(context,"CUST_ID","CurrentWorkOrder");
		sLaborDiscount = (String) Globals.getPreferenceString(context,"LABOR_DISCOUNT","CurrentWorkOrder");
		sPartDiscount = (String) Globals.getPreferenceString(context,"PART_DISCOUNT","CurrentWorkOrder");
		fsTotalFrom = (String) sFrom;
	}
	
	/**
	 * Runs one billing pass: clears woArray and the discount totals, takes a labor override from a
	 * numeric Field4 of the work order's '(' trans record (else -1), builds the lines, fills
	 * totals and, unless fsTotalFrom is "INCOMPLETE", opens WOTotal. The results of the steps are
	 * not checked, so totals cover whatever lines were added.
	 */
	public void calcBilling()
	{
		StringBuilder sSQL = new StringBuilder();
		final SQLiteDatabase db = HindSite.getDatabase();
		Cursor cursor = null;
		
		try
		{
			if (woArray != null)
			{
				woArray = null;
			}
			woArray = new ArrayList<BillRec>();
			
			fdGST = 0;
			fdPST = 0;
			fdLaborDiscount = 0;
			fdEmpLaborDiscount = 0;
			fdPartsDiscount = 0;
			fdLaborOverride = -1;
			sSQL.append(" SELECT * FROM trans WHERE transtype = '(' ");
			sSQL.append(" AND Field1 = " + addQuotes(sWorkOrder));
			sSQL.append(" AND Field7 = " + addQuotes(sDateTimeScheduled));
			cursor = db.rawQuery(sSQL.toString(), null);
			if (cursor.moveToFirst() && isNumeric(cursor.getString(cursor.getColumnIndex("Field4"))))
			{
				fdLaborOverride = Double.parseDouble(cursor.getString(cursor.getColumnIndex("Field4")));
			}
			
			bCalcLineItems();
			bFillTotals();
			if (fsTotalFrom.equals("INCOMPLETE"))
			{
				// totals screen is not shown
			}
			else
			{
				fillTotalFields();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
			if (db != null && db.isOpen())
			{
				db.close();
			}
		}
	}
	/**
	 * Fills sBill, sDesc, sCity, sService, sCust and sService_ID for row iRow of sReOrdered, whose
	 * column 3 is the work category and column 7 the work order. Work order 0 makes a non-billable
	 * row. A numeric category is looked up in WorkCat, and one not found becomes billable "Timed
	 * In" with category "998x"; "997x" is drive time billed per gsDriveTimeBill.
	 */
	private void checkWorkCat(int iRow)
	{
		String sWhere;

		try
		{
			if (isNumeric(sReOrdered[7][iRow]))
			{
				if (Long.parseLong (sReOrdered[7][iRow]) == 0)
				{
					sBill = "N";
					sDesc = "";
					sCity = "";
					sService = sReOrdered[3][iRow];
					sCust = sReOrdered[3][iRow];
					dDollar = 0;
					sService_ID = sReOrdered[3][iRow];
					return;
				}
			}
			if (isNumeric(sReOrdered[3][iRow]))
			{	
				DBHelper dbHelper = new DBHelper(context);
				SQLiteDatabase db = dbHelper.getReadableDatabase();
				// The category goes into the SQL unquoted; only values that pass isNumeric reach
				// this line.
				sWhere = " WHERE category_id = " + sReOrdered[3][iRow] + ";";
				Cursor workCatCursor = db.rawQuery(" SELECT category_description, billable_flag "
								+ " FROM WorkCat " + sWhere, null);
				if (workCatCursor.moveToFirst())
				{
					sDesc = workCatCursor.getString(0);
					if (workCatCursor.getString(1).equals("Y"))
					{
						sBill = "Y";
					}
					else
					{
						sBill = "N";
					}
				}
				else
				{
					sBill = "Y";
					sDesc = "Timed In";
					sReOrdered[3][iRow] = "998x";
				}
				if (workCatCursor != null && !workCatCursor.isClosed())
				{
					workCatCursor.close();
				}
				if (db != null && db.isOpen())
				{
					db.close();
				}				
			}
			else
			{
				if (sReOrdered[3][iRow].equals("997x"))
				{
					sBill = Globals.gsDriveTimeBill;
					sDesc = "Drive Time";
				}
				else
				{
					sBill = "Y";
					sDesc = "Timed In";
					sReOrdered[3][iRow] = "998x";
				}
			}
			sCity = "";
			sService = "";
			sCust = "";
			sService_ID = "";
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	private void clearArrays()
	{
		try
		{
			sArray = resizeArray(sArray, 23, 1, false);
			sReOrdered = resizeArray(sReOrdered, 23, 1, false);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Runs the whole billing pass on the background thread; fillTotalFields starts WOTotal from
	 * here.
	 */
	@Override
	protected Void doInBackground(Void... params)
	{
		calcBilling();
		return null;
	}
	/**
	 * Rounds to precision decimals in the given BigDecimal mode. new BigDecimal(double) takes the
	 * exact binary value, so 2.675, stored just below itself, rounds half up to 2.67. NaN or
	 * infinity throws inside and comes back unrounded.
	 */
	private double dRoundNumber(double dNumIn, int precision, int roundingMode)
	{

		try
		{
			BigDecimal bd = new BigDecimal(dNumIn);
			BigDecimal rounded = bd.setScale(precision, roundingMode);

			dNumIn = rounded.doubleValue();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return (dNumIn);
	}
	/**
	 * Cuts a date to the minute by formatting it as yyyy-MM-dd HH:mm and parsing it back with
	 * parseDate, so seconds are dropped, not rounded; on an exception the input comes back as is.
	 */
	private Date dRoundSecs(Date aTimeIn)
	{
		try
		{

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
			aTimeIn = parseDate(sdf.format(aTimeIn));

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return (aTimeIn);
	}
	/**
	 * Builds sArray rows from the time-in rows of sReOrdered. Each "I" row is copied with its work
	 * category data and paired with the next row when that row is an "O" of the same crew and work
	 * order, which is then skipped. A time in without such a time out ends at the current time and
	 * is marked "Y" in column 22.
	 */
	private void fill_Time_sArray()
	{
		int iCount;
		try
		{

			int columnsCount = sReOrdered[0].length;
			for (int iRow = 0; iRow < columnsCount; iRow++)
			{

				if (!isNullOrEmpty(sReOrdered[1][iRow]) && sReOrdered[1][iRow].equals("I"))
				{
					iCount = sArray[0].length;

					sArray = resizeArray(sArray, 23, iCount + 1, true);

					// checkWorkCat must run before the copies below, which read the scratch fields
					// it sets.
					checkWorkCat(iRow);
					sArray[0][iCount] = sReOrdered[0][iRow];
					// Column 2 of sReOrdered holds the formatted stamp; the raw one stays in
					// column 20.
					sArray[1][iCount] = sReOrdered[2][iRow];
					sArray[4][iCount] = sDesc;
					sArray[5][iCount] = sBill;
					sArray[6][iCount] = sCity;
					sArray[7][iCount] = sReOrdered[7][iRow];
					sArray[8][iCount] = sService;
					sArray[9][iCount] = sCust;
					// The dollar column is formatted in the device's currency.
					sArray[11][iCount] = NumberFormat.getCurrencyInstance().format(dDollar);
					sArray[12][iCount] = sReOrdered[3][iRow];
					sArray[13][iCount] = sService_ID;
					sArray[14][iCount] = sReOrdered[14][iRow];
					sArray[15][iCount] = sReOrdered[15][iRow];
					sArray[16][iCount] = sReOrdered[16][iRow];
					sArray[17][iCount] = sReOrdered[17][iRow];
					sArray[18][iCount] = sReOrdered[18][iRow];
					sArray[19][iCount] = sReOrdered[19][iRow];
					sArray[20][iCount] = sReOrdered[20][iRow];
					sArray[22][iCount] = sReOrdered[22][iRow];

					// pair the time in with the following time out of the same crew and work order
					if (!isNullOrEmpty(sReOrdered[1][iRow + 1]) && sReOrdered[1][iRow + 1].equals("O")
							&& sReOrdered[0][iRow].equals(sReOrdered[0][iRow + 1])
							&& sReOrdered[7][iRow].equals(sReOrdered[7][iRow + 1]))
					{
						sArray[2][iCount] = sReOrdered[2][iRow + 1];
						sArray[21][iCount] = sReOrdered[21][iRow + 1];
						iRow++;
						sArray[22][iCount] = "N";
					} else {
						// no time out yet: use the current time
						sArray[2][iCount] = getCurrentDateTime(true, true);
						sArray[21][iCount] = sArray[2][iCount];
						sArray[22][iCount] = "Y";
					}

				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Sums line amounts by type, each rounded to cents, and opens WOTotal with the formatted
	 * totals. Lines of any other type fall outside these sums, and "Surcharge" lines are summed apart.
	 */
	private void fillTotalFields()
	{
		try
		{
			
			double dServiceCharge = 0;
			double dCrewCharge = 0;
			double dPartsCharge = 0;
			double dTaxAmount = 0;
			double dGstAmt = 0;
			double dPstAmt = 0;
			double dSurchargeCharge = 0;
			int woArrayCount = woArray.size();
			
			fdSubTotal = 0;
			
			// Each line amount is rounded to cents before summing, as in bFillTotals; surcharge
			// lines stay out of fdSubTotal.
			for (int i = 0; i < woArrayCount; i++){
				if (woArray.get(i).type.toUpperCase().equals("SERVICE")){
					dServiceCharge += dRoundNumber(woArray.get(i).rate * woArray.get(i).quantity,2, BigDecimal.ROUND_HALF_UP);
					fdSubTotal += dRoundNumber(woArray.get(i).rate * woArray.get(i).quantity,2, BigDecimal.ROUND_HALF_UP);

				} else if ((woArray.get(i).type.toUpperCase().equals("CREW")) || (woArray.get(i).type.toUpperCase().equals("EQUIPMENT"))){
					dCrewCharge += dRoundNumber(woArray.get(i).rate * woArray.get(i).quantity,2, BigDecimal.ROUND_HALF_UP);
					fdSubTotal += dRoundNumber(woArray.get(i).rate * woArray.get(i).quantity,2, BigDecimal.ROUND_HALF_UP);

				} else if (woArray.get(i).type.toUpperCase().equals("PARTS")){
					dPartsCharge += dRoundNumber(woArray.get(i).rate * woArray.get(i).quantity,2, BigDecimal.ROUND_HALF_UP);
					fdSubTotal += dRoundNumber(woArray.get(i).rate * woArray.get(i).quantity,2, BigDecimal.ROUND_HALF_UP);
				} else if (woArray.get(i).type.toUpperCase().equals("SURCHARGE")){
					dSurchargeCharge += dRoundNumber(woArray.get(i).rate * woArray.get(i).quantity,2, BigDecimal.ROUND_HALF_UP);
				}
				
				if (i == 0){
					// the work order's taxes are carried on the first record
					dTaxAmount += woArray.get(i).taxes + woArray.get(i).pstTax + woArray.get(i).gstTax;
					dGstAmt += woArray.get(i).gstTax;
					dPstAmt += woArray.get(i).pstTax;
				}
			}
			
			if (fsTotalFrom.equals("INCOMPLETE"))
			{
				// totals screen is not shown
			}
			else
			{
				NumberFormat nf = NumberFormat.getCurrencyInstance();
				
				Intent i = new Intent(context, WOTotal.class);
				i.putExtra("fsMinutes", fsTotalOnSite);
				// The service figure shown combines the service and crew charges.
				i.putExtra("fsService", nf.format(dServiceCharge+dCrewCharge+0));
				i.putExtra("fsParts", nf.format(dPartsCharge));
				i.putExtra("fsTax", nf.format(dTaxAmount));
				i.putExtra("fsGST", nf.format(dGstAmt));
				i.putExtra("fsPST", nf.format(dPstAmt));
				// The surcharge line is not in the type sums, so its line amount is added separately.
				// fdSurcharge, passed below, holds the surcharge before the labor discount.
				i.putExtra("fsTotal", nf.format(dServiceCharge + dCrewCharge + 0 + dPartsCharge + dTaxAmount + dSurchargeCharge));
				i.putExtra("fdSurcharge", fdSurcharge);
				// Opening from WODetail gives a back button and passes the caller on; any other
				// caller gets a next button.
				if (fsTotalFrom.equals("WODetail")) {
					i.putExtra("btnNext", context.getString(R.string.back));  
					i.putExtra("from", fsTotalFrom);
				} else {
					i.putExtra("btnNext", context.getString(R.string.next)); 
				}
				i.putExtra("woArray", woArray);
				i.putExtra("fdServiceCharge", dServiceCharge);
				context.startActivity(i);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Copies the first unused time-in row of sCursorValues into row lRow of sReOrdered and keeps
	 * its crew and work order in sCrew and sWo for find_First_O. The Times query orders rows by
	 * stamp, so this is the earliest remaining time in. Blanking the crew and status of the row
	 * used keeps later passes from taking it; when no time in remains nothing changes.
	 */
	private void find_First_I()
	{
		try
		{

			if (sCursorValues.length > 0)
			{

				int cursorRowCount = sCursorValues.length;
				for (int iRow = 0; iRow < cursorRowCount; iRow++)
				{
					if (sCursorValues[iRow][1].equals("I"))
					{
						sCrew = sCursorValues[iRow][0];
						sReOrdered[0][lRow] = sCursorValues[iRow][0];
						sReOrdered[1][lRow] = sCursorValues[iRow][1];
						sReOrdered[2][lRow] = DATETIMESTAMP_FORMATTER.format(parseDate(sCursorValues[iRow][2]));
						sReOrdered[20][lRow] = sCursorValues[iRow][2];

						sReOrdered[3][lRow] = sCursorValues[iRow][3];
						sReOrdered[7][lRow] = sCursorValues[iRow][4];
						sReOrdered[14][lRow] = sCursorValues[iRow][5];
						sReOrdered[15][lRow] = sCursorValues[iRow][6];
						sReOrdered[16][lRow] = sCursorValues[iRow][7];

						if (sCursorValues[iRow].length > 8) {
							sReOrdered[17][lRow] = (String) ifNullMakeEmpty(sCursorValues[iRow][8]);
						}
						// Helper flags other than P or H, in any case, become "P".
						sReOrdered[19][lRow] = sCursorValues[iRow][9];
						if (!sReOrdered[19][lRow].toUpperCase().equals("P") && !sReOrdered[19][lRow].toUpperCase().equals("H")) {
							sReOrdered[19][lRow] = "P";
						}
						sWo = sCursorValues[iRow][4];
						sCursorValues[iRow][0] = ""; // so not reused
						sCursorValues[iRow][1] = ""; // so not reused
						lRow += 1;
						return;
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Takes the earliest unused time-out row with the same crew and work order as the last time
	 * in, copies it into row lRow of sReOrdered and blanks it so it is not reused. The time out
	 * need not be later than the time in. With no match nothing is written, and fill_Time_sArray
	 * leaves that time in open.
	 */
	private void find_First_O()
	{
		try
		{
			// 9999999 marks no match; only stamps before tempDate, a date in 2049 with the
			// deprecated constructor, are candidates.
			int lHoldRow = 9999999;
			Date tempDate = new Date(149, 1, 1);
			// find the earliest time out of the same crew and work order
			if (sCursorValues.length > 0)
			{
				for (int iRow = 0; iRow < sCursorValues.length; iRow++)
				{
					if (sCursorValues[iRow][1].equals("O") && sCursorValues[iRow][0].equals(sCrew)
							&& sCursorValues[iRow][4].equals(sWo) && !sCursorValues[iRow][2].equals("")
							&& parseDate(sCursorValues[iRow][2]).compareTo(tempDate) < 0)
					{
						lHoldRow = iRow;
						tempDate = parseDate(sCursorValues[iRow][2]);
					}
				}
				if (lHoldRow < 9999999) {
					sReOrdered[0][lRow] = sCursorValues[lHoldRow][0];
					sReOrdered[1][lRow] = sCursorValues[lHoldRow][1];
					sReOrdered[2][lRow] = DATETIMESTAMP_FORMATTER.format(parseDate(sCursorValues[lHoldRow][2]));
					sReOrdered[21][lRow] = sCursorValues[lHoldRow][2];
					sReOrdered[3][lRow] = sCursorValues[lHoldRow][3];
					sReOrdered[7][lRow] = sWo;
					sCursorValues[lHoldRow][0] = ""; // so not reused
					sCursorValues[lHoldRow][1] = ""; // so not reused
					lRow += 1;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Minutes on site: billable spans of aTimesArray merged where they overlap or touch, so shared
	 * time is counted once. Example: 08:00 to 09:00, 08:30 to 09:30 and 10:00 to 10:15 give 90 +
	 * 15 = 105. The list is sorted in place by time in, an order later steps rely on. No billable
	 * entries give 0, as does an exception.
	 */
	private long getOnSiteTime(String lWorkOrder, Date dtScheduled)
	{
		double nMinutes = 0;
		try
		{
			Calendar firstDate = Calendar.getInstance();
			Calendar secondDate = Calendar.getInstance();
			nMinutes = 0;
			if (aTimesArray != null)
			{
				Collections.sort(aTimesArray, new Comparator<TimeRecord>()
				{
					@Override
					public int compare(TimeRecord lhs, TimeRecord rhs)
					{
						Date sString1 = lhs.timeIn;
						Date sString2 = rhs.timeIn;
						return (sString1.compareTo(sString2));
					}
				});
			}
			int arraySize = aTimesArray.size();
			if (arraySize > 0)
			{
				Date dTimeIn = null;
				Date dTimeOut = null;

				for (int lCount = 0; lCount < arraySize; lCount++)
				{
					// The first billable entry opens the first group.
					if (aTimesArray.get(lCount).billable.equals("Y"))
					{
						dTimeIn = aTimesArray.get(lCount).timeIn;
						dTimeOut = aTimesArray.get(lCount).timeOut;
						break;
					}
				}
				
				// add up the billable time, counting overlapping entries only once
				for (int lCount = 0; lCount < arraySize; lCount++)
				{
					if (aTimesArray.get(lCount).billable.equals("Y"))
					{
						if (dTimeOut.compareTo(aTimesArray.get(lCount).timeIn) < 0) {
							// gap before this entry: close the current group
							firstDate.setTime(dTimeIn);
							secondDate.setTime(dTimeOut);
							nMinutes += minutesBetween(firstDate, secondDate);
							dTimeIn = aTimesArray.get(lCount).timeIn;
							dTimeOut = aTimesArray.get(lCount).timeOut;
						} else {
							// entry overlaps the current group: extend it
							if (dTimeOut.compareTo(aTimesArray.get(lCount).timeOut) < 0) {
								dTimeOut = aTimesArray.get(lCount).timeOut;
							}
						}
					}
				}
				// The last open group is added here; dTimeIn stays null when nothing is billable.
				if (dTimeIn != null) {
					firstDate.setTime(dTimeIn);
					secondDate.setTime(dTimeOut);
					nMinutes += minutesBetween(firstDate, secondDate);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return (0);
		}
		return ((long) nMinutes);
	}
	
	/**
	 * Sets every field to an empty or zero value, with placeholder dates, before buildArrayList
	 * fills it.
	 */
	private void initializeTimeRec(TimeRecord aTimeRec)
	{
		try {
			aTimeRec.crewID = "";
			aTimeRec.timeIn = new Date(2000, 1, 1);
			aTimeRec.timeOut = new Date(2000, 1, 1);
			aTimeRec.minutes = 0;
			aTimeRec.workCat = "";
			aTimeRec.billable = "";
			aTimeRec.city = "";
			aTimeRec.workOrder = "";
			aTimeRec.service = "";
			aTimeRec.customer = "";
			aTimeRec.dollars = "";
			aTimeRec.recCount = 0;
			aTimeRec.workCatNumber = "";
			aTimeRec.serviceID = "";
			aTimeRec.totBilled = "";
			aTimeRec.summLevel = 0;
			aTimeRec.assessCount = 0;
			aTimeRec.estCount = 0;
			aTimeRec.percent = "";
			aTimeRec.dateTimeScheduled = new Date(2000, 1, 1);
			aTimeRec.sentToPayroll = "";
			aTimeRec.techID = "";
			aTimeRec.timeRemark = "";
			aTimeRec.tripMinutes = 0;
			aTimeRec.helperFlag = "";
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected void onProgressUpdate(Integer... progress)
	{
	}
	
	/**
	 * Returns a UD value for aUDNum, or empty text. With a numeric sub line other than "0" it
	 * reads field_value from UDSubs for the customer, UD number and sub line; otherwise it reads
	 * column UD plus the number from the work order. Both numbers go into the SQL unquoted, and
	 * only numeric values other than "0" get that far; a null argument ends in the catch and gives
	 * empty text.
	 */
	private String sGetUDData(String aUDNum, String aSub)
	{
		String sResult = "";
		try
		{
			String sField;
			if (!aUDNum.equals("0") && !isNullOrEmpty(aUDNum) && isNumeric(aUDNum))
			{
				
				if (!aSub.equals("0") && !isNullOrEmpty(aSub) && isNumeric(aSub))
				{
					sField = (String) getSingleValueString(" SELECT field_value FROM UDSubs WHERE peachtree_id = " + addQuotes(sCustID) 
							+ " AND UDNumber = " + aUDNum + " AND SubLine = " + aSub);
					sResult = sField;
				}
				else
				{
					sField = (String) getSingleValueString(" SELECT UD" + aUDNum + " FROM WorkOrders WHERE work_order = " + addQuotes(sWorkOrder));
					sResult = sField;
				}
			}
			else
			{
				sResult = "";
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return (sResult);
	}
	
	/**
	 * Builds a separate Billing for the work order and returns its total billable minutes from
	 * workOrderTotals, or -1 if that throws. The fresh instance has no time list, so
	 * workOrderTotals skips rebuilding one.
	 */
	public static long getBillableMinutes(Context CONTEXT, String sFrom, String sWONum, String sDateTimeSched , String sService)
	{
		long minutes = -1;
		try {
			Billing bill = new Billing(CONTEXT, sFrom);
			BillingRequest billReq = bill.new BillingRequest();
			bill.workOrderTotals(sWONum, parseDate(sDateTimeSched), sService, billReq);
			minutes = billReq.totalBillableMinutes;
		} catch (Exception e) {
		}
		return minutes;
	}
	/**
	 * Same as getBillableMinutes but returns all minutes, billable or not.
	 */
	public static long getTotalMinutes(Context CONTEXT, String sFrom, String sWONum, String sDateTimeSched , String sService)
	{
		long minutes = -1;
		try {
			Billing bill = new Billing(CONTEXT, sFrom);
			BillingRequest billReq = bill.new BillingRequest();
			bill.workOrderTotals(sWONum, parseDate(sDateTimeSched), sService, billReq);
			minutes = billReq.totalMinutes;
		} catch (Exception e) {
		}
		return minutes;
	}
	/**
	 * Loads the Times rows of aWorkOrder, builds the paired time table and returns the total
	 * minutes as MinutesToHours text, ":00" when there are no rows or a step throws. It writes
	 * totalMinutes and totalBillableMinutes into aBillReq and, when aTimesArray is not null,
	 * rebuilds the TimeRecord list.
	 */
	private String workOrderTotals(String aWorkOrder, Date aDateTimeScheduled, String aService,
			BillingRequest aBillReq)
	{
		String sWhere;
		final DBHelper dbHelper = new DBHelper(this.context);
		final SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		Cursor cursor = null;
		try
		{
			sWhere = " WHERE Times.work_order = " + addQuotes(aWorkOrder);
			// Rows come ordered by stamp, and at equal stamps "O" before "I" since status sorts
			// descending; the crew id is upper-cased, and the crew line compares ids ignoring
			// case.
			cursor = db.rawQuery(" SELECT DISTINCT UPPER(Times.crew_id), Times.status_id, Times.datetime_stamp, "
							+ " Times.work_category, Times.work_order,  Times.datetime_scheduled, '', '', '', Times.helper_flag "
							+ " FROM Times, WorkOrders "
							+ sWhere
							+ " AND Times.work_order = WorkOrders.work_order "
							+ " ORDER BY Times.datetime_stamp, Times.status_id DESC;",
							null);
			
			if (!cursor.moveToFirst())
			{
				return (":00");
			}
			
			// Copied row-major so the pairing helpers can blank rows as they use them.
			sCursorValues = new String[cursor.getCount()][cursor.getColumnCount()];
			while (!cursor.isAfterLast())
			{
				int column = cursor.getColumnCount();
				for (int index = 0; index < column; index++)
				{
					sCursorValues[cursor.getPosition()][index] = cursor.getString(index);
				}
				cursor.moveToNext();
			}
			clearArrays();
			buildTimeArray();
			double dTot = 0;
			aBillReq.totalBillableMinutes = 0;
			int sArrayLength = sArray[0].length;
			
			for (int lCount = 1; lCount < sArrayLength; lCount++)
			{
				// Minutes come from column 3, recomputed from the stamps by buildTimeArray;
				// billable rows are those whose column 5 flag from checkWorkCat is "Y".
				if (isNumeric(sArray[3][lCount]))
				{
					dTot += Integer.valueOf(sArray[3][lCount]);

					if (sArray[5][lCount].equals("Y"))
					{
						aBillReq.totalBillableMinutes += Integer.valueOf(sArray[3][lCount]);
					}
				}
			}
			aBillReq.totalMinutes = (long) dTot;
			// Rounding changes only the returned text, not the totals in aBillReq: 50 minutes with
			// an increment of 15 give 60. An increment of 0 makes the remainder NaN, which casts
			// to 0, so nothing is added.
			if (aBillReq.bRound) {
				if (!isNumeric(Globals.gsBillingIncrement)) {Globals.gsBillingIncrement = "0";}
				int nMod = (int) (dTot % Double.valueOf(Globals.gsBillingIncrement));
				if (nMod != 0) {
					dTot += Double.valueOf(Globals.gsBillingIncrement) - nMod;
				}
			}
			// aTimesArray is then pointed at m_TimesArray, so both fields name one list.
			if (aTimesArray != null) {
				m_TimesArray.clear();
				sArrayLength = sArray[0].length;
				for (int lCount = 1; lCount < sArrayLength; lCount++) {
					buildArrayList(lCount, "", true);
				}
				aTimesArray = m_TimesArray;
			}
			return (MinutesToHours((long) dTot));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
			if (db != null && db.isOpen())
			{
				db.close();
			}
		}
		return (":00");
	}
}
