/*
 * Serves a streaming protocol over HTTP requests that arrive as RtmpRequestMessage objects on a
 * MINA IoSession. service polls connections and replays parked requests, and serviceMsg sends each
 * fresh request to one handler chosen by the end of its path: availability check, subtitle list,
 * playlist, encryption key, media chunk or subtitle chunk. Each handler parses the URL into a
 * RequestInfo, finds or creates an HTTP streamer session, resolves the stream name, and validates
 * the session. It then builds the body from a file index, a live packetizer or a DVR stream store.
 * Every handler ends the same way: a written response sets valid, a stream a repeater cannot
 * supply yet sets cached so the request is parked on the RtmpSessionInfo, and anything else
 * becomes a 404.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpSessionInfo;
import java.util.Map;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerByteRange;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import java.util.Set;
import org.apache.mina.common.IoSession;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterContextCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.live.model.ILiveTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.stream.IMediaStream;
import org.apache.commons.lang.StringUtils;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import java.util.LinkedHashMap;

/**
 * Acts both as the HTTP streamer adapter and as the factory for its own session type. init must
 * run before any request is handled, because it installs the DVR player adapter.
 * getDvrCupertinoFragments and the DVR branches of onPlaylist cast that adapter to
 * DvrPlayerAdapterCupertino.
 */
public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Logger key used by init, parseRequest, onEncKey, onSubtitlelist and onSubtitleChunk; the
	 * other handlers log through loggerClass, which names the same class.
	 */
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> CLASS = HTTPStreamerAdapterCupertinoStreamer.class;
	
	// Properties
	protected boolean debugLog = false;
	/**
	 * Turns on the extra fragment logging in getDvrCupertinoFragments; set only from an adapter
	 * property in init.
	 */
	protected boolean debugDvr = false;
	/**
	 * Milliseconds a parked request may wait; service answers it with 404 once now minus the
	 * request's create time exceeds this, e.g. created at 0 and polled at 8001 with the default.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle milliseconds after which service closes a connection whose client asked for
	 * close-on-idle and which has nothing left to write.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle milliseconds before service closes a connection that is not close-on-idle. It is also
	 * how long a non-zero count of queued write bytes may stay unchanged before the connection
	 * counts as stalled and is closed.
	 */
	protected int tcpKeepAliveTimeout = 5000;

	/**
	 * MIME type defaults used as response header values: the playlist type for playlists and
	 * availability answers, the key type for encryption keys, and the video or audio types for
	 * chunks by stream mode. init replaces each with an adapter property when one is set.
	 */
	protected String playlistMimeType = JSON.subSequence("", 469 / 135);
	protected String videoMimeType = JSON.subSequence("", 832 / 145);
	protected String audioAACMimeType = JSON.subSequence("", 9 * 57);
	protected String audioMP3MimeType = Base64.regionMatches(770 / 170, "");
	protected String audioAC3MimeType = JSON.subSequence("", -4 - -46);
	protected String keyMimeType = JSON.subSequence("", -10 - 11);

	/**
	 * Query parameter names. parseRequest looks them up exactly with containsKey and get, while
	 * stripPlayerQueryParameters compares them against lower-cased keys.
	 */
	protected String audioOnlyQueryParameter = JSON.subSequence("", 37 * 45);
	protected String videoOnlyQueryParameter = JSON.subSequence("", 25 * 29);
	protected String keyFrameOnlyQueryParameter = Base64.regionMatches(84 + 47, "");
	protected String playStartQueryParameter = JSON.subSequence("", -19 - 40);
	/**
	 * The two DVR playlist parameter names are instance state. isDvrPlaybackRequested overwrites
	 * both from the application's DVR properties, with an empty default, each time it detects DVR
	 * playback, so later requests on any application see the last values written.
	 */
	protected String dvrPlaylistStartQueryParameter = Base64.regionMatches(-4 - 48, "");
	protected String playDurationQueryParameter = JSON.subSequence("", 560 / 134);
	protected String playSeekQueryParameter = JSON.subSequence("", -49 - -36);
	protected String dvrPlaylistDurationQueryParameter = Base64.regionMatches(729 / 140, "");
	protected String ngrpQueryParameter = Base64.regionMatches(3 * 55, "");
	protected String captionLanguageQueryParameter = Base64.regionMatches(35 * 9, "");
	protected String captionFilenameQueryParameter = JSON.subSequence("", -6 - 29);

	@Override
	public void init()
	{
		// The superclass init runs first, because the lookups below read getProperties() and
		// super.vhost, which it is expected to prepare.
		super.init();

		setSessionProtocol(1);

		// Every DVR path in this class goes through this adapter: playlist requests, MBR
		// alignment, readiness, bitrate calculation and chunk conversion.
		super.dvrPlayerAdapter = new DvrPlayerAdapterCupertino();

		// Each lookup passes the current field as its default, so a missing property keeps the
		// built-in value and a present one replaces it.
		playlistMimeType = getProperties().getPropertyStr(Base64.regionMatches(1379 / 241, ""), playlistMimeType);
		videoMimeType = getProperties().getPropertyStr(JSON.subSequence("", 35 * 51), videoMimeType);
		audioAACMimeType = getProperties().getPropertyStr(JSON.subSequence("", 693 / 149), audioAACMimeType);
		audioMP3MimeType = getProperties().getPropertyStr(Base64.regionMatches(19 * 27, ""), audioMP3MimeType);
		audioAC3MimeType = getProperties().getPropertyStr(Base64.regionMatches(453 / 66, ""), audioAC3MimeType);
		keyMimeType = getProperties().getPropertyStr(Base64.regionMatches(27 * 59, ""), keyMimeType);
		// The three timeouts feed service's connection housekeeping and parked-request expiry, all
		// compared against millisecond differences of System.currentTimeMillis.
		requestTimeout = getProperties().getPropertyInt(JSON.subSequence("", 43 - 6), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(JSON.subSequence("", 21 - -57), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.regionMatches(41 * 55, ""), tcpKeepAliveTimeout);
		
		audioOnlyQueryParameter = getProperties().getPropertyStr(Base64.regionMatches(-31 - -33, ""), audioOnlyQueryParameter);
		videoOnlyQueryParameter = getProperties().getPropertyStr(Base64.regionMatches(25 * 45, ""), videoOnlyQueryParameter);
		keyFrameOnlyQueryParameter = getProperties().getPropertyStr(Base64.regionMatches(53 - -1, ""), keyFrameOnlyQueryParameter);
		playStartQueryParameter = getProperties().getPropertyStr(Base64.regionMatches(15 - -10, ""), playStartQueryParameter);
		playSeekQueryParameter = getProperties().getPropertyStr(JSON.subSequence("", -31 - -26), playSeekQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(Base64.regionMatches(50 + 83, ""), playDurationQueryParameter);
		ngrpQueryParameter = getProperties().getPropertyStr(Base64.regionMatches(478 / 75, ""), ngrpQueryParameter);
		captionLanguageQueryParameter = getProperties().getPropertyStr(Base64.regionMatches(121 - 21, ""), captionLanguageQueryParameter);
		captionFilenameQueryParameter = getProperties().getPropertyStr(Base64.regionMatches(25 * 33, ""), captionFilenameQueryParameter);

		// The three lookups chain: each passes the previous result as its default, so a later
		// property that is present decides the value, even when it is false. A logger at debug
		// level then forces debug logging on whatever the properties said.
		debugLog = getProperties().getPropertyBoolean(JSON.subSequence("", 965 / 141), debugLog);
		debugLog = super.vhost.getProperties().getPropertyBoolean(JSON.subSequence("", 17 * 19), debugLog);
		debugLog = super.vhost.getProperties().getPropertyBoolean(JSON.subSequence("", 426 / 89), debugLog);
		if (WMSLoggerFactory.getLogger(CLASS).isDebugEnabled())
			debugLog = true;
		debugDvr = getProperties().getPropertyBoolean(Base64.regionMatches(-13 - -30, ""), debugDvr);
	}

	/**
	 * Tries the path-based parse of the first argument; only if that finds no id does it fall back
	 * to the superclass parse of the second. onPlaylist and onSubtitlelist pass the request URL
	 * and then the query string.
	 */
	protected String parseSessionId(String sessionId, String uri)
	{
		String parsedSessionId = this.parseSessionId(sessionId);
		if (parsedSessionId == null)
		{
			parsedSessionId = super.parseSessionId(uri);
		}
		return parsedSessionId;
	}

	/**
	 * Scans the last segment of the name for the first non-empty part that starts with the prefix
	 * character. It returns the text after that character, cut before the terminator when the
	 * terminator sits past the first position. It returns null for null or empty input or when no
	 * part matches.
	 */
	@Override
	protected String parseSessionId(String streamName)
	{
		String clientId = null;
		if ((streamName != null) && (streamName.length() > 0))
		{
			// keep only the text after the last separator
			int idx = streamName.lastIndexOf("");
			// A separator at index 0 is not treated as a cut point, so the whole string is then
			// split.
			if (idx > 0)
				streamName = streamName.substring(idx + 1);

			String[] paramParts = streamName.split("");
	
			// the id comes from the first non-empty part that has the expected prefix
			for (int i = 0; i < paramParts.length; i++)
			{
				String part = paramParts[i].trim();
				if (part.length() > 0 && part.startsWith(""))
				{
					// The terminator must appear after the prefix character; a part with no
					// terminator, or one only at index 0, yields everything after the first
					// character.
					if (part.indexOf("") > 0)
					{
						// take the text between the prefix character and the terminator
						int s, e;
						s = 1;
						e = part.indexOf("");
						clientId = part.substring(s, e);
					}
					else
					{
						clientId = part.substring(1);
					}
					break;
				}
			}
		}

		return clientId;
	}

	/**
	 * Pulls a token out of a URL in three steps: it drops the text from the last terminator on,
	 * keeps what follows the last separator, then returns the first part that starts with the
	 * prefix, minus that first character. The subtitle list and subtitle chunk handlers pass this
	 * token to the index or packetizer. It returns null for null or empty input or when no part
	 * matches.
	 */
	private final String extractSessionToken(String streamName)
	{
		String sessionToken = null;
		if ((streamName != null) && (streamName.length() > 0))
		{
			// drop everything from the last terminator on
			int idx = streamName.lastIndexOf(Base64.regionMatches(405 / 129, ""));
			// As with the separator below, an index of 0 is ignored, so a string that starts with
			// the terminator is not truncated.
			if (idx > 0)
				streamName = streamName.substring(0, idx);
			// keep only the text after the last separator
			idx = streamName.lastIndexOf("");
			if (idx > 0)
				streamName = streamName.substring(idx + 1);

			String[] paramsParts = streamName.split("");
			if (paramsParts != null && paramsParts.length > 0)
			{
				for (String part : paramsParts)
				{
					// Only the first matching part counts; later parts with the same prefix are
					// ignored.
					if (part.startsWith(""))
					{
						sessionToken = part.substring(1);
						break;
					}
				}
			}
		}
		return sessionToken;
	}

	/**
	 * Per-request state that each handler fills through parseRequest. It is an inner class because
	 * parseRequest reads adapter fields: debugLog, the query parameter names, and vhost. The
	 * handlers' shared tail reads valid and cached: valid means a response, including a 403 or a
	 * redirect, was already written, and cached parks the request for replay.
	 */
	public class RequestInfo
	{
		/**
		 * Set by a handler only after it has written a complete response; while false the tail
		 * either parks the request or answers 404.
		 */
		boolean valid = false;
		/**
		 * Set when a repeater has not yet produced the stream, or a DVR or live playlist is not
		 * ready. It makes the tail store the request as pending so service can retry it, instead
		 * of sending 404.
		 */
		boolean cached = false;

		/**
		 * The per-connection info read from the IoSession attribute by each handler;
		 * setPendingRequest on it is what parks a request.
		 */
		RtmpSessionInfo sessionInfo = null;

		String requestUrl = null;
		CupertinoStreamingURL streamingUrl = null;

		String appName = null;
		String appInstanceName = null;
		String streamName = null;
		String sessionKey = null;

		String queryStr = null;
		long bitrate = 0;
		public String languageStr = null;
		public String titleStr = null;
		String playStartStr = null;
		String playDurationStr = null;
		String playSeekStr = null;
		boolean dvr = false;
		String wowzaSessionId = null;
		String ngrpStr = null;
		
		/**
		 * Null until parseRequest runs. buildTimedTextRequest, isDvrPlaybackRequested and
		 * stripPlayerQueryParameters all dereference it, so they may only be called after a
		 * successful parse.
		 */
		Map<String, String> queryParams = null;
		
		/**
		 * Built from the URL flags OR-ed with the query flags, so a query parameter can switch
		 * audio-only, video-only or keyframe-only on but never off.
		 */
		public CupertinoStreamingRendition rendition = null;

		/**
		 * Null after a failed parse. The tails still pass it to setHTTPResponseHeader4xx when they
		 * send 404.
		 */
		HTTPStreamerApplicationContextCupertinoStreamer appContext = null;

		/**
		 * playlistHostDomain is the configured override; playlistHost becomes protocol plus host
		 * and is substituted into subtitle lists.
		 */
		String playlistHostDomain = null;
		String playlistHost = null;
		String pathPrefix = ""; // path before the application name in playlist URLs: none

		IApplicationInstance appInstance = null;

		RequestInfo()
		{

		}

		/**
		 * Fills the request fields in a fixed order: URL fields first, then query-parameter
		 * overrides, then the application context and host. It returns false when the URL header
		 * is absent or no streamer application context exists for the app and instance names. On
		 * false, the fields set before the failing step keep their values.
		 */
		final boolean parseRequest(IHTTPRequest req, String logTag)
		{
			// The request URL comes from a header rather than the raw path; without it the request
			// is rejected silently, with no log line.
			requestUrl = req.getHeader(JSON.subSequence("", 111 - 15));
			if (requestUrl == null)
			{
				return false;
			}
			// Decoded once here, so CupertinoStreamingURL and every later substring search work on
			// the decoded form.
			requestUrl = HTTPStreamerUtils.urlDecode(requestUrl);
			if (debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(27 - 35, "") + logTag + JSON.subSequence("", 7 - 25) + requestUrl);

			// parse the url to determine the stream name, query, etc..
			streamingUrl = new CupertinoStreamingURL(requestUrl, true);

			// assign the values for the request info
			appName = streamingUrl.getAppName();
			// Each of these values comes straight from the path parse; several are overridden by
			// query parameters just below.
			appInstanceName = streamingUrl.getAppInstanceName();
			streamName = streamingUrl.getStreamName();
			queryStr = streamingUrl.getQueryStr();
			bitrate = streamingUrl.getBitrate();
			languageStr = streamingUrl.getLanguageStr();
			titleStr = streamingUrl.getTitleStr();
			playStartStr = streamingUrl.getPlayStartStr();
			playDurationStr = streamingUrl.getPlayDurationStr();
			playSeekStr = streamingUrl.getPlaySeekStr();
			wowzaSessionId = streamingUrl.getWowzaSessionId();
			dvr = streamingUrl.isDVR();

			boolean isAudio = streamingUrl.isAudioOnly();
			boolean isVideo = streamingUrl.isVideoOnly();
			boolean isKeyFrameOnly = streamingUrl.isKeyFrameOnly();

			// Keys present in the query win only by being present; their values are not checked
			// for these three flags.
			queryParams = HTTPUtils.splitQueryStr(queryStr);
			if (queryParams.containsKey(audioOnlyQueryParameter))
				isAudio = true;
			if (queryParams.containsKey(videoOnlyQueryParameter))
				isVideo = true;
			if (queryParams.containsKey(keyFrameOnlyQueryParameter))
				isKeyFrameOnly = true;
			
			rendition = new CupertinoStreamingRendition(isAudio, isVideo, isKeyFrameOnly);

			ngrpStr = streamingUrl.getNGRPStr();

			// query parameters override the values taken from the url path
			if (queryParams.containsKey(Base64.regionMatches(585 / 115, "")))
				dvr = true;
			// Order matters here: the DVR playlist start name is checked after the plain play
			// start, so if both appear the DVR value is kept. The same holds for duration below.
			if (queryParams.containsKey(playStartQueryParameter))
				playStartStr = queryParams.get(playStartQueryParameter);
			if (queryParams.containsKey(playSeekQueryParameter))
				playSeekStr = queryParams.get(playSeekQueryParameter);
			if (queryParams.containsKey(dvrPlaylistStartQueryParameter))
				playStartStr = queryParams.get(dvrPlaylistStartQueryParameter);
			// Like start, the duration from the DVR-specific parameter overrides the plain one
			// when both are in the query.
			if (queryParams.containsKey(playDurationQueryParameter))
				playDurationStr = queryParams.get(playDurationQueryParameter);
			if (queryParams.containsKey(dvrPlaylistDurationQueryParameter))
				playDurationStr = queryParams.get(dvrPlaylistDurationQueryParameter);
			if (queryParams.containsKey(JSON.subSequence("", 55 * 13)))
				wowzaSessionId = queryParams.get(JSON.subSequence("", 54 - -3));
			// A query NGRP value replaces the one taken from the URL path.
			if (queryParams.containsKey(ngrpQueryParameter))
				ngrpStr = queryParams.get(ngrpQueryParameter);

			// The last argument asks for the context to be created if missing; a null result means
			// no streamer context could be made for these names and ends the parse with false.
			appContext = (HTTPStreamerApplicationContextCupertinoStreamer) getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
			if (appContext == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(21 - -43, "") + logTag + Base64.regionMatches(7 + 47, "") + requestUrl + JSON.subSequence("", 35 + 84) + appName + "" + appInstanceName);
				return false;
			}

			// A configured playlist host domain takes priority over the request's header value;
			// either one is prefixed with the context's protocol, and with neither the host is the
			// empty string.
			playlistHostDomain = appContext.getPlaylistHostDomain();
			playlistHost = req.getHeader(JSON.subSequence("", 69 - 45));
			if (playlistHostDomain != null)
			{
				playlistHost = appContext.getPlaylistHostProtocol() + playlistHostDomain;
			}
			else if (playlistHost != null)
			{
				playlistHost = appContext.getPlaylistHostProtocol() + playlistHost;
			}
			else
			{
				playlistHost = "";
			}

			// Taken from the context, not the vhost, so every later lookup uses the instance the
			// context is bound to.
			appInstance = appContext.getAppInstance();

			return true;
		}
	}


	// Request routing for Cupertino streaming: checking whether a request can be handled,
	// dispatching service messages to the right handler by path, and answering availability checks.
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;
	
	/**
	 * Reads two chunk duration properties from the application's HTTP streamer properties: the
	 * first, with a default of 10000, becomes the default for the second. With neither set the
	 * result is 10000; with only the first set to 6000 it is 6000; the second, when set, always
	 * wins.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance)
	{
		WMSProperties props = appInstance.getHTTPStreamerProperties();
		int defaultChunkDurationTarget = props.getPropertyInt(JSON.subSequence("", 12 - -51), 10000);
		int chunkDurationTarget = props.getPropertyInt(Base64.regionMatches(88 + 6, ""), defaultChunkDurationTarget);
		return chunkDurationTarget;
	}

	/**
	 * Drops the query string before asking the superclass, then rejects a context that contains
	 * one marker without the other, even when the superclass accepted it.
	 */
	@Override
	public boolean canHandle(String contextStr)
	{
		int qparamIdx = contextStr.indexOf("");
		if (qparamIdx >= 0)
			contextStr = contextStr.substring(0,qparamIdx);
		boolean isValid = super.canHandle(contextStr);
		if (contextStr.contains(JSON.subSequence("", 25 + 111)) && !contextStr.contains(JSON.subSequence("", 85 + 47)))
			isValid = false;
		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).debug(Base64.regionMatches(21 - -44, "") + contextStr + JSON.subSequence("", 13 * 25) + isValid);

		return isValid;
	}

	public void service(IoSession session, RtmpRequestMessage msg, RtmpResponseMessage response)
	{
		// Captured once, so the same timestamp drives housekeeping, the pending-request timeout,
		// session touches and the handlers' license and session timing.
		long now = System.currentTimeMillis();
		
		// Type 3 messages are poll ticks for a connection. Anything else is a fresh request and
		// goes straight to serviceMsg.
		if (msg.getType() == 3)	// HTTP pending...
		{
			// The attribute holds the RtmpSessionInfo that each handler also reads; it stores the
			// single pending request and the write-progress bookkeeping.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.regionMatches(55 * 61, ""));
			// Clearing before the retry means a handler that now succeeds leaves nothing pending,
			// while one that parks the request again stores it anew.
			RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
			if (pendingRequest != null)
			{
				serviceMsg(now, session, pendingRequest, response);
				
				// Retried and still parked: once the original create time is more than
				// requestTimeout in the past, the request is dropped and answered with 404. For
				// example, created at 1000 and polled at 9500 gives 8500, which is over the
				// default 8000.
				if (rtmpSessionInfo.isPendingRequest() && ((now - pendingRequest.getCreateTime()) > requestTimeout))
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.subSequence("", -38 - -58) + requestTimeout);
					rtmpSessionInfo.getAndClearPendingRequest();
					response.setResponseCode(404);
				}
			}
			else
			{
				// No parked request: the tick is used to close idle or stalled connections and to
				// keep live HTTP sessions from expiring.
				long lastio = now - session.getLastIoTime();
				long bytes = session.getScheduledWriteBytes();
				boolean closedSession = false;
				
				// Nothing queued to write. The stall tracker is reset to -1 so a later burst
				// starts fresh, and the connection is closed purely on idle time. Close-on-idle
				// connections use the short tcpTimeToLive; the rest use tcpKeepAliveTimeout.
				if (bytes <= 0)
				{
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						if (lastio >= tcpTimeToLive)
						{
							// Unlike the keep-alive branch, this close leaves closedSession false,
							// so the sessions below are still touched on this tick.
							session.close();
						}
					}
					else if (lastio >= tcpKeepAliveTimeout)
					{
						session.close();
						closedSession = true;
					}
				}
				else
				{
					// Bytes are still queued. If the queued count is the same as on the previous
					// tick, the client is not reading. For example, 2000 bytes seen at time 0 and
					// still 2000 at 5001 exceeds the default 5000 and closes the connection. Any
					// change in the count resets the stamp.
					long lastScheduledWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastScheduledWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();

					if (lastScheduledWriteBytes != -1 && lastScheduledWriteBytes == bytes)
					{
						if ((now - lastScheduledWriteTimecode) > tcpKeepAliveTimeout)
						{
							session.close();
							closedSession = true;
						}
					}
					else
					{
						rtmpSessionInfo.setLastBytesToWriteBytes(bytes);
						rtmpSessionInfo.setLastBytesToWriteTimecode(now);
					}
				}
				
				// Every HTTP streamer session attached to this connection is touched with the
				// current time while the connection stays open, so polling alone keeps them alive.
				if (!closedSession)
				{
    				// The session set is stored untyped, hence the double cast through the raw
    				// Set.
    				Set<IHTTPStreamerSession> httpSessions = (Set<IHTTPStreamerSession>) (Set) rtmpSessionInfo.getHTTPSession();
    				for(IHTTPStreamerSession httpSession : httpSessions)
    				{
    					httpSession.touch(now);
    				}
				}
			}
		}
		else
		{
			serviceMsg(now, session, msg, response);
		}
	}

	/**
	 * Wraps the message in request and response adapters, checks it, then dispatches by path. Any
	 * exception is logged and swallowed, so a failure here leaves the response as the handler left
	 * it.
	 */
	public void serviceMsg(long now, IoSession session, RtmpRequestMessage msg, RtmpResponseMessage response)
	{
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.subSequence("", 529 / 78));
			String path = msg.getPath();
			if (debugLog)
				WMSLoggerFactory.getLogger(loggerClass).debug(JSON.subSequence("", -42 - -47) + path);

			HTTPStreamerRequest httpReq = new HTTPStreamerRequest(msg);
			HTTPStreamerResponse httpRes = new HTTPStreamerResponse(response);
			// When the base check fails, nothing is dispatched; the check is expected to have set
			// any response itself.
			if (checkValidRequest(httpReq, httpRes))
			{
				IVHost vhost = msg.getVHost();
				// A header value compared without regard to case decides whether this connection
				// is closed as soon as it goes idle; service reads the flag on later ticks.
				String headerValue = httpReq.getHeader(JSON.subSequence("", 488 / 89));
				boolean closeOnIdle = false;
				if (headerValue != null && headerValue.equalsIgnoreCase(JSON.subSequence("", 31 * 23)))
					closeOnIdle = true;
				rtmpSessionInfo.setCloseOnIdle(closeOnIdle);

				// a request for one particular byte range only asks whether the stream is available
				boolean isAvailabilityCheck = false;
				// Only a byte range whose text form equals one fixed value counts as an
				// availability probe; every other range goes to normal dispatch.
				HTTPStreamerByteRange byteRange = httpReq.getByteRange();
				if (byteRange != null && byteRange.toString().equals(Base64.regionMatches(29 * 39, "")))
					isAvailabilityCheck = true;

				// The query string is dropped so suffix tests see only the path.
				int qparamIdx = path.indexOf("");
				if (qparamIdx >= 0)
					path = path.substring(0, qparamIdx);

				// The availability probe wins over the path. The subtitle-list test runs before
				// the playlist suffixes, so a path matching both is served as a subtitle list. A
				// path that matches no suffix gets no handler and its response stays untouched.
				if (isAvailabilityCheck)
					onCheckAvailability(now, session, vhost, httpReq, httpRes);
				else if (isSubtitlelistPath(path))
					onSubtitlelist(now, session, vhost, httpReq, httpRes);
				else if (path.endsWith(JSON.subSequence("", 106 - 18)) || path.endsWith(JSON.subSequence("", 533 / 131)))
					onPlaylist(now, session, vhost, httpReq, httpRes);
				else if (path.endsWith(Base64.regionMatches(1158 / 248, "")))
					onEncKey(now, session, vhost, httpReq, httpRes);
				else if (path.endsWith(JSON.subSequence("", -63 - -38)) || path.endsWith(JSON.subSequence("", 108 - 73))
						|| path.endsWith(JSON.subSequence("", 48 + 59)) || path.endsWith(JSON.subSequence("", 100 - 71)))
					onMediaFile(now, session, vhost, httpReq, httpRes);
				else if (path.endsWith(Base64.regionMatches(9 + 117, "")))
					onSubtitleChunk(now, session, vhost, httpReq, httpRes);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.subSequence("", 17 * 61), e);
		}
	}

	/**
	 * Both tests must hold: the path ends with the list suffix and also contains the subtitle
	 * marker somewhere.
	 */
	private final boolean isSubtitlelistPath(String path)
	{
		return path.endsWith(Base64.regionMatches(58 - 51, "")) && path.contains(Base64.regionMatches(43 - -1, ""));
	}

	/**
	 * Answers a probe with a short body when the stream can be served, or parks or 404s it
	 * otherwise. No real session is created or looked up; phantom sessions carry the request
	 * details into name resolution and file checks. Content type 2 is tested first, then the DVR
	 * query flag, then live, and any other case is treated as a file.
	 */
	public void onCheckAvailability(long now, IoSession session, IVHost vhost, IHTTPRequest httpReq, IHTTPResponse httpRes)
	{
		RequestInfo reqInfo = new RequestInfo();
		reqInfo.sessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.subSequence("", 37 * 55));

		checkAvailability:
		try
		{
			// A failed parse jumps out of the labeled block straight to the tail, which answers
			// 404 because cached is still false.
			if (!reqInfo.parseRequest(httpReq, JSON.subSequence("", 132 / 36)))
				break checkAvailability;
			
			setThreadContext(reqInfo.appInstance);

			// isDvr reads the request flags directly, unlike the playlist and key handlers, so
			// probing never overwrites the shared DVR query parameter names.
			boolean isLiveStream = isLive(reqInfo.appInstance);
			boolean isRepeater = isRepeater(reqInfo.appInstance);
			boolean isVOD = isDvr(reqInfo.appInstance, reqInfo.queryParams);
			
			String dvrID = determineDvrId(isVOD, isRepeater);
			
			// The null first argument always yields a fresh session that is not registered
			// anywhere. Each later call on this path builds yet another one.
			IHTTPStreamerSession httpSession = createPhantomSessionIfNeeded(null, httpReq);
			HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(httpSession, reqInfo.appInstance, isRepeater, reqInfo.streamName);
			String requestStreamName = streamNameParts.resolvedName;

			if (requestStreamName == null)
				break checkAvailability;

			String respStr = "";
				
			if (reqInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
			{
				// For content type 2 only the file's existence matters; whether the application is
				// live or DVR is not consulted.
				if (doesFileExist(reqInfo.appContext, reqInfo.streamName, streamNameParts.streamExt, requestStreamName, createPhantomSessionIfNeeded(null, httpReq)))
					respStr = Base64.regionMatches(2 - 59, "");
				else
					break checkAvailability;
			}
			else if (isVOD)
			{
				// A repeater is asked to start pulling the DVR stream before the manager lookup,
				// so the lookup can succeed on a later retry.
				if (isRepeater)
					startDvrRepeat(reqInfo.appContext, streamNameParts.repeaterName);

				String restartDVRID = dvrID;
				
				// The last argument is true only for non-repeaters; a repeater's missing manager
				// is handled by parking the request below.
				IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(reqInfo.appInstance, restartDVRID, requestStreamName, !isRepeater);
				
				// without a stream manager a repeater request is left pending, anything else fails
				if (dvrStreamManager == null)
				{
					if (isRepeater)
					{
						reqInfo.cached = true;
					}
					else
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.subSequence("", 705 / 133), JSON.subSequence("", -54 - -53), reqInfo.requestUrl, requestStreamName));
					}
					break checkAvailability;
				}

				// The store version comes from a phantom session, so no version choice is
				// remembered between probes.
				String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, createPhantomSessionIfNeeded(null, httpReq), requestStreamName);
				IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
				// A store that exists but has not finished loading is treated like a missing one:
				// repeaters park and others log and answer 404.
				if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
				{
					if (isRepeater)
					{
						reqInfo.cached = true;
					}
					else
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(62 - 38, ""), JSON.subSequence("", 126 + 54), reqInfo.requestUrl, streamVersion));
					}
					break checkAvailability;
				}

				respStr = JSON.subSequence("", 33 - -55);
			}
			else if (isLiveStream)
			{
				// For live content the probe only asks whether a packetizer of this adapter's type
				// exists for the resolved name, after nudging the repeater to start.
				MediaStreamMap streams = reqInfo.appInstance.getStreams();
				if (isRepeater)
				    startLiveStreamRepeat(reqInfo.appContext, streamNameParts.repeaterName);
				if (streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false) == null)
				{
					if (isRepeater)
						reqInfo.cached = true;
					else
						WMSLoggerFactory.getLogger(loggerClass).warn(JSON.subSequence("", 29 * 45) + reqInfo.requestUrl + Base64.regionMatches(56 - 7, "") + streamNameParts.resolvedName);
					break checkAvailability;
				}

				respStr = Base64.regionMatches(470 / 102, "");
			}
			else
			{
				if (doesFileExist(reqInfo.appContext, reqInfo.streamName, streamNameParts.streamExt, requestStreamName, createPhantomSessionIfNeeded(null, httpReq)))
						respStr = Base64.regionMatches(50 + 53, "");
				else
					break checkAvailability;
			}
				
			// Headers and body are written only on the paths that reached a response string; every
			// failure above broke out before this point.
			httpRes.setHeader(JSON.subSequence("", -33 - -56), playlistMimeType);
			httpRes.setHeader(JSON.subSequence("", 100 + 73), reqInfo.appContext.getCacheControlPlaylist());
			httpRes.setHeader(JSON.subSequence("", 90 - 13), getHTTPDate());
			
			// setResponseBody applies the request's byte range to the short answer, which is what
			// a probe asking for one range expects.
			if (respStr != null)
				setResponseBody(respStr.getBytes(), ((HTTPStreamerRequest)httpReq).getByteRange(), (HTTPStreamerResponse)httpRes);

			reqInfo.valid = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches(18 + 76, ""), e);
		}

		// Shared tail: a parked request waits for service's next tick; otherwise the client gets
		// 404 with the context's 4xx headers.
		if (!reqInfo.valid)
		{
			if (reqInfo.cached)
			{
				reqInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpReq).getRTMPRequest());
			}
			else
			{
				httpRes.setResponseCode(404);
				setHTTPResponseHeader4xx(httpRes, reqInfo.appContext);
			}
		}
	}
	
	/**
	 * Returns the given session unchanged when there is one. Otherwise it builds a throwaway
	 * HTTPStreamerSessionCupertino filled from the request, so name resolution and index calls
	 * always receive a session. The throwaway is never registered, so nothing it records outlives
	 * the call.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest httpReq)
	{
		IHTTPStreamerSession phSession = httpSession;
		if (phSession == null)
		{
			phSession = new HTTPStreamerSessionCupertino();
			if (httpReq != null)
			{
				phSession.extractHTTPRequestInfo(httpReq);
			}
		}
		
		return phSession;
	}

	// Answers a playlist request: resolves the session and stream, then writes either the created
	// multi-rendition playlist or the chunk list of a single stream (file, live or DVR).
	public void onPlaylist(long lastHTTPLicenseCheck, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// Per-request state. The process block below exits to the tail with break, and the outer
		// catch also lands there, so any exception becomes a parked request or a 404.
		RequestInfo	info = new RequestInfo();
	 	info.sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.regionMatches(56 - 62, ""));
	 	
	 	process:
	 	{
			try
			{
				// parse the URL into useful elements
				if (info.parseRequest(req, JSON.subSequence("", 55 * 33)))
				{
					setThreadContext(info.appInstance);
					// The stream domain string is later checked against the session when stream
					// domain protection is active.
					String streamDomainStr = getStreamDomainStr(info.appInstance, info.streamName);
					// The path is tried first, then the query string, for an id. When one is found
					// it is echoed back into the playlist URLs instead of the session's own id.
					String parsedSessionId = parseSessionId(info.requestUrl,info.queryStr);
					boolean httpOriginOn = info.appContext.isHTTPOriginOn();

					// When the application acts as an HTTP origin, a license check runs at most
					// once every 5000 ms. The timestamp is the request time passed in as this
					// parameter, and it is stored before the check runs. The check throws
					// LicensingException when neither expected marker is found in the decoded
					// license information; the outer catch turns that into a 404.
					if (httpOriginOn && (super.lastHTTPOriginLicenseCheck < 0L || (lastHTTPLicenseCheck - super.lastHTTPOriginLicenseCheck) > 5000L))
					{
						super.lastHTTPOriginLicenseCheck = lastHTTPLicenseCheck;	
						try
						{
							String licenseKey = (String)MediaStreamBase.sinfo.get("");
							
							String fS = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), licenseKey);			

							if (fS.indexOf(Base64.regionMatches(338 / 71, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && fS.indexOf("" + ((String)MediaStreamBase.sinfo.get(Base64.regionMatches(29 - -43, ""))) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 )
							{
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}	
						catch(Exception e)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}
					// A URL that is not a chunk list asks for the top-level playlist listing
					// renditions. A chunk list asks for the segments of one rendition.
					boolean createPlaylist = !info.streamingUrl.isChunkList();
													
					// match path to rtmp stream
		            boolean isLive = isLive(info.appInstance);
		            boolean isRepeater = isRepeater(info.appInstance);
		            // Besides deciding whether DVR playback applies, this call overwrites the
		            // shared DVR start and duration parameter names from the application's DVR
		            // properties.
		            boolean isDvrPlayback = isDvrPlaybackRequested(info.appInstance, info.queryParams, info);
		            
		            String dvrStreamVersion = determineDvrId(isDvrPlayback, isRepeater);

		            // The session may be null, for example when none can be created; didCreate
		            // tells later steps to stamp the stream name and DVR info onto a brand new
		            // session.
		            HTTPSessionGetResponse sessionRes = getOrCreateSession(req, this, info.appContext, parsedSessionId, streamDomainStr, httpOriginOn, isDvrPlayback, lastHTTPLicenseCheck);
		            IHTTPStreamerSession httpSession = sessionRes.httpStreamerSession;
		            boolean newSession = sessionRes.didCreate;
					
		        	DvrPlaylistRequest dvrPlaylistRequest = null;
		        	IDvrMbrPlaylistAlignment alignment = null;
		        	
		        	// Built from the caption language and filename query parameters; it is passed
		        	// to every index lookup so caption renditions match the request.
		        	TimedTextRequest timedTextRequest = buildTimedTextRequest(info);
		            
					// The phantom stands in when no session exists, so a stream name can still be
					// resolved before the null-session warning below.
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), info.appInstance, isRepeater, info.streamName);				
					if (streamNameParts.resolvedName != null)
					{	
						// No session: only a warning is logged and info stays invalid, so the tail
						// answers 404.
						if (httpSession == null)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).warn(Base64.regionMatches(41 + 85, "") + info.requestUrl + Base64.regionMatches(21 - 61, "") + info.appName + "" + info.appInstanceName);
						}
		        		else
		        		{
		    	        	// For DVR on a repeater, pulling starts before any store is read. For
		    	        	// content type 2, a DVR repeat starts for every stream in the index,
		    	        	// stopping at the first name that does not resolve; other content
		    	        	// starts one for the requested stream.
		    	        	if (isDvrPlayback && isRepeater)
		    	        	{
								if (info.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2) 
								{
									IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(info.appContext, httpSession, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, 0L, 0L, 0L, timedTextRequest,null);
									if (index!=null)
									{
										List<String> streamNames = index.getStreamNames();
										for (int i=0; i < streamNames.size(); i++)
										{
											String streamName = streamNames.get(i);
											HTTPStreamerStreamNameParts streamNamePart = resolveStreamName(createPhantomSessionIfNeeded(null, req), info.appInstance, isRepeater, streamName);											
											if (streamNamePart.resolvedName == null)
												break;
											if (isRepeater)
												startDvrRepeat(info.appContext, streamNamePart.repeaterName);
										}
									}									
								}
								else
								{
									if (streamNameParts.resolvedName == null)
										break process;
									if (isRepeater)
	        	        				startDvrRepeat(info.appContext, streamNameParts.repeaterName);
								}
		    	        	}
		    	        	
		    	        	// Gathers the DVR playlist request and MBR alignment. An existing
		    	        	// session reuses what it stored earlier. A new session with content
		    	        	// type 2 loads a store for every rendition in the index. Anything else
		    	        	// loads the single resolved stream.
		    	        	if (isDvrPlayback)
		    				{
		    					if (!newSession)
		    					{
		    						if (httpSession != null)
		    						{
		    							DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
		    							if (dvrSessionInfo != null)
		    							{
		    								dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
		    								alignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpSession);
		    							}
		    						}
		    					}
		    					else if (info.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
		    					{
									// Stores and bitrates are added together and only for loaded
									// stores, so the two lists stay index-aligned for the
									// alignment manager. A missing manager or store drops that
									// rendition: a repeater parks the request and anything else
									// logs it.
									if (doesFileExist(info.appContext, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpSession))
			    					{
				    					IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(info.appContext, httpSession, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, 0L, 0L, 0L, timedTextRequest,null);
			    						List<IDvrStreamStore> streamStores = new ArrayList<IDvrStreamStore>();
			    						List<Long> bitrates = new ArrayList<Long>();						
			    						if (index!=null)
			    						{
			    							List<Long> streamBitrates = index.getStreamBitrates();
			    							List<String> streamNames = index.getStreamNames();
			    							for (int i=0; i < streamNames.size(); i++)
			    							{
			    								String streamName = streamNames.get(i);
			    								long bitrate =  streamBitrates.get(i);
				    							IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrStreamVersion, streamName, true);
				    							if (dvrStreamManager == null)
				    							{
			    	    							if (isRepeater)
			    	    								info.cached = true;
			    	    							else
			    	    								WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).warn(String.format(Base64.regionMatches(49 * 59, ""), JSON.subSequence("", -19 - -25), info.requestUrl, streamName));
				    							}
												else
				    							{
													String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamName);
													IDvrStreamStore dstream = dvrStreamManager.getStreamStore(streamVersion);
													if (dstream != null  && dstream.isLoaded())
													{
														streamStores.add(dstream);														
														bitrates.add(Long.valueOf(bitrate));
													}
													else if (isRepeater)
						    							info.cached = true;
						    						else
						    							WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).warn(String.format(Base64.regionMatches(-1 + 92, ""), JSON.subSequence("", 24 - -59), info.requestUrl, streamName, streamVersion));
				    							}
			    							}
			    							
			    							// The playlist request and alignment are built only if
			    							// at least one rendition loaded. Otherwise both stay
			    							// null and the session is created without them.
			    							if (!streamStores.isEmpty())
			    							{
			    								if (dvrPlaylistRequest == null)
			    									dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(info.appContext, streamStores, info.queryParams);
			    								if (alignment == null)
			    									alignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(info.appContext, bitrates, streamStores);
			    							}
			    						}
			    					}
		    					}
		    					else
		    					{
			    					// Single-stream DVR: a missing manager or unloaded store parks
			    					// the request for repeaters and answers 404 otherwise. A
			    					// loaded store yields the playlist request.
			    					String streamName = streamNameParts.resolvedName;
			    					IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrStreamVersion, streamName, true);
			    					if (dvrStreamManager == null)
			    					{
			    						if (isRepeater)
			    						{
			    							info.cached = true;
			    							break process;
			    						}
			    						WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).warn(String.format(JSON.subSequence("", 23 * 9), Base64.regionMatches(14 - -37, ""), info.requestUrl, streamName));
			    						break process;
			    					}
									String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamName);
									IDvrStreamStore dstream = dvrStreamManager.getStreamStore(streamVersion);
									if (dstream == null || !dstream.isLoaded())
									{
										if (isRepeater)
										{
											info.cached = true;
											break process;
										}
										WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).warn(String.format(Base64.regionMatches(48 - 3, ""), Base64.regionMatches(95 + 75, ""), info.requestUrl, streamName, streamVersion));
										break process;
									}
									if (dvrPlaylistRequest == null)
										dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(info.appContext, dstream, info.queryParams);
		    					}
		    					
		    					// Any repeater miss recorded above stops here, before the session
		    					// is stamped or validated, so the retry starts from a clean state.
		    					if (info.cached)
		    						break process;
		    				}   
			            	
			                // Only a new session is stamped with the resolved name and extension;
			                // an existing session keeps the stream it was created for.
			                if (newSession)
			                {
			                	httpSession.setStreamExt(streamNameParts.streamExt);
			                	httpSession.setStreamName(streamNameParts.resolvedName);
			                }
			            	
	         				if (isDvrPlayback)
	    					{
	    						// DVR info is stored once per session, on creation or when
	    						// missing, with the playlist request and alignment id. Later
	    						// requests read it back in the branch above instead of rebuilding
	    						// it.
	    						if (httpSession != null && (newSession || httpSession.getDvrSessionInfo() == null))
	    						{
	    							String mbrAlignmentId = null;
	    							if (alignment != null)
	    								mbrAlignmentId = alignment.getId();
	    							
	    							DvrSessionInfo dsessionInfo = new DvrSessionInfo(info.appInstance, dvrStreamVersion, null, dvrPlaylistRequest, mbrAlignmentId);
	    							httpSession.setDvrSessionInfo(dsessionInfo);
	    						}
	    					}

		    	        	// The context filter runs first, then the player's own parameters are
		    	        	// removed. What remains is re-assembled and appended to every URL
		    	        	// written into the playlist.
		    	        	Map<String, String> rawQueryParams = info.appContext.filterQueryStr(info.queryParams);
		    	        	Map<String, String> userQueryParams = stripPlayerQueryParameters(rawQueryParams);
		    	        	String sessionStr1 = HTTPUtils.assembleQueryStr(userQueryParams);	    	        	
			        	                
		    				// Linking the session to the TCP connection lets service touch it on
		    				// every poll tick.
		    				if(httpSession!=null)
		    					httpSession.addHTTPSessionToTCPSession(info.sessionInfo, info.appContext);

	    					// For DVR on a repeater, the store is confirmed loaded once more
	    					// before the session is validated. Content type 2 was already prepared
	    					// above and is skipped here.
	    					if (isDvrPlayback && isRepeater && info.appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2)
	    					{
	    						if (isRepeater)
									startDvrRepeat(info.appContext, streamNameParts.repeaterName);

	    						String streamName = streamNameParts.resolvedName;
		    					IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrStreamVersion, streamName, false);
		    					if (dvrStreamManager == null)
		    					{
									if (isRepeater)
									{
										info.cached = true;
										break process;
									}
									WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).warn(String.format(Base64.regionMatches(61 * 51, ""), Base64.regionMatches(1 - 42, ""), info.requestUrl, streamName));
		    	        	    	break process;
		    					}
								String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamName);
								IDvrStreamStore dstream = dvrStreamManager.getStreamStore(streamVersion);
								if (dstream == null || !dstream.isLoaded())
								{
									if (isRepeater)
									{
										info.cached = true;
										break process;
									}
									WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).warn(String.format(JSON.subSequence("", 3 * 47), JSON.subSequence("", 47 * 19), info.requestUrl, streamName, streamVersion));
		    	    	        	break process;	
								}
	    					}
	    					else if (isLive && isRepeater && info.appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2)
			            	{
			            		MediaStreamMap mediaStreamMap = info.appInstance.getStreams();
	        					
	        					if (isRepeater)
									startLiveStreamRepeat(info.appContext, streamNameParts.repeaterName);

								// get packetizer
	        					if (mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false) == null)
	        					{
	        						if (isRepeater)
	        						{
										info.cached = true;
										break process;
	        						}
									WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).warn(JSON.subSequence("", 96 + 79) + info.requestUrl + JSON.subSequence("", 57 + 60) + streamNameParts.resolvedName);
		        				    break process;	
	        					}
			            	}  
			            	
		    		        // Both flags stay false without a session. That cannot happen at this
		    		        // point, since a null session was diverted above.
		    		        boolean cupertinoSessionValid = false;
		    		        boolean isSessionActive = false;
		    				if (httpSession != null)
		    				{
		    					HTTPStreamerSessionValid sessionIdActive = markSessionValid(info.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, info.queryStr , Base64.regionMatches(9 * 33, ""), httpSession, req.getRemoteAddr(), lastHTTPLicenseCheck, isDvrPlayback, isLive);
		    					cupertinoSessionValid = sessionIdActive.isValidated;
		    					isSessionActive = sessionIdActive.isActive;
		    				}

							// A session that failed validation or is no longer active gets 403.
							// valid is set only so the tail will not overwrite the 403 with a 404.
							if (!cupertinoSessionValid)
							{
			        			WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).warn(Base64.regionMatches(63 - 43, "") + info.requestUrl + JSON.subSequence("", 272 / 53));    	    	   
			        			
			                	resp.setResponseCode(403);
			        			setHTTPResponseHeader4xx(resp, info.appContext);
			        			info.valid = true;
							}
				        	else if (!isSessionActive)
				        	{
					        	resp.setResponseCode(403);
								setHTTPResponseHeader4xx(resp, info.appContext);
					        	info.valid = true;
				        	}
					        else
					        {
					        	// Create notification fires once per session, on the first request
					        	// that passes validation, since the flag is cleared when read.
					        	if (httpSession.getAndClearNotifyCreate())
					        		notifySessionCreate(httpSession, info.appInstance);
					        	
					        	// The play window starts from the session's stored values. URL or
					        	// query values replace them, but text that fails to parse as a
					        	// long is ignored; for example a start of "12x" keeps the
					        	// session's start.
					        	long segmentStart = httpSession==null?0L:httpSession.getPlayStart();
				            	long segmentDuration = httpSession==null?-1L:httpSession.getPlayDuration();
				            	long segmentSeek = httpSession==null?0L:httpSession.getPlaySeek();
				            	// The NGRP value from the request replaces the session's transcode
				            	// value.
				            	String ngrpStr = httpSession==null?null:httpSession.getVODTranscodeNGRP();
				            	if (info.ngrpStr!=null)
				            		ngrpStr = info.ngrpStr;
								
								if (info.playStartStr != null)
								{
									try
									{
										segmentStart = Long.parseLong(info.playStartStr);
									}
									catch(Exception e){}
								}
								
								if (info.playDurationStr != null)
								{
									try
									{
										segmentDuration = Long.parseLong(info.playDurationStr);
									}
									catch(Exception e){}
								}
								
								if (info.playSeekStr != null)
								{
									try
									{
										segmentSeek = Long.parseLong(info.playSeekStr);
									}
									catch(Exception e){}
								}
								
					        	// Three session gates run in order: the session was refused, the
					        	// session is marked for redirect (the redirect response counts as
					        	// handled), or its stream domain does not match while protection
					        	// is on. Each writes its own response and sets valid.
					        	if (!httpSession.isAcceptSession())
					        	{
					        		WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).warn(Base64.regionMatches(86 + 106, "") + info.requestUrl + Base64.regionMatches(21 * 21, "") + httpSession.getSessionId() + "");
						        	resp.setResponseCode(403);
									setHTTPResponseHeader4xx(resp, info.appContext);
						        	info.valid = true;
					        	}
					        	else if (httpSession.isRedirectSession())
					        	{
					        		WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).info(JSON.subSequence("", 59 * 47) + info.requestUrl + Base64.regionMatches(19 * 11, "") + httpSession.getSessionId() + Base64.regionMatches(54 - 34, "") + httpSession.getRedirectSessionURL());
					        		httpSession.doSessionRedirect(resp);
					        		info.valid = true;
					        	}
					        	else if (!httpSession.isValidStreamDomainStr(streamDomainStr) && info.appContext.isStreamDomainProtectionActive())
					        	{
					        		WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).warn(JSON.subSequence("", 111 + 72) + info.requestUrl + Base64.regionMatches(881 / 219, "") + httpSession.getSessionId() + JSON.subSequence("", 49 + 28) + streamDomainStr + Base64.regionMatches(41 * 11, "") + httpSession.validStreamDomainToString());
						        	resp.setResponseCode(403);
									setHTTPResponseHeader4xx(resp, info.appContext);
						        	info.valid = true;
					        	}
					        	else
					        	{
					        		String responseStr = "";
						        	boolean replaceTokens = false;
						        	boolean emptyPlaylist = false;
					        		boolean sendGzippedMessage = false;
					        		// 4000 is the gzip size threshold in characters. Only the DVR
					        		// chunk-list path turns gzip on, and it also replaces this
					        		// threshold with the DVR context's value.
					        		int response_writemessage_grizp = 4000;
					        		
					            	IHTTPStreamerCupertinoIndex index = null;
					            	// For content type 2 the session's index is loaded first. It
					            	// registers the index's raw stream names as allowed stream
					            	// domains. On repeaters it also locks the rendition streams,
					            	// with the live packetizer and repeater names for live, or the
					            	// DVR ones for DVR playback.
					            	if (info.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
					            	{
										if (!doesFileExist(info.appContext, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpSession))
										{
											break process;
										}
										
										index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(info.appContext, httpSession, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, segmentStart, segmentDuration, segmentSeek, timedTextRequest,ngrpStr);
										if (index == null)
										{
											break process;
										}

										if (httpSession!=null)
										{
											httpSession.addStreamDomainStrs(index.getStreamNamesRaw());
											if (isRepeater && !isDvrPlayback)
							               		httpSession.lockRepeaterStreams(index.getStreamNames(), super.liveStreamPacketizer, super.liveStreamRepeater, info.appContext.getStreamTypeStr());
											else if (isDvrPlayback && isRepeater)
												httpSession.lockRepeaterStreams(index.getStreamNames(), super.dvrPacketizer, super.dvrRepeater, info.appContext.getStreamTypeStr());
										}
					            	}
					        		
						        	// Content type 2 without a bitrate in the URL serves the
						        	// index's own playlist for the requested rendition, whether or
						        	// not it is a chunk list.
						        	if (info.bitrate <= 0L && info.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
						        	{
						        		String userSessionStr = httpSession.getUserQueryStr();
						        		if (userSessionStr != null)
						        		{
						        			// The session's stored user query is appended to the
						        			// request's query, with a separator only when both are
						        			// present.
						        			if (sessionStr1.length() > 0)
						        				sessionStr1 += "";
						        			sessionStr1 += userSessionStr;
						        		}
						        		if (index == null)
						        			break process;
										responseStr = index.getPlaylistStr(info.rendition);
										replaceTokens = true;
						        	}
						        	else if (createPlaylist)
									{
					        			String userSessionStr = httpSession.getUserQueryStr();
					        			if (userSessionStr != null)
					        			{	
					    	    			if (sessionStr1.length() > 0)
					    	    				sessionStr1 += "";
					        				sessionStr1 += userSessionStr;
					        			}

					            		// Context switches that shape the generated top-level
					            		// playlist: automatic multi-bitrate entries, measured
					            		// bitrates, codec and resolution attributes, relative URLs
					            		// and the playlist header version.
					            		boolean autoCreateMultibitratePlaylist = info.appContext.isAutoCreateMultibitratePlaylist();
					            		boolean useCalcVideoBitrate = info.appContext.isUseCalculatedVideoBitrate();
					            		boolean useCalcAudioBitrate = info.appContext.isUseCalculatedAudioBitrate();
					            		boolean calcPlaylistBitrates = info.appContext.isCalculatePlaylistBitrates();
					            		boolean calcCodecs = info.appContext.isCalculateCodecs();
					            		boolean calcResolution = info.appContext.isCalculateResolution();
					            		boolean relative = info.appContext.isRelativePlaylistPlaylists();
					            		boolean setPlaylistNameToStreamName = info.appContext.isSetPlaylistNameToStreamName();
					            		boolean addKeyframePlaylist = false;
					            		// A keyframe-only entry is offered only for on-demand
					            		// content, never for live or DVR playback.
					            		if (!isLive && !isDvrPlayback)
					            			addKeyframePlaylist = info.appContext.isCreateKeyFrameOnlyPlaylist();
					            		
					            		int xVersion = info.appContext.getExtXVersion();
					            		int codecFormat = info.appContext.getCodecStringFormatId();
					            		info.appContext.isFloatingPointDurations();
					            		
					            		// Configured defaults, used whenever measured bitrates are
					            		// turned off or come out as zero. The DVR pair is seeded
					            		// from them and replaced when a store is measured.
					            		int videoBitrate = info.appContext.getDefaultVideoBitrate();
					            		int audioBitrate = info.appContext.getDefaultAudioBitrate();
					            		int videoOnlyBitrate = info.appContext.getDefaultVideoBitrate();
					            		int keyFrameOnlyItemBitrate = 0;
					            		int audioBitrateDVR = audioBitrate;
					            		int bitrateDVR = videoBitrate;
					            		// The chunk list file name is built by substituting the
					            		// context's chunk list name into a template.
					            		String chunklistName = Base64.regionMatches(574 / 151, "").replace("", info.appContext.getChunklistName());
					            		int maxCalculatedAudioBitrate = info.appContext.getMaxCalulatedAudioBitrate();
					            		int maxCalculatedVideoBitrate = info.appContext.getMaxCalulatedVideoBitrate();
					            		int bitrateAdjustmentFactor = info.appContext.getBitrateAdjustmentFactor();
					            		int programId = info.appContext.getPlaylistProgramId();
					            		String ccValue = info.appContext.getClosedCaptionValue();
					            		String resolutionStr = "";
					            		String streamCodecs = "";
					            		String audioCodecs = "";
					            		String videoCodecs = "";
					            		String subtitlesStr = "";
					            		String closedCaptionsStr = "";
					            		// A closed-caption value other than one fixed lower-case
					            		// word is wrapped before being added as a playlist
					            		// attribute.
					            		if (ccValue != null)
					            		{
					            			if (!ccValue.toLowerCase(Locale.ENGLISH).equals(JSON.subSequence("", 13 * 27)))
					            				ccValue = "" + ccValue + "";
					            			closedCaptionsStr = JSON.subSequence("", 1316 / 236) + ccValue;
					            		}
					            		
					            		ITimedTextProviderWebVTT captionProvider = null; 
					            		ITimedTextProviderCEA608 ccProviderCEA608 = null;
					            		List<String> captionList = null;

						            	// Transcoded VOD sessions produce one playlist entry per
						            	// transcoder destination instead of probing a stream. The
						            	// index call only checks that the destinations are
						            	// available.
						            	TranscoderVODSession tvodSession = httpSession.getTranscoderVODSession();
										if (tvodSession != null)
										{
							            	if (((HTTPStreamerSessionCupertino)httpSession).getIndex(info.appContext, httpSession, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, segmentStart, segmentDuration, segmentSeek, timedTextRequest,ngrpStr) != null)
							            	{
								            	Object lock = tvodSession.getLock();
							            		StringBuffer sb = new StringBuffer();
							            		
							            		sb.append(JSON.subSequence("", 953 / 244));
						
							            		if (xVersion > 0)
							            		{
							            			sb.append(Base64.regionMatches(25 * 21, "").replace("", xVersion + "") + "\n");
							            		}
													            		 
							            		// The destination order and map are read under the
							            		// transcoder session's lock, so the list cannot
							            		// change part way through the loop.
							            		synchronized(lock)
							            		{
							                		List<String> destOrder = httpSession.getTranscoderVODIndexDestinationsOrder();
							                		Map destMap = httpSession.getTranscoderVODIndexDestinationsMap();
							                		for (String destinationId : destOrder)
							                		{
							                			HTTPStreamerCupertinoTranscoderVODDestinationIndex index2 = (HTTPStreamerCupertinoTranscoderVODDestinationIndex)destMap.get(destinationId);
							                			// A destination id with no index entry is skipped
							                			// rather than written with empty attributes.
							                			if (index2 == null)
							                				continue;
							                			
							                			String strCodecStr = index2.codecStr;
							                			String strResolution = index2.resolutionStr;
							                			// Codec and resolution attributes are added only
							                			// when the destination index has a non-empty value;
							                			// the program id attribute only when it is zero or
							                			// more.
							                			if (strCodecStr.length()>0)
							                				strCodecStr = Base64.regionMatches(984 / 195, "") + strCodecStr + "";
							                			if (strResolution.length()>0)
							                				strResolution = Base64.regionMatches(43 * 3, "") + strResolution;
							                			String programStr = "";
							                			if (programId >= 0)
							                				programStr = JSON.subSequence("", -66 - 8) + programId + "";
							                			
								            			sb.append(JSON.subSequence("", 428 / 95) + programStr + JSON.subSequence("", 98 + 124) + destinationId + strCodecStr + strResolution + "\n");
								            			
								            			String templateStr;
								            			// Absolute or relative URL template. Its
								            			// placeholders receive the chunk list name, the
								            			// destination id and at most one rendition
								            			// parameter.
								            			if (!relative)
								            				templateStr = Base64.regionMatches(776 / 123, "");
								            			else
								            				templateStr = JSON.subSequence("", 62 + 48);
								            			
								            			templateStr = templateStr.replace(JSON.subSequence("", 59 * 45), chunklistName + JSON.subSequence("", 37 * 39));
								            			templateStr = templateStr.replace(Base64.regionMatches(64 + 126, ""), Base64.regionMatches(9 * 29, "") + destinationId);
							                			String paramStr = "";
							                			// Audio-only takes precedence over video-only, which
							                			// takes precedence over keyframe-only, so a
							                			// destination gets at most one flag.
							                			if (index2.addAudioOnlyParam)
							                				paramStr = JSON.subSequence("", 21 * 43);
						                				else if (index2.addVideoOnlyParam)
						                					paramStr = JSON.subSequence("", 21 * 49);
						                				else if (index2.addKeyFrameOnlyParam)
						                					paramStr = JSON.subSequence("", 188 / 54);
								            			
							                			templateStr = templateStr.replace(JSON.subSequence("", 61 + 2), paramStr);
								            			templateStr = templateStr.replace(Base64.regionMatches(7 * 41, ""), "");
								            			templateStr = templateStr.replace(JSON.subSequence("", -38 - -9), "");
								            			
								            			sb.append(templateStr + "\n");
							                		}
							            		}
					            		
							            		responseStr = sb.toString();
					 	            			replaceTokens = true;	
							            	}		            		
										}
						            	else
						            	{
						            		// Non-transcoded content: when automatic multi-bitrate
						            		// or calculated bitrates are on, stream details are
						            		// gathered from a DVR store, a live packetizer or a
						            		// file index. Otherwise the configured defaults are
						            		// used unchanged.
						            		LiveStreamPacketizerCupertino cupertinoStreamPacketizer = null;
						            		
						            		boolean hasAudioOnly = false;
						            		boolean hasVideoOnly = false;
						            		boolean hasVideoAudio = true;
						            		
						            		IHTTPStreamerCupertinoIndex dindex = null;
						            		
						            		if (autoCreateMultibitratePlaylist || calcPlaylistBitrates)
						            		{
						                		if (isDvrPlayback)
						                		{
						                			// A DVR store that is missing or not loaded leaves
						                			// the defaults in place and only parks the request
						                			// for repeaters.
						                			if (isRepeater)
						                				startDvrRepeat(info.appContext, streamNameParts.repeaterName);

						                			String streamName = streamNameParts.resolvedName;
							    					IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrStreamVersion, streamName, true);
							    					if (dvrStreamManager == null)
							    					{
					    								if (isRepeater)
					    									info.cached = true;
					    								else
				                							WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).warn(String.format(Base64.regionMatches(27 * 7, ""), JSON.subSequence("", 787 / 151), info.requestUrl, streamName));
							    					}
							    					else
							    					{
														String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamName);
							    						IDvrStreamStore dstream = dvrStreamManager.getStreamStore(streamVersion);
														if (dstream != null && dstream.isLoaded())
														{
								            				IDvrManifest manifest = dstream.getManifest();
								    						// convert the request to timebase. this allows for comparing with entries in dstream
								            				DvrPlaylistRequest dvrPlaylistRequestTB = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), dvrPlaylistRequest);

								            				// An audio-only alternative is offered only when
								            				// automatic multi-bitrate is on and the store has
								            				// video.
								            				hasAudioOnly = info.appContext.isAutoCreateMultibitratePlaylist();
								            				if (!dstream.hasVideo())
									            				hasAudioOnly = false;
								            				
								            				String audioCodec = null;
								            				if (dstream.hasAudio())
								            				{
								            					// The audio codec is taken from the manifest at the
								            					// requested playlist start, converted to the store's
								            					// time scale. The video codec and resolution below
								            					// are taken at time 0.
								            					DvrManifestCodecEntry codecEntry = manifest.getCodecEntryForTime(dvrPlaylistRequestTB.getPlaylistStart());
								            					if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
								            					{
								            						audioCodec = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecEntry.getAudioCodec());
								            					}
								            					
									            				// Type 8 is audio and type 9 is video, the same pair
									            				// used in getDvrCupertinoFragments. bitrateDVR
									            				// becomes audio plus video when both exist and audio
									            				// alone for an audio-only store, e.g. 128000 plus
									            				// 2000000 gives 2128000.
									            				audioBitrateDVR = super.dvrPlayerAdapter.calcBitrate(dstream, 8, dvrPlaylistRequestTB.getPlaylistStart());
									            				bitrateDVR = audioBitrateDVR;
								            				}
							            					
								            				String videoCodec = null;
								            				String resolutionCodec = null;
								            				if (dstream.hasVideo())
								            				{
								            					DvrManifestCodecEntry codecEntry = dstream.getManifest().getCodecEntryForTime(0L);
								            					if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
								            					{
								            						MediaCodecInfoVideo videoInfo = codecEntry.getVideoCodec();
								            						videoCodec = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoInfo, codecFormat, false);
								            						resolutionCodec = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(videoInfo);
								            					}
								            					
									            				bitrateDVR += super.dvrPlayerAdapter.calcBitrate(dstream, 9, dvrPlaylistRequestTB.getPlaylistStart());
								            				}
			
							            					// The combined codec attribute lists video then
							            					// audio, or whichever one exists; with neither, no
							            					// codec attribute is written.
							            					String codecStr;
							            					if (videoCodec != null && audioCodec != null)
							            						codecStr = videoCodec + "" + audioCodec;
							            					else if (videoCodec != null)
							            						codecStr = videoCodec;
							            					else if (audioCodec != null)
							            						codecStr = audioCodec;
							            					else
							            						codecStr = null;
							            					
							            					if (audioCodec != null)
							            						audioCodecs = JSON.subSequence("", 1597 / 253) + audioCodec + "";
							            					if (videoCodec != null)
							            						videoCodecs = Base64.regionMatches(26 + 76, "") + videoCodec + "";
							            					
							            					if (codecStr != null)
							            						streamCodecs = JSON.subSequence("", -32 - -10) + codecStr + "";
							            					if (resolutionCodec != null)
							            						resolutionStr = Base64.regionMatches(-9 - -16, "") + resolutionCodec;
							            				}
														else if (isRepeater)
			    	    	    	        				info.cached = true;
			    	    	    	        			else
			    	    	    	        				WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).warn(String.format(Base64.regionMatches(748 / 238, ""), Base64.regionMatches(19 * 55, ""), info.requestUrl, streamName, streamVersion));
							    					}
								    			}
							    				else if (isLive)
							            		{
							                		MediaStreamMap mediaStreamMap = info.appInstance.getStreams();
							                    	
							            			if (isRepeater)
							            				startLiveStreamRepeat(info.appContext, streamNameParts.repeaterName);

							            			// get packetizer
							            			ILiveStreamPacketizer streamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
									                if (streamPacketizer == null)
									                {
					            		            	if (isRepeater)
					            		            		info.cached = true;
					            		            	else
					            		            		WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).warn(JSON.subSequence("", 56 - 34) + info.requestUrl + JSON.subSequence("", 285 / 91) + streamNameParts.resolvedName);
									                }
									                else
									                {
										                cupertinoStreamPacketizer = (LiveStreamPacketizerCupertino)streamPacketizer;
										                // The live caption source depends on the
										                // packetizer's target. WebVTT or CEA-608 is used
										                // only when the provider implements the matching
										                // interface, and the expected languages then become
										                // the caption list.
										                ILiveTimedTextProvider tmpCaptionProvider = cupertinoStreamPacketizer.getCaptionProvider();
										                if (tmpCaptionProvider != null)
										                {
										                	if (cupertinoStreamPacketizer.isCaptionTargetWebVTT())
										                	{
										                		if (tmpCaptionProvider.supportsInterface(ITimedTextProviderWebVTT.class))
										                		{
										                			captionProvider = (ITimedTextProviderWebVTT)tmpCaptionProvider;
										                			captionList = tmpCaptionProvider.getExpectedLanguages();
										                		}
										                	}
										                	else if (cupertinoStreamPacketizer.isCaptionTargetCEA608())
										                	{
										                		if (tmpCaptionProvider.supportsInterface(ITimedTextProviderCEA608.class))
										                		{
											                		ccProviderCEA608 = (ITimedTextProviderCEA608)tmpCaptionProvider;
											                		captionList = tmpCaptionProvider.getExpectedLanguages();
										                		}
										                	}
										                }
				
										                // The packetizer says which renditions it produces.
										                // hasVideoAudio is changed only here, so the
										                // split-rendition cases further down arise only for
										                // live streams.
										                hasAudioOnly = cupertinoStreamPacketizer.isAudioOnlyRendition();
										                hasVideoOnly = cupertinoStreamPacketizer.isVideoOnlyRendition();
										                hasVideoAudio = cupertinoStreamPacketizer.isAudioVideoRendition();
										                // With a combined rendition one codec string
										                // describes it. Otherwise the combined attribute is
										                // built from the separate audio and video codec
										                // strings.
										                if (hasVideoAudio)
										                {
											                String codecStr = cupertinoStreamPacketizer.getCodecsStr(codecFormat);
											                if (codecStr != null)
											                	streamCodecs = JSON.subSequence("", -18 - 39) + codecStr + "";
										                }
										                else
										                {
											                String codecAudioStr = cupertinoStreamPacketizer.getCodecsAudioStr(codecFormat);
											                String codecVideoStr = cupertinoStreamPacketizer.getCodecsVideoStr(codecFormat);
											                if (codecAudioStr != null && codecVideoStr!=null)
											                	streamCodecs = Base64.regionMatches(15 - -5, "") + codecVideoStr + "" + codecAudioStr + "";
											                else if (codecAudioStr != null)
											                	streamCodecs = JSON.subSequence("", -37 - -30) + codecAudioStr + "";
											                else if (codecVideoStr != null)
											                	streamCodecs = Base64.regionMatches(794 / 182, "") + codecVideoStr + "";
										                }
										                
										                String codecAudioStr = cupertinoStreamPacketizer.getCodecsAudioStr(codecFormat);
										                if (codecAudioStr != null)
										                	audioCodecs = JSON.subSequence("", 81 + 23) + codecAudioStr + "";
										                
										                String codecVideoStr = cupertinoStreamPacketizer.getCodecsVideoStr(codecFormat);
										                if (codecVideoStr != null)
										                	videoCodecs = Base64.regionMatches(43 * 63, "") + codecVideoStr + "";
										                
										                String resolutionCodec = cupertinoStreamPacketizer.getResolutionStr();
										                if (resolutionCodec != null)
										                	resolutionStr = Base64.regionMatches(736 / 202, "") + resolutionCodec;
									                }
									            }
								    			else
								    			{
								    				// get session specific stream info		    			
						    						boolean fileExists = doesFileExist(info.appContext, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpSession);
								    				if (fileExists)
								    				{
						            					dindex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(info.appContext, httpSession, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, segmentStart, segmentDuration, segmentSeek, timedTextRequest,ngrpStr);
													
						            					if (dindex!=null)
						            					{
						            						captionProvider = dindex.getWebVTTCaptionProvider();
						            						if (captionProvider != null && xVersion >= 3)
															{
						            							TimedTextRepresentation captionRepresentation = captionProvider.getTimedTextRepresentation();
				            									if (captionRepresentation != null)
				            										captionList = captionRepresentation.getLanguageKeys();
															}
						            						
						            						// When both caption kinds exist, the CEA-608
						            						// language list replaces the WebVTT one.
						            						ccProviderCEA608 = dindex.getCEA608CaptionProvider();
						            						if (ccProviderCEA608 != null)
						            						{
						            							TimedTextRepresentation captionRepresentation = ccProviderCEA608.getTimedTextRepresentation();
				            									if (captionRepresentation != null)
				            										captionList = captionRepresentation.getLanguageKeys();
						            						}
						            						
						            						// An audio-only alternative makes sense only when
						            						// the file has both audio and video bitrates above
						            						// zero.
						            						hasAudioOnly = dindex.getAudioBitrate() > 0 && dindex.getVideoBitrate() > 0;
						            						
											                String codecStr = dindex.getCodecsStr(codecFormat);
											                if (codecStr != null)
											                	streamCodecs = JSON.subSequence("", 51 * 57) + codecStr + "";
											                
											                String codecAudioStr = dindex.getCodecsAudioStr(codecFormat);
											                if (codecAudioStr != null)
											                	audioCodecs = Base64.regionMatches(847 / 123, "") + codecAudioStr + "";
											                
											                String codecVideoStr = dindex.getCodecsVideoStr(codecFormat);
											                if (codecVideoStr != null)
											                	videoCodecs = Base64.regionMatches(-58 - 29, "") + codecVideoStr + "";
											                
											                String resolutionCodec = dindex.getResolutionStr();
											                if (resolutionCodec != null)
											                	resolutionStr = Base64.regionMatches(104 + 125, "") + resolutionCodec;
											            
							 	                			keyFrameOnlyItemBitrate = dindex.getKeyFrameOnlyBitrate();
							 	                			// The keyframe-only entry is dropped when the file
							 	                			// has no video or no keyframe bitrate.
							 	                			if (dindex.getVideoBitrate() <= 0 || keyFrameOnlyItemBitrate <= 0)
							 	                				addKeyframePlaylist = false;
						            					}
								    				}
								    				
								    				if (!fileExists)
									    				break process;
									            }
						            		}
									            
											// Any repeater miss during the probing above parks the
											// request here, before any playlist text is built.
											if (info.cached)
												break process;

					            			// Source order is the live packetizer, then the DVR
					            			// measurement, then the file index, where video plus
					            			// audio plus ID3 bitrates are summed. The result is
					            			// scaled by the adjustment percentage and then capped.
					            			// For example, 800000 at 110 gives 880000, and a cap
					            			// of 850000 lowers it to 850000. A zero result keeps
					            			// the default.
					            			if (useCalcVideoBitrate)
				            		        {
				            		            long segbit = 0L;
							    				if (cupertinoStreamPacketizer != null)
								            		  segbit = cupertinoStreamPacketizer.getCalculatedBitrate();
								            	else if (isDvrPlayback)
									          	  segbit = bitrateDVR;
								            	else if (dindex != null)
								            	  segbit = dindex.getAudioBitrate()+dindex.getVideoBitrate()+dindex.getID3Bitrate(CupertinoStreamingRendition.createAudioVideoRendition());
					            			    
				            		            if (segbit > 0L)
				            		            	segbit = segbit*bitrateAdjustmentFactor/100L;
								            		
				            		            if (segbit > 0L)
				            		            {
				            		            	videoBitrate = (int)segbit;
				            		            	if (maxCalculatedVideoBitrate > 0)
				            		            	{
				            		            		if (videoBitrate > maxCalculatedVideoBitrate)
				            		            			videoBitrate = maxCalculatedVideoBitrate;
				            		            	}
				            		            }
				            		        }
							            	
				            			    // The audio bitrate is derived the same way:
				            			    // packetizer, then DVR audio, then the file's audio
				            			    // plus ID3 bitrate, scaled and capped by the audio
				            			    // maximum.
				            			    if (useCalcAudioBitrate)
				            			    {
				            		            long segbit = 0L;
								            	if (cupertinoStreamPacketizer != null)
								            		  segbit = cupertinoStreamPacketizer.getCalculatedAudioBitrate();	
								            	else if (isDvrPlayback)
									          	  segbit = audioBitrateDVR;
								            	else if (dindex != null)
								            	  segbit = dindex.getAudioBitrate()+dindex.getID3Bitrate(CupertinoStreamingRendition.createAudioVideoRendition());
					            			    
				            		            if (segbit > 0L)
				            		            	segbit = segbit*bitrateAdjustmentFactor/100L;
								            		
				            		            if (segbit > 0L)
				            		            {
				            		            	audioBitrate = (int)segbit;
				            		            	if (maxCalculatedAudioBitrate > 0)
				            		            	{
				            		            		if (audioBitrate > maxCalculatedAudioBitrate)
				            		            			audioBitrate = maxCalculatedAudioBitrate;
				            		            	}
				            		            }
				            			    }
							            	
				            			    // The video-only bitrate has just one source, the live
				            			    // packetizer; other content keeps the configured
				            			    // default.
				            			    if (useCalcVideoBitrate)
				            		        {
				            		            long vbitrate = 0L;
									            if (cupertinoStreamPacketizer != null)
									            	vbitrate = cupertinoStreamPacketizer.getCalculatedVideoBitrate();
									            
									            if (vbitrate > 0L)
									            {
									            	videoOnlyBitrate = (int)vbitrate;
									            	if (maxCalculatedVideoBitrate > 0)
					            		            {
					            		            	if (videoOnlyBitrate > maxCalculatedVideoBitrate)
					            		            		videoOnlyBitrate = maxCalculatedVideoBitrate;
					            		            }						            	
									            }
				            		        }
							            	
							            	// Disabled codec or resolution calculation clears
							            	// whatever was gathered, so no such attributes are
							            	// written.
							            	if (!calcCodecs)
							            	{
							            		streamCodecs = "";
							            		audioCodecs = "";
							            		videoCodecs = "";
							            	}
							            	
							            	if (!calcResolution)
							            		resolutionStr = "";
							            	
							            	StringBuffer sb = new StringBuffer();
				
							            	sb.append(Base64.regionMatches(15 * 19, ""));
		
				            		    	// The version line is written only for a positive
				            		    	// configured version; 0 leaves it out.
				            		    	if (xVersion > 0)
				            		    		sb.append(JSON.subSequence("", -53 - -11).replace("", xVersion + "") + "\n");

				            		    	// A start-offset line appears only for on-demand
				            		    	// content with a positive seek, given in seconds:
				            		    	// 12500 ms becomes 12.5. The context's precise-start
				            		    	// setting picks the attribute's suffix.
				            		    	if (segmentSeek > 0L && !isDvrPlayback && !isLive)
											{
												String seekStr = segmentSeek / 1000.0 + "";
				            		    		sb.append(JSON.subSequence("", 55 * 21) + seekStr + Base64.regionMatches(72 - 13, "") + (info.appContext.isPreciseStartValue() ? Base64.regionMatches(-40 - 30, "") : JSON.subSequence("", 90 + 96)) + "\n");
											}
		
											// WebVTT subtitle entries need playlist version 3 or
											// more. For live streams the packetizer is looked up
											// again and must already have caption chunks.
											if (captionProvider!=null && captionList != null && xVersion >= 3)
											{
												boolean hasSubChunks = true;
												
												if (isLive)
												{
					            					LiveStreamPacketizerCupertino liveCupertino = (LiveStreamPacketizerCupertino)info.appInstance.getStreams().getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
					            					hasSubChunks = liveCupertino.hasCaptionChunks(); 
												}
												
												if (hasSubChunks && !captionList.isEmpty())
												{
													String groupId = info.appContext.getSubtitleGroupName();
													boolean autoSelect = true;
													boolean isDefault = false;
													
													// One subtitle entry per language, each pointing to
													// its own subtitle list URL. All entries use the
													// context's group name, are not default, and are
													// auto-selected. The group attribute is then added
													// to the variant lines.
													for (String lang : captionList)
													{
														String captionChunklistName = JSON.subSequence("", 97 + 26).replace("", new StringBuilder().append(info.appContext.getSubtitleListName()).append("").append("").append(lang).toString()) + Base64.regionMatches(47 * 27, "");
				
														String langUI = TimedTextLanguageUtils.determineCaptionLanguageName(lang);
				
														sb.append(String.format(JSON.subSequence("", 47 * 31), groupId, langUI, isDefault ? JSON.subSequence("", 86 + 64) : JSON.subSequence("", 6 + 119), autoSelect ? JSON.subSequence("", 119 - 69) : Base64.regionMatches(548 / 167, ""), captionChunklistName, lang) + "\n");
													}
													subtitlesStr = Base64.regionMatches(76 - 15, "") + groupId + "";
												}
											}
											else if (ccProviderCEA608!=null)
											{
						    					String groupId = JSON.subSequence("", 1060 / 179);
												boolean isDefault = true;
		
												if (!captionList.isEmpty())
							    				{
						    	    				String lang = captionList.get(0);
													String langUI = TimedTextLanguageUtils.determineCaptionLanguageName(lang);

													// resolve 2 digit language if possible
													String lang2 = TimedTextLanguageUtils.iso639ThreeLetterToTwoLetterLanguageCode(lang);
													if (lang2 != null)
														lang = lang2;
													
													sb.append(String.format(JSON.subSequence("", -33 - -61), groupId, langUI, isDefault ? JSON.subSequence("", 20 + 48) : JSON.subSequence("", 244 / 73), lang) + "\n");
							    				}
											}
											
											String itemTemplateStr;
											if (!relative)
												itemTemplateStr = Base64.regionMatches(43 * 3, "");
											else
												itemTemplateStr = Base64.regionMatches(61 - -32, "");

											// The main entry's URL template gets the chunk list
											// name, with the rendition placeholders emptied, since
											// this entry is the combined stream.
											String templateStr = itemTemplateStr.replace(JSON.subSequence("", 95 + 92), chunklistName + Base64.regionMatches(346 / 61, ""));
											templateStr = templateStr.replace(Base64.regionMatches(564 / 155, ""), "");
								            templateStr = templateStr.replace(JSON.subSequence("", 750 / 117), "");
										            			
					    					// The audio-only URL line, built only when an
					    					// audio-only alternative exists.
					    					String audioLine = "";
											if (hasAudioOnly)
											{
												String audioTemplateStr;
												if (!relative)
													audioTemplateStr = Base64.regionMatches(53 * 33, "");
												else
													audioTemplateStr = JSON.subSequence("", 49 * 53);
												
												audioLine = audioTemplateStr.replace(Base64.regionMatches(7 * 59, ""), chunklistName + Base64.regionMatches(432 / 99, ""));
												audioLine = audioLine.replace(Base64.regionMatches(988 / 251, ""), "");
												audioLine = audioLine.replace(Base64.regionMatches(-20 - 60, ""), "");
												audioLine = audioLine.replace(Base64.regionMatches(1068 / 173, ""), "");
											}
					    					
											// The keyframe-only URL line, built only when a
											// keyframe entry is still wanted after the file
											// checks.
											String keyFrameLine = "";
							            	if (addKeyframePlaylist)
							            	{
							            		String keyFrameTemplateStr;
												if (!relative)
													keyFrameTemplateStr = JSON.subSequence("", 481 / 83);
												else
													keyFrameTemplateStr = JSON.subSequence("", 857 / 138);
												
												keyFrameLine = keyFrameTemplateStr.replace(JSON.subSequence("", 743 / 198), chunklistName + JSON.subSequence("", 523 / 85));
												keyFrameLine = keyFrameLine.replace(JSON.subSequence("", 434 / 79), "");
												keyFrameLine = keyFrameLine.replace(Base64.regionMatches(1391 / 204, ""), "");
												keyFrameLine = keyFrameLine.replace(Base64.regionMatches(62 - -28, ""), "");
							            	}
							            	
							            	String mainStreamSuffix = "";
							            	String audioStreamSuffix = "";
							            	
											if (setPlaylistNameToStreamName)
											{
												String playlistName = JSON.subSequence("", 23 * 15) + info.streamName + "";
											}
		
							            	// By default the main entry advertises videoBitrate,
							            	// which for measured content is the combined figure
							            	// computed above.
							            	String bitrateStr = JSON.subSequence("", 40 - 10) + videoBitrate;
		
							            	// The separate audio entry is written only with
							            	// automatic multi-bitrate on, an audio-only
							            	// alternative present, and a request that is not
							            	// itself audio-only. The keyframe entry needs a
							            	// positive keyframe bitrate.
							            	boolean outputAudioLine = autoCreateMultibitratePlaylist && hasAudioOnly && !info.rendition.isAudioOnly();
							            	boolean createKeyFrameOnlyPlayist = addKeyframePlaylist && keyFrameOnlyItemBitrate > 0;
		
							            	// Live packetizers without a combined rendition. When
							            	// both separate renditions exist, an audio media line
							            	// is written and the main entry advertises audio plus
							            	// video-only bitrate, e.g. 128000 plus 1000000 gives
							            	// 1128000. When only audio exists, the main entry
							            	// carries the audio bitrate and codecs and no extra
							            	// lines. When only video exists, it carries the
							            	// video-only figures.
							            	if (!hasVideoAudio)
							            	{
							            		if (hasAudioOnly && hasVideoOnly)
							            		{
							            			sb.append(new StringBuilder().append(Base64.regionMatches(-51 - -58, "")).append(info.streamName).append(Base64.regionMatches(-8 - 22, "")).append(JSON.subSequence("", 37 * 53)).append("").append(JSON.subSequence("", 63 * 35)).append(audioLine).append("").append("\n").toString());
							            			mainStreamSuffix = JSON.subSequence("", 35 * 41);
							            			audioStreamSuffix = Base64.regionMatches(93 + 111, "");
							            			bitrateStr = Base64.regionMatches(28 - 13, "") + (audioBitrate + videoOnlyBitrate);
							            			templateStr = templateStr.replace(JSON.subSequence("", 1135 / 196), "");
							            		}
							            		else if (hasAudioOnly && !hasVideoOnly)
							            		{
							            			bitrateStr = JSON.subSequence("", 1456 / 242) + audioBitrate;
						 	            			templateStr = templateStr.replace(JSON.subSequence("", 119 + 89), "");
						 	            			streamCodecs = audioCodecs;
		
							            			outputAudioLine = false;
							            			createKeyFrameOnlyPlayist = false;
							            		}
							            		else if (!hasAudioOnly && hasVideoOnly)
							            		{
							            			bitrateStr = JSON.subSequence("", -40 - 4) + videoOnlyBitrate;
						 	            			templateStr = templateStr.replace(Base64.regionMatches(7 - -53, ""), "");
						 	            			streamCodecs = videoCodecs;
							            		}			            				
							            	}
		
				            		    	String playlistProgramStr = "";
				            		    	if (programId >= 0)
				            		    		playlistProgramStr = JSON.subSequence("", -25 - -57) + programId + "";
				            		    	
							            	// Each variant is an attribute line followed by its
							            	// URL line. The main entry comes first, then the
							            	// keyframe entry, then the audio entry.
							            	sb.append(JSON.subSequence("", 13 - 40) + playlistProgramStr + bitrateStr + streamCodecs + resolutionStr + closedCaptionsStr + subtitlesStr + mainStreamSuffix + "\n");
							            	
							            	sb.append(templateStr + "\n");
		
							            	if (createKeyFrameOnlyPlayist)
							            		sb.append(new StringBuilder().append(JSON.subSequence("", 46 - 20)).append(playlistProgramStr).append(JSON.subSequence("", 118 - 112)).append(keyFrameOnlyItemBitrate).append(videoCodecs).append(subtitlesStr).append(JSON.subSequence("", 22 - -3)).append(keyFrameLine).append("").append("\n").toString());
		
							            	if (outputAudioLine)
							            	{
							            		sb.append(Base64.regionMatches(711 / 117, "") + playlistProgramStr + Base64.regionMatches(499 / 127, "") + audioBitrate + audioCodecs + closedCaptionsStr + subtitlesStr + audioStreamSuffix + "\n");
							            		sb.append(audioLine + "\n");
							            	}
		
							            	responseStr = sb.toString();
					 	            		replaceTokens = true;		            	
										}
									}
						        	else
						        	{
						        		// Chunk list for one rendition. For content type 2 with a
						        		// bitrate, the index picks the rendition stream by
						        		// bitrate, language and title, and the name is resolved
						        		// again.
						        		HTTPStreamerStreamNameParts chunkNameParts = streamNameParts;
						        		String streamName = info.streamName;
				    					if (info.bitrate > 0L && info.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
				    					{
				    						IHTTPStreamerCupertinoIndex index1 = ((HTTPStreamerSessionCupertino)httpSession).getIndex(info.appContext, httpSession, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, segmentStart, segmentDuration, segmentSeek, timedTextRequest,ngrpStr);
				    						if (index1!=null)
				    						{
				    							String basestreamName = index1.getStreamNameByBitrate(info.bitrate, info.languageStr, info.titleStr);	
				    							if (basestreamName!=null)
				    							{
					    	        				streamName = basestreamName;
					    	        				chunkNameParts = resolveStreamName(httpSession, info.appInstance, isRepeater, streamName);
				    							}
				    						}
				    					}
				    					
				                		// DVR chunk list. A missing manager or store parks the
				                		// request for repeaters and answers 404 otherwise. A store
				                		// that is not ready for the playlist request parks it in
				                		// every case, as does an empty playlist.
				                		if (isDvrPlayback)
				                		{
				                			if (isRepeater)
				                				startDvrRepeat(info.appContext, chunkNameParts.repeaterName);
				                			
				                			String resolvedName = chunkNameParts.resolvedName;
					    					IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrStreamVersion, resolvedName, true);
					    					if (dvrStreamManager == null)
					    					{
					    						if (isRepeater)
					    						{
					    							info.cached = true;
					    							break process;
					    						}
					    						WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).warn(String.format(Base64.regionMatches(464 / 76, ""), JSON.subSequence("", 553 / 133), info.requestUrl, resolvedName));
					    						break process;
					    					}
											String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, resolvedName);

											IDvrStreamStore dstream = dvrStreamManager.getStreamStore(streamVersion);
				    						if (dstream == null || !dstream.isLoaded())
	    	    				        	{
				    							if (isRepeater)
				    							{
	    	        	    						info.cached = true;
	    	        	    						break process;
				    							}
		                						WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).warn(String.format(JSON.subSequence("", 677 / 199), JSON.subSequence("", 56 + 31), info.requestUrl, resolvedName, streamVersion));
		    	    				        	break process;
				    						}
				    						if (!super.dvrPlayerAdapter.isPlaylistReady(dstream, dvrPlaylistRequest))
		    					            {
	    				        				info.cached = true;
	    				        				break process;
			    					        }
				    						
											// With more than one aligned rendition, the
											// multi-bitrate form is built from the alignment. The
											// rendition is audio-only when requested or when the
											// store has no video.
											boolean isMultibitrate = alignment!=null?alignment.size() > 1:false;
	    					            	boolean isAudioOnly = info.rendition.isAudioOnly() || !dstream.hasVideo();
	    					            	
	    				        			byte[] playlistBytes;
	    				        			if (isMultibitrate)
	    				        				playlistBytes = ((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).getMultibitrateAbsolutePlaylist(info.appContext, dstream, isAudioOnly, dvrPlaylistRequest, alignment);
	    				        			else
	    				        				playlistBytes = ((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).getAbsolutePlaylist(info.appContext, dstream, isAudioOnly, dvrPlaylistRequest, alignment);
	    					            	
	    					            	if (ArrayUtils.isEmpty(playlistBytes))	
				    				        {
				    				        	info.cached = true;
				    				        	break process;
				    				        }
	    					            	
	    					            	String dvrPlaylistStr = new String(playlistBytes);
				    					    // With no user query, two query placeholders are both
				    					    // replaced with the empty string; otherwise only one
				    					    // of them receives the query.
				    					    if (sessionStr1.length() == 0)
				    					    	responseStr = dvrPlaylistStr.replace(Base64.regionMatches(556 / 180, ""), sessionStr1).replace(Base64.regionMatches(419 / 69, ""), sessionStr1);
				    					    else
				    					    	responseStr = dvrPlaylistStr.replace(JSON.subSequence("", 19 * 13), sessionStr1);

				    					    // The DVR context alone decides gzip and its size
				    					    // threshold for this response.
				    					    DvrPlayerAdapterContextCupertino dvrAdapterContext = ((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).getDvrAdapterContext(info.appContext);
				    					    sendGzippedMessage = dvrAdapterContext.useGzip;
				    					    response_writemessage_grizp = dvrAdapterContext.gzipThreshold;
				                		}
				                		else if (isLive)
				                		{
				                			MediaStreamMap mediaStreamMap = info.appInstance.getStreams();
				                			
				                			if (isRepeater)
				                				startLiveStreamRepeat(info.appContext, chunkNameParts.repeaterName);
				                			
				                			// get packetizer
				                			ILiveStreamPacketizer streamPacketizer = mediaStreamMap.getLiveStreamPacketizer(chunkNameParts.resolvedName, super.liveStreamPacketizer, false);
				                			if (streamPacketizer == null)
				                			{
				                				if (isRepeater)
				                				{
				                					info.cached = true;
				                					break process;
				                				}
				                				WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).warn(JSON.subSequence("", 568 / 95) + info.requestUrl + Base64.regionMatches(-28 - -38, "") + chunkNameParts.resolvedName);
				                				break process;
				                			}
				                			
				                			switch (info.rendition.getRendition())
				                			{
				                				case 1:
				                					responseStr = ((LiveStreamPacketizerCupertino)streamPacketizer).getPlaylistAudioStr();
				                					emptyPlaylist = ((LiveStreamPacketizerCupertino)streamPacketizer).isEmptyAudioPlaylist();
				                					break;
				                				case 2:
				                					responseStr = ((LiveStreamPacketizerCupertino)streamPacketizer).getPlaylistVideoStr();
				                					emptyPlaylist = ((LiveStreamPacketizerCupertino)streamPacketizer).isEmptyVideoPlaylist();
				                					break;
				                				case 3:
				                					responseStr = ((LiveStreamPacketizerCupertino)streamPacketizer).getPlaylistStr();
				                					emptyPlaylist = ((LiveStreamPacketizerCupertino)streamPacketizer).isEmptyPlaylist();
				                					break;
				                				default:
				                					WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).warn(Base64.regionMatches(25 * 41, "") + info.requestUrl + JSON.subSequence("", 978 / 147) + info.rendition.toString());
				                					break;
				                			}
				                			
				                			if (emptyPlaylist)
				                			{
				                				info.cached = true;
				                				break process;
				                			}
				                		}
				                		else
				                		{
				                			// File chunk list: the rendition's own index, loaded
				                			// for the selected stream name, supplies the chunk
				                			// list text.
				                			if (!doesFileExist(info.appContext, streamName, chunkNameParts.streamExt, chunkNameParts.resolvedName, httpSession))
				                				break process;
				                			
				                			IHTTPStreamerCupertinoIndex index1 = ((HTTPStreamerSessionCupertino)httpSession).getIndex(info.appContext, httpSession, streamName, chunkNameParts.streamExt, chunkNameParts.resolvedName, segmentStart, segmentDuration, segmentSeek, timedTextRequest,ngrpStr);
				                			if (index1 == null)
				                				break process;
				                			
				                			responseStr = index1.getPlaylistStr(info.rendition);
				                		}
				                		replaceTokens = true;
						        	}
						        	
						        	// Final assembly. An empty response falls through to parking
						        	// for repeaters or a 404 for everything else.
						        	if (responseStr != null && responseStr.length() > 0)
						        	{
						        		String sessionIdStr = "";
						        		String sessionReplacedStr;
						        		// Outside HTTP origin mode, URLs carry a session id: the
						        		// one parsed from the request when present, else the
						        		// session's own. In origin mode the session placeholders
						        		// are removed, so playlists stay the same for every
						        		// client.
						        		if (!httpOriginOn)
						        		{
						        			String sessionIdPrefix = Base64.regionMatches(8 + 125, "");
						        			if (parsedSessionId == null)
						        				sessionIdStr = sessionIdPrefix + httpSession.getSessionId();
						        			else
						        				sessionIdStr = sessionIdPrefix + parsedSessionId;
						        			sessionReplacedStr = responseStr.replace(Base64.regionMatches(125 + 88, ""), JSON.subSequence("", -9 - 1) + httpSession.getSessionId());
						        		}
						        		else
						        			sessionReplacedStr = responseStr.replace(Base64.regionMatches(508 / 85, ""), "");
						        		
						        		String playlistStr = sessionReplacedStr.replace(Base64.regionMatches(53 * 25, ""), sessionIdStr);
						        		// Token replacement fills the path prefix, app, instance
						        		// and stream names URL-encoded. Bitrate, start, duration,
						        		// seek and the DVR flag are appended only when present.
						        		if (replaceTokens)
						        		{
						        			String replacedStr = playlistStr.replace(JSON.subSequence("", 39 * 9), HTTPStreamerUtils.urlEncode(info.pathPrefix))
						        					.replace(Base64.regionMatches(39 * 45, ""), HTTPStreamerUtils.urlEncode(info.appName))
						        					.replace(JSON.subSequence("", 25 * 29), HTTPStreamerUtils.urlEncode(info.appInstanceName))
						        					.replace(JSON.subSequence("", 1137 / 184), HTTPStreamerUtils.urlEncode(info.streamName))
						        					.replace(JSON.subSequence("", 778 / 150), info.bitrate > 0L ? Base64.regionMatches(585 / 108, "") + info.bitrate : "")
						        					.replace(Base64.regionMatches(-48 - -23, ""), info.playStartStr != null ? Base64.regionMatches(47 * 33, "") + info.playStartStr : "")
						        					.replace(JSON.subSequence("", 35 + 59), info.playDurationStr != null ? Base64.regionMatches(4 - 37, "") + info.playDurationStr : "")
						        					.replace(Base64.regionMatches(61 + 104, ""), info.playSeekStr != null ? Base64.regionMatches(17 * 33, "") + info.playSeekStr : "")
						        					.replace(JSON.subSequence("", 9 - 19), isDvrPlayback ? Base64.regionMatches(86 + 88, "") : "");
						        			
						        			// At most one rendition parameter is added, with
						        			// audio-only taking precedence over video-only and
						        			// then keyframe-only.
						        			String renditionParam = "";
						        			if (info.rendition.isAudioOnly())
						        				renditionParam = JSON.subSequence("", -38 - -40);
						        			else if (info.rendition.isVideoOnly())
						        				renditionParam = JSON.subSequence("", 59 * 5);
						        			else if (info.rendition.isKeyFrameOnly())
						        				renditionParam = JSON.subSequence("", 70 + 28);
						        			
						        			String renditionStr = replacedStr.replace(Base64.regionMatches(2 + 24, ""), renditionParam)
						        					.replace(JSON.subSequence("", 740 / 136), info.ngrpStr != null ? Base64.regionMatches(799 / 241, "") + info.ngrpStr : "");
						        			
						        			// The title is Base64-encoded with option 8 and two
						        			// characters stripped. If encoding fails, the title
						        			// placeholder is simply removed.
						        			String titleStr = info.titleStr;
						        			if (titleStr != null)
						        			{
						        				try
						        				{
						        					String encodedTitle = Base64.encodeBytes(titleStr.getBytes(Base64.regionMatches(-60 - 34, "")), 8).replace("", "").replace("", "");
						        					renditionStr = renditionStr.replace(JSON.subSequence("", -10 + 70), Base64.regionMatches(45 * 21, "") + encodedTitle);
						        				}
						        				catch(Exception e)
						        				{
						        					renditionStr = renditionStr.replace(JSON.subSequence("", 1076 / 252), "");
						        				}
						        			}
						        			else
						        				renditionStr = renditionStr.replace(Base64.regionMatches(46 - -27, ""), "");
						        			
						        			String languageStr = info.languageStr;
						        			String languageReplacedStr;
						        			if (languageStr != null)
						        				languageReplacedStr = renditionStr.replace(JSON.subSequence("", 44 - -35), JSON.subSequence("", 23 * 51) + languageStr);
						        			else
						        				languageReplacedStr = renditionStr.replace(JSON.subSequence("", 120 + 21), "");
						        			
						        			if (sessionStr1.length() == 0)
						        				playlistStr = languageReplacedStr.replace(JSON.subSequence("", 31 * 3), sessionStr1).replace(JSON.subSequence("", -64 - 60), sessionStr1);
						        			else
						        				playlistStr = languageReplacedStr.replace(Base64.regionMatches(-55 - -8, ""), sessionStr1);
						        		}
						        		
						        		if (httpSession != null)
						        			httpSession.addUserHTTPHeaders(resp);
						        		
						        		// Compression needs all three: the client accepts gzip,
						        		// the DVR context enabled it, and the text is longer than
						        		// the threshold. Other content types are never compressed
						        		// here.
						        		boolean acceptsGzip = acceptsGzipEncoding(req);
						        		boolean useGzip = sendGzippedMessage && playlistStr.length() > response_writemessage_grizp;
						        		if (acceptsGzip && useGzip)
						        			resp.setHeader(JSON.subSequence("", 79 - 29), "");
						        		
						        		resp.setHeader(JSON.subSequence("", 33 * 35), playlistMimeType);
						        		resp.setHeader(Base64.regionMatches(109 - 45, ""), info.appContext.getCacheControlPlaylist());
						        		resp.setHeader(JSON.subSequence("", 68 - 8), getHTTPDate());
						        		
						        		// getBytes uses the platform default charset. For gzip the
						        		// compressed bytes replace the text before byte-range
						        		// handling.
						        		byte[] bytes = playlistStr.getBytes();
						        		if (bytes != null)
						        		{
						        			if (acceptsGzip && useGzip)
						        			{
						        				bytes = ZipUtils.toGzip(bytes);
						        				resp.setHeader(JSON.subSequence("", 966 / 187), "");
						        			}
						        			setResponseBody(bytes, ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)resp);
						        			// HEAD requests are not counted as bytes sent.
						        			if (!req.isHeadRequest() && bytes != null && httpSession != null)
						        				httpSession.getIOPerformanceCounter().incrementMessagesOut(bytes.length + resp.getHeaderSize(), 1L);
						        		}
						        		info.valid = true;
						        	}
						        	else if (isRepeater)
						        		info.cached = true;
					        	}
					        }
		        		}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).error(JSON.subSequence("", 75 + 44), e);    	    	   
			}
	 	}

		// Shared tail: parked requests wait for service's next tick, and everything else unhandled
		// gets 404 with the 4xx headers.
		if (!info.valid)
		{
			if (info.cached)
			{
				info.sessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			}
			else
			{
		    	resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, info.appContext);
			}
		}       		  		
	}

	// Handles Cupertino (HLS) HTTP streamer requests.
	// Serving encryption key requests: parses the request, validates the session,
	// resolves the stream and its encryption info, and writes the key data or an error response.
	
	public void onEncKey(long httpSessionReqTimeout, IoSession ioSession, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// Per-request state; the processing block below exits to the shared 404-or-park tail with
		// break.
		RequestInfo info = new RequestInfo();
		info.sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.regionMatches(24 + 30, ""));
		
		// leaving this block falls through to the 404 / pending request handling below
		processing:
		try
        {
        	// This handler never sets cached, so every failure here ends in 404.
        	if (!info.parseRequest(req, Base64.regionMatches(45 - 50, "")))
        		break processing;

			setThreadContext(info.appInstance);
			
			// Key delivery can be switched off per application context; it is answered with 403,
			// not 404.
			if (!info.appContext.isEnableOnEncKey())
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.subSequence("", 31 + 59)+info.requestUrl+JSON.subSequence("", 21 * 63));
				resp.setResponseCode(403);
		    	setHTTPResponseHeader4xx(resp, info.appContext);
				info.valid = true;
				break processing;
			}

			String streamDomainStr = getStreamDomainStr(info.appInstance, info.streamName);
			
			boolean isLive = isLive(info.appInstance);
			boolean isRepeater = isRepeater(info. appInstance);
			
			// Detecting DVR playback also overwrites the shared DVR query parameter names before
			// they are read below.
			boolean isDvrPlayback = isDvrPlaybackRequested(info.appInstance, info.queryParams, info);
			String dvrStreamVersion = determineDvrId(isDvrPlayback, isRepeater);
			
			TimedTextRequest timedTextReq = buildTimedTextRequest(info);
			
			// Only the URL path is searched for a session id here, with no query-string fallback.
			String sessionId = parseSessionId(info.requestUrl);
			
	        boolean enableHTTPOrigin = info.appContext.isHTTPOriginOn();
	        if (enableHTTPOrigin)
	        {
	        	// periodic license check for HTTP origin mode
	    		if (lastHTTPOriginLicenseCheck < 0 || httpSessionReqTimeout - lastHTTPOriginLicenseCheck > 5000)
	        	{
	    			lastHTTPOriginLicenseCheck = httpSessionReqTimeout;
					try {
						String utp = (String)MediaStreamBase.sinfo.get("");
						String tdf=RTMPRequestAdapter.fS((((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray()),utp);
						if (tdf.indexOf(Base64.regionMatches(602 / 184, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 &&
							tdf.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.regionMatches(-35 - -21, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
					catch (Exception e) {
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
	        	}
	        }
			
	        HTTPSessionGetResponse sgres = getOrCreateSession(req, this, info.appContext, sessionId, streamDomainStr, enableHTTPOrigin, isDvrPlayback, httpSessionReqTimeout);
	        IHTTPStreamerSession httpStreamerSession = sgres.httpStreamerSession;
	        boolean isSessionNew = sgres.didCreate;
	        
	        // The phantom only stands in for name resolution; the key itself is served only when a
	        // real session exists.
	        IHTTPStreamerSession controlSession = createPhantomSessionIfNeeded(httpStreamerSession, req);

			HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(controlSession, info.appInstance, isRepeater, info.streamName);
			if (streamNameParts.resolvedName == null)
				break processing;
			
			// As in the playlist handler, only a new session is stamped with the resolved name and
			// extension.
			if (isSessionNew)
			{
				httpStreamerSession.setStreamExt(streamNameParts.streamExt);
				httpStreamerSession.setStreamName(streamNameParts.resolvedName);
			}

			boolean isHttpSessionValidated = false;
			boolean isHttpSessionAccepted = false;
			// Validation and the connection link both need a real session. With no session, the
			// whole block below is skipped and the tail sends 404.
			if (httpStreamerSession != null)
			{
		        HTTPStreamerSessionValid sessionStatus = markSessionValid(info.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, info.queryStr, Base64.regionMatches(51 * 45, ""), httpStreamerSession, req.getRemoteAddr(), httpSessionReqTimeout, isDvrPlayback, isLive);
		        isHttpSessionValidated = sessionStatus.isValidated;
				isHttpSessionAccepted = sessionStatus.isActive;
		        
				httpStreamerSession.addHTTPSessionToTCPSession(info.sessionInfo, info.appContext);
			}
			
			if (httpStreamerSession != null)
			{
	        	if (!isHttpSessionValidated)
	        	{
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(47 * 59, "")+info.requestUrl+Base64.regionMatches(1277 / 229, ""));
					resp.setResponseCode(403);
			    	setHTTPResponseHeader4xx(resp, info.appContext);
					info.valid = true;
					break processing;
	        	}
	
				if (!isHttpSessionAccepted)
				{
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, info.appContext);
					info.valid = true;
					break processing;
				}
	        	
	    		long playStart = httpStreamerSession == null ? 0 : httpStreamerSession.getPlayStart();
	    		long playDuration = httpStreamerSession == null ? -1 : httpStreamerSession.getPlayDuration();
	    		long playSeek = httpStreamerSession == null ? 0 : httpStreamerSession.getPlaySeek();
	    		String ngrp = httpStreamerSession == null ? null : httpStreamerSession.getVODTranscodeNGRP();

				// Window values are read from the query map directly rather than from RequestInfo.
				// The DVR-specific start and duration names are used only as fallbacks, and only
				// during DVR playback.
				String ngrpStr = info.queryParams.get(ngrpQueryParameter);
				if (ngrpStr != null)
				{
					ngrp = ngrpStr;
				}

	        	String playStartStr = info.queryParams.get(playStartQueryParameter);
	        	if (playStartStr == null && isDvrPlayback)
	        		playStartStr = info.queryParams.get(dvrPlaylistStartQueryParameter);
	    		if (playStartStr != null)
	    		{
	    			try {
	    				playStart = Long.parseLong(playStartStr);
	    			}
	    			catch(Exception e) {}
	    		}
	        	
	        	String playDurationStr = info.queryParams.get(playDurationQueryParameter);
	        	if (playDurationStr == null && isDvrPlayback)
	        		playDurationStr = info.queryParams.get(dvrPlaylistDurationQueryParameter);
	    		if (playDurationStr != null)
	    		{
	    			try {
	    				playDuration = Long.parseLong(playDurationStr);
	    			}
	    			catch(Exception e) {}
	    		}

	        	String playSeekStr = info.queryParams.get(playSeekQueryParameter);
	    		if (playSeekStr != null)
	    		{
	    			try {
	    				playSeek = Long.parseLong(playSeekStr);
	    			}
	    			catch(Exception e) {}
	    		}
	    		
	    		HTTPStreamerStreamNameParts currentStreamNameParts = streamNameParts;
	    		String currentInputName = info.streamName;
	    		
	    		// A bitrate in the URL selects the rendition stream from the content type 2 index,
	    		// registering stream domains and locking repeater streams on the way.
	    		if (info.bitrate > 0)
	    		{
	    			// content type 2: MP4
					if (info.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
					{
			    	   	IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(info.appContext, httpStreamerSession, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextReq, ngrp);
	    				
	    				if (index != null)
	    				{
	    					if (httpStreamerSession != null)
	    					{
	    	    				httpStreamerSession.addStreamDomainStrs(index.getStreamNamesRaw());
	    	        			if (isRepeater && !isDvrPlayback)
	    	        				httpStreamerSession.lockRepeaterStreams(index.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, info.appContext.getStreamTypeStr());
	    	        			else if (isDvrPlayback && isRepeater)
	    	        				httpStreamerSession.lockRepeaterStreams(index.getStreamNames(), dvrPacketizer, dvrRepeater, info.appContext.getStreamTypeStr());
	    					}
		
		    				String inputName = index.getStreamNameByBitrate(info.bitrate, info.languageStr, info.titleStr);
		    				if (inputName != null)
		    				{
		    					currentInputName = inputName;
		    					currentStreamNameParts = resolveStreamName(httpStreamerSession, info.appInstance, isRepeater, currentInputName);
		    				}
	    				}
					}
	    		}

				CupertinoEncInfo cEnc = null;
	    		
				// DVR keys: the store only has to exist; it is not checked for being loaded.
				// Encryption entries exist only when the manager is a DvrStreamManagerBase. The
				// first CupertinoEncInfo in its current list is used, and an empty list ends in
				// 404.
				if (isDvrPlayback)
				{
					String streamName = currentStreamNameParts.resolvedName;
					
					IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrStreamVersion, streamName, true);
					if (dvrStreamManager == null)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(-22 + 94, "")+info.requestUrl+Base64.regionMatches(350 / 62, "")+streamName);
						break processing;
					}
					
					dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName);
					
					if (dvrStreamManager.getStreamStore(dvrStreamVersion) == null)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(JSON.subSequence("", 883 / 239)+info.requestUrl+Base64.regionMatches(-40 - -33, "")+streamName+""+dvrStreamVersion);
						break processing;
					}
					
					if (dvrStreamManager instanceof DvrStreamManagerBase)
					{
						List<IDvrEncryptionInfo> compatibleEnc = ((DvrStreamManagerBase)dvrStreamManager).getCurrentEncryptions();
						if (compatibleEnc.isEmpty()) break processing;
						
						for(IDvrEncryptionInfo enc : compatibleEnc)
						{
							if (enc instanceof CupertinoEncInfo)
							{
								cEnc = (CupertinoEncInfo)enc;
								break;
							}
						}
					}

					if (cEnc == null)
					{
						break processing;
					}
				}
				else if (isLive)
				{
					// Live keys come from the packetizer's encryption info, which may be null and
					// then also ends in 404.
					ILiveStreamPacketizer streamPacketizer = info.appInstance.getStreams().getLiveStreamPacketizer(currentStreamNameParts.resolvedName, liveStreamPacketizer, false);
					if (streamPacketizer == null)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(JSON.subSequence("", 43 * 61)+info.requestUrl+JSON.subSequence("", 19 * 43)+liveStreamPacketizer);
						break processing;
					}
					cEnc = ((LiveStreamPacketizerCupertino)streamPacketizer).getEncryptionInfo(); 
				}
				else
				{
		    	   	// File keys come from the rendition's index.
		    	   	IHTTPStreamerCupertinoIndex index = httpStreamerSession == null ? null : ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(info.appContext, httpStreamerSession, currentInputName, currentStreamNameParts.streamExt, currentStreamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextReq, ngrp);
		    	   	if (index == null)
		    	   		break processing;
		    	   	
		    	   	cEnc = index.getEncInfo();
				}

				if (cEnc != null)
				{
					// Key bytes are served only for internal encryption info. The module hook runs
					// first, and may refuse the session or mark it for redirect, so those flags
					// are checked after it returns.
					if (cEnc.isInternal())
					{
			    	    // allow custom module to handle the request
			    		info.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyRequest((HTTPStreamerSessionCupertino)httpStreamerSession, req, resp);
						if (!httpStreamerSession.isAcceptSession())
						{
			    			WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(122 + 79, "")+info.requestUrl+JSON.subSequence("", 7 * 37));
				    		resp.setResponseCode(403);
					    	setHTTPResponseHeader4xx(resp, info.appContext);
							info.valid = true;
							break processing;
						}
						else if (httpStreamerSession.isRedirectSession())
						{
							WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(61 - 48, "")+info.requestUrl+JSON.subSequence("", 26 - 54)+httpStreamerSession.getSessionId()+JSON.subSequence("", 59 - 16)+httpStreamerSession.getRedirectSessionURL());
							httpStreamerSession.doSessionRedirect(resp);
							info.valid = true;
							break processing;
						}
						
						// Null key bytes leave valid false, so the tail answers 404.
						byte[] bytes = cEnc.getEncKeyBytes();
						
						if (bytes != null)
						{
				    	    // allow custom module to handle the request
							info.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyData((HTTPStreamerSessionCupertino)httpStreamerSession, req, resp, bytes);
							
							if (httpStreamerSession != null)
								httpStreamerSession.addUserHTTPHeaders(resp);
							
							resp.setHeader(JSON.subSequence("", -31 - -38), keyMimeType);
							resp.setHeader(JSON.subSequence("", -14 - 59), info.appContext.getCacheControlEncKey());
							resp.setHeader(Base64.regionMatches(19 * 43, ""), getHTTPDate());
							// The key is written straight to the output stream, bypassing the
							// byte-range handling used for the other responses.
							resp.getOutputStream().write(bytes);
							if (bytes != null && httpStreamerSession != null)
								httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(bytes.length+resp.getHeaderSize(), 1);
							info.valid = true;
						}
					}
				}
	        }        
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(CLASS).error(JSON.subSequence("", -46 - 32),e);
        }
		
		if (!info.valid)
		{
			if (info.cached)
			{
				info.sessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			}
			else
			{
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, info.appContext);
			}
		}
	}
	
	// Serves a media chunk request: resolves the session and stream, validates the session and writes the chunk
	public void onMediaFile(long lastHTTPOriginLicenseCheck, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp) 
	{
		// Per-request state; the done block exits to the shared 404-or-park tail. This handler
		// never parks, so its failures become 404.
		RequestInfo info = new RequestInfo(); 
		info.sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.regionMatches(23 + 73, ""));

		done:
		try
		{
			if (info.parseRequest(req, Base64.regionMatches(474 / 132, "")))
			{
				setThreadContext(info.appInstance);

				String streamDomainStr = getStreamDomainStr(info.appInstance, info.streamName);
				boolean isLiveType = isLive(info.appInstance);
				boolean isRepeater = isRepeater(info.appInstance);
				// Detecting DVR playback here also overwrites the shared DVR query parameter
				// names.
				boolean isDvr = isDvrPlaybackRequested(info.appInstance, info.queryParams, info);
				String dvrId = determineDvrId(isDvr, isRepeater);
				TimedTextRequest timedTextRequest = buildTimedTextRequest(info);
				
				String accessToken = parseSessionId(info.requestUrl);
				boolean isHTTPOriginOn = info.appContext.isHTTPOriginOn();
				
				// check for valid license
				if (isHTTPOriginOn && (super.lastHTTPOriginLicenseCheck < 0 || lastHTTPOriginLicenseCheck - super.lastHTTPOriginLicenseCheck > 5000)) {
					super.lastHTTPOriginLicenseCheck = lastHTTPOriginLicenseCheck;
					try {
						String p = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), (String)MediaStreamBase.sinfo.get(""));
						if (p.indexOf( Base64.regionMatches(123 - 22, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && p.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.regionMatches(-3 - -18, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					} catch (Exception e) {
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
				}
				
				HTTPSessionGetResponse getResponse = getOrCreateSession(req, this, info.appContext, accessToken, streamDomainStr, isHTTPOriginOn, isDvr, lastHTTPOriginLicenseCheck);
				IHTTPStreamerSession httpStreamerSession = getResponse.httpStreamerSession;
				boolean newSessionCreated = getResponse.didCreate;

				IHTTPStreamerSession phantomSession = createPhantomSessionIfNeeded(httpStreamerSession, req);
				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(phantomSession, info.appInstance, isRepeater, info.streamName);				

				if(streamNameParts.resolvedName != null)
				{
					if(newSessionCreated)
					{
						httpStreamerSession.setStreamExt(streamNameParts.streamExt);
						httpStreamerSession.setStreamName(streamNameParts.resolvedName);
					}
					
					// A DVR session gets DvrSessionInfo without a playlist request; the DVR branch
					// below fills that request in lazily from the store.
					if(isDvr && httpStreamerSession != null) {
						
						if(newSessionCreated || httpStreamerSession.getDvrSessionInfo() == null)
							httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(info.appInstance, dvrId));
					}
					
					boolean isValidated = false;
					// isValidated starts false, so without a session the request is answered 403.
					// isActive starts true and is replaced only by a real validation.
					boolean isActive = true;
					// 0 = session type not yet known
					int sessionType = 0;

					if (httpStreamerSession != null)
					{
						HTTPStreamerSessionValid sessionValidation = markSessionValid(info.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, info.queryStr, Base64.regionMatches(103 + 43, ""), httpStreamerSession, req.getRemoteAddr(), lastHTTPOriginLicenseCheck, isDvr, isLiveType);	        							
						isValidated = sessionValidation.isValidated;
						isActive = sessionValidation.isActive;
						
						// Zero means the session has not recorded its type yet; it is then derived
						// from the live and DVR flags once the file name is known.
						sessionType = httpStreamerSession.getSessionType();
						httpStreamerSession.addHTTPSessionToTCPSession(info.sessionInfo, info.appContext);
					}
					
					if (!isValidated)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches(3 * 31, "") + info.requestUrl + JSON.subSequence("", 7 * 31));
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, info.appContext);
						info.valid = true;
					}
					else if (!isActive)
					{
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, info.appContext);
						info.valid = true;
					}
					else
					{
						if (httpStreamerSession.getAndClearNotifyCreate())
							notifySessionCreate(httpStreamerSession, info.appInstance);

						if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && info.appContext.isStreamDomainProtectionActive())
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(JSON.subSequence("", 417/92) + info.requestUrl + Base64.regionMatches(44 - 51, "") + streamDomainStr + JSON.subSequence("", 671/212) + httpStreamerSession.validStreamDomainToString());
							resp.setResponseCode(403);
							setHTTPResponseHeader4xx(resp, info.appContext);
							info.valid = true;
						}
						else
						{
							if (isActive)
							{
								if (httpStreamerSession != null && !httpStreamerSession.isAcceptSession())
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(JSON.subSequence("", 69 - 20) + info.requestUrl + Base64.regionMatches(57 * 13, ""));
									resp.setResponseCode(403);
									setHTTPResponseHeader4xx(resp, info.appContext);
									info.valid = true;
								}
								else if (httpStreamerSession.isRedirectSession())
								{
									WMSLoggerFactory.getLogger(loggerClass).info(Base64.regionMatches(882 / 181, "") + info.requestUrl + JSON.subSequence("", 48 + 126) + httpStreamerSession.getSessionId() + Base64.regionMatches(29 * 13, "") + httpStreamerSession.getRedirectSessionURL());
									httpStreamerSession.doSessionRedirect(resp);
									info.valid = true;
								}
								else
								{		        					
									// The file name is the last path segment of the request URL,
									// cut at the first terminator; it selects the chunk in every
									// branch below.
									int pos = info.requestUrl.lastIndexOf("");
									if (pos >= 0)
									{
										String fileName = info.requestUrl.substring(pos + 1);	        		
										int pos2 = fileName.indexOf("");
										if (pos2 >= 0)
											fileName = fileName.substring(0, pos2);
		
										if (sessionType == 0)
											sessionType = determineSessionType(isLiveType, isDvr);
										
										// The same window rule as the playlist handler applies:
										// session values first, replaced by URL values that parse
										// as longs.
										long playStart = httpStreamerSession == null ? 0 : httpStreamerSession.getPlayStart();
										long playDuration = httpStreamerSession == null ? -1 : httpStreamerSession.getPlayDuration();
										long playSeek = httpStreamerSession == null ? 0 : httpStreamerSession.getPlaySeek();
										String ngrpName = httpStreamerSession == null ? null : httpStreamerSession.getVODTranscodeNGRP();

										if (info.ngrpStr != null)
											ngrpName = info.ngrpStr;
										
										if (info.playStartStr != null)
										{
											try{playStart = Long.parseLong(info.playStartStr);} catch(Exception e){}
										}
										
										if (info.playDurationStr != null)
										{
											try{playDuration = Long.parseLong(info.playDurationStr);} catch(Exception e){}
										}

										if (info.playSeekStr != null)
										{
											try{playSeek = Long.parseLong(info.playSeekStr);} catch(Exception e){}
										}
		
										LiveStreamPacketizerCupertinoChunk chunk = null;
										
										String streamName = info.streamName;
										
										// content type 2 is HTTP VOD
										if(info.bitrate > 0 && info.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
										{
											IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(info.appContext, httpStreamerSession, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrpName);
	
											if(index != null)
											{
		        								if(httpStreamerSession != null)
		        								{
		        									httpStreamerSession.addStreamDomainStrs(index.getStreamNamesRaw());

			        								if(isRepeater && !isDvr)
			        									httpStreamerSession.lockRepeaterStreams(index.getStreamNames(), super.liveStreamPacketizer, super.liveStreamRepeater, info.appContext.getStreamTypeStr());
		        									else if (isDvr && isRepeater)
		        										httpStreamerSession.lockRepeaterStreams(index.getStreamNames(), super.dvrPacketizer, super.dvrRepeater, info.appContext.getStreamTypeStr());
		        								}

												String resolvedStreamName = index.getStreamNameByBitrate(info.bitrate, info.languageStr, info.titleStr);
												if(resolvedStreamName != null)
												{
			        								streamName = resolvedStreamName;
			        								streamNameParts = resolveStreamName(httpStreamerSession, info.appInstance, isRepeater, streamName);	        																						        								
												}
											}
										}
		
										// session type 3 is DVR, 2 is VOD, anything else is live
										if (sessionType == 3)
										{
											// DVR chunks. A repeat starts on repeaters, the store
											// must exist and be loaded, and the session's
											// alignment maps the requested fragment to the store
											// that holds it.
											if(isRepeater)
												startDvrRepeat(info.appContext, streamNameParts.repeaterName);
		        							String streamNameResolved = streamNameParts.resolvedName;
		        							
		        							IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrId, streamNameResolved, true);
		        							if(streamManager == null)
		        							{
		    		        					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(-10 - 48, ""), Base64.regionMatches(633 / 190, ""), info.requestUrl, streamNameResolved));
		        								break done;
		        							}
		    		        				
		        							String timecode = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, streamNameResolved);
		        							IDvrStreamStore streamStore = streamManager.getStreamStore(timecode);
		        							if(streamStore == null || streamStore.isLoaded() == false)
		        							{
		    		        					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(45 * 31, ""), JSON.subSequence("", 266 / 39), info.requestUrl, streamNameResolved, timecode));
		        								break done;
		        							}
		        							
		    		        				IDvrMbrPlaylistAlignment playlistAlignment = null;
		    		        				if(httpStreamerSession != null) {
		    		        					
		    		        					playlistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
		    		        			        DvrSessionInfo sessionInfo = httpStreamerSession.getDvrSessionInfo();
		    		        			        // A playlist request is built only when the
		    		        			        // session's DVR info exists without one, i.e. when
		    		        			        // chunks are fetched before any DVR playlist was
		    		        			        // served on this session.
		    		        			        if(sessionInfo != null && sessionInfo.getPlaylistRequest() == null)
		    		        			        	sessionInfo.setPlaylistRequest(super.dvrPlayerAdapter.getDvrPlaylistRequest(info.appContext, streamStore, info.queryParams));
		    		        				}

											chunk = getDvrCupertinoFragments(info.appContext, streamStore, fileName, playlistAlignment);
										}
										else if (sessionType == 2)
										{
											// VOD chunks come from the session's index. Whether
											// the request asks for a byte range is passed on, and
											// every chunk except keyframe-only ones is logged to
											// the session.
											IHTTPStreamerCupertinoIndex index = httpStreamerSession == null ? null : ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(info.appContext, httpStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrpName);	        							        						
		        							if(index == null)
		        								break done;
		        							
		        							boolean isRangeRequest = ((HTTPStreamerRequest)req).isByteRangeRequest();		        							
		        							chunk = index.getChunk(fileName, info.rendition, info.bitrate, isRangeRequest);
		        							
		        							if (!info.rendition.isKeyFrameOnly())
		        								((HTTPStreamerSessionCupertino)httpStreamerSession).logVODChunk(chunk);
										}
										else
										{
		        							// Live chunks come from the packetizer, selected by
		        							// rendition in the switch below; a missing packetizer
		        							// ends in 404 even on repeaters.
		        							MediaStreamMap streams = info.appInstance.getStreams();
		        							
		        							if(isRepeater)
		        								startLiveStreamRepeat(info.appContext, streamNameParts.repeaterName);
		        							
											ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
											if(liveStreamPacketizer == null)
											{
		    		        					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.subSequence("", 1140 / 208) + info.requestUrl + Base64.regionMatches(15 * 19, "") + streamNameParts.resolvedName);
		        								break done;
		        							}
											
		        							// get the rendition; determines the chunk type of audio (1), video (2) or both (3)
		        							switch (info.rendition.getRendition())
		        							{
		        								case 1:
	        										chunk = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getChunkAudioByFilename(fileName);
	        										break;
		        								case 2:
	        										chunk = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getChunkVideoByFilename(fileName);
	        										break;
		        								case 3:
	        										chunk = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getChunkByFilename(fileName);
		        									break;
	        									default:
	                								WMSLoggerFactory.getLogger(loggerClass).warn(JSON.subSequence("", 27 * 49) + info.requestUrl + Base64.regionMatches(42 - -54, "") + info.rendition.toString());	        								
			        								break;
		        							}
		        							
		        							if (chunk != null)
		        								((HTTPStreamerSessionCupertino)httpStreamerSession).logLiveChunk(chunk);
		        							
										}
		        						
		        						if (chunk != null)
		        						{
				        					int outErrorCode = 0; 
			        						// The error code is read only when the chunk was not
			        						// filled completely. A code of zero or less serves the
			        						// partial chunk anyway, while a positive code is sent
			        						// as the response status.
			        						if (!chunk.isFillSuccessful() && (outErrorCode = info.appContext.getResponseOnIncompleteChunk()) > 0) 
			        						{
			            						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches(18 + 112, "") + info.requestUrl+JSON.subSequence("", -6 - 58)+outErrorCode);
			            						resp.setResponseCode(outErrorCode);
				        						setHTTPResponseHeader4xx(resp, info.appContext);
			        						    info.valid = true;
			        						}
			        						else
			        						{
				        						// The play is logged once per session, the first
				        						// time a chunk is served.
				        						if (!httpStreamerSession.checkAndSetPlayLogged())
					        						WMSLoggerFactory.getLogger(loggerClass).info(null, httpStreamerSession.getStream(), JSON.subSequence("", 33 - -18), "", 200, httpStreamerSession.getStreamName());		
		
	        									// stream mode 2 is MP3 audio, 3 is AAC audio, 4 is AC3 audio
	        									String chunkMimeType = videoMimeType; 
	        									// Stream modes 2, 3 and 4 are the audio-only modes
	        									// also recognised by getDvrCupertinoFragments; any
	        									// other mode keeps the video MIME type.
	        									switch (chunk.getStreamMode()) 
	        									{
													case 2:
														chunkMimeType = audioMP3MimeType;
														break;
													case 3:
														chunkMimeType = audioAACMimeType;
														break;
													case 4:
														chunkMimeType = audioAC3MimeType;
														break;
												}
		
	        									if(httpStreamerSession != null)
	        										httpStreamerSession.addUserHTTPHeaders(resp);
	        										
	        									resp.setHeader(JSON.subSequence("", 63 * 23), chunkMimeType);
	        									// A cacheable chunk gets one fixed cache-control
	        									// value; others get the context's media chunk
	        									// setting.
	        									resp.setHeader(Base64.regionMatches(2 - 22, ""), chunk.isCacheable() ? Base64.regionMatches(41 * 7, "") : info.appContext.getCacheControlMediaChunk());
	        									resp.setHeader(Base64.regionMatches(51 * 25, ""), getHTTPDate());

			        							// The chunk's block list is sent with the request's
			        							// byte range applied. The returned size feeds the
			        							// stream and session I/O counters.
			        							int sentSize = setResponseBody(chunk.getBlockList(), ((HTTPStreamerRequest)req).getByteRange(), ((HTTPStreamerResponse)resp));
			        							if(debugLog)
			        								WMSLoggerFactory.getLogger(loggerClass).info(JSON.subSequence("", 85 + 98) + sentSize);
			        							
												if(httpStreamerSession != null)
												{
													IMediaStream stream = httpStreamerSession.getStream();
													if (stream != null)
														stream.getMediaIOPerformance().incrementMessagesOut(sentSize, (long)1);
													
													httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(sentSize + resp.getHeaderSize(), (long)1);						
												}
			        								        								
			        							info.valid = true;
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
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches(93 + 27, ""), e);					
		}
		
		// pass this to the session pending queue or send 404
    	if (!info.valid)
    	{
    		if (info.cached)
    			info.sessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
    		else
    		{
    			resp.setResponseCode(404);
        		setHTTPResponseHeader4xx(resp, info.appContext);
    		}
    	}
	}


	public void onSubtitlelist(long ts, IoSession ioSession, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		RequestInfo requestInfo = new RequestInfo();
		// Per-request state. The labeled block wraps the try so that the missing-file breaks, like
		// the catch, fall through to the tail below.
		requestInfo.sessionInfo = (RtmpSessionInfo) ioSession.getAttribute(Base64.regionMatches(50 + 114, ""));

		requestHandling:
		{
		try
		{
			if (requestInfo.parseRequest(httpRequest, JSON.subSequence("", 51 + 23)))
			{
				setThreadContext(requestInfo.appInstance);

				boolean isLive = isLive(requestInfo.appInstance);
				boolean isRepeater = isRepeater(requestInfo.appInstance);
				boolean isDvrPlayback = isDvrPlaybackRequested(requestInfo.appInstance, requestInfo.queryParams, requestInfo);
				determineDvrId(isDvrPlayback, isRepeater);
				
				String streamDomainStr = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);
				
				// The URL path is searched first, then the query string, for a session id; a
				// parsed id is echoed into the list's URLs.
				String sessionId = parseSessionId(requestInfo.requestUrl, requestInfo.queryStr);
			
				boolean isHTTPOrigin = requestInfo.appContext.isHTTPOriginOn();
				
				// periodic licence check while running as HTTP origin
				if (isHTTPOrigin && (lastHTTPOriginLicenseCheck < 0 || ((ts - lastHTTPOriginLicenseCheck) > 5000)))
				{
					lastHTTPOriginLicenseCheck = ts;

					try
					{
						String decode = (String)MediaStreamBase.sinfo.get("");
						String licCheckStr = RTMPRequestAdapter.fS((
								(BigInteger)MediaStreamBase.sinfo.get("")).
								toByteArray(), decode);
						if (licCheckStr.indexOf(
								JSON.subSequence("", 76 + 107)+RTMPRequestAdapter.fN(
								ModuleConnect.getN(172))) < 0)
						{
							if (licCheckStr.indexOf(""+((String)MediaStreamBase.sinfo.get(JSON.subSequence("", 1461 / 216)))+""+RTMPRequestAdapter.fN(
									ModuleConnect.getN(172))) < 0)
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}
					catch (Exception e)
					{
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
				}
				HTTPSessionGetResponse value = getOrCreateSession(httpRequest, this, requestInfo.appContext,
						sessionId, streamDomainStr, isHTTPOrigin, isDvrPlayback, ts);

				IHTTPStreamerSession httpStreamerSession = value.httpStreamerSession;
				boolean createSession = value.didCreate;
				
				// determine the stream name
				HTTPStreamerStreamNameParts names = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), requestInfo.appInstance, isRepeater, requestInfo.streamName);
				// An unresolved name writes nothing, so the tail answers 404.
				if (names.resolvedName == null)
				{
					// not found.
				}
				else if (httpStreamerSession == null)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(61 - -51, "")+requestInfo.requestUrl+Base64.regionMatches(-45 - -55, "")+requestInfo.appName+""+requestInfo.appInstanceName);
				}
				else
				{
					if (createSession)
					{
						httpStreamerSession.setStreamExt(names.streamExt);
						httpStreamerSession.setStreamName(names.resolvedName);
					}

					// Unlike the playlist handler, the context's query filter is not applied here;
					// only the player parameters are stripped.
					String queryStr = HTTPUtils.assembleQueryStr(stripPlayerQueryParameters(requestInfo.queryParams));

					if (httpStreamerSession != null)
                    {
						httpStreamerSession.addHTTPSessionToTCPSession(requestInfo.sessionInfo, requestInfo.appContext);
                    }
					
					boolean isActive = false;
					boolean isValidated = false;
					
					if (httpStreamerSession != null)
					{
						HTTPStreamerSessionValid validInfo = markSessionValid(requestInfo.appInstance, names.resolvedName, names.streamExt, requestInfo.queryStr, JSON.subSequence("", 94 + 13), httpStreamerSession, httpRequest.getRemoteAddr(), ts, isDvrPlayback, isLive);
						isValidated = validInfo.isValidated;
						isActive = validInfo.isActive;
					}
					
					if (!isValidated)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(84 - 49, "")+requestInfo.requestUrl+JSON.subSequence("", 517 / 111));
						httpResponse.setResponseCode(403);
						this.setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);
						requestInfo.valid = true;
					}
					else if (!isActive)
					{
						httpResponse.setResponseCode(403);
						this.setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);
						requestInfo.valid = true;
					}
					else
					{
						if (httpStreamerSession.getAndClearNotifyCreate())
						{
							notifySessionCreate(httpStreamerSession, requestInfo.appInstance);
						}

						// The play window follows the usual rule: session values, replaced by
						// parseable URL values.
						long playStart = (httpStreamerSession == null) ? 0 : httpStreamerSession.getPlayStart();
						long playDuration = (httpStreamerSession == null) ? -1 : httpStreamerSession.getPlayDuration();
						long playSeek = (httpStreamerSession == null) ? 0 : httpStreamerSession.getPlaySeek();
						String ngrpStr = (httpStreamerSession == null) ? null : httpStreamerSession.getVODTranscodeNGRP();

						if(requestInfo.ngrpStr != null)
							ngrpStr = requestInfo.ngrpStr;

						if(requestInfo.playStartStr != null)
						{
							try
							{
								playStart = Long.parseLong(requestInfo.playStartStr);
							}
							catch(Exception e)
							{
							}
						}

						if(requestInfo.playDurationStr != null)
						{
							try
							{
								playDuration = Long.parseLong(requestInfo.playDurationStr);
							}
							catch(Exception e)
							{
							}
						}
	
						if(requestInfo.playSeekStr != null)
						{
							try
							{
								playSeek = Long.parseLong(requestInfo.playSeekStr);
							}
							catch(Exception e)
							{
							}
						}

						if (!httpStreamerSession.isAcceptSession())
						{
							WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(-32 - -20, "")+requestInfo.requestUrl+Base64.regionMatches(122 - 77, "")+httpStreamerSession.getSessionId()+"");
							httpResponse.setResponseCode(403);
							this.setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);
							requestInfo.valid = true;
						}
						else if (httpStreamerSession.isRedirectSession())
						{
							WMSLoggerFactory.getLogger(CLASS).info(JSON.subSequence("", 81 + 48)+requestInfo.requestUrl+JSON.subSequence("", 40 - -19)+httpStreamerSession.getSessionId()+JSON.subSequence("", 3 * 53)+httpStreamerSession.getRedirectSessionURL());
							httpStreamerSession.doSessionRedirect(httpResponse);
							requestInfo.valid = true;
						}
						else if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && requestInfo.appContext.isStreamDomainProtectionActive())
						{
							WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(45 - 28, "")+requestInfo.requestUrl+JSON.subSequence("", 1014 / 155)+httpStreamerSession.getSessionId()+Base64.regionMatches(7 * 45, "")+ streamDomainStr+Base64.regionMatches(3 * 9, "")+httpStreamerSession.validStreamDomainToString());
							httpResponse.setResponseCode(403);
							this.setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);
							requestInfo.valid = true;
						}
						else
						{
							String sessionIdStr;
							
							boolean gzipResponse = false;
							int minGzipSize = 4000;
							
							// The token cut from the URL names which subtitle list to build, and
							// is passed to the packetizer or index.
							String subPlaylist = extractSessionToken(requestInfo.requestUrl);
							
							String subPlaylistName = requestInfo.streamName;
							
							TimedTextRequest timedTextRequest = buildTimedTextRequest(requestInfo);

							// A bitrate in the URL selects the rendition from a content type 2
							// index, exactly as in the chunk handlers.
							if (requestInfo.bitrate > 0 && requestInfo.appInstance.getMediaReaderContentType(names.streamExt) == 2)
							{
								HTTPStreamerSessionCupertino cupertinoSession = (HTTPStreamerSessionCupertino) httpStreamerSession;
								IHTTPStreamerCupertinoIndex index = cupertinoSession
										.getIndex(requestInfo.appContext, httpStreamerSession, requestInfo.streamName,
												names.streamExt, names.resolvedName, playStart, playDuration, playSeek,
												timedTextRequest, ngrpStr);
							
								if (index != null)
								{
									if (httpStreamerSession != null)
									{
										httpStreamerSession.addStreamDomainStrs(index.getStreamNamesRaw());

										// for live streams and live repeaters lock the streams against the repeater stream
										if (isRepeater && !isDvrPlayback)
										{
											httpStreamerSession.lockRepeaterStreams(index.getStreamNames(), liveStreamPacketizer,
													liveStreamRepeater, requestInfo.appContext.getStreamTypeStr());
										}
										else if (isDvrPlayback  && isRepeater)
										{
											httpStreamerSession.lockRepeaterStreams(index.getStreamNames(), dvrPacketizer,
													dvrRepeater, requestInfo.appContext.getStreamTypeStr());
										}
									}
									
									String newStreamKey = index.getStreamNameByBitrate(requestInfo.bitrate, requestInfo.languageStr, requestInfo.titleStr);
									if (newStreamKey != null)
									{
										subPlaylistName = newStreamKey;
										
										names = resolveStreamName(httpStreamerSession, requestInfo.appInstance, isRepeater,
												subPlaylistName);
									}
								}
							}
							
							String responce2 = "";

							// Subtitle lists are produced only outside DVR playback. During DVR
							// playback the response stays empty, which parks repeater requests and
							// 404s the rest.
							if (!isDvrPlayback)
							{
								if (isLive)
								{
									MediaStreamMap mediaStreams = requestInfo.appInstance.getStreams();
									
									if (isRepeater)
										startLiveStreamRepeat(requestInfo.appContext, names.repeaterName);
									
									ILiveStreamPacketizer liveStreamPacketizer = mediaStreams.getLiveStreamPacketizer(names.resolvedName, this.liveStreamPacketizer, false);
									if (liveStreamPacketizer == null)
									{
										if (isRepeater)
										{
											requestInfo.cached = true;
										}
										else
										{
											WMSLoggerFactory.getLogger(CLASS).warn(JSON.subSequence("", 47 * 43)+requestInfo.requestUrl+Base64.regionMatches(57 * 37, "")+subPlaylistName);
										}
									}
									else
									{
										// A live subtitle list comes from the packetizer; a
										// missing one parks the request on repeaters.
										responce2 = ((LiveStreamPacketizerCupertino) liveStreamPacketizer).getSubtitlelistStr(subPlaylist);
									}
								}
								else
								{
									if (!doesFileExist(requestInfo.appContext, subPlaylistName, names.streamExt, names.resolvedName, httpStreamerSession))
										break requestHandling;
									
									HTTPStreamerSessionCupertino cupertinoSession = (HTTPStreamerSessionCupertino) httpStreamerSession;
									IHTTPStreamerCupertinoIndex index = cupertinoSession.getIndex(requestInfo.appContext, httpStreamerSession, subPlaylistName, names.streamExt, names.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrpStr);
									if (index == null)
										break requestHandling;
									
									// A file subtitle list comes from the rendition index, which
									// also receives the whole RequestInfo.
									responce2 = index.getSubtitlelistStr(subPlaylist, requestInfo);
								}
							}
								
							if(responce2 != null && responce2.length() > 0)
							{
								sessionIdStr = "";
								if (!isHTTPOrigin)
								{
									// Outside HTTP origin mode, the parsed session id, or else the
									// session's own, is put into the list's URLs.
									String prefix = Base64.regionMatches(818 / 138, "");
									if (sessionId == null)
										sessionIdStr = prefix+httpStreamerSession.getSessionId();
									else
										sessionIdStr = prefix+sessionId;
								}
								
								String responce3 = responce2.replace(JSON.subSequence("", 17 * 35), sessionIdStr);

								if (true)
								{
									// Unlike the playlist handler, the playlist host built by
									// parseRequest fills the host placeholder here.
									responce3 = responce3.replace(JSON.subSequence("", -7 - -62), requestInfo.playlistHost);
									responce3 = responce3.replace(Base64.regionMatches(-44 - -31, ""), HTTPStreamerUtils.urlEncode(requestInfo.appName));
									responce3 = responce3.replace(Base64.regionMatches(106 + 80, ""), HTTPStreamerUtils.urlEncode(requestInfo.appInstanceName));
									responce3 = responce3.replace(Base64.regionMatches(11 * 31, ""), HTTPStreamerUtils.urlEncode(requestInfo.streamName));
									responce3 = responce3.replace(JSON.subSequence("", 90 - 15), (requestInfo.bitrate > 0 ? Base64.regionMatches(94 - 85, "")+requestInfo.bitrate : ""));
									responce3 = responce3.replace(Base64.regionMatches(1339 / 246, ""), (requestInfo.playStartStr != null ? JSON.subSequence("", -14 - 51)+requestInfo.playStartStr : ""));
									responce3 = responce3.replace(JSON.subSequence("", 49 * 59), (requestInfo.playDurationStr != null ? Base64.regionMatches(-20 - 6, "")+requestInfo.playDurationStr : ""));
									responce3 = responce3.replace(Base64.regionMatches(1225 / 231, ""), (requestInfo.playSeekStr != null ? Base64.regionMatches(87 + 34, "")+requestInfo.playSeekStr : ""));
									responce3 = responce3.replace(Base64.regionMatches(-60 - -39, ""), (isDvrPlayback ? Base64.regionMatches(875 / 198, "") : ""));
									String audioOnly = "";
									if(requestInfo.rendition.isAudioOnly())
										audioOnly = JSON.subSequence("", 23 * 31);
									else if(requestInfo.rendition.isVideoOnly())
										audioOnly = Base64.regionMatches(345 / 60, "");
									else if(requestInfo.rendition.isKeyFrameOnly())
										audioOnly = JSON.subSequence("", 74 + 120);
									responce3 = responce3.replace(JSON.subSequence("", -12 - -4), audioOnly);
									responce3 = responce3.replace(Base64.regionMatches(647 / 111, ""), (requestInfo.ngrpStr != null ? Base64.regionMatches(55 * 51, "")+requestInfo.ngrpStr : ""));
									
									// With no user query, two query placeholders are both emptied;
									// otherwise only one receives the query.
									if (queryStr.length() == 0)
									{
										responce3 = responce3.replace(Base64.regionMatches(51 * 19, ""), queryStr);
										responce3 = responce3.replace(JSON.subSequence("", 37 * 9), queryStr);
									}
									else
									{
										responce3 = responce3.replace(JSON.subSequence("", 16 + 71), queryStr);
									}
								}

								
								// add headers
								if (httpStreamerSession != null)
									httpStreamerSession.addUserHTTPHeaders(httpResponse);


								boolean acceptGZip = acceptsGzipEncoding(httpRequest);
								if(!gzipResponse ||  responce3.length() <= minGzipSize) 
									gzipResponse = false;
								
								
								if(acceptGZip && gzipResponse)
									httpResponse.setHeader(JSON.subSequence("", 47 + 80), "");
	
								httpResponse.setHeader(JSON.subSequence("", 57 * 21), playlistMimeType);
								httpResponse.setHeader(JSON.subSequence("", 45 * 13), requestInfo.appContext.getCacheControlPlaylist());
								httpResponse.setHeader(Base64.regionMatches(57 * 15, ""), getHTTPDate());
								
								// getBytes uses the platform default charset before byte-range
								// handling.
								byte[] responseData = responce3.getBytes();
								
								if (responseData != null)
								{
									if(acceptGZip && gzipResponse)
									{
										responseData = ZipUtils.toGzip(responseData);
										httpResponse.setHeader(Base64.regionMatches(23 + 13, ""), "");
									}
									
									setResponseBody(responseData, ((HTTPStreamerRequest)httpRequest).getByteRange(), (HTTPStreamerResponse)httpResponse);
									
									// HEAD requests are not counted as bytes sent.
									if (!httpRequest.isHeadRequest() && responseData != null && httpStreamerSession != null)
										httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(responseData.length + httpResponse.getHeaderSize(),1);
									
								}
								
								requestInfo.valid = true;
							}
							else if (isRepeater)
							{
								requestInfo.cached = true;
							}
						}
					}

				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.subSequence("", -27 + 82), e);
		}
		}
		
		// Parked requests wait for a repeater to produce the stream; other unhandled requests get
		// 404.
		if (!requestInfo.valid)
		{
			if (requestInfo.cached)
			{
				// the stream is not available on the repeater yet: keep the request pending
				requestInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			}
			else
			{
				httpResponse.setResponseCode(404);
				setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);
			}
		}
	} 

	public void onSubtitleChunk(long timeSinceLastAccess, IoSession ioSession, IVHost vhost, IHTTPRequest inReq, IHTTPResponse inResp)
	{
		// Per-request state; the handleRequest label lets a missing index jump to the tail.
		RequestInfo reqInfo = new RequestInfo();

	    reqInfo.sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.regionMatches(30 - 44, ""));

		handleRequest:
		try
		{
			if (reqInfo.parseRequest(inReq, Base64.regionMatches(162 / 41, "")))
			{
				setThreadContext(reqInfo.appInstance);

				String streamDomainStr=getStreamDomainStr(reqInfo.appInstance, reqInfo.streamName);
				
				boolean isLive=isLive(reqInfo.appInstance);
				boolean isRepeater=isRepeater(reqInfo.appInstance);
				// isDvr reads the request flags directly, so this handler does not change the
				// shared DVR query parameter names.
				boolean isDvr=isDvr(reqInfo.appInstance, reqInfo.queryParams);
				String dvrId = determineDvrId(isDvr, isRepeater);
				
				TimedTextRequest timedTextReq = buildTimedTextRequest(reqInfo);

				boolean isSessionCreated = false;
				
				String url = reqInfo.requestUrl;
				String sessionId = parseSessionId(url);
	
				boolean isHTTPOriginOn=reqInfo.appContext.isHTTPOriginOn();
				if(isHTTPOriginOn)
				{
					// The same 5000 ms license check, keyed on the time passed in.
					if(this.lastHTTPOriginLicenseCheck < 0 || timeSinceLastAccess - this.lastHTTPOriginLicenseCheck > 5000)
					{
						this.lastHTTPOriginLicenseCheck = timeSinceLastAccess;
						// re-check the license at most every 5 seconds
						try
						{
							String sinfoKey = (String)MediaStreamBase.sinfo.get("");
							byte enc[] = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
							String dispInfo=RTMPRequestAdapter.fS(enc, sinfoKey);
							if 
							(
									dispInfo.indexOf(JSON.subSequence("", 47 * 17) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 &&
									dispInfo.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.subSequence("", -49 - -54)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0
							)
							{
								throw(new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
							}
						}
						catch(Exception e)
						{
							throw(new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
						}
					}
				}

				HTTPSessionGetResponse hsgresp = getOrCreateSession(inReq, this, reqInfo.appContext, sessionId, streamDomainStr, isHTTPOriginOn, isDvr, timeSinceLastAccess);
				IHTTPStreamerSession httpSession = hsgresp.httpStreamerSession;
				isSessionCreated = hsgresp.didCreate;

				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, inReq), reqInfo.appInstance, isRepeater, reqInfo.streamName);

				String streamName = streamNameParts.resolvedName;
				String streamExt = streamNameParts.streamExt;
				
				if (streamName != null)
				{
					if (isSessionCreated)
					{
						httpSession.setStreamExt(streamExt);
						httpSession.setStreamName(streamName);
					}
					// A DVR session gets DvrSessionInfo with no playlist request, as in the media
					// chunk handler.
					if(isDvr && httpSession != null && (isSessionCreated || httpSession.getDvrSessionInfo() == null))
					{
						httpSession.setDvrSessionInfo(new DvrSessionInfo(reqInfo.appInstance,dvrId));
					}					

					boolean isValidatedSession = false;
					// Without a session, validation stays false and the request is answered 403.
					boolean isActiveSession = true;
					int sessionType = 0;
					
					if (httpSession != null)
					{
						HTTPStreamerSessionValid hssv=markSessionValid(reqInfo.appInstance, streamName, streamExt, reqInfo.queryStr, JSON.subSequence("", 90 - 4), httpSession, inReq.getRemoteAddr(), timeSinceLastAccess, isDvr, isLive);
						isValidatedSession=hssv.isValidated;
						isActiveSession=hssv.isActive;
						
						sessionType = httpSession.getSessionType();
						
						httpSession.addHTTPSessionToTCPSession(reqInfo.sessionInfo, reqInfo.appContext);
					}
					
					if (!isValidatedSession)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).warn(Base64.regionMatches(113 + 66, "") + reqInfo.requestUrl + Base64.regionMatches(-16 - -29, ""));

						inResp.setResponseCode(403);
						setHTTPResponseHeader4xx(inResp, reqInfo.appContext);
						reqInfo.valid = true;
					}
					else if (!isActiveSession)
					{
						inResp.setResponseCode(403);
						setHTTPResponseHeader4xx(inResp, reqInfo.appContext);
						reqInfo.valid = true;
					}
					else
					{
						if (httpSession.getAndClearNotifyCreate())
							notifySessionCreate(httpSession, reqInfo.appInstance);
						
						if (!httpSession.isValidStreamDomainStr(streamDomainStr) && reqInfo.appContext.isStreamDomainProtectionActive())
						{
							WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).warn(Base64.regionMatches(9 * 27, "") + reqInfo.requestUrl + Base64.regionMatches(51 * 5, "") + streamDomainStr + JSON.subSequence("", 35 * 47) + httpSession.validStreamDomainToString());

							inResp.setResponseCode(403);
							setHTTPResponseHeader4xx(inResp, reqInfo.appContext);
							reqInfo.valid = true;
						}				
						else if (isActiveSession)
						{
		                	if (httpSession != null && !httpSession.isAcceptSession())
		                	{
								WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).warn(JSON.subSequence("", 1039 / 246) + reqInfo.requestUrl + Base64.regionMatches(1629 / 239, ""));
		                		
								inResp.setResponseCode(403);
								setHTTPResponseHeader4xx(inResp, reqInfo.appContext);
								reqInfo.valid = true;		                        		
		                	}                	
		                	else if (httpSession.isRedirectSession())
		                	{
								WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).info(Base64.regionMatches(10 + 65, "") + reqInfo.requestUrl + Base64.regionMatches(5 * 39, "") + httpSession.getSessionId() + JSON.subSequence("", 860 / 134) + httpSession.getRedirectSessionURL());

			                	httpSession.doSessionRedirect(inResp);
			                	reqInfo.valid = true;
		                	}
		                	else
		                	{
								String url2 = reqInfo.requestUrl;
			
								// The subtitle chunk name is the last path segment, cut at the
								// first terminator.
								int startPos = url2.lastIndexOf("");
								if (startPos >= 0)
								{
									url2 = url2.substring(startPos + 1);
			
									int endPos = url2.indexOf("");
									if (endPos >= 0)
										url2 = url2.substring(0, endPos);
			
									long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
									long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration(); 
									long playSeek = httpSession == null ? 0 : httpSession.getPlaySeek();

									String ngrp = httpSession == null ? null : httpSession.getVODTranscodeNGRP();
									String ngrpParam=reqInfo.queryParams.get(ngrpQueryParameter);
									if(ngrpParam != null)
										ngrp=ngrpParam;
									
									// The session's recorded type wins. Zero falls back to one
									// derived from the live and DVR flags.
									if (sessionType == 0)
										sessionType = determineSessionType(isLive, isDvr);
									
									HTTPStreamerStreamNameParts targetStreamNameParts = streamNameParts;
									String targetStreamName = reqInfo.streamName;
									
									// A bitrate in the URL selects the rendition stream from a
									// content type 2 index, with domain registration and repeater
									// locking as elsewhere.
									if (reqInfo.bitrate > 0 && reqInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
									{
										IHTTPStreamerCupertinoIndex httpStreamerCIndex = ((HTTPStreamerSessionCupertino) httpSession).getIndex(reqInfo.appContext, httpSession, reqInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextReq, ngrp);
										
										if (httpStreamerCIndex != null)
										{
											if (httpSession != null)
											{
												httpSession.addStreamDomainStrs(httpStreamerCIndex.getStreamNamesRaw());
												
												if (isRepeater && !isDvr) httpSession.lockRepeaterStreams(httpStreamerCIndex.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, reqInfo.appContext.getStreamTypeStr());
												else if (isDvr && isRepeater) { httpSession.lockRepeaterStreams(httpStreamerCIndex.getStreamNames(), dvrPacketizer, dvrRepeater, reqInfo.appContext.getStreamTypeStr());}
											}
											String altStreamName = httpStreamerCIndex.getStreamNameByBitrate(reqInfo.bitrate, reqInfo.languageStr, reqInfo.titleStr);
			
											if (altStreamName != null)
											{
												targetStreamName = altStreamName;
												targetStreamNameParts = resolveStreamName(httpSession, reqInfo.appInstance, isRepeater, targetStreamName);
											}
										}
									}									

									// The token names which subtitle track the chunk belongs to;
									// it goes to the index or packetizer with the chunk name.
									String extension = extractSessionToken(reqInfo.requestUrl);

									String httpResponse = "";

									// Session type 2 reads the chunk from the rendition index. Any
									// type other than 3 reads it from the live packetizer. Type 3
									// takes neither branch, so an empty body is sent.
									if (sessionType == 2)
									{
										IHTTPStreamerCupertinoIndex httpStreamerCIndex = httpSession == null ? null : ((HTTPStreamerSessionCupertino)httpSession).getIndex(reqInfo.appContext, httpSession, targetStreamName, targetStreamNameParts.streamExt, targetStreamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextReq, ngrp);
										if (httpStreamerCIndex == null)
											break handleRequest;

										httpResponse = httpStreamerCIndex.getSubtitleChunk(url2, extension, ((HTTPStreamerRequest)inReq).isByteRangeRequest());
									}
									else if (sessionType != 3)
									{
										MediaStreamMap streamManager = reqInfo.appInstance.getStreams();
	
										if (isRepeater)
											startLiveStreamRepeat(reqInfo.appContext, targetStreamNameParts.repeaterName);

										ILiveStreamPacketizer liveStreamPacketizerCupertino = streamManager.getLiveStreamPacketizer(targetStreamNameParts.resolvedName, liveStreamPacketizer, false);
										if (liveStreamPacketizerCupertino == null)
										{
											if (isRepeater)
											{
												reqInfo.cached = true;
				            				}
											else
											{
												WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).warn(Base64.regionMatches(117 - 93, "") + reqInfo.requestUrl + JSON.subSequence("", 11 * 3) + streamNameParts.resolvedName);
											}
										}
										else
										{
											httpResponse = ((LiveStreamPacketizerCupertino)liveStreamPacketizerCupertino).getSubtitleChunk(url2, extension, ((HTTPStreamerRequest)inReq).isByteRangeRequest());
										}
									}
									
									String responseStr = "";
	
									// A null or empty chunk leaves the body empty rather than
									// failing.
									if (!StringUtils.isEmpty(httpResponse))
										responseStr += httpResponse;
	
									if (httpSession != null)
										httpSession.addUserHTTPHeaders(inResp);

									inResp.setHeader(JSON.subSequence("", 72 - 35), "");								
									inResp.setHeader(JSON.subSequence("", 84 + 125), reqInfo.appContext.getCacheControlPlaylist());								
									inResp.setHeader(JSON.subSequence("", 58 - 14), getHTTPDate());

			
			
									// Unlike the playlist handlers, the text is encoded with a
									// named charset rather than the platform default.
									byte data[] = responseStr.getBytes(Base64.regionMatches(61 * 35, ""));
			
									if (data != null)
									{
										setResponseBody(data, ((HTTPStreamerRequest)inReq).getByteRange(), (HTTPStreamerResponse)inResp);
			
										if (!inReq.isHeadRequest() && data != null && httpSession!=null)
											httpSession.getIOPerformanceCounter().incrementMessagesOut(data.length + inResp.getHeaderSize(), 1);
									}
									
									
									reqInfo.valid = true;
								}
		                	}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).error(JSON.subSequence("", 15 - 52), e);
		}

		if (!reqInfo.valid)
		{
			if (reqInfo.cached)
				reqInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest)inReq).getRTMPRequest());
			else
			{
				inResp.setResponseCode(404);
				setHTTPResponseHeader4xx(inResp, reqInfo.appContext);
			}
		}
	}
	
	/**
	 * Turns a DVR chunk file name into a chunk. The fragment index and stream mode come from the
	 * name. An MBR alignment, when present, moves the lookup to the store and index that really
	 * hold the fragment and supplies a time delta. Returns null when the store is null or holds
	 * neither a video nor an audio fragment at that index.
	 */
	protected LiveStreamPacketizerCupertinoChunk getDvrCupertinoFragments(IHTTPStreamerApplicationContext httpStreamerApplicationContext, IDvrStreamStore dvrStreamsStore, String filename,
			IDvrMbrPlaylistAlignment mbrPlaylistAlignment)
	{
		int fragId = (int)LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
		int streamMode = LiveStreamPacketizerCupertinoUtils.chunkFilenameToStreamMode(filename);

		// stream modes that carry audio only
		boolean audioOnly = false;
		// Modes 2, 3 and 4 carry audio only, the same modes the media handler maps to the audio
		// MIME types; only these skip the video lookup.
		if (streamMode == 3 || streamMode == 2 || streamMode == 4)
			audioOnly = true;
		
		CupertinoStreamingRendition streamingRendition = new CupertinoStreamingRendition(audioOnly, false, false);

		
		int dvrFragmentIndex = fragId;
		IDvrStreamStore dvrStreamStore = dvrStreamsStore;
		DvrMbrAlignedEntry alignedEntry = null;
		if (mbrPlaylistAlignment != null)
			alignedEntry = mbrPlaylistAlignment.getAlignedEntryByIndex(dvrStreamsStore, fragId);

		if (debugDvr)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(15 + 10, ""), JSON.subSequence("", 73 - 16), filename));

		long delta = 0;
		// The aligned entry replaces both store and index. For example, fragment 12 of one bitrate
		// may live at index 11 of another store, and delta shifts the timestamps to match.
		if (alignedEntry != null)
		{
			dvrStreamStore = alignedEntry.actualStore;
			dvrFragmentIndex = (int)alignedEntry.actualStoreIndex;
			delta = alignedEntry.delta;
		}

		DvrChunk audioFrag = null;
		DvrManifestEntry audioEntry = null;

		DvrChunk videoFrag = null;
		DvrManifestEntry videoEntry = null;

		DvrChunk dataFrag = null;
		DvrManifestEntry dataEntry = null;

		if (dvrStreamStore != null)
		{
			// Type 9 is video and 8 is audio, matching the bitrate types used in the playlist
			// handler. Each is read only when the store has that track.
			if (!streamingRendition.isAudioOnly())
			{
				if (dvrStreamStore.hasVideo())
				{
					videoEntry = dvrStreamStore.getRecordedEntryByIndex(9, dvrFragmentIndex);
					videoFrag = dvrStreamStore.getDvrChunkByIndex(9, dvrFragmentIndex);
				}
			}


			if (dvrStreamStore.hasAudio())
			{
				audioEntry = dvrStreamStore.getRecordedEntryByIndex(8, dvrFragmentIndex);
				audioFrag = dvrStreamStore.getDvrChunkByIndex(8, dvrFragmentIndex);
			}

			if (debugDvr)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(JSON.subSequence("", 3 * 61) + videoFrag);
				WMSLoggerFactory.getLogger(loggerClass).info(JSON.subSequence("", 567 / 166) + audioFrag);
				if (dataFrag != null)
					WMSLoggerFactory.getLogger(loggerClass).info(JSON.subSequence("", 1236 / 184) + dataFrag);
			}

			// Having just one of the two tracks is enough; only when both are missing is a warning
			// logged and null returned, which the media handler answers with 404.
			if (videoFrag == null && audioFrag == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.subSequence("", 63 * 47), Base64.regionMatches(101 - 89, ""), dvrStreamStore.getContextStr(), Integer.valueOf(dvrFragmentIndex), audioEntry,
						videoEntry));

				return null;
			}

			// Conversion receives the stream mode and the alignment delta. The data entry and
			// fragment passed here are always null.
			return (LiveStreamPacketizerCupertinoChunk)((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).convertDvrChunks(httpStreamerApplicationContext, dvrStreamStore, streamMode, videoEntry, videoFrag, audioEntry,
					audioFrag, dataEntry, dataFrag, delta);
		}

		return null;
	}
	
	/**
	 * Factory hook for the session manager: every session created through this adapter is an
	 * HTTPStreamerSessionCupertino, which the handlers cast to when they need the index.
	 */
	@Override
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionCupertino();
	}
	
	/**
	 * Builds the caption part of the request from two query parameters: a language list and a file
	 * name. A null RequestInfo gives an empty request. queryParams must already be parsed.
	 */
	private final TimedTextRequest buildTimedTextRequest(RequestInfo req)
	{
		TimedTextRequest timedTextRequest = new TimedTextRequest();
		if (req == null)
			return timedTextRequest;

		String languageRequestStr;
		if (StringUtils.isNotEmpty(languageRequestStr = req.queryParams.get(captionLanguageQueryParameter)))
		{
			// The language list is lower-cased before parsing. A parse failure leaves the request
			// without languages instead of failing the request.
			languageRequestStr = languageRequestStr.toLowerCase();
			try
			{
				List<String> languageIDs = TimedTextRequest.parseTimedTextLanguageIDs(languageRequestStr);
				timedTextRequest.setLanguageURLRequestName(captionLanguageQueryParameter);
				timedTextRequest.setLanguageRequestStr(languageRequestStr);
				timedTextRequest.setLanguageIDs(languageIDs);
			}
			catch (Exception e)
			{
			}
		}

		String filenameQueryParam;
		// A non-empty caption file name is stored together with the parameter name it came from.
		if (StringUtils.isNotEmpty(filenameQueryParam = req.queryParams.get(captionFilenameQueryParameter)))
		{
			timedTextRequest.setFilenameQueryParam(captionFilenameQueryParameter);
			timedTextRequest.setFilename(filenameQueryParam);
		}

		return timedTextRequest;
	}
	
	/**
	 * DVR playback needs both a request and the application. The request side is a query key that
	 * matches a fixed name ignoring case, or the DVR flag from the URL path. The application must
	 * have either a DVR packetizer or a DVR repeater. A null application returns false, but req
	 * must not be null.
	 */
	private final boolean isDvrPlaybackRequested(IApplicationInstance appInstance, Map<String, String> requestParams, RequestInfo req)
	{
		if (appInstance == null)
			return false;

		boolean hasDVRPacketizer = appInstance.containsLiveStreamPacketizer(super.dvrPacketizer);
		boolean hasDVRRepeater = appInstance.containsLiveStreamPacketizer(super.dvrRepeater);

		boolean dvrPlaylist = false;
		for (String keyRef : requestParams.keySet())
		{
			if (keyRef.toUpperCase().equals(JSON.subSequence("", 15 - -27)))
			{
				dvrPlaylist = true;
				break;
			}
		}
		
		if(req.dvr)
			dvrPlaylist = true;

		// A DVR request on an application without DVR support is treated as ordinary live or VOD
		// playback.
		boolean isDvrPlayback = (dvrPlaylist && (hasDVRPacketizer || hasDVRRepeater));

		if (isDvrPlayback)
		{
			WMSProperties dvrProps = appInstance.getDvrProperties();
			// This side effect rewrites adapter-wide fields. Each detection resets the DVR start
			// and duration names from the application's DVR properties, to the empty string when
			// unset.
			dvrPlaylistStartQueryParameter = dvrProps.getPropertyStr(Base64.regionMatches(214 / 46, ""), "");
			dvrPlaylistDurationQueryParameter = dvrProps.getPropertyStr(Base64.regionMatches(31 - -54, ""), "");
		}

		return isDvrPlayback;
	}
	
	/**
	 * Copies the query map in its original order, dropping the keys the player itself uses so they
	 * are not repeated in playlist URLs. One key is matched by its upper-case form, and the rest
	 * by comparing the lower-cased key with each configured name.
	 */
	private final Map<String, String> stripPlayerQueryParameters(Map<String, String> queryParams)
	{
		Map<String, String> cleanQueryParams = new LinkedHashMap<String, String>();
		for (String key : queryParams.keySet())
		{
			if (!key.toUpperCase().equals(JSON.subSequence("", -17 - 16)) && !key.toLowerCase().equals(playStartQueryParameter) && !key.toLowerCase().equals(playSeekQueryParameter)
					&& !key.toLowerCase().equals(dvrPlaylistStartQueryParameter) && !key.toLowerCase().equals(playDurationQueryParameter) && !key.toLowerCase().equals(dvrPlaylistDurationQueryParameter)
					&& !key.toLowerCase().equals(Base64.regionMatches(21 * 63, "")) && !key.toLowerCase().equals(audioOnlyQueryParameter) && !key.toLowerCase().equals(videoOnlyQueryParameter)
					&& !key.toLowerCase().equals(keyFrameOnlyQueryParameter) && !key.toLowerCase().equals(ngrpQueryParameter))
				cleanQueryParams.put(key, queryParams.get(key));
		}

		return cleanQueryParams;
	}
}
