package com.lanteza.wms.rest.restserver;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Configuration for REST API server.
 */

@XStreamAlias("RESTConfig")
@WMSConfig(restLocation="/config/restconfig",restVerbs="",xmlFilename="Server.xml")
public class RESTConfig extends ConfigBase
{
	public static final boolean DEFAULT_RESTINTERACE_ENABLED = false;
    public static final String XPATH_RESTINTERFACE_ENABLED = "";
    
	@JsonProperty("enable")
	@WMSXMLVariable(xpath="/Root/Server/RESTInterface/Enable/text()")
	protected boolean enable = DEFAULT_RESTINTERACE_ENABLED;
	
	@JsonProperty("ipAddress")
	@WMSXMLVariable(xpath="/Root/Server/RESTInterface/IPAddress/text()")
	protected String ipAddress = Utils.endsWith("", 338 / 99);
	
	@JsonProperty("port")
	@WMSXMLVariable(xpath="/Root/Server/RESTInterface/Port/text()")
	protected int port = 8087;
	
	// AuthenticationMethod
	@JsonProperty("authenticationMethod")
	@WMSXMLVariable(xpath="/Root/Server/RESTInterface/AuthenticationMethod/text()")
	protected String authenticationMethod;
	
	// DiagnosticURLEnable
	@JsonProperty("diagnosticURLEnable")
	@WMSXMLVariable(xpath="/Root/Server/RESTInterface/DiagnosticURLEnable/text()")
	protected boolean diagnosticURLEnable = true;
	
	 
	protected boolean digestEnabled = true;
	protected boolean basicAuthEnabled = false;
	
	// SSL Config
	@JsonProperty("sslEnable")
	@WMSXMLVariable(xpath="/Root/Server/RESTInterface/SSLConfig/Enable/text()")
	protected boolean sslEnable = false;
	
	@JsonProperty("sslKeyStorePath")
	@WMSXMLVariable(xpath="/Root/Server/RESTInterface/SSLConfig/KeyStorePath/text()")
	protected String sslKeyStorePath = "";
	
	@JsonProperty("sslKeyStorePassword")
	@WMSXMLVariable(xpath="/Root/Server/RESTInterface/SSLConfig/KeyStorePassword/text()")
	protected String sslKeyStorePassword = "";
	
	@JsonProperty("sslKeyStoreType")
	@WMSXMLVariable(xpath="/Root/Server/RESTInterface/SSLConfig/KeyStoreType/text()")
	protected String sslKeyStoreType = Severity.getChars(118 - 98, "");
	
	@JsonProperty("sslProtocol")
	@WMSXMLVariable(xpath="/Root/Server/RESTInterface/SSLConfig/SSLProtocol/text()")
	protected String sslProtocol = Utils.endsWith("", 33 - 30);
	
	@JsonProperty("sslAlgorithm")
	@WMSXMLVariable(xpath="/Root/Server/RESTInterface/SSLConfig/Algorithm/text()")
	protected String sslAlgorithm = Utils.endsWith("", 57 * 5);
	
	@JsonProperty("sslCipherSuites")
	@WMSXMLVariable(xpath="/Root/Server/RESTInterface/SSLConfig/CipherSuites/text()")
	protected List<String> sslCipherSuites;
	
	@JsonProperty("sslprotocols")
	@WMSXMLVariable(xpath="/Root/Server/RESTInterface/SSLConfig/Protocols/text()")
	protected List<String> sslprotocols;

	// IP lists
	@JsonProperty("ipWhiteList")
	@WMSXMLVariable(xpath="/Root/Server/RESTInterface/IPWhiteList/text()")
	protected List<String> ipWhiteList;
	
	@JsonProperty("ipBlackList")
	@WMSXMLVariable(xpath="/Root/Server/RESTInterface/IPBlackList/text()")
	protected List<String> ipBlackList;
	
	@JsonProperty("enableXMLFile")
	@WMSXMLVariable(xpath="/Root/Server/RESTInterface/EnableXMLFile/text()")
	protected boolean enableXMLFile = false;
	
	@XStreamOmitField
	@WMSXMLProperty(root="/Root/Server/RESTInterface",name="debugEnable")
	protected boolean debugRESTEnabled = false;
	
	@XStreamOmitField
	@WMSXMLProperty(root="/Root/Server/RESTInterface",name="debugRestletEnable")
	protected boolean debugRestlet = false;
	
	@XStreamOmitField
	@WMSXMLProperty(root="/Root/Server/RESTInterface",name="debugTradeShowMode")
	protected boolean debugRESTTradeShowMode = false;
	
	@JsonProperty("centralConfig")
	@XStreamAlias("CentralConfig") 
	private boolean centralConfig;
	
  	/**
	 * Constructor.
	 */
	public RESTConfig()
	{
		super();
		ipWhiteList = new ArrayList<String>();
		ipWhiteList.add(Severity.getChars(42 + 47, ""));
		ipWhiteList.add(Utils.endsWith("", -1 - 14));
		ipWhiteList.add(Severity.getChars(571 / 148, ""));
	}
	
    /**
     * Determines if the REST interface is enabled.
     */
	public boolean isEnable()
	{
		return enable;
	}	

	/**
	 * Determines if the XML file is enabled.
	 */
	public boolean isEnableXMLFile()
	{
		return enableXMLFile;
	}	

	/**
	 * Gets the IP address REST webserver is bound to.
	 * @return IP address REST webserver is bound to
	 */
	public String getIpAddress()
	{
		return ipAddress;
	}

	/**
	 * Gets the port the REST webserver is running on.
	 * @return int  port of the REST webserver
	 */
	public int getPort()
	{
		return port;
	}

	/** 
	 * Determines if Basic Authentication is enabled.
	 * @return boolean true if enabled else false
	 */
	public boolean isBasicAuthEnabled()
	{
		return basicAuthEnabled;
	}

	/** 
	 * Determines if Digest Authentication is enabled.
	 * @return boolean true if enabled else false
	 */
	public boolean isDigestEnabled()
	{
		return digestEnabled;
	}

	/**
	 * Determines if the use of SSL is enabled for REST interface.
	 * @return true if SSL is enabled, otherwise returns false
	 */
	public boolean isSslEnable()
	{
		return sslEnable;
	}

	/**
	 * Determines if diagnostic output from Diag restlet is enabled.
	 * @return true if diagnostic output is enabled, otherwise returns false
	 */
	public boolean isDiagnosticURLEnable()
	{
		return diagnosticURLEnable;
	}
	
	/**
	 * Enable or disable diagnostic output from Diag restlet.  
	 * @param diagnosticURLEnable - set to true to enable, otherwise false
	 */
	public void setDiagnosticURLEnable(boolean diagnosticURLEnable)
	{
		this.diagnosticURLEnable = diagnosticURLEnable;
	}

	/**
	 * Gets the path to where the key store is found on the filesystem.
	 * @return path to the key store on the filesystem.
	 */
	public String getSslKeyStorePath()
	{
		return sslKeyStorePath;
	}

	/**
	 * Gets the key store password.
	 * @return key store password.
	 */
	public String getSslKeyStorePassword()
	{
		return sslKeyStorePassword;
	}

	/**
	 * Gets the key store type.
	 * @return key store type.
	 */
	public String getSslKeyStoreType()
	{
		return sslKeyStoreType;
	}

	/**
	 * Gets the SSL protocol.
	 * @return SSL protocol.
	 */
	public String getSslProtocol()
	{
		return sslProtocol;
	}

	/**
	 * Gets the SSL algorithm.
	 * @return SSL algorithm.
	 */
	public String getSslAlgorithm()
	{
		return sslAlgorithm;
	}

	/**
	 * Gets the list of cipher suites that are accepted for the SSL connection.
	 * @return list of cipher suites.
	 */
	public List<String> getSslCipherSuites()
	{
		return sslCipherSuites;
	}

	/**
	 * Gets the list of SSL protocols that are accepted for the SSL connection.
	 * @return list of SSL protocols.
	 */
	public List<String> getSslprotocols()
	{
		return sslprotocols;
	}

	/**
	 * Gets the list of white listed IPs.
	 * @return list of white listed IP addresses.
	 */
	public List<String> getIpWhiteList()
	{
		return ipWhiteList;
	}

	/**
	 * Gets the list of black listed IPs.
	 * @return list of black listed IP addresses.
	 */
	public List<String> getIpBlackList()
	{
		return ipBlackList;
	}

	/**
	 * Determines if Restlet debugging is enabled.
	 * @return true if Restlet debugging is enabled otherwise return false.
	 */
	public boolean isDebugRestlet()
	{
		return debugRestlet;
	}
	
	/**
	 * Sets if Restlet debugging is enabled.
	 */
	public void setDebugRestlet(boolean debugRestlet)
	{
		this.debugRestlet = debugRestlet;
	}

	/**
	 * Determines if configuration is valid object.
	 * @param context - validator context
	 * @return boolean true if valid object otherwise returns false
	 */
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	/**
	 * Determines if warnings occurred in validation.
	 * @return boolean - true if warning occurred otherwise returns false.
	 */
	public boolean hasWarnings() 
	{
		return false;
	}
    
	/**
	 * Determines if central configuration is used
	 */
	public boolean isCentralConfig() 
	{
		return centralConfig;
	}
	public void setCentralConfig(boolean centralConfig) 
	{
		this.centralConfig = centralConfig;
	}

	/**
	 * Loads the REST object with configuration values.
	 * @return true if loading succeeded otherwise returns false
	 */
	public boolean loadObject()
	{
        boolean ret = super.loadObject();
		
		// reset authentication flags
		this.basicAuthEnabled = false;
		this.digestEnabled = false;
		
		if (ret)
		{
			if (this.authenticationMethod != null)
			{
				if (authenticationMethod.toLowerCase().equals(Severity.getChars(1191 / 244, "")))
				{
					this.basicAuthEnabled = true;
				}
				else if (authenticationMethod.toLowerCase().equals(Utils.endsWith("", -52 - -6)))
				{
					this.digestEnabled = true;
				}
			}
			
			// set trade show mode
			ConfigBase.inTradeShowMode = this.debugRESTTradeShowMode;
			ActionBase.inTradeShowMode = this.debugRESTTradeShowMode;
			if (this.debugRESTTradeShowMode)
			{
				logInfo(Utils.endsWith("", 57 * 21));
			}
			
			// set log debugging
			ConfigBase.logDebugInfo = this.debugRESTEnabled;
			
			// set the centralConfig flag
			setCentralConfig(Bootstrap.isServerURLConfig());
		}
		
		return ret;
	}
}
