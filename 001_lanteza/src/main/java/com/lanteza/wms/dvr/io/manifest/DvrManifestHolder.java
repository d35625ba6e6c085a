/*
 * Carries a stream name and typed properties, as handed to handleArchivedStream, in one map of
 * boxed values. Each key holds a single value, of whatever type was set last.
 */
package com.lanteza.wms.dvr.io.manifest;

import java.util.HashMap;
import java.util.Map;

public class DvrManifestHolder
{
	private String streamName = null;
	private Map<String, Object> properties = new HashMap<String, Object>();

	public DvrManifestHolder(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setProperty(String key, boolean value)
	{
		properties.put(key, Boolean.valueOf(value));
	}

	public void setProperty(String key, int value)
	{
		properties.put(key, Integer.valueOf(value));
	}

	public void setProperty(String key, long value)
	{
		properties.put(key, Long.valueOf(value));
	}

	public boolean getPropertyBoolean(String key, boolean defaultValue)
	{
		Object value = properties.get(key);
		// A missing key, or a key holding a number, yields the default; only a Boolean is
		// accepted.
		return value instanceof Boolean ? ((Boolean)value).booleanValue() : defaultValue;
	}

	public int getPropertyInt(String key, int defaultValue)
	{
		Object value = properties.get(key);
		// Any Number is accepted, so a value set as a long is narrowed: 5000000000L reads back as
		// 705032704.
		return value instanceof Number ? ((Number)value).intValue() : defaultValue;
	}

	public long getPropertyLong(String key, long defaultValue)
	{
		Object value = properties.get(key);
		return value instanceof Number ? ((Number)value).longValue() : defaultValue;
	}
}
