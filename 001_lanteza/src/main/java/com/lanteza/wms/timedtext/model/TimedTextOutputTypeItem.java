/*
 * Describes a named timed-text output type: its type string, the name of a base interface and a
 * property bag. The accessors are plain field reads and writes. The property helpers delegate to
 * the single WMSProperties object that getProperties hands out.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class TimedTextOutputTypeItem
{
	@SuppressWarnings("unused")
	private static final Class<TimedTextOutputTypeItem> CLASS = TimedTextOutputTypeItem.class;

	private String name = null;
	private String timedTextType = null;
	private String baseInterface = null;
	/**
	 * Created once per item and never replaced, so the helper methods and callers of getProperties
	 * share the same object.
	 */
	private WMSProperties properties = new WMSProperties();

	public TimedTextOutputTypeItem(String name, String timedTextType, String baseInterface)
	{
		this.name = name;
		this.timedTextType = timedTextType;
		this.baseInterface = baseInterface;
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

	public String getBaseInterface()
	{
		return this.baseInterface;
	}

	public void setBaseInterface(String baseInterface)
	{
		this.baseInterface = baseInterface;
	}

	public void setProperty(String key, String value)
	{
		this.properties.setProperty(key, value);
	}

	public void clearProperty(String key)
	{
		this.properties.remove(key);
	}

	/**
	 * Reads through getPropertyStr, so a missing key yields whatever that method returns for it.
	 */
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
		return String.format(JSON.subSequence("", -39 - -64), JSON.subSequence("", -23 - 61), name,
				timedTextType, baseInterface);
	}
}
