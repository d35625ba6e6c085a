/*
 * Contract for turning a played stream's context into the cache's media name. init is given the
 * cache first; getMediaNameFromContext then receives the application instance, the stream, the
 * client id, the requested name and the file extension.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Maps a played stream to the media name the cache looks up (class named in the cache settings).
 */
public interface IMediaCacheContextMapper
{
	public void init(MediaCache mediaCache);
	public String getMediaNameFromContext(IApplicationInstance appInstance, IMediaStream stream, String clientId, String mediaName, String fileExt);
}
