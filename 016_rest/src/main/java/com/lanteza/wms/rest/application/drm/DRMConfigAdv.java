/*
 * Holds an application's advanced DRM settings as one configuration object, fetched and updated
 * over REST (GET and PUT). Each setting field is bound by annotations to a property under
 * /Root/Application in Application.xml, with a section name and a default value. Every field is
 * marked XStreamOmitField, so none of them appears in this object's XStream form. The two-argument
 * constructor records the application as name. getObjectFromREST fills the class's URL template
 * with server and application, optionally appends a query string, and casts the base class's
 * fetched object back to this type.
 */
package com.lanteza.wms.rest.application.drm;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.application.ApplicationConfigAdvBase;

import java.util.HashMap;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

/**
 * With JsonMethod.NONE, Jackson detects no fields or accessors on its own. The XStream root
 * element is renamed "ApplicationAdv", and WMSConfig gives the backing file, the REST path
 * template and the allowed verbs.
 */
@JsonAutoDetect(value = JsonMethod.NONE)
@XStreamAlias("ApplicationAdv")
@WMSConfig(xmlFilename = "Application.xml", restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/drm/adv", restVerbs = "GET,PUT")
public class DRMConfigAdv extends ApplicationConfigAdvBase 
{
	/**
	 * Set only by the two-argument constructor, so an instance built with the no-argument
	 * constructor keeps name as null.
	 */
	@XStreamOmitField
	protected String name;

	/**
	 * Each setting below follows the same pattern: WMSXMLAdvSetting gives the section and the
	 * default, and WMSXMLProperty gives the XML root and property name; this one defaults to
	 * false.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-EZDRM", name="", defaultBoolean=false, hasDefault=true)
	@WMSXMLProperty(root="/Root/Application",name="")
	protected boolean drmEZDRMDebugLog;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-BuyDRM", name="drmBuyDRMDebugLog", defaultBoolean=false, hasDefault=true)
	@WMSXMLProperty(root="/Root/Application",name="drmBuyDRMDebugLog")
	protected boolean drmBuyDRMDebugLog;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-BuyDRM", name="drmBuyDRMActionLog", defaultBoolean=false, hasDefault=true)
	@WMSXMLProperty(root="/Root/Application",name="drmBuyDRMActionLog")
	protected boolean drmBuyDRMActionLog;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-BuyDRM", name="drmBuyDRMStreamNameMapFile", defaultString="",hasDefault=true)
	@WMSXMLProperty(root="/Root/Application",name="drmBuyDRMStreamNameMapFile")
	protected String drmBuyDRMStreamNameMapFile;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-Common", name="drmVerimatrixDebugLog", defaultBoolean=false, hasDefault=true)
	@WMSXMLProperty(root="/Root/Application",name="drmVerimatrixDebugLog")
	protected boolean drmVerimatrixDebugLog;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-Common", name="drmVerimatrixUseBackdoorURL", defaultBoolean=false, hasDefault=true)
	@WMSXMLProperty(root="/Root/Application",name="drmVerimatrixUseBackdoorURL")
	protected boolean drmVerimatrixUseBackdoorURL;

	/**
	 * The same default of 4000 is used here and for the ping timeout below; no unit is stated in
	 * this code.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-Common", name="drmVerimatrixPingInterval", defaultInt=4000, hasDefault=true)
	@WMSXMLProperty(root="/Root/Application",name="drmVerimatrixPingInterval")
	protected int drmVerimatrixPingInterval;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-Common", name="drmVerimatrixPingTimeout", defaultInt=4000, hasDefault=true)
	@WMSXMLProperty(root="/Root/Application",name="drmVerimatrixPingTimeout")
	protected int drmVerimatrixPingTimeout;

	/**
	 * VerimatrixStreamMapsConfig reads the same property and expands the ${...} placeholder
	 * through SystemUtils.expandEnvironmentVariables and its pathMap before opening the file.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-Common", name="drmVerimatrixStreamToResourceMapperPath", defaultString="${com.lanteza.wms.context.VHostConfigHome}/conf/verimatrixstreammap.txt",hasDefault=true)
	@WMSXMLProperty(root="/Root/Application",name="drmVerimatrixStreamToResourceMapperPath")
	protected String drmVerimatrixStreamToResourceMapperPath;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-AppleHLS", name="drmVerimatrixCupertinoCallCreate", defaultBoolean=false, hasDefault=true)
	@WMSXMLProperty(root="/Root/Application",name="drmVerimatrixCupertinoCallCreate")
	protected boolean drmVerimatrixCupertinoCallCreate;

	/**
	 * Defaults to 0, while the position count below defaults to 1.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-AppleHLS", name="drmVerimatrixCupertinoKeyRotateInterval", defaultInt=0, hasDefault=true)
	@WMSXMLProperty(root="/Root/Application",name="drmVerimatrixCupertinoKeyRotateInterval")
	protected int drmVerimatrixCupertinoKeyRotateInterval;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-AppleHLS", name="drmVerimatrixCupertinoDefaultPositionCount", defaultInt=1, hasDefault=true)
	@WMSXMLProperty(root="/Root/Application",name="drmVerimatrixCupertinoDefaultPositionCount")
	protected int drmVerimatrixCupertinoDefaultPositionCount;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-AppleHLS", name="drmVerimatrixCupertinoLiveStreamPacketizer", defaultString="cupertinostreamingpacketizer",hasDefault=true)
	@WMSXMLProperty(root="/Root/Application",name="drmVerimatrixCupertinoLiveStreamPacketizer")
	protected String drmVerimatrixCupertinoLiveStreamPacketizer;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-AppleHLS", name="drmVerimatrixCupertinoKeyServerSecure", defaultBoolean=false, hasDefault=true)
	@WMSXMLProperty(root="/Root/Application",name="drmVerimatrixCupertinoKeyServerSecure")
	protected boolean drmVerimatrixCupertinoKeyServerSecure;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-AppleHLS", name="drmVerimatrixCupertinoRequestTimeout", defaultInt=5000, hasDefault=true)
	@WMSXMLProperty(root="/Root/Application",name="drmVerimatrixCupertinoRequestTimeout")
	protected int drmVerimatrixCupertinoRequestTimeout;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-AppleHLS", name="drmVerimatrixCupertinoIfFailFakeKey", defaultBoolean=false, hasDefault=true)
	@WMSXMLProperty(root="/Root/Application",name="drmVerimatrixCupertinoIfFailFakeKey")
	protected boolean drmVerimatrixCupertinoIfFailFakeKey;

	/**
	 * When no value is stored, this string default is used; the Smooth section below uses the same
	 * default.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-AppleHLS", name="drmVerimatrixCupertinoFailLicenseURL", defaultString="http://localhost",hasDefault=true)
	@WMSXMLProperty(root="/Root/Application",name="drmVerimatrixCupertinoFailLicenseURL")
	protected String drmVerimatrixCupertinoFailLicenseURL;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-Smooth", name="drmVerimatrixSmoothKeyServerSecure", defaultBoolean=false, hasDefault=true)
	@WMSXMLProperty(root="/Root/Application",name="drmVerimatrixSmoothKeyServerSecure")
	protected boolean drmVerimatrixSmoothKeyServerSecure;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-Smooth", name="drmVerimatrixSmoothRequestTimeout", defaultInt=5000, hasDefault=true)
	@WMSXMLProperty(root="/Root/Application",name="drmVerimatrixSmoothRequestTimeout")
	protected int drmVerimatrixSmoothRequestTimeout;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-Smooth", name="drmVerimatrixSmoothIfFailFakeKey", defaultBoolean=false, hasDefault=true)
	@WMSXMLProperty(root="/Root/Application",name="drmVerimatrixSmoothIfFailFakeKey")
	protected boolean drmVerimatrixSmoothIfFailFakeKey;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DRM-Verimatrix-Smooth", name="drmVerimatrixSmoothFailLicenseURL", defaultString="http://localhost",hasDefault=true)
	@WMSXMLProperty(root="/Root/Application",name="drmVerimatrixSmoothFailLicenseURL")
	protected String drmVerimatrixSmoothFailLicenseURL;

	/**
	 * Leaves every field at its Java default (false, 0 or null) until something populates it.
	 */
	public DRMConfigAdv()
	{
	}

	/**
	 * The base class receives both values, and the application name is also kept locally in name.
	 */
	public DRMConfigAdv(String server, String application)
	{
		super(server, application);
		this.name = application;
	}

	/**
	 * Adds no warning checks of its own; the result is whatever the base class reports.
	 */
	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	/**
	 * Adds no validation rules beyond the base class, so any constraint violations come from
	 * there.
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext ctx)
	{
		return super.isValid(ctx);
	}
	
	/**
	 * Passes an empty query string, so the URL is built with nothing appended.
	 */
	public static DRMConfigAdv getObjectFromREST(String server, String application, WMSClientSecurity security)
	{
		return getObjectFromREST(server,application, "", security);
	}
	
	/**
	 * Example: with queryString "x=1", the resolved URL becomes url + "?x=1"; a null or empty
	 * query string leaves the URL unchanged.
	 */
	public static DRMConfigAdv getObjectFromREST(String server, String application, String queryString, WMSClientSecurity security)
	{
		// The map's keys come from Utils.endsWith calls, and getUrl uses them to fill the
		// placeholders for this class.
		Map argMap = new HashMap();
		argMap.put(Utils.endsWith("pogz~",6), server);
		argMap.put(Utils.endsWith("",135), application);
		String url = getUrl(argMap, DRMConfigAdv.class);
		if(queryString!=null && !queryString.isEmpty())
		{
			url = url + "?"+queryString;
		}
		// The base fetch is told to build a DRMConfigAdv, so the cast matches the requested class.
		return (DRMConfigAdv)getObjectFromREST(url, DRMConfigAdv.class, security);
	}

}
