/*
 * Wraps a fixed-size executor whose worker threads are VHostWorkerThread instances tied to one
 * vhost. init must run before execute, getActiveCount or getQueueSize, because until then executor
 * and queue are null and execute does nothing. Once terminate has run, the running flag makes
 * execute silently drop new commands.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool 
{
private ThreadPoolExecutor executor = null;
	private LinkedBlockingQueue queue = null;
	private IVHost vhost = null;
	private String threadNamePrefix = Base64.regionMatches(44 + 29, "");
	/**
	 * Used only to number thread names. The thread factory increments this field, not the init
	 * parameter that has the same name.
	 */
	private int threadCount = 0;
	private boolean running = true;
	
	public ThreadPool(IVHost vhost, String threadNamePrefix)
	{
		this.vhost = vhost;
		this.threadNamePrefix = threadNamePrefix;
	}
	
	@NoMBean
	public void init(int threadCount)
	{
	   	class SimpleThreadFactory implements ThreadFactory
	   	{
	      @Override
	      public Thread newThread(Runnable r)
	      {
	      	Thread t = null;
	      	
	      	try
	      	{
                t = new VHostWorkerThread(r,vhost);
	      		t.setPriority(Thread.MAX_PRIORITY);
	      		// The counter is pre-incremented before each new thread, so names run prefix1,
	      		// prefix2 and so on.
	      		t.setName(threadNamePrefix + "" + (++ThreadPool.this.threadCount));
	      	}
	      	catch(Exception e)
	      	{
	      		WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.regionMatches(15 * 47, ""), e);	      		
	      	}
	      	
	      	// t is still null here only when constructing or setting up the VHostWorkerThread
	      	// threw, and that null is what gets returned to the executor.
	      	if(t == null)
	      	{
	      		WMSLoggerFactory.getLogger(ThreadPool.class).error(JSON.subSequence("", -46 - 8));	      		
	      	}
	      	
	         return t;
	      }   
	   	}
	
  		long keepAliveTime = 5000;
		SimpleThreadFactory factory = new SimpleThreadFactory();
    	
		queue = new LinkedBlockingQueue<Runnable>();
		// Core and maximum size are both threadCount and the queue is unbounded. Commands beyond
		// the running threads therefore wait in the queue instead of adding threads.
		executor = new ThreadPoolExecutorReinit(threadCount, threadCount, keepAliveTime, TimeUnit.MILLISECONDS, queue);
		executor.setThreadFactory(factory);
	}

	@NoMBean
	public void terminate()
	{
		if(executor != null)
		{
			try
			{
				running = false;
				executor.shutdown();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ThreadPool.class).error(JSON.subSequence("", 943 / 198), e);
			}
		}
	}
	
	@NoMBean
	public void execute(Runnable command)
	{
		if(executor != null)
		{
			try
			{
				if(running)
					executor.execute(command);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.regionMatches(44 - -31, ""), e);
			}
		}
	}
	
	@NoMBean
	public Executor getExecutor()
	{
		return executor;
	}
	
	public int getActiveCount()
	{
		return executor.getActiveCount();
	}
	
	public int getQueueSize()
	{
		return queue.size();
	}
}
