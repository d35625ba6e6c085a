/*
 * Positions seen by callers run from 0 to length(), and the backing array is used as given, not
 * copied.
 */
package com.lanteza.wms.mediareader.webm.util;

// reads WebM data out of a byte array range [start, end) with a movable position
public class WebMRandomAccessReaderBuffer
{
	byte[] data = null;
	int start = 0;
	int end = 0;
	int position = 0;

	public WebMRandomAccessReaderBuffer(byte[] data, int start, int end)
	{
		this.data = data;
		this.start = start;
		// end is capped at the array's size, so a range reaching past the array shrinks.
		this.end = Math.min(end, data.length);
		this.position = start;
	}

	// the position relative to the range's start
	public long getFilePointer()
	{
		return position - start;
	}

	public void seek(long pos)
	{
		// Clamped into the range: a negative position goes to its start, and one past its end goes
		// to its end.
		position = (int)Math.min(end, start + Math.max(0, pos));
	}

	public long length()
	{
		return end - start;
	}

	// the next byte, or -1 at the end
	public int read()
	{
		return position < end ? data[position++] & 0xff : -1;
	}

	/**
	 * Copies at most what remains. Returns -1 when nothing remains or when len is not positive.
	 */
	public int read(byte[] buf, int offset, int len)
	{
		int n = Math.min(len, end - position);
		if (n <= 0)
			return -1;
		System.arraycopy(data, position, buf, offset, n);
		position += n;
		return n;
	}
}
