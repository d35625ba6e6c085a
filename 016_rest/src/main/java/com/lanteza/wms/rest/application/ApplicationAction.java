/*
 * Serves GET on an application's action route. Outside trade show mode, it reads the vhost and
 * application name from the request path and URL-decodes them. It then loads that application's
 * config, with the current user, as the redirect target. ActionBase.get runs only when that load
 * succeeds; otherwise null is returned.
 */
package com.lanteza.wms.rest.application;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(
		   restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/action/{action}", 
		   restVerbs = "GET"
)
public class ApplicationAction extends ActionBase
{	
	@Override
	public Representation get()
	{
		boolean isLoaded = true;
		
		if(ActionBase.inTradeShowMode)
		{
			isLoaded = true;
		}
		else
		{
			user = getRequest().getClientInfo().getUser();
			String vhost = (String)getRequestAttributes().get(Utils.endsWith("", 66 - 16));
			String appName = (String)getRequestAttributes().get(Utils.endsWith("", 7 * 55));
			
			// The vhost is decoded first. If only the application name fails to decode, the vhost
			// stays decoded and the name is used raw after the warning.
			try
			{
				vhost = URLDecoder.decode(vhost, Utils.endsWith("", 15 * 33));
				appName = URLDecoder.decode(appName, Utils.endsWith("", 41 - 23));
			}
			catch(UnsupportedEncodingException e)
			{
				ConfigBase.logWarn(Severity.getChars(93 + 111, "") + appName, e);
			}
			actionRedirectObject = new ApplicationConfig(vhost, appName);
			((ApplicationConfig)actionRedirectObject).setUser(user);
			
			// The status is set before loading, so a failed load, which returns null below, leaves
			// the response as not found.
			this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			isLoaded = ((ApplicationConfig)actionRedirectObject).loadObject();
			
		}
		
		if(isLoaded)
		{
			return super.get();
		}
		return null;

	}
}
