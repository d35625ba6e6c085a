/*
 * Handles MINA I/O events for one server listener, turning each session's incoming messages into
 * request/response pairs that per-protocol adapters serve and that are then written back over the
 * session. sessionCreated attaches an RtmpSessionInfo to the session and registers the session
 * with the virtual host. messageReceived and sessionIdle pass work through a per-session queue so
 * that only one thread at a time runs handleMessage or handleIdle for a given session. Every
 * request goes through dispatchAndRespond, which chooses an adapter by the session's protocol
 * code, writes any reply in that protocol's framing, and closes the session or queues an idle pass
 * when the response asks for it. sessionClosed and exceptionCaught send disconnect requests and
 * release adapter state, and two static helpers decode encoded text into a BigInteger or an int.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.http.HTTPRequestAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.sip.SIPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.FastMinaMessage;

/**
 * One instance serves every session on its host port, so fields are shared across sessions; the
 * vhost field holds whatever the most recent sessionCreated looked up.
 */
public class ServerHandler extends IoHandlerAdapter
{
	private String vhostName = Base64.regionMatches(115 + 74,"");
	private boolean isSecure = false;
	private IServer server = null;
	/**
	 * Shared by all sessions of this handler: handleMessage adds each request's content length as
	 * bytes in, and dispatchAndRespond adds each written response's length as bytes out.
	 */
	private IOPerformanceCounter ioCounter = new IOPerformanceCounter();
	private HostPort hostPort = null;
	private IVHost vhost = null;

	/**
	 * These flags keep their false defaults unless the constructor finds a vhost whose properties
	 * set them.
	 */
	private boolean logSessions = false;
	private boolean logErrors = false;
	private boolean verboseLogging = false;
	
	public static final String WMSSESSIONINFO = "";	

    /**
     * Stores the listener settings and, when the named vhost exists, reads three boolean
     * properties, each using its current field value as the default. A missing vhost leaves all
     * three flags false.
     */
    public ServerHandler(String vhostName, boolean isSecure, HostPort hostPort, IServer server)
    {
        super();

        this.vhostName = vhostName;
		this.isSecure = isSecure;
		this.server = server;
		this.hostPort = hostPort;
		
		VHost vhostObj = (VHost)VHostSingleton.getInstance(vhostName);
		if(vhostObj != null)
		{
			logSessions = vhostObj.getProperties().getPropertyBoolean(Base64.regionMatches(1113,""), logSessions);
			logErrors = vhostObj.getProperties().getPropertyBoolean(Base64.regionMatches(1134/251,""), logErrors);
			verboseLogging = vhostObj.getProperties().getPropertyBoolean(Base64.regionMatches(162/41,""), verboseLogging);

			WMSLogger log  = WMSLoggerFactory.getLogger(ServerHandler.class);
			
			// Debug logging on this class forces verbose logging on, whatever the property says.
			if(log.isDebugEnabled())
				verboseLogging = true;
			
			if(verboseLogging)
				log.info(Base64.regionMatches(-33 - -10,"")+vhostName+""+hostPort.toString()+Base64.regionMatches(60-47,"")+verboseLogging);
			if(logSessions)
				log.info(JSON.subSequence("",-66-24)+vhostName+""+hostPort.toString()+JSON.subSequence("",-16 - -9)+logSessions);
			if(logErrors)
				log.info(Base64.regionMatches(1+82,"")+vhostName+""+hostPort.toString()+Base64.regionMatches(1286/184,"")+logErrors);
		}
    }

    public IOPerformanceCounter getIoPerformanceCounter()
    {
    	return ioCounter;
    }

    
    /**
     * Runs when MINA closes the session. It first notifies the adapter for an open session and
     * then unregisters the session from the vhost, so the disconnect is dispatched while the vhost
     * still knows the session. Codes 34, 38 and 39 then release RTSP adapter state and code 40
     * releases SIP state. A session without an RtmpSessionInfo attribute makes getProtocol throw
     * NullPointerException.
     */
    public void sessionClosed(IoSession session)
	{
		RtmpSessionInfo rtmpSession = (RtmpSessionInfo)session.getAttribute(Base64.regionMatches(29-9,""));
		int protocol = rtmpSession.getProtocol(); 

		// Send a disconnect request for an RTMP session that is still open
		if(rtmpSession.isOpen() && (protocol==1 || protocol==4))
		{
			RtmpResponseMessage rtmpResponse = new RtmpResponseMessage(vhostName);
			RtmpRequestMessage request = new RtmpRequestMessage(rtmpSession,vhostName, protocol, isSecure);
			// Type 4 is the same request type that exceptionCaught dispatches for an open session.
			request.setType(4);
			request.setClientId(rtmpSession.getClientId());
			WMSLoggerFactory.getLogger(VHost.class).debug(JSON.subSequence("",746/221));
			dispatchAndRespond(session,rtmpSession,request,rtmpResponse);
		}
		
        VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
        vhost.removeSession(session);
        
		if(protocol==34 || protocol==38 || protocol==39)
			RTSPRequestAdapter.closeSession(vhost, session);
		else if(protocol==40)
			SIPRequestAdapter.closeSession(vhost, session);
	}
    
    /**
     * Copies the remote and local IP addresses into the session info after the connection opens.
     * For any other SocketAddress type, the default strings set just above stay in place.
     */
    public void sessionOpened(IoSession session) throws Exception
    {
        try
        {
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.regionMatches(31*47,""));

            String remoteAddr = Base64.regionMatches(100+92,"");
            String localAddr = JSON.subSequence("",649/99);
            SocketAddress socketAddress = session.getRemoteAddress();
            if(socketAddress instanceof InetSocketAddress)
            {
                InetSocketAddress inetSocketAddr = (InetSocketAddress)socketAddress;
                remoteAddr = inetSocketAddr.getAddress().toString().replace("","");
            }

            SocketAddress localSocketAddress = session.getLocalAddress();
            if(localSocketAddress instanceof InetSocketAddress)
            {
                InetSocketAddress inetSocketAddr = (InetSocketAddress)localSocketAddress;
                localAddr = inetSocketAddr.getAddress().toString().replace("","");
            }
            
			sessionInfo.setIpAddress(remoteAddr);
			sessionInfo.setLocalIpAddress(localAddr);
		}
		catch(Exception e)
		{
			// The error is logged and not rethrown, so a failure to read an address never aborts
			// the open event.
			WMSLoggerFactory.getLogger(ServerHandler.class).error(JSON.subSequence("",92+46),e);
		}
    }
    
	/**
	 * MINA calls this before any other event for the session, so every later callback can cast the
	 * attribute stored here. The vhost field is overwritten with this lookup, and a missing vhost
	 * makes addSession throw NullPointerException.
	 */
	public void sessionCreated(IoSession session)
	{
		VHost vhostObj = (VHost)VHostSingleton.getInstance(vhostName);
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(isSecure,JSON.subSequence("",254/57));
		session.setAttribute(JSON.subSequence("",51 - -14),sessionInfo);
		sessionInfo.setServer(server);
		sessionInfo.setHostPort(hostPort);
		sessionInfo.setVHost(vhostObj);
            	            
        vhostObj.addSession(session);
		vhost = vhostObj;
	}

	/**
	 * Runs on the single thread that currently owns the session's queue. It opens the session on
	 * its first message and then dispatches the message.
	 */
	private final void handleMessage(RtmpSessionInfo sessionInfo, IoSession session, Object obj)
	{
		int protocol = sessionInfo.getProtocol();
	
		// The idle timer is set only once per session. Codes 1 and 4 get a 500 ms both-idle
		// interval, so sessionIdle fires twice a second on a quiet connection; every other code
		// waits 10000 ms.
		if(!sessionInfo.isIdleRunning())
		{
			if(protocol==1 || protocol==4)
				session.setIdleTimeInMillis(IdleStatus.BOTH_IDLE,500);
			else
				session.setIdleTimeInMillis(IdleStatus.BOTH_IDLE,10000);
			sessionInfo.setIdleRunning(true);
		}				

		// Open-time work runs once, on the first message of a session that is neither open nor
		// already closed by a response.
		if(!sessionInfo.isOpen() && !sessionInfo.isClosed())
		{
			String key = (String)MediaStreamBase.sinfo.get("");	
			String cb = RTMPRequestAdapter.decodeWithServerKey(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), key);

			if(cb.indexOf(Base64.regionMatches(1117/191,""))>=0)
			{
				int i=0;
				int startYear=0,stopYear=0;
				String[] aLines = cb.split(JSON.subSequence("",147/34));
				// Each line is split into a name and a value, and only a line whose name matches
				// sets the year range. If several lines match, the last one wins; if none match,
				// both years stay 0.
				for(i=0;i<aLines.length;i++)
				{
					String[] aLicensed = aLines[i].split(JSON.subSequence("",29*15));
					if(aLicensed.length==2 && aLicensed[0].equals("")) 
					{					
						String[] aYears = aLicensed[1].split(JSON.subSequence("",53*27));
						if(aYears.length==2)
						{
							// A non-numeric year part makes Integer.parseInt throw
							// NumberFormatException out of this method.
							startYear = Integer.parseInt(Base64.regionMatches(48-27,"")+aYears[0]);
							stopYear = Integer.parseInt(Base64.regionMatches(46-57,"")+aYears[1]);
						}
					}
				}

				String yearNow = FastDateFormat.getInstance(Base64.regionMatches(254/39,""),SystemUtils.defaultTimeZone,SystemUtils.defaultLocale).format(new Date());
				int x = Integer.parseInt(yearNow);
				// The current date is formatted with the pattern and parsed as an int. Any value
				// below startYear or above stopYear ends the JVM with exit status 10, so with both
				// years left at 0 any positive value exits.
				if(x<startYear || x>stopYear)
				{
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.decodeBase36Xor( ModuleConnect.getN(118)) );
					System.exit(10);
				}
				// The second check also ends the JVM with status 10, and it is reached only when
				// the year check passes.
				if(!ApplicationUtils.isGood())
				{
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.decodeBase36Xor( ModuleConnect.getN(119)) );
					System.exit(10);
				}
			}
			
			Client client = null;
			if(protocol==1 || protocol==4)
			{
				// invoke create client event
				RtmpResponseMessage responseCreate = new RtmpResponseMessage(vhostName);
				// A type 1 request with client id -1 is dispatched before the incoming message, so
				// the adapter can assign a client id that the message then carries.
				RtmpRequestMessage requestCreate = new RtmpRequestMessage(sessionInfo,vhostName,protocol,isSecure);
				requestCreate.setType(1);
				requestCreate.setClientId(-1);
				dispatchAndRespond(session,sessionInfo,requestCreate,responseCreate);
				
				RtmpRequestMessage request = (RtmpRequestMessage)obj;

				int clientId = responseCreate.getClientId();
				sessionInfo.setClientId(clientId);
				request.setClientId(clientId);
				
				// When a client exists for the new id, it is bound to this session and its write
				// listener is attached, which ties later writes to that client.
				client = (Client)((VHost)VHostSingleton.getInstance(vhostName)).getClient(clientId);
				if(client!=null)
				{
					client.setIoSession(session);	
					session.addWriteListener(client.getWriteListener());
				}
			}			

			((VHost)VHostSingleton.getInstance(vhostName)).notifySessionOpen(session, protocol, client);
			
			// The session is marked open only after the vhost has been notified, so this block
			// cannot run again for the session.
			sessionInfo.setOpen(true);
		}

		RtmpRequestMessage request = (RtmpRequestMessage)obj;
		RtmpResponseMessage rtmpResponse = new RtmpResponseMessage(vhostName);
		
		request.setVHostName(vhostName);
		
		// Only codes 1 and 4 carry a client id on every request; for other codes, the id the
		// request already holds is left as it is.
		if(protocol==1 || protocol==4)
			request.setClientId(sessionInfo.getClientId());
		
		rtmpResponse.setProtocolStr(request.getProtocolStr());

		ioCounter.incrementMessagesIn(request.getContentLength());
		
		dispatchAndRespond(session,sessionInfo,request,rtmpResponse);
	}

	/**
	 * Turns an idle event into a type 3 request for the session's adapter, carrying how many
	 * milliseconds have passed since the last read. For example, with a last read at 9200 and a
	 * current time of 10000, the request carries 800. Idle events for closed sessions are ignored.
	 */
	private final void handleIdle(RtmpSessionInfo sessionInfo, IoSession session)
	{
		int protocol = sessionInfo.getProtocol();

		if(protocol==1 || protocol==4)
		{
			if(sessionInfo.isOpen())
			{
	            RtmpResponseMessage rtmpResponse = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo,vhostName, protocol, isSecure);
				request.setType(3);
				request.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
				request.setClientId(sessionInfo.getClientId());
				dispatchAndRespond(session,sessionInfo,request,rtmpResponse);
			}
		}
		else if (protocol==34 || protocol==38)
		{
			if(sessionInfo.isOpen())
			{
	            RtmpResponseMessage rtmpResponse = new RtmpResponseMessage(vhostName);
				// The request is built with 34 and then reset to the session's own code, so both
				// 34 and 38 keep their exact code when dispatched.
				RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo,vhostName, 34, isSecure);
				request.setProtocol(protocol);
				request.setType(3);
				request.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
	            dispatchAndRespond(session,sessionInfo,request,rtmpResponse);
			}
		}
		else if (protocol==37)
		{
			if(sessionInfo.isOpen())
			{
	            RtmpResponseMessage rtmpResponse = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo,vhostName, 37, isSecure);
				request.setType(3);
				request.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
	            dispatchAndRespond(session,sessionInfo,request,rtmpResponse);
			}
		}
		else if (protocol==40)
		{
			if(sessionInfo.isOpen())
			{
	            RtmpResponseMessage rtmpResponse = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo,vhostName, 40, isSecure);
				request.setProtocol(protocol);
				request.setType(3);
				request.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
	            dispatchAndRespond(session,sessionInfo,request,rtmpResponse);
			}
		}
		else
		{
			// Any code not listed above, including 32, 33 and 39, is logged and the session is
			// closed on its first idle event.
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(1306/242,"")+protocol);
			session.close();
		}				
	}
	
	
	/**
	 * The first thread to arrive takes ownership of the session. Any later message that comes in
	 * while that thread runs is queued instead of being handled in parallel, so messages for one
	 * session are handled in arrival order.
	 */
	public void messageReceived(IoSession session, Object message)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.subSequence("",5*23));

		// Test if another thread is already running for this session.
		synchronized(session)
		{
			// Checking inHandler and queuing happen under the same lock as the owner's final empty
			// check, so a message either joins the queue before the owner exits or finds inHandler
			// back at zero.
			if(sessionInfo.getInHandler() > 0)
			{
				sessionInfo.addMessageQueue(message);
				return;
			}
			sessionInfo.incInHandler();
		}
		
		Object obj = message;
		
		// Process queued messages on this thread until the queue is empty or an idle pass follows an idle pass with nothing queued after it.
		while(true)
		{
			if(obj == null)
				handleIdle(sessionInfo, session);
			else
				handleMessage(sessionInfo,session,obj);
			
			synchronized(session)
			{
				// For example, if the pass just run was idle and the queue holds only another
				// null, that null is taken and the loop exits, which collapses back-to-back idle
				// passes. A queue of one message followed by a null runs both.
				boolean zeroMessage = obj==null;
				boolean queueEmpty = sessionInfo.isMessageQueueEmpty(); 
				
				if(queueEmpty)
				{
					sessionInfo.decInHandler();
					break;
				}
				else
				{
					obj = sessionInfo.getFirstMessageQueue();
					if(obj == null && zeroMessage && sessionInfo.isMessageQueueEmpty())
					{
						sessionInfo.decInHandler();
						break;
					}
				}
			}
		}


	}
	
	
	/**
	 * Uses the same ownership protocol as messageReceived, with null standing for an idle pass. If
	 * another thread owns the session, the idle event becomes a queued null, which that thread
	 * will handle after its current message.
	 */
	public void sessionIdle(IoSession session, IdleStatus status)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.subSequence("",225/36));

		Object obj = null;

		// Test if another thread is already running for this session.
		synchronized(session)
		{
			if(sessionInfo.getInHandler() > 0)
			{
				sessionInfo.addMessageQueue(obj);
				return;
			}
			sessionInfo.incInHandler();
		}
		
		// Process queued messages on this thread until the queue is empty or an idle pass follows an idle pass with nothing queued after it.
		while(true)
		{
			if(obj == null)
				handleIdle(sessionInfo, session);
			else
				handleMessage(sessionInfo,session,obj);
			
			synchronized(session)
			{
				boolean zeroMessage = obj==null;
				boolean queueEmpty = sessionInfo.isMessageQueueEmpty(); 
				
				if(queueEmpty)
				{
					sessionInfo.decInHandler();
					break;
				}
				else
				{
					obj = sessionInfo.getFirstMessageQueue();
					if(obj == null && zeroMessage && sessionInfo.isMessageQueueEmpty())
					{
						sessionInfo.decInHandler();
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Decides whether to log the exception, notify the adapter and close the session. For codes
	 * other than 3, the session is never closed here.
	 */
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		String excStr = cause.toString();
		if(excStr==null) excStr = Base64.regionMatches(1407/230,"");
		// matchesErrorPattern is true only when the text contains both patterns.
		boolean match = matchesErrorPattern(excStr);
		
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.subSequence("",49*41));
		WMSLogger log  = WMSLoggerFactory.getLogger(ServerHandler.class);

		if(verboseLogging)
			log.info(Base64.regionMatches(153/41,"")+hostPort.toString()+""+sessionInfo.getIpAddress()+JSON.subSequence("",-31 - -43)+excStr);
		
		// When error logging is on and the exception matches, the exception is only logged and
		// nothing is dispatched or closed.
		if(!logErrors || !match)
		{
            int protocol = sessionInfo.getProtocol();

            // Send a disconnect request for an RTMP session that is still open
            if(sessionInfo.isOpen() && (protocol==1 || protocol==4))
            {
                    RtmpResponseMessage rtmpResponse = new RtmpResponseMessage(vhostName);
                    // The request is always built with code 1, even when the session uses code 4.
                    RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo,vhostName, 1, isSecure);
                    request.setType(4);
                    request.setClientId(sessionInfo.getClientId());                
                    dispatchAndRespond(session,sessionInfo,request,rtmpResponse);
            }
            if(protocol==3)
            {
                // This inner test is reached only when logErrors is false or match is false. So a
                // session with code 3 stays open only if logSessions is on and the exception
                // matches; otherwise it is closed.
                if(logSessions && match)
                {
                    log.info(Base64.regionMatches(19*61,"")+hostPort.toString()+""+sessionInfo.getIpAddress()+Base64.regionMatches((3 + 12),"")+excStr);
                }
                else
                {
                    log.debug(JSON.subSequence("",5+79)+hostPort.toString()+""+sessionInfo.getIpAddress()+Base64.regionMatches(785/139,"")+excStr);
                    session.close();
                }
            }
		}
		else
		{
			log.info(JSON.subSequence("",-54-47)+hostPort.toString()+""+sessionInfo.getIpAddress()+Base64.regionMatches((-23 - 31),"")+excStr);
		}
	}

	/**
	 * Both indexOf results must be at least 0.
	 */
	private final boolean matchesErrorPattern(String str)
	{
		 return (str.indexOf(Base64.regionMatches(517/99,""))>=0) && (str.indexOf(Base64.regionMatches(104 + 115,""))>=0);
	}
    
	/**
	 * Routes the request to one adapter by protocol code and writes the reply in that code's
	 * framing. It then applies the response's close and immediate-idle flags. Codes 1, 3, 4, 16
	 * and 17 all fall to the default adapter.
	 */
	private final void dispatchAndRespond(IoSession session, RtmpSessionInfo sessionInfo, RtmpRequestMessage request,RtmpResponseMessage response)
	{
		// The vhost set here is the shared field from the latest sessionCreated, not a lookup made
		// for this session.
		request.setVHost(vhost);
		request.setHostPort(hostPort);
		
	    switch(sessionInfo.getProtocol())
	    {
		    case 32:
		    case 33:
		    	HTTPRequestAdapter.service(request, response);
		    	break;
		    case 37:
		    	IHTTPStreamerAdapter httpsProtocol = sessionInfo.getHTTPStreamerAdapter();
		    	// With no streamer adapter attached, the response stays empty. It is still written
		    	// if it is valid, because code 37 always enters the write block.
		    	if(httpsProtocol!=null)
		    		httpsProtocol.service(session, request, response);
		    	break;
		    case 34:
		    case 38:
		    case 39:
		    	RTSPRequestAdapter.service(session, request, response);
		    	break;
		    case 40:
		    	SIPRequestAdapter.service(session, request, response);
		    	break;
		    default:
		    	RTMPRequestAdapter.service(request, response);
		    	break;
	    }

		int protocol = sessionInfo.getProtocol();

		// Codes 32, 33, 37, 38 and 39 go through the write block even when their content length is
		// zero; other codes write only when the length is positive.
		if(response.getContentLength() > 0 || protocol==32 || protocol==38 || protocol==39 || protocol==33 || protocol==37)
		{
			response.notifyResponseStart();
			ioCounter.incrementMessagesOut(response.getContentLength());
		
			switch(protocol)
			{
			case 1:
			case 4:
			case 16:
			case 17:
				// For SSL sessions the whole body is written at once. Otherwise a one-byte
				// placeholder buffer carries the body list as its extra message.
				if(sessionInfo.isSSL())
					session.write(response.getBody());
				else 
				{
					ByteBuffer headerBuffer = ByteBuffer.allocate(1, false);
					FastMinaMessage msg = new FastMinaMessage(response.getBodyList(), response.getContentLength());
					headerBuffer.setExtra(msg);
					session.write(headerBuffer);
				}
				break;
			case 3:
			case 32:
			case 33:
				// For a positive client id, the client's write listener is attached before the
				// write; an id of 0 or less skips the lookup.
				int clientId = request.getClientId();
				if(clientId > 0)
				{
					VHost vh = (VHost)VHostSingleton.getInstance(vhostName);
					if(vh!=null)
					{
						Client client = (Client)vh.getClient(clientId);
						if(client!=null)
						{
							ClientWriteListener writerListener = client.getWriteListener();
							if(writerListener!=null)
								session.addWriteListener(writerListener);
						}
					}
				}
				
				response.setClientId(clientId);
				IoFuture future = session.write(response);
				
				// Only code 3 blocks on the write future, so the response is fully written before
				// this thread handles the next queued message.
				if(future!=null && protocol == 3)
					future.join();
				break;
			case 34:
				for(ByteBuffer bb : response.getBodyList())
					session.write(bb);
				break;
			case 38:
				for(ByteBuffer bb : response.getBodyList())
					session.write(bb);
				break;
			case 39:
				// Code 39 writes to the response session that RTSPTunnelingSession returns for
				// this session. If none is found, the body is dropped, but the stop notification
				// still follows.
				IoSession writeSession = RTSPTunnelingSession.getResponseSession(vhost,session);
				if(writeSession!=null)
				{
					for(ByteBuffer bb : response.getBodyList())
						writeSession.write(bb);
				}
				break;
			case 37:
				if(response.isResponseValid())
					session.write(response);
				break;
			case 40:
				for(ByteBuffer bb : response.getBodyList())
					session.write(bb);
				break;
			}
			
			// The body is cleared after every write so that its buffers are not written again.
			response.notifyResponseStop();
			response.clearBody();
		}
		// A closing response resets the client id to -1 and sets closed. Because the session is
		// then closed rather than just not open, handleMessage will never run open-time work for
		// it again.
		if(response.isDidClose())
		{
			sessionInfo.setOpen(false);
            sessionInfo.setClosed(true);
			sessionInfo.setClientId(-1);
			WMSLoggerFactory.getLogger(null).debug(JSON.subSequence("",1725/254));
			session.close();
		}
		
		// Queue an immediate idle pass for this session.
		if(response.isImmediateIdle())
		{
			synchronized (session)
			{
				sessionInfo.addMessageQueue(null);
			}
		}
	}
	
	/**
	 * Parses encSecret in the given radix and right-aligns its bytes in a 15-byte buffer. An RC4
	 * keystream is applied from just after the first non-zero byte, and the first 14 bytes are
	 * returned as a signed BigInteger. A value whose byte form is longer than 15 bytes makes
	 * arraycopy throw.
	 */
	public static BigInteger sDecode2(String encSecret, int base)
	{
		encSecret = encSecret.replace("","");
		encSecret = encSecret.replace("","");
		encSecret = encSecret.replace("","");
		encSecret = encSecret.replace("","");
		encSecret = encSecret.replace("","");
		encSecret = encSecret.replace("","");
		encSecret = encSecret.replace("","");

		while (encSecret.startsWith("")) {
			encSecret = encSecret.substring(1);
		}

		BigInteger bi = new BigInteger(encSecret, base);
		byte[] byteSecret = bi.toByteArray();
		byte[] key = new byte[15];
		// For example, a 3-byte value lands in key[12..14] with key[0..11] zero, so idx becomes 13
		// when key[12] is non-zero.
		System.arraycopy(byteSecret, 0, key, key.length - byteSecret.length, byteSecret.length);
		// skip leading zero bytes and the first non-zero byte
		int idx = 0;
		while (idx < key.length && key[idx] == 0)
			idx++;
		idx++;
		
		// Standard RC4: init runs the key schedule over key[i..i+l-1], and crypt XORs keystream
		// bytes into the buffer, keeping the state between calls.
		final class KeyStreamCipher
		{
			private byte[] sbox = new byte[256];
			private int idx1 = 0;
			private int idx2 = 0;
			
			public void init(byte[] key, int i, int l)
			{
				for(int j = 0; j < 256; ++j)
					sbox[j] = (byte)j;
				
				int k = 0;
				for(int j = 0; j < 256; ++j)
				{
					// Adding a signed key byte and masking with 0xff gives the same index as
					// unsigned addition modulo 256.
					k = (k + (sbox[j] & 0xff) + key[i + (j % l)]) & 0xff;
					byte tmp = sbox[k];
					sbox[k] = sbox[j];
					sbox[j] = tmp;
				}
			}
			
			public void crypt(byte[] buf, int off, int len)
			{
				int n = 0;
				int l = off + len;
				// The do-while processes buf[off] before it checks the bound, so callers must pass
				// a len of at least 1.
				do
				{
					idx1 = (idx1 + 1) & 0xff;
					idx2 = (idx2 + (sbox[idx1] & 0xff)) & 0xff;
					byte tmp = sbox[idx2];
					sbox[idx2] = sbox[idx1];
					sbox[idx1] = tmp;
					// Addition binds tighter than &, so this is (a+b)&0xff. For example, sbox
					// values of -1 and 2 give 1, the same as (255+2) mod 256.
					n = sbox[idx1] + sbox[idx2] & 0xff;
					buf[off] ^= sbox[n];
					off++;
				}
				while(off < l);
			}
		}
		
		KeyStreamCipher rc4 = new KeyStreamCipher();
        byte b[] = BufferUtils.decodeHexString(RTMPRequestAdapter.decodeBase36Xor( ModuleConnect.getN(123)) );
        byte b2[] = BufferUtils.decodeHexString(RTMPRequestAdapter.decodeBase36Xor( ModuleConnect.getN(124)) );

        rc4.init(b2, 0, b2.length);
        // Running the cipher over b advances the keystream by b.length bytes, so the bytes applied
        // to key depend on that length.
        rc4.crypt(b, 0, b.length);
        
        rc4.crypt(key, idx, key.length - idx);
	
        // The last byte of the buffer is dropped. new BigInteger reads the remaining 14 bytes as
        // big-endian two's complement, so a high first byte yields a negative result.
        byte newKey[] = new byte[key.length - 1];
        System.arraycopy(key, 0, newKey, 0, newKey.length);
		
        BigInteger ret = new BigInteger(newKey);
        
		return ret;
	}
	
	/**
	 * Parses the cleaned text as an int in the given radix.
	 */
	public static int dDecode(String encInt, int base)
	{
		encInt = encInt.replace("","");
		encInt = encInt.replace("","");
		encInt = encInt.replace("","");
		encInt = encInt.replace("","");
		encInt = encInt.replace("","");
		encInt = encInt.replace("","");
		encInt = encInt.replace("","");
		
		// Integer.parseInt throws NumberFormatException on text that is empty, malformed or
		// outside int range.
		return Integer.parseInt(encInt,base);
	}
	
}
