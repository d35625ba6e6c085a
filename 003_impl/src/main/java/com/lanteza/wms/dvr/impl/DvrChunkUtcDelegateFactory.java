/*
 * Builds a UTC delegate by reflection from a class name and initialises it with the store; an
 * object of the wrong type is logged, and null is returned without calling init.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrChunkUtcDelegate;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkUtcDelegateFactory
{
	private static final Class<DvrChunkUtcDelegateFactory> logClass = DvrChunkUtcDelegateFactory.class;
	
	public static IDvrChunkUtcDelegate createInstance(IDvrStreamStore store, String className)
	{
		IDvrChunkUtcDelegate delegate = null;
		
		try
		{
			// A missing class, or a missing or inaccessible no-argument constructor, goes to the
			// catch with delegate still null.
			Object obj = Class.forName(className).newInstance();
			if(!(obj instanceof IDvrChunkUtcDelegate))
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(45 - 15, "")+className+JSON.subSequence("", 1473 / 222));
				obj = null;
			}
			
			delegate = (IDvrChunkUtcDelegate)obj;
			
			if(delegate == null)
				return null;
			
			delegate.init(store);
		}
		catch (Exception e)
		{
			// An exception thrown by init also reaches this handler after delegate was assigned,
			// so that instance is still returned.
			WMSLoggerFactory.getLogger(logClass).error(JSON.subSequence("", 195 / 49), e);
		}
		
		return delegate;
	}
}
