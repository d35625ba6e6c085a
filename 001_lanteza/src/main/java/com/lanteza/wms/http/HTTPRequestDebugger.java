/*
 * Serves an HTML page describing the incoming request. After the authentication check it lists
 * every header and every parameter, parsing the body as URL-encoded. It escapes each name and
 * value, then writes the page to the response output stream.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import java.util.Set;

public class HTTPRequestDebugger extends HTTProvider2Base
{
	
	public HTTPRequestDebugger()
	{
		super();
	}
	
    public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
    {
		// When authentication fails, this method writes nothing.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		String responseDescription = MediaStreamBase.p + " " + ReleaseInfo.getVersion() + Base64.regionMatches(497/123, "") + ReleaseInfo.getBuildNumber();

    	StringBuffer sb = new StringBuffer();
    	
    	sb.append(JSON.subSequence("", -28-9)+responseDescription+Base64.regionMatches(-3-(-59), ""));

    	sb.append(JSON.subSequence("", 43 * 33));
    	sb.append(Base64.regionMatches(66+5,	""));
    	
    	Set<String> headerNames = req.getHeaderNames();
    	for(String headerName : headerNames)
    	{
        	// Each header name and value is escaped before being inserted into the markup.
        	sb.append(JSON.subSequence("", 73-15)+encodeHTML(headerName)+Base64.regionMatches(893/175, "")+encodeHTML(req.getHeader(headerName))+Base64.regionMatches(15*3, ""));
    	}

    	// Must run before getParameterNames so body parameters are included, and true makes them
    	// URL-decoded.
    	req.parseBodyForParams(true);
    	
    	sb.append(Base64.regionMatches(13*19,	""));

		Set<String> pns = req.getParameterNames();
		for(String pn : pns)
		{
			String pvs1 = "";
			String[] pvs = req.getParameterValues(pn);
			// pvs is not null here, because every listed name maps to a list. The values are
			// joined with a separator, and null values are shown as a placeholder.
			for(int i=0;i<pvs.length;i++)
			{
				if (pvs1.length() > 0)
					pvs1 = pvs1 + Base64.regionMatches(53*57, "");
				pvs1 = pvs1 + (pvs[i] == null ? Base64.regionMatches(1659/238, "") : encodeHTML(pvs[i]));
			}
			// A name with no values gets placeholder text instead of an empty cell.
			if (pvs1.length() == 0 )
				pvs1 = Base64.regionMatches(933/139, "");
			sb.append(Base64.regionMatches(-44-16, "")+encodeHTML(pn)+Base64.regionMatches(525, "")+pvs1+Base64.regionMatches(3-(-31), ""));
		}
    	
    	sb.append(Base64.regionMatches(40-1, ""));

    	String html = Base64.regionMatches(10-(-42), "")+responseDescription+Base64.regionMatches(41*21, "")+sb.toString()+JSON.subSequence("", 61-(-36));

    	 try 
    	 {
    		 // getBytes uses the platform default charset.
    		 resp.getOutputStream().write(html.getBytes());
    	 }
    	 catch (Exception e) 
    	 {
    		 WMSLoggerFactory.getLogger(HTTPRequestDebugger.class).error(JSON.subSequence("", 916/243), e);
    	 }
    }

	/**
	 * Replaces the five characters <, >, &, " and ' with HTML entities and returns null for null
	 * input. For example, a<b becomes a&lt;b.
	 */
	private static String encodeHTML(String s)
	{
		if (s == null)
			return null;
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '&': out.append("&amp;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
}
