/*
 * Exposes one stream name group of an application-level transcoder template as a REST resource
 * stored in the template's XML file. Path names enter through the constructor or doInit, and
 * getBaseDir uses the request's vhost and app names to find the template directory. exists() and
 * getNewTemplate tie the resource to a TranscoderTemplateAppConfig for the same app, so a group
 * counts as present only when both the file and a matching group entry are there.
 * getObjectFromREST is the client-side fetch.
 */
package com.lanteza.wms.rest.application.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhost.transcoder.TranscoderStreamNameGroupConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("StreamNameGroup")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/transcoder/templates/{templateName}/streamnamegroups/{groupName}", restVerbs = "GET,POST,PUT,DELETE", xmlFilename = "{templateName}.xml")
public class TranscoderStreamNameGroupAppConfig extends TranscoderStreamNameGroupConfig
{
	@XStreamOmitField
	protected String appName;

	public TranscoderStreamNameGroupAppConfig()
	{
		
	}

	public TranscoderStreamNameGroupAppConfig(String vhostName, String appName, String templateName, String groupName)
	{
		super(vhostName, templateName, groupName);
		this.appName = appName;
		this.addToStringKeyMap(Utils.endsWith("", 58 + 88), appName);
		this.initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		this.addToStringKeyMapFromRequest(Utils.endsWith("", 720 / 150));
	}

	@Override
	protected Field[] getDeclaredFields()
	{
		// One hop only, unlike the overlay classes: returns the fields declared in
		// TranscoderStreamNameGroupConfig itself, without appName.
		return this.getClass().getSuperclass().getDeclaredFields();
	}

	@Override
	protected String getBaseDir()
	{
		// Replaces vhostName and appName with the request's values before building the expansion
		// variables.
		this.vhostName = getStringVariable(Utils.endsWith("", 740 / 145));
		this.appName = getStringVariable(Severity.getChars(431 / 65, ""));
		String templatePath = TranscoderAppConfig.getTemplateDir(vhostName, appName);
		Map<String, String> vars = new HashMap<String, String>();
		vars.put(Severity.getChars(115 + 5, ""), vhostName);
		vars.put(Severity.getChars(-65 - -38, ""), VHostsConfig.getVHostDir(vhostName));
		vars.put(Utils.endsWith("", 238 / 59), appName);
		return SystemUtils.expandEnvironmentVariables(templatePath, vars);
	}
	
	@Override
	protected boolean exists()
	{
		// Any exception from getFilename or the file check leaves ret false. If the file exists,
		// ret is reset and becomes true only when the loaded template lists a group whose name
		// equals groupName; a template that fails to load gives false. E.g. file present with
		// groups a and b, groupName c: false.
		boolean ret = false;
		try {
			String filePath = this.getFilename();
			ret = new File(filePath).exists();
		} catch (Exception e) {}
		if (ret) {
			ret = false;
			TranscoderTemplateAppConfig template = this.getNewTemplate(templateName);
			if (template.loadObject()) {
				List<TranscoderStreamNameGroupConfig> streamNameGroupConfigs = template.getStreamNameGroups();
				for(TranscoderStreamNameGroupConfig streamNameGroup : streamNameGroupConfigs) {
					if (streamNameGroup.groupName.equals(groupName)) {
						ret = true;
						break;
					}
				}
			}
		}
		return ret;
	}
	
	@Override
	protected TranscoderTemplateAppConfig getNewTemplate(String templateName)
	{
		// Builds the template with this object's vhost and app names, so exists() reads the
		// app-level template.
		return new TranscoderTemplateAppConfig(vhostName, appName, templateName);
	}

	public static TranscoderStreamNameGroupAppConfig getObjectFromREST(String vhostName, String appName, String templateName, String groupName, WMSClientSecurity clientSecurity)
	{
		Map<String, String> vars = new HashMap<String, String>();
		vars.put(Utils.endsWith("", 83 - 15), vhostName);
		vars.put(Utils.endsWith("", 31 - 18), appName);
		vars.put(Severity.getChars(3 * 47, ""), templateName);
		vars.put(Severity.getChars(510 / 81, ""), groupName);
		String urlStr = getUrl(vars, TranscoderStreamNameGroupAppConfig.class);
		return (TranscoderStreamNameGroupAppConfig) getObjectFromREST(urlStr, TranscoderStreamNameGroupAppConfig.class, clientSecurity);
	}

}
