package com.obvovan.ptouch.sdk;

import com.obvovan.ptouch.sdk.PrinterInfo.ErrorCode;
import com.obvovan.ptouch.sdk.PrinterInfo.Model;

import java.io.InputStream;
import java.io.OutputStream;

// MW status, laid out as the RJ status: bytes 0-2 the series, 3-4 the model ('M', then '4', '5' or
// '6' for MW-140BT, MW-145BT, MW-260), 6 the battery, 8-9 the errors, 18 the status type.
public class MwStatus extends Status {
	private byte[] mStatus = new byte[32];
	private Model mModelName;
	private ErrorCode mError;

	public MwStatus() {
		mError = ErrorCode.ERROR_NONE;
	}

	@Override
	public ErrorCode getError() {
		return mError;
	}

	@Override
	public void setModel(Model modelName) {
		mModelName = modelName;
	}

	@Override
	public void setStatusData(byte[] status) {
		System.arraycopy(status, 0, mStatus, 0, 32);
	}

	@Override
	public int getBatteryLevel(InputStream in, OutputStream out) {
		return (int) mStatus[6];
	}

	/*
	 * Error bytes: byte 8 0x01 cassette empty; byte 9 0x10 cover open.
	 */
	private ErrorCode checkError() {
		if (mStatus[8] == 0x01) {
			return ErrorCode.ERROR_FEED_OR_CASSETTE_EMPTY;
		}
		if (mStatus[9] == 0x10) {
			return ErrorCode.ERROR_COVER_OPEN;
		}
		return ErrorCode.ERROR_COMMUNICATION_ERROR;
	}

	private ErrorCode checkPrinter() {
		if (mStatus[0] != (byte) 0x80 || mStatus[1] != 0x20 || mStatus[2] != 0x42) {
			return ErrorCode.ERROR_BROTHER_PRINTER_NOT_FOUND;
		}
		byte number;
		switch (mModelName) {
		case MW_140BT:
			number = 0x34;
			break;
		case MW_145BT:
			number = 0x35;
			break;
		case MW_260:
			number = 0x36;
			break;
		default:
			return ErrorCode.ERROR_NOT_SAME_MODEL;
		}
		if (mStatus[3] != 0x4D || mStatus[4] != number) {
			return ErrorCode.ERROR_NOT_SAME_MODEL;
		}
		return ErrorCode.ERROR_NONE;
	}

	@Override
	public ProcessStatus checkStatus() {
		ProcessStatus procStat = ProcessStatus.PROCESS_REPLY_OK;

		switch (mStatus[18]) {
		case 0x00:	// status reply
			mError = checkPrinter();
			if (mError != ErrorCode.ERROR_NONE) {
				procStat = ProcessStatus.PROCESS_ERROR_OCCURED;
			}
			break;
		case 0x01:	// printing done
			procStat = ProcessStatus.PROCESS_PRINT_COMPLETE;
			break;
		case 0x02:	// error
			mError = checkError();
			procStat = ProcessStatus.PROCESS_ERROR_OCCURED;
			break;
		default:
			mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
			procStat = ProcessStatus.PROCESS_ERROR_OCCURED;
			break;
		}

		return procStat;
	}
}
