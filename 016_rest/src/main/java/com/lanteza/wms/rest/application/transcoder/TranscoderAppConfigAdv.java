/*
 * Serves advanced application-level transcoder settings over REST at the transcoder/adv path and
 * stores them in Application.xml. It adds one integer setting with a default of 4 and registers
 * one path for undocumented properties. Its other overrides defer to ApplicationConfigAdvBase.
 */
package com.lanteza.wms.rest.application.transcoder;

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
@XStreamAlias("TranscoderAdv")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/transcoder/adv", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
public class TranscoderAppConfigAdv extends ApplicationConfigAdvBase
{
	@XStreamOmitField
	protected String  name;

	/**
	 * Advanced setting in the Transcoder section, with a default of 4. It is stored as a property
	 * under the application's MediaCaster element and is omitted from XStream output.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "Transcoder", name = "", hasDefault = true, defaultInt = 4)
	@WMSXMLProperty(root = "/Root/Application/MediaCaster", name = "")
	protected int shoutcastMP3GroupCount;


	public TranscoderAppConfigAdv()
	{
	}

	public TranscoderAppConfigAdv(String vhostName, String appName)
	{
		super(vhostName, appName);
	}

	@Override
	protected void subConstructor(boolean loadObject)
	{
		// Runs the parent setup first, then replaces pathsForUndocumentedProperties with a new
		// list holding one computed path, discarding any list the parent set.
		super.subConstructor(loadObject);

		pathsForUndocumentedProperties = new ArrayList<String>();
		pathsForUndocumentedProperties.add(Utils.endsWith("", 35 + 11));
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
		return super.loadObject();
	}
	
	/**
	 * Delegates to the section-aware overload.
	 */
	static public TranscoderAppConfigAdv getObjectFromREST(String vhostName, String appName, WMSClientSecurity clientSecurity)
	{
		return getObjectFromREST(vhostName, appName, "", clientSecurity);
	}

	static public TranscoderAppConfigAdv getObjectFromREST(String vhostName, String appName, String sectionName, WMSClientSecurity clientSecurity)
	{
		HashMap<String, String> varTable = new HashMap<String, String>();
		varTable.put(Severity.getChars(-39 - 31, ""), vhostName);
		varTable.put(Utils.endsWith("", 4 + 14), appName);

		String url = getUrl(varTable, TranscoderAppConfigAdv.class);
		// The section name is appended to the URL only when it is non-null and non-empty.
		if (sectionName != null && !sectionName.isEmpty())
			url += "" + sectionName;

		return (TranscoderAppConfigAdv)getObjectFromREST(url, TranscoderAppConfigAdv.class, clientSecurity);
	}
}
