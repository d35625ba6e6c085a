/*
 * Names a timed-text type and keeps string properties for it. setProperty, clearProperty and
 * getProperty work straight on one WMSProperties bag, which getProperties also exposes. Nothing
 * here synchronizes, so callers sharing an instance across threads must coordinate themselves.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class TimedTextTypeItem
{
	private static final Class<TimedTextTypeItem> ownerClass = TimedTextTypeItem.class;
	
	private String name = null;
	private WMSProperties properties;

	public TimedTextTypeItem(String name)
	{
		properties = new WMSProperties();
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
	
	public void setProperty(String propName, String propValue)
	{
		properties.setProperty(propName, propValue);
	}
	
	public void clearProperty(String propName)
	{
		// Removes the key from the bag, so a later getProperty for it reads as unset.
		properties.remove(propName);
	}
	
	public String getProperty(String propName)
	{
		return properties.getPropertyStr(propName);
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{			
		// Only a label and the name are printed; properties are left out.
		return String.format(Base64.regionMatches(27 * 33, ""), 
				Base64.regionMatches(11 + 70, ""), name
		);

	}
}
