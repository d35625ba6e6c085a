/*
 * Checks that a play stream of the mediacaster type attaches to, and detaches from, the media
 * caster acquired for its name. EventCaster records the register and unregister calls.
 */
package com.lanteza.wms.stream.mediacaster;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.mediacaster.EventCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.StreamTestContext;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.vhost.StreamItem;

public class MediaStreamMediaCasterPlayTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private StreamTestContext context;

	@Before
	public void setUp()
	{
		context = new StreamTestContext(tmp.getRoot());
		// EventCaster.events is static, so it is cleared before each test.
		EventCaster.events.clear();
	}

	@After
	public void tearDown()
	{
		context.shutdown();
	}

	// The player names its media caster type with a hidden property (MediaStreamMediaCasterPlay.init), so the
	// caster is made for the stream name first; a player of that name then starts it and leaves it when it closes.
	@Test
	public void playerStartsMediaCasterOfItsName()
	{
		// Defines the mediacaster stream type, which publishes as MediaStreamLive and plays as
		// MediaStreamMediaCasterPlay.
		context.vhost.getStreamTypes().getStreamDefs().put("mediacaster", new StreamItem("mediacaster", MediaStreamLive.class.getName(), MediaStreamMediaCasterPlay.class.getName()));
		MediaCasterStreamMap casters = context.appInstance.getMediaCasterStreams();
		MediaCasterStreamItem item = casters.acquire("myStream", new MediaCasterItem("eventcaster", "mediacaster", EventCaster.class.getName()));

		MediaStreamMap streams = context.appInstance.getStreams();
		IMediaStream playStream = streams.getStreamClientless(streams.getNextStreamIndex(), "mediacaster");
		playStream.setPlay(true);
		playStream.setOpen(true);
		playStream.setName("myStream");
		playStream.getPlayer().startPlay();
		// Starting play adds exactly one player to the caster item.
		assertEquals(1, item.getPlayerCount());

		playStream.getPlayer().close();
		assertEquals(0, item.getPlayerCount());
		// Exactly one register at start and one unregister at close, in that order and for the
		// stream name.
		assertEquals(Arrays.asList("register myStream", "unregister myStream"), EventCaster.events);
	}
}
