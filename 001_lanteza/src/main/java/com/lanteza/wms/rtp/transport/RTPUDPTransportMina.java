/*
 * Binds RTP UDP endpoints through MINA in one of two modes: as an acceptor listening on a local
 * address, or, when autoAssignPorts is 2, as a connector session. bind first reserves the
 * requested address under the base class's socket lock. It then takes an acceptor or connector
 * from the context's UDPTransportManager, wires an RTPUDPHandler and an executor filter, and
 * records the result in holders keyed by the requested address. unbind and unbindAll remove
 * holders, release the reservation, unbind the acceptor and close the handler's sessions. The
 * packet-count getters read the handler of a holder.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class RTPUDPTransportMina extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Keeps what unbind needs to undo one bind: the handler whose sessions must be closed, the
	 * acceptor (null in connector mode), the mode value passed to bind, and the address actually
	 * used, which may differ from the map key.
	 */
	class AcceptorHolder
	{
		public RTPUDPHandler handlerAdapter = null;
		public DatagramAcceptor acceptor = null;
		public int direction = 0;
		public InetSocketAddress bindAddress = null;
	
		public AcceptorHolder(	RTPUDPHandler handlerAdapter,
								DatagramAcceptor acceptor,
								int direction,
								InetSocketAddress bindAddress)
		{
			this.acceptor = acceptor;
			this.handlerAdapter = handlerAdapter;
			this.direction = direction;
			this.bindAddress = bindAddress;
		}
	}

	/**
	 * Writes synchronize on the map itself. Entries are keyed by the address requested in bind,
	 * not by the fallback address.
	 */
	Map<InetSocketAddress, AcceptorHolder> holders = new HashMap<InetSocketAddress, AcceptorHolder>();
	
	/**
	 * Tests whether a local address can be bound by opening and immediately closing a
	 * DatagramSocket on it. Any exception while opening, such as the address being in use, yields
	 * false.
	 */
	private final boolean isAddressAvailable(InetSocketAddress address)
	{
		boolean ret = false;
		
		DatagramSocket localDataSocket = null;
		try
		{
			localDataSocket = new DatagramSocket(address);
			ret = true;
			
		}
		catch (Exception e) 
		{
			
		}
		// Close failures are ignored because the answer was already decided by whether the open
		// succeeded.
		try 
		{
			if (localDataSocket != null)
				localDataSocket.close();
			localDataSocket = null;
		}
		catch (Exception e) 
		{
			
		}
		return ret;
	}
	
	@Override
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String ipAddress, int portBegin, String sourceIPAddress, int sourcePort, int autoAssignPorts)
	{
		InetSocketAddress socketAddress = null;
		
		socketAddress = (ipAddress == null) ? new InetSocketAddress(portBegin) : new InetSocketAddress(ipAddress, portBegin);
		
		InetSocketAddress bindAddress = socketAddress;
	
		boolean acquired = false;
		
		synchronized (getSocketLock())
		{
			// If a reservation is already held for this address, bind logs a warning and returns
			// null without touching MINA.
			if (acquireSocketAddress(socketAddress) == false)
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(JSON.subSequence("", 643 / 160) + loggingContextStr + Base64.regionMatches(69 + 106, "") + socketAddress.toString());
			}
			else
			{
				if (ipAddress != null)
				{
					if (isAddressAvailable(bindAddress))
						acquired = true;
					else
					{
						bindAddress = new InetSocketAddress(portBegin);
						acquired = true;
					}
				}
				else
					acquired = true;
			}
		}		
				
		if (acquired == false)
			return null;		
		
		Executor executor = getExecutor();
		
		boolean ret = false;
		try
		{
			if (autoAssignPorts == 2)
			{
				InetSocketAddress sourceSocketAddress = null;
				// A sourcePort of zero or less leaves sourceSocketAddress null when it is handed
				// to connect.
				if (sourcePort > 0)
					sourceSocketAddress = (sourceIPAddress == null) ? new InetSocketAddress(sourcePort) : new InetSocketAddress(sourceIPAddress, sourcePort);

				DatagramConnectorConfig connConfig = new DatagramConnectorConfig();
				
				UDPTransportUnicastConnector connector = rtpContext.getUDPTransportManager().getNextConnector();

				// The MANUAL thread model plus the ExecutorFilter means received events are
				// dispatched on the base class's executor rather than on a MINA-managed pool.
				connConfig.setThreadModel(ThreadModel.MANUAL);

				connConfig.getFilterChain().addLast(JSON.subSequence("", 35 * 53), new ExecutorFilter(new ExecutorExecutor(executor)));
				// The recycler comes from the connector picked by the manager, and round-robin
				// selection may give that connector to other binds as well.
				connConfig.setSessionRecycler(connector.getRecycler());

				IoSessionConfig config2 = connConfig.getSessionConfig();
				if (config != null && config2 instanceof DatagramSessionConfig)
				{
					config.configureSessionConfig((DatagramSessionConfig)config2);
				}
				
				RTPUDPHandler _handlerAdapter = new RTPUDPHandler(handler, bindAddress, rtpContext);				
				DatagramConnector datagramConnector = connector.getConnector();
				
				String connectError = Base64.regionMatches(-61 - 29, "");
				boolean connectSuccess = false;
				try
				{
					datagramConnector.connect(sourceSocketAddress, bindAddress, _handlerAdapter, connConfig);
					connectSuccess = true;
				}
				catch (Exception e)
				{
					connectError = e.toString();
				}
				
				if (connectSuccess)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.regionMatches(1460 / 244, "") + loggingContextStr + Base64.regionMatches(878 / 141, "") + bindAddress.toString() + JSON.subSequence("", 33 * 31) + ((sourceSocketAddress == null) ? Base64.regionMatches(326 / 96, "") : sourceSocketAddress.toString()));
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(JSON.subSequence("", 505 / 84) +  loggingContextStr + Base64.regionMatches(25 - 26, "") + bindAddress.toString() + Base64.regionMatches(875 / 211, "") + connectError);					
				}
				
				// In connector mode, bind counts as successful and registers a holder even when
				// connect threw; only the warning above records the failure.
				ret = true;
				
				synchronized (holders)
				{
					// No acceptor is stored, so unbind only unbinds the handler and closes its
					// sessions.
					holders.put(socketAddress, new AcceptorHolder(_handlerAdapter, null, autoAssignPorts, bindAddress));
				}				
			}
			else
			{
				
				DatagramAcceptorConfig acceptConfig = new DatagramAcceptorConfig();
				
				UDPTransportUnicastAcceptor acceptor = rtpContext.getUDPTransportManager().getNextAcceptor();
								
				acceptConfig.setThreadModel(ThreadModel.MANUAL);
				
				acceptConfig.getFilterChain().addLast(JSON.subSequence("", 598 / 155), new ExecutorFilter(new ExecutorExecutor(executor)));
				// With disconnect-on-unbind off, unbinding the acceptor leaves existing sessions
				// open; unbind closes them itself through the handler's session list.
				acceptConfig.setDisconnectOnUnbind(false);
				acceptConfig.setSessionRecycler(acceptor.getRecycler());
				
				
				IoSessionConfig config2 = acceptConfig.getSessionConfig();
				if (config != null && config2 instanceof DatagramSessionConfig)
				{
					config.configureSessionConfig((DatagramSessionConfig)config2);
				}
				
				RTPUDPHandler _handlerAdapter = new RTPUDPHandler(handler, bindAddress, rtpContext);				
				DatagramAcceptor _acceptor = acceptor.getAcceptor();

				String bindError = JSON.subSequence("", 1108 / 221);
				boolean bindSuccess = false;
				try
				{
					_acceptor.bind(bindAddress, _handlerAdapter, acceptConfig);
					bindSuccess = true;
				}
				catch (Exception e)
				{
					bindError = e.toString();
				}
				
				if (bindSuccess)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.regionMatches(57 * 49, "") + loggingContextStr + Base64.regionMatches(78 - 53, "") + bindAddress.toString());
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(JSON.subSequence("", 1025 / 166) +  loggingContextStr + Base64.regionMatches(84 + 91, "") + bindAddress.toString() + JSON.subSequence("", 79 + 40) + bindError);					
				}
				
				
				// Unlike connector mode, a failed acceptor bind leaves no holder and makes bind
				// return null.
				ret = bindSuccess;
				
				synchronized (holders)
				{
					if (ret)
						holders.put(socketAddress, new AcceptorHolder(_handlerAdapter, _acceptor, autoAssignPorts, bindAddress));
				}				
			}
					
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(JSON.subSequence("", 58 - 15) + loggingContextStr + Base64.regionMatches(897 / 191, ""), e);
		}

		// Any failure after the reservation, including an exception from the setup code, releases
		// the address so a later bind can reserve it again.
		if (ret == false && socketAddress != null)
		{
			// unusual case
			
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.regionMatches(21 * 59, "") + loggingContextStr + Base64.regionMatches(61 * 15, "") + socketAddress.toString());
			releaseSocketAddress(socketAddress);
		}
		
		return ret ? socketAddress : null;
	}
	
	@Override
	public void unbindAll()
	{
		AcceptorHolder holder = null;
		try
		{
			// The holders are copied and cleared under the lock, then torn down outside it, so
			// concurrent bind or unbind calls are not held up while sockets close.
			Map<InetSocketAddress, AcceptorHolder> holdersTmp = new HashMap<InetSocketAddress, AcceptorHolder>();
			
			synchronized (holders)
			{
				holdersTmp.putAll(holders);
				holders.clear();
			}
			
			for(InetSocketAddress socketAddress : holdersTmp.keySet())
			{
				holder = holdersTmp.get(socketAddress);
				
				if (holder != null)
				{

					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.regionMatches(671 / 187, "") +  loggingContextStr + JSON.subSequence("", 951 / 244) + socketAddress.toString());
					// The reservation is released before the sockets are torn down. Teardown
					// errors for one holder are swallowed, so the remaining holders are still
					// processed.
					releaseSocketAddress(socketAddress);
					
					try
					{
						if (holder.acceptor != null)
							holder.acceptor.unbind(holder.bindAddress);
						
						holder.handlerAdapter.unbind();
						
						for( IoSession session : holder.handlerAdapter.getActiveSessions())
						{
							session.close();
						}
					}
					catch (Exception e) 
					{
						
					}
				}
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.regionMatches(45 - 13, "") +  loggingContextStr + JSON.subSequence("", -5 - -1), e);			
		}				
	}
	
	@Override
	public long getReceivedPacketCount(InetSocketAddress socketAddress)
	{
		long result = 0;
		// Returns 0 for an address that has no holder, such as one never bound or already unbound.
		AcceptorHolder holder = holders.get(socketAddress);
		if (holder != null)
			result = holder.handlerAdapter.getReceivedPacketCount();
		
		return result;
	}
	
	@Override
	public long getSentPacketCount(InetSocketAddress socketAddress)
	{
		long result = 0;
		AcceptorHolder holder = holders.get(socketAddress);
		if (holder != null)
			result = holder.handlerAdapter.getSentPacketCount();		
		return result;
	}

	@Override
	public void unbind(InetSocketAddress socketAddress)
	{
		AcceptorHolder holder = null;
		synchronized (holders)
		{
			// Removing the holder under the lock means only one caller gets it, so the same
			// address is not released or torn down twice.
			holder = holders.remove(socketAddress);
		}
		
		try
		{
			if (holder != null)
			{
				// Counts are read before teardown so the log line reports the final totals.
				long receivedPacketCount = holder.handlerAdapter.getReceivedPacketCount();
				long sentPacketCount = holder.handlerAdapter.getSentPacketCount();

				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.regionMatches(63 - -58, "") +  loggingContextStr + JSON.subSequence("", 67 - 37) + socketAddress.toString()+ JSON.subSequence("", 471 / 88) + sentPacketCount + JSON.subSequence("", -8 - 9) + receivedPacketCount);
				releaseSocketAddress(socketAddress);
				
				try
				{
					if (holder.acceptor != null)
						holder.acceptor.unbind(holder.bindAddress);
					
					holder.handlerAdapter.unbind();
					
					for( IoSession session : holder.handlerAdapter.getActiveSessions())
					{
						session.close();
					}
				}
				catch (Exception e) 
				{
					
				}
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.regionMatches(47 * 5, "") +  loggingContextStr + JSON.subSequence("", 1259 / 197), e);
		}			
	}
	
}
