package com.lanteza.wms.rest.application.dvr;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.rest.application.ApplicationsConfig;
import com.lanteza.wms.rest.server.ServerStatusConfig;

import java.util.HashMap;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("DVR")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/dvr",
		   restVerbs = "GET,PUT",
		   xmlFilename = "Application.xml")
public class DVRConfig extends ApplicationConfigBase
{
	@JsonProperty(value = "licenseType")
	@XStreamAlias("LicenseType")
	protected String licenseType;

	@JsonProperty(value = "inUse")
	@XStreamAlias("InUse")
	protected boolean inUse;

	@JsonProperty(value = "dvrEnable")
	@XStreamAlias("DVREnable")
	@WMSXMLProperty(root="/Root/Application/Manager",name="DVREnable",defaultValue="false")
	protected boolean dvrEnable;
	
	@JsonProperty(value = "recorders")
	@XStreamAlias("Recorders")
	@WMSXMLVariable(xpath="/Root/Application/DVR/Recorders/text()")
	protected String recorders;
	
	@JsonProperty(value = "store")
	@XStreamAlias("Store")
	@WMSXMLVariable(xpath="/Root/Application/DVR/Store/text()")
	protected String store;
	
	@JsonProperty(value = "windowDuration")
	@XStreamAlias("WindowDuration")
	@WMSXMLVariable(xpath="/Root/Application/DVR/WindowDuration/text()")
	protected int windowDuration;
	
	@JsonProperty(value = "storageDir")
	@XStreamAlias("StorageDir")
	@WMSXMLVariable(xpath="/Root/Application/DVR/StorageDir/text()")
	protected String storageDir;
	
	@JsonProperty(value = "archiveStrategy")
	@XStreamAlias("ArchiveStrategy")
	@WMSXMLVariable(xpath="/Root/Application/DVR/ArchiveStrategy/text()")
	protected String archiveStrategy;
	
	@JsonProperty(value = "dvrOnlyStreaming")
	@XStreamAlias("DVROnlyStreaming")
	@WMSXMLProperty(root="/Root/Application/Manager",name="DVROnlyStreaming",defaultValue="false")
	protected boolean dvrOnlyStreaming;
	
	@JsonProperty(value = "startRecordingOnStartup")
	@XStreamAlias("StartRecordingOnStartup")
	@WMSXMLProperty(root="/Root/Application/DVR",name="startRecordingOnStartup",defaultValue="true")
	protected boolean startRecordingOnStartup;
	
	@JsonProperty(value = "dvrEncryptionSharedSecret")
	@XStreamAlias("DVREncryptionSharedSecret")
	@WMSXMLProperty(root="/Root/Application/DVR",name="dvrEncryptionSharedSecret",defaultValue="")
	protected String dvrEncryptionSharedSecret;
	
	@JsonProperty(value = "dvrMediaCacheEnabled")
	@XStreamAlias("DVRMediaCacheEnabled")
	@WMSXMLProperty(root="/Root/Application/DVR",name="dvrMediaCacheEnabled",defaultValue="false")
	protected boolean dvrMediaCacheEnabled;
	
	@JsonProperty(value = "httpRandomizeMediaName")
	@XStreamAlias("HTTPRandomizeMediaName")
	@WMSXMLProperty(root="/Root/Application/DVR",name="httpRandomizeMediaName",defaultValue="false")
	protected boolean httpRandomizeMediaName;
	
	public DVRConfig()
	{
		super();
	}

	public DVRConfig(String vhost, String appName)
	{
		super(vhost, appName);
	}

	public String getLicenseType()
	{
		return licenseType;
	}
	public void setLicenseType(String val)
	{
		licenseType = val;
	}

	public boolean isInUse()
	{
		return inUse;
	}
	public void setInUse(boolean bval)
	{
		inUse = bval;
	}
	
	public boolean isDvrEnable()
	{
		return dvrEnable;
	}
	public void setDvrEnable(boolean bval)
	{
		dvrEnable = bval;
	}
	
	public String getRecorders()
	{
		return recorders;
	}
	public void setRecorders(String val)
	{
		recorders = val;
	}
	
	public String getStore()
	{
		return store;
	}
	public void setStore(String val)
	{
		store = val;
	}
	
	public int getWindowDuration()
	{
		return windowDuration;
	}
	public void setWindowDuration(int val)
	{
		windowDuration = val;
	}
	
	public String getStorageDir()
	{
		return storageDir;
	}
	public void setStorageDir(String val)
	{
		storageDir = val;
	}
	
	public String getArchiveStrategy()
	{
		return archiveStrategy;
	}
	public void setArchiveStrategy(String val)
	{
		archiveStrategy = val;
	}
	
	public boolean isDvrOnlyStreaming()
	{
		return dvrOnlyStreaming;
	}
	public void setDvrOnlyStreaming(boolean bval)
	{
		dvrOnlyStreaming = bval;
	}
	
	public boolean isStartRecordingOnStartup()
	{
		return startRecordingOnStartup;
	}
	public void setStartRecordingOnStartup(boolean bval)
	{
		startRecordingOnStartup = bval;
	}
	
	public String getDvrEncryptionSharedSecret()
	{
		return dvrEncryptionSharedSecret;
	}
	public void setDvrEncryptionSharedSecret(String val)
	{
		dvrEncryptionSharedSecret = val;
	}
	
	public boolean isDvrMediaCacheEnabled()
	{
		return dvrMediaCacheEnabled;
	}
	public void setDvrMediaCacheEnabled(boolean bval)
	{
		dvrMediaCacheEnabled = bval;
	}
	
	public boolean isHttpRandomizeMediaName()
	{
		return httpRandomizeMediaName;
	}
	public void setHttpRandomizeMediaName(boolean bval)
	{
		httpRandomizeMediaName = bval;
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
	
	@Override
    public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
    {
    	vhost = this.getStringVariable(Severity.getChars(693, "c~xkm"));
    	appName = this.getStringVariable(Utils.endsWith("?/0\u000f#.!", 94));

    	ApplicationsConfig.updateAppplicationInfoCache(vhost, appName, this);
    	
    	return super.saveObject();
    	
    }

	@Override
	public boolean loadXMLNode(Node rootMeta, String filename)
	{
		try
		{
			// license info is only filled in when the class lookup succeeds
			Class.forName(Utils.endsWith("~qrn6-4>$h0%:d8)?8*\"\u007f\u00016&#3%", 957));
			ServerStatusConfig serverObj = ServerStatusConfig.getThreadLocalObject();
			if (serverObj.isDvrLicensed())
				licenseType = serverObj.getLicenseType();
			else
				licenseType = Severity.getChars(359/78, "JjrKajoe\u007fhj");
			inUse = serverObj.isDvrInUse();
		}
		catch (ClassNotFoundException e)
		{
		}
		return super.loadXMLNode(rootMeta, filename);
	}

	static public DVRConfig getObjectFromREST(String hostname, String restname, WMSClientSecurity clientSecurity)
	{
		HashMap<String, String> pathKeys = new HashMap<String, String>();
		pathKeys.put(Utils.endsWith("8'?\"&", -18), hostname);
		pathKeys.put(Utils.endsWith("tfgVxw~", 2709), restname);
		return (DVRConfig) getObjectFromREST(getUrl(pathKeys, DVRConfig.class), DVRConfig.class, clientSecurity);
	}
}
