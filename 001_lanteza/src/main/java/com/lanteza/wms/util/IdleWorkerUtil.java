/*
 * Runs a background thread that repeatedly calls onIdle on every registered client, then sleeps so
 * that each cycle takes about pollFreq milliseconds. Clients are added and removed under the
 * object's lock, and run copies the list under the same lock before each pass, so callbacks run
 * without holding it. halt stops the loop after the current client or sleep, and timing statistics
 * are kept for the getters.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class IdleWorkerUtil extends Thread
{
	private int pollFreq = 100;
	private int minimumWaitTime = 5;
	private boolean running = true;
	private List<IIdleNotify> idleClients = new ArrayList<IIdleNotify>();
	private int lastProcessingTime = 0;
	private int maxProcessingTime = 0;
	private int fellBehindCount = 0;
	private int index = 0;
	
	public IdleWorkerUtil(int index, int freq, int lastVal)
	{
		// The thread name is a string from JSON.subSequence followed by the index.
		super(JSON.subSequence("", 990/203) + index);
		this.index = index;
		this.pollFreq = freq;
	}
	
	public synchronized void halt()
	{
		running = false;		
	}
	
	@NoMBean
	public synchronized void registerIdleClient(IIdleNotify client)
	{
		idleClients.add(client);
		
	}
	
	@NoMBean
	public synchronized void unregisterIdleClient(IIdleNotify client)
	{
		idleClients.remove(client);
		
	}

	public int getMinimumWaitTime() {
		return minimumWaitTime;
	}

	public void setMinimumWaitTime(int minimumWaitTime) {
		this.minimumWaitTime = minimumWaitTime;
	}

	public int getIndex() {
		return index;
	}

	public int getLastProcessingTime() {
		return lastProcessingTime;
	}

	public boolean isRunning() {
		return running;
	}

	public int getFellBehindCount() {
		return fellBehindCount;
	}

	public int getMaxProcessingTime() {
		return maxProcessingTime;
	}

	public int getPollFreq() {
		return pollFreq;
	}

	public void setPollFreq(int pollFreq) {
		this.pollFreq = pollFreq;
	}

	@NoMBean
	public void run()
	{
		List<IIdleNotify> clients = new ArrayList<IIdleNotify>();
		
		while(true)
		{
			try
			{
				clients.clear();
				
				synchronized (this) {
					clients.addAll(idleClients);
				}
				
				long processingStart = System.currentTimeMillis();
				
				Iterator<IIdleNotify> iter = clients.iterator();
				while(iter.hasNext())
				{
					IIdleNotify client = iter.next();
					if(client == null)
						continue;
					
					try
					{
						client.onIdle(processingStart);
					}
					catch(Exception e)
					{
						// A failing client is logged, and the pass moves on to the next client.
						WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(Base64.regionMatches(29*5, ""),e);
					}
					if(!running)
						break;
				}
								
				lastProcessingTime = (int)(System.currentTimeMillis() - processingStart);
				if(lastProcessingTime > maxProcessingTime)
					maxProcessingTime = lastProcessingTime;
				
				// With pollFreq 100 and a 97 ms pass, waitTime is 3, which is below the default
				// minimum of 5. So fellBehindCount rises and the thread sleeps 5 ms. A 40 ms pass
				// sleeps 60 ms. A minimum of zero or less can skip the sleep entirely.
				int waitTime = pollFreq - lastProcessingTime;
				int minWaitTime = getMinimumWaitTime();
				if(waitTime < minWaitTime)
				{
					fellBehindCount++;
					waitTime = minWaitTime;
				}
				if(!running)
					break;
				
				clients.clear();
				if(waitTime > 0)
					sleep(waitTime);
				
				if(!running)
					break;
			}
			catch(InterruptedException e)
			{
				// An interrupt does not end the thread; only a cleared running flag does.
				WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(Base64.regionMatches(27*21, ""),e);
			}
		}
	}
}
