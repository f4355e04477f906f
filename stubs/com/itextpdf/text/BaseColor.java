// Stand-in for iText's BaseColor: a java.awt.Color, which OpenPDF takes.
package com.itextpdf.text;

import java.awt.Color;

public class BaseColor extends Color {
	public static final BaseColor BLACK = new BaseColor(0, 0, 0);

	private BaseColor(int red, int green, int blue) {
		super(red, green, blue);
	}
}
