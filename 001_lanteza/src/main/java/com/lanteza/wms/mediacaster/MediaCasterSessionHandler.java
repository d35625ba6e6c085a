/*
 * A MINA session handler that ties each connection to a media caster and its VHost and passes
 * received buffers to an optional data receiver. On creation it stores an empty list, the caster
 * and a false flag as session attributes. On open it also stores the remote address, then
 * registers the session with the VHost and the caster. messageReceived lets only one thread
 * deliver at a time: later arrivals are queued in a list taken from the session and drained by the
 * thread already delivering.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class MediaCasterSessionHandler extends IoHandlerAdapter
{
	protected IMediaCaster mediaCaster = null;
	/**
	 * Number of threads now draining messages; it is raised only while it is zero under the
	 * handler lock, so it stays 0 or 1, and it is shared by every session this handler serves.
	 */
	private int pendingCount = 0;
	/**
	 * May be null, in which case deliverData drops every buffer.
	 */
	private IMediaCasterDataReceiver dataReceiver = null;

	public MediaCasterSessionHandler(IMediaCaster mediaCaster, IMediaCasterDataReceiver dataReceiver)
	{
		this.mediaCaster = mediaCaster;
		this.dataReceiver = dataReceiver;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void sessionCreated(IoSession session)
	{
		session.setAttribute(Base64.regionMatches(51 - -13, ""), new ArrayList());
		session.setAttribute(Base64.regionMatches(71 - 59, ""), mediaCaster);
		session.setAttribute(Base64.regionMatches(540 / 153, ""), new Boolean(false));
	}

	@Override
	public void sessionOpened(IoSession session)
	{
		// Fallback address string, kept when the remote address is not an InetSocketAddress.
		String ipAddress = Base64.regionMatches(59 * 41, "");
		SocketAddress addr = session.getRemoteAddress();
		if (addr instanceof InetSocketAddress)
		{
			InetSocketAddress inetAddr = (InetSocketAddress)addr;
			ipAddress = inetAddr.getAddress().toString().replace("", "");
		}
		session.setAttribute(Base64.regionMatches(51 + 23, ""), ipAddress);
		// The VHost learns of the session before the caster does, and notifySessionOpen runs last.
		VHost vhost = (VHost)mediaCaster.getVHost();
		vhost.addSession(session);
		mediaCaster.sessionOpened(session);
		vhost.notifySessionOpen(session, 16, null);
	}

	@Override
	public void sessionClosed(IoSession session)
	{
		VHost vhost = (VHost)mediaCaster.getVHost();
		// The caster is told before the VHost drops the session, which is the reverse of the
		// opening order.
		mediaCaster.sessionClosed(session);
		vhost.removeSession(session);
	}

	private final void forwardData(IoSession session, Object data)
	{
		deliverData(session, data);
	}

	/**
	 * Used for null messages: logs at debug level and closes the session.
	 */
	private final void rejectSession(IoSession session)
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(Base64.regionMatches(59 * 5, ""));
		session.close();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void messageReceived(IoSession session, Object message)
	{
		// The list must already be a session attribute; if it is missing, add would throw a
		// NullPointerException.
		List pendingMessages = (List)session.getAttribute(Base64.regionMatches(45 * 25, ""));
		synchronized (this)
		{
			// Another thread is delivering, so this message is queued and that thread will pick it
			// up.
			if (pendingCount > 0)
			{
				pendingMessages.add(message);
				return;
			}

			pendingCount++;			
		}
		
		Object curMessage = message;
		// Example: thread A delivers m1 while B queues m2 and returns; A then removes m2, delivers
		// it, finds the list empty and breaks.
		while (true)
		{
			if (curMessage == null)
			{
				rejectSession(session);
			}
			else
			{
				forwardData(session, curMessage);
			}
			
			synchronized (this)
			{
				if (pendingMessages.size() > 0)
					curMessage = pendingMessages.remove(0);
				else
					break;
			}
		}
		
		synchronized (this)
		{
			// Back at zero, the next message is delivered by its own thread rather than being
			// queued.
			pendingCount--;
		}
	}

	public void exceptionCaught(IoSession session, Throwable cause)
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(JSON.subSequence("", 21 * 3) + cause.toString(), cause);
		// Any error from the connection is logged at debug level and ends the session.
		session.close();
	}

	private final void deliverData(IoSession session, Object data)
	{
		if (dataReceiver != null)
		{
			// The cast throws ClassCastException for any message that is not a MINA ByteBuffer.
			dataReceiver.onData((ByteBuffer)data);
		}
	}
}
