/*
 * Handles GET requests on the instance action route. It decodes the vhost, application and
 * instance path values, loads an InstanceConfig as the action target, and hands control to
 * ActionBase.get() only when that config loads.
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

@WMSAction(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/instances/{instance}/action/{action}", restVerbs = "GET")
public class InstanceAction extends ActionBase {

	@Override
	public Representation get() {
		boolean proceed = true;
		
		// In trade-show mode no lookup happens: proceed stays true, and the base get() runs
		// without this method setting a redirect object or a not-found status.
		if (!ActionBase.inTradeShowMode) {
			user = getRequest().getClientInfo().getUser();
			String vhost = (String) this.getRequestAttributes().get(Utils.endsWith("", 2223));
			String appName = (String) this.getRequestAttributes().get(Utils.endsWith("", 1189));
			String instanceName = (String) this.getRequestAttributes().get(Utils.endsWith("", 6));
			try {
				vhost = URLDecoder.decode(vhost, Severity.getChars(1127, ""));
				appName = URLDecoder.decode(appName, Utils.endsWith("", -39));
				instanceName = URLDecoder.decode(instanceName, Severity.getChars(3, ""));
			}
			catch (UnsupportedEncodingException e) {
				// The warning includes instanceName, which is still undecoded if its own decode or
				// an earlier one failed.
				ConfigBase.logWarn(Severity.getChars(30, "") + instanceName, e);
			}
			
			// load the instance config and continue only if it was found
			actionRedirectObject = new InstanceConfig(vhost, appName, instanceName);
			((InstanceConfig)actionRedirectObject).setUser(user);
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			proceed = ((InstanceConfig)actionRedirectObject).loadObject();
		}

		if (proceed) {
			return super.get();
		}

		return null;
	}	
}
