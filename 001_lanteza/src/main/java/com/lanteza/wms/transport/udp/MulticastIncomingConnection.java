/*
 * Holds the MulticastIncoming that created the connection and its MulticastListener; isOpen starts
 * out true.
 */
package com.lanteza.wms.transport.udp;

// a multicast group being received, with the listener thread that receives it
public class MulticastIncomingConnection implements IUDPTransportIncomingConnection
{
	public MulticastIncoming parent = null;
	public MulticastListener listener = null;
	public boolean isOpen = true;

	public MulticastIncomingConnection(MulticastIncoming parent, MulticastListener listener)
	{
		this.parent = parent;
		this.listener = listener;
	}
}
