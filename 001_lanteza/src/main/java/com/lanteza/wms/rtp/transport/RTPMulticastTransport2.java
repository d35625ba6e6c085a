/*
 * Shares one RTPMulticastListener2 thread among all binds on the same local port, with each bind
 * adding its host address to that port's listener. bind always uses the receiver address and port,
 * whatever the mode. unbind removes one address, and when the listener reports a count of 0 the
 * thread is told to quit and its port entry is dropped. Every access to the map synchronizes on
 * the map itself.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPMulticastTransport2 extends UDPTransportBase implements IUDPTransport{

	class MulticastListener {
		public InetSocketAddress socketAddress = null;
		public RTPMulticastListener2 listener = null;
		public MulticastListener(InetSocketAddress socketAddress,RTPMulticastListener2 listener){
			this.socketAddress = socketAddress;
			this.listener = listener;
		}
	}
	
	private Map<Integer,MulticastListener> listeners = new HashMap<Integer,MulticastListener>();
	

	public RTPMulticastTransport2() {
		super();
	}
	

	public InetSocketAddress bind(RTPUDPDatagramConfig rtpUDPDatagramConfig,IUDPMessageHandler messageHandler, String receiverUDPAddress,int receiverUDPPort, String senderUDPAddress,int senderUDPPort, int mode) {
		InetSocketAddress bindAddress = null;
		try
		{
			Executor executor = this.getExecutor();
			
			if(receiverUDPAddress==null)
				bindAddress = new InetSocketAddress(receiverUDPPort);
			else
				bindAddress = new InetSocketAddress(receiverUDPAddress, receiverUDPPort);
			// With a null receiver address this is the wildcard address, which is then registered
			// on the shared listener like any other address.
			String bindAddressStr = bindAddress.getAddress().getHostAddress(); 
			Integer port = new Integer(bindAddress.getPort());
			MulticastListener listener2 = null;
			boolean create = false;
			// Lookup and creation happen under one lock, so two concurrent binds on the same port
			// create only one listener.
			synchronized(listeners){
				listener2 = listeners.get(port);
				if(listener2==null){
			
					listener2 = new MulticastListener(bindAddress,new RTPMulticastListener2(rtpUDPDatagramConfig,bindAddress.getPort(),executor));
					listeners.put(port, listener2);
					create = true;
				}
			}
			// Every caller registers its address, whether it created the listener or found an
			// existing one; this runs outside the lock.
			listener2.listener.bind(bindAddressStr, messageHandler);
			// Only the caller that created the listener starts it, so start() runs once per
			// thread.
			if(create){
				listener2.listener.setDaemon(true);
				listener2.listener.start();
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(JSON.subSequence("", 21 * 13), e);
		}
		
		return bindAddress;
	}


	public void unbindAll() {
		try
		{
			// The entries are copied and the map cleared under the lock, then each listener is
			// shut down outside it so the lock is not held during shutdown.
			List<MulticastListener> listeners2 = new ArrayList<MulticastListener>();
			synchronized(listeners){
				listeners2.addAll(listeners.values());
				listeners.clear();
			}
			
			for(MulticastListener listener :listeners2){
				listener.listener.unbindAll();
				listener.listener.quit();
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(JSON.subSequence("", 98 + 111), e);
		}
	}

	public void unbind(InetSocketAddress socketAddress) {
		try
		{
			int port = socketAddress.getPort();
			Integer key = new Integer(port);
			synchronized(listeners){
				MulticastListener listener2 = listeners.get(key);
				if(listener2==null)
					return;
				String bindAddressStr = socketAddress.getAddress().getHostAddress(); 
				
				// When the listener's unbind returns 0 it is told to quit and the port entry is
				// removed, so a later bind on that port builds a fresh listener; any other count
				// keeps it running for the remaining addresses.
				int count = listener2.listener.unbind(bindAddressStr);
				
				if(count==0){
					listener2.listener.quit();
					listeners.remove(key);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(JSON.subSequence("", 23 * 59), e);
		}
	}

}
