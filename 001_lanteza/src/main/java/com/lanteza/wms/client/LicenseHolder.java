/*
 * Uses the same grab-once and release state as ConnectionHolder, with no client attached, and adds
 * isValid to check a held licence.
 */
package com.lanteza.wms.client;

/**
 * One use of a licensed feature (a stream, a packetizer, a transcoder...): counted once, accepted or rejected,
 * until released. It is valid only while its licence was accepted.
 */
public class LicenseHolder
{
	private boolean grabbed = false;
	private boolean accepted = false;

	public synchronized boolean grabConnection(boolean accepted)
	{
		if (grabbed)
			return false;
		grabbed = true;
		this.accepted = accepted;
		return true;
	}

	// returns {was counted, was accepted} and frees the holder
	public synchronized boolean[] releaseConnection()
	{
		boolean[] ret = new boolean[]{grabbed, accepted};
		grabbed = false;
		accepted = false;
		return ret;
	}

	public synchronized boolean isValid()
	{
		// False after release, and also false while grabbed but rejected.
		return grabbed && accepted;
	}
}
