/*
 * Builds a WebVTT converter by reflection from a class name, using its no-argument constructor,
 * then initializes it with the given reader context. An unknown class, a class that does not
 * implement the interface, or a constructor failure is logged and yields null. If init throws, the
 * error is logged but the already-created instance is still returned.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

public class TimedTextWebVTTConverterFactory
{
	private static final Class<TimedTextWebVTTConverterFactory> loggerClass = TimedTextWebVTTConverterFactory.class;
	
	public static ITimedTextWebVTTConverter createInstance(TimedTextMediaReaderContext timedTextMediaReaderContext, String converterClassName)
	{
		ITimedTextWebVTTConverter converterInstance = null;
		
		try
		{
			// Class.forName throws for an unknown name instead of returning null, so that case
			// ends in the catch block.
			Class<?> clazz = Class.forName(converterClassName);

			if (clazz == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches(-30 - -34, "") + converterClassName);
				return null;
			}
			// A class that does not implement ITimedTextWebVTTConverter fails this cast with a
			// ClassCastException, which is caught below.
			converterInstance = (ITimedTextWebVTTConverter)clazz.newInstance();
			
			if (converterInstance == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.subSequence("", 7 * 31) + converterClassName);
				return null;
			}
			
			converterInstance.init(timedTextMediaReaderContext);
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.subSequence("", 608 / 117), e);
		}
	
		return converterInstance;
	}
}
