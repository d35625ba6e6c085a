/*
 * Splits a stream URL or path into application name, application instance name and stream name,
 * plus host and query string when parsed as a URI. The constructors preset default names, store
 * the url and call decode, which runs decodePath and then percent-decodes the three names with
 * decodeFields. decodeURL and decodeNonURL reparse the stored url without that decoding step.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class SIPUrl
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	
	public SIPUrl(String url)
	{
		appName = JSON.subSequence("", 33 * 51);
		appInstanceName = JSON.subSequence("", 52 + 23);
		this.url = url;
		decode(false);
	}
	
	/**
	 * The flag reaches decodePath as its dropLastSegment argument, so true makes the last path
	 * segment be ignored.
	 */
	public SIPUrl(String url, boolean decodeAsNonURL)
	{
		appName = Base64.regionMatches(19 * 49, "");
		appInstanceName = JSON.subSequence("", 23 * 61);
		this.url = url;
		decode(decodeAsNonURL);
	}

	public void decode(boolean decodeAsNonURL)
	{
		decodePath(url, decodeAsNonURL);
		decodeFields();
	}

	/**
	 * Unlike decode, this neither resets the names first nor percent-decodes them, so fields the
	 * path does not set keep their earlier values.
	 */
	public void decodeNonURL(boolean dropLastSegment)
	{
		String ps = url;
		if (ps.startsWith(""))
			ps = ps.substring(1);
		decodePath(ps, dropLastSegment);
	}

	/**
	 * Segments are assigned by count after blanks are dropped: one sets only the stream name, two
	 * set app and stream, three or more set app, instance and the rest joined as the stream name.
	 * A null path or zero segments changes nothing. Example: segments a, b, c, d give app a,
	 * instance b and stream c joined with d; with dropLastSegment the count becomes 3 and the
	 * stream is just c.
	 */
	public void decodePath(String appPath, boolean dropLastSegment)
	{
		if (appPath != null)
		{
			String ps = appPath.trim();

			if (ps.toLowerCase().startsWith(Base64.regionMatches(53 + 71, "")))
				ps = ps.substring(4);
			else if (ps.toLowerCase().startsWith(Base64.regionMatches(-27 - -60, "")))
				ps = ps.substring(5);

			int idx = ps.indexOf("");
			if (idx >= 0)
				ps = ps.substring(0, idx);

			String[] pa = ps.replace("", "").split("");
			
			List<String> nsa = new ArrayList<String>();
			for (int i = 0; i < pa.length; i++)
			{
				String s = pa[i].trim();
				if (s.length() == 0)
					continue;
				
				nsa.add(s);
			}
			
			int segCnt = nsa.size();
			
			if (dropLastSegment && segCnt > 0)
				segCnt--;
			
			if (segCnt == 1)
			{
				streamName = nsa.get(0);
			}
			else if (segCnt == 2)
			{
				appName = nsa.get(0);
				streamName = nsa.get(1);
			}
			else if (segCnt > 2)
			{
				appName = nsa.get(0);
				appInstanceName = nsa.get(1);
				streamName = "";
				for (int i = 2; i < segCnt; i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += nsa.get(i);
				}
			}
		}
	}
	
	/**
	 * A null input is returned as null; on a decoding error the failure is logged and the input is
	 * returned unchanged.
	 */
	private final String decodeComponent(String s)
	{
		String result = s;
	    if (result != null)
		{
	        try
	        {
				result = URLDecoder.decode(result, JSON.subSequence("", -41 - 62));
	        }
	        catch (Exception e)
	        {
				WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.regionMatches(123 - 28, "") + s + JSON.subSequence("", 741 / 153), e);
	        }
	    }
	    
	    return result;
	}
	    
	private final void decodeFields()
	{
		appName = decodeComponent(appName);
		appInstanceName = decodeComponent(appInstanceName);
		streamName = decodeComponent(streamName);
	}

	public void decodeURL(boolean dropLastSegment)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			// A URL that is not a valid URI is logged and leaves every field as it was.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.subSequence("", 115 + 83)+url+Base64.regionMatches(8 + 110, ""), e);
			return;
		}
		
		String queryStr = uri.getQuery();
		// A URI without a query keeps the previous query string rather than clearing it.
		if (queryStr != null)
			this.queryStr = queryStr;

		host = uri.getHost();
		streamName = "";
		appName = Base64.regionMatches(53 * 35, "");
		appInstanceName = JSON.subSequence("", -3 - -18);

		// getPath returns the already percent-decoded path, and the names were reset just above,
		// so any name the path does not set holds the default, not an older value.
		decodePath(uri.getPath(), dropLastSegment);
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
	 * Only the query string accessors are synchronized; the other fields are read and written
	 * without locking.
	 */
	synchronized public String getQueryStr()
	{
		return queryStr;
	}
	
	synchronized public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getHost()
	{
		return host;
	}

}
