/*
 * Handle for one unicast binding: it records the creating UnicastIncoming, the MINA
 * DatagramAcceptor used, that acceptor's index (-1 until set), and the RTPUDPHandler serving the
 * binding. getAddress reports the local address as the handler adapter sees it.
 */
package com.lanteza.wms.transport.udp;

import java.net.SocketAddress;

import org.apache.mina.transport.socket.nio.DatagramAcceptor;

import com.lanteza.wms.rtp.transport.RTPUDPHandler;

// a unicast address bound on one of the incoming datagram acceptors
public class UnicastIncomingConnection implements IUDPTransportIncomingConnection
{
	public UnicastIncoming parent = null;
	public DatagramAcceptor acceptor = null;
	public int connectorIndex = -1;
	public RTPUDPHandler handlerAdapter = null;

	public UnicastIncomingConnection(UnicastIncoming parent, DatagramAcceptor acceptor, int connectorIndex, RTPUDPHandler handlerAdapter)
	{
		this.parent = parent;
		this.acceptor = acceptor;
		this.connectorIndex = connectorIndex;
		this.handlerAdapter = handlerAdapter;
	}

	public SocketAddress getAddress()
	{
		return handlerAdapter.getLocalAddress();
	}
}
