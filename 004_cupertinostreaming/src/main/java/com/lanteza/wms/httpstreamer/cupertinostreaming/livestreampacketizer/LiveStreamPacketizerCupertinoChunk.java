/*
 * Collects one segment of a live stream. Byte slices are appended with addBlock while the segment
 * is filled, and a running size is kept beside them under the list's lock, so getSize always
 * matches the blocks. Counters, timecodes, codec settings and encryption settings are set next to
 * the blocks. Readers get a copy of the list from getBlockList, so appends made while they iterate
 * do not disturb them, but the blocks in that copy are the same objects.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

/*
 * One media segment: the list of blocks that make its body, its timing, counts, codec and key information
 */
public class LiveStreamPacketizerCupertinoChunk
{
	private int chunkIndex = 0;
	/**
	 * -1 means there is no time-based index, and getChunkIndexForPlaylist then falls back to
	 * chunkIndex.
	 */
	private long chunkIndexByTime = -1;
	private int streamMode = LiveStreamPacketizerCupertino.STREAMMODE_TS;
	private long startTimecode = 0;
	private long duration = 0;
	private boolean cacheable = false;
	/**
	 * Starts true, and only setFillSuccessful changes it.
	 */
	private boolean fillSuccessful = true;
	private boolean newCodecInfo = false;

	private int encMethod = 0;
	private String encUrl = null;
	private byte[] encRepeaterBytes = null;
	private byte[] encIVBytes = null;
	private String encKeyFormat = null;
	private String encKeyFormatVersion = null;
	private String encPlayReadyHeader = null;

	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;

	/**
	 * Only the block list and size are guarded by the lock; these counters and timecodes are plain
	 * fields.
	 */
	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;
	private long dataSize = 0;
	/**
	 * -1 marks that no timecode has been seen yet, and newAudioTimecode and newVideoTimecode rely
	 * on this.
	 */
	private long firstAudioTimecode = -1;
	private long lastAudioTimecode = -1;
	private long firstVideoTimecode = -1;
	private long lastVideoTimecode = -1;

	/**
	 * The list is also the lock object for size; no code assigns a new list to this field, so the
	 * lock object never changes.
	 */
	private List<LiveStreamingCupertinoBlock> blockList = new ArrayList<LiveStreamingCupertinoBlock>();
	/**
	 * Holds the sum of len over the blocks, kept in step by addBlock and setBlockList.
	 */
	private int size = 0;

	public LiveStreamPacketizerCupertinoChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	public void addBlock(byte[] block, int offset, int len)
	{
		synchronized (blockList)
		{
			// The block records the array by reference, so the caller must not reuse those bytes
			// after handing them over.
			blockList.add(new LiveStreamingCupertinoBlock(block, offset, len));
			size += len;
		}
	}

	public List<LiveStreamingCupertinoBlock> getBlockList()
	{
		synchronized (blockList)
		{
			// Returns a shallow copy taken under the lock: the list is a snapshot, but its blocks
			// are shared with the chunk.
			return new ArrayList<LiveStreamingCupertinoBlock>(blockList);
		}
	}

	public void setBlockList(List<LiveStreamingCupertinoBlock> blocks)
	{
		synchronized (blockList)
		{
			// Replaces the blocks rather than appending to them: size is reset and rebuilt from
			// the new blocks, so two blocks of 188 and 376 bytes give a size of 564.
			blockList.clear();
			size = 0;
			for (LiveStreamingCupertinoBlock block : blocks)
			{
				blockList.add(block);
				size += block.getLen();
			}
		}
	}

	public int getBlockCount()
	{
		synchronized (blockList)
		{
			return blockList.size();
		}
	}

	// total bytes of the chunk body
	public int getSize()
	{
		synchronized (blockList)
		{
			return size;
		}
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}

	public long getChunkIndexByTime()
	{
		return chunkIndexByTime;
	}

	public void setChunkIndexByTime(long chunkIndexByTime)
	{
		this.chunkIndexByTime = chunkIndexByTime;
	}

	// the media sequence number the playlist shows for this chunk
	public long getChunkIndexForPlaylist()
	{
		// With chunkIndexByTime at -1 and chunkIndex 7 this gives 7; after
		// setChunkIndexByTime(1200) it gives 1200. A value of zero counts as set.
		return chunkIndexByTime >= 0 ? chunkIndexByTime : chunkIndex;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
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
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public boolean isCacheable()
	{
		return cacheable;
	}

	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}

	public boolean isFillSuccessful()
	{
		return fillSuccessful;
	}

	public void setFillSuccessful(boolean fillSuccessful)
	{
		this.fillSuccessful = fillSuccessful;
	}

	public boolean isNewCodecInfo()
	{
		return newCodecInfo;
	}

	public void setNewCodecInfo(boolean newCodecInfo)
	{
		this.newCodecInfo = newCodecInfo;
	}

	public int getEncMethod()
	{
		return encMethod;
	}

	public void setEncMethod(int encMethod)
	{
		this.encMethod = encMethod;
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

	public byte[] getEncIVBytes()
	{
		return encIVBytes;
	}

	public void setEncIVBytes(byte[] encIVBytes)
	{
		this.encIVBytes = encIVBytes;
	}

	public String getEncKeyFormat()
	{
		return encKeyFormat;
	}

	public void setEncKeyFormat(String encKeyFormat)
	{
		this.encKeyFormat = encKeyFormat;
	}

	public String getEncKeyFormatVersion()
	{
		return encKeyFormatVersion;
	}

	public void setEncKeyFormatVersion(String encKeyFormatVersion)
	{
		this.encKeyFormatVersion = encKeyFormatVersion;
	}

	public String getEncPlayReadyHeader()
	{
		return encPlayReadyHeader;
	}

	public void setEncPlayReadyHeader(String encPlayReadyHeader)
	{
		this.encPlayReadyHeader = encPlayReadyHeader;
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

	public int getAudioCount()
	{
		return audioCount;
	}

	/**
	 * This is the only counter with a setter; the video counts can only grow.
	 */
	public void setAudioCount(int audioCount)
	{
		this.audioCount = audioCount;
	}

	public void incAudioCount()
	{
		audioCount++;
	}

	public int getVideoCount()
	{
		return videoCount;
	}

	public void incVideoCount()
	{
		videoCount++;
	}

	public int getVideoKeyCount()
	{
		return videoKeyCount;
	}

	public void incVideoKeyCount()
	{
		videoKeyCount++;
	}

	// bytes of media data (before packetization) in the chunk
	public long getDataSize()
	{
		return dataSize;
	}

	public void incDataSize(long len)
	{
		dataSize += len;
	}

	public void newAudioTimecode(long timecode)
	{
		// Only a negative first value is replaced, so the first non-negative timecode sticks while
		// the last is overwritten on every call. Calls with 40, 63 and 86 leave first at 40 and
		// last at 86.
		if (firstAudioTimecode < 0)
			firstAudioTimecode = timecode;
		lastAudioTimecode = timecode;
	}

	public void newVideoTimecode(long timecode)
	{
		// Uses the same rule as the audio timecodes.
		if (firstVideoTimecode < 0)
			firstVideoTimecode = timecode;
		lastVideoTimecode = timecode;
	}
}
