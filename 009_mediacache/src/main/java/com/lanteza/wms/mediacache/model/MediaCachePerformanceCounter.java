/*
 * Byte tallies, each held in an AtomicLong. Reader threads and writer tasks can add to them at the
 * same time without a lock. Every inc method adds len, which can be any long, zero included.
 */
package com.lanteza.wms.mediacache.model;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Byte counts of a media cache or of one of its sources: read from the source, read from the cache,
 * and how each read was served (hit in pending writes or in the store, or a miss).
 */
public class MediaCachePerformanceCounter
{
	private AtomicLong readSource = new AtomicLong();
	private AtomicLong readCache = new AtomicLong();
	private AtomicLong hitPendingWrites = new AtomicLong();
	private AtomicLong hitStore = new AtomicLong();
	/**
	 * The three miss kinds: the block was not cached, the writer was full, or the store was full.
	 */
	private AtomicLong missNotInCache = new AtomicLong();
	private AtomicLong missWriteFull = new AtomicLong();
	private AtomicLong missStoreFull = new AtomicLong();

	public void incReadSource(long len)
	{
		// addAndGet wraps to negative once the total passes Long.MAX_VALUE.
		readSource.addAndGet(len);
	}

	public void incReadCache(long len)
	{
		readCache.addAndGet(len);
	}

	public void incHitPendingWrites(long len)
	{
		hitPendingWrites.addAndGet(len);
	}

	public void incHitStore(long len)
	{
		hitStore.addAndGet(len);
	}

	public void incMissNotInCache(long len)
	{
		missNotInCache.addAndGet(len);
	}

	public void incMissWriteFull(long len)
	{
		missWriteFull.addAndGet(len);
	}

	public void incMissStoreFull(long len)
	{
		missStoreFull.addAndGet(len);
	}
}
