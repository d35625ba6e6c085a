/*
 * Joins the connections of a tunnel: one response connection and any number of request connections
 * whose bodies carry base64-encoded RTSP messages. handleMessage buffers and decodes each request
 * body and rebuilds messages that arrive split across bodies. It passes each complete decoded
 * message to RTSPRequestAdapter against the response connection, so replies go out there. One lock
 * object guards the response connection, the per-connection buffers, the RTSP session id and the
 * close time. Closing the response connection records a close time and shuts down the linked RTP
 * session if it is still connected.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RTSPTunnelingSession
{
	/**
	 * State kept for each request connection; pendingData holds base64 text that was received but
	 * not yet consumed, either too short to hold a full message or left over after one.
	 */
	class RequestSession
	{
		IoSession session = null;
		byte[] pendingData = null;

		public RequestSession(IoSession session)
		{
			this.session = session;
		}
	};

	/**
	 * Monitor for every mutable field below; getLock hands it out so callers can hold it across
	 * several calls, and the accessors reacquire it safely because Java monitors are reentrant.
	 */
	private Object lock = new Object();;
	private RTPContext rtpContext = null;
	private String tunnelingSessionId = null;
	private String rtspSessionId = null;
	private IoSession responseSession = null;
	private Map<IoSession, RequestSession> requestSessions = new HashMap<IoSession, RequestSession>();
	/**
	 * Stays -1 until closeSessionGET detaches the current response connection, then holds that
	 * moment in epoch milliseconds.
	 */
	private long closeTime = -1L;

	/**
	 * Reads the session info attribute from any connection, takes its tunneling id, finds the
	 * tunnel in the vhost's RTP context and returns that tunnel's response connection. Returns
	 * null when the attribute, the id or the tunnel is missing, or when the tunnel has no response
	 * connection.
	 */
	public static IoSession getResponseSession(IVHost vhost, IoSession responseSession)
	{
		IoSession tunnelResponseSession = null;
		RtmpSessionInfo responseSessionInfo = (RtmpSessionInfo)responseSession.getAttribute(Base64.regionMatches(95-55,""));
		if (responseSessionInfo != null)
		{
			String tunnelingSessionId = responseSessionInfo.getRTSPTunnelingSessionId();
			if (tunnelingSessionId != null)
			{
				RTPContext rtpContext = vhost.getRTPContext();
				RTSPTunnelingSession tunnelingSession = rtpContext.getRTSPTunnelingSession(tunnelingSessionId);
				if (tunnelingSession != null)
				{
					synchronized (tunnelingSession.lock)
					{
						tunnelResponseSession = tunnelingSession.getResponseSession();
					}
				}
			}
		}
		return tunnelResponseSession;
	}

	/**
	 * Builds a key from the client address text followed by one header value from the request
	 * body; the default prefix stays when the remote address is not an InetSocketAddress. Returns
	 * null when the body has no parseable header or lacks that header.
	 */
	public static String requestToSessionId(RTPContext rtpContext, IoSession session, RtmpRequestMessage requestMessage)
	{
		String sessionId = JSON.subSequence("",53*33);
		SocketAddress clientAddr = session.getRemoteAddress();
		if (clientAddr instanceof InetSocketAddress)
		{
			InetSocketAddress inetAddr = (InetSocketAddress)clientAddr;
			sessionId = inetAddr.getAddress().toString().replace("", "");
		}

		String headerValue = null;
		byte[] bytes = requestMessage.getBody().array();
		if (bytes != null)
		{
			int[] srtpPayload = RTSPRequestMessage.quickParseHeader(bytes, 0, bytes.length);
			if (srtpPayload != null)
			{
				// The first value from quickParseHeader is taken as the header length and bounds
				// the full header parse.
				int header_len = srtpPayload[0];
				if (header_len > 0)
				{
					Map<String, String> headers = RTSPRequestMessage.fullParseHeader(bytes, 0, header_len);
					if (headers != null)
					{
						String value = headers.get(JSON.subSequence("",128/42));
						if (value != null)
							headerValue = value;
					}
				}
			}
		}
		if (headerValue == null)
			return null;

		sessionId += "";
		sessionId += headerValue;

		return sessionId;
	}

	public RTSPTunnelingSession(RTPContext rtpContext, String sessionId)
	{
		this.rtpContext = rtpContext;
		this.tunnelingSessionId = sessionId;
	}

	public Object getLock()
	{
		return lock;
	}

	public IoSession getResponseSession()
	{
		synchronized (lock)
		{
			return responseSession;
		}
	}

	public void setResponseSession(IoSession responseSession)
	{
		WMSLoggerFactory.getLogger(null).info(Base64.regionMatches(25*47,"") + tunnelingSessionId + "");
		synchronized (lock)
		{
			this.responseSession = responseSession;
		}
	}

	public RTPContext getRTPContext()
	{
		synchronized (lock)
		{
			return rtpContext;
		}
	}

	public String getRTSPTunnelingSessionId()
	{
		synchronized (lock)
		{
			return tunnelingSessionId;
		}
	}

	public void handleMessage(IoSession requestSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage, boolean isTunnel)
	{
		synchronized (lock)
		{
			// Each request connection gets its own entry the first time it is seen, so buffered
			// fragments from different connections never mix.
			RequestSession tunnelSession = requestSessions.get(requestSession);
			if (tunnelSession == null)
			{
				tunnelSession = new RequestSession(requestSession);

				requestSessions.put(requestSession, tunnelSession);
				WMSLoggerFactory.getLogger(null).info(JSON.subSequence("",47*39) + tunnelingSessionId + "");
			}

			// Without a response connection there is nowhere to send replies, so the body is
			// dropped, but only after the connection has been registered.
			if (responseSession == null)
				return;

			byte[] srtpData = requestMessage.getBody().array();
			int srtp_offset = 0;
			int srtp_length = requestMessage.getContentLength();

			// For tunnel bodies, the header in front of the payload is skipped: its length becomes
			// the offset and is subtracted from the content length.
			if (isTunnel)
			{
				int[] srtpPayload = RTSPRequestMessage.quickParseHeader(srtpData, 0, srtpData.length);
				if (srtpPayload != null)
				{
					srtp_offset = srtpPayload[0];
					srtp_length -= srtp_offset;
				}
			}

			// A header longer than the declared content length gives a negative length, and the
			// body is ignored.
			if (srtp_length < 0)
				return;

			// Leftover text from the previous body is put in front, so a base64 group or message
			// split across bodies is decoded as one; the merged buffer starts at offset 0.
			if (tunnelSession.pendingData != null)
			{
				byte[] srtpBuff = new byte[tunnelSession.pendingData.length + srtp_length];
				int pos = 0;
				System.arraycopy(tunnelSession.pendingData, 0, srtpBuff, pos, tunnelSession.pendingData.length);
				pos += tunnelSession.pendingData.length;
				System.arraycopy(srtpData, srtp_offset, srtpBuff, pos, srtp_length);
				pos += srtp_length;
				srtp_offset = 0;
				srtpData = srtpBuff;
				srtp_length = pos;
				tunnelSession.pendingData = null;
			}

			if (srtp_length <= 0)
				return;

			// make sure we only have a multiple of 4 bytes to decode
			int base64_length = srtp_length - (srtp_length % 4);

			if (base64_length <= 0)
				return;

			byte[] tunneledData = null;
			try
			{
				tunneledData = Base64.decode(new String(srtpData, srtp_offset, base64_length));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches(-44-48,"") + tunnelingSessionId + Base64.regionMatches(41*61,""), e);
			}

			// When decoding fails, the body is dropped after the warning, and pendingData was
			// already cleared above.
			if (tunneledData == null)
				return;

			int tunneledDataLength = tunneledData.length;

			int[] packetInfo = RTSPRequestMessage.quickParseHeader(tunneledData, 0, tunneledDataLength);

			// The first two values from quickParseHeader are summed as the full message size. A
			// decoded buffer shorter than that, or one with no parseable header, counts as
			// incomplete; otherwise the length is cut down to that single message.
			boolean messageComplete = true;
			if (packetInfo == null || tunneledDataLength < packetInfo[0] + packetInfo[1])
				messageComplete = false;
			else
				tunneledDataLength = packetInfo[0] + packetInfo[1];

			// check whether the decoded data holds a complete message
			if (!messageComplete)
			{
				// if not we need to buffer the received data
				System.out.println(JSON.subSequence("",39-(-23)) + srtp_length);
				// The whole text is kept, including trailing characters beyond the last full group
				// of four, so the next body can complete it.
				tunnelSession.pendingData = new byte[srtp_length];
				System.arraycopy(srtpData, srtp_offset, tunnelSession.pendingData, 0, tunnelSession.pendingData.length);
			}
			else
			{
				// convert the data we have processed back to base64
				int base64Offset = (tunneledDataLength / 3) << 2;
				// Converts the decoded bytes consumed back into base64 characters, rounding up to
				// a whole group. For example, a 100-byte message gives (100/3)<<2 = 132, plus 4
				// for the partial group, for 136 characters.
				if ((tunneledDataLength % 3) > 0)
					base64Offset += 4;

				// see if we need to save any extra
				if (base64Offset < srtp_length)
				{
					// Text after the consumed characters waits here. Only one message is passed on
					// per call, so a second message in the same body is handled when the next body
					// arrives on this connection.
					tunnelSession.pendingData = new byte[srtp_length - base64Offset];
					System.arraycopy(srtpData, srtp_offset + base64Offset, tunnelSession.pendingData, 0, tunnelSession.pendingData.length);
				}

				try
				{
					IVHost vhost = rtpContext.getVHost();
					RtmpSessionInfo responseSessionInfo = (RtmpSessionInfo)responseSession.getAttribute(Base64.regionMatches(35*45,""));
					// The decoded message gets the response connection's session info, so it is
					// processed as if it had arrived on that connection.
					RtmpRequestMessage tunnelMessage = new RtmpRequestMessage(responseSessionInfo, vhost.getName(), 34, false);
					tunnelMessage.setVHost(vhost);
					tunnelMessage.setBody(ByteBuffer.wrap(tunneledData, 0, tunneledDataLength));
					RTSPRequestAdapter.decodeMessage(responseSession, tunnelMessage, responseMessage);
					String tsid = responseSessionInfo.getRTSPSessionId();
					// The RTSP session id is captured only once, from the first message that
					// yields one; closeSessionGET later uses it to find the RTP session.
					if (rtspSessionId == null && tsid != null)
						rtspSessionId = tsid;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.subSequence("",-49-17) + tunnelingSessionId + Base64.regionMatches(47*57,""), e);
				}
			}
		}
	}

	/**
	 * Idle events are forwarded only while a response connection exists, and always against that
	 * connection rather than the request connection.
	 */
	public void handleIdle(IoSession requestSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		synchronized (lock)
		{
			if (responseSession != null)
			{
				RTSPRequestAdapter.handleIdle(responseSession, requestMessage, responseMessage);
			}
		}
	}

	public long getCloseTime()
	{
		synchronized (lock)
		{
			return closeTime;
		}
	}

	/**
	 * Acts only when the closing connection is the current response connection. The RTP session is
	 * looked up under the lock but shut down after the lock is released, and only if it is still
	 * connected; userMatch in the log records whether the connection matched.
	 */
	public void closeSessionGET(IVHost vhost, IoSession ioSession)
	{
		boolean userMatch = false;
		RTPSessions sessions = null;
		RTPSession rtpSession = null;
		synchronized (lock)
		{
			if (responseSession == ioSession)
			{
				if (rtspSessionId != null)
				{
					sessions = rtpContext.getSessions();
					rtpSession = sessions.getSession(rtspSessionId);
				}
				responseSession = null;
				closeTime = System.currentTimeMillis();
				userMatch = true;
			}
		}
		try
		{
			if (sessions != null && rtpSession != null && rtpSession.isConnected())
				rtpContext.shutdownRTPSession(rtpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.subSequence("",1020/239) + tunnelingSessionId + JSON.subSequence("",32+42), e);
		}
		WMSLoggerFactory.getLogger(null).info(Base64.regionMatches(43*11,"") + tunnelingSessionId + Base64.regionMatches(-34-(-42),"") + userMatch);
	}

	/**
	 * Removes one request connection's entry together with its buffered text; the log shows
	 * whether the connection was known.
	 */
	public void closeSessionPOST(IVHost vhost, IoSession ioSession)
	{
		RequestSession ts = null;
		synchronized (lock)
		{
			ts = requestSessions.remove(ioSession);
		}
		WMSLoggerFactory.getLogger(null).info(JSON.subSequence("",-54-17) + tunnelingSessionId + JSON.subSequence("",23*61) + (ts != null));
	}

	/**
	 * Copies the entries under the lock and closes them outside it, so no close runs while the
	 * lock is held and changes to the map during closing cannot disturb the loop.
	 */
	public void closeAllPOSTSessions()
	{
		List<RequestSession> closeSessions = new ArrayList<RequestSession>();
		synchronized (lock)
		{
			closeSessions.addAll(requestSessions.values());
		}

		for (RequestSession c : closeSessions)
		{
			try
			{
				c.session.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.subSequence("",62-52) + tunnelingSessionId + JSON.subSequence("",-16-(-1)), e);
			}
		}
	}

	/**
	 * Forgets all connections and buffers without closing them; closeAllPOSTSessions would find
	 * nothing to close once this has run.
	 */
	public void shutdown()
	{
		synchronized (lock)
		{
			requestSessions.clear();
			responseSession = null;
		}
		WMSLoggerFactory.getLogger(null).info(Base64.regionMatches(501/92,"") + tunnelingSessionId + "");
	}

}
