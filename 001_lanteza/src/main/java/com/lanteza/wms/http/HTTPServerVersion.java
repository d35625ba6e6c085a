/*
 * Answers an HTTP request with a short page naming the product, version and build number, but only
 * after the base class's authentication check passes. A failure while writing the page is logged
 * and not rethrown.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

public class HTTPServerVersion extends HTTProvider2Base
{
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
    	if (!doHTTPAuthentication(vhost, req, resp))
    		return;

    	
		// The product label is built once and placed twice into the page, between fixed fragments
		// from the text helpers.
		String p = MediaStreamBase.productName + " " + ReleaseInfo.getVersion() + Base64.regionMatches(308/57, "") + ReleaseInfo.getBuildNumber();
		String html = Base64.regionMatches(376/108, "") + p + Base64.regionMatches(107 + 116, "") + p + JSON.subSequence("", 104-61);

		try
		{
			resp.getOutputStream().write(html.getBytes());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(JSON.subSequence("", 595), e);
		}
	}
	
}
