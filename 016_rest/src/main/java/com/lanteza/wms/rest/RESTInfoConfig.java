/*
 * Builds the GET /restinfo answer: API version, whether central configuration is used, the REST
 * build string from a jar manifest, a license flag and optional properties, serialized through the
 * Jackson and XStream annotations. loadObject sets defaults, calls the base loader (which records
 * absent variables in missingVariables), applies an override only when its variable was found,
 * then reads the build version. getObjectFromREST fetches the same object from a remote server.
 */
package com.lanteza.wms.rest;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.bootstrap.Bootstrap;

import java.io.IOException;
import java.util.HashMap;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("RESTInfo")
@WMSConfig(restLocation = "/restinfo", restVerbs = "GET", xmlFilename = "Server.xml")
public class RESTInfoConfig extends ConfigBase {

	@JsonProperty(value = "apiVersion")
	@XStreamAlias(value = "APIVersion")
	protected int		apiVersion;

	@JsonProperty(value = "restBuild")
	@XStreamAlias(value = "RestBuild")
	protected String		restBuild;


	@JsonProperty(value = "centralConfig")
	@XStreamAlias(value = "CentralConfig")
	protected boolean	centralConfig;

   	/**
   	 * Stays null unless a caller sets it, because loadObject never fills it.
   	 */
   	@JsonProperty(value = "properties")
   	@XStreamAlias(value = "Properties")
	protected HashMap<String, String>	properties		= null;

	/**
	 * Jackson auto-detection is off and XStream omits this field, so both override fields are read
	 * from the XML configuration but never appear in the output.
	 */
	@XStreamOmitField
	@WMSFieldName(name = "overrideAPIVersion")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideAPIVersion")
	private int			overrideAPIVersion		= 0;

	@XStreamOmitField
	@WMSFieldName(name = "overrideCentralConfig")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideCentralConfig")
	private boolean	overrideCentralConfig	= false;

	/**
	 * Defaults to true, and loadObject leaves it unchanged.
	 */
	@JsonProperty(value = "licenseValid")
	@XStreamAlias(value = "LicenseValid")
	private boolean		licenseValid		= true;

	public RESTInfoConfig()
	{

	}

	public int getApiVersion()
	{
		return apiVersion;
	}

	public void setApiVersion(int apiVersion)
	{
		this.apiVersion = apiVersion;
	}

	public boolean isCentralConfig()
	{
		return centralConfig;
	}

	public void setCentralConfig(boolean centralConfig)
	{
		this.centralConfig = centralConfig;
	}

	public boolean isLicenseValid()
	{
		return licenseValid;
	}

	public void setLicenseValid(boolean licenseValid)
	{
		this.licenseValid = licenseValid;
	}

	public HashMap<String, String> getProperties()
	{
		return properties;
	}

	public void setProperties(HashMap<String, String> properties)
	{
		this.properties = properties;
	}

	@Override
	public boolean loadObject()
	{
		// Defaults are set before the base loader runs, so an override found in configuration
		// replaces them afterwards.
		apiVersion = 1;
		centralConfig = Bootstrap.isServerURLConfig();

		super.loadObject();

		// For example, if the override variable is found with value 2, the reported version
		// becomes 2; if it is listed as missing, the version stays at the default of 1.
		if (!super.missingVariables.contains(Utils.endsWith("", 2379)))
			apiVersion = overrideAPIVersion;

		if (!super.missingVariables.contains(Utils.endsWith("", 119)))
			centralConfig = overrideCentralConfig;

		super.version = null;
		// Set to empty first so that an unreadable jar reports an empty build string; a manifest
		// without the attribute gives null instead.
		this.restBuild = "";
		// try-with-resources closes the jar whether or not reading the manifest succeeds.
		try (JarFile jar = new JarFile(wowzaBasePath + Utils.endsWith("", 172)))
		{
			Manifest mf = jar.getManifest();
			Attributes attrs = mf.getMainAttributes();

			this.restBuild = attrs.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
		} catch (IOException e)
		{
			// restBuild stays empty when the jar cannot be read
		}
		return true;
	}
	
	public static RESTInfoConfig getObjectFromREST(WMSClientSecurity wmsClientSecurity)
	{
		// The result is cast to RESTInfoConfig, so the generic fetch must return that class for
		// the given URL.
		return (RESTInfoConfig) getObjectFromREST(getUrl(RESTInfoConfig.class), RESTInfoConfig.class, wmsClientSecurity);
	}

}
