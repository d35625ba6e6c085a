package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveTestStream;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.LiveStreamPacketizerSanJoseUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.stream.StreamTestContext;

public class LiveStreamPacketizerSanJoseTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private StreamTestContext context;

	@Before
	public void setUp()
	{
		context = new StreamTestContext(tmp.getRoot());
	}

	@After
	public void tearDown()
	{
		context.shutdown();
	}

	// an FLV tag as the packetizer stores it: 11-byte header, 5-byte body, 4-byte previous tag size
	private static SanJoseTSHolder tag(int type, long timecode, boolean key)
	{
		byte[] block = new byte[11 + 5 + 4];
		block[0] = (byte)type;
		block[3] = 5;
		block[11] = (byte)(type == 9 ? (key ? 0x17 : 0x27) : 0xaf);
		SanJoseTSHolder holder = new SanJoseTSHolder(type, type == 9 ? 7 : 10, block, 0, block.length, timecode);
		holder.setKey(key);
		holder.setDataLen(5);
		return holder;
	}

	// Chunks are handed to the packetizer as the edge's repeater receiver hands them on (start, tags, end), since on the
	// publish path each chunk start fails: LiveStreamPacketizerSanJose.startChunk copies a hidden (empty) 4-byte name
	// (LiveStreamPacketizerSanJose.java:466). The manifest names the stream and its bitrate, the bootstrap ends with
	// the fragment run table: each chunk's index, start and duration.
	@Test
	public void chunksToManifestAndBootstrap()
	{
		LiveStreamPacketizerSanJose packetizer = (LiveStreamPacketizerSanJose)LiveTestStream.packetizer(context, "sanjosestreamingpacketizer", LiveStreamPacketizerSanJose.class);
		for (int c = 1; c <= 2; c++)
		{
			packetizer.startChunkTS(c, false, 1, 10, 7, (c - 1) * 10000, "", null, null);
			for (long tc = (c - 1) * 10000; tc < c * 10000; tc += 100)
			{
				packetizer.addToChunkTS(tag(9, tc, tc % 2000 == 0));
				packetizer.addToChunkTS(tag(8, tc, false));
			}
			packetizer.endChunkTS(c * 10000);
		}

		assertEquals(2, packetizer.getChunkCount());
		assertEquals(5, packetizer.getChunkByIndex(2).getVideoKeyCount());
		// 1000 bytes of media in 10 s: 800 bits/s
		assertTrue(packetizer.getPlaylistStr(), packetizer.getPlaylistStr().startsWith("myStream\n") && packetizer.getPlaylistStr().contains("\n800\n"));
		byte[] abst = packetizer.getABSTFullData();
		assertNotNull(abst);
		assertEquals("00000001" + "0000000000000000" + "00002710" + "00000002" + "0000000000002710" + "00002710", BufferUtils.encodeHexString(Arrays.copyOfRange(abst, abst.length - 32, abst.length)));
	}

	// a key of the wrong length in the key file leaves no key bytes: the encryption fails, and the chunk keeps no
	// plain block and is marked as not filled
	@Test
	public void failedChunkEncryptionLeavesNoPlainBlocks()
	{
		LiveStreamPacketizerSanJoseChunk chunk = new LiveStreamPacketizerSanJoseChunk(1);
		chunk.addBlock(new byte[20], 0, 20);
		LiveStreamPacketizerSanJoseUtils.encryptChunk(chunk, new SanJoseEncInfo("00", null, "1"));

		assertEquals(0, chunk.getBlockCount());
		assertFalse(chunk.isFillSuccessful());
	}
}
