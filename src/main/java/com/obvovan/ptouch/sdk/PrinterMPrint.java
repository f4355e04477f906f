package com.obvovan.ptouch.sdk;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * MW (mobile A6/A7) printers: the raster is built here in Java.
 * Print data: ESC @, then one 'G' nL nH line per dot row of the paper (the row's bytes, image
 * centred on the paper), then FF.
 */
class PrinterMPrint extends PrinterModel {
	PrintData mPrintData;

	@Override
	public int getWriteSize() {
		// 0: flushBuffer writes the whole buffer at once.
		return 0;
	}

	@Override
	public PrintData getPrintData() {
		return mPrintData;
	}

	@Override
	public int createPrnData(Bitmap bitmap, int dithering_mode) {
		mPrintData = new PrintData();
		return createPrnDataFromImage(mPrintData, bitmap, dithering_mode);
	}

	@Override
	public int createPrnData(String path, String byteFilePath, int dithering_mode, int pagenum) {
		mPrintData = new PrintData();
		return createPrnDataFromPDF(mPrintData, path, byteFilePath, dithering_mode, pagenum);
	}

	@Override
	protected byte[] createOneBitBitmap(int width, int height, int dithering_mode, boolean landScape, double zoom, int dstWidth, int dstHeight) {
		return PrintData.makeOneBitBitmap(Printer.byteFilePath, width, height, dithering_mode, 0, landScape, zoom, dstWidth, dstHeight);
	}

	@Override
	protected byte[] createRasterData(byte[] oneBitBitmapData, int width, int height) {
		Paper paper = new Paper();
		int paperWidth = paper.getWidth(Parameter.mPaperSize);
		int paperHeight = paper.getHeight(Parameter.mPaperSize);
		int offsetX = mPrintData.getLeftMargin(paperWidth, width);
		int offsetY = mPrintData.getTopMargin(paperHeight, height);
		if (!mPrintData.marginCheck(width, height, offsetX, offsetY, paperWidth, paperHeight)) {
			return null;
		}

		int inBytes = (width + 7) / 8;
		int lineBytes = (paperWidth + 7) / 8;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x1B);
		out.write(0x40);
		for (int y = 0; y < paperHeight; y++) {
			byte[] line = new byte[lineBytes];
			if (y >= offsetY && y < offsetY + height) {
				for (int x = 0; x < width; x++) {
					if ((oneBitBitmapData[(y - offsetY) * inBytes + x / 8] & (0x80 >> (x % 8))) != 0) {
						line[(x + offsetX) / 8] |= (byte) (0x80 >> ((x + offsetX) % 8));
					}
				}
			}
			out.write('G');
			out.write(lineBytes % 256);
			out.write(lineBytes / 256);
			out.write(line, 0, lineBytes);
		}
		out.write(0x0C);
		return out.toByteArray();
	}

	@Override
	protected byte[] rasterToPrn(byte[] rasterData) {
		// The raster is already the print data.
		return rasterData;
	}
}
