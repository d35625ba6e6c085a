/*
 * Both callbacks get a type string, the stream and the session, so one listener can tell
 * destinations apart by type.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.wms.stream.IMediaStream;

// told by the application instance when a push publish session starts or ends
public interface IPushPublishSessionNotify
{
	public void onPushPublishSessionCreate(String type, IMediaStream stream, IPushPublishSession pushPublishSession);
	public void onPushPublishSessionDestroy(String type, IMediaStream stream, IPushPublishSession pushPublishSession);
}
