/*
 * Turns a live stream's FLV-style audio (type 8), video (type 9) and data (type 18) packets into
 * timed holders and cuts them into chunks through an ICupertinoChunkWriter. Packets enter through
 * handlePacket, may be reordered by a sorter, are checked for order, probed for codec
 * configuration, stamped with millisecond and 90 kHz timecodes and passed to handleHolder.
 * handleHolderInternal decides for each holder whether to write it into the current chunk, hold it
 * back in pendingHolders, or end the chunk, and handleHolder then replays the held holders. All
 * chunk and timing state sits in unsynchronized fields of one instance, so calls for a stream must
 * come one at a time, and the chunk writer must be set before holders reach the chunk logic
 * because it is used without a null check.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.MediaUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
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
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class CupertinoPacketHandler
{
	@SuppressWarnings("unused")
	private static final Class<CupertinoPacketHandler> CLASS = CupertinoPacketHandler.class;
	
	/**
	 * Answer of handleHolderInternal. addToPending asks the caller to keep the holder for a later
	 * replay instead of treating it as written. flushPending asks it to replay every held holder
	 * now. Both start false.
	 */
	class HandlerHolderResult
	{
		boolean addToPending = false;
		boolean flushPending = false;
	}
	
	/**
	 * Set by resetStream so that the next key frame, or the next audio holder when there is no
	 * usable video, forces a chunk break. Cleared once used.
	 */
	private boolean firstHolderPending = false;

	/**
	 * While true, video packets are dropped until a key frame arrives. Every reset sets it again.
	 */
	private boolean waitingForKeyFrame = true;

	/**
	 * Last accepted timecode for each packet type, -1 until the first packet. A lower timecode
	 * marks a packet as out of order.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;

	private boolean logVideoCodecInfo = true;
	private boolean logAudioCodecInfo = true;

	/**
	 * AAC configuration from the last config packet. Its sample rate and sample count drive the
	 * AAC timecode refinement.
	 */
	private AACFrame aacFrame = null;
	/**
	 * Running sample position for AAC, paired with the sample rate it was computed at. -1 means
	 * not started, and a new rate restarts the position from the packet timecode.
	 */
	private int aacSampleRate = -1;
	private long aacSampleTimecode = -1;
	
	private int mp3SampleRate = -1;
	private long mp3SampleTimecode = -1;
	
	/**
	 * The same kind of running sample position, used for codec 1 packets parsed as AC3.
	 */
	private int audioSampleRate = -1;
	private long audioSampleTimecode = -1;
	
	/**
	 * Open group of audio holders. It fills until it holds audioGroupCount packets, is then handed
	 * to handleHolder as one holder, and is dropped.
	 */
	private CupertinoPacketHolder audioGroupHolder = null;

	/**
	 * Codec ids reported by the publisher (publish*) and read from packet headers (parsed*); -1
	 * means unknown. The publish ids choose the chunking branch, and startChunk falls back to the
	 * parsed ids.
	 */
	private int publishVideoCodecId = -1;
	private int publishAudioCodecId = -1;
	private int parsedVideoCodecId = -1;
	private int parsedAudioCodecId = -1;

	/**
	 * False while holders are held back waiting to learn both codecs. Nothing in this class sets
	 * it back to false.
	 */
	private boolean codecsDetermined = false;
	/**
	 * Timecode of the first audio or video holder seen before the codecs were known. It starts the
	 * waitForCodecTime window.
	 */
	private long firstHolderTimecode = -1;
	/**
	 * Mode passed to the writer's startChunk. It is 1 by default; handleHolderInternal sets 2, 3
	 * or 4 for MP3-only, AAC-only or codec-1-only output.
	 */
	private int chunkMode = 1;

	/**
	 * Holders held back by handleHolderInternal, in arrival order, waiting for a replay.
	 */
	private List<CupertinoPacketHolder> pendingHolders = new ArrayList<CupertinoPacketHolder>();
	
	/**
	 * Tuning values: audio packets per group, milliseconds to wait for codec info, the chunk
	 * length target in milliseconds, a cap on held holders, and caps on key frames and audio
	 * holders per chunk.
	 */
	private int audioGroupCount = 3;
	private int waitForCodecTime = 9000;
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private int maxChunkAudioCount = 1000;
	/**
	 * When true, chunk-break decisions on video use the presentation time (decode timecode plus
	 * composition offset) instead of the decode timecode.
	 */
	private boolean chunkBreakOnPTS = true;
	/**
	 * Reorder window handed to the packet sorter. Zero or less skips sorting.
	 */
	private int packetSortTime = 0;

	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	private boolean debugAC3Timecodes = false;

	/**
	 * Scratch buffer and header, allocated once and reused for the MP3 header parse of every
	 * packet.
	 */
	private byte mp3HeaderBytes[] = null;
	private MP3HeaderData mp3HeaderData = null;

	private boolean enableDataEvents = true;
	
	// chunk timing data
	private MediaCodecInfoAudio chunkAudioCodecInfo = null;
	/**
	 * Tracks whether the chunk's audio and video codec infos have been handed to the writer yet.
	 * These flags reset with each new chunk, so every chunk receives its codec info once.
	 */
	private boolean chunkAudioCodecInfoSent = false;

	private MediaCodecInfoVideo chunkVideoCodecInfo = null;
	private boolean chunkVideoCodecInfoSent = false;

	/**
	 * audioEndTimecode is the end time of the last audio holder in the chunk. videoChunkTimecode
	 * is the PTS of the key frame that triggered a pending break; audio reaching that PTS releases
	 * the break.
	 */
	private long audioEndTimecode = -1;
	private long videoChunkTimecode = -1;
	
	/**
	 * Per-chunk window: whether a break is waiting, the chunk's start in ms, PTS and 90 kHz units,
	 * the first key frame's PTS, and the duration-aligned boundary after it.
	 */
	private boolean chunkBreakPending = false;
	private long chunkStartTimecode = -1;
	private long chunkStartPTS = -1;
	private long chunkStartTimecode90 = -1;
	private long chunkFirstVideoTimecode = -1;
	private long chunkVideoEndTimecode = -1;
	
	/**
	 * Per-chunk counters, zeroed when a chunk ends. Note that videoFrameCount is zeroed by each
	 * video holder and incremented by each audio holder.
	 */
	private long keyFrameCount = 0;
	private long audioFrameCount = 0;
	private long audioDurationSum = 0;
	private long videoFrameCount = 0;
	/**
	 * Chunk lifecycle. chunkStarted is set once the writer's startChunk has been called.
	 * chunkEndPending is set when a started chunk must be ended. chunkReady is set when the next
	 * holder must reset the chunk state first.
	 */
	private boolean chunkStarted = false;
	private boolean chunkEndPending = false;
	private boolean chunkReady = false;
	
	private ICupertinoChunkWriter chunkWriter = null;

	/**
	 * Codec config packet seen while waiting for a key frame. It is emitted just before the first
	 * accepted video packet.
	 */
	private AMFPacket pendingVideoPacket = null;
	private boolean enableSorting = true;

	private String streamIdentity = null;
	/**
	 * Consecutive out-of-order packets of each type; more than 10 of either type resets the
	 * stream. The warn flags keep the log to one line per type until a reset.
	 */
	private int audioOutOfOrderCount = 0;
	private int videoOutOfOrderCount = 0;
	private boolean warnAudioOutOfOrder = true;
	private boolean warnVideoOutOfOrder = true;
	
	/**
	 * Latest decoded codec info of the stream. It is attached to every new holder and given to the
	 * writer at chunk start.
	 */
	private MediaCodecInfoAudio streamAudioCodecInfo = null;
	private MediaCodecInfoVideo streamVideoCodecInfo = null;
	
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	/**
	 * If set and no video codec has been published when the codec wait ends, video codec 7 is
	 * assumed.
	 */
	private boolean assumeStreamHasVideo = false;
	/**
	 * When set, a chunk that ends after a video break uses the break key frame's PTS as its end
	 * and as the next chunk's start.
	 */
	private boolean customChunkId = false;

	public CupertinoPacketHandler()
	{
	}

	/**
	 * Clears ordering and key-frame state and logs the stream. Unlike resetStream, it does not
	 * force a chunk break on the next key frame.
	 */
	public void startStream(IMediaStream stream)
	{
		resetPacketState();

		WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info(Base64.regionMatches(53 * 29, "") + getStreamIdentity(stream) + "");
	}
	
	
	/**
	 * Called after too many out-of-order packets. It forgets the last timecodes, waits for a key
	 * frame again, forces that key frame to break the chunk, and replaces the sorter together with
	 * whatever it still held.
	 */
	public void resetStream(IMediaStream stream)
	{
		audioOutOfOrderCount = 0;
		videoOutOfOrderCount = 0;

		warnAudioOutOfOrder = true;
		warnVideoOutOfOrder = true;

		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		
		waitingForKeyFrame = true;
		firstHolderPending = true;
			
		packetSorter = new LiveReceiverPacketSorter();
	}

	
	/**
	 * Same as resetStream, except that firstHolderPending is left unchanged.
	 */
	private final void resetPacketState()
	{
		audioOutOfOrderCount = 0;
		videoOutOfOrderCount = 0;

		warnAudioOutOfOrder = true;
		warnVideoOutOfOrder = true;

		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		
		waitingForKeyFrame = true;
			
		packetSorter = new LiveReceiverPacketSorter();		
	}

	/**
	 * Joins the application, instance and stream names. The result prefixes log lines and is
	 * stored in streamIdentity.
	 */
	private final String getStreamIdentity(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
	}

	/**
	 * Entry point for each incoming packet. With a positive sort time, the packet goes into the
	 * sorter keyed by wall-clock milliseconds, and whatever the sorter releases for that window is
	 * handled in the returned order. Otherwise the packet is handled at once.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if(packetSortTime <= 0)
		{
			handlePacketSorted(stream, packet);
		}
		else
		{
			long sorterTime = System.currentTimeMillis();
			packetSorter.addPacket(packet, sorterTime);
			
			List<AMFPacket> packets = packetSorter.getPackets(sorterTime, packetSortTime);
			if(packets.size()>0)
			{
				for(AMFPacket p : packets)
				{
					handlePacketSorted(stream,p);
				}
			}			
		}
	}
	
	/**
	 * Records the stream identity for later log lines, then runs the main handler.
	 */
	public void handlePacketSorted(IMediaStream stream, AMFPacket packet)
	{
		this.streamIdentity = getStreamIdentity(stream);

		handlePacket(stream, packet, false);
	}
	
	/**
	 * Classifies the packet, learns codec info, filters out-of-order and pre-key-frame packets,
	 * stamps timecodes and builds holders. If an exception occurs it is logged and the packet
	 * dropped, but the out-of-order check at the end still runs.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean insertAt)
	{
		try
		{
			long timecode = packet.getAbsTimecode();
			int packetType = packet.getType();
			int packetSize = packet.getSize();

			// Empty packets are skipped entirely.
			if (packetSize > 0)
			{
				boolean processPacket = true;
				boolean isCodecConfig = false;
				boolean isKeyFrame = false;
				int videoCodec = -1;
				int audioCodec = -1;

				// Publisher codec ids are polled on every packet until the codecs are determined.
				// Each id is taken once, when it stops being -1, and logged with its validity.
				if (!codecsDetermined)
				{
					if (publishVideoCodecId == -1)
					{
						int id = stream.getPublishVideoCodecId();
						if (id != -1)
						{
							publishVideoCodecId = id;

							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.subSequence("", 51 * 13) + getStreamIdentity(stream) + Base64.regionMatches(31 + 43, "") + MediaUtils.videoCodecTypeToString(id) + Base64.regionMatches(515 / 160, "") + isValidVideoCodec(id));
						}
					}

					if (publishAudioCodecId == -1)
					{
						int id = stream.getPublishAudioCodecId();
						if (id != -1)
						{
							publishAudioCodecId = id;

							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.regionMatches(50 - -57, "") + getStreamIdentity(stream) + Base64.regionMatches(-55 - 23, "") + MediaUtils.audioCodecTypeToString(id) + Base64.regionMatches(1351 / 203, "") + isValidAudioCodec(id));
						}
					}
				}

				if (packetType == 9)
				{
					isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
					isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
					// Codec id read from the first byte of the FLV video tag. The first valid id
					// is kept as parsedVideoCodecId.
					videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());

					if(parsedVideoCodecId == -1 && videoCodec != -1)
						parsedVideoCodecId = videoCodec;
					
					if (isCodecConfig)
					{
						H264CodecConfigInfo h264ConfigInfo = null;
	
						switch (videoCodec)
						{
							// H.264 config. The bytes after the 5-byte FLV video header (flags,
							// packet type, composition time) are the AVC configuration record.
							// They are decoded, and also copied whole into a new stream video
							// codec info.
							case 7:
								if (packet.getSize() > 5)
									h264ConfigInfo = H264Utils.decodeAVCC(packet.getData(), 5);
								
								if (h264ConfigInfo != null)
								{
									byte[] codecConfigData = new byte[packet.getSize() - 5];
									System.arraycopy(packet.getData(), 5, codecConfigData, 0, codecConfigData.length);
	
									streamVideoCodecInfo = new MediaCodecInfoVideo();
									streamVideoCodecInfo.setCodecId(7);
									streamVideoCodecInfo.setVideoLevel(h264ConfigInfo.levelIDC);
									streamVideoCodecInfo.setVideoProfile(h264ConfigInfo.profileIDC);
									streamVideoCodecInfo.setVideoWidth(h264ConfigInfo.width);
									streamVideoCodecInfo.setVideoHeight(h264ConfigInfo.height);
									streamVideoCodecInfo.setDisplayWidth(h264ConfigInfo.displayWidth);
									streamVideoCodecInfo.setDisplayHeight(h264ConfigInfo.displayHeight);
									streamVideoCodecInfo.setFrameRate(h264ConfigInfo.frameRate);
									streamVideoCodecInfo.setCodecConfig(codecConfigData);
	
									// Logged once per handler. The message differs when the
									// profile exceeds 77 or the level exceeds 31.
									if (logVideoCodecInfo)
									{
										String vcodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(streamVideoCodecInfo,1);
	
										if(streamVideoCodecInfo.getVideoProfile() > 77 || streamVideoCodecInfo.getVideoLevel() > 31)
											WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.regionMatches(76 + 93, "") + getStreamIdentity(stream) + JSON.subSequence("", 589 / 109) + vcodecsStr + JSON.subSequence("", -2 - -64) + h264ConfigInfo.toString());
										else
											WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.regionMatches(838 / 170, "") + getStreamIdentity(stream) + JSON.subSequence("", 57 - 26) + vcodecsStr + Base64.regionMatches(33 * 57, "") + h264ConfigInfo.toString());
	
										logVideoCodecInfo = false;
									}
								}
	
								break;
						}
					}

					// Until a key frame arrives, non-key video is dropped. Only the latest codec
					// config among these packets is kept in pendingVideoPacket.
					if (waitingForKeyFrame)
					{
						if (isKeyFrame)
							waitingForKeyFrame = false;
						else
						{
							processPacket = false;

							if (isCodecConfig)
							{
								pendingVideoPacket = packet;
							}
						}
					}
				}
				else if (packetType == 8)
				{
					isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
					audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());

					if(parsedAudioCodecId == -1 && audioCodec != -1)
						parsedAudioCodecId = audioCodec;

					// AAC config. The AudioSpecificConfig starts after the 2-byte FLV audio
					// header. Packets shorter than 4 bytes leave aacFrame null, which turns off
					// AAC timecode refinement.
					if (isCodecConfig && audioCodec == 10)
					{
						aacFrame = null;

						if (packet.getSize() >= 4)
							aacFrame = AACUtils.decodeAACCodecConfig(packet.getData(), 2);

						if (aacFrame != null)
						{
							byte[] codecConfigData = new byte[packet.getSize() - 2];
							System.arraycopy(packet.getData(), 2, codecConfigData, 0, codecConfigData.length);

							streamAudioCodecInfo = new MediaCodecInfoAudio();
							streamAudioCodecInfo.setCodecId(10);
							streamAudioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
							streamAudioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
							streamAudioCodecInfo.setAudioChannels(aacFrame.getChannels());
							streamAudioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
							streamAudioCodecInfo.setCodecConfig(codecConfigData);

							if (logAudioCodecInfo)
							{
								String codecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(streamAudioCodecInfo,1);

								if(aacFrame.getChannels() > 2 || aacFrame.getSampleRate() > 48000)
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.subSequence("", -64 - -28) + getStreamIdentity(stream) + JSON.subSequence("", 68 + 123) + codecsStr + Base64.regionMatches(45 + 72, "") + aacFrame.toString());
								else
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.subSequence("", 47 * 53) + getStreamIdentity(stream) + Base64.regionMatches(-4 - -41, "") + codecsStr + Base64.regionMatches(-61 - -53, "") + aacFrame.toString());

								logAudioCodecInfo = false;
							}
						}
					}

					// Codec 1 is parsed as AC3 from the byte after the tag header. This happens
					// only while no stream audio info exists, and the packet needs at least 9
					// bytes.
					if (audioCodec == 1)
					{
						if (streamAudioCodecInfo == null && packet.getSize() >= 9)
						{
							AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(packet.getData(), 1, packet.getSize() - 1);
							if(ac3Frame != null)
							{
								streamAudioCodecInfo = new MediaCodecInfoAudio();
								streamAudioCodecInfo.setCodecId(1);
								streamAudioCodecInfo.setAudioObjectType(0);
								streamAudioCodecInfo.setAudioSamplesPerFrame(ac3Frame.getSamplesPerFrame());
								streamAudioCodecInfo.setAudioChannels(ac3Frame.getChannels());
								streamAudioCodecInfo.setAudioSampleFrequency(ac3Frame.getSampleRate());
								streamAudioCodecInfo.setCodecConfig(AC3Utils.getCodecConfig(ac3Frame));
								
								if (logAudioCodecInfo)
								{
									String codecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(streamAudioCodecInfo,1);
									
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.subSequence("", -5 - -61) + getStreamIdentity(stream) + JSON.subSequence("", 173 / 31) + codecsStr + Base64.regionMatches(39 * 55, "") + ac3Frame.toString());
									logAudioCodecInfo = false;
								}
							}
						}
					}					
					else if (audioCodec == 2)
					{
						// MP3. The 4 header bytes after the tag byte are synced and decoded once
						// to build the audio info. Header mode 3 gives one channel; every other
						// mode gives two.
						if (streamAudioCodecInfo == null && packet.getSize() >= 5)
						{
							byte data[] = new byte[4];
							MP3HeaderData headerData = new MP3HeaderData();
	
							System.arraycopy(packet.getData(), 1, data, 0, 4);
	
							int header = MP3BufferedDecoder.syncHeader((byte) 0, data, headerData);
							if (header != 0)
							{
								MP3BufferedDecoder.decodeHeader(header, 0, headerData);
	
								int channels = 2;
	
								switch (headerData.h_mode)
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
								}
	
								streamAudioCodecInfo = new MediaCodecInfoAudio();
								streamAudioCodecInfo.setCodecId(2);
								streamAudioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
								streamAudioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
								streamAudioCodecInfo.setAudioChannels(channels);
								streamAudioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));
	
								if (logAudioCodecInfo)
								{
									String codecsStr = streamAudioCodecInfo.toCodecsStr();
	
									// Only object type 34 is logged at info level; any other MP3
									// object type produces a warning.
									if (streamAudioCodecInfo.getAudioObjectType() != 34)
									{
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.subSequence("", -55 - 22) + getStreamIdentity(stream) + JSON.subSequence("", 31 + 44) + codecsStr + Base64.regionMatches(-10 - -3, ""));
									}
									else
									{
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.subSequence("", 1195 / 184) + getStreamIdentity(stream) + JSON.subSequence("", -52 - 25) + codecsStr + Base64.regionMatches(106 + 103, ""));
									}
	
									logAudioCodecInfo = false;
								}
	
							}
	
						}
					}
				}
				else if (packetType != 18)
				{
					// Any packet other than audio, video or data is not processed.
					processPacket = false;
				}

				if (processPacket)
				{
					if (packetType == 9)
					{
						// A video packet older than the last accepted one is dropped and counted.
						// Its warning is logged only once until the next reset.
						if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
						{
							if (warnVideoOutOfOrder)
							{
								WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(JSON.subSequence("", 31 * 35) + getStreamIdentity(stream) + JSON.subSequence("", 339 / 75) + timecode + "" + lastVideoTimecode);
								warnVideoOutOfOrder = false;
							}

							videoOutOfOrderCount++;
						}
						else
						{
							lastVideoTimecode = timecode;
							videoOutOfOrderCount = 0;

							if (processPacket)
							{
								// The held codec config goes first, so the writer sees it before
								// the key frame. It takes the key frame's timecode and 90 kHz time
								// (timecode × 90, e.g. 2000 ms gives 180000).
								if (pendingVideoPacket != null)
								{
									CupertinoPacketHolder cpHolder = new CupertinoPacketHolder(pendingVideoPacket, 9, videoCodec, true, timecode, timecode * 90);
									pendingVideoPacket = null;

									handleHolder(stream, cpHolder);
								}

								CupertinoPacketHolder cpHolder = new CupertinoPacketHolder(packet, 9, videoCodec, isCodecConfig, timecode, timecode * 90);
								cpHolder.setKey(isKeyFrame);
								cpHolder.setCodecInfo(streamVideoCodecInfo);

								handleHolder(stream, cpHolder);
							}
						}
					}
					else if (packetType == 8)
					{
						if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
						{
							if (warnAudioOutOfOrder)
							{
								WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(Base64.regionMatches(388 / 79, "") + getStreamIdentity(stream) + Base64.regionMatches(59 + 15, "") + timecode + "" + lastAudioTimecode);
								warnAudioOutOfOrder = false;
							}

							audioOutOfOrderCount++;
						}
						else
						{
							lastAudioTimecode = timecode;
							audioOutOfOrderCount = 0;

							// The default 90 kHz time is the millisecond timecode × 90. The codec
							// branches below may replace it with a sample-accurate value.
							long timecode90 = timecode * 90;

							// update timecodes for AC3/MP3/AAC packets from their sample counts
							if (packetSize >= 9 && audioCodec == 1)
							{
								AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(packet.getData(), 1, packet.getSize() - 1);
								if(ac3Frame != null)
								{
									int sampleRate = ac3Frame.getSampleRate();
									int sampleCount = ac3Frame.getSamplesPerFrame();
									
									// The sample position restarts from the timecode when the rate
									// is new or has changed. Otherwise it advances by one frame's
									// samples and is trusted only while it matches the packet
									// timecode within 1 ms.
									if (audioSampleRate == -1 || audioSampleRate != sampleRate)
									{
										audioSampleRate = sampleRate;
										audioSampleTimecode = Math.round(timecode * audioSampleRate / 1000.0);
									}
									else
									{
										audioSampleTimecode += sampleCount;
										long tcTest = Math.round(audioSampleTimecode * 1000.0 / audioSampleRate);

										int tcDelta = (int) Math.abs(tcTest - timecode);
										
										if(debugAC3Timecodes)
											System.out.println(JSON.subSequence("", -7 - 16) + tcDelta + JSON.subSequence("", 61 * 35) + tcTest + "" + timecode + "" + audioSampleRate);
										
										// On a mismatch the position is rebuilt from the timecode,
										// so drift is not carried forward, and timecode90 stays at
										// timecode × 90.
										if (tcDelta <= 1)
											timecode90 = Math.round((double) (audioSampleTimecode * 90000L) / audioSampleRate);
										else
										{
											audioSampleTimecode = Math.round(timecode * audioSampleRate / 1000.0);
											if(debugAC3Timecodes)
												System.out.println(JSON.subSequence("", 851 / 143) + audioSampleTimecode);
										}
									}
								}
							}
							else if (packetSize >= 5 && audioCodec == 2)
							{
								if (mp3HeaderBytes == null)
								{
									mp3HeaderBytes = new byte[4];
									mp3HeaderData = new MP3HeaderData();
								}

								System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);

								int header = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3HeaderData);
								if (header != 0)
								{
									MP3BufferedDecoder.decodeHeader(header, 0, mp3HeaderData);
									int deltaSamples = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
									int sampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
									
									// Same scheme as the AC3 branch, with the samples per frame
									// and the rate read from each MP3 header.
									if(mp3SampleRate==-1 || mp3SampleRate != sampleRate)
									{
										mp3SampleRate = sampleRate;
										mp3SampleTimecode = Math.round(timecode * mp3SampleRate / 1000.0);
									}
									else
									{
										mp3SampleTimecode += deltaSamples;
										long tcTest = Math.round(mp3SampleTimecode * 1000.0 / mp3SampleRate);
	
										int tcDelta = (int) Math.abs(tcTest - timecode);
										if(debugMP3Timecodes)
											System.out.println(Base64.regionMatches(12 + 64, "") + tcDelta + JSON.subSequence("", 832 / 199) + tcTest + "" + timecode + "" + mp3SampleRate);
										if (tcDelta <= 1)
											timecode90 = Math.round((double) (mp3SampleTimecode * 90000L) / mp3SampleRate);
										else
										{
											mp3SampleTimecode = Math.round(timecode * mp3SampleRate / 1000.0);
											if(debugMP3Timecodes)
												System.out.println(JSON.subSequence("", -30 - 8) + mp3SampleTimecode);
										}
									}
								}
							}
							else if (!isCodecConfig && audioCodec == 10)
							{
								if (aacFrame != null)
								{
									if (aacSampleRate == -1 || aacSampleRate != aacFrame.getSampleRate())
									{
										aacSampleRate = aacFrame.getSampleRate();
										aacSampleTimecode = Math.round(timecode * aacSampleRate / 1000.0);
									}
									else
									{
										aacSampleTimecode += aacFrame.getSampleCount();
										long tcTest = Math.round(aacSampleTimecode * 1000.0 / aacSampleRate);

										int tcDelta = (int) Math.abs(tcTest - timecode);
										if(debugAACTimecodes)
											System.out.println(Base64.regionMatches(-34 - 21, "") + tcDelta + JSON.subSequence("", 71 - 62) + tcTest + "" + timecode + "" + aacSampleRate);
										
										// Example at 44100 Hz: a packet at 1000 ms sets the
										// position to 44100. A following 1024-sample frame makes
										// it 45124, which maps back to 1023 ms. If that packet
										// says 1023, timecode90 becomes round(45124 × 90000 /
										// 44100) = 92090 instead of 92070.
										if (tcDelta <= 1)
											timecode90 = Math.round((double) (aacSampleTimecode * 90000L) / aacSampleRate);
										else
										{
											aacSampleTimecode = Math.round(timecode * aacSampleRate / 1000.0);
											if(debugAACTimecodes)
												System.out.println(JSON.subSequence("", 51 * 25) + aacSampleTimecode);
										}
									}
								}
							}

							if (processPacket)
							{
								CupertinoPacketHolder cpHolder = new CupertinoPacketHolder(packet, 8, audioCodec, isCodecConfig, timecode, timecode90);
								cpHolder.setCodecInfo(streamAudioCodecInfo);

								// The group holder takes the first member's timecodes and codec.
								// Audio waits here until audioGroupCount packets have collected.
								if(audioGroupHolder == null)
								{
									audioGroupHolder = new CupertinoPacketHolder(null, 8, audioCodec, false, timecode, timecode90);
									audioGroupHolder.setCodecInfo(streamAudioCodecInfo);
								}
								
								audioGroupHolder.addHolder(cpHolder);
								if(audioGroupHolder.getPacketCount() >= audioGroupCount)
								{
									handleHolder(stream, audioGroupHolder);
									audioGroupHolder = null;
								}
							}
						}
					}
					else if (packetType == 18)
					{
						// Data packets older than the last one are dropped without a warning and
						// do not count toward a reset.
						if (lastDataTimecode < 0 || timecode >= lastDataTimecode)
						{
							lastDataTimecode = timecode;

							if (processPacket)
							{
								CupertinoPacketHolder cpHolder = new CupertinoPacketHolder(packet, 18, -1, isCodecConfig, timecode, timecode * 90);
								cpHolder.setKey(isKeyFrame);

								handleHolder(stream, cpHolder);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.subSequence("", 536 / 117), e);
		}

		// More than 10 consecutive out-of-order packets of one type triggers a full stream reset.
		// This check runs even when the packet raised an exception.
		if (audioOutOfOrderCount > 10 || videoOutOfOrderCount > 10)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(JSON.subSequence("", 537 / 161) + getStreamIdentity(stream) + JSON.subSequence("", 40 - 2) + audioOutOfOrderCount + "" + videoOutOfOrderCount + JSON.subSequence("", 57 - -6));
			audioOutOfOrderCount = 0;
			videoOutOfOrderCount = 0;

			resetStream(stream);
		}
	}

	/**
	 * Runs one holder through the chunk logic and, when asked, replays the held holders in order
	 * with a list size of 0. During the replay, holders that are held again are collected. If
	 * another flush is asked for, the collected holders are pushed back in front of the rest and
	 * replayed. Whatever is still held at the end becomes the new pending list.
	 */
	public void handleHolder(IMediaStream stream, CupertinoPacketHolder holder)
	{
		try
		{
			// The list size is taken before this holder is added, so the cap test counts only
			// earlier holders.
			HandlerHolderResult result = handleHolderInternal(stream, holder, false, pendingHolders.size());
			if (result.addToPending)
				pendingHolders.add(holder);

			if (result.flushPending)
			{
				List<CupertinoPacketHolder> flushHolders = new ArrayList<CupertinoPacketHolder>();		
				flushHolders.addAll(pendingHolders);

				pendingHolders.clear();
				
				int flushCount = 0;
				// Bound on replay rounds: ten per holder present at the start. Past it, a warning
				// with the chunk state is logged, the collected holders are cleared and the loop
				// stops, so holders not yet replayed are not kept.
				int maxFlushCount = flushHolders.size() * 10;
				
				List<CupertinoPacketHolder> saveHolders = new ArrayList<CupertinoPacketHolder>();
				while (flushHolders.size() > 0)
				{
					CupertinoPacketHolder flushHolder = flushHolders.remove(0);
					result = handleHolderInternal(stream, flushHolder, true, 0);

					if (result.addToPending)
						saveHolders.add(flushHolder);

					if (result.flushPending)
					{
						flushHolders.addAll(0, saveHolders);
						saveHolders.clear();
						
						if (flushHolders.size() > 0)
						{
							flushCount++;
							if (flushCount > maxFlushCount)
							{
								saveHolders.clear();
								
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.subSequence("", 16 - 32) + getStreamIdentity(stream) + JSON.subSequence("", 47 * 53) + flushHolder.getType() + Base64.regionMatches(11 * 63, "") + flushHolder.getCodec() + Base64.regionMatches(708 / 199, "") + flushHolder.getTimecode());
								String errMsg = "";
								errMsg += JSON.subSequence("", 72 + 83) + audioEndTimecode;
								errMsg += JSON.subSequence("", 61 * 25) + videoChunkTimecode;
								errMsg += JSON.subSequence("", 45 * 37) + chunkStartTimecode;
								errMsg += Base64.regionMatches(75 + 56, "") + chunkStartPTS;
								errMsg += JSON.subSequence("", 82 + 105) + chunkStartTimecode90;
								errMsg += Base64.regionMatches(385 / 117, "") + chunkFirstVideoTimecode;
								errMsg += Base64.regionMatches(53 * 17, "") + chunkVideoEndTimecode;
								errMsg += JSON.subSequence("", 655 / 129) + chunkBreakPending;
								errMsg += Base64.regionMatches(59 * 55, "") + chunkAudioCodecInfo;
								errMsg += Base64.regionMatches(63 * 45, "") + chunkAudioCodecInfoSent;
								errMsg += Base64.regionMatches(3 * 11, "") + chunkVideoCodecInfo;
								errMsg += Base64.regionMatches(45 - 11, "") + chunkVideoCodecInfoSent;
								errMsg += Base64.regionMatches(44 + 23, "") + keyFrameCount;
								errMsg += JSON.subSequence("", -62 - -34) + audioFrameCount;
								errMsg += JSON.subSequence("", 37 - -21) + videoFrameCount;
								errMsg += Base64.regionMatches(9 + 75, "") + audioDurationSum;
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.subSequence("", 3 * 63) + getStreamIdentity(stream) + JSON.subSequence("", 95 + 50) + errMsg);
								
								break;
							}
						}
					}
				}
				pendingHolders.addAll(saveHolders);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.subSequence("", 45 * 33) + getStreamIdentity(stream) + JSON.subSequence("", 37 * 57), e);
		}
	}

	/**
	 * Only codec 7, parsed above as H.264, counts as usable video.
	 */
	public boolean isValidVideoCodec(int videoCodec)
	{
		if (videoCodec == 7)
			return true;
		return false;
	}

	/**
	 * AAC (10), MP3 (2) and codec 1, parsed as AC3, are the usable audio codecs.
	 */
	public boolean isValidAudioCodec(int audioCodec)
	{
		if (audioCodec == 10 || audioCodec == 2 || audioCodec == 1)
			return true;
		return false;
	}

	/**
	 * Decides each holder's fate in stages. Before the codecs are known, it holds the holder and
	 * may trigger the first flush. If a flush just happened, it ends the previous chunk and resets
	 * per-chunk state. It then applies the break rules of the branch chosen by the published
	 * codecs, writes the holder unless it is held, and flags a flush when the chunk must end.
	 */
	public HandlerHolderResult handleHolderInternal(IMediaStream stream, CupertinoPacketHolder holder, boolean isFlush, int pendingListSize)
	{
		HandlerHolderResult result = new HandlerHolderResult();

		long holderTimecode = holder.getTimecode();
		long holderTimecode90 = holder.getTimecode90();
		long holderPTSTimecode = holder.getTimecode();
		
		int holderType = holder.getType();
		
        // With chunkBreakOnPTS, video decisions use DTS plus the composition offset; for example,
        // 1000 ms with an offset of 66 gives 1066.
        long ptsOffset = 0;
        if(holderType==9 && holder.getPacket() != null)
        	ptsOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());

        if(chunkBreakOnPTS)
		    holderPTSTimecode += ptsOffset;
		
		// End time of the holder: its decode timecode plus its duration, whatever the PTS setting.
		long holderEndPTSTimecode = holderTimecode + holder.getDuration();

		int codecId = holder.getCodec();
		
		// until the codecs are known every holder is held back
		if (codecsDetermined==false)
		{
			if (holderType == 9 || holderType == 8)
			{
				if(this.firstHolderTimecode == -1)
					this.firstHolderTimecode = holderTimecode;
				
				boolean haveVideo = false;
				boolean haveAudio = false;
				
				// Video counts as known when a codec other than 7 was published, or when codec 7
				// was published and its config decoded. Audio works the same way with codec 10 and
				// its AAC config. Neither is known while nothing has been published.
				if(publishVideoCodecId != -1)
				{
					if(publishVideoCodecId == 7 && streamVideoCodecInfo != null)
						haveVideo = true;
					else if(publishVideoCodecId != 7)
						haveVideo = true;
				}
				
				if(publishAudioCodecId != -1)
				{
					if(publishAudioCodecId == 10 && streamAudioCodecInfo != null)
						haveAudio = true;
					else if(publishAudioCodecId != 10)
						haveAudio = true;
				}
				
				if (haveVideo && haveAudio)
				{
					codecsDetermined = true;
					result.addToPending = true;
					result.flushPending = true;
				}
				else if (pendingListSize > maxSaveHolderSize || (holderTimecode - this.firstHolderTimecode) > waitForCodecTime)
				{
					codecsDetermined = true;
					result.addToPending = true;
					result.flushPending = true;
						
					if(assumeStreamHasVideo && publishVideoCodecId==-1)
					{
						this.publishVideoCodecId = 7;
						
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.regionMatches(450 / 103, ""), JSON.subSequence("", 43 + 105), StringUtils.valueOf(this.streamIdentity), MediaUtils.videoCodecTypeToString(this.publishVideoCodecId)));
					}
				}
				else
				{
					result.addToPending = true;
				}
			}
			else
			{
				result.addToPending = true;
			}
			
			// Once the codecs are determined, unsupported published codecs are logged. If there is
			// no video to packetize, the audio-only chunk mode matching the audio codec is chosen.
			if (codecsDetermined)
			{
				if (publishVideoCodecId != -1 && publishVideoCodecId!=7)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.regionMatches(13 + 65, ""), JSON.subSequence("", 61 + 69), StringUtils.valueOf(this.streamIdentity), MediaUtils.videoCodecTypeToString(this.publishVideoCodecId)));
				}

				if (publishVideoCodecId == 7 && publishAudioCodecId != -1 && (publishAudioCodecId != 10 && publishAudioCodecId != 2 && publishAudioCodecId != 1))
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.regionMatches(55 * 19, ""), JSON.subSequence("", -39 - -60), StringUtils.valueOf(this.streamIdentity), MediaUtils.videoCodecTypeToString(this.publishVideoCodecId)+Base64.regionMatches(-25 - 21, "")+MediaUtils.audioCodecTypeToString(this.publishAudioCodecId)));
				}

				if (publishAudioCodecId != -1 && (publishAudioCodecId != 10 && publishAudioCodecId != 2 && publishAudioCodecId != 1))
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.regionMatches(15 + 22, ""), Base64.regionMatches(62 + 51, ""), StringUtils.valueOf(this.streamIdentity), MediaUtils.audioCodecTypeToString(this.publishAudioCodecId)));
				}

				// audio-only chunk modes when there is no video to packetize
				if (publishAudioCodecId == 2 && (publishVideoCodecId==-1 || chunkWriter.isPacketizeVideo()==false))
				{
					chunkMode = 2;
					return result;
				}
				else if (publishAudioCodecId == 10 && (publishVideoCodecId==-1 || chunkWriter.isPacketizeVideo()==false))
				{
					chunkMode = 3;
					return result;
				}
				else if (publishAudioCodecId == 1 && (publishVideoCodecId==-1 || chunkWriter.isPacketizeVideo()==false))
				{
					chunkMode = 4;
					return result;
				}
			}
			return result;
		}

		// Holders with unsupported codecs are dropped here: they are neither written nor held.
		if (holderType == 8)
		{
			if (isValidAudioCodec(codecId)==false)
				return result;
		}
		else if (holderType == 9)
		{
			if (isValidVideoCodec(codecId)==false)
				return result;
		}
		
		int flushAction = 0; // 1 = end the current chunk

		long chunkTimecode = holderTimecode;
		long chunkTimecodePTS = holderPTSTimecode;
		long chunkTimecode90 = holderTimecode90;
		
		// A flush left the previous chunk ready to close. It is ended if it was started, then all
		// per-chunk state is cleared so this holder opens the next chunk. With custom chunk ids,
		// the break key frame's PTS is used for the end and for the new start.
		if ((chunkReady || chunkEndPending))
		{
			if(isCustomChunkId() && videoChunkTimecode >= 0)
			{
				chunkTimecode = videoChunkTimecode;
				chunkTimecodePTS = videoChunkTimecode; 
				chunkTimecode90 = videoChunkTimecode * 90; 
			}
			
			if(chunkEndPending)
				endChunk(chunkTimecode);
			
			videoChunkTimecode = -1;
			
			audioEndTimecode = -1;
			chunkStartTimecode = -1;
			chunkStartPTS = -1;
			chunkStartTimecode90 = -1;
			chunkFirstVideoTimecode = -1;
			chunkVideoEndTimecode = -1;
			chunkBreakPending = false;

			chunkAudioCodecInfo = null;
			chunkAudioCodecInfoSent = false;
			chunkVideoCodecInfo = null;
			chunkVideoCodecInfoSent = false;

			keyFrameCount=0;
			audioFrameCount=0;
			videoFrameCount=0;
			audioDurationSum=0;

			chunkReady = false;
			chunkEndPending = false;

		}

		// The first holder of a chunk fixes the chunk's start times.
		if (chunkStartTimecode == -1)
		{
			if(isCustomChunkId())
			{
				chunkStartTimecode = chunkTimecode;
				chunkStartPTS = chunkTimecodePTS;
				chunkStartTimecode90 = chunkTimecode90;
			}
			else
			{
				chunkStartTimecode = holderTimecode;
				chunkStartPTS = holderPTSTimecode;
				chunkStartTimecode90 = holderTimecode90;
			}
		}

		// Both audio and video are supported. Breaks are decided on key frames but held until
		// audio catches up with the break point.
		if (isValidVideoCodec(publishVideoCodecId) && isValidAudioCodec(publishAudioCodecId))
		{
			boolean waitForAudio = false;
			
			if (holderType == 9)
			{
				videoFrameCount=0;
				
				// Once a break is pending, all further video is held for the next chunk. Another
				// key frame means audio is no longer awaited.
				if(chunkBreakPending)
				{
					result.addToPending = true;
					if(holder.isKey())
						waitForAudio = true;
				}
				else if (holder.isKey())
				{
					// A change of codec info on a key frame forces a break. The first key frame of
					// a chunk only records its codec info.
					boolean validChunkVideoCodecInfo = false;
					MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
					if (videoCodecInfo != null)
					{
						if (chunkVideoCodecInfo != null && chunkVideoCodecInfo.equals(videoCodecInfo)==false)
							validChunkVideoCodecInfo = true;

						if (chunkVideoCodecInfo == null)
							chunkVideoCodecInfo = videoCodecInfo;
					}

					if(firstHolderPending)
					{
						validChunkVideoCodecInfo = true;
						firstHolderPending = false;
					}
					
					keyFrameCount++;
					if (chunkFirstVideoTimecode < 0)
					{
						chunkFirstVideoTimecode = holderPTSTimecode;
						// The boundary is the next multiple of chunkDurationTarget above the first
						// key frame's PTS; for example, PTS 23450 with a target of 10000 gives
						// 30000.
						chunkVideoEndTimecode = ((holderPTSTimecode / chunkDurationTarget) + 1) * chunkDurationTarget;
					}
					
					// A key frame breaks the chunk on a codec change, after a reset, after more
					// than maxChunkKeyCount key frames, or when its PTS is before the chunk start
					// or at or past the boundary. It is then held, and its PTS marks the point
					// audio must reach.
					if (validChunkVideoCodecInfo || keyFrameCount > maxChunkKeyCount || (holderPTSTimecode<chunkStartPTS || holderPTSTimecode >= chunkVideoEndTimecode))
					{
						videoChunkTimecode = holderPTSTimecode;
						chunkBreakPending = true;

						result.addToPending = true;
					}
				}
			}
			else if (holderType == 8)
			{
				videoFrameCount++;
				
				// Audio duration is the gap between consecutive holder end times. The chunk's
				// first audio holder adds 0, and a backwards gap counts as 47.
				long frameDuration = 0;
				if (audioEndTimecode >= 0)
					frameDuration = holderEndPTSTimecode - audioEndTimecode;

				if (frameDuration < 0)
					frameDuration = 47;

				audioDurationSum += frameDuration;
					
				if (chunkAudioCodecInfo == null)
					chunkAudioCodecInfo = (MediaCodecInfoAudio) holder.getCodecInfo();

				audioEndTimecode = holderEndPTSTimecode;
				
				audioFrameCount++;
			}
			
			// The chunk ends once audio adds up to the target after 100 audio holders with no
			// video in between. It also ends when a pending break is released by audio reaching
			// the break PTS, by a second key frame, or by too many held holders. An audio holder
			// that causes the end is held, so it starts the next chunk.
			if ((videoFrameCount >= 100 && audioDurationSum >= chunkDurationTarget) || (chunkBreakPending && (pendingListSize>maxSaveHolderSize || waitForAudio || audioEndTimecode >= videoChunkTimecode)))
			{
				flushAction = 1;
				if (holderType == 8)
					result.addToPending = true;
			}
		}
		else if (isValidVideoCodec(publishVideoCodecId))
		{
			// Video without supported audio: a qualifying key frame ends the chunk at once and is
			// held to start the next one.
			if (holder.isKey())
			{
				boolean validChunkVideoCodecInfo = false;
				MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
				if (videoCodecInfo != null)
				{
					if (chunkVideoCodecInfo != null && chunkVideoCodecInfo.equals(videoCodecInfo)==false)
						validChunkVideoCodecInfo = true;

					if (chunkVideoCodecInfo == null)
						chunkVideoCodecInfo = videoCodecInfo;
				}

				if(firstHolderPending)
				{
					validChunkVideoCodecInfo = true;
					firstHolderPending = false;
				}
				
				keyFrameCount++;
				if (chunkFirstVideoTimecode < 0)
				{
					chunkFirstVideoTimecode = holderPTSTimecode;
					chunkVideoEndTimecode = ((holderPTSTimecode / chunkDurationTarget) + 1) * chunkDurationTarget;
				}
				
				if (validChunkVideoCodecInfo || keyFrameCount > maxChunkKeyCount || (holderPTSTimecode<chunkStartPTS || holderPTSTimecode >= chunkVideoEndTimecode))
				{
					videoChunkTimecode = holderPTSTimecode;
					chunkBreakPending = true;
					
					flushAction = 1;
					result.addToPending = true;
				}
			}
			
		}
		else
		{
			// No supported video: audio-only breaks happen after a reset, with too many held
			// holders, after more than maxChunkAudioCount holders, when a holder ends before the
			// chunk start, or when its PTS is at or past the boundary. Here the triggering holder
			// is still written into the chunk being ended.
			boolean validChunkVideoCodecInfo = false;

			if(firstHolderPending)
			{
				validChunkVideoCodecInfo = true;
				firstHolderPending = false;
			}
			
			audioFrameCount++;
			
			if (chunkFirstVideoTimecode < 0)
			{
				chunkFirstVideoTimecode = holderPTSTimecode;
				chunkVideoEndTimecode = ((holderPTSTimecode / chunkDurationTarget) + 1) * chunkDurationTarget;
			}
			
			if (validChunkVideoCodecInfo || pendingListSize > maxSaveHolderSize || (audioFrameCount > maxChunkAudioCount || holderEndPTSTimecode < chunkStartTimecode) || (holderPTSTimecode >= chunkVideoEndTimecode))
			{
				flushAction = 1;
			}
		}

		// holder is not held back: start the chunk if needed, send the codec infos and add the holder
		if (result.addToPending == false)
		{
			if (chunkStarted == false)
			{
				// startChunk uses the chunk start times fixed above, not this holder's times.
				startChunk(stream,chunkStartTimecode,chunkStartTimecode90);
				chunkStarted = true;
			}
			
			if(holder.getType()==8)
			{
				if (chunkAudioCodecInfo == null)
					chunkAudioCodecInfo = (MediaCodecInfoAudio) holder.getCodecInfo();
			}

			if (chunkAudioCodecInfo != null && chunkAudioCodecInfoSent == false)
			{
				chunkWriter.setCodecInfoAudio(chunkAudioCodecInfo);
				chunkAudioCodecInfoSent = true;
			}

			if (chunkVideoCodecInfo != null && chunkVideoCodecInfoSent == false)
			{
				chunkWriter.setCodecInfoVideo(chunkVideoCodecInfo);
				chunkVideoCodecInfoSent = true;
			}

			boolean addHolder=true;
			
			// Holders of a type the writer does not packetize still count toward chunk state but
			// are not added to the chunk.
			switch(holder.getType())
			{
				case 8:
					if(chunkWriter.isPacketizeAudio()==false)
						addHolder = false;
					break;
				case 9:
					if(chunkWriter.isPacketizeVideo()==false)
						addHolder = false;
					break;
				case 18:
					if(chunkWriter.isPacketizeData()==false)
						addHolder = false;
					break;						
			}
			
			
			if(addHolder)
				addToChunk(holder);
		}

		if (flushAction > 0)
		{
			// Ending is deferred: the flag makes the next holder call endChunk. If no chunk was
			// started, only the reset is deferred.
			if (chunkStarted)
			{
				chunkEndPending = true;
				chunkStarted = false;				
			}
			chunkReady = true;
			
			result.flushPending = true;
		}

		return result;
	}

	/**
	 * Published codec ids take precedence over parsed ones. An audio-only mode switches back to 1
	 * as soon as a usable video codec appears, and that codec is adopted as the published one.
	 */
	private final void startChunk(IMediaStream stream, long timecode, long timecode90)
	{
		int audioCodec = publishAudioCodecId != -1 ? publishAudioCodecId : parsedAudioCodecId;
		int videoCodec = publishVideoCodecId != -1 ? publishVideoCodecId : parsedVideoCodecId;
		
		if(chunkMode != 1 && isValidVideoCodec(videoCodec))
		{
			this.publishVideoCodecId = videoCodec;

			chunkMode = 1;
			WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info(JSON.subSequence("", 41 * 19) + getStreamIdentity(stream) + Base64.regionMatches(76 - 45, ""));
		}
		
		chunkWriter.startChunk(chunkMode, videoCodec, streamVideoCodecInfo, audioCodec, streamAudioCodecInfo, timecode, timecode90);		
	}
	
	private final void endChunk(long timecode)
	{
		chunkWriter.endChunk(timecode);
	}

	private final void addToChunk(CupertinoPacketHolder holder)
	{
		chunkWriter.addToChunk(holder);
	}

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * Read on every audio packet, so a change applies to the next group-size check.
	 */
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	/**
	 * Milliseconds of stream time during which holders are held while waiting for codec info.
	 */
	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	/**
	 * Chunk length in milliseconds. It must be positive, since chunk boundaries are computed by
	 * dividing PTS by it.
	 */
	public void setChunkDurationTarget(int chunkDurationTarget)
	{
		this.chunkDurationTarget = chunkDurationTarget;
	}

	public int getChunkDurationTolerance()
	{
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance)
	{
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	/**
	 * Every chunk start, write and end goes through this writer, so it must be set before holders
	 * reach the chunk logic.
	 */
	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugTimecodes)
	{
		this.debugAACTimecodes = debugTimecodes;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	/**
	 * Cap on held holders. Exceeding it ends the codec wait and releases a pending break.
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

	/**
	 * Number of key frames allowed in a chunk before another key frame forces a break.
	 */
	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * Takes effect on the next packet. The existing sorter and its contents are kept.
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

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public boolean isAssumeStreamHasVideo()
	{
		return assumeStreamHasVideo;
	}

	public void setAssumeStreamHasVideo(boolean assumeStreamHasVideo)
	{
		this.assumeStreamHasVideo = assumeStreamHasVideo;
	}

	public int getMaxChunkAudioCount() {
		return maxChunkAudioCount;
	}

	/**
	 * Number of audio holders allowed in a chunk in the audio-only branch.
	 */
	public void setMaxChunkAudioCount(int maxChunkAudioCount) {
		this.maxChunkAudioCount = maxChunkAudioCount;
	}


	public boolean isCustomChunkId() {
		return customChunkId;
	}


	public void setCustomChunkId(boolean customChunkId) {
		this.customChunkId = customChunkId;
	}
}
