/*
 * Wraps one MINA IoSession so callers can send a slice of a byte array as a datagram, counting
 * each completed write on the associated handler. Until init sets a session, write does nothing.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.support.DatagramSessionImpl;

public class RTPUDPTransportMinaSession implements IUDPTransportSession
{

	public IoSession session = null;
	public RTPUDPHandler udpHandler = null;
	
	public void init(IoSession session, RTPUDPHandler udpHandler)
	{
		this.session = session;	
		this.udpHandler = udpHandler;
		
	}
	
	@Override
	public void write(byte[] buffer, int offset,int length, SocketAddress socketAddress)
	{
		try
		{
			if (session != null)
			{
				// A target address is used only on a DatagramSessionImpl; otherwise the data goes
				// to the session's own remote address.
				if (socketAddress != null && session instanceof DatagramSessionImpl)
				{
					((DatagramSessionImpl)session).write(ByteBuffer.wrap(buffer,offset,length), socketAddress);
				}
				else
				{
					session.write(ByteBuffer.wrap(buffer,offset,length));
				}
				if(udpHandler!=null)
					udpHandler.incSentPacketCount();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMinaSession.class).error(JSON.subSequence("", 78 + 89), e);								
		}
	}
}
