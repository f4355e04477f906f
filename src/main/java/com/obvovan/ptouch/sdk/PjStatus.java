/*
 * Decodes the 32-byte printer reply: setStatusData copies it in, checkStatus sorts it by byte 18
 * and leaves the cause in mError for getError. A status reply is checked against the model given
 * to setModel, an error reply is decoded from bytes 8-9, and a notice from byte 22; MwStatus
 * reuses this flow with its own checks. Call setModel and setStatusData before checkStatus.
 */
package com.obvovan.ptouch.sdk;

import com.obvovan.ptouch.sdk.PrinterInfo.ErrorCode;
import com.obvovan.ptouch.sdk.PrinterInfo.Model;

import java.io.InputStream;
import java.io.OutputStream;

// PocketJet status, laid out as the RJ status: bytes 0-2 the series, 3-4 the model ('5' or '6',
// then the last digit), 6 the battery, 8-9 the errors, 18 the status type, 22 the notice.
public class PjStatus extends Status {
	/**
	 * Refilled on each setStatusData, so checkStatus reads only the latest reply.
	 */
	protected byte[] mStatus = new byte[32];
	protected Model mModelName;
	protected ErrorCode mError;

	public PjStatus() {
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
		// Copies exactly 32 bytes; a shorter array throws IndexOutOfBoundsException.
		System.arraycopy(status, 0, mStatus, 0, 32);
	}

	@Override
	public int getBatteryLevel(InputStream in, OutputStream out) {
		// Byte 6 as a signed value; the streams go unused because the level comes from the last
		// reply.
		return (int) mStatus[6];
	}

	/*
	 * Error bytes: byte 8 0x01 paper empty, 0x02 paper not fed; byte 9 0x10 cover open.
	 */
	protected ErrorCode checkError() {
		// Whole-byte matches, so combined bits such as 0x03 in byte 8 skip both paper cases and
		// fall to the cover check, then to a communication error.
		if (mStatus[8] == 0x01) {
			return ErrorCode.ERROR_PAPER_EMPTY;
		}
		if (mStatus[8] == 0x02) {
			return ErrorCode.ERROR_FEED_OR_CASSETTE_EMPTY;
		}
		if (mStatus[9] == 0x10) {
			return ErrorCode.ERROR_COVER_OPEN;
		}
		return ErrorCode.ERROR_COMMUNICATION_ERROR;
	}

	protected ErrorCode checkPrinter() {
		if (mStatus[0] != (byte) 0x80 || mStatus[1] != 0x20 || mStatus[2] != 0x42) {
			return ErrorCode.ERROR_BROTHER_PRINTER_NOT_FOUND;
		}
		byte series;
		byte number;
		// Switching on a null model throws NullPointerException, so setModel must come first.
		switch (mModelName) {
		case PJ_560:
			series = 0x35;
			number = 0x30;
			break;
		case PJ_562:
			series = 0x35;
			number = 0x32;
			break;
		case PJ_563:
			series = 0x35;
			number = 0x33;
			break;
		case PJ_662:
			series = 0x36;
			number = 0x32;
			break;
		case PJ_663:
			series = 0x36;
			number = 0x33;
			break;
		default:
			return ErrorCode.ERROR_NOT_SAME_MODEL;
		}
		if (mStatus[3] != series || mStatus[4] != number) {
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
		case 0x05:	// notice: cooling starts (0x03) or ends (0x04)
			if (mStatus[22] == 0x03) {
				mError = ErrorCode.ERROR_OVERHEAT;
				procStat = ProcessStatus.PROCESS_COOLING_START;
			} else if (mStatus[22] == 0x04) {
				mError = ErrorCode.ERROR_NONE;
				procStat = ProcessStatus.PROCESS_COOLING_END;
			} else {
				mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
				procStat = ProcessStatus.PROCESS_ERROR_OCCURED;
			}
			break;
		default:
			mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
			procStat = ProcessStatus.PROCESS_ERROR_OCCURED;
			break;
		}

		return procStat;
	}
}
