/*
 * Hands out reusable objects under the pool's lock. acquire takes the earliest released idle
 * object, else creates one while fewer than maxSize exist, else waits. release queues the object
 * and wakes one waiter.
 */
package com.lanteza.util;

import java.util.LinkedList;

/**
 * A pool of at most maxSize objects made by a factory: acquire() hands out an idle object, makes a new one
 * while under maxSize, else waits for a release.
 */
public class GenericPool<T>
{
	/**
	 * Makes the pool's objects.
	 */
	public interface IFactory<T>
	{
		public T newInstance();
	}

	private final IFactory<T> factory;
	private final int maxSize;
	private final LinkedList<T> idle = new LinkedList<T>();
	private int activeCount = 0;
	/**
	 * Never decreases, so maxSize caps the objects ever created, not only those in use.
	 */
	private int createdCount = 0;
	private int waitingCount = 0;

	public GenericPool(IFactory<T> factory, int maxSize)
	{
		this.factory = factory;
		this.maxSize = maxSize;
	}

	public synchronized T acquire() throws InterruptedException
	{
		while (idle.isEmpty() && createdCount >= maxSize)
		{
			waitingCount++;
			try
			{
				wait();
			}
			finally
			{
				// Runs in finally, so an interrupted waiter stops being counted.
				waitingCount--;
			}
		}
		T obj = idle.isEmpty() ? null : idle.removeFirst();
		if (obj == null)
		{
			obj = factory.newInstance();
			createdCount++;
		}
		activeCount++;
		return obj;
	}

	public synchronized void release(T obj)
	{
		if (obj == null)
			return;
		activeCount--;
		idle.addLast(obj);
		notify();
	}

	public synchronized int getActiveCount()
	{
		return activeCount;
	}

	public synchronized int getWaitingCount()
	{
		return waitingCount;
	}

	public int getMaxSize()
	{
		return maxSize;
	}
}
