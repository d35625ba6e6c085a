/*
 * Carries the limits a reader checks while writing, and testVideoFrame turns a frame type into one
 * bit of the video filter.
 */
package com.lanteza.wms.stream.file;

/**
 * What a media reader may write in one pass: the timecode to stop at (0: no limit),
 * which video frames (bit 1 key, bit 2 inter, bit 4 disposable) and whether audio.
 */
public class PlaylistWriteControl
{
	/**
	 * 7 is bits 1, 2 and 4 together, so every frame type passes.
	 */
	public static final int VIDEOFILTER_ALL = 7;

	private long maxTC = 0;
	private int videoFilter = VIDEOFILTER_ALL;
	private boolean audioFilter = false;
	private boolean skipAudio = false;
	private boolean writeGeneratedKeyFrameSendSeekFrame = false;
	private int chunkSize = 128;

	/**
	 * Restores the defaults except chunkSize, which keeps whatever was last set.
	 */
	public void reset()
	{
		maxTC = 0;
		videoFilter = VIDEOFILTER_ALL;
		audioFilter = false;
		skipAudio = false;
		writeGeneratedKeyFrameSendSeekFrame = false;
	}

	// frameType: 1 key frame, 2 inter frame, 3 disposable inter frame
	public boolean testVideoFrame(int frameType)
	{
		// Frame types outside 1 to 3 pass whatever the filter holds.
		if (frameType < 1 || frameType > 3)
			return true;
		// Type n tests bit 1 << (n - 1): with filter 5 (key and disposable), type 2 tests bit 2,
		// and 5 & 2 is 0, so inter frames are dropped.
		return (videoFilter & (1 << (frameType - 1))) != 0;
	}

	public long getMaxTC()
	{
		return maxTC;
	}

	public void setMaxTC(long maxTC)
	{
		this.maxTC = maxTC;
	}

	public int getVideoFilter()
	{
		return videoFilter;
	}

	public void setVideoFilter(int videoFilter)
	{
		this.videoFilter = videoFilter;
	}

	public boolean isAudioFilter()
	{
		return audioFilter;
	}

	public void setAudioFilter(boolean audioFilter)
	{
		this.audioFilter = audioFilter;
	}

	public boolean isSkipAudio()
	{
		return skipAudio;
	}

	public void setSkipAudio(boolean skipAudio)
	{
		this.skipAudio = skipAudio;
	}

	public boolean isWriteGeneratedKeyFrameSendSeekFrame()
	{
		return writeGeneratedKeyFrameSendSeekFrame;
	}

	public void setWriteGeneratedKeyFrameSendSeekFrame(boolean writeGeneratedKeyFrameSendSeekFrame)
	{
		this.writeGeneratedKeyFrameSendSeekFrame = writeGeneratedKeyFrameSendSeekFrame;
	}

	public int getChunkSize()
	{
		return chunkSize;
	}

	public void setChunkSize(int chunkSize)
	{
		this.chunkSize = chunkSize;
	}
}
