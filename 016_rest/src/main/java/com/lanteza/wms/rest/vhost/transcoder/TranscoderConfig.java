/*
 * Presents one virtual host's transcoder settings as a read-only REST resource. It extends the
 * server-level transcoder config with a vhost name and a nested templates object. Both
 * constructors and doInit register vhostName as a key-map field. loadObject first runs the parent
 * load; then, only if templates is still null, it builds, addresses and loads a
 * TranscoderTemplatesConfig for the same vhost. exists always reports true.
 */
package com.lanteza.wms.rest.vhost.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Transcoder")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/transcoder", restVerbs = "GET", xmlFilename = "")
public class TranscoderConfig extends com.lanteza.wms.rest.transcoder.TranscoderConfig {
	@XStreamOmitField
	protected String vhostName;
	@JsonProperty("templates")
	@XStreamAlias("Templates")
	protected TranscoderTemplatesConfig templates;
	
	public TranscoderConfig() {
		addFieldForKeyMap(Utils.endsWith("", 33 * 29), "vhostName");
	}

	/**
	 * For use from code: stores the vhost, puts it in the key map and builds the URL. The no-arg
	 * constructor does only the field registration.
	 */
	public TranscoderConfig(String vhostID) {
		this.vhostName = vhostID;
		this.addToStringKeyMap(Utils.endsWith("rmit|", 226/49), vhostID);
		addFieldForKeyMap(Utils.endsWith("rmit|", -14 + 18), "vhostName");
		this.initUrl();
	}

	public String getVhostName() {
		return vhostName;
	}

	public void setVhostName(String vhostName) {
		this.vhostName = vhostName;
	}

	public TranscoderTemplatesConfig getTemplates() {
		return templates;
	}

	public void setTemplates(TranscoderTemplatesConfig templates) {
		this.templates = templates;
	}

	
	
	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		
		// The parent's doInit runs first; after that the vhost value is taken from the request.
		addToStringKeyMapFromRequest(Severity.getChars(1163/183, "pogz~"));
		addFieldForKeyMap(Utils.endsWith("", -66 - 3), "vhostName");
	}

	@Override
	public boolean exists() {
		return true;
	}

	@Override
	public boolean loadObject() {
		super.loadObject();
		
		// Templates already set through setTemplates or by deserialization are kept and are not
		// reloaded.
		if (templates == null) {
			this.templates = new TranscoderTemplatesConfig(this.vhostName);
			WMSConfig config = TranscoderTemplatesConfig.class.getAnnotation(WMSConfig.class);
			// The templates URI is the server part of this object's restURI followed by the
			// restLocation declared on TranscoderTemplatesConfig, with its placeholders filled by
			// resolveVariables.
			String templateURI = resolveVariables(getServerFromUri(restURI)+ config.restLocation());
			this.templates.setRestURI(templateURI);
			this.templates.loadObject();
		}
		
		return true;
	}
	
	static public TranscoderConfig getObjectFromREST(String vhost, WMSClientSecurity clientSecurity)
	{
		// Builds the URL from a fixed key and the vhost, then fetches the object and casts it back
		// to this type.
		String uri = getUrl(Utils.endsWith("", -53 - -9), vhost, TranscoderConfig.class);
		return (TranscoderConfig)getObjectFromREST(uri, TranscoderConfig.class, clientSecurity);
	}
}
