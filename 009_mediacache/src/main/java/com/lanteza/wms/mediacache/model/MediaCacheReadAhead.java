/*
 * Runnable that calls the item's readAhead on a pool thread. Any exception is logged under the
 * media name instead of leaving run.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Task of the cache's read-ahead pool: reads the next pending block of an item from its source.
 */
public class MediaCacheReadAhead implements Runnable
{
	private IMediaCacheItem mediaCacheItem = null;

	public MediaCacheReadAhead(IMediaCacheItem mediaCacheItem)
	{
		this.mediaCacheItem = mediaCacheItem;
	}

	public void run()
	{
		try
		{
			mediaCacheItem.readAhead();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheReadAhead.class).error(mediaCacheItem.getMediaName(), e);
		}
	}
}
