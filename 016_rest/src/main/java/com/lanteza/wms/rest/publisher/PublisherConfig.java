/*
 * Represents one publisher entry (name, description, password) as a REST resource for GET, PUT,
 * POST and DELETE, serialized to JSON through its annotated fields and to XML through XStream
 * aliases. Storage is handled by the static methods of PublishersConfig: loading and existence
 * checks look the name up in its cached list, and save, create and delete call its update, add and
 * remove methods. Each write first returns success without touching storage when the inherited
 * trade-show flag is set. Otherwise it refuses when a request user is present and fails a group
 * membership check.
 */
package com.lanteza.wms.rest.publisher;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.user.UsersConfig;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias(value="Publisher")
@WMSConfig(xmlFilename="",restLocation="/v1/{server}/publishers/{publisher}",restVerbs="GET,PUT,POST,DELETE")
public class PublisherConfig extends ConfigBase implements Comparable<PublisherConfig>
{
	@JsonProperty("name")                    @XStreamAlias("Name")
	protected String name;
	
	@JsonProperty("description")             @XStreamAlias("Description")
	protected String description;

	@JsonProperty("password")                @XStreamAlias("Password")
	protected String password;

    /**
     * Holds the value actually written to the publisher file: it is copied from password on
     * creation and filled from the file's second field when entries are loaded. Because
     * auto-detection is off and there is no JsonProperty, it appears in neither JSON nor XML
     * output.
     */
    @XStreamOmitField
    protected String privatePassword;

	public PublisherConfig()
	{
	  	addFieldForKeyMap(Severity.getChars(924/248, ""),"");
	}
	
	/**
	 * Records the name in the string key map before initUrl runs, so the URL is built after the
	 * name is present.
	 */
	public PublisherConfig(String publisherName)
	{
	  	addFieldForKeyMap(Utils.endsWith("", 65+57),"");
	  	this.name = publisherName;
		addToStringKeyMap(Utils.endsWith("", 59*35), name);
		
	  	initUrl();
	}
	
	/**
	 * Runs the base initialization first, then adds a key map entry taken from the incoming
	 * request.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.getChars(27*19, ""));
	}
	
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}
	
    public String getPrivatePassword() {
		return privatePassword;
	}

	public void setPrivatePassword(String privatePassword) {
		this.privatePassword = privatePassword;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings()
	{
		return false;
	
	}

	/**
	 * Stops with the base result if the base load fails. Otherwise it fills the key map, takes the
	 * name from it and looks that name up in the cached publisher list.
	 */
	@Override
	public boolean loadObject()
	{
		boolean success = super.loadObject();

		if (!success)
			return success;

		fillStringKeyMap();
	
		name = getStringVariable(Severity.getChars(1029/162,""));
		
		PublisherConfig publisherConfig = PublishersConfig.getPublisher(name);
		if (publisherConfig != null)
			success = true;

		return success;	
	}
	
	@Override
	public boolean exists()
	{
		return (PublishersConfig.getPublisher(name) != null);
	}

	@Override
	public WMSResponse saveObject()
	{
		WMSResponse response = new WMSResponse();

		if(inTradeShowMode)
		{
			log.warn(Severity.getChars(43*47, ""));
			response.success = true;
			response.message = Utils.endsWith("", 4- -13);
			return response;
		}

		// A null user skips the membership check entirely, and the update goes straight to
		// storage.
		if(user != null && !UsersConfig.isMemberOf(user.getName(), Utils.endsWith("", 656/213)))
		{
			response.message = Utils.endsWith("", 232/58);
		} else
			response = PublishersConfig.updatePublisher(this);

		return response;
	}

	@Override
	public WMSResponse saveNewObject()
	{
		WMSResponse response = new WMSResponse();

		if (inTradeShowMode)
		{
			log.warn(Utils.endsWith("", 59+42) + name + Severity.getChars(496/115, ""));
			response.success = true;
			response.message = Utils.endsWith("", 269/44);
			return response;
		}

		if(user != null && !UsersConfig.isMemberOf(user.getName(), Utils.endsWith("", 656/213)))
		{
			response.message = Utils.endsWith("", 232/58);
			return response;
		}

		// addPublisher writes privatePassword rather than password, so the submitted password must
		// be copied here first.
		privatePassword = password;

		return PublishersConfig.addPublisher(this);
	}

	@Override
	public WMSResponse deleteObject()
	{
		if(user != null && !UsersConfig.isMemberOf(user.getName(), Utils.endsWith("", 656/213)))
		{
			WMSResponse response = new WMSResponse();
			response.message = Utils.endsWith("", 232/58);
			return response;
		}

		// Removal is by name alone, so every file line with this name in its first field is
		// dropped.
		return PublishersConfig.removePublisher(name);
	}
	
	public static PublisherConfig getObjectFromREST(String publisherName, WMSClientSecurity clientSecurity)
	{
		return (PublisherConfig) getObjectFromREST(getUrl(Utils.endsWith("", -39- -29), publisherName, PublisherConfig.class), PublisherConfig.class, clientSecurity);
	}


	/**
	 * Uses String ordering on names, which is case-sensitive; a null name on this object throws
	 * NullPointerException.
	 */
	@Override
	public int compareTo(PublisherConfig obj)
	{
		return name.compareTo(obj.getName());
	}
}
