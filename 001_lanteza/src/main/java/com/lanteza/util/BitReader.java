/*
 * Position and end are absolute bit indexes into data, so offset 2 starts reading at bit 16. All
 * reads go through getBit, and peekInt saves and restores pos around getInt.
 */
package com.lanteza.util;

/**
 * Reads a byte range bit by bit, most significant bit first (codec headers: H.264/H.265 parameter sets,
 * AAC configs, MPEG headers). Counts are in bits; reading past the end yields zero bits.
 */
public class BitReader implements IBitReader
{
	protected byte[] data = null;
	protected int start = 0;
	protected long end = 0;
	protected long pos = 0;

	public BitReader(byte[] data)
	{
		this(data, 0, data.length);
	}

	public BitReader(byte[] data, int len)
	{
		this(data, 0, len);
	}

	public BitReader(byte[] data, int offset, int len)
	{
		this.data = data;
		this.start = offset;
		this.pos = (long)offset * 8;
		this.end = ((long)offset + len) * 8;
	}

	public int getBit()
	{
		if (pos >= end)
		{
			pos++;
			return 0;
		}
		// Bit pos sits in byte pos/8 at shift 7 - pos%8: for example, pos 10 reads byte 1 at shift
		// 5.
		int bit = (data[(int)(pos >> 3)] >> (7 - (int)(pos & 7))) & 1;
		pos++;
		return bit;
	}

	public long getLong(int bits)
	{
		long value = 0;
		for (int i = 0; i < bits; i++)
			value = (value << 1) | getBit();
		return value;
	}

	public int getInt(int bits)
	{
		return (int)getLong(bits);
	}

	/**
	 * A two's complement value of that many bits.
	 */
	public int getIntSigned(int bits)
	{
		long value = getLong(bits);
		// Shifting left and then arithmetic right sign-extends the value: the 4 bits 1110 (14)
		// become -2.
		return (int)((value << (64 - bits)) >> (64 - bits));
	}

	public int peekInt(int bits)
	{
		long save = pos;
		int value = getInt(bits);
		pos = save;
		return value;
	}

	public void skip()
	{
		pos++;
	}

	public void skip(int bits)
	{
		pos += bits;
	}

	public int remaining()
	{
		return (int)Math.max(0, end - pos);
	}

	public int count()
	{
		return (int)(pos - (long)start * 8);
	}

	/**
	 * Unsigned Exp-Golomb code ue(v).
	 */
	public int readExpGolomb()
	{
		int zeros = 0;
		// The loop also consumes the terminating 1, and it stops after 32 zeros or once past end.
		// Example 00101: two zeros, then the bits 01, giving 3 + 1 = 4.
		while (getBit() == 0 && zeros < 32 && pos <= end)
			zeros++;
		return (int)((1L << zeros) - 1 + getLong(zeros));
	}

	/**
	 * Signed Exp-Golomb code se(v).
	 */
	public int readExpGolombSigned()
	{
		int code = readExpGolomb();
		// Odd codes map to positive values and even codes to negative: codes 1, 2, 3, 4 give 1,
		// -1, 2, -2.
		return (code & 1) != 0 ? (code + 1) / 2 : -(code / 2);
	}
}
