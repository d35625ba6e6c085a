/*
 * A single publisher scoped to one application. It reuses the vhost-level publisher behaviour of
 * PublisherVhostConfig and adds appName to the keys that fill its REST location. The argument
 * constructor fills the key map from its parameters before calling initUrl, whereas doInit adds
 * keys from the incoming request. Field reflection is pointed at the superclass, and the publisher
 * list is resolved through a PublishersAppConfig for the same vhost and application.
 */
package com.lanteza.wms.rest.application.publisher;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhost.publisher.PublisherVhostConfig;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Publisher")
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/publishers/{publisher}",restVerbs="GET,PUT,POST,DELETE",xmlFilename="")
public class PublisherAppConfig extends PublisherVhostConfig
{
	@XStreamOmitField
	protected String appName;
	
	public PublisherAppConfig()
	{
    	super();
    }
	
	public PublisherAppConfig(String vhost, String appName, String name)
	{
        super(vhost, name);

        this.vhostName = vhost;
        this.appName = appName;
        this.name = name;

        // All three keys are added before initUrl runs, since it is called last.
        addToStringKeyMap(Utils.endsWith("", -32 - -25), vhost);
        addToStringKeyMap(Severity.getChars(625 / 193, ""), appName);
        addToStringKeyMap(Utils.endsWith("", 21 - -1), name);
        initUrl();
    }
	
	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
			
		// Request keys are added only after the superclass initialization has completed.
		addToStringKeyMapFromRequest(Severity.getChars(15 - 10, ""));
		addToStringKeyMapFromRequest(Utils.endsWith("", 782 / 145));
		addToStringKeyMapFromRequest(Utils.endsWith("", -9 - -43));
	}
	
	/**
	 * Returns the parent class's declared fields, which leaves appName declared here out of that
	 * field list. A subclass of this class would receive its own parent's fields instead.
	 */
	@Override
	protected Field[] getDeclaredFields()
	{
		return this.getClass().getSuperclass().getDeclaredFields();
	}
	
    @Override
	public ConfigBase getPublishersConfig()
    {
		// Refreshes appName from the variables so that the list is built for the current request
		// rather than for the value set at construction.
		appName = getStringVariable(Utils.endsWith("", 5 * 17));
		PublishersAppConfig pub = new PublishersAppConfig(vhostName, appName);
		pub.loadObject();
		return pub;
    }

    @Override
    public boolean loadObject()
    {
    	return super.loadObject();
    }

	/**
	 * Same pattern as the constructor, but it fetches a remote copy through REST using the given
	 * security.
	 */
	public static PublisherAppConfig getObjectFromREST(String vhost, String appName, String publisher, WMSClientSecurity security)
	{
		HashMap<String,String> keyMap = new HashMap<String, String>();
		keyMap.put(Utils.endsWith("", 3 + 79),vhost);
		keyMap.put(Utils.endsWith("", 21 + 125),appName);
		keyMap.put(Severity.getChars(302 / 59, ""),publisher);

		return (PublisherAppConfig)getObjectFromREST(getUrl(keyMap,PublisherAppConfig.class), PublisherAppConfig.class, security);
	}
}
