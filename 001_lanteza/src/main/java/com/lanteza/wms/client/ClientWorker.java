/*
 * processNextReq copies request bytes into the client's queue. run drains that queue one request
 * at a time: it parses each request into a list of functions, runs them, and touches the client
 * after each step. It stops when the queue is empty or a runtime error escapes, clearing the
 * running flag in both cases.
 */
package com.lanteza.wms.client;

import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.request.RequestProcessFunctions;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * Runs the queued requests of one client, in order, on the vhost's handler thread pool.
 */
public class ClientWorker implements Runnable
{
	private Client client = null;
	private boolean running = false;
	private Thread thread = null;

	public ClientWorker(Client client)
	{
		this.client = client;
	}

	/**
	 * Queues the request bytes of a client (after its handshake) for its worker.
	 */
	public static void processNextReq(IVHost vhost, Client client, ByteBuffer body, int pos, int len)
	{
		// Keeps the first pos + len bytes so the offsets stay valid after copying; if body is
		// shorter, the tail stays zero.
		byte[] data = new byte[pos + len];
		// The caller's buffer position is moved to 0 here.
		body.position(0);
		body.get(data, 0, Math.min(data.length, body.limit()));
		client.addRequestData(ByteBuffer.wrap(data), pos, len, null);
	}

	public void run()
	{
		synchronized (this)
		{
			thread = Thread.currentThread();
		}
		try
		{
			while (true)
			{
				RequestData requestData = null;
				synchronized (this)
				{
					requestData = client.getNextRequestData();
					// Fetch and flag change share one lock, so running turns false at the same
					// moment the queue is seen empty.
					if (requestData == null)
					{
						running = false;
						break;
					}
				}
				IVHost vhost = client.getVHost();
				// A fresh list each time: processNextRequest collects the functions and
				// processFunctions runs them only after parsing ends.
				List<RequestFunction> functions = new ArrayList<RequestFunction>();
				RequestProcessData.processNextRequest(vhost, client, requestData.data, requestData.con, requestData.queueSize, functions);
				client.touch();
				RequestProcessFunctions.processFunctions(vhost, client, functions);
				client.touch();
			}
		}
		catch (RuntimeException e)
		{
			// Cleared before rethrowing, so requests still queued are not run by this thread.
			setRunning(false);
			throw e;
		}
		finally
		{
			synchronized (this)
			{
				// Cleared only if no other thread has since recorded itself as the worker's
				// thread.
				if (thread == Thread.currentThread())
					thread = null;
			}
		}
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	public synchronized void setRunning(boolean running)
	{
		this.running = running;
	}

	public synchronized Thread getThread()
	{
		return thread;
	}
}
