/*
 * Serves Smooth Streaming over HTTP: service receives each message or idle tick on a TCP session,
 * and serviceMsg routes requests by path suffix to handlers for the manifest, media fragments,
 * data fragments, the client access policy file and publishing. Each media handler resolves the
 * application context from the URL and re-checks the origin license at most every five seconds
 * when HTTP origin is on. It then gets or creates an HTTP streamer session, validates it, and
 * builds the answer from a VOD index, live packetizers or DVR stores. When media is not ready yet,
 * a handler stores the request as pending on the session's RtmpSessionInfo, and later idle ticks
 * in service replay it until it succeeds or exceeds requestTimeout. The cached policy text, the
 * license check time and the timeouts read in init are shared by all requests this adapter serves.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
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
import com.lanteza.wms.httpstreamer.smoothstreaming.dvr.DvrPlayerAdapterSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.SmoothStreamerFileFragmentList;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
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
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * Passes itself as the session factory to getOrCreateSession, so every session it creates comes
 * from createHTTPSessionInstance. The casts to HTTPStreamerSessionSmoothStreamer in the handlers
 * rely on that.
 */
public class HTTPStreamerAdapterSmoothStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterSmoothStreamer> loggerClass = HTTPStreamerAdapterSmoothStreamer.class;
	
	/**
	 * Static, so one switch turns on the System.out tracing in every instance at once. It is
	 * separate from debugLog, which goes through the logger.
	 */
	public static boolean doDebug=false;
	/**
	 * Set in init from adapter and vhost properties, and forced on when the logger has debug
	 * enabled, so it can only be turned on by the logger check, not off.
	 */
	protected boolean debugLog=false;
	
	/**
	 * Minimum age in milliseconds before onClientAccessPolicy rereads the file. With a read at
	 * 6000 ms, a request at 11000 ms uses the cache (5000 is not greater than 5000) and one at
	 * 11001 ms rereads.
	 */
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 5000;

	/**
	 * May hold environment-style variables. getClientAccessPolicyFile expands them once in place,
	 * so after the first expansion this field holds the concrete path.
	 */
	protected String clientAccessPolicyPath = JSON.subSequence("",
			766 / 211);
	/**
	 * Guards the one-time expansion in getClientAccessPolicyFile; it stays false while vhost is
	 * null, so expansion is retried on later calls.
	 */
	protected boolean clientAccessPolicyResolved = false;
	/**
	 * Time of the last read attempt of the policy file; -1 until the first attempt. It is updated
	 * after an attempt even when reading threw.
	 */
	protected long lastClientAccessPolicyRead = -1;
	/**
	 * Cached policy text served to clients. It is null until a read completes, and a failed reread
	 * leaves the previous text in place because the buffer is only assigned after the whole file
	 * is read.
	 */
	protected String clientAccessPolicyStr = null;

	/**
	 * Milliseconds a pending request may keep being retried by service before it is dropped with
	 * 404. It is measured from the request's creation time, not from the last retry.
	 */
	protected int requestTimeout = 12000;
	/**
	 * Idle milliseconds after which service closes a connection whose request asked for
	 * close-on-idle; see serviceMsg where that flag is set from a request header.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle milliseconds before service closes any other connection with nothing queued. It is also
	 * the time a non-empty write queue may stay at the same size before the connection is closed
	 * as stalled.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	
	public HTTPStreamerAdapterSmoothStreamer()
	{
		if (debugSessions != null)
		{
			debugThread.start();
		}
	}

	/**
	 * Must run before requests are served: it sets the session protocol, installs the Smooth
	 * Streaming DVR adapter that later casts rely on, and reads settings. Each property read falls
	 * back to the field's current value, so an absent property keeps the default.
	 */
	@Override
	public void init()
	{
		// Called first because the property and vhost objects read below are made ready by the
		// base class.
		super.init();
		setSessionProtocol(0);
		// The handlers cast dvrPlayerAdapter to DvrPlayerAdapterSmoothStreaming for absolute and
		// multi-bitrate playlists and fragment lookups, so replacing it with another type would
		// make those casts fail.
		super.dvrPlayerAdapter = new DvrPlayerAdapterSmoothStreaming();
	
		clientAccessPolicyPath = super.properties.getPropertyStr(JSON.subSequence("", 37 * 51), clientAccessPolicyPath);
		
		requestTimeout = getProperties().getPropertyInt(Base64.regionMatches(670 / 113, ""), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(JSON.subSequence("", 52 - -33), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(JSON.subSequence("", 1071 / 213), tcpKeepAliveTimeout);

		// These four names are used both to read play window values from the request query and to
		// fill the matching placeholders in the manifest, so the URLs the manifest hands out carry
		// the same names that are parsed back.
		playStartQueryParameter = getProperties().getPropertyStr(JSON.subSequence("", 126 + 34),playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(JSON.subSequence("", 20 - 15),playDurationQueryParameter);
		playSeekQueryParameter = getProperties().getPropertyStr(Base64.regionMatches(798 / 142, ""),playSeekQueryParameter);
		ngrpQueryParameter = getProperties().getPropertyStr(JSON.subSequence("", 311 / 97),ngrpQueryParameter);
		
		// The three reads are chained: each uses the previous result as its default, so the last
		// property that is present wins and vhost settings override the adapter setting.
		debugLog = getProperties().getPropertyBoolean(Base64.regionMatches(35 * 41, ""), debugLog);
		
		debugLog = super.vhost.getProperties().getPropertyBoolean(JSON.subSequence("", 18 - 35), debugLog);
		debugLog = super.vhost.getProperties().getPropertyBoolean(Base64.regionMatches(124 - 115, ""), debugLog);
		
		// enable fine-grained log messaging
		if (WMSLoggerFactory.getLogger(loggerClass).isDebugEnabled())
			debugLog = true;
	}
	
	/**
	 * Trims the path at the position indexOf finds, when it finds one, before asking the base
	 * class, and logs the decision when debugLog is on.
	 */
	@Override
	public boolean canHandle(String filePath)
	{
		int pos = filePath.indexOf("");
		if (pos >= 0)
			filePath = filePath.substring(0,pos);

		boolean canHandle = super.canHandle(filePath);
		
		if (debugLog)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.regionMatches(109 + 122, "") + filePath + Base64.regionMatches(1 - -1, "") + canHandle);
		}
		
		
		return canHandle;
	}
	
	
	/**
	 * Per-client record of fragment requests that have not been answered yet. Entries are created
	 * in onISMVData and onISMDData only when debugSessions is non-null, and are printed by
	 * dumpDebugRequests.
	 */
	class DebugSession {
		/**
		 * Keyed by the string form of the fragment's start timecode. A successful response removes
		 * the entry again, so what remains are requests still outstanding.
		 */
		Map<String, DebugRequest> requests = new HashMap<String, DebugRequest>();
		String sessionId = null;
	}
	
	/**
	 * The fragment type and start timecode of one outstanding request, copied from the parsed
	 * SmoothStreamerFragmentId.
	 */
	class DebugRequest {
		int fragmentType = 0;
		String startTimecode = null;
	}
	
	/**
	 * Null disables all debug bookkeeping; the handlers and dumpDebugRequests check for null
	 * first. Every access to the map and its nested maps is synchronized on this map.
	 */
	private Map<String, DebugSession> debugSessions = null;
	
	/**
	 * Background loop that prints outstanding debug requests once a second. An exception is
	 * printed and the loop carries on, so it runs until the JVM exits. adapter must be set before
	 * the thread starts, since run calls it without a check.
	 */
	class DebugThread extends Thread
	{
		HTTPStreamerAdapterSmoothStreamer adapter;
		
		@Override
		public void run()
		{ 
			System.out.println(Base64.regionMatches(25 * 29, ""));
			while(true)
			{
				try 
				{
					adapter.dumpDebugRequests();
					Thread.sleep(1000);
				}
				catch(Exception e) 
				{
					System.out.println(Base64.regionMatches(3 - 30, "") + e.toString());
				}
			}
		}		
	}
	
	private DebugThread debugThread = null;
	
	/**
	 * Default query parameter names for play start, duration, seek and the transcode group. init
	 * may replace them from properties.
	 */
	protected String playStartQueryParameter = Base64.regionMatches(42 - 36, "");
	protected String playDurationQueryParameter = Base64.regionMatches(922 / 133, "");
	protected String playSeekQueryParameter = JSON.subSequence("", 62 - 38);
	protected String ngrpQueryParameter = JSON.subSequence("", 5 * 41);

	/**
	 * Builds one line per outstanding request while holding the map lock, then prints after
	 * releasing it, so console output does not block handler threads waiting on the same lock.
	 */
	public void dumpDebugRequests()
	{
		StringBuffer outStr = new StringBuffer();

		outStr.append(JSON.subSequence("", 427 / 78));
		synchronized(debugSessions)
		{
			for(String sessionId : debugSessions.keySet())
			{
				DebugSession debugSession = debugSessions.get(sessionId);
				
				// A null value is skipped rather than failing the whole dump.
				if (debugSession == null)
					continue;

				for(String chunkId : debugSession.requests.keySet())
				{
					DebugRequest debugRequest = debugSession.requests.get(chunkId);
					outStr.append(JSON.subSequence("", 19 * 55) + sessionId + "" + chunkId + "" + debugRequest.fragmentType + "\n");
				}
			}
		}
		if (outStr.length() > 0)
		{
			System.out.println(outStr.toString());
		}
	}
	
	/**
	 * Entry point for every message on a TCP session. Messages of type 3 take the retry and idle
	 * path below; every other type is handled directly by serviceMsg.
	 */
	public void service(IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		// One timestamp is used for the whole call, so the retry age, the idle checks and the
		// session touches all agree.
		long currentTimeMillies = System.currentTimeMillis();
	
		if (rtmpRequest.getType() == 3)
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.regionMatches(1081 / 223, ""));
			
			// The pending request is removed before it is retried, so a handler that still finds
			// the media not ready can store it again through its finally block.
			RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
			
			if (pendingRequest != null)
			{	
				serviceMsg(currentTimeMillies, session, pendingRequest, rtmpResponse);
				
				// Being pending again means the retry did not finish. Example: created at 1000 ms
				// and retried at 14000 ms gives 13000 ms, which exceeds the default 12000 ms, so
				// the request is dropped and answered with 404.
				if (rtmpSessionInfo.isPendingRequest())
				{
					long servieTime = currentTimeMillies - pendingRequest.getCreateTime();
					if (servieTime > requestTimeout)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches(78 + 24, "") + requestTimeout);
						// Cleared so the request that just timed out is not retried on the next
						// tick.
						rtmpSessionInfo.getAndClearPendingRequest();
						rtmpResponse.setResponseCode(404);
					}
				}
			}
			else
			{
				long idleTime = currentTimeMillies - session.getLastIoTime();
				
				long scheduledWriteBytes = session.getScheduledWriteBytes();
				
				boolean sessionClosed = false;
				
				// Nothing is queued for writing, so the stalled-write tracker is reset to -1 and
				// only the idle time decides. Close-on-idle connections use the shorter
				// tcpTimeToLive (500 ms by default), others tcpKeepAliveTimeout (5000 ms).
				if (scheduledWriteBytes <= 0)
				{
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						if (idleTime >= tcpTimeToLive)
						{
							session.close();
						}
					}
					else if (idleTime >= tcpKeepAliveTimeout)
					{
						session.close();
						// Marks the close so the HTTP sessions below are not touched for a
						// connection that is going away.
						sessionClosed = true;
					}
				}
				else
				{
					// Tracks whether queued bytes are draining. A new or changed queue size
					// restarts the clock; if the same size stays queued longer than
					// tcpKeepAliveTimeout the client is treated as stalled. Example: 8000 bytes
					// first seen at 0 ms and still 8000 at 5001 ms closes the connection.
					long lastBytesToWrite = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
					if (lastBytesToWrite == -1 || lastBytesToWrite != scheduledWriteBytes)
					{
						rtmpSessionInfo.setLastBytesToWriteBytes(scheduledWriteBytes);
						rtmpSessionInfo.setLastBytesToWriteTimecode(currentTimeMillies);
					}
					else
					{
						if ((currentTimeMillies - lastBytesToWriteTimecode) > tcpKeepAliveTimeout)
						{
							session.close();
							sessionClosed = true;
						}
					}
				}
				
				// Refreshes the activity time of every HTTP session attached to this TCP
				// connection, so sessions served over a live connection are kept current between
				// requests.
				if (!sessionClosed)
				{
					// The session info hands back an untyped set, so it is cast through the raw
					// Set type.
					Set<IHTTPStreamerSession> httpSessions = (Set<IHTTPStreamerSession>)(Set)rtmpSessionInfo.getHTTPSession();
					for(IHTTPStreamerSession httpSession : httpSessions)
						httpSession.touch(currentTimeMillies);
				}
			}			
		}
		else
		{
			serviceMsg(currentTimeMillies, session, rtmpRequest, rtmpResponse);
		}
		
	}

	/**
	 * Routes one request to a handler. Any exception is logged and not rethrown; by then a
	 * handler's finally block has already set a 404 or stored the request as pending.
	 */
	public void serviceMsg(long currentTimeMillis, IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.regionMatches(335 / 73, ""));
			
			// Chunked messages go to onPublishChunked on the raw message, which only wraps it in
			// an HTTP request when header bytes are present.
			if (rtmpRequest.isChunkedMsg())
			{
				onPublishChunked(currentTimeMillis, session, rtmpRequest.getVHost(), rtmpRequest, rtmpResponse);
			}
			else
			{
				String path = rtmpRequest.getPath();
				
				if (debugLog)
					WMSLoggerFactory.getLogger(loggerClass).debug(Base64.regionMatches(47 - 32, "") + path);
				
				// The query part is cut off before the suffix tests below, so a query string
				// cannot change which handler is chosen.
				int queryPos = path.indexOf("");
				if (queryPos >= 0)
					path = path.substring(0, queryPos);

	
				HTTPStreamerRequest request = new HTTPStreamerRequest(rtmpRequest);
				HTTPStreamerResponse response = new HTTPStreamerResponse(rtmpResponse);
		
				// checkValidRequest decides whether to go on; when it returns false the handler is
				// skipped.
				if (!checkValidRequest(request, response))
					return;
				
				IVHost vhost = rtmpRequest.getVHost();
		
				String connectionHeader = request.getHeader(JSON.subSequence("", 49 * 21));
				// The result is stored on the session info, where service uses it to choose
				// between tcpTimeToLive and tcpKeepAliveTimeout for this connection.
				boolean closeOnIdle = connectionHeader != null && connectionHeader.equalsIgnoreCase(Base64.regionMatches(834 / 179, ""));
				
				rtmpSessionInfo.setCloseOnIdle(closeOnIdle);
				
				// The tests are tried in order and the first match wins. A path that matches none
				// of them gets no handler, and the response is left as it is.
				if (path.endsWith(JSON.subSequence("", 31 - 27)))
				{
					onManifest(currentTimeMillis, session, vhost, request, response);
				}
				else if (path.endsWith(JSON.subSequence("", 923 / 159)) || path.endsWith(JSON.subSequence("", -17 - -2)))
				{			
					onISMVData(currentTimeMillis, session, vhost, request, response);
				}
				else if (path.endsWith(Base64.regionMatches(654 / 113, "")))
				{
					onISMDData(currentTimeMillis, session, vhost, request, response);
				}
				else if (path.endsWith(JSON.subSequence("", 42 - 34)))
				{
					onClientAccessPolicy(currentTimeMillis, session, vhost, request, response);
				}
				else if (path.endsWith(Base64.regionMatches(-23 - 40, "")) || path.indexOf(Base64.regionMatches(685 / 109, "")) >= 0)
				{
					onPublish(currentTimeMillis, session, vhost, request, response);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches(-57 - -18, ""), e);
		}
	}
	
	
	/**
	 * Expands the vhost name and home path into the configured path once, then builds a new File
	 * on each call. While vhost is null the raw path is used and expansion is attempted again on
	 * the next call.
	 */
	public File getClientAccessPolicyFile()
	{
		if (!clientAccessPolicyResolved && super.vhost != null)
		{
			Map<String, String> params = new HashMap<String, String>();
			params.put(JSON.subSequence("", 54 - -46), super.vhost.getName());
			params.put(Base64.regionMatches(15 * 7, ""), super.vhost.getHomePath());
			clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, params);
			
			clientAccessPolicyResolved = true;
		}
		
		File clientAccessPolicyFile = new File(clientAccessPolicyPath);
		
		return clientAccessPolicyFile;
	}


	/**
	 * Serves the cached policy file text and rereads it when it is older than
	 * CLIENTACCESSPOLICY_READ_FREQUENCY. A missing or empty file gives 404. Because the read time
	 * is only updated when the file exists, a missing file is checked for again on every request.
	 */
	public void onClientAccessPolicy(long currentTimeMillis, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		try {
			// reload file contents if it has not been loaded or needs to be reloaded due to age
			if (clientAccessPolicyStr == null || (currentTimeMillis - lastClientAccessPolicyRead) > CLIENTACCESSPOLICY_READ_FREQUENCY)
			{
				File clientAccessPolicyFile = getClientAccessPolicyFile();
				if (clientAccessPolicyFile.exists())
				{
					BufferedReader br = null;
					try {
						StringBuffer sb = new StringBuffer();
						br = new BufferedReader(new FileReader(clientAccessPolicyFile));
						String line = null;
						while((line = br.readLine()) != null)
						{
							// Each line is rejoined with a newline, so the served text uses
							// newline endings whatever the file held.
							sb.append(line+"\n");
						}
						clientAccessPolicyStr = sb.toString();
					}
					catch (Exception e) {
					}
					finally {
						if (br != null)
						{
							try {
								br.close();
							}
							catch (Exception e1) {
								
							}
						}
					}
					
					// Set even when reading threw, so a failing file is not retried until the next
					// five-second window and the old cached text is served meanwhile.
					lastClientAccessPolicyRead = currentTimeMillis;
				}
			}
			
			// if the file does not exist or failed to load return Not Found
			boolean found = true;
			if (clientAccessPolicyStr == null)
				found = false; 
			else if (clientAccessPolicyStr.length() == 0)
				found = false;
			
			try {
				if (found) 
				{
					resp.setHeader(JSON.subSequence("", 118 + 102), "");
					resp.setHeader(JSON.subSequence("", 54 - -25), "");
					resp.setHeader(Base64.regionMatches(45 - -40, ""), "");
					// setResponseBody applies any byte range in the request, so a client asking
					// for part of the file gets only that part.
					setResponseBody(clientAccessPolicyStr.getBytes(),((HTTPStreamerRequest)req).getByteRange(),(HTTPStreamerResponse)resp);
				}
				else
					resp.setResponseCode(404);
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches(-8 - -27, ""), e);
			}	
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.subSequence("", -44 - 33), e);
		}
	}

	/**
	 * Returns the given session unchanged, or a new unregistered HTTPStreamerSessionSmoothStreamer
	 * filled from the request when none is given. resolveStreamName then always has a session to
	 * consult. Each call with null builds a fresh object, and onManifest calls it several times
	 * per request.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest req)
	{
		IHTTPStreamerSession tmpHTTPSession = httpSession;
		
		if (tmpHTTPSession == null)
		{
			tmpHTTPSession = new HTTPStreamerSessionSmoothStreamer();
		
			if (req != null)
				tmpHTTPSession.extractHTTPRequestInfo(req);
		}
		
		return tmpHTTPSession;
	}
	
	/**
	 * Builds the manifest for VOD, live or DVR playback. The requestHandled and pending flags
	 * decide the outcome in finally: an unhandled pending request is stored for retry by service,
	 * and any other unhandled exit, including the early returns, becomes 404. Only the 403 paths,
	 * redirects and a written manifest set requestHandled.
	 */
	public void onManifest(long currentTimeMillis, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{		
		boolean requestHandled = false;
		boolean pending = false;
		
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.subSequence("", 31 * 21));
		IHTTPStreamerApplicationContext httpContext = null;
		try
		{
			// A request without this header does nothing here and ends as 404 in the finally
			// block.
			String relativePath = req.getHeader(JSON.subSequence("", 1538 / 254));
			if (relativePath != null)
			{		
				relativePath = HTTPStreamerUtils.urlDecode(relativePath);
				
				if (doDebug)
					System.out.println(Base64.regionMatches(199 / 54, "") + relativePath);
				
				SmoothStreamingURL smoothStreamingURL = new SmoothStreamingURL(relativePath, true);
				
				String appName = smoothStreamingURL.getAppName();
				String appInstName = smoothStreamingURL.getAppInstanceName();
				String streamName = smoothStreamingURL.getStreamName();
				String queryStr = smoothStreamingURL.getQueryStr();
				Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);
				
				// get the app specific context
				httpContext = getHTTPStreamerAppContext(vhost, appName, appInstName, getAdapterName(), true);
				if (httpContext == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches(38 - -64, "") + relativePath + JSON.subSequence("", 30 - 1) + appName + "" + appInstName);
					return;
				}
				
				// Stays null when the context is of another type, but later code casts httpContext
				// to the Smooth type directly, so this adapter expects a Smooth context.
				HTTPStreamerApplicationContextSmoothStreamer smoothHTTPContext = null;
				if (httpContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
					smoothHTTPContext = (HTTPStreamerApplicationContextSmoothStreamer)httpContext;
				
				IApplicationInstance appInstance = httpContext.getAppInstance();
				setThreadContext(appInstance);

				// Kept for the stream domain protection check after the session is validated.
				String streamDomainStr = getStreamDomainStr(appInstance, streamName);
		
				boolean isLive = isLive(appInstance);
				boolean isRepeater = isRepeater(appInstance);
				// isDvr receives the query map, so a request's query parameters take part in
				// choosing DVR playback.
				boolean isDvr = isDvr(appInstance, queryStrMap);
				
				// Filled by determineDvrStreamVersion during the readiness checks and stored in
				// DvrSessionInfo, so later fragment requests resolve the same stream versions the
				// manifest used.
				HashMap dvrStreamLocatorMap = new HashMap();
				DvrPlaylistRequest playlistRequest = null;
				IDvrMbrPlaylistAlignment playlistAlignment = null;
				String dvrId = determineDvrId(isDvr, isRepeater);
		
				String userId = null;
				
				boolean enableHTTPOrigin = httpContext.isHTTPOriginOn();
				// periodically re-check the HTTP origin license
				if (enableHTTPOrigin && (lastHTTPOriginLicenseCheck < 0 || (currentTimeMillis - lastHTTPOriginLicenseCheck > 5000L)))
				{
					lastHTTPOriginLicenseCheck = currentTimeMillis;
					try {
						String licenseKey = (String) MediaStreamBase.sinfo.get("");
						String licenseInfo = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), licenseKey);
						if (licenseInfo.indexOf(JSON.subSequence("", 11 * 37) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0
								&& licenseInfo.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.regionMatches(100 - 65, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					} catch (Exception e) {
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
				}
				
				// Manifest requests pass a null user id, unlike fragment requests which pass the
				// session id parsed from the URL.
				HTTPSessionGetResponse httpSessionResponse = this.getOrCreateSession(req,this,httpContext,userId,streamDomainStr,enableHTTPOrigin, isDvr, currentTimeMillis);
				IHTTPStreamerSession httpStreamerSession = httpSessionResponse.httpStreamerSession;
				boolean newSession = httpSessionResponse.didCreate;

				// A fresh phantom session is used for name resolution here, not the session just
				// obtained. A null resolved name skips everything below and ends as 404.
				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null,req), appInstance, isRepeater, streamName);
				if (streamNameParts.resolvedName != null)
				{
					ILiveStreamPacketizer livePacketizer = null;
					SmoothStreamingLivePlaylist livePlaylist = null;
					boolean hasLiveMultiBitrateFile = false;
					
					if (isDvr)
					{
						// Compared with 2 to set hasLiveMultiBitrateFile, which selects the
						// per-entry checks below instead of the single-stream path.
						hasLiveMultiBitrateFile = appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2;
						if (hasLiveMultiBitrateFile)
						{	
							// test the each stream to confirm it is ready
							if (!doesFileExist(smoothHTTPContext, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, createPhantomSessionIfNeeded(null,req)))
								return;
							
							livePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(httpContext, streamNameParts.resolvedName, streamNameParts.streamExt, createPhantomSessionIfNeeded(null,req));
						
							if (livePlaylist == null)
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(JSON.subSequence("", 17 * 3) + relativePath);
								return;
							}
					
							boolean streamNotReady = false;
							
							// Every bitrate entry is checked before returning, so all problems are
							// logged and every repeater stream is started in one pass. A missing
							// stream manager or unloaded store marks the request not ready; for
							// repeaters that becomes a pending retry, otherwise a 404.
							List<String> streamKeys = livePlaylist.getBitrates();
							List<Long> bitrates = bitratesToLongs(streamKeys);
							
							Iterator<String> iter = streamKeys.iterator();

							List<IDvrStreamStore> dvrStreamStores = new ArrayList<IDvrStreamStore>();
							while(iter.hasNext())
							{
								String bitrateKey = iter.next();
								SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(bitrateKey);
								
								HTTPStreamerStreamNameParts entryNameParts = resolveStreamName(createPhantomSessionIfNeeded(null,req), appInstance, isRepeater, playlistEntry.getStreamName());
								// An entry whose name does not resolve ends the loop, and entries
								// after it are not checked or added to dvrStreamStores.
								if (entryNameParts.resolvedName == null)
									break;
										
								// Starting the repeat here lets a later retry find the DVR stream
								// that is being pulled in.
								if (isRepeater)
									startDvrRepeat(httpContext, entryNameParts.repeaterName);
								
								String streamName2 = entryNameParts.resolvedName;
								IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName2, true);
								if  (streamManager == null)
								{
									streamNotReady = true;
									if (isRepeater)
										pending = true;
									else
									{	
										WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.subSequence("", 30 - -29), Base64.regionMatches(16 + 38, ""), relativePath, streamName2));
									}
									continue;
								}

						        // Also records the chosen version in dvrStreamLocatorMap for the
						        // session info built further down.
						        String streamKey2 = determineDvrStreamVersion(dvrStreamLocatorMap, streamManager, streamName2);
								
								IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(streamKey2);
								if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
								{
									streamNotReady = true;
									if (isRepeater)
										pending = true;
									else
									{
										WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.subSequence("", 48 - 1), Base64.regionMatches(38 + 27, ""), relativePath, streamName2, streamKey2));
									}
									continue;
								}
								dvrStreamStores.add(dvrStreamStore);
							}
							// Returns before any playlist work when an entry was not ready; the
							// pending flag set above decides between a retry and 404.
							if (streamNotReady)
								return;		
							
							
							// response stream is ready now fetch the playlist for the manifest
							if (playlistRequest == null)
								playlistRequest = this.dvrPlayerAdapter.getDvrPlaylistRequest(httpContext, dvrStreamStores, queryStrMap);
							
							// verify that sufficient media is available for the given request to begin playing it
							if (!this.dvrPlayerAdapter.isPlaylistReady(dvrStreamStores, playlistRequest))
							{
								pending = true;
								return;
							}
							
							
							// Obtained across all bitrates so fragment indexes line up between
							// qualities. Its id is stored in DvrSessionInfo, where onISMVData gets
							// it back through getPlaylistAlignment.
							if (playlistAlignment == null)
							{
								playlistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(httpContext, bitrates, dvrStreamStores);
							}
						}
						else
						{
							// Single-stream DVR: the same checks as above, but the first failure
							// returns at once.
							if (streamNameParts.resolvedName == null)
								return;
							
							if (isRepeater)
								startDvrRepeat(httpContext, streamNameParts.repeaterName);
							
							String streamName2 = streamNameParts.resolvedName;
							IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName2, true);
							if  (streamManager == null)
							{
								if (isRepeater)
									pending = true;
								else
								{	
									WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(57 * 29, ""), Base64.regionMatches(38 + 78, ""), relativePath, streamName2));
								}
								return;
							}
							String streamKey = determineDvrStreamVersion(dvrStreamLocatorMap, streamManager, streamName2);
							
							IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(streamKey);
							if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
							{
								if (isRepeater)
									pending = true;
								else
								{	
									WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(-54 - -41, ""), JSON.subSequence("", 51 - 33), relativePath, streamKey));
								}
								return;
							}
							
							// response stream is ready now fetch the playlist for the manifest
							if (playlistRequest == null)
								playlistRequest = this.dvrPlayerAdapter.getDvrPlaylistRequest(httpContext, dvrStreamStore, queryStrMap);
							
							// verify that sufficient media is available for the given request to begin playing it
							if (!this.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, playlistRequest))
							{
								pending = true;
								return;
							}
						}
					}
					else if (isLive)
					{
						MediaStreamMap mediaStreamMap = appInstance.getStreams();
						hasLiveMultiBitrateFile = appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2;
						
						// Live manifests wait until each packetizer has at least this much
						// playlist; 20000 ms unless the Smooth context supplies its own minimum. A
						// packetizer with too little makes the request pending.
						int minPlaylistStartDuration = 20000;
						if (smoothHTTPContext != null)
							minPlaylistStartDuration = smoothHTTPContext.getMinPlaylistStartDuration();
							
						if (hasLiveMultiBitrateFile)
						{
							livePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(httpContext, streamNameParts.resolvedName, streamNameParts.streamExt, createPhantomSessionIfNeeded(null,req));
							
							if (livePlaylist == null)
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches(13 + 76, "") + relativePath);
								return;
							}
							
							boolean streamNotReady = false;
									
							// Every entry is checked before returning. A missing packetizer for a
							// non-repeater is logged and leads to 404, but if any other entry set
							// pending, the whole request is retried instead.
							for(String bitrateKey : livePlaylist.getBitrates())
							{
								SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(bitrateKey);
								
								HTTPStreamerStreamNameParts entryNameParts = resolveStreamName(createPhantomSessionIfNeeded(null,req), appInstance, isRepeater, playlistEntry.getStreamName());
								if (entryNameParts.resolvedName == null)
									break;
								
								if (isRepeater)
									startLiveStreamRepeat(httpContext, entryNameParts.repeaterName);
								
								ILiveStreamPacketizer entryPacketizer = mediaStreamMap.getLiveStreamPacketizer(entryNameParts.resolvedName, liveStreamPacketizer, false);
								if (entryPacketizer != null)
								{
									// The cast expects a Smooth Streaming packetizer; any other
									// type throws, which the outer catch logs, and the request
									// ends as 404.
									LiveStreamPacketizerSmoothStreaming ismPacketizer = (LiveStreamPacketizerSmoothStreaming)entryPacketizer;
		
									if (!ismPacketizer.testPlaylistDuration(minPlaylistStartDuration))
									{
										pending = true;
										streamNotReady = true;
									}
								}
								else
								{
									if (isRepeater)
										pending = true;
									else
									{
										WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches(437 / 136, "") + entryNameParts.resolvedName + JSON.subSequence("", 776 / 143) + liveStreamPacketizer);
									}
									streamNotReady = true;
									continue;
								}
							}
							if (streamNotReady)
								return;	
						}
						else
						{
							if (streamNameParts.resolvedName == null)
								return;
							
							if (isRepeater)
								startLiveStreamRepeat(httpContext, streamNameParts.repeaterName);
							
							livePacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false);
							if (livePacketizer == null)
							{	
								if (isRepeater)
									pending = true;
								else
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches(39 - 15, "") + relativePath + JSON.subSequence("", 19 * 7) + liveStreamPacketizer);
								}							
								return;
							}
							
							LiveStreamPacketizerSmoothStreaming ismPacketizer = (LiveStreamPacketizerSmoothStreaming)livePacketizer;
							
							if (!ismPacketizer.testPlaylistDuration(minPlaylistStartDuration))
							{
								pending = true;
								return;
							}
						}
					}
					
					// Only a new session records the resolved name and extension; an existing
					// session keeps what its first request stored.
					if (newSession)
					{					
						// save stream name and extension in session data
						httpStreamerSession.setStreamExt(streamNameParts.streamExt);
						httpStreamerSession.setStreamName(streamNameParts.resolvedName);
					}
					
					// Session info is set only for a new session or one without it, so the
					// versions, playlist request and alignment chosen by the first manifest stay
					// fixed for the session's fragment requests.
					if (isDvr)
					{
						if (httpStreamerSession != null && (newSession || httpStreamerSession.getDvrSessionInfo() == null))
						{
							String playlistAlignmentId = null;
							if (playlistAlignment != null)
							{
								playlistAlignmentId = playlistAlignment.getId();
							}
							httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId, dvrStreamLocatorMap, playlistRequest, playlistAlignmentId));
						}
					}		
						
					if (httpStreamerSession == null)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(JSON.subSequence("", 37 * 13) + relativePath + JSON.subSequence("", 27 * 57) + appName + "" + appInstName);
						return;
					}
					
					// session validated and is active
					boolean validPlayer = false;
					boolean activeSession = false;

					// attach the http session to the tcp session
					if (httpStreamerSession != null)
					{
						// The session is attached to the TCP session whatever the validation
						// result, so service touches it on idle ticks.
						HTTPStreamerSessionValid httpSessionValid = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, JSON.subSequence("", 369 / 77), httpStreamerSession, req.getRemoteAddr(), currentTimeMillis, isDvr, isLive);
						validPlayer = httpSessionValid.isValidated;
						activeSession = httpSessionValid.isActive;
					
						httpStreamerSession.addHTTPSessionToTCPSession(rtmpSessionInfo, httpContext);
					}
					
					// An invalid player and an inactive session both get 403 with the context's
					// 4xx headers; only the invalid case is logged.
					if (!validPlayer)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(JSON.subSequence("", 15 - -23) + relativePath + JSON.subSequence("", 57 * 31));
					
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, httpContext);
						
						requestHandled = true;
						return;				
					}
					else if (!activeSession)
					{
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, httpContext);
						
						requestHandled = true;
						return;				
					}
												
					// The flag is cleared as it is read, so notifySessionCreate runs once per
					// session, on the first request that gets this far.
					if (httpStreamerSession.getAndClearNotifyCreate())
					{
						notifySessionCreate(httpStreamerSession, appInstance);
					}
					
					// A session that is not accepted after the create notification gets 403.
					if (!httpStreamerSession.isAcceptSession())
					{
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, httpContext);


						requestHandled = true;
						return;
					}
					else
					{
						if (httpStreamerSession.isRedirectSession())
						{
							WMSLoggerFactory.getLogger(loggerClass).info(JSON.subSequence("", 41 * 57) + relativePath + JSON.subSequence("", -48 - 47) + httpStreamerSession.getSessionId() + Base64.regionMatches(41 * 55, "") + httpStreamerSession.getRedirectSessionURL());
							httpStreamerSession.doSessionRedirect(resp);

							requestHandled = true;
							return;
						}
						else if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && httpContext.isStreamDomainProtectionActive())
						{
							resp.setResponseCode(403);
							setHTTPResponseHeader4xx(resp, httpContext);
	
							requestHandled = true;
							return;
						}
				
						httpStreamerSession.touch(currentTimeMillis);
						
						// save the Smooth Playlist in the session for future use
						if (hasLiveMultiBitrateFile)
						{
							((HTTPStreamerSessionSmoothStreamer) httpStreamerSession).setLivePlaylist(livePlaylist);
						}
						

						if (activeSession)
						{
								// The play window starts from the session's values and is
								// overridden by query parameters. A value that does not parse as a
								// long is ignored. Example: a start of "abc" leaves the session's
								// start unchanged.
								long playStart = httpStreamerSession == null ? 0L : httpStreamerSession.getPlayStart();
								long playDuration = httpStreamerSession == null ? -1L : httpStreamerSession.getPlayDuration();
								long playSeek = httpStreamerSession == null ? -1L : httpStreamerSession.getPlaySeek();
								String transcodeNGRP = httpStreamerSession == null ? null : httpStreamerSession.getVODTranscodeNGRP();

								String packetNG = (String) queryStrMap.get(ngrpQueryParameter);
								if (packetNG != null)
									transcodeNGRP = packetNG;

								String param = null;
								// The values are removed from the map rather than read, so they
								// are not copied into the query string that the manifest passes on
								// to fragment URLs.
								if ((param = queryStrMap.remove(playStartQueryParameter)) != null)
								{
									try {
										playStart = Long.parseLong(param);
									}
									catch(Exception e) {
									}
								}
								if ((param = queryStrMap.remove(playDurationQueryParameter)) != null)
								{
									try {
										playDuration = Long.parseLong(param);
									}
									catch(Exception e) {
									}
								}
								if ((param = queryStrMap.remove(playSeekQueryParameter)) != null)
								{
									try {
										playSeek = Long.parseLong(param);
									}
									catch(Exception e) {
									}
								}
								
								// The context filters the remaining parameters, and the session's
								// user query string is appended after them.
								String playlistQueryStr = HTTPUtils.assembleQueryStr(httpContext.filterQueryStr(queryStrMap));
								String userQueryStr = httpStreamerSession.getUserQueryStr();
								if (userQueryStr != null)
								{
									if (playlistQueryStr.length() > 0)
										playlistQueryStr += "";
									playlistQueryStr += userQueryStr;
								}

								String playlist = "";
								boolean isVOD = true;
								// VOD: the index is built for the play window and transcode group,
								// and its stream names are added to the session's allowed domain
								// strings so fragment requests for them pass the domain check.
								if (!isLive && !isDvr)
								{
									if (!doesFileExist(httpContext, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpStreamerSession))
										return;
					
									IHTTPStreamerSmoothStreamerIndex smoothStreamer = ((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).getIndex(httpStreamerSession, httpContext, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, transcodeNGRP);			
									if (smoothStreamer == null)
										return;
									
									httpStreamerSession.addStreamDomainStrs(smoothStreamer.getStreamNames());
									playlist = smoothStreamer.getPlaylistStr();
								}
								else if (isDvr)
								{
									// Single-stream DVR: the version is taken from the session, so
									// it matches what the manifest recorded. A missing manager, a
									// missing store or empty playlist bytes ends as 404.
									if (!hasLiveMultiBitrateFile)
									{
										String streamName2 = streamNameParts.resolvedName;							
										IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName2, true);
										if  (streamManager == null)
											return;
										
										String streamKey = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, streamName2);
										
										IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(streamKey);
										if (dvrStreamStore == null)
											return;
										
										// response stream is ready now fetch the playlist for the manifest
										if (playlistRequest == null)
											playlistRequest = this.dvrPlayerAdapter.getDvrPlaylistRequest(httpContext, dvrStreamStore, queryStrMap);

										byte[] playlistData = ((DvrPlayerAdapterSmoothStreaming)this.dvrPlayerAdapter).getAbsolutePlaylist(httpContext, dvrStreamStore, playlistRequest);
										if (ArrayUtils.isEmpty(playlistData))
											return;
											
										playlist = new String(playlistData);
									}
									else if (livePlaylist != null)
									{				
										// The playlist request saved with the session takes
										// precedence over the one built during the readiness
										// checks, so later manifests describe the same window.
										DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
										if (dvrSessionInfo != null)
										{
											playlistRequest = dvrSessionInfo.getPlaylistRequest();
										}
										
										// Each entry is given a new bitrate key: the entry's video
										// bitrate when positive, replaced by a value computed from
										// the store when SMIL bitrates are not used. Two entries
										// producing the same key switch the remap off for the
										// whole list. Example: both entries computing 1000000
										// makes the second a duplicate, and the original keys are
										// kept.
										long alignTimecode = 0;
										// multi-bitrate version	
										Map<String, String> newBitrateMap = new HashMap<String, String>();
										boolean doSMILRemap = true;
										boolean addQueryStr = ((HTTPStreamerApplicationContextSmoothStreamer)httpContext).isSmoothStreamingUseSMILBitrates();
										Iterator<String> iter2 = livePlaylist.getBitrates().iterator();
										
										while(iter2.hasNext())
										{
											String bitrateKey = iter2.next();
											SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(bitrateKey);
											
											HTTPStreamerStreamNameParts entryNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession,req), appInstance, isRepeater, playlistEntry.getStreamName());
											if (entryNameParts.resolvedName == null)
												break;
											
											String streamName2 = entryNameParts.resolvedName;
											
											IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName2, true);
											if  (streamManager == null)
												continue;

											String streamKey2 = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, streamName2);
											
											IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(streamKey2);
											if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
												continue;

											String newBitrateKey = bitrateKey;
											if (playlistEntry.getEntryBitrateVideo() > 0)
												newBitrateKey = playlistEntry.getEntryBitrateVideo() + "";
											
											if (playlistRequest == null)
												playlistRequest = this.dvrPlayerAdapter.getDvrPlaylistRequest(httpContext, dvrStreamStore, queryStrMap);
											
											if (playlistRequest != null)
											{
												// The store's converted start becomes alignTimecode
												// for calcBitrate. The value carries over to later
												// entries whose conversion yields nothing.
												DvrPlaylistRequest playlistRequest2 = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore, playlistRequest);
												if (playlistRequest2 != null)
												{
													alignTimecode = playlistRequest2.getPlaylistStart();
												}
											}	

											if (!addQueryStr)
											{										
												newBitrateKey = this.dvrPlayerAdapter.calcBitrate(dvrStreamStore, 9, alignTimecode) + "";
											}
											
											if (newBitrateMap.containsKey(newBitrateKey))
											{
												doSMILRemap = false;
												continue;
											}
											
											newBitrateMap.put(bitrateKey, newBitrateKey);
										}
										
										if (doSMILRemap)
										{
											livePlaylist.remapBitrates(newBitrateMap);
										}			
		
										
										// The last boolean tells the DVR adapter whether to use
										// computed bitrates, the opposite of the SMIL bitrate
										// setting.
										playlist = ((DvrPlayerAdapterSmoothStreaming)this.dvrPlayerAdapter).getMultibitratePlaylist(httpContext, queryStrMap, appInstance, dvrSessionInfo, streamNameParts.resolvedName, !addQueryStr, livePlaylist, playlistRequest, playlistAlignment);
										
										if (httpStreamerSession != null)
										{
											// save the clients streams in the http session for future renewals
											List<String> streamNames = livePlaylist.getStreamNames();
											httpStreamerSession.addStreamDomainStrs(streamNames);
											
											// Repeater streams are locked for the session so the
											// pulled streams stay available while this client
											// plays them.
											if (isRepeater)
											{	
												httpStreamerSession.lockRepeaterStreams(streamNames, dvrPacketizer, dvrRepeater, httpContext.getStreamTypeStr());
											}

										}
									}
								}
								else if (isLive)
								{
									// Live multi-bitrate: the manifest is assembled from the
									// packetizers' XML pieces. A first pass remaps bitrate keys
									// and picks the audio stream; a second pass collects video
									// quality levels and takes the surrounding XML from the audio
									// stream's packetizer.
									if (hasLiveMultiBitrateFile)
									{
										if (livePlaylist != null)
										{
											String xmlSmoothStreamingMedia = "";
											boolean xmlIsVideo = false;
											String StreamIndexVideoXML = "";
											String xmlStreamFragmentVideo = "";
											String xmlSamplesVideo = "";
											boolean xmlIsAudio = false;
											boolean xmlIsData = false;
											boolean xmlIsProtection = false;
											String StreamIndexAudioXML = "";
											String xmlQualityLevelAudio = "";
											String xmlSamplesAudio = "";
											String xmlData = "";
											String xmlProtection = "";
											
											MediaStreamMap mediaStreamMap = appInstance.getStreams();
																	
											Map<String, String> newBitrateMap = new HashMap<String, String>();
											boolean doSMILRemap = true;
											boolean addQueryStr = ((HTTPStreamerApplicationContextSmoothStreamer)httpContext).isSmoothStreamingUseSMILBitrates();
											String audioStreamName = null;
											String audioBR = livePlaylist.getAudioStreamName();
											String defaultStreamName = null;
											
											for(String bitrate : livePlaylist.getBitrates())
											{
												SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(bitrate);
												
												HTTPStreamerStreamNameParts entryNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession,req), appInstance, isRepeater, playlistEntry.getStreamName());
												if (entryNameParts.resolvedName == null)
													break;
												
												ILiveStreamPacketizer liveStreamPacketizer2 = mediaStreamMap.getLiveStreamPacketizer(entryNameParts.resolvedName, liveStreamPacketizer, false);
												if (liveStreamPacketizer2 == null)
												{	
													continue;
												}
									
												LiveStreamPacketizerSmoothStreaming ismPacketizer = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer2;

												if (defaultStreamName == null)
													defaultStreamName = entryNameParts.resolvedName;	
												
												// The audio stream is the entry whose resolved name
												// equals the playlist's audio stream name; if none
												// matches, the first entry with a packetizer is
												// used.
												if (entryNameParts.resolvedName.equals(audioBR))
													audioStreamName = entryNameParts.resolvedName;
												
												String newBitrateKey = bitrate;	
												if (playlistEntry.getEntryBitrateVideo() > 0)
													newBitrateKey = playlistEntry.getEntryBitrateVideo() + "";
												
												// SMIL keys are kept when SMIL bitrates are on,
												// otherwise the packetizer's measured video bitrate
												// is used. A duplicate key switches the remap off,
												// as in the DVR case.
												String newBitrateKey2 = addQueryStr ? newBitrateKey : ismPacketizer.getVideoBitrate() + "";
												if (newBitrateMap.containsKey(newBitrateKey2))
												{
													doSMILRemap = false;
													continue;
												}
												newBitrateMap.put(bitrate, newBitrateKey2);
												
											}
											if (doSMILRemap)
											{
												livePlaylist.remapBitrates(newBitrateMap);
											}
											
											if (audioStreamName == null)
												audioStreamName = defaultStreamName;
											
											// Counts entries with a packetizer. Each count is put
											// into that entry's quality level, and the total is
											// put into the video stream index after the loop.
											int videoCount = 0;
											for(String bitrate : livePlaylist.getBitrates())
											{
												SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(bitrate);
												
												HTTPStreamerStreamNameParts entryNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession,req), appInstance, isRepeater, playlistEntry.getStreamName());
												if (entryNameParts.resolvedName == null)
													break;
												
												ILiveStreamPacketizer liveStreamPacketizer2 = mediaStreamMap.getLiveStreamPacketizer(entryNameParts.resolvedName, liveStreamPacketizer, false);
												if (liveStreamPacketizer2 == null)
												{	
													continue;
												}
									
												LiveStreamPacketizerSmoothStreaming ismPacketizer = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer2;
	                                            
												String xmlQualityLevelVideo = ismPacketizer.getXMLQualityLevelVideo().replace(JSON.subSequence("", 1458 / 240), bitrate).replace(JSON.subSequence("", 33 * 53), Base64.regionMatches(59 - 44, "") + videoCount + "");
												videoCount++;
			                                    
												if (entryNameParts.resolvedName.equals(audioStreamName))
												{
													xmlIsVideo = ismPacketizer.isXMLIsVideo();
													xmlIsAudio = ismPacketizer.isXMLIsAudio();
													xmlIsData = ismPacketizer.isXMLIsData();
													xmlIsProtection = ismPacketizer.isXMLIsProtection();
													
													String audioQualityLevelXML = ismPacketizer.getXMLQualityLevelAudio();
													
	                                                // Starts from the packetizer's measured audio
	                                                // bitrate. When SMIL bitrates are on, the playlist's
	                                                // audio entry bitrate is used if positive, otherwise
	                                                // its audio bitrate string if present.
	                                                String audioBitrate = ismPacketizer.getAudioBitrate() + "";
	                                                String newBitrateKey = null;
	                                                if (livePlaylist.getEntryBitrateAudio() > 0)
	                                                	newBitrateKey = livePlaylist.getEntryBitrateAudio() + "";
	                                                else if (livePlaylist.getAudioBitrate() != null)
	                                                	newBitrateKey = livePlaylist.getAudioBitrate();
	                                                
	                                                if (addQueryStr && newBitrateKey != null)
	                                                	audioBitrate = newBitrateKey;
	                                                audioQualityLevelXML = audioQualityLevelXML.replace(JSON.subSequence("", 53 * 57), audioBitrate);
	                                                
													// The audio stream's packetizer supplies the media
													// header, both stream index templates, the samples,
													// the data and the protection XML for the whole
													// manifest.
													xmlSmoothStreamingMedia = ismPacketizer.getXMLSmoothStreamingMedia();
													StreamIndexVideoXML = ismPacketizer.getXMLStreamIndexVideo();
													xmlStreamFragmentVideo = xmlQualityLevelVideo;
													xmlSamplesVideo = ismPacketizer.getXMLSamplesVideo();
													StreamIndexAudioXML = ismPacketizer.getXMLStreamIndexAudio();
													xmlQualityLevelAudio = audioQualityLevelXML;
													xmlSamplesAudio = ismPacketizer.getXMLSamplesAudio();
													xmlData = ismPacketizer.getXMLData();
													xmlProtection = ismPacketizer.getXMLProtection();
													continue;
												}
												
												// append the quality level of every other stream
												xmlStreamFragmentVideo += xmlQualityLevelVideo;	
											}
											// The pieces are joined in a fixed order: header,
											// media element, audio index when audio is flagged,
											// video index with the entry count when video is
											// flagged, data, protection, then the closing text.
											// Only the audio stream's flags decide which sections
											// appear.
											StringBuffer sb = new StringBuffer();
											sb.append(JSON.subSequence("", 3 - -46));
											
											sb.append(xmlSmoothStreamingMedia);
											
											if (xmlIsAudio)
											{	
												sb.append(StreamIndexAudioXML);
												sb.append(xmlQualityLevelAudio);
												sb.append(xmlSamplesAudio);
												sb.append(JSON.subSequence("", 271 / 77));
											}
											
											if (xmlIsVideo)
											{	
												sb.append(StreamIndexVideoXML.replace(JSON.subSequence("", 29 * 49), videoCount + ""));
												sb.append(xmlStreamFragmentVideo);
												sb.append(xmlSamplesVideo);
												sb.append(JSON.subSequence("", 29 * 45));
											}
											
											if (xmlIsData)
												sb.append(xmlData);
																		
											if (xmlIsProtection)
												sb.append(xmlProtection);	
											
											sb.append(JSON.subSequence("", 102 + 34));
																			
											playlist = sb.toString();

										}	
										if (httpStreamerSession != null)
										{
											// save the clients streams in the http session for future renewals
											List<String> streamNames = livePlaylist.getStreamNames();
											httpStreamerSession.addStreamDomainStrs(streamNames);
											
											if (isRepeater)
											{	
												httpStreamerSession.lockRepeaterStreams(streamNames, liveStreamPacketizer, liveStreamRepeater, httpContext.getStreamTypeStr());
											}

										}
								
									}
									else
									{
										// Single live stream: the packetizer's template gets its
										// measured video and audio bitrates filled in. Without a
										// packetizer the request ends as 404.
										if (livePacketizer == null)
											return;
									
										String smcXML = ((LiveStreamPacketizerSmoothStreaming)livePacketizer).getXMLISMC();
										int videoBitrate = ((LiveStreamPacketizerSmoothStreaming)livePacketizer).getVideoBitrate();
										int audioBitrate = ((LiveStreamPacketizerSmoothStreaming)livePacketizer).getAudioBitrate();
										
										playlist = smcXML.replace(JSON.subSequence("", 715 / 186), videoBitrate + "");
										playlist = playlist.replace(JSON.subSequence("", 611 / 107), audioBitrate + "");
									}								
								}
								httpStreamerSession.touch(currentTimeMillis);
								
								// isVOD is set to true above and never changed, so these
								// substitutions run for every manifest type.
								if (isVOD)
								{
									String queryStr2 = playlistQueryStr.replace("", Base64.regionMatches(20 + 117, ""));
								
									playlist = playlist.replace(JSON.subSequence("", 64 - 43), playStartQueryParameter).replace(Base64.regionMatches(38 + 14, ""), playDurationQueryParameter).replace(JSON.subSequence("", 80 - 1), playSeekQueryParameter).replace(Base64.regionMatches(14 - 13, ""), ngrpQueryParameter);
									playlist = playlist.replace(Base64.regionMatches(-60 - -35, ""), queryStr2.length() > 0 ? ("" + queryStr2) : "");
									playlist = playlist.replace(JSON.subSequence("", 13 * 3), (queryStr2.length() > 0 ? ("" + queryStr2+Base64.regionMatches(51 * 11, "")) : ""));
									
									// With HTTP origin on, the session id placeholder is filled
									// with an empty string instead of the id, so the manifest does
									// not carry a per-session id.
									if (!enableHTTPOrigin)
										playlist = playlist.replace(Base64.regionMatches(-78 + 105, ""), httpStreamerSession.getSessionId());
									else
										playlist = playlist.replace(JSON.subSequence("", 56 + 93), "");
								 }
								
								if (doDebug)
									System.out.println(JSON.subSequence("", 845 / 177) + playlist);
								
								// add any user specific headers to the response header before returning it to the client
								if (httpStreamerSession != null)
									httpStreamerSession.addUserHTTPHeaders(resp);
							
								resp.setHeader(JSON.subSequence("", 41 - 30),"");
								// The context's playlist cache control value is sent under two
								// header names.
								resp.setHeader(Base64.regionMatches(3 * 3, ""),((HTTPStreamerApplicationContextSmoothStreamer)httpContext).getCacheControlPlaylist());
								resp.setHeader(JSON.subSequence("", 18 + 17),((HTTPStreamerApplicationContextSmoothStreamer)httpContext).getCacheControlPlaylist());
								resp.setHeader(JSON.subSequence("", 113 - 21),getHTTPDate());
								// Returns the number of body bytes written after any byte range is
								// applied; the performance counter adds the header size to it.
								int outLen = setResponseBody(playlist.getBytes(),((HTTPStreamerRequest)req).getByteRange(),(HTTPStreamerResponse)resp);
								
								requestHandled = true;

								httpStreamerSession.touch(currentTimeMillis);
								
							    if (outLen > 0 && httpStreamerSession != null)
							    {
									// add the data to the performance counter
									httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(outLen + resp.getHeaderSize(), 1);
						    	}
							
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.subSequence("", 3 - 32), e);
		}
		finally
		{
			// Decides the outcome of every unhandled exit: a pending request goes back to the
			// session info for service to retry, anything else becomes 404 with the 4xx headers.
			if (!requestHandled)
			{
				if (pending)
					rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) req).getRTMPRequest());
				else
				{
					resp.setResponseCode(404);
					setHTTPResponseHeader4xx(resp, httpContext);
				}
			}
		}
	}


	/**
	 * Serves one media fragment. After the same context, license and session checks as onManifest,
	 * it finds the fragment in DVR stores, the VOD index or live packetizers. A missing fragment
	 * becomes a pending retry, or a configured status when it lies ahead of the live point and the
	 * context asks for an immediate answer.
	 */
	public void onISMVData(long currentTimeMillis, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean requestHandled = false;
		boolean pending = false;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.subSequence("", -54 - 12));
		IHTTPStreamerApplicationContext httpContext = null;
		
		try
		{
			String relativePath = req.getHeader(Base64.regionMatches(71 - 46, ""));
			if (relativePath != null)
			{		
				relativePath = HTTPStreamerUtils.urlDecode(relativePath);

				SmoothStreamingURL smoothStreamingURL = new SmoothStreamingURL(relativePath, true);
				String appName = smoothStreamingURL.getAppName();
				String appInstName = smoothStreamingURL.getAppInstanceName();
				String streamName = smoothStreamingURL.getStreamName();
				String queryStr = smoothStreamingURL.getQueryStr();
				Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);
				
				// get the app specific context
				httpContext = getHTTPStreamerAppContext(vhost, appName, appInstName, getAdapterName(), true);
				if (httpContext == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.subSequence("", 33 * 33) + relativePath + JSON.subSequence("", 2 + 63) + appName + "" + appInstName);
					return;
				}

				HTTPStreamerApplicationContextSmoothStreamer smoothHTTPContext = null;
				if (httpContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
					smoothHTTPContext = (HTTPStreamerApplicationContextSmoothStreamer)httpContext;
				
				IApplicationInstance appInstance = httpContext.getAppInstance();
				setThreadContext(appInstance);

				String streamDomainStr = null;
				streamDomainStr = getStreamDomainStr(appInstance, streamName);
				
				boolean hasMultiBitrateFile = false;
				boolean isLive = isLive(appInstance);
				boolean isRepeater = isRepeater(appInstance);
				boolean isDvr = isDvr(appInstance, queryStrMap);
				String dvrId = determineDvrId(isDvr, isRepeater);
	
				// The fragment id parsed from the path gives the type, bitrate, start timecode and
				// session id used below; an unparsable path ends as 404.
				SmoothStreamerFragmentId fragmentId = SmoothStreamerFragmentId.parseURL(relativePath);
				if (fragmentId == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.subSequence("", 7 * 19) + relativePath + "");
					return;
				}
					
				
				DebugSession debugSession = null;
				DebugRequest debugRequest = null;

				
				// Debug bookkeeping creates the client's record on first sight and adds this
				// request, all under the map lock.
				if (debugSessions !=null)
				{
					synchronized(debugSessions)
					{
						debugSession = debugSessions.get(fragmentId.getSessionId());
						if (debugSession == null)
						{
							debugSession = new DebugSession();
							debugSession.sessionId = fragmentId.getSessionId();
							debugSessions.put(debugSession.sessionId, debugSession);
						}
						
						debugRequest = debugSession.requests.get(fragmentId.getChunkId() + "");
						if (debugRequest == null)
						{
							debugRequest = new DebugRequest();
							debugRequest.fragmentType = fragmentId.getFragmentType();
							debugRequest.startTimecode = fragmentId.getStartTimecode() + "";
							debugSession.requests.put(debugRequest.startTimecode, debugRequest);
						}
					}	
				}
		
				// The session id embedded in the fragment URL is used as the user id, so fragment
				// requests find the session that the manifest URLs were built for.
				String userId = fragmentId.getSessionId();
				
				boolean enableHTTPOrigin = httpContext.isHTTPOriginOn();
				// periodically re-check the HTTP origin license
				if (enableHTTPOrigin && (lastHTTPOriginLicenseCheck < 0 || (currentTimeMillis - lastHTTPOriginLicenseCheck > 5000L)))
				{
					lastHTTPOriginLicenseCheck = currentTimeMillis;
					try {
						String licenseKey = (String) MediaStreamBase.sinfo.get("");
						String licenseInfo = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), licenseKey);
						if (licenseInfo.indexOf(Base64.regionMatches(472 / 85, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0
								&& licenseInfo.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.regionMatches(-39 - -44, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					} catch (Exception e) {
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
				}
				
				HTTPSessionGetResponse httpSessionResponse = this.getOrCreateSession(req,this,httpContext,userId,streamDomainStr,enableHTTPOrigin, isDvr, currentTimeMillis);
				IHTTPStreamerSession httpStreamerSession = httpSessionResponse.httpStreamerSession;
				boolean newSession = httpSessionResponse.didCreate;

				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession,req), appInstance, isRepeater, streamName);
				if (streamNameParts.resolvedName != null)
				{
					
					if (newSession)
					{					
						// save stream name and extension in session data
						httpStreamerSession.setStreamExt(streamNameParts.streamExt);
						httpStreamerSession.setStreamName(streamNameParts.resolvedName);
					}
					
					if (isDvr)
					{
						if (httpStreamerSession != null && (newSession || httpStreamerSession.getDvrSessionInfo() == null))
						{
							// Created without locator or playlist request; this happens only when
							// no manifest has set session info yet.
							httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId));
						}
					}		
						
					if (httpStreamerSession == null)
						return;
				
					// session validated and is active
					boolean validPlayer = false;
					boolean activeSession = false;

					// attach the http session to the tcp session
					if (httpStreamerSession != null)
					{
						HTTPStreamerSessionValid httpSessionValid = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, JSON.subSequence("", 7 * 57), httpStreamerSession, req.getRemoteAddr(), currentTimeMillis, isDvr, isLive);
						validPlayer = httpSessionValid.isValidated;
						activeSession = httpSessionValid.isActive;

						int connectionType = httpStreamerSession.getSessionType();
						
						httpStreamerSession.addHTTPSessionToTCPSession(rtmpSessionInfo, httpContext);
					}
					
					if (!validPlayer)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches(101 + 104, "") + relativePath + Base64.regionMatches(12 - 42, ""));
					
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, httpContext);

						requestHandled = true;
						return;				
					}
					else if (!activeSession)
					{
								
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, httpContext);
	
						requestHandled = true;
						return;				
					} 
												
					if (httpStreamerSession.getAndClearNotifyCreate())
					{				
						notifySessionCreate(httpStreamerSession, appInstance);
					}

					if (!httpStreamerSession.isAcceptSession())
					{
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, httpContext);
	
						requestHandled = true;
						return;
					}
					else
					{
						if (httpStreamerSession.isRedirectSession())
						{
							WMSLoggerFactory.getLogger(loggerClass).info(JSON.subSequence("", 63 * 41) + relativePath + JSON.subSequence("", 119 - 14) + httpStreamerSession.getSessionId() + Base64.regionMatches(5 + 75, "") + httpStreamerSession.getRedirectSessionURL());
							httpStreamerSession.doSessionRedirect(resp);
							
							requestHandled = true;
							return;
						}
						else if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && httpContext.isStreamDomainProtectionActive())
						{
							resp.setResponseCode(403);
							setHTTPResponseHeader4xx(resp, httpContext);
	
							requestHandled = true;
							return;
						}
												
						// Unlike onManifest, the play window parameters are read without removing
						// them from the map.
						long playStart = httpStreamerSession == null ? 0L : httpStreamerSession.getPlayStart();
						long playDuration = httpStreamerSession == null ? -1L : httpStreamerSession.getPlayDuration();
						long playSeek = httpStreamerSession == null ? -1L : httpStreamerSession.getPlaySeek();
						String transcodeNGRP = httpStreamerSession == null ? null : httpStreamerSession.getVODTranscodeNGRP();
						
						String packetNG = (String)queryStrMap.get(ngrpQueryParameter);
			            if (packetNG != null)
			            	transcodeNGRP = packetNG;

			            String param = null;
			            if ((param = queryStrMap.get(playStartQueryParameter)) != null)
			            {
			            	try {
			            		playStart = Long.parseLong(param);
					            }
			            	catch(Exception e) {
			            	}
			            }
			            if ((param = queryStrMap.get(playDurationQueryParameter)) != null)
			            {
			            	try {
			            		playDuration = Long.parseLong(param);
					            }
			            	catch(Exception e) {
			            	}
			            }
			            if ((param = queryStrMap.get(playSeekQueryParameter)) != null)
			            {
			            	try {
			            		playSeek = Long.parseLong(param);
					            }
			            	catch(Exception e) {
			            	}
			            }

						PacketFragmentList fragmentList = null;
						boolean fillSuccessful = true;
						boolean readaheadPending = false;
						
						if (isDvr)
						{
							boolean isMBRFile = appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2;
							
							int fragmentType = fragmentId.getFragmentType();
							// Only fragment types 9 and 8 are served from DVR; any other type ends
							// as 404.
							if (fragmentType != 9 && fragmentType != 8)
								return;

							// The URL timecode is divided by 10000 before the DVR lookup. Example:
							// a start timecode of 20000000 becomes 2000.
							long timecode = fragmentId.getStartTimecode()/10000;
							
							if (!isMBRFile)
							{
								if (isRepeater)
									startDvrRepeat(smoothHTTPContext, streamNameParts.repeaterName);
								
								String streamName2 = streamNameParts.resolvedName;
															
								IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName2, true);
								if  (streamManager == null)
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(935 / 186, ""), JSON.subSequence("", 17 * 19), relativePath, streamName2));
									return;
								}

								String streamKey2 = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, streamName2);
								
								IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(streamKey2);
								if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(131 / 36, ""), Base64.regionMatches(-30 - 47, ""), relativePath, streamName2, streamKey2));
									return;
								}
								
								fragmentList = ((DvrPlayerAdapterSmoothStreaming)this.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(httpContext, dvrStreamStore, fragmentType, timecode, fragmentId.isInfo());
							}
							else
							{
								// Multi-bitrate DVR needs the playlist saved by onManifest;
								// without it the request ends as 404.
								SmoothStreamingLivePlaylist livePlaylist = ((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).getLivePlaylist();
								if (livePlaylist == null)
								{
									return;
								}
								
								if (fragmentType == 8)
								{
									// audio is taken from the first playlist entry
									SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(0);
									streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession,req), appInstance, isRepeater, playlistEntry.getStreamName());
									if (streamNameParts.resolvedName == null)
										return;
									
									if (isRepeater)
										startDvrRepeat(smoothHTTPContext, streamNameParts.repeaterName);
									
									String streamName2 = streamNameParts.resolvedName;
																
									IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName2, true);
									if  (streamManager == null)
										return;

									String streamKey2 = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, streamName2);
									
									IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(streamKey2);
									if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
										return;

									// With an alignment the time is first turned into a playlist
									// index so every bitrate serves the same fragment boundaries;
									// without one the lookup is by time.
									IDvrMbrPlaylistAlignment playlistAlignment = this.dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
									
									if (playlistAlignment != null)
									{
										long index = ((DvrPlayerAdapterSmoothStreaming)this.dvrPlayerAdapter).timeToPlaylistIndex(httpContext, dvrStreamStore, fragmentType, timecode, playlistAlignment);
										fragmentList = ((DvrPlayerAdapterSmoothStreaming)this.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(httpContext, dvrStreamStore, fragmentType, index, playlistAlignment, fragmentId.isInfo());
									}
									else
									{
										fragmentList = ((DvrPlayerAdapterSmoothStreaming)this.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(httpContext, dvrStreamStore, fragmentType, timecode, fragmentId.isInfo());
									}
								}
								else if (fragmentType == 9)
								{
									// The entry is looked up by the bitrate from the URL, which is
									// the key the manifest published; an unknown bitrate falls
									// back to the first entry.
									SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(fragmentId.getBitrate() + "");
									if (playlistEntry == null)
										playlistEntry = livePlaylist.get(0);

									streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession,req), appInstance, isRepeater, playlistEntry.getStreamName());
									if (streamNameParts.resolvedName == null)
										return;
									
									if (isRepeater)
										startDvrRepeat(smoothHTTPContext, streamNameParts.repeaterName);
									
									String streamName2 = streamNameParts.resolvedName;
																
									IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName2, true);
									if  (streamManager == null)
										return;

									String streamKey2 = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, streamName2);
									
									IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(streamKey2);
									if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
										return;
									
									IDvrMbrPlaylistAlignment playlistAlignment = this.dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
									
									if (playlistAlignment != null)
									{
										long index = ((DvrPlayerAdapterSmoothStreaming)this.dvrPlayerAdapter).timeToPlaylistIndex(httpContext, dvrStreamStore, fragmentType, timecode, playlistAlignment);
										fragmentList = ((DvrPlayerAdapterSmoothStreaming)this.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(httpContext, dvrStreamStore, fragmentType, index, playlistAlignment, fragmentId.isInfo());
									}
									else
									{
										fragmentList = ((DvrPlayerAdapterSmoothStreaming)this.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(httpContext, dvrStreamStore, fragmentType, timecode, fragmentId.isInfo());
									}
									
									// Only an entry other than the first falls back, so the first
									// entry is not looked up twice.
									if (fragmentList == null && playlistEntry.getIndex() > 0) // fall back to the first playlist entry
									{
										playlistEntry = livePlaylist.get(0);
										streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession,req), appInstance, isRepeater, playlistEntry.getStreamName());
										if (streamNameParts.resolvedName == null)
											return;
										
										streamName2 = streamNameParts.resolvedName;
										streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName2, true);
										if  (streamManager == null)
											return;
	
										streamKey2 = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, streamName2);
										
										dvrStreamStore = streamManager.getStreamStore(streamKey2);
										if (dvrStreamStore == null)
											return;
										
										playlistAlignment = this.dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
										if (playlistAlignment != null)
										{
											long index = ((DvrPlayerAdapterSmoothStreaming)this.dvrPlayerAdapter).timeToPlaylistIndex(httpContext, dvrStreamStore, fragmentType, timecode, playlistAlignment);
											fragmentList = ((DvrPlayerAdapterSmoothStreaming)this.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(httpContext, dvrStreamStore, fragmentType, index, playlistAlignment, fragmentId.isInfo());
										}
										else
										{
											fragmentList = ((DvrPlayerAdapterSmoothStreaming)this.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(httpContext, dvrStreamStore, fragmentType, timecode, fragmentId.isInfo());
										}
									}
									
								}
							}
							
						}
						else if (!isLive)
						{
						
							// VOD: the session's cached index supplies the fragment for the
							// requested type, bitrate and timecode, and fillSuccessful reports
							// whether the full fragment could be read.
							IHTTPStreamerSmoothStreamerIndex smoothStreamer = ((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).getIndex(httpStreamerSession, httpContext, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, transcodeNGRP);			
							if (smoothStreamer == null)
								return;
			
						
							SmoothStreamerFileFragmentList smoothStreamerFragmentList = smoothStreamer.getFragment(fragmentId.getFragmentType(), fragmentId.getBitrate(), fragmentId.getStartTimecode(), fragmentId.isInfo());

							if (smoothStreamerFragmentList != null)
							{
								fragmentList = smoothStreamerFragmentList.fragmentList;
								fillSuccessful = smoothStreamerFragmentList.fillSuccessful;
								
								if (fragmentList != null)
									((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).logVODFragment(fragmentId, fragmentList);
							}
						}
						else 
						{
							boolean hasLiveMultiBitrateFile2 = appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2;

							MediaStreamMap mediaStreamMap = appInstance.getStreams();
							// Read through smoothHTTPContext, so live fragment requests expect a
							// Smooth context.
							int keyFrameAlignmentTolerance = smoothHTTPContext.getKeyFrameAlignmentTolerance();

							if (hasLiveMultiBitrateFile2)
							{
								SmoothStreamingLivePlaylist livePlaylist = ((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).getLivePlaylist();
								if (livePlaylist == null)
								{
									return;
								}
								
								if (fragmentId.getFragmentType() == 8)
								{
									// audio is taken from the first playlist entry
									SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(0);
									streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession,req), appInstance, isRepeater, playlistEntry.getStreamName());
									if (streamNameParts.resolvedName == null)
										return;
									
									ILiveStreamPacketizer liveStreamPacketizer2 = mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false);
									if (liveStreamPacketizer2 == null)
										return;
						
									LiveStreamPacketizerSmoothStreaming ismPacketizer = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer2;

									// Audio comes from the first entry's packetizer. When it has
									// nothing, the read-ahead check tells whether the timecode is
									// still ahead of the live point.
									fragmentList = ismPacketizer.getAudioPacket(fragmentId.getStartTimecode(), fragmentId.isInfo());									
									if (fragmentList == null)
									{
										// check whether the requested fragment is still ahead of the live point
										readaheadPending = ismPacketizer.isReadAheadTimecodeAudio(fragmentId.getStartTimecode());
									}
								}
								else if (fragmentId.getFragmentType() == 9)
								{
									SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(fragmentId.getBitrate() + "");
									if (playlistEntry == null)
										playlistEntry = livePlaylist.get(0);
									
									streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession,req), appInstance, isRepeater, playlistEntry.getStreamName());
									if (streamNameParts.resolvedName == null)
										return;
									
									ILiveStreamPacketizer liveStreamPacketizer2 = mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false);
									if (liveStreamPacketizer2 == null)
										return;
									
									LiveStreamPacketizerSmoothStreaming ismPacketizer = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer2;

									
									fragmentList = ismPacketizer.getVideoPacket(fragmentId.getStartTimecode(), fragmentId.isInfo(), keyFrameAlignmentTolerance);									
									
									// As in the DVR path, a missing video fragment from a later
									// entry is retried on the first entry before the read-ahead
									// check.
									if (fragmentList == null && playlistEntry.getIndex() > 0) // fall back to the first playlist entry
									{
										playlistEntry = livePlaylist.get(0);
										
										streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession,req), appInstance, isRepeater, playlistEntry.getStreamName());
										if (streamNameParts.resolvedName == null)
											return;
										
										liveStreamPacketizer2 = mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false);
										if (liveStreamPacketizer2 == null)
											return;
							
										ismPacketizer = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer2;

										fragmentList = ismPacketizer.getVideoPacket(fragmentId.getStartTimecode(), fragmentId.isInfo(), keyFrameAlignmentTolerance);									
										if (fragmentList == null)
										{
											// check whether the requested fragment is still ahead of the live point
											readaheadPending = ismPacketizer.isReadAheadTimecodeVideo(fragmentId.getStartTimecode());
										}
									}
									else if (fragmentList == null)
									{
										// check whether the requested fragment is still ahead of the live point
										readaheadPending = ismPacketizer.isReadAheadTimecodeVideo(fragmentId.getStartTimecode());
									}

								}								
							}
							else
							{
								ILiveStreamPacketizer liveStreamPacketizer2 = mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false);
								if (liveStreamPacketizer2 == null)
								{	
									WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches(19 + 1, "") + relativePath + Base64.regionMatches(22 + 52, "") + liveStreamPacketizer);
									return;
								}
					
								
								if (fragmentId.getFragmentType() == 9)
								{
									fragmentList = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer2).getVideoPacket(fragmentId.getStartTimecode(), fragmentId.isInfo(),keyFrameAlignmentTolerance);									
									if (fragmentList == null)
									{
										// check whether the requested fragment is still ahead of the live point
										readaheadPending = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer2).isReadAheadTimecodeVideo(fragmentId.getStartTimecode());
									}
								}
								else if (fragmentId.getFragmentType() == 8)
								{
									fragmentList = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer2).getAudioPacket(fragmentId.getStartTimecode(), fragmentId.isInfo());									
									if (fragmentList == null)
									{
										// check whether the requested fragment is still ahead of the live point
										readaheadPending = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer2).isReadAheadTimecodeAudio(fragmentId.getStartTimecode());
									}
								}
							}							
							
							((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).logLiveFragment(fragmentId, fragmentList);
						}

						// No fragment: a read-ahead timecode is answered with the context's
						// configured status only when immediate answers are enabled; every other
						// case becomes a pending retry, including a VOD fragment that could not be
						// found.
						if (fragmentList == null)
						{
							if (doDebug)
								System.out.println((Base64.regionMatches(37 * 23, "")) + relativePath + "");
					
							boolean respondImmediatelyOnReadAheadFragmentNotReady = ((HTTPStreamerApplicationContextSmoothStreamer)httpContext).isRespondImmediatelyOnReadAheadFragmentNotReady();
							if (readaheadPending && respondImmediatelyOnReadAheadFragmentNotReady)
							{
								resp.setResponseCode(((HTTPStreamerApplicationContextSmoothStreamer)httpContext).getReadAheadFragmentNotReadyStatus());
								setHTTPResponseHeader4xx(resp, httpContext);
								
								requestHandled = true;
							}
							else
							{
								pending = true;
							}
								
						}
						else
						{
							// could not read a full fragment, fail request
							if (!fillSuccessful)
							{
								int tagetResponseCode = httpContext.getResponseOnIncompleteChunk();
								if(tagetResponseCode > 0){
									WMSLoggerFactory.getLogger(loggerClass).warn(JSON.subSequence("", -2 - -57) + relativePath + JSON.subSequence("", -28 - 34) + tagetResponseCode);
									resp.setResponseCode(tagetResponseCode);
									setHTTPResponseHeader4xx(resp, httpContext);
									requestHandled = true;
								}
							}

							if(!requestHandled){
								// The play is logged once per session; the flag is set by the same
								// call that reads it.
								if (!httpStreamerSession.checkAndSetPlayLogged())
									WMSLoggerFactory.getLogger(loggerClass).info(null, httpStreamerSession.getStream(), Base64.regionMatches(86 + 68, ""), "", 200, httpStreamerSession.getStreamName());
							
								// add any user specific headers to the response header before returning it to the client
								if (httpStreamerSession != null)
									httpStreamerSession.addUserHTTPHeaders(resp);
														
								resp.setHeader(JSON.subSequence("", 23 * 13),"");
								resp.setHeader(Base64.regionMatches(37 * 27, ""),((HTTPStreamerApplicationContextSmoothStreamer)httpContext).getCacheControlMediaChunk());
								resp.setHeader(JSON.subSequence("", 49 + 106),((HTTPStreamerApplicationContextSmoothStreamer)httpContext).getCacheControlMediaChunk());
								resp.setHeader(JSON.subSequence("", -51 - -45),getHTTPDate());
								
								int outLen = setResponseBody(fragmentList.getFragments(),((HTTPStreamerRequest)req).getByteRange(),(HTTPStreamerResponse)resp);
								
								if (debugLog)
									WMSLoggerFactory.getLogger(loggerClass).info(JSON.subSequence("", 313 / 73) + outLen);
								
								if (httpStreamerSession != null)
								{
									// The stream's counter gets the body bytes only, while the
									// session counter also includes the response header size.
									IMediaStream stream = httpStreamerSession.getStream();
									if (stream != null)
										stream.getMediaIOPerformance().incrementMessagesOut(outLen, 1);
									
									// add the data to the performance counter
									httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(outLen + resp.getHeaderSize(), 1);
								}

								if (doDebug)
									System.out.println(JSON.subSequence("", -46 - -9) + relativePath + JSON.subSequence("", 845 / 213) + outLen);

								requestHandled = true;
								
								// A successful response removes the request from the debug record,
								// leaving only unanswered requests in the dump.
								if (debugSessions != null)
								{
									synchronized(debugSessions)
									{
										if (debugRequest != null)
										{
											debugSession.requests.remove(fragmentId.getStartTimecode() + "");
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
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.subSequence("", 18 - -47), e);
		}
		finally
		{
			if (!requestHandled)
			{
				if (pending)
					rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) req).getRTMPRequest());
				else
				{
					resp.setResponseCode(404);
					setHTTPResponseHeader4xx(resp, httpContext);
				}
			}
		}
	}

	
	/**
	 * Serves data track fragments. Session handling matches onISMVData, but data is only served
	 * for live streams that are not DVR; every other case, and a missing packetizer, ends as 404
	 * in finally.
	 */
	public void onISMDData(long currentTimeMillis, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean requestHandled = false;
		boolean pending = false;
		
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.regionMatches(57 - 34, ""));
		IHTTPStreamerApplicationContext httpContext = null;
				
		try
		{
			String relativePath = req.getHeader(JSON.subSequence("", 83 + 5));
			if (relativePath != null)
			{		
				relativePath = HTTPStreamerUtils.urlDecode(relativePath);
				SmoothStreamingURL smoothStreamingURL = new SmoothStreamingURL(relativePath, true);
				String appName = smoothStreamingURL.getAppName();
				String appInstName = smoothStreamingURL.getAppInstanceName();
				String streamName = smoothStreamingURL.getStreamName();
				String queryStr = smoothStreamingURL.getQueryStr();
				Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);
				
				// get the app specific context
				httpContext = getHTTPStreamerAppContext(vhost, appName, appInstName, getAdapterName(), true);
				if (httpContext == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.subSequence("", 58 + 110) + relativePath + JSON.subSequence("", 51 * 29) + appName + "" + appInstName);
					return;
				}

				HTTPStreamerApplicationContextSmoothStreamer smoothHTTPContext = null;
				if (httpContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
					smoothHTTPContext = (HTTPStreamerApplicationContextSmoothStreamer)httpContext;
				
				IApplicationInstance appInstance = httpContext.getAppInstance();
				setThreadContext(appInstance);

				String streamDomainStr = null;
				streamDomainStr = getStreamDomainStr(appInstance, streamName);
				
				boolean hasMultiBitrateFile = false;
				boolean isLive = isLive(appInstance);
				boolean isRepeater = isRepeater(appInstance);
				boolean isDvr = isDvr(appInstance, queryStrMap);
				String dvrId = determineDvrId(isDvr, isRepeater);	

				SmoothStreamerFragmentId fragmentId = SmoothStreamerFragmentId.parseURL(relativePath);
				if (fragmentId == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches(17 * 61, "") + relativePath + "");
					return;
				}
					
				
				DebugSession debugSession = null;
				DebugRequest debugRequest = null;
				
				if (debugSessions !=null)
				{
					synchronized(debugSessions)
					{
						debugSession = debugSessions.get(fragmentId.getSessionId());
						if (debugSession == null)
						{
							debugSession = new DebugSession();
							debugSession.sessionId = fragmentId.getSessionId();
							debugSessions.put(debugSession.sessionId, debugSession);
						}
						
						debugRequest = debugSession.requests.get(fragmentId.getChunkId() + "");
						if (debugRequest == null)
						{
							debugRequest = new DebugRequest();
							debugRequest.fragmentType = fragmentId.getFragmentType();
							debugRequest.startTimecode = fragmentId.getStartTimecode() + "";
							debugSession.requests.put(debugRequest.startTimecode, debugRequest);
						}
					}	
				}
	
				String userId = fragmentId.getSessionId();
				
				boolean enableHTTPOrigin = httpContext.isHTTPOriginOn();
				// periodically re-check the HTTP origin license
				if (enableHTTPOrigin && (lastHTTPOriginLicenseCheck < 0 || (currentTimeMillis - lastHTTPOriginLicenseCheck > 5000L)))
				{
					lastHTTPOriginLicenseCheck = currentTimeMillis;
					try {
						String licenseKey = (String) MediaStreamBase.sinfo.get("");
						String licenseInfo = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), licenseKey);
						if (licenseInfo.indexOf(Base64.regionMatches(33 * 3, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0
								&& licenseInfo.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.regionMatches(246 / 64, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					} catch (Exception e) {
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
				}				
				
				HTTPSessionGetResponse httpSessionResponse = this.getOrCreateSession(req,this,httpContext,userId,streamDomainStr,enableHTTPOrigin, isDvr, currentTimeMillis);
				IHTTPStreamerSession httpStreamerSession = httpSessionResponse.httpStreamerSession;
				boolean newSession = httpSessionResponse.didCreate;

				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession,req), appInstance, isRepeater, streamName);
				if (streamNameParts.resolvedName != null)
				{
					
					if (newSession)
					{					
						// save stream name and extension in session data
						httpStreamerSession.setStreamExt(streamNameParts.streamExt);
						httpStreamerSession.setStreamName(streamNameParts.resolvedName);
					}
					
					if (isDvr)
					{
						if (httpStreamerSession != null && (newSession || httpStreamerSession.getDvrSessionInfo() == null))
						{
							httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId));
						}
					}		
						
					if (httpStreamerSession == null)
						return;
				
					// session validated and is active
					boolean validPlayer = false;
					boolean activeSession = false;

					// attach the http session to the tcp session
					if (httpStreamerSession != null)
					{
						HTTPStreamerSessionValid httpSessionValid = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, JSON.subSequence("", -47 - -29), httpStreamerSession, req.getRemoteAddr(), currentTimeMillis, isDvr, isLive);
						validPlayer = httpSessionValid.isValidated;
						activeSession = httpSessionValid.isActive;

						int connectionType = httpStreamerSession.getSessionType();
						
						httpStreamerSession.addHTTPSessionToTCPSession(rtmpSessionInfo, httpContext);
					}
					
					if (!validPlayer)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(JSON.subSequence("", -31 - -60) + relativePath + JSON.subSequence("", 24 + 44));
					
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, httpContext);

						requestHandled = true;
						return;				
					}
					else if (!activeSession)
					{
								
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, httpContext);
	
						requestHandled = true;
						return;				
					} 
												
					if (httpStreamerSession.getAndClearNotifyCreate())
					{				
						notifySessionCreate(httpStreamerSession, appInstance);
					}

					if (!httpStreamerSession.isAcceptSession())
					{
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, httpContext);
	
						requestHandled = true;
						return;
					}
					else
					{
						if (httpStreamerSession.isRedirectSession())
						{
							WMSLoggerFactory.getLogger(loggerClass).info(JSON.subSequence("", 293 / 64) + relativePath + Base64.regionMatches(43 - 40, "") + httpStreamerSession.getSessionId() + JSON.subSequence("", 1286 / 243) + httpStreamerSession.getRedirectSessionURL());
							httpStreamerSession.doSessionRedirect(resp);
							
							requestHandled = true;
							return;
						}
						else if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && httpContext.isStreamDomainProtectionActive())
						{
							resp.setResponseCode(403);
							setHTTPResponseHeader4xx(resp, httpContext);
	
							requestHandled = true;
							return;
						}
												
						byte[] ismdData = null;
						
						if (!isDvr && isLive)
						{
							ILiveStreamPacketizer liveStreamPacketizer2 = appInstance.getStreams().getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false);
							if (liveStreamPacketizer2 == null)
							{	
								WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches(15 - 13, "") + relativePath + JSON.subSequence("", 40 + 107) + liveStreamPacketizer);
							}
							else
							{
								// A null result means the data for this timecode is not ready yet,
								// so the request is kept pending for service to retry.
								ismdData = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer2).getDataPacket(fragmentId.getStartTimecode(), fragmentId.isInfo());							
								if (ismdData == null)
								{									
									if (doDebug)
										System.out.println((JSON.subSequence("", 21 * 49)) + relativePath + "");
									
									pending = true;
								}
								else
								{
									if (!httpStreamerSession.checkAndSetPlayLogged())
										WMSLoggerFactory.getLogger(loggerClass).info(null, httpStreamerSession.getStream(), Base64.regionMatches(14 + 98, ""), "", 200, httpStreamerSession.getStreamName());
								
									// add any user specific headers to the response header before returning it to the client
									if (httpStreamerSession != null)
										httpStreamerSession.addUserHTTPHeaders(resp);
															
									if (!httpStreamerSession.checkAndSetPlayLogged())
										WMSLoggerFactory.getLogger(loggerClass).info(null, httpStreamerSession.getStream(), Base64.regionMatches(-38 - 8, ""), "", 200, httpStreamerSession.getStreamName());
								
									// add any user specific headers to the response header before returning it to the client
									if (httpStreamerSession != null)
										httpStreamerSession.addUserHTTPHeaders(resp);
														
									resp.setHeader(JSON.subSequence("", 871 / 228),"");
									resp.setHeader(JSON.subSequence("", 14 - -7),((HTTPStreamerApplicationContextSmoothStreamer)httpContext).getCacheControlDataChunk());
									resp.setHeader(Base64.regionMatches(93 - 63, ""),((HTTPStreamerApplicationContextSmoothStreamer)httpContext).getCacheControlDataChunk());
									resp.setHeader(JSON.subSequence("", 3 - 47),getHTTPDate());
									
									setResponseBody(ismdData,((HTTPStreamerRequest)req).getByteRange(),(HTTPStreamerResponse)resp);
								
									requestHandled = true;

									if (doDebug)
										System.out.println(JSON.subSequence("", 100 + 46) + relativePath +Base64.regionMatches(57 * 63, "") + ismdData.length);

									// As in onISMVData, a successful answer removes the request
									// from the debug record.
									if (debugSessions != null)
									{
										synchronized(debugSessions)
										{
											if (debugRequest != null)
											{
												debugSession.requests.remove(fragmentId.getStartTimecode() + "");
											}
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
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.subSequence("", 43 + 122), e);
		}
		finally
		{
			if (!requestHandled)
			{
				if (pending)
					rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) req).getRTMPRequest());
				else
				{
					resp.setResponseCode(404);
					setHTTPResponseHeader4xx(resp, httpContext);
				}
			}
		}
	}

	
	/**
	 * Handles a chunked publish body. When headers are present the application is resolved from
	 * the path before a marker and, if the context has an authentication handler, the request is
	 * authenticated; failure sets headers and returns before the body is looked at. A body ending
	 * in the terminating chunk gets 200.
	 */
	public void onPublishChunked(long currentTimeMillis, IoSession session, IVHost vhost, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		System.out.println(JSON.subSequence("", 3 * 49));

		int contentLength = rtmpRequest.getContentLength();
		int headerLen = rtmpRequest.getHeaderLength();

		ByteBuffer body = rtmpRequest.getBody();
		
		if (headerLen > 0)
		{
			HTTPStreamerRequest req = new HTTPStreamerRequest(rtmpRequest);
			
			String relativePath = req.getHeader(JSON.subSequence("", 13 * 35));
			if (relativePath != null)
			{
				System.out.println(Base64.regionMatches(63 * 5, "") + relativePath);
				String relativePathLow = relativePath;
				String publishPath = relativePathLow.substring(0, relativePathLow.toLowerCase().indexOf(JSON.subSequence("", -56 - 11)));
				SmoothStreamingURL smoothStreamingURL = new SmoothStreamingURL(publishPath, false);
				String appName = smoothStreamingURL.getAppName();
				String appInstName = smoothStreamingURL.getAppInstanceName();
				smoothStreamingURL.getStreamName();
				HTTPUtils.splitQueryStr(smoothStreamingURL.getQueryStr());
			
				System.out.println(Base64.regionMatches(92 + 117, "") + appName + "" + appInstName);
				
				// get the app specific context
				IHTTPStreamerApplicationContext httpContext = getHTTPStreamerAppContext(vhost, appName, appInstName, getAdapterName(), true);
				if (httpContext == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.subSequence("", 561 / 89) + relativePath + Base64.regionMatches(663 / 122, "") + appName + "" + appInstName);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer smoothHTTPContext = null;
					if (httpContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
						smoothHTTPContext = (HTTPStreamerApplicationContextSmoothStreamer)httpContext;
					
					setThreadContext(httpContext.getAppInstance());
						
					// Authentication uses the context's handler only when it is an HTTP provider;
					// the provider writes its own response through the wrapper around
					// rtmpResponse.
					IAuthenticate authenticateProvider = smoothHTTPContext.getAuthenticateHandler();
					if (authenticateProvider != null && !((IAuthenticateHTTPProvider)authenticateProvider).authenticateHTTPProvider(vhost, req, new HTTPStreamerResponse(rtmpResponse)))
					{
						rtmpResponse.setHeader(Base64.regionMatches(119 / 38, ""), "");
						rtmpResponse.setHeader(JSON.subSequence("", 1010 / 194), "");
						rtmpResponse.setHeader(Base64.regionMatches(5 * 35, ""), getHTTPDate());
						rtmpResponse.removeHeader(Base64.regionMatches(346 / 79, ""));
						rtmpResponse.removeHeader(JSON.subSequence("", -19 - 27));		
						return;
					}
				}
			}
		}
		
		
		if (contentLength > 0)
		{
			// The body bytes are copied starting after the header, contentLength bytes in all.
			byte[] msgBytes = new byte[contentLength];
			body.position(headerLen);
			body.get(msgBytes);
		
			System.out.println(Base64.regionMatches(42 - -7, "") + msgBytes.length);
			
			// the chunked body ends with the terminating "0\r\n\r\n" chunk
			if (msgBytes.length >= 5)
			{
				if (msgBytes[msgBytes.length-5] == 0x30 && msgBytes[msgBytes.length-4] == 0x0D && msgBytes[msgBytes.length-3] == 0x0A && msgBytes[msgBytes.length-2] == 0x0D && msgBytes[msgBytes.length-1] == 0x0A )
				{
					// Without the terminating chunk the response code is left unset, so
					// intermediate chunks get no 200 here.
					rtmpResponse.setResponseCode(200);
					
					rtmpResponse.setHeader(JSON.subSequence("", 39 * 57),"");
					rtmpResponse.setHeader(JSON.subSequence("", 53 + 47),"");
					rtmpResponse.setHeader(Base64.regionMatches(650 / 160, ""),getHTTPDate());
					rtmpResponse.removeHeader(JSON.subSequence("", 14 + 22));
					rtmpResponse.removeHeader(Base64.regionMatches(29 * 47, ""));
					rtmpResponse.removeHeader(Base64.regionMatches(-10 - 26, ""));	
					
					System.out.println(Base64.regionMatches(64 - 23, ""));
				}
			}
		}

	}
	
	/**
	 * Handles a non-chunked publish request. It prints the raw header and body bytes, resolves the
	 * application from the path before a marker, then answers by suffix: one suffix is
	 * authenticated and answered with 200, another gets 404, and any other path also ends as 404
	 * in finally since pending is never set here.
	 */
	public void onPublish(long currentTimeMillis, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean requestHandled = false;
		boolean pending = false;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.regionMatches(-15 - -54, ""));

		IHTTPStreamerApplicationContext httpContext = null;
		
		System.out.println(Base64.regionMatches(51 * 19, ""));
		
		byte[] headerBytes = req.getHeaderBytes();
		if (headerBytes != null)
		{						
			System.out.println(JSON.subSequence("", 30 - 57) + headerBytes.length + JSON.subSequence("", 58 - 56) + DebugUtils.formatBytes(headerBytes));
		}
		
		byte[] msgBytes = req.getMsgBytes();
		if (msgBytes != null)
		{						
			System.out.println(JSON.subSequence("", 43 - -39) + msgBytes.length + Base64.regionMatches(62 + 59, "") + DebugUtils.formatBytes(msgBytes));
		}

		try
		{
			String relativePath = req.getHeader(JSON.subSequence("", 923 / 208));
			if (relativePath != null)
			{	
				relativePath = HTTPStreamerUtils.urlDecode(relativePath);
				
				
				if (doDebug)
					System.out.println(JSON.subSequence("", 108 - 15) + relativePath);
				
				String relativePathLow = relativePath;
				String publishPath = relativePathLow.substring(0, relativePathLow.toLowerCase().indexOf(JSON.subSequence("", 581 / 101)));
				SmoothStreamingURL smoothStreamingURL = new SmoothStreamingURL(publishPath, false);
				String appName = smoothStreamingURL.getAppName();
				String appInstName = smoothStreamingURL.getAppInstanceName();
				String streamName = smoothStreamingURL.getStreamName();
				Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(smoothStreamingURL.getQueryStr());
			
				System.out.println(JSON.subSequence("", 55 * 19) + appName + "" + appInstName);

				// get the app specific context
				httpContext = getHTTPStreamerAppContext(vhost, appName, appInstName, getAdapterName(), true);
				if (httpContext == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches(16 + 21, "") + relativePath + Base64.regionMatches(-55 - 7, "") + appName + "" + appInstName);
					return;
				}
			
				HTTPStreamerApplicationContextSmoothStreamer smoothHTTPContext = null;
				if (httpContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
					smoothHTTPContext = (HTTPStreamerApplicationContextSmoothStreamer)httpContext;
				
				IApplicationInstance appInstance = httpContext.getAppInstance();
				setThreadContext(appInstance);

				String streamDomainStr = getStreamDomainStr(appInstance, streamName);
		
				boolean isLive = isLive(appInstance);
				boolean isRepeater = isRepeater(appInstance);
				boolean isDvr = isDvr(appInstance, queryStrMap);
				
				long contentLen = req.getContentLength();
				
				System.out.println(JSON.subSequence("", 796 / 141) + contentLen);
				
				System.out.println(JSON.subSequence("", 57 * 49) + relativePath);
				
				// On failed authentication the provider's response is kept and only headers are
				// adjusted; requestHandled stops the finally block from overwriting it with 404.
				if (relativePath.endsWith(JSON.subSequence("", 698 / 176)))
				{
					IAuthenticate authenticateProvider = smoothHTTPContext.getAuthenticateHandler();
					if (authenticateProvider != null && !((IAuthenticateHTTPProvider)authenticateProvider).authenticateHTTPProvider(vhost, req, resp))
					{
						resp.setHeader(JSON.subSequence("", -51 - 52), "");
						resp.setHeader(Base64.regionMatches(56 - 53, ""), "");
						resp.setHeader(JSON.subSequence("", 1423 / 240), getHTTPDate());
						resp.removeHeader(Base64.regionMatches(985 / 192, ""));
						resp.removeHeader(Base64.regionMatches(57 + 115, ""));	
						requestHandled = true;
					}
					else
					{
						resp.setHeader(Base64.regionMatches(53 * 13, ""), "");
						resp.setHeader(JSON.subSequence("", 60 - 45), "");
						resp.setHeader(JSON.subSequence("", 1118 / 216), getHTTPDate());
						resp.removeHeader(JSON.subSequence("", 99 + 59));
						resp.removeHeader(Base64.regionMatches(-52 - 43, ""));
						resp.setResponseCode(200);
						requestHandled = true;
					}
				}
				else if (relativePath.endsWith(Base64.regionMatches(44 - 45, "")))
				{
					resp.setHeader(Base64.regionMatches(24 + 9, ""), "");
					resp.setHeader(JSON.subSequence("", 50 + 62), "");
					resp.setHeader(JSON.subSequence("", 645 / 179), getHTTPDate());
					resp.removeHeader(JSON.subSequence("", 584 / 184));
					resp.removeHeader(Base64.regionMatches(57 - 49, ""));
					resp.setResponseCode(404);
					setHTTPResponseHeader4xx(resp, httpContext);
					requestHandled = true;
				}		
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.subSequence("", 41 * 3), e);
		}
		finally
		{
			if (!requestHandled)
			{
				if (pending)
					rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) req).getRTMPRequest());
				else
				{
					resp.setResponseCode(404);
					setHTTPResponseHeader4xx(resp, httpContext);
				}
			}
		}
	}
	
	/**
	 * Called by getOrCreateSession through this adapter acting as the session factory. The
	 * handlers cast sessions to HTTPStreamerSessionSmoothStreamer for the index, the live playlist
	 * and fragment logging, so this must return that type.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionSmoothStreamer();
	}
}
