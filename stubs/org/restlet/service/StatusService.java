// Stand-in for Restlet (org.restlet.service.StatusService): gives the body of an error response that has none.
package org.restlet.service;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;

public class StatusService
{
	public Representation getRepresentation(Status status, Request request, Response response)
	{
		return new StringRepresentation(status.getCode() + " " + status.getDescription());
	}
}
