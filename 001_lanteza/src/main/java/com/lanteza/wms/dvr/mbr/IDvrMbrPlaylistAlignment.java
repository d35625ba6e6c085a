/*
 * Aligns the playlists of one stream's stores at different bitrates. Entries are added per store,
 * and store indexes and times map to aligned entries and playlist indexes. Stores and entries are
 * found by bitrate, along with the bitrates below or above a given one. It also reports its time
 * scale, minimum gap size and alignment type.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;
import java.util.Set;

public interface IDvrMbrPlaylistAlignment
{
	public WMSProperties getProperties();
	public void add(DvrPlaylistAlignmentEntry entry);
	public long getPlaylistIndexByStoreIndex(IDvrStreamStore store, long storeIndex);
	public DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore store, long storeIndex);
	public DvrMbrAlignedEntry getAlignedEntryByTime(IDvrStreamStore store, long time);
	public void recalculateHighwater();
	public String getId();
	public int getAlignmentType();
	public Set<Long> getBitRates();
	public Set<Long> getLowerBitRates(Long bitrate);
	public Set<Long> getHigherBitRates(Long bitrate);
	public IDvrStreamStore getStore(Long bitRate);
	public DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitRate);
	public IDvrConstants.DvrTimeScale getTimeScale();
	public int getMinimumGapSize();
	public DvrPlaylistAlignmentEntry get(String streamName);
	public int size();
}
