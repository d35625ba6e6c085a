/*
 * URL-encodes a single value with java.net.URLEncoder under a looked-up charset name, then applies
 * a further replacement.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URLEncoder;

public class AdminUtils
{

	public static String encodeValue(String value) 
	{
		// Starts as the raw input, so if encoding fails the method logs and returns the value
		// unchanged.
		String encVal = value;
        try
        {
            encVal = URLEncoder.encode(value, Base64.regionMatches(118+95, "")).replace("",JSON.subSequence("", 741/164));
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(URLUtils.class).error(JSON.subSequence("", 269/58)+value+Base64.regionMatches(31+9, ""), e);
        }
		return encVal;
	}
	
}
