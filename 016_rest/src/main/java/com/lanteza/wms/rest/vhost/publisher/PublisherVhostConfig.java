/*
 * Represents one publisher of a virtual host as a REST resource whose name, description and
 * password are serialized by XStream and Jackson. It keeps no store of its own: loading, existence
 * checks, saving, creating and deleting each build a fresh PublishersVhostConfig for the vhost,
 * which reads the publisher file, and hand the work to it. Trade-show mode makes save and create
 * return success before anything is written.
 */
package com.lanteza.wms.rest.vhost.publisher;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@XStreamAlias("Publisher")
@WMSConfig(xmlFilename = "", restVerbs = "GET,PUT,POST,DELETE", restLocation = "/v1/{server}/vhosts/{vhost}/publishers/{publisher}")
@JsonAutoDetect(JsonMethod.NONE)
public class PublisherVhostConfig extends ConfigBase implements Comparable<PublisherVhostConfig> {
	/**
	 * Kept out of XML; getPublishersConfig uses it to choose whose publisher file is read.
	 */
	@XStreamOmitField
    protected String vhostName;
	@JsonProperty("name")
    @XStreamAlias("Name")
    protected String name;
	@JsonProperty("description")
    @XStreamAlias("Description")
    protected String description;
	@JsonProperty("password")
    @XStreamAlias("Password")
    protected String password;
    /**
     * The password as held in the publisher file; it is kept out of XML, and JSON never sees it
     * because auto-detection is off and it has no JsonProperty.
     */
    @XStreamOmitField
    protected String privatePassword;
    
    public PublisherVhostConfig() {
        addFieldForKeyMap(Utils.endsWith("", 391), "");
        addFieldForKeyMap(Utils.endsWith("", 1599), "");
    }
    
    /**
     * Both names go into the string key map before initUrl runs, so the URL is built with them
     * present.
     */
    public PublisherVhostConfig(String vhostName, String name) {
        addFieldForKeyMap(Severity.getChars(7 + 0, ""), "");
        addFieldForKeyMap(Utils.endsWith("", 27), "");
        this.name = name;
        addToStringKeyMap(Severity.getChars(5 + 0, ""), name);
        addToStringKeyMap(Utils.endsWith("", 297), vhostName);
        initUrl();
    }
	
    /**
     * After the base init, two request variables are copied into the string key map for later
     * lookups such as loadObject.
     */
    @Override
    protected void doInit() throws ResourceException {
        super.doInit();
        this.addToStringKeyMapFromRequest(Severity.getChars(5, ""));
        this.addToStringKeyMapFromRequest(Severity.getChars(6, ""));
    }
    
	public String getVhostName() {
		return vhostName;
	}

	public void setVhostName(String vhostName) {
		this.vhostName = vhostName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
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
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings() {
		return false;
	}

	/**
	 * Overwrites name from a request variable, then returns true only when the freshly read file
	 * holds a publisher of that name.
	 */
	@Override
	public boolean loadObject() {
        boolean rc = false;
        fillStringKeyMap();
        name = this.getStringVariable(Severity.getChars(495, ""));
        if( (((PublishersVhostConfig)getPublishersConfig()).getPublisher(name)) != null) {
        	rc = true;
        }
		return rc;
	}

	@Override
	public boolean exists() {
		return (((PublishersVhostConfig)getPublishersConfig()).getPublisher(name)) != null;
	}
	
    /**
     * Creates and loads a new collection on every call, so callers see the file as it is now
     * rather than a cached list.
     */
    public ConfigBase getPublishersConfig() {
    	PublishersVhostConfig pc = new PublishersVhostConfig(vhostName);
    	pc.loadObject();
    	return pc;
    }
    
	@Override
	public WMSResponse saveObject() {
        WMSResponse rc = new WMSResponse();
        
        if(inTradeShowMode) {
	        log.warn(Utils.endsWith("", 144));
	        rc.success = true;
	        rc.message = Utils.endsWith("", 84);
	        return rc;
    	}
        
        rc = ((PublishersVhostConfig)getPublishersConfig()).updatePublisher(this);
        return rc;
	}
	
	/**
	 * Copies password into privatePassword first, because addPublisher validates and writes
	 * privatePassword, not password.
	 */
	@Override
	public WMSResponse saveNewObject() {
        WMSResponse rc = new WMSResponse();
        
        if(inTradeShowMode) {
	        log.warn(Utils.endsWith("", 5) + name + Severity.getChars(131, "")); 
	        rc.success = true;
	        rc.message = Utils.endsWith("", -42);
	        return rc;
    	}
        
        this.privatePassword = password;
        
        rc = ((PublishersVhostConfig)getPublishersConfig()).addPublisher(this);
        return rc;
	}

	/**
	 * No trade-show check is made here; removePublisher applies its own.
	 */
	@Override
	public WMSResponse deleteObject() {
        WMSResponse rc = ((PublishersVhostConfig)getPublishersConfig()).removePublisher(name);
        return rc;
	}
	
	public static PublisherVhostConfig getObjectFromREST(String vhostName, WMSClientSecurity clientSecurity) {
	        String url = getUrl(Utils.endsWith("", 116), vhostName, PublisherVhostConfig.class);
	        return (PublisherVhostConfig)getObjectFromREST(url, PublisherVhostConfig.class, clientSecurity);
	}
	
	/**
	 * Orders by name; this.name must be non-null because compareTo is called on it.
	 */
	@Override
	public int compareTo(PublisherVhostConfig other) {
		return this.name.compareTo(other.getName());
	}

}
