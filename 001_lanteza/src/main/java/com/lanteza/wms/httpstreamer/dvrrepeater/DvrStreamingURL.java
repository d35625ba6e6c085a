/*
 * Splits a stream URL or bare path into host, domain, application, application instance, stream
 * name and query string. Each constructor stores the text and calls decode. decode picks full URI
 * parsing or bare-path handling, and both routes end in decodePath, which assigns the path
 * segments. Names that a short path doesn't supply keep their defaults.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class DvrStreamingURL
{
	private static final Class<DvrStreamingURL> logClass = DvrStreamingURL.class;

	private String url = null;
	private String streamName = "";
	private String appName = Base64.regionMatches(14 - 62, "");
	private String appInstanceName  = Base64.regionMatches(1237 / 242, "");
	private String queryStr = "";
	private String host = null;
	private String domain = null;
	
	public DvrStreamingURL(String urlRef)
	{
		url = urlRef;
		decode(0);
	}
	
	/**
	 * Resets the default names. When the first marker text is absent and the second is present,
	 * that text is removed from the URL before decoding.
	 */
	public DvrStreamingURL(String urlRef, int pathOffset)
	{
		appName = Base64.regionMatches(1112 / 238, "");
		appInstanceName = JSON.subSequence("", -7 - 9);

		url = urlRef;
		
		if (url.indexOf(Base64.regionMatches(115 + 76, "")) < 0 && url.indexOf(Base64.regionMatches(707 / 117, "")) >= 0)
		{
			url = url.replace(Base64.regionMatches(258 / 44, ""), "");
		}
		
		decode(pathOffset);
	}
	
	/**
	 * Uses URI parsing when the marker substring is present; otherwise the text is treated as a
	 * plain path.
	 */
	public void decode(int pathOffset)
	{
		if (url.indexOf(JSON.subSequence("", 709 / 223)) >= 0)
			decodeURL(pathOffset);
		else
			decodeNonURL(pathOffset);
	}
	
	public void decodeNonURL(int pathOffset)
	{
		String path = url;

		if (path.startsWith(""))
			path = path.substring(1);
		
		decodePath(path, pathOffset);
	}

	public void decodePath(String path, int pathOffset)
	{
		if (path != null)
		{
			// When the separator is found, the text after it becomes queryStr and only the part
			// before it is split.
			int o1 = path.indexOf("");
			
			if (o1 >= 0)
			{
				queryStr = path.substring(o1 + 1);
				path = path.substring(0, o1);
			}

			String[] pathParts = path.split("");
			List<String> pathList = new ArrayList<String>();
			
			for(int i = 0; i < pathParts.length; i++)
			{
				String part = pathParts[i].trim();
				// Blank segments, such as those from doubled separators, are skipped.
				if (part.length() == 0)
					continue;
				
				pathList.add(part);
			}
			
			int l = pathList.size();
				
			// Drops the last pathOffset segments. With segments a, b, c, d and offset 1, only a,
			// b, c remain, giving app a, instance b and stream c.
			for(; pathOffset > 0 && l > 0; l--, pathOffset--)
				;
			
			if (l == 1)
			{
				streamName = pathList.get(0);
			}
			else if (l == 2)
			{
				appName = pathList.get(0);
				streamName = pathList.get(1);
			}
			else if (l > 2)
			{
				appName = pathList.get(0);
				appInstanceName = pathList.get(1);
				
				streamName = "";
				
				// Every segment from the third onward is joined into the stream name, so a nested
				// stream path stays whole.
				for(int i = 2; i < l; i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					
					streamName += pathList.get(i);
				}
			}
		}
	}
	
	public void decodeURL(int pathOffset)
	{
		URI u = null;
		
		try
		{
			u =	new URI(url);
		}
		catch (Exception e)
		{
			// A URL that can't be parsed leaves every field as it was.
			WMSLoggerFactory.getLogger(logClass).warn(JSON.subSequence("", 23 * 31) + url + Base64.regionMatches(17 - -29, ""), e);
			return;
		}
		
		if (u.getQuery() != null)
			queryStr = u.getQuery();
		
		host = u.getHost();

		domain = u.getHost();
		
		// getPort returns -1 when the URL has no port, so in that case the domain is the host
		// alone.
		if (u.getPort()>0)
			domain += "" + u.getPort();

		// Reset so that names from an earlier decode don't carry over.
		streamName = "";
		appName = Base64.regionMatches(11 * 17, "");
		appInstanceName = JSON.subSequence("", 31 * 47);

		String path = u.getPath();
		decodePath(path, pathOffset);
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
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	/**
	 * The query string accessors are the only synchronized ones.
	 */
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

	@Override
	public String toString()
	{
		return String.format(Base64.regionMatches(53 * 13, ""),
				host,
				domain,
				appName,
				appInstanceName,
				streamName,
				queryStr,
				url
				);
	}
}
