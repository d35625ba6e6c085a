/*
 * Creates a live timed-text provider by loading the class named in the item's base class,
 * instantiating it through its no-argument constructor and calling init with the item's name, the
 * item and the context.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class LiveTimedTextProviderFactory
{
	private final static Class<LiveTimedTextProviderFactory> logClass = LiveTimedTextProviderFactory.class;


	public static ILiveTimedTextProvider createInstance(TimedTextLiveContext ctx, LiveTimedTextProviderItem item)
	{
		ILiveTimedTextProvider provider = null;
		try
		{
			String provName = item.getName();
			String baseClass = item.getBaseClass();
			Class<?> cpClass = Class.forName(baseClass);
			if (cpClass == null)
				WMSLoggerFactory.getLogger(logClass).warn(JSON.subSequence("", -3 - -9) + baseClass);
			else
			{
				provider = (ILiveTimedTextProvider)cpClass.newInstance();
				if (provider == null)
					WMSLoggerFactory.getLogger(logClass).warn(JSON.subSequence("", 23 * 27) + baseClass);
				else
					provider.init(provName, item, ctx);
			}
		}
		catch (Exception e)
		{
			// Any failure in loading, instantiating, casting or init is logged, and null is
			// returned.
			WMSLoggerFactory.getLogger(logClass).error(JSON.subSequence("", 264 / 73), e);
		}
		
		return provider;		
	}
	
}
