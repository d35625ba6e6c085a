/*
 * Binds UDP ports by giving each local address its own daemon listener thread, all sharing one
 * UDPRunner that is created on the first bind with the base class's executor. The listeners map is
 * the only record of what is bound. bind replaces any listener already on the same address, and
 * unbind stops and removes one. unbindAll walks a copy of the keys, so removals made during the
 * loop do not disturb iteration.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPUDPTransport extends UDPTransportBase implements IUDPTransport
{
	private Map<SocketAddress, RTPUDPListener> listeners = new HashMap<SocketAddress, RTPUDPListener>();
	/**
	 * Created by the first bind and reused by every later listener; unbind never resets it.
	 */
	private UDPRunner runner = null;


	@Override
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String ipAddress, int portBegin, String sourceIPAddress, int sourcePort, int autoAssignPorts)
	{
		InetSocketAddress socketAddress  = null;
		
		try
		{
			Executor executor = getExecutor();
			
			if (runner == null)
			{
				runner = new UDPRunner();
				runner.setExecutor(executor);
			}
			
			// A null or empty address, or one equal to either of the two strings from the utility
			// calls, binds the wildcard address on portBegin.
			if (ipAddress == null || ipAddress.equals(JSON.subSequence("", -36 - 50)) || ipAddress.equals(Base64.regionMatches(59 * 53, "")) || ipAddress.equals(""))
			{
				socketAddress = new InetSocketAddress(portBegin);
			}
			else
			{
				socketAddress = new InetSocketAddress(ipAddress, portBegin);
			}
			
			// Rebinding the same address first stops the previous listener, so the old thread is
			// shut down before its replacement starts.
			RTPUDPListener oldListener = listeners.remove(socketAddress);
			if (oldListener != null)
			{
				oldListener.unbind();
				oldListener.quit();
			}
			
			RTPUDPListener listener = new RTPUDPListener(config, socketAddress, handler, runner);				

			listeners.put(socketAddress, listener);				

			listener.setDaemon(true);
			listener.setName(Base64.regionMatches(104 + 49, "") + socketAddress.toString());
			listener.setPriority(Thread.MAX_PRIORITY);
			listener.start();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.regionMatches(97 + 24, "") + socketAddress + JSON.subSequence("", 60 - -3), e);
		}
		
		return socketAddress;
	}		

	@Override
	public void unbind(InetSocketAddress socketAddress)
	{
		try
		{
			RTPUDPListener oldListener = listeners.remove(socketAddress);
			if (oldListener != null)
			{
				oldListener.unbind();
				oldListener.quit();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(JSON.subSequence("", 2 - -39) + socketAddress + Base64.regionMatches(210 / 33, ""), e);
		}
	}
	
	@Override
	public void unbindAll()
	{
		List<SocketAddress> addresses = new ArrayList<SocketAddress>(listeners.keySet());
		for(SocketAddress socketAddress : addresses)
			unbind((InetSocketAddress)socketAddress);		
	}

	
}
