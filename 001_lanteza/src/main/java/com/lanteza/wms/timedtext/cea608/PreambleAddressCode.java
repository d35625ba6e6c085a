/*
 * getPreambleAddressCode range-checks both bytes and then fills a new instance from their bits;
 * fields the code doesn't set keep their defaults, so an indent code has the first color and no
 * italics.
 */
package com.lanteza.wms.timedtext.cea608;

// a preamble address code (CEA-608 row, indent or color, underline), decoded from a command without parity
public class PreambleAddressCode
{
	private static final int[] ROW_BY_HIBYTE = {11, 1, 3, 12, 14, 5, 7, 9};
	private static final long[] COLORS = {0xFFFFFFFFL, 0xFF00FF00L, 0xFF0000FFL, 0xFF00FFFFL, 0xFFFF0000L, 0xFFFFFF00L, 0xFFFF00FFL, 0xFFFFFFFFL};

	public short channel = 0;
	public int row = 0;
	public int column = 0;
	public long color = COLORS[0];
	public boolean underline = false;
	public boolean italics = false;

	// null if the command is no preamble address code
	public static PreambleAddressCode getPreambleAddressCode(CEA608Command command)
	{
		int high = command.getHighByteNoParity();
		int low = command.getLowByteNoParity();
		if (high < 0x10 || high > 0x1F || low < 0x40 || low > 0x7F)
			return null;
		int rowIndex = high & 0x07;
		// Row index 0 accepts only low bytes 0x40 to 0x5F, and none of those has bit 0x20 set, so
		// index 0 always gives row 11.
		if (rowIndex == 0 && low >= 0x60)
			return null;

		PreambleAddressCode pac = new PreambleAddressCode();
		pac.channel = command.getCCChannel();
		// For example, high 0x11 and low 0x60: index 1 gives row 1, bit 0x20 adds one for row 2,
		// and with bit 0x10 clear attribute 0 picks the first color.
		pac.row = ROW_BY_HIBYTE[rowIndex] + ((rowIndex != 0 && (low & 0x20) != 0) ? 1 : 0);
		pac.underline = (low & 0x01) != 0;
		int attribute = (low & 0x0E) >> 1;
		if ((low & 0x10) != 0)
			pac.column = attribute * 4;
		else
		{
			pac.color = COLORS[attribute];
			pac.italics = attribute == 7;
		}
		return pac;
	}
}
