package com.lanteza.wms.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.mediareader.smil.MediaListReaderSMIL;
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
		context = new StreamTestContext(tmp.getRoot());
	}

	@After
	public void tearDown()
	{
		context.shutdown();
	}

	// the application instance creates a stream of the class and player that the vhost's stream type names
	@Test
	public void createsStreamByType()
	{
		MediaStreamMap streams = context.appInstance.getStreams();
		IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), "live");
		assertTrue(stream instanceof MediaStreamLive);
		assertTrue(stream.getPlayer() instanceof MediaStreamLivePlay);
		assertTrue(streams.getStreams().contains(stream));

		assertNull(MediaStreamFactory.createStream("nosuchtype", streams, streams.getNextStreamIndex()));
	}

	// a second clientless lookup of an index hands back its stream without a second create event
	@Test
	public void clientlessLookupCreatesOnce()
	{
		MediaStreamMap streams = context.appInstance.getStreams();
		Map<String, Object[]> calls = new HashMap<String, Object[]>();
		streams.addMediaStreamListener(StreamTestContext.stub(IMediaStreamNotify.class, calls));
		int index = streams.getNextStreamIndex();
		IMediaStream stream = streams.getStreamClientless(index, "live");
		assertSame(stream, calls.remove("onMediaStreamCreate")[0]);
		assertSame(stream, streams.getStreamClientless(index, "live"));
		assertNull(calls.get("onMediaStreamCreate"));
	}

	// a seek status asked for by timecode then cursor position goes out stamped with the timecode
	@Test
	public void playSeekStampedWithTimecode()
	{
		Client client = (Client)context.vhost.getClient(-1, true);
		client.init(context.appInstance);
		IMediaStream stream = context.appInstance.getStreams().getStreamClientless(context.appInstance.getStreams().getNextStreamIndex(), "live");
		stream.setClient(client);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		stream.sendPlaySeek(out, 5000, 1234, "clip");
		byte[] b = out.toByteArray();
		assertEquals(5000, ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff));
	}

	// a media list reader initialised for a type keeps that type, lower-cased, as its reader type and extension
	@Test
	public void mediaListReaderKeepsType()
	{
		MediaReaderItem item = new MediaReaderItem("smil", MediaListReaderSMIL.class.getName());
		item.setFileExtension("smil");
		context.vhost.getMediaReaders().getMediaReaderDefs().put("smil", item);
		MediaListReaderBase reader = (MediaListReaderBase)MediaListReaderFactory.getInstance(context.appInstance, context.vhost.getMediaReaders(), "SMIL");
		reader.init(context.appInstance, null, "SMIL", tmp.getRoot().getPath(), "list", null);
		assertEquals("smil", reader.mediaReaderType);
		assertEquals("smil", reader.mediaReaderExt);
	}
}
