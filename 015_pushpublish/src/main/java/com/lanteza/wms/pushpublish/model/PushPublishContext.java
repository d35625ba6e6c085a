/*
 * Keeps per-virtual-host push-publish state: profile data maps by id, a running map index, and
 * cross sessions by key. Profile data and the index share one lock and cross sessions use another.
 * doWatchdog drops cross sessions that report themselves invalid, at most once every five seconds.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PushPublishContext
{
	public static final Class<PushPublishContext> CLASS = PushPublishContext.class;
	public static final String CLASSNAME = "PushPublishContext";

	private IVHost vhost = null;
	private Map<String, HashMap<String, String>> profileData = new HashMap<String, HashMap<String, String>>();
	/**
	 * Guards both profileData and mapIndexCounter.
	 */
	private Object profileLock = new Object();
	private int mapIndexCounter = 0;
	
	/**
	 * -1 marks that no sweep has run, so the first doWatchdog call always sweeps.
	 */
	private long lastWatchdogTime = -1;
	private Map<String, IPushPublishCrossSession> crossSessions = new HashMap<String,IPushPublishCrossSession>();
	private Object crossSessionLock = new Object();	
	
	public PushPublishContext(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	/**
	 * Returns the stored map itself, not a copy, or null for an unknown id, so any change the
	 * caller makes is shared with every other holder.
	 */
	public HashMap<String, String> getProfileData(String id)
	{
		HashMap<String, String> hash = null;
		synchronized(profileLock)
		{
			hash = profileData.get(id);
		}
		return hash;
	}
	
	public void putProfileData(String id, HashMap<String, String> data)
	{
		synchronized(profileLock)
		{
			profileData.put(id, data);
		}		
	}
	
	/**
	 * The counter starts at 0 and is incremented first, so the first call returns 1 and each later
	 * call one more.
	 */
	public int getNextMapIndex()
	{
		int mapIndex = 0;
		synchronized(profileLock)
		{
			mapIndexCounter += 1;
			mapIndex = mapIndexCounter;
		}		
		return mapIndex;		
	}
	
	public void putCrossSession(String key, IPushPublishCrossSession crossSession)
	{
		synchronized(crossSessionLock)
		{
			crossSessions.put(key, crossSession);
		}					
	}
	
	public IPushPublishCrossSession getCrossSession(String key)
	{
		IPushPublishCrossSession crossSession = null;
		synchronized(crossSessionLock)
		{		
			crossSession = crossSessions.get(key);
		}		
		return crossSession;
	}
	
	public IPushPublishCrossSession removeCrossSession(String key)
	{
		IPushPublishCrossSession crossSession = null;
		synchronized(crossSessionLock)
		{		
			crossSession = crossSessions.remove(key);
		}		
		return crossSession;
	}
	
	/**
	 * Sweeps only when more than 5000 ms have passed since the last sweep, so calls 3000 ms apart
	 * sweep every other time. Removing through the iterator avoids
	 * ConcurrentModificationException, and an exception from isSessionValid ends that sweep and is
	 * only logged.
	 */
	public void doWatchdog()
	{
		try
		{
			long watchdogFreq = 5000;
			long currentTime = System.currentTimeMillis();
			if (lastWatchdogTime < 0 || (currentTime-lastWatchdogTime) > watchdogFreq)
			{
				lastWatchdogTime = currentTime;
				synchronized(crossSessionLock)
				{
					Iterator<Map.Entry<String, IPushPublishCrossSession>> iter = crossSessions.entrySet().iterator();
					while (iter.hasNext())
					{
						Map.Entry<String, IPushPublishCrossSession> entry = iter.next();
						IPushPublishCrossSession crossSession = entry.getValue();
						if (!crossSession.isSessionValid())
						{
							iter.remove();
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(420 / 100, ""), e);
		}
	}
	
	/**
	 * Lets callers hold the cross-session lock across several calls; Java monitors are reentrant,
	 * so put, get and remove still work while it is held.
	 */
	public Object getCrossSessionLock()
	{
		return crossSessionLock;
	}
	
}
