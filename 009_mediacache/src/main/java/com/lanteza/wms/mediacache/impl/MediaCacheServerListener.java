/*
 * Ties the cache's lifetime to the server's. onServerInit builds and starts a MediaCacheImpl, and
 * onServerShutdownStart stops it and drops the reference; the create and shutdown-complete hooks
 * do nothing.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify;

/**
 * Server listener of the media cache: starts the server-wide cache (stores, sources and worker, from the
 * media cache config file) when the server starts and stops it on shutdown.
 */
public class MediaCacheServerListener implements IServerNotify
{
	private MediaCacheImpl mediaCacheImpl = null;

	public void onServerCreate(IServer server)
	{
	}

	public void onServerInit(IServer server)
	{
		mediaCacheImpl = new MediaCacheImpl();
		mediaCacheImpl.start();
	}

	public void onServerShutdownStart(IServer server)
	{
		// The null check covers a shutdown with no init before it; clearing the field makes a
		// second shutdown call do nothing.
		if (mediaCacheImpl != null)
			mediaCacheImpl.stop();
		mediaCacheImpl = null;
	}

	public void onServerShutdownComplete(IServer server)
	{
	}
}
