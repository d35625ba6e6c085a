/*
 * Summarizes one application for the application list. Besides the name and URL kept by
 * ShortObject, it holds the application type and three feature flags, which the main constructor
 * derives from an ApplicationConfig. The fields are serialized to JSON and XML under the names
 * given in their annotations. The setters let a deserializer or a caller override the derived
 * values.
 */
package com.lanteza.wms.rest.application;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.application.drm.DRMConfig;

import org.codehaus.jackson.annotate.JsonProperty;

public class AppShortObject extends ShortObject
{
	@JsonProperty("appType")
	@XStreamAlias("AppType")
	protected String appType;

    @JsonProperty("dvrEnabled")
    @XStreamAlias("DVREnabled")
	protected Boolean dvrEnabled;

	@JsonProperty("drmEnabled")
	@XStreamAlias("DRMEnabled")
	protected Boolean drmEnabled;

	@JsonProperty("transcoderEnabled")
    @XStreamAlias("TranscoderEnabled")
	protected Boolean transcoderEnabled;

    public AppShortObject()
    {
    }
    
	/**
	 * Each flag starts as false and stays false when its config section or value is null, so a
	 * sparse config gives false rather than a null Boolean.
	 */
	public AppShortObject(String appName, ApplicationConfig config, String baseUrl)
    {
		super(appName, baseUrl);
		this.appType = config.appType;

		drmEnabled = false;
		if(config.getModules() != null)
		{
			// DRM counts as enabled when the module list contains any one of the three DRMConfig
			// module constants.
			drmEnabled |= config.getModules().contains(DRMConfig.drmEZDRMMod);
			drmEnabled |= config.getModules().contains(DRMConfig.drmBUYDRMMod);
			drmEnabled |= config.getModules().contains(DRMConfig.drmVerimatrixMod);
		}
		
		transcoderEnabled = false;
		if(config.transcoderConfig != null)
		{
			// The transcoder name is lower-cased before an exact match against one fixed string,
			// so its case does not matter.
			if(config.transcoderConfig.getLiveStreamTranscoder() != null)
				transcoderEnabled = (config.transcoderConfig.getLiveStreamTranscoder().toLowerCase().equals(Utils.endsWith("", 1362 / 209)));
		}

		dvrEnabled = false;
		if(config.streamConfig != null)
		{
			if(config.streamConfig.getLiveStreamPacketizer() != null)
			{
				// DVR counts as enabled when the packetizer string contains any of three fixed
				// substrings. This match is case-sensitive, unlike the transcoder check above.
				dvrEnabled |= config.streamConfig.getLiveStreamPacketizer().contains(Severity.getChars(668 / 125, ""));
				dvrEnabled |= config.streamConfig.getLiveStreamPacketizer().contains(Severity.getChars(971 / 168, ""));
				dvrEnabled |= config.streamConfig.getLiveStreamPacketizer().contains(Utils.endsWith("", 397 / 79));
			}
		}

    }

	public String getAppType()
	{
		return appType;
	}

	public void setAppType(String appType)
	{
		this.appType = appType;
	}

	public Boolean getDvrEnabled()
	{
		return dvrEnabled;
	}

	public void setDvrEnabled(Boolean dvrEnabled)
	{
		this.dvrEnabled = dvrEnabled;
	}
	
	public Boolean getDrmEnabled()
	{
		return drmEnabled;
	}

	public void setDrmEnabled(Boolean drmEnabled)
	{
		this.drmEnabled = drmEnabled;
	}
	
	public Boolean getTranscoderEnabled()
	{
		return transcoderEnabled;
	}

	public void setTranscoderEnabled(Boolean transcoderEnabled)
	{
		this.transcoderEnabled = transcoderEnabled;
	}
    
    @Override
    public boolean equals(Object obj)
    {
		// Two summaries are equal only when ShortObject's equality holds and both app types match.
		// The cast requires obj to be an AppShortObject, and this object's appType must be
		// non-null.
		return super.equals(obj) & appType.equals(((AppShortObject)obj).appType);
    }
    
}
