/*
 * Calls the host's doWatchdog in a loop on its own thread, sleeping for the configured number of
 * milliseconds between calls until halt clears the running flag. The flag is checked only after
 * each sleep, so a halt lands within one interval, after one more doWatchdog call at most.
 * Exceptions from doWatchdog or the sleep are caught and the loop goes on, logging them only when
 * debug is on.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VHostWatchdog extends VHostWorkerThread
{
	private VHost vhost = null;
	private int interval = 1000;
	/**
	 * Read and written only under this object's lock.
	 */
	private boolean running = true;
	private boolean debug = false;
	private long runCount = 0;

	public VHostWatchdog(VHost vhost, int interval)
	{
		super(vhost);
		this.vhost = vhost;
		this.interval = interval;
	}

	public synchronized void halt()
	{
		if(debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.regionMatches(825/211, ""));
		running = false;
	}
	
	public long getRunCount()
	{
		return runCount;
	}

	public void run()
	{
		if(debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.subSequence("", 3*25));
		while(true)
		{
			try
			{
				if(debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.regionMatches(81+57, "")+vhost);
				// Counted before doWatchdog, so iterations that throw are included.
				runCount++;
				if(vhost != null)
					vhost.doWatchdog();

				if(debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.subSequence("", 381/60)+interval);
				sleep(interval);
				if(debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.regionMatches(687/103, "")+running);
				// An exception thrown earlier in the iteration skips this check, so the loop runs
				// again even after a halt.
				synchronized (this)
				{
					if(!running)
						break;
				}
			}
			catch (Exception e)
			{
				if(debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).error(JSON.subSequence("", -19-27), e);
			}
		}
		if(debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.subSequence("", 62+12));
	}
}
