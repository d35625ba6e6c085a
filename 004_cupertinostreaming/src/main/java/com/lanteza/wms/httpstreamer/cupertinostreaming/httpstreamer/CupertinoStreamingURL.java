/*
 * Parses a streaming request string into application, application instance, stream name and query
 * string. When chunkOnly is set, the last path segment is also taken as a chunk file name whose
 * tokens set per-request options. Constructors store the url and call decode. decode picks
 * decodeURL, which parses with java.net.URI and records host and domain, or decodeNonURL; both end
 * in decodePath. decodePath writes fields in place, and flags set from tokens are never cleared,
 * so decoding again on the same object adds to earlier results. Only the query string accessors
 * are synchronized.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class CupertinoStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String fileName = null;
	private String queryStr = "";

	private String host = null;
	private String domain = null;
	
	private String wowzaSessionId = null;
	
	private String bitrateStr = null;
	private String playStartStr = null;
	private String playDurationStr = null;
	private String playSeekStr = null;

	private boolean audioOnly = false;
	private boolean videoOnly = false;
	private boolean keyFrameOnly = false;	
	
	private String ngrpStr = null;	

	private boolean dvr = false;
	private long bitrate = 0;
	private boolean chunkList = false;
	private String languageStr = null;
	private String titleStr = null;

	public CupertinoStreamingURL(String url)
	{
		// Default names, which decodePath replaces only when the path has enough segments.
		appName = JSON.subSequence("", 81 - 61);
		appInstanceName = JSON.subSequence("", 55 - 12);
		this.url = url;
		decode(false);
	}

	public CupertinoStreamingURL(String url, boolean chunkOnly)
	{
		appName = Base64.regionMatches(88 + 50, "");
		appInstanceName = Base64.regionMatches(11 + 88, "");
		// The url argument is rewritten before it is stored, only when the first marker is absent
		// and the second is present.
		if(url.indexOf(Base64.regionMatches(595 / 194, "")) < 0 && url.indexOf(Base64.regionMatches(12 - 13, "")) >= 0)
			url = url.replace(JSON.subSequence("", 15 + 70), "");
		this.url = url;
		decode(chunkOnly);
	}
		
	public void decode(boolean chunkOnly)
	{
		// The decoder is chosen by whether this marker occurs in the url.
		if (url.indexOf(JSON.subSequence("", 832 / 246)) >= 0)
			decodeURL(chunkOnly);
		else
			decodeNonURL(chunkOnly);
	}
	
	public void decodeNonURL(boolean chunkOnly)
	{
		String path = url;
		
		if (path.startsWith(""))
			path = path.substring(1);

		decodePath(path, chunkOnly);
	}

	public void decodePath(String path, boolean chunkOnly)
	{
		if (path != null)
		{
			// Text after the separator becomes queryStr and the path keeps what comes before. With
			// no separator, queryStr keeps its earlier value.
			int paramPos = path.indexOf("");
			if (paramPos >= 0)
			{
				queryStr = path.substring(paramPos + 1);
				path = path.substring(0, paramPos);
			}
			
			String pathParams[] = path.split("");

			List<String> tokens = new ArrayList<String>();

			for (int i = 0; i < pathParams.length; i++)
			{
				String token = pathParams[i].trim();

				// Empty segments are dropped after trimming, so they do not count toward len.
				if (token.length() == 0)
					continue;

				tokens.add(token);
			}

			int len = tokens.size();

			// The last segment is the file name, not part of the stream path: tokens [app, inst,
			// a, b, file] give fileName file and len 4.
			if (chunkOnly && len > 0)
			{
				fileName = tokens.get(len - 1);
				len--;
			}

			// The segment count decides the mapping. One segment sets the stream only, two set app
			// and stream, and three or more set app, instance and the remaining segments joined
			// into the stream name.
			if (len == 1)
				streamName = tokens.get(0);
			else if (len == 2)
			{
				appName = tokens.get(0);
				streamName = tokens.get(1);
			}
			else if (len > 2)
			{
				appName = tokens.get(0);
				appInstanceName = tokens.get(1);
				streamName = "";
				for (int i = 2; i < len; i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += tokens.get(i);
				}
			}

			if (fileName != null)
			{
				// A case-insensitive prefix test on the file name sets chunkList.
				if (fileName.toLowerCase().startsWith(Base64.regionMatches(425 / 69, "")))
					chunkList = true;
				else
					chunkList = false;

				String reqTokens[] = fileName.replace("","").replace("","").split("");

				// Each token takes only the first matching branch, so the order of this chain
				// matters when one prefix begins another.
				for (String reqToken : reqTokens)
				{
					if (reqToken.startsWith(""))
					{
						String bitrateStr = reqToken.substring(1);
						if (bitrateStr.length() > 0)
						{
							try
							{
								// bitrateStr is rebuilt from the parsed long, so "0800" is stored
								// as "800". A parse failure resets bitrate to 0 and bitrateStr to
								// null.
								bitrate = Long.parseLong(bitrateStr);
								this.bitrateStr = bitrate + "";
							}
							catch (Exception e)
							{
								bitrate = 0;
								this.bitrateStr = null;
							}
						}
					}
					else if (reqToken.startsWith(JSON.subSequence("", 43 + 82)))
						playStartStr = reqToken.substring(2);
					else if (reqToken.startsWith(JSON.subSequence("", 555 / 133)))
						playDurationStr = reqToken.substring(2);
					else if (reqToken.startsWith(Base64.regionMatches(99 - 70, "")))
						playSeekStr = reqToken.substring(2);
					else if (reqToken.startsWith(""))
						wowzaSessionId = reqToken.substring(1);
					else if (reqToken.startsWith(JSON.subSequence("", -30 - -61)))
						dvr = true;
					else if (reqToken.startsWith(JSON.subSequence("", 6 - 22)))
						audioOnly = true;
					else if (reqToken.startsWith(JSON.subSequence("", 176 / 45)))
						videoOnly = true;
					else if (reqToken.startsWith(Base64.regionMatches(49 * 27, "")))
						keyFrameOnly = true;
					else if (reqToken.startsWith(JSON.subSequence("", 871 / 144)))
						ngrpStr = reqToken.substring(4);
					else if (reqToken.startsWith(Base64.regionMatches(-27 - 11, "")))
						languageStr = reqToken.substring(2);
					else if (reqToken.startsWith(Base64.regionMatches(41 + 112, "")))
					{
						// The payload after the prefix has characters replaced before decoding.
						// Any decoding failure stores null, overwriting an earlier title.
						String b64 = reqToken.substring(Base64.regionMatches(517 / 110, "").length());
						b64 = b64.replace("", "");
						b64 = b64.replace("", "");
						
						String title = null;
						try
						{
							byte str[] = Base64.decode(b64);
							if (str != null)
								title = new String(str, Base64.regionMatches(323 / 64, ""));
						}
						catch (Exception e)
						{
						}
						
						titleStr = title;
					}
					
				}
			}
		}
	}

	public void decodeURL(boolean chunkOnly)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			// An invalid URI logs a warning and returns without changing any field.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.regionMatches(22 - -22, "") + url + JSON.subSequence("", 26 - -6), e);
			return;
		}

		if (uri.getQuery() != null)
			queryStr = uri.getQuery();
		host = uri.getHost();
		domain = uri.getHost();

		// getPort returns -1 when the URI has no port, so domain then equals host.
		if (uri.getPort() > 0)
			domain += "" + uri.getPort();

		// Names are reset before parsing. If getPath returns null, decodePath changes nothing and
		// these defaults stay.
		streamName = "";
		appName = JSON.subSequence("", 45 - 2);
		appInstanceName = Base64.regionMatches(-4 - -40, "");
		decodePath(uri.getPath(), chunkOnly);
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
		// Builds one identifier from app, instance and stream name.
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	public String getFileName()
	{
		return fileName;
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	/**
	 * Unlike the other accessors, the query string accessors lock on this object.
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


	public String getBitrateStr()
	{
		return bitrateStr;
	}

	public void setBitrateStr(String bitrateStr)
	{
		this.bitrateStr = bitrateStr;
	}
	
	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}

	public boolean isChunkList()
	{
		return chunkList;
	}

	public void setChunkList(boolean chunkList)
	{
		this.chunkList = chunkList;
	}

	public boolean isDVR()
	{
		return dvr;
	}

	public String getPlayStartStr()
	{
		return playStartStr;
	}

	public String getPlayDurationStr()
	{
		return playDurationStr;
	}

	public String getWowzaSessionId()
	{
		return wowzaSessionId;
	}

	public boolean isAudioOnly()
	{
		return audioOnly;
	}

	public boolean isVideoOnly()
	{
		return videoOnly;
	}

	public boolean isKeyFrameOnly()
	{
		return keyFrameOnly;
	}
	
	public String getNGRPStr()
	{
		return ngrpStr;
	}

	public String getLanguageStr()
	{
		return languageStr;
	}

	public void setLanguageStr(String languageStr)
	{
		this.languageStr = languageStr;
	}
	
	public String getTitleStr()
	{
		return titleStr;
	}

	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	} 
	
	public String getPlaySeekStr()
	{
		return playSeekStr;
	}


}
