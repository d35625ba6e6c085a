/*
 * Holds DVR chunk streaming settings for one application instance. init runs the base
 * initialisation and then reads four properties; each falls back to its current value, so an unset
 * property keeps the default. Two of them are inherited fields, the cache-control value for 4xx
 * responses and the response used on an incomplete chunk; the getters and setters here expose the
 * other two.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextDvrChunkStreamer extends HTTPStreamerApplicationContextBase
{
	private boolean dvrChunkDebugFragmentRequestErrors = false;
	/**
	 * This default stays in effect unless init finds the cache-control property.
	 */
	private String cacheControl = JSON.subSequence("", -46 - -42);
	
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem item)
	{
		super.init(appInstance, item);

		WMSProperties props = getProperties();
		
		dvrChunkDebugFragmentRequestErrors = props.getPropertyBoolean(JSON.subSequence("", 3 * 7), dvrChunkDebugFragmentRequestErrors);
		cacheControl = getProperties().getPropertyStr(Base64.regionMatches(-63 - 25, ""), cacheControl);
		cacheControlStatus4xx = props.getPropertyStr(Base64.regionMatches(31 * 11, ""), cacheControlStatus4xx);
		
		responseOnIncompleteChunk = properties.getPropertyInt(Base64.regionMatches(38 + 80, ""), responseOnIncompleteChunk);
	}
	
	public String getCacheControl()
	{
		return cacheControl;
	}

	public void setCacheControl(String cacheControl)
	{
		this.cacheControl = cacheControl;
	}

	public boolean isDvrChunkDebugFragmentRequestErrors()
	{
		return dvrChunkDebugFragmentRequestErrors;
	}

	public void setDvrChunkDebugFragmentRequestErrors(boolean dvrChunkDebugFragmentRequestErrors)
	{
		this.dvrChunkDebugFragmentRequestErrors = dvrChunkDebugFragmentRequestErrors;
	}
}
