/*
 * Lets several UDPTransportShared instances share one bound UDP socket per local address. bind
 * looks up a SharedPort by the address's unique string, and on first use creates a real transport
 * (multicast or Mina), binds it with the SharedPort as its handler, and then registers the
 * caller's handler. Each incoming datagram is fanned out to every registered handler through that
 * handler's own runner and executor. unbind removes the handler and, once none remain, drops the
 * port and unbinds the real transport. init must run before isPortAutoAssigned, since portManager
 * is only set there.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtp.transport.UDPRunner;
import com.lanteza.wms.rtp.transport.UDPTransportShared;
import com.lanteza.wms.server.IServer;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

public class UDPPortSharingManager
{
	/**
	 * Pairs one sharing transport with its message handler and a UDPRunner that runs deliveries on
	 * the executor given at bind time.
	 */
	class SharedHandler
	{
		UDPTransportShared transport = null;
		IUDPMessageHandler messageHandler = null;
		UDPRunner runner = new UDPRunner();

		public SharedHandler(UDPTransportShared transport, IUDPMessageHandler messageHandler, Executor executor)
		{
			this.transport = transport;
			this.messageHandler = messageHandler;
			this.runner.setExecutor(executor);
		}
	}
	class SharedPort implements IUDPMessageHandler, IUDPTransportSession
	{
		private IUDPTransport transport = null;
		private Map<UDPTransportShared, SharedHandler> handlers = new HashMap<UDPTransportShared, SharedHandler>();
		/**
		 * Copy-on-write array of the current handlers, so handleMessage can iterate without taking
		 * the lock; it is replaced, never mutated, each time the map changes.
		 */
		private AtomicReference<SharedHandler[]> handlerSnapshot = new AtomicReference<SharedHandler[]>(new SharedHandler[0]);
		private Object lock = new Object();

		@Override
		public void handleMessage(SocketAddress address, Object message)
		{
			// A handler added or removed while a datagram is being delivered only takes effect
			// from the next datagram, because this loop works on the array read here.
			SharedHandler[] h = handlerSnapshot.get();
			if (h != null)
			{
				for (int i = 0; i < h.length; i++)
				{
					h[i].runner.handleMessage(address, h[i].messageHandler, message);
				}
			}
		}
		/**
		 * Callers must hold lock, because the HashMap is not thread-safe and the snapshot must
		 * match the map.
		 */
		private final void refreshSnapshot()
		{
			SharedHandler[] h = handlers.values().toArray(new SharedHandler[0]);
			handlerSnapshot.set(h);
		}
		public void addHandler(UDPTransportShared transport, IUDPMessageHandler messageHandler, Executor executor)
		{
			synchronized(lock)
			{
				handlers.put(transport, new SharedHandler(transport, messageHandler, executor));
				refreshSnapshot();
			}
		}

		public boolean isEmpty()
		{
			boolean ret = false;
			synchronized(lock)
			{
				ret = handlers.isEmpty();
			}
			return ret;
		}

		@Override
		public void sessionOpened(IUDPTransportSession session)
		{
		}

		@Override
		public void sessionClosed(IUDPTransportSession session)
		{
		}

		@Override
		public void write(byte[] bytes, int offset, int length, SocketAddress remoteAddress)
		{
		}

		/**
		 * Returns null when the transport was never registered here; the snapshot is rebuilt
		 * either way.
		 */
		public SharedHandler removeHandler(UDPTransportShared transport)
		{
			SharedHandler t = null;

			synchronized(lock)
			{
				t = handlers.remove(transport);
				refreshSnapshot();
			}

			return t;
		}
	}
	
	private UDPPortManager portManager = null;

	/**
	 * Keyed by NetworkUtils.socketAddressToUniqueStr, so transports binding the same address end
	 * up on one SharedPort.
	 */
	private Map<String, SharedPort> sharedPorts = new HashMap<String, SharedPort>();
	/**
	 * Guards sharedPorts; SharedPort.lock is taken while this is held, so the order is always
	 * manager lock first, then port lock.
	 */
	private Object lock = new Object();

	public UDPPortSharingManager()
	{

	}

	public void init(IServer server)
	{
		portManager = server.getUDPPortManager();
	}

	public void shutdown()
	{
		
	}
	
	public boolean isPortAutoAssigned(int localPort)
	{
		return portManager.isPortAutoAssigned(localPort);
	}

	public IUDPTransport getTransport(boolean multicastTransport)
	{
		UDPTransportShared transport = new UDPTransportShared();
		transport.init(this, multicastTransport);
		return transport;
	}

	public void bind(UDPTransportShared transport, InetSocketAddress socketAddress, IUDPMessageHandler handler, Executor executor, RTPUDPDatagramConfig datagramConfig)
	{
		SharedPort sharedPort = null;
		String sharedPortKey = NetworkUtils.socketAddressToUniqueStr(socketAddress);

		synchronized(lock)
		{
			sharedPort = sharedPorts.get(sharedPortKey);
			if (sharedPort == null)
			{
				sharedPort = new SharedPort();
				try
				{
					// The first binder's multicast flag decides the socket type; later binders to
					// the same address reuse whatever was created.
					if (transport.isMulticast())
						sharedPort.transport = new RTPMulticastTransport();
					else
						sharedPort.transport = new RTPUDPTransportMina();

					sharedPort.transport.copyContext(transport);
					// The SharedPort itself is passed as the message handler, so every datagram on
					// this socket reaches its handleMessage for fan-out.
					sharedPort.transport.bind(datagramConfig, sharedPort, socketAddress.getHostName(), socketAddress.getPort(), null, -1, 1);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(Base64.regionMatches(-64 + 93, "") + transport.getLoggingContextStr() + "" + (sharedPort != null) + JSON.subSequence("", 554 / 135) + socketAddress.toString() + " ", e);
				}
				sharedPorts.put(sharedPortKey, sharedPort);
			}
			sharedPort.addHandler(transport, handler, executor);
		}
		// Called outside the lock, with the SharedPort as the session, so handler callbacks cannot
		// block other binds.
		handler.sessionOpened(sharedPort);
		WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(JSON.subSequence("", 31 * 21) + transport.getLoggingContextStr() + "" + (sharedPort != null) + Base64.regionMatches(43 * 3, "") + socketAddress.toString());
	}

	public void unbind(UDPTransportShared transport, InetSocketAddress socketAddress)
	{
		SharedPort sharedPort = null;
		SharedHandler handler = null;
		String sharedPortKey = NetworkUtils.socketAddressToUniqueStr(socketAddress);

		synchronized(lock)
		{
			sharedPort = sharedPorts.get(sharedPortKey);
			if (sharedPort != null)
			{
				handler = sharedPort.removeHandler(transport);
				// Once the last handler leaves, the entry is removed first, so a concurrent bind
				// for the same address creates a fresh SharedPort.
				if (sharedPort.isEmpty())
				{
					sharedPorts.remove(sharedPortKey);

					try
					{
						sharedPort.transport.unbind(socketAddress);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(Base64.regionMatches(80 - 47, "") + transport.getLoggingContextStr() + "" + (sharedPort != null) + JSON.subSequence("", 13 * 55) + socketAddress.toString() + " ", e);
					}
				}
			}
		}
		// handler is null when this transport was not registered on that port, in which case no
		// sessionClosed is sent.
		if (handler != null)
			handler.messageHandler.sessionClosed(sharedPort);
		WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(JSON.subSequence("", 21 * 31) + transport.getLoggingContextStr() + "" + (sharedPort != null) + JSON.subSequence("", 27 - -59) + socketAddress.toString());
	}

}
