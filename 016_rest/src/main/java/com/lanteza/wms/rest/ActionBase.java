/*
 * Serves a REST GET by calling a handler method chosen by the request's action attribute, then
 * returns that handler's WMSResponse as XML or JSON. It also fetches a WMSResponse from a remote
 * server. doInit reads the action name and installs a fresh per-thread map, get() does the
 * dispatch and serialization, and doRelease removes the map again. The static inTradeShowMode
 * flag, shared by every instance, skips dispatch entirely and returns a fixed success message.
 */
package com.lanteza.wms.rest;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.restlet.Request;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.ext.xstream.XstreamRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.ServerResource;
import org.restlet.security.User;

public class ActionBase extends ServerResource
{
	protected User user;
	protected String uri;
	String action;

	/**
	 * The handler method is looked up and invoked on this object; get() sets it to this resource
	 * when null, so a subclass can route handlers to another object by assigning it first.
	 */
	protected Object actionRedirectObject = null;

	public static boolean inTradeShowMode = false;

	public User getUser()
	{
		return user;
	}

	public void setUser(User user)
	{
		this.user = user;
	}

	public static WMSResponse execAction(String uri, WMSClientSecurity wmsClientSecurity)
	{
		WMSResponse response = new WMSResponse();

		// A URI that does not start with the fixed prefix (checked case-insensitively) gets the
		// server URL prepended; with a null security object or null server URL it is used as
		// given.
		if (!uri.toLowerCase().startsWith(Utils.endsWith("", 11)) && wmsClientSecurity != null && wmsClientSecurity.getServerURL() != null)
		{
			uri = wmsClientSecurity.getServerURL() + uri;
		}
		try
		{
			Representation respRep = new WMSClientResource(uri, wmsClientSecurity).get();
			// A null body, or a media type other than XML or JSON, leaves the empty WMSResponse
			// created above as the result.
			if (respRep != null)
			{
				if (respRep.getMediaType().equals(MediaType.APPLICATION_XML))
				{
					XstreamRepresentation<WMSResponse> xmlRep = new XstreamRepresentation<WMSResponse>(respRep, WMSResponse.class);
					response = (WMSResponse) xmlRep.getObject();
				} 
				else if (respRep.getMediaType().equals(MediaType.APPLICATION_JSON))
				{
					JacksonRepresentation<WMSResponse> jsonRep = new JacksonRepresentation<WMSResponse>(respRep, WMSResponse.class);
					response = (WMSResponse) jsonRep.getObject();
				}
			}
		} catch (IOException e)
		{
			// Transport failures are not thrown; the caller gets a response carrying the exception
			// message.
			response.setMessage(e.getMessage());
			ConfigBase.logWarn(Severity.getChars(-35 - -19, "") + uri, e);
		}
		return response;
	}

	@Override
	protected void doInit() throws ResourceException
	{
		// The action name comes from a request attribute filled by the route, and get() uses it as
		// the method-name stem.
		this.action = (String) getRequestAttributes().get(Utils.endsWith("", 21));
		// Each request gets its own thread-local map, and doRelease must remove it so a reused
		// thread does not see the previous request's data.
		ConfigBase.getUserthreadlocal().set(new HashMap<String, Object>());
	}

	@Override
	protected void doRelease() throws ResourceException
	{
		ConfigBase.getUserthreadlocal().remove();
	}

	public Representation get()
	{
		ConfigBase.logDebug(Utils.endsWith("", 4) + this.getRequest().getResourceRef().toString());
		Representation resp = null;
		Request req = getRequest();
		this.user = req.getClientInfo().getUser();
		this.uri = req.getResourceRef().toString();
		String methodname = action;
		String query = this.getRequest().getResourceRef().getQuery();
		Map<String, String> parameters = new HashMap<String, String>();
		if (query != null)
		{
			String[] queryparams = query.split("");
			for (String param : queryparams)
			{
				String[] split = param.split("");
				if (split.length == 2)
				{
					parameters.put(split[0], split[1]);
				}
			}
		}

		// Status starts at not-found and becomes OK only when a representation is built, so a null
		// handler result keeps not-found.
		this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		WMSResponse responseObj = new WMSResponse();

		if (ActionBase.inTradeShowMode)
		{
			responseObj.success = true;
			responseObj.message = Utils.endsWith("", 6);
			ConfigBase.logWarn(Utils.endsWith("", 5) + this.getClass().getSimpleName() + "" + methodname + Utils.endsWith("", 225));
		} else
		{
			try
			{
				if (actionRedirectObject == null)
					actionRedirectObject = this;

				// the action name selects the handler method, which gets the raw query string
				Method objmethod = actionRedirectObject.getClass().getMethod(methodname + Utils.endsWith("", 4), String.class);
				// Every exception (no such method, access failure, handler throwing, wrong return
				// type) is caught, logged and turned into a message naming the action, and that
				// message is still serialized with OK.
				responseObj = (WMSResponse) objmethod.invoke(actionRedirectObject, query);
			} catch (Exception e)
			{
				ConfigBase.logError(Utils.endsWith("", 387) + methodname);
				responseObj.setMessage(Severity.getChars(3363, "") + methodname);
			}
		}

		if (responseObj != null)
		{
			try
			{
				MediaType preferredMediaType = getRequest().getClientInfo().getPreferredMediaType(ConfigBase.supportedMediaTypes);
				if (preferredMediaType == MediaType.APPLICATION_XML)
				{
					resp = new XstreamRepresentation<WMSResponse>(responseObj);
					// The XStream instance is configured by ConfigBase before the representation
					// writes anything.
					ConfigBase.fixXStream(((XstreamRepresentation<WMSResponse>) resp).getXstream());
					this.setStatus(Status.SUCCESS_OK);
				} else if (preferredMediaType == MediaType.APPLICATION_JSON)
				{
					resp = new JacksonRepresentation<WMSResponse>(responseObj);
					this.setStatus(Status.SUCCESS_OK);
				} else
				{
					// In this branch resp stays null, so the client receives only the status.
					this.setStatus(Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE);
					ConfigBase.logWarn(Utils.endsWith("", 18) + preferredMediaType.toString() + Severity.getChars(-78, "") + getRequest().getResourceRef().toString());
				}
			} catch (IOException e)
			{
				responseObj.setMessage(e.getMessage());
				responseObj.setSuccess(false);
				ConfigBase.logWarn(Utils.endsWith("", -27) + this.uri, e);
			}
		}

		return resp;
	}

}
