/*
 * Keeps an in-memory DVR manifest for one channel, holding each entry twice: by integer index in
 * indexMap and by start timecode in timeIndexMap. storeEntry and removeEntry keep the two maps in
 * step. "Recorded" queries read everything held. "Live" queries start at the purge point
 * (purgeIndex and purgeTime, both set by purge), and when supportsPlaylistShorter is set they hide
 * the newest shortenCount entries. Most methods lock on this object, copy out of the maps and
 * return those copies; on an exception they log it and return an empty, partial or default result.
 * serialize and deserialize write and read the settings, the purge point and the entries in one
 * fixed binary layout.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class DvrChannelManifest implements IDvrChannelManifest
{
	private static final Class<DvrChannelManifest> loggerClass = DvrChannelManifest.class;
	protected static final boolean debugManifest = false;

	/**
	 * Number of entries kept below the purge point. For example, with purgeIndex 50 and windowSize
	 * 10, purge removes nothing above index 40.
	 */
	private int windowSize = 10;
	/**
	 * Number of newest entries that the live views hide when supportsPlaylistShorter is true.
	 */
	private int shortenCount = 2;
	/**
	 * Stop timecode of the entry stored most recently, set by storeEntry; setDvrTime can also
	 * overwrite it.
	 */
	protected long dvrTime = 0;
	protected int type;
	protected boolean supportsPlaylistShorter = false;
	/**
	 * dvrStart of the entry at purgeIndex. Time-based live views begin at this timecode.
	 */
	private long purgeTime = 0;
	/**
	 * Lowest index of the live window, set by purge. getFirstIndex uses the larger of this value
	 * and the lowest stored key.
	 */
	private int purgeIndex = 0;
	protected String contextStr = "";

	/**
	 * Keyed by start timecode. Two entries with the same start timecode leave only the later one
	 * here, while indexMap keeps both.
	 */
	private final TreeMap<Long, DvrManifestEntry> timeIndexMap = new TreeMap<Long, DvrManifestEntry>();
	/**
	 * Keyed by entry index. Index ranges, purge and the first and last lookups all use this map.
	 */
	protected final TreeMap<Integer, DvrManifestEntry> indexMap = new TreeMap<Integer, DvrManifestEntry>();

	public DvrChannelManifest(int type, boolean supportsPlaylistShorter, int windowSize, int shortenCount)
	{
		this.type = type;
		this.windowSize = windowSize;
		this.shortenCount = shortenCount;
		this.supportsPlaylistShorter = supportsPlaylistShorter;
		
		if (!this.supportsPlaylistShorter)
			shortenCount = 0;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}

	/**
	 * The index is narrowed to int. An entry whose index or start timecode is already present
	 * replaces the older entry under that key.
	 */
	public void addToManifest(DvrManifestEntry manifestEntry)
	{
		long startTimecode = manifestEntry.getStartTimecode();

		storeEntry((int) manifestEntry.getIndex(), (Long) startTimecode, manifestEntry);
	}

	private final void storeEntry(Integer index, Long timecode, DvrManifestEntry manifestEntry)
	{
		// Both maps and dvrTime change under one lock, so a reader holding the lock never sees one
		// map updated without the other.
		synchronized (this)
		{
			indexMap.put(index, manifestEntry);
			timeIndexMap.put(timecode, manifestEntry);
			// dvrTime follows the entry stored last, not the largest stop time, so an entry added
			// out of order moves it backwards.
			dvrTime = manifestEntry.getStopTimecode();
		}
	}

	/**
	 * Moves the purge point to the first stored index strictly above purgeStartIndex, then removes
	 * entries from the lowest index up to min(purgeIndex - windowSize, purgeStartIndex),
	 * inclusive. Example: keys 0..60, purgeStartIndex 45, windowSize 10 give purgeIndex 46 and
	 * endIndex min(36, 45) = 36, so entries 0..36 are removed and returned. On an empty map
	 * firstKey throws; the exception is caught and logged and an empty list is returned.
	 */
	synchronized public List<DvrManifestEntry> purge(int purgeStartIndex)
	{
		List<DvrManifestEntry> entriesToRemove = new ArrayList<DvrManifestEntry>();
		DvrManifestEntryRange range = new DvrManifestEntryRange(type);

		try
		{

			int firstIndex = indexMap.firstKey();
			// The +1 makes the purge point strictly later than purgeStartIndex. A null result
			// means no later entry exists, and the purge point is then left as it was.
			Integer ceilingPurgeKey = TreeMapUtils.ceilingKey(indexMap, purgeStartIndex + 1);
			if (ceilingPurgeKey == null)
			{
				return entriesToRemove;
			}
			purgeIndex = ceilingPurgeKey;
			DvrManifestEntry ceilingPurgeEntry = indexMap.get(purgeIndex);
			if (ceilingPurgeEntry == null)
				return entriesToRemove;
			// purgeTime is set before the range check, so the live views move forward even when no
			// entry is removed.
			this.purgeTime = ceilingPurgeEntry.dvrStart;

			int endIndex = Math.min(purgeIndex - windowSize, purgeStartIndex);

			// Nothing is removed when the cap falls below the lowest stored index or below zero,
			// for example on a short manifest where purgeIndex - windowSize is negative.
			if (endIndex < firstIndex || endIndex < 0)
				return entriesToRemove;

			range = new DvrManifestEntryRange(type, firstIndex, endIndex);
			entriesToRemove = remove(range);
		}
		catch (Exception e)
		{
			// Logs the context string, the type and the requested start index. The caller still
			// gets the list built so far.
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches(115 - 54, ""), Base64.regionMatches(1305 / 239, ""), contextStr, type, purgeStartIndex, e.getMessage()), e);
		}

		return entriesToRemove;
	}

	/**
	 * Removes every entry whose index lies in the range's start..end, both ends inclusive, and
	 * returns the removed entries in index order. A null or empty range removes nothing.
	 */
	public List<DvrManifestEntry> remove(DvrManifestEntryRange range)
	{
		List<DvrManifestEntry> entryList = new ArrayList<DvrManifestEntry>();
		try
		{
			if (range == null || range.isEmpty())
				return entryList;
			synchronized (this)
			{
				// getRecordedIndexSubMap returns a copy, so removing entries from the maps inside
				// the loop does not disturb this iteration.
				SortedMap<Integer, DvrManifestEntry> entries = getRecordedIndexSubMap(range.getStartIndex(), range.getEndIndex());
				for (DvrManifestEntry entry : entries.values())
				{
					entryList.add(entry);
					removeEntry(entry);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.subSequence("", -36 - 40), Base64.regionMatches(296 / 52, ""), contextStr, e.getMessage()), e);
		}
		return entryList;
	}

	/**
	 * Deletes by the entry's own index and its start timecode. If a newer entry has since replaced
	 * one of those keys, the newer entry is the one removed from that map.
	 */
	private final void removeEntry(DvrManifestEntry manifestEntry)
	{
		try
		{
			if (manifestEntry == null)
				return;
			synchronized (this)
			{
				int key = (int) manifestEntry.getIndex();

				long timeKey = manifestEntry.getStartTimecode();
				indexMap.remove(key);
				timeIndexMap.remove(timeKey);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.subSequence("", 92 + 3), Base64.regionMatches(9 * 41, ""), contextStr, manifestEntry, e.getMessage()), e);
		}

	}

	@Override
	public boolean isEmpty()
	{
		// Checks only the time map, which can hold fewer entries than indexMap when start
		// timecodes repeat.
		return timeIndexMap.isEmpty();
	}

	public long getDvrTime()
	{
		return this.dvrTime;
	}

	@Override
	public int getType()
	{
		return this.type;
	}

	public void setDvrTime(long dvrTime)
	{
		this.dvrTime = dvrTime;
	}

	@Override
	public int getLastRecordedIndex()
	{
		// An empty manifest reports 0, the same value as a manifest whose last index really is 0.
		if (indexMap.isEmpty())
			return 0;
		return indexMap.lastKey();
	}

	/*
	 * GETTERS UNDERLYING FUNCTIONS
	 */

	@Override
	public List<DvrManifestEntry> getRecordedEntries()
	{
		List<DvrManifestEntry> entryList = new ArrayList<DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				// Copy of all held entries with index 0 or higher, in index order.
				SortedMap<Integer, DvrManifestEntry> entryMap = getRecordedIndexMap();
				entryList.addAll(entryMap.values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.subSequence("", 111 + 117), Base64.regionMatches(774 / 124, ""), contextStr, type, e.getMessage()), e);
			}
		}
		return entryList;
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntriesInRange(int startIndex, int endIndex)
	{
		List<DvrManifestEntry> entryList = new ArrayList<DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				// Both ends of the index range are inclusive.
				SortedMap<Integer, DvrManifestEntry> entryMap = getRecordedIndexSubMap(startIndex, endIndex);
				entryList.addAll(entryMap.values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches(61 * 7, ""), JSON.subSequence("", 124 + 107), contextStr, type, startIndex, endIndex, e.getMessage()), e);
			}
		}
		return entryList;

	}

	@Override
	public Map<Integer, DvrManifestEntry> getIndexMap()
	{
		// Read-only view backed by the map itself, not a copy. Reads through it do not take this
		// object's lock.
		return Collections.unmodifiableMap(indexMap);
	}

	@Override
	public DvrManifestEntry getRecordedEntryByTimeKey(long startTimecode)
	{
		DvrManifestEntry entry = null;
		synchronized (this)
		{
			entry = timeIndexMap.get(startTimecode);
		}
		return entry;
	}

	/**
	 * Returns the entry starting exactly at timeCode; otherwise the one with the greatest start
	 * timecode below it. Example: starts 0, 2000 and 4000 with timeCode 3000 give the entry at
	 * 2000. When nothing starts at or before timeCode, lastKey throws, the exception is swallowed
	 * and null is returned.
	 */
	private final DvrManifestEntry getEntryAtOrBeforeTime(long timeCode)
	{
		DvrManifestEntry entry = null;
		synchronized (this)
		{
			try
			{
				entry = timeIndexMap.get(timeCode);
				if (entry == null)
				{
					SortedMap<Long, DvrManifestEntry> entrys = timeIndexMap.headMap(timeCode);
					long key = entrys.lastKey();
					entry = timeIndexMap.get(key);
				}
			}
			catch (Exception e)
			{}
		}
		return entry;
	}

	@Override
	public DvrManifestEntry getRecordedEntryByIndex(int index)
	{
		DvrManifestEntry entry = null;
		synchronized (this)
		{
			try
			{
				entry = indexMap.get(index);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches(40 - 6, ""), Base64.regionMatches(20 + 41, ""), contextStr, type, index, e.getMessage()), e);
			}
		}
		return entry;
	}

	/**
	 * The exclusive flag is passed on as getEntriesBeforeTime's inclusive argument, so true also
	 * admits an entry starting exactly at timecode. The result is the latest entry starting before
	 * the time, or null.
	 */
	@Override
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long timecode, boolean exclusive)
	{
		DvrManifestEntry entry = null;
		synchronized (this)
		{
			try
			{
				SortedMap<Long, DvrManifestEntry> inRangeEntries = getEntriesBeforeTime(timecode, exclusive);
				if (!inRangeEntries.isEmpty())
					entry = inRangeEntries.get(inRangeEntries.lastKey());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches(-66 - 16, ""), Base64.regionMatches(13 * 37, ""), contextStr, type, timecode, e.getMessage()), e);
			}
		}
		return entry;
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntries(long startTimecode)
	{
		List<DvrManifestEntry> entryList = new ArrayList<DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				// Every held entry whose start timecode is at or after startTimecode, in time
				// order.
				SortedMap<Long, DvrManifestEntry> entryMap = getRecordedTimeMapTail(startTimecode, true);
				entryList.addAll(entryMap.values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.subSequence("", 11 * 29), JSON.subSequence("", 520 / 106),
					contextStr, type, startTimecode, e.getMessage()), e);
			}
		}

		return entryList;
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntries(long startTimecode, long stopTimecode)
	{
		List<DvrManifestEntry> entryList = new ArrayList<DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				// Entries whose start lies in the half-open span [startTimecode, stopTimecode).
				SortedMap<Long, DvrManifestEntry> entryMap = getRecordedTimeSubMap(startTimecode, true, stopTimecode, false);
				entryList.addAll(entryMap.values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.subSequence("", 822 / 126), Base64.regionMatches(613 / 200, ""), contextStr, type, startTimecode, e.getMessage()), e);
			}
		}

		return entryList;
	}

	/**
	 * Copies the half-open subMap [start, stop), then drops the start key or adds the stop key
	 * according to the two flags. When start is greater than stop the result is empty, which
	 * avoids the IllegalArgumentException that TreeMap.subMap throws for reversed bounds.
	 */
	protected SortedMap<Long, DvrManifestEntry> getRecordedTimeSubMap(long startTimecode, boolean inStartTimecode, long stopTimecode, boolean inStopTimecode)
	{
		SortedMap<Long, DvrManifestEntry> entryMap = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				if (startTimecode <= stopTimecode)
				{
					entryMap.putAll(timeIndexMap.subMap(startTimecode, stopTimecode));
					if (!inStartTimecode && entryMap.containsKey(startTimecode))
						entryMap.remove(startTimecode);
					if (inStopTimecode)
					{
						DvrManifestEntry stopEntry = timeIndexMap.get(stopTimecode);
						if (stopEntry != null)
							entryMap.put(stopTimecode, stopEntry);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.subSequence("", 213 / 34), Base64.regionMatches(43 * 49, ""), contextStr, type, e.getMessage()), e);
			}
		}
		return entryMap;
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(long startTimecode, int rangeSize)
	{
		List<DvrManifestEntry> entryList = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				List<DvrManifestEntry> entries = getRecordedEntries(startTimecode);
				int maxRange = Math.min(entries.size(), rangeSize);
				// The sub-list is a view of the fresh list built by getRecordedEntries, so it
				// shares nothing with the maps. A negative rangeSize makes subList throw; that
				// exception is logged and an empty list is returned.
				entryList = entries.subList(0, maxRange);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.subSequence("", 80 + 3), Base64.regionMatches(40 - -15, ""), contextStr, type, startTimecode, rangeSize, e.getMessage()), e);
			}
		}
		return entryList;
	}

	/**
	 * Measures from the start of the first live entry to the stop of the newest entry. The result
	 * is -1 when the manifest is empty, or when no entry exists at getFirstIndex.
	 */
	@Override
	public long getRecordedDuration()
	{
		long outputDuration = -1;
		synchronized (this)
		{
			try
			{
				DvrManifestEntry recordedStart = getFirstEntry();
				DvrManifestEntry recordedEnd = getLastRecordedEntry();
				if (recordedStart != null && recordedEnd != null)
					outputDuration = recordedEnd.getStopTimecode() - recordedStart.getStartTimecode();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches(19 - -53, ""), JSON.subSequence("", 774 / 184), contextStr, type, e.getMessage()), e);
			}
		}
		return outputDuration;
	}

	/**
	 * Like getRecordedDuration, but the end is the last live entry. The result is -1 when the
	 * index shortenCount below the last is missing.
	 */
	@Override
	public long getLiveDuration()
	{
		long outputDuration = -1;
		synchronized (this)
		{
			try
			{
				DvrManifestEntry playlistStartEntry = getFirstEntry();
				DvrManifestEntry playlistEndEntry = getLastLiveEntry();
				if (playlistStartEntry != null && playlistEndEntry != null)
					outputDuration = playlistEndEntry.getStopTimecode() - playlistStartEntry.getStartTimecode();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.subSequence("", 55 * 45), Base64.regionMatches(82 + 45, ""), contextStr, type, e.getMessage()), e);
			}
		}
		return outputDuration;
	}

	/**
	 * Returns the stored start timecode nearest to timecode; an exact tie goes to the later one.
	 * Example: starts 1000 and 3000 give 3000 for 2000 and 1000 for 1900. An empty map returns the
	 * input unchanged.
	 */
	@Override
	public long getClosestStartTime(long timecode)
	{
		long closestStartTime = timecode;
		synchronized (this)
		{
			try
			{
				if (timeIndexMap.isEmpty())
					return timecode;
				long ceilingTime = timeIndexMap.lastKey();
				try
				{
					// When nothing starts at or after timecode, firstKey throws and ceilingTime
					// keeps lastKey. The head lookup below falls back to firstKey in the same way.
					SortedMap<Long, DvrManifestEntry> tailMap = timeIndexMap.tailMap(timecode);
					ceilingTime = (Long) tailMap.firstKey();
				}
				catch (Exception e)
				{}

				long floorTime = timeIndexMap.firstKey();
				try
				{
					SortedMap<Long, DvrManifestEntry> headMap = timeIndexMap.headMap(timecode);
					floorTime = (Long) headMap.lastKey();
				}
				catch (Exception e)
				{}

				long ceilingDelta = Math.abs(timecode - ceilingTime);
				long floorDelta = Math.abs(timecode - floorTime);
				if (ceilingDelta == 0 || ceilingDelta <= floorDelta)
					closestStartTime = ceilingTime;
				else
					closestStartTime = floorTime;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.subSequence("", 5 * 53), JSON.subSequence("", 56 - -2), contextStr, type, timecode, e.getMessage()), e);
			}
		}
		return closestStartTime;
	}

	@Override
	public List<DvrManifestEntry> getLiveEntries()
	{
		List<DvrManifestEntry> entryList = new ArrayList<DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				// Entries from purgeIndex upward, minus the newest shortenCount entries.
				SortedMap<Integer, DvrManifestEntry> entryMap = getLiveIndexMap();
				entryList.addAll(entryMap.values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches(45 * 31, ""), Base64.regionMatches(758 / 183, ""), contextStr, type, e.getMessage()), e);
			}

		}
		return entryList;
	}

	@Override
	public List<DvrManifestEntry> getLiveTailEntries(int removeFromHead)
	{
		List<DvrManifestEntry> entryList = new ArrayList<DvrManifestEntry>();

		synchronized (this)
		{
			try
			{
				// removeFromHead is used as the starting index. Entries from that index upward are
				// returned, minus the newest shortenCount entries.
				SortedMap<Integer, DvrManifestEntry> entryMap = getLiveIndexTail(removeFromHead);
				entryList.addAll(entryMap.values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.subSequence("", 31 + 22), JSON.subSequence("", 31 * 57), contextStr, type, e.getMessage()), e);
			}
		}
		return entryList;

	}

	@Override
	public int getNumberLiveEntries(long startTimeCode)
	{
		int numberEntries = -1;
		synchronized (this)
		{
			// Counts the live entries starting at or after max(purgeTime, startTimeCode), after
			// the shortened entries are trimmed.
			SortedMap<Long, DvrManifestEntry> liveEntries = getLiveTimeMapTail(startTimeCode, true);
			numberEntries = liveEntries.size();
		}
		return numberEntries;
	}

	@Override
	public int getNumberLiveEntries(long startTimeCode, long endTime)
	{
		int numberEntries = -1;
		synchronized (this)
		{
			// Counts the live entries in [start, end), clipped to purgeTime from below and trimmed
			// of the shortened entries.
			SortedMap<Long, DvrManifestEntry> entryMap = getLiveTimeSubMap(startTimeCode, true, endTime, false);
			numberEntries = entryMap.size();
		}
		return numberEntries;
	}

	@Override
	public int getNumberRecordedEntries(long startTimeCode)
	{
		int numberEntries = -1;
		synchronized (this)
		{
			// Counts all held entries starting at or after startTimeCode. No purge clipping or
			// trimming is applied.
			SortedMap<Long, DvrManifestEntry> recordedEntries = getRecordedTimeMapTail(startTimeCode, true);
			numberEntries = recordedEntries.size();
		}
		return numberEntries;
	}

	@Override
	public int getNumberRecordedEntries(long startTimeCode, long endTime)
	{
		int numberEntries = -1;
		synchronized (this)
		{
			SortedMap<Long, DvrManifestEntry> entryMap = getRecordedTimeSubMap(startTimeCode, true, endTime, false);
			numberEntries = entryMap.size();
		}
		return numberEntries;
	}

	@Override
	public List<DvrManifestEntry> getLiveEntries(long startTimecode)
	{
		List<DvrManifestEntry> entryList = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				SortedMap<Long, DvrManifestEntry> entryMap = getLiveTimeMapTail(startTimecode, true);
				entryList.addAll(entryMap.values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches(-26 - -7, ""), JSON.subSequence("", 922 / 176), contextStr, type, startTimecode, e.getMessage()), e);
			}
		}
		return entryList;
	}

	@Override
	public List<DvrManifestEntry> getLiveEntriesWithLimit(long startTime, int maxNumberEntries)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				List<DvrManifestEntry> tailEntries = getLiveEntries(startTime);
				// Same capping as getRecordedEntriesWithLimit, applied to the live entries.
				entries = tailEntries.subList(0, Math.min(tailEntries.size(), maxNumberEntries));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.subSequence("", 21 * 55), JSON.subSequence("", 107 - 76), contextStr, type, startTime, maxNumberEntries, e.getMessage()), e);
			}
		}
		return entries;
	}

	@Override
	public int getFirstIndex()
	{
		// firstKey throws NoSuchElementException on an empty map, so callers check for emptiness
		// first, as getFirstEntry does.
		return Math.max(purgeIndex, indexMap.firstKey());
	}

	@Override
	public DvrManifestEntry getFirstEntry()
	{
		synchronized (this)
		{
			if (indexMap.isEmpty())
				return null;
			// Returns null when the purge point names an index that is not stored.
			return indexMap.get(getFirstIndex());
		}
	}

	@Override
	public DvrManifestEntry getLastLiveEntry()
	{
		synchronized (this)
		{
			if (indexMap.isEmpty())
				return null;
			// Index arithmetic only. Example: lastKey 60 and shortenCount 2 select entry 58, or
			// null if 58 is missing.
			int lastIndex = indexMap.lastKey();
			if (supportsPlaylistShorter)
				lastIndex -= shortenCount;
			return indexMap.get(lastIndex);
		}
	}

	@Override
	public DvrManifestEntry getLastRecordedEntry()
	{
		synchronized (this)
		{
			// Newest entry by index, or null when nothing is held.
			if (!indexMap.isEmpty())
				return indexMap.get(indexMap.lastKey());
		}
		return null;
	}

	/**
	 * Converts the live entries that finish before endTime into an index range, taking its ends
	 * from the earliest and latest of those entries by start time. An empty result gives an empty
	 * range.
	 */
	@Override
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long endTime)
	{
		SortedMap<Long, DvrManifestEntry> playlistMap = getTimeMapEndingBefore(endTime);

		if (playlistMap.isEmpty())
			return new DvrManifestEntryRange(type);

		int startIndex = playlistMap.get(playlistMap.firstKey()).index;
		int endIndex = playlistMap.get(playlistMap.lastKey()).index;

		return new DvrManifestEntryRange(type, startIndex, endIndex);
	}

	/**
	 * With inclusive set, one more entry is dropped from the end, and at least two entries must
	 * remain beforehand. Example: entries starting at 0, 2000 and 4000, each lasting 2000, with
	 * endTime 5000. The entry at 4000 stops at 6000, so it is already excluded. A false flag
	 * covers the entries at 0 and 2000; a true flag covers only the one at 0.
	 */
	@Override
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long endTime, boolean inclusive)
	{
		SortedMap<Long, DvrManifestEntry> playlistMap = getTimeMapEndingBefore(endTime);
		if (playlistMap.isEmpty() || (inclusive && playlistMap.size() < 2))
			return new DvrManifestEntryRange(type);
		if (inclusive)
			playlistMap.remove(playlistMap.lastKey());
		int startIndex = playlistMap.get(playlistMap.firstKey()).index;
		int endIndex = playlistMap.get(playlistMap.lastKey()).index;

		return new DvrManifestEntryRange(type, startIndex, endIndex);
	}

	/*
	 * GETTERS INTERNAL HELPERS
	 */

	private final SortedMap<Long, DvrManifestEntry> getEntriesBeforeTime(long endTime, boolean inclusive)
	{
		SortedMap<Long, DvrManifestEntry> entryMap = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				SortedMap<Long, DvrManifestEntry> headMap = timeIndexMap.headMap(endTime);
				entryMap.putAll(headMap);
				if (inclusive)
				{
					DvrManifestEntry entryAtTime = timeIndexMap.get(endTime);
					if (entryAtTime != null)
						entryMap.put(endTime, entryAtTime);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches(-64 - 5, ""), JSON.subSequence("", 33 * 51), contextStr, type, endTime, inclusive, e.getMessage()), e);
			}
		}
		return entryMap;
	}

	/**
	 * Copies the entries starting at or after startTime; a false isInclusive drops the entry at
	 * exactly startTime.
	 */
	protected SortedMap<Long, DvrManifestEntry> getRecordedTimeMapTail(long startTime, boolean isInclusive)
	{
		SortedMap<Long, DvrManifestEntry> entryMap = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				SortedMap<Long, DvrManifestEntry> tailMap = timeIndexMap.tailMap(startTime);
				entryMap.putAll(tailMap);
				if (!isInclusive && entryMap.containsKey(startTime))
					entryMap.remove(startTime);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches(90 + 70, ""), JSON.subSequence("", 3 * 13), contextStr, type, startTime, isInclusive, e.getMessage()), e);
			}
		}
		return entryMap;
	}

	/**
	 * Both ends are inclusive. subMap excludes toIndex, so the entry at toIndex is added
	 * separately. A reversed range gives an empty map.
	 */
	private final SortedMap<Integer, DvrManifestEntry> getRecordedIndexSubMap(int fromIndex, int toIndex)
	{
		SortedMap<Integer, DvrManifestEntry> entryMap = new TreeMap<Integer, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				if (fromIndex <= toIndex)
				{
					entryMap.putAll(indexMap.subMap(fromIndex, toIndex));
					DvrManifestEntry stopEntry = indexMap.get(toIndex);
					if (stopEntry != null)
						entryMap.put(toIndex, stopEntry);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches(1240 / 186, ""), JSON.subSequence("", 997 / 150), contextStr, type, fromIndex, toIndex, e.getMessage()), e);
			}
		}
		return entryMap;
	}

	protected SortedMap<Integer, DvrManifestEntry> getRecordedIndexMap()
	{
		SortedMap<Integer, DvrManifestEntry> entryMap = new TreeMap<Integer, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				// tailMap(0) leaves out any negative indices.
				SortedMap<Integer, DvrManifestEntry> tailMap = indexMap.tailMap(0);
				entryMap.putAll(tailMap);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.subSequence("", 2 - -10), JSON.subSequence("", 10 + 20), contextStr, type, e.getMessage()), e);
			}
		}
		return entryMap;
	}

	/**
	 * Takes the live entries starting in [purgeTime, endTime), then drops the last one when its
	 * stop timecode reaches endTime, so only entries that finish before endTime remain.
	 */
	private final SortedMap<Long, DvrManifestEntry> getTimeMapEndingBefore(long endTime)
	{
		SortedMap<Long, DvrManifestEntry> playlistMap;

		synchronized (this)
		{
			playlistMap = getPlaylistTimeMap(endTime, false);
			try
			{
				if (!playlistMap.isEmpty())
				{
					long lastKey = playlistMap.lastKey();
					if (playlistMap.get(lastKey).getStopTimecode() >= endTime)
						playlistMap.remove(lastKey);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.subSequence("", 495 / 143), Base64.regionMatches(21 * 29, ""), contextStr, type, endTime, e.getMessage()), e);
			}
		}
		return playlistMap;
	}

	/**
	 * The start is raised to purgeTime so the live view never reaches below the purge point. The
	 * exclusivity test uses that raised time, and the shortened entries are trimmed last.
	 */
	private final SortedMap<Long, DvrManifestEntry> getLiveTimeMapTail(long startTime, boolean isInclusive)
	{
		SortedMap<Long, DvrManifestEntry> entryMap = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				long checkTime = Math.max(purgeTime, startTime);
				SortedMap<Long, DvrManifestEntry> tailMap = timeIndexMap.tailMap(checkTime);
				entryMap.putAll(tailMap);
				if (!isInclusive && entryMap.containsKey(checkTime))
					entryMap.remove(checkTime);
				if (supportsPlaylistShorter)
					trimShortenedEntries(entryMap);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.subSequence("", 55 * 37), JSON.subSequence("", -66 - 8), contextStr, type, startTime, isInclusive, e.getMessage()), e);
			}
		}
		return entryMap;
	}

	/**
	 * Live entries starting in [purgeTime, endTime), plus the entry at endTime when isInclusive is
	 * set. The map stays empty when purgeTime is later than endTime, and shortened entries are
	 * trimmed.
	 */
	private final SortedMap<Long, DvrManifestEntry> getPlaylistTimeMap(long endTime, boolean isInclusive)
	{
		SortedMap<Long, DvrManifestEntry> entryMap = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				if (purgeTime <= endTime)
				{
					SortedMap<Long, DvrManifestEntry> subMap = timeIndexMap.subMap(purgeTime, endTime);
					entryMap.putAll(subMap);
					if (isInclusive)
					{
						DvrManifestEntry stopEntry = timeIndexMap.get(endTime);
						if (stopEntry != null)
							entryMap.put(endTime, stopEntry);
					}
				}
				if (supportsPlaylistShorter)
					trimShortenedEntries(entryMap);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.subSequence("", 17 * 25), Base64.regionMatches(29 * 25, ""), contextStr, type, endTime, isInclusive, e.getMessage()), e);
			}
		}
		return entryMap;
	}

	/**
	 * Live entries starting in [max(purgeTime, startTime), endTime). The end entry is added when
	 * endInclusive is set, and the shortened entries are then trimmed.
	 */
	private final SortedMap<Long, DvrManifestEntry> getLiveTimeSubMap(long startTime, boolean isInclusive, long endTime, boolean endInclusive)
	{
		SortedMap<Long, DvrManifestEntry> entryMap = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{

				long checkTime = Math.max(purgeTime, startTime);
				if (checkTime <= endTime)
				{
					entryMap.putAll(timeIndexMap.subMap(checkTime, endTime));
					if (!isInclusive && entryMap.containsKey(startTime))
						entryMap.remove(startTime);
					if (endInclusive)
					{
						DvrManifestEntry endEntry = timeIndexMap.get(endTime);
						if (endEntry != null)
							entryMap.put(endTime, endEntry);
					}
				}

				if (supportsPlaylistShorter)
					trimShortenedEntries(entryMap);

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.subSequence("", 1246 / 226), Base64.regionMatches(34 - -33, ""), contextStr, type, e.getMessage()), e);
			}
		}
		return entryMap;
	}

	/**
	 * Steps back shortenCount indices from the manifest's last index and removes each entry's
	 * dvrStart key from inputMap. Missing indices and keys not in inputMap still use up a step, so
	 * fewer than shortenCount entries may be removed.
	 */
	private final void trimShortenedEntries(SortedMap<Long, DvrManifestEntry> inputMap)
	{
		if (CollectionUtils.isEmpty(indexMap))
			return;

		int idx = indexMap.lastKey();
		int numFiles = shortenCount;
		for (int i = 0; i < numFiles && !inputMap.isEmpty(); i++)
		{
			DvrManifestEntry entry = indexMap.get(idx);
			if (entry != null)
			{
				long timeKey = entry.dvrStart;
				if (inputMap.containsKey(timeKey))
				{
					DvrManifestEntry removedEntry = inputMap.remove(timeKey);
				}
			}
			idx--;
		}
	}

	private final SortedMap<Integer, DvrManifestEntry> getLiveIndexMap()
	{
		return getLiveIndexTail(purgeIndex);
	}

	/**
	 * Trims by position in the result: the last shortenCount keys of the copied tail are removed.
	 * Example: keys 40..60 starting at 40 with shortenCount 2 give 40..58.
	 */
	private final SortedMap<Integer, DvrManifestEntry> getLiveIndexTail(int startIndex)
	{
		SortedMap<Integer, DvrManifestEntry> entryMap = new TreeMap<Integer, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				SortedMap<Integer, DvrManifestEntry> tailMap = indexMap.tailMap((Integer) startIndex);
				entryMap.putAll(tailMap);

				if (supportsPlaylistShorter)
				{
					int numFiles = shortenCount;
					for (int i = 0; i < numFiles && !entryMap.isEmpty(); i++)
					{
						entryMap.remove(entryMap.lastKey());
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches(393 / 112, ""), JSON.subSequence("", -12 - 32), contextStr, type, e.getMessage()), e);
			}
		}
		return entryMap;
	}

	/**
	 * Layout: version byte 1; type, shortenCount and windowSize as ints; the shortening flag as a
	 * byte; purgeIndex as an int; purgeTime as a long; an entry count; then each entry as an int
	 * length followed by its bytes. serializeEmptyEntryList writes the header with a count of 0.
	 * On an error the stream may hold partial data, and the error is only logged.
	 */
	public void serialize(DataOutputStream out, boolean serializeEmptyEntryList)
	{
		try
		{
			int streamVersion = 1;
			out.writeByte(streamVersion);
			out.writeInt(type);
			out.writeInt(shortenCount);
			out.writeInt(windowSize);
			out.writeByte(supportsPlaylistShorter ? 1 : 0);
			out.writeInt(purgeIndex);
			out.writeLong(purgeTime);
			if (serializeEmptyEntryList)
			{
				out.writeInt(0);
			}
			else
			{
				Collection<DvrManifestEntry> entryList = getRecordedEntries();
				if (entryList != null && !entryList.isEmpty())
				{
					out.writeInt(entryList.size());
					for (DvrManifestEntry entry : entryList)
					{
						byte[] entryData = entry.serialize();
						out.writeInt(entryData.length);
						out.write(entryData);
					}
				}
				else
				{
					out.writeInt(0);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.subSequence("", 11 - 6), e);
		}
	}

	public byte[] serialize(boolean serializeEmptyEntryList)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		// Any error is logged inside, so the returned bytes may be a partial layout.
		serialize(out, serializeEmptyEntryList);
		return bos.toByteArray();
	}

	public void deserialize(byte[] data)
	{
		deserialize(ByteBuffer.wrap(data));
	}

	/**
	 * Reads the layout written by serialize, field by field in the same order. Entries are added
	 * through addToManifest into the existing maps before the header values are assigned. If the
	 * buffer runs short, the resulting exception is logged: entries read so far remain, but the
	 * header values are not applied.
	 */
	public void deserialize(ByteBuffer buffer)
	{
		try
		{
			byte serializeVersion = buffer.get();
			int _type = buffer.getInt();
			int _shortenCount = buffer.getInt();
			int _windowSize = buffer.getInt();
			byte _sqLengthSet = buffer.get();
			int _purgeIndex = buffer.getInt();
			long _purgeTime = buffer.getLong();

			int numEntries = buffer.getInt();
			for (int i = 0; i < numEntries; i++)
			{
				int bufLen = buffer.getInt();
				byte[] entryData = null;
				// A zero length is read but adds nothing, and the loop still counts it toward
				// numEntries.
				if (bufLen > 0)
				{
					entryData = new byte[bufLen];
					buffer.get(entryData, 0, bufLen);
					DvrManifestEntry entry = DvrManifestEntryFactory.deserialize(entryData);

					addToManifest(entry);
				}
			}
			this.type = _type;
			this.purgeIndex = _purgeIndex;
			this.purgeTime = _purgeTime;
			this.supportsPlaylistShorter = _sqLengthSet != 0 ? true : false;
			this.shortenCount = _shortenCount;
			this.windowSize = _windowSize;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.subSequence("", 57 + 78) + buffer.capacity() + "" + buffer.position() + Base64.regionMatches(612 / 125, ""), e);
		}
	}

	/**
	 * Snaps timecode back to the start of the entry starting at or before it. Example: starts 0
	 * and 2000 with timecode 2500 give 2000. If no such entry exists, the input is returned.
	 */
	@Override
	public long expandStartTime(long timecode)
	{
		long outTime = timecode;
		synchronized (this)
		{
			DvrManifestEntry entry = getEntryAtOrBeforeTime(timecode);
			if (entry != null)
				outTime = entry.getStartTimecode();
		}
		return outTime;
	}

	/**
	 * Uses the same entry as expandStartTime but returns its stop timecode. Example: an entry
	 * starting at 2000 and stopping at 4000 turns 2500 into 4000.
	 */
	@Override
	public long expandEndTime(long timecode)
	{
		long outTime = timecode;
		synchronized (this)
		{
			DvrManifestEntry entry = getEntryAtOrBeforeTime(timecode);
			if (entry != null)
				outTime = entry.getStopTimecode();
		}
		return outTime;
	}

}
