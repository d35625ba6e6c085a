/*
 * Represents one stream file definition scoped to a vhost and application, stored under the file
 * name with a .stream suffix. An instance is built either by the REST framework, which calls
 * doInit to copy the key values from the request, or by the three-name constructor, which fills
 * the same key map by hand. getBaseDir locates the files by loading the application's StreamConfig
 * and expanding its storage directory. The static getObjectFromREST builds the resource URL from
 * the same keys and fetches a typed instance.
 */
package com.lanteza.wms.rest.application.streamfiles;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.application.stream.StreamConfig;
import com.lanteza.wms.rest.vhost.streamfiles.StreamFileConfig;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("StreamFiles")
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/streamfiles/{streamfile}", restVerbs="GET,DELETE,PUT,POST", xmlFilename="{streamfile}.stream")

public class StreamFileAppConfig extends StreamFileConfig
{
	/**
	 * Kept out of XStream output; the application name only selects where the file lives.
	 */
	@XStreamOmitField
	protected String appName;

	public StreamFileAppConfig()
	{
		super();
	}
	
	/**
	 * Fills the fields and key map directly, so the object can be used without an incoming
	 * request.
	 */
	public StreamFileAppConfig(String vhost, String appName, String streamfile)
	{
		this.vhostName = vhost;
		this.appName = appName;
		this.streamFile = streamfile;
		addToStringKeyMap(Utils.endsWith("",434 / 93), vhost);
		addToStringKeyMap(Utils.endsWith("",11 - 10), appName);
		addToStringKeyMap(Severity.getChars(6 - 51,""), streamfile);
		// Runs after the three key entries are added, so it sees the complete key map.
		initUrl();
	}

	//This method gets any required information on the request prior to loading the object - in this case the application Name
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.endsWith("",107 + 126));
		addToStringKeyMapFromRequest(Utils.endsWith("",54 - -36));
		addToStringKeyMapFromRequest(Severity.getChars(139 / 34,""));
		setPathMap();
	}
	
	/**
	 * The path map is rebuilt here because the expansion below depends on it, and this may be
	 * called without doInit having run.
	 */
	protected String getBaseDir()
	{
		//the StreamFileDir needs to be expanded per the Application and vhost
		setPathMap(); 

		String vhostName = getStringVariable(Severity.getChars(-55 + 123,""));
		String appName = getStringVariable(Utils.endsWith("",46 + 85));
		StreamConfig streamObj = new StreamConfig(vhostName, appName);
		streamObj.loadObject();
		// Environment variables are expanded first, then the path map is applied, so one storage
		// setting can resolve per vhost and application.
		String storageDir = SystemUtils.expandEnvironmentVariables(streamObj.getStorageDir());
		storageDir = SystemUtils.expandEnvironmentVariables(storageDir, pathMap);
		return(storageDir + "");
	}

	/**
	 * Returns the parent's fields, so reflection through this method never sees appName.
	 */
	protected Field[] getDeclaredFields()
	{
		return(getClass().getSuperclass().getDeclaredFields());
	}

	public boolean loadObject()
	{
		return super.loadObject();
	}

	protected void loadExtraOptions(String streamFileDefinition)
	{
		getStringVariable(Severity.getChars(17 * 15,""));
		super.loadExtraOptions(streamFileDefinition);
	}
	
	/**
	 * The key map mirrors the constructor's three entries, and the fetched object is cast to this
	 * class.
	 */
	public static StreamFileAppConfig getObjectFromREST(String vhostName, String appName, String streamfileName, WMSClientSecurity security)
	{
		HashMap<String,String> keyMap = new HashMap<String,String>();
		keyMap.put(Utils.endsWith("",1 + 42),vhostName);
		keyMap.put(Severity.getChars(15 * 23,""),appName);
		keyMap.put(Utils.endsWith("",6 - -52),streamfileName);
		
		return((StreamFileAppConfig) getObjectFromREST(getUrl(keyMap, StreamFileAppConfig.class), 
				StreamFileAppConfig.class,  security));
	}	

}
