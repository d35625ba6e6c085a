/*
 * Builds and initializes a depacketizer from a configuration item. It first merges the item's
 * properties with the application's RTP properties, then optionally loads a wrapper class named by
 * a property. Next it instantiates the item's base class by reflection and, if a wrapper loaded,
 * places the depacketizer inside it. Properties and init go to the outermost object. Failures are
 * logged and yield null, except that a LicensingException from instantiation is not logged.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.server.LicensingException;

public class RTPDePacketizerFactory
{
	public static final String DEFAULT_RTPDEPACKETIZERWRAPPERNAME = "";
	
	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		// Without an application instance, only the item's own properties are used.
		return createInstance(rtpContext, rtpDePacketizerItem, null);
	}

	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem, IApplicationInstance appInstance) 
	{
		IRTPDePacketizer depacketizerInstance = null;
		try
		{
			WMSProperties configProperties = new WMSProperties();
			
			if (rtpDePacketizerItem != null)
				configProperties.putAll(rtpDePacketizerItem.getProperties());
			
			// Merged after the item's properties, so application values override item values for
			// the same key.
			if (appInstance != null)
				configProperties.putAll(appInstance.getRTPProperties());
			
			IRTPDePacketizerWrapper wrapperInstance = null;
			// The default is empty, which means no wrapper.
			String wrapperName = configProperties.getPropertyStr(Base64.regionMatches(599 / 100, ""), DEFAULT_RTPDEPACKETIZERWRAPPERNAME);
			if (wrapperName != null && !wrapperName.isEmpty())
			{
				try
				{
					Class<?> wrapperClass = Class.forName(wrapperName);
					wrapperInstance = (IRTPDePacketizerWrapper)wrapperClass.newInstance();
				}
				catch(Exception e)
				{
					// A wrapper that fails to load is logged, and creation continues with the
					// unwrapped depacketizer.
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(JSON.subSequence("", 113 - 13)+wrapperName+Base64.regionMatches(1585 / 228, ""), e);
					wrapperInstance = null;
				}
			}
			
			// A null item fails here, and the outer catch logs it and returns null.
			String depacketizerClassName = rtpDePacketizerItem.getBaseClass();
			try
			{
				Class<?> c = Class.forName(depacketizerClassName);
				if (c == null)
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(JSON.subSequence("", 59 * 11)+ wrapperName + "");
				else
					depacketizerInstance = (IRTPDePacketizer)c.newInstance();
			}
			catch(Exception e)
			{
				if (e instanceof LicensingException)
				{
					// licensing failures are not logged here
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.regionMatches(84 + 75, "")+ depacketizerClassName + JSON.subSequence("", 104 + 87), e);
				}
			}
			
			
			if (depacketizerInstance != null)
			{
				// apply wrapper before properties
				if (wrapperInstance != null)
				{
					wrapperInstance.setDePacketizer(depacketizerInstance);
					depacketizerInstance = wrapperInstance;
				}
				
				// When a wrapper is present, it is the wrapper that receives the merged properties
				// and the init call.
				depacketizerInstance.setProperties(configProperties);
				depacketizerInstance.init(rtpContext, rtpDePacketizerItem);
			}	
		}
		catch(Exception e)
		{
			// Any other failure is logged, and the method returns whatever instance was assigned,
			// usually null.
			WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.regionMatches(17 * 25, ""), e);
		} 
		
		return depacketizerInstance;
	}
}
