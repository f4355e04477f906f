/*
 * Base of the model status readers: setModel names the expected printer, setStatusData takes the
 * 32-byte reply, checkStatus sorts it, and getError then gives the cause.
 */
package com.obvovan.ptouch.sdk;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads the 32-byte status a printer sends.
 */
public abstract class Status {

	public enum ProcessStatus {
		PROCESS_REPLY_OK,
		PROCESS_REPLY_EDIT,
		PROCESS_REPLY_NORMAL,
		PROCESS_PRINT_COMPLETE,
		PROCESS_ERROR_OCCURED,
		PROCESS_COOLING_START,
		PROCESS_COOLING_END
	}

	public abstract void setStatusData(byte[] status);

	public abstract ProcessStatus checkStatus();

	public abstract PrinterInfo.ErrorCode getError();

	public abstract int getBatteryLevel(InputStream in, OutputStream out);

	public abstract void setModel(PrinterInfo.Model modelName);
}
