/*
 * Holds the media caster definitions by name.
 */
package com.lanteza.wms.mediacaster;

import java.util.HashMap;
import java.util.Map;

public class MediaCasterList
{
	private Map<String, MediaCasterItem> mediaCasterItems = new HashMap<String, MediaCasterItem>();

	/**
	 * Returns the map itself, so changes made through it change this list.
	 */
	public Map<String, MediaCasterItem> getMediaCasterDefs()
	{
		return mediaCasterItems;
	}

	public MediaCasterItem getMediaCasterDef(String name)
	{
		// A null name gives null without consulting the map.
		return name == null ? null : mediaCasterItems.get(name);
	}
}
