/*
 * The first onIdle call only stores the time. Later calls run doIdle once at least
 * getIdleFrequency has passed since the last run, and a frequency of 0 or less stops it. Example:
 * frequency 250 with calls at 1000, 1200 and 1250 runs doIdle only at 1250.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.util.IIdleNotify;

// drives the idle processing of an RTP session that has no client connection of its own (push publish)
public class RTPIdleHandler implements IIdleNotify
{
	private RTPSession rtpSession = null;
	private long lastIdleTime = -1;

	public RTPIdleHandler(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public void onIdle(long currentTime)
	{
		int idleFrequency = rtpSession.getIdleFrequency();
		if (lastIdleTime < 0)
			lastIdleTime = currentTime;
		if (idleFrequency > 0 && (currentTime - lastIdleTime) >= idleFrequency)
		{
			lastIdleTime = currentTime;
			rtpSession.doIdle();
		}
	}
}
