package com.lanteza.wms.sharedobject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessFunctions;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHost;

public class SharedObjectTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void quiet()
	{
		Logger.getRootLogger().setLevel(Level.OFF);
	}

	// a shared object message (AMF0) with a connect event and a set event for one slot
	static byte[] soMessage(String soName, String slot, String value) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF(soName);
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(0);
		out.writeByte(1);
		out.writeInt(0);
		ByteArrayOutputStream set = new ByteArrayOutputStream();
		new DataOutputStream(set).writeUTF(slot);
		set.write(new AMFDataItem(value).serialize());
		out.writeByte(3);
		out.writeInt(set.size());
		out.write(set.toByteArray());
		return bytes.toByteArray();
	}

	// a client of an application instance connects to a shared object and sets a slot by a message as it
	// comes from the client; the object is made in the instance, holds the client and the value
	@Test
	public void connectAndSetSlot() throws Exception
	{
		File home = folder.newFolder("home");
		Server server = new Server();
		server.getClientIdGenerator().init(server.getProperties());
		VHost vhost = new VHost("_defaultVHost_");
		vhost.setCoreHandlerPoolSize(2);
		vhost.init(home.getPath());
		try
		{
			new File(Application.getApplicationPath(vhost, "live")).mkdirs();
			IApplicationInstance appInstance = vhost.getApplication("live").getAppInstance("_definst_");
			// a client as RTMPRequestAdapter makes it, joined to its instance as connect does behind the licence check
			Client client = (Client)vhost.getClient(-1, true);
			client.init(appInstance);

			byte[] data = soMessage("chat", "msg", "hello");
			RequestFunction function = new RequestFunction();
			function.setType(19);
			function.setSize(data.length);
			function.addData(data, 0, data.length);
			List<RequestFunction> functions = new ArrayList<RequestFunction>();
			functions.add(function);
			RequestProcessFunctions.processFunctions(vhost, client, functions);

			ISharedObject so = appInstance.getSharedObjects(false).get("chat");
			assertNotNull(so);
			assertTrue(so.isClient(client));
			assertEquals("hello", so.getSlot("msg").getData().getValue());
			assertEquals(1, so.getVersion());
		}
		finally
		{
			vhost.shutdown();
		}
	}

	static void process(VHost vhost, Client client, int type, byte[] data)
	{
		RequestFunction function = new RequestFunction();
		function.setType(type);
		function.setSize(data.length);
		function.addData(data, 0, data.length);
		List<RequestFunction> functions = new ArrayList<RequestFunction>();
		functions.add(function);
		RequestProcessFunctions.processFunctions(vhost, client, functions);
	}

	// a slot set by an AMF0 message is deleted by an AMF3 one (its format byte first): the slot no longer
	// counts as held and the object's version goes up
	@Test
	public void deleteSlotAmf3() throws Exception
	{
		File home = folder.newFolder("home");
		Server server = new Server();
		server.getClientIdGenerator().init(server.getProperties());
		VHost vhost = new VHost("_defaultVHost_");
		vhost.setCoreHandlerPoolSize(2);
		vhost.init(home.getPath());
		try
		{
			new File(Application.getApplicationPath(vhost, "live")).mkdirs();
			IApplicationInstance appInstance = vhost.getApplication("live").getAppInstance("_definst_");
			Client client = (Client)vhost.getClient(-1, true);
			client.init(appInstance);
			process(vhost, client, 19, soMessage("chat", "msg", "hello"));
			ISharedObject so = appInstance.getSharedObjects(false).get("chat");
			assertTrue(so.containsSlot("msg"));

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeByte(0);
			out.writeUTF("chat");
			out.writeInt(0);
			out.writeInt(0);
			out.writeInt(0);
			out.writeByte(10);
			out.writeInt(5);
			out.writeUTF("msg");
			process(vhost, client, 16, bytes.toByteArray());
			assertFalse(so.containsSlot("msg"));
			assertEquals(2, so.getVersion());
		}
		finally
		{
			vhost.shutdown();
		}
	}

	// a shared object made by name, persistence and folder takes a client before it is put in a set
	@Test
	public void addClientBeforeParent()
	{
		new Server();
		Client client = new Client(new VHost("soTestVHost"), 1);
		SharedObject so = new SharedObject("chat", false, null);
		so.addClient(client);
		assertTrue(so.isClient(client));
		assertEquals(1, so.getClients().size());
	}
}
