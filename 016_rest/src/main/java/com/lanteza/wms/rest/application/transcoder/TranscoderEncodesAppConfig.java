/*
 * Serves the list of encodes in one application-level transcoder template as a REST resource, and
 * creates new encodes through it. GET goes through loadObject, which loads a
 * TranscoderTemplateAppConfig for the same vhost, app and template names and turns each of its
 * encodes into a name plus a link. POST hands the request body to a fresh
 * TranscoderEncodeAppConfig and copies back its status and error XML. The names come either from
 * the constructor or, when serving a request, from doInit reading the request, so loadObject needs
 * one of those to have run first. getObjectFromREST is the client-side way to fetch the same list.
 */
package com.lanteza.wms.rest.application.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhost.transcoder.TranscoderEncodeConfig;
import com.lanteza.wms.rest.vhost.transcoder.TranscoderEncodesConfig;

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
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/transcoder/templates/{templateName}/encodes", restVerbs = "GET,POST", xmlFilename = "")
public class TranscoderEncodesAppConfig extends TranscoderEncodesConfig {
	
	/**
	 * Kept out of XStream output; set by the constructor, setAppName or doInit, and used to locate
	 * the template.
	 */
	@XStreamOmitField
	protected String appName;

	public TranscoderEncodesAppConfig() {
		String encodes = Utils.endsWith("", 102 + 111);
		addFieldForKeyMap(encodes, encodes);
	}

	public TranscoderEncodesAppConfig(String vhostName, String appName, String templateName) {
		super(vhostName, templateName);
		this.appName = appName;
		addToStringKeyMap(Severity.getChars(63 * 45, ""), appName);
		initUrl();
		// appName goes into the key map before initUrl runs; this later field-key entry uses the
		// same string as both key and value.
		String encodes = Utils.endsWith("", 22 + 108);
		addFieldForKeyMap(encodes, encodes);
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		addToStringKeyMapFromRequest(Severity.getChars(3 * 57, ""));
	}

	@Override
	public boolean loadObject() {
		TranscoderTemplateAppConfig template = new TranscoderTemplateAppConfig(vhostName, appName, templateName);
		template.loadObject();
		// Cleared first so that loading twice does not duplicate entries; the result of
		// template.loadObject() is not checked, and true is returned in every case.
		encodes.clear();
		List<TranscoderEncodeConfig> encodeInfoList = template.getEncodes();
		for (TranscoderEncodeConfig encodeInfo : encodeInfoList) {
			encodes.add(new ShortObject(encodeInfo.encodeName, restURI + "" + encodeInfo.encodeName));
		}
		return true;
	}
	
	@Override
	public Representation post(Representation entity) {
		// The child reads its own path values from the request passed in; when it records an
		// exception, its XML replaces the response body while its representation is still
		// returned.
		TranscoderEncodeAppConfig encodeConfig = new TranscoderEncodeAppConfig();
		Representation representation = encodeConfig.post(entity, getRequest());
		setStatus(encodeConfig.getStatus());
		if (encodeConfig.currentException != null) {
			getResponse().setEntity(encodeConfig.currentException.getXML(), MediaType.APPLICATION_XML);
		}
		return representation;
	}	

	public static TranscoderEncodesAppConfig getObjectFromREST(String vhostName, String appName, String templateName, WMSClientSecurity clientSecurity) {
		Map<String, String> vars = new HashMap<String, String>();
		vars.put(Utils.endsWith("", 3 + 75), vhostName);
		vars.put(Severity.getChars(120 + 125, ""), appName);
		vars.put(Utils.endsWith("", 509 / 118), templateName);
		String urlStr = getUrl(vars, TranscoderEncodesAppConfig.class);
		return (TranscoderEncodesAppConfig) getObjectFromREST(urlStr, TranscoderEncodesAppConfig.class, clientSecurity);
	}
}
