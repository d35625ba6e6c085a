/*
 * Pairs a MINA datagram acceptor with an expiring session recycler. Only newInstance sets the
 * acceptor; an instance built with the plain constructor has a null acceptor.
 */
package com.lanteza.wms.rtp.transport;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;

import com.lanteza.wms.vhost.IVHost;

// one MINA datagram acceptor (its I/O runs on the vhost's transport threads) with the recycler that keeps its per-peer sessions
public class UDPTransportUnicastAcceptor
{
	private DatagramAcceptor acceptor = null;
	/**
	 * Each instance gets its own recycler, created with the object and never replaced by this
	 * class.
	 */
	private IoSessionRecycler recycler = new ExpiringSessionRecycler();

	public static UDPTransportUnicastAcceptor newInstance(IVHost vhost)
	{
		UDPTransportUnicastAcceptor ret = new UDPTransportUnicastAcceptor();
		// With no vhost, or a vhost without a transport pool, the acceptor is built with its
		// no-argument constructor and MINA picks the executor.
		if (vhost != null && vhost.getTransportThreadPool() != null)
			ret.acceptor = new DatagramAcceptor(vhost.getTransportThreadPool().getExecutor());
		else
			ret.acceptor = new DatagramAcceptor();
		return ret;
	}

	public DatagramAcceptor getAcceptor()
	{
		return acceptor;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}
}
