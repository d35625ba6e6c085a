/*
 * Every helper rereads the system properties on each call, so later property changes show in later
 * results. The conf file helpers build paths under the config home and return a file URI or null.
 * main pins the server home property, registers a shutdown hook that stops the server, and then
 * starts it.
 */
package com.lanteza.wms.bootstrap;

import com.lanteza.wms.server.Server;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * Start of the server, and where its files are: the server home (system property com.lanteza.wms.ServerHome,
 * else the working folder) holds conf/ (Server.xml, VHosts.xml, log4j.properties, Tune.properties, ...),
 * logs/ and lib-native/. A central config URL (com.lanteza.wms.ConfigURL) replaces the local files.
 */
public class Bootstrap
{
	public static final String PROP_SERVERHOME = "com.lanteza.wms.ServerHome";
	public static final String PROP_APPHOME = "com.lanteza.wms.AppHome";
	public static final String PROP_CONFIGHOME = "com.lanteza.wms.ConfigHome";
	public static final String PROP_CONFIGURL = "com.lanteza.wms.ConfigURL";
	public static final String PROP_RUNMODE = "com.lanteza.wms.RunMode";
	public static final String RUNMODE_SERVICE = "service";

	public static final int HOME_SERVER = 0;
	public static final int HOME_APP = 1;
	public static final int HOME_CONFIG = 2;

	public static final String CONF_DIR = "conf";
	public static final String SERVER_XML = "Server.xml";
	public static final String VHOSTS_XML = "VHosts.xml";
	public static final String LOG4J_PROPERTIES = "log4j.properties";
	public static final String TUNE_PROPERTIES = "Tune.properties";
	public static final String NATIVE_DIR = "lib-native";

	public static String getServerHome(int homeType)
	{
		// The server home is made absolute; the app and config homes fall back to it, but a set
		// property is returned exactly as given.
		String home = new File(System.getProperty(PROP_SERVERHOME, System.getProperty("user.dir"))).getAbsolutePath();
		if (homeType == HOME_APP)
			return System.getProperty(PROP_APPHOME, home);
		if (homeType == HOME_CONFIG)
			return System.getProperty(PROP_CONFIGHOME, home);
		return home;
	}

	public static String getConfigURL()
	{
		String url = System.getProperty(PROP_CONFIGURL);
		// An unset, empty or whitespace-only property counts as no config URL; otherwise the
		// trimmed value is returned.
		return url == null || url.trim().length() == 0 ? null : url.trim();
	}

	public static boolean isServerURLConfig()
	{
		return getConfigURL() != null;
	}

	// URL of a file of conf/, or null when it is missing
	private static String getConfFileURL(String fileName)
	{
		File file = new File(getServerHome(HOME_CONFIG) + File.separatorChar + CONF_DIR + File.separatorChar + fileName);
		// Checked at call time, so a file created later is found on the next call.
		return file.exists() ? file.toURI().toString() : null;
	}

	public static String getServerXMLURL()
	{
		return getConfFileURL(SERVER_XML);
	}

	public static String getVHostsXMLURL()
	{
		return getConfFileURL(VHOSTS_XML);
	}

	public static String getServerLog4jPropertiesURL()
	{
		return getConfFileURL(LOG4J_PROPERTIES);
	}

	public static BootstrapTuningConfig getTuningConfig()
	{
		File file = new File(getServerHome(HOME_CONFIG) + File.separatorChar + CONF_DIR + File.separatorChar + TUNE_PROPERTIES);
		// No tuning file means null, and so does a failed read.
		if (!file.exists())
			return null;
		Properties props = new Properties();
		try
		{
			InputStream in = new FileInputStream(file);
			try
			{
				props.load(in);
			}
			finally
			{
				// Closed in finally so the stream is released even when load throws.
				in.close();
			}
		}
		catch (Exception e)
		{
			return null;
		}
		// Missing keys reach the config as null.
		return new BootstrapTuningConfig(props.getProperty("heapSize"), props.getProperty("garbageCollector"));
	}

	public static String getNativeOS()
	{
		// Lowercased with spaces removed: "Windows 10" gives "windows", "Mac OS X" gives "macosx",
		// and "Linux" is returned as "linux".
		String os = System.getProperty("os.name", "").toLowerCase().replace(" ", "");
		if (os.startsWith("windows"))
			return "windows";
		if (os.startsWith("mac"))
			return "macosx";
		return os;
	}

	public static String getNativeArchitecture()
	{
		return System.getProperty("os.arch", "");
	}

	public static boolean isNativeWindows()
	{
		return getNativeOS().equals("windows");
	}

	public static String getNativeLibPath()
	{
		// No separator between OS and architecture: home /srv/wms on linux amd64 gives
		// /srv/wms/lib-native/linuxamd64.
		return getServerHome(HOME_SERVER) + File.separatorChar + NATIVE_DIR + File.separatorChar + getNativeOS() + getNativeArchitecture();
	}

	public static boolean isRunModeService()
	{
		// Case-insensitive; an unset property compares as the empty string and gives false.
		return RUNMODE_SERVICE.equalsIgnoreCase(System.getProperty(PROP_RUNMODE, ""));
	}

	/**
	 * Starts the server; it stops on the command interface's stop command or when the JVM ends.
	 */
	public static void main(String[] args)
	{
		// conf files name the home as ${com.lanteza.wms.ServerHome}
		System.setProperty(PROP_SERVERHOME, getServerHome(HOME_SERVER));
		final Server server = new Server();
		// The hook runs stopServer when the JVM shuts down, including on a normal exit or an
		// interrupt signal.
		Runtime.getRuntime().addShutdownHook(new Thread()
		{
			public void run()
			{
				server.stopServer();
			}
		});
		server.startServer();
	}
}
