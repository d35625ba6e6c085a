/*
 * Per-application settings of an HTTP streamer, tied by init to an application instance and a
 * streamer definition. They cover the repeater media caster definition, stream type, domain
 * protection, HTTP origin mode and user HTTP headers. They also cover query string filtering, 4xx
 * cache control, the response to an incomplete chunk, and the limit of HTTP sessions per TCP
 * session. filterQueryStr takes the original query map and returns the filtered one.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import java.util.Map;

public interface IHTTPStreamerApplicationContext
{
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem);
	public WMSProperties getProperties();
	public IApplicationInstance getAppInstance();
	public MediaCasterItem getRepeaterMediaCasterDef();
	public String getStreamTypeStr();
	public boolean isStreamDomainProtectionActive();
	public boolean isHTTPOriginOn();
	public Map<String, String> filterQueryStr(Map<String, String> origQueryStrHash);
	public String getCacheControlStatus4xx();
	public int getResponseOnIncompleteChunk();
	public int getMaxHTTPSessionsPerTCPSession();
	public IVHost getVHost();
	public void setRepeaterMediaCasterDef(MediaCasterItem cdef);
	public void setStreamTypeStr(String streamTypeStr);
	public void setStreamDomainProtectionActive(boolean streamDomainProtectionActive);
	public int getHTTPOriginMode();
	public void setHTTPOriginMode(int httpOriginMode);
	public void setUserHTTPHeader(String name, String value);
	public Map<String, String> getUserHTTPHeaders();
	public void addQueryStrRemoveList(String removeStr);
	public void setCacheControlStatus4xx(String cacheControlStatus4xx);
	public void setResponseOnIncompleteChunk(int responseOnIncompleteChunk);
	public void setMaxHTTPSessionsPerTCPSession(int maxHTTPSessionsPerTCPSession);
}
