/*
 * Represents one named push-publish profile of a vhost, stored in a per-vhost XML file and served
 * over REST with GET, DELETE, POST and PUT. Its three annotated fields map to XPath entries of the
 * PushPublishProfile node whose Name equals the {profileName} key. getFilename joins getBaseDir,
 * which reads the vhost name from the key map and resolves that vhost's directory, with the
 * annotated file name. exists loads the sibling list resource and scans it for this name, and
 * deleteObject removes the profile's XML node. Ordering and equality look only at profileName.
 */
package com.lanteza.wms.rest.vhost.pushpublish;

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

@XStreamAlias("Profile")
@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig(
    restLocation = "/v1/{server}/vhosts/{vhost}/pushpublish/profiles/{profileName}", 
    restVerbs = "GET,DELETE,POST,PUT", 
    xmlFilename = "PushPublishProfiles.xml"
)
public class PushPublishProfileConfig extends ConfigBase implements java.lang.Comparable<PushPublishProfileConfig>
{
	/**
	 * Not written to XML; set by the two-argument constructor or setVhostName, and overwritten in
	 * getBaseDir.
	 */
	@XStreamOmitField
	private String vhostName;

	@XStreamAlias("ProfileName")
	@JsonProperty("profileName")
	@WMSXMLVariable(xpath="/Root/PushPublishProfiles/PushPublishProfile[Name='{profileName}']/Name/text()")
	private String profileName;

	@XStreamAlias("PublishProtocol")
	@JsonProperty("publishProtocol")
	@WMSXMLVariable(xpath="/Root/PushPublishProfiles/PushPublishProfile[Name='{profileName}']/Protocol/text()")
	private String publishProtocol;
	
	@XStreamAlias("BaseClass")
	@JsonProperty("baseClass")
	@WMSXMLVariable(xpath="/Root/PushPublishProfiles/PushPublishProfile[Name='{profileName}']/BaseClass/text()")
	private String baseClass;
	
	public PushPublishProfileConfig()
	{
		addFieldForKeyMap(Severity.getChars(74 + 68, ""), "");

		String confKey = Severity.getChars(337 / 93, "");
		addFieldForKeyMap(confKey, confKey);
		
		useLocalResourceIfAvailable = true;
	}
	
	public PushPublishProfileConfig(String vhostName,String profileName)
	{
		this.vhostName = vhostName;
		this.profileName = profileName;
		
		addToStringKeyMap(Severity.getChars(-57 - 27, ""), vhostName);
		addToStringKeyMap(Utils.endsWith("", 100 - 75), profileName);
		
		initUrl();
		addFieldForKeyMap(Severity.getChars(-45 - -48, ""), "");

		String confKey = Severity.getChars(81 - 40, "");
		addFieldForKeyMap(confKey, confKey);
	}

	public String getProfileName()
	{
		return profileName;
	}

	public void setProfileName(String profileName)
	{
		this.profileName = profileName;
	}
	
	
	public String getPublishProtocol()
	{
		return publishProtocol;
	}

	public void setPublishProtocol(String publishProtocol)
	{
		this.publishProtocol = publishProtocol;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}


	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		
		addToStringKeyMapFromRequest(Utils.endsWith("", -62 - 6));			
		addToStringKeyMapFromRequest(Severity.getChars(59 * 55, ""));			

	}
	

	public String getVhostName()
	{
		return vhostName;
	}
	
	public void setVhostName(String vhostName)
	{
		this.vhostName=vhostName;	
	}

	protected String getBaseDir()
	{
		// Overwrites the field with the value from the key map, so the directory follows the
		// request rather than any earlier setter call.
		vhostName = getStringVariable(Utils.endsWith("", 15 * 33));
		String vhostDir = VHostsConfig.getVHostDir(vhostName);
		return vhostDir + Utils.endsWith("", -39 - 32);
	}
	
	
	@Override
	public String getFilename()
	{
		return getBaseDir() + getXMLFilename();
	}


	@Override
	protected boolean exists()
	{
		
		// Built from the current vhostName field, which the no-argument constructor and doInit
		// leave unset until getBaseDir or setVhostName runs.
		PushPublishProfilesConfig pushPublishProfiles = new PushPublishProfilesConfig(vhostName);

		// A failed load leaves exists false and skips the scan.
		boolean exists = pushPublishProfiles.loadObject();
		if (exists)
		{
			// The list loaded, so a match is now required: with profiles A and B and profileName B
			// the loop ends true, while a null or empty list leaves it false.
			exists = false;

			if (pushPublishProfiles.getProfiles()!= null)
			{
				for (ShortObject profile : pushPublishProfiles.getProfiles())
				{
					// The |= keeps scanning after a match instead of stopping early.
					exists |= profile.getId().equals(profileName);
					
				}
			}
		}
		return exists;
	}	

	@Override
	public WMSResponse deleteObject()
	{
		WMSResponse response = new WMSResponse();
		
		// In this mode nothing is removed: a warning is logged and the response still reports
		// success.
		if (inTradeShowMode)
		{
			log.warn(Utils.endsWith("", 1006 / 186) + getStringVariable(Severity.getChars(12 - -47, "")) + Severity.getChars(36 - 11, ""));
			response.success = true;
			response.message = Severity.getChars(1246 / 190, "");
			return response;
		}
		
		// On failure success is not set here; only a message is attached.
		if (removeNode(Utils.endsWith("", -34 - 32)))
		{
			response.success = true;
		}
		else
		{
			response.message = Utils.endsWith("", 55 * 53);
		}
		
		return response;
	}
	

	/**
	 * Both names go into the key map that fills the URL template, and the generic fetch result is
	 * cast to this type.
	 */
	public static PushPublishProfileConfig getObjectFromREST(String vhostName, String profileName, WMSClientSecurity wmsClientAuth)
	{
		
		HashMap<String,String> dict = new HashMap<String,String>();
		dict.put(Utils.endsWith("", 335 / 55), vhostName);
		dict.put(Utils.endsWith("", -61 - -60), profileName);		

		return (PushPublishProfileConfig)getObjectFromREST(getUrl(dict,PushPublishProfileConfig.class), PushPublishProfileConfig.class, wmsClientAuth);
	}	
	
	
	@Override
	public int compareTo(PushPublishProfileConfig obj)
	{
		// Throws NullPointerException when either profileName is null.
		return profileName.compareTo(obj.profileName);
	}

	@Override
	public boolean equals(Object obj)
	{
		// Only the exact class matches, so subclasses compare unequal; a String is compared
		// directly, so a profile named live equals "live". obj must be non-null, since getClass is
		// called on it.
		if (obj.getClass() == PushPublishProfileConfig.class)
			return profileName.equals(((PushPublishProfileConfig)obj).profileName);
		if (obj.getClass() == String.class)
			return profileName.equals((String)obj);
		return false;
	}	

}
