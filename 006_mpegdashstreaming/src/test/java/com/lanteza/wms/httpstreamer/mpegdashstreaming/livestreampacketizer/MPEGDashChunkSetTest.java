/*
 * Tests MPEGDashChunkSet by storing seven video and audio chunks, trimming to five after each,
 * then checking which IDs remain and which chunk a time lookup returns.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class MPEGDashChunkSetTest
{
	// The live DASH chunks can't be built from a published stream: MP4FragmentWriter.stopAtom copies a hidden (empty)
	// atom name (MP4FragmentWriter.java:382, from MPEGDashWriterHandler.createChunkM4S, :1156), so the test starts
	// just behind it, storing 10 s chunks (90 kHz) as createChunkM4S stores them, trimmed to the 5 it keeps: the
	// oldest are dropped, and a chunk is found by its start time, also when the manifest rounded it, not by the
	// time of a dropped one
	@Test
	public void chunksTrimmedAndFoundByTime()
	{
		MPEGDashChunkSet chunkSet = new MPEGDashChunkSet();
		// Size 8 so that chunk i sits at index i; slot 0 stays empty.
		MPEGDashDashChunk[] chunks = new MPEGDashDashChunk[8];
		for (int i = 1; i <= 7; i++)
		{
			chunks[i] = new MPEGDashDashChunk(1, i);
			chunks[i].setTimecode((i - 1) * 900000L);
			chunks[i].setDuration(900000L);
			chunkSet.putVideoChunk(Long.valueOf(i), chunks[i]);
			chunkSet.putAudioChunk(Long.valueOf(i), new MPEGDashDashChunk(2, i));
			// Trimming after every round keeps each map at five; after round 7, IDs 1 and 2 are
			// gone, leaving 3 to 7.
			chunkSet.trim(5);
		}

		assertEquals(5, chunkSet.getChunkCount());
		assertEquals(3, chunkSet.getVideoChunkIDFirst());
		assertEquals(7, chunkSet.getVideoChunkIDLast());
		assertEquals(3, chunkSet.getAudioChunkIDFirst());
		assertNull(chunkSet.getVideoChunk(2));
		assertSame(chunks[5], chunkSet.getVideoChunkByTime(4 * 900000L));
		assertSame(chunks[5], chunkSet.getVideoChunkByTime(4 * 900000L - 1));
		assertSame(chunks[5], chunkSet.getVideoChunkByTime(4 * 900000L + 1));
		// 900000 was chunk 2's start; chunk 3 starts at 1800000, a full duration away, so no chunk
		// qualifies.
		assertNull(chunkSet.getVideoChunkByTime(900000L));
	}
}
