package com.lanteza.wms.httpstreamer.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.apache.mina.common.ByteBuffer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.http.HTTPRequest;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolderSerialized;
import com.lanteza.wms.httpstreamer.dvrrepeater.HTTPStreamerAdapterDvrChunkStreamer;
import com.lanteza.wms.httpstreamer.dvrrepeater.HTTPStreamerApplicationContextDvrChunkStreamer;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.StreamTestContext;
import com.lanteza.wms.vhost.HostPort;

/**
 * An HTTP streamer session made by an adapter of the vhost (set up as VHostUtils sets up the adapters it
 * reads from the config), kept in the vhost's session map, found again by its id, and shut down and
 * dropped once the vhost's HTTP streamer context, on an idle pass, finds it past its timeout.
 */
public class HTTPStreamerSessionsTest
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

	@Test
	public void sessionIsCreatedFoundAndExpired() throws Exception
	{
		HTTPStreamerItem item = new HTTPStreamerItem("dvrchunkstreaming", HTTPStreamerAdapterDvrChunkStreamer.class.getName());
		HTTPStreamerAdapterDvrChunkStreamer adapter = new HTTPStreamerAdapterDvrChunkStreamer();
		adapter.setHTTPStreamerItem(item);
		adapter.setVHost(context.vhost);
		adapter.setProperties(item.getProperties());
		adapter.init();
		HTTPStreamerApplicationContextDvrChunkStreamer appContext = new HTTPStreamerApplicationContextDvrChunkStreamer();
		appContext.init(context.appInstance, item);

		byte[] header = "GET /live/myStream/chunk.dvr HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
		RtmpRequestMessage msg = new RtmpRequestMessage(new RtmpSessionInfo(false, "127.0.0.1"), context.vhost.getName(), 37, false);
		msg.setBody(ByteBuffer.wrap(header));
		msg.setHeaderLength(header.length);
		msg.setHostPort(new HostPort());
		HTTPRequest request = new HTTPRequest(msg);

		long now = System.currentTimeMillis();
		HTTPSessionGetResponse created = adapter.getOrCreateSession(request, adapter, appContext, null, "live/_definst_/myStream", false, false, now);
		assertTrue(created.didCreate);
		IHTTPStreamerSession session = created.httpStreamerSession;
		assertNotNull(session.getSessionId());

		HTTPStreamerSessions sessions = context.vhost.getHTTPStreamerContext().getSessions();
		assertSame(session, sessions.getSession(session.getSessionId()));
		HTTPSessionGetResponse found = adapter.getOrCreateSession(request, adapter, appContext, session.getSessionId(), "live/_definst_/myStream", false, false, now);
		assertFalse(found.didCreate);
		assertSame(session, found.httpStreamerSession);

		// an idle pass well past the session timeout runs the context's idle worker on the vhost's handler pool
		context.vhost.getHTTPStreamerContext().onIdle(now + 60000);
		for (int i = 0; i < 100 && sessions.getSession(session.getSessionId()) != null; i++)
			Thread.sleep(50);
		assertNull(sessions.getSession(session.getSessionId()));
		assertFalse(session.isActive());
	}

	private static HTTPStreamerByteRange range(long start, long len)
	{
		HTTPStreamerByteRange r = new HTTPStreamerByteRange();
		r.setRangeStart(start);
		r.setRangeLen(len);
		return r;
	}

	// bytes 0-9 and 10-19 merge to 0-19
	@Test
	public void adjacentByteRangesMergeToTheirFullSpan()
	{
		HTTPStreamerByteRange adjacent = range(0, 10);
		assertTrue(adjacent.testForOverlapAndExtend(range(10, 10)));
		assertEquals(20, adjacent.getRangeLen());
	}

	// bytes 0-99 holding 10-19 stay 0-99
	@Test
	public void byteRangeHoldingAnotherKeepsItsEnd()
	{
		HTTPStreamerByteRange holding = range(0, 100);
		assertTrue(holding.testForOverlapAndExtend(range(10, 10)));
		assertEquals(100, holding.getRangeLen());
	}

	// bytes 0- (open) holding 10-19 merge and stay open
	@Test
	public void openByteRangeHoldingAnotherMergesAndStaysOpen()
	{
		HTTPStreamerByteRange open = range(0, -1);
		assertTrue(open.testForOverlapAndExtend(range(10, 10)));
		assertEquals(-1, open.getRangeLen());
	}

	// an add-entries message made without an origin context is sent and read back on the other side
	@Test
	public void addEntriesHolderWithoutOriginContextSerializes()
	{
		DvrRepeaterHolder holder = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES, 7, "myStream", null, null);
		DvrRepeaterHolderSerialized serial = holder.serialize(null, "entryKey", "dvr1");
		DvrRepeaterHolder read = DvrRepeaterHolder.deserialize(serial.header, 0, serial.hlen, null, "entryKey");
		assertEquals(DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES, read.getRepeaterType());
		assertNull(read.getOriginRepeaterContext());
	}
}
