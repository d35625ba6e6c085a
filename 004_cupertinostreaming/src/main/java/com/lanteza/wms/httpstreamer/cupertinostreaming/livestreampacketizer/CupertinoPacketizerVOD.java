/*
 * Drives the inherited packetizer over one VOD segment. fillChunk picks the output mode, installs
 * a sample encryptor for the length of the call only, and resets the counters. It then appends
 * blocks to the chunk in segment order, updating the chunk's audio, video and key frame counts and
 * its data size. Timestamps come from the packet holders, shifted by TSOFFSET when addTSOffset is
 * set. Video codec config packets only update the stored SPS/PPS, and audio packets are buffered
 * until a group is full.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.ArrayList;
import java.util.List;

/*
 * Builds a whole VOD segment from the packets a media reader read for it: segment header (PAT/PMT or the
 * packed audio timestamp tag), header ID3 frames, video access units, audio grouped audioGroupCount to a
 * PES, footer ID3 frames. Chunk encryption is left to the caller; a sample encryptor is applied here.
 */
public class CupertinoPacketizerVOD extends CupertinoPacketizerLive
{
	// 10 seconds at 90 kHz, the offset the WebVTT timestamp map of the index uses as well
	public static final long TSOFFSET = 900000L;

	/**
	 * The number of audio packets per PES or packed block; setAudioGroupCount keeps it at least 1.
	 */
	private int audioGroupCount = 3;
	/**
	 * When true, every segment starts its continuity counters at 0, whatever earlier segments this
	 * instance built.
	 */
	private boolean onChunkStartResetCounter = true;
	private boolean packetizeAllStreamsAsTS = false;
	private boolean addTSOffset = false;

	public CupertinoPacketizerVOD()
	{
	}

	public void init()
	{
		resetCounters();
	}

	/**
	 * Null or empty blocks are dropped without touching the counts. Type 8 counts audio, type 9
	 * counts video and key frames, and 18 (used for headers and ID3) counts neither. dataLen adds
	 * source bytes and is 0 for generated blocks.
	 */
	private void addBlock(LiveStreamPacketizerCupertinoChunk chunk, byte[] block, int type, boolean isKey, int dataLen)
	{
		if (block == null || block.length <= 0)
			return;
		switch (type)
		{
			case 8:
				chunk.incAudioCount();
				break;
			case 9:
				chunk.incVideoCount();
				if (isKey)
					chunk.incVideoKeyCount();
				break;
		}
		chunk.addBlock(block, 0, block.length);
		chunk.incDataSize(dataLen);
	}

	private byte[] audioGroupToBytes(int streamMode, List<CupertinoPacketHolder> group)
	{
		// The packed modes get raw ES bytes; any other mode is packetized as TS.
		switch (streamMode)
		{
			case LiveStreamPacketizerCupertino.STREAMMODE_AAC:
				return audioPacketsToAAC(group);
			case LiveStreamPacketizerCupertino.STREAMMODE_MP3:
				return audioPacketsToMP3(group);
			case LiveStreamPacketizerCupertino.STREAMMODE_AC3:
				return audioPacketsToAC3(group);
		}
		return audioPacketsToTS(group);
	}

	private byte[] dataToBytes(int streamMode, ID3Frames frames, long timecode90)
	{
		if (frames == null || frames.isEmpty())
			return null;
		if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_TS)
			return dataPacketsToTS(frames, timecode90);
		// All non-TS modes go through the same packed ID3 path.
		return dataPacketsToAAC(frames);
	}

	private int groupDataLen(List<CupertinoPacketHolder> group)
	{
		// Sums the sizes of the source packets. Holders enter a group only with a non-null packet,
		// so getPacket is safe to call here.
		int len = 0;
		for (CupertinoPacketHolder holder : group)
			len += holder.getPacket().getSize();
		return len;
	}

	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem item, CupertinoStreamingRendition rendition, LiveStreamPacketizerCupertinoChunk chunk, List<CupertinoPacketHolder> packets, int videoCodec, int audioCodec, ID3Frames id3FramesHeader, ID3Frames id3FramesFooter, ICupertinoEncryptor encryptor, boolean rolling)
	{
		int streamMode = chunk.getStreamMode();
		if (packetizeAllStreamsAsTS)
			streamMode = LiveStreamPacketizerCupertino.STREAMMODE_TS;
		// Only a sample encryptor is installed on the packetizer; any other encryptor leaves the
		// packets clear.
		boolean isEncrypted = encryptor != null && encryptor.isSampleEncryptor();
		setEncryptor(isEncrypted ? encryptor : null);

		long offset90 = addTSOffset ? TSOFFSET : 0L;
		// The chunk start is in milliseconds. A start of 12000 gives 1080000, or 1980000 with the
		// offset. When packets exist, the first packet's time replaces it.
		long startTimecode90 = chunk.getStartTimecode() * 90L + offset90;
		if (!packets.isEmpty())
			startTimecode90 = packets.get(0).getTimecode90() + offset90;

		if (onChunkStartResetCounter)
			resetCounters();

		// TS segments open with the PAT/PMT, which also fixes PCR placement; packed segments open
		// with the timestamp tag.
		if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_TS)
			addBlock(chunk, getTSHeader(videoCodec, null, audioCodec, null, isEncrypted), 18, false, 0);
		else
			addBlock(chunk, getAudioID3TagHeader(startTimecode90, audioCodec, null, isEncrypted), 18, false, 0);

		if (enableDataEvents)
			addBlock(chunk, dataToBytes(streamMode, id3FramesHeader, startTimecode90), 18, false, 0);

		List<CupertinoPacketHolder> audioGroup = new ArrayList<CupertinoPacketHolder>();
		long lastTimecode90 = startTimecode90;
		for (CupertinoPacketHolder raw : packets)
		{
			AMFPacket packet = raw.getPacket();
			if (packet == null || packet.getSize() < 1)
				continue;
			long timecode90 = raw.getTimecode90() + offset90;
			// Every packet moves this value, video included, so the footer ID3 is timed at the
			// last packet.
			lastTimecode90 = timecode90;
			int type = packet.getType();
			// A codec of -1 drops that media type from the segment entirely.
			if (type == 9 && videoCodec != -1)
			{
				boolean isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
				if (isCodecConfig)
				{
					videoCodecConfigIngest(packet);
					continue;
				}
				boolean isKey = FLVUtils.isVideoKeyFrame(packet);
				// Renditions marked key-frame-only drop every non-key frame.
				if (rendition.isKeyFrameOnly() && !isKey)
					continue;
				CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, 9, FLVUtils.getVideoCodec(packet), false, packet.getAbsTimecode(), timecode90);
				holder.setKey(isKey);
				addBlock(chunk, videoPacketToTS(holder), 9, isKey, packet.getSize());
			}
			else if (type == 8 && audioCodec != -1)
			{
				CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, 8, FLVUtils.getAudioCodec(packet), FLVUtils.isAudioCodecConfig(packet), packet.getAbsTimecode(), timecode90);
				audioGroup.add(holder);
				// Example: with a group count of 3 and 7 audio packets, the blocks hold 3 and 3,
				// and the loop's tail flush adds the last 1.
				if (audioGroup.size() >= audioGroupCount)
				{
					addBlock(chunk, audioGroupToBytes(streamMode, audioGroup), 8, false, groupDataLen(audioGroup));
					audioGroup = new ArrayList<CupertinoPacketHolder>();
				}
			}
		}
		if (!audioGroup.isEmpty())
			addBlock(chunk, audioGroupToBytes(streamMode, audioGroup), 8, false, groupDataLen(audioGroup));

		if (enableDataEvents)
			addBlock(chunk, dataToBytes(streamMode, id3FramesFooter, lastTimecode90), 18, false, 0);

		// Clears the shared encryptor so that later use of this instance is not encrypted.
		setEncryptor(null);
	}

	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount > 0 ? audioGroupCount : 1;
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	public void setPacketizeAllStreamsAsTS(boolean packetizeAllStreamsAsTS)
	{
		this.packetizeAllStreamsAsTS = packetizeAllStreamsAsTS;
	}

	public void setAddTSOffset(boolean addTSOffset)
	{
		this.addTSOffset = addTSOffset;
	}
}
