/*
 * Holds the two raw strings as read; either may be null when its key is missing. Parsing happens
 * in BootstrapTuningResult.
 */
package com.lanteza.wms.bootstrap;

/**
 * Tuning settings of conf/Tune.properties: heap size (megabytes, a size with M or G, or empty for
 * the size the machine allows) and garbage collector options.
 */
public class BootstrapTuningConfig
{
	private String heapSize = null;
	private String garbageCollector = null;

	public BootstrapTuningConfig(String heapSize, String garbageCollector)
	{
		this.heapSize = heapSize;
		this.garbageCollector = garbageCollector;
	}

	public String getHeapSize()
	{
		return heapSize;
	}

	public String getGarbageCollector()
	{
		return garbageCollector;
	}
}
