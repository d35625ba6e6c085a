/*
 * Hands out unicast MINA acceptors and connectors in round-robin order, creating each pooled
 * instance on first use for the virtual host passed to init. Closing of sessions is deferred to a
 * periodic idle call. Pool sizes are bounded by the incoming and outgoing processor counts; the
 * multicast counts are only stored here and reported by toString. One lock guards both pools and
 * their cursors, while the kill queue has its own lock.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

public class UDPTransportManager
{

	private IVHost vhost = null;
    private int unicastIncomingProcessorCount = 2;
    private int unicastOutgoingProcessorCount = 4;
    private int multicastIncomingProcessorCount = 1;
    private int multicastOutgoingProcessorCount = 1;
    private Object lock = new Object();
    private List<UDPTransportUnicastAcceptor> acceptors = new ArrayList<UDPTransportUnicastAcceptor>();
    private int nextAcceptorIndex = 0;
    private List<UDPTransportUnicastConnector> connectors = new ArrayList<UDPTransportUnicastConnector>();
    private int nextConnectorIndex = 0;
	/**
	 * Sessions queued by killSession stay open until the next doIdle call closes them.
	 */
	private List<IoSession> sessionsToKill = new ArrayList<IoSession>();

	public void init(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	public void killSession(IoSession session)
	{
		synchronized(sessionsToKill)
		{
			sessionsToKill.add(session);
		}
	}
		
	/**
	 * Swaps the queue out under its lock and closes the sessions outside it, so killSession
	 * callers do not wait on a close. Close errors are ignored per session.
	 */
	public void doIdle()
	{
		List<IoSession> sessions = new ArrayList<IoSession>();
		
		synchronized(sessionsToKill)
		{
			sessions.addAll(sessionsToKill);
			sessionsToKill.clear();
		}
		
		for(IoSession session : sessions)
		{
			try
			{
				session.close();
			}
			catch (Exception e)
			{
				
			}
		}
		
		sessions.clear();
		
	}
	
	public UDPTransportUnicastAcceptor getNextAcceptor()
	{
		UDPTransportUnicastAcceptor acceptor = null;
		
		synchronized (lock)
		{
			// The pool grows by one whenever the cursor reaches its end. With the default count of
			// 2, the first call creates and returns acceptor 0 and moves the cursor to 1. The
			// second creates acceptor 1 and wraps the cursor to 0, and the third returns acceptor
			// 0 again.
			if (nextAcceptorIndex >= acceptors.size())
			{
				acceptors.add(UDPTransportUnicastAcceptor.newInstance(vhost));
				
			}
			
			acceptor = acceptors.get(nextAcceptorIndex);
			
			nextAcceptorIndex = ((nextAcceptorIndex + 1) % unicastIncomingProcessorCount);
		}
		
		return acceptor;
		
	}	
	
	public UDPTransportUnicastConnector getNextConnector()
	{
		UDPTransportUnicastConnector connector = null;
		
		synchronized (lock)
		{
			if (nextConnectorIndex >= connectors.size())
			{
				connectors.add(UDPTransportUnicastConnector.newInstance(vhost));
			}
			
			connector = connectors.get(nextConnectorIndex);
			
			// Same round-robin as for acceptors, with a default limit of 4 connectors.
			nextConnectorIndex = ((nextConnectorIndex + 1) % unicastOutgoingProcessorCount);
		}
		
		return connector;
		
	}	
	

	public int getUnicastIncomingProcessorCount()
	{
		return unicastIncomingProcessorCount;
	}

	/**
	 * The new count only affects where the cursor wraps on later calls; instances already in the
	 * pool are kept.
	 */
	public void setUnicastIncomingProcessorCount(int unicastIncomingProcessorCount)
	{
		this.unicastIncomingProcessorCount = unicastIncomingProcessorCount;
	}

	public int getUnicastOutgoingProcessorCount()
	{
		return unicastOutgoingProcessorCount;
	}

	public void setUnicastOutgoingProcessorCount(int unicastOutgoingProcessorCount)
	{
		this.unicastOutgoingProcessorCount = unicastOutgoingProcessorCount;
	}

	public int getMulticastIncomingProcessorCount()
	{
		return multicastIncomingProcessorCount;
	}

	public void setMulticastIncomingProcessorCount(int multicastIncomingProcessorCount)
	{
		this.multicastIncomingProcessorCount = multicastIncomingProcessorCount;
	}

	public int getMulticastOutgoingProcessorCount()
	{
		return multicastOutgoingProcessorCount;
	}

	public void setMulticastOutgoingProcessorCount(int multicastOutgoingProcessorCount)
	{
		this.multicastOutgoingProcessorCount = multicastOutgoingProcessorCount;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.regionMatches(1429 / 209, ""));
		sb.append(JSON.subSequence("", -7 - -6) + unicastIncomingProcessorCount + "");
		sb.append(Base64.regionMatches(-18 + 36, "") + unicastOutgoingProcessorCount + "");
		sb.append(Base64.regionMatches(27 + 8, "") + multicastIncomingProcessorCount + "");
		sb.append(Base64.regionMatches(61 - 47, "") + multicastOutgoingProcessorCount + "");
		sb.append("");
		return sb.toString();
	}
	
	
}
