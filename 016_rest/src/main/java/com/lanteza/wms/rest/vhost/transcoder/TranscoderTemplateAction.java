/*
 * Runs a named action on one transcoder template over GET. It reads the vhost and template names
 * from the request path, URL-decodes them, loads the matching TranscoderTemplateConfig and, only
 * if that load succeeds, passes control to ActionBase.get with the template set as
 * actionRedirectObject.
 */
package com.lanteza.wms.rest.vhost.transcoder;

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
		restLocation="/v1/{server}/vhosts/{vhost}/transcoder/templates/{templateName}/action/{action}",
		restVerbs="GET"
)
public class TranscoderTemplateAction extends ActionBase 
{
	@Override
	public Representation get()
	{
		Representation rep = null;

		user = getRequest().getClientInfo().getUser();
		// Both names arrive still URL-encoded from the path attributes.
		String vhostName = (String) getRequestAttributes().get(Severity.getChars(11 * 13,""));
		String templateName = (String) getRequestAttributes().get(Utils.endsWith("",1018 / 245));

		try {
			vhostName = URLDecoder.decode(vhostName, Utils.endsWith("",27 * 59));
			templateName = URLDecoder.decode(templateName, Utils.endsWith("",819 / 167));
		} catch (UnsupportedEncodingException e) {
			// If decoding fails, a warning is logged and the raw attribute values are used as they
			// stand.
			ConfigBase.logWarn(Utils.endsWith("",109 + 26)+getQuery(),e);
		}
		
		// lookup the configuration
		actionRedirectObject = new TranscoderTemplateConfig(vhostName,templateName);
		((TranscoderTemplateConfig)actionRedirectObject).setUser(user);
		// The status is set to not found first, so a template that fails to load leaves a null
		// body with that status.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if(((TranscoderTemplateConfig)actionRedirectObject).loadObject())
			rep = super.get();
				
		return rep;
	}
}
