package com.lanteza.wms.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.mina.common.ByteBuffer;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

/**
 * RTMP as ServerHandler hands it on just behind its licence check (ServerHandler.java:174-175 reads the
 * licence key first): messages of a session go to RTMPRequestAdapter.service.
 */
public class RtmpTest
{
	static final String VHOST = "rtmpTestVHost";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	IVHost vhost;

	@BeforeClass
	public static void quiet()
	{
		Logger.getRootLogger().setLevel(Level.OFF);
		ByteBuffer.setUseDirectBuffers(false);
	}

	@Before
	public void setUp()
	{
		File home = new File(folder.getRoot(), "home");
		home.mkdirs();
		Server server = new Server();
		server.getClientIdGenerator().init(server.getProperties());
		vhost = VHostSingleton.getInstance(VHOST, true);
		((VHost)vhost).setCoreHandlerPoolSize(2);
		VHostSingleton.init(VHOST, home.getPath());
		// the response buffer class VHost.xml would name (its default name is hidden, VHost.java:451)
		((VHost)vhost).setByteArrayOutputStreamBaseClassPath(FasterByteArrayOutputStream.class.getName());
	}

	@After
	public void tearDown()
	{
		VHostSingleton.shutdown(VHOST);
	}

	// RTMP chunks of one message on chunk stream cid, message stream 0, time 0, as a client sends them
	static byte[] chunk(int cid, int type, byte[] data, int chunkSize)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(cid);
		out.write(0);
		out.write(0);
		out.write(0);
		out.write(data.length >> 16);
		out.write(data.length >> 8);
		out.write(data.length);
		out.write(type);
		out.write(new byte[4], 0, 4);
		for (int pos = 0; pos < data.length; pos += chunkSize)
		{
			if (pos > 0)
				out.write(0xC0 | cid);
			out.write(data, pos, Math.min(chunkSize, data.length - pos));
		}
		return out.toByteArray();
	}

	static byte[] connectMessage(String tcUrl)
	{
		AMFDataList msg = new AMFDataList();
		msg.add("connect");
		msg.add(1.0);
		AMFDataObj props = new AMFDataObj();
		props.put("app", "live");
		props.put("tcUrl", tcUrl);
		msg.add(props);
		return msg.serialize();
	}

	RtmpResponseMessage send(RtmpSessionInfo sessionInfo, int clientId, byte[] data)
	{
		RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, VHOST, 1, false);
		request.setClientId(clientId);
		request.setBody(ByteBuffer.wrap(data));
		request.setContentLength(data.length);
		RtmpResponseMessage response = new RtmpResponseMessage(VHOST);
		RTMPRequestAdapter.service(request, response);
		return response;
	}

	// a session opens a client, C0+C1 is answered with S0+S1+S2 (S2 echoing C1), and a connect command
	// sent in 128 byte chunks after C2 is decoded whole and dispatched to the connect listeners
	@Test
	public void handshakeAndConnect() throws Exception
	{
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "127.0.0.1");
		sessionInfo.setVHost((VHost)vhost);
		sessionInfo.setHostPort(new HostPort());

		RtmpRequestMessage open = new RtmpRequestMessage(sessionInfo, VHOST, 1, false);
		open.setType(RtmpRequestMessage.REQTYPE_OPEN);
		open.setClientId(-1);
		RtmpResponseMessage response = new RtmpResponseMessage(VHOST);
		RTMPRequestAdapter.service(open, response);
		int clientId = response.getClientId();
		Client client = (Client)vhost.getClient(clientId);
		assertNotNull(client);

		byte[] c0c1 = new byte[1537];
		c0c1[0] = 3;
		for (int i = 9; i < c0c1.length; i++)
			c0c1[i] = (byte)(i * 7);
		response = send(sessionInfo, clientId, c0c1);
		ByteBuffer body = response.getBody();
		byte[] s0s1s2 = new byte[body.remaining()];
		body.get(s0s1s2);
		assertEquals(1 + 1536 + 1536, s0s1s2.length);
		assertEquals(3, s0s1s2[0]);
		for (int i = 0; i < 1536; i++)
			assertEquals(c0c1[1 + i], s0s1s2[1537 + i]);

		final AMFDataList[] connected = new AMFDataList[1];
		IVHostNotify listener = new IVHostNotify()
		{
			public void onVHostCreate(IVHost vhost) {}
			public void onVHostInit(IVHost vhost) {}
			public void onVHostShutdownStart(IVHost vhost) {}
			public void onVHostShutdownComplete(IVHost vhost) {}
			public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
			{
				connected[0] = params;
			}
		};
		VHostSingleton.addVHostListener(listener);
		try
		{
			StringBuilder tcUrl = new StringBuilder("rtmp://localhost/live/");
			while (tcUrl.length() < 300)
				tcUrl.append('x');
			byte[] connect = chunk(3, 20, connectMessage(tcUrl.toString()), 128);
			ByteArrayOutputStream c2connect = new ByteArrayOutputStream();
			c2connect.write(s0s1s2, 1, 1536);
			c2connect.write(connect);
			send(sessionInfo, clientId, c2connect.toByteArray());
		}
		finally
		{
			VHostSingleton.removeApplicationListener(listener);
		}
		assertEquals(3, client.getHandshake());
		assertNotNull(connected[0]);
		assertEquals("connect", connected[0].getString(0));
		assertEquals(tcUrl(connected[0]), 300, tcUrl(connected[0]).length());
	}

	static String tcUrl(AMFDataList params)
	{
		return ((AMFDataObj)params.get(2)).getString("tcUrl");
	}

	// a command answer longer than the chunk size goes out as a full header chunk and continuation chunks
	@Test
	public void commandChunked() throws Exception
	{
		StringBuilder text = new StringBuilder();
		while (text.length() < 200)
			text.append("abcdefgh");
		ResponseFunction function = new ResponseFunction((IClient)null);
		function.createConnectMessage("_result", 1);
		function.addBody(new com.lanteza.wms.amf.AMFDataItem(text.toString()));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		function.write(out, 128);

		AMFDataList msg = new AMFDataList();
		msg.add("_result");
		msg.add(1.0);
		msg.add(text.toString());
		assertArrayEquals(chunk(3, 20, msg.serialize(), 128), out.toByteArray());
	}
}
