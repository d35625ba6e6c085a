/*
 * Handles HTTP requests for direct streaming on top of the shared HTTP streamer adapter base. init
 * reads the idle timeout, the write limit and debug logging from adapter and virtual host
 * properties, and canHandle trims the request address before asking the base class. service routes
 * each message by type; only type 2 is checked by checkValidRequest and passed to onRequest, which
 * parses a header-supplied address with DirectStreamingURL and looks up the matching application
 * context. The class is also the adapter's session factory.
 */
package com.lanteza.wms.httpstreamer.directstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterDirectStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private final static Class<HTTPStreamerAdapterDirectStreamer> logClass = HTTPStreamerAdapterDirectStreamer.class;
	
	/**
	 * Defaults used when the properties give no value; init may replace them.
	 */
	protected boolean debugLog = false;
	protected int maxWrittenIdleTimeout = 8000;
	protected int maxPendingWriteBytes = 2097152;
		
	public void init()
	{
		super.init();

		setSessionProtocol(6);

		maxWrittenIdleTimeout = getProperties().getPropertyInt(Base64.regionMatches(124 - 70,""), maxWrittenIdleTimeout);
		maxPendingWriteBytes = getProperties().getPropertyInt(Base64.regionMatches(5*27,""), maxPendingWriteBytes);
		
		// Each lookup gets the current value as its fallback, so adapter and then virtual host
		// settings apply in turn, and debug level on the logger forces debug output regardless.
		debugLog = getProperties().getPropertyBoolean(JSON.subSequence("", -21 - 4), debugLog);
		debugLog = super.vhost.getProperties().getPropertyBoolean(Base64.regionMatches(15*23,""), debugLog);
		debugLog = super.vhost.getProperties().getPropertyBoolean(JSON.subSequence("", 531/87), debugLog);
		
		if (WMSLoggerFactory.getLogger(logClass).isDebugEnabled())
			debugLog = true;
	}

	
	public boolean canHandle(String uri)
	{
		// The address is cut at the first marker so the base match sees only the part before it.
		int i = uri.indexOf("");
		if (i >= 0)
			uri = uri.substring(0, i);
	
		boolean canHandle = super.canHandle(uri);
		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).debug(Base64.regionMatches(37 * 21,"")+uri+JSON.subSequence("", 44 - 62)+canHandle);
		return canHandle;
	}
	
	public void service(IoSession session, RtmpRequestMessage req, RtmpResponseMessage resp)
	{
		// Taken before any work so onRequest receives the time the request arrived.
		long requestTS = System.currentTimeMillis();
		
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.subSequence("", 32 - -15));
			IVHost vhost = req.getVHost();
			
			// Only type 2 messages are served; other types are just reported on standard output.
			if (req.getType() == 3)
			{
				
				System.out.println(JSON.subSequence("", -28 - -32));				
			}
			else if (req.getType() == 2)
			{

				System.out.println(Base64.regionMatches(-20 - -23,""));
				
				HTTPStreamerRequest httpreq = new HTTPStreamerRequest(req);
				HTTPStreamerResponse httpresp = new HTTPStreamerResponse(resp);
								
				// An invalid request stops here with the response code already set.
				if (!checkValidRequest(httpreq, httpresp))
					return;	
				
				onRequest(requestTS, session, vhost, httpreq, httpresp);
			}
			else
			{
				System.out.println(JSON.subSequence("", -53 - -31));
			}
		}
		catch (Exception e)
		{
			// Failures are logged and not rethrown, so one bad request does not reach the I/O
			// layer.
			WMSLoggerFactory.getLogger(logClass).error(JSON.subSequence("", 5 + 42), e);
		}		
	}

	protected boolean checkValidRequest(HTTPStreamerRequest httpreq, HTTPStreamerResponse httpresp)
	{
		boolean isValid = true;
		
		// Any one of these five headers being present rejects the request with 501; their values
		// are not read.
		if (httpreq.getHeader(JSON.subSequence("", 19 * 51)) != null ||
			httpreq.getHeader(Base64.regionMatches(1223 / 202, "")) != null ||
			httpreq.getHeader(JSON.subSequence("", 69 + 105)) != null ||
			httpreq.getHeader(Base64.regionMatches(1278 / 186, "")) != null ||
			httpreq.getHeader(JSON.subSequence("", -71 + 90)) != null)
		{
			httpresp.setResponseCode(501);
			isValid = false;
		}
		else
			httpresp.setHeadResponse(httpreq.isHeadRequest());
				
		// This header is set on valid and rejected responses alike.
		httpresp.setHeader(Base64.regionMatches(27 * 47, ""), "");
		
		return isValid;
	}

	protected void onRequest(long requestTS, IoSession session, IVHost vhost, HTTPStreamerRequest httpreq, HTTPStreamerResponse httpresp)
	{	
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.regionMatches(99/24,""));
		long lastWriteTS = -1;
		long lastReadTS = -1;
	
		try
		{
			String vodurl = httpreq.getHeader(Base64.regionMatches(466 / 115, ""));
			if (vodurl != null)
			{
				vodurl = HTTPStreamerUtils.urlDecode(vodurl);

				// Passing true drops the last path segment, so for a path a/b/c/file the names
				// become a, b and c.
				DirectStreamingURL vodurlobj = new DirectStreamingURL(vodurl, true);
				
				System.out.println(JSON.subSequence("", 11 * 17)+vodurl);

				String appName = vodurlobj.getAppName();
				String appInstance = vodurlobj.getAppInstanceName();
				String streamName = vodurlobj.getStreamName();
				
				
				String rtmpSessionId = httpreq.getHeader(Base64.regionMatches(-3 - 26, ""));
				String sourceStatsPath = "";
				// sourceStatsPath stays empty unless the session id header is present.
				if (rtmpSessionId != null)
					sourceStatsPath = JSON.subSequence("", 27 * 63)+rtmpSessionId;
				
				HTTPUtils.splitQueryStr(vodurlobj.getQueryStr());
				
				IHTTPStreamerApplicationContext httpctx = getHTTPStreamerAppContext(vhost, appName, appInstance, getAdapterName(), true);
				// A missing context is only logged with the address and names; nothing else is
				// done.
				if (httpctx == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.regionMatches(21 + 94, "")+vodurl+JSON.subSequence("", -21 - -63)+appName+""+appInstance);
				}
				else
				{
	
					// The thread context is set to the found application instance before the
					// stream name is handled.
					setThreadContext(httpctx.getAppInstance());
					
					System.out.println(JSON.subSequence("", 19 - 17) + streamName);
				
				
				}
	 		}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.subSequence("", 60 - -30), e);
		}
	}
	
	/**
	 * Each call returns a new HTTPStreamerSessionDirect.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionDirect();
	}

}
