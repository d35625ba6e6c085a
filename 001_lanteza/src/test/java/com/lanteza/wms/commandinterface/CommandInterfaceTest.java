/*
 * Starts a real Server in a temporary home, adds and starts one vhost, and runs the vhost-stop and
 * server-stop commands the server loaded against empty requests. The commands are found by type
 * through find, which scans every registered name. Server home is set through a system property
 * before startServer, and is restored in finally so that later tests see the old value.
 */
package com.lanteza.wms.commandinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.CommandInterfaceCommandHandler;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostItem;

public class CommandInterfaceTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void quiet()
	{
		Logger.getRootLogger().setLevel(Level.OFF);
	}

	/**
	 * Collects the commands under every name and returns the first one of the given type. If none
	 * matches it returns null, so invoke in the test would throw a NullPointerException.
	 */
	static ICommandInterfaceCommand find(CommandInterfaceCommandHandler handler, Class<?> type)
	{
		List<ICommandInterfaceCommand> commands = new ArrayList<ICommandInterfaceCommand>();
		for (String name : handler.getCommandNames())
			commands.addAll(handler.getCommands(name));
		for (ICommandInterfaceCommand command : commands)
		{
			if (type.isInstance(command))
				return command;
		}
		return null;
	}

	// the commands the started server loads, run behind the request check (its header names are hidden,
	// CommandInterface.java:160): vhost stop without a vhost name is refused, server stop stops the vhosts
	// and the server
	@Test
	public void statusAndStop() throws Exception
	{
		String oldHome = System.getProperty(Bootstrap.PROP_SERVERHOME);
		// Must be set before the Server is created and started, because the property is read
		// through Bootstrap.PROP_SERVERHOME.
		System.setProperty(Bootstrap.PROP_SERVERHOME, folder.getRoot().getPath());
		Server server = new Server();
		try
		{
			server.startServer();
			// the vhost VHosts.xml would list (its XPath is hidden)
			VHostItem item = new VHostItem();
			item.setName("cmdTestVHost");
			item.setConfigDir(folder.newFolder("vhost").getPath());
			// The item is put into the vhost map directly, so startVHost can find it by name.
			server.getVHostList().getVHostMap().put(item.getName(), item);
			server.startVHost(item.getName());
			assertTrue(server.isVHostRunning(item.getName()));

			CommandInterfaceCommandHandler handler = server.getCommandInterfaceCommandHandler();
			CommandInterfaceResponseMessage response = new CommandInterfaceResponseMessage();
			find(handler, CommandInterfaceCommandVHostStop.class).invoke(new CommandInterfaceRequestMessage(), response);
			// 400 with the vhost still running shows that a request without a vhost name stops
			// nothing.
			assertEquals(400, response.getResponseCode());
			assertTrue(server.isVHostRunning(item.getName()));

			response = new CommandInterfaceResponseMessage();
			find(handler, CommandInterfaceCommandServerStop.class).invoke(new CommandInterfaceRequestMessage(), response);
			assertEquals(200, response.getResponseCode());
			// The stop is not assumed to be synchronous: the loop waits up to 100 × 50 ms = 5 s
			// for the vhost to stop before asserting.
			for (int i = 0; i < 100 && server.isVHostRunning(item.getName()); i++)
				Thread.sleep(50);
			assertFalse(server.isVHostRunning(item.getName()));
		}
		finally
		{
			// Runs even when the stop command already succeeded or an assertion failed, so the
			// server never outlives the test.
			server.stopServer();
			if (oldHome == null)
				System.clearProperty(Bootstrap.PROP_SERVERHOME);
			else
				System.setProperty(Bootstrap.PROP_SERVERHOME, oldHome);
		}
	}
}
