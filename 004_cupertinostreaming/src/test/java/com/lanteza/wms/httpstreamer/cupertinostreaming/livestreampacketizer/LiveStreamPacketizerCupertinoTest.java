package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.stream.StreamTestContext;

public class LiveStreamPacketizerCupertinoTest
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

	// 25 s of H.264 + AAC are cut into TS chunks of the 10 s target at key frames, listed in the live playlist
	@Test
	public void liveStreamToChunksAndPlaylist() throws Exception
	{
		// the packetizer reads its playlist settings from the context of the HTTP streamer it names (hidden, so "");
		// HTTPStreamers.xml loads nothing (hidden XPath), so the test lists that streamer as the file would
		HTTPStreamerItem item = new HTTPStreamerItem("", HTTPStreamerAdapterCupertinoStreamer.class.getName());
		item.setApplicationContextClass(HTTPStreamerApplicationContextCupertinoStreamer.class.getName());
		context.vhost.getHTTPStreamerList().getHTTPStreamerDefs().put("", item);
		LiveStreamPacketizerCupertino packetizer = (LiveStreamPacketizerCupertino)LiveTestStream.publish(context, "cupertinostreamingpacketizer", LiveStreamPacketizerCupertino.class, 25000);

		assertEquals(2, packetizer.getChunkCount());
		// target duration, media sequence, then each chunk's duration and its index (the tags and names around them are hidden)
		assertTrue(packetizer.getPlaylistStr(), packetizer.getPlaylistStr().endsWith("\n10\n1\n10.0\n1\n10.0\n2\n"));
		LiveStreamPacketizerCupertinoChunk chunk = packetizer.getChunkById(2);
		assertEquals(10000, chunk.getStartTimecode());
		assertEquals(10000, chunk.getDuration());
		assertEquals(5, chunk.getVideoKeyCount());
		ByteArrayOutputStream ts = new ByteArrayOutputStream();
		for (LiveStreamingCupertinoBlock block : chunk.getBlockList())
			ts.write(block.getBuffer(), block.getOffset(), block.getLen());
		byte[] data = ts.toByteArray();
		assertTrue(data.length > 0);
		assertEquals(0, data.length % 188);
		for (int i = 0; i < data.length; i += 188)
			assertEquals(0x47, data[i]);
		assertEquals(0, ((data[1] & 0x1f) << 8) | (data[2] & 0xff)); // the chunk opens with the PAT
	}

	// past the kept chunk count (10) the oldest chunks are dropped; the playlist lists the last 3 and its media
	// sequence advances with them
	@Test
	public void livePlaylistSlidesPastOldChunks() throws Exception
	{
		HTTPStreamerItem item = new HTTPStreamerItem("", HTTPStreamerAdapterCupertinoStreamer.class.getName());
		item.setApplicationContextClass(HTTPStreamerApplicationContextCupertinoStreamer.class.getName());
		context.vhost.getHTTPStreamerList().getHTTPStreamerDefs().put("", item);
		LiveStreamPacketizerCupertino packetizer = (LiveStreamPacketizerCupertino)LiveTestStream.publish(context, "cupertinostreamingpacketizer", LiveStreamPacketizerCupertino.class, 130000);

		assertEquals(LiveStreamPacketizerCupertino.MAXCHUNKCOUNT, packetizer.getChunkCount());
		assertNull(packetizer.getChunkById(3));
		assertEquals(30000, packetizer.getChunkById(4).getStartTimecode());
		assertTrue(packetizer.getPlaylistStr(), packetizer.getPlaylistStr().endsWith("\n10\n11\n10.0\n11\n10.0\n12\n10.0\n13\n"));
	}

	// a key file whose key has the wrong length leaves no key bytes: the encryption fails, and the chunk keeps no
	// plain block and is marked as not filled
	@Test
	public void failedChunkEncryptionLeavesNoPlainBlocks()
	{
		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(1);
		chunk.addBlock(new byte[188], 0, 188);
		LiveStreamPacketizerCupertinoUtils.encryptChunk2(chunk, new CupertinoEncInfo());

		assertEquals(0, chunk.getBlockCount());
		assertFalse(chunk.isFillSuccessful());
	}
}
