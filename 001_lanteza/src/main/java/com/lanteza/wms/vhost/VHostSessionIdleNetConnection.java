/*
 * Idle check for a net connection session: it runs the connection's idle handling when due, then
 * checks the ping timeout and the last idle ping on every call.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleNetConnection extends VHostSessionIdleBase implements IIdleNotify
{
    public VHostSessionIdleNetConnection(VHostSessionHolder sessionHolder)
    {
    	super(sessionHolder);
    }
    
    @Override
    public void onIdle(long currentTime)
    {
    	try
    	{
	        INetConnection netConnection = (INetConnection)sessionHolder.session.getAttribute(Base64.regionMatches(-53 - -52, ""));
	        // Due means an idle handler is set and the time since the last idle event reaches the
	        // idle frequency. Last I/O is not considered here, so with a frequency of 0 doIdle
	        // runs on every call.
	        if(netConnection.getIdleHandler() != null && (currentTime - sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE) >= netConnection.getIdleFrequency()))
	        {
	        	netConnection.doIdle();
	        }
	        netConnection.checkPingTimeout();
			netConnection.checkLastIdlePing();
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(VHostSessionIdleNetConnection.class).error(Base64.regionMatches(61 * 7, ""), e);
    	}
    }
}
