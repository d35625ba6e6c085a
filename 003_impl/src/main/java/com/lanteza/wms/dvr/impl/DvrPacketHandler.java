/*
 * Turns the audio, video and data packets of a live stream into chunks written through an
 * IDvrPacketWriter. handlePacket optionally passes packets through a wall-clock sorter.
 * handlePacketSorted then decodes codec configuration, drops stale or oversized packets, smooths
 * audio presentation times from sample counts and wraps packets in DvrPacketHolder objects,
 * grouping audio. handleHolder feeds each holder to handleHolderInternal, which first waits until
 * the codecs are known and then picks chunk boundaries; holders it declines are queued in
 * pendingHolders and replayed after each flush. setChunkWriter must be called before holders pass
 * the start decision, because the writer is used there without a null check.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.MediaUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

import org.apache.log4j.Level;

/**
 * None of the methods synchronize, so concurrent calls on one instance would interleave their
 * updates to the shared fields below.
 */
public class DvrPacketHandler
{
	private static final Class<DvrPacketHandler> loggerClass = DvrPacketHandler.class;
	/**
	 * Outcome of handleHolderInternal for one holder: keepHolder means the holder was not consumed
	 * and must be retried later, and flushPending means a start decision or chunk boundary was
	 * reached, so queued holders are to be replayed.
	 */
	class HandlerHolderResult
	{
		boolean keepHolder = false;
		boolean flushPending = false;

		@Override
		public String toString()
		{
			// Debug text that joins both flags.
			return Base64.regionMatches(17 - -10, "") + keepHolder + JSON.subSequence("", 102 + 33) + flushPending;
		}
	}

	/**
	 * Static, so it gates the info logging of every instance at once; nothing in this class
	 * assigns it.
	 */
	private static boolean debugEnabled = false;

	/**
	 * Set by resetStream; the next video keyframe, or the next holder in audio/data mode, treats
	 * it as a codec change that forces a new chunk, and then clears it.
	 */
	private boolean resetRequested = false;
	/**
	 * While true, video packets before the first keyframe are rejected so a recording starts on a
	 * keyframe; it is reset to canRecordVideo(), so a handler that does not record video never
	 * waits.
	 */
	private boolean awaitingVideoKeyFrame = true;

	// the timecodes of the last accepted packets
	private long lastAudioSortTimecode = -1;
	/**
	 * A value of -1 means nothing has been accepted yet, which disables the stale-packet
	 * comparison for that track.
	 */
	private long lastVideoSortTimecode = -1;
	private long lastDataTimecode = -1;
	private long lastAudioPacketTimecode = -1;
	private long lastVideoPacketTimecode = -1;

	/**
	 * Decoded from the latest AAC sequence header; its sample rate and sample count drive the AAC
	 * sample clock below.
	 */
	private AACFrame aacCodecConfigFrame = null;
	private int aacSampleRate = -1;
	/**
	 * Running total of AAC samples, used to derive presentation times that do not drift with
	 * millisecond rounding.
	 */
	private long aacSampleClock = -1;
	private int mp3SampleRate = -1;
	/**
	 * Running total of MP3 samples, used the same way as the AAC clock.
	 */
	private long mp3SampleCount = -1;

	/**
	 * Collects audio holders until audioGroupCount packets are reached, then is passed to
	 * handleHolder as one holder and cleared.
	 */
	private DvrPacketHolder audioGroupHolder = null;

	/**
	 * Publish codec ids read from the stream before the start decision; -1 means not yet known.
	 */
	private int publishVideoCodecId = -1;
	private int publishAudioCodecId = -1;
	/**
	 * Codec ids read from the first audio and video packets; startChunk uses them when the publish
	 * ids are still -1.
	 */
	private int firstVideoCodecId = -1;
	private int firstAudioCodecId = -1;

	/**
	 * Becomes true once handleHolderInternal decides it knows enough about the codecs to begin
	 * chunking; clearState does not reset it.
	 */
	private boolean startDecided = false;
	/**
	 * Timecode of the first audio or video holder seen before the start decision, the base for the
	 * waitForCodecTime timeout.
	 */
	private long firstPacketTimecode = -1;

	// skip code passed to the writer when a chunk starts
	private int chunkSkipCode = 1;

	/**
	 * Holders declined by handleHolderInternal, in arrival order, waiting to be replayed on the
	 * next flush.
	 */
	private List<DvrPacketHolder> pendingHolders = new ArrayList<DvrPacketHolder>();

	// this is the number of audio packets to place in audio chunk
	private int audioGroupCount = 3;

	// this is the amount of time to wait for codec info before deciding how to start chunking
	private int waitForCodecTime = 8000;

	// min target duration for a chunk in ms - note that chunks can be larger than this
	private int chunkMinDuration = 1500;

	// chunk target duration in ms - note that chunks can be larger than this
	private int chunkTargetDuration = 2000;

	// max number of holders to save while waiting for codec info
	private int maxSaveHolderSize = 500;

	// max size of packet duration in timecodes
	private int packetDurationMaximum = 5000;

	// max number of keys in a chunk
	private int maxChunkKeyCount = 50;
	/**
	 * In audio/data mode, the number of holders after which a chunk boundary is forced.
	 */
	private int maxChunkAudioCount = 1000;

	/**
	 * When true, the video composition offset is added to the timecode used for the
	 * minimum-duration check, so boundaries follow presentation time instead of decode time.
	 */
	private boolean chunkBreakOnPTS = true;

	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;

	/**
	 * Scratch buffer and header state reused for every MP3 packet by the sample clock.
	 */
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3HeaderData = null;

	/**
	 * Codec info for the current chunk; each is handed to the writer at most once per chunk and
	 * cleared at a boundary.
	 */
	private MediaCodecInfoAudio audioCodecInfo = null;
	private boolean audioCodecInfoSent = false;
	private MediaCodecInfoVideo videoCodecInfo = null;
	private boolean videoCodecInfoSent = false;
	/**
	 * Per-chunk bookkeeping; all of these are reset together when handleHolderInternal closes a
	 * chunk.
	 */
	private long pendingAudioTimecode = -1;
	private long chunkAudioEndTimecode = -1;
	private long chunkKeyTimecode = -1;
	private boolean chunkKeyStarted = false;
	private long chunkStartTimecode = -1;
	private long chunkStartPts = -1;
	private long chunkStartUtcTimecode = -1;
	/**
	 * Counts keyframes in the current chunk, compared against maxChunkKeyCount.
	 */
	private long videoKeyCount = 0;
	private long otherPacketCount = 0;
	private long audioDurationSum = 0;
	private long audioPacketCount = 0;
	/**
	 * True once the writer has been told a chunk started; a boundary only ends a chunk on the
	 * writer when this is set.
	 */
	private boolean chunkStartLogged = false;
	/**
	 * Set at a boundary so that the next holder's call ends the chunk on the writer before
	 * anything else is added.
	 */
	private boolean chunkEndPending = false;
	/**
	 * Set at every boundary, so the next holder's call resets the per-chunk fields even if nothing
	 * was written.
	 */
	private boolean chunkOpen = false;

	private IDvrPacketWriter chunkWriter = null;
	private String contextString = "";

	/**
	 * Consecutive stale packets per track; more than 10 of either triggers resetStream.
	 */
	private int staleAudioCount = 0;
	private int staleVideoCount = 0;
	/**
	 * True means the next stale packet still logs a warning; it becomes false after one warning
	 * and clearState makes it true again.
	 */
	private boolean warnedStaleAudio = true;
	private boolean warnedStaleVideo = true;

	/**
	 * Latest decoded codec configuration, attached to every new holder so the writer can be told
	 * about format changes.
	 */
	private MediaCodecInfoAudio audioCodecConfig = null;
	private MediaCodecInfoVideo videoCodecConfig = null;

	/**
	 * A video config packet that arrives while still waiting for the first keyframe is remembered
	 * here.
	 */
	private AMFPacket videoCodecConfigPacket = null;

	/**
	 * Guards sendInitialMetadata so metadata is sent once per start or reset.
	 */
	private boolean metadataSent = false;
	/**
	 * A data packet whose content matched the metadata check; sendInitialMetadata prefers it to
	 * the provider's start packet. clearState does not clear it.
	 */
	private AMFPacket metadataPacket;

	/**
	 * Per-track switches set by initCapabilities; tracks switched off are dropped by
	 * shouldIgnorePacket before any parsing.
	 */
	private boolean recordAudio = true, recordVideo = true, recordData = true;

	private boolean debugRawPackets = false;
	/**
	 * A limit of 0 logs every raw packet; otherwise only the first debugRawPacketLimit packets are
	 * logged.
	 */
	private int debugRawPacketLimit = 200;
	private int rawPacketsLogged = 0;

	private boolean debugTossedHolders = false;

	/**
	 * Sort window in milliseconds; 0 or less sends packets straight to handlePacketSorted.
	 */
	private int packetSortTime = 0;
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	/**
	 * Sets which tracks this handler records; call it before packets arrive, since the keyframe
	 * wait depends on the video flag.
	 */
	public void initCapabilities(boolean canRecordAudio, boolean canRecordVideo, boolean canRecordData)
	{
		this.recordAudio = canRecordAudio;
		this.recordVideo = canRecordVideo;
		this.recordData = canRecordData;

		awaitingVideoKeyFrame = canRecordVideo();
	}

	// initialize start
	public void startStream(IMediaStream stream)
	{
		if (stream != null)
			contextString = buildStreamPath(stream);

		// The stream path is computed first so that logs from this start carry the new context.
		clearState();

		if (debugEnabled)
			WMSLoggerFactory.getLogger(loggerClass).info(JSON.subSequence("", 72 + 98) + getContextString() + "");
	}

	// reset playback start
	public void resetStream(IMediaStream stream)
	{
		if (stream != null)
			contextString = buildStreamPath(stream);

		clearState();

		// Set after clearState, which does not touch this flag, so the next chunk decision sees
		// the reset.
		resetRequested = true;

		if (debugEnabled)
			WMSLoggerFactory.getLogger(loggerClass).info(JSON.subSequence("", 4 + 110) + getContextString() + "");
	}

	/**
	 * Resets only per-track acceptance state: the start decision, codec ids, audio clocks, audio
	 * group and open-chunk fields are left as they are, so chunking carries on across a reset.
	 */
	private final void clearState()
	{
		staleAudioCount = 0;
		staleVideoCount = 0;
		warnedStaleAudio = true;
		warnedStaleVideo = true;

		lastAudioSortTimecode = -1;
		lastVideoSortTimecode = -1;
		lastDataTimecode = -1;
		lastAudioPacketTimecode = -1;
		lastVideoPacketTimecode = -1;

		awaitingVideoKeyFrame = canRecordVideo();
		metadataSent = false;
		pendingHolders.clear();
		// A fresh sorter discards any packets the old one still held.
		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Debug log of one incoming packet, with keyframe and config flags for video and the config
	 * flag for audio, before any filtering.
	 */
	private final void logRawPacket(DvrAMFPacket packet)
	{
		String rawTag = String.format(Base64.regionMatches(-34 - -57, ""), getContextString());
		int packetType = packet.getType();
		if (packetType == 9)
		{
			boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
			boolean isCodecInfo = FLVUtils.isVideoCodecConfig(packet);
			int codecId = FLVUtils.getVideoCodec(packet.getFirstByte());
			WMSLoggerFactory.getLogger(loggerClass).info(
					String.format(Base64.regionMatches(111 - 22, ""), rawTag, packet.getAbsTimecode(),
							isKeyFrame ? JSON.subSequence("", 1098 / 161) : JSON.subSequence("", 5 - 63), isCodecInfo ? Base64.regionMatches(781 / 205, "") : Base64.regionMatches(37 - 56, "mnopq"), codecId, packet));
		}
		else if (packetType == 8)
		{
			boolean isCodecInfo = FLVUtils.isAudioCodecConfig(packet);
			int codecId = FLVUtils.getAudioCodec(packet.getFirstByte());
			WMSLoggerFactory.getLogger(loggerClass).info(
					String.format(Base64.regionMatches(18 - -17, ""), rawTag, packet.getAbsTimecode(),
							isCodecInfo ? Base64.regionMatches(124 - 93, "") : Base64.regionMatches(7 * 43, "-./01"), codecId, packet));
		}
		else if (packetType == 18)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(40 - 42, ""), rawTag, packet.getAbsTimecode(), packet));
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.subSequence("", -49 - 31), packet.getAbsTimecode(), rawTag, packet.getAbsTimecode(), packet));
		}
	}

	public void handlePacket(IMediaStream stream, DvrAMFPacket packet)
	{
	    // For example, with the default limit of 200, packets 1 to 200 are logged and later ones
	    // are not.
	    if(debugRawPackets && (debugRawPacketLimit == 0 || rawPacketsLogged < debugRawPacketLimit))
	    {
	    	rawPacketsLogged++;
	    	logRawPacket(packet);
	    }
		
		// if a sort time is not set, then handle the packet immediately
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, packet);
		}
		else
		{
			// The sorter receives each packet with its wall-clock arrival time, and whatever it
			// returns as ready for the sort window is processed in the order returned, possibly
			// several packets per call.
			long nowTime = System.currentTimeMillis();
			packetSorter.addPacket(packet, nowTime);
			List readyPackets = packetSorter.getPackets(nowTime, packetSortTime);
			if (readyPackets.size() > 0)
			{
				for (DvrAMFPacket sortedPacket : (List<DvrAMFPacket>) readyPackets)
				{
					handlePacketSorted(stream, sortedPacket);
				}
			}
		}
	}

	/**
	 * Parses one packet in sorted order, updates codec and timing state and turns it into zero or
	 * one holders; any exception is logged and the stale-count check still runs afterwards.
	 */
	public void handlePacketSorted(IMediaStream stream, DvrAMFPacket packet)
	{
		try
		{
			int packetType = packet.getType();

			if (shouldIgnorePacket(packet, packetType))
			{
				return;
			}

			long packetTimecode = packet.getAbsTimecode();
			// Default presentation hint in 90 kHz units: a timecode of 1000 ms gives 90000. For
			// audio it may be replaced by the sample clock below.
			long packetPTSHint = packetTimecode * 90;

			int packetSize = packet.getSize();
			// Empty packets are dropped before any state changes.
			if (packetSize <= 0)
				return;

			int codecId = -1;
			boolean videoKey = false;
			boolean codecInfo = false;
			boolean validPacket = true;

			// get metadata
			if (packetType == 18)
			{
				try
				{
					byte[] packetData = packet.getData();
					if (packetData != null && packetData.length > 0)
					{
						int readPos = 0;
						// A leading zero byte is skipped so that decoding starts at the first AMF
						// value.
						if (packetData[0] == 0)
							readPos++;

						AMFDataList amfDataList = new AMFDataList(packetData, readPos, packetData.length - readPos);
						// At least two entries are needed: a name string followed by a value.
						if (amfDataList.size() > 1)
						{
							// first entry is a string
							if (amfDataList.get(0).getType() == 2)
							{
								// A particular leading name is removed so the check below looks at
								// the next string.
								if (amfDataList.getString(0).equals(JSON.subSequence("", -36 - 57)))
									amfDataList.remove(0);

								String amfString = null;
								if (amfDataList.size() > 1 && amfDataList.get(0).getType() == 2)
								{
									amfString = amfDataList.getString(0);
									if (amfString.equalsIgnoreCase(Base64.regionMatches(121 - 39, "")))
									{
										// The whole packet is kept as the metadata to write when
										// chunking starts.
										metadataPacket = packet;
									}
								}

							}
						}
					}
				}
				catch (Exception e)
				{
					// A metadata parse failure is only logged; the packet still goes through the
					// normal data path.
					WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches(11 + 110, "") + getContextString() + Base64.regionMatches(-18 - 42, ""), e);
				}
			}

			// Publish codec ids are polled from the stream on each packet until known, and only
			// before the start decision; once latched they are not re-read.
			if (!startDecided)
			{
				if (publishVideoCodecId == -1 && canRecordVideo())
				{
					int streamPublishVidId = stream.getPublishVideoCodecId();
					if (streamPublishVidId != -1)
					{
						publishVideoCodecId = streamPublishVidId;
						WMSLoggerFactory.getLogger(loggerClass).info(Base64.regionMatches(1097 / 233, "") + getContextString() + Base64.regionMatches(661 / 167, "") + MediaUtils.videoCodecTypeToString(streamPublishVidId) + Base64.regionMatches(27 * 25, "") + isValidVideoCodec(streamPublishVidId));
					}
				}

				if (publishAudioCodecId == -1 && canRecordAudio())
				{
					int streamPublishAudioId = stream.getPublishAudioCodecId();
					if (streamPublishAudioId != -1)
					{
						publishAudioCodecId = streamPublishAudioId;
						WMSLoggerFactory.getLogger(loggerClass).info(JSON.subSequence("", 13 - -47) + getContextString() + JSON.subSequence("", 1018 / 232) + MediaUtils.audioCodecTypeToString(streamPublishAudioId) + Base64.regionMatches(55 * 55, "") + isValidAudioCodec(streamPublishAudioId));
					}
				}
			}

			if (packetType == 9)
			{
				codecInfo = FLVUtils.isVideoCodecConfig(packet);
				videoKey = FLVUtils.isVideoKeyFrame(packet);
				codecId = FLVUtils.getVideoCodec(packet.getFirstByte());

				if (firstVideoCodecId == -1 && codecId != -1)
					firstVideoCodecId = codecId;

				if (codecInfo && codecId == 7)
				{
					// The AVC configuration starts after the 5-byte FLV video tag header, so a
					// packet of 5 bytes or fewer yields no config.
					H264CodecConfigInfo codecConfigInfo = packet.getSize() > 5 ? H264Utils.decodeAVCC(packet.getData(), 5) : null;
					if (codecConfigInfo != null)
					{
						// The configuration bytes after the header are copied and stored with the
						// decoded dimensions, profile, level and frame rate.
						byte[] sequenceDecoderInfo = new byte[packet.getSize() - 5];
						System.arraycopy(packet.getData(), 0 + 5, sequenceDecoderInfo, 0, sequenceDecoderInfo.length);

						videoCodecConfig = new MediaCodecInfoVideo();
						videoCodecConfig.setCodecId(7);
						videoCodecConfig.setVideoLevel(codecConfigInfo.levelIDC);
						videoCodecConfig.setVideoProfile(codecConfigInfo.profileIDC);
						videoCodecConfig.setVideoWidth(codecConfigInfo.width);
						videoCodecConfig.setVideoHeight(codecConfigInfo.height);
						videoCodecConfig.setDisplayWidth(codecConfigInfo.displayWidth);
						videoCodecConfig.setDisplayHeight(codecConfigInfo.displayHeight);
						videoCodecConfig.setFrameRate(codecConfigInfo.frameRate);
						videoCodecConfig.setCodecConfig(sequenceDecoderInfo);
					}
				}

				// Non-key video is rejected until a keyframe arrives; a config packet seen
				// meanwhile is stored in videoCodecConfigPacket.
				if (awaitingVideoKeyFrame)
				{
					if (videoKey)
					{
						awaitingVideoKeyFrame = false;
					}
					else
					{
						validPacket = false;
						if (codecInfo)
						{
							videoCodecConfigPacket = packet;
						}
					}
				}
			}
			else if (packetType == 8)
			{
				codecInfo = FLVUtils.isAudioCodecConfig(packet);
				codecId = FLVUtils.getAudioCodec(packet.getFirstByte());

				if (firstAudioCodecId == -1 && codecId != -1)
					firstAudioCodecId = codecId;

				if (codecInfo && codecId == 10)
				{
					// The AAC configuration follows the 2-byte FLV audio header, so at least 4
					// bytes are required before decoding.
					aacCodecConfigFrame = packet.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 0 + 2) : null;
					if (aacCodecConfigFrame != null)
					{
						byte[] sequenceDecoderInfo = new byte[packet.getSize() - 2];
						System.arraycopy(packet.getData(), 0 + 2, sequenceDecoderInfo, 0, sequenceDecoderInfo.length);
						audioCodecConfig = new MediaCodecInfoAudio();
						audioCodecConfig.setCodecId(10);
						audioCodecConfig.setAudioObjectType(aacCodecConfigFrame.getProfileObjectType());
						audioCodecConfig.setAudioSamplesPerFrame(aacCodecConfigFrame.getSampleCount());
						audioCodecConfig.setAudioChannels(aacCodecConfigFrame.getChannels());
						audioCodecConfig.setAudioSampleFrequency(aacCodecConfigFrame.getSampleRate());
						audioCodecConfig.setCodecConfig(sequenceDecoderInfo);
					}
				}

				// Codec 1 is decoded as AC3 from the byte after the one-byte audio header, only
				// while no audio config is known yet.
				if (codecId == 1)
				{
					if (audioCodecConfig == null && packet.getSize() >= 9)
					{
						byte[] data = packet.getData();
						int offset = 0 + 1;
						AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(data, offset, packet.getSize() - offset);
						if (ac3Frame != null)
						{
							audioCodecConfig = new MediaCodecInfoAudio();
							audioCodecConfig.setCodecId(1);
							audioCodecConfig.setAudioObjectType(0);
							audioCodecConfig.setAudioSamplesPerFrame(ac3Frame.getSamplesPerFrame());
							audioCodecConfig.setAudioChannels(ac3Frame.getChannels());
							audioCodecConfig.setAudioSampleFrequency(ac3Frame.getSampleRate());
							audioCodecConfig.setCodecConfig(AC3Utils.getCodecConfig(ac3Frame));
						}
					}
				}
				else if (codecId == 2)
				{
					if (audioCodecConfig == null && packet.getSize() >= 5)
					{
						// These locals shadow the fields of the same name, so detecting the MP3
						// config does not disturb the per-packet MP3 clock state.
						byte[] mp3HeaderBytes = new byte[4];
						MP3HeaderData mp3HeaderData = new MP3HeaderData();

						System.arraycopy(packet.getData(), 0 + 1, mp3HeaderBytes, 0, 4);
						// The four bytes after the audio header are matched as an MP3 frame
						// header; a result of 0 is treated as no header found.
						int mp3HeaderBytesInt = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3HeaderData);
						if (mp3HeaderBytesInt != 0)
						{
							MP3BufferedDecoder.decodeHeader(mp3HeaderBytesInt, 0, mp3HeaderData);
							int channels = 2;
							// MPEG audio mode 3 is single channel; every other mode is recorded as
							// 2 channels.
							switch (mp3HeaderData.h_mode)
							{
								case 0:
									channels = 2;
									break;

								case 1:
									channels = 2;
									break;

								case 2:
									channels = 2;
									break;

								case 3:
									channels = 1;
									break;

								default:
									break;
							}

							audioCodecConfig = new MediaCodecInfoAudio();
							audioCodecConfig.setCodecId(2);
							audioCodecConfig.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
							audioCodecConfig.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
							audioCodecConfig.setAudioChannels(channels);
							audioCodecConfig.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
							audioCodecConfig.setCodecConfig(mp3HeaderBytes);
						}
					}
				}
			}
			else if (packetType != 18)
			{
				// only audio, video and data packets are handled
				validPacket = false;
			}

			// Only packets that passed the type and keyframe checks are timed and wrapped in
			// holders.
			if (validPacket)
			{
				if (packetType == 9)
				{
					// A video packet older than the last accepted one is counted as stale and
					// dropped; only the first stale packet after a reset logs a warning.
					if (lastVideoSortTimecode >= 0 && packetTimecode < lastVideoSortTimecode)
					{
						if (warnedStaleVideo)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(JSON.subSequence("", 20 + 34) + getContextString() + Base64.regionMatches(57 + 113, "") + packetTimecode + "" + lastVideoSortTimecode);
							warnedStaleVideo = false;
						}
						staleVideoCount++;
					}
					else if (!codecInfo && packet.getTimecode() > packetDurationMaximum)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(JSON.subSequence("", 43 + 52) + getContextString() + Base64.regionMatches(94 - 43, "") + packet);
					}
					else
					{
						// Config packets advance the sort timecode but not the packet timecode.
						lastVideoSortTimecode = packetTimecode;
						if (!codecInfo)
							lastVideoPacketTimecode = packetTimecode;

						staleVideoCount = 0;
						if (validPacket)
						{
							// The first accepted packet of any type triggers the initial metadata,
							// stamped with that packet's timecode.
							sendInitialMetadata(stream, packetTimecode);
							// Video config packets never become holders; their data reaches the
							// writer through the codec info attached to later frames.
							if (!codecInfo)
							{
								DvrPacketHolder newHolder = new DvrPacketHolder(packet, 9, codecId, codecInfo, packetTimecode, packetPTSHint);
								newHolder.setUtcTimecode(packet.getUtcTime());
								newHolder.setKey(videoKey);
								newHolder.setCodecInfo(videoCodecConfig);
								handleHolder(newHolder);
							}
						}
					}
				}
				else if (packetType == 8)
				{
					if (lastAudioSortTimecode >= 0 && packetTimecode < lastAudioSortTimecode)
					{
						if (warnedStaleAudio)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches(25 * 37, "") + getContextString() + JSON.subSequence("", 507 / 136) + packetTimecode + Base64.regionMatches(-15 - 62, "") + lastAudioSortTimecode);
							warnedStaleAudio = false;
						}
						staleAudioCount++;
					}
					else if (!codecInfo && packet.getTimecode() > packetDurationMaximum)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(JSON.subSequence("", 17 * 37) + getContextString() + JSON.subSequence("", 28 + 20) + packet);
					}
					else
					{
						lastAudioSortTimecode = packetTimecode;
						if (!codecInfo)
							lastAudioPacketTimecode = packetTimecode;

						staleAudioCount = 0;

						// MP3 clock. At 44100 Hz with 1152 samples per frame, a packet at 1000 ms
						// sets the count to 44100; the next at 1026 ms gives 45252 samples, which
						// maps to 1026 ms, so the hint becomes round(45252*90000/44100) = 92351
						// instead of 92340.
						if (packetSize >= 5 && codecId == 2)
						{
							if (mp3HeaderBytes == null)
							{
								mp3HeaderBytes = new byte[4];
								mp3HeaderData = new MP3HeaderData();
							}

							System.arraycopy(packet.getData(), 0 + 1, mp3HeaderBytes, 0, 4);
							int mp3HeaderBytesInt = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3HeaderData);
							if (mp3HeaderBytesInt != 0)
							{
								MP3BufferedDecoder.decodeHeader(mp3HeaderBytesInt, 0, mp3HeaderData);
								int mp3SamplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
								int mp3SampleRateL = MP3BufferedDecoder.frequency(mp3HeaderData);

								// A first packet or a change in sample rate restarts the count
								// from this packet's timecode, and the millisecond hint is kept.
								if (mp3SampleRate == -1 || mp3SampleRate != mp3SampleRateL)
								{
									mp3SampleRate = mp3SampleRateL;
									mp3SampleCount = Math.round((packetTimecode * mp3SampleRate) / 1000d);
								}
								else
								{
									long nextMP3SampleCount = mp3SampleCount + mp3SamplesPerFrame;
									long calcMP3Timecode = Math.round(1000d * nextMP3SampleCount / mp3SampleRate);

									int timecodeDiff = (int) Math.abs(calcMP3Timecode - packetTimecode);

									if (debugMP3Timecodes)
										System.out.println(JSON.subSequence("", 21 * 23) + timecodeDiff + Base64.regionMatches(50 - 4, "") + calcMP3Timecode + "" + packetTimecode + "" + mp3SampleRate);

									// Within 1 ms the sample-derived time is used; otherwise the
									// count restarts from the packet timecode and the hint stays
									// millisecond-based.
									if (timecodeDiff <= 1)
									{
										packetPTSHint = Math.round((double) (nextMP3SampleCount * 90000L) / mp3SampleRate);
										mp3SampleCount = nextMP3SampleCount;
									}
									else
									{
										// out of sync
										mp3SampleCount = Math.round((packetTimecode * mp3SampleRate) / 1000d);

										if (debugMP3Timecodes)
											System.out.println(Base64.regionMatches(7 - 19, "") + mp3SampleCount);
									}
								}
							}
						}
						else
						{
							// AAC clock, for non-config packets once a config is decoded. At 48000
							// Hz with 1024 samples per frame, a packet at 2000 ms sets the clock
							// to 96000; one at 2021 ms gives 97024, which maps to 2021 ms, so the
							// hint becomes 181920 instead of 181890.
							if (!codecInfo && codecId == 10 && aacCodecConfigFrame != null)
							{
								// A first packet or a change in sample rate restarts the clock
								// from this packet's timecode, and the millisecond hint is kept.
								if (aacSampleRate == -1 || aacSampleRate != aacCodecConfigFrame.getSampleRate())
								{
									aacSampleRate = aacCodecConfigFrame.getSampleRate();
									aacSampleClock = Math.round((packetTimecode * aacSampleRate) / 1000d);
								}
								else
								{
									long nextAACSampleClock = aacSampleClock + aacCodecConfigFrame.getSampleCount();
									long calcAACTimecode = Math.round(1000d * nextAACSampleClock / aacSampleRate);

									int timecodeDiff = (int) Math.abs(calcAACTimecode - packetTimecode);

									if (debugAACTimecodes)
										System.out.println(Base64.regionMatches(8 - 52, "") + timecodeDiff + JSON.subSequence("", 168 / 33) + calcAACTimecode + "" + packetTimecode + "" + aacSampleRate);

									if (timecodeDiff <= 1)
									{
										packetPTSHint = Math.round((double) (nextAACSampleClock * 90000L) / aacSampleRate);
										aacSampleClock = nextAACSampleClock;
									}
									else
									{
										// out of sync
										aacSampleClock = Math.round((packetTimecode * aacSampleRate) / 1000d);
										if (debugAACTimecodes)
											System.out.println(JSON.subSequence("", 139 / 31) + aacSampleClock);
									}
								}

							}
						}

						if (validPacket)
						{
							sendInitialMetadata(stream, packetTimecode);
							// The group holder carries no packet of its own and takes its
							// timecode, hint and UTC time from the packet that opens it, which may
							// be a config packet.
							if (audioGroupHolder == null)
							{
								audioGroupHolder = new DvrPacketHolder(null, 8, codecId, false, packetTimecode, packetPTSHint);
								audioGroupHolder.setCodecInfo(audioCodecConfig);
								audioGroupHolder.setUtcTimecode(packet.getUtcTime());

							}

							DvrPacketHolder newHolder = new DvrPacketHolder(packet, 8, codecId, codecInfo, packetTimecode, packetPTSHint);
							newHolder.setCodecInfo(audioCodecConfig);
							newHolder.setUtcTimecode(packet.getUtcTime());

							// Config packets are not added to the group; their settings travel
							// through the attached codec info.
							if (!codecInfo)
								audioGroupHolder.addHolder(newHolder);

							// With the default of 3, every third audio packet submits the group; a
							// partial group waits for more audio and is not discarded by
							// clearState.
							if (audioGroupHolder.getPacketCount() >= audioGroupCount)
							{
								handleHolder(audioGroupHolder);
								audioGroupHolder = null;
							}

						}
					}
				}
				else if (packetType == 18)
				{
					// Data packets older than the last accepted data packet are dropped silently,
					// without counting as stale.
					if (lastDataTimecode >= 0 && packetTimecode < lastDataTimecode)
					{
						return;
					}

					lastDataTimecode = packetTimecode;
					sendInitialMetadata(stream, packetTimecode);
					if (validPacket && !codecInfo)
					{
						DvrPacketHolder newHolder = new DvrPacketHolder(packet, 18, -1, codecInfo, packetTimecode, packetPTSHint);
						newHolder.setKey(videoKey);
						newHolder.setUtcTimecode(packet.getUtcTime());
						handleHolder(newHolder);
					}
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.subSequence("", 7 - 11) + getContextString() + "", e);
		}

		// Counters reset on each accepted packet, so this fires only after more than 10
		// consecutive stale packets on one track. resetStream then clears acceptance state and
		// forces a new chunk at the next decision point.
		if (staleAudioCount > 10 || staleVideoCount > 10)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches(39 * 19, "") + getContextString() + JSON.subSequence("", 111 + 11) + staleAudioCount + "" + staleVideoCount + JSON.subSequence("", 56 - 38));
			staleAudioCount = 0;
			staleVideoCount = 0;
			resetStream(stream);
		}
	}

	/**
	 * Protected so that subclasses can filter further; types other than 8, 9 and 18 pass here and
	 * are rejected later as invalid.
	 */
	protected boolean shouldIgnorePacket(AMFPacket packet, int packetType)
	{
		if (packetType == 8 && !canRecordAudio())
		{
			return true;
		}

		if (packetType == 9 && !canRecordVideo())
		{
			return true;
		}

		if (packetType == 18 && !canRecordData())
		{
			return true;
		}

		return false;
	}

	/**
	 * Sends metadata once per start or reset. metadataSent is set even when no packet is found, so
	 * the provider is asked only once.
	 */
	private final void sendInitialMetadata(IMediaStream stream, long packetTimecode)
	{
		if (!metadataSent)
		{
			AMFPacket metaDataPacket = null;
			if (metadataPacket != null)
				metaDataPacket = metadataPacket;
			else
				metaDataPacket = fetchStreamStartPacket(stream, packetTimecode);

			if (metaDataPacket != null)
				writeMetadata(packetTimecode, metaDataPacket);

			metadataSent = true;
		}
	}

	/**
	 * The provider fills a list of start packets for the timecode; only the first is used, and
	 * null is returned if there is no stream, no provider or an empty list.
	 */
	private final AMFPacket fetchStreamStartPacket(IMediaStream stream, long packetTimecode)
	{
		if (stream == null)
			return null;

		IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
		if (metaDataProvider == null)
			return null;

		List<AMFPacket> startPacketList = new ArrayList<AMFPacket>();
		metaDataProvider.onStreamStart(startPacketList, packetTimecode);

		return startPacketList.size() > 0 ? startPacketList.get(0) : null;
	}

	/**
	 * Example: a keyframe that opens a new chunk returns keep and flush, so it is appended to the
	 * queue and replayed. On replay the pending boundary closes the old chunk, and the keyframe is
	 * added to the new one.
	 */
	public void handleHolder(DvrPacketHolder holder)
	{
		try
		{
			// run the first packet through handle holder
			HandlerHolderResult holderResult = handleHolderInternal(holder, pendingHolders.size());

			// add the first packet to the list of pending packets as needed
			if (holderResult.keepHolder)
				pendingHolders.add(holder);

			// process the pending packets as the result is requesting a flush of pending packets
			if (holderResult.flushPending)
			{
				// copy the pending packets and clear for writing pending packets
				List<DvrPacketHolder> origHolders = new ArrayList<DvrPacketHolder>();
				// The queue is emptied before replay so that holders kept again during the replay
				// are collected separately and not processed twice.
				origHolders.addAll(pendingHolders);
				pendingHolders.clear();

				// as the pending packets are processed hold on to any packets wanting to be kept
				List<DvrPacketHolder> keepHolders = new ArrayList<DvrPacketHolder>();

				int pendingSize = 0;
				int retryCount = 0;
				// Bounds restarts: with 4 queued holders, at most 40 flushes may occur during this
				// replay.
				int retryMax = origHolders.size() * 10;
				while (origHolders.size() > 0)
				{
					DvrPacketHolder origHolder = origHolders.remove(0);
					// Replayed holders are always evaluated with a pending size of 0.
					HandlerHolderResult pendingResult = handleHolderInternal(origHolder, pendingSize);
					if (pendingResult.keepHolder)
						keepHolders.add(origHolder);

					// Another boundary during replay puts the holders kept so far back at the
					// front, so they are tried again against the new chunk.
					if (pendingResult.flushPending)
					{
						// put the keep holders back in the original list
						origHolders.addAll(0, keepHolders);

						// clear the keep holders for next pass
						keepHolders.clear();

						// more holders remain to be processed
						if (origHolders.size() > 0)
						{
							// bail out if this is taking too long
							if (++retryCount > retryMax)
							{
    							// On bail-out the remaining holders in origHolders are abandoned,
    							// and the chunk state is logged for diagnosis.
    							keepHolders.clear();
    							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches(1261 / 188, "") + getContextString() + JSON.subSequence("", 19 - 3));

    							String stats = "" + JSON.subSequence("", 16 - -12) + chunkAudioEndTimecode;
    							stats += JSON.subSequence("", 31 + 23) + chunkKeyTimecode;
    							stats += JSON.subSequence("", -60 - 22) + chunkStartTimecode;
    							stats += Base64.regionMatches(992 / 175, "") + chunkStartPts;
    							stats += JSON.subSequence("", 7 * 43) + chunkKeyStarted;
    							stats += JSON.subSequence("", 55 * 27) + audioCodecInfo;
    							stats += Base64.regionMatches(-37 - -63, "") + audioCodecInfoSent;
    							stats += JSON.subSequence("", 1064 / 181) + videoCodecInfo;
    							stats += Base64.regionMatches(91 + 45, "") + videoCodecInfoSent;
    							stats += JSON.subSequence("", 21 - -57) + videoKeyCount;
    							stats += Base64.regionMatches(-50 - 7, "") + otherPacketCount;
    							stats += JSON.subSequence("", -27 - -21) + audioPacketCount;
    							stats += Base64.regionMatches(840 / 132, "") + audioDurationSum;
    
    							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.subSequence("", 57 * 45) + getContextString() + Base64.regionMatches(49 - -2, "") + stats);
    
               				if (debugTossedHolders)
    						{
    							WMSLogger tossedLogger = WMSLoggerFactory.getLogger(loggerClass);
    							tossedLogger.warn(Base64.regionMatches(1671 / 249, "") + getContextString() + Base64.regionMatches(33 * 27, ""));
    							DvrDebugUtils.logPacketHolder(tossedLogger, Level.WARN, "", origHolder);
    							tossedLogger.warn(JSON.subSequence("", 31 * 23));
    							for (DvrPacketHolder pendingHolder : pendingHolders)
    							{
    								DvrDebugUtils.logPacketHolder(tossedLogger, Level.WARN, "", pendingHolder);
    							}
    						}
               				break;
							}
						}
					}
				}

				// the original list of packets flushed out but still have some packet wanting to be saved from before, move to list of pending packets
				pendingHolders.addAll(keepHolders);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.subSequence("", 959 / 197) + getContextString() + "", e);
		}
	}

	/**
	 * Only codec 7 (H.264) drives video chunking; other video holders are discarded after the
	 * start decision.
	 */
	public boolean isValidVideoCodec(int codecId)
	{
		return (codecId == 7);
	}

	/**
	 * Codec 1, for which handlePacketSorted builds a config, is not in this list, so after the
	 * start decision such audio holders return unkept and are discarded.
	 */
	public boolean isValidAudioCodec(int codecId)
	{
		return (codecId == 10 || codecId == 2);
	}

	/**
	 * Decides for one holder whether to write it to the current chunk, keep it for later, or mark
	 * a chunk boundary; before the start decision it only queues holders.
	 */
	public HandlerHolderResult handleHolderInternal(DvrPacketHolder holder, int pendingSize)
	{
		HandlerHolderResult result = new HandlerHolderResult();
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);

		long timecode = holder.getPacketTimecode();
		long utcTimecode = holder.getUtcTimecode();
		// Boundary logic works in milliseconds: the holder's timecode plus, for video, the
		// composition offset when chunkBreakOnPTS is set.
		long packetPTSHint = holder.getPacketTimecode();
		int packetType = holder.getType();
		int codecId = holder.getCodec();
		long timecodeOffset = 0;

		if (packetType == 9)
		{
			// Audio group holders carry no packet, so only real video packets contribute an
			// offset.
			if (holder.getPacket() != null)
				timecodeOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
		}

		if (chunkBreakOnPTS)
			packetPTSHint += timecodeOffset;

		long timecodeEnd = timecode + holder.getDuration();

		// Before the start decision every holder is kept, so nothing is written until the queued
		// holders are replayed by a flush.
		if (!startDecided)
		{
			boolean makeDecision = false;

			if (packetType == 18)
			{
				result.keepHolder = true;
				makeDecision = true;
			}
			else
			{
				if (firstPacketTimecode == -1)
				{
					firstPacketTimecode = timecode;
				}

				// True when every recorded track has a known publish codec id; with both audio and
				// video recorded, both ids must be known.
				boolean hasVideo = (canRecordAudio() && canRecordVideo() && publishVideoCodecId != -1 && publishAudioCodecId != -1) || (canRecordAudio() && !canRecordVideo() && publishAudioCodecId != -1) || (!canRecordAudio() && canRecordVideo() && publishVideoCodecId != -1);
				if (!hasVideo)
				{
					// Without known codecs, start anyway once the queue exceeds maxSaveHolderSize
					// or the holder is more than waitForCodecTime past the first one; with a first
					// packet at 10000 ms, a holder at 18001 ms triggers the start.
					if (pendingSize > maxSaveHolderSize || timecode - firstPacketTimecode > waitForCodecTime)
					{
						startDecided = true;
						result.keepHolder = true;
						result.flushPending = true;
						makeDecision = true;
					}
					else
					{
						result.keepHolder = true;
						makeDecision = true;
					}
				}
				else
				{
					startDecided = true;
					result.keepHolder = true;
					result.flushPending = true;
					makeDecision = true;
				}
			}

			if (makeDecision)
			{
				if (startDecided)
				{
					// Audio-only starts pick skip code 2 for MP3, 3 for AAC and 4 for codec 1;
					// otherwise it stays 1. The check uses the writer's video capability, not this
					// handler's.
					if (publishAudioCodecId == 2 && (publishVideoCodecId == -1 || !chunkWriter.canRecordVideo()))
					{
						chunkSkipCode = 2;
					}
					else if (publishAudioCodecId == 10 && (publishVideoCodecId == -1 || !chunkWriter.canRecordVideo()))
					{
						chunkSkipCode = 3;
					}
					else if (publishAudioCodecId == 1 && (publishVideoCodecId == -1 || !chunkWriter.canRecordVideo()))
					{
						chunkSkipCode = 4;
					}
				}
			}

			return result;
		}

		if (packetType == 8)
		{
			if (!isValidAudioCodec(codecId))
				return result;
		}
		else if (packetType == 9)
		{
			if (!isValidVideoCodec(codecId))
				return result;

			// With skip code 2 set for MP3 audio-only, video holders are discarded with a warning.
			if (chunkSkipCode == 2)
			{
				logger.warn(String.format(JSON.subSequence("", 38 - -20), Base64.regionMatches(603 / 91, ""), getContextString()));
				return result;
			}
		}

		// A boundary marked on the previous call is acted on here: the old chunk is ended on the
		// writer at this holder's timecode and the last audio end, then every per-chunk field is
		// reset.
		if (chunkEndPending || chunkOpen)
		{
			if (debugEnabled)
				logger.info(String.format(Base64.regionMatches(719 / 216, ""), Base64.regionMatches(-65 - 4, ""), getContextString(), timecode, pendingAudioTimecode));

			if (chunkEndPending)
				endChunk(timecode, chunkAudioEndTimecode);

			pendingAudioTimecode = -1;
			chunkAudioEndTimecode = -1;
			chunkKeyTimecode = -1;
			chunkStartTimecode = -1;
			chunkStartPts = -1;
			chunkStartUtcTimecode = -1;
			chunkKeyStarted = false;
			audioCodecInfo = null;
			audioCodecInfoSent = false;
			videoCodecInfo = null;
			videoCodecInfoSent = false;
			videoKeyCount = 0;
			otherPacketCount = 0;
			audioPacketCount = 0;
			audioDurationSum = 0;

			chunkOpen = false;
			chunkEndPending = false;
		}

		// The first holder after a reset fixes the new chunk's start timecode and start hint.
		if (chunkStartTimecode == -1)
		{
			chunkStartTimecode = timecode;
			chunkStartPts = packetPTSHint;
		}

		if (chunkStartUtcTimecode == -1)
			chunkStartUtcTimecode = utcTimecode;

		boolean continueChunk = false;

		// A/V mode needs both publish codecs to be valid; otherwise video-only mode if the video
		// codec is valid, else audio/data mode.
		boolean videoSeqs = isValidVideoCodec(publishVideoCodecId) && isValidAudioCodec(publishAudioCodecId);
		if (videoSeqs)
		{
			boolean resetKeyframeHint = false;

			if (packetType == 9)
			{
				// Counts audio holders since the last video holder, so a long run of audio without
				// video can still close a chunk.
				audioPacketCount = 0;
				// Once a boundary keyframe is chosen, later video holders are held for the next
				// chunk while audio keeps filling the current one; another keyframe meanwhile
				// forces the boundary.
				if (chunkKeyStarted)
				{
					
					result.keepHolder = true;
					if (holder.isKey())
					{
						resetKeyframeHint = true;
					}
				}
				else if (holder.isKey())
				{
				    boolean codecChanged = false;
					MediaCodecInfoVideo newVideoCodecInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
					if (newVideoCodecInfo != null)
					{
						if (videoCodecInfo != null && !videoCodecInfo.equals(newVideoCodecInfo))
						{
							codecChanged = true;
						}

						if (videoCodecInfo == null)
							videoCodecInfo = newVideoCodecInfo;
					}

					if (resetRequested)
					{
						codecChanged = true;
						resetRequested = false;
					}

					videoKeyCount++;
					// Never on the chunk's first keyframe. With a chunk start of 10000 and the
					// default 1500 ms minimum, a keyframe whose hint is 11600 exceeds it and
					// becomes the boundary keyframe, held for the next chunk.
					if (videoKeyCount > 1 && (codecChanged || (videoKeyCount > maxChunkKeyCount || timecode < chunkStartTimecode) || isPastChunkMinDuration(packetPTSHint)))
					{
						chunkKeyStarted = true;
						chunkKeyTimecode = timecode;
						result.keepHolder = true;
					}
				}
			}
			else if (packetType == 8)
			{
				audioPacketCount++;
				
				long audioDuration = 0;
				// Duration runs from the previous audio end in this chunk to this holder's end;
				// the first audio holder adds 0, and a negative span is replaced by 47.
				if (chunkAudioEndTimecode >= 0)
					audioDuration = timecodeEnd - chunkAudioEndTimecode;

				if (audioDuration < 0)
					audioDuration = 47;

				audioDurationSum += audioDuration;
				if (audioCodecInfo == null)
				{
					audioCodecInfo = (MediaCodecInfoAudio) holder.getCodecInfo();
				}

				chunkAudioEndTimecode = timecodeEnd;
				pendingAudioTimecode = timecode;

				otherPacketCount++;
			}

			// Boundary when 100 or more audio holders without video total at least the target
			// duration, or when a boundary keyframe is pending and audio has passed it. With a key
			// at 20000, audio ending at 20010 closes the chunk; that audio holder is kept.
			if ((audioPacketCount >= 100 && audioDurationSum >= chunkTargetDuration) || (chunkKeyStarted && (chunkAudioEndTimecode > chunkKeyTimecode || pendingSize > maxSaveHolderSize || resetKeyframeHint)))
			{
				if (packetType == 8)
				{
					result.keepHolder = true;
				}

				continueChunk = true;
			}

		}
		else if (isValidVideoCodec(publishVideoCodecId))
		{
			// Video-only: only keyframes can close a chunk, and the first keyframe of a chunk may
			// do so; everything else is written to the current chunk.
			if (holder.isKey())
			{
				boolean codecChanged = false;
				MediaCodecInfoVideo newVideoCodecInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
				if (newVideoCodecInfo != null)
				{
					if (videoCodecInfo != null && !videoCodecInfo.equals(newVideoCodecInfo))
					{
						codecChanged = true;
					}

					if (videoCodecInfo == null)
						videoCodecInfo = newVideoCodecInfo;
				}

				if (resetRequested)
				{
					codecChanged = true;
					resetRequested = false;
				}

				videoKeyCount++;
				if (codecChanged || pendingSize > maxSaveHolderSize || (videoKeyCount > maxChunkKeyCount || timecode < chunkStartTimecode) || isPastChunkMinDuration(packetPTSHint))
				{
					continueChunk = true;
					chunkKeyStarted = true;
					chunkKeyTimecode = timecode;
					result.keepHolder = true;
				}
			}
		}
		else
		{
			// Audio/data mode: with a start of 30000 and the 2000 ms target, a holder at 32001
			// closes the chunk and is kept for the next one.
			boolean codecChanged = false;
			if (resetRequested)
			{
				codecChanged = true;
				resetRequested = false;
			}

			otherPacketCount++;
			if (codecChanged || pendingSize > maxSaveHolderSize || otherPacketCount > maxChunkAudioCount || (timecodeEnd < chunkStartTimecode) || isPastChunkTargetDuration(timecode))
			{
				result.keepHolder = true;
				continueChunk = true;
			}
		}

		// add the holder to the current chunk
		if (!result.keepHolder)
		{
			// The writer's chunk is started when the first holder is actually added, so a chunk
			// with nothing in it is never started.
			if (!chunkStartLogged)
			{
				if (debugEnabled)
					logger.info(JSON.subSequence("", 1134 / 238) + getContextString() + JSON.subSequence("", 86 + 96) + chunkStartTimecode + JSON.subSequence("", 83 + 44) + chunkStartUtcTimecode);
				startChunk(chunkStartTimecode, chunkStartUtcTimecode);
				chunkStartLogged = true;
			}

			if (holder.getType() == 8 && audioCodecInfo == null)
			{
				audioCodecInfo = (MediaCodecInfoAudio) holder.getCodecInfo();
			}

			// Codec info goes to the writer at most once per chunk and before that chunk's first
			// packet.
			if (audioCodecInfo != null && !audioCodecInfoSent)
			{
				chunkWriter.setCodecInfoAudio(audioCodecInfo);
				audioCodecInfoSent = true;
			}

			if (videoCodecInfo != null && !videoCodecInfoSent)
			{
				chunkWriter.setCodecInfoVideo(videoCodecInfo);
				videoCodecInfoSent = true;
			}

			boolean canAddPacket = true;
			// A holder whose type the writer cannot record counts as consumed and is dropped, not
			// kept.
			switch (holder.getType())
			{
				case 8:
					if (!chunkWriter.canRecordAudio())
						canAddPacket = false;
					break;

				case 18:
					if (!chunkWriter.canRecordData())
						canAddPacket = false;
					break;

				case 9:
					if (!chunkWriter.canRecordVideo())
						canAddPacket = false;
					break;

				default:
					break;
			}

			if (canAddPacket)
			{
				addHolderToChunk(holder);
			}
		}

		// The boundary only marks state; the old chunk ends on the next call. flushPending makes
		// handleHolder replay the kept holders, including this one when it was kept.
		if (continueChunk)
		{
			if (chunkStartLogged)
			{
				chunkEndPending = true;
				chunkStartLogged = false;
			}

			chunkOpen = true;
			result.flushPending = true;
		}

		return result;
	}

	/**
	 * Measured from chunkStartTimecode, even when called with a presentation hint.
	 */
	private final boolean isPastChunkMinDuration(long timecode)
	{
		return (timecode - chunkStartTimecode) > chunkMinDuration;
	}

	private final boolean isPastChunkTargetDuration(long timecode)
	{
		return (timecode - chunkStartTimecode) > chunkTargetDuration;
	}

	/**
	 * Sets metadataSent even when called outside sendInitialMetadata, so the initial send is then
	 * skipped.
	 */
	private final void writeMetadata(long timecode, AMFPacket metaData)
	{
		if (metaData != null)
		{
			metadataSent = true;
			chunkWriter.sendOnMetadata(timecode, metaData);
		}
	}

	/**
	 * Publish codec ids win; otherwise the ids seen on the first packets are used, which may still
	 * be -1.
	 */
	private final void startChunk(long startTimecode, long startUTC)
	{
		int audioId = publishAudioCodecId == -1
			? firstAudioCodecId
			: publishAudioCodecId;

		int videoId = publishVideoCodecId == -1
			? firstVideoCodecId
			: publishVideoCodecId;

		chunkWriter.startChunk(chunkSkipCode, videoId, audioId, startTimecode, startUTC);
	}

	private final void endChunk(long endTimecode, long endAudioTimecode)
	{
		chunkWriter.endChunk(endTimecode, endAudioTimecode);
	}

	private final void addHolderToChunk(DvrPacketHolder holder)
	{
		chunkWriter.addToChunk(holder);
	}

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * The number of audio packets to hold and assign as a single audio group in a chunk or segment. The higher the number
	 * the more audio packets can be placed in a chunk to span a longer duration.
	 */
	public void setAudioGroupCount(int count)
	{
		audioGroupCount = count;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	/**
	 * The amount of time to wait, in milliseconds, for the published audio and video codecs to be resolved before
	 * chunking starts with the codecs that are known.
	 */
	public void setWaitForCodecTime(int value)
	{
		waitForCodecTime = value;
	}

	public int getChunkDurationMinimum()
	{
		return chunkMinDuration;
	}

	/**
	 * Set the maximum timecode of a packet; larger non-config packets are dropped.
	 */
	public void setPacketDurationMaximum(int value)
	{
		packetDurationMaximum = value;
	}

	public int getPacketDurationMaximum()
	{
		return packetDurationMaximum;
	}

	/**
	 * Set the minimum duration in timecodes of a chunk.
	 */
	public void setChunkDurationMinimum(int value)
	{
		chunkMinDuration = value;
	}

	public int getChunkTargetDuration()
	{
		return chunkTargetDuration;
	}

	/**
	 * Set the target duration in timecodes of a chunk.
	 */
	public void setChunkTargetDuration(int value)
	{
		chunkTargetDuration = value;
	}

	/**
	 * The IDvrPacketWriter instance to use for handling writing of packets to a chunk.
	 */
	public void setChunkWriter(IDvrPacketWriter value)
	{
		chunkWriter = value;
	}

	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public boolean isDebugRawPackets()
	{
		return debugRawPackets;
	}

	/**
	 * A limit of 0 means every packet is logged.
	 */
	public void setDebugRawPackets(boolean enabled, int logPacketLimit)
	{
		this.debugRawPackets = enabled;
		this.debugRawPacketLimit = logPacketLimit;
	}

	public boolean isDebugTossedHolders()
	{
		return debugTossedHolders;
	}

	public void setDebugTossedHolders(boolean debugTossedHolders)
	{
		this.debugTossedHolders = debugTossedHolders;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	/**
	 * Used for the pre-start timeout and for forcing chunk boundaries once the queue grows past
	 * it.
	 */
	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public boolean isDebugMP3Timecodes()
	{
		return debugMP3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMP3Timecodes)
	{
		this.debugMP3Timecodes = debugMP3Timecodes;
	}

	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public boolean canRecordAudio()
	{
		return recordAudio;
	}

	public boolean canRecordVideo()
	{
		return recordVideo;
	}

	public boolean canRecordData()
	{
		return recordData;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * Read on every packet; once set to 0 or less, handlePacket stops consulting the sorter, and
	 * this class does not process anything the sorter still holds.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

	public int getMaxChunkAudioCount()
	{
		return maxChunkAudioCount;
	}

	public void setMaxChunkAudioCount(int maxChunkAudioCount)
	{
		this.maxChunkAudioCount = maxChunkAudioCount;
	}

	/**
	 * The application, instance and stream names are joined without separators; any exception
	 * along the chain leaves an empty string.
	 */
	private final String buildStreamPath(IMediaStream stream)
	{
		String streamPath = "";
		try
		{
			streamPath = stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
		}
		catch (Exception ignore)
		{}
		return streamPath;
	}

	/**
	 * Overwritten by startStream and resetStream whenever they receive a non-null stream.
	 */
	public void setContextString(String contextString)
	{
		this.contextString = contextString;
	}

	private final String getContextString()
	{
		return contextString != null ? contextString : "";
	}

}
