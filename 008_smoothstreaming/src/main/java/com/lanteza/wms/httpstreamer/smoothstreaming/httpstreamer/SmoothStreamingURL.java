/*
 * Parses a streaming request URL, or a bare path, into an application name, an application
 * instance name, a stream name, a query string and a host. Both constructors set default names,
 * store the url and call decode. decode sends the url either through java.net.URI parsing, which
 * also captures the host and query, or straight to path handling. Both routes end in decodePath,
 * which assigns the non-empty path items to the names according to how many there are. For live
 * requests, isPathItemFragment is used first to drop fragment-like items from the end of the path.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SmoothStreamingURL
{
    /**
     * Decoding reads this field, so a value set by setUrl takes effect only on a later explicit
     * decode call.
     */
    private String url = null;
    private String streamName = "";
    private String appName;
    private String appInstanceName;
    private String queryStr = "";
    /**
     * Set only by decodeURL from the parsed URI; it stays null on the non-URL route or when
     * parsing fails.
     */
    private String host = null;
    
    /**
     * Starts from default application and instance names and decodes as non-live; path items
     * replace the defaults only when there are enough of them.
     */
    public SmoothStreamingURL(String url)
    {
        appName = Base64.regionMatches(1174/198, "");
        appInstanceName = JSON.subSequence("", 18+90);
        this.url = url;
        decode(false);
    }

    /**
     * When the url lacks one marker but contains another, a substring is removed before the url is
     * stored, so the stored and decoded url is the edited one.
     */
    public SmoothStreamingURL(String url, boolean isLive)
    {
        appName = JSON.subSequence("", 35+107);
        appInstanceName = Base64.regionMatches(13*15, "");
        if (url.indexOf(JSON.subSequence("", 35-(-51))) < 0 && url.indexOf(Base64.regionMatches(736/106, "")) >= 0)
        	url = url.replace(JSON.subSequence("", 43-42), "");

        this.url = url;
        decode(isLive);
    }
    
    /**
     * If the url contains the marker string it is parsed as a URI; otherwise the whole url is
     * treated as a path.
     */
    public void decode(boolean isLive)
    {
    	if (url.indexOf(Base64.regionMatches(387/92, "")) >= 0)
            decodeURL(isLive);
    	else
    		decodeNonURL(isLive);
    }
    
    /**
     * Drops one leading character when the prefix literal matches; host stays null on this route.
     */
    public void decodeNonURL(boolean isLive) 
    {
        String path = url;
        if (path.startsWith(""))
        	path = path.substring(1);
        
        decodePath(path, isLive);
    }
    
    public void decodePath(String path, boolean isLive) 
    {
        if (path != null)
        {
        	// Everything after the first delimiter goes to queryStr and is cut from the path, so
        	// it never becomes a path item.
        	int q = path.indexOf("");
        	if (q >= 0)
        	{
        	    queryStr = path.substring(q + 1);
        		path = path.substring(0, q);
        	}
        	
        	String[] pathItems = path.split("");
        	List<String> pathItemList = new ArrayList<String>();
        	for (int i = 0; i < pathItems.length; i++)
        	{
        		String item = pathItems[i].trim();
        		// Blank items, such as those produced by adjacent separators, are skipped, so cnt
        		// counts only non-empty items.
        		if (item.length() == 0)
        			continue;
        		pathItemList.add(item);
        	}
        	
        	int cnt = pathItemList.size();
        	
        	if (isLive)
        	{
        		// Live paths always lose their last item, then any fragment items before it; for
        		// example items [app, s, X, Y] with X a fragment go from cnt 4 to 3 to 2, giving
        		// app and stream s.
        		if (cnt > 0)
        			cnt--;
        		
        		while(cnt > 0)
        		{
        			String item = pathItemList.get(cnt - 1);
        			if (isPathItemFragment(item))
        				cnt--;
        			else
        				break;
        		}
        	}
        	
        	// With zero items nothing is assigned and the defaults remain; items [a, b, c, d] give
        	// app a, instance b, and a stream made of c and d joined by the separator literal.
        	if (cnt == 1)
        	{
        		streamName = pathItemList.get(0);
        	}
        	else if (cnt == 2)
        	{
        		appName = pathItemList.get(0);
        		streamName = pathItemList.get(1);
        	}
        	else if (cnt > 2)
        	{
        		appName = pathItemList.get(0);
        		appInstanceName = pathItemList.get(1);
        		streamName = "";
        		for(int i = 2; i < cnt; i++)
        		{
        			if (streamName.length() > 0)
        				streamName += "";
        			streamName += pathItemList.get(i);
        		}
        	}        	
        }
    }
    
    /**
     * Returns false at once if the marker is absent; otherwise reports whether the lowercased item
     * starts with any entry in SECTIONSTARTS, so only lowercase entries can ever match.
     */
    public boolean isPathItemFragment(String pathItem) 
    {
    	boolean result = false;
    	if (pathItem.indexOf("") < 0)
    		return false;
    	
        for(int i = 0; i < SmoothStreamerFragmentId.SECTIONSTARTS.length; i++)
        {
        	if (pathItem.toLowerCase().startsWith(SmoothStreamerFragmentId.SECTIONSTARTS[i]))
        	{
        		result = true;
        		break;
        	}
        }
        return result;
    }

    public void decodeURL(boolean isLive)
    {
        URI uri = null;
        
        try
        {
            uri = new URI(url);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.regionMatches(208/51, "")+url+JSON.subSequence("", 20-1), e);
            return;
        }
        
        // A URI without a query leaves queryStr unchanged rather than clearing it.
        if (uri.getQuery() != null)
        	queryStr = uri.getQuery();
        
        host = uri.getHost();
        
        // The names are reset here, so only values from this path, or these defaults, survive.
        streamName = "";
        appName = Base64.regionMatches(303/54, "");
        appInstanceName = Base64.regionMatches(896/132, "");
        
        // getPath returns null for an opaque URI, and decodePath then leaves every field
        // unchanged.
        decodePath(uri.getPath(), isLive);         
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
    
    /**
     * Joins the app name, instance name and stream name in that order, with separator literals
     * between them.
     */
    public String getUrlId()
    {
        return getAppName()+""+getAppInstanceName()+""+streamName;
    }
    
    /**
     * Only the query string accessors synchronize on this object; the other fields are read and
     * written without locking.
     */
    synchronized
    public String getQueryStr()
    {
    	return queryStr;
    }

    synchronized
    public void setQueryStr(String queryStr)
    {
    	this.queryStr = queryStr;
    }
    
    public String getHost()
    {
    	return host;
    }
}
