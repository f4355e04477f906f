// Stand-in for iText's Rectangle: OpenPDF's border constants under the name the app imports.
package com.itextpdf.text;

public class Rectangle extends com.lowagie.text.Rectangle {
	private Rectangle() {
		super(0, 0);
	}
}
