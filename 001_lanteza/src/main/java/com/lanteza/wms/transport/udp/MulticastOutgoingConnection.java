/*
 * One send-side multicast destination with two send steps. sendMessage hands the bytes to the
 * shared UDPSender with this connection as target, while handleSendMessage is the IUDPSender
 * method that writes a datagram on the socket. Both synchronize on the connection and do nothing
 * once isOpen is false, which disconnect clears under the same monitor.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.MulticastSocket;

public class MulticastOutgoingConnection extends UDPTransportOutgoingConnectionBase implements IUDPSender
{
	public int connectorIndex = -1;
	public MulticastSocket socket = null;
	public UDPSender sender = null;
	
	
	public MulticastOutgoingConnection(IUDPTransportOutgoing parent, MulticastSocket socket, UDPSender sender, int connectorIndex)
	{
		this.parent = parent;
		this.socket = socket;
		this.sender = sender;
		this.connectorIndex = connectorIndex;
		isMulticast = true;
	}

	@Override
	public synchronized void handleSendMessage(byte[] buffer, int offset, int length)
	{
		try
		{
			if (isOpen)
			{
				// The packet carries no address; it relies on the socket having been connected to
				// the group in MulticastOutgoing.connect.
				DatagramPacket packet = new DatagramPacket(buffer, offset, length);
				socket.send(packet);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastOutgoingConnection.class).error(Base64.regionMatches(58 - -28, ""), e);
		}
	}
	
	@Override
	public synchronized void sendMessage(byte[] buffer, int offset, int length)
	{
		try
		{
			if (isOpen)
			{
				// Send errors are logged, not thrown, so callers cannot tell a dropped message
				// from a sent one.
				sender.handleMessage(this, buffer, offset, length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastOutgoingConnection.class).error(JSON.subSequence("", 43 + 44), e);
		}
	}
}
