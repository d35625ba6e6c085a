/*
 * Each connect picks a connector slot, builds a MINA config that hands session events to the
 * vhost's transport executor, connects, waits for the connect to finish, and then records the
 * connection and the per-connector count. disconnect reverses the counts and closes the session.
 * init must run first, because it sizes the slots and takes the executor; connectors are created
 * lazily in those slots. A failed connect is logged and returns null.
 */
package com.lanteza.wms.transport.udp;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

// sends unicast datagrams: spreads the connections over a few MINA datagram connectors, as UnicastIncoming does with acceptors
public class UnicastOutgoing implements IUDPTransportOutgoing
{
	class ConnectorHolder
	{
		public DatagramConnector connector = null;
		/**
		 * Open connections on this connector; findConnectorIndex balances on this value, and
		 * disconnect lowers it.
		 */
		public int count = 0;

		public ConnectorHolder(DatagramConnector connector)
		{
			this.connector = connector;
		}
	}

	/**
	 * A connector is filled up to this many connections before another slot is used.
	 */
	public static int MINCONNECTIONS = 20;

	private IVHost vhost = null;
	private ConnectorHolder[] connectors = null;
	private List<UnicastOutgoingConnection> connections = new ArrayList<UnicastOutgoingConnection>();
	private Object lock = new Object();
	private Executor executor = null;
	private long connectionCount = 0;

	public void init(int maxConnectors, IVHost vhost)
	{
		// maxConnectors must be at least 1; with no slots, the lookup in connect throws, and
		// connect logs the error and returns null.
		this.connectors = new ConnectorHolder[maxConnectors];
		this.vhost = vhost;
		this.executor = this.vhost.getTransportThreadPool().getExecutor();
	}

	/**
	 * Scans slots in order. An empty slot gets a new connector, the first connector under
	 * MINCONNECTIONS is taken, and otherwise the least loaded connector wins, the first one on
	 * ties. For example, counts 20, 25 and an empty slot create slot 2; counts 20, 25, 22 pick
	 * slot 0.
	 */
	private final int findConnectorIndex()
	{
		int connectorIndex = 0;
		int minconnections = Integer.MAX_VALUE;

		for (int i = 0; i < connectors.length; i++)
		{
			if (connectors[i] == null)
			{
				connectors[i] = new ConnectorHolder(new DatagramConnector(executor));
				connectorIndex = i;
				break;
			}
			else if (connectors[i].count < MINCONNECTIONS)
			{
				connectorIndex = i;
				break;
			}
			else if (connectors[i].count < minconnections)
			{
				minconnections = connectors[i].count;
				connectorIndex = i;
			}
		}

		return connectorIndex;
	}

	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig datagramConfig, String address, int port)
	{
		UnicastOutgoingConnection connection = null;
		try
		{
			synchronized (lock)
			{
				int connectorIndex = findConnectorIndex();
				ConnectorHolder holder = connectors[connectorIndex];

				DatagramConnectorConfig config = new DatagramConnectorConfig();
				// MANUAL turns off MINA's own thread pool; the ExecutorFilter then runs events on
				// the vhost executor.
				config.setThreadModel(ThreadModel.MANUAL);
				config.getFilterChain().addLast(ExecutorFilter.class.getName(), new ExecutorFilter(new ExecutorExecutor(executor)));
				IoSessionConfig sessionConfig = config.getSessionConfig();
				// Without a datagram config, the session keeps MINA's default settings.
				if (datagramConfig != null && sessionConfig instanceof DatagramSessionConfig)
					datagramConfig.configureSessionConfig((DatagramSessionConfig)sessionConfig);

				ConnectFuture connectFuture = holder.connector.connect(new InetSocketAddress(address, port), new IoHandlerAdapter(), config);
				// join blocks until the connect finishes, and because the lock is held, other
				// connect and disconnect calls wait.
				connectFuture.join();

				// The counts rise only after a finished connect, so an exception above leaves them
				// unchanged.
				connection = new UnicastOutgoingConnection(this, holder.connector, connectorIndex, null, connectFuture);
				connections.add(connection);
				holder.count++;
				connectionCount++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(e.toString(), e);
		}
		return connection;
	}

	public void disconnect(IUDPTransportOutgoingConnection connection)
	{
		UnicastOutgoingConnection conn = null;
		synchronized (lock)
		{
			// Unknown or already removed connections are ignored, so a second disconnect does
			// nothing.
			if (!(connection instanceof UnicastOutgoingConnection) || !connections.contains(connection))
				return;
			conn = (UnicastOutgoingConnection)connection;
			connectors[conn.connectorIndex].count--;
			connectionCount--;
			connections.remove(conn);
		}
		// Closing uses the connection's own monitor, not the transport lock.
		synchronized (conn)
		{
			conn.isOpen = false;
			if (conn.connectFuture != null && conn.connectFuture.getSession() != null)
				conn.connectFuture.getSession().close();
		}
	}

	public long getConnectionCount()
	{
		synchronized (lock)
		{
			return connectionCount;
		}
	}
}
