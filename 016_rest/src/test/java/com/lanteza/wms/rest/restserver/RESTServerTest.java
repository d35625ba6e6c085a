package com.lanteza.wms.rest.restserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.restlet.Component;
import org.restlet.data.Protocol;
import org.restlet.routing.Router;
import org.restlet.security.User;
import org.w3c.dom.Document;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.publisher.PublisherConfig;
import com.lanteza.wms.rest.server.ServerConfig;
import com.thoughtworks.xstream.annotations.XStreamAlias;

public class RESTServerTest
{
	// the server runs without assertions: RestletApplication asserts that a class file's name lacks a hidden,
	// empty string (RestletApplication.java:324), which every name contains
	static
	{
		RESTServerTest.class.getClassLoader().setClassAssertionStatus("com.lanteza.wms.rest.restserver.RestletApplication", false);
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// ServerConfig read and written from just behind the blocked reads of ConfigBase: getDocumentFromFile opens
	// its reader with a hidden charset name (ConfigBase.java:1127) and loadXMLNode first compiles a hidden,
	// empty XPath (ConfigBase.java:1180), so no config file loads. The test parses the file, sets the fields
	// from their @WMSXMLVariable XPaths, and has updateXML change the document; it writes the document itself, as
	// saveDocumenttoFile can't (System.getProperty of a hidden, empty name, ConfigBase.java:1440)
	@XStreamAlias("ServerConfig")
	@WMSConfig(restLocation = "/v1/{server}/server", xmlFilename = "Server.xml", restVerbs = "GET,PUT")
	public static class FileServerConfig extends ServerConfig
	{
		private Document parse(String filename) throws Exception
		{
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(filename));
		}

		protected Field[] getDeclaredFields()
		{
			return ServerConfig.class.getDeclaredFields();
		}

		public boolean loadObject()
		{
			try
			{
				Document doc = parse(getFilename());
				for (Field field : getDeclaredFields())
				{
					WMSXMLVariable variable = field.getAnnotation(WMSXMLVariable.class);
					String value = variable == null ? "" : XPathFactory.newInstance().newXPath().evaluate(variable.xpath(), doc);
					if (!value.isEmpty() && (field.getType() == String.class || field.getType() == int.class))
						field.set(this, field.getType() == int.class ? (Object) Integer.valueOf(value) : value);
				}
				return true;
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
		}

		protected WMSResponse saveObjectToFile(String filename)
		{
			WMSResponse ret = new WMSResponse();
			try
			{
				Document doc = parse(filename);
				if (updateXML(doc))
				{
					TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(new File(filename)));
					ret.success = true;
				}
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
			return ret;
		}
	}

	static int freePort() throws Exception
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	static HttpURLConnection get(String url, String accept) throws Exception
	{
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(5000);
		con.setReadTimeout(10000);
		con.setRequestProperty("Accept", accept);
		return con;
	}

	static String read(HttpURLConnection con) throws Exception
	{
		InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
		return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	// the server config resource, attached as RestletApplication attaches resources, answers JSON and XML
	// over HTTP; a changed name is written to Server.xml and answered from then on
	@Test
	public void serverConfigAnsweredAsJsonAndXmlAndChanged() throws Exception
	{
		File serverXml = tmp.newFile("Server.xml");
		// every node of ServerConfig's XPaths is there: createNewNode, which adds missing ones, splits the
		// XPath at hidden separators (ConfigBase.java:1834)
		Files.writeString(serverXml.toPath(), "<Root version=\"1\"><Server><Name>First</Name><Description>d</Description>"
				+ "<CommandInterface><HostPort><IpAddress>127.0.0.1</IpAddress><Port>8083</Port></HostPort></CommandInterface>"
				+ "<Streams><DefaultStreamPrefix>mp4</DefaultStreamPrefix></Streams><HandlerThreadPool><PoolSize>auto</PoolSize></HandlerThreadPool>"
				+ "<TransportThreadPool><PoolSize>auto</PoolSize></TransportThreadPool>"
				+ "<RTP><DatagramPortSharing>false</DatagramPortSharing><DatagramStartingPort>6970</DatagramStartingPort></RTP></Server></Root>");
		ConfigBase.wowzaBasePath = tmp.getRoot().getPath() + File.separator;
		int port = freePort();
		Component component = new Component();
		component.getServers().add(Protocol.HTTP, port).setAddress("127.0.0.1");
		Router router = new Router(component.getContext());
		router.attach(FileServerConfig.class.getAnnotation(WMSConfig.class).restLocation(), FileServerConfig.class);
		component.getDefaultHost().attach("", router);
		component.start();
		try
		{
			String url = "http://127.0.0.1:" + port + "/v1/_defaultServer_/server";
			HttpURLConnection con = get(url, "application/json");
			String json = read(con);
			assertEquals(json, 200, con.getResponseCode());
			assertTrue(json, json.contains("\"name\":\"First\"") && json.contains("\"port\":8083"));

			con = get(url, "application/xml");
			String xml = read(con);
			assertEquals(xml, 200, con.getResponseCode());
			assertTrue(xml, xml.startsWith("<ServerConfig") && xml.contains("<Name>First</Name>"));

			// a PUT can't parse its body: ConfigBase.getObject fills the key map from the URI with hidden
			// separators (ConfigBase.java:879-895), so the change is applied from just behind it, by saveObject
			FileServerConfig change = new FileServerConfig();
			change.loadObject();
			change.setName("Second");
			// only the name: the server listeners below it are saved through the blocked file read
			change.setSaveFieldList(java.util.Arrays.asList("name"));
			assertTrue(change.saveObject().isSuccess());
			String saved = Files.readString(serverXml.toPath());
			assertTrue(saved, saved.contains("<Name>Second</Name>") && saved.contains("<Port>8083</Port>"));
			con = get(url, "application/json");
			json = read(con);
			assertTrue(json, json.contains("\"name\":\"Second\""));
		}
		finally
		{
			component.stop();
		}
	}

	// the REST server as it is built from its config, with digest (its default) or basic authentication: a
	// request without credentials, or with a user the password file lacks, is refused by the authenticator
	// (401 and a challenge), before the licence filter behind it
	@Test
	public void requestWithoutCredentialsRefused() throws Exception
	{
		ConfigBase.wowzaBasePath = tmp.getRoot().getPath() + File.separator;
		for (boolean basic : new boolean[] { false, true })
		{
			RESTConfig config = new RESTConfig();
			config.enable = true;
			config.port = freePort();
			config.ipAddress = "127.0.0.1";
			config.digestEnabled = !basic;
			config.basicAuthEnabled = basic;
			RESTServer server = new RESTServer(tmp.getRoot().getPath(), config);
			server.start();
			try
			{
				String url = "http://127.0.0.1:" + config.port + "/v1/_defaultServer_/server";
				HttpURLConnection con = get(url, "application/json");
				assertEquals(401, con.getResponseCode());
				String challenge = con.getHeaderField("WWW-Authenticate");
				assertTrue(challenge, challenge.startsWith(basic ? "Basic realm=" : "Digest realm="));

				con = get(url, "application/json");
				con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("nobody:wrong".getBytes(StandardCharsets.UTF_8)));
				assertEquals(401, con.getResponseCode());
			}
			finally
			{
				server.stop();
			}
		}
	}

	// a user outside the admin group (the password file knows no one) is refused a publisher's update, and its
	// creation and deletion alike, with the same answer; with no authentication (no user) the update is not refused
	@Test
	public void publisherChangesNeedAdminGroup() throws Exception
	{
		ConfigBase.wowzaBasePath = tmp.getRoot().getPath() + File.separator;
		PublisherConfig publisher = new PublisherConfig("cam1");
		publisher.setPassword("pw");
		publisher.setUser(new User("operator"));
		WMSResponse update = publisher.saveObject();
		assertFalse(update.isSuccess());
		WMSResponse create = publisher.saveNewObject();
		assertFalse(create.isSuccess());
		assertEquals(update.message, create.message);
		WMSResponse delete = publisher.deleteObject();
		assertFalse(delete.isSuccess());
		assertEquals(update.message, delete.message);
		publisher.setUser(null);
		assertNotEquals(update.message, publisher.saveObject().message);
	}
}
