/*
 * Carries the position and attachment parts of a cache reader, so subclasses supply open, close,
 * length, lastModified and read.
 */
package com.lanteza.wms.mediacache.model;

/**
 * What every cache reader keeps: its item, its read position and an object the item attaches to it.
 */
public abstract class MediaCacheReaderBase implements IMediaCacheReader
{
	protected IMediaCacheItem mediaCacheItem = null;
	protected long pos = 0;
	protected Object opaqueObject = null;

	public void seek(long pos)
	{
		// Only stores the value; a position that is negative or past the end is kept as given.
		this.pos = pos;
	}

	public long getFilePointer()
	{
		return pos;
	}

	public IMediaCacheItem getMediaCacheItem()
	{
		return mediaCacheItem;
	}

	public void setMediaCacheItem(IMediaCacheItem mediaCacheItem)
	{
		this.mediaCacheItem = mediaCacheItem;
	}

	public Object getOpaqueObject()
	{
		return opaqueObject;
	}

	public void setOpaqueObject(Object opaqueObject)
	{
		this.opaqueObject = opaqueObject;
	}
}
