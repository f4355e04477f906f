package com.obvovan.ptouch.sdk;

/**
 * The settings of the current job. They are static: Printer sets them from a PrinterInfo before it
 * starts a job, and every new Parameter reads the same values.
 */
public class Parameter {
	static PrinterInfo.Model mPrinter;
	static String mIpAddress = "";
	static String mMacAddress = "";
	/** The bonded device that answered last; tried first when no MAC address is given. */
	static String mMacAddressBySDK = "";
	static PrinterInfo.PaperSize mPaperSize;
	static PrinterInfo.Orientation mOrientation;
	static int mNumberOfCopies;
	static PrinterInfo.Halftone mHalftone;
	static int customPaperWidth;
	static int customPaperLength;
	static int customFeed;
	static int mPjDensity;
	static int mRjDensity;
	static boolean mPjCarbon;
	static boolean mMode9;
	static PrinterInfo.PjFeedMode mPjFeedMode;

	static void setPrinterInfo(PrinterInfo info) {
		mPrinter = info.printerModel;
		mIpAddress = info.ipAddress;
		mMacAddress = info.macAddress;
		mPaperSize = info.paperSize;
		mOrientation = info.orientation;
		mNumberOfCopies = info.numberOfCopies;
		mHalftone = info.halftone;
		customPaperWidth = info.customPaperWidth;
		customPaperLength = info.customPaperLength;
		customFeed = info.customFeed;
		mPjDensity = info.pjDensity;
		mRjDensity = info.rjDensity;
		mPjCarbon = info.pjCarbon;
		mMode9 = info.pjMode9;
		mPjFeedMode = info.pjFeedMode;
	}

	public PrinterInfo.Model getModel() {
		return mPrinter;
	}

	PrinterInfo.Halftone getHalftone() {
		return mHalftone;
	}

	int getNumberOfCopies() {
		return mNumberOfCopies;
	}

	String getIpAddress() {
		return mIpAddress;
	}

	void setIpAddress(String ipAddress) {
		mIpAddress = ipAddress;
	}

	String getMacAddress() {
		return mMacAddress;
	}

	String getMacAddressBySDK() {
		return mMacAddressBySDK;
	}

	void setMacAddressBySDK(String macAddress) {
		mMacAddressBySDK = macAddress;
	}

	void setPaperSize(PrinterInfo.PaperSize paperSize) {
		mPaperSize = paperSize;
	}
}
