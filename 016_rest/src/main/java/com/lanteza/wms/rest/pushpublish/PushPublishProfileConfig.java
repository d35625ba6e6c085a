/*
 * Models one push-publish profile of a virtual host as a REST resource and as an entry in that
 * host's profiles XML file, with name, protocol and base class mapped to JSON, XStream and XPath.
 * The constructors and doInit fill the key map that the base class uses for the URL and for
 * variables, and getBaseDir reads the vhost back from that map to find the file. exists loads the
 * sibling list class for the same vhost and scans its entries for this name. deleteObject removes
 * the XML node unless the shared trade-show flag is set.
 */
package com.lanteza.wms.rest.pushpublish;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Profile")
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/pushpublish/profiles/{profileName}", restVerbs="GET,DELETE,POST,PUT", xmlFilename="PushPublishProfiles.xml")
public class PushPublishProfileConfig extends ConfigBase  implements Comparable<PushPublishProfileConfig>{

	/**
	 * Kept out of XStream output; it is set by the two-argument constructor or overwritten from
	 * the key map each time getBaseDir runs.
	 */
	@XStreamOmitField
	private String vhostName;
	
	/**
	 * The {profileName} placeholder in each XPath picks the PushPublishProfile element whose Name
	 * matches this profile.
	 */
	@JsonProperty("profileName")
	@XStreamAlias("ProfileName")
	@WMSXMLVariable(xpath="/Root/PushPublishProfiles/PushPublishProfile[Name='{profileName}']/Name/text()")
	private String profileName;
	
	@JsonProperty("publishProtocol")
	@XStreamAlias("PublishProtocol")
	@WMSXMLVariable(xpath="/Root/PushPublishProfiles/PushPublishProfile[Name='{profileName}']/Protocol/text()")
	private String publishProtocol;

	@JsonProperty("baseClass")
	@XStreamAlias("BaseClass")
	@WMSXMLVariable(xpath="/Root/PushPublishProfiles/PushPublishProfile[Name='{profileName}']/BaseClass/text()")
	private String baseClass;

	/**
	 * Registers two field-for-key entries and prefers a local resource; the string keys themselves
	 * are added later, from the request, in doInit.
	 */
	public PushPublishProfileConfig() {
		this.addFieldForKeyMap(Utils.endsWith("", 22 - -57), "");
		String key = Utils.endsWith("", -37 - -52);
		this.addFieldForKeyMap(key, key);
		useLocalResourceIfAvailable = true;
	}

	/**
	 * Both names go into the string key map before initUrl runs, so the URL template's
	 * placeholders can be filled from them.
	 */
	public PushPublishProfileConfig(String vhostName, String profileName) {
		this.vhostName = vhostName;
		this.profileName = profileName;
		this.addToStringKeyMap(Severity.getChars(17 * 39, ""), vhostName);
		this.addToStringKeyMap(Utils.endsWith("", -36 - 14), profileName);
		initUrl();

		this.addFieldForKeyMap(Utils.endsWith("", 349 / 53), "");
		String key = Utils.endsWith("", 31 * 23);
		this.addFieldForKeyMap(key, key);
	}
	
	public String getProfileName() {
		return profileName;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	public String getPublishProtocol() {
		return publishProtocol;
	}

	public void setPublishProtocol(String publishProtocol) {
		this.publishProtocol = publishProtocol;
	}

	public String getBaseClass() {
		return baseClass;
	}

	public void setBaseClass(String baseClass) {
		this.baseClass = baseClass;
	}

	/**
	 * Copies two request values into the string key map, the same kind of entries the two-argument
	 * constructor adds directly.
	 */
	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		this.addToStringKeyMapFromRequest(Severity.getChars(19 + 12, ""));
		this.addToStringKeyMapFromRequest(Utils.endsWith("", 1297 / 188));
	}

	public String getVhostName() {
		return vhostName;
	}

	public void setVhostName(String vhostName) {
		this.vhostName = vhostName;
	}


	/**
	 * Has the side effect of replacing the vhostName field with the key-map value, then appends a
	 * fixed suffix to that host's directory.
	 */
	protected String getBaseDir() {
		vhostName = getStringVariable(Severity.getChars(51 + 16, ""));
		String fullPath = VHostsConfig.getVHostDir(vhostName);
		return fullPath + Severity.getChars(21 * 5, "");
	}

	@Override
	public String getFilename() {
		return getBaseDir() + "" + this.getXMLFilename();
	}


	/**
	 * Returns false if the list fails to load or has no entries, otherwise true when any listed id
	 * equals profileName. For example, ids [a, b] and name b give true. The |= keeps a match once
	 * found, so the loop does not need to break.
	 */
	@Override
	protected boolean exists() {

		PushPublishProfilesConfig profilesConfig = new PushPublishProfilesConfig(vhostName);
		boolean success = profilesConfig.loadObject();
		if(success){
			success = false;
			if(profilesConfig.getProfiles()!=null){
				for(ShortObject item:profilesConfig.getProfiles())
					success |= item.getId().equals(profileName);
			}
		}
		return success;
	}
	
	/**
	 * In trade-show mode it only logs and reports success, leaving the file untouched. Otherwise
	 * success is set only when removeNode succeeds, and a message is attached on failure.
	 */
	@Override
	public WMSResponse deleteObject() {
		WMSResponse resp = new WMSResponse();

		if(ConfigBase.inTradeShowMode){
			ConfigBase.log.warn(Severity.getChars(29 + 84, "")+this.getStringVariable(Severity.getChars(20 - 53, ""))+Severity.getChars(7 * 37, ""));
			resp.success = true;
			resp.message = Severity.getChars(1480 / 243, "");
			return resp;
		}

		boolean success = removeNode(Utils.endsWith("", 7 * 11));
		if(success)
			resp.success = true;
		else
			resp.message = Utils.endsWith("", 1647 / 253);

		return resp;
	}
	
	/**
	 * Fills the two placeholders of this class's restLocation template, then fetches the resource
	 * at that URL and casts the result.
	 */
	static public PushPublishProfileConfig getObjectFromREST(String vhostName, String profileName, WMSClientSecurity clientSecurity) {
		HashMap<String,String> map = new HashMap<String, String>();
		map.put(Utils.endsWith("", 333 / 52), vhostName);
		map.put(Severity.getChars(1089 / 165, ""), profileName);
		String url = getUrl(map, PushPublishProfileConfig.class);
		return (PushPublishProfileConfig) getObjectFromREST(url, PushPublishProfileConfig.class, clientSecurity);
	}

	@Override
	public int compareTo(PushPublishProfileConfig that) {
		return this.profileName.compareTo(that.profileName);
	}

	/**
	 * An object is equal to another profile or to a plain String with the same name. The
	 * exact-class test means a subclass instance never matches.
	 */
	@Override
	public boolean equals(Object obj) {
		if(obj.getClass() == PushPublishProfileConfig.class)
			return this.profileName.equals(((PushPublishProfileConfig)obj).profileName); 
		else if(obj.getClass() == String.class){
			return this.profileName.equals((String)obj); 
		}
		return false;
	}
}
