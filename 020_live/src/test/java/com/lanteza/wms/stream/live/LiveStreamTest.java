/*
 * Runs live streams in a StreamTestContext built on a temporary folder and checks two paths.
 * Packets handed to a LiveStreamPacketizerRunner reach a packetizer named in the vhost's list. A
 * live player finds a published stream by name until that name is cleared. Each test gets a fresh
 * context and shuts it down afterwards.
 */
package com.lanteza.wms.stream.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.StreamTestContext;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

public class LiveStreamTest
{
	// a packetizer that keeps the packets it is handed
	public static class PacketSink extends LiveStreamPacketizerBase
	{
		/**
		 * Static because the packetizer is created from its class name, so the test can reach its
		 * packets only here. Synchronized because the runner is given the vhost's handler thread
		 * pool.
		 */
		static List<AMFPacket> packets = Collections.synchronizedList(new ArrayList<AMFPacket>());

		public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
		{
			packets.add(packet);
		}

		public void internalStartStream(IMediaStream stream)
		{
		}

		public void internalResetStream(IMediaStream stream)
		{
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private StreamTestContext context;
	private MediaStreamMap streams;

	@Before
	public void setUp()
	{
		context = new StreamTestContext(tmp.getRoot());
		streams = context.appInstance.getStreams();
	}

	@After
	public void tearDown()
	{
		context.shutdown();
	}

	/**
	 * Publishes a clientless stream of type live, marked as not playing and as open before it is
	 * named and started.
	 */
	private IMediaStream publish(String name)
	{
		IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), "live");
		stream.setPlay(false);
		stream.setOpen(true);
		stream.setName(name);
		stream.startPublishing();
		return stream;
	}

	// The receiver names its packetizers by splitting the stream's packetizer list on a hidden separator
	// (LiveReceiver.createPacketizers), so this starts just behind it, with the map it hands the runner:
	// the packetizer is created from the vhost's packetizer list at the first packet and gets every packet.
	@Test
	public void packetsReachPacketizer() throws Exception
	{
		context.vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put("sink", new LiveStreamPacketizerItem("sink", PacketSink.class.getName()));
		IMediaStream stream = publish("myStream");

		LiveStreamPacketizerRunner runner = new LiveStreamPacketizerRunner(stream, context.vhost.getHandlerThreadPool());
		Map<String, ILiveStreamPacketizer> names = new HashMap<String, ILiveStreamPacketizer>();
		// The null value leaves the runner to create the sink itself.
		names.put("sink", null);
		runner.setLiveStreamPacketizers(names);

		// The list is static, so packets left by an earlier test are cleared first.
		PacketSink.packets.clear();
		AMFPacket[] sent = new AMFPacket[3];
		for (int i = 0; i < sent.length; i++)
		{
			sent[i] = new AMFPacket(9, stream.getSrc(), 2);
			sent[i].addData(new byte[]{(byte)(i == 0 ? 0x12 : 0x22), (byte)i}, 0, 2);
			runner.handlePacket(sent[i]);
		}
		// Packets are handled off this thread, so the test waits up to 100 times 20 ms, about two
		// seconds, for all three to arrive.
		for (int i = 0; i < 100 && PacketSink.packets.size() < sent.length; i++)
			Thread.sleep(20);

		assertEquals(sent.length, PacketSink.packets.size());
		// Same objects in the order sent: each packet arrives once, unchanged and in sequence.
		for (int i = 0; i < sent.length; i++)
			assertSame(sent[i], PacketSink.packets.get(i));
		// The stream returns the packetizer the runner created.
		ILiveStreamPacketizer packetizer = stream.getLiveStreamPacketizer("sink");
		assertTrue(packetizer instanceof PacketSink);
	}

	// a player of the live type finds the published stream of its name, and no longer once it is unpublished
	@Test
	public void playerFindsPublishedStream()
	{
		IMediaStream playStream = streams.getStreamClientless(streams.getNextStreamIndex(), "live");
		playStream.setPlay(true);
		playStream.setOpen(true);
		playStream.setName("myStream");

		IMediaStream stream = publish("myStream");
		assertTrue(playStream.getPlayer().play());

		// Clearing the name from the map is what unpublishes it here; the stream itself stays
		// open.
		streams.clearStreamName("myStream", stream);
		assertFalse(playStream.getPlayer().play());
	}
}
