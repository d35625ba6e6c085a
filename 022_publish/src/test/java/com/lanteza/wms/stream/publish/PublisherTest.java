/*
 * Tests the publish path end to end against a StreamTestContext rooted in a per-test temporary
 * folder. A Publisher is created for the context's vhost, application and instance, and its live
 * stream is looked up by name in the instance's stream map. A clientless play stream then plays
 * it, and unpublish and close are checked to remove it. setUp builds the context before each test
 * and tearDown shuts it down after, so no stream carries over into another test.
 */
package com.lanteza.wms.stream.publish;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.StreamTestContext;
import com.lanteza.wms.stream.live.MediaStreamLive;

public class PublisherTest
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

	// a publisher made for an application publishes a live stream that a player of that name finds, until it unpublishes
	@Test
	public void publishesLiveStream()
	{
		Publisher publisher = Publisher.createInstance(context.vhost, "live", "_definst_");
		assertSame(context.appInstance, publisher.getAppInstance());
		publisher.setStreamType("live");
		publisher.publish("myStream", "live");

		IMediaStream stream = publisher.getStream();
		assertTrue(stream instanceof MediaStreamLive);
		MediaStreamMap streams = context.appInstance.getStreams();
		assertSame(stream, streams.getStream("myStream"));

		// A clientless stream at the next free index acts as the player; it gets play, open and
		// the published name set before play() is asked to find the stream.
		IMediaStream playStream = streams.getStreamClientless(streams.getNextStreamIndex(), "live");
		playStream.setPlay(true);
		playStream.setOpen(true);
		playStream.setName("myStream");
		assertTrue(playStream.getPlayer().play());

		// Unpublishing removes the name from the map while the publisher still holds its stream;
		// only close clears that.
		publisher.unpublish();
		assertNull(streams.getStream("myStream"));

		publisher.close();
		assertNull(publisher.getStream());
	}
}
