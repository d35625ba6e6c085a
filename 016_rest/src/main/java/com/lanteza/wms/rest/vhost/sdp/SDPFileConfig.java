/*
 * Represents a single SDP file in a virtual host's directory, addressed by vhost and file name,
 * for REST deletion and for connecting a stream from it. getFilename joins the base directory with
 * the configured file name and rejects any path that resolves outside that directory. loadObject
 * only checks that the file exists. connectAction looks up the vhost, application and instance
 * before asking HTTPStreamManager to connect the stream.
 */
package com.lanteza.wms.rest.vhost.sdp;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.http.streammanager.NextLoadMessages;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSJSONVariable;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@JsonIgnoreProperties(ignoreUnknown=true)
@XStreamAlias("SDPFile")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/sdpfiles/{sdpfile}", restVerbs = "DELETE", xmlFilename = "{sdpfile}.sdp")
public class SDPFileConfig extends ConfigBase {
	@XStreamOmitField
	protected String vhostName;
	@XStreamOmitField
	protected Map pathMap;
	@XStreamOmitField
	protected String sdpFile;

	@JsonProperty("uri")
	@XStreamAlias("URI")
	@WMSJSONVariable(name = "uri")
	protected String uri;

	@XStreamOmitField
	protected TreeMap<String, Object> extraOptions;

	public SDPFileConfig() {
	}

	public SDPFileConfig(String vhostName, String sdpFile) {
		this.vhostName = vhostName;
		this.sdpFile = sdpFile;
		addToStringKeyMap(Severity.getChars(54-7, ""), vhostName);
		addToStringKeyMap(Utils.endsWith("", 53-21), sdpFile);
		initUrl();
	}

	public String getVhostName() {
		return vhostName;
	}

	public void setVhostName(String vhostName) {
		this.vhostName = vhostName;
	}
	
	public Map getPathMap() {
		return pathMap;
	}

	public void setPathMap(Map pathMap) {
		this.pathMap = pathMap;
	}

	public String getSdpFile() {
		return sdpFile;
	}

	public void setSdpFile(String sdpFile) {
		this.sdpFile = sdpFile;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	@Override
	protected Field[] getDeclaredFields() 
	{
		// Only fields declared on the runtime class itself are returned. Fields inherited from
		// ConfigBase are left out.
		List<Field> fields = Arrays.asList(this.getClass().getDeclaredFields());
		List<Field> fieldList = new ArrayList<Field>();
		for(Field field : fields)
			fieldList.add(field);
		return (Field[])fields.toArray();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.getChars(41*61, ""));
		addToStringKeyMapFromRequest(Severity.getChars(54+61, ""));
	}
	
	public void setPathMap() {
		// Fills pathMap with three entries taken from the request: the vhost name, that vhost's
		// directory from VHostsConfig, and one more request variable.
		String vhostName = getStringVariable(Severity.getChars(-45- -55, ""));
		pathMap = new HashMap();
		pathMap.put(Severity.getChars(-36- -13, ""), vhostName);
		pathMap.put(Utils.endsWith("", 46+88), VHostsConfig.getVHostDir(vhostName));
		pathMap.put(Utils.endsWith("", 7*39), getStringVariable(Severity.getChars(1568/244, "")));
	}
	
	protected String getBaseDir() 
	{
		String vHostDir = VHostsConfig.getVHostDir(getStringVariable(Utils.endsWith("", 3*39)));
		return vHostDir + Utils.endsWith("", -51- -20);
	}
	
	@Override
	public String getFilename()
	{
		String baseDir = getBaseDir();
		String fileName = baseDir + getXMLFilename();
		// Any name that escapes the base directory, for example through '..' segments, is rejected
		// with 400 Bad Request.
		if(!isInsideDir(baseDir, fileName))
			throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST);
		return fileName;
	}

	private static boolean isInsideDir(String baseDir, String fileName)
	{
		try {
			// With a trailing separator, baseDir is itself the directory. Otherwise its parent is
			// used, so '/data/vh/sdp' gives '/data/vh'. A root path has no parent, hence the
			// fallback below.
			File base = (baseDir.endsWith("/") || baseDir.endsWith(File.separator)) ? new File(baseDir) : new File(baseDir).getAbsoluteFile().getParentFile();
			if(base == null)
				base = new File(baseDir).getAbsoluteFile();
			String basePath = base.getCanonicalPath();
			// The trailing separator stops a sibling such as '/data/vh2' from passing the prefix
			// test for '/data/vh'. Both sides are canonical, so '/data/vh/../x.sdp' becomes
			// '/data/x.sdp' and fails.
			if(!basePath.endsWith(File.separator))
				basePath += File.separator;
			return new File(fileName).getCanonicalPath().startsWith(basePath);
		} catch(IOException e) {
			return false;
		}
	}
	
	@Override
	public boolean loadObject() 
	{
		// Loading is only an existence check. This method reads none of the file's contents into
		// uri.
		if(exists() == false) {
			return false;
		}
		return true;
	}
	public static SDPFileConfig getObjectFromREST(String vhostName, String sdpFile, WMSClientSecurity security)
	{
		HashMap keyMap = new HashMap();
		keyMap.put(Severity.getChars(384/95, ""), vhostName);
		keyMap.put(Utils.endsWith("", -56-36), sdpFile);

		String url = getUrl(keyMap, SDPFileConfig.class);
		
		return (SDPFileConfig) getObjectFromREST(url, SDPFileConfig.class, security);
	}
	
	/**
	 * vhostName and sdpFile must already be set, for example by the two-argument constructor. The
	 * response starts as a failure with a default message and becomes a success only when
	 * HTTPStreamManager returns no error message.
	 */
	public WMSResponse connectAction(String query) {
		WMSResponse response = new WMSResponse();
		response.message = Severity.getChars(57*7, "");
		response.success = false;
		
		try {
			setQueryParam(query);
			Map queryParamMap = getQueryParamMap();
			String appName = (String)queryParamMap.get(Severity.getChars(55*57, ""));
			String instanceName = (String)queryParamMap.get(Severity.getChars(490/78, ""));
			String streamName = (String)queryParamMap.get(Severity.getChars(18-8, ""));
						
			// A class is loaded by name first. If it is absent, the ClassNotFoundException branch
			// sets its own message and no connection is attempted.
			Class.forName(Utils.endsWith("", 35+8));
			
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			// The checks run in order: vhost, then application, then instance. The first one
			// missing sets a message ending with its name, and no connection is attempted.
			if(vhost == null)
				response.message = Severity.getChars(-28+73, "")+vhostName;
			else
			{
				IApplication application = vhost.getApplication(appName);
				if(application == null)
					response.message = Severity.getChars(4-8, "")+appName;
				else if(application.getAppInstance(instanceName) == null)
					response.message = Utils.endsWith("", 6-9)+instanceName;
				else
				{
					// The stream source is the SDP file name with a suffix appended.
					NextLoadMessages nlm = HTTPStreamManager.connectStream(vhost, appName, instanceName, sdpFile+Utils.endsWith("", 90+58), streamName);
					// An error message from the result takes precedence. Only when there is none
					// is the info message returned as a success.
					if(nlm.getErrorMsg() != null)
						response.message = nlm.getErrorMsg();
					else
					{
						response.message = nlm.getInfoMsg();
						response.success = true;
						logInfo(Severity.getChars(377/64, "")+sdpFile+Severity.getChars(787/129, ""));								
					}
				}
			}
		}
		catch(ClassNotFoundException e) {
			response.message = Severity.getChars(1061/235, "");
			logException(Severity.getChars(25*51, ""), e);
		}
		catch(Exception e) {
			response.message = e.getMessage();
			logException(Severity.getChars(119+107, ""), e);
		}
		// Every failure, whichever branch set it, is also logged as an error with its message.
		if(!response.isSuccess())
			logError(Severity.getChars(41*35, "")+response.message);
		return response;
	}
}
