/*
 * Listener called with each cache store when it is created and when it is torn down.
 */
package com.lanteza.wms.mediacache.model;

public interface IMediaCacheStoreNotify
{
	public void onMediaCacheStoreCreate(MediaCacheStore mediaCacheStore);
	public void onMediaCacheStoreDestory(MediaCacheStore mediaCacheStore);
}
