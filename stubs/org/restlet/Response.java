// Stand-in for Restlet (org.restlet.Response): the status, entity and extra headers answered to a request.
package org.restlet;

import java.util.LinkedHashMap;
import java.util.Map;

import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;

public class Response
{
	private final Request request;
	private Status status = Status.SUCCESS_OK;
	private Representation entity;
	private final Map<String, String> headers = new LinkedHashMap<String, String>();

	public Response(Request request)
	{
		this.request = request;
	}

	public Request getRequest()
	{
		return request;
	}

	public Status getStatus()
	{
		return status;
	}

	public void setStatus(Status status)
	{
		this.status = status;
	}

	public void setStatus(Status status, String description)
	{
		this.status = new Status(status, description);
	}

	public Representation getEntity()
	{
		return entity;
	}

	public void setEntity(Representation entity)
	{
		this.entity = entity;
	}

	public void setEntity(String text, MediaType mediaType)
	{
		this.entity = new StringRepresentation(text, mediaType);
	}

	// headers to send besides the entity's, such as WWW-Authenticate
	public Map<String, String> getHeaders()
	{
		// Headers here are a plain map with one value per name, unlike Restlet, whose getHeaders
		// returns a Series of Header entries.
		return headers;
	}
}
