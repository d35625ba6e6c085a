/*
 * Splits a streaming request address into an application name, an application instance name, a
 * stream name and a query string, plus host and domain when the address is a full URI. Both
 * constructors set default names and then call decode. decode picks decodeURL for a full URI or
 * decodeNonURL for a bare path. Both end in decodePath, which replaces the defaults with values
 * from the path segments. Only the query string accessors are synchronized.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SanJoseStreamingURL
{	
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	private String domain = null;
	
	/**
	 * dstip is the number of trailing path segments to ignore, passed through decode to
	 * decodePath. The url loses one substring first, but only when one marker is absent and
	 * another is present.
	 */
	public SanJoseStreamingURL(String url, int dstip)
	{
		appName = JSON.subSequence("", 35*27);
		appInstanceName = JSON.subSequence("", 7*33);
		if (url.indexOf(Base64.regionMatches(411 / 93, "")) < 0)
		{
			if (url.indexOf(JSON.subSequence("", -52-27)) >= 0)
			{
				url = url.replace(Base64.regionMatches(414 / 76, ""), "");
			}
		}
		this.url = url;
		decode(dstip);
	}
	public SanJoseStreamingURL(String url)
	{
		appName = JSON.subSequence("", -39-16);
		appInstanceName = JSON.subSequence("", -4+118);
		this.url = url;
		decode(0);
	}	

	public void decode(int dstip)
	{
		if (url.indexOf(JSON.subSequence("", 14-52)) >= 0)
			decodeURL(dstip);
		else
			decodeNonURL(dstip);
	}
	
	public void decodeNonURL(int dstip)
	{
		String path = url;
		
		if (path.startsWith(""))
			path = path.substring(1);
		
		decodePath(path, dstip);
	}
	
	public void decodePath(String path, int dstip)
	{
		// A null path, as URI.getPath gives for an opaque URI, leaves every field at its current
		// value.
		if(path != null)
		{
			int idx = path.indexOf("");
			if(idx >= 0)
			{
				queryStr = path.substring(idx+1);
				path = path.substring(0,idx);
			}
			
			String pathParts[] = path.split("");
			
			List<String> pathList = new ArrayList<String>();
			int l = pathParts.length;
			for(int i=0; i<l; i++)
			{
				String pathPart = pathParts[i].trim();
				if (pathPart.length() != 0)
				{
					pathList.add(pathPart);
				}
			}

			int pathListLen = pathList.size();

			// Drops dstip segments from the end by shortening the count, never below zero.
			// Example: segments a, b, c, d with dstip 1 give a count of 3, so appName is a,
			// appInstanceName is b, streamName is c, and d is ignored. With dstip 4 or more the
			// count is 0 and no name changes.
			int ipshift = dstip;
			while(ipshift > 0 && pathListLen > 0)
			{
				pathListLen--;
				ipshift--;
			}
			
			if(pathListLen == 1)
			{
				streamName = pathList.get(0);
			}
			else if(pathListLen == 2)
			{
				appName = pathList.get(0);
				streamName = pathList.get(1);
			}
			else if(pathListLen > 2)
			{
				appName = pathList.get(0);
				appInstanceName = pathList.get(1);
				streamName = "";
				for(int i=2; i<pathListLen; i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += pathList.get(i);
				}
			}
		}
	}
	
	public void decodeURL(int dstip)
	{
		URI urlURI = null;
		try
		{
			urlURI = new URI(url);
		}
		catch (Exception e)
		{
			// If the URI does not parse, a warning is logged and the names keep their constructor
			// values, while host and domain stay null.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.regionMatches(74-35, "")+url+Base64.regionMatches(51-(-50), ""),e);
			return;
		}
		
		if (urlURI.getQuery() != null)
			queryStr = urlURI.getQuery();
		
		host = urlURI.getHost();
		domain = urlURI.getHost();
		// getPort gives -1 when the URI has no port, so the domain is then just the host.
		if (urlURI.getPort() > 0)
			domain += ""+urlURI.getPort();
		
		// Names are reset before decodePath so that a path with no usable segments does not keep
		// values from an earlier decode.
		streamName = "";
		appName = JSON.subSequence("", 15-(-21));
		appInstanceName = Base64.regionMatches(710 / 158, "");
		
		decodePath(urlURI.getPath(), dstip);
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
		return getAppName()+""+getAppInstanceName()+""+streamName;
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
    
	public String getDomain()
	{
		return domain;
	}

}
