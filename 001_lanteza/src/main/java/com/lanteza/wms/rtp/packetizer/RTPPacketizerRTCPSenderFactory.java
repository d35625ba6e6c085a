/*
 * Creates the RTCP sender for a packetizer. If the application's RTP properties name a class, it
 * is loaded by reflection and built with its no-argument constructor; otherwise the default
 * RTPPacketizerRTCPSender is used. The chosen sender is initialized with the app instance, session
 * and packetizer before it is returned, and null comes back when creation fails.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;

public class RTPPacketizerRTCPSenderFactory 
{
	public static IRTPPacketizerRTCPSender getInstance(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer rtpPacketizer)
	{
		IRTPPacketizerRTCPSender rtcpSender = null;
		try
		{
			String rtcpSenderClassName = appInstance.getRTPProperties().getPropertyStr(Base64.regionMatches(13*47, ""), null);
			if(rtcpSenderClassName != null)
			{
				try
				{
			        @SuppressWarnings("unchecked")
					Class<IRTPPacketizerRTCPSender> rtcpSenderClass = (Class<IRTPPacketizerRTCPSender>) Class.forName(rtcpSenderClassName);
			        if (rtcpSenderClass != null)
			        	rtcpSender = rtcpSenderClass.newInstance();
				}
				catch(Exception e)
				{
					
				}
			}
			else
			{
				rtcpSender = new RTPPacketizerRTCPSender();
			}
			
			// init must run before the sender is handed out, since callers receive it ready to
			// use.
			if(rtcpSender != null)
			{
				// setup
				rtcpSender.init(appInstance, rtpSession, rtpPacketizer);
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).warn(JSON.subSequence("", 11*39) + rtcpSenderClassName);
			}
		}
		catch(Exception e)
		{
			// Any exception, including one from reading the properties, ends up here, and null is
			// returned.
			WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).error(JSON.subSequence("", 89+4), e);
		}
		return rtcpSender;
	}
}
