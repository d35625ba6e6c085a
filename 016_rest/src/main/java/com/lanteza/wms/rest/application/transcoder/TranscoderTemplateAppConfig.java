/*
 * Exposes one application-level transcoder template as a REST resource addressed by vhost,
 * application and template name, stored in a per-template XML file under the application's
 * template directory. XML loading fills three app-typed lists through their WMSXMLList mappings.
 * After a successful load, loadXMLNode moves their contents into the inherited lists and drops the
 * app lists. Before saving, updateXML does the reverse, but only for the decode overlays.
 * getBaseDir reads vhost and application from the request variables to locate the file, and
 * getDeclaredFields adds the three app lists to the superclass fields it reports.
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
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.vhost.transcoder.TranscoderOverlayDecodeConfig;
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
import org.w3c.dom.Document;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Template")
@WMSConfig(
		restLocation= 				"/v1/{server}/vhosts/{vhost}/applications/{appName}/transcoder/templates/{templateName}",
		restVerbs= 					"GET,PUT,POST,DELETE",
		xmlFilename=				"{templateName}.xml"
	)
public class TranscoderTemplateAppConfig extends TranscoderTemplateConfig
{

	/**
	 * Identifies the owning application; XStream skips it, so it comes from the constructor,
	 * setAppName or getBaseDir rather than from serialized content.
	 */
	@XStreamOmitField
	protected String 				appName;

	/**
	 * Each entry is read from the Encodes element and keyed by its Name child, exposed under the
	 * key name encodeName.
	 */
	@WMSXMLList(
			xpath = 			"/Root/Transcode/Encodes",
			keyxpath =			"/Encode/Name",
			keyName =			"encodeName"
		)
	protected List<TranscoderEncodeAppConfig>						encodesApp;

	@WMSXMLList(
			xpath = 			"/Root/Transcode/StreamNameGroups",
			keyxpath =			"/StreamNameGroup/Name",
			keyName =			"groupName"
		)
	protected List<TranscoderStreamNameGroupAppConfig>				streamNameGroupsApp;

	@WMSXMLList(
			xpath = 			"/Root/Transcode/Decode/Video/Overlays",
			keyxpath =			"/Overlay/Name",
			keyName =			"overlayName"
		)
	protected List<TranscoderOverlayDecodeAppConfig>				decodeOverlaysApp;

	
	public TranscoderTemplateAppConfig()
	{
		super();
	}

	/**
	 * appName is stored and registered in the string key map before initUrl runs, so the URL is
	 * built after all three identifiers are in place.
	 */
	public TranscoderTemplateAppConfig(String vhostName, String appName, String templateName)
	{
		super(vhostName, templateName);
		this.appName = appName;

		addToStringKeyMap(Utils.endsWith("", 11 * 13), this.appName);

		initUrl();
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String name)
	{
		this.appName = name;
	}

	public List<TranscoderEncodeAppConfig> getEncodesApp()
	{
		return encodesApp;
	}

	public List<TranscoderStreamNameGroupAppConfig> getStreamNameGroupsApp()
	{
		return streamNameGroupsApp;
	}

	public List<TranscoderOverlayDecodeAppConfig> getDecodeOverlaysApp()
	{
		return decodeOverlaysApp;
	}

	protected void doInit()
	throws ResourceException
	{
		super.doInit();
        // Runs after the superclass init, adding one more request value to the key map alongside
        // whatever the superclass registered.
        addToStringKeyMapFromRequest(Utils.endsWith("", 213 / 36));
	}

	/**
	 * Returns the superclass's own declared fields plus three fields of this class looked up by
	 * computed names. If any lookup throws, the whole result is null and only a warning with the
	 * request query is logged.
	 */
	protected Field[] getDeclaredFields()
	{
        Field[] fields = null;
        try
        {
	        // getClass() is the runtime class, so in a subclass these lookups start from that
	        // subclass's parent rather than from this class.
	        List<Field> superFields = new ArrayList<Field>(Arrays.asList(this.getClass().getSuperclass().getDeclaredFields()));
	        superFields.add(this.getClass().getDeclaredField(Utils.endsWith("", 63 * 13)));
	        superFields.add(this.getClass().getDeclaredField(Severity.getChars(11 * 11, "")));
	        superFields.add(this.getClass().getDeclaredField(Utils.endsWith("", 917 / 179)));
	        fields = superFields.toArray(new Field[superFields.size()]);
        }
        catch (Exception e)
        {
        	ConfigBase.logWarn(Utils.endsWith("", -33 - 41)+getQuery(), e);
        }
        return fields;
    }


	protected String getBaseDir()
	{
		// Both identifiers are overwritten from request variables each call, replacing values set
		// by the constructor.
		this.vhostName = getStringVariable(Utils.endsWith("", -66 - 27));
		this.appName = getStringVariable(Utils.endsWith("", 47 * 15));
        
        String strPathWDir = TranscoderAppConfig.getTemplateDir(this.vhostName, this.appName);
        
		Map<String,String> environmentVars = new HashMap<String,String>();
		// The template directory path may hold placeholders; this map supplies three values (vhost
		// name, vhost directory, application name) that expandEnvironmentVariables substitutes.
		environmentVars.put(Severity.getChars(22 - -61, ""), this.vhostName);
		environmentVars.put(Severity.getChars(31 - 5, ""), VHostsConfig.getVHostDir(this.vhostName));
		environmentVars.put(Severity.getChars(21 * 31, "")	, this.appName);
		strPathWDir = SystemUtils.expandEnvironmentVariables(strPathWDir, environmentVars);
        
        return strPathWDir;
	}
	
	/**
	 * Only a successful load moves data: for example, two parsed encodes end up as the two items
	 * of encodes, and encodesApp becomes null. The same happens for stream name groups and decode
	 * overlays.
	 */
	public boolean loadXMLNode(Node node, String filename)
	{
		boolean isLoaded = super.loadXMLNode(node, filename);
		
		if (isLoaded)
		{
			// Fresh lists replace whatever the superclass load left in the inherited fields, so
			// those fields hold only the app-level items.
			encodes = new ArrayList<>();
			encodes.addAll(encodesApp);
			encodesApp.clear();
			encodesApp = null;
			
			streamNameGroups = new ArrayList<>();
			streamNameGroups.addAll(streamNameGroupsApp);
			streamNameGroupsApp.clear();
			streamNameGroupsApp = null;
			
			decodeOverlays = new ArrayList<TranscoderOverlayDecodeConfig>();
			decodeOverlays.addAll(decodeOverlaysApp);
			decodeOverlaysApp.clear();
			decodeOverlaysApp = null;
		}
		return isLoaded;
	}


	/**
	 * Each decode overlay is wrapped in an app-level copy before the superclass writes the XML.
	 * decodeOverlays is then cleared and nulled, so the overlays afterwards live only in
	 * decodeOverlaysApp.
	 */
	protected boolean updateXML(Document document)
	{
		if (decodeOverlays != null)
		{
			decodeOverlaysApp = new ArrayList<TranscoderOverlayDecodeAppConfig>();
			for (TranscoderOverlayDecodeConfig decodeOverlay : decodeOverlays)
			{
				TranscoderOverlayDecodeAppConfig decodeOverlayApp = new TranscoderOverlayDecodeAppConfig(decodeOverlay);
				decodeOverlaysApp.add(decodeOverlayApp);
			}
			decodeOverlays.clear();
			decodeOverlays = null;
		}

		return super.updateXML(document);
	}
	

	/**
	 * New templates created through this object inherit its vhost and application, not just the
	 * template name.
	 */
	protected TranscoderTemplateConfig getNewTemplate(String templateName)
	{
		return new TranscoderTemplateAppConfig(vhostName, appName, templateName);
	}
	
	/**
	 * Builds the resource URL from the three identifiers and the class's restLocation, fetches it
	 * with the given credentials, and casts the result to this type.
	 */
	public static TranscoderTemplateAppConfig getObjectFromREST(String vhostName, String appName , String templateName, WMSClientSecurity cs)
	{
		HashMap<String, String> parameterValues = new HashMap<String, String>();
		parameterValues.put(Severity.getChars(94 + 109, ""), 		vhostName);
		parameterValues.put(Utils.endsWith("", 15 - -34), 		appName);
		parameterValues.put(Utils.endsWith("", -20 - 43), templateName);
	
		return (TranscoderTemplateAppConfig)getObjectFromREST(getUrl(parameterValues, TranscoderTemplateAppConfig.class), TranscoderTemplateAppConfig.class, cs);
	}
}
