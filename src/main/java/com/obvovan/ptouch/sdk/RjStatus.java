/*
 * Interprets a 32-byte status reply from the printer. setStatusData copies the reply in and
 * setModel names the expected model. checkStatus then classifies the reply by byte 18 into a
 * ProcessStatus and records an ErrorCode that getError returns afterwards.
 */
package com.obvovan.ptouch.sdk;

import com.obvovan.ptouch.sdk.PrinterInfo.ErrorCode;
import com.obvovan.ptouch.sdk.PrinterInfo.Model;

import java.io.InputStream;
import java.io.OutputStream;

// RJ用ステータスクラス
public class RjStatus extends Status {
	/**
	 * Holds only the latest reply, since each setStatusData overwrites it.
	 */
	private byte[] mStatus = new byte[32];
	private Model mModelName;
	private ErrorCode mError;

	/**
	 * コンストラクタ
	 */
	public RjStatus() {
		mError = ErrorCode.ERROR_NONE;
	}

	/**
	 * エラーコードを取得する
	 * @return エラーコード
	 * @see		ErrorCode
	 */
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
		// Copies exactly the first 32 bytes, so a shorter array throws.
		System.arraycopy(status, 0, mStatus, 0, 32);
	}

	@Override
	public int getBatteryLevel(InputStream in, OutputStream out) {
		// Both streams are ignored; byte 6 of the stored reply is returned sign-extended, so
		// values above 0x7F come back negative.
		return (int)mStatus[6];
	}

	/*
	 * エラーチェック
	 */
	private ErrorCode checkError() {
		ErrorCode error = ErrorCode.ERROR_NONE;

		// A paper-empty code in byte 8 wins; otherwise byte 9 decides, and any other value there
		// is reported as a communication error.
		switch (mStatus[8]) {
		case (byte) 0x02:	// 用紙切れ
			error = ErrorCode.ERROR_PAPER_EMPTY;
			break;
		default:
			switch (mStatus[9]) {
			case (byte) 0x10:						// フタ開き
				error = ErrorCode.ERROR_COVER_OPEN;
				break;
			case (byte) 0x40:					// 用紙なし
				error = ErrorCode.ERROR_PAPER_EMPTY;
				break;
			default:
				error = ErrorCode.ERROR_COMMUNICATION_ERROR;
				break;
			}
		}

		return error;
	}

	/*
	 * プリンタチェック
	 */
	private ErrorCode checkPrinter() {
		ErrorCode err = ErrorCode.ERROR_NONE;

		// プリンタシリーズチェック
		if ( mStatus[0] != (byte)0x80 || mStatus[1] != 0x20 || mStatus[2] != 0x42) {
			err = ErrorCode.ERROR_BROTHER_PRINTER_NOT_FOUND;
		}

		// プリンタモデルチェック
		switch (mModelName) {
		case RJ_4030:
			if (mStatus[3] != 0x37 || mStatus[4] != 0x31) {
				err = ErrorCode.ERROR_NOT_SAME_MODEL;
			}
			break;
		case RJ_4040:
			if (mStatus[3] != 0x37 || mStatus[4] != 0x32) {
				err = ErrorCode.ERROR_NOT_SAME_MODEL;
			}
			break;
		default:
			err = ErrorCode.ERROR_NOT_SAME_MODEL;
			break;
		}
		return err;
	}

	/**
	 * ステータスデータをチェック、エラー処理する
	 * @return	ステータス
	 * @see		ProcessStatus
	 */
	@Override
	public ProcessStatus checkStatus() {
		ProcessStatus procStat = ProcessStatus.PROCESS_REPLY_OK;

		// Codes 0x00 and 0x06 depend on further bytes. Code 0x01 and the edit or normal replies
		// leave mError as an earlier call set it.
		switch (mStatus[18]) {
		case 0x00:	// ステータス
			mError = checkPrinter();
			if (mError != ErrorCode.ERROR_NONE) {
				procStat = ProcessStatus.PROCESS_ERROR_OCCURED;
			}
			break;
		case 0x02:	// エラー
			mError = checkError();
			procStat = ProcessStatus.PROCESS_ERROR_OCCURED;
			break;
		case 0x05:	// ステータスチェンジ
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
		case 0x06:	// フェーズチェンジ（0：エディット/1：ノーマル）
			if (mStatus[19] == 0x00) {
				procStat = ProcessStatus.PROCESS_REPLY_EDIT;
			} else if (mStatus[19] == 0x01) {
				procStat = ProcessStatus.PROCESS_REPLY_NORMAL;
			} else {
				mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
				procStat = ProcessStatus.PROCESS_ERROR_OCCURED;
			}
			break;
		case 0x01:	// プリント終了
			procStat = ProcessStatus.PROCESS_PRINT_COMPLETE;
			break;
		default:
			mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
			procStat = ProcessStatus.PROCESS_ERROR_OCCURED;
			break;
		}

		return procStat;
	}
}
