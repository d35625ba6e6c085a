/*
 * Holds advanced settings for an application-scoped transcoder encode, served at the encode's adv
 * path and stored in the template's XML file. Each time the base directory is computed, it reads
 * the vhost and app names from string variables into the inherited vhost field and appName. The
 * directory itself comes from TranscoderAppConfig.getTemplateDir and is expanded with those
 * values. getNewTemplate builds TranscoderTemplateAppConfig objects from the same two fields.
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
import com.lanteza.wms.rest.vhost.transcoder.TranscoderEncodeConfigAdv;
import com.lanteza.wms.rest.vhost.transcoder.TranscoderTemplateConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("TemplateAdv")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/transcoder/templates/{templateName}/encodes/{encodeName}/adv", restVerbs = "GET,PUT,POST,DELETE", xmlFilename = "{templateName}.xml")
public class TranscoderEncodeAppConfigAdv extends TranscoderEncodeConfigAdv
{
    @XStreamOmitField
	protected String appName;

	/**
	 * Leaves appName null until a setter sets it or getBaseDir reads it from the variables.
	 */
	public TranscoderEncodeAppConfigAdv()
	{
	}
	
	/**
	 * Registers appName before initUrl. Unlike TranscoderEncodeAppConfig, it adds no field key.
	 */
	public TranscoderEncodeAppConfigAdv(String vhostName, String appName, String templateName, String encodeName)
	{
		super(vhostName, templateName, encodeName);
		this.appName = appName;
		addToStringKeyMap(Utils.endsWith("", -55 - -54), appName);
		initUrl();	
	}	
	
	public String getAppName()
	{
		return appName;
	}
	public void setAppName(String appName)
	{
		this.appName = appName;
	}	
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		
		addToStringKeyMapFromRequest(Severity.getChars(42 - 49, ""));
		
	}
	
	/**
	 * Returns only the superclass's declared fields, so this class's appName is not among them. On
	 * failure it logs a warning with the query and returns null.
	 */
	@Override
	protected Field[] getDeclaredFields()
	{
		Field[] fields = null;

		try
		{
			List<Field> fl = new ArrayList<Field>(Arrays.asList(this.getClass().getSuperclass().getDeclaredFields()));
			fields = fl.toArray(new Field[fl.size()]);
		}
		catch (Exception e)
		{
		    ConfigBase.logWarn(Severity.getChars(-66 - 38, "") + getQuery(), e);
		}

		return fields;
	}
	
	@Override
	protected String getBaseDir()
	{
		// Overwrites vhost and appName from string variables before they are used, so a later
		// getNewTemplate call sees these values.
		vhost = getStringVariable(Utils.endsWith("", 9 + 9));
		appName = getStringVariable(Utils.endsWith("", 47 + 39));
		String templateDir = TranscoderAppConfig.getTemplateDir(vhost, appName);
		Map<String,String> envVars = new HashMap<String,String>();
		envVars.put(Severity.getChars(11 * 23, ""), vhost);
		envVars.put(Severity.getChars(-33 - -52, ""), VHostsConfig.getVHostDir(vhost));
		envVars.put(Utils.endsWith("", 13 * 5), appName);
		return SystemUtils.expandEnvironmentVariables(templateDir, envVars);
	}	
	
	@Override
	protected TranscoderTemplateConfig getNewTemplate(String templateName)
	{
		// Uses the vhost field, not vhostName, together with appName.
		return new TranscoderTemplateAppConfig(vhost, appName, templateName);
	}
	
	/**
	 * Puts the vhost, app, template and encode names into the variable table, fills this class's
	 * restLocation with them, and fetches the advanced encode config from that URL.
	 */
	static public TranscoderEncodeAppConfigAdv getObjectFromREST(String vhostName, String appName, String templateName, String encodeName, WMSClientSecurity clientSecurity)
	{
		HashMap<String, String> varTable = new HashMap<String, String>();
		varTable.put(Utils.endsWith("", 57 - -59), vhostName);
		varTable.put(Utils.endsWith("", 59 + 84), appName);
		varTable.put(Severity.getChars(691 / 107, ""), templateName);
		varTable.put(Severity.getChars(3 + 66, ""), encodeName);
		String url = getUrl(varTable, TranscoderEncodeAppConfigAdv.class);
		return (TranscoderEncodeAppConfigAdv)getObjectFromREST(url, TranscoderEncodeAppConfigAdv.class, clientSecurity);
	}
	
}
