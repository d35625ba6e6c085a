package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.admin.AdminVHostListener;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.VHostSingleton;

public class ServerTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void quiet()
	{
		Logger.getRootLogger().setLevel(Level.OFF);
		org.apache.mina.common.ByteBuffer.setUseDirectBuffers(false);
	}

	static int freePort() throws Exception
	{
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	// the status line answered to a command request, or null when nothing answers
	static String request(int port)
	{
		try
		{
			Socket socket = new Socket("127.0.0.1", port);
			try
			{
				socket.setSoTimeout(3000);
				OutputStream out = socket.getOutputStream();
				out.write("GET /?command HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes("US-ASCII"));
				out.flush();
				return new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII")).readLine();
			}
			finally
			{
				socket.close();
			}
		}
		catch (Exception e)
		{
			return null;
		}
	}

	// the server as Bootstrap.main makes it, with the command interface port that Server.xml would give:
	// it starts its thread pools and command interface, answers on the port, and stops them all
	@Test
	public void startStop() throws Exception
	{
		String oldHome = System.getProperty(Bootstrap.PROP_SERVERHOME);
		System.setProperty(Bootstrap.PROP_SERVERHOME, folder.getRoot().getPath());
		Server server = new Server();
		try
		{
			HostPort hostPort = new HostPort();
			hostPort.setIpAddress("127.0.0.1");
			hostPort.setPort(freePort());
			server.setCommandInterfaceHostPort(hostPort);
			server.startServer();
			assertNotNull(server.getTransportThreadPool());
			ThreadPoolExecutor handler = (ThreadPoolExecutor)server.getHandlerThreadPool().getExecutor();
			assertTrue(handler.getCorePoolSize() > 0);

			// an unsigned command is refused as not found
			assertTrue(String.valueOf(request(hostPort.getPort())).contains(" 404"));

			server.stopServer();
			assertTrue(handler.isShutdown());
			// no answer once stopped (the listening socket itself may linger until the selector lets it go)
			assertNull(request(hostPort.getPort()));
		}
		finally
		{
			server.stopServer();
			if (oldHome == null)
				System.clearProperty(Bootstrap.PROP_SERVERHOME);
			else
				System.setProperty(Bootstrap.PROP_SERVERHOME, oldHome);
		}
	}

	static int adminVHostListeners() throws Exception
	{
		java.lang.reflect.Field field = VHostSingleton.class.getDeclaredField("listeners");
		field.setAccessible(true);
		int count = 0;
		for (Object listener : (java.util.List)field.get(null))
			count += listener instanceof AdminVHostListener ? 1 : 0;
		return count;
	}

	// the started server's JMX admin agent registers its vhost listener, and the stopped server takes it back
	@Test
	public void jmxAdminListenersRegistered() throws Exception
	{
		String oldHome = System.getProperty(Bootstrap.PROP_SERVERHOME);
		System.setProperty(Bootstrap.PROP_SERVERHOME, folder.getRoot().getPath());
		Server server = new Server();
		try
		{
			int before = adminVHostListeners();
			server.startServer();
			assertEquals(before + 1, adminVHostListeners());
			server.stopServer();
			assertEquals(before, adminVHostListeners());
		}
		finally
		{
			server.stopServer();
			if (oldHome == null)
				System.clearProperty(Bootstrap.PROP_SERVERHOME);
			else
				System.setProperty(Bootstrap.PROP_SERVERHOME, oldHome);
		}
	}

	// handler threads asking for loggers at once: each name keeps the one logger first made for it
	@Test
	public void loggersCachedAcrossThreads() throws Exception
	{
		final WMSLoggerFactory factory = new WMSLoggerFactory();
		final WMSLogger[][] loggers = new WMSLogger[8][1000];
		Thread[] threads = new Thread[loggers.length];
		for (int t = 0; t < threads.length; t++)
		{
			final int n = t;
			threads[t] = new Thread(() -> {
				for (int i = 0; i < loggers[n].length; i++)
					loggers[n][i] = factory.getLoggerObj("serverTest" + n + "." + i);
			});
		}
		for (Thread thread : threads)
			thread.start();
		for (Thread thread : threads)
			thread.join(10000);
		for (int n = 0; n < loggers.length; n++)
			for (int i = 0; i < loggers[n].length; i++)
				assertSame(loggers[n][i], factory.forceNewLoggerInstance("serverTest" + n + "." + i, null));
	}

	// a chunk size line that is not hex, is negative or is empty fails the chunked request instead of waiting for more data
	@Test
	public void badChunkSizeIsAProblem()
	{
		for (String line : new String[] {"zz\r\n", "-5\r\n", "\r\n"})
			assertEquals(line, RtmpChunkedInfo.PROCESS_MSG_PROBLEM, new RtmpChunkedInfo().processBytes(org.apache.mina.common.ByteBuffer.wrap(line.getBytes()), 0));
	}
}
