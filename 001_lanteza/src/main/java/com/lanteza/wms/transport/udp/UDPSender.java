/*
 * handleMessage queues a message and schedules this runnable only when no run is pending. run
 * drains the queue and clears the flag under the queue lock once it finds the queue empty, so a
 * message added at that moment schedules a new run. Buffers are held by reference until they are
 * sent.
 */
package com.lanteza.wms.transport.udp;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;

// sends the queued datagrams of its connections on the executor's threads, one at a time and in the order they came
public class UDPSender implements Runnable
{
	class Message
	{
		IUDPSender connection;
		byte[] buffer;
		int offset;
		int length;
	}

	private Executor executor = null;
	private Queue<Message> queue = new ArrayDeque<Message>();
	private boolean scheduled = false;

	public UDPSender(Executor executor)
	{
		this.executor = executor;
	}

	public void handleMessage(IUDPSender connection, byte[] buffer, int offset, int length)
	{
		Message message = new Message();
		message.connection = connection;
		message.buffer = buffer;
		message.offset = offset;
		message.length = length;
		synchronized (queue)
		{
			queue.add(message);
			if (scheduled)
				return;
			scheduled = true;
		}
		// execute is called outside the lock.
		executor.execute(this);
	}

	public void run()
	{
		while (true)
		{
			Message message = null;
			synchronized (queue)
			{
				message = queue.poll();
				if (message == null)
				{
					scheduled = false;
					return;
				}
			}
			// Sending happens outside the lock, so new messages can be queued meanwhile.
			message.connection.handleSendMessage(message.buffer, message.offset, message.length);
		}
	}
}
