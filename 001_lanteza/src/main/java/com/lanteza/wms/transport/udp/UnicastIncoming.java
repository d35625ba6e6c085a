/*
 * Binds incoming unicast UDP listeners onto a fixed-size pool of MINA DatagramAcceptors and keeps
 * track of the resulting connections. init sizes the pool and takes the vhost's transport
 * executor, and it must run before bind. bind chooses an acceptor with findConnectorIndex, builds
 * a config whose events run on that executor, and binds, retrying on the wildcard address. It then
 * returns a UnicastIncomingConnection that records the acceptor index. unbind uses that index to
 * decrement the counts and unbinds the address, and lock guards the pool, the list and the
 * counters.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class UnicastIncoming implements IUDPTransportIncoming
{

	class ConnectorHolder
	{
		public DatagramAcceptor acceptor = null;
		public int count = 0;

		public ConnectorHolder(DatagramAcceptor acceptor)
		{
			this.acceptor = acceptor;
		}
	}

	/**
	 * Load threshold per acceptor: earlier slots are reused until they hold this many connections,
	 * before a later slot gets its own acceptor.
	 */
	public static int MINCONNECTIONS = 20;

	private IVHost vhost = null;
	private int maxConnectors = -1;
	private ConnectorHolder[] connectors = null;
	private List<UnicastIncomingConnection> connections = new ArrayList<UnicastIncomingConnection>();
	private Object lock = new Object();
	private Executor executor = null;
	private long connectionCount = 0;

	public UnicastIncoming()
	{

	}

	public void init(int maxConnectors, IVHost vhost)
	{
		this.maxConnectors = maxConnectors;
		this.connectors = new ConnectorHolder[maxConnectors];
		this.vhost = vhost;
		this.executor = this.vhost.getTransportThreadPool().getExecutor();
	}

	/**
	 * Scans slots in order. The first empty slot gets a new acceptor. Otherwise the first slot
	 * below MINCONNECTIONS is used, and if every slot is at or above it, the least-loaded slot is
	 * used. Example with MINCONNECTIONS 20: counts [25, null] creates an acceptor at index 1,
	 * while counts [25, 22] picks index 1. Must be called under lock.
	 */
	private final int findConnectorIndex()
	{
		int acceptorIndex = 0;
		int minconnectors = Integer.MAX_VALUE;

		for (int i = 0; i < connectors.length; i++)
		{
			if (connectors[i] == null)
			{
				connectors[i] = new ConnectorHolder(new DatagramAcceptor(executor));
				acceptorIndex = i;
				break;
			}
			else if (connectors[i].count < MINCONNECTIONS)
			{
				acceptorIndex = i;
				break;
			}
			else if (connectors[i].count < minconnectors)
			{
				minconnectors = connectors[i].count;
				acceptorIndex = i;
			}
		}

		return acceptorIndex;
	}

	@Override
	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig datagramConfig, IUDPMessageHandler handler, String inetAddress, int localPort)
	{
		UnicastIncomingConnection connection = null;

		try
		{
			synchronized(lock)
			{
				int connectorIndex = findConnectorIndex();
				ConnectorHolder connectorHolder = connectors[connectorIndex];

				InetSocketAddress socketAddress = null;
				if (inetAddress == null)
					socketAddress = new InetSocketAddress(localPort);
				else
					socketAddress = new InetSocketAddress(inetAddress, localPort);

				DatagramAcceptorConfig config = new DatagramAcceptorConfig();
				// MANUAL plus the ExecutorFilter means session events run on the vhost transport
				// executor rather than on MINA's own thread model.
				config.setThreadModel(ThreadModel.MANUAL);
				config.getFilterChain().addLast(Base64.regionMatches(444 / 72, ""), new ExecutorFilter(new ExecutorExecutor(executor)));
				IoSessionConfig sessionConfig = config.getSessionConfig();
				// The datagram config is optional and only applies when MINA hands back a
				// DatagramSessionConfig.
				if (datagramConfig != null && sessionConfig instanceof DatagramSessionConfig)
				{
					datagramConfig.configureSessionConfig((DatagramSessionConfig)sessionConfig);
				}

				RTPUDPHandler handlerAdapter = new RTPUDPHandler(handler, socketAddress, null);
				boolean bound = false;
				String errorStr = JSON.subSequence("", 55 * 9);
				try
				{
					connectorHolder.acceptor.bind(socketAddress, handlerAdapter, config);
					bound = true;
				}
				catch (Exception e)
				{
					errorStr = e.toString();
				}
				
				// retry on the wildcard address if binding to the given address failed
				if (!bound && socketAddress.getAddress() != null)
				{
					// The handler adapter is rebuilt so that it carries the wildcard address
					// actually tried, rather than the original one.
					socketAddress = new InetSocketAddress(socketAddress.getPort());
					handlerAdapter = new RTPUDPHandler(handler, socketAddress, null);
					try
					{
						connectorHolder.acceptor.bind(socketAddress, handlerAdapter, config);
						bound = true;
					}
					catch (Exception e)
					{
						errorStr = e.toString();
					}
				}

				if (bound)
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.regionMatches(12 - 8, "") + socketAddress.toString());
				else
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.regionMatches(43 * 3, "") + socketAddress.toString() + Base64.regionMatches(11 * 57, "") + errorStr);

				// connectorIndex is stored so unbind can decrement the same holder's count that
				// this bind incremented.
				connection = new UnicastIncomingConnection(this, connectorHolder.acceptor, connectorIndex, handlerAdapter);
				connections.add(connection);
				connectorHolder.count++;
				connectionCount++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.regionMatches(43 + 9, ""), e);
		}

		return connection;
	}

	@Override
	public void unbind(IUDPTransportIncomingConnection connection)
	{
		UnicastIncomingConnection uicon = null;
		
		try
		{
			synchronized(lock)
			{
				if (connection instanceof UnicastIncomingConnection)
				{
					// Only connections still in the list are counted down, so unbinding the same
					// connection twice leaves the counters unchanged.
					if (connections.contains(connection))
					{
						uicon = (UnicastIncomingConnection)connection;
						int connectorIndex = uicon.connectorIndex;
						connectors[connectorIndex].count--;
						connectionCount--;
						connections.remove(uicon);
					}
				}
			}

			if (uicon != null)
			{
				// The socket unbind runs outside the manager lock and is serialized per
				// connection, so slow unbinds do not stall other binds.
				synchronized(uicon)
				{
					uicon.handlerAdapter.unbind();
					uicon.acceptor.unbind(uicon.getAddress());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(JSON.subSequence("", 225 / 64), e);
		}
	}

	@Override
	public long getConnectionCount()
	{
		// Read under lock so the value stays consistent with the increments and decrements made in
		// bind and unbind.
		synchronized(lock)
		{
			return connectionCount;
		}
	}
}
