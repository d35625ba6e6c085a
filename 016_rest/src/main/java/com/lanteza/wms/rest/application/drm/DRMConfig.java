/*
 * Holds one application's DRM settings for the REST API at the class's drm location (GET and PUT)
 * and for Application.xml. The settings cover EZDRM credentials, BuyDRM and Verimatrix protection
 * flags and key servers, and nested stream maps. Both constructors make sure three shared static
 * Module descriptors exist. loadXMLNode fills the license type and in-use flag from the thread's
 * ServerStatusConfig before base loading. isValid checks Verimatrix key-server settings, and
 * saveObject refreshes vhost and appName, updates the applications cache, then defers to the base
 * save.
 */
package com.lanteza.wms.rest.application.drm;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.rest.application.ApplicationsConfig;
import com.lanteza.wms.rest.application.modules.Module;
import com.lanteza.wms.rest.server.ServerStatusConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("DVR")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/drm", restVerbs="GET,PUT",xmlFilename="Application.xml")
public class DRMConfig extends ApplicationConfigBase
{
	// ---------- ----------
	// object variables

    @JsonProperty("licenseType")
    @XStreamAlias("LicenseType")
    protected String licenseType;
    
    /**
     * Like licenseType above, this has no WMSXMLProperty mapping, so it is not read from
     * Application.xml; loadXMLNode sets it from the server status instead.
     */
    @JsonProperty("inUse")
    @XStreamAlias("InUse")
    protected boolean inUse;
	
    /**
     * The two EZDRM fields declare an empty XML property name, unlike the BuyDRM and Verimatrix
     * fields below, which name their property explicitly.
     */
    @JsonProperty("ezDRMUsername")
    @XStreamAlias("EZDRMUsername")
    @WMSXMLProperty(root = "/Root/Application",name = "", defaultValue = "")
	protected String drmEZDRMUsername;
    
    @JsonProperty("ezDRMPassword")
    @XStreamAlias("EZDRMPassword")
    @WMSXMLProperty(root = "/Root/Application",name = "", defaultValue = "")
	protected String drmEZDRMPassword;
    
    /**
     * The XML property names here are the field names themselves, and the string default is empty.
     */
    @JsonProperty("buyDRMUserKey")
    @XStreamAlias("BuyDRMUserKey")
    @WMSXMLProperty(root = "/Root/Application",name = "drmBuyDRMUserKey", defaultValue = "")
	protected String drmBuyDRMUserKey;
    
    /**
     * Each boolean protection flag defaults to "false" in XML, so protection stays off unless the
     * property is present and set.
     */
    @JsonProperty("buyDRMProtectSmoothStreaming")
    @XStreamAlias("BuyDRMProtectSmoothStreaming")
    @WMSXMLProperty(root = "/Root/Application",name = "drmBuyDRMProtectSmoothStreaming", defaultValue = "false")
	protected boolean drmBuyDRMProtectSmoothStreaming;
    
    @JsonProperty("buyDRMProtectCupertinoStreaming")
    @XStreamAlias("BuyDRMProtectCupertinoStreaming")
    @WMSXMLProperty(root = "/Root/Application",name = "drmBuyDRMProtectCupertinoStreaming", defaultValue = "false")
	protected boolean drmBuyDRMProtectCupertinoStreaming;
    
    @JsonProperty("buyDRMProtectMpegDashStreaming")
    @XStreamAlias("BuyDRMProtectMpegDashStreaming")
    @WMSXMLProperty(root = "/Root/Application",name = "drmBuyDRMProtectMpegDashStreaming", defaultValue = "false")
	protected boolean drmBuyDRMProtectMpegDashStreaming;

    @JsonProperty("verimatrixProtectCupertinoStreaming")
    @XStreamAlias("VerimatrixProtectCupertinoStreaming")
    @WMSXMLProperty(root = "/Root/Application",name = "drmVerimatrixProtectCupertinoStreaming", defaultValue = "false")
	protected boolean drmVerimatrixProtectCupertinoStreaming;

    @JsonProperty("verimatrixCupertinoKeyServerIpAddress")
    @XStreamAlias("VerimatrixCupertinoKeyServerIpAddress")
    @WMSXMLProperty(root = "/Root/Application",name = "drmVerimatrixCupertinoKeyServerIpAddress", defaultValue = "")
	protected String drmVerimatrixCupertinoKeyServerIpAddress;

    /**
     * Defaults to "0", and isValid rejects any port below 1 while Cupertino protection is on, so
     * enabling protection without setting a port fails validation.
     */
    @JsonProperty("verimatrixCupertinoKeyServerPort")
    @XStreamAlias("VerimatrixCupertinoKeyServerPort")
    @WMSXMLProperty(root = "/Root/Application",name = "drmVerimatrixCupertinoKeyServerPort", defaultValue = "0")
	protected int drmVerimatrixCupertinoKeyServerPort;
    
    @JsonProperty("verimatrixCupertinoVODPerSessionKeys")
    @XStreamAlias("VerimatrixCupertinoVODPerSessionKeys")
    @WMSXMLProperty(root = "/Root/Application",name = "drmVerimatrixCupertinoVODPerSessionKeys", defaultValue = "false")
	protected boolean drmVerimatrixCupertinoVODPerSessionKeys;

    @JsonProperty("verimatrixProtectSmoothStreaming")
    @XStreamAlias("VerimatrixProtectSmoothStreaming")
    @WMSXMLProperty(root = "/Root/Application",name = "drmVerimatrixProtectSmoothStreaming", defaultValue = "false")
	protected boolean drmVerimatrixProtectSmoothStreaming;
    @JsonProperty("verimatrixSmoothKeyServerIpAddress")
    @XStreamAlias("VerimatrixSmoothKeyServerIpAddress")
    @WMSXMLProperty(root = "/Root/Application",name = "drmVerimatrixSmoothKeyServerIpAddress", defaultValue = "")
	protected String drmVerimatrixSmoothKeyServerIpAddress;
    /**
     * Same "0" default and the same below-1 rule as the Cupertino port, applied only when Smooth
     * protection is enabled.
     */
    @JsonProperty("verimatrixSmoothKeyServerPort")
    @XStreamAlias("VerimatrixSmoothKeyServerPort")
    @WMSXMLProperty(root = "/Root/Application",name = "drmVerimatrixSmoothKeyServerPort", defaultValue = "0")
	protected int drmVerimatrixSmoothKeyServerPort;

    /**
     * isValid does not check this flag against any other field.
     */
    @JsonProperty("cupertinoEncryptionAPIBased")
    @XStreamAlias("CupertinoEncryptionAPIBased")
    @WMSXMLProperty(root = "/Root/Application",name = "cupertinoEncryptionAPIBased", defaultValue = "false")
	protected boolean cupertinoEncryptionAPIBased;
    
    /**
     * The nested stream-map objects have no XML property mapping and are not created in this
     * class, so they stay null until a setter or deserializer supplies them.
     */
    @JsonProperty("buyDRMStreamMaps")
    @XStreamAlias("BuyDRMStreamMaps")
	protected BuyDRMStreamMapsConfig buyDRMStreamMapObject;
    
    @JsonProperty("verimatrixStreamMaps")
    @XStreamAlias("VerimatrixStreamMaps")
	protected VerimatrixStreamMapsConfig verimatrixStreamMapObject;

    /**
     * The static module descriptors are shared by every DRMConfig instance, and XStreamOmitField
     * keeps them out of the serialized XML.
     */
    @XStreamOmitField
    public static Module drmEZDRMMod = null;
    
    @XStreamOmitField
    public static Module drmBUYDRMMod = null;

    @XStreamOmitField
    public static Module drmVerimatrixMod = null;

	// ---------- ----------
	// REST interface methods - properties returned to client

    public DRMConfig()
    {
    	super();
    	// Runs after the base constructor, and its null checks mean that building further
    	// instances leaves existing modules in place.
    	initModules();
    }

    public DRMConfig(String vhost, String appName)
    {
    	super(vhost, appName);
    	// Same module setup as the no-argument constructor, after the base class has taken vhost
    	// and appName.
    	initModules();
    }
    
	public String getLicenseType()
	{
		return licenseType;
	}

	public void setLicenseType(String licenseType)
	{
		this.licenseType = licenseType;
	}
    
	public boolean isInUse()
	{
		return inUse;
	}

	public void setInUse(boolean inUse)
	{
		this.inUse = inUse;
	}
	
	public String getDrmEZDRMUsername()
	{
		return drmEZDRMUsername;
	}

	public void setDrmEZDRMUsername(String value)
	{
		this.drmEZDRMUsername = value;
	}

	public String getDrmEZDRMPassword()
	{
		return drmEZDRMPassword;
	}

	public void setDrmEZDRMPassword(String value)
	{
		this.drmEZDRMPassword = value;
	}

	public String getDrmBuyDRMUserKey()
	{
		return drmBuyDRMUserKey;
	}

	public void setDrmBuyDRMUserKey(String value)
	{
		this.drmBuyDRMUserKey = value;
	}

	public boolean isDrmBuyDRMProtectSmoothStreaming()
	{
		return drmBuyDRMProtectSmoothStreaming;
	}

	public void setDrmBuyDRMProtectSmoothStreaming(boolean value)
	{
		this.drmBuyDRMProtectSmoothStreaming = value;
	}

	public boolean isDrmBuyDRMProtectCupertinoStreaming()
	{
		return drmBuyDRMProtectCupertinoStreaming;
	}

	public void setDrmBuyDRMProtectCupertinoStreaming(boolean value)
	{
		this.drmBuyDRMProtectCupertinoStreaming = value;
	}
	
	public boolean isDrmBuyDRMProtectMpegDashStreaming()
	{
		return drmBuyDRMProtectMpegDashStreaming;
	}

	public void setDrmBuyDRMProtectMpegDashStreaming(boolean value)
	{
		this.drmBuyDRMProtectMpegDashStreaming = value;
	}

	public BuyDRMStreamMapsConfig getBuyDRMStreamMapObject()
	{
		return buyDRMStreamMapObject;
	}

	public void setBuyDRMStreamMapObject(BuyDRMStreamMapsConfig buyDRMStreamMapObject)
	{
		this.buyDRMStreamMapObject = buyDRMStreamMapObject;
	}

	public boolean isDrmVerimatrixProtectCupertinoStreaming()
	{
		return drmVerimatrixProtectCupertinoStreaming;
	}

	public void setDrmVerimatrixProtectCupertinoStreaming(boolean value)
	{
		this.drmVerimatrixProtectCupertinoStreaming = value;
	}

	public String getDrmVerimatrixCupertinoKeyServerIpAddress()
	{
		return drmVerimatrixCupertinoKeyServerIpAddress;
	}

	public void setDrmVerimatrixCupertinoKeyServerIpAddress(String value)
	{
		this.drmVerimatrixCupertinoKeyServerIpAddress = value;
	}

	public int getDrmVerimatrixCupertinoKeyServerPort()
	{
		return drmVerimatrixCupertinoKeyServerPort;
	}

	public void setDrmVerimatrixCupertinoKeyServerPort(int value)
	{
		// No range check happens here; a port below 1 is reported only later by isValid.
		this.drmVerimatrixCupertinoKeyServerPort = value;
	}
	
	public boolean isDrmVerimatrixCupertinoVODPerSessionKeys()
	{
		return drmVerimatrixCupertinoVODPerSessionKeys;
	}

	public void setDrmVerimatrixCupertinoVODPerSessionKeys(boolean value)
	{
		this.drmVerimatrixCupertinoVODPerSessionKeys = value;
	}

	public boolean isDrmVerimatrixProtectSmoothStreaming()
	{
		return drmVerimatrixProtectSmoothStreaming;
	}

	public void setDrmVerimatrixProtectSmoothStreaming(boolean value)
	{
		this.drmVerimatrixProtectSmoothStreaming = value;
	}

	public String getDrmVerimatrixSmoothKeyServerIpAddress()
	{
		return drmVerimatrixSmoothKeyServerIpAddress;
	}

	public void setDrmVerimatrixSmoothKeyServerIpAddress(String value)
	{
		this.drmVerimatrixSmoothKeyServerIpAddress = value;
	}

	public int getDrmVerimatrixSmoothKeyServerPort()
	{
		return drmVerimatrixSmoothKeyServerPort;
	}

	public void setDrmVerimatrixSmoothKeyServerPort(int value)
	{
		this.drmVerimatrixSmoothKeyServerPort = value;
	}

	public VerimatrixStreamMapsConfig getVerimatrixStreamMapObject()
	{
		return verimatrixStreamMapObject;
	}

	public void setVerimatrixStreamMapObject(VerimatrixStreamMapsConfig verimatrixStreamMapObject)
	{
		this.verimatrixStreamMapObject = verimatrixStreamMapObject;
	}

	public boolean isCupertinoEncryptionAPIBased()
	{
		return cupertinoEncryptionAPIBased;
	}

	public void setCupertinoEncryptionAPIBased(boolean cupertinoEncryptionAPIBased)
	{
		this.cupertinoEncryptionAPIBased = cupertinoEncryptionAPIBased;
	}

	// ---------- ----------
	// internal

	@Override
	protected Field[] getDeclaredFields()
	{
		// Uses the runtime class, so in a subclass only that subclass's own declared fields are
		// listed, not those of DRMConfig.
		List<Field> fields = Arrays.asList(this.getClass().getDeclaredFields());
		List<Field> out = new ArrayList<Field>();
		for (Field f : fields)
		{
			// A field is dropped only when its name has both the prefix from
			// Severity.getChars(141, "") and the suffix from Severity.getChars(41, ""); a name
			// matching just one end is kept.
			if (f.getName().startsWith(Severity.getChars(141, "")) && f.getName().endsWith(Severity.getChars(41, "")))
					continue;
			out.add(f);
		}
		return out.toArray(new Field[out.size()]);
	}	
	
	public static void initModules()
	{
		// Each descriptor is built only while its static field is null, so later calls leave the
		// first configuration untouched; all three get order 999.
		if(drmEZDRMMod == null) {			// init DRM Modules
			drmEZDRMMod = new Module();
			drmEZDRMMod.setName(Severity.getChars(4, ""));
			drmEZDRMMod.setOrder(999);
			drmEZDRMMod.setDescription(Severity.getChars(107, ""));
			drmEZDRMMod.setClassName(Utils.endsWith("", 26));
		} 
		
		if(drmBUYDRMMod == null) {			// init DRM Modules
			drmBUYDRMMod = new Module();
			drmBUYDRMMod.setName(Utils.endsWith("", 164));
			drmBUYDRMMod.setOrder(999);
			drmBUYDRMMod.setDescription(Severity.getChars(75, ""));
			drmBUYDRMMod.setClassName(Severity.getChars(495, ""));
		}

		if(drmVerimatrixMod == null) {			// init DRM Modules
			drmVerimatrixMod = new Module();
			drmVerimatrixMod.setName(Severity.getChars(6, ""));
			drmVerimatrixMod.setOrder(999);
			drmVerimatrixMod.setDescription(Utils.endsWith("", 175));
			drmVerimatrixMod.setClassName(Utils.endsWith("", 103));
		}
	}
	
	
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		boolean valid = super.isValid(context);

		// The checks run for a full save (no saveFieldList) or for a partial save that lists both
		// named fields; a partial save listing only one of them skips them entirely.
		if (saveFieldList == null || (saveFieldList.contains(Utils.endsWith("", 5)) && saveFieldList.contains(Utils.endsWith("", 117)))) 
		{
			if(drmVerimatrixProtectCupertinoStreaming)
			{
				// A null or zero-length address fails, but a single space has length 1 and passes.
				if(drmVerimatrixCupertinoKeyServerIpAddress==null || drmVerimatrixCupertinoKeyServerIpAddress.length()<1) {
					addErrorMessage(context, Severity.getChars(225, ""), "");
					valid = false;
				}
				// Zero and negative ports fail; there is no upper bound, so 70000 passes.
				if(drmVerimatrixCupertinoKeyServerPort<1) {
					addErrorMessage(context, Severity.getChars(213, ""), "");
					valid = false;
				}
			}
			// The Smooth checks are independent of the Cupertino ones, so one call can add up to
			// four error messages; none of them returns early.
			if(drmVerimatrixProtectSmoothStreaming)
			{
				if(drmVerimatrixSmoothKeyServerIpAddress==null || drmVerimatrixSmoothKeyServerIpAddress.length()<1) {
					addErrorMessage(context, Severity.getChars(6, ""), "");
					valid = false;
				}
				if(drmVerimatrixSmoothKeyServerPort<1) {
					addErrorMessage(context, Utils.endsWith("", 299), "");
					valid = false;
				}
			}
		}

		// Also false when the base validation failed, even if every DRM check passed.
		return valid;
	}
	
	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}
	
	@Override
	public WMSResponse saveObject()
			throws ConfigBase.ConfigBaseException
	{
		// vhost and appName are re-read from the request variables before the cache update, so the
		// cache entry is keyed by the current values.
		vhost = getStringVariable(Severity.getChars(25, ""));
		appName = getStringVariable(Severity.getChars(3, ""));
		
		// The cache is updated before the base save runs, so if super.saveObject throws, the cache
		// already holds the new settings.
		ApplicationsConfig.updateAppplicationInfoCache(vhost, appName, this);
		
		return super.saveObject();
	}

	@Override
	public boolean loadXMLNode(Node node, String root)
	{
		try {
			 // The class lookup acts as a probe: if it throws ClassNotFoundException, licenseType
			 // and inUse keep their prior values (null and false on a new object), and base
			 // loading still runs.
			 Class.forName(Severity.getChars(147, "")); 
			 // Needs a ServerStatusConfig bound to the current thread; only ClassNotFoundException
			 // is caught around this call.
			 ServerStatusConfig ServerStatusConfigMod = ServerStatusConfig.getThreadLocalObject();
			 // When DRM is licensed, the server's license type is copied; otherwise a fixed string
			 // from Utils.endsWith("", 5) is stored.
			 if(ServerStatusConfigMod.isDrmLicensed())
				 this.licenseType = ServerStatusConfigMod.getLicenseType();
			 else
				 this.licenseType = Utils.endsWith("", 5);
			 this.inUse = ServerStatusConfigMod.isDrmInUse();
		} catch(ClassNotFoundException cnfe) {
			
		}
		
		// The DRM status fields are set first, and the base loader's result is returned as this
		// method's result.
		return super.loadXMLNode(node, root);
	}

	public static DRMConfig getObjectFromREST(String vhost, String appName, WMSClientSecurity clientSecurity) 
	{
		// The options map carries vhost and appName so that getUrl can build the request URL from
		// the class's REST location; the generic overload's result is cast to DRMConfig.
		HashMap<String, String> options = new HashMap<String,String>();
		options.put(Utils.endsWith("", 4), vhost);
		options.put(Utils.endsWith("", 1425), appName);
		DRMConfig c = (DRMConfig) getObjectFromREST(getUrl(options, DRMConfig.class), DRMConfig.class, clientSecurity); 
		return c; 
	}

}
