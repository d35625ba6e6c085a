/*
 * Registry of media reader definitions by name; getMediaReaderDefs returns the map itself, so
 * changes made through it show up in later lookups.
 */
package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

public class MediaReaderList
{
	private Map<String, MediaReaderItem> items = new HashMap<String, MediaReaderItem>();

	public Map<String, MediaReaderItem> getMediaReaderDefs()
	{
		return items;
	}

	public MediaReaderItem getMediaReaderDef(String name)
	{
		// A null name gives null without a map lookup; an unknown name also gives null.
		return name == null ? null : items.get(name);
	}
}
