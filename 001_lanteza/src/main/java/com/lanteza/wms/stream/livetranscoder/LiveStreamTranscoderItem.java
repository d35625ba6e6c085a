/*
 * Holds one transcoder configuration entry: a name, a description, a property set, and the class
 * name that LiveStreamTranscoderFactory loads by reflection. It is a plain mutable holder with
 * getters and setters and no synchronization.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class LiveStreamTranscoderItem
{
	private String name = null;
	private String description = "";
	/**
	 * Starts as an empty property set, so getProperties returns non-null unless setProperties is
	 * given null.
	 */
	private WMSProperties properties = new WMSProperties();
 	/**
 	 * Must be a fully qualified name that Class.forName can resolve, or factory creation returns
 	 * null.
 	 */
 	private String baseClass = "";

 	public LiveStreamTranscoderItem(String name, String baseClass)
  	{
  		this.name = name;
 		this.baseClass = baseClass;
 	}
 	
 	@Override
 	public String toString()
 	{
		// Joins fixed text with name, description and base class; properties are left out.
		StringBuffer result = new StringBuffer();
		result.append(Base64.regionMatches(2 - -4, ""));
		result.append(Base64.regionMatches(19 * 19, "") + name + JSON.subSequence("", 29 * 23));
		result.append(JSON.subSequence("", 56 - 48) + description + JSON.subSequence("", 192 / 32));
		result.append(JSON.subSequence("", 299 / 89) + baseClass + "");
		result.append("");
		return result.toString();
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
}
