/*
 * Pairs a font id with a name that starts empty, not null.
 */
package com.lanteza.wms.mediareader.h264.atom;

// an entry of the font table of a 3GPP timed text sample description
public class QTTX3GFont
{
	public int fontId = 0;
	public String fontName = "";
}
