// Stand-in for Restlet (org.restlet.Component): server connectors in front of a default host, on which
// applications are attached by URI prefix.
package org.restlet;

import java.util.concurrent.CopyOnWriteArrayList;

import org.restlet.data.Protocol;
import org.restlet.routing.Router;
import org.restlet.routing.Template;

public class Component extends Restlet
{
	public class ServerList extends CopyOnWriteArrayList<Server>
	{
		private static final long serialVersionUID = 1L;

		public Server add(Protocol protocol, int port)
		{
			Server server = new Server(protocol, port, Component.this);
			add(server);
			return server;
		}
	}

	private final ServerList servers = new ServerList();
	private final Router defaultHost = new Router(new Context());

	public Component()
	{
		super(new Context());
		defaultHost.setDefaultMatchingMode(Template.MODE_STARTS_WITH);
	}

	public ServerList getServers()
	{
		return servers;
	}

	public Router getDefaultHost()
	{
		return defaultHost;
	}

	public void handle(Request request, Response response)
	{
		defaultHost.handle(request, response);
	}

	// starts the applications, then the connectors; a connector that can't bind throws (BindException)
	public synchronized void start() throws Exception
	{
		defaultHost.start();
		for (Server server : servers)
			server.start();
		super.start();
	}

	public synchronized void stop() throws Exception
	{
		for (Server server : servers)
			server.stop();
		super.stop();
	}
}
