/*
 * A channel manifest that also converts times between DVR, UTC and packet time scales. It looks up
 * recorded entries by index range, by the last one starting before a timecode, or as the last
 * entry, and lists its time map records and entries.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;
import java.util.List;

public interface IDvrTimeMap extends IDvrChannelManifest
{
	public long toDvr(long timeMs, DvrTimeScale timeScale);
	public boolean containsTime(long time, DvrTimeScale timeScale);
	public List<DvrManifestEntry> getRecordedEntriesInRange(int startIndex, int endIndex);
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long timecode, boolean exclusive);
	public DvrManifestEntry getLastRecordedEntry();
	public List<TimeMapRecord> getTimeMap();
	public List<DvrManifestTimeMapEntry> getTimeMapEntries();
	public long utcToDvr(long utcTime);
	public long ptToDvr(long ptTimeMs);
	public long dvrToUtc(long dvrTime);
	public long dvrToPt(long dvrTimeMs);
}
