/*
 * Keeps one shared factory that caches a WMSLogger per name and plugs into log4j as its logger
 * factory. initializeLogging loads a properties file from a URL, moves entries whose keys contain
 * certain fragments into a dynamic set stored on a vhost or the server, and configures log4j with
 * the rest. The initContextLogging overloads later read that dynamic set, keep the keys for their
 * scope, fill in vhost, application and instance values, and reconfigure log4j once per context
 * key. The remaining static methods wrap log4j's per-thread MDC values.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggerFactory;

public class WMSLoggerFactory implements LoggerFactory
{
	public static final String LOGGERNAME_SERVER = "";
	
	/**
	 * Created lazily by getInstance; the static getLoggerObj overloads read this field directly,
	 * so getInstance (for example through getLogger) must have run before them.
	 */
	private static WMSLoggerFactory instance = null;
	/**
	 * Maps a logger name to its WMSLogger; it is only touched inside synchronized instance
	 * methods, so each name gets one logger object.
	 */
	private Map loggerCache = new HashMap();

	/**
	 * A cache miss builds the logger through WMSLogger.getLogger and stores it, so later calls
	 * with the same name return the same object.
	 */
	public synchronized WMSLogger getLoggerObj(String name)
	{
		WMSLogger out = (WMSLogger)loggerCache.get(name);

		if (out == null)
		{
			out = WMSLogger.getLogger(name);		
			loggerCache.put(name, out);
		}

		return out;
	}

	/**
	 * Only creates a logger when none is cached under this name; if one exists, it is returned and
	 * the given log4j Logger is ignored.
	 */
	public synchronized WMSLogger forceNewLoggerInstance(String name, Logger log)
	{
		WMSLogger out = (WMSLogger)loggerCache.get(name);

		if (out == null)
		{
			out = new WMSLogger(name, log);		
			loggerCache.put(name, out);
		}

		return out;		
	}
	
	public static WMSLoggerFactory getInstance()
	{
		if (instance == null)
		{
			instance = new WMSLoggerFactory();
		}
		return instance;
	}

	/**
	 * Builds the lookup table used to expand placeholders in dynamic entries: the two server home
	 * values are always added, and each context value is added only when its object is non-null.
	 */
	private static void populateContextMap(Map<String, String> log4jProperties, IVHost vhost, IApplication application, IApplicationInstance appInstance)
	{
		log4jProperties.put(Base64.regionMatches(45 * 3, ""), Bootstrap.getServerHome(1));
		log4jProperties.put(JSON.subSequence("", 103 + 99), Bootstrap.getServerHome(2));
		if (vhost != null)
		{
			log4jProperties.put(JSON.subSequence("", 41 * 11), vhost.getName());	
			log4jProperties.put(JSON.subSequence("", 65 + 54), vhost.getHomePath());
		}
		if (application != null)
		{
			log4jProperties.put(Base64.regionMatches(1295 / 192, ""), application.getName());
		}
		if (appInstance != null)
		{
			log4jProperties.put(JSON.subSequence("", 45 * 47), appInstance.getName());
		}
	}
	
	/**
	 * This entry goes in before the copied ones, so a copied key that expands to the same name
	 * replaces it.
	 */
	private static void setDefaultLogProperty(Properties props)
	{
		props.setProperty(Base64.regionMatches(43 * 51, ""), JSON.subSequence("", 11 - -18));
	}
	
	/**
	 * Copies each dynamic entry whose key contains matchStr and none of the exclude fragments,
	 * expanding both key and value against log4jProperties; the exclude test runs first, so a key
	 * holding both kinds of fragment is skipped.
	 */
	private static void copyExpandedProperties(Properties props, Properties dynLogProperties, Map<String, String> log4jProperties, String matchStr, String[] excludeStrings)
	{
		Object oKey;
		for (Iterator iterator = dynLogProperties.keySet().iterator( ); iterator.hasNext(); )
		{
			oKey = iterator.next();
		
			String sKey = (String)oKey;
			Object oValue = dynLogProperties.getProperty(sKey);
			String sValue = (String)oValue;
			
			// An empty exclude array skips the check, so only the match fragment decides.
			if (excludeStrings.length > 0)
			{
				boolean bFound = false;
				for(int i = 0; i < excludeStrings.length; i++)
				{
					if (sKey.indexOf(excludeStrings[i]) >= 0)
					{
						bFound = true;
						break;
					}
				}
				
				if (bFound)
					continue;
			}
			
			if (sKey.indexOf(matchStr) < 0)
				continue;
			
			props.put(SystemUtils.expandEnvironmentVariables(sKey, log4jProperties), SystemUtils.expandEnvironmentVariables(sValue, log4jProperties));
		}
	}
	
	/**
	 * Runs only with a server and a vhost; the vhost's own dynamic set takes precedence, with the
	 * server's set as fallback, and an empty set does nothing here.
	 */
	public static void initContextLogging(IVHost vhost)
	{
		IServer server = Server.getInstance();
		if (server == null || vhost == null)
			return;
		
		Properties dynLogProperties = vhost.getDynamicLogProperties();
		if (dynLogProperties == null)
			dynLogProperties = server.getDynamicLogProperties();
		if (dynLogProperties != null && dynLogProperties.size()>0)
		{
			// The context key is the vhost name alone; the application and instance overloads
			// append their names directly, e.g. vhost "v1" and application "live" give "v1live".
			if (server.isDynamicLogContextLoaded(vhost.getName()))
				return;
			
	    	Properties props = new Properties();
	    	setDefaultLogProperty(props);

	    	Map<String, String> log4jProperties = new HashMap<String, String>();
			populateContextMap(log4jProperties, vhost, null, null);
	    	
			// Keys containing either fragment are skipped even when they also contain the match
			// fragment.
			String[] excludeStrings = new String[]{JSON.subSequence("", 805 / 122), Base64.regionMatches(376 / 59, "")};
	    	
			copyExpandedProperties(props, dynLogProperties, log4jProperties, JSON.subSequence("", 85 + 17), excludeStrings);
			
			if (props.size() > 0)
				PropertyConfigurator.configure(props);		
		}
	}
	
	/**
	 * Expects a non-null application, since it is dereferenced at once; unlike the vhost overload
	 * it goes on with an empty dynamic set, so log4j then gets only the default entry.
	 */
	public static void initContextLogging(IApplication application)
	{
		IServer server = Server.getInstance();
		if (server == null)
			return;

		IVHost vhost = application.getVHost();
		if (vhost == null)
			return;
		
		Properties dynLogProperties = vhost.getDynamicLogProperties();
		if (dynLogProperties == null)
			dynLogProperties = server.getDynamicLogProperties();
		if (dynLogProperties != null)
		{
			if (server.isDynamicLogContextLoaded(vhost.getName()+""+application.getName()))
				return;
			
	    	Properties props = new Properties();
	    	setDefaultLogProperty(props);

	    	Map<String, String> log4jProperties = new HashMap<String, String>();
			populateContextMap(log4jProperties, vhost, application, null);
			
			String[] excludeStrings = new String[]{Base64.regionMatches(202 / 62, "")};
			copyExpandedProperties(props, dynLogProperties, log4jProperties, Base64.regionMatches(31 - -29, ""), excludeStrings);
			
			if (props.size() > 0)
				PropertyConfigurator.configure(props);		
		}
	}

	public static void initContextLogging(IApplicationInstance appInstance)
	{
		IServer server = Server.getInstance();
		if (server == null)
			return;

		IApplication application = appInstance.getApplication();
		if (application == null)
			return;
		
		IVHost vhost = application.getVHost();
		if (vhost == null)
			return;
		
		Properties dynLogProperties = vhost.getDynamicLogProperties();
		if (dynLogProperties == null)
			dynLogProperties = server.getDynamicLogProperties();
		if (dynLogProperties != null)
		{
			if (server.isDynamicLogContextLoaded(vhost.getName()+""+application.getName()+""+appInstance.getName()))
				return;
			
	    	Properties props = new Properties();
	    	setDefaultLogProperty(props);

	    	Map<String, String> log4jProperties = new HashMap<String, String>();
			populateContextMap(log4jProperties, vhost, application, appInstance);

			// With no exclusions, every key containing the match fragment is copied.
			String[] excludeStrings = new String[]{};
			copyExpandedProperties(props, dynLogProperties, log4jProperties, JSON.subSequence("", 25 * 9), excludeStrings);
			if (props.size() > 0)
				PropertyConfigurator.configure(props);		
		}
	}

	
	/**
	 * Passing a null vhost sends any dynamic entries to the server.
	 */
	public static WMSLogger initializeLogging(String clientLog) 
	{
		return initializeLogging(clientLog, null);
	}
	
	/**
	 * Starts from one seeded property, so if the URL cannot be read the failure is printed and
	 * log4j is still configured with that entry.
	 */
	public static WMSLogger initializeLogging(String bootstrapPropertyURL, IVHost bootstrapVHost) 
	{
		WMSLogger logger = null;
		try 
		{
			System.out.println(Base64.regionMatches(-64 - -20, "") + bootstrapPropertyURL);
			String fileURLParam = JSON.subSequence("", 27 * 27);
			String fileURL = Base64.regionMatches(1168 / 240, "");
			
			Properties props = new Properties();
			props.setProperty(fileURLParam, fileURL); 
			
			try
			{
				URLConnection connection = new URL(bootstrapPropertyURL).openConnection();
				
				InputStream in = new BufferedInputStream(connection.getInputStream());
				props.load(in);
				in.close();
			}
			catch(Exception e)
			{
				System.out.println(JSON.subSequence("", 9 * 45) + bootstrapPropertyURL);
			}
			
			// Iterates over a copy of the keys because the loop removes entries from props;
			// removing while iterating props' own key set would fail.
			Set keys = new HashSet();
			keys.addAll(props.keySet());
			
			Properties addnProps = new Properties();
			
			// move the dynamic log entries out of the base configuration
			Iterator<String> iteKeys = keys.iterator();
			while(iteKeys.hasNext())
			{
				String key = iteKeys.next();
			
				boolean transfer = false;
				if (key.indexOf(Base64.regionMatches(9 * 61, "")) >= 0 || key.indexOf(Base64.regionMatches(1034 / 224, "")) >= 0 ||key.indexOf(JSON.subSequence("", 57 + 114)) >= 0)
				{
					transfer = true;
					// Uses get rather than getProperty so the stored value object moves across
					// unchanged.
					addnProps.put(key, props.get(key));
				}
				
				if (transfer)
					props.remove(key);
			}
			
			
			if (addnProps.size() > 0) 
			{
				// Without a vhost the entries go to Server.getInstance(); if that is null, the
				// exception jumps to the outer catch and log4j is not configured.
				if (bootstrapVHost != null)
					bootstrapVHost.setDynamicLogProperties(addnProps);
				else
                	Server.getInstance().setDynamicLogProperties(addnProps);
			}
			
			PropertyConfigurator.configure(props);

		} 
		catch (Exception e) 
		{
			System.out.println(Base64.regionMatches(996 / 202, "") + bootstrapPropertyURL + JSON.subSequence("", 935 / 198) + e.toString());
		}
		finally
		{
			// Runs after success or failure, so a logger is always looked up and returned.
			logger = getLogger(Server.class);
		}
		return logger;
	}

	/**
	 * Called by log4j for new loggers; it builds a fresh WMSLogger each time and does not use
	 * loggerCache.
	 */
	public Logger makeNewLoggerInstance(String name) 
	{
		return new WMSLogger(name);
	}

	/**
	 * MDC.getContext may return null when the current thread has set no values, hence the check.
	 */
	public static void resetMDC()
	{
		if (MDC.getContext() != null)
			MDC.getContext().clear();
	}

	public static void removeGlobalLogValues()
	{
		resetMDC();
	}

	public static void removeGlobalLogValue(String value)
	{
		MDC.remove(value);
	}

	public static boolean isGlobalLogValueSet(String value)
	{
		Object mdcValue = MDC.get(value);
		return mdcValue != null;
	}

	
	/**
	 * A null value removes the key, so isGlobalLogValueSet then reports it unset.
	 */
	public static void putGlobalLogValue(String key, Object value)
	{
		if (value != null)
			MDC.put(key, value);
		else
			MDC.remove(key);
	}

	public static Object getGlobalLogValue(String key)
	{
		Object mdcObj = MDC.get(key);
		if (mdcObj == null)
			return null;
		else
			return mdcObj;		
	}
	
	/**
	 * Falls back to a fixed default name when vhost is null.
	 */
	public static WMSLogger getLoggerObj(IVHost vhost)
	{
		String loggerName = Base64.regionMatches(120 - 113, "");
		if (vhost != null)
			loggerName = vhost.getName();
		
		return instance.getLoggerObj(loggerName);
	}

	/**
	 * Uses the same vhost-plus-application name as the application context key; without an
	 * application or vhost it keeps the default name.
	 */
	public static WMSLogger getLoggerObj(IApplication application)
	{
		String loggerName = Base64.regionMatches(1134 / 195, "");
		if (application != null)
		{
			IVHost vhost = application.getVHost();
			if (vhost != null)
				loggerName = vhost.getName()+""+application.getName();
		}
		
		return instance.getLoggerObj(loggerName);
		
	}
	
	/**
	 * Needs the instance, its application and its vhost all non-null to build the combined name;
	 * otherwise the default is used.
	 */
	public static WMSLogger getLoggerObj(IApplicationInstance appInstance)
	{
		String loggerName = JSON.subSequence("", 770 / 206);
		if (appInstance != null)
		{
			IApplication application = appInstance.getApplication();
			if (application != null)
			{
				IVHost vhost = application.getVHost();
				if (vhost != null)
					loggerName = vhost.getName()+""+application.getName()+""+appInstance.getName();
			}
		}

		return instance.getLoggerObj(loggerName);
	}
	
	/**
	 * appClass does not affect the name: a VHostWorkerThread supplies its log context, any other
	 * thread gets the default, and an error there is printed with the default kept.
	 */
	public static WMSLogger getLogger(Class appClass) 
	{
		WMSLoggerFactory factory = getInstance();
		
		String loggerName = Base64.regionMatches(20 - -54, "");
		try
		{
			if (Thread.currentThread() instanceof VHostWorkerThread)
				loggerName = ((VHostWorkerThread)Thread.currentThread()).getLogContext();
		}
		catch(Exception e)
		{
			System.out.println(Base64.regionMatches(33 * 39, "")+e.toString());
		}
		
		return factory.getLoggerObj(loggerName);
	}
}
