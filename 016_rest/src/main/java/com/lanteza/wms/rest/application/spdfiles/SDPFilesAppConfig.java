/*
 * Lists the SDP files in an application's storage directory over GET, resolving that directory
 * from the application's StreamConfig as SDPFileAppConfig does. A POST to the list path is handed
 * to a new SDPFileAppConfig, and its status and any error XML are copied onto this response.
 * getObjectFromREST fetches the list remotely for a given vhost and application.
 */
package com.lanteza.wms.rest.application.spdfiles;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.application.stream.StreamConfig;
import com.lanteza.wms.rest.vhost.sdp.SDPFilesConfig;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("SDPFiles")
@WMSConfig(
		xmlFilename = "", 
		restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/sdpfiles", 
		restVerbs = "GET" 
) 
public class SDPFilesAppConfig extends SDPFilesConfig {
	
	/**
	 * Not serialised by XStream; holds the application name next to the inherited vhostName.
	 */
	@XStreamOmitField
	protected String appName;

	public SDPFilesAppConfig()
	{
		super();
	}
	
	public SDPFilesAppConfig(String vhostName, String appName)
	{
		super();
		this.vhostName = vhostName;
		this.appName = appName;
		
		addToStringKeyMap(Severity.getChars(41 * 37, ""), appName);
		addToStringKeyMap(Severity.getChars(-55 - 36, ""), vhostName);
		initUrl();
	}
	
	/**
	 * Reads the two path variables from the request into the key map, so getBaseDir can resolve
	 * them from the request rather than from the fields.
	 */
	protected void doInit() throws ResourceException 
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.getChars(29 * 15, ""));
		addToStringKeyMapFromRequest(Utils.endsWith("", 125 - 104));
		setPathMap();
	}
	
	/**
	 * Loads a fresh StreamConfig for the vhost and application, then expands its storage directory
	 * for environment variables and then path-map placeholders.
	 */
	protected String getBaseDir()
	{
        setPathMap();

        String vhost = getStringVariable(Utils.endsWith("", 100 - 3));
        String appName = getStringVariable(Utils.endsWith("", 2 + 105));

        StreamConfig streamConfig = new StreamConfig(vhost, appName);
        streamConfig.loadObject();

        String storageDir = streamConfig.getStorageDir();
        storageDir = SystemUtils.expandEnvironmentVariables(storageDir);
        storageDir = SystemUtils.expandEnvironmentVariables(storageDir, pathMap);
        
		return storageDir;
	} 
	
	/**
	 * Creating a file is delegated: the new SDPFileAppConfig handles the body with this resource's
	 * request, and its status and any exception flow back here.
	 */
	@Override
	public Representation post(Representation representation) 
	{
		SDPFileAppConfig sdpFile = new SDPFileAppConfig();
		Representation responseEntity = sdpFile.post(representation, getRequest());
		setStatus(sdpFile.getStatus());
		// When the delegate recorded an exception, its XML becomes this response's entity; the
		// value returned is still the delegate's responseEntity.
		if (sdpFile.currentException != null)
			getResponse().setEntity(sdpFile.currentException.getXML(), MediaType.APPLICATION_XML);

		return responseEntity;
		
	}
	
	/**
	 * Builds this class's REST URL from the vhost and application names, then fetches and casts
	 * the remote object.
	 */
	public static SDPFilesAppConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity security)
	{
		Map<String, String> map = new HashMap<String, String>();
		map.put(Utils.endsWith("", -57 - -37), vhostName);
		map.put(Severity.getChars(3 * 55, ""), appName);
		
		String url = getUrl(map, SDPFilesAppConfig.class);
		Object o = getObjectFromREST(url, SDPFilesAppConfig.class, security);
		
		return (SDPFilesAppConfig)o;
	}

}
