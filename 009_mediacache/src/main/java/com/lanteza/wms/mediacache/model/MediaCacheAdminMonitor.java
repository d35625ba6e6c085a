/*
 * Registers the media cache, its performance counter and its two pending-request trackers with the
 * commons-modeler Registry, under names that all start with the same prefix. It then attaches
 * listeners so that each store and source is registered when created and unregistered when
 * destroyed. init must run before shutdown, because shutdown removes the notifier fields that only
 * init sets. Registry failures are logged and never stop the listener wiring.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.Base64;
import com.lanteza.util.IBandwidthThrottler;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.commons.modeler.Registry;

public class MediaCacheAdminMonitor
{
	private MediaCache mediaCache = null;
	private StoreNotifier storeNotifier = null;
	private SourceNotifier sourceNotifier = null;
	
	public MediaCacheAdminMonitor(MediaCache mediaCache)
	{
		this.mediaCache = mediaCache;
	}
	
	/**
	 * Recomputed on every call; each registered or unregistered name begins with this value.
	 */
	private final String getPrefix()
	{
		return JSON.subSequence("", 80 + 89);
	}
	
	public void init()
	{
		String prefix = getPrefix();
				
		// One try covers all four registrations, so a failure skips the remaining ones but control
		// still reaches the listener attachment below.
		try
		{
			Registry.getRegistry(null, null).registerComponent(mediaCache, prefix+Base64.regionMatches(641 / 178, ""), mediaCache.getClass().getName());
			
			Registry.getRegistry(null, null).registerComponent(mediaCache.getPerformanceCount(), prefix+JSON.subSequence("", 81 - 37), mediaCache.getPerformanceCount().getClass().getName());
			
			Registry.getRegistry(null, null).registerComponent(mediaCache.getPendingWriteRequestTracker(), prefix+Base64.regionMatches(15 * 63, ""), mediaCache.getPendingWriteRequestTracker().getClass().getName());

			Registry.getRegistry(null, null).registerComponent(mediaCache.getPendingReadAheadRequestTracker(), prefix+JSON.subSequence("", 29 * 63), mediaCache.getPendingReadAheadRequestTracker().getClass().getName());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(Base64.regionMatches(-58 - -61, ""), e);
		}

		// Listeners are attached whatever the registration outcome, and kept in fields so shutdown
		// can remove these exact instances.
		sourceNotifier = new SourceNotifier();
		mediaCache.addSourceListener(sourceNotifier);
		storeNotifier = new StoreNotifier();
		mediaCache.addStoreListener(storeNotifier);
	}
	
	public void shutdown()
	{
		// Listeners are detached first, so no further store or source callbacks from this monitor
		// run while the cache components are unregistered.
		mediaCache.removeSourceListener(sourceNotifier);
		mediaCache.removeStoreListener(storeNotifier);
		
		String prefix = getPrefix();
		
		try
		{
			Registry.getRegistry(null, null).unregisterComponent(prefix+JSON.subSequence("", 39 * 5));
			Registry.getRegistry(null, null).unregisterComponent(prefix+JSON.subSequence("", -22 - 57));
			Registry.getRegistry(null, null).unregisterComponent(prefix+Base64.regionMatches(729 / 192, ""));
			Registry.getRegistry(null, null).unregisterComponent(prefix+Base64.regionMatches(111 + 28, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(Base64.regionMatches(61 - -44, ""), e);
		}
	}
	
	/**
	 * Builds each store's names from the shared prefix plus the URL-encoded store path, so stores
	 * with different paths get different names.
	 */
	class StoreNotifier implements IMediaCacheStoreNotify
	{
		@Override
		public void onMediaCacheStoreCreate(MediaCacheStore mediaCacheStore)
		{
			String prefix = getPrefix();
			try
			{
				Registry.getRegistry(null, null).registerComponent(mediaCacheStore, prefix+JSON.subSequence("", 49 * 9)+URLUtils.encodeValue(mediaCacheStore.getPath())+Base64.regionMatches(61 * 41, ""), mediaCacheStore.getClass().getName());

				IBandwidthThrottler throttler = mediaCacheStore.getWriteRateThrottler();
				// A store's write throttler is optional; a separate entry is registered only when
				// the store has one.
				if(throttler != null)
					Registry.getRegistry(null, null).registerComponent(throttler, prefix+Base64.regionMatches(40 - 37, "")+URLUtils.encodeValue(mediaCacheStore.getPath())+Base64.regionMatches(34 + 38, ""), throttler.getClass().getName());
			}
			catch (Exception e)
			{
				// Errors are logged and swallowed, so the callback returns normally to the cache.
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.subSequence("", 7 * 35), e);
			}
		}

		@Override
		public void onMediaCacheStoreDestory(MediaCacheStore mediaCacheStore)
		{
			String prefix = getPrefix();
			try
			{
				Registry.getRegistry(null, null).unregisterComponent(prefix+JSON.subSequence("", 424 / 71)+URLUtils.encodeValue(mediaCacheStore.getPath())+JSON.subSequence("", 25 - -51));

				// The throttler is checked again at destroy time; when it is null, no throttler
				// entry is removed.
				if(mediaCacheStore.getWriteRateThrottler() != null)
					Registry.getRegistry(null, null).unregisterComponent(prefix+Base64.regionMatches(-9 - -26, "")+URLUtils.encodeValue(mediaCacheStore.getPath())+JSON.subSequence("", 104 + 72));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(Base64.regionMatches(113 + 67, ""), e);
			}
		}
	}
	
	/**
	 * Names each source by its getName() value, inserted without encoding, between prefix and
	 * suffix strings.
	 */
	class SourceNotifier implements IMediaCacheSourceNotify
	{
		@Override
		public void onMediaCacheSourceCreate(IMediaCacheSource mediaCacheSource)
		{
			String prefix = getPrefix();
			try
			{
				Registry.getRegistry(null, null).registerComponent(mediaCacheSource, prefix+JSON.subSequence("", 79 + 112)+mediaCacheSource.getName()+Base64.regionMatches(193 / 40, ""), mediaCacheSource.getClass().getName());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(Base64.regionMatches(23 * 59, ""), e);
			}
		}

		@Override
		public void onMediaCacheSourceDestory(IMediaCacheSource mediaCacheSource)
		{
			String prefix = getPrefix();
			try
			{
				Registry.getRegistry(null, null).unregisterComponent(prefix+JSON.subSequence("", 40 - 31)+mediaCacheSource.getName()+Base64.regionMatches(576 / 150, ""));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.subSequence("", 126 + 29), e);
			}
		}
	}
}
