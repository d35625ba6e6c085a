/*
 * Declares a settable view of a byte range; offset and length index into the returned buffer.
 */
package com.lanteza.util;

/**
 * A slice (buffer, offset, length) of a byte array holding part of a packet.
 */
public interface IPacketFragment
{
	public byte[] getBuffer();

	public void setBuffer(byte[] buffer);

	public int getOffset();

	public void setOffset(int offset);

	public int getLen();

	public void setLen(int len);
}
