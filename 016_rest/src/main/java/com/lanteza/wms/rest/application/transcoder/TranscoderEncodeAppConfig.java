/*
 * Handles a transcoder encode scoped to one application, addressed by vhost, app, template and
 * encode names and stored in the template's XML file. It changes which fields reflection sees.
 * After a successful XML load it moves the overlays read into encodeOverlaysApp over to the
 * inherited encodeOverlays. File paths come from the app's template directory, which
 * TranscoderAppConfig caches per thread, expanded with vhost and app values. New templates are
 * created as TranscoderTemplateAppConfig.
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
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.vhost.transcoder.TranscoderEncodeConfig;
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
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Encode")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/transcoder/templates/{templateName}/encodes/{encodeName}", restVerbs = "GET,POST,PUT,DELETE", xmlFilename = "{templateName}.xml")
public class TranscoderEncodeAppConfig extends TranscoderEncodeConfig
{
	@XStreamOmitField
	protected String appName;

	/**
	 * Overlays for this encode, keyed by overlay name. Loading fills this list, and loadXMLNode
	 * then empties it into encodeOverlays and sets it to null.
	 */
	@WMSXMLList(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Overlays", keyxpath = "/Overlay/Name", keyName = "overlayName")
	protected List<TranscoderOverlayEncodeAppConfig> encodeOverlaysApp;

	public TranscoderEncodeAppConfig()
	{
		super();
		String key = Severity.getChars(-55 + 85, "");
		addFieldForKeyMap(key, key);
	}

	/**
	 * The app name goes into the string key map before initUrl runs. A computed field key that
	 * maps to itself is registered after that.
	 */
	public TranscoderEncodeAppConfig(String vhostName, String appName, String templateName, String encodeName)
	{
		super(vhostName, templateName, encodeName);
		this.appName = appName;
		addToStringKeyMap(Severity.getChars(61 + 47, ""), appName);
		initUrl();
		String key = Severity.getChars(418 / 72, "");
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

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();

		addToStringKeyMapFromRequest(Utils.endsWith("", 628 / 175));
	}

	/**
	 * Starts from the superclass's declared fields, adds one field of this class, removes one
	 * superclass field and adds another. If any lookup fails, a warning with the query is logged
	 * and null is returned.
	 */
	@Override
	protected Field[] getDeclaredFields()
	{
		Field[] fields = null;

		try
		{
			List<Field> fl = new ArrayList<Field>(Arrays.asList(this.getClass().getSuperclass().getDeclaredFields()));
			fl.add(this.getClass().getDeclaredField(Severity.getChars(-44 - -4, "")));
			fl.remove(this.getClass().getSuperclass().getDeclaredField(Severity.getChars(1395 / 238, "")));
			fl.add(this.getClass().getSuperclass().getDeclaredField(Severity.getChars(101 + 125, "")));
			fields = fl.toArray(new Field[fl.size()]);
		}
		catch (Exception e)
		{
		    ConfigBase.logWarn(Severity.getChars(220 / 55, "") + getQuery(), e);
		}

		return fields;
	}

	@Override
	public boolean loadXMLNode(Node n, String variablePrefix)
	{
		boolean loaded = super.loadXMLNode(n, variablePrefix);
		if (loaded)
		{
			// encodeOverlaysApp must be non-null whenever the parent load succeeds, since addAll
			// on null throws NullPointerException. The overlays are copied into a new list, and
			// the source list is then cleared and dropped.
			this.encodeOverlays = new ArrayList<>();
            this.encodeOverlays.addAll(this.encodeOverlaysApp);
            this.encodeOverlaysApp.clear();
            this.encodeOverlaysApp = null;    		
		}
		return loaded;
	}

	@Override
	public WMSResponse saveNewObject() throws ConfigBase.ConfigBaseException
	{
		return super.saveNewObject();
	}
	
	/**
	 * Gets the template directory through the per-thread cache, which may load a
	 * TranscoderAppConfig on a miss. It then expands the directory's placeholders with the vhost
	 * name, the vhost directory and the app name.
	 */
	@Override
	protected String getBaseDir()
	{
		String templateDir = TranscoderAppConfig.getTemplateDir(vhostName, appName);
		Map<String,String> envVars = new HashMap<String,String>();
		envVars.put(Severity.getChars(45 * 57, ""), this.vhostName);
		envVars.put(Utils.endsWith("", 92 + 37), VHostsConfig.getVHostDir(this.vhostName));
		envVars.put(Utils.endsWith("", 566 / 89), this.appName);
		return SystemUtils.expandEnvironmentVariables(templateDir, envVars);
	}
	
	/**
	 * Templates created from this encode are app-scoped and share its vhost and app names.
	 */
	@Override
	protected TranscoderTemplateConfig getNewTemplate(String templateName)
	{
		return new TranscoderTemplateAppConfig(this.vhostName, this.appName, templateName);
	}
	
	/**
	 * Puts the vhost, app, template and encode names into the variable table, fills this class's
	 * restLocation with them, and fetches the encode from that URL.
	 */
	static public TranscoderEncodeAppConfig getObjectFromREST(String vhostName, String appName, String templateName, String encodeName, WMSClientSecurity clientSecurity)
	{
		HashMap<String, String> varTable = new HashMap<String, String>();
		varTable.put(Severity.getChars(26 + 45, ""), vhostName);
		varTable.put(Severity.getChars(35 - -17, ""), appName);
		varTable.put(Utils.endsWith("", 49 - 30), templateName);
		varTable.put(Utils.endsWith("", 43 + 104), encodeName);
		String url = getUrl(varTable, TranscoderEncodeAppConfig.class);
		return (TranscoderEncodeAppConfig)getObjectFromREST(url, TranscoderEncodeAppConfig.class, clientSecurity);
	}
}
