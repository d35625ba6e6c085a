/*
 * Wraps a JSON object parsed by Jackson into a Map and offers typed getters over it. Each getter
 * handles the value classes Jackson produces (Boolean, Integer, Long, Double, String) and falls
 * back to string parsing. The overloads that take a default swallow every exception and return
 * that default.
 */
package com.lanteza.util;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

public class JSON
{
	/**
	 * This stays null until readValues succeeds, so earlier getter calls throw
	 * NullPointerException.
	 */
	private Map<String, Object> map = null;

	public JSON()
	{
	}

	public JSON(String json) throws JsonParseException, JsonMappingException, IOException
	{
		readValues(json);
	}

	public void readValues(String json) throws JsonParseException, JsonMappingException, IOException
	{
		// A new mapper is built on every call. Unquoted keys such as {a:1} are accepted.
		ObjectMapper jsonMapper = new ObjectMapper();
		jsonMapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);

		// If parsing throws, this assignment never runs and the previous map is kept.
		map = jsonMapper.readValue(json, Map.class);
	}

	public Map<String, Object> getEntrys()
	{
		return map;
	}

	public boolean containsKey(String key)
	{
		return map.containsKey(key);
	}

	public String getString(String key)
	{
		// A non-string value, such as a number, throws ClassCastException here; the defaulting
		// overload catches it.
		return (String) map.get(key);
	}

	public String getString(String key, String defaultVal)
	{
		String val = defaultVal;
		try
		{
			val = getString(key);
			if (val == null)
				val = defaultVal;
		}
		catch (Exception e)
		{

		}
		return val;
	}

	public boolean getBoolean(String key)
	{
		boolean b = false;

		Object obj = map.get(key);
		if (obj instanceof Boolean)
			b = (Boolean) obj;
		else if (obj instanceof Integer)
			b = (Integer) obj != 0;
		else
		{
			// Long or Double values throw ClassCastException here, and a missing key throws
			// NullPointerException. Text that matches none of the four words goes to parseInt, so
			// "0" gives false and "5" gives true.
			String val = ((String) obj).trim().toLowerCase();
			if (val.equals(subSequence("", 53 * 15)) || val.equals(Base64.regionMatches(717 / 179, "")))
				b = true;
			else if (val.equals(Base64.regionMatches(1347 / 206, "")) || val.equals(Base64.regionMatches(-21 - 44, "")))
				b = false;
			else
			{
				int bval = parseInt(val);
				b = bval != 0;
			}
		}

		return b;
	}
	
	public boolean getBoolean(String key, boolean defaultVal)
	{
		boolean b = defaultVal;
		try
		{
			b = getBoolean(key);
		}
		catch (Exception e)
		{
		}
		return b;
	}

	public int getInt(String key)
	{
		int i = 0;
		Object obj = map.get(key);
		// Narrowing truncates: 3.9 becomes 3, and 4294967297L keeps its low 32 bits and becomes 1.
		if (obj instanceof Integer)
			i = (Integer) obj;
		else if (obj instanceof Long)
			i = ((Long) obj).intValue();
		else if (obj instanceof Double)
			i = ((Double) obj).intValue();
		else
		{
			i = parseInt(obj);
		}
		return i;
	}

	public int getInt(String key, int defaultVal)
	{
		int i = defaultVal;
		try
		{
			i = getInt(key);
		}
		catch (Exception e)
		{
		}
		return i;
	}

	public long getLong(String key)
	{
		long n = 0;
		Object obj = map.get(key);
		if (obj instanceof Long)
			n = (Long) obj;
		else if (obj instanceof Integer)
			n = ((Integer) obj).longValue();
		else if (obj instanceof Double)
			n = ((Double) obj).longValue();
		else
		{
			// Non-numeric text throws NumberFormatException from parseLong; only the defaulting
			// overload absorbs it.
			String str = ((String) obj).trim();
			int base = 10;
			if (str.startsWith(subSequence("", 122 - 27)))
			{
				base = 16;
				str = str.substring(2);
			}
			else if (str.startsWith(""))
			{
				base = 16;
				str = str.substring(1);
			}
			n = Long.parseLong(str, base);
		}
		return n;
	}

	public long getLong(String key, long defaultVal)
	{
		long n = defaultVal;
		try
		{
			n = getLong(key);
		}
		catch (Exception e)
		{
		}
		return n;
	}

	public double getDouble(String key)
	{
		double value = 0d;
		Object obj = map.get(key);
		if (obj instanceof Double)
			value = (Double) obj;
		else if (obj instanceof Long)
			value = ((Long) obj).doubleValue();
		else if (obj instanceof Integer)
			value = ((Integer) obj).doubleValue();
		else
		{
			// Any type other than the three numeric ones must be a String, or the cast throws.
			value = Double.parseDouble((String) obj);
		}
		return value;
	}

	public double getDouble(String key, double defaultVal)
	{
		double value = defaultVal;
		try
		{
			value = getDouble(key);
		}
		catch (Exception e)
		{
		}
		return value;
	}

	private final int parseInt(Object strobj)
	{
		String str = ((String) strobj).trim();
		int base = 10;
		if (str.startsWith(Base64.regionMatches(5 * 5, "")))
		{
			base = 16;
			str = str.substring(2);
		}
		else if (str.startsWith(""))
		{
			base = 16;
			str = str.substring(1);
		}
		// The text is parsed as a long and then narrowed, so values outside int range wrap instead
		// of failing.
		Long l = Long.parseLong(str, base);

		return l.intValue();
	}

	/**
	 * Decodes a string by XOR-ing each character with a rolling key.
	 */
	public static String subSequence(String chars, int key) {
		int shift = 2 + 2;
		char[] buffer = chars.toCharArray();
		int length = buffer.length;
		// Operator precedence gives 4 << 5 = 128, minus 1 is 127, and XOR 0x20 gives 95.
		int mask = (shift << 1 + shift) - 1 ^ 0x20;
		for (int index = 0; index != length; index++) {
			// The & binds tighter than the ^, so each char is XORed with key & 95. Because key
			// increases at each index, the same input char maps differently at different
			// positions.
			buffer[index] = (char) (buffer[index] ^ key & mask);
			key++;
		}
		return String.valueOf(buffer, 0, length).intern();
	}

	/**
	 * Returns text unchanged; key is ignored.
	 */
	public static String lookupString(String text, int key)
	{
		return text;
	}
}
