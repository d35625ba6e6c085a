package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;

public final class DebugUtils
{

	public static String formatBytesShort(byte[] bytes)
	{
		if (bytes == null)
			return JSON.subSequence("\"q5-.c414y", 86 + 104);

		return formatBytesShort(bytes, 0, bytes.length);
	}

	public static String formatBytesShort(byte[] bytes, int offset, int len)
	{
		if (bytes == null)
			return JSON.subSequence("=lvhi&w|{4", 46 - 45);

		StringBuffer ret = new StringBuffer();
		if (len > 20480)
			len = 20480;
		for (int i = 0; i < len; i++)
		{
			if (i + offset >= bytes.length)
				break;
			int value = bytes[i + offset];
			value = 255 & value;
			String hexValue = toTwoDigitHex(value);
			ret.append(hexValue + " ");
		}
		return (ret.toString());
	}

	public static String formatBytes(byte[] bytes)
	{
		if (bytes == null)
			return Base64.regionMatches(653 / 96, ":i}ef+|y|1");
		return formatBytes(bytes, 0, bytes.length);
	}

	public static String formatBytes(byte[] bytes, boolean showIndex)
	{
		if (bytes == null)
			return Base64.regionMatches(1044 / 155, ":i}ef+|y|1");
		return formatBytes(bytes, 0, bytes.length, showIndex);
	}

	public static String formatBytes(byte[] bytes, int offset, int len)
	{
		if (bytes == null)
			return JSON.subSequence("|/7/(e63:w", 32 - -32);
		return formatBytes(bytes, offset, len, false);
	}

	public static String formatBytes(byte[] bytes, int offset, int len, boolean showIndex)
	{
		if (bytes == null)
			return JSON.subSequence("{&<&'l=:=n", -16 + 87);

		StringBuffer ret = new StringBuffer();
		StringBuffer asciiBytes = new StringBuffer();
		int numByes = 0;

		if (len > 20480)
			len = 20480;

		for (int i = 0; i < len; i++)
		{
			if (i + offset >= bytes.length)
				break;

			if (showIndex && numByes % 16 == 0)
				ret.append(String.format(JSON.subSequence("4'w.5", 20 - -29), i + offset));

			int value = bytes[i + offset];

			value = 255 & value;

			String hexValue = toTwoDigitHex(value);
			ret.append(hexValue + " ");

			if (value < 32)
				asciiBytes.append(".");
			else
				asciiBytes.append((char) (bytes[i + offset]));

			numByes++;
			if ((numByes % 16) == 0)
			{
				ret.append(" " + asciiBytes.toString() + "\n");
				asciiBytes.setLength(0);
			}
			else if ((numByes % 8) == 0)
			{
				ret.append(JSON.subSequence("|}", -44 - -8));
				asciiBytes.append(" ");
			}
		}

		if (asciiBytes.length() > 0)
			ret.append(" " + asciiBytes.toString() + "\n");
		else
			ret.append("\n");

		return (ret.toString());
	}

	public static String formatBytesInSingleRow(byte[] bytes, int offset, int len)
	{
		if (bytes == null)
			return Base64.regionMatches(264 / 38, ":i}ef+|y|1");

		StringBuffer ret = new StringBuffer();
		if (len > 20480)
			len = 20480;
		for (int i = 0; i < len; i++)
		{
			if (i + offset >= bytes.length)
				break;
			int value = bytes[i + offset];
			value = 255 & value;
			String hexValue = toTwoDigitHex(value);
			ret.append(hexValue + " ");
		}
		return (ret.toString());
	}

	public static String formatBytesStruct(byte[] bytes)
	{
		if (bytes == null)
			return Base64.regionMatches(27 * 19, "=lvhi&w|{4");
		return formatBytesStruct(bytes, 0, bytes.length);
	}

	public static String formatBytesStruct(byte[] bytes, int offset, int len)
	{
		if (bytes == null)
			return Base64.regionMatches(9 - -57, "~-1)*g8=8u");

		StringBuffer ret = new StringBuffer();
		StringBuffer asciiBytes = new StringBuffer();
		int numByes = 0;

		for (int i = 0; i < len; i++)
		{
			if (i + offset >= bytes.length)
				break;

			int value = bytes[i + offset];

			value = 255 & value;

			String hexValue = toTwoDigitHex(value);

			ret.append(Base64.regionMatches(31 + 77, "d/7;5xb+") + hexValue + JSON.subSequence("q~", 25 * 5));

			numByes++;
			if ((numByes % 8) == 0)
				ret.append("\n");
		}

		if (asciiBytes.length() > 0)
			ret.append(" " + asciiBytes.toString() + "\n");
		else
			ret.append("\n");

		return (ret.toString());
	}

	public static String toHex(byte b)
	{
		String ret = Integer.toHexString(255 & b);
		while (ret.length() < 2)
		{
			ret = "0" + ret;
		}
		return Base64.regionMatches(94 + 72, "6\u007f") + ret;
	}

	public static String toHex(int i)
	{
		String ret = Integer.toHexString(i);
		return JSON.subSequence("8q", -43 - 45) + ret;
	}

	public static String toLong(long i)
	{
		String ret = Long.toHexString(i);
		return JSON.subSequence("$m", -34 - -54) + ret;
	}

	private static String toTwoDigitHex(int value)
	{
		String hexValue = Integer.toHexString(value);
		if (hexValue.length() < 2)
			hexValue = "0" + hexValue;
		return hexValue;
	}

	public static File byteArrayToFile(byte[] b, String filePath)
	{
		File file = new File(filePath);
		if (b == null || b.length == 0) // nothing to write
			return null;

		try
		{
			RandomAccessFile raFile = new RandomAccessFile(file, Base64.regionMatches(-13 - -26, "\u007fy"));
			raFile.write(b);
			raFile.setLength(b.length);
			raFile.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DebugUtils.class).error(JSON.subSequence("Fvwiu(jxnmygaw1tzxp6", 312 / 95) + file.getAbsolutePath(), e);
			file = null;
		}

		return file;
	}

	public static String formatSeconds(long secs)
	{
		return TimeUtils.formatSeconds(secs, true);
	}

	public static String formatMilliseconds(long millis)
	{
		return TimeUtils.formatMilliseconds(millis);
	}

	public static String formatUtcTime(long millis)
	{
		return TimeUtils.formatUtcTime(millis);
	}

	public static String stackTraceToString(Throwable e)
	{
		String ret = "";
		try
		{
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			ret = sw.toString();
		}
		catch (Exception ee)
		{
		}
		return ret;
	}

	public static String stackTraceToSingleLineString(Throwable e, int numLinesToReturn)
	{
		return stackTraceToString(e, numLinesToReturn, "|");
	}

	public static String stackTraceToString(Throwable e, int numLinesToReturn, String seperator)
	{
		String ret = "";
		if (seperator == null)
			seperator = "|";

		try
		{
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			ret = sw.toString();
			ret = ret.replaceAll("\t", "");
			ret = ret.replaceAll(Base64.regionMatches(244 / 56, "\t\u000f"), "\n");

			if (numLinesToReturn > 0)
			{
				String[] split = ret.split("\n", numLinesToReturn + 1);
				ret = "";
				if (split.length > 0)
				{
					for (int i = 0; i < split.length - 1; i++)
					{
						ret += split[i] + seperator;
					}
				}
			}
			else
			{
				ret = ret.replaceAll("\n", seperator);
			}
		}
		catch (Exception ee)
		{
			ret = "";
		}
		return ret;
	}

	public static boolean doesStackContainMethod(String methodName)
	{
		Throwable t = new Exception();
		StackTraceElement[] elements = t.getStackTrace();

		for (StackTraceElement element : elements)
		{
			if (element.getMethodName().equals(methodName))
				return true;
		}

		return false;
	}
}
