/*
 * Holds the advanced DVR settings of one application, read and written through the REST path for
 * the application's DVR advanced resource (GET and PUT) and backed by Application.xml. Each
 * setting is a field that names its DVR section entry and default value for the advanced-settings
 * machinery, and its XML property under the application's DVR element; XStream skips all of them
 * when serializing. Loading runs the base load and then drops three settings from the result. The
 * static getObjectFromREST methods fill the REST path template with host and application keys,
 * optionally add a query string, and fetch and cast the object.
 */
package com.lanteza.wms.rest.application.dvr;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.application.ApplicationConfigAdvBase;

import java.util.ArrayList;
import java.util.HashMap;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("ApplicationAdv")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/dvr/adv",
		   restVerbs = "GET,PUT",
		   xmlFilename = "Application.xml")
public class DVRConfigAdv extends ApplicationConfigAdvBase
{
	@XStreamOmitField
	protected String name;
	
	/**
	 * Each setting below follows this same pattern: it is kept out of XStream output, declares its
	 * default through WMSXMLAdvSetting, and is read from or written to a named property under the
	 * application's DVR element. For example, streamTimeout falls back to 300000 when the file has
	 * no value.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DVR", name="streamTimeout", hasDefault=true, defaultInt=300000)
	@WMSXMLProperty(root="/Root/Application/DVR", name="streamTimeout")
	protected int streamTimeout;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DVR", name="dvrMinimumAvailableChunks", hasDefault=true, defaultInt=3)
	@WMSXMLProperty(root="/Root/Application/DVR", name="dvrMinimumAvailableChunks")
	protected int dvrMinimumAvailableChunks;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DVR", name="dvrChunkGroupingSeconds", hasDefault=true, defaultInt=600)
	@WMSXMLProperty(root="/Root/Application/DVR", name="dvrChunkGroupingSeconds")
	protected int	dvrChunkGroupingSeconds;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DVR", name="dvrAppendDiscontinuityDelta", hasDefault=true, defaultInt=0)
	@WMSXMLProperty(root="/Root/Application/DVR", name="dvrAppendDiscontinuityDelta")
	protected int	dvrAppendDiscontinuityDelta;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DVR", name="dvrMaxChunkLogCount", hasDefault=true, defaultInt=10)
	@WMSXMLProperty(root="/Root/Application/DVR", name="dvrMaxChunkLogCount")
	protected int dvrMaxChunkLogCount;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DVR", name="dvrMaxRecountDurationLogCount", hasDefault=true, defaultInt=30)
	@WMSXMLProperty(root="/Root/Application/DVR", name="dvrMaxRecountDurationLogCount")
	protected int dvrMaxRecountDurationLogCount;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DVR", name="dvrAudioOnlyChunkTargetDuration", hasDefault=true, defaultInt=2000)
	@WMSXMLProperty(root="/Root/Application/DVR", name="dvrAudioOnlyChunkTargetDuration")
	protected int dvrAudioOnlyChunkTargetDuration;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DVR", name="dvrChunkDurationMinimum", hasDefault=true, defaultInt=1500)
	@WMSXMLProperty(root="/Root/Application/DVR", name="dvrChunkDurationMinimum")
	protected int dvrChunkDurationMinimum;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DVR", name="dvrWaitForCodecTime", hasDefault=true, defaultInt=8000)
	@WMSXMLProperty(root="/Root/Application/DVR", name="dvrWaitForCodecTime")
	protected int dvrWaitForCodecTime;
	
	/**
	 * The three record flags all default to true, so audio, video and data stay enabled unless the
	 * file turns one off.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DVR", name="recordVideo", hasDefault=true, defaultBoolean=true)
	@WMSXMLProperty(root="/Root/Application/DVR", name="recordVideo")
	protected boolean recordVideo;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DVR", name="recordAudio", hasDefault=true, defaultBoolean=true)
	@WMSXMLProperty(root="/Root/Application/DVR", name="recordAudio")
	protected boolean recordAudio;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DVR", name="recordData", hasDefault=true, defaultBoolean=true)
	@WMSXMLProperty(root="/Root/Application/DVR", name="recordData")
	protected boolean recordData;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DVR", name="dvrAllowableAVPacketDelta", hasDefault=true, defaultInt=2000)
	@WMSXMLProperty(root="/Root/Application/DVR", name="dvrAllowableAVPacketDelta")
	protected int dvrAllowableAVPacketDelta;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DVR", name="dvrPacketSortTime", hasDefault=true, defaultInt=0)
	@WMSXMLProperty(root="/Root/Application/DVR", name="dvrPacketSortTime")
	protected int dvrPacketSortTime;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DVR", name="dvrPlaylistRequestDelegate", hasDefault=true, defaultString="")
	@WMSXMLProperty(root="/Root/Application/DVR", name="dvrPlaylistRequestDelegate")
	protected String dvrPlaylistRequestDelegate;
	
	/**
	 * Unlike the other String setting, this one has a non-empty default of "2.0".
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="DVR", name="dvrSanJosePlaylistVersion", hasDefault=true, defaultString="2.0")
	@WMSXMLProperty(root="/Root/Application/DVR", name="dvrSanJosePlaylistVersion")
	protected String dvrSanJosePlaylistVersion;
	
	public DVRConfigAdv()
	{
		super();
	}

	public DVRConfigAdv(String vhost, String appName)
	{
		super(vhost, appName);
	}

	/**
	 * Runs the base setup first, then starts a fresh list of undocumented property paths,
	 * replacing any list the base set up.
	 */
	@Override
	protected void subConstructor(boolean isList)
	{
		super.subConstructor(isList);
		
		pathsForUndocumentedProperties = new ArrayList<String>();
		pathsForUndocumentedProperties.add(Severity.getChars(12 + 114, "q\ronv,Euvkajk\u007feb` TG@"));
	}

	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}
	
	@Override
	public boolean loadObject()
	{
		// The base result decides both whether the removals run and what is returned, so a failed
		// load leaves the loaded settings untouched.
		boolean ret = super.loadObject();
		if (ret)
		{
			// These three names match properties that DVRConfig maps as its own fields, and they
			// are removed from the advanced settings only after a successful load.
			removeAdvSetting(Utils.endsWith("L_X", 8), "dvrEncryptionSharedSecret");
			removeAdvSetting(Utils.endsWith("C^[", 7), "startRecordingOnStartup");
			removeAdvSetting(Severity.getChars(381/88, "@ST"), "dvrMediaCacheEnabled");
		}
		return ret;
	}
	
	/**
	 * Passes an empty query string, so the URL gets no "?" suffix.
	 */
	static public DVRConfigAdv getObjectFromREST(String hostname, String restname, WMSClientSecurity clientSecurity)
	{
		return getObjectFromREST(hostname, restname, "", clientSecurity);
	}
	
	static public DVRConfigAdv getObjectFromREST(String hostname, String restname, String customQueryString, WMSClientSecurity clientSecurity)
	{
		HashMap<String, String> pathKeys = new HashMap<String, String>();
		pathKeys.put(Utils.endsWith("snh{}", 5), hostname);
		pathKeys.put(Utils.endsWith(" 23\n$+\"", 3009), restname);
		// getUrl fills the class's REST path template using the two keys; despite its name, this
		// variable holds the whole URL.
		String queryString = getUrl(pathKeys, DVRConfigAdv.class);
		// A null or empty custom string leaves the URL as is; otherwise, for example, "a=b" turns
		// the URL into the URL followed by "?a=b", with no escaping.
		if (customQueryString != null && !customQueryString.isEmpty())
			queryString += "?" + customQueryString;
		return (DVRConfigAdv) getObjectFromREST(queryString, DVRConfigAdv.class, clientSecurity);
	}
}
