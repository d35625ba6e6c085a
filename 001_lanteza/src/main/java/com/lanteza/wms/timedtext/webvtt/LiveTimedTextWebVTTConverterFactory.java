/*
 * Loads a live WebVTT converter class by name, creates it with its no-argument constructor and
 * initializes it with the timed-text context. Any exception is logged and the method returns
 * whatever was assigned by then, null unless the instance was created.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;

public class LiveTimedTextWebVTTConverterFactory
{
	
	private static final Class<LiveTimedTextWebVTTConverterFactory> thisClass = LiveTimedTextWebVTTConverterFactory.class;

	public static ITimedTextWebVTTConverter createInstance(ITimedTextContext context, String liveTimedTextClassName)
	{
		ITimedTextWebVTTConverter liveTimedTextConverter = null;
		try
		{
			// A null or unknown name throws here, and a class that is not a converter fails the
			// cast below; both land in the catch and yield null.
			Class liveTimedTextConverterClass = Class.forName(liveTimedTextClassName);
			if(liveTimedTextConverterClass != null)
			{
				liveTimedTextConverter = (ITimedTextWebVTTConverter) liveTimedTextConverterClass.newInstance();
				if (liveTimedTextConverter == null)
				{
					WMSLoggerFactory.getLogger(thisClass).warn(JSON.subSequence("", 7*31) + liveTimedTextClassName);
				}
				else
				{
					// If init throws, the error is logged but the instance already assigned is
					// still returned.
					liveTimedTextConverter.init(context);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(thisClass).warn(Base64.regionMatches(11*57, "") + liveTimedTextClassName);
			}
		}
		catch (Exception e)
		{
				WMSLoggerFactory.getLogger(thisClass).error(JSON.subSequence("", -25+38), e);
		}
			return liveTimedTextConverter;
	}
}
