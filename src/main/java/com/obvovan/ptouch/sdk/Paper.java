package com.obvovan.ptouch.sdk;

/**
 * Paper sizes in dots at the resolution of the model in Parameter.mPrinter.
 */
class Paper {
	/** CUSTOM paper, set from the custom paper information of a job. */
	private static int customWidth;
	private static int customHeight;

	/*
	 * Dots per inch of the set model.
	 */
	private int getDpi() {
		switch (Parameter.mPrinter) {
			case PJ_560:
			case PJ_562:
			case PJ_563:
				return 200;
			case RJ_4030:
			case RJ_4040:
				return 203;
			default:
				return 300;
		}
	}

	/*
	 * Millimetres (tenths) to dots.
	 */
	private int toDots(int tenthMm) {
		return (int) ((long) tenthMm * getDpi() / 254);
	}

	public int getWidth(PrinterInfo.PaperSize paperSize) {
		switch (paperSize) {
			case LETTER:
			case LEGAL:
				return toDots(2159);
			case A4:
				return toDots(2100);
			case A6:
				return toDots(1050);
			case A7:
				return toDots(740);
			default:
				return customWidth;
		}
	}

	/**
	 * @return the height in dots; 0 for a continuous roll, whose length follows the image. In
	 * landscape the image is turned a quarter between PrinterModel, which sizes it from getWidth x
	 * getHeight, and the printer models, which fit the turned raster into the same sizes: only a
	 * square of the paper's width holds it both ways.
	 */
	public int getHeight(PrinterInfo.PaperSize paperSize) {
		if (Parameter.mOrientation == PrinterInfo.Orientation.LANDSCAPE) {
			return getWidth(paperSize);
		}
		switch (paperSize) {
			case LETTER:
				return toDots(2794);
			case LEGAL:
				return toDots(3556);
			case A4:
				return toDots(2970);
			case A6:
				return toDots(1480);
			case A7:
				return toDots(1050);
			default:
				return customHeight;
		}
	}

	/**
	 * The paper index of the PocketJet init command: letter 0, A4 2, legal 4, one more for the
	 * 300-dpi PJ-662/663. CUSTOM takes the letter index (its length is sent apart); -1 for other
	 * paper.
	 */
	public int getSetPaper(PrinterInfo.PaperSize paperSize) {
		int index;
		switch (paperSize) {
			case LETTER:
			case CUSTOM:
				index = 0;
				break;
			case A4:
				index = 2;
				break;
			case LEGAL:
				index = 4;
				break;
			default:
				return -1;
		}
		if (Parameter.mPrinter == PrinterInfo.Model.PJ_662 || Parameter.mPrinter == PrinterInfo.Model.PJ_663) {
			index++;
		}
		return index;
	}

	public void setWidth(int width) {
		customWidth = width;
	}

	public void setHeight(int height) {
		customHeight = height;
	}
}
