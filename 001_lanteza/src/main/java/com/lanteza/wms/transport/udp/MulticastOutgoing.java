/*
 * Opens send-side multicast connections. connect creates a MulticastSocket per destination, joins
 * and connects it to the group, and wraps it in a MulticastOutgoingConnection. Each connection is
 * bound to one of a fixed pool of UDPSender holders picked by findConnectorIndex. disconnect
 * reverses the holder and total counts and closes the socket. init must run first to size the pool
 * and take the vhost executor; the list, holder counts and connectionCount are guarded by lock.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class MulticastOutgoing implements IUDPTransportOutgoing
{
	/**
	 * A holder with fewer connections than this is reused before the least-loaded holder is looked
	 * for.
	 */
	public static int MINCONNECTIONS = 20;
	
	/**
	 * Pairs a shared UDPSender with the number of open connections that use it.
	 */
	class ConnectorHolder
	{
		public int count = 0;
		public UDPSender sender = null;

		public ConnectorHolder(UDPSender sender)
		{
			this.sender = sender;
		}
	}
	
	private int connectorCount = -1;
	private IVHost vhost = null;
	private Executor executor = null;
	private ConnectorHolder[] connectors = null;
	private List<MulticastOutgoingConnection> connections = new ArrayList<MulticastOutgoingConnection>();
	private Object lock = new Object();
	private long connectionCount = 0;
	
	public MulticastOutgoing()
	{

	}

	public void init(int connectorCount, IVHost vhost)
	{
		this.connectorCount = connectorCount;
		connectors = new ConnectorHolder[connectorCount];
		this.vhost = vhost;
		executor = this.vhost.getTransportThreadPool().getExecutor();
	}
	
	/**
	 * Must run under lock. It scans slots in order: the first empty slot gets a new holder and
	 * wins. Otherwise the first holder under MINCONNECTIONS wins, or else the lowest count, with
	 * the earliest slot winning ties. For example, counts 20, 25, 22 with MINCONNECTIONS 20 select
	 * index 0. With zero slots it returns 0, and connect then fails on the array access and
	 * returns null.
	 */
	private final int findConnectorIndex()
	{
		int selectedIndex = 0;
		int lastConnectionCount = Integer.MAX_VALUE;
		
		for(int i=0; i<connectors.length; i++)
		{
			if (connectors[i] == null)
			{
				connectors[i] = new ConnectorHolder(new UDPSender(executor));
				selectedIndex = i;
				break;
			}
				
			if (connectors[i].count < MINCONNECTIONS)
			{
				selectedIndex = i;
				break;
			}
			else if (connectors[i].count < lastConnectionCount)
			{
				lastConnectionCount = connectors[i].count;
				selectedIndex = i;
			}
		}

		return selectedIndex;
	}
	
	@Override
	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig config, String address, int port)
	{
		MulticastOutgoingConnection connection = null;
		MulticastSocket socket = null;
		try
		{
			synchronized(lock)
			{
				int index = findConnectorIndex();
				ConnectorHolder holder = connectors[index];
		        InetAddress addr = InetAddress.getByName(address);
				socket = new MulticastSocket(port);
	            socket.setTrafficClass(config.getTrafficClass());
	            socket.setReceiveBufferSize(config.getReceiveBufferSize());
	            socket.setSendBufferSize(config.getSendBufferSize());
	        	socket.setReuseAddress(config.isReuseAddress());
				socket.setSoTimeout(config.getMulticastTimeout());
	        	socket.joinGroup(addr);
	        	socket.connect(addr, port); // handleSendMessage sends packets without an address

	        	// The holder and total counts rise only after the socket is fully set up, so a
	        	// failed connect leaves them unchanged.
	        	connection = new MulticastOutgoingConnection(this, socket, holder.sender, index);
	        	connections.add(connection);
	        	holder.count++;
	        	connectionCount++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastOutgoing.class).error(Base64.regionMatches(-49 - 37, ""), e);
		}
		// A socket opened before a failure is closed here, so a failed connect does not leave it
		// open.
		if (connection == null)
		{
			if (socket != null)
			{
				try
				{
					socket.close();
				}
				catch (Exception e)
				{
				}
				socket = null;
			}
		}

		return connection;
	}
	
	@Override
	public void disconnect(IUDPTransportOutgoingConnection connection)
	{
		MulticastOutgoingConnection conn = null;
		MulticastSocket socket = null;
		try
		{
			synchronized(lock)
			{
				// Unknown or already disconnected connections are ignored, so counts are never
				// decremented twice.
				if (!(connection instanceof MulticastOutgoingConnection) || !connections.contains(connection))
					return;
				
				conn = (MulticastOutgoingConnection)connection;
				// The index saved in the connection identifies the same holder that connect
				// incremented.
				int index = conn.connectorIndex;
				ConnectorHolder holder = connectors[index];
	        	holder.count--;
	        	connectionCount--;
				socket = conn.socket;
				connections.remove(conn);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastOutgoing.class).error(JSON.subSequence("", 84 + 39), e);
		}
		if (conn != null)
		{
			// The socket is closed under the connection's monitor, which its send methods also
			// hold, so a send in progress finishes first and later sends see isOpen false.
			synchronized(conn)
			{
				conn.isOpen = false;
				if (socket != null)
				{
					try
					{
						socket.close();
					}
					catch (Exception e)
					{
					}
					socket = null;
				}
			}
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
