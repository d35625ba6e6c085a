/*
 * Connects RTSP traffic from the server's generic request/response path to RTP sessions and their
 * handlers. service is the entry point for each request: it first replays any deferred request
 * stored on the connection's RtmpSessionInfo, then dispatches on request type 2 (incoming data) or
 * 3 (idle) and on protocol 38/39 for tunneled GET/POST connections. decodeMessage splits buffered
 * bytes into '$'-framed interleaved packets and text requests, and keeps any incomplete tail as a
 * leftover for the next call. handleMessage finds or creates the RTPSession through getSession,
 * picks an authentication handler and calls the matching RTSPCore method. The idle and close paths
 * enforce write-backlog limits and tear down sessions and tunnels.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostRTSPRequestValidator;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

/**
 * All members are static and the class holds no fields, so all shared state lives in
 * RtmpSessionInfo, RTPSessions, RTPContext and the tunneling sessions passed through these calls.
 */
public class RTSPRequestAdapter {
	
	/**
	 * Looks up an existing RTP session using only the RTSP session id stored on the connection's
	 * session info, and never creates one. Returns null when the vhost, its RTP context, the
	 * session table or the stored id is missing. handleIdle uses it because idle requests carry no
	 * parsed RTSP message.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage rtmpRequest)
	{
		IVHost vhost = rtmpRequest.getVHost();
		if (vhost == null)
			return null;
		
		RTPContext context = vhost.getRTPContext();
		if (context == null)
			return null;
		RTPSessions sessions = context.getSessions();
		if (sessions == null)
			return null;

		RTPSession session = null;
		String sessionId = null;
		
		// sessionId is still null here, so the id always comes from the session info.
		if (sessionId == null)
		{
			RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
			if (sessionInfo != null)
				sessionId = sessionInfo.getRTSPSessionId();
		}

		if (sessionId != null)
			session = sessions.getSession(sessionId);
		
		return session;
	}
	
	@SuppressWarnings("unused")
	public static RTPSession getSession(IoSession ioSession, RTSPRequestMessage rtspRequest, boolean createIfMissing, boolean lastDefer)
	{
		RTPSession session = null;
		RtmpSessionInfo sessionInfo = rtspRequest.getWMSSessionInfo();

		IVHost vhost = rtspRequest.getVHost();
		RTPSessions sessions = vhost.getRTPContext().getSessions();
		
		String sessionId = null;
		// Marks that the id came from the request message itself, so it is not written back onto
		// the request at the end.
		boolean wasHandled = false;
		if (sessionId == null)
		{
			sessionId = rtspRequest.getSessionId();
			if (sessionId != null)
				wasHandled = true;
		}
		
		if (sessionId == null)
			sessionId = rtspRequest.getHeader(JSON.subSequence("", 885));
		
		if (sessionId != null)
		{
			session = sessions.getSession(sessionId);
			// Clearing a stale id lets the creation branch below run and build a fresh session.
			if (session == null)
				sessionId = null;
		}

		
		if (sessionId == null && createIfMissing)
		{
			RTPUrl rtpUrl = getRTPUrl(rtspRequest, lastDefer);
			String appName = rtpUrl.getAppName();
			String appInstanceName = rtpUrl.getAppInstanceName();
			
			IApplication application = null;
			IApplicationInstance appInstance = null;
			IAuthenticateRTSP authenticatePublishHandler = null;
			IAuthenticateRTSP authenticatePlayHandler = null;
			
			// Application and instance lookup runs under the vhost's application write lock, the
			// same lock the connection-counter helpers take. The finally block releases it even
			// when the lookup throws, and a failed lookup leaves appInstance null, which skips
			// session creation.
			WMSReadWriteLock lock = vhost.getApplicationLock();
			lock.writeLock().lock();
			try
			{
				application = vhost.getApplication(appName);
				if (application != null)
					appInstance = application.getAppInstance(appInstanceName);
				else
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(JSON.subSequence("", 2475)+appName+Base64.regionMatches(561, ""));
			}
			catch(Exception e) {
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.subSequence("", -52), e);
			}
			finally
			{
				lock.writeLock().unlock();
			}

			if (appInstance != null)
			{
				// The instance's RTP properties may override the connection's RTSP request
				// timeout, with the current value as the default. service later compares a pending
				// request's age against this value.
				int RTSPRequestTimeout = appInstance.getRTPProperties().getPropertyInt(JSON.subSequence("", 34), sessionInfo.getRTSPRequestTimeout());
				sessionInfo.setRTSPRequestTimeout(RTSPRequestTimeout);

				
				String rtspPublishAuthHandlerName = appInstance.getRTPPublishAuthenticationMethod();
				String rtspPlayAuthHandlerName = appInstance.getRTPPlayAuthenticationMethod();
				// Handlers are created only when both the publish and play method names are set.
				// Equal names share one instance for both roles; different names create two
				// instances, each kept only if it implements IAuthenticateRTSP. A role left null
				// makes getAuthenticateHandler return null, and handleMessage then answers 403.
				if (rtspPublishAuthHandlerName != null && rtspPlayAuthHandlerName != null)
				{
					IAuthenticate authInstance = null;
					if (rtspPublishAuthHandlerName.equals(rtspPlayAuthHandlerName))
					{
						authInstance = AuthenticationFactory.createInstance(appInstance, rtspPublishAuthHandlerName);
						if (authInstance != null)
						{
							authenticatePublishHandler = (IAuthenticateRTSP)authInstance;
							authenticatePlayHandler = (IAuthenticateRTSP)authInstance;
						}						
					}
					else
					{
						authInstance = AuthenticationFactory.createInstance(appInstance, rtspPublishAuthHandlerName);
						if (authInstance != null && authInstance instanceof IAuthenticateRTSP)
							authenticatePublishHandler = (IAuthenticateRTSP)authInstance;
						authInstance = AuthenticationFactory.createInstance(appInstance, rtspPlayAuthHandlerName);
						if (authInstance != null && authInstance instanceof IAuthenticateRTSP)
							authenticatePlayHandler = (IAuthenticateRTSP)authInstance;
					}
				}
			}

			if (appInstance != null)
			{
				// The id comes from the session table, but the session is only registered with
				// addSession at the end of this block, after all of its fields are filled in.
				sessionId = sessions.getNextSessionId();
				session = new RTPSession(sessionId);
				
				boolean isDebug = appInstance.getRTPProperties().getPropertyBoolean(Base64.regionMatches(759, ""), session.isDebugRTSPSession());
				session.setDebugRTSPSession(isDebug);
				session.setRTSPTunnelingSessionId(sessionInfo.getRTSPTunnelingSessionId());

				
				//	Validate connection with the connection counter
				session.setAppInstance(appInstance);
				session.setIoSession((BaseIoSession)ioSession);	
				
				// validateNewConnection2 returns the byte array on acceptance and null on refusal.
				// On refusal the session is marked invalid and not connected, and a rejection with
				// reason 0 is recorded. On acceptance verifyChecksum checks the returned bytes
				// before the acceptance is recorded. On both paths the array from reject/accept
				// goes to logChecksumMismatch, which ends the process on any mismatch.
				byte v[] = validateNewConnection2(appInstance, session);
				if (v == null)
				{
					session.setSessionValid(false);
					v = rejectConnection2(appInstance, session, 0);
					session.setConnected(false);					
					logChecksumMismatch(v);
				}
				else
				{
					verifyChecksum(v);
					v = acceptConnection2(appInstance, session);
					session.setConnected(true);
					logChecksumMismatch(v);
				}
				
				// The referrer comes from one header, with a second header as fallback when the
				// first is absent.
				String userAgent = rtspRequest.getHeader(JSON.subSequence("", 165));
				if (userAgent == null)
					userAgent = rtspRequest.getHeader(JSON.subSequence("", 851));
				session.setReferrer(userAgent);
				
                String serverUri = "";
                String serverIp = null;
                // 554 is the standard RTSP port. It stays in place unless the parsed URI gives a
                // positive port.
                int serverPort = 554;        	
                String serverQueryStr = null;
                
                String uriStr = rtspRequest.getHeader(Base64.regionMatches(-22, ""));
				serverUri = uriStr;
				
                if (serverUri != null)
                {
                    int pos1 = serverUri.indexOf("");
                    if (pos1 >= 0)
                        serverUri = serverUri.substring(0,pos1);
                }

				// A java.net.URI is built only when the header contains a given marker. A parse
				// failure is swallowed and leaves queryUri null, which leads to the plain string
				// search below. Host, port and query are each copied only when the URI supplies
				// them.
				URI queryUri = null;
                if (uriStr != null && uriStr.indexOf(Base64.regionMatches(-31, ""))>=0)
                {
                    try {queryUri = new URI(uriStr);} catch(Exception e) {}
                }
                
                if (queryUri != null)
                {
                    if (queryUri.getHost() != null)
                    	serverIp = queryUri.getHost();
                    if (queryUri.getPort() > 0)
                    	serverPort = queryUri.getPort();
                    if (queryUri.getQuery() != null)
                        serverQueryStr = queryUri.getQuery();
                }
                else if (uriStr != null)
                {
                    // Without a parsed URI, the query string is everything after the found
                    // position; the +1 skips the separator character itself.
                    int qsPos = uriStr.indexOf("");
                    if (qsPos >= 0) 
                    {
                        serverQueryStr = uriStr.substring(qsPos + 1);
                    }
                }
                
                session.setUri(serverUri);
                session.setServerIp(serverIp);
                session.setServerPort(serverPort);
                session.setQueryStr(serverQueryStr);
				
                
				// userAgent is reused here for a different header than the referrer lookup above.
				userAgent = rtspRequest.getHeader(JSON.subSequence("", 6));
				session.setUserAgent(userAgent);
				
				
				String cookies = rtspRequest.getHeader(Base64.regionMatches(3, ""));
				session.setCookieStr(cookies);
				
				session.setAuthenticatePublishHandler(authenticatePublishHandler);
				session.setAuthenticatePlayHandler(authenticatePlayHandler);

				if (appInstance == null)
					session.setSessionValid(false);
				
				session.setIp(rtspRequest.getIp());
				// The write listener is attached before addSession and notifySessionCreate, so the
				// session is fully wired by the time other code can first find it in the table.
				ioSession.addWriteListener(session.getRTPWriteListener());
				sessions.addSession(session);
				sessions.notifySessionCreate(appInstance, session);
			}
		}
		
		// A resolved or newly created id is stored on the request for later handlers. An id that
		// was read from the request is left untouched.
		if (sessionId != null)
		{
			if (wasHandled == false)
				rtspRequest.setSessionId(sessionId);
		}
		
		// Every returned session is touched, whether it was found or newly created.
		if (session != null)
			session.touch();
		
		return session;
	}

	/**
	 * Decodes with the configured charset name and prints the input and result to standard output.
	 * On any exception it logs and returns the input unchanged.
	 */
	public static String urlDecode(String value)
	{
		String ret = value;
		
		try
		{
			ret = URLDecoder.decode(ret, Base64.regionMatches(5, ""));
			System.out.println(Base64.regionMatches(6, "")+value+""+ret);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.regionMatches(1419, "")+value+JSON.subSequence("", -72), e);
		}
		
		return ret;
	}
	
	/**
	 * Encodes the value, then each replace call deletes every occurrence of its target sequence
	 * from the encoded text. If encoding throws, the original value is returned and the error is
	 * logged.
	 */
	public static String urlEncode(String value)
	{
		String ret = value;
		
		try
		{
			ret = URLEncoder.encode(value, JSON.subSequence("", -86));
			ret = ret.replace(Base64.regionMatches(163, ""), "");
			ret = ret.replace(JSON.subSequence("", 75), "");
			ret = ret.replace(Base64.regionMatches(170, ""), "");
			ret = ret.replace(JSON.subSequence("", 299), "");
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.subSequence("", 6)+value+Base64.regionMatches(177, ""), e);
		}
		
		return ret;
	}
	
	/**
	 * Builds an RTPUrl from a request header, passing lastDefer to its constructor. Returns null,
	 * with a warning, when the header is missing or parsing throws.
	 */
	public static RTPUrl getRTPUrl(RTSPRequestMessage rtspRequest, boolean lastDefer)
	{
		RTPUrl rtpUrl = null;
		try
		{
			String uriStr = rtspRequest.getHeader(Base64.regionMatches(2109, ""));
			if (uriStr == null)
				WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.subSequence("", 3));
			else
				rtpUrl = new RTPUrl(uriStr, lastDefer);
		}
		catch(Exception e) {WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.subSequence("", 6), e);}
		return rtpUrl;
	}

	/**
	 * Each call first retries a pending (deferred) request. The replay bypasses the validator, and
	 * its lastDefer flag is true once the request is older than the RTSP timeout: with a 5000 ms
	 * timeout, a request created 6000 ms ago is retried with lastDefer true. If the replay defers
	 * again, the current request is not processed in this call. Otherwise, data requests go to
	 * decodeMessage, which consumes the bytes buffered below.
	 */
	static public void service(IoSession ioSession, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		int rtspRequestTimeout = sessionInfo.getRTSPRequestTimeout();
		
		boolean continueProcessing = true;				
		// The pending request is removed here, so it runs once per call unless handleMessage
		// stores it again.
		RtmpRequestMessage pendingRequest = sessionInfo.getAndClearPendingRequest();
		if (pendingRequest != null)
		{
	   		// type 2: incoming data
	   		if (rtmpRequest.getType() == 2)
	   		{
				RtmpLeftover leftover = null;
				int leftoverLength = 0;
				// While a request is pending, new data is not parsed. It is appended after the old
				// leftover bytes; for example, 10 leftover bytes plus a 30-byte body become one
				// 40-byte leftover.
				if (sessionInfo.isLeftover())
				{
					leftover = sessionInfo.getLeftovers().get(0);
					leftoverLength = leftover.len;
					sessionInfo.clearLeftover();
				}
				
				byte[] inBuf = rtmpRequest.getBody().array();
				int inLen = rtmpRequest.getBody().limit();

				int outPos = 0;
				byte[] outBuf = new byte[inLen+leftoverLength];
				
				if (leftover != null)
				{
					System.arraycopy(leftover.buffer, leftover.offset, outBuf, outPos, leftover.len);
					outPos += leftover.len;
				}
				System.arraycopy(inBuf, 0, outBuf, outPos, inLen);

				leftover = new RtmpLeftover();
				leftover.buffer = outBuf;
				leftover.offset = 0;
				leftover.len = outBuf.length;
				
				sessionInfo.addLeftover(leftover);
				// the incoming data is in the leftover now: decodeMessage must not take it again from the body
				rtmpRequest.setBody(ByteBuffer.wrap(new byte[0]));
	   		}
	   		
			// wasHandled is true only if the replayed request deferred again, and in that case the
			// current request waits as well.
			boolean wasHandled = handleMessage(ioSession, pendingRequest, rtmpResponse, true, System.currentTimeMillis()-pendingRequest.getCreateTime() > rtspRequestTimeout, pendingRequest.getBody().array(), pendingRequest.getBody().arrayOffset(), pendingRequest.getBody().limit());
	   		continueProcessing = !wasHandled;
		}
		
		if (continueProcessing)
		{
			// protocol 38: tunneled GET, 39: tunneled POST
			int protocol = rtmpRequest.getProtocol();
	   		// Request types other than 2 and 3 are ignored.
	   		switch (rtmpRequest.getType())
	   		{
   	   			case 2:
					if (protocol == 38)
						handleTunellingGET(ioSession, rtmpRequest, rtmpResponse);
					else if (protocol == 39)
						handleTunellingPOST(ioSession, rtmpRequest, rtmpResponse);
					else
						decodeMessage(ioSession, rtmpRequest, rtmpResponse);					
	    			break;
	   	   		
   	   			case 3:
					if (protocol == 38 || protocol == 39)
						handleTunnelingIdle(ioSession, rtmpRequest, rtmpResponse);
					else
						handleIdle(ioSession, rtmpRequest, rtmpResponse);
	   	   			break;
	   		}
		}
	}
	
	/**
	 * Parses as many complete messages as the buffered bytes allow, with any old leftover placed
	 * in front of the new body. An interleaved frame has a 4-byte header: '$', a channel byte and
	 * a 16-bit big-endian length. A text request's length is the sum of the two values returned by
	 * quickParseHeader. Parsing stops at an incomplete message or right after a deferred one, and
	 * the unconsumed bytes are saved as a new leftover.
	 */
	static public void decodeMessage(IoSession ioSession, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();

		byte[] buffer = rtmpRequest.getBody().array();
		int bufferLength = rtmpRequest.getBody().limit();
		int bufferOffset = 0;
		
		if (sessionInfo.isLeftover())
		{
			RtmpLeftover leftover = sessionInfo.getLeftovers().get(0);
			sessionInfo.clearLeftover();

			byte[] newBuffer = new byte[bufferLength+leftover.len];
			System.arraycopy(leftover.buffer, leftover.offset, newBuffer, 0, leftover.len);
			System.arraycopy(buffer, 0, newBuffer, leftover.len, bufferLength);
			
			buffer = newBuffer;
			bufferLength = buffer.length;
		}

		do 
		{
			if (buffer[bufferOffset] == '$')
			{
				if ((bufferLength-bufferOffset) < 4)
					break;
				
				// For example, header bytes 0x24 0x01 0x02 0x00 give channel 1 and length 512, so
				// 516 bytes must be buffered before the frame is used.
				int contentLength = ((buffer[bufferOffset+2]&0xFF)<<8) + (buffer[bufferOffset+3]&0xFF);

				if ((bufferLength-bufferOffset) < contentLength+4)
					break;

				// Frames for a channel with no registered handler are still skipped over, so
				// parsing stays aligned.
				IRTPMessageHandler interleavedHandler = sessionInfo.getRTPInterleaveHandler(buffer[bufferOffset+1]&0xFF);
				if (interleavedHandler != null)
					interleavedHandler.handleMessage(null, buffer, bufferOffset+4, contentLength);
				bufferOffset += contentLength+4;
			}
			else
			{
				// A null result means the header is not complete yet, and the bytes wait for more
				// data.
				int[] markerPos = RTSPRequestMessage.quickParseHeader(buffer, bufferOffset, bufferLength-bufferOffset);
				if (markerPos == null)
					break;
				
				if ((bufferLength-bufferOffset) < markerPos[0]+markerPos[1])
					break;
				
				boolean wasHandled = handleMessage(ioSession, rtmpRequest, rtmpResponse, false, false, buffer, bufferOffset, markerPos[0]+markerPos[1]);					
				bufferOffset += markerPos[0]+markerPos[1];
				// After a deferred request, parsing stops so that later bytes stay in the leftover
				// behind the pending request.
				if (wasHandled)
					break;
			}
		} while (bufferOffset < bufferLength);
		
		// The tail is copied into its own array starting at offset 0, and the next decodeMessage
		// or service call prepends it.
		if (bufferOffset < bufferLength)
		{
			byte[] copyBuf = new byte[bufferLength-bufferOffset];
			System.arraycopy(buffer, bufferOffset, copyBuf, 0, bufferLength-bufferOffset);

			RtmpLeftover leftover = new RtmpLeftover();
			leftover.buffer = copyBuf;
			leftover.offset = 0;
			leftover.len = copyBuf.length;
			sessionInfo.addLeftover(leftover);
		}
	}

	/**
	 * The session remembers whether it is in play (1) or publish (2) mode. DESCRIBE and PLAY set
	 * play, and ANNOUNCE and RECORD set publish. SETUP sets play only when no mode is set yet, so
	 * a SETUP after ANNOUNCE stays in publish mode. Other methods keep the stored mode. A null
	 * session or a mode of 0 gives a null handler.
	 */
	private static IAuthenticateRTSP getAuthenticateHandler(RTPSession session, int method)
	{
		IAuthenticateRTSP authenticateHandler = null;
		if (session == null)
			return authenticateHandler;

		// lastAuthenticateMethod: 1 = play, 2 = publish
		int lastAuthenticateMethod = session.getLastAuthenticateMethod();
		switch (method)
		{
   			case 0: // unknown
   				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.regionMatches(5, "")+method);
   				break;
	
   			case 1: // DESCRIBE
   				lastAuthenticateMethod = 1;
   				break;
	
   			case 2: // ANNOUNCE
	   			lastAuthenticateMethod = 2;
	   			break;
	
   			case 6: // PLAY
   				lastAuthenticateMethod = 1;
   				break;
	
   			case 7: // RECORD
   				lastAuthenticateMethod = 2;
   				break;
	
   			case 9: // SETUP
   				if (lastAuthenticateMethod == 0)
   					lastAuthenticateMethod = 1;
   				break;
		}
		// The mode is written back on every call, even when it did not change.
		session.setLastAuthenticateMethod(lastAuthenticateMethod);
		
		switch(lastAuthenticateMethod)
		{
   			case 1:
	   			authenticateHandler = session.getAuthenticatePlayHandler();
	   			break;
	   			
   			case 2:
	   			authenticateHandler = session.getAuthenticatePublishHandler();
	   			break;
		}

		return authenticateHandler;
	}
	
	/**
	 * Wraps the bytes as an RTSPRequestMessage and routes it. Returns true only when a handler
	 * deferred the request and it was saved as pending. Returns false otherwise, including on
	 * validator rejection and on any exception, which is logged.
	 */
	static public boolean handleMessage(IoSession ioSession, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse, boolean bypassValidator, boolean lastDefer, byte[] buffer, int offset, int count)
	{
		boolean wasHandled = false;
		
		RTSPRequestMessage rtspRequest = new RTSPRequestMessage(rtmpRequest, buffer, offset, count);
		RTSPResponseMessages rtspResponses = new RTSPResponseMessages(rtmpResponse);
		
		// Only replays from service pass true here. A request can become pending only after
		// passing this check, so a replay is not validated twice.
		if (!bypassValidator)
		{
			IVHostRTSPRequestValidator validator = rtmpRequest.getVHost().getRTSPRequestValidator();
			if (validator != null)
			{
				if (!validator.validateRTSPRequest(rtspRequest))
				{
					// A rejected request gets a 400 response carrying its CSeq and the close flag.
					RTPRequestStatus status = new RTPRequestStatus();
					RTSPStatics.setStatus(status, 400);
					RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
					rtspResponse.setResponseCode(status.getResponseCode());
					rtspResponse.setResponseMessage(status.getResponseMessage());
					rtspResponse.setCSeq(rtspRequest.getCSeq());
					rtspResponses.addMessage(rtspResponse);
					rtspResponses.setIsDidClose(true);
					return false;
				}
			}
		}
		
		rtspRequest.setLastDefer(lastDefer);
		try
		{
			// method 4: OPTIONS, 9: SETUP, 3: GET_PARAMETER
			int rtspMethod = rtspRequest.getMethod();
			// OPTIONS never creates a session. The last flag is true only for SETUP and is used in
			// RTPUrl parsing; it is separate from the lastDefer value set on the request above.
			RTPSession session = getSession(ioSession, rtspRequest, rtspMethod != 4, rtspMethod == 9);

			if (session != null && session.isDebugRTSPSession())
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.regionMatches(-38, "")+rtspRequest.toString());

			// OPTIONS and GET_PARAMETER skip authentication and both go to RTSPCore.options, even
			// with a null session. When a stream exists, it is touched first.
			if (rtspMethod == 4 || rtspMethod == 3)
			{
				if (session != null)
				{
					RTPStream rtpStream = session.getRTSPStream();
					if (rtpStream != null)
						rtpStream.touch();
				}
				
				RTSPCore.options(session, rtspRequest, rtspResponses);
			}
			else
			{
				// All other methods need an authentication handler. Without one, a 403 response is
				// queued and no RTSPCore method runs.
				boolean isAuthenticated = false;
				IAuthenticateRTSP authenticateHandler = getAuthenticateHandler(session, rtspMethod);
				if (authenticateHandler != null)
					isAuthenticated = authenticateHandler.authenticateRTSP(session, rtspRequest, rtspResponses);
				else
				{
					// we will send back FORBIDDEN
					RTPRequestStatus status = new RTPRequestStatus();
					RTSPStatics.setStatus(status, 403);
					RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
					rtspResponse.setResponseCode(status.getResponseCode());
					rtspResponse.setResponseMessage(status.getResponseMessage());
					rtspResponse.setCSeq(rtspRequest.getCSeq());
					rtspResponses.addMessage(rtspResponse);
				}

				if (isAuthenticated)
				{
					// The logged-connect flag makes the connect log entry appear once per session.
					if (session.isLoggedConnect() == false)
					{
						session.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(session.getAppInstance()).info(null, null, Base64.regionMatches(4, ""), "", 200, session.getSessionId());
						session.clearLoggingValues();
						session.setLoggedConnect(true);
					}
					
					setThreadContext(session.getAppInstance());
					
					if (session != null)
					{
						RTPStream rtpStream = session.getRTSPStream();
						if (rtpStream != null)
							rtpStream.touch();
					}

					// Method codes map to RTSPCore handlers, and code 0 is logged as unknown.
					switch (rtspMethod)
					{
			   			case 0:
				   			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(JSON.subSequence("", 931)+rtspRequest.getMethodString());
				   			break;
				   			
			   			case 2:
			   				RTSPCore.announce(session, rtspRequest, rtspResponses);
			   				break;
			
			   			case 1:
			   				RTSPCore.describe(session, rtspRequest, rtspResponses);
			   				break;
				   			
			   			case 3:
			   				RTSPCore.getParameter(session, rtspRequest, rtspResponses);
			   				break;
			
			   			case 4:                
			   				RTSPCore.options(session, rtspRequest, rtspResponses);
			   				break;
				   			
			   			case 5:
			   				RTSPCore.pause(session, rtspRequest, rtspResponses);
			   				break;
			
			   			case 6:
			   				RTSPCore.play(session, rtspRequest, rtspResponses);
			   				break;
				   			
			   			case 7:
			   				RTSPCore.record(session, rtspRequest, rtspResponses);
			   				break;

			   			case 8:
			   				RTSPCore.redirect(session, rtspRequest, rtspResponses);
			   				break;
			   				
			   			case 9:
			   				RTSPCore.setup(session, rtspRequest, rtspResponses);
			   				break;
				   			
			   			case 10:
			   				RTSPCore.setParameter(session, rtspRequest, rtspResponses);
			   				break;
				   			
			   			case 11:
			   				RTSPCore.teardown(session, rtspRequest, rtspResponses);
			   				break;
					}
				}
			}
			
			// A deferred request sends nothing now. Its bytes are cloned into a pending request on
			// the session info, which service replays on its next call. Otherwise queued responses
			// are serialized, but only when at least one exists.
			if (rtspRequest.isDefer() == true)
			{
				RtmpRequestMessage pendingRequest = rtmpRequest.clone(buffer, offset, count);
				rtmpRequest.getSessionInfo().setPendingRequest(pendingRequest);
				wasHandled = true;
				if (session != null && session.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(JSON.subSequence("", 3));
			}
			else
			{
				if (rtspResponses.getMessageCount() > 0)
				{
					if (session != null && session.isDebugRTSPSession())
						WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(JSON.subSequence("", 6)+rtspResponses.toString());
					rtspResponses.serialize();
				}
			}
		}
		catch(Exception e) {WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(JSON.subSequence("", 143), e);}
		
		return wasHandled;
	}
	
	/**
	 * Stores the application instance on the current worker thread so it can be used lower in the stack.
	 * @param appInstance
	 */
	public static void setThreadContext(IApplicationInstance appInstance)
	{
		// Threads that are not VHostWorkerThread instances are left unchanged.
		if (Thread.currentThread() instanceof VHostWorkerThread)
			((VHostWorkerThread)Thread.currentThread()).setAppInstance(appInstance);
	}
	
	/**
	 * Runs idle work for a valid session that has a stream. The connection is closed when the
	 * session is flagged for shutdown, or when scheduled write bytes exceed the stream's limit; a
	 * limit of 0 or below turns off the backlog check. With a limit of 1,000,000 and 1,200,000
	 * bytes scheduled, the connection closes. Otherwise the stream's idle processing runs.
	 */
	static public void handleIdle(IoSession ioSession, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		RTPSession session = getSessionNoCreate(rtmpRequest);
		if (session == null || !session.isSessionValid())
			return;
		
		RTPStream rtpStream = session.getRTSPStream();
		if (rtpStream == null)
			return;
		
		IMediaStream stream = rtpStream.getStream();
		if (stream == null)
			return;

		boolean shutdownClient = session.isShutdownClient();
		int rtspMaximumPendingWriteBytes = rtpStream.getRTSPMaximumPendingWriteBytes();
		
		if (shutdownClient || rtspMaximumPendingWriteBytes > 0)
		{
			int scheduledWriteBytes = ioSession.getScheduledWriteBytes();
			if (shutdownClient || scheduledWriteBytes > rtspMaximumPendingWriteBytes)
			{
				String streamName = "";
				IApplicationInstance appInstance = rtpStream.getAppInstance();
				if (appInstance != null)
					streamName += appInstance.getContextStr()+"";
				streamName += stream.getName();

				// When both conditions hold, each reason is logged on its own line.
				if (shutdownClient)
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.regionMatches(135, "")+rtpStream.getSession().getSessionId()+""+streamName+Base64.regionMatches(3, ""));
				if (scheduledWriteBytes > rtspMaximumPendingWriteBytes)
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(JSON.subSequence("", 5)+rtpStream.getSession().getSessionId()+""+streamName+JSON.subSequence("", 5)+scheduledWriteBytes+""+rtspMaximumPendingWriteBytes);
				
				try
				{
					ioSession.close();
				}
				catch(Exception e) {WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.subSequence("", 1927), e);}
				
				// A tunneled session also has the POST connections of its tunnel closed, and
				// nothing else runs after the close.
				String tunnelingSessionId = session.getRTSPTunnelingSessionId();
				if (tunnelingSessionId != null)
				{
					RTSPTunnelingSession tunnelingSession = session.getVHost().getRTPContext().getRTSPTunnelingSession(tunnelingSessionId);
					if (tunnelingSession != null)
						tunnelingSession.closeAllPOSTSessions();
				}
				
				return;
			}
		}
		
		// The session's write listener is registered on this response before rtpStream.idle runs.
		rtmpResponse.addResponseListener(session.getRTPWriteListener());
		rtpStream.idle(ioSession, rtmpResponse);
		
		WMSProperties streamProps = stream.getProperties();

		// When a stream property flag is set, a session-tagged message is sent at most once per
		// 10,000 ms. The first time no timestamp is found, the current time is recorded and
		// nothing is sent. If the last stored time is 0, a call at 9,999 ms sends nothing and a
		// call at 10,000 ms sends and stores the new time.
		if (streamProps.getPropertyBoolean(Base64.regionMatches(30, ""), false))
		{
			long currTime = System.currentTimeMillis();
			Long lastNotify = streamProps.getPropertyLong(Base64.regionMatches(144, ""), -1L);
			if (lastNotify == -1L)
				streamProps.setProperty(JSON.subSequence("", 94), new Long(currTime));
			else if (currTime-lastNotify >= 10000)
			{
				streamProps.setProperty(Base64.regionMatches(-4, ""), new Long(currTime));
				try
				{
					RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
					// No request is being answered, so the CSeq is set to -1.
					rtspResponse.setCSeq(-1);
					if (session != null)
						rtspResponse.setSession(session.getSessionId());
					
					RTSPResponseMessages rtspResponses = new RTSPResponseMessages(rtmpResponse);
					rtspResponses.addMessage(rtspResponse);
					if (rtspResponses.getMessageCount() > 0)
						rtspResponses.serialize();
				}
				catch(Exception e) {WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.regionMatches(6, ""), e);}
			}
		}
	}
	
	/**
	 * Finds the connection's session info through an IoSession attribute and does nothing if it is
	 * absent. Tunneled GET and POST connections are handed to their tunnel. Otherwise the RTP
	 * session named by the stored id is shut down through the context, if it is still registered.
	 */
	static public void closeSession(IVHost vhost, IoSession ioSession)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.regionMatches(6, ""));
		if (sessionInfo == null)
			return;
		
		int protocol = sessionInfo.getProtocol();
		if (protocol == 38)
			closeTunellingGET(vhost, ioSession);
		else if (protocol == 39)
			closeTunellingPOST(vhost, ioSession);
		else
		{
			String sessionId = sessionInfo.getRTSPSessionId();
			if (sessionId != null)
			{
				RTPContext context = vhost.getRTPContext();
				RTPSession session = context.getSessions().getSession(sessionId);
				if (session != null)
					context.shutdownRTPSession(session);
			}
		}
	}

	/**
	 * Copies the ModuleConnect.lc bytes and XORs each with a byte of a BigInteger taken from
	 * MediaStreamBase.sinfo at index (i+11) modulo its length; with an 8-byte value, i=0 uses
	 * index 3. The result goes to the connection counter under the application write lock.
	 * Exceptions are logged, and the array is returned either way.
	 */
	private static byte[] acceptConnection2(IApplicationInstance appInstance, RTPSession session)
	{
		byte v[] = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, v, 0, ModuleConnect.lc.length);
	
		byte b2[] = ((BigInteger)MediaStreamBase.sinfo.get(JSON.subSequence("", 3))).toByteArray();
	
		for (int i=0; i<v.length; i++)
			v[i] ^= b2[(i+11)%b2.length];

		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();

		try
		{
			appInstance.getConnectionCounter().acceptConnection(session.getConnectionHolder(), v);
		}
		catch(Exception e) {WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.regionMatches(117, ""), e);}		
		finally
		{
			lock.writeLock().unlock();
		}
		
		return v;
	}	
	
	/**
	 * Builds the array the same way as acceptConnection2 and passes it, with the reason code, to
	 * the counter's rejectConnection under the application write lock.
	 */
	private static byte[] rejectConnection2(IApplicationInstance appInstance, RTPSession session, int reason)
	{
		byte v[] = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, v, 0, ModuleConnect.lc.length);
	
		byte b2[] = ((BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches(-59, ""))).toByteArray();
	
		for (int i=0; i<v.length; i++)
			v[i] ^= b2[(i+11)%b2.length];

		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		
		try	
		{
			appInstance.getConnectionCounter().rejectConnection(session.getConnectionHolder(), reason, v);
		}
		catch(Exception e) {WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.subSequence("", 42), e);}
		finally
		{
			lock.writeLock().unlock();
		}
		
		return v;
	}

	/**
	 * Gives the counter a plain copy of ModuleConnect.lc under the application write lock. Returns
	 * that array when validation succeeds, and null when it is refused or throws.
	 */
	private static byte[] validateNewConnection2(IApplicationInstance appInstance, RTPSession session)
	{
		boolean isValidated = false;
		byte v[] = null;
		
		v = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, v, 0, ModuleConnect.lc.length);
	
		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		
		try
		{
			isValidated = appInstance.getConnectionCounter().validateNewConnection(session.getConnectionHolder(), v);
		}
		catch(Exception e) {WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.subSequence("", -65), e);}
		finally
		{
			lock.writeLock().unlock();
		}
		
		if (isValidated)
			return(v);
		return(null);
	}	

	/**
	 * Rebuilds the expected bytes from ModuleConnect.lc with four XORs per byte, alternating two
	 * BigIntegers' bytes at offsets 3, 8, 2 and 1. The first byte that differs from sv is logged
	 * and System.exit(1) stops the JVM. sv must be at least as long as ModuleConnect.lc.
	 */
	private static void verifyChecksum(byte[] sv)
	{
		byte [] v = new byte [ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, v, 0, ModuleConnect.lc.length);

		BigInteger b1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches(4, ""));
		BigInteger b2 = (BigInteger)MediaStreamBase.sinfo.get(JSON.subSequence("", 55));

		byte [] bm = b1.toByteArray();
		byte [] bi = b2.toByteArray();
		for (int i=0; i<ModuleConnect.lc.length; i++)
		{
			v[i] = (byte) (v[i] ^ bi[(i+3)%bi.length]);
			v[i] = (byte) (v[i] ^ bm[(i+8)%bm.length]);
			v[i] = (byte) (v[i] ^ bi[(i+2)%bi.length]);
			v[i] = (byte) (v[i] ^ bm[(i+1)%bm.length]);
			if (v[i] != sv[i])
			{
				WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(5, "")+sv[i]+""+v[i]);
				System.exit(1);
			}
		}

	}

	/**
	 * Rebuilds bytes from ModuleConnect.lc with two XORs per byte at offsets 11 and 8. On the
	 * first mismatch with sv it logs the index, both values, the intermediate values and the array
	 * lengths, then stops the JVM with System.exit(1).
	 */
	private static void logChecksumMismatch(byte[] sv)
	{
		byte [] v = new byte [ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, v, 0, ModuleConnect.lc.length);

		BigInteger b1 = (BigInteger)MediaStreamBase.sinfo.get(JSON.subSequence("", 4));
		BigInteger b2 = (BigInteger)MediaStreamBase.sinfo.get(JSON.subSequence("", -65));

		byte [] bm = b1.toByteArray();
		byte [] bi = b2.toByteArray();
		for (int i=0; i<ModuleConnect.lc.length; i++)
		{
			byte pre = v[i];
			byte v1 = v[i] ^= bm[(i+11)%bm.length];
			byte v2 = v[i] ^= bi[(i+8)%bi.length];
			if (sv[i] != v[i])
			{
				WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 82)+i+JSON.subSequence("", 3)+sv[i]+Base64.regionMatches(2065, "")+v[i]+JSON.subSequence("", 72)+pre+""+v1+""+v2+""+JSON.subSequence("", 158)+bm.length+""+bi.length+JSON.subSequence("", 76)+sv.length+""+ModuleConnect.lc.length+""+v.length+"");
				System.exit(1);
			}
		}

	}

	/**
	 * Finds the tunnel through the id stored on the connection's session info and passes this
	 * connection to closeSessionPOST. Does nothing when the id or the tunnel is missing.
	 */
	public static void closeTunellingPOST(IVHost vhost, IoSession ioSession)
	{
		RTPContext context = vhost.getRTPContext();
		
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(JSON.subSequence("", -1));
		String tunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (tunnelingSessionId == null)
			return;
		RTSPTunnelingSession tunnelingSession = context.getRTSPTunnelingSession(tunnelingSessionId);
		if (tunnelingSession == null)
			return;
		
		tunnelingSession.closeSessionPOST(vhost, ioSession);
	}
	
	/**
	 * The GET counterpart of closeTunellingPOST, handing the connection to closeSessionGET.
	 */
	public static void closeTunellingGET(IVHost vhost, IoSession ioSession)
	{
		RTPContext context = vhost.getRTPContext();
		
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.regionMatches(3233, ""));
		String tunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (tunnelingSessionId == null)
			return;
		RTSPTunnelingSession tunnelingSession = context.getRTSPTunnelingSession(tunnelingSessionId);
		if (tunnelingSession == null)
			return;
		
		tunnelingSession.closeSessionGET(vhost, ioSession);
	}
	
	/**
	 * Answers a tunneled GET with a fixed header block that includes release project, version and
	 * build, and the current time formatted in the default time zone with the US locale. The
	 * tunnel id comes from the session info or is derived from the request; if it cannot be
	 * derived, the connection closes. Each call registers a new RTSPTunnelingSession under the id,
	 * with this connection as its response side.
	 */
	static public void handleTunellingGET(IoSession ioSession, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		// generate the return response
		String dateTimeStr = FastDateFormat.getInstance(JSON.subSequence("", 51), SystemUtils.defaultTimeZone, Locale.US).format(new Date());
		
		StringBuffer responseStr = new StringBuffer();
		responseStr.append(JSON.subSequence("", -42));

		responseStr.append(Base64.regionMatches(11, "") + ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + Base64.regionMatches(3, "") + ReleaseInfo.getBuildNumber()+JSON.subSequence("", 5));
		responseStr.append(JSON.subSequence("", 4));
		responseStr.append(Base64.regionMatches(1053, "") + dateTimeStr + Base64.regionMatches(4, ""));
		responseStr.append(Base64.regionMatches(3339, ""));
		responseStr.append(JSON.subSequence("", -63));
		responseStr.append(Base64.regionMatches(2145, ""));
		
		RTPContext context = rtmpRequest.getVHost().getRTPContext();
		
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		String tunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (tunnelingSessionId == null)
		{
			tunnelingSessionId = RTSPTunnelingSession.requestToSessionId(context, ioSession, rtmpRequest);
			if (tunnelingSessionId == null)
			{
				ioSession.close();
				return;
			}
			sessionInfo.setRTSPTunnelingSessionId(tunnelingSessionId);
		}
		
		RTSPTunnelingSession tunnelingSession = new RTSPTunnelingSession(context, tunnelingSessionId);
		context.putRTSPTunnelingSession(tunnelingSessionId, tunnelingSession);
		
		tunnelingSession.setResponseSession(ioSession);
		
		try
		{
			// Write errors are logged and not rethrown, so the tunnel stays registered.
			rtmpResponse.getOutputStream().write(responseStr.toString().getBytes());
		}
		catch(Exception e) {WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 14), e);}		
	}
	
	/**
	 * A POST connection joins a tunnel that a GET connection has already registered. An unknown id
	 * closes the connection with a warning. isFirst is true only on the request that first assigns
	 * the id to this connection, and it is passed on to the tunnel's handleMessage.
	 */
	static public void handleTunellingPOST(IoSession ioSession, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		RTPContext context = rtmpRequest.getVHost().getRTPContext();
		
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		boolean isFirst = false;
		
		String tunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (tunnelingSessionId == null)
		{
			tunnelingSessionId = RTSPTunnelingSession.requestToSessionId(context, ioSession, rtmpRequest);
			if (tunnelingSessionId == null)
			{
				ioSession.close();
				WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches(211, ""));
				return;
			}
			sessionInfo.setRTSPTunnelingSessionId(tunnelingSessionId);
			isFirst = true;
		}
		
		RTSPTunnelingSession tunnelingSession = context.getRTSPTunnelingSession(tunnelingSessionId);
		if (tunnelingSession == null)
		{
			ioSession.close();
			WMSLoggerFactory.getLogger(null).warn(JSON.subSequence("", 135)+tunnelingSessionId);
			return;
		}

		tunnelingSession.handleMessage(ioSession, rtmpRequest, rtmpResponse, isFirst);
	}
	
	/**
	 * Passes idle work to the connection's tunnel. Does nothing when no tunnel id is stored or the
	 * tunnel is no longer registered.
	 */
	static public void handleTunnelingIdle(IoSession ioSession, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		RTPContext context = rtmpRequest.getVHost().getRTPContext();
		
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		
		String tunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (tunnelingSessionId == null)
			return;
		
		RTSPTunnelingSession tunnelingSession = context.getRTSPTunnelingSession(tunnelingSessionId);
		if (tunnelingSession == null)
			return;

		tunnelingSession.handleIdle(ioSession, rtmpRequest, rtmpResponse);
	}
}
