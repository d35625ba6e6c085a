/*
 * Holds media writer definitions by name; callers fill the map returned by getMediaWriterDefs and
 * look entries up by name.
 */
package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

public class MediaWriterList
{
	private Map<String, MediaWriterItem> items = new HashMap<String, MediaWriterItem>();

	/**
	 * Returns the map itself, so entries put into it are what later lookups find.
	 */
	public Map<String, MediaWriterItem> getMediaWriterDefs()
	{
		return items;
	}

	public MediaWriterItem getMediaWriterDef(String name)
	{
		// A null name returns null without a lookup, and an unknown name returns null too.
		return name == null ? null : items.get(name);
	}
}
