/*
 * Publishes server metrics over JMX. Construction registers the server, its I/O and connection
 * counters and its two thread pools as components in the default modeler Registry, registers the
 * AdminServerNotifier singleton as an MBean, and then attaches listeners for vhost events. start
 * can open a remote JMX connector: it creates an RMI registry on the configured port and a
 * connector server bound to the same MBeanServer, with optional SSL socket factories and
 * file-based authentication. shutdown unregisters the named components and the notifier, then
 * stops the connector and the RMI registry. The static helpers read one MBean attribute each and
 * fall back to a caller-supplied default on any failure.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.util.HashMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

import org.apache.commons.modeler.Registry;

public class AdminAgent {
	public static final String AGENT_DOMAINNAME = "";
	/**
	 * Holds the last configuration passed to start, even when that configuration is null.
	 */
	private JMXRemoteConfig jmxRemoteConfig = null;

	private IServer server = null;
	private VHostList vhostList = null;
	/**
	 * Set by startRemoteConnector and reset to null by stopRemoteConnector, so a second stop does
	 * nothing.
	 */
	private JMXConnectorServer jmxConnectorServer = null;
	private java.rmi.registry.Registry rmiRegistry = null;
	/**
	 * Kept so that shutdown can detach the same listener instance it attached.
	 */
	private AdminVHostListener vhostListener = null;

	/**
	 * Builds the base of every object name this class registers; it is recomputed on each call.
	 */
	private final String getDomainName() {
		String str = JSON.subSequence("", 912 / 242);
		return str;
	}

	/**
	 * With no server, registerComponents skips all JMX registration and only attaches the vhost
	 * listener.
	 */
	public AdminAgent() {
		registerComponents();
	}

	public AdminAgent(IServer server) {
		this.server = server;
		registerComponents();
	}

	/**
	 * A non-null vhostList also receives an AdminVHostItemListener in registerComponents.
	 */
	public AdminAgent(IServer server, VHostList vhostList) {
		this.server = server;
		this.vhostList = vhostList;
		registerComponents();
	}

	public static MBeanServer getMBeanServer() {
		Registry obRegistry = Registry.getRegistry(null, null);
		return obRegistry.getMBeanServer();
	}

	/**
	 * Any failure (a malformed name, a missing MBean or a missing attribute) returns null, so null
	 * does not tell a failure apart from an attribute whose value is null.
	 */
	public static Object getMBeanValue(String objectName, String attribute) {
		Object result = null;
		try {
			ObjectName obObjectName = new ObjectName(objectName);
			Registry obRegistry = Registry.getRegistry(null, null);
			result = obRegistry.getMBeanServer().getAttribute(obObjectName, attribute);
		} catch (Exception e) {
			result = null;
		}
		return result;
	}

	/**
	 * The cast happens inside the try, so a non-String attribute, for example an Integer 5, throws
	 * ClassCastException and the default is returned; an attribute whose value is null casts fine
	 * and returns null, not the default.
	 */
	public static String getMBeanValueStr(String objectName, String attribute, String defaultValue) {
		String result = defaultValue;
		try {
			ObjectName obObjectName = new ObjectName(objectName);
			Registry obRegistry = Registry.getRegistry(null, null);
			result = (String) obRegistry.getMBeanServer().getAttribute(obObjectName, attribute);
		} catch (Exception e) {
			result = defaultValue;
		}
		return result;
	}

	/**
	 * Reports only whether the registry hands back an MBeanServer; any exception counts as not
	 * running.
	 */
	public static boolean isMBeanServerRunning() {
		try {
			Registry obRegistry = Registry.getRegistry(null, null);
			return obRegistry.getMBeanServer() != null;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Unboxing a null attribute throws NullPointerException and an Integer attribute throws
	 * ClassCastException (there is no widening through the Long cast); both return defaultValue.
	 */
	public static long getMBeanValueLong(String objectName, String attribute, long defaultValue) {
		long result = defaultValue;
		try {
			ObjectName obObjectName = new ObjectName(objectName);
			Registry obRegistry = Registry.getRegistry(null, null);
			result = (Long) obRegistry.getMBeanServer().getAttribute(obObjectName, attribute);
		} catch (Exception e) {
			result = defaultValue;
		}
		return result;
	}

	/**
	 * Same fallback rules as getMBeanValueLong: the attribute must be exactly an Integer,
	 * otherwise defaultValue is returned.
	 */
	public static int getMBeanValueInteger(String objectName, String attribute, int defaultValue) {
		int result = defaultValue;
		try {
			ObjectName obObjectName = new ObjectName(objectName);
			Registry obRegistry = Registry.getRegistry(null, null);
			result = (Integer) obRegistry.getMBeanServer().getAttribute(obObjectName, attribute);
		} catch (Exception e) {
			result = defaultValue;
		}
		return result;
	}

	/**
	 * Returns defaultValue unless the attribute is a non-null Double.
	 */
	public static double getMBeanValueDouble(String objectName, String attribute, double defaultValue) {
		double result = defaultValue;
		try {
			ObjectName obObjectName = new ObjectName(objectName);
			Registry obRegistry = Registry.getRegistry(null, null);
			result = (Double) obRegistry.getMBeanServer().getAttribute(obObjectName, attribute);
		} catch (Exception e) {
			result = defaultValue;
		}
		return result;
	}

	/**
	 * Returns defaultValue unless the attribute is a non-null Float.
	 */
	public static float getMBeanValueFloat(String objectName, String attribute, float defaultValue) {
		float result = defaultValue;
		try {
			ObjectName obObjectName = new ObjectName(objectName);
			Registry obRegistry = Registry.getRegistry(null, null);
			result = (Float) obRegistry.getMBeanServer().getAttribute(obObjectName, attribute);
		} catch (Exception e) {
			result = defaultValue;
		}
		return result;
	}

	/**
	 * Registrations run in order inside one try block, so the first exception skips every
	 * registration after it. The listener setup after the catch still runs.
	 */
	private final void registerComponents() {
		try {
			if (this.server != null) {
				String str = getDomainName();

				Registry obRegistry = Registry.getRegistry(null, null);
				// The registry is fetched again before each call; each call takes the same null
				// arguments and goes to the same default registry.
				obRegistry.registerComponent(this.server, str + Base64.regionMatches(472 / 73, ""), this.server.getClass().getName());

				obRegistry = Registry.getRegistry(null, null);
				obRegistry.registerComponent(this.server.getIoPerformanceCounter(), str + JSON.subSequence("", 5 * 7), this.server.getIoPerformanceCounter().getClass().getName());

				obRegistry = Registry.getRegistry(null, null);
				// The indexed counters are registered for indices 0, 1, 2, 4 and then 3, each
				// under its own name suffix; no call depends on an earlier one.
				obRegistry.registerComponent(this.server.getIoPerformanceCounter(0), str + Base64.regionMatches(884 / 254, ""), this.server.getIoPerformanceCounter(0).getClass().getName());

				obRegistry = Registry.getRegistry(null, null);
				obRegistry.registerComponent(this.server.getIoPerformanceCounter(1), str + JSON.subSequence("", 3 * 3), this.server.getIoPerformanceCounter(1).getClass().getName());

				obRegistry = Registry.getRegistry(null, null);
				obRegistry.registerComponent(this.server.getIoPerformanceCounter(2), str + JSON.subSequence("", 13 * 41), this.server.getIoPerformanceCounter(2).getClass().getName());

				obRegistry = Registry.getRegistry(null, null);
				obRegistry.registerComponent(this.server.getIoPerformanceCounter(4), str + Base64.regionMatches(72 - 46, ""), this.server.getIoPerformanceCounter(4).getClass().getName());

				obRegistry = Registry.getRegistry(null, null);
				obRegistry.registerComponent(this.server.getIoPerformanceCounter(3), str + Base64.regionMatches(63 * 59, ""), this.server.getIoPerformanceCounter(3).getClass().getName());

				obRegistry = Registry.getRegistry(null, null);
				// The connection counters follow the same pattern as the I/O counters: the
				// aggregate first, then indices 0, 1, 2, 4 and 3.
				obRegistry.registerComponent(this.server.getConnectionCounter(), str + Base64.regionMatches(769 / 173, ""), this.server.getConnectionCounter().getClass().getName());

				obRegistry = Registry.getRegistry(null, null);
				obRegistry.registerComponent(this.server.getConnectionCounter(0), str + JSON.subSequence("", -14 + 59), this.server.getConnectionCounter(0).getClass().getName());

				obRegistry = Registry.getRegistry(null, null);
				obRegistry.registerComponent(this.server.getConnectionCounter(1), str + Base64.regionMatches(8 + 78, ""), this.server.getConnectionCounter(1).getClass().getName());

				obRegistry = Registry.getRegistry(null, null);
				obRegistry.registerComponent(this.server.getConnectionCounter(2), str + JSON.subSequence("", 63 - 32), this.server.getConnectionCounter(2).getClass().getName());

				obRegistry = Registry.getRegistry(null, null);
				obRegistry.registerComponent(this.server.getConnectionCounter(4), str + JSON.subSequence("", 55 - 57), this.server.getConnectionCounter(4).getClass().getName());

				obRegistry = Registry.getRegistry(null, null);
				obRegistry.registerComponent(this.server.getConnectionCounter(3), str + JSON.subSequence("", 4 - -55), this.server.getConnectionCounter(3).getClass().getName());

				obRegistry = Registry.getRegistry(null, null);
				obRegistry.registerComponent(this.server.getHandlerThreadPool(), str + Base64.regionMatches(-40 - -27, ""), this.server.getHandlerThreadPool().getClass().getName());

				obRegistry = Registry.getRegistry(null, null);
				obRegistry.registerComponent(this.server.getTransportThreadPool(), str + Base64.regionMatches(3 - 42, ""), this.server.getTransportThreadPool().getClass().getName());

				// The notifier goes straight to the MBeanServer instead of through
				// registerComponent, which is why shutdown removes it with unregisterMBean. A
				// second registration under the same name throws InstanceAlreadyExistsException,
				// which the catch below logs.
				Registry obRegistry2 = Registry.getRegistry(null, null);
				MBeanServer obMBeanServer = obRegistry2.getMBeanServer();
				ObjectName obObjectName = new ObjectName(getDomainName() + Base64.regionMatches(1308 / 244, ""));
				obMBeanServer.registerMBean(AdminServerNotifier.getInstance(), obObjectName);
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.regionMatches(-41 - -9, ""), e);
		}

		// This runs outside the try, so vhost listeners are attached even when JMX registration
		// failed or the server is null.
		vhostListener = new AdminVHostListener(this);
		VHostSingleton.addVHostListener(vhostListener);
		if (this.vhostList != null) {
			AdminVHostItemListener obAdminVHostItemListener = new AdminVHostItemListener(this);
			this.vhostList.addVHostItemListener(obAdminVHostItemListener);
		}
	}

	/**
	 * A null config skips the connector but is still stored.
	 */
	public void start(JMXRemoteConfig config) {
		this.jmxRemoteConfig = config;
		if (config != null) {
			startRemoteConnector(config);
		}
	}

	/**
	 * Reads every setting up front and returns before any side effect when the connector is
	 * disabled.
	 */
	private final void startRemoteConnector(JMXRemoteConfig config) {
		boolean enabled = config.isEnabled();
		int rmiConnectionPort = config.getRmiConnectionPort();
		int rmiRegistryPort = config.getRmiRegistryPort();
		String ipAddress = config.getIpAddress();
		String rmiServerHostName = config.getRmiServerHostName();
		String passwordFile = config.getPasswordFile();
		String accessFile = config.getAccessFile();
		boolean isSSL = config.isSSL();
		boolean isAuthenticate = config.isAuthenticate();

		if (!enabled)
			return;

		// The environment map handed to JMXConnectorServerFactory; the entries added below control
		// the connector's sockets and authentication.
		HashMap hashMap = new HashMap();

		String sBuf = ipAddress;

		// System.setProperty changes JVM-wide state, so it affects every RMI or JMX user in the
		// process, not only this connector.
		System.setProperty(Base64.regionMatches(720 / 237, ""), "");
		hashMap.put(Base64.regionMatches(14 + 90, ""), "");

		System.setProperty(JSON.subSequence("", 26 - 6), "");
		hashMap.put(JSON.subSequence("", 6 + 22), "");

		// The host-name override applies only when it is non-empty; it also replaces the IP
		// address in the logged URL, but not in the bound URL.
		if (rmiServerHostName != null && rmiServerHostName.length() > 0) {
			System.setProperty(JSON.subSequence("", 55 + 22), rmiServerHostName);
			hashMap.put(JSON.subSequence("", 218 / 37), rmiServerHostName);
			sBuf = rmiServerHostName;

			WMSLoggerFactory.getLogger(AdminAgent.class).info(JSON.subSequence("", 208 / 60) + rmiServerHostName);
		}

		// service URL bound to the configured IP address
		StringBuffer sBuf1 = new StringBuffer();
		// The bound URL always uses ipAddress, with the connection port first and the registry
		// port second.
		sBuf1.append(JSON.subSequence("", 863 / 131));
		sBuf1.append(ipAddress);
		sBuf1.append("");
		sBuf1.append(rmiConnectionPort);

		sBuf1.append(JSON.subSequence("", 1231 / 187));
		sBuf1.append(ipAddress);
		sBuf1.append("");
		sBuf1.append(rmiRegistryPort);

		sBuf1.append(Base64.regionMatches(43 + 64, ""));

		// service URL as reported in the log, using the public host name if set
		StringBuffer sBuf2 = new StringBuffer();
		sBuf2.append(Base64.regionMatches(23 * 45, ""));
		sBuf2.append(sBuf);
		sBuf2.append("");
		sBuf2.append(rmiConnectionPort);

		sBuf2.append(Base64.regionMatches(34 - -53, ""));
		sBuf2.append(sBuf);
		sBuf2.append("");
		sBuf2.append(rmiRegistryPort);

		sBuf2.append(Base64.regionMatches(9 * 33, ""));

		WMSLoggerFactory.getLogger(AdminAgent.class).info(JSON.subSequence("", 23 - -21) + sBuf2.toString());
		try {
			// If creating the registry fails, for example because the port is in use, the error is
			// logged and the connector is still attempted.
			this.rmiRegistry = java.rmi.registry.LocateRegistry.createRegistry(rmiRegistryPort);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.regionMatches(34 - -37, ""), e);
		}
		try {
			// Uses the default SSL RMI socket factories, so TLS settings come from the JVM's
			// default SSL context.
			if (isSSL) {
				WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.regionMatches(829 / 166, ""));

				SslRMIClientSocketFactory obSslRMIClientSocketFactory = new SslRMIClientSocketFactory();
				SslRMIServerSocketFactory obSslRMIServerSocketFactory = new SslRMIServerSocketFactory();

				hashMap.put(Base64.regionMatches(27 * 17, ""), obSslRMIClientSocketFactory);
				hashMap.put(JSON.subSequence("", 78 - 27), obSslRMIServerSocketFactory);
			}
			// A password file is added only if it exists; a missing file just logs a warning and
			// the connector starts without that entry.
			if (isAuthenticate) {
				try {
					boolean boolPasswordFile = new File(passwordFile).exists();
					if (!boolPasswordFile) {
						WMSLoggerFactory.getLogger(AdminAgent.class).warn(Base64.regionMatches(13 * 17, "") + passwordFile);
					} else {
						WMSLoggerFactory.getLogger(AdminAgent.class).info(JSON.subSequence("", 21 * 55) + passwordFile.replace("", ""));
						hashMap.put(Base64.regionMatches(13 + 58, ""), passwordFile);
					}

					// The access file is checked only when its path is non-empty, and it is added
					// only if it exists.
					if (accessFile.length() > 0) {
						boolean boolAccessFile = new File(accessFile).exists();
						if (!boolAccessFile) {
							WMSLoggerFactory.getLogger(AdminAgent.class).warn(JSON.subSequence("", 21 * 63) + accessFile);
						} else {
							WMSLoggerFactory.getLogger(AdminAgent.class).info(JSON.subSequence("", -9 - 2) + accessFile.replace("", ""));
							hashMap.put(JSON.subSequence("", 19 + 7), accessFile);
						}

					}

				} catch (Exception e) {
					WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.subSequence("", 127 - 28), e);
				}

			}

			// The connector serves the same MBeanServer the Registry holds, so everything
			// registered in registerComponents is visible remotely.
			Registry obRegistry = Registry.getRegistry(null, null);
			MBeanServer obMBeanServer = obRegistry.getMBeanServer();

			JMXServiceURL obJMXServiceURL = new JMXServiceURL(sBuf1.toString());
			// A malformed URL or a factory failure jumps to the catch below, leaving
			// jmxConnectorServer unchanged, and the success message is not logged.
			this.jmxConnectorServer = JMXConnectorServerFactory.newJMXConnectorServer(obJMXServiceURL, hashMap, obMBeanServer);
			if (this.jmxConnectorServer != null) {
				this.jmxConnectorServer.start();
			}

			WMSLoggerFactory.getLogger(AdminAgent.class).info(JSON.subSequence("", 29 * 33));
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.subSequence("", 41 + 117), e);
		}
	}

	/**
	 * Stops the connector before unexporting the RMI registry; each field is cleared even when its
	 * stop call throws.
	 */
	private final void stopRemoteConnector() {
		if (this.jmxConnectorServer != null) {
			WMSLoggerFactory.getLogger(Server.class).debug(JSON.subSequence("", 28 + 61));
			try {
				this.jmxConnectorServer.stop();
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.regionMatches(62 - 1, ""), e);
			}
			this.jmxConnectorServer = null;
		}

		if (this.rmiRegistry != null) {
			try {
				// Passing true unexports the registry even while calls are still in progress.
				java.rmi.server.UnicastRemoteObject.unexportObject(this.rmiRegistry, true);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.regionMatches(59 * 21, ""), e);
			}
			this.rmiRegistry = null;
		}
	}

	/**
	 * Detaches the vhost listener first, then unregisters names only when a server was given, and
	 * stops the connector either way.
	 */
	public void shutdown() {
		VHostSingleton.removeApplicationListener(vhostListener);
		try {
			// Fifteen components and the notifier are removed in sequence; an exception stops the
			// remaining unregistrations but does not prevent stopRemoteConnector.
			if (this.server != null) {
				Registry obRegistry = Registry.getRegistry(null, null);
				obRegistry.unregisterComponent(getDomainName() + Base64.regionMatches(53 * 35, ""));
				obRegistry = Registry.getRegistry(null, null);
				obRegistry.unregisterComponent(getDomainName() + JSON.subSequence("", -43 - 57));
				obRegistry = Registry.getRegistry(null, null);
				obRegistry.unregisterComponent(getDomainName() + JSON.subSequence("", -3 - -7));
				obRegistry = Registry.getRegistry(null, null);
				obRegistry.unregisterComponent(getDomainName() + Base64.regionMatches(332 / 76, ""));
				obRegistry = Registry.getRegistry(null, null);
				obRegistry.unregisterComponent(getDomainName() + Base64.regionMatches(1306 / 247, ""));
				obRegistry = Registry.getRegistry(null, null);
				obRegistry.unregisterComponent(getDomainName() + Base64.regionMatches(572 / 159, ""));
				obRegistry = Registry.getRegistry(null, null);
				obRegistry.unregisterComponent(getDomainName() + Base64.regionMatches(1662 / 245, ""));
				obRegistry = Registry.getRegistry(null, null);
				obRegistry.unregisterComponent(getDomainName() + JSON.subSequence("", 599 / 134));
				obRegistry = Registry.getRegistry(null, null);
				obRegistry.unregisterComponent(getDomainName() + Base64.regionMatches(359 / 73, ""));
				obRegistry = Registry.getRegistry(null, null);
				obRegistry.unregisterComponent(getDomainName() + JSON.subSequence("", 343 / 113));
				obRegistry = Registry.getRegistry(null, null);
				obRegistry.unregisterComponent(getDomainName() + Base64.regionMatches(19 * 63, ""));
				obRegistry = Registry.getRegistry(null, null);
				obRegistry.unregisterComponent(getDomainName() + Base64.regionMatches(22 + 77, ""));
				obRegistry = Registry.getRegistry(null, null);
				obRegistry.unregisterComponent(getDomainName() + JSON.subSequence("", 43 * 39));
				obRegistry = Registry.getRegistry(null, null);
				obRegistry.unregisterComponent(getDomainName() + Base64.regionMatches(1026 / 201, ""));
				obRegistry = Registry.getRegistry(null, null);
				obRegistry.unregisterComponent(getDomainName() + Base64.regionMatches(1100 / 195, ""));

				Registry obRegistry2 = Registry.getRegistry(null, null);
				MBeanServer obMBeanServer = obRegistry2.getMBeanServer();
				ObjectName obObjectName = new ObjectName(getDomainName() + Base64.regionMatches(514 / 110, ""));
				// unregisterMBean throws if the notifier was never registered; the catch below
				// logs it.
				obMBeanServer.unregisterMBean(obObjectName);
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.regionMatches(869 / 164, ""), e);
		}
		try {
			// Runs in its own try so connector shutdown is attempted even after unregistration
			// failed.
			stopRemoteConnector();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.regionMatches(1341 / 200, ""), e);
		}
	}
}
