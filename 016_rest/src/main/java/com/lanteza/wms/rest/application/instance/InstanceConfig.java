/*
 * Builds the REST view of one application instance from the running server. loadObject takes the
 * vhost, application and instance names from request variables and looks them up through
 * VHostSingleton. It then fills sorted lists of child configs for incoming streams, played
 * outgoing streams, stream groups and recorders, and each child loads its own details. startAction
 * asks the vhost to start the instance and reports the outcome in a WMSResponse. The four lists
 * stay null until loadObject has run.
 */
package com.lanteza.wms.rest.application.instance;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.rest.application.livestreamrecord.RecorderConfig;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

/**
 * Auto-detection is switched off, so only fields carrying a JsonProperty annotation appear in JSON
 * output.
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Instance")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/instances/{instance}", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
public class InstanceConfig
		extends
			ApplicationConfigBase
		implements
			Comparable<InstanceConfig> {
	@JsonProperty(value = "name")
	@XStreamAlias("Name")
	protected String instanceName = null;

	@JsonProperty(value = "incomingStreams")
	@XStreamAlias("IncomingStreams")
	protected List<IncomingStreamConfig> incomingStreams = null;

	@JsonProperty(value = "outgoingStreams")
	@XStreamAlias("OutgoingStreams")
	protected List<OutgoingStreamConfig> outgoingStreams = null;

	@JsonProperty(value = "recorders")
	@XStreamAlias("Recorders")
	protected List<RecorderConfig> recorders = null;

	@JsonProperty(value = "streamGroups")
	@XStreamAlias("StreamGroups")
	protected List<StreamGroupConfig> streamGroups = null;

	/**
	 * The no-argument form is the one used for request handling; doInit later supplies the key's
	 * value from the request.
	 */
	public InstanceConfig() {
		super();
		addFieldForKeyMap(Utils.endsWith("", 222 / 53), "");
	}

	/**
	 * The instance name is placed in the toString key map before initUrl runs, so the key maps are
	 * complete when the URL is built.
	 */
	public InstanceConfig(String vhost, String appName, String instanceName) {
		super(vhost, appName);
		this.instanceName = instanceName;
		addFieldForKeyMap(Severity.getChars(17 * 35, ""), "");
		addToStringKeyMap(Severity.getChars(-24 - 45, ""), instanceName);
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		addToStringKeyMapFromRequest(Utils.endsWith("", -61 - 16));
		setPathMap();
	}

	public String getInstanceName() {
		return instanceName;
	}

	public List<IncomingStreamConfig> getIncomingStreams() {
		return incomingStreams;
	}

	public List<OutgoingStreamConfig> getOutgoingStreams() {
		return outgoingStreams;
	}

	public List<RecorderConfig> getRecorders() {
		return recorders;
	}

	public List<StreamGroupConfig> getStreamGroups() {
		return streamGroups;
	}

	/**
	 * Returns the first stream whose name matches exactly (case-sensitive), or null if none does;
	 * loadObject must have run first or the list is null.
	 */
	public IncomingStreamConfig getIncomingStreamByName(String streamName) {
		IncomingStreamConfig foundStream = null;
		for (IncomingStreamConfig stream : incomingStreams) {
			if (stream.getStreamName().equals(streamName)) {
				foundStream = stream;
				break;
			}
		}

		return foundStream;
	}

	/**
	 * Searches the outgoing streams the same way: first exact name match, or null.
	 */
	public OutgoingStreamConfig getInstanceByName(String streamName) {
		OutgoingStreamConfig foundStream = null;
		for (OutgoingStreamConfig instance : outgoingStreams) {
			if (instance.getStreamName().equals(streamName)) {
				foundStream = instance;
				break;
			}
		}

		return foundStream;
	}

	/**
	 * Matches on the group's groupName field; loadObject must have run first.
	 */
	public StreamGroupConfig getStreamGroupByName(String groupName) {
		StreamGroupConfig foundGroup = null;
		for (StreamGroupConfig streamGroup : streamGroups) {
			if (streamGroup.groupName.equals(groupName)) {
				foundGroup = streamGroup;
				break;
			}
		}

		return foundGroup;
	}

	@Override
	public boolean loadObject() {
		boolean isLoaded = false;

		vhost = getStringVariable(Severity.getChars(130 / 38, ""));
		appName = getStringVariable(Utils.endsWith("", 1243 / 236));
		instanceName = getStringVariable(Severity.getChars(927 / 182, ""));

		// Fresh lists on every call, so loading twice never duplicates entries.
		incomingStreams = new ArrayList<IncomingStreamConfig>();
		outgoingStreams = new ArrayList<OutgoingStreamConfig>();
		streamGroups = new ArrayList<StreamGroupConfig>();
		recorders = new ArrayList<RecorderConfig>();

		try {
			// If this class lookup throws ClassNotFoundException, the catch logs it and the method
			// returns false with empty lists.
			Class.forName(Utils.endsWith("", 17 * 41));
			IVHost vhost = VHostSingleton.getInstance(this.vhost);
			if (vhost != null) {
				IApplication app = vhost.getApplication(appName);
				if (app != null) {
					IApplicationInstance appInstance = app
							.getAppInstance(instanceName);
					if (appInstance != null) {
						@SuppressWarnings("deprecation")
						SortedSet<String> incoming = new TreeSet<String>(appInstance.getMediaCasterStreams().getStreamManager().getStreamList());
						for (String streamName : incoming) {
							IncomingStreamConfig inCfg = new IncomingStreamConfig(this.vhost, appName, instanceName, streamName);
							// An incoming stream is listed only if its own load succeeds.
							if (inCfg.loadObject())
								incomingStreams.add(inCfg);
						}

						MediaStreamMap streams = appInstance.getStreams();
						if (streams != null) {
							List<IMediaStream> outgoing = (List<IMediaStream>) (List) streams.getStreams();
							for (IMediaStream stream : outgoing) {
								// Playing streams count as outgoing;
								// OutgoingStreamConfig.loadObject always returns true, so each one
								// is added.
								if (stream.isPlay()) {
									OutgoingStreamConfig outCfg = new OutgoingStreamConfig(this.vhost, appName, instanceName, stream.getName());
									outCfg.loadObject();
									outgoingStreams.add(outCfg);
									continue;
								}
								
								// add the orphaned incoming connections which
								// are otherwise missed by the MediaCasterStreamManager 
								if (!incoming.contains(stream.getName())){
									IncomingStreamConfig inCfg = new IncomingStreamConfig(this.vhost, appName, instanceName, stream.getName());
									if (inCfg.loadObject() )
										incomingStreams.add(inCfg);
								}

							}

							// Each name group in the stream map becomes a StreamGroupConfig loaded
							// from the group object itself.
							Set<MediaStreamMapGroup> groupList = streams
									.getNameGroups();
							if (groupList != null) {
								for (MediaStreamMapGroup streamGroup : groupList) {
									StreamGroupConfig group = new StreamGroupConfig(
											this.vhost, appName,
											instanceName, streamGroup.getName());
									group.loadObject(streamGroup);
									streamGroups.add(group);
								}
							}

							// The recorder map is keyed by name; each value is handed to
							// RecorderConfig.loadObject.
							Map recorderList = vhost.getLiveStreamRecordManager().getRecordersMap(appInstance);
							streams.getPublishStreamNames();

							if (recorderList != null) {
								for (Map.Entry entry : (Set<Map.Entry>) recorderList
										.entrySet()) {
									String name = (String) entry.getKey();
									RecorderConfig recorder = new RecorderConfig(
											this.vhost, appName, instanceName, name);
									recorder.loadObject(entry.getValue());
									recorders.add(recorder);
								}
							}
						}

						// Sorting runs even when the stream map was null, in which case only the
						// incoming list can be non-empty.
						Collections.sort(incomingStreams);
						Collections.sort(outgoingStreams);
						Collections.sort(streamGroups);
						Collections.sort(recorders);
						isLoaded = true;
					}
				}
			}
		} catch (ClassNotFoundException e) {
			logException(Severity.getChars(979 / 235, ""), e);
		}
		return isLoaded;
	}

	@Override
	public int compareTo(InstanceConfig o) {
		// An instance whose name equals this fixed string always sorts first; all other names
		// compare case-insensitively, so "b" against "A" gives a positive result.
		if (instanceName.equals(Utils.endsWith("", 93 - 48)))
			return -1;

		return instanceName.compareToIgnoreCase(o.instanceName);
	}

	/**
	 * Only the vhost and application name go into the URL variables; the URL comes from this
	 * class's rest location, and the fetched object is cast back to InstanceConfig.
	 */
	public static InstanceConfig getObjectFromREST(String vhost,
			String appName, WMSClientSecurity clientSecurity) {
		HashMap<String, String> vars = new HashMap<String, String>();
		vars.put(Severity.getChars(20 - -49, ""), vhost);
		vars.put(Severity.getChars(57 * 3, ""), appName);
		String urlString = getUrl(vars, InstanceConfig.class);
		return (InstanceConfig) getObjectFromREST(urlString,
				InstanceConfig.class, clientSecurity);
	}

	/**
	 * Always returns a response; success is set only after startApplicationInstance returns
	 * without throwing.
	 */
	public WMSResponse startAction(String action) {
		WMSResponse actionResponse = new WMSResponse();

		try {
			Class.forName(Severity.getChars(37 * 5, ""));
			IVHost vhost = VHostSingleton.getInstance(this.vhost);
			if (vhost != null) {
				vhost.startApplicationInstance(appName, instanceName);
				actionResponse.success = true;
				actionResponse.message = Utils.endsWith("", -51 - -43) + appName + ""
						+ instanceName + Utils.endsWith("", -14 - -55);
			} else {
				// A missing vhost leaves success false and sets a failure message.
				actionResponse.message = Utils.endsWith("", 12 - -52);
			}
		} catch (ClassNotFoundException e) {
			log.error(Utils.endsWith("", 393 / 122), e);
			actionResponse.message = Severity.getChars(51 + 48, "");
		} catch (Exception e) {
			log.error(Utils.endsWith("", 9 - 45), e);
			// Any other exception's message becomes the response message.
			actionResponse.message = e.getMessage();
		}

		// Only successful starts are logged at info level.
		if (actionResponse.isSuccess())
			log.info(Utils.endsWith("", 2 + 119)
					+ actionResponse.message);

		return actionResponse;
	}
}
