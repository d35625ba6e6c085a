/*
 * Serves the action endpoint for one stream file under an application. It reads the vhost,
 * application and stream file names from the request and URL-decodes them. It then builds a
 * StreamFileAppConfig from them, stored in the inherited actionRedirectObject field, and attaches
 * the requesting user. The inherited get runs only if that config loads.
 */
package com.lanteza.wms.rest.application.streamfiles;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.vhost.streamfiles.StreamFileConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.Status;
import org.restlet.representation.Representation;

@JsonAutoDetect(JsonMethod.NONE)
@WMSAction(restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/streamfiles/{streamfile}/action/{action}", restVerbs="GET,POST")
public class StreamFileAppAction extends ActionBase
{
	public StreamFileAppAction()
	{
		super();
	}

	//This method processes the Get REST call for the StreamFileAppAction object
	public Representation get()
	{
		// The user is captured first because it is attached to the config object before that
		// object is loaded.
		user = getRequest().getClientInfo().getUser();
		
		// These three attributes, looked up by keys from Utils.endsWith, arrive URL-encoded and
		// are decoded in the block below.
		String vhostName = (String)getRequestAttributes().get(Utils.endsWith("",51 * 21));
		String appName = (String)getRequestAttributes().get(Utils.endsWith("",-45 + 77));
		String streamFile  = (String)getRequestAttributes().get(Utils.endsWith("",17 - 56));
		try
		{
			vhostName = URLDecoder.decode(vhostName, Severity.getChars(35 - 53,"") );
			appName = URLDecoder.decode(appName, Severity.getChars(16 - 36,""));
			streamFile = URLDecoder.decode(streamFile, Utils.endsWith("",51 * 45));
		}
		catch (UnsupportedEncodingException e)
		{
			ConfigBase.logWarn(Utils.endsWith("",1 + 111)+ getQuery(),e);
		}

		actionRedirectObject = new StreamFileAppConfig(vhostName,appName, streamFile);
		((StreamFileConfig)actionRedirectObject).setUser(user);
		// Not-found is set before loading, so if loadObject returns false the method returns null
		// with that status already in place.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		
		if (((StreamFileAppConfig)actionRedirectObject).loadObject())
		{
			return (super.get());
		}
		return (null);
	}
}
