/*
 * Holds one attribute and writes it into a caller's buffer; a null value becomes empty.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.BufferUtils;

// one STUN attribute: type, length, value padded to 4 bytes (RFC 5389 15)
public class STUNMessageAttribute
{
	private int type = 0;
	private byte[] data = null;

	public STUNMessageAttribute(int type)
	{
		this(type, null);
	}

	public STUNMessageAttribute(int type, byte[] data)
	{
		this.type = type;
		this.data = data == null ? new byte[0] : data;
	}

	public int getLength()
	{
		// Example: a 5-byte value takes 4 + 8 = 12 bytes.
		return 4 + ((data.length + 3) & ~3);
	}

	public int serialize(byte[] buffer, int offset)
	{
		BufferUtils.intToByteArray(type, buffer, offset, 2);
		// The length field holds the unpadded value length. The padding bytes are not written, and
		// the returned offset skips past them.
		BufferUtils.intToByteArray(data.length, buffer, offset + 2, 2);
		System.arraycopy(data, 0, buffer, offset + 4, data.length);
		return offset + getLength();
	}
}
