/*
 * Runs a real IdleWorkersUtil with two workers and a 10 ms poll, and uses counters to see which
 * thread calls each client and when the calls stop.
 */
package com.lanteza.wms.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class IdleWorkersUtilTest
{
	/**
	 * A client that counts its onIdle calls and remembers the last calling thread; the test thread
	 * reads both, hence the atomic and volatile fields.
	 */
	static class Counter implements IIdleNotify
	{
		AtomicInteger calls = new AtomicInteger();
		volatile Thread thread = null;

		public void onIdle(long time)
		{
			thread = Thread.currentThread();
			calls.incrementAndGet();
		}
	}

	static void await(Counter counter, int calls) throws Exception
	{
		// Polls for up to 200 × 10 ms = 2 s; if the count is never reached it simply returns and
		// leaves the failure to the caller's assert.
		for (int i = 0; i < 200 && counter.calls.get() < calls; i++)
			Thread.sleep(10);
	}

	// as the vhost runs them: a client registered before the workers start waits for them, clients go to
	// the worker with the fewest, a removed client and all clients after halt are called no more
	@Test
	public void registerUnregisterHalt() throws Exception
	{
		IdleWorkersUtil workers = new IdleWorkersUtil();
		workers.setWorkerCount(2);
		workers.setPollFreq(10);
		workers.setMinimumWaitTime(1);
		Counter early = new Counter();
		Counter late = new Counter();
		workers.registerIdleClient(early);
		workers.start();
		try
		{
			workers.registerIdleClient(late);
			// late is registered twice; the test only needs it to be called, and on a different
			// worker from early.
			workers.registerIdleClient(late);
			await(early, 2);
			await(late, 2);
			assertTrue(early.calls.get() >= 2);
			assertTrue(late.calls.get() >= 2);
			assertTrue(early.thread != late.thread);

			workers.unregisterIdleClient(early);
			// 100 ms lets a call already under way finish before the count is taken; the next 60
			// ms, six polls, must add none.
			Thread.sleep(100);
			int calls = early.calls.get();
			Thread.sleep(60);
			assertEquals(calls, early.calls.get());
		}
		finally
		{
			workers.halt();
		}
		// After halt, the same wait-then-compare check applies to late.
		Thread.sleep(100);
		int calls = late.calls.get();
		Thread.sleep(60);
		assertEquals(calls, late.calls.get());
		// a client removed after halt is simply gone
		workers.unregisterIdleClient(late);
	}
}
