/*
 * Holds the cache-wide settings together with default values, plus the configured source and store
 * lists. configureMediaCache copies the cache-wide values onto a MediaCache. log writes these
 * settings at info level and then has each list log its own entries.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.MediaCache;

public class MediaCacheConfig
{
	private String contextMapperClass = null;
	private int gcFrequency = 10000; 
	private int cacheWriterPoolSize = 4;		
	private int cacheReadAheadPoolSize = 2;		
	/**
	 * 209715200 is 200 * 1024 * 1024, and the read-ahead limit on the next line, 104857600, is
	 * exactly half of it.
	 */
	private long maxPendingWriteRequestSize = 209715200L;
	private long maxPendingReadAheadRequestSize = 104857600L;	
	private boolean addFileExtensionIfNeeded = true;
	private boolean urlEscapeStreamNameSpaces = true;
	private boolean urlEscapeStreamNameAll = false;	
	/**
	 * Both reload flags are stored, printed and exposed through getters, but configureMediaCache
	 * does not copy them onto the cache.
	 */
	private boolean onStartReloadCache = false;
	private boolean onStartReloadCacheVerifySource = true;
	private boolean debugLog = false;
	private WMSProperties properties = new WMSProperties();
	
	/**
	 * Package-private and handed out by reference through the getters, so a caller can change the
	 * lists in place; log delegates to both.
	 */
	MediaCacheConfigSourceList sourceList = new MediaCacheConfigSourceList();
	MediaCacheConfigStoreList  storeList = new MediaCacheConfigStoreList();

	@Override
	public String toString()
	{
		// Builds one line by placing each field between fixed text pieces. A null
		// contextMapperClass prints as "null" through string concatenation, and the properties are
		// appended last through their own toString.
		String str = JSON.subSequence("",-28 + 112);
		str += Base64.regionMatches(104 + 13, "") + this.gcFrequency + Base64.regionMatches(711 / 131, "");
		str += JSON.subSequence("", 53 * 59) + this.cacheWriterPoolSize + JSON.subSequence("", 63 * 59);
		str += Base64.regionMatches(149 / 43, "") + this.cacheReadAheadPoolSize + JSON.subSequence("", 718 / 122);
		str += Base64.regionMatches(61 - -61, "") + this.maxPendingWriteRequestSize + Base64.regionMatches(711 / 222, "");
		str += JSON.subSequence("", 52 - -42) + this.maxPendingReadAheadRequestSize + Base64.regionMatches(61 - 9, "");
		str += Base64.regionMatches(-49 - -1, "") + this.contextMapperClass + JSON.subSequence("",-36 - 50);
		str += JSON.subSequence("", 369 / 65) + this.addFileExtensionIfNeeded + JSON.subSequence("",53 * 45);
		str += Base64.regionMatches(57 * 9, "") + this.urlEscapeStreamNameSpaces + JSON.subSequence("",64 - 4);
		str += JSON.subSequence("", 1 - -29) + this.urlEscapeStreamNameAll + Base64.regionMatches(756 / 180, "");
		str += Base64.regionMatches(97 + 47, "") + this.onStartReloadCache + JSON.subSequence("", 109 + 77);
		str += JSON.subSequence("", 23 * 19) + this.onStartReloadCacheVerifySource + JSON.subSequence("", 29 * 45);
		str += JSON.subSequence("", 115 - 100) + this.debugLog + JSON.subSequence("", 32 + 4);
		str += JSON.subSequence("", 4 - 54) + this.properties.toString();

		return str;
	}
	
	/**
	 * Logs the cache settings first, then every source item, then the stores.
	 */
	public void log()
	{
		WMSLoggerFactory.getLogger(MediaCacheConfig.class).info(toString());
		sourceList.log();
		storeList.log();
	}
	
	/**
	 * Values are copied as they stand, with no range checks, so a pool size of 0 or a negative
	 * limit reaches the cache unchanged. The properties go through WMSProperties.cloneProperties
	 * with the cache's existing properties object as the target; that object is not replaced.
	 */
	public void configureMediaCache(MediaCache cache)
	{
		cache.setDebugLog(this.debugLog);
		cache.setContextMapperClassStr(this.contextMapperClass);
		cache.setGCFrequency(this.gcFrequency);
		cache.setCacheWriterPoolSize(this.cacheWriterPoolSize);
		cache.setCacheReadAheadPoolSize(this.cacheReadAheadPoolSize);
		cache.setMaxPendingWriteRequestSize(this.maxPendingWriteRequestSize);
		cache.setMaxPendingReadAheadRequestSize(this.maxPendingReadAheadRequestSize);
		cache.setAddFileExtensionIfNeeded(this.addFileExtensionIfNeeded);
		cache.setURLEscapeStreamNameSpaces(this.urlEscapeStreamNameSpaces);
		cache.setURLEscapeStreamNameAll(this.urlEscapeStreamNameAll);
		WMSProperties.cloneProperties(this.properties, cache.getProperties());
	}

	public int getGCFrequency()
	{
		return gcFrequency;
	}

	public void setGCFrequency(int gcFrequency)
	{
		this.gcFrequency = gcFrequency;
	}

	public int getCacheWriterPoolSize()
	{
		return cacheWriterPoolSize;
	}

	public void setCacheWriterPoolSize(int cacheWriterPoolSize)
	{
		this.cacheWriterPoolSize = cacheWriterPoolSize;
	}
	
	public int getCacheReadAheadPoolSize()
	{
		return cacheReadAheadPoolSize;
	}

	public void setCacheReadAheadPoolSize(int cacheReadAheadPoolSize)
	{
		this.cacheReadAheadPoolSize = cacheReadAheadPoolSize;
	}

	public long getMaxPendingWriteRequestSize()
	{
		return maxPendingWriteRequestSize;
	}

	public void setMaxPendingWriteRequestSize(long maxPendingWriteRequestSize)
	{
		this.maxPendingWriteRequestSize = maxPendingWriteRequestSize;
	}

	public long getMaxPendingReadAheadRequestSize()
	{
		return maxPendingReadAheadRequestSize;
	}

	public void setMaxPendingReadAheadRequestSize(
			long maxPendingReadAheadRequestSize)
	{
		this.maxPendingReadAheadRequestSize = maxPendingReadAheadRequestSize;
	}

	public MediaCacheConfigSourceList getSourceList()
	{
		return sourceList;
	}

	/**
	 * Replaces the list object that log and getSourceList use from now on.
	 */
	public void setSourceList(MediaCacheConfigSourceList sourceList)
	{
		this.sourceList = sourceList;
	}

	public MediaCacheConfigStoreList getStoreList()
	{
		return storeList;
	}

	public void setStoreList(MediaCacheConfigStoreList storeList)
	{
		this.storeList = storeList;
	}

	/**
	 * Returns the held object itself, so changes made through it appear in the next toString and
	 * configureMediaCache.
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getContextMapperClass()
	{
		return contextMapperClass;
	}

	public void setContextMapperClass(String contextMapperClass)
	{
		this.contextMapperClass = contextMapperClass;
	}

	public boolean isAddFileExtensionIfNeeded() {
		return addFileExtensionIfNeeded;
	}

	public void setAddFileExtensionIfNeeded(boolean addFileExtensionIfNeeded) {
		this.addFileExtensionIfNeeded = addFileExtensionIfNeeded;
	}

	public boolean isURLEscapeStreamNameSpaces() {
		return urlEscapeStreamNameSpaces;
	}

	public void setURLEscapeStreamNameSpaces(boolean urlEscapeStreamNameSpaces) {
		this.urlEscapeStreamNameSpaces = urlEscapeStreamNameSpaces;
	}

	public boolean isURLEscapeStreamNameAll() {
		return urlEscapeStreamNameAll;
	}

	public void setURLEscapeStreamNameAll(boolean urlEscapeStreamNameAll) {
		this.urlEscapeStreamNameAll = urlEscapeStreamNameAll;
	}

	public boolean isOnStartReloadCache()
	{
		return onStartReloadCache;
	}

	public void setOnStartReloadCache(boolean onStartReloadCache)
	{
		this.onStartReloadCache = onStartReloadCache;
	}

	public boolean isOnStartReloadCacheVerifySource()
	{
		return onStartReloadCacheVerifySource;
	}

	public void setOnStartReloadCacheVerifySource(
			boolean onStartReloadCacheVerifySource)
	{
		this.onStartReloadCacheVerifySource = onStartReloadCacheVerifySource;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}
	
}
