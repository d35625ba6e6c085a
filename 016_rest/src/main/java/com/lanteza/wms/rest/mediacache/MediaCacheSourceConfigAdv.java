/*
 * Maps the advanced tuning settings of one media cache source, kept under a MediaCacheSource node
 * of MediaCache.xml, to a REST resource below that source. Each setting is bound either to an
 * XPath text node or to a named property under the source node, both selected by {sourceName}, and
 * is grouped into the MediaCacheSource, FileSource or HTTPSource section. The name-taking
 * constructor fills the key maps before building the URL, while doInit takes the key from the
 * incoming request. Defaults are chosen from the source's name and then its type, and the static
 * getObjectFromREST helpers fetch an instance from a named server.
 */
package com.lanteza.wms.rest.mediacache;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.util.ArrayList;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@WMSConfig(restLocation = "/v1/{server}/mediacache/sources/{sourceName}/adv", restVerbs = "GET,PUT,POST", xmlFilename = "MediaCache.xml")
@XStreamAlias("MediaCacheSourceAdv")
@JsonAutoDetect(JsonMethod.NONE)
public class MediaCacheSourceConfigAdv extends ConfigBaseAdv
{
	/**
	 * Read back from the Name node of the node it selects, so it also fills the {sourceName}
	 * placeholder used by every other path in this class.
	 */
	@XStreamOmitField
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/Name/text()")
	public String sourceName;

	/**
	 * Not an advanced setting itself; getDefaultConfigBaseAdv compares it against fixed values to
	 * choose which defaults to use.
	 */
	@XStreamOmitField
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/Type/text()")
	public String type;
	
    //
	// mediacache source
	//
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "MediaCacheSource", name = "defaultBlockSize")
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/DefaultBlockSize/text()")
	public String defaultBlockSize;

	/**
	 * Stored as a Java boolean, so a missing node reads as false and cannot be told apart from an
	 * explicit false.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "MediaCacheSource", name = "readAhead")
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/ReadAhead/text()")
	public boolean readAhead;

	/**
	 * Like the other int fields, an absent value leaves the Java default of zero.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "MediaCacheSource", name = "readAheadThreshold")
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/ReadAheadThreshold/text()")
	public int readAheadThreshold;
	
    //
	// file source
	//
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "FileSource", name = "fileReadRetries")
	@WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "fileReadRetries")
	public int fileReadRetries;
	
    //
	// HTTP source
	//
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPSource", name = "httpReadTimeout")
	@WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "httpReadTimeout")
	public int httpReadTimeout;
	
	/**
	 * The HTTPSource settings from here on are bound as named properties under the source node
	 * rather than as XPath text nodes, unlike the MediaCacheSource section.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPSource", name = "maxPoolSize")
	@WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "maxPoolSize")
	public int maxPoolSize;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPSource", name = "httpConnectionTimeout")
	@WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "httpConnectionTimeout")
	public int httpConnectionTimeout;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPSource", name = "httpReadRetries")
	@WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "httpReadRetries")
	public int httpReadRetries;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPSource", name = "httpSendBufferSize")
	@WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "httpSendBufferSize")
	public int httpSendBufferSize;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPSource", name = "httpReceiveBufferSize")
	@WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "httpReceiveBufferSize")
	public int httpReceiveBufferSize;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPSource", name = "closeConnectOnBadContentLength")
	@WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "closeConnectOnBadContentLength")
	public boolean closeConnectOnBadContentLength;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPSource", name = "proxyHost")
	@WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "proxyHost")
	public String proxyHost;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPSource", name = "proxyPort")
	@WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "proxyPort")
	public int proxyPort;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPSource", name = "requestFullURL")
	@WMSXMLProperty(root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']", name = "requestFullURL")
	public boolean requestFullURL;
	
	/**
	 * Registers no keys and builds no URL; sourceName stays null, and getDefaultConfigBaseAdv and
	 * getDefalutXMLFilename call equals on it, so it must be set before either runs.
	 */
	public MediaCacheSourceConfigAdv()
	{
	}

	public MediaCacheSourceConfigAdv(String sourceName)
	{
		this.sourceName = sourceName;
		// The same string serves as both the map key and its value in the field key map.
		String key = Utils.endsWith("", 202);
		addFieldForKeyMap(key, key);
		addToStringKeyMap(Utils.endsWith("", 201), sourceName);
		// initUrl is called only after both key maps are filled, so it sees the source name
		// registered just above.
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// On the server side the key value comes from the request, not from a constructor
		// argument, after the base class has finished its own setup.
		addToStringKeyMapFromRequest(Utils.endsWith("", 629));
	}

	public String getSourceName()
	{
		return sourceName;
	}

	public void setSourceName(String sourceName)
	{
		this.sourceName = sourceName;
	}

	@Override
	protected void subConstructor(boolean sourceFromXML)
	{
		super.subConstructor(sourceFromXML);
		
		// Replaces any list the superclass may have set with a new list that has exactly one path.
		pathsForUndocumentedProperties = new ArrayList<String>();
		pathsForUndocumentedProperties.add(Severity.getChars(-13,""));
	}

	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		boolean valid = super.isValid(context);

		return valid;
	}

	@Override
	protected ConfigBaseAdv getDefaultConfigBaseAdv()
	{
		// The base default is kept unless one of the branches below matches.
		ConfigBaseAdv config_default = super.getDefaultConfigBaseAdv();

		// Only the first matching branch applies, and type is examined only when the name does not
		// match. When no branch matches, the superclass default is returned unchanged.
		if (this.sourceName.equals(Severity.getChars(-47,"")))
			config_default = new MediaCacheSourceConfigAdv(Severity.getChars(6,""));
		else if (this.type.equals(Severity.getChars(4,"")))
			config_default = new MediaCacheSourceConfigAdv(Utils.endsWith("", 3));
		else if (this.type.equals(Severity.getChars(5,"")))
			config_default = new MediaCacheSourceConfigAdv(Severity.getChars(189,""));
		else if (this.type.equals(Severity.getChars(180,"")))
			config_default = new MediaCacheSourceConfigAdv(Severity.getChars(51,""));
		
		return config_default;
	}

	@Override
	protected String getDefalutXMLFilename()
	{
		// Only a source with this one name uses the superclass's XML file; every other source gets
		// the fixed filename below.
		if (this.sourceName.equals(Utils.endsWith("", 2145)))
			return super.getDefalutXMLFilename();
		
		return Utils.endsWith("", 42);
	}
	
	static public MediaCacheSourceConfigAdv getObjectFromREST(String serverName, WMSClientSecurity clientSecurity)
    {
		// Builds the URL with no source segment, so the request is made against the base location.
		return (MediaCacheSourceConfigAdv) getObjectFromREST(getUrl(Utils.endsWith("", 4), serverName, MediaCacheSourceConfigAdv.class), MediaCacheSourceConfigAdv.class, clientSecurity);
    }
	
	static public MediaCacheSourceConfigAdv getObjectFromREST(String serverName, String sourceName, WMSClientSecurity clientSecurity)
	{
		String url = getUrl(Severity.getChars(-17,""), serverName, MediaCacheSourceConfigAdv.class); 
		// A null or empty name leaves the base URL as it is. For example, passing "" fetches the
		// same URL as the two-argument overload would build from this key.
		if (sourceName != null && !sourceName.isEmpty())
			url += "" + sourceName;

		return (MediaCacheSourceConfigAdv) getObjectFromREST(url, MediaCacheSourceConfigAdv.class, clientSecurity);
	}

}
