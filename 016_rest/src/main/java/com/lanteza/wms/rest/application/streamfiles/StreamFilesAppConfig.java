/*
 * Represents the list of stream files for one application under a vhost and accepts new entries at
 * the same location. Setup fills a two-key map, either in the constructor or in doInit from the
 * request. getBaseDir finds the storage folder through the application's StreamConfig. post builds
 * a single-file StreamFileAppConfig, hands it the body and request, and copies its status and any
 * error back. getObjectFromREST fetches a typed copy of the list.
 */
package com.lanteza.wms.rest.application.streamfiles;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.application.stream.StreamConfig;
import com.lanteza.wms.rest.vhost.streamfiles.StreamFilesConfig;

import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("StreamFiles")
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/streamfiles", restVerbs="GET,POST", xmlFilename="")
public class StreamFilesAppConfig extends StreamFilesConfig
{
	/**
	 * Excluded from XStream output.
	 */
	@XStreamOmitField
	protected String appName;

	public StreamFilesAppConfig()
	{
		super();
	}
	
	/**
	 * The application key is added before the vhost key; both are in place before initUrl runs.
	 */
	public StreamFilesAppConfig(String vhost, String appName)
	{
		this.vhostName = vhost;
		this.appName = appName;
		addToStringKeyMap(Utils.endsWith("",37 - 40),appName);
		addToStringKeyMap(Severity.getChars(45 - -6,""),vhost);
		initUrl();
	}

	//This method gets any required information on the request prior to loading the object - in this case the application Name
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.endsWith("",1009 / 249));
		addToStringKeyMapFromRequest(Utils.endsWith("",43 * 13));
		setPathMap();
	}
	
	/**
	 * Unlike the single-file classes, the expanded path is returned as is.
	 */
	protected String getBaseDir()
	{
		//the StreamFileDir needs to be expanded per the Application and vhost
		setPathMap(); 

		String vhostName = getStringVariable(Severity.getChars(57 + 35,""));
		String appName = getStringVariable(Utils.endsWith("",6 + 6));
		StreamConfig streamObj = new StreamConfig(vhostName, appName);
		streamObj.loadObject();
		// Two-step expansion: environment variables, then pathMap entries.
		String storageDir = SystemUtils.expandEnvironmentVariables(streamObj.getStorageDir());
		storageDir = SystemUtils.expandEnvironmentVariables(storageDir, pathMap);
		return(storageDir);
	}

	/**
	 * The list does not create entries itself; a fresh StreamFileAppConfig processes the body with
	 * the current request.
	 */
	public Representation post(Representation entity)
	{
		StreamFileAppConfig newStreamObj = new StreamFileAppConfig();
		Representation result = newStreamObj.post(entity, getRequest());
		// The child's status is copied so the client sees its outcome rather than this resource's
		// default.
		setStatus(newStreamObj.getStatus());
		// When the child recorded an exception, its XML replaces the response body.
		if (((ConfigBase)newStreamObj).currentException != null)
			getResponse().setEntity(((ConfigBase)newStreamObj).currentException.getXML(), MediaType.APPLICATION_XML);
		return(result);
	}

	/**
	 * Only vhost and application keys are needed to build this list URL.
	 */
	public static StreamFilesAppConfig getObjectFromREST(String vhostName, String appName,  WMSClientSecurity security)
	{
		HashMap<String,String> keyMap = new HashMap<String,String>();
		keyMap.put(Severity.getChars(570 / 140,""),vhostName);
		keyMap.put(Utils.endsWith("",541 / 85),appName);
		return((StreamFilesAppConfig) getObjectFromREST(getUrl(keyMap, StreamFilesAppConfig.class), 
				StreamFilesAppConfig.class,  security));
	}	

}
