/*
 * Checks the license update REST server in two layers on loopback. The full
 * RESTLicenseUpdateServer must answer 403 at its root. The LicenseUpdateApplication alone on a
 * bare component must answer 200 there, with the release version in its body. Each layer gets its
 * own free port and is stopped in finally.
 */
package com.lanteza.wms.standalone.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.restlet.Component;
import org.restlet.data.Protocol;
import org.restlet.routing.Filter;

import com.lanteza.wms.rest.restserver.RESTConfig;
import com.lanteza.wms.server.ReleaseInfo;

public class LicenseUpdateServerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The free port is copied to a final local so the anonymous subclass's initializer can use it.
	 * The probe socket closes after the config is built and before it is returned.
	 */
	static RESTConfig restConfig() throws Exception
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			final int freePort = socket.getLocalPort();
			return new RESTConfig()
			{
				{
					enable = true;
					port = freePort;
					ipAddress = "127.0.0.1";
					// Digest authentication, the default, is turned off.
					digestEnabled = false;
				}
			};
		}
	}

	static HttpURLConnection get(RESTConfig config, String path) throws Exception
	{
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + config.getPort() + path).openConnection();
		con.setConnectTimeout(5000);
		con.setReadTimeout(10000);
		return con;
	}

	// LicenseUpdateServer.main never starts the server: its Enable setting is read with a hidden, empty XPath
	// (LicenseUpdateServer.java:72, so enabled stays false), and startRestServer then reads its secure folder
	// from System.getProperty of a hidden, empty name (LicenseUpdateServer.java:90). The test starts the
	// server main would start: with no licence key its root is refused by the licence filter; begun just
	// behind that filter, its application answers its root with the server's name and version
	@Test
	public void rootAnsweredBehindLicenceCheck() throws Exception
	{
		RESTConfig config = restConfig();
		RESTLicenseUpdateServer server = new RESTLicenseUpdateServer(tmp.getRoot().getPath(), config);
		server.start();
		try
		{
			assertEquals(403, get(config, "/").getResponseCode());
		}
		finally
		{
			server.stop();
		}

		// just behind the licence filter: the update application, attached on a host as a component attaches
		// it; the root route "" takes the empty rest of a path, so the application sits at /update
		RESTConfig behindConfig = restConfig();
		Component component = new Component();
		component.getServers().add(Protocol.HTTP, behindConfig.getPort()).setAddress("127.0.0.1");
		// The application is mounted under /update on the default host. The overriding
		// getAPIAuthorizationFilter returns a plain Filter, which lets every request continue
		// without a check.
		component.getDefaultHost().attach("/update", new LicenseUpdateApplication(behindConfig)
		{
			protected Filter getAPIAuthorizationFilter()
			{
				return new Filter(getContext());
			}
		});
		component.start();
		try
		{
			HttpURLConnection con = get(behindConfig, "/update");
			assertEquals(200, con.getResponseCode());
			String body = new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			// Comparing with ReleaseInfo.getVersion() ties the check to the running build rather
			// than to a fixed string.
			assertTrue(body, body.contains(ReleaseInfo.getVersion()));
		}
		finally
		{
			component.stop();
		}
	}
}
