/*
 * Builds and runs a media cache for one scope (the whole server, a virtual host or an application
 * instance) and lets other code find the running cache. start loads configuration for the
 * narrowest scope given, then creates and initialises the MediaCache and its admin monitor. It
 * then sets up each configured store whose folder exists or can be created. Only if at least one
 * store is active does it register sources, reload or clear stored data, start a daemon worker
 * thread and publish the cache in that scope's properties. The static getMediaCache methods read
 * those properties back, falling from application to host to server, and stop shuts down the
 * worker, cache and monitor.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheStore;
import com.lanteza.wms.mediacache.worker.MediaCacheWorker;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCacheImpl
{
	public static final String PROP_MEDIACACHE	= "";

	/**
	 * Set by start. It stays null if start fails before creating it, which is why stop checks it.
	 */
	private MediaCache cache = null;
	private MediaCacheAdminMonitorBasic adminMonitor = null;
	private MediaCacheConfig config = new MediaCacheConfig();
	/**
	 * Created only when at least one store is active, so it can still be null after start returns.
	 */
	private MediaCacheWorker worker = null;
	private IVHost vHost = null;
	private IApplication application = null;
	private IApplicationInstance appInstance = null;
	/**
	 * Tags log lines, the admin monitor and the worker thread name with the scope. It stays empty
	 * at server scope and is rebuilt on each start.
	 */
	private String postFix = "";

	/**
	 * With no application instance, both instance-based lookups are skipped, so this returns only
	 * the server-level cache, or null if none was published.
	 */
	static public MediaCache getMediaCache()
	{
		return getMediaCache((IApplicationInstance)null);
	}
	
	static public MediaCache getMediaCache(IVHost vHost)
	{
		return getMediaCache(vHost, false);
	}

	/**
	 * Checks the host's properties first and falls back to the server's unless disableService is
	 * true. Returns null when neither holds a cache; a stored value of another type would raise
	 * ClassCastException.
	 */
	static public MediaCache getMediaCache(IVHost vHost, boolean disableService)
	{
		MediaCache mediaCacheService = null;
		
		if (mediaCacheService == null && vHost != null)
			mediaCacheService = (MediaCache)vHost.getProperties().get(JSON.subSequence("", 17 * 61));

		if (!disableService && mediaCacheService == null)
			mediaCacheService = (MediaCache)Server.getInstance().getProperties().get(Base64.regionMatches(597 / 91, ""));

		return mediaCacheService;	    
	}

	static public MediaCache getMediaCache(IApplicationInstance appInstance)
	{
		return getMediaCache(appInstance, false);
	}

	/**
	 * Lookup order is application, then host, then server, and disableService limits the search to
	 * the application level. For example, an application with no cache of its own, on a host that
	 * has one, gets the host's cache unless disableService is set.
	 */
	static public MediaCache getMediaCache(IApplicationInstance appInstance, boolean disableService)
	{
		MediaCache mediaCache = null;

		if (mediaCache == null && appInstance != null)
			mediaCache = (MediaCache)appInstance.getApplication().getProperties().get(JSON.subSequence("", 51 * 9));

		if (!disableService)
		{
			if (mediaCache == null && appInstance != null)
				mediaCache = (MediaCache)appInstance.getVHost().getProperties().get(Base64.regionMatches(1533 / 242, ""));

			if (mediaCache == null)
				mediaCache = (MediaCache)Server.getInstance().getProperties().get(Base64.regionMatches(380 / 63, ""));
		}
		
		return mediaCache;
	}

	/**
	 * Prefers a config file under the server home. If that is absent but Bootstrap supplies a
	 * config URL, it loads from that URL with an encoded query parameter appended; otherwise it
	 * logs an error naming the file path and leaves config unchanged.
	 */
	private final void loadServerConfig(MediaCacheConfig config)
	{
		String configUrl = Bootstrap.getConfigURL();
		String mediaCacheConfigFilePath = Bootstrap.getServerHome(2)+File.separatorChar+Base64.regionMatches(57 - 16, "")+File.separatorChar+Base64.regionMatches(820 / 165, "");
		File mediaCacheConfigFile = new File(mediaCacheConfigFilePath);

		if (mediaCacheConfigFile.exists())
		{
			MediaCacheUtils.loadConfigFile(config, URLUtils.pathToFileURL(mediaCacheConfigFilePath));
		}
		else if (configUrl != null)
		{
			MediaCacheUtils.loadConfigFile(config, URLUtils.appendParamsToUrl(configUrl, JSON.subSequence("", 722 / 124) + URLUtils.encodeValue(JSON.subSequence("", 368 / 117))));
		}
		else
		{
			WMSLogger activeLogger = WMSLoggerFactory.getLogger(MediaCacheServerListener.class);
			activeLogger.error(Base64.regionMatches(-50 - 61, "")+mediaCacheConfigFilePath);
		}
	}

	/**
	 * Reports true when either the host's config file exists or any config URL is set, without
	 * loading or validating either source, so true does not promise that a later load succeeds.
	 */
	static boolean hasHostConfig(IVHost virtualHost)
	{
		boolean hasConfigFile = false;

		String configUrl = Bootstrap.getConfigURL();
		String mediaCacheConfigFilePath = virtualHost.getHomePath()+File.separatorChar+Base64.regionMatches(11 * 61, "")+File.separatorChar+JSON.subSequence("", -53 - 33);
		File mediaCacheConfigFile = new File(mediaCacheConfigFilePath);
		
		if (mediaCacheConfigFile.exists())
			hasConfigFile = true;
		else if (configUrl != null)
			hasConfigFile = true;
		
		return hasConfigFile;
	}
	
	/**
	 * Uses the same file, then URL, then error order as loadServerConfig, but the file lives under
	 * the host's home path and the URL parameters carry the encoded host name.
	 */
	private final void loadVHostConfig(MediaCacheConfig config, IVHost virtualHost)
	{
		String configUrl = Bootstrap.getConfigURL();
		String mediaCacheConfigFilePath = virtualHost.getHomePath()+File.separatorChar+Base64.regionMatches(70 - 54, "")+File.separatorChar+JSON.subSequence("", 26 + 48);
		File mediaCacheConfigFile = new File(mediaCacheConfigFilePath);
		
		if (mediaCacheConfigFile.exists())
		{
			MediaCacheUtils.loadConfigFile(config, URLUtils.pathToFileURL(mediaCacheConfigFilePath));
		}
		else if (configUrl != null)
		{
			MediaCacheUtils.loadConfigFile(config, URLUtils.appendParamsToUrl(configUrl,JSON.subSequence("", 49 - -37)+URLUtils.encodeValue(virtualHost.getName())+Base64.regionMatches(29 - 15, "")+URLUtils.encodeValue(JSON.subSequence("", 60 - -59))));
		}
		else
		{
			WMSLogger activeLogger = WMSLoggerFactory.getLogger(MediaCacheServerListener.class);
			activeLogger.error(Base64.regionMatches(49 * 29, "")+mediaCacheConfigFilePath);
		}
	}

	/**
	 * Looks for a file in a folder named after the application under the host home; the URL
	 * fallback adds both the encoded host and application names. An instance without a host throws
	 * NullPointerException here.
	 */
	private final void loadApplicationConfig(MediaCacheConfig config, IApplicationInstance appInstance)
	{
		IVHost vhost = appInstance.getVHost();
		String configUrl = Bootstrap.getConfigURL();
		String mediaCacheConfigFilePath = vhost.getHomePath() + File.separatorChar + Base64.regionMatches(315 / 63, "")+ File.separatorChar+appInstance.getApplication().getName()+ File.separatorChar + Base64.regionMatches(1 - -14, "");
		File mediaCacheConfigFile = new File(mediaCacheConfigFilePath);
		if (mediaCacheConfigFile.exists())
		{
			MediaCacheUtils.loadConfigFile(config, URLUtils.pathToFileURL(mediaCacheConfigFilePath));
		}
		else if (configUrl != null)
		{
			MediaCacheUtils.loadConfigFile(config, URLUtils.appendParamsToUrl(configUrl,Base64.regionMatches(33 * 9, "")+URLUtils.encodeValue(vhost.getName())+JSON.subSequence("", 1003 / 189)+URLUtils.encodeValue(Base64.regionMatches(27 * 49, ""))+JSON.subSequence("", 36 + 106)+URLUtils.encodeValue(appInstance.getApplication().getName())));
		}
		else
		{
			WMSLogger activeLogger = WMSLoggerFactory.getLogger(MediaCacheServerListener.class);
			activeLogger.error(JSON.subSequence("", 34 - -38)+mediaCacheConfigFilePath);
		}
		
	}

	
	public void start()
	{
		start(null, null);
	}
	
	/**
	 * Takes the host from the instance, so passing null throws NullPointerException before the
	 * main start runs.
	 */
	public void start(IApplicationInstance appInstance)
	{
		start(appInstance.getVHost(), appInstance);
	}

	public void start(IVHost vHost)
	{
		start(vHost, null);
	}

	/**
	 * postFix is built before the try, but everything from config loading on sits inside it.
	 * There, any exception is logged at the end rather than propagated, which can leave partial
	 * state such as a cache without a worker.
	 */
	public void start(IVHost vHost, IApplicationInstance appInstance)
	{
		WMSLogger verboseLogger = null;
		// The debug check is made once; verboseLogger stays null otherwise and only gates the
		// configuration dump below.
		if (WMSLoggerFactory.getLogger(MediaCacheServerListener.class).isDebugEnabled())
			verboseLogger = WMSLoggerFactory.getLogger(MediaCacheServerListener.class);

		IServer server = Server.getInstance();
		IApplication application = null;
		if (appInstance != null)
			application = appInstance.getApplication();

		this.vHost = vHost;
		this.application = application;
		this.appInstance = appInstance;
		this.postFix = "";
		
		if (appInstance != null)
			this.postFix += "" + vHost.getName() + "" + appInstance.getContextStr();
		else if (vHost != null)
			this.postFix += "" + vHost.getName();

		try
		{
			// Loads exactly one scope's configuration: an application instance beats a host, and a
			// host beats the server.
			if (appInstance != null)
				loadApplicationConfig(config, appInstance);
			else if (vHost != null)
				loadVHostConfig(config, vHost);
			else
				loadServerConfig(config);

			// Holds the values used to expand variables in store and source paths. Host entries
			// exist only when a host is given and application entries only with an instance, so at
			// server scope this map holds no entries for those variables.
			Map<String, String> envMap = new HashMap<String, String>();
			envMap.put(JSON.subSequence("", 5 * 39), Bootstrap.getServerHome(2));
			envMap.put(JSON.subSequence("", 47 * 27), Bootstrap.getServerHome(1));
			if (vHost != null)
			{
				envMap.put(JSON.subSequence("", 13 + 9), vHost.getName());
				envMap.put(JSON.subSequence("", 57 * 5), vHost.getHomePath());
			}
			if (appInstance != null)
			{
				envMap.put(Base64.regionMatches(706 / 143, ""), appInstance.getApplication().getName());
				envMap.put(JSON.subSequence("", 668 / 118), appInstance.getName());
			}

			
			if (verboseLogger != null)
			{
				this.config.log();
			}

			
			// props is used for publishing only when there is no application instance; in that
			// case the application's own properties receive the cache instead.
			WMSProperties props = server.getProperties();
			if (appInstance != null) 
				props = appInstance.getProperties();
			else if (vHost != null)
				props = vHost.getProperties();
			
			// The cache is configured and initialised before the admin monitor wraps it, and
			// before any store or source is added.
			cache = new MediaCache();
			this.config.configureMediaCache(cache);
			cache.init();
			
			adminMonitor = new MediaCacheAdminMonitorBasic(cache);
			adminMonitor.setPostFix(postFix);
			adminMonitor.init();

			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.regionMatches(15 - -31, "") + postFix + Base64.regionMatches(32 - 27, "") + cache.getCacheWriterPoolSize() + "" + cache.getCacheReadAheadPoolSize());
			// Sizes are logged after integer division by 1048576, so a value of 3,500,000 prints
			// as 3.
			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.subSequence("", 289 / 54) + postFix + JSON.subSequence("", 593 / 122) + (cache.getMaxPendingWriteRequestSize()/1048576) + Base64.regionMatches(88 + 79, "") + (cache.getMaxPendingReadAheadRequestSize()/1048576) + "");

			// configure all stores
			int activeStoresCount = 0;
			List<MediaCacheConfigStoreItem> storeItems = this.config.getStoreList().getItems();
			for(MediaCacheConfigStoreItem configStore : storeItems)
			{
				// Expansion rewrites the item's path in place, so the configuration keeps the
				// expanded value after start.
				configStore.setPath(SystemUtils.expandEnvironmentVariables(configStore.getPath(), envMap));
				
				MediaCacheStore store = new MediaCacheStore();
				configStore.configureMediaCacheStore(store);

				String storePath = store.getPath();
				File storeFolder = new File(storePath);
				// File.mkdirs normally signals failure by returning false rather than throwing, so
				// the second exists check, not this catch, decides whether the store is used.
				if (!storeFolder.exists())
				{
					try
					{
						storeFolder.mkdirs();
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(Base64.regionMatches(4 - 22, "") + postFix + JSON.subSequence("", -62 - -5) + storePath + Base64.regionMatches(907 / 130, ""), e);
					}
				}

				if (storeFolder.exists())
				{		
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.subSequence("", 3 + 23) + postFix + JSON.subSequence("", 50 - -32) + storePath + Base64.regionMatches(19 * 5, "") + store.getMaxSize());

					// A store whose folder is still missing is skipped with a warning and never
					// counted; only stores reaching this branch are initialised and added.
					store.initFolders();
					store.init();
	
					cache.addStore(store);
					
					activeStoresCount++;
				}
				else
				{
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).warn(Base64.regionMatches(44 - 13, "") + postFix + JSON.subSequence("", -12 - 36) + storePath);
				}
			}

			// configure all sources
			if (activeStoresCount > 0)
			{
				// Sources, reloading, the worker and publication all require at least one active
				// store. With none, the method only warns and no cache is published.
				MediaCacheConfigSourceList sourceList = this.config.getSourceList();
				Map<String,MediaCacheConfigSourceItem> sourceItems = sourceList.getItems();
				// Iterates the map's keys and fetches each item again through getSource; each
				// source's base path is expanded and logged before the source is added.
				for(String sourceName : sourceItems.keySet())
				{
					MediaCacheConfigSourceItem source = sourceList.getSource(sourceName);
					source.setBasePath(SystemUtils.expandEnvironmentVariables(source.getBasePath(), envMap));

					MediaCacheSourceBasic basicSource = new MediaCacheSourceBasic();
					source.configureMediaCacheSource(basicSource);

					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.regionMatches(1 - -47, "") + postFix + Base64.regionMatches(21 * 9, "") + sourceName + JSON.subSequence("", 41 - -35) + basicSource.getPrefix() + JSON.subSequence("", 124 - 115)+basicSource.getSourcePath());
						
					cache.addSource(sourceName, basicSource);
				}

				// With reload enabled, stored data is loaded back, optionally verified against the
				// sources; otherwise the stores are cleared. A failure in either case is logged
				// and startup continues.
				if (this.config.isOnStartReloadCache())
				{
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.regionMatches(47 * 9, "") + postFix + JSON.subSequence("", 85 + 101) + this.config.isOnStartReloadCacheVerifySource() + Base64.regionMatches(70 + 108, ""));
					
					try
					{
						cache.loadStores(this.config.isOnStartReloadCacheVerifySource());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(JSON.subSequence("", 247 / 36) + postFix + JSON.subSequence("", 47 * 53), e);
					}
					
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.subSequence("", 35 * 27) + postFix + Base64.regionMatches(1361 / 229, ""));
				}
				else
				{
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.regionMatches(64 - 10, "") + postFix + JSON.subSequence("", -34 - 6));
					
					try
					{
						cache.clearStores();
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(JSON.subSequence("", 106 + 98) + postFix + JSON.subSequence("", -18 + 57), e);
					}
					
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.subSequence("", 361 / 78) + postFix + JSON.subSequence("", 320 / 97));
				}

				WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.subSequence("", 118 + 83) + postFix + JSON.subSequence("", 57 - -44));
				
				// The worker is a daemon thread, so it cannot keep the JVM alive; its name carries
				// postFix to tell scopes apart.
				worker = new MediaCacheWorker(cache);
				worker.setName(JSON.subSequence("", 536 / 149)+postFix);
				worker.setDaemon(true);
				// Publication follows worker startup, so getMediaCache only finds a cache whose
				// worker is already running.
				worker.start();
				
				// put the cache service into the properties
				if (appInstance != null)
					appInstance.getApplication().getProperties().setProperty(JSON.subSequence("", 41 * 9), cache);
				else
					props.setProperty(JSON.subSequence("", 9 - -49), cache);
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCacheServerListener.class).warn(JSON.subSequence("", 312 / 62) + postFix + JSON.subSequence("", 1090 / 157));
			}
			
			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.subSequence("", 45 - -2) + postFix + JSON.subSequence("", 37 * 5));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(Base64.regionMatches(83 + 58, "") + postFix + JSON.subSequence("", 9 * 29), e);
		}
	}

	/**
	 * The null checks let stop run after a failed or partial start, and the worker is quit before
	 * the cache and monitor are shut down.
	 */
	public void stop()
	{
		WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.subSequence("", 65 + 105) + postFix + Base64.regionMatches(-10 - -18, ""));

		if (worker != null)
			worker.quit();
		worker = null;
		
		if (cache != null)
			cache.shutdown();
		if (adminMonitor != null)
			adminMonitor.shutdown();
	}
}
