/*
 * The thread refills bucketSize under lock on each tick and wakes waiters; getByteAllocation
 * blocks while the bucket is empty, then grants at most what it holds. The caller must start the
 * thread, because until then the bucket stays at 0 and allocations keep waiting. quit ends both
 * sides: the loop exits and waiters get their full request unthrottled.
 */
package com.lanteza.util;

/**
 * Token bucket throttler: a thread adds rate * fillFrequency / 1000 bytes to the bucket every fillFrequency
 * milliseconds, up to maxBucketSize (one second of rate when 0); writers take their allocations from the bucket.
 */
public class BandwidthThrottlerTokenBased extends Thread implements IBandwidthThrottler
{
	private long rate = 0;
	private long maxBucketSize = 0;
	private int fillFrequency = 100;
	private long bucketSize = 0;
	private boolean running = true;
	private final Object lock = new Object();

	// bytes handed out since throughputStart, for getThroughput()
	private long allocated = 0;
	private long throughputStart = System.currentTimeMillis();
	private double throughput = 0;

	public void run()
	{
		while (true)
		{
			synchronized (lock)
			{
				if (!running)
					break;
				long max = maxBucketSize > 0 ? maxBucketSize : rate;
				// Example: rate 1,000,000 with fillFrequency 100 adds 100,000 bytes per tick,
				// capped at 1,000,000 when maxBucketSize is 0.
				bucketSize = Math.min(max, bucketSize + rate * fillFrequency / 1000);
				long now = System.currentTimeMillis();
				if (now - throughputStart >= 1000)
				{
					throughput = allocated * 1000.0 / (now - throughputStart);
					allocated = 0;
					throughputStart = now;
				}
				lock.notifyAll();
			}
			try
			{
				// Math.max keeps the sleep at 1 ms or more, so a value of 0 doesn't spin and a
				// negative value doesn't throw.
				Thread.sleep(Math.max(1, fillFrequency));
			}
			catch (InterruptedException e)
			{
				break;
			}
		}
	}

	public long getByteAllocation(int wanted)
	{
		if (wanted <= 0)
			return 0;
		synchronized (lock)
		{
			while (running && bucketSize <= 0)
			{
				try
				{
					// wait(0) would block indefinitely, hence the minimum of 1 ms.
					lock.wait(Math.max(1, fillFrequency));
				}
				catch (InterruptedException e)
				{
					break;
				}
			}
			// After quit the full request is granted, so writers are no longer throttled; an
			// interrupt while running can return 0.
			long granted = running ? Math.min(wanted, Math.max(bucketSize, 0)) : wanted;
			bucketSize -= granted;
			allocated += granted;
			return granted;
		}
	}

	public void quit()
	{
		synchronized (lock)
		{
			running = false;
			lock.notifyAll();
		}
		interrupt();
	}

	public long getRate()
	{
		return rate;
	}

	public void setRate(long rate)
	{
		this.rate = rate;
	}

	public long getMaxBucketSize()
	{
		return maxBucketSize;
	}

	public void setMaxBucketSize(long maxBucketSize)
	{
		this.maxBucketSize = maxBucketSize;
	}

	public void setFillFrequency(int fillFrequency)
	{
		this.fillFrequency = fillFrequency;
	}

	public long getBucketSize()
	{
		synchronized (lock)
		{
			return bucketSize;
		}
	}

	/**
	 * Bytes per second handed out over the last full second.
	 */
	public double getThroughput()
	{
		synchronized (lock)
		{
			return throughput;
		}
	}
}
