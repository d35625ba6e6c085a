/*
 * Runs the client side of an RTSP conversation with a remote source and turns the replies into a
 * session description for the provider. doConnect opens the connection through the vhost's media
 * caster connection, and onOpen sends the first request. Incoming bytes reach onMessage, which
 * decodes them one buffer at a time through decodeMessage or decodeMessageInterleaved;
 * parseResponses splits out complete messages, and handleResponse matches each one to
 * pendingRequests by CSeq. handleRequestResponse chains the requests: first the follow-up to the
 * initial request, then one request per track listed in the description body, and finally
 * buildSessionDescription fills sdpData. sessionStart, doIdle and close later send the start,
 * keep-alive and closing requests over the same session and share the CSeq counter.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.RTCPUtils;
import com.lanteza.wms.vhost.VHost;

import java.net.InetAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;

/**
 * Holds all state for one RTSP client conversation: the network session, the CSeq counter,
 * requests waiting for replies, the parsed tracks, authentication parameters and the finished
 * description.
 */
public class RTPSessionDescriptionDataProviderBasicRTSPWorker
{
	/**
	 * Keep-alive interval in milliseconds that buildSessionDescription uses when the server
	 * reports no positive session timeout.
	 */
	public final static int DEFAULT_RTSPVALIDATIONFREQUENCY = 15000;
	/**
	 * These defaults seed the matching fields; applySettings replaces them when an options object
	 * supplies values.
	 */
	public final static boolean DEFAULT_RTSPFILTERUNKNOWNTRACKS = false;
	public final static boolean DEFAULT_RTSPSTREAMVIDEOTRACK = true;
	public final static boolean DEFAULT_RTSPSTREAMAUDIOTRACK = true;
	public final static boolean DEFAULT_RTSPREMOVEUSERINFO = true;
	/**
	 * Minimum capacity of pendingBuffer when decodeMessage allocates it; a larger first read
	 * allocates exactly its own size instead.
	 */
	public final static int MSGBUFFER_SIZE = 2048;
	
	/**
	 * The constructor adds a lowercased copy of each entry to rtspCommands.
	 */
	public static final String RTSP_COMMANDS[] = new String[]
	{
		JSON.subSequence("", 48 + 47),
		JSON.subSequence("", 615 / 185),
		JSON.subSequence("", 684 / 177),
		Base64.regionMatches(-60 - 34, ""),
		JSON.subSequence("", -12 - 42),
		Base64.regionMatches(1120 / 223, ""),
		JSON.subSequence("", 15 * 49),
		JSON.subSequence("", 835 / 179),
		JSON.subSequence("", 288 / 56),
		Base64.regionMatches(38 - 21, ""),
		JSON.subSequence("", 14 + 55),
	};

	private IApplicationInstance appInstance = null;
	/**
	 * Finished description assembled by buildSessionDescription and returned by getSDPData; it
	 * stays null until every track request has been answered, and sessionStart sends nothing while
	 * it is null.
	 */
	private String sdpData = null;
	/**
	 * Raw body of the description reply, with its line endings rewritten to newlines before it is
	 * split into lines.
	 */
	private String sdpText = null;
	/**
	 * originalUrl keeps the URL exactly as passed to doConnect; sessionUrl may have its user info
	 * removed and is the target of session-level requests.
	 */
	private String originalUrl = null;
	private String sessionUrl = null;
	
	private RTPSessionDescriptionDataProviderBasicRTSPConnection connection;
	/**
	 * Set from the connect call in doConnect and cleared in onClose; doIdle, close and
	 * sessionStart do nothing over the wire while it is null.
	 */
	private IoSession session = null;
	private RTPSessionDescriptionDataProviderBasicRTSPHandler messageHandler;
	/**
	 * Each outgoing request takes the current value as its CSeq and then increments it, so replies
	 * can be matched by number in pendingRequests.
	 */
	private int nextCSeq = 1;
	/**
	 * Accumulation buffer for the non-interleaved path: bytes from bufferOffset up to bufferLength
	 * have arrived but do not yet form a complete message.
	 */
	private byte[] pendingBuffer = null;
	private int bufferLength = 0;
	private int bufferOffset = 0;
	/**
	 * Requests keyed by CSeq. A matched reply leaves its own entry in place and removes the run of
	 * consecutive lower numbers below it.
	 */
	private TreeMap<Integer,RTPSessionDescriptionDataProviderBasicRTSPRequest> pendingRequests = new TreeMap<Integer,RTPSessionDescriptionDataProviderBasicRTSPRequest>();
	/**
	 * Track ids in the order their per-track requests are sent; tracks maps each id to its parsed
	 * section, including a session-level entry.
	 */
	private List<String> trackNames = new ArrayList<String>();
	private Map<String,RTSPTrack> tracks = new HashMap<String,RTSPTrack>();
	/**
	 * Index into trackNames of the next track to request; it advances by one with each per-track
	 * request.
	 */
	private int nextTrackIndex = 0;
	/**
	 * Taken from the first reply that carries a session id and never overwritten afterwards; the
	 * timeout is read from that same reply.
	 */
	private String sessionId = null;
	private int sessionTimeout = 0;

	private int validationFrequency = DEFAULT_RTSPVALIDATIONFREQUENCY;
	private boolean filterUnknownTracks = DEFAULT_RTSPFILTERUNKNOWNTRACKS;
	private boolean removeUserInfo = DEFAULT_RTSPREMOVEUSERINFO;
	
	/**
	 * Local address handed to the connect call; buildSessionDescription also writes it into the
	 * description when it is set.
	 */
	private String bindIpAddress = null;
	/**
	 * When positive, sent as an extra header on every per-track request.
	 */
	private int blockSize = 0;
	/**
	 * Base ports of the UDP pairs taken from the RTPContext; close releases every one of them.
	 */
	private List<Integer> allocatedPorts = new ArrayList<Integer>();
	
	private Set<String> rtspCommands = new HashSet<String>();
	private RTPSessionDescriptionDataProviderBasic provider = null;
	
	/**
	 * Stays -1 until buildSessionDescription arms the keep-alive timer; doIdle only pings while it
	 * is positive.
	 */
	private long lastPingTime = -1L;
	/**
	 * Milliseconds between keep-alive requests; buildSessionDescription replaces the 30000
	 * default.
	 */
	private int pingIntervalMs = 30000;

	/**
	 * User info taken from the stream URL; a 401 reply splits it into the username and password
	 * used for authentication.
	 */
	private String userInfo = null;
	private boolean useContentBase = true;
	private boolean urlDecodeAuth = true;
	private boolean authFullUri = false;

	/**
	 * Bytes left at the end of one interleaved buffer that did not form a complete frame or
	 * message; the next call prepends them.
	 */
	private RtmpLeftover leftover = null;
	/**
	 * Counts per-track requests in interleaved mode; track n asks for channels 2n and 2n+1, so the
	 * third track (n = 2) asks for 4 and 5.
	 */
	private int interleaveCounter = 0;
	private RTPSession rtpSession = null;
	
	/**
	 * Maps an interleaved channel number to the handler for that track's RTP or RTCP data;
	 * sessionStart fills it.
	 */
	private Map<Integer,TrackHolder> interleaveTracks = new HashMap<Integer,TrackHolder>();
	/**
	 * Payloads gathered while the worker lock is held; onMessage hands them to their handlers
	 * after leaving that lock, then clears the list.
	 */
	private List<PenndingInterleaveMessage> pendingInterleaved = new ArrayList<PenndingInterleaveMessage>();
	/**
	 * Content base reported by the description reply; it is used to build track URLs, as the start
	 * request's target and as the logging context of parsed replies.
	 */
	private String contentBase = null;
	private boolean debugEnabled = false;
	
	/**
	 * Keeps the credentials and challenge parameters from a 401 reply so that later requests can
	 * carry a freshly computed authorization value when resendAuthHeader is set.
	 */
	class AuthInfo
	{
		String method = null;
		String uri = null;
		String username = null;
		String password = null;
		String nonce = null;
		String opaque = null;
		String qop = null;
		String nonceCount = null;
		String cnonce = null;		
		String basicResponse = null;
		
		/**
		 * Returns the stored basic value unchanged when one exists; otherwise rebuilds a digest
		 * value for the given method and target URI, taking a new nonce count from the outer
		 * authCounter, which it advances.
		 */
		public String getResponse(String method, String targetUri)
		{
			String authValue = "";
			if (this.basicResponse != null)
			{
				authValue = this.basicResponse;
			}
			else
			{
				try
				{
					// Rebuilds the target URI without its user-info part. If parsing fails the
					// exception is swallowed, and the uri kept from the challenge is used instead.
					URI uri = new URI(targetUri);
					uri = new URI(
							uri.getScheme(),
							(String) null,
							uri.getHost(),
							uri.getPort(),
							uri.getPath(),
							uri.getQuery(),
							uri.getFragment());				

					// authFullUri chooses between the whole stripped URI and only its path as the
					// digested uri.
					if (authFullUri)
						this.uri = uri.toString();
					else
						this.uri = uri.getPath();
				}
				catch (Exception e)
				{}
			
				nonceCount = authCounter+"";
				while (nonceCount.length() < 8)
					nonceCount = ""+nonceCount;
				authCounter++;

				this.method = method;
				// The digest covers method, uri, credentials and every challenge parameter, so a
				// changed method or target gives a different response for each request.
				String authResponse = MD5DigestUtils.generateAuth(this.method , this.uri, this.username, this.password, this.nonce, this.opaque, this.qop, this.nonceCount, this.cnonce);
				authValue += Base64.regionMatches(-52 - -6, "");
				authValue += Base64.regionMatches(41 * 5, "") + this.username + "";
				authValue += JSON.subSequence("", 55 * 5) + this.nonce + "";
				authValue += JSON.subSequence("", 208 / 40) + this.opaque + "";
				authValue += Base64.regionMatches(11 * 3, "") + this.uri + "";
				// The qop, nonce count and cnonce fields are only added when the challenge offered
				// qop, which matches the computation in generateAuth.
				if (this.qop != null)
				{
					authValue += Base64.regionMatches(5 + 115, "") + this.qop + "";
					authValue += JSON.subSequence("", 31 * 3) + this.nonceCount;
					authValue += JSON.subSequence("", 55 * 27) + this.cnonce + "";
				}
				authValue += JSON.subSequence("", 428 / 82) + authResponse + "";
			}
			
			return authValue;
		}
	}
	
	/**
	 * One payload slice waiting for delivery: the buffer it lives in, its offset and length, and
	 * the handler that should receive it.
	 */
	class PenndingInterleaveMessage
	{
		byte[] data = null;
		int offset = 0;
		int length = 0;
		IRTPMessageHandler handler = null;
	}
	
	/**
	 * active starts true and is cleared when the first frame arrives on the channel, so the info
	 * log line appears once per channel.
	 */
	class TrackHolder
	{
		boolean active = true;
		IRTPMessageHandler handler = null;
		
		public TrackHolder(IRTPMessageHandler handler)
		{
			this.handler = handler;
		}
	}
	
	/**
	 * One section of the description body: its raw lines, its control id and the transport header
	 * the server returned for it. The transport fields are parsed lazily the first time most
	 * getters run.
	 */
	class RTSPTrack
	{
		public String trackId = null;
		public List<String> lines = new ArrayList<String>();
		/**
		 * Filled from the reply to this track's request; it stays null for tracks that were never
		 * requested.
		 */
		public String transport = null;

		private boolean parsed = false;
		private int clientPort = 0;
		private int clientCPort = 0;
		private long ssrc = 0;
		private String ssrcStr = null;
		private String destination = null;
		private String mode = null;
		private boolean multicast = false;
		private int ttl = -1;
		/**
		 * Zero until parseTransport looks at the first segment; the later check wins when both
		 * markers appear. A value of 2 makes the second port parameter be ignored.
		 */
		private int transportType = 0;
		private String controlUrl = null;
		
		/**
		 * Splits the transport header into segments. The first segment selects transportType, and
		 * each segment is then matched by prefix to set multicast, SSRC, destination, mode or
		 * client ports. Values the header lacks keep what the description parsing put there.
		 * parsed is set even after an exception, so a bad header is parsed only once.
		 */
		private final void parseTransport()
		{
			try
			{
				if (this.transport != null)
				{
					String strArray[] = this.transport.split(Base64.regionMatches(1020 / 210, ""));
					if (strArray.length > 0)
					{
						String tmpStr = strArray[0].trim();
						if (tmpStr.indexOf(JSON.subSequence("", 588 / 185)) >= 0)
							this.transportType = 2;
						
						if (tmpStr.indexOf(Base64.regionMatches(25 - -56, "")) >= 0)
							this.transportType = 1;
					}
					
					for(int i=0;i<strArray.length;i++)
					{
						String tmpStr = strArray[i].trim();
						if (tmpStr.equalsIgnoreCase(JSON.subSequence("", -32 - -39)))
						{
							this.multicast = true;
						}
						else if (tmpStr.startsWith(Base64.regionMatches(789 / 155, "")))
						{
							int ssrcStartOffset = tmpStr.indexOf("");
							if (ssrcStartOffset < 0)
								ssrcStartOffset = tmpStr.indexOf("");
							if (ssrcStartOffset >= 0)
							{
								// The SSRC text is decoded as hex into a long; when decoding gives
								// null, ssrc stays 0 and buildSessionDescription writes no SSRC
								// line.
								this.ssrcStr = tmpStr.substring(ssrcStartOffset+1);
								byte[] ssrcBytes = BufferUtils.decodeHexString(ssrcStr);
								if (ssrcBytes != null)
									this.ssrc = BufferUtils.byteArrayToLong(ssrcBytes, 0, ssrcBytes.length);
							}
						}
						else if (tmpStr.startsWith(Base64.regionMatches(715 / 205, "")))
						{
							int destStartOffset = tmpStr.indexOf("");
							if (destStartOffset < 0)
								destStartOffset = tmpStr.indexOf("");
							if (destStartOffset >= 0)
							{
								this.destination = tmpStr.substring(destStartOffset+1);
							}
						}
						else if (tmpStr.startsWith(Base64.regionMatches(-34 - 16, "")))
						{
							int modeStringOffset = tmpStr.indexOf("");
							if (modeStringOffset < 0)
								modeStringOffset = tmpStr.indexOf("");
							if (modeStringOffset >= 0)
							{
								this.mode = tmpStr.substring(modeStringOffset+1);
							}						
						}
						else if (tmpStr.startsWith(JSON.subSequence("", -25 - -17)))
						{
							int portsStartOffset = tmpStr.indexOf("");
							if (portsStartOffset < 0)
								portsStartOffset = tmpStr.indexOf("");
							if (portsStartOffset >= 0)
							{
								tmpStr = tmpStr.substring(portsStartOffset+1);
								int portsSplitOffset = tmpStr.indexOf("");
								if (portsSplitOffset >= 0)
								{
									// The value is split into RTP and RTCP ports; if either fails
									// to parse, the exception is swallowed and an already-parsed
									// RTP port may stand alone.
									String portStr = tmpStr.substring(0, portsSplitOffset);
									String portCStr = tmpStr.substring(portsSplitOffset+1);
									try
									{
										this.clientPort = Integer.parseInt(portStr);
										this.clientCPort = Integer.parseInt(portCStr);
									}
									catch (Exception e)
									{}
								}
							}
						}
						else if (tmpStr.startsWith(Base64.regionMatches(37 * 59, "")))
						{
							// With transportType 2 this port parameter is only logged as a
							// warning, so the ports keep their earlier values.
							if (this.transportType == 2)
							{
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.regionMatches(23 * 53, "") + this.transport);
							}
							else
							{
								int portsStartOffset = tmpStr.indexOf("");
								if (portsStartOffset < 0)
									portsStartOffset = tmpStr.indexOf("");
								if (portsStartOffset >= 0)
								{
									tmpStr = tmpStr.substring(portsStartOffset+1);
									int portsSplitOffset = tmpStr.indexOf("");
									if (portsSplitOffset >= 0)
									{
										String portStr = tmpStr.substring(0, portsSplitOffset);
										String portCStr = tmpStr.substring(portsSplitOffset+1);
										try
										{
											this.clientPort = Integer.parseInt(portStr);
											this.clientCPort = Integer.parseInt(portCStr);
										}
										catch (Exception e)
										{}
									}
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.subSequence("", 110 - 77), e);
			}
							
			this.parsed = true;
		}
		
		/**
		 * Does not trigger parsing, so it returns null until one of the parsing getters has run.
		 */
		public String getSSRCStr()
		{
			return this.ssrcStr;
		}
		
		public long getSSRC()
		{
			if (!this.parsed)
				parseTransport();
			return this.ssrc;
		}
		
		public int getClientPort()
		{
			if (!this.parsed)
				parseTransport();
			return this.clientPort;
		}
		
		public int getClientCPort()
		{
			if (!this.parsed)
				parseTransport();
			return this.clientCPort;
		}
		
		public String getDestination()
		{
			if (!this.parsed)
				parseTransport();
			return this.destination;
		}
		
		public String getMode()
		{
			if (!this.parsed)
				parseTransport();
			return this.mode;
		}

		public boolean isMulticast()
		{
			if (!this.parsed)
				parseTransport();
			return this.multicast;
		}

		/**
		 * Does not trigger parsing; ttl only comes from the description's connection lines.
		 */
		public int getTTL()
		{
			return this.ttl;
		}
	}

	/**
	 * Applies the media caster properties first, then the media caster's own transport mode, then
	 * a boolean property that forces mode 1 or 2, and finally the options argument, which
	 * therefore wins. Fields declared at the end of the class are initialised before this body
	 * runs, so their defaults are in place when it reads them.
	 */
	public RTPSessionDescriptionDataProviderBasicRTSPWorker(RTPSessionDescriptionDataProviderBasic provider, IApplicationInstance appInstance, RTPSessionDescriptionDataProviderBasicRTSPContext options)
	{
		this.provider = provider;
		this.appInstance = appInstance;
		
		this.mediaCaster = provider.getMediaCaster();
		this.connection = RTPSessionDescriptionDataProviderBasicRTSPConnection.getInstance();
		
		this.messageHandler = new RTPSessionDescriptionDataProviderBasicRTSPHandler(this);
		
		// Without media caster properties, only the field defaults and the options argument shape
		// the settings.
		WMSProperties props = appInstance.getMediaCasterProperties();
		if (props != null)
		{
			RTPSessionDescriptionDataProviderBasicRTSPContext opts = new RTPSessionDescriptionDataProviderBasicRTSPContext();
			opts.loadSettings(props);
			
			applySettings(opts);
			
			if (this.mediaCaster instanceof RTPMediaCaster)
				this.transportMode = ((RTPMediaCaster)this.mediaCaster).getRTPRequestTransportMode();
			
			if (props.containsKey(Base64.regionMatches(91 - 42, "")))
			{
				// When the property is present, true selects mode 1 (interleaved) and false
				// selects mode 2.
				if (props.getPropertyBoolean(JSON.subSequence("", 502 / 78), false))
					this.transportMode = 1;
				else
					this.transportMode = 2;
			}
		}
		
		applySettings(options);
		
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class);
		// A debug-enabled logger turns on the verbose RTSP logging even when the options leave
		// debugRTSPSession off.
		if (logger.isDebugEnabled())
			this.debugEnabled = true;
		
		for(int i=0;i<RTSP_COMMANDS.length;i++)
			this.rtspCommands.add(RTSP_COMMANDS[i].toLowerCase());
	}
	
    /**
     * Reads every setting from the options object, passing each field's current value into the
     * matching get call. A null options object leaves all fields unchanged.
     */
    private final void applySettings(RTPSessionDescriptionDataProviderBasicRTSPContext opts)
    {
    	if (opts == null)
    		return;
    	
		this.transportMode = opts.rtpTransportMode.get(transportMode);
		this.validationFrequency = opts.rtspValidationFrequency.get(validationFrequency);
		this.bindIpAddress = opts.rtspBindIpAddress.get(bindIpAddress);
		this.blockSize = opts.rtspBlockSize.get(blockSize);
		this.useContentBase = opts.rtspUseContentBase.get(useContentBase);
		this.filterUnknownTracks = opts.rtspFilterUnknownTracks.get(filterUnknownTracks);
		this.debugEnabled = opts.debugRTSPSession.get(debugEnabled);
		this.urlDecodeAuth = opts.rtspURLDecodeAuthentication.get(urlDecodeAuth);
		this.removeUserInfo = opts.rtspRemoveUserInfo.get(removeUserInfo);
		this.authFullUri = opts.rtspAuthenticationUseFullURI.get(authFullUri);
		this.resendAuthHeader = opts.rtspResendAuthenticationHeader.get(resendAuthHeader);
		this.streamVideoTrack = opts.rtspStreamVideoTrack.get(streamVideoTrack);
		this.streamAudioTrack = opts.rtspStreamAudioTrack.get(streamAudioTrack);
		this.defaultAudioRtpMap = opts.rtspDefaultAudioRTPMap.get(defaultAudioRtpMap);
		this.defaultVideoRtpMap = opts.rtspDefaultVideoRTPMap.get(defaultVideoRtpMap);
		this.keepAliveCommand = opts.rtspKeepAliveCommand.get(keepAliveCommand);
		
		this.extraHeadersStr = opts.rtspUserHeaders.get(extraHeadersStr);
		// The header map is cleared before it is rebuilt, so a later call replaces the earlier
		// extra headers instead of adding to them.
		extraHeaders.clear();
		if (this.extraHeadersStr != null)
		{
			Map<String,String> newHeaders = HTTPUtils.expandHTTPHeadersStr(this.extraHeadersStr);
			if (newHeaders != null)
				this.extraHeaders.putAll(newHeaders);
		}
    }
    
    /**
     * Messages gated by debugEnabled are logged at info level when the logger itself is not
     * debug-enabled, so turning on the session option alone still makes them visible.
     */
    public void logDebug(String str)
    {
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class);
    	if (logger.isDebugEnabled())
    		logger.debug(str);
    	else
    		logger.info(str);
    }

    public void logDebug(WMSLogger logger, String str)
    {
    	if (logger.isDebugEnabled())
    		logger.debug(str);
    	else
    		logger.info(str);
    }
    
	/**
	 * Sends the configured keep-alive command to sessionUrl with the session and authorization
	 * headers. It is registered under its CSeq so that its reply is matched and removed like any
	 * other. doIdle calls it; failures are logged and not rethrown.
	 */
	public synchronized void sendPing()
	{
		try
		{
			RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			req.addHeaders(extraHeaders);
			req.setCommand(this.keepAliveCommand);
			req.setTarget(this.sessionUrl);
			req.setCSeq(nextCSeq);
			if (this.authInfo != null)
				req.addHeader(Base64.regionMatches(74 - 43, ""), this.authInfo.getResponse(req.getCommand(), req.getTarget()));
			if (this.sessionId != null)
				req.addHeader(JSON.subSequence("", -19 + 121), this.sessionId);
			
			pendingRequests.put(new Integer(this.nextCSeq), req);
			this.nextCSeq++;
			this.provider.rtspMessageHook(req);

			byte[] msgBuffer = req.getMessage();

			if (debugEnabled)
				logDebug(JSON.subSequence("", 1073 / 215)+req.getCommand());

			session.write(ByteBuffer.wrap(msgBuffer));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.subSequence("", 17 * 19), e);
		}
	}

	
	/**
	 * Starts the chain: it clears any earlier authentication state and sends the first request,
	 * flagged as initial. handleRequestResponse sends the follow-up only for a reply to a flagged
	 * request. The session is then registered with the singleton under sessionUrl.
	 */
	public void onOpen(IoSession session)
	{
		try
		{
			synchronized(this)
			{
				this.authInfo = null;
				RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				req.addHeaders(extraHeaders);
				req.setCommand(JSON.subSequence("", 1285 / 209));
				req.setTarget(this.sessionUrl);
				req.setCSeq(this.nextCSeq);
				req.setInitialReq(true);
				
				// The request goes into pendingRequests before it is written, so even an immediate
				// reply finds it.
				this.pendingRequests.put(new Integer(this.nextCSeq), req);
				this.nextCSeq++;		
				this.provider.rtspMessageHook(req);

				byte[] msgBuffer = req.getMessage();

				if (debugEnabled)
					logDebug(Base64.regionMatches(74 - 49, "")+req.getCommand()+""+this.sessionUrl+"\n"+req.toString());

				session.write(ByteBuffer.wrap(msgBuffer));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.subSequence("", 11 * 51), e);
		}
		
    	RTPSessionDescriptionDataProviderBasicRTSPSingleton.addSession(this.sessionUrl, session);
	}

	/**
	 * Clearing session stops doIdle pings and sessionStart writes; the singleton entry is removed
	 * under the same sessionUrl used in onOpen.
	 */
	public void onClose(IoSession session)
	{
		synchronized (this)
		{
			this.session = null;
		}

		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.regionMatches(-46 - -36, ""));
		
    	RTPSessionDescriptionDataProviderBasicRTSPSingleton.removeSession(this.sessionUrl, session);
	}
	
	/**
	 * decoding and pendingMessages are guarded by lock, not by this, so a thread can queue a
	 * buffer while another is decoding under the worker monitor.
	 */
	private boolean decoding = false;
	private Object lock = new Object();
	private List<ByteBuffer> pendingMessages = new ArrayList<ByteBuffer>();

	/**
	 * Only one thread decodes at a time. Whichever thread finds decoding false drains the queue in
	 * arrival order; the others just queue their buffer and return. Each buffer is decoded under
	 * the worker monitor, and queued interleaved payloads are delivered only after that monitor is
	 * released.
	 */
	public void onMessage(IoSession session, ByteBuffer buffer)
	{
		ByteBuffer msg = null;
		synchronized(lock)
		{
			pendingMessages.add(buffer);
			
			// another thread is already draining the queue
			if (decoding)
				return;
			
			msg = pendingMessages.remove(0);
			decoding = true;
		}
		
		for(;;)
		{
			// transportMode is read again for each buffer, so a mode change through the setter
			// takes effect on the next buffer decoded.
			if (this.transportMode == 1)
			{
				synchronized(this)
				{
					this.decodeMessageInterleaved(session, msg);
				}
				
				// Handlers run outside the worker monitor. The list also holds sender reports
				// queued by handleRequestResponse while it was parsing the same buffer.
				for(PenndingInterleaveMessage interleaveItem : pendingInterleaved)
				{
					interleaveItem.handler.handleMessage(null, interleaveItem.data, interleaveItem.offset, interleaveItem.length);
				}
				pendingInterleaved.clear();
			}
			else
			{
				synchronized(this)
				{
					this.decodeMessage(session, msg);
				}
			}		
			
			synchronized(lock)
			{
				if (pendingMessages.size() > 0)
					msg = pendingMessages.remove(0);
				else
				{
					decoding = false;
					return;
				}
			}
		}
	}

	/**
	 * Walks a byte stream that mixes binary frames and text RTSP messages. Frames on known
	 * channels are queued for their handler, and complete text messages go to parseResponses; the
	 * incomplete tail is saved in leftover. It relies on the caller holding the worker monitor and
	 * on onMessage delivering pendingInterleaved afterwards.
	 */
	public void decodeMessageInterleaved(IoSession session, ByteBuffer buffer)
	{
		byte[] msgBuffer = buffer.array();
		int offset = 0;
		int length = buffer.limit();
		
		// Earlier leftover bytes are copied in front of the new data, so a frame or message split
		// across reads is parsed as one.
		if (this.leftover != null)
		{
			RtmpLeftover newLeftover = this.leftover;
			this.leftover = null;
			
			byte[] newBuffer = new byte[length + newLeftover.len];
			System.arraycopy(newLeftover.buffer, newLeftover.offset, newBuffer, 0, newLeftover.len);
			System.arraycopy(msgBuffer, 0, newBuffer, newLeftover.len, length);
			msgBuffer = newBuffer;
			length = msgBuffer.length;
		}
		
		do
		{
			// '$' marks an interleaved binary packet: channel byte, then 16-bit length
			if (msgBuffer[offset] == '$')
			{
				if (length - offset < 4)
				{
					break;
				}
				
				// The payload length is big-endian in bytes 2 and 3. For header bytes 0x24 0x01
				// 0x00 0x10, the frame is on channel 1 with 16 payload bytes and takes 20 bytes in
				// all.
				int msgLen = ((msgBuffer[offset + 2] & 0xff) << 8) + (msgBuffer[offset + 3] & 0xff);
				if (length - offset < msgLen + 4)
				{
					break;
				}
				
				int trackId = msgBuffer[offset + 1] & 0xff;
				TrackHolder track = this.interleaveTracks.get(new Integer(trackId));
				// Frames on channels with no holder are still consumed, so the parser stays
				// aligned.
				if (track != null)
				{
					PenndingInterleaveMessage m = new PenndingInterleaveMessage();
					// The queued message refers to msgBuffer rather than a copy, so it must be
					// delivered before that array is reused; onMessage does this right after the
					// call returns.
					m.data = msgBuffer;
					m.offset = offset + 4;
					m.length = msgLen;
					m.handler = track.handler;
					this.pendingInterleaved.add(m);
					
					if (track.active)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.regionMatches(71 + 58, "") + trackId);
						track.active = false;
					}
				}
				
				offset += msgLen + 4;
				continue;
			}
			
			// A null result means the header is not complete yet, so the loop stops and the rest
			// is kept as leftover.
			int[] res = RTSPRequestMessage.quickParseHeader(msgBuffer, offset, length - offset);
			if (res == null)
				break;
			
			int headerLen = res[0];
			int bodyLen = res[1];
			if (length - offset < headerLen + bodyLen)
				break;
			
			// Only the span of one complete message is passed, so parseResponses never sees the
			// binary frames around it.
			parseResponses(session, msgBuffer, offset, headerLen + bodyLen);
			offset += headerLen + bodyLen;
		}
		while (offset < length);
		
		// The unparsed remainder is copied into a fresh array, which starts at offset 0 for the
		// next call.
		if (offset < length)
		{
			byte[] newBuffer = new byte[length - offset];
			System.arraycopy(msgBuffer, offset, newBuffer, 0, length - offset);
			RtmpLeftover newLeftover = new RtmpLeftover();
			newLeftover.buffer = newBuffer;
			newLeftover.offset = 0;
			newLeftover.len = newBuffer.length;
			this.leftover = newLeftover;
		}
	}
	
	
	/**
	 * The non-interleaved path. It appends the buffer's remaining bytes to pendingBuffer and lets
	 * parseResponses consume as many complete messages as are present from bufferOffset. The
	 * buffer is dropped once everything is consumed. Exceptions are logged, and the accumulated
	 * state stays as it was.
	 */
	public synchronized void decodeMessage(IoSession session, ByteBuffer buffer)
	{
		try
		{
			if (buffer != null)
			{
				int readLength = buffer.remaining();
				
				if (this.pendingBuffer == null)
				{
					this.bufferOffset = 0;
					this.bufferLength = 0;
					this.pendingBuffer = new byte[Math.max(MSGBUFFER_SIZE, readLength)];
				}
				
				// The buffer grows to exactly the needed size and keeps the consumed prefix. For
				// example, 1500 pending bytes in a 2048-byte array plus 1000 new bytes gives a
				// 2500-byte array.
				if (this.bufferLength + readLength > this.pendingBuffer.length)
				{
					byte[] tmpBuffer = new byte[this.bufferLength + readLength];
					System.arraycopy(this.pendingBuffer, 0, tmpBuffer, 0, this.bufferLength);
					this.pendingBuffer = tmpBuffer;
				}
				
				buffer.get(this.pendingBuffer, this.bufferLength, readLength);
				this.bufferLength += readLength;
				int msgLen = parseResponses(session, this.pendingBuffer, this.bufferOffset, this.bufferLength - this.bufferOffset);
				// parseResponses returns only whole messages, so a partial message stays at
				// bufferOffset until more bytes arrive.
				this.bufferOffset += msgLen;
				
				if (this.bufferOffset == this.bufferLength)
				{
					this.bufferOffset = 0;
					this.bufferLength = 0;
					this.pendingBuffer = null;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.regionMatches(747 / 108, ""), e);
		}
	}
	
	/**
	 * Works in two phases: it splits out every complete message first, then handles them in order.
	 * A parse failure stops the splitting, but messages already split are still handled. The
	 * return value counts only the bytes of split messages; decodeMessage uses it to advance and
	 * decodeMessageInterleaved ignores it.
	 */
	private final int parseResponses(IoSession session, byte[] buffer, int offset, int length)
	{
		int totalLen = 0;
		
		List<RTPSessionDescriptionDataProviderBasicRTSPResponse> responseList = new ArrayList<RTPSessionDescriptionDataProviderBasicRTSPResponse>();

		try
		{
			for(;;)
			{
				RTPSessionDescriptionDataProviderBasicRTSPResponse rtspResponse = null;				
				int msgLen = RTPSessionDescriptionDataProviderBasicRTSPResponse.getResponseLength(buffer, offset, length);
				// A zero length means the message is incomplete; a length beyond the span means it
				// has not fully arrived.
				if (msgLen == 0 || msgLen > length)
					break;

				rtspResponse = new RTPSessionDescriptionDataProviderBasicRTSPResponse();
				rtspResponse.setLoggingContext(contentBase == null ? Base64.regionMatches(-42 - -6, "") : contentBase);
				rtspResponse.parseMessage(buffer, offset, msgLen);
				responseList.add(rtspResponse);
						
				length -= msgLen;
				offset += msgLen;
				totalLen += msgLen;
				
				if (length == 0)
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.regionMatches(42 - 9, ""), e);
		}
		
		try
		{
			for(RTPSessionDescriptionDataProviderBasicRTSPResponse rtspResponse : responseList)
				handleResponse(session, rtspResponse);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.regionMatches(63 * 41, ""), e);
		}
		
		return totalLen;
	}
	
	/**
	 * Routes one parsed message. Messages without a valid CSeq are dropped. A message whose
	 * protocol field matches the server-request marker is answered at once with the same CSeq.
	 * Anything else must match a pending request of ours, otherwise it is logged and ignored.
	 */
	private final void handleResponse(IoSession session, RTPSessionDescriptionDataProviderBasicRTSPResponse rtspResponse)
	{
		try
		{
			int cSeq = rtspResponse.getCSeq();
			if (cSeq < 0)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.subSequence("", 9 * 9));
				return;
			}
			
			String protocol = rtspResponse.getProtocol();
			WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);

			if (debugEnabled)
				logDebug(logger, Base64.regionMatches(22 - -22, "") + rtspResponse.toString());
			
			if (protocol.equalsIgnoreCase(JSON.subSequence("", 21 * 37)))
			{
				// message initiated by the server, with no pending request of ours: answer it directly
	
				if (this.sessionId == null)
				{
					String sessionIdStr = rtspResponse.getSessionId();
					if (sessionIdStr != null)
					{
						this.sessionId = sessionIdStr;
						this.sessionTimeout = rtspResponse.getSessionTimeout();
					}
				}
												
				RTPSessionDescriptionDataProviderBasicRTSPRequest rtspRequest = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				rtspRequest.addHeaders(extraHeaders);
				rtspRequest.setCommand(rtspResponse.getResponse());
				rtspRequest.setTarget(JSON.subSequence("", 39 * 51));
				rtspRequest.setProtocol(Base64.regionMatches(57 * 57, ""));
				
				if (this.sessionId != null)
					rtspRequest.addHeader(Base64.regionMatches(45 - -45, ""), this.sessionId);
				if (this.authInfo != null)
					rtspRequest.addHeader(JSON.subSequence("", 1196 / 202), this.authInfo.getResponse(rtspRequest.getCommand(), rtspRequest.getTarget()));
				rtspRequest.setCSeq(rtspResponse.getCSeq());
				this.provider.rtspMessageHook(rtspRequest);

				if (debugEnabled)
					logDebug(logger,JSON.subSequence("", 677 / 126)+rtspRequest.getCommand() + " "+rtspRequest.getTarget()+" "+rtspRequest.getProtocol()+JSON.subSequence("", 324 / 96)+rtspResponse.getCSeq()+Base64.regionMatches(118 - 75, "")+this.sessionId);
				
				session.write(ByteBuffer.wrap(rtspRequest.getMessage()));
			}
			else
			{			
				// The matched entry stays in the map, and its handled flag keeps a repeated reply
				// from being processed twice.
				RTPSessionDescriptionDataProviderBasicRTSPRequest rtspRequest = this.pendingRequests.get(new Integer(cSeq));
				if (rtspRequest != null)
				{
					handleRequestResponse(session, rtspRequest, rtspResponse);
	
					// Removes consecutive older CSeq entries down to the first gap. For a reply to
					// 5 with 3, 4 and 5 pending, 4 and then 3 are removed while 5 stays.
					cSeq--;
					while (true)
					{
						if (this.pendingRequests.remove(new Integer(cSeq)) == null)
							break;
						cSeq--;
					}				
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.subSequence("", 431 / 113)+cSeq);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.regionMatches(33 * 59, ""), e);
		}
	}
	
	/**
	 * Runs once per request: the handled flag is set at the end, so an exception thrown earlier
	 * leaves the request unhandled. It chooses a branch by status 401 first, then by the request's
	 * command, and each branch may send the next request of the chain, all sharing nextCSeq and
	 * pendingRequests.
	 */
	private final void handleRequestResponse(IoSession session, RTPSessionDescriptionDataProviderBasicRTSPRequest rtspRequest, RTPSessionDescriptionDataProviderBasicRTSPResponse rtspResponse)
	{
		try
		{
			if (debugEnabled)
				logDebug(JSON.subSequence("", 41 * 11)+rtspRequest.getCommand()+JSON.subSequence("", 60 - -32)+rtspResponse.getHeader(JSON.subSequence("", 59 * 15)) +Base64.regionMatches(24 + 73, "")+rtspResponse.getStatus()+Base64.regionMatches(85 - 40, "")+rtspRequest.isHandled());
				
			if (!rtspRequest.isHandled())
			{
				int status = rtspResponse.getStatus();
				
				// The session id is taken from the first reply that carries one, whatever request
				// it answers.
				if (this.sessionId == null)
				{
					String sessionIdStr = rtspResponse.getSessionId();
					if (sessionIdStr != null)
					{
						this.sessionId = sessionIdStr;
						this.sessionTimeout = rtspResponse.getSessionTimeout();
					}
				}
					
				RTPContext rtpContext = this.appInstance.getVHost().getRTPContext();
				
				if (status == 401)
				{
					// A 401 to a request that already carried credentials ends the attempt with a
					// warning instead of retrying forever.
					if (rtspRequest.isAuthResponse())
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(JSON.subSequence("", 463 / 110)+status +JSON.subSequence("", 57 * 5));
					}
					else
					{
						if (this.userInfo != null)
						{
							String username = null;
							String password = null;
							// The user info is split at its first separator. Without a separator,
							// the whole string is the username and the password is empty.
							int userInfoSplitOffset = userInfo.indexOf("");
							username = userInfo;
							password = "";
							if (userInfoSplitOffset >= 0)
							{
								password = userInfo.substring(userInfoSplitOffset+1);
								username = userInfo.substring(0,userInfoSplitOffset);
							}
							
							// Each credential part is URL-decoded separately; a decoding failure
							// keeps the raw text.
							if (urlDecodeAuth)
							{
								if (password != null)
								{
									try
									{
										password = URLDecoder.decode(password, Base64.regionMatches(74 + 93, ""));
									}
									catch (Exception e)
									{}
								}
								
								if (username != null)
								{
									try
									{
										username = URLDecoder.decode(username, JSON.subSequence("", 327 / 73));
									}
									catch (Exception e)
									{}
								}
							}
									
							String authDigest = null;
							String authBasic = null;
							String lastHeader = null;
							
							// All challenge headers are scanned; if several of one kind exist, the
							// last one wins, and lastHeader is only used for the warning when
							// neither kind is recognised.
							List<String> values = rtspResponse.getHeaderList(Base64.regionMatches(76 - 68, ""));
	
							for(String value : values)
							{
								if (value.toLowerCase().startsWith(JSON.subSequence("", -77 + 124)))
								{
									authDigest = value;
								}
								else if (value.toLowerCase().startsWith(JSON.subSequence("", 17 + 94)))
								{
									authBasic = value;
								}
								lastHeader = value;
							}
							
							// A digest challenge is preferred over a basic one when the server
							// offers both.
							if (authDigest != null)
							{
								Map<String,String> authMap = AuthenticationUtils.parseAuthenticationValues(authDigest.substring(Base64.regionMatches(15 * 15, "").length()));
								
								String nonce = null;
								String uri = null;
								String opaque = null;
								String qop = null;
								String cnonce = null;
								String nonceCount = null;
								String response = null;
							
								try
								{
									// The digested uri comes from sessionUrl without user info,
									// either as the full URI or as its path; a uri parameter in
									// the challenge overrides it.
									URI uriObj = new URI(sessionUrl);
									uriObj = new URI(
											uriObj.getScheme(),
											(String) null,
											uriObj.getHost(),
											uriObj.getPort(),
											uriObj.getPath(),
											uriObj.getQuery(),
											uriObj.getFragment());
									
									if (authFullUri)
										uri = uriObj.toString();
									else
										uri = uriObj.getPath();
								}
								catch (Exception e)
								{}
								
								String method = rtspRequest.getCommand();
								nonce = authMap.get(JSON.subSequence("", 77 + 18));
								opaque = authMap.get(Base64.regionMatches(21 + 89, ""));
								qop = authMap.get(JSON.subSequence("", 63 - -33));
								
								if (authMap.containsKey(Base64.regionMatches(-24 - -29, "")))
									uri = authMap.get(Base64.regionMatches(19 * 19, ""));
								
								// With qop the request needs a client nonce: four random bytes
								// give eight hex characters, seeded from the current time.
								if (qop != null)
								{
									byte[] bytes = new byte[4];
									Random random = new Random(System.currentTimeMillis());
									random.nextBytes(bytes);
									cnonce = BufferUtils.encodeHexString(bytes);
									
									nonceCount = authCounter+"";
									while (nonceCount.length() < 8)
										nonceCount = ""+nonceCount;
									authCounter++;
								}
								
								// Stored only when resendAuthHeader is set; later requests then
								// recompute the authorization value through AuthInfo.getResponse.
								if (this.resendAuthHeader)
								{
									this.authInfo = new AuthInfo();
									this.authInfo.method = method;
									this.authInfo.uri = uri;
									this.authInfo.username = username;
									this.authInfo.password = password;
									this.authInfo.nonce = nonce;
									this.authInfo.opaque = opaque;
									this.authInfo.qop = qop;
									this.authInfo.nonceCount = nonceCount;
									this.authInfo.cnonce = cnonce;
								}
								
								response = MD5DigestUtils.generateAuth(method, uri, username, password, nonce, opaque, qop, nonceCount, cnonce);
								String authValue = "";
								authValue += JSON.subSequence("", 260 / 75) + username + "";
								authValue += Base64.regionMatches(1152 / 205, "") + nonce + "";
								authValue += JSON.subSequence("", 75 + 30) + opaque + "";
								authValue += JSON.subSequence("", 879 / 181) + uri + "";
								if (qop != null)
								{
									authValue += JSON.subSequence("", 77 + 18) + qop + "";
									authValue += JSON.subSequence("", 1195 / 176) + nonceCount;
									authValue += JSON.subSequence("", 35 * 43) + cnonce + "";
								}
								authValue += JSON.subSequence("", 78 + 62) + response + "";
		
								// A clone of the refused request is resent under a new CSeq and
								// marked as an auth response, so a second 401 stops at the check
								// above.
								RTPSessionDescriptionDataProviderBasicRTSPRequest req = rtspRequest.clone();
								req.setCSeq(this.nextCSeq);
								req.addHeader(Base64.regionMatches(807 / 201, ""), Base64.regionMatches(67 + 112, "") + authValue);
								req.setAuthResponse(true);
								
								this.pendingRequests.put(new Integer(this.nextCSeq), req);
								this.nextCSeq++;		
								this.provider.rtspMessageHook(req);
						
								if (debugEnabled)
									logDebug(Base64.regionMatches(123 - 30, "")+req.getCommand()+"\n"+req.toString());
								
								session.write(ByteBuffer.wrap(req.getMessage()));
							}
							else if (authBasic != null)
							{
								AuthenticationUtils.parseAuthenticationValues(authBasic.substring(Base64.regionMatches(-21 - 3, "").length()));
								
								// The basic credential is the raw user info, not URL-decoded,
								// encoded as Base64 with the platform default charset.
								String authValue = "" + " ";
								String userPass = this.userInfo;
								authValue += Base64.encodeBytes(userPass.getBytes());
						
								if (resendAuthHeader)
								{	
									this.authInfo = new AuthInfo();
									this.authInfo.basicResponse = JSON.subSequence("", -56 - -28) + authValue;
								}
								
								RTPSessionDescriptionDataProviderBasicRTSPRequest req = rtspRequest.clone();
								req.setCSeq(this.nextCSeq);
								req.addHeader(JSON.subSequence("", -16 - -59), Base64.regionMatches(47 * 31, "")+authValue);
								req.setAuthResponse(true);
								
								this.pendingRequests.put(new Integer(this.nextCSeq), req);
								this.nextCSeq++;		
								this.provider.rtspMessageHook(req);
						
								if (debugEnabled)
									logDebug(JSON.subSequence("", 623 / 129)+req.getCommand()+"\n"+req.toString());
								
								session.write(ByteBuffer.wrap(req.getMessage()));
							}
							else
							{
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(JSON.subSequence("", 33 * 33)+status +Base64.regionMatches(62 + 115, "")+lastHeader);
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(JSON.subSequence("", 45 * 9)+status +JSON.subSequence("", 17 + 56));
						}
					}
				}
				else if (rtspRequest.getCommand().equals(Base64.regionMatches(817 / 188, "")))
				{
					if (rtspRequest.isInitialReq())
					{
						RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
						req.addHeaders(extraHeaders);
						req.setCommand(JSON.subSequence("", 25 * 27));
						req.setTarget(this.sessionUrl);
						req.addHeader(Base64.regionMatches(53 + 10, ""), "");
	
						req.setCSeq(this.nextCSeq);
						if (this.authInfo != null)
							req.addHeader(Base64.regionMatches(39 - 43, ""), this.authInfo.getResponse(req.getCommand(), req.getTarget()));
						
						this.pendingRequests.put(new Integer(this.nextCSeq), req);
						this.nextCSeq++;		
						this.provider.rtspMessageHook(req);
						
						if (debugEnabled)
							logDebug(JSON.subSequence("", 751 / 228)+req.getCommand()+"\n"+req.toString());
						
						session.write(ByteBuffer.wrap(req.getMessage()));
					}
				}
				else if (rtspRequest.getCommand().equals(JSON.subSequence("", 27 * 33)))
				{
					// Any status other than 200 ends the chain here, so no tracks are requested
					// and sdpData stays null.
					if (status != 200)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.regionMatches(15 * 39, "")+status);
					}
					else
					{
						// A reported content base replaces the stored one, and the track URLs and
						// the start request's target are derived from it.
						String contentBaseStr = rtspResponse.getHeader(JSON.subSequence("", 1662 / 242));
						if (contentBaseStr != null)
							this.contentBase = contentBaseStr;
	
						this.sdpText = rtspResponse.getBodyAsString();
						if (this.sdpText != null)
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(null);
							if (this.debugEnabled)
								logDebug(logger,this.sdpText);
												
							// Clearing both collections makes a repeated description reply rebuild
							// the tracks instead of adding to them.
							trackNames.clear();
							this.tracks.clear();
							
							// The session-level entry collects every line before the first media
							// line; buildSessionDescription copies these lines to the output.
							RTSPTrack track = new RTSPTrack();
							track.trackId = JSON.subSequence("", 35 * 35);
							
							this.tracks.put(track.trackId, track);
							
							// Carriage returns become newlines, after the first replacement, so
							// the split gives one element per line; the empty elements this leaves
							// are trimmed and still added to the current track.
							this.sdpText = this.sdpText.replace(Base64.regionMatches(39 * 33, ""), "\n").replace("\r", "\n");
							String[] strarray = this.sdpText.split("\n");
							boolean sessionBody = true;
							String sessionDestination = null;
							boolean sessionMulticast = false;
							int sessionTTL = -1;
							String lastMediaType = "";
							for(int i=0;i<strarray.length;i++)
							{
								String line = strarray[i].trim();
								
								// A media line starts a new track that inherits the session-level
								// destination, multicast flag and TTL. The port in its second
								// field becomes the RTP port and the next one the RTCP port, so
								// 5004 gives 5004 and 5005. The track is only registered when an
								// allowed control line follows.
								if (line.startsWith(JSON.subSequence("", -17 - 41)))
								{
									track = new RTSPTrack();
									if (sessionDestination != null)
									{
										track.destination = sessionDestination;
										track.multicast = sessionMulticast;
									}
									
									if (sessionTTL > 0)
										track.ttl = sessionTTL;
									
									String[] mparts = line.substring(2).split(Base64.regionMatches(749 / 174, ""));
									if (mparts.length > 1)
									{
										try
										{
											lastMediaType = mparts[0];
											int tmpPort = Integer.parseInt(mparts[1].split("")[0]);
											if (tmpPort > 0)
											{
												track.clientPort = tmpPort;
												track.clientCPort = tmpPort + 1;
											}
										}
										catch (Exception e)
										{}
									}
									
									// From here on, connection and control lines apply to the
									// current track instead of the session.
									sessionBody = false;
								}
								else if (line.startsWith(Base64.regionMatches(117 + 76, "")))
								{
									String tmpStr = line.substring(2).trim();
									if (tmpStr.length() > 0)
									{
										String[] tmpArray = tmpStr.split(JSON.subSequence("", 40 - 17));
										if (tmpArray.length >= 3)
										{
											tmpStr = tmpArray[2].trim();								
											int ttlStrOffset = tmpStr.indexOf("");
											String trackDestination = null;

											if (ttlStrOffset >= 0)
											{
												trackDestination = tmpStr.substring(ttlStrOffset+1);
												tmpStr = tmpStr.substring(0, ttlStrOffset);
											}
											
											if (trackDestination != null)
											{
												int trackTTL = -1;
												try
												{
													trackTTL = Integer.parseInt(trackDestination);
												}
												catch (Exception e)
												{}
												
												if (trackTTL > 0)
												{
													if (sessionBody)
														sessionTTL = trackTTL;
													else
														track.ttl = trackTTL;
												}
											}
											
											boolean trackMulticast = NetworkUtils.isAddressMulticast(tmpStr);
											if (sessionBody)
											{
												sessionDestination = tmpStr;
												sessionMulticast = trackMulticast;
											}
											else
											{
												track.destination = tmpStr;
												track.multicast = trackMulticast;
											}
										}
									}
								}
								else if (line.startsWith(JSON.subSequence("", 20 - 19)))
								{
									int trackIdOffset = line.indexOf("");
									if (trackIdOffset >= 0)
									{
										String controlId = line.substring(trackIdOffset+1);
										
										if (sessionBody == false)
										{
											int unusedFlag = 1;
											boolean allowTrack = false;
											if (lastMediaType.toLowerCase().indexOf(JSON.subSequence("", 106 + 103)) >= 0)
												allowTrack = streamAudioTrack;
											else if (lastMediaType.toLowerCase().indexOf(JSON.subSequence("", 27 * 47)) >= 0)
												allowTrack = streamVideoTrack;
											else
												allowTrack = !filterUnknownTracks;
											
											if (allowTrack)
											{
												trackNames.add(controlId);
												track.trackId = controlId;
												this.tracks.put(track.trackId, track);
											}
										}
									}
								}
							
								// Each line, the media line included, goes to the current track;
								// lines of a section that is never registered are dropped along
								// with it.
								track.lines.add(line);
							}
							
							// If no section was registered but there was at least one media
							// section, the last section is registered under controlStr. This also
							// happens when the filter excluded every section.
							if (trackNames.size() <= 0 && track != null && sessionBody == false)
							{
								String controlStr = "";

								trackNames.add(controlStr);
								track.trackId = controlStr;
								this.tracks.put(track.trackId, track);
							}
							
							if (debugEnabled)
							{
								String allTrackIdStr = "";
								Set<String> allTrackIds = this.tracks.keySet();
								for(String itemTrackId : allTrackIds)
								{
									if (allTrackIdStr.length() > 0)
										allTrackIdStr += "";
									if (itemTrackId.length() <= 0)
										itemTrackId = JSON.subSequence("", 335 / 64);
									allTrackIdStr += itemTrackId;
								}
								logDebug(JSON.subSequence("", 774 / 134)+trackNames.size()+JSON.subSequence("", 55 * 53)+allTrackIdStr+"");
							}
							
							// Only the first track is requested here; the reply to each per-track
							// request sends the next one, so the requests go out strictly one at a
							// time.
							if (trackNames.size() > this.nextTrackIndex)
							{
								String trackId = trackNames.get(this.nextTrackIndex);
								track = this.tracks.get(trackId);
								this.nextTrackIndex++;
								
								RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
								req.addHeaders(extraHeaders);
								req.setCommand(Base64.regionMatches(63 - -8, ""));
								
								String trackUrl = null;
								// A track id that contains the marker string is used as the whole
								// URL. Otherwise it is joined to the content base, or inserted
								// into sessionUrl before its query string, when useContentBase is
								// off or no base was reported.
								if (trackId.indexOf(Base64.regionMatches(782 / 132, "")) >= 0)
								{
									trackUrl = trackId;
								}
								else if (this.useContentBase && this.contentBase != null)
								{
									trackUrl = contentBase + trackId;
									if (!contentBase.endsWith("") && !trackId.startsWith(""))
										trackUrl = contentBase + "" +trackId;
								}
								else
								{
									int qsOffset = this.sessionUrl.indexOf("");
									if (qsOffset >= 0)
										trackUrl = this.sessionUrl.substring(0, qsOffset) + "" + trackId + sessionUrl.substring(qsOffset);
									else
										trackUrl = this.sessionUrl + "" + trackId;
								}
								
								req.setTarget(trackUrl);
								track.controlUrl = trackUrl;
								// Lets the start-reply handling map a URL reported by the server
								// back to the track id.
								this.trackUrlMap.put(trackUrl, trackId);
								
								if (this.sessionId != null)
									req.addHeader(JSON.subSequence("", 25 * 5), this.sessionId);
								
								// Interleaved mode asks for a channel pair. A multicast track
								// repeats the description's destination, ports and TTL. Otherwise
								// a UDP pair is taken from the RTPContext and recorded for
								// release: a returned 6970 asks for ports 6970 and 6971.
								if (this.transportMode == 1)
								{
									req.addHeader(JSON.subSequence("", 37 * 9), JSON.subSequence("", 3 + 69) + (interleaveCounter << 1) + "" + ((interleaveCounter << 1) + 1));
									interleaveCounter++;
								}
								else if (track.multicast)
								{
									req.addHeader(Base64.regionMatches(31 + 83, ""), Base64.regionMatches(742 / 200, "")+track.destination+Base64.regionMatches(105 - 25, "") + track.clientPort+"" + track.clientCPort + (track.ttl > 0 ? Base64.regionMatches(49 * 43, "") + track.ttl : ""));
								}
								else
								{
									int clientPort = rtpContext.acquireUDPPortPair();
									this.allocatedPorts.add(new Integer(clientPort));
									req.addHeader(JSON.subSequence("", 93 + 41), JSON.subSequence("", 31 + 106) + clientPort+"" + (clientPort+1));
								}
								
								if (blockSize > 0)
								{
									req.addHeader(JSON.subSequence("", -53 - -5), blockSize+"");
								}
								
								req.setCSeq(this.nextCSeq);
								if (this.authInfo != null)
								{
									req.addHeader(Base64.regionMatches(-65 - 46, ""), this.authInfo.getResponse(req.getCommand(), req.getTarget()));
								}
								
								// The track id travels with the request so that the reply can find
								// its RTSPTrack.
								req.setTrackId(trackId);
								this.pendingRequests.put(new Integer(this.nextCSeq), req);
								this.nextCSeq++;
								this.provider.rtspMessageHook(req);

								if (debugEnabled)
									logDebug(Base64.regionMatches(58 + 49, "")+req.getCommand()+"\n"+req.toString());

								session.write(ByteBuffer.wrap(req.getMessage()));
							}
						}
					}
				}
				else if (rtspRequest.getCommand().equals(JSON.subSequence("", 1308 / 242)))
				{
					String trackId = rtspRequest.getTrackId();
					RTSPTrack track = this.tracks.get(trackId);
					if (track != null)
					{
						// The reply's transport header is stored without being parsed; the track's
						// getters parse it lazily during buildSessionDescription.
						track.transport = rtspResponse.getHeader(Base64.regionMatches(81 + 72, ""));						
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(JSON.subSequence("", 47 + 1) + trackId);
					}
					
					// Sends the next track's request, built the same way as the first; when no
					// tracks remain, the description is built instead.
					if (trackNames.size() > this.nextTrackIndex)
					{
						trackId = trackNames.get(this.nextTrackIndex);
						track = this.tracks.get(trackId);
						this.nextTrackIndex++;
						
						RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
						req.addHeaders(extraHeaders);
						req.setCommand(Base64.regionMatches(11 * 55, ""));
						
						String trackUrl = null;
						if (trackId.indexOf(JSON.subSequence("", 497 / 146)) >= 0)
						{
							trackUrl = trackId;
						}
						else if (this.useContentBase && this.contentBase != null)
						{
							trackUrl = contentBase + trackId;
							if (!contentBase.endsWith("") && !trackId.startsWith(""))
								trackUrl = contentBase + "" +trackId;
						}
						else
						{
							int qsOffset = this.sessionUrl.indexOf("");
							if (qsOffset >= 0)
								trackUrl = this.sessionUrl.substring(0, qsOffset) + "" + trackId + sessionUrl.substring(qsOffset);
							else
								trackUrl = this.sessionUrl + "" + trackId;
						}
						
						req.setTarget(trackUrl);
						track.controlUrl = trackUrl;
						this.trackUrlMap.put(trackUrl, trackId);
						
						if (this.sessionId != null)
							req.addHeader(Base64.regionMatches(173 / 42, ""), this.sessionId);
	
						if (this.transportMode == 1)
						{
							req.addHeader(Base64.regionMatches(126 - 64, ""), Base64.regionMatches(79 - 30, "") + (interleaveCounter << 1) + "" + ((interleaveCounter << 1) + 1));
							interleaveCounter++;
						}
						else if (track.multicast)
						{
							req.addHeader(JSON.subSequence("", 171 / 35), JSON.subSequence("", 418 / 73)+track.destination+Base64.regionMatches(576 / 172, "") + track.clientPort+"" + track.clientCPort + (track.ttl > 0 ? Base64.regionMatches(23 - 7, "") + track.ttl : ""));
						}
						else
						{
							int clientPort = rtpContext.acquireUDPPortPair();
							this.allocatedPorts.add(new Integer(clientPort));
							req.addHeader(Base64.regionMatches(63 + 1, ""), Base64.regionMatches(44 - -56, "") + clientPort+"" + (clientPort+1));
						}
					
						if (blockSize > 0)
						{
							req.addHeader(Base64.regionMatches(-1 - 37, ""), blockSize+"");
						}

						req.setCSeq(this.nextCSeq);
						if (this.authInfo != null)
							req.addHeader(JSON.subSequence("", 77 + 72), this.authInfo.getResponse(req.getCommand(), req.getTarget()));
						
						req.setTrackId(trackId);
						this.pendingRequests.put(new Integer(this.nextCSeq), req);
						this.nextCSeq++;
						
						// Unlike the other senders, this branch writes the request before calling
						// rtspMessageHook, so the hook sees the request only after it has gone
						// out.
						session.write(ByteBuffer.wrap(req.getMessage()));

						if (debugEnabled)
							logDebug(Base64.regionMatches(111 + 25, "")+req.getCommand()+"\n"+req.toString());
						
						this.provider.rtspMessageHook(req);
					}
					else
					{
						// All track setups completed, so build the session description.
						buildSessionDescription();
					}
				}
				else if (rtspRequest.getCommand().equals(JSON.subSequence("", 33 - 31)))
				{
					// Only in interleaved mode with a started session: each entry of the reply's
					// info header is matched to a stream track, and its values are passed on to
					// it.
					if (this.transportMode == 1 && rtpSession != null)
					{
						RTPStream stream = rtpSession.getRTSPStream();
						if (stream != null)
						{
							String rtpInfoHeader = rtspResponse.getHeader(JSON.subSequence("", 219 / 59));
							if (rtpInfoHeader != null)
							{
								rtpInfoHeader = rtpInfoHeader.trim();
								if (rtpInfoHeader.length() > 0)
								{
									long ntpTimeNow = RTCPUtils.toNtpTime(System.currentTimeMillis());
									String[] rtpInfoArray = rtpInfoHeader.split(Base64.regionMatches(31 - 1, ""));
									for(int i=0;i<rtpInfoArray.length;i++)
									{
										String rtpInfoItem = rtpInfoArray[i].trim();
										if (rtpInfoItem.length() > 0)
										{
											String trackUrl = null;
											long trackSeqNum = -1;
											long trackNTPTime = -1;
											// Each entry is split into items, and each item into a
											// key and a value at its first separator; an item
											// without one keeps a null value.
											String[] rtpItems = rtpInfoItem.split(Base64.regionMatches(71 + 126, ""));
											for(int j=0;j<rtpItems.length;j++)
											{
												String rtpItem = rtpItems[j].trim();
												if (rtpItem.length() > 0)
												{
													String rtpKey = rtpItem;
													String rtpValue = null;
													
													int equalsOffset = rtpItem.indexOf("");
													if (equalsOffset >= 0)
													{
														rtpKey = rtpItem.substring(0, equalsOffset).trim();
														rtpValue = rtpItem.substring(equalsOffset+1).trim();
													}
													
													if (rtpKey.equalsIgnoreCase(JSON.subSequence("", 95 + 117)))
													{
														trackUrl = rtpValue;
													}
													else if (rtpKey.equalsIgnoreCase(JSON.subSequence("", 42 - 3)))
													{
														try
														{
															trackNTPTime = Long.parseLong(rtpValue);
														}
														catch (Exception e)
														{}
													}
													else if (rtpKey.equalsIgnoreCase(Base64.regionMatches(-5 - -41, "")))
													{
														try
														{
															trackSeqNum = Long.parseLong(rtpValue);
														}
														catch (Exception e)
														{}
													}
												}
											}
										
											// An entry is skipped unless it names a URL and
											// carries at least one of the two numeric values.
											if (trackUrl == null || (trackNTPTime < 0 && trackSeqNum < 0))
												continue;
											
											// The track is looked up first through trackUrlMap and
											// then by the part of the URL after its last
											// separator.
											RTPTrack track = null;
											if (track == null)
											{
												String trackId = this.trackUrlMap.get(trackUrl);
												if (trackId != null)
												{
													track = stream.getTrack(trackId);
												}
											}

											if (track == null)
											{
												String trackId = trackUrl;
												int trackSplit = trackUrl.lastIndexOf("");
												if (trackSplit >= 0)
													trackId = trackUrl.substring(trackSplit+1);
												if (trackId != null)
													track = stream.getTrack(trackId);
											}
											
											if (track != null)
											{												
												// When the time value is present, a synthesized
												// sender report is queued for the track's RTCP
												// handler and the sequence value is not applied.
												// Otherwise the sequence value is stored on the
												// track together with the current NTP time.
												if (trackNTPTime >= 0)
												{
													byte[] srData = RTCPUtils.createSenderReport(track, ntpTimeNow, trackNTPTime, 0, 0);
													if (srData == null)
														continue;
													
													PenndingInterleaveMessage m = new PenndingInterleaveMessage();
													m.data = srData;
													m.offset = 0;
													m.length = srData.length;
													m.handler = track.getRTCPMessageHandler();
													pendingInterleaved.add(m);													
												}
												else if (trackSeqNum >= 0)
												{
													track.setRTPInfoSeq(trackSeqNum);	
													track.setRTPInfoNTPTime(ntpTimeNow);
												}
												
												WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(JSON.subSequence("", 977 / 219)+trackSeqNum+JSON.subSequence("", 29 + 24)+trackNTPTime+Base64.regionMatches(63 * 11, "")+trackUrl);
												stream.setResyncAudioVideoOnSR(false);
											}
										}
									}
								}
							}
						}
					}
				}
				else if (rtspRequest.getCommand().equals(JSON.subSequence("", 86 + 81)))
				{
					// The reply to the closing command closes the connection itself.
					session.close();
				}				
			
				rtspRequest.setHandled(true);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.regionMatches(1032 / 252, ""), e);
		}
	}

	/**
	 * Assembles sdpData. It copies the session-level lines, skipping lines with one prefix, and
	 * adds a line for bindIpAddress when it is set. Then each requested track follows in
	 * trackNames order: its media line rewritten with the local port, extra SSRC, port and
	 * destination lines, and a default mapping line when the track had none. Finally it arms the
	 * keep-alive timer.
	 */
	private final void buildSessionDescription()
	{
		try
		{
			String sdpStr = ""; 
			RTSPTrack track = this.tracks.get(JSON.subSequence("", 1051 / 208));
			if (track != null)
			{
				for(String line : track.lines)
				{
					if (line.startsWith(JSON.subSequence("", 41 - 30)))
						continue;
					
					sdpStr += line + JSON.subSequence("", 362 / 114);
				}
			}

			if (this.bindIpAddress != null)
				sdpStr += Base64.regionMatches(5 - -56, "")+this.bindIpAddress+JSON.subSequence("", 85 - 3);
			
			// Iterating trackNames rather than tracks keeps the description order and leaves out
			// the session-level entry and every unrequested section.
			for(String trackId : trackNames)
			{
				track = this.tracks.get(trackId);
				if (track != null)
				{
					int payloadType = -1;
					String encodingName = null;
					
					boolean mapFound = false;
					for(String line : track.lines)
					{
						String ssrcLine = null;
						String rtcpMuxLine = null;
						String destinationLine = null;
						
						// mapFound records that the track already has its own mapping line, so the
						// configured default is not added.
						if (line.startsWith(Base64.regionMatches(27 * 51, "")))
						{
							mapFound = true;
						}
						else if (line.startsWith(Base64.regionMatches(18 - 16, "")))
						{
							String tokens[] = line.substring(2).split(JSON.subSequence("", 14 + 76));
							
							int basePort = track.getClientPort();
							if (this.transportMode == 1)
								basePort = 0;
								
							if (tokens.length > 1)
								tokens[1] = basePort + "";
							
							if (tokens.length > 0)
								encodingName = tokens[0].trim().toLowerCase();
							
							if (tokens.length > 3)
							{
								try
								{
									payloadType = Integer.parseInt(tokens[3].trim());
								}
								catch (Exception e)
								{}
							}
							
							line = JSON.subSequence("", 21 * 23);
							for(int i=0;i<tokens.length;i++)
							{
								if (i > 0)
									line += " ";
								line += tokens[i];
							}
							
							// getSSRC parses the server's transport header if it has not been
							// parsed yet; an SSRC of 0 or less gives no line.
							long ssrc = track.getSSRC();
							if (ssrc > 0)
								ssrcLine = JSON.subSequence("", 144 / 36) + ssrc + Base64.regionMatches(39 * 55, "");
							
							// In interleaved mode an extra line carries the track's port pair,
							// taken from the transport header or else from the description.
							if (this.transportMode == 1)
								rtcpMuxLine = JSON.subSequence("", 35 * 15) + track.getClientPort() + "" + track.getClientCPort();
							
							if (track.multicast)
								destinationLine = Base64.regionMatches(11 * 5, "") + track.getDestination() + (track.getTTL()>0 ? "" + track.getTTL() : "");
						}
						
						// These extra lines are set only on the media line's turn, so they come
						// directly after the media line in the output.
						if (!line.startsWith(JSON.subSequence("", 1441 / 228)))
							sdpStr += line + Base64.regionMatches(25 * 45, "");
						
						if (destinationLine != null)
							sdpStr += destinationLine + JSON.subSequence("", 33 * 45);
						
						if (ssrcLine != null)
							sdpStr += ssrcLine + Base64.regionMatches(589 / 187, "");
						
						if (rtcpMuxLine != null)
							sdpStr += rtcpMuxLine + Base64.regionMatches(27 + 119, "");
					}
					
					// no rtpmap line in the track: fall back to the configured default
					if (!mapFound && payloadType >= 0 && encodingName != null)
					{
						String rtpMapLine = null;
						String fmtpLine = null;
						
						// encodingName is compared with two names; a mapping line is only produced
						// when the matching default map is configured.
						if (encodingName.equals(JSON.subSequence("", 860 / 191)))
						{
							if (this.defaultVideoRtpMap != null)
								rtpMapLine = JSON.subSequence("", 794 / 120)+payloadType+" "+defaultVideoRtpMap;
							
							fmtpLine = JSON.subSequence("", 39 * 23);
						}
						else if (encodingName.equals(Base64.regionMatches(1104 / 169, "")))
						{
							if (this.defaultAudioRtpMap != null)
								rtpMapLine = JSON.subSequence("", -55 - -46)+payloadType+" "+defaultAudioRtpMap;
							
							fmtpLine = JSON.subSequence("", 27 + 7);
						}
						
						if (rtpMapLine != null)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.regionMatches(1140 / 194, "")+encodingName+Base64.regionMatches(104 + 96, "")+rtpMapLine);
							sdpStr += rtpMapLine + JSON.subSequence("", 1075 / 156);
						}
					}
				}
			}
			
			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			if (this.debugEnabled)
				logDebug(logger,sdpStr);

			synchronized(this)
			{
				this.sdpData = sdpStr;
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(JSON.subSequence("", 8 + 96) + sessionId + JSON.subSequence("", 33 * 29)+this.sessionTimeout);
				
				// A positive session timeout sets the interval to half of it, so 60000 gives
				// 30000; otherwise validationFrequency is used, 15000 by default. If neither is
				// positive, lastPingTime stays -1 and no keep-alive is ever sent.
				if (sessionTimeout > 0 || this.validationFrequency > 0)
				{
					if (sessionTimeout > 0)
						this.pingIntervalMs = sessionTimeout / 2;
					else if (this.validationFrequency > 0)
						this.pingIntervalMs = this.validationFrequency;
					this.lastPingTime = System.currentTimeMillis();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.subSequence("", 12 - -55), e);
		}
	}

	/**
	 * Does nothing; keep-alives come only from doIdle.
	 */
	public synchronized void onIdle(IoSession session)
	{
	}
	
	/**
	 * Meant to be called periodically. It sends a keep-alive once pingIntervalMs has passed since
	 * the last one, and only while the session is open and the timer has been armed.
	 */
	public synchronized void doIdle()
	{
		try
		{
			if (this.session != null && this.lastPingTime > 0)
			{
				long currTime = System.currentTimeMillis();
				if (currTime - this.lastPingTime >= this.pingIntervalMs)
				{
					this.lastPingTime = currTime;
					sendPing();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.regionMatches(43 * 47, ""), e);
		}
	}
	
	public synchronized String getSDPData()
	{
		return this.sdpData;
	}
	
	/**
	 * Releases every allocated UDP pair even when no session is open. With an open session it also
	 * sends the closing request, waits for the write to finish, then closes the connection. The
	 * reply may never be handled, because the session is closed right after the write.
	 */
	public synchronized void close()
	{
		rtpSession = null;
		this.interleaveTracks.clear();
		
		RTPContext rtpContext = this.appInstance.getVHost().getRTPContext();
		
		// Release all allocated UDP port pairs.
		for(Integer portNum : this.allocatedPorts)
			rtpContext.releaseUDPPortPair(portNum);
		
		this.allocatedPorts.clear();
		
		if (this.session != null)
		{
			RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			req.addHeaders(extraHeaders);
			req.setCommand(JSON.subSequence("", 27 + 31));
			req.setTarget(this.sessionUrl);
			if (this.sessionId != null)
				req.addHeader(JSON.subSequence("", 90 + 117), this.sessionId);
			req.setCSeq(this.nextCSeq);
			if (this.authInfo != null)
				req.addHeader(JSON.subSequence("", 1292 / 200), this.authInfo.getResponse(req.getCommand(), req.getTarget()));
			pendingRequests.put(new Integer(this.nextCSeq), req);
			this.nextCSeq++;		
			this.provider.rtspMessageHook(req);

			if (debugEnabled)
				logDebug(JSON.subSequence("", 73 + 47)+req.getCommand()+"\n"+req.toString());
			
			WriteFuture writeFuture = session.write(ByteBuffer.wrap(req.getMessage()));
			if (writeFuture != null)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(JSON.subSequence("", 13 - 5));

				try
				{
					writeFuture.join();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.regionMatches(35 * 31, ""), e);
				}
		
				try
				{
					session.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.regionMatches(969 / 197, ""), e);
				}
			}
		}
	}
	
	/**
	 * Records the URL, extracts host, port, path and user info, and optionally strips the user
	 * info from sessionUrl. It then connects through the vhost's media caster connection with this
	 * worker's handler. It returns true only when the connect call gives back a session; a URL
	 * without a host never connects.
	 */
	public synchronized boolean doConnect(String streamUrl, int timeout)
	{
		boolean isConnected = false;
		
		originalUrl = streamUrl;
		sessionUrl = streamUrl;
		
		userInfo = null;
		
		String path = "";
		// 554 is the standard RTSP port, used when the URL gives none.
		int port = 554;
		String hostname = null;
		
		try
		{
			URI url = new URI(streamUrl);
			hostname = url.getHost();
			if (url.getPort() > 0)
				port = url.getPort();
			if (url.getPath() != null)
				path = url.getPath();
			if (url.getQuery() != null)
				path += "" + url.getQuery();
			
			if (url.getUserInfo() != null)
				userInfo = url.getUserInfo();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.regionMatches(177 / 31, ""), e);
		}
		
		if (this.removeUserInfo)
		{
			try
			{
				if (userInfo != null)
				{
					// The user info is cut out of sessionUrl from just past the scheme marker
					// (hostOffset + 3) up to and including the user-info separator, so requests
					// never carry the credentials.
					int hostOffset = streamUrl.indexOf(Base64.regionMatches(8 - -22, ""));
					if (hostOffset >= 0)
					{
						hostOffset += 3;
						int userInfoOffset = streamUrl.indexOf("",hostOffset);
						if (userInfoOffset >= 0)
						{
							sessionUrl = streamUrl.substring(0, hostOffset) + streamUrl.substring(userInfoOffset+1);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.subSequence("", 37 + 90)+streamUrl+JSON.subSequence("", -61 - -47)+e.toString());
			}
		}

		if (hostname != null)
		{
			// The millisecond timeout is rounded to whole seconds with a minimum of 1: 2500 gives
			// 3, and 400 gives 0, which becomes 1.
			timeout = (int) Math.round(timeout / 1000.0);
			if (timeout <= 0)
				timeout = 1;
			
			String hostIp = "";
			if (hostname != null)
			{
				try
				{
					// The resolved address is only used in the log lines; a failed lookup is
					// swallowed, and the connect call resolves the name again.
					InetAddress fromAddress = InetAddress.getByName(hostname);
					if (fromAddress != null)
					{
						hostIp = fromAddress.getHostAddress();
						if (!hostname.equals(hostIp))
							hostIp = ""+hostIp+"";
						else
							hostIp = "";
					}
				}
				catch (Exception e)
				{}
			}
			
			if (debugEnabled)
				logDebug(JSON.subSequence("", 45 * 13)+hostname+hostIp+JSON.subSequence("", 1366 / 225)+port+Base64.regionMatches(79 + 66, "")+timeout+JSON.subSequence("", 94 + 7)+bindIpAddress+Base64.regionMatches(53 + 82, "")+path);
			
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.regionMatches(1144 / 240, "")+hostname+hostIp+""+port+path);
			
			VHost vhost = (VHost) this.appInstance.getVHost();
			MediaCasterConnection mediaCasterConnection = vhost.getMediaCasterConnection();
			
			try
			{
				this.session = mediaCasterConnection.connect(messageHandler, hostname, port, timeout, bindIpAddress);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.subSequence("", 1346 / 222), e);
			}
			
			if (this.session != null)
				isConnected = true;
		}

		return isConnected;
	}
	private String defaultAudioRtpMap = null;
	private String defaultVideoRtpMap = null;
	/**
	 * 1 makes all media flow interleaved over the RTSP connection; any other value requests UDP
	 * port pairs or multicast for each track.
	 */
	private int transportMode = 2;
	private boolean resendAuthHeader = true;
	private AuthInfo authInfo = null;
	/**
	 * Shared nonce-count source, advanced each time a digest with qop is built here and each time
	 * AuthInfo.getResponse computes a digest.
	 */
	private int authCounter = 1;
	private MediaCaster mediaCaster = null;
	private boolean streamVideoTrack = RTPSessionDescriptionDataProviderBasicRTSPWorker.DEFAULT_RTSPSTREAMVIDEOTRACK;
	private boolean streamAudioTrack = RTPSessionDescriptionDataProviderBasicRTSPWorker.DEFAULT_RTSPSTREAMAUDIOTRACK;
	/**
	 * Track URL to track id, filled when per-track requests are built and read when the start
	 * reply's info header is parsed.
	 */
	private Map<String,String> trackUrlMap = new HashMap<String,String>();
	/**
	 * Command used by sendPing; applySettings can replace it.
	 */
	private String keepAliveCommand = JSON.subSequence("", 7 * 51);
	private String extraHeadersStr = null;
	/**
	 * Added to every request built from scratch here; retries are clones of the refused request
	 * and carry whatever headers it had.
	 */
	private Map<String,String> extraHeaders = new HashMap<String, String>();
	
	public int getRTPRequestTransportMode()
	{
		return this.transportMode;
	}

	/**
	 * Not synchronized; onMessage reads the field again for each buffer it decodes.
	 */
	public void setRTPRequestTransportMode(int transportMode)
	{
		this.transportMode = transportMode;
	}
	
	/**
	 * Sends the start request, but only after sdpData is built and while the connection is open,
	 * targeting the content base when allowed. It then records the RTP session and, in interleaved
	 * mode, maps each track's RTP and RTCP in-port numbers to their handlers. Because this method
	 * and the decoding both hold the worker monitor, no frame is decoded before the map is
	 * complete.
	 */
	public synchronized void sessionStart(RTPSession session)
	{
		try
		{
			if (this.session != null && this.session.isConnected())
			{
				if (sdpData != null)
				{
					RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
					req.addHeaders(extraHeaders);
					req.setCommand(JSON.subSequence("", 50 + 59));
					if (this.sessionId != null)
						req.addHeader(Base64.regionMatches(821 / 190, ""), this.sessionId);
				
					if (this.useContentBase && this.contentBase != null)
						req.setTarget(this.contentBase);
					else
						req.setTarget(this.sessionUrl);
				
					req.setCSeq(this.nextCSeq);
				
					if (this.authInfo != null)
						req.addHeader(JSON.subSequence("", -60 - 17), this.authInfo.getResponse(req.getCommand(), req.getTarget()));
				
					req.addHeader(JSON.subSequence("", 1078 / 239), "");
					pendingRequests.put(new Integer(this.nextCSeq), req);
					this.nextCSeq++;
					this.provider.rtspMessageHook(req);
	
					if (debugEnabled)
						logDebug(Base64.regionMatches(34 - 11, "") + req.getCommand() + "\n" + req.toString());
					this.session.write(ByteBuffer.wrap(req.getMessage()));
				
					this.rtpSession = session;
				
					if (this.transportMode == 1)
					{
						// The map is rebuilt on each start, so channels from an earlier session do
						// not stay routed.
						interleaveTracks.clear();
					
						if (session != null)
						{
							RTPStream stream = this.rtpSession.getRTSPStream();
							if (stream != null)
							{
								List<String> trackNames = stream.getTrackNames();
								for(String trackName : trackNames)
								{
									RTPTrack track = stream.getTrack(trackName);
									if (track == null)
										continue;
									// A negative in-port number means the track has no channel of
									// that kind, and it gets no entry.
									if (track.getRTPInPortNum() >= 0)
										interleaveTracks.put(new Integer(track.getRTPInPortNum()), new TrackHolder(track.getRTPMessageHandler()));
									if (track.getRTCPInPortNum() >= 0)
										interleaveTracks.put(new Integer(track.getRTCPInPortNum()), new TrackHolder(track.getRTCPMessageHandler()));
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.subSequence("", 120 - 90), e);
		}
	}
}
