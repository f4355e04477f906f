package com.obvovan.ptouch.sdk;

import com.obvovan.ptouch.sdk.PrinterInfo.ErrorCode;

// MW status, read as the PocketJet status but for bytes 3-4 the model ('M', then '4', '5' or '6'
// for MW-140BT, MW-145BT, MW-260), its own error bits and no cooling notices.
public class MwStatus extends PjStatus {

	/*
	 * Error bytes: byte 8 0x01 cassette empty; byte 9 0x10 cover open.
	 */
	@Override
	protected ErrorCode checkError() {
		if (mStatus[8] == 0x01) {
			return ErrorCode.ERROR_FEED_OR_CASSETTE_EMPTY;
		}
		if (mStatus[9] == 0x10) {
			return ErrorCode.ERROR_COVER_OPEN;
		}
		return ErrorCode.ERROR_COMMUNICATION_ERROR;
	}

	@Override
	protected ErrorCode checkPrinter() {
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
		if (mStatus[18] == 0x05) {	// a notice, which an MW does not send
			mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
			return ProcessStatus.PROCESS_ERROR_OCCURED;
		}
		return super.checkStatus();
	}
}
