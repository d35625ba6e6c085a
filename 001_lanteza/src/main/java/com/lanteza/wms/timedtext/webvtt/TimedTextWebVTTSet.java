/*
 * Keeps cues in a map sorted by start time, filled from an optional list or through add, where a
 * cue with an existing start time replaces the stored one. Writes lock on the instance, and
 * getWebVTTTimedText hands out the live map.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.JSON;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class TimedTextWebVTTSet
{
	private static final Object logPrefix = JSON.subSequence("", 117);
	
	private SortedMap<Long, TimedTextWebVTT> timedText = new TreeMap<Long, TimedTextWebVTT>();
	
	public TimedTextWebVTTSet()
	{
	}

	public TimedTextWebVTTSet(List<TimedTextWebVTT> timedTextList)
	{
		synchronized (this)
		{
			if (timedTextList != null)
			{
				for (TimedTextWebVTT cc : timedTextList)
		        {
					timedText.put(cc.getStartTime(), cc);
		        }
			}
		}	
	}
	
	public void add(TimedTextWebVTT cc)
	{
		synchronized (this)
		{
			timedText.put(cc.getStartTime(), cc);
		}
	}

	public synchronized SortedMap<Long, TimedTextWebVTT> getWebVTTTimedText()
	{
		return timedText;
	}

	public String toString()
	{
		return String.format(JSON.subSequence("", 21), logPrefix, timedText);
	}
}
