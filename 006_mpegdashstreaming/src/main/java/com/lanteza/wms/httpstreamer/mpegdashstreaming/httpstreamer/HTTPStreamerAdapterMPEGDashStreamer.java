/*
 * Serves MPEG-DASH manifests and media chunks to HTTP clients whose requests arrive as RTMP
 * request messages on a MINA IoSession. service is the entry point: messages of type 3 are
 * periodic ticks that either retry a stored pending request or apply idle and stalled-write
 * timeouts to the TCP connection, and every other message goes to serviceMsg, which picks
 * onManifest or onMediaFile by the path's ending. Both handlers resolve the application context,
 * get or create an HTTPStreamerSessionMPEGDash through the base class, resolve and validate the
 * stream, and then write a response. If a handler cannot answer yet, it stores the request on the
 * RtmpSessionInfo attribute for the next tick to retry; otherwise it sends a 404. The adapter
 * settings are read once in init and shared by all requests.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.mina.common.IoSession;

/**
 * Implements IHTTPSessionFactory so that it can pass itself to the base class getOrCreateSession,
 * and new sessions are then built by createHTTPSessionInstance as the MPEG-DASH session type that
 * the handlers cast to.
 */
public class HTTPStreamerAdapterMPEGDashStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Class key used for every logger lookup in this adapter, so all of its messages share one
	 * logger.
	 */
	private static final Class<HTTPStreamerAdapterMPEGDashStreamer> thisClass = HTTPStreamerAdapterMPEGDashStreamer.class;
	
	/**
	 * Verbose logging switch, filled in init from the adapter properties and then the vhost
	 * properties, and forced on when the class logger has debug enabled.
	 */
	protected boolean debugLog = false;
    /**
     * Adapter-wide redirect defaults. onManifest copies them into locals only when HTTP origin is
     * off, where the application context properties may override each one per request.
     */
    protected boolean httpRedirectEnabled = false;
    protected int httpRedirectDefaultStatusCode = 307;
    protected boolean httpRedirectDisableStatusCode302Override = false;

	/**
	 * Milliseconds a pending request may keep waiting. On a service tick, a retried request that
	 * is still pending and older than this is dropped and answered with 404.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle limit in milliseconds for connections flagged close-on-idle. Once nothing is queued to
	 * write and the idle time reaches this, service closes the connection.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle limit in milliseconds for keep-alive connections. service also uses it as the time
	 * allowed for an unchanged, non-empty write queue before it closes the connection as stalled.
	 */
	protected int tcpKeepAliveTimeout = 5000;

	/**
	 * Names of the query parameters that carry play start, duration, seek and the ngrp value.
	 * Their defaults come from the string helper, and init may replace each one from the adapter
	 * properties.
	 */
	protected String playStartQueryParameter = Base64.regionMatches(608 / 98, "");
	protected String playDurationQueryParameter = JSON.subSequence("", 1444 / 207);
	protected String playSeekQueryParameter = JSON.subSequence("", 10 + 119);
	protected String ngrpQueryParameter = Base64.regionMatches(127 - 16, "");
	/**
	 * Content-Type value written on manifest responses; init may replace it from the adapter
	 * properties.
	 */
	protected String playlistMimeType = JSON.subSequence("", 291 / 65);
	/**
	 * Query parameter that createTimedTextRequest reads for caption languages; init does not
	 * override it.
	 */
	protected String captionLanguageQueryParameter = Base64.regionMatches(46 + 92, "");

	/**
	 * Reads adapter settings after the base class has initialised. Each property is read with the
	 * current field value as its default, so a missing key keeps the value set at declaration.
	 */
	public void init()
	{
		super.init();
		setSessionProtocol(4);

		this.playlistMimeType = getProperties().getPropertyStr(Base64.regionMatches(42 + 99, ""), this.playlistMimeType);
		this.requestTimeout = getProperties().getPropertyInt(JSON.subSequence("", 108 + 95), this.requestTimeout);
		this.tcpTimeToLive = getProperties().getPropertyInt(Base64.regionMatches(464 / 119, ""), this.tcpTimeToLive);
		this.tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.regionMatches(230 / 50, ""), this.tcpKeepAliveTimeout);

		this.playStartQueryParameter = getProperties().getPropertyStr(Base64.regionMatches(21 * 5, ""), this.playStartQueryParameter);
		this.playDurationQueryParameter = getProperties().getPropertyStr(JSON.subSequence("", 17 + 50), this.playDurationQueryParameter);
		this.playSeekQueryParameter = getProperties().getPropertyStr(JSON.subSequence("", -48 - -19), this.playSeekQueryParameter);
		this.ngrpQueryParameter = getProperties().getPropertyStr(Base64.regionMatches(47 * 45, ""), this.ngrpQueryParameter);

        this.httpRedirectEnabled = getProperties().getPropertyBoolean(Base64.regionMatches(-14 - -17, ""),this.httpRedirectEnabled );
        this.httpRedirectDefaultStatusCode =  getProperties().getPropertyInt(Base64.regionMatches(279 / 55, ""), this.httpRedirectDefaultStatusCode );
        this.httpRedirectDisableStatusCode302Override =	 getProperties().getPropertyBoolean(JSON.subSequence("", 13 - -47), this.httpRedirectDisableStatusCode302Override );

        // server settings
		this.debugLog = getProperties().getPropertyBoolean(JSON.subSequence("", -63 - -55), this.debugLog);
		
		// vhost settings
		this.debugLog = super.vhost.getProperties().getPropertyBoolean(JSON.subSequence("", -7 - 28), this.debugLog);
		this.debugLog = super.vhost.getProperties().getPropertyBoolean(Base64.regionMatches(13 * 5, ""), this.debugLog);
		
		// A debug-enabled logger turns verbose logging on whatever the properties say; there is no
		// path here that turns it back off.
		if (WMSLoggerFactory.getLogger(thisClass).isDebugEnabled())
			this.debugLog = true;		
	}

    /**
     * Reads the chunk duration target from the application's HTTP streamer properties. The first
     * key defaults to 10000 and the second key defaults to the first result, so the second key
     * wins when present. For example, with only the first key set to 4000 the result is 4000, and
     * with both set to 4000 and 6000 it is 6000.
     */
    public static int getChunkDurationTarget(IApplicationInstance appInstance)
    {
        // Static so callers can read the value from an application instance without holding an
        // adapter.
        WMSProperties httpsProperties = appInstance.getHTTPStreamerProperties();
        int chunkDurationTarget = httpsProperties.getPropertyInt(JSON.subSequence("", 63 * 21), 10000);
        chunkDurationTarget = httpsProperties.getPropertyInt(JSON.subSequence("", 43 * 49), chunkDurationTarget);
        return chunkDurationTarget;
    }

    /**
     * Decides whether this adapter takes a path by cutting the path at the index found and letting
     * the base class judge only the part before it.
     */
    public boolean canHandle(String filePath)
    {
    	int queryIndex = filePath.indexOf("");
		if (queryIndex >= 0)
			filePath = filePath.substring(0, queryIndex);

		boolean ret = super.canHandle(filePath);
		// The path and the base class verdict are logged only in verbose mode.
		if (this.debugLog)
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterMPEGDashStreamer.class).debug(JSON.subSequence("", 53 * 25) + filePath + JSON.subSequence("", 35 * 11) + ret);
		return ret;
	}
    
	/**
	 * Entry point for every message on a connection. serviceTimeMS is taken once and passed down,
	 * so all timeout arithmetic and session touches in one call use the same clock value.
	 */
	public void service(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		long serviceTimeMS = System.currentTimeMillis();

		// Type 3 messages carry no new request. They drive retries of waiting requests and
		// connection housekeeping.
		if (requestMessage.getType() == 3)
		{
			// The per-connection RtmpSessionInfo lives as an IoSession attribute and is
			// dereferenced without a null check, so it must have been attached before any tick
			// arrives.
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.regionMatches(66 - 10, ""));
			// The pending request is removed before it is retried. A handler that still cannot
			// answer stores it again, which is how the check below can tell it is still waiting.
			RtmpRequestMessage pendingRequest = sessionInfo.getAndClearPendingRequest();
			if (pendingRequest != null)
			{
				// The stored request is serviced with the current tick time, not its original
				// arrival time.
				serviceMsg(serviceTimeMS, session, pendingRequest, responseMessage);

				if (sessionInfo.isPendingRequest())
				{
					// The age is measured from the request's creation time. For example, with a
					// 1000 ms creation time, a 9500 ms tick and an 8000 ms timeout, 8500 exceeds
					// 8000, so the request is cleared and a 404 is set.
					if (serviceTimeMS - pendingRequest.getCreateTime() > this.requestTimeout)
					{
						WMSLoggerFactory.getLogger(thisClass).warn(JSON.subSequence("", 41 + 51) + this.requestTimeout);
						sessionInfo.getAndClearPendingRequest();
						responseMessage.setResponseCode(404);
					}
				}
			}
			else
			{
				// With no pending request, this tick only manages the TCP connection and keeps its
				// HTTP sessions alive.
				boolean closeSession = false;
				long lastIOTime = session.getLastIoTime();
				long idleTime = (serviceTimeMS - lastIOTime);
				long bytesToWrite = session.getScheduledWriteBytes();
				// An empty write queue resets the stall tracker to -1 and applies the idle limits:
				// tcpTimeToLive when the client asked to close on idle, tcpKeepAliveTimeout
				// otherwise.
				if (bytesToWrite <= 0)
				{
					sessionInfo.setLastBytesToWriteBytes(-1);

					if (sessionInfo.isCloseOnIdle())
					{
						if (idleTime >= this.tcpTimeToLive)
						{
							// closeSession stays false on this close, so the linked HTTP sessions
							// are still touched below.
							session.close();
						}
					}
					else
					{
						if (idleTime >= this.tcpKeepAliveTimeout)
						{
							closeSession = true;
							session.close();
						}
					}
				}
				else
				{
					// With bytes still queued, a changed byte count records the new count and
					// time. Only a count that stays the same for longer than tcpKeepAliveTimeout
					// closes the connection. For example, 4096 bytes seen at 0 ms and still 4096
					// at 5001 ms closes it with the 5000 ms default.
					long lastBytesToWriteBytes = sessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = sessionInfo.getLastBytesToWriteTimecode();
					if (lastBytesToWriteBytes == -1 || lastBytesToWriteBytes != bytesToWrite)
					{
						sessionInfo.setLastBytesToWriteBytes(bytesToWrite);
						sessionInfo.setLastBytesToWriteTimecode(serviceTimeMS);
					}
					else
					{
						if ((serviceTimeMS - lastBytesToWriteTimecode) > this.tcpKeepAliveTimeout)
						{
							closeSession = true;
							session.close();
						}
					}
				}

				// Every HTTP session attached to this TCP connection is touched with the tick
				// time, so live connections keep their sessions from timing out; a connection
				// closed for keep-alive or stall skips this.
				if (closeSession == false)
				{
					// The set is cast through a raw Set because getHTTPSession is declared with a
					// different element type.
					Set<IHTTPStreamerSession> httpSessionSet = (Set<IHTTPStreamerSession>)(Set)sessionInfo.getHTTPSession();
					for(IHTTPStreamerSession httpSession : httpSessionSet)
						httpSession.touch(serviceTimeMS);
				}
			}
		}
		else
		{
			// Real requests are handled at once with the time taken on entry.
			serviceMsg(serviceTimeMS, session, requestMessage, responseMessage);
		}
	}	
	
	/**
	 * Routes one request to the manifest or media handler. Any exception is logged and swallowed
	 * here, so that failure sets no response in this method.
	 */
	public void serviceMsg(long httpUtilsTime, IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		try
		{
			// The same per-connection info object that service uses; the close-on-idle flag stored
			// on it below drives the idle branch of later ticks.
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.subSequence("", 33 - -24));
			
			String uriPath = requestMessage.getPath();
			
			if (this.debugLog)
				WMSLoggerFactory.getLogger(thisClass).debug(JSON.subSequence("", 57 * 5) + uriPath);
	
			HTTPStreamerRequest req = new HTTPStreamerRequest(requestMessage);
			HTTPStreamerResponse resp = new HTTPStreamerResponse(responseMessage);
	
			// A request rejected by the base class check stops here without reaching either
			// handler.
			if (!this.checkValidRequest(req, resp))
			{
				// TODO: Log this for debugging
				return;
			}
	
			IVHost vhost = requestMessage.getVHost();
	
			// A Connection header equal, ignoring case, to the one token compared here marks the
			// connection close-on-idle. Any other value or a missing header clears the flag, so
			// the flag is recomputed on every request.
			String connectionHdr = req.getHeader(Base64.regionMatches(110 - 46, ""));
			boolean closeOnIdle = false;
			if (connectionHdr != null && connectionHdr.equalsIgnoreCase(JSON.subSequence("", 1531 / 221)))
				closeOnIdle = true;
			sessionInfo.setCloseOnIdle(closeOnIdle);
	
			// The query part is cut off so the suffix tests below look only at the path.
			int queryIndex = uriPath.indexOf("");
			if (queryIndex >= 0)
				uriPath = uriPath.substring(0, queryIndex);
	
			// Three suffixes route to onMediaFile and one to onManifest. A path matching none of
			// them gets no handler and no response from this method.
			if (uriPath.endsWith(Base64.regionMatches(57 * 7, "")) || uriPath.endsWith(JSON.subSequence("", 15 * 31)) || uriPath.endsWith(Base64.regionMatches(6 + 110, "")))
				this.onMediaFile(httpUtilsTime, session, vhost, req, resp);
			else if (uriPath.endsWith(JSON.subSequence("", 4 - -35)))
				this.onManifest(httpUtilsTime, session, vhost, req, resp);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(thisClass).error(Base64.regionMatches(41 - 58, ""), e);
		}
		
	}	
	
	/**
	 * Returns the given session unchanged when it exists. Otherwise it builds a new MPEG-DASH
	 * session filled from the request, if one is given, and does not store it, so callers can
	 * resolve stream names before a real session exists.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest req)
	{
		if (httpSession == null)
		{
			httpSession = new HTTPStreamerSessionMPEGDash();
			if (req != null)
				httpSession.extractHTTPRequestInfo(req);
		}
		return httpSession;
	}	
	
	/**
	 * Builds and returns a DASH manifest. Every early exit is a break out of the labeled try, and
	 * the block at the end then sends 404 or, when isAPendingRequest is set, stores the request so
	 * that a service tick can retry it. The DVR, repeater-live and live branches first check that
	 * the source is ready. After that, the session is validated, checked for accept, redirect,
	 * domain and HTTP-redirect cases, and the manifest text has its placeholders replaced.
	 */
	public void onManifest(long httpUtilsTime, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// respSent and isAPendingRequest decide the final fallback after the try: a sent response
		// ends the request, a pending one is queued, and anything else gets 404.
		boolean respSent = false;
		boolean isAPendingRequest = false;

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.regionMatches(5 * 49, ""));
		IHTTPStreamerSession httpSession = null;
		boolean didCreate = false;
		ArrayList<IDvrStreamStore> streamStoreList = null;
		// Filled by determineDvrStreamVersion during the DVR checks and later stored in the
		// session's DvrSessionInfo.
		Map<String, String> svrVarMap = new HashMap<String, String>();
		DvrPlaylistRequest plr = null;
		IDvrMbrPlaylistAlignment dma = null;
		
		IHTTPStreamerApplicationContext httpStreamerAppContext = null;
		// Labeled so that any nested check can jump straight to the fallback handling with break
		// handleRequest.
		handleRequest:
		try
		{
			// The requested path comes from a request header. When the header is missing, nothing
			// inside runs and the request ends in a 404.
			String filePath = req.getHeader(Base64.regionMatches(1042 / 178, ""));
			if (filePath != null)
			{
				filePath = HTTPStreamerUtils.urlDecode(filePath);
				
				if (this.debugLog)
					WMSLoggerFactory.getLogger(thisClass).info(Base64.regionMatches(687 / 120, "") + filePath);
				
				String httpProtocol = req.getProtocol();

				// Splits the decoded path into application, instance, stream name and query
				// string.
				MPEGDashStreamingURL mpegDashStreamingURL = new MPEGDashStreamingURL(filePath, true);
				String appName = mpegDashStreamingURL.getAppName();
				String appInstanceName = mpegDashStreamingURL.getAppInstanceName();
				String streamName = mpegDashStreamingURL.getStreamName();
				String queryStr = mpegDashStreamingURL.getQueryStr();
				// The last path segment is kept, query included, because it is parsed for chunk
				// ids and later rewritten into URLs inside the manifest.
				String fileNameWQuery = getFileNameFromPath(filePath);
				Map<String, String> queryMap = HTTPUtils.splitQueryStr(queryStr);
	
				// The file name carries the manifest profile and id that select the manifest, plus
				// an optional session id and play parameters used further down.
				MPEGDashChunkId mpegDashChunkId = MPEGDashChunkId.parseFilename(fileNameWQuery);
				
				int manifestProfile = mpegDashChunkId.getManifestProfile();
				int manifestId = mpegDashChunkId.getManifestId();
				
				if (this.debugLog)
					WMSLoggerFactory.getLogger(thisClass).info(Base64.regionMatches(29 - 4, "") + mpegDashChunkId.toManifestString());
				
				// Only used in the warning logged when no application context matches.
				String libKeyStr = "" + filePath + JSON.subSequence("", -64 - 20) + appName + "" + appInstanceName;
	            
	            httpStreamerAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (httpStreamerAppContext == null)
				{
					WMSLoggerFactory.getLogger(thisClass).warn(JSON.subSequence("", 353 / 81) + libKeyStr + JSON.subSequence("", 31 * 3));
				}
				else
				{
					HTTPStreamerApplicationContextMPEGDashStreamer httpSt_AppContext = (HTTPStreamerApplicationContextMPEGDashStreamer)httpStreamerAppContext;
					// Base URL prefix for the manifest: the context's protocol joined to the
					// configured playlist host domain if there is one, else to the request's Host
					// header, else left empty.
					String httpPlaylistHostDomain = httpSt_AppContext.getPlaylistHostDomain();
					String httpPlaylistHostProtocol = "";
					String httpHostDomain = req.getHeader(Base64.regionMatches(59 * 63, ""));
	
					if (httpPlaylistHostDomain != null)
						httpPlaylistHostProtocol = httpSt_AppContext.getPlaylistHostProtocol() + httpPlaylistHostDomain;
					else if (httpHostDomain != null)
						httpPlaylistHostProtocol = httpSt_AppContext.getPlaylistHostProtocol() + httpHostDomain;
					
					IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
	
					// The thread context is set to the application instance before any of its
					// streams or stores are used.
					this.setThreadContext(appInstance);
	
					String streamDomainStr = this.getStreamDomainStr(appInstance, streamName);
					
					IDvrStreamStore streamStore = null;
					IDvrStreamManager streamManager = null;
					
					boolean isLive = this.isLive(appInstance);
					boolean isRepeater = this.isRepeater(appInstance);
					boolean isDvr = this.isDvr(appInstance, queryMap);
					String dvrStreamManagerId = this.determineDvrId(isDvr, isRepeater);
					
					TimedTextRequest timedTextRequest = createTimedTextRequest(appInstance, queryMap);

					// A session id in the file name wins; the query string is consulted only when
					// that id is empty, and a null result from it is ignored.
					String sessionId = mpegDashChunkId.getSessionId();
					if (sessionId.length() <= 0)
					{
						String querySessionId = parseSessionId(queryStr);
						if (querySessionId != null)
							sessionId = querySessionId;
					}
					// This parameter is dropped from queryMap so it is not carried into the query
					// string assembled for the manifest URLs.
					queryMap.remove(Base64.regionMatches(7 * 29, ""));
					
					boolean isHTTPOriginOn = httpStreamerAppContext.isHTTPOriginOn();
					// For HTTP origin requests the check below runs at most once per 5000 ms of
					// request time, or on the first request when no check has been recorded yet.
					if (isHTTPOriginOn)
					{
						// license checking for http origin request
						if (this.lastHTTPOriginLicenseCheck < 0 || httpUtilsTime - this.lastHTTPOriginLicenseCheck > 5000)
						{
							// The timestamp is updated before the check runs, so a failing check
							// is not repeated by the next request within the window.
							this.lastHTTPOriginLicenseCheck = httpUtilsTime;
							
							try {
								String verStr = (String)MediaStreamBase.sinfo.get("");
								verStr = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), verStr);
								if (verStr.indexOf(Base64.regionMatches(-10 + 98, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && verStr.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.subSequence("", 956 / 216)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							} catch (Exception eee) {
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
					}
	
	    			// Returns the session and whether it was just created. The session can be
	    			// null, which later code handles by logging and falling through to 404.
	    			HTTPSessionGetResponse getHTTPSessionResponse = super.getOrCreateSession(req, this, httpStreamerAppContext, sessionId, streamDomainStr, isHTTPOriginOn, isDvr, httpUtilsTime);
	    			httpSession = getHTTPSessionResponse.httpStreamerSession;
	    			didCreate = getHTTPSessionResponse.didCreate;
                    // With HTTP origin on, redirects stay disabled whatever the settings, because
                    // the adapter and context values are copied in only when origin is off.
                    boolean httpRedirectEnabled = false;
                    boolean httpRedirectDisableStatusCode302Override = false;
                    int httpRedirectStatusCode = 307;

	    			if (!isHTTPOriginOn)
	    			{
		                httpRedirectEnabled = this.httpRedirectEnabled;
		                httpRedirectDisableStatusCode302Override = this.httpRedirectDisableStatusCode302Override;
		                httpRedirectStatusCode = this.httpRedirectDefaultStatusCode;
		                httpRedirectEnabled = httpSt_AppContext.getProperties().getPropertyBoolean(JSON.subSequence("", 50 + 61),httpRedirectEnabled );
		                httpRedirectDisableStatusCode302Override = httpSt_AppContext.getProperties().getPropertyBoolean(Base64.regionMatches(606 / 170, ""), httpRedirectDisableStatusCode302Override);
		                httpRedirectStatusCode = httpSt_AppContext.getProperties().getPropertyInt(JSON.subSequence("", 42 + 89), httpRedirectStatusCode);
	    	        }
	    	        
					String resolvedStreamName = null;
					String streamNameExt = null;
					
	                // DVR requests must have loaded stores and a ready playlist before any session
	                // data is written. A phantom session is used for name resolution because the
	                // real one may not exist.
	                if (isDvr)
	                {
	    				IHTTPStreamerSession httpStreamerSessionPhantom = createPhantomSessionIfNeeded(null, req);
	                    HTTPStreamerStreamNameParts httpStreamerStreamNameParts = this.resolveStreamName(httpStreamerSessionPhantom, appInstance, isRepeater, streamName);
	                    resolvedStreamName = httpStreamerStreamNameParts.resolvedName;
	                    streamNameExt = httpStreamerStreamNameParts.streamExt;
	    				if (resolvedStreamName == null)
	    					break handleRequest;

	    				// Content type 2 marks a stream name whose index lists several member
	    				// streams, so every member must be ready; any other type is checked as a
	    				// single stream.
	    				if (appInstance.getMediaReaderContentType(streamNameExt) == 2)
	    				{
	    					IHTTPStreamerMPEGDashIndex httpMPEGDashIndex = null;
	    					if (httpSession != null)
	    					{
	    						HTTPStreamerSessionMPEGDash httpStreamerSessionMPEGDash = (HTTPStreamerSessionMPEGDash)httpSession;
				                // An existing session supplies its cached live index; without one,
				                // a fresh index is created just for this check.
				                httpMPEGDashIndex = httpStreamerSessionMPEGDash.getIndexLive(httpStreamerAppContext, httpSession, streamName, streamNameExt, resolvedStreamName);
	    					}
	    					else
	    					{
				                httpMPEGDashIndex = HTTPStreamerSessionMPEGDash.createIndexLive(httpStreamerAppContext, null , streamName, streamNameExt, resolvedStreamName);
	    	        		}
		                	// A missing index or one with no bitrates ends in a 404, not a retry.
		                	if (httpMPEGDashIndex == null || httpMPEGDashIndex.getBitratesStrings().isEmpty())
		                		break handleRequest;

		                	Iterator<String> streamNames = httpMPEGDashIndex.getStreamNames().iterator();
		                	streamStoreList = new ArrayList<IDvrStreamStore>();
					        // Each member stream is checked in turn. A missing manager or unloaded
					        // store marks the request pending but keeps looping, so all repeaters
					        // are started in one pass before the break below.
					        while(streamNames.hasNext())
					        {
					        	String indexStreamName = streamNames.next();
			                	if (isRepeater)
			                    	this.startDvrRepeat(httpStreamerAppContext, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, indexStreamName));
				                streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrStreamManagerId, indexStreamName, true);
				                if (streamManager == null)
				                {
				                    isAPendingRequest = true;
				                    continue;
				                }
				                String streamVersionName = null;
				                // For an existing session, the stream version and playlist request
				                // stored in its DVR info are reused, so a client keeps seeing the
				                // same recording version across manifest reloads.
				                if (!didCreate)
				                {
				                	DvrSessionInfo dvrSessionInfo = null;
				                	if (httpSession != null)
				                		dvrSessionInfo = httpSession.getDvrSessionInfo();
				                	if (dvrSessionInfo != null)
				                	{
				                		streamVersionName = dvrSessionInfo.getStreamVersionName(indexStreamName, false);
				                		plr = dvrSessionInfo.getPlaylistRequest();
				                	}
				                }
				                // Without a stored version, one is chosen from the manager, and
				                // svrVarMap collects the choice for the DvrSessionInfo built
				                // later.
				                if (streamVersionName == null)
				                	streamVersionName = determineDvrStreamVersion(svrVarMap, streamManager, indexStreamName);
				                streamStore = streamManager.getStreamStore(streamVersionName);
				                if (streamStore == null || !streamStore.isLoaded())
					            {
		                            isAPendingRequest = true;
					                continue;
					            }
				                streamStoreList.add(streamStore);
					        }
		                    if (isAPendingRequest)
		                        break handleRequest;
					        
					        // The playlist request is derived from the collected stores only if
					        // the session did not already hold one; a null result means the stores
					        // are not ready yet.
					        if (plr == null)
					        	plr = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, streamStoreList, queryMap);
		
	                    	if (plr == null)
	                    	{
	                            isAPendingRequest = true;
	    	                    break handleRequest;
	            	        }
	                    	
                            // The multi-bitrate alignment is looked up once per request for the
                            // index bitrates, and its id is saved in the session's DVR info.
                            if (dma == null)
                            	dma = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(httpStreamerAppContext, httpMPEGDashIndex.getBitratesLongs(), streamStoreList);
                            if (!super.dvrPlayerAdapter.isPlaylistReady(streamStoreList, plr))
                            {
    		                    isAPendingRequest = true;
    	                        break handleRequest;
                            }
	    				}
	    				else
	    				{
		                	// Single-stream DVR path: the same readiness steps as above, but any
		                	// failure immediately marks the request pending and stops.
		                	if (isRepeater)
		                    	this.startDvrRepeat(httpStreamerAppContext, httpStreamerStreamNameParts.repeaterName);                
		                	streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrStreamManagerId, resolvedStreamName, true);
		    				if (streamManager == null)
		    				{
	                            isAPendingRequest = true;
	    	                    break handleRequest;
		    				}
		    				String streamVersionName = null;
	            			if (!didCreate)
	        				{
		                		DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
		                		if (dvrSessionInfo != null)
		                		{
		                			streamVersionName = dvrSessionInfo.getStreamVersionName(resolvedStreamName, false);
		                			plr = dvrSessionInfo.getPlaylistRequest();
		                		}
	        				}
	            			
		    				if (streamVersionName == null)
		    		        	streamVersionName = determineDvrStreamVersion(svrVarMap, streamManager, resolvedStreamName);
		    	            streamStore = streamManager.getStreamStore(streamVersionName);
		    	            
		    	            if (streamStore == null || !streamStore.isLoaded())
		    				{
	                            isAPendingRequest = true;
	    	                    break handleRequest;
		    				}
		            		
		    	            if (plr == null)
		    	            	plr = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, streamStore, queryMap);

		    	            if (!super.dvrPlayerAdapter.isPlaylistReady(streamStore, plr))
		    		        {
	                            isAPendingRequest = true;
	    	                    break handleRequest;
		    		        }
	    				}
	                }
	                else if (isRepeater && isLive)
	                {
	                    MediaStreamMap mediaStreamMap = appInstance.getStreams();
	                    
	    				IHTTPStreamerSession httpStreamerSessionPhantom = createPhantomSessionIfNeeded(null, req);
	                    HTTPStreamerStreamNameParts httpStreamerStreamNameParts = this.resolveStreamName(httpStreamerSessionPhantom, appInstance, isRepeater, streamName);
	                    resolvedStreamName = httpStreamerStreamNameParts.resolvedName;
	                    streamNameExt = httpStreamerStreamNameParts.streamExt;
	    				if (resolvedStreamName == null)
	    					break handleRequest;

	    				if (appInstance.getMediaReaderContentType(streamNameExt) == 2)
	    				{
							// For an index, the index file must exist; otherwise the request ends
							// in a 404.
							if (!this.doesFileExist(httpSt_AppContext, streamName, streamNameExt, resolvedStreamName, this.createPhantomSessionIfNeeded(null, req)))
				            	break handleRequest;

	    					IHTTPStreamerMPEGDashIndex httpMPEGDashIndex = null;
	    					if (httpSession != null)
	    					{
	    						HTTPStreamerSessionMPEGDash httpStreamerSessionMPEGDash = (HTTPStreamerSessionMPEGDash)httpSession;
				                httpMPEGDashIndex = httpStreamerSessionMPEGDash.getIndexLive(httpStreamerAppContext, httpSession, streamName, streamNameExt, resolvedStreamName);
	    					}
	    					else
	    					{
				                httpMPEGDashIndex = HTTPStreamerSessionMPEGDash.createIndexLive(httpStreamerAppContext, null , streamName, streamNameExt, resolvedStreamName);
	    					}
	    					
		                	// Unlike the DVR branch, an index with no bitrates is not rejected
		                	// here.
		                	if (httpMPEGDashIndex == null) 
		                		break handleRequest;

		                	Iterator<String> streamNames = httpMPEGDashIndex.getStreamNames().iterator();
		                	while(streamNames.hasNext())
					        {
					        	String indexStreamName = streamNames.next();
			                	if (isRepeater)
			                    	this.startLiveStreamRepeat(httpStreamerAppContext, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, indexStreamName));
		                		
			 	                // The last argument is false, and a null packetizer here means the
			 	                // member stream is not yet packetized, so the request waits.
			 	                ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(indexStreamName, super.liveStreamPacketizer, false);
			                    if (liveStreamPacketizer == null)
			                    {
			                		isAPendingRequest = true;
			                		continue;
			                    }
			                    
			                    LiveStreamPacketizerMPEGDash liveStreamPacketizerMPEGDash = (LiveStreamPacketizerMPEGDash)liveStreamPacketizer;
			                    if (!liveStreamPacketizerMPEGDash.isPlaylistReady())
			                    	isAPendingRequest = true;
					        }
		                	
	                    	if (isAPendingRequest)
	    	                    break handleRequest;
	    				}
	    				else
	    				{
		                	if (isRepeater)
		                    	this.startLiveStreamRepeat(httpStreamerAppContext, httpStreamerStreamNameParts.repeaterName);                
		    				ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(resolvedStreamName, super.liveStreamPacketizer, false);
		                    if (liveStreamPacketizer == null)
		                    {
	                            isAPendingRequest = true;
	    	                    break handleRequest;
		                    }
		    	            
		    				LiveStreamPacketizerMPEGDash liveStreamPacketizerMPEGDash = (LiveStreamPacketizerMPEGDash)liveStreamPacketizer;
		                    if (!liveStreamPacketizerMPEGDash.isPlaylistReady())
		                    {
	                            isAPendingRequest = true;
	    	                    break handleRequest;
		                    }
			            }
	                }
	                else if (isLive)
	                {
	                    MediaStreamMap mediaStreamMap = appInstance.getStreams();
	                    
	    				IHTTPStreamerSession httpStreamerSessionPhantom = createPhantomSessionIfNeeded(null, req);
	                    HTTPStreamerStreamNameParts httpStreamerStreamNameParts = this.resolveStreamName(httpStreamerSessionPhantom, appInstance, isRepeater, streamName);
	                    resolvedStreamName = httpStreamerStreamNameParts.resolvedName;
	                    streamNameExt = httpStreamerStreamNameParts.streamExt;
	
						if (resolvedStreamName == null)
							break handleRequest;
	                    
	    				if (appInstance.getMediaReaderContentType(streamNameExt) != 2)
	    				{
	        				ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(resolvedStreamName, super.liveStreamPacketizer, false);
	        				if (liveStreamPacketizer == null)
	        				{
	        					if (isRepeater)
	        					{
		                            isAPendingRequest = true;
		    	                    break handleRequest;
	        					}
	        					else
	        					{
	        	                    WMSLoggerFactory.getLogger(thisClass).warn(JSON.subSequence("", 836 / 197) + filePath + JSON.subSequence("", 1378 / 213) + resolvedStreamName);
	        	                    break handleRequest;
	        					}
	        				}
	        				
		    				LiveStreamPacketizerMPEGDash liveStreamPacketizerMPEGDash = (LiveStreamPacketizerMPEGDash)liveStreamPacketizer;
		                    // A packetizer whose playlist is not ready yet makes the request wait
		                    // for a later tick.
		                    if (!liveStreamPacketizerMPEGDash.isPlaylistReady())
		                    {
	                            isAPendingRequest = true;
	    	                    break handleRequest;
		                    }
	    				}
	                }
	
				if (this.debugLog)
					WMSLoggerFactory.getLogger(thisClass).info(JSON.subSequence("", 47 * 51) + sessionId);
				
				
				// The name is resolved again, this time with the real session when there is one,
				// and that result is what the session stores.
				HTTPStreamerStreamNameParts httpStreamerStreamNameParts = this.resolveStreamName(this.createPhantomSessionIfNeeded(httpSession, req), appInstance, isRepeater, streamName);					    
				resolvedStreamName = httpStreamerStreamNameParts.resolvedName;
				streamNameExt = httpStreamerStreamNameParts.streamExt;
				if (resolvedStreamName == null)
				{
					// TODO: Log this for debugging
					break handleRequest;
				}
				
		        // Without a session, only a warning is logged; no response is set, so the fallback
		        // sends 404.
		        if (httpSession == null)
		        	WMSLoggerFactory.getLogger(thisClass).warn(JSON.subSequence("", 11 * 7) + filePath + Base64.regionMatches(11 * 21, "") + appName + "" + appInstanceName);
		        else
				{
					// A new session records the resolved name and extension; an existing session
					// keeps what it first stored.
					if (didCreate)
	        		{
						httpSession.setStreamExt(streamNameExt);
						httpSession.setStreamName(resolvedStreamName);
	        		}
					// DVR info is attached once, when the session is new or still has none, and
					// holds the version choices, playlist request and alignment id gathered above.
					if (isDvr && (httpSession != null && (didCreate || httpSession.getDvrSessionInfo() == null)))
					{
						String mbrDmaId = null;
						if (dma != null)
							mbrDmaId = dma.getId();
						httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrStreamManagerId, svrVarMap, plr, mbrDmaId));
					}
					// Linking the HTTP session to the TCP session lets service ticks touch it for
					// as long as the connection stays open.
					if (httpSession != null)
						httpSession.addHTTPSessionToTCPSession(sessionInfo, httpStreamerAppContext);
					
					// After session creation, DVR repeater streams that are not index-based are
					// checked again with the session's own stream version, and a missing manager
					// or store makes the request pending.
					if (isDvr && isRepeater && appInstance.getMediaReaderContentType(streamNameExt) != 2)
					{
						if (isRepeater)
	                    	this.startDvrRepeat(httpStreamerAppContext, httpStreamerStreamNameParts.repeaterName);                
						streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrStreamManagerId, resolvedStreamName, true);
						if (streamManager == null)
						{
		    				if (isRepeater)
		    				{
	                            isAPendingRequest = true;
	    	                    break handleRequest;
		    				}
		    				else
		    				{
		    					WMSLoggerFactory.getLogger(thisClass).warn(String.format(JSON.subSequence("", 47 * 33), Base64.regionMatches(9 * 5, ""), filePath, resolvedStreamName));
		    					break handleRequest;
		    				}
						}
						// This uses the version stored in the session or determines one now.
						String streamVersionName = getOrDetermineDvrStreamVersion(streamManager, httpSession, resolvedStreamName);
		            	streamStore = streamManager.getStreamStore(streamVersionName);
		            	if (streamStore == null || !streamStore.isLoaded())
		    			{
		    				if (isRepeater)
		    				{
	                            isAPendingRequest = true;
		                        break handleRequest;
		    				}
		    				else
		    				{
		    					WMSLoggerFactory.getLogger(thisClass).warn(String.format(JSON.subSequence("", -22 - -30), JSON.subSequence("", 1412 / 250), filePath, resolvedStreamName, streamVersionName));
		    					break handleRequest;
		    				}
		    			}
					}
					else if (isLive && isRepeater && appInstance.getMediaReaderContentType(streamNameExt) != 2)
		            {
					    MediaStreamMap mediaStreamMap = appInstance.getStreams();
					    if (isRepeater)
					    	this.startLiveStreamRepeat(httpStreamerAppContext, httpStreamerStreamNameParts.repeaterName);                
					    ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(resolvedStreamName, super.liveStreamPacketizer, false);
		                if (liveStreamPacketizer == null)
		                {
		    				if (isRepeater)
		    				{
	                            isAPendingRequest = true;
		                        break handleRequest;
		    				}
		    				else
		    				{
		    					WMSLoggerFactory.getLogger(thisClass).warn(Base64.regionMatches(42 + 76, "") + filePath + JSON.subSequence("", 28 - 9) + resolvedStreamName);
		    					break handleRequest;
		    				}
		                }
				    }
					
					// Both flags stay false without a session, but that case never reaches here
					// because a null session takes the warning branch above.
					boolean isValid = false;
					boolean isActive = false;
					if (httpSession != null)
		            {
				        HTTPStreamerSessionValid httpStreamerSessionValid = this.markSessionValid(appInstance, resolvedStreamName, streamNameExt, queryStr, Base64.regionMatches(2 - 19, ""), httpSession, req.getRemoteAddr(), httpUtilsTime, isDvr, isLive);
	                    isValid = httpStreamerSessionValid.isValidated;
	                    isActive = httpStreamerSessionValid.isActive;
		            }

		            // A failed validation and an inactive session both get 403; only the first is
		            // logged.
		            if (!isValid)
		            {
	            		WMSLoggerFactory.getLogger(thisClass).warn(Base64.regionMatches(777 / 237, "") + filePath + JSON.subSequence("", 62 - 30));
						sendStatusResponse(resp, 403, httpStreamerAppContext);
		            	respSent = true;
	        		}
					else if (!isActive)
					{
                        sendStatusResponse(resp, 403, httpStreamerAppContext);
						// TODO: Log this for debugging
						respSent = true;
					}
					else
					{
						// The create notification fires once per session, the first time it passes
						// validation.
						if (httpSession.getAndClearNotifyCreate())
							this.notifySessionCreate(httpSession, appInstance);
						
	                    // support ngrp on session
	                    String ngrpStr = (httpSession == null?null:httpSession.getVODTranscodeNGRP());
	                    String ngrpParamVal = queryMap.get(ngrpQueryParameter);
	                    if (ngrpParamVal != null)
	                    	ngrpStr = ngrpParamVal;						
	
						// Play parameters are layered: session values first, then values above
						// zero from the chunk file name, then query parameters. A query value that
						// fails to parse leaves the earlier value and keeps the key. For example,
						// session start 0, file-name start 5000 and query "abc" give 5000.
						long playStart = (httpSession == null?0:httpSession.getPlayStart());
						long playDuration = (httpSession == null?-1:httpSession.getPlayDuration());
						long playSeek = (httpSession == null?-1:httpSession.getPlaySeek());
						
						// use chunk params found in the file request if they exist
	                    if (mpegDashChunkId.getPlayStart() > 0)
	                    	playStart = mpegDashChunkId.getPlayStart();
	                    if (mpegDashChunkId.getPlayDuration() > 0)
	                    	playDuration = mpegDashChunkId.getPlayDuration();
	                    if (mpegDashChunkId.getPlaySeek() > 0)
	                    	playSeek = mpegDashChunkId.getPlaySeek();
						
						// overwrite with query string params if they exist
						if (queryMap.containsKey(playStartQueryParameter))
						{
				        	try
				        	{
				        		String queryParamVal = queryMap.get(playStartQueryParameter);
				        		playStart = Long.parseLong(queryParamVal);
				        		// A parsed query value is removed from queryMap so it is not
				        		// copied again into the query string carried by the manifest URLs.
				        		queryMap.remove(playStartQueryParameter);
				        	}
				        	catch (Exception ee) {}
						}
						if (queryMap.containsKey(playDurationQueryParameter))
						{
				        	try
				        	{
				        		String queryParamVal = queryMap.get(playDurationQueryParameter);
				        		playDuration = Long.parseLong(queryParamVal);
				        		queryMap.remove(playDurationQueryParameter);
				        	}
				        	catch (Exception ee) {}
						}
						if (queryMap.containsKey(playSeekQueryParameter))
						{
				        	try
				        	{
				        		String queryParamVal = queryMap.get(playSeekQueryParameter);
				        		playSeek = Long.parseLong(queryParamVal);
				        		queryMap.remove(playSeekQueryParameter);
				        	}
				        	catch (Exception ee) {}
						}

						// The remaining parameters go through the context's filter before being
						// joined back into one query string.
						String queryMapStr = HTTPUtils.assembleQueryStr(httpStreamerAppContext.filterQueryStr(queryMap));
						
						// The checks run in this order: accept, session redirect, stream domain
						// protection, HTTP redirect, and only then is the manifest built.
						if (!httpSession.isAcceptSession())
						{
							WMSLoggerFactory.getLogger(thisClass).warn(JSON.subSequence("", 31 * 31) + filePath + JSON.subSequence("", -25 - 59) + httpSession.getSessionId() + "");
							sendStatusResponse(resp, 403, httpStreamerAppContext);
							respSent = true;
						}	
						else if (httpSession.isRedirectSession())
						{
							WMSLoggerFactory.getLogger(thisClass).info(JSON.subSequence("", 537 / 98) + filePath + JSON.subSequence("", 961 / 191) + httpSession.getSessionId() + JSON.subSequence("", 53 * 11) + httpSession.getRedirectSessionURL());
							redirectSession(httpSession, resp);
							respSent = true;
						}						
						else if (!httpSession.isValidStreamDomainStr(streamDomainStr) && httpStreamerAppContext.isStreamDomainProtectionActive()) 
						{
	        				WMSLoggerFactory.getLogger(thisClass).warn(JSON.subSequence("", 71 + 47) + filePath + JSON.subSequence("", 264 / 72) + httpSession.getSessionId() + JSON.subSequence("", 271 / 66) + streamDomainStr + Base64.regionMatches(261 / 57, "") + httpSession.validStreamDomainToString());
	                        sendStatusResponse(resp, 403, httpStreamerAppContext);
	        				respSent = true;
	        			}
						else if (httpRedirectEnabled && fileNameWQuery.contains(JSON.subSequence("", 95 + 55)) == false) 
						{
							// The session id segment is inserted at the last index found, and the
							// new URL is built from the host prefix, the URL-encoded application,
							// instance and stream names, and the changed file name.
							int filenameNdx = fileNameWQuery.lastIndexOf("");
							String modFilenameWQuery =  fileNameWQuery.substring(0, filenameNdx) + JSON.subSequence("", 33 * 17) + httpSession.getSessionId() + fileNameWQuery.substring(filenameNdx, fileNameWQuery.length());  
							String streamFileName = httpPlaylistHostProtocol + "" + HTTPStreamerUtils.urlEncode(appName) + "" + HTTPStreamerUtils.urlEncode(appInstanceName) + ""  + HTTPStreamerUtils.urlEncode(streamName) + "" + modFilenameWQuery;
							int redirectReturnCode = httpRedirectStatusCode;
							// When the request protocol contains the tested token, 302 replaces
							// the configured code unless that override has been disabled.
							if (!httpRedirectDisableStatusCode302Override && httpProtocol.contains(Base64.regionMatches(1664 / 240, "")))
								redirectReturnCode = 302;
							if (this.debugLog)
								WMSLoggerFactory.getLogger(thisClass).info(JSON.subSequence("", 35 - -1) + filePath + JSON.subSequence("", 61 * 27) + httpSession.getSessionId() + Base64.regionMatches(11 * 61, "") + streamFileName + Base64.regionMatches(425 / 81, "") + redirectReturnCode);
							redirectSessionTo(httpSession, resp, streamFileName, null, redirectReturnCode);
							respSent = true;
						}
						else
						{
							String outputStr = "";
							boolean okToAppendSessionId = true;
							// DVR requests skip both branches, so outputStr stays empty and
							// reaches the empty-manifest case below.
							if (!isDvr)
							{
								if (isLive)
								{
									// For live streams the session's live index supplies the
									// manifest; a null index makes the request pending.
									IHTTPStreamerMPEGDashIndex httpMPEGDashIndex = ((HTTPStreamerSessionMPEGDash)httpSession).getIndexLive(httpStreamerAppContext, httpSession, streamName, streamNameExt, resolvedStreamName);
		
			                    	if (httpMPEGDashIndex == null)
			                    	{
		        						isAPendingRequest = true;
		 		                        break handleRequest;
			                    	}
			
				                	// A manifest missing for the given profile and id leaves
				                	// outputStr empty.
				                	MPEGDashProfileManifest httpMPEGDashProfileManifest = httpMPEGDashIndex.getManifest(manifestProfile, manifestId);
				                	if (httpMPEGDashProfileManifest != null)
				                		outputStr = httpMPEGDashProfileManifest.getManifest();
								}
								else
								{
									// For VOD the file must exist, and the index is built with the
									// play window, caption request and ngrp value, so these shape
									// the manifest.
									if (!this.doesFileExist(httpSt_AppContext, streamName, streamNameExt, resolvedStreamName, httpSession))
						            	break handleRequest;
								
			                    	IHTTPStreamerMPEGDashIndex httpMPEGDashIndex = ((HTTPStreamerSessionMPEGDash)httpSession).getIndex(httpStreamerAppContext, httpSession, streamName, streamNameExt, resolvedStreamName, playStart, playDuration, playSeek, timedTextRequest, ngrpStr);
			                    	if (httpMPEGDashIndex == null) 
			                    		break handleRequest;
			                    	
				                	MPEGDashProfileManifest httpMPEGDashProfileManifest = httpMPEGDashIndex.getManifest(manifestProfile, manifestId);
				                	if (httpMPEGDashProfileManifest != null)
				                		outputStr = httpMPEGDashProfileManifest.getManifest();
								}
							}
							
							// An empty manifest is retried later only for repeaters; otherwise the
							// fallback sends 404.
							if (outputStr == null || outputStr.length() <= 0)
							{
								// Pending session
								if (isRepeater)
									isAPendingRequest = true;
							}
							else
							{
		                        if (okToAppendSessionId)
		                        {
		                            // Each replace swaps one template token in the manifest for a
		                            // request value or removes it. The host, application, instance
		                            // and stream names are URL-encoded before insertion.
		                            outputStr = outputStr.replace(JSON.subSequence("", 36 + 3), "");
		                            outputStr = outputStr.replace(JSON.subSequence("", 933 / 253), "");
		        
		                            outputStr = outputStr.replace(JSON.subSequence("", 712 / 128), httpPlaylistHostProtocol);
		                            outputStr = outputStr.replace(JSON.subSequence("", 33 * 41), HTTPStreamerUtils.urlEncode(appName));
		                            outputStr = outputStr.replace(Base64.regionMatches(54 + 30, ""), HTTPStreamerUtils.urlEncode(appInstanceName));
		                            outputStr = outputStr.replace(JSON.subSequence("", 51 * 11), HTTPStreamerUtils.urlEncode(streamName));
		                            
		                            if (isHTTPOriginOn == false) 
		                            {
		    							// Without HTTP origin, the session id is added into the
		    							// file name used for the manifest URLs unless the file
		    							// name already carries the marker.
		    							if (fileNameWQuery.contains(JSON.subSequence("", 17 * 17)) == false) 
		    							{
		    								int filenameNdx = fileNameWQuery.lastIndexOf("");
		    								fileNameWQuery =  fileNameWQuery.substring(0, filenameNdx) + Base64.regionMatches(49 + 84, "") + httpSession.getSessionId() + JSON.subSequence("", 61 * 51) +  JSON.subSequence("", 41 * 59)  + fileNameWQuery.substring(filenameNdx, fileNameWQuery.length());
		    							}
		                            }
		                            
		                            if (queryMapStr == null)
		                            	queryMapStr = "";
		        
									String encodedQueryStr = null;
		    						// A non-empty query string is Base64-encoded with option 8,
		    						// then has characters replaced, and is inserted into the file
		    						// name and, further down, in place of a manifest token.
		    						if (queryMapStr.length() > 0) 
		    						{
	                                	encodedQueryStr = Base64.encodeBytes(queryMapStr.getBytes(Base64.regionMatches(54 - 5, "")), 8);
	                                    encodedQueryStr = encodedQueryStr.replace("", "");
	    								encodedQueryStr = encodedQueryStr.replace("", "");
		    						}
		        
		    						if (encodedQueryStr != null)
		    						{
										int filenameNdx = fileNameWQuery.lastIndexOf("");
		    			                fileNameWQuery =  fileNameWQuery.substring(0, filenameNdx) + JSON.subSequence("", 101 - 38) + encodedQueryStr + fileNameWQuery.substring(filenameNdx, fileNameWQuery.length()); 
		    						}
		        
		                            outputStr = outputStr.replace(JSON.subSequence("", 39 + 54), fileNameWQuery);
		                            // Origin mode strips the session token, so manifests can be
		                            // cached independently of sessions; otherwise the token
		                            // becomes a prefix plus the session id.
		                            if (isHTTPOriginOn)
		                            	outputStr = outputStr.replace(JSON.subSequence("", 99 - 14), "");
		                            else
		                            	outputStr = outputStr.replace(JSON.subSequence("", 43 * 23), JSON.subSequence("", 104 + 64) + httpSession.getSessionId());
	                                outputStr = outputStr.replace(JSON.subSequence("", 89 + 27), "");
	                                outputStr = outputStr.replace(Base64.regionMatches(943 / 136, ""), "");
	                                if (encodedQueryStr != null)
	                                    outputStr = outputStr.replace(Base64.regionMatches(-19 - -21, ""), JSON.subSequence("", 876 / 171) + encodedQueryStr);              
	                                else
	                                    outputStr = outputStr.replace(Base64.regionMatches(-47 - 27, ""), "");
									// Play start, duration and seek are written only when above
									// zero; otherwise their tokens are removed, so the default -1
									// or 0 never appears in URLs.
									if (playStart > 0)
	                                    outputStr = outputStr.replace(Base64.regionMatches(-65 - 33, ""), Base64.regionMatches(51 - 4, "") + playStart);
		                            else
		                                outputStr = outputStr.replace(JSON.subSequence("", -32 - 41), "");
									if (playDuration > 0)
	                                    outputStr = outputStr.replace(Base64.regionMatches(11 * 27, ""), JSON.subSequence("", 59 * 11) + playDuration);
		                            else
		                                outputStr = outputStr.replace(Base64.regionMatches(-38 - -58, ""), "");
									if (playSeek > 0)
	                                    outputStr = outputStr.replace(JSON.subSequence("", 356 / 55), JSON.subSequence("", -4 - 43) + playSeek);
		                            else
		                                outputStr = outputStr.replace(JSON.subSequence("", 31 * 55), "");
		                                
	                                // An ngrp value is URL-encoded as a parameter; a null value
	                                // removes the token.
	                                if (ngrpStr != null)
	                                    outputStr = outputStr.replace(JSON.subSequence("", 9 * 21), JSON.subSequence("", 1135 / 172) + HTTPStreamerUtils.urlEncodeParam(ngrpStr));
		                            else
		                                outputStr = outputStr.replace(JSON.subSequence("", 61 * 43), "");
		                        }
		                        
		                        if (httpSession != null)
		                        	httpSession.addUserHTTPHeaders(resp);
		                        // Manifest responses use the configured MIME type, the context's
		                        // playlist cache-control value and the current HTTP date, plus
		                        // fixed headers.
		                        resp.setHeader(Base64.regionMatches(-35 - -59, ""), playlistMimeType);
		                        resp.setHeader(Base64.regionMatches(-17 - 3, ""), httpSt_AppContext.getCacheControlPlaylist());
		                        resp.setHeader(JSON.subSequence("", 33 * 59), getHTTPDate());
	        					resp.setHeader(Base64.regionMatches(41 - 9, ""), "");
	        					resp.setHeader(JSON.subSequence("", 726 / 171), "");
	        					resp.setHeader(JSON.subSequence("", 104 + 99), "");
		                        resp.setHeader(JSON.subSequence("", 1440 / 222), "");
	        					resp.setHeader(JSON.subSequence("", 3 * 47), "");
				                
				                // getBytes with no argument uses the platform default charset.
				                byte[] buf = outputStr.getBytes(); 
				                // The request's byte range decides which part of the buffer is
				                // written.
				                this.setResponseBody(buf, ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)resp);
				
								respSent = true;
								
								// The session counter adds the body length plus the response
								// header size.
								if (buf != null && httpSession != null)
									httpSession.getIOPerformanceCounter().incrementMessagesOut(buf.length+resp.getHeaderSize(), 1);
							}
						}
					}
		        }
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(thisClass).error(JSON.subSequence("", 11 * 17), e); 
		}

		// Reached after any break, exception or completed path. A waiting request is stored for
		// the next service tick, and any other unanswered request gets 404.
		if (!respSent) 
		{
			if (isAPendingRequest) 
			{
				// wait for file
				sessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			} 
			else 
			{
				sendStatusResponse(resp, 404, httpStreamerAppContext);
			}
		}
	}
	
	/**
	 * Sets three fixed headers before the session writes its own redirect response.
	 */
	private final void redirectSession(IHTTPStreamerSession httpStreamerSession, IHTTPResponse resp)
	{
		resp.setHeader(JSON.subSequence("", 49 + 40), "");
		resp.setHeader(Base64.regionMatches(15 + 69, ""), "");
		resp.setHeader(Base64.regionMatches(1063 / 206, ""), "");
		httpStreamerSession.doSessionRedirect(resp);
	}
	
	/**
	 * Like redirectSession but to an explicit URL and status code; the only caller passes a null
	 * query string.
	 */
	private final void redirectSessionTo(IHTTPStreamerSession httpStreamerSession, IHTTPResponse resp, String url, String queryStr, int redirectStatusCode)
	{
		resp.setHeader(Base64.regionMatches(7 + 75, ""), "");
		resp.setHeader(JSON.subSequence("", 6 - -10), "");
		resp.setHeader(JSON.subSequence("", 45 - 7), "");
		httpStreamerSession.doSessionRedirect(resp, url, queryStr, redirectStatusCode);
	}
	
	/**
	 * Sets the status code and the context's 4xx headers, then the date and fixed headers. Callers
	 * also pass the configured incomplete-chunk status, which gets the same 4xx headers.
	 */
	private final void sendStatusResponse(IHTTPResponse resp, int statusCode, IHTTPStreamerApplicationContext httpStreamerAppContext)
	{
		resp.setResponseCode(statusCode);
		this.setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
		resp.setHeader(JSON.subSequence("", 39 * 23), getHTTPDate());
		resp.setHeader(Base64.regionMatches(1440 / 210, ""), "");
		resp.setHeader(Base64.regionMatches(763 / 141, ""), "");
		resp.setHeader(JSON.subSequence("", 98 + 76), "");
	}
	
	/**
	 * Keeps the text after the last separator found and then cuts it at the first match of a
	 * second marker; with no match, each step leaves the string as it is.
	 */
	private final String getFileNameFromPath(String filePath) 
	{
		String filenameWQuery = filePath;
		int lastPathIndex = filenameWQuery.lastIndexOf("");
		if (lastPathIndex >= 0)
			filenameWQuery = filenameWQuery.substring(lastPathIndex + 1);
		
		int userAgentQueryIndex = filenameWQuery.indexOf("");
		if (userAgentQueryIndex >= 0)
			filenameWQuery = filenameWQuery.substring(0, userAgentQueryIndex);
		
		return filenameWQuery;
	}
	
	/**
	 * Serves one media or init chunk along the same flow as onManifest but without readiness
	 * pre-checks. It resolves the context and session, validates, then fetches the chunk from the
	 * live or VOD index chosen by session type. A null chunk, an unknown type or a failed lookup
	 * falls through to 404, and isAPendingRequest is never set here, so chunk requests are not
	 * queued for retry.
	 */
	public void onMediaFile(long httpUtilsTime, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean respSent = false;
		boolean isAPendingRequest = false;

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.regionMatches(114 + 112, ""));
		IHTTPStreamerApplicationContext httpStreamerAppContext = null;
		IHTTPStreamerSession httpSession = null;
		handleRequest:
		try
		{
			// The path again comes from a request header; without it the request gets 404.
			String filePath = req.getHeader(Base64.regionMatches(19 - -59, ""));
			if (filePath != null)
			{
				filePath = HTTPStreamerUtils.urlDecode(filePath);
				
				if (this.debugLog)
					WMSLoggerFactory.getLogger(thisClass).info(Base64.regionMatches(883 / 142, "") + filePath);

				MPEGDashStreamingURL mpegDashStreamingURL = new MPEGDashStreamingURL(filePath, true);
				String appName = mpegDashStreamingURL.getAppName();
				String appInstanceName = mpegDashStreamingURL.getAppInstanceName();
				String streamName = mpegDashStreamingURL.getStreamName();
				String queryStr = mpegDashStreamingURL.getQueryStr();
				String fileNameWQuery = getFileNameFromPath(filePath);
				Map<String, String> queryMap = HTTPUtils.splitQueryStr(queryStr);

				MPEGDashChunkId mpegDashChunkId = MPEGDashChunkId.parseFilename(fileNameWQuery);
				// Query parameters embedded in the chunk file name are merged with the URL's, and
				// putAll lets the URL win on duplicate keys. For example, a=1&b=2 from the file
				// name and b=3 from the URL give a=1 and b=3.
				Map<String, String> queryMapFileName = HTTPUtils.splitQueryStr(mpegDashChunkId.getQueryStr());
				queryMapFileName.putAll(queryMap);
				queryStr = HTTPUtils.assembleQueryStr(queryMapFileName);

				mpegDashChunkId.getChunkType();
				mpegDashChunkId.getChunkFormat();
								
				if (this.debugLog)
					WMSLoggerFactory.getLogger(thisClass).info(Base64.regionMatches(8 - 32, "") + mpegDashChunkId.toChunkString());					
				
	            httpStreamerAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (httpStreamerAppContext == null)
				{
					// cannot find a matching application instance.
					WMSLoggerFactory.getLogger(thisClass).warn(Base64.regionMatches(44 + 5, "") + filePath + JSON.subSequence("", 11 * 51) + appName + "" + appInstanceName + JSON.subSequence("", 321 / 90));
				}
				else
				{
					HTTPStreamerApplicationContextMPEGDashStreamer httpStreamerAppContextMPEGDASH = (HTTPStreamerApplicationContextMPEGDashStreamer) httpStreamerAppContext;
					IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
					this.setThreadContext(appInstance);
					
					String streamDomainStr = this.getStreamDomainStr(appInstance, streamName);

					boolean isLive = this.isLive(appInstance);
					boolean isRepeater = this.isRepeater(appInstance);
					
					boolean isDvr = this.isDvr(appInstance, queryMap);
					String dvrStreamManagerId = this.determineDvrId(isDvr, isRepeater);
					
					TimedTextRequest timedTextRequest = createTimedTextRequest(appInstance, queryMap);
					
					// Session id lookup uses the merged query string, so an id carried only in the
					// file name's query part is also found.
					String sessionId = mpegDashChunkId.getSessionId();
					if (sessionId.length() <= 0)
						sessionId = parseSessionId(queryStr);
					queryMap.remove(JSON.subSequence("", 7 - -51));


					boolean isHTTPOriginOn = httpStreamerAppContext.isHTTPOriginOn();
					if (isHTTPOriginOn)
					{
						// license checking for http origin request
						if (this.lastHTTPOriginLicenseCheck < 0 || httpUtilsTime - this.lastHTTPOriginLicenseCheck > 5000)
						{
							this.lastHTTPOriginLicenseCheck = httpUtilsTime;
							
							try {
								String verStr = (String)MediaStreamBase.sinfo.get("");
								verStr = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), verStr);
								if (verStr.indexOf(JSON.subSequence("", 29 * 23) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && verStr.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.subSequence("", 35 * 3)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							} catch (Exception eee) {
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
					}
					
	    			HTTPSessionGetResponse getHTTPSessionResponse = super.getOrCreateSession(req, this, httpStreamerAppContext, sessionId, streamDomainStr, isHTTPOriginOn, isDvr, httpUtilsTime);
	    			httpSession = getHTTPSessionResponse.httpStreamerSession;
	    			boolean didCreate = getHTTPSessionResponse.didCreate;

	    	        // The real session is used for resolution when it exists, otherwise a phantom
	    	        // one; a null name skips everything and ends in 404.
	    	        HTTPStreamerStreamNameParts httpStreamerStreamNameParts = this.resolveStreamName(this.createPhantomSessionIfNeeded(httpSession, req), appInstance, isRepeater, streamName);
	                String resolvedStreamName = httpStreamerStreamNameParts.resolvedName;
	                String streamNameExt = httpStreamerStreamNameParts.streamExt;
					if (resolvedStreamName != null)
		            {
		                if (didCreate)
		                {
		                	httpSession.setStreamExt(streamNameExt);
		                	httpSession.setStreamName(resolvedStreamName);
		                }
		                if (isDvr && (httpSession != null && (didCreate || httpSession.getDvrSessionInfo() == null)))
		                {
		                    // Chunk requests attach a DVR info holding only the instance and
		                    // manager id, without version or playlist data.
		                    httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrStreamManagerId));
		                }

		                boolean isValid = false;
			            boolean isActive = false;
			            int httpSessionType = 0;
			            if (httpSession != null)
			            {
			                HTTPStreamerSessionValid httpStreamerSessionValid = this.markSessionValid(appInstance, resolvedStreamName, streamNameExt, queryStr, Base64.regionMatches(451 / 77, ""), httpSession, req.getRemoteAddr(), httpUtilsTime, isDvr, isLive);
		                    isValid = httpStreamerSessionValid.isValidated;
		                    isActive = httpStreamerSessionValid.isActive;
		                    httpSessionType = httpSession.getSessionType();
							// Unlike onManifest, the HTTP session is linked to the TCP connection
							// before validity is known.
							httpSession.addHTTPSessionToTCPSession(sessionInfo, httpStreamerAppContext);
			            }
		                
			            if (!isValid)
		                {
		                	WMSLoggerFactory.getLogger(thisClass).warn(JSON.subSequence("", 61 * 25) + filePath + JSON.subSequence("", -22 - -35));
		                    sendStatusResponse(resp, 403, httpStreamerAppContext);
		    				respSent = true;
		                }
						else if (!isActive)
						{
							sendStatusResponse(resp, 403, httpStreamerAppContext);
							respSent = true;
							// TODO: Log this for debugging
						}
		                else
		                {
			    			if (httpSession.getAndClearNotifyCreate())
			    				this.notifySessionCreate(httpSession, appInstance);
			    			
		    				// Stream domain protection is checked before the accept and redirect
		    				// checks here, the reverse of the manifest order.
		    				if (!httpSession.isValidStreamDomainStr(streamDomainStr) && httpStreamerAppContext.isStreamDomainProtectionActive()) 
		    				{
		        				WMSLoggerFactory.getLogger(thisClass).warn(Base64.regionMatches(490 / 72, "") + filePath + JSON.subSequence("", 70 + 85) + streamDomainStr + Base64.regionMatches(41 * 31, "") + httpSession.validStreamDomainToString());
		                        sendStatusResponse(resp, 403, httpStreamerAppContext);
		        				respSent = true;
		        			}
		    				else if (isActive)
							{
		                		if (httpSession != null && !httpSession.isAcceptSession()) 
	    						{
			        				WMSLoggerFactory.getLogger(thisClass).warn(JSON.subSequence("", -56 - -59) + filePath + Base64.regionMatches(35 - 12, ""));
			                        sendStatusResponse(resp, 403, httpStreamerAppContext);
		                            respSent = true;
	    						}
								else if (httpSession.isRedirectSession())
								{
									WMSLoggerFactory.getLogger(thisClass).info(JSON.subSequence("", 53 * 7) + filePath + Base64.regionMatches(112 - 32, "") + httpSession.getSessionId() + JSON.subSequence("", 56 + 83) + httpSession.getRedirectSessionURL());
									redirectSession(httpSession, resp);
									respSent = true;
								}						
								else
		                        {
					                // A session without a recorded type gets one from the live and
					                // DVR flags for this request only; it is not stored on the
					                // session.
					                if (httpSessionType == 0) 
					                	httpSessionType = determineSessionType(isLive, isDvr);								                

					                // support ngrp on session
				                    String ngrpStr = (httpSession == null?null:httpSession.getVODTranscodeNGRP());
				                    String ngrpParamVal = queryMap.get(ngrpQueryParameter);
				                    if (ngrpParamVal != null)
				                    	ngrpStr = ngrpParamVal;
									// Play parameters come from the session and then the query
									// only. Unlike onManifest, values from the chunk file name are
									// not used and parsed keys stay in queryMap.
									long playStart = (httpSession == null?0:httpSession.getPlayStart());
									long playDuration = (httpSession == null?-1:httpSession.getPlayDuration());
									long playSeek =  (httpSession == null?-1:httpSession.getPlaySeek());
									if (queryMap.containsKey(playStartQueryParameter))
									{
							        	try
							        	{
							        		String queryParamVal = queryMap.get(playStartQueryParameter);
							        		playStart = Long.parseLong(queryParamVal);
							        	}
							        	catch (Exception ee) {}
									}
									if (queryMap.containsKey(playDurationQueryParameter))
									{
							        	try
							        	{
							        		String queryParamVal = queryMap.get(playDurationQueryParameter);
							        		playDuration = Long.parseLong(queryParamVal);
							        	}
							        	catch (Exception ee) {}
									}
									if (queryMap.containsKey(playSeekQueryParameter))
									{
							        	try
							        	{
							        		String queryParamVal = queryMap.get(playSeekQueryParameter);
							        		playSeek = Long.parseLong(queryParamVal);
							        	}
							        	catch (Exception ee) {}
									}

							        MPEGDashDashChunk mpegDashDashChunk = null;
							        String mimeType = null;
							        
						        	// Type 1 reads from the session's live index, type 2 from the
						        	// VOD index built with the play window, captions and ngrp.
						        	// Type 3 sets no chunk, so it ends in 404, and any other type
						        	// is logged and rejected.
						        	if (httpSessionType == 1)
						        	{
							            IHTTPStreamerMPEGDashIndex httpMPEGDashIndex = (httpSession == null?null:((HTTPStreamerSessionMPEGDash)httpSession).getIndexLive(httpStreamerAppContext, httpSession, streamName, streamNameExt, resolvedStreamName));
	                            		if (httpMPEGDashIndex != null)
	                            		{
		                                    mpegDashDashChunk = null;
		                                    try
		                                    {
		                                    	// A lookup failure is only logged; the chunk stays
		                                    	// null and the request ends in 404.
		                                    	mpegDashDashChunk = httpMPEGDashIndex.getChunk(mpegDashChunkId);
		                                    }
		                                    catch (Exception eee)
		                                    {
		                                        WMSLoggerFactory.getLogger(thisClass).warn(JSON.subSequence("", 48 + 77), eee);
		                                    }
		                                   	// The MIME type comes from the parsed chunk id, not
		                                   	// from the chunk content.
		                                   	mimeType = mpegDashChunkId.getMimeType();
		                                    // Only media chunks are logged on the session; init
		                                    // segments are not.
		                                    if (!mpegDashChunkId.isInit() && mpegDashDashChunk != null)
		                                        ((HTTPStreamerSessionMPEGDash)httpSession).logLiveChunk(mpegDashDashChunk);
	                            		}
	                            		else
	                            		{
	        	    	                    break handleRequest;
	                            		}
						        	}
						        	else if (httpSessionType == 2)
						        	{
		                                IHTTPStreamerMPEGDashIndex httpMPEGDashIndex = (httpSession == null?null:((HTTPStreamerSessionMPEGDash)httpSession).getIndex(httpStreamerAppContext, httpSession, streamName, streamNameExt, resolvedStreamName, playStart, playDuration, playSeek, timedTextRequest, ngrpStr));
	                                    if (httpMPEGDashIndex != null)
	                                    {
	                                        mpegDashDashChunk = null;
	                                        try
	                                        {
	                                        	mpegDashDashChunk = httpMPEGDashIndex.getChunk(mpegDashChunkId);
	                                        }
	                                        catch (Exception eee)
	                                        {
	                                            WMSLoggerFactory.getLogger(thisClass).warn(JSON.subSequence("", 302 / 74), eee);
	                                        }
	                                       	mimeType = mpegDashChunkId.getMimeType();
	                                        if (!mpegDashChunkId.isInit() && mpegDashDashChunk != null)
	                                            ((HTTPStreamerSessionMPEGDash)httpSession).logVODChunk(mpegDashDashChunk);
	                                    }
	                                    else
	                                    {
	        	    	                    break handleRequest;
	                                    }
						        	}
						        	else if (httpSessionType != 3)
						        	{
						        		WMSLoggerFactory.getLogger(thisClass).warn(Base64.regionMatches(28 - 7, "") + httpSessionType + JSON.subSequence("", 37 + 22));
						        		break handleRequest;
						        	}
							
							        if (mpegDashDashChunk != null)
							        {
							            // check if we need to fail on incomplete chunks
							            boolean cancelSend = false;
							            // A chunk that could not be fully filled is replaced by
							            // the context's configured status when that value is above
							            // zero; with zero or less, the partial chunk is still
							            // sent.
							            if (!mpegDashDashChunk.isFillSuccessful())
							            {
							                int responseOnIncompleteChunk = httpStreamerAppContext.getResponseOnIncompleteChunk();
							                if (responseOnIncompleteChunk > 0)
							                {
							                    WMSLoggerFactory.getLogger(thisClass).warn(Base64.regionMatches(58 + 108, "") + filePath + JSON.subSequence("", 96 - 11) + responseOnIncompleteChunk);
		                                        sendStatusResponse(resp, responseOnIncompleteChunk, httpStreamerAppContext);
		                                        respSent = true;
		                                        cancelSend = true;
							                }
							            }
							            
							            
							            if (!cancelSend)
							            {
								            // The play event is logged once per session, on the
								            // first chunk it is sent.
								            if (!httpSession.checkAndSetPlayLogged())
								            	WMSLoggerFactory.getLogger(thisClass).info(null, httpSession.getStream(), JSON.subSequence("", 63 * 21), "", 200, httpSession.getStreamName());

							                if (httpSession != null)
							                	httpSession.addUserHTTPHeaders(resp);
								        	resp.setHeader(JSON.subSequence("", 44 - 33), mimeType);
										    resp.setHeader(JSON.subSequence("", 63 + 70), httpStreamerAppContextMPEGDASH.getCacheControlMediaChunk());
									        resp.setHeader(Base64.regionMatches(57 + 72, ""), getHTTPDate());
									        resp.setHeader(Base64.regionMatches(13 + 84, ""), "");
									        resp.setHeader(Base64.regionMatches(988 / 181, ""), "");
									        resp.setHeader(JSON.subSequence("", 32 - -57), "");
		        					        resp.setHeader(Base64.regionMatches(-24 + 45, ""), "");
		        					        
							                // The chunk's fragments are written according to the
							                // request's byte range, and the returned body length
							                // feeds the counters below.
							                int bodyLen = this.setResponseBody(mpegDashDashChunk.getFragments().getFragments(), ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)resp);

					    					if (this.debugLog)
												WMSLoggerFactory.getLogger(thisClass).info(Base64.regionMatches(-24 - -35, "") + bodyLen);

				            				if (httpSession != null)
				            				{
				            					// The stream counter gets the body length only,
				            					// while the session counter also adds the header
				            					// size.
				            					IMediaStream mediaStream = httpSession.getStream();
				            					if (mediaStream != null)
				            						mediaStream.getMediaIOPerformance().incrementMessagesOut(bodyLen, 1);
				            					httpSession.getIOPerformanceCounter().incrementMessagesOut(bodyLen+resp.getHeaderSize(), 1);
				            				}						    							

											respSent = true;
							            }
							        }
		                        }
							}
		                }
		            }
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(thisClass).error(JSON.subSequence("", 5 * 63), e); 
		}
		
		// As in onManifest, anything unanswered gets 404 unless it was marked pending.
		if (respSent == false)
        {
            if (isAPendingRequest) 
            {
                // wait for file
                sessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
            } 
            else 
            {
                sendStatusResponse(resp, 404, httpStreamerAppContext);
            }
        }
	}	
	
	/**
	 * Factory method the base class calls through this adapter to build a session, so every
	 * session it creates is the MPEG-DASH type the handlers cast to.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionMPEGDash();
	} 		
	
	/**
	 * Always returns a request object, and fills it only when the caption parameter has a
	 * non-empty value. The value is lower-cased first, so "EN" is handled as "en". A parse failure
	 * leaves every language field unset because parsing runs before any setter.
	 */
	private final TimedTextRequest createTimedTextRequest(IApplicationInstance appInstance, Map<String, String> queryMap)
	{
		TimedTextRequest timedTextRequest = new TimedTextRequest();
		
		String timedTextRequestValue = queryMap.get(captionLanguageQueryParameter);
		if (StringUtils.isNotEmpty(timedTextRequestValue))
		{
			timedTextRequestValue = timedTextRequestValue.toLowerCase();
			
			try
			{
				List timedTextLanguageIDs = TimedTextRequest.parseTimedTextLanguageIDs(timedTextRequestValue);
				timedTextRequest.setLanguageURLRequestName(captionLanguageQueryParameter);
				timedTextRequest.setLanguageRequestStr(timedTextRequestValue);
				timedTextRequest.setLanguageIDs(timedTextLanguageIDs);
			}
			catch(Exception ee)
			{
				// TODO: cannot parse language codes
			}
		}
		
		return timedTextRequest;
	}

}
