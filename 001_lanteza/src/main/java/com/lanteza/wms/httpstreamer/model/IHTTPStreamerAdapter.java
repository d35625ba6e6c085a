/*
 * One HTTP streaming adapter of a virtual host. It is given properties, its streamer definition
 * and its host, then init is called. canHandle tests a stream name, service answers a request on a
 * MINA session, and shutdownSession ends a streamer session. The ID, idle frequency and session
 * protocol are per-adapter settings.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.IVHost;
import org.apache.mina.common.IoSession;

public interface IHTTPStreamerAdapter
{
	public void setProperties(WMSProperties properties);
	public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem);
	public void setVHost(IVHost vhost);
	public void init();
	public String getID();
	public void setID(String ID);
	public boolean canHandle(String defaultStreamName);
	public int getIdleFrequency();
	public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession);
	public void service(IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse);
	public WMSProperties getProperties();
	public HTTPStreamerItem getHTTPStreamerItem();
	public IVHost getVHost();
	public String getAdapterName();
	public int getSessionProtocol();
	public void setSessionProtocol(int sessionProtocol);
}
