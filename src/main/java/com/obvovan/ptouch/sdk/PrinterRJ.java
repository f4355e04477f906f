/*
 * Builds printer-ready byte jobs from a bitmap or a PDF page. Each createPrnData call stores a
 * fresh PrintData that the other overrides read, so one must run before createRasterData.
 * Conversion to one-bit data and to raster rows happens in native code. The Java side computes
 * margins and offsets and builds the command header placed in front of the rows, and rasterToPrn
 * closes the job with one final byte.
 */
package com.obvovan.ptouch.sdk;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

//ラスターコモンコマンド系クラス
class PrinterRJ extends PrinterModel {
	static int writeSize;
	PrintData mPrintData;
	
	final int RJHEADERWIDTH = 832;
	static{
		// The native oneBitBitmapToRaster declared below needs this library loaded before its
		// first call, which this static block does when the class initialises.
		System.loadLibrary("createdata");
	}
	@Override
	public int getWriteSize() {
		return writeSize;
	}

	@Override
	public PrintData getPrintData() {
		return mPrintData;
	}

	@Override
	public int createPrnData(Bitmap bitmap,int dithering_mode) {
		// Each call replaces the previous PrintData, so the margins used later in createRasterData
		// come from the most recent job.
		mPrintData = new PrintData();
		return createPrnDataFromImage(mPrintData, bitmap,dithering_mode);
	}

	@Override
	public int createPrnData(String path, String byteFilePath,int dithering_mode,int pagenum) {
		mPrintData = new PrintData();
		return createPrnDataFromPDF(mPrintData, path, byteFilePath,dithering_mode,pagenum);
	}
	
	@Override
	protected byte[] createOneBitBitmap(int width,int height,int dithering_mode,boolean landScape,double zoom,int dstWidth,int dstHeight){
		long tt = System.currentTimeMillis();
		// The source is read from the static Printer.byteFilePath rather than from a parameter,
		// and the measured native time is only logged.
		byte[] oneBitBitmapData = PrintData.makeOneBitBitmap(Printer.byteFilePath,width,height,dithering_mode,1,landScape,zoom,dstWidth,dstHeight);
		long nativetime = System.currentTimeMillis() - tt;
		Log.d("BrotherAndroidSdk", "native="+nativetime);
		return oneBitBitmapData;
	}
	
	@Override
	protected byte[] createRasterData(byte[] oneBitBitmapData,int width,int height) {
		byte[] rasterData = null;

		Paper paper = new Paper();
		int paperWidth = paper.getWidth(Parameter.mPaperSize);
		int paperHeight = paper.getHeight(Parameter.mPaperSize);
		int offsetX = mPrintData.getLeftMargin(paperWidth, width);
		int offsetY;
		// A continuous roll reports paper height 0. The top margin is then taken against the image
		// height, and the page height becomes image plus margin: a 500-row image with a 20-row
		// margin gives a 520-row page.
		if(paperHeight == 0){ //連続紙ロール時のマージン処理用
			offsetY = mPrintData.getTopMargin(height,height);
			paperHeight = height + offsetY;	//印字データがあるから帳尻を合わせる
		}else{
			offsetY = mPrintData.getTopMargin(paperHeight,height);
		}
		// Returns null when image plus margins does not fit the paper, before any header is built.
		if (!mPrintData.marginCheck(width, height, offsetX, offsetY, paperWidth, paperHeight)) {
			return rasterData;
		}
		
		// The header announces offsetY+height rows, the top margin rows plus the image rows.
		byte[] rasterCommand = initRjCommand(offsetY+height);
		
		// Centres the paper inside the 832-wide width: an 800-wide paper adds (832-800)/2 = 16 to
		// the left offset, and an odd difference rounds down.
		offsetX = offsetX + ((RJHEADERWIDTH - paperWidth) / 2);
		rasterData = oneBitBitmapToRaster(oneBitBitmapData, width, height, paperWidth, paperHeight, offsetY, offsetX,rasterCommand,rasterCommand.length);
		
		return rasterData;
	}
	// RJ用初期化コマンド付与
	byte[] initRjCommand(int length) {
		// The job header is this 6-byte prefix, then the inherited mCustomInfo bytes, then the
		// 31-byte block below, for 37 plus mCustomInfo.length bytes in all.
		byte[] mRjDynamicCommand = {0x1B, 0x40, 0x1B, 0x69, 0x61, 0x01};
		byte[] mRjRasterCommand = new byte[31];
		
		mRjRasterCommand[0] =  0x1B;
		mRjRasterCommand[1] =  0x69;
		mRjRasterCommand[2] =  0x7A;
		mRjRasterCommand[3] =  0x00;
		mRjRasterCommand[4] =  0x00;
		mRjRasterCommand[5] =  0x00;
		mRjRasterCommand[6] =  0x00;
		// The row count is stored little-endian in four bytes, so 1000 rows become 0xE8, 0x03,
		// 0x00, 0x00.
		mRjRasterCommand[7] =  (byte) (length % 256);
		mRjRasterCommand[8] =  (byte) ((length / 256) % 256);
		mRjRasterCommand[9] =  (byte) ((length / 65536) % 256);
		mRjRasterCommand[10] =  (byte) ((length / 16777216) % 256);
		mRjRasterCommand[11] =  0x00;
		mRjRasterCommand[12] =  0x00;
		mRjRasterCommand[13] =  0x1B;
		mRjRasterCommand[14] =  0x69;
		mRjRasterCommand[15] =  0x4D;
		mRjRasterCommand[16] =  0x00;
		mRjRasterCommand[17] =  0x1B;
		mRjRasterCommand[18] =  0x69;
		mRjRasterCommand[19] =  0x4B;
		mRjRasterCommand[20] =  0x08;
		mRjRasterCommand[21] =  0x4D;
		mRjRasterCommand[22] =  0x02;
		mRjRasterCommand[23] =  0x1B;
		mRjRasterCommand[24] =  0x69;
		mRjRasterCommand[25] =  0x58;
		mRjRasterCommand[26] =  0x65;
		mRjRasterCommand[27] =  0x32;
		mRjRasterCommand[28] =  0x01;
		mRjRasterCommand[29] =  0x00;
		mRjRasterCommand[30] = getRjDensity();
		
		byte[] rjCommand = new byte[mRjDynamicCommand.length + mCustomInfo.length + mRjRasterCommand.length];
		System.arraycopy(mRjDynamicCommand, 0, rjCommand, 0, mRjDynamicCommand.length);
		System.arraycopy(mCustomInfo, 0, rjCommand, mRjDynamicCommand.length, mCustomInfo.length);
		System.arraycopy(mRjRasterCommand, 0, rjCommand, mRjDynamicCommand.length + mCustomInfo.length, mRjRasterCommand.length);
		
		return rjCommand;
	}
	/**
	 * Appends one line ending in CRLF to the log file; write failures are ignored, and the result
	 * is always true.
	 */
	public static boolean writeLogFile(String logMsg){
		try {
			File logFile = new File("/sdcard/AndroidSdk.log");
			FileWriter filewriter = new FileWriter(logFile,true);
			try {
				filewriter.write(logMsg+"\r\n");
			} finally {
				filewriter.close();
			}
		} catch (IOException io) {
		}
		return true;
	}

	@Override
	protected byte[] rasterToPrn(byte[] rasterData) {
		// Returns a copy of the raster data with 0x1A appended as its last byte, leaving the input
		// unchanged.
		byte[] prnData = new byte[rasterData.length + 1];
		for (int i = 0; i < rasterData.length; i++) {
			prnData[i] = rasterData[i];
		}
		prnData[rasterData.length] = 0x1A;

		return prnData;
	}

	/**
	 * Maps Parameter.mRjDensity from -5..5 to 0x80 plus that value, so -5 gives 0x7B and 5 gives
	 * 0x85; any value outside that range keeps 0x80.
	 */
	private byte getRjDensity(){
		byte bRet = (byte)0x80;

		switch(Parameter.mRjDensity){
		case -5:
			bRet = (byte)0x7B;
			break;
		case -4:
			bRet = (byte)0x7C;
			break;
		case -3:
			bRet = (byte)0x7D;
			break;
		case -2:
			bRet = (byte)0x7E;
			break;
		case -1:
			bRet = (byte)0x7F;
			break;
		case  0:
			bRet = (byte)0x80;
			break;
		case  1:
			bRet = (byte)0x81;
			break;
		case  2:
			bRet = (byte)0x82;
			break;
		case  3:
			bRet = (byte)0x83;
			break;
		case  4:
			bRet = (byte)0x84;
			break;
		case  5:
			bRet = (byte)0x85;
			break;
		}

		return bRet;
	}

	private static native byte[] oneBitBitmapToRaster(byte[] inputByte,int inputX,int inputY,int outputX,int outputY,int offsetY,int offsetX, byte[] rjHeader,int headerLength);
}
