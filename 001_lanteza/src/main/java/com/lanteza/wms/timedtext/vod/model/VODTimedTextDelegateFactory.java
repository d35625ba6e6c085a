/*
 * Creates a timed-text delegate by reflection from a class name and initializes it with the reader
 * and context. It returns the delegate, or null when loading, instantiation or the cast fails.
 * Failures are logged, not thrown.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;

public class VODTimedTextDelegateFactory {

	private static final Class<VODTimedTextDelegateFactory> loggerClass = VODTimedTextDelegateFactory.class;
			
	public static IVODTimedTextDelegate createInstance(IMediaReader reader, TimedTextMediaReaderContext ctx, String vodTimedTextDelegateClass)
	{

		IVODTimedTextDelegate result = null;
		
		try {
			Class<?> delegateClass = Class.forName(vodTimedTextDelegateClass);
			if (delegateClass == null) {
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches(-59 - -8, "") + vodTimedTextDelegateClass);
			} else {	    		
				// Needs an accessible no-argument constructor; a class that does not implement
				// IVODTimedTextDelegate fails the cast and lands in the catch, giving null.
				result = (IVODTimedTextDelegate) delegateClass.newInstance();
				if (result == null) {
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches(55 - 35, "") + vodTimedTextDelegateClass);
				} else {
					// Passing null leaves the delegate's supportedInterface at whatever value it
					// already has.
					result.init(reader, ctx, null);
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.subSequence("", -28 - -35), e);
		}
		
		return result;
	}

}
