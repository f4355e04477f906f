/*
 * PocketJet implementation of the print-data hooks. It creates a fresh PrintData per job, builds
 * the one-bit bitmap and the raster in native code from the library loaded at class
 * initialisation, and prefixes the raster with a 37-byte command block. createRasterData checks
 * margins, decides whether the model is a PJ-662/663, fills the command block in standard or M9
 * layout, and passes it with the M9 line settings to the native converter. The pj600,
 * printStartPosM9 and lineMaxSizeM9 fields carry state between those steps. createRasterData reads
 * mPrintData, so it must run after createPrnData has set it.
 */
package com.obvovan.ptouch.sdk;

import android.graphics.Bitmap;
import android.util.Log;

/**
 * PocketJetプリンタに関連する情報を定義した抽象クラスを継承したクラスです。
 */
class PrinterPocketJet extends PrinterModel
{
	static int writeSize;
	PrintData mPrintData;
	/**
	 * M9 print start position and maximum line size. initPjCommandM9 sets them from the paper
	 * index; in standard mode they stay 0.
	 */
	int printStartPosM9;
	int lineMaxSizeM9;
	/**
	 * True for PJ_662 and PJ_663. The command builders and getFeedModeCmdValue read it, so it is
	 * set before they run.
	 */
	boolean pj600;

	static {
		// Provides the native oneBitBitmapToRaster; if loading fails, class initialisation throws
		// UnsatisfiedLinkError.
		System.loadLibrary("createdata");
	}

	public int getWriteSize()
	{
		return writeSize;
	}

	public PrintData getPrintData()
	{
		return this.mPrintData;
	}

	public int createPrnData(Bitmap mBitmap, int setDithering)
	{
		// Each job replaces mPrintData, which createRasterData later uses for the margin
		// calculations.
		this.mPrintData = new PrintData();

		return createPrnDataFromImage(this.mPrintData, mBitmap, setDithering);
	}

	public int createPrnData(String PDFPath, String byteFilePath, int setDithering, int pageNum)
	{
		this.mPrintData = new PrintData();

		return createPrnDataFromPDF(this.mPrintData, PDFPath, byteFilePath, setDithering, pageNum);
	}

	protected byte[] createOneBitBitmap(int bitmapWidth, int bitmapHeight, int settingSDK, boolean landScape, double reductionRate, int width, int height)
	{
		long tt = System.currentTimeMillis();
		// Reads image data from the file at Printer.byteFilePath rather than from a Bitmap, then
		// logs the native call's duration in milliseconds.
		byte [] oneBitBitmapData = PrintData.makeOneBitBitmap(Printer.byteFilePath, bitmapWidth, bitmapHeight, settingSDK, 0, landScape, reductionRate, width, height);
		long nativeTime = System.currentTimeMillis()-tt;
		Log.d("BrotherAndroidSdk", "native="+nativeTime);
		return oneBitBitmapData;
	}

	@Override
	protected byte[] createRasterData(byte[] oneBitBitmapData, int width, int height)
	{
		// 余白チェック
		int paperWidth;
		int paperHeight;
		int leftMargin;
		int topMargin;

		Paper mPaper = new Paper();
		paperWidth = mPaper.getWidth(Parameter.mPaperSize);
		paperHeight = mPaper.getHeight(Parameter.mPaperSize);
		// Margins are computed for the current paper size. If marginCheck rejects the image and
		// margins, null is returned and the caller reports 2.
		leftMargin = mPrintData.getLeftMargin(paperWidth, width);
		topMargin = mPrintData.getTopMargin(paperHeight, height);
		if (!mPrintData.marginCheck(width, height, leftMargin,
								topMargin, paperWidth, paperHeight)) {
			return null;
		}

		// This is the index the command builders switch on; values outside 0 to 5 leave the two
		// size bytes at 0.
		int pjPaperSize = mPaper.getSetPaper(Parameter.mPaperSize);

		pj600 = false;
		if (Parameter.mPrinter == PrinterInfo.Model.PJ_662 || Parameter.mPrinter == PrinterInfo.Model.PJ_663){
			pj600 = true;
		}

		// Reset before building, so standard mode passes 0 for both; only initPjCommandM9 sets
		// them.
		printStartPosM9 = 0;
		lineMaxSizeM9 = 0;
		byte[] initData;
		if (Parameter.mMode9) {
			initData = this.initPjCommandM9(pjPaperSize, height);
		} else {
			initData = this.initPjCommand(pjPaperSize, height);
		}

		// initData.length is 37 for both layouts.
		byte[] rasterData =
			oneBitBitmapToRaster(
					oneBitBitmapData, width, height, paperWidth, paperHeight,
					topMargin, leftMargin, pj600, Parameter.mMode9, initData, initData.length, lineMaxSizeM9, printStartPosM9);

		return rasterData;
	}

	@Override
	protected byte[] rasterToPrn(byte[] rasterData)
	{
		// 先頭21バイトをあけてラスターデータを格納
		byte[] prnData = new byte[rasterData.length + 21];

		// The first 21 bytes stay zero. A 100-byte raster yields a 121-byte array with the raster
		// at offsets 21 to 120.
		for(int i=0; i<rasterData.length; i++){
			prnData[i+21] = rasterData[i];
		}

		return prnData;
	}

	byte[] initPjCommand(int pjPaperSize, int height)
	{
		// Standard layout: reset at 0-1, paper size at 2-6 with its two bytes low first at 5-6,
		// density at 7-10, feed mode at 12-15, carbon flag at 16-19, optional PJ-662/663 commands
		// at 21-30 and feed length at 32-36. Skipped slots stay 0.
		byte[] initData = new byte[37];
		int index = 0;
		/* printer init. */
		initData[index++] = 0x1b;
		initData[index++] = 0x40;

		/* Paper size, lines */
		initData[index++] = 0x1b;
		initData[index++] = 0x7e;
		initData[index++] = 0x68;
		switch(pjPaperSize){
		case 0:
			initData[index] = (byte)(0x98);
			initData[index + 1] = (byte)(0x08);
			break;
		case 1:
			initData[index] = (byte)(0xe4);
			initData[index + 1] = (byte)(0x0c);
			break;
		case 2:
			initData[index] = (byte)(0x55);
			initData[index + 1] = (byte)(0x08);
			break;
		case 3:
			initData[index] = (byte)(0x80);
			initData[index + 1] = (byte)(0x0c);
			break;
		case 4:
			initData[index] = (byte)(0xAD);
			initData[index + 1] = (byte)(0x0a);
			break;
		case 5:
			initData[index] = (byte)(0x04);
			initData[index + 1] = (byte)(0x10);
			break;
		}
		index += 2;

		//paper density
		initData[index++] = 0x1b;
		initData[index++] = 0x7e;
		initData[index++] = 0x64;
		initData[index++] = getDensityCmdValue(Parameter.mPjDensity);
		index++;

		//paper mode
		initData[index++] = 0x1b;
		initData[index++] = 0x7e;
		initData[index++] = 0x66;
		initData[index++] = getFeedModeCmdValue();

		initData[index++] = 0x1b;
		initData[index++] = 0x7e;
		initData[index++] = 0x70;
		if(Parameter.mPjCarbon){
			initData[index++] = (byte)(1);
		}else{
			initData[index++] = (byte)(0);
		}

		// Skips byte 20; the pj600 commands then fill bytes 21-30.
		index++;
		if(pj600){
			initData[index++] = 0x1b;
			initData[index++] = 0x7e;
			initData[index++] = 0x65;
			initData[index++] = 0x44;
			initData[index++] = (byte)(1);

			initData[index++] = 0x1b;
			initData[index++] = 0x7e;
			initData[index++] = 0x65;
			initData[index++] = 0x51;
			initData[index++] = (byte)(0);
		}

		// setFeedLength writes bytes 32-36 and may change the feed-mode byte at 15.
		setFeedLength(initData, height);

		return initData;
	}

	byte[] initPjCommandM9(int pjPaperSize, int height)
	{
		// The three-byte reset shifts the M9 layout by one byte: size at 6-7, density value at 11,
		// feed mode at 16 and carbon at 20. The two extra commands always fill 22-31, for every
		// model.
		byte[] initData = new byte[37];
		int index = 0;
		/* printer init. */
		initData[index++] = 0x1b;
		initData[index++] = 0x5e;
		initData[index++] = 0x40;

		/* Paper size, lines */
		initData[index++] = 0x1b;
		initData[index++] = 0x7e;
		initData[index++] = 0x68;
		switch(pjPaperSize){
		case 0:
			initData[index] = (byte)(0x98);
			initData[index + 1] = (byte)(0x08);
			// Each paper index also sets the M9 line maximum and start position passed to the
			// native converter.
			lineMaxSizeM9 = 220;
			printStartPosM9 = 8;
			break;
		case 1:
			initData[index] = (byte)(0xe4);
			initData[index + 1] = (byte)(0x0c);
			lineMaxSizeM9 = 328;
			printStartPosM9 = 12;
			break;
		case 2:
			initData[index] = (byte)(0x55);
			initData[index + 1] = (byte)(0x08);
			lineMaxSizeM9 = 220;
			printStartPosM9 = 6;
			break;
		case 3:
			initData[index] = (byte)(0x80);
			initData[index + 1] = (byte)(0x0c);
			lineMaxSizeM9 = 328;
			printStartPosM9 = 8;
			break;
		case 4:
			initData[index] = (byte)(0xAD);
			initData[index + 1] = (byte)(0x0a);
			lineMaxSizeM9 = 220;
			printStartPosM9 = 6;
			break;
		case 5:
			initData[index] = (byte)(0x04);
			initData[index + 1] = (byte)(0x10);
			lineMaxSizeM9 = 328;
			printStartPosM9 = 8;
			break;
		}
		index += 2;

		//paper density
		initData[index++] = 0x1b;
		initData[index++] = 0x7e;
		initData[index++] = 0x64;
		initData[index++] = getDensityCmdValue(Parameter.mPjDensity);
		index++;

		//paper mode
		initData[index++] = 0x1b;
		initData[index++] = 0x7e;
		initData[index++] = 0x66;
		initData[index++] = getFeedModeCmdValue();

		initData[index++] = 0x1b;
		initData[index++] = 0x7e;
		initData[index++] = 0x70;
		if(Parameter.mPjCarbon){
			initData[index++] = (byte)(1);
		}else{
			initData[index++] = (byte)(0);
		}
		index++;
		initData[index++] = 0x1b;
		initData[index++] = 0x7e;
		initData[index++] = 0x65;
		initData[index++] = 0x44;
		initData[index++] = (byte)(1);

		initData[index++] = 0x1b;
		initData[index++] = 0x7e;
		initData[index++] = 0x65;
		initData[index++] = 0x51;
		initData[index++] = (byte)(0);

		setFeedLength(initData, height);

		return initData;
	}

	/*
	 * PocketJetのコントラストからコマンドに設定する値を取得します。
	 */
	byte getDensityCmdValue(int constrast)
	{
		byte density[] = {
				0x00,
				0x18, //24
				0x30, //48
				0x48, //72
				0x60, //96
				0x78, //120
				(byte)0x90, //144
				(byte)0xA8, //168
				(byte)0xC0, //192
				(byte)0xD8, //216
				(byte)0xFF  //255
			};
		byte ret;

		// Contrast 0 to 10 indexes the table directly, so 3 gives 0x48; any other value falls back
		// to index 5.
		if(0 <= constrast && constrast <= 10){
			ret = density[constrast];
		}else{
			ret = density[5];
		}

		return ret;
	}

	/*
	 * PocketJetのフィードモードからコマンドに設定する値を取得します。
	 */
	byte getFeedModeCmdValue()
	{
		byte ret;

		// ENDOFPAGERETRACT is sent as 3 only when pj600 is set and as 1 otherwise; unknown modes
		// also give 1.
		switch(Parameter.mPjFeedMode){
		case PJ_FEED_MODE_FREE:
			ret = 0x00;
			break;
		case PJ_FEED_MODE_FIXEDPAGE:
			ret = 0x01;
			break;
		case PJ_FEED_MODE_ENDOFPAGE:
			ret = 0x02;
			break;
		case PJ_FEED_MODE_ENDOFPAGERETRACT:
			if(pj600){
				ret = 0x03;
			}else{
				ret = 0x01;
			}
			break;
		default:
			ret = 0x01;
		}

		return ret;
	}

	/**
	 * Completes the feed-length command for free and fixed-page modes only; other modes leave
	 * bytes 32-36 at 0. In free mode a positive customFeed sets the feed-mode byte (16 in M9, 15
	 * otherwise) to 1. The length is stored low byte first: 1000 plus a customFeed of 24 is 1024,
	 * written as 0x00 then 0x04.
	 */
	private void setFeedLength(byte[] initData, int height)
	{
		switch(Parameter.mPjFeedMode){
		case PJ_FEED_MODE_FREE:
			if(Parameter.customFeed > 0){
				if (Parameter.mMode9) {
					initData[16] = (byte)(1);
				} else {
					initData[15] = (byte)(1);
				}
			}
			// Custom paper uses customPaperLength; other sizes in free mode use the raster height.
			if(Parameter.mPaperSize == PrinterInfo.PaperSize.CUSTOM){
				initData[32] = 0x1b;
				initData[33] = 0x7e;
				initData[34] = 0x6c;
				initData[35] = (byte)(Parameter.customPaperLength + Parameter.customFeed);
				initData[36] = (byte)((Parameter.customPaperLength + Parameter.customFeed) >> 8);
			}else{
				initData[32] = 0x1b;
				initData[33] = 0x7e;
				initData[34] = 0x6c;
				initData[35] = (byte)(height + Parameter.customFeed);
				initData[36] = (byte)((height + Parameter.customFeed) >> 8);
			}
			break;
		case PJ_FEED_MODE_FIXEDPAGE:
			if(Parameter.mPaperSize == PrinterInfo.PaperSize.CUSTOM){
				initData[32] = 0x1b;
				initData[33] = 0x7e;
				initData[34] = 0x6c;
				initData[35] = (byte)(Parameter.customPaperLength + Parameter.customFeed);
				initData[36] = (byte)((Parameter.customPaperLength + Parameter.customFeed) >> 8);
			}else{
				initData[32] = 0x1b;
				initData[33] = 0x7e;
				initData[34] = 0x6c;
				// Fixed-page mode reads back the size bytes written earlier (6-7 in M9, 5-6
				// otherwise) and adds customFeed.
				if (Parameter.mMode9) {
					initData[35] = (byte)((0xff & initData[7]) * 256 + (0xff & initData[6]) + Parameter.customFeed);
					initData[36] = (byte)(((0xff & initData[7]) * 256 + (0xff & initData[6]) + Parameter.customFeed) >> 8);
				} else {
					initData[35] = (byte)((0xff & initData[6]) * 256 + (0xff & initData[5]) + Parameter.customFeed);
					initData[36] = (byte)(((0xff & initData[6]) * 256 + (0xff & initData[5]) + Parameter.customFeed) >> 8);
				}
			}
			break;
		}
	}

	/**
	 * 1bitビットマップデータからラスターデータを作成します。
	 * @param oneBitBitmapData 1bitビットマップデータ
	 * @param width oneBitBitmapDataの幅
	 * @param height oneBitBitmapDataの高さ
	 * @param paperWidth 用紙の幅
	 * @param paperHeight 用紙の高さ
	 * @param topMargin 上余白
	 * @param leftMargin 左余白
	 * @param pj600 PJ-662/PJ-663の場合はtrue
	 * @param pjM9 M9モードの場合はtrue
	 * @param initData 初期化コマンド
	 * @param initDataLength 初期化コマンドの長さ
	 * @param lineMaxSize M9モードでの1ラインの最大サイズ
	 * @param printStartPos M9モードでの印刷開始位置
	 * @return ラスターデータ
	 */
	private static native byte[] oneBitBitmapToRaster(
			byte[] oneBitBitmapData, int width, int height,
			int paperWidth, int paperHeight,
			int topMargin, int leftMargin, boolean pj600, boolean pjM9,
			byte[] initData, int initDataLength, int lineMaxSize, int printStartPos);
}
