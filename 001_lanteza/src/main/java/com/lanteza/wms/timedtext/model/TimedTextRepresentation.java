/*
 * Gathers everything known about one timed-text representation: keyed maps of styles, regions and
 * language renditions, a property bag, a name, source and timed-text types, and a map from
 * language to data track index. Map reads and writes for styles, regions and renditions go through
 * one lock object. The add methods silently ignore an empty key or a null value. The key-listing
 * methods hand back copies taken under the lock, so callers can iterate over them freely. The data
 * track methods synchronize on the instance itself rather than on that lock.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class TimedTextRepresentation
{
	private static final Class<TimedTextRepresentation> ownerClass = TimedTextRepresentation.class;
	
	protected String name = null;

	protected String sourceType = null;
	protected String timedTextType = null;
	protected Map<String, TimedTextStyle> styles;
	protected Map<String, TimedTextRegion> regions;
	protected Map<String, TimedTextLanguageRendition> renditions;
	protected WMSProperties properties;
	/**
	 * Maps a language to its data track index, and getDataTrackIndex answers -1 for a language not
	 * present.
	 */
	private HashMap<String,Integer> dataTrackIndexes;

	protected Object lock = new Object();

	public TimedTextRepresentation(String timedTextType)
	{
		this.styles = new HashMap<String, TimedTextStyle>();
		this.regions = new HashMap<String, TimedTextRegion>();
		// Renditions keep insertion order, so adding "eng" and then "spa" lists them in that
		// order, while styles and regions come back in no set order.
		this.renditions = new LinkedHashMap<String, TimedTextLanguageRendition>();
		this.properties = new WMSProperties();
		this.dataTrackIndexes = new HashMap<String,Integer>();
		this.timedTextType = timedTextType;
	}

	public Object getLock()
	{
		return lock;
	}

	public WMSProperties getProperties()
	{
		synchronized (lock)
		{
			return properties;
		}
	}

	/**
	 * @return the name
	 */
	public String getName()
	{
		synchronized (lock)
		{
			return name;
		}
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name)
	{
		synchronized (lock)
		{
			this.name = name;
		}
	}

	/**** Language Renditions ****/

	public TimedTextLanguageRendition getLanguageRendition(String key)
	{
		synchronized (lock)
		{
			// A null or empty map gives null, the same answer as a key that is absent.
			if (renditions == null || renditions.isEmpty())
				return null;
			return renditions.get(key);
		}
	}

	public void addLanguageRendition(String key, TimedTextLanguageRendition rendition)
	{
		synchronized (lock)
		{
			// An empty key or null rendition is dropped without error, and adding the same key
			// twice replaces the earlier rendition.
			if (StringUtils.isEmpty(key) || rendition == null)
				return;

			renditions.put(key, rendition);
		}
	}

	public void removeLanguageRendition(String key)
	{
		synchronized (lock)
		{
			if (StringUtils.isEmpty(key))
				return;

			renditions.remove(key);
		}
	}

	public List<String> getLanguageKeys()
	{
		// The copy is filled under the lock, so later adds and removes never change a list already
		// returned.
		List<String> keys = new ArrayList<String>();
		synchronized (lock)
		{
			keys.addAll(renditions.keySet());
		}

		return keys;
	}

	public void clearLanguageRenditions()
	{
		synchronized (lock)
		{
			renditions.clear();
		}
	}

	/**** Style ****/

	public TimedTextStyle getStyle(String id)
	{
		synchronized (lock)
		{
			// Same lookup rule as for renditions: an empty map or a missing id gives null.
			if (styles == null || styles.isEmpty())
				return null;
			return styles.get(id);
		}
	}

	public void addStyle(String id, TimedTextStyle style)
	{
		synchronized (lock)
		{
			if (StringUtils.isEmpty(id) || style == null)
				return;

			styles.put(id, style);
		}
	}

	public void removeStyle(String id)
	{
		synchronized (lock)
		{
			if (StringUtils.isEmpty(id))
				return;

			styles.remove(id);
		}
	}

	public List<String> getStyleKeys()
	{
		List<String> keys = new ArrayList<String>();
		synchronized (lock)
		{
			keys.addAll(styles.keySet());
		}

		return keys;
	}

	public void clearStyles()
	{
		synchronized (lock)
		{
			styles.clear();
		}
	}

	/**** Region ****/

	public TimedTextRegion getRegion(String id)
	{
		synchronized (lock)
		{
			if (regions == null || regions.isEmpty())
				return null;
			return regions.get(id);
		}
	}

	public void addRegion(String id, TimedTextRegion region)
	{
		synchronized (lock)
		{
			// Empty ids and null regions are ignored, and a repeated id overwrites the stored
			// region.
			if (StringUtils.isEmpty(id) || region == null)
				return;

			regions.put(id, region);
		}
	}

	public void removeRegion(String id)
	{
		synchronized (lock)
		{
			if (StringUtils.isEmpty(id))
				return;

			regions.remove(id);
		}
	}

	public List<String> getRegionKeys()
	{
		List<String> keys = new ArrayList<String>();
		synchronized (lock)
		{
			keys.addAll(regions.keySet());
		}

		return keys;
	}

	public void clearRegions()
	{
		synchronized (lock)
		{
			regions.clear();
		}
	}



	/**
	 * @return the type
	 */
	public String getTimedTextType()
	{
		return timedTextType;
	}


	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}

	public String getSourceType() {
		return sourceType;
	}


	/**
	 * Returns the live map, so a caller holding it sees later additions and can change it
	 * directly.
	 */
	public synchronized Map<String,Integer> getSourceDataTracksInfo()
	{
		return this.dataTrackIndexes;
	}
	
	public synchronized void addDataTrackIndex(String lang, int track)
	{
		this.dataTrackIndexes.put(lang, track);		
	}

	public synchronized int getDataTrackIndex(String lang)
	{
		// A missing language gives -1; after addDataTrackIndex("eng", 2), "eng" gives 2 and "fra"
		// gives -1.
		return this.dataTrackIndexes.getOrDefault(lang, -1);		
	}

	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		// Only a label, the name and the properties are printed; styles, regions and renditions
		// are left out.
		return String.format(Base64.regionMatches(51 * 57, ""), 
				JSON.subSequence("", 66 + 100),
				name,
				com.lanteza.util.StringUtils.toStringList(properties)
				);
	}


}
