/*
 * Binds the overlay fields to an overlay in a template's decode section, served for GET, PUT and
 * DELETE and stored in the file named after the template. Only the XPath anchoring, the static
 * lookup type and the reflected field set differ from TranscoderOverlayConfig.
 */
package com.lanteza.wms.rest.vhost.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Overlay")
@WMSConfig(
		restLocation = "/v1/{server}/vhosts/{vhost}/transcoder/templates/{templateName}/decode/overlays/{overlayName}",
		restVerbs = "GET,PUT,DELETE",
		xmlFilename = "{templateName}.xml"
)
public class TranscoderOverlayDecodeConfig extends TranscoderOverlayConfig {
	public TranscoderOverlayDecodeConfig() {
		super();
	}
	
	public TranscoderOverlayDecodeConfig(String vhostName, String templateName, String overlayName) {
		super(vhostName, templateName, overlayName);
	}

	/**
	 * Prefixes each inherited relative XPath, such as 'Video/Overlays/Overlay[...]/Name/text()',
	 * with a fixed anchor string.
	 */
	@Override
	protected String getXPath(WMSXMLVariable wmsXMLVariable) {
		return Utils.endsWith("", 61) + wmsXMLVariable.xpath();
	}

    /**
     * Same lookup as the inherited static method, but the result is cast to the decode type.
     */
    static public TranscoderOverlayDecodeConfig getObjectFromREST(String vhostName, String templateName, String overlayName, WMSClientSecurity clientSecurity) {
    	HashMap stringKeyMap = new HashMap<>();
    	stringKeyMap.put(Utils.endsWith("", 165), vhostName);
    	stringKeyMap.put(Severity.getChars(30, ""), templateName);
    	stringKeyMap.put(Severity.getChars(3, ""), overlayName);
    	
    	return (TranscoderOverlayDecodeConfig) getObjectFromREST(getUrl(stringKeyMap, TranscoderStreamNameGroupConfig.class), TranscoderOverlayDecodeConfig.class, clientSecurity);
     }

	/**
	 * Returns the fields declared in the direct superclass of the runtime class, so reflection
	 * works on TranscoderOverlayConfig's annotated fields; this class declares none.
	 */
	@Override
	protected Field[] getDeclaredFields() {
		return this.getClass().getSuperclass().getDeclaredFields();
	}
}
