/*
 * Builds the per-bitrate alignment map for a multi-bitrate DVR playlist by turning each stream
 * store's recorded manifest into chunk spans and then into alignment entries. createAlignment
 * first gathers spans from every store, then passes them to createPlaylistMap. createPlaylistMap
 * walks the bitrates in the same order as the span array, so spans[n] belongs to the nth bitrate.
 * For each span it maps a running playlist index and DVR time onto the store's own start index and
 * timecode, then registers the finished entry with the shared playlist alignment. Two
 * property-driven flags control tracing and whether output goes to standard out or the server
 * logger.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Set;
import java.util.TreeSet;

public class DvrMbrSimpleAlignmentResolver implements IDvrMbrAlignmentResolver
{
	/**
	 * Gates the per-span and per-map tracing; when false only the skipped-span message in
	 * createPlaylistMap is logged.
	 */
	private boolean debugEnabled = false;
	/**
	 * When true, log() prints to standard out instead of the server logger.
	 */
	private boolean logToSystem = false;

	private static final Class<DvrMbrSimpleAlignmentResolver> ownerClass = DvrMbrSimpleAlignmentResolver.class;
	
	private IDvrMbrPlaylistAlignment playlistAlignment = null;
			
	public DvrMbrSimpleAlignmentResolver(IDvrMbrPlaylistAlignment playlistAlignment)
	{
		this.playlistAlignment = playlistAlignment;
		
		WMSProperties props = playlistAlignment.getProperties();
		// The current field values are the defaults, so a missing property leaves that flag off.
		debugEnabled = props.getPropertyBoolean(JSON.subSequence("", 25 - -46), debugEnabled);
		logToSystem = props.getPropertyBoolean(JSON.subSequence("", 74 + 6), logToSystem);
	}
	
	public boolean isLogToSystem()
	{
		return logToSystem;
	}

	public void setLogging(boolean logToSystem, boolean debugEnabled)
	{
		this.logToSystem = logToSystem;
		this.debugEnabled = debugEnabled;
	}

	/**
	 * Full rebuild: spans must exist before the map is built, because createPlaylistMap reads them
	 * by bitrate position.
	 */
	public void createAlignment()
	{
		DvrChunkSpans[] spans = this.getStoreSpans();
		this.createPlaylistMap(spans);
	}

	/**
	 * Recomputes spans for each bitrate through its existing alignment entry, then hands them to
	 * updatePlaylistMap.
	 */
	public void updateAlignment()
	{
		DvrChunkSpans[] spans = this.getStoreSpansUpdate();
		this.updatePlaylistMap(spans);
	}
	
	/**
	 * Returns one span collection per bitrate in getBitRates order. idx only advances when a store
	 * exists, so filled slots stay packed at the front of the array.
	 */
	public DvrChunkSpans[] getStoreSpans()
	{
		Set<Long> keySet = playlistAlignment.getBitRates();

		DvrChunkSpans[] spans = new DvrChunkSpans[keySet.size()];

		int idx = 0;
		for (Long bitRate : keySet)
		{
			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			if (store == null)
				continue;

			spans[idx] = createSpans(store,playlistAlignment.getAlignmentType());

			if (debugEnabled)
				logSpans(JSON.subSequence("", 51 * 53) + store.getContextStr(),spans[idx]);
			
			idx++;
		}

		if (debugEnabled)
		{
			idx = 0;
			// The debug pass repeats the same null-store skip so that idx pairs each store with
			// the spans it produced above.
			for (Long bitRate : keySet)
			{
				IDvrStreamStore store = playlistAlignment.getStore(bitRate);
				if (store == null)
					continue;
				
				logSpans(Base64.regionMatches(90 - 44, "") + store.getContextStr(),spans[idx]);
				
				idx++;
			}
		}

		return spans;
	}

	public DvrChunkSpans[] getStoreSpansUpdate()
	{
		Set<Long> keySet = playlistAlignment.getBitRates();

		DvrChunkSpans[] spans = new DvrChunkSpans[keySet.size()];

		int idx = 0;
		// Same walk as getStoreSpans, but also fetches the bitrate's current alignment entry and
		// builds spans through createSpansForEntry.
		for (Long bitRate : keySet)
		{
			DvrPlaylistAlignmentEntry entry = playlistAlignment.getAlignmentByBitrate(bitRate);
			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			if (store == null)
				continue;

			spans[idx] = this.createSpansForEntry(entry,store,playlistAlignment.getAlignmentType());

			if (debugEnabled)
				logSpans(Base64.regionMatches(485 / 128, "") + store.getContextStr(),spans[idx]);
			
			idx++;
		}

		if (debugEnabled)
		{
			idx = 0;
			for (Long bitRate : keySet)
			{
				IDvrStreamStore store = playlistAlignment.getStore(bitRate);
				if (store == null)
					continue;
				
				logSpans(JSON.subSequence("", 1173 / 177) + store.getContextStr(),spans[idx]);
				
				idx++;
			}
		}

		return spans;
	}

	/**
	 * Logs each span with its position in the collection, then logs the collection's gaps under a
	 * context that adds the span identifier.
	 */
	private final void logSpans(String contextStr, DvrChunkSpans spans)
	{
		int size = spans.size();
		for (int i = 0; i < size; i++)
		{
			DvrChunkSpan span = spans.get(i);
			String logStr = String.format(JSON.subSequence("", 88 + 57),contextStr,spans.identifier,i,span);
			log(logStr);
		}

		TreeSet<DvrSpanGap> gaps = spans.gaps;
		this.logGaps(contextStr + " " + spans.identifier,gaps);
	}
	
	private final void logGaps(String contextStr, TreeSet<DvrSpanGap> gaps)
	{
		for (DvrSpanGap gap : gaps)
		{
			String logStr = String.format(JSON.subSequence("", 13 * 57),contextStr,gap);
			log(logStr);			
		}
	}

	/**
	 * Produces at most one span, covering the manifest from its first entry to its last recorded
	 * entry for the alignment type. If either end is missing, the span collection comes back
	 * empty.
	 */
	private final DvrChunkSpans createSpans(IDvrStreamStore store, int alignmentType)
	{
		// while creating spans lets lock down the entire thing so that nothing changes out from under us (particularly the underlying manifest list)
		synchronized(store)
		{
			DvrChunkSpans spans = new DvrChunkSpans(store.getStreamName());
			IDvrManifest manifest = store.getManifest();
			
			DvrManifestEntry firstEntry = manifest.getFirstEntry(alignmentType);
			DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(alignmentType);
			
			if (firstEntry == null || lastEntry == null)
				return spans;
			
			// Example: first start timecode 1000 and last stop timecode 61000 give a duration of
			// 60000 for the whole recorded range.
			long duration = lastEntry.getStopTimecode() - firstEntry.getStartTimecode();
	
			spans.addSpan(
					new DvrChunkSpan(
							firstEntry.getIndex(),
							lastEntry.getIndex(),
							duration,
							firstEntry.getStartTimecode(),
							firstEntry.getPacketStartTime(),
							firstEntry.getUtcStartTime()));
			return spans;
		}
	}

	// the existing entry is not used; spans are rebuilt from the store
	private final DvrChunkSpans createSpansForEntry(DvrPlaylistAlignmentEntry entry, IDvrStreamStore store, int alignmentType)
	{
		DvrChunkSpans newSpans = this.createSpans(store, alignmentType);

		return newSpans;
	}

	/**
	 * Does nothing when there are no spans or no bitrates. n advances in step with the key loop,
	 * so this relies on getBitRates iterating in the same order as when the spans were built.
	 */
	public void createPlaylistMap(DvrChunkSpans spans[])
	{
		Set<Long> keys = playlistAlignment.getBitRates();
		if (ArrayUtils.isEmpty(spans) || CollectionUtils.isEmpty(keys))
			return;

		int alignmentType = this.playlistAlignment.getAlignmentType();
		
		int n = 0;
		
		for (Long bitRate : keys)
		{
			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			IDvrManifest manifest = store.getManifest();

			DvrChunkSpans entrySpans = spans[n];
			
			if (debugEnabled)
				log(String.format(JSON.subSequence("", 58 + 64),Base64.regionMatches(208 / 41, ""),bitRate,store.getStreamName()));

			// A new entry is made for every bitrate, even one whose spans are empty; it is still
			// marked and added below.
			DvrPlaylistAlignmentEntry entry = new DvrPlaylistAlignmentEntry(playlistAlignment,store,bitRate);

			// Each bitrate's playlist starts at index 0 and DVR time 0, which puts all renditions
			// on a shared axis.
			int playlistIndex = 0;
			long playlistDvrTime = 0;
			DvrChunkSpan lastSpan = null;
			
			for (DvrChunkSpan span : entrySpans.getSpans())
			{
				lastSpan = span;
				
				if (debugEnabled)
					log(String.format(JSON.subSequence("", 127 - 17),JSON.subSequence("", 83 - 70),playlistIndex,playlistDvrTime));

				// find the first index that contains the span
				DvrManifestEntry firstIndexEntry = manifest.getRecordedEntryByIndex(alignmentType, (int)span.startIndex);

				// A span whose start index has no recorded entry is logged and skipped without
				// advancing the playlist counters, so the next span takes its place on the axis.
				if (firstIndexEntry == null)
				{
					log(String.format(JSON.subSequence("", 100 + 33),JSON.subSequence("", 80 + 59),span));
					continue;
				}
				else
				{
					// log the index map entry
					if (debugEnabled)
						log(String.format(Base64.regionMatches(636 / 172, ""),Base64.regionMatches(-17 - 26, ""),playlistDvrTime,firstIndexEntry,playlistIndex,span.startIndex,playlistDvrTime - firstIndexEntry.getStartTimecode()));
				}				

				// delta is playlist time minus store time. Example: the first span has store start
				// timecode 5000, so delta is -5000 and a playlist time of 0 maps back to store
				// time 5000.
				long delta = playlistDvrTime - firstIndexEntry.getStartTimecode();
				entry.addSpan(playlistIndex, span.startIndex, playlistDvrTime, delta);

				// Example: a span covering store indexes 10 to 19 with duration 20000 advances the
				// playlist index by 10 and the DVR time by 20000.
				playlistDvrTime += span.duration;
				playlistIndex += (span.endIndex - span.startIndex + 1);
			}

			// Records where the next alignment would continue and the last span seen (null if
			// there were none); this resolver always passes endedOnGap as false.
			entry.markLastAlignment(playlistIndex, playlistDvrTime,lastSpan,false);
			playlistAlignment.add(entry);
			
			n++;
		}
	}
	
	public void updatePlaylistMap(DvrChunkSpans[] spans)
	{
		
	}
	
	/**
	 * Uses standard out or the logger for this class, depending on logToSystem.
	 */
	private final void log(String message)
	{
		if (logToSystem)
			System.out.println(message);
		else
			WMSLoggerFactory.getLogger(ownerClass).info(message);
	}
}
