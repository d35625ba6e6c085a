/*
 * Describes one packetizer choice as a content type, a codec id and a class name, and creates
 * configured packetizers by reflection. getInstance loads and instantiates the class, then builds
 * a property name from the content type and codec name. A positive SDP payload type found under
 * that name in the application's RTP properties is applied before init runs. Failures are logged
 * rather than thrown.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.MediaUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;

public class RTPPacketizerItem
{
	/**
	 * Must name a class with a public no-argument constructor that implements IRTPPacketizer;
	 * otherwise getInstance logs the error and returns null.
	 */
	private String className = null;
	private int codecId = -1;
	private int contentType = 0;
	
	public RTPPacketizerItem(int contentType, int codecId, String className)
	{
		this.contentType = contentType;
		this.codecId = codecId;
		this.className = className;
	}
	
	public IRTPPacketizer getInstance(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		IRTPPacketizer packetizer = null;
		try
		{
			// Class.forName throws rather than returning null, so an unknown class name ends up in
			// the catch block.
			Class<?> c = Class.forName(className);
			if (c != null)
			{
				packetizer = (IRTPPacketizer)c.newInstance();
			
				String propname = JSON.subSequence("", 30-(-9));
				String codecString = JSON.subSequence("", 11+121);
				// Content type 8 uses audio codec names, 9 uses video codec names, and any other
				// type uses generic stream codec names under the default prefix.
				switch(contentType)
				{
					case 8: // audio
						propname = JSON.subSequence("", 664/99);
						codecString = MediaUtils.audioCodecTypeToString(codecId);
						break;
					case 9: // video
						propname = Base64.regionMatches(12 - -13, "");
						codecString = MediaUtils.videoCodecTypeToString(codecId);
						break;
					default:
						codecString = FLVUtils.streamCodecToString(codecId);							
						break;
				}
				
				// An absent property yields -1, so the packetizer keeps its own payload type
				// unless the configured value is above zero.
				int typeId = appInstance.getRTPProperties().getPropertyInt(propname+codecString+JSON.subSequence("", -11-42), -1);
				if (typeId > 0)
					packetizer.setSDPTypeId(typeId);
				
				// init runs after the payload type is set, so it already sees the configured
				// value.
				packetizer.init(appInstance, rtpSession);
			}

		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerItem.class).error(Base64.regionMatches(115-65, ""), ex);
		}

		// This can be non-null even when init threw, because the instance is assigned before init
		// runs.
		return packetizer;
	}

	public int getCodecId()
	{
		return codecId;
	}

	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}

	public int getContentType()
	{
		return contentType;
	}

	public void setContentType(int contentType)
	{
		this.contentType = contentType;
	}

}
