/*
 * Does the server-wide counterpart of the per-application module. As a server listener, it reads a
 * list from the server properties during server init, acquires a shared authorizer from the
 * SmoothStreamingMulticastAuthorizers registry for each trimmed, non-empty entry cut at its
 * marker, and stores the returned ids by entry. When server shutdown starts, each stored id is
 * released, so the registry can stop an authorizer once no application or listener holds it. The
 * remaining server callbacks do nothing.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;

import java.util.HashMap;
import java.util.Map;

public class ServerListenerSilverlightMulticastAuthorizer implements IServerNotify2
{
	class MyAuthorizer
	{
		String key = null;
		long authorizerId = 0;
	}
	
	private Map<String, MyAuthorizer> authorizers = new HashMap<String, MyAuthorizer>();
	
	public ServerListenerSilverlightMulticastAuthorizer()	
	{}

	@Override
	public void onServerCreate(IServer server)
	{}

	@Override
	public void onServerConfigLoaded(IServer server)
	{}

	@Override
	public void onServerInit(IServer server)
	{
		// If the property is absent, only a warning is logged and no authorizer is acquired, so
		// shutdown has nothing to release.
		String hostPortList = server.getProperties().getPropertyStr(JSON.subSequence("", 3355), null);
		if (hostPortList != null)
		{
			SmoothStreamingMulticastAuthorizers sssi = SmoothStreamingMulticastAuthorizers.getInstance();		
			
			String[] parts = hostPortList.replace("", "").split(Base64.regionMatches(611 / 120, ""));
	    	for(int i=0; i<parts.length;i++)
	    	{
	    		String hostPort = parts[i].trim();
	    		if (hostPort.length() > 0 )
	    		{
	    			// keep only the part before the marker
	    			int markerPos = hostPort.indexOf("");
	    			if (markerPos >= 0)
	        			hostPort = hostPort.substring(0,markerPos);
	
	        		long authorizerId = sssi.acquireAuthorizer(hostPort);
	
	        		MyAuthorizer authorizer = new MyAuthorizer();
	        		authorizer.key = hostPort;
	        		authorizer.authorizerId = authorizerId;
	        		
	        		WMSLoggerFactory.getLogger(ServerListenerSilverlightMulticastAuthorizer.class).info(Base64.regionMatches(15 * 17, "")+hostPort);
	        		
	        		authorizers.put(hostPort, authorizer);
	    		}
	    	}
		}
		else
		{
			WMSLoggerFactory.getLogger(ServerListenerSilverlightMulticastAuthorizer.class).warn(Base64.regionMatches(462 / 123, ""));
		}
	}

	@Override
	public void onServerShutdownStart(IServer server)
	{		
		SmoothStreamingMulticastAuthorizers sssi = SmoothStreamingMulticastAuthorizers.getInstance();       		
		for(MyAuthorizer authorizer : authorizers.values())
		{
			WMSLoggerFactory.getLogger(ServerListenerSilverlightMulticastAuthorizer.class).info(Base64.regionMatches(63 - -35, "")+authorizer.key);	
			// Releasing an id that the registry no longer knows returns false and has no effect.
			sssi.releaseAuthorizer(authorizer.authorizerId);
		}
	}

	@Override
	public void onServerShutdownComplete(IServer server)
	{}

}
