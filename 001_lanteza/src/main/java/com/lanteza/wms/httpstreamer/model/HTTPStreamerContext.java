/*
 * Owns the vhost's HTTP streamer sessions and a random GUID, and runs session timeout checks from
 * the vhost's idle callbacks. init registers it as an idle client and shutdown unregisters it. An
 * onIdle call at least minIdleIntervalMs after the last scheduled run hands the single reusable
 * worker to the vhost's handler thread pool, which checks session timeouts against that call's
 * timestamp. The busy flag, read and set under idleLock, keeps at most one check running at a
 * time.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.UUID;

public class HTTPStreamerContext implements IIdleNotify
{
	class HTTPStreamerIdleWorker implements Runnable {
		boolean busy = false;
		long idleTimestamp = -1;

		public HTTPStreamerIdleWorker() { }

		@Override
		public void run()
		{
			try
			{
				// Need to pass the idle time stamp to use a time stamp that won't change while the timeouts are checked
				sessions.checkTimeout(idleTimestamp);		
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(HTTPStreamerContext.class).error(JSON.subSequence("", 89 + 117), e);
			}
			
			// Cleared even when the check throws, since the exception is caught above; without
			// this no later onIdle could schedule another check.
			synchronized(idleLock) {
				busy = false;
			}
		}
	}

	private IVHost vHost = null;
	private HTTPStreamerSessions sessions = null;
	
	private int minIdleIntervalMs = 500;
	private long lastIdleTime = -1;
	
	private HTTPStreamerIdleWorker idleWorker = new HTTPStreamerIdleWorker();
	private Object idleLock = new Object();
	private String guid = null;

    @NoMBean
    public void doWatchdog()
    {
    	// Copied to a local so the null check and the call use the same reference.
    	HTTPStreamerSessions sessions = this.sessions;
    	if (sessions != null)
    		sessions.doWatchdog();
    }
	
	public HTTPStreamerContext(IVHost vhost) {
		super();
		this.vHost = vhost;
		this.sessions = new HTTPStreamerSessions(vhost);
		this.guid = UUID.randomUUID().toString();
	}

	public void regenerateGuid()
	{
		synchronized (this.guid)
		{
			this.guid = UUID.randomUUID().toString();
		}
	}

	public String getGuid()
	{
		synchronized (this.guid)
		{
			return this.guid;
		}
	}

	/**
	 * Builds an MD5-based hash of the GUID and the application, instance and stream names,
	 * concatenated, and keeps its first 16 bytes. The key therefore differs per stream and changes
	 * after regenerateGuid. Returns null when no hash bytes are produced.
	 */
	public byte[] getEncKey(IApplicationInstance appInstance, String streamName)
	{
		byte[] key = null;
		byte[] shortKey = MD5DigestUtils.generateHashBytes(getGuid() + "" + appInstance.getApplication().getName() + ""
				+ appInstance.getName() + "" + streamName);
		if (shortKey != null){
			key = new byte[16];
			System.arraycopy(shortKey, 0, key, 0, key.length);
		}
		return key;
	}

	public HTTPStreamerSessions getSessions() {
		return sessions;
	}

	public IVHost getVHost()
	{
		return this.vHost;
	}
	
	@Override
	public void onIdle(long timestamp)
	{
		// With the 500 ms minimum and a last run at 1000, a call at 1400 is skipped and one at
		// 1500 may schedule a check. The first call always passes this test.
		if (lastIdleTime == -1 || (timestamp - lastIdleTime) >= minIdleIntervalMs)
		{
			boolean okRun = false;
			synchronized(idleLock)
			{
				if (!idleWorker.busy)
				{
					idleWorker.busy = true;
					idleWorker.idleTimestamp = timestamp;
					okRun = true;
				}
			}
			if (okRun)
			{
				// Advances only when a run is actually scheduled, so a call skipped because the
				// worker is busy does not delay the next attempt.
				lastIdleTime = timestamp;
				vHost.getHandlerThreadPool().execute(idleWorker);
			}
		}
		
	}

	public void init()
	{
		vHost.getIdleWorkers().registerIdleClient(this);
	}
	
	public void shutdown()
	{
		vHost.getIdleWorkers().unregisterIdleClient(this);
	}
	
}
