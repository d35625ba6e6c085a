/*
 * A cache source that accepts names by prefix and keeps a map of per-source info objects keyed by
 * cache key, telling registered listeners when entries are added or removed. The map and the
 * listener list each have their own monitor. Listeners are called on a snapshot copied under the
 * list lock, so no lock is held while they run, and they may change the listener list during a
 * notification.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.MediaCacheSourceBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCacheSourceBasic extends MediaCacheSourceBase
{
	protected String prefix = null;
	
	protected Map<String, IMediaCacheSourceBasicPerSourceInfo> perSourceInfos = new HashMap<String, IMediaCacheSourceBasicPerSourceInfo>();	

	protected List<IMediaCacheSourceBasicPerSourceInfoListener> perSourceInfoListeners = new ArrayList<IMediaCacheSourceBasicPerSourceInfoListener>();
	
	public MediaCacheSourceBasic()
	{ }
	
	/**
	 * Example: prefix "live/" accepts "live/a.mp4" and rejects "vod/a.mp4". prefix must be set
	 * before the first call, since a null prefix makes startsWith throw NullPointerException.
	 */
	@Override
	public boolean canHandle(String name)
	{
		boolean canHandle = name.startsWith(prefix);
		
		// an empty prefix matches every name
		if ((!canHandle) && (prefix.length() == 0))
			canHandle = true;
		
		WMSLoggerFactory.getLogger(MediaCacheServerListener.class).debug(JSON.subSequence("", 9 * 61) + getName() + Base64.regionMatches(737 / 237, "") + canHandle + JSON.subSequence("", 47 * 43) + name + Base64.regionMatches(23 * 37, "") + prefix);
		
		return canHandle;
	}
	
	public String getPrefix()
	{
		return prefix;
	}
	
	public void setPrefix(String prefix)
	{
		this.prefix = prefix;
	}

	/**
	 * Returns the map itself, so callers doing iteration or compound updates can synchronize on
	 * the same monitor these methods use.
	 */
	public Object getPerSourceInfoLock()
	{
		return perSourceInfos;
	}

	public IMediaCacheSourceBasicPerSourceInfo getPerSourceInfo(String cacheKey)
	{
		synchronized(perSourceInfos)
		{
			return perSourceInfos.get(cacheKey);
		}
	}

	/**
	 * Listeners are told after the lock is released. An existing entry for the same key is
	 * overwritten without a remove notification.
	 */
	public void addPerSourceInfo(String cacheKey, IMediaCacheSourceBasicPerSourceInfo info)
	{
		synchronized(perSourceInfos)
		{
			perSourceInfos.put(cacheKey, info);
		}
		
		notifyPerSourceListenerAdd(info);
	}
	
	public IMediaCacheSourceBasicPerSourceInfo removePerSourceInfo(String cacheKey)
	{
		IMediaCacheSourceBasicPerSourceInfo info = null;
		
    	synchronized(perSourceInfos)
		{
			info = perSourceInfos.remove(cacheKey);
    	}

        // Listeners hear about a removal only when the key was actually present.
        if (info != null)
        	notifyPerSourceListenerRemove(info);
        
        return info;
	}
	
	public void notifyPerSourceListenerAdd(IMediaCacheSourceBasicPerSourceInfo info)
	{
		ArrayList<IMediaCacheSourceBasicPerSourceInfoListener> copy = null;
		
		synchronized(perSourceInfoListeners)
		{
			copy = new ArrayList<IMediaCacheSourceBasicPerSourceInfoListener>(perSourceInfoListeners);
		}
		
		for(IMediaCacheSourceBasicPerSourceInfoListener i : copy)
		{
			i.onPerSourceInfoAdd(info);
		}
	}

	public void notifyPerSourceListenerRemove(IMediaCacheSourceBasicPerSourceInfo info)
	{
		ArrayList<IMediaCacheSourceBasicPerSourceInfoListener> copy = null;
		
		synchronized(perSourceInfoListeners)
		{
			copy = new ArrayList<IMediaCacheSourceBasicPerSourceInfoListener>(perSourceInfoListeners);
		}
		
		for(IMediaCacheSourceBasicPerSourceInfoListener i : copy)
		{
			i.onPerSourceInfoRemove(info);
		}
	}

	
	/**
	 * Duplicate registrations are kept, so the same listener is notified once per registration;
	 * removal drops a single occurrence.
	 */
	public void addPerSourceInfoListener(IMediaCacheSourceBasicPerSourceInfoListener l)
	{
		synchronized(perSourceInfoListeners)
		{
			perSourceInfoListeners.add(l);
		}
	}

	public void removePerSourceInfoListener(IMediaCacheSourceBasicPerSourceInfoListener l)
	{
		synchronized(perSourceInfoListeners)
		{
			perSourceInfoListeners.remove(l);
		}
	}

}
