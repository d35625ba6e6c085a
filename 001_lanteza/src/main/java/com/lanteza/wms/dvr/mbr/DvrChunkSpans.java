/*
 * Groups the chunk spans of one identified store with the gaps found in it and an optional
 * bitrate, and merges spans and gaps into one time-ordered list. Spans keep insertion order, gaps
 * keep the TreeSet's order, and both collections are handed out live.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The spans of chunks of one store (one bitrate) and the gaps found between them.
 */
public class DvrChunkSpans
{
	public String identifier = null;
	/**
	 * Public and also returned by getGaps, so outside code may change it directly; its order comes
	 * from DvrSpanGap's comparison.
	 */
	public TreeSet<DvrSpanGap> gaps = new TreeSet<DvrSpanGap>();
	private List<DvrChunkSpan> spans = new ArrayList<DvrChunkSpan>();
	/**
	 * Stays null until setBitrate is called.
	 */
	private Long bitrate = null;

	public DvrChunkSpans(String identifier)
	{
		this.identifier = identifier;
	}

	public void addSpan(DvrChunkSpan span)
	{
		spans.add(span);
	}

	public void addGap(DvrSpanGap gap)
	{
		gaps.add(gap);
	}

	public DvrChunkSpan get(int index)
	{
		return spans.get(index);
	}

	public int size()
	{
		return spans.size();
	}

	public List<DvrChunkSpan> getSpans()
	{
		return spans;
	}

	public TreeSet<DvrSpanGap> getGaps()
	{
		return gaps;
	}

	public DvrChunkSpan getFirstSpan()
	{
		return spans.isEmpty() ? null : spans.get(0);
	}

	public DvrChunkSpan getLastSpan()
	{
		return spans.isEmpty() ? null : spans.get(spans.size() - 1);
	}

	public Long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(Long bitrate)
	{
		this.bitrate = bitrate;
	}

	/**
	 * Spans and gaps in one list, ordered by their start in the given time scale (a gap before a span starting with it).
	 */
	public List<Object> getSpansAndGaps(DvrTimeScale timeScale)
	{
		// The merge only walks forward, so spans must have been added in start order. Example with
		// spans starting at 0, 10 and 20 and one gap at 10: span 0, gap, span 10, span 20.
		List<Object> result = new ArrayList<Object>(spans.size() + gaps.size());
		int i = 0;
		for (DvrSpanGap gap : gaps)
		{
			// gap.startTime is compared as it is, so the gaps must already be in the scale passed.
			while (i < spans.size() && spanStart(spans.get(i), timeScale) < gap.startTime)
				result.add(spans.get(i++));
			result.add(gap);
		}
		// Adds the spans after the last gap, or all of them when there are no gaps.
		while (i < spans.size())
			result.add(spans.get(i++));
		return result;
	}

	private static long spanStart(DvrChunkSpan span, DvrTimeScale timeScale)
	{
		if (timeScale == DvrTimeScale.UTC_TIME)
			return span.utcTimecode;
		if (timeScale == DvrTimeScale.DVR_TIME)
			return span.dvrTime;
		// Any other scale, PACKET_TIME included, uses the packet timecode.
		return span.packetTimecode;
	}
}
