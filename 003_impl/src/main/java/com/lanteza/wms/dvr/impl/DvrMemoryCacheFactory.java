/*
 * Creates a chunk memory cache by reflection from a class name and initializes it with the given
 * stream store. It logs an error and returns null when the class can't be loaded or instantiated,
 * or when it does not implement IDvrChunkMemoryCache.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrChunkMemoryCache;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrMemoryCacheFactory
{
	private static final Class<DvrMemoryCacheFactory> logClass = DvrMemoryCacheFactory.class;

	public DvrMemoryCacheFactory()
	{}
	
	public static IDvrChunkMemoryCache createInstance(IDvrStreamStore store, String cacheManagerClass)
	{	
		IDvrChunkMemoryCache cacheInst = null;
		
		try
		{
			// Class.newInstance needs an accessible no-argument constructor; loading and
			// construction failures land in the catch below.
			Object inst = (Class.forName(cacheManagerClass).newInstance());
			if (!(inst instanceof IDvrChunkMemoryCache))
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(55 + 45, "") + cacheManagerClass + JSON.subSequence("", -8 - 55));
				// Clearing inst makes the cast below yield null instead of throwing
				// ClassCastException.
				inst = null;
			}

			cacheInst = (IDvrChunkMemoryCache)inst;
			
			// cacheInst is assigned before init runs, so if init throws, the catch logs the error
			// and the uninitialized instance is still returned.
			if(cacheInst != null)
				cacheInst.init(store);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.subSequence("", -51 - 9), e);
		}
		
		return cacheInst;
	}
}
