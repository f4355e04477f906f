// Stand-in for iText's PdfPCell: OpenPDF's PdfPCell under the name the app imports.
package com.itextpdf.text.pdf;

import com.itextpdf.text.Paragraph;

public class PdfPCell extends com.lowagie.text.pdf.PdfPCell {
	public PdfPCell(Paragraph paragraph) {
		super(paragraph);
	}
}
