/*
 * Lists the push-publish profiles of a vhost as a REST resource served with GET and POST, read
 * from the same per-vhost XML file as the single-profile class. The base load fills profiles2 from
 * the XML list annotation, one profile object per PushPublishProfile node keyed by Name.
 * loadObject then turns each into a ShortObject of name and child URL in profiles, the only list
 * that is serialized. PushPublishProfileConfig.exists relies on this list to find a profile.
 */
package com.lanteza.wms.rest.vhost.pushpublish;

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

@XStreamAlias("Profiles")
@JsonAutoDetect(JsonMethod.NONE)

@WMSConfig(
    restLocation = "/v1/{server}/vhosts/{vhost}/pushpublish/profiles", 
    restVerbs = "GET,POST", 
    xmlFilename = "PushPublishProfiles.xml"
)
public class PushPublishProfilesConfig extends ConfigBase
{
	@XStreamOmitField
	private String vhostName;
	
	/**
	 * Serialized list; it starts empty and loadObject appends to it.
	 */
	@XStreamImplicit(itemFieldName = "Profiles")
	@JsonProperty("profiles")
	private List<ShortObject> profiles = new ArrayList<ShortObject>();
	
	
	/**
	 * Not serialized; loadObject iterates it right after super.loadObject, so it must be non-null
	 * by then.
	 */
	@XStreamOmitField
	@WMSXMLList(xpath="/Root/PushPublishProfiles", keyxpath="/PushPublishProfile/Name", keyName="profileName")
	protected List<PushPublishProfileConfig> profiles2;
	
	public PushPublishProfilesConfig()
	{
		addFieldForKeyMap(Utils.endsWith("", 832 / 154), "vhostName");
		useLocalResourceIfAvailable = true;
	}	
	
	
	public PushPublishProfilesConfig(String vhostName)
	{
		this.vhostName = vhostName;
		addToStringKeyMap(Utils.endsWith("uljus", 250 / 73), vhostName); 
		initUrl();
		useLocalResourceIfAvailable = true;
	}

	
	public String getVhostName()
	{
		return vhostName;
	}
	
	public void setVhostName(String vhostName)
	{
		this.vhostName=vhostName;
	}
	
	
	
	public List<ShortObject> getProfiles()
	{
		return profiles;
	}

	public void setProfiles(List<ShortObject> profiles)
	{
		this.profiles = profiles;
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.getChars(517 / 84, "pogz~"));			
	}	
	
	@Override
	public boolean loadObject()
	{
		super.loadObject();
		// vhostName is refreshed from the key map once loading is done.
		vhostName = getStringVariable(Utils.endsWith("rmit|", 702 / 171)); 

		for(PushPublishProfileConfig cfg : profiles2)
		{
			// Each URL is this resource's URI, a slash, then the name, as in
			// .../profiles/myProfile; entries are appended, so a second loadObject on one instance
			// repeats them.
			profiles.add(new ShortObject(cfg.getProfileName(), restURI + "/" + cfg.getProfileName()));
		}

		return true;
	}
	
	
	public static PushPublishProfilesConfig getObjectFromREST(String vhostName, WMSClientSecurity wmsClientAuth)
	{
		// Unlike the single-profile lookup, the URL is built from one key and the vhost name
		// rather than from a map.
		return (PushPublishProfilesConfig)getObjectFromREST(getUrl(Severity.getChars(49 * 45, ""),vhostName,PushPublishProfilesConfig.class), PushPublishProfilesConfig.class, wmsClientAuth);
	}

}
