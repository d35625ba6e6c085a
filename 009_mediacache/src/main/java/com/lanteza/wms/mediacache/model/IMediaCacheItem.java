/*
 * Contract of one cached media item. It ties together the source that fetches the item, the store
 * item that holds it, block arithmetic over byte positions, and a queue of fetched blocks that are
 * not yet saved. init binds a media name to a store item. saveBlock is what the writer task calls
 * and readAhead is what the read-ahead task calls. lock and unlock keep a count of users, and
 * getInfo takes the snapshot the collector reads.
 */
package com.lanteza.wms.mediacache.model;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.util.Properties;

/**
 * One cached media item: its blocks are read from the source and kept in a store item.
 */
public interface IMediaCacheItem
{
	public String getMediaName();
	/**
	 * The read-write lock guards the item's state; getInfo's snapshot is taken under it.
	 */
	public WMSReadWriteLock getSyncLock();
	public IMediaCacheSource getMediaCacheSource();
	public void setMediaCacheSource(IMediaCacheSource mediaCacheSource);
	public void incPendingWriteCount();
	public void decPendingWriteCount();
	public long getPendingWriteCount();
	/**
	 * Pending writes are looked up by block id: add queues a block, get peeks at one, and remove
	 * takes one out.
	 */
	public void addPendingWrites(MediaCacheBlockPtr blockPtr);
	public MediaCacheBlockPtr removePendingWrites(long blockId);
	public MediaCacheBlockPtr getPendingWrites(long blockId);
	/**
	 * lock and unlock return a count, which getLockCount also reports.
	 */
	public int lock();
	public int unlock();
	public int getLockCount();
	public MediaCacheItemInfo getInfo();
	public IMediaCacheStoreItem getStoreItem();
	public IMediaCacheStoreItem getStoreItem(boolean create);
	public boolean exists();
	public boolean init(String mediaName, IMediaCacheStoreItem storeItem);
	public boolean validate();
	public boolean validate(Properties testProps);
	public long blockSize();
	public boolean isBlockInCache(long blockId);
	public MediaCacheBlockPtr getBlockPtr(long offset, long len);
	public void preload();
	public long posToBlock(long pos);
	public boolean isReadAheadTrigger(long pos, int triggerPercent);
	/**
	 * tiggerReadAhead is the name as declared; it takes the byte position to read ahead from.
	 */
	public void tiggerReadAhead(long pos);
	public void readAhead();
	public void saveBlock(MediaCacheBlockPtr blockPtr);
	public File getMediaFile();
	/**
	 * One form returns the bytes in a result of its own; the other copies into the caller's buffer
	 * at bufferOffset and returns a count.
	 */
	public MediaCacheReadResult read(MediaCacheReadContext readContext, long offset, long len);
	public long read(MediaCacheReadContext readContext, long offset, byte[] buffer, long bufferOffset, long len);
	public void close();
	public long getMinTimeToLive();
	public void setMinTimeToLive(long minTimeToLive);
	public long getMaxTimeToLive();
	public void setMaxTimeToLive(long maxTimeToLive);
	public long getBlockSize();
	public long getBlockCount();
	public String getLocalPath();
	public void setLocalPath(String localPath);
	public boolean isLocal();
	public void setLocal(boolean isLocal);
	public long length();
	public void setLength(long length);
	public long lastModified();
	public void setLastModified(long lastModified);
}
