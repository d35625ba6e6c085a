/*
 * peekInt rebuilds the cache on every call, starting from the byte that holds pos. getInt is
 * peekInt plus advancing pos, and bytes at or past the end byte read as 0.
 */
package com.lanteza.util;

/**
 * Bit reader that takes up to 32 bits at a time through a 64 bit cache instead of bit by bit.
 */
public class BitReaderFast implements IBitReader
{
	private final byte[] data;
	private final long end;
	private long pos;

	public BitReaderFast(byte[] data, int offset, int len)
	{
		this.data = data;
		this.pos = (long)offset * 8;
		this.end = ((long)offset + len) * 8;
	}

	public int peekInt(int bits)
	{
		if (bits <= 0)
			return 0;
		long cache = 0;
		int index = (int)(pos >> 3);
		for (int i = 0; i < 5; i++, index++)
			cache = (cache << 8) | (index < (end >> 3) ? (data[index] & 0xff) : 0);
		// Five bytes give 40 bits, enough for 32 bits after any bit offset: offset 3 with 5 bits
		// shifts right by 32.
		int shift = 40 - (int)(pos & 7) - bits;
		return (int)((cache >>> shift) & ((1L << bits) - 1));
	}

	public int getInt(int bits)
	{
		int value = peekInt(bits);
		pos += bits;
		return value;
	}

	public void skip(int bits)
	{
		pos += bits;
	}

	public int remaining()
	{
		return (int)Math.max(0, end - pos);
	}
}
