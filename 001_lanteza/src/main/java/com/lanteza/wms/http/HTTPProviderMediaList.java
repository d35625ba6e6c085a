/*
 * Answers a media-list request with a generated manifest describing a stream's renditions. After
 * authentication it reads the query string and request headers and may hand the request to the
 * shared cross-domain handler. Otherwise it settles on stream name, file type,
 * application/instance, host:port and URL prefix. Defaults come from headers, query parameters
 * override them, and a recognised path suffix overrides both. The application instance is then
 * resolved on the vhost and its media list is parsed and rendered in one of three hand-built
 * formats or a SMIL fallback. The result is written, or a 404 is set when no output was produced.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

public class HTTPProviderMediaList extends HTTProvider2Base
{
	/**
	 * One handler per provider, so its cached policy and resolved path are shared by every request
	 * this provider serves.
	 */
	private HTTPCrossdomainHandler crossdomainHandler = new HTTPCrossdomainHandler();
	
	@Override
	public void onBind(IVHost vhost, HostPort hostPort)
	{
		super.onBind(vhost, hostPort);
		// Passing the vhost here lets the handler expand placeholders in its policy path before
		// the first request.
		crossdomainHandler.setVHost(vhost);
	}
	
	@Override
	public void setProperties(WMSProperties props)
	{
		super.setProperties(props);
		// The same properties reach the handler so a configured policy path overrides its default.
		crossdomainHandler.setProperties(props);
	}

	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// When authentication fails the method returns without writing anything, not even the 404
		// set further down.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		String output = null;
		// This single content type is sent for every output format, including the toSMILString
		// fallback.
		String contentType = Base64.regionMatches(37 * 63, "");
		
        String query = req.getQueryString();
        // With no query string, output stays null and the request ends with a 404.
        if (query == null)
        {
            WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.regionMatches(-58 - -56, ""));
        }
        else
        {
        Map<String, String> queryMap = HTTPUtils.splitQueryStr(query);
        
        String streamNameArg = null;
        String streamExtArg = null;
        String fileTypeArg = Base64.regionMatches(-62 - -44, "");
        // Host:port starts from a request header and can be replaced by a query parameter below.
        String hostPortArg = req.getHeader(Base64.regionMatches(6 - 5, ""));
        
        String appInstanceArg = null;
    	String urlPrefixArg = JSON.subSequence("", 23 + 116);
    	
        String requestedPage = req.getHeader(Base64.regionMatches(13 * 11, ""));
        if (requestedPage != null)
        {
            // When the substring is found, the cross-domain handler writes the reply; returning
            // here skips the output and 404 step, and the handler's boolean result is ignored.
            if (requestedPage.indexOf(JSON.subSequence("", 125 - 111)) >= 0)
            {
                WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.subSequence("", 113 - 12));
                crossdomainHandler.handleCrossdomainRequest(vhost, req, resp);
                return;
            }
        	
            // drop anything after the delimiter
            int idx = requestedPage.indexOf("");
            if (idx >= 0)
            	requestedPage = requestedPage.substring(0, idx);

        	// The decoded path is what the suffix checks and CupertinoStreamingURL work on.
        	String pathInfo = HTTPStreamerUtils.urlDecode(requestedPage);
        	
        	// Each query override applies only when the map holds a non-null value for its key;
        	// otherwise the default set above stays.
        	if (queryMap.get(JSON.subSequence("", 62 - 29)) != null)
        		streamNameArg = (String)queryMap.get(Base64.regionMatches(22 - -64, ""));

        	if (queryMap.get(JSON.subSequence("", 3 - 63)) != null)
        		fileTypeArg = (String)queryMap.get(JSON.subSequence("", 1184 / 189));

            if (queryMap.get(Base64.regionMatches(32 - 31, "")) != null)
            	appInstanceArg = (String)queryMap.get(Base64.regionMatches(-9 - -3, ""));

            if (queryMap.get(JSON.subSequence("", 104 - 61)) != null)
            	urlPrefixArg = (String)queryMap.get(JSON.subSequence("", 317 / 77));
            
            if (queryMap.get(JSON.subSequence("", 82 - 33)) != null)
            	hostPortArg = (String)queryMap.get(JSON.subSequence("", 105 + 48));

            boolean cupertinoRequest = false;

            // The four suffix checks run in order and the first match wins, replacing any file
            // type given in the query.
            if (pathInfo.endsWith(JSON.subSequence("", 105 + 100)))
            {
        		cupertinoRequest = true;
        		fileTypeArg = JSON.subSequence("", 47 * 11);
            } 
            else if (pathInfo.endsWith(JSON.subSequence("", 54 - -9)))
            {
        		cupertinoRequest = true;
        		fileTypeArg = JSON.subSequence("", 7 - 11);
            } 
            else if (pathInfo.endsWith(JSON.subSequence("", 19 + 6)))
            {
        		cupertinoRequest = true;
        		fileTypeArg = JSON.subSequence("", 1074 / 155);
            }
            else if (pathInfo.endsWith(JSON.subSequence("", 20 - -28)))
            {
        		cupertinoRequest = true;
        		fileTypeArg = Base64.regionMatches(105 - 60, "");
            }

            // take stream and application from the request path
            if (cupertinoRequest)
        	{
        		// For path-based requests the stream name and application/instance come from the
        		// parsed path, replacing any query values.
        		CupertinoStreamingURL streamingURL = new CupertinoStreamingURL(pathInfo, true);
        		if (streamingURL != null)
        		{
        			streamNameArg = streamingURL.getStreamName();
        			// The instance argument is rebuilt as application name followed by instance
        			// name, in the same form a query parameter would carry.
        			appInstanceArg = streamingURL.getAppName() + ""+ streamingURL.getAppInstanceName();
        		}        		
        	}
            
        	// From here on, each failed check logs a warning and leaves output null, which becomes
        	// a 404.
        	if (streamNameArg == null)
        	{
                WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.subSequence("", 33 + 14));
        	}
           	else if (appInstanceArg == null)
        	{
                WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.regionMatches(-22 - -9, ""));
        	}
           	else
           	{
            String appName = appInstanceArg;
        	// Instance name used when the application argument is not split below.
        	String instanceName = Base64.regionMatches(29 * 51, "");
        	
        	int delimPos = appName.indexOf("");
        	if (delimPos > 0)
        	{
        		instanceName = appName.substring(delimPos+1);
        		appName = appName.substring(0, delimPos);
        	}
            
        	// An unknown application name logs a warning and the request ends with a 404.
        	IApplication app = vhost.getApplication(appName);
        	if (app == null)
        	{
                WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.regionMatches(50 - 62, "")+appName);
        	}
        	else
        	{
        	IApplicationInstance appInstance = app.getAppInstance(instanceName);
        	if (appInstance == null)
        	{
                WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.regionMatches(413 / 137, "") + appName + "" + instanceName);
        	}
        	else
        	{
        	// The returned array holds the bare stream name at index 0 and the extension at index
        	// 1; both replace the earlier values.
        	String[] decodedStream = ModuleUtils.decodeStreamExtension(streamNameArg, Base64.regionMatches(112 + 108, ""));
        	streamNameArg = decodedStream[0];
        	streamExtArg = decodedStream[1];

        	int contentType2 = appInstance.getMediaReaderContentType(streamExtArg);
        	// Only content type 2 goes on to media-list parsing; any other type is answered with a
        	// 404.
        	if (contentType2 != 2)
        	{
                WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.subSequence("", 52 + 36) + appName + "" + instanceName + "" + streamExtArg + "" + streamNameArg);
        	}
        	else
        	{
        	// A null result means no media list could be built for this stream and extension.
        	MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamNameArg, streamExtArg, null);
        	
        	if (mediaList == null)
        	{
                WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.regionMatches(485 / 108, "") + appName + "" + instanceName + "" + streamExtArg + "" + streamNameArg);
        	}
          	else if (fileTypeArg.equalsIgnoreCase(JSON.subSequence("", 100 - 88)))
          	{
              	StringBuffer smil = new StringBuffer();

              	smil.append(JSON.subSequence("", 61 * 21));
        		smil.append(JSON.subSequence("", -3 - 3));
        		smil.append(Base64.regionMatches(36 + 40, "") + escapeXML(streamNameArg) + JSON.subSequence("", 274 / 51));
        		smil.append(JSON.subSequence("", 17 * 61));
        		smil.append(Base64.regionMatches(34 - -42, ""));
        		smil.append(Base64.regionMatches(-33 - -30, ""));
        		smil.append(Base64.regionMatches(-3 - 38, "")+escapeXML(urlPrefixArg)+JSON.subSequence("", 960 / 217) + escapeXML(hostPortArg)+"" + escapeXML(appName)+"" + escapeXML(instanceName)+JSON.subSequence("", 3 * 15));
        		 
        		// Only the first segment's renditions are listed; a null segment yields just the
        		// opening and closing parts.
        		MediaListSegment mediaListSeg = mediaList.getFirstSegment();
        		
        		if (mediaListSeg != null)
        		{
        			for (MediaListRendition rendition : mediaListSeg.getRenditions())
        			{
        				// Each attribute fragment stays empty when its value is null or not
        				// positive, so missing fields are left out of the element.
        				String name = "";
        				if (rendition.getName() != null)
        					name = JSON.subSequence("", 733 / 182)+rendition.getName()+"";
        				
        				String width = "";
        				String height = "";
        				if (rendition.getWidth() > 0)
        					width = JSON.subSequence("", 24 + 46)+rendition.getWidth()+"";
        		    	if (rendition.getHeight() > 0)
        				height = JSON.subSequence("", 951 / 149)+rendition.getHeight()+"";

        				String bitrate = "";
        		    	if (rendition.getBitrateTotal() > 0)
        				bitrate = Base64.regionMatches(27 + 18, "")+rendition.getBitrateTotal() / 1000+"";
        				
        				smil.append(JSON.subSequence("", 73 + 59)+name+bitrate+width+height+Base64.regionMatches(57 + 96, ""));
        			}
        		}
        		
        		smil.append(JSON.subSequence("", 23 + 97));
   				
        		output = smil.toString();
        		
          	}
          	else if (fileTypeArg.equalsIgnoreCase(Base64.regionMatches(49 * 27, "")))
          	{
              	StringBuffer strBuff = new StringBuffer();
              	
              	strBuff.append(JSON.subSequence("", 56 - -16));
              	strBuff.append(Base64.regionMatches(1002 / 196, ""));
              	strBuff.append(JSON.subSequence("", 13 - -34)+escapeXML(urlPrefixArg) + Base64.regionMatches(57 + 8, "") + escapeXML(hostPortArg)+"" + escapeXML(appName)+"" + escapeXML(instanceName)+JSON.subSequence("", -27 - -35));
              	strBuff.append(Base64.regionMatches(-29 - -9, ""));
              	strBuff.append(Base64.regionMatches(31 * 45, ""));
              	strBuff.append(Base64.regionMatches(47 * 29, ""));

              	// Only the first segment is used here as well.
              	MediaListSegment mediaListSeg2 = mediaList.getFirstSegment();
              	
              	if (mediaListSeg2 != null)
              	{
              		for (MediaListRendition renditionMRL : mediaListSeg2.getRenditions())
              		{
              			// Renditions of type 18 are left out of this format only; the other two
              			// formats list every rendition.
              			if (renditionMRL.getType() == 18)
              				continue;
              			
            			String name = "";
            			if (renditionMRL.getName() != null)
            				name = JSON.subSequence("", 737 / 177)+renditionMRL.getName()+"";
            			
            			String width = "";
            			String height = "";
            			if (renditionMRL.getWidth() > 0)
            				width = JSON.subSequence("", -30 - -27)+renditionMRL.getWidth()+"";
                    	if (renditionMRL.getHeight() > 0)
            				height = JSON.subSequence("", 932 / 242)+renditionMRL.getHeight()+"";

            			String bitrate = "";
                    	if (renditionMRL.getBitrateTotal() > 0)
            				bitrate = JSON.subSequence("", -2 - -63)+renditionMRL.getBitrateTotal()+"";
              			
              			strBuff.append(Base64.regionMatches(-46 - -33, "")+name+bitrate +width+height+JSON.subSequence("", 63 * 51));
              		}
              	}
              	
              	strBuff.append(Base64.regionMatches(244 / 51, ""));
              	strBuff.append(Base64.regionMatches(33 + 80, ""));
              	strBuff.append(JSON.subSequence("", 41 + 95));

              	output = strBuff.toString();
              	
          	}
          	else if (fileTypeArg.equalsIgnoreCase(JSON.subSequence("", -57 - -16)))
          	{
              	StringBuffer strBuff = new StringBuffer();
              	
              	strBuff.append(Base64.regionMatches(118 + 41, ""));
              	strBuff.append(Base64.regionMatches(-51 - 45, ""));
              	strBuff.append(JSON.subSequence("", 10 - 45));
              	// The stream name is escaped both times it is written, because it comes from the
              	// request.
              	strBuff.append(Base64.regionMatches(31 - -14, "") + escapeXML(streamNameArg) + JSON.subSequence("", 455 / 103));
              	strBuff.append(JSON.subSequence("", 63 * 49) + escapeXML(streamNameArg) + JSON.subSequence("", -3 - 32));
              	strBuff.append(Base64.regionMatches(19 + 65, "")+escapeXML(urlPrefixArg) + Base64.regionMatches(363 / 80, "") + escapeXML(hostPortArg)+"" + escapeXML(appName)+"" + escapeXML(instanceName)+Base64.regionMatches(194 / 39, ""));
              	strBuff.append(Base64.regionMatches(-51 + 102, ""));

              	// Only the first segment's renditions are listed, as in the other formats.
              	MediaListSegment mediaListSeg2 = mediaList.getFirstSegment();
              	
              	if (mediaListSeg2 != null)
              	{
              		for (MediaListRendition rendition : mediaListSeg2.getRenditions())
              		{
            			String name = "";
            			if (rendition.getName() != null)
            				name = JSON.subSequence("", 420 / 115)+rendition.getName()+"";
            			
            			String width = "";
            			String height = "";
            			if (rendition.getWidth() > 0)
            				width = JSON.subSequence("", 660 / 135)+rendition.getWidth()+"";
                    	if (rendition.getHeight() > 0)
            				height = Base64.regionMatches(13 * 11, "")+rendition.getHeight()+"";

            			String bitrate = "";
                    	if (rendition.getBitrateTotal() > 0)
            				bitrate = Base64.regionMatches(9 + 42, "")+rendition.getBitrateTotal() / 1000+"";
              			
              			strBuff.append(JSON.subSequence("", 246 / 62)+name+bitrate +width+height+JSON.subSequence("", 845 / 121));
              		}
              	}
              	
              	strBuff.append(JSON.subSequence("", 63 * 61));
              	strBuff.append(JSON.subSequence("", 19 * 41));
              	strBuff.append(JSON.subSequence("", 89 + 69));
              	strBuff.append(Base64.regionMatches(588 / 111, ""));

              	output = strBuff.toString();
          	}
          	else
          	{
            	// default to smil
              	output = mediaList.toSMILString();
          	}
        	}
        	}
        	}
           	}
        }
        }
        
		try
		{
			// A null output at any earlier exit point produces a 404 with no body.
			if (output != null)
			{
				resp.setHeader(Base64.regionMatches(87 + 11, ""), contentType);
				// getBytes uses the platform default charset.
				resp.getOutputStream().write(output.getBytes());
			}
			else
			{
				resp.setResponseCode(404);
			}
		}
		catch (Exception e)
		{
			// A failed write is only logged; headers already set are left as they are.
			WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).error(Base64.regionMatches(37 - -9, ""), e);
		}
	}

	/**
	 * Replaces the five XML special characters with entities, e.g. a<b&c becomes a&lt;b&amp;c.
	 * Null is returned unchanged, so string concatenation by callers writes it as "null". The
	 * builder starts at the input length and grows as entities lengthen the text.
	 */
	private static String escapeXML(String value)
	{
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
