// Stand-in for the embedded PDF renderer: the calls PrinterModel makes, rendered with PDFBox.
package com.Foxit.AndJFPDFEMB;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

public class AndrJFPDFEMB {
	private static PDDocument document;
	private static PDRectangle page;

	/** 1 when the file is a PDF that may be printed, else 0. */
	public static int CanPrint(String path) {
		try (PDDocument doc = Loader.loadPDF(new File(path))) {
			return doc.getCurrentAccessPermission().canPrint() ? 1 : 0;
		} catch (IOException e) {
			return 0;
		}
	}

	/** The number of pages, 0 when the file cannot be read. */
	public static int GetPageCount(String path) {
		try (PDDocument doc = Loader.loadPDF(new File(path))) {
			return doc.getNumberOfPages();
		} catch (IOException e) {
			return 0;
		}
	}

	/**
	 * Renders page (0-based) to width x height pixels and writes them to outPath as 3 bytes (R, G, B)
	 * a pixel, row by row. 0 on success.
	 */
	public static int makeImage(String path, int pageIndex, int width, int height, String outPath) {
		try (PDDocument doc = Loader.loadPDF(new File(path))) {
			PDRectangle box = doc.getPage(pageIndex).getCropBox();
			// The whole page, as large as fits and centred on white.
			float scale = Math.min(width / box.getWidth(), height / box.getHeight());
			BufferedImage rendered = new PDFRenderer(doc).renderImage(pageIndex, scale, ImageType.RGB);
			int w = Math.min(width, Math.round(box.getWidth() * scale));
			int h = Math.min(height, Math.round(box.getHeight() * scale));
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, width, height);
			g.drawImage(rendered, (width - w) / 2, (height - h) / 2, w, h, null);
			g.dispose();

			int[] row = new int[width];
			try (OutputStream out = new BufferedOutputStream(new FileOutputStream(outPath))) {
				for (int y = 0; y < height; y++) {
					image.getRGB(0, y, width, 1, row, 0, width);
					for (int x = 0; x < width; x++) {
						out.write(row[x] >> 16);
						out.write(row[x] >> 8);
						out.write(row[x]);
					}
				}
			}
			return 0;
		} catch (IOException | IndexOutOfBoundsException e) {
			return 1;
		}
	}

	public static int InitJFPDFEMBLib(int memorySize) {
		return 0;
	}

	public static int StartLoadDocument(String path, String password) {
		try {
			document = Loader.loadPDF(new File(path));
			return 0;
		} catch (IOException e) {
			return 1;
		}
	}

	public static int LoadPage(int pageIndex) {
		if (document == null || pageIndex < 0 || pageIndex >= document.getNumberOfPages()) {
			return 1;
		}
		page = document.getPage(pageIndex).getCropBox();
		return 0;
	}

	/** Page size in points. */
	public static int GetPageSizeW() {
		return (int) page.getWidth();
	}

	public static int GetPageSizeH() {
		return (int) page.getHeight();
	}

	public static void ClosePage() {
		page = null;
	}

	public static void CloseDocument() {
		try {
			document.close();
		} catch (IOException e) {
		}
		document = null;
	}

	public static void DestoryJFPDFEMBLib() {
	}
}
