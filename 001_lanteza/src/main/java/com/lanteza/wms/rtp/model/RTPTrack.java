/*
 * Represents one media track of an RTP session and drives its life cycle: it holds the track's SDP
 * attributes and codec parameter sets, binds UDP ports or interleaved channels, and moves packets
 * in both directions. Inbound packets arrive through the two inner handlers, which feed the
 * depacketizer under the owning RTPStream's lock. Outbound packets go through sendRTPMessage and
 * sendRCTPMessage, either framed onto an RTSP output stream or sent as UDP datagrams. The expected
 * order is announce (choose depacketizer), setup (parse transport, create depacketizer, pick
 * ports), then play or record (bind), and finally shutdown (unbind and stop depacketizer). Most
 * accessors synchronize on the stream's lock, so a stream must be attached before they are called.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPTrack
{
	// common
	public static final String STREAMINFO_SAMPLETYPE = "sample-type";
	public static final String STREAMINFO_TIMESCALE = "timescale";
	public static final String STREAMINFO_CHANNELCOUNT = "channel-count";
	
	// video
	public static final String STREAMINFO_PARAMETERSETS = "sprop-parameter-sets";
	public static final String STREAMINFO_PARAMETERSETS_VPS = "sprop-vps";
	public static final String STREAMINFO_PARAMETERSETS_SPS = "sprop-sps";
	public static final String STREAMINFO_PARAMETERSETS_PPS = "sprop-pps";
	public static final String STREAMINFO_CLIPRECT = "cliprect";
	public static final String STREAMINFO_CONFIG = "config";
	public static final String STREAMINFO_CONFIGURATION = "configuration";
	public static final String STREAMINFO_PROFILELEVELID = "profile-level-id";

	// audio
	public static final String STREAMINFO_SESSIONCONNECTIONDATA = "connectiondata";
	public static final String STREAMINFO_AUXILIARYDATASIZELENGTH = "auxiliarydatasizelength";
	public static final String STREAMINFO_CONSTANTSIZE = "constantsize";
	public static final String STREAMINFO_CONSTANTDURATION = "constantduration";
	public static final String STREAMINFO_MAXDISPLACEMENT = "maxdisplacement";
	public static final String STREAMINFO_DEINTERLEAVEBUFFERSIZE = "de-interleavebuffersize";

	// au header info
	public static final String STREAMINFO_SIZELENGTH = "sizelength";
	public static final String STREAMINFO_INDEXLENGTH = "indexlength";
	public static final String STREAMINFO_INDEXDELTALENGTH = "indexdeltalength";
	public static final String STREAMINFO_CTSDELTALENGTH = "ctsdeltalength";
	public static final String STREAMINFO_DTSDELTALENGTH = "dtsdeltalength";
	public static final String STREAMINFO_RANDOMACCESSINDICATION = "randomaccessindication";
	public static final String STREAMINFO_STREAMSTATEINDICATION = "streamstateindication";
	
	/**
	 * Default number of audio samples per frame, used to initialize samplesPerFrame.
	 */
	public static final int SAMPLES_PERFRAME = 1024;

	public static final int RTPMAPTYPE_MP3 = 14;
	public static final int RTPMAPTYPE_H264 = 96;
	public static final int RTPMAPTYPE_AAC = 97;

	private String trackId = Base64.regionMatches(70 + 48, "");
	private RTPStream stream = null;
	private Map<String, String> trackInfoMap = new HashMap<String, String>();
	/**
	 * Track kind: 0 is the stream-level track, 8 audio and 9 video, as tested by isStreamTrack,
	 * isAudio and isVideo.
	 */
	private int trackType = 0;
	/**
	 * Frame and display sizes stay 0 until set or lazily parsed from codecConfig by the size
	 * getters.
	 */
	private int frameWidth = 0;
	private int frameHeight = 0;
	private int displayWidth = 0;
	private int displayHeight = 0;
	/**
	 * Both handlers are created once per track and reused across binds and interleave
	 * registrations.
	 */
	private HandleRTPMessage rtpMessageHandler = new HandleRTPMessage(this);
	private HandleRTCPMessage rtcpMessageHandler = new HandleRTCPMessage(this);
	/**
	 * Created in setup only in publish mode; it receives every inbound RTP and RTCP packet for
	 * this track.
	 */
	private IRTPDePacketizer dePacketizer = null;
	/**
	 * Chosen in announce when not set earlier; setup looks the depacketizer up in the context by
	 * this name.
	 */
	private String dePacketizerName = null;
	private int timescale = 0;
	private int channelCount = 1;
	private String sampleType = "";
	private String announceData = "";
	private boolean interleaved = false;
	private boolean autoAllocatedInterleave = false;
	private byte[] codecConfig = null;  // Video: avcC or hvcC record, Audio: codec specific config
	private byte[] vps = null; 
	private byte[] sps = null; 
	/**
	 * All SPS units found in the track info, in order; sps holds the last one for H.264 and the
	 * first one for H.265.
	 */
	private List<byte[]> spsMulti = null; 
	private List<byte[]> ppsList = null; 
	private int samplesPerFrame = SAMPLES_PERFRAME;
	/**
	 * Decided in setup for RTSP publishing: true only for a multicast bind host that is not
	 * interleaved.
	 */
	private boolean waitForFirstEnd = true;
	/**
	 * When null, getHost and getOutHost fall back to the stream's hosts.
	 */
	private String hostOverride = null;
	private String outHostOverride = null;
	/**
	 * Drawn from the shared generator in the constructor; sent in the transport reply as 8 hex
	 * digits in play mode.
	 */
	private long ssrc = 0;
	private int maxPacketSize = 1438;
	private int rtpMapType = -1;
	private int mMapType = -1;
	private int bitrate = -1;
	/**
	 * While true, the next send failure is logged; it is cleared after one log and set again by
	 * bind, so each bind logs at most one failure per channel.
	 */
	private boolean rtpSendErrorLogged = true;
	private boolean rtcpSendErrorLogged = true;
	private RTPPort rtpPort = null;
	private RTPPort rtcpPort = null;
	/**
	 * For UDP these are the remote ports; when interleaved they hold the RTSP channel numbers
	 * instead.
	 */
	private int rtpOutPort = -1;
	private int rtcpOutPort = -1;
	/**
	 * Local ports; -1 means none allocated, and setup sets them to 0 to force a fresh pair from
	 * addPorts.
	 */
	private int rtpInPort = -1;
	private int rtcpInPort = -1;
	private int rtpTTL = 63;
	private int rtcpTTL = 63;
	private int rtpAddressCount = 1;
	private int rtcpAddressCount = 1;
	private boolean rtcpEnabled = true;
	private boolean rtpWrapped = true;
	/**
	 * Set in setup when the stream already has a matching RTP destination; bind then opens no
	 * ports.
	 */
	private boolean destinationSet = false;
	private String rtspSetupUrl = null;
	/**
	 * Built lazily on first send and then reused, so a later port change does not alter it.
	 */
	private InetSocketAddress rtpOutAddress = null;
	private InetSocketAddress rtcpOutAddress = null;

	private IRTPPacketizer rtpPacketizer = null;

	/**
	 * Makes the profile-level-id validation in getProfileLevelIdBytes warn only once per track.
	 */
	private boolean profileLevelIdChecked = true;

	private long rtpInfoSeq = -1;
	private long rtpInfoNtpTime = -1;
	

	/**
	 * Receives inbound RTP packets from a UDP port or an interleaved channel and hands them to the
	 * depacketizer.
	 */
	class HandleRTPMessage implements IRTPMessageHandler {
		private RTPTrack track = null;
		public HandleRTPMessage(RTPTrack track) {
			this.track = track;
		}
		@Override
		public void handleMessage(SocketAddress remoteAddress, byte[] data, int offset, int length) {
			RTPStream stream = track.getRTPStream();
			Object streamLock = stream.getStreamLock();
			// Depacketizing and touching the stream happen under the stream lock so they do not
			// race setup or shutdown, which replace dePacketizer under the same lock.
			synchronized(streamLock) {
				stream.touch();
				
				if (dePacketizer != null)
					dePacketizer.handleRTPPacket(remoteAddress, track, data, offset, length);
			}
			
			// Counters are updated outside the lock; both session and media-stream totals count
			// one message of this length.
			stream.getSession().getIOPerformanceCounter().incrementMessagesIn(length, 1);

			IMediaStream mediaStream = stream.getStream();
			if (mediaStream != null) {
				mediaStream.getMediaIOPerformance().incrementMessagesIn(length, 1);

				// The cast requires the published stream to be a MediaStream; queued direct
				// messages are flushed under the lock right after the packet is consumed.
				if (((MediaStream)mediaStream).isSendDirectMessages())
				{
					synchronized(streamLock) {
						((MediaStream)mediaStream).processSendDirectMessages();
					}
				}
				
			}
			
		}

	}

	/**
	 * Same flow as HandleRTPMessage but routes packets to the depacketizer's RTCP entry point.
	 */
	class HandleRTCPMessage implements IRTPMessageHandler {
		RTPTrack track = null;
		public HandleRTCPMessage(RTPTrack track) {
			this.track = track;
		}
		@Override
		public void handleMessage(SocketAddress remoteAddress, byte[] data,
				int offset, int length) {
			RTPStream stream = track.getRTPStream();
			Object streamLock = stream.getStreamLock();
			synchronized(streamLock) {
				stream.touch();
				
				if (dePacketizer != null)
					dePacketizer.handleRTCPPacket(remoteAddress,track, data, offset, length);
			}
			
			stream.getSession().getIOPerformanceCounter().incrementMessagesIn(length, 1);

			IMediaStream mediaStream = stream.getStream();
			if (mediaStream != null) {
				mediaStream.getMediaIOPerformance().incrementMessagesIn(length, 1);

				if (((MediaStream)mediaStream).isSendDirectMessages())
				{
					synchronized(streamLock) {
						((MediaStream)mediaStream).processSendDirectMessages();
					}
				}
			}
		}
	}

	/**
	 * Each new track takes the next SSRC from the process-wide generator, so tracks start with
	 * distinct SSRCs until setSSRC changes one.
	 */
	public RTPTrack(String id) {
		this.trackId = id;
		ssrc = RTPSSRCGeneratorSingleton.getInstance().getNextSSRC();
	}

	public String getTrackId() {
		return trackId;
	}

	public void setTrackId(String id) {
		trackId = id;
	}

	public RTPStream getStream() {
		return stream;
	}

	public void setStream(RTPStream stream) {
		this.stream = stream;
	}

	/**
	 * Returns the track-level override when set, otherwise the stream's out host.
	 */
	public String getOutHost() {
		if (outHostOverride == null)
			return stream.getOutHost();
		return outHostOverride;
	}
	
	public void setOutHost(String host) {
		outHostOverride = host;		
	}	
	
	public String getHost() {
		if (hostOverride == null)
			return stream.getHost();
		return hostOverride;
	}
	
	public void setHost(String host) {
		hostOverride = host;		
	}	
	
	/**
	 * The stream must already be set, because the lock comes from it; the same holds for the other
	 * locked accessors.
	 */
	public boolean isStreamTrack() {
		synchronized (stream.getStreamLock()) {
			return trackType == 0;
		}
	}
	
	public boolean isAudio() {
		synchronized (stream.getStreamLock()) {
			return trackType == 8;
		}
	}

	public boolean isVideo() {
		synchronized (stream.getStreamLock()) {
			return trackType == 9;
		}
	}

	public int getTrackType() {
		synchronized (stream.getStreamLock()) {
			return trackType;
		}
	}
	public void setTrackType(int type) {
		synchronized (stream.getStreamLock()) {
			trackType = type;
		}
	}

	/**
	 * Copies the keys under the lock so callers can iterate the result without holding it.
	 */
	public List<String> getTrackInfoKeys() {
		List<String> list = new ArrayList<String>();
		synchronized (stream.getStreamLock()) {
			list.addAll(trackInfoMap.keySet());
		}
		return list;
	}

	public void addTrackInfo(String name, String value) {
		synchronized (stream.getStreamLock()) {
			trackInfoMap.put(name, value);
		}
	}

	public String getTrackInfo(String name) {
		String value = null;
		synchronized (stream.getStreamLock()) {
			value = trackInfoMap.get(name);
		}
		return value;
	}
	
	/**
	 * Returns -1 when no media stream is attached yet.
	 */
	public int getVideoCodecId() {
		int videoCodecId = -1;
		IMediaStream mediaStream = stream.getStream();
		if (mediaStream != null)
			videoCodecId = mediaStream.getPublishVideoCodecId();
		return videoCodecId;
	}

	public int getAudioCodecId() {
		int audioCodecId = -1;
		IMediaStream mediaStream = stream.getStream();
		if (mediaStream != null)
			audioCodecId = mediaStream.getPublishAudioCodecId();
		return audioCodecId;
	}


	/**
	 * Parses width and height from the stored avcC or hvcC record using the published video codec
	 * id; leaves the sizes untouched for audio, for a missing record or when parsing fails.
	 */
	private final void updateFrameSizeFromCodecConfig() {
		// Frame sizes are extracted from the codec config bytes only when they are requested.
		if (!isVideo() || codecConfig == null)
			return;
		
		ICodecConfigInfoVideo info = CodecConfigInfoUtils.parseCodecConfigInfoVideo(getVideoCodecId(), codecConfig);
		
		if(info != null) {
			// The caller already holds this lock; Java monitors are reentrant, so taking it again
			// here does not block.
			synchronized(stream.getStreamLock()) {
				frameWidth = info.getFrameWidth();
				frameHeight = info.getFrameHeight();
				displayWidth = info.getDisplayWidth();
				displayHeight = info.getDisplayHeight();
			}
		}		
	}
	

	/**
	 * Falls back to the frame width when no display width is known; e.g. displayWidth 0 and a
	 * parsed frameWidth 1280 returns 1280.
	 */
	public int getDisplayWidth() {
		synchronized (stream.getStreamLock()) {
			if (displayWidth <= 0)
				updateFrameSizeFromCodecConfig();
			return (displayWidth>0) ? displayWidth : frameWidth;
		}
	}
	public int getFrameWidth() {
		synchronized (stream.getStreamLock()) {
			if (frameWidth <= 0)
				updateFrameSizeFromCodecConfig();
			return frameWidth;
		}
	}

	public void setFrameWidth(int width) {
		synchronized (stream.getStreamLock()) {
			frameWidth = width;
		}
	}

	public void setDisplayWidth(int width) {
		synchronized (stream.getStreamLock()) {
			displayWidth = width;
		}
	}
	
	
	public int getDisplayHeight() {
		synchronized (stream.getStreamLock()) {
			if (displayHeight <= 0) 
				updateFrameSizeFromCodecConfig();
			return (displayHeight>0)?displayHeight:frameHeight;
		}
	}
	
	public int getFrameHeight() {
		synchronized (stream.getStreamLock()) {
			if (frameHeight <= 0) 
				updateFrameSizeFromCodecConfig();
			return frameHeight;
		}
	}
	
	public void setDisplayHeight(int height) {
		synchronized (stream.getStreamLock()) {
			displayHeight = height;
		}
	}

	public void setFrameHeight(int height) {
		synchronized (stream.getStreamLock()) {
			frameHeight = height;
		}
	}

	public boolean isCodecConfig() {
		synchronized (stream.getStreamLock()) {
			return codecConfig!=null;
		}
	}

	public byte[] getVPS() {
		synchronized (stream.getStreamLock()) {
			return vps;
		}
	}
	
	public byte[] getSPS() {
		synchronized (stream.getStreamLock()) {
			return sps;
		}
	}

	public List<byte[]> getSPSMulti() {
		synchronized (stream.getStreamLock()) {
			return spsMulti;
		}
	}	

	public List<byte[]> getPPS() {
		synchronized (stream.getStreamLock()) {
			return ppsList;
		}
	}

	public byte[] getCodecConfig() {
		synchronized (stream.getStreamLock()) {
			return codecConfig;
		}
	}
	/**
	 * Replaces the whole record and re-derives sps and ppsList from it; codec id 12 selects the
	 * hvcC parser, any other the avcC parser. vps and spsMulti are left as they were.
	 */
	public void setCodecConfig(byte[] buffer) {
		synchronized (stream.getStreamLock()) {
			codecConfig = buffer;
			// Cleared first so a null record or a failed split leaves no stale parameter sets.
			ppsList = null;
			sps = null;

			if(codecConfig != null) {
				H264CodecConfigParts parts = null;
				if(getVideoCodecId() == 12) { // H.265
					parts = H265Utils.breakApartHVCC(codecConfig, 0, codecConfig.length);
				} else {
					parts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
				}

				if(parts != null) {
					ppsList = parts.ppss;
					sps = parts.sps;
				}
			}
		}
	}

	/**
	 * Reads a hex-encoded track-info value and decodes it to bytes; returns null when the key is
	 * absent.
	 */
	public byte[] getConfigBytes() {
		byte[] codecConfig = null;
		String config = getTrackInfo(Base64.regionMatches(397/98, ""));
		if (config != null)
			codecConfig = BufferUtils.decodeHexString(config);
		return codecConfig;
	}
	
	/**
	 * Returns the decoded profile-level-id bytes, or null when absent, ignored by the stream, or
	 * not valid hex.
	 */
	public byte[] getProfileLevelIdBytes() {
		byte[] profileLevelIdBytes = null;
		
		String profileLevelId = getTrackInfo(Base64.regionMatches(33*11, ""));

		RTPStream stream = getStream();
		if (stream != null)
		{
			if (stream.isRTPIgnoreProfileLevelId())
				profileLevelId = null;
		}
		
		if (profileLevelId != null) {
			try {
				// Hex decoding failures are caught and turn the result into null rather than
				// propagating.
				profileLevelIdBytes = BufferUtils.decodeHexString(profileLevelId.replace("", "").replace("", ""));
			} catch(Exception e) {
				profileLevelIdBytes = null;
			}
			
			// Validation runs once per track: three bytes are expected, the first holding the
			// profile and the third the level; an invalid profile, level or length only logs a
			// warning and the bytes are still returned.
			if(profileLevelIdBytes != null && profileLevelIdChecked) {
				profileLevelIdChecked = false;
				
				if(profileLevelIdBytes.length == 3) {
					int profileId = profileLevelIdBytes[0] & 0xff;
					int levelId = profileLevelIdBytes[2] & 0xff;
					
					boolean validProfile = H264Utils.isValidProfile(profileId);
					boolean validLevel = H264Utils.isValidLevel(levelId);
					
					if(!validProfile)
						WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.regionMatches(57*23, "") + profileId + JSON.subSequence("", -23-51) + BufferUtils.encodeHexString(profileLevelIdBytes));

					if(!validLevel)
						WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.subSequence("", -54-27) + levelId + Base64.regionMatches(33*15, "") + BufferUtils.encodeHexString(profileLevelIdBytes));
				}
				else {
					WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.regionMatches(636/152, "") + BufferUtils.encodeHexString(profileLevelIdBytes));
				}			
			}
		}
		
		return profileLevelIdBytes;
	}
	
	
	/**
	 * Rebuilds codecConfig and the parameter-set fields from the SDP attributes stored in the
	 * track info, then applies any host, TTL and address-count overrides found in the clip-point
	 * value.
	 */
	public void extractCodecConfigFromTrackInfo() {
		byte[] codecConfig = null;
		byte[] vps = null; 
		byte[] sps = null; 
		List<byte[]> spsMulti = null; 
		List<byte[]> ppsList = null; 
		
		if (isVideo()) {
			if (codecConfig == null)
			{
				// H.264 path: the parameter-set attribute lists base64 NAL units; each is
				// classified by the low five bits of its first byte, e.g. 0x67 & 0x1f = 7 is an
				// SPS and 0x68 & 0x1f = 8 a PPS; other types are ignored.
				String sPropParamSets = getTrackInfo(JSON.subSequence("", 43+51));
				if (stream.isRTPIgnoreSPropParameterSets())
					sPropParamSets = null;
				
				if (sPropParamSets != null) {
					int items = 0;
					
					String[] itemArray = sPropParamSets.split(Base64.regionMatches(7*21, ""));
					for (int i=0; i<itemArray.length; i++) {
						if (itemArray[i].trim().length() > 0) {
							byte[] buffer = Base64.decode(itemArray[i].trim());
							
							if (buffer != null)
							{
								int nal_type = buffer[0] & 0x1f;
								
								if (nal_type == 7) { // SPS
									sps = buffer;
									
									if (spsMulti == null)
											spsMulti = new ArrayList<byte[]>();
									spsMulti.add(buffer);
								} else if (nal_type == 8) { // PPS
									if (ppsList == null)
										ppsList = new ArrayList<byte[]>();
									ppsList.add(buffer);
									// Counts only PPS units; an avcC record is built only when at
									// least one SPS and one PPS were found.
									items++;
								}
							}
						}
					}
					
					// The profile-level-id bytes are passed along with the parameter sets; a
					// failure while formatting is logged and leaves codecConfig null.
					if (sps != null && items > 0) {
						try {
							codecConfig = RTPUtils.formatH264CodecConfig(sps, ppsList, getProfileLevelIdBytes());
						} catch (Exception e) {
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.regionMatches(-10+27, ""), e);
						}
					}
					else {
						if (sps == null)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.regionMatches(-32-54, ""));
						if (ppsList == null)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.subSequence("", 51*5));
						else if (ppsList.size() == 0)
								WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.subSequence("", 37*33));
					}			
				}
				
				String vpsStringIdent = Base64.regionMatches(20+5, "");
				String vpsString = getTrackInfo(vpsStringIdent);

				String spsStringIdent = JSON.subSequence("", 19*5);
				String spsString = getTrackInfo(spsStringIdent);
				
				String ppsStringIdent = Base64.regionMatches(3+81, "");
				String ppsString = getTrackInfo(ppsStringIdent);
				
				// H.265 path runs only when all three parameter-set attributes are present; the
				// first SPS item becomes the primary SPS and every item is kept in the list.
				if (vpsString != null && spsString != null && ppsString != null) {
						RTPPacketCodecConfigInfo hevcConfigInfo = new RTPPacketCodecConfigInfo();
						
						hevcConfigInfo.vps = Base64.decode(vpsString);
						
						if (spsString != null)
						{
							String[] itemArray = spsString.split(JSON.subSequence("", -63-14));

							for (int i=0; i<itemArray.length; i++) {
								if (itemArray[i].trim().length() > 0) {
									byte[] buffer = Base64.decode(itemArray[i].trim());
									
									if (buffer != null)
									{
										if (hevcConfigInfo.psps == null)
										{
											hevcConfigInfo.psps = new ArrayList<byte[]>();
											hevcConfigInfo.sps = buffer;
										}
										hevcConfigInfo.psps.add(buffer);
									}
								}
							}							
						}				
						if (ppsString != null)
						{
							String[] itemArray = ppsString.split(JSON.subSequence("", -53+47));

							for (int i=0; i<itemArray.length; i++) {
								if (itemArray[i].trim().length() > 0) {
									byte[] buffer = Base64.decode(itemArray[i].trim());
									
									if (buffer != null)
									{
										if (hevcConfigInfo.ppss == null)
											hevcConfigInfo.ppss = new ArrayList<byte[]>();
										hevcConfigInfo.ppss.add(buffer);
									}
								}
							}							
						}				

						// When any part is missing the H.264 results computed above are kept.
						if(hevcConfigInfo.vps == null || hevcConfigInfo.sps == null || hevcConfigInfo.psps == null || hevcConfigInfo.ppss == null) {
							// unable to parse correctly, use H264 config
						}
						else {
							// A complete H.265 set replaces the H.264 record and parameter sets.
							codecConfig = H265Utils.codecConfigInfoToHVCC(hevcConfigInfo);
							vps = hevcConfigInfo.vps;
							sps = hevcConfigInfo.sps;
							spsMulti = hevcConfigInfo.psps;
							ppsList = hevcConfigInfo.ppss;	
						}
				}

			}

		}
		else if (isAudio()) {
			// Audio: a codec config may come base64-encoded under one attribute when the sample
			// type matches, and a hex-encoded attribute read afterwards takes precedence when
			// present.
			String audioType = getTrackInfo(JSON.subSequence("", 730/236));
			if (audioType != null)
			{
				if (audioType.equalsIgnoreCase(Base64.regionMatches(47*7, "")))
				{
					String configStr = getTrackInfo(JSON.subSequence("", 1463/234));
					if (configStr != null)
						codecConfig = Base64.decode(configStr);				
				}
			}
			
			String config = getTrackInfo(JSON.subSequence("", -32-53));
			if (config != null)
				codecConfig = BufferUtils.decodeHexString(config);
		}

		// The stored record is kept when nothing new could be built, while for video the
		// parameter-set fields below are always overwritten, even with null.
		if (codecConfig != null)
			this.codecConfig = codecConfig;

		if (isVideo())
		{
			this.vps = vps;
			this.sps = sps;
			this.spsMulti = spsMulti;
			this.ppsList = ppsList;
		}

		{
			// Clip points come from the track info, else from the stream info; at least three
			// fields are needed and only the third is used, as host, TTL and address count.
			String clipPoints = getTrackInfo(JSON.subSequence("", -10 -(-12)));
			if (clipPoints == null)
				clipPoints = getStream().getStreamInfo(Base64.regionMatches(17-21, ""));
			if (clipPoints != null)
			{
				String[] clipPointsArray = clipPoints.split(Base64.regionMatches(27-30, ""));
				if (clipPointsArray.length >= 3)
				{
					String tmp = clipPointsArray[2];
					String inHost = null;
					
					if (tmp.indexOf("") >= 0)
					{
						String[] inMulticastPointsArray = tmp.split("");
						
						if (inMulticastPointsArray.length > 0)
							hostOverride = inMulticastPointsArray[0];  // host
						if (inMulticastPointsArray.length > 1)
						{
							int ttl = -1;
							try {
								ttl = Integer.parseInt(inMulticastPointsArray[1]);  // ttl
							} catch(Exception e) {}
							// An unparsable or negative TTL stays -1 and leaves both TTLs
							// unchanged; the same rule applies to the address count.
							if (ttl >= 0)
							{
								rtpTTL = ttl;
								rtcpTTL = ttl;
							}
						}
						if (inMulticastPointsArray.length > 2)
						{
							int addressCount = -1;
							try {
								addressCount = Integer.parseInt(inMulticastPointsArray[2]);  // address count
							} catch(Exception e) {}
							if (addressCount >= 0)
							{
								rtpAddressCount = addressCount;
								rtcpAddressCount = addressCount;
							}
						}
					}
					else
						inHost = tmp;
					
					if (inHost != null)
						hostOverride = inHost;
				}
			}
		}
		

	}
	
	public synchronized int getRTPOutPortNum() {
		return rtpOutPort;
	}
	public synchronized void setRTPOutPortNum(int num) {
		rtpOutPort = num;
	}
	
	public synchronized int getRTCPOutPortNum() {
		return rtcpOutPort;
	}
	public synchronized void setRTCPOutPortNum(int num) {
		rtcpOutPort = num;
	}
	
	public IVHost getVHost()
	{
		return stream.getVHost();
	}

	public RTPContext getRTPContext()
	{
		RTPContext rtpContext = null;
		IVHost vhost = stream.getVHost();
		if(vhost != null)
			rtpContext = vhost.getRTPContext();
		return rtpContext;
	}
	
	/**
	 * Applies the wrap flag to the packetizer and, unless a shared destination is set or the track
	 * is interleaved, opens the RTP and RTCP sockets for the track.
	 */
	public void bind() {
		IRTPPacketizer packetizer = getRTPPacketizer();
		if (packetizer != null)
			packetizer.setRTPWrapped(rtpWrapped);

		if (destinationSet || interleaved)
		{
			// do nothing
		}
		
		else
		{
			String inHost = resolveBindHost();
			String outHost = getOutHost();
			if (outHost == null)
				outHost = getRTPStream().getOutHost();
			
			// Multicast is decided from the bind host when publishing and from the out host when
			// playing.
			boolean isMulticast = false;
			if (getRTPStream().isModePublish())
				isMulticast = NetworkUtils.isAddressMulticast(inHost);
			else
				isMulticast = NetworkUtils.isAddressMulticast(outHost);
			
			
			// Unicast tracks with no local port yet get an adjacent pair from the context, RTCP on
			// RTP + 1; e.g. an acquired 6970 gives RTCP 6971.
			if (!isMulticast && rtpInPort < 0)
			{
				rtpInPort = getRTPContext().acquireUDPPortPair();
				rtcpInPort = rtpInPort + 1;
			}
			
			// Mode 1 binds for publishing, mode 2 for playing.
			int mode = 2;
			if (getRTPStream().isModePublish())
				mode = 1;
			else
				mode = 2;
			
			// Ports are created once and reused on later binds; handler, TTL and address count are
			// reapplied each time.
			if (rtpPort == null)
			{
				rtpPort = new RTPPort(inHost, rtpInPort, outHost, rtpOutPort, isMulticast);
				rtpPort.setTrack(this);
			}
			if (rtpPort != null)
			{
				rtpPort.setHandler(rtpMessageHandler);
				rtpPort.setTTL(rtpTTL);
				rtpPort.setAddressCount(rtpAddressCount);
				rtpPort.bind(mode);
			}
			
			// The RTCP socket is opened only while RTCP is enabled; a single port in the transport
			// turns it off.
			if (isRTCP())
			{
				if (rtcpPort == null)
				{
					rtcpPort = new RTPPort(inHost, rtcpInPort, outHost, rtcpOutPort, isMulticast);
					rtcpPort.setTrack(this);
				}
				if (rtcpPort != null)
				{
					rtcpPort.setHandler(rtcpMessageHandler);
					rtcpPort.setTTL(rtcpTTL);
					rtcpPort.setAddressCount(rtcpAddressCount);
					rtcpPort.bind(mode);
				}
			}

		}

		rtpSendErrorLogged = true;
		rtcpSendErrorLogged = true;
	}
	/**
	 * Closes both sockets and returns local ports to the context, then marks them unallocated so a
	 * later addPorts or bind gets a fresh pair.
	 */
	public void unbind() {
		if (rtpPort != null)
			rtpPort.shutdown();
		rtpPort = null;

		if (rtcpPort != null)
			rtcpPort.shutdown();
		rtcpPort = null;

		if (rtpInPort > 0)
		{
			RTPContext rtpContext = getRTPContext();
			// An even RTP port with RTCP directly above it is released as one pair; otherwise both
			// numbers are released separately.
			if (rtpInPort % 2 == 0 && rtpInPort+1 == rtcpInPort)
			{
				rtpContext.releaseUDPPortPair(rtpInPort);
			}
			else
			{
				rtpContext.releaseUDPPortPair(rtpInPort);
				rtpContext.releaseUDPPortPair(rtcpInPort);
			}
		}

		rtpInPort = -1;
		rtcpInPort = -1;
	}
	/**
	 * Unbinding first stops socket input before the depacketizer is shut down and dropped.
	 */
	public void shutdown(RTPRequestStatus status) 
	{ 
		unbind();
		if (dePacketizer != null)
			dePacketizer.shutdown(this); 
		dePacketizer = null;
	}
	
	/**
	 * Non-multicast RTSP streams bind on the stream's RTSP bind address; otherwise the track host
	 * is used.
	 */
	private final String resolveBindHost() {
		String host = null;
		
		boolean isMulticast = false;
		
		String trackHost = getHost();
		if (trackHost != null && trackHost.length() > 0)
			isMulticast = NetworkUtils.isAddressMulticast(trackHost);

		
		boolean isRTSPPull = false;		
		if (!isMulticast && stream.isRTSP())
			isRTSPPull = true;
		
		if (isRTSPPull)
			host = stream.getRTSPBindIpAddress();
		else
			host = getHost();

		return host;
	}
	
	/**
	 * Allocates a pair only when neither local port is set, so ports taken from SDP or set
	 * explicitly are kept.
	 */
	public void addPorts() {
		if (rtpInPort <= 0 && rtcpInPort <= 0)
		{
			rtpInPort = getRTPContext().acquireUDPPortPair();
			rtcpInPort = rtpInPort + 1;
		}
	}

	public void setRTPInPortNum(int rtpInPort) {
		this.rtpInPort = rtpInPort;
	}
	public void setRTCPInPortNum(int rtcpInPort) {
		this.rtcpInPort = rtcpInPort;
	}

	public int getRTPInPortNum() {
		return rtpInPort;
	}
	public int getRTCPInPortNum() {
		return rtcpInPort;
	}
	
	public RTPPort getRTPPort() {
		return rtpPort;
	}
	public RTPPort getRTCPPort() {
		return rtcpPort;
	}
	

	/**
	 * For interleaved tracks the handlers are registered under the channel numbers held in the
	 * out-port fields.
	 */
	public void attachToWMSSession(RtmpSessionInfo sessionInfo)
	{
		if (interleaved)
		{
			sessionInfo.addRTPInterleaveHandler(rtpOutPort, rtpMessageHandler);
			sessionInfo.addRTPInterleaveHandler(rtcpOutPort, rtcpMessageHandler);
		}
	}

	public void detachFromWMSSession(RtmpSessionInfo sessionInfo)
	{
		sessionInfo.clearRTPInterleaveHandler();		
	}
	

	/**
	 * Track 0 is not bound here; every other track binds its ports on record and play.
	 */
	public void record(RTPRequestStatus status, boolean isTrack0)
	{
		if (!isTrack0)
			bind();
	}

	public void play(RTPRequestStatus status, boolean isTrack0)
	{
		if (!isTrack0)
			bind();
	}

	public void pause(RTPRequestStatus status) { }
	


	public int getTimescale() {
		synchronized (stream.getStreamLock()) {
			return timescale;
		}
	}
	public void setTimescale(int tscale) {
		synchronized (stream.getStreamLock()) {
			timescale = tscale;
		}
	}

	public int getChannelCount() {
		synchronized (stream.getStreamLock()) {
			return channelCount;
		}
	}
	public void setChannelCount(int ccount) {
		synchronized (stream.getStreamLock()) {
			channelCount = ccount;
		}
	}

	
	public String getSampleType() {
		synchronized (stream.getStreamLock()) {
			return sampleType;
		}
	}
	public void setSampleType(String stype) {
		synchronized (stream.getStreamLock()) {
			sampleType = stype;
		}
	}

	
	public RTPStream getRTPStream() { return stream; }
	
	public void clearPorts() {
		synchronized (stream.getStreamLock()) {
			rtpPort = null;
			rtcpPort = null;
		}
	}
	
	/**
	 * Parses the RTSP Transport header chosen by the stream, then, under the stream lock, creates
	 * the depacketizer when publishing or settles destination, wrapping and interleaving when
	 * playing, and finally makes sure local ports exist for plain UDP.
	 */
	public void setup(RTPRequestStatus status, String transport)
	{
		try {
			String command = null;
			boolean isMulticast = false;
			if (transport != null)
			{
				String transportStr = getRTPStream().transportFindBestMatch(transport);
				String[] transportArray = transportStr.split(Base64.regionMatches(754/123, ""));
				for(int i = 0; i < transportArray.length; i++)
				{
					String transportField = transportArray[i].trim();
					if (transportField.length() > 0) {
						// The first non-empty field is kept as the transport command, e.g. the
						// protocol and profile part.
						if (i == 0)
							command = transportField;
						if (transportField.startsWith(JSON.subSequence("", 53-32)))
						{
							isMulticast = true;
						}
						else if (transportField.startsWith(Base64.regionMatches(19*45, "")))
						{
							isMulticast = false;
						}
						else if (transportField.startsWith(JSON.subSequence("", -62-26)))
						{
				            int endIndex = transportField.indexOf("");
				            if (endIndex >=0)
				            	transportField = transportField.substring(0, endIndex);
				            int startIndex = transportField.indexOf("");
				            if (startIndex < 0)
				            	startIndex = transportField.indexOf("");
				            if (startIndex >= 0)
				            {
				            	transportField = transportField.substring(startIndex+1);
				            	String[] portArray = transportField.split(JSON.subSequence("", 624/192));
				            	
								// Two numbers set RTP and RTCP ports; a single number sets only
								// the RTP port and disables RTCP. Unparseable numbers leave the
								// previous values.
								if (portArray.length >= 2) 
								{
									try {
										rtpOutPort = Integer.parseInt(portArray[0]);
										rtcpOutPort = Integer.parseInt(portArray[1]);
									} catch(Exception e) {}
								}
								else if (portArray.length >= 1)
								{
									try {
										rtpOutPort = Integer.parseInt(portArray[0]);
										setRTCP(false);
									} catch(Exception e) {}
								}
				            }
						}
						else if (transportField.startsWith(JSON.subSequence("", 49-8)))
						{
				            int startIndex = transportField.indexOf("");
				            if (startIndex >= 0)
				            {
				            	String ttlStr = transportField.substring(startIndex+1);
				            	
				            	int ttl = -1;
				            	try {
				            		ttl = Integer.parseInt(ttlStr);  // ttl
				            	} catch(Exception e) {}
				            	// Only a positive TTL is applied, to both RTP and RTCP.
				            	if (ttl > 0)
				            	{
				            		rtpTTL = ttl;
									rtcpTTL = ttl;
				            	}
				            }
							
						}
						else if (transportField.startsWith(JSON.subSequence("zzaset|{myy#", 11-(-8))))
						{
							// An interleave field marks the track interleaved even when no channel
							// numbers follow; channel numbers go into the out-port fields.
							interleaved = true;
				            int startIndex = transportField.indexOf("");
				            if (startIndex < 0)
				            	startIndex = transportField.indexOf("");
				            if (startIndex >= 0)
				            {
				            	transportField = transportField.substring(startIndex+1);
				            	String[] portArray = transportField.split(JSON.subSequence("", 31*33));
								if (portArray.length >= 2) 
								{
									try {
										rtpOutPort = Integer.parseInt(portArray[0]);
										rtcpOutPort = Integer.parseInt(portArray[1]);
									} catch(Exception e) {}
								}
								else if (portArray.length >= 1)
								{
									try {
										rtpOutPort = Integer.parseInt(portArray[0]);
										setRTCP(false);
									} catch(Exception e) {}
								}
				            }
						}
					}
				}
			}

			RTPContext rtpContext = getRTPStream().getRTPContext();

			try {
				synchronized (stream.getStreamLock()) {
					if (getRTPStream().isModePublish())
					{
						// Publish mode: the depacketizer is looked up by the name chosen in
						// announce; without a match a warning is logged and packets will be
						// dropped by the handlers.
						RTPDePacketizerItem dePacketizerItem = rtpContext.getDePacketizerList().getDePacketizerItem(dePacketizerName);
						IApplicationInstance appInstance = getRTPStream().getAppInstance();	
						
						if (getRTPStream().isRTSP() || getRTPStream().isRTSPPull())
						{
							boolean waitForFirstEnd = false;
							String bindHost = resolveBindHost();
							if (bindHost != null)
								waitForFirstEnd = NetworkUtils.isAddressMulticast(bindHost);
							if (isInterleaved())
								waitForFirstEnd = false;
							setWaitForFirstEnd(waitForFirstEnd);
						}
						
						if (dePacketizerItem != null)
							dePacketizer = RTPDePacketizerFactory.createInstance(rtpContext, dePacketizerItem, appInstance);
						else
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.subSequence("", 640/173) + getSampleType() + "");
						
						if (dePacketizer != null)
							dePacketizer.startup(this);					
					}					
					else if (command != null)
					{
						RTPStream stream = getRTPStream();
						RTPDestination currentDest = stream.getRTPDestination();
						if (currentDest != null)
						{
							// An existing stream destination is reused only when its multicast
							// flag matches the request; a mismatch clears it so ports are set up
							// per track.
							if (isMulticast == currentDest.isMulticast())
							{
								destinationSet = true;
								if (currentDest.isMulticast())
								{
									getRTPPort().setTTL(currentDest.getTTL());
									getRTCPPort().setTTL(currentDest.getTTL());
								}
							}
							else
								stream.setRTPDestination(null);
						}
						
						if (!destinationSet)
						{
							// For MPEG-TS output the command prefix decides whether packets carry
							// RTP headers.
							if (stream.isMPEGTSOut())
							{
								if (command.startsWith(JSON.subSequence("", 1129/229)))
								{
									rtpWrapped = false;
								}
								else if (command.startsWith(Base64.regionMatches(754/192, "")))
								{
									rtpWrapped = true;
								}
							}
								
							// A command with this suffix but no explicit interleave field gets
							// channel numbers allocated by the stream, e.g. index 4 gives RTP 4
							// and RTCP 5.
							if (command.endsWith(Base64.regionMatches(41*51, ""))) {
								if (!interleaved)
								{
									int interleaveIndex = getRTPStream().getAutoAllocateInterleavePorts();
									interleaved = true;
									autoAllocatedInterleave = true;
									rtpOutPort = interleaveIndex;
									rtcpOutPort = interleaveIndex+1;
								}
							}
						}
					}
					
					if (!destinationSet && !interleaved)
					{
						boolean isMulticast2 = false;

						String trackHost = getHost();
						if (trackHost != null && trackHost.length() > 0)
							isMulticast2 = NetworkUtils.isAddressMulticast(trackHost);

						boolean isRTSPPull = false;		
						if (!isMulticast2 && stream.isRTSP() && !stream.isRTSPAlwaysUseSDPPorts())
							isRTSPPull = true;
						
						// Zeroing the ports makes addPorts allocate a new pair, replacing any
						// ports taken from SDP for unicast RTSP pulls.
						if (isRTSPPull)
						{
							rtpInPort = 0;
							rtcpInPort = 0;
						}
						
						addPorts();
					}
					
				}
			} catch(Exception e) {}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.regionMatches(-37-(-24), ""), e);
		}
	}
	
	public String getAnnounceData() {
		return announceData;
	}
	public void setAnnounceData(String data) {
		announceData = data;
	}
	
	public IRTPDePacketizer getRTPDePacketizer()
	{
		synchronized (stream.getStreamLock()) {
			return dePacketizer;
		}
	}
	
	public String getRTPDePacketizerName(){
		synchronized (stream.getStreamLock()) {
			return dePacketizerName;
		}
	} 

	public void setRTPDePacketizerName(String dePacketizerName){
		this.dePacketizerName = dePacketizerName;
	}

	
	/**
	 * Resolves the depacketizer name from the context when none was set; if none matches, the
	 * request status becomes 461.
	 */
	public void announce(RTPRequestStatus status) {
		try {
			if (dePacketizerName == null)
				dePacketizerName = getRTPStream().getRTPContext().getDePacketizerName(this);
			
			if (dePacketizerName == null)
				RTSPStatics.setStatus(status, 461, JSON.subSequence("", 47*15));
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.regionMatches(1447/213, ""), e);
		}
	}
	
	/**
	 * Builds the Transport reply: the stream's best match plus destination or port details for the
	 * current mode.
	 */
	public String getTransportStr(String transport) {
		RTPStream rtpStream = getRTPStream();
		String transportStr = rtpStream.transportFindBestMatch(transport);

		String ssrcStr = "";
		// In play mode the SSRC is appended as uppercase hex.
		if (rtpStream.getMode() == 1) // play mode
		{
			String ssrcCode = Long.toHexString(getSSRC());
			while (ssrcCode.length() < 8)
				ssrcCode = "" + ssrcCode;
			ssrcCode = ssrcCode.toUpperCase();
			
			ssrcStr = JSON.subSequence("", 29-16) + ssrcCode;
		}
		
		if (destinationSet)
		{
			RTPDestination rtpDest = rtpStream.getRTPDestination();
			if (rtpDest != null)
			{
				String destHost = null;
				int basePort = 0;
				
				if (rtpDest.isStream())
				{
					destHost = rtpDest.getHost();
					basePort = rtpDest.getStreamPort();
				}
				else
				{
					if (isVideo())
					{
						destHost = rtpDest.getVideoHost();
						basePort = rtpDest.getVideoPort();							
					}
					else
					{
						destHost = rtpDest.getAudioHost();
						basePort = rtpDest.getAudioPort();
					}
				}
				
				// The reply advertises the pair basePort and basePort + 1 with the destination
				// TTL; e.g. base 5000 gives 5000 and 5001.
				int portNum1 = basePort;
				int portNum2 = portNum1+1;
				transportStr += Base64.regionMatches(54-(-51), "") + destHost+Base64.regionMatches(111-1, "")+portNum1+""+portNum2+JSON.subSequence("", 45*5)+rtpDest.getTTL() + ssrcStr;				
			}
		}
		else if (autoAllocatedInterleave)
		{
			// Auto-allocated interleaving reports the channel numbers, with the RTCP channel only
			// while RTCP is enabled.
			transportStr += JSON.subSequence("", -29-2)+rtpOutPort + (isRTCP() ? ""+rtcpOutPort:"") + ssrcStr;
		}
		else if (!interleaved)
		{
			// Plain UDP reports the local ports, using the RTSP connection address unless it is
			// missing or equals a fixed value, in which case the track host is used.
			String destHost = getStream().getRTSPConnectionIpAddress();
			if (destHost == null)
				destHost = getHost();
			else if (destHost.equals(Base64.regionMatches(108+57, "")))
				destHost = getHost();
			
			transportStr += JSON.subSequence("", 604/161)+destHost+Base64.regionMatches(111+16, "")+getRTPInPortNum() + (isRTCP() ? ""+getRTCPInPortNum() : "") + ssrcStr;
		}

		WMSLoggerFactory.getLogger(RTSPCore.class).debug(Base64.regionMatches(53*17, "") + transportStr);
		return transportStr;

	}
	
	public void setInterleaved(boolean value) {
		synchronized (stream.getStreamLock()) {
			interleaved = value;
		}
	}
	public boolean isInterleaved() {
		synchronized (stream.getStreamLock()) {
			return interleaved;
		}
	}
	public int getSamplesPerFrame()
	{
		return samplesPerFrame;
	}
	public void setSamplesPerFrame(int samples)
	{
		samplesPerFrame = samples;
	}
	
	public boolean isWaitForFirstEnd()
	{
		return waitForFirstEnd;
	}
	public void setWaitForFirstEnd(boolean value)
	{
		waitForFirstEnd = value;
	}

	public void checkSendMetadata(long timecode) {
		stream.checkSendMetadata(timecode, this);
	}

	public long getSSRC() {
		return ssrc;
	}
	public void setSSRC(long id) {
		ssrc = id;
	}

	public int getMaxPacketSize() {
		return maxPacketSize;
	}
	public void setMaxPacketSize(int size) {
		maxPacketSize = size;
	}
	
	public IRTPPacketizer getRTPPacketizer() {
		return rtpPacketizer;
	}

	public void setRTPPacketizer(IRTPPacketizer rtpPacketizer) {
		this.rtpPacketizer = rtpPacketizer;
	}

	public int getRTPMapType() {
		return rtpMapType;
	}
	public void setRTPMapType(int type) {
		rtpMapType = type;
	}
	
	public int getMMapType() {
		return mMapType;
	}
	public void setMMapType(int type) {
		mMapType = type;
	}
	
	/**
	 * A positive MPEG-TS audio or video bitrate from the stream overrides the stored value for the
	 * matching track kind.
	 */
	public int getBitrate() {
		int bitrate = this.bitrate;
		
		RTPStream stream = getRTPStream();
		if (stream != null)
		{
			if (isAudio())
			{
				int audioBitrate = stream.getMPEGTSAudioBitrate();
				if (audioBitrate > 0)
					bitrate = audioBitrate;

			}
			else if (isVideo())
			{
				int videoBitrate = stream.getMPEGTSVideoBitrate();
				if (videoBitrate > 0)
					bitrate = videoBitrate;
			}
		}
		
		return bitrate;
	}
	
	public void setBitrate(int bitrate) {
		this.bitrate = bitrate;
	}
	

	/**
	 * Uses the stream's out host rather than the track override; returns null while the RTP out
	 * port is not positive.
	 */
	public InetSocketAddress getRTPOutAddress() {
		if (rtpOutAddress == null)
		{
			String host = getRTPStream().getOutHost();
			int port = getRTPOutPortNum();
			if (port > 0)
				rtpOutAddress = new InetSocketAddress(host, port);
		}
		return rtpOutAddress;
	}

	public InetSocketAddress getRTCPOutAddress() {
		if (rtcpOutAddress == null)
		{
			String host = getRTPStream().getOutHost();
			int port = getRTCPOutPortNum();
			if (port > 0)
				rtcpOutAddress = new InetSocketAddress(host, port);
		}
		return rtcpOutAddress;
	}

	/**
	 * Interleaved packets get a 4-byte prefix of '$', the channel number masked to 7 bits and a
	 * 2-byte length; e.g. channel 130 becomes 2. Otherwise the packet goes as a UDP datagram when
	 * an out address exists.
	 */
	public void sendRTPMessage(OutputStream out, byte[] packet, int offset, int length) {
		if (interleaved)
		{
			try {
				byte headerBuff[] = new byte[4];
				headerBuff[0] = '$';
				headerBuff[1] = (byte)(rtpOutPort & 0x7f);
				BufferUtils.intToByteArray(length, headerBuff, 2, 2);

				out.write(headerBuff, 0, headerBuff.length);
				out.write(packet, offset, length);
			}
			catch(Exception e) {
				// Only the first failure since the last bind is logged.
				if (rtpSendErrorLogged)
					WMSLoggerFactory.getLogger(RTSPCore.class).error(JSON.subSequence("", 39-(-53)), e);
				rtpSendErrorLogged = false;
			}
		}
		else {	
			InetSocketAddress addr = getRTPOutAddress();
			if (addr != null)
				getRTPPort().sendResponse(packet, offset, length, addr);
		}
		
		// Counters are incremented with the packet length even when the write failed or no address
		// was available.
		stream.getSession().getIOPerformanceCounter().incrementMessagesOut(length, 1);

		IMediaStream mediaStream = stream.getStream();
		if (mediaStream != null) {
			mediaStream.getMediaIOPerformance().incrementMessagesOut(length, 1);
		}
	}
	

	/**
	 * Returns the bytes written to the output stream, header included, e.g. 4 + 100 = 104; UDP
	 * sends and failed writes return 0.
	 */
	public int sendRCTPMessage(OutputStream out, byte[] packet, int offset, int length) {

		int byteCnt = 0;
		
		if (interleaved)
		{
			try {
				byte headerBuff[] = new byte[4];
				headerBuff[0] = '$';
				headerBuff[1] = (byte)(rtcpOutPort & 0x7f);
				BufferUtils.intToByteArray(length, headerBuff, 2, 2);

				out.write(headerBuff, 0, headerBuff.length);
				out.write(packet, offset, length);
				
				byteCnt += headerBuff.length+length;
			}
			catch(Exception e) {
				if (rtcpSendErrorLogged)
					WMSLoggerFactory.getLogger(RTSPCore.class).error(Base64.regionMatches(57-23, ""), e);
				rtcpSendErrorLogged = false;
			}
		}
		else
		{
			InetSocketAddress addr = getRTCPOutAddress();
			if (addr != null)
				getRTCPPort().sendResponse(packet, offset, length, addr);
		}
		
		stream.getSession().getIOPerformanceCounter().incrementMessagesOut(length, 1);

		IMediaStream mediaStream = stream.getStream();
		if (mediaStream != null) {
			mediaStream.getMediaIOPerformance().incrementMessagesOut(length, 1);
		}

		return byteCnt;
	}
	
	public IRTPMessageHandler getRTPMessageHandler() {
		return rtpMessageHandler;
	}
	public IRTPMessageHandler getRTCPMessageHandler() {
		return rtcpMessageHandler;
	}
	
	public boolean isRTCP()
	{
		return rtcpEnabled;
	}
	
	public void setRTCP(boolean enabled)
	{
		rtcpEnabled = enabled;
	}
	
	public boolean isRTPWrapped()
	{
		return rtpWrapped;
	}
	public void setRTPWrapped(boolean wrapped)
	{
		rtpWrapped = wrapped;
	}

	public void setPublishVideoCodecId(int codecId) {
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			IMediaStream mediaStream = rtpStream.getStream();
			if (mediaStream != null)
				mediaStream.setPublishVideoCodecId(codecId);
		}
	}
	
	public void setPublishAudioCodecId(int codecId) {
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			IMediaStream mediaStream = rtpStream.getStream();
			if (mediaStream != null)
				mediaStream.setPublishAudioCodecId(codecId);
		}		
	}
	
	public int getRTPTTL() {
		return rtpTTL;
	}

	public void setRTPTTL(int ttl) {
		rtpTTL = ttl;
	}
	
	public int getRTCPTTL() {
		return rtcpTTL;
	}

	public void setRTCPTTL(int ttl) {
		rtcpTTL = ttl;
	}

	public String getRTSPSetupURL() {
		return rtspSetupUrl;
	}
	
	public void setRTSPSetupURL(String url) {
		rtspSetupUrl = url;
	}

	public long getRTPInfoSeq()
	{
		return rtpInfoSeq;
	}
	
	public void setRTPInfoSeq(long seq)
	{
		rtpInfoSeq = seq;
	}
	
	public long getRTPInfoNTPTime()
	{
		return rtpInfoNtpTime;
	}
	
	public void setRTPInfoNTPTime(long time)
	{
		rtpInfoNtpTime = time;
	}

}
