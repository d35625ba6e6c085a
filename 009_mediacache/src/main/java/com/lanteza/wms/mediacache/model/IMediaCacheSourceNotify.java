/*
 * Listener called with each cache source when it is created and when it is torn down.
 */
package com.lanteza.wms.mediacache.model;

public interface IMediaCacheSourceNotify
{
	public void onMediaCacheSourceCreate(IMediaCacheSource mediaCacheSource);
	public void onMediaCacheSourceDestory(IMediaCacheSource mediaCacheSource);
}
