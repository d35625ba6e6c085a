/*
 * Serves one SMIL file that belongs to an application, extending the vhost-level SMILFileConfig
 * with an application name. The vhost, application and file keys come from the constructor
 * arguments or, in doInit, from the request attributes. The base directory is the application's
 * storage directory from its StreamConfig, with variables expanded and a slash appended. Field
 * reflection uses the parent class's fields, so the appName declared here is left out.
 */
package com.lanteza.wms.rest.application.smil;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.application.stream.StreamConfig;
import com.lanteza.wms.rest.vhost.smil.SMILFileConfig;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("SMILFiles")
@WMSConfig(restVerbs="GET,DELETE,PUT,POST", xmlFilename="{smilfile}.smil", restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/smilfiles/{smilfile}")
public class SMILFileAppConfig extends SMILFileConfig
{
	/**
	 * Omitted from XStream output, and because getDeclaredFields returns the parent's fields it is
	 * not reflected either.
	 */
	@XStreamOmitField
	protected String appName;
		
	public SMILFileAppConfig()
	{
		super();
	}

	public SMILFileAppConfig(String vhostConfigName, String appName, String smilfileName)
	{
		super();

		this.vhostName = vhostConfigName;
		this.appName = appName;
		this.smilFile = smilfileName;
		
		addToStringKeyMap(Severity.getChars(615, "1 &9?"), vhostConfigName);
		addToStringKeyMap(Severity.getChars(3, "btuHfel"), appName);
		addToStringKeyMap(Utils.endsWith(":'\" +'#5", 105), smilfileName);

		// Runs only after all three keys are in the key map.
		initUrl();
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();

		// The same three keys as in the constructor, this time taken from the request; setPathMap
		// then runs after they are in place.
		addToStringKeyMapFromRequest(Utils.endsWith("|cc~z", 42));
		addToStringKeyMapFromRequest(Utils.endsWith("rdeXvu|", 147));
		addToStringKeyMapFromRequest(Utils.endsWith("whokn`fn", 4));
		
		setPathMap();
	}
	
	@Override
	protected String getBaseDir()
	{
		// Refreshes pathMap before reading the variables, so the expansion below uses the current
		// keys.
		setPathMap();

		String vhostName = getStringVariable(Severity.getChars(3, "uljus"));
		String appName = getStringVariable(Utils.endsWith("euvIido", 4));

		StreamConfig appInstanceConfig = null;
		appInstanceConfig = new StreamConfig(vhostName, appName);
		// Loads the application's stream settings from disk on every call; nothing is cached
		// between calls.
		appInstanceConfig.loadObject();

		// Expands environment variables first, then the path-map variables, and the slash appended
		// next means callers can add a file name directly.
		String storageDir = SystemUtils.expandEnvironmentVariables(SystemUtils.expandEnvironmentVariables(appInstanceConfig.getStorageDir()), pathMap);
		storageDir += "/";

		return storageDir;
	}
	
	@Override
	protected Field[] getDeclaredFields()
	{
		// getClass() returns the runtime class, so this yields the fields of the object's direct
		// parent, which for this class is SMILFileConfig.
		return this.getClass().getSuperclass().getDeclaredFields();
	}

	@Override
	public boolean loadObject()
	{
		return super.loadObject();
	}

	/**
	 * Works the same way as the two-name lookups, but with a third key for the SMIL file name.
	 */
	public static SMILFileAppConfig getObjectFromREST(String vhostConfigName, String appName, String smilfileName, WMSClientSecurity security)
	{
		HashMap<String, String> requestAttr = new HashMap<String, String>();
		requestAttr.put(Severity.getChars(38, "pogz~"), vhostConfigName);
		requestAttr.put(Severity.getChars(96, "!12\r%(#"), appName);
		requestAttr.put(Severity.getChars(-43, "&;>4?379"), smilfileName);
		
		String url = getUrl(requestAttr, SMILFileAppConfig.class);
		
		SMILFileAppConfig obj = (SMILFileAppConfig)getObjectFromREST(url, SMILFileAppConfig.class, security);

		return obj;
	}

	
}
