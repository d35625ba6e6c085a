/*
 * Turns each new DVR time into a purge cut-off and asks the store's manifest which entries fall
 * before it, then hands those entries to the store for removal.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * Keeps a stream store within its DVR window: as the store's DVR time moves on, the entries
 * older than the window are purged. A window of zero keeps everything.
 */
public class DvrPurgeController implements IDvrPurgeController
{
	protected IDvrStreamStore store;
	protected long currentTime = 0;
	/**
	 * Cut-off of the last purge request, in milliseconds. A new purge runs only once the cut-off
	 * moves past it.
	 */
	protected long lastPurgeTime = 0;

	public DvrPurgeController(IDvrStreamStore store)
	{
		this.store = store;
	}

	public long getCurrentTime()
	{
		return currentTime;
	}

	public long getLastPurgeTime()
	{
		return lastPurgeTime;
	}

	public void setCurrentDvrTime(long time)
	{
		currentTime = time;
		long window = store.getDvrStorageWindowSeconds() * 1000L;
		// Example: a 60 s window gives 60000. At time 100000 the cut-off is 40000 and a purge
		// runs. A second call at 100000 returns here, because 40000 <= lastPurgeTime.
		if (window <= 0 || time - window <= lastPurgeTime)
			return;

		long purgeTime = time - window;
		IDvrManifest manifest = store.getManifest();
		if (manifest == null)
			return;
		DvrManifestEntryRangeGroup purgeRequest = manifest.getEntriesToPurge(purgeTime);
		if (purgeRequest != null && !purgeRequest.isEmpty())
			store.purgeEntries(purgeRequest);
		// This is set even when nothing was due, so the manifest isn't asked again for the same
		// cut-off. A null manifest returns before this line, so the next call retries.
		lastPurgeTime = purgeTime;
	}
}
