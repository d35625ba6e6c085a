/*
 * Keeps a process-wide, reference-counted registry of SmoothStreamingMulticastAuthorizer threads,
 * one per host string. Each acquire hands out a fresh id from a counter starting at 1 and links it
 * to the host's entry, creating and starting the authorizer on first use. Each release unlinks one
 * id and shuts the authorizer down when its last id goes. Both maps are changed only under lock,
 * while init and shutdown run after the lock is left.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SmoothStreamingMulticastAuthorizers
{
	static public Object staticLock = new Object();
	static public SmoothStreamingMulticastAuthorizers instance = null;
	
	/**
	 * Lazily creates the single instance; the static lock keeps two first callers from building
	 * two registries.
	 */
	public static SmoothStreamingMulticastAuthorizers getInstance()
	{
		synchronized(staticLock)
		{
			if (instance == null)
				instance = new SmoothStreamingMulticastAuthorizers();	
			
			return instance;			
		}
	}

	class AuthorizerEntry
	{
		Set<Long> ids = new HashSet<Long>();
		String key = null;
		SmoothStreamingMulticastAuthorizer authorizer = null;
	}
	
	private long nextId = 1;
	private Map<Long, AuthorizerEntry> entriesById = new HashMap<Long, AuthorizerEntry>();
	private Map<String, AuthorizerEntry> entriesByName = new HashMap<String, AuthorizerEntry>();
	private Object lock = new Object();
	
	public SmoothStreamingMulticastAuthorizer getAuthorizer(long id)
	{
		SmoothStreamingMulticastAuthorizer authorizer = null;
		Long key = new Long(id);
		
		synchronized(lock)
		{
			AuthorizerEntry e = entriesById.get(key);
			if (e != null)
				authorizer = e.authorizer;
		}
		
		return authorizer;
	}
	
	/**
	 * Returns false for an unknown or already released id. For example, two acquires of the same
	 * host give ids 1 and 2 on one entry; releasing 1 keeps the thread running, and releasing 2
	 * removes the name and stops it.
	 */
	public boolean releaseAuthorizer(long authorizerId)
	{
		boolean result = false;		
		Long key = new Long(authorizerId);
		AuthorizerEntry entry = null;
		boolean shutdownAuthorizer = false;
		
		synchronized(lock)
		{
			entry = entriesById.remove(key);
			if (entry != null)
			{
				result = true;
				entry.ids.remove(key);
				if (entry.ids.size() <= 0)
				{
					entriesByName.remove(entry.key);
					shutdownAuthorizer = true;
				}
			}			
		}
		
		if (shutdownAuthorizer)
		{
			try
			{
				entry.authorizer.shutdown();
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(JSON.subSequence("", -10-14), ex);
			}
		}
		
		return result;
	}
	
	public long acquireAuthorizer(String hostPort)
	{
		return acquireAuthorizer(hostPort,0);
	}
	
	public long acquireAuthorizer(String hostPort, int bindPort)
	{
		long authorizerId = -1;
		AuthorizerEntry entry = null;
		boolean startAuthorizer = false;
		
		synchronized(lock)
		{
			entry = entriesByName.get(hostPort);
			if (entry == null)
			{
				entry = new AuthorizerEntry();
				entry.key = hostPort;
				entry.authorizer = new SmoothStreamingMulticastAuthorizer(hostPort);
				startAuthorizer = true;
				entriesByName.put(hostPort, entry);
			}
			
			authorizerId = nextId;
			Long key = new Long(nextId);
			entry.ids.add(key);
			entriesById.put(key, entry);
			
			nextId++;
		}
		
		// Init failures are logged inside init, yet the entry and id stay registered, so the
		// caller still holds an id it must release.
		if (startAuthorizer)
		{
			try
			{
				entry.authorizer.init();
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(JSON.subSequence("", 753/250), ex);
			}
		}
		
		return authorizerId;
	}
}
