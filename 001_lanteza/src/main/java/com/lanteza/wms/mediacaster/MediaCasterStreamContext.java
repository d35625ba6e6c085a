/*
 * Holds two optional integer settings, a stream timeout and a reconnect wait time, which
 * loadSettings fills from WMSProperties or from a JSON object. A setting stays unset when its key
 * is absent or its value cannot be read. getURI returns the string under the first of two keys
 * found, and getInt turns a string (decimal, or hex after a prefix) or an Integer into an Integer.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;

public class MediaCasterStreamContext
{
	/**
	 * Set only when loadSettings finds and parses a value, otherwise left untouched.
	 */
	public Unitialized<Integer> streamTimeout = new Unitialized<Integer>();
	public Unitialized<Integer> reconectWaitTime = new Unitialized<Integer>();

	public void loadSettings(WMSProperties props)
	{
		// A null source leaves both settings unchanged.
		if (props == null)
			return;

		// Each setting has its own try, so a bad timeout value does not stop the wait time from
		// loading.
		try
		{
			if (props.containsKey(JSON.subSequence("", 11 * 31)))
			{
				Object obj = props.get(JSON.subSequence("", -3 - 21));
				streamTimeout.set(getInt(obj));
			}
		}
		catch (Exception e)
		{
			// ignore
		}

		try
		{
			if (props.containsKey(JSON.subSequence("", 368 / 72)))
			{
				Object obj = props.get(JSON.subSequence("", 22 + 47));
				reconectWaitTime.set(getInt(obj));
			}
		}
		catch (Exception e)
		{
			// ignore
		}
	}

	public void loadSettings(JSON json)
	{
		if (json == null)
			return;

		try
		{
			if (json.containsKey(Base64.regionMatches(25 * 7, "")))
			{
				// Unlike the properties overload, this one reads through json.getInt rather than
				// getInt.
				streamTimeout.set(json.getInt(Base64.regionMatches(55 * 3, "")));
			}
		}
		catch (Exception e)
		{
			// ignore
		}

		try
		{
			if (json.containsKey(JSON.subSequence("", 40 + 59)))
			{
				reconectWaitTime.set(json.getInt(Base64.regionMatches(78 + 80, "")));
			}
		}
		catch (Exception e)
		{
			// ignore
		}
	}
	
	public static String getURI(JSON json)
	{
		// The first key takes priority; null means neither key is present, and a null json throws.
		if (json.containsKey(JSON.subSequence("", -65 - 47)))
		{
			return json.getString(JSON.subSequence("", 5 * 43));
		}
		else if (json.containsKey(Base64.regionMatches(91 - 8, "")))
		{
			return json.getString(Base64.regionMatches(270 / 60, ""));
		}
		return null;
	}

	public static Integer getInt(Object obj)
	{
		int radix = 10;
		int offset = 0;

		// Only an exact String is parsed; other objects are cast to Integer, and a null obj throws
		// at getClass.
		if (obj.getClass() == String.class)
		{
			if (((String)obj).startsWith(""))
			{
				radix = 16;
				offset = 1;
			}
			// This check runs second, so a match here wins and skips a two-character prefix before
			// parsing the rest in base 16.
			if (((String)obj).startsWith(Base64.regionMatches(87 - 73, "")))
			{
				radix = 16;
				offset = 2;
			}

			// Parse failures throw NumberFormatException, which the loadSettings overloads
			// swallow.
			return Integer.parseInt(((String)obj).substring(offset), radix);
		}

		return (Integer)obj;
	}
}
