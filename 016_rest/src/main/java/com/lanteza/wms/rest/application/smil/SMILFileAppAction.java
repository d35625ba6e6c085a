/*
 * Handles GET for an action on one application's SMIL file. It reads the vhost, application and
 * file names from the request attributes, URL-decodes them, and builds a SMILFileAppConfig that
 * carries the requesting user as the object to redirect to. The inherited get() builds the
 * response only if that config loads; otherwise the result is null with status 404.
 */
package com.lanteza.wms.rest.application.smil;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.vhost.smil.SMILFileConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.Status;
import org.restlet.representation.Representation;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("SMILFiles")
@WMSAction(restVerbs="GET,POST", restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/smilfiles/{smilfile}/action/{action}")
public class SMILFileAppAction extends ActionBase
{
	
	@Override
	public Representation get()
	{
		// The user is read first so it can be attached to the config built below.
		user = getRequest().getClientInfo().getUser();
		String vhostName = (String) getRequestAttributes().get(Severity.getChars(5, "snh{}"));
		String appName = (String) getRequestAttributes().get(Utils.endsWith("0\"#\u001a4;2", 241));
		String smilFileName = (String) getRequestAttributes().get(Utils.endsWith("2/*(#/+-", 1505));
		
		try
		{
			// If a decode throws, the names decoded before it keep their new values, the rest stay
			// as received, and processing continues after a warning is logged.
			vhostName = URLDecoder.decode(vhostName, Severity.getChars(30, "KKF,:"));
			appName = URLDecoder.decode(appName, Utils.endsWith("PRA%1", 5));
			smilFileName = URLDecoder.decode(smilFileName, Severity.getChars(3, "VPC+?"));
		}
		catch (UnsupportedEncodingException e)
		{
			ConfigBase.logWarn(Severity.getChars(6, "Si{|z{c\u007fzjt1w}wzr~v~ ;") + getQuery(), e);
		}

		actionRedirectObject = new SMILFileAppConfig(vhostName, appName, smilFileName);
		((SMILFileConfig)actionRedirectObject).setUser(user);

		// Set before loading so that a failed load returns null with this status still in place.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		
		if (((SMILFileConfig)actionRedirectObject).loadObject())
		{
			return super.get();
		}
		
		return null;
	}


}
