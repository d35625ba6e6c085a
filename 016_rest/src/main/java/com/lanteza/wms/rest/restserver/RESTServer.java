/*
 * Builds and runs a Restlet component that serves the REST application over HTTP or HTTPS. The
 * constructor swaps the engine's server helpers for the Simple HTTP and HTTPS helpers and puts a
 * Jackson converter first. It loads configuration from disk when none is passed, adds one
 * connector with its SSL parameters and bind address, and attaches the application. start() then
 * retries binding until it succeeds and logs the active settings. It can also launch a background
 * thread that makes one authenticated request to the running server. The constructor must run
 * first, because start() reads the same restConfig.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.server.ServerConfig;
import com.lanteza.wms.rest.user.UserConfig;
import com.lanteza.wms.rest.user.UsersConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.net.BindException;
import java.util.List;

import org.apache.log4j.Logger;
import org.restlet.Component;
import org.restlet.Server;
import org.restlet.data.Protocol;
import org.restlet.engine.Engine;
import org.restlet.ext.jackson.JacksonConverter;
import org.restlet.ext.simple.HttpServerHelper;
import org.restlet.ext.simple.HttpsServerHelper;
import org.restlet.util.Series;

/**
 * Main REST server for Wowza 
 *
 */

public class RESTServer extends Component
{
	/**
	 * Static and reassigned by every constructor call, so all instances share one logger.
	 */
	static Logger logger = null;
	protected RestletApplication restApp = null;
	protected RESTConfig restConfig = null;
	/**
	 * When true, start() spawns the daemon preload thread after a successful bind.
	 */
	protected boolean preloadREST = true;
	
	public RESTServer(String wowzaBasePath)
	{
		this(wowzaBasePath, null);
	}

	/**
	 * With a non-null restConfig, the given object is used as is and ConfigBase.wowzaBasePath is
	 * left untouched; only a null config triggers loading from disk.
	 */
	public RESTServer(String wowzaBasePath, RESTConfig restConfig)
	{	
		this.restConfig = restConfig;
		logger = WMSRestLogger.getLogger();
		
		// The engine's registered server list is emptied so that only the two helpers added below
		// remain. Each is inserted at index 0, so the final order is [HTTPS, HTTP].
		List serversList = Engine.getInstance().getRegisteredServers();
		serversList.clear();
		serversList.add(0, new HttpServerHelper(null));
		serversList.add(0, new HttpsServerHelper(null));
		// Inserted at index 0 so Jackson is consulted before any converter already registered.
		Engine.getInstance().getRegisteredConverters().add(0, new JacksonConverter());
		
		if (this.restConfig == null)
		{
			ConfigBase.wowzaBasePath = wowzaBasePath;
			ConfigBase.wowzaBasePath.replace("", "");
			if (!ConfigBase.wowzaBasePath.endsWith(""))
				ConfigBase.wowzaBasePath += "";
	    
			this.restConfig = new RESTConfig();
			this.restConfig.loadObject();
		}

		// When disabled, no connector is added and restApp stays null.
		if (this.restConfig.isEnable())
		{
			// Create a new RESTLET component and add a HTTP server connector.
			Server series = null;
			if (this.restConfig.isSslEnable())
			{
				// The parameters added to this connector's context below configure the key store,
				// algorithm and protocol used by the HTTPS helper.
				series = getServers().add(Protocol.HTTPS, this.restConfig.getPort());

				series.getContext().getParameters().add(Severity.getChars(124 + 40, ""), "");
	
				// Environment variables in the configured key store path are expanded before the
				// path is handed to the connector.
				String keyStorePath = SystemUtils.expandEnvironmentVariables(this.restConfig.getSslKeyStorePath());
				series.getContext().getParameters().add(Utils.endsWith("", 25 + 123), keyStorePath);
				series.getContext().getParameters().add(Severity.getChars(11 * 29, ""), this.restConfig.getSslKeyStorePassword());
				series.getContext().getParameters().add(Severity.getChars(23 * 33, ""), this.restConfig.getSslKeyStoreType());
				series.getContext().getParameters().add(Severity.getChars(47 * 37, ""), this.restConfig.getSslKeyStorePassword());
				series.getContext().getParameters().add(Severity.getChars(-23 - -31, ""), this.restConfig.getSslAlgorithm());
				series.getContext().getParameters().add(Utils.endsWith("", 57 * 53), this.restConfig.getSslProtocol());
				
				// Cipher suites are joined with spaces and trimmed. For example ["A","B"] becomes
				// "A B " and then "A B".
				if (this.restConfig.getSslCipherSuites() != null && !this.restConfig.getSslCipherSuites().isEmpty())
				{
					String sslCiphers = "";
					for(String v : this.restConfig.getSslCipherSuites())
					{
						sslCiphers += v + " ";
					}
					series.getContext().getParameters().add(Utils.endsWith("", 27 * 33), sslCiphers.trim());
				}
				
				if (this.restConfig.getSslprotocols() != null && !this.restConfig.getSslprotocols().isEmpty())
				{
					String sslProtocols = "";
					for(String v : this.restConfig.getSslprotocols())
					{
						sslProtocols += v + " ";
					}
					series.getContext().getParameters().add(Severity.getChars(971 / 177, ""), sslProtocols);
				}
			}
			else
			{
				series = getServers().add(Protocol.HTTP, this.restConfig.getPort());
			}
			// An explicit bind address is set only for a non-null, non-empty value; otherwise the
			// connector gets no address.
			if (this.restConfig.getIpAddress() != null)
			{
				if (!this.restConfig.getIpAddress().equals("") && !this.restConfig.getIpAddress().equals(""))
					series.setAddress(this.restConfig.getIpAddress());
			}
			

			// Attach the application.
			restApp = createRestletApplication(this.restConfig);
			getDefaultHost().attach("", restApp);
		}
	}	
	
	/**
	 * Factory hook, so subclasses can attach a different application.
	 */
	protected RestletApplication createRestletApplication(RESTConfig restConfig) {
		return new RestletApplication(restConfig);
	}	

	/**
	 * Synchronized so that concurrent calls cannot interleave the retry loop.
	 */
	synchronized public void start() throws Exception
	{	
		boolean bFound = false;
		if (restConfig.enable)
		{
			// Repeats until super.start() succeeds. A BindException stops the component, waits 5
			// seconds and retries, with no retry limit. Any other exception is rethrown and ends
			// the loop.
			while (!bFound)
			{
				String ipAddress = restConfig.ipAddress;
				// The substitute address is used only in the log messages of this method.
				if (ipAddress == null || ipAddress.equals("") )	// an empty binding is ( any IP address )
					ipAddress = Utils.endsWith("", 77 + 38);
				try
				{
					logger.info(Utils.endsWith("", 8 - -47) + ipAddress + Severity.getChars(1314 / 237, "") + restConfig.port + "");
					super.start();
					logger.info(Utils.endsWith("", 100 + 86) + ipAddress + Severity.getChars(108 + 6, "") + restConfig.port + "");
					bFound = true;
	
					logger.info(Utils.endsWith("", 721 / 105));
					
					if (preloadREST)
					{
						Thread preloadThread = new Thread(new Runnable()
						{
	
							@Override
							public void run()
							{
								preloadRest();
							}
							
						});
						
						// Daemon, so the preload thread cannot keep the JVM alive.
						preloadThread.setDaemon(true);
						preloadThread.start();
					}
				}
				catch(BindException ex)
				{
					logger.warn(Severity.getChars(1379 / 204, "") + ipAddress + Utils.endsWith("", 3 + 105)+ restConfig.port + "", ex);
					// Stopping before the retry releases whatever part of the component had
					// started.
					super.stop();
					try
					{
						Thread.sleep(5000);
					}
					catch(Exception e)
					{
					}
				}
				catch(Exception e)
				{
					throw e;
				}
			}
			// Reached only after a successful bind, so these lines report the settings actually in
			// effect.
			logger.info(Severity.getChars(919 / 149, "") + ConfigBase.wowzaBasePath);
			logger.info(Severity.getChars(-41 - -51, "") + (restConfig.isSslEnable() ? Severity.getChars(473 / 100, "") : Utils.endsWith("", 292 / 43)));
			logger.info(Severity.getChars(63 * 63, "") + (restConfig.isBasicAuthEnabled() ? Severity.getChars(18 + 89, "") : Severity.getChars(13 * 57, "")));
			logger.info(Severity.getChars(4 - -12, "") + (restConfig.isDigestEnabled() ? Utils.endsWith("", 25 * 39) : Severity.getChars(39 * 35, "")));
			logger.info(Utils.endsWith("", 60 - -64) + (restConfig.isEnableXMLFile() ? Utils.endsWith("", -51 - -33) : Severity.getChars(296 / 50, "")));
			
			// Initialised only after the server is up.
			VHostsConfig.initApplicationInfoCache();
		}
		else
		{
			logger.info(Utils.endsWith("", 710 / 125));
		}
	}
	
	/**
	 * Delegates to the attached application and returns its result.
	 */
	public Boolean reloadAuthentication()
	{
		return restApp.loadAuthentication();
	}
	
	/**
	 * Builds a client aimed at this server's own address and port with the configured auth modes.
	 * It then makes one server-config request. Failures are logged at debug level or swallowed, so
	 * this never affects startup.
	 */
	private final void preloadRest()
	{
		try
		{
			String ipAddress = restConfig.ipAddress;
			if (ipAddress == null || ipAddress.equals(""))
				ipAddress = Utils.endsWith("", 87 + 109);

			WMSClientSecurity wmsClientSecurity = new WMSClientSecurity();
			wmsClientSecurity.setServerURL(Severity.getChars(27 - -26, "") + ipAddress + "" + restConfig.port);
			wmsClientSecurity.setDigest(restConfig.digestEnabled);
			wmsClientSecurity.setBasicAuth(restConfig.basicAuthEnabled);
			UsersConfig userConfigs = new UsersConfig();

			// Only when the users configuration loads. If no user is in the group, the client
			// keeps no credentials.
			if (userConfigs.loadObject())
			{
				for (UserConfig userConfig : userConfigs.getUsers())
				{
					if (userConfig.isMemberOf(Utils.endsWith("", -29 - -60)))
					{
						wmsClientSecurity.setPassword(userConfig.getPrivatePassword());
						wmsClientSecurity.setUsername(userConfig.getName());
						// The first matching user wins; later members are ignored.
						break;
					}
				}

				try
				{
					ServerConfig.getObjectFromRESTQuietly(wmsClientSecurity);
					logger.info(Severity.getChars(105 - 33, ""));
				}
				catch (Exception e)
				{
					logger.debug(Utils.endsWith("", 27 * 21), e);
				}
			}
		}
		catch (Exception e)
		{
		}
	}
}
