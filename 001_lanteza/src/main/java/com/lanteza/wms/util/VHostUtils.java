/*
 * Reads XML configuration for a virtual host, and several files tied to it, into runtime objects.
 * These include host ports with their socket, SSL and HTTP-provider settings, HTTP streamer
 * adapters, startup streams, RTP datagram settings, caption character mappings and MP3 tag maps.
 * The file-level entry points parse either a path or a classpath resource, then pass elements to
 * per-element loaders. Those loaders look up child tags and push the values through setters on the
 * IVHost or on the object being built. Thread and processor counts are routed through the server's
 * tuning handler, which loadConfigFile brackets with tuneVHostStart and tuneVHostStop. Each method
 * catches and logs its own exceptions, so callers get a null result, a false flag or a partly
 * filled object instead of a thrown error.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.timedtext.cea608.CEACaptionConversionContext;
import com.lanteza.wms.timedtext.cea608.CEAUTF8CharacterMapping;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortConfig;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StartupStream;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds no fields: every method is static and works only on its arguments and the objects they
 * reach, so nothing here is shared between calls.
 */
public class VHostUtils
{
	/**
	 * Only a VHostWorkerThread carries logging context that can be cleared; on any other thread
	 * this method does nothing.
	 */
	public static void clearLoggingContext()
	{
		Thread runningThread = Thread.currentThread();
		if (runningThread != null && runningThread instanceof VHostWorkerThread)
			((VHostWorkerThread) Thread.currentThread()).clear();
	}

	// XML parser factory with external entities disabled
	private static DocumentBuilderFactory newDocumentBuilderFactory() throws ParserConfigurationException
	{
		// All six file-parsing methods below build their DocumentBuilder through this factory. If
		// the parser does not support one of the features, setFeature throws
		// ParserConfigurationException, and the caller's catch turns that into its failure result.
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// Turning off entity-reference expansion works alongside the two feature flags above, so
		// entity references are kept as nodes in the tree instead of being replaced by their
		// content.
		dbFactory.setExpandEntityReferences(false);
		return dbFactory;
	}
	
	// HTTP Providers
	public static void loadHTTPProvider(Element xmlConfig, IVHost vhost, HostPort hostPort)
	{
		// Any exception in this block is caught and logged at the bottom, and the provider is then
		// not added to the host port. That includes a class that cannot be found, a class without
		// a public no-argument constructor, or one that does not implement IHTTPProvider (a
		// ClassCastException).
		try
		{
			XPathFactory xpFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpFactory.newXPath();

			// The provider class name comes from a child element. If it is missing, null, or blank
			// after trimming, the method returns without logging anything.
			Node classNameNode = XMLUtils.getNodeByTagName(xmlConfig, JSON.subSequence("", 90 + 3));
			if (classNameNode != null)
			{
				String className = XMLUtils.getNodeValue(classNameNode);
				if (className != null)
				{
					className = className.trim();
					if (className.length() > 0)
					{
						Class<?> httpProviderClass = Class.forName(className);
						if (httpProviderClass != null)
						{
							// Class.newInstance needs an accessible no-argument constructor. The
							// cast fails if the loaded class is not an IHTTPProvider.
							IHTTPProvider httpProvider = (IHTTPProvider) httpProviderClass.newInstance();
							if (httpProvider != null)
							{
								// load properties
								try
								{
									// Properties load in their own try block, so a failure here is
									// logged but the provider is still configured and registered
									// below with whatever properties it already had.
									String propertiesTagName = JSON.subSequence("", 52 - 28);
									WMSProperties properties = new WMSProperties();
									XMLUtils.loadConfigProperies(xmlConfig, propertiesTagName, properties);
									httpProvider.setProperties(properties);
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches(22 - -52, ""), e);
								}

								// Request filters and the authentication method are read only for
								// IHTTPProvider2 instances. The provider's current value is passed
								// as the fallback argument to each lookup.
								if (httpProvider instanceof IHTTPProvider2)
								{
									((IHTTPProvider2) httpProvider).setRequestFilters(XMLUtils.getXMLPropertyStr(xpath, Base64.regionMatches(26 - -25, ""), xmlConfig, ((IHTTPProvider2) httpProvider).getRequestFilters()));
									((IHTTPProvider2) httpProvider).setAuthenticationMethod(XMLUtils.getXMLPropertyStr(xpath, Base64.regionMatches(28 - -3, ""), xmlConfig, ((IHTTPProvider2) httpProvider).getAuthenticationMethod()));
								}

								// Registration happens after properties, filters and the
								// authentication method are set. init() runs only after the
								// provider has been added to the host port.
								hostPort.addHttpProvider(httpProvider);

								if (httpProvider instanceof IHTTPProvider2)
									((IHTTPProvider2) httpProvider).init();

							}
							else
								WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.subSequence("", 1 - -57) + className + JSON.subSequence("", 11 * 33));
						}
						else
							WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.regionMatches(19 * 53, "") + className + Base64.regionMatches(367 / 64, ""));
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.subSequence("", 1420 / 216), e);
		}
	}

	// HostPort Config
	public static void loadDatagramConfig(Element xmlConfig, RTPUDPDatagramConfig datagramConfig)
	{
		// Each datagram setting is looked up on its own. A bad value for one setting is logged and
		// skipped without affecting the others, and the config keeps its earlier value for that
		// field.
		try
		{
			// All lookups run before any setter. An exception during a lookup jumps to the outer
			// catch, and then no field in this config is changed.
			Node reuseNode = XMLUtils.getNodeByTagName(xmlConfig, Base64.regionMatches(800 / 224, ""));
			Node bindToAddressNode = XMLUtils.getNodeByTagName(xmlConfig, Base64.regionMatches(21 + 23, ""));
			Node interfaceAddressNode = XMLUtils.getNodeByTagName(xmlConfig, Base64.regionMatches(93 + 47, ""));
			Node multicastReceiveBuffNode = XMLUtils.getNodeByTagName(xmlConfig, Base64.regionMatches(43 - 58, ""));
			Node multicastSendBuffNode = XMLUtils.getNodeByTagName(xmlConfig, Base64.regionMatches(54 - 51, ""));
			Node trafficClassNode = XMLUtils.getNodeByTagName(xmlConfig, JSON.subSequence("", 46 - 36));
			Node multicastTimeoutNode = XMLUtils.getNodeByTagName(xmlConfig, Base64.regionMatches(-1 - 17, ""));
			Node datagramMaximumPacketSizeNode = XMLUtils.getNodeByTagName(xmlConfig, JSON.subSequence("", 165 / 39));

			// Boolean.parseBoolean never throws: it returns true only for "true" in any letter
			// case. So "TRUE" gives true, while "yes", "1" or null all give false. The surrounding
			// catch can therefore only see errors from the setter.
			if (reuseNode != null)
			{
				String val = XMLUtils.getNodeValue(reuseNode);
				try
				{
					datagramConfig.setReuseAddress(Boolean.parseBoolean(val));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches(932 / 153, "") + val + JSON.subSequence("", 15 + 126), e);
				}
			}

			if (bindToAddressNode != null)
			{
				String val = XMLUtils.getNodeValue(bindToAddressNode);
				try
				{
					datagramConfig.setMulticastBindToAddress(Boolean.parseBoolean(val));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.subSequence("", 63 * 17) + val + JSON.subSequence("", 503 / 124), e);
				}
			}

			// Unlike the other fields, the interface address is not parsed. It is trimmed, and
			// only a non-blank result is applied, so a padded value is stored without its spaces
			// and an all-space value is ignored.
			if (interfaceAddressNode != null)
			{
				String val = XMLUtils.getNodeValue(interfaceAddressNode);
				if (val != null && val.trim().length() > 0)
					datagramConfig.setMulticastInterfaceAddress(val.trim());
			}

			// Integer.parseInt throws NumberFormatException for null, blank, non-numeric or
			// out-of-int-range text such as "64k". The catch logs the bad value, and the receive
			// buffer size keeps its previous value.
			if (multicastReceiveBuffNode != null)
			{
				String val = XMLUtils.getNodeValue(multicastReceiveBuffNode);
				try
				{
					datagramConfig.setReceiveBufferSize(Integer.parseInt(val));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.subSequence("", 867 / 136) + val + JSON.subSequence("", 68 + 118), e);
				}
			}

			if (multicastSendBuffNode != null)
			{
				String val = XMLUtils.getNodeValue(multicastSendBuffNode);
				try
				{
					datagramConfig.setSendBufferSize(Integer.parseInt(val));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches(-12 - 47, "") + val + JSON.subSequence("", -26 - -35), e);
				}
			}

			if (trafficClassNode != null)
			{
				String val = XMLUtils.getNodeValue(trafficClassNode);
				try
				{
					datagramConfig.setTrafficClass(Integer.parseInt(val));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches(455 / 97, "") + val + Base64.regionMatches(589 / 128, ""), e);
				}
			}

			if (multicastTimeoutNode != null)
			{
				String val = XMLUtils.getNodeValue(multicastTimeoutNode);
				try
				{
					datagramConfig.setMulticastTimeout(Integer.parseInt(val));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.subSequence("", -40 - 63) + val + JSON.subSequence("", 89 + 9), e);
				}
			}

			// The maximum packet size is parsed the same way as the buffer sizes. Any value that
			// parses as an int is passed straight to the setter, with no range check in this
			// method.
			if (datagramMaximumPacketSizeNode != null)
			{
				String val = XMLUtils.getNodeValue(datagramMaximumPacketSizeNode);
				try
				{
					datagramConfig.setDatagramMaximumPacketSize(Integer.parseInt(val));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.subSequence("", 643 / 114) + val + JSON.subSequence("", 29 * 49), e);
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.subSequence("", 101 + 13), e);
		}
	}

	/**
	 * Applies TCP-level settings from the element to the given HostPortConfig. The same routine
	 * serves a host port's own config, the vhost's net-connection config and the media caster
	 * config. The vhost argument is not read in this method.
	 */
	public static void loadHostPortConfig(Element xmlConfig, IVHost vhost, HostPortConfig hostPortConfig)
	{
		try
		{
			// All eleven lookups happen first. Each setter below runs only when its lookup
			// returned a node, so absent elements leave the config's current values in place.
			Node reuseNode = XMLUtils.getNodeByTagName(xmlConfig, Base64.regionMatches(33 * 29, ""));
			Node receiveBuffNode = XMLUtils.getNodeByTagName(xmlConfig, JSON.subSequence("", 1612 / 238));
			Node readBuffNode = XMLUtils.getNodeByTagName(xmlConfig, JSON.subSequence("", 1106 / 161));
			Node sendBuffNode = XMLUtils.getNodeByTagName(xmlConfig, JSON.subSequence("", 725 / 124));
			Node trafficClassNode = XMLUtils.getNodeByTagName(xmlConfig, JSON.subSequence("", 32 - 36));
			Node keepAliveNode = XMLUtils.getNodeByTagName(xmlConfig, JSON.subSequence("", 703 / 126));
			Node oobInlineNode = XMLUtils.getNodeByTagName(xmlConfig, JSON.subSequence("", 1322 / 194));
			Node soLingerNode = XMLUtils.getNodeByTagName(xmlConfig, JSON.subSequence("", 35 * 17));
			Node tcpNoDelayNode = XMLUtils.getNodeByTagName(xmlConfig, JSON.subSequence("", 13 * 37));
			Node backLogNode = XMLUtils.getNodeByTagName(xmlConfig, Base64.regionMatches(111 - 48, ""));
			Node connectTimeoutNode = XMLUtils.getNodeByTagName(xmlConfig, Base64.regionMatches(-57 - -6, ""));

			// The accept backlog is applied first. Like the other integer fields, a value that
			// fails to parse is logged with the offending text and skipped.
			if (backLogNode != null)
			{
				String val = XMLUtils.getNodeValue(backLogNode);
				try
				{
					hostPortConfig.setAcceptorBackLog(Integer.parseInt(val));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.subSequence("", 51 - 43) + val + Base64.regionMatches(31 * 33, ""), e);
				}
			}

			if (reuseNode != null)
			{
				String val = XMLUtils.getNodeValue(reuseNode);
				try
				{
					// Reuse-address, keep-alive, OOB-inline and TCP-no-delay go through
					// Boolean.parseBoolean, so any text other than a case-insensitive "true" sets
					// them to false instead of being rejected.
					hostPortConfig.setReuseAddress(Boolean.parseBoolean(val));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches(20 + 23, "") + val + JSON.subSequence("", 43 * 11), e);
				}
			}

			if (receiveBuffNode != null)
			{
				String val = XMLUtils.getNodeValue(receiveBuffNode);
				try
				{
					hostPortConfig.setReceiveBufferSize(Integer.parseInt(val));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.subSequence("", 806 / 163) + val + Base64.regionMatches(103 + 11, ""), e);
				}
			}

			if (readBuffNode != null)
			{
				String val = XMLUtils.getNodeValue(readBuffNode);
				try
				{
					hostPortConfig.setReadBufferSize(Integer.parseInt(val));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.subSequence("", 113 - 48) + val + Base64.regionMatches(12 - 51, ""), e);
				}
			}

			if (sendBuffNode != null)
			{
				String val = XMLUtils.getNodeValue(sendBuffNode);
				try
				{
					hostPortConfig.setSendBufferSize(Integer.parseInt(val));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches(41 * 25, "") + val + JSON.subSequence("", 56 + 89), e);
				}
			}

			if (trafficClassNode != null)
			{
				String val = XMLUtils.getNodeValue(trafficClassNode);
				try
				{
					hostPortConfig.setTrafficClass(Integer.parseInt(val));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.subSequence("", 23 + 26) + val + JSON.subSequence("", 15 * 37), e);
				}
			}

			if (keepAliveNode != null)
			{
				String val = XMLUtils.getNodeValue(keepAliveNode);
				try
				{
					hostPortConfig.setKeepAlive(Boolean.parseBoolean(val));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.subSequence("", 78 - 43) + val + JSON.subSequence("", 106 + 90), e);
				}
			}

			if (oobInlineNode != null)
			{
				String val = XMLUtils.getNodeValue(oobInlineNode);
				try
				{
					hostPortConfig.setOobInline(Boolean.parseBoolean(val));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.subSequence("", 220 / 37) + val + Base64.regionMatches(43 * 51, ""), e);
				}
			}

			if (soLingerNode != null)
			{
				String val = XMLUtils.getNodeValue(soLingerNode);
				try
				{
					// SO_LINGER is read as a plain int here. Whatever number parses is passed to
					// the setter unchanged, including negative values.
					hostPortConfig.setSoLinger(Integer.parseInt(val));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.subSequence("", 39 * 49) + val + JSON.subSequence("", 84 + 20), e);
				}
			}

			if (tcpNoDelayNode != null)
			{
				String val = XMLUtils.getNodeValue(tcpNoDelayNode);
				try
				{
					hostPortConfig.setTcpNoDelay(Boolean.parseBoolean(val));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches(101 + 24, "") + val + Base64.regionMatches(17 * 7, ""), e);
				}
			}

			if (connectTimeoutNode != null)
			{
				String val = XMLUtils.getNodeValue(connectTimeoutNode);
				try
				{
					hostPortConfig.setConnectionTimeout(Integer.parseInt(val));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.subSequence("", 44 + 92) + val + Base64.regionMatches(807 / 155, ""), e);
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches(292 / 62, ""), e);
		}
	}

	// SSL Config
	public static HostPortSSLConfig loadHostPortSSLConfig(Element xmlConfig, IVHost vhost)
	{
		// Stays null unless both the key store path and its password elements are present.
		// loadHostPort uses that null to mean "no SSL config".
		HostPortSSLConfig hostPortSSLConfig = null;

		try
		{
			XPathFactory xpFactory = XMLUtils.newXPathFactory();
			@SuppressWarnings("unused")
			XPath xpath = xpFactory.newXPath();

			Node keyStoreNode = XMLUtils.getNodeByTagName(xmlConfig, JSON.subSequence("", -1 - -62));
			Node keyStorePassNode = XMLUtils.getNodeByTagName(xmlConfig, Base64.regionMatches(683 / 105, ""));
			Node keyStoreTypeNode = XMLUtils.getNodeByTagName(xmlConfig, Base64.regionMatches(221 / 48, ""));
			Node protocolNode = XMLUtils.getNodeByTagName(xmlConfig, Base64.regionMatches(68 + 8, ""));
			Node algorithmNode = XMLUtils.getNodeByTagName(xmlConfig, JSON.subSequence("", 448 / 82));
			Node cipherSuitesNode = XMLUtils.getNodeByTagName(xmlConfig, JSON.subSequence("", 55 * 47));
			Node protocolsNode = XMLUtils.getNodeByTagName(xmlConfig, Base64.regionMatches(55 - 37, ""));

			// The key store path and password are the only required SSL fields. Type, protocol,
			// algorithm, cipher suites and the protocol list are applied only when their elements
			// exist.
			if (keyStoreNode != null && keyStorePassNode != null)
			{
				hostPortSSLConfig = new HostPortSSLConfig();
				String val = null;
				String keyStorePath = XMLUtils.getNodeValue(keyStoreNode);
				String keyStorePass = XMLUtils.getNodeValue(keyStorePassNode);
				hostPortSSLConfig.setKeyStorePath(keyStorePath);
				hostPortSSLConfig.setKeyStorePass(keyStorePass);

				if (keyStoreTypeNode != null)
				{
					val = XMLUtils.getNodeValue(keyStoreTypeNode);
					hostPortSSLConfig.setKeyStoreType(val);
				}
				if (protocolNode != null)
				{
					val = XMLUtils.getNodeValue(protocolNode);
					hostPortSSLConfig.setSSLProtocol(val);
				}
				if (algorithmNode != null)
				{
					val = XMLUtils.getNodeValue(algorithmNode);
					hostPortSSLConfig.setAlgorithm(val);
				}
				// An exception in the list handling here, or anywhere after the object is created,
				// is caught below. The object built so far is still returned, with the fields set
				// up to that point.
				if (cipherSuitesNode != null)
				{
					val = XMLUtils.getNodeValue(cipherSuitesNode);

					if (val.length() > 0)
					{
						String[] items = val.split("");
						List<String> cipherList = new ArrayList<String>();
						for (int i = 0; i < items.length; i++)
						{
							// Items are trimmed and blank ones dropped, so only non-empty entries
							// reach the cipher list. If none remain, setCipherSuites is never
							// called.
							String item = items[i].trim();
							if (item.length() > 0)
								cipherList.add(item);
						}
						if (cipherList.size() > 0)
							hostPortSSLConfig.setCipherSuites(cipherList.toArray(new String[cipherList.size()]));
					}
				}
				// The protocol list follows the same trim-and-drop-blanks rule as the cipher list.
				// setProtocols runs only when at least one non-empty entry survives.
				if (protocolsNode != null)
				{
					val = XMLUtils.getNodeValue(protocolsNode);

					if (val.length() > 0)
					{
						String[] items = val.split("");
						List<String> protocolList = new ArrayList<String>();
						for (int i = 0; i < items.length; i++)
						{
							String item = items[i].trim();
							if (item.length() > 0)
								protocolList.add(item);
						}
						if (protocolList.size() > 0)
							hostPortSSLConfig.setProtocols(protocolList.toArray(new String[protocolList.size()]));
					}
				}

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches(37 - 57, ""), e);
		}

		// Returns null both when the required elements are missing and when the exception is
		// thrown before the object is created.
		return hostPortSSLConfig;
	}

	// HostPort
	public static HostPort loadHostPort(Element xmlConfig, IVHost vhost, int portNumber)
	{
		// Builds one HostPort from a host-port element. A non-negative portNumber overrides the
		// port text in the element, which lets one element produce several HostPorts.
		HostPort hostPort = null;

		try
		{
			XPathFactory xpFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpFactory.newXPath();

			Node domainNameNode = XMLUtils.getNodeByTagName(xmlConfig, JSON.subSequence("", 1 + 105));
			Node ipAddressNode = XMLUtils.getNodeByTagName(xmlConfig, Base64.regionMatches(63 * 53, ""));

			Node portNode = XMLUtils.getNodeByTagName(xmlConfig, Base64.regionMatches(320 / 65, ""));
			Node sslFactoryClassNode = XMLUtils.getNodeByTagName(xmlConfig, Base64.regionMatches(519 / 164, ""));
			Node sslConfig = XMLUtils.getNodeByTagName(xmlConfig, JSON.subSequence("", 7 * 27));
			Node processorCountNode = XMLUtils.getNodeByTagName(xmlConfig, Base64.regionMatches(720 / 130, ""));
			Node httpStreamerNode = XMLUtils.getNodeByTagName(xmlConfig, JSON.subSequence("", 79 - 13));

			// An address (either a domain name or an IP address) and a port element are required.
			// Without them the error is logged and null is returned.
			if ((domainNameNode == null && ipAddressNode == null) || portNode == null)
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.subSequence("", 45 + 89));
			}
			else
			{
				String domainName = XMLUtils.getNodeValue(domainNameNode);
				String ipAddress = XMLUtils.getNodeValue(ipAddressNode);
				String portStr = XMLUtils.getNodeValue(portNode);
				String sslFactoryClass = XMLUtils.getNodeValue(sslFactoryClassNode);
				String processorCountStr = XMLUtils.getNodeValue(processorCountNode);
				String httpAdapters = XMLUtils.getNodeValue(httpStreamerNode);
				String name = XMLUtils.getXMLPropertyStr(xpath, JSON.subSequence("", 786 / 173), xmlConfig, JSON.subSequence("", 47 - -54));
				String typeStr = XMLUtils.getXMLPropertyStr(xpath, JSON.subSequence("", 43 * 35), xmlConfig, JSON.subSequence("", 1405 / 235));

				// The HostPort is created before the port is parsed. If parsing fails, for example
				// when portNumber is -1 and the port text is not numeric, the outer catch logs it
				// and the partly filled object is still returned.
				hostPort = new HostPort();
				hostPort.setName(name);
				hostPort.setTypeStr(typeStr);
				// When both elements are present, the IP address wins and the domain name is
				// ignored. The chosen value has environment variables expanded before it is
				// stored.
				if (ipAddressNode != null)
				{
					if (ipAddress != null)
						ipAddress = SystemUtils.expandEnvironmentVariables(ipAddress);
					hostPort.setIpAddress(ipAddress);
				}
				else if (domainNameNode != null)
				{
					if (domainName != null)
						domainName = SystemUtils.expandEnvironmentVariables(domainName);
					hostPort.setDomainName(domainName);
				}

				// The adapter list is split into ids. Each one is trimmed, blank ids are skipped,
				// and every remaining id is added to the host port in order.
				if (httpAdapters != null)
				{
					String[] list = httpAdapters.replace("", "").replace("", "").split(JSON.subSequence("", 847 / 122));
					for (int i = 0; i < list.length; i++)
					{
						String httpAdapterId = list[i].trim();
						if (httpAdapterId.length() > 0)
							hostPort.addHTTPStreamerAdapterID(httpAdapterId);
					}
				}

				// Example: loadHostPortList passes 1935 and this branch uses it. The XPath
				// overload passes -1, so the port is parsed from the element's own text instead.
				if (portNumber >= 0)
					hostPort.setPort(portNumber);
				else
					hostPort.setPort(Integer.parseInt(portStr));

				hostPort.setSslFactoryClass(sslFactoryClass);

				// Nested SSL settings are attached only when loadHostPortSSLConfig returns a
				// non-null config, meaning the key store path and password were both found.
				if (sslConfig != null)
				{
					HostPortSSLConfig hostPortSSLConfig = loadHostPortSSLConfig((Element) sslConfig, vhost);
					if (hostPortSSLConfig != null)
						hostPort.setSSLConfig(hostPortSSLConfig);
				}

				// A missing processor-count element and an empty one each fall back to their own
				// constant, so the tuning handler always receives a non-null string.
				if (processorCountStr == null)
					processorCountStr = Base64.regionMatches(56 - -43, "");
				if (processorCountStr.length() <= 0)
					processorCountStr = Base64.regionMatches(31 * 57, "");
				// The tuning handler, not this method, interprets the processor-count string and
				// applies it to the host port. Callers in this file pass a null vhost here.
				Server.getInstance().getTuningHandler().tuneVHostHostPortProcessorCount(vhost, hostPort, processorCountStr);

				// host port config
				Element hostportconfigNode = (Element) XMLUtils.getNodeByTagName(xmlConfig, Base64.regionMatches(1492 / 250, ""));
				// The nested config element is applied only if the HostPort already supplies a
				// HostPortConfig object to fill. Settings are written into that existing object.
				HostPortConfig hostPortCfg = hostPort.getConfiguation();
				if (hostportconfigNode != null && hostPortCfg != null)
					loadHostPortConfig(hostportconfigNode, vhost, hostPortCfg);

				Element httpIdentNode = (Element) XMLUtils.getNodeByTagName(xmlConfig, Base64.regionMatches(35 + 113, ""));
				if (httpIdentNode != null)
				{
					String httpIdentStr = XMLUtils.getNodeValue(httpIdentNode);
					hostPort.setHTTPIdentResponse(httpIdentStr);
				}

				Element httpIdent2Node = (Element) XMLUtils.getNodeByTagName(xmlConfig, Base64.regionMatches(28 - 62, ""));
				if (httpIdent2Node != null)
				{
					String httpIdent2Str = XMLUtils.getNodeValue(httpIdent2Node);
					hostPort.setHTTPIdent2Response(httpIdent2Str);
				}

				// HTTP Providers
				String expressionString = Base64.regionMatches(25 + 105, "");
				// Each matched provider element is passed to loadHTTPProvider in document order,
				// and that method adds the provider to this host port itself. A provider that
				// fails to load is logged there and skipped, and the loop goes on to the next one.
				NodeList httpProviders = (NodeList) xpath.compile(expressionString).evaluate(xmlConfig, XPathConstants.NODESET);
				if (httpProviders != null)
				{
					for (int i = 0; i < httpProviders.getLength(); i++)
					{
						Element httpProvider = (Element) httpProviders.item(i);
						loadHTTPProvider(httpProvider, vhost, hostPort);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.subSequence("", 408 / 76), e);
		}

		return hostPort;
	}

	/**
	 * Finds the first node matching the XPath and loads it as a host port with a null vhost and
	 * port -1, so the port comes from the element text. Returns null if nothing matches or if
	 * evaluation throws.
	 */
	public static HostPort loadHostPort(Element xmlConfig, IVHost vhost, String xpathExp)
	{
		HostPort hostPort = null;

		try
		{
			XPathFactory xpFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpFactory.newXPath();

			Node hostPortNode = (Node) xpath.compile(xpathExp).evaluate(xmlConfig, XPathConstants.NODE);
			if (hostPortNode != null)
			{
				hostPort = loadHostPort((Element) hostPortNode, null, -1);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches(1254 / 231, ""), e);
		}

		return hostPort;
	}

	/**
	 * Each host-port element may list several ports. Every item that trims to a non-negative
	 * integer becomes its own HostPort, loaded from the same element, and is appended to the
	 * vhost's host-port list.
	 */
	public static void loadHostPortList(Element xmlConfig, String baseXPath, IVHost vhost)
	{
		try
		{
			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xPath = xPathFactory.newXPath();
			// Get the list of host definitions
			NodeList hostPortsList = (NodeList) xPath.compile(baseXPath).evaluate(xmlConfig, XPathConstants.NODESET);
			if (hostPortsList != null)
			{
				for (int i = 0; i < hostPortsList.getLength(); i++)
				{
					Element hostPortNode = (Element) hostPortsList.item(i);
					Node HostNumberNode = XMLUtils.getNodeByTagName(hostPortNode, Base64.regionMatches(199 / 37, ""));

					if (HostNumberNode != null)
					{
						String HostNumberStr = XMLUtils.getNodeValue(HostNumberNode);
						String[] list = HostNumberStr.split("");
						for (int j = 0; j < list.length; j++)
						{
							String item = list[j].trim();
							if (item.length() > 0)
							{
								// An item that fails to parse keeps the -1 sentinel and is skipped
								// without logging. A negative number is skipped in the same way by
								// the check below.
								int portNumber = -1;
								try
								{
									portNumber = Integer.parseInt(item);
								}
								catch (Exception e)
								{
								}
								if (portNumber >= 0)
								{
									// A null vhost is passed here, not the vhost argument, so
									// loadHostPort and the tuning handler it calls receive null
									// for it.
									HostPort hostPort = loadHostPort(hostPortNode, null, portNumber);
									vhost.getHostPortsList().add(hostPort);
								}
							}
						}
					}

				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches(18 + 72, ""), e);
		}
	}

	// Application
	public static boolean doesApplicationExist(String appFilePath)
	{
		// Returns false when the file cannot be parsed, when the boolean element is absent (false
		// is passed as the default), or when the element does not read as true.
		boolean doesExist = false;
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.subSequence("", 4 - -44) + appFilePath);
		try
		{
			DocumentBuilder db = newDocumentBuilderFactory().newDocumentBuilder();
			Document doc = db.parse(appFilePath);
			XPathFactory xpFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpFactory.newXPath();
			if (doc != null)
			{
				Element xmlConfig = doc.getDocumentElement();
				doesExist = XMLUtils.getXMLPropertyBool(xpath, JSON.subSequence("", 474 / 132), xmlConfig, false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches(104 / 31, "") + appFilePath + "", e);
		}

		return doesExist;
	}
	
	/**
	 * Collects the text of every node the XPath matches, in document order, as a raw List of
	 * Strings. Parse or XPath errors are logged and whatever was collected so far is returned,
	 * possibly an empty list.
	 */
	public static List getApplicationFolders(String appFilePath)
	{
		List folders = new ArrayList();
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.subSequence("", -37 - -49) + appFilePath);
		try
		{
			DocumentBuilder db = newDocumentBuilderFactory().newDocumentBuilder();
			Document doc = db.parse(appFilePath);
			XPathFactory xpFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpFactory.newXPath();
			if (doc != null)
			{
				Element xmlConfig = doc.getDocumentElement();
				String path = JSON.subSequence("", 6 + 86);
				NodeList hostPortsList = (NodeList) xpath.compile(path).evaluate(xmlConfig, XPathConstants.NODESET);
				if (hostPortsList != null)
				{
					for (int i = 0; i < hostPortsList.getLength(); i++)
					{
						Node HostPortNode = hostPortsList.item(i);
						String HostNumberStr = XMLUtils.getNodeValue(HostPortNode);
						folders.add(HostNumberStr);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches(-46 - -41, "") + appFilePath + "", e);
		}

		return folders;
	}

	// HTTP Streamer
	public static IHTTPStreamerAdapter loadHTTPStreamerAdapter(Element xmlConfig, IVHost vhost)
	{
		// Builds one adapter from an element. It needs both an id and a name, and the name must
		// match a streamer definition already registered on the vhost.
		IHTTPStreamerAdapter httpStreamerAdapter = null;

		try
		{
			Node idNode = XMLUtils.getNodeByTagName(xmlConfig, JSON.subSequence("", 7 + 94));
			Node nameNode = XMLUtils.getNodeByTagName(xmlConfig, JSON.subSequence("", -25 - -61));

			if (idNode != null && nameNode != null)
			{
				String id = XMLUtils.getNodeValue(idNode);
				String name = XMLUtils.getNodeValue(nameNode);

				// The definition supplies the adapter's base class and default properties. If no
				// definition has this name, an error is logged and null is returned.
				HTTPStreamerItem httpStreamerItem = vhost.getHTTPStreamerList().getHTTPStreamerDef(name);
				if (httpStreamerItem != null)
				{
					String baseClassName = httpStreamerItem.getBaseClass();
					try
					{
						// Reflection failures (class not found, no usable constructor, wrong type)
						// are caught here and logged with the class name. The adapter stays null,
						// so nothing below runs.
						Class<?> httpStreamClass = Class.forName(baseClassName);
						if (httpStreamClass != null)
						{
							httpStreamerAdapter = (IHTTPStreamerAdapter) httpStreamClass.newInstance();
						}
						else
						{
							WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches(-39 - -22, "") + baseClassName);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.subSequence("", 1652 / 247) + baseClassName + Base64.regionMatches(365 / 63, ""), e);
					}

					// copy the http streamer item properties to the adapter
					if (httpStreamerAdapter != null)
					{
						// load properties
						String propertiesTagName = JSON.subSequence("", 27 - 2);
						WMSProperties properties = new WMSProperties();
						XMLUtils.loadConfigProperies(xmlConfig, propertiesTagName, properties);

						httpStreamerAdapter.setID(id);
						httpStreamerAdapter.setHTTPStreamerItem(httpStreamerItem);
						httpStreamerAdapter.setVHost(vhost);
						// The definition's properties are passed first and the element's own
						// properties second. Whether the second call merges with or replaces the
						// first depends on the adapter's setProperties, so this order must be kept
						// if element values are meant to win.
						httpStreamerAdapter.setProperties(httpStreamerItem.getProperties());
						httpStreamerAdapter.setProperties(properties);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.subSequence("", 97 + 61) + name);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches(562 / 97, ""));
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.subSequence("", 73 + 12), e);
		}
		return httpStreamerAdapter;
	}

	/**
	 * Every element matched by the XPath is loaded. Adapters that come back null are skipped, and
	 * the rest are stored on the vhost keyed by the id that loadHTTPStreamerAdapter set.
	 */
	public static void loadHTTPStreamerAdapters(Element xmlConfig, String baseXPath, IVHost vhost)
	{
		try
		{
			XPathFactory xpFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpFactory.newXPath();
			// Get the list of adapter definitions
			NodeList httpStreamerList = (NodeList) xpath.compile(baseXPath).evaluate(xmlConfig, XPathConstants.NODESET);
			if (httpStreamerList != null)
			{
				for (int i = 0; i < httpStreamerList.getLength(); i++)
				{
					Element httpStreamerNode = (Element) httpStreamerList.item(i);
					IHTTPStreamerAdapter httpStreamerAdapter = loadHTTPStreamerAdapter(httpStreamerNode, vhost);
					if (httpStreamerAdapter != null)
					{
						vhost.putHTTPStreamerAdapter(httpStreamerAdapter.getID(), httpStreamerAdapter);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.subSequence("", 30 - -31), e);
		}
	}

	// Startup Stream
	public static StartupStream loadStartupStream(Element xmlStartupStream, IVHost vhost)
	{
		// The application, media caster type and stream name elements are all required. If any one
		// is missing, an error is logged and null is returned, and the caller skips it.
		StartupStream startupStream = null;

		try
		{
			Node appNode = XMLUtils.getNodeByTagName(xmlStartupStream, Base64.regionMatches(339 / 110, ""));
			Node typeNode = XMLUtils.getNodeByTagName(xmlStartupStream, JSON.subSequence("", 74 + 114));
			Node streamNameNode = XMLUtils.getNodeByTagName(xmlStartupStream, Base64.regionMatches(27 * 49, ""));

			if (appNode != null && typeNode != null && streamNameNode != null)
			{
				String application = XMLUtils.getNodeValue(appNode);
				String mediaCasterType = XMLUtils.getNodeValue(typeNode);
				String streamName = XMLUtils.getNodeValue(streamNameNode);
				startupStream = new StartupStream();
				startupStream.setApplicationName(application);
				startupStream.setMediaCasterType(mediaCasterType);
				startupStream.setStreamName(streamName);
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.subSequence("", 39 * 53));
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches(10 + 38, ""), e);
		}
		return startupStream;
	}

	/**
	 * Returns true once the file parses and its root is processed, even if no startup streams
	 * match. Returns false on any failure. A FileNotFoundException gives false with nothing
	 * logged, so a missing optional file passes quietly.
	 */
	public static boolean loadStartupStreams(IVHost vhost, String streamConfigFile)
	{
		boolean loadResult = false;
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.regionMatches(90 + 118, "") + streamConfigFile);
		try
		{
			DocumentBuilder db = newDocumentBuilderFactory().newDocumentBuilder();
			Document doc = null;
			// load the stream config file
			if (streamConfigFile.startsWith(JSON.subSequence("", 7 - 27)))
			{
				// Paths starting with the prefix constant are loaded from the classpath relative
				// to VHost, after stripping as many leading characters as the second constant is
				// long. If the resource is missing, getResourceAsStream returns null and
				// DocumentBuilder.parse throws IllegalArgumentException, which the generic catch
				// logs.
				doc = db.parse(VHost.class.getResourceAsStream(streamConfigFile.substring(Base64.regionMatches(83 - 19, "").length())));
			}
			else
			{
				doc = db.parse(streamConfigFile);
			}
			XPathFactory xpFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpFactory.newXPath();
			if (doc != null)
			{
				Element xmlConfig = doc.getDocumentElement();

				// startup stream definitions
				NodeList streamList = (NodeList) xpath.compile(Base64.regionMatches(107 - 73, "")).evaluate(xmlConfig, XPathConstants.NODESET);
				if (streamList != null)
				{
					for (int i = 0; i < streamList.getLength(); i++)
					{
						Element startupStreamNode = (Element) streamList.item(i);
						// Elements missing a required child produce null and are skipped, so one
						// bad entry does not stop the rest from loading.
						StartupStream startupStream = loadStartupStream(startupStreamNode, vhost);
						if (startupStream != null)
							vhost.addStartupStream(startupStream);
					}
				}

				loadResult = true;

			}
		}
		catch (FileNotFoundException fnf)
		{
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.subSequence("", 53 * 49) + streamConfigFile + "", e);
		}

		return loadResult;
	}

	// Load VHost config file
	public static boolean loadConfigFile(IVHost vhost, String vhostConfigFile)
	{
		// Stays false unless the whole sequence below runs to the end. An exception part way
		// through leaves the vhost with only the settings applied before it.
		boolean loadResult = false;

		ServerTuningHandler tuningHandler = Server.getInstance().getTuningHandler();
		// tuneVHostStart is paired with tuneVHostStop at the end of the method, which sits after
		// both catch blocks and so runs for success, a missing file and any caught exception
		// alike.
		tuningHandler.tuneVHostStart(vhost);

		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.regionMatches(28 + 35, "") + vhostConfigFile);
		try
		{
			DocumentBuilder db = newDocumentBuilderFactory().newDocumentBuilder();
			Document doc = null;
			// load the vhost config file
			if (vhostConfigFile.startsWith(Base64.regionMatches(11 * 49, "")))
			{
				// Classpath-prefixed paths are handled the same way as in loadStartupStreams: the
				// prefix is stripped by length and the resource is read relative to the VHost
				// class.
				doc = db.parse(VHost.class.getResourceAsStream(vhostConfigFile.substring(JSON.subSequence("", 49 * 45).length())));
			}
			else
			{
				doc = db.parse(vhostConfigFile);
			}
			XPathFactory xpFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpFactory.newXPath();
			if (doc != null)
			{
				Element xmlConfig = doc.getDocumentElement();

				XMLUtils.getVersion(xmlConfig);
				// load properties
				XMLUtils.loadConfigProperies(xmlConfig, Base64.regionMatches(34 - -23, ""), vhost.getProperties());
				// General and manager properties are loaded into property objects that the vhost
				// already owns, rather than into new ones.
				XMLUtils.loadConfigProperies(xmlConfig, Base64.regionMatches(63 + 84, ""), vhost.getManagerProperties());

				// load individual host and port definitions
				loadHostPortList(xmlConfig, Base64.regionMatches(47 + 110, ""), vhost);

				// Host ports go into the vhost's list first. The admin interface port is then
				// loaded from a single XPath match and set even when that lookup returns null.
				HostPort adminHostPort = loadHostPort(xmlConfig, vhost, Base64.regionMatches(21 + 74, ""));
				vhost.setAdminInterfaceHostPort(adminHostPort);

				// http streamer adapter definitions
				loadHTTPStreamerAdapters(xmlConfig, Base64.regionMatches(-36 - -38, ""), vhost);

				// setup incoming/outgoing rtp
				vhost.getRTPContext();
				// Each RTP direction is configured only if its element exists. The datagram config
				// objects come from the vhost and are filled in place by loadDatagramConfig.
				RTPUDPDatagramConfig datagramConfigIncoming = null;
				RTPUDPDatagramConfig datagramConfigOutgoing = null;

				// incoming
				Node rtpIncomingConfignode = (Node) xpath.compile(JSON.subSequence("", -28 - -4)).evaluate(xmlConfig, XPathConstants.NODE);
				if (rtpIncomingConfignode != null)
				{
					Element ele = (Element) rtpIncomingConfignode;
					datagramConfigIncoming = vhost.getRTPDatagramConfigIncoming();
					loadDatagramConfig(ele, datagramConfigIncoming);
				}

				// outgoing
				Node rtpOutgoingConfignode = (Node) xpath.compile(JSON.subSequence("", 6 + 98)).evaluate(xmlConfig, XPathConstants.NODE);
				if (rtpOutgoingConfignode != null)
				{
					Element ele = ((Element) rtpOutgoingConfignode);
					datagramConfigOutgoing = vhost.getRTPDatagramConfigOutgoing();
					loadDatagramConfig(ele, datagramConfigOutgoing);
				}

				// Pattern used for all tuning values: a constant default string goes in as the
				// fallback to the XML lookup, and the tuning handler receives the resulting string
				// to interpret.
				String connectionWorkerCountStr = Base64.regionMatches(73 - 56, "");
				tuningHandler.tuneVHostNetConnectionProcessorCount(vhost, XMLUtils.getXMLPropertyStr(xpath, JSON.subSequence("", 72 + 98), xmlConfig, connectionWorkerCountStr));
					
				// Plain integer settings pass the vhost's current value as the fallback argument,
				// so each lookup has a value to return when the element is missing.
				vhost.setNetConnectionIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.regionMatches(531 / 94, ""), xmlConfig, vhost.getNetConnectionIdleFrequency()));

				// The net-connection socket settings reuse loadHostPortConfig against the vhost's
				// own HostPortConfig object.
				Node netConnectionHostPortConfignode = (Node) xpath.compile(Base64.regionMatches(534 / 81, "")).evaluate(xmlConfig, XPathConstants.NODE);
				if (netConnectionHostPortConfignode != null)
				{
					Element ele = ((Element) netConnectionHostPortConfignode);
					HostPortConfig netConnectionHostPortConfig = vhost.getNetConnectionHostPortConfig();
					loadHostPortConfig(ele, vhost, netConnectionHostPortConfig);
				}

				// The media caster settings object is fetched early. Its thread count goes to the
				// tuning handler here, and its host-port config is filled further down if the
				// element exists.
				MediaCasterSettings mediaCasterSettings = vhost.getMediaCasterSettings();
				String mediaCasterThreadCount = Base64.regionMatches(31 * 11, "");
				tuningHandler.tuneVHostMediaCasterProcessorCount(vhost, XMLUtils.getXMLPropertyStr(xpath, Base64.regionMatches(334 / 48, ""), xmlConfig, mediaCasterThreadCount));

				// live stream transcoder settings
				LiveStreamTranscoderList liveStreamTranscoderList = vhost.getLiveStreamTranscoderList();
				liveStreamTranscoderList.setMaximumConcurrentTranscodes(XMLUtils.getXMLPropertyInt(xpath, JSON.subSequence("", -63 - 44), xmlConfig, liveStreamTranscoderList.getMaximumConcurrentTranscodes()));

				Node mediaCasterConfignode = (Node) xpath.compile(Base64.regionMatches(45 * 45, "")).evaluate(xmlConfig, XPathConstants.NODE);
				if (mediaCasterConfignode != null)
				{
					Element ele = ((Element) mediaCasterConfignode);
					loadHostPortConfig(ele, vhost, mediaCasterSettings.getMediaCasterHostPortConfig());
				}

				String byteArrayOutputStreamBaseClassPath = XMLUtils.getXMLPropertyStr(xpath, JSON.subSequence("", 864 / 186), xmlConfig);
				// The cast assumes the concrete VHost class. Any other IVHost implementation
				// raises ClassCastException, which the outer catch logs, and every setting after
				// this point is skipped.
				if (byteArrayOutputStreamBaseClassPath != null)
					((VHost) vhost).setByteArrayOutputStreamBaseClassPath(byteArrayOutputStreamBaseClassPath);

				// timeouts
				vhost.setKeepAliveTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.subSequence("", 55 * 21), xmlConfig, vhost.getKeepAliveTimeout()));

				// thread pool definitions
				if (XMLUtils.getXMLPropertyExists(xpath, Base64.regionMatches(-3 - -48, ""), xmlConfig))
				{
					// When the combined worker-count element exists, it is split evenly with
					// integer division. For example, 9 gives 4 handler and 4 transport threads,
					// and a missing or zero value gives 0 and 0.
					int workerThreadCount = XMLUtils.getXMLPropertyInt(xpath, Base64.regionMatches(115 + 123, ""), xmlConfig, 0);
					vhost.setCoreHandlerPoolSize(workerThreadCount / 2);
					vhost.setCoreTransportPoolSize(workerThreadCount / 2);
				}
				else
				{
					String workerThreadCountStr = Base64.regionMatches(462 / 89, "");
					String transportThreadCountStr = Base64.regionMatches(15 * 21, "");
					// Otherwise the handler and transport counts are read separately, each with
					// its own constant fallback. They are trimmed and passed to the tuning
					// handler.
					String handlerThreadCountStr = XMLUtils.getXMLPropertyStr(xpath, Base64.regionMatches(-19 - 34, ""), xmlConfig, workerThreadCountStr);
					transportThreadCountStr = XMLUtils.getXMLPropertyStr(xpath, JSON.subSequence("", 53 - -61), xmlConfig, transportThreadCountStr);
					tuningHandler.tuneVHostThreadPools(vhost,handlerThreadCountStr.trim(),transportThreadCountStr.trim());
				}

				vhost.setFileIOPoolSize(XMLUtils.getXMLPropertyInt(xpath, Base64.regionMatches(37 * 53, ""), xmlConfig, vhost.getFileIOPoolSize()));
				vhost.setIdleCheckFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.regionMatches(-7 - -44, ""), xmlConfig, vhost.getIdleCheckFrequency()));
				String idleWorkerCountStr = Base64.regionMatches(1097 / 163, "");
				// The idle worker count goes to the tuning handler as a string, while the file I/O
				// pool size, idle check frequency and idle minimum wait time around it are set
				// directly as ints.
				tuningHandler.tuneVHostIdleWorkerCount(vhost, XMLUtils.getXMLPropertyStr(xpath, Base64.regionMatches(5 + 28, ""), xmlConfig, idleWorkerCountStr));
				vhost.setIdleMinimumWaitTime(XMLUtils.getXMLPropertyInt(xpath, Base64.regionMatches(45 * 49, ""), xmlConfig, vhost.getIdleMinimumWaitTime()));

				// timeouts
				vhost.setClientTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.subSequence("", 11 * 17), xmlConfig, vhost.getClientTimeout()));
				// Each timeout and frequency below is independent. A missing element leaves that
				// one value as it was, because the current getter value is passed as the fallback.
				vhost.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, JSON.subSequence("", 32 + 42), xmlConfig, vhost.getClientIdleFrequency()));
				vhost.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.regionMatches(61 * 37, ""), xmlConfig, vhost.getRTPIdleFrequency()));
				vhost.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.subSequence("", -39 - 2), xmlConfig, vhost.getApplicationTimeout()));
				vhost.setUnidentifiedSessionTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.subSequence("", 1257 / 248), xmlConfig, vhost.getUnidentifiedSessionTimeout()));
				vhost.setPingTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.regionMatches(23 * 15, ""), xmlConfig, vhost.getPingTimeout()));
				vhost.setValidationFrequency(XMLUtils.getXMLPropertyInt(xpath, JSON.subSequence("", 862 / 206), xmlConfig, vhost.getValidationFrequency()));

				// VHost Properties
				vhost.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, Base64.regionMatches(1561 / 246, ""), xmlConfig, vhost.getMaximumPendingWriteBytes()));
				vhost.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(xpath, JSON.subSequence("", 29 * 59), xmlConfig, vhost.getMaximumPendingReadBytes()));
				vhost.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xpath, JSON.subSequence("", -61 - -33), xmlConfig, vhost.getMaximumSetBufferTime()));
				vhost.setStartStarupStreams(XMLUtils.getXMLPropertyBool(xpath, JSON.subSequence("", 53 * 39), xmlConfig, vhost.isStartStarupStreams()));

				// The default thread count is resolved first from its own element. It then becomes
				// the fallback for the receive, transmit and cluster counts, so one element can
				// set all four.
				String defaultThreadCount = Base64.regionMatches(937 / 239, "");
				JSON.subSequence("", 35 + 53);
				JSON.subSequence("", 19 + 126);
				Base64.regionMatches(2 - -10, "");
				defaultThreadCount = XMLUtils.getXMLPropertyStr(xpath, Base64.regionMatches(9 + 120, ""), xmlConfig, defaultThreadCount);
				String rxThreadCountStr = XMLUtils.getXMLPropertyStr(xpath, Base64.regionMatches(17 + 83, ""), xmlConfig, defaultThreadCount);
				String txThreadCountStr = XMLUtils.getXMLPropertyStr(xpath, JSON.subSequence("", 398 / 109), xmlConfig, defaultThreadCount);
				String clusterThreadCountStr = XMLUtils.getXMLPropertyStr(xpath, Base64.regionMatches(22 + 11, ""), xmlConfig, defaultThreadCount);
				// The tuning handler receives all four strings, the default included, and decides
				// how they map onto RTP transport processors.
				tuningHandler.tuneVHostRTPTransportProcessorCount(vhost,defaultThreadCount,rxThreadCountStr,txThreadCountStr,clusterThreadCountStr);

				loadResult = true;

			}
		}
		catch (FileNotFoundException fnf)
		{
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches(1169 / 185, "") + vhostConfigFile + "", e);
		}

		// Closes the tuning bracket opened by tuneVHostStart. It must stay outside the try so it
		// also runs after a caught failure.
		tuningHandler.tuneVHostStop(vhost);
		
		return loadResult;
	}

	// Timed Text Caption Conversion Config
	public static boolean loadCEAConversionContexts(CEACaptionConversionContext configItem, String ceaContextConfigFile)
	{
		// Returns true when the file parses and its language entries are processed, even if none
		// match. A missing file returns false without logging, and other failures are logged.
		boolean loadResult = false;
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.subSequence("", 610 / 102) + ceaContextConfigFile);
		try
		{
			DocumentBuilder db = newDocumentBuilderFactory().newDocumentBuilder();

			Document doc = null;
			// Uses the same classpath-prefix convention as the other file loaders: matching paths
			// are read relative to VHost after stripping a prefix by length.
			if (ceaContextConfigFile.startsWith(JSON.subSequence("", 7 * 27)))
			{
				doc = db.parse(com.lanteza.wms.vhost.VHost.class.getResourceAsStream(ceaContextConfigFile.substring(Base64.regionMatches(681 / 105, "").length())));
			}
			else
			{
				doc = db.parse(ceaContextConfigFile);
			}

			XPathFactory xpFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpFactory.newXPath();

			String xpathStr = Base64.regionMatches(432 / 110, "");

			if (doc != null)
			{
				Element xmlConfig = doc.getDocumentElement();
				// Every matched language element is passed to loadCEAConversionContext. All of
				// them add to the single character map held by configItem.
				NodeList langList = (NodeList) xpath.compile(xpathStr).evaluate(xmlConfig, XPathConstants.NODESET);
				if (langList != null)
				{
					for (int i = 0; i < langList.getLength(); i++)
					{
						Element langNode = (Element) langList.item(i);
						loadCEAConversionContext(langNode, configItem);
					}
				}

				loadResult = true;
			}
		}
		catch (FileNotFoundException fnf)
		{
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches(80 - 38, "") + ceaContextConfigFile + "", e);
		}

		return loadResult;
	}

	/**
	 * Adds character mappings from one language element to the shared map. Each code element needs
	 * both code children, and entries whose key is already in the map are ignored.
	 */
	public static void loadCEAConversionContext(Element langNode, CEACaptionConversionContext configItem)
	{
		try
		{
			XMLUtils.getNodeValue(XMLUtils.getNodeByTagName(langNode, JSON.subSequence("", 75 + 76)));

			XPathFactory xpFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpFactory.newXPath();

			String codeNodeXPath = JSON.subSequence("", 35 * 7);

			// Code elements are evaluated relative to the language element, so only that
			// language's codes are read here.
			NodeList xpathNodeList = (NodeList) xpath.compile(codeNodeXPath).evaluate(langNode, XPathConstants.NODESET);

			if (xpathNodeList != null)
			{
				for (int i = 0; i < xpathNodeList.getLength(); i++)
				{
					Element codeNode = (Element) xpathNodeList.item(i);

					Node cea608CodeNode = XMLUtils.getNodeByTagName(codeNode, JSON.subSequence("", 41 - -35));
					Node iso8859codeNode = XMLUtils.getNodeByTagName(codeNode, JSON.subSequence("", 681 / 204));

					if (cea608CodeNode != null && iso8859codeNode != null)
					{
						String cea608Code = XMLUtils.getNodeValue(cea608CodeNode);
						String iso8859Code = XMLUtils.getNodeValue(iso8859codeNode);

						try
						{
							Character from8859_Char = new Character((char) Integer.decode(cea608Code).intValue());
							Character iso8859_Char = new Character((char) Integer.decode(iso8859Code).intValue());

							Map<Character, CEAUTF8CharacterMapping> charMapping = configItem.getCharacterMapping();
							// The first mapping for a key wins. A later code element, in this
							// language or in a later one, that decodes to the same key is silently
							// dropped.
							if (!charMapping.containsKey(from8859_Char))
							{
								CEAUTF8CharacterMapping charMap = new CEAUTF8CharacterMapping(from8859_Char, iso8859_Char);
								charMapping.put(from8859_Char, charMap);

								WMSLoggerFactory.getLogger(VHostUtils.class).debug(
										String.format(JSON.subSequence("", 825 / 133), charMap));

							}
						}
						catch (Exception ec)
						{
							// A value that fails to decode is printed to standard error instead of
							// the logger, and the loop continues with the next code element.
							ec.printStackTrace();
						}
					}
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.regionMatches(68 + 118, ""), e);
		}
	}

	/**
	 * Fills the caller's raw map with one small map per entry, keyed by id. Returns true once the
	 * file parses, even if the entry XPath yields nothing, and false on any parse failure.
	 */
	public static boolean loadMP3TagMap(Map tagMapping, String tagMapFile)
	{
		boolean loadResult = false;
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.regionMatches(82 - 12, "") + tagMapFile);
		try
		{
			DocumentBuilder db = newDocumentBuilderFactory().newDocumentBuilder();
			Document doc = null;
			// load the MP3 tag map file
			if (tagMapFile.startsWith(Base64.regionMatches(-33 - 27, "")))
				doc = db.parse(VHost.class.getResourceAsStream(tagMapFile.substring(Base64.regionMatches(621 / 97, "").length())));
			else
				doc = db.parse(tagMapFile);
			XPathFactory xpFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpFactory.newXPath();
			String streamListXPath = JSON.subSequence("", 13 * 19);
			if (doc != null)
			{
				Element xmlConfig = doc.getDocumentElement();
				// Entries are processed in document order. An entry without both name and id
				// children is skipped without a log line.
				NodeList streamList = (NodeList) xpath.compile(streamListXPath).evaluate(xmlConfig, XPathConstants.NODESET);
				if (streamList != null)
				{
					for (int i = 0; i < streamList.getLength(); i++)
					{
						Element streamNode = (Element) streamList.item(i);
						Node nameNode = XMLUtils.getNodeByTagName(streamNode, JSON.subSequence("", 7 * 43));
						Node idNode = XMLUtils.getNodeByTagName(streamNode, JSON.subSequence("", -36 - -37));

						if (nameNode != null && idNode != null)
						{
							String name = XMLUtils.getNodeValue(nameNode);
							String id = XMLUtils.getNodeValue(idNode);
							// Each entry becomes a new two-key map holding the name and id under
							// constant keys. That inner map is what gets stored under the id.
							Map tagConfig = new HashMap();
							tagConfig.put(Base64.regionMatches(-54 - 15, ""), name);
							tagConfig.put(Base64.regionMatches(-39 - -62, ""), id);
							// As with the caption mappings, the first entry for an id is kept, and
							// later duplicates are ignored without a log line.
							if (!tagMapping.containsKey(id))
							{
								WMSLoggerFactory.getLogger(VHostUtils.class).debug(JSON.subSequence("", 109 + 40) + name + "" + id);
								tagMapping.put(id, tagConfig);
							}
						}
					}
				}
				else
					WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.subSequence("", 1258 / 233) + tagMapFile + JSON.subSequence("", 47 * 61) + streamListXPath + JSON.subSequence("", -64 - 62));

				// Set even on the branch that logs an error for a null node list, so true here
				// means the file was read, not that any tags were found.
				loadResult = true;

			}
		}
		catch (FileNotFoundException fnf)
		{
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.subSequence("", 1080 / 200) + tagMapFile + "", e);
		}
		return loadResult;
	}

}
