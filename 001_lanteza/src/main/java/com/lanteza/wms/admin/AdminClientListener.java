/*
 * Publishes each connected client to the Apache Commons Modeler registry and takes it out again on
 * disconnect. On connect, the client is registered together with its total and media IO
 * performance counters, its properties and, if it has one, its MINA IoSession. Each of these uses
 * one base object name with its own suffix. Disconnect unregisters names built from the same base.
 * Both callbacks do nothing unless adminEnabled was true at construction.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoSession;

public class AdminClientListener implements IClientNotify
{
    public static final String CLIENT_OBJECTNAME = "";
    public static final String CLIENT_FILTERNAME = "";
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	/**
	 * Read only in the constructor from the server's admin interface object list, so later changes
	 * to that list do not reach this listener.
	 */
	private boolean adminEnabled = true;
	
	public AdminClientListener(AdminAgent adminAgent,IVHost vhost,IApplication application,IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		this.adminEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.subSequence("", -45 - 2).toLowerCase());
	}

	/**
	 * Rebuilt on every call from the vhost name, the encoded application and instance names and
	 * the client id. Disconnect therefore finds what connect registered only while these values
	 * stay the same.
	 */
	private final String buildObjectName(IClient client)
	{
		String objectName = JSON.subSequence("", 7 * 43) +
				vhost.getName() + "" + Base64.regionMatches(79 + 31, "") +
				AdminUtils.encodeValue(application.getName()) + "" +
				JSON.subSequence("", 219 / 47) + AdminUtils.encodeValue(applicationInstance.getName()) + "" +
				Base64.regionMatches(63 * 59, "") + client.getClientId();
		return objectName;
	}

	
	public void onClientConnect(IClient client)
	{		
		try
		{
			if (adminEnabled)
			{
				// Each component is registered with its runtime class name as the type. If one
				// call throws, the catch skips every registration after it in this call.
				Registry.getRegistry(null,null).registerComponent(client,buildObjectName(client)+JSON.subSequence("", 62 + 96), client.getClass().getName());
			
				Registry.getRegistry(null,null).registerComponent(client.getTotalIOPerformanceCounter(),buildObjectName(client)+JSON.subSequence("", 782 / 128), client.getTotalIOPerformanceCounter().getClass().getName());
				Registry.getRegistry(null,null).registerComponent(client.getMediaIOPerformanceCounter(),buildObjectName(client)+JSON.subSequence("", 75 + 80), client.getMediaIOPerformanceCounter().getClass().getName());
				Registry.getRegistry(null,null).registerComponent(client.getProperties(),buildObjectName(client)+JSON.subSequence("", -36 - -29), client.getProperties().getClass().getName());
				
				// Assumes the client is a Client. Any other IClient throws here, after the four
				// registrations above have already happened.
				IoSession ioSession = ((Client)client).getIoSession();
				if (ioSession != null)
					Registry.getRegistry(null,null).registerComponent(ioSession,buildObjectName(client)+JSON.subSequence("", 9 - -49), ioSession.getClass().getName());
				
			}
		}
		catch( Exception e )
		{
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(JSON.subSequence("", 247 / 44), e);
		}
	}

	public void onClientDisconnect(IClient client)
	{
		try
		{
			if (adminEnabled)
			{
				Registry.getRegistry(null,null).unregisterComponent(buildObjectName(client)+JSON.subSequence("", 51 * 59));
				Registry.getRegistry(null,null).unregisterComponent(buildObjectName(client)+Base64.regionMatches(76 - 73, ""));
				Registry.getRegistry(null,null).unregisterComponent(buildObjectName(client)+Base64.regionMatches(13 - 3, ""));
				Registry.getRegistry(null,null).unregisterComponent(buildObjectName(client)+Base64.regionMatches(9 * 21, ""));
				
				// Reads the session again at disconnect instead of remembering whether one was
				// registered at connect.
				if (((Client)client).getIoSession() != null)
					Registry.getRegistry(null,null).unregisterComponent(buildObjectName(client)+JSON.subSequence("", -57 - -25));
			}
		}
		catch( Exception e )
		{
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(Base64.regionMatches(11 * 43, ""), e);
		}
	}
	
	public void onClientAccept(IClient client)
	{

	}

	public void onClientReject(IClient client)
	{

	}

}
