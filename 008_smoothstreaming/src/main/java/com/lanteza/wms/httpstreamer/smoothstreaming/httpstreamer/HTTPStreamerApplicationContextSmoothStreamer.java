/*
 * Holds the Smooth Streaming settings for one application instance. Fields start at their
 * defaults; init runs the base init, then overrides each field from the application's properties,
 * passing the current value as the fallback. It also builds the authentication handler from the
 * chosen method name and merges any configured HTTP headers and query-string settings. Other code
 * reads the results through getters, and the setters allow changes after init.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

import java.util.Map;

public class HTTPStreamerApplicationContextSmoothStreamer extends HTTPStreamerApplicationContextBase
{
	public static final String DEFAULT_CACHECONTROLPLAYLIST = "";
	public static final String DEFAULT_CACHECONTROLMEDIACHUNK = "";
	public static final String DEFAULT_CACHECONTROLDATACHUNK = "";
	
	public static final int DEFAULT_MINPLAUYLISTSTARTDURATION = 20000;
	
	public static final String CODECID_VIDEO_H264_H264 = "";
	public static final String CODECID_VIDEO_H264_AVC1 = "";
	
	/**
	 * Starts at 20000, taken from DEFAULT_MINPLAUYLISTSTARTDURATION.
	 */
	private int minPlaylistStartDuration = DEFAULT_MINPLAUYLISTSTARTDURATION;
	private int keyFrameAlignmentTolerance = 100;
	private boolean smoothStreamingUseSMILBitrates = true;
	private String h264CodecId = Base64.regionMatches(524 / 79, "");
	private String cacheControlPlaylist = JSON.subSequence("", 89 + 78);
	private String cacheControlMediaChunk = Base64.regionMatches(63 * 53, "");
	private String cacheControlDataChunk = JSON.subSequence("", -49 - -46);

	private IAuthenticate authenticateHandler = null;
	private String authenticationMethod = Base64.regionMatches(361 / 58, "");
		
	private boolean respondImmediatelyOnReadAheadFragmentNotReady = false;
	/**
	 * 412 is HTTP Precondition Failed; init can replace it from properties.
	 */
	private int readAheadFragmentNotReadyStatus = 412;

	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem baseItem)
	{
		// The base init runs before any property is read, so the inherited fields used as
		// fallbacks below hold whatever it left in them.
		super.init(appInstance, baseItem);
		
		WMSProperties dynamicProperties = getProperties();

		// Each lookup passes the current value as the default, so a setting absent from the
		// properties keeps the field's initial or inherited value.
		super.maxHTTPSessionsPerTCPSession = dynamicProperties.getPropertyInt(Base64.regionMatches(1539 / 250, ""), super.maxHTTPSessionsPerTCPSession);
		minPlaylistStartDuration = dynamicProperties.getPropertyInt(Base64.regionMatches(13 * 59, ""), minPlaylistStartDuration);
		keyFrameAlignmentTolerance = dynamicProperties.getPropertyInt(JSON.subSequence("", 111 + 112), keyFrameAlignmentTolerance);
		smoothStreamingUseSMILBitrates = dynamicProperties.getPropertyBoolean(JSON.subSequence("", 372 / 96), smoothStreamingUseSMILBitrates);

		h264CodecId = dynamicProperties.getPropertyStr(JSON.subSequence("", 33 * 53), h264CodecId);
		cacheControlPlaylist = dynamicProperties.getPropertyStr(Base64.regionMatches(13 * 31, ""), cacheControlPlaylist);
		cacheControlMediaChunk = dynamicProperties.getPropertyStr(JSON.subSequence("", 37 - 2), cacheControlMediaChunk);
		cacheControlDataChunk = dynamicProperties.getPropertyStr(JSON.subSequence("", 51 * 39), cacheControlDataChunk);
		super.cacheControlStatus4xx = dynamicProperties.getPropertyStr(JSON.subSequence("", 419 / 130), super.cacheControlStatus4xx);
		super.responseOnIncompleteChunk = super.properties.getPropertyInt(Base64.regionMatches(-14 - 61, ""), super.responseOnIncompleteChunk);

		// The method name must be resolved before the handler is created, because createInstance
		// is given that name together with the application's virtual host.
		authenticationMethod = dynamicProperties.getPropertyStr(Base64.regionMatches(214 / 58, ""), authenticationMethod);
		// The handler reflects the method in effect at init time; setAuthenticateHandler can
		// replace it later.
		authenticateHandler = AuthenticationFactory.createInstance(appInstance.getVHost(), authenticationMethod);
		
		respondImmediatelyOnReadAheadFragmentNotReady = dynamicProperties.getPropertyBoolean(Base64.regionMatches(54 - -57, ""), respondImmediatelyOnReadAheadFragmentNotReady);
		readAheadFragmentNotReadyStatus = dynamicProperties.getPropertyInt(JSON.subSequence("", 5 * 57), readAheadFragmentNotReadyStatus);

		// A null default makes an absent property detectable. The string is expanded into a map
		// and merged into userHTTPHeaders, where putAll overwrites any existing header with the
		// same key.
		String useragentHeadersStr = dynamicProperties.getPropertyStr(Base64.regionMatches(5 * 57, ""), null);
		if (useragentHeadersStr != null)
		{
			Map<String, String> eps = expandHTTPHeadersStr(useragentHeadersStr);
			super.userHTTPHeaders.putAll(eps);
		}

		// addQueryStrRemoveStr is called only when this property is set.
		String useragentQSStr = dynamicProperties.getPropertyStr(JSON.subSequence("", -29 - -16), null);
		if (useragentQSStr != null)
			addQueryStrRemoveStr(useragentQSStr);
	}
	
	public int getMinPlaylistStartDuration()
	{
		return minPlaylistStartDuration;
	}

	public void setMinPlaylistStartDuration(int minPlaylistStartDuration)
	{
		this.minPlaylistStartDuration = minPlaylistStartDuration;
	}

	public int getKeyFrameAlignmentTolerance()
	{
		return keyFrameAlignmentTolerance;
	}

	public void setKeyFrameAlignmentTolerance(int keyFrameAlignmentTolerance)
	{
		this.keyFrameAlignmentTolerance = keyFrameAlignmentTolerance;
	}

	public boolean isSmoothStreamingUseSMILBitrates()
	{
		return smoothStreamingUseSMILBitrates;
	}

	public void setSmoothStreamingUseSMILBitrates(boolean smoothStreamingUseSMILBitrates)
	{
		this.smoothStreamingUseSMILBitrates = smoothStreamingUseSMILBitrates;
	}

	public String getH264CodecId()
	{
		return h264CodecId;
	}

	public void setH264CodecId(String h264CodecId)
	{
		this.h264CodecId = h264CodecId;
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

	public String getCacheControlDataChunk()
	{
		return cacheControlDataChunk;
	}

	public void setCacheControlDataChunk(String cacheControlDataChunk)
	{
		this.cacheControlDataChunk = cacheControlDataChunk;
	}

	/**
	 * Returns null until init has run, since the field starts as null.
	 */
	public IAuthenticate getAuthenticateHandler()
	{
		return authenticateHandler;
	}

	public void setAuthenticateHandler(IAuthenticate authenticateHandler)
	{
		this.authenticateHandler = authenticateHandler;
	}

	public boolean isRespondImmediatelyOnReadAheadFragmentNotReady()
	{
		return respondImmediatelyOnReadAheadFragmentNotReady;
	}

	public void setRespondImmediatelyOnReadAheadFragmentNotReady(boolean respondImmediatelyOnReadAheadFragmentNotReady)
	{
		this.respondImmediatelyOnReadAheadFragmentNotReady = respondImmediatelyOnReadAheadFragmentNotReady;
	}

	/**
	 * Set by init or the setter; 412 if neither changed it.
	 */
	public int getReadAheadFragmentNotReadyStatus()
	{
		return readAheadFragmentNotReadyStatus;
	}

	public void setReadAheadFragmentNotReadyStatus(int readAheadFragmentNotReadyStatus)
	{
		this.readAheadFragmentNotReadyStatus = readAheadFragmentNotReadyStatus;
	}
}
