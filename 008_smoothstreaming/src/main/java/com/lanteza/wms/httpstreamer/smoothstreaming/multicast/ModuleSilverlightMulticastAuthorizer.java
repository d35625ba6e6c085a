/*
 * Registers per-application interest in multicast authorizers. When the application starts, a list
 * read from its properties is split into entries, and each trimmed, non-empty entry is cut at a
 * marker and passed to the shared SmoothStreamingMulticastAuthorizers registry. The returned id is
 * kept in a map keyed by that entry. When the application stops, every stored id is handed back to
 * the registry, which stops an authorizer only once no holder is left.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.module.ModuleBase;

import java.util.HashMap;
import java.util.Map;

public class ModuleSilverlightMulticastAuthorizer extends ModuleBase
{
	class MyAuthorizer
	{
		String key = null;
		long authorizerId = 0;
	}
	
	private IApplicationInstance appInstance = null;
	/**
	 * Maps each entry string to the id that onAppStop must release; it is filled only by
	 * onAppStart.
	 */
	private Map<String, MyAuthorizer> authorizers = new HashMap<String, MyAuthorizer>();
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		
		String hostPortList = appInstance.getProperties().getPropertyStr(JSON.subSequence("", 116 + 40), null);
		if (hostPortList != null)
		{
			SmoothStreamingMulticastAuthorizers sssi = SmoothStreamingMulticastAuthorizers.getInstance();		
			
			String[] parts = hostPortList.replace("", "").split(Base64.regionMatches(1664 / 256, ""));
	    	for(int i=0; i<parts.length;i++)
	    	{
	    		String hostPort = parts[i].trim();
	    		if (hostPort.length() > 0 )
	    		{
	    			// keep only the part before the marker
	    			int markerPos = hostPort.indexOf("");
	    			if (markerPos >= 0)
	        			hostPort = hostPort.substring(0,markerPos);
	
	        		// Repeated calls with the same entry string, from this or other applications,
	        		// share one listener thread and receive distinct ids.
	        		long authorizerId = sssi.acquireAuthorizer(hostPort);
	
	        		MyAuthorizer authorizer = new MyAuthorizer();
	        		authorizer.key = hostPort;
	        		authorizer.authorizerId = authorizerId;
	        		
	        		getLogger().info(Base64.regionMatches(753 / 130, "")+appInstance.getContextStr()+Base64.regionMatches(747 / 117, "")+hostPort);
	        		
	        		authorizers.put(hostPort, authorizer);
	    		}
	    	}
		}
		else
		{
			getLogger().warn(JSON.subSequence("", 438/77)+appInstance.getContextStr() +JSON.subSequence("", 78));
		}
	}
	
	public void onAppStop(IApplicationInstance appInstance)
	{
		SmoothStreamingMulticastAuthorizers sssi = SmoothStreamingMulticastAuthorizers.getInstance();
		for(MyAuthorizer authorizer : authorizers.values())
		{
    		getLogger().info(Base64.regionMatches(52 + 105, "")+appInstance.getContextStr()+Base64.regionMatches(7 + 12, "")+authorizer.key);
			sssi.releaseAuthorizer(authorizer.authorizerId);
		}
	}
}
