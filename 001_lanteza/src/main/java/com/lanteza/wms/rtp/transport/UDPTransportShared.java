/*
 * Routes each UDP bind either to a port-sharing manager or to one lazily created delegate
 * transport, multicast or MINA-based. It remembers which route was used for each address so that
 * unbind goes the same way. One lock guards the delegate and the holders map, which is keyed by a
 * unique string form of the address; the actual bind and unbind calls run outside the lock. init
 * must run before bind, since bind reads portSharingManager for its debug log.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class UDPTransportShared extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Records the requested address and whether it went to the port-sharing manager (shared) or to
	 * the delegate.
	 */
	class AddressHolder
	{
		InetSocketAddress address;
		boolean shared = false;
		AddressHolder(InetSocketAddress address, boolean shared)
		{
			this.address = address;
			this.shared = shared;
		}
	}
	
	private boolean multicast = false;
	private UDPPortSharingManager portSharingManager = null;
	private IUDPTransport transport = null;
	private Map<String,AddressHolder> holders = new HashMap<String,AddressHolder>();
	private Object lock = new Object();	
	
	public void init(UDPPortSharingManager portSharingManager,boolean multicast)
	{
		this.portSharingManager = portSharingManager;
		this.multicast = multicast;
		
	}
	
	/**
	 * Created once, when first needed; changing multicast afterwards does not replace an existing
	 * delegate. copyContext gives the delegate this transport's context.
	 */
	private final IUDPTransport getDelegateTransport()
	{
		synchronized (lock)
		{
			if (transport == null)
			{
				if (multicast)
					transport = new RTPMulticastTransport();
				else
					transport = new RTPUDPTransportMina();
				
				transport.copyContext(this);
			}
			
			return transport;
		}
		
	}
	
	@Override
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String ipAddress, int portBegin, String sourceIpAddress, int sourcePort, int autoAssignPorts)
	{
		InetSocketAddress address = null;
		
		address = (ipAddress == null) ? new InetSocketAddress(portBegin) : new InetSocketAddress(ipAddress, portBegin);

		// Only an autoAssignPorts value of 1 goes to the port-sharing manager; any other value,
		// including 2, is handled by the delegate.
		boolean shared = autoAssignPorts == 1;

		WMSLoggerFactory.getLogger(UDPTransportShared.class).debug(Base64.regionMatches(23 * 51, "") + getLoggingContextStr() + JSON.subSequence("", 13 * 37) + portBegin + Base64.regionMatches(105 - 89, "") + ((autoAssignPorts == 1)) + Base64.regionMatches(380 / 63, "") + portSharingManager.isPortAutoAssigned(portBegin) + Base64.regionMatches(1068 / 220, "") + shared);
		
		IUDPTransport transport = null;
		
		String address2 = NetworkUtils.socketAddressToUniqueStr(address);
		
		synchronized (lock)
		{
			if (shared == false)
				transport = getDelegateTransport();
			
				// The holder is stored for both routes, replacing any earlier one with the same
				// key.
				holders.put(address2, new AddressHolder(address, shared));
		}
		
		Executor executor = getExecutor();
		
		// The delegate's return value is discarded, so the caller always gets the requested
		// address, whatever the delegate returns, including null.
		if (transport != null)
			transport.bind(config, handler, ipAddress, portBegin, sourceIpAddress, sourcePort, autoAssignPorts);
		else
			portSharingManager.bind(this,address, handler, executor, config);
		
		return address;
	}
	
	protected void unbind(AddressHolder holder, IUDPTransport transport)
	{
		if (holder != null)
		{
			if (!holder.shared)
				transport.unbind(holder.address);
			else
				portSharingManager.unbind(this,holder.address);
		}
	}

	@Override
	public void unbind(InetSocketAddress address)
	{
		IUDPTransport transport = null;
		
		String address2 = NetworkUtils.socketAddressToUniqueStr(address);
		
		AddressHolder holder = null;
		
		synchronized (lock)
		{
			holder = holders.remove(address2);
			
			if (holder != null && !holder.shared)
				transport = getDelegateTransport();
		}
		unbind(holder, transport);
	}
	
	@Override
	public void unbindAll()
	{
		// Holders are collected and the map is cleared under the lock, then each holder is unbound
		// outside it.
		List<AddressHolder> tmp = new ArrayList<AddressHolder>();
		IUDPTransport transport = null;
		
		synchronized (lock)
		{
			for(AddressHolder holder : holders.values())
			{
				if (holder != null)
				{
					if (!holder.shared)
						transport = getDelegateTransport();
					
					tmp.add(holder);
					
				}
				
				
			}
			
			holders.clear();
			
		}
		
		for(AddressHolder holder : tmp)
		{
			unbind(holder, transport);
		}
	}

	
	public boolean isMulticast()
	{
		return multicast;
	}

	public void setMulticast(boolean multicast)
	{
		this.multicast = multicast;
	}
	
	
	
}
