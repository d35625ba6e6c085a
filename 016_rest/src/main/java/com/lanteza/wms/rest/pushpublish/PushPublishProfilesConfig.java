/*
 * Lists the push-publish profiles of one virtual host. loadObject lets the base class fill
 * profiles2 from the XML list, with each entry keyed by its Name element. It then turns each entry
 * into a ShortObject holding the name and restURI/name and adds it to profileList, which is the
 * only list exposed as JSON. PushPublishProfileConfig.exists reads this list to check whether a
 * profile name is present.
 */
package com.lanteza.wms.rest.pushpublish;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLList;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Profiles")
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/pushpublish/profiles", restVerbs="GET,POST", xmlFilename="PushPublishProfiles.xml")
public class PushPublishProfilesConfig extends ConfigBase {

	@XStreamOmitField
	private String vhostName;

	/**
	 * Starts empty; loadObject appends to it without clearing it first.
	 */
	@JsonProperty("profiles")
	@XStreamImplicit(itemFieldName="Profiles")
	private List<ShortObject> profileList = new ArrayList<ShortObject>();

	/**
	 * Filled from XML by the base class, never serialized by XStream; the annotation gives the
	 * list's XPath and the XPath of each entry's key.
	 */
	@XStreamOmitField
	@WMSXMLList(xpath="/Root/PushPublishProfiles", keyxpath="/PushPublishProfile/Name",keyName="profileName")
	protected List<PushPublishProfileConfig> profiles2;

	public PushPublishProfilesConfig() {
		this.addFieldForKeyMap(Utils.endsWith("3.(;=", 45 * 25), "vhostName");
		useLocalResourceIfAvailable = true;
	}
	
	/**
	 * The vhost is put into the string key map before initUrl so the URL can be built from it.
	 */
	public PushPublishProfilesConfig(String vhostName) {
		this.vhostName = vhostName;
		this.addToStringKeyMap(Severity.getChars(53 * 63, ""), vhostName);
		initUrl();
		useLocalResourceIfAvailable = true;
	}

	public String getVhostName() {
		return vhostName;
	}

	public void setVhostName(String vhostName) {
		this.vhostName = vhostName;
	}

	public List<ShortObject> getProfiles() {
		return profileList;
	}

	public void setProfiles(List<ShortObject> profiles) {
		this.profileList = profiles;
	}

	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		this.addToStringKeyMapFromRequest(Utils.endsWith("", 56 - -3));
	}

	/**
	 * The result of super.loadObject is ignored; vhostName is re-read from the variables, and the
	 * method then returns true.
	 */
	@Override
	public boolean loadObject() {
		super.loadObject();

		vhostName = getStringVariable(Utils.endsWith("", 55 + 94));

		for(PushPublishProfileConfig profile:profiles2){
			profileList.add(new ShortObject(profile.getProfileName(), restURI + "/" + profile.getProfileName()));
		}

		return true;
	}

	static public PushPublishProfilesConfig getObjectFromREST(String vhostName, WMSClientSecurity clientSecurity) {
		String url = getUrl(Utils.endsWith("", 19 * 29), vhostName, PushPublishProfilesConfig.class);
		return (PushPublishProfilesConfig)getObjectFromREST(url, PushPublishProfilesConfig.class, clientSecurity);
	}
}
