/*
 * Builds, and later extends, an alignment that places each bitrate's store of recorded chunks on a
 * shared playlist timeline held by the IDvrMbrPlaylistAlignment given to the constructor.
 * createAlignment and updateAlignment run the same four steps in order: read each store's chunks
 * into DvrChunkSpans, find gaps inside and at the ends of each store's spans, remove the stretches
 * where every store has a gap, and write playlist entries. Gaps that remain are filled with chunks
 * borrowed from other bitrates' stores, found by findAlternateEntry. The spans array is indexed by
 * the iteration order of getBitRates, so each step pairs spans[k] with the k-th bitrate.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Keeps only configuration between calls; every call gets its spans and gaps anew and writes its
 * results back into the playlist alignment.
 */
public class DvrMbrAlignmentResolver implements IDvrMbrAlignmentResolver
{
	/**
	 * Cached at construction and used only for remnant lengths and gap-filling steps; other steps
	 * read the alignment's minimum gap size again on each call.
	 */
	private int minimumGapSize;
	/**
	 * Logging switches, off by default and overridable by properties in the constructor or by
	 * setLogging; logToSystem sends all output to standard output instead of the logger.
	 */
	private boolean logSpans = false;
	private boolean logDetails = false;
	private boolean logGapMath = false;
	private boolean logToSystem = false;
	
	/**
	 * Source of bitrates, stores, time scale, alignment type and minimum gap size, and the sink
	 * that receives each finished DvrPlaylistAlignmentEntry.
	 */
	private IDvrMbrPlaylistAlignment playlistAlignment = null;					
	
	private static final Class<DvrMbrAlignmentResolver> f_class = DvrMbrAlignmentResolver.class;

	public DvrMbrAlignmentResolver(IDvrMbrPlaylistAlignment playlistAlignment)
	{
		this.playlistAlignment = playlistAlignment;
		// Read once here, so a later change on the alignment reaches the per-call minGapSize
		// locals but not this cached copy.
		this.minimumGapSize = this.playlistAlignment.getMinimumGapSize();
		
		WMSProperties properties = playlistAlignment.getProperties();
		// Each flag keeps its current value when its property is absent.
		logSpans = properties.getPropertyBoolean(JSON.subSequence("", 1555 / 235), logSpans);
		logDetails = properties.getPropertyBoolean(JSON.subSequence("", 82 + 75), logDetails);
		logGapMath = properties.getPropertyBoolean(JSON.subSequence("", 35 * 15), logGapMath);
		logToSystem = properties.getPropertyBoolean(JSON.subSequence("", 25 + 51), logToSystem);

		// Field initializers run before the constructor body, so the default passed here is the
		// 1000 set on the field declaration.
		maxTimeDifference = properties.getPropertyInt(JSON.subSequence("", 21 * 35), maxTimeDifference);
	}
	
	public boolean isLogToSystem()
	{
		return logToSystem;
	}

	/**
	 * Replaces all four logging switches at once, overriding whatever the properties set.
	 */
	public void setLogging(boolean logToSystem, boolean logSpans, boolean logDetails, boolean logGapMath)
	{
		this.logToSystem = logToSystem;
		this.logSpans = logSpans;
		this.logDetails = logDetails;
		this.logGapMath = logGapMath;
	}

	@Override
	public void createAlignment()
	{
		// Order matters: both gap passes must finish for every store before removeDuplicateGaps
		// intersects them, and the map is then built from the spans and gaps that are left.
		DvrChunkSpans spans[] = getStoreSpans();

		deduceInteriorGaps(spans);
		deduceExteriorGaps(spans);
		removeDuplicateGaps(spans);
		createPlaylistMap(spans);
	}

	@Override
	public void updateAlignment()
	{
		// Same pipeline as createAlignment, but spans cover only chunks recorded after each
		// store's last aligned chunk, and the map is appended to the existing entries instead of
		// built anew.
		DvrChunkSpans spans[] = getStoreSpansUpdate();

		deduceInteriorGaps(spans);
		deduceExteriorGaps(spans);
		removeDuplicateGaps(spans);
		updatePlaylistMap(spans);
	}
	
	/**
	 * Builds one DvrChunkSpans per bitrate from the whole recorded manifest. A null store is
	 * skipped without advancing i, so the array keeps its full size with null slots at the end and
	 * later stores shifted forward; the deduce steps skip null slots.
	 */
	public DvrChunkSpans[] getStoreSpans()
	{
		Set<Long> bitrates = this.playlistAlignment.getBitRates();
		DvrChunkSpans spans[] = new DvrChunkSpans[bitrates.size()];
		int i = 0;
		for (Long bitrate : bitrates)
		{
			IDvrStreamStore store = this.playlistAlignment.getStore(bitrate);
			if (store != null)
			{
				spans[i] = buildSpansFromManifest(store, this.playlistAlignment.getAlignmentType());
				spans[i].setBitrate(bitrate);
				if (this.logSpans)
					logSpans(Base64.regionMatches(-38 - 60, "") + store.getContextStr(), spans[i]);
				i++;
			}
		}
		// Logs the spans a second time, walking the bitrates in the same order and advancing j
		// only for non-null stores so each line pairs with the spans built for that store.
		if (this.logSpans)
		{
			int j = 0;
			for (Long bitrate : bitrates)
			{
				IDvrStreamStore store = this.playlistAlignment.getStore(bitrate);
				if (store != null)
				{
					logSpans(Base64.regionMatches(58 + 116, "") + store.getContextStr(), spans[j]);
					j++;
				}
			}
		}
		
		return spans;
	}
	
	/**
	 * Like getStoreSpans, but each store's spans start after the chunk recorded in that bitrate's
	 * existing alignment entry, so an entry must already exist for every bitrate that has a store.
	 */
	public DvrChunkSpans[] getStoreSpansUpdate()
	{
		Set<Long> bitrates = this.playlistAlignment.getBitRates();
		DvrChunkSpans spans[] = new DvrChunkSpans[bitrates.size()];
		int i = 0;
		for (Long bitrate : bitrates)
		{
			DvrPlaylistAlignmentEntry pae = this.playlistAlignment.getAlignmentByBitrate(bitrate);
			IDvrStreamStore store = this.playlistAlignment.getStore(bitrate);
			if (store != null)
			{
				spans[i] = buildSpansFromAlignment(pae, store, this.playlistAlignment.getAlignmentType());
				spans[i].setBitrate(bitrate);
				if (this.logSpans)
					logSpans(Base64.regionMatches(63 + 40, "") + store.getContextStr(), spans[i]);
				i++;
			}
		}
		if (this.logSpans)
		{
			int j = 0;
			for (Long bitrate : bitrates)
			{
				IDvrStreamStore store = this.playlistAlignment.getStore(bitrate);
				if (store != null)
				{
					logSpans(JSON.subSequence("", 61 * 57) + store.getContextStr(), spans[j]);
					j++;
				}
			}
		}

		return spans;
	}

	/**
	 * Logs one line per span with its position, then every gap recorded on the spans.
	 */
	private final void logSpans(String context, DvrChunkSpans spans)
	{
		
		int size = spans.size();
		for(int i=0; i<size; i++)
		{
			DvrChunkSpan span = spans.get(i);
			logMessage(String.format(Base64.regionMatches(21 - -38, ""), context, spans.identifier, i, span));
		}
		
		TreeSet<DvrSpanGap> gaps = spans.gaps;
		logGaps(context + ' ' + spans.identifier, gaps);
	}

	private final void logGaps(String context, TreeSet<DvrSpanGap> gaps)
	{
		
		for (DvrSpanGap gap : gaps)
			logMessage(String.format(Base64.regionMatches(67 + 5, ""), context, gap));
	}

	/**
	 * Turns a store's recorded manifest into spans, one per recorded time-map entry from the one
	 * starting before the first chunk up to the last recorded one. Each missing piece (manifest,
	 * first or last entry, time map, start or stop entry, range) logs a warning and returns the
	 * spans built so far.
	 */
	private final DvrChunkSpans buildSpansFromManifest(IDvrStreamStore store, int manifestType)
	{
		// Holds the store's monitor for the whole read, so other code synchronizing on the store
		// waits until the spans are built.
		synchronized(store)
		{
			String streamName = store == null? "":store.getStreamName();
			if (streamName == null)
				streamName = "";
			DvrChunkSpans spans =  new DvrChunkSpans(streamName);
			try
			{
				IDvrManifest manifest = store.getManifest();
				if (manifest == null)
				{
					logWarning(String.format(Base64.regionMatches(21 * 27, ""), Base64.regionMatches(43 + 49, ""), streamName));
					return spans;
				}

				DvrManifestEntry firstEntry = manifest.getFirstEntry(manifestType);
				DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(manifestType);
				if (firstEntry == null || lastEntry == null)
				{
					logWarning(String.format(Base64.regionMatches(69 + 68, ""), Base64.regionMatches(-38 - -6, ""), streamName, firstEntry, lastEntry));
					return spans;
				}

				IDvrTimeMap timemap = manifest.getTimeMap();
				if (timemap == null)
				{
					logWarning(String.format(JSON.subSequence("", -19 - -38), JSON.subSequence("", 36 - -32), streamName));
					return spans;
				}				

				// Starting from the record that begins before the first chunk's start lets the
				// first span cover that chunk even when its record began earlier.
				DvrManifestTimeMapEntry startEntry = (DvrManifestTimeMapEntry)timemap.getRecordedEntryStartingBeforeTime(firstEntry.getStartTimecode(), true);
				if (startEntry != null)
				{
					int startIndex = startEntry.getIndex();				
					DvrManifestTimeMapEntry stopEntry = (DvrManifestTimeMapEntry)timemap.getLastRecordedEntry();
					if (stopEntry != null)
					{
						List range = timemap.getRecordedEntriesInRange(startIndex, stopEntry.getIndex());
						if (range != null)
						{
							int ndx = 0;
							int size = range.size();
							// Each span lasts until the next record's DVR time and covers chunks
							// up to just before the next record's chunk. Example: first chunk
							// index 5 starting at 2000, records at 10000 and 25000 with chunk
							// indexes 9 and 14, last chunk 20 stopping at 40000: durations 8000,
							// 15000, 15000 and ranges 5..8, 9..13, 14..20.
							long current = firstEntry.getStartTimecode();

							long durations[] = new long[size];
							// One extra slot holds one past the last chunk index, so every span's
							// endIndex is the next slot minus one.
							long indexes[] = new long[size + 1];

							indexes[ndx] = firstEntry.getIndex();
							ndx++;
							while(ndx < range.size())
							{
								DvrManifestTimeMapEntry entry = (DvrManifestTimeMapEntry)range.get(ndx);
								long localTime = entry.getTimeMapping().dvrTime;
								
								indexes[ndx] = entry.getChunkIndex();
								durations[ndx-1] = localTime - current;
								ndx++;
								current = localTime;
							}

							durations[size-1] = lastEntry.getStopTimecode() - current;
							indexes[size] = lastEntry.getIndex() + 1;

							for(int i=0; i<size; i++)
							{
								DvrManifestTimeMapEntry entry = (DvrManifestTimeMapEntry)range.get(i);
								TimeMapRecord tmr = entry.getTimeMapping();
								DvrChunkSpan span = DvrChunkSpan.create(tmr);
								span.duration = durations[i];
								span.startIndex = indexes[i];
								span.endIndex = indexes[i+1]-1;
								// The first record may start before the first recorded chunk, so
								// its timestamps are raised to at least that chunk's start times.
								if (i == 0)
								{
									span.dvrTime = Math.max(span.dvrTime, firstEntry.getStartTimecode());									
									span.utcTimecode = Math.max(span.utcTimecode, firstEntry.getUtcStartTime());									
									span.packetTimecode = Math.max(span.packetTimecode, firstEntry.getPacketStartTime());									
								}
								spans.addSpan(span);
							}
						}
						else
							logWarning(String.format(Base64.regionMatches(-51 - -8, ""), Base64.regionMatches(663 / 99, ""), streamName, startIndex, stopEntry.getIndex()));
					}
					else
						logWarning(String.format(Base64.regionMatches(66 - 11, ""), JSON.subSequence("", -34 - 30), streamName));
				}
				else
					logWarning(String.format(Base64.regionMatches(69 + 27, ""), JSON.subSequence("", 5 * 5), streamName, firstEntry));
				return spans;
			}
			catch(Exception e)
			{
				// An exception while reading returns whatever spans were added before it, with the
				// message logged as a warning.
				logWarning(String.format(Base64.regionMatches(-7 - 24, ""), JSON.subSequence("", 43 * 9), streamName, e.getMessage()));
				return spans;
			}
		}
	}
	
	/**
	 * Same span construction as buildSpansFromManifest, limited to chunks after pae's last aligned
	 * store index; the spans stay empty when no such chunk is recorded.
	 */
	private final DvrChunkSpans buildSpansFromAlignment(DvrPlaylistAlignmentEntry pae, IDvrStreamStore store, int manifestType)
	{
		synchronized(store)
		{
			String streamName = store.getStreamName();
			DvrChunkSpans spans =  new DvrChunkSpans(streamName);

			IDvrManifest manifest = store.getManifest();
			long lastAlignedIndex = pae.getLastAlignmentStoreIndex();

			// Tries the chunk right after the last aligned one; if it isn't recorded, the
			// manifest's first chunk is used only when it lies past the aligned point. Example:
			// last aligned 41 and chunk 42 absent, a first chunk of 45 starts at 45, while a first
			// chunk of 40 gives no new spans.
			DvrManifestEntry firstEntry = manifest.getRecordedEntryByIndex(manifestType, (int)lastAlignedIndex + 1);
			if (firstEntry == null)
			{
				firstEntry = manifest.getFirstEntry(manifestType);
				if (firstEntry != null && firstEntry.getIndex() <= lastAlignedIndex)
					firstEntry = null;
			}
			
			DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(manifestType);
			if (firstEntry != null && lastEntry != null)
			{
				IDvrTimeMap timemap = manifest.getTimeMap();
				DvrManifestTimeMapEntry startEntry = (DvrManifestTimeMapEntry)timemap.getRecordedEntryStartingBeforeTime(firstEntry.getStartTimecode(), true);
				
				int startIndex = startEntry.getIndex();				
				DvrManifestTimeMapEntry stopEntry = (DvrManifestTimeMapEntry)timemap.getLastRecordedEntry();
				List range = timemap.getRecordedEntriesInRange(startIndex, stopEntry.getIndex());

				int ndx = 0;
				int size = range.size();
				long current = firstEntry.getStartTimecode();

				long durations[] = new long[size];
				long indexes[] = new long[size + 1];

				indexes[ndx] = firstEntry.getIndex();
				ndx++;
				while(ndx < range.size())
				{
					DvrManifestTimeMapEntry entry = (DvrManifestTimeMapEntry)range.get(ndx);
					long localTime = entry.getTimeMapping().dvrTime;
					
					indexes[ndx] = entry.getChunkIndex();
					durations[ndx-1] = localTime - current;
					ndx++;
					current = localTime;
				}

				durations[size-1] = lastEntry.getStopTimecode() - current;
				indexes[size] = lastEntry.getIndex() + 1;

				for(int i=0; i<size; i++)
				{
					DvrManifestTimeMapEntry entry = (DvrManifestTimeMapEntry)range.get(i);
					TimeMapRecord tmr = entry.getTimeMapping();
					DvrChunkSpan span = DvrChunkSpan.create(tmr);
					span.duration = durations[i];
					span.startIndex = indexes[i];
					span.endIndex = indexes[i+1]-1;
					if (i == 0)
					{
						span.dvrTime = Math.max(span.dvrTime, firstEntry.getStartTimecode());									
						span.utcTimecode = Math.max(span.utcTimecode, firstEntry.getUtcStartTime());									
						span.packetTimecode = Math.max(span.packetTimecode, firstEntry.getPacketStartTime());									
					}
					spans.addSpan(span);
				}
			}
			return spans;
		}
	}
	
	// Find an alternate chunk for the one that contains an input timecode
	private int maxTimeDifference = 1000;
	/**
	 * Searches other bitrates for a recorded chunk near timecode in the given timescale, returning
	 * the first within maxTimeDifference, else the closest found, else null. A store is considered
	 * only if it carries audio when this store does and video when this store does.
	 */
	final DvrMbrAlternateEntry findAlternateEntry(IDvrStreamStore store, int manifestType, long timecode, DvrTimeScale timescale, Long bitrate)
	{
		long minDiff = Long.MAX_VALUE;
		DvrMbrAlternateEntry alt = null;
		
		if (logDetails)
			logMessage(Base64.regionMatches(993 / 199, "") + timecode + Base64.regionMatches(77 + 23, "") + timescale + JSON.subSequence("", 44 - -24) + bitrate);

		boolean chkAudio = false;						
		if (store.hasAudio())
			chkAudio = true;
		boolean chkVideo = false;						
		if (store.hasVideo())
			chkVideo = true;

		// Lower bitrates are tried first, walked backwards through the set's iteration order;
		// higher ones follow in forward order, so a near-enough lower candidate is returned before
		// any higher one is looked at.
		Set<Long> lowerKeys = this.playlistAlignment.getLowerBitRates(bitrate);
		
		// Look in the lower bitrates first, then in the higher ones
		if (!CollectionUtils.isEmpty(lowerKeys))
		{
			String direction = JSON.subSequence("", 23 * 5);
			Long bitrateKeys[] = lowerKeys.toArray(
					new Long[0]
					);

			for(int i = (bitrateKeys.length - 1); i >= 0; i--)
			{
				// The parameter is reused for each candidate store; the audio and video
				// requirements were taken from the original store above.
				store = this.playlistAlignment.getStore(bitrateKeys[i]);
				if (
					((chkAudio == false) || store.hasAudio()) &&
					((chkVideo == false) || store.hasVideo())
					)
				{
					DvrManifestEntry entry = findClosestManifestEntry(manifestType, timecode, timescale, store);
					if (entry != null)
					{
						DvrMbrAlternateEntry candidate = new DvrMbrAlternateEntry(entry, store);
						long diff = Long.MAX_VALUE;
						if (timescale == DvrTimeScale.PACKET_TIME)
							diff = Math.abs(entry.getPacketStartTime() - timecode);
						else
						if (timescale == DvrTimeScale.UTC_TIME)
							diff = Math.abs(entry.getUtcStartTime() - timecode);
						else
							diff = Math.abs(entry.getStartTimecode() - timecode);
						
						// Example with maxTimeDifference 1000: a first candidate 1500 away is kept
						// as the closest so far, and a second 700 away is returned at once. Ties
						// keep the earlier candidate because the comparison is strict.
						if (diff < maxTimeDifference)
						{
							if (logDetails)
								logMessage(String.format(JSON.subSequence("", -26 - 41), Base64.regionMatches(41 * 57, ""), direction, bitrate, store.getStreamName(), entry));
							return candidate;
						}
						else
						if (diff < minDiff)
						{
							if (logDetails)
								logMessage(String.format(JSON.subSequence("", 14 - -55), Base64.regionMatches(996 / 167, ""), direction, bitrate, diff, store.getStreamName(), entry));
							alt = candidate;
							minDiff = diff;
						}
					}
				}
			}
		}
		
		// The higher search shares minDiff and alt with the lower one, so when nothing is near
		// enough the result is the closest candidate across both.
		Set<Long> higherKeys = this.playlistAlignment.getHigherBitRates(bitrate);
		if (!CollectionUtils.isEmpty(higherKeys))
		{
			String direction = Base64.regionMatches(507 / 156, "");
			for (Long higherBitrate : higherKeys)
			{
				store = this.playlistAlignment.getStore(higherBitrate);
				if (
					((chkAudio == false) || store.hasAudio()) &&
					((chkVideo == false) || store.hasVideo())
					)
				{
					DvrManifestEntry entry = findClosestManifestEntry(manifestType, timecode, timescale, store);
					if (entry != null)
					{
						DvrMbrAlternateEntry candidate = new DvrMbrAlternateEntry(entry, store);
						long diff = Long.MAX_VALUE;
						if (timescale == DvrTimeScale.PACKET_TIME)
							diff = Math.abs(entry.getPacketStartTime() - timecode);
						else
						if (timescale == DvrTimeScale.UTC_TIME)
							diff = Math.abs(entry.getUtcStartTime() - timecode);
						else
							diff = Math.abs(entry.getStartTimecode() - timecode);
						
						if (diff < maxTimeDifference)
						{
							if (logDetails)
								logMessage(String.format(Base64.regionMatches(-37 - 52, ""), Base64.regionMatches(426 / 140, ""), direction, bitrate, store.getStreamName(), entry));
							return candidate;
						}
						else
						if (diff < minDiff)
						{
							if (logDetails)
								logMessage(String.format(Base64.regionMatches(25 * 55, ""), Base64.regionMatches(29 + 92, ""), direction, bitrate, diff, store.getStreamName(), entry));
							alt = candidate;
							minDiff = diff;
						}
					}
				}
			}
		}
		// Only logged when details are on; callers treat null as no alternate for this point of
		// the gap.
		if (logDetails && (alt == null))
			WMSLoggerFactory.getLogger(f_class).warn(String.format(Base64.regionMatches(36 + 23, ""), Base64.regionMatches(72 + 112, "")));

		return alt;
	}
	
	/**
	 * Converts timecode to DVR time with the store's time map and returns the recorded chunk whose
	 * start is closest, only if within maxTimeDifference of it; null when the time map does not
	 * contain the timecode.
	 */
	private final DvrManifestEntry findClosestManifestEntry(int manifestType, long timecode, DvrTimeScale timescale, IDvrStreamStore store)
	{
		DvrManifestEntry entry = null;
		
		IDvrManifest manifest = store.getManifest();
		IDvrTimeMap timeMap = manifest.getTimeMap();
		if (timeMap.containsTime(timecode, timescale))
		{
			timecode = timeMap.toDvr(timecode, timescale);
			long startKey = manifest.getClosestStartTime(manifestType, timecode);
			if (Math.abs(startKey - timecode) <= maxTimeDifference)
				entry = manifest.getRecordedEntryByTimeKey(manifestType, startKey);
		}
		
		return entry;
	}

	/////////////////////////////////////////////////////////////////////////////////////////
	// Deduce gaps between the spans of an MBR stream
	//
	protected void deduceInteriorGaps(DvrChunkSpans[] spans)
	{
		// Records a gap wherever a span starts later than the previous span's start plus its
		// duration by more than the minimum gap size; tsNdx counts stores only for logging.
		// Example: previous start 10000, duration 4000, next start 20000, minimum 500 gives a gap
		// from 14000 to 20000; a next start of 13000 is only logged.
		int tsNdx = 0;
		
		long lastUtc = 0;
		long lastPac = 0;
		
		DvrTimeScale timescale = this.playlistAlignment.getTimeScale();
		int minGapSize = this.playlistAlignment.getMinimumGapSize();
		
		for(DvrChunkSpans chunks : spans)
		{
			if (chunks == null)
				continue;

			int size = chunks.size();
			if (size == 0)
				continue;
			
			DvrChunkSpan span = chunks.get(0);
			lastPac = span.packetTimecode;
			lastUtc = span.utcTimecode;
			
			long lastDuration = span.duration;

			for(int i=1; i<size; i++)
			{
				DvrChunkSpan thisSpan = chunks.get(i);
				if (logDetails)
					logMessage(String.format(JSON.subSequence("", 97 - 10), Base64.regionMatches(63 * 57, ""), tsNdx, i, thisSpan, timescale));
				// A null span is skipped without updating the previous values, so the next span is
				// compared with the last non-null one.
				if (thisSpan == null)
					continue;
				
				long pacTimecode = thisSpan.packetTimecode;
				long utcTimecode = thisSpan.utcTimecode;
				// Packet time compares packet timecodes; every other timescale compares UTC
				// timecodes.
				if (timescale == DvrTimeScale.PACKET_TIME)
				{
					long calculatedTimecode = lastPac + lastDuration;
					long diff = Math.abs(calculatedTimecode - pacTimecode);
					if (diff > minGapSize)
					{
						if (pacTimecode > calculatedTimecode)
						{
							DvrSpanGap gap = new DvrSpanGap(timescale, calculatedTimecode, pacTimecode);
							chunks.addGap(gap);
							if (logDetails)
								logMessage(String.format(Base64.regionMatches(17 * 57, ""), JSON.subSequence("", 41 + 83), gap));
						}
						else
						{
							if (logDetails)
							logMessage(String.format(JSON.subSequence("", 51 * 47), Base64.regionMatches(27 + 99, ""), calculatedTimecode, pacTimecode));
						}
					}
				}
				else
				{
					long calculatedTimecode = lastUtc + lastDuration;
					long diff = Math.abs(calculatedTimecode - utcTimecode);
					if (diff > minGapSize)
					{
						if (utcTimecode > calculatedTimecode)
						{
							DvrSpanGap gap = new DvrSpanGap(timescale, calculatedTimecode, utcTimecode);
							chunks.addGap(gap);
							if (logDetails)
								logMessage(String.format(JSON.subSequence("", 58 - 28), Base64.regionMatches(127 - 12, ""), gap));
						}
						else
						{
							if (logDetails)
								logMessage(String.format(Base64.regionMatches(58 - -59, ""), JSON.subSequence("", 827 / 204), calculatedTimecode, utcTimecode));
						}
					}
				}
				lastPac = pacTimecode;
				lastUtc = utcTimecode;
				
				lastDuration = thisSpan.duration;
			}
			tsNdx++;
		}
	}

	/**
	 * Adds gaps at the ends of each store's spans so all stores cover the same overall range. The
	 * first pass finds the earliest start and latest end among stores with spans; a store with no
	 * new spans adds only the end of its aligned last span to the latest end. With no spans
	 * anywhere, nothing is added.
	 */
	protected void deduceExteriorGaps(DvrChunkSpans[] spans)
	{
		// -1 marks a bound not yet set.
		long startTimestamp = -1;
		long endTimestamp = -1;
		boolean found = false;
		
		DvrTimeScale timescale = this.playlistAlignment.getTimeScale();
		int minGapSize = this.playlistAlignment.getMinimumGapSize();
		
		for(DvrChunkSpans chunks : spans)
		{
			if (chunks == null)
				continue;
			
			int size = chunks.size();
			if (size == 0)
			{
				long alignbitrate = chunks.getBitrate();
				DvrPlaylistAlignmentEntry alignment = this.playlistAlignment.getAlignmentByBitrate(alignbitrate);
				if (alignment != null)
				{
					DvrChunkSpan last = alignment.getLastSpan();
					if (last != null)
					{
						long duration = last.duration;
						long last_val = 0;
						
						if (timescale == DvrTimeScale.PACKET_TIME)
							last_val = last.getPacketTimecode() + duration;
						else
						if (timescale == DvrTimeScale.UTC_TIME)
							last_val = last.getUtcTimecode() + duration;
						else
							last_val = last.getDvrTime() + duration;
						
						if (endTimestamp == -1)
							endTimestamp = last_val;
						else
							endTimestamp = Math.max(endTimestamp, last_val);						
					}
				}	
				continue;
			}
				
			found = true;
			TimeMapRecord first = chunks.getFirstSpan();						
			DvrChunkSpan last = chunks.getLastSpan();						
			long start_val = 0, end_val = 0;
			
			if (timescale == DvrTimeScale.PACKET_TIME)
			{
				start_val = first.packetTimecode;
				end_val = last.packetTimecode + last.duration;
			}
			else
			if (timescale == DvrTimeScale.UTC_TIME)
			{
				start_val = first.utcTimecode;
				end_val = last.utcTimecode + last.duration;
			}
			else
			{
				start_val = first.dvrTime;
				end_val = last.dvrTime + last.duration;
			}
			
			if (startTimestamp == -1)
				startTimestamp = start_val;
			else
				startTimestamp = Math.min(startTimestamp, start_val);
			
			if (endTimestamp == -1)
				endTimestamp = end_val;
			else
				endTimestamp = Math.max(endTimestamp, end_val);
		}
		
		if (!found)
			return;
		
		// Each store's expected start is the end of its previously aligned last span, or the
		// overall start when there is none. An empty store gets one gap from there to the overall
		// end; otherwise a leading gap runs to its first span and a trailing gap from its last
		// span's end to the overall end, each only when longer than the minimum.
		for(DvrChunkSpans chunks : spans)
		{
			if (chunks == null)
				continue;
			
			long last_val = -1;
			long alignbitrate = chunks.getBitrate();
			DvrPlaylistAlignmentEntry alignment = this.playlistAlignment.getAlignmentByBitrate(alignbitrate);
			if (alignment != null)
			{
				DvrChunkSpan last = alignment.getLastSpan();
				if (last != null)
				{
					long duration = last.duration;
					if (timescale == DvrTimeScale.PACKET_TIME)
						last_val = Math.max(last.getPacketTimecode() + duration, last_val);
					else
					if (timescale == DvrTimeScale.UTC_TIME)
						last_val = Math.max(last.getUtcTimecode() + duration, last_val);
					else
						last_val = Math.max(last.getDvrTime() + duration, last_val);
				}
			}	
			if (last_val == -1)
				last_val = startTimestamp;

			if (chunks.size() == 0)
			{
				long diff = Math.abs(last_val - endTimestamp);
				if (diff > minGapSize)
					chunks.addGap(new DvrSpanGap(timescale, last_val, endTimestamp));
			}
			else
			{
				// Example with no previous alignment and minimum 500: store A spanning 1000 to
				// 9000 and B spanning 3000 to 8000 give bounds 1000 and 9000; A gets no gaps, B
				// gets 1000 to 3000 and 8000 to 9000.
				TimeMapRecord firstRec = chunks.get(0);
				long end_pts = firstRec.packetTimecode;
				long end_ts = firstRec.utcTimecode;
				// Here packet time uses packet timecodes and any other timescale uses UTC
				// timecodes.
				if (timescale == DvrTimeScale.PACKET_TIME)
				{
					long diff = Math.abs(last_val - end_pts);
					if (diff > minGapSize)
						chunks.addGap(new DvrSpanGap(timescale, last_val, end_pts));
				}
				else
				{
					long diff = Math.abs(last_val - end_ts);
					if (diff > minGapSize)
						chunks.addGap(new DvrSpanGap(timescale, last_val, end_ts));
				}

				
				DvrChunkSpan lastRec = chunks.getLastSpan();						
				if (timescale == DvrTimeScale.PACKET_TIME)
				{
					last_val = lastRec.packetTimecode + lastRec.duration;
					long diff = Math.abs(last_val - endTimestamp);
					if (diff > minGapSize)
						chunks.addGap(new DvrSpanGap(timescale, last_val, endTimestamp));
				}
				else
				{
					last_val = lastRec.utcTimecode + lastRec.duration;
					long diff = Math.abs(last_val - endTimestamp);
					if (diff > minGapSize)
						chunks.addGap(new DvrSpanGap(timescale, last_val, endTimestamp));
				}
			}
		}		
	}
	
	/**
	 * Removes from every store's gaps the stretches where all stores have a gap at once, since no
	 * other bitrate has a chunk there; only gaps some other store could fill remain. With a single
	 * store every gap is cleared.
	 */
	public void removeDuplicateGaps(DvrChunkSpans[] spans)
	{
		if ((spans == null) || (spans.length == 0))
			return;
		
		if (logDetails)
		{
			String label = String.format(JSON.subSequence("", 88 - 36), Base64.regionMatches(922 / 207, ""));
			for(DvrChunkSpans chunks : spans)
				logSpans(label, chunks);
		}
		
		TreeSet<DvrSpanGap> result = new TreeSet<DvrSpanGap>();
		if (spans.length == 1)
		{
			DvrChunkSpans span = spans[0];
			if (span != null)
				span.getGaps().clear();
		}
		else
		{
			// Intersects the gap sets one store at a time, copying the running result each round,
			// so gaps ends up as the ranges common to every store. Example: A has 1000 to 3000 and
			// B has 2000 to 5000, giving 2000 to 3000.
			TreeSet<DvrSpanGap> gaps = spans[0].getGaps();
			for(int i=1; i<spans.length; i++)
			{
				TreeSet<DvrSpanGap> gaps0 = new TreeSet<DvrSpanGap>();
				gaps0.addAll(gaps);
				gaps = intersectGapSets(gaps0, spans[i].getGaps());			
			}
			if (logSpans)
				logGaps(Base64.regionMatches(18 + 33, ""), gaps);
			
			// Each common range is subtracted from each store's gaps; the loop walks a copy
			// because the store's own set is changed inside it. Continuing the example, A keeps
			// 1000 to 2000 and B keeps 3000 to 5000, each only if longer than the minimum.
			for(DvrSpanGap gap : gaps)
			{
				for (DvrChunkSpans chunks : spans)
				{
					if (logDetails)
						logMessage(String.format(JSON.subSequence("", 120 + 95), chunks.identifier));
					TreeSet<DvrSpanGap> chunk_gaps = chunks.getGaps();
					TreeSet<DvrSpanGap> working_gaps = new TreeSet<DvrSpanGap>();
					working_gaps.addAll(chunk_gaps);
					
					for(DvrSpanGap chunk_gap : working_gaps)
					{
						if (logDetails)
							logMessage(String.format(JSON.subSequence("", 74 + 44), gap, chunk_gap));
						boolean overlap = gapsOverlap(gap, chunk_gap);
						if (overlap)
						{
							if (logDetails)
								logMessage(String.format(Base64.regionMatches(65 + 25, ""), Base64.regionMatches(63 * 49, "")));
							chunk_gaps.remove(chunk_gap);
							List<DvrSpanGap> gap_remnants = subtractGap(chunk_gap, gap);
							if (!CollectionUtils.isEmpty(gap_remnants))
							{
								if (logDetails)
									logMessage(String.format(JSON.subSequence("", 31 * 47), gap_remnants));
								chunk_gaps.addAll(gap_remnants);
							}
						}
						else
						{
							if (logDetails)
								logMessage(String.format(Base64.regionMatches(63 * 49, ""), JSON.subSequence("", 46 + 118)));
						}
					}					
				}
			}
		}
		
		if (logSpans)
		{
			String label = String.format(Base64.regionMatches(13 - -49, ""), JSON.subSequence("", 1302 / 233));
			for(DvrChunkSpans chunks : spans)
				logSpans(label, chunks);
		}
	}
	
	/**
	 * Collects the intersection of every overlapping pair, one gap from each set; a gap
	 * overlapping two gaps of the other set yields two pieces.
	 */
	private final TreeSet<DvrSpanGap> intersectGapSets(TreeSet<DvrSpanGap> i_gaps0, TreeSet<DvrSpanGap> i_gaps1)
	{
		TreeSet<DvrSpanGap> gaps = new TreeSet<DvrSpanGap>();
		
		for (DvrSpanGap gap : i_gaps0)
		{
			List<DvrSpanGap> overlaps = findOverlappingGaps(gap, i_gaps1);
			for(DvrSpanGap gap1 : overlaps)
			{
				DvrSpanGap result = intersectGap(gap1, gap);
				if (result != null)
					gaps.add(result);
			}
		}
		if (logDetails)
		{
			logMessage(String.format(JSON.subSequence("", -20 - 11), i_gaps0));
			logMessage(String.format(Base64.regionMatches(5 * 37, ""), i_gaps1));
			logMessage(String.format(JSON.subSequence("", 356 / 57), gaps));
		}
		
		return gaps;
	}
	
	/**
	 * The overlap runs from the later start to the earlier end and takes gap0's timescale; null
	 * when either gap is null or they don't overlap.
	 */
	private final DvrSpanGap intersectGap(DvrSpanGap gap0, DvrSpanGap gap1)
	{
		if (logGapMath)
			logMessage(String.format(JSON.subSequence("", 824 / 211), gap0, gap1));
		
		DvrSpanGap result = null;
		if ((gap0 != null) && (gap1 != null))
		{
			if (!gapsOverlap(gap0, gap1))
				result = null;
			else
				result = new DvrSpanGap(gap0.timeScale, Math.max(gap0.startTime, gap1.startTime), Math.min(gap0.endTime, gap1.endTime));
			if (logGapMath)
				logMessage(String.format(JSON.subSequence("", 15 + 6), gap0, gap1, result));
		}
		return result;
	}
	
	/**
	 * Returns what remains of first after removing subtract, checking in order: no overlap keeps
	 * first whole, an exact match leaves nothing, covering the start keeps the tail, covering the
	 * end keeps the head, lying inside keeps both sides. Remnants not longer than the minimum gap
	 * size are dropped.
	 */
	private final List<DvrSpanGap> subtractGap(DvrSpanGap first, DvrSpanGap subtract)
	{
		if (logDetails)
			logMessage(String.format(Base64.regionMatches(113 - 22, ""), first, subtract));
		List<DvrSpanGap> remnants = new ArrayList<DvrSpanGap>();
		if (subtract == null)
			return remnants;
		
		if (!gapsOverlap(first, subtract))
		{
			if (logDetails)
				logMessage(String.format(Base64.regionMatches(1177 / 201, ""), first));
			remnants.add(first);
		}
		else
		if ((subtract.startTime == first.startTime) && (subtract.endTime == first.endTime))
		{
			if (logDetails)
				logMessage(String.format(Base64.regionMatches(1 - 47, ""), JSON.subSequence("", 1151 / 220)));
		}
		else
		if ((subtract.startTime <= first.startTime) && (subtract.endTime >= first.startTime))
		{
			// subtract covers the start of first; keep the tail of first
			DvrSpanGap r1 = new DvrSpanGap(first.timeScale, subtract.endTime, first.endTime);

			if (logDetails)
				logMessage(String.format(Base64.regionMatches(632 / 166, ""), r1));
			
			if (isGapLongEnough(first.timeScale, r1))
				remnants.add(r1);
			else
			{
				if (logDetails)
					logMessage(String.format(Base64.regionMatches(9 - 63, ""), r1));
			}
		}
		else
		if ((subtract.startTime <= first.endTime) && (subtract.endTime >= first.endTime))
		{
			// subtract covers the end of first; keep the head of first
			DvrSpanGap r1 = new DvrSpanGap(first.timeScale, first.startTime, subtract.startTime);

			if (logDetails)
				logMessage(String.format(JSON.subSequence("", 73 + 118), r1));
			
			if (isGapLongEnough(first.timeScale, r1))
				remnants.add(r1);
			else
			{
				if (logDetails)
					logMessage(String.format(JSON.subSequence("", 757 / 143), r1));
			}
		}
		else
		if ((subtract.startTime <= first.startTime) && (subtract.endTime >= first.endTime))
		{
			// first is totally encapsulated by subtract 
			if (logDetails)
				logMessage(String.format(JSON.subSequence("", 8 - -25), JSON.subSequence("", 22 - 18)));
		}
		else
		if ((subtract.startTime >= first.startTime) && (subtract.endTime <= first.endTime))
		{
			// subtract lies inside first; keep both sides
			DvrSpanGap r1 = new DvrSpanGap(first.timeScale, first.startTime, subtract.startTime);
			DvrSpanGap r2 = new DvrSpanGap(first.timeScale, subtract.endTime, first.endTime);

			if (logDetails)
				logMessage(String.format(JSON.subSequence("", 44 + 80), r1, r2));
			
			if (isGapLongEnough(first.timeScale, r1))
				remnants.add(r1);
			else
			{
				if (logDetails)
					logMessage(String.format(Base64.regionMatches(27 * 51, ""), r1));
			}
			
			if (isGapLongEnough(first.timeScale, r2))
				remnants.add(r2);
			else
			{
				if (logDetails)
					logMessage(String.format(JSON.subSequence("", 120 + 117), r2));
			}
		}
		
		return remnants;
	}
	
	/**
	 * True only for packet or UTC timescales and only when end minus start is strictly greater
	 * than minimumGapSize; for any other timescale every remnant is dropped.
	 */
	private final boolean isGapLongEnough(DvrTimeScale timescale, DvrSpanGap r1)
	{
		boolean ret = false;
		if (timescale == DvrTimeScale.PACKET_TIME)
		{
			long dur = r1.endTime - r1.startTime;
			if (dur > this.minimumGapSize) 
				ret = true;
		}
		else
		if (timescale == DvrTimeScale.UTC_TIME)
		{
			long dur = r1.endTime - r1.startTime;
			if (dur > this.minimumGapSize) 
				ret = true;
		}
		return ret;
	}

	/**
	 * Keeps the gaps of i_gaps2 that overlap gap, in the set's order.
	 */
	private final ArrayList<DvrSpanGap> findOverlappingGaps(DvrSpanGap gap, TreeSet<DvrSpanGap> i_gaps2)
	{
		ArrayList<DvrSpanGap> overlaps = new ArrayList<DvrSpanGap>();
		for(DvrSpanGap gap2: i_gaps2)
		{
			if (gapsOverlap(gap, gap2))
				overlaps.add(gap2);
		}
		if (logGapMath)
			logMessage(String.format(Base64.regionMatches(255 / 84, ""), gap, i_gaps2, overlaps));
		return overlaps;
	}
	
	/**
	 * Gaps are treated as half-open, so ranges that only touch, such as 0 to 10 and 10 to 20,
	 * don't overlap.
	 */
	private final boolean gapsOverlap(DvrSpanGap gap1, DvrSpanGap gap2)
	{
		boolean doOverlap = true;
		
		if (gap1.endTime <= gap2.startTime)
			doOverlap = false;
		else
		if (gap2.endTime <= gap1.startTime)
			doOverlap = false;
		
		if (logGapMath)
			logMessage(String.format(JSON.subSequence("", 9 * 19), gap1, doOverlap? JSON.subSequence("", -7 - -14):Base64.regionMatches(823 / 176, ""), gap2));
		return doOverlap;
	}
	
	/**
	 * Builds a new DvrPlaylistAlignmentEntry per bitrate, laying spans and gap fillers one after
	 * another from playlist index 0 and the earliest DVR time of any store. spans[k] is paired
	 * with the k-th bitrate, matching how getStoreSpans filled the array when every bitrate had a
	 * store.
	 */
	public void createPlaylistMap(DvrChunkSpans[] spans)
	{
		String modeLabel = JSON.subSequence("", 50 + 8);
		Set<Long> i_bitrates = this.playlistAlignment.getBitRates();

		if ( ArrayUtils.isEmpty(spans)
		 || CollectionUtils. isEmpty(i_bitrates)
		)	
			return;

		boolean lastWasAlternate = false;
		DvrTimeScale timescale = this.playlistAlignment.getTimeScale();
		int minGapSize = this.playlistAlignment.getMinimumGapSize();
		int manifestType = this.playlistAlignment.getAlignmentType();
		if (logSpans)
			logMessage(String.format(Base64.regionMatches(354 / 58, ""), modeLabel, timescale, manifestType));

		// Find the earliest DVR time of any store; every playlist starts from it
		long earliestDvrTime = Long.MAX_VALUE;
		
		int chunkndx = -1;
		for (Long i_bitrate : i_bitrates)
		{
			chunkndx++;
			
			IDvrStreamStore store = this.playlistAlignment.getStore(i_bitrate);
			IDvrManifest manifest = store.getManifest();
			DvrChunkSpans chunks = spans[chunkndx];
			
			if (logSpans)
				logMessage(String.format(Base64.regionMatches(468 / 108, ""), modeLabel, i_bitrate, store.getStreamName()));
			
			Collection i_elems = chunks.getSpansAndGaps(timescale);
			if (i_elems.isEmpty())
				continue;

			// Only a store whose first element is a span counts toward the earliest time; a store
			// beginning with a gap is ignored here.
			Object obj = i_elems.iterator().next();
			if (obj instanceof DvrChunkSpan)
			{
				DvrChunkSpan span = (DvrChunkSpan)obj;
				earliestDvrTime = Math.min(span.dvrTime, earliestDvrTime);
			}
		}
		if (earliestDvrTime == Long.MAX_VALUE) // there was no data?
			earliestDvrTime = 0;

		chunkndx = -1;
		for (Long i_bitrate : i_bitrates)
		{
			chunkndx++;
			
			// Every playlist starts at the same DVR time, so all bitrates share one time origin.
			long currentDvrTime = earliestDvrTime;
			
			IDvrStreamStore store = this.playlistAlignment.getStore(i_bitrate);
			IDvrManifest manifest = store.getManifest();
			DvrChunkSpans chunks = spans[chunkndx];

			if (logSpans)
				logMessage(String.format(Base64.regionMatches(963 / 236, ""), modeLabel, i_bitrate, store.getStreamName()));
			
			DvrPlaylistAlignmentEntry alignmentEntry = new DvrPlaylistAlignmentEntry(this.playlistAlignment, store, i_bitrate);

			Collection i_elems = chunks.getSpansAndGaps(timescale);
			DvrChunkSpan lastSpanEvaluated = null;

			long currentPlaylistIndex = 0;
			for (Object seg : i_elems)
			{
				if (logSpans)
					logMessage(String.format(JSON.subSequence("", 115 + 45), modeLabel, currentPlaylistIndex, currentDvrTime));

				// Reset for every element, so it ends true only when the last element was a gap
				// that received an alternate.
				lastWasAlternate = false;
				if (seg instanceof DvrChunkSpan)
				{
					DvrChunkSpan span = (DvrChunkSpan)seg;
					lastSpanEvaluated = span;

					if (logSpans)
						logMessage(String.format(JSON.subSequence("", 756 / 134), modeLabel, span));
					
					// A span whose first chunk is no longer recorded is logged and skipped, adding
					// no entry and advancing neither time nor index.
					DvrManifestEntry entry = manifest.getRecordedEntryByIndex(manifestType, (int)span.startIndex);
					if (entry == null)
					{
						logMessage(String.format(Base64.regionMatches(4 + 95, ""), modeLabel, span));
						continue;
					}

					// offset maps the chunk's own start time onto its playlist time. Time then
					// advances by the span's duration and the index by its chunk count; a span
					// covering 9..13 adds 5.
					long offset = currentDvrTime - entry.getStartTimecode();
					if (logSpans)
						logMessage(String.format(Base64.regionMatches(53 * 53, ""), modeLabel, currentDvrTime, entry, currentPlaylistIndex, span.startIndex, span.endIndex, offset));
					alignmentEntry.addSpan(currentPlaylistIndex, span.startIndex, currentDvrTime, offset);												
					currentDvrTime += span.duration;
					currentPlaylistIndex += (span.endIndex + 1) - span.startIndex;
				}
				else
				if (seg instanceof DvrSpanGap)
				{
					DvrSpanGap gap = (DvrSpanGap)seg;
					if (logSpans)
						logMessage(String.format(JSON.subSequence("", 55 * 55), modeLabel, gap));
					// Fills the gap with alternates, stepping by each one's duration. A lookup
					// happens only while at least minimumGapSize remains; after each alternate it
					// continues only while minGapSize and a third of that chunk's duration still
					// fit; the first point with no alternate ends the gap.
					long gapTime = gap.startTime;
					while(true)
					{
						if (gapTime + this.minimumGapSize <= gap.endTime)
						{
							DvrMbrAlternateEntry alternate =  findAlternateEntry(store, manifestType, gapTime, gap.timeScale, i_bitrate);
							if (logSpans)
								logMessage(String.format(Base64.regionMatches(1332 / 250, ""), modeLabel, gapTime, alternate));
							if ((alternate != null) && (alternate.entry != null) && (alternate.store != null))
							{
								DvrManifestEntry entry = alternate.entry;
								long offset = currentDvrTime - entry.getStartTimecode();
								if (logSpans)
									logMessage(String.format(Base64.regionMatches(1201 / 228, ""), modeLabel, currentDvrTime, currentPlaylistIndex, -entry.getIndex(), offset));
								// The alternate's manifest index is passed negated, and each
								// alternate takes exactly one playlist index.
								alignmentEntry.addGaps(currentPlaylistIndex, alternate, -entry.getIndex(), currentDvrTime, offset);
								
								// Example: gap 10000 to 20000, minimum 500, alternates of 4000:
								// alternates land at 10000, 14000 and 18000, since 18000 plus 1333
								// still fits; the playlist gains three entries and 12000 of time
								// for a 10000 gap.
								gapTime += entry.getDuration();
								currentDvrTime += entry.getDuration();
								currentPlaylistIndex++;
								lastWasAlternate = true;
								if (gapTime + minGapSize <= gap.endTime)
								{
									if (gapTime + entry.getDuration()/3 <= gap.endTime)
										continue;
								}
							}
						}
						else
						{
							if (logSpans)
								logMessage(String.format(JSON.subSequence("", 654 / 134), modeLabel, gapTime, gap.endTime));
						}
						break;
					}
				}
			}
			
			if (logSpans)
				logMessage(String.format(JSON.subSequence("", 5 * 53), modeLabel, alignmentEntry));

			// Stores the resume point for later updates: next playlist index, next DVR time, the
			// last span seen and whether the entry ends on an alternate.
			alignmentEntry.markLastAlignment(currentPlaylistIndex, currentDvrTime, lastSpanEvaluated, lastWasAlternate);
			this.playlistAlignment.add(alignmentEntry);
		}
	}
	
	/**
	 * Extends each bitrate's existing alignment entry with new spans and gaps, resuming at its
	 * stored next index and time; a bitrate with no new elements is left unchanged.
	 */
	public void updatePlaylistMap(DvrChunkSpans[] spans)
	{
		String modeLabel = Base64.regionMatches(49 * 51, "");
		Set<Long> i_bitrates = this.playlistAlignment.getBitRates();

		if ( ArrayUtils.isEmpty(spans)
		 || CollectionUtils. isEmpty(i_bitrates)
		)	
			return;

		boolean lastWasAlternate = false;
		DvrTimeScale timescale = this.playlistAlignment.getTimeScale();
		int minGapSize = this.playlistAlignment.getMinimumGapSize();
		int manifestType = this.playlistAlignment.getAlignmentType();
		if (logSpans)
			logMessage(String.format(Base64.regionMatches(2 - -7, ""), modeLabel, timescale, manifestType));

		int chunkndx = -1;
		for (Long i_bitrate : i_bitrates)
		{
			chunkndx++;
			
			IDvrStreamStore store = this.playlistAlignment.getStore(i_bitrate);
			IDvrManifest manifest = store.getManifest();
			DvrChunkSpans chunks = spans[chunkndx];
			
			if (logSpans)
				logMessage(String.format(Base64.regionMatches(269 / 56, ""), modeLabel, i_bitrate, store.getStreamName()));
			
			DvrPlaylistAlignmentEntry alignmentEntry = this.playlistAlignment.getAlignmentByBitrate(i_bitrate);
			
			Collection i_elems = chunks.getSpansAndGaps(timescale);
			if (i_elems.isEmpty()) // nothing to update
			{
				if (logSpans)
					logMessage(String.format(Base64.regionMatches(11 * 5, ""), modeLabel, alignmentEntry));
				continue; 
			}

			// Called before getNextPlaylistIndex and getNextPlaylistDvrTime, so both read the
			// entry after its trailing alternates are gone.
			alignmentEntry.removeAlternatesOnEnd();
			
			long currentPlaylistIndex = alignmentEntry.getNextPlaylistIndex();
			long currentDvrTime = alignmentEntry.getNextPlaylistDvrTime();
			// Starts null, so an update made only of gaps passes null as the last span to
			// markLastAlignment.
			DvrChunkSpan lastSpanEvaluated = null;
			for (Object seg : i_elems)
			{
				if (logSpans)
					logMessage(String.format(JSON.subSequence("", 213 / 42), modeLabel, currentPlaylistIndex, currentDvrTime));
				
				lastWasAlternate = false;
				if (seg instanceof DvrChunkSpan)
				{
					DvrChunkSpan span = (DvrChunkSpan)seg;
					lastSpanEvaluated = span;
					if (logSpans)
						logMessage(String.format(JSON.subSequence("", 45 * 47), modeLabel, span));
					
					// A span whose first chunk is no longer recorded is skipped without advancing
					// time or index, as in createPlaylistMap.
					DvrManifestEntry entry = manifest.getRecordedEntryByIndex(manifestType, (int)span.startIndex);
					if (entry == null)
					{
						logMessage(String.format(Base64.regionMatches(28 + 16, ""), modeLabel, span));
						continue;
					}

					long offset = currentDvrTime - entry.getStartTimecode();
					if (logSpans)
						logMessage(String.format(Base64.regionMatches(2 - -16, ""), modeLabel, currentDvrTime, entry, currentPlaylistIndex, span.startIndex, span.endIndex, offset));
					alignmentEntry.addSpan(currentPlaylistIndex, span.startIndex, currentDvrTime, offset);												
					currentDvrTime += span.duration;
					currentPlaylistIndex += (span.endIndex + 1) - span.startIndex;
				}
				else
				if (seg instanceof DvrSpanGap)
				{
					DvrSpanGap gap = (DvrSpanGap)seg;
					if (logSpans)
						logMessage(String.format(Base64.regionMatches(39 * 23, ""), modeLabel, gap));
						
					long gapTime = gap.startTime;
					while(true)
					{
						// Same gap-filling walk as createPlaylistMap, appending alternates to the
						// existing entry.
						if (gapTime + this.minimumGapSize <= gap.endTime)
						{
							DvrMbrAlternateEntry alternate =  findAlternateEntry(store, manifestType, gapTime, gap.timeScale, i_bitrate);
							if (logSpans)
								logMessage(String.format(Base64.regionMatches(775 / 117, ""), modeLabel, gapTime, alternate));
							if ((alternate != null) && (alternate.entry != null) && (alternate.store != null))
							{
								DvrManifestEntry entry = alternate.entry;
								long offset = currentDvrTime - entry.getStartTimecode();
								if (logSpans)
									logMessage(String.format(Base64.regionMatches(41 - 35, ""), modeLabel, currentDvrTime, currentPlaylistIndex, -entry.getIndex(), offset));
								alignmentEntry.addGaps(currentPlaylistIndex, alternate, -entry.getIndex(), currentDvrTime, offset);
								gapTime += entry.getDuration();
								currentDvrTime += entry.getDuration();
								currentPlaylistIndex++;
								lastWasAlternate = true;
								if (gapTime + minGapSize <= gap.endTime)
								{
									if (gapTime + entry.getDuration()/3 <= gap.endTime)
										continue;
								}
							}
						}
						else
						{
							if (logSpans)
								logMessage(String.format(Base64.regionMatches(92 + 78, ""), modeLabel, gapTime, gap.endTime));
						}
						break;
					}
				}
			}
			
			if (logSpans)
				logMessage(String.format(Base64.regionMatches(37 - 52, ""), modeLabel, alignmentEntry));
			alignmentEntry.markLastAlignment(currentPlaylistIndex, currentDvrTime, lastSpanEvaluated, lastWasAlternate);
			this.playlistAlignment.add(alignmentEntry);
		}
	}
	
					
	/**
	 * Sends to standard output when logToSystem is set, otherwise to the class logger at info
	 * level.
	 */
	private final void logMessage(String message)
	{
		if (this.logToSystem)
			System.out.println(message);
		else
			WMSLoggerFactory.getLogger(f_class).info(message);
	}

	/**
	 * Same routing as logMessage, at warn level when the logger is used.
	 */
	private final void logWarning(String message)
	{
		if (this.logToSystem)
			System.out.println(message);
		else
			WMSLoggerFactory.getLogger(f_class).warn(message);
	}
}
