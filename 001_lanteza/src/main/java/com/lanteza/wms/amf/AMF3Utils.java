/*
 * Reads and writes AMF3 U29 integers and AMF3 strings, whose U29 header uses its low bit to choose
 * inline bytes or an index into the context's string table.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/*
 * AMF3 variable length integers (U29) and strings
 */
public class AMF3Utils
{
	public static int deserializeInt(ByteBuffer inBuffer)
	{
		int value = 0;
		// Up to three 7-bit groups, each continued while bit 0x80 is set; a fourth byte, once
		// reached, adds all 8 of its bits, 29 bits in all.
		for (int i = 0; i < 3; i++)
		{
			int b = inBuffer.get() & 0xFF;
			value = (value << 7) | (b & 0x7F);
			if ((b & 0x80) == 0)
				return value;
		}
		return (value << 8) | (inBuffer.get() & 0xFF);
	}

	public static void serializeInt(DataOutputStream outStream, int value) throws IOException
	{
		value &= 0x1FFFFFFF;
		// Example: 300 is written as 0x82 0x2C, and reading 0x82 then 0x2C gives (2 << 7) | 0x2C =
		// 300.
		if (value < 0x80)
			outStream.write(value);
		else if (value < 0x4000)
		{
			outStream.write(((value >> 7) & 0x7F) | 0x80);
			outStream.write(value & 0x7F);
		}
		else if (value < 0x200000)
		{
			outStream.write(((value >> 14) & 0x7F) | 0x80);
			outStream.write(((value >> 7) & 0x7F) | 0x80);
			outStream.write(value & 0x7F);
		}
		else
		{
			outStream.write(((value >> 22) & 0x7F) | 0x80);
			outStream.write(((value >> 15) & 0x7F) | 0x80);
			outStream.write(((value >> 8) & 0x7F) | 0x80);
			outStream.write(value & 0xFF);
		}
	}

	public static void serializeZeroLengthString(DataOutputStream outStream) throws IOException
	{
		outStream.write(0x01);
	}

	public static String deserializeString(ByteBuffer inBuffer, AMFDataContextDeserialize context)
	{
		int value = deserializeInt(inBuffer);
		if ((value & 0x01) == 0)
			return context.getString(value >> 1);
		String str = readUTF8(inBuffer, value >> 1);
		// Empty strings never enter the table, so a reference can never point at one.
		if (str.length() > 0)
			context.addString(str);
		return str;
	}

	static String readUTF8(ByteBuffer inBuffer, int len)
	{
		byte[] bytes = new byte[len];
		inBuffer.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
