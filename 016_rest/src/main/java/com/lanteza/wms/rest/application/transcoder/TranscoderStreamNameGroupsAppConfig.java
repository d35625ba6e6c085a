/*
 * Serves the list of stream name groups in one application-level transcoder template and accepts
 * new groups by POST. loadObject loads a TranscoderTemplateAppConfig for the same vhost, app and
 * template names and turns each group into a name with a link under restURI. post passes the body
 * and current request to a fresh TranscoderStreamNameGroupAppConfig and copies back its status and
 * any error XML. Names come from the constructor or from doInit reading the request, and
 * getObjectFromREST fetches the same list from a remote server.
 */
package com.lanteza.wms.rest.application.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhost.transcoder.TranscoderStreamNameGroupConfig;
import com.lanteza.wms.rest.vhost.transcoder.TranscoderStreamNameGroupsConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Encodes")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/transcoder/templates/{templateName}/streamnamegroups", restVerbs = "GET,POST", xmlFilename = "")
public class TranscoderStreamNameGroupsAppConfig extends TranscoderStreamNameGroupsConfig
{
	@XStreamOmitField
	protected String appName;

	public TranscoderStreamNameGroupsAppConfig()
	{
		String streamNameGroups = Severity.getChars(7 + 53, "");
		this.addFieldForKeyMap(streamNameGroups, streamNameGroups);
	}

	public TranscoderStreamNameGroupsAppConfig(String vhostName, String appName, String templateName)
	{
		super(vhostName, templateName);
		// appName enters the key map before initUrl is called; the field-key entry after it maps
		// one string to itself.
		this.appName = appName;
		this.addToStringKeyMap(Utils.endsWith("", -3 - -24), appName);
		this.initUrl();
		String streamNameGroups = Utils.endsWith("", 704 / 165);
		this.addFieldForKeyMap(streamNameGroups, streamNameGroups);
	}

	public String getAppName()
	{
		return this.appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		this.addToStringKeyMapFromRequest(Severity.getChars(55 * 41, ""));
	}
	
	@Override
	public boolean loadObject()
	{
		TranscoderTemplateAppConfig template = new TranscoderTemplateAppConfig(vhostName, appName, templateName);
		// The load result is ignored and true is always returned; clearing first means repeated
		// loads rebuild the list instead of appending to it.
		template.loadObject();
		this.streamNameGroups.clear();
		List<TranscoderStreamNameGroupConfig> streamNameGroupInfoList = template.getStreamNameGroups();
		for (TranscoderStreamNameGroupConfig streamNameGroupInfo : streamNameGroupInfoList)
		{
			// The link is restURI with the group name appended and nothing inserted between them,
			// e.g. restURI "…/streamnamegroups/" and group "all" give "…/streamnamegroups/all".
			this.streamNameGroups.add(new ShortObject(streamNameGroupInfo.groupName, this.restURI + "" + streamNameGroupInfo.groupName));
		}
		return true;
	}
	
	@Override
	public Representation post(Representation entity)
	{
		TranscoderStreamNameGroupAppConfig groupConfig = new TranscoderStreamNameGroupAppConfig();
		// If the child records an exception, its XML replaces the response body, while its
		// returned representation is still passed back.
		Representation representation = groupConfig.post(entity, this.getRequest());
		this.setStatus(groupConfig.getStatus());
		if (groupConfig.currentException != null)
		{
			this.getResponse().setEntity(groupConfig.currentException.getXML(), MediaType.APPLICATION_XML);
		}
		return representation;
	}	

	public static TranscoderStreamNameGroupsAppConfig getObjectFromREST(String vhostName, String appName, String templateName, WMSClientSecurity clientSecurity)
	{
		Map<String, String> vars = new HashMap<String, String>();
		vars.put(Utils.endsWith("", 9 + 49), vhostName);
		vars.put(Utils.endsWith("", 59 * 35), appName);
		vars.put(Severity.getChars(50 - -54, ""), templateName);
		String urlStr = getUrl(vars, TranscoderStreamNameGroupsAppConfig.class);
		return (TranscoderStreamNameGroupsAppConfig) getObjectFromREST(urlStr, TranscoderStreamNameGroupsAppConfig.class, clientSecurity);
	}

}
