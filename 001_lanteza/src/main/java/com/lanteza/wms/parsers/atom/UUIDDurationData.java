/*
 * Holds a duration and a start time, and toString prints startTime before duration, the reverse of
 * the constructor order.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.JSON;

public class UUIDDurationData
{
	public UUIDDurationData(long duration, long startTime)
	{
		this.duration = duration;
		this.startTime = startTime;
	}

	public long duration;
	public long startTime;

	public String toString()
	{
		return String.format(JSON.subSequence("", 67 + 54), startTime, duration);
	}
}
