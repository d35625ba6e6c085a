/*
 * Handles GET on a template action path by locating the named application-level transcoder
 * template and, if it loads, letting ActionBase produce the response with that template as the
 * action target.
 */
package com.lanteza.wms.rest.application.transcoder;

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
@WMSAction(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/transcoder/templates/{templateName}/action/{action}", restVerbs = "GET,POST")
public class TranscoderTemplateAppAction extends ActionBase {

	@Override
	public Representation get() {
		Representation ret = null;
		// The user is captured first and handed to the template object below.
		user = getRequest().getClientInfo().getUser();
		String vhostName = (String) getRequestAttributes().get(Severity.getChars(-3 - 58, ""));
		String appName = (String) getRequestAttributes().get(Severity.getChars(15 + 79, ""));
		String templateName = (String) getRequestAttributes().get(Utils.endsWith("", 18 + 102));

		try {
			// If decoding fails, a warning is logged and the raw names are kept; vhostName is
			// never decoded.
			appName = URLDecoder.decode(appName, Severity.getChars(-64 - -3, ""));
			templateName = URLDecoder.decode(templateName, Utils.endsWith("", 11 - 61));
        }
        catch (UnsupportedEncodingException e) {
    		ConfigBase.logWarn(Severity.getChars(7*13, "") + getQuery(), e);
        }
		
		actionRedirectObject = (new TranscoderTemplateAppConfig(vhostName, appName, templateName));
		((TranscoderTemplateAppConfig)actionRedirectObject).setUser(user);
		// 404 is set before loading, so a template that fails to load yields null with that
		// status; otherwise super.get() produces the response.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if (((TranscoderTemplateAppConfig)actionRedirectObject).loadObject())
			ret = super.get();
		return ret;
	}
}
