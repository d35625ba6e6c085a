/*
 * Drives a smooth streaming live packetizer with synthetic fragments and checks what it reports.
 * Each test builds the packetizer inside a fresh stream context rooted in a temporary folder. It
 * feeds each fragment through the start, add-media, end and set-header calls, then reads back the
 * playlist duration, the bitrate, the manifest sample lists and single fragments. Times step by
 * 20000000 per 2 s fragment, so 10000000 units make one second.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveTestStream;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.stream.StreamTestContext;

public class LiveStreamPacketizerSmoothStreamingTest
{
	/**
	 * The rule gives every test a new folder and deletes it afterwards; setUp roots the context
	 * there.
	 */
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
		// Runs after every test, even a failing one, so no context is left running into the next
		// test.
		context.shutdown();
	}

	// Fragments are handed to the packetizer as the edge's repeater receiver hands them on (start, media, end, header),
	// since on the publish path the fragment headers can't be built: MP4FragmentWriter.stopAtom copies a hidden (empty)
	// atom name (MP4FragmentWriter.java:382, from SmoothStreamingPacketHandler.buildVideoHeaders). The live manifest
	// lists every fragment by its start time, the last with its duration.
	@Test
	public void fragmentsToLiveManifest()
	{
		LiveStreamPacketizerSmoothStreaming packetizer = (LiveStreamPacketizerSmoothStreaming)LiveTestStream.packetizer(context, "smoothstreamingpacketizer", LiveStreamPacketizerSmoothStreaming.class);
		SmoothStreamingMediaInfoVideo video = new SmoothStreamingMediaInfoVideo();
		video.setVideoBitrate(500000);
		video.setVideoWidth(320);
		video.setVideoHeight(240);
		SmoothStreamingMediaInfoAudio audio = new SmoothStreamingMediaInfoAudio();
		audio.setAudioBitrate(96000);
		// Three fragments start at t = 0, 20000000 and 40000000, each 20000000 long, which covers
		// 6 s in all.
		for (long t = 0; t < 60000000L; t += 20000000L)
		{
			SmoothStreamingFragmentHeader header = new SmoothStreamingFragmentHeader();
			// Each fragment gets an 8-byte header and one 100-byte media payload; the same packet
			// object serves video and audio.
			header.setHeaderData(new PacketFragment(new byte[8], 0, 8));
			SmoothStreamingMediaPacket packet = new SmoothStreamingMediaPacket();
			packet.getFragmentList().addPacketFragment(new PacketFragment(new byte[100], 0, 100));
			packetizer.startFragmentVideo(t);
			packetizer.addFragmentVideoMediaPacket(t, packet);
			packetizer.endFragmentVideo(t, t + 20000000L);
			packetizer.setFragmentVideoHeader(t, header, video);
			packetizer.startFragmentAudio(t);
			packetizer.addFragmentAudioMediaPacket(t, packet);
			packetizer.endFragmentAudio(t, t + 20000000L);
			packetizer.setFragmentAudioHeader(t, header, audio);
		}

		// Three fragments of 2 s each make 6 s, which is reported as 6000.
		assertEquals(6000, packetizer.getPlaylistDuration());
		assertEquals(500000, packetizer.getVideoBitrate());
		// The first two start times each sit on a line of their own; the last start time,
		// 40000000, runs straight into its duration, 20000000.
		assertEquals("0\n20000000\n4000000020000000\n", packetizer.getXMLSamplesVideo());
		assertEquals("0\n20000000\n4000000020000000\n", packetizer.getXMLSamplesAudio());
		assertTrue(packetizer.getXMLISMC(), packetizer.getXMLISMC().contains(packetizer.getXMLSamplesVideo()));
		// The fragment at 2 s comes back as its 8-byte header plus its 100-byte payload, which is
		// 108 bytes.
		assertEquals(108, packetizer.getVideoPacket(20000000L, false).toByteArray().length);
	}

	// 80 s of 2 s video fragments: those that ended more than the 50 s buffer before the trim time are dropped;
	// a fragment is found within the 100 ms key frame tolerance, not beyond it, and not once dropped
	@Test
	public void fragmentsTrimmedToBufferAndFoundWithinTolerance()
	{
		LiveStreamPacketizerSmoothStreaming packetizer = (LiveStreamPacketizerSmoothStreaming)LiveTestStream.packetizer(context, "smoothstreamingpacketizer", LiveStreamPacketizerSmoothStreaming.class);
		// There are 40 fragments: the first starts at 0 and the last at 78 s. They carry headers
		// only, with no media.
		for (long t = 0; t < 800000000L; t += 20000000L)
		{
			SmoothStreamingFragmentHeader header = new SmoothStreamingFragmentHeader();
			header.setHeaderData(new PacketFragment(new byte[8], 0, 8));
			packetizer.startFragmentVideo(t);
			packetizer.endFragmentVideo(t, t + 20000000L);
			packetizer.setFragmentVideoHeader(t, header, new SmoothStreamingMediaInfoVideo());
		}

		// trimmed as the last (78 s) arrives, against the start before it (76 s): the fragment of 24-26 s is the oldest kept
		assertNull(packetizer.getVideoPacket(220000000L, false, 100));
		// The result is only the 8-byte header, since no media packet was added.
		assertEquals(8, packetizer.getVideoPacket(240000000L, false).toByteArray().length);
		// 500000 units is 50 ms past the 30 s start, which is inside the 100 ms tolerance, so the
		// 30 s fragment is returned.
		assertEquals(8, packetizer.getVideoPacket(300000000L + 500000L, false, 100).toByteArray().length);
		// 150 ms past the 30 s start is beyond the tolerance, so nothing matches.
		assertNull(packetizer.getVideoPacket(300000000L + 1500000L, false, 100));
	}
}
