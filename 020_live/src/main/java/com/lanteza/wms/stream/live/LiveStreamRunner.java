/*
 * submit and run share the job list and the running flag under the list's lock.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.LinkedList;

/**
 * Hands the work of a live stream's receiver to a thread pool, one job at a time and in
 * the order it came, so packets reach the packetizers, transcoders and recorders in order.
 */
abstract class LiveStreamRunner implements Runnable
{
	protected IMediaStream stream = null;
	private ThreadPool threadPool = null;
	private LinkedList<Runnable> jobs = new LinkedList<Runnable>();
	private boolean running = false;

	LiveStreamRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.stream = stream;
		this.threadPool = threadPool;
	}

	protected void submit(Runnable job)
	{
		// Only the call that flips running from false starts the loop, and the others just queue;
		// with no thread pool the loop runs on the caller's thread.
		boolean start = false;
		synchronized(jobs)
		{
			jobs.add(job);
			if (!running)
				running = start = true;
		}
		if (start)
		{
			if (threadPool != null)
				threadPool.execute(this);
			else
				run();
		}
	}

	public void run()
	{
		while (true)
		{
			Runnable job = null;
			synchronized(jobs)
			{
				job = jobs.poll();
				if (job == null)
				{
					// Cleared under the same lock as the empty poll, so a submit either adds
					// before the poll or finds running false and starts a new loop.
					running = false;
					return;
				}
			}
			try
			{
				job.run();
			}
			catch (Exception e)
			{
				// A failing job is logged with the stream's context, and the loop moves on.
				WMSLoggerFactory.getLogger(LiveStreamRunner.class).error(stream.getContextStr(), e);
			}
		}
	}
}
