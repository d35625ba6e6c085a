/*
 * Tracks whether one client has been counted. grabConnection marks it counted once and stores
 * whether it was accepted. releaseConnection reports that state and clears it, so the holder can
 * be grabbed again.
 */
package com.lanteza.wms.client;

/**
 * One connection (client, HTTP session, RTP session) as the connection counters see it: its type,
 * counted once, accepted or rejected, until released.
 */
public class ConnectionHolder
{
	private IClient client = null;
	private int connectionType = 0;
	private boolean grabbed = false;
	private boolean accepted = false;

	public ConnectionHolder(IClient client)
	{
		this.client = client;
	}

	public IClient getClient()
	{
		return client;
	}

	public int getConnectionType()
	{
		return connectionType;
	}

	public void setConnectionType(int connectionType)
	{
		this.connectionType = connectionType;
	}

	public synchronized boolean grabConnection(boolean accepted)
	{
		// Returns false and keeps the earlier accepted flag when already grabbed, so a connection
		// is counted at most once until it is released.
		if (grabbed)
			return false;
		grabbed = true;
		this.accepted = accepted;
		return true;
	}

	// returns {was counted, was accepted} and frees the holder
	public synchronized boolean[] releaseConnection()
	{
		// The snapshot is taken before clearing, so a second release in a row returns {false,
		// false}.
		boolean[] ret = new boolean[]{grabbed, accepted};
		grabbed = false;
		accepted = false;
		return ret;
	}
}
