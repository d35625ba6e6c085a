/*
 * Keeps the worker list, a client count for each worker and the map from client to worker in step
 * under the object's monitor. Clients registered before start wait in pending and are spread over
 * the workers when start runs. halt drops all assignments without parking the clients, so they
 * must register again after a restart. Threads are started, halted and reported to listeners
 * outside the monitor.
 */
package com.lanteza.wms.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * The idle worker threads of a vhost: each registered idle client is handed to the worker that has
 * the fewest clients, and is called back by it every poll period
 */
public class IdleWorkersUtil
{
	private int workerCount = 1;
	private int pollFreq = 100;
	private int minimumWaitTime = 5;
	private List<IdleWorkerUtil> workers = new ArrayList<IdleWorkerUtil>();
	private List<Integer> workerLoads = new ArrayList<Integer>();
	private Map<IIdleNotify, Integer> assignments = new HashMap<IIdleNotify, Integer>();
	private List<IIdleNotify> pending = new ArrayList<IIdleNotify>();
	private List<IIdleWorkerNotify> listeners = new ArrayList<IIdleWorkerNotify>();

	public synchronized void setWorkerCount(int workerCount)
	{
		// At least one worker is kept; a new count takes effect at the next start, which only adds
		// workers beyond the current number and never removes any.
		this.workerCount = Math.max(1, workerCount);
	}

	public synchronized void setPollFreq(int pollFreq)
	{
		// Poll period and wait time apply only to workers created after they are set.
		this.pollFreq = pollFreq;
	}

	public synchronized void setMinimumWaitTime(int minimumWaitTime)
	{
		this.minimumWaitTime = minimumWaitTime;
	}

	public void start()
	{
		List<IdleWorkerUtil> started = new ArrayList<IdleWorkerUtil>();
		synchronized (this)
		{
			for (int i = workers.size(); i < workerCount; i++)
			{
				IdleWorkerUtil worker = new IdleWorkerUtil(i, pollFreq, 0);
				worker.setMinimumWaitTime(minimumWaitTime);
				// Daemon threads do not keep the JVM alive.
				worker.setDaemon(true);
				workers.add(worker);
				workerLoads.add(0);
				started.add(worker);
			}
			for (IIdleNotify client : pending)
				registerIdleClient(client);
			pending.clear();
		}
		for (IdleWorkerUtil worker : started)
		{
			worker.start();
			for (IIdleWorkerNotify listener : getListeners())
				listener.onIdleWorkerCreate(worker);
		}
	}

	public void halt()
	{
		List<IdleWorkerUtil> stopped = null;
		synchronized (this)
		{
			// Workers are copied and cleared under the monitor, then halted outside it.
			stopped = new ArrayList<IdleWorkerUtil>(workers);
			workers.clear();
			workerLoads.clear();
			assignments.clear();
		}
		for (IdleWorkerUtil worker : stopped)
		{
			worker.halt();
			for (IIdleWorkerNotify listener : getListeners())
				listener.onIdleWorkerDestroy(worker);
		}
	}

	public synchronized void registerIdleClient(IIdleNotify client)
	{
		// A client that is already assigned is ignored, so registering twice does nothing.
		if (assignments.containsKey(client))
			return;
		if (workers.size() == 0)
		{
			if (!pending.contains(client))
				pending.add(client);
			return;
		}
		int index = 0;
		// Picks the least loaded worker, the lowest index on ties: loads 3, 1, 1 give index 1.
		for (int i = 1; i < workerLoads.size(); i++)
		{
			if (workerLoads.get(i) < workerLoads.get(index))
				index = i;
		}
		workers.get(index).registerIdleClient(client);
		workerLoads.set(index, workerLoads.get(index) + 1);
		assignments.put(client, index);
	}

	public synchronized void unregisterIdleClient(IIdleNotify client)
	{
		// A client may be waiting in pending or assigned to a worker; both are cleared.
		pending.remove(client);
		Integer index = assignments.remove(client);
		if (index == null)
			return;
		workers.get(index).unregisterIdleClient(client);
		workerLoads.set(index, workerLoads.get(index) - 1);
	}

	private synchronized List<IIdleWorkerNotify> getListeners()
	{
		// A copy, so callbacks run without the monitor while listeners may be added or removed.
		return new ArrayList<IIdleWorkerNotify>(listeners);
	}

	public synchronized void addIdleWorkerListener(IIdleWorkerNotify listener)
	{
		listeners.add(listener);
	}

	public synchronized void removeIdleWorkerListener(IIdleWorkerNotify listener)
	{
		listeners.remove(listener);
	}
}
