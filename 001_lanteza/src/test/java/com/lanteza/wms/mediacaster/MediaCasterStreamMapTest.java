package com.lanteza.wms.mediacaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.IoSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.mediacaster.rtp.RTPMediaCaster;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastReceiver;
import com.lanteza.wms.stream.StreamTestContext;

public class MediaCasterStreamMapTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private StreamTestContext context;

	@Before
	public void setUp()
	{
		context = new StreamTestContext(tmp.getRoot());
		EventCaster.events.clear();
	}

	@After
	public void tearDown()
	{
		context.shutdown();
	}

	// the instance's media caster map creates one caster per stream name from its definition, and shuts it down at the last release
	@Test
	public void startsAndStopsMediaCaster()
	{
		MediaCasterItem def = new MediaCasterItem("eventcaster", "live", EventCaster.class.getName());
		MediaCasterStreamMap casters = context.appInstance.getMediaCasterStreams();

		MediaCasterStreamItem item = casters.acquire("myStream", def);
		assertTrue(item.getMediaCaster() instanceof EventCaster);
		assertSame(context.appInstance, item.getMediaCaster().getAppInstance());
		assertEquals("myStream", item.getMediaCaster().getMediaCasterId());
		assertSame(item, casters.getMediaCaster("myStream"));
		assertSame(item, casters.acquire("myStream", def));
		assertEquals(2, item.getLockCount());

		casters.release(item, true);
		assertTrue(item.isValid());
		casters.release(item, true);
		assertFalse(item.isValid());
		assertNull(casters.getMediaCaster("myStream"));
		assertEquals(Arrays.asList("shutdown myStream"), EventCaster.events);
	}

	// a media caster listener that interrupts the thread telling it of the given event
	static IMediaCasterNotify2 interrupter(String event)
	{
		return (IMediaCasterNotify2)Proxy.newProxyInstance(IMediaCasterNotify2.class.getClassLoader(), new Class<?>[] {IMediaCasterNotify2.class}, (proxy, method, args) -> {
			if (method.getName().equals(event))
				Thread.currentThread().interrupt();
			return method.getName().equals("hashCode") ? System.identityHashCode(proxy) : method.getName().equals("equals") ? (Object)(proxy == args[0]) : null;
		});
	}

	// whether the caster's watchdog gets as far as asking the validator, within two seconds
	static boolean watchdogRuns(IMediaCaster caster, Map<String, Object[]> calls) throws Exception
	{
		for (int i = 0; i < 100 && !calls.containsKey("onValidateMediaCaster"); i++)
		{
			Thread.sleep(20);
			caster.doWatchdog();
		}
		return calls.containsKey("onValidateMediaCaster");
	}

	// a reconnect that fails (its thread interrupted before it waits) lets the watchdog run again: ShoutCast, then RTP
	@Test
	public void shoutCastWatchdogRunsAfterFailedReconnect() throws Exception
	{
		MediaCasterItem def = new MediaCasterItem("shoutcast", "live", ShoutCastReceiver.class.getName());
		ShoutCastReceiver receiver = (ShoutCastReceiver)context.appInstance.getMediaCasterStreams().acquire("radio", def).getMediaCaster();
		// the reconnector stops the stream before it waits
		context.appInstance.addMediaCasterListener(interrupter("onStreamStop"));
		Map<String, Object[]> calls = new HashMap<String, Object[]>();
		context.appInstance.setMediaCasterValidator(StreamTestContext.stub(IMediaCasterValidateMediaCaster.class, calls));
		IoSession session = StreamTestContext.stub(IoSession.class);
		receiver.setStreamRunning(true);
		receiver.addSession(session);
		receiver.sessionClosed(session);
		assertTrue(watchdogRuns(receiver, calls));
	}

	@Test
	public void rtpWatchdogRunsAfterFailedReconnect() throws Exception
	{
		// the reconnector tells of its attempt before it waits for the next
		context.appInstance.addMediaCasterListener(interrupter("onConnectStart"));
		Map<String, Object[]> calls = new HashMap<String, Object[]>();
		context.appInstance.setMediaCasterValidator(StreamTestContext.stub(IMediaCasterValidateMediaCaster.class, calls));
		MediaCasterItem def = new MediaCasterItem("rtp", "live", RTPMediaCaster.class.getName());
		assertTrue(watchdogRuns(context.appInstance.getMediaCasterStreams().acquire("camera", def).getMediaCaster(), calls));
	}
}
