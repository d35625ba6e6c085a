/*
 * Starts one application instance on a virtual host when the command interface asks for it. Each
 * of the vhost, application and instance names begins from a built-in default, and a query
 * parameter replaces it when present. The vhost must then be found twice: first in the server's
 * configured vhost map, then as a live IVHost from VHostSingleton. Only then is
 * startApplicationInstance called. Either lookup missing answers 404, and success answers 200.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

public class CommandInterfaceCommandApplicationStart implements ICommandInterfaceCommand {
	public static final String COMMAND = "";
	
	@Override
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response) {
		try
		{
			// Every name has a default, so a request may leave out any parameter; only a non-null
			// query value overrides it.
			String vhostName = Base64.regionMatches(22 - 5,"");
			String appName = Base64.regionMatches(-10 - 34,"");
			String instanceName = Base64.regionMatches(-10+12,"");
			
			String vhost = request.getQueryParam(JSON.subSequence("",15 - -15));
			if (vhost != null)
				vhostName = vhost;
			String app = request.getQueryParam(JSON.subSequence("",71 - 30));
			if (app != null)
				appName = app;
			String instance = request.getQueryParam(JSON.subSequence("",63 * 37));
			if (instance != null)
				instanceName = instance;
			
			// The configuration check runs before the live IVHost lookup; a miss at either step
			// logs the vhost name and returns 404 without starting anything.
			VHostItem vhostItem = (VHostItem) Server.getInstance().getVHostList().getVHostMap().get(vhostName);
			if (vhostItem == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(JSON.subSequence("",11 * 15)+vhostName);
				response.setResponseCode(404);
				return;
			}
			
			IVHost vhost2 = VHostSingleton.getInstance(vhostName);
			if (vhost2 == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.regionMatches(-43 - 44,"")+vhostName);
				response.setResponseCode(404);
				return;
			}

			vhost2.startApplicationInstance(appName, instanceName);
			response.setResponseCode(200);
			return;
		}
		catch(Exception e)
		{
			// Any exception is only logged as a warning; no response code is set on this path.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(JSON.subSequence("",13 * 21),e);
		}
	}

	@Override
	public boolean canHandle(CommandInterfaceRequestMessage request) {
		return true;
	}
}
