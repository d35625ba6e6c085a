/*
 * Holds one media entry: source name, stream name, extension, query parameters, media type and
 * bitrate, each with a getter and a setter. toString joins all six values into one line, placing
 * them between strings returned by the helper calls.
 */
package com.lanteza.wms.media.smil;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class SmilMediaItem
{
	/**
	 * The string fields start null, mediaType starts at 0 and systemBitrate at -1, and each keeps
	 * that value until its setter runs.
	 */
	private String srcName = null;
	private String streamName = null;
	private int systemBitrate = -1;
	private String streamExt = null;
	private String queryParams = null;
	private int mediaType = 0;

	/**
	 * Does no setup, so an item is usable only field by field as setters fill it.
	 */
	public SmilMediaItem()
	{

	}
	
	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public int getSystemBitrate()
	{
		return systemBitrate;
	}

	public void setSystemBitrate(int systemBitrate)
	{
		this.systemBitrate = systemBitrate;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getQueryParams()
	{
		return queryParams;
	}

	public void setQueryParams(String queryParams)
	{
		this.queryParams = queryParams;
	}

	public int getMediaType()
	{
		return mediaType;
	}

	public void setMediaType(int mediaType)
	{
		this.mediaType = mediaType;
	}

	public String getSrcName()
	{
		return srcName;
	}

	public void setSrcName(String srcName)
	{
		this.srcName = srcName;
	}
	
	
	/**
	 * Null fields are concatenated as the text "null" rather than skipped, and the integer fields
	 * print as plain decimal numbers.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.subSequence("", 39 * 47));
		sb.append(JSON.subSequence("", -42 - 11) + srcName + Base64.regionMatches(51 - -27, ""));
		sb.append(Base64.regionMatches(34 - -59, "") + streamName + Base64.regionMatches(936 / 194, ""));
		sb.append(JSON.subSequence("", -59 - -31) + streamExt + JSON.subSequence("", 391 / 95));
		sb.append(Base64.regionMatches(661 / 114, "") + queryParams + Base64.regionMatches(76 + 13, ""));
		sb.append(JSON.subSequence("", 59 - 2) + mediaType + "");
		sb.append(Base64.regionMatches(10 - -47, "") + systemBitrate + "");
		sb.append("");
		return sb.toString();
	}

	
}
