/*
 * All element writers go through writeId and writeSize. A master element either gets a fixed
 * 8-byte size up front (writeGroupStart) or a placeholder that popGroupStart patches once its
 * children are written. Pushes and pops nest: the inner group is popped first, so the outer size
 * counts it.
 */
package com.lanteza.wms.mediawriter.webm.util;

import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * Writes EBML (RFC 8794) elements as WebM uses them: the element id as given (its length marker
 * included), the data size as a variable length integer, then the data.
 */
public class WebMWriterUtils
{
	/**
	 * One generator shared by all calls.
	 */
	private static final SecureRandom random = new SecureRandom();

	/**
	 * Writes only as many big-endian bytes as the id needs: 0x1654AE6B gives 4 bytes and 0xAE
	 * gives one.
	 */
	public static void writeId(WebMWriterOutputStream os, long id)
	{
		int len = 1;
		while (len < 8 && (id >>> (len * 8)) != 0)
			len++;
		for (int i = len - 1; i >= 0; i--)
			os.write((int)(id >>> (i * 8)) & 0xff);
	}

	// the size as a variable length integer of len bytes (len 0: the shortest that holds it)
	public static void writeSize(WebMWriterOutputStream os, long size, int len)
	{
		if (len <= 0)
		{
			len = 1;
			// Picks the shortest length whose largest value (all one bits) is still above size,
			// since all one bits mean an unknown size. So 126 fits one byte (0xFE) and 127 needs
			// two (0x40 0x7F).
			while (len < 8 && size >= (1L << (7 * len)) - 1)
				len++;
		}
		byte[] data = sizeBytes(size, len);
		os.write(data, 0, data.length);
	}

	private static byte[] sizeBytes(long size, int len)
	{
		byte[] data = new byte[len];
		for (int i = len - 1; i >= 0; i--)
		{
			data[i] = (byte)(size & 0xff);
			size >>>= 8;
		}
		// Sets the length marker bit in the first byte: 0x80 for 1 byte, down to 0x01 for 8 bytes.
		data[0] |= (byte)(0x80 >> (len - 1));
		return data;
	}

	// a master element whose size is written by popGroupStart
	public static WebMWriterGroupItem pushGroupStart(WebMWriterOutputStream os, long id)
	{
		writeId(os, id);
		// sizeIndex is where the 8-byte size starts, right after the id.
		WebMWriterGroupItem item = new WebMWriterGroupItem(id, os.getLength());
		writeSize(os, 0, 8);
		return item;
	}

	public static void popGroupStart(WebMWriterOutputStream os, WebMWriterGroupItem item)
	{
		// The size is the number of bytes written after the size field: sizeIndex 4 and length 40
		// give 28.
		byte[] data = sizeBytes(os.getLength() - item.sizeIndex - 8, 8);
		os.writeAt(item.sizeIndex, data, 0, data.length);
	}

	// a master element of the given size (0x00ffffffffffffff: unknown size, as for a live segment)
	public static void writeGroupStart(WebMWriterOutputStream os, long id, long size)
	{
		writeId(os, id);
		writeSize(os, size, 8);
	}

	public static void writeUnsignedLong(WebMWriterOutputStream os, long id, long value)
	{
		int len = 1;
		// Uses the fewest big-endian bytes; 0 still writes one zero byte.
		while (len < 8 && (value >>> (len * 8)) != 0)
			len++;
		byte[] data = new byte[len];
		for (int i = len - 1; i >= 0; i--)
		{
			data[i] = (byte)(value & 0xff);
			value >>>= 8;
		}
		writeBytes(os, id, data);
	}

	public static void writeUnsignedInt(WebMWriterOutputStream os, long id, int value)
	{
		// The mask reads the int as unsigned: -1 becomes 4294967295, written as 4 bytes.
		writeUnsignedLong(os, id, value & 0xffffffffL);
	}

	public static void writeDouble(WebMWriterOutputStream os, long id, double value)
	{
		// Always 8 big-endian bytes.
		long bits = Double.doubleToLongBits(value);
		byte[] data = new byte[8];
		for (int i = 7; i >= 0; i--)
		{
			data[i] = (byte)(bits & 0xff);
			bits >>>= 8;
		}
		writeBytes(os, id, data);
	}

	public static void writeString(WebMWriterOutputStream os, long id, String value)
	{
		writeBytes(os, id, value.getBytes(StandardCharsets.UTF_8));
	}

	public static void writeBytes(WebMWriterOutputStream os, long id, byte[] data)
	{
		writeId(os, id);
		writeSize(os, data.length, 0);
		os.write(data, 0, data.length);
	}

	// a random unique id of 8 bytes (a TrackUID)
	public static byte[] generateUUID()
	{
		return generateUUID(8);
	}

	public static byte[] generateUUID(int len)
	{
		byte[] data = new byte[len];
		random.nextBytes(data);
		// A zero first byte is replaced by 1, so the id is never zero and uses all len bytes. A
		// len of 0 gives an empty array.
		if (len > 0 && data[0] == 0)
			data[0] = 1;
		return data;
	}
}
