/*
 * Ties a ConfigBase resource to MediaCache.xml. Each list field carries WMSXMLList paths that map
 * every child element to its own config object. Auto-detection is off, so only the annotated
 * fields reach JSON.
 */
package com.lanteza.wms.rest.mediacache;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLList;

import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * All the sources and stores of MediaCache.xml, each loaded as its own resource object.
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("MediaCache")
@WMSConfig(xmlFilename = "MediaCache.xml")
public class MediaCacheConfig extends ConfigBase
{
	/**
	 * There is no initialiser or setter here, so the list is null until assigned elsewhere; the
	 * getter hands out this same list, not a copy.
	 */
	@JsonProperty("mediaCacheSources")
	@XStreamAlias("MediaCacheSources")
	@WMSXMLList(xpath = "/Root/MediaCacheSources", keyxpath = "/MediaCacheSource/Name", keyName = "name")
	protected List<MediaCacheSourceConfig> mediaCacheSources;

	/**
	 * Starts null and is shared through its getter in the same way as mediaCacheSources.
	 */
	@JsonProperty("mediaCacheStores")
	@XStreamAlias("MediaCacheStores")
	@WMSXMLList(xpath = "/Root/MediaCacheStores", keyxpath = "/MediaCacheStore/Name", keyName = "name")
	protected List<MediaCacheStoreConfig> mediaCacheStores;

	public List<MediaCacheSourceConfig> getMediaCacheSources()
	{
		return mediaCacheSources;
	}

	public List<MediaCacheStoreConfig> getMediaCacheStores()
	{
		return mediaCacheStores;
	}
}
