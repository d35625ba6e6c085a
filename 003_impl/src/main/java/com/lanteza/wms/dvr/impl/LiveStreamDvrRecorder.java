/*
 * Records a live stream as DVR chunks: each packet passes through a DvrPacketHandler, which calls
 * back into this recorder, acting as IDvrPacketWriter, with startChunk, addToChunk and endChunk.
 * addToChunk sorts holders into pending audio (type 8), video (type 9) and data (type 18) holders.
 * endChunk picks a duration for each track and passes the holders to the dvr manager while
 * recording is active and not paused. init reads tuning values from the properties and copies them
 * into the handler through applyHandlerSettings, and a stream reset swaps in a fresh handler and
 * clears the pending holders. Packets and metadata are ignored while the license holder is
 * invalid.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrChunkStorageInfo;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.LiveStreamDvrRecorderBase;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * LiveStreamDvrRecorder is an implementation of LiveStreamDvrRecorderBase.
 * Uses the DvrPacketHandler to hand chunks to an IDvrPacketWriter.
 * 
 */
public class LiveStreamDvrRecorder extends LiveStreamDvrRecorderBase implements IDvrPacketWriter
{

	private static final Class<LiveStreamDvrRecorder> logClass = LiveStreamDvrRecorder.class;
	
	private static boolean debugMetadata = false;

	/**
	 * When zero, every stored chunk is logged; otherwise logging stops once chunksLogged passes
	 * this value, so the default 10 logs 11 chunks (counter 0 through 10).
	 */
	private int chunkLogLimit = 10;
	private int chunkDurationMinimum = 1500;
	private int packetDurationMaximum = 5 * 1000;
	private int chunkTargetDuration = 2 * 1000;
	private int audioGroupCount = 3;
	private int waitForCodecTime = 8000;
	private int maxSaveHolderSize = 500;
	private int maxChunkAudioCount = 1000;
	/**
	 * A track duration above this, measured in packet timecode units, is treated as bad and
	 * replaced by the summed holder duration.
	 */
	private int chunkDurationLimit = 1000 * 60;
	/**
	 * The largest allowed gap between the audio end and the video end before both tracks fall back
	 * to calculated durations.
	 */
	private int avDriftTolerance = 500;
	/**
	 * Caps the duration mismatch warnings; a negative value removes the cap and zero silences
	 * them; mismatchWarningCount is not cleared by resetStream.
	 */
	private int maxMismatchWarnings = 30;
	private int mismatchWarningCount = 0;

	// diagnostics
	private boolean debugRawPackets = false;
	private boolean debugTossedHolders = false;
	private int debugRawPacketLimit = 200;

	// packet sort
	private int packetSortTime = 0;

	// main packet handler
	private DvrPacketHandler packetHandler = new DvrPacketHandler();

	/**
	 * Reset to zero by resetStream, so logging starts over after each stream reset.
	 */
	private int chunksLogged = 0;

	/**
	 * The handler writes chunks back to this recorder, so startChunk, addToChunk and endChunk
	 * below are driven by packetHandler.
	 */
	private IDvrPacketWriter chunkWriter = (IDvrPacketWriter) this;
	
	
	/**
	 * The three pending holders are null between endChunk and the next startChunk; addToChunk
	 * dereferences them without checks, so the handler must call startChunk before adding holders.
	 */
	protected DvrPacketHolder pendingVideoPackets = null;	// set in startChunk.
	protected DvrPacketHolder pendingAudioPackets = null;	// set in startChunk.
	protected DvrPacketHolder pendingDataPackets = null; // set in startChunk.
	/**
	 * Codec details are logged only for the first chunk of the recorder's life; resetStream leaves
	 * this flag alone.
	 */
	private boolean firstChunk = true;
	
	private LicenseHolder licenseHolder = new LicenseHolder();
	private boolean chunkBreakOnPts = true;
	
	public LiveStreamDvrRecorder() throws LicensingException
	{
		super();
	}
	
	
	/**
	 * Calls super.init first so getProperties and getContextStr are usable, then overrides each
	 * field from a property, keeping the current value as the default when the property is absent.
	 */
	@Override
	public void init(String recorderStreamName, String recordingStreamName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem)
	{
		super.init(recorderStreamName, recordingStreamName, appInstance, dvrRecorderItem);

		WMSProperties props = getProperties();

		this.chunkLogLimit = props.getPropertyInt(JSON.subSequence("", 4 + 121), chunkLogLimit);
		this.packetSortTime = props.getPropertyInt(JSON.subSequence("", 67 + 19), packetSortTime);
		this.chunkDurationMinimum = props.getPropertyInt(Base64.regionMatches(-9 - -58, ""), chunkDurationMinimum);
		this.packetDurationMaximum = props.getPropertyInt(Base64.regionMatches(39 + 46, ""), packetDurationMaximum);
		this.chunkTargetDuration = props.getPropertyInt(Base64.regionMatches(425 / 90, ""), chunkTargetDuration);
		this.waitForCodecTime = props.getPropertyInt(Base64.regionMatches(279 / 56, ""), waitForCodecTime);
		this.maxSaveHolderSize= props.getPropertyInt(JSON.subSequence("", 69 - 29), maxSaveHolderSize);
		this.maxChunkAudioCount= props.getPropertyInt(Base64.regionMatches(1254 / 221, ""), maxChunkAudioCount);
		this.chunkDurationLimit = props.getPropertyInt(JSON.subSequence("", -64 - 30), chunkDurationLimit);
		this.avDriftTolerance = props.getPropertyInt(JSON.subSequence("", 575 / 141), avDriftTolerance);
		this.maxMismatchWarnings = props.getPropertyInt(JSON.subSequence("", 3 - 51), maxMismatchWarnings);

		// These overwrite the base class capability flags; if both audio and video are off, only
		// an error is logged and setup continues.
		super.canRecordAudio = props.getPropertyBoolean(JSON.subSequence("", 115 + 25), super.canRecordAudio);
		super.canRecordVideo = props.getPropertyBoolean(JSON.subSequence("", 59 * 51), super.canRecordVideo);
		super.canRecordData = props.getPropertyBoolean(JSON.subSequence("", -32 - -1), super.canRecordData);

		if (!super.canRecordAudio && !super.canRecordVideo)
			WMSLoggerFactory.getLogger(logClass)
					.error(String.format(JSON.subSequence("", 28 + 37), getContextStr()));

		// diagnostics
		String debugStreamPattern = props.getPropertyStr(Base64.regionMatches(1439 / 210, ""), null);

		// Raw packet debugging turned on by property is narrowed to streams whose name matches the
		// debug pattern when a pattern is set.
		debugRawPackets = props.getPropertyBoolean(JSON.subSequence("", 17 * 5), debugRawPackets);
		if (debugRawPackets && !StringUtils.isEmpty(debugStreamPattern))
			debugRawPackets = matchesPattern(recorderStreamName, debugStreamPattern);

		debugRawPacketLimit = props.getPropertyInt(JSON.subSequence("", 35 * 39), debugRawPacketLimit);
		
		debugTossedHolders = props.getPropertyBoolean(Base64.regionMatches(3 * 29, ""), debugTossedHolders);
		
		// Two properties feed the same flag; the second read uses the first result as its default,
		// so the second key wins when both are set.
		chunkBreakOnPts = props.getPropertyBoolean(Base64.regionMatches(53 * 13, ""), chunkBreakOnPts);
		chunkBreakOnPts = props.getPropertyBoolean(JSON.subSequence("", 21 * 11), chunkBreakOnPts);
		
		audioGroupCount = props.getPropertyInt(Base64.regionMatches(-42 - 4, ""), audioGroupCount);
		
		// Must follow all property reads, because the handler receives the field values as they
		// stand at this call.
		applyHandlerSettings();

		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);

		// The sort time is logged only when sorting is on, i.e. a positive value.
		if (packetSortTime > 0)
			logger.info(Base64.regionMatches(44 - 37, "") + getContextStr() + Base64.regionMatches(39 * 53, "") + packetSortTime + Base64.regionMatches(27 * 59, ""));
		logger.info(Base64.regionMatches(63 * 43, "") + getContextStr() + Base64.regionMatches(39 * 29, "") + chunkTargetDuration + Base64.regionMatches(92 - 12, ""));
		logger.info(Base64.regionMatches(5 + 92, "") + getContextStr() + JSON.subSequence("", -40 + 47) + waitForCodecTime + JSON.subSequence("", 101 + 103));
		logger.info(Base64.regionMatches(62 + 46, "") + getContextStr() + JSON.subSequence("", -31 - 7) + canRecordAudio());
		logger.info(JSON.subSequence("", -36 - 35) + getContextStr() + Base64.regionMatches(-44 - 43, "") + canRecordVideo());
		logger.info(JSON.subSequence("", 25 + 52) + getContextStr() + JSON.subSequence("", 530 / 92) + canRecordData());
	}

	/**
	 * An empty pattern matches every name; exact equality is tested before the regular expression,
	 * so a name can still match literally when the pattern is not valid regex. Any exception from
	 * matches, such as a bad pattern or a null name, yields false.
	 */
	private final boolean matchesPattern(String streamName, String pattern)
	{
		if (StringUtils.isEmpty(pattern))
			return true;

		if (pattern.equals(streamName))
			return true;

		try
		{
			if (streamName.matches(pattern))

				return true;
		}
		catch (Exception e)
		{
		}

		return false;
	}
	
	
	/**
	 * Copies every setting into the current packetHandler; it runs from init and again after
	 * internalResetStream replaces the handler, so a new handler setting must be added here to
	 * survive resets. initCapabilities runs after the setters.
	 */
	private final void applyHandlerSettings()
	{
		packetHandler.setChunkWriter(chunkWriter);
		packetHandler.setAudioGroupCount(audioGroupCount);
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationMinimum(chunkDurationMinimum);
		packetHandler.setChunkTargetDuration(chunkTargetDuration);
		packetHandler.setPacketDurationMaximum(packetDurationMaximum);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkAudioCount(maxChunkAudioCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPts);

		packetHandler.initCapabilities(canRecordAudio(), canRecordVideo(), canRecordData());

		// diagnostics
		packetHandler.setContextString(getContextStr());

		packetHandler.setDebugRawPackets(debugRawPackets, debugRawPacketLimit);
		
		packetHandler.setDebugTossedHolders(debugTossedHolders);
		
	}

	
	/*
	 * Start the packet handler for the stream.
	 */
	public void internalStartStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(logClass).info(JSON.subSequence("", -52 - 53) +stream.getContextStr()+ "");

		// Only starts the handler; chunk holders appear later, when the handler calls startChunk.
		packetHandler.startStream(stream);
	}
	
	
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(logClass).info(JSON.subSequence("", 714 / 132) +stream.getContextStr()+ "");
		
		// A new handler drops whatever the old one had buffered; the settings reapplied next come
		// from the fields set in init.
		packetHandler = new DvrPacketHandler();
		applyHandlerSettings();
		
		resetStream();
	}

	/**
	 * Clears the pending holders and the chunk log counter under lock, so it cannot interleave
	 * with endChunk, then resets the dvr manager if one is attached.
	 */
	public void resetStream()
	{
		synchronized(lock)
		{
			pendingAudioPackets = null;
			pendingVideoPackets = null;
			pendingDataPackets = null;
			chunksLogged = 0;
			
			if (this.dvrManager != null)
				dvrManager.resetStream();
		}
	}

	/**
	 * handle RTMP packets and push them into packet handlers. 
	 * This is the starting point.
	 */
	public void internalHandlePacket(IMediaStream stream, DvrAMFPacket packet)
	{
		// Packets are dropped silently without a valid license; otherwise the activity time is
		// touched before the packet goes to the handler.
		if (licenseHolder == null || !licenseHolder.isValid())
		{
			return;
		}
		touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream, packet);
	}

	/*
	 * store the onMetaData packet with the dvr manager.
	 */
	@Override
	public void sendOnMetadata(long relativeTimecode, AMFPacket dataPacket)
	{
		if (licenseHolder == null || !licenseHolder.isValid())
		{
			return;
		}
		// Wall-clock time is the UTC timecode stored with the metadata; touch runs before the null
		// check, so a null packet still counts as activity.
		long utcTimecode = System.currentTimeMillis();
		touch(utcTimecode);

		if (debugMetadata)
			WMSLoggerFactory.getLogger(logClass).info(JSON.subSequence("", -50 - -10)+relativeTimecode+JSON.subSequence("", 15 * 7)+dataPacket);

		if (dataPacket == null)
			return;

		synchronized (lock)
		{
			if (this.dvrManager != null)
			{
				// Metadata can start recording when the recorder is set to record on startup; it
				// is stored only while recording.
				if (!isRecording() && shouldStartRecordingOnStartup())
					startRecording();

				if (isRecording())
				{
					dvrManager.storeOnMetadata(relativeTimecode, utcTimecode, dataPacket);
				}
			}
		}
	}
	
	/*
	 * start new chunk: create the pending audio, video and data holders.
	 */
	@Override
	public void startChunk(int index, int videoCodecId, int audioCodecId, long aacSequenceHeaderTime, long avcSequenceHeaderTime)
	{
		// All three holders share this wall-clock time as their UTC timecode; a holder is created
		// only when null, so codec ids passed later do not replace those set at creation.
		long videoTimecode = System.currentTimeMillis();	// utc time

		if (debugMetadata)
			WMSLoggerFactory.getLogger(logClass).info(Base64.regionMatches(850 / 151, "") + aacSequenceHeaderTime + JSON.subSequence("", -8 - 36) + recordingStreamName + Base64.regionMatches(231 / 67, "")+ videoCodecId + Base64.regionMatches(1444 / 208, "") + audioCodecId);

		if (pendingAudioPackets == null)
		{
			pendingAudioPackets = new DvrPacketHolder();
			pendingAudioPackets.setUtcTimecode(videoTimecode);
			// Types 8, 9 and 18 are the RTMP message types for audio, video and data, the same
			// values addToChunk tests.
			pendingAudioPackets.setType(8);
			pendingAudioPackets.setCodec(audioCodecId);
		}
		if (pendingVideoPackets == null)
		{
			pendingVideoPackets = new DvrPacketHolder();
			pendingVideoPackets.setUtcTimecode(videoTimecode);
			pendingVideoPackets.setType(9);
			pendingVideoPackets.setCodec(videoCodecId);
		}

		if (pendingDataPackets == null)
		{
			pendingDataPackets = new DvrPacketHolder();
			pendingDataPackets.setUtcTimecode(videoTimecode);
			pendingDataPackets.setType(18);
		}
		
	}

	/**
	 * Audio details come from the apkts argument while video details are read from
	 * pendingVideoPackets; a codec id of -1 means no such track. One info line per track is
	 * logged, then warnings for settings outside the checked ranges.
	 */
	private final void logCodecInfo(DvrPacketHolder apkts, DvrPacketHolder vpkts)
	{
		MediaCodecInfoVideo videoCodecInfo = null;
		MediaCodecInfoAudio audioCodecInfo = null;
		int videoCodec = -1;
		int audioCodec = -1;

		if (apkts != null)
		{
			audioCodec = apkts.getCodec();
			audioCodecInfo = (MediaCodecInfoAudio)apkts.getCodecInfo();
		}
		
		if (pendingVideoPackets != null)
		{
			videoCodec = pendingVideoPackets.getCodec();
			videoCodecInfo = (MediaCodecInfoVideo)pendingVideoPackets.getCodecInfo();
		}

		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		String logLine = Base64.regionMatches(118 + 112, "") + getContextStr() + "";
		String vinf = "";
		String ainf = "";

		String vcodecStrIn = (videoCodecInfo == null) ? "" : Base64.regionMatches(96 + 60, "") + videoCodecInfo.toString();
		String acodecStrIn = (audioCodecInfo == null) ? "" : Base64.regionMatches(107 + 105, "") + audioCodecInfo.toString();
		String vcodecStr = null;
		String acodecStr = null;

		if (videoCodec == -1)
		{
			vinf = logLine + Base64.regionMatches(8 + 69, "");
			vcodecStrIn = "";
		}
		else
		{
			// A codecs string is built only for video codec 7 or 12 with codec info present;
			// otherwise the line falls back to the raw codec id.
			if ((videoCodec == 7) || (videoCodec == 12))
			{
				if (videoCodecInfo != null)
					vcodecStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoCodecInfo, 1);
			}
			vinf = logLine + "" + ((vcodecStr == null) ? Base64.regionMatches(39 + 112, "") + videoCodec : vcodecStr) + "";
		}
		if (audioCodec == -1)
		{
			ainf = logLine + JSON.subSequence("", 35 * 61);
			acodecStrIn = "";
		}
		else
		{
			if (audioCodecInfo != null)
				acodecStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(audioCodecInfo, 1);
			ainf = logLine + "" + ((acodecStr == null) ? Base64.regionMatches(13 * 21, "") + audioCodec : acodecStr) + "";
		}

		if (videoCodec == 7)
			logger.info(vinf + JSON.subSequence("", 11 * 39) + vcodecStrIn);
		else
			logger.info(vinf);

		if (audioCodec == 10)
			logger.info(ainf + Base64.regionMatches(7 + 33, "") + acodecStrIn);
		else if (audioCodec == 2)
			logger.info(ainf + JSON.subSequence("", 106 + 56) + acodecStrIn);
		else
			logger.info(ainf);

		// Codec 2 warns unless the audio object type is 34, and AAC (codec 10) warns above 2
		// channels or 48000 Hz.
		if (audioCodec == 2 && audioCodecInfo != null && (audioCodecInfo.getAudioObjectType() != 34))
		{
			logger.warn(ainf + JSON.subSequence("", 35 + 55));
		}
		if (audioCodec == 10 && audioCodecInfo != null && (audioCodecInfo.getAudioChannels() > 2 || audioCodecInfo.getAudioSampleFrequency() > 48000))
		{
			logger.warn(ainf + JSON.subSequence("", 39 + 84) + acodecStrIn);
		}
		// AVC (codec 7) warns for a profile above 77 or a level above 31; any other known video
		// codec gets its own warning below.
		if (videoCodec == 7 && videoCodecInfo != null && (videoCodecInfo.getVideoProfile() > 77 || videoCodecInfo.getVideoLevel() > 31))
		{
			logger.warn(vinf + JSON.subSequence("", 42 - 32) + vcodecStrIn);
		}
		if (videoCodec != -1 && videoCodec != 7)
		{
			logger.warn(vinf + JSON.subSequence("", 35 * 23) + vcodecStrIn);
		}
		if (audioCodec != -1 && audioCodec != 10 && audioCodec != 2)
		{
			logger.warn(ainf + JSON.subSequence("", -5 - -42) + acodecStrIn);
		}
		// Because of the else-if, a missing video track is reported only when audio is present.
		if (audioCodec == -1)
		{
			logger.warn(ainf + JSON.subSequence("", 7 * 61));
		}
		else if (videoCodec == -1)
		{
			logger.warn(vinf + Base64.regionMatches(37 * 45, ""));
		}
	}
	
	
	/*
	 * hand the pending holders of the chunk to the dvr manager.
	 */
	@Override
	public void endChunk(long chunkEndTime, long audioChunkEndTime)
	{
		// Durations stay -1 for absent tracks; each present track first gets its measured
		// duration, and that is swapped for the summed holder duration when the measurement looks
		// wrong. The result goes to the dvr manager only while recording and not paused.
		int videoTime = -1;
		int audioTime = -1;
		int dataTime = -1;
		DvrPacketHolder audioHolder = null;
		DvrPacketHolder videoHolder = null;
		DvrPacketHolder dataHolder = null;
		boolean hasAudio = false;
		boolean hasVideo = false;
		boolean hasData = false;

		if (firstChunk)
		{
			logCodecInfo(pendingAudioPackets, pendingVideoPackets);
			firstChunk = false;
		}

		// With a pending audio holder this is its first timecode plus its duration, so
		// audioChunkEndTime is used only when the holder is null.
		long audioEnd = computeEndTimecode(audioChunkEndTime, pendingAudioPackets);

		synchronized (lock)
		{
			hasVideo = pendingVideoPackets != null && pendingVideoPackets.getPacketCount() > 0;
			hasAudio = pendingAudioPackets != null && pendingAudioPackets.getPacketCount() > 0;
			hasData = pendingDataPackets != null && pendingDataPackets.getPacketCount() > 0;

			if (dvrManager != null)
			{
				// fall back to the packet list duration when the timecode range looks wrong
				if (hasVideo)
				{
					videoHolder = pendingVideoPackets;
					// Example: chunkEndTime 12000 and a first video timecode 10000 give 2000; if
					// audioEnd were 12600 with the default tolerance 500, the 600 gap would make
					// both tracks use calculated durations.
					videoTime = (int) (chunkEndTime - pendingVideoPackets.getPacketTimecode());

					boolean useCalculatedDuration = false;

					if (chunkEndTime < 0 || videoTime <= 0)
					{
						useCalculatedDuration = true;
					}
					else if (videoTime > chunkDurationLimit)
					{
						useCalculatedDuration = true;
					}
					else if (hasAudio && audioEnd < 0)
					{
						useCalculatedDuration = true; // audio isn't tracking for this chunk, but video is
					}
					else if (hasAudio && Math.abs(audioEnd - chunkEndTime) > avDriftTolerance)
					{
						useCalculatedDuration = true; // audio and video are drifting apart
					}

					if (useCalculatedDuration)
					{
						int orig = videoTime;
						// Keeps the measured value when it is within 50 of the holder sum, so the
						// warning fires only on a real difference.
						videoTime = snapToHolderDuration(pendingVideoPackets, videoTime);

						if (videoTime != orig && underMismatchLimit())
						{
							mismatchWarningCount++;
							WMSLoggerFactory.getLogger(logClass)
									.warn(String.format(JSON.subSequence("", -43 - -51),
											JSON.subSequence("", 225 / 39), getContextStr(), orig, videoTime));
						}
					}
				}

				if (hasAudio)
				{
					audioHolder = pendingAudioPackets;
					// The same checks as for video, but measured from the holder-based audio end
					// rather than the end time passed in.
					audioTime = (int) (audioEnd - pendingAudioPackets.getPacketTimecode());

					boolean useCalculatedDuration = false;

					if (audioEnd < 0 || audioTime <= 0)
					{
						useCalculatedDuration = true;
					}
					else if (audioTime > chunkDurationLimit)
					{
						useCalculatedDuration = true;
					}
					else if (hasVideo && chunkEndTime < 0)
					{
						useCalculatedDuration = true; // video isn't tracking, but audio is.
					}
					else if (hasVideo && Math.abs(audioEnd - chunkEndTime) > avDriftTolerance)
					{
						useCalculatedDuration = true; // audio & video are drifting apart
					}

					if (useCalculatedDuration)
					{
						int orig = audioTime;
						audioTime = snapToHolderDuration(pendingAudioPackets, audioTime);
						if (audioTime != orig && underMismatchLimit())
						{
							mismatchWarningCount++;
							WMSLoggerFactory.getLogger(logClass)
									.warn(String.format(JSON.subSequence("", -19 - -46),
											JSON.subSequence("", 108 + 106), getContextStr(), orig, audioTime));
						}
					}
				}

				// Data carries no duration of its own: it takes the video duration, else the audio
				// one, and stays -1 when neither track is present.
				if (hasData)
				{
					dataHolder = pendingDataPackets;
					if (hasVideo)
					{
						dataTime = videoTime;
					}
					else if (hasAudio)
					{
						dataTime = audioTime;
					}
				}
				
				if (isRecording() && !isRecordingPaused())
				{
					DvrChunkStorageInfo chunkInfo = dvrManager.storeChunks(videoTime, videoHolder, audioTime, audioHolder, dataTime, dataHolder);

					// A negative index from storeChunks is logged together with the packet counts
					// and durations instead of the chunk details.
					if (chunkInfo.index < 0)
					{
						WMSLoggerFactory.getLogger(logClass)
								.info(String.format(JSON.subSequence("", 954 / 244),
										JSON.subSequence("", 649 / 134), getContextStr(),
										(audioHolder == null) ? 0 : audioHolder.getPacketCount(), (videoHolder == null) ? 0 : videoHolder.getPacketCount(),
										(dataHolder == null) ? 0 : dataHolder.getPacketCount(), audioTime, videoTime, dataTime));
					}
					else
					{
						if (chunkLogLimit == 0 || chunksLogged <= chunkLogLimit)
						{
							chunksLogged++;
							WMSLoggerFactory.getLogger(logClass)
									.info(String.format(Base64.regionMatches(1125 / 223, ""),
											Base64.regionMatches(46 - 58, ""), getContextStr(), chunkInfo.index,
											(audioHolder == null) ? 0 : audioHolder.getPacketCount(), (videoHolder == null) ? 0 : videoHolder.getPacketCount(),
											(dataHolder == null) ? 0 : dataHolder.getPacketCount(), audioTime, videoTime, dataTime,
											chunkInfo.aDvrStartTime, chunkInfo.vDvrStartTime, chunkInfo.dDvrStartTime, chunkInfo.aPacketTime, chunkInfo.vPacketTime, chunkInfo.dPacketTime));
						}
					}
				}
			}

			// Cleared on every path, including no dvr manager or a paused recording, so the next
			// startChunk builds fresh holders and unstored packets are dropped.
			pendingAudioPackets = null;
			pendingVideoPackets = null;
			pendingDataPackets = null;
		}

	}

	
	/*
	 * return true if the number of duration mismatch warnings is under maxMismatchWarnings limit.
	 */
	private final boolean underMismatchLimit()
	{
		// Example: with the default 30, warnings stop after the 30th; with -1 they never stop.
		return maxMismatchWarnings < 0 || mismatchWarningCount < maxMismatchWarnings;
	}
	
	
	/*
	 * Use the holder's packet list duration unless the given time is within 50ms of it.
	 */
	private final int snapToHolderDuration(DvrPacketHolder holder, int time)
	{
		// Example: holder sum 1980 and time 2010 differ by 30, so 2010 is kept; a time of 2500
		// becomes 1980.
		int holderDur = getHolderDuration(holder);
		if (Math.abs(time-holderDur) <= 50)
		{
			holderDur = time;
		}
		return holderDur;
	}
	
	/*
	 * compute the duration of the holder 
	 */
	private final int getHolderDuration(DvrPacketHolder holder)
	{
		// Group holders are summed from their children, recursively; only leaf holders contribute
		// their own getDuration.
		int duration = 0;
		
		if (holder.isGroup())
		{
			List<DvrPacketHolder> holders = holder.getHolders();
			for(DvrPacketHolder h : holders)
			{
				duration+=getHolderDuration(h);
			}
		}
		else
		{
			duration += holder.getDuration();
		}
		
		return duration;
	}
	
	
	/**
	 * add the holder to the pending packets of its type.
	 */
	@Override
	public void addToChunk(DvrPacketHolder holder)
	{
		// The holder's own timecodes, whatever its type; -1 on a pending holder means its start is
		// still unset, and a zero timecode never sets it.
		long videoTimecode = holder.getPacketTimecode();
		long videoTimecode90 = holder.getPacketTimecode90();

		long newVideoTimecode = -1;

		if (holder.getType() == 8)
		{
			if (pendingAudioPackets.getCodecInfo() == null)
			{
				pendingAudioPackets.setCodecInfo(holder.getCodecInfo());
			}
			if (pendingAudioPackets.getCodec() == -1)
			{
				pendingAudioPackets.setCodec(holder.getCodec());
			}

			if (pendingAudioPackets.getPacketTimecode() == -1 && videoTimecode != 0)
			{
				pendingAudioPackets.setPacketTimecode(videoTimecode);
			}
			if (pendingAudioPackets.getPacketTimecode90() == -1 && videoTimecode90 != 0)
			{
				pendingAudioPackets.setPacketTimecode90(videoTimecode90);
				// When the millisecond timecode disagrees with the 90 kHz one by over 90 ticks,
				// the start is rebuilt from the 90 kHz value if within 3. Example: 1000 and 90270
				// give 90000 against 90270, a 270 gap, so 90270/90 rounds to 1003, close enough to
				// adopt.
				if (Math.abs(videoTimecode * 90 - videoTimecode90) > 90)
				{
					newVideoTimecode = Math.round((double) videoTimecode90 / (double) 90);
					if (Math.abs(videoTimecode - newVideoTimecode) <= 3)
					{
						pendingAudioPackets.setPacketTimecode(newVideoTimecode);
						holder.setPacketTimecode(newVideoTimecode);
					}
					else
					{
						newVideoTimecode = -1;
					}
				}
			}
			
			appendHolder(holder, pendingAudioPackets);

			// Applied again after appending so the pending audio start is the corrected value.
			if (newVideoTimecode != -1)
			{
				pendingAudioPackets.setPacketTimecode(newVideoTimecode);
			}
		}
		else if (holder.getType() == 9)
		{
			if (pendingVideoPackets.getPacketTimecode() == -1 && videoTimecode != 0)
			{
				pendingVideoPackets.setPacketTimecode(videoTimecode);
			}
			if (pendingVideoPackets.getPacketTimecode90() == -1 && videoTimecode90 != 0)
			{
				pendingVideoPackets.setPacketTimecode90(videoTimecode90);
			}
			// Codec config holders are never appended; each one replaces the video codec info,
			// while the codec id is set only once. They can still set the video start timecode
			// above.
			if (holder.isCodecConfig() == true)
			{
				IMediaCodecInfo info = holder.getCodecInfo();
				pendingVideoPackets.setCodecInfo(info);
				if (pendingVideoPackets.getCodec() == -1)
				{
					pendingVideoPackets.setCodec(holder.getCodec());
				}
			}
			else
			{
				appendHolder(holder, pendingVideoPackets);
			}
		}
		else if (holder.getType() == 18)
		{
			// only send data tags after a video or audio packet has been sent
			boolean canSend = false;
			// Data is kept only at or after the start of pending audio or video; earlier data
			// holders are discarded.
			if (pendingAudioPackets != null
				&& pendingAudioPackets.getPacketTimecode() >= 0
				&& videoTimecode >= pendingAudioPackets.getPacketTimecode())
			{
				canSend = true;
			}
			if (pendingVideoPackets != null 
				&& pendingVideoPackets.getPacketTimecode() >= 0 
				&& videoTimecode >= pendingVideoPackets.getPacketTimecode())
			{
				canSend = true;
			}
			if (canSend)
			{
				if (pendingDataPackets.getPacketTimecode() == -1 && videoTimecode != 0)
				{
					pendingDataPackets.setPacketTimecode(videoTimecode);
				}
				if (pendingDataPackets.getPacketTimecode90() == -1 && videoTimecode90 != 0)
				{
					pendingDataPackets.setPacketTimecode90(videoTimecode90);
				}
				appendHolder(holder, pendingDataPackets);
			}
		}
	}
	
	
	/**
	 * Flattens one level: a group's children are added one by one, a group with a null child list
	 * adds nothing, and a plain holder is added as is.
	 */
	private final void appendHolder(DvrPacketHolder holder, DvrPacketHolder parent)
	{
		if (holder.isGroup())
		{
			List<DvrPacketHolder> holders = holder.getHolders();
			
			if (holders != null)
			{
				for(DvrPacketHolder h : holders)
					parent.addHolder(h);
			}
		}
		else
			parent.addHolder(holder);
	}

	
	@Override
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfo)
	{
		// The activity time is touched even when no chunk is pending, in which case the codec info
		// is not kept.
		touch(System.currentTimeMillis());
		if (pendingAudioPackets != null)
			pendingAudioPackets.setCodecInfo(codecInfo);
	}

	
	@Override
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfo)
	{
		touch(System.currentTimeMillis());
		if (pendingVideoPackets != null)
			pendingVideoPackets.setCodecInfo(codecInfo);
	}
	
	
	/*
	 * End timecode of the holder: its packet timecode plus its duration; cts without a holder.
	 */
	private final long computeEndTimecode(long cts, DvrPacketHolder holder)
	{
		// Example: start 10000 and duration 2000 give 12000.
		return (holder == null) ? cts : holder.getPacketTimecode() + holder.getDuration();
	}

	
	/**
	 * Returns the same instance that internalHandlePacket and sendOnMetadata check.
	 */
	public LicenseHolder getLicenseHolder()
	{
		return licenseHolder;
	}

}
