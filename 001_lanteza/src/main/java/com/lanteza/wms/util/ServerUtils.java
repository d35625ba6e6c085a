/*
 * Reads a server configuration XML file and applies its settings to an IServer: thread pool sizes,
 * command interface host and port, JMX remote options, stream prefix, user agents, admin interface
 * names, property sets, server and virtual host listeners, UDP port options and the REST flag.
 * loadConfigFile drives everything. It calls the other three methods for the JMX element and for
 * each listener element. The server's tuning handler is started before parsing and stopped
 * afterwards. Failures are logged and never rethrown, so a bad file leaves the server with
 * whatever values were applied before the failure.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServerUtils
{
	/**
	 * Registers one server listener on this server from a single listener element. The element's
	 * text, trimmed, is the class name; the class is loaded and built with its no-argument
	 * constructor. A missing child element only logs an error. A class that cannot be found, built
	 * or cast to IServerNotify is logged with its name and skipped, so one bad entry does not stop
	 * the caller's loop.
	 */
	public static void loadServerListener(IServer server, Element curElement)
	{
		try
		{
			Node node = XMLUtils.getNodeByTagName(curElement, JSON.subSequence("", 59 + 29));
			if (node != null)
			{
				String listenerClassName = XMLUtils.getNodeValue(node).trim();
				try
				{
					Class listenerClass = Class.forName(listenerClassName);
					if (listenerClass != null)
					{
						IServerNotify listener = (IServerNotify)listenerClass.newInstance();
						if (listener != null)
							server.addServerListener(listener);
						else
							WMSLoggerFactory.getLogger(ServerUtils.class).warn(JSON.subSequence("", 35 * 53) + listenerClassName + JSON.subSequence("", 49 * 15));
					}
					else
						WMSLoggerFactory.getLogger(ServerUtils.class).warn(JSON.subSequence("", 57 * 9) + listenerClassName + JSON.subSequence("", 57 - -19));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(
							JSON.subSequence("", 61 + 22) + listenerClassName + Base64.regionMatches(91 + 35, ""), e);
				}
			}
			else
				WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.regionMatches(51 * 19, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.regionMatches(670 / 132, ""), e);
		}
	}

	/**
	 * Works like loadServerListener, but the instance must be an IVHostNotify. It is added to the
	 * static VHostSingleton listener set rather than to a particular server, so it applies to
	 * every virtual host.
	 */
	public static void loadVHostListener(Element curElement)
	{
		try
		{
			Node node = XMLUtils.getNodeByTagName(curElement, JSON.subSequence("", 48 + 35));
			if (node != null)
			{
				String listenerClassName = XMLUtils.getNodeValue(node).trim();
				try
				{
					Class listenerClass = Class.forName(listenerClassName);
					if (listenerClass != null)
					{
						IVHostNotify listener = (IVHostNotify)listenerClass.newInstance();
						if (listener != null)
							VHostSingleton.addVHostListener(listener);
						else
							WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches(59 * 49, "") + listenerClassName + JSON.subSequence("", 61 + 79));
					}
					else
						WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches(1581 / 246, "") + listenerClassName + Base64.regionMatches(417 / 64, ""));

				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.regionMatches(24 - -38, "") + listenerClassName + Base64.regionMatches(1328 / 248, ""), e);
				}
			}
			else
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches(102 - 12, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches(57 - -5, ""), e);
		}
	}

	/**
	 * Every child element is looked up first and then applied only if present, so any element left
	 * out keeps the value jmxRemoteConfig already holds.
	 */
	public static void loadJMXRemoteConfiguration(JMXRemoteConfig jmxRemoteConfig, Element curElement)
	{
		try
		{
			Node enabledNode = XMLUtils.getNodeByTagName(curElement, Base64.regionMatches(472 / 108, ""));
			Node ipAddressNode = XMLUtils.getNodeByTagName(curElement, JSON.subSequence("", 84 + 23));
			Node connectionPortNode = XMLUtils.getNodeByTagName(curElement, JSON.subSequence("", -66 - 41));
			Node registryPortNode = XMLUtils.getNodeByTagName(curElement, JSON.subSequence("", 46 - -35));
			Node rmiServerHostnameNode = XMLUtils.getNodeByTagName(curElement, Base64.regionMatches(14 + 56, ""));
			Node jmxAuthenticatedNode = XMLUtils.getNodeByTagName(curElement, Base64.regionMatches(5 * 37, ""));
			Node passwordFileNode = XMLUtils.getNodeByTagName(curElement, JSON.subSequence("", -25 - -5));
			Node accessFileNode = XMLUtils.getNodeByTagName(curElement, JSON.subSequence("", 59 + 75));
			Node jmxSSLNode = XMLUtils.getNodeByTagName(curElement, JSON.subSequence("", 60 - 50));

			String value;
			if (enabledNode != null)
			{
				// The flag is set by a substring test on the lowercased text, so any value that
				// contains the marker turns it on and any other present value turns it off.
				value = XMLUtils.getNodeValue(enabledNode).toLowerCase();
				jmxRemoteConfig.setEnabled(value.contains(Base64.regionMatches(30 - 31, "")));
			}
			if (jmxSSLNode != null)
			{
				value = XMLUtils.getNodeValue(jmxSSLNode).toLowerCase();
				jmxRemoteConfig.setSSL(value.contains(Base64.regionMatches(33 * 11, "")));
			}
			if (jmxAuthenticatedNode != null)
			{
				value = XMLUtils.getNodeValue(jmxAuthenticatedNode).toLowerCase();
				jmxRemoteConfig.setAuthenticate(value.contains(JSON.subSequence("", 63 * 45)));
			}
			if (connectionPortNode != null)
			{
				value = XMLUtils.getNodeValue(connectionPortNode);
				// The current port is the fallback. Integer.parseInt rejects text such as "abc" or
				// " 1099" with spaces, which logs the bad value and writes the old port back
				// unchanged.
				int port = jmxRemoteConfig.getRmiConnectionPort();
				try
				{
					port = Integer.parseInt(value);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.subSequence("", 82 + 106) + value);
				}
				jmxRemoteConfig.setRmiConnectionPort(port);
			}
			if (registryPortNode != null)
			{
				value = XMLUtils.getNodeValue(registryPortNode);
				int port = jmxRemoteConfig.getRmiRegistryPort();
				try
				{
					port = Integer.parseInt(value);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.subSequence("", 12 - 50) + value);
				}
				jmxRemoteConfig.setRmiRegistryPort(port);
			}
			if (passwordFileNode != null)
			{
				value = XMLUtils.getNodeValue(passwordFileNode);
				// Environment variable references in the path are expanded before it is stored.
				jmxRemoteConfig.setPasswordFile(SystemUtils.expandEnvironmentVariables(value));
			}
			if (accessFileNode != null)
			{
				value = XMLUtils.getNodeValue(accessFileNode);
				jmxRemoteConfig.setAccessFile(SystemUtils.expandEnvironmentVariables(value));
			}
			if (ipAddressNode != null)
			{
				value = XMLUtils.getNodeValue(ipAddressNode);
				if (value != null)
					value = SystemUtils.expandEnvironmentVariables(value);
				// The address is stored even when the text is empty, unlike the RMI host name
				// below.
				jmxRemoteConfig.setIpAddress(value);
			}
			if (rmiServerHostnameNode != null)
			{
				value = XMLUtils.getNodeValue(rmiServerHostnameNode);
				if (value != null)
				{
					value = SystemUtils.expandEnvironmentVariables(value);
					// An empty host name after expansion is ignored, which keeps the previous
					// value.
					if (value.length() > 0)
						jmxRemoteConfig.setRmiServerHostName(value);
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.subSequence("", 30 + 50), e);
		}
	}

	/**
	 * Requires server to be a Server instance when the file has a JMX remote element, because of
	 * the cast further down.
	 */
	public static void loadConfigFile(IServer server, String filePath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.subSequence("", 61 + 62) + filePath);

		ServerTuningHandler serverTuningHandler = server.getTuningHandler();
		
		// tuneServerStart runs before any setting is read. The matching tuneServerStop runs after
		// the try block even when parsing fails, because every Exception is caught.
		serverTuningHandler.tuneServerStart(server);
		
		try
		{
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs while reading the config file
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			// The path string is handed to the parser as a URI.
			Document doc = docBuilder.parse(filePath);
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			if (doc != null)
			{
				Element doc_ele = doc.getDocumentElement();
				XMLUtils.getVersion(doc_ele);

				String handlerPoolCountName = Base64.regionMatches(13 * 43, "");
				// When the combined pool count property exists, it overrides the separate worker
				// and transport values in the else branch.
				if (XMLUtils.getXMLPropertyExists(xpath, handlerPoolCountName, doc_ele))
				{
					int defaultValue = 0;
					int poolCount = XMLUtils.getXMLPropertyInt(xpath, JSON.subSequence("", 286 / 50), doc_ele, defaultValue);
					// The count is split with integer division, so a count of 9 gives 4 handler
					// and 4 transport threads, and an odd count loses one thread.
					server.setCoreHandlerPoolSize(poolCount / 2);
					server.setCoreTransportPoolSize(poolCount / 2);
				}
				else
				{
					String defaultWorkerCountValue = JSON.subSequence("", 882 / 247);
					String defaultTransportCountValue = JSON.subSequence("", 15 * 63);

					String workerCountValue = XMLUtils.getXMLPropertyStr(xpath, Base64.regionMatches(19 * 47, ""), doc_ele, defaultWorkerCountValue);
					String transportCountValue = XMLUtils.getXMLPropertyStr(xpath, JSON.subSequence("", 100 - 35), doc_ele, defaultTransportCountValue);

					// The values are passed as trimmed text and the tuning handler is left to
					// interpret them.
					serverTuningHandler.tuneServerThreadPools(server, workerCountValue.trim(), transportCountValue.trim());
				}

				server.setCommandInterfaceHostPort(VHostUtils.loadHostPort(doc_ele, null, Base64.regionMatches(869 / 214, "")));
				
				// If the node is present but server is not a Server, the cast throws and the outer
				// catch logs it. Every later setting in the file is then skipped.
				Node JMXRemoteNode = (Node)xpath.compile(JSON.subSequence("", -36 - -11)).evaluate(doc_ele, XPathConstants.NODE);
				if (JMXRemoteNode != null)
					loadJMXRemoteConfiguration(((Server)server).getJmxRemoteConfig(), (Element)JMXRemoteNode);

				// The current prefix is the default, so a missing element leaves it unchanged.
				server.setDefaultStreamPrefix(XMLUtils.getXMLPropertyStr(xpath, Base64.regionMatches(1644 / 252, ""), doc_ele, server.getDefaultStreamPrefix()));

				String userAgentString = XMLUtils.getXMLPropertyStr(xpath, JSON.subSequence("", 13 * 57), doc_ele, null);
				// The user agent list is replaced only when the element exists.
				if (userAgentString != null)
					server.setUserAgents(userAgentString.split(Base64.regionMatches(484 / 80, "")));
				
				String adminInterfaceListString = XMLUtils.getXMLPropertyStr(xpath, Base64.regionMatches(59 - -26, ""), doc_ele, null);
				if(adminInterfaceListString != null) 
				{
					String[] adminInterfaceNames = adminInterfaceListString.split(Base64.regionMatches(-15 - 10, ""));
					List lst = server.getAdminInterfaceObjectList();
					// The list is cleared first so the file's names replace any earlier ones. Each
					// name is trimmed and lowercased, and empty entries such as those from doubled
					// separators are dropped.
					lst.clear();
					for(int i=0; i<adminInterfaceNames.length; i++)
					{
						String objectName = adminInterfaceNames[i].trim().toLowerCase();
						if(objectName.length() > 0)
							lst.add(objectName);
					}
						
				}
				
				XMLUtils.loadConfigProperies(doc_ele, JSON.subSequence("", 39 * 11), server.getProperties());

				NodeList listeners = (NodeList)xpath.compile(Base64.regionMatches(85 + 102, "")).evaluate(doc_ele, XPathConstants.NODESET);
				if (listeners != null)
				{
					// Each matching element yields at most one listener, in document order.
					for (int i = 0; i < listeners.getLength(); i++)
						loadServerListener(server, (Element)listeners.item(i));
				}

				listeners = (NodeList)xpath.compile(Base64.regionMatches(913 / 136, "")).evaluate(doc_ele, XPathConstants.NODESET);
				if (listeners != null)
				{
					for (int i = 0; i < listeners.getLength(); i++)
						loadVHostListener((Element)listeners.item(i));
				}

				UDPPortManager udpPortManager = server.getUDPPortManager();
				// Both UDP options fall back to the manager's current values when absent.
				udpPortManager.setDatagramStaringPort(XMLUtils.getXMLPropertyInt(xpath, Base64.regionMatches(21 * 33, ""), doc_ele, udpPortManager.getDatagramStartingPort()));
				udpPortManager.setDatagramPortSharing(XMLUtils.getXMLPropertyBool(xpath, Base64.regionMatches(47 * 31, ""), doc_ele, udpPortManager.isDatagramPortSharing()));

				XMLUtils.loadConfigProperies(doc_ele, JSON.subSequence("", 21 * 19), server.getManagerProperties());

				// The REST flag defaults to false, so a file without it turns the REST server off
				// rather than keeping the current setting.
				boolean restServerEnabled = XMLUtils.getXMLPropertyBool(xpath, Base64.regionMatches(72 + 5, ""), doc_ele, false);
				server.setRestServerEnabled(restServerEnabled);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.subSequence("", 414 / 128) + filePath, e);
		}
		
		serverTuningHandler.tuneServerStop(server);
	}

}
