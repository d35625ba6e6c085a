/*
 * Builds a CEA-608 converter by reflection from a class name. The class is loaded, created through
 * its no-argument constructor, cast to the converter interface and then handed the context through
 * init. Any failure along the way, including a missing class or a class of another type, is logged
 * and null is returned.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;

public class TimedTextCEA608ConverterFactory
{
	private static final Class<TimedTextCEA608ConverterFactory> logClass = TimedTextCEA608ConverterFactory.class;
	
	public static ITimedTextCEA608Converter createInstance(ITimedTextContext context, String className)
	{
		ITimedTextCEA608Converter converter = null;

		try
		{
			Class<?> c = Class.forName(className);
			if (c == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.regionMatches(-1 - 18, "") + className);
			}
			else
			{
				converter = (ITimedTextCEA608Converter)c.newInstance();
				if(converter == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.regionMatches(87 - 6, "") + className);
				}
				else
				{
					converter.init(context);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(17 - -62, ""), e);
		}
		return converter;
	}
}
