/*
 * Wires the media cache into the server lifecycle. At init it loads configuration, builds the
 * MediaCache and its admin monitor, and adds each configured store whose folder exists or can be
 * created. Only when at least one store is usable does it register the configured sources, clear
 * the stores, start one daemon MediaCacheWorker and publish the cache in the server properties. At
 * shutdown start it stops the worker and shuts down the cache and the monitor. The mediaCache,
 * adminMonitor, config and worker fields carry state from init to shutdown, so onServerInit must
 * run first.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheStore;
import com.lanteza.wms.mediacache.worker.MediaCacheWorker;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify;

import java.io.File;
import java.util.Set;

public class MediaCacheServerListener2 implements IServerNotify
{
    public final static String PROP_MEDIACACHE = "";
    
    private MediaCache mediaCache = null;
	private MediaCacheAdminMonitorBasic adminMonitor = null;
	private MediaCacheConfig config = new MediaCacheConfig();
	
	// single worker for all stores
	private MediaCacheWorker worker = null; 
	
	public MediaCacheServerListener2()
	{ }

    /**
     * Fills config from a local file under the server home when that file exists. Otherwise it
     * uses the bootstrap config URL with extra parameters appended. If neither is available it
     * only logs an error and leaves config as constructed.
     */
    private final void loadConfig(MediaCacheConfig config)
    {
    	String configURL = Bootstrap.getConfigURL();
    	String confHome  = Bootstrap.getServerHome(2);
    	
    	// The local path is the server home plus two segments joined with the platform separator;
    	// whether that file exists decides which source is read.
    	String defExternalConfig = confHome + File.separatorChar + Base64.regionMatches(112 + 54, "") + File.separatorChar + Base64.regionMatches(37 * 59, "");
    	if (new File(defExternalConfig).exists())
    	{
    		MediaCacheUtils.loadConfigFile(config, URLUtils.pathToFileURL(defExternalConfig));
    	}
    	else
    	{
    		if (configURL != null)
    		{
	        	String url = configURL;
	            url = URLUtils.appendParamsToUrl(url, JSON.subSequence("", 412 / 112) + URLUtils.encodeValue(JSON.subSequence("", 57 * 51)));
	            MediaCacheUtils.loadConfigFile(config, url);
    		}
    		else
        	{
        		WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(JSON.subSequence("", 157 / 33) + defExternalConfig);
        	}
    	}
    }
    
	@Override
	public void onServerCreate(IServer server)
	{
	}

	@Override
	public void onServerInit(IServer server)
	{
		WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.regionMatches(76 + 90, ""));
		
		// logger is non-null only when debug logging is enabled, and here it serves just as a flag
		// for dumping the config.
		WMSLogger logger = null;
		if (WMSLoggerFactory.getLogger(MediaCacheServerListener.class).isDebugEnabled())
			logger = WMSLoggerFactory.getLogger(MediaCacheServerListener.class);
		
		try
		{
			loadConfig(config);
			
			if (logger != null)
				config.log();
		
			// Order matters: the cache is configured before init, and the admin monitor is built
			// after init around the same instance.
			mediaCache = new MediaCache();
			
			config.configureMediaCache(mediaCache);
			
			mediaCache.init();
			
			adminMonitor = new MediaCacheAdminMonitorBasic(mediaCache);
			adminMonitor.init();
			
			// Counts stores that ended up with an existing folder; sources and the worker are set
			// up only when this is above zero.
			int numWorking = 0;
			
			// create stores from our config file
			for (MediaCacheConfigStoreItem i : config.getStoreList().getItems())
			{
				MediaCacheStore store = new MediaCacheStore();
				i.configureMediaCacheStore(store);

				String path = store.getPath();
				File folder = new File(path);
				
				// mkdirs reports failure by returning false rather than throwing, so success is
				// judged by the exists re-check below, not by the catch.
				if (!folder.exists())
				{
					try
					{
						folder.mkdirs();
					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(JSON.subSequence("", 59 * 11) + path + JSON.subSequence("", 95 + 94), ex);
					}
				}
					 
				if (folder.exists())
				{
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.subSequence("", 574 / 191) + path + JSON.subSequence("", 237 / 58) + store.getMaxSize());
					
					store.initFolders();
					store.init();
					
					mediaCache.addStore(store);
					numWorking++;
				}
				else
				{
					// A store whose folder still does not exist is skipped and never added to the
					// cache.
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).warn(Base64.regionMatches(22 - 11, "") + path);
				}
			}
			
			if (numWorking>0)
			{
				// create sources from our config file
				MediaCacheConfigSourceList sourceList = config.getSourceList();
				Set<String> keys = sourceList.getItems().keySet();
				
				for(String ckey : keys)
				{
					MediaCacheConfigSourceItem citem = sourceList.getSource(ckey);
					
					MediaCacheSourceBasic source = new MediaCacheSourceBasic();
					citem.configureMediaCacheSource(source);
					
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.regionMatches(35 * 27, "") + ckey + Base64.regionMatches(226 / 50, "") + source.getPrefix() + JSON.subSequence("", 43 * 49) + source.getSourcePath() );
					mediaCache.addSource(ckey, source);
				}
				
				WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.regionMatches(-32 - 62, ""));
				try
				{
					// Stores are cleared after all sources are registered and before the worker
					// starts; a failure here is logged and startup continues.
					mediaCache.clearStores();
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(JSON.subSequence("", 9 * 53), ex);
				}
				
				WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.subSequence("", 306 / 73));
				
				WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.regionMatches(1082 / 192, ""));
				worker = new MediaCacheWorker(mediaCache);
				worker.setName(JSON.subSequence("", 58 + 6));
				// As a daemon thread, the worker does not keep the JVM alive if quit is never
				// reached.
				worker.setDaemon(true);
				worker.start();
				
				
				// make it available in our properties
				server.getProperties().setProperty(JSON.subSequence("", 568 / 98), mediaCache);
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCacheServerListener.class).warn(JSON.subSequence("", 85 + 42));
			}
		}
		catch (Exception ex)
		{
    		WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(Base64.regionMatches(7 - -37, ""), ex);
    	}
	}
	
	@Override
	public void onServerShutdownStart(IServer server)
	{
		WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.subSequence("", 9 - -61));
		
		// worker stays null when no store was usable; clearing it after quit means a repeated call
		// does not quit it again.
		if (worker != null)
			worker.quit();
		
		worker = null;
		
		mediaCache.shutdown();
		adminMonitor.shutdown();
	}
	
	@Override
	public void onServerShutdownComplete(IServer server)
	{
	}

}
