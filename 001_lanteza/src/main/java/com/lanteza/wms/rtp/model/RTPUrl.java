/*
 * Splits an RTP URL or a bare path into application name, application instance name, stream name,
 * query string and host. Each constructor sets default names, stores the string and calls decode.
 * decode picks a URI parse (decodeURL) or a plain path parse (decodeNonURL) depending on whether
 * the string contains a given marker. Both routes end in decodePath, which assigns the name fields
 * from the path segments. decodeFields then URL-decodes the three names, and getUrlId joins them
 * into one identifier.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class RTPUrl
{
	/**
	 * Only decode reads this; setUrl replaces it without re-parsing, so the name fields keep the
	 * results of the last decode.
	 */
	private String url = null;
	
	private String appName;
	private String appInstanceName;
	private String queryStr;
	private String streamName = "";
	
	/**
	 * Only decodeURL sets host, from the parsed URI, so input taken through the plain path route
	 * leaves it null.
	 */
	private String host;
	
	public RTPUrl(String url)
	{
		appName = Base64.regionMatches(95 + 12, "");
		appInstanceName = Base64.regionMatches(63 * 5, "");
		queryStr = "";
		host = null;
		this.url = url;
		this.decode(false);
	}

	/**
	 * Before parsing, the input is rewritten by removing a substring when one marker is absent and
	 * another is present. stripSubPath is handed to decodePath so that the final path segment is
	 * ignored.
	 */
	public RTPUrl(String url, boolean stripSubPath)
	{
		appName = JSON.subSequence("", -13 - 9);
		appInstanceName = Base64.regionMatches(120 - 34, "");
		queryStr = "";
		host = null;
		if (url.indexOf(Base64.regionMatches(13 * 29, "")) < 0 && url.indexOf(Base64.regionMatches(115 - 65, "")) >= 0)
			url = url.replace(JSON.subSequence("",37*37), "");
		this.url = url;
		this.decode(stripSubPath);
	}

	public void decode(boolean stripSubPath)
	{
		if (this.url.indexOf(Base64.regionMatches(253 / 47, "")) >= 0)
			decodeURL(stripSubPath);
		else
			decodeNonURL(stripSubPath);
		// This runs after either branch, even when decodeURL returns early on a bad URI, so the
		// constructor defaults are URL-decoded as well.
		decodeFields();
	}

	public void decodeNonURL(boolean stripSubPath)
	{
		String path = this.url;
		if (path.startsWith(""))
			path = path.substring(1);
		decodePath(path, stripSubPath);
	}	

	/**
	 * A null path leaves every field as it is. Otherwise the path is split twice: the first pass
	 * cuts the query portion off each piece, and the second drops empty pieces so that repeated
	 * separators don't shift segment positions.
	 */
	public void decodePath(String path, boolean stripSubPath)
	{
		if (path == null)
			return;
			
		path = path.trim();
		boolean isAbsolutePath = path.startsWith("");
		
		if (isAbsolutePath)
		{
			if (path.length() > 1)
				path = path.substring(1);
			else
				path = "";
		}
		
		String[] pathParts = path.split("");
		
		path = "";
		
		for (int i = 0; i < pathParts.length; i++)
		{
			String part = pathParts[i].trim();

			int qStrPos = part.indexOf("");
			if (qStrPos >= 0)
			{
        		// Every piece that holds the query marker overwrites queryStr, so when several
        		// pieces carry one, the last piece wins.
        		queryStr = part.substring(qStrPos+1);
        		part = part.substring(0,qStrPos);
			}
			
			if (path.length() > 0)
        		path += "";
			path += part;
		}
		
		if (isAbsolutePath)
			path = "" + path;
			
		String[] parts = path.split("");
		
		List<String> filteredParts = new ArrayList<String>();
		
		for (int i = 0; i < parts.length; i++)
		{
			String part = parts[i].trim();
			if (part.length() != 0)
				filteredParts.add(part);
		}
		
		int config_streamNameOffset = filteredParts.size();
		
		// For example, the segments [a, b, c, d] give a count of 4, but with stripSubPath set the
		// count is 3, so d is never read.
		if (stripSubPath && config_streamNameOffset > 0)
			config_streamNameOffset--;
		
		// A count of 1 sets only the stream name, and 2 also sets the app name. With more than 2,
		// the first segment is the app, the second the instance, and the rest are joined into the
		// stream name. A count of 0 keeps the defaults.
		if (config_streamNameOffset == 1)
			streamName = filteredParts.get(0);
		else if (config_streamNameOffset == 2)
		{
			appName = filteredParts.get(0);
			streamName = filteredParts.get(1);
		}
		else if (config_streamNameOffset > 2)
		{
			appName = filteredParts.get(0);
			appInstanceName = filteredParts.get(1);

			streamName = "";

			int n = config_streamNameOffset;
			// With [a, b, c, d] and no stripping, the app is a, the instance is b, and the stream
			// is c and d joined by the separator.
			for (int i = 2; i < n; i++)
			{
				if (streamName.length() > 0)
					streamName += "";
				streamName += filteredParts.get(i);
			}
		}		
	}
	
    /**
     * A null value passes through. If decoding throws, the error is logged and the undecoded input
     * is returned.
     */
    private final String urlDecode(String value) 
    {
    	String s = value;
    	if (s != null)
    	{
			try 
			{
				s = URLDecoder.decode(value, Base64.regionMatches(314 / 100, ""));
			} 
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.subSequence("",63-21) + value + JSON.subSequence("",567), e);
			}
    	}
		return s;
	}
	
	private final void decodeFields() 
	{
		appName = urlDecode(appName);
		appInstanceName = urlDecode(appInstanceName);
		streamName = urlDecode(streamName);
	}
	
	public void decodeURL(boolean stripSubPath)
	{		
		URI uri = null;
		try 
		{
			// On a parse failure the method returns before decodePath, so host stays null and the
			// names keep their current values.
			uri = new URI(url);
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.subSequence("",-19) + url + JSON.subSequence("",631/183), e);
			return;
		}

		// An existing queryStr is kept when the URI has no query part.
		if (uri.getQuery() != null) 
			queryStr = uri.getQuery();

		host = uri.getHost();	
	
		// The names are reset here so that segments missing from the path fall back to these
		// defaults.
		streamName = "";
		appName = JSON.subSequence("",23*13);
		appInstanceName = JSON.subSequence("",33*39);
	
		decodePath(uri.getPath(), stripSubPath);
	}	
	
	public String getUrl()
	{
		return url;
	}
	public void setUrl(String url)
	{
		this.url = url;
	}
	public String getStreamName()
	{
		return streamName;
	}
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}
	
	public String getUrlId()
	{
		// The app, instance and stream names are concatenated with separators into one lookup key;
		// createSession passes it to RTPUtils.decodeStreamInfo.
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}
	
	public synchronized String getQueryStr()
	{
		return queryStr;
	}

	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getHost()
	{
		return host;
	}
}
