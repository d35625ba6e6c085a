/*
 * A reader fills one per seek: the constructor records the timecode asked for, setResults stores
 * the main position and timecode with the seek type and target, and the video position and
 * timecode are set separately.
 */
package com.lanteza.wms.stream;

/**
 * Where a media reader seek ended: the position to read from, its timecode and, for video,
 * the key frame position and timecode.
 */
public class PlaylistSeekResult
{
	private long searchTimecode = 0;
	private long resultTimecode = 0;
	/**
	 * Stays -1 unless setResultVideoTimecode is called, unlike resultTimecode, which starts at 0;
	 * a caller can read -1 as no video timecode recorded.
	 */
	private long resultVideoTimecode = -1;
	private IMediaReaderStreamPosition streamPos = null;
	/**
	 * Null until setVideoStreamPos is called; setResults never sets it.
	 */
	private IMediaReaderStreamPosition videoStreamPos = null;
	private int seekType = 0;
	private int seekTarget = 0;

	public PlaylistSeekResult(long searchTimecode)
	{
		this.searchTimecode = searchTimecode;
	}

	/**
	 * Leaves the video position and video timecode as they were; seekType and seekTarget can be
	 * set only here.
	 */
	public void setResults(IMediaReaderStreamPosition streamPos, long resultTimecode, int seekType, int seekTarget)
	{
		this.streamPos = streamPos;
		this.resultTimecode = resultTimecode;
		this.seekType = seekType;
		this.seekTarget = seekTarget;
	}

	public void setSearchTimecode(long searchTimecode)
	{
		this.searchTimecode = searchTimecode;
	}

	public long getResultTimecode()
	{
		return resultTimecode;
	}

	public void setResultTimecode(long resultTimecode)
	{
		this.resultTimecode = resultTimecode;
	}

	public long getResultVideoTimecode()
	{
		return resultVideoTimecode;
	}

	public void setResultVideoTimecode(long resultVideoTimecode)
	{
		this.resultVideoTimecode = resultVideoTimecode;
	}

	public IMediaReaderStreamPosition getStreamPos()
	{
		return streamPos;
	}

	public IMediaReaderStreamPosition getVideoStreamPos()
	{
		return videoStreamPos;
	}

	public void setVideoStreamPos(IMediaReaderStreamPosition videoStreamPos)
	{
		this.videoStreamPos = videoStreamPos;
	}

	public int getSeekType()
	{
		return seekType;
	}

	public int getSeekTarget()
	{
		return seekTarget;
	}
}
