/*
 * Keeps one extended value. set masks raw to the counter width and shifts it by one period toward
 * the last value, while setAbs and setHighBits overwrite it directly.
 */
package com.lanteza.util;

/**
 * Extends a counter of a given bit width (a 32 bit RTP or 33 bit MPEG-TS timestamp) to 64 bits
 * across its rollovers: each new raw value is placed in the wrap period closest to the last one.
 */
public class RolloverLong
{
	private final int bits;
	private final long mask;
	private long value = 0;
	private boolean isSet = false;

	public RolloverLong(int bits)
	{
		this.bits = bits;
		this.mask = (1L << bits) - 1;
	}

	public long get()
	{
		return value;
	}

	public void set(long raw)
	{
		raw &= mask;
		if (!isSet)
		{
			value = (value & ~mask) | raw; // keeps high bits set before the first value
			isSet = true;
			return;
		}
		long high = value & ~mask;
		long candidate = high | raw;
		long half = 1L << (bits - 1);
		// Example, 32 bits: value 0xFFFFFFF0 and raw 0x10 give candidate 0x10, more than half a
		// period below, so 2^32 is added for 0x100000010.
		if (candidate - value > half)
			candidate -= (1L << bits);
		else if (value - candidate > half)
			candidate += (1L << bits);
		value = candidate;
	}

	/**
	 * Sets the full extended value.
	 */
	public void setAbs(long value)
	{
		this.value = value;
		this.isSet = true;
	}

	/**
	 * Replaces the bits above the counter's width with those of highBits, keeping the low bits.
	 */
	public void setHighBits(long highBits)
	{
		// Leaves isSet unchanged.
		this.value = (highBits & ~mask) | (value & mask);
	}
}
