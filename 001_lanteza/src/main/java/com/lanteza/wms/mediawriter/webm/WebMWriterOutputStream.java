/*
 * Bytes are appended through write and may be patched later through writeAt. This lets a master
 * element's size be filled in after its children are written.
 */
package com.lanteza.wms.mediawriter.webm;

import java.io.OutputStream;

/**
 * A growing byte buffer that WebM (EBML) elements are written into. position is the stream
 * offset of the buffer's first byte, so getPosition tells where the next byte lands in the stream.
 */
public class WebMWriterOutputStream extends OutputStream
{
	byte[] buffer = null;
	int length = 0;
	long position = 0;

	public WebMWriterOutputStream(int initSize)
	{
		// At least 16 bytes, whatever initSize is.
		buffer = new byte[Math.max(16, initSize)];
	}

	public void setPosition(long position)
	{
		this.position = position;
	}

	// bytes written so far
	public int getLength()
	{
		return length;
	}

	public void write(int b)
	{
		ensure(1);
		buffer[length++] = (byte)b;
	}

	public void write(byte[] data, int offset, int len)
	{
		ensure(len);
		System.arraycopy(data, offset, buffer, length, len);
		length += len;
	}

	// overwrites len bytes at index (from the buffer's start) with data
	public void writeAt(int index, byte[] data, int offset, int len)
	{
		// Does not grow the buffer: index plus len must lie within the bytes already written.
		System.arraycopy(data, offset, buffer, index, len);
	}

	private void ensure(int len)
	{
		if (length + len <= buffer.length)
			return;
		// Grows to double the size or to the size needed, whichever is larger; e.g. a 16-byte
		// buffer holding 14 bytes grows to 32 on a write of 5.
		byte[] n = new byte[Math.max(buffer.length * 2, length + len)];
		System.arraycopy(buffer, 0, n, 0, length);
		buffer = n;
	}

	// the written bytes: trimmed to a copy of their length, or the buffer itself
	public byte[] getBuffer(boolean trim)
	{
		// The untrimmed result is the live array and may be longer than getLength; the bytes past
		// that length are not written data.
		if (!trim)
			return buffer;
		byte[] ret = new byte[length];
		System.arraycopy(buffer, 0, ret, 0, length);
		return ret;
	}
}
