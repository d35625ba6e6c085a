/*
 * Caches DRM key resources by position id and fills that cache in two ways. getKey looks in the
 * cache and, on a miss, fetches the key synchronously. preFetchKey queues requests, and
 * runIfNeeded hands this runnable to the thread pool so run can drain the queue. trim evicts
 * entries not accessed within trimTimeout, and deactivate stops queue draining and trimming. The
 * cache, the queue and both flags are shared between callers and the pool thread, and every access
 * to them goes through lock; init must supply the thread pool before any prefetch.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixPreFetchRunner implements Runnable
{
	/**
	 * True from the moment this runnable is submitted to the pool until run leaves its drain loop,
	 * so it is never submitted twice at once.
	 */
	protected boolean isRunning = false;
	/**
	 * Cleared only by deactivate; once false, no new run is submitted, the drain loop ends, and
	 * trim returns early.
	 */
	protected boolean active = true;
	protected Object lock = new Object();
	protected ThreadPool threadPool = null;
	protected ModuleDRMVerimatrix module = null;
	/**
	 * Pending prefetch requests; duplicates are rejected through equals, which compares content
	 * id, position, stream name and type.
	 */
	protected List<VerimatrixResource> fetchQueue = new ArrayList<VerimatrixResource>();
	protected Map<String, VerimatrixResource> resourceList = new HashMap<String, VerimatrixResource>();
	/**
	 * 10*60*1000 = 600000 ms, so an entry not accessed for more than ten minutes is evicted by
	 * trim.
	 */
	protected int trimTimeout = 10*60*1000;
	
	public void init(ThreadPool threadPool, ModuleDRMVerimatrix module)
	{
		this.threadPool = threadPool;
		this.module = module;
	}
	
	/**
	 * Returns the cached resource if present; otherwise, if the server for that type is available,
	 * it requests the key using that type's own request timeout and caches a good result. Returns
	 * null when the key is not cached and the server is unavailable, the response is not good, or
	 * the request throws. The lock is held only around map access, so the network request does not
	 * block other callers.
	 */
	public VerimatrixResource getKey(String contentId, long position, String streamName, int resourceType)
	{
		VerimatrixResource key = null;
		String positionId = VerimatrixResource.getPositionId(contentId, position, streamName, resourceType);
		
		if (key == null)
		{
			synchronized(lock)
			{
				key = resourceList.get(positionId);
			}
			if (key != null)
			{
				if (module.debugLog)
					WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.regionMatches(10 + 53, "") + positionId);
			}
		}
		
		if (key == null)
		{
			try
			{
				if (module.isServerAvailable(resourceType))
				{
					VerimatrixKeyResponse keyResponse = null;
					// Type 2 uses the smooth server settings, type 1 the cupertino ones, and any
					// other value falls through to the mpegdash settings.
					if (resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
					{
						keyResponse = VerimatrixUtils.vermatrixKeyFileRequest(module.smoothKeyServerIpAddress, module.smoothKeyServerPort, module.smoothRequestTimeout, module.smoothKeyServerSecure, contentId, streamName, position, resourceType);
					}
					else if (resourceType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
					{
						keyResponse = VerimatrixUtils.vermatrixKeyFileRequest(module.cupertinoKeyServerIpAddress, module.cupertinoKeyServerPort, module.cupertinoRequestTimeout, module.cupertinoKeyServerSecure, contentId, streamName, position, resourceType);
					}
					else 
					{
						keyResponse = VerimatrixUtils.vermatrixKeyFileRequest(module.mpegdashKeyServerIpAddress, module.mpegdashKeyServerPort, module.mpegdashRequestTimeout, module.mpegdashKeyServerSecure, contentId, streamName, position, resourceType);
					}
										
					if (keyResponse.isGoodKey())
					{
						key = new VerimatrixResource(contentId, position, streamName, resourceType);
						key.keyBytes = keyResponse.key;
						key.location = keyResponse.location;
						key.locationBase = keyResponse.locationBase;
						key.lastAccessTime = System.currentTimeMillis();
						
						// Only smooth resources carry a key id and the two license URLs; other
						// types leave them null.
						if (resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
						{
							key.keyId = keyResponse.keyId;
							key.laUrl = keyResponse.laurl;
							key.lauUrl = keyResponse.lauurl;
						}
	
						synchronized(lock)
						{
							resourceList.put(positionId, key);
						}
					}
				}
			}
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(JSON.subSequence("", -28 - -5), e);
			}
			if (key != null)
			{
				if (module.debugLog)
					WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(JSON.subSequence("", -21 - -23)+positionId+JSON.subSequence("", -8 - -41)+BufferUtils.encodeHexString(key.keyBytes));
			}
		}			
						
		if (key == null)
		{
			if (module.debugLog)
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.regionMatches(47 * 61, "")+positionId);
		}
		
		return key;
	}

	public void preFetchKey(String contentId, long position, String streamName, int resourceType)
	{
		preFetchKey(new VerimatrixResource(contentId, position, streamName, resourceType));
	}
	
	/**
	 * A cached key only has its lastAccessTime refreshed, which keeps it from being trimmed, and
	 * is not fetched again. An uncached key is queued at most once. The queue change and
	 * runIfNeeded happen under the same lock, so a run that is just finishing cannot miss the new
	 * entry.
	 */
	public void preFetchKey(VerimatrixResource key)
	{
		String positionId = key.getPositionId();
		long timeNow = System.currentTimeMillis();
		synchronized(lock)
		{
			VerimatrixResource keyl = resourceList.get(positionId);
			if (keyl != null)
				keyl.lastAccessTime = timeNow;
			else if (!fetchQueue.contains(key))
				fetchQueue.add(key);
			runIfNeeded();					
		}
	}
	
	public void clearCache()
	{
		synchronized(lock)
		{
			resourceList.clear();
		}
	}
	
	public int getTrimTimeout()
	{
		return trimTimeout;
	}

	public void setTrimTimeout(int trimTimeout)
	{
		this.trimTimeout = trimTimeout;
	}

	public boolean isRunning()
	{
		synchronized(lock)
		{
			return isRunning;
		}
	}
	
	/**
	 * isRunning is set before execute under the lock, so concurrent callers see it and do not
	 * submit this runnable a second time.
	 */
	protected void runIfNeeded()
	{
		synchronized(lock)
		{	
			if (active && !isRunning && isWorkWaiting())
			{
				isRunning = true;
				threadPool.execute(this);	
			}
		}
	}
	
	public boolean isWorkWaiting()
	{
		synchronized(lock)
		{			
			return fetchQueue.size() > 0;
		}
	}

	public void deactivate()
	{
		synchronized(lock)
		{
			active = false;
		}
	}
	
	/**
	 * Copies the cache values under the lock and then checks each entry under a short lock of its
	 * own, so lookups are not blocked for the whole scan. Example: with the default timeout, an
	 * entry last accessed 601000 ms ago is removed, and one accessed 599000 ms ago stays.
	 */
	public void trim()
	{
		List<VerimatrixResource> sessions = new ArrayList<VerimatrixResource>();
		
		synchronized(lock)
		{
			if (!active)
				return;
			
			sessions.addAll(resourceList.values());
		}
		
		long tnow = System.currentTimeMillis();
		for(VerimatrixResource key : sessions)
		{
			String positionId = key.getPositionId();
			boolean found = false;
			synchronized(lock)
			{
				if (tnow - key.lastAccessTime > trimTimeout)
				{
					resourceList.remove(positionId);
					found = true;
				}

				if (!active)
					return;
			}
			if (found)
			{
				if (module.debugLog)
					WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.regionMatches(23 * 41, "")+positionId);
			}
		}
	}

	/**
	 * key starts null, so the first pass only dequeues. Each later pass fetches the queued key
	 * using pingTimeout rather than the per-type request timeout. Because the queued object itself
	 * is filled in and stored, the cache holds that same instance. When the queue is empty or the
	 * runner is inactive, isRunning is cleared in the same locked block that ends the loop, so a
	 * later preFetchKey will submit it again.
	 */
	public void run()
	{
		VerimatrixResource key = null;
		
		while(true)
		{
			try
			{
				if (key != null && module.isServerAvailable(key.resourceType))
				{
					VerimatrixKeyResponse keyResponse = null;
					
					if (key.resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
					{
						keyResponse = VerimatrixUtils.vermatrixKeyFileRequest(module.smoothKeyServerIpAddress, module.smoothKeyServerPort, module.pingTimeout, module.smoothKeyServerSecure, key.contentId, key.streamName, key.position, key.resourceType);					
					}
					else if (key.resourceType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
					{
						keyResponse = VerimatrixUtils.vermatrixKeyFileRequest(module.cupertinoKeyServerIpAddress, module.cupertinoKeyServerPort, module.pingTimeout, module.cupertinoKeyServerSecure, key.contentId, key.streamName, key.position, key.resourceType);
					}
					else
					{
						keyResponse = VerimatrixUtils.vermatrixKeyFileRequest(module.mpegdashKeyServerIpAddress, module.mpegdashKeyServerPort, module.pingTimeout, module.mpegdashKeyServerSecure, key.contentId, key.streamName, key.position, key.resourceType);					
					}
					
					if (keyResponse.isGoodKey())
					{
						String positionId = key.getPositionId();
						key.keyBytes = keyResponse.key;
						key.location = keyResponse.location;
						key.locationBase = keyResponse.locationBase;
						key.lastAccessTime = System.currentTimeMillis();
						
						synchronized(lock)
						{
							resourceList.put(positionId, key);
						}					
					}
				}
			}
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(Base64.regionMatches(86 - 49, ""), e);
			}
			
			// Cleared before dequeuing, so a failed fetch is not retried on the next pass.
			key = null;
			
			synchronized(lock)
			{	
				if (!active || fetchQueue.size() == 0)
				{
					isRunning = false;
					break;
				}
				key = fetchQueue.remove(0);
			}
		}
	}

}
