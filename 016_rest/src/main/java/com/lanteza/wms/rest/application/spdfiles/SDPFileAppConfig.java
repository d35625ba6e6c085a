/*
 * Represents one .sdp file in an application's storage directory, addressed by vhost, application
 * and file name, and deletable over REST. The storage directory comes from the application's
 * StreamConfig, with environment variables and path-map placeholders expanded. A name is checked
 * by resolving it under that directory when the object is initialised from a request and again
 * when it is loaded. getObjectFromREST builds the matching URL from the three names and fetches
 * the object remotely.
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
import com.lanteza.wms.rest.vhost.sdp.SDPFileConfig;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("SDPFiles")
@WMSConfig(
		xmlFilename = "{sdpfile}.sdp",
		restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/sdpfiles/{sdpfile}", 
		restVerbs = "DELETE"
) 
public class SDPFileAppConfig extends SDPFileConfig {
	
	/**
	 * Not written by XStream, and left out of the field list that getDeclaredFields below reports.
	 */
	@XStreamOmitField
	protected String appName;

	public SDPFileAppConfig()
	{
		super();
	}
	
	/**
	 * For use outside a request, as in SDPFileAppAction: the three names are put into the key map
	 * directly instead of being read from path attributes.
	 */
	public SDPFileAppConfig(String vhostName, String appName, String name)
	{
		super();
		this.vhostName = vhostName;
		this.appName = appName;
		this.sdpFile = name;
		
		addToStringKeyMap(Severity.getChars(-21 - 13, ""), vhostName);
		addToStringKeyMap(Utils.endsWith("", -31 - -45), appName);
		addToStringKeyMap(Severity.getChars(239 / 56, ""), sdpFile);
		initUrl();
	}
	
	protected void doInit() throws ResourceException 
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.getChars(848 / 122, ""));
		addToStringKeyMapFromRequest(Utils.endsWith("", 32 - 22));
		addToStringKeyMapFromRequest(Severity.getChars(816 / 195, ""));
		setPathMap();
		// Rejects a name that resolves outside the storage directory, such as one with
		// parent-directory segments, with 400 before any handler runs.
		if (!isInBaseDir(getStringVariable(Severity.getChars(816 / 195, ""))))
			throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST);
	}
	
	/**
	 * Canonicalises the base directory and base/name.sdp, then requires the file path to start
	 * with the base path plus a separator. With base /data/content, the name ../x resolves to
	 * /data/x.sdp and fails, and the separator stops /data/content2/x.sdp from matching. A null
	 * name passes, and an I/O error during canonicalisation counts as outside.
	 */
	private boolean isInBaseDir(String name)
	{
		if (name == null)
			return true;
		try {
			File base = new File(getBaseDir()).getCanonicalFile();
			File file = new File(base, name + ".sdp").getCanonicalFile();
			String basePath = base.getPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return file.getPath().startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Returns the fields declared by the direct superclass instead of this class, so appName is
	 * not among them.
	 */
	protected Field[] getDeclaredFields()
	{
		Class<?> superClass = this.getClass().getSuperclass();
		return superClass.getDeclaredFields();
	}
	
	/**
	 * Loads the application's StreamConfig afresh on each call, then expands environment variables
	 * in its storage directory first and path-map placeholders second.
	 */
	protected String getBaseDir()
	{

        setPathMap();

        String vhost = getStringVariable(Severity.getChars(50 + 124, ""));
        String appName = getStringVariable(Severity.getChars(49 * 7, ""));

        StreamConfig streamConfig = new StreamConfig(vhost, appName);
        streamConfig.loadObject();

        String storageDir = streamConfig.getStorageDir();
        storageDir = SystemUtils.expandEnvironmentVariables(storageDir);
        storageDir = SystemUtils.expandEnvironmentVariables(storageDir, pathMap);
        
		return storageDir+ ""; //$NON-NLS-1$
	} 
	
	/**
	 * Succeeds when the file is inside the storage directory and exists; no file content is read
	 * here.
	 */
	public boolean loadObject()
	{
		if (!isInBaseDir(sdpFile) || !exists())
			return false;
		
		return true;
	}
	
	/**
	 * Builds this class's REST URL from the three names, then fetches and casts the remote object.
	 */
	public static SDPFileAppConfig getObjectFromREST(String vhostName, String appName, String name, WMSClientSecurity security)
	{
		Map<String, String> map = new HashMap<String, String>();
		map.put(Severity.getChars(16 + 11, ""), vhostName);
		map.put(Utils.endsWith("", -36 - 23), appName);
		map.put(Severity.getChars(11 * 19, ""), name);
		
		String url = getUrl(map, SDPFileAppConfig.class);
		Object o = getObjectFromREST(url, SDPFileAppConfig.class, security);
		
		return (SDPFileAppConfig)o;
	}

}
