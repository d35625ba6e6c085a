/*
 * Collects bytes in a growing array that is only written forward. getFilePointer gives the current
 * position, so a caller can note where a box starts, write the whole box, then call writeAtomSize
 * to fill in that box's 4-byte length. toArray copies out exactly the bytes written so far.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

// growing in-memory output for the boxes of an F4F bootstrap (abst): written in order, box sizes patched afterwards
public class SanJoseRandomAccessBuffer
{
	private byte[] buffer = null;
	private int pos = 0;

	public SanJoseRandomAccessBuffer(int initialSize)
	{
		// The floor of 16 bytes means a zero or negative initialSize still gives an array that
		// doubling can grow.
		buffer = new byte[Math.max(initialSize, 16)];
	}

	private final void ensure(int len)
	{
		if (pos + len > buffer.length)
		{
			// The new array is twice the old size or exactly what the write needs, whichever is
			// larger: with 16 bytes, pos 10 and a 40-byte write, it becomes 50.
			byte[] newBuffer = new byte[Math.max(buffer.length * 2, pos + len)];
			System.arraycopy(buffer, 0, newBuffer, 0, pos);
			buffer = newBuffer;
		}
	}

	public long getFilePointer()
	{
		return pos;
	}

	public void write(int b)
	{
		ensure(1);
		buffer[pos++] = (byte)b;
	}

	public void write(byte[] b)
	{
		write(b, 0, b.length);
	}

	public void write(byte[] b, int off, int len)
	{
		ensure(len);
		System.arraycopy(b, off, buffer, pos, len);
		pos += len;
	}

	// the box that starts at atomStart ends here: its first four bytes get its size (big-endian)
	public void writeAtomSize(long atomStart)
	{
		// The size runs from atomStart to the current position, so four bytes must already be
		// reserved at atomStart and the whole box written first; a 24-byte box gets 00 00 00 18.
		int start = (int)atomStart;
		int size = pos - start;
		buffer[start] = (byte)((size >> 24) & 0xff);
		buffer[start + 1] = (byte)((size >> 16) & 0xff);
		buffer[start + 2] = (byte)((size >> 8) & 0xff);
		buffer[start + 3] = (byte)(size & 0xff);
	}

	// no more writes: the buffer shrinks to what was written
	public void close()
	{
		if (buffer.length != pos)
			buffer = toArray();
	}

	public byte[] toArray()
	{
		byte[] result = new byte[pos];
		System.arraycopy(buffer, 0, result, 0, pos);
		return result;
	}
}
