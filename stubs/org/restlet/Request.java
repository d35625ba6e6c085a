// Stand-in for Restlet (org.restlet.Request): an HTTP request as the routers, filters and resources see it.
package org.restlet;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.restlet.data.ChallengeResponse;
import org.restlet.data.ClientInfo;
import org.restlet.data.Method;
import org.restlet.data.Reference;
import org.restlet.representation.Representation;

public class Request
{
	private final Method method;
	private final Reference resourceRef;
	private final ClientInfo clientInfo = new ClientInfo();
	private final Map<String, Object> attributes = new HashMap<String, Object>();
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private ChallengeResponse challengeResponse;
	private Representation entity;
	// the part of the path the routers have not matched yet
	private String remainingPart;

	public Request(Method method, String uri)
	{
		this.method = method;
		this.resourceRef = new Reference(uri);
		this.remainingPart = resourceRef.getPath();
	}

	public Method getMethod()
	{
		return method;
	}

	public Reference getResourceRef()
	{
		return resourceRef;
	}

	/**
	 * Gives the same object as getResourceRef in this stub, while Restlet keeps the original
	 * reference apart so that rewriting the resource reference leaves it unchanged.
	 */
	public Reference getOriginalRef()
	{
		return resourceRef;
	}

	public ClientInfo getClientInfo()
	{
		return clientInfo;
	}

	// the variables of the matched URI templates, and whatever filters put there
	public Map<String, Object> getAttributes()
	{
		return attributes;
	}

	// raw header values by lower-case name
	public Map<String, String> getHeaders()
	{
		return headers;
	}

	public ChallengeResponse getChallengeResponse()
	{
		return challengeResponse;
	}

	public void setChallengeResponse(ChallengeResponse challengeResponse)
	{
		this.challengeResponse = challengeResponse;
	}

	public Representation getEntity()
	{
		return entity;
	}

	public void setEntity(Representation entity)
	{
		this.entity = entity;
	}

	public String getRemainingPart()
	{
		return remainingPart;
	}

	public void setRemainingPart(String remainingPart)
	{
		this.remainingPart = remainingPart;
	}
}
