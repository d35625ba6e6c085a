/*
 * Works a four-chunk manifest, with three chunks of type 8 and one of type 9, through adding,
 * time-range lookups, a serialize/deserialize round trip and purging. The test subclass only
 * supplies the refresh hook that DvrManifestBase leaves abstract.
 */
package com.lanteza.wms.dvr;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * DVR manifest entries added to a manifest, read back by index and by time, and read back again from the
 * manifest's serialized form (as a store saves and reloads it).
 */
public class DvrManifestTest
{
	/**
	 * An empty refreshManifest is enough here because every entry is added explicitly.
	 */
	static class Manifest extends DvrManifestBase
	{
		public void refreshManifest()
		{
		}
	}

	/**
	 * Derives the remaining values from start and index. For example, index 3 starting at 4000
	 * gets packet start time 5000, artifact "chunk3" and size 103, and the reload assertions check
	 * exactly these.
	 */
	private static DvrManifestChunkEntry chunk(int type, int index, long start, long stop)
	{
		return new DvrManifestChunkEntry(type, index, start, stop, 1000 + start, 1700000000000L + start, new DvrChunkArtifact("c0", "chunk" + index, 100 + index));
	}

	@Test
	public void entriesAreAddedAndReadBack()
	{
		Manifest manifest = new Manifest();
		manifest.addToManifest(Arrays.<DvrManifestEntry>asList(chunk(8, 0, 0, 2000), chunk(9, 1, 0, 2000), chunk(8, 2, 2000, 4000), chunk(8, 3, 4000, 6000)));

		// Indexes 0 to 3 were used, so the next index is 4.
		assertEquals(4, manifest.getNextChunkIndex());
		// 6000 is the stop timecode of the last type 8 chunk.
		assertEquals(6000, manifest.getDvrTime(8));
		List<DvrManifestEntry> range = manifest.getRecordedEntries(8, 2000, 4000);
		// Of the type 8 chunks, only index 2 (2000 to 4000) falls in the range. Index 0 ends at
		// 2000 and index 3 starts at 4000.
		assertEquals(1, range.size());
		assertEquals(2, range.get(0).getIndex());
		// Two of the three type 8 chunks lie from 2000 on.
		assertEquals(2, manifest.getRecordedEntries(8, 2000).size());

		Manifest reloaded = new Manifest();
		// serialize(false) feeds a fresh manifest, the way a saved manifest is reloaded.
		reloaded.deserialize(manifest.serialize(false));
		assertEquals(4, reloaded.getNextChunkIndex());
		// The chunk whose start time is 4000 is index 3.
		DvrManifestChunkEntry entry = (DvrManifestChunkEntry)reloaded.getRecordedEntryByTimeKey(8, 4000);
		assertEquals(3, entry.getIndex());
		assertEquals(6000, entry.getStopTimecode());
		assertEquals(5000, entry.getPacketStartTime());
		assertEquals("chunk3", entry.getDvrArtifact().artifact);
		assertEquals(103, entry.getDvrArtifact().size);
		assertEquals(1, reloaded.getRecordedEntries(9).size());
	}

	// chunks that end before the purge time leave the manifest; the one holding it stays
	@Test
	public void purgeRemovesChunksEndingBeforeThePurgeTime()
	{
		Manifest manifest = new Manifest();
		manifest.addToManifest(Arrays.<DvrManifestEntry>asList(chunk(8, 0, 0, 2000), chunk(9, 1, 0, 2000), chunk(8, 2, 2000, 4000), chunk(8, 3, 4000, 6000)));

		// At purge time 5000, index 0 and 1 (end 2000) and index 2 (end 4000) are removed. Index
		// 3, spanning 4000 to 6000, stays, so 3 entries are removed.
		List<DvrManifestEntry> removed = manifest.purgeEntries(manifest.getEntriesToPurge(5000));
		assertEquals(3, removed.size());
		assertEquals(3, manifest.getFirstEntry(8).getIndex());
		assertEquals(0, manifest.getRecordedEntries(9).size());
		// Purging does not lower the next chunk index, so indexes are never reused.
		assertEquals(4, manifest.getNextChunkIndex());
	}
}
