/*
 * The sending side of the UDP transport: connect returns a connection to a remote address and
 * port, and disconnect closes it.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;

public interface IUDPTransportOutgoing
{
	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig config, String address, int port);
	public void disconnect(IUDPTransportOutgoingConnection connection);
	public long getConnectionCount();
}
