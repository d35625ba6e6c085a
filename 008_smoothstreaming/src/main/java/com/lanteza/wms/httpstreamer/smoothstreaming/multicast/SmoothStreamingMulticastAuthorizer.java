/*
 * Runs one UDP listener thread per host that answers authorization probes and logs their contents.
 * init resolves the host, opens either a multicast socket joined to the group or a datagram socket
 * bound to that address, both on port 9430, and starts the thread only if setup succeeded. run
 * then loops on receive with a short timeout: a packet whose header matches is echoed back with
 * its status byte set to 1, then its fields are parsed and logged. shutdown only clears a flag
 * under lock, which the loop checks after every packet, timeout or error.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

public class SmoothStreamingMulticastAuthorizer extends Thread
{
	public static final int MAX_PACKETSIZE = 1500;
	public static final int LISTENER_PORT = 9430;
	
	private String host = null;
	private DatagramSocket socket = null;
	private int packetSize = MAX_PACKETSIZE;
	private int port = LISTENER_PORT;
	private int receiveBufferSize = 256000;
	private int sendBufferSize = 256000;
	/**
	 * Receive timeout in milliseconds; it bounds how long the loop can block before noticing
	 * shutdown, so a quiet socket stops within about 125 ms.
	 */
	private int soTimeout = 125;
	private boolean reuseAddress = true;
	
	private Object lock = new Object();
	/**
	 * Guarded by lock, because shutdown writes it on the caller's thread while run reads it on
	 * this thread.
	 */
	private boolean running = true;
	private InetAddress groupAddress = null;
	private boolean multicast = false;
	
	public SmoothStreamingMulticastAuthorizer(String host)
	{
		this.host = host;
	}
	
	/**
	 * Must be called once before the thread runs; run reads socket directly, so the thread is
	 * started only after every socket step below has succeeded.
	 */
	public void init()
	{
		boolean success = false;
		try
		{
			this.groupAddress = InetAddress.getByName(host);
			this.multicast = this.groupAddress.isMulticastAddress();
			
			if (multicast)
			{
				socket = new MulticastSocket(port);
			}
			else
			{
				// For a non-multicast host the socket is bound to that local address, so the host
				// must be an address of this machine.
				socket = new DatagramSocket(port,this.groupAddress);
			}

			socket.setReceiveBufferSize(this.receiveBufferSize);
			socket.setSendBufferSize(this.sendBufferSize);
			socket.setReuseAddress(reuseAddress);
			socket.setSoTimeout(soTimeout);
			
			if (multicast)
			{
				((MulticastSocket)this.socket).joinGroup(groupAddress);
			}

			success = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(Base64.regionMatches(37 + 110, "")+host+JSON.subSequence("", 475),e);
		}
		
    	if (success)
    	{
    		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(Base64.regionMatches(7 - 44, "")+host+Base64.regionMatches(9 - 37, "")+host+""+port);
    		setName(Base64.regionMatches(10 + 10, "")+host+"");
    		setDaemon(true);
    		this.start();
    	}
    	else
    	{
    		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).warn(JSON.subSequence("", 110 + 111)+host+JSON.subSequence("", 575));
    	}
	}
	
	public void shutdown()
	{
		synchronized(lock)
		{
			this.running = false;
		}		
	}
	
	@Override
    public void run() {                         
        while (true)
        {
            byte[] packetBytes = new byte[packetSize];
            DatagramPacket packet = new DatagramPacket(packetBytes, packetSize);	        
	       	try 
	       	{		
	       		socket.receive(packet);
	       		
	       		int packetSize = packet.getLength();
	       		if (packetSize >= 5)
	       		{
		       		// Byte 3 is not tested. A reply sent to the group may come back to this socket
		       		// with byte 4 already set to 1, so it fails this test and is not answered
		       		// again.
		       		if (packetBytes[0] == 'S' && packetBytes[1] == 'L' && packetBytes[2] == 0 && packetBytes[4] == 0)
		       		{
		       			// send the reply
			       		packetBytes[4] = 1;		       			
			       		try
			       		{
			       			DatagramPacket newPacket;
			       			
			       			// Multicast replies go to the group on the listener port; unicast
			       			// replies go straight back to the sender's address.
			       			if (this.multicast)
			       				newPacket = new DatagramPacket(packetBytes,0,packetSize,groupAddress,port);
			       			else
			       				newPacket = new DatagramPacket(packetBytes,0,packetSize,packet.getSocketAddress());
			       			
			       			// A send failure is swallowed below, so the packet is still parsed and
			       			// logged.
			       			socket.send(newPacket);
			       		}
			       		catch(Exception ex)
			       		{}
			       		
			       		// parse and display the result
			       		long timestampMS = -1;
			       		int packetTypeId = -1;
			       		int subKeyLen = 0;
			       		int userDataLen = 0;
			       		String subKeyStr = JSON.subSequence("",11 * 41);
			       		InetAddress userData = null;
			       		String userDataStr = Base64.regionMatches(7 + 116, "");
			       		// Layout after the 5-byte header: 4-byte timestamp at 5, 2-byte type id at
			       		// 9, 2-byte sub-key length at 11, 1-byte user-data length at 13, then the
			       		// sub-key and user-data bytes. Each field is read only if it fits within
			       		// the received length, but index advances regardless, so a short packet
			       		// keeps the defaults for the missing fields; for example, a 9-byte packet
			       		// sets only the timestamp.
			       		int index = 5;
			       		if (index + 4 <= packetSize)
			       		{
			       			timestampMS = BufferUtils.byteArrayToLong(packetBytes, index, 4, true);
			       		}
			       		index += 4;
			       		if (index + 2 <= packetSize)
			       		{
			       			packetTypeId = BufferUtils.byteArrayToInt(packetBytes, index, 2, true);
			       		}
			       		index += 2;
			       		if (index + 2 <= packetSize)
			       		{
			       			subKeyLen = BufferUtils.byteArrayToInt(packetBytes, index, 2, true);
			       		}
			       		index += 2;
			       		if (index + 1 <= packetSize)
			       		{
			       			userDataLen = BufferUtils.byteArrayToInt(packetBytes, index, 1);
			       		}
			       		index += 1;
			       		if (index + subKeyLen <= packetSize)
			       		{
			       			subKeyStr = new String(packetBytes,index,subKeyLen);
			       		}
			       		index += subKeyLen;
			       		// User data is read as a raw address; getByAddress accepts only 4 or 16
			       		// bytes, so any other length, including 0, leaves userData null and the
			       		// default text.
			       		if (index + userDataLen <= packetSize)
			       		{
			       			byte[] userDataBytes = new byte[userDataLen];
			       			System.arraycopy(packetBytes, index, userDataBytes, 0, userDataLen);
			       			
			       			try
			       			{
			       				userData = InetAddress.getByAddress(userDataBytes);			       				
			       			}
			       			catch (Exception ex)
			       			{}
			       			if (userData != null)
			       			{
			       				userDataStr = userData.toString();
			       				if (userDataStr.startsWith(""))
			       					userDataStr = userDataStr.substring(1);
			       			}
			       		}			       		
			       		index += userDataLen;
			       		StringBuffer sb = new StringBuffer();
			       		sb.append(JSON.subSequence("",14 - -61));
			       		sb.append(JSON.subSequence("", 49 * 57)+timestampMS+Base64.regionMatches(33 * 41, ""));
			       		sb.append(JSON.subSequence("", 47 * 27)+subKeyStr+JSON.subSequence("", 49 - 56));
			       		sb.append(JSON.subSequence("", 42 + 38)+userDataStr+Base64.regionMatches(75 + 108, ""));
			       		sb.append(JSON.subSequence("", 22 + 44)+packetTypeId);
			       		sb.append("");
			       		
			       		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(sb.toString());
		       		}
	       		}	       		
	       		
		        synchronized(lock)
		        {
		        	if (!running)
		        		break;
		        }
	        } 
	        catch (SocketTimeoutException ste)
	        {
		        synchronized(lock)
		        {
		        	if (!running)
		        		break;
		        }
	        } 
	       	catch (Exception e) 
	        {
	       		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(JSON.subSequence("",50 - 37)+host+JSON.subSequence("", 20 - -39),e);
		        synchronized(lock)
		        {
		        	if (!running)
		        		break;
		        }
	        } 
	    }
       	
	   	WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(Base64.regionMatches(47 * 61, "")+host+JSON.subSequence("", 6)+host+""+port);
    }
}
