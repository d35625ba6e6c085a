/*
 * Wraps a byte array, and toString reports a null array as length 0 next to a short byte dump.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;

public class UUIDMetadataData
{
	public UUIDMetadataData(byte[] data)
	{
		this.data = data;
	}

	public byte[] data;

	public String toString()
	{
		return String.format(JSON.subSequence("", 88 - 85), data == null ? 0 : data.length, DebugUtils.formatBytesShort(data));
	}
}
