// Stand-in for Restlet (org.restlet.Application): a REST application; its inbound root (created once, by
// createInboundRoot) handles the calls, and its StatusService gives error responses a body.
package org.restlet;

import org.restlet.service.StatusService;

public class Application extends Restlet
{
	private String name;
	private String description;
	private String owner;
	private String author;
	private StatusService statusService = new StatusService();
	private Restlet inboundRoot;

	public Application()
	{
		super(new Context());
	}

	public Restlet createInboundRoot()
	{
		return null;
	}

	public synchronized Restlet getInboundRoot()
	{
		if (inboundRoot == null)
			inboundRoot = createInboundRoot();
		return inboundRoot;
	}

	public synchronized void start() throws Exception
	{
		Restlet root = getInboundRoot();
		if (root != null)
			root.start();
		super.start();
	}

	public void handle(Request request, Response response)
	{
		Restlet root = getInboundRoot();
		if (root != null)
			root.handle(request, response);
		if (response.getStatus().isError() && response.getEntity() == null && statusService != null)
		{
			try
			{
				response.setEntity(statusService.getRepresentation(response.getStatus(), request, response));
			}
			catch (RuntimeException e)
			{
				// as Restlet's status filter: a status service that fails leaves the error status without a body
			}
		}
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * Owner and author are stored here but never read; Restlet's Application also has getters for
	 * them.
	 */
	public void setOwner(String owner)
	{
		this.owner = owner;
	}

	public void setAuthor(String author)
	{
		this.author = author;
	}

	public void setStatusService(StatusService statusService)
	{
		this.statusService = statusService;
	}
}
