/*
 * Exercises the RTP transports over real UDP sockets on the loopback interface. A full server and
 * vhost receive H.264 datagrams into a sink stream, a multicast transport hands a group's datagram
 * to its handler, and a unicast transport fails to bind a port already held. Each test releases
 * its sockets in finally, and the first also restores the server-home system property, so no bound
 * port or changed property carries into the next test.
 */
package com.lanteza.wms.rtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport2;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

public class RTPUDPTest
{
	/**
	 * A fresh folder for each test, removed afterwards; it serves as both server home and vhost
	 * home.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void quietLogging()
	{
		// Root logging is switched off once for the whole class, before any test builds a server.
		Logger.getRootLogger().setLevel(Level.OFF);
	}

	// H.264 published over UDP to a started server: the stream's own transport binds the track's port and the
	// depacketizer joins the FU-A fragments of the key frame, whose datagrams come one after another
	@Test
	public void h264ReceivedOverUDP() throws Exception
	{
		DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		// The previous value is kept so that finally can put it back, or clear it if it was unset.
		String oldHome = System.getProperty(Bootstrap.PROP_SERVERHOME);
		System.setProperty(Bootstrap.PROP_SERVERHOME, folder.getRoot().getPath());
		Server server = new Server();
		VHost vhost = null;
		RTPTrack track = null;
		try
		{
			server.startServer();
			vhost = new VHost("rtpUDPTest");
			vhost.init(folder.newFolder("home").getPath());
			// Registers the depacketizer under the name "h264", which the track selects by that
			// name below.
			vhost.getRTPContext().getDePacketizerList().put("h264", new RTPDePacketizerItem("h264", RTPDePacketizerRFC3984H264.class.getName()));

			final RTPTest.VideoSink sink = new RTPTest.VideoSink();
			sink.init(new MediaStreamMap(RTPTest.appInstance()), 1, new WMSProperties());
			// Overriding getStream sends everything the stream passes on into sink, whose packets
			// list the assertions read.
			RTPStream rtpStream = new RTPStream(vhost.getRTPContext(), "1")
			{
				public IMediaStream getStream()
				{
					return sink;
				}
			};
			rtpStream.setSession(new RTPSession("1"));
			rtpStream.getSession().setVHost(vhost);
			rtpStream.setMode(RTPStream.MODE_PUBLISH);
			rtpStream.setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
			track = new RTPTrack("1");
			rtpStream.addTrack(track);
			track.setTrackType(9);
			// 90000 ticks a second: the timestamps below step by 3000, so 1/30 s between frames.
			track.setTimescale(90000);
			track.setRTPDePacketizerName("h264");
			track.setup(new RTPRequestStatus(), null);
			// Binding port 0 lets the system pick a free port; the socket is then closed so that
			// track.bind can take the same number.
			DatagramSocket free = new DatagramSocket(0);
			track.setRTPInPortNum(free.getLocalPort());
			free.close();
			track.setRTCP(false);
			track.bind();

			byte[] sps = RTPTest.nal(0x67, 10);
			byte[] pps = RTPTest.nal(0x68, 4);
			byte[] idr = RTPTest.nal(0x65, 1200);
			byte[] slice = RTPTest.nal(0x41, 8);
			List<byte[]> in = new ArrayList<byte[]>();
			// Seven datagrams, sequence numbers 0 to 6, yet exactly two packets are expected at
			// the sink.
			in.add(RTPTest.rtp(0, 6000, slice));
			in.add(RTPTest.rtp(1, 9000, sps));
			in.add(RTPTest.rtp(2, 9000, pps));
			// The key frame is split after its first byte into bytes 1-599 and 600-1199. The later
			// assertion compares against all of idr, so joining the two must restore that first
			// byte.
			in.add(RTPTest.rtp(3, 9000, new byte[] {0x7C, (byte)0x85}, Arrays.copyOfRange(idr, 1, 600)));
			in.add(RTPTest.rtp(4, 9000, new byte[] {0x7C, 0x45}, Arrays.copyOfRange(idr, 600, 1200)));
			in.add(RTPTest.rtp(5, 12000, slice));
			in.add(RTPTest.rtp(6, 15000, slice));
			// paced as a live source sends them, so each datagram is handled before the next comes
			for (byte[] p : in)
			{
				socket.send(new DatagramPacket(p, p.length, InetAddress.getByName("127.0.0.1"), track.getRTPInPortNum()));
				Thread.sleep(20);
			}

			// Polls up to 100 times at 50 ms, about 5 s, and stops as soon as two packets have
			// arrived.
			for (int i = 0; i < 100 && sink.packets.size() < 2; i++)
				Thread.sleep(50);
			synchronized (rtpStream.getStreamLock())
			{
				assertEquals(2, sink.packets.size());
				// The first packet has 0 as its second byte and the frame below has 1; that byte
				// is what tells the two apart here.
				assertEquals(0x17, sink.packets.get(0).toByteArray()[0]);
				assertEquals(0, sink.packets.get(0).toByteArray()[1]);
				byte[] frame = sink.packets.get(1).toByteArray();
				assertArrayEquals(new byte[] {0x17, 1, 0, 0, 0}, Arrays.copyOf(frame, 5));
				// After the 5-byte prefix, the frame holds sps, pps and the rebuilt idr in that
				// order, each with the length prefix that RTPTest.lengthPrefixed adds.
				assertArrayEquals(RTPTest.lengthPrefixed(sps, pps, idr), Arrays.copyOfRange(frame, 5, frame.length));
			}
			// port sharing is off unless configured: the stream binds the port itself, and can send receiver reports from it
			assertTrue(rtpStream.getUDPTransport(false) instanceof RTPUDPTransportMina);
		}
		finally
		{
			socket.close();
			// Checked for null because an exception thrown before track or vhost is created leaves
			// it unset.
			if (track != null)
				track.unbind();
			if (vhost != null)
				vhost.shutdown();
			server.stopServer();
			if (oldHome == null)
				System.clearProperty(Bootstrap.PROP_SERVERHOME);
			else
				System.setProperty(Bootstrap.PROP_SERVERHOME, oldHome);
		}
	}

	// a datagram sent to a multicast group bound on the shared per-port listener reaches that group's handler
	@Test
	public void multicastGroupGetsItsDatagrams() throws Exception
	{
		// Synchronized because the test thread polls the list while the transport may call the
		// handler from another thread.
		final List<Object> received = Collections.synchronizedList(new ArrayList<Object>());
		IUDPMessageHandler handler = new IUDPMessageHandler()
		{
			public void sessionOpened(IUDPTransportSession transportSession)
			{
			}

			public void sessionClosed(IUDPTransportSession transportSession)
			{
			}

			public void handleMessage(SocketAddress address, Object message)
			{
				received.add(message);
			}
		};
		DatagramSocket free = new DatagramSocket(0);
		int port = free.getLocalPort();
		free.close();
		RTPMulticastTransport2 transport = new RTPMulticastTransport2();
		MulticastSocket sender = new MulticastSocket();
		try
		{
			transport.bind(new RTPUDPDatagramConfig(), handler, "239.255.42.99", port, null, 0, 1);
			sender.send(new DatagramPacket(new byte[] {1, 2, 3}, 3, InetAddress.getByName("239.255.42.99"), port));
			// Waits up to 40 times 50 ms, 2 s in all, for the datagram to arrive.
			for (int i = 0; i < 40 && received.isEmpty(); i++)
				Thread.sleep(50);
			assertEquals(1, received.size());
		}
		finally
		{
			sender.close();
			transport.unbindAll();
		}
	}

	// the port is taken by another socket: the bind fails and says so, and the address is free again once the port is
	@Test
	public void bindToTakenPortFails() throws Exception
	{
		// Holds the port open so that the transport's first bind finds it taken.
		DatagramSocket taken = new DatagramSocket(0);
		int port = taken.getLocalPort();
		// Only the construction matters here: the reference is not kept.
		new Server();
		RTPUDPTransportMina transport = new RTPUDPTransportMina();
		transport.setRTPContext(new VHost("rtpUDPTakenPort").getRTPContext());
		try
		{
			// bind answers null when the port cannot be bound and non-null when it can; the same
			// port succeeds as soon as taken is closed.
			assertNull(transport.bind(new RTPUDPDatagramConfig(), null, null, port, null, -1, 1));
			taken.close();
			assertNotNull(transport.bind(new RTPUDPDatagramConfig(), null, null, port, null, -1, 1));
		}
		finally
		{
			// Closing a second time does no harm, and it still frees the port if an assertion
			// failed before the close in try.
			taken.close();
			transport.unbindAll();
		}
	}
}
