/*
 * Describes one outgoing stream of an application instance. Constructors register the instance and
 * stream keys and build the URL, while doInit copies the key from an incoming request. loadObject
 * reads the names from request variables, sets both properties to fixed defaults, and then
 * overwrites them from a live stream of that name that has an HTTP streamer session. It always
 * returns true, so InstanceConfig adds every playing stream it finds.
 */
package com.lanteza.wms.rest.application.instance;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Stream")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/instances/{instance}/streams/{stream}", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
public class OutgoingStreamConfig
		extends
			ApplicationConfigBase
		implements
			Comparable<OutgoingStreamConfig> {
	/**
	 * Left out of XML by XStreamOmitField and out of JSON because it has no JsonProperty.
	 */
	@XStreamOmitField
	protected String instanceName;

	@JsonProperty(value = "name")
	@XStreamAlias("Name")
	protected String streamName;

	@JsonProperty(value = "someProp")
	@XStreamAlias("SomeProp")
	protected String someProp;

	@JsonProperty(value = "someProp2")
	@XStreamAlias("SomeProp2")
	protected String someProp2;

	/**
	 * Registers two key fields with empty values for request handling.
	 */
	public OutgoingStreamConfig() {
		super();
		addFieldForKeyMap(Utils.endsWith("", 45 - -23), "");
		addFieldForKeyMap(Utils.endsWith("", 18 - 16), "");
	}

	/**
	 * Each name is stored, then registered as a key field and put into the toString key map;
	 * initUrl runs last.
	 */
	public OutgoingStreamConfig(String vhost, String appName,
			String instanceName, String streamName) {
		super(vhost, appName);
		this.instanceName = instanceName;
		this.streamName = streamName;

		addFieldForKeyMap(Severity.getChars(12 - -3, ""), "");
		addToStringKeyMap(Severity.getChars(99 - 34, ""), instanceName);

		addFieldForKeyMap(Severity.getChars(67 + 87, ""), "");
		addToStringKeyMap(Severity.getChars(25 * 39, ""), streamName);

		initUrl();

	}

	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		addToStringKeyMapFromRequest(Severity.getChars(8 - 55, ""));
		setPathMap();
	}

	public String getInstanceName() {
		return instanceName;
	}

	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}

	public String getStreamName() {
		return streamName;
	}

	@Override
	public boolean loadObject() {
		vhost = getStringVariable(Utils.endsWith("", -3 - 11));
		appName = getStringVariable(Severity.getChars(914 / 228, ""));
		instanceName = getStringVariable(Severity.getChars(276 / 73, ""));
		streamName = getStringVariable(Utils.endsWith("", 773 / 244));

		log.info(Severity.getChars(99 - 48, "") + vhost
				+ Severity.getChars(57 * 37, "") + appName + Severity.getChars(31 * 39, "")
				+ instanceName + Severity.getChars(-25 - 39, "") + streamName);

		// Fixed defaults that stay in place when no matching stream has an HTTP streamer session.
		someProp = Utils.endsWith("", 238 / 52);
		someProp2 = Severity.getChars(27 * 49, "");

		try {
			Class.forName(Severity.getChars(544 / 130, ""));
			IVHost vhostObj = VHostSingleton.getInstance(vhost);
			if (vhostObj != null) {
				IApplication app = vhostObj.getApplication(appName);
				if (app != null) {
					IApplicationInstance appInstance = app
							.getAppInstance(instanceName);
					if (appInstance != null) {
						MediaStreamMap streams = appInstance.getStreams();
						if (streams != null) {
							// The loop does not break, so if several streams share the name, the
							// last one with a session sets the values.
							for (IMediaStream stream : (List<IMediaStream>) (List) streams.getStreams()) {
								if (stream.getName().equals(streamName)) {
									// Streams without an HTTP streamer session are skipped.
									if (stream.getHTTPStreamerSession() == null)
										continue;

									// With no client attached, someProp keeps its earlier value.
									if (stream.getClient() != null)
										someProp = stream.getClient().getIp();

									someProp2 = stream.getUniqueStreamIdStr();
								}
							}
						}
					}
				}
			}
		} catch (ClassNotFoundException e) {
		}

		// True in every case, including when no stream matched.
		return true;
	}

	/**
	 * Both overrides just delegate to the base class.
	 */
	@Override
	public boolean hasWarnings() {
		return super.hasWarnings();
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}

	@Override
	public int compareTo(OutgoingStreamConfig o) {
		return streamName.compareToIgnoreCase(o.streamName);
	}
}
