/*
 * Binds a set of RTP tracks to one server media stream so it can be played or published over
 * RTSP/RTP. createStream obtains a clientless IMediaStream from the application instance and, for
 * VOD, opens a media reader. describe builds the SDP text and creates one track with a packetizer
 * per media section. play and record both go through startPlayback, which positions the reader,
 * builds RTP-Info and starts publishing or playing; idle keeps playback moving and enforces the
 * session timeout, and shutdown tears everything down. Most mutable state is guarded by
 * streamLock, the touch counters by timeoutLock, and repeater locking by the repeaterNames
 * monitor.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.MediaUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.stream.rtp.MediaStreamRTPPlay;
import com.lanteza.wms.stream.rtp.RTPPlayer;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.IoSession;

public class RTPStream
{
	/**
	 * One caller-supplied SDP line and the section it belongs to; describe appends the text after
	 * the session header, the audio section or the video section according to location.
	 */
	class RTSPExtraLine
	{
		/**
		 * Raw SDP text; describe appends it followed by a line terminator and does not validate
		 * it.
		 */
		String text=null;
		/**
		 * One of the SDPLOCATION_* values; describe skips any line whose location does not match
		 * the section it is writing.
		 */
		int location=0;
		public RTSPExtraLine(int location, String text)
		{
			this.location=location;
			this.text=text;
		}
	}

	/**
	 * Result of getRTPInfo: the RTP-Info header text plus the sequence numbers of the packets the
	 * RTP player should aim for, with -1 meaning no target for that media type.
	 */
	class RTPInfo
	{
		String rtpInfoHeader=null;
		long targetAudioSeq = -1;
		long targetVideoSeq = -1;
	}

	/**
	 * Section selectors for RTSPExtraLine; the MPEG-TS media section in describe also uses
	 * SDPLOCATION_VIDEO, so video lines show up there when MPEG-TS output is on.
	 */
	public final static int SDPLOCATION_STREAM = 0;
	public final static int SDPLOCATION_AUDIO = 1;
	public final static int SDPLOCATION_VIDEO = 2;
	
	/**
	 * The first call to startPlayback fixes mode only while it is still MODE_UNKNOWN, so the first
	 * play or record decides it unless setMode is called first.
	 */
	public final static int MODE_UNKNOWN = 0;
	public final static int MODE_PLAY = 1;
	public final static int MODE_PUBLISH = 2;
	
	/**
	 * avSyncNameToId returns AVSYNCMETHODS_UNKNOWN (0) for names it does not recognise;
	 * isAVSyncNonSR is true only for the system-clock and RTP-timecode methods.
	 */
	public final static int AVSYNCMETHODS_UNKNOWN = 0;
	public final static int AVSYNCMETHODS_SENDERREPORT = 1;			// uses RTCP to calculate timecodes
	public final static int AVSYNCMETHODS_SYSTEMCLOCK = 2;			// uses the system clock to calculate timecodes
	public final static int AVSYNCMETHODS_RTPTIMECODE = 3;			// uses the rtp timecodes to calculate timecodes
	
	public final static String STREAMINFO_SESSIONPROTOCOLVERSION = "";
	public final static String STREAMINFO_SESSIONPORIGIN = "";
	public final static String STREAMINFO_SESSIONNAME = "";
	public final static String STREAMINFO_SESSIONINFORMATION = "";
	/**
	 * Keys for the streamInfo map, which getMetadataPacket copies into the metadata it builds.
	 */
	public final static String STREAMINFO_SESSIONURI = "uri";
	public final static String STREAMINFO_SESSIONEMAILADDRESS = "";
	public final static String STREAMINFO_SESSIONPHONENUMBER = "";
	public final static String STREAMINFO_SESSIONCONNECTIONDATA = "";
	public final static String STREAMINFO_SESSIONBANDWIDTH = "";
	public final static String STREAMINFO_SESSIONTIMING = "";
	public final static String STREAMINFO_SESSIONREPEATTIMES = "";
	public final static String STREAMINFO_SESSIONTIMEZONES = "";
	public final static String STREAMINFO_SESSIONATTRIBUTES = "";

	public final static String DEFAULT_RTSPSESSIONNAME = "";
	/**
	 * Initial values only; applyContext may replace them from RTP properties or from an attached
	 * RTPStreamContext.
	 */
	public final static boolean DEFAULT_RTPIGNOREPROFILELEVELID = false;
	public final static boolean DEFAULT_RTPIGNORESPROPPARAMETERSETS = false;

	/**
	 * Tracks keyed by track id; putting a track whose id is already present replaces the earlier
	 * one, which is how a repeated describe rebuilds its tracks.
	 */
	private Map<String, RTPTrack> tracks = new HashMap<String, RTPTrack>();
	/**
	 * A second track map kept apart from tracks; getMetadataPacket describes these instead of
	 * tracks whenever this map is non-empty.
	 */
	private Map<String, RTPTrack> internalTracks = new HashMap<String, RTPTrack>();
	/**
	 * Maps a track name to a track id; it is filled only through addTrackId and read only through
	 * getTrackId.
	 */
	private Map<String, String> trackIds = new HashMap<String, String>();
	private RTPSession session = null;
	private RTPContext rtpContext = null;
    private IMediaStream stream = null;
    private String streamId = null;
    /**
     * Shared monitor for tracks, stream, flags and VOD timecodes; createStream also hands it to
     * the RTP player so the player and this object serialise on the same lock.
     */
    private Object streamLock = new Object();

	/**
	 * Caches the application instance; createStream sets it from the created stream, and it is
	 * cleared when stream creation fails and on shutdown. When it is null, getAppInstance resolves
	 * the instance by name each time.
	 */
	private AtomicReference<IApplicationInstance> appInstanceRef = new AtomicReference<IApplicationInstance>(null);

	private boolean resyncAudioVideoOnSR = false;
	/**
	 * Key/value fields collected from the incoming stream description; null values are skipped
	 * when the metadata packet is built.
	 */
	private Map<String, String> streamInfo = new HashMap<String, String>();				// stream info fields from the RTP stream
	private Map<String, String> streamAttributes = new HashMap<String, String>();		// for specific codec attribute fields from the RTP stream
	/**
	 * Track ids that have already triggered a metadata send; checkSendMetadata adds to it and
	 * resetSentMetadataFlag empties it.
	 */
	private Set<String> sentMetadataTracks = new HashSet<String>();
	
	private String streamType = null;
	private String host = null;
	private String outHost = null;
	private String appName = Base64.regionMatches(369 / 72, "");
	private String appInstanceName = JSON.subSequence("", 57 * 51);
	private String streamName = JSON.subSequence("", 45 * 57);
	private String streamNameLogging = Base64.regionMatches(-3 - -25, "");
	private String streamExt = Base64.regionMatches(369 / 56, "");
	private String streamQueryStr = "";
	private String rtspBindIpAddress=null;
	private String rtspConnectionIpAddress=Base64.regionMatches(294 / 68, "");
	private String rtspConnectionAddressType=JSON.subSequence("", -11 - -25);
	private String rtspOriginIpAddress=Base64.regionMatches(73 - 61, "");
	private String rtspOriginAddressType=Base64.regionMatches(-4 - -26, "");
	private boolean rtspAlwaysUseSDPPorts=false;
	/**
	 * -1 until setStreamSessionId is called.
	 */
	private long streamSessionId = -1;
	private long streamSessionVersion = -1;
	private String streamSessionIp = null;
	private boolean checkSSRC = true;
	private boolean checkIpAddr = false;
	private IUDPTransport udpTransport = null;
	/**
	 * createStream replaces this with the application's RTP A/V sync method, and startPlayback
	 * switches to the system clock when at most one track exists on first start.
	 */
	private int avSyncMethod = AVSYNCMETHODS_SENDERREPORT;
	/**
	 * Overwritten by createStream from the application's RTP settings.
	 */
	private int maxRTCPWaitTime = 10000;
	private int mpegtsVideoPID = -1;
	private int mpegtsAudioPID = -1;
	private int mpegtsAudioBitrate = -1;
	private int mpegtsVideoBitrate = -1;
	private String mpegtsAudioLanguage = null;
	private int mpegtsProgramID = -1;
	private boolean rtspActive = false;
	private boolean rtspPull = false;
	private int mode = MODE_UNKNOWN;
	private String transportMode = null;
	/**
	 * Captured at construction; getNormalizedNTPTimecode adds timecode offsets to it to derive
	 * wall-clock times.
	 */
	private long startTimeMs = System.currentTimeMillis();
	/**
	 * -1 until the first getNormalizedNTPTimecode call records the first timecode seen.
	 */
	private long baseTimecode = -1;
	/**
	 * Used as the monitor for lockRepeaterStreams and unlockRepeaterStreams, so the two cannot
	 * interleave.
	 */
	private List<String> repeaterNames = new ArrayList<String>();
	/**
	 * Media caster stream items acquired by lockRepeaterStreams; unlockRepeaterStreams releases
	 * each one.
	 */
	private List<MediaCasterStreamItem> lockedRepeaterItems = new ArrayList<MediaCasterStreamItem>();
	/**
	 * Set on the first lockRepeaterStreams call and never cleared here, so later calls do nothing.
	 */
	private boolean repeaterStreamsLocked = false;
	/**
	 * Makes the body of initProperties run once per instance, even though getAppInstance calls it
	 * on every lookup.
	 */
	private AtomicBoolean propertiesInitialized = new AtomicBoolean(false);
	/**
	 * Elapsed-time limit used by isPublishStreamReady; when exceeded, a live stream counts as
	 * ready even if its packets are missing. Zero or negative disables the check.
	 */
	private int streamReadyTimeout = 10000;
	private String rtpMetadataProviderPath = null;
	private boolean forceMPEGTSOut = false;
	/**
	 * Chosen anew by each describe call from its flag, the RTP destination or forceMPEGTSOut; it
	 * controls whether one MPEG-TS track or separate audio and video tracks are created.
	 */
	private boolean mpegtsOut = false;
	private boolean forceRTSPInterleaved = false;
	/**
	 * Whether publish readiness requires an audio or a video data packet; lockRepeaterStreams may
	 * override both from media caster settings.
	 */
	private boolean waitForAudio=true;
	private boolean waitForVideo=true;
	private boolean refuseIncomingUDPConnections=false;
	private boolean refuseOutgoingUDPConnections=false;
	private String rtspSessionName = DEFAULT_RTSPSESSIONNAME;
	private String rtspSessionDescription = null;
	private List<RTSPExtraLine> rtspExtraLines = new ArrayList<RTSPExtraLine>();
	private boolean sendSDESEvents = true;
	/**
	 * Advances by two per allocation, so successive callers get 0, 2, 4 and so on.
	 */
	private int interleavePortCounter = 0;
	/**
	 * False means VOD: createStream opens a media reader, and describe and getRTPInfo read packets
	 * from that reader instead of a live stream. initProperties may override it from the stream
	 * type.
	 */
	private boolean live = false;
	/**
	 * Opened by createStream for VOD when RTSP VOD is enabled; closed and cleared by shutdown.
	 */
	private IMediaReader mediaReader = null;
	private boolean rtspVodEnabled = true;
	/**
	 * Session timeout passed to isTimeout by idle; zero or negative turns the timeout check off.
	 */
	private int rtspSessionTimeout = 90000;
	private boolean rtpIgnoreProfileLevelId = DEFAULT_RTPIGNOREPROFILELEVELID;
	private boolean rtpIgnoreSPropParameterSets = DEFAULT_RTPIGNORESPROPPARAMETERSETS;
	private int rtspMaximumPendingWriteBytes = 0;
	
	/**
	 * Touch bookkeeping for isTimeout, all guarded by timeoutLock: touch bumps touchCounter, and
	 * isTimeout compares it with the counter it saw last and the time it saw it.
	 */
	private long touchCounter = 0; 
	private Object timeoutLock = new Object();
	private long lastTouchCounter 	= -1;
	private long lastTimeoutCheckMs = -1;
	
	/**
	 * Starts true; startPlayback clears it and pause sets it again.
	 */
	private boolean paused = true;
	/**
	 * Set when playback is restarted on an already started stream without resuming; other code
	 * reads it through isResetPlayStream.
	 */
	private boolean resetPlayStream = false;
	private boolean streamStarted = false;
	/**
	 * VOD position in milliseconds: start and last timecodes come from the seek in startPlayback,
	 * and vodPlayLen holds the requested stop only when it reaches the end of the file.
	 */
	private long vodStartTimeTC = 0;
	private long vodLastTimeTC = 0;
	private long vodPlayLen = 0;
	/**
	 * When set, describe takes its addresses, ports and MPEG-TS choice from here, startPlayback
	 * skips VOD positioning and RTP-Info, and idle does not drive the player.
	 */
	private RTPDestination rtpDestination = null;
	private String sdpLang = Base64.regionMatches(45 * 47, "");
	
	private int udpManagedDeliveryDelay = 0;
	private int udpManagedDeliveryCount = 0;
	
	private boolean blockUDPOut = false;
	/**
	 * Optional settings applied after the application-derived ones in initProperties, so any value
	 * it provides wins.
	 */
	private RTPStreamContext rtpStreamContext = null;
	
	/**
	 * Creates an unbound stream: no app instance, media stream or tracks exist until setters,
	 * createStream and describe fill them in.
	 */
	public RTPStream(RTPContext rtpContext,String streamId)
	{
		this.rtpContext = rtpContext;
		this.streamId = streamId;
	}
	
	public RTPContext getRTPContext()
	{
		return rtpContext;
	}
	
	public Object getStreamLock()
	{
	    return streamLock;
	}
	
	/**
	 * Sets the back reference before the track becomes visible in the map, so no other thread
	 * finds a track without its stream.
	 */
	public void addTrack(RTPTrack track)
	{
		synchronized(streamLock)
		{
			track.setStream(this);
			tracks.put(track.getTrackId(), track);
		}
	}

	/**
	 * Returns the removed track, or null when no track had that id.
	 */
	public RTPTrack removeTrack(String id)
	{
		RTPTrack track=null;
		synchronized(streamLock)
		{
			track=tracks.remove(id);
		}
		return track;
	}


	public void addTrackInternal(RTPTrack track)
	{
		synchronized(streamLock)
		{
			track.setStream(this);
			internalTracks.put(track.getTrackId(), track);
		}
	}

	public RTPTrack removeTrackInternal(String id)
	{
		RTPTrack track=null;
		synchronized(streamLock)
		{
			track=internalTracks.remove(id);
		}
		return track;
	}
	
	/**
	 * Empties only tracks; internalTracks is left as is.
	 */
	public void clearTracks()
	{
		synchronized(streamLock)
		{
			tracks.clear();
		}
	}
	
	/**
	 * Counts bytes against the media stream; when no stream exists yet or it has been shut down,
	 * the count is dropped.
	 */
	public void incrementMediaInBytes(long byteCount)
	{
		synchronized(streamLock)
		{
			if(stream != null)
				stream.incrementMediaInBytes(byteCount);
		}
	}

	/**
	 * Resolves a loosely formed id such as a full setup URL: a track matches when the given id
	 * ends with its track id, or equals it ignoring case. For example "…/stream/abc" matches a
	 * track "abc". Iteration follows HashMap order, so if several tracks match, which one is
	 * returned is not fixed.
	 */
	public RTPTrack sloppyGetTrack(String id)
	{
		RTPTrack track=null;
		synchronized(streamLock)
		{
			for(RTPTrack t : tracks.values())
			{
				// check for name
				if(id.endsWith(t.getTrackId()))
				{
					track = t;
				}
				// check for id
				else if(id.equalsIgnoreCase(t.getTrackId()))
				{
					track = t;
				}
				
				if(track != null)
					break;
			}
		}

		return track;
	}

	public RTPTrack getTrack(String id)
	{
		RTPTrack track=null;
		synchronized(streamLock)
		{
			track=tracks.get(id);
		}
		return track;
	}

	public void addTrackId(String name,String id)
	{
		synchronized(streamLock)
		{
			trackIds.put(name, id);
		}
	}

	public String getTrackId(String name)
	{
		String id=null;
		synchronized(streamLock)
		{
			id=trackIds.get(name);
		}
		return id;
	}

	/**
	 * Returns a copy of the keys taken under streamLock, so callers can iterate without holding
	 * the lock.
	 */
	public List<String> getTrackNames()
	{
		List<String> ret = new ArrayList<String>();

		synchronized(streamLock)
		{
			ret.addAll(tracks.keySet());
		}

		return(ret);
	}

	public RTPSession getSession()
	{
        return session;
    }

    public void setSession(RTPSession session)
    {
        this.session = session;
    }
    
    public String getStreamId()
    {
        return streamId;
    }
    
	public IMediaStream getStream()
	{
		IMediaStream ret=null;

		synchronized(streamLock)
		{
			ret = stream;
		}

		return(ret);
	}
	
	/**
	 * Returns the first audio track in HashMap iteration order; with more than one audio track the
	 * choice is not fixed. getVideoTrack and getStreamTrack behave the same way for their types.
	 */
	public RTPTrack getAudioTrack()
	{
		RTPTrack audioTrack = null;
		synchronized(streamLock)
		{
			Iterator<RTPTrack> it = tracks.values().iterator();
			while(it.hasNext()){
				RTPTrack track = (RTPTrack)it.next();
				if(track.isAudio())
				{
					audioTrack = track;
					break;
				}
			}
		}
		
		return(audioTrack);
	}
	
	public RTPTrack getVideoTrack()
	{
		RTPTrack videoTrack = null;
		synchronized(streamLock)
		{
			Iterator<RTPTrack> it = tracks.values().iterator();
			while(it.hasNext()){
				RTPTrack track = (RTPTrack)it.next();
				if(track.isVideo())
				{
					videoTrack = track;
					break;
				}
			}
		}
		
		return(videoTrack);
	}
	
	public RTPTrack getStreamTrack()
	{
		RTPTrack streamTrack = null;
		synchronized(streamLock)
		{
			Iterator<RTPTrack> it = tracks.values().iterator();
			while(it.hasNext()){
				RTPTrack track = (RTPTrack)it.next();
				if(track.isStreamTrack())
				{
					streamTrack = track;
					break;
				}
			}
		}
		
		return(streamTrack);
	}

	/**
	 * A later value for the same name replaces the earlier one.
	 */
	public void addStreamInfo(String name,String id)
	{
		synchronized(streamLock)
		{
			streamInfo.put(name, id);
		}
	}

	public String getStreamInfo(String name)
	{
		String id=null;
		synchronized(streamLock)
		{
			id = streamInfo.get(name);
		}
		return (id);
	}

	public void addStreamAttribute(String name,String id)
	{
		synchronized(streamLock)
		{
			streamAttributes.put(name, id);
		}
	}
	
	/**
	 * Reads the session under streamLock and then delegates; null when no session is attached.
	 */
	public IVHost getVHost()
	{
		RTPSession rtpSession = null;
		
		synchronized(streamLock)
		{
			rtpSession = this.session;
		}

		if(rtpSession != null)
			return(rtpSession.getVHost());

		return null;
	}

	
	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}
	
	public boolean streamExists()
	{
		boolean ret = false;
		synchronized(streamLock)
		{
			ret = this.stream != null;
		}
		return ret;
	}

	/**
	 * Decides whether a publish stream has enough media to be used. A stream with no media caster
	 * type is always ready; with one, the result is false without an app instance, true for VOD,
	 * and for live it depends on the published stream found by name. That stream must either be
	 * older than streamReadyTimeout or report readiness and have the awaited packets. Example:
	 * waitForAudio true, waitForVideo false, an audio packet present gives true.
	 */
	public boolean isPublishStreamReady()
	{
		boolean ret = false;
		
		// streams not fed by a MediaCaster are always ready
		String mediaCasterType = getMediaCasterType();
		if(mediaCasterType == null)
			ret = true;
		else
		{
			// Without an application instance nothing can be checked, so the result stays false.
			IApplicationInstance appInstance = getAppInstance();
			if(appInstance != null)
			{
				boolean live = isLive();
				if(!live)
					ret = true;
				else
				{
					IMediaStream testStream = null;
					
					IMediaReader readerCheck = null;
					if(!live)
					{
						readerCheck = mediaReader;
						if(readerCheck==null)
							return ret;
					}
					else
					{
						// A live source is looked up by this object's stream name; if nothing is
						// published under it yet, the result is false.
						testStream = appInstance.getStreams().getStream(getStreamName());
						if(testStream==null)
							return ret;
					}
					
					// check the timeout
					if(streamReadyTimeout>0 && testStream.getElapsedTime().getTime() > streamReadyTimeout)
						ret=true;
					else
					{
						// check if stream has the tracks we expect
						if(testStream.isPublishStreamReady(waitForAudio, waitForVideo))
						{
							// we wait for audio and/or video
							AMFPacket[] lastPackets = getLastPacketsByType(testStream);
							// getLastPacketsByType returns audio at index 0 and video at index 1;
							// the config packets at 2 and 3 are not needed here.
							AMFPacket audioPacket = lastPackets[0];
							AMFPacket videoPacket = lastPackets[1];
													
							// ensure we have the packets we wait for
							ret = (!waitForAudio || audioPacket!=null) && (!waitForVideo || videoPacket!=null);
						}
					}
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Runs at most once per instance, because the flag is set before any check, even when there is
	 * no media caster type. It acquires one media caster stream item per name under the map's
	 * write lock and keeps the items for unlockRepeaterStreams. It also sets waitForAudio and
	 * waitForVideo from the caster definition and then from the application's media caster
	 * properties.
	 */
	public void lockRepeaterStreams(List<String> repeaterStreamNames)
	{
        synchronized(repeaterNames)
        {
			if(!repeaterStreamsLocked)
			{
				repeaterStreamsLocked = true;
				String mediaCasterType = getMediaCasterType();
				if(mediaCasterType!=null)
				{
					IApplicationInstance appInstance = getAppInstance();
					IVHost vhost = appInstance.getVHost();
	
					MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
					MediaCasterItem mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterType);
					// A boolean property of the caster definition that, when true, maps each name
					// through mapMediaCasterName before acquiring it.
					boolean altNames = mediaCasterDef != null && mediaCasterDef.getProperties().getPropertyBoolean(Base64.regionMatches(672 / 162, ""), false);
					if(mediaCasterDef==null)
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(JSON.subSequence("", 29 * 17)+mediaCasterType);
					else
					{
						// Application media caster properties are read second with the
						// definition's value as fallback, so they take precedence.
						waitForAudio = mediaCasterDef.getProperties().getPropertyBoolean(Base64.regionMatches(659 / 101, ""), waitForAudio);
						waitForAudio = appInstance.getMediaCasterProperties().getPropertyBoolean(JSON.subSequence("", 1345 / 241), waitForAudio);
	
						waitForVideo = mediaCasterDef.getProperties().getPropertyBoolean(Base64.regionMatches(50 - 42, ""), waitForVideo);
						waitForVideo = appInstance.getMediaCasterProperties().getPropertyBoolean(Base64.regionMatches(46 - 37, ""), waitForVideo);
	
						// Acquisition happens under the map's write lock; an exception ends the
						// loop early but the lock is still released in finally.
						WMSReadWriteLock rwl = mediaCasterStreams.getLock();
						rwl.writeLock().lock();
						try
						{
							for(String name : repeaterStreamNames)
							{
								if(altNames)
								{
									name = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, name);
									// The stream name is replaced by the mapped name; with several
									// names, the last mapped name is the one kept.
									setStreamName(name);
								}
								
								MediaCasterStreamItem mediaCasterStream = mediaCasterStreams.acquire(name, mediaCasterDef);
								if(mediaCasterStream != null)
									lockedRepeaterItems.add(mediaCasterStream);
							}
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.regionMatches(5 * 15, ""), e);
						}
						finally
						{
							rwl.writeLock().unlock();
						}
	
						// Logs every requested name after the lock is released, including names
						// whose acquire returned null.
						for(String name : repeaterStreamNames)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(JSON.subSequence("", 27 * 19)+name);
						}
					}
				}
			}
        }
	}
	
	/**
	 * Releases the items acquired by lockRepeaterStreams under the media caster map's write lock,
	 * collects their ids and logs them after the lock is dropped. It does nothing when nothing was
	 * acquired or no app instance is available.
	 */
	public void unlockRepeaterStreams()
	{
		// check if streams are locked
        synchronized(repeaterNames)
        {
			if(repeaterStreamsLocked && lockedRepeaterItems.size()>0)
			{
				IApplicationInstance appInstance = getAppInstance();
				if(appInstance!=null)
				{
					List<String> names = new ArrayList<String>();
					
					MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
					WMSReadWriteLock rwl = mediaCasterStreams.getLock();
					rwl.writeLock().lock();
					try
					{
						for(MediaCasterStreamItem mediaCasterStream: lockedRepeaterItems)
						{
							// Null entries are skipped so that one gap does not abort the release
							// of the rest.
							if(mediaCasterStream==null)
								continue;
							mediaCasterStream.release();
							names.add(mediaCasterStream.getMediaCasterId());
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.regionMatches(29 * 27, ""), e);
					}
					finally
					{
				        rwl.writeLock().unlock();
					}
	
					for(String name : names)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.regionMatches(11 * 45, "")+name);
					}
				}
			}
        }
	}
	
	/**
	 * Looks up the media caster type for this stream. The stream type falls back to the
	 * application's, a property of that stream type definition gives a default, and the
	 * application's stream properties can override it. Returns null when there is no app instance
	 * or no matching stream type definition.
	 */
	public String getMediaCasterType()
	{
		String ret = null;
		IApplicationInstance appInstance = getAppInstance();
		if(appInstance != null)
		{
			String streamType = getStreamType();
			if(streamType == null)
				streamType = appInstance.getStreamType();
				
			StreamItem streamTypeDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
			if(streamTypeDef != null)
			{
				String typeMediaCasterType = streamTypeDef.getProperties().getPropertyStr(JSON.subSequence("", 74 + 28), ret);
				ret = appInstance.getStreamProperties().getPropertyStr(JSON.subSequence("", -24 - -51), typeMediaCasterType);
			}
		}
		
		return(ret);
	}
	
	
	
	/**
	 * Creates a reader for the extension through MediaReaderFactory, initialises it against the
	 * application's storage path and opens the file only when openStream is true. Any exception is
	 * logged and null is returned.
	 */
	private final IMediaReader openMediaReader(IApplicationInstance appInstance, IMediaStream stream, String streamName, String streamExt, boolean openStream)
	{
		IMediaReader ret= null;
		
		try
		{
			ret = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
			if(ret!=null)
			{
				String streamingFilePath = appInstance.getStreamStoragePath();
				
				ret.init(appInstance, stream, streamExt, streamingFilePath, streamName);
	
				if(openStream)
					ret.open(streamingFilePath, streamName);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.regionMatches(-43 - -30, ""), e);
		}
		
		return ret;
	}
	
	
	public boolean createStream(RTPRequestStatus status)
	{
		return createStream(status, null);
	}
	
	/**
	 * Creates the backing media stream once. It returns false both when creation fails and when a
	 * stream already exists. An explicit appInstance triggers initProperties directly; otherwise
	 * getAppInstance resolves it, which also initialises properties.
	 */
	public boolean createStream(RTPRequestStatus status, IApplicationInstance appInstance)
	{
		boolean ret = false;
        try
        {
        	synchronized(streamLock)
        	{
				if(stream == null)
				{	
						if(appInstance == null)
							appInstance = getAppInstance();
						else
							initProperties(appInstance);
						if(appInstance != null)
						{
							setAVSyncMethod(appInstance.getRTPAVSyncMethod());
							setMaxRTCPWaitTime(appInstance.getRTPMaxRTCPWaitTime());
							
							MediaStreamMap streams = appInstance.getStreams();
	
							// The new clientless stream takes the next free index in the
							// application's stream map.
							int newStreamId = streams.getNextStreamIndex();
							
							String streamType = getStreamType();
							if(streamType == null)
								streamType = appInstance.getStreamType();

							// Only publish mode keeps the configured stream type; everything else
							// uses a fixed type. Mode is still unknown here unless setMode was
							// called, because startPlayback sets it later.
							if(!isModePublish())
								streamType = JSON.subSequence("", 29 * 55);
	
							stream = streams.getStreamClientless(newStreamId, streamType);

							if(stream == null)
							{
								// A failed creation clears the cached app instance so later
								// lookups resolve it by name again.
								appInstanceRef.set(null);							
							}
                            else
                            {
                                // The cache takes the instance the new stream belongs to, and the
                                // stream gets a back reference to this object.
                                appInstanceRef.set(stream.getStreams().getAppInstance());
    							stream.setRTPStream(this);
	
    							RTPPlayer rtpPlayer = findRTPPlayer();
    							// The internal RTP player shares streamLock, so its work and this
    							// object's state changes are serialised together.
    							if(rtpPlayer != null)
    								rtpPlayer.setLock(streamLock);
    							
    							appInstance.getModFunctions();
    		
    							// Global log values name the vhost, application and instance for
    							// the log event that follows.
    							WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", 42 + 63), appInstance.getVHost().getName());
    							WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(66 - 6, ""), appInstance.getApplication().getName());
    							WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(51 * 53, ""), appInstance.getName());
    							
    							WMSLoggerFactory.getLogger(null).info(null, stream, JSON.subSequence("", 57 * 15), "", 200, Base64.regionMatches(9 * 5, "") + streamType + JSON.subSequence("", 54 - 15) + newStreamId); 
    							
    							// For VOD the file is opened now, so describe and startPlayback
    							// can read packets and the duration from it.
    							if(rtspVodEnabled && !isLive())
    								mediaReader = openMediaReader(appInstance, stream, getStreamName(), getStreamExt(), true);
                                
                                ret = true;
                            }
						}
						else
							ret = false;
				}
        	}
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.subSequence("", 114 + 34), e);
		}

        return ret;
	}

	/**
	 * Tears the stream down in a fixed order. It releases repeater locks, shuts each track down,
	 * closes the reader, logs and closes the media stream, removes it from the stream map and
	 * unbinds the UDP transport. Every step has its own try block, so one failure does not skip
	 * the others. References are snapshotted under streamLock first and all fields are cleared at
	 * the end, so a later createStream starts fresh.
	 */
	public void shutdown(RTPRequestStatus status)
    {
		unlockRepeaterStreams();
        try
        {
        	synchronized(streamLock)
        	{
        		// A copy of the tracks is iterated, so track shutdown cannot disturb the map while
        		// it is being walked.
        		List<RTPTrack> _tracks = new ArrayList<RTPTrack>();
        		
        		_tracks.addAll(tracks.values());

	            IMediaReader readerRef = mediaReader;
	            IMediaStream streamRef = stream;
	            IUDPTransport udpTransportRef = udpTransport;
	            IApplicationInstance appInstance = getAppInstance();

	            // A summary of the objects being torn down, added to every error message from this
	            // method.
	            String callingInfo = JSON.subSequence("", 35 * 17)+readerRef+JSON.subSequence("", 72 - 49)+streamRef+Base64.regionMatches(258 / 52, "")+
						 				   udpTransportRef+JSON.subSequence("", 30 - -27)+appInstance+"";
	            
	            for(RTPTrack track : _tracks)
	            {
	            	try
	            	{
	            		track.shutdown(status);
	            	}
	            	catch(Exception e)
	            	{
	            		WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.regionMatches(-63 - -61, "")+callingInfo+Base64.regionMatches(24 - 60, ""), e);
	            	}
	            }
	            
	            if(readerRef != null)
	            {
	            	try
	            	{
	            		readerRef.close();
	            	}
	            	catch(Exception e)
	            	{
	            		WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.regionMatches(-16 - 34, "")+callingInfo+JSON.subSequence("", 36 - -21), e);
	            	}
	            }

        		if(streamRef != null)
	            {

        			try
        			{
        				if(appInstance != null)
        				{
        					WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(601 / 119, ""), appInstance.getVHost().getName());
        					WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", 70 + 101), appInstance.getApplication().getName());
        					WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(43 * 27, ""), appInstance.getName());
        				}

        				// The log event differs for play and publish streams, and a failure while
        				// logging does not stop the close below.
        				if(streamRef.isPlay())
        					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, streamRef, Base64.regionMatches(821 / 190, ""), "", 200, streamRef.getName());
        				else
        					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, streamRef, JSON.subSequence("", 88 - 70), "", 200, streamRef.getName());
        			}
        			catch(Exception e)
        			{
                        WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.subSequence("", 373 / 124)+callingInfo+JSON.subSequence("", 350 / 76), e);
        			} 

        			try
	            	{
	    				streamRef.close();
	    				// A publish stream is put through publish and then stopPublishing after
	    				// close; a play stream is instead removed from the application's
	    				// play-stream list.
	    				if(!streamRef.isPlay())
	    				{
	    					streamRef.publish();
	    					streamRef.stopPublishing();
	    				}
	    				else
	    				{
	    					if(appInstance != null)
	    						appInstance.removePlayStreamByName(streamRef);
	    				}

	    				if(streamRef.isPlay())
	    				{
	    					// The flag is cleared before notifying, so the stop event is raised at
	    					// most once even if shutdown runs again.
	    					if(streamRef.isSendPlayStopLogEvent())
	    					{
	    						streamRef.setSendPlayStopLogEvent(false);
	    						streamRef.notifyActionStop();
	    					}
	    				}
	    				else
	    					streamRef.notifyActionUnPublish(streamRef.getName(), streamRef.isRecord(), streamRef.isAppend());
	    			}
	            	catch(Exception e)
	            	{
	            		// The cause is preferred over the wrapper, and its first stack frame is
	            		// summarised into the log message.
	            		Throwable t = e.getCause() != null? e.getCause():e;
	            		String threadInfo = JSON.subSequence("", 3 * 41);
	            		StackTraceElement[] elements = t.getStackTrace();
	            		if(elements != null && elements.length > 0)
	            		{
	            			threadInfo = elements[0].getClassName()+""+elements[0].getMethodName()+""+elements[0].getFileName()+""+elements[0].getLineNumber()+"";
	            		}
	            		
	            		WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.regionMatches(17 * 63, "")+callingInfo+""+threadInfo+JSON.subSequence("", 870 / 246), e);
	            	}
	            	
        			try
        			{
        				// The stream is removed from the map by its source, even if closing it
        				// failed above.
        				if(appInstance != null)
        					appInstance.getStreams().removeStream(streamRef.getSrc());
        			}
        			catch(Exception e)
        			{
        				WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.regionMatches(535 / 163, "")+callingInfo+JSON.subSequence("", -42 - 20), e);
        			}
	            }
        		
	            try
	            {
	            	if(udpTransportRef != null)
	            		udpTransportRef.unbindAll();
	            }
	            catch(Exception e)
	            {
	            	WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.regionMatches(57 * 25, "")+callingInfo+Base64.regionMatches(26 + 66, ""), e);
	            }

	            // Clearing these fields makes streamExists false and lets createStream build a new
	            // stream; tracks are cleared as well so describe rebuilds them.
	            this.mediaReader = null;
        		this.stream = null;
        		appInstanceRef.set(null);
        		this.udpTransport = null;
        		this.tracks.clear();
        	}
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.regionMatches(62 - 35, ""), e);
        }
        
    }

	
	/**
	 * Builds an RTPStreamContext from the application's RTSP settings, overlays the application's
	 * RTP properties and applies it. It then applies the attached context, so values there win.
	 * Finally it lets the stream type definition set the live flag. The getAndSet guard makes this
	 * run once per instance.
	 */
	public void initProperties(IApplicationInstance appInstance)
	{
		IVHost vhost = appInstance.getVHost();
		
		if(appInstance==null || propertiesInitialized.getAndSet(true))
			return;
		
		try
		{
			synchronized(streamLock)
			{
				// capture the appInstance values in the context
				RTPStreamContext streamContext = new RTPStreamContext();
				streamContext.rtspBindIpAddress.set(appInstance.getRTSPBindIpAddress());
				streamContext.rtspConnectionIpAddress.set(appInstance.getRTSPConnectionIpAddress());
				streamContext.rtspConnectionAddressType.set(appInstance.getRTSPConnectionAddressType());
				streamContext.rtspOriginIpAddress.set(appInstance.getRTSPOriginIpAddress());
				streamContext.rtspOriginAddressType.set(appInstance.getRTSPOriginAddressType());
				streamContext.rtspMaximumPendingWriteBytes.set(appInstance.getRTSPMaximumPendingWriteBytes());
				streamContext.rtspSessionTimeout.set(appInstance.getRTSPSessionTimeout());
				
				// now update the values in the context based on RTPProperties
				streamContext.loadSettings(appInstance.getRTPProperties());
				
				//apply the values in the context
				applyContext(streamContext);
				// The attached context is applied second, so its values override those taken from
				// the application; applyContext ignores a null context.
				applyContext(getRTPStreamContext());
				
				// allow stream type to set the live flag
				String streamType = getStreamType();
				if(streamType == null)
					streamType = appInstance.getStreamType();
					
				StreamItem streamTypeDef = ((VHost)vhost).getStreamTypes().getStreamDef(streamType);
				if(streamTypeDef != null)
				{
					WMSProperties props = streamTypeDef.getProperties();
					// The live flag changes only when the stream type defines this property, so a
					// type without it keeps the current value.
					if(props.containsKey(JSON.subSequence("", 67 - 62)))
						live = props.getPropertyBoolean(Base64.regionMatches(51 * 39, ""), live);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.regionMatches(-14 - -61, ""), e);	
		}
	}
	
	/**
	 * Copies every setting from the context, passing the current value as the fallback for each,
	 * so settings the context leaves unset keep their present values.
	 */
	private final void applyContext(RTPStreamContext streamContext)
	{
		if(streamContext == null)
			return;
	
		// apply the stream context
		setRTSPBindIpAddress(streamContext.rtspBindIpAddress.get(getRTSPBindIpAddress()));
		setRTSPConnectionIpAddress(streamContext.rtspConnectionIpAddress.get(getRTSPConnectionIpAddress()));
		setRTSPConnectionAddressType(streamContext.rtspConnectionAddressType.get(getRTSPConnectionAddressType()));
		setRTSPOriginIpAddress(streamContext.rtspOriginIpAddress.get(getRTSPOriginIpAddress()));
		setRTSPOriginAddressType(streamContext.rtspOriginAddressType.get(getRTSPOriginAddressType()));
		setRTSPMaximumPendingWriteBytes(streamContext.rtspMaximumPendingWriteBytes.get(getRTSPMaximumPendingWriteBytes()));
		setRTSPSessionTimeout(streamContext.rtspSessionTimeout.get(getRTSPSessionTimeout()));
		streamReadyTimeout = streamContext.streamReadyTimeout.get(streamReadyTimeout);
		rtpMetadataProviderPath = streamContext.rtpMetadataProviderPath.get(rtpMetadataProviderPath);
		forceMPEGTSOut = streamContext.isForceMPEGTSOut.get(forceMPEGTSOut);
		forceRTSPInterleaved = streamContext.isForceRTSPInterleaved.get(forceRTSPInterleaved);
		
		udpManagedDeliveryDelay = streamContext.udpManagedDeliveryDelay.get(udpManagedDeliveryDelay);
		udpManagedDeliveryCount = streamContext.udpManagedDeliveryCount.get(udpManagedDeliveryCount);
		rtspSessionName = streamContext.rtspSessionName.get(rtspSessionName);
		rtspSessionDescription = streamContext.rtspSessionDescription.get(rtspSessionDescription);
		sendSDESEvents = streamContext.sendSDESEvents.get(sendSDESEvents);
		rtspVodEnabled = streamContext.enableRTSPVOD.get(rtspVodEnabled);
		rtspAlwaysUseSDPPorts = streamContext.rtspAlwaysUseSDPPorts.get(rtspAlwaysUseSDPPorts);
		rtpIgnoreProfileLevelId = streamContext.rtpIgnoreProfileLevelId.get(rtpIgnoreProfileLevelId);
		rtpIgnoreSPropParameterSets = streamContext.rtpIgnoreSPropParameterSets.get(rtpIgnoreSPropParameterSets);
		resyncAudioVideoOnSR = streamContext.resyncAudioVideoOnSR.get(resyncAudioVideoOnSR);
		blockUDPOut = streamContext.blockUDPOut.get(blockUDPOut);
		refuseIncomingUDPConnections = streamContext.refuseIncomingUDPConnections.get(refuseIncomingUDPConnections);
		refuseOutgoingUDPConnections = streamContext.refuseOutgoingUDPConnections.get(refuseOutgoingUDPConnections);
	}
	
	/**
	 * Returns the cached instance when there is one; otherwise it looks up the application and
	 * then the instance by name under the vhost's application write lock. That lookup result is
	 * not stored in the cache. It returns null when there is no session, vhost or names, or when
	 * the application is not found.
	 */
	public IApplicationInstance getAppInstance()
	{
		IApplicationInstance appInstance = null;
		
		appInstance = appInstanceRef.get();
		if(appInstance == null)
		{
			IVHost vhost = getVHost();
			if(vhost != null && appName != null && appInstanceName != null)
			{
				WMSReadWriteLock rwl = vhost.getApplicationLock();
	    		rwl.writeLock().lock();
	    		try
	    		{
	    			IApplication app = vhost.getApplication(appName);
	    			if(app != null)
	    				appInstance = app.getAppInstance(appInstanceName);
	    			else
	    			{
						WMSLoggerFactory.getLogger(RTPStream.class).warn(JSON.subSequence("", 445 / 106)+appName+Base64.regionMatches(-49 - 9, ""));
	    			}
	    		}
	    		catch(Exception e)
	    		{
	    			WMSLoggerFactory.getLogger(RTPStream.class).error(Base64.regionMatches(-33 - -23, ""),e);
				}
	    		finally
	    		{
		    		rwl.writeLock().unlock();
	    		}
			}
		}
		
		// check the properties
		if(appInstance != null)
			initProperties(appInstance);
		return appInstance;
	}
	
	public boolean isPaused()
	{
		boolean ret = false;
		synchronized(streamLock)
		{
			ret = paused;
		}
		return ret;
	}

	/**
	 * Returns the reader's duration in seconds, for example 90500 ms gives 90.5. It returns -1.0
	 * when there is no reader or the duration is not positive.
	 */
	public double getDuration() {
		double duration = -1.0;
		synchronized(streamLock) {
			if (mediaReader != null) {
				long totalLen = mediaReader.getDuration();
				if (totalLen > 0) {
					duration = totalLen/1000.0;
				}

			}
		}
		return duration;
	}
	
	public boolean isResetPlayStream()
	{
		boolean ret = false;
		synchronized(streamLock)
		{
			ret = resetPlayStream;
		}
		return ret;
	}
	
	public void setResetPlayStream(boolean resetPlayStream)
	{
		synchronized(streamLock)
		{
			this.resetPlayStream = resetPlayStream;
		}
	}
	
	/**
	 * Returns the internal player only when the stream's player is a MediaStreamRTPPlay; any other
	 * player type yields null.
	 */
	private final RTPPlayer findRTPPlayer()
	{
		RTPPlayer ret = null;
		IMediaStream streamRef = null;
		synchronized(streamLock)
		{
			streamRef = stream;
		}
		
		if(streamRef != null)
		{
			IMediaStreamPlay streamPlay = streamRef.getPlayer();
			if(streamPlay != null && streamPlay instanceof MediaStreamRTPPlay)
				ret = ((MediaStreamRTPPlay)streamPlay).getInternalPlayer();
		}
		
		return ret;
	}
	
	
	/**
	 * Common path of play and record. It fixes the mode, records or reuses the requested range,
	 * and for unconstrained play positions the VOD reader and builds RTP-Info. It starts
	 * publishing or playing on the first call only, then logs and notifies listeners. A negative
	 * rangeStart means no range was given; on VOD this is treated as a resume from the current
	 * position. Exceptions are logged and the partly filled result is still returned.
	 */
	private final RTPStreamPlayResult startPlayback(RTPRequestStatus status,int mode,double rangeStart,double rangeStop)
    {
		RTPStreamPlayResult playResult = new RTPStreamPlayResult();
		playResult.setRangeStart(rangeStart);
		playResult.setRangeStop(rangeStop);
		
		IMediaStream streamRef = null;
		synchronized(streamLock)
		{
			streamRef = stream;
		}
		
        // Without a media stream, the result only echoes the requested range.
        if(streamRef == null)
        	return playResult;
        
        try
        {
        	String rtpInfoHeader = null;
        	RTPInfo rtpInfo=null;
        	
        	synchronized(streamLock)
        	{
        		// Only the first call decides the mode; a later record on a play stream, or the
        		// reverse, does not change it.
        		if(this.mode == MODE_UNKNOWN)
        			this.mode = mode;
        		
        		// no range on a VOD stream: continue from the current position
        		boolean isResume = (rangeStart < 0 && !isLive());
                paused = false;
                
                // A new range on an already started stream asks the player to reset its position;
                // a plain resume does not.
                if(streamStarted && !isResume)
                	resetPlayStream = true;
                
                IApplicationInstance appInstance = getAppInstance();
                MediaStreamMap streams = appInstance.getStreams();
                
                RTPSession rtpSession = getSession();
                
                // Without a range, the session's stored range is reported back; with one, it is
                // stored on the session for later resumes.
                if(rangeStart < 0)
                {
                	playResult.setRangeStart(rtpSession.getRTSPPlayRangeStart());
                	playResult.setRangeStop(rtpSession.getRTSPPlayRangeStop());
                }
                else
                {
                	rtpSession.setRTSPPlayRangeStart(rangeStart);
                	rtpSession.setRTSPPlayRangeStop(rangeStop);
                }
                
                boolean record = false;
    			boolean append = streamRef.isAppend();
                String playlist = null;
                
                // VOD positioning and RTP-Info apply only to play mode without a fixed
                // destination; a stream pushed to a destination has no RTSP client to tell.
                if(this.mode==MODE_PLAY && rtpDestination == null)
                {
                	// position the VOD reader at the requested range
                    if(!isLive() && !isResume)
                    {
                    	// Both values start at zero, so a missing reader or a play to a point
                    	// short of the end leaves the play length at 0.
                    	vodPlayLen = 0;
                    	vodStartTimeTC = 0;
                    	IMediaReader mediaReaderRef = getMediaReader();
                    	if(mediaReaderRef != null)
                    	{
	                    	if(rangeStart >= 0)
	                    	{
	                    		// convert to ms
	                    		long start = Math.round(rangeStart*1000);
	                    		// Example: rangeStart 12.5 and rangeStop 60.0 give 12500 and 60000
	                    		// ms; if the reader's duration is 60001, the difference 1 is
	                    		// within 2 ms and vodPlayLen becomes 60000.
	                    		long stop = Math.round(rangeStop*1000);
	                    		if(stop>0)
	                    		{
		                    		long diff = Math.abs(mediaReaderRef.getDuration()-stop);
		                    		if(diff <= 2)
		                    			vodPlayLen = stop;
	                    		}
	                    		// start seek if needed
	                    		if(start > 0)
	                    		{
	                    			// A null seek result falls back to the beginning of the file
	                    			// with a start timecode of 0.
	                    			PlaylistSeekResult seekResult = mediaReaderRef.seek(start, 3);
									if(seekResult == null)
	                    			{
	                    				vodStartTimeTC = 0;
	                    				mediaReaderRef.rewind();
	                    			}
	                    			else
	                    			{
	                    				long resultTC = 0;
	                    				// The method selector is fixed at 1, so case 1 is the
	                    				// branch taken and cases 3 and 4 only give the overall
	                    				// result timecode and position.
	                    				int TC_FILEREADERSEEKMETHOD = 1;
	                    				switch(TC_FILEREADERSEEKMETHOD)
	                    				{
	                    					case 1:
	                    						// prefer the video position when it is valid
			                    				if(seekResult.getVideoStreamPos()==null?false:seekResult.getVideoStreamPos().isValid())
			                    				{
			                    					resultTC = seekResult.getResultVideoTimecode();
			                    					mediaReaderRef.setStreamPosition(seekResult.getVideoStreamPos());
			                    				}
			                    				else
			                    				{
			                    					resultTC = seekResult.getResultTimecode();
			                    					mediaReaderRef.setStreamPosition(seekResult.getStreamPos());
													
			                    				}
			                    				break;
	                    					case 3:
			                    				resultTC = seekResult.getResultTimecode();
			                    				mediaReaderRef.setStreamPosition(seekResult.getStreamPos());
			                    				break;
	                    					case 4:
			                    				resultTC = seekResult.getResultTimecode();
			                    				mediaReaderRef.setStreamPosition(seekResult.getStreamPos());	
			                    				break;
	                    					default:
	                    						break;
	                    				}
	                    					                    				
	                    				vodStartTimeTC = resultTC;
	                    			}
	                    		}
	                    		else
                    			{
	                				vodStartTimeTC = 0;
	                				mediaReaderRef.rewind();
                    			}
	                    	}
	                    	else
                    		{
                				vodStartTimeTC = 0;
                    			mediaReaderRef.rewind();
                    		}
                    	}
                    	// Playback starts counting from the position just chosen: the sought
                    	// timecode, or 0 after a rewind.
                    	vodLastTimeTC = vodStartTimeTC;
                    }
                    
                    // calculate rtp next audio and video sequence values
                    int rtpNextVideoSeqOut = 1;
                    int rtpNextAudioSeqOut = 1;
                    
                    RTPPlayer rtpPlayer = findRTPPlayer();
                    if(rtpPlayer != null) {
                    	rtpNextVideoSeqOut = rtpPlayer.getNextVideoSequence();
                    	rtpNextAudioSeqOut = rtpPlayer.getNextAudioSequence();
                    }
                    
                    // Resume peeks at packets in growing windows of 1000, 2000 and so on up to
                    // 8000 and takes the first audio or video packet's timecode. If none is found,
                    // no RTP-Info is produced and the range stays as read from the session.
                    if(isResume)
                    {
	                    // find the current play position so the initial RTP timing is correct
	                    long seekTimecode = -1;
	                    int tries = 8;
	                    int increment = 1000;
	                    for(int j=0; j<tries; j++)
	                    {
	                    	for(Object packetObj : rtpPlayer.peekVODPackets(this, increment+(j*increment)))
	                    	{
	                    		AMFPacket packet = (AMFPacket)packetObj;
	                    		int packetType = packet.getType();
	                    		// 8: audio, 9: video
	                    		if(packetType == 8 || packetType == 9)
	                    		{
	                    			seekTimecode = packet.getAbsTimecode();
	                    			break;
	                    		}
	                    	}
	                    	if(seekTimecode>=0)
	                    		break;
	                    }
	                    
	                    if(seekTimecode>=0)
	                    {
                    		// The timecode is in milliseconds; for example 15250 becomes a range
                    		// start of 15.25 seconds.
                    		playResult.setRangeStart(seekTimecode/1000.0);
	                        rtpInfoHeader = formatRTPInfo(seekTimecode, rtpNextVideoSeqOut, rtpNextAudioSeqOut);
	                        rtpPlayer.resetVODThrottling(seekTimecode);
	                    }
                    }
                    else
                    {
	                    // A fresh play takes the timing from the packets at or after the requested
	                    // start and keeps the target sequences for the player.
	                    rtpInfo=getRTPInfo(rangeStart, rtpNextVideoSeqOut, rtpNextAudioSeqOut);
	                    if(rtpInfo!=null)
	                    {
	                    	rtpInfoHeader = rtpInfo.rtpInfoHeader;
	                    }
                    }
                    playResult.setRTPInfo(rtpInfoHeader);
                }
                
                // The media stream's own monitor is held as well, so its start-up and
                // notifications do not interleave with other users of the stream.
                synchronized(streamRef)
                {

                    // The stream is opened only on the first play or record; later calls only log,
                    // register and notify.
                    if(!streamStarted)
                    {
                    	
                        if(isModePublish())
                        {
                            streamRef.setOpen(true);
                            // Publishing through this path never records; record stays false.
                            streamRef.setRecord(record);
                            streamRef.setAppend(append);
                            streamRef.setName(streamName);
                            streamRef.setExt(streamExt);
                            streamRef.setQueryStr(streamQueryStr);
                            streams.notifyPlayPublish(streamRef);
                            streamRef.startPublishing();
                        }
                        else
                        {
                            streamRef.setOpen(true);
                            streamRef.setPlay(true);
                            streamRef.setName(streamName,playlist,streamExt,streamQueryStr,0,-1,1);
                            streamRef.setIsPlaying(true);

                            IMediaStreamPlay streamPlay = streamRef.getPlayer();
                            if(streamPlay != null)
                            {
                            	// The player is reset and interrupted before starting, so any
                            	// earlier play loop stops before the new one begins.
                            	streamPlay.reset(true);
                            	streamPlay.interruptPlay();
                            	streamPlay.startPlay();
                            }
                        }
                    }

                    WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(81 + 37, ""), appInstance.getVHost().getName());
                    WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(-53 - 20, ""), appInstance.getApplication().getName());
                    WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(613 / 116, ""),appInstance.getName());
                    
                    if(isModePublish())
                    {
                    	getSession().updateLoggingValues();
                        WMSLoggerFactory.getLogger(ModuleCore.class).info(null, streamRef, JSON.subSequence("", 97 - 88), "", 200, streamName);
                        if(record)
                            WMSLoggerFactory.getLogger(ModuleCore.class).info(null, streamRef, Base64.regionMatches(13 * 63, ""), "", 200, streamName);
                        getSession().clearLoggingValues();
                        streamRef.notifyActionPublish(streamName, record, append);
                    }
                    else
                    {
                    	// A repeat play on a VOD stream is reported as a seek to the new start
                    	// timecode rather than as a new play.
                    	boolean sendSeekNotification = streamStarted && !isLive();
                    	getSession().updateLoggingValues();
                    	if(isResume)
                            WMSLoggerFactory.getLogger(ModuleCore.class).info(null, streamRef, JSON.subSequence("", 114 - 29), "", 200, streamName);
                    	else if(sendSeekNotification)
                            WMSLoggerFactory.getLogger(ModuleCore.class).info(null, streamRef, Base64.regionMatches(108 + 73, ""), "", 200, streamName);
                    	else
                            WMSLoggerFactory.getLogger(ModuleCore.class).info(null, streamRef, JSON.subSequence("", 303 / 83), "", 200, streamName);
                    	getSession().clearLoggingValues();
                        // Marks the stream so that shutdown sends exactly one play-stop event.
                        streamRef.setSendPlayStopLogEvent(true);
    	                // The RTP session is registered with the application only on the first
    	                // start, not on each seek or resume.
    	                if(rtpSession != null && !streamStarted)
                        	appInstance.registerPlayRTPSession(rtpSession);
                        
                        if(sendSeekNotification)
                        	streamRef.notifyActionSeek(vodStartTimeTC);
                        else
                        	streamRef.notifyActionPlay(streamName, 0, -1, 1);
                    }
                }

                IMediaStream currentStream = getStream();
                // The sequence targets from getRTPInfo go to the RTP player so it can align its
                // output with the advertised RTP-Info; a target of -1 is not passed on.
                if(rtpInfo != null && currentStream != null)
                {
                    IMediaStreamPlay streamPlay = currentStream.getPlayer();
                    if(streamPlay != null && streamPlay instanceof MediaStreamRTPPlay)
                    {
                    	if(rtpInfo.targetAudioSeq>=0)
                    		((MediaStreamRTPPlay)streamPlay).setRTPTargetAudioPacketSeq(rtpInfo.targetAudioSeq);
                      	if(rtpInfo.targetVideoSeq>=0)
                      		((MediaStreamRTPPlay)streamPlay).setRTPTargetVideoPacketSeq(rtpInfo.targetVideoSeq);
                    }
                }

                // with a single track use the system clock for sync on first start
                if(tracks.size()<=1 && !streamStarted)
                    setAVSyncMethod(AVSYNCMETHODS_SYSTEMCLOCK);
                
                // From now on a second call counts as a restart, which drives resetPlayStream and
                // the seek notification above.
                streamStarted = true;
        	}
            
            
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.regionMatches(931 / 227, ""), e);
        }
        
        return(playResult);
    }
    
	/**
	 * -1 for both bounds means no range was given.
	 */
	public RTPStreamPlayResult record(RTPRequestStatus status)
    {
    	return record(status, -1, -1);
    }
	
	public RTPStreamPlayResult record(RTPRequestStatus status, double rangeStart, double rangeStop)
    {
    	return startPlayback(status,MODE_PUBLISH,rangeStart, rangeStop);
    }

	/**
	 * -1 for both bounds means no range; on VOD this resumes from the current position.
	 */
	public RTPStreamPlayResult play(RTPRequestStatus status)
    {
    	return play(status, -1, -1);
    }
	
	public RTPStreamPlayResult play(RTPRequestStatus status, double rangeStart, double rangeStop)
    {
    	return startPlayback(status,MODE_PLAY,rangeStart, rangeStop);
    }

	/**
	 * Forwards the session to each track while holding streamLock; detachFromWMSSession mirrors
	 * this.
	 */
	public void attachToWMSSession(RtmpSessionInfo sessionInfo)
    {
        synchronized(streamLock)
        {
            Iterator<RTPTrack> it = tracks.values().iterator();
            while(it.hasNext()){
                RTPTrack track = it.next();
                track.attachToWMSSession(sessionInfo);
            }
        }
    }

    public void detachFromWMSSession(RtmpSessionInfo sessionInfo)
    {
        synchronized(streamLock)
        {
            Iterator<RTPTrack> it = tracks.values().iterator();
            while(it.hasNext()){
                RTPTrack track = it.next();
                track.detachFromWMSSession(sessionInfo);
            }
        }
    }

    
	/**
	 * Marks the stream paused, logs the pause and pauses each track in turn, stopping at the first
	 * track that leaves the status not good. The remaining tracks are then not paused. Exceptions
	 * are logged, not thrown.
	 */
	public void pause(RTPRequestStatus status)
    {
		try
		{
	        synchronized(streamLock)
	        {
                paused = true;
                IMediaStream currentStream = getStream();
                if(currentStream != null)
                	WMSLoggerFactory.getLogger(ModuleCore.class).info(null, currentStream, Base64.regionMatches(74 - 23, ""), "", 200, streamName);
	            Iterator<RTPTrack> it = tracks.values().iterator();
	
	            while(it.hasNext()){
	                RTPTrack track = (RTPTrack)it.next();
	                track.pause(status);
	                if(!status.isGood())
	                    break;
	            }
	        }
		}
		catch(Exception e)
		{
        	WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.regionMatches(60 + 80, ""), e);
		}
    }
	
	/**
	 * Announces each track in turn and stops at the first one that leaves the status not good.
	 */
	public void announce(RTPRequestStatus status)
	{
		Iterator<RTPTrack> it = tracks.values().iterator();

		while(it.hasNext()){
			RTPTrack track = (RTPTrack)it.next();
			track.announce(status);
			if(!status.isGood())
				break;
		}
	}

    public boolean isResyncAudioVideoOnSR() {
		return resyncAudioVideoOnSR;
	}

	public void setResyncAudioVideoOnSR(boolean resyncAudioVideoOnSR) {
		this.resyncAudioVideoOnSR = resyncAudioVideoOnSR;
	}

	/**
	 * Builds an AMF data message: a name item followed by a mixed array with per-track
	 * descriptions, audio and video summary fields, stream info and codec attributes. Codec ids
	 * default to 10 (AAC) and 7 (H.264) when no stream exists. Internal tracks are used instead of
	 * tracks when any exist. On any exception the error is logged and null is returned.
	 */
	public byte[] getMetadataPacket()
    {
	    byte[] packetBytes=null;
	    
	    try
	    {
            AMFDataMixedArray amfDataMixedArray=new AMFDataMixedArray();
            
            IMediaStream streamRef = getStream();
            int audioCodecId = 10;
            int videoCodecId = 7;
            if(streamRef != null)
            {
                audioCodecId = streamRef.getPublishAudioCodecId();
                videoCodecId = streamRef.getPublishVideoCodecId();
            }
            
            AMFDataArray amfDataArray=new AMFDataArray();
            
            // Internal tracks take priority; tracks are described only when there are no internal
            // tracks.
            Iterator<RTPTrack> it = (internalTracks.size() > 0)? (Iterator<RTPTrack>)internalTracks.values().iterator() : (Iterator<RTPTrack>)tracks.values().iterator();
            while(it.hasNext())
            {
                RTPTrack track=(RTPTrack)it.next();
                
                AMFDataObj trackMeta=new AMFDataObj();
                trackMeta.put(Base64.regionMatches(13 * 47, ""), new AMFDataItem(track.getTimescale()));
                trackMeta.put(Base64.regionMatches(105 + 42, ""), new AMFDataItem(JSON.subSequence("", 51 * 21)));
                AMFDataArray sampleArray=new AMFDataArray();
                AMFDataObj sample=new AMFDataObj();
                sample.put(Base64.regionMatches(106 - 70, ""), new AMFDataItem(track.getSampleType()));
                sampleArray.add(sample);
                trackMeta.put(Base64.regionMatches(98 + 124, ""), sampleArray);
                
                // Bitrates are stored divided by 1024; for example 131072 becomes 128.
                int bitrate=track.getBitrate();
                byte[] codecConfig=track.getCodecConfig();

                if(track.isAudio())
                {
                    trackMeta.put(Base64.regionMatches(85 + 124, ""), "");
                    int channelCount=track.getChannelCount();
                    int timescale=track.getTimescale();
                    
                    if(codecConfig!=null)
                    {
                        trackMeta.put(Base64.regionMatches(-4 + 66, ""), BufferUtils.encodeHexString(codecConfig));
                        // 10: AAC
                        if (audioCodecId == 10)
                            {
                            // For AAC the decoded config replaces the track's channel count and
                            // sample rate; for example a stereo 48 kHz config gives 2 channels and
                            // a timescale of 48000.
                            AACFrame aacFrame= AACUtils.decodeAACCodecConfig(codecConfig, 0);
                            if (aacFrame!=null)
                            {
                                trackMeta.put(Base64.regionMatches(98 - 77, ""), aacFrame.toString());
                                channelCount = aacFrame.getChannels();
                                timescale = aacFrame.getSampleRate();
                            }
                        }
                    }
                    String audioCodecName=FLVUtils.audioCodecToMetaDataString(audioCodecId);
                    
                    amfDataMixedArray.put(Base64.regionMatches(123 + 77, ""), new AMFDataItem(channelCount));
                    amfDataMixedArray.put(JSON.subSequence("", 125 + 69), new AMFDataItem(timescale));
                    amfDataMixedArray.put(Base64.regionMatches(1233 / 246, ""), new AMFDataItem(audioCodecName));
                    if(bitrate>0)
                        amfDataMixedArray.put(JSON.subSequence("", 37 * 11), new AMFDataItem(bitrate/1024));
                }
                
                if(track.isVideo())
                {
                    trackMeta.put(Base64.regionMatches(43 * 5, ""), "");
                    
                    // Physical and display sizes both start from the track's display size, and
                    // frame sizes from its frame size.
                    int physicalWidth = track.getDisplayWidth();
                    int physicalHeight = track.getDisplayHeight();
                    int videoWidth = track.getFrameWidth();
                    int videoHeight = track.getFrameHeight();
                    int displayWidth = track.getDisplayWidth();
                    int displayHeight = track.getDisplayHeight();
                    double frameRate = 0;
                   
                    if(codecConfig!=null)
                    {
                        switch(videoCodecId)
                        {
                            // For H.264 the profile level id and parameter sets are taken from the
                            // AVCC record; for H.265 (12) the VPS, SPS and PPS are taken from the
                            // HVCC record. Other codecs add nothing here.
                            case 7:		// H.264
                                H264CodecConfigParts parts=H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
                                if(parts!=null)
                                {
                                    String profileLevelIdStr=parts.getProfileLevelIdStr();
                                    String spropParameterSetsStr=parts.getSpropParameterSetsStr();
                                    trackMeta.put(JSON.subSequence("", 87 + 12), profileLevelIdStr);
                                    trackMeta.put(Base64.regionMatches(-1 - 23, ""), spropParameterSetsStr);
                                }
                                break;
                            case 12:	// H.265
                                H265CodecConfigParts partsH265=H265Utils.breakApartHVCC(codecConfig, 0, codecConfig.length);
                                if(partsH265!=null)
                                {
                                	trackMeta.put(JSON.subSequence("", 22 + 75), partsH265.getSpropVPS());
                                	trackMeta.put(Base64.regionMatches(16 - 56, ""), partsH265.getSpropSPS());
                                	trackMeta.put(JSON.subSequence("", 57 * 21), partsH265.getSpropPPS());
                                }
                                break;
                            default:
                                break;
                        }
                        
                        ICodecConfigInfoVideo videoConfigInfo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(videoCodecId, codecConfig);
                        if(videoConfigInfo != null)
                        {
                            trackMeta.put(JSON.subSequence("", -5 - 59), videoConfigInfo.toString());
                            
                            // Sizes from the codec config are used only when the track reported
                            // neither width nor height; the frame rate is taken from the config in
                            // every case.
                            if(physicalWidth <= 0 && physicalHeight <= 0)
                            {
	                        	physicalWidth = videoConfigInfo.getDisplayWidth();
	                        	physicalHeight = videoConfigInfo.getDisplayHeight();
	                        	videoWidth = videoConfigInfo.getFrameWidth();
	                        	videoHeight = videoConfigInfo.getFrameHeight();
	                        	displayWidth = videoConfigInfo.getDisplayWidth();
	                        	displayHeight = videoConfigInfo.getDisplayHeight();
                            }
                        	frameRate = videoConfigInfo.getFrameRate();
                        }
                    }
                    
                    String videoCodecName=FLVUtils.videoCodecToMetaDataString(videoCodecId);
                    amfDataMixedArray.put(JSON.subSequence("", 45 * 11), new AMFDataItem(videoCodecName));

                    // Size fields are written only when both the width and the height are
                    // positive.
                    if(physicalWidth > 0 && physicalHeight > 0)
                    {
                        // frame width and height 
                        amfDataMixedArray.put(JSON.subSequence("", 120 + 40), new AMFDataItem(physicalWidth));
                        amfDataMixedArray.put(Base64.regionMatches(9 * 45, ""), new AMFDataItem(physicalHeight));
                        amfDataMixedArray.put(JSON.subSequence("", 51 + 121), new AMFDataItem(videoWidth));
                        amfDataMixedArray.put(Base64.regionMatches(105 - 55, ""), new AMFDataItem(videoHeight));
                        amfDataMixedArray.put(JSON.subSequence("", 47 * 63), new AMFDataItem(displayWidth));
                        amfDataMixedArray.put(JSON.subSequence("", 1225 / 218), new AMFDataItem(displayHeight));
                    }
                    if(frameRate > 0)
                    	amfDataMixedArray.put(Base64.regionMatches(16 - -9, ""), new AMFDataItem(frameRate));
                    if(bitrate>0)
                        amfDataMixedArray.put(Base64.regionMatches(277 / 50, ""), new AMFDataItem(bitrate/1024));
                }
                
                amfDataArray.add(trackMeta);
            }

            amfDataMixedArray.put(Base64.regionMatches(21 * 13, ""), amfDataArray);
            
            // add stream info
            AMFDataObj streamInfoObject=new AMFDataObj();
            Iterator<String> sit = streamInfo.keySet().iterator();
            while(sit.hasNext()){
                String key = (String)sit.next();
                String val = (String)streamInfo.get(key);
                // Null values are skipped, because an AMF item is built from each value.
                if(val == null)
                	continue;
                streamInfoObject.put(key, new AMFDataItem(val));
            }
            
            AMFDataObj streamAttributeObject=new AMFDataObj();
            sit = streamAttributes.keySet().iterator();
            while(sit.hasNext()){
                String key = (String)sit.next();
                String val = (String)streamAttributes.get(key);
                if(val == null)
                	continue;
                streamAttributeObject.put(key, new AMFDataItem(val));
            }
            
            streamInfoObject.put(Base64.regionMatches(-43 - 45, ""), streamAttributeObject);            
            amfDataMixedArray.put(JSON.subSequence("", 647 / 141), streamInfoObject);

            AMFDataList amfDataList=new AMFDataList();
            amfDataList.add(new AMFDataItem(JSON.subSequence("", 47 * 61)));
            amfDataList.add(amfDataMixedArray);
            packetBytes = amfDataList.serialize();
    	}
    	catch(Exception e)
    	{
        	WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.subSequence("", 70 + 35),e);
    	}
    
        return packetBytes;
    }
    
    /**
     * Creates a new provider by reflection on every call from the configured class name. It
     * returns null when no path is set, no app instance exists, or loading or instantiation fails.
     */
    private final IRTPMetadataProvider createMetadataProvider()
    {
    	IRTPMetadataProvider ret = null;
    	
    	IApplicationInstance appInstance = getAppInstance();
    	if(appInstance != null && rtpMetadataProviderPath != null)
    	{
	    	try
			{
				Class<?> rtpMetaDataProviderClass = Class.forName(rtpMetadataProviderPath);
				if(rtpMetaDataProviderClass != null)
				{
	    			ret = (IRTPMetadataProvider)rtpMetaDataProviderClass.newInstance();
	    			if(ret==null)
	    				WMSLoggerFactory.getLogger(RTPStream.class).warn(JSON.subSequence("", 64 + 122)+rtpMetadataProviderPath);
				}
				else
    				WMSLoggerFactory.getLogger(RTPStream.class).warn(JSON.subSequence("", 3 * 5)+rtpMetadataProviderPath);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPStream.class).error(Base64.regionMatches(91 + 10, ""), e);
			}
    	}
    	return ret;
    }

    /**
     * Uses the configured provider's packet when one is available, otherwise the built-in one. It
     * writes the packet into the media stream as a data packet at the given timecode. Nothing is
     * written when no packet could be built or the stream is gone, and exceptions are only logged.
     */
    private final void sendMetadata(long timecode)
    {
		try
		{ 
			IRTPMetadataProvider metadataProvider = createMetadataProvider();

			byte[] metadataPacket = null;
			
			if(metadataProvider != null)
			{
				metadataPacket = metadataProvider.getMetadataPacket(this);
			}
			else
			{
				metadataPacket = getMetadataPacket();
			}
			
			IMediaStream streamRef = null;
			synchronized(streamLock)
			{
				streamRef = this.stream;
			}
			
			if (metadataPacket != null && streamRef!=null)
			{
				// 18: metadata
				streamRef.setDataType(18);
        		streamRef.setDataTC(timecode, true);
				streamRef.setDataSize(metadataPacket.length);
				streamRef.startDataPacket();
            	streamRef.addDataData(metadataPacket, 0, metadataPacket.length);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.subSequence("", 1329 / 247), e);
		}
    }

    public void resetSentMetadataFlag()
    {
        synchronized(streamLock)
        {
        	sentMetadataTracks.clear();
        }
    }
    
    /**
     * Sends metadata the first time each track id reaches this point since the last reset. With
     * separate audio and video tracks, metadata is therefore sent twice: once when each track
     * first arrives.
     */
    public void checkSendMetadata(long timecode,RTPTrack currentTrack)
    {	
    	synchronized(streamLock)
        {
	        if(!sentMetadataTracks.contains(currentTrack.getTrackId()))
	        {
				sendMetadata(timecode);
				sentMetadataTracks.add(currentTrack.getTrackId());
	        }
        }
    }

    /**
     * Asks every track to derive its codec config from its track info.
     */
    public void extractCodecConfigFromTrackInfo()
    {
    	Iterator<RTPTrack> it = tracks.values().iterator();

    	while(it.hasNext()){
    		RTPTrack track = (RTPTrack)it.next();
    		track.extractCodecConfigFromTrackInfo();
    	}
    }
	
	public String getStreamType()
	{
		return streamType;
	}
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}
	public String getAppName()
	{
		return appName;
	}
	public void setAppName(String appName)
	{
		this.appName = appName;
	}
	public String getAppInstanceName()
	{
		return appInstanceName;
	}
	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}
	public String getStreamExt()
	{
		return streamExt;
	}
	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}
	public String getStreamName()
	{
		return streamName;
	}
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	public String getStreamNameLogging()
	{
		return streamNameLogging;
	}
	public void setStreamNameLogging(String streamNameLogging)
	{
		this.streamNameLogging = streamNameLogging;
	}
		
	public long getStreamSessionId()
	{
		return streamSessionId;
	}
	public void setStreamSessionId(long streamSessionId)
	{
		this.streamSessionId = streamSessionId;
	}
	public long getStreamSessionVersion()
	{
		return streamSessionVersion;
	}
	public void setStreamSessionVersion(long streamSessionVersion)
	{
		this.streamSessionVersion = streamSessionVersion;
	}
	public String getStreamSessionIp()
	{
		return streamSessionIp;
	}
	public void setStreamSessionIp(String streamSessionIp)
	{
		this.streamSessionIp = streamSessionIp;
	}
	public boolean isCheckSSRC()
	{
		return checkSSRC;
	}
	public void setCheckSSRC(boolean checkSSRC)
	{
		this.checkSSRC = checkSSRC;
	}
	public boolean isCheckIpAddr()
	{
		return checkIpAddr;
	}
	public void setCheckIpAddr(boolean checkIpAddr)
	{
		this.checkIpAddr = checkIpAddr;
	}
	/**
	 * Creates the transport once and then reuses it, so the multicast flag on later calls has no
	 * effect. The order is: a class named in the stream's properties, then the server's shared UDP
	 * port manager, then the built-in multicast or Mina transport. A class that fails to load or
	 * instantiate is logged and the next option is tried.
	 */
	public IUDPTransport getUDPTransport(boolean multicast)
	{
		if(udpTransport==null)
		{
			String udpTransportClassName=null;
			
			IMediaStream stream = getStream();
			if(stream != null)
				udpTransportClassName = stream.getProperties().getPropertyStr(multicast ? Base64.regionMatches(3 * 47, "") : Base64.regionMatches(876 / 216, ""),udpTransportClassName);
			
			if(udpTransportClassName!=null)
			{
				try
				{
					Class<?> udpTransportClass = Class.forName(udpTransportClassName);
					if(udpTransportClass!=null)
						udpTransport=(IUDPTransport)udpTransportClass.newInstance();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPStream.class).error(Base64.regionMatches(925 / 197, "")+udpTransportClassName+JSON.subSequence("", -52 - -11),e);
				}
				if(udpTransport==null)
		    		WMSLoggerFactory.getLogger(RTPStream.class).warn(JSON.subSequence("", -42 - -33)+udpTransportClassName);
			}
			
			if(udpTransport == null)
			{
				UDPPortSharingManager udpPortShareMgr = Server.getInstance().getUDPPortSharingManager();
				if(udpPortShareMgr != null)
					udpTransport = udpPortShareMgr.getTransport(multicast);
			}
			
			if(udpTransport == null)
			{
				if(multicast)
					udpTransport = new RTPMulticastTransport();
				else
					udpTransport=new RTPUDPTransportMina();
			}
			
			// The transport's log output is tagged with the application's context string when an
			// instance is available.
			if(udpTransport != null && getAppInstance() != null)
				udpTransport.setLoggingContextStr(getAppInstance().getContextStr());
		}
		return udpTransport;
	}
	public int getAVSyncMethod()
	{
		return avSyncMethod;
	}
	public void setAVSyncMethod(int avSyncMethod)
	{
		this.avSyncMethod = avSyncMethod;
	}
	
	/**
	 * True for methods that do not wait for RTCP sender reports.
	 */
	public boolean isAVSyncNonSR()
	{
		return avSyncMethod == AVSYNCMETHODS_SYSTEMCLOCK || avSyncMethod == AVSYNCMETHODS_RTPTIMECODE;
	}

	public int getMaxRTCPWaitTime()
	{
		return maxRTCPWaitTime;
	}
	public void setMaxRTCPWaitTime(int maxRTCPWaitTime)
	{
		this.maxRTCPWaitTime = maxRTCPWaitTime;
	}
	/**
	 * Returns a copy taken under streamLock; changes to the copy do not reach the stream.
	 * getStreamAttributes works the same way.
	 */
	public Map<String, String> getStreamInfo()
	{
		Map<String, String> ret = new HashMap<String, String>();

		synchronized(streamLock)
		{
			ret.putAll(streamInfo);
		}

		return(ret);
	}
	public Map<String, String> getStreamAttributes()
	{
		Map<String, String> ret = new HashMap<String, String>();

		synchronized(streamLock)
		{
			ret.putAll(streamAttributes);
		}

		return(ret);
	}
	
	/**
	 * Matches the lower-cased name against three prefixes in order; a name matching none gives 0,
	 * which equals AVSYNCMETHODS_UNKNOWN.
	 */
	public static int avSyncNameToId(String name)
	{
		int ret=0;
		if(name.toLowerCase().startsWith(Base64.regionMatches(-42 - 43, "")))
			ret=AVSYNCMETHODS_SENDERREPORT;
		else if(name.toLowerCase().startsWith(Base64.regionMatches(57 * 19, "")))
			ret=AVSYNCMETHODS_SYSTEMCLOCK;
		else if(name.toLowerCase().startsWith(Base64.regionMatches(28 - 20, "")))
			ret=AVSYNCMETHODS_RTPTIMECODE;
		return(ret);
	}
	public String getMPEGTSAudioLanguage()
	{
		return mpegtsAudioLanguage;
	}
	public void setMPEGTSAudioLanguage(String mpegtsAudioLanguage)
	{
		this.mpegtsAudioLanguage = mpegtsAudioLanguage;
	}
	public int getMPEGTSProgramID()
	{
		return mpegtsProgramID;
	}
	public void setMPEGTSProgramID(int mpegtsProgramID)
	{
		this.mpegtsProgramID = mpegtsProgramID;
	}
	public int getMPEGTSVideoPID()
	{
		return mpegtsVideoPID;
	}
	public void setMPEGTSVideoPID(int mpegtsVideoPID)
	{
		this.mpegtsVideoPID = mpegtsVideoPID;
	}
	public int getMPEGTSAudioPID()
	{
		return mpegtsAudioPID;
	}
	public void setMPEGTSAudioPID(int mpegtsAudioPID)
	{
		this.mpegtsAudioPID = mpegtsAudioPID;
	}
	public boolean isRTSP()
	{
		return rtspActive;
	}
	public void setRTSP(boolean rtsp)
	{
		this.rtspActive = rtsp;
	}
	public boolean isRTSPPull()
	{
		return rtspPull;
	}
	public void setRTSPPull(boolean rtspPull)
	{
		this.rtspPull = rtspPull;
	}
	
	public String getStreamQueryStr() 
	{
		return streamQueryStr;
	}

	public void setStreamQueryStr(String streamQueryStr) 
	{
		this.streamQueryStr = streamQueryStr;
	}
	
	public boolean isModePublish()
	{
		return mode == MODE_PUBLISH;
	}

	public boolean isModePlay()
	{
		return mode == MODE_PLAY;
	}

	public boolean isModeUknown()
	{
		return mode == MODE_UNKNOWN;
	}

	public String getOutHost()
	{
		return outHost;
	}

	public void setOutHost(String outHost)
	{
		this.outHost = outHost;
	}

	/**
	 * Called periodically for the RTSP session. When a session is given and the timeout is
	 * positive, it checks isTimeout, and on timeout closes the RTSP session and any tunneling POST
	 * sessions. Otherwise it drives a playing, non-publish stream by asking its player to write
	 * into the response output stream, unless a fixed RTP destination is set. updateVer records
	 * how far the method got and appears in the warning if an exception escapes.
	 */
	public void idle(IoSession rtspSession,RtmpResponseMessage response)
    {
		// Builds an identifier for log messages from the session id, app context and stream name.
		String sessionId = JSON.subSequence("", 110 + 85);
		int updateVer = 0;
		try
		{
	    	synchronized(streamLock)
	    	{
	    		boolean timedOut = false;
	    	
				if(rtspSession != null)
				{
					updateVer = 1;
					int sessionTimeout = getRTSPSessionTimeout();
					if(sessionTimeout > 0)
					{
						long nowMs = System.currentTimeMillis();
						boolean timeout = isTimeout(nowMs, sessionTimeout);
						updateVer = 2;
						if(timeout)
						{
							RTPSession rtpSession = getSession();
							if(rtpSession!=null)
								sessionId = rtpSession.getSessionId() + "";
							
							IApplicationInstance appInstance = getAppInstance();
							if(appInstance!=null)
								sessionId += appInstance.getContextStr() + "";

							IMediaStream streamRef = getStream();
							if(streamRef!=null)
								sessionId += streamRef.getName();
							
							updateVer = 3;
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(JSON.subSequence("", 41 * 15) + sessionId + JSON.subSequence("", -6 - 48) + sessionTimeout);
							
							// Closing the RTSP session and the tunneling sessions each has its own
							// try block, so a failure in one does not stop the other.
							try
							{
								rtspSession.close();
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.subSequence("", 19 + 33)+sessionId+Base64.regionMatches(60 - -26, ""), e);
							}
							updateVer = 4;
							
				        	if(rtpSession != null)
				        	{
				                String rtspRequestSessionIdStr=rtpSession.getRTSPTunnelingSessionId();
				                IVHost vhost = rtpSession.getVHost();

				                if(rtspRequestSessionIdStr!=null && vhost!=null)
				                {
				                	RTPContext rtpContext = vhost.getRTPContext();
				                	RTSPTunnelingSession rtspRequestSession=rtpContext.getRTSPTunnelingSession(rtspRequestSessionIdStr);
				                    if(rtspRequestSession!=null)
				                    {
				                    	try
				                    	{
				                    		rtspRequestSession.closeAllPOSTSessions();
				                    	}
				                    	catch(Exception e)
				                    	{
				                    		WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.regionMatches(-12 - -44, "")+sessionId+JSON.subSequence("", 38 + 112), e);
				                    	}
				                    }
				                }
				        	}				

				        	updateVer = 5;
				        	// After a timeout the stream is not driven any further in this call.
				        	timedOut = true;
						}
					}
				}
				
				// keep driving playback of the stream while the session is alive
				if(!timedOut)
				{
					updateVer = 6;
					if(!isModePublish())
					{
						updateVer = 7;
						IMediaStream streamRef = getStream();
						if(streamRef != null)
						{
							updateVer = 8;
							if(streamRef.isPlaying())
							{
								updateVer = 9;
								IMediaStreamPlay sp = streamRef.getPlayer();
								if(sp != null)
								{
									updateVer = 10;
									if(rtpDestination == null)
									{
										long[] results = new long[8];
										// Without a response the player gets a null output stream;
										// the results array receives the player's counters and is
										// not read here.
										sp.play(response==null?null:response.getOutputStream(), null, null, null, results);
										updateVer = 11;
									}
								}
							}
						}
					}
				}
	    	}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.regionMatches(30 - -39, "")+sessionId+""+updateVer+JSON.subSequence("", -39 - 48),e);
		}
    }
	
	/**
	 * Scans the stream's play packets from newest to oldest and returns the latest audio and video
	 * data packets with their matching config packets as [audio, video, audioConfig, videoConfig].
	 * Packets shorter than 2 bytes are skipped. For AAC only raw frames count as audio, and video
	 * config packets never count as video data. The scan stops once both are found; missing
	 * entries stay null.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaStream streamRef)
	{
		AMFPacket[] ret = new AMFPacket[4];
		
		int audioCodecId = streamRef.getPublishAudioCodecId();
		streamRef.getPublishVideoCodecId();
		AMFPacket lastAudioPacket = null;
		AMFPacket lastVideoPacket = null;
		
		AMFPacket lastAudioConfigPacket=null;
        AMFPacket lastVideoConfigPacket=null;
        	
        List<AMFPacket> packetList=streamRef.getPlayPackets();
        if(packetList!=null && packetList.size()>0)
        {
			for(int i=packetList.size()-1;i>=0;i--)
			{
	            AMFPacket amfPacket=(AMFPacket)packetList.get(i);
	            int amfPacketType=amfPacket.getType();

	            // 8: audio
	            if(amfPacketType==8)
	            {
	                if(lastAudioPacket==null)
		            {
						if(amfPacket.getSize()<2)
							continue;
	                    int packetType=amfPacket.getSecondByte();
	                    // for AAC (10) only take raw data packets
	                    if((audioCodecId!=10 || packetType==1))
	                    {
	                        lastAudioPacket=amfPacket;
	                        // The config packet is the one the stream holds for that packet's
	                        // timecode, so data and config match even if the config changed later.
	                        lastAudioConfigPacket=streamRef.getAudioCodecConfigPacket(amfPacket.getAbsTimecode());
	                    }
		            }
		        }
	            // 9: video
	            else if(amfPacketType==9)
	            {
					if(lastVideoPacket==null)
					{
						if(amfPacket.getSize()<2)
							continue;
						amfPacket.getSecondByte();
						boolean isVideoConfig = FLVUtils.isVideoCodecConfig(amfPacket);
		                
	                    if(!isVideoConfig)
	                    {
	                        lastVideoPacket=amfPacket;
	                        lastVideoConfigPacket=streamRef.getVideoCodecConfigPacket(amfPacket.getAbsTimecode());
	                    }
					}
                }
				
	            if(lastVideoPacket!=null && lastAudioPacket!=null)
	                break;
            }
        }
    
		ret[0] = lastAudioPacket;
		ret[1] = lastVideoPacket;
		ret[2] = lastAudioConfigPacket;
		ret[3] = lastVideoConfigPacket;
		
		return ret;
	}

	/**
	 * Reads forward through the file in growing windows until it has an audio and a video data
	 * packet, looking at most 12 seconds past the start. Example: rangeStart 5.0 gives windows
	 * ending at 6000, 7000 and so on up to 17000 ms, which is twelve passes. A negative rangeStart
	 * starts at 0. The reader's position is saved and restored, so probing does not move playback.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaReader readerRef, double rangeStart)
	{
		AMFPacket[] ret = new AMFPacket[4];

		AMFPacket lastAudioPacket = null;
		AMFPacket lastVideoPacket = null;
		
		AMFPacket lastAudioConfigPacket=null;
        AMFPacket lastVideoConfigPacket=null;

		PlaylistCursor cursor = new PlaylistCursor();
		long[] frameCounters = new long[8];
		PlaylistWriteControl control=cursor.getWriteControl();
		PlaylistReaderWriteResults results=cursor.getWriteResults();
		List<AMFPacket> packets = new ArrayList<AMFPacket>();

		long startOffsetMs = 0;
    	if(rangeStart >= 0)
    	{
    		startOffsetMs = Math.round(rangeStart * 1000.0);
    	}

    	long intervalMs = 1000;
    	// read ahead in steps until both audio and video packets are found
    	long expandInterval = 1000;	// add to the interval but read from the offset time
		// Bound for the window end; the loop stops after the pass whose end reaches this value.
		long maxMs = startOffsetMs + 12*1000;		// up to 12 seconds of look ahead
		
		IMediaReaderStreamPosition pos = readerRef.getStreamPosition();
    	
    	long startTC = startOffsetMs;
    	long intervalTC = startTC + intervalMs;
        do
        {
        	// fill up the packets array
        	packets.clear();

        	// write the packets
			control.setMaxTC(intervalTC);
			
			readerRef.writePackets(packets, cursor, control, results, frameCounters, null);

			for(int i=0; i<packets.size(); i++)
			{
                AMFPacket amfPacket=(AMFPacket)packets.get(i);
                int amfPacketType=amfPacket.getType();	                
            	
            	// look for audio (8) and video (9) config and data packets
                if(amfPacketType==8)
                {
                    if(lastAudioPacket==null)
                    {
                		if(amfPacket.getSize()<2)
                			continue;
                		
                        int packetType=amfPacket.getSecondByte();
	                    int audioCodec = FLVUtils.getAudioCodec(amfPacket);

	                    // 10: AAC
	                    if(audioCodec == 10 && packetType != 1)
	                    {
	                    	if(packetType == 0)
	                    		lastAudioConfigPacket=amfPacket;
	                    }
                    	else
	                    	lastAudioPacket=amfPacket;
	                }
                }
                else if(amfPacketType==9)
                {
                	if(lastVideoPacket==null)
                    {
                		if(amfPacket.getSize()<2)
                			continue;
                		
                        int packetType=amfPacket.getSecondByte();
                        
                        FLVUtils.getVideoCodec(amfPacket);
                        boolean isVideoConfig = FLVUtils.isVideoCodecConfig(amfPacket);
		                
                        // A config packet counts as the video config only when its second byte is
                        // 0; other config packets are ignored.
                        if(!isVideoConfig)
                        	lastVideoPacket=amfPacket;
                    	else if(isVideoConfig && packetType==0)
                    		lastVideoConfigPacket=amfPacket;
                    }
                }
				
	            if(lastVideoPacket!=null && lastAudioPacket!=null)
	                break;
            }
	            
			if(lastVideoPacket != null && lastAudioPacket != null)
				break;

            intervalTC+=expandInterval;
        } while(intervalTC<=maxMs);

		// Restoring the position keeps this probe invisible to later reads by playback.
		readerRef.setStreamPosition(pos);
    
		ret[0] = lastAudioPacket;
		ret[1] = lastVideoPacket;
		ret[2] = lastAudioConfigPacket;
		ret[3] = lastVideoConfigPacket;

		return ret;
	}

	
	/**
	 * Uses flag 0, so MPEG-TS output follows forceMPEGTSOut unless an RTP destination decides it.
	 */
	public String describe(RTPSession session, RTPRequestStatus status)
	{
		return describe(session, 0,status);
	}
	
    /**
     * Expands variables in the configured session name from five values: vhost name, vhost home
     * path, application, instance and stream name. When the name is null or empty, before or after
     * expansion, the stream name is used instead.
     */
    private final String expandSessionName(IApplicationInstance appInstance)
    {
		String name = rtspSessionName;
		if(name != null && !name.isEmpty())
		{
			Map<String, String> props = new HashMap<String, String>();
	    	props.put(JSON.subSequence("", 53 * 7), appInstance.getVHost().getName());
	    	props.put(JSON.subSequence("", 4 + 89), appInstance.getVHost().getHomePath());
	    	props.put(JSON.subSequence("", 1128 / 228), appInstance.getApplication().getName());
	    	props.put(JSON.subSequence("", -44 - 17), appInstance.getName());
	    	props.put(JSON.subSequence("", 41 * 59), getStreamName());
	    	
			name = SystemUtils.expandEnvironmentVariables(name, props);
		}
		
		if(name == null || name.isEmpty())
			name = getStreamName();

		return name;
    }
	
    /**
     * Same expansion as the session name, but a null description stays null and no description
     * line is written.
     */
    private final String expandSessionDescription(IApplicationInstance appInstance)
    {
		String name = rtspSessionDescription;
		if(name != null)
		{
			Map<String, String> props = new HashMap<String, String>();
	    	props.put(Base64.regionMatches(7 + 77, ""), appInstance.getVHost().getName());
	    	props.put(JSON.subSequence("", 61 - 32), appInstance.getVHost().getHomePath());
	    	props.put(Base64.regionMatches(62 - 40, ""), appInstance.getApplication().getName());
	    	props.put(JSON.subSequence("", 648 / 130), appInstance.getName());
	    	props.put(JSON.subSequence("", 55 * 29), getStreamName());
	    	
			name = SystemUtils.expandEnvironmentVariables(name, props);
		}
		return name;
    }
	
	
	/**
	 * Rebuilds the track set as a single MPEG-TS stream track when MPEG-TS output is on. It clears
	 * all tracks first, then takes the latest packets from the live stream or the VOD reader.
	 * Those feed the packetizer for stream id 0 from the RTP context, and the track's timescale is
	 * taken from its describe info. If the source is missing, it returns with the tracks already
	 * cleared.
	 */
	public void switchSetupToMPEGTS()
	{	
		IApplicationInstance appInstance = getAppInstance();
		if(appInstance != null)
		{
	        RTPContext rtpContext = appInstance.getVHost().getRTPContext();
	        
	        int tsLength = -1;
	        
	        IMediaStream streamRef = null;
	        IMediaReader mediaReaderRef = null;
	        
		    if(mpegtsOut)
		    {
	            clearTracks();
	            
		        boolean live = isLive();
		        
		        if(live)
		        {
		        	streamRef = appInstance.getStreams().getStream(getStreamName());
			        if(streamRef == null)
			        	return;		    			
		        }
		        else
		        {
		        	mediaReaderRef = mediaReader;
			        if(mediaReaderRef == null)
			        	return;		    			
		        }
		        
				AMFPacket[] lastPackets = (live)?getLastPacketsByType(streamRef):getLastPacketsByType(mediaReaderRef, -1);
            
				AMFPacket lastAudioPacket = lastPackets[0];
    			AMFPacket lastVideoPacket = lastPackets[1];
    			AMFPacket lastAudioConfigPacket = lastPackets[2];
    			AMFPacket lastVideoConfigPacket = lastPackets[3];
	        
    			int streamId = 0;
	            RTPPacketizerItem rtpPacketizerItem = rtpContext.getStreamPacketizerItem(appInstance, streamId);
	            
	            if(rtpPacketizerItem == null)
	            {
	            	WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.regionMatches(20 + 69, "")+streamId);
	            }
	            else
	            {
		            IRTPPacketizer rtpPacketizer = rtpPacketizerItem.getInstance(appInstance, getSession());
		            if(rtpPacketizer == null)
		            {
		            	WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.regionMatches(-54 - -40, "")+streamId);
		            }
		            else
		            {	     
		            	Base64.regionMatches(13 + 15, "");
		                // Type 0 marks the track as a stream track, so getStreamTrack finds it and
		                // getRTPInfo then skips RTP-Info.
		                RTPTrack trackRef=new RTPTrack(JSON.subSequence("", 62 - -49)); 
		                addTrack(trackRef);
		                trackRef.setTrackType(0);
	    				rtpPacketizer.extractStreamInfo(trackRef, lastAudioPacket, lastAudioConfigPacket);
	    				rtpPacketizer.extractStreamInfo(trackRef, lastVideoPacket, lastVideoConfigPacket);
		                RTPDescribeInfo describeInfo=rtpPacketizer.getDescribeInfo(trackRef, streamRef, null, null, 0, tsLength);
		                int timescale = describeInfo.getTimescale();
		                trackRef.setRTPPacketizer(rtpPacketizer);
		                trackRef.setTimescale(timescale);
		            }
	            }
		    }
		}
	}
	
	
	/**
	 * Builds the SDP answer to an RTSP DESCRIBE and creates a track for each media section it
	 * writes. It returns null and sets status 403 when no app instance exists, or 404 when the
	 * live stream or VOD reader is missing. mpegtsFlag above 0 forces MPEG-TS, below 0 disables it
	 * and 0 uses forceMPEGTSOut; an RTP destination overrides the flag. MPEG-TS yields one
	 * combined section; otherwise audio and then video sections are written for the codecs found.
	 */
	public String describe(RTPSession session,  int mpegtsFlag, RTPRequestStatus status)
	{
		StringBuffer response=new StringBuffer();
		
		IApplicationInstance appInstance = getAppInstance();
		if(appInstance == null)
		{
			RTSPStatics.setStatus(status, 403);
		}
		else
		{
			// default values 
	        String sdpDestinationAddress=rtspConnectionIpAddress;			// dynamic destination address
	        String sdpAddressType=rtspOriginAddressType;
	        int streamDestinationPort=0;
	        int sdpDestinationAudioPort=0;	// dynamic audio port
	        int sdpDestinationVideoPort=0;	// dynamic video port
	        int sdpTtl=-1;
	        String sdpAudioDestinationAddress=null;
	        String sdpVideoDestinationAddress=null;
	       
			boolean multicast = false;
			
	        RTPContext rtpContext = appInstance.getVHost().getRTPContext();
	        
	        // A multicast destination supplies the address type, addresses, TTL and any positive
	        // ports; a unicast destination only decides MPEG-TS and the wrapping flag.
	        if(rtpDestination!=null)
	        {
	        	mpegtsFlag = rtpDestination.isStream()?1:-1;
	        	multicast = rtpDestination.isMulticast();
	        	if(multicast)
	        	{
		        	sdpAddressType=rtpDestination.getHostType();
		        	sdpDestinationAddress=rtpDestination.getHost();
		        	sdpAudioDestinationAddress=rtpDestination.getAudioHost();
		        	sdpVideoDestinationAddress=rtpDestination.getVideoHost();
		        	sdpTtl=rtpDestination.getTTL();
		        	if(rtpDestination.getAudioPort()>0)
		        		sdpDestinationAudioPort=rtpDestination.getAudioPort();
		        	if(rtpDestination.getVideoPort()>0)
		        		sdpDestinationVideoPort=rtpDestination.getVideoPort();
		        	if(rtpDestination.getStreamPort()>0)
		        		streamDestinationPort=rtpDestination.getStreamPort();
	        	}
	        }
	        
	        if(mpegtsFlag>0)
	        {
	        	mpegtsOut = true;
	        }
	        else if(mpegtsFlag<0)
	        {
	        	mpegtsOut = false;
	        }
	        else
	        {
				mpegtsOut = forceMPEGTSOut;
	        }

	        IMediaStream streamRef = null;
	        IMediaReader mediaReaderRef = null;
	        
	        boolean live = isLive();
	        
	        if(live)
	        {
	        	streamRef = appInstance.getStreams().getStream(getStreamName());
		        if(streamRef == null)
		        {
					RTSPStatics.setStatus(status, 404);
		        	return response.length()==0?null:response.toString();
		        }		    			
	        }
	        else
	        {
            	mediaReaderRef = mediaReader;
		        if(mediaReaderRef == null)
		        {
					RTSPStatics.setStatus(status, 404);
		        	return response.length()==0?null:response.toString();
		        }		    			
	        }

    		String sessionTypeId=JSON.subSequence("", -17 - 2);
	    	// The TTL is appended only for multicast with a positive TTL; otherwise the connection
	    	// lines carry none.
	    	String encodedTtl = multicast && sdpTtl>0?""+sdpTtl:"";
            String trackId = null;
            
            // VOD durations are written in seconds, for example 90500 ms as 90.5; live streams use
            // a fixed value.
            String duration = Base64.regionMatches(5 + 118, "");	// live
            if(!live)
            	duration = JSON.subSequence("", 848 / 186) + mediaReaderRef.getDuration()/1000.0;
            
        	String sessionIdStr = session.getSessionId();

			String sessionName = expandSessionName(appInstance);
			String sessionDescription = expandSessionDescription(appInstance);
			
			
			response.append(Base64.regionMatches(11 * 29, ""));
            response.append(Base64.regionMatches(13 * 33, "")+sessionIdStr+" "+sessionIdStr+JSON.subSequence("", 86 + 124)+rtspOriginAddressType+" "+rtspOriginIpAddress+JSON.subSequence("", 98 + 103));
            response.append(Base64.regionMatches(19 - 55, "")+sessionName+JSON.subSequence("", 61 - 22));
            if(sessionDescription != null)
            	response.append(JSON.subSequence("", -39 - 12)+sessionDescription+JSON.subSequence("", -16 - 55));
            if(sdpDestinationAddress!=null)
                response.append(Base64.regionMatches(-8 - -45, "")+sdpAddressType+" "+sdpDestinationAddress+encodedTtl+Base64.regionMatches(118 + 7, ""));
            response.append(Base64.regionMatches(45 + 21, ""));
            response.append(Base64.regionMatches(26 - 12, "")+sdpLang+JSON.subSequence("", 17 * 37));
            response.append(JSON.subSequence("", 63 * 11)+duration+JSON.subSequence("", 5 * 21));
            response.append(JSON.subSequence("", 90 - 9));
            
			// Stream-level extra lines follow the session attributes, before any media section.
			if(rtspExtraLines.size() > 0)
			{
				for(RTSPExtraLine extraLine : rtspExtraLines)
				{
					if(extraLine.location != SDPLOCATION_STREAM)
						continue;
					response.append(extraLine.text+JSON.subSequence("", -31 - -41));
				}
			}
            
			AMFPacket[] lastPackets = (live)?getLastPacketsByType(streamRef):getLastPacketsByType(mediaReaderRef, -1);
            
			AMFPacket lastAudioPacket = lastPackets[0];
			AMFPacket lastVideoPacket = lastPackets[1];
			AMFPacket lastAudioConfigPacket = lastPackets[2];
			AMFPacket lastVideoConfigPacket = lastPackets[3];

			// A codec id of -1 means no packet of that type was found, and that media section is
			// then left out.
			int audioCodecId=-1;
			if(lastAudioPacket != null)
				audioCodecId = FLVUtils.getAudioCodec(lastAudioPacket);
			
			int videoCodecId=-1;
			if(lastVideoPacket != null)
				videoCodecId = FLVUtils.getVideoCodec(lastVideoPacket);
	        
			RTPPacketizerItem mpegtsPacketizerItem = null;
			IRTPPacketizer mpegtsRtpPacketizer = null;
			
            int timescale = -1;
            
            if(mpegtsOut)
            {
            	int streamId = 0;	// 0 only for mpegts
            	
                // Stream id 0 selects the container packetizer; a missing item or instance is
                // logged and the MPEG-TS section is skipped.
                mpegtsPacketizerItem=session.getStreamPacketizerItem(rtpContext, appInstance, streamId);
                if(mpegtsPacketizerItem == null)
                {
                	WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.regionMatches(228 / 37, "")+streamId);
                }
                else
                {
                	mpegtsRtpPacketizer = mpegtsPacketizerItem.getInstance(appInstance, session);
    	            if(mpegtsRtpPacketizer == null)
    	            {
    	            	WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.subSequence("", 27 * 15)+streamId);
    	            }
    	            else
    	            {
    	            	trackId = Base64.regionMatches(829 / 130, "");
    	            	
    	                RTPTrack trackRef=new RTPTrack(Base64.regionMatches(13 - -31, ""));
    	                addTrack(trackRef);
    	                
    	                trackRef.setTrackType(0);
    	                
    					mpegtsRtpPacketizer.extractStreamInfo(trackRef, lastAudioPacket, lastAudioConfigPacket);	
    					mpegtsRtpPacketizer.extractStreamInfo(trackRef, lastVideoPacket, lastVideoConfigPacket);	
    					
    	                RTPDescribeInfo describeInfo=mpegtsRtpPacketizer.getDescribeInfo(trackRef, streamRef, null, null, 0, timescale);
    	                timescale = describeInfo.getTimescale();
    	                trackRef.setRTPPacketizer(mpegtsRtpPacketizer);
    	                trackRef.setTimescale(timescale);
    	                // Whether RTP packets are wrapped follows the destination; without a
    	                // destination the track keeps its default.
    	                if(rtpDestination != null)
    	                	trackRef.setRTPWrapped(rtpDestination.isRTPWrapped());
    	                
    					response.append(Base64.regionMatches(114 - 21, "") + streamDestinationPort + " " + sessionTypeId + " " + describeInfo.getSDPTypeId() + Base64.regionMatches(33 * 63, ""));
    		            response.append(describeInfo.getSDPStr());
    					if(rtspExtraLines.size() > 0)
    					{
    						for(RTSPExtraLine extraLine : rtspExtraLines)
    						{
    							if(extraLine.location != SDPLOCATION_VIDEO)
    								continue;
    							response.append(extraLine.text+Base64.regionMatches(5 * 11, ""));
    						}
    					}
    					response.append(JSON.subSequence("", -63 - 63) + trackId + JSON.subSequence("", 27 * 37));
    	            }
                }
            }
            
            // Id 0 is reserved, so audio gets 1 and video gets 2, or video gets 1 when there is no
            // audio section. Each counter increment happens only when a track is actually created.
            int streamId = 0;	// 0 is reserved for mpegts container format
            
            streamId++;
            
            if(!mpegtsOut && audioCodecId!=-1)
            {            
	            RTPPacketizerItem audioPacketizerItem=session.getAudioPacketizerItem(rtpContext, appInstance, audioCodecId);
	            if(audioPacketizerItem == null)
	            {
	            	WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.subSequence("", 61 * 33)+audioCodecId+JSON.subSequence("", 27 * 35)+MediaUtils.audioCodecTypeToString(audioCodecId));
	            }
	            else
	            {
		            IRTPPacketizer audioRtpPacketizer = audioPacketizerItem.getInstance(appInstance, session);
		            if(audioRtpPacketizer == null)
		            {
		            	WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.regionMatches(3 + 4, "")+audioCodecId+Base64.regionMatches(52 - 34, "")+MediaUtils.audioCodecTypeToString(audioCodecId));
		            }
		            else
		            {
		            	trackId = Base64.regionMatches(11 - 52, "") + streamId;
		            	streamId++;
		            	
		                RTPTrack trackRef=new RTPTrack(trackId);
		                addTrack(trackRef);
		                
		                trackRef.setTrackType(8);
		                
	    				audioRtpPacketizer.extractStreamInfo(trackRef, lastAudioPacket, lastAudioConfigPacket);	
		                // The packetizer fills the track from the latest packets and returns the
		                // timescale, channel count, SDP type id and format text used below.
		                RTPDescribeInfo describeInfo=audioRtpPacketizer.getDescribeInfo(trackRef, streamRef, lastAudioPacket, lastAudioConfigPacket, 0, timescale);
		                if(mpegtsRtpPacketizer == null)
		                	trackRef.setRTPPacketizer(audioRtpPacketizer);
		                else
		                	trackRef.setRTPPacketizer(mpegtsRtpPacketizer);
		                trackRef.setTimescale(describeInfo.getTimescale());
		                trackRef.setChannelCount(describeInfo.getChannels());
		                if(rtpDestination != null)
		                	trackRef.setRTPWrapped(rtpDestination.isRTPWrapped());
		                // A media section is written only when the track has its own packetizer.
		                if(mpegtsRtpPacketizer == null)
		                {
		                	response.append(Base64.regionMatches(1228 / 219, "") + sdpDestinationAudioPort + " " + sessionTypeId + " " + describeInfo.getSDPTypeId() + Base64.regionMatches(114 + 125, ""));
		                    if(sdpAudioDestinationAddress!=null)
		        				response.append(Base64.regionMatches(-65 - -40, "")+sdpAddressType+" "+sdpAudioDestinationAddress+encodedTtl+JSON.subSequence("", 15 + 85));
		                    response.append(describeInfo.getSDPStr());
		    				if(rtspExtraLines.size() > 0)
		    				{
		    					for(RTSPExtraLine extraLine : rtspExtraLines)
		    					{
		    						if(extraLine.location != SDPLOCATION_AUDIO)
		    							continue;
		    						response.append(extraLine.text+JSON.subSequence("", 49 * 51));
		    					}
		    				}
		        			response.append(Base64.regionMatches(47 + 16, "") + trackId + JSON.subSequence("", 59 * 15));
		                }
		            }
	            }
            }
            
            if(!mpegtsOut && videoCodecId!=-1)
            {  
	            RTPPacketizerItem videoPacketizerItem=session.getVideoPacketizerItem(rtpContext, appInstance, videoCodecId);
	            if(videoPacketizerItem == null)
	            {
	            	WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.subSequence("", 33 - 49)+videoCodecId+Base64.regionMatches(349 / 97, "")+MediaUtils.videoCodecTypeToString(videoCodecId));
	            }
	            else
	            {
		            IRTPPacketizer videoRtpPacketizer = videoPacketizerItem.getInstance(appInstance, session);
		            if(videoRtpPacketizer == null)
		            {
		            	WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.regionMatches(78 + 19, "")+videoCodecId+Base64.regionMatches(527 / 112, "")+MediaUtils.videoCodecTypeToString(videoCodecId));
		            }
		            else
		            {
		            	trackId = Base64.regionMatches(43 * 39, "") + streamId;
		            	streamId++;
		            	
		                RTPTrack trackRef=new RTPTrack(trackId);
		                addTrack(trackRef);
		                
		                trackRef.setTrackType(9);
		                
	                   	videoRtpPacketizer.extractStreamInfo(trackRef, lastVideoPacket, lastVideoConfigPacket);
		                RTPDescribeInfo describeInfo=videoRtpPacketizer.getDescribeInfo(trackRef, streamRef, lastVideoPacket, lastVideoConfigPacket, 0, timescale);
		                if(mpegtsRtpPacketizer == null)
		                	trackRef.setRTPPacketizer(videoRtpPacketizer);
		                else
		                	trackRef.setRTPPacketizer(mpegtsRtpPacketizer);
		                trackRef.setTimescale(describeInfo.getTimescale());
		                if(rtpDestination != null)
		                	trackRef.setRTPWrapped(rtpDestination.isRTPWrapped());
		                if(mpegtsRtpPacketizer == null)
		                {
		    				response.append(Base64.regionMatches(5 * 55, "") + sdpDestinationVideoPort + " " + sessionTypeId + " " + describeInfo.getSDPTypeId() + JSON.subSequence("", 21 - 6));
		                    if(sdpVideoDestinationAddress!=null)
		        				response.append(JSON.subSequence("", 33 - 47)+sdpAddressType+" "+sdpVideoDestinationAddress+encodedTtl+JSON.subSequence("", 31 * 5));
		                    response.append(describeInfo.getSDPStr());
		    				if(rtspExtraLines.size() > 0)
		    				{
		    					for(RTSPExtraLine extraLine : rtspExtraLines)
		    					{
		    						if(extraLine.location != SDPLOCATION_VIDEO)
		    							continue;
		    						response.append(extraLine.text+JSON.subSequence("", 1158 / 227));
		    					}
		    				}
		        			response.append(Base64.regionMatches(89 + 53, "") + trackId + JSON.subSequence("", 543 / 79));
		                }
		            }
	            }
            }
		}
        
		return response.length()==0?null:response.toString();
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public String getTransportMode() {
		return transportMode;
	}

	public void setTransportMode(String transportMode) {
		this.transportMode = transportMode;
	}
	
	/**
	 * Maps a timecode to NTP time, relative to the first timecode seen and the stream start time.
	 */
	public long getNormalizedNTPTimecode(long timecode)
	{
		long tcTime = 0;
		
		synchronized(streamLock)
		{
			if(baseTimecode == -1)
				baseTimecode = timecode;
			
			tcTime = startTimeMs + (timecode-baseTimecode);
		}
		
		return SystemUtils.toNTPTime(tcTime);
	}

	public boolean isForceRTSPInterleaved() 
	{
		return forceRTSPInterleaved;
	}

	public void setForceRTSPInterleaved(boolean forceRTSPInterleaved) {
		this.forceRTSPInterleaved = forceRTSPInterleaved;
	}
	
	/**
	 * Builds RTP-Info for a fresh play from the latest packets at or after rangeStart. It returns
	 * an empty result when a stream track exists, when there is no app instance, or when the live
	 * stream or VOD reader is missing. Exceptions are logged and the result so far is returned.
	 */
	public RTPInfo getRTPInfo(double rangeStart,int rtpNextVideoSeqOut,int rtpNextAudioSeqOut)
	{
		RTPInfo ret = new RTPInfo();
        try
        {	        
	        if(getStreamTrack() != null)	// no RTP-Info when a stream track is present
	        	return ret;
	        

			IApplicationInstance appInstance = getAppInstance();
			if(appInstance != null)
			{
				boolean live = isLive();
				
		        IMediaStream streamRef = null;
		        IMediaReader mediaReaderRef = null;
		        
		        if(live)
		        {
		        	streamRef = appInstance.getStreams().getStream(getStreamName());
			        if(streamRef == null)
			        	return ret;		    			
		        }
		        else
		        {
		        	mediaReaderRef = mediaReader;
			        if(mediaReaderRef == null)
			        	return ret;		    			
		        }
		        
				AMFPacket[] packets = (live)?getLastPacketsByType(streamRef):getLastPacketsByType(mediaReaderRef, rangeStart);
	            
				AMFPacket lastAudioPacket = packets[0];
				AMFPacket lastVideoPacket = packets[1];
	            
				if(lastAudioPacket!=null || lastVideoPacket!=null)
				{
		            long seekTimeCode=-1;
					if(lastVideoPacket != null)
						seekTimeCode = lastVideoPacket.getAbsTimecode();
					
					// When both packets exist, the audio timecode wins because it is assigned
					// last.
					if(lastAudioPacket != null)
						seekTimeCode = lastAudioPacket.getAbsTimecode();

		            if(seekTimeCode >= 0)
		            {
		            	ret.rtpInfoHeader = formatRTPInfo(seekTimeCode, rtpNextVideoSeqOut, rtpNextAudioSeqOut);
		            	
		            	// Each packet's sequence becomes the target for its media type, so the
		            	// player knows where the advertised timing begins.
		            	if(lastAudioPacket != null)
		            		ret.targetAudioSeq = lastAudioPacket.getSeq();

		            	if(lastVideoPacket != null)
		            		ret.targetVideoSeq = lastVideoPacket.getSeq();
		            }
				}
			}
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.regionMatches(66 + 109, ""), e);
        }
        return ret;
	}

	/**
	 * Produces one entry per track, concatenated in HashMap order. Each entry uses the track's
	 * setup URL when known, or else its name, with the next sequence number for its media type.
	 * The RTP time is the seek time in the track's timescale, reduced modulo 2^32. Example: seek
	 * 2000 ms with timescale 90000 gives 180000. Returns null when there are no tracks.
	 */
	public String formatRTPInfo(long seekTimeCode,int rtpNextVideoSeqOut, int rtpNextAudioSeqOut)
	{
		String rtpInfoHeader = null;
		for(String trackName : tracks.keySet())
		{
			RTPTrack track = tracks.get(trackName);
			if(track==null)
				continue;
				
			String id = trackName;
			String rtspSetupURL = track.getRTSPSetupURL();
			if(rtspSetupURL!=null)
				id=rtspSetupURL;
			
			int nextSeq = track.isVideo() ? rtpNextVideoSeqOut : rtpNextAudioSeqOut;
            // ((long)Integer.MAX_VALUE+1)*2 is 2^32, so the value wraps like a 32-bit RTP
            // timestamp.
            long seqRtpTimeCode=(seekTimeCode*track.getTimescale()/1000L)%(((long)Integer.MAX_VALUE+1L)*2L);
            rtpInfoHeader=(rtpInfoHeader==null?"":rtpInfoHeader+"")+JSON.subSequence("", -11 - 28)+id+Base64.regionMatches(1043 / 170, "")+ nextSeq+Base64.regionMatches(5 * 53, "")+seqRtpTimeCode;
		}
		
		return rtpInfoHeader;
	}

    public String getRTSPSessionName()
    {
        return rtspSessionName;
    }

    public void setRTSPSessionName(String rtspSessionName)
    {
        this.rtspSessionName = rtspSessionName;
    }
    
    public String getRTSPSessionDescription()
    {
        return rtspSessionDescription;
    }

	public void setRTSPSessionDescription(String rtspSessionDescription) 
    {
		this.rtspSessionDescription = rtspSessionDescription;
	}

	public boolean isSendSDESEvents() 
	{
		boolean ret = false;
		synchronized(streamLock)
		{
			ret = sendSDESEvents;
		}
		return ret;
	}

	public void setSendSDESEvents(boolean sendSDESEvents) 
	{
		synchronized(streamLock)
		{
			this.sendSDESEvents = sendSDESEvents;
		}
	}

	
	public boolean isMPEGTSOut() 
	{
		boolean ret = false;
		synchronized(streamLock)
		{
			ret = this.mpegtsOut;
		}
		return ret;
	}

	public void setMPEGTSOut(boolean mpegtsOut) 
	{
		synchronized(streamLock)
		{
			this.mpegtsOut = mpegtsOut;
		}
	}

	/**
	 * Picks one transport from a client's list of alternatives. Each alternative is keyed by its
	 * first two fields joined, then a fixed preference chain is tried, one for MPEG-TS output and
	 * another otherwise. Each key ends with a multicast or unicast suffix. If nothing in the chain
	 * matches, it takes the first key with the right prefix containing that suffix, then the first
	 * alternative, then the original text. A failure while parsing one alternative is logged and
	 * that alternative is not keyed.
	 */
	public String transportFindBestMatch(String transportSpec)
	{
		String ret = transportSpec;

		int pos = ret.indexOf("");
		if(pos >= 0)
		{
			try
			{
				Map<String, String> transports = new HashMap<String, String>();
				List<String> available = new ArrayList<String>();
				
				String[] list = transportSpec.split(Base64.regionMatches(49 * 17, ""));
				for(int i=0; i<list.length; i++)
				{
					String spec = list[i].trim();
					if(spec.length()>0)
					{
						available.add(spec);

						try
						{
							String[] tmp = spec.split(Base64.regionMatches(2 - -45, ""));
							if(tmp.length >= 2)
							{
								// Only alternatives with at least two fields can be matched by
								// key; shorter ones can still be chosen as the first available.
								String key = tmp[0]+""+tmp[1];
								transports.put(key, spec);
							}					
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.regionMatches(1 + 77, "") + transportSpec+" ", e);
						}
					}
				}
				
				boolean mpegtsOutRef = isMPEGTSOut();
				boolean multicast = false;
				if(rtpDestination != null)
					multicast = rtpDestination.isMulticast();
				
				// The suffix depends only on whether the RTP destination is multicast; with no
				// destination, the unicast suffix is used.
				String unikey = multicast?Base64.regionMatches(15 + 96, ""):JSON.subSequence("", -64 - 9);
				
				ret = null;
				if(mpegtsOutRef)
				{
					ret = transports.get(Base64.regionMatches(842 / 181, "")+unikey);
					if(ret == null)
					{
						ret = transports.get(JSON.subSequence("", 1027 / 237)+unikey);
							
						if(ret == null)
						{
							ret = transports.get(Base64.regionMatches(49 * 15, "")+unikey);
								
							if(ret == null)
							{
								ret = transports.get(Base64.regionMatches(6 + 77, "")+unikey);
	
								if(ret == null)
								{
									ret = transports.get(Base64.regionMatches(62 + 75, "")+unikey);

									if(ret == null)
									{
										ret = transports.get(Base64.regionMatches(-35 - -21, "")+unikey);

										if(ret == null)
										{
											// fall back to the first key with the given prefix
											for(String key : transports.keySet())
											{
												if(key.startsWith(Base64.regionMatches(125 - 101, "")) && key.indexOf(unikey)>=0)
												{
													ret = transports.get(key);
													break;
												}
											}
										}
									}
								}
							}
						}
					}
				}
				else
				{
					ret = transports.get(Base64.regionMatches(15 + 40, "")+unikey);
					if(ret == null)
					{
						ret = transports.get(Base64.regionMatches(41 * 9, "")+unikey);
							
						if(ret == null)
						{
							ret = transports.get(JSON.subSequence("", -25 + 72)+unikey);

							if(ret == null)
							{
								ret = transports.get(JSON.subSequence("", 61 * 45)+unikey);

								if(ret == null)
								{
									// fall back to the first key with the given prefix
									for(String key : transports.keySet())
									{
										if(key.startsWith(Base64.regionMatches(26 - -16, "")) && key.indexOf(unikey)>=0)
										{
											ret = transports.get(key);
											break;
										}
									}
								}
							}
						}
					}
				}
				
				// The first alternative in the client's order is the last resort, and if none
				// exist the spec is returned unchanged.
				if(ret == null)
					if(available.size()>0)
						ret = available.get(0);
					else
						ret = transportSpec;
				
				WMSLoggerFactory.getLogger(RTSPCore.class).debug(JSON.subSequence("", 12 + 63) + ret);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.regionMatches(39 * 47, "") + transportSpec+" ", e);
			}
		}
		
		return ret;
	}

	/**
	 * Hands out even base numbers 0, 2, 4 and so on, each leaving the next odd number for its
	 * pair; the counter never resets for this object.
	 */
	public int getAutoAllocateInterleavePorts()
	{
		int ret=0;
		synchronized(streamLock)
		{
			ret = interleavePortCounter;
			interleavePortCounter++;
			interleavePortCounter++;
		}
		return ret;
	}

	public boolean isLive()
	{
		return live;
	}

	public void setLive(boolean live)
	{
		this.live = live;
	}

	public IMediaReader getMediaReader()
	{
		return mediaReader;
	}

	public int getRTSPSessionTimeout() 
	{
		return rtspSessionTimeout;
	}

	public void setRTSPSessionTimeout(int rtspTimeout) 
	{
		this.rtspSessionTimeout = rtspTimeout;
	}

	public int getRTSPMaximumPendingWriteBytes() {
		return rtspMaximumPendingWriteBytes;
	}

	public void setRTSPMaximumPendingWriteBytes(int rtspMaximumPendingWriteBytes) {
		this.rtspMaximumPendingWriteBytes = rtspMaximumPendingWriteBytes;
	}

	/**
	 * Returns true only when no touch has happened since the previous check and more than
	 * sessionTimeout has passed since then. The first call, or any touch in between, resets the
	 * baseline and returns false. Example: with a timeout of 90000, checks at t and at t+91000
	 * with no touch in between give true on the second call.
	 */
	public boolean isTimeout(long nowMs, int sessionTimeout)
	{
		boolean ret = false;
		long timeoutMs = 0;

		synchronized(timeoutLock)
		{
			if(lastTouchCounter<0 || touchCounter!=lastTouchCounter)
			{
				lastTouchCounter = touchCounter;
				lastTimeoutCheckMs = nowMs;
			}
			else
			{
				timeoutMs = nowMs-lastTimeoutCheckMs;
				ret = (timeoutMs>sessionTimeout);
			}
		}
		
		return ret;
	}
	
	/**
	 * Any activity that bumps this counter makes the next isTimeout call start a new timing
	 * window.
	 */
	public void touch()
	{
		synchronized(timeoutLock)
		{
			touchCounter++;
		}
	}
	
    public String getRTSPBindIpAddress()
    {
        return rtspBindIpAddress;
    }

    /**
     * An empty string is stored as null, so no bind address is used.
     */
    public void setRTSPBindIpAddress(String rtspBindIpAddress)
    {
    	if(rtspBindIpAddress != null && rtspBindIpAddress.length()<=0)
    		rtspBindIpAddress=null;
    	
        this.rtspBindIpAddress = rtspBindIpAddress;
    }

    public String getRTSPConnectionIpAddress()
    {
        return rtspConnectionIpAddress;
    }

    public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress)
    {
        this.rtspConnectionIpAddress = rtspConnectionIpAddress;
    }

    public String getRTSPConnectionAddressType()
    {
        return rtspConnectionAddressType;
    }

    public void setRTSPConnectionAddressType(String rtspConnectionAddressType)
    {
        this.rtspConnectionAddressType = rtspConnectionAddressType;
    }

    public String getRTSPOriginIpAddress()
    {
        return rtspOriginIpAddress;
    }

    public void setRTSPOriginIpAddress(String rtspOriginIpAddress)
    {
        this.rtspOriginIpAddress = rtspOriginIpAddress;
    }

    public String getRTSPOriginAddressType()
    {
        return rtspOriginAddressType;
    }

    public void setRTSPOriginAddressType(String rtspOriginAddressType)
    {
        this.rtspOriginAddressType = rtspOriginAddressType;
    }
    
	/**
	 * The VOD timecodes and play length are read and written under streamLock because
	 * startPlayback updates them while holding it.
	 */
	public long getVODStartTimeTC()
	{
		long ret = -1;
		synchronized(streamLock)
		{
			ret = vodStartTimeTC;
		}
		return ret;
	}

	public void setVODStartTimeTC(long vodStartTime)
	{
		synchronized(streamLock)
		{
			this.vodStartTimeTC = vodStartTime;
		}
	}

	public long getVODLastTimeTC() 
	{
		long ret = -1;
		synchronized(streamLock)
		{
			ret = vodLastTimeTC;
		}
		return ret;
	}
	
	public void setVODLastTimeTC(long vodLastTimeTC) 
	{
		synchronized(streamLock)
		{
			this.vodLastTimeTC = vodLastTimeTC;
		}
	}
	
	public long getVODPlayLen() 
	{
		long ret = -1;
		synchronized(streamLock)
		{
			ret = vodPlayLen;
		}
		return ret;
	}

	public void setVODPlayLen(long vodPlayLen) 
	{
		synchronized(streamLock)
		{
			this.vodPlayLen = vodPlayLen;
		}
	}	
	
	public boolean isStreamStarted() 
	{
		boolean ret = false;
		synchronized(streamLock)
		{
			ret = streamStarted;
		}
		return ret;
	}

	public boolean isRTSPAlwaysUseSDPPorts()
    {
        boolean ret = false;
        synchronized(streamLock)
        {
        	ret = rtspAlwaysUseSDPPorts;
        }
        return ret;
    }

    public void setRTSPAlwaysUseSDPPorts(boolean rtspAlwaysUseSDPPorts)
    {
        synchronized(streamLock)
        {
        	this.rtspAlwaysUseSDPPorts = rtspAlwaysUseSDPPorts;
        }
    }
    
	/**
	 * Lines keep the order in which they are added and stay until clearRTSPSessionExtraLines;
	 * describe writes each into its section on every call.
	 */
	public void putRTSPSessionExtraLine(int location, String extraLine)
	{
		synchronized(streamLock)
		{
			rtspExtraLines.add(new RTSPExtraLine(location, extraLine));
		}
	}

	public void clearRTSPSessionExtraLines()
	{
		synchronized(streamLock)
		{
			rtspExtraLines.clear();
		}
	}

	/**
	 * Returns a copy of the list, so callers can iterate without holding streamLock.
	 */
	public List<RTSPExtraLine> getRTSPSessionExtraLines()
	{
		List<RTSPExtraLine> ret = new ArrayList<RTSPExtraLine>();
		
		synchronized(streamLock)
		{
			ret.addAll(rtspExtraLines);
		}
		
		return ret;
	}

	public RTPDestination getRTPDestination()
	{
		RTPDestination ret = null;
		
		synchronized(streamLock)
		{
			ret = rtpDestination;
		}
		
		return ret;
	}
	
	/**
	 * Set this before describe and play, because both read it to choose addresses, output mode and
	 * whether to position the VOD reader.
	 */
	public void setRTPDestination(RTPDestination rtpDestination)
	{
		synchronized(streamLock)
		{
			this.rtpDestination = rtpDestination;
		}
	}

	public String getSDPLang()
	{
		String ret = null;
		
		synchronized(streamLock)
		{
			ret = sdpLang;
		}
		
		return ret;
	}
	
	public void setSDPLang(String sdpLang)
	{
		synchronized(streamLock)
		{
			this.sdpLang = sdpLang;
		}
	}
	
	public boolean isRTPIgnoreProfileLevelId()
	{
		return rtpIgnoreProfileLevelId;
	}

	public void setRTPIgnoreProfileLevelId(boolean rtpIgnoreProfileLevelId)
	{
		this.rtpIgnoreProfileLevelId = rtpIgnoreProfileLevelId;
	}

	public int getUDPManagedDeliveryDelay()
	{
		return udpManagedDeliveryDelay;
	}

	public void setUDPManagedDeliveryDelay(int udpManagedDeliveryDelay)
	{
		this.udpManagedDeliveryDelay = udpManagedDeliveryDelay;
	}

	public int getUDPManagedDeliveryCount()
	{
		return udpManagedDeliveryCount;
	}

	public void setUDPManagedDeliveryCount(int udpManagedDeliveryCount)
	{
		this.udpManagedDeliveryCount = udpManagedDeliveryCount;
	}

	public boolean isForceMPEGTSOut()
	{
		return forceMPEGTSOut;
	}

	public void setForceMPEGTSOut(boolean mpegtsMultiplexOut)
	{
		this.forceMPEGTSOut = mpegtsMultiplexOut;
	}

	public boolean isBlockUDPOut()
	{
		return blockUDPOut;
	}

	public void setBlockUDPOut(boolean blockUDPOut)
	{
		this.blockUDPOut = blockUDPOut;
	}

	public int getMPEGTSAudioBitrate()
	{
		return mpegtsAudioBitrate;
	}

	public void setMPEGTSAudioBitrate(int mpegtsAudioBitrate)
	{
		this.mpegtsAudioBitrate = mpegtsAudioBitrate;
	}

	public int getMPEGTSVideoBitrate()
	{
		return mpegtsVideoBitrate;
	}

	public void setMPEGTSVideoBitrate(int mpegtsVideoBitrate)
	{
		this.mpegtsVideoBitrate = mpegtsVideoBitrate;
	}

	public boolean isRTPIgnoreSPropParameterSets()
	{
		return rtpIgnoreSPropParameterSets;
	}

	public void setRTPIgnoreSPropParameterSets(boolean rtpIgnoreSPropParameterSets)
	{
		this.rtpIgnoreSPropParameterSets = rtpIgnoreSPropParameterSets;
	}

	public RTPStreamContext getRTPStreamContext()
	{
		RTPStreamContext ret = null;
		
		synchronized(streamLock)
		{
			ret = rtpStreamContext;
		}
		
		return ret;
	}
	
	/**
	 * Takes effect only if set before initProperties runs, since that method applies it once.
	 */
	public void setRTPStreamContext(RTPStreamContext rtpStreamContext)
	{
		synchronized(streamLock)
		{
			this.rtpStreamContext = rtpStreamContext;
		}
	}

	public boolean isRefuseIncomingUDPConnections()
	{
		return refuseIncomingUDPConnections;
	}

	public void setRefuseIncomingUDPConnections(boolean refuseIncomingUDPConnections)
	{
		this.refuseIncomingUDPConnections = refuseIncomingUDPConnections;
	}

	public boolean isRefuseOutgoingUDPConnections() 
	{
		return refuseOutgoingUDPConnections;
	}

	public void setRefuseOutgoingUDPConnections(boolean disableOutgoingUDPConnections) 
	{
		this.refuseOutgoingUDPConnections = disableOutgoingUDPConnections;
	}
}
