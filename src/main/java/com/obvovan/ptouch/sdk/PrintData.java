package com.obvovan.ptouch.sdk;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Print data for a job, and the image file steps before it: an image is kept in the file at
 * Printer.byteFilePath as 3 bytes (R, G, B) a pixel, row by row, and turned from there into a
 * one-bit image: rows of (width + 7) / 8 bytes, the leftmost pixel in the top bit, 1 = black.
 */
class PrintData {
	public byte[] buffer = new byte[0];

	// 4 x 4 threshold map of the pattern dither.
	private static final int[] BAYER = {0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5};

	/*
	 * Reads the file's first data.length bytes into data; returns how many there were.
	 */
	private static int readFully(String path, byte[] data) throws IOException {
		FileInputStream in = new FileInputStream(path);
		int total = 0;
		int n;
		try {
			while (total < data.length && (n = in.read(data, total, data.length - total)) > 0) {
				total += n;
			}
		} finally {
			in.close();
		}
		return total;
	}

	public PrintData() {
	}

	public PrintData(ArrayList<Byte> command) {
		buffer = new byte[command.size()];
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = command.get(i);
		}
	}

	/**
	 * Loads a ready-made print file into buffer; buffer stays empty when it cannot be read.
	 */
	public boolean createPrnData(String path) {
		try {
			File file = new File(path);
			byte[] data = new byte[(int) file.length()];
			if (readFully(path, data) != data.length) {
				return false;
			}
			buffer = data;
		} catch (IOException e) {
			Log.e("Brother Print SDK", "IOException is catched in createPrnData method.");
			return false;
		}
		return true;
	}

	/**
	 * Writes buffer out, in pieces of size bytes when 0 < size < buffer.length, else at once.
	 */
	public boolean flushBuffer(OutputStream out, int size) {
		try {
			if (size <= 0 || size >= buffer.length) {
				out.write(buffer);
			} else {
				for (int pos = 0; pos < buffer.length; pos += size) {
					out.write(buffer, pos, Math.min(size, buffer.length - pos));
				}
			}
			out.flush();
		} catch (IOException e) {
			Log.e("Brother Print SDK", "IOException is catched in write method.");
			return false;
		}
		return true;
	}

	/**
	 * The reduction that fits an image to the paper (1 when it fits; a paper height of 0 is a roll
	 * and limits nothing).
	 */
	public double getScale(int bmpWidth, int bmpHeight, int paperWidth, int paperHeight) {
		double scale = 1;
		if (bmpWidth > paperWidth) {
			scale = (double) paperWidth / bmpWidth;
		}
		if (paperHeight > 0 && bmpHeight * scale > paperHeight) {
			scale = (double) paperHeight / bmpHeight;
		}
		return scale;
	}

	// The image is centred on the paper.
	public int getLeftMargin(int paperWidth, int imageWidth) {
		return Math.max(0, (paperWidth - imageWidth) / 2);
	}

	public int getTopMargin(int paperHeight, int imageHeight) {
		return Math.max(0, (paperHeight - imageHeight) / 2);
	}

	public boolean marginCheck(int width, int height, int leftMargin, int topMargin, int paperWidth, int paperHeight) {
		return width > 0 && height > 0 && leftMargin >= 0 && topMargin >= 0
				&& leftMargin + width <= paperWidth && topMargin + height <= paperHeight;
	}

	public static boolean byteFileWriteRGB(Bitmap bitmap, int width, int height) {
		int[] pixels = new int[width];
		try {
			OutputStream out = new BufferedOutputStream(new FileOutputStream(Printer.byteFilePath));
			try {
				for (int y = 0; y < height; y++) {
					bitmap.getPixels(pixels, 0, width, 0, y, width, 1);
					for (int x = 0; x < width; x++) {
						out.write(pixels[x] >> 16);
						out.write(pixels[x] >> 8);
						out.write(pixels[x]);
					}
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.e("Brother Print SDK", "IOException is catched in byteFileWriteRGB method.");
			return false;
		}
		return true;
	}

	/**
	 * Reads the RGB file (width x height) and makes a one-bit image of dstWidth x dstHeight, turned a
	 * quarter clockwise when landscape (then dstHeight wide). dither: 0 threshold, 1 pattern dither,
	 * 2 error diffusion. family (0 PocketJet, 1 RJ) takes the same form.
	 * @return the one-bit image, or null when the file cannot be read.
	 */
	public static byte[] makeOneBitBitmap(String path, int width, int height, int dither, int family, boolean landscape, double rate, int dstWidth, int dstHeight) {
		byte[] rgb = new byte[width * height * 3];
		try {
			if (readFully(path, rgb) != rgb.length) {
				return null;
			}
		} catch (IOException e) {
			return null;
		}

		int outWidth = landscape ? dstHeight : dstWidth;
		int outHeight = landscape ? dstWidth : dstHeight;
		// Grey levels of the scaled (and turned) image, nearest pixel.
		int[] grey = new int[outWidth * outHeight];
		for (int y = 0; y < outHeight; y++) {
			for (int x = 0; x < outWidth; x++) {
				int sx = landscape ? y : x;
				int sy = landscape ? dstHeight - 1 - x : y;
				int p = (((int) ((long) sy * height / dstHeight)) * width + (int) ((long) sx * width / dstWidth)) * 3;
				grey[y * outWidth + x] = ((rgb[p] & 0xff) * 299 + (rgb[p + 1] & 0xff) * 587 + (rgb[p + 2] & 0xff) * 114) / 1000;
			}
		}

		int rowBytes = (outWidth + 7) / 8;
		byte[] bits = new byte[rowBytes * outHeight];
		for (int y = 0; y < outHeight; y++) {
			for (int x = 0; x < outWidth; x++) {
				int g = grey[y * outWidth + x];
				boolean black;
				if (dither == 1) {
					black = g * 16 / 256 <= BAYER[(y % 4) * 4 + x % 4] && g < 255;
				} else {
					black = g < 128;
				}
				if (dither == 2) {
					// Floyd-Steinberg: the rounding error goes on to the pixels not yet done.
					int err = g - (black ? 0 : 255);
					if (x + 1 < outWidth) grey[y * outWidth + x + 1] += err * 7 / 16;
					if (y + 1 < outHeight) {
						if (x > 0) grey[(y + 1) * outWidth + x - 1] += err * 3 / 16;
						grey[(y + 1) * outWidth + x] += err * 5 / 16;
						if (x + 1 < outWidth) grey[(y + 1) * outWidth + x + 1] += err / 16;
					}
				}
				if (black) {
					bits[y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
				}
			}
		}
		return bits;
	}
}
