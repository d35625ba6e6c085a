/*
 * Turns MP4 samples into FLV-style AMFPacket objects for HTTP chunks. fillChunk walks one cursor
 * over the video, audio and data tracks together, and fillChunkTrack walks a single track. Both
 * emit each sample through addSamplePacket, and emit a sequence header through
 * addCodecConfigPacket whenever the sample description changes. Fills hold lock, and file reads
 * also lock videoFileStream. The extract methods fill codec info objects from a track's sample
 * table and codec config.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediareader.h264.H264Cursor;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

/**
 * MP4 reader for the HTTP streamers: reads the samples of one chunk (MediaReaderH264Chunk) as
 * FLV style packets. Each packet also carries a finer time (timecodeAlt): 90 kHz for fillChunk
 * (MPEG-TS style), 10 MHz for fillChunkAudio/fillChunkVideo (as Smooth Streaming counts).
 */
public abstract class MediaReaderH264HTTPBase extends MediaReaderH264
{
	private static final Class<MediaReaderH264HTTPBase> logClass = MediaReaderH264HTTPBase.class;

	protected boolean debugAACTimecodes = false;
	protected boolean debugMP3Timecodes = false;
	protected boolean optimizeFileReads = false;
	protected int optimizeFileReadsBufferSize = 65536;
	protected int nalUnitLen = 4;
	protected boolean isPlayReadyEncryptedAudio = false;
	protected boolean isPlayReadyEncryptedVideo = false;

	/**
	 * Fills the chunk: video samples sampleVideoStart up to (not with) sampleVideoStop (to the chunk's end
	 * time if sampleVideoStop is negative, no video if sampleVideoStart is negative), audio and data whose
	 * time lies in [timecodeStart, timecodeStart + timecodeDuration), in time order, after the codec configs.
	 */
	public void fillChunk(IHTTPStreamerSession httpSession, MediaReaderH264Chunk chunk)
	{
		synchronized (lock)
		{
			try
			{
				// With no file open, the chunk is reported as failed rather than returned empty.
				if (container == null)
				{
					chunk.successful = false;
					return;
				}
				QTAtommoov moov = container.getMoovAtom();
				// A negative sampleVideoStart means no video, even when includeVideo is set.
				boolean withVideo = chunk.includeVideo && chunk.sampleVideoStart >= 0;
				QTAtomtrak videoTrack = withVideo ? moov.getVideoTrack(trackIndexVideo) : null;
				QTAtomtrak audioTrack = chunk.includeAudio && !chunk.keyFrameOnly ? moov.getAudioTrack(trackIndexAudio) : null;
				QTAtomtrak dataTrack = chunk.includeData && !chunk.keyFrameOnly ? moov.getDataTrack(trackIndexData) : null;
				// Nothing to read is not a failure: successful stays true and packets stays empty.
				if (videoTrack == null && audioTrack == null && dataTrack == null)
					return;

				// moveNextSample steps through the chosen tracks' samples together, and
				// getCurrentType tells which track the current sample belongs to.
				H264Cursor chunkCursor = new H264Cursor(videoTrack, audioTrack, dataTrack, cursorType);
				long startTime = chunk.timecodeStart;
				long endTime = chunk.timecodeStart + chunk.timecodeDuration;
				if (videoTrack != null)
					chunkCursor.setVideoSample(chunk.sampleVideoStart);
				// Audio and data start at the sample found for timecodeStart, converted from
				// milliseconds to track time, with a negative lookup result clamped to sample 0;
				// video starts at its exact sample number.
				if (audioTrack != null)
					chunkCursor.setAudioSample(Math.max(0, chunkCursor.audioTimecodeToSample(chunkCursor.audioTimeMillisToTimecode(startTime))));
				if (dataTrack != null)
					chunkCursor.setDataSample(Math.max(0, chunkCursor.dataTimecodeToSample(chunkCursor.dataTimeMillisToTimecode(startTime))));

				// A track marked done stays done. The loop ends once all tracks are done or the
				// cursor runs out, so one track's first sample past the end closes that track even
				// while other tracks still have samples.
				boolean videoDone = videoTrack == null;
				boolean audioDone = audioTrack == null;
				boolean dataDone = dataTrack == null;
				// With -1 here, the first sample of each track emits a codec config unless
				// getSampleDesc itself returns -1; a later change of description emits one again.
				long videoSampleDesc = -1;
				long audioSampleDesc = -1;
				while (!chunkCursor.isAtEnd() && !(videoDone && audioDone && dataDone))
				{
					int type = chunkCursor.getCurrentType();
					long sample = chunkCursor.getSample();
					long timeMillis = chunkCursor.getTimeMillis();
					if (type == 9)
					{
						// With a stop sample the cut is by sample number, otherwise by time:
						// timecodeStart 10000 with duration 2000 stops video at the first sample
						// at or after 12000 ms. Video before timecodeStart is not skipped, since
						// its start is set by sample.
						if (chunk.sampleVideoStop >= 0 ? sample >= chunk.sampleVideoStop : timeMillis >= endTime)
							videoDone = true;
						else if (!videoDone && (!chunk.keyFrameOnly || chunkCursor.isKeyFrame()))
						{
							// Reached only for in-range video, and in keyFrameOnly mode only for
							// key frames; skipped samples still advance the cursor below.
							long sampleDesc = chunkCursor.getSampleDesc();
							if (sampleDesc != videoSampleDesc)
							{
								// The sequence header carries the time of the sample it precedes,
								// both in milliseconds and in 90 kHz units.
								addCodecConfigPacket(chunk, 9, getVideoCodecConfig(sampleDesc), timeMillis, to90kHz(chunkCursor.videoTimecodeToTimeSL(chunkCursor.videoSampleToTimecode(sample))), sampleDesc);
								videoSampleDesc = sampleDesc;
							}
							addSamplePacket(chunk, chunkCursor, type, sample, timeMillis, to90kHz(chunkCursor.videoTimecodeToTimeSL(chunkCursor.videoSampleToTimecode(sample))), sampleDesc);
						}
					}
					else if (type == 8)
					{
						// Audio before timecodeStart is passed over without output, and the end is
						// exclusive: a sample at exactly 12000 ms in a 10000 to 12000 chunk is
						// left for the next chunk.
						if (timeMillis >= endTime)
							audioDone = true;
						else if (!audioDone && timeMillis >= startTime)
						{
							long sampleDesc = chunkCursor.getSampleDesc();
							if (sampleDesc != audioSampleDesc)
							{
								addCodecConfigPacket(chunk, 8, getAudioCodecConfig(sampleDesc), timeMillis, to90kHz(chunkCursor.audioTimecodeToTimeSL(chunkCursor.audioSampleToTimecode(sample))), sampleDesc);
								audioSampleDesc = sampleDesc;
							}
							addSamplePacket(chunk, chunkCursor, type, sample, timeMillis, to90kHz(chunkCursor.audioTimecodeToTimeSL(chunkCursor.audioSampleToTimecode(sample))), sampleDesc);
						}
					}
					else
					{
						// Data gets no codec config, and its 90 kHz time comes straight from
						// milliseconds: 2000 ms becomes 180000.
						if (timeMillis >= endTime)
							dataDone = true;
						else if (!dataDone && timeMillis >= startTime)
							addSamplePacket(chunk, chunkCursor, type, sample, timeMillis, timeMillis * 90L, chunkCursor.getSampleDesc());
					}
					// Every sample visited advances the cursor, whether it was kept or not.
					chunkCursor.moveNextSample();
				}
			}
			catch (Exception e)
			{
				// Any exception ends the fill with successful false; packets already added stay in
				// the list.
				chunk.successful = false;
				WMSLoggerFactory.getLogger(logClass).error("MediaReaderH264HTTPBase.fillChunk: " + getContextStr(), e);
			}
		}
	}

	/**
	 * Fills the chunk with the audio samples startSample up to (not with) endSample, or, without an end
	 * sample, up to lastTimecode (10 MHz units; to the track's end if that is negative too).
	 */
	public void fillChunkAudio(IHTTPStreamerSession httpSession, MediaReaderH264Chunk chunk)
	{
		fillChunkTrack(chunk, 8);
	}

	/**
	 * As fillChunkAudio, for the video track.
	 */
	public void fillChunkVideo(IHTTPStreamerSession httpSession, MediaReaderH264Chunk chunk)
	{
		fillChunkTrack(chunk, 9);
	}

	/**
	 * Shared body of fillChunkAudio and fillChunkVideo: trackType 9 reads the video track and any
	 * other value the audio track. Unlike fillChunk, it has no start time, starts at startSample,
	 * and puts the 10 MHz time itself into timecodeAlt.
	 */
	private final void fillChunkTrack(MediaReaderH264Chunk chunk, int trackType)
	{
		synchronized (lock)
		{
			try
			{
				// A start sample is required here; a negative one is reported as failure, unlike
				// fillChunk's negative video start.
				if (container == null || chunk.startSample < 0)
				{
					chunk.successful = false;
					return;
				}
				QTAtommoov moov = container.getMoovAtom();
				QTAtomtrak track = trackType == 9 ? moov.getVideoTrack(trackIndexVideo) : moov.getAudioTrack(trackIndexAudio);
				if (track == null)
				{
					chunk.successful = false;
					return;
				}
				// The cursor is given only the one track, in its video or audio slot.
				H264Cursor chunkCursor = trackType == 9 ? new H264Cursor(track, null, null, cursorType) : new H264Cursor(null, track, null, cursorType);
				if (trackType == 9)
					chunkCursor.setVideoSample(chunk.startSample);
				else
					chunkCursor.setAudioSample(chunk.startSample);

				long currentSampleDesc = -1;
				while (!chunkCursor.isAtEnd())
				{
					long sample = chunkCursor.getSample();
					long timeSL = trackType == 9 ? chunkCursor.videoTimecodeToTimeSL(chunkCursor.videoSampleToTimecode(sample)) : chunkCursor.audioTimecodeToTimeSL(chunkCursor.audioSampleToTimecode(sample));
					// endSample takes precedence when set, otherwise lastTimecode applies, in the
					// same 10 MHz units as timeSL; with neither, the track is read to its end.
					// Example: lastTimecode 20000000 stops before the first sample at or after 2
					// s.
					if (chunk.endSample >= 0 ? sample >= chunk.endSample : (chunk.lastTimecode >= 0 && timeSL >= chunk.lastTimecode))
						break;
					long timeMillis = chunkCursor.getTimeMillis();
					long sampleDesc = chunkCursor.getSampleDesc();
					// A new sample description in mid-track emits a fresh codec config before its
					// first sample.
					if (sampleDesc != currentSampleDesc)
					{
						addCodecConfigPacket(chunk, trackType, trackType == 9 ? getVideoCodecConfig(sampleDesc) : getAudioCodecConfig(sampleDesc), timeMillis, timeSL, sampleDesc);
						currentSampleDesc = sampleDesc;
					}
					// keyFrameOnly filters video only; every audio sample is kept.
					if (!chunk.keyFrameOnly || trackType != 9 || chunkCursor.isKeyFrame())
						addSamplePacket(chunk, chunkCursor, trackType, sample, timeMillis, timeSL, sampleDesc);
					chunkCursor.moveNextSample();
				}
			}
			catch (Exception e)
			{
				chunk.successful = false;
				WMSLoggerFactory.getLogger(logClass).error("MediaReaderH264HTTPBase.fillChunkTrack: " + getContextStr(), e);
			}
		}
	}

	/**
	 * Converts 10 MHz units to 90 kHz by 90000 / 10000000 = 9 / 1000, so 10000000 (1 s) gives
	 * 90000; multiplying first keeps integer division from discarding precision early.
	 */
	private static long to90kHz(long timeSL)
	{
		return timeSL * 9L / 1000L;
	}

	/**
	 * Reads the cursor's current sample and adds it with its FLV header: frame type and codec, AVC packet
	 * type and composition time for video; the audio type byte (and raw packet type for AAC) for audio.
	 */
	private final void addSamplePacket(MediaReaderH264Chunk chunk, H264Cursor chunkCursor, int type, long sample, long timeMillis, long timecodeAlt, long sampleDesc) throws Exception
	{
		// File position and size of the cursor's current sample.
		long pos = chunkCursor.getFileLoc();
		int size = (int)chunkCursor.getSize();
		// Empty samples are skipped without marking failure.
		if (size <= 0)
			return;

		byte[] sampleData = new byte[size];
		int readSize = 0;
		// Seek and read must run as one step on the shared stream, or another caller could move
		// the position between them.
		synchronized (videoFileStream)
		{
			videoFileStream.seek(pos);
			readSize = videoFileStream.read(sampleData, 0, size);
		}
		// A short read drops this sample and marks the chunk failed, but the fill goes on with
		// later samples.
		if (readSize != size)
		{
			chunk.successful = false;
			return;
		}

		int headerSize = 0;
		// Header bytes before the sample: 5 for codecs 7 and 12 (frame byte, packet type, 3-byte
		// composition time), 1 for other video, audioExtraSize for audio, none for data.
		if (type == 9)
			headerSize = (videoCodec == 7 || videoCodec == 12) ? 5 : 1;
		else if (type == 8)
			headerSize = audioExtraSize;

		AMFPacket packet = new AMFPacket(type, 0, size + headerSize);
		byte[] packetData = packet.getData();
		if (type == 9)
		{
			// getFirstByte supplies this sample's frame type and codec byte.
			packetData[0] = getFirstByte(chunkCursor);
			if (headerSize == 5)
			{
				int cttsMillis = chunkCursor.getCTTSMillis();
				// Packet type 1 marks a coded frame, where addCodecConfigPacket writes 0. The
				// composition offset follows as 24-bit big-endian: 40 ms gives 0, 0, 40 and -40
				// gives 0xff, 0xff, 0xd8.
				packetData[1] = 1;
				packetData[2] = (byte)((cttsMillis >> 16) & 0xff);
				packetData[3] = (byte)((cttsMillis >> 8) & 0xff);
				packetData[4] = (byte)(cttsMillis & 0xff);
			}
		}
		else if (type == 8)
		{
			packetData[0] = (byte)audioType;
			// With more than one header byte, the second is the raw packet type, 1.
			if (headerSize > 1)
				packetData[1] = 1;
		}
		// Copies the sample bytes into the packet after the header bytes.
		packet.addDataEx(sampleData, 0, headerSize, size);
		// Both packet timecodes get the sample's millisecond time; the finer time travels
		// separately as timecodeAlt.
		packet.setTimecodes(timeMillis, timeMillis);
		// The key frame flag can be true only for video.
		chunk.packets.add(new MediaReaderH264Packet(packet, timecodeAlt, sample, sampleDesc, type == 9 && chunkCursor.isKeyFrame()));
	}

	/**
	 * Adds the codec config (AVC/HEVC decoder configuration, AAC audio specific config) as an FLV sequence header packet.
	 */
	private final void addCodecConfigPacket(MediaReaderH264Chunk chunk, int type, byte[] codecConfig, long timeMillis, long timecodeAlt, long sampleDesc)
	{
		// Nothing is sent when the description has no config.
		if (codecConfig == null || codecConfig.length == 0)
			return;
		// Only codecs 7 and 12 get a sequence header; other video codecs get none.
		if (type == 9 && videoCodec != 7 && videoCodec != 12)
			return;
		// Audio needs room for the packet type byte, which an audioExtraSize below 2 does not
		// give.
		if (type == 8 && audioExtraSize < 2)
			return;

		int headerSize = type == 9 ? 5 : 2;
		AMFPacket packet = new AMFPacket(type, 0, codecConfig.length + headerSize);
		byte[] packetData = packet.getData();
		// For video, the upper nibble 1 marks a key frame in the FLV tag layout, combined with the
		// codec id, so codec 7 gives 0x17; audio reuses the type byte of its sample packets.
		packetData[0] = type == 9 ? (byte)(0x10 | videoCodec) : (byte)audioType;
		// 0 is the sequence header packet type for both video and audio.
		packetData[1] = 0;
		packet.addDataEx(codecConfig, 0, headerSize, codecConfig.length);
		packet.setTimecodes(timeMillis, timeMillis);
		// Sample -1 tells a config packet apart from a media sample; video configs are flagged as
		// key frames.
		chunk.packets.add(new MediaReaderH264Packet(packet, timecodeAlt, -1, sampleDesc, type == 9));
	}

	/**
	 * Codec id, codec config, sample rate, channels and (AAC) object type and frame size of an audio track.
	 */
	public void extractCodecInfoAudio(QTAtomtrak track, MediaCodecInfoAudio codecInfo)
	{
		if (track == null || codecInfo == null)
			return;
		// The codec id comes from the reader's audioCodec, not from the track argument.
		codecInfo.setCodecId(audioCodec);
		QTAtomstbl stbl = track.getMdiaAtom().getMinfAtom().getStblAtom();
		// Channels come from the sample table only when positive; a decoded AAC config below
		// replaces them.
		if (stbl != null && stbl.getAudioChannels() > 0)
			codecInfo.setAudioChannels(stbl.getAudioChannels());
		// The media time scale is used as the sample frequency until a decoded AAC config replaces
		// it.
		codecInfo.setAudioSampleFrequency((int)track.getMdiaAtom().getTimescale());
		// Reads description 0, the track's first config.
		byte[] codecConfig = getAudioCodecConfig(0);
		if (codecConfig != null)
		{
			codecInfo.setCodecConfig(codecConfig);
			// For codec 10 the config is decoded as AAC, and its object type, samples per frame,
			// channels and rate replace the values above; if decoding returns null they stay as
			// they are.
			if (audioCodec == 10)
			{
				AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
				if (aacFrame != null)
				{
					codecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
					codecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
					codecInfo.setAudioChannels(aacFrame.getChannels());
					codecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
				}
			}
		}
	}

	/**
	 * Codec id, codec config, frame size, profile and level (from the AVC decoder configuration) and frame rate of a video track.
	 */
	public void extractCodecInfoVideo(QTAtomtrak track, MediaCodecInfoVideo codecInfo)
	{
		if (track == null || codecInfo == null)
			return;
		codecInfo.setCodecId(videoCodec);
		QTAtomstbl stbl = track.getMdiaAtom().getMinfAtom().getStblAtom();
		if (stbl != null)
		{
			codecInfo.setVideoWidth(stbl.getFrameWidth());
			codecInfo.setVideoHeight(stbl.getFrameHeight());
			// The display size is set to the coded frame size, as no separate display size is read
			// here.
			codecInfo.setDisplayWidth(stbl.getFrameWidth());
			codecInfo.setDisplayHeight(stbl.getFrameHeight());
			// Frame rate is the media time scale divided by get(0, 1) of the time-to-sample table,
			// e.g. 90000 / 3000 = 30; it is skipped when that value is 0 or the table is missing,
			// so no division by zero occurs.
			if (stbl.getTimeToSample() != null && stbl.getTimeToSample().get(0, 1) > 0)
				codecInfo.setFrameRate((double)track.getMdiaAtom().getTimescale() / (double)stbl.getTimeToSample().get(0, 1));
		}
		byte[] codecConfig = getVideoCodecConfig(0);
		if (codecConfig != null)
		{
			codecInfo.setCodecConfig(codecConfig);
			// For codec 7, bytes 1 and 3 of the config are profile and level as laid out in the
			// AVC decoder configuration record; the length check keeps index 3 in range.
			if (videoCodec == 7 && codecConfig.length > 3)
			{
				codecInfo.setVideoProfile(codecConfig[1] & 0xff);
				codecInfo.setVideoLevel(codecConfig[3] & 0xff);
			}
		}
	}
}
