package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.WMSProperties;

/**
 * Transcoder settings of an application instance: which template files the live
 * transcoder loads and the folder they are in (the application's transcoder properties).
 */
public class LiveStreamTranscoderApplicationContext
{
	public static final String PROP_TEMPLATES = "templates";
	public static final String PROP_TEMPLATEDIR = "templateDir";

	private ApplicationInstance appInstance = null;

	public LiveStreamTranscoderApplicationContext(ApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public String getTemplateName()
	{
		WMSProperties props = appInstance.getTranscoderProperties();
		return props == null ? null : props.getPropertyStr(PROP_TEMPLATES, null);
	}

	public String getTemplateDir()
	{
		WMSProperties props = appInstance.getTranscoderProperties();
		String dir = props == null ? null : props.getPropertyStr(PROP_TEMPLATEDIR, null);
		if (dir == null)
			dir = appInstance.getVHost().getHomePath() + "/transcoder/templates/";
		return dir;
	}
}
