/*
 * Runs registered events from one static list on one daemon thread, first at the next whole
 * minute. Every entry point is synchronized on the class, so the list, the executor and the
 * pending future change together. Each run gets a copy of the list and calls reschedule for the
 * next run, and the chain stops once the list is empty.
 */
package com.lanteza.wms.util.crontab;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/*
 * Runs the started crontab events: a CrontabRunnable checks them at the start of each minute and
 * schedules its next run itself (reschedule)
 */
public class CrontabTimer
{
	private static final List<CrontabEvent> events = new ArrayList<CrontabEvent>();
	private static ScheduledExecutorService executor = null;
	private static ScheduledFuture<?> next = null;

	public static synchronized boolean add(CrontabEvent event)
	{
		// Duplicates are found by equals and rejected with false.
		if (events.contains(event))
			return false;
		events.add(event);
		if (next == null)
			reschedule(60000L - (System.currentTimeMillis() % 60000L));
		return true;
	}

	public static synchronized void remove(CrontabEvent event)
	{
		events.remove(event);
		if (events.isEmpty() && next != null)
		{
			// cancel(false) lets a check that is already running finish.
			next.cancel(false);
			next = null;
		}
	}

	public static synchronized void reschedule(long delay)
	{
		if (events.isEmpty())
		{
			next = null;
			return;
		}
		if (executor == null)
		{
			executor = Executors.newSingleThreadScheduledExecutor(r -> {
				Thread t = new Thread(r, CrontabTimer.class.getSimpleName());
				t.setDaemon(true);
				return t;
			});
		}
		// The copy keeps later add or remove calls out of a running check, and Math.max keeps a
		// zero or negative delay at 1 ms.
		next = executor.schedule(new CrontabRunnable(new ArrayList<CrontabEvent>(events)), Math.max(1, delay), TimeUnit.MILLISECONDS);
	}
}
