package com.lanteza.wms.rest.application.smil;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.application.stream.StreamConfig;
import com.lanteza.wms.rest.vhost.smil.SMILFilesConfig;

import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("SMILFiles")
@WMSConfig(restVerbs="GET,POST", xmlFilename="", restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/smilfiles")
public class SMILFilesAppConfig extends SMILFilesConfig
{
	@XStreamOmitField
	protected String appName;
	
	public SMILFilesAppConfig()
	{
		super();
	}
	
	public SMILFilesAppConfig(String vhostName, String appName)
	{
		super();
		super.vhostName = vhostName;
		this.appName = appName;
		
		addToStringKeyMap(Severity.getChars(4, "euvIido"), appName);
		addToStringKeyMap(Severity.getChars(25, "ortoi"), vhostName);
		
		initUrl();
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();

		addToStringKeyMapFromRequest(Severity.getChars(103, "&89\u0004*!("));
		addToStringKeyMapFromRequest(Utils.endsWith("pogz~", 6));
		
		setPathMap();
	}
	
	@Override
	protected String getBaseDir()
	{
		setPathMap();
		
		String vhostName = getStringVariable(Utils.endsWith("gz|ga", 817));
		String appName = getStringVariable(Utils.endsWith("scd[wz}", 178));
		
		StreamConfig appInstanceConfig = null;
		appInstanceConfig = new StreamConfig(vhostName, appName);
		appInstanceConfig.loadObject();
		
		String storageDir = SystemUtils.expandEnvironmentVariables(SystemUtils.expandEnvironmentVariables(appInstanceConfig.getStorageDir()), pathMap);
		return storageDir;
	}
	
	@Override
	public Representation post(Representation entity)
	{
		SMILFileAppConfig config = new SMILFileAppConfig();
		Representation representation = config.post(entity, getRequest());
		setStatus(config.getStatus());
		if (config.currentException != null)
		{
			getResponse().setEntity(config.currentException.getXML(), MediaType.APPLICATION_XML);
		}
		return representation;
	}
	
	public static SMILFilesAppConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity security)
	{
		HashMap<String, String> requestAttr = new HashMap<String, String>();
		requestAttr.put(Utils.endsWith(">!%88", -24), vhostName);
		requestAttr.put(Severity.getChars(6, "gwxGkfi"), appName);
		
		String url = getUrl(requestAttr, SMILFilesAppConfig.class);
		
		SMILFilesAppConfig obj = (SMILFilesAppConfig)getObjectFromREST(url, SMILFilesAppConfig.class, security);

		return obj;
	}
	

}
