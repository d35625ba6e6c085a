/*
 * Handles GET on a stream group's action URL. It reads the path attributes, URL-decodes them and
 * builds a StreamGroupConfig for the current user. It hands off to ActionBase.get only when that
 * config loads. Otherwise it returns null with a not-found status.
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

@WMSAction(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/instances/{instance}/groups/{group}/action/{action}", restVerbs = "GET")
public class StreamGroupAction extends ActionBase {
	public StreamGroupAction() {
		super();
	}

	@Override
	public Representation get() {
		// The caller's user is attached to the config so the later action can use it.
		user = getRequest().getClientInfo().getUser();

		String vhost = (String) getRequestAttributes().get(Utils.endsWith("", 923 / 133));
		String appName = (String) getRequestAttributes().get(Utils.endsWith("", 906 / 229));
		String instance = (String) getRequestAttributes().get(Severity.getChars(11 * 39, ""));
		String group = (String) getRequestAttributes().get(Utils.endsWith("", 36 + 105));
		// Names are decoded in order; if the encoding is unsupported, a warning is logged and the
		// names after the failing one stay encoded.
		try {
			vhost = URLDecoder.decode(vhost, Utils.endsWith("", 217 / 46));
			appName = URLDecoder.decode(appName, Utils.endsWith("", 7 + 15));
			instance = URLDecoder.decode(instance, Utils.endsWith("", 13 * 57));
			group = URLDecoder.decode(group, Severity.getChars(52 - 41, ""));
		} catch (UnsupportedEncodingException e) {
			ConfigBase.logWarn(Severity.getChars(-15 - -22, "") + getQuery(), e);
		}

		actionRedirectObject = new StreamGroupConfig(vhost, appName, instance, group);
		((StreamGroupConfig) actionRedirectObject).setUser(user);
		Representation rep = null;
		// Not-found is set first, so a failed load answers 404 with a null body.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);

		// The base get runs only after the group is loaded.
		if (((StreamGroupConfig) actionRedirectObject).loadObject()) {
			rep = super.get();
		}

		return rep;
	}

}
