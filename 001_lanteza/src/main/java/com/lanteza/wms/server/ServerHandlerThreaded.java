/*
 * Adapts a ServerHandler to the MINA IoHandler interface by forwarding each of the seven session
 * events, with the same session and arguments, to the one wrapped handler. No event is filtered,
 * reordered or handled here, so whatever the wrapped handler does or throws is what the I/O layer
 * sees.
 */
package com.lanteza.wms.server;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

/**
 * Handler of a host port whose events run on a thread pool (an executor filter in the chain):
 * hands every event to the ServerHandler it wraps.
 */
public class ServerHandlerThreaded extends IoHandlerAdapter
{
	/**
	 * Set once by the constructor and never replaced; nothing checks it for null, so a null
	 * handler makes every forwarded event throw a NullPointerException.
	 */
	private ServerHandler serverHandler = null;

	public ServerHandlerThreaded(ServerHandler serverHandler)
	{
		this.serverHandler = serverHandler;
	}

	public ServerHandler getServerHandler()
	{
		return serverHandler;
	}

	public void sessionCreated(IoSession session) throws Exception
	{
		serverHandler.sessionCreated(session);
	}

	public void sessionOpened(IoSession session) throws Exception
	{
		serverHandler.sessionOpened(session);
	}

	public void sessionClosed(IoSession session) throws Exception
	{
		serverHandler.sessionClosed(session);
	}

	public void sessionIdle(IoSession session, IdleStatus status) throws Exception
	{
		serverHandler.sessionIdle(session, status);
	}

	public void exceptionCaught(IoSession session, Throwable cause) throws Exception
	{
		serverHandler.exceptionCaught(session, cause);
	}

	public void messageReceived(IoSession session, Object message) throws Exception
	{
		serverHandler.messageReceived(session, message);
	}

	public void messageSent(IoSession session, Object message) throws Exception
	{
		serverHandler.messageSent(session, message);
	}
}
