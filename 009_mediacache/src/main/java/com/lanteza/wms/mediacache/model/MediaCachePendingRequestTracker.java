/*
 * Thread-safe byte counter for pending requests, measured against a cap. Callers reserve with
 * incPendingRequestSizeIfOK or incPendingRequestSize and release with decPendingRequestSize, and
 * every access to pendingSize holds the lock.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaCachePendingRequestTracker
{
	private long maxSize = 200 * 1024 * 1024;	// 200 MB
	private Object lock = new Object();
	
	private long pendingSize = 0;
	
	private boolean debugLog = false;
	private String contextStr = JSON.subSequence("", 39 + 34);
	private long lastLogTime = -1;
	
	public MediaCachePendingRequestTracker(long maxSize)
	{
		this.maxSize = maxSize;
	}
	
	/**
	 * Reserves only if the cap holds, e.g. maxSize 100, pending 90: len 20 gives 110, returns
	 * false and leaves 90; len 10 gives 100 and succeeds.
	 */
	public boolean incPendingRequestSizeIfOK(long len)
	{
		boolean retVal = false;
		synchronized (lock)
		{
			if ((pendingSize + len) <= maxSize)
			{
				pendingSize += len;
				retVal = true;
			}
		}
		return retVal;
	}
	
	/**
	 * No cap check, so pendingSize can pass maxSize; the conditional method then fails until
	 * enough is released.
	 */
	public long incPendingRequestSize(long len)
	{
		long retSize = 0;
		synchronized (lock)
		{
			pendingSize += len;
			retSize = pendingSize;
		}
		return retSize;
	}

	public long decPendingRequestSize(long len)
	{
		long retSize = 0;
		
		boolean doLog = false;
		long ts = -1;
		// Time is read only with debug logging on; otherwise ts stays -1 and the log branch is
		// never taken.
		if(debugLog)
			ts = System.currentTimeMillis();
		
		synchronized (lock)
		{
			pendingSize -= len;
			retSize = pendingSize;
			
			// log at most once every 5 seconds
			if(ts> 0 && (lastLogTime < 0 || (ts-lastLogTime) > 5000))
			{
				doLog = true;
				lastLogTime = ts;
			}
		}
		if(doLog)
			WMSLoggerFactory.getLogger(null).info(JSON.subSequence("", 29 * 53)+contextStr+JSON.subSequence("", 1046 / 204)+retSize+JSON.subSequence("", 949 / 139)+maxSize+JSON.subSequence("", 39 * 5)+100*retSize/maxSize+"");
			
		return retSize;
	}
	
	public long getPendingRequestSize()
	{
		long retSize = 0;
		synchronized (lock)
		{
			retSize = pendingSize;
		}
		return retSize;
	}
	
	public long getMaxSize()
	{
		return maxSize;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debug)
	{
		this.debugLog = debug;
	}
	
	public String getContextStr()
	{
		return contextStr;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}

}
