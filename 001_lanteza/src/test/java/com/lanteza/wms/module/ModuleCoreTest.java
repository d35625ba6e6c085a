/*
 * Calls ModuleCore's createStream, publish and play handlers directly on clients of a test stream
 * context, then reads the answers and the stream registry to see their effect. Each client's
 * createStream answer is serialized to bytes and parsed back for the stream id. Later publish and
 * play requests carry that id as their source, so createStream must come first for each client.
 */
package com.lanteza.wms.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.StreamTestContext;

/**
 * createStream and publish as ModuleCore handles them. Commands other than connect never reach it by
 * name: ModuleUtils registers a module function only when its return type name equals a hidden string
 * (ModuleUtils.java:96), so these are called as the module function would be.
 */
public class ModuleCoreTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void quiet()
	{
		Logger.getRootLogger().setLevel(Level.OFF);
	}

	static AMFDataList command(Object... values)
	{
		// null becomes an empty AMFDataItem and strings are added as strings. Every other value is
		// cast to Number and added as a double, so only strings, numbers and null are accepted.
		AMFDataList params = new AMFDataList();
		for (Object value : values)
		{
			if (value == null)
				params.add(new AMFDataItem());
			else if (value instanceof String)
				params.add((String)value);
			else
				params.add(((Number)value).doubleValue());
		}
		return params;
	}

	// createStream answers the id of the stream it makes for the client, as its _result
	static int createStream(Client client) throws Exception
	{
		// Transaction id 2 is the value the answer must echo back.
		ModuleCore.createStream(client, new RequestFunction(), command("createStream", 2, null));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		client.getRespFunctions().output(out, 4096);
		byte[] answer = out.toByteArray();
		// Skips the 12 byte full chunk header in front of the AMF body. Index 1 holds the echoed
		// transaction id and index 3 the new stream id.
		AMFDataList result = new AMFDataList(answer, 12, answer.length - 12);
		assertEquals("createStream answer " + result, 2.0, result.getDouble(1), 0);
		int streamId = (int)result.getDouble(3);
		assertTrue(streamId > 0);
		return streamId;
	}

	// publish on a new stream opens it under the name given; play on another client's new stream plays that name
	@Test
	public void createStreamPublishPlay() throws Exception
	{
		StreamTestContext context = new StreamTestContext(folder.getRoot());
		try
		{
			// the stream type Application.xml would give
			((ApplicationInstance)context.appInstance).setStreamType("live");
			Client client = (Client)context.vhost.getClient(-1, true);
			client.init(context.appInstance);

			int streamId = createStream(client);

			RequestFunction function = new RequestFunction();
			// The source picks the stream that createStream made for this client.
			function.setSrc(streamId);
			ModuleCore.publish(client, function, command("publish", 0, null, "camera1", "live"));
			IMediaStream stream = context.appInstance.getStreams().getStream("camera1");
			assertNotNull(stream);
			assertEquals(streamId, stream.getSrc());
			assertTrue(stream.isOpen());

			Client player = (Client)context.vhost.getClient(-1, true);
			player.init(context.appInstance);
			// The player gets its own stream id from its own createStream call.
			int playId = createStream(player);
			function = new RequestFunction();
			function.setSrc(playId);
			ModuleCore.play(player, function, command("play", 0, null, "camera1"));
			// Looking up by client and id finds the player's stream, which now carries the
			// published name.
			assertEquals("camera1", context.appInstance.getStreams().getStream(player, playId).getName());
		}
		finally
		{
			// Runs even when an assertion fails, so the context does not outlive the test.
			context.shutdown();
		}
	}
}
