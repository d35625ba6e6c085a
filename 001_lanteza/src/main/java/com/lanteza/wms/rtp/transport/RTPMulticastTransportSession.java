/*
 * Writes pass unchanged to the listener; a write before init, or after init with null, is dropped
 * without error.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

// the session of a multicast listener: writes go out through the listener's multicast socket
public class RTPMulticastTransportSession implements IUDPTransportSession
{
	private RTPMulticastListener listener = null;

	public void init(RTPMulticastListener listener)
	{
		this.listener = listener;
	}

	public void write(byte[] buffer, int offset, int length, SocketAddress socketAddress)
	{
		if (listener != null)
			listener.write(buffer, offset, length, socketAddress);
	}
}
