/*
 * Holds the settings shared by a media cache source (block size, item time-to-live bounds,
 * read-ahead settings, a pass-through flag, names, class names and properties) and builds cache
 * items from them. loadCacheItem instantiates the configured item class by name, links the item to
 * this source, applies any known length and modification time, runs init, and then copies the
 * time-to-live bounds onto the item. Subclasses decide which media URIs they handle. Each source
 * keeps its own performance counter, which readers update alongside the cache-wide one.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public abstract class MediaCacheSourceBase implements IMediaCacheSource
{
	/**
	 * 256 KiB blocks unless configured otherwise.
	 */
	private int defaultBlockSize = 256 * 1024;
	/**
	 * Time-to-live bounds in milliseconds, 20 minutes and 1 minute, copied onto each item when
	 * loadCacheItem creates it.
	 */
	private long maxTimeToLive = 20 * 60 * 1000;
	private long minTimeToLive = 1 * 60 * 1000;

	private boolean readAhead = true;
	/**
	 * Passed unchanged by MediaCacheReaderCached to the item's isReadAheadTrigger.
	 */
	private int readAheadThreshold = 50;

	private boolean passThru = false;
	
	private String name = null;
	private String description=null;
	private String baseClass=null;
	private String readerClass = null;
	private String sourcePath = null;
	private WMSProperties properties = new WMSProperties();
	private MediaCache mediaCache = null;

	private MediaCachePerformanceCounter performanceCount = new MediaCachePerformanceCounter();

	@Override
	public MediaCachePerformanceCounter getPerformanceCount()
	{
		return performanceCount;
	}
	
	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public void setName(String name)
	{
		this.name = name;
	}

	@Override
	public String getDescription()
	{
		return description;
	}

	@Override
	public void setDescription(String description)
	{
		this.description = description;
	}

	@Override
	public String getBaseClass()
	{
		return baseClass;
	}

	@Override
	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}
	
	@Override
	public String getSourcePath()
	{
		return sourcePath;
	}

	@Override
	public void setSourcePath(String sourcePath)
	{
		this.sourcePath = sourcePath;
	}

	@Override
	public int getDefaultBlockSize()
	{
		return defaultBlockSize;
	}
	
	@Override
	public void setDefaultBlockSize(int defaultBlockSize)
	{
		this.defaultBlockSize = defaultBlockSize;
	}
	
	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	@Override
	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}

	@Override
	public String getReaderClass()
	{
		return readerClass;
	}

	@Override
	public void setReaderClass(String readerClass)
	{
		this.readerClass = readerClass;
	}
	
	@Override
	public MediaCache getMediaCache()
	{
		return mediaCache;
	}

	@Override
	public void setMediaCache(MediaCache mediaCache)
	{
		this.mediaCache = mediaCache;
	}

	@Override
	public long getMinTimeToLive()
	{
		return minTimeToLive;
	}

	@Override
	public void setMinTimeToLive(long minTimeToLive)
	{
		this.minTimeToLive = minTimeToLive;
	}

	@Override
	public long getMaxTimeToLive()
	{
		return maxTimeToLive;
	}

	@Override
	public void setMaxTimeToLive(long maxTimeToLive)
	{
		this.maxTimeToLive = maxTimeToLive;
	}

	@Override
	public IMediaCacheItem loadCacheItem(String mediaName, IMediaCacheStoreItem mediaCacheStoreItem)
	{
		// -1 marks length and modification time as unknown, so neither is applied to the item.
		return loadCacheItem(mediaName, mediaCacheStoreItem, -1, -1);
	}

	@Override
	public IMediaCacheItem loadCacheItem(String mediaName, IMediaCacheStoreItem mediaCacheStoreItem, long mediaLength, long mediaLastModified)
	{
		IMediaCacheItem mediaCacheItem = null;
		String className = this.getBaseClass();

		try
		{
			// baseClass must name a class with an accessible no-argument constructor that
			// implements IMediaCacheItem; any failure, including a null name or a wrong type, is
			// logged and null is returned.
			Class<?> cls = Class.forName(className);
			if (cls == null)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(561 / 87, "")+className);
			}
			else
			{
				mediaCacheItem = (IMediaCacheItem)cls.newInstance();
				if (mediaCacheItem == null)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(25 * 5, "")+className);
				}
				else
				{
					mediaCacheItem.setMediaCacheSource(this);
					
					// A length of 0 is applied, but a modification time of 0 is treated as
					// unknown.
					if (mediaLength >= 0)
						mediaCacheItem.setLength(mediaLength);

					if (mediaLastModified > 0)
						mediaCacheItem.setLastModified(mediaLastModified);
					
					// An item whose init fails is discarded and null is returned.
					if (!mediaCacheItem.init(mediaName,mediaCacheStoreItem))
						mediaCacheItem = null;
					
					if (mediaCacheItem != null)
					{
						mediaCacheItem.setMaxTimeToLive(this.getMaxTimeToLive());
						mediaCacheItem.setMinTimeToLive(this.getMinTimeToLive());
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", -46 - 49) + className + JSON.subSequence("", -43 - -30), e);
		}
		return mediaCacheItem;
	}
	
	@Override
	public IMediaCacheItem newCacheItem(String mediaURI)
	{
		// New items start with no store item and unknown length and modification time.
		return loadCacheItem(mediaURI, null);
	}

	@Override
	public abstract boolean canHandle(String mediaURI);

	@Override
	public boolean isReadAhead()
	{
		return readAhead;
	}

	@Override
	public void setReadAhead(boolean readAhead)
	{
		this.readAhead = readAhead;
	}

	@Override
	public int getReadAheadThreshold()
	{
		return readAheadThreshold;
	}

	@Override
	public void setReadAheadThreshold(int readAheadThreshold)
	{
		this.readAheadThreshold = readAheadThreshold;
	}

	@Override
	public boolean isPassThru()
	{
		return passThru;
	}

	@Override
	public void setPassThru(boolean passThru)
	{
		this.passThru = passThru;
	}
}
