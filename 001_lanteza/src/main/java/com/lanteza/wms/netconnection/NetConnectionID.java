/*
 * Hands out ids one call at a time, from startId upward. The value is returned before it is
 * incremented, so startId 1 gives 1, then 2.
 */
package com.lanteza.wms.netconnection;

public class NetConnectionID
{
	private int netConnectionId = 0;

	public NetConnectionID(int startId)
	{
		this.netConnectionId = startId;
	}

	public synchronized int incNetConnectionID()
	{
		return this.netConnectionId++;
	}
}
