/*
 * Unpacks a template archive and streams one template's body to the printer in allowance-limited
 * blocks. fileCheck and unzipFile validate and extract the archive, recording extracted paths in
 * pd3FileList, and getTemplateData splits one file into header and body. The command methods write
 * fixed escape sequences, and sendTemplate writes body chunks sized by the last status reply. The
 * stored reply, the header, the body and the counters writePos and sendSize are shared state.
 * setStatusData must therefore precede any check, getTemplateData must precede both send methods,
 * and initParam restarts a transfer.
 */
package com.obvovan.ptouch.sdk;

import android.util.Log;

import com.obvovan.ptouch.sdk.PrinterInfo.ErrorCode;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

// テンプレートデータクラス
public class Template {
	/**
	 * FILE_HEADER_SIZE_RJ is used when file bytes 2 and 3 are 0x37 then 0x31 or 0x32, the pairs
	 * RjStatus expects at status bytes 3 and 4.
	 */
	public static final int FILE_HEADER_SIZE = 0x40;
	public static final int FILE_HEADER_SIZE_RJ = 0x80;
	public static final int WRITE_BLOCK_SIZE = 200;

	private ErrorCode mError;
	private byte[] mStatus;

	/**
	 * writePos and sendSize advance together across sendTemplate calls and are reset only by
	 * initParam.
	 */
	int writePos;
	int sendSize;
	int dataSize;
	private int fileHeaderSize;

	byte[] templateData;
	byte[] templateHeader;

	ArrayList<String> pd3FileList;

	public Template(){
		initParam();
		mError = ErrorCode.ERROR_NONE;
		mStatus = new byte[32];
		pd3FileList = new ArrayList<String>();
	}

	public void initParam() {
		writePos = 0;
		sendSize = 0;
	}

	public ErrorCode getError() {
		return mError;
	}

	public void setStatusData(byte[] status) {
		Arrays.fill(mStatus,(byte) 0);
		System.arraycopy(status, 0, mStatus, 0, 32);
	}

	// ファイル状況要求コマンド
	public boolean fileStatusCmd(OutputStream _dout) {
		boolean bRet = true;
		byte[] command = { 0x1B, 0x69, (byte) 0x46, 0x53 };	//ファイルの状況要求 [ESC i FS]

		try {
			_dout.write(command, 0, command.length);
			_dout.flush();
		} catch (IOException e) {
			bRet = false;
		}
		return bRet;
	}

	// イニシャルダウンロードコマンド
	public boolean initCmd(OutputStream _dout) {
		boolean bRet = true;
		byte[] command = { 0x1B, 0x69, (byte) 0x46, 0x49 };	//イニシャルダウンロード [ESC i FI]

		try {
			_dout.write(command, 0, command.length);
			_dout.flush();
		} catch (IOException e) {
			bRet = false;
		}
		return bRet;
	}

	// ダウンロード開始コマンド
	public boolean downloadCmd(OutputStream _dout) {
		boolean bRet = true;
		byte[] command = { 0x1B, 0x69, (byte) 0x46, 0x44 };	//ダウンロード開始 [ESC i FD]

		try {
			_dout.write(command, 0, command.length);
			_dout.flush();
		} catch (IOException e) {
			bRet = false;
		}
		return bRet;
	}

	//RJプリンタへのバージョン情報要求コマンド
	public boolean versionCmd(OutputStream _dout) {
		boolean bRet = false;
		byte[] command ={0x1b,0x69,0x61,0x01,0x1b,0x69,0x58,0x53};

		try {
			// モデル情報のチェック
			if( mStatus[3] != 0x32 || mStatus[4] != 0x34 ) return bRet;

			_dout.write(command, 0, command.length);
			_dout.flush();
			bRet = true;
		} catch (IOException e) {
		}

		return bRet;
	}

	// テンプレートデータのヘッダ送信
	public boolean sendTemplateHeader(OutputStream _dout) {
		boolean bRet = true;

		try {
			// ダウンロード開始コマンド
			downloadCmd(_dout);

			// ヘッダ送信
			_dout.write(templateHeader,0,fileHeaderSize);
			_dout.flush();
		} catch (IOException e) {
			bRet = false;
		}
		return bRet;
	}

	/*
	 * 整数値の下位1byteのみを4byteのバイト配列の先頭に格納する
	 */
	private byte[] intToByteArray(int data) {
		// Only the low byte is kept and the other three stay zero, enough for every length
		// sendTemplate passes, since a block never exceeds 200.
		byte[] b = new byte[4];
		b[0] = (byte) (data & 0xff);
		return b;
	}

	/*
	 * 4byteのバイト列を整数値に変換 (Byte4ToInteger)
	 */
	private int byteArrayToInt() {
		int data = 0;
		byte[] b = new byte[4];
		// Reads status bytes 24 to 27 as a little-endian value, so 0x90, 0x01, 0x00, 0x00 gives
		// 0x0190 = 400.
		b[0] = mStatus[27];
		b[1] = mStatus[26];
		b[2] = mStatus[25];
		b[3] = mStatus[24];
		data = (data | (b[0] & 0xff)) << 8;
		data = (data | (b[1] & 0xff)) << 8;
		data = (data | (b[2] & 0xff)) << 8;
		data = (data | (b[3] & 0xff));
		return data;
	}

	public boolean checkTrans() {
		if (mStatus[18] != 0x01) {
			mError = ErrorCode.ERROR_COMMUNICATION_ERROR;
			return false;
		}
		return true;
	}

	public boolean versionCheck(){
		byte[] buf = new byte[4];

		try {
			// When byte 21 is 0x41 no version is checked. Otherwise bytes 27 to 30 are parsed as a
			// number, so "1.07" passes and "1.06" fails.
			if(mStatus[21] == 0x41){
			}else{
				// Firm VER:
				System.arraycopy(mStatus,27,buf,0,buf.length);
				String strVer = new String(buf,"UTF-8");
				if( Double.parseDouble(strVer) <= 1.06){
					mError = ErrorCode.ERROR_TEMPLATE_NOT_TRANS_MODEL;
					return false;
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return true;
	}

	// テンプレートデータ送信
	public boolean sendTemplate(OutputStream _dout){
		boolean bRet = true;

		try {
			// The allowance is capped at what remains of the body. With 400 allowed and 1000
			// remaining, two 200-byte blocks go out, and a new status reply and call are needed
			// for the rest.
			int iSendNativeSize = byteArrayToInt(); //プリンタ側で受信可能なサイズ
			int iWriteByteMax;
			byte[] byteWriteByte;

			// 残りのデータサイズを超えないようにする
			if(iSendNativeSize > dataSize - sendSize) iSendNativeSize = dataSize - sendSize;

			while(iSendNativeSize > 0) {
				iWriteByteMax = iSendNativeSize;
				if(iWriteByteMax > WRITE_BLOCK_SIZE)  //1回の最大書込みサイズ
					iWriteByteMax = WRITE_BLOCK_SIZE;

				//送信サイズ
				byteWriteByte = intToByteArray(iWriteByteMax);

				// Each block is a 4-byte length prefix followed by that many body bytes, so a
				// final 250 bytes go out as 200 then 50.
				_dout.write(byteWriteByte,0, 4);
				_dout.write(templateData,writePos,iWriteByteMax);

				iSendNativeSize -= iWriteByteMax;
				writePos += iWriteByteMax;
				sendSize += iWriteByteMax;
			}
		} catch (IOException e) {
			bRet = false;
		} catch (Exception e) {
			bRet = false;
		}
		System.gc();
		return bRet;
	}

	// モデルチェック
	private boolean modelCheck() {
		// Needs a stored status reply, because header bytes 2 and 3 are compared with status bytes
		// 3 and 4.
		if (templateHeader[2] == mStatus[3] && templateHeader[3] == mStatus[4]) {
			return true;
		}
		return false;
	}

	// テンプレートデータ取得
	public boolean getTemplateData(String filePath) {
		boolean bRet = true;
		try {
			FileInputStream fileInputStream = new FileInputStream(filePath);
			byte[] templateBuff = new byte[fileInputStream.available()];
			for (int i = 0; i < templateBuff.length;i++) {
				templateBuff[i] = (byte) fileInputStream.read();
			}
			fileInputStream.close();
			if( ( (templateBuff[2] == 0x37) &&
					((templateBuff[3] == 0x31) || (templateBuff[3] == 0x32))) ){
				fileHeaderSize = FILE_HEADER_SIZE_RJ;
			}
			else{
				fileHeaderSize = FILE_HEADER_SIZE;
			}

			templateHeader = new byte[fileHeaderSize];
			dataSize = templateBuff.length - fileHeaderSize;
			templateData = new byte[dataSize];

			System.arraycopy(templateBuff, 0, templateHeader, 0, fileHeaderSize);
			System.arraycopy(templateBuff, fileHeaderSize, templateData, 0,templateData.length);

			// On a model mismatch the header and body stay loaded, but false is returned.
			if (!modelCheck()) {
				mError = ErrorCode.ERROR_TEMPLATE_FILE_NOT_MATCH_MODEL;
				return false;
			}

		} catch (FileNotFoundException e) {
			bRet = false;
		} catch (IOException e) {
			bRet = false;
		}
		return bRet;
	}

	// ファイルの存在及び拡張子のチェック
	public boolean fileCheck(String filePath) {
		boolean bRet = false;

		File checkFile = new File(filePath);
		if ( checkFile.exists() ) {
			// Only the last three characters are compared, case-insensitively, so "label.PDZ" is
			// accepted.
			if (filePath.substring(filePath.length()-3).equalsIgnoreCase("pdz")) {
				bRet = true;
			} else {
				mError = ErrorCode.ERROR_FILE_NOT_SUPPORTED;
			}
		}else {
			mError = ErrorCode.ERROR_FILE_NOT_FOUND;
		}

		return bRet;
	}

	public boolean unzipFile(String filePath) {
		boolean bRet;
		pd3FileList.clear();
		bRet = true;
		try{
			//クラスの作成
			ZipInputStream in = new ZipInputStream(
					new BufferedInputStream(
							new FileInputStream(filePath)));
			try {
				ZipEntry entry;
				// Entries are written under the directory part of filePath with its first
				// character dropped; an empty result makes the current directory the base.
				String filePathName = filePath.substring(1, filePath.lastIndexOf("/", filePath.length()) + 1);
				File baseDir = new File(filePathName.length() == 0 ? "." : filePathName);

				//ZIPが空になるまで
				while((entry = in.getNextEntry()) != null){
					//出力ファイル名
					String outFileName = filePathName + entry.getName();
					// An entry resolving outside the base aborts extraction as
					// ERROR_FILE_NOT_SUPPORTED; files already written stay on disk and in
					// pd3FileList.
					if (!isInsideDirectory(baseDir, new File(outFileName))) {
						throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
					}
					BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(outFileName));
					try {
						//１ファイルの解凍
						int c;
						while((c = in.read()) != -1) {
							fos.write(c);
						}

						in.closeEntry();
					} finally {
						fos.close();
					}

					pd3FileList.add(outFileName);
				}
			} finally {
				//ZIPファイルを閉じる
				in.close();
			}
		} catch(FileNotFoundException e) {
			bRet = false;
		} catch(IOException e) {
			bRet = false;
		}
		if(!bRet) mError = ErrorCode.ERROR_FILE_NOT_SUPPORTED;
		return bRet;
	}

	// 出力先が展開先フォルダ内にあるかのチェック
	private static boolean isInsideDirectory(File baseDir, File target) throws IOException {
		String base = baseDir.getCanonicalPath();
		// The trailing separator stops a sibling such as /data/tpl2 from matching a base of
		// /data/tpl.
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return target.getCanonicalPath().startsWith(base);
	}

	// 指定時間待機
	public void wait(int millisec){
		try {
			// An interrupt ends the wait early and is only logged.
			Thread.sleep(millisec);
		} catch (InterruptedException e) {
			Log.e("Brother Print SDK","InterruptedException is catched in wait method.");
		}
	}
}
