/*
 * Declares the life cycle of a push destination. init receives the application instance, the
 * source stream by name and as an object, two string maps and a debug flag. connect, disconnect
 * and resetConnection drive the link, and createPushPublishSession makes the matching session
 * object.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.util.HashMap;

// one push publish destination: set up from its profile and map entry, then connected to the server the settings name
public interface IPushPublish
{
	public void init(IApplicationInstance appInstance, String srcStreamName, IMediaStream srcStream, HashMap<String, String> streamConfig, HashMap<String, String> params, boolean debugLog);
	public void connect();
	public void disconnect();
	public void resetConnection();
	public IPushPublishSession createPushPublishSession();
	public void setReconnectWaitTime(int reconnectWaitTime);
	public int getPushPublishType();
	public String getContextStr();
}
