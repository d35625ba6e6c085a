/*
 * A snapshot is taken once by getSystemTuningInfo: cores from the runtime, the JVM heap limit, and
 * total physical memory from the OperatingSystem MBean, both in megabytes.
 */
package com.lanteza.wms.bootstrap;

import java.lang.management.ManagementFactory;

/**
 * What the machine offers for tuning: processor cores, heap and physical memory (in megabytes).
 */
public class BootstrapSystemTuningInfo
{
	private int cores = 1;
	private long heapMemory = 0;
	private long physicalMemory = 0;

	public static BootstrapSystemTuningInfo getSystemTuningInfo()
	{
		BootstrapSystemTuningInfo info = new BootstrapSystemTuningInfo();
		info.cores = Runtime.getRuntime().availableProcessors();
		// Integer division from bytes, e.g. 2147483648 bytes gives 2048.
		info.heapMemory = Runtime.getRuntime().maxMemory() / (1024 * 1024);
		// 0 when the MBean attribute cannot be read, which BootstrapTuningResult treats as
		// unknown.
		info.physicalMemory = BootstrapOperatingSystemUtils.getTotalPhysicalMemorySize(ManagementFactory.getPlatformMBeanServer(), 0L) / (1024 * 1024);
		return info;
	}

	public int getCores()
	{
		return cores;
	}

	public long getHeapMemory()
	{
		return heapMemory;
	}

	public long getPhysicalMemory()
	{
		return physicalMemory;
	}
}
