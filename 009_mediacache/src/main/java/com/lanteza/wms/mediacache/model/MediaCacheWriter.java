/*
 * Runnable that saves one fetched block run of an item on a pool thread; exceptions from saveBlock
 * are logged under the media name and go no further.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Task of the cache's writer pool: writes a block read from the source into the item's store file.
 */
public class MediaCacheWriter implements Runnable
{
	private IMediaCacheItem mediaCacheItem = null;
	private MediaCacheBlockPtr blockPtr = null;

	public MediaCacheWriter(IMediaCacheItem mediaCacheItem, MediaCacheBlockPtr blockPtr)
	{
		this.mediaCacheItem = mediaCacheItem;
		this.blockPtr = blockPtr;
	}

	public void run()
	{
		try
		{
			mediaCacheItem.saveBlock(blockPtr);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheWriter.class).error(mediaCacheItem.getMediaName(), e);
		}
	}
}
