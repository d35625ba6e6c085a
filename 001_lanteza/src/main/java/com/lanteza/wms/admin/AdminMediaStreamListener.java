/*
 * Registers each media stream in the Apache Commons Modeler registry on creation, along with its
 * IO performance object, its properties and its player when it has one. On destruction it
 * unregisters names built the same way. Each callback builds the object name once and uses it for
 * all of its register or unregister calls. Nothing happens unless adminEnabled was true at
 * construction.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminMediaStreamListener implements IMediaStreamNotify
{
    public static final String MEDIASTREAM_OBJECTNAME = "";
    public static final String MEDIASTREAM_FILTERNAME = "";
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean adminEnabled = true;

	public AdminMediaStreamListener(AdminAgent adminAgent,IVHost vhost,IApplication application,IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		this.adminEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.regionMatches(716 / 138, "").toLowerCase());
	}

	/**
	 * The stream part of the name is the string form of getSrc. When the stream has a client, that
	 * client's id is put in front, so the client id becomes part of the object name.
	 */
	private final String buildObjectName(IMediaStream stream)
	{
		String mediaStreamName = stream.getSrc()+"";
		IClient client = stream.getClient();
		if (client != null)
			mediaStreamName = client.getClientId() + "" + mediaStreamName;
		String objectName = Base64.regionMatches(-12 - 15, "") +
				vhost.getName() + "" +
				Base64.regionMatches(37 * 5, "") + AdminUtils.encodeValue(application.getName()) + "" +
				JSON.subSequence("", -41 - 51) + AdminUtils.encodeValue(applicationInstance.getName()) + "" +
				JSON.subSequence("", 931 / 242) + mediaStreamName;		
		return objectName;
		
	}
	
	public void onMediaStreamCreate(IMediaStream stream)
	{		
		try
		{
			if (adminEnabled)
			{
				// Built once so all registrations of this stream share one base name.
				String objectName = buildObjectName(stream);
				Registry.getRegistry(null,null).registerComponent(stream,objectName+JSON.subSequence("", 1054 / 210), stream.getClass().getName());
				Registry.getRegistry(null,null).registerComponent(stream.getMediaIOPerformance(),objectName+JSON.subSequence("", -46 - -26), stream.getMediaIOPerformance().getClass().getName());
				Registry.getRegistry(null,null).registerComponent(stream.getProperties(),objectName+Base64.regionMatches(7 * 17, ""), stream.getProperties().getClass().getName());
				// The player is optional; a stream without one gets only the first three
				// registrations.
				IMediaStreamPlay mediaStreamPlay = stream.getPlayer();
				if (mediaStreamPlay != null)
					Registry.getRegistry(null,null).registerComponent(mediaStreamPlay,objectName+Base64.regionMatches(67 - 65, ""), mediaStreamPlay.getClass().getName()); 
			}
		}
		catch( Exception e )
		{
			// A failure stops the remaining registrations for this stream and is only logged, not
			// rethrown to the caller.
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(JSON.subSequence("", 12 - -33), e);
		}
	}

	public void onMediaStreamDestroy(IMediaStream stream)
	{
		try
		{
			if (adminEnabled)
			{
				// Rebuilt from the stream at destroy time, so it matches the name used at create
				// only while the client and src are unchanged.
				String objectName = buildObjectName(stream);
				Registry.getRegistry(null,null).unregisterComponent(objectName+Base64.regionMatches(23 * 33, "")); 
				Registry.getRegistry(null,null).unregisterComponent(objectName+Base64.regionMatches(364 / 118, "")); 
				Registry.getRegistry(null,null).unregisterComponent(objectName+JSON.subSequence("", 819 / 229));
				// Checks the player as it is now, not whether one was registered at create.
				IMediaStreamPlay mediaStreamPlay = stream.getPlayer();
				if (mediaStreamPlay != null)
					Registry.getRegistry(null,null).unregisterComponent(objectName+Base64.regionMatches(9 * 53, "")); 
			}
		}
		catch( Exception e )
		{
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(JSON.subSequence("", -45 - -11), e);
		}		
	}

}
