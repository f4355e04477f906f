// Stand-in for iText's PdfWriter: hands the document to OpenPDF's PdfWriter.
package com.itextpdf.text.pdf;

import java.io.OutputStream;

import com.itextpdf.text.Document;

public class PdfWriter {
	public static com.lowagie.text.pdf.PdfWriter getInstance(Document document, OutputStream os) {
		return com.lowagie.text.pdf.PdfWriter.getInstance(document, os);
	}
}
