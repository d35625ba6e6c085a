/*
 * Holds the WebVTT captions of one language in a map sorted by start time. Captions can be added
 * singly or in bulk, found by exact start or by time range, removed, and measured for duration.
 * Every method that touches the map is synchronized on the instance, and list results are fresh
 * copies that callers can iterate without holding the lock.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public class TimedTextLanguageRenditionWebVTT 
{
	
	@SuppressWarnings("unused")
	private static final Class<TimedTextLanguageRenditionWebVTT> thisClass = TimedTextLanguageRenditionWebVTT.class;

	protected String languageID = null;

	/**
	 * Keys are caption start times in milliseconds, kept in ascending order.
	 */
	private TreeMap<Long, TimedTextWebVTT> captionsByStartTime = new TreeMap<Long, TimedTextWebVTT>();

	public TimedTextLanguageRenditionWebVTT(String languageID)
	{
		this.languageID = languageID;
	}
	
	public String getLanguageID()
	{
		return languageID;
	}
	
	public synchronized int getNumberCaptions()
	{
		if(captionsByStartTime == null)
		{
			return 0;
		}
		else
		{
			return captionsByStartTime.size();
		}
	}

	public synchronized List<Long> getTimedTextKeys()
	{
		List<Long> foo = new ArrayList<Long>();
		Set<Long> keySet = captionsByStartTime.keySet();
		foo.addAll(keySet);
		return foo;
	}

	
	public synchronized void clearTimedText()
	{
		captionsByStartTime.clear();
	}

	
	public synchronized void addTimedText(TimedTextWebVTT caption)
	{
		if (caption != null)
		{
			// A caption with the same start time as an existing one replaces it.
			captionsByStartTime.put(caption.getStartTime(), caption);
		}
	}

	public synchronized List<TimedTextWebVTT> getTimedText(long startTimeMS, long endTimeMS)
	{
		// Both bounds are flagged inclusive, so for 1000–2000 captions starting at 1000 and at
		// 2000 are returned.
		TreeMap<Long, TimedTextWebVTT> subMap = TreeMapUtils.subMapCopy(captionsByStartTime, startTimeMS, true, endTimeMS, true);
		return new ArrayList<TimedTextWebVTT>(subMap.values());
	}

	public synchronized List<TimedTextWebVTT> getTimedText()
	{
		return new ArrayList<TimedTextWebVTT>(captionsByStartTime.values());
	}
	
	public synchronized TimedTextWebVTT getTimedText(long startTime)
	{
		if(captionsByStartTime == null || captionsByStartTime.isEmpty())
		{
			return null;
		}
		// Matches the exact start time only; a time inside a caption's span returns null.
		return captionsByStartTime.get(startTime);
	}
	
	public synchronized void removeTimedText(long startTime)
	{
		captionsByStartTime.remove(startTime);
	}
	
	public synchronized void addTimedText(Collection<TimedTextWebVTT> updatedCaptions)
	{
		if (updatedCaptions == null)
			return;

		for (TimedTextWebVTT updatedCaption : updatedCaptions)
		{
			// Each element goes through the single add, so null entries are skipped and a later
			// duplicate start time wins.
			addTimedText(updatedCaption);
		}
	}

	// end time of last caption
	public synchronized long getDuration()
	{
		long duration = 0;
		if(captionsByStartTime != null && !captionsByStartTime.isEmpty())
		{
			// Uses the caption with the latest start, not the latest end: with captions 1000–5000
			// and 2000–3000 the result is 3000.
			Long lastKey = captionsByStartTime.lastKey();
			TimedTextWebVTT lastTimedTextWebVTT = captionsByStartTime.get(lastKey);
			if(lastTimedTextWebVTT == null)
			{
				return duration;
			}
			duration = lastTimedTextWebVTT.getEndTime();
		}
		return duration;
	}
	
	@Override
	public String toString()
	{
		return String.format(JSON.subSequence("", -58+47), JSON.subSequence("", 27*27), languageID);
	}


}
