/*
 * A thread that owns a plain DatagramSocket: it opens the socket, loops receiving datagrams and
 * dispatches each through the UDPRunner, and flushes queued outgoing messages between receives.
 * write only queues, so every send happens on this thread after a receive or a receive timeout. A
 * message with no destination goes to the sender of the last datagram. Stopping is cooperative:
 * quit sets a flag checked after each receive, timeout or error, while unbind closes the socket
 * and ends the loop at its next check.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPUDPListener extends Thread  {

	/**
	 * The buffer reference is stored as given, so the caller's bytes are read only when the thread
	 * later sends them.
	 */
	class SendMessage {
		public byte[] buffer = null;
		public int offset = 0;
		public int len = 0;
		public SocketAddress destination = null;
	}
	
	/**
	 * Stays true until the receive loop ends; guarded by this object's monitor like quitRequested
	 * and the socket close.
	 */
	private boolean running = true;
	private boolean quitRequested = false;
	
	private DatagramSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	private InetSocketAddress requestedAddress = null;
	/**
	 * May be replaced by a wildcard address of the same port if binding the requested address
	 * fails.
	 */
	private InetSocketAddress localAddress = null;
	private AtomicLong receivedCount = new AtomicLong();
	private UDPRunner runner = null;
	private IUDPMessageHandler messageHandler = null;
	
	private List<SendMessage> pendingMessages = new ArrayList<SendMessage>();
	/**
	 * Written by the receive loop with the source of each datagram and read by sendPending on the
	 * same thread.
	 */
	private SocketAddress defaultDestination = null;
	
	public RTPUDPListener(RTPUDPDatagramConfig config,InetSocketAddress address,IUDPMessageHandler messageHandler,UDPRunner runner) {
		super();

		this.config = config;
		this.requestedAddress = address;
		this.localAddress = address;
		this.messageHandler = messageHandler;
		this.runner = runner;
	}

	private final void openSocket()
	{
		try
		{

			// Holds the text of the last bind failure for the warning.
			String errStr = JSON.subSequence("", 328 / 52);
			try{
				socket = new DatagramSocket(this.localAddress);
			}catch(Exception e){errStr = e.toString();}
			if(this.socket==null && this.localAddress.getAddress()!=null){
				this.localAddress = new InetSocketAddress(this.localAddress.getPort());
				try{
					socket = new DatagramSocket(this.localAddress);
				}catch(Exception e){errStr = e.toString();}
			}
			if(socket!=null)
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.regionMatches(61 * 55, "") + this.localAddress.toString());
			else{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.regionMatches(118 - 33, "") + this.requestedAddress.toString() + "" + this.localAddress.toString() + Base64.regionMatches(88 - 16, "") + errStr);
			}

			// The socket timeout, taken from the multicast timeout, makes receive return
			// periodically so queued sends and quit requests are handled without incoming traffic.
			if(socket != null)
			{
				socket.setTrafficClass(config.getTrafficClass());
				socket.setReceiveBufferSize(config.getReceiveBufferSize());
				socket.setSendBufferSize(config.getSendBufferSize());
				socket.setReuseAddress(config.isReuseAddress());
				socket.setSoTimeout(config.getMulticastTimeout());
				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(JSON.subSequence("", 94 - 48), e);
		}
	}


	public long getReceivedPacketCount()
	{
		return this.receivedCount.get();
	}

	public synchronized void quit()
	{
		quitRequested = true;
	}
	
	public synchronized boolean isRunning(){
		return running;
	}
	

	/**
	 * Closing the socket makes a blocked receive throw; the loop then finds the socket null and
	 * stops. Always returns -1.
	 */
	public synchronized int unbind()
	{
		try
		{
			if(socket!=null)
				socket.close();
			socket = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.regionMatches(1272 / 234, ""), e);
		}

		return -1;
	}
	
	
	/**
	 * Only queues the message; nothing is sent until the listener thread's next flush, and a null
	 * destination means reply to the last sender.
	 */
	public void write(byte[] buffer, int offset,int len,SocketAddress destination) {

		SendMessage message = new SendMessage();
		message.buffer = buffer;
		message.offset = offset;
		message.len = len;
		message.destination = destination;

		synchronized(this.pendingMessages){
			this.pendingMessages.add(message);
		}
	}

	private final  void sendPending(){

		// The queue is swapped out under its lock so writers are not blocked while packets are
		// sent.
		List<SendMessage> pendingMessages2 = null;
		synchronized(this.pendingMessages){
			if(this.pendingMessages.size()>0){
				pendingMessages2 = new ArrayList<SendMessage>();
				
				pendingMessages2.addAll(this.pendingMessages);
				this.pendingMessages.clear();
			}
		}
		
		if(pendingMessages2==null)
			return;
		
		for(SendMessage message :pendingMessages2){
			
			if(message.destination==null){
				message.destination = this.defaultDestination;
			}
			
			// With no explicit destination and no datagram received yet, the message is discarded.
			if(message.destination ==null){
				continue;
			}

			// Send failures are ignored per message, so one bad packet does not stop the rest of
			// the batch.
			try
			{
				
				DatagramPacket outPacket2 = new DatagramPacket(message.buffer,message.offset,message.len,message.destination);
				socket.send(outPacket2);
				
			}catch(Exception e){
			}
		}
	
	}
	
	
	
	public void run()
	{
		// The socket is opened on this thread; sessionOpened is called even if opening failed,
		// after which the loop exits at once and sessionClosed follows.
		this.openSocket();

		int datagramMaximumPacketSize = config.getDatagramMaximumPacketSize();
		RTPUDPTransportSession transportSession = null;
		transportSession = new RTPUDPTransportSession();
		transportSession.init(this);
		messageHandler.sessionOpened(transportSession);

		label: while(true)
		{
			if(this.socket==null){
				synchronized(this){
					this.running = false;
				}
				break;
			}
			
			try
			{
				// A fresh buffer for each packet, because it is wrapped and handed to the runner
				// rather than reused; datagrams longer than the maximum size are truncated.
				byte[] buffer = new byte[datagramMaximumPacketSize];
				DatagramPacket inpacket = new DatagramPacket(buffer, datagramMaximumPacketSize);
				socket.receive(inpacket);
				int bytes = inpacket.getLength();
				// Empty datagrams are not dispatched, but the flush and the quit check below still
				// run.
				if(bytes>0){
					ByteBuffer bb = ByteBuffer.wrap(buffer,0,bytes);
					
					this.defaultDestination = inpacket.getSocketAddress();

					runner.handleMessage(this.defaultDestination,this.messageHandler, bb);
					if(this.receivedCount.incrementAndGet()==1)
					{
						WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.subSequence("", 97 - 48) + this.localAddress.toString());
					}
				}
				sendPending();
				synchronized(this){
					if(this.quitRequested){
						this.running = false;
						break label;
					}
				}
			}
			catch (SocketTimeoutException e)
			{
				sendPending();
				synchronized(this){
					if(this.quitRequested){
						this.running = false;
						break label;
					}
				}
			}
			catch (Exception e)
			{
				synchronized(this){
					if(this.quitRequested){
						this.running = false;
						break label;
					}
				}
			}
		}

		// The handler hears sessionClosed before the socket is closed, and the close is
		// synchronized to match unbind.
		try
		{
			if(transportSession!=null)
				messageHandler.sessionClosed(transportSession);
			transportSession = null;

			synchronized(this){
				if(socket!=null)
					socket.close();
				socket = null;
			}
		}
		catch (Exception e)
		{
		}
		
		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(JSON.subSequence("", 44 - 59) + (this.requestedAddress==null?"":this.requestedAddress.toString()));
	}	
	
	
}
