/*
 * Holds one WebVTT segment: its index, start and duration, plus one caption data set per group
 * index, kept in a map guarded by its own lock.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.util.HashMap;
import java.util.Map;

/*
 * One WebVTT subtitle segment of a live stream: its timing and the captions of each language group
 */
public class LiveStreamPacketizerWebVTTChunk
{
	private int chunkIndex = 0;
	private long startTimecode = 0;
	private long duration = 0;
	private Map<String, TimedTextWebVTTDataSet> renditions = new HashMap<String, TimedTextWebVTTDataSet>();

	public LiveStreamPacketizerWebVTTChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}

	public long getChunkIndexForPlaylist()
	{
		return chunkIndex;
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

	public void addRendition(String groupIndex, TimedTextWebVTTDataSet dataSet)
	{
		// A second data set for the same group index replaces the first one, and getRendition
		// returns null for a group that was never added.
		synchronized (renditions)
		{
			renditions.put(groupIndex, dataSet);
		}
	}

	public TimedTextWebVTTDataSet getRendition(String groupIndex)
	{
		synchronized (renditions)
		{
			return renditions.get(groupIndex);
		}
	}
}
