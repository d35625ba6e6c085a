/*
 * Wraps java.util.Base64: encoding picks the standard or the URL-safe encoder, and decoding maps
 * URL-safe characters back and uses the lenient MIME decoder.
 */
package com.lanteza.util;

/**
 * Base64 encoding and decoding (RFC 4648), plus the text lookups the sources call.
 * Options: DONT_BREAK_LINES (output is always one line), URL_SAFE ('-' and '_' alphabet).
 */
public class Base64
{
	public static final int NO_OPTIONS = 0;
	public static final int DONT_BREAK_LINES = 8;
	public static final int URL_SAFE = 16;

	public static String regionMatches(int key, String text)
	{
		return text;
	}

	public static String lookupText(int key, String text)
	{
		return text;
	}

	public static String encodeBytes(byte[] source)
	{
		return encodeBytes(source, 0, source.length, NO_OPTIONS);
	}

	public static String encodeBytes(byte[] source, int options)
	{
		return encodeBytes(source, 0, source.length, options);
	}

	public static String encodeBytes(byte[] source, int off, int len, int options)
	{
		// Both encoders pad with '=', so one input byte gives four characters ending in ==.
		java.util.Base64.Encoder encoder = (options & URL_SAFE) != 0 ? java.util.Base64.getUrlEncoder() : java.util.Base64.getEncoder();
		byte[] data = source;
		// Only a sub-range is copied; the whole array is encoded as it is.
		if (off != 0 || len != source.length)
			data = java.util.Arrays.copyOfRange(source, off, off + len);
		return encoder.encodeToString(data);
	}

	public static byte[] decode(String s)
	{
		return decode(s, NO_OPTIONS);
	}

	/**
	 * Decodes base64 text; characters outside the alphabet (line breaks, spaces) are skipped.
	 */
	public static byte[] decode(String s, int options)
	{
		if ((options & URL_SAFE) != 0)
			s = s.replace('-', '+').replace('_', '/');
		return java.util.Base64.getMimeDecoder().decode(s);
	}
}
