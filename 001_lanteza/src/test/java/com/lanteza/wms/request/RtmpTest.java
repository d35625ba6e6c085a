package com.lanteza.wms.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.netconnection.NetConnectionProcessData;
import com.lanteza.wms.netconnection.NetConnectionSessionHandler;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.protocol.wowz.WOWZUtils;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.rtp.RTPTest;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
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

	// a client opened by a session as ServerHandler opens one
	Client open(RtmpSessionInfo sessionInfo)
	{
		sessionInfo.setVHost((VHost)vhost);
		sessionInfo.setHostPort(new HostPort());
		RtmpRequestMessage open = new RtmpRequestMessage(sessionInfo, VHOST, 1, false);
		open.setType(RtmpRequestMessage.REQTYPE_OPEN);
		open.setClientId(-1);
		RtmpResponseMessage response = new RtmpResponseMessage(VHOST);
		RTMPRequestAdapter.service(open, response);
		return (Client)vhost.getClient(response.getClientId());
	}

	static byte[] bytes(RtmpResponseMessage response)
	{
		ByteBuffer body = response.getBody();
		byte[] ret = new byte[body == null ? 0 : body.remaining()];
		if (body != null)
			body.get(ret);
		return ret;
	}

	static byte[] part(byte[] data, int from, int to)
	{
		return java.util.Arrays.copyOfRange(data, from, to);
	}

	// the connect functions the vhost listeners are told of, in order
	static IVHostNotify connectListener(final List<RequestFunction> connects)
	{
		IVHostNotify listener = new IVHostNotify()
		{
			public void onVHostCreate(IVHost vhost) {}
			public void onVHostInit(IVHost vhost) {}
			public void onVHostShutdownStart(IVHost vhost) {}
			public void onVHostShutdownComplete(IVHost vhost) {}
			public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
			{
				synchronized (connects)
				{
					connects.add(function);
				}
			}
		};
		VHostSingleton.addVHostListener(listener);
		return listener;
	}

	static void await(List<RequestFunction> connects, int count) throws Exception
	{
		for (int i = 0; i < 100 && connects.size() < count; i++)
			Thread.sleep(50);
	}

	// a chunk header of format fmt on chunk stream cid; a time of 0xFFFFFF or more goes in the extended field
	static void header(ByteArrayOutputStream out, int fmt, int cid, long tc, int len, int type)
	{
		boolean ext = tc >= 0xFFFFFF;
		out.write((fmt << 6) | cid);
		int tc24 = ext ? 0xFFFFFF : (int)tc;
		if (fmt < 3)
			out.write(new byte[] { (byte)(tc24 >> 16), (byte)(tc24 >> 8), (byte)tc24 }, 0, 3);
		if (fmt < 2)
			out.write(new byte[] { (byte)(len >> 16), (byte)(len >> 8), (byte)len, (byte)type }, 0, 4);
		if (fmt == 0)
			out.write(new byte[4], 0, 4);
		if (ext)
			out.write(new byte[] { (byte)(tc >> 24), (byte)(tc >> 16), (byte)(tc >> 8), (byte)tc }, 0, 4);
	}

	static String url(char last)
	{
		StringBuilder url = new StringBuilder("rtmp://localhost/live/");
		while (url.length() < 99)
			url.append('x');
		return url.append(last).toString();
	}

	// sends a client's C0 and C1 and gives the bytes that go on to follow them: C2, echoing the server's S1
	ByteArrayOutputStream afterHandshake(RtmpSessionInfo sessionInfo, Client client) throws Exception
	{
		byte[] c0c1 = new byte[1537];
		c0c1[0] = 3;
		byte[] s0s1s2 = bytes(send(sessionInfo, client.getClientId(), c0c1));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(s0s1s2, 1, 1536);
		return out;
	}

	// after a chunk size change: a message with an extended time interleaved with another on a second chunk
	// stream, then messages whose headers (formats 1, 2, 3) take length, type and time delta from the one
	// before; the bytes come in three reads cut inside a chunk's data and inside a header
	@Test
	public void chunkStreamsAcrossReads() throws Exception
	{
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "127.0.0.1");
		Client client = open(sessionInfo);
		ByteArrayOutputStream out = afterHandshake(sessionInfo, client);
		header(out, 0, 2, 0, 4, 1);
		out.write(new byte[] { 0, 0, 0, 64 }, 0, 4);
		byte[] a = connectMessage(url('a'));
		byte[] b = connectMessage(url('b'));
		int n = a.length;
		int cut1 = 0;
		for (int pos = 0; pos < n; pos += 64)
		{
			int len = Math.min(64, n - pos);
			header(out, pos == 0 ? 0 : 3, 3, 0x1000005L, n, 20);
			out.write(a, pos, len);
			header(out, pos == 0 ? 0 : 3, 4, pos == 0 ? 100 : 0, n, 20);
			if (pos == 64)
				cut1 = out.size() + 10;
			out.write(b, pos, len);
		}
		int cut2 = out.size() + 3;
		long[] deltas = { 50, 25, 0 };
		char[] names = { 'c', 'd', 'e' };
		for (int i = 0; i < 3; i++)
		{
			byte[] msg = connectMessage(url(names[i]));
			for (int pos = 0; pos < n; pos += 64)
			{
				header(out, pos == 0 ? i + 1 : 3, 4, deltas[i], n, 20);
				out.write(msg, pos, Math.min(64, n - pos));
			}
		}
		byte[] data = out.toByteArray();

		List<RequestFunction> connects = new ArrayList<RequestFunction>();
		IVHostNotify listener = connectListener(connects);
		try
		{
			send(sessionInfo, client.getClientId(), part(data, 0, cut1));
			send(sessionInfo, client.getClientId(), part(data, cut1, cut2));
			send(sessionInfo, client.getClientId(), part(data, cut2, data.length));
			await(connects, 5);
		}
		finally
		{
			VHostSingleton.removeApplicationListener(listener);
		}
		assertEquals(64, client.getReceiveChunkSize());
		assertEquals(5, connects.size());
		long[] times = { 0x1000005L, 100, 150, 175, 200 };
		for (int i = 0; i < 5; i++)
		{
			assertEquals(url((char)('a' + i)), tcUrl(connects.get(i).getMessage()));
			assertEquals(times[i], connects.get(i).getTimecode());
		}
	}

	// C0+C1, C2 and the first message may each be cut across reads: nothing is answered before C1 is whole,
	// nothing dispatched before the first message is
	@Test
	public void handshakeAcrossReads() throws Exception
	{
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "127.0.0.1");
		Client client = open(sessionInfo);
		byte[] c0c1 = new byte[1537];
		c0c1[0] = 3;
		for (int i = 9; i < c0c1.length; i++)
			c0c1[i] = (byte)(i * 3);
		assertEquals(0, bytes(send(sessionInfo, client.getClientId(), part(c0c1, 0, 700))).length);
		byte[] s0s1s2 = bytes(send(sessionInfo, client.getClientId(), part(c0c1, 700, 1537)));
		assertEquals(3073, s0s1s2.length);
		assertArrayEquals(part(c0c1, 1, 1537), part(s0s1s2, 1537, 3073));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(s0s1s2, 1, 1536);
		out.write(chunk(3, 20, connectMessage(url('a')), 128));
		byte[] data = out.toByteArray();
		List<RequestFunction> connects = new ArrayList<RequestFunction>();
		IVHostNotify listener = connectListener(connects);
		try
		{
			send(sessionInfo, client.getClientId(), part(data, 0, 1000));
			send(sessionInfo, client.getClientId(), part(data, 1000, 1556));
			assertEquals(2, client.getHandshake());
			assertEquals(0, connects.size());
			send(sessionInfo, client.getClientId(), part(data, 1556, data.length));
		}
		finally
		{
			VHostSingleton.removeApplicationListener(listener);
		}
		assertEquals(3, client.getHandshake());
		assertEquals(1, connects.size());
		assertEquals(url('a'), tcUrl(connects.get(0).getMessage()));
	}

	// a ping control message (event 6) is answered with a pong (event 7) carrying the ping value
	@Test
	public void pingAnsweredWithPong() throws Exception
	{
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "127.0.0.1");
		Client client = open(sessionInfo);
		ByteArrayOutputStream out = afterHandshake(sessionInfo, client);
		out.write(chunk(2, 4, new byte[] { 0, 6, 0x12, 0x34, 0x56, 0x78 }, 128));
		byte[] answer = bytes(send(sessionInfo, client.getClientId(), out.toByteArray()));
		assertArrayEquals(chunk(2, 4, new byte[] { 0, 7, 0x12, 0x34, 0x56, 0x78 }, 128), answer);
	}

	// an application instance of the test vhost that answers otherwise with empty values
	IApplicationInstance appInstance()
	{
		final IApplicationInstance base = RTPTest.appInstance();
		return (IApplicationInstance)stub(IApplicationInstance.class, (p, m, a) -> m.getName().equals("getVHost") ? vhost : m.invoke(base, a));
	}

	// a net connection answers its server's ping the same way
	@Test
	public void netConnectionPingAnsweredWithPong() throws Exception
	{
		NetConnection connection = new NetConnection(appInstance(), 1);
		byte[] ping = chunk(2, 4, new byte[] { 0, 6, 0x12, 0x34, 0x56, 0x78 }, 128);
		NetConnectionProcessData.processNextRequest(connection, ByteBuffer.wrap(ping), 128, ping.length, new ArrayList());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		connection.getRespFunctions().output(out, 128);
		assertArrayEquals(chunk(2, 4, new byte[] { 0, 7, 0x12, 0x34, 0x56, 0x78 }, 128), out.toByteArray());
	}

	// a stub of an interface: what answer gives, or the empty value of the return type
	static Object stub(Class<?> type, java.lang.reflect.InvocationHandler answer)
	{
		return java.lang.reflect.Proxy.newProxyInstance(RtmpTest.class.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
			Object ret = answer.invoke(p, m, a);
			return ret == null && m.getReturnType().isPrimitive() && m.getReturnType() != void.class ? java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(m.getReturnType(), 1), 0) : ret;
		});
	}

	// a session whose attributes are all the session info
	static IoSession session(final RtmpSessionInfo sessionInfo)
	{
		return (IoSession)stub(IoSession.class, (p, m, a) -> m.getName().equals("getAttribute") ? sessionInfo : null);
	}

	// an idle pass and a client message queued behind the running idle pass are both handled before the handler returns
	@Test
	public void messageQueuedAfterIdleHandled() throws Exception
	{
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "127.0.0.1");
		sessionInfo.setProtocol(1);
		final IApplicationInstance appInstance = appInstance();
		NetConnectionSessionHandler handler = new NetConnectionSessionHandler((INetConnection)stub(INetConnection.class, (p, m, a) -> m.getName().equals("getAppInstance") ? appInstance : null));
		sessionInfo.addMessageQueue(null);
		sessionInfo.addMessageQueue(new RtmpRequestMessage(sessionInfo, VHOST, 1, false));
		handler.sessionIdle(session(sessionInfo), IdleStatus.BOTH_IDLE);
		assertTrue(sessionInfo.isMessageQueueEmpty());
		assertEquals(0, sessionInfo.getInHandler());
	}

	// the server handler likewise
	@Test
	public void serverHandlerMessageQueuedAfterIdleHandled() throws Exception
	{
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "127.0.0.1");
		Client client = open(sessionInfo);
		sessionInfo.setProtocol(1);
		sessionInfo.setClientId(client.getClientId());
		sessionInfo.setOpen(true);
		RtmpRequestMessage c0c1 = new RtmpRequestMessage(sessionInfo, VHOST, 1, false);
		c0c1.setBody(ByteBuffer.wrap(new byte[1537]));
		c0c1.setContentLength(1537);
		sessionInfo.addMessageQueue(null);
		sessionInfo.addMessageQueue(c0c1);
		new ServerHandler(VHOST, false, new HostPort(), null).sessionIdle(session(sessionInfo), IdleStatus.BOTH_IDLE);
		assertTrue(sessionInfo.isMessageQueueEmpty());
		assertEquals(0, sessionInfo.getInHandler());
		assertEquals(1, client.getHandshake());
	}

	// a server to server peer (its C1 marked with its version) gets a marked S1 and the protocol of its own; raw
	// bytes longer than one protocol message and a command framed as ResponseFunction writes them, its body cut
	// across two reads, come through with the command's long time
	@Test
	public void wowzFraming() throws Exception
	{
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "127.0.0.1");
		Client client = open(sessionInfo);
		byte[] c0c1 = new byte[1537];
		c0c1[0] = 3;
		WOWZUtils.markHandshake(c0c1, 1, WOWZSession.VERSION);
		byte[] s0s1s2 = bytes(send(sessionInfo, client.getClientId(), c0c1));
		assertEquals(WOWZSession.VERSION, WOWZUtils.getWOWZServerVersion(s0s1s2, 1));
		assertEquals(4, client.getProtocol());

		FasterByteArrayOutputStream out = new FasterByteArrayOutputStream();
		out.write(s0s1s2, 1, 1536);
		com.lanteza.util.IFasterByteArrayOutputStream.setProtocol(out, 4);
		com.lanteza.util.IFasterByteArrayOutputStream.setWOWZSession(out, new WOWZSession(WOWZSession.VERSION, 0));
		StringBuilder tcUrl = new StringBuilder("rtmp://localhost/live/");
		while (tcUrl.length() < 700)
			tcUrl.append('w');
		ResponseFunction function = new ResponseFunction((IClient)null);
		function.addBytes(new byte[600]);
		function.createConnectMessage("connect", 1);
		AMFDataObj props = new AMFDataObj();
		props.put("tcUrl", tcUrl.toString());
		function.addBody(props);
		function.setTimecode(0x100000010L);
		function.write(out, 128);
		byte[] data = out.toByteArray();

		List<RequestFunction> connects = new ArrayList<RequestFunction>();
		IVHostNotify listener = connectListener(connects);
		try
		{
			send(sessionInfo, client.getClientId(), part(data, 0, data.length - 100));
			send(sessionInfo, client.getClientId(), part(data, data.length - 100, data.length));
			await(connects, 1);
		}
		finally
		{
			VHostSingleton.removeApplicationListener(listener);
		}
		assertEquals(1, connects.size());
		assertEquals(tcUrl.toString(), tcUrl(connects.get(0).getMessage()));
		assertEquals(0x100000010L, connects.get(0).getTimecode());
	}

	// a first message at a time past 24 bits goes out with 0xFFFFFF in the header and the time in the extended field
	@Test
	public void packetWithExtendedTimestamp()
	{
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		com.lanteza.wms.util.StreamUtils.packetOutput(sent, (com.lanteza.wms.stream.IMediaStream)stub(com.lanteza.wms.stream.IMediaStream.class, (p, m, a) -> null),
			new com.lanteza.wms.amf.AMFPacket(9, 0, 4), 0x1000005L, new com.lanteza.wms.amf.AMFObj(6), new byte[16], 128);
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		header(expected, 0, 6, 0x1000005L, 4, 9);
		expected.write(new byte[4], 0, 4);
		assertArrayEquals(expected.toByteArray(), sent.toByteArray());
	}
}
