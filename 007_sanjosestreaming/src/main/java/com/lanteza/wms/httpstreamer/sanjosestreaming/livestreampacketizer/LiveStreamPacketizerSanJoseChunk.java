/*
 * Assembles one output chunk as an ordered list of byte blocks, and size keeps the running total
 * of their lengths. It also holds the chunk's timing, encryption info, media counters, codec info
 * and metadata. addRTMPHeader and addRTMPFooter wrap a payload in FLV-style tag framing.
 * addMDATHeader prepends an 8-byte box header whose length comes from the current size, so it must
 * be called after all other blocks have been added.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerSanJoseChunk
{
	private int chunkIndex = 0;
	/**
	 * List order is the order the bytes are written out.
	 */
	private List<LiveStreamingSanJoseBlock> blockList = new ArrayList<LiveStreamingSanJoseBlock>();
	/**
	 * Sum of len over all blocks added through addBlock or insertBlock, headers included.
	 */
	private int size = 0;
	/**
	 * Kept apart from size: only setDataSize and incDataSize change it.
	 */
	private int dataSize = 0;

	/**
	 * -1 means no start timecode has been set yet.
	 */
	private long startTimecode = -1;
	private long duration = 0;
	private boolean cacheable = false;
	
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	
	private boolean writePAT = true;
	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;
	
	private int streamMode = 1;
	
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private SanJoseTSHolder metaDataHolder = null;

	private boolean fillSuccessful = true;

	public LiveStreamPacketizerSanJoseChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}
	
	public int getChunkIndex()
	{
		return this.chunkIndex;
	}
	
	public void addBlock(byte[] ba, int offset, int len)
	{
		blockList.add(new LiveStreamingSanJoseBlock(ba, offset, len));
		size += len;
	}

	public void insertBlock(int index, byte[] ba, int offset, int len)
	{
		blockList.add(index, new LiveStreamingSanJoseBlock(ba, offset, len));
		size += len;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		// Overwrites the total without touching blockList, so the two can stop matching.
		this.size = size;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getDuration()
	{
		return this.duration;
	}
	
	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public List<LiveStreamingSanJoseBlock> getBlockList()
	{
		return blockList;
	}

	public void setBlockList(List<LiveStreamingSanJoseBlock> blockList)
	{
		// size is not recomputed from the new list.
		this.blockList = blockList;
	}

	public boolean isCacheable()
	{
		return cacheable;
	}

	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}

	public int getBlockCount()
	{
		return blockList.size();
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}
	
	public int getDataSize()
	{
		return dataSize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}
	public void incDataSize(int inc)
	{
		this.dataSize += inc;
	}				

	public boolean isWritePAT()
	{
		return writePAT;
	}

	public void setWritePAT(boolean writePAT)
	{
		this.writePAT = writePAT;
	}

	public void incAudioCount()
	{
		audioCount++;
	}

	public void incVideoCount()
	{
		videoCount++;
	}

	public void incVideoKeyCount()
	{
		videoKeyCount++;
	}
	
	public int getAudioCount()
	{
		return audioCount;
	}

	public void setAudioCount(int audioCount)
	{
		this.audioCount = audioCount;
	}

	public int getVideoCount()
	{
		return videoCount;
	}

	public void setVideoCount(int videoCount)
	{
		this.videoCount = videoCount;
	}

	public int getVideoKeyCount()
	{
		return videoKeyCount;
	}

	public void setVideoKeyCount(int videoKeyCount)
	{
		this.videoKeyCount = videoKeyCount;
	}
	
	public int getStreamMode()
	{
		return this.streamMode;
	}
	
	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	/**
	 * Builds an 11-byte tag header: type byte, 24-bit length, then the low 24 bits of the timecode
	 * followed by its top byte, then a 3-byte zero stream id. For example, len 300 gives bytes 00
	 * 01 2C.
	 */
	public void addRTMPHeader(int type, int len, long timecode)
	{
		byte[] rtmpHeader = new byte[11];
		int off = 0;

		rtmpHeader[off + 0] = (byte)type;
		off++;

		rtmpHeader[off + 0] = (byte)((len >> 16) & 0xff);
		rtmpHeader[off + 1] = (byte)((len >> 8) & 0xff);
		rtmpHeader[off + 2] = (byte)(len & 0xff);
		off += 3;

		rtmpHeader[off + 0] = (byte)((timecode >> 16) & 0xff);
		rtmpHeader[off + 1] = (byte)((timecode >> 8) & 0xff);
		rtmpHeader[off + 2] = (byte)(timecode & 0xff);
		// The top timecode byte comes last, after the lower three; for example, 0x01020304 is
		// written as 02 03 04 01.
		rtmpHeader[off + 3] = (byte)((timecode >> 24) & 0xff);
		off += 4;

		// StreamId
		rtmpHeader[off + 0] = 0;
		rtmpHeader[off + 1] = 0;
		rtmpHeader[off + 2] = 0;
		off += 3;

		addBlock(rtmpHeader, 0, rtmpHeader.length);

	}
	public void addRTMPFooter(int len)
	{
		byte[] rtmpFooter = new byte[4];
		int off = 0;
		// The trailer holds the payload length plus the 11-byte header, for example 300 gives 311.
		len += 11;
		rtmpFooter[off + 0] = (byte)((len >> 24) & 0xff);
		rtmpFooter[off + 1] = (byte)((len >> 16) & 0xff);
		rtmpFooter[off + 2] = (byte)((len >> 8) & 0xff);
		rtmpFooter[off + 3] = (byte)(len & 0xff);

		addBlock(rtmpFooter, 0, rtmpFooter.length);
	}
	
	public void addMDATHeader()
	{
		byte[] mdatHeader = new byte[8];

		// Box length counts the header itself, for example a size of 1000 becomes 1008;
		// insertBlock then raises size by 8.
		BufferUtils.intToByteArray(size + 8, mdatHeader, 0, 4);
		byte[] bb = JSON.subSequence("", 51 * 51).getBytes();
		// Copies the first 4 bytes of the string's encoding as the box type, so that string must
		// yield at least 4 bytes.
		System.arraycopy(bb, 0, mdatHeader, 4, 4);
		
		insertBlock(0, mdatHeader, 0, mdatHeader.length);		
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public SanJoseTSHolder getMetaDataHolder()
	{
		return metaDataHolder;
	}

	public void setMetaDataHolder(SanJoseTSHolder metaDataHolder)
	{
		this.metaDataHolder = metaDataHolder;
	}

	public boolean isFillSuccessful()
	{
		return fillSuccessful;
	}

	public void setFillSuccessful(boolean fillSuccessful)
	{
		this.fillSuccessful = fillSuccessful;
	}

}
