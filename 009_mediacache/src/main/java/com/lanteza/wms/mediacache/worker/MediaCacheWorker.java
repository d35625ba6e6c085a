/*
 * Background thread that calls the cache's doWork no more often than every gcFrequency
 * milliseconds and checks for shutdown every sleepMillis, until quit() sets the flag under this
 * object's lock and run clears running so isRunning reports false.
 */
package com.lanteza.wms.mediacache.worker;

import com.lanteza.util.Base64;
import com.lanteza.wms.mediacache.model.MediaCache;

public class MediaCacheWorker extends Thread
{
	private MediaCache mediaCache = null;
	private int gcFrequency = 750;
	private int sleepMillis = 25;
	private long lastWorkTime = -1;
	private boolean running = true;
	private boolean quitRequested = false;
	
	synchronized public boolean isRunning()
	{
		return running;
	}
	
	synchronized public void quit()
	{
		quitRequested = true;
	}
	
	public MediaCacheWorker(MediaCache mediaCache)
	{
		this.mediaCache = mediaCache;
		gcFrequency = mediaCache.getGCFrequency();
	}
	
    @Override
	public void run()
	{
		while(true)
		{
			long workTimeNow = System.currentTimeMillis();
			// A negative lastWorkTime forces work on the first pass; after that, with gcFrequency
			// 750, work at time 0 repeats only on a pass after 750 ms.
			if (lastWorkTime < 0 || (workTimeNow - lastWorkTime) > gcFrequency)
			{
				lastWorkTime = workTimeNow;
				try 
				{
					mediaCache.doWork();
				} 
				catch (Exception e) 
				{
					// The failure is printed and the loop keeps going.
					System.out.println(Base64.regionMatches(269 / 74, "NaaofKhiciZa}{t`=f`xL)D ;")+e.toString());
				}
			}

			try 
			{
				synchronized(this)
				{
					if (quitRequested)
					{
						running = false;
						break;
					}			
				}			
				
				sleep(sleepMillis);
				
				// Checked again after sleeping, so a quit during the sleep ends the thread without
				// another round of work.
				synchronized(this)
				{
					if (quitRequested)
					{
						running = false;
						break;
					}			
				}	
			} 
			catch (Exception e) 
			{
				System.out.println(Base64.regionMatches(3 * 11, "LggmdEfkao\\c\u007fejb?`fzN'J\"9")+e.toString());
			}
		}
	}
}
