/*
 * Describes a named live-ingest timed-text type: its type string and a property bag. The
 * setProperty, clearProperty and getProperty helpers act on the same WMSProperties instance that
 * getProperties returns, so changes made through either path are visible to both.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class TimedTextLiveIngestTypeItem
{
	@SuppressWarnings("unused")
	private static final Class<TimedTextLiveIngestTypeItem> CLASS = TimedTextLiveIngestTypeItem.class;

	private String name = null;
	private String timedTextType = null;
	/**
	 * Created once per item and never replaced, so a reference obtained from getProperties stays
	 * current.
	 */
	private WMSProperties properties = new WMSProperties();

	public TimedTextLiveIngestTypeItem(String name, String timedTextType)
	{
		this.name = name;
		this.timedTextType = timedTextType;
	}

	public String getName()
	{
		return this.name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getTimedTextType()
	{
		return this.timedTextType;
	}

	public void setTimedTextType(String timedTextType)
	{
		this.timedTextType = timedTextType;
	}

	public void setProperty(String key, String value)
	{
		this.properties.setProperty(key, value);
	}

	public void clearProperty(String key)
	{
		this.properties.remove(key);
	}

	public String getProperty(String key)
	{
		return this.properties.getPropertyStr(key);
	}

	public WMSProperties getProperties()
	{
		return this.properties;
	}

	@Override
	public String toString()
	{
		return String.format(JSON.subSequence("", 1523 / 252), JSON.subSequence("", 37 * 25), name, timedTextType);
	}
}
