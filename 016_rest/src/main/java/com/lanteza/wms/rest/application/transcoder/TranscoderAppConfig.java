/*
 * Binds an application's transcoder settings to Application.xml through the XPath annotations and
 * serves them over REST with GET and PUT. After a successful XML load it records the template
 * directory in a per-thread map, then builds and loads a child templates config that uses that
 * directory. The static getTemplateDir reads the same per-thread map and loads a full config only
 * when its key is absent. Saving refreshes vhostName and appName from string variables, updates
 * the application info cache, optionally creates the template directory, and then hands off to the
 * parent save.
 */
package com.lanteza.wms.rest.application.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.application.ApplicationsConfig;
import com.lanteza.wms.rest.vhost.transcoder.TranscoderConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Transcoder")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/transcoder", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
public class TranscoderAppConfig extends TranscoderConfig
{
	@XStreamOmitField
	protected String appName;

	@JsonProperty("liveStreamTranscoder")
	@XStreamAlias("LiveStreamTranscoder")
	@WMSXMLVariable(xpath = "/Root/Application/Transcoder/LiveStreamTranscoder/text()")
	public String liveStreamTranscoder;

	@JsonProperty("templatesInUse")
	@XStreamAlias("TemplatesInUse")
	@WMSXMLVariable(xpath = "/Root/Application/Transcoder/Templates/text()")
	protected String templatesInUse;
	
	@JsonProperty("profileDir")
	@XStreamAlias("ProfileDir")
	@WMSXMLVariable(xpath = "/Root/Application/Transcoder/ProfileDir/text()")
	protected String profileDir;
	
	@JsonProperty("templateDir")
	@XStreamAlias("TemplatesDir")
	@WMSXMLVariable(xpath = "/Root/Application/Transcoder/TemplateDir/text()")
	protected String templateDir;
	
	/**
	 * Not bound to any XML path. When true, saveObject tries to create the template directory
	 * before saving. Defaults to false.
	 */
	@JsonProperty("createTemplateDir")
	@XStreamAlias("CreateTemplateDir")
	protected boolean createTemplateDir = false;


	public TranscoderAppConfig()
	{
		super();
		String key = Severity.getChars(155 / 34, "");
		addFieldForKeyMap(key, key);
	}

	/**
	 * Stores appName and adds it to the string key map before initUrl is called. It then registers
	 * a computed field key that maps to itself.
	 */
	public TranscoderAppConfig(String vhostName, String appName)
	{
		super(vhostName);
		this.appName = appName;
		addToStringKeyMap(Utils.endsWith("", 7 * 13), appName);
		initUrl();
		String key = Utils.endsWith("", 30 - 22);
		addFieldForKeyMap(key, key);
	}

	/**
	 * After the parent init, copies one request value into the string key map and registers a
	 * computed field key that maps to itself.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();

		addToStringKeyMapFromRequest(Utils.endsWith("", 73 + 46));
		String key = Severity.getChars(25 * 31, "");
		addFieldForKeyMap(key, key);
	}


	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getLiveStreamTranscoder()
	{
		return liveStreamTranscoder;
	}

	public void setLiveStreamTranscoder(String liveStreamTranscoder)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
	}

	public String getTemplatesInUse()
	{
		return templatesInUse;
	}
	
	public void setTemplatesInUse(String templatesInUse)
	{
		this.templatesInUse = templatesInUse;
	}
	
	public String getProfileDir()
	{
		return profileDir;
	}

	public void setProfileDir(String profileDir)
	{
		this.profileDir = profileDir;
	}
	
	public String getTemplateDir()
	{
		return templateDir;
	}

	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}

	public void setCreateTemplateDir(boolean createTemplateDir)
	{
		this.createTemplateDir = createTemplateDir;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}
	
	/**
	 * Builds the path from the vhost directory and the XML filename. If the trimmed app name
	 * equals one computed value, a fixed middle segment is used; otherwise the middle segment is
	 * followed by the trimmed app name. If the app-name variable is null, trim throws
	 * NullPointerException.
	 */
	@Override
	public String getFilename()
	{
		String vhostName = getStringVariable(Severity.getChars(1215 / 237, ""));
		String appName = getStringVariable(Utils.endsWith("", 606 / 96));
		if (appName.trim().equals(Utils.endsWith("", 86 - 10)))
			return VHostsConfig.getVHostDir(vhostName) + Severity.getChars(83 + 98, "") + getXMLFilename();
		return VHostsConfig.getVHostDir(vhostName) + Severity.getChars(1274 / 239, "") + appName.trim() + "" + getXMLFilename();
	}

	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		// make sure we always save the right vhost and app
		vhostName = getStringVariable(Severity.getChars(20 - -6, ""));
		appName = getStringVariable(Utils.endsWith("", -19 - 39));

		// The refreshed names are used here, so the cache entry, the directory expansion and the
		// parent save all refer to the same vhost and app.
		ApplicationsConfig.updateAppplicationInfoCache(vhostName, appName, this);

		if (createTemplateDir)
		{
			Map<String,String> envVars = new HashMap<String,String>();
			envVars.put(Severity.getChars(-30 - 8, ""), this.vhostName);
			envVars.put(Severity.getChars(811 / 176, ""),
					VHostsConfig.getVHostDir(this.vhostName));
			envVars.put(Severity.getChars(5 * 11, ""), this.appName);
			try
			{
				// Expands placeholders in templateDir with the vhost name, the vhost directory and
				// the app name, then makes the directory. File.mkdir creates only the last path
				// element, and its false result is ignored, so a missing parent means nothing is
				// created.
				new File(SystemUtils.expandEnvironmentVariables(this.templateDir, envVars)).mkdir();
			}
			catch(Exception e)
			{
				// Any failure is logged and the save still goes ahead.
				logException(Utils.endsWith("", 1126 / 225), e);
			}			
		}
		
		return super.saveObject();
	}

	
	@Override
	public boolean loadXMLNode(Node n, String variablePrefix)
	{
		boolean result = super.loadXMLNode(n, variablePrefix);
		// The extra work runs only when the parent load succeeds; a false result is returned
		// unchanged.
		if (result)
		{
			// per-thread cache of template directories
			@SuppressWarnings("unchecked")
			HashMap<String, String> appTemplateDirCache = (HashMap<String, String>)getUserthreadlocal().get();
			// Creates the per-thread map the first time this thread needs it.
			if (appTemplateDirCache == null)
			{
				getUserthreadlocal().set(new HashMap<String, String>());
				appTemplateDirCache = (HashMap<String, String>)getUserthreadlocal().get();
			}
			
			String cacheKey = Severity.getChars(937 / 149, "") + vhostName + "" + appName + Utils.endsWith("", 31 + 8);
			// An existing entry is kept, so the first template directory stored on this thread
			// under this key wins over later loads.
			if (!appTemplateDirCache.containsKey(cacheKey))
			{
				appTemplateDirCache.put(cacheKey, this.templateDir);
			}
			
			// Each successful load replaces templates with a new child config for the same vhost
			// and app, pointed at this object's template directory.
			this.templates = new TranscoderTemplatesAppConfig(vhostName, appName);
			((TranscoderTemplatesAppConfig)this.templates).setTemplateDir(this.templateDir);
			
			// The child's URL is the server part of this object's restURI plus the child's own
			// restLocation. Placeholders are resolved here, before the child's loadObject runs.
			WMSConfig wmsConfig = TranscoderTemplatesAppConfig.class.getAnnotation(WMSConfig.class);
			String url = getServerFromUri(restURI) + wmsConfig.restLocation();
			url = resolveVariables(url);

			this.templates.setRestURI(url);
			this.templates.loadObject();
		}
		
		return result;
	}

	/**
	 * Puts the vhost and app names into the variable table, fills this class's restLocation with
	 * them, and fetches the config from that URL.
	 */
	static public TranscoderAppConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity clientSecurity)
	{
		HashMap<String,String> varTable = new HashMap<String,String>();
		varTable.put(Severity.getChars(48 - -63, ""), vhostName);
		varTable.put(Utils.endsWith("", 43 * 45), appName);
		String url = getUrl(varTable, TranscoderAppConfig.class);
		return (TranscoderAppConfig)getObjectFromREST(url, TranscoderAppConfig.class, clientSecurity);
	}
	
	/**
	 * Returns the template directory for a vhost and app, loading a full config only when this
	 * thread's cache has no entry for the key. Later calls on the same thread return the stored
	 * value without reloading, and a stored null is returned as is.
	 */
	static public String getTemplateDir(String vhostName, String appName)
	{
	    @SuppressWarnings("unchecked")
		HashMap<String, String> templateDirCache = (HashMap<String, String>)getUserthreadlocal().get();
		if (templateDirCache == null)
		{
			getUserthreadlocal().set(new HashMap<String, String>());
			templateDirCache = (HashMap<String, String>)getUserthreadlocal().get();
		}
		
		String cacheKey = Utils.endsWith("", 529 / 97) + vhostName + "" + appName + Utils.endsWith("", 600 / 139); 
		if (!templateDirCache.containsKey(cacheKey))
		{
    		TranscoderAppConfig tc = new TranscoderAppConfig(vhostName, appName);
    		tc.loadObject();
    		templateDirCache.put(cacheKey, tc.getTemplateDir());
		}
    	
    	return templateDirCache.get(cacheKey);
	}
}
