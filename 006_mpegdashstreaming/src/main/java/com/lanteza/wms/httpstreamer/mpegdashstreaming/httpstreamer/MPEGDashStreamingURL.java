/*
 * Splits a streaming request, either a full URL or a bare path, into application, instance and
 * stream names plus query string, host and domain. Each constructor sets default names and calls
 * decode, which picks URI parsing or plain-path parsing; both end in decodePath, which counts the
 * non-empty path segments to decide which names they fill. getUrlId joins the three names into one
 * key.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class MPEGDashStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	private String domain = null;

	public MPEGDashStreamingURL(String url)
	{
		this.appName = JSON.subSequence("", 476 / 129);
		this.appInstanceName = JSON.subSequence("", -39 - 21);
		this.url = url;
		decode(false);
	}
	
	public MPEGDashStreamingURL(String url,boolean isPlaylist)
	{
		this.appName = Base64.regionMatches(-52 - 23, "");
		this.appInstanceName = JSON.subSequence("", 401 / 65);
		// The URL may be rewritten before decoding, only when one marker is absent and another is
		// present.
		if (url.indexOf(JSON.subSequence("", 51 - 16))<0)
		{
			if (url.indexOf(Base64.regionMatches(1 - -1, ""))>=0)
			{
				url = url.replace(JSON.subSequence("", 28 + 49), "");
			}
		}
		this.url = url;
		decode(isPlaylist);
	}
	
	public void decode(boolean isPlaylist)
	{
		if (url.indexOf(Base64.regionMatches(44 - 13, ""))>=0)
		{
			decodeURL(isPlaylist);
		}
		else
		{
			decodeNonURL(isPlaylist);
		}
	}
	
	public void decodeNonURL(boolean isPlaylist)
	{
		String appAndStream = url;
		if (appAndStream.startsWith(""))
			appAndStream = appAndStream.substring(1);
		
		decodePath(appAndStream, isPlaylist);
	}
	
	/**
	 * Empty segments are dropped before counting. For segments a, b, c, d with isPlaylist true,
	 * numParts is 3: app a, instance b, stream c, and d is ignored; with false the stream joins c
	 * and d. One segment sets only the stream name; none leaves every name as it was.
	 */
	public void decodePath(String appAndStream,boolean isPlaylist)
	{
		if (appAndStream!=null)
		{
			int pos = appAndStream.indexOf("");
			if (pos>=0)
			{
				queryStr = appAndStream.substring(pos+1);
				appAndStream =  appAndStream.substring(0,pos);
			}		
			String[] tmp = appAndStream.split("");
			List<String> parts = new ArrayList<String>();
			int i;
			for(i=0;i<tmp.length;i++)
			{
				String part = tmp[i].trim();
				if (part.length()==0)
					continue;
				parts.add(part);
			}
			int numParts = parts.size();
			// a playlist path ends in the manifest name, which is not part of the stream name
			if (isPlaylist)
			{
				if (numParts>0)
					numParts--;	
			}
			 
			if (numParts==1)
			{
				this.streamName = parts.get(0);
			}
			else if (numParts==2)
			{
				this.appName = parts.get(0);
				this.streamName = parts.get(1);
			}
			else if (numParts>2)
			{
				this.appName = parts.get(0);
				this.appInstanceName = parts.get(1);
				this.streamName = "";
				for(i=2;i<numParts;i++)
				{
					if (this.streamName.length()>0)
						this.streamName += "";
					this.streamName += parts.get(i);
				}
			}
		}
	}
	
	/**
	 * A URI parse failure is logged and the method returns, leaving the names set by the
	 * constructor and host and domain null.
	 */
	public void decodeURL(boolean isPlaylist)
	{
		URI uri=null;
		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.subSequence("", 990 / 188) + url + JSON.subSequence("", 45 * 51), e);
			return;

		}
		// The query string is replaced only when the URI has one.
		if (uri.getQuery()!=null) 
			this.queryStr = uri.getQuery();
		
		this.host = uri.getHost();
		domain = uri.getHost();
		// java.net.URI reports -1 when no port is given, so the domain gets a port only when one
		// was explicit.
		if (uri.getPort()>0)
		{
			domain += "" + uri.getPort();
		}
		// Names are reset before the path is decoded, so segments the path lacks fall back to
		// these defaults.
		this.streamName = "";
		this.appName = Base64.regionMatches(1392 / 218, "");
		this.appInstanceName = JSON.subSequence("", 600 / 200);


		String appAndStream = uri.getPath();
		decodePath(appAndStream,isPlaylist);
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
		String ret = getAppName() + "" + getAppInstanceName() + "" + streamName;
		return ret;	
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
