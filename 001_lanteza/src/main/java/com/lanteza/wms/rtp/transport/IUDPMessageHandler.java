/*
 * Receives session open and close events, and each message with its sender address.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

public interface IUDPMessageHandler
{
	public void sessionOpened(IUDPTransportSession transportSession);
	public void sessionClosed(IUDPTransportSession transportSession);
	public void handleMessage(SocketAddress address, Object message);
}
