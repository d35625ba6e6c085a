/*
 * Ties a media caster to a count of acquire calls and to a set of players that keep it alive.
 * acquire/release and register/unregister change these under one lock, and they restart the idle
 * clock when the count and the set become empty. The stream map's watchdog calls doWatchdog, which
 * shuts the item down and reports it for removal once it is invalid, has no caster, or has stayed
 * idle for the caster's idle timeout. Calls into the caster and the application instance
 * notifications run after the lock is released. The notifying methods rely on the stream map that
 * init stores.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.util.HashSet;
import java.util.Set;

/**
 * One pulled stream of an application instance: holds its media caster, the locks taken
 * on it and the players that play it. Once nothing holds it for the caster's idle
 * timeout, the watchdog of the stream map shuts it down.
 */
public class MediaCasterStreamItem
{
	private long uniqueId = 0;
	private String mediaCasterId = null;
	private String streamExt = null;
	private MediaCasterItem mediaCasterDef = null;
	private MediaCasterStreamMap mediaCasterStreams = null;
	private String liveStreamPacketizer = null;
	private String liveStreamRepeater = null;
	private IMediaCaster mediaCaster = null;
	/**
	 * Count of acquire calls not yet released; it never goes below zero.
	 */
	private int lockCount = 0;
	private Set<IMediaStreamPlay> players = new HashSet<IMediaStreamPlay>();
	/**
	 * -1 until init. After that it holds the time the item last became free of locks (release) or
	 * of players and locks (unregisterPlayer). doWatchdog reads it only while both are zero.
	 */
	private long idleSince = -1;
	private boolean valid = true;
	/**
	 * Set by the first shutdown call, so any later call returns at once.
	 */
	private boolean isShutdown = false;
	/**
	 * Guards lockCount, players, idleSince and isShutdown.
	 */
	private Object lock = new Object();

	public MediaCasterStreamItem(long uniqueId)
	{
		this.uniqueId = uniqueId;
	}

	/**
	 * Sets idleSince to now, so an item that nothing ever acquires still times out counting from
	 * its creation. Without a definition no caster is made, and the next doWatchdog drops the
	 * item.
	 */
	public void init(String mediaCasterId, String streamExt, MediaCasterItem mediaCasterDef, MediaCasterStreamMap mediaCasterStreams, String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.mediaCasterId = mediaCasterId;
		this.streamExt = streamExt;
		this.mediaCasterDef = mediaCasterDef;
		this.mediaCasterStreams = mediaCasterStreams;
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
		this.idleSince = System.currentTimeMillis();

		IApplicationInstance appInstance = mediaCasterStreams.getApplicationInstance();
		if (mediaCasterDef != null)
			mediaCaster = MediaCasterFactory.createMediaCaster(this, mediaCasterDef, appInstance, mediaCasterId, streamExt);
		// Only an ApplicationInstance receives the create notification; other IApplicationInstance
		// types get none.
		if (mediaCaster != null && appInstance instanceof ApplicationInstance)
			((ApplicationInstance)appInstance).notifyMediaCasterCreate(mediaCaster);
	}

	public long getUniqueId()
	{
		return uniqueId;
	}

	public String getMediaCasterId()
	{
		return mediaCasterId;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public MediaCasterItem getMediaCasterDef()
	{
		return mediaCasterDef;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public IMediaCaster getMediaCaster()
	{
		return mediaCaster;
	}

	public boolean isValid()
	{
		return valid;
	}

	public void setValid(boolean valid)
	{
		this.valid = valid;
	}

	public void acquire()
	{
		synchronized(lock)
		{
			lockCount++;
		}
	}

	/**
	 * A release when the count is already zero leaves it at zero but still restarts the idle
	 * clock. Example: after two acquires and two releases, the second release stamps idleSince.
	 */
	public void release()
	{
		synchronized(lock)
		{
			if (lockCount > 0)
				lockCount--;
			if (lockCount == 0)
				idleSince = System.currentTimeMillis();
		}
	}

	// starts the caster (when new) and restarts its idle time without holding it
	public void acquireAndRelease()
	{
		acquire();
		release();
	}

	public int getLockCount()
	{
		synchronized(lock)
		{
			return lockCount;
		}
	}

	public int getPlayerCount()
	{
		synchronized(lock)
		{
			return players.size();
		}
	}

	/**
	 * The set add runs under the lock, and the caster call and notification run outside it. A
	 * player already in the set is still passed to the caster and notified again.
	 */
	public void registerPlayer(IMediaStreamPlay player)
	{
		synchronized(lock)
		{
			players.add(player);
		}
		if (mediaCaster != null)
		{
			mediaCaster.registerPlayer(player);
			IApplicationInstance appInstance = mediaCasterStreams.getApplicationInstance();
			if (appInstance instanceof ApplicationInstance)
				((ApplicationInstance)appInstance).notifyMediaCasterRegisterPlayer(mediaCaster, player);
		}
	}

	/**
	 * Only a player that was in the set reaches the caster and the notification, so unregistering
	 * the same player twice calls them once.
	 */
	public void unregisterPlayer(IMediaStreamPlay player)
	{
		boolean removed = false;
		synchronized(lock)
		{
			removed = players.remove(player);
			if (players.isEmpty() && lockCount == 0)
				idleSince = System.currentTimeMillis();
		}
		if (removed && mediaCaster != null)
		{
			mediaCaster.unregisterPlayer(player);
			IApplicationInstance appInstance = mediaCasterStreams.getApplicationInstance();
			if (appInstance instanceof ApplicationInstance)
				((ApplicationInstance)appInstance).notifyMediaCasterUnRegisterPlayer(mediaCaster, player);
		}
	}

	public void reset()
	{
		// Does nothing when no caster was created.
		if (mediaCaster != null)
			mediaCaster.forceReset();
	}

	// returns true when the item is to be dropped from the stream map
	public boolean doWatchdog()
	{
		// An item marked invalid, or one created without a caster, is shut down and dropped on the
		// next watchdog pass.
		if (!valid || mediaCaster == null)
		{
			shutdown(false);
			return true;
		}

		boolean idle = false;
		long idleTime = 0;
		// The item is idle only with no locks and no players. The elapsed time is read under the
		// same lock that stamps idleSince.
		synchronized(lock)
		{
			idle = (lockCount == 0 && players.isEmpty());
			if (idle)
				idleTime = System.currentTimeMillis() - idleSince;
		}

		// Example with an idle timeout of 60000 (compared with elapsed milliseconds): idle for
		// 10000 ms, the item is kept and the caster's own watchdog runs. Idle for 60000 ms or
		// more, it is invalidated, shut down and dropped.
		if (idle && idleTime >= mediaCaster.getIdleTimeout())
		{
			valid = false;
			shutdown(false);
			return true;
		}

		mediaCaster.doWatchdog();
		return false;
	}

	public void shutdown(boolean isAppShutdown)
	{
		IMediaCaster caster = null;
		// Only the first call gets past this block, and it marks the item invalid. The caster's
		// shutdown and the destroy notification then run outside the lock.
		synchronized(lock)
		{
			if (isShutdown)
				return;
			isShutdown = true;
			valid = false;
			caster = mediaCaster;
		}
		// An item without a caster has nothing to stop or report.
		if (caster == null)
			return;
		try
		{
			caster.shutdown(isAppShutdown);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamItem.class).error("shutdown: " + mediaCasterId, e);
		}
		IApplicationInstance appInstance = mediaCasterStreams.getApplicationInstance();
		if (appInstance instanceof ApplicationInstance)
			((ApplicationInstance)appInstance).notifyMediaCasterDestroy(caster);
	}
}
