// Stand-in for iText's Paragraph: OpenPDF's Paragraph under the name the app imports.
package com.itextpdf.text;

public class Paragraph extends com.lowagie.text.Paragraph {
	public Paragraph(String string) {
		super(string);
	}

	public Paragraph(float leading) {
		super(leading);
	}
}
