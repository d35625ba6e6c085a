/*
 * Keeps one alignment entry per bitrate for a group of DVR stream stores recorded at different
 * bitrates, and resolves a requested index or time on one store to a store and index that actually
 * hold that content. Entries go into two maps guarded by the object lock: one keyed by stream name
 * for direct lookup, one keyed by bitrate for ordered scans of the other renditions. Before
 * resolving, each lookup checks whether the alignment has drifted or lost entries and, if so,
 * calls the subclass's recalculateAlignment. It then tries the requested store, and falls back to
 * lower bitrates (nearest first) and then to higher ones. The constructor registers the object as
 * a recording listener on every store, and a time reset runs the same drift check.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChannelManifest;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public abstract class DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{
	private static final Class<DvrMbrPlaylistAlignmentBase> logClass = DvrMbrPlaylistAlignmentBase.class;

	/**
	 * Default gap thresholds: 100 for packet time and 750 for UTC time. getMinimumGapSize picks
	 * one by timeScale, and the constructor may override both from DVR properties.
	 */
	protected int minimumPacketTimeGapSize = 100;
	protected int minimumUtcTimeGapSize = 750;

	protected final HashMap<String, DvrPlaylistAlignmentEntry> streamMap = new HashMap<String, DvrPlaylistAlignmentEntry>();
	/**
	 * Ascending bitrate order here is what getAlignmentsBefore and getAlignmentsAfter depend on to
	 * split the renditions around a given store.
	 */
	protected final TreeMap<Long, DvrPlaylistAlignmentEntry> sortedMap = new TreeMap<Long, DvrPlaylistAlignmentEntry>();
	protected TreeMap<Long, IDvrStreamStore> orderedStores = new TreeMap<Long, IDvrStreamStore>();
	/**
	 * Manifest channel type passed to every manifest lookup. It starts at 9, and the constructor
	 * sets it to 8 when any store reports no video.
	 */
	protected int alignmentType = 9;
	protected IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;

	protected String id;
	protected boolean doDebug = false;
	protected boolean doAlignmentResolutionDebug = false;

	protected WMSProperties properties = new WMSProperties();
	
	public DvrMbrPlaylistAlignmentBase(List<Long> bitrates, List<IDvrStreamStore> stores)
	{
		// Pairs bitrates[i] with stores[i]. The stores list must be at least as long as the
		// bitrates list, or get throws IndexOutOfBoundsException. A repeated bitrate keeps the
		// store given last.
		int i = 0;
		for (Long bitrate : bitrates)
			orderedStores.put(bitrate, stores.get(i++));
		
		id = DvrMbrAlignmentManager.getInstance().determineId(orderedStores.values());
		
		for (IDvrStreamStore store : stores)
			store.getDvrManager().addDvrRecordingListener(this);
		
		// Only the first store's application instance supplies DVR properties; the other stores'
		// settings are not read.
		IApplicationInstance firstAppInstance = null;
		for (IDvrStreamStore store : stores)
		{
			if (firstAppInstance == null)
				firstAppInstance = store.getAppInstance();
			if (!store.hasVideo())
				alignmentType = 8;
		}
		if (firstAppInstance != null)
		{
			WMSProperties appProps = firstAppInstance.getDvrProperties();
			this.properties.putAll(appProps);			
		}
		
		// The current field values serve as defaults, so a missing property keeps 100 and 750.
		// Both debug flags default to false here.
		this.minimumPacketTimeGapSize = properties.getPropertyInt(Base64.regionMatches(27 * 21, ""), this.minimumPacketTimeGapSize);
		this.minimumUtcTimeGapSize = properties.getPropertyInt(Base64.regionMatches(1049 / 167, ""), this.minimumUtcTimeGapSize);
		this.doAlignmentResolutionDebug = properties.getPropertyBoolean(JSON.subSequence("", 98 - 57), this.doDebug);
		this.doDebug = properties.getPropertyBoolean(JSON.subSequence("", 89 + 61), this.doDebug);
		// A true UTC-priority property forces UTC alignment. Otherwise DvrMbrUtils picks the time
		// scale from the stores themselves.
		boolean prioritizeUTCAlignment = properties.getPropertyBoolean(Base64.regionMatches(924 / 171, ""), false);
		if (prioritizeUTCAlignment)
			timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		else
			timeScale = DvrMbrUtils.chooseAlignmentTimeScale(stores);
	}


	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	@Override
	public synchronized void add(DvrPlaylistAlignmentEntry entry)
	{
		streamMap.put(entry.getStreamName(), entry);
		sortedMap.put(entry.getBitRate(), entry);
	}

	@Override
	public synchronized DvrPlaylistAlignmentEntry get(String streamName)
	{
		return streamMap.get(streamName);
	}

	@Override
	public synchronized int size()
	{
		return streamMap.size();
	}

	/**
	 * Returns the entries with bitrates below this store's, in ascending order, by scanning until
	 * the store's own entry. With bitrates 300, 600 and 1200 and the store at 600, the result is
	 * [300]. If the store has no entry, every entry is returned.
	 */
	public synchronized List<DvrPlaylistAlignmentEntry> getAlignmentsBefore(IDvrStreamStore store)
	{
		List<DvrPlaylistAlignmentEntry> list = new ArrayList<DvrPlaylistAlignmentEntry>();
		for (DvrPlaylistAlignmentEntry entry : sortedMap.values())
		{
			if (entry.getStreamName().equals(store.getStreamName()))
				break;
			list.add(entry);
		}
		return list;
	}

	/**
	 * Returns the entries after this store's own entry in ascending bitrate order. With 300, 600
	 * and 1200 and the store at 600, the result is [1200]. If the store has no entry, the list is
	 * empty.
	 */
	public synchronized List<DvrPlaylistAlignmentEntry> getAlignmentsAfter(IDvrStreamStore store)
	{
		boolean afterNameFound = false;
		List<DvrPlaylistAlignmentEntry> list = new ArrayList<DvrPlaylistAlignmentEntry>();
		for (DvrPlaylistAlignmentEntry entry : sortedMap.values())
		{
			if (entry.getStreamName().equals(store.getStreamName()))
			{
				afterNameFound = true;
				continue;
			}
			if (afterNameFound)
				list.add(entry);
		}
		return list;
	}

	@Override
	public long getPlaylistIndexByStoreIndex(IDvrStreamStore store, long storeIndex)
	{
		if (doDebug)
		{
			synchronized(this)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(1537 / 223, ""),
						store.getStreamName(), storeIndex));
				for (final DvrPlaylistAlignmentEntry entry : sortedMap.values())
				{
					logStoreManifest(entry.getStore());
					WMSLoggerFactory.getLogger(logClass).info(JSON.subSequence("", 61 + 114)+entry);
				}
			}			
		}
		
		// An unknown stream name yields -1 instead of an index.
		DvrPlaylistAlignmentEntry entry = get(store.getStreamName());
		if (entry == null)
			return -1;
		return entry.getPlaylistIndex(storeIndex);
	}
	
	/**
	 * Resolves a store index to a DvrMbrAlignedEntry. When no rendition holds the index, the
	 * resolved store is null, the resolved index is -1 and the delta is 0.
	 */
	@Override
	public DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore store, long storeIndex)
	{
		// Determine the actual playlist index to use
		IDvrStreamStore resolvedStore = null;
		long resolvedStoreIndex = storeIndex;
		long deltaIndex = 0;

		if (doDebug)
		{
			synchronized(this)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.subSequence("", 47 * 19),
						store.getStreamName(), storeIndex));
	
				for (final DvrPlaylistAlignmentEntry entry : sortedMap.values())
				{
					logStoreManifest(entry.getStore());
					WMSLoggerFactory.getLogger(logClass).info(JSON.subSequence("", -55 - 37)+entry);
				}
			}
		}
		
		// If the requested index on a store would be off the end of that store's playlist we need to translate the index
		// to index on a playlist that has this index
		recalculateIfIndexMissing(storeIndex);
		
		// Each branch below keeps three values consistent: resolvedStore, resolvedStoreIndex and
		// deltaIndex. They are reset together whenever a candidate is rejected.
		DvrPlaylistAlignmentEntry entry = get(store.getStreamName());
		if (entry != null)
		{
			// A true hasAlternative means this store's own entry should not serve the index, so
			// the search moves straight to the other bitrates.
			boolean findAlignedIndex = entry.hasAlternative(storeIndex);
			if (!findAlignedIndex)
			{
				resolvedStoreIndex = entry.getStoreIndex(storeIndex);
				deltaIndex = entry.getStoreDelta(storeIndex);
				resolvedStore = store;
				 
				// A negative translated index is kept as is without a manifest check, so the
				// result carries this store with that negative index.
				if (resolvedStoreIndex >= 0)
				{
					// If the store entry has gone missing we must recalculate the alignment.
					DvrManifestEntry manifestEntry = resolvedStore.getRecordedEntryByIndex(this.alignmentType, (int)resolvedStoreIndex); 
					if (manifestEntry == null)
					{
						if (doDebug)
							WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(125 + 9, ""),
									 storeIndex, store.getStreamName(), resolvedStoreIndex));
						findAlignedIndex = true;
						// The alignment is rebuilt before searching the other renditions, and the
						// search uses the caller's original storeIndex, not the translated one.
						this.recalculateAlignment(false);
						resolvedStoreIndex = -1;
						resolvedStore = null;
						deltaIndex = 0;
					}
				}
			}
		
			if (findAlignedIndex)
			{
				entry = findAlignedByIndex(store, storeIndex);
				if (entry != null)
				{
					resolvedStore = entry.getStore();
					resolvedStoreIndex = entry.getStoreIndex(storeIndex);
					deltaIndex = entry.getStoreDelta(storeIndex);
					DvrManifestEntry manifestEntry = resolvedStore.getRecordedEntryByIndex(this.alignmentType, (int)resolvedStoreIndex); 
					if (doDebug)
						WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(38 + 97, ""),
								storeIndex, resolvedStore, resolvedStoreIndex, deltaIndex, manifestEntry));
					// A candidate whose manifest lacks the translated index ends the search with
					// an empty result; the remaining candidates are not tried.
					if (manifestEntry == null)
					{
						resolvedStore = null;
						resolvedStoreIndex = -1;
						deltaIndex = 0;
					}
				}
				else
				{
					if (doDebug)
						WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.subSequence("", 10 + 57),
								store, storeIndex));
				}
			}
		}

		DvrMbrAlignedEntry alignment = new DvrMbrAlignedEntry(store, storeIndex, resolvedStore, resolvedStoreIndex, deltaIndex);
		if (this.doAlignmentResolutionDebug || this.doDebug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(766 / 134, ""),
					store.getStreamName(), storeIndex, alignment));
		
		return alignment;
	}
	
	/**
	 * Time-based counterpart of getAlignedEntryByIndex. It uses recalculateHighwater as its drift
	 * check, and the result's delta is the requested time minus the store-adjusted time.
	 */
	@Override
	public DvrMbrAlignedEntry getAlignedEntryByTime(IDvrStreamStore store, long time)
	{
		// Determine the actual playlist index to use
		IDvrStreamStore resolvedStore = null;
		long resolvedTime = time;
		int resolvedIndex = -1;
		
		if (doDebug)
		{
			synchronized(this)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.subSequence("", 1216 / 243), store.getStreamName(), time));
				for (final DvrPlaylistAlignmentEntry entry : sortedMap.values())
				{
					logStoreManifest(entry.getStore());
					WMSLoggerFactory.getLogger(logClass).info(Base64.regionMatches(39 * 29, "")+entry);
				}
			}
		}
		
		recalculateHighwater();
		
		DvrPlaylistAlignmentEntry entry = get(store.getStreamName());
		if (entry != null)
		{
			boolean findAlignedEntry = entry.hasAlternativeByTime(time);
			if (!findAlignedEntry)
			{
				resolvedTime = entry.getStoreAdjustedTime(time);
				DvrManifestEntry manifestEntry = store.getRecordedEntryByTime(alignmentType, resolvedTime);
				if (manifestEntry == null)
				{
					// If no entry starts exactly at the adjusted time, the lookup retries at the
					// store's closest start time. This second lookup may still return null.
					long adjustedTime = store.getClosestStartTime(alignmentType, resolvedTime);
					manifestEntry = store.getRecordedEntryByTime(alignmentType, adjustedTime);
				}
				if (manifestEntry != null)
				{
					resolvedIndex = manifestEntry.getIndex();
					resolvedStore = store;
				}
				else
				{
					if (doDebug)
						WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.subSequence("", 57 * 39), time, store.getStreamName(), resolvedTime));
					findAlignedEntry = true;
					this.recalculateAlignment(false);
					resolvedStore = null;
				}
			}
		
			if (findAlignedEntry)
			{
				entry = findAlignedByTime(store, time);
				if (entry != null)
				{
					resolvedTime = entry.getStoreAdjustedTime(time);
					resolvedStore = entry.getStore();
					DvrManifestEntry manifestEntry = resolvedStore.getRecordedEntryByTime(alignmentType, resolvedTime); 
					if (manifestEntry != null)
						resolvedIndex = manifestEntry.getIndex();
					else
					{
						resolvedStore = null;
						resolvedIndex = -1;
					}
					if (doDebug)
						WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.subSequence("", -30 - -3), time, resolvedStore, resolvedTime, manifestEntry));
				}
				else
				{
					if (doDebug)
						WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(665 / 179, ""),
								store, time));
				}
			}
		}

		
		// Example: a request for time 10000 that is adjusted to 9960 gives a delta of 40. When no
		// alignment exists, resolvedTime stays equal to time, so the delta is 0.
		DvrMbrAlignedEntry alignment = new DvrMbrAlignedEntry(store, time, resolvedStore, resolvedIndex, (time-resolvedTime));
		if (doAlignmentResolutionDebug || doDebug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(21 * 53, ""),
					store.getStreamName(), time, alignment));
		return alignment;
	}
	
	/**
	 * Logs the first and last recorded entries of manifest channel 9, whatever alignmentType is.
	 * This happens only when doDebug is set.
	 */
	private void logStoreManifest(IDvrStreamStore store)
	{
		if (doDebug)
		{
			DvrChannelManifest manifestChannel = store.getManifest().getManifestChannel(9);
			DvrManifestEntry entry1 = manifestChannel.getFirstEntry();
			DvrManifestEntry entry2 = manifestChannel.getLastRecordedEntry();
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.subSequence("", 35 * 51),
					store.getStreamName(),
					entry1.getIndex(),
					entry2.getIndex(),
					entry1,
					entry2));
		}
	}
	
	/**
	 * The entries are copied under the lock and examined outside it. A rebuild happens only with
	 * two or more renditions, when the index lies past some entry's last playlist index and that
	 * entry does not hold it. The rebuild is always called with false.
	 */
	private final void recalculateIfIndexMissing(long storeIndex)
	{
		boolean needsRecalculated = false;
		boolean utcAligned = false;
		DvrPlaylistAlignmentEntry[] entries; 
		synchronized (this)
		{
			entries = this.sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]); 
		}
		if (entries.length>1)
		{
			for(final DvrPlaylistAlignmentEntry e : entries)
			{
				if (storeIndex>e.getLastPlaylistIndex())
					if (!e.hasEntry(storeIndex))
					{
						needsRecalculated = true;
						break;
					}
			}
		}
		if (needsRecalculated)
			recalculateAlignment(utcAligned);
	}


	@Override
	public void recalculateHighwater()
	{
		if (needsFullRebuild())
			recalculateAlignment(true);	
		else if (needsRecalculated())
			recalculateAlignment(false);	
	}
	
	abstract public void recalculateAlignment(boolean useUTCWhenAvailable);

	/**
	 * Returns true on either of two conditions. The first is that some entry ended on a gap while
	 * some entry, possibly a different one, has drifted more than 500 since its last alignment;
	 * both flags carry across iterations. The second is that any two entries' drifts differ by
	 * more than 100. For example, drifts of 0 and 150 differ by 150, so the result is true.
	 */
	public boolean needsRecalculated()
	{
		int baseIndex=0;
		boolean endedOnGap = false;
		boolean largeDeltaExists = false;
		DvrPlaylistAlignmentEntry[] entries; 
		synchronized (this)
		{
			entries = this.sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);
			if (entries.length<=1)
				return false;
		}
		while(baseIndex<entries.length)
		{
			DvrPlaylistAlignmentEntry entry1 = entries[baseIndex];
			if (entry1.endedOnGap())
				endedOnGap = true;
			
			// if the length of the most recent alignment is > n then it makes sense to align again
			long entry1Delta = entry1.getDeltaSinceLastAlignment(alignmentType); 
			if (Math.abs(entry1Delta)>500)
				largeDeltaExists = true;
			
			if (endedOnGap && largeDeltaExists)
				return true;
			
			// if the delta of any entry against any other is > n then it makes sense to align again
			int compareIndex=(baseIndex+1);
			while (compareIndex<entries.length)
			{
				long delta = entry1Delta - entries[compareIndex].getDeltaSinceLastAlignment(alignmentType); 
				if (Math.abs(delta)>100)
					return true;
				++compareIndex;
			}
			++baseIndex;
		}		
		return false;
	}
	
	/**
	 * A single entry needs a rebuild only when it has no store items. With two or more entries, a
	 * rebuild is needed when any entry's last alignment index is missing from its store's manifest
	 * channel. An exception during that lookup counts as present.
	 */
	public boolean needsFullRebuild()
	{
		DvrPlaylistAlignmentEntry[] entries; 
		synchronized (this)
		{
			entries = this.sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]); 
			if (entries.length<1)
				return false;
			
			if (entries.length==1)
			{
				if (entries[0].getStoreItems().isEmpty())
					return true;
				else
					return false;
			}
		}
		for(DvrPlaylistAlignmentEntry entry : entries)
		{
			long storeIndex = entry.getLastAlignmentStoreIndex();
			try {
				DvrManifestEntry manifestEntry = entry.getStore().getManifest().getManifestChannel(alignmentType).getRecordedEntryByIndex((int)storeIndex);
				if (manifestEntry==null)
					return true;
			} catch (Exception e) {

			}
		}
		return false;
	}
	
	/**
	 * Searches the lower bitrates from nearest to lowest, then the higher bitrates from nearest
	 * upward. For a store at 1200 among 300, 600 and 1200, the order is 600, then 300.
	 */
	private final DvrPlaylistAlignmentEntry findAlignedByIndex(IDvrStreamStore store, long index)
	{
		DvrPlaylistAlignmentEntry aligned=null;
		List<DvrPlaylistAlignmentEntry> entries = getAlignmentsBefore(store);
		if (!entries.isEmpty())
		{
			Collections.reverse(entries);
			aligned = findInListByIndex(index, entries);
		}

		if (aligned == null)
		{
			entries = getAlignmentsAfter(store);
			if (!entries.isEmpty())
				aligned = findInListByIndex(index, entries);
		}
		
		return aligned;
	}

	/**
	 * Uses the same nearest-lower-first, then higher, order as findAlignedByIndex, but matches by
	 * time.
	 */
	private final DvrPlaylistAlignmentEntry findAlignedByTime(IDvrStreamStore store, long time)
	{
		DvrPlaylistAlignmentEntry aligned=null;
		List<DvrPlaylistAlignmentEntry> entries = getAlignmentsBefore(store);
		if (!entries.isEmpty())
		{
			Collections.reverse(entries);
			aligned = findInListByTime(time, entries);
		}

		if (aligned == null)
		{
			entries = getAlignmentsAfter(store);
			if (!entries.isEmpty())
				aligned = findInListByTime(time, entries);
		}
		
		return aligned;
	}
	
	/**
	 * Returns the first entry in list order that holds the time, so the caller's ordering decides
	 * which rendition wins.
	 */
	private final DvrPlaylistAlignmentEntry findInListByTime(long time, List<DvrPlaylistAlignmentEntry> alignmentsBefore)
	{
		DvrPlaylistAlignmentEntry aligned=null;
		for(DvrPlaylistAlignmentEntry e : alignmentsBefore)
		{
			if (e.hasEntryByTime(time))
			{
				aligned = e;
				break;
			}
		}
		return aligned;
	}

	/**
	 * Returns the first entry in list order that holds the index, or null if none does.
	 */
	private final DvrPlaylistAlignmentEntry findInListByIndex(long index, List<DvrPlaylistAlignmentEntry> alignmentsBefore)
	{
		DvrPlaylistAlignmentEntry aligned=null;
		for(DvrPlaylistAlignmentEntry e : alignmentsBefore)
		{
			if (e.hasEntry(index))
			{
				aligned = e;
				break;
			}
		}
		return aligned;
	}
	
	@Override
	public String getId()
	{
		return id;
	}

	@Override
	public int getAlignmentType()
	{
		return alignmentType;
	}
	
	/**
	 * Returns the live key view of orderedStores, not a copy as getLowerBitRates and
	 * getHigherBitRates do.
	 */
	@Override
	public synchronized Set<Long>getBitRates()
	{
		return orderedStores.keySet();
	}

	@Override
	public synchronized Set<Long>getLowerBitRates(Long bitrate)
	{
		// headMap excludes the given bitrate, so only strictly lower rates are copied.
		Set<Long> lowerRates = orderedStores.headMap(bitrate).keySet();
		TreeSet<Long>rates = new TreeSet<Long>();
		rates.addAll(lowerRates);
		return rates;
	}

	@Override
	public synchronized Set<Long>getHigherBitRates(Long bitrate)
	{
		// tailMap includes the given bitrate, so it is removed afterwards to leave only strictly
		// higher rates.
		Set<Long> lowerRates = orderedStores.tailMap(bitrate).keySet();
		TreeSet<Long>rates = new TreeSet<Long>();
		rates.addAll(lowerRates);
		rates.remove(bitrate);
		return rates;
	}
	
	@Override
	public synchronized IDvrStreamStore getStore(Long bitRate)
	{
		return orderedStores.get(bitRate);
	}
	
	@Override
	public synchronized DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitRate)
	{
		return sortedMap.get(bitRate);
	}
	
	@Override
	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return timeScale;
	}
	
	public void setTimeScale(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}
	
	@Override
	public int getMinimumGapSize()
	{
		return (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME) ? minimumUtcTimeGapSize : minimumPacketTimeGapSize;
	}
	

	@Override
	public void recordingStarted(IDvrStreamStore store)
	{
	}

	@Override
	public void recordingStopped(IDvrStreamStore store)
	{
	}

	@Override
	public void recordingPaused(IDvrStreamStore store)
	{		
	}

	@Override
	public void recordingResumed(IDvrStreamStore store)
	{		
	}

	@Override
	public void recordingReset(IDvrStreamStore store)
	{
	}

	/**
	 * A time reset is the only recording event this class acts on; it reruns the drift and rebuild
	 * checks.
	 */
	@Override
	public void timeReset(IDvrStreamStore store, long toTime, long previousTime, TimeMapRecord timeRecord)
	{
		recalculateHighwater();
	}
}
