/*
 * In-memory DVR manifest split into per-type channel manifests, with the time map kept as channel
 * 998. Entries are routed to channels by type, and the next free index is tracked per key. The
 * three media types share key 8, so chunk indexes are common to all of them. Queries pass to the
 * channel for the type and fall back to an empty list, 0, -1, null or the input timecode when that
 * type has no channel. Purging takes two calls: getEntriesToPurge works out the ranges and
 * purgeEntries removes them.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A DVR manifest held in memory: one channel manifest per entry type (0 onMetadata, 8 audio, 9 video,
 * 18 data, 998 time map, 999 codec). Subclasses decide what refreshing the manifest means (persisting it, ...).
 */
public abstract class DvrManifestBase implements IDvrManifest
{
	private static final Class<DvrManifestBase> logClass = DvrManifestBase.class;

	/**
	 * The order used by initialize, importManifest and getEntriesToPurge. The channels TreeMap
	 * also sorts keys ascending, so both orders agree.
	 */
	public static final int[] CHANNEL_TYPES = {0, 8, 9, 18, 998, 999};
	protected static final int[] MEDIA_TYPES = {8, 9, 18};

	/**
	 * Passed to every channel built here. Field initializers run before this class's constructor
	 * calls initialize, but a subclass's own initializers run later, so a subclass value only
	 * reaches channels built by later initialize or deserialize calls.
	 */
	protected int windowSize = 10;
	/**
	 * Sorted by type, so serialize writes the channels in ascending type order.
	 */
	protected Map<Integer, DvrChannelManifest> channels = new TreeMap<Integer, DvrChannelManifest>();
	/**
	 * Next free index per key: 8 for all media types, otherwise the entry type itself. It only
	 * moves up, to the highest index seen plus one; only initialize clears it, and purging leaves
	 * it alone.
	 */
	protected Map<Integer, Integer> nextIndexes = new TreeMap<Integer, Integer>();
	protected boolean manifestRefreshDisabled = false;

	public DvrManifestBase()
	{
		// Builds the fixed channel set so that every CHANNEL_TYPES lookup finds a channel from the
		// start.
		initialize();
	}

	public synchronized void initialize()
	{
		// Clearing both maps drops all entries and index counters, including any extra channels
		// that deserialize added for other types.
		channels.clear();
		nextIndexes.clear();
		for (int type : CHANNEL_TYPES)
			channels.put(type, type == 998 ? new DvrTimeMap() : new DvrChannelManifest(type, false, windowSize, 0));
	}

	/**
	 * While disabled, refreshManifest() does nothing (used while a manifest is being loaded).
	 */
	public void disableManifestRefresh(boolean disable)
	{
		this.manifestRefreshDisabled = disable;
	}

	public void addToManifest(List<DvrManifestEntry> entries)
	{
		// A null list is ignored, and null entries inside the list are skipped.
		if (entries == null)
			return;
		synchronized (this)
		{
			for (DvrManifestEntry entry : entries)
			{
				if (entry == null)
					continue;
				DvrChannelManifest channel = channels.get(entry.getType());
				// A type with no channel (one outside CHANNEL_TYPES and not added by deserialize)
				// is logged and dropped without moving any index.
				if (channel == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn("DvrManifestBase.addToManifest: unknown entry type: " + entry);
					continue;
				}
				channel.addToManifest(entry);
				// Example: video entry 41 then audio entry 40 both use key 8, and afterwards
				// getNextChunkIndex returns 42. A later, lower index never moves it back.
				int key = isMediaType(entry.getType()) ? 8 : entry.getType();
				Integer next = nextIndexes.get(key);
				if (next == null || next.intValue() <= entry.getIndex())
					nextIndexes.put(key, entry.getIndex() + 1);
			}
		}
	}

	public void importManifest(IDvrManifest manifest, boolean reset)
	{
		// With reset set, this manifest is cleared first, even when the source is null.
		if (reset)
			initialize();
		if (manifest == null)
			return;
		// Copies only the recorded entries of the standard channel types, through addToManifest,
		// so the next indexes update just as they do for entries added directly.
		for (int type : CHANNEL_TYPES)
		{
			DvrChannelManifest channel = manifest.getManifestChannel(type);
			if (channel != null)
				addToManifest(channel.getRecordedEntries());
		}
	}

	public DvrChannelManifest getManifestChannel(int type)
	{
		return channels.get(type);
	}

	public DvrTimeMap getTimeMap()
	{
		// Relies on initialize having put a DvrTimeMap under 998. deserialize reuses existing
		// channel objects, so that stays true after loading.
		return (DvrTimeMap)channels.get(998);
	}

	protected static boolean isMediaType(int type)
	{
		// These three types share the chunk index key 8.
		return type == 8 || type == 9 || type == 18;
	}

	private final boolean hasEntries(int type)
	{
		DvrChannelManifest channel = channels.get(type);
		// A missing channel counts as having no entries.
		return channel != null && !channel.isEmpty();
	}

	public boolean hasAudio()
	{
		return hasEntries(8);
	}

	public boolean hasVideo()
	{
		return hasEntries(9);
	}

	public boolean hasData()
	{
		return hasEntries(18);
	}

	public boolean hasOnMetadata()
	{
		return hasEntries(0);
	}

	public long getDvrTime(int type)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? -1 : channel.getDvrTime();
	}

	private final synchronized int getNextIndex(int key)
	{
		Integer next = nextIndexes.get(key);
		// Returns 0 before any entry for that key has been added or deserialized.
		return next == null ? 0 : next.intValue();
	}

	public int getNextChunkIndex()
	{
		// One counter covers audio, video and data chunks together.
		return getNextIndex(8);
	}

	public int getNextCodecIndex()
	{
		return getNextIndex(999);
	}

	public int getNextMetadataIndex()
	{
		return getNextIndex(0);
	}

	public int getNextTimeMapIndex()
	{
		return getNextIndex(998);
	}

	public DvrManifestCodecEntry getCodecEntryForTime(long dvrTime)
	{
		// Returns null when the entry found is not a codec entry or when there is none. Channel
		// 999 must exist, which initialize ensures.
		DvrManifestEntry entry = channels.get(999).getRecordedEntryStartingBeforeTime(dvrTime, true);
		return entry instanceof DvrManifestCodecEntry ? (DvrManifestCodecEntry)entry : null;
	}

	public DvrManifestEntry getMetadataEntryForTime(long dvrTime)
	{
		// Like the codec lookup, but the entry comes back untyped; channel 0 must exist.
		return channels.get(0).getRecordedEntryStartingBeforeTime(dvrTime, true);
	}

	public DvrManifestEntry getFirstEntry(int type)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? null : channel.getFirstEntry();
	}

	public DvrManifestEntry getLastRecordedEntry(int type)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? null : channel.getLastRecordedEntry();
	}

	public DvrManifestEntry getRecordedEntryByIndex(int type, int index)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? null : channel.getRecordedEntryByIndex(index);
	}

	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long startTimecode)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? null : channel.getRecordedEntryByTimeKey(startTimecode);
	}

	public List<DvrManifestEntry> getRecordedEntries(int type)
	{
		DvrChannelManifest channel = channels.get(type);
		// Gives a new empty list, never null, when the type has no channel; the other list queries
		// below do the same.
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries();
	}

	public List<DvrManifestEntry> getRecordedEntries(int type, long startTimecode)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries(startTimecode);
	}

	public List<DvrManifestEntry> getRecordedEntries(int type, long startTimecode, long stopTimecode)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries(startTimecode, stopTimecode);
	}

	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long startTimecode, int rangeSize)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntriesWithLimit(startTimecode, rangeSize);
	}

	public int getNumberRecordedEntries(int type, long startTimecode, long endTime)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? 0 : channel.getNumberRecordedEntries(startTimecode, endTime);
	}

	public List<DvrManifestEntry> getLiveEntries(int type, long startTimecode)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getLiveEntries(startTimecode);
	}

	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long startTimecode, int maxNumberEntries)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getLiveEntriesWithLimit(startTimecode, maxNumberEntries);
	}

	public int getNumberLiveEntries(int type, long startTimecode)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? 0 : channel.getNumberLiveEntries(startTimecode);
	}

	public long getClosestStartTime(int type, long timecode)
	{
		DvrChannelManifest channel = channels.get(type);
		// Without a channel the timecode comes back unchanged, and the two expand methods below do
		// the same.
		return channel == null ? timecode : channel.getClosestStartTime(timecode);
	}

	public long expandStartTime(int type, long timecode)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? timecode : channel.expandStartTime(timecode);
	}

	public long expandEndTime(int type, long timecode)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? timecode : channel.expandEndTime(timecode);
	}

	/**
	 * Media chunks that end before purgeTime; of the time map, codec and onMetadata entries those
	 * before the one still in force at purgeTime.
	 */
	public synchronized DvrManifestEntryRangeGroup getEntriesToPurge(long purgeTime)
	{
		DvrManifestEntryRangeGroup group = new DvrManifestEntryRangeGroup();
		for (int type : CHANNEL_TYPES)
		{
			DvrChannelManifest channel = channels.get(type);
			if (channel == null || channel.isEmpty())
				continue;
			if (isMediaType(type))
			{
				// Media channels lose whole chunks that end before purgeTime.
				DvrManifestEntryRange range = channel.getLiveRangeEndingBeforeTime(purgeTime);
				if (range != null && !range.isEmpty())
					group.addRange(range);
			}
			else
			{
				// Other channels keep the entry in force at purgeTime and lose only the ones
				// before it. Example: time-map entries 3 to 7 with entry 6 in force give the range
				// 3 to 5. If the first entry is itself in force, nothing is purged.
				DvrManifestEntry current = channel.getRecordedEntryStartingBeforeTime(purgeTime, true);
				DvrManifestEntry first = channel.getFirstEntry();
				if (current != null && first != null && first.getIndex() < current.getIndex())
					group.addRange(new DvrManifestEntryRange(type, first.getIndex(), current.getIndex() - 1));
			}
		}
		return group;
	}

	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup purgeRequest)
	{
		List<DvrManifestEntry> removed = new ArrayList<DvrManifestEntry>();
		if (purgeRequest == null)
			return removed;
		synchronized (this)
		{
			// Loops over a copy of the request's range list, so the loop does not run over the
			// caller's list directly.
			for (DvrManifestEntryRange range : new ArrayList<DvrManifestEntryRange>(purgeRequest.ranges))
			{
				DvrChannelManifest channel = channels.get(range.getType());
				// Ranges for types with no channel, and empty ranges, are skipped. nextIndexes are
				// left as they were, so new entries never reuse purged indexes.
				if (channel != null && !range.isEmpty())
					removed.addAll(channel.remove(range));
			}
		}
		return removed;
	}

	/**
	 * The channels one after the other, each as DvrChannelManifest.serialize writes it, after their count.
	 */
	public synchronized byte[] serialize(boolean serializeEmptyEntryList)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		try
		{
			// The count covers every channel, empty ones included; serializeEmptyEntryList is
			// passed on to decide what an empty channel writes.
			out.writeInt(channels.size());
			for (DvrChannelManifest channel : channels.values())
				channel.serialize(out, serializeEmptyEntryList);
			out.flush();
		}
		catch (Exception e)
		{
			// On a write failure the error is logged and the bytes written up to that point are
			// returned.
			WMSLoggerFactory.getLogger(logClass).error("DvrManifestBase.serialize: ", e);
		}
		return bos.toByteArray();
	}

	public synchronized void deserialize(byte[] data)
	{
		try
		{
			ByteBuffer buffer = ByteBuffer.wrap(data);
			int count = buffer.getInt();
			for (int i = 0; i < count; i++)
			{
				// Reads the type without moving the position: the int one byte past the current
				// position, so each channel record has one byte before its type.
				// channel.deserialize then reads the whole record.
				int type = buffer.getInt(buffer.position() + 1);
				DvrChannelManifest channel = channels.get(type);
				if (channel == null)
				{
					// A type with no channel gets a new plain channel, so its record is still read
					// and the buffer stays in step for the next record.
					channel = new DvrChannelManifest(type, false, windowSize, 0);
					channels.put(type, channel);
				}
				channel.deserialize(buffer);
				// Next indexes only move up from the loaded data. Existing channel objects are
				// reused rather than replaced.
				if (!channel.isEmpty())
				{
					int key = isMediaType(type) ? 8 : type;
					int last = channel.getLastRecordedIndex();
					Integer next = nextIndexes.get(key);
					if (next == null || next.intValue() <= last)
						nextIndexes.put(key, last + 1);
				}
			}
		}
		catch (Exception e)
		{
			// Bad data, such as a null array, a buffer too short or a broken record, is logged.
			// Channels read before the failure keep what they loaded.
			WMSLoggerFactory.getLogger(logClass).error("DvrManifestBase.deserialize: ", e);
		}
	}
}
