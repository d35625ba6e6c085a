/*
 * Looks the template settings up on every call instead of caching them, so changes to the
 * instance's transcoder properties show at the next call.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.WMSProperties;

/**
 * Transcoder settings of an application instance: which template files the live
 * transcoder loads and the folder they are in (Application.xml's Transcoder/Templates and
 * Transcoder/TemplateDir, kept in the application's transcoder properties).
 */
public class LiveStreamTranscoderApplicationContext
{
	public static final String PROP_TEMPLATES = "Templates";
	public static final String PROP_TEMPLATEDIR = "TemplateDir";

	private ApplicationInstance appInstance = null;

	public LiveStreamTranscoderApplicationContext(ApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	/**
	 * Null when the instance has no transcoder properties or the Templates key is unset; the
	 * stored string is returned whole, without being split into names.
	 */
	public String getTemplateName()
	{
		WMSProperties props = appInstance.getTranscoderProperties();
		return props == null ? null : props.getPropertyStr(PROP_TEMPLATES, null);
	}

	public String getTemplateDir()
	{
		WMSProperties props = appInstance.getTranscoderProperties();
		return props == null ? null : props.getPropertyStr(PROP_TEMPLATEDIR, null);
	}
}
