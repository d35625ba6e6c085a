/*
 * Pulls an RTP stream into the server as a media caster. A background Reconnector asks a pluggable
 * provider for session description data and opens an RTP session that publishes a local stream,
 * while a periodic watchdog forces a reset when no new packets arrive within the stream timeout.
 * The inherited lock guards the session, stream and running flag, and reconnectLock guards
 * connecting and watchdogBusy, so that at most one Reconnector is scheduled at a time and the
 * watchdog stands aside while one is. init loads the provider and then calls connect; disconnect
 * stops for good, and forceReset closes the session and schedules a new reconnect.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

/**
 * Media caster of type 3 whose session setup is delegated to an IRTPSessionDescriptionDataProvider
 * loaded by class name.
 */
public class RTPMediaCaster extends MediaCaster
{
	private static final Class<RTPMediaCaster> loggerClass = RTPMediaCaster.class;

	public final static String RTSPTRANSPORTMODE_UDP_STR = "udp";
	public final static String RTSPTRANSPORTMODE_INTERLEAVE_STR = "";

	/**
	 * Transport mode codes; transportMode starts as RTSPTRANSPORTMODE_UDP and init replaces it
	 * with the application instance setting.
	 */
	public final static int RTSPTRANSPORTMODE_UNKNOWN = 0;
	public final static int RTSPTRANSPORTMODE_INTERLEAVE = 1;
	public final static int RTSPTRANSPORTMODE_UDP = 2;
	public final static int RTSPTRANSPORTMODE_TUNNEL = 3;

	/**
	 * Handed to the provider on every getStreamInfo call so it can report a lost connection; the
	 * caster resets only while running, so a disconnect after disconnect() does not restart it.
	 */
	class RTPSessionDescriptionSessionHandler implements IRTPSessionDescriptionSessionHandler
	{
		@Override
		public void onDisconnect()
		{
			synchronized(lock)
			{
				if (running)
					forceReset();
			}
		}
	}


	/**
	 * True from scheduleReconnect until the Reconnector stops, whether it connects, gives up or
	 * throws; it keeps a second Reconnector from being queued.
	 */
	private boolean connecting = false;
	/**
	 * Set while doWatchdog runs; the Reconnector skips its attempt and sleeps again while this is
	 * true.
	 */
	private boolean watchdogBusy = false;
	private Object reconnectLock = new Object();

	private String streamName = null;
	private boolean running = false;

	private RTPSession rtpSession = null;

	private IRTPSessionDescriptionDataProvider sessionDescriptionProvider = null;
	private IRTPSessionDescriptionSessionHandler sessionHandler = new RTPSessionDescriptionSessionHandler();

	// Class name of the session description provider; may be overridden by a property.
	private String providerClassName = Base64.regionMatches(112 + 4, "");

	/**
	 * Cleared after a port check fails so that later failed checks do not repeat the warnings; a
	 * successful connect sets it back to true.
	 */
	private boolean portsAvailable = true;
	/**
	 * Counts Reconnector runs over the caster's life and is used only in log lines.
	 */
	private int reconnectAttempts = 0;

	private int transportMode = RTSPTRANSPORTMODE_UDP;


	public RTPMediaCaster()
	{
        // Type code 3 is inherited by the base class; the constructor only sets it and logs.
        this.mediaCasterType = 3;
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.subSequence("", 15 + 78)+hashCode()+"");
	}

	/**
	 * Order matters: properties are read before the provider is loaded so an overridden class name
	 * takes effect, and streamName is set before connect because the Reconnector reads it.
	 */
	@Override
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String streamName, String streamNameExt)
	{
		super.init(mediaCasterStreamItem, mediaCasterDef, appInstance, streamName, streamNameExt);

		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.subSequence("", 35 - 17)+hashCode()+"");

		this.transportMode = appInstance.getMediacasterRTPRTSPRTPTransportMode();

		streamTimeout = getProperties().getPropertyInt(Base64.regionMatches(-1 - -27, ""), streamTimeout);
		providerClassName = getProperties().getPropertyStr(Base64.regionMatches(310 / 92, ""), providerClassName);

		loadSessionDescriptionProvider();

		this.streamName = streamName;
		connect();
	}

	/**
	 * Instantiates the provider by reflection and calls its init with this caster under lock. On
	 * any failure the error is logged and the provider stays null, so getStreamInfo returns null
	 * and each reconnect attempt ends in the Reconnector's inner catch and counts as a failure.
	 */
	private final void loadSessionDescriptionProvider()
	{
		try
		{
			Class<?> c = Class.forName(providerClassName);
			if (c != null)
			{
				synchronized(lock)
				{
					sessionDescriptionProvider = (IRTPSessionDescriptionDataProvider)c.newInstance();
					sessionDescriptionProvider.init(this);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.subSequence("", 61 * 29), Base64.regionMatches(51 * 43, ""), getContextStr(), providerClassName, e.toString()), e);
		}
	}

	/**
	 * Returns null when no provider is loaded; reconnectCount is the attempt number within the
	 * current Reconnector run, starting at 0.
	 */
	public RTPSessionDescriptionData getStreamInfo(String streamName, int reconnectCount)
	{
		RTPSessionDescriptionData sessionDescriptionData = null;
		if (sessionDescriptionProvider != null)
			sessionDescriptionData = sessionDescriptionProvider.getSessionDescriptionData(getAppInstance(), streamName, reconnectCount, sessionHandler, this);
		return sessionDescriptionData;
	}

	public void onSessionStart(RTPSession rtpSession)
	{
		if (sessionDescriptionProvider != null)
			sessionDescriptionProvider.sessionStart(rtpSession);
	}

	/**
	 * Builds and starts a session from the description data: it validates and acquires UDP ports,
	 * registers the session, announces and creates the stream, then sets up and plays each track
	 * and records. The field rtpSession is set only when the stream exists at the end, which is
	 * how callers detect success.
	 */
	public void openRTPSession(RTPSessionDescriptionData sessionDescriptionContainer)
	{
		synchronized(lock)
		{
			// An existing session is closed first; closeRTPSession also nulls the field, so the
			// check at the end sees only the new outcome.
			if (rtpSession != null)
				closeRTPSession();

			String sdpStr = sessionDescriptionContainer.getSessionDescriptionData();


			IApplicationInstance appInstance = getAppInstance();
			RTPContext rtpContext = appInstance.getVHost().getRTPContext();
			RTPSessions rtpSessions = rtpContext.getSessions();
			String rtpSessionId = rtpSessions.getNextSessionId();
			MediaCasterStreamContext rtpStreamContext = sessionDescriptionContainer.getRTPStreamContext();
			// Timeout and reconnect wait from the stream context override the current values,
			// which serve as defaults when the context leaves them unset.
			if (rtpStreamContext != null)
			{
				setStreamTimeout(rtpStreamContext.streamTimeout.get(this.streamTimeout));
				setReconnectWaitTime(rtpStreamContext.reconectWaitTime.get(this.reconnectWaitTime));
			}
			String streamNameSDP = appInstance.getApplication().getName()+""+appInstance.getName()+""+this.streamName;
			RTPStream rtpStream = RTPUtils.decodeStreamInfo(appInstance, sessionDescriptionContainer.getRTPStreamContext(), rtpContext, streamNameSDP, sdpStr);
			// Negotiated ports mark the stream as an RTSP pull, and in that case the local port
			// checks below are skipped entirely.
			rtpStream.setRTSPPull(sessionDescriptionContainer.isPortsNegotiated());

			boolean portsValid = true;

			// make sure all the UDP ports are available
			if (!sessionDescriptionContainer.isPortsNegotiated())
			{
				// Every track is checked before any port is acquired, so if one track fails then
				// no ports are taken for any track.
				List<String> trackNames = rtpStream.getTrackNames();

				for(String trackName : trackNames)
				{
					RTPTrack rtpTrack = rtpStream.getTrack(trackName);
					if (rtpTrack != null)
					{
						int rtpPort = rtpTrack.getRTPInPortNum();
						int rtcpPort = rtpTrack.getRTCPInPortNum();

						boolean rtpValid = true;
						boolean rtcpValid = true;

						// Ports of 0 or below are not checked and count as valid; the RTCP port is
						// checked only when the track uses RTCP.
						if (rtpPort > 0)
							rtpValid = appInstance.isRTPIncomingDatagramPortValid(rtpPort);
						if (rtpTrack.isRTCP() && rtcpPort > 0)
							rtcpValid = appInstance.isRTPIncomingDatagramPortValid(rtcpPort);

						if (!rtpValid)
						{
							if (portsAvailable)
								WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(JSON.subSequence("", 15 * 41)+streamNameSDP+Base64.regionMatches(28 + 115, "")+rtpPort);
							portsValid = false;
						}
						if(!rtcpValid)
						{
							if (portsAvailable)
								WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(Base64.regionMatches(51 - -35, "")+streamNameSDP+Base64.regionMatches(-5 - -35, "")+rtcpPort);
							portsValid = false;
						}


					}
				}

				if (!portsValid)
				{
					portsAvailable = false;
				}
				else
				{
					// acquire the UDP ports
					for(String trackName : trackNames)
					{
						RTPTrack rtpTrack = rtpStream.getTrack(trackName);
						if (rtpTrack != null)
						{
							int rtpPort = rtpTrack.getRTPInPortNum();
							if (rtpPort > 0)
								rtpContext.acquireUDPPortPair(rtpPort);
						}
					}
				}
			}


			if (portsValid)
			{
				// A local variable that shadows the field; the field is assigned only after the
				// stream is confirmed.
				RTPSession rtpSession = new RTPSession(rtpSessionId);
				rtpSessions.addSession(rtpSession);
				rtpStream.setMode(2);
				rtpSession.addRTSPStream(rtpStream);
				rtpSession.setAppInstance(appInstance);
				rtpStream.setAppName(appInstance.getApplication().getName());
				rtpStream.setAppInstanceName(appInstance.getName());
				// Splits the configured name into base name (index 0) and extension (index 1)
				// using the stream item's extension.
				String[] streamNameItems = ModuleUtils.decodeStreamExtension(this.streamName, mediaCasterStreamItem.getStreamExt());
				String streamNameCleaned = streamNameItems[0];
				String streamNameExt = streamNameItems[1];
				rtpStream.setStreamName(streamNameCleaned);
				rtpStream.setStreamNameLogging(streamNameCleaned);
				rtpStream.setStreamExt(streamNameExt);
				rtpStream.setStreamType(mediaCasterDef.getStreamType());
				// Incoming packets are not filtered by SSRC but are checked against the source
				// address.
				rtpStream.setCheckSSRC(false);
				rtpStream.setCheckIpAddr(true);

				rtpSessions.notifySessionCreate(appInstance, rtpSession);

				RTPRequestStatus requestStatus = new RTPRequestStatus();

				rtpStream.announce(requestStatus);

				// announce may already bind an existing stream; createStream runs only when it did
				// not.
				if (!rtpStream.streamExists())
					rtpStream.createStream(requestStatus, appInstance);

				if (rtpStream.streamExists())
				{
					setStream(rtpStream.getStream());
					List<String> tracks = rtpStream.getTrackNames();
					for(String t : tracks)
					{
						RTPTrack rtpTrack = rtpStream.getTrack(t);
						if (rtpTrack == null)
							continue;
						// Each track is set up and played before record is called on the stream as
						// a whole.
						rtpTrack.setup(requestStatus, null);
						rtpTrack.play(requestStatus, false);
					}

					rtpStream.record(requestStatus);

					rtpStream.getMetadataPacket();

					this.rtpSession = rtpSession;

					// The provider is told about the session only after it is stored in the field.
					onSessionStart(rtpSession);
				}
			}

			// Covers both invalid ports and a stream that could not be created: the session id
			// obtained earlier is removed, whether or not the session was added.
			if (this.rtpSession == null)
				rtpSessions.removeSession(rtpSessionId);
		}
	}

	/**
	 * Works in two phases. First it reads the stream under lock and, outside the lock, collects
	 * the stream names of all transcoder publishers. Then, under lock, it stops the provider,
	 * shuts the session down and removes the live packetizers for the main stream and each
	 * collected name.
	 */
	public void closeRTPSession()
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.subSequence("", 5 * 37)+hashCode()+""+appInstance.getContextStr()+""+streamName+"");

		IMediaStream stream;
		List<String> packetizers = null;

		synchronized(lock)
		{
			stream = getStream();
		}


		if (stream != null)
		{
			Map<String, ILiveStreamTranscoder> transcoderList = stream.getLiveStreamTranscoders();
			if (transcoderList != null)
			{
				Collection<ILiveStreamTranscoder> streamTranscoders = transcoderList.values();
				for(ILiveStreamTranscoder transcoder : streamTranscoders)
				{
					List<Publisher> publishers = transcoder.getPublishers();
					if (publishers == null)
						continue;
					for(Publisher publisher : publishers)
					{
						IMediaStream publisherStream = publisher.getStream();
						if (publisherStream == null)
							continue;
						if (packetizers == null)
							packetizers = new ArrayList<String>();
						packetizers.add(publisherStream.getName());
					}
				}
			}
		}

		synchronized(lock)
		{
			// sessionStop is called even when no session is open, in which case the provider
			// receives null.
			if (sessionDescriptionProvider != null)
				sessionDescriptionProvider.sessionStop(rtpSession);

			if (rtpSession != null)
			{
				IApplicationInstance appInstance = getAppInstance();
				RTPContext rtpContext = appInstance.getVHost().getRTPContext();

				rtpContext.shutdownRTPSession(rtpSession);

				stream = getStream();
				if (stream != null)
				{
					MediaStreamMap streams = appInstance.getStreams();
					streams.removeLiveStreamPacketizer(stream.getName());
					if (packetizers != null)
					{
						for(String packetizer : packetizers)
							streams.removeLiveStreamPacketizer(packetizer);
					}
				}

				setStream(null);
			}

			// Resetting these watchdog markers makes the next session start idle tracking from
			// scratch, where -1 means no idle period has been seen yet.
			rtpSession = null;
			streamMissingTime = -1;
			streamLastSeq = -1;
		}
	}


	/**
	 * Always returns true; the actual connection happens asynchronously in the Reconnector.
	 */
	public boolean connect()
	{
		boolean result = false;
		synchronized(lock)
		{
			running = true;
			result = true;
			scheduleReconnect();
		}
		return result;
	}

	/**
	 * The flag is tested and set inside reconnectLock, but the task is submitted to the virtual
	 * host thread pool after the lock is released.
	 */
	private final void scheduleReconnect()
	{
		boolean doReconnect = false;
		synchronized(reconnectLock)
		{
			if (!connecting)
			{
				connecting = true;
				doReconnect = true;
			}
		}
		if (doReconnect)
			getAppInstance().getVHost().getThreadPool().execute(new Reconnector(this));
	}

	/**
	 * Retries in a loop until a session opens, the caster stops running, or the stream item
	 * becomes invalid.
	 */
	class Reconnector implements Runnable
	{
		private RTPMediaCaster caster = null;

		public Reconnector(RTPMediaCaster caster)
		{
			this.caster = caster;
		}

		@Override
		public void run()
		{
			int reconnectAttemptNo;
			synchronized(lock)
			{
				reconnectAttempts++;
				reconnectAttemptNo = reconnectAttempts;
			}
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.regionMatches(21 + 118, "")+caster.hashCode()+""+appInstance.getContextStr()+""+streamName+Base64.regionMatches(49 * 49, "")+reconnectAttemptNo);
			try
			{
				int reconnectCount = 0;

				// Timecodes of the previous stream are reset before reconnecting.
				resetStreamTimecodes();

				synchronized(lock)
				{
					setStreamRunning(false);
				}

				while(true)
				{
					long currentTime = System.currentTimeMillis();

					// The base class computes the delay, which is then floored at 100 ms; for
					// example a computed 0 still sleeps 100 ms, so the sleep always happens.
					int delay = getReconnectDelay(currentTime);
					delay = Math.max(delay, 100);

					WMSLoggerFactory.getLogger(null).debug(JSON.subSequence("", 545 / 79)+delay);
					if (delay > 0)
						Thread.sleep(delay);

					// continue goes back to the delay step, so while the watchdog is busy the
					// attempt is postponed rather than dropped.
					synchronized(reconnectLock)
					{
						if (watchdogBusy)
							continue;
					}

					boolean validStream = getMediaCasterStreamItem().isValid();

					currentTime = System.currentTimeMillis();
					setConnectLastAttempt(currentTime);
					resetStreamTimeout();


					synchronized(lock)
					{
						// Leaving here clears connecting so that a later forceReset or connect can
						// schedule a new task.
						if (caster == null || !running || !validStream)
						{
							synchronized(reconnectLock)
							{
								connecting = false;
							}
							break;
						}

						((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(caster);

						RTPSessionDescriptionData sessionDescriptionContainer = null;
						try
						{
							sessionDescriptionContainer = getStreamInfo(streamName, reconnectCount);
							if (sessionDescriptionContainer.isValid())
								openRTPSession(sessionDescriptionContainer);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.subSequence("", -30 - -3), Base64.regionMatches(94 + 46, ""), getContextStr(), e.toString()), e);
						}

						reconnectCount++;
						// Success is judged by the field that openRTPSession sets only when the
						// stream is live.
						if (rtpSession != null)
						{
							setConnectLastSuccess(currentTime);
							synchronized(reconnectLock)
							{
								connecting = false;
							}
							((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(caster);
							portsAvailable = true;
							break;
						}

			            ((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(caster);
					}
				}
			}
			catch (Exception e)
			{
				synchronized(reconnectLock)
				{
					connecting = false;
				}
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.subSequence("", 819 / 149), Base64.regionMatches(53 * 49, ""), getContextStr(), e.toString()), e);
			}
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.subSequence("", 110 - 61)+caster.hashCode()+""+appInstance.getContextStr()+""+streamName+Base64.regionMatches(15 * 15, "")+reconnectAttemptNo);
		}
	}

	/**
	 * Player registration has no effect for this caster.
	 */
	@Override
	public void registerPlayer(IMediaStreamPlay player)
	{
	}

	@Override
	public void unregisterPlayer(IMediaStreamPlay player)
	{
	}

	/**
	 * MINA session events are only logged.
	 */
	@Override
	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.regionMatches(1408 / 216, ""));
	}

	@Override
	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.regionMatches(123 - 116, ""));
	}

	/**
	 * running is cleared first, so a provider disconnect or a pending Reconnector seen afterwards
	 * will not reopen the session.
	 */
	public void disconnect()
	{
		synchronized(lock)
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.regionMatches(22 - 10, "")+hashCode()+""+appInstance.getContextStr()+""+streamName+"");
			running = false;
			setStreamRunning(false);
			closeRTPSession();
		}
	}

	/**
	 * Closes the session and schedules a reconnect; scheduling has no effect while a Reconnector
	 * is already pending.
	 */
	@Override
	public void forceReset()
	{
		synchronized(lock)
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(JSON.subSequence("", 80 - 27)+hashCode()+""+appInstance.getContextStr()+""+streamName+JSON.subSequence("", 31 * 17));
			setStreamRunning(false);
			closeRTPSession();
			scheduleReconnect();
		}
	}

	/**
	 * Only streams that implement IMediaStreamTimecodeControl are reset; other streams get a
	 * warning.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();
		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).debug(Base64.regionMatches(27 + 100, ""));
				((IMediaStreamTimecodeControl)stream).resetTimecodes();
			}
			else
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(JSON.subSequence("", 80 + 12));
		}
	}

	/**
	 * Same path for application shutdown and other shutdowns.
	 */
	@Override
	public void shutdown(boolean isAppShutdown)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.regionMatches(53 * 59, "")+hashCode()+""+appInstance.getContextStr()+""+streamName+JSON.subSequence("", 59 * 43)+streamName);
		disconnect();
	}


	/**
	 * Returns false at once while a reconnect is pending; otherwise watchdogBusy brackets the
	 * check so the Reconnector waits. Exceptions are logged and the flag is still cleared.
	 */
	@Override
	public boolean doWatchdog()
	{
		boolean reset = false;

		synchronized(reconnectLock)
		{
			if (connecting)
				return false;
			watchdogBusy = true;
		}

		try
		{
			reset = doWatchdogInternal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches(-32 - 24, ""), JSON.subSequence("", 56 + 97), getContextStr(), e.toString()), e);
		}
		synchronized(reconnectLock)
		{
			watchdogBusy = false;
		}
		return reset;
	}

	/**
	 * Records a reason code for each outcome: 1 when the timeout is disabled, 6 with no session, 4
	 * with no stream, 100 when packets are fresh and 101 when idle. It always returns false and
	 * resets through forceReset instead.
	 */
	public boolean doWatchdogInternal()
	{
		boolean excludeWatchdog = false;
		synchronized(lock)
		{
			if(sessionDescriptionProvider != null)
			{
				// A true result from the provider skips the timeout check, and the reason stays 0.
				excludeWatchdog = sessionDescriptionProvider.doIdle(this);
			}
		}

		// When validation fails, no reason or check time is recorded.
		if (!validateMediaCaster())
			return false;

		boolean reconnect = false;
		int reason = 0;

		long streamTimeoutSession = 0L;

		long currentTime = System.currentTimeMillis();

		if (!excludeWatchdog)
		{
			if (streamTimeout <= 0)
				reason = 1;
			else
			{
				synchronized(lock)
				{
					if (rtpSession == null)
						reason = 6;
					else
					{
						IMediaStream stream = getStream();
						if (stream == null)
							reason = 4;
						else
						{
							reason = 100;
							List<AMFPacket> mediaPackets = stream.getPlayPackets();
							boolean idle = false;
							// Idle means there are no packets or the last packet's sequence has
							// not changed since the previous check.
							if (mediaPackets.size() == 0)
								idle = true;
							else
							{
								AMFPacket amfPacket = mediaPackets.get(mediaPackets.size()-1);
								long seq = amfPacket.getSeq();
								if (seq != streamLastSeq)
									streamLastSeq = seq;
								else
									idle = true;
							}

							if (idle) {
								reason = 101;
								// Example: with streamTimeout 12000, idleness first seen at t=1000
								// stores 1000; a check at t=14000 gives 13000, which is more than
								// 12000, so a reconnect follows.
								if (streamMissingTime == -1)
									streamMissingTime = currentTime;
								else
								{
									streamTimeoutSession = currentTime - streamMissingTime;
									if (streamTimeoutSession > streamTimeout)
										reconnect = true;
								}
							}
							else
								streamMissingTime = -1;

							if (reconnect)
							{
								setStreamRunning(false);
								resetStreamTimeout();

								// The base class decides whether a reset is allowed now; if not,
								// the stream stays marked not running and the timeout is reset.
								if (resetMediaCaster())
								{
									WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.regionMatches(1495 / 230, "")+hashCode()+""+appInstance.getContextStr()+""+streamName+JSON.subSequence("", 809 / 132)+streamTimeout+JSON.subSequence("", 5 * 61)+streamTimeoutSession+JSON.subSequence("", 52 + 8)+reason);
									setStreamTimeoutLastReset(currentTime);
									forceReset();
								}

							}
							else if (!idle)
								setStreamRunning(true);
						}
					}
				}
			}
		}

		setStreamTimeoutReason(reason);
		setStreamTimeoutLastTime(currentTime);

		return false;
	}

	/**
	 * @return the transportMode
	 */
	public int getRTPRequestTransportMode()
	{
		return transportMode;
	}
	/**
	 * @param transportMode the transportMode to set
	 */
	public void setRTPRequestTransportMode(int transportMode)
	{
		this.transportMode = transportMode;
	}
}
