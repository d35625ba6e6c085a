/*
 * Shared state kept in public fields: a new connection counts as open and not multicast, and has
 * no parent until one is assigned.
 */
package com.lanteza.wms.transport.udp;

// what the outgoing connections share: the transport that made them and whether they are still open
public abstract class UDPTransportOutgoingConnectionBase implements IUDPTransportOutgoingConnection
{
	public IUDPTransportOutgoing parent = null;
	public boolean isOpen = true;
	public boolean isMulticast = false;
}
