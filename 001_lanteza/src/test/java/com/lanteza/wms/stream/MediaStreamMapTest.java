/*
 * Checks that the stream map of a real application instance builds streams through the factory
 * from the vhost's stream type table, and that a type the table does not hold yields no stream;
 * StreamTestContext supplies the vhost and the "live" instance.
 */
package com.lanteza.wms.stream;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

public class MediaStreamMapTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private StreamTestContext context;

	@Before
	public void setUp()
	{
		// A fresh context for each test, under the rule's temporary folder, so no test sees
		// another test's streams or files.
		context = new StreamTestContext(tmp.getRoot());
	}

	@After
	public void tearDown()
	{
		// Stops the vhost so its thread pools don't outlive the test.
		context.shutdown();
	}

	// the application instance creates a stream of the class and player that the vhost's stream type names
	@Test
	public void createsStreamByType()
	{
		MediaStreamMap streams = context.appInstance.getStreams();
		// A clientless stream at the next free index, typed "live", which the context maps to
		// MediaStreamLive with MediaStreamLivePlay.
		IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), "live");
		assertTrue(stream instanceof MediaStreamLive);
		assertTrue(stream.getPlayer() instanceof MediaStreamLivePlay);
		assertTrue(streams.getStreams().contains(stream));

		// The factory returns null, rather than throwing, for a type the stream definitions lack.
		assertNull(MediaStreamFactory.createStream("nosuchtype", streams, streams.getNextStreamIndex()));
	}
}
