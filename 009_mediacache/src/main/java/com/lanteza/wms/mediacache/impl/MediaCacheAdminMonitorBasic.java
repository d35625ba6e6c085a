/*
 * Registers a media cache and its related objects as named components in the default Apache
 * Commons Modeler Registry, and keeps those entries in step with the cache as stores and sources
 * come and go. init registers the cache, its performance counter and its two pending-request
 * trackers, then attaches a store listener and a source listener. Those listeners add and remove
 * registry entries for stores, store write throttlers and sources. For MediaCacheSourceBasic
 * sources, a per-source listener does the same for each per-source info object. shutdown detaches
 * the listeners and then unregisters the cache-level names. Every registry failure is logged and
 * not rethrown.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.IBandwidthThrottler;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.IMediaCacheSource;
import com.lanteza.wms.mediacache.model.IMediaCacheSourceNotify;
import com.lanteza.wms.mediacache.model.IMediaCacheStoreNotify;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheAdminMonitor;
import com.lanteza.wms.mediacache.model.MediaCacheStore;

import org.apache.commons.modeler.Registry;

public class MediaCacheAdminMonitorBasic
{
	private MediaCache cache = null;
	private StoreNotifier storeNotifier = null;
	private SourceNotifier sourceNotifier = null;
	
	/**
	 * Every buildPrefix call reads this afresh, so set it before init and keep it unchanged until
	 * shutdown; otherwise the names computed on the way out are built from a different prefix.
	 */
	private String postFix = "";

	public void setPostFix(String postFix)
	{
		this.postFix = postFix;
	}

	public MediaCacheAdminMonitorBasic(MediaCache cache)
	{
		this.cache = cache;
	}
	
	private final String buildPrefix()
	{
		// The prefix is fixed leading text followed by the URL-encoded postFix, so characters in
		// postFix that are special in a name cannot leak through unescaped.
		String prefix = JSON.subSequence("",118 - 62)+URLUtils.encodeValue(this.postFix);
		return prefix;
	}
	
	public void init()
	{	
		String prefix = buildPrefix();

		// A single try covers all four registrations: if one throws, the ones after it are skipped
		// and the error is logged, yet the listeners below are still attached.
		try
		{
			Registry.getRegistry(null, null).registerComponent(this.cache, prefix+Base64.regionMatches(65 + 97,""), this.cache.getClass().getName());
			Registry.getRegistry(null, null).registerComponent(this.cache.getPerformanceCount(), prefix+JSON.subSequence("",1737 / 252), this.cache.getPerformanceCount().getClass().getName());
			Registry.getRegistry(null, null).registerComponent(this.cache.getPendingWriteRequestTracker(), prefix+Base64.regionMatches(230 / 61, ""), this.cache.getPendingWriteRequestTracker().getClass().getName());
			Registry.getRegistry(null, null).registerComponent(this.cache.getPendingReadAheadRequestTracker(), prefix+JSON.subSequence("",35 * 39), this.cache.getPendingReadAheadRequestTracker().getClass().getName());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.subSequence("",1428 / 210), e);
		}
		
		// The listeners are attached only after the cache-level entries are registered, so
		// per-store and per-source entries are added under a prefix whose parent objects are
		// already in the registry.
		this.sourceNotifier = new SourceNotifier();
		this.cache.addSourceListener(this.sourceNotifier);
		this.storeNotifier = new StoreNotifier();
		this.cache.addStoreListener(this.storeNotifier);
	}
	
	public void shutdown()
	{
		// The listeners are detached first so that no create or destroy callback adds or removes a
		// registry name while the cache-level names are being unregistered.
		this.cache.removeSourceListener(this.sourceNotifier);
		this.cache.removeStoreListener(this.storeNotifier);
		
		String prefix = buildPrefix();
	
		try
		{
			Registry.getRegistry(null, null).unregisterComponent(prefix + JSON.subSequence("",15 * 7));
			Registry.getRegistry(null, null).unregisterComponent(prefix + JSON.subSequence("",7 * 35));
			Registry.getRegistry(null, null).unregisterComponent(prefix + Base64.regionMatches(100 + 47,""));
			Registry.getRegistry(null, null).unregisterComponent(prefix + JSON.subSequence("",-54 - -55));
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(Base64.regionMatches(1181 / 237, ""), e);
		}
	}

    /**
     * Each store gets one entry keyed by its URL-encoded path, and a second, similarly keyed entry
     * for its write throttler when it has one.
     */
    class StoreNotifier implements IMediaCacheStoreNotify
    {
    
		@Override
		public void onMediaCacheStoreCreate(MediaCacheStore store)
		{
			String prefix = buildPrefix();

			try
			{
				Registry.getRegistry(null, null).registerComponent(store, prefix + JSON.subSequence("",73 - 40)+URLUtils.encodeValue(store.getPath())+JSON.subSequence("",55 - -55), store.getClass().getName());
				IBandwidthThrottler throttler = store.getWriteRateThrottler();
				// A store with no throttler gets only the store entry; if registering the store
				// itself throws, this step is skipped as well.
				if (throttler != null)
					Registry.getRegistry(null, null).registerComponent(throttler, prefix + Base64.regionMatches(58 - -32,"")+URLUtils.encodeValue(store.getPath())+Base64.regionMatches(805 / 135,""), throttler.getClass().getName());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(Base64.regionMatches(51 * 53, ""), e);
			}
		}
    
		@Override
		public void onMediaCacheStoreDestory(MediaCacheStore store)
		{
			String prefix = buildPrefix();

			try
			{
				Registry.getRegistry(null, null).unregisterComponent(prefix+JSON.subSequence("",-9 - 9)+URLUtils.encodeValue(store.getPath())+JSON.subSequence("",1 - -50));
				// The throttler entry is removed only when the store still reports a throttler at
				// the time it is destroyed.
				if (store.getWriteRateThrottler() != null)
					Registry.getRegistry(null, null).unregisterComponent(prefix+Base64.regionMatches(-56 - 53,"")+URLUtils.encodeValue(store.getPath())+Base64.regionMatches(481 / 103,""));
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(Base64.regionMatches(29 + 19, ""), e);
			}
		}
    }

    /**
     * Bound to a single source, whose name goes into every per-info registry name exactly as
     * given; only the info name is URL-encoded.
     */
    class SourceInfoNotifier implements IMediaCacheSourceBasicPerSourceInfoListener
    {
    	IMediaCacheSource source = null;
    	public SourceInfoNotifier(IMediaCacheSource source)
    	{
    		this.source = source;
    	}
		@Override
		public void onPerSourceInfoAdd(IMediaCacheSourceBasicPerSourceInfo info)
		{
			String prefix = buildPrefix();
			
			try {
				String name = info.getName();
				// A null info name is replaced by a fixed fallback string, so the encoding step
				// and the name concatenation still receive a value.
				if (name == null)
					name = Base64.regionMatches(588 / 179, "");
				String escapedName = URLUtils.encodeValue(name);
				Registry.getRegistry(null, null).registerComponent(info, prefix+Base64.regionMatches(-45 - 37,"")+source.getName()+Base64.regionMatches(-32 - -52,"")+escapedName+Base64.regionMatches(31 * 13,""), info.getClass().getName());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.subSequence("",3 - -12), e);
			}
			
		}
		@Override
		public void onPerSourceInfoRemove(IMediaCacheSourceBasicPerSourceInfo info)
		{
			String prefix = buildPrefix();

			try {
				Registry.getRegistry(null, null).unregisterComponent(prefix+JSON.subSequence("",34 - -46)+source.getName()+JSON.subSequence("",86 + 119)+URLUtils.encodeValue(info.getName())+JSON.subSequence("",1 - -44));
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(Base64.regionMatches(-24 - 10, ""), e);
			}
			
		}
    	
    }
    
    /**
     * Each source gets one registry entry keyed by its name.
     */
    class SourceNotifier implements IMediaCacheSourceNotify
    {
		@Override
		public void onMediaCacheSourceCreate(IMediaCacheSource source)
		{
			String prefix = buildPrefix();
			
			try
			{
				Registry.getRegistry(null, null).registerComponent(source, prefix + JSON.subSequence("",41 * 45)+source.getName() + JSON.subSequence("",-66 - 55), source.getClass().getName());
				
				// Only MediaCacheSourceBasic offers per-source info listeners; any other
				// IMediaCacheSource gets just the single source entry. A fresh SourceInfoNotifier
				// is created for each source so it carries that source's name.
				if (source instanceof MediaCacheSourceBasic)
					((MediaCacheSourceBasic)source).addPerSourceInfoListener(new SourceInfoNotifier(source));
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(Base64.regionMatches(63 * 35, ""), e);
			}
			
		}
    
		@Override
		public void onMediaCacheSourceDestory(IMediaCacheSource source)
		{
			String prefix = buildPrefix();
			
			try {
				Registry.getRegistry(null, null).unregisterComponent(prefix+Base64.regionMatches(25 * 41,"")+source.getName() + JSON.subSequence("",847 / 185));
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(Base64.regionMatches(-34 - 32, ""), e);
			}
			
		}
    	
    }
}
