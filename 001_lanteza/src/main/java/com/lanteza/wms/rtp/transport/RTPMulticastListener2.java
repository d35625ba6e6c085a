/*
 * Shares one multicast socket on a single port among several groups, each with its own handler,
 * keyed by dotted host address. The constructor opens the socket; bind and unbind join and leave
 * groups and return the number still registered. run receives into one reused array, copies each
 * datagram into its own buffer and dispatches it to the group whose address was bound most
 * recently. quit only sets a flag, which the loop checks after each receive or timeout.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastListener2 extends Thread
{
	private boolean running=true;
	private boolean quitRequested=false;
	private MulticastSocket socket=null;
    private RTPUDPDatagramConfig datagramConfig=null;
	private Executor executor=null;
    private int port=0;
	/**
	 * Changed by bind and unbind on other threads and read by run, always under this object's
	 * lock.
	 */
	private Map<String,RTPMulticastGroup> groups = new HashMap<String,RTPMulticastGroup>();
	/**
	 * Set by every bind; run uses it to choose the group for every packet, whatever address the
	 * packet came from.
	 */
	private InetAddress lastAddress=null;
	
	/**
	 * The socket is opened at once; if that fails it stays null and run ends on its first pass.
	 */
	public RTPMulticastListener2(RTPUDPDatagramConfig datagramConfig,int port,Executor executor)
	{
		this.datagramConfig = datagramConfig;
		this.executor = executor;
    	this.port=port;
    	openSocket();
	}
	
	/**
	 * If the socket cannot be created, it stays null; a failing option setter leaves an open
	 * socket in place.
	 */
	private final void openSocket()
	{
		try
		{
		    socket = new MulticastSocket(port);
			socket.setTrafficClass(datagramConfig.getTrafficClass());
			socket.setReceiveBufferSize(datagramConfig.getReceiveBufferSize());
			socket.setReuseAddress(datagramConfig.isReuseAddress());	
			socket.setSoTimeout(datagramConfig.getMulticastTimeout());
		}
		catch (Exception e)
		{
		    WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.regionMatches(182,""), e);
		}
	}
	
	/**
	 * Does not close the socket or leave groups; the loop stops after its next receive or timeout.
	 */
	public void quit()
	{
		synchronized (this)
		{
			quitRequested=true;
		}
	}
	
	public synchronized boolean isRunning()
	{
		return running;
	}
	
  	/**
  	 * Leaves every group but keeps them in the map; an exception stops the loop, so later groups
  	 * stay joined.
  	 */
  	public synchronized void unbindAll()
	{
		try
		{		
			Set<String> keys = groups.keySet();
			Iterator<String> keyIt = keys.iterator();
			while(keyIt.hasNext())
			{
				String key = keyIt.next();
				RTPMulticastGroup group = (RTPMulticastGroup)groups.get(key);
				if (group == null)
					continue;
		        
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.regionMatches(-33 - 63,"")+key+""+port);
				
		        InetAddress group_address = InetAddress.getByName(key);

				if (socket != null)
					socket.leaveGroup(group_address);
			}
		}
		catch (Exception e)
		{
		    WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.regionMatches(911 / 206,""), e);
		}
	}
	
  	/**
  	 * Returns the number of groups left, e.g. 1 after removing one of two, or -1 if anything
  	 * throws, even after the group was removed from the map.
  	 */
  	public synchronized int unbind(String address)
	{
  		int groupSize=-1;
		try
		{
	        InetAddress group_address = InetAddress.getByName(address);
	        
			String hostAddress = InetAddress.getByName(address).getHostAddress();
			
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.subSequence("", 24 - 59)+hostAddress+""+port);

			
			RTPMulticastGroup group = groups.remove(hostAddress);
			if (group != null)
			{
				if (socket != null)
					socket.leaveGroup(group_address);
			}
			
			groupSize = groups.size();
		}
		catch (Exception e)
		{
		    WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(JSON.subSequence("", 13 * 19), e);
		}
		
		return groupSize;
	}

	/**
	 * Replaces any group already stored under the same host address, then joins it; returns the
	 * new group count, or -1 on failure.
	 */
	public synchronized int bind(String address,IUDPMessageHandler messageHandler)
	{
		int groupSize=-1;
		try
		{
	        InetAddress group_address = InetAddress.getByName(address);
	        lastAddress = group_address;
	        
			String hostAddress = group_address.getHostAddress();
			
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.regionMatches(1162 / 208,"")+hostAddress+""+port);
			
			RTPMulticastGroup group = new RTPMulticastGroup(address, port, messageHandler);
			groups.put(hostAddress,group);

			if (socket != null)
				socket.joinGroup(group_address);
			
		    groupSize = groups.size();
		}
		catch (Exception e)
		{
		    WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(JSON.subSequence("", -57 - -20), e);
		}
		
		return groupSize;
	}

	public void run()
	{
	    // One array sized from the receive buffer setting is reused for all receives; each
	    // datagram is copied out before the next receive overwrites it.
	    int receivePacketSize=datagramConfig.getReceiveBufferSize();
		byte[] buffer = new byte[receivePacketSize];
		DatagramPacket packet=new DatagramPacket(buffer,buffer.length);
		
		System.out.println(Base64.regionMatches(609 / 183,""));
		while(true)
		{
			if (socket == null)
			{
				synchronized (this)
				{
					running=false;
				}
				break;
			}
			
			try
			{
				socket.receive(packet);
				
				System.out.println(JSON.subSequence("", -42 - 27));
			    
				int ps=packet.getLength();
				
				if (ps > 0)
				{
					// A heap buffer holding exactly ps bytes; flip sets the limit to ps and the
					// position to 0 for the reader.
					ByteBuffer sbuffer = ByteBuffer.allocate(ps, false);
					sbuffer.put(buffer,0,ps);
					sbuffer.flip();
					
					String groupAddress = lastAddress.getHostAddress();

					System.out.println(JSON.subSequence("", 787 / 218)+packet.getAddress().getCanonicalHostName());
	                System.out.println(JSON.subSequence("", 13 * 33)+packet.getAddress().getHostAddress());
	                System.out.println(JSON.subSequence("", 1135 / 178)+packet.getAddress().getHostName());
	                packet.getAddress();
	                System.out.println(Base64.regionMatches(13 - 6,"")+InetAddress.getLocalHost());
	                System.out.println(JSON.subSequence("", 583 / 135)+packet.getSocketAddress());
					System.out.println(JSON.subSequence("", -25 + 114)+sbuffer.limit());

					RTPMulticastGroup group=null;
					synchronized (this)
					{
						// The lookup is locked because bind and unbind may change the map at the
						// same time.
						group = (RTPMulticastGroup)groups.get(groupAddress);
					}
					if (group != null)
					{
						group.handleMessage(executor,packet.getSocketAddress(),sbuffer);
						// Logs only the first packet per group.
						if (group.incPacketCount() == 1)
		              	    WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.regionMatches(225,"")+groupAddress+""+port);
					}
				}
				
				synchronized (this)
				{
					if (quitRequested)
					{
						running=false;
						break;
					}
				}
			}
			catch (SocketTimeoutException e)
			{
				synchronized (this)
				{
					if (quitRequested)
					{
						running=false;
						break;
					}
				}
			}
			catch (Exception e)
			{
				synchronized (this)
				{
					if (quitRequested)
					{
						running=false;
						break;
					}
				}
			}
		}
		
		// Closing the socket ends all group memberships.
		try
		{
			if (socket != null)
				socket.close();
		}
		catch (Exception e)
		{}
		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(JSON.subSequence("", 5 * 63));
		
		System.out.println(JSON.subSequence("", 1397 / 247));
	}
}
