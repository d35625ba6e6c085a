/*
 * Runs I/O requests and plain tasks on a cached thread pool that `init` builds and `terminate`
 * shuts down. The executor reference is read and replaced only under `lock`. Each caller therefore
 * works on a snapshot that is either the live pool or null, and null means the work is dropped.
 * Threads get a name prefix plus a per-scheduler counter.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

public class IOScheduler
{
	public static final int DEFAULT_POOLSIZE = 20;
	
	private ThreadPoolExecutor executor = null;
	private LinkedBlockingQueue queue = null;
	/**
	 * Guards every read and write of `executor`, so `init` and `terminate` can race with callers
	 * without exposing a half-built pool.
	 */
	private Object lock = new Object();
	/**
	 * Raised once for each thread this scheduler's factory creates, giving thread names 1, 2, 3
	 * and so on.
	 */
	private int threadCounter = 0;

	@NoMBean
	public void init(int poolSize)
	{
		class SimpleThreadFactory implements ThreadFactory 
		{ 
			/**
			 * A failure to build the thread is logged and yields null; a null result is logged
			 * again below.
			 */
			public Thread newThread(Runnable runnable) 
			{ 
				Thread thread = null;
	
				try 
				{ 
					thread = new Thread(runnable);
					thread.setPriority(Thread.NORM_PRIORITY);
					thread.setName(JSON.subSequence("", 438 / 132) + (++threadCounter));
				} 
				catch (Exception e) 
				{ 
					WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.regionMatches(41 * 29, ""), e);
				} 
				
				if (thread == null)
					WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.regionMatches(23 * 31, ""));
				
				return thread;
			} 
		} 
		
		
		SimpleThreadFactory stf = new SimpleThreadFactory();
		queue = new LinkedBlockingQueue();

		// `newCachedThreadPool` returns a `ThreadPoolExecutor` with zero core threads and an
		// unbounded maximum. Tasks are handed straight to a thread, and threads idle for 60
		// seconds are retired.
		ThreadPoolExecutor ex = (ThreadPoolExecutor)Executors.newCachedThreadPool();
		// Replacing the factory here takes effect for every worker, since a cached pool creates no
		// thread until its first task.
		ex.setThreadFactory(stf);

		
		synchronized (lock)
		{
			this.executor = ex;
		}
	}
	
	@NoMBean
	public void terminate()
	{
		ThreadPoolExecutor ex = null;
		
		// Detaching under the lock makes later `execute` calls see null and drop their work.
		// `shutdown` then runs outside the lock and lets tasks already running finish without
		// interrupting them.
		synchronized (lock)
		{
			ex = this.executor;
			this.executor = null;
		}

		if (ex != null)
		{
			ex.shutdown();
		}
	}

	
	@NoMBean
	public void execute(IIORequest ioRequest)
	{
		ThreadPoolExecutor ex = currentExecutor();
		
		if (ex != null)
		{
			// State 1 is set before the hand-off. The reader wrapper treats state 1 with a pending
			// chunk as queued but not yet started, and may retarget it.
			ioRequest.setState(1);
			// The request must also implement `Runnable`, or this cast throws
			// `ClassCastException`.
			ex.execute((Runnable)ioRequest);
		}
	}

	@NoMBean
	public void executeRaw(Runnable runnable)
	{
		Executor ex = currentExecutor();
		if (ex != null)
			ex.execute(runnable);
	}
	
	@NoMBean
	public Executor getExecutor()
	{
		synchronized(lock)
		{
			return executor;
		}
	}

	private final ThreadPoolExecutor currentExecutor()
	{
		synchronized(lock)
		{
			return executor;
		}
	}
	
	public int getActiveCount()
	{
		ThreadPoolExecutor ex = currentExecutor();
		return ex != null ? ex.getActiveCount() : 0;
	}
	
	public int getPoolSize()
	{
		ThreadPoolExecutor ex = currentExecutor();
		// For the cached pool that `init` builds, this is `Integer.MAX_VALUE`.
		return ex != null ? ex.getMaximumPoolSize() : 0;
	}

	public int getQueueSize()
	{
		// Reports the size of the scheduler's own queue, or 0 before `init`.
		return queue != null ? queue.size() : 0;
	}
}
