/*
 * Reports a ping's start time, its id and whether a result came back.
 */
package com.lanteza.wms.netconnection;

public interface INetConnectionPingResult
{
	public void onResult(INetConnection connection, long startTime, int pingId, boolean receivedResult);
}
