/*
 * Lists the SMIL files of one virtual host for REST GET and passes POST on to a single-file
 * config. The vhost name comes from the constructor or, on the server side, from the request in
 * doInit. It is stored in the string key map and read back through getStringVariable when
 * getBaseDir resolves the host directory. loadObject scans that directory with a name-suffix
 * filter and adds one ShortObject per match, linked under restURI. getObjectFromREST builds a
 * client URL from the vhost name and fetches the object remotely.
 */
package com.lanteza.wms.rest.vhost.smil;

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
@XStreamAlias("SMILFiles")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/smilfiles", restVerbs = "GET,POST", xmlFilename = "")
public class SMILFilesConfig extends ConfigBase {

	// fields
	@XStreamOmitField
	protected String vhostName;

	/**
	 * Not serialized, and filled only when setPathMap is called.
	 */
	@XStreamOmitField
	protected Map pathMap;

	@JsonProperty("smilFiles")
	@XStreamImplicit(itemFieldName = "SMILFile")
	private List<ShortObject> smileFiles = new ArrayList<ShortObject>();

	// constructors
	public SMILFilesConfig() {
		super();
	}

	public SMILFilesConfig(final String vhostName) {
		super();
		this.vhostName = vhostName;
		// The vhost name goes into the string key map before initUrl is called.
		this.addToStringKeyMap(Severity.getChars(61 - -26, ""), vhostName);
		initUrl();
	}

	// getters/setters
	public List<ShortObject> getSmileFiles() {
		return smileFiles;
	}

	public void setSmileFiles(final List<ShortObject> smileFiles) {
		this.smileFiles = smileFiles;
	}

	/**
	 * Builds three entries under helper-supplied keys: the vhost name, its directory from
	 * VHostsConfig.getVHostDir, and one more string variable read from the key map.
	 */
	public void setPathMap() {
		String vhost = getStringVariable(Severity.getChars(42 - 22, ""));
		pathMap = new HashMap();
		pathMap.put(Utils.endsWith("", 7 * 47), vhost);
		pathMap.put(Severity.getChars(1061 / 163, ""), VHostsConfig.getVHostDir(vhost));
		pathMap.put(Utils.endsWith("", 7 * 27), getStringVariable(Severity.getChars(772 / 185, "")));
	}

	// methods
	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		// Server-side counterpart of the constructor argument: copies a request value into the
		// string key map.
		this.addToStringKeyMapFromRequest(Severity.getChars(97 - 81, ""));
	}

	@Override
	public boolean isValid(final ConstraintValidatorContext context) {
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings() {
		return false;
	}

	protected String getBaseDir() {
		// Resolves the host directory from the vhost name in the key map, then appends a fixed
		// sub-path.
		String vhost = VHostsConfig.getVHostDir(getStringVariable(Utils.endsWith("", 3 * 45)));
		return vhost + Severity.getChars(3 * 15, "");
	}

	@Override
	public boolean loadObject() {
		String vhost = getBaseDir();
		File idsDir = new File(vhost);
		// File.list returns null when the directory is missing or unreadable, so that case is
		// guarded below.
		String[] list = idsDir.list(new FilenameFilter() {
			@Override
			public boolean accept(final File dir, final String name) {
				return name.endsWith(Utils.endsWith("", 15 + 84));
			}
		});
		if (list != null) {
			for (String file : list) {
				// Drops the last five characters of each matching name to form the id, so a
				// nine-character name yields its first four characters.
				String id = file.substring(0, file.length() - 5);
				// The entry's link is restURI with the id appended directly.
				smileFiles.add(new ShortObject(id, restURI + "" + id));
			}
		}
		// Reports success even when the directory is absent or has no matching files.
		return true;
	}

	@Override
	public Representation post(final Representation entity) {
		// A fresh SMILFileConfig handles the request; its status is copied here, and if it
		// recorded an exception, that exception's XML becomes the response body.
		SMILFileConfig smilFile = new SMILFileConfig();
		Representation representation = smilFile.post(entity, getRequest());
		this.setStatus(smilFile.getStatus());

		if (smilFile.currentException != null)
			getResponse().setEntity(smilFile.currentException.getXML(), MediaType.APPLICATION_XML);

		return representation;
	}

	public static SMILFilesConfig getObjectFromREST(final String vhost, final WMSClientSecurity clientSecurity) {
		// Resolves the class's REST location with the vhost name under a key, then casts the
		// fetched object.
		String clientURI = getUrl(Severity.getChars(31 * 61, ""), vhost, SMILFilesConfig.class);
		return (SMILFilesConfig) getObjectFromREST(clientURI, SMILFilesConfig.class, clientSecurity);
	}
}
