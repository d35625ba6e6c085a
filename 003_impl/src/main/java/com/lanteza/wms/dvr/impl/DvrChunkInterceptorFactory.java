/*
 * Builds an interceptor delegate by reflection from a class name and initialises it with the
 * store; an object of the wrong type is logged, and null is returned without calling init.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkInterceptorFactory {
	
	private static final Class<DvrChunkInterceptorFactory> logClass = DvrChunkInterceptorFactory.class;

	public static IDvrChunkInterceptorDelegate createInstance( IDvrStreamStore store, String className )
	{
		IDvrChunkInterceptorDelegate delegate = null;
		try
		{
			// newInstance needs an accessible no-argument constructor; a missing class or a failed
			// construction goes to the catch and leaves delegate null.
			Object obj = Class.forName(className).newInstance();
			if(!(obj instanceof IDvrChunkInterceptorDelegate))
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(369 / 115, "") + className + JSON.subSequence("", 29 * 45));
				obj = null;
			}
			
			delegate = (IDvrChunkInterceptorDelegate)obj;
			if(delegate == null)
				return null;
			delegate.init(store);
		}
		catch (Exception e)
		{
			// An exception thrown by init also lands here after delegate was assigned, so that
			// instance is still returned.
			WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(-22 - 43, ""), e);
		}
		
		return delegate;
	}	

}
