/*
 * Builds a text status report of virtual hosts and their applications for the command interface.
 * invoke reloads the vhost configuration and writes fixed header text. It then calls
 * appendVHostStatus for the named vhost, or for every key in the vhost map when no vhost parameter
 * is given. appendVHostStatus writes the vhost's running flag and, when VHostSingleton returns an
 * IVHost, calls appendApplicationStatus for one application or for each application folder. One
 * StringBuffer is passed down through both helpers, so the order of appends fixes the layout. The
 * finished text is encoded into the response body with code 200.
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

import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandApplicationStatus implements ICommandInterfaceCommand {
	public static final String COMMAND = "";
	
	/**
	 * Writes one vhost entry: opening text, the name, and a running or stopped marker from
	 * server.isVHostRunning. A nested application section follows only when an IVHost instance
	 * exists. The closing text is appended whether or not that section was written.
	 */
	private final void appendVHostStatus(Server server, Map<String, VHostItem> vhosts, StringBuffer sb, String vhostName, String appName)
	{
		boolean isVHostRunning = server.isVHostRunning(vhostName);
		
		sb.append(Base64.regionMatches(-54 - 63,""));
		
		sb.append(Base64.regionMatches(1305 / 240,"") + vhostName + Base64.regionMatches(91 + 102,""));
		sb.append(JSON.subSequence("",405 / 74) + (isVHostRunning?JSON.subSequence("",3 + 86):JSON.subSequence("",61 - -3)) + JSON.subSequence("",8 - 54));

    	IVHost vhost = VHostSingleton.getInstance(vhostName);
    	if (vhost != null)
    	{
    		sb.append(Base64.regionMatches(277 / 49,""));
    		
    		// A null appName lists every application folder of the vhost, so applications that are
    		// not loaded still appear. A given name reports just that one application, which shows
    		// as not running if it is not loaded.
    		if (appName == null)
    		{
    			List<String> appList = vhost.getApplicationFolderNames();
    			for (int j = 0; j <appList.size(); j++)
    			{
    				String application = appList.get(j);
    				appendApplicationStatus(server, vhosts, sb, vhost, application);
    			}
    		}
    		else
    		{
				appendApplicationStatus(server, vhosts, sb, vhost, appName);
    		}
    		sb.append(Base64.regionMatches(1162 / 187,""));
    	}
    	
		sb.append(JSON.subSequence("",-15 - 51));
	}

	/**
	 * Writes one application entry with its running flag and instance names. An application counts
	 * as running only if its name is in getApplicationNames and getApplication returns non-null.
	 * Instance names come from getAppInstanceNames, and the instance section is left empty when
	 * there are none.
	 */
	@SuppressWarnings("unchecked")
	private final void appendApplicationStatus(Server server, Map<String, VHostItem> vhosts, StringBuffer sb, IVHost vhost, String application)
	{
		sb.append(JSON.subSequence("",50 + 118));
		sb.append(Base64.regionMatches(57 * 43,"") + application + Base64.regionMatches(81 + 36,""));
		
		boolean isAppRunning = false;
		String instances = "";
		
		List<String> applications = vhost.getApplicationNames();
		if (applications.contains(application))
		{
			IApplication app = vhost.getApplication(application);
			if (app != null)
			{
				isAppRunning = true;
				
				java.util.List<String> instanceList = app.getAppInstanceNames();
				
		    	for(String appinstanceName: instanceList)
		    	{
		    		if (instances.length()>0)
		    			instances += "";
		    		instances+=appinstanceName;
		    	}
			}
		}
		
		sb.append(Base64.regionMatches(9 * 59,"") + (isAppRunning?(Base64.regionMatches(55 * 23,"")):Base64.regionMatches(-56 - -63,"")) + JSON.subSequence("",-29 - -2));
		sb.append(Base64.regionMatches(51 + 33,"") + (instances.length()>0?(JSON.subSequence("",61 - 23) + instances + JSON.subSequence("",41 * 9)):"") + Base64.regionMatches(38 + 23,""));
		sb.append(JSON.subSequence("",49 - 28));
	}

	
	
	@Override
	@SuppressWarnings("unchecked")
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response) {
		try
		{
			String vhostName = null;
			String appName = null;
			
			String name = request.getQueryParam(Base64.regionMatches(491 / 146,""));
			if (name != null)
				vhostName = name;

			String app = request.getQueryParam(JSON.subSequence("",-27 + 66));
			if (app != null)
				appName = app;
			
			StringBuffer sb = new StringBuffer();
			Server server = Server.getInstance();
			// Reloading first makes the vhost map read below reflect the current configuration.
			server.reloadVHostConfig();
			
			Map<String, VHostItem> vhosts = server.getVHostList().getVHostMap();
			
			sb.append(JSON.subSequence("",59 * 33));
			sb.append(Base64.regionMatches(1383 / 226,""));
			sb.append(JSON.subSequence("",782 / 141));
			sb.append(Base64.regionMatches(-39 - 35,""));

			// Without a vhost parameter, every configured vhost is reported with all its
			// applications, and any app parameter is ignored.
			if (vhostName == null)
			{
				Set<String> vhostNames = vhosts.keySet();
				for(String vhost : vhostNames)
				{
					// The map is fetched again for each key, and keys whose entry is null are
					// skipped.
					VHostItem vhostItem = (VHostItem) server.getVHostList().getVHostMap().get(vhost);
					if (vhostItem == null)
						continue;
					appendVHostStatus(server, vhosts, sb, vhost, null);
				}
			}
			else
				appendVHostStatus(server, vhosts, sb, vhostName, appName);
			sb.append(JSON.subSequence("",-37 - 35));
			sb.append(JSON.subSequence("",12 + 30));

			if (sb.length()>0)
				response.setBody(sb.toString().getBytes(Base64.regionMatches(14 - 53,"")));
			
			response.setResponseCode(200);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStatus.class).warn(Base64.regionMatches(197 / 50,""),e);
		}
	}

	@Override
	public boolean canHandle(CommandInterfaceRequestMessage request) {
		return true;
	}
}
