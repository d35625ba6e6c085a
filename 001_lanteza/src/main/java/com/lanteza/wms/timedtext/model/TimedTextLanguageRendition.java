/*
 * Collects one language's captions in a map ordered by start time. It answers lookups by exact
 * start, by an inclusive time range, or as full copies. Mutators and most readers are synchronized
 * on the rendition, so the returned lists are snapshots that later additions don't change. The
 * most recently added entry is also kept separately for getLastTimedText.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

/**
 * @see com.lanteza.wms.timedtext.model.TimedTextEntry
 *
 **/

public class TimedTextLanguageRendition
{
	@SuppressWarnings("unused")
	private static final Class<TimedTextLanguageRendition> CLASS = TimedTextLanguageRendition.class;

	protected String languageID = null;
	/**
	 * Holds one entry per start time, so adding another entry with the same start replaces the
	 * earlier one.
	 */
	private TreeMap<Long, TimedTextEntry> timedTextByStart = new TreeMap<Long, TimedTextEntry>();
	protected WMSProperties properties = new WMSProperties();
	/**
	 * Tracks the last entry passed in, not the one with the latest start. Only clearTimedText
	 * resets it, so it can still refer to an entry removed by removeTimedText.
	 */
	private TimedTextEntry lastTimedText = null;

	public TimedTextLanguageRendition(String languageID)
	{
		this.languageID = languageID;
	}

	public WMSProperties getProperties()
	{
		return this.properties;
	}

	/**
	 * Returns the language id of this TimedTextLanguageRendition.
	 */
	public String getLanguageID()
	{
		return this.languageID;
	}

	/**
	 * Sets the language id of this TimedTextLanguageRendition.
	 */
	public void setLanguageID(String languageID)
	{
		this.languageID = languageID;
	}

	public synchronized void clearTimedText()
	{
		this.timedTextByStart.clear();
		lastTimedText = null;
	}

	public synchronized void addTimedText(TimedTextEntry timedText)
	{
		if (timedText != null)
		{
			this.timedTextByStart.put(timedText.getStartTime(), timedText);
			lastTimedText = timedText;
		}
	}

	public synchronized TimedTextEntry removeTimedText(long timedTextStart)
	{
		// Returns null when no entry starts exactly at the given time.
		TimedTextEntry timedText = this.timedTextByStart.remove(timedTextStart);
		return timedText;
	}

	public synchronized void addTimedText(Collection<TimedTextEntry> timedTextCollection)
	{
		if (timedTextCollection == null)
			return;

		for (TimedTextEntry timedTextEntry : timedTextCollection)
		{
			addTimedText(timedTextEntry);
		}
	}

	public TimedTextEntry getLastTimedText()
	{
		return this.lastTimedText;
	}

	public synchronized int getNumberCaptions()
	{
		if (this.timedTextByStart == null)
			return 0;

		return this.timedTextByStart.size();
	}

	/**
	 * Returns an independent list of keys in ascending start order.
	 */
	public synchronized List<Long> getTimedTextKeys()
	{
		List<Long> retval = new ArrayList<Long>();
		retval.addAll(this.timedTextByStart.keySet());
		return retval;
	}

	/**
	 * Both bounds are inclusive, so an entry starting exactly at timeEnd is included. Any
	 * exception from the copy yields an empty list.
	 */
	public synchronized List<TimedTextEntry> getTimedText(long timeStart, long timeEnd)
	{
		try
		{
			TreeMap<Long, TimedTextEntry> subMap = TreeMapUtils.subMapCopy(this.timedTextByStart, timeStart, true,
					timeEnd, true);
			List<TimedTextEntry> retval = new ArrayList<TimedTextEntry>(subMap.values());
			return retval;
		}
		catch (Exception e)
		{
		}
		return new ArrayList<TimedTextEntry>();
	}

	public synchronized List<TimedTextEntry> getTimedText()
	{
		List<TimedTextEntry> retval = new ArrayList<TimedTextEntry>(this.timedTextByStart.values());
		return retval;
	}

	/**
	 * Returns only an exact start-time match, or null otherwise.
	 */
	public synchronized TimedTextEntry getTimedText(long startTime)
	{
		TimedTextEntry retval = null;

		if (this.timedTextByStart != null && !this.timedTextByStart.isEmpty())
			retval = this.timedTextByStart.get(startTime);

		return retval;
	}

	@Override
	public String toString()
	{
		return String.format(JSON.subSequence("", 49 * 21), Base64.regionMatches(15 - 23, ""), languageID,
				StringUtils.toStringList(this.properties));
	}
}
