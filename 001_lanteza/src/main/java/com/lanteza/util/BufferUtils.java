/*
 * All integer reads funnel into byteArrayToLong and all writes into the five-argument
 * longToByteArray, so byte order is decided in one place each. Strings use ISO-8859-1 by default,
 * mapping each byte to one char. The hex helpers use lowercase digits.
 */
package com.lanteza.util;

import java.nio.ByteBuffer;

/**
 * Conversions between numbers, strings and byte arrays. Numbers are big-endian unless littleEndian is set.
 */
public class BufferUtils
{
	/**
	 * The 52 ASCII letters, lowercase first.
	 */
	public static final char[] alphas = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	public static int byteArrayToInt(byte[] data)
	{
		return byteArrayToInt(data, 0, data.length, false);
	}

	public static int byteArrayToInt(byte[] data, int offset)
	{
		return byteArrayToInt(data, offset, 4, false);
	}

	public static int byteArrayToInt(byte[] data, int offset, int len)
	{
		return byteArrayToInt(data, offset, len, false);
	}

	public static int byteArrayToInt(byte[] data, int offset, int len, boolean littleEndian)
	{
		// There is no sign extension below 4 bytes: FF FF FF gives 16777215, while FF FF FF FF
		// gives -1 after the cast.
		return (int)byteArrayToLong(data, offset, len, littleEndian);
	}

	public static long byteArrayToLong(byte[] data)
	{
		return byteArrayToLong(data, 0, data.length, false);
	}

	public static long byteArrayToLong(byte[] data, int offset, int len)
	{
		return byteArrayToLong(data, offset, len, false);
	}

	public static long byteArrayToLong(byte[] data, int offset, int len, boolean littleEndian)
	{
		long value = 0;
		for (int i = 0; i < len; i++)
		{
			// Little-endian walks the range from its last byte: {01, 02} is 258 big-endian and 513
			// little-endian. Ranges longer than 8 bytes shift the first bytes out.
			int b = data[offset + (littleEndian ? len - 1 - i : i)] & 0xff;
			value = (value << 8) | b;
		}
		return value;
	}

	public static short byteArrayToShort(byte[] data, int offset)
	{
		return byteArrayToShort(data, offset, 2);
	}

	public static short byteArrayToShort(byte[] data, int offset, int len)
	{
		return (short)byteArrayToLong(data, offset, len, false);
	}

	public static int getUnsignedShort(ByteBuffer buffer)
	{
		// Reads two bytes at the buffer's position and advances it; the result lies between 0 and
		// 65535.
		return buffer.getShort() & 0xffff;
	}

	public static byte[] intToByteArray(int value)
	{
		return longToByteArray(value, 4);
	}

	public static byte[] intToByteArray(int value, int len)
	{
		return longToByteArray(value, len);
	}

	public static void intToByteArray(int value, byte[] data, int offset, int len)
	{
		longToByteArray(value, data, offset, len, false);
	}

	public static void intToByteArray(int value, byte[] data, int offset, int len, boolean littleEndian)
	{
		longToByteArray(value, data, offset, len, littleEndian);
	}

	public static byte[] longToByteArray(long value)
	{
		return longToByteArray(value, 8);
	}

	public static byte[] longToByteArray(long value, int len)
	{
		byte[] data = new byte[len];
		longToByteArray(value, data, 0, len, false);
		return data;
	}

	public static void longToByteArray(long value, byte[] data, int offset, int len)
	{
		longToByteArray(value, data, offset, len, false);
	}

	public static void longToByteArray(long value, byte[] data, int offset, int len, boolean littleEndian)
	{
		for (int i = 0; i < len; i++)
		{
			// Only the low len bytes are written: 258 with len 2 gives {01, 02}, and with len 1
			// just {02}.
			data[offset + (littleEndian ? i : len - 1 - i)] = (byte)(value & 0xff);
			value >>= 8;
		}
	}

	public static String byteArrayToString(byte[] data)
	{
		return byteArrayToString(data, 0, data.length);
	}

	public static String byteArrayToString(byte[] data, int offset, int len)
	{
		// ISO-8859-1 maps each byte to the char with the same value, so any bytes round-trip
		// through the string.
		return new String(data, offset, len, java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	public static String byteArrayToString(byte[] data, int offset, int len, String charsetName)
	{
		try
		{
			return new String(data, offset, len, charsetName);
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			// An unknown charset name falls back to ISO-8859-1 instead of failing.
			return byteArrayToString(data, offset, len);
		}
	}

	public static boolean startsWith(byte[] data, byte[] prefix)
	{
		// Null arrays never match, and an empty prefix matches any non-null array.
		if (data == null || prefix == null || data.length < prefix.length)
			return false;
		for (int i = 0; i < prefix.length; i++)
		{
			if (data[i] != prefix[i])
				return false;
		}
		return true;
	}

	public static String encodeHexString(byte[] data)
	{
		return encodeHexString(data, 0, data.length);
	}

	public static String encodeHexString(byte[] data, int offset, int len)
	{
		char[] out = new char[len * 2];
		for (int i = 0; i < len; i++)
		{
			int b = data[offset + i] & 0xff;
			// High nibble first: 0xAB becomes ab.
			out[i * 2] = HEX[b >> 4];
			out[i * 2 + 1] = HEX[b & 0x0f];
		}
		return new String(out);
	}

	public static byte[] decodeHexString(String str)
	{
		// Pairs of characters are parsed; an odd trailing character is dropped, and a non-hex pair
		// throws NumberFormatException.
		byte[] data = new byte[str.length() / 2];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte)Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
		return data;
	}
}
