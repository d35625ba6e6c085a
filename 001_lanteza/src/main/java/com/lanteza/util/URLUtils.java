/*
 * Static helpers for URL and query-string work: building a file URL string from a path, hashing a
 * URL into a hex digest id, URL-encoding and URL-decoding single values, and parsing a query
 * string. parseQueryStr builds a map from each parameter name to a List of its values, and
 * getParamValue reads the first value from such a map. Failures in encoding, decoding, hashing and
 * parsing are logged rather than thrown.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class URLUtils
{

	public static String pathToFileURL(String path)
	{
		String retval = path.replace("", "");
		// A second character of ':' marks a drive-letter path, which gets an extra prefix; a path
		// shorter than two characters throws here.
		if (retval.charAt(1) == ':')
		{
			retval = "" + retval;
		}
		return Base64.regionMatches(563 / 96, "") + retval;
	}

	public static String urlToId(URL url)
	{
		String retval = "";
		try
		{
			MessageDigest digest = MessageDigest.getInstance(JSON.subSequence("", -39 - 42));
			digest.update(url.toString().getBytes(Base64.regionMatches(122 + 59, "")));
			byte[] digestText = digest.digest();
			for (int i = 0; i < digestText.length; i++)
			{
				// Masking with 255 turns the signed byte range -128..127 into 0..255, so -1
				// becomes 255 and prints as "ff".
				int val = digestText[i] & 255;
				// toHexString gives one digit for values below 16 (10 gives "a"), so these take an
				// extra append first.
				if (val < 16)
					retval = retval + "";
				retval = retval + Integer.toHexString(val);
			}
		}
		catch (Exception e)
		{
			// On failure the id built so far is returned, which is the empty start value if the
			// digest could not be created.
			WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.regionMatches(-25 - 57, ""), e);
		}
		return retval;
	}

	public static String appendParamsToUrl(String url, String params)
	{
		// The joining text is chosen by whether indexOf finds a match in url.
		return url + (url.indexOf("") >= 0 ? "" : "") + params;
	}

	public static String encodeValue(String value)
	{
		String retval = value;
		try
		{
			retval = URLEncoder.encode(retval, JSON.subSequence("", 1307 / 197));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.regionMatches(43 + 46, "") + value + Base64.regionMatches(212 / 40, ""), e);
			// If encoding fails, the input is returned unchanged.
			return value;
		}
		return retval;
	}

	public static String decodeValue(String value)
	{
		String retval = value;
		try
		{
			retval = URLDecoder.decode(retval, Base64.regionMatches(-32 - -15, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(JSON.subSequence("", 776 / 193) + value + Base64.regionMatches(-2 - -41, ""), e);
			// If decoding fails, the input is returned unchanged.
			return value;
		}
		return retval;
	}

	public static Map parseQueryStr(String queryStr, boolean decodeVals)
	{
		Map result = new HashMap();
		try
		{
			String[] paramStrs = queryStr.split(JSON.subSequence("", 60 - 32));
			for (int blockIndex = 0; blockIndex < paramStrs.length; blockIndex++)
			{
				if (paramStrs[blockIndex].length() != 0)
				{
					int p = paramStrs[blockIndex].indexOf("");
					String name = null;
					String value = null;
					// A separator at p > 0 splits the block into a name and a value. With no
					// separator, the whole block is the name. A separator at position 0 leaves
					// name null, so the block is dropped.
					if (p > 0)
					{
						name = paramStrs[blockIndex].substring(0, p);
						value = paramStrs[blockIndex].substring(p + 1);
					}
					else if (p < 0)
					{
						name = paramStrs[blockIndex];
					}
					if ((name != null) && (decodeVals))
						name = decodeValue(name);
					if ((value != null) && (decodeVals))
						value = decodeValue(value);
					if (name != null)
					{
						// Repeated names add to one list in order, and a name without a value
						// still gets an empty list.
						List values = (List) result.get(name);
						if (values == null)
						{
							values = new ArrayList();
							result.put(name, values);
						}
						if (value != null)
						{
							values.add(value);
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			// Any exception, including a null queryStr, leaves whatever has been parsed so far in
			// the returned map.
			WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.regionMatches(35 * 35, ""), ex);
		}
		return result;
	}

	public static String getParamValue(Map queryParams, String id)
	{
		String retval = null;
		List values = (List) queryParams.get(id);
		if (values != null)
		{
			if (values.size() > 0)
			{
				// Only the first value is returned; the result is null when id is absent or was
				// given without a value.
				retval = (String) values.get(0);
			}
		}
		return retval;
	}

}
