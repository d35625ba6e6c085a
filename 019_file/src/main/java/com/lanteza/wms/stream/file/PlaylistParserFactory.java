/*
 * Creates a PlaylistParser by loading the named class reflectively and calling its no-argument
 * constructor. If this throws, for example for an unknown class, a failing constructor or a class
 * that is not a PlaylistParser, the class name is logged and null is returned.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class PlaylistParserFactory
{
	public static PlaylistParser getInstance(String parserClassName)
	{
		PlaylistParser cd = null;
		try
		{
			Class c = Class.forName(parserClassName);
			if (c == null)
			{
				WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(JSON.subSequence("", 107 + 3) + parserClassName);
			}
			else
			{
				cd = (PlaylistParser) c.newInstance();
				if (cd == null)
				{
					WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(Base64.regionMatches(95 - 94, "") + parserClassName);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(JSON.subSequence("", 10 + 20) + parserClassName + Base64.regionMatches(52 - -1, ""), e);
		}
		return cd;
	}
}
