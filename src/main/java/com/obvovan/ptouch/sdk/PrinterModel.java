/*
 * Turns either an Android Bitmap or one page of a PDF into printer raster data held in a PrintData
 * buffer, and leaves the model-specific steps to subclasses. Both paths first check whether a
 * custom paper model applies and load its sizes. They then take paper dimensions from Paper for
 * the current Parameter.mPaperSize, build a one-bit bitmap through createOneBitBitmap and pass it
 * to createRasterData. Settings come from static fields of Parameter rather than from arguments.
 * The two conversion methods return int codes where 0 means success, and an OutOfMemoryError
 * during conversion becomes 1.
 */
package com.obvovan.ptouch.sdk;

import android.graphics.Bitmap;
import android.os.Environment;

import com.Foxit.AndJFPDFEMB.AndrJFPDFEMB;

import java.io.FileInputStream;

/**
 * プリンタに関する情報を定義した抽象クラスです。
 */
public abstract class PrinterModel
{
	/** プリントや用紙のカスタム用情報を保持します */
	protected byte[] mCustomInfo = null;

	/**
	 * プリントデータを作成します。（イメージ用）
	 * @param setDithering ディザリングの設定値
	 * @return int エラー番号です(0:エラーなし)。
	 */
	protected abstract int createPrnData(Bitmap mBitmap, int setDithering);

	/**
	 * プリントデータを作成します。（PDF FILE用）
	 * @param PDFPath PDFファイルのフルパスを指定します。
	 * @param byteFilePath 画像出力先フルパスを指定します。
	 * @param setDithering ディザリングの設定値
	 * @param pageNum 印刷するページ番号
	 * @return int エラー番号です(0:エラーなし)。
	 */
	protected abstract int createPrnData(String PDFPath, String byteFilePath, int setDithering, int pageNum);

	/**
	 * プリントデータを送信するためのライトサイズを取得します。
	 * @return 送信するためのライトサイズです。
	 */
	protected abstract int getWriteSize();

	/**
	 * PrintDataオブジェクトを取得します。
	 * @return 内部保持しているPrintDataオブジェクトです。
	 */
	protected abstract PrintData getPrintData();

	/**
	 * Bitmapフォーマットのイメージから1bitビットマップデータ を作成します。
	 * @param bitmapWidth Bitmapの幅です。
	 * @param bitmapHeight Bitmapの高さです。
	 * @param setDithering ディザリングの設定値
	 * @param landScape 印刷時に用紙を横向きに使用するかを決定します。
	 * @param reductionRate プリントイメージの縮小率です。
	 * @param width リサイズ後のイメージの幅です。
	 * @param height リサイズ後のイメージの高さです。
	 * @return 1bitビットマップデータです。
	 */
	protected abstract byte[] createOneBitBitmap( int bitmapWidth, int bitmapHeight, int setDithering, boolean landScape, double reductionRate, int width, int height);

	/**
	 * 1bitビットマップデータからラスターデータを作成します。
	 * @param oneBitBitmapData 1bitビットマップデータです。
	 * @param width 1bitビットマップデータの幅です。
	 * @param height 1bitビットマップデータの高さです。
	 * @return ラスターデータです。
	 */
	protected abstract byte[] createRasterData(byte[] oneBitBitmapData, int width, int height);

	/**
	 * ラスターデータから印刷データ(プリンタ本体へ送信するバイト列)に変換します。
	 * @param rasterData ラスターデータです。
	 * @return プリンタに送信するデータです。
	 */
	protected abstract byte[] rasterToPrn(byte[] rasterData);

	/**
	 * イメージからラスターデータを作成します。
	 * @param prnData PrintDataクラスのインスタンス
	 * @param mBitmap Bitmapフォーマットのイメージ
	 * @param setDithering ディザリングの設定値
	 */
	protected int createPrnDataFromImage(PrintData prnData, Bitmap mBitmap, int setDithering)
	{
		// カスタムモデルでカスタム用紙情報の設定に失敗した場合は以降の処理を行わない
		if (this.isCustomModel() && !setCustomPaperInfo()) {
			// A failure in custom-model setup is reported as 6, before any image work starts.
			return 6;
		}

		try {
			// createRGBFile writes the pixels to the intermediate file and recycles the bitmap; a
			// write failure returns 3.
			if (createRGBFile(mBitmap, prnData) == false) return 3;

			int bitmapWidth = mBitmap.getWidth();
			int bitmapHeight = mBitmap.getHeight();

			// 用紙サイズ取得(PaperSizeでのサイズ)
			Paper mPaper = new Paper();
			int mPaperWidth = mPaper.getWidth(Parameter.mPaperSize);
			int mPaperHeight = mPaper.getHeight(Parameter.mPaperSize);

			boolean landScape;
			if (Parameter.mOrientation == PrinterInfo.Orientation.LANDSCAPE)
				landScape = true;
			else
				landScape = false;

			int width, height;

			// 縮小率を取得
			double reductionRate = prnData.getScale(bitmapWidth, bitmapHeight,
					mPaperWidth, mPaperHeight);

			// 縮小率により、リサイズ後のイメージサイズを取得
			if (reductionRate == 1) {
				// A rate of exactly 1 keeps the bitmap size and skips rounding.
				width = bitmapWidth;
				height = bitmapHeight;
			} else {
				// Scaled sizes round to nearest: a 333x200 bitmap at rate 0.5 gives
				// (int)(166.5+.5)=167 by (int)(100+.5)=100.
				width = (int) (bitmapWidth * reductionRate + .5);
				height = (int) (bitmapHeight * reductionRate + .5);
			}

			// 1bitビットマップデータ を作成
			byte[] oneBitBitmapData = this.createOneBitBitmap(bitmapWidth, bitmapHeight, setDithering, landScape,
					reductionRate, width, height);
			// A null one-bit bitmap maps to code 4.
			if (oneBitBitmapData == null) return 4;

			// ラスターデータに変換
			if(landScape) {
				// In landscape the width and height passed to createRasterData are exchanged. A
				// null raster, such as from a failed margin check in the PocketJet subclass,
				// returns 2.
				int tmp;
				tmp = width;
				width = height;
				height = tmp;
			}
			prnData.buffer = this.createRasterData(oneBitBitmapData, width, height);
			if (prnData.buffer == null) return 2;

		} catch (OutOfMemoryError e) {
			// Memory exhaustion anywhere in the conversion is reported as 1 instead of
			// propagating.
			return 1;
		}

		return 0;
	}

	/**
	 * PDF FILEからラスターデータを作成します。
	 * @param printData PrintDataクラスのインスタンス
	 * @param PDFPath PDFファイルのフルパス
	 * @param byteFilePath 画像出力先フルパス
	 * @param setDithering ディザリングの設定値
	 * @param pageNum 印刷するページ番号
	 */
	protected int createPrnDataFromPDF(PrintData printData, String PDFPath, String byteFilePath, int setDithering, int pageNum)
	{
		// Uses the same custom-paper gate as the image path, returning 6 on failure.
		if(this.isCustomModel()){
			if(!setCustomPaperInfo()){
				return 6;
			}
		}
		try {
			// A zero from CanPrint or from GetPageCount stops with code 5 before any rendering.
			int mPDFCanPrint = AndrJFPDFEMB.CanPrint(PDFPath);
			if(mPDFCanPrint == 0){
				return 5;
			}

			int mPDFTotalPageCount = AndrJFPDFEMB.GetPageCount(PDFPath);
			if(mPDFTotalPageCount == 0){
				return 5;
			}

			//用紙サイズ設定
			Paper mPaper = new Paper();
			int mPaperWidth = mPaper.getWidth(Parameter.mPaperSize);
			int mPaperHeight = mPaper.getHeight(Parameter.mPaperSize);

			//高さが無い場合はPDFサイズから高さを算出する
			if(mPaperHeight == 0){
				// When the paper size has no fixed height, the height comes from the page aspect
				// ratio: paper width 576 and a 612x792 page give (int)(576*792/612.0)=745. pageNum
				// is 1-based here and is passed to the PDF library 0-based.
				PDFSize mPDFSize = new PDFSize();
				mPDFSize = getPDFSize( PDFPath, (pageNum - 1) );
				// A zero dimension, which getPDFSize also returns on any load failure, ends with
				// code 1.
				if(mPDFSize.height == 0 || mPDFSize.width == 0)return 1;

				mPaperHeight = (int)(mPaperWidth * ((double)mPDFSize.height / (double)mPDFSize.width));
			}

			//PDF読み込み
			if(AndrJFPDFEMB.makeImage( PDFPath, (pageNum - 1), mPaperWidth, mPaperHeight, byteFilePath) !=0) return 1;

			boolean landScape;
			if(Parameter.mOrientation == PrinterInfo.Orientation.LANDSCAPE)landScape = true;
			else landScape = false;

			int width, height;
			// The page is rendered directly at paper size, so the one-bit bitmap is built with
			// equal source and target sizes and a fixed rate of 1.
			width = mPaperWidth;
			height = mPaperHeight;

			//reductionRateは1固定
			double reductionRate = 1;

			//1bit Bitmapデータを作成
			byte[] oneBitBitmapData = this.createOneBitBitmap(mPaperWidth, mPaperHeight, setDithering, landScape, reductionRate, width, height);
			if(oneBitBitmapData == null) return 4;

			//ラスターデータに変換
			if(landScape) {
				int tmp;
				tmp = width;
				width = height;
				height = tmp;
			}
			printData.buffer = this.createRasterData(oneBitBitmapData, width, height);
			if(printData.buffer == null) return 2;

		} catch (OutOfMemoryError e) {
			return 1;
		}

		return 0;
	}

	/**
	 * イメージをRGBデータとしてファイルに出力します。
	 * @param mBitmap Bitmapフォーマットのイメージ
	 * @param printData PrintDataクラスのインスタンス
	 */
	protected boolean createRGBFile(Bitmap mBitmap, PrintData printData)
	{
		// The bitmap is recycled whatever the write result; System.gc() is only a request to
		// reclaim memory.
		boolean bRet = PrintData.byteFileWriteRGB(mBitmap, mBitmap.getWidth(), mBitmap.getHeight());
		mBitmap.recycle();
		System.gc();
		return bRet;
	}

	/**
	 * RJ-4030/RJ-4040のカスタムデータを取得します。
	 * @return 取得に成功した場合はtrue、失敗した場合はfalse
	 */
	protected boolean getCustomPaperInfo()
	{
		boolean bRet = true;

		try {
			// Reads the custom file from a fixed folder in external storage, skips its first 16
			// bytes and keeps the rest in mCustomInfo. Any exception, including a missing file or
			// one shorter than 16 bytes (negative array size), yields false.
			String strPath = Environment.getExternalStorageDirectory().toString() ;
			strPath = strPath + "/com.obvovan.ptouch.sdk";
			String strName = strPath + "/CustomizePaper_RJ.bin";

			FileInputStream fileInputStream = new FileInputStream(strName);
			try {
				int infoDataSize = fileInputStream.available();
				byte[] infoData = new byte[infoDataSize];
				mCustomInfo = new byte[infoDataSize - 16];

				// Bytes are read one at a time, up to the count available() reported after
				// opening.
				for(int i = 0; i < infoDataSize; i++){
					infoData[i] = (byte)fileInputStream.read();
				}
				System.arraycopy(infoData, 16, mCustomInfo, 0, mCustomInfo.length);
			} finally {
				fileInputStream.close();
			}

		} catch (Exception e) {
			bRet = false;
		}

		return bRet;
	}

	/**
	 * カスタム用紙の各種サイズを設定します。
	 * @return 設定に成功した場合はtrue、失敗した場合はfalse
	 */
	protected boolean setCustomPaperInfo()
	{
		int customPaperWidth = 0;
		int customPaperHeight = 0;

		// Only RJ_4030, RJ_4040 and the five PJ models are handled; any other printer returns
		// false.
		switch (Parameter.mPrinter) {
			case RJ_4030:
			case RJ_4040:
				if (!this.getCustomPaperInfo())return false;

				// Sizes are little-endian 16-bit values at offsets 13-14 and 15-16 of the data
				// after the header. For example, bytes 0x40 and 0x02 at 13 and 14 give
				// 2*256+64=576. Only the width must be positive for these models.
				customPaperWidth = ((mCustomInfo[14] & 0xff) * 256) + (mCustomInfo[13] & 0xff);
				customPaperHeight = ((mCustomInfo[16] & 0xff) * 256) + (mCustomInfo[15] & 0xff);

				if (customPaperWidth <= 0)return false;

				break;

			case PJ_560:
			case PJ_562:
			case PJ_563:
			case PJ_662:
			case PJ_663:
				Paper customPaper = new Paper();
				customPaperWidth = Parameter.customPaperWidth;
				customPaperHeight = Parameter.customPaperLength;

				// PJ sizes come from Parameter. Both must be positive, and the width may not
				// exceed the LEGAL paper width.
				if (customPaperWidth <= 0 || customPaperHeight <= 0 || customPaperWidth > customPaper.getWidth(PrinterInfo.PaperSize.LEGAL)) return false;

				break;

			default :
				return false;
		}

		// The chosen sizes are applied through setWidth and setHeight on a new Paper instance.
		Paper mCustomPaper = new Paper();
		mCustomPaper.setWidth(customPaperWidth);
		mCustomPaper.setHeight(customPaperHeight);

		return true;
	}

	/**
	 * カスタムモデルが選択されているかをチェックします。
	 * @return カスタムモデルの場合はtrue、カスタムモデルでない場合はfalse
	 */
	protected boolean isCustomModel()
	{
		boolean bRet = false;
		// RJ_4030 and RJ_4040 always count as custom, and when the paper size is not CUSTOM they
		// call setPaperSize(CUSTOM) on a new Parameter. The PJ models count as custom only when
		// CUSTOM is already selected.
		switch (Parameter.mPrinter) {
			case RJ_4030:
			case RJ_4040:
				bRet = true;
				if (Parameter.mPaperSize != PrinterInfo.PaperSize.CUSTOM) {
					Parameter p = new Parameter();
					p.setPaperSize(PrinterInfo.PaperSize.CUSTOM);
				}
				break;

			case PJ_560:
			case PJ_562:
			case PJ_563:
			case PJ_662:
			case PJ_663:
				bRet = true;
				if (Parameter.mPaperSize != PrinterInfo.PaperSize.CUSTOM) {
					bRet = false;
				}
				break;

			default :
				break;
		}

		return bRet;
	}

	/*
	* PDFファイルのサイズ取得
	*/
	public class PDFSize{
		/**
		 * Page width and height from the PDF library; both stay 0 when getPDFSize fails.
		 */
		public int width = 0;
		public int height = 0;
	}

	protected PDFSize getPDFSize(String PDFPath, int pageNum)
	{
		PDFSize result = new PDFSize();

		// An empty path or a negative page index returns the zero size without calling the
		// library.
		if(PDFPath.length() == 0  || pageNum <0)return result;

		// Each call initialises the library with a 16 MB working buffer. Every path past
		// initialisation releases the page, document and library it opened, in reverse order.
		int mem = 1024 * 1024 * 16;	//メモリ確保サイズ 16MBで指定

		if(AndrJFPDFEMB.InitJFPDFEMBLib(mem) != 0)return result;

		int errcode = AndrJFPDFEMB.StartLoadDocument(PDFPath, null);
		if (errcode != 0) {
			AndrJFPDFEMB.DestoryJFPDFEMBLib();

			return result;
		}

		errcode = AndrJFPDFEMB.LoadPage(pageNum);
		if(errcode != 0) {
			AndrJFPDFEMB.CloseDocument();
			AndrJFPDFEMB.DestoryJFPDFEMBLib();

			return result;
		}

		result.width = AndrJFPDFEMB.GetPageSizeW();
		result.height = AndrJFPDFEMB.GetPageSizeH();

		AndrJFPDFEMB.ClosePage();
		AndrJFPDFEMB.CloseDocument();
		AndrJFPDFEMB.DestoryJFPDFEMBLib();

		return result;
	}
}
