/*
 * Handles GET on an SDP file action. It reads the vhost and SDP file names from the request path,
 * URL-decodes them and loads an SDPFileConfig for them, then hands the request to ActionBase.get.
 */
package com.lanteza.wms.rest.vhost.sdp;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation="/v1/{server}/vhosts/{vhost}/sdpfiles/{sdpfile}/action/{action}", restVerbs = "GET")
public class SDPFileAction extends ActionBase
{
	@Override
	public Representation get() 
	{
		user = getRequest().getClientInfo().getUser();
		String vhostName = (String)getRequestAttributes().get(Severity.getChars(31+96, ""));
		String sdpFile = (String)getRequestAttributes().get(Utils.endsWith("", 121-22));
		
		try {
			vhostName = URLDecoder.decode(vhostName, Severity.getChars(498/74, ""));
			sdpFile = URLDecoder.decode(sdpFile, Utils.endsWith("", -62-53));
		} catch (UnsupportedEncodingException e) {
			ConfigBase.logWarn(Severity.getChars(23*21, "") + getQuery(), e);
		}
		
		actionRedirectObject = new SDPFileConfig(vhostName, sdpFile);
		((SDPFileConfig)actionRedirectObject).setUser(user);
		// Not found is set first, so when the SDP file does not exist the method returns null with
		// a 404 status.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if(((SDPFileConfig)actionRedirectObject).loadObject())
		{
			return super.get();
		}
		return null;
	}
}
