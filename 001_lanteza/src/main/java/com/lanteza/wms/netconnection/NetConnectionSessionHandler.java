package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;

public class NetConnectionSessionHandler extends IoHandlerAdapter
{
	private INetConnection connection = null;
	private String vhostName = "";

	public NetConnectionSessionHandler(INetConnection connection)
	{
		super();
		this.connection = connection;
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(JSON.subSequence("", 495 / 122));
		
		vhostName = connection.getAppInstance().getVHost().getName();
	}

	private final RtmpSessionInfo getSessionInfo(IoSession session)
	{
		return (RtmpSessionInfo)session.getAttribute(JSON.subSequence("", 422 / 97));
	}

	public void sessionCreated(IoSession session)
	{
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(JSON.subSequence("", 58 - 38));

		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, Base64.regionMatches(26 + 85, ""));
		session.setAttribute(JSON.subSequence("", 67 + 25),sessionInfo);		
		session.setAttribute(JSON.subSequence("", 21 + 5), connection);
		
		((VHost)connection.getAppInstance().getVHost()).addSession(session);
	}

	public void sessionClosed(IoSession session)
	{
		((VHost)connection.getAppInstance().getVHost()).removeSession(session);

		// let the idle handler know if we have one
		INetConnectionIdle idleHandler = connection.getIdleHandler();
		if (idleHandler != null)
			idleHandler.onSessionClosed(connection, session);
	}
	
	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(JSON.subSequence("", 309 / 55));
		
		String ipAddress = Base64.regionMatches(19 * 29, "");
		SocketAddress socketAddress = session.getRemoteAddress();
		if (socketAddress instanceof InetSocketAddress)
		{
			ipAddress = ((InetSocketAddress)socketAddress).getAddress().toString().replace("","");
		}

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.subSequence("", 104 + 58));
		sessionInfo.setProtocol(1);
		sessionInfo.setIpAddress(ipAddress);
		
		RtmpResponseMessage connectResponse = new RtmpResponseMessage(vhostName);
		dispatch(session, sessionInfo, null, connectResponse);

		// let the idle handler know if we have one
		INetConnectionIdle idleHandler = connection.getIdleHandler();
		if (idleHandler != null)
			idleHandler.onSessionOpened(connection, session);
	}

	private final void processRequest(IoSession session, Object message)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.regionMatches(245 / 37, ""));
		RtmpRequestMessage request = (RtmpRequestMessage)message;
		RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
		
		dispatch(session, sessionInfo, request, response);		
	}

	private final void handleIdle(IoSession session)
	{
		// let the idle handler know if we have one
		INetConnectionIdle idleHandler = connection.getIdleHandler();
		if (idleHandler != null)
			idleHandler.onIdle(connection, session);
		
		// build an idle request and dispatch it to the connection
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.regionMatches(32 + 38, ""));
		RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
		RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, connection.getAppInstance().getVHost().getName(), connection.getProtocol(), false);
		request.setType(3);
		request.setLastReadTime(System.currentTimeMillis()-session.getLastReadTime());
		
		dispatch(session, sessionInfo, request, response);
	}

	public void sessionIdle(IoSession session, IdleStatus status)
	{
		// try to become the active message processor
		Object message=null;
	
		RtmpSessionInfo sessionInfo = getSessionInfo(session);
		synchronized(this)
		{
			if(sessionInfo.getInHandler()>0)
			{
				// someone else is processing data. append the message
				// and leave
				sessionInfo.addMessageQueue(null);
				return;
			}
			
			// increment the commitment to handling data
			sessionInfo.incInHandler();
		}
		
		// while we're still busy reading data
		do
		{
			// process the current message
			if (message == null)
				handleIdle(session);
			else
				processRequest(session,message);
				
			// then check to see if someone else put a message in the
			// queue
			synchronized(this)
			{
				// remember whether the message just handled was an idle (null) message
				boolean bNullMessage = message==null;
				if(!sessionInfo.isMessageQueueEmpty())
				{
					message = sessionInfo.getFirstMessageQueue();
					if(message==null && bNullMessage && sessionInfo.isMessageQueueEmpty())
					{
						// remove the commitment to processing data
						// and exit
						sessionInfo.decInHandler();
						return;
					}
				}
				else
				{
					// remove the commitment to processing data
					// and exit
					sessionInfo.decInHandler();
					return;
				}
			}
		} while(true);
	}

	public void messageReceived(IoSession session, Object message)
	{
		// try to become the active message processor
		RtmpSessionInfo sessionInfo = getSessionInfo(session);
		synchronized(this)
		{
			if(sessionInfo.getInHandler()>0)
			{
				// someone else is processing data. append the message
				// and leave
				sessionInfo.addMessageQueue(message);
				return;
			}
			
			// increment the commitment to handling data
			sessionInfo.incInHandler();
		}
		
		// while we're still busy reading data
		do
		{
			// process the current message
			if (message == null)
				handleIdle(session);
			else
				processRequest(session,message);
				
			// then check to see if someone else put a message in the
			// queue
			synchronized(this)
			{
				// remember whether the message just handled was an idle (null) message
				boolean bNullMessage = message==null;
				if(!sessionInfo.isMessageQueueEmpty())
				{
					message = sessionInfo.getFirstMessageQueue();
					if(message==null && bNullMessage && sessionInfo.isMessageQueueEmpty())
					{
						// remove the commitment to processing data
						// and exit
						sessionInfo.decInHandler();
						return;
					}
				}
				else
				{
					// remove the commitment to processing data
					// and exit
					sessionInfo.decInHandler();
					return;
				}
			}
		} while(true);
	}

	public void exceptionCaught(IoSession session, Throwable cause)
	{
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(Base64.regionMatches(417 / 86, "") + cause.toString());
		
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.regionMatches(22 - 8, ""));

		sessionInfo.setOpen(false);
		sessionInfo.setClosed(true);
		sessionInfo.setClientId(-1);
		
		session.close();
	}

	private final void dispatch(IoSession session, RtmpSessionInfo sessionInfo, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RtmpSessionInfo mainSessionInfo = getSessionInfo(session);
		
		NetConnectionAdapter.service(connection, request, response);

		int protocol = sessionInfo.getProtocol();

		if(response.getContentLength()>0)
		{
			if (protocol==1 || protocol==4) 
			{
				// write only the body without waiting for the write to complete
				session.write(response.getBody());
			}
			else
			{
				WriteFuture future = session.write(response);
				future.join();
			}
		}
		
		if (!mainSessionInfo.isDidNotifySessionOpen())
		{
			((VHost)connection.getAppInstance().getVHost()).notifySessionOpen(session, 17, null);
			mainSessionInfo.setDidNotifySessionOpen(true);
		}
		
		if (response.isDidClose())
		{
			sessionInfo.setOpen(false);
			sessionInfo.setClosed(true);
			sessionInfo.setClientId(-1);
			
			session.close();
		}
	}
}
