/*
 * Listens on a multicast group on its own thread for SAP announcements. It decodes each datagram's
 * header, optional authentication bytes, payload type and text payload into an RTPSAPEvent. That
 * event goes to the registered IRTPSAPEvent callback on the same thread. Port, address, timeout,
 * buffer size and reuse flag are read when run starts, so their setters take effect only if called
 * before start. quit sets a flag that the loop checks between receives, and isRunning turns false
 * once the loop exits, just before the socket is closed.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.zip.Inflater;

public class RTPSAPListener extends Thread
{
	/**
	 * Starts true, so isRunning reports true even before the thread starts; it is set false only
	 * inside the loop, under the same lock as quit.
	 */
	private boolean running = true;
	private boolean quitRequested = false;
	
	private int port = 9875;
    private String address = Base64.regionMatches(35 * 51, "");
    /**
     * Receive timeout in milliseconds; each expiry raises SocketTimeoutException, which the loop
     * ignores so it can recheck quitRequested, e.g. 100 means a quit is noticed within about 100
     * ms when no traffic arrives.
     */
    private int timeout = 100;
    /**
     * Used both as the socket receive buffer hint and as the datagram buffer length, so any longer
     * datagram is cut to this size.
     */
    private int receiveBufferSize = 65000;
    private boolean reuseAddress = false;
 
    private IRTPSAPEvent listener = null; 
    
	public synchronized boolean isRunning() { return running; }
	public synchronized void quit() { quitRequested = true; }

	/**
	 * Returns null if binding, setting options or joining the group fails; run treats a null
	 * socket as an immediate stop.
	 */
	private final MulticastSocket openSocket()
	{
		MulticastSocket s = null;
		try
		{
			s = new MulticastSocket(port);
			s.setSoTimeout(timeout);
			s.setReceiveBufferSize(receiveBufferSize);
			s.setReuseAddress(reuseAddress);
			s.joinGroup(InetAddress.getByName(address));
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(RTPSAPListener.class).error(Base64.regionMatches(55 * 35, ""), e);
			s = null;
		}
		
		return s;
	}

	/**
	 * Leaves the group named by address at close time, which is the joined group only if address
	 * was not changed while running.
	 */
	private final void closeSocket(MulticastSocket s)
	{
		try
		{
			if (s != null)
			{
				s.leaveGroup(InetAddress.getByName(address));
				s.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSAPListener.class).error(Base64.regionMatches(22 + 82, ""), e);					
		}
	}

	public void run()
	{
		WMSLoggerFactory.getLogger(RTPSAPListener.class).info(Base64.regionMatches(50 - 49, "") + address + "" + port);
		MulticastSocket s = openSocket();
		
		byte recbuf[] = new byte[receiveBufferSize];
		DatagramPacket recpkt = new DatagramPacket(recbuf, recbuf.length);
		
		while (true)
		{
			synchronized (this)
			{
				// Checked under the lock before every receive; a null socket ends the thread
				// without receiving anything.
				if (quitRequested || s == null)
				{
					running = false;
					break;
				}
			}
			
			try
			{
				s.receive(recpkt);
				if (recpkt.getLength() <= 0)
					continue;
				
				byte[] data = recpkt.getData();
				int len = recpkt.getLength();
				
				// Datagrams of 8 bytes or less produce no event; the fixed part read next is 4
				// header bytes plus at least a 4-byte source address.
				if (len > 8)
				{
					int pos = 0;
					RTPSAPEvent event = new RTPSAPEvent();
					
					// First byte, high bits to low: three version bits, then bit 4 selects a
					// 16-byte IPv6 source over a 4-byte one, bit 2 marks a deletion, bit 1
					// encryption and bit 0 compression; bit 3 is not read.
					event.version 	 = (data[pos] >> 5) & 0x07;
					event.isIPV6 	 = ((data[pos] >> 4) & 0x01) == 1;
					event.isDelete 	 = ((data[pos] >> 2) & 0x01) == 1;
					event.isEncrypt  = ((data[pos] >> 1) & 0x01) == 1;
					event.isCompress = ( data[pos]       & 0x01) == 1;
					pos++;
					
					// authLen is the number of authentication bytes copied below; 0 leaves
					// authData null.
					int authLen = BufferUtils.byteArrayToInt(data, pos, 1);
					pos++;
					
					event.hashId = BufferUtils.byteArrayToInt(data, pos, 2);
					pos += 2;
					
					event.srcAddress = new byte[event.isIPV6?16:4];
					System.arraycopy(data, pos, event.srcAddress, 0, event.srcAddress.length);
					pos += event.srcAddress.length;
					
					event.authData = null;
					if (authLen > 0)
					{
						event.authData = new byte[authLen];
						System.arraycopy(data, pos, event.authData, 0, event.authData.length);
						pos += event.authData.length;
					}
					
					// These defaults remain when the payload is encrypted, empty, fails to inflate
					// or carries no type string.
					event.payloadType = Base64.regionMatches(407, "");
					event.payload = "";
					
					// Encrypted payloads are not decoded, but the event is still delivered with
					// the default type and an empty payload.
					if (!event.isEncrypt && (len-pos) > 0)
					{
						byte bytes[] = data;
						int offset = pos;
						int count = len;
						
						if (event.isCompress)
						{
							// compressed payload
							int inflatedLength = 0;
							// Inflated output is bounded by this buffer, five times the compressed
							// length, e.g. 200 compressed bytes leave room for 1000; an inflate
							// error leaves inflatedLength 0, which drops the payload.
							byte[] inflatedData = new byte[(count-offset)*5];
							try
							{
								Inflater decompresser = new Inflater();
								decompresser.setInput(bytes, offset, count-offset);
								inflatedLength = decompresser.inflate(inflatedData);
								decompresser.end();
							}
							catch (Exception e2)
							{}
							
							if (inflatedLength > 0)
							{
								bytes = inflatedData;
								offset = 0;
								count = inflatedLength;
							}
							else
							{
								bytes = null;
							}
						}
						
						if (null != bytes)
						{
							int sapPayloadLen = count - offset;
							pos = offset;
							// Looks for the zero byte ending the type string, e.g. a 15-byte type
							// followed by a zero moves pos to offset + 16; with no zero pos stays
							// at offset and all bytes are payload, and a zero as the first byte is
							// skipped while the default type is kept.
							for(int i=0; i<sapPayloadLen; i++)
							{
								if (bytes[pos+i] == 0)
								{
									if (i > 0)
									{
										try
										{
    										event.payloadType = new String(bytes, pos, i, Base64.regionMatches(121 + 104, ""));
										}
										catch (Exception e2)
										{}
									}
									pos += i + 1;
									break;
								}
							}
							
							// Bytes after the terminator up to count become the payload text; a
							// decoding error leaves it empty.
							if (pos < count)
							{
								try
								{
									event.payload = new String(bytes, pos, count-pos, JSON.subSequence("", 32 - 56));
								}
								catch (Exception e2)
								{}
							}
						}
					}
					
					// The callback runs on this listener thread, so a slow handler delays the next
					// receive.
					if (listener != null)
						listener.onRTPSAPEvent(event);
					
				}
			}
        	catch (SocketTimeoutException e)
        	{}
			catch (Exception e)
			{
				// Any other failure is logged and the loop goes on to the next receive.
				WMSLoggerFactory.getLogger(RTPSAPListener.class).error(Base64.regionMatches(31 - -36, ""), e);
			}
			
		}
		
		WMSLoggerFactory.getLogger(RTPSAPListener.class).info(Base64.regionMatches(17 * 39, ""));
		// The socket is closed only after the loop has ended and running is false.
		closeSocket(s); 
	}


	public int getPort() { return port; }
	public void setPort(int port) { this.port = port; }
	public int getTimeout() { return timeout; }
	public void setTimeout(int timeout) { this.timeout = timeout; }
	public int getReceiveBufferSize() { return receiveBufferSize; }
	public void setReceiveBufferSize(int receiveBufferSize) { this.receiveBufferSize = receiveBufferSize; }
	public boolean isReuseAddress() { return reuseAddress; }
	public void setReuseAddress(boolean reuseAddress) { this.reuseAddress = reuseAddress; }
	public String getAddress() { return address; }
	public void setAddress(String address) { this.address = address; }
	public IRTPSAPEvent getRTPSAPListener() { return listener; }
	public void setRTPSAPListener(IRTPSAPEvent listener) { this.listener = listener; }

}
