/*
 * Keeps a pool of VOD encoders under one lock. getEncoder hands out an inactive, running encoder
 * or builds a new one. releaseEncoder deactivates an encoder and stamps the time it went idle.
 * doWatchdog removes encoders that stopped running or sat idle too long, and shutdown closes every
 * encoder and empties the pool.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The VOD transcoder encoders of a virtual host: a pool the VOD sessions take an encoder from
 * and give it back to; the watchdog shuts down encoders left idle, the vhost shuts all down.
 */
public class TranscoderVODContext
{
	/**
	 * Milliseconds a released encoder may stay idle before the watchdog shuts it down; 60000 is
	 * one minute.
	 */
	public static final long IDLE_TIMEOUT = 60000;

	private IVHost vhost = null;
	private Object lock = new Object();
	private List<TranscoderVODEncoder> encoders = new ArrayList<TranscoderVODEncoder>();
	private Map<TranscoderVODEncoder, Long> idleSince = new HashMap<TranscoderVODEncoder, Long>();

	public TranscoderVODContext(IVHost vhost)
	{
		this.vhost = vhost;
	}

	// an idle encoder of the pool, else a new one; null if the native layer can't make one
	public TranscoderVODEncoder getEncoder()
	{
		synchronized(lock)
		{
			for (TranscoderVODEncoder encoder : encoders)
			{
				if (!encoder.isActive() && encoder.isRunning())
				{
					encoder.activate();
					idleSince.remove(encoder);
					return encoder;
				}
			}
		}
		// The new encoder is built outside the lock, so two callers may each build one at once; it
		// is activated before it joins the list, so no other getEncoder call can pick it up as
		// idle.
		try
		{
			TranscoderVODEncoder encoder = new TranscoderVODEncoder(this);
			encoder.activate();
			synchronized(lock)
			{
				encoders.add(encoder);
			}
			return encoder;
		}
		catch (Throwable e)
		{
			WMSLoggerFactory.getLogger(TranscoderVODContext.class).error("Cannot create VOD transcoder encoder", e);
		}
		return null;
	}

	public void releaseEncoder(TranscoderVODEncoder encoder)
	{
		encoder.deactivate();
		synchronized(lock)
		{
			idleSince.put(encoder, new Long(System.currentTimeMillis()));
		}
	}

	public void doWatchdog()
	{
		long now = System.currentTimeMillis();
		synchronized(lock)
		{
			for (TranscoderVODEncoder encoder : new ArrayList<TranscoderVODEncoder>(encoders))
			{
				Long since = idleSince.get(encoder);
				// An encoder that was never released has no idle stamp, so it is removed only if
				// it stopped running; one released at t=0 and still idle at t=60001 ms gives 60001
				// > 60000 and goes.
				if (!encoder.isRunning() || (since != null && !encoder.isActive() && now - since.longValue() > IDLE_TIMEOUT))
				{
					encoder.shutdown();
					encoders.remove(encoder);
					idleSince.remove(encoder);
				}
			}
		}
	}

	public void shutdown()
	{
		synchronized(lock)
		{
			for (TranscoderVODEncoder encoder : encoders)
				encoder.shutdown();
			encoders.clear();
			idleSince.clear();
		}
	}
}
