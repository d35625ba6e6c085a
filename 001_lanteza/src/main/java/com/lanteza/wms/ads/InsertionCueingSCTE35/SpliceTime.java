/*
 * Reads one byte and, only when its top bit is set, four more; bit 0 of the first byte becomes bit
 * 32 of ptsTime, which otherwise stays -1.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import java.nio.ByteBuffer;

// splice_time() of SCTE 35: a flag and, when set, a 33 bit PTS in 90 kHz ticks
public class SpliceTime
{
	public boolean timeSpecified = false;
	public long ptsTime = -1;

	public SpliceTime(ByteBuffer byteBuffer)
	{
		int b = byteBuffer.get() & 0xFF;
		timeSpecified = (b & 0x80) == 0x80;
		if (timeSpecified)
			ptsTime = ((long)(b & 0x01) << 32) | (byteBuffer.getInt() & 0xFFFFFFFFL);
	}

	@Override
	public String toString()
	{
		return timeSpecified ? Long.toString(ptsTime) : "-";
	}
}
