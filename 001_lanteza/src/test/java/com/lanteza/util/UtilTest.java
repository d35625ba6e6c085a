package com.lanteza.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilTest
{
	@Test
	public void base64RoundTrip()
	{
		byte[] data = new byte[256];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte)i;
		for (int len = 0; len <= 5; len++)
		{
			byte[] part = java.util.Arrays.copyOf(data, len);
			assertArrayEquals(part, Base64.decode(Base64.encodeBytes(part)));
		}
		assertEquals("AAECAw==", Base64.encodeBytes(new byte[] {0, 1, 2, 3}));
		assertArrayEquals(data, Base64.decode(Base64.encodeBytes(data)));
		assertArrayEquals(data, Base64.decode(Base64.encodeBytes(data, Base64.URL_SAFE), Base64.URL_SAFE));
	}

	@Test
	public void bufferNumberConversionsAtTheirBoundaries()
	{
		assertArrayEquals(new byte[] {(byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff}, BufferUtils.intToByteArray(-1));
		assertEquals(Integer.MIN_VALUE, BufferUtils.byteArrayToInt(BufferUtils.intToByteArray(Integer.MIN_VALUE)));
		assertEquals(Integer.MAX_VALUE, BufferUtils.byteArrayToInt(BufferUtils.intToByteArray(Integer.MAX_VALUE)));
		assertEquals(0xffffff, BufferUtils.byteArrayToInt(BufferUtils.intToByteArray(0xffffff, 3), 0, 3));
		assertEquals(0x010203, BufferUtils.byteArrayToInt(new byte[] {3, 2, 1}, 0, 3, true));
		assertEquals(Long.MIN_VALUE, BufferUtils.byteArrayToLong(BufferUtils.longToByteArray(Long.MIN_VALUE)));
		assertEquals(0xffffffffL, BufferUtils.byteArrayToLong(new byte[] {(byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff}, 0, 4));
		assertEquals((short)-2, BufferUtils.byteArrayToShort(new byte[] {(byte)0xff, (byte)0xfe}, 0));
		assertEquals("00ff10", BufferUtils.encodeHexString(new byte[] {0, (byte)0xff, 0x10}));
		assertArrayEquals(new byte[] {0, (byte)0xff, 0x10}, BufferUtils.decodeHexString("00ff10"));
	}
}
