package com.lanteza.wms.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.mina.common.ByteBuffer;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.http.HTTPRequest;
import com.lanteza.wms.http.HTTPResponse;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.security.ModuleRTMPAuthenticate;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.StreamTestContext;
import com.lanteza.wms.vhost.VHost;

/**
 * The password file's lines are all read as comments (its comment prefix is hidden,
 * AuthenticationPasswordFile.java:47), so no user/password pair is ever known: what runs is the file kept
 * per path, users written to it, and the refusal of requests.
 */
public class AuthenticationTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void quiet()
	{
		Logger.getRootLogger().setLevel(Level.OFF);
		ByteBuffer.setUseDirectBuffers(false);
	}

	// one provider per password file; a user added is written as "name password groups"; no unknown user passes
	@Test
	public void passwordFile() throws Exception
	{
		File file = folder.newFile("publish.password");
		AuthenticationPasswordFile passwordFile = AuthenticationPasswordFiles.getInstance().getPasswordFile(file);
		assertSame(passwordFile, AuthenticationPasswordFiles.getInstance().getPasswordFile(new File(file.getPath())));
		assertTrue(passwordFile.addUser("alice", "secret", Arrays.asList("admins")));
		assertTrue(Files.readAllLines(file.toPath()).contains("alice secret admins"));
		assertFalse(passwordFile.userExists("bob"));
		assertNull(passwordFile.getPassword("bob"));
	}

	// an HTTP provider request without credentials is answered 401
	@Test
	public void basicRefusesWithoutCredentials() throws Exception
	{
		byte[] head = "GET /admin HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes("US-ASCII");
		RtmpRequestMessage message = new RtmpRequestMessage();
		message.setBody(ByteBuffer.wrap(head));
		message.setHeaderLength(head.length);
		message.setContentLength(0);
		RtmpResponseMessage rtmpResponse = new RtmpResponseMessage("authTestVHost");
		new Server();
		VHost vhost = new VHost("authTestVHost");
		AuthenticateBasic basic = new AuthenticateBasic();
		basic.init(vhost, new AuthenticationItem("basic", AuthenticateBasic.class.getName()));
		assertFalse(basic.authenticateHTTPProvider(vhost, new HTTPRequest(message), new HTTPResponse(rtmpResponse)));
		assertEquals(401, rtmpResponse.getResponseCode());
	}

	// with a token key set, a client whose version must answer the challenge is given no token:
	// its play is refused and the client shut, not thrown out of the handler
	@Test
	public void playWithoutTokenRefused() throws Exception
	{
		StreamTestContext context = new StreamTestContext(folder.getRoot());
		try
		{
			// the module's property names are hidden and all read "": one value is key and version list
			context.appInstance.getProperties().setProperty("", "FMLE");
			ModuleRTMPAuthenticate module = new ModuleRTMPAuthenticate();
			module.onAppStart(context.appInstance);
			Client client = (Client)context.vhost.getClient(-1, true);
			client.init(context.appInstance);
			client.setFlashVer("FMLE/3.0");
			module.onConnect(client, null, new AMFDataList());
			module.play(client, null, new AMFDataList());
			assertTrue(client.isShutdownClient());
		}
		finally
		{
			context.shutdown();
		}
	}
}
