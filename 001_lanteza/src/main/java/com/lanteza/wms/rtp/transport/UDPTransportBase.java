/*
 * Base for UDP transports. It keeps the RTP context and the multicast and log settings, and routes
 * the executor, the socket lock and port bookkeeping through the context, with fallbacks when no
 * context is set. copyContext lets one transport take over another's settings, sharing the same
 * context object.
 */
package com.lanteza.wms.rtp.transport;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executor;

import com.lanteza.wms.rtp.model.RTPContext;

// what the UDP transports share: the RTP context (which gives the vhost's thread pool and the server's port bookkeeping),
// the time to live and interface for multicast, and the context string for the log
public abstract class UDPTransportBase
{
	protected RTPContext rtpContext = null;
	protected String loggingContextStr = "";
	/**
	 * Default time to live of 63.
	 */
	protected int timeToLive = 63;
	protected InetAddress multicastInterfaceAddress = null;

	/**
	 * Runs each task at once on the calling thread.
	 */
	private static final Executor DIRECTEXECUTOR = new Executor()
	{
		public void execute(Runnable command)
		{
			command.run();
		}
	};

	public void copyContext(UDPTransportBase transport)
	{
		this.rtpContext = transport.rtpContext;
		this.loggingContextStr = transport.loggingContextStr;
		this.timeToLive = transport.timeToLive;
		this.multicastInterfaceAddress = transport.multicastInterfaceAddress;
	}

	// the vhost's handler threads run the received packets; without a vhost they run on the receiving thread
	public Executor getExecutor()
	{
		// Every link is checked, since the context, the vhost and the pool may each be missing.
		if (rtpContext != null && rtpContext.getVHost() != null && rtpContext.getVHost().getHandlerThreadPool() != null)
			return rtpContext.getVHost().getHandlerThreadPool().getExecutor();
		return DIRECTEXECUTOR;
	}

	public Object getSocketLock()
	{
		// With a context, the lock comes from it, so transports on one context lock what it
		// returns; without one, each transport locks itself.
		return rtpContext == null ? this : rtpContext.getLock();
	}

	public boolean acquireSocketAddress(InetSocketAddress socketAddress)
	{
		// Without a context every address is accepted, since there is no shared record of ports in
		// use.
		return rtpContext == null ? true : rtpContext.acquireSocketAddress(socketAddress);
	}

	public boolean releaseSocketAddress(InetSocketAddress socketAddress)
	{
		// Without a context, release always reports success.
		return rtpContext == null ? true : rtpContext.releaseSocketAddress(socketAddress);
	}

	// transports that do not count packets report none
	public long getReceivedPacketCount(InetSocketAddress socketAddress)
	{
		return 0;
	}

	public long getSentPacketCount(InetSocketAddress socketAddress)
	{
		return 0;
	}

	public void setRTPContext(RTPContext rtpContext)
	{
		this.rtpContext = rtpContext;
	}

	public String getLoggingContextStr()
	{
		return loggingContextStr;
	}

	public void setLoggingContextStr(String loggingContextStr)
	{
		this.loggingContextStr = loggingContextStr;
	}

	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}

	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress)
	{
		this.multicastInterfaceAddress = multicastInterfaceAddress;
	}
}
