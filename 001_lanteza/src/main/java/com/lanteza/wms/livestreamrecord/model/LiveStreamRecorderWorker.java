/*
 * Calls recorder.work() in a loop, pausing WORK_INTERVAL ms between rounds. quit() ends the loop,
 * and workStop() runs on the way out whatever the cause.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Thread of a live stream recorder: writes the stream's new packets every few
 * milliseconds until told to quit, then lets the recorder close its file.
 */
public class LiveStreamRecorderWorker extends Thread
{
	public static final int WORK_INTERVAL = 50;

	private LiveStreamRecorderBase recorder = null;
	private volatile boolean quit = false;
	private volatile boolean running = false;

	public LiveStreamRecorderWorker(LiveStreamRecorderBase recorder)
	{
		this.recorder = recorder;
		// Set true at construction, so running() reports true even before start() and stays true
		// until workStop has returned.
		this.running = true;
	}

	public void quit()
	{
		quit = true;
		// The interrupt cuts a pending sleep short, so the loop sees quit within one round.
		interrupt();
	}

	public boolean running()
	{
		return running;
	}

	public void run()
	{
		try
		{
			while (!quit)
			{
				recorder.work();
				try
				{
					Thread.sleep(WORK_INTERVAL);
				}
				catch (InterruptedException e)
				{
				}
			}
		}
		catch (Exception e)
		{
			// An exception from work() ends the loop for good; it is logged, and the recorder is
			// still stopped.
			WMSLoggerFactory.getLogger(LiveStreamRecorderWorker.class).error("run", e);
		}
		finally
		{
			try
			{
				recorder.workStop();
			}
			finally
			{
				running = false;
			}
		}
	}
}
