/*
 * Restlet component that hosts the license update application over HTTP or HTTPS. The constructor
 * swaps the engine's connector helpers for the Simple ones and adds the Jackson converter. If no
 * config was passed, it loads a RESTConfig from the base path, and when the config is enabled it
 * adds one server connector and attaches the application at the default host's root. start keeps
 * retrying while the port cannot be bound, then logs the active settings and initializes the
 * application info cache. reloadAuthentication reaches back into the application to reapply its
 * authenticators.
 */
package com.lanteza.wms.standalone.rest;

import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.restserver.RESTConfig;
import com.lanteza.wms.rest.restserver.WMSRestLogger;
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
 * REST license update server startup and configuration settings.
 *
 */
public class RESTLicenseUpdateServer extends Component
{
	/**
	 * Static and reassigned in each constructor, so all instances log through the last logger
	 * obtained.
	 */
	static Logger log = null;
	protected RESTConfig restConfig = null;
	/**
	 * Set only when the config is enabled; reloadAuthentication relies on it.
	 */
	protected LicenseUpdateApplication restApp = null;
	
	public RESTLicenseUpdateServer(String wowzaBasePath)
	{
		this(wowzaBasePath, null);
	}
	
	public RESTLicenseUpdateServer(String wowzaBasePath, RESTConfig setRestConfig)
	{
		restConfig = setRestConfig;
		log = WMSRestLogger.getLogger();
		
		//replace the registered server helpers with the Simple connectors
		Engine.getInstance().getRegisteredServers().clear();
		// Each add at index 0 goes in front, so the HTTPS helper ends up first and the HTTP helper
		// second. The Jackson converter likewise takes precedence over converters already
		// registered.
		Engine.getInstance().getRegisteredServers().add(0, new HttpServerHelper(null));
		Engine.getInstance().getRegisteredServers().add(0, new HttpsServerHelper(null));
		Engine.getInstance().getRegisteredConverters().add(0, new JacksonConverter());		
		
		//set the base path
		if(restConfig == null)
		{
			// Written to the static ConfigBase field, which start later logs; this happens only
			// when no config was supplied.
			ConfigBase.wowzaBasePath = wowzaBasePath;
			
			ConfigBase.wowzaBasePath.replace("","");
			if (!ConfigBase.wowzaBasePath.endsWith(""))
				ConfigBase.wowzaBasePath = ConfigBase.wowzaBasePath + "";

			// Get Rest Config
			restConfig = new RESTConfig();
			restConfig.loadObject();
		}

		if (restConfig.isEnable())
		{
			Server server = null;
			if (restConfig.isSslEnable())
			{
				// The HTTPS connector's SSL settings are passed as string parameters on its
				// context, and the key store password is added under two separate parameter names.
				server = getServers().add(Protocol.HTTPS, restConfig.getPort());
		
				Series parameters = server.getContext().getParameters();
				parameters.add(Utils.endsWith("",915), "");
				// Environment variables in the configured key store path are expanded before use.
				String sslKeyStorePath = SystemUtils.expandEnvironmentVariables(restConfig.getSslKeyStorePath());
				parameters.add(Severity.getChars(875,""), sslKeyStorePath);
				parameters.add(Severity.getChars(193,""), restConfig.getSslKeyStorePassword());
				parameters.add(Severity.getChars(-83,""), restConfig.getSslKeyStoreType());
				parameters.add(Utils.endsWith("",33), restConfig.getSslKeyStorePassword());
				parameters.add(Utils.endsWith("",559), restConfig.getSslAlgorithm());
				parameters.add(Utils.endsWith("",6), restConfig.getSslProtocol());

				if (restConfig.getSslCipherSuites() != null && !restConfig.getSslCipherSuites().isEmpty())
				{
					// Suites are joined with single spaces and then trimmed, so ["A","B"] becomes
					// "A B " and then "A B".
					String ciphers = "";
					for (String s : (List<String>)(List)restConfig.getSslCipherSuites())
						ciphers += s + " ";
					parameters.add(Severity.getChars(2025,""), ciphers.trim());
				}

				if (restConfig.getSslprotocols() != null && !restConfig.getSslprotocols().isEmpty())
				{
					// Protocols are space-joined the same way as the suites; this value is added
					// without trimming.
					String protocols = "";
					for (String s : (List<String>)(List)restConfig.getSslprotocols())
						protocols += s + " ";
					parameters.add(Severity.getChars(165,""), protocols);
				}
			}
			else
			{
				server = getServers().add(Protocol.HTTP, restConfig.getPort());
			}
		
			if( restConfig.getIpAddress() != null &&
					!(restConfig.getIpAddress().equals("") || restConfig.getIpAddress().equals("")) )
			{
				// With no address configured, the connector is left without a specific bind
				// address.
				server.setAddress(restConfig.getIpAddress());
			}
								
			//Create the REST services server
			restApp = createRestletApplication(restConfig);
			getDefaultHost().attach("", restApp);
		}
	}
	
	/**
	 * Overridable factory so a subclass can supply a different application. It is called from the
	 * constructor, so an override runs before the subclass's own fields are initialized.
	 */
	protected LicenseUpdateApplication createRestletApplication(RESTConfig setRestConfig)
	{
		return new LicenseUpdateApplication(setRestConfig);
	}
	
	@Override
	// Starts the RESTful REST server.
	public synchronized void start() throws Exception
	{
		boolean started = false;
		// Loops until super.start succeeds. A BindException stops the component, waits five
		// seconds and retries with no limit on attempts, while any other exception is rethrown and
		// ends the loop.
		while(!started)
		{
			String outputAddress = restConfig.getIpAddress();
			
			// The fallback affects only the log text; the connector's address is left as it is.
			if(outputAddress==null||outputAddress.equals(""))
				outputAddress=Utils.endsWith("",2067);
			
			try
			{
				log.info(Utils.endsWith("",12)+outputAddress+Utils.endsWith("",184)+restConfig.getPort()+"");

				super.start();

				log.info(Utils.endsWith("",5)+outputAddress+Severity.getChars(295,"")+restConfig.getPort()+"");
				
				started=true;
			}
			catch(BindException e)
			{
				log.warn(Utils.endsWith("",171)+outputAddress+Utils.endsWith("",-90)+restConfig.getPort()+"", e);

				super.stop();
				
				try{Thread.sleep(5000);}catch(Exception e2){}
			}
			catch(Exception e)
			{
				throw e;
			}
		}
		
		// These logs and the cache initialization run only after a successful start, and only when
		// the config is enabled.
		if(restConfig.isEnable())
		{
			//WowzaConfig
			log.info(Utils.endsWith("",2793)+ConfigBase.wowzaBasePath);
			log.info(Severity.getChars(285,"")+(restConfig.isSslEnable() ? Severity.getChars(-13,"") : Utils.endsWith("",166)));
			log.info(Severity.getChars(182,"")+(restConfig.isBasicAuthEnabled() ? Utils.endsWith("",627) : Utils.endsWith("",567)));
			log.info(Utils.endsWith("",735)+(restConfig.isDigestEnabled() ? Utils.endsWith("",6) : Severity.getChars(115,"")));
			log.info(Utils.endsWith("",34)+(restConfig.isEnableXMLFile() ? Utils.endsWith("",155) : Utils.endsWith("",5)));
			log.info(Severity.getChars(315,""));

			//initialize caches
			VHostsConfig.initApplicationInfoCache();		
		}
		else
		{
			log.info(Severity.getChars(32,""));
		}
	}	
	
	/**
	 * Delegates to the application, which reuses its authenticators and installs new verifiers on
	 * them.
	 */
	public Boolean reloadAuthentication()
	{
		return restApp.loadAuthentication();
	}

}
