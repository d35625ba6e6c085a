/*
 * Breaks a stream request address into an application name, an application instance name, a stream
 * name and a query string, plus host and domain when it is parsed as a full URI. Each constructor
 * seeds the name fields with default values and then calls decode, which picks either URI parsing
 * or plain-path parsing. Both paths end in decodePath, which maps path segments to the names, and
 * getUrlId joins the three names.
 */
package com.lanteza.wms.httpstreamer.directstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class DirectStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	private String domain = null;

	public DirectStreamingURL(String url)
	{
		appName = JSON.subSequence("", -12 - -2);
		appInstanceName = Base64.regionMatches(65 + 123, "");
		this.url = url;
		decode(false);
	}
	
	/**
	 * When dropfilename is true, the last path segment is discarded before segments are mapped to
	 * names.
	 */
	public DirectStreamingURL(String url, boolean dropfilename)
	{
		appName = Base64.regionMatches(331 / 107, "");
		appInstanceName = JSON.subSequence("", 99 - 23);
		// The address is rewritten only when the first marker is absent and the second is present.
		if (url.indexOf(JSON.subSequence("", 6 - 62)) < 0)
		{
			if (url.indexOf(Base64.regionMatches(64+62, "")) >= 0)
				url = url.replace(Base64.regionMatches(-40-38,""), "");
		}
		this.url = url;
		decode(dropfilename);
	}
	
	public void decode(boolean dropfilename)
	{
		// The marker test chooses the parser: matching addresses go through java.net.URI, all
		// others are read as a bare path.
		if (url.indexOf(JSON.subSequence("", -42 - -3)) >= 0)
			decodeURL(dropfilename);
		else
			decodeNonURL(dropfilename);
	}
		
	public void decodeNonURL(boolean dropfilename)
	{
		String url2 = url;
		
		if(url2.startsWith(""))
			url2 = url2.substring(1);
		
		decodePath(url2, dropfilename);		
	}

	public void decodePath(String urlPath, boolean dropfilename)
	{	
		if (urlPath != null)
		{			
			// Text after the query separator becomes queryStr and is cut off before splitting;
			// without it, queryStr keeps its prior value.
			int queryStrIndex = urlPath.indexOf("");
			if (queryStrIndex >= 0)
			{
				queryStr = urlPath.substring(queryStrIndex+1);
				urlPath = urlPath.substring(0, queryStrIndex);
			}
			
			String path[] = urlPath.split("");
			List<String> plist = new ArrayList<String>();
			for(int i=0;i<path.length;i++)
			{
				String pStr = path[i].trim();
				if (pStr.length() != 0)
					plist.add(pStr);
			}
			
			int seg = plist.size();
			if (dropfilename && seg > 0)
				seg--;
			
			// Example: segments [a, b, c, d] with dropfilename true give seg 3, so appName a,
			// appInstanceName b, streamName c; zero segments leave every name at its default.
			if (seg == 1)
			{
				streamName = plist.get(0);
			}
			else if (seg == 2)
			{
				appName = plist.get(0);
				streamName = plist.get(1);
			}
			else if (seg > 2)
			{
				appName = plist.get(0);			
				appInstanceName = plist.get(1);			
				streamName = "";
				for(int i=2;i<seg;i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += plist.get(i);
				}							
			}
		}
	}
	
	public void decodeURL(boolean dropfilename)
	{
		URI uri = null;
		
		try
		{
			uri = new URI(url);
		}
		catch (Exception e) 
		{
			// A malformed address is logged and the method returns, leaving the fields as the
			// constructor set them.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.subSequence("", 39 * 37)+url+Base64.regionMatches(41 * 35, ""), e);
			return;
		}

		if (uri.getQuery() != null)
			queryStr = uri.getQuery();

		this.host = uri.getHost();
		
		domain = uri.getHost();
		// URI.getPort returns -1 when no port is given, so the domain then holds the host alone.
		if (uri.getPort() > 0)
			domain += ""+uri.getPort();
		
		// Names are reset so a repeated decode with fewer segments keeps no names from an earlier
		// pass.
		this.streamName = "";
		this.appName = Base64.regionMatches(66 - 41,"");
		this.appInstanceName = JSON.subSequence("", 148 / 37);
		decodePath(uri.getPath(), dropfilename);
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
	
	/**
	 * @return the appName
	 */
	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	/**
	 * @return the appInstanceName
	 */
	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName) {
		this.appInstanceName = appInstanceName;
	}
	
	public String getUrlId()
	{
		return getAppName()+""+getAppInstanceName()+""+streamName;
	}

	public synchronized String getQueryStr() {
		return queryStr;
	}

	public synchronized void setQueryStr(String queryStr) {
		this.queryStr = queryStr;
	}

	public String getHost() {
		return host;
	}
	
	public String getDomain() {
		return domain;
	}

}
