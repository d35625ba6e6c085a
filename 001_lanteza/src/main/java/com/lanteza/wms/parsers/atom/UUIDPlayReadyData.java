/*
 * Holds five int header values and a byte array. Only data is public and the class has no getters,
 * so the ints can be read only through toString.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;

public class UUIDPlayReadyData
{
	private int version = 0;
	private int keyIdCount = 0;
	private int keyLength = 0;
	private int checksumType = 0;
	private int flags = 0;
	public byte[] data = null;

	public UUIDPlayReadyData(int version, int keyIdCount, int keyLength, int checksumType, int flags, byte[] data)
	{
		this.version = version;
		this.keyIdCount = keyIdCount;
		this.keyLength = keyLength;
		this.checksumType = checksumType;
		this.flags = flags;
		this.data = data;
	}

	public String toString()
	{
		// version is stored but left out of this text.
		return String.format(JSON.subSequence("", 41 + 123), keyIdCount, keyLength, checksumType, flags, DebugUtils.formatBytesShort(data));
	}
}
