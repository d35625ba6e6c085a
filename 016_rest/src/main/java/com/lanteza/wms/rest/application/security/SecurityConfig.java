/*
 * Holds one application's security settings and maps each field three ways: to JSON through its
 * Jackson property name, to XML through its XStream alias, and to Application.xml either through
 * an XPath to an element's text or through a named property under /Root/Application with a
 * default. Plain getters and setters expose the fields, and validation and warnings come unchanged
 * from ApplicationConfigBase. getObjectFromREST fills a map with the vhost and application names,
 * turns it into this resource's URL and fetches an instance. useCoreSecurityModule checks ten of
 * the publish and play settings and reports whether any of them is set.
 */
package com.lanteza.wms.rest.application.security;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.application.ApplicationConfigBase;

import java.util.HashMap;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Security")
@WMSConfig(restVerbs="GET,PUT", xmlFilename="Application.xml", restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/security")
public class SecurityConfig extends ApplicationConfigBase
{
	/**
	 * This field and the two authentication-method fields are the only ones bound with an XPath to
	 * an element's text; every other field is a named property under /Root/Application with a
	 * default value.
	 */
	@JsonProperty("clientStreamWriteAccess")
	@XStreamAlias("ClientStreamWriteAccess")
	@WMSXMLVariable(xpath="/Root/Application/Client/Access/StreamWriteAccess/text()")
	protected String clientStreamWriteAccess;

	@JsonProperty("publishRequirePassword")
	@XStreamAlias("PublishRequirePassword")
	@WMSXMLProperty(root = "/Root/Application", name = "securityPublishRequirePassword", defaultValue = "false")
	protected boolean publishRequirePassword;

	@JsonProperty("publishPasswordFile")
	@XStreamAlias("PublishPasswordFile")
	@WMSXMLProperty(root = "/Root/Application", name = "securityPublishPasswordFile", defaultValue = "")
	protected String publishPasswordFile;

	@JsonProperty("publishRTMPSecureURL")
	@XStreamAlias("PublishRTMPSecureURL")
	@WMSXMLProperty(root = "/Root/Application", name = "securityPublishRTMPSecureURL", defaultValue = "")
	protected String publishRTMPSecureURL;
	
	@JsonProperty("publishIPBlackList")
	@XStreamAlias("PublishIPBlackList")
	@WMSXMLProperty(root = "/Root/Application", name = "securityPublishIPBlackList", defaultValue = "")
	protected String publishIPBlackList;

	@JsonProperty("publishIPWhiteList")
	@XStreamAlias("PublishIPWhiteList")
	@WMSXMLProperty(root = "/Root/Application", name = "securityPublishIPWhiteList", defaultValue = "")
	protected String publishIPWhiteList;

	@JsonProperty("publishBlockDuplicateStreamNames")
	@XStreamAlias("PublishBlockDuplicateStreamNames")
	@WMSXMLProperty(root = "/Root/Application", name = "securityPublishBlockDuplicateStreamNames", defaultValue = "false")
	protected boolean publishBlockDuplicateStreamNames;

	@JsonProperty("publishValidEncoders")
	@XStreamAlias("PublishValidEncoders")
	@WMSXMLProperty(root = "/Root/Application", name = "securityPublishValidEncoders", defaultValue = "")
	protected String publishValidEncoders;

	@JsonProperty("publishAuthenticationMethod")
	@XStreamAlias("PublishAuthenticationMethod")
	@WMSXMLVariable(xpath="/Root/Application/RTP/Authentication/PublishMethod/text()")
	protected String publishAuthenticationMethod;

	/**
	 * Defaults to 0, which useCoreSecurityModule does not count as set, because only a count above
	 * zero turns that check on.
	 */
	@JsonProperty("playMaximumConnections")
	@XStreamAlias("PlayMaximumConnections")
	@WMSXMLProperty(root = "/Root/Application", name = "securityPlayMaximumConnections", defaultValue = "0")
	protected int playMaximumConnections;

	@JsonProperty("playRequireSecureConnection")
	@XStreamAlias("PlayRequireSecureConnection")
	@WMSXMLProperty(root = "/Root/Application", name = "securityPlayRequireSecureConnection", defaultValue = "false")
	protected boolean playRequireSecureConnection;
	
	@JsonProperty("secureTokenSharedSecret")
	@XStreamAlias("SecureTokenSharedSecret")
	@WMSXMLProperty(root = "/Root/Application", name = "securitySecureTokenSharedSecret", defaultValue = "")
	protected String secureTokenSharedSecret;

	/**
	 * This property name has no "security" prefix, unlike every other property in this class, and
	 * useCoreSecurityModule does not check this field.
	 */
	@JsonProperty("secureTokenOriginSharedSecret")
	@XStreamAlias("SecureTokenOriginSharedSecret")
	@WMSXMLProperty(root = "/Root/Application", name = "secureTokenOriginSharedSecret", defaultValue = "")
	protected String secureTokenOriginSharedSecret;
	
	@JsonProperty("playIPBlackList")
	@XStreamAlias("PlayIPBlackList")
	@WMSXMLProperty(root = "/Root/Application", name = "securityPlayIPBlackList", defaultValue = "")
	protected String playIPBlackList;

	@JsonProperty("playIPWhiteList")
	@XStreamAlias("PlayIPWhiteList")
	@WMSXMLProperty(root = "/Root/Application", name = "securityPlayIPWhiteList", defaultValue = "")
	protected String playIPWhiteList;

	@JsonProperty("playAuthenticationMethod")
	@XStreamAlias("PlayAuthenticationMethod")
	@WMSXMLVariable(xpath="/Root/Application/RTP/Authentication/PlayMethod/text()")
	protected String playAuthenticationMethod;
  
	public SecurityConfig()
	{
		super();
	}
	
	/**
	 * Ties the instance to one virtual host and application through the base constructor.
	 */
	public SecurityConfig(String vhostName, String appName)
	{
		super(vhostName, appName);
	}

	public boolean isPublishRequirePassword()
	{
		return publishRequirePassword;
	}

	public void setPublishRequirePassword(boolean publishRequirePassword)
	{
		this.publishRequirePassword = publishRequirePassword;
	}

	public String getPublishPasswordFile()
	{
		return publishPasswordFile;
	}

	public void setPublishPasswordFile(String publishPasswordFile)
	{
		this.publishPasswordFile = publishPasswordFile;
	}

	public String getPublishRTMPSecureURL()
	{
		return publishRTMPSecureURL;
	}

	public void setPublishRTMPSecureURL(String publishRTMPSecureURL)
	{
		this.publishRTMPSecureURL = publishRTMPSecureURL;
	}

	public String getPublishIPWhiteList()
	{
		return publishIPWhiteList;
	}

	public void setPublishIPWhiteList(String publishIPWhiteList)
	{
		this.publishIPWhiteList = publishIPWhiteList;
	}

	public String getPublishIPBlackList()
	{
		return publishIPBlackList;
	}

	public void setPublishIPBlackList(String publishIPBlackList)
	{
		this.publishIPBlackList = publishIPBlackList;
	}

	public boolean isPublishBlockDuplicateStreamNames()
	{
		return publishBlockDuplicateStreamNames;
	}

	public void setPublishBlockDuplicateStreamNames(boolean publishBlockDuplicateStreamNames)
	{
		this.publishBlockDuplicateStreamNames = publishBlockDuplicateStreamNames;
	}

	public String getPublishValidEncoders()
	{
		return publishValidEncoders;
	}

	public void setPublishValidEncoders(String publishValidEncoders)
	{
		this.publishValidEncoders = publishValidEncoders;
	}

	public String getPublishAuthenticationMethod()
	{
		return publishAuthenticationMethod;
	}

	public void setPublishAuthenticationMethod(String publishAuthenticationMethod)
	{
		this.publishAuthenticationMethod = publishAuthenticationMethod;
	}

	public String getClientStreamWriteAccess()
	{
		return clientStreamWriteAccess;
	}

	public void setClientStreamWriteAccess(String clientStreamWriteAccess)
	{
		this.clientStreamWriteAccess = clientStreamWriteAccess;
	}

	public int getPlayMaximumConnections()
	{
		return playMaximumConnections;
	}

	public void setPlayMaximumConnections(int playMaximumConnections)
	{
		this.playMaximumConnections = playMaximumConnections;
	}

	public boolean isPlayRequireSecureConnection()
	{
		return playRequireSecureConnection;
	}

	public void setPlayRequireSecureConnection(boolean playRequireSecureConnection)
	{
		this.playRequireSecureConnection = playRequireSecureConnection;
	}

	public String getSecureTokenSharedSecret()
	{
		return secureTokenSharedSecret;
	}

	public void setSecureTokenSharedSecret(String secureTokenSharedSecret)
	{
		this.secureTokenSharedSecret = secureTokenSharedSecret;
	}

	public String getSecureTokenOriginSharedSecret()
	{
		return secureTokenOriginSharedSecret;
	}

	public void setSecureTokenOriginSharedSecret(String secureTokenOriginSharedSecret)
	{
		this.secureTokenOriginSharedSecret = secureTokenOriginSharedSecret;
	}

	public String getPlayIPBlackList()
	{
		return playIPBlackList;
	}

	public void setPlayIPBlackList(String playIPBlackList)
	{
		this.playIPBlackList = playIPBlackList;
	}

	public String getPlayIPWhiteList()
	{
		return playIPWhiteList;
	}

	public void setPlayIPWhiteList(String playIPWhiteList)
	{
		this.playIPWhiteList = playIPWhiteList;
	}

	public String getPlayAuthenticationMethod()
	{
		return playAuthenticationMethod;
	}

	public void setPlayAuthenticationMethod(String playAuthenticationMethod)
	{
		this.playAuthenticationMethod = playAuthenticationMethod;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	/**
	 * The two-entry map goes to getUrl together with this class, and the resulting URL, the class
	 * and the caller's credentials go to the inherited fetch; the caller gets back whatever that
	 * fetch produced, cast to this type.
	 */
	public static SecurityConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity security)
	{
		HashMap<String, String> requestAttr = new HashMap<String, String>();
		
		// The keys come from Severity.getChars; the vhost name goes in first and the application
		// name second.
		requestAttr.put(Severity.getChars(69, "3.(;="), vhostName);
		requestAttr.put(Severity.getChars(5, "dvwFhgn"), appName);
		
		SecurityConfig obj = (SecurityConfig)getObjectFromREST(getUrl(requestAttr, SecurityConfig.class), SecurityConfig.class, security);

		return obj;
	}

	/**
	 * A setting counts as set when a flag is true, a string is neither null nor empty, or the
	 * connection limit is above zero. With all defaults (false, "", 0) the result is false; with
	 * only playIPWhiteList set to "x" it is true. The password file, the RTMP secure URL, both
	 * authentication methods, client write access and the origin secret are not checked.
	 */
	public boolean useCoreSecurityModule()
	{
		// Every check below can only change the result to true and none returns early, so the
		// order of the checks does not affect the result.
		boolean coreSecurityModule = false;
		
		if (publishRequirePassword)
			coreSecurityModule = true;
		
		if (publishIPWhiteList!=null && publishIPWhiteList.length()>0)
			coreSecurityModule = true;

		if (publishIPBlackList!=null && publishIPBlackList.length()>0)
			coreSecurityModule = true;

		if (publishBlockDuplicateStreamNames)
			coreSecurityModule = true;
		
		if (publishValidEncoders!=null && publishValidEncoders.length()>0)
			coreSecurityModule = true;
		
		if (playRequireSecureConnection)
			coreSecurityModule = true;
		
		if (secureTokenSharedSecret!=null && secureTokenSharedSecret.length()>0)
			coreSecurityModule = true;
		
		if (playIPWhiteList!=null && playIPWhiteList.length()>0)
			coreSecurityModule = true;
		
		if (playIPBlackList!=null && playIPBlackList.length()>0)
			coreSecurityModule = true;
		
		// A limit of 0, the default, or any negative value leaves the result unchanged.
		if (playMaximumConnections>0)
			coreSecurityModule = true;
		
		return coreSecurityModule;
	}
	
}
