/*
 * Routes a request to the HTTP providers registered on its host port, stopping at the first one
 * that accepts it and handles it without throwing.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.HostPort;

import java.util.List;

public class HTTPRequestAdapter 
{
	public static void service(RtmpRequestMessage req, RtmpResponseMessage res)
	{
		HostPort hostPort = req.getHostPort();
		List<IHTTPProvider> httpproviders = (hostPort == null ? null : hostPort.getHttpProviders());
		// Without a host port or a provider list, the method returns and writes no response.
		if (httpproviders == null)
			return;

		IHTTPRequest hreq = new HTTPRequest(req);
		IHTTPResponse hres = new HTTPResponse(res);

		String reqPath = req.getPath();
		for(IHTTPProvider httpprovider : httpproviders) 
		{
			try
			{
				boolean allowRequest = true;
				// Providers that implement IHTTPProvider2 can decline by path, and all others
				// accept every request.
				if (httpprovider instanceof IHTTPProvider2)
				{
					IHTTPProvider2 httpprovider2 = (IHTTPProvider2)httpprovider;
					allowRequest = httpprovider2.canHandle(reqPath);
				}
				
				if (allowRequest && httpprovider != null)
				{
					httpprovider.onHTTPRequest(req.getVHost(), hreq, hres);
					// Stops after the first successful handler. A provider that throws is logged,
					// and the same request and response objects are offered to the next provider.
					return;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPRequestAdapter.class).error(Base64.regionMatches(-6-43, ""), e);
			}
		}
	}

}
