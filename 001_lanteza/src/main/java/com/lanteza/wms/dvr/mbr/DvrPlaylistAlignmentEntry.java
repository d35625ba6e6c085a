/*
 * Maps a shared playlist index and time axis onto one bitrate store's own chunk indexes and
 * timecodes. Three TreeMaps are kept in step: items by playlist index, playlist index by DVR start
 * time, and playlist index by store index. The store-index map is filled only for real spans, not
 * alternates. Lookups use floor searches, so any index or time inside a span resolves to that
 * span's item plus an offset. The entry also remembers where the next alignment pass should
 * continue.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public class DvrPlaylistAlignmentEntry
{
	/**
	 * Marks the start of one aligned span, or an alternate when altEntry is set. delta is the
	 * playlist DVR time minus the store timecode at that start.
	 */
	public class AlignerItem
	{
		public DvrMbrAlternateEntry altEntry = null; // set when this item is an alternate entry
		
		public long playlistIndex = 0;
		public long storeIndex = 0;
		public long dvrStart = 0;
		public long delta = 0;

		public AlignerItem(long _playlistIndex, long _storeIndex, long _dvrStart, long _delta, DvrMbrAlternateEntry _altEntry)
		{
			playlistIndex = _playlistIndex;
			storeIndex = _storeIndex;
			dvrStart = _dvrStart;
			delta = _delta;
			altEntry = _altEntry;
		}
		
		public String toString()
		{
			String str;
			if (altEntry == null)
				str = String.format(Base64.regionMatches(42 + 125, ""),playlistIndex,storeIndex,dvrStart,delta);
			else
				str = String.format(JSON.subSequence("", 65 - 17), playlistIndex, dvrStart, delta, altEntry);
			return str;
		}
	}
	
	// needed by the resolver
	private IDvrMbrPlaylistAlignment playlistAlignment = null;
	/**
	 * Stop timecode of the store's last recorded entry when markLastAlignment last ran.
	 */
	private long lastAlignmentTime = 0;
	private int lastAlignmentStoreIndex = 0;
	/**
	 * Playlist index and DVR time at which the next appended span would begin.
	 */
	private long nextPlaylistIndex = 0;
	private long nextPlaylistDvrTime = 0;
	private DvrChunkSpan lastSpan = null;
	private boolean endedOnGap = false;

	/**
	 * Sorted maps keyed by playlist index, DVR start time and store index, so floor lookups can
	 * find the span covering a value.
	 */
	private TreeMap<Long, AlignerItem> itemsByPlaylistIndex = new TreeMap<Long, AlignerItem>();
	private TreeMap<Long, Long> playlistIndexByTime = new TreeMap<Long, Long>();
	private TreeMap<Long, Long> playlistIndexByStoreIndex = new TreeMap<Long, Long>(); // first entry: storeIndex, second entry: applicable playlistIndex
	
	private String streamName = null;
	private long bitRate = 0;
	private IDvrStreamStore store = null;
	
	public DvrPlaylistAlignmentEntry(IDvrMbrPlaylistAlignment playlistAlignment, IDvrStreamStore store, long bitRate)
	{
		this.playlistAlignment = playlistAlignment;
		this.store = store;
		streamName = store.getStreamName();
		this.bitRate = bitRate;
	}
	
	public String getStreamName()
	{
		return streamName;
	}
	
	/**
	 * Returns a copy in playlist-index order, taken under the entry's lock.
	 */
	public synchronized List<AlignerItem> getStoreItems()
	{
		List<AlignerItem> result = new ArrayList<AlignerItem>();
		result.addAll(itemsByPlaylistIndex.values());
		return result;
	}
		
	public Long getBitRate()
	{
		return bitRate;
	}
	
	public IDvrStreamStore getStore()
	{
		return store;
	}
	
	public void setLastAlignmentTime(long time)
	{
		lastAlignmentTime = time;
	}
	
	/**
	 * Puts the item into all three maps; an item with the same playlist index, start time or store
	 * index replaces the old one. The store index is keyed by its absolute value.
	 */
	public synchronized void addSpan(long playlistIndex, long storeIndex, long dvrStart, long delta)
	{
		itemsByPlaylistIndex.put(playlistIndex, new AlignerItem(playlistIndex,storeIndex,dvrStart,delta,null));
		playlistIndexByTime.put(dvrStart, playlistIndex);
		playlistIndexByStoreIndex.put(java.lang.Math.abs(storeIndex), playlistIndex); // first entry: storeIndex, second entry: applicable playlistIndex
	}
		
	/**
	 * Alternates are left out of the store-index map, so getPlaylistIndex only maps through real
	 * spans.
	 */
	public synchronized void addGaps(long playlistIndex, DvrMbrAlternateEntry altEntry, long storeIndex, long dvrStart, long delta)
	{
		itemsByPlaylistIndex.put(playlistIndex, new AlignerItem(playlistIndex,storeIndex,dvrStart,delta,altEntry));
		playlistIndexByTime.put(dvrStart, playlistIndex);
	}
	
	/**
	 * Removes the item from each map; the store-index mapping is removed only for a non-negative
	 * store index.
	 */
	public synchronized void removeItem(AlignerItem alignerItem)
	{
		long removePlaylistIndex = alignerItem.playlistIndex;
		long removeDvrStart = alignerItem.dvrStart;
		long removeStoreIndex = alignerItem.storeIndex;
		itemsByPlaylistIndex.remove(removePlaylistIndex);
		playlistIndexByTime.remove(removeDvrStart);
		if(removeStoreIndex >= 0)
			playlistIndexByStoreIndex.remove(removeStoreIndex);
	}
	
	/**
	 * Strips alternates from the end of the map, stopping at the first real span or when the map
	 * is empty. Each removal rewinds the next index and time to that alternate's start.
	 */
	public synchronized void removeAlternatesOnEnd()
	{
		while (!itemsByPlaylistIndex.isEmpty())
		{
			Long key = itemsByPlaylistIndex.lastKey();
			AlignerItem alignerItem = itemsByPlaylistIndex.get(key);
			if (alignerItem != null && alignerItem.altEntry != null)
			{
				nextPlaylistDvrTime = alignerItem.dvrStart;
				nextPlaylistIndex = alignerItem.playlistIndex;
				this.removeItem(alignerItem);
			}
			else
				break;
		}
	}
	
	// does this entry point to a legit store index
	public boolean hasEntry(long playlistIndex)
	{
		// The floor lookup finds the item whose span covers this index, not only an exact start.
		AlignerItem alignerItem = CollectionUtils.floorValue(itemsByPlaylistIndex, playlistIndex);
		if (alignerItem != null)
			return alignerItem.altEntry == null;
		return false;
	}

	// does this entry point to an alternate
	public boolean hasAlternative(long playlistIndex)
	{
		// Matches only an item that starts exactly at this playlist index.
		AlignerItem alignerItem = itemsByPlaylistIndex.get(playlistIndex);
		if (alignerItem != null)
			return alignerItem.altEntry != null;
		return false;
	}

	// aligned to a timecode
	public boolean hasEntryByTime(long dvrTime)
	{
		// The floor lookup finds the span that started at or before this DVR time.
		Long key = CollectionUtils.floorKey(playlistIndexByTime, dvrTime);
		if (key == null)
			return false;

		Long index = playlistIndexByTime.get(key);
		if (index == null)
			return false;
		
		AlignerItem alignerItem = itemsByPlaylistIndex.get(index);
		if (alignerItem != null)
			return alignerItem.altEntry == null;
		return false;
	}

	// aligned to a timecode
	public boolean hasAlternativeByTime(long dvrTime)
	{
		Long key = CollectionUtils.floorKey(playlistIndexByTime, dvrTime);
		if (key == null)
			return false;

		Long index = playlistIndexByTime.get(key);
		if (index == null)
			return false;
		
		AlignerItem alignerItem = itemsByPlaylistIndex.get(index);
		if (alignerItem != null)
			return alignerItem.altEntry != null;
		return false;
	}

	/**
	 * Example: an item at playlist index 10 with store index 40 maps playlist index 13 to 13 - (10
	 * - 40) = 43. Before the first item, the index is returned unchanged.
	 */
	public long getStoreIndex(long playlistIndex)
	{
		Long key = CollectionUtils.floorKey(itemsByPlaylistIndex, playlistIndex);
		if (key == null)
			return playlistIndex;
		
		AlignerItem alignerItem = itemsByPlaylistIndex.get(key);
		return playlistIndex - (key - alignerItem.storeIndex);
	}
	
	// first entry: storeIndex, second entry: applicable playlistIndex
	public long getPlaylistIndex(long storeIndex)
	{
		Long key = CollectionUtils.floorKey(playlistIndexByStoreIndex, storeIndex);
		if (key == null)
			return -1;

		Long actualPlaylistIndex = playlistIndexByStoreIndex.get(key);
		if (actualPlaylistIndex == null)
			return -1;

		long difference = storeIndex - key;
		return actualPlaylistIndex + difference;
	}
	
	/**
	 * Converts a playlist DVR time to store time by subtracting the delta of the span that started
	 * at or before it. The time is returned unchanged when no span starts at or before it.
	 */
	public long getStoreAdjustedTime(long dvrTime)
	{
		Long key = CollectionUtils.floorKey(playlistIndexByTime, dvrTime);
		if (key == null)
			return dvrTime;

		Long playlistIndex = playlistIndexByTime.get(key);
		if (playlistIndex == null)
			return dvrTime;

		AlignerItem alignerItem = itemsByPlaylistIndex.get(playlistIndex);

		long adjustedTime = dvrTime - alignerItem.delta;
		return adjustedTime;
	}
	
	public long getStoreDelta(long dvrTime)
	{
		// Floor lookup in the playlist-index map using the given value as the key; returns 0 when
		// no item is at or below it.
		AlignerItem alignerItem = CollectionUtils.floorValue(itemsByPlaylistIndex, dvrTime);
		if (alignerItem == null)
			return 0;
		return alignerItem.delta;
	}
	
	/**
	 * Store time at the given index minus the stop timecode saved by the last markLastAlignment.
	 */
	public long getDeltaSinceLastAlignment(int storeIndex)
	{
		return store.getManifest().getDvrTime(storeIndex) - lastAlignmentTime;
	}
	
	/**
	 * A null lastSpan keeps the previously stored span. The store fields change only when the
	 * manifest has a last recorded entry.
	 */
	public void markLastAlignment(long lastPlaylistIndex, long lastPlaylistDvrTime, DvrChunkSpan lastSpan, boolean endedOnGap)
	{
		this.endedOnGap = endedOnGap;
		
		this.nextPlaylistIndex = lastPlaylistIndex;
		this.nextPlaylistDvrTime = lastPlaylistDvrTime;

		DvrManifestEntry lastEntry = this.store.getManifest().getLastRecordedEntry(playlistAlignment.getAlignmentType());
		if (lastEntry != null)
		{
			lastAlignmentTime = lastEntry.getStopTimecode();
			lastAlignmentStoreIndex = lastEntry.getIndex();
		}
		
		if (lastSpan != null)
			this.lastSpan = lastSpan;
	}
	
	public boolean endedOnGap()
	{
		return endedOnGap;
	}

	public DvrChunkSpan getLastSpan()
	{
		return lastSpan;
	}
	
	/**
	 * Returns -1 when no items exist.
	 */
	public long getLastPlaylistIndex()
	{
		if (itemsByPlaylistIndex.isEmpty())
			return -1;
		return itemsByPlaylistIndex.lastKey();
	}

	public int getLastAlignmentStoreIndex()
	{
		return lastAlignmentStoreIndex;
	}
	
	public long getNextPlaylistIndex()
	{
		return nextPlaylistIndex;
	}

	public long getNextPlaylistDvrTime()
	{
		return nextPlaylistDvrTime;
	}
	
	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return playlistAlignment.getTimeScale();
	}
	
	public String toString()
	{
		String str = JSON.subSequence("", 3 * 11) + bitRate + Base64.regionMatches(63 - -10, "") + streamName+ JSON.subSequence("", 1088 / 176);

		if (!(itemsByPlaylistIndex == null || itemsByPlaylistIndex.isEmpty()))
		{
			Set<Long> keySet = itemsByPlaylistIndex.keySet();
			for (Long index : keySet)
			{
				AlignerItem alignerItem = itemsByPlaylistIndex.get(index);
				str = str + String.format(JSON.subSequence("", 110 - 101),index, alignerItem);
			}
		}
		
		return str;
	}
}
