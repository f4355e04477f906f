// Stand-in for iText's Element: OpenPDF's alignment constants under the name the app imports.
package com.itextpdf.text;

public interface Element extends com.lowagie.text.Element {
}
