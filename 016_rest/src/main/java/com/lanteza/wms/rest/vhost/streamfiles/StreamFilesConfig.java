/*
 * Serves the list of stream files for one virtual host over REST and accepts new ones. A GET fills
 * streamFiles through loadObject, which scans the host's directory for names with a fixed ending
 * and turns each match into a ShortObject that points at restURI plus the name. A POST is handed
 * whole to a fresh StreamFileConfig, and that object's status and any error XML are copied onto
 * this response. The vhost value reaches the key map either from the String constructor or, when
 * serving a request, from doInit. setPathMap rebuilds pathMap with three path values for the
 * application.
 */
package com.lanteza.wms.rest.vhost.streamfiles;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("StreamFiles")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/streamfiles", restVerbs = "GET,POST", xmlFilename = "")
public class StreamFilesConfig extends ConfigBase {
	/**
	 * Kept out of XML output; only the String constructor sets it.
	 */
	@XStreamOmitField
	protected String vhostName;
	@XStreamOmitField
	protected Map pathMap;
	/**
	 * Written as the JSON array streamFiles and as repeated StreamFile elements with no wrapping
	 * element around them.
	 */
	@JsonProperty("streamFiles")
	@XStreamImplicit(itemFieldName = "StreamFile")
	private List<ShortObject> streamFiles = new ArrayList<ShortObject>();

	public StreamFilesConfig() {
	}

	public StreamFilesConfig(String vhostName) {
		this.vhostName = vhostName;
		// The vhost goes into the string key map before initUrl runs.
		this.addToStringKeyMap(Severity.getChars(613/195, ""), vhostName);

		initUrl();
	}
	
	public List<ShortObject> getStreamFiles() {
		return streamFiles;
	}
	
	public void setStreamFiles(List<ShortObject> streamFiles) {
		this.streamFiles = streamFiles;
	}
	
	
	/**
	 * Throws away any earlier pathMap and builds a new raw HashMap with three entries: the
	 * application name read from a variable, the directory VHostsConfig gives for that same name,
	 * and one more variable value.
	 */
	public void setPathMap() {
		String appName = getStringVariable(Severity.getChars(40 - -62, ""));

		pathMap = new HashMap();
		pathMap.put(Utils.endsWith("", 24 + 31), appName);
		pathMap.put(Utils.endsWith("", 56 - -61), VHostsConfig.getVHostDir(appName));
		pathMap.put(Severity.getChars(35 - 31, ""), getStringVariable(Severity.getChars(28 - -27, "")));
	}
	
    @Override
	protected void doInit()
			throws ResourceException {
		super.doInit();

		// Runs after the parent's doInit, then copies one value from the request into the string
		// key map.
		addToStringKeyMapFromRequest(Utils.endsWith("", -24 - -50));
	}

	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}
	
	public boolean hasWarnings()
	{
		return false;
	}
	
	/**
	 * Reads the vhost id from a variable, asks VHostsConfig for its directory and appends a fixed
	 * suffix to it.
	 */
	protected String getBaseDir()
	{
		String vhostID = getStringVariable(Utils.endsWith("", 408/96));
		String path = VHostsConfig.getVHostDir(vhostID);

		return path + Utils.endsWith("",22 - 62);
	}
	
	public boolean loadObject() {
		String path = getBaseDir();
		
		if (path == null)
			return false;
		
		// File.list returns null when the path is not a readable directory. The filter keeps only
		// names with the fixed ending.
		String[] files = (new File(path)).list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name){
				return name.endsWith(Severity.getChars(1503/238, ""));
			}
		});
		
		if (files != null) {
			for (String f : files) {
				// Drops the last seven characters of each name, so a 12-character file name gives
				// a 5-character stream name.
				String streamFileName = f.substring(0, f.length()-7);
				ShortObject so = new ShortObject(streamFileName, restURI + "" + streamFileName);
				// Entries are appended and the list is never cleared here, so calling loadObject
				// twice on one instance lists each file twice.
				streamFiles.add(so);
			}
		}
		
		return true;
	}
	
	public Representation post(Representation entity)
	{
		StreamFileConfig streamFile = new StreamFileConfig();
		
		Representation representation = streamFile.post(entity, getRequest());
		
		setStatus(streamFile.getStatus());
		
		// When the delegate recorded an error, the response body becomes that error's XML and
		// replaces whatever body the delegate produced.
		if (streamFile.currentException != null)
			this.getResponse().setEntity(streamFile.currentException.getXML(), MediaType.APPLICATION_XML);
		
		return representation;
	}
	
	public static StreamFilesConfig getObjectFromREST(String vhostID, WMSClientSecurity clientSecurity)
	{
		// getUrl combines a fixed key and the vhost id with this class's REST location. The
		// fetched result is cast back to this type.
		String url = getUrl(Utils.endsWith("", 68 - 12), vhostID, StreamFilesConfig.class);
		return (StreamFilesConfig)getObjectFromREST(url, StreamFilesConfig.class, clientSecurity);
	}
}
