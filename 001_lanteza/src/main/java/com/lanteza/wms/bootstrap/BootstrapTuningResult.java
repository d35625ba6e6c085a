/*
 * calculateTuning starts from the JVM's current heap limit, overrides it with a parsed heap
 * setting, and caps it at physical memory when that is known. G1 stays the collector unless the
 * config names another.
 */
package com.lanteza.wms.bootstrap;

/**
 * Heap size (megabytes) and garbage collector options that follow from a tuning config on a machine.
 */
public class BootstrapTuningResult
{
	public static final String GC_DEFAULT = "-XX:+UseG1GC";

	private long heapSize = 0;
	private String gcStr = GC_DEFAULT;

	public static BootstrapTuningResult calculateTuning(BootstrapSystemTuningInfo info, BootstrapTuningConfig config)
	{
		BootstrapTuningResult result = new BootstrapTuningResult();
		result.heapSize = info.getHeapMemory();
		// Trimmed and uppercased: " 2g " parses as 2 * 1024 = 2048, and "512" or "512M" gives 512.
		String heapSize = config.getHeapSize() == null ? "" : config.getHeapSize().trim().toUpperCase();
		try
		{
			if (heapSize.endsWith("G"))
				result.heapSize = Long.parseLong(heapSize.substring(0, heapSize.length() - 1).trim()) * 1024;
			else if (heapSize.endsWith("M"))
				result.heapSize = Long.parseLong(heapSize.substring(0, heapSize.length() - 1).trim());
			else if (heapSize.length() > 0)
				result.heapSize = Long.parseLong(heapSize);
		}
		catch (NumberFormatException e)
		{
		}
		// The cap applies only when physical memory is known, e.g. "8G" on a 4096 MB machine gives
		// 4096.
		if (info.getPhysicalMemory() > 0)
			result.heapSize = Math.min(result.heapSize, info.getPhysicalMemory());
		// A null or blank setting keeps G1.
		if (config.getGarbageCollector() != null && config.getGarbageCollector().trim().length() > 0)
			result.gcStr = config.getGarbageCollector().trim();
		return result;
	}

	public long getHeapSize()
	{
		return heapSize;
	}

	public String getGCStr()
	{
		return gcStr;
	}
}
