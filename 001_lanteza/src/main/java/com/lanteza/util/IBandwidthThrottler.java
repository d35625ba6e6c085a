package com.lanteza.util;

/**
 * Limits the rate at which bytes are written.
 */
public interface IBandwidthThrottler
{
	/**
	 * How many of the wanted bytes may be written now (at least 1 when wanted is positive); waits until some are allowed.
	 */
	public long getByteAllocation(int wanted);
}
