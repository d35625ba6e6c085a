/*
 * Checks the DVR manifest and the parts around it: entries added to a test manifest are found by
 * type, range and time key, survive serialize and deserialize, and are purged by time; index
 * ranges intersect; chunk copies are equal and hash alike; a store's first recorded chunk reports
 * its time mapping; and MBR alignment handles renditions that have nothing recorded or no entry.
 * The store and alignment tests use stubs that record each called method's arguments in a map,
 * read after the call.
 */
package com.lanteza.wms.dvr;

import static com.lanteza.wms.stream.StreamTestContext.stub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentResolver;
import com.lanteza.wms.dvr.mbr.DvrMbrSimplePlaylistAlignment;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;

/**
 * DVR manifest entries added to a manifest, read back by index and by time, and read back again from the
 * manifest's serialized form (as a store saves and reloads it).
 */
public class DvrManifestTest
{
	/**
	 * A DvrManifestBase whose refresh does nothing, so its entries come only from addToManifest or
	 * deserialize.
	 */
	static class Manifest extends DvrManifestBase
	{
		public void refreshManifest()
		{
		}
	}

	/**
	 * Packet start time is 1000 + start and the artifact is named "chunk" + index with size 100 +
	 * index; chunk(8, 3, 4000, 6000) gives packet start 5000, artifact "chunk3" and size 103, as
	 * checked below.
	 */
	private static DvrManifestChunkEntry chunk(int type, int index, long start, long stop)
	{
		return new DvrManifestChunkEntry(type, index, start, stop, 1000 + start, 1700000000000L + start, new DvrChunkArtifact("c0", "chunk" + index, 100 + index));
	}

	@Test
	public void entriesAreAddedAndReadBack()
	{
		Manifest manifest = new Manifest();
		// Type 8 chunks cover 0-2000, 2000-4000 and 4000-6000; a type 9 chunk takes index 1, so
		// indexes run 0 to 3 across both types.
		manifest.addToManifest(Arrays.<DvrManifestEntry>asList(chunk(8, 0, 0, 2000), chunk(9, 1, 0, 2000), chunk(8, 2, 2000, 4000), chunk(8, 3, 4000, 6000)));

		// One past the highest index, 3.
		assertEquals(4, manifest.getNextChunkIndex());
		// The end of the last type 8 chunk.
		assertEquals(6000, manifest.getDvrTime(8));
		// Only chunk 2 falls in 2000 to 4000; chunk 3, starting at 4000, is not in the range.
		List<DvrManifestEntry> range = manifest.getRecordedEntries(8, 2000, 4000);
		assertEquals(1, range.size());
		assertEquals(2, range.get(0).getIndex());
		// With no upper bound, chunks 2 and 3 from 2000 on.
		assertEquals(2, manifest.getRecordedEntries(8, 2000).size());

		Manifest reloaded = new Manifest();
		// Every check after this goes through the reloaded manifest only, so each field checked
		// must survive the serialized form.
		reloaded.deserialize(manifest.serialize(false));
		assertEquals(4, reloaded.getNextChunkIndex());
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

		// Chunks 0, 1 and 2 end at 2000, 2000 and 4000, all before 5000, so three are removed
		// across both types; chunk 3, 4000 to 6000, holds 5000 and stays.
		List<DvrManifestEntry> removed = manifest.purgeEntries(manifest.getEntriesToPurge(5000));
		assertEquals(3, removed.size());
		assertEquals(3, manifest.getFirstEntry(8).getIndex());
		assertEquals(0, manifest.getRecordedEntries(9).size());
		// Purging does not lower the next chunk index.
		assertEquals(4, manifest.getNextChunkIndex());
	}

	@Test
	public void disjointRangesIntersectToAnEmptyRange()
	{
		// 0-3 and 5-9 share no index.
		assertTrue(IndexRange.intersection(new IndexRange(0, 3), new IndexRange(5, 9)).isEmpty());
		// 0-3 and 2-9 overlap from index 2.
		assertEquals(2, IndexRange.intersection(new IndexRange(0, 3), new IndexRange(2, 9)).getStartIndex());
	}

	@Test
	public void equalChunksHaveEqualHashCodes()
	{
		DvrChunk a = new DvrChunk();
		a.setDvrStart(2000);
		a.setDuration(2000);
		a.setBytes(new byte[] {1, 2, 3});
		DvrChunk b = new DvrChunk();
		// b is a deep copy sharing a's encryption holder; equal chunks must hash alike, so the set
		// holds one element.
		b.deepCopy(a);
		b.setEncrypts(a.getEncryptionHolder());

		assertEquals(a, b);
		assertEquals(1, new HashSet<DvrChunk>(Arrays.asList(a, b)).size());
	}

	// an audio codec with config bytes that has no codec config packet form gets no such packet
	@Test
	public void audioCodecWithoutConfigPacketFormGetsNoConfigPacket() throws Exception
	{
		MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
		codecInfo.setCodecConfig(new byte[] {0x0b, 0x77, 0x01});
		// The method is private and static, so it is reached by reflection and invoked with a null
		// target.
		Method create = DvrChunkToAMFPacketParser.class.getDeclaredMethod("createCodecConfigPacket", UUIDCodecInfoData.class);
		create.setAccessible(true);

		assertNull(create.invoke(null, new UUIDCodecInfoData(8, 11, codecInfo)));
	}

	// the first chunk a store records resets its time map; the listeners learn the new mapping
	@Test
	public void firstChunkNotifiesTheNewTimeMapping()
	{
		Map<String, Object[]> calls = new HashMap<String, Object[]>();
		// Each stub answers the named methods with the values after them and records the arguments
		// of every call in calls by method name.
		IApplicationInstance appInstance = stub(IApplicationInstance.class, calls, "getDvrApplicationContext", new DvrApplicationContext(null));
		IDvrStreamManager dvrManager = stub(IDvrStreamManager.class, calls, "getProperties", new WMSProperties(), "getApplicationInstance", appInstance);
		// Storage setup, purging, chunk retrieval and artifact removal do nothing and the manifest
		// is the test Manifest, so only the recording path runs.
		DvrStreamStoreBase store = new DvrStreamStoreBase(dvrManager, "myStream")
		{
			protected void initializeStorageSystem()
			{
			}

			protected void initPurgeController()
			{
			}

			public void createManifest()
			{
				manifest = new Manifest();
			}

			protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry entry)
			{
				return null;
			}

			protected void removeArtifacts(Collection<DvrManifestEntry> entries)
			{
			}
		};
		// init and startRecording come before any chunk is stored.
		store.init();
		store.startRecording();
		DvrPacketHolder vHolder = new DvrPacketHolder();
		vHolder.setPacketTimecode(5000);
		vHolder.setUtcTimecode(1700000005000L);

		store.storeChunks(2000, vHolder, 0, null, 0, null);

		// Argument 3 of the recorded notifyTimeReset call is the new record: DVR time 0 maps to
		// the video holder's packet timecode 5000 and its UTC time.
		TimeMapRecord record = (TimeMapRecord)calls.get("notifyTimeReset")[3];
		assertEquals(0, record.dvrTime);
		assertEquals(5000, record.packetTimecode);
		assertEquals(1700000005000L, record.utcTimecode);
	}

	// an alignment update while a rendition has recorded nothing yet gives it no spans
	@Test
	public void alignmentUpdateSkipsARenditionWithNothingRecorded()
	{
		Map<String, Object[]> calls = new HashMap<String, Object[]>();
		// The store's manifest is empty, so the rendition has recorded nothing.
		IDvrStreamStore store = stub(IDvrStreamStore.class, calls, "getManifest", new Manifest(), "getStreamName", "myStream_360p");
		DvrPlaylistAlignmentEntry entry = new DvrPlaylistAlignmentEntry(null, store, 800000L);
		// One bitrate, 800000, whose alignment entry points at that store.
		IDvrMbrPlaylistAlignment alignment = stub(IDvrMbrPlaylistAlignment.class, calls, "getProperties", new WMSProperties(), "getBitRates", Collections.singleton(800000L), "getStore", store, "getAlignmentByBitrate", entry, "getAlignmentType", 9);

		assertEquals(0, new DvrMbrAlignmentResolver(alignment).getStoreSpansUpdate()[0].size());
	}

	// a rendition the alignment has no entry for has no playlist index
	@Test
	public void playlistIndexOfAStoreWithoutAlignmentIsMissing()
	{
		IDvrStreamStore store = stub(IDvrStreamStore.class, "getStreamName", "myStream_360p");
		// No bitrates and no stores, so no store has an alignment entry.
		DvrMbrSimplePlaylistAlignment alignment = new DvrMbrSimplePlaylistAlignment(Collections.<Long>emptyList(), Collections.<IDvrStreamStore>emptyList());

		assertEquals(-1, alignment.getPlaylistIndexByStoreIndex(store, 5));
	}
}
