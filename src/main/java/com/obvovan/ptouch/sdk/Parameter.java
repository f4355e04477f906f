package com.obvovan.ptouch.sdk;

/**
 * The settings of the current job. They are static: Printer sets them from a PrinterInfo before it
 * starts a job, and every new Parameter reads the same values. The halftone, the PocketJet and RJ
 * print settings and the extra feed keep the values given here: no screen sets them.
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
	static PrinterInfo.Halftone mHalftone = PrinterInfo.Halftone.THRESHOLD;
	static int customPaperWidth;
	static int customPaperLength;
	/** The extra feed of CUSTOM paper, in dots. */
	static int customFeed = 0;
	/** PocketJet density 0..10, RJ density -5..5. */
	static int mPjDensity = 5;
	static int mRjDensity = 0;
	static boolean mPjCarbon = false;
	static boolean mMode9 = false;
	static PrinterInfo.PjFeedMode mPjFeedMode = PrinterInfo.PjFeedMode.PJ_FEED_MODE_FIXEDPAGE;

	static void setPrinterInfo(PrinterInfo info) {
		mPrinter = info.printerModel;
		mIpAddress = info.ipAddress;
		mMacAddress = info.macAddress;
		mPaperSize = info.paperSize;
		mOrientation = info.orientation;
		mNumberOfCopies = info.numberOfCopies;
		customPaperWidth = info.customPaperWidth;
		customPaperLength = info.customPaperLength;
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
