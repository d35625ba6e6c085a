/*
 * Runs one multicast socket for a single group address and port on its own thread. bind only
 * stores the settings, so it must come before start; run then opens and joins the socket and
 * reports a session to the handler. In mode 2 the thread only drains the send queue; otherwise it
 * receives datagrams for UDPRunner and drains the queue between receives. unbind leaves the group
 * and sets quitRequested, which the loop checks after every wait, receive or timeout. sendQueue is
 * guarded by its own monitor, and running and quitRequested by this object.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastListener extends Thread
{
	/**
	 * Stays true until run leaves its loop or finds no socket; read under the same lock.
	 */
	private boolean running=true;
	private boolean quitRequested=false;
	private MulticastSocket socket=null;
    private RTPUDPDatagramConfig datagramConfig=null;
    private IUDPMessageHandler messageHandler=null;
    private String address=null;
    private int port=0;
	/**
	 * Atomic because other threads read these counters while run updates them.
	 */
	private AtomicLong receivedPacketCount = new AtomicLong(); 
	private AtomicLong sentPacketCount = new AtomicLong(); 
	/**
	 * Applied in open, so a change takes effect only if made before the thread starts.
	 */
	private int timeToLive=63;
    private List<SendMessage> sendQueue=new ArrayList<SendMessage>();
    private UDPRunner udpRunner=new UDPRunner();
    // 2 = send only (unbound socket), otherwise listen on the group port
    private int mode=1;
    private InetAddress multicastAddress=null;
    private InetAddress interfaceAddress = null;
    private String loggingContextStr = "";
	
	public synchronized boolean isRunning()
	{
		return running;
	}
	
	public long getReceivedPacketCount()
	{
		return receivedPacketCount.get();
	}
	public long getSentPacketCount()
	{
		return sentPacketCount.get();
	}
	
  	/**
  	 * quitRequested is set in finally so the thread still stops when leaveGroup or logging throws;
  	 * the socket itself is closed at the end of run.
  	 */
  	public synchronized void unbind()
	{
		try
		{
			if (socket != null)
				socket.leaveGroup(InetAddress.getByName(address));	
			long pc = receivedPacketCount.get();
	    	long sc = sentPacketCount.get();
	    	WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.subSequence("", 353 / 114)+loggingContextStr+JSON.subSequence("", 757 / 145)+address+""+port+JSON.subSequence("", 931 / 243)+sc+JSON.subSequence("", -66 - -46)+pc);
		}
		catch (Exception e)
		{
		    WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.regionMatches(1411 / 233,""), e);
		}
		finally
		{
			quitRequested=true;
		}
	}

	public int getTimeToLive()
	{
		return timeToLive;
	}

	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}

	/**
	 * Nothing is opened here; open and run read these fields once the thread starts.
	 */
	public synchronized void bind(RTPUDPDatagramConfig datagramConfig,Executor executor,IUDPMessageHandler messageHandler,String address,int port,int mode)
	{
		try
		{
			this.datagramConfig = datagramConfig;
			this.messageHandler = messageHandler;
		    this.address=address;
		    this.port=port;
		    this.mode = mode;
		    udpRunner.setExecutor(executor);
		}
		catch (Exception e)
		{
		    WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.regionMatches(837 / 197,""), e);
		}
	}

	/**
	 * Socket choice: mode 2 gets an unbound socket; otherwise it binds to group address and port
	 * when the config asks, falling back to the port alone. If every attempt fails, socket stays
	 * null, the setter below throws, the catch logs it, and run takes its no-socket branch.
	 */
	private final void open()
	{
		try
		{
	        WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.subSequence("", 126 + 88)+loggingContextStr+Base64.regionMatches(12 - -3,"")+address+""+port);
		    
	        multicastAddress = InetAddress.getByName(address);
	        // Cleared so that each branch can test for null to know whether a socket exists yet.
	        socket = null;
	        
	        if (mode == 2)
	        {
	            if (socket == null)
	            {
	                try 
	                { 
	                    socket = new MulticastSocket();
	                } 
	                catch (Exception e) 
	                {
	                    socket = null; //  ignore.
	                }
	            }
	        }
	        else
	        {
	            if (datagramConfig.isMulticastBindToAddress())
	            {
	                if (socket == null)
	                {
	                    try 
	                    { 
	                        socket = new MulticastSocket(new InetSocketAddress(multicastAddress, port));
	                    } 
	                    catch (Exception e) 
	                    {
	                        socket = null;
	                    }
	                }
	            }
	            
	            if (socket == null)
	            {
	                try 
	                { 
	                    socket = new MulticastSocket(port); 
	                } 
	                catch (Exception e) 
	                {
	                    socket = null;
	                }
	            }
	        }

	        socket.setTrafficClass(datagramConfig.getTrafficClass());
			socket.setReceiveBufferSize(datagramConfig.getReceiveBufferSize());
			socket.setReuseAddress(datagramConfig.isReuseAddress());	
			// The receive timeout makes receive return periodically so the loop can flush sends
			// and check for quit.
			socket.setSoTimeout(datagramConfig.getMulticastTimeout());
			socket.setTimeToLive(timeToLive);

            // Picks the outgoing interface for multicast sends.
            if (interfaceAddress != null)
            {
                WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.subSequence("", -20 - -34)+interfaceAddress.toString());
                socket.setInterface(interfaceAddress);
            }

	        String multicastInterfaceAddress=datagramConfig.getMulticastInterfaceAddress();
	        // With a configured interface address, the group is joined on that network interface;
	        // otherwise the system default is used.
	        if (multicastInterfaceAddress != null)
	        {
	            NetworkInterface networkInterface = NetworkInterface.getByInetAddress(InetAddress.getByName(multicastInterfaceAddress));
	            InetSocketAddress multicastGroupSocketAddress = new InetSocketAddress(multicastAddress, port);
	            WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(Base64.regionMatches(31 + 67,"")+multicastGroupSocketAddress.toString()+""+networkInterface.toString());
                socket.joinGroup(multicastGroupSocketAddress, networkInterface);
	        }
	        else
	        {
	            WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(Base64.regionMatches(1233 / 253,"")+multicastAddress.toString());
                socket.joinGroup(multicastAddress);
	        }
		}
		catch (Exception e)
		{
		    WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(JSON.subSequence("", 101 + 50), e);
		}
	}

	/**
	 * One queued datagram; flushSendQueue always sends to the group address and port rather than
	 * destination.
	 */
	class SendMessage
	{
		public byte[] buffer=null;
		public int offset=0;
		public int len=0;
		public SocketAddress destination=null;
	}
	
	/**
	 * Callable from any thread. The buffer is queued by reference, so the caller must not change
	 * it until the thread has sent it. notify wakes a mode-2 thread waiting on an empty queue.
	 */
	public void write(byte[] buffer,int offset,int len,SocketAddress destination)
	{
		SendMessage message = new SendMessage();
		message.buffer=buffer;
		message.offset=offset;
		message.len=len;
		message.destination=destination;
		synchronized(sendQueue)
		{
			sendQueue.add(message);
			sendQueue.notify();
		}
	}

	private final void flushSendQueue()
	{
		List<SendMessage> messages=null;
		// Messages are moved out under the lock and sent outside it, so writers are not blocked
		// during socket I/O.
		synchronized(sendQueue)
		{
			if (sendQueue.size() > 0)
			{
				messages=new ArrayList<SendMessage>();
				messages.addAll(sendQueue);
				sendQueue.clear();
			}
		}
		if (messages == null)
			return;
		
		for(SendMessage message:messages)
		{			
			try
			{
				// Counted before sending, so the count includes attempts whose send failed and was
				// dropped.
				sentPacketCount.incrementAndGet();

                DatagramPacket datagramPacket = new DatagramPacket(message.buffer, message.offset, message.len,multicastAddress,port);
				socket.send(datagramPacket);
			}
			catch (Exception e)
			{}
		}
		
	}
	
	public void run()
	{
		open();
		RTPMulticastTransportSession session = new RTPMulticastTransportSession();
		session.init(this);
		// The session is opened even if open failed; it is closed again at the end of run.
		messageHandler.sessionOpened(session);

		if (socket != null)
		{
			if (mode == 2)
			{
				// Send-only loop: it waits at most one second when the queue is empty, so a quit
				// request is noticed within about a second.
				while(true)
				{
					try
					{
						synchronized(sendQueue)
						{
							if (sendQueue.size() <= 0)
								sendQueue.wait(1000);
						}
					}
					catch (Exception e)
					{
						// An interrupted or failed wait ends the loop only if quit was requested;
						// otherwise the queue is flushed as usual.
						synchronized (this)
						{
							if (quitRequested)
							{
								running=false;
								break;
							}
						}
					}
					flushSendQueue();
					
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
			else
			{
				int datagramMaximumPacketSize = datagramConfig.getDatagramMaximumPacketSize();
				while(true)
				{
					try
					{
						// A fresh array per receive, because MINA's wrap shares the array and the
						// handler may still hold it when the next datagram arrives.
						byte[] buffer = new byte[datagramMaximumPacketSize];
						DatagramPacket packet=new DatagramPacket(buffer,buffer.length);
						socket.receive(packet);
						int ps=packet.getLength();
						if (ps > 0)
						{
							ByteBuffer mbuffer = ByteBuffer.wrap(buffer,0,ps);
							udpRunner.handleMessage(packet.getSocketAddress(),messageHandler,mbuffer);
							// Logs only the first received packet.
							if (receivedPacketCount.incrementAndGet() == 1)
	                 	    	WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.regionMatches(13 + 58,"")+address+""+port);
						}

						// In receive mode, queued sends go out only after a datagram arrives or
						// the timeout fires.
						flushSendQueue();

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
						flushSendQueue();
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
			}
		}
		else
		{
			// couldn't open the socket
			synchronized (this)
			{
				running=false;
			}
		}

		// Handler notification comes before closing the socket; errors here are ignored.
		try
		{
			if (session != null)
				messageHandler.sessionClosed(session);  
			session=null;
			if (socket != null)
				socket.close();
		}
		catch (Exception e)
		{}
		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(Base64.regionMatches(68 + 9,""));
	}

	
    public InetAddress getInterfaceAddress()
    {
        return interfaceAddress;
    }

    public void setInterfaceAddress(InetAddress interfaceAddress)
    {
        this.interfaceAddress = interfaceAddress;
    }

    public String getLoggingContextStr()
    {
        return loggingContextStr;
    }

    public void setLoggingContextStr(String loggingContextStr)
    {
        this.loggingContextStr = loggingContextStr;
    }
}
