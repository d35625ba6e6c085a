/*
 * Manages the receive side of multicast for a vhost. bind creates one MulticastListener thread per
 * address and port, wraps it in a MulticastIncomingConnection and records it. unbind drops the
 * record, marks the connection closed and tells its listener to leave the group and stop. init
 * must run before bind so the executor from the vhost transport thread pool is set. The connection
 * list and connectionCount are guarded by lock.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class MulticastIncoming implements IUDPTransportIncoming
{
	private IVHost vhost = null;
	private int index = -1;
	private List<MulticastIncomingConnection> connections = new ArrayList<MulticastIncomingConnection>();
	private Object lock = new Object();
	private Executor executor = null;
	
	private long connectionCount = 0;
	
	public MulticastIncoming()
	{
	}

	/**
	 * Must be called before bind; it supplies the executor handed to every listener.
	 */
	public void init(int maxConnectors, IVHost vhost)
	{
		this.vhost = vhost;
		executor = this.vhost.getTransportThreadPool().getExecutor();
	}
	
	@Override
	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String address, int port)
	{
		MulticastIncomingConnection connection = null;
		try
		{
			// Creating, registering and starting the listener under one lock keeps the list and
			// connectionCount in step for concurrent binds.
			synchronized(lock)
			{
				MulticastListener listener = new MulticastListener();
				listener.bind(config, executor, handler, address, port);
				connection = new MulticastIncomingConnection(this, listener);
				connections.add(connection);
				connectionCount++;
				
				// Daemon status means listener threads do not keep the JVM alive on their own.
				listener.setDaemon(true);
				listener.setPriority(Thread.MAX_PRIORITY);
				listener.start();
			}
		}
		catch (Exception e)
		{
			// Exceptions are logged, not thrown; the caller gets null if the failure came before
			// the connection object was created.
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.regionMatches(105 - 69, ""), e);
		}
		return connection;
	}
	
	@Override
	public void unbind(IUDPTransportIncomingConnection connection)
	{
		MulticastIncomingConnection conn = null;
		try
		{
			synchronized(lock)
			{
				// Connections of another type, or ones already removed, are ignored, so a second
				// unbind of the same connection does nothing.
				if (!(connection instanceof MulticastIncomingConnection) || !connections.contains(connection))
					return;
				
				conn = (MulticastIncomingConnection)connection;
				connectionCount--;
				connections.remove(conn);
			}

			// Closing the connection and stopping the listener happen outside the list lock,
			// holding only the connection's own monitor.
			if (conn != null)
			{
				synchronized (conn)
				{
					conn.isOpen = false;
					conn.listener.unbind();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.regionMatches(69 - 67, ""), e);
		}
	}

	@Override
	public long getConnectionCount()
	{
		synchronized(lock)
		{
			return connectionCount;
		}
	}
}
