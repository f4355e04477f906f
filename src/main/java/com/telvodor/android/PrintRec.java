/*
 * Carries one printed line (description, quantity, price and total, all as strings) so it can
 * travel inside an Intent or Bundle as a Parcelable. writeToParcel and readFromParcel handle the
 * four fields in the same order, which is required because a Parcel stores values by position, not
 * by name.
 */
package com.telvodor.android;

import android.os.Parcel;
import android.os.Parcelable;

public class PrintRec implements Parcelable {

	public String desc;
	public String quantity;
	public String price;
	public String total;

	/**
	 * Empty strings rather than nulls, so a default record can be printed or joined without null
	 * checks.
	 */
	public PrintRec() {
		
		this.desc = "";
		this.quantity = "";
		this.price = "";
		this.total = "";
		
	}

	public PrintRec(Parcel in) {
		this.readFromParcel(in);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	private void readFromParcel(Parcel in) {

		desc = in.readString();
		quantity = in.readString();
		price = in.readString();
		total = in.readString();

	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeString(desc);
		dest.writeString(quantity);
		dest.writeString(price);
		dest.writeString(total);

	}

	/** static field used to regenerate object, individually or as arrays */
	public static final Parcelable.Creator<PrintRec> CREATOR = new Parcelable.Creator<PrintRec>() {
		@Override
		public PrintRec createFromParcel(Parcel source) {
			return new PrintRec(source);
		}

		@Override
		public PrintRec[] newArray(int size) {
			return new PrintRec[size];
		}
	};

}
