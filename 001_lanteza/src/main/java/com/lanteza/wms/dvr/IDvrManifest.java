/*
 * Contract for a DVR manifest that holds entries per channel type. It covers building (initialize,
 * add, import), querying recorded and live entries by type, index or timecode, next indexes,
 * purging and byte serialization. DvrManifestBase implements all of it except refreshManifest,
 * which its subclasses provide. Purging takes two calls, getEntriesToPurge and then purgeEntries
 * with its result, and deserialize reads the layout that serialize writes.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrManifest
{
	public void initialize();
	public void refreshManifest();
	public void addToManifest(List<DvrManifestEntry> entries);
	public void importManifest(IDvrManifest manifest, boolean reset);
	public DvrChannelManifest getManifestChannel(int type);
	public DvrTimeMap getTimeMap();
	public boolean hasAudio();
	public boolean hasVideo();
	public boolean hasData();
	public boolean hasOnMetadata();
	public long getDvrTime(int type);
	/**
	 * In DvrManifestBase, one counter is shared by audio, video and data chunks.
	 */
	public int getNextChunkIndex();
	public int getNextCodecIndex();
	public int getNextMetadataIndex();
	public int getNextTimeMapIndex();
	public DvrManifestCodecEntry getCodecEntryForTime(long dvrTime);
	public DvrManifestEntry getMetadataEntryForTime(long dvrTime);
	public DvrManifestEntry getFirstEntry(int type);
	public DvrManifestEntry getLastRecordedEntry(int type);
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index);
	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long startTimecode);
	public List<DvrManifestEntry> getRecordedEntries(int type);
	public List<DvrManifestEntry> getRecordedEntries(int type, long startTimecode);
	public List<DvrManifestEntry> getRecordedEntries(int type, long startTimecode, long stopTimecode);
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long startTimecode, int rangeSize);
	public int getNumberRecordedEntries(int type, long startTimecode, long endTime);
	public List<DvrManifestEntry> getLiveEntries(int type, long startTimecode);
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long startTimecode, int maxNumberEntries);
	public int getNumberLiveEntries(int type, long startTimecode);
	public long getClosestStartTime(int type, long timecode);
	public long expandStartTime(int type, long timecode);
	public long expandEndTime(int type, long timecode);
	public DvrManifestEntryRangeGroup getEntriesToPurge(long purgeTime);
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup purgeRequest);
	public byte[] serialize(boolean serializeEmptyEntryList);
	public void deserialize(byte[] data);
}
