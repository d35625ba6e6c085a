/*
 * Holds the fields of one message header. updateFlags packs the booleans, src and timecode into
 * flags before writing, and readFlags unpacks the two booleans after parsing. The src and long
 * timecode bits are read from flags directly.
 */
package com.lanteza.wms.protocol.wowz;

/*
 * Header of one message of the server to server protocol (protocol 4): replaces the RTMP chunk header,
 * a message is sent whole behind one header. Layout: flags(1) cid(2) type(1) size(4) timecode(4 or 8) [src(4)]
 */
public class WOWZHeader
{
	public static final int FLAG_PROTOCOL = 0x80;
	public static final int FLAG_TIMECODEABS = 0x40;
	public static final int FLAG_SRC = 0x20;
	public static final int FLAG_LONGTIMECODE = 0x10;

	public byte flags = 0;
	public boolean isProtocol = false;
	public boolean isTimecodeAbs = false;
	public int cid = 0;
	public int type = 0;
	public int size = 0;
	public long timecode = 0;
	public int src = 0;

	/**
	 * Must run after the other fields are set, because WOWZSession sizes the header from flags:
	 * src 0 drops the src field, and a timecode of 0x100000000 or a negative one selects the
	 * 8-byte form.
	 */
	public void updateFlags()
	{
		int value = 0;
		if (isProtocol)
			value |= FLAG_PROTOCOL;
		if (isTimecodeAbs)
			value |= FLAG_TIMECODEABS;
		if (src != 0)
			value |= FLAG_SRC;
		if (timecode < 0 || timecode > 0xFFFFFFFFL)
			value |= FLAG_LONGTIMECODE;
		flags = (byte)value;
	}

	public void readFlags()
	{
		isProtocol = (flags & FLAG_PROTOCOL) != 0;
		isTimecodeAbs = (flags & FLAG_TIMECODEABS) != 0;
	}
}
