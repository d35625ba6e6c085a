/*
 * Converts between ints and synchsafe byte runs of any length, most significant 7-bit group first.
 */
package com.lanteza.wms.media.mp3.model.idtags;

/*
 * ID3v2 synchsafe integers: 7 bits in each byte, the top bit always zero (ID3v2.4 6.2)
 */
public class ID3V2Utils
{
	/**
	 * Top bits are ignored: bytes 02 01 give 2 * 128 + 1 = 257.
	 */
	public static int byteArrayToIntSafeSync(byte[] data, int offset, int len)
	{
		int value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 7) | (data[offset + i] & 0x7F);
		return value;
	}

	/**
	 * Groups above 7 * len bits are dropped, so 257 in 2 bytes is written as 02 01.
	 */
	public static void intToByteArraySafeSync(int value, byte[] data, int offset, int len)
	{
		for (int i = len - 1; i >= 0; i--)
		{
			data[offset + i] = (byte)(value & 0x7F);
			value >>= 7;
		}
	}
}
