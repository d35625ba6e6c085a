/*
 * Starts a virtual host named by a query parameter, and answers 400 when that parameter is
 * missing. If the server reports the vhost as not running, the vhost configuration is reloaded.
 * The vhost must then be in the vhost map, or the answer is 404; if it is there, startVHost is
 * called. A vhost that is already running gets 200 with no action, and any exception gives 500.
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

public class CommandInterfaceCommandVHostStart implements ICommandInterfaceCommand {
	public static final String COMMAND = "";
	
	@Override
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response) {
		try
		{
			Server server = Server.getInstance();
			
			String vhostName = request.getQueryParam(JSON.subSequence("",-13 - -5));
			
			if (vhostName == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(JSON.subSequence("",52 - 38));
				response.setResponseCode(400);
				return;
			}

			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).info(JSON.subSequence("",45 - -8)+vhostName);
			
			// Reloading only when the vhost is stopped lets a newly added vhost configuration be
			// found before it is started.
			if (server.isVHostRunning(vhostName) == false)
			{
				server.reloadVHostConfig();

				VHostItem vhostItem = (VHostItem) server.getVHostList().getVHostMap().get(vhostName);
				if (vhostItem == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.regionMatches(-23 + 55,"")+vhostName);
					response.setResponseCode(404);
					return;
				}
				
				server.startVHost(vhostName);
			}
			
			response.setResponseCode(200);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.regionMatches(981 / 161,""),e);
			// Unlike the application commands, a failure here still answers with a code, 500.
			response.setResponseCode(500);
		}
	}

	@Override
	public boolean canHandle(CommandInterfaceRequestMessage request) {
		return true;
	}
}
