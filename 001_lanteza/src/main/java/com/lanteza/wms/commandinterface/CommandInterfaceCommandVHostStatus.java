/*
 * Reports whether virtual hosts are running, in answer to a command-interface request, and reloads
 * the vhost configuration first so the report matches the current config. With no host query
 * parameter it walks every key in the vhost map and appends one entry per host with its running
 * flag. With a host name it reports only that host, or answers 404 with no body when the name is
 * not in the map. The text is built in a StringBuffer, written as the body, and answered with 200;
 * any exception is logged and answered with 500.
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

import java.util.Iterator;
import java.util.Map;

public class CommandInterfaceCommandVHostStatus implements ICommandInterfaceCommand {
	public static final String COMMAND = "";

	@Override
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try {
			Server server = Server.getInstance();
			// The reload comes before the map is read, so hosts added to or removed from the
			// config show up in this report.
			server.reloadVHostConfig();
			Map<String, VHostItem> vhostMap = server.getVHostList().getVHostMap();
			
			StringBuffer outStr = new StringBuffer();
			// A null result means the parameter is absent, which selects the listing branch below.
			String vhostName = request.getQueryParam(JSON.subSequence("", 6));
			if (vhostName == null)
			{
				outStr.append(Base64.regionMatches(-51, ""));
				outStr.append(Base64.regionMatches(135, ""));
				
				outStr.append(Base64.regionMatches(3, ""));
				outStr.append(Base64.regionMatches(51 * 7, ""));
				
				Iterator<String> hostI = vhostMap.keySet().iterator();
				while(hostI.hasNext())
				{
					String vhost = hostI.next();
					// Keys whose lookup returns null are skipped and add nothing to the output.
					VHostItem vhostItem = (VHostItem) server.getVHostList().getVHostMap().get(vhost);
					
					if(vhostItem == null)
						continue;

					// The running state comes from the server for each host, not from the
					// VHostItem.
					boolean running = server.isVHostRunning(vhost);

					outStr.append(Base64.regionMatches(209, ""));
					outStr.append(JSON.subSequence("", 1881) + vhost + JSON.subSequence("", 1961));
					// The running flag picks one of two fragments between the fixed opening and
					// closing pieces of this entry.
					outStr.append(JSON.subSequence("", 665) + (running ? Base64.regionMatches(33, "") : Base64.regionMatches(126, "")) + Base64.regionMatches(1215, ""));
					outStr.append(JSON.subSequence("", 163));

				}
				outStr.append(Base64.regionMatches(5, ""));
				outStr.append(Base64.regionMatches(6, ""));
			}
			else
			{
				VHostItem vhostItem = (VHostItem) server.getVHostList().getVHostMap().get(vhostName);
				// For an unknown name the method returns here with 404 and no body, so the 200
				// below is never set.
				if(vhostItem == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(JSON.subSequence("", 3) + vhostName);
					response.setResponseCode(404);
					return;
				}

				boolean running = server.isVHostRunning(vhostName);

				outStr.append(JSON.subSequence("", 1599));
				outStr.append(Base64.regionMatches(-74, ""));
				outStr.append(JSON.subSequence("", 255));
				
				outStr.append(JSON.subSequence("", 4));
				outStr.append(JSON.subSequence("", 1081));
				
				outStr.append(JSON.subSequence("", 37) + vhostName + JSON.subSequence("", 26));
				outStr.append(JSON.subSequence("", 54) + (running ? JSON.subSequence("", 943) : Base64.regionMatches(-22, "")) + Base64.regionMatches(28, ""));

				outStr.append(JSON.subSequence("", 5));
				outStr.append(JSON.subSequence("", 475));
				outStr.append(Base64.regionMatches(37, ""));
			}

			// An empty buffer leaves the body unset while the code is still 200.
			if(outStr.length() > 0)
				response.setBody(outStr.toString().getBytes(JSON.subSequence("", 301)));
	
			response.setResponseCode(200);
		}
		catch(Exception e)
		{
			// Failures anywhere above, including the reload and the byte encoding, end up here.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(JSON.subSequence("", 1023), e);
			response.setResponseCode(500);
		}	
	}

	@Override
	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}
}
