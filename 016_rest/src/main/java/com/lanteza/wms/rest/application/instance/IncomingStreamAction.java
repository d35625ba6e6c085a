/*
 * Handles GET requests on the stream action route. It reads four path attributes, URL-decodes them
 * and builds an IncomingStreamConfig for that stream as the action target. The base
 * ActionBase.get() runs only when loadObject finds the stream; otherwise the request ends with a
 * not-found status.
 */
package com.lanteza.wms.rest.application.instance;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/instances/{instance}/streams/{stream}/action/{action}", restVerbs = "GET")
public class IncomingStreamAction extends ActionBase {

	@Override
	public Representation get() {
		boolean proceed = true;
		
		user = getRequest().getClientInfo().getUser();
		String vhost = (String) this.getRequestAttributes().get(Utils.endsWith("", 567));
		String appName = (String) this.getRequestAttributes().get(Utils.endsWith("", 95));
		String instanceName = (String) this.getRequestAttributes().get(Utils.endsWith("", 1029));
		String streamName = (String) this.getRequestAttributes().get(Utils.endsWith("", 12));
		
		try {
			// If one decode throws, only a warning is logged. Values decoded before it stay
			// decoded, the rest stay raw, and the config is still built from them.
			vhost = URLDecoder.decode(vhost, Severity.getChars(3, ""));
			appName = URLDecoder.decode(appName, Severity.getChars(4, ""));
			instanceName = URLDecoder.decode(instanceName, Utils.endsWith("", 124));
			streamName = URLDecoder.decode(streamName, Severity.getChars(22, ""));
		}
		catch (UnsupportedEncodingException e) {
			ConfigBase.logWarn(Utils.endsWith("", 3) + getQuery(), e);
		}
		
		// load the stream config and continue only if the stream was found
		actionRedirectObject = new IncomingStreamConfig(vhost, appName, instanceName, streamName);
		((IncomingStreamConfig)actionRedirectObject).setUser(user);
		// Not-found is set before loading, so when loadObject returns false the method returns
		// null with that status still on the response.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		proceed = ((IncomingStreamConfig)actionRedirectObject).loadObject();

		if (proceed) {
			return super.get();
		}

		return null;
	}	
}
