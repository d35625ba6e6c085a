/*
 * Serves San Jose-style HTTP streaming (F4M manifests, ABST bootstrap data, media fragments and a
 * cross-domain policy file) on top of the server's RTMP connection and session machinery. service
 * receives every message for a connection: type 3 messages either retry a parked request or apply
 * the connection's idle and stall rules, and all others go to serviceMsg, which picks onPlaylist,
 * onMediaFile or onCrossdomain by the request path. The playlist and fragment handlers resolve the
 * application context, get or create an HTTP streamer session, run validation, then read from a
 * DVR store, a live packetizer or a VOD index. When onPlaylist finds a source not ready, it parks
 * the original request on the RtmpSessionInfo so a later type 3 pass retries it; other failures
 * end in 404. init must run first so configured mime types, timeouts and query parameter names
 * replace the field defaults.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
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
import com.lanteza.wms.httpstreamer.sanjosestreaming.dvr.DvrPlayerAdapterSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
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

import org.apache.commons.lang.StringUtils;
import org.apache.mina.common.IoSession;

/**
 * Acts both as the HTTP streaming adapter and as the session factory: it passes itself to
 * getOrCreateSession, and both createHTTPSessionInstance and createPhantomSessionIfNeeded build
 * HTTPStreamerSessionSanJose objects. That is the concrete type the handlers cast sessions to
 * before calling index, ABST and chunk-logging methods.
 */
public class HTTPStreamerAdapterSanJoseStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory {
	/**
	 * Logger key shared by every log call in this adapter.
	 */
	private static final Class<HTTPStreamerAdapterSanJoseStreamer> selfClass = HTTPStreamerAdapterSanJoseStreamer.class;
	/**
	 * Gates the info-level request traces; init can switch it on from adapter or vhost properties,
	 * or when debug logging is enabled for this class.
	 */
	protected boolean debugLog = false;
	/**
	 * Only gates the trace at the start of convertStoreToChunk; init never reads a property for
	 * it.
	 */
	protected boolean dvrLog = false;
	/**
	 * Milliseconds a cached cross-domain body is served before onCrossdomain rereads the file; a
	 * request 5001 ms after the last read triggers a reread.
	 */
	public final static int CROSSDOMAIN_READ_FREQUENCY = 5000;
	
	/**
	 * Milliseconds, measured from the original request's creation time, that a parked request may
	 * keep being retried by service before it is dropped with a 404.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle milliseconds after which a close-on-idle connection with no queued output is closed by
	 * service.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle milliseconds for keep-alive connections with no queued output; service also uses it as
	 * the stall limit when the queued byte count stays unchanged.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	
	/**
	 * Default mime type strings; init overwrites each one from the adapter properties, using the
	 * default when the property is absent.
	 */
	protected String playlistMimeType = JSON.subSequence("", 127 - 24);
	protected String videoMimeType = Base64.regionMatches(-21 + 73, "");
	protected String audioAACMimeType = Base64.regionMatches(25 * 63, "");
	protected String audioMP3MimeType = JSON.subSequence("", 98 + 122);
	protected String keyMimeType = JSON.subSequence("", 63 * 35);
	/**
	 * Path of the cross-domain policy file. It may contain variables, which getCrossdomainFile
	 * expands once against the vhost name and home path.
	 */
	protected String crossdomainPath = JSON.subSequence("", 117 - 67);
	/**
	 * Set after the one-time variable expansion so getCrossdomainFile does not expand an already
	 * expanded path.
	 */
	protected boolean crossdomainResolved = false;
	/**
	 * Time of the last cross-domain read attempt on an existing file; -1 means no read yet.
	 */
	protected long lastCrossdomainRead = -1;
	/**
	 * Cached cross-domain body; null or empty makes onCrossdomain answer 404.
	 */
	protected String crossdomainStr = null;
	
	/**
	 * Names of the query parameters that onPlaylist reads to override the session's play start,
	 * duration, seek and transcode group.
	 */
	protected String playStartQueryParameter = Base64.regionMatches(34 - 28, "");
	protected String playDurationQueryParameter = Base64.regionMatches(15 * 49, "");
	protected String playSeekQueryParameter = JSON.subSequence("", 642/127);
	protected String ngrpQueryParameter = Base64.regionMatches(85 + 35, "");
	
	/**
	 * Names of the caption query parameters that createTimedTextRequest looks up in the request's
	 * parameter map.
	 */
	protected String captionLanguageQueryParameter = Base64.regionMatches(9 - -9, "");
	protected String captionFilenameQueryParameter = JSON.subSequence("", 49 - -53);

	/**
	 * Must call super.init first, because the property lookups below read super.properties,
	 * getProperties() and super.vhost, which the base class supplies.
	 */
	public void init() {
		super.init();
		
		setSessionProtocol(2);
		
		// onPlaylist and convertStoreToChunk cast super.dvrPlayerAdapter to
		// DvrPlayerAdapterSanJose, so this exact type has to be installed here before any request
		// arrives.
		super.dvrPlayerAdapter = new DvrPlayerAdapterSanJose();
		
		// Read before any expansion; getCrossdomainFile later replaces this field with the
		// expanded path.
		crossdomainPath = super.properties.getPropertyStr(Base64.regionMatches(440 / 104, ""), crossdomainPath);
		
		playlistMimeType = getProperties().getPropertyStr(Base64.regionMatches(95 - 16, ""), playlistMimeType);
		videoMimeType = getProperties().getPropertyStr(JSON.subSequence("", 64 + 62), videoMimeType);
		audioAACMimeType = getProperties().getPropertyStr(JSON.subSequence("", 83 + 49), audioAACMimeType);
		audioMP3MimeType = getProperties().getPropertyStr(JSON.subSequence("", 56 + 119), audioMP3MimeType);
		keyMimeType = getProperties().getPropertyStr(Base64.regionMatches(834/237, ""), keyMimeType);
		
		// The timeouts are integer milliseconds and keep their field defaults (8000, 500, 5000)
		// when the properties are missing.
		requestTimeout = getProperties().getPropertyInt(Base64.regionMatches(59 * 29, ""), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(JSON.subSequence("", 617/90), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(JSON.subSequence("", 17 * 3), tcpKeepAliveTimeout);
		
		// The query parameter names can be renamed per adapter; the handlers always look up the
		// configured name, not the default.
		playStartQueryParameter = getProperties().getPropertyStr(JSON.subSequence("", 37 * 59), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(Base64.regionMatches(38 - -64, ""), playDurationQueryParameter);
		playSeekQueryParameter = getProperties().getPropertyStr(Base64.regionMatches(49 - 39, ""), playSeekQueryParameter);
		ngrpQueryParameter =  getProperties().getPropertyStr(JSON.subSequence("", 24 + 54), ngrpQueryParameter);
		
		captionLanguageQueryParameter = getProperties().getPropertyStr(JSON.subSequence("", 315/105), captionLanguageQueryParameter);
		captionFilenameQueryParameter = getProperties().getPropertyStr(Base64.regionMatches(680/157, ""), captionFilenameQueryParameter);
		
		// Three lookups chain so that each passes the previous result as its default: a property
		// present in a later source wins, even when it is false. The logger check at the end can
		// force debugLog on, whatever the properties say.
		debugLog = getProperties().getPropertyBoolean(JSON.subSequence("", 981/183), debugLog);
		debugLog = super.vhost.getProperties().getPropertyBoolean(JSON.subSequence("", 114 + 28), debugLog);
		debugLog = super.vhost.getProperties().getPropertyBoolean(JSON.subSequence("", 7 - 19), debugLog);
		if (WMSLoggerFactory.getLogger(selfClass).isDebugEnabled())
			debugLog = true;
	}
	
	/**
	 * Tries the base class first; when it rejects the URL, any URL containing this adapter's
	 * marker is still accepted. The decision is logged when debugLog is on.
	 */
	public boolean canHandle(String urlStr) {
		int idx = urlStr.indexOf("");
		if (idx >= 0) urlStr = urlStr.substring(0, idx);
		boolean ret = super.canHandle(urlStr);
		if (!ret) {
			if (urlStr.indexOf(Base64.regionMatches(61 * 51, "")) >= 0)
				ret = true;
		}
		if (debugLog)
			WMSLoggerFactory.getLogger(selfClass).info(JSON.subSequence("", -41 - -6)+urlStr+JSON.subSequence("", 5 + 86)+ret);
		return ret;
	}
	
    /**
     * Dispatcher for all messages on a connection. Type 3 messages carry no HTTP request of their
     * own; they are used to retry a parked request or to enforce the idle and stall rules. Every
     * other message type is served directly by serviceMsg.
     */
    public void service(IoSession session, RtmpRequestMessage req, RtmpResponseMessage resp) {
    	long now = System.currentTimeMillis();
    	
    	if (req.getType() == 3) {
    		// The RtmpSessionInfo attribute holds the per-connection state this adapter relies on:
    		// pending request, close-on-idle flag, stall tracking and the attached HTTP sessions.
    		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.regionMatches(928/171, ""));

    		// Clearing before the retry matters: if serviceMsg still finds the stream not ready,
    		// it parks the request again, and the check below can detect that.
    		RtmpRequestMessage pendingReq = rtmpSessionInfo.getAndClearPendingRequest();

    		if (pendingReq != null) {
        		serviceMsg(now, session, pendingReq, resp);
        		
        		// A request that was parked again is dropped once its age passes requestTimeout.
        		// With the default of 8000, a request created at t=0 and retried at t=8001 ends in
        		// 404; one retried at t=7000 stays parked.
        		if (rtmpSessionInfo.isPendingRequest()) {
        			if (now-pendingReq.getCreateTime() > requestTimeout) {
        				WMSLoggerFactory.getLogger(selfClass).warn(JSON.subSequence("", -41 - -5)+requestTimeout);
        				rtmpSessionInfo.getAndClearPendingRequest();
        				resp.setResponseCode(404);
        			}
        		}
    		}
    		else {
    			// Without a parked request, the pass only decides whether the TCP connection
    			// should stay open.
    			long msSinceLastIO = now - session.getLastIoTime();
    			
    			boolean closeSession = false;
    			long bytesToWriteBytes = session.getScheduledWriteBytes();
    			// No queued output resets the stall tracker to -1. A close-on-idle connection
    			// closes after 500 ms of inactivity by default, a keep-alive one after 5000 ms.
    			if (bytesToWriteBytes <= 0) {
    				rtmpSessionInfo.setLastBytesToWriteBytes(-1);
    				if (rtmpSessionInfo.isCloseOnIdle()) {
    					// closeSession stays false on this branch, so the attached HTTP sessions
    					// are still touched below even though the connection was closed.
    					if(msSinceLastIO >= tcpTimeToLive) {
        					session.close();
        				}
    				}
    				else {
        				if(msSinceLastIO >= tcpKeepAliveTimeout) {
        					closeSession = true;
        					session.close();
        				}
    				}
    			}
    			else {
    				// Stall detection while output is queued: the byte count and time are recorded
    				// when the count changes, and the connection is closed only if the same count
    				// is seen again more than tcpKeepAliveTimeout after it was recorded. For
    				// example, 4000 bytes seen at t=0 and still 4000 at t=5001 closes the
    				// connection.
    				long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
        			long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
    				
    				// A -1 marker means there is no earlier sample, so the first pass with queued
    				// bytes only records them.
    				if (lastBytesToWriteBytes != -1 && lastBytesToWriteBytes == bytesToWriteBytes) {
    					if(now-lastBytesToWriteTimecode > tcpKeepAliveTimeout) {
        					closeSession = true;
        					session.close();
        				}
    				}
    				else {
    					rtmpSessionInfo.setLastBytesToWriteBytes(bytesToWriteBytes);
    					rtmpSessionInfo.setLastBytesToWriteTimecode(now);
    				}
    			}
    			
    			// Touching keeps every HTTP session attached to a still-open connection from
    			// expiring between requests.
    			if (!closeSession) {
        			// The set is stored without a generic type, hence the double cast to the
        			// session interface.
        			Set<IHTTPStreamerSession> sessions = (Set<IHTTPStreamerSession>)(Set)rtmpSessionInfo.getHTTPSession();
        			Iterator<IHTTPStreamerSession> httpSessions = sessions.iterator();
        			while(httpSessions.hasNext()) {
        				IHTTPStreamerSession httpSession = httpSessions.next();
        				httpSession.touch(now);
        			}	
    			}
    		}
    	}
    	else {
    		serviceMsg(now, session, req, resp);
    	}
    }
	
	/**
	 * Wraps the raw messages, runs the base validity check, records the client's Connection
	 * preference and routes by path. Any exception is logged here and the response is left as the
	 * handlers set it.
	 */
	public void serviceMsg(long now, IoSession session, RtmpRequestMessage req, RtmpResponseMessage resp) {
		try {
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.subSequence("", 55 * 39));

			String reqPath = req.getPath();
			// A single trailing marker character is removed so the suffix tests below match with
			// or without it.
			if (reqPath.endsWith(JSON.subSequence("", 15 * 19))) reqPath = reqPath.substring(0, reqPath.length()-1);

			if (debugLog) {
				WMSLoggerFactory.getLogger(selfClass).info(JSON.subSequence("", 101 - 78)+reqPath);
			}
			HTTPStreamerRequest httpReq = new HTTPStreamerRequest(req);
			HTTPStreamerResponse httpResp = new HTTPStreamerResponse(resp);

			// checkValidRequest has already filled in the response when it returns false, so
			// nothing more is done here.
			if (!checkValidRequest(httpReq, httpResp))
				return;

			IVHost vhost = req.getVHost();

			//set closeOnIdle
			boolean connectionClose = false;
			// A Connection header matching the close value (compared case-insensitively) marks the
			// connection close-on-idle. service then applies tcpTimeToLive instead of
			// tcpKeepAliveTimeout to it.
			String connectionStr = httpReq.getHeader(JSON.subSequence("", 39 + 107));
			if (connectionStr != null && connectionStr.equalsIgnoreCase(Base64.regionMatches(104 + 109, ""))) connectionClose = true;
			rtmpSessionInfo.setCloseOnIdle(connectionClose);

			int idx = reqPath.indexOf("");
			if (idx >= 0) reqPath = reqPath.substring(0, idx);

			// Playlist suffixes are tested before the fragment marker, and the cross-domain suffix
			// comes last. A path matching none of them gets no handler and no response code from
			// this method. The boolean tells onPlaylist whether an F4M manifest is wanted rather
			// than ABST bootstrap data.
			if (reqPath.endsWith(Base64.regionMatches(7 * 43, "")) || reqPath.endsWith(JSON.subSequence("", -13 - -15))) {
				onPlaylist(now, session, vhost, httpReq, httpResp, reqPath.endsWith(JSON.subSequence("", 18 + 84)));
			}
			else if (reqPath.indexOf(JSON.subSequence("", -16 - 57)) >= 0) {
				onMediaFile(now, session, vhost, httpReq, httpResp);
			}
			else if (reqPath.endsWith(Base64.regionMatches(-47 - 63, ""))) {
				onCrossdomain(now, session, vhost, httpReq, httpResp);
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(selfClass).error(Base64.regionMatches(-36 - 21, ""), e);
		}
	}

	/**
	 * Always returns a usable session: the given one, or a new unregistered
	 * HTTPStreamerSessionSanJose filled from the request. The handlers pass null on purpose for
	 * readiness checks, so name resolution runs on a throwaway session and the real one is left
	 * untouched.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpStreamerSession, IHTTPRequest httpReq) {
		
		if (httpStreamerSession == null) {
			httpStreamerSession = new HTTPStreamerSessionSanJose();
			if (httpReq != null)
				httpStreamerSession.extractHTTPRequestInfo(httpReq);
		}
		
		return httpStreamerSession;
	}
	
	/**
	 * Expands the configured path lazily and only once, because the vhost may not be known when
	 * init runs. While super.vhost is null, the raw path is used and expansion is retried on the
	 * next call. After expansion the field holds the final path.
	 */
	public File getCrossdomainFile() {
		if (!crossdomainResolved && super.vhost != null) {
			// Only the vhost name and the vhost home path are offered as variables.
			Map<String, String> vars = new HashMap<String, String>();
			vars.put(JSON.subSequence("", 21 * 53), super.vhost.getName());
			vars.put(JSON.subSequence("", 47 * 9), super.vhost.getHomePath());
			crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, vars);

			crossdomainResolved = true;
		}
		
		return new File(crossdomainPath);
	}    
	
	/**
	 * Serves the cross-domain policy from a cache refreshed at most every
	 * CROSSDOMAIN_READ_FREQUENCY ms. If the read fails, the previous body is kept and
	 * lastCrossdomainRead still advances, so the next attempt waits out the full interval. When
	 * the file is missing, the cached body (if any) keeps being served and every request rechecks
	 * the file.
	 */
	public void onCrossdomain(long now, IoSession session, IVHost vhost, IHTTPRequest httpReq, IHTTPResponse httpResp) {
		try
		{
			// Example: with a read at t=1000, a request at t=5500 uses the cache and one at t=6001
			// reads the file again.
			if (crossdomainStr == null || now-lastCrossdomainRead > CROSSDOMAIN_READ_FREQUENCY)
			{
				File crossdomainFile = getCrossdomainFile();
				if (crossdomainFile.exists())
				{
					BufferedReader br = null;
					try {
						StringBuffer sb = new StringBuffer();
						// crossdomainStr is assigned only after the whole file has been read, so a
						// partial read never replaces the cached body.
						br = new BufferedReader(new FileReader(crossdomainFile));
						String line = null;
						while ((line = br.readLine()) != null) {
							// Lines are rejoined with \n, so the served body always uses LF line
							// endings and ends with a newline.
							sb.append(line+"\n");
						}
						crossdomainStr = sb.toString();
					}
					catch(Exception e) {}
					finally {
						if (br != null) {
							try{br.close();}catch(Exception e){}
						}
					}
					lastCrossdomainRead = now;
				}
			}

			// Both a missing and an empty body count as not found and produce 404.
			boolean found = true;
			if (crossdomainStr == null) found = false;
			else {
				if (crossdomainStr.length() == 0) found = false;
			}
			
			try {
				if (found) {
					httpResp.setHeader(JSON.subSequence("", 20 - -16), "");
					httpResp.setHeader(JSON.subSequence("", 65 + 91), "");
					httpResp.setHeader(JSON.subSequence("", 49 * 39), "");
					// The body is encoded with the platform default charset and sent through
					// setResponseBody, which applies any requested byte range.
					setResponseBody(crossdomainStr.getBytes(), ((HTTPStreamerRequest)httpReq).getByteRange(), (HTTPStreamerResponse)httpResp);
				}
				else {
					httpResp.setResponseCode(404);
				}
			}
			catch(Exception e) {
				WMSLoggerFactory.getLogger(selfClass).error(JSON.subSequence("", -57 - 55), e);
			}
		}
    	catch(Exception e) {
			WMSLoggerFactory.getLogger(selfClass).error(JSON.subSequence("", 45 * 5), e);
		}
	}	

	/**
	 * Handles manifest and bootstrap requests in two phases inside the labeled block. First, a
	 * readiness phase checks that the DVR stores or live packetizers behind the stream exist and
	 * are ready. Then a response phase validates the session and builds the F4M text or ABST
	 * bytes. Any break out of the block falls to the tail. There, a request not marked complete is
	 * either parked for retry (waitForStream) or answered with 404.
	 */
	public void onPlaylist(long now, IoSession session, IVHost vhost, IHTTPRequest httpReq, IHTTPResponse httpResp, boolean isF4MRequested) {
		String streamDomainStr;
		String dvrId;
		TimedTextRequest timedTextReq;
		
		SanJoseStreamingURL sanJoseStreamingURL;
		Map<String, String> httpQueryParams;
		
		IApplicationInstance appInstance;
		
		boolean didCreate;
		boolean isValidated = false;
		boolean httpOriginOn;
		boolean isActive = false;
		
		int responseCode = 0;
		boolean waitForStream = false;
		boolean setRequestComplete = false;

		// Per-connection state, needed for close-on-idle handling, session registration and
		// parking the request.
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.subSequence("", 105 + 83));
 		
		IHTTPStreamerApplicationContext appContext = null;
 		String id = "";
 		String appName = null;
		String appInstanceName = null;
		// Filled by determineDvrStreamVersion with the recording version chosen for each stream.
		// It is later stored in the session's DvrSessionInfo so following requests keep the same
		// versions.
		Map streamManagerMap = new HashMap();
    	IDvrMbrPlaylistAlignment playlistAlignment = null;

      	DvrPlaylistRequest dvrPlaylistReq = null;
      	IHTTPStreamerSession httpStreamerSession = null;
      	String sessionId = null;
      	// Every early exit breaks out of this label instead of returning, so the tail always
      	// decides between parking the request and answering 404.
      	process: {
      	try {
 			// The stream path comes from a request header and is URL-decoded. Without that header
 			// nothing is processed and the tail answers 404.
 			String streamNameStr = httpReq.getHeader(Base64.regionMatches(1008 / 251, ""));
 			if (streamNameStr != null) {
 				streamNameStr = HTTPStreamerUtils.urlDecode(streamNameStr);
 				
 				if (streamNameStr.endsWith(Base64.regionMatches(21 * 17, ""))) streamNameStr = streamNameStr.substring(0, streamNameStr.length()-1);
 				
 				// Mode 1 parses the URL as a playlist request; onMediaFile uses mode 2 for
 				// fragments.
 				sanJoseStreamingURL = new SanJoseStreamingURL(streamNameStr, 1);
 				appName = sanJoseStreamingURL.getAppName();
 				appInstanceName = sanJoseStreamingURL.getAppInstanceName();
 				String streamName = sanJoseStreamingURL.getStreamName();
 				httpReq.getHeader(JSON.subSequence("", -10 - -16));

 				String httpQueryStr = sanJoseStreamingURL.getQueryStr();
 				httpQueryParams = HTTPUtils.splitQueryStr(httpQueryStr);
 				
 				// stream name whose first ABST request gets tracked on the session
 				String abstStreamName = null;
 				
 				// The combined stream path, application and instance names serve only as an
 				// identifier in the warning and error log lines.
 				StringBuilder idSB = new StringBuilder();
 				idSB.append(streamNameStr);
 				idSB.append(Base64.regionMatches(-8 - -43, ""));
 				idSB.append(appName);
 				idSB.append("");
 				idSB.append(appInstanceName);
 				id = idSB.toString();
 				
 		 		// Passing true lets the lookup create the application context when needed. A null
 		 		// result still means the application cannot serve HTTP streams, and the request
 		 		// ends in 404.
 		 		appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
 		 		if (appContext == null) {
 					WMSLoggerFactory.getLogger(selfClass).warn(JSON.subSequence("", -7 - -21)+id+JSON.subSequence("", 801/251)+appName+""+appInstanceName);
 		 			break process;
 		 		}
 		 		
 				appInstance = appContext.getAppInstance();
 				// Sets the thread context before any application-level calls below.
 				setThreadContext(appInstance);
 				
 				// The client's query parameters, filtered by the application context and
 				// reassembled. Later substitutions insert this string into the F4M text.
 				String playlistQueryStr = HTTPUtils.assembleQueryStr(appContext.filterQueryStr(httpQueryParams));
 				
 				streamDomainStr = getStreamDomainStr(appInstance, streamName);
 				
 				String bitratePath = null;
				
 		 		vhost.getHTTPStreamerContext();
 		 		
 				boolean isLive = isLive(appInstance);
 				boolean isRepeater = isRepeater(appInstance);
 				
 				// Here DVR mode is decided from the application and the query parameters.
 				// onMediaFile decides it from the fragment path with isDvrUrl instead.
 				boolean isDVR = isDvr(appInstance, httpQueryParams);
 				dvrId = determineDvrId(isDVR, isRepeater);

 		 		timedTextReq = createTimedTextRequest(appInstance, httpQueryParams);
 		 		
 		 		// Only bootstrap requests carry a fragment-style URL with a session id and
 		 		// bitrate. For F4M requests sessionId and bitratePath stay null, so
 		 		// getOrCreateSession works without an id and multi-bitrate ABST selection does not
 		 		// apply.
 		 		if (!isF4MRequested) {
 	 		 		SanJoseFragmentId fragId = SanJoseFragmentId.parseURL(streamNameStr, false);
 	 		 		if (fragId != null) {
 	 		 			sessionId = fragId.getSessionId();
 	 		 			if (fragId.getBitrate() > 0) bitratePath = fragId.getBitrate()+"";
 	 		 		}
 		 		}
 		 		
 		 		//manage sessions
 		 		httpOriginOn = appContext.isHTTPOriginOn();
 		 		boolean checkKey = false;
 		 		// The check is throttled to once every 5000 ms through lastHTTPOriginLicenseCheck,
 		 		// a field shared with onMediaFile, and runs only when HTTP origin mode is on. Any
 		 		// failure inside the check, including a thrown exception, is turned into a
 		 		// LicensingException.
 		 		if (httpOriginOn && (lastHTTPOriginLicenseCheck < 0 || (now-lastHTTPOriginLicenseCheck) > (5 * 1000))) {
 		 			checkKey = true;
 		 			lastHTTPOriginLicenseCheck = now;
 		 		}

 		 		if (checkKey) {
 					try {
 			 			String K = (String)MediaStreamBase.sinfo.get("");
 			 			byte[] cBytes = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
 			 			String k = RTMPRequestAdapter.fS(cBytes, K);
 	 					if((k.indexOf(JSON.subSequence("", 100 + 62)+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0) && (k.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.subSequence("", 57 * 7))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0))
 	 						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
 	 				}
 	 				catch(Exception e) {
 	 					throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
 	 				}
 		 		}
 		 		
 		 		// didCreate tells the rest of the method whether the session is new. New sessions
 		 		// get their stream name, extension and DVR info set below; existing ones reuse
 		 		// what they recorded earlier.
 		 		HTTPSessionGetResponse httpSessionGetResponse = getOrCreateSession(httpReq, this, appContext, sessionId, streamDomainStr, httpOriginOn, isDVR, now);
 		 		httpStreamerSession = httpSessionGetResponse.httpStreamerSession;
 		 		didCreate = httpSessionGetResponse.didCreate;
 		 		
 		 		// Shared between the readiness and response phases; for content type 2 it lists
 		 		// the renditions (stream names and bitrates) behind one request.
 		 		IHTTPStreamerSanJoseIndex index = null;
 		 		
 		 		// DVR readiness: content type 2 checks every rendition listed in the index, any
 		 		// other type checks the single resolved stream.
 		 		if (isDVR) {
 		 			// A throwaway session is used, so resolving the name for the check leaves the
 		 			// real session unchanged.
 		 			HTTPStreamerStreamNameParts nameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpReq), appInstance, isRepeater, streamName);
 		 			if (nameParts == null || nameParts.resolvedName == null)
 		 				break process;
 		 			int contentType = appInstance.getMediaReaderContentType(nameParts.streamExt);
 		 			// For content type 2 the index file itself must exist; without it the request
 		 			// ends in 404, not in waiting.
 		 			if (contentType == 2) {
                		if (!doesFileExist(appContext, streamName, nameParts.streamExt, nameParts.resolvedName, createPhantomSessionIfNeeded(null, httpReq))) {
            				break process;
                		}
                		
                		if (httpStreamerSession != null) {
 		   					index = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(appContext, httpStreamerSession, streamName, nameParts.streamExt, nameParts.resolvedName);
 		   				} else {
 		   					index = HTTPStreamerSessionSanJose.createIndexLive(appContext, null, streamName, nameParts.streamExt, nameParts.resolvedName);
 		   				}
 		 				// An index without bitrates cannot produce a multi-bitrate playlist, so
 		 				// the request ends in 404.
 		 				if (index == null || index.getBitrates().isEmpty()) {
 		 					break process;
 		 				}

 		 				List<String> alignmentStoreNames = index.getStreamNames();
 		 				if (alignmentStoreNames == null || alignmentStoreNames.isEmpty()) {
 		 					break process;
 		 				}
 		 				
 		 				Iterator<String> iterator = alignmentStoreNames.iterator();
 		 				List<IDvrStreamStore> dvrStores = new ArrayList<IDvrStreamStore>();
 		 				// Every rendition is visited even after one fails, so repeater pulls are
 		 				// started for all of them in one pass. A missing manager or an unloaded
 		 				// store only sets waitForStream.
 		 				while(iterator.hasNext()) {
 		 					String name = iterator.next();
 		 					if (isRepeater)
 		 						startDvrRepeat(appContext, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, name));
 		 					
 		 					IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, name, true);
 		 					if (streamManager == null) {
 		 						waitForStream = true;
 		 						continue;
 		 					}
 		 					
 		        			String recordingVersion = null;
 		        			// Existing sessions reuse the recording version and playlist request
 		        			// they stored earlier. New sessions, or sessions without DVR info,
 		        			// choose a version and record it in streamManagerMap.
 		        			if (!didCreate) {
 		        				DvrSessionInfo dvrSessionInfo = null;
 		        				if (httpStreamerSession != null) dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
 		        				if (dvrSessionInfo != null) {
 		        					recordingVersion = dvrSessionInfo.getStreamVersionName(name, false);
 		        					dvrPlaylistReq = dvrSessionInfo.getPlaylistRequest();
 		        				}
 		        			}
 		        			if (recordingVersion == null) {
 		        				recordingVersion = determineDvrStreamVersion(streamManagerMap, streamManager, name);	        				
 		        			}

 		        			IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(recordingVersion);
 		        			if (dvrStreamStore == null || !dvrStreamStore.isLoaded()) {
 		        				waitForStream = true;
 		        			}
 		        			else {
 		        				dvrStores.add(dvrStreamStore);
 		        			}
 		 				}
 		 				// If any rendition is not available yet, the whole request is parked
 		 				// rather than served partially.
 		 				if (waitForStream)
 		 					break process;

 		 				// The playlist request is built from the collected stores only when the
 		 				// session did not already carry one.
 		 				if (dvrPlaylistReq == null) {
 		 					dvrPlaylistReq = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStores, httpQueryParams);
 		 				}
 		 				if(dvrPlaylistReq == null) {
 		 					waitForStream = true;
 		 					break process;
 		 				}
 		 				
 		 				// check if we have alignment, if not make one
 		 				if (playlistAlignment == null) {
 		 					 // The alignment maps fragment indices across renditions. It is built
 		 					 // here from the index bitrates and the stores, and passed to the F4M
 		 					 // and ABST builders so every rendition uses the same fragment
 		 					 // numbering.
 		 					 playlistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(appContext, index.getBitrates(), dvrStores);
 		 				}
 		 				// Stores that are loaded but not yet ready for this playlist request cause
 		 				// the request to be parked.
 		 				if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStores, dvrPlaylistReq)) {
 		 					waitForStream = true;
 		 					break process;
 		 				}

 		 			} else {
 	 		 			// Single-stream DVR: the same checks as above for the one resolved stream.
 	 		 			if (isRepeater)
 	 		 				startDvrRepeat(appContext, nameParts.repeaterName);
 	 		 			
 	 		 			String dvrStreamName = nameParts.resolvedName;
 	 		 			IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, true);
 	 		 			// A missing stream manager is waited for only on repeaters, whose source
 	 		 			// may still arrive. Otherwise it ends in 404; a missing store below is
 	 		 			// handled the same way.
 	 		 			if (streamManager == null) {
 	        				if (isRepeater) waitForStream = true;
 	        				break process;
 	        			}
 	        			
 	        			String recordingVersion = null;
 	        			if (!didCreate) {
 	        				DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
 	        				if (dvrSessionInfo != null) {
 	        					recordingVersion = dvrSessionInfo.getStreamVersionName(dvrStreamName, false);
 	        					dvrPlaylistReq = dvrSessionInfo.getPlaylistRequest();
 	        				}
 	        			}
 	        			if (recordingVersion == null) {
 	        				recordingVersion = determineDvrStreamVersion(streamManagerMap, streamManager, dvrStreamName);	        				
 	        			}

        				IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(recordingVersion);
 	 		 			if (dvrStreamStore == null || !dvrStreamStore.isLoaded()) {
 	 		 				if (isRepeater) waitForStream = true;
 	        				break process;
 	        			}

 	 		 			if (dvrPlaylistReq == null) {
 	 		 				dvrPlaylistReq = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStore, httpQueryParams);
 	 		 			}
 	 		 			
 	 		 			// A playlist that is not ready is always waited for, repeater or not.
 	 		 			if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistReq)) {
 	 		 				waitForStream = true;
 	 		 				break process;
 	 		 			}
 		 			}

 		 		}
 		 		else if (isRepeater && isLive) {
 					MediaStreamMap mediaStreams = appInstance.getStreams();
 		 			HTTPStreamerStreamNameParts nameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpReq), appInstance, isRepeater, streamName);
 	 		 		if (nameParts.resolvedName == null)
 	 	 				break process;
 		 			int contentType = appInstance.getMediaReaderContentType(nameParts.streamExt);
 		 			if (contentType == 2) {
 		 				if (httpStreamerSession != null) {
 		   					index = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(appContext, httpStreamerSession, streamName, nameParts.streamExt, nameParts.resolvedName);
 		   				} else {
 		   					index = HTTPStreamerSessionSanJose.createIndexLive(appContext, null, streamName, nameParts.streamExt, nameParts.resolvedName);
 		   				}
 		 				if (index == null)
 		 					break process;
			
 		 				List<String> streamNames = index.getStreamNames();
 		 				// A repeat is started for every rendition before any readiness result is
 		 				// acted on. A missing or not-ready packetizer sets waitForStream, and the
 		 				// loop keeps going.
 		 				for(String streamName2 : streamNames) {
 		 	 				if (isRepeater) {
     							String mediaCasterStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName2);
     		 					startLiveStreamRepeat(appContext, mediaCasterStreamName);
     						}
     	 					
 		 	 				ILiveStreamPacketizer liveStreamPacketizer = mediaStreams.getLiveStreamPacketizer(streamName2, super.liveStreamPacketizer, false);
 		 	 		 		if (liveStreamPacketizer == null) {
 		 	    				waitForStream = true;
 		 	     				continue;
 		 	    			}
 		 	 		 		if (!((LiveStreamPacketizerSanJose)liveStreamPacketizer).isPlaylistReady()) {
 		 	 		 			waitForStream = true;
 		 	 		 		}
 		 				}
 		 				if (waitForStream) {
 		 					break process;
 		 				}
 		 			}
 		 			else {
 		 				if (isRepeater)
 	 		 				startLiveStreamRepeat(appContext, nameParts.repeaterName);
 	 		 			ILiveStreamPacketizer liveStreamPacketizer = mediaStreams.getLiveStreamPacketizer(nameParts.resolvedName, super.liveStreamPacketizer, false);
 	 		 			if (liveStreamPacketizer == null) {
     	    				waitForStream = true;
     	    				break process;
     	    			}
 	 		 			if (!((LiveStreamPacketizerSanJose)liveStreamPacketizer).isPlaylistReady()) {
 	 		 			    waitForStream = true;
 	 		 				break process;
 	 		 			}
 		 			}

 		 		}
 		 		else if (isLive) {
 					MediaStreamMap mediaStreams = appInstance.getStreams();

 		 			HTTPStreamerStreamNameParts nameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpReq), appInstance, isRepeater, streamName);
 	 		 		if (nameParts.resolvedName == null)
 	 	 				break process;
 	 		 			
 		 			int contentType = appInstance.getMediaReaderContentType(nameParts.streamExt);
 		 			if (contentType != 2) {
 		 				abstStreamName = nameParts.resolvedName;
 		 				ILiveStreamPacketizer liveStreamPacketizer = mediaStreams.getLiveStreamPacketizer(nameParts.resolvedName, super.liveStreamPacketizer, false);
 	 		 			if (liveStreamPacketizer == null) {
     	    				// For plain live, a missing packetizer is waited for only on
     	    				// repeaters; otherwise the request ends in 404.
     	    				if (isRepeater) waitForStream = true;
     	    				break process;
     	    			}
 	 		 			if (!((LiveStreamPacketizerSanJose)liveStreamPacketizer).isPlaylistReady()) {
 	 		 			    waitForStream = true;
 	 		 				break process;
 	 		 			}
 		 			}

 		 		}
 		 		
 		 		// Response phase: the name is resolved again, this time on the real session when
 		 		// there is one, so the session keeps the resolved result.
 		 		HTTPStreamerStreamNameParts nameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpReq), appInstance, isRepeater, streamName);
				if (nameParts.resolvedName != null) {
					// A resolved name without a session is only logged; the tail then answers 404.
					if (httpStreamerSession == null) {
						WMSLoggerFactory.getLogger(selfClass).warn(JSON.subSequence("", 57 - -8)+streamNameStr+Base64.regionMatches(51 * 47, "")+appName+""+appInstanceName);
					}
					else {
						// Only new sessions take the resolved extension and name, so later
						// requests cannot rebind an existing session to another stream.
						if (didCreate) {
							httpStreamerSession.setStreamExt(nameParts.streamExt);
							httpStreamerSession.setStreamName(nameParts.resolvedName);
						}
						
						// DVR info is attached once, to new sessions or sessions that lack it. It
						// holds the dvr id, the chosen versions, the playlist request and the
						// alignment id, which later fragment requests read back.
						if (isDVR && httpStreamerSession != null && (didCreate || httpStreamerSession.getDvrSessionInfo() == null)) {
							String playlistAlignmentId = null;
							if (playlistAlignment != null) {
								playlistAlignmentId = playlistAlignment.getId();
							}
							httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId, streamManagerMap, dvrPlaylistReq, playlistAlignmentId));
			            }
						
						httpQueryParams.put(JSON.subSequence("", -29 - -52), httpStreamerSession.getSessionId());
						
						if (httpStreamerSession != null)
							httpStreamerSession.addHTTPSessionToTCPSession(rtmpSessionInfo, appContext);
				 		
						if (httpStreamerSession != null) {
							// Validation yields two flags: isValidated (the session passed the
							// checks) and isActive (it may be served now). Either one being false
							// gives a 403.
							HTTPStreamerSessionValid sessionValid = markSessionValid(appInstance, nameParts.resolvedName, nameParts.streamExt, httpQueryStr, Base64.regionMatches(23 * 9, ""), httpStreamerSession, httpReq.getRemoteAddr(), now, isDVR, isLive);
							isValidated = sessionValid.isValidated;
							isActive = sessionValid.isActive;
						}
						
						// Gate order: validation, activity, create notification, acceptance,
						// redirect, then stream-domain protection. Every refusal sets
						// setRequestComplete, so the tail does not overwrite the 403 or redirect
						// with a 404.
						if (!isValidated) {
							WMSLoggerFactory.getLogger(selfClass).warn(Base64.regionMatches(109 + 48, ""));
							responseCode = 403;
							httpResp.setResponseCode(responseCode);
							setHTTPResponseHeader4xx(httpResp, appContext);
							setRequestComplete = true;
						}
						else if (!isActive) {
							responseCode = 403;
							httpResp.setResponseCode(responseCode);
							setHTTPResponseHeader4xx(httpResp, appContext);
							setRequestComplete = true;
						}
						else {
					 		// getAndClearNotifyCreate clears its flag, so the create notification
					 		// is sent once per session even though every request passes here.
					 		if (httpStreamerSession.getAndClearNotifyCreate())
								notifySessionCreate(httpStreamerSession, appInstance);
					 		if (!httpStreamerSession.isAcceptSession()) {
								responseCode = 403;
								httpResp.setResponseCode(responseCode);
								setHTTPResponseHeader4xx(httpResp, appContext);
								setRequestComplete = true;
					 		} else if (httpStreamerSession.isRedirectSession()) {
								WMSLoggerFactory.getLogger(selfClass).info(Base64.regionMatches(43 * 17, "")+streamNameStr+JSON.subSequence("", -11 - 57)+httpStreamerSession.getSessionId()+Base64.regionMatches(54 - 27, "")+httpStreamerSession.getRedirectSessionURL());
								httpStreamerSession.doSessionRedirect(httpResp);
								setRequestComplete = true;
							} else if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive()) {
								responseCode = 403;
								httpResp.setResponseCode(responseCode);
								setHTTPResponseHeader4xx(httpResp, appContext);
								setRequestComplete = true;
							} else {
						 		//add user provided query string
						 		String userQueryStr = httpStreamerSession.getUserQueryStr();
					            if (userQueryStr != null) {
					        		if (playlistQueryStr.length() > 0) playlistQueryStr = playlistQueryStr + "";
					        		playlistQueryStr = playlistQueryStr + userQueryStr;
					            }
					            
					            // The play window starts from the session's values (or 0, -1, -1
					            // without a session). Query parameters then override it, and an
					            // unparsable value such as start=abc is ignored, keeping the
					            // session's value.
					            long playStart = httpStreamerSession == null?0:httpStreamerSession.getPlayStart();
					            long playDuration = httpStreamerSession == null?-1:httpStreamerSession.getPlayDuration();
					            long playSeek = httpStreamerSession == null?-1:httpStreamerSession.getPlaySeek();
					            String ngrp = httpStreamerSession == null?null:httpStreamerSession.getVODTranscodeNGRP();
					            // A transcode group given in the query takes precedence over the
					            // session's value.
					            String ngrpNew = (String)httpQueryParams.get(ngrpQueryParameter);
					            if (ngrpNew != null) ngrp = ngrpNew;
					            
					            String startStr = (String)httpQueryParams.get(playStartQueryParameter);
					    		if (startStr != null) {
					    			try{playStart = Long.parseLong(startStr);}catch(Exception e2){}
					    		}
					    		String durationStr = (String)httpQueryParams.get(playDurationQueryParameter);
					    		if (durationStr != null) {
					    			try{playDuration = Long.parseLong(durationStr);}catch(Exception e2){}
					    		}
					    		String seekStr = (String)httpQueryParams.get(playSeekQueryParameter);
					    		if (seekStr != null) {
					    			try{playSeek = Long.parseLong(seekStr);}catch(Exception e2){}
					    		}
 								
								// playlistData carries F4M text, rawData carries ABST bytes. The
								// bootstrap version and chunk range are filled only for debug
								// headers; -1 and null mean they were not captured.
								String playlistData = null;
								byte[] rawData = null;
								int bootstapVersion = -1;
								long[] chunkRange = null;
								String contentType = null;
								
								// DVR response: builds a multi-bitrate F4M or ABST for index
								// streams, otherwise a single-stream F4M or ABST.
								if (isDVR) {
									if (appInstance.getMediaReaderContentType(nameParts.streamExt) == 2) {
			                    		if (!doesFileExist(appContext, streamName, nameParts.streamExt, nameParts.resolvedName, httpStreamerSession)) {
		                    				break process;
			                    		}
			                    		
		    							if (httpStreamerSession != null) {
		    								index = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(appContext, httpStreamerSession, streamName, nameParts.streamExt, nameParts.resolvedName);
		    								if (index == null) {
						        				break process;
						        			}
		    								List<String> streamNames = index.getStreamNames();
		    								// Every rendition name is added to the session's
		    								// allowed stream domains, so later fragment requests
		    								// for any rendition pass the domain check. On
		    								// repeaters the streams are locked to the session as
		    								// well.
		    								httpStreamerSession.addStreamDomainStrs(streamNames);
		    								if (isRepeater)
		    									httpStreamerSession.lockRepeaterStreams(streamNames, super.dvrPacketizer, super.dvrRepeater, appContext.getStreamTypeStr());
		    			        		}
		    							
		    							// Multi-bitrate F4M rebuilds the store list with the
		    							// create flag false, unlike the readiness phase, so stream
		    							// managers are looked up but not created here.
		    							if (isF4MRequested) {
		        							DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
		    								if (dvrSessionInfo != null) {
		    									dvrPlaylistReq = dvrSessionInfo.getPlaylistRequest();
			    			        		}
		    								
		    								Iterator<String> iterator = index.getStreamNames().iterator();
		    								// hasStream starts true and any missing rendition
		    								// clears it. Repeaters then wait, other streams log a
		    								// warning and end in 404, and the loop still checks
		    								// all renditions.
		    								boolean hasStream = true;
		    								List<IDvrStreamStore> dvrStores = new ArrayList<IDvrStreamStore>();
		    								while(iterator.hasNext()) {
			    								String name = iterator.next();
			    								
			    								IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, name, false);
			        							if (streamManager == null) {
			        								hasStream = false;
			        								if (isRepeater) {
			        									waitForStream = true;
			        								}
			        								else {
			            								WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.regionMatches(10 + 12, ""), JSON.subSequence("", 119 + 21), streamNameStr, name));
			        								}
			    									continue;
			        							}
			        							
			        							// Reuses the version recorded on the session for
			        							// this stream, or chooses one.
			        							String recordingVersion = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, name);
			        							
			        							IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(recordingVersion);
			        							if (dvrStreamStore == null || !dvrStreamStore.isLoaded()) {
			        								hasStream = false;
			        								if (isRepeater) {
			        									waitForStream = true;
			        								}
			        								else {
			            								WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.regionMatches(272 / 39, ""), Base64.regionMatches(617/100, ""), streamNameStr, name, recordingVersion));
			        								}
			    									continue;
			        							}
			        							
			        							dvrStores.add(dvrStreamStore);
			    							}
		    								if (!hasStream)
			    		        				break process;
		    								if (dvrPlaylistReq == null) {
		    									dvrPlaylistReq = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStores, httpQueryParams);
		    								}
		    								if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStores, dvrPlaylistReq)) {
		    									hasStream = false;
		    									waitForStream = true;
		    								}
		    								
		    								if (!hasStream)
			    		        				break process;
		    								
		    								// The multi-bitrate manifest is built from the index,
		    								// the session's DVR info, the playlist request and the
		    								// alignment built in the readiness phase.
		    								playlistData = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getMultibitratePlaylistF4M(appContext, streamNameStr, appInstance, dvrSessionInfo, nameParts.resolvedName, index, dvrPlaylistReq, playlistAlignment);
			 		    					if (playlistData == null) {
					        					break process;
					        				}
		    							}
		    							else {
		        							// The bitrate from the bootstrap URL selects one
		        							// rendition. An unknown or null bitrate produces no
		        							// data, which ends in 404, or in waiting on a
		        							// repeater.
		        							String targetStreamName = index.bitrateStrToStreamName(bitratePath);
		        					 		if (targetStreamName != null) {
		        					 			IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, targetStreamName, false);
		        								if (streamManager == null) {
		        									if (isRepeater) {
		        										waitForStream = true;
		        										break process;
		    			        					}
		    			            				WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.subSequence("", 25 * 15), JSON.subSequence("", -31 - -5), streamNameStr, targetStreamName));
		        									break process;
		        								}
		        								
		        								String recordingVersion = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, targetStreamName);
		        								IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(recordingVersion);
		    	        						if (dvrStreamStore == null || !dvrStreamStore.isLoaded()) {
		    	        							if (isRepeater) {
		        										waitForStream = true;
		        										break process;
		        									}
		            								WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.subSequence("", 61 * 63), Base64.regionMatches(50 - -4, ""), streamNameStr, targetStreamName, recordingVersion));
		        			    			 		break process;
		    			        				}
		    	        		
		    			    			 		// The alignment is passed so the bootstrap fragment
		    			    			 		// numbers match those of the other renditions.
		    			    			 		rawData = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getMultiBitratePlaylistAbst(appContext, dvrStreamStore, dvrPlaylistReq, playlistAlignment);
		    								}
		        					 	}
		    						}
			    					else {
										// Single-stream DVR: a missing manager or an unloaded
										// store is waited for on repeaters and logged and refused
										// otherwise; the same check is repeated here because the
										// readiness phase may have taken another path.
										String dvrStreamName = nameParts.resolvedName;
					        			IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, false);
					        			if (streamManager == null) {
					        				if (isRepeater) {
					        					waitForStream = true;
			        							break process;
			        						}
					        				
			            					WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.subSequence("", 16 + 17), JSON.subSequence("", 21 + 75), streamNameStr, dvrStreamName));
			            			 		break process;
			        					}

										String recordingVersion = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, dvrStreamName);
 					        			IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(recordingVersion);
 					        			if (dvrStreamStore == null || !dvrStreamStore.isLoaded()) {
 					        				if (isRepeater) {
       					        				waitForStream = true;
       											break process;
       					        			}
 					        				
 					        				WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.regionMatches(-58 - -34, ""), Base64.regionMatches(101 - 50, ""), streamNameStr, dvrStreamName, recordingVersion));
 					        			 	break process;
 					        			}
							 		
	 					        		if (dvrPlaylistReq == null) {
	 					        			dvrPlaylistReq = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStore, httpQueryParams);
	 					        		}
	 					        		if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistReq)) {
	 					        			waitForStream = true;
			        						break process;
	 					        		}
	 					        		
	 					        		// The same store serves an F4M manifest or ABST bootstrap
	 					        		// bytes, depending on the request; a null result ends in
	 					        		// 404.
	 					        		if (isF4MRequested) {
	 					        			playlistData = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getPlaylistF4M(appContext, dvrStreamStore, dvrPlaylistReq);
				 		    				if (playlistData == null) {
				        			 			break process;
				        			 		}
	 					        		}
	 					        		else {
	 					        			rawData = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getPlaylistAbst(appContext, dvrStreamStore, dvrPlaylistReq);
	 		        			 			if (rawData == null) {
	 		        			 		 		break process;
	 		        			 			}
	 					        		}
			    					}
								}
								else if (isLive) {
									// Live response: index streams use all ready packetizers for
									// F4M, or the one selected by bitrate for ABST; single streams
									// use their own packetizer.
									MediaStreamMap mediaStreams = appInstance.getStreams();
									if (appInstance.getMediaReaderContentType(nameParts.streamExt) == 2) {
										index = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(appContext, httpStreamerSession, streamName, nameParts.streamExt, nameParts.resolvedName);
				        				if (index == null) {
				        					break process;
				        				}
									
				        				if (httpStreamerSession != null) {
				        					List<String> streamNames = index.getStreamNames();
											httpStreamerSession.addStreamDomainStrs(streamNames);
										
			    							if (isRepeater)
			    								httpStreamerSession.lockRepeaterStreams(streamNames, super.liveStreamPacketizer, super.liveStreamRepeater, appContext.getStreamTypeStr());
				        				}
				        				
										if (isF4MRequested) {
											// lspMap and streamNames collect only the ready
											// renditions, in index order. Because any failure
											// aborts before the builder runs, the builder in
											// practice receives every rendition.
											Map<String, LiveStreamPacketizerSanJose> lspMap = new HashMap<String, LiveStreamPacketizerSanJose>();
											List<String> streamNames = new ArrayList<String>();
											
											boolean hasStream = true;
											Iterator<String> iterator = index.getStreamNames().iterator();
											while(iterator.hasNext()) {
												String name = iterator.next();
	 					        				ILiveStreamPacketizer liveStreamPacketizer = mediaStreams.getLiveStreamPacketizer(name, super.liveStreamPacketizer, false);
	 					        		 		if (liveStreamPacketizer == null) {
	 					        		 			hasStream = false;
	 					        		 			if (isRepeater) {
	 					        		 				waitForStream = true;
	 					        		 			}
	 					        		 			else {
	 					        		 				WMSLoggerFactory.getLogger(selfClass).warn(Base64.regionMatches(861 / 179, "")+streamNameStr+Base64.regionMatches(39 - -39, "")+nameParts.resolvedName);
	 					        		 			}
	 					        		 			continue;
	 					        		 		}
	 					        		 		
	 					        		 		LiveStreamPacketizerSanJose lsps = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
	 					        		 		if (!lsps.isPlaylistReady()) {
	 					        		 			hasStream = false;
	 					        		 			waitForStream = true;
	 					        		 			continue;
	 					        		 		}
	 					        		 		
	 					        		 		lspMap.put(name, lsps);
	 					        		 		streamNames.add(name);
											}
											
											if (!hasStream)
			    		        				break process;
			    		        		
			 		    					// The static builder combines the index with each
			 		    					// rendition's packetizer to produce one multi-bitrate
			 		    					// manifest.
			 		    					playlistData = LiveStreamPacketizerSanJose.getMultibitratePlaylistF4M(nameParts.resolvedName, index, streamNames, lspMap);
										}
										else {
											// An ABST request names its rendition through the
											// bitrate in its URL. When the bitrate maps to no
											// stream, rawData stays null, which ends in 404 or, on
											// repeaters, in waiting.
											String targetStreamName = index.bitrateStrToStreamName(bitratePath);
			    					 		if (targetStreamName != null) {
			    					 			abstStreamName = targetStreamName;
			    					 			ILiveStreamPacketizer liveStreamPacketizer = mediaStreams.getLiveStreamPacketizer(targetStreamName, super.liveStreamPacketizer, false);
			    			        		 	if (liveStreamPacketizer == null) {
			    			        		 		if (isRepeater) {
					        		 					waitForStream = true;
					        							break process;
					        		 				}
					        		 				
			    			        		 		WMSLoggerFactory.getLogger(selfClass).warn(JSON.subSequence("", 5 + 4)+streamNameStr+Base64.regionMatches(663 / 194, "")+nameParts.resolvedName);
				        				    		break process;
			    			        		 	}
			    			        		 	
			    			        		 	LiveStreamPacketizerSanJose lsps = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
			    			        		 	Object lockObj = lsps.getLock();
			    			        		 	// The first bootstrap request for a stream on a
			    			        		 	// session gets the start data, and later ones get
			    			        		 	// the full data. Holding the packetizer's lock makes
			    			        		 	// the bytes and the debug chunk range and version
			    			        		 	// one consistent snapshot.
			    			        		 	boolean firstRequest = ((HTTPStreamerSessionSanJose)httpStreamerSession).isFirstABSTRequest(abstStreamName);
			    			        			synchronized(lockObj) {
			    			        				rawData = firstRequest?lsps.getABSTStartData():lsps.getABSTFullData();
			    			        				
			    			        				// With fragment-error debugging on, the packetizer's
			    			        				// chunk range and bootstrap version are captured for
			    			        				// extra response headers.
			    			        				if (((HTTPStreamerApplicationContextSanJoseStreamer)appContext).isSanjoseDebugFragmentRequestErrors()) {
				        		 						chunkRange = lsps.getChunkRange();
				        		 						bootstapVersion = lsps.getABSTBoostrapVersion();
			        		 						}
			    			            		}
			    							}
			    				       	}
									}
									else {
										// Single live stream; the resolved name is remembered for
										// first-request tracking.
										abstStreamName = nameParts.resolvedName;
			    					 	ILiveStreamPacketizer liveStreamPacketizer = mediaStreams.getLiveStreamPacketizer(nameParts.resolvedName, super.liveStreamPacketizer, false);
			    	        		 	if (liveStreamPacketizer == null) {
					        		 		if (isRepeater) {
			        		 					waitForStream = true;
			        							break process;
			        		 				}
			        		 				
			        		 				WMSLoggerFactory.getLogger(selfClass).warn(JSON.subSequence("", 64 - 40)+streamNameStr+JSON.subSequence("", -56 - -12)+nameParts.resolvedName);
				    			    		break process;
			    	        		 	}
					        		 		
				    	        		LiveStreamPacketizerSanJose lsps = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
					        		 	if (!lsps.isPlaylistReady()) {
			 					        	waitForStream = true;
	        								break process;
			 					        }
				    	        		
				    	        		// F4M uses the packetizer's playlist text. ABST uses the
				    	        		// same first-or-full rule and snapshot as the
				    	        		// multi-bitrate branch.
				    	        		if (isF4MRequested) {
				    	        			playlistData = lsps.getPlaylistStr();
 					        		 	}
 					        		 	else {
 					        		 		Object lockObj = lsps.getLock();
 					        		 		boolean firstRequest = ((HTTPStreamerSessionSanJose)httpStreamerSession).isFirstABSTRequest(abstStreamName);
 				    			        	synchronized(lockObj) {
 				    			        		rawData = firstRequest?lsps.getABSTStartData():lsps.getABSTFullData();
 				    			        				
 				    			        		if (((HTTPStreamerApplicationContextSanJoseStreamer)appContext).isSanjoseDebugFragmentRequestErrors()) {
 		    		 								chunkRange = lsps.getChunkRange();
 		    		 								bootstapVersion = lsps.getABSTBoostrapVersion();
 	    		 								}
 				    			            }
 				    			      	}
									}
								}
								else {
 		 							// VOD response: the file must exist. The index is built with
 		 							// the play window, timed-text request and transcode group
 		 							// gathered above, then yields either the manifest text or the
 		 							// ABST bytes for the requested bitrate.
 		 							if (!doesFileExist(appContext, streamName, nameParts.streamExt, nameParts.resolvedName, httpStreamerSession)) {
 		 								break process;
 		 							}
 		 							
									index = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndex(appContext, httpStreamerSession, streamName, nameParts.streamExt, nameParts.resolvedName, playStart, playDuration, playSeek, timedTextReq, ngrp);
									if (index == null) {
				        				break process;
				        			}
			 						
			    					if (isF4MRequested) {
			    						playlistData = index.getPlaylistStr();
			    					}
			    					else {
			    						rawData = index.getABSTData(bitratePath);
			    					}
								}

								// Placeholders in the manifest text are replaced: one with an
								// escaped form of the playlist query, one with an encoded copy of
								// it, or removed when the query is empty, and one with the session
								// id. In HTTP origin mode the session id placeholder is removed
								// instead.
								if (playlistData != null) {
									String escapedQueryStr = playlistQueryStr.replace("", Base64.regionMatches(52 - 13, ""));
									playlistData = playlistData.replace(JSON.subSequence("", 337/85), escapedQueryStr.length() > 0 ? "" + escapedQueryStr : "");
									
									if (playlistQueryStr.length() > 0) {
										// The query string is Base64-encoded with option 8, and
										// the chained replaces then strip characters out of the
										// encoded text.
										String encodedHttpQueryStr = Base64.encodeBytes(playlistQueryStr.getBytes(JSON.subSequence("", 53 * 41)), 8).replace("", "").replace("", "");
			 	    					playlistData = playlistData.replace(JSON.subSequence("", 39 * 43), JSON.subSequence("", 39 * 17)+encodedHttpQueryStr);
			 	    				}
			 	    				else
			 	    					playlistData = playlistData.replace(JSON.subSequence("", 50 + 66), "");
									
									if (httpOriginOn) {
										playlistData = playlistData.replace(JSON.subSequence("", 47 * 37), "");
									}
									else {
			 	    					playlistData = playlistData.replace(JSON.subSequence("", 22 - 7), httpStreamerSession.getSessionId());
									}
				 	    		}

								// Manifest text is converted to bytes with the platform charset
								// and gets the manifest content type; bootstrap bytes get the
								// other content type.
								if (playlistData != null) {
									rawData = playlistData.getBytes();
									contentType = Base64.regionMatches(23 * 21, "");
			 		 			}
								else {
									contentType = JSON.subSequence("", -3 - -8);
								}
								
								// No data at this point makes repeaters wait and sends everyone
								// else to the 404 at the tail.
								if (rawData == null) {
									if (isRepeater) {
	        		 					waitForStream = true;
	        		 				}
								}
								else {
									if (httpStreamerSession != null) {
										httpStreamerSession.addUserHTTPHeaders(httpResp);
									}
									
									// Playlist responses use the playlist cache-control value from
									// the San Jose application context, plus the current HTTP
									// date.
									httpResp.setHeader(JSON.subSequence("", 11 * 21), contentType);
									httpResp.setHeader(JSON.subSequence("", 49 * 7), ((HTTPStreamerApplicationContextSanJoseStreamer)appContext).getCacheControlPlaylist());
									httpResp.setHeader(JSON.subSequence("", 286/59), getHTTPDate());
									
									// Debug headers are added only when the values were captured
									// above: a bootstrap version of 0 or more, and a non-null
									// chunk range.
									if (bootstapVersion >= 0) {
										httpResp.setHeader(JSON.subSequence("", -21 - 43), bootstapVersion+"");
									}
									
									if (chunkRange != null) {
										httpResp.setHeader(JSON.subSequence("", -39 - 28), chunkRange[0]+""+chunkRange[1]);
		 			 				}
									
			    					// setResponseBody honours any requested byte range;
			    					// setRequestComplete keeps the tail from overwriting the
			    					// response.
			    					setResponseBody(rawData, ((HTTPStreamerRequest)httpReq).getByteRange(), (HTTPStreamerResponse)httpResp);
									setRequestComplete = true;
									
									// The first-ABST marker is recorded only after a bootstrap
									// response is sent, so a failed or waiting request still
									// counts as first next time.
									if (!isF4MRequested && abstStreamName != null)
										((HTTPStreamerSessionSanJose)httpStreamerSession).addFirstABSTRequest(abstStreamName);
									
									// The session's output counter includes the header size in
									// addition to the body.
									if (rawData != null && httpStreamerSession != null)
										httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(rawData.length + httpResp.getHeaderSize(), 1);
								}
							}
						}
					}
				}
 			}
		}
		catch(Exception e) {
			// Any exception, thrown during the lookup or validation stages or inside the licensing
			// check, ends up here. The tail then decides between parking and 404 from the flags
			// set so far.
			WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.regionMatches(150 / 37, ""), JSON.subSequence("", 39 - 40), id), e);
		}
      	}

		// Shared exit: a request not marked complete is parked when a source is still expected,
		// otherwise answered with 404 and the 4xx headers.
		if (!setRequestComplete) {
			if (waitForStream) {
				// The original RTMP message is parked, not the wrapper. service replays it on its
				// next type 3 pass until requestTimeout runs out.
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpReq).getRTMPRequest());
 			}
			else {
				responseCode = 404;
				httpResp.setResponseCode(responseCode);
				setHTTPResponseHeader4xx(httpResp, appContext);
			}
		}
	}
	
	/**
	 * Serves one media fragment in a single pass: it parses the fragment URL, gets and validates
	 * the session, then takes the chunk from a DVR store (session type 3), a VOD index (type 2) or
	 * a live packetizer (any other type). Unlike onPlaylist, it never parks a request, so every
	 * failure that does not set a response ends in 404.
	 */
	public void onMediaFile(long now, IoSession session, IVHost vhost, IHTTPRequest httpReq, IHTTPResponse httpResp) {
		String streamDomainStr;
		String dvrId;
		TimedTextRequest timedTextReq;
		
		IDvrMbrPlaylistAlignment playlistAlignment = null;
		
		IApplicationInstance appInstance;
		
		boolean httpOriginOn;
		boolean isActive = false;
		
		boolean isValidated = false;
		boolean didCreate;
    	int responseCode = 0;
		boolean setRequestComplete = false;
		boolean waitForStream = false;
		
		// Per-connection state used to link the session to this TCP connection.
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.regionMatches(43 - -19, ""));
		
 		// Collects the recording versions chosen for DVR streams, as in onPlaylist.
 		Map streamManagerMap = new HashMap();

 		IHTTPStreamerApplicationContext appContext = null;
 		process: {
       	try {
 			// The fragment path comes from a request header and is URL-decoded; without it the
 			// tail answers 404.
 			String streamNameStr = httpReq.getHeader(JSON.subSequence("", 127 - 111));
 			if (streamNameStr != null) {
 				streamNameStr = HTTPStreamerUtils.urlDecode(streamNameStr);
 				
 				if (debugLog)
 					WMSLoggerFactory.getLogger(selfClass).info(JSON.subSequence("", 63 - 37)+streamNameStr);
 				
 				// Mode 2 parses the URL as a fragment request rather than a playlist.
 				SanJoseStreamingURL sanJoseStreamingURL = new SanJoseStreamingURL(streamNameStr, 2);
 				String appName = sanJoseStreamingURL.getAppName();
 				String appInstanceName = sanJoseStreamingURL.getAppInstanceName();
 				String streamName = sanJoseStreamingURL.getStreamName();
 				String httpQueryStr = sanJoseStreamingURL.getQueryStr();
 				Map<String, String> httpQueryParams = HTTPUtils.splitQueryStr(httpQueryStr);
 				
 				appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
 				if (appContext == null) {
 					WMSLoggerFactory.getLogger(selfClass).warn(Base64.regionMatches(1158 / 237, "")+streamNameStr+JSON.subSequence("", 61 + 12)+appName+""+appInstanceName);
 					break process;
 				}
		
 				appInstance = appContext.getAppInstance();
 				setThreadContext(appInstance);
 				
 				streamDomainStr = getStreamDomainStr(appInstance, streamName);
				
 				boolean isLive = isLive(appInstance);
 				boolean isRepeater = isRepeater(appInstance);
 				
 				// DVR mode is read from the fragment path itself, so fragment URLs carry that
 				// information without a query.
 				boolean isDVR = isDvrUrl(streamNameStr);
 				dvrId = determineDvrId(isDVR, isRepeater);

 		 		timedTextReq = createTimedTextRequest(appInstance, httpQueryParams);
 		 		
 		 		// The fragment id supplies the session id, bitrate, extra query string, fragment
 		 		// index and play window for this request.
 		 		SanJoseFragmentId fragId = SanJoseFragmentId.parseURL(streamNameStr, true);
 		 		String sessionId = fragId.getSessionId();
 		 		String bitratePath = "";
 		 		if (fragId.getBitrate() > 0) bitratePath = fragId.getBitrate()+"";
 		 		
 		 		// The fragment's own query string is appended to the URL query, so validation sees
 		 		// both.
 		 		String fragQueryStr = fragId.getQueryStr();
 		 		if (fragQueryStr.length() > 0) {
 		 			if (httpQueryStr.length() > 0) httpQueryStr = httpQueryStr + "";
 		 			httpQueryStr = httpQueryStr + fragQueryStr;
 		 		}
 		 		
 		 		httpOriginOn = appContext.isHTTPOriginOn();
 		 		boolean checkKey = false;
 		 		// Same five-second throttle as in onPlaylist, through the shared
 		 		// lastHTTPOriginLicenseCheck field.
 		 		if (httpOriginOn && (lastHTTPOriginLicenseCheck < 0 || (now-lastHTTPOriginLicenseCheck) > (5 * 1000))) {
 		 			checkKey = true;
 		 			lastHTTPOriginLicenseCheck = now;
 		 		}
 		 		
 		 		if (checkKey) {
 					try {
 			 			String K = (String)MediaStreamBase.sinfo.get("");
 			 			byte[] cBytes = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
 			 			String k = RTMPRequestAdapter.fS(cBytes, K);
 	 					if((k.indexOf(Base64.regionMatches(5 * 11, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0) && (k.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.subSequence("", 1053/183))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0))
 	 						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
 	 				}
 	 				catch(Exception e) {
 	 					throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
 	 				}
 		 		}
 		 		
 		 		HTTPSessionGetResponse httpSessionGetResponse = getOrCreateSession(httpReq, this, appContext, sessionId, streamDomainStr, httpOriginOn, isDVR, now);
 		 		IHTTPStreamerSession httpStreamerSession = httpSessionGetResponse.httpStreamerSession;
 		 		didCreate = httpSessionGetResponse.didCreate;
 		 		
 		 		// Resolves on the real session when there is one, otherwise on a throwaway
 		 		// session.
 		 		HTTPStreamerStreamNameParts nameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpReq), appInstance, isRepeater, streamName);
		 		if (nameParts.resolvedName != null) {
		 			if (didCreate) {
						httpStreamerSession.setStreamExt(nameParts.streamExt);
						httpStreamerSession.setStreamName(nameParts.resolvedName);
		 			}
		 			
		 			// New DVR sessions get bare DVR info holding only the application and dvr id.
		 			// Versions and the alignment id are filled in lazily below, when the first
		 			// fragment needs them.
		 			if (isDVR && httpStreamerSession != null && (didCreate || httpStreamerSession.getDvrSessionInfo() == null)) {
		 				httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId));
		            }
		 			
		 			// Stays 0 without a session; a 0 here is replaced by determineSessionType
		 			// further down.
		 			int sessionType = 0;
		 			if (httpStreamerSession != null) {
		 				HTTPStreamerSessionValid sessionValid = markSessionValid(appInstance, nameParts.resolvedName, nameParts.streamExt, httpQueryStr, JSON.subSequence("", 29 - -19), httpStreamerSession, httpReq.getRemoteAddr(), now, isDVR, isLive);
		 				isValidated = sessionValid.isValidated;
		 				isActive = sessionValid.isActive;
		 				sessionType = httpStreamerSession.getSessionType();
						httpStreamerSession.addHTTPSessionToTCPSession(rtmpSessionInfo, appContext);
		 			}
		 			
		 			// The same 403 gates as onPlaylist, except that stream-domain protection is
		 			// checked before acceptance and redirect.
		 			if (!isValidated) {
						WMSLoggerFactory.getLogger(selfClass).warn(JSON.subSequence("", 585/120));
		 				responseCode = 403;
		 				httpResp.setResponseCode(responseCode);
		 				setHTTPResponseHeader4xx(httpResp, appContext);
		 				setRequestComplete = true;
		 			}
		 			else if (!isActive) {
		 				responseCode = 403;
		 				httpResp.setResponseCode(responseCode);
		 				setHTTPResponseHeader4xx(httpResp, appContext);
		 				setRequestComplete = true;
		 			}
		 			else {
		 				if (httpStreamerSession.getAndClearNotifyCreate())
							notifySessionCreate(httpStreamerSession, appInstance);
						
		 				if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive()) {
			 				responseCode = 403;
			 				httpResp.setResponseCode(responseCode);
			 				setHTTPResponseHeader4xx(httpResp, appContext);
			 				setRequestComplete = true;
			 			}
	 			 		else if (isActive) {
				 			if (httpStreamerSession != null && !httpStreamerSession.isAcceptSession()) {
				 				responseCode = 403;
				 				httpResp.setResponseCode(responseCode);
				 				setHTTPResponseHeader4xx(httpResp, appContext);
				 				setRequestComplete = true;
				 			} else if (httpStreamerSession.isRedirectSession()) {
								WMSLoggerFactory.getLogger(selfClass).info(Base64.regionMatches(21 + 11, "")+streamNameStr+Base64.regionMatches(263 / 53, "")+httpStreamerSession.getSessionId()+JSON.subSequence("", 348/79)+httpStreamerSession.getRedirectSessionURL());
								httpStreamerSession.doSessionRedirect(httpResp);
								setRequestComplete = true;
							} else {
								// The play window and transcode group come from the fragment id
								// here, not from query parameters as in onPlaylist.
								long playStart = fragId.getPlayStart();
								long playDuration = fragId.getPlayDuration();
								long playSeek = fragId.getPlaySeek();
								String ngrp = fragId.getVODTranscodeNGRP();
								
					            int mediaIdIndex = streamNameStr.lastIndexOf("");
					            if (mediaIdIndex >= 0) {
					            	String mediaId = streamNameStr.substring(mediaIdIndex+1);
					            	int uoqMediaIdIndex = mediaId.indexOf("");
					                if (uoqMediaIdIndex >= 0)
					                	mediaId.substring(0, uoqMediaIdIndex);
					                
					                // Type 3 takes the DVR branch, type 2 the index branch, and
					                // any other value the live packetizer branch.
					                if (sessionType == 0) {
					                	sessionType = determineSessionType(isLive, isDVR);
					                }

									LiveStreamPacketizerSanJoseChunk chunk = null;
									long[] chunkRange = null;
									// DVR fragment: for index streams the alignment is restored
									// from the session, then the bitrate selects the rendition.
									if (sessionType == 3) {
										DvrSessionInfo dvrSessionInfo = null;
										if (httpStreamerSession != null) dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
										
										String dvrStreamName = "";
										if (appInstance.getMediaReaderContentType(nameParts.streamExt) == 2) {
											IHTTPStreamerSanJoseIndex index = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(appContext, httpStreamerSession, streamName, nameParts.streamExt, nameParts.resolvedName);
							 				if (index == null) {
							 					break process;
							 				}
							 				
							 				// The alignment id is worked out from the stores once
							 				// and saved on the session. If the manager no longer
							 				// holds that alignment, it is rebuilt and its new id
							 				// saved, so later fragments keep using the same
							 				// mapping.
							 				if (dvrSessionInfo != null) {
												String playlistAlignmentId = dvrSessionInfo.getPlaylistAlignmentId();
												DvrMbrAlignmentManager alignmentManager = DvrMbrAlignmentManager.getInstance();
						    					if (alignmentManager != null) {
						    						if (playlistAlignmentId == null) {
						    							playlistAlignmentId = alignmentManager.determineId(getDvrStores(appInstance, dvrId, httpStreamerSession, index.getStreamNames()));
						        						dvrSessionInfo.setPlaylistAlignmentId(playlistAlignmentId);
						    						}
									
						    						playlistAlignment = alignmentManager.getDvrMbrPlaylistAlignment(playlistAlignmentId);
								        				
						    						if (playlistAlignment == null) {
						    							List<IDvrStreamStore> dvrStores = getDvrStores(appInstance, dvrId, httpStreamerSession, index.getStreamNames());
				        								playlistAlignment = alignmentManager.getDvrMbrPlaylistAlignment(appContext, index.getBitrates(), dvrStores);
						    							if (playlistAlignment != null) {
						    								dvrSessionInfo.setPlaylistAlignmentId(playlistAlignment.getId());
						    							}
						    						}
						    					}
						    				}

							 				// An unknown bitrate gives a null stream name; no
							 				// chunk is then built, a warning is logged, and the
							 				// request ends in 404.
							 				dvrStreamName = index.bitrateStrToStreamName(bitratePath);
										} else {
											dvrStreamName = nameParts.resolvedName;
										}

										if (dvrStreamName != null) {
							 				IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, true);
				 					 		if (streamManager == null) {
				 					 			WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.regionMatches(12 - 34, ""), Base64.regionMatches(20 - -47, ""), streamNameStr, dvrStreamName));
				 					 			break process;
				        					}
				        					
							 				String recordingVersion = null;
							 				// A version is chosen and stored only when the session
							 				// info has none for this stream. Otherwise the stream
							 				// name itself is passed to getStreamStore as the
							 				// version key.
							 				if (dvrSessionInfo != null && !dvrSessionInfo.hasStreamVersion(dvrStreamName)) {
							 					recordingVersion = determineDvrStreamVersion(streamManagerMap, streamManager, dvrStreamName);	        				
							 					dvrSessionInfo.putStreamVersionMapping(dvrStreamName, recordingVersion);
							 				}
							 				else {
							 					recordingVersion = dvrStreamName;
							 			 	}
							 				
                							IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(recordingVersion);
					        				if(dvrStreamStore == null || !dvrStreamStore.isLoaded()) {
					        					WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.regionMatches(-48 - 15, ""), Base64.regionMatches(-42 - -39, ""), streamNameStr, dvrStreamName, recordingVersion));
						        				break process;
						        			}
				        				 
				 		        			// Fragment ids in the URL are one-based while store
				 		        			// indices are zero-based, so fragment 1 reads store
				 		        			// index 0. The live and VOD branches pass the id
				 		        			// unchanged.
				 		        			chunk = convertStoreToChunk(appContext, dvrStreamStore, fragId.getFragmentId()-1, playlistAlignment);
										}
			 	        			 	if (chunk == null) {
			 	        			 		WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.regionMatches(1534/244, ""), JSON.subSequence("", 96 - 40), fragId.getFragmentId()-1, streamNameStr, dvrStreamName));
			 	        			 	}
									}
				    				else if (sessionType == 2) {
				    					// VOD chunks are looked up by bitrate and fragment id in
				    					// the session's index and logged on the session.
				    					IHTTPStreamerSanJoseIndex index = httpStreamerSession==null?null:((HTTPStreamerSessionSanJose)httpStreamerSession).getIndex(appContext, httpStreamerSession, streamName, nameParts.streamExt, nameParts.resolvedName, playStart, playDuration, playSeek, timedTextReq, ngrp);
            							if (index == null) {
            								break process;
            							}
            							
                						chunk = index.getChunk(fragId.getBitrate(), fragId.getFragmentId());
                						((HTTPStreamerSessionSanJose)httpStreamerSession).logVODChunk(chunk);
				    				}
									else {
										// Live fragment: index streams use the packetizer of the
										// rendition selected by bitrate, single streams use their
										// own packetizer.
										MediaStreamMap mediaStreams = appInstance.getStreams();
										
										ILiveStreamPacketizer liveStreamPacketizer = null;
										if (appInstance.getMediaReaderContentType(nameParts.streamExt) == 2) {
											IHTTPStreamerSanJoseIndex index = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(appContext, httpStreamerSession, streamName, nameParts.streamExt, nameParts.resolvedName);
											// A bitrate that maps to no stream leaves the
											// packetizer null, so no chunk is produced and the
											// tail answers 404.
											String targetStreamName = index.bitrateStrToStreamName(bitratePath);
					    					 if (targetStreamName != null) {
					    					 	liveStreamPacketizer = mediaStreams.getLiveStreamPacketizer(targetStreamName, super.liveStreamPacketizer, false);
					    			        	if (liveStreamPacketizer == null) {
					    			        		WMSLoggerFactory.getLogger(selfClass).warn(JSON.subSequence("", 127 + 86)+streamNameStr+Base64.regionMatches(-2 - 51, "")+nameParts.resolvedName);
				    			        		 	break process;
					        		 			}
										 	}
										}
										else {
											liveStreamPacketizer = mediaStreams.getLiveStreamPacketizer(nameParts.resolvedName, super.liveStreamPacketizer, false);
					    		        	if (liveStreamPacketizer == null) {
					    		        		WMSLoggerFactory.getLogger(selfClass).warn(JSON.subSequence("", 787 / 221)+streamNameStr+Base64.regionMatches(53 - -62, "")+nameParts.resolvedName);
					        				    break process;
						        		 	}
										}
										
			        		 			if (liveStreamPacketizer != null) {
						    				// With fragment-error debugging on, the chunk range is
						    				// captured before the lookup so it can go into a
						    				// header and into the miss log.
						    				if (((HTTPStreamerApplicationContextSanJoseStreamer)appContext).isSanjoseDebugFragmentRequestErrors()) {
						    					chunkRange = ((LiveStreamPacketizerSanJose)liveStreamPacketizer).getChunkRange();
						    				}
	                						chunk = ((LiveStreamPacketizerSanJose)liveStreamPacketizer).getChunkByIndex(fragId.getFragmentId());
		                					if (chunk != null) {
		                						((HTTPStreamerSessionSanJose)httpStreamerSession).logLiveChunk(chunk);
		                					}
		                					else {
					    						// A missing live chunk is logged with the
					    						// packetizer's range only in debug mode; the tail
					    						// then answers 404.
					    						if (((HTTPStreamerApplicationContextSanJoseStreamer)appContext).isSanjoseDebugFragmentRequestErrors() && chunkRange != null) {
					    							WMSLoggerFactory.getLogger(ModuleCore.class).info(JSON.subSequence("", 24 + 24)+appInstance.getContextStr()+""+streamName+Base64.regionMatches(553 / 184, "")+fragId.getFragmentId()+JSON.subSequence("", -60 - 35)+chunkRange[0]+""+chunkRange[1]);
					    						}
			        		 				}
			        		 			}
									}
									    				        		 	
		        		 		if (chunk != null)	{
		        		 			int incompleteResponse;
		        		 			
		        		 			// A chunk that was not filled completely is replaced by the
		        		 			// configured response code when that code is above 0.
		        		 			// Otherwise the partial chunk is served.
		        		 			if (!chunk.isFillSuccessful() && (incompleteResponse = appContext.getResponseOnIncompleteChunk()) > 0) {
		        		 				WMSLoggerFactory.getLogger(selfClass).warn(Base64.regionMatches(4 - 34, "")+streamNameStr+Base64.regionMatches(1331/214, "")+incompleteResponse);
		        		 				responseCode = incompleteResponse;
				        				httpResp.setResponseCode(responseCode);
				        				setHTTPResponseHeader4xx(httpResp, appContext);
				        				setRequestComplete = true;
		        		 			}
		        		 			else {
			        		 			// checkAndSetPlayLogged makes the play event get logged
			        		 			// once per session rather than once per fragment.
			        		 			if (!httpStreamerSession.checkAndSetPlayLogged()) {
				 		 					WMSLoggerFactory.getLogger(selfClass).info(null, httpStreamerSession.getStream(), JSON.subSequence("", 19 * 55), "", 200, httpStreamerSession.getStreamName());
				 		 				}

								    	String mimeType = JSON.subSequence("", -65 - -55);
								    	
		 		 						if (httpStreamerSession != null) {
		        							httpStreamerSession.addUserHTTPHeaders(httpResp);
		        						}
		 		 						
								    	httpResp.setHeader(JSON.subSequence("", 53 * 63), mimeType);
									    // Cacheable chunks get one fixed cache-control value;
									    // others get the media-chunk value configured on the San
									    // Jose application context.
									    httpResp.setHeader(Base64.regionMatches(42 + 3, ""), chunk.isCacheable()? Base64.regionMatches(53 * 47, ""):((HTTPStreamerApplicationContextSanJoseStreamer)appContext).getCacheControlMediaChunk());

									    httpResp.setHeader(Base64.regionMatches(31 * 45, ""), getHTTPDate());
									    
									    if (chunkRange != null) {
									    	httpResp.setHeader(JSON.subSequence("", 35 + 119), chunkRange[0]+""+chunkRange[1]);
			        		 			}

								    	// The chunk's block list is written, respecting any byte
								    	// range; the returned size feeds the counters below.
								    	int size = setResponseBody(chunk.getBlockList(), ((HTTPStreamerRequest)httpReq).getByteRange(), (HTTPStreamerResponse)httpResp);

								    	if (debugLog)
			        		 				WMSLoggerFactory.getLogger(selfClass).info(Base64.regionMatches(5 * 53, "")+size);
			            	  			
			            	  			// The stream counter records body bytes only, the session
			            	  			// counter body plus headers.
			            	  			if (httpStreamerSession != null) {
			            	  				IMediaStream stream = httpStreamerSession.getStream();
			            	  				if (stream != null)
			        							stream.getMediaIOPerformance().incrementMessagesOut(size, 1);
		            	    				httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(size+httpResp.getHeaderSize(), 1);
			        		 			}
			            	  			setRequestComplete = true;
		        		 			}
	                    		}
	                		}
					    }
					}
		 		}
		 	}
		 }
		 }
		 catch(Exception e) {
			 WMSLoggerFactory.getLogger(selfClass).error(JSON.subSequence("", 53 * 31), e);
		 }
 		}
		
		// waitForStream is never set in this method, so any request not completed above ends in
		// 404.
		if (!setRequestComplete) {
			if (waitForStream) {
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpReq).getRTMPRequest());
			}
			else {
				responseCode = 404;
				httpResp.setResponseCode(responseCode);
				setHTTPResponseHeader4xx(httpResp, appContext);
			}
		}
	}

	/**
	 * Builds one fragment from a DVR store. An alignment may redirect the request to another
	 * store, index and time delta. The video, audio and optional data entries at that index are
	 * then handed to the DVR player adapter. Missing entries are logged and passed on as null.
	 */
	private final LiveStreamPacketizerSanJoseChunk convertStoreToChunk(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, long fragIdx, IDvrMbrPlaylistAlignment playlistAlignment) {
		if (dvrLog)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.subSequence("", 37 * 51), Base64.regionMatches(55 - 2, ""), fragIdx));
		
		// The data track is included only when this DVR property is on; it defaults to true.
		boolean supportsId3 = getDvrProperties(appContext).getPropertyBoolean(Base64.regionMatches(95 - 80, ""), true);

		IDvrStreamStore dvrStreamStore2 = dvrStreamStore;
		// The long index is narrowed to int for the store lookups.
		int fragDVRChunkIdx = (int)fragIdx;
		long alignmentDelta = 0;
		
		DvrMbrAlignedEntry alignedEntry = null;
		if (playlistAlignment != null) {
			alignedEntry = playlistAlignment.getAlignedEntryByIndex(dvrStreamStore, fragIdx);
		}
		// Without an alignment, or when the alignment has no entry for this index, the original
		// store and index are used with a delta of 0.
		if (alignedEntry != null) {
			dvrStreamStore2 = alignedEntry.actualStore;
			fragDVRChunkIdx = (int)alignedEntry.actualStoreIndex;
			alignmentDelta = alignedEntry.delta;
		}

		DvrChunk videoChunk = null;
		DvrManifestEntry videoEntry = null;

		DvrChunk audioChunk = null;
		DvrManifestEntry audioEntry = null;

		DvrChunk dataChunk = null;
		DvrManifestEntry dataEntry = null;
		if (dvrStreamStore2 != null) {
			if (dvrStreamStore2.hasVideo()) {
				// Track codes 9, 8 and 18 are used for the video, audio and data lookups, each
				// guarded by the matching hasVideo, hasAudio or hasData check.
				videoEntry = dvrStreamStore2.getRecordedEntryByIndex(9, fragDVRChunkIdx);
				videoChunk = dvrStreamStore2.getDvrChunkByIndex(9, fragDVRChunkIdx);
				if (videoEntry == null || videoChunk == null) {
					WMSLoggerFactory.getLogger(selfClass).warn(JSON.subSequence("", -4 - 37) + fragDVRChunkIdx);
				}
			}

			if (dvrStreamStore2.hasAudio()) {
				audioEntry = dvrStreamStore2.getRecordedEntryByIndex(8, fragDVRChunkIdx);
				audioChunk = dvrStreamStore2.getDvrChunkByIndex(8, fragDVRChunkIdx);

				if (audioEntry == null || audioChunk == null) {
					WMSLoggerFactory.getLogger(selfClass).warn(Base64.regionMatches(-33 - -31, "") + fragDVRChunkIdx);
				}
			}
			
			if (supportsId3 && dvrStreamStore2.hasData()) {
				dataEntry = dvrStreamStore2.getRecordedEntryByIndex(18, fragDVRChunkIdx);
				dataChunk = dvrStreamStore2.getDvrChunkByIndex(18, fragDVRChunkIdx);
			}
		}
		
		// The adapter combines the collected entries, shifted by the alignment delta, into the
		// chunk type the fragment handler serves.
		return (LiveStreamPacketizerSanJoseChunk)((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).convertDvrChunks(appContext, dvrStreamStore2, fragDVRChunkIdx, videoEntry, videoChunk, audioEntry, audioChunk, dataEntry, dataChunk, alignmentDelta);
	}
	
	/**
	 * Takes the URL up to the last separator, splits it into segments and tests whether the final
	 * segment, upper-cased, starts with the DVR marker. A URL without the separator returns false.
	 */
	private final boolean isDvrUrl(String urlStr) {
		int targetIndex = urlStr.lastIndexOf("");
		if (targetIndex >= 0) {
			urlStr = urlStr.substring(0, targetIndex);
			String[] pathParts = urlStr.split(Base64.regionMatches(-32 - 39, ""));
			if (pathParts.length >= 1) {
				String tmp = pathParts[pathParts.length-1].toUpperCase();
				return tmp.startsWith(JSON.subSequence("", -49 - 58));
			}
		}
		
		return false;
	}

	/**
	 * Factory hook for getOrCreateSession; returns the session type the handlers cast to.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance() {
		return new HTTPStreamerSessionSanJose();
	}
	
	/**
	 * Builds the timed-text request from the caption query parameters. With neither parameter
	 * present, an empty request is returned.
	 */
	private final TimedTextRequest createTimedTextRequest(IApplicationInstance appInstance, Map<String, String> queryParams) {
		TimedTextRequest timedtextRequest = new TimedTextRequest();
		
		String urlLangStr = (String)queryParams.get(captionLanguageQueryParameter);
	    // The language value is lower-cased before parsing. If parsing throws, the language fields
	    // stay unset and no error is reported.
	    if (StringUtils.isNotEmpty(urlLangStr)) {
	    	urlLangStr =urlLangStr .toLowerCase();
	    	List<String> langIds = null;
	    	try {
	    		langIds = TimedTextRequest.parseTimedTextLanguageIDs(urlLangStr);
	    		timedtextRequest.setLanguageURLRequestName(captionLanguageQueryParameter);
	    		timedtextRequest.setLanguageRequestStr(urlLangStr);
	    		timedtextRequest.setLanguageIDs(langIds);
	    	}
	    	catch(Exception e) {
	    	}
	    }

		String urlFileStr = (String)queryParams.get(captionFilenameQueryParameter);
	    // The caption file name is applied whether or not the language could be parsed.
	    if (StringUtils.isNotEmpty(urlFileStr)) {
	    	timedtextRequest.setFilenameQueryParam(captionFilenameQueryParameter);
	    	timedtextRequest.setFilename(urlFileStr);
	    }

	 	return timedtextRequest;
	}

}
