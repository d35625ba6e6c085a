/*
 * Shared public array: callers copy stuffing from it and must never write into it.
 */
package com.lanteza.wms.rtp.packetizer;

import java.util.Arrays;

// stuffing bytes (0xFF) for MPEG-2 TS adaptation fields, one packet long (ISO/IEC 13818-1 2.4.3.5)
public class RTPMPEGTSFill
{
	public static final byte[] FILL = new byte[188];

	static
	{
		Arrays.fill(FILL, (byte)0xFF);
	}
}
