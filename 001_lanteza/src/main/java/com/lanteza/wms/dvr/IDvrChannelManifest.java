/*
 * Contract for one channel of a DVR manifest: entries by index, by start time key, or starting
 * before a time, and lists of recorded or live entries, optionally bounded by start and stop
 * timecodes or by a count. It also gives entry counts, recorded and live durations, first and last
 * entries, the live range ending before a time, closest start time, and start and end time
 * expansion. DvrManifestBase's per-type queries and purge planning use operations with these same
 * names.
 */
package com.lanteza.wms.dvr;

import java.util.List;
import java.util.Map;

public interface IDvrChannelManifest
{
	public Map<Integer, DvrManifestEntry> getIndexMap();
	public boolean isEmpty();
	public int getType();
	public int getLastRecordedIndex();
	public List<DvrManifestEntry> getRecordedEntries();
	public List<DvrManifestEntry> getRecordedEntriesInRange(int startIndex, int endIndex);
	public DvrManifestEntry getRecordedEntryByTimeKey(long startTimecode);
	public DvrManifestEntry getRecordedEntryByIndex(int index);
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long timecode, boolean exclusive);
	public List<DvrManifestEntry> getRecordedEntries(long startTimecode);
	public List<DvrManifestEntry> getRecordedEntries(long startTimecode, long stopTimecode);
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(long startTimecode, int rangeSize);
	public long getRecordedDuration();
	public long getLiveDuration();
	public long getClosestStartTime(long timecode);
	public List<DvrManifestEntry> getLiveEntries();
	public List<DvrManifestEntry> getLiveTailEntries(int removeFromHead);
	public int getNumberLiveEntries(long startTimeCode);
	public int getNumberLiveEntries(long startTimeCode, long endTime);
	public int getNumberRecordedEntries(long startTimeCode);
	public int getNumberRecordedEntries(long startTimeCode, long endTime);
	public List<DvrManifestEntry> getLiveEntries(long startTimecode);
	public List<DvrManifestEntry> getLiveEntriesWithLimit(long startTime, int maxNumberEntries);
	public int getFirstIndex();
	public DvrManifestEntry getFirstEntry();
	public DvrManifestEntry getLastLiveEntry();
	public DvrManifestEntry getLastRecordedEntry();
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long endTime);
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long endTime, boolean inclusive);
	public long expandStartTime(long timecode);
	public long expandEndTime(long timecode);
}
