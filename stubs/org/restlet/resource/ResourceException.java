// Stand-in for Restlet (org.restlet.resource.ResourceException): a call that ended with an error status.
package org.restlet.resource;

import org.restlet.data.Status;

/**
 * Only Status constructors exist here, unlike Restlet's, which also takes codes and causes.
 */
public class ResourceException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	private final Status status;

	public ResourceException(Status status)
	{
		this(status, status.getDescription());
	}

	public ResourceException(Status status, String message)
	{
		super(message);
		this.status = status;
	}

	public Status getStatus()
	{
		return status;
	}
}
