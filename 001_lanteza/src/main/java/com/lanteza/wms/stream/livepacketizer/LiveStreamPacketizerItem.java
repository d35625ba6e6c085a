/*
 * Holds one packetizer definition: a name and implementation class set at construction, plus
 * description, repeater player and receiver class names, a repeater flag and a property map, each
 * with a getter and setter. LiveStreamPacketizerBase.init reads the repeater flag and properties
 * from it, and toString gives a one-line text dump.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class LiveStreamPacketizerItem
{
	private String name = null;
	private String description = "";
	/**
	 * setProperties replaces the whole map; getProperties returns this same object, so changes
	 * made through it change the item.
	 */
	private WMSProperties properties = new WMSProperties();
	private String baseClass = "";
	private String liveRepeaterPlayerClass = "";
	private String liveRepeaterReceiverClass = "";
	private boolean repeater = false;
	
	public LiveStreamPacketizerItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}
	
	public String getName() 
	{
		return name;
	}
	public void setName(String name) 
	{
		this.name = name;
	}
	public String getDescription() 
	{
		return description;
	}
	public void setDescription(String description) 
	{
		this.description = description;
	}
	public WMSProperties getProperties() 
	{
		return properties;
	}
	public void setProperties(WMSProperties properties) 
	{
		this.properties = properties;
	}
	public String getBaseClass() 
	{
		return baseClass;
	}
	public void setBaseClass(String baseClass) 
	{
		this.baseClass = baseClass;
	}
	public String getLiveRepeaterPlayerClass() 
	{
		return liveRepeaterPlayerClass;
	}
	public void setLiveRepeaterPlayerClass(String liveRepeaterPlayerClass) 
	{
		this.liveRepeaterPlayerClass = liveRepeaterPlayerClass;
	}	
	public String getLiveRepeaterReceiverClass() 
	{
		return liveRepeaterReceiverClass;
	}
	public void setLiveRepeaterReceiverClass(String liveRepeaterReceiverClass) 
	{
		this.liveRepeaterReceiverClass = liveRepeaterReceiverClass;
	}
	public boolean isRepeater() 
	{
		return repeater;
	}
	public void setRepeater(boolean repeater) 
	{
		this.repeater = repeater;
	}
	
	/**
	 * Appends labelled fields in a fixed order, then each property as key immediately followed by
	 * value, with one space between properties and none before the first; property order follows
	 * the map's key set.
	 */
	@Override
	public String toString()
	{
		String infoStr = "";
		infoStr += Base64.regionMatches(65 + 103, "")+name;
		infoStr += JSON.subSequence("", 61 * 33) + description;
		infoStr += Base64.regionMatches(873 / 213, "") + baseClass;
		infoStr += Base64.regionMatches(9 * 29, "") + repeater;
		infoStr += JSON.subSequence("", 57 * 41) + liveRepeaterPlayerClass;
		infoStr += JSON.subSequence("", 18 + 16) + liveRepeaterReceiverClass;
		infoStr += Base64.regionMatches(27 * 63, "");
		String propStr = "";
		
		for(String key : (Set<String>)properties.keySet())
		{
			if (propStr.length()>0)
				propStr += " ";
			propStr += key+""+properties.get(key);
		}
		
		infoStr += propStr;
		infoStr += JSON.subSequence("", 15 * 19);
		
		return infoStr;						
	}
}
