package com.obvovan.ptouch.sdk;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;

import com.Foxit.AndJFPDFEMB.AndrJFPDFEMB;

import java.io.File;
import java.util.ArrayList;

/**
 * The library's entry point: runs print jobs with the settings of a PrinterInfo, over the network or
 * Bluetooth, and waits for each to end.
 */
public class Printer {
	/** Work file of the image between rendering and the one-bit conversion. */
	public static String byteFilePath = new File(System.getProperty("java.io.tmpdir"), "ptouch_image.rgb").getPath();

	private PrinterInfo mPrinterInfo = new PrinterInfo();
	private BluetoothAdapter mBluetoothAdapter;
	private Handler mHandler;
	private int mMsgType;
	private int mBatteryLevel = -1;

	public void setPrinterInfo(PrinterInfo printerInfo) {
		mPrinterInfo = printerInfo;
	}

	/** The adapter whose bonded devices a Bluetooth job looks through. */
	public void setBluetooth(BluetoothAdapter bluetoothAdapter) {
		mBluetoothAdapter = bluetoothAdapter;
	}

	/** Progress messages go to handler with what = msgType and obj = the PrinterInfo.Msg name. */
	public void setMessageHandle(Handler handler, int msgType) {
		mHandler = handler;
		mMsgType = msgType;
	}

	/** The battery level the printer reported in the last job, -1 when unknown. */
	public int getBatteryLevel() {
		return mBatteryLevel;
	}

	/**
	 * Prints every page of a PDF file, one job a page, and stops at the first page that fails.
	 */
	public PrinterInfo.ErrorCode printPDF(String path) {
		int pages = AndrJFPDFEMB.GetPageCount(path);
		PrinterInfo.ErrorCode error;
		int page = 1;
		do {
			// A file with no pages still goes through one job, which reports why.
			error = startJob(4, path, page, null);
			page++;
		} while (error == PrinterInfo.ErrorCode.ERROR_NONE && page <= pages);
		return error;
	}

	/** Sends a ready-made print file as it is. */
	public PrinterInfo.ErrorCode printFile(String path) {
		return startJob(1, path, 1, null);
	}

	/** Sends printer commands as they are. */
	public PrinterInfo.ErrorCode sendCommand(byte[] command) {
		ArrayList<Byte> bytes = new ArrayList<Byte>();
		for (byte b : command) {
			bytes.add(b);
		}
		return startJob(3, null, 1, bytes);
	}

	/** Transfers the templates of a .pdz file to the printer (Bluetooth). */
	public PrinterInfo.ErrorCode transfer(String path) {
		return startJob(2, path, 1, null);
	}

	private PrinterInfo.ErrorCode startJob(int dataType, String path, int page, ArrayList<Byte> command) {
		Parameter.setPrinterInfo(mPrinterInfo);

		Communication communication;
		if (mPrinterInfo.port == PrinterInfo.Port.BLUETOOTH) {
			ComBluetooth bluetooth = new ComBluetooth();
			bluetooth.setBluetooth(mBluetoothAdapter);
			communication = bluetooth;
		} else {
			communication = new ComNet();
		}
		communication.mDataType = dataType;
		communication.mFilePath = path;
		communication.mPDFPageNum = page;
		communication.mByteCommand = command;
		communication.mIsGetStatus = false;
		communication.mHandler = mHandler;
		communication.mMsgType = mMsgType;

		communication.startCommunication();
		while (!communication.mIsThreadEnd) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}

		mBatteryLevel = communication.mBattery;
		return communication.mError;
	}
}
