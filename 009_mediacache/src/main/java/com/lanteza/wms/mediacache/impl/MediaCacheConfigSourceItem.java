/*
 * Holds the settings for one cache source, together with defaults. configureMediaCacheSource
 * copies them onto a MediaCacheSourceBasic, and toString renders them as a single line for
 * logging.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class MediaCacheConfigSourceItem
{
	/**
	 * 256 * 1024 = 262144.
	 */
	private int defaultBlockSize = 256 * 1024;
	/**
	 * 20 * 60 * 1000 = 1200000 and 60 * 1000 = 60000; both products fit in an int before being
	 * widened to long, and the default maximum is twenty times the minimum.
	 */
	private long maxTimeToLive = 20 * 60 * 1000;
	private long minTimeToLive = 60 * 1000;
	private boolean readAhead = true;
	private int readAheadThreshold = 50;
	private boolean passThru = false;
	/**
	 * The three path-like strings default to empty, while readerClass and baseClass default to
	 * null; toString prints the null ones as "null".
	 */
	private String  name = "";
	private String basePath = "";	
	private String prefix = "";
	private String readerClass = null;
	private String baseClass = null;
	private WMSProperties properties = new WMSProperties();
	
	@Override
	public String toString()
	{
		// Appends each field between fixed text pieces in the same order as the fields are
		// declared, with the properties' own toString last.
		String str = Base64.regionMatches(45 - -45,"");
		str += JSON.subSequence("",292 / 91)+ this.name + Base64.regionMatches(-49 - 46,""); 
		str += JSON.subSequence("",579 / 147)+ this.basePath + Base64.regionMatches(364 / 70,""); 
		str += Base64.regionMatches(3 + 102,"")+ this.prefix + JSON.subSequence("",23 * 25);
		str += Base64.regionMatches(29 * 17,"")+ this.baseClass + Base64.regionMatches(272 / 63,"");
		str += JSON.subSequence("",-18 - 31)+ this.readerClass + Base64.regionMatches(-64 - -12,""); 
		str += JSON.subSequence("",25 * 55)+ this.defaultBlockSize + JSON.subSequence("",19 * 59);
		str += JSON.subSequence("",19 - -41)+ this.maxTimeToLive + Base64.regionMatches(7 * 63,""); 
		str += JSON.subSequence("",83 + 14)+ this.minTimeToLive + JSON.subSequence("",24 - -30);
		str += JSON.subSequence("",59 + 56)+ this.readAhead + JSON.subSequence("",108 + 82); 
		str += JSON.subSequence("",-60 - -10)+ this.readAheadThreshold + JSON.subSequence("",653 / 114);
		str += Base64.regionMatches(30 + 102,"")+ this.passThru + Base64.regionMatches(63 * 33,""); 
		str += JSON.subSequence("",33 + 64)+ this.properties.toString();
		return str;
	}

	
	/**
	 * Copies every field onto the source, including basePath, which goes to setSourcePath. Nothing
	 * is validated, so for example a minTimeToLive larger than maxTimeToLive is passed through
	 * unchanged. Properties are cloned into the source's existing properties object.
	 */
	public void configureMediaCacheSource(MediaCacheSourceBasic source)
	{
		source.setName(this.name);
		source.setSourcePath(this.basePath);
		source.setPrefix(this.prefix);
		source.setBaseClass(this.baseClass);
		source.setReaderClass(this.readerClass);
		source.setDefaultBlockSize(this.defaultBlockSize);
		source.setMaxTimeToLive(this.maxTimeToLive);
		source.setMinTimeToLive(this.minTimeToLive);
		source.setReadAhead(this.readAhead);
		source.setReadAheadThreshold(this.readAheadThreshold);
		source.setPassThru(this.passThru);
		WMSProperties.cloneProperties(this.properties, source.getProperties());
	}
	
	public int getDefaultBlockSize()
	{
		return defaultBlockSize;
	}
	public void setDefaultBlockSize(int defaultBlockSize)
	{
		this.defaultBlockSize = defaultBlockSize;
	}
	public long getMaxTimeToLive()
	{
		return maxTimeToLive;
	}

	public void setMaxTimeToLive(long maxTimeToLive)
	{
		this.maxTimeToLive = maxTimeToLive;
	}

	public long getMinTimeToLive()
	{
		return minTimeToLive;
	}

	public void setMinTimeToLive(long minTimeToLive)
	{
		this.minTimeToLive = minTimeToLive;
	}

	public boolean isReadAhead()
	{
		return readAhead;
	}

	public void setReadAhead(boolean readAhead)
	{
		this.readAhead = readAhead;
	}

	public int getReadAheadThreshold()
	{
		return readAheadThreshold;
	}

	public void setReadAheadThreshold(int readAheadThreshold)
	{
		this.readAheadThreshold = readAheadThreshold;
	}

	public boolean isPassThru()
	{
		return passThru;
	}

	public void setPassThru(boolean passThru)
	{
		this.passThru = passThru;
	}
	

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
	public String getPrefix()
	{
		return prefix;
	}

	public void setPrefix(String prefix)
	{
		this.prefix = prefix;
	}


	public String getBasePath()
	{
		return basePath;
	}


	public void setBasePath(String basePath)
	{
		this.basePath = basePath;
	}


	public String getReaderClass()
	{
		return readerClass;
	}


	public void setReaderClass(String readerClass)
	{
		this.readerClass = readerClass;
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
