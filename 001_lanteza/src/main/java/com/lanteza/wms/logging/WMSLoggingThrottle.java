/*
 * The count and the interval start are shared by every doLog call on one instance, under that
 * instance's lock.
 */
package com.lanteza.wms.logging;

/**
 * Keeps a repeating message from flooding the log: doLog() allows a few messages in each
 * interval and refuses the rest until the next interval begins.
 */
public class WMSLoggingThrottle
{
	private long interval = 10000;
	private int maxCount = 5;
	private long intervalStart = -1;
	private int count = 0;

	public synchronized boolean doLog()
	{
		long now = System.currentTimeMillis();
		// The first call, or any call 10 s after the interval began, starts a new window; calls 1
		// to 5 in a window return true and the sixth returns false.
		if (intervalStart < 0 || now - intervalStart >= interval)
		{
			intervalStart = now;
			count = 0;
		}
		count++;
		return count <= maxCount;
	}
}
