/*
 * bind opens a socket for the handler from an address, a starting port, a source address and port,
 * and an auto-assign setting. It returns the bound address, which is the key for unbind and the
 * packet counts. The setters carry the shared context and multicast settings.
 */
package com.lanteza.wms.rtp.transport;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.lanteza.wms.rtp.model.RTPContext;

public interface IUDPTransport
{
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String ipAddress, int portBegin, String sourceIPAddress, int sourcePort, int autoAssignPorts);
	public void unbind(InetSocketAddress socketAddress);
	public void unbindAll();
	public long getReceivedPacketCount(InetSocketAddress socketAddress);
	public long getSentPacketCount(InetSocketAddress socketAddress);
	public void copyContext(UDPTransportBase transport);
	public void setRTPContext(RTPContext rtpContext);
	public void setLoggingContextStr(String loggingContextStr);
	public void setTimeToLive(int timeToLive);
	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress);
}
