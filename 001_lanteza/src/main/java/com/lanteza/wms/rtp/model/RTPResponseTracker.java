/*
 * Every method locks the tracker. incTotalSize raises both totals and decRemaingSize only the
 * unsent part: queuing 1000 and 500, then sending 1200, leaves total 1500 and remaining 300. The
 * packet count goes up and down the same way.
 */
package com.lanteza.wms.rtp.model;

// follows the packets of one response through the write queue: bytes queued and still unsent, packets pending, times
public class RTPResponseTracker
{
	private long totalSize = 0;
	private long remaining = 0;
	private int packetCount = 0;
	/**
	 * Both times stay -1 until set.
	 */
	private long sendTime = -1;
	private long completeTime = -1;

	public synchronized long incTotalSize(int size)
	{
		totalSize += size;
		remaining += size;
		return totalSize;
	}

	public synchronized void decRemaingSize(long size)
	{
		remaining -= size;
	}

	public synchronized long getRemaining()
	{
		return remaining;
	}

	public synchronized void incPacketCount()
	{
		packetCount++;
	}

	public synchronized void decPacketCount()
	{
		packetCount--;
	}

	public synchronized int getPacketCount()
	{
		return packetCount;
	}

	public synchronized void setSendTime(long sendTime)
	{
		this.sendTime = sendTime;
	}

	public synchronized void setCompleteTime(long completeTime)
	{
		this.completeTime = completeTime;
	}
}
