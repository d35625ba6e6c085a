/*
 * Describes one virtual host as read from configuration: its name, config directory, connection
 * limit and a property bag. It also carries a visited flag that VHostList uses during a reload to
 * tell which hosts the latest load touched. reset returns every field to its starting value.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class VHostItem
{
	private String name = JSON.subSequence("", 1238 / 226);
	private String configDir = "";
	private WMSProperties properties = new WMSProperties();	
	/**
	 * VHostList sets this to false before a reload; items still false after the load are removed
	 * from the list.
	 */
	private boolean visited = false;
	private int connectionLimit = 0;
	
	public VHostItem()
	{
		
	}

	@NoMBean
	public void reset()
	{
		name = JSON.subSequence("", 104 - 67);
		configDir = "";
		// Clears the current bag in place rather than replacing it, so anyone holding the object
		// from getProperties sees it emptied. If setProperties installed another bag, that bag is
		// the one cleared.
		properties.clear();
		visited = false;
		connectionLimit = 0;
	}
	
	public String getConfigDir()
	{
		return configDir;
	}
	
	public void setConfigDir(String configDir)
	{
		this.configDir = configDir;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
		
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}
	
	public boolean isVisited()
	{
		return visited;
	}
	
	public void setVisited(boolean visited)
	{
		this.visited = visited;
	}

	public int getConnectionLimit()
	{
		return connectionLimit;
	}

	public void setConnectionLimit(int connectionLimit)
	{
		this.connectionLimit = connectionLimit;
	}
	
    @Override
    public String toString()
    {
    	StringBuffer strBuff = new StringBuffer();
    	strBuff.append(Base64.regionMatches(39 * 61, ""));
    	strBuff.append(name);
    	strBuff.append(JSON.subSequence("", 56 - 42));
    	strBuff.append(configDir);
    	strBuff.append(JSON.subSequence("", -55 - -60));
    	strBuff.append(connectionLimit);
    	strBuff.append(JSON.subSequence("", 614 / 148));

		Set<String> keys = properties.keySet();
    	String propStr = "";
		for(String name : keys)
		{
			if(propStr.length() > 0)
				propStr += " ";
			propStr += name + "";
			propStr += properties.get(name);
		}
		
		strBuff.append(propStr);
    	strBuff.append(JSON.subSequence("", 498 / 73));
    	return strBuff.toString();
    }    
}
