/*
 * Drives an application instance's media caster map through acquire and release using EventCaster.
 * The test checks that one caster is created per stream name, that holders are counted, and that
 * the caster is shut down and removed only when the last holder releases it.
 */
package com.lanteza.wms.mediacaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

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
		// events is static, so entries left by earlier tests would otherwise show up here.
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
		// A second acquire returns the same item and raises its lock count rather than making a
		// new caster.
		assertSame(item, casters.acquire("myStream", def));
		assertEquals(2, item.getLockCount());

		// The first release drops the count to one and keeps the item valid.
		casters.release(item, true);
		assertTrue(item.isValid());
		casters.release(item, true);
		assertFalse(item.isValid());
		assertNull(casters.getMediaCaster("myStream"));
		// No player was registered, so shutdown is the only event recorded.
		assertEquals(Arrays.asList("shutdown myStream"), EventCaster.events);
	}
}
