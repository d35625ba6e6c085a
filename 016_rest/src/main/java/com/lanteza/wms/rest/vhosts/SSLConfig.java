/*
 * Holds the SSL settings of one host port on one virtual host, read from and written to VHost.xml
 * through the xpaths on its fields. The same fields are exposed as JSON through Jackson and as XML
 * through XStream. The vhost and port name go into the inherited string key map, either through
 * the two-argument constructor or through doInit from the request. getFilename later reads that
 * map to find the vhost directory. loadObject and saveObject defer to ConfigBase; loadObject also
 * clears restURI afterwards.
 */
package com.lanteza.wms.rest.vhosts;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

/**
 * With auto-detection set to NONE, Jackson writes only the fields marked with JsonProperty, so
 * vhost and name never appear in JSON.
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("SSLConfig")
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/hostports/{portname}/sslconfig", xmlFilename="VHost.xml")
public class SSLConfig extends ConfigBase
{
	/**
	 * Kept out of XStream output; the vhost identifies the configuration through the key map, not
	 * as data.
	 */
	@XStreamOmitField
	protected String vhost;
	@XStreamOmitField
	public String name;

	/**
	 * Leaves the key map empty; doInit fills it from the request when the object serves as a
	 * Restlet resource.
	 */
	public SSLConfig()
	{
	}
	
	public SSLConfig(String vhost, String name)
	{
		super();
		this.vhost = vhost;
		this.name = name;
		// Both key entries are added before initUrl is called, so they are already in the map when
		// it runs.
		this.addToStringKeyMap(Utils.endsWith("", 61 * 59), name);
		this.addToStringKeyMap(Severity.getChars(59 * 63, ""), vhost);
		this.initUrl();
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		// The base initialisation runs first, then two keys are copied from the request attributes
		// into the key map.
		super.doInit();
		this.addToStringKeyMapFromRequest(Severity.getChars(7 + 24, ""));
		this.addToStringKeyMapFromRequest(Severity.getChars(66 + 6, ""));
	}

	@JsonProperty("sslEnable")
	@XStreamAlias("SSLEnable")
	protected boolean sslEnable = false;

	public boolean isSslEnable()
	{
		return sslEnable;
	}

	public void setSslEnable(boolean SSLEnable)
	{
		this.sslEnable = SSLEnable;
	}

	/**
	 * The {portname} segment in the xpath selects the HostPort whose Name matches the portname
	 * part of restLocation.
	 */
	@JsonProperty("sslKeyStorePath")
	@XStreamAlias("SSLKeyStorePath")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/KeyStorePath/text()")
	protected String sslKeyStorePath;

	public String getSslKeyStorePath()
	{
		return sslKeyStorePath;
	}

	public void setSslKeyStorePath(String SSLKeyStorePath)
	{
		this.sslKeyStorePath = SSLKeyStorePath;
	}

	@JsonProperty("sslKeyStorePassword")
	@XStreamAlias("SSLKeyStorePassword")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/KeyStorePassword/text()")
	protected String sslKeyStorePassword;

	public String getSslKeyStorePassword()
	{
		return sslKeyStorePassword;
	}

	public void setSslKeyStorePassword(String SSLKeyStorePassword)
	{
		this.sslKeyStorePassword = SSLKeyStorePassword;
	}

	@JsonProperty("sslKeyStoreType")
	@XStreamAlias("SSLKeyStoreType")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/KeyStoreType/text()")
	protected String sslKeyStoreType;

	public String getSslKeyStoreType()
	{
		return sslKeyStoreType;
	}

	public void setSslKeyStoreType(String SSLKeyStoreType)
	{
		this.sslKeyStoreType = SSLKeyStoreType;
	}

	@JsonProperty("sslProtocol")
	@XStreamAlias("SSLProtocol")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/SSLProtocol/text()")
	protected String sslProtocol;

	public String getSslProtocol()
	{
		return sslProtocol;
	}

	public void setSslProtocol(String SSLProtocol)
	{
		this.sslProtocol = SSLProtocol;
	}

	@JsonProperty("sslAlgorithm")
	@XStreamAlias("SSLAlgorithm")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/Algorithm/text()")
	protected String sslAlgorithm;

	public String getSslAlgorithm()
	{
		return sslAlgorithm;
	}

	public void setSslAlgorithm(String SSLAlgorithm)
	{
		this.sslAlgorithm = SSLAlgorithm;
	}

	/**
	 * Holds the cipher suites. The JSON name is sslCipherSuites, but the field and its accessors
	 * are named ssl, getSsl and setSsl.
	 */
	@JsonProperty("sslCipherSuites")
	@XStreamAlias("SSLCipherSuites")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/CipherSuites/text()")
	protected List<String> ssl;

	
	public List<String> getSsl()
	{
		return ssl;
	}

	public void setSsl(List<String> SSLCipherSuites)
	{
		this.ssl = SSLCipherSuites;
	}

	@JsonProperty("sslProtocols")
	@XStreamAlias("SSLProtocols")
	@WMSXMLVariable(xpath="/Root/VHost/HostPortList/HostPort[Name='{portname}']/SSLConfig/Protocols/text()")
	protected List<String> sslProtocols;

	public List<String> getSslProtocols()
	{
		return sslProtocols;
	}

	public void setSslProtocols(List<String> SSLProtocols)
	{
		this.sslProtocols = SSLProtocols;
	}

	@Override
	public String getFilename()
	{
		// The vhost name is read back from the key map and turned into a directory by
		// VHostsConfig.getVHostDir. A separator string and the XML filename, VHost.xml from the
		// annotation, are then appended.
		String vhost = this.getStringVariable(Utils.endsWith("", 41 * 17));
		String vhostDir = VHostsConfig.getVHostDir(vhost);
		return vhostDir + Utils.endsWith("", 991 / 162) + this.getXMLFilename();
	}

	@Override
	public boolean loadObject()
	{
		boolean ret = super.loadObject();
		// restURI is cleared after every load, whether or not the base load succeeded.
		this.restURI = null;
		return(ret);
	}
	
	
	@Override
	public WMSResponse saveObject() throws ConfigBaseException
	{
		// Returns the base save result unchanged; nothing extra happens on success.
		WMSResponse ret = super.saveObject();
		if(ret.isSuccess())
		{
		}
		return ret;
	}

}
