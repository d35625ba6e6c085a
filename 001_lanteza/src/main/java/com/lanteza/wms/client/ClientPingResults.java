/*
 * add records the send time and listener under a ping id. handleResult removes the entry under the
 * lock and calls the listener outside it. checkPingTimeout reports every ping older than the
 * client's timeout as failed through that same path.
 */
package com.lanteza.wms.client;

import com.lanteza.wms.module.IModulePingResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pings sent to a client that wait for their answer; an answer or a timeout reports to the ping's listener.
 */
public class ClientPingResults
{
	class PendingPing
	{
		long pingTime = 0;
		IModulePingResult result = null;
	}

	private Map<Integer, PendingPing> pendingPings = new HashMap<Integer, PendingPing>();

	public synchronized void add(long pingTime, int pingId, IModulePingResult result)
	{
		PendingPing ping = new PendingPing();
		ping.pingTime = pingTime;
		ping.result = result;
		// Adding an id that is already pending replaces the earlier ping, whose listener is then
		// never called.
		pendingPings.put(new Integer(pingId), ping);
	}

	public void handleResult(IClient client, int pingId, boolean success)
	{
		PendingPing ping = null;
		synchronized (this)
		{
			// Removal under the lock means an answer and a timeout racing for one ping call its
			// listener at most once.
			ping = pendingPings.remove(new Integer(pingId));
		}
		if (ping != null && ping.result != null)
			ping.result.onResult(client, ping.pingTime, pingId, success);
	}

	public void checkPingTimeout(IClient client, long currentTime)
	{
		List<Integer> timedOut = new ArrayList<Integer>();
		synchronized (this)
		{
			for (Map.Entry<Integer, PendingPing> entry : pendingPings.entrySet())
			{
				// Strictly greater: sent at 1000 with timeout 5000, the ping times out at 6001 but
				// not at 6000.
				if (currentTime - entry.getValue().pingTime > client.getPingTimeout())
					timedOut.add(entry.getKey());
			}
		}
		// Ids are gathered first and reported afterwards, so the map is not changed while it is
		// being iterated.
		for (Integer pingId : timedOut)
			handleResult(client, pingId.intValue(), false);
	}
}
