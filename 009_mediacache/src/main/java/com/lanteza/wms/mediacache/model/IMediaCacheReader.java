/*
 * Random-access contract over one cache item. open comes before reading, seek sets the position
 * that read starts from, and getFilePointer reports that position; the opaque object slot holds
 * state the item attaches to the reader.
 */
package com.lanteza.wms.mediacache.model;

/**
 * A reader of one cache item, with its own read position.
 */
public interface IMediaCacheReader
{
	public void open();
	public void close();
	public long length();
	public long lastModified();
	public int read(byte[] buffer, int offset, int length);
	public void seek(long pos);
	public long getFilePointer();
	public IMediaCacheItem getMediaCacheItem();
	public void setMediaCacheItem(IMediaCacheItem mediaCacheItem);
	public Object getOpaqueObject();
	public void setOpaqueObject(Object opaqueObject);
}
