// Stand-in for iText's PdfPTable: OpenPDF's PdfPTable under the name the app imports.
package com.itextpdf.text.pdf;

public class PdfPTable extends com.lowagie.text.pdf.PdfPTable {
	public PdfPTable(int numColumns) {
		super(numColumns);
	}
}
