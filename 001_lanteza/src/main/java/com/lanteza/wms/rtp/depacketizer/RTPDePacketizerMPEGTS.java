/*
 * Turns an MPEG-2 transport stream, raw or wrapped in RTP, into timed packets on a video track and
 * an audio track. handleRTPPacket strips any RTP header and feeds a lazily created MPEG2MPTS
 * parser, whose callbacks choose the program and PIDs (patAvailable, pmtAvailable) and deliver
 * payloads. Payloads from videoAvailable are assembled by beginPes and appendPesData and emitted
 * by flushVideoPes; those from audioAvailable are collected by beginVideoFrame and appendVideoData
 * and split into AAC, MP3 or AC-3 frames by flushVideoFrame. startup must run first, since it
 * loads the settings and filters and sets up both output packets.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.MediaUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.ads.InsertionCueingSCTE35.SpliceInformationTable;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.transport.mpeg2.AdaptationField;
import com.lanteza.wms.transport.mpeg2.Descriptor;
import com.lanteza.wms.transport.mpeg2.IMPEG2StreamListener;
import com.lanteza.wms.transport.mpeg2.LanguageDescriptor;
import com.lanteza.wms.transport.mpeg2.MPEG2MPTS;
import com.lanteza.wms.transport.mpeg2.MPEG2PESPacket;
import com.lanteza.wms.transport.mpeg2.ProgramAssociationTable;
import com.lanteza.wms.transport.mpeg2.ProgramMapTable;
import com.lanteza.wms.transport.mpeg2.RegistrationDescriptor;
import com.lanteza.wms.util.RTPUtils;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Acts as the IMPEG2StreamListener of its own parser, so the callbacks below are delivered through
 * the parser created in handleTransportStreamBlock, which sets currentTrack before feeding each
 * block to it.
 */
public class RTPDePacketizerMPEGTS extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider, IMPEG2StreamListener
{
	// properties
	public static final boolean DEFAULT_VIDEOISALIGNED = false;
	public static final boolean DEFAULT_AUDIOISALIGNED = false;
	public static final boolean DEFAULT_LOGINCOMPLETEVIDEOFRAMES = false;
	public static final boolean DEFAULT_DROPINCOMPLETEVIDEOFRAMES = true;
	public static final boolean DEFAULT_MAPTIMETOSYSTEMTIME = false;
	public static final boolean DEFAULT_IMPORTAC3 = false;
	public static final boolean DEFAULT_ADJUSTBFRAMETIMECODES = false;
	
	// cached debug log string prefix
	private String logPrefix = null;

	// transport
	private MPEG2MPTS transportStream = null;
	/**
	 * Program whose PMT stream is currently started. patAvailable replaces it and stops the old
	 * PMT stream when the chosen program changes, and pmtAvailable reads its program number for
	 * log lines.
	 */
	private ProgramAssociationTable.ProgramEntry selectedProgram = null;

	private RTPTrack currentTrack = null;
	
	/**
	 * Keyed by the PID of each stream started with startStreamSCTE, holding the cue descriptors
	 * found for it. pmtAvailable merges each new PMT into it and stops and removes PIDs that no
	 * longer carry such descriptors.
	 */
	private Map<Integer,ArrayList<Descriptor>> scteDescriptorsByPid = new LinkedHashMap<Integer,ArrayList<Descriptor>>();

	// status
	private boolean videoStarted = false;
	private boolean audioStarted = false;
	
	// variables
	public static final long SYSTEMTIME_ROLLOVERWINDOW = 2000L; // milliseconds of rollover window for mapping system time
	/**
	 * 0x1FFFFFFFF keeps the low 33 bits, the width of an MPEG-2 PTS or DTS in 90 kHz ticks;
	 * tryMapTimeToSystemTime multiplies the millisecond window by 90 to compare it with such
	 * values.
	 */
	public static final long SYSTEMTIME_ROLLOVERMASK = 0x1FFFFFFFFL; // bit mask to detect rollover in PTS / DTS
	/**
	 * 0xFFE00000000 selects bits 33 through 43, the bits just above a PTS. tryMapTimeToSystemTime
	 * takes them from the current time and installs them as the high bits of the rollover
	 * counters.
	 */
	public static final long SYSTEMTIME_HIGHMASK = 0xFFE00000000L; // high bit mask to match for PTS / DTS
			
	public static final String MPEGTSTRACKNAME_VIDEO = "";
	public static final String MPEGTSTRACKNAME_AUDIO = "";
	public static final String MPEGTSTRACKNAME_TRANSPORT = "";

	/**
	 * 188 is the fixed transport stream packet length and 12 the size of a minimal RTP header;
	 * their sum, 200, is the length handleRTPPacket requires before treating a packet as
	 * RTP-wrapped.
	 */
	public static final int TS_PACKETLEN = 188; 
	public static final int TS_RTPHEADER = 12;
	/**
	 * 71 is 0x47, the sync byte that starts every transport stream packet; handleRTPPacket checks
	 * for it at offset 0 and at offset 12 to tell raw from RTP-wrapped input.
	 */
	public static final int TS_SYNCBYTE = 71; 
	public static final int TS_CONTINUITYOFFSET = 3; 
	
	
	/*
	* Elementary stream PES types
	*/
	public static final int STREAMTYPE_PRIVATE_DATA = 6;
	/**
	 * STREAMTYPES_VIDEO pairs these types with codec ids: 0x1B with 7, 16 with 10, 2 and 128 with
	 * 11, and 0x24 with 12. flushVideoPes treats 7 and 12 as start-code codecs and hands 10 and 11
	 * to MPEG4Utils and MPEG2Utils.
	 */
	public static final int STREAMTYPE_VIDEO_H264 	= 0x1B;
	public static final int STREAMTYPE_VIDEO1_MPEG2 = 2;
	public static final int STREAMTYPE_VIDEO2_MPEG2 = 128;
	public static final int STREAMTYPE_VIDEO_MPEG4 	= 16;
	public static final int STREAMTYPE_VIDEO_HEVC 	= 0x24;

	/** Stream types here have the format: stream type, codec
	*/
	public static final int[][] STREAMTYPES_VIDEO = {{STREAMTYPE_VIDEO_H264, 7}, {STREAMTYPE_VIDEO_MPEG4, 10}, {STREAMTYPE_VIDEO1_MPEG2, 11}, {STREAMTYPE_VIDEO2_MPEG2, 11}, {STREAMTYPE_VIDEO_HEVC, 12}};
	
	/**
	 * STREAMTYPES_AUDIO pairs 15 and 17 with codec 10, 3 and 4 with 2, and 0x81 and 0x87 with 1.
	 * The audio code splits codec 10 as AAC, 2 as MP3 and 1 as AC-3, and pmtAvailable skips codec
	 * 1 unless importAc3 is set.
	 */
	public static final int STREAMTYPE_AUDIO_AAC_1 = 15;
	public static final int STREAMTYPE_AUDIO_AAC_2 = 17;
	public static final int STREAMTYPE_AUDIO_MP3_1 = 3;
	public static final int STREAMTYPE_AUDIO_MP3_2 = 4;
	
	public static final int STREAMTYPE_AUDIO_AC3_ATSC  = 0x81;
	public static final int STREAMTYPE_AUDIO_EAC3_ATSC = 0x87;

	/** Stream types here have the format: stream type, codec
	*/
	public static final int[][] STREAMTYPES_AUDIO =	{{STREAMTYPE_AUDIO_AAC_1, 10}, {STREAMTYPE_AUDIO_AAC_2, 10}, {STREAMTYPE_AUDIO_MP3_1, 2}, {STREAMTYPE_AUDIO_MP3_2, 2}, {STREAMTYPE_AUDIO_AC3_ATSC, 1}, {STREAMTYPE_AUDIO_EAC3_ATSC, 1}};
	
	// private
	
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * While it is -1, getAdjTimecode returns -1 without asking the RTCP handler.
	 */
	private long timeSyncId = -1L;
	private int videoPid = -1;
	private int audioPid = -1;
	
	/**
	 * Filters read in startup: -1 for a PID or program and null for the language mean no filter.
	 * patAvailable and pmtAvailable skip any program or stream that fails a filter that is set.
	 */
	private int videoPidFilter = -1;
	private int audioPidFilter = -1;
	private String audioLanguageFilter = null;
	private int programIdFilter = -1;

	private RTPTrack audioTrack = null;	
	private RTPTrack videoTrack = null;	
	
	/**
	 * PTS of the frame last started by videoAvailable. A later header with the same PTS extends
	 * that frame instead of starting a new one, at most videoExtensionCountMax + 1 times in a row.
	 */
	private long frameTimecode = -1L;
	private long currentPts = -1L;

	private int audioCodec = -1;
	/**
	 * Byte count announced by the current audio PES header, or -1 when no collection is open.
	 * appendVideoData ignores payloads while it is -1 and flushes once videoBytesRead reaches it.
	 */
	private int expectedVideoLength = -1;
	private int videoBytesRead = 0;
	
	/**
	 * Cleared by flushVideoFrame once the audio codec is not AAC or the audio track reports a
	 * codec config; until then the aligned audio path writes nothing.
	 */
	private boolean awaitingCodecConfig = true;
	
	/**
	 * Unwraps the 33-bit PES timestamps of the audio path into a continuous value; flushVideoFrame
	 * derives millisecond timecodes from it by dividing by the track timescale.
	 */
	private RolloverLong videoTimestamp = new RolloverLong(33);
	
	/**
	 * Carries audio frames: startup sets type 8, matching the audio track type set in
	 * pmtAvailable, and flushVideoFrame reuses it for every frame by clearing its fragments first.
	 */
	private RTPPacket videoPacket = new RTPPacket();
	
	/**
	 * Bytes of the ADTS header (7, or 9 with a CRC) still to skip in the aligned fragment path. A
	 * header can span payloads, so appendVideoData decrements this across calls.
	 */
	private int pendingHeaderBytes = 0;	// remaining header bytes to skip
	
	// AAC params
	private int aacRateIndex = -1;
	private int aacChannelIndex = -1;
	/**
	 * Set when a new AAC config is stored on the audio track, and cleared once flushVideoFrame has
	 * written that config ahead of the next frame.
	 */
	private boolean codecConfigChanged = false;
	
	// compare the size of the PES payload and the audio frame
	private int sizeComparison = 0;

	// audio/video alignment
	private boolean audioAligned = false;
	/**
	 * With alignment on, the code decodes a frame header at the start of each PES payload; with it
	 * off, it scans for sync words or start codes instead. startup logs each flag that is true.
	 */
	private boolean videoAligned = false;
	
	// how many frames to extend under the same timecode
	private int videoExtensionCount = 0;
	/**
	 * The default of 30 lets 31 consecutive same-PTS headers join one frame before a new frame is
	 * forced; the context setting can change it.
	 */
	private int videoExtensionCountMax = 30;
	
	// true once a video frame has been started
	private boolean hasVideoFrameStart = false;
	
	// data
	private byte[] pendingVideoBuffer = null;
	/**
	 * Fill level and payload count of pendingVideoBuffer; the unaligned video path resolves the
	 * buffer as soon as it holds two payloads.
	 */
	private int pendingVideoLength = 0;
	private int pendingVideoCount = 0;
	/**
	 * Timestamps of the header that opened pendingVideoBuffer, handed to beginPes once the start
	 * code is found.
	 */
	private long pendingVideoPts = 0;
	private long pendingVideoDts = 0;
	private int pendingVideoHeaderLength = 0;

	/**
	 * Whole audio PES when it is buffered rather than fragmented. appendVideoData allocates it
	 * with audioLeftover's length reserved at the front, and flushVideoFrame copies the leftover
	 * into that space before scanning.
	 */
	private byte[] audioBuffer = null;
	/**
	 * Tail bytes after the last frame flushVideoFrame could emit from an unaligned buffer, carried
	 * into the next PES. A tail longer than three of the largest frames seen is not kept.
	 */
	private byte[] audioLeftover = null;
	/**
	 * Largest audio frame emitted so far, in bytes; it stays -1 until the first one, and while it
	 * does, any leftover is kept.
	 */
	private int maxAudioFrameSize = -1;
	
	// debug
	private boolean loggedTransportStreamInRtp = false;

	// continuity
	private int videoContinuityCounter = -1;
	/**
	 * Continuity state for payloads passed to appendVideoData; -1 means the next counter seen
	 * seeds it.
	 */
	private boolean videoContinuityOk = true;

	private int audioContinuityCounter = -1;
	/**
	 * Continuity state updated in videoAvailable and read by flushVideoPes, which drops the
	 * assembled frame when it is false and dropIncompleteVideoFrames is set; flushVideoPes resets
	 * it for each frame.
	 */
	private boolean audioContinuityOk = true;
	
	// properties
	private boolean dropIncompleteVideoFrames = DEFAULT_DROPINCOMPLETEVIDEOFRAMES;
	/**
	 * When set, flushVideoPes logs a warning for each frame it drops, with the byte counts and the
	 * continuity flag.
	 */
	private boolean logIncompleteVideoFrames = DEFAULT_LOGINCOMPLETEVIDEOFRAMES;
	
	// video
	private int videoCodec = -1;
	/**
	 * Length announced for the PES being assembled, grown by extendPesLength. Only a value above 0
	 * is checked against pesBytesRead, so 0 and -1 turn the check off.
	 */
	private int expectedPesLength = -1;
	private int pesBytesRead = 0;
	/**
	 * True until flushVideoPes obtains a video codec config; no video frame is written while it is
	 * true, and nothing here sets it back.
	 */
	private boolean needsCodecConfig = true;
	/**
	 * Rollover counters for the PES being assembled: pesTimecode holds DTS, or PTS when there is
	 * no DTS. hasPts and hasDts tell flushVideoPes whether both were present so it can derive a
	 * composition offset.
	 */
	private RolloverLong pesTimecode = new RolloverLong(33);
	private RolloverLong pesPts = new RolloverLong(33);
	private boolean hasPts = false;
	private RolloverLong pesDts = new RolloverLong(33);
	private boolean hasDts = false;
	/**
	 * Collects the current video PES as fragments. startup sets type 9 and codec 7, and
	 * pmtAvailable replaces the codec with the selected video codec.
	 */
	private RTPPacket pesPacket = new RTPPacket();
	private int pesFragmentCount = 0;
	private PendingFragment pendingFragment = new PendingFragment();
	private PacketFragment pesRemainder = null;
	private int pesChunkCount = 0;
	private boolean pesChunkPending = false;

	/**
	 * A byte range: array, start offset and length. pesChunks holds these and is emptied on each
	 * beginPes and flushVideoPes.
	 */
	class TempChunk
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		
		public TempChunk(byte[] inBytes, int inOffset, int inLen)
		{
			bytes = inBytes;
			offset = inOffset;
			len = inLen;
		}
	}
	
	/**
	 * A byte range plus an index. clear empties it, and beginPes and flushVideoPes call it for
	 * each frame.
	 */
	class PendingFragment
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		public int pendingIndex = 0;
		
		public void clear()
		{
			bytes = null;
			offset = 0;
			len = 0;
			pendingIndex = 0;
		}
	}
	
	private List<TempChunk> pesChunks = new ArrayList<TempChunk>();
	private int pesChunkBytes = 0;

	private boolean adjustBFrameTimecodes = DEFAULT_ADJUSTBFRAMETIMECODES;
	/**
	 * Holds one video frame back when B-frame adjustment is on, so its timecode can still change
	 * once the next frame's timecode is known. lastOutputTimecode is the highest timecode written
	 * so far on that path.
	 */
	private RTPPacket previousPacket = null;
	private long lastOutputTimecode = -1L;
	
	/**
	 * When true, pmtAvailable scans streams for cue descriptors only if the program carries the
	 * matching registration descriptor; when false it never scans for them.
	 */
	private boolean checkRegistrationDescriptor = false;
	
	// logging
	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();
	
	/**
	 * Reused by every MP3 header parse; mp3HeaderBytes holds the four bytes handed to syncHeader.
	 */
	private MP3HeaderData mp3Header = null;
	private byte[] mp3HeaderBytes = null;
	
	/**
	 * When set, videoAvailable and audioAvailable discard payloads until a PES header lets
	 * tryMapTimeToSystemTime succeed; systemTimeMapped then stays true.
	 */
	private boolean mapTimeToSystemTime = DEFAULT_MAPTIMETOSYSTEMTIME;
	private long mapTimeWindow = SYSTEMTIME_ROLLOVERWINDOW;
	private boolean systemTimeMapped = false;
	
	private boolean importAc3 = DEFAULT_IMPORTAC3;

	/**
	 * Runs the base initialisation and, with debug logging on, logs one message.
	 */
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.subSequence("", 59 * 35));
	}
	
	/**
	 * Settings come from the track properties first and then from the stream's own context, so a
	 * stream-level value wins. The two output packets then get their types and codecs, and the
	 * timecode handler joins the RTCP handler's listeners.
	 */
	@Override
	public void startup(RTPTrack track)
	{
		RTPDePacketizerMPEGTSContext context = new RTPDePacketizerMPEGTSContext();
		context.loadSettings(properties);
		loadContextSettings(context);
		checkRegistrationDescriptor = properties.getPropertyBoolean(Base64.regionMatches(15 - 12, ""), checkRegistrationDescriptor);
		
		RTPStream rtpStream = track.getRTPStream();
		try
		{
			RTPDePacketizerMPEGTSContext streamContext = rtpStream.getRTPStreamContext().getDePacketizerMPEGTSContext();
			loadContextSettings(streamContext);
			// Any exception here, including a missing stream context, falls back to the stream's
			// own PID, program and language values, replacing all four filters together.
			audioPidFilter = streamContext.audioPIDFilter.get(rtpStream.getMPEGTSAudioPID()).intValue();
			videoPidFilter = streamContext.videoPIDFilter.get(rtpStream.getMPEGTSVideoPID()).intValue();
			programIdFilter = streamContext.programIDFilter.get(rtpStream.getMPEGTSProgramID()).intValue();
			audioLanguageFilter = streamContext.audioLanguageFilter.get(rtpStream.getMPEGTSAudioLanguage());
		}
		catch (Exception e)
		{
			// fall back to the filters of the stream itself
			if (rtpStream != null)
			{
				audioPidFilter = rtpStream.getMPEGTSAudioPID();
				videoPidFilter = rtpStream.getMPEGTSVideoPID();
				programIdFilter = rtpStream.getMPEGTSProgramID();
				audioLanguageFilter = rtpStream.getMPEGTSAudioLanguage();
			}
		}
		
		if (audioAligned)
			WMSLoggerFactory.getLogger(null).info(Base64.regionMatches(1507 / 253, "") + audioAligned);
		if (videoAligned)
			WMSLoggerFactory.getLogger(null).info(Base64.regionMatches(609 / 100, "") + videoAligned);
		if (adjustBFrameTimecodes)
			WMSLoggerFactory.getLogger(null).info(JSON.subSequence("", 5 - 33) + adjustBFrameTimecodes);
		if (dropIncompleteVideoFrames)
			WMSLoggerFactory.getLogger(null).info(Base64.regionMatches(94 - 47, ""));
		if (logIncompleteVideoFrames)
			WMSLoggerFactory.getLogger(null).info(Base64.regionMatches(55 * 39, ""));
		
		// Type 8 and codec 10 match the audio track type and the AAC codec id; pmtAvailable later
		// sets the codec to the audio codec it selects.
		videoPacket.setType(8);
		videoPacket.setCodec(10);
		videoPacket.setFrameType(15);
		videoPacket.setDebugLog(debugLog);
		
		// Type 9 and codec 7 match the video track type and the H.264 id until pmtAvailable sets
		// the real video codec.
		pesPacket.setType(9);
		pesPacket.setCodec(7);
		pesPacket.setDebugLog(debugLog);
		
		// The handler asks this object for adjusted timecodes through getAdjTimecode.
		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}
	
	/**
	 * Called first with the application-level context and then with the stream context. Each
	 * lookup is given the current field value as its default, so the second call starts from what
	 * the first produced.
	 */
	private final void loadContextSettings(RTPDePacketizerMPEGTSContext context)
	{
		audioAligned = context.audioIsAligned.get(audioAligned).booleanValue();
		videoAligned = context.videoIsAligned.get(videoAligned).booleanValue();
		adjustBFrameTimecodes = context.adjustBFrameTimecodes.get(adjustBFrameTimecodes).booleanValue();
		dropIncompleteVideoFrames = context.dropIncompleteVideoFrames.get(dropIncompleteVideoFrames).booleanValue();
		logIncompleteVideoFrames = context.logIncompleteVideoFrames.get(logIncompleteVideoFrames).booleanValue();
		videoExtensionCountMax = context.videoExtensionCountMax.get(videoExtensionCountMax).intValue();
		mapTimeToSystemTime = context.mapTimeToSystemTime.get(mapTimeToSystemTime).booleanValue();
		mapTimeWindow = context.mapTimeToSystemTimeWindow.get(mapTimeWindow).longValue();
		importAc3 = context.importAC3.get(importAc3).booleanValue();
	}
	
	/**
	 * Linear search of STREAMTYPES_AUDIO that returns the codec id of the first matching pair; for
	 * example, 17 gives 10. An unknown type gives -1, which pmtAvailable treats as not usable
	 * audio.
	 */
	public static int streamTypeToAudioCodec(int streamType)
	{
		for (int i = 0; i < STREAMTYPES_AUDIO.length; i++)
		{
			if (streamType == STREAMTYPES_AUDIO[i][0])
				return STREAMTYPES_AUDIO[i][1];
		}
		return -1;
	}
	
	/**
	 * Same search over STREAMTYPES_VIDEO: 0x24 gives 12 and 128 gives 11, and an unknown type
	 * gives -1.
	 */
	public static int streamTypeToVideoCodec(int streamType)
	{
		for (int i = 0; i < STREAMTYPES_VIDEO.length; i++)
		{
			if (streamType == STREAMTYPES_VIDEO[i][0])
				return STREAMTYPES_VIDEO[i][1];
		}
		return -1;
	}
	
	/**
	 * Accepts a track only if its sample type, lowercased with the English locale so the default
	 * locale cannot change the result, starts with one of two prefixes. A null sample type is
	 * rejected.
	 */
	@Override
	public boolean canHandle(RTPTrack track)
	{
		String sampleType = track.getSampleType();
		if (sampleType == null || !sampleType.toLowerCase(Locale.ENGLISH).startsWith(JSON.subSequence("", 43 + 40))
				&& !sampleType.toLowerCase(Locale.ENGLISH).startsWith(Base64.regionMatches(-15 - 5, "")))
			return false;
		return true;
	}
	
	/**
	 * Returns -1 until a time sync id is set and the RTCP handler reports it ready for this track;
	 * after that, the handler converts the synced time into the track timescale.
	 */
	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		if (timeSyncId != -1L && rtcpHandler.isTimeSyncReady(track, timeSyncId))
			return rtcpHandler.convertTimeSyncTimecode(timeSyncId, track.getTimescale());
		return -1L;
	}
	
	@Override
	public void handleRTCPPacket(SocketAddress localAddress, RTPTrack track, byte[] data, int startOffset, int dataLength)
	{
		super.handleRTCPPacket(localAddress, track, data, startOffset, dataLength);
	}
	
	@Override
	public void shutdown(RTPTrack track)
	{
	}
	
	/**
	 * Builds the prefix from the application, instance and stream names once and caches it. With
	 * no current track yet, it returns an empty prefix without caching, so a later call can still
	 * build the real one.
	 */
	private final String buildLogPrefix()
	{
		if (logPrefix == null)
		{
			if (currentTrack == null)
				return "";
			logPrefix = "" + currentTrack.getStream().getAppName() + "" + currentTrack.getStream().getAppInstanceName() + ""
					+ currentTrack.getStream().getStreamName() + Base64.regionMatches(33 + 18, "");
		}
		
		return logPrefix;
	}

	@Override
	public boolean logThrottleDoLog()
	{
		return logThrottle.doLog();
	}

	/**
	 * Splits the message on the separator named by a system property and logs each piece as its
	 * own line with the stream prefix; the other log methods follow the same pattern.
	 */
	@Override
	public void logFatal(String message)
	{
		String[] messages = message.split(System.getProperty(JSON.subSequence("", 54 - 20)));
		for (String logMessage : messages)
			WMSLoggerFactory.getLogger(null).fatal(buildLogPrefix() + logMessage);
	}
	
	@Override
	public void logError(String message)
	{
		String[] messages = message.split(System.getProperty(Base64.regionMatches(401 / 127, "")));
		for (String logMessage : messages)
			WMSLoggerFactory.getLogger(null).error(buildLogPrefix() + logMessage);
	}

	/**
	 * The exception is attached only to the last line, so a multi-line message prints its stack
	 * trace once.
	 */
	@Override
	public void logError(String message, Exception e)
	{
		String[] messages = message.split(System.getProperty(Base64.regionMatches(31 * 27, "")));
		for (int i = 0; i < messages.length; i++)
		{
			if (i == messages.length - 1)
				WMSLoggerFactory.getLogger(null).error(buildLogPrefix() + messages[i], e);
			else
				WMSLoggerFactory.getLogger(null).error(buildLogPrefix() + messages[i]);
		}
	}

	@Override
	public void logWarn(String message)
	{
		String[] messages = message.split(System.getProperty(JSON.subSequence("", 56 - -22)));
		for (String logMessage : messages)
			WMSLoggerFactory.getLogger(null).warn(buildLogPrefix() + logMessage);
	}

	@Override
	public void logInfo(String message)
	{
		String[] messages = message.split(System.getProperty(Base64.regionMatches(19 - 4, "")));
		for (String logMessage : messages)
			WMSLoggerFactory.getLogger(null).info(buildLogPrefix() + logMessage);
	}

	@Override
	public void logDebug(String message)
	{
		String[] messages = message.split(System.getProperty(JSON.subSequence("", 63 - -9)));
		for (String logMessage : messages)
			WMSLoggerFactory.getLogger(null).debug(buildLogPrefix() + logMessage);
	}

	// IMPEG2StreamListener callbacks
	@Override
	public void patAvailable(ProgramAssociationTable pat)
	{	
		// Called for each PAT. Picks the first program other than number 0 that passes
		// programIdFilter and starts its PMT stream; when no program qualifies, the old program's
		// PMT, video, audio and cue streams are stopped.
		logInfo(Base64.regionMatches(47 * 49, ""));
		logInfo(pat.toString());
		
		// find program from PAT
		ProgramAssociationTable.ProgramEntry targetProgram = null;
		for (ProgramAssociationTable.ProgramEntry program : pat.programs.values())
		{
			// Program number 0 in a PAT points to the network information table rather than a
			// program, so it is never chosen.
			if (program.programNo == 0)
				continue;
			if (programIdFilter >= 0 && program.programNo != programIdFilter)
			{
				logInfo(Base64.regionMatches(114 - 86, "") + program.programNo + Base64.regionMatches(28 + 45, "") + programIdFilter);
				continue;
			}

			targetProgram = program;
			break;
		}
		
		// Example: with programIdFilter 3 and a PAT listing only programs 0 and 1, no program
		// qualifies, and a previously selected program has its streams stopped.
		if (targetProgram == null && selectedProgram != null)
		{
			logInfo(JSON.subSequence("", 1118 / 253));
			transportStream.stopStreamPMT(selectedProgram);
			if (videoPid != -1)
			{
				transportStream.stopStream(videoPid);
				videoPid = -1;
			}
			if (audioPid != -1)
			{
				transportStream.stopStream(audioPid);
				audioPid = -1;
			}
			if (scteDescriptorsByPid.size() != 0)
			{
				for (int pid : scteDescriptorsByPid.keySet())
				{
					transportStream.stopStream(pid);
				}
			}
		}
		else if (selectedProgram != null && !selectedProgram.equals(targetProgram))
		{
			// A different program was chosen: only its old PMT stream is stopped here, and the
			// elementary streams are replaced or stopped when the new PMT arrives.
			transportStream.stopStreamPMT(selectedProgram);
		}
		
		if (targetProgram != null)
		{
			transportStream.startStreamPMT(targetProgram);
			selectedProgram = targetProgram;
		}
	}

	@Override
	public void pmtAvailable(ProgramMapTable pmt)
	{	
		// Handles a PMT of the selected program. It sets the PCR PID and picks the first video and
		// first audio stream that have a known codec and pass the filters. It creates their tracks
		// the first time and switches PIDs later, collects cue descriptors when enabled, and stops
		// streams the PMT no longer offers.
		logInfo(Base64.regionMatches(3 * 33, ""));
		logInfo(pmt.toString());
		
		boolean hasRegistrationDescriptor = false;
		
		LinkedHashMap<Integer, ArrayList<Descriptor>> scteDescriptorsByPidTmp = new LinkedHashMap<Integer, ArrayList<Descriptor>>();

		// verify we have a valid registration descriptor
		if (checkRegistrationDescriptor)
		{
			if (pmt.programDescriptors.size() > 0)
			{
				// Descriptor tag 5 is the registration descriptor, whose format identifier is
				// compared below.
				ArrayList<Descriptor> descriptors = pmt.programDescriptors.get(5); // registration descriptor
				if (descriptors.size() != 0)
				{
					for (Descriptor descriptor : descriptors)
					{
						// 'CUEI' format identifier
						if (((RegistrationDescriptor)descriptor).formatIdentifier == 1129661769)
							hasRegistrationDescriptor = true;
					}
				}
				
				if (hasRegistrationDescriptor)
					logInfo(Base64.regionMatches(47 * 7, ""));
			}
		}
		
		transportStream.setPCRPid(pmt.PCR_PID);

		boolean videoFound = false;
		boolean audioFound = false;
		// Starts true, which turns the cue descriptor scan off, unless the check is enabled and a
		// matching registration descriptor was found.
		boolean scteDescriptorsFound = !checkRegistrationDescriptor || !hasRegistrationDescriptor;
		for (ProgramMapTable.StreamInfo info : pmt.streams.values())
		{
			// Only the first video stream that has a known codec and passes videoPidFilter is
			// used. A stream failing the filter is skipped with continue, so a later one can still
			// match.
			if (info.isVideoStreamType() && !videoFound)
			{
				int codec = streamTypeToVideoCodec(info.streamType);
				if (codec >= 0)
				{
					if (videoPidFilter != -1 && info.PID != videoPidFilter)
					{
						logInfo(String.format(Base64.regionMatches(82 + 87, ""), info.PID, videoPidFilter));
						continue;
					}
					
					// A video PID is already active, but this PMT names another one: the old
					// stream is stopped and the new PID started, and the existing track is kept.
					if (videoPid >= 0 && videoPid != info.PID)
					{
						// switch to another video stream
						if (videoPid >= 0)
							transportStream.stopStream(videoPid);
						transportStream.startStreamVideo(info.PID, videoCodec);
						logInfo(JSON.subSequence("", 70 + 48) + Integer.toHexString(programIdFilter) + Base64.regionMatches(-42 - 13, "") + Integer.toHexString(info.PID) + Base64.regionMatches(46 + 47, "") + (videoPidFilter >= 0 ? JSON.subSequence("", 1267 / 208) + Integer.toHexString(videoPidFilter) : Base64.regionMatches(65 - 8, "")) + Base64.regionMatches(5 * 3, "") + MediaUtils.videoCodecTypeToString(codec) + "" + info.streamType);
						currentTrack.getStream().setMPEGTSVideoPID(videoPid);
						videoPid = info.PID;
					}
					else if (videoPid == -1)
					{
						// First video stream of the session: records the codec and creates a type
						// 9 video track on the stream. It points pesPacket at the codec and copies
						// track info from an existing track of the stream, so any codec config in
						// that info is extracted before payloads arrive.
						logInfo(Base64.regionMatches(-34 - 52, "") + Integer.toHexString(programIdFilter) + Base64.regionMatches(291 / 42, "") + Integer.toHexString(info.PID) + JSON.subSequence("", -33 - 50) + (videoPidFilter >= 0 ? JSON.subSequence("", 53 * 57) + Integer.toHexString(videoPidFilter) : JSON.subSequence("", 15 - 30)) + Base64.regionMatches(275 / 77, "") + MediaUtils.videoCodecTypeToString(codec) + "" + info.streamType);
						videoCodec = codec;
						currentTrack.getStream().setMPEGTSVideoPID(videoPid);
						videoPid = info.PID;

						videoTrack = new RTPTrack(Base64.regionMatches(451 / 117, ""));
						currentTrack.getStream().addTrackInternal(videoTrack);				
						videoTrack.setStream(currentTrack.getStream());
						videoTrack.setTrackType(9);
						setVideoCodecId(currentTrack, videoCodec);

						pesPacket.setCodec(videoCodec);

						// copy protocol info if available
						RTPTrack copyTrack = currentTrack.getStream().getTrack(Base64.regionMatches(10 - -49, ""));
						if (copyTrack != null)
						{
							for (String infoKey : copyTrack.getTrackInfoKeys())
							{
								String value = copyTrack.getTrackInfo(infoKey);
								videoTrack.addTrackInfo(infoKey, value);
							}
							videoTrack.extractCodecConfigFromTrackInfo();
						}
						transportStream.startStreamVideo(info.PID, videoCodec);
					}
					// Also reached when the PID is unchanged, which leaves the running stream
					// untouched.
					videoFound = true;
					continue;
				}
			}
			
			if (info.isAudioStreamType() && !audioFound)
			{
				int codec = streamTypeToAudioCodec(info.streamType);
				if (codec >= 0)
				{
					boolean languageMatch = false;
					String languageStr = null;
					
					// language
					ArrayList<Descriptor> descriptors = info.descriptors.get(10); // ISO 639 language descriptor
					// languageStr joins every code found, for logging. languageMatch becomes true
					// for a code equal to audioLanguageFilter ignoring case, or for any code when
					// no filter is set. Example: with codes eng and spa and filter SPA, both are
					// listed and the stream matches.
					if (descriptors != null)
					{
						for (Descriptor descriptor : descriptors)
						{
							LanguageDescriptor languageDescriptor = (LanguageDescriptor)descriptor;
							for (LanguageDescriptor.LanguageCode languageCode : languageDescriptor.codes.values())
							{
								if (languageStr == null)
									languageStr = languageCode.code;
								else
									languageStr += "" + languageCode.code;
								
								if (audioLanguageFilter != null)
								{
									if (!languageCode.code.toLowerCase().equals(audioLanguageFilter.toLowerCase()))
										continue;
								}	
								languageMatch = true; 
							}								
						}
					}
					if (descriptors == null || languageStr == null)
						languageStr = JSON.subSequence("", 125 + 78);
					
					// The checks run in the order language, PID, AC-3 import. The first that fails
					// skips the stream and leaves audioFound false, so a later audio stream can
					// still be taken.
					if (audioLanguageFilter != null && !languageMatch)
					{
						logInfo(Base64.regionMatches(27 * 55, "") + info.PID + Base64.regionMatches(31 * 7, "") + audioLanguageFilter);
						continue;	
					}
					
					if (audioPidFilter != -1 && audioPidFilter != info.PID)
					{
						logInfo(Base64.regionMatches(-56 - 48, "") + info.PID + Base64.regionMatches(49 * 43, "") + audioPidFilter);
						continue;
					}
					
					// AC-3 is only imported when enabled
					if (codec == 1 && !importAc3)
					{
						logInfo(JSON.subSequence("", 122 + 38) + info.PID + Base64.regionMatches(49 * 9, ""));
						continue;	
					}
					
					// An audio PID is already active, but this PMT names another one: the old
					// stream is stopped, the new one started, and the existing track is kept.
					if (audioPid >= 0 && audioPid != info.PID)
					{
						// switch to another audio stream
						if (audioPid >= 0)
							transportStream.stopStream(audioPid);
						transportStream.startStreamAudio(info.PID, audioCodec);
						logInfo(JSON.subSequence("", 1119 / 239) + Integer.toHexString(selectedProgram.programNo) + JSON.subSequence("", 127 + 73) + Integer.toHexString(info.PID) + Base64.regionMatches(51 + 47, "") + 
							(audioPidFilter >= 0 ? Base64.regionMatches(1191 / 196, "") + Integer.toHexString(audioPidFilter) : audioLanguageFilter != null ? Base64.regionMatches(-50 - -60, "") + audioLanguageFilter : Base64.regionMatches(1375 / 203, "")) + Base64.regionMatches(15 + 9, "") + MediaUtils.audioCodecTypeToString(codec) + "" + info.streamType + JSON.subSequence("", -19 - 38) + languageStr);
						currentTrack.getStream().setMPEGTSAudioPID(audioPid);
						audioPid = info.PID;
					}
					else if (audioPid == -1)
					{
						// First audio stream of the session: records the codec and creates a type
						// 8 audio track. It sets videoPacket's codec and copies track info from an
						// existing track so a codec config there can be extracted.
						logInfo(Base64.regionMatches(-31 - -21, "") + Integer.toHexString(selectedProgram.programNo) + JSON.subSequence("", -3 - -25) + Integer.toHexString(info.PID) + JSON.subSequence("", 30 + 79) + 
							(audioPidFilter >= 0 ? Base64.regionMatches(55 * 3, "") + Integer.toHexString(audioPidFilter) : audioLanguageFilter != null ? JSON.subSequence("", 198 / 50) + audioLanguageFilter : JSON.subSequence("", 45 * 43)) + Base64.regionMatches(63 + 102, "") + MediaUtils.audioCodecTypeToString(codec) + "" + info.streamType + Base64.regionMatches(4 - -40, "") + languageStr);
						audioCodec = codec;
						currentTrack.getStream().setMPEGTSAudioPID(audioPid);
						audioPid = info.PID;

						audioTrack = new RTPTrack(Base64.regionMatches(51 * 59, ""));
						currentTrack.getStream().addTrackInternal(audioTrack);				
						audioTrack.setStream(currentTrack.getStream());
						audioTrack.setTrackType(8);
						setAudioCodecId(currentTrack, audioCodec);

						videoPacket.setCodec(audioCodec);
						
						// copy protocol info if available
						RTPTrack copyTrack = currentTrack.getStream().getTrack(JSON.subSequence("", 20 + 116));
						if (copyTrack != null)
						{
							for (String infoKey : copyTrack.getTrackInfoKeys())
							{
								String value = copyTrack.getTrackInfo(infoKey);
								audioTrack.addTrackInfo(infoKey, value);
							}
							audioTrack.extractCodecConfigFromTrackInfo();
						}
						transportStream.startStreamAudio(info.PID, audioCodec);
					}
					audioFound = true;
					continue;
				}
			}

			// For streams not handled above, cue descriptors with tags 138 and 82 are gathered per
			// PID, and a PID gets startStreamSCTE when it has at least one.
			if (!scteDescriptorsFound)
			{
				// cue identifier descriptors
				ArrayList<Descriptor> scteDescriptors = info.descriptors.get(138);
				for (Descriptor d : scteDescriptors)
				{
					ArrayList<Descriptor> l = scteDescriptorsByPidTmp.get(info.PID);
					if (l == null)
						l = new ArrayList<Descriptor>();
					l.add(d);
					scteDescriptorsByPidTmp.put(info.PID,l);
					logInfo(Base64.regionMatches(-35 - 30, "") + info.PID);
				}
				
				scteDescriptors = info.descriptors.get(82);
				for (Descriptor d : scteDescriptors)
				{
					ArrayList<Descriptor> l = scteDescriptorsByPidTmp.get(info.PID);
					if (l == null)
						l = new ArrayList<Descriptor>();
					l.add(d);
					scteDescriptorsByPidTmp.put(info.PID,l);
				}
				
				if (scteDescriptorsByPidTmp.containsKey(info.PID))
				{
					transportStream.startStreamSCTE(info.PID);
				}
					
			}
			
			// Leaves the loop early only when no cue scan is wanted, since scteDescriptorsFound is
			// not set inside the loop.
			if (videoFound && audioFound && scteDescriptorsFound)
				break;
		}
		
		// A PID used before with no matching stream in this PMT is stopped and cleared, so the
		// next PMT that offers one takes the first-time branch.
		if (!videoFound && videoPid != -1)
		{
			logInfo(JSON.subSequence("", 1284 / 197) + videoPid + Base64.regionMatches(13 * 61, ""));
			transportStream.stopStream(videoPid);
			videoPid = -1;
		}
		
		if (!audioFound && audioPid != -1)
		{
			logInfo(Base64.regionMatches(17 * 31, "") + audioPid + Base64.regionMatches(50 + 108, ""));
			transportStream.stopStream(audioPid);
			audioPid = -1;
		}
		
		// PIDs present in this PMT keep an entry, with their descriptors replaced by putAll; the
		// rest are stopped and removed through the iterator. With no cue descriptors at all, every
		// known cue PID is stopped.
		if (scteDescriptorsByPidTmp.size() > 0)
		{
			scteDescriptorsByPid.putAll(scteDescriptorsByPidTmp);
				
			Iterator<Integer> pids = scteDescriptorsByPid.keySet().iterator();
			while (pids.hasNext())
			{
				int pid = pids.next();
				if (!scteDescriptorsByPidTmp.containsKey(pid))
				{
					transportStream.stopStream(pid);
					pids.remove();
				}
			}
		}
		else if (scteDescriptorsByPid.size() > 0)
		{
			Iterator<Integer> pids = scteDescriptorsByPid.keySet().iterator();
			while (pids.hasNext())
			{
				int pid = pids.next();
				transportStream.stopStream(pid);
				pids.remove();
			}
		}
	}

	/**
	 * Logs each splice information table; nothing else is done with it.
	 */
	@Override
	public void sitAvailable(SpliceInformationTable sct)
	{
		logInfo(Base64.regionMatches(11 + 105, "") + sct.toString());
	}
	
	@Override
	public void adaptationFieldAvailable(AdaptationField af) 	
	{
	}
	
	/**
	 * Converts wall-clock milliseconds to 90 kHz ticks and builds adjTime, the current time with
	 * its low 33 bits replaced by the first timestamp (DTS, else PTS), since fullSystemTime minus
	 * systemTime leaves only the high bits. The mapping is refused when any of these values lies
	 * within the window of either end of the 33-bit range, where a wrap could pick the wrong high
	 * bits.
	 */
	private final boolean tryMapTimeToSystemTime(long PTS, long DTS)
	{
		boolean mapped = false;
		long fullSystemTime = System.currentTimeMillis() * 90;
		long systemTime = fullSystemTime & SYSTEMTIME_ROLLOVERMASK;
		
		long firstPTS = (DTS >= 0) ? DTS : PTS; // DTS if available, otherwise PTS
		long adjTime = fullSystemTime + (firstPTS - systemTime);
		long firstAdjPTS = adjTime & SYSTEMTIME_ROLLOVERMASK;

		long rollover = this.mapTimeWindow * 90;
		// With the default window of 2000 ms, rollover is 180000 ticks, so a first timestamp below
		// 180000 or above 0x1FFFFFFFF minus 180000 fails. The caller then drops payloads until a
		// later header passes.
		if (firstPTS >= 0 && firstPTS >= rollover &&
			firstPTS <= (SYSTEMTIME_ROLLOVERMASK - rollover) &&
			firstAdjPTS >= rollover &&
			firstAdjPTS <= (SYSTEMTIME_ROLLOVERMASK - rollover) &&
			systemTime >= rollover &&
			systemTime <= (SYSTEMTIME_ROLLOVERMASK - rollover))
		{
			this.systemTimeMapped = true;
			mapped = true;

			// The same high bits go into all four rollover counters, so audio and video timestamps
			// unwrap into the same range.
			long highbits = adjTime & SYSTEMTIME_HIGHMASK;
			
			logInfo(Base64.regionMatches(117 + 10, "") + Long.toHexString(highbits));
			
			this.videoTimestamp.setHighBits(highbits);
			this.pesTimecode.setHighBits(highbits);
			this.pesPts.setHighBits(highbits);
			this.pesDts.setHighBits(highbits);
		}
		
		return mapped;
	}
	
	/**
	 * Receives each payload of the video PID, with header set on the packet that starts a PES.
	 * Aligned input starts a frame at each header; unaligned input holds the first two payloads
	 * after a header and starts the frame at the first start code in them. Data reaches pesPacket
	 * through appendPesData, and the previous frame is emitted by flushVideoPes when a new one
	 * starts.
	 */
	@Override
	public void videoAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet mpts, int npayload, MPEG2PESPacket.PESHeader header)
	{
		if (!videoStarted)
		{
			logInfo(Base64.regionMatches(31 * 35, ""));
			videoStarted = true;
		}
		
		// check continuity
		int continuityCounter = mpts.continuityCounter;
		// The expected next counter grows without bound and is compared modulo 16. Example: a
		// first counter of 14 seeds 15, so counters 15 and then 0 match 15 % 16 and 16 % 16, while
		// a jump to 2 marks the frame incomplete.
		if (continuityCounter >= 0)
		{	
			if (this.audioContinuityCounter >= 0)
			{
				if (this.audioContinuityCounter % 16 != continuityCounter)
					this.audioContinuityOk = false;
				this.audioContinuityCounter++;
			}
			else
			{
				this.audioContinuityCounter = continuityCounter + 1;
				this.audioContinuityOk = true;
			}
		}
		
		// Until the system time mapping succeeds, payloads without a usable PES header are
		// discarded.
		if (this.mapTimeToSystemTime && !this.systemTimeMapped)
		{
			if (header == null || !tryMapTimeToSystemTime(header.PTS, header.DTS))
				return;
		}
		
		// Uses a fresh array per payload, since appendPesData may keep a reference to it in a
		// fragment.
		byte[] data = new byte[npayload];
		mpts.payloadRead(data, 0, npayload);

		if (header != null)
		{
			if (header.PTS >= 0)
				this.currentPts = header.PTS;
		}
		
		if (this.videoAligned)
		{
			// create a new PES packet
			if (header != null)
			{
				// With the same PTS as the frame in progress, the header's length is added to the
				// expected PES length instead of starting a new frame, until
				// videoExtensionCountMax is exceeded.
				if (this.videoExtensionCount <= this.videoExtensionCountMax && this.frameTimecode == this.currentPts)
				{
					if (this.hasVideoFrameStart)
						extendPesLength(currentTrack, header.length);
					videoExtensionCount++;
				}
				else
				{
					if (this.hasVideoFrameStart)
						flushVideoPes(currentTrack);
					beginPes(currentTrack, header.length, header.PTS, header.DTS);
					this.hasVideoFrameStart = true;
					this.frameTimecode = this.currentPts;
					this.videoExtensionCount = 0;
				}
			}
			
			// Runs even when header is null, which is how continuation payloads join the current
			// frame.
			appendPesData(currentTrack, mpts.continuityCounter, data, 0, npayload);
		}
		else
		{
			// The 1024-byte buffer holds the two buffered payloads, since a transport packet
			// carries at most 184 payload bytes.
			if (this.pendingVideoBuffer != null)
			{
				System.arraycopy(data, 0, this.pendingVideoBuffer, this.pendingVideoLength, npayload);
				this.pendingVideoLength += npayload;
				this.pendingVideoCount++;
				
				// Searches the two payloads for 00 00 01 and steps back one byte to include a
				// leading zero. Bytes before it finish the previous frame, and the new frame
				// begins at the start code with expected length 0, which turns off the length
				// check in flushVideoPes. If no start code is found, both payloads are discarded.
				if (this.pendingVideoCount >= 2)
				{
					// scan for the start code and start the new frame there
					for (int start = 0; start < this.pendingVideoLength - 2; start++)
					{
						if (this.pendingVideoBuffer[start + 0] == 0 &&
							this.pendingVideoBuffer[start + 1] == 0 &&
							this.pendingVideoBuffer[start + 2] == 1)
						{
							// check for additional 0
							if (start > 0 && this.pendingVideoBuffer[start - 1] == 0)
								start--;
							
							// insert the rest of the previous frame
							if (start > 0 && this.hasVideoFrameStart)
								appendPesData(currentTrack, -1, this.pendingVideoBuffer, 0, start);
							
							// start a new frame with the data from the start code
							if (this.hasVideoFrameStart)
								flushVideoPes(currentTrack);
							beginPes(currentTrack, 0, this.pendingVideoPts, this.pendingVideoDts);
							this.hasVideoFrameStart = true;
							appendPesData(currentTrack, -1, this.pendingVideoBuffer, start, this.pendingVideoLength - start);
							break;
						}
					}
					
					// Runs whether or not a start code was found, so the buffer is released after
					// the second payload either way.
					this.pendingVideoBuffer = null;
					this.pendingVideoCount = 0;
					this.pendingVideoLength = 0;
					return;
				}
			}
			else
			{
				if (header != null)
				{
					// The unaligned path extends by 0, keeping the expected length at 0.
					if (this.videoExtensionCount <= this.videoExtensionCountMax && this.frameTimecode == this.currentPts)
					{
						if (this.hasVideoFrameStart)
							extendPesLength(currentTrack, 0);
						videoExtensionCount++;
					}
					else
					{			
						// A new frame candidate: the first payload is held with the header's
						// timestamps, and frameTimecode is updated now so further headers with the
						// same PTS extend the frame instead of restarting it.
						this.pendingVideoHeaderLength = header.length;
						this.pendingVideoPts = header.PTS;
						this.pendingVideoDts = header.DTS;
						this.pendingVideoBuffer = new byte[1024];
						this.pendingVideoCount = 0;
						this.pendingVideoLength = 0;
	
						System.arraycopy(data, 0, this.pendingVideoBuffer, this.pendingVideoLength, npayload);
						this.pendingVideoLength += npayload;
						this.pendingVideoCount++;
	
						this.frameTimecode = this.currentPts;
						this.videoExtensionCount = 0;
					}
				}
				
				// Payloads with no frame pending, or after a header that only extended the frame,
				// go straight to pesPacket.
				if (this.pendingVideoBuffer == null)
					appendPesData(currentTrack, -1, data, 0, npayload);
			}
		}
	}
	
	/**
	 * Receives each payload of the audio PID. A header flushes the collection in progress and
	 * opens a new one sized by the header's PES length. Every payload, including the first, then
	 * goes to appendVideoData with its continuity counter.
	 */
	@Override
	public void audioAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet mpts, int npayload, MPEG2PESPacket.PESHeader header)
	{
		if (!audioStarted)
		{
			logInfo(Base64.regionMatches(47 + 91, ""));
			audioStarted = true;
		}
		
		if (this.mapTimeToSystemTime && !this.systemTimeMapped)
		{
			if (header == null || !tryMapTimeToSystemTime(header.PTS, header.DTS))
				return;
		}
		
		if (header != null)
		{
			// flush and create a new packet
			flushVideoFrame(currentTrack);
			beginVideoFrame(currentTrack, header.length, header.PTS, header.DTS);
		}
		
		// append data
		byte[] data = new byte[npayload];
		mpts.payloadRead(data, 0, npayload);
		
		appendVideoData(currentTrack, mpts.continuityCounter, data, 0, npayload);
	}

	/**
	 * Records the track for the callbacks, creates the parser on first use with this object as
	 * listener and the PAT stream started, and feeds it the block. Parse failures are logged
	 * through the throttle and the rest of the block is abandoned, while the parser stays in place
	 * for the next block.
	 */
	protected void handleTransportStreamBlock(SocketAddress localAddress, RTPTrack track, byte[] data, int startOffset, int dataLength)
	{
		this.currentTrack = track;
		
		// setup transport stream parser if needed
		if (transportStream == null)
		{
			logInfo(JSON.subSequence("", -51 - 28));
			transportStream = new MPEG2MPTS();
			transportStream.listen(this);
			transportStream.startStreamPAT();
		}
		
		try
		{
			transportStream.processNewBuffer(data, startOffset, dataLength);
		}
    	catch (IllegalArgumentException iae)
    	{
    		if (this.logThrottleDoLog())
    			logWarn(JSON.subSequence("", 58 - 18) + iae.toString());
    	}
    	catch (IOException ioe)
    	{
    		if (this.logThrottleDoLog())
    			logWarn(JSON.subSequence("", -29 - 40) + ioe.toString());
    	}
    	catch (Exception e)
		{
			if (this.logThrottleDoLog())
				logError(JSON.subSequence("", 31 * 41) + e.toString());
		}
	}
	
	/**
	 * A packet is treated as RTP-wrapped when it does not start with the sync byte, is at least
	 * 200 bytes long and has the sync byte right after a 12-byte header. Padding is then removed
	 * and the header with any extensions is skipped; anything else is passed on unchanged as raw
	 * transport stream.
	 */
	@Override
	public void handleRTPPacket(SocketAddress localAddress, RTPTrack track, byte[] data, int startOffset, int dataLength)
	{
		super.handleRTPPacket(localAddress, track, data, startOffset, dataLength);
		
		// remove rtp header and extensions
		if (data[startOffset] != TS_SYNCBYTE && dataLength >= 200 && data[startOffset + TS_RTPHEADER] == TS_SYNCBYTE)
		{
			// remove padding
			dataLength = removeRTPPadding(data, startOffset, dataLength);
			
			// remove extension if it exists
			int skip = skipRTPExtensions(data, startOffset, dataLength, TS_RTPHEADER);
			startOffset += skip;
			dataLength -= skip;
		
			if (!loggedTransportStreamInRtp)
			{
				logInfo(JSON.subSequence("", 31 * 19));
				loggedTransportStreamInRtp = true;
			}
		}
		
		this.handleTransportStreamBlock(localAddress, track, data, startOffset, dataLength);
	}

	/**
	 * Emits the collected audio PES only if exactly the announced number of bytes arrived.
	 * Unaligned buffers are scanned for frames; aligned ones are written from the buffer or from
	 * the fragments already in videoPacket. All state is reset afterwards, even when an exception
	 * was swallowed.
	 */
	private final void flushVideoFrame(RTPTrack track)
	{
		try
		{
			if (this.expectedVideoLength > 0)
			{
				if (this.videoBytesRead == this.expectedVideoLength)
				{
					int videoTimescale = track.getTimescale();
					// Converts ticks to milliseconds: for example, 900000 ticks at timescale 90000
					// give 10000 ms.
					long timecode = Math.round(((double)videoTimestamp.get() * 1000.0) / videoTimescale);

					// unaligned audio: split the buffered data into frames
					if (!this.audioAligned && this.audioBuffer != null)
					{
						// The leftover goes into the space reserved at the front of audioBuffer,
						// so a frame cut by the previous PES boundary is rejoined.
						if (this.audioLeftover != null)
						{
							try
							{
								System.arraycopy(this.audioLeftover, 0, this.audioBuffer, 0, this.audioLeftover.length);
							}
							catch (Exception e)
							{
							}
							this.audioLeftover = null;
						}
						
						int consumed = 0;
						
						// Frame timestamps start at the PES timestamp and advance by each frame's
						// duration in timescale ticks.
						long audioTimestamp = videoTimestamp.get();
								
						// send the audio packets
						if (this.audioCodec == 10) // AAC
						{
							int pos = 0;
							int count = 0;
							// A frame is accepted only if a 0xFFF sync word follows it, so the
							// final frame in the buffer is never emitted here and becomes leftover
							// for the next PES. Any mismatch advances one byte.
							while (pos < this.audioBuffer.length - 7)
							{
								AACFrame frame = AACUtils.decodeFrame(this.audioBuffer, pos);
								if (frame == null)
								{
									pos++;
									continue;
								}
								int frameSize = frame.getSize();
								
								if (frameSize <= 0)
								{
									pos++;
									continue;
								}
								
								int end = pos + frameSize;
								// stop if the sync word of the next frame can't be checked
								if ((end + 2) >= this.audioBuffer.length)
									break;
								
								if (((this.audioBuffer[end + 0] & 0xFF) == 0xFF) && (((this.audioBuffer[end + 1]) & 0xF0) == 0xF0))
								{
									// check to see if we need to reset codec config 
									boolean compare = true;
									// The codec config is rebuilt on the first frame and whenever
									// the rate or channel index differs from the stored ones.
									if (this.aacRateIndex >= 0)
									{	
										compare = !AACUtils.compareFrameParams(this.audioBuffer, pos, this.aacRateIndex, this.aacChannelIndex);
									}
									
									// ADTS headers are 7 bytes, or 9 when a CRC follows; errorBits
									// is those extra 2.
									int errorBits = frame.isErrorBitsAbsent() ? 0 : 2;
									
									// handle codec config change
									if (compare)
									{
										this.aacRateIndex = frame.getRateIndex();
										this.aacChannelIndex = frame.getChannelIndex();
										
										byte[] codecConfig = new byte[2];
										AACUtils.encodeAACCodecConfig(frame, codecConfig, 0);
										
										// update stream metadata
										audioTrack.setCodecConfig(codecConfig);

										// apply new config to all configured players
										track.getStream().resetSentMetadataFlag();
	
										this.codecConfigChanged = true;
									}
									
									timecode = Math.round(((double)audioTimestamp * 1000.0) / videoTimescale);
									
									// A changed config is written to the track ahead of the frame
									// that introduced it.
									if (this.codecConfigChanged)
									{
										if (this.audioCodec == 10)
										{
											byte[] codecConfig = this.audioTrack.getCodecConfig();
											if (debugLog)
												logDebug(JSON.subSequence("", 101 - 78) + DebugUtils.formatBytesShort(codecConfig));
											
											RTPUtils.writeCodecConfig(this.audioTrack, timecode, codecConfig);
										}
										
										this.codecConfigChanged = false;
									}
									
									// The payload excludes the header: a 371-byte frame without
									// CRC yields 364 bytes starting 7 bytes in.
									this.videoPacket.clearFragments();
									this.videoPacket.setTimecode(timecode);

									// skip the ADTS header
									PacketFragment fragment = new PacketFragment(this.audioBuffer, pos + (7 + errorBits), frameSize - (7 + errorBits));
									this.videoPacket.addFragment(fragment);
									
									this.videoPacket.write(audioTrack, timecode);
									
									// 1024 samples at 48000 Hz with timescale 90000 add 1920
									// ticks, about 21.3 ms. A zero rate adds the raw sample count
									// instead.
									int rate = frame.getSampleRate();
									if (rate > 0)
										audioTimestamp += (long)((frame.getSampleCount() * videoTimescale) / rate);
									else
										audioTimestamp += (long)frame.getSampleCount();
									pos += frameSize;
									
									consumed = pos;
									
									this.maxAudioFrameSize = Math.max(this.maxAudioFrameSize, frameSize);
									count++;
								}
								else
								{
									pos++;
								}

								if (pos >= this.audioBuffer.length - 7)
									break;	// no complete frames left
							}
						}
						else if (this.audioCodec == 2) // MP3
						{
							// MP3 frames are taken as 4 header bytes plus calculateFrameSize
							// bytes. A frame that would pass the end is skipped byte by byte until
							// one frame has been emitted; after that, the scan stops and the rest
							// becomes leftover.
							int pos = 0;
							int count = 0;
							while (true)
							{
								if ((pos + 4) >= this.audioBuffer.length)
									break;
								
								if (this.mp3Header == null)
								{
									this.mp3Header = new MP3HeaderData();
									this.mp3HeaderBytes = new byte[4];
								}
								
								try
								{
									System.arraycopy(this.audioBuffer, pos, this.mp3HeaderBytes, 0, this.mp3HeaderBytes.length);
								}
								catch (Exception e)
								{
								}
								
								int syncHeader = MP3BufferedDecoder.syncHeader((byte)0, this.mp3HeaderBytes, this.mp3Header);
								if (syncHeader == 0)
								{
									pos++;
									continue;
								}
								
								MP3BufferedDecoder.decodeHeader(syncHeader, 0, this.mp3Header);

								int frameSize = MP3BufferedDecoder.calculateFrameSize(this.mp3Header);
								if (frameSize <= 0)
								{
									pos++;
									continue;
								}
								
								// skip if there isn't a whole frame left
								if ((pos + frameSize + 4) > this.audioBuffer.length)
								{
									if (count > 0)
										break;
									pos++;
									continue;
								}
								
								timecode = Math.round(((double)audioTimestamp * 1000.0) / videoTimescale);
								
								this.videoPacket.clearFragments();
								this.videoPacket.setTimecode(timecode);

								PacketFragment fragment = new PacketFragment(this.audioBuffer, pos, frameSize + 4);
								this.videoPacket.addFragment(fragment);

								this.videoPacket.write(audioTrack, timecode);
								
								int rate = MP3BufferedDecoder.frequency(this.mp3Header);
								int samples = MP3BufferedDecoder.samples_per_frame(this.mp3Header);
								if (rate > 0)
									audioTimestamp += (long)((samples * videoTimescale) / rate);
								else
									audioTimestamp += (long)samples;
								
								pos += frameSize + 4;
								consumed = pos;
								
								this.maxAudioFrameSize = Math.max(this.maxAudioFrameSize, frameSize);
								count++;
							}
						}
						else if (this.audioCodec == 1) // AC-3
						{
							// Same approach for AC-3 using decodeAC3Frame, which requires more
							// than 8 bytes left before each attempt.
							int pos = 0;
							int count = 0;
							while (true)
							{
								if ((pos + 8) >= this.audioBuffer.length)
									break;
								
								AC3Frame frame = AC3Utils.decodeAC3Frame(this.audioBuffer, pos, this.audioBuffer.length - pos);
								if (frame == null)
								{
									pos++;
									continue;
								}
								int frameSize = frame.getFrameSize();
								
								if (frameSize <= 0)
								{
									pos++;
									continue;
								}
								
								// skip if there isn't a whole frame left
								if ((pos + frameSize) > this.audioBuffer.length)
								{
									if (count > 0)
										break;
									pos++;
									continue;
								}
								
								timecode = Math.round(((double)audioTimestamp * 1000.0) / videoTimescale);
								
								this.videoPacket.clearFragments();
								this.videoPacket.setTimecode(timecode);

								PacketFragment fragment = new PacketFragment(this.audioBuffer, pos, frameSize);
								this.videoPacket.addFragment(fragment);

								this.videoPacket.write(audioTrack, timecode);
								
								int rate = frame.getSampleRate();
								int samples = frame.getSamplesPerFrame();
								if (rate > 0)
									audioTimestamp += (long)((samples * videoTimescale) / rate);
								else
									audioTimestamp += (long)samples;
								
								pos += frameSize;
								consumed = pos;
								
								this.maxAudioFrameSize = Math.max(this.maxAudioFrameSize, frameSize);
								count++;
							}
						}
						
						// keep a partial frame for the next PES packet
						int leftover = audioBuffer.length - consumed;
						// Before any frame is emitted, maxAudioFrameSize is -1, so an unscannable
						// buffer is kept whole. With a largest frame of 768 bytes, up to 2304
						// trailing bytes are kept.
						if (leftover > 0 &&
							(maxAudioFrameSize <= 0 || leftover <= maxAudioFrameSize * 3))
						{
							this.audioLeftover = new byte[leftover];
							try
							{
								System.arraycopy(this.audioBuffer, consumed, this.audioLeftover, 0, this.audioLeftover.length);
							}
							catch (Exception e)
							{
							}
						}
						
						// Cleared so the aligned branch below does not see this buffer.
						this.audioBuffer = null;
					}

					// AAC waits until the audio track reports a config; other codecs clear the
					// flag on their first complete PES.
					if (this.awaitingCodecConfig && !(this.audioCodec == 10 && !audioTrack.isCodecConfig()))
						this.awaitingCodecConfig = false;	// codec config sent or began sending
					
					// handle codec config change
					if (this.codecConfigChanged)
					{
						if (this.audioCodec == 10)
						{
							byte[] codecConfig = this.audioTrack.getCodecConfig();
							if (debugLog)
								logDebug(JSON.subSequence("", 611 / 99) + DebugUtils.formatBytesShort(codecConfig));
							
							RTPUtils.writeCodecConfig(this.audioTrack, timecode, codecConfig);
						}
						this.codecConfigChanged = false;
					}
					
					// For aligned audio, a buffered PES holds several frames and is split here.
					// Otherwise videoPacket already holds one frame's payload, with its header
					// skipped by appendVideoData, and is written at the PES timecode.
					if (!this.awaitingCodecConfig && this.audioAligned)
					{
						if (this.audioBuffer != null)
						{
							long audioTimestamp = videoTimestamp.get();
							
							int pos = 0;
							int rem = this.videoBytesRead;
			
							// send the audio packets
							if (this.audioCodec == 10) // AAC
							{
								// rem counts the PES bytes still unread. Each frame consumes its
								// 7-byte header and then frameSize - 7 bytes, and the loop stops
								// at the first undecodable frame or at a frame longer than what
								// remains.
								while (rem > 7)
								{
									long packetTimecode = Math.round(((double)audioTimestamp * 1000.0) / videoTimescale);
									
									AACFrame frame = AACUtils.decodeFrame(this.audioBuffer, pos);
									if (frame == null)
										break;
									
									// skip the ADTS header
									rem -= 7;
									pos += 7;
									
									int frameSize = frame.getSize();
									if (frameSize <= 7 || rem < (frameSize - 7))
										break;
									
									if (debugLog)
										logDebug(JSON.subSequence("", 1269 / 241) + packetTimecode);
									
									int errorBits = frame.isErrorBitsAbsent() ? 0 : 2;
									
									this.videoPacket.clearFragments();
									this.videoPacket.setTimecode(packetTimecode);
									
									// pos already points past the 7 fixed header bytes, and
									// errorBits skips the 2 CRC bytes when present.
									PacketFragment fragment = new PacketFragment(this.audioBuffer, pos + errorBits, frameSize - 7 - errorBits);
									this.videoPacket.addFragment(fragment);

									this.videoPacket.write(audioTrack, packetTimecode);
									
									rem -= frameSize - 7;
									pos += frameSize - 7;
									
									if (rem <= 0)
										break;
									
									int rate = frame.getSampleRate();
									if (rate > 0)
										audioTimestamp += (long)((frame.getSampleCount() * videoTimescale) / rate);
									else
										audioTimestamp += (long)frame.getSampleCount();
								}
							}
							else if (this.audioCodec == 2) // MP3
							{
								while (true)
								{
									if ((pos + 4) >= this.audioBuffer.length)
										break;
									
									if (this.mp3Header == null)
									{
										this.mp3Header = new MP3HeaderData();
										this.mp3HeaderBytes = new byte[4];
									}
									
									try
									{
										System.arraycopy(this.audioBuffer, pos, this.mp3HeaderBytes, 0, this.mp3HeaderBytes.length);
									}
									catch (Exception e)
									{
									}
									
									int syncHeader = MP3BufferedDecoder.syncHeader((byte)0, this.mp3HeaderBytes, this.mp3Header);
									if (syncHeader == 0)
										break;
									
									MP3BufferedDecoder.decodeHeader(syncHeader, 0, this.mp3Header);

									int frameSize = MP3BufferedDecoder.calculateFrameSize(this.mp3Header);
									if (frameSize <= 0 || (pos + frameSize + 4) > this.audioBuffer.length)
										break;
									
									long packetTimecode = Math.round(((double)audioTimestamp * 1000.0) / videoTimescale);
									
									this.videoPacket.clearFragments();
									this.videoPacket.setTimecode(packetTimecode);
									
									PacketFragment fragment = new PacketFragment(this.audioBuffer, pos, frameSize + 4);
									this.videoPacket.addFragment(fragment);
	
									this.videoPacket.write(audioTrack, packetTimecode);
									
									int rate = MP3BufferedDecoder.frequency(this.mp3Header);
									int samples = MP3BufferedDecoder.samples_per_frame(this.mp3Header);
									if (rate > 0)
										audioTimestamp += (long)((samples * videoTimescale) / rate);
									else
										audioTimestamp += (long)samples;
									
									rem -= frameSize + 4;
									pos += frameSize + 4;
									
									if (rem <= 0)
										break;
								}
							}
							else if (this.audioCodec == 1) // AC-3
							{
								while (true)
								{
									if ((pos + 8) >= this.audioBuffer.length)
										break;
									
									AC3Frame frame = AC3Utils.decodeAC3Frame(this.audioBuffer, pos, this.audioBuffer.length - pos);
									if (frame == null)
										break;
									
									int frameSize = frame.getFrameSize(); 
									if (frameSize <= 0 || (pos + frameSize) > this.audioBuffer.length)
										break;
									
									long packetTimecode = Math.round(((double)audioTimestamp * 1000.0) / videoTimescale);
									
									this.videoPacket.clearFragments();
									this.videoPacket.setTimecode(packetTimecode);
									
									PacketFragment fragment = new PacketFragment(this.audioBuffer, pos, frameSize);
									this.videoPacket.addFragment(fragment);
	
									this.videoPacket.write(audioTrack, packetTimecode);
									
									int rate = frame.getSampleRate();
									int samples = frame.getSamplesPerFrame();
									if (rate > 0)
										audioTimestamp += (long)((samples * videoTimescale) / rate);
									else
										audioTimestamp += (long)samples;
									
									rem -= frameSize;
									pos += frameSize;
									
									if (rem <= 0)
										break;
								}
							}
						}
						else
						{
							if (debugLog)
								logDebug(JSON.subSequence("", 554 / 129) + timecode);
							
							this.videoPacket.setTimecode(timecode);
							this.videoPacket.write(audioTrack, timecode);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		
		// reset values
		this.expectedVideoLength = -1;
		// The reset runs after every flush, including dropped or failed ones, so the next header
		// starts from a clean state.
		this.videoBytesRead = 0;
		this.videoPacket.clearFragments();
		this.sizeComparison = 0;
		this.audioBuffer = null;
		this.videoContinuityCounter = -1;
		this.videoContinuityOk = true;
	}

	/**
	 * Emits the assembled video frame unless its byte count differs from a positive expected
	 * length, or continuity broke while dropIncompleteVideoFrames is set. Start codes of H.264 and
	 * H.265 become lengths, and no frame is written until a codec config is found on the track or
	 * in parameter sets inside the frame. All PES state is reset at the end in every case.
	 */
	private final void flushVideoPes(RTPTrack track)
	{	
		try
		{
			// check length
			if ((this.expectedPesLength > 0 && this.pesBytesRead != this.expectedPesLength) ||
				(this.dropIncompleteVideoFrames && !this.audioContinuityOk))
			{
				if (this.logIncompleteVideoFrames)
					logWarn(Base64.regionMatches(623 / 101, "") + pesBytesRead + "" + expectedPesLength + ""
							+ audioContinuityOk + Base64.regionMatches(23 - -5, "") + pesTimecode.get());
			}
			else
			{
				int videoTimescale = track.getTimescale();
				
				long timecode = Math.round(((double)pesTimecode.get() * 1000.0) / videoTimescale);

				// Example: at timescale 90000, DTS 900000 and PTS 903003 give timecode 10000 ms
				// and offset round(10033.37) - 10000 = 33 ms.
				long offset = 0;
				if (hasPts && hasDts)
				{
					long pts = Math.round((((double)pesPts.get() * 1000.0) / videoTimescale));
					long dts = Math.round((((double)pesDts.get() * 1000.0) / videoTimescale));
					timecode = dts;
					offset = pts - dts;
				}
				
				// Done before the config extraction below, which reads the converted packet.
				if (videoCodec == 7 || videoCodec == 12) // H.264 or H.265
				{
					// replace Annex B start codes with NALU lengths
		    		convertStartCodesToLengths(pesPacket);
				}
				
				if (this.needsCodecConfig)
				{
					byte[] codecConfig = null;

					// encode the config for the codec
					switch (videoCodec)
					{
						case 7:
							// A config already on the track, such as one copied from track info in
							// pmtAvailable, is reused; otherwise the frame itself is searched for
							// parameter sets.
							codecConfig = videoTrack.getCodecConfig();
							if (codecConfig == null)
							{
								// get SPS from within MPEG-TS wrapped h264
								RTPPacketCodecConfigInfo h264CodecConfigInfo = pesPacket.getH264CodecConfigInfo(videoTrack);
								if (h264CodecConfigInfo != null)
								{
									byte[] profileLevelID = track.getProfileLevelIdBytes();
									codecConfig = RTPUtils.formatH264CodecConfig(h264CodecConfigInfo.sps, h264CodecConfigInfo.ppss, profileLevelID);
									if (debugLog)
										logWarn(Base64.regionMatches(28 - 24, "") + DebugUtils.formatBytesShort(codecConfig));
								}
							}
							break;
						case 10:
							codecConfig = MPEG4Utils.extractCodecBytes(pesPacket);
							break;
						case 11:
							codecConfig = MPEG2Utils.extractCodecBytes(pesPacket);
							break;
						case 12:
							codecConfig = videoTrack.getCodecConfig();
							if (codecConfig == null)
							{
								// get parameter sets from within MPEG-TS wrapped h265
								RTPPacketCodecConfigInfo h265CodecConfigInfo = pesPacket.getH265CodecConfigInfo(videoTrack);
								if (h265CodecConfigInfo != null)
								{
									track.getProfileLevelIdBytes();
									
									codecConfig = H265Utils.codecConfigInfoToHVCC(h265CodecConfigInfo);
									if (debugLog)
										logWarn(JSON.subSequence("", 283 / 75) + DebugUtils.formatBytesShort(codecConfig));
								}
							}
							break;
						default:
							break;
					}
					
					// If no config is found, this frame is not written and the next frame tries
					// again.
					if (codecConfig != null)
					{
						// update stream metadata
						videoTrack.setCodecConfig(codecConfig);
						
						// apply new config to all players
						track.getStream().resetSentMetadataFlag();
						RTPUtils.writeCodecConfig(videoTrack, videoCodec, timecode, codecConfig);
						
						this.needsCodecConfig = false;
					}
				}
				
				if (!this.needsCodecConfig)
				{
					if (debugLog)
						logInfo(JSON.subSequence("", 23 * 31) + timecode);

					pesPacket.setTimecode(timecode);
					pesPacket.setTimeoffset(offset);

					// adjust timecode for B frames if requested
					if ((videoCodec == 7 || videoCodec == 12) && this.adjustBFrameTimecodes)
					{
						// Example: with last output 1000, a held packet at 1067 and a new frame at
						// 1033, the held packet moves to (1033 + 1000) / 2 = 1016 with offset 1067
						// - 1016 = 51 before it is written. The new frame is then cloned, because
						// pesPacket is cleared at the end of this method.
						if (this.previousPacket != null)
						{
							long currPacketTimecode = previousPacket.getTimecode();
							if (timecode < currPacketTimecode)
							{
								// adjust timecode to be between last timecode and this one
								long adjTimecode = (timecode + lastOutputTimecode) / 2;
								long adjOffset = currPacketTimecode - adjTimecode;
								previousPacket.setTimecode(adjTimecode);
								previousPacket.setTimeoffset(adjOffset);
							}

							// send the output
							lastOutputTimecode = Math.max(lastOutputTimecode, previousPacket.getTimecode());
							previousPacket.write(videoTrack, previousPacket.getTimecode());
						}
						// hold on to this packet, so we can adjust timecode for next packet
						previousPacket = pesPacket.clone();
					}
					else
					{
						// MPEG-4 formatting may refuse the frame. MPEG-2 formatting may split it
						// into several packets, and an empty list sends nothing.
						boolean sendPacket = true;
						pesPacket.setTimecodeMillis(timecode);
						List<RTPPacket> packets = null;
						
						// format to match RTP packet output
						switch (videoCodec)
						{
							case 10:
								sendPacket = MPEG4Utils.formatPacket(pesPacket, null);
								break;
							case 11:
								packets = MPEG2Utils.formatPacket(pesPacket, timecode);
								sendPacket = packets.size() > 0;
								break;
							default:
								break;
						}
						
						if (sendPacket)
						{
							if (packets != null)
							{
								// send the packets
								for (RTPPacket rtpPacket : packets)
								{
									rtpPacket.setFixH264WrappingProblems(false);
									rtpPacket.write(videoTrack, rtpPacket.getTimecodeMillis());
								}
							}
							else
							{
								pesPacket.setFixH264WrappingProblems(false);
								pesPacket.write(videoTrack, pesPacket.getTimecodeMillis());
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			if (this.logThrottle.doLog())
				logError(Base64.regionMatches(28 - 59, "") + track.getTrackId() + Base64.regionMatches(29 * 21, ""), e);
		}
		
		// The reset runs whether the frame was written, dropped or failed, including the
		// continuity state checked above.
		this.expectedPesLength = -1;
		this.pesBytesRead = 0;
		this.pesFragmentCount = 0;
		this.pesPacket.clearFragments();
		this.pendingFragment.clear();
		this.pesRemainder = null;
		this.pesChunkPending = false;
		this.pesChunkCount = 0;
		this.pesChunks.clear();
		this.pesChunkBytes = 0;
		this.audioContinuityCounter = -1;
		this.audioContinuityOk = true;
	}
	
	/**
	 * Opens an audio collection of length bytes at DTS, else PTS. pendingHeaderBytes starts at the
	 * 7 fixed ADTS bytes for AAC, and appendVideoData raises it to 9 when the first frame has a
	 * CRC.
	 */
	private final void beginVideoFrame(RTPTrack track, int length, long PTS, long DTS)
	{
		this.expectedVideoLength = length;
		this.videoBytesRead = 0;
		this.pendingHeaderBytes = this.audioCodec == 10 ? 7 : 0;	// ADTS header size for AAC
		this.videoPacket.clearFragments();
		
		// get the timecode
		this.videoTimestamp.set((DTS >= 0) ? DTS : PTS); 
		
		sizeComparison = 0;
		this.audioBuffer = null;
	}	
	
	/**
	 * Adds a same-PTS header's length. In the unaligned path both values are 0, so the length
	 * check stays off.
	 */
	private final void extendPesLength(RTPTrack track, int length)
	{
		this.expectedPesLength += length;
	}
	
	/**
	 * The timecode keeps its previous value when the header carries neither timestamp, while
	 * hasPts and hasDts are cleared, so flushVideoPes then applies no composition offset.
	 */
	private final void beginPes(RTPTrack track, int length, long PTS, long DTS)
	{
		this.expectedPesLength = length;
		this.pesBytesRead = 0;
		this.pesPacket.clearFragments();
		this.pesFragmentCount = 0;
		
		if ((DTS >= 0) || (PTS >= 0))
			this.pesTimecode.set((DTS >= 0) ? DTS : PTS); // DTS used if available, PTS otherwise
		hasPts = false;
		if (PTS >= 0)
		{
			this.pesPts.set(PTS);
			hasPts = true;
		}
		hasDts = false;
		if (DTS >= 0)
		{
			this.pesDts.set(DTS);
			hasDts = true;
		}

		pendingFragment.clear();
		pesRemainder = null;
		this.pesChunkPending = false;
		this.pesChunkCount = 0;
		this.pesChunks.clear();
		this.pesChunkBytes = 0;
	}	

	/**
	 * Ignores data until the audio track exists and a collection is open, and trims a payload that
	 * would overrun the announced length. Aligned input is buffered when the PES holds more than
	 * one frame and otherwise added to videoPacket with the ADTS header skipped; unaligned input
	 * is always buffered. Reaching the announced length flushes the collection.
	 */
	private final void appendVideoData(RTPTrack track, int continuityCounter, byte[] data, int off, int len)
	{
		// check continuity
		if (continuityCounter >= 0)
		{	
			if (this.videoContinuityCounter >= 0)
			{
				if (this.videoContinuityCounter % 16 != continuityCounter)
					this.videoContinuityOk = false;
				this.videoContinuityCounter++;
			}
			else
			{
				this.videoContinuityCounter = continuityCounter + 1;
				this.videoContinuityOk = true;
			}
		}
		
		if (audioTrack != null && this.expectedVideoLength >= 0)
		{
			// don't allow oversized packets
			if (this.videoBytesRead + len > this.expectedVideoLength)
				len = this.expectedVideoLength - videoBytesRead;
			
			int rem = len;
			int pos = off;
			
			if (this.audioAligned)
			{
				if (this.audioCodec == 10) // AAC
				{
					boolean compare = false;
					AACFrame frame = null;
					// The frame header is only decoded from the first bytes of the PES, when at
					// least a full 7-byte ADTS header is present.
					if (this.videoBytesRead == 0 && (rem >= 7))
					{
						frame = AACUtils.decodeFrame(data, pos);
						
						if (this.aacRateIndex >= 0)
						{	
							compare = !AACUtils.compareFrameParams(data, pos, this.aacRateIndex, this.aacChannelIndex);
						}
						else
							compare = true;
						
						this.pendingHeaderBytes = 7; 
						if (frame != null)
						{	
							int errorBits = frame.isErrorBitsAbsent() ? 0 : 2;
							this.pendingHeaderBytes += errorBits;
						}
					}
					
					// Decided once per PES from the first frame: 1 when the PES is longer than one
					// frame, so it is buffered and split, and -1 when it holds a single frame, so
					// it is fragmented. Example: a 744-byte PES with a 372-byte first frame gives
					// 1.
					if (this.sizeComparison == 0)
					{
						if (frame != null)
							this.sizeComparison = expectedVideoLength > frame.getSize() ? 1 : -1;
					}
					
					// handle codec config change
					if (compare)
					{
						if (frame != null)
						{
							this.aacRateIndex = frame.getRateIndex();
							this.aacChannelIndex = frame.getChannelIndex();
							
							byte[] codecConfig = new byte[2];
							AACUtils.encodeAACCodecConfig(frame, codecConfig, 0);
							
							audioTrack.setCodecConfig(codecConfig); // AudioSpecificConfig format
	
							// apply new config to all configured players
							track.getStream().resetSentMetadataFlag();
		
							this.codecConfigChanged = true;
						}
					}
				}
				else if (this.audioCodec == 2) // MP3
				{
					if (this.videoBytesRead == 0 && (rem >= 4))
					{
						if (this.mp3Header == null)
						{
							this.mp3Header = new MP3HeaderData();
							this.mp3HeaderBytes = new byte[4];
						}
						
						try
						{
							System.arraycopy(data, pos, this.mp3HeaderBytes, 0, this.mp3HeaderBytes.length);
						}
						catch (Exception e)
						{
						}
						
						int syncHeader = MP3BufferedDecoder.syncHeader((byte)0, this.mp3HeaderBytes, this.mp3Header);
						if (syncHeader != 0)
						{
							MP3BufferedDecoder.decodeHeader(syncHeader, 0, this.mp3Header);
							int frameSize = MP3BufferedDecoder.calculateFrameSize(this.mp3Header);
							this.sizeComparison = expectedVideoLength > frameSize + 4 ? 1 : -1;
						}
					}
				}
				else if (this.audioCodec == 1) // AC-3
				{
					if (this.videoBytesRead == 0 && (rem >= 8))
					{
						AC3Frame frame = AC3Utils.decodeAC3Frame(data, pos, rem - pos);
						if (frame != null)
						{
							int frameSize = frame.getFrameSize();
							this.sizeComparison = expectedVideoLength > frameSize ? 1 : -1;
						}
					}
				}
			}
			
			// An aligned PES whose first frame could not be decoded keeps sizeComparison at 0 and
			// takes the fragment path.
			if (!this.audioAligned || this.sizeComparison > 0)
			{
				// buffer the data, leaving room for the leftover of the previous packet
				int leftoverLength = this.audioLeftover != null ? this.audioLeftover.length : 0;
				if (this.audioBuffer == null)
					this.audioBuffer = new byte[this.expectedVideoLength + leftoverLength];
				try
				{
					// Copies behind the reserved leftover space, at the current fill position.
					System.arraycopy(data, off, this.audioBuffer, leftoverLength + this.videoBytesRead, len);
				}
				catch (Exception e)
				{
				}
			}
			else
			{					
				// add data to fragment
				if (this.pendingHeaderBytes > 0)
				{
					// Example: with 9 header bytes pending and a 5-byte payload, all 5 are skipped
					// and 4 remain for the next payload.
					if (this.pendingHeaderBytes <= rem)
					{
						// the pending header is shorter than len, skip pending header
						rem -= this.pendingHeaderBytes;
						pos += this.pendingHeaderBytes;
						this.pendingHeaderBytes = 0;
					}
					else
					{
						// the pending header is longer than len, skip all len and decrement pending header
						this.pendingHeaderBytes -= rem;
						pos += rem;
						rem = 0;
					}
				}

				if (rem > 0)
				{
					// add this fragment
					PacketFragment fragment = new PacketFragment(data, pos, rem);
					this.videoPacket.addFragment(fragment);
				}
			}
			
			this.videoBytesRead += len;
				
			// The next header in audioAvailable also calls flushVideoFrame; it then finds
			// expectedVideoLength at -1 and only resets.
			if (this.videoBytesRead == this.expectedVideoLength)
				this.flushVideoFrame(track);
		}
	}
		
	/* 
	* Replaces the start codes in the packet with the lengths of the NAL units that follow them
	*/
	private final void convertStartCodesToLengths(RTPPacket pesPacket)
	{
		// fragmentOffset is the position of the current fragment within the whole frame. The last
		// start code is remembered by its fragment position, offset and array, so the NAL unit
		// length can be written over it once the next start code or the end of the frame is
		// reached.
		int fragmentOffset = 0;
		
		int startFragmentOffset = -1;
		int startOffset = -1;
		int startOff = -1;
		byte[] startData = null;
		
		// loop through fragment
    	for (IPacketFragment f : pesPacket.getFragments())
		{
			byte[] data = f.getBuffer();
			int off = f.getOffset();
			int len = f.getLen();

    		boolean modified = false;
			
			// Stepping by 3 cannot skip a 00 00 01 code, since one of its three bytes, each 0 or
			// 1, always falls on a visited index. At such a byte, the code steps back up to two
			// bytes looking for the pattern.
			for (int i = 0; i < len; i += 3)
			{
				// a start code has a 0 or 1 byte within every 3 bytes
				if ((data[off + i] & 0xFF) <= 1)
				{
					// scan backwards, looking for 0 0 1
					boolean found = false;
					boolean hasLeadingZero = false;
					int count = 0;
					int scanStart = i;
					for (; (data[off + i] & 0xFF) <= 1; i--)
					{
						if (i < len - 2 && data[off + i + 0] == 0 && data[off + i + 1] == 0 && data[off + i + 2] == 1)
						{
							found = true;
							break;
						}
						if (++count > 2 || i <= 0)
							break;
					}
					
					if (!found)
					{
						i = scanStart;
					}
					else
					{
						// A preceding zero makes it a four-byte start code, whose bytes can hold
						// the length directly.
						if (i > 0 && data[off + i - 1] == 0)
						{
							i--;
							hasLeadingZero = true;
						}
					
						// write the length of the previous NAL unit over its start code
						if (startFragmentOffset >= 0)
							BufferUtils.intToByteArray(fragmentOffset + i - (startFragmentOffset + startOffset) - 4, startData, startOff + startOffset, 4);
						
						// A three-byte code has no room for a four-byte length, so a zero is
						// inserted before it in a new copy of the fragment's bytes, making the
						// fragment one byte longer.
						if (!hasLeadingZero)
						{
							// split this packet at start and insert an extra 0
							byte[] data2 = new byte[len + 1];
							int off2 = 0;
							if (i > 0)
							{
								try
								{
									System.arraycopy(data, off, data2, off2, i);
								}
								catch (Exception e)
								{
								}
								off2 += i;
							}
							data2[off2] = 0;
							off2++;
							try
							{
								System.arraycopy(data, off + i, data2, off2, len - i);
							}
							catch (Exception e)
							{
							}		
							off2 += len - i;
							
							// set buffer to new buffer
							data = data2;
							off = 0;
							len = len + 1;

							modified = true;
						} 

						// Example: start codes at offsets 0 and 100 of one fragment give the first
						// unit a length of 100 - 0 - 4 = 96, written into bytes 0 to 3.
						startFragmentOffset = fragmentOffset;
						startOffset = i;
						startOff = off;
						startData = data;

						// Moves past the code bytes; the loop's own step of 3 follows.
						i += 2;
					}
				}
			}

			// The fragment takes the new array only if a zero was inserted. fragmentOffset then
			// counts the longer length, matching the positions used for the lengths.
			if (modified)
			{
				f.setBuffer(data);
				f.setOffset(off);
				f.setLen(len);
			}
			fragmentOffset += len;
		}
    	
    	// The last unit runs to the end of the frame, and the packet size becomes the total
    	// including any inserted zeros.
    	if (startFragmentOffset >= 0)
    		BufferUtils.intToByteArray(fragmentOffset - (startFragmentOffset + startOffset) - 4, startData, startOff + startOffset, 4);
    	
		pesPacket.setSize(fragmentOffset);
	}
	
	/**
	 * When the last fragment ends in a byte of 0 or 1, which could begin a start code, the new
	 * payload is merged with it into a new array, because convertStartCodesToLengths only finds
	 * codes that lie within one fragment. Otherwise the payload becomes a new fragment.
	 * pesBytesRead counts the new bytes in both cases.
	 */
	private final void appendPesData(RTPTrack track, int continuityCounter, byte[] data, int off, int len)
	{
		IPacketFragment prevFragment = this.pesPacket.getLastFragment();

		if (prevFragment != null)
		{
			byte[] prevData = prevFragment.getBuffer();
			int prevLen = prevFragment.getLen();
			int prevOff = prevFragment.getOffset();
			
			// merge with the previous fragment if a start code may span both
			if (prevLen > 0 && (prevData[prevOff + prevLen - 1] & 0xFF) <= 1)
			{
				byte[] newData = new byte[prevLen + len];
				
				int newOff = 0;
				
				try
				{
					System.arraycopy(prevData, prevOff, newData, newOff, prevLen);
				}
				catch (Exception e)
				{
				}
				newOff += prevLen;
				
				try
				{
					System.arraycopy(data, off, newData, newOff, len);
				}
				catch (Exception e)
				{
				}
				newOff += len;
				
				prevFragment.setBuffer(newData);
				prevFragment.setOffset(0);
				prevFragment.setLen(newOff);
				this.pesBytesRead += len;

				pesPacket.incSize(len);
				
				return;
			}
		}
		
		this.pesPacket.addFragment(new PacketFragment(data, off, len));
		this.pesBytesRead += len;
	}	
}
