/*
 * Tracks the RTP sessions of one virtual host, keyed by session id, along with listeners to tell
 * when sessions are created or destroyed. Ids come from the server-wide client id generator, and
 * removing a session hands its id back to that generator. The session map and the listener list
 * are each guarded by synchronizing on the collection itself. The two-argument notify methods send
 * each event to the registered listeners, then the application instance, then its module
 * functions, logging each failure so the later stages still run.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessions {

	/**
	 * Read and written only inside synchronized(sessionMap).
	 */
	private Map<String, RTPSession> sessionMap = new HashMap<String, RTPSession>();
	private IVHost vHost = null;
    private List<IRTPSessionNotify> sessionListeners = new ArrayList<IRTPSessionNotify>();
	
	public RTPSessions(IVHost vHost)
	{
		this.vHost = vHost;
	}
	
	/**
	 * The generator's numeric id is turned into a string, and releaseSessionId parses it back.
	 */
	public String getNextSessionId() {
		return Server.getInstance().getClientIdGenerator().getNextId() + "";
	}
	
	public List<String> getSessionIds() {
		List<String> sessionList = new ArrayList<String>();
		synchronized(sessionMap)
		{
			sessionList.addAll(sessionMap.keySet());
		}
		return sessionList;
	}
	
	public void releaseSessionId(String sessionId) {
		int id = -1;
		try
		{
			id = Integer.parseInt(sessionId);
		}
		catch(Exception e){}
		
		// An id that fails to parse stays -1, and a parsed negative such as "-5" is also skipped,
		// so neither is released.
		if (id >= 0)
			Server.getInstance().getClientIdGenerator().releaseId(id);
	}
		
	
	public RTPSession getSession(String sessionId) {
		RTPSession rtpSession = null;
		synchronized(sessionMap)
		{
			rtpSession = sessionMap.get(sessionId);
		}
		return rtpSession;
	}
	
	public RTPSession removeSession(String sessionId) {
		RTPSession rtpSession = null;
		synchronized(sessionMap)
		{
			rtpSession = sessionMap.remove(sessionId);
		}
		// The id is released even when no session was mapped under it, so removing the same id
		// twice calls releaseId twice.
		releaseSessionId(sessionId);
		return rtpSession;
	}

	public RTPSession removeSession(RTPSession rtpSession) 
	{
		RTPSession removedSession = null;
		synchronized(sessionMap)
		{
			removedSession = sessionMap.remove(rtpSession.getSessionId());
		}
		releaseSessionId(rtpSession.getSessionId());
		return removedSession;
	}
	
	public RTPSession addSession(RTPSession session) 
	{
		synchronized(sessionMap)
		{
			// The vHost is set before the session becomes visible in the map, and put replaces any
			// session already held under the same id.
			session.setVHost(vHost);
			sessionMap.put(session.getSessionId(), session);
		}
		return session;
	}
	
	public IVHost getVHost()
	{
		return vHost;
	}
	
    public void addSessionListener(IRTPSessionNotify listener)
    {
    	synchronized(sessionListeners)
    	{
        	sessionListeners.add(listener);
    	}
    }
    
    public void removeSessionListener(IRTPSessionNotify listener)
    {
    	synchronized(sessionListeners)
    	{
	        sessionListeners.remove(listener);
    	}
    }

    /**
     * A listener that throws skips the remaining listeners for this event, but the application
     * instance and module functions are still notified.
     */
    public void notifySessionCreate(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		try
		{
			notifySessionCreate(rtpSession);	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(com.lanteza.util.Base64.regionMatches((162 / 54), ""), e);
		}

		try 
		{
			appInstance.notifyRTPSessionCreate(rtpSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(com.lanteza.util.Base64.regionMatches((((2 * 29) - 33)), ""), e);
		}

		try 
		{
			appInstance.getModFunctions().onRTPSessionCreate(rtpSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(JSON.subSequence("", (720 / 110)), e);
		}
	}
	
    public void notifySessionDestroy(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		try
		{
			notifySessionDestroy(rtpSession);	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(JSON.subSequence("", (42 - 21)), e);
		}

		try 
		{
			appInstance.notifyRTPSessionDestroy(rtpSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(com.lanteza.util.Base64.regionMatches((23 * 55), ""), e);
		}

		try 
		{
			appInstance.getModFunctions().onRTPSessionDestroy(rtpSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(JSON.subSequence("", (20 + 4)), e);
		}
	}

    // called by above, not async
    public void notifySessionCreate(RTPSession rtpSession)
	{
		List<IRTPSessionNotify> listeners = null; 
		synchronized(sessionListeners)
		{
			// The snapshot lets listeners run outside the lock and lets them add or remove
			// listeners safely, but a listener added during the loop is not called for this event.
			listeners = new ArrayList<IRTPSessionNotify>(sessionListeners);
		}

		for(IRTPSessionNotify listener : listeners) 
			listener.onRTPSessionCreate(rtpSession);
	}

	public void notifySessionDestroy(RTPSession rtpSession)
	{
		List<IRTPSessionNotify> listeners = null; 
		synchronized(sessionListeners)
		{
			listeners = new ArrayList<IRTPSessionNotify>(sessionListeners);
		}
    	
		// Same snapshot pattern as notifySessionCreate, and an exception here reaches the caller.
		for(IRTPSessionNotify listener : listeners) 
			listener.onRTPSessionDestroy(rtpSession);
	}
    
}
