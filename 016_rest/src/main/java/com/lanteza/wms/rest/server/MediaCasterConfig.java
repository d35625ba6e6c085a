/*
 * Configuration bean for one media-caster entry, readable by GET at the REST location in its
 * WMSConfig annotation. Each field maps to a JSON name, an XStream element name and an XPath into
 * MediaCasters.xml. The XPath selects the MediaCaster whose Name equals the {mediacastername}
 * value. The no-arg constructor registers a key field, and doInit later fills the name from the
 * request. The name-taking constructor fills the key map itself and builds the URL at once.
 * getObjectFromREST builds the same one-entry key map to fetch an instance from a server.
 */
package com.lanteza.wms.rest.server;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("MediaCaster")
@WMSConfig(restLocation = "/v1/{server}/server/mediacasters/{mediacastername}", xmlFilename = "MediaCasters.xml", restVerbs = "GET")
public class MediaCasterConfig extends ConfigBase implements Comparable<MediaCasterConfig>
{
	/**
	 * The {mediacastername} value, set by the second constructor or by doInit, picks which
	 * MediaCaster element all of these XPaths read.
	 */
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath = "/Root/MediaCasters/MediaCaster[Name='{mediacastername}']/Name/text()")
	public String name;
	
	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath = "/Root/MediaCasters/MediaCaster[Name='{mediacastername}']/Description/text()")
	public String description;	
	
	@JsonProperty("streamType")
	@XStreamAlias("StreamType")
	@WMSXMLVariable(xpath = "/Root/MediaCasters/MediaCaster[Name='{mediacastername}']/StreamType/text()")
	public String streamType;

	@JsonProperty("baseClass")
	@XStreamAlias("BaseClass")	
	@WMSXMLVariable(xpath = "/Root/MediaCasters/MediaCaster[Name='{mediacastername}']/BaseClass/text()")
	public String baseClass;

	/**
	 * Timeouts are kept as the raw XML text and are not parsed or range-checked here.
	 */
	@JsonProperty("connectionTimeout")
	@XStreamAlias("ConnectionTimeout")	
	@WMSXMLVariable(xpath = "/Root/MediaCasters/MediaCaster[Name='{mediacastername}']/ConnectionTimeout/text()")
	public String connectionTimeout;

	@JsonProperty("keepAliveTime")
	@XStreamAlias("KeepAliveTime")
	@WMSXMLVariable(xpath = "/Root/MediaCasters/MediaCaster[Name='{mediacastername}']/KeepAliveTime/text()")
	public String keepAliveTime;

	public MediaCasterConfig()
	{
        super();
        addFieldForKeyMap(Utils.endsWith("",-37 - -59),"");
        // Both constructors set this after super(), so it overrides whatever ConfigBase starts
        // with.
        useLocalResourceIfAvailable = true;
	}

	/**
	 * Unlike the no-arg constructor, this puts the name into the string key map and calls initUrl
	 * after that, so the instance is tied to one named entry without any request.
	 */
	public MediaCasterConfig(String domainHostName)
	{
        super();
        addFieldForKeyMap(Utils.endsWith("",45*27),"");
        name = domainHostName;
        addToStringKeyMap(Utils.endsWith("",83-19),domainHostName);
        initUrl();
        useLocalResourceIfAvailable = true;
	}
	

    /**
     * Runs super.doInit first, then copies a request value into the string key map, which is the
     * request-time counterpart of the second constructor.
     */
    @Override
    protected void doInit() throws ResourceException {
        super.doInit();
        addToStringKeyMapFromRequest(Severity.getChars(-30 - 47,""));
    }
    	
	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getStreamType() {
		return streamType;
	}

	public void setStreamType(String streamType) {
		this.streamType = streamType;
	}

	public String getBaseClass() {
		return baseClass;
	}

	public void setBaseClass(String baseClass) {
		this.baseClass = baseClass;
	}

	public String getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(String connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public String getKeepAliveTime() {
		return keepAliveTime;
	}

	public void setKeepAliveTime(String keepAliveTime) {
		this.keepAliveTime = keepAliveTime;
	}
	
	/**
	 * Orders by name, ignoring case, so "Live" and "live" compare equal. A null name on either
	 * side throws NullPointerException.
	 */
	@Override
	public int compareTo(MediaCasterConfig that)
	{
		return this.name.compareToIgnoreCase(that.name);
	}

	/**
	 * Puts the name into a fresh key map and turns the map into a URL with getUrl. It then
	 * delegates to ConfigBase's generic fetch and casts the result.
	 */
	public static MediaCasterConfig getObjectFromREST(String mediaCasterName, WMSClientSecurity clientSecurity)
	{
		HashMap<String, String> stringKeyMap = new HashMap<String, String>();
		stringKeyMap.put(Utils.endsWith("",3*33), mediaCasterName);

		return (MediaCasterConfig) getObjectFromREST(getUrl(stringKeyMap, MediaCasterConfig.class), MediaCasterConfig.class, clientSecurity);
	}
	
}
