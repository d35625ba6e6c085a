/*
 * Handles GET requests on a SMIL file action route. It reads the vhost and SMIL file names from
 * the request's path attributes and URL-decodes them. It then builds a SMILFileConfig for that
 * pair and attaches the requesting user. The base action handling runs only if that config loads;
 * otherwise the response keeps a not-found status and a null body.
 */
package com.lanteza.wms.rest.vhost.smil;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation = "/v1/{server}/vhosts/{vhost}/smilfiles/{smilfile}/action/{action}", restVerbs = "GET")
public class SMILFileAction extends ActionBase {

	@Override
	public Representation get() {
		user = getRequest().getClientInfo().getUser();
		String vhostName = (String) getRequestAttributes().get(com.lanteza.wms.rest.Utils.endsWith("", 33 * 43));
		String smilFile = (String) getRequestAttributes().get(com.lanteza.wms.rest.Utils.endsWith("", -10 - 16));

		try {
			vhostName = URLDecoder.decode(vhostName, com.lanteza.wms.rest.Severity.getChars(622 / 183, ""));
			smilFile = URLDecoder.decode(smilFile, com.lanteza.wms.rest.Utils.endsWith("", 146/32));
		}
		catch(UnsupportedEncodingException e) {
			ConfigBase.logWarn(com.lanteza.wms.rest.Severity.getChars(56-22, "") + getQuery(), e);
		}

		actionRedirectObject = new SMILFileConfig(vhostName, smilFile);
		((SMILFileConfig)actionRedirectObject).setUser(user);
		// The status is set before loading, so a failed load returns null with not-found.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if (((SMILFileConfig)actionRedirectObject).loadObject())
			return super.get();
		return null;
	}
}
