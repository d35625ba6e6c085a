/*
 * Each figure is one attribute read from the OperatingSystem MBean through the given connection.
 * Any failure, or a value that is not a Number, gives the caller's default, so callers never see
 * an exception from these reads.
 */
package com.lanteza.wms.bootstrap;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

/**
 * Reads the figures of the operating system bean of the JVM (memory, processors, cpu time).
 */
public class BootstrapOperatingSystemUtils
{
	public static final String OPERATINGSYSTEM_OBJECTNAME = "java.lang:type=OperatingSystem";

	private static Object getAttribute(MBeanServerConnection mbs, String name)
	{
		try
		{
			// Both a bad name and a failed connection end here as null.
			return mbs.getAttribute(new ObjectName(OPERATINGSYSTEM_OBJECTNAME), name);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private static long getLong(MBeanServerConnection mbs, String name, long defaultValue)
	{
		Object value = getAttribute(mbs, name);
		// A null or non-numeric attribute gives the default.
		return value instanceof Number ? ((Number)value).longValue() : defaultValue;
	}

	public static long getTotalPhysicalMemorySize(MBeanServerConnection mbs, long defaultValue)
	{
		return getLong(mbs, "TotalPhysicalMemorySize", defaultValue);
	}

	public static long getFreePhysicalMemorySize(MBeanServerConnection mbs, long defaultValue)
	{
		return getLong(mbs, "FreePhysicalMemorySize", defaultValue);
	}

	public static int getAvailableProcessors(MBeanServerConnection mbs, int defaultValue)
	{
		// The int default widens to long for the lookup, and the result is cast back to int.
		return (int)getLong(mbs, "AvailableProcessors", defaultValue);
	}

	public static long getProcessCpuTime(MBeanServerConnection mbs, long defaultValue)
	{
		return getLong(mbs, "ProcessCpuTime", defaultValue);
	}
}
