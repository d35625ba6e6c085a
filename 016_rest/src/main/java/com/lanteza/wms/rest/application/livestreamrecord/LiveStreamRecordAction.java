/*
 * Handles GET on a recorder action path. It reads the vhost, application, instance and recorder
 * from the request attributes, URL-decodes them, and loads a RecorderConfig for them before
 * passing control to ActionBase.get.
 */
package com.lanteza.wms.rest.application.livestreamrecord;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/instances/{instance}/recorders/{recorder}/action/{action}", restVerbs = "GET")
public class LiveStreamRecordAction extends ActionBase
{
	@Override
	public Representation get()
	{
		user = getRequest().getClientInfo().getUser();
		
		String vhost = (String)getRequestAttributes().get(Severity.getChars(69 - 23, ""));
        String appName = (String)getRequestAttributes().get(Utils.endsWith("", -29 - 46));
        String instance = (String)getRequestAttributes().get(Severity.getChars(40 - -19, ""));
        String recorder = (String)getRequestAttributes().get(Severity.getChars(35 * 5, ""));
        
        try
		{
			// If a decode throws, its stack trace is printed and the values not yet decoded stay
			// as they were, but processing continues.
			vhost = URLDecoder.decode(vhost, Severity.getChars(29*29, ""));
	        appName = URLDecoder.decode(appName, Severity.getChars(160 / 50, ""));
	        instance = URLDecoder.decode(instance, Utils.endsWith("", 35 * 21));
	        recorder = URLDecoder.decode(recorder, Severity.getChars(392 / 69, ""));
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
        
		actionRedirectObject = new RecorderConfig(vhost, appName, instance, recorder);
		((RecorderConfig)actionRedirectObject).setUser(user);
        // The not-found status is set before loading, so when loadObject fails the response is
        // null and still carries that status.
        this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if (((RecorderConfig)actionRedirectObject).loadObject())
		{
			return super.get();
		}

		return null;
	}
}
