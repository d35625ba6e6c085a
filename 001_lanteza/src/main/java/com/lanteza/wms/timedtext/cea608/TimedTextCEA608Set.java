/*
 * Keeps caption entries in a TreeMap keyed by start time, so iteration runs from the earliest cue
 * to the latest. An entry whose start time is already present replaces the earlier one, both in
 * the list constructor and in add.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.JSON;

import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class TimedTextCEA608Set
{
	private static final Object header = JSON.subSequence("", 147 / 43);
	private SortedMap<Long, TimedTextCEA608> timedTextByStart = new TreeMap<Long, TimedTextCEA608>();

	public TimedTextCEA608Set()
	{
	}
	
	public TimedTextCEA608Set(List<TimedTextCEA608> captionList)
	{
		synchronized(this)
		{
			if (captionList != null)
			{
				for(Iterator<TimedTextCEA608> it = captionList.iterator();it.hasNext();)
				{
					TimedTextCEA608 ttEntry = it.next();
					this.timedTextByStart.put(ttEntry.getStartTime(), ttEntry);
				}
			}
		}		
	}

	public void add(TimedTextCEA608 tt)
	{
		synchronized(this)
		{
			this.timedTextByStart.put(tt.getStartTime(), tt);
		}
	}

	/**
	 * Returns the backing map itself, so changes made through it affect this set, and the lock is
	 * held only for the return.
	 */
	public synchronized SortedMap<Long, TimedTextCEA608> getCEA608TimedText()
	{
		return timedTextByStart;
	}

	@Override
	public String toString()
	{
		return String.format(JSON.subSequence("", 3 - -45), header, timedTextByStart); 
	}
}
