/*
 * Represents one startup stream entry in the vhost's StartupStreams.xml, addressed by vhost,
 * application, instance and stream name. Fields marked WMSXMLVariable are read through XPath
 * expressions whose placeholders are filled from the key map. loadXMLNode splits the combined
 * Application value into applicationName and instance and re-resolves restURI; updateXML joins the
 * two back before writing. exists loads the full StartupStreamsConfig list and relies on equals.
 * deleteObject removes the node unless trade-show mode is on.
 */
package com.lanteza.wms.rest.vhost.startupstreams;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.HashMap;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("StartupStream")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/startupstreams/{appName}/{appInstance}/{streamName}", restVerbs = "GET,DELETE,POST,PUT", xmlFilename = "StartupStreams.xml")
public class StartupStreamConfig extends ConfigBase implements Comparable<StartupStreamConfig> {

	// fields
	@XStreamOmitField
	public String vhostName;

	/**
	 * The XPath picks the entry whose StreamName and Application both match the key-map values, so
	 * a stream name may repeat across applications.
	 */
	@JsonProperty("streamName")
	@XStreamAlias("StreamName")
	@WMSXMLVariable(xpath = "/Root/StartupStreams/StartupStream[StreamName='{streamName}' and Application='{appName}/{appInstance}']/StreamName/text()")
	public String streamName;

	@JsonProperty("applicationName")
	@XStreamAlias("Application")
	public String applicationName;

	@JsonProperty("instance")
	@XStreamAlias("Instance")
	public String instance;
	
	/**
	 * Holds the combined Application text; XStream skips it and it has no JSON property.
	 * loadXMLNode and updateXML keep it in step with applicationName and instance.
	 */
	@XStreamOmitField
	@WMSXMLVariable(xpath = "/Root/StartupStreams/StartupStream[StreamName='{streamName}' and Application='{appName}/{appInstance}']/Application/text()")
	public String applicationInstance;

	@JsonProperty("mediaCasterType")
	@XStreamAlias("MediaCasterType")
	@WMSXMLVariable(xpath = "/Root/StartupStreams/StartupStream[StreamName='{streamName}' and Application='{appName}/{appInstance}']/MediaCasterType/text()")
	public String mediaCasterType;

	// constructors
	public StartupStreamConfig() {
		super();
		// The no-arg constructor, used for POST, registers key-map fields with empty defaults. The
		// last field uses the same string as both name and value.
		this.addFieldForKeyMap(Utils.endsWith("", 114 + 68), "");
		this.addFieldForKeyMap(Utils.endsWith("", 31 + 39), "");
		this.addFieldForKeyMap(Utils.endsWith("", 116 + 110), "");
		String s = Severity.getChars(365 / 81, "");
		this.addFieldForKeyMap(s, s);

	}

	public StartupStreamConfig(final String vhost, final String appName, final String appInstance, final String streamName) {
		super();
		this.vhostName = vhost;
		this.streamName = streamName;
		// All four identifying values enter the key map before initUrl is called.
		this.addToStringKeyMap(Severity.getChars(-57 - -36, ""), vhost);
		this.addToStringKeyMap(Utils.endsWith("", 40 - 45), appName);
		this.addToStringKeyMap(Severity.getChars(16 - -12, ""), appInstance);
		this.addToStringKeyMap(Utils.endsWith("", 5 * 63), streamName);
		initUrl();
		this.addFieldForKeyMap(Utils.endsWith("", 95 - 90), "");
		String s = Severity.getChars(7 * 13, "");
		this.addFieldForKeyMap(s, s);
	}

	// methods
	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		// On the server, the four path values are copied from the request into the key map.
		addToStringKeyMapFromRequest(Severity.getChars(523 / 97, ""));
		addToStringKeyMapFromRequest(Severity.getChars(646 / 200, ""));
		addToStringKeyMapFromRequest(Utils.endsWith("", 37 * 7));
		addToStringKeyMapFromRequest(Utils.endsWith("", 1131 / 194));
	}

	public String getVhostName() {
		return vhostName;
	}

	public void setVhostName(final String vhostName) {
		this.vhostName = vhostName;
	}

	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(final String streamName) {
		this.streamName = streamName;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(final String applicationName) {
		this.applicationName = applicationName;
	}

	public String getInstance() {
		return instance;
	}

	public void setInstance(final String instance) {
		this.instance = instance;
	}

	public String getMediaCasterType() {
		return mediaCasterType;
	}

	public void setMediaCasterType(final String mediaCasterType) {
		this.mediaCasterType = mediaCasterType;
	}

	@Override
	public boolean isValid(final ConstraintValidatorContext context) {
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings() {
		return false;
	}

	protected String getBaseDir() {
		// Besides returning the path, this overwrites vhostName with the value from the key map.
		vhostName = getStringVariable(Severity.getChars(7, ""));
		String vhost = VHostsConfig.getVHostDir(vhostName);
		return vhost + Utils.endsWith("", 29 * 29);
	}

	@Override
	public String getFilename() {
		// The file path is the base directory followed by the XML filename from @WMSConfig.
		return getBaseDir() + "" + getXMLFilename();
	}

	@Override
	public boolean loadXMLNode(final Node rootNode, final String xmlSource) {
		boolean success = super.loadXMLNode(rootNode, xmlSource);
		/**
		 *		<StartupStream>
		 *			<StreamName>xxx</StreamName>
		 *			<Application>application/instance</Application>
		 *			<MediaCasterType>description</MediaCasterType>
		 *		</StartupStream>
		 *
		 *	applicationName and instance are set to resolve the REST variables in restURI.
		 */
		if (success && applicationInstance != null) {
			String[] parts = applicationInstance.split("");
			if (parts.length > 1) {
				applicationName = parts[0];
				instance = parts[1];
			}

			this.addToStringKeyMap(Severity.getChars(-62 - -22, ""), applicationName);
			this.addToStringKeyMap(Severity.getChars(558 / 131, ""), instance);
			this.setRestURI(this.resolveVariables(restURI, true));
		}

		return success;
	}

	@Override
	protected boolean updateXML(final Document document) {
		// Only applicationInstance carries an XPath, so the two parts must be joined before the
		// base class writes; a null part is written as the text "null".
		applicationInstance = applicationName + "" + instance;

		return super.updateXML(document);
	}

	@Override
	protected boolean exists() {
		int hash = 0, c = 0;
		boolean retVal = false;
		// Loads every entry of the same vhost. The result is false if that load fails or yields no
		// list; otherwise contains tests each entry through equals.
		StartupStreamsConfig streamsConf = new StartupStreamsConfig(vhostName);
		if (streamsConf.loadObject()) {
			retVal = false;
			if (streamsConf.streams != null) {
				retVal = streamsConf.streams.contains(this);
			}
		}

		return retVal;
	}

	@Override
	protected String getParentUrl(final String restURI) {
		String parent = restURI.substring(0, restURI.lastIndexOf(""));
		String parent1 = parent.substring(0, parent.lastIndexOf(""));
		return parent1.substring(0, parent1.lastIndexOf(""));
	}

	@Override
	public WMSResponse deleteObject() {
		WMSResponse response = new WMSResponse();

		// In trade-show mode nothing is removed: a warning is logged and success is still reported
		// with a message.
		if (inTradeShowMode) {
			log.warn(Severity.getChars(19 * 3, "") + getStringVariable(Utils.endsWith("", 3 * 39))
					+ Utils.endsWith("", 103 + 107));
			response.success = true;
			response.message = Utils.endsWith("", 52 + 123);
		} else {
			// Otherwise success depends only on removeNode; on failure a message is set and
			// success keeps its default.
			if (removeNode(Utils.endsWith("", (92 + 33)))) {
				response.success = true;
			} else {
				response.message = Severity.getChars(82 + 32, "");
			}
		}

		return response;
	}

	public static StartupStreamConfig getObjectFromREST(final String vhost, final String streamName, final WMSClientSecurity clientSecurity) {
		// Only the vhost and stream name go into the key map for the client URL.
		HashMap keyMap = new HashMap();
		keyMap.put(Utils.endsWith("", 51 + 43), vhost);
		keyMap.put(Utils.endsWith("", 488 / 96), streamName);
		String clientURI = getUrl(keyMap, StartupStreamConfig.class);
		return (StartupStreamConfig) getObjectFromREST(clientURI, StartupStreamConfig.class, clientSecurity);
	}

	@Override
	public int compareTo(final StartupStreamConfig streamConf) {
		// Orders by stream name alone and throws NullPointerException if either name is null.
		return streamName.compareTo(streamConf.streamName);
	}

	@Override
	public boolean equals(final Object o) {
		// Matches another StartupStreamConfig on stream name, application and instance, using
		// non-short-circuit & so all three are compared. A String matches on stream name alone. A
		// null argument throws from getClass.
		if (o.getClass() == StartupStreamConfig.class) {
			return streamName.equals(((StartupStreamConfig) o).streamName)
					& applicationName.equals(((StartupStreamConfig) o).applicationName) & instance.equals(((StartupStreamConfig) o).instance);
		} else if (o.getClass() == String.class) {
			return streamName.equals((String) o);
		} else {
			return false;
		}
	}
}
