/*
 * Holds one billing line and its computed totals so it can be passed between Android components as
 * a Parcelable. writeToParcel flattens every field in a fixed order. The Parcel constructor, which
 * CREATOR uses, reads them back through readFromParcel in that same order. The two dates travel as
 * "yyyy-MM-dd HH:mm:ss" text in Locale.US and are turned back into Date objects by
 * Globals.parseDate.
 */
package com.telvodor.android;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BillRec implements Parcelable {
	
	public int billRecID; //ID
	public String type; //TranType
	public String wo; //Field1 - workorder
	public java.util.Date dateTimeScheduled; //Field2 - date time scheduled
	public String fieldID; //Field3 - ID (Peachtree Bill Rec ID)
	public String description; //Field4 - Description
	public double rate; //Field5 - Rate
	public double quantity; //Field6 - Quantity
	public double taxRate; //Field7 - TaxRate
	public String taxFlag; //Field8 - TaxFlag
	public String taxCode; //Field9 - TaxCode
	public String poNumber; //Field10 - PO #
	public java.util.Date transDate; //Field11 - Transaction date
	public String glAccount; //Field12 - Account
	public String jobType; //Field13 - Job Type
	public String fieldComments; //Field14 - Comments
	public double gst; //Field15 - GST
	public double pst; //Field16 - PST
	public double serviceTime; //Field17 - Service Time
	public String techID; //Field18 - TechID
	public double overrideRate; //Field19 - Override Rate
	public int sortOrder;
	public String peachtreeID;
	public String helperFlag; //"T" or "F"
	/**
	 * These two are longs, so they must be paired with readLong and writeLong to keep every later
	 * value aligned.
	 */
	public long billableMinutes;
	public long nonBillMinutes;
	public double tripCharge;
	public double laborDiscount;
	public double partDiscount;
	public double subTotal;
	public double taxes;
	public double gstTax;
	public double pstTax;
	public String fieldComm;
	public String serviceClass;
	public String qbFullname;
	public String crewType;
	public String pstOnGST;
	
	/**
	 * Builds an empty record to fill field by field; both dates start null and must be set before
	 * writeToParcel runs.
	 */
	public BillRec() {
		
	}
	
	public BillRec(Parcel in) {
		readFromParcel(in);
	}
	
	/**
	 * Returns 0 because no field holds a file descriptor.
	 */
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Parcel values carry no names, so each read must match the type and position of its write in
	 * writeToParcel. A new field must go into both methods at the same position: for example, a
	 * String added after pstOnGST needs one more readString after the last line here.
	 */
	private void readFromParcel(Parcel in){
		billRecID = in.readInt();
		type = in.readString();
		wo = in.readString();
		// parseDate has to accept the "yyyy-MM-dd HH:mm:ss" text that writeToParcel produces for
		// this field and for transDate.
		dateTimeScheduled = Globals.parseDate(in.readString());
		fieldID = in.readString();
		description = in.readString();
		rate = in.readDouble();
		quantity = in.readDouble();
		taxRate = in.readDouble();
		taxFlag = in.readString();
		taxCode = in.readString();
		poNumber = in.readString();
		transDate = Globals.parseDate(in.readString());
		glAccount = in.readString();
		jobType = in.readString();
		fieldComments = in.readString();
		gst = in.readDouble();
		pst = in.readDouble();
		serviceTime = in.readDouble();
		techID = in.readString();
		overrideRate = in.readDouble();
		sortOrder = in.readInt();
		peachtreeID = in.readString();
		helperFlag = in.readString();
		billableMinutes = in.readLong();
		nonBillMinutes = in.readLong();
		tripCharge = in.readDouble();
		laborDiscount = in.readDouble();
		partDiscount = in.readDouble();
		subTotal = in.readDouble();
		taxes = in.readDouble();
		gstTax = in.readDouble();
		pstTax = in.readDouble();
		fieldComm = in.readString();
		serviceClass = in.readString();
		qbFullname = in.readString();
		crewType = in.readString();
		pstOnGST = in.readString();
	}
	
	@Override 
	public void writeToParcel(Parcel dest, int flags) {
		// A new local formatter on each call shares no state, since SimpleDateFormat is not
		// thread-safe. Its format call throws NullPointerException on a null Date, so
		// dateTimeScheduled and transDate must both be non-null here.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		
		dest.writeInt(billRecID);
		dest.writeString(type);
		dest.writeString(wo);
		dest.writeString(sdf.format(dateTimeScheduled));
		dest.writeString(fieldID);
		dest.writeString(description);
		dest.writeDouble(rate);
		dest.writeDouble(quantity);
		dest.writeDouble(taxRate);
		dest.writeString(taxFlag);
		dest.writeString(taxCode);
		dest.writeString(poNumber);
		dest.writeString(sdf.format(transDate));
		dest.writeString(glAccount);
		dest.writeString(jobType);
		dest.writeString(fieldComments);
		dest.writeDouble(gst);
		dest.writeDouble(pst);
		dest.writeDouble(serviceTime);
		dest.writeString(techID);
		dest.writeDouble(overrideRate);
		dest.writeInt(sortOrder);
		dest.writeString(peachtreeID);
		dest.writeString(helperFlag);
		dest.writeLong(billableMinutes);
		dest.writeLong(nonBillMinutes);
		dest.writeDouble(tripCharge);
		dest.writeDouble(laborDiscount);
		dest.writeDouble(partDiscount);
		dest.writeDouble(subTotal);
		dest.writeDouble(taxes);
		dest.writeDouble(gstTax);
		dest.writeDouble(pstTax);
		dest.writeString(fieldComm);
		dest.writeString(serviceClass);
		dest.writeString(qbFullname);
		dest.writeString(crewType);
		dest.writeString(pstOnGST);
	}
	
	/**
	 * Android reads this static CREATOR field to rebuild BillRec objects from a Parcel; newArray
	 * supplies typed arrays when a list of records is unparcelled.
	 */
	public static final Parcelable.Creator<BillRec> CREATOR
		= new Parcelable.Creator<BillRec>() {
		@Override
		public BillRec createFromParcel(Parcel source) {
			return new BillRec(source);
		}
		
		@Override
		public BillRec[] newArray(int size) {
			return new BillRec[size];
		}
	};
}
