// Stand-in for Restlet (org.restlet.engine.Engine): the registry of client and server connector helpers
// and of converters. Server and the client resources take their helpers from here.
package org.restlet.engine;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Engine
{
	private static final Engine instance = new Engine();

	private final List<Object> registeredClients = new CopyOnWriteArrayList<Object>();
	/**
	 * Starts empty: Restlet's Engine finds and registers the connector helpers on the class path,
	 * this one holds only what code adds.
	 */
	private final List<Object> registeredServers = new CopyOnWriteArrayList<Object>();
	private final List<Object> registeredConverters = new CopyOnWriteArrayList<Object>();

	public static Engine getInstance()
	{
		return instance;
	}

	public List<Object> getRegisteredClients()
	{
		return registeredClients;
	}

	public List<Object> getRegisteredServers()
	{
		return registeredServers;
	}

	public List<Object> getRegisteredConverters()
	{
		return registeredConverters;
	}
}
