/*
 * markAllAsDiscontinuity locks this object, while builder, timeout and lastUpdate are volatile so
 * isSessionValid can read them without a lock.
 */
package com.lanteza.wms.pushpublish.model;

import java.util.HashMap;
import java.util.Map;

// the playlists of an HTTP push by rendition (users lock it around the map); may outlive its builder
// (playlist across sessions) until the playlist timeout; the watchdog reads its state without the lock
public class PushPublishHTTPPlaylistMap implements IPushPublishCrossSession
{
	public Map<Integer, PushPublishHTTPPlaylistList> map = new HashMap<Integer, PushPublishHTTPPlaylistList>();
	public volatile long lastUpdate = System.currentTimeMillis();
	private volatile PushPublishHTTPBase builder = null;
	private volatile long timeout = 0;

	public PushPublishHTTPPlaylistMap(PushPublishHTTPBase builder)
	{
		setBuilder(builder);
	}

	public PushPublishHTTPBase getBuilder()
	{
		return builder;
	}

	/**
	 * Attaching a builder copies its playlist timeout. Detaching with null stamps lastUpdate, so
	 * the grace period counts from the moment of detaching.
	 */
	public void setBuilder(PushPublishHTTPBase builder)
	{
		this.builder = builder;
		if (builder != null)
			timeout = builder.getPlaylistTimeout();
		else
			lastUpdate = System.currentTimeMillis();
	}

	// the next entry of every list starts after a discontinuity
	public synchronized void markAllAsDiscontinuity()
	{
		for (PushPublishHTTPPlaylistList list : map.values())
			list.markEntryAsDiscontinuity = true;
	}

	@Override
	public boolean isSessionValid()
	{
		// Example: with timeout 30000 and a detach at t, the map stays valid until just before
		// t+30000. A map built with a null builder keeps timeout 0 and is invalid at once.
		return builder != null || System.currentTimeMillis() - lastUpdate < timeout;
	}
}
