/*
 * Writes current-connection counts for an authenticated request: first the server total, then one
 * count per listed virtual host and per listed application, in the order given.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

public class HTTPConnectionInfo extends HTTProvider2Base
{
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
					
		// For the matching method the body is parsed into parameters, so getParameter below also
		// sees body values.
		if (req.getMethod().equalsIgnoreCase(Base64.regionMatches(12 + 85, "")))
			req.parseBodyForParams(true);

		StringBuffer xml = new StringBuffer();

		Server server = Server.getInstance();
		
		xml.append(Base64.regionMatches(7 * 37, "") + server.getConnectionCounter().getCurrent());

		String vhostStr = req.getParameter(JSON.subSequence("", 34 - -61));
		if (vhostStr != null)
		{
			String[] vhostStrList = vhostStr.split(Base64.regionMatches(9 * 29, ""));
			for(int i=0;i<vhostStrList.length;i++)
			{
				// An unknown host name gives a count of 0 rather than being dropped, so the output
				// keeps one count per listed name.
				IVHost vhost2 = VHostSingleton.getInstance(vhostStrList[i]);
				
				long count = 0;
				if (vhost2 != null)
					count = vhost2.getConnectionCounter().getCurrent();

				// The prefix string is appended only before the first count of each list.
				if (i == 0)
					xml.append(Base64.regionMatches(123 / 33, ""));
				else
					xml.append("");

				xml.append("" + count);				
			}
		}

		String appStr = req.getParameter(JSON.subSequence("", -7 - -13));
		if (appStr != null)
		{
			String[] appStrList = appStr.split(JSON.subSequence("", 25 * 3));
			for(int i=0;i<appStrList.length;i++)
			{
				// Applications are looked up on the request's own host, not on hosts named in the
				// other parameter; unknown names give 0.
				IApplication app = vhost.getApplication(appStrList[i]);
				
				long count = 0;
				if (app != null)
					count = app.getConnectionCounter().getCurrent();

				if (i == 0)
					xml.append(JSON.subSequence("", 33 * 61));
				else
					xml.append("");

				xml.append("" + count);
			}
		}
		
		try
		{
			// No response header is set here, and a write failure is only logged.
			resp.getOutputStream().write(xml.toString().getBytes());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPConnectionInfo.class).error(JSON.subSequence("", 13 * 47), e);
		}
	}
}
