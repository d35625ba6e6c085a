/*
 * Holds a version and raw bytes. toString needs non-null data and puts the short byte dump on one
 * line.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;

public class SdtpData
{
	public SdtpData(int version, byte[] data)
	{
		this.version = version;
		this.data = data;
	}

	public int version = -1;
	public byte[] data;

	public String toString()
	{
		return String.format(JSON.subSequence("", 27 + 29), version, data.length, DebugUtils.formatBytesShort(data)
				.replaceAll("\n", ""));
	}
}
