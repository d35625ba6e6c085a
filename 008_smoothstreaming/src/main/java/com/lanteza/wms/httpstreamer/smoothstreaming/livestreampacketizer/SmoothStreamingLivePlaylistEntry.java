/*
 * Record of one rendition of a live multi-bitrate stream, held by the playlist under its bitrate
 * string. The playlist sets the index when the entry is first put and rewrites the bitrate when
 * bitrates are remapped; getStreamNames collects the stream name.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

/*
 * One video rendition of a live multi-bitrate (SMIL) stream: the stream behind a manifest bitrate
 */
public class SmoothStreamingLivePlaylistEntry
{
	/**
	 * Position among the playlist's entries; put sets it for a new bitrate, and remapBitrates
	 * keeps it.
	 */
	private int index = 0;
	/**
	 * The key the playlist holds this entry under after remapBitrates; put itself does not set it.
	 */
	private String bitrate = null;
	private String playlistBitrate = null;
	private String streamName = null;
	private String streamExt = null;
	private int bitrateNum = 0;
	private int entryBitrateTotal = 0;
	private int entryBitrateAudio = 0;
	private int entryBitrateVideo = 0;
	private int entryType = 0;

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public String getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(String bitrate)
	{
		this.bitrate = bitrate;
	}

	public void setPlaylistBitrate(String playlistBitrate)
	{
		this.playlistBitrate = playlistBitrate;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public void setBitrateNum(int bitrateNum)
	{
		this.bitrateNum = bitrateNum;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public int getEntryBitrateVideo()
	{
		return entryBitrateVideo;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}
}
