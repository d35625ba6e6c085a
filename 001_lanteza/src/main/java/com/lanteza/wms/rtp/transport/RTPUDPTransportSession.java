/*
 * Writes pass the slice and address unchanged to the listener; before init, or after init with
 * null, they are dropped without error.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

// the session of a plain-socket UDP listener: writes are queued to the listener, which sends them from its thread
public class RTPUDPTransportSession implements IUDPTransportSession
{
	private RTPUDPListener listener = null;

	public void init(RTPUDPListener listener)
	{
		this.listener = listener;
	}

	public void write(byte[] buffer, int offset, int length, SocketAddress socketAddress)
	{
		if (listener != null)
			listener.write(buffer, offset, length, socketAddress);
	}
}
