/*
 * Turns a live stream's AMF packets into chunks handed to an ILiveStreamPacketizerChunkWriter.
 * handlePacket can first reorder packets through a time-window sorter. It then filters them by
 * type (8 audio, 9 video, 18 data), reads codec details from config packets, drops video until a
 * key frame arrives, rejects timecodes that go backwards and computes 90 kHz timecodes. Each
 * packet is wrapped in a holder for handleHolder. handleHolderInternal decides, for each holder,
 * whether to write it to the open chunk or hold it back, and when the chunk ends; holders held
 * back are replayed after each break. setChunkWriter must be called before packets arrive, because
 * codec validation and all chunk output go through the writer.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.MediaUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * One instance carries the ingest, codec-lock and chunk state for a single stream, all kept in the
 * fields below.
 */
public class LiveStreamPacketizerPacketHandler {
	/**
	 * The stream mode is fixed when the codecs lock and is passed to the writer on every
	 * startChunk; audio-only mode also stops video holders from being chunked.
	 */
	public static final int STREAMMODE_AUDIOVIDEO = 1;
	public static final int STREAMMODE_AUDIO = 2;

	/**
	 * Used as the logger key for every log call in this class.
	 */
	protected static final Class<LiveStreamPacketizerPacketHandler> CLASS = LiveStreamPacketizerPacketHandler.class;
	protected static final String CLASSNAME = "";

	/**
	 * Tells handleHolder what to do with a holder: saveHolder keeps it for a later pass instead of
	 * writing it now, and flushSavedHolders asks for every saved holder to be replayed.
	 */
	class HandlerHolderResult {
		boolean saveHolder = false;
		boolean flushSavedHolders = false;
	}

	/**
	 * One-shot flag: when set, it forces a chunk break at the next video key frame (or the next
	 * holder in generic mode), and it is cleared once used.
	 */
	protected boolean didStreamReset = false;
	/**
	 * Video is dropped until the first key frame after a reset; a config packet seen in that time
	 * is kept in saveVideoCodecConfig.
	 */
	protected boolean waitForKeyFrame = true;

	/**
	 * Last accepted timecode in milliseconds for each packet type; -1 means none yet, so the first
	 * packet is always accepted.
	 */
	protected long lastAudioTimecode = -1;
	protected long lastVideoTimecode = -1;
	protected long lastDataTimecode = -1;

	/**
	 * Set from the latest AAC config packet; its sample rate and per-frame sample count drive the
	 * AAC timecode refinement.
	 */
	protected AACFrame aacFrame = null;
	/**
	 * lastAACTimecode and lastMP3Timecode count audio samples, not milliseconds; each rate field
	 * records the sample rate those counts were taken at.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	protected int lastMP3SampleRate = -1;
	protected long lastMP3Timecode = -1;

	/**
	 * Collects audio holders until audioGroupCount of them are present, then goes to handleHolder
	 * as a single holder.
	 */
	protected LiveStreamPacketizerPacketHolder audioGroupPacket = null;

	protected int videoCodec = -1;
	protected int audioCodec = -1;

	/**
	 * Until the codecs lock, every holder is saved; codecLockStartTimecode is the first holder's
	 * timecode and starts the wait for codec ids.
	 */
	protected boolean codecIsLocked = false;
	protected long codecLockStartTimecode = -1;

	protected int streamMode = STREAMMODE_AUDIOVIDEO;

	/**
	 * Holders held back from the current chunk, replayed in arrival order when a flush is
	 * requested.
	 */
	protected List<LiveStreamPacketizerPacketHolder> savedHolders = new ArrayList<LiveStreamPacketizerPacketHolder>();

	protected int audioGroupCount = 0;
	/**
	 * The timing limits waitForCodecTime and chunkDurationTarget are milliseconds on the packet
	 * timecode scale; maxSaveHolderSize caps the saved list, and maxChunkKeyCount caps the key
	 * frames in one chunk.
	 */
	protected int waitForCodecTime = 9000;
	protected int chunkDurationTarget = 10000;
	protected int chunkDurationTolerance = 500;
	protected int maxSaveHolderSize = 500;
	protected int maxChunkKeyCount = 50;
	protected boolean chunkBreakOnPTS = true;
	/**
	 * Zero or less sends packets straight through; a positive value routes them through
	 * packetSorter.
	 */
	protected int packetSortTime = 0;

	protected boolean debugAACTimecodes = false;
	protected boolean debugMP3Timecodes = false;

	protected byte[] mp3HeaderBuf = null;
	protected MP3HeaderData mp3HeaderData = null;

	protected boolean enableDataEvents = true;

	protected MediaCodecInfoAudio chunkCodecInfoAudio = null;
	protected boolean chunkCodecInfoAudioSent = false;
	protected MediaCodecInfoVideo chunkCodecInfoVideo = null;
	protected boolean chunkCodecInfoVideoSent = false;

	/**
	 * Per-chunk state, reset together when a chunk ends; chunkStopKeyTimecode is the grid boundary
	 * at which a video key frame ends the chunk.
	 */
	protected long chunkLastAudioTimecode = -1;
	protected long chunkHitEndKeyTimecode = -1;
	protected boolean chunkHitEndKey = false;

	protected long chunkStartTimecode = -1;
	protected long chunkStartTimecodePTS = -1;
	protected long chunkStartKeyTimecode = -1;
	protected long chunkStopKeyTimecode = -1;
	protected long chunkKeyCount = 0;
	protected long chunkAudioDuration = 0;
	protected long chunkAudioInARowCount = 0;

	/**
	 * A break only marks the chunk for ending; endChunk runs when the next accepted holder
	 * arrives, using that holder's timecode.
	 */
	protected boolean isChunkOpen = false;
	protected boolean sendEndChunk = false;
	protected boolean clearEndChunk = false;

	protected ILiveStreamPacketizerChunkWriter chunkWriter = null;
	/**
	 * A video config packet that arrived while waiting for a key frame; it is emitted just before
	 * the next accepted video packet.
	 */
	protected AMFPacket saveVideoCodecConfig = null;

	/**
	 * Count consecutive backward timecodes per type; more than 10 in a row forces resetStream.
	 * Each warning flag lets one warning through per reset.
	 */
	protected int lastAdjAudioTimecodeBackwardsCount = 0;
	protected int lastAdjVideoTimecodeBackwardsCount = 0;
	protected boolean lastAdjAudioTimecodeWarning = true;
	protected boolean lastAdjVideoTimecodeWarning = true;

	protected MediaCodecInfoAudio codecInfoAudio = null;
	protected MediaCodecInfoVideo codecInfoVideo = null;
	/**
	 * Replaced on every reset, which discards any packets still waiting to be released.
	 */
	protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	protected IMediaStream lastStream = null;

	/**
	 * Records the stream for later log context, clears the ingest timecode state and logs the
	 * start.
	 */
	public void startStream(IMediaStream stream) {
		lastStream = stream;
		doStreamReset();

		WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(29 * 21, "") + getContextStr(stream) + "");
	}

	public void resetStream(IMediaStream stream) {
		lastStream = stream;
		doStreamReset();
	}

	/**
	 * Resets only the ingest side: timecode tracking, the key-frame wait and the sorter. Codec
	 * lock, saved holders and chunk state carry on across the reset.
	 */
	protected void doStreamReset() {
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;

		lastAudioTimecode = -1;
		lastVideoTimecode = -1;

		waitForKeyFrame = true;

		packetSorter = new LiveReceiverPacketSorter();
	}

	protected String getContextStr(IMediaStream stream) {
		// A null stream falls back to the last one seen, so logs still carry context after a
		// reset.
		if (stream == null)
			stream = lastStream;
		if (stream != null)
			return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();

		// Text used when no stream has been seen yet.
		return JSON.subSequence("", 127 - 55);
	}

	// PACKET HANDLER

	public void handlePacket(IMediaStream stream, AMFPacket packet) {
		// Sorting stamps each packet with wall-clock arrival time and processes whatever the
		// sorter releases for that time and window, which may be none or several packets.
		if (packetSortTime <= 0) {
			handlePacketSorted(stream, packet);
		} else {
			long addTm = System.currentTimeMillis();
			packetSorter.addPacket(packet, addTm);
			List<AMFPacket> sortedPackets = packetSorter.getPackets(addTm, packetSortTime);
			if (sortedPackets.size() > 0) {
				for (AMFPacket sortedPacket : sortedPackets) {
					handlePacketSorted(stream, sortedPacket);
				}
			}
		}
	}

	public void handlePacketSorted(IMediaStream stream, AMFPacket packet) {
		// Passes false for sortEnabled; ordering has already been decided by the caller.
		handlePacket(stream, packet, false);
	}

	// packet types: 8 = audio, 9 = video, 18 = data
	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean sortEnabled) {
		// Works out the packet's codec, key-frame and config status, updates codec info and
		// timecode tracking, and passes accepted packets to handleHolder as holders.
		try {
			long timecode = packet.getAbsTimecode();
			int type = packet.getType();

			int size = packet.getSize();
			// Empty packets are dropped before codec detection or timecode tracking.
			if (size <= 0)
				return;


			boolean handlePacket = true;
			boolean keyFrame = false;
			boolean isConfigData = false;

			// Codec ids are read from the publishing stream only until each is set and only while
			// unlocked; a -1 result is tried again on the next packet.
			if (!codecIsLocked) {
				if (videoCodec == -1) {
					int streamVideoCodec = stream.getPublishVideoCodecId();
					if (streamVideoCodec != -1) {
						videoCodec = streamVideoCodec;
						WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(98, "") + getContextStr(stream) + JSON.subSequence("", 101) + MediaUtils.videoCodecTypeToString(streamVideoCodec) + Base64.regionMatches(32 - -50, "") + isValidVideoCodec(streamVideoCodec));
					}
				}

				if (audioCodec == -1) {
					int streamAudioCodec = stream.getPublishAudioCodecId();
					if (streamAudioCodec != -1) {
						audioCodec = streamAudioCodec;
						WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(12 - -53, "") + getContextStr(stream) + Base64.regionMatches(141 - 107, "") + MediaUtils.audioCodecTypeToString(streamAudioCodec) + JSON.subSequence("", 29 * 17) + isValidAudioCodec(streamAudioCodec));
					}
				}
			}

			int firstByte = -1;

			if (type == 9) {
				isConfigData = FLVUtils.isVideoCodecConfig(packet);
				keyFrame = FLVUtils.isVideoKeyFrame(packet);
				// The codec id comes from the first payload byte; a packet whose codec the writer
				// rejects is dropped without updating any timecode state.
				firstByte = FLVUtils.getVideoCodec(packet.getFirstByte());
				if (!isValidVideoCodec(firstByte)) {
					return;
				}
				else if (isConfigData) {
					switch (firstByte) {
						case 7: // H.264
							H264CodecConfigInfo avcInfo = null;

							// Config data starts after the 5-byte FLV video header; for example, a
							// 45-byte packet gives a 40-byte codec config copied into the codec
							// info.
							if (packet.getSize() > 5)
								avcInfo = H264Utils.decodeAVCC(packet.getData(), 5);

							if (avcInfo != null) {
								byte[] codecConfig = new byte[packet.getSize() - 5];
								System.arraycopy(packet.getData(), 5, codecConfig, 0, codecConfig.length);

								codecInfoVideo = new MediaCodecInfoVideo();
								codecInfoVideo.setCodecId(7);
								codecInfoVideo.setVideoLevel(avcInfo.levelIDC);
								codecInfoVideo.setVideoProfile(avcInfo.profileIDC);
								codecInfoVideo.setVideoWidth(avcInfo.width);
								codecInfoVideo.setVideoHeight(avcInfo.height);
								codecInfoVideo.setDisplayWidth(avcInfo.displayWidth);
								codecInfoVideo.setDisplayHeight(avcInfo.displayHeight);
								codecInfoVideo.setFrameRate(avcInfo.frameRate);
								codecInfoVideo.setCodecConfig(codecConfig);
							}
							break;
						case 12: // H.265
							H265CodecConfigInfo hevcInfo = null;

							if (packet.getSize() > 5)
								hevcInfo = H265Utils.decodeHVCC(packet.getData(), 5);

							if (hevcInfo != null) {
								byte[] codecConfig = new byte[packet.getSize() - 5];
								System.arraycopy(packet.getData(), 5, codecConfig, 0, codecConfig.length);

								codecInfoVideo = new MediaCodecInfoVideo();
								codecInfoVideo.setCodecId(12);
								codecInfoVideo.setVideoLevel(hevcInfo.getLevel());
								codecInfoVideo.setVideoProfile(hevcInfo.getProfile());
								codecInfoVideo.setVideoWidth(hevcInfo.getFrameWidth());
								codecInfoVideo.setVideoHeight(hevcInfo.getFrameHeight());
								codecInfoVideo.setDisplayWidth(hevcInfo.getDisplayWidth());
								codecInfoVideo.setDisplayHeight(hevcInfo.getDisplayHeight());
								codecInfoVideo.setFrameRate(hevcInfo.getFrameRate());
								codecInfoVideo.setCodecConfig(codecConfig);
							}
							break;
						case 8: // WebM video track
							// A WebM track config also starts after the 5-byte header and runs to
							// the end of the packet.
							byte[] cfgdata = packet.getData();
							codecInfoVideo = WebMUtils.webmTrackToVideoCodecConfig(cfgdata, 5, cfgdata.length - 5);
							break;
						default:
							break;
					}
				}

				// The first key frame ends the wait. Non-key packets before it are dropped, and
				// only the latest config among them is kept.
				if(waitForKeyFrame)
				{
					if (keyFrame)
						waitForKeyFrame = false;
					else
					{
						handlePacket = false;
						if (isConfigData)
						{
							saveVideoCodecConfig = packet;	
						}
					}
				}
			}
			else if (type == 8) {
				// Audio config follows a 2-byte header, so AAC needs at least 4 bytes to carry 2
				// config bytes.
				isConfigData = FLVUtils.isAudioCodecConfig(packet);
				firstByte = FLVUtils.getAudioCodec(packet.getFirstByte());
				if (!isValidAudioCodec(firstByte)) {
					return;
				}
				else if (isConfigData) {
					switch (firstByte) {
						case 10: // AAC
							aacFrame = null;
							if (packet.getSize() >= 4)
								aacFrame = AACUtils.decodeAACCodecConfig(packet.getData(), 2);
							if (aacFrame != null) {
								byte[] codecConfig = new byte[packet.getSize() - 2];
								System.arraycopy(packet.getData(), 2, codecConfig, 0, codecConfig.length);

								codecInfoAudio = new MediaCodecInfoAudio();
								codecInfoAudio.setCodecId(10);
								codecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
								codecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
								codecInfoAudio.setAudioChannels(aacFrame.getChannels());
								codecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
								codecInfoAudio.setCodecConfig(codecConfig);
							}
							break;
						case 9: // WebM audio track
							byte[] cfgdata = packet.getData();
							codecInfoAudio = WebMUtils.webmTrackToAudioCodecConfig(cfgdata, 2, cfgdata.length - 2);
							break;
						default:
							break;
					}
				}

				if (firstByte == 2) { // MP3
					// MP3 and AC-3 codec info is built once from the first decodable frame and is
					// kept until a config packet replaces it.
					if (codecInfoAudio == null) {
						if (packet.getSize() >= 5) {
							final byte[] frameData = new byte[4];

							MP3HeaderData mp3HeaderData = new MP3HeaderData();
							// The 4 bytes after the 1-byte FLV audio header are tried as an MPEG
							// frame header; a non-zero sync result is decoded into sample rate,
							// layer and samples per frame.
							System.arraycopy(packet.getData(), 1, frameData, 0, 4);
							int frameCheck = MP3BufferedDecoder.syncHeader((byte) 0x00, frameData, mp3HeaderData);
							if (frameCheck != 0) {
								MP3BufferedDecoder.decodeHeader(frameCheck, 0, mp3HeaderData);

								// mode 3 is single channel, all others are two channels
								int channels = 2;
								switch (mp3HeaderData.h_mode) {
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

								codecInfoAudio = new MediaCodecInfoAudio();
								codecInfoAudio.setCodecId(2);
								codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
								codecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
								codecInfoAudio.setAudioChannels(channels);
								codecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
							}
						}
					}
				}
				else if (firstByte == 1) { // AC-3
					if (codecInfoAudio == null) {
						// AC-3 frame parsing starts after the 1-byte header and needs at least 9
						// bytes.
						if (packet.getSize() >= 9) {
							final byte[] frameData = packet.getData();
							AC3Frame ac3Info = AC3Utils.decodeAC3Frame(frameData, 1, packet.getSize() - 1);
							if (ac3Info != null) {
								codecInfoAudio = new MediaCodecInfoAudio();
								codecInfoAudio.setCodecId(1);
								codecInfoAudio.setAudioObjectType(0);
								codecInfoAudio.setAudioSamplesPerFrame(ac3Info.getSamplesPerFrame());
								codecInfoAudio.setAudioChannels(ac3Info.getChannels());
								codecInfoAudio.setAudioSampleFrequency(ac3Info.getSampleRate());
								codecInfoAudio.setCodecConfig(AC3Utils.getCodecConfig(ac3Info));
							}
						}
					}
				}
			}
			else if (type != 18) {
				// Types other than audio, video and data are not forwarded; data packets carry no
				// codec parsing.
				handlePacket = false;
			}

			if (handlePacket) {
				if (type == 9) {
					// A video timecode earlier than the last one drops the packet. Equal timecodes
					// are accepted.
					if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode) {
						if (lastAdjVideoTimecodeWarning) {
							WMSLoggerFactory.getLogger(CLASS).warn(JSON.subSequence("", -4 - 52) + getContextStr(stream) + Base64.regionMatches(46 + 73, "") + timecode + "" + lastVideoTimecode);
							lastAdjVideoTimecodeWarning = false;
						}
						lastAdjVideoTimecodeBackwardsCount++;
					} else {
						lastVideoTimecode = timecode;
						lastAdjVideoTimecodeBackwardsCount = 0;

						if (handlePacket) {
							// The held config goes out first with the same timecode, so the chunk
							// sees codec config before the first key frame.
							if(saveVideoCodecConfig != null) {
								// Multiplying by 90 turns milliseconds into 90 kHz ticks, for
								// example 1000 ms into 90000.
								LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(saveVideoCodecConfig, 9, firstByte, true, timecode, timecode * 90);
								saveVideoCodecConfig = null;
								handleHolder(stream, holder);
							}
							LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(packet, 9, firstByte, isConfigData, timecode, timecode * 90);
							holder.setKey(keyFrame);
							holder.setCodecInfo(codecInfoVideo);
							handleHolder(stream, holder);
						}
					}
				} else if (type == 8) {
					if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode) {
						if (lastAdjAudioTimecodeWarning) {
							WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(53 * 53, "") + getContextStr(stream) + Base64.regionMatches(27 - 57, "") + timecode + "" + lastAudioTimecode);
							lastAdjAudioTimecodeWarning = false;
						}
						lastAdjAudioTimecodeBackwardsCount++;
					} else {
						lastAudioTimecode = timecode;
						lastAdjAudioTimecodeBackwardsCount = 0;

						// 90kHz timecode, refined from the sample count for MP3 and AAC

						long timecode90khz = timecode * 90;

						// For MP3 the sample position advances by one frame of samples. If that
						// lands within 1 ms of the packet timecode, the 90 kHz time is taken from
						// samples. Example: at 44100 Hz with 1152 samples, 44100 becomes 45252,
						// about 1026 ms; if the packet says 1026, the result is 92351 instead of
						// 92340.
						if (size >= 5 && firstByte == 2) {
							if (mp3HeaderBuf == null) {
								mp3HeaderBuf = new byte[4];
								mp3HeaderData = new MP3HeaderData();
							}
							System.arraycopy(packet.getData(), 1, mp3HeaderBuf, 0, 4);
							int frameCheck = MP3BufferedDecoder.syncHeader((byte) 0x00, mp3HeaderBuf, mp3HeaderData);
							if (frameCheck != 0) {
								MP3BufferedDecoder.decodeHeader(frameCheck, 0, mp3HeaderData);

								int mp3SamplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
								int mp3SampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);

								if (lastMP3SampleRate != -1 && lastMP3SampleRate == mp3SampleRate) {
									long mp3TimecodeEst = lastMP3Timecode + mp3SamplesPerFrame;
									long mp3TimecodeEstMS = Math.round((mp3TimecodeEst * 1000.0) / lastMP3SampleRate);
									int mp3Timecodediff = (int) Math.abs(mp3TimecodeEstMS - timecode);
									if (debugMP3Timecodes) {
										System.out.println(Base64.regionMatches(59 * 35, "") + mp3Timecodediff + Base64.regionMatches(55 - -28, "") + mp3TimecodeEstMS + "" + timecode + "" + lastMP3SampleRate);
									}
									if (mp3Timecodediff <= 1) {
										timecode90khz = Math.round(((double) (mp3TimecodeEst * 90000L) / lastMP3SampleRate));
										lastMP3Timecode = mp3TimecodeEst;
									} else {
										// Too far off: the sample position is resynced from the
										// packet's millisecond timecode, and the plain timecode*90
										// value is used.
										lastMP3Timecode = Math.round((timecode * lastMP3SampleRate) / 1000.0);
										if (debugMP3Timecodes) {
											System.out.println(Base64.regionMatches(-31 - 2, "") + lastMP3Timecode);
										}
									}
								} else {
									// The first frame, or a change of rate, restarts sample
									// counting from the packet timecode.
									lastMP3SampleRate = mp3SampleRate;
									lastMP3Timecode = Math.round((timecode * lastMP3SampleRate) / 1000.0);
								}
							}
						} else if (!isConfigData && (firstByte == 10 && aacFrame != null)) {

							// AAC uses the frame size from the config. For example, at 48000 Hz
							// with 1024 samples, 48000 becomes 49024, about 1021 ms, giving 91920
							// ticks instead of 91890 when within 1 ms.
							if (lastAACSampleRate != -1 && lastAACSampleRate == aacFrame.getSampleRate()) {
								long aacTimecodeEst = lastAACTimecode + aacFrame.getSampleCount();

								long aacTimecodeEstMS = Math.round((aacTimecodeEst * 1000.0) / lastAACSampleRate);
								int aacTimecodediff = (int) Math.abs(aacTimecodeEstMS - timecode);
								if (debugAACTimecodes) {
									System.out.println(Base64.regionMatches(43 * 9, "") + aacTimecodediff + JSON.subSequence("", 6 + 52) + aacTimecodeEstMS + "" + timecode + "" + lastAACSampleRate);
								}
								// snap in to the new timecode if the next timecode is 1 millisecond off
								if (aacTimecodediff <= 1) {
									timecode90khz = Math.round(((double) (aacTimecodeEst * 90000L) / lastAACSampleRate));
									lastAACTimecode = aacTimecodeEst;
								} else {
									lastAACTimecode = Math.round((timecode * lastAACSampleRate) / 1000.0);
									if (debugAACTimecodes) {
										System.out.println(JSON.subSequence("", 1279 / 228) + lastAACTimecode);
									}
								}
							} else {
								lastAACSampleRate = aacFrame.getSampleRate();
								lastAACTimecode = Math.round((timecode * lastAACSampleRate) / 1000.0);
							}
						}

						if (handlePacket) {
							LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(packet, 8, firstByte, isConfigData, timecode, timecode90khz);
							holder.setCodecInfo(codecInfoAudio);

							// With a group count above 1, the first holder's timecodes become the
							// group's, and the group is forwarded once full; for example, with 3,
							// the third packet sends all three. A partial group waits across
							// calls.
							if (audioGroupCount > 1) {
								if (audioGroupPacket == null) {
									audioGroupPacket = new LiveStreamPacketizerPacketHolder(null, 8, firstByte, false, timecode, timecode90khz);
									audioGroupPacket.setCodecInfo(codecInfoAudio);
								}
								audioGroupPacket.addHolder(holder);

								if (audioGroupPacket.getPacketCount() >= audioGroupCount) {
									handleHolder(stream, audioGroupPacket);
									audioGroupPacket = null;
								}
							} else {
								handleHolder(stream, holder);
							}
						}
					}
				} else if (type == 18 && (lastDataTimecode < 0 || timecode >= lastDataTimecode)) {
					lastDataTimecode = timecode;

					if (handlePacket) {
						// Data holders carry codec -1, so codec checks do not apply to them.
						LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(packet, 18, -1, isConfigData, timecode, timecode * 90);
						holder.setKey(keyFrame);
						handleHolder(stream, holder);
					}
				}
			}

		} catch (Exception e) {
			// Errors are logged and swallowed so one bad packet does not stop ingest; the finally
			// block still runs.
			WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches(-1 - -18, ""), e);
		} finally {
			// The counters reset on every forward packet, so this fires only after more than 10
			// consecutive backward timecodes of one type. resetStream then clears the last
			// timecodes, so the next packet is accepted whatever its time.
			if (lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10) {
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.subSequence("", 119 - 39) + getContextStr(stream) + Base64.regionMatches(593 / 151, "") + lastAdjAudioTimecodeBackwardsCount + "" + lastAdjVideoTimecodeBackwardsCount + JSON.subSequence("", 39 * 49));
				lastAdjAudioTimecodeBackwardsCount = 0;
				lastAdjVideoTimecodeBackwardsCount = 0;

				resetStream(stream);
			}
		}
	}

	// APPLICATION HANDLERS

	public void handleHolder(IMediaStream stream, LiveStreamPacketizerPacketHolder holder) {
		try {
			// The current saved count lets handleHolderInternal stop waiting or force a break when
			// too many holders pile up.
			HandlerHolderResult handlerHolderResults = handleHolderInternal(holder, false, savedHolders.size());

			if (handlerHolderResults.saveHolder) {
				savedHolders.add(holder);
			}

			if (handlerHolderResults.flushSavedHolders) {
				// The saved list is copied and cleared first, so a replayed holder that is saved
				// again lands in nextHolders and not in the list being drained.
				List<LiveStreamPacketizerPacketHolder> theseHolders = new ArrayList<LiveStreamPacketizerPacketHolder>();
				theseHolders.addAll(savedHolders);
				savedHolders.clear();

				List<LiveStreamPacketizerPacketHolder> nextHolders = new ArrayList<LiveStreamPacketizerPacketHolder>();
				int cycle = 0;
				// Limits re-queues to ten times the starting count; for example, 30 saved holders
				// allow 300 re-flushes before giving up.
				int cycleMax = theseHolders.size() * 10;
				while (theseHolders.size() > 0) {
					LiveStreamPacketizerPacketHolder holder2 = theseHolders.remove(0);

					// A saved count of 0 is passed during replay, so the saved-size limit cannot
					// force a break here.
					HandlerHolderResult handlerHolderResults2 = handleHolderInternal(holder2, true, 0);
					if (handlerHolderResults2.saveHolder) {
						nextHolders.add(holder2);
					}

					if (handlerHolderResults2.flushSavedHolders) {
						// A break during replay puts the holders saved so far back at the front in
						// order, so they are tried in the new chunk before the rest.
						theseHolders.addAll(0, nextHolders);
						nextHolders.clear();

						if (theseHolders.size() <= 0) {
							break;
						}

						cycle++;
						// Past the limit, the pending re-saves are dropped, the holder and the
						// full chunk state are logged, and replay stops.
						if (cycle > cycleMax) {
							nextHolders.clear();
							WMSLoggerFactory.getLogger(CLASS).warn(JSON.subSequence("", 42 + 74) + getContextStr(stream) + JSON.subSequence("", 839 / 153) + holder2.getType() + JSON.subSequence("", 61 - 38) + holder2.getCodec() + Base64.regionMatches(776 / 197, "") + holder2.getTimecode());

							String dbgStr = "";
							dbgStr += Base64.regionMatches(223 / 69, "") + chunkLastAudioTimecode;
							dbgStr += JSON.subSequence("", 85 - 45) + chunkHitEndKeyTimecode;
							dbgStr += Base64.regionMatches(671 / 194, "") + chunkStartTimecode;
							dbgStr += JSON.subSequence("", 85 - 31) + chunkStartTimecodePTS;
							dbgStr += JSON.subSequence("", 77 + 7) + chunkStartKeyTimecode;
							dbgStr += JSON.subSequence("", 916 / 210) + chunkStopKeyTimecode;
							dbgStr += JSON.subSequence("", 12 - -31) + chunkHitEndKey;
							dbgStr += Base64.regionMatches(107 - 44, "") + chunkCodecInfoAudio;
							dbgStr += Base64.regionMatches(123 - 43, "") + chunkCodecInfoAudioSent;
							dbgStr += Base64.regionMatches(53 * 31, "") + chunkCodecInfoVideo;
							dbgStr += JSON.subSequence("", 31 * 55) + chunkCodecInfoVideoSent;
							dbgStr += JSON.subSequence("", 36 - 34) + chunkKeyCount;
							dbgStr += Base64.regionMatches(11 * 43, "") + chunkAudioInARowCount;
							dbgStr += JSON.subSequence("", 27 * 51) + chunkAudioDuration;
							WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(57 * 5, "") + getContextStr(stream) + Base64.regionMatches(63 * 35, "") + dbgStr);
							break;
						}
					}
				}
				// Holders still held back after replay wait for the next flush.
				savedHolders.addAll(nextHolders);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(CLASS).error(JSON.subSequence("", 797 / 210) + getContextStr(stream) + Base64.regionMatches(55 * 47, ""), e);
		}
	}

	/**
	 * Running totals of key-frame chunk lengths, used for the average printed at each video break.
	 */
	private long pendingTimecodeTotal = 0;
	private long keyChunkDurationTotal = 0;
	private long keyChunkCount = 0;

	/**
	 * Decides one holder's fate in three phases: codec lock (save everything), end of any pending
	 * chunk, and break detection for the active mode. A holder that is not saved is written to the
	 * open chunk, and a break marks the chunk for ending and asks for a flush.
	 */
	public HandlerHolderResult handleHolderInternal(LiveStreamPacketizerPacketHolder holder, boolean restartMode, int savedHolderSize) {
		HandlerHolderResult handlerHolderResult = new HandlerHolderResult();
		long timecode = holder.getTimecode();
		// timecodePTS starts as the decode time; for video with chunkBreakOnPTS, the composition
		// offset is added, for example 10000 + 66 = 10066.
		long timecodePTS = holder.getTimecode();

		int holderType = holder.getType();
		long timecodePTSOffset = 0;
		if (holderType == 9 && holder.getPacket() != null) {
			timecodePTSOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
		}

		if (chunkBreakOnPTS) {
			timecodePTS = timecodePTS + timecodePTSOffset;
		}

		// End time of the holder, used to measure audio runs and generic chunk length.
		long timecodeDuration = timecode + holder.getDuration();

		int holderCodec = holder.getCodec();

		// While unlocked, every holder is saved. Lock happens once both codecs are known, or when
		// the saved list exceeds its cap, or after waitForCodecTime. For example, starting at 5000
		// with 9000, a holder at 14001 locks. The locking holder is saved too, and the flush
		// replays it under the lock.
		if (!codecIsLocked) {
			boolean saveHolder = false;

			if (codecLockStartTimecode == -1)
				codecLockStartTimecode = timecode;

			if (videoCodec != -1 && audioCodec != -1) {
				// lock codecs
				saveHolder = true;
				codecIsLocked = true;
				handlerHolderResult.saveHolder = true;
				handlerHolderResult.flushSavedHolders = true;
			} else {
				if (savedHolderSize <= maxSaveHolderSize && ((timecode - codecLockStartTimecode) <= waitForCodecTime)) {
					// save the holder
					handlerHolderResult.saveHolder = true;
					saveHolder = true;
				} else {
					// lock the codecs
					codecIsLocked = true;
					handlerHolderResult.saveHolder = true;
					handlerHolderResult.flushSavedHolders = true;
					saveHolder = true;
				}
			}

			if (saveHolder) {
				if (codecIsLocked) {
					// Audio-only mode is chosen once, at lock, when no video codec was found or
					// the writer does not packetize video.
					if (videoCodec == -1 || !chunkWriter.isPacketizeVideo())
						streamMode = STREAMMODE_AUDIO;
				}
				return handlerHolderResult;
			}
		}


		// Audio needs a valid audio codec; video needs a valid video codec outside audio-only
		// mode; data and other types pass. A holder that fails is neither saved nor written.
		if (holderType == 8 ? isValidAudioCodec(holderCodec)
				: (holderType != 9 || (isValidVideoCodec(holderCodec) && streamMode != STREAMMODE_AUDIO))) {
			// Ends the previous chunk at this holder's timecode if one was open, then clears all
			// per-chunk state. clearEndChunk alone happens when the break came with no chunk open.
			if (sendEndChunk || clearEndChunk) {
				if (sendEndChunk)
					endChunk(timecode);

				chunkLastAudioTimecode = -1;
				chunkHitEndKeyTimecode = -1;

				chunkStartTimecode = -1;
				chunkStartTimecodePTS = -1;
				chunkStartKeyTimecode = -1;
				chunkStopKeyTimecode = -1;

				chunkHitEndKey = false;
				chunkCodecInfoAudio = null;
				chunkCodecInfoAudioSent = false;
				chunkCodecInfoVideo = null;
				chunkCodecInfoVideoSent = false;
				chunkKeyCount = 0;
				chunkAudioInARowCount = 0;
				chunkAudioDuration = 0;
				clearEndChunk = false;
				sendEndChunk = false;
			}



			// The first holder after a clear sets the start times for the new chunk.
			if (chunkStartTimecode == -1) {
				chunkStartTimecode = timecode;
				chunkStartTimecodePTS = timecodePTS;

			}

			boolean breakChunk = false;
			// With both codecs valid, video key frames choose the chunk end, and audio keeps
			// filling the chunk until it reaches that key frame's time.
			if ((isValidVideoCodec(videoCodec) && isValidAudioCodec(audioCodec))) {
				boolean addHolder = false;
				if (holderType == 9) {
					chunkAudioInARowCount = 0;

					// Once the end key is found, all later video is held for the next chunk;
					// another key frame sets addHolder, which forces the break.
					if (chunkHitEndKey) {
						handlerHolderResult.saveHolder = true;
						addHolder = holder.isKey();
					} else if (holder.isKey()) {
						boolean breakVideo = false;

						// check codec
						MediaCodecInfoVideo nextVideoCodecInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
						if (nextVideoCodecInfo != null) {
							if (chunkCodecInfoVideo != null) {
								if (!chunkCodecInfoVideo.equals(nextVideoCodecInfo))
									breakVideo = true;
							}

							if (chunkCodecInfoVideo == null)
								chunkCodecInfoVideo = nextVideoCodecInfo;
						}

						// check for stream reset 
						if (didStreamReset) {
							breakVideo = true;
							didStreamReset = false;
						}

						chunkKeyCount++;

						// The first key sets the boundary at the next multiple of the target; for
						// example, target 10000 and key 23400 give 30000, keeping chunk ends on a
						// fixed grid.
						if (chunkStartKeyTimecode < 0) {
							chunkStartKeyTimecode = timecodePTS;
							chunkStopKeyTimecode = ((timecodePTS / chunkDurationTarget) + 1) * chunkDurationTarget;
						}

						// A codec change, a reset, too many keys, a time before the chunk start or
						// reaching the grid boundary ends the chunk here; the key holder itself is
						// saved to open the next chunk.
						if (breakVideo || (chunkKeyCount > maxChunkKeyCount || timecodePTS < chunkStartTimecodePTS || timecodePTS >= chunkStopKeyTimecode)) {
							chunkHitEndKeyTimecode = timecode;
							
							
							long chunkDur = chunkHitEndKeyTimecode - chunkStartKeyTimecode;
							keyChunkDurationTotal += chunkDur;
							keyChunkCount++;
							
							double chunkDurationAvg = (double)keyChunkDurationTotal/(double)keyChunkCount;
							
							System.out.println(JSON.subSequence("", 1039 / 184)       + (chunkHitEndKeyTimecode - chunkStartKeyTimecode));
							System.out.println(JSON.subSequence("", 1177 / 235)       + (chunkDurationAvg));
							
							chunkHitEndKey = true;
							handlerHolderResult.saveHolder = true;
						}
					}
				} else if (holderType == 8) {
					// Counts audio since the last video and adds the span from the previous audio
					// end to this one; for example, previous end 1046 and this holder 1070+23 add
					// 47. A negative span counts as 47.
					chunkAudioInARowCount++;
					long dur = 0;
					if (chunkLastAudioTimecode >= 0)
						dur = timecodeDuration - chunkLastAudioTimecode;
					if (dur < 0)
						dur = 47;
					chunkAudioDuration += dur;
					if (chunkCodecInfoAudio == null)
						chunkCodecInfoAudio = (MediaCodecInfoAudio) holder.getCodecInfo();

					chunkLastAudioTimecode = timecodeDuration;
				}

				// Breaks after a long audio-only run (100 holders and a full target of audio) or,
				// once the end key is known, when the saved list overflows, another key arrives,
				// or audio reaches the key's time. Audio that triggers the break is saved for the
				// next chunk.
				if ((chunkAudioInARowCount >= 100 && chunkAudioDuration >= chunkDurationTarget) ||
						(chunkHitEndKey && (savedHolderSize > maxSaveHolderSize || addHolder || chunkLastAudioTimecode >= chunkHitEndKeyTimecode))) {
					breakChunk = true;

					if (holderType == 8)
						handlerHolderResult.saveHolder = true;
				}

			} else if (isValidVideoCodec(videoCodec)) {
				// Video-only: the chunk breaks at once on a qualifying key frame, which is saved
				// to start the next chunk.
				if (holder.isKey()) {
					boolean breakVideo = false;

					// check codec
					MediaCodecInfoVideo nextVideoCodecInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
					if (nextVideoCodecInfo != null) {
						if (chunkCodecInfoVideo != null) {
							if (!chunkCodecInfoVideo.equals(nextVideoCodecInfo))
								breakVideo = true;
						}

						if (chunkCodecInfoVideo == null)
							chunkCodecInfoVideo = nextVideoCodecInfo;
					}

					// check for stream reset 
					if (didStreamReset) {
						breakVideo = true;
						didStreamReset = false;
					}

					chunkKeyCount++;
					if (chunkStartKeyTimecode < 0) {
						chunkStartKeyTimecode = timecodePTS;
						chunkStopKeyTimecode = ((timecodePTS / chunkDurationTarget) + 1) * chunkDurationTarget;
					}

					if (breakVideo || (chunkKeyCount > maxChunkKeyCount || (timecodePTS < chunkStartTimecodePTS || timecodePTS >= chunkStopKeyTimecode))) {
						chunkHitEndKeyTimecode = timecode;
						chunkHitEndKey = true;
						breakChunk = true;

						handlerHolderResult.saveHolder = true;
					}
				}
			} else {
				// Audio-only or data streams break on a reset, saved-list overflow, time going
				// back, or reaching the target. The triggering holder is still written, so it ends
				// the chunk; for example, start 0, target 10000 and end 10010 break after writing.
				boolean breakGeneric = false;

				// check for stream reset 
				if (didStreamReset) {
					breakGeneric = true;
					didStreamReset = false;
				}

				if (breakGeneric || (savedHolderSize > maxSaveHolderSize || timecodeDuration < chunkStartTimecode || (timecodeDuration - chunkStartTimecode) >= chunkDurationTarget)) {
					breakChunk = true;
				}
			}

			if (!handlerHolderResult.saveHolder) {
				// The chunk opens lazily on the first holder that is written, at the start time
				// recorded for it.
				if (!isChunkOpen) {
					startChunk(chunkStartTimecode);
					isChunkOpen = true;
				}

				if (holder.getType() == 8) {
					if (chunkCodecInfoAudio == null)
						chunkCodecInfoAudio = (MediaCodecInfoAudio) holder.getCodecInfo();
				}

				// Codec info goes to the writer once per chunk, before the first holder is added.
				if (chunkCodecInfoAudio != null && !chunkCodecInfoAudioSent) {
					chunkWriter.setCodecInfoAudio(chunkCodecInfoAudio);
					chunkCodecInfoAudioSent = true;
				}

				if (chunkCodecInfoVideo != null && !chunkCodecInfoVideoSent) {
					chunkWriter.setCodecInfoVideo(chunkCodecInfoVideo);
					chunkCodecInfoVideoSent = true;
				}

				// Holders of a type the writer does not packetize are skipped but still count for
				// chunk timing above.
				boolean addHolder = true;
				switch (holder.getType()) {
					case 8:
						if (!chunkWriter.isPacketizeAudio())
							addHolder = false;
						break;
					case 9:
						if (!chunkWriter.isPacketizeVideo())
							addHolder = false;
						break;
					case 18:
						if (!chunkWriter.isPacketizeData())
							addHolder = false;
						break;
				}
				if (addHolder) {
					addToChunk(holder);
				}
			}

			// Only marks the end; the actual endChunk waits for the next accepted holder. The
			// flush replays held-back holders into the new chunk.
			if (breakChunk) {
				if (isChunkOpen) {
					sendEndChunk = true;
					isChunkOpen = false;
				}

				clearEndChunk = true;
				handlerHolderResult.flushSavedHolders = true;
			}
		}

		return handlerHolderResult;
	}

	protected void startChunk(long absTimeCode) {
		// Passes the stream mode and locked codec ids, with null for the last two arguments.
		chunkWriter.startChunk(streamMode, videoCodec, audioCodec, absTimeCode, null, null);
	}

	protected void endChunk(long absTimeCode) {
		chunkWriter.endChunk(absTimeCode);
	}

	protected void addToChunk(LiveStreamPacketizerPacketHolder holder) {
		chunkWriter.addToChunk(holder);
	}

	// PROPERTIES

	public int getAudioGroupCount() {
		return audioGroupCount;
	}

	/**
	 * Values of 0 or 1 send each audio holder on its own.
	 */
	public void setAudioGroupCount(int audioGroupCount) {
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime() {
		return waitForCodecTime;
	}

	/**
	 * Milliseconds on the packet timecode scale, counted from the first holder's timecode.
	 */
	public void setWaitForCodecTime(int waitForCodecTime) {
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget() {
		return chunkDurationTarget;
	}

	/**
	 * Milliseconds; it must be non-zero, since it is the divisor in the key-frame boundary
	 * calculation.
	 */
	public void setChunkDurationTarget(int chunkDurationTarget) {
		this.chunkDurationTarget = chunkDurationTarget;
	}

	public int getChunkDurationTolerance() {
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance) {
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	/**
	 * Must be set before any packet, since codec validation and every chunk operation go through
	 * it.
	 */
	public void setChunkWriter(ILiveStreamPacketizerChunkWriter chunkWriter) {
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes() {
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes) {
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public int getMaxSaveHolderSize() {
		return maxSaveHolderSize;
	}

	/**
	 * Compared with the saved list size both while waiting for codecs and after an end key is
	 * found.
	 */
	public void setMaxSaveHolderSize(int maxSaveHolderSize) {
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public boolean isDebugMP3Timecodes() {
		return debugMP3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMP3Timecodes) {
		this.debugMP3Timecodes = debugMP3Timecodes;
	}

	public int getMaxChunkKeyCount() {
		return maxChunkKeyCount;
	}

	/**
	 * A chunk breaks at the key frame that makes the count exceed this value.
	 */
	public void setMaxChunkKeyCount(int maxChunkKeyCount) {
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public int getPacketSortTime() {
		return packetSortTime;
	}

	/**
	 * Read on each packet; zero or less skips the sorter.
	 */
	public void setPacketSortTime(int packetSortTime) {
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS() {
		return chunkBreakOnPTS;
	}

	/**
	 * When true, video break decisions use presentation time (decode time plus composition
	 * offset).
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS) {
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

	public boolean isEnableDataEvents() {
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents) {
		this.enableDataEvents = enableDataEvents;
	}

	protected boolean isValidAudioCodec(int audioCodec) {
		// Validity is decided entirely by the chunk writer, so a stream's accepted codecs depend
		// on the writer in use.
		return chunkWriter.isValidAudioCodec(audioCodec);
	}

	protected boolean isValidVideoCodec(int videoCodec) {
		return chunkWriter.isValidVideoCodec(videoCodec);
	}
}
