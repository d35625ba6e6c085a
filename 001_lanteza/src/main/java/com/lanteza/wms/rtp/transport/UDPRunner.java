/*
 * Each handler gets a Pending queue. handleMessage adds to that queue and starts it on the
 * executor only if it is not already running, and the running Pending drains its queue and then
 * removes itself. The map, the queues and the scheduled flags all share one lock.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Executor;

import com.lanteza.wms.logging.WMSLoggerFactory;

// hands received datagrams to their handlers on the executor's threads, one handler's datagrams one at a time and in order
public class UDPRunner
{
	/**
	 * An inner class, so it can reach lock and pending.
	 */
	class Pending implements Runnable
	{
		IUDPMessageHandler handler = null;
		Queue<Object[]> messages = new ArrayDeque<Object[]>();
		boolean scheduled = false;

		public void run()
		{
			while (true)
			{
				Object[] message = null;
				synchronized (lock)
				{
					message = messages.poll();
					if (message == null)
					{
						// handleMessage uses the same lock, so clearing scheduled and removing the
						// entry here means each message is either polled by this run or goes into
						// a fresh Pending. None is left behind.
						scheduled = false;
						pending.remove(handler);
						return;
					}
				}
				try
				{
					handler.handleMessage((SocketAddress)message[0], message[1]);
				}
				catch (Exception e)
				{
					// A failing handler is logged and the loop goes on, so later messages are
					// still delivered.
					WMSLoggerFactory.getLogger(UDPRunner.class).error(e.toString(), e);
				}
			}
		}
	}

	private Executor executor = null;
	private Object lock = new Object();
	private Map<IUDPMessageHandler, Pending> pending = new HashMap<IUDPMessageHandler, Pending>();

	public void setExecutor(Executor executor)
	{
		this.executor = executor;
	}

	public void handleMessage(SocketAddress address, IUDPMessageHandler handler, Object message)
	{
		if (executor == null)
		{
			// With no executor, the handler runs on the caller's thread.
			handler.handleMessage(address, message);
			return;
		}
		Pending item = null;
		synchronized (lock)
		{
			item = pending.get(handler);
			if (item == null)
			{
				item = new Pending();
				item.handler = handler;
				pending.put(handler, item);
			}
			item.messages.add(new Object[]{address, message});
			if (item.scheduled)
				return;
			item.scheduled = true;
		}
		// Started outside the lock; a direct executor drains the whole queue right here on the
		// caller's thread.
		executor.execute(item);
	}
}
