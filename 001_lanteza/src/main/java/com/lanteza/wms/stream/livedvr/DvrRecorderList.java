/*
 * Keeps DVR recorder definitions in a HashMap keyed by name; the lookup and contains methods
 * answer null or false for a null name without querying the map.
 */
package com.lanteza.wms.stream.livedvr;

import java.util.HashMap;
import java.util.Map;

public class DvrRecorderList
{
	private Map<String, DvrRecorderItem> items = new HashMap<String, DvrRecorderItem>();

	public Map<String, DvrRecorderItem> getDvrRecorderDefs()
	{
		return items;
	}

	public DvrRecorderItem getDvrRecorderDef(String name)
	{
		return name == null ? null : items.get(name);
	}

	public boolean containsDvrRecorderDef(String name)
	{
		return name != null && items.containsKey(name);
	}
}
