/*
 * Routes SIP traffic arriving on a MINA connection to per-client RTP sessions. service() is the
 * entry point for each incoming message: it first retries a request that was deferred earlier,
 * then either splits the byte stream into interleaved RTP packets and SIP requests (decodeMessage)
 * or runs idle-time stream maintenance (handleIdle). Each SIP request goes through handleMessage,
 * which finds or creates the RTPSession (getSession), authenticates it and dispatches to SIPCore
 * by method number. Unconsumed bytes and deferred requests are kept on the connection's
 * RtmpSessionInfo between calls, so the order of calls on one connection matters. Session creation
 * also registers the connection with the application instance's connection counter under the vhost
 * application write lock.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.authentication.IAuthenticateSIP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class SIPRequestAdapter 
{
	/**
	 * Finds an already registered RTPSession for the connection by the RTSP session id stored on
	 * its RtmpSessionInfo; it never creates one. It returns null when the vhost, RTP context,
	 * session map, session info or stored id is missing, or when no session has that id.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage requestMessage)
	{
		RTPSession sessionObj = null;
		
		IVHost vhost = requestMessage.getVHost();

		if (vhost != null)
		{
        	RTPContext rtpContext = vhost.getRTPContext();
    		if (rtpContext == null)
    			return null;
    		
        	RTPSessions sessions = rtpContext.getSessions();
        	if (sessions == null)
        		return null;
        	
        	String httpSessionId = null;
        	if (httpSessionId == null)
        	{
				RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();

				if (sessionInfo != null)
					httpSessionId = sessionInfo.getRTSPSessionId();
        	}
        	
        	if (httpSessionId != null)
        		sessionObj = sessions.getSession(httpSessionId);
		}
		
		return sessionObj;
	}
	
	/**
	 * Resolves the session id from the SIP message's own session id first, then from a request
	 * header, and creates and registers a new session only when no live session matches and
	 * createIfMissing is true. A created session's id is written back onto the message so later
	 * handling sees it.
	 */
	public static RTPSession getSession(IoSession ioSession, SIPRequestMessage requestMessage, boolean createIfMissing)
	{
		RTPSession sessionObj = null;
		
		RtmpSessionInfo sessionInfo = requestMessage.getWMSSessionInfo();
		
    	IVHost vhost = requestMessage.getVHost();

    	RTPSessions sessions = vhost.getRTPContext().getSessions();
    	
    	String httpSessionId = null;
    	// Stays true unless the id came from the message itself; only ids obtained some other way
    	// are written back onto the message at the end.
    	boolean sessionIdIsNew = true;
    	if (httpSessionId == null)
    	{
    		httpSessionId = requestMessage.getSessionId();
    		if (httpSessionId != null)
    			sessionIdIsNew = false;
    	}
    	if (httpSessionId == null)
    	{
    		httpSessionId  = requestMessage.getHeader(Base64.regionMatches(1199 / 214, ""));
    	}
    		
    	if (httpSessionId != null)
    	{
    		sessionObj = sessions.getSession(httpSessionId);
    		
    		// An id that names no registered session is dropped, so a stale id from the client
    		// leads to a fresh session rather than a null lookup being reused.
    		if (sessionObj == null)
    			httpSessionId = null;
    	}

    	if (httpSessionId == null && createIfMissing)
    	{
    		SIPUrl sipUrl = getSIPUrl(requestMessage, false);
    		String appName = sipUrl.getAppName();
    		String appInstanceName = sipUrl.getAppInstanceName();
    		   		
    		IAuthenticateSIP authenticatePublisher = null;
    		IAuthenticateSIP authenticatePlayer = null;
    		
    		IApplicationInstance appInstance = null;
    		// The vhost application write lock is held only while resolving the application and
    		// its instance; the finally block releases it even if the lookup throws, and a missing
    		// application only logs a warning and leaves appInstance null.
    		WMSReadWriteLock applicationLock = vhost.getApplicationLock();
    		applicationLock.writeLock().lock();
    		try
    		{
        		IApplication app = vhost.getApplication(appName);
        		if (app != null)
        		{
        			appInstance = app.getAppInstance(appInstanceName);
        		}
        		else
        		{
        			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(JSON.subSequence("", 109 + 104)+appName+JSON.subSequence("", 1397 / 243));
        		}
	    	}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.regionMatches(57 * 19, ""), e);
    		}
    		finally
    		{
    			applicationLock.writeLock().unlock();
    		}
    		
    		if (appInstance != null)
    		{
    			// The request timeout on the connection is replaced by the application's RTP
    			// property, with the current timeout as the default when the property is absent.
    			sessionInfo.setRTSPRequestTimeout(appInstance.getRTPProperties().getPropertyInt(JSON.subSequence("", 110 - 87), sessionInfo.getRTSPRequestTimeout()));

    			String publishAuthenticationMethodType = appInstance.getRTPPublishAuthenticationMethod();
    			String playAuthenticationMethodType = appInstance.getRTPPlayAuthenticationMethod();
    			
    			// Authenticators are built only when both the publish and play methods are
    			// configured. When both name the same method a single instance serves both roles;
    			// an object that does not implement IAuthenticateSIP leaves that role's handler
    			// null, which handleMessage later answers with a 403.
    			if (publishAuthenticationMethodType != null && playAuthenticationMethodType != null)
    			{
    				AuthenticationFactory authFactory = null;
    			
    				if (publishAuthenticationMethodType.equals(playAuthenticationMethodType))
    				{
    					IAuthenticate authenticateObject = authFactory.createInstance(appInstance, publishAuthenticationMethodType);
    					if (authenticateObject != null && authenticateObject instanceof IAuthenticateSIP)
    					{
    						authenticatePlayer = (IAuthenticateSIP)authenticateObject;
    						authenticatePublisher = (IAuthenticateSIP)authenticateObject;
    					}
    				}
    				else
    				{
    					IAuthenticate authenticateObject = authFactory.createInstance(appInstance, publishAuthenticationMethodType);
    					if (authenticateObject != null && authenticateObject instanceof IAuthenticateSIP)
    						authenticatePublisher = (IAuthenticateSIP)authenticateObject;
    					
    					authenticateObject = authFactory.createInstance(appInstance, playAuthenticationMethodType);
    					if (authenticateObject != null && authenticateObject instanceof IAuthenticateSIP)
    						authenticatePlayer = (IAuthenticateSIP)authenticateObject;
    				}
    			}    				
    		}

    		if (appInstance != null)
    		{
	    		httpSessionId = sessions.getNextSessionId();
	    		
	    		sessionObj = new RTPSession(httpSessionId);
	    		
	    		sessionObj.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(Base64.regionMatches(21 * 7, ""), sessionObj.isDebugRTSPSession()));

	    		sessionObj.setRTSPTunnelingSessionId(sessionInfo.getRTSPTunnelingSessionId());

	    		sessionObj.setAppInstance(appInstance);

				// A null key from validation means the connection counter refused the session: it
				// is marked invalid, rejected with response code 0 and left unconnected. Otherwise
				// it is accepted and marked connected. Every key is checked by a verify method,
				// which ends the process on a mismatch.
				byte[] keyBytes = validateSessionConnection(appInstance, sessionObj);
				if (keyBytes == null)
				{
		        	sessionObj.setSessionValid(false);
					keyBytes = rejectSessionConnection(appInstance, sessionObj, 0);
					sessionObj.setConnected(false);
					verifyKeyBytesDetailed(keyBytes);
				}
				else
				{
					verifyKeyBytes(keyBytes);
					keyBytes = acceptSessionConnection(appInstance, sessionObj);
					sessionObj.setConnected(true);
					verifyKeyBytesDetailed(keyBytes);
				}
				
	    		// The referrer is taken from one header and, if that header is absent, from a
	    		// second one.
	    		String referrerStr = requestMessage.getHeader(JSON.subSequence("", 58 - 46));
	    		if (referrerStr == null)
	    			referrerStr = requestMessage.getHeader(JSON.subSequence("", 36 + 110));
	    		sessionObj.setReferrer(referrerStr);
	    		
	    		String queryStr = null;
	    		String serverIp = null;
	    		// 554 stays the port unless a parsed URI carries an explicit port; URI.getPort
	    		// returns -1 when none is given, which the positive check below skips.
	    		int serverPort = 554;
	    		
	    		String uriStr = requestMessage.getHeader(Base64.regionMatches(59 * 9, ""));
	    		String uriTestStr = uriStr;
	    		// uriTestStr is the request URI cut at the first match of the delimiter, and it is
	    		// what gets stored as the session URI.
	    		if (uriTestStr != null)
	    		{
		    		int queryBfr = uriTestStr.indexOf("");
		    		if (queryBfr >= 0)
		    			uriTestStr = uriTestStr.substring(0, queryBfr);
	    		}

	    		URI parsedUri = null;
	    		// Full URI parsing is tried only when the marker is present; a parse failure is
	    		// swallowed, leaving parsedUri null so the manual query split below is used
	    		// instead.
	    		if (uriStr != null && uriStr.indexOf(JSON.subSequence("", 204 / 36)) >= 0)
	    		{
	    			try
	    			{
		    			parsedUri = new URI(uriStr);
	    			}
	    			catch(Exception e)
	    			{
	    				// do nothing
	    			}
	    		}
	    		
	    		if (parsedUri != null)
	    		{
		    		if (parsedUri.getHost() != null)
		    			serverIp = parsedUri.getHost();
		    		if (parsedUri.getPort() > 0)
		    			serverPort = parsedUri.getPort();
		    		if (parsedUri.getQuery() != null)
		    			queryStr = parsedUri.getQuery();
	    		}
	    		else if (uriStr != null)
	    		{
		    		int queryDelim = uriStr.indexOf("");
		    		if (queryDelim >= 0)
		    			queryStr = uriStr.substring(queryDelim+1);
	    		}
	    		
	    		sessionObj.setUri(uriTestStr);
	    		sessionObj.setServerIp(serverIp);
	    		sessionObj.setServerPort(serverPort);
	    		sessionObj.setQueryStr(queryStr);
	    		sessionObj.setUserAgent(requestMessage.getHeader(Base64.regionMatches(939 / 161, "")));
	    		sessionObj.setCookieStr(requestMessage.getHeader(Base64.regionMatches(666 / 161, "")));
	    		
	    		sessionObj.setAuthenticatePublishHandler((IAuthenticateRTSP)authenticatePublisher);
	    		sessionObj.setAuthenticatePlayHandler((IAuthenticateRTSP)authenticatePlayer);
	    		
	        	if (appInstance == null)
	        		sessionObj.setSessionValid(false);
	    		
	    		// The session's write listener is attached to the IoSession before the session is
	    		// added to the map, and create listeners are notified only after registration.
	    		sessionObj.setIp(requestMessage.getIp());

	        	ioSession.addWriteListener(sessionObj.getRTPWriteListener());
	        	sessions.addSession(sessionObj);
	        	
				sessions.notifySessionCreate(appInstance, sessionObj);
    		}
    	}    	
    	
    	// Only ids not already present on the message are copied back, so a client-supplied id is
    	// never overwritten.
    	if (httpSessionId != null)
    	{
    		if (sessionIdIsNew)
    		{
				requestMessage.setSessionId(httpSessionId);
    		}
    	}
    	
    	// Both reused and newly created sessions are touched, refreshing their activity time on
    	// every request.
    	if (sessionObj != null)
    		sessionObj.touch();
    	
		return sessionObj;
	}
	
    /**
     * Decodes URL escapes with the configured charset; on failure (an unsupported charset or a
     * malformed escape) it logs the error and returns the input unchanged.
     */
    public static String urlDecode(String value)
    {
        String decodeValueStr = value;
		try
		{
			decodeValueStr = URLDecoder.decode(decodeValueStr, JSON.subSequence("", -47 - -40));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.subSequence("", -50 - -20)+value+JSON.subSequence("", 1604 / 236), e);;
		}
		
        return decodeValueStr;    	
    }

    /**
     * URL-encodes the value and then strips four substrings from the result; if encoding throws,
     * the original value is returned as passed.
     */
    public static String urlEncode(String value)
    {
        String encodeValueStr = value;
		try
		{
			encodeValueStr = URLEncoder.encode(value,Base64.regionMatches(-3 - -38, ""));
			encodeValueStr = encodeValueStr.replace(JSON.subSequence("", -61 - -48),"");
			encodeValueStr = encodeValueStr.replace(JSON.subSequence("", 16 - 40),"");
			encodeValueStr = encodeValueStr.replace(JSON.subSequence("", -19 - 9),"");
			encodeValueStr = encodeValueStr.replace(Base64.regionMatches(9 * 5, ""),"");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.subSequence("", 105 + 91)+value+JSON.subSequence("", -15 - 32), e);;
		}
		
        return encodeValueStr;    	
    }
    	
	/**
	 * Builds a SIPUrl from a request header and returns null when that header is missing or the
	 * SIPUrl constructor throws, so callers must handle a null result.
	 */
	public static SIPUrl getSIPUrl(SIPRequestMessage requestMessage, boolean requirePort)
	{
		SIPUrl sipUrl = null;
		
		try
		{
			String requestContent = requestMessage.getHeader(Base64.regionMatches(24 + 9, ""));
			if (requestContent == null)
			{
		    	WMSLoggerFactory.getLogger(SIPResponseMessage.class).warn(Base64.regionMatches(609 / 129, ""));
			}
			else
			{
				sipUrl = new SIPUrl(requestContent, requirePort);
			}
		}
    	catch(Exception e)
    	{
        	WMSLoggerFactory.getLogger(SIPCore.class).warn(JSON.subSequence("", 43 * 9),e);
    	}	

    	return sipUrl;
	}
	
	/**
	 * Handles a deferred request first. For data messages (type 2), the new bytes are appended to
	 * any saved leftover so no input is lost while the pending request is retried. The retry
	 * passes lastDefer as true once the request is older than the timeout; for example, with a
	 * 30000 ms timeout, a request created 31000 ms ago gets true. If the retry defers again, the
	 * current message is not decoded now and its bytes wait in the leftover.
	 */
	public static void service(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		boolean checkForPending = true;
		
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
		
		int requestTimeout = sessionInfo.getRTSPRequestTimeout();
		
		// check for pending request
		RtmpRequestMessage pendingRequest = sessionInfo.getAndClearPendingRequest();
		if (pendingRequest != null)
		{
			if (requestMessage.getType() == 2)
			{
				RtmpLeftover leftoverBuffer = null;
				int leftoverBufferLen = 0;
				
				// Old leftover bytes are placed before the new body so the stream order is kept
				// when both are merged.
				if (sessionInfo.isLeftover() == true)
				{
	    			leftoverBuffer = (RtmpLeftover)(sessionInfo.getLeftovers().get(0));
	    			leftoverBufferLen = leftoverBuffer.len;
	    			sessionInfo.clearLeftover();
				}
				
    			byte[] inputBuffer = requestMessage.getBody().array();
    			int inputLen = requestMessage.getBody().limit();		    			

    			int newInputIdx = 0;
    			int newInputLen = leftoverBufferLen + inputLen;
    			byte[] newInputBuffer = new byte[newInputLen];
    			
    			if (leftoverBuffer != null)
    			{
    				System.arraycopy(leftoverBuffer.buffer, leftoverBuffer.offset, newInputBuffer, newInputIdx, leftoverBuffer.len);
    				newInputIdx += leftoverBuffer.len;
    			}
    			System.arraycopy(inputBuffer, 0, newInputBuffer, newInputIdx, inputLen);
	    		
    			leftoverBuffer = new RtmpLeftover();
    			leftoverBuffer.buffer = newInputBuffer;
    			leftoverBuffer.offset = 0;
    			leftoverBuffer.len = newInputBuffer.length;
    			sessionInfo.addLeftover(leftoverBuffer);
    			// the incoming data is in the leftover now: decodeMessage must not take it again from the body
    			requestMessage.setBody(ByteBuffer.wrap(new byte[0]));
			}


			// handleMessage returns true when the pending request was deferred again, which turns
			// off normal processing of the current message.
			checkForPending = !handleMessage(session, pendingRequest, responseMessage, true, System.currentTimeMillis() - pendingRequest.getCreateTime() > requestTimeout, pendingRequest.getBody().array(), pendingRequest.getBody().arrayOffset(), pendingRequest.getBody().limit());
		}
		

		if (checkForPending)
		{
			requestMessage.getProtocol();
			// Type 2 carries received bytes to decode; type 3 is an idle tick used for stream
			// maintenance; other types are ignored.
			switch(requestMessage.getType())
			{
				case 2:
					decodeMessage(session, requestMessage, responseMessage);
					break;
				case 3:
					handleIdle(session, requestMessage, responseMessage);
					break;
			}
		}
	}
	
	/**
	 * Splits one connection's bytes, prefixed by any saved leftover, into complete frames and
	 * handles each in order. A trailing incomplete frame is saved back as the leftover for the
	 * next call.
	 */
	public static void decodeMessage(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();

		byte[] inputBuffer = requestMessage.getBody().array();
		int inputLen = requestMessage.getBody().limit();		
		int outputIdx = 0;
		
    	
		// process leftover
		if (sessionInfo.isLeftover() == true)
		{
			// remove leftover from list
	    	RtmpLeftover leftoverBuffer = (RtmpLeftover)(sessionInfo.getLeftovers().get(0));
			sessionInfo.clearLeftover();

			// concatenate the leftover bytes
			byte[] outputBuffer = new byte[inputLen+leftoverBuffer.len];
			System.arraycopy(leftoverBuffer.buffer, leftoverBuffer.offset, outputBuffer, 0, leftoverBuffer.len);
			
			System.arraycopy(inputBuffer, 0, outputBuffer, leftoverBuffer.len, inputLen);
    		
    		inputBuffer = outputBuffer;
    		inputLen = inputBuffer.length;		    			
    	}
		
    	do {
    		// look for a leading $ to determine if this is an interleaved packet
    		if (inputBuffer[outputIdx] == '$')
    		{
    			boolean haveEnoughBytes = (inputLen - outputIdx >= 4);
    			// check for enough bytes to compute length
    			if (haveEnoughBytes)
    			{		    			
    				int packetLen  = 
    					(((int)inputBuffer[outputIdx+2]) & 0xff) << 8 | 
						(((int)inputBuffer[outputIdx+3]) & 0xff);

					haveEnoughBytes = (inputLen - outputIdx >= 4+packetLen);
    				// check for enough bytes for the packet payload
	    			if (haveEnoughBytes)
	    			{		
		    			// A channel with no registered handler still has its frame consumed, so
		    			// its payload is dropped rather than blocking the stream.
		    			int channelId = inputBuffer[outputIdx+1] & 0xff;
		    			IRTPMessageHandler rtpMessageHandler = sessionInfo.getRTPInterleaveHandler(channelId);
    					if (rtpMessageHandler != null)
    						rtpMessageHandler.handleMessage(null, inputBuffer, outputIdx+4, packetLen);
		    			outputIdx += 4+packetLen;
    				}
    				else
    				{
    					// stop processing incomplete message
    					break;
    				}
    			}
    			else
    			{
    				// stop processing incomplete message
    				break;
    			}
    		}
    		else
    		{
	    		// A non-null result holds two lengths whose sum is the size of the whole SIP
	    		// message; null means the header is not complete yet, so processing stops and the
	    		// bytes are kept.
	    		int[] quickParseResults = SIPRequestMessage.quickParseHeader(inputBuffer, outputIdx, inputLen-outputIdx);
	    		if (quickParseResults != null)
	    		{
	    			boolean haveEnoughBytes = (inputLen-outputIdx >= quickParseResults[0]+quickParseResults[1]);
	    			if (haveEnoughBytes)
	    			{
	    				// The handled message's bytes are consumed even when it is deferred,
	    				// because a copy is kept as the pending request; the loop then stops, and
	    				// any bytes after it become the leftover.
	    				boolean requestDefered = handleMessage(session, requestMessage, responseMessage, false, false, inputBuffer, outputIdx, quickParseResults[0]+quickParseResults[1]);
	    		    	outputIdx += quickParseResults[0]+quickParseResults[1];
	
	    		    	if (requestDefered)
	    		    		break;
	    			}
	    			else
	    			{
	    				// stop processing incomplete message
	    				break;
	    			}
	    		}
	    		else
	    		{
	    			// stop processing incomplete message
    				break;
	    		}
    		}
    	} while (outputIdx < inputLen); 
    	
    	// store any leftover into the sessionInfo
		if (outputIdx < inputLen)
		{
			// The remainder is copied into its own array, so the saved leftover does not depend on
			// the incoming buffer that held it.
			byte[] tempBuffer = new byte[inputLen - outputIdx];
			System.arraycopy(inputBuffer, outputIdx, tempBuffer, 0, inputLen - outputIdx);
			
			RtmpLeftover leftoverBuffer = new RtmpLeftover();
			leftoverBuffer.buffer = tempBuffer;
			leftoverBuffer.offset = 0;
			leftoverBuffer.len = tempBuffer.length;
			sessionInfo.addLeftover(leftoverBuffer);
		} 
       
	}

    /**
     * Parses one SIP message from the given byte range, resolves its session, authenticates it and
     * dispatches it to SIPCore, then either defers it or sends the collected responses. It returns
     * true only when the request was stored as pending for a later retry.
     */
    public static boolean handleMessage(
    		IoSession session, 
    		RtmpRequestMessage requestMessage, 
    		RtmpResponseMessage responseMessage, 
    		boolean pendingRequest, 
    		boolean lastDefer,
    		byte[] inputBuffer, 
    		int inputBufferOffset, 
    		int inputBufferLen)
	{
        boolean requestDefered = false;
        int method;
        
		SIPRequestMessage sipRequestMessage = new SIPRequestMessage(requestMessage, inputBuffer, inputBufferOffset, inputBufferLen);
		SIPResponseMessages sipResponseMessages = new SIPResponseMessages(responseMessage);
		sipRequestMessage.setLastDefer(lastDefer);

	    try
	    {
	    	method = sipRequestMessage.getMethod();
	    	
	    	// method 4 (OPTIONS) is answered without creating a session or authenticating
	    	RTPSession sessionObj = null;
	    	// Method 4 looks up an existing session but never creates one.
	    	sessionObj = getSession(session, sipRequestMessage, method != 4);
	    	
	    	if (sessionObj != null)
	    	{
		    	if (sessionObj != null && sessionObj.isDebugRTSPSession())
		    	{
		    		WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(JSON.subSequence("", 317 / 62)+sipRequestMessage.toString());
		    	}
	    	}
	    	
	    	if (method == 4)
	    	{
	    		if (sessionObj != null)
	    		{
		        	RTPStream rtspStream = sessionObj.getRTSPStream();
		        	if (rtspStream != null)
		        		rtspStream.touch();
	    		}
	    		
	    		SIPCore.options(sessionObj, sipRequestMessage, sipResponseMessages);
	    	}
	    	else
	    	{
		    	// A session with no matching authenticator, including a null session, gets a 403
		    	// response built here. When an authenticator rejects the request, it is expected
		    	// to add its own response.
		    	boolean isAuthenticated = true;
		    	{
		    		IAuthenticateSIP authenticateSession = SIPRequestAdapter.getAuthenticateHandler(sessionObj, method);
		    		if (authenticateSession != null)
		    		{
		    			if (!authenticateSession.authenticateSIP(sessionObj, sipRequestMessage, sipResponseMessages))
		    			{
		    				isAuthenticated = false;
		    			}
		    		}
		    		else
		    		{
	            		RTPRequestStatus status = new RTPRequestStatus();
	            		SIPStatics.setStatus(status, 403);

	                	SIPResponseMessage rtspResponse = new SIPResponseMessage();
	                	rtspResponse.setResponseCode(status.getResponseCode());
	                	rtspResponse.setResponseMessage(status.getResponseMessage());
	                	rtspResponse.setCSeq(sipRequestMessage.getCSeq(), sipRequestMessage.getMethodString());
	                	sipResponseMessages.addMessage(rtspResponse);
		    			
		    			isAuthenticated = false;
		    		}    		
		    	}
		    	
	    		if (isAuthenticated)
	    		{
	    			// The connect event is logged once per session, using the logging values set
	    			// just before the entry and cleared right after it.
	    			if (!sessionObj.isLoggedConnect())
	    			{
	            		sessionObj.updateLoggingValues();
	    	        	WMSLoggerFactory.getLoggerObj(sessionObj.getAppInstance()).info(null, null, JSON.subSequence("", 975 / 222), "", 200, sessionObj.getSessionId());
	    	        	sessionObj.clearLoggingValues();
	    	        	sessionObj.setLoggedConnect(true);
	            	}
		        	
	            	// The worker thread is bound to the session's application instance before
	            	// dispatch, so code run from SIPCore sees that context.
	            	setThreadContext(sessionObj.getAppInstance());
	            	
		        	if (sessionObj != null)
		        	{
			        	RTPStream rtspStream = sessionObj.getRTSPStream();
			        	if (rtspStream != null)
			        		rtspStream.touch();
		        	}		    		
		    		
		    		switch (method)
		    		{
						case 0:
							WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.regionMatches(1156 / 250, "")+sipRequestMessage.getMethodString());
		                	break;	    	    	

						case 1:
							SIPCore.invite(sessionObj, sipRequestMessage, sipResponseMessages);
		                	break;	
		                	
						case 2:
							SIPCore.ack(sessionObj, sipRequestMessage, sipResponseMessages);
		                	break;	
		                	
						case 3:
							SIPCore.cancel(sessionObj, sipRequestMessage, sipResponseMessages);
		                	break;	
		                	
						case 4:
							SIPCore.options(sessionObj, sipRequestMessage, sipResponseMessages);
		                	break;	
		                	
						case 5:
							SIPCore.bye(sessionObj, sipRequestMessage, sipResponseMessages);
		                	break;	
		                	
						case 6:
							SIPCore.refer(sessionObj, sipRequestMessage, sipResponseMessages);
		                	break;	
		                	
						case 7:
							SIPCore.notify(sessionObj, sipRequestMessage, sipResponseMessages);
		                	break;	
		                	
						case 8:
							SIPCore.message(sessionObj, sipRequestMessage, sipResponseMessages);
		                	break;	
		                	
						case 9:
							SIPCore.subscribe(sessionObj, sipRequestMessage, sipResponseMessages);
		                	break;	
		                	
						case 10:
							SIPCore.info(sessionObj, sipRequestMessage, sipResponseMessages);
		                	break;	
		                	
						case 11:
							SIPCore.register(sessionObj, sipRequestMessage, sipResponseMessages);
		                	break;	
		                	
						default:
							break;
					}
	    		}
	    	}
	    	
	    	// A deferred request is copied with the same byte range and stored as the connection's
	    	// pending request; service() retries it on the next message. No responses are
	    	// serialized on this path.
	    	if (sipRequestMessage.isDefer())
	    	{
	    		//add to session info
	    		RtmpRequestMessage pendingRequestMessage = 
	    			requestMessage.clone(inputBuffer, inputBufferOffset, inputBufferLen);
	    		
	    		requestMessage.getSessionInfo().setPendingRequest(pendingRequestMessage);
	    		
				requestDefered = true;

				if (sessionObj != null && sessionObj.isDebugRTSPSession())
		    	{
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(JSON.subSequence("", 243 / 65));
		    	}
	    	}
	    	else
	    	{
		    	// Responses are written only when at least one was queued, so a handler that adds
		    	// none sends nothing.
		    	if (sipResponseMessages.getMessageCount() > 0)
		    	{
			    	if (sessionObj != null && sessionObj.isDebugRTSPSession())
			    	{
			    		WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(Base64.regionMatches(-49 - -47, "")+sipResponseMessages.toString());
			    	}
	    			
	    			sipResponseMessages.serialize();
		    	}
	    	}
	    }
	    catch(Exception e)
	    {
	    	// Any exception is logged and swallowed. The method then returns false unless the
	    	// deferral had already been recorded.
	    	WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(JSON.subSequence("", 61 * 29), e);
	    }    	
    	
    	return requestDefered;
	}
    
    /**
     * Has an effect only on VHostWorkerThread threads; on any other thread the call does nothing.
     */
    public static void setThreadContext(IApplicationInstance appInstance)
    {
		if (Thread.currentThread() instanceof VHostWorkerThread)
		{
			VHostWorkerThread workerThread = (VHostWorkerThread)Thread.currentThread();
			workerThread.setAppInstance(appInstance);
		}
    }	
    
	/**
	 * Runs per-connection upkeep for a valid session that has an RTP stream with a media stream.
	 * It may close a client flagged for shutdown or too far behind on writes; otherwise it lets
	 * the stream send data and emits a periodic message when a stream property enables it.
	 */
	public static void handleIdle(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		// determine if there is a valid client and stream to send data to
		RTPSession sessionObj = getSessionNoCreate(requestMessage);

    	if (sessionObj == null)
    		return;
    	
    	if (!sessionObj.isSessionValid())
    		return;
    	
		RTPStream rtspStream = sessionObj.getRTSPStream();
    	if (rtspStream != null)
    	{
	    	IMediaStream stream = rtspStream.getStream();
	    	if (stream != null)
	    	{
	    		// A maximum of zero or less turns off the backlog check, leaving only the shutdown
	    		// flag. For example, with a maximum of 1000000 and 1200000 bytes scheduled, the
	    		// client is closed.
	    		boolean shutdownClient = sessionObj.isShutdownClient();
	       		int maxPendingWriteBytes = rtspStream.getRTSPMaximumPendingWriteBytes(); 
	    		// shutdown the client if we are going to use the threshold mechanism and there is too much backed up in the buffer.
	    		if (shutdownClient || ( maxPendingWriteBytes > 0))
	    		{
	    			int pendingWriteBytes = session.getScheduledWriteBytes();
	    			if (shutdownClient || pendingWriteBytes > maxPendingWriteBytes)
	    			{
			        	// build the context string for logging
				    	String contextStr = "";
				    	IApplicationInstance appInstance = rtspStream.getAppInstance();
				    	if (appInstance != null)
				    	{
				    		contextStr += appInstance.getContextStr()+"";
				    	}
				    	contextStr += stream.getName();
				    	
				    	if (shutdownClient)
				    	{
				    		WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(JSON.subSequence("", 25 * 23)+rtspStream.getSession().getSessionId()+""+contextStr+JSON.subSequence("", 45 + 116));
				    	}
	    				if (pendingWriteBytes > maxPendingWriteBytes)
	    				{
	    					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.regionMatches(37 * 35, "")+rtspStream.getSession().getSessionId()+""+contextStr+Base64.regionMatches(4 + 110, "")+pendingWriteBytes+""+maxPendingWriteBytes);
	    				}
	    				// close the client session
	    				try
	    				{
	    					// Close failures are only logged, and the tunneling cleanup below
	    					// still runs.
	    					session.close();
	    				}
	    				catch(Exception e)
	    				{
	    			    	WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.regionMatches(262 / 57, ""), e);
	    				}
	    				
	    		    	// if this is a tunneling session, then close associated tunneling POST session as well
	    				String tunnelingSessionId = sessionObj.getRTSPTunnelingSessionId();
	    				
	    				// For a tunneled session the associated POST sessions are also closed, so
	    				// that no half of the tunnel is left open.
	    				if (tunnelingSessionId != null)
	    				{
	    					RTSPTunnelingSession tunnelingSession = sessionObj.getVHost().getRTPContext().getRTSPTunnelingSession(tunnelingSessionId);
	    					if (tunnelingSession != null)
	    						tunnelingSession.closeAllPOSTSessions();
	    				}
	    				
	    				return;
	    			}
	    		}

	    		// The write listener is registered on the response before idle() so the writes
	    		// made during idle are reported to the session.
	    		responseMessage.addResponseListener(sessionObj.getRTPWriteListener());
	    		
	    		rtspStream.idle(session, responseMessage);
	    		
	    		WMSProperties properties = stream.getProperties();
	    		// When the property is on, the first idle only records the current time; later
	    		// idles send one message once at least 10000 ms have passed since the stored time,
	    		// then store the new time. For example, a stored time of 50000 and now 61000
	    		// triggers a send.
	    		if (properties.getPropertyBoolean(Base64.regionMatches(53 * 63, ""),false))
	    		{
	    			long now = System.currentTimeMillis();
	    			Long lInterval = properties.getPropertyLong(JSON.subSequence("", 48 - 41),-1L);
	    			if (lInterval.longValue() == -1L)
	    			{
	    				properties.setProperty(Base64.regionMatches(323 / 65, ""),new Long(now));
	    			}
	    			else if (now - lInterval.longValue() >= 10000L)
	    			{
		    			properties.setProperty(JSON.subSequence("", 11 * 25),new Long(now));
						try
						{
			    			SIPResponseMessage method = new SIPResponseMessage();
			        		// The message uses CSeq -1 and carries the session id when there is a
			        		// session.
			        		method.setCSeq(-1, Base64.regionMatches(59 * 3, ""));
			        		if (sessionObj != null)
		    					method.setSession(sessionObj.getSessionId());
			        		
			        		SIPResponseMessages sipResponseMessages = new SIPResponseMessages(responseMessage);
		        			sipResponseMessages.addMessage(method);
		    		    	if (sipResponseMessages.getMessageCount() > 0)
		    		    	{
		    	    			sipResponseMessages.serialize();
		    		    	}
						}
						catch(Exception e)
						{
					    	WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(JSON.subSequence("", 59 * 19), e);
						}
	    			}
    			}       	
		    	
		    	return;
	    	}
    	}	
	}

    
    /**
     * Shuts down the RTP session linked to the connection, found through the RtmpSessionInfo
     * attribute and its stored session id. It does nothing if any of these is missing.
     */
    public static void closeSession(IVHost vhost, IoSession session)
    {
    	RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.subSequence("", 119 + 13));
    	if (sessionInfo != null)
    	{
    		sessionInfo.getProtocol();
            String httpSessionId = sessionInfo.getRTSPSessionId();
			if(httpSessionId != null)
			{
		    	RTPContext rtpContext = vhost.getRTPContext();

		    	RTPSession sessionObj = rtpContext.getSessions().getSession(httpSessionId);
				if(sessionObj != null)
				{
					rtpContext.shutdownRTPSession(sessionObj);
				}
			}
    	}
    }        

	/**
	 * Builds the key from a copy of ModuleConnect.lc, XOR-ing byte i with byte (i+11) mod n of a
	 * BigInteger from MediaStreamBase.sinfo, where n is that value's byte length. For example,
	 * with n equal to 4, byte 0 uses byte 3. It then accepts the connection under the application
	 * write lock and returns the key even if the accept call threw.
	 */
	private static byte[] acceptSessionConnection(IApplicationInstance appInstance, RTPSession sessionObj)
	{
		byte[] updKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, updKey, 0, ModuleConnect.lc.length);

		byte[] sysBytes = ((BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches(893 / 160, ""))).toByteArray();
		for(int i=0; i<updKey.length;i++)
		{
			updKey[i] ^= sysBytes[(i+11)%sysBytes.length];
		}

    	WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
    	applicationLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().acceptConnection(sessionObj.getConnectionHolder(), updKey);
		} 
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.regionMatches(58 + 58, ""), e);;
    	}
    	finally
    	{
    		applicationLock.writeLock().unlock();
    	}
    	
    	return updKey;
	}

	/**
	 * Derives the key in the same way as acceptSessionConnection, then records a rejection with
	 * the given response code under the application write lock. It returns the key whether or not
	 * the call succeeded.
	 */
	private static byte[] rejectSessionConnection(IApplicationInstance appInstance, RTPSession sessionObj, int responseCode)
	{
		byte[] updKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, updKey, 0, ModuleConnect.lc.length);

		byte[] sysBytes = ((BigInteger)MediaStreamBase.sinfo.get(JSON.subSequence("", 639 / 212))).toByteArray();
		for(int i=0; i<updKey.length;i++)
		{
			updKey[i] ^= sysBytes[(i+11)%sysBytes.length];
		}
		
    	WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
    	applicationLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().rejectConnection(sessionObj.getConnectionHolder(), responseCode, updKey);
		} 
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(JSON.subSequence("", 1156 / 193), e);;
    	}
    	finally
    	{
    		applicationLock.writeLock().unlock();
    	}
    	
    	return updKey;
	}
	
	/**
	 * Returns an unmodified copy of ModuleConnect.lc only when the connection counter validates
	 * the new connection. A false result or an exception during validation returns null, which
	 * getSession treats as a rejection.
	 */
	private static byte[] validateSessionConnection(IApplicationInstance appInstance, RTPSession sessionObj)
	{
	    byte[] newKey = null;
	    boolean isValidated = false;
	    
		// validate connection
		byte[] updKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, updKey, 0, ModuleConnect.lc.length);

		WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			isValidated = appInstance.getConnectionCounter().validateNewConnection(sessionObj.getConnectionHolder(), updKey);
    	} 
    	catch (Exception e) 
    	{
    		WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.regionMatches(56 - 31, ""), e);;
    	}
    	finally
    	{
    		applicationLock.writeLock().unlock();
    	}
		
		if (isValidated)
			newKey = updKey;
		
		return newKey;
	}
    
	/**
	 * Rebuilds the expected bytes from ModuleConnect.lc by XOR-ing each byte with two bytes of
	 * each of two BigIntegers from MediaStreamBase.sinfo. It terminates the process with status 1
	 * at the first byte that differs from keyBytes, which must be at least as long as lc.
	 */
	private static void verifyKeyBytes(byte[] keyBytes)
	{
		byte[] md5Bytes = new byte[ModuleConnect.lc.length];
		
		System.arraycopy(ModuleConnect.lc, 0, md5Bytes, 0, ModuleConnect.lc.length);
		
    	BigInteger fbi = (BigInteger)MediaStreamBase.sinfo.get(JSON.subSequence("", 92 + 24));
    	BigInteger sbi = (BigInteger)MediaStreamBase.sinfo.get(JSON.subSequence("", -10 - -45));
    	
    	byte[] fbiBytes = fbi.toByteArray();
    	byte[] sbiBytes = sbi.toByteArray();

		// recompute the expected key and exit on mismatch
		for(int i=0; i<ModuleConnect.lc.length;i++)
		{
			md5Bytes[i] ^= sbiBytes[(i+2+1)%sbiBytes.length];
			md5Bytes[i] ^= fbiBytes[(i+5+3)%fbiBytes.length];
			
			md5Bytes[i] ^= sbiBytes[(i+1+1)%sbiBytes.length];
			md5Bytes[i] ^= fbiBytes[(i+0+1)%fbiBytes.length];
			
		    if (md5Bytes[i] != keyBytes[i])
		    {
		    	WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(1135 / 175, "")+keyBytes[i]+""+md5Bytes[i]);
		    	System.exit(1);
		    }
		}
	}
	/**
	 * Computes its expected bytes from ModuleConnect.lc with one XOR against each of two
	 * BigIntegers. On the first mismatch it logs the index, both values, the intermediate XOR
	 * results and the array lengths, then exits with status 1.
	 */
	private static void verifyKeyBytesDetailed(byte[] keyBytes)
	{
		byte[] md5Bytes = new byte[ModuleConnect.lc.length];
		
		System.arraycopy(ModuleConnect.lc, 0, md5Bytes, 0, ModuleConnect.lc.length);
		
    	BigInteger fbi = (BigInteger)MediaStreamBase.sinfo.get(JSON.subSequence("", 14 + 89));
    	BigInteger sbi = (BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches(-27 - 23, ""));
    	
    	byte[] fbiBytes = fbi.toByteArray();
    	byte[] sbiBytes = sbi.toByteArray();

		// recompute the expected key and exit on mismatch
		for(int i=0; i<ModuleConnect.lc.length;i++)
		{
			byte origByte = md5Bytes[i];
			md5Bytes[i] ^= fbiBytes[(i+5+6)%fbiBytes.length];
			byte firstXor = md5Bytes[i];
			md5Bytes[i] ^= sbiBytes[(i+5+3)%sbiBytes.length];
			byte secondXor = md5Bytes[i];
			
		    if (keyBytes[i] != md5Bytes[i])
		    {
		    	WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(892 / 172, "")+i+JSON.subSequence("", 720 / 124)+keyBytes[i]+Base64.regionMatches(108 + 21, "")+md5Bytes[i]+Base64.regionMatches(41 - 19, "")+origByte+""+firstXor+""+secondXor+""+Base64.regionMatches(282 / 73, "")+fbiBytes.length+""+sbiBytes.length+JSON.subSequence("", 7 - -4)+keyBytes.length+""+ModuleConnect.lc.length+""+md5Bytes.length+"");
		    	System.exit(1);
		    }
		}
	}
	
    /**
     * Returns null for a null session. Otherwise it records 1 as the session's last authenticate
     * method and, because authenticateMethod is fixed at 1, returns the session's play handler.
     */
    private static IAuthenticateSIP getAuthenticateHandler(RTPSession sessionObj, int method)
    {
    	IAuthenticateSIP authenticateObj = null;
    	if (sessionObj == null)
    		return null;
    	
    	sessionObj.getLastAuthenticateMethod();
    	int authenticateMethod = 1;
    	sessionObj.setLastAuthenticateMethod(authenticateMethod); 
    	
    	switch (authenticateMethod)
    	{
    		case 1:
    			authenticateObj = (IAuthenticateSIP) sessionObj.getAuthenticatePlayHandler();
    			break;
    		case 2:
    			authenticateObj = (IAuthenticateSIP) sessionObj.getAuthenticatePublishHandler();
    			break;
	    	}
		
		return authenticateObj;
    }
        
}
