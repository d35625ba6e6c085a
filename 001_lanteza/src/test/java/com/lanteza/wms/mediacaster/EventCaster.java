/*
 * A MediaCaster that records register, unregister and shutdown calls, each tagged with the caster
 * id, in one static list shared by all instances. Its session callbacks do nothing.
 */
package com.lanteza.wms.mediacaster;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.mina.common.IoSession;

import com.lanteza.wms.stream.IMediaStreamPlay;

/**
 * A media caster that notes when it is started by a player, left by it, and shut down.
 */
public class EventCaster extends MediaCaster
{
	/**
	 * Static and synchronized, so the list outlives each test and accepts adds from any thread.
	 * Tests clear it before use.
	 */
	public static List<String> events = Collections.synchronizedList(new ArrayList<String>());

	public void registerPlayer(IMediaStreamPlay player)
	{
		events.add("register " + getMediaCasterId());
	}

	public void unregisterPlayer(IMediaStreamPlay player)
	{
		events.add("unregister " + getMediaCasterId());
	}

	public void sessionOpened(IoSession session)
	{
	}

	public void sessionClosed(IoSession session)
	{
	}

	public void shutdown(boolean isAppShutdown)
	{
		events.add("shutdown " + getMediaCasterId());
	}
}
