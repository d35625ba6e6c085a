/*
 * putInt writes the low bits of value starting at the current bit, overwriting rather than OR-ing,
 * and pos carries over between calls; putInt(3, 5) at bit 0 makes byte 0 begin with 101.
 */
package com.lanteza.util;

/**
 * Writes values bit by bit, most significant bit first, into a byte array.
 */
public class BitWriter
{
	private final byte[] data;
	private int pos = 0;

	public BitWriter(byte[] data)
	{
		this.data = data;
	}

	public void putInt(int bits, int value)
	{
		for (int i = bits - 1; i >= 0; i--)
		{
			int index = pos >> 3;
			int mask = 0x80 >> (pos & 7);
			if (((value >> i) & 1) != 0)
				data[index] |= mask;
			else
				data[index] &= ~mask;
			pos++;
		}
	}
}
