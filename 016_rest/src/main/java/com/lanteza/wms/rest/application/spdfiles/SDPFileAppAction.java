/*
 * Handles GET and POST on the action path for one SDP file of an application. get() decodes the
 * vhost, application and file names from the path and builds an SDPFileAppConfig for them. It
 * hands off to ActionBase.get() only when that object finds the file inside the application's
 * storage directory and the file exists; otherwise the response stays 404 with no entity.
 */
package com.lanteza.wms.rest.application.spdfiles;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.Status;
import org.restlet.representation.Representation;

@JsonAutoDetect(JsonMethod.NONE)
@WMSAction(
		restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/sdpfiles/{sdpfile}/action/{action}", 
		restVerbs = "GET,POST"
) 
public class SDPFileAppAction extends ActionBase {

	
	public SDPFileAppAction()
	{
		super();
	}
	
	public Representation get() 
	{
		user = getRequest().getClientInfo().getUser();
		String vhost = (String)getRequestAttributes().get(Utils.endsWith("", 852 / 217));
		String appName = (String)getRequestAttributes().get(Severity.getChars(135 / 42, ""));
		String sdpfile = (String)getRequestAttributes().get(Utils.endsWith("", 83 + 20));
		try {
			// If an encoding lookup is rejected, a warning is logged and processing goes on with
			// the names as decoded so far.
			vhost = URLDecoder.decode(vhost, Severity.getChars(46 - -21, ""));
			appName = URLDecoder.decode(appName, Severity.getChars(49 * 37, ""));
			sdpfile = URLDecoder.decode(sdpfile, Severity.getChars(479 / 143, ""));
		} catch (UnsupportedEncodingException e) {
			ConfigBase.logWarn(Utils.endsWith("", -28 - -10) + getQuery(), e); 
		}
		
		actionRedirectObject = new SDPFileAppConfig(vhost, appName, sdpfile);
		
		((SDPFileAppConfig)actionRedirectObject).setUser(user);
		
		// Set before the lookup so that a missing or out-of-directory file yields 404 when null is
		// returned below.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		
		if (((SDPFileAppConfig)actionRedirectObject).loadObject())
			return super.get();
		
		return null;

	}

}
