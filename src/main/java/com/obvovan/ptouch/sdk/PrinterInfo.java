package com.obvovan.ptouch.sdk;

/**
 * Printer settings that a print screen fills in, and the enums the library reports with.
 */
public class PrinterInfo {

	public enum ErrorCode {
		ERROR_NONE,
		ERROR_OUT_OF_MEMORY,
		ERROR_SET_OVER_MARGIN,
		ERROR_NO_SD_CARD,
		ERROR_WRONG_CUSTOM_INFO,
		ERROR_FILE_NOT_SUPPORTED,
		ERROR_FILE_NOT_FOUND,
		ERROR_COMMUNICATION_ERROR,
		ERROR_PAPER_EMPTY,
		ERROR_FEED_OR_CASSETTE_EMPTY,
		ERROR_COVER_OPEN,
		ERROR_OVERHEAT,
		ERROR_NOT_SAME_MODEL,
		ERROR_BROTHER_PRINTER_NOT_FOUND,
		ERROR_NO_ADDRESS,
		ERROR_NOT_MATCH_ADDRESS,
		ERROR_CREATE_SOCKET_FAILED,
		ERROR_CONNECT_SOCKET_FAILED,
		ERROR_GET_OUTPUT_STREAM_FAILED,
		ERROR_GET_INPUT_STREAM_FAILED,
		ERROR_CLOSE_SOCKET_FAILED,
		ERROR_TEMPLATE_NOT_TRANS_MODEL,
		ERROR_TEMPLATE_FILE_NOT_MATCH_MODEL
	}

	// Progress messages; Communication posts each one's name as Message.obj.
	public enum Msg {
		MESSAGE_START_COMMUNICATION,
		MESSAGE_START_CONNECT,
		MESSAGE_END_CONNECTED,
		MESSAGE_START_GET_OUTPUT_STREAM,
		MESSAGE_END_GET_OUTPUT_STREAM,
		MESSAGE_START_GET_INPUT_STREAM,
		MESSAGE_END_GET_INPUT_STREAM,
		MESSAGE_START_SEND_STATUS_REQUEST,
		MESSAGE_END_SEND_STATUS_REQUEST,
		MESSAGE_START_READ_PRINTER_STATUS,
		MESSAGE_END_READ_PRINTER_STATUS,
		MESSAGE_START_CREATE_DATA,
		MESSAGE_END_CREATE_DATA,
		MESSAGE_START_SEND_DATA,
		MESSAGE_END_SEND_DATA,
		MESSAGE_START_COOLING,
		MESSAGE_END_COOLING,
		MESSAGE_PAPER_EMPTY,
		MESSAGE_PRINT_COMPLETE,
		MESSAGE_PRINT_ERROR,
		MESSAGE_START_SOCKET_CLOSE,
		MESSAGE_END_SOCKET_CLOSE,
		MESSAGE_END_COMMUNICATION,
		MESSAGE_START_SEND_TEMPLATE,
		MESSAGE_END_SEND_TEMPLATE
	}

	public enum Model {
		MW_140BT, MW_145BT, MW_260,
		PJ_560, PJ_562, PJ_563, PJ_662, PJ_663,
		RJ_4030, RJ_4040
	}

	public enum Port {
		NET, BLUETOOTH
	}

	public enum Orientation {
		PORTRAIT, LANDSCAPE
	}

	public enum PaperSize {
		LETTER, A4, LEGAL, A6, A7, CUSTOM
	}

	// Halftone: 0, 1 and 2 for the one-bit conversion (see Communication.getDitheringModeInt).
	public enum Halftone {
		THRESHOLD, PATTERNDITHER, ERRORDIFFUSION
	}

	public enum PjFeedMode {
		PJ_FEED_MODE_FREE, PJ_FEED_MODE_FIXEDPAGE, PJ_FEED_MODE_ENDOFPAGE, PJ_FEED_MODE_ENDOFPAGERETRACT
	}

	public Model printerModel = Model.RJ_4030;
	public Port port = Port.NET;
	/** "" when not set. */
	public String ipAddress = "";
	/** "" when not set; over Bluetooth, "" lets the library try each bonded device. */
	public String macAddress = "";
	public PaperSize paperSize = PaperSize.LETTER;
	public Orientation orientation = Orientation.PORTRAIT;
	public int numberOfCopies = 1;
	/** CUSTOM paper of a PocketJet, in dots. */
	public int customPaperWidth = 0;
	public int customPaperLength = 0;
}
