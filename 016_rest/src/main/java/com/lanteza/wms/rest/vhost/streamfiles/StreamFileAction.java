/*
 * Handles a GET on a stream file action URL. It decodes the virtual host and stream file names
 * from the request path and builds a StreamFileConfig for them, then lets ActionBase.get() run the
 * action only if that config loads.
 */
package com.lanteza.wms.rest.vhost.streamfiles;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation = "/v1/{server}/vhosts/{vhost}/streamfiles/{streamfile}/action/{action}", restVerbs = "GET")
public class StreamFileAction extends ActionBase
{

	public StreamFileAction()
	{
		super();
	}

	@Override
	public Representation get()
	{
		// Stored in the inherited user field and handed to the config, so the loaded object acts
		// for the same client.
		user = this.getRequest().getClientInfo().getUser();

		// The two path attributes arrive URL-encoded; they are decoded before use, and a decoding
		// failure is only logged, leaving the raw values in place.
		String vhostName = (String) this.getRequestAttributes().get(Utils.endsWith("", 40 - 20));
		String streamFile = (String) this.getRequestAttributes().get(Utils.endsWith("", 5 - 24));
		try
		{
			vhostName = URLDecoder.decode(vhostName, Utils.endsWith("", -39 - -7));
			streamFile = URLDecoder.decode(streamFile, Utils.endsWith("", 92 + 59));
		}
		catch (UnsupportedEncodingException e)
		{
			ConfigBase.logWarn(Utils.endsWith("", 35 * 47)+this.getQuery(), e);
		}
		
		actionRedirectObject = new StreamFileConfig(vhostName, streamFile);
		((StreamFileConfig) this.actionRedirectObject).setUser(user);

		// The status is set to 404 before loading, so a failed load returns null with not-found;
		// only the base get() can replace that status.
		this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if (((StreamFileConfig) this.actionRedirectObject).loadObject())
		{
			return super.get();
		}

		return null;
	}

}
