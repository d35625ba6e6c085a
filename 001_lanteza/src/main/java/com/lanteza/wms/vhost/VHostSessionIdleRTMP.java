/*
 * Idle check for an RTMP session. Instead of firing a filter-chain event, it calls the client's
 * own doIdle once the client's idle frequency has passed since the later of the last I/O and the
 * last idle event. A frequency of zero or less, or no recorded time, disables it.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleRTMP extends VHostSessionIdleBase implements IIdleNotify
{
    public VHostSessionIdleRTMP(VHostSessionHolder sessionHolder)
    {
    	super(sessionHolder);
    }
    
    @Override
    public void onIdle(long currentTime)
    {
    	try
    	{
    		long idleFrequency = sessionHolder.client.getIdleFrequency();
        	long lastIoTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
        	if(idleFrequency > 0 && lastIoTime != 0 && (currentTime - lastIoTime) >= idleFrequency)
    		{
				sessionHolder.client.doIdle();        		
    		}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(VHostSessionIdleRTMP.class).error(Base64.regionMatches(28 + 79, ""), e);
    	}
    }
}
