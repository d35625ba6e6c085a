/*
 * Stops either a whole application or a single application instance on a virtual host for the
 * command interface. Default vhost and application names are overridden by query parameters. The
 * vhost is checked against the configured vhost map and then VHostSingleton, and a miss at either
 * step answers 404. With no instance parameter, the application is shut down through the IVHost.
 * Otherwise the IApplication must be loaded and only the named instance is shut down; if it is not
 * loaded, the answer is 404.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

public class CommandInterfaceCommandApplicationStop implements ICommandInterfaceCommand {
	public static final String COMMAND = "";
	
	@Override
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response) {
		try
		{
			String vhostName = Base64.regionMatches(1549 / 243,"");
			String appName = JSON.subSequence("",45 - -27);
			// Unlike the vhost and application, the instance has no default, so only an explicit
			// instance parameter narrows the stop to one instance.
			String instanceName = null;
			
			String vhost = request.getQueryParam(JSON.subSequence("",15*13));
			if (vhost != null)
				vhostName = vhost;
			
			String app = request.getQueryParam(Base64.regionMatches(47 - -1,""));
			if (app != null)
				appName = app;

			String instance = request.getQueryParam(Base64.regionMatches(5 * 11,""));
			if (instance != null)
				instanceName = instance;
			
			VHostItem vhostItem = (VHostItem) Server.getInstance().getVHostList().getVHostMap().get(vhostName);
			if (vhostItem == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(JSON.subSequence("",7 * 35)+vhostName);
				response.setResponseCode(404);
				return;
			}
			
			IVHost vhost2 = VHostSingleton.getInstance(vhostName);
			if (vhost2 == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.regionMatches(817 / 128,"")+vhostName);
				response.setResponseCode(404);
				return;
			}

			// Without an instance name the whole application is shut down
			if (instanceName == null)
				vhost2.shutdownApplication(appName);
			else
			{
				// Stopping one instance needs the loaded application; if getApplication returns
				// null, the vhost and application names are logged and 404 is returned.
				IApplication app2 = vhost2.getApplication(appName);
				if (app2 == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.regionMatches(35*7,"")+vhostName+ ""+appName);
					response.setResponseCode(404);
					return;
				}
				app2.shutdownAppInstance(instanceName);
			}
			
			response.setResponseCode(200);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(JSON.subSequence("",5 * 49),e);
		}
	}

	@Override
	public boolean canHandle(CommandInterfaceRequestMessage request) {
		return true;
	}
}
