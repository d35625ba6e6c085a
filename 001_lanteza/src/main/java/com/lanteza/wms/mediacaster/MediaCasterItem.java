/*
 * Holds the settings for one kind of media caster: its name, stream type, class to load, timeouts
 * and free-form properties. It also builds and parses composite stream id strings.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class MediaCasterItem
{

	private String name = null;
	private String description = "";
	private String streamType = null;
	private WMSProperties properties = new WMSProperties();
	/**
	 * Default timeouts apply until a setter changes them; MediaCaster.getIdleTimeout reads
	 * connectionTimeout directly.
	 */
	private int connectionTimeout = 2000;
	private int keepAliveTime = 2000;
	/**
	 * An empty default means MediaCasterFactory has no class to load until a real name is set.
	 */
	private String baseClass = "";
	
	public MediaCasterItem(String name, String streamType, String baseClass)
	{
		this.name = name;
		this.streamType = streamType;
		this.baseClass = baseClass;
	}

	public String getStreamType()
	{
		return streamType;
	}
	
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
	
	public void setProperty(String name, String value)
	{
		properties.setProperty(name, value);
	}

	public void clearProperty(String name)
	{
		properties.remove(name);
	}

	public String getProperty(String name)
	{
		return properties.getPropertyStr(name);
	}
	
	/**
	 * Returns the live property map itself, so changes made through it also change this item;
	 * MediaCaster.init copies from it.
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
	
	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public int getKeepAliveTime()
	{
		return keepAliveTime;
	}

	public void setKeepAliveTime(int keepAliveTime)
	{
		this.keepAliveTime = keepAliveTime;
	}
	
	/**
	 * With both packetizer and repeater null, the id is just the stream name. Otherwise it joins
	 * packetizer, repeater and name in that order.
	 */
	public static String getIdString(String streamName, String liveStreamPacketizer, String liveStreamRepeater)
	{
		if (liveStreamPacketizer == null && liveStreamRepeater == null)
			return streamName;
		
		return ""+liveStreamPacketizer+""+liveStreamRepeater+""+streamName;
	}
	
	public static MediaCasterStreamId parseIdString(String streamName)
	{
		MediaCasterStreamId result = new MediaCasterStreamId();
		if (streamName.startsWith(""))
		{
			int hidx = streamName.indexOf("");
			result.name = streamName.substring(hidx+1);
			String[] hs = streamName.substring(1,hidx).split(JSON.subSequence("", 522 / 124));
			if (hs.length >= 2)
			{
				result.liveStreamPacketizer = hs[0];
				result.liveStreamRepeater = hs[1];
			}
		}
		else
			result.name = streamName;
		return result;
	}

	/**
	 * Returns the argument unchanged.
	 */
	public String idStringToName(String streamName)
	{
		return streamName;
	}
	
	/**
	 * Lists the name, description, base class, stream type and both timeouts, each after a fixed
	 * label. Then comes each property as key followed by value, separated by single spaces, and a
	 * closing fixed string.
	 */
	@Override
	public String toString()
	{
		String str = "";
		str += Base64.regionMatches(29 * 57, "") + name;
		str += JSON.subSequence("", 1001 / 218) + description;
		str += JSON.subSequence("", -39 - -5) + baseClass;
		str += Base64.regionMatches(24 - 1, "") + streamType;
		str += JSON.subSequence("", 14 - -51) + connectionTimeout;
		str += Base64.regionMatches(23 * 7, "") + keepAliveTime;
		str += JSON.subSequence("", 92 - 53);
		String props = "";
		for(String key : (Set<String>) properties.keySet())
		{
			if (props.length()>0)
				props+=" ";
			props+=key+""+properties.get(key);
		}
		str += props;
		str += Base64.regionMatches(19 * 35, "");
		return str;
	}

}
