/*
 * Keeps one DVR/packet time pair under the instance lock. getDvrTime moves a packet time by its
 * distance from the mapped packet time.
 */
package com.lanteza.wms.dvr;

/**
 * Maps packet time codes onto the store's DVR time line: a DVR time base and the
 * packet time that falls on it. Until a packet time is mapped, the first packet time
 * asked for lands on the DVR time base.
 */
public class DvrTimeMapper
{
	private long dvrTime = 0;
	private long packetTime = -1;

	public DvrTimeMapper(long nextDvrTime)
	{
		this.dvrTime = nextDvrTime;
	}

	public synchronized void setMapping(long dvrTime, long packetTime)
	{
		this.dvrTime = dvrTime;
		this.packetTime = packetTime;
	}

	public synchronized void resetNextDvrTime(long nextDvrTime)
	{
		this.dvrTime = nextDvrTime;
		this.packetTime = -1;
	}

	public synchronized long getDvrTime(long packetTime)
	{
		// Example: with base 5000, a first call with 1200 fixes packetTime at 1200 and returns
		// 5000, and a later call with 1500 returns 5300. Earlier packet times map below the base.
		if (this.packetTime < 0)
			this.packetTime = packetTime;
		return this.dvrTime + (packetTime - this.packetTime);
	}

	public synchronized long getDvrTime()
	{
		return dvrTime;
	}

	public synchronized long getPacketTime()
	{
		return packetTime;
	}
}
