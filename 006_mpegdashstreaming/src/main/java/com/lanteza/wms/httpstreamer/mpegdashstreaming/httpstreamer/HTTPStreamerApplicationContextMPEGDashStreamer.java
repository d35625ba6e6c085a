/*
 * Holds the MPEG-DASH streaming settings for one application and fills them from the application's
 * properties when init is called. init lets the base class initialize first, then replaces
 * inherited limits and cache-control values and this class's own playlist-host and cache-control
 * fields with configured values. Each lookup passes the field's current value as its fallback.
 * Getters and setters expose the playlist and chunk fields afterward, so a setter called before
 * init can be overwritten by it.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

import java.util.Map;

public class HTTPStreamerApplicationContextMPEGDashStreamer extends HTTPStreamerApplicationContextBase
{
	protected static final Class<HTTPStreamerApplicationContextMPEGDashStreamer> CLASS = HTTPStreamerApplicationContextMPEGDashStreamer.class;
	protected static final String CLASSNAME = "";
	
	public static final String DEFAULT_CACHECONTROLPLAYLIST = "";
	public static final String DEFAULT_CACHECONTROLMEDIACHUNK = "";
	
	/**
	 * Stays null until a configured value or a setter supplies one; unlike the fields below it has
	 * no built-in default.
	 */
	private String playlistHostDomain = null;
	private String playlistHostProtocol = Base64.regionMatches(672 / 114, "");
	private String cacheControlPlaylist = JSON.subSequence("", 23 * 5);
	private String cacheControlMediaChunk = JSON.subSequence("", 22 - 44);
	
	
    @Override
	public void init(IApplicationInstance appInstance,HTTPStreamerItem httpStreamerItem)
	{
    	// Runs before any property is read, so the inherited fields overridden below start from
    	// their base-class values and the base-class state is in place for the reads that follow.
    	super.init(appInstance, httpStreamerItem);
    	
		WMSProperties props = getProperties();
		
		// Each lookup below passes the field's own value as the fallback, so a missing property
		// leaves the earlier value in place.
		super.maxHTTPSessionsPerTCPSession = props.getPropertyInt(Base64.regionMatches(85 + 79, ""),super.maxHTTPSessionsPerTCPSession);

		this.playlistHostDomain = props.getPropertyStr(JSON.subSequence("", 55 * 41), this.playlistHostDomain);
		this.playlistHostProtocol = props.getPropertyStr(Base64.regionMatches(34 - -55, ""), this.playlistHostProtocol);

		this.cacheControlPlaylist = props.getPropertyStr(Base64.regionMatches(33 - 30, ""), this.cacheControlPlaylist);
		this.cacheControlMediaChunk = props.getPropertyStr(Base64.regionMatches(689 / 194, ""), this.cacheControlMediaChunk);
		super.cacheControlStatus4xx = props.getPropertyStr(JSON.subSequence("", 4 - -38), super.cacheControlStatus4xx);
		super.responseOnIncompleteChunk = super.properties.getPropertyInt(Base64.regionMatches(94 - 90, ""), super.responseOnIncompleteChunk);
		
		// Extra HTTP headers are optional; when present they are expanded into a map and merged
		// into the inherited header map, so a configured name replaces an earlier entry with the
		// same name.
		String HTTPHeadersStr = props.getPropertyStr(Base64.regionMatches(15 * 23, ""), null);
		if (HTTPHeadersStr!=null)
		{
			Map<String, String> userHTTPHeadersTmp = expandHTTPHeadersStr(HTTPHeadersStr);
			super.userHTTPHeaders.putAll(userHTTPHeadersTmp);
		}
    	
		// A query-string removal rule is registered only when the property is set.
		String queryStrToRemoveFromURLStr = props.getPropertyStr(Base64.regionMatches(5 - -54, ""), null);
		if (queryStrToRemoveFromURLStr!=null)
		{
			addQueryStrRemoveStr(queryStrToRemoveFromURLStr);
		}
		
	}
	
	public String getPlaylistHostDomain()
	{
		return playlistHostDomain;
	}
	
	public void setPlaylistHostDomain(String playlistHostDomain)
	{
		this.playlistHostDomain = playlistHostDomain;
	}
	
	public String getPlaylistHostProtocol()
	{
		return playlistHostProtocol;
	}
	
	public void setPlaylistHostProtocol(String playlistHostProtocol)
	{
		this.playlistHostProtocol = playlistHostProtocol;
	}
	
	public String getCacheControlPlaylist()
	{
		return cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String cacheControlPlaylist)
	{
		this.cacheControlPlaylist = cacheControlPlaylist;
	}

	public String getCacheControlMediaChunk()
	{
		return cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk)
	{
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}
		
	
}
