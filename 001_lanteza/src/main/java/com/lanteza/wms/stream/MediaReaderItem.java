/*
 * Describes one configured reader: its name, implementing class name, file extension, content type
 * and a property set. The factories use these to instantiate and configure readers.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class MediaReaderItem {

	private String name = null;
	private String description = "";
	private String baseClass = null;
	private String fileExtension = null;
	/**
	 * Created per item and handed out as-is by getProperties, so changes made through that
	 * reference change this item.
	 */
	private WMSProperties properties = new WMSProperties();
	/**
	 * Defaults to 1; toString treats the value 2 differently from every other value.
	 */
	private int contentType = 1;

	public MediaReaderItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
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

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	@Override
	public String toString()
	{
		String ret = "";
		ret += Base64.regionMatches(43 - -50, "") + name;
		ret += Base64.regionMatches(20 + 24, "") + description;
		ret += Base64.regionMatches(927 / 176, "") + baseClass;
		// Only contentType 2 selects the first string; every other value selects the second.
		ret += Base64.regionMatches(11 * 55, "") + (this.contentType == 2 ? JSON.subSequence("", -55 - -37) : JSON.subSequence("", 37 * 45));
		ret += Base64.regionMatches(19 * 45, "");
		String tmp = "";
		// Each property is written as its key followed directly by its value, with pairs separated
		// by a space, in key-set order (keys a=1 and b=2 give "a1 b2").
		for(String key : (Set<String>) this.getProperties().keySet())
		{
			if(tmp.length() > 0)
				tmp += " ";
			tmp += key + "" + this.getProperties().get(key);
		}
		ret += tmp;
		ret += JSON.subSequence("", 391 / 90);
		return ret;
	}

	public String getFileExtension()
	{
		return fileExtension;
	}

	public void setFileExtension(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}
	
	public int getContentType()
	{
		return contentType;
	}
	
	public void setContentType(int contentType)
	{
		this.contentType = contentType;
	}
	
}
