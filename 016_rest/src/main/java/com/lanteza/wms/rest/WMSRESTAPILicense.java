/*
 * Checks the key before the server, so with no key loaded the server is never consulted.
 */
package com.lanteza.wms.rest;

import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;

import org.restlet.Request;
import org.restlet.data.Status;

/**
 * Licence check of REST API requests: a request passes only with a licence key loaded and, inside the
 * running server, only while the server allows the REST API. With no key, every request is refused.
 */
public class WMSRESTAPILicense
{
	/**
	 * The request argument is never read: the result depends only on global state, so every
	 * request gets the same status at a given moment.
	 */
	public static Status checkRESTAPIHeader(Request request)
	{
		if (ModuleConnect.lc.length == 0)
			return Status.CLIENT_ERROR_FORBIDDEN;
		Server server = Server.getInstance();
		if (server != null && !server.isRESTAPIAvailable())
			return Status.CLIENT_ERROR_FORBIDDEN;
		return Status.SUCCESS_OK;
	}
}
