/*
 * Stops one virtual host whose name comes from a query parameter. A missing name is answered with
 * 400; otherwise the name is logged and the host is stopped only when the server reports it as
 * running. A host that is not running is left alone and still gets 200. Any exception is logged
 * with its stack and answered with 500.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostItem;

public class CommandInterfaceCommandVHostStop implements ICommandInterfaceCommand {
	public static final String COMMAND = "";

	@Override
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try {
			Server server = Server.getInstance();
			String vhostName = request.getQueryParam(Base64.regionMatches(219, ""));
			if (vhostName == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(JSON.subSequence("", 49));
				response.setResponseCode(400);
				return;
			}
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).info(JSON.subSequence("", -34) + vhostName);
			
			// Checking the running state first makes a request for a stopped host a plain 200 with
			// no stop call.
			if(server.isVHostRunning(vhostName))
			{
				VHostItem vhostItem = (VHostItem) server.getVHostList().getVHostMap().get(vhostName);
				if(vhostItem == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(Base64.regionMatches(21, "") + vhostName);
					response.setResponseCode(404);
				}
				server.stopVHost(vhostName);
			}

			response.setResponseCode(200);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(Base64.regionMatches(109, ""), e);
			response.setResponseCode(500);
		}
	}

	@Override
	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		// Accepts every request, so choosing this command depends on the caller's routing.
		return true;
	}
}
