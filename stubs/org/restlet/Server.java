// Stand-in for Restlet (org.restlet.Server): a server connector listening on a port; at start it takes
// the helper registered with the Engine for its protocol, which carries the HTTP traffic.
package org.restlet;

import org.restlet.data.Protocol;
import org.restlet.engine.Engine;
import org.restlet.ext.simple.HttpServerHelper;
import org.restlet.ext.simple.HttpsServerHelper;

public class Server extends Restlet
{
	private final Protocol protocol;
	private final int port;
	private String address;
	private Restlet next;
	private HttpServerHelper helper;

	public Server(Protocol protocol, int port, Restlet next)
	{
		super(new Context());
		this.protocol = protocol;
		this.port = port;
		this.next = next;
	}

	public Protocol getProtocol()
	{
		return protocol;
	}

	public int getPort()
	{
		return port;
	}

	public String getAddress()
	{
		return address;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}

	public Restlet getNext()
	{
		return next;
	}

	public void setNext(Restlet next)
	{
		this.next = next;
	}

	public void handle(Request request, Response response)
	{
		if (next != null)
			next.handle(request, response);
	}

	public synchronized void start() throws Exception
	{
		if (helper == null)
		{
			for (Object registered : Engine.getInstance().getRegisteredServers())
			{
				if (registered instanceof HttpServerHelper && ((HttpServerHelper) registered).getProtocol() == protocol)
				{
					helper = (HttpServerHelper) registered.getClass().getConstructor(Server.class).newInstance(this);
					break;
				}
			}
			// With no matching helper registered, this stub makes one itself, while Restlet only
			// logs that no connector supports the protocol and does not listen.
			if (helper == null)
				helper = protocol == Protocol.HTTPS ? new HttpsServerHelper(this) : new HttpServerHelper(this);
		}
		helper.start();
		super.start();
	}

	public synchronized void stop() throws Exception
	{
		if (helper != null)
			helper.stop();
		helper = null;
		super.stop();
	}
}
