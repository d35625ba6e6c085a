/*
 * incTotalSize raises both the total and the remaining bytes, and decRemaingSize lowers the
 * remaining count as bytes go out. getSent is the difference between them. Every method locks the
 * tracker, so the writer and reader threads see consistent counts.
 */
package com.lanteza.wms.client;

import java.util.HashMap;
import java.util.Map;

/**
 * Follows the packets of one response to a client through the write queue (bytes queued and still unsent,
 * packets pending, times) and carries what the players attach to it.
 */
public class ClientResponseTracker
{
	private long totalSize = 0;
	private long remaining = 0;
	private int packetCount = 0;
	/**
	 * -1 means not set yet, for both times.
	 */
	private long sendTime = -1;
	private long completeTime = -1;
	private Map<String, Object> info = new HashMap<String, Object>();

	public synchronized long incTotalSize(int size)
	{
		totalSize += size;
		// e.g. adding 1000 and then 500, then lowering by 600, gives size 1500, remaining 900 and
		// sent 600.
		remaining += size;
		return remaining;
	}

	public synchronized void decRemaingSize(long size)
	{
		remaining -= size;
	}

	public synchronized long getRemaining()
	{
		return remaining;
	}

	public synchronized long getSize()
	{
		return totalSize;
	}

	public synchronized long getSent()
	{
		return totalSize - remaining;
	}

	public synchronized void incPacketCount()
	{
		packetCount++;
	}

	public synchronized void decPacketCount()
	{
		// Not clamped, so unmatched decrements go below 0.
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

	public synchronized void putInfo(String key, Object value)
	{
		info.put(key, value);
	}

	public synchronized Object getInfo(String key)
	{
		return info.get(key);
	}
}
