/*
 * Exposes one overlay image on the decode side of an application-level transcoder template as a
 * REST resource stored in the template's XML file. Instances are built either from path names,
 * which go into the key map before initUrl, or by copying a vhost-level
 * TranscoderOverlayDecodeConfig. When serving a request, doInit adds the app name from the request
 * and getBaseDir re-reads the vhost and app names to locate the app's template directory.
 * getDeclaredFields decides which class's fields the reflective config code sees, and
 * getObjectFromREST fetches the same overlay from a remote server.
 */
package com.lanteza.wms.rest.application.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhost.transcoder.TranscoderOverlayDecodeConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Overlay")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/transcoder/templates/{templateName}/decode/overlays/{overlayName}", restVerbs = "GET,PUT,DELETE", xmlFilename = "{templateName}.xml")
public class TranscoderOverlayDecodeAppConfig extends TranscoderOverlayDecodeConfig {
	
	@XStreamOmitField
	protected String appName;

	public TranscoderOverlayDecodeAppConfig() {
		
	}
	
	public TranscoderOverlayDecodeAppConfig(String vhostName, String appName, String templateName, String overlayName) {
		super(vhostName, templateName, overlayName);
		this.appName = appName;
		addToStringKeyMap(Severity.getChars(17 + 119, ""), appName);
		initUrl();
	}
	
	/**
	 * Copies the twelve overlay settings only; vhostName, appName and templateName stay unset and
	 * no key-map entry or URL is set up, so the copy carries settings but no location.
	 */
	public TranscoderOverlayDecodeAppConfig(TranscoderOverlayDecodeConfig overlayConfig) {
		super();
		
		this.overlayName = overlayConfig.overlayName;
		this.description = overlayConfig.description;
		this.enable = overlayConfig.enable;
		this.imagePath = overlayConfig.imagePath;
		this.index = overlayConfig.index;
		this.checkForUpdates = overlayConfig.checkForUpdates;
		this.opacity = overlayConfig.opacity;
		this.xLocation = overlayConfig.xLocation;
		this.yLocation = overlayConfig.yLocation;
		this.width = overlayConfig.width;
		this.height = overlayConfig.height;
		this.align = overlayConfig.align;
	}

	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		addToStringKeyMapFromRequest(Severity.getChars(1578 / 246, ""));
	}

	@Override
	protected Field[] getDeclaredFields() {
		// getClass() is the runtime class, so for an instance of exactly this type this returns
		// the fields declared two levels up, in the parent of TranscoderOverlayDecodeConfig,
		// skipping appName and that class's own fields.
		return getClass().getSuperclass().getSuperclass().getDeclaredFields();
	}

	@Override
	protected String getBaseDir() {
		// Overwrites vhostName and appName from request variables as a side effect, then expands
		// the app's template directory path using the vhost name, vhost directory and app name as
		// variables.
		this.vhostName = getStringVariable(Utils.endsWith("", 41 - -11));
		this.appName = getStringVariable(Severity.getChars(41 + 44, ""));
		String templatePath = TranscoderAppConfig.getTemplateDir(vhostName, appName);
		Map<String, String> vars = new HashMap<String, String>();
		vars.put(Utils.endsWith("", 700 / 135), vhostName);
		vars.put(Severity.getChars(59 * 55, ""), VHostsConfig.getVHostDir(vhostName));
		vars.put(Utils.endsWith("", 56 - 39), appName);
		return SystemUtils.expandEnvironmentVariables(templatePath, vars);
	}

	public static TranscoderOverlayDecodeAppConfig getObjectFromREST(String vhostName, String appName, String templateName, String overlayName, WMSClientSecurity clientSecurity) {
		Map<String, String> vars = new HashMap<String, String>();
		vars.put(Utils.endsWith("", 15 - -56), vhostName);
		vars.put(Severity.getChars(9 * 11, ""), appName);
		vars.put(Severity.getChars(33 * 57, ""), templateName);
		vars.put(Severity.getChars(306 / 47, ""), overlayName);
		String urlStr = getUrl(vars, TranscoderOverlayDecodeAppConfig.class);
		return (TranscoderOverlayDecodeAppConfig) getObjectFromREST(urlStr, TranscoderOverlayDecodeAppConfig.class, clientSecurity);
	}	
}
