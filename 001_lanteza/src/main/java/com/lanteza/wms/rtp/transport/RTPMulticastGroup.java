/*
 * Counts a group's packets and passes each datagram to its handler through a UDPRunner, so one
 * handler sees its datagrams in order.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

// one multicast group joined on a shared socket, with the handler its datagrams go to
public class RTPMulticastGroup
{
	private IUDPMessageHandler messageHandler = null;
	/**
	 * Atomic, so receiving threads can count without a lock.
	 */
	private AtomicLong packetCount = new AtomicLong();
	private UDPRunner runner = new UDPRunner();

	public RTPMulticastGroup(String address, int port, IUDPMessageHandler messageHandler)
	{
		this.messageHandler = messageHandler;
	}

	public void handleMessage(Executor executor, SocketAddress socketAddress, ByteBuffer buffer)
	{
		// The executor is set on every call, so the runner always uses the one passed last.
		runner.setExecutor(executor);
		runner.handleMessage(socketAddress, messageHandler, buffer);
	}

	public long incPacketCount()
	{
		return packetCount.incrementAndGet();
	}
}
