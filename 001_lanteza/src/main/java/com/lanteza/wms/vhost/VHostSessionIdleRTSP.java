/*
 * Idle check for an RTSP session. It picks an idle interval, preferring one taken from the
 * session's RTP session over the vhost-wide RTP idle frequency. It fires a MINA idle event once
 * that interval has passed since the later of the last I/O and the last idle event.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleRTSP extends VHostSessionIdleBase implements IIdleNotify
{
	public long lastIdleTime = -1;
	/**
	 * Caches the per-session interval; -1 means not yet resolved. The lookup below repeats on each
	 * call until an RTP session reports a value of zero or more.
	 */
	public long sessionIdleTimeout = -1;
	
    public VHostSessionIdleRTSP(VHostSessionHolder sessionHolder)
    {
    	super(sessionHolder);
    }
    
    @Override
    public void onIdle(long currentTime)
    {
    	try
    	{
    		if(sessionHolder.vhost != null)
    		{
    	    	if(sessionIdleTimeout < 0)
    			{
    		        RtmpSessionInfo sessionInfo = (RtmpSessionInfo)sessionHolder.session.getAttribute(JSON.subSequence("", 454 / 108));
    		        if(sessionInfo != null)
    		        {
    		        	String sessionId = sessionInfo.getRTSPSessionId();
    		        	if(sessionId != null)
    		        	{
	        	        	RTPSession rtpSession = this.sessionHolder.vhost.getRTPContext().getSessions().getSession(sessionId);
	        	        	if(rtpSession != null)
	        	        	{
	        	        		@SuppressWarnings("deprecation")
								int idleTimeout = rtpSession.getIdleFrequency();
	        	        		if(idleTimeout >= 0)
	        	        			sessionIdleTimeout = idleTimeout;
	        	        	}	
    		        	}	
    		        } 			
    			}
    			
    			long idleInterval = sessionHolder.vhost.getRTPIdleFrequency();
    			// Only a positive cached value overrides the vhost frequency. An RTP session
    			// reporting 0 stops further lookups but leaves the vhost value in force, while one
    			// reporting 10000 makes 10000 ms the interval.
    			if(sessionIdleTimeout > 0)
    				idleInterval = sessionIdleTimeout;
    			
    			long lastIoTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
            	if(idleInterval > 0 && lastIoTime != 0 && (currentTime - lastIoTime) >= idleInterval)
                {
                    sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
                    sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
                }
    		}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(Base64.regionMatches(-51 - 15, ""), e);
    	}
    }
}
