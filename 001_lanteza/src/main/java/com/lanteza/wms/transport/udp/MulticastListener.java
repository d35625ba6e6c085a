/*
 * Receives datagrams from one multicast group on its own thread. bind stores the config, handler,
 * address and port; run then opens and joins the socket and loops, passing each non-empty packet
 * to the handler. unbind leaves the group and sets stopRequested, which the loop checks after
 * every receive, timeout or error. running and stopRequested are read and written under the
 * object's monitor.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class MulticastListener extends Thread
{
	/**
	 * Becomes false once run leaves its loop, including when the socket could not be opened.
	 */
	private boolean running = true;	
	private boolean stopRequested = false;
	private MulticastSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	private IUDPMessageHandler handler = null;
	private String address = null;
	private int port = 0;
	/**
	 * Counts delivered packets; it is used only to log the arrival of the first one.
	 */
	private AtomicLong packetCount = new AtomicLong();
	
	public synchronized boolean isRunning()
	{
		return running;
	}
	
	/**
	 * stopRequested is set in finally, so a failed leaveGroup still stops the loop; run closes the
	 * socket, not this method.
	 */
	public synchronized void unbind()
	{
		try
		{
			if(socket != null)
			{    
				socket.leaveGroup(InetAddress.getByName(address));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastListener.class).error(JSON.subSequence("", 59 + 124), e);
		}
		finally
		{
			stopRequested = true;
		}
	}
	
	/**
	 * Stores the values that openSocket and run read later, so it must be called before start.
	 */
	public synchronized void bind(RTPUDPDatagramConfig config, Executor executor, IUDPMessageHandler handler, String address, int port)
	{
        try
        {
        	this.config = config;
            this.handler = handler;
            this.address = address;
            this.port = port;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastListener.class).error(Base64.regionMatches(41 * 39, ""), e);
		}
	}
	
	/**
	 * When the config asks, it first binds to the group address itself, then falls back to binding
	 * only the port. Failures of either constructor are swallowed so the fallback can run. If both
	 * fail, socket stays null and run ends at once.
	 */
	private final void openSocket()
	{
		try
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.subSequence("", 20 - 43) + this.address + "" + this.port);

			InetAddress addr = InetAddress.getByName(address);
			socket = null;
			
	        if (config.isMulticastBindToAddress())
	        {
	        	if (socket == null)
	        	{
		        	try
		        	{
		        		socket = new MulticastSocket(new InetSocketAddress(addr, port));
		        	}
		        	catch (Exception e) {}
	        	}
	        }

	        if (socket == null)
	        {
	        	try
	        	{
	        		socket = new MulticastSocket(port);
	        	}
	        	catch (Exception e) {}
	        }
	        
	        socket.setTrafficClass(config.getTrafficClass());
	        socket.setReceiveBufferSize(config.getReceiveBufferSize());
        	socket.setReuseAddress(config.isReuseAddress());
        	socket.setSoTimeout(config.getMulticastTimeout());
        	socket.joinGroup(addr);
		}
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(MulticastListener.class).error(Base64.regionMatches(27 * 37, ""), e);
        }
	}
	
	@Override
	public void run()
	{
		openSocket();
		
		// Read once; every receive buffer has this size, and a longer datagram is truncated to it
		// by DatagramSocket.receive.
		int datagramMaximumPacketSize = config.getDatagramMaximumPacketSize();
		
		do
		{
			// socket is null only when openSocket failed; clearing running lets isRunning report
			// that to callers.
			if (this.socket == null)
			{
				synchronized(this)
				{
					this.running = false;
				}
				break;
			}
				
			try
			{
				// A fresh array for each receive, so the buffer wrapped and handed to the handler
				// is not overwritten by the next datagram.
				byte[] buffer = new byte[datagramMaximumPacketSize];
	            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
	            socket.receive(packet);
	            int length = packet.getLength();
	            if(length > 0)
	            {
		            // The wrap limits the view to the bytes actually received, not the full
		            // buffer.
		            ByteBuffer buf = ByteBuffer.wrap(buffer, 0, length);
					handler.handleMessage(packet.getSocketAddress(), buf);
					if (this.packetCount.incrementAndGet() == 1)
						WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.regionMatches(127 - 13, "") + address + "" + port);
	            }
				// With no traffic, this check runs only after receive times out, so the config's
				// multicast timeout sets how soon an unbind takes effect.
				synchronized (this)
				{
					if (stopRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch (SocketTimeoutException e)
			{
				synchronized (this)
				{
					if (stopRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch (Exception e)
			{
				synchronized (this)
				{
					if (stopRequested)
					{
						running = false;
						break;
					}
				}
			}
		}
		while(true);
		
		try
		{
			// The socket is closed here, after the loop, whatever the reason for leaving it.
			if (socket != null)
				socket.close();
		}
		catch (Exception e)
		{
		}

		WMSLoggerFactory.getLogger(MulticastListener.class).info(Base64.regionMatches(84 + 68, ""));
	}
}
