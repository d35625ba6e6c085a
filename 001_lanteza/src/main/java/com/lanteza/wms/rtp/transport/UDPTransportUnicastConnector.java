/*
 * Pairs a MINA datagram connector with an expiring session recycler. Only newInstance sets the
 * connector; an instance built with the plain constructor has a null connector.
 */
package com.lanteza.wms.rtp.transport;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramConnector;

import com.lanteza.wms.vhost.IVHost;

// one MINA datagram connector (its I/O runs on the vhost's transport threads) with the recycler that keeps its per-peer sessions
public class UDPTransportUnicastConnector
{
	private DatagramConnector connector = null;
	/**
	 * Each instance gets its own recycler, created with the object and never replaced by this
	 * class.
	 */
	private IoSessionRecycler recycler = new ExpiringSessionRecycler();

	public static UDPTransportUnicastConnector newInstance(IVHost vhost)
	{
		UDPTransportUnicastConnector ret = new UDPTransportUnicastConnector();
		// With no vhost, or a vhost without a transport pool, the connector is built with its
		// no-argument constructor and MINA picks the executor.
		if (vhost != null && vhost.getTransportThreadPool() != null)
			ret.connector = new DatagramConnector(vhost.getTransportThreadPool().getExecutor());
		else
			ret.connector = new DatagramConnector();
		return ret;
	}

	public DatagramConnector getConnector()
	{
		return connector;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}
}
