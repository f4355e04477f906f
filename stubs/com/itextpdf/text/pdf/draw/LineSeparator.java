// Stand-in for iText's LineSeparator: OpenPDF's LineSeparator under the name the app imports.
package com.itextpdf.text.pdf.draw;

import com.itextpdf.text.BaseColor;

public class LineSeparator extends com.lowagie.text.pdf.draw.LineSeparator {
	public LineSeparator(float lineWidth, float percentage, BaseColor lineColor, int align, float offset) {
		super(lineWidth, percentage, lineColor, align, offset);
	}
}
