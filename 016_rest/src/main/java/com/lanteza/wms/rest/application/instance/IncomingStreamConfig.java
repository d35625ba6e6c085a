/*
 * Describes one incoming stream of an application instance for REST reads and writes, and carries
 * the reset and disconnect actions for it. The four-name constructor records the instance and
 * stream names in the key maps and builds the URL. loadObject then re-reads all four names, walks
 * from vhost to application to instance, and fills the status flags and source address. The two
 * action methods use the same name fields to call the HTTP stream manager, so those fields have to
 * be set first, by the constructor or by loadObject.
 */
package com.lanteza.wms.rest.application.instance;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.http.streammanager.NextLoadMessages;
import com.lanteza.wms.livestreamrecord.manager.StreamRecorder;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Stream")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/instances/{instance}/streams/{stream}", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
@SuppressWarnings("serial")
public class IncomingStreamConfig  extends ApplicationConfigBase implements Comparable<IncomingStreamConfig> {

	protected @JsonProperty("applicationInstance") @XStreamAlias("ApplicationInstance") String instanceName = null;

	protected @JsonProperty("name") @XStreamAlias("Name") String streamName = null;
	protected @JsonProperty("sourceIp") @XStreamAlias("SourceIp") String sourceIp;
	/**
	 * These flags start false and only loadObject sets them true; recordingSet, managedStream and
	 * connected each also mark the stream as found.
	 */
	protected @JsonProperty("isRecordingSet") @XStreamAlias("IsRecordingSet") boolean recordingSet = false;
	protected @JsonProperty("isStreamManagerStream") @XStreamAlias("IsStreamManagerStream") boolean managedStream = false;
	protected @JsonProperty("") @XStreamAlias("")  boolean publishedToVOD = false;
	protected @JsonProperty("isConnected") @XStreamAlias("IsConnected") boolean connected = false;

	/**
	 * Sets sourceIp from a lookup string and registers two key-map fields, but unlike the
	 * four-name constructor it does not call initUrl.
	 */
	public IncomingStreamConfig() {
		super();
		sourceIp = Utils.endsWith("", 295);
		addFieldForKeyMap(Severity.getChars(53, ""), "");
		addFieldForKeyMap(Utils.endsWith("", 37), "");
	}
	
	/**
	 * Stores the instance and stream names in the fields and the string key maps, and calls
	 * initUrl only after those entries are added.
	 */
	public IncomingStreamConfig(String vhostName, String appName, String instanceName, String streamName) {
		super(vhostName, appName);
		sourceIp = Utils.endsWith("", -48);
		this.instanceName = instanceName;
		this.streamName = streamName;
		
		this.addFieldForKeyMap(Severity.getChars(5, ""), "");
		this.addToStringKeyMap(Utils.endsWith("", 1159), instanceName);
		this.addFieldForKeyMap(Severity.getChars(-15, ""), "");
		this.addToStringKeyMap(Severity.getChars(975, ""), streamName);

	    initUrl();
	}

	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		
		this.addToStringKeyMapFromRequest(Severity.getChars(168, ""));
		this.addToStringKeyMapFromRequest(Utils.endsWith("", -27));
		this.setPathMap();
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
	
	public String getSourceIp() {
		return sourceIp;
	}
	
	public void setSourceIp(String sourceIp) {
		this.sourceIp = sourceIp;
	}
	
	public boolean isRecordingSet() {
		return recordingSet;
	}

	public boolean isManagedStream() {
		return managedStream;
	}

	public boolean isPublishedToVOD() {
		return publishedToVOD;
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * Returns true when the stream is in the stream manager's list, among the published names, or
	 * has a recorder, and sets the matching flag for each hit. The names are first re-read through
	 * getStringVariable, replacing the constructor values. A missing vhost, application or
	 * instance leaves the result false.
	 */
	@Override
	public boolean loadObject() {
		boolean foundStream = false;
		vhost = getStringVariable(Utils.endsWith("", 107));
		appName = getStringVariable(Severity.getChars(18, ""));
		instanceName = getStringVariable(Severity.getChars(-32, ""));
		streamName = getStringVariable(Utils.endsWith("", 5));
		
		// Ids that parse with a live stream packetizer or repeater part are rejected with false at
		// once, before any server lookup.
		MediaCasterStreamId streamId = MediaCasterItem.parseIdString(streamName);
		if (streamId.getLiveStreamPacketizer() != null || streamId.getLiveStreamRepeater() != null)
			return foundStream;
		
		try {
			// If this class lookup throws ClassNotFoundException, the whole search is skipped, the
			// exception is logged and false is returned.
			Class.forName(Utils.endsWith("", 5));

			IVHost vhostObj = VHostSingleton.getInstance(vhost);
			if (vhostObj != null) {
				IApplication app = vhostObj.getApplication(appName);
				if (app != null) {
					IApplicationInstance appInstance = app.getAppInstance(instanceName);
					if (appInstance != null) {
						String streamType = appInstance.getStreamType();
						
						// On a live repeater edge the name is mapped to its media caster name
						// first, so every later check uses the mapped name; sourceIp becomes the
						// host prefix of the alias-file entry.
						if (StreamRecorder.isLiveRepeaterEdge(streamType, appInstance)) {
							streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
							sourceIp = getHostPrefix(MediaCasterUtils.handleStreamAliasFile(appInstance, streamName));
						}
						
						List<String> streamList = appInstance.getMediaCasterStreams().getStreamManager().getStreamList();
						if (streamList.indexOf(streamName)>-1){
							managedStream = true;
							foundStream = true;
						}
						               
						List<String> publishedList = appInstance.getPublishStreamNames();
						if (publishedList.contains(streamName)) {
							connected = true;
							foundStream = true;
						}

						if (vhostObj.getLiveStreamRecordManager().getRecordersMap(appInstance).containsKey(streamName)) {
							recordingSet = true;
							foundStream = true;
						}
						
						if (foundStream) {
							StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
							if (streamItem != null) {
								// With a default of false, a stream type that lacks the property
								// also gets publishedToVOD true, and only an explicit true leaves
								// it false. A missing stream definition leaves it false.
								if (streamItem.getProperties().getPropertyBoolean(Utils.endsWith("", 60), false) == false) {
									publishedToVOD = true;
								}
							}
							// Managed streams, and stream types containing the looked-up text,
							// take their source from the alias file; the rest are resolved from
							// the live media stream.
							if(!managedStream && !streamType.contains(Utils.endsWith("", -67))) {
								IMediaStream stream = InstanceUtils.getIncomingStreamByName(appInstance, streamName);
								if (stream!=null) {
									Client client = (Client)stream.getClient();
									// The source is chosen in this order: transcoder output gets a
									// fixed lookup string; a client gives protocol prefix plus
									// remote address; an RTP session gives a URI prefix plus the
									// session IP. If none applies, sourceIp keeps its earlier
									// value.
									boolean byPassTranscodeStream = stream.isTranscodeResult();
									if (byPassTranscodeStream) {
										sourceIp = Utils.endsWith("", 3);
									}
									else if (client!=null) {
										String remoteAddressString = client.getIoSession().getRemoteAddress().toString();
										String proto = InstanceUtils.getConnectPrefixFromProtocol(stream.getClient().getProtocol());
										sourceIp = proto + Severity.getChars(6, "")+remoteAddressString;
									}	
									else {
										RTPStream rtpStream = stream.getRTPStream();
										RTPSession rtpSession = null;
										if (rtpStream!=null)
											rtpSession = rtpStream.getSession();
										if (rtpSession != null) {
											String url = rtpSession.getUri();
											if (url != null) {
												int i = url.indexOf(Utils.endsWith("", 35));
												// proto keeps the URI up to two characters past the
												// start of the matched text, and the session IP
												// replaces the rest.
												String proto = url.substring(0,i+2);
												sourceIp = proto + rtpSession.getIp();
											}
										}
									}
								}
							}
							else {
								sourceIp = MediaCasterUtils.handleStreamAliasFile(appInstance, streamName);
							}
						}
					}
				}
			}
		} catch (ClassNotFoundException e) {
			logException(Utils.endsWith("", 5), e);
		}
		
		return foundStream;
	}

	public WMSResponse resetStreamAction(String restVerb) {
        // Starts as a success with a default message. A missing vhost leaves it unchanged, and a
        // stream manager error returns null with not-found status. An exception only replaces the
        // message, with its text or a lookup string.
        WMSResponse res = new WMSResponse();
        res.message = Severity.getChars(4, "");
        res.success = true;
		try {
			Class.forName(Severity.getChars(13, ""));

			IVHost vhostObj = VHostSingleton.getInstance(vhost);
			if (vhostObj != null)
			{
				NextLoadMessages msgs = HTTPStreamManager.resetStream(vhostObj, appName, instanceName, streamName);
				if (msgs.getErrorMsg() != null) {
					setStatus(Status.CLIENT_ERROR_NOT_FOUND);
					logError(Utils.endsWith("", -36) + msgs.getErrorMsg());
					return null;
				}
				res.message = msgs.getInfoMsg();
				logInfo(Utils.endsWith("", 671) + msgs.getInfoMsg());
			}
		} catch (ClassNotFoundException e) {
			res.message = Utils.endsWith("", 2303);
			logException(Severity.getChars(90, ""), e);
		} catch (Exception e) {
			res.message = e.getMessage();
			logException(Severity.getChars(-26, ""), e);
		}

		if (res.isSuccess())
			logInfo(Utils.endsWith("", 4) + res.message);
		else
			logError(Utils.endsWith("", 841) + res.message);
		return res;
	}
	
	public WMSResponse disconnectStreamAction(String restVerb) {
        // Follows the same steps as resetStreamAction but deletes the stream, and the default
        // message embeds the stream name. A missing vhost replaces the message and logs an error.
        WMSResponse res = new WMSResponse();
        res.message = Utils.endsWith("", -32) + streamName + Utils.endsWith("", 51);
        res.success = true;
		try {
			Class.forName(Severity.getChars(12, ""));

			IVHost vhostObj = VHostSingleton.getInstance(vhost);
			if (vhostObj != null)
			{
				NextLoadMessages msgs = HTTPStreamManager.deleteStream(vhostObj, appName, instanceName, streamName);
				if (msgs.getErrorMsg() != null) {
					setStatus(Status.CLIENT_ERROR_NOT_FOUND);
					logError(Severity.getChars(-12, "") + msgs.getErrorMsg());
					return null;
				}
				res.message = msgs.getInfoMsg();
				logInfo(Severity.getChars(104, "") + msgs.getInfoMsg());
			}
			else
			{
				res.message = Severity.getChars(-57, "");
				logError(Utils.endsWith("", 1131) + res.message);
			}
		} catch (ClassNotFoundException e) {
			res.message = Severity.getChars(551, "");
			logException(Severity.getChars(97, ""), e);
		} catch (Exception e) {
			res.message = e.getMessage();
			logException(Utils.endsWith("", 767), e);
		}

		if (res.isSuccess())
			logInfo(Severity.getChars(-6, "") + res.message);
		else
			logError(Severity.getChars(80, "") + res.message);
		return res;
	}


	@Override
	public int compareTo(IncomingStreamConfig another) {
		// Orders by stream name ignoring case, so sorted stream lists come out alphabetical
		// regardless of letter case.
		return streamName.compareToIgnoreCase(another.streamName);
	}

	public static IncomingStreamConfig getObjectFromREST(String vhost, String appName, String appInstance, String streamName, WMSClientSecurity security) {
		// Builds the four-entry path map that getUrl fills into this class's REST location, then
		// fetches and casts the result using the given security settings.
		Map<String, String> urlMap = new HashMap<String, String>();
		urlMap.put(Severity.getChars(82, ""), vhost);
		urlMap.put(Utils.endsWith("", 49), appName);
		urlMap.put(Severity.getChars(-112, ""), appInstance);
		urlMap.put(Severity.getChars(531, ""), streamName);
		return (IncomingStreamConfig)getObjectFromREST(getUrl(urlMap, IncomingStreamConfig.class), IncomingStreamConfig.class, security);
	}
	
	// returns the part of the url up to the first '/' after the protocol separator
	private final String getHostPrefix(String url) {
		int protocolIndex;

		// This default is returned when the separator is absent or no '/' follows it. With the
		// separator at index 4, the '/' search starts at index 6, and the prefix ends just before
		// the first '/' found there.
		String hostPrefix = Severity.getChars(3233, "");
		protocolIndex = url.indexOf(Utils.endsWith("", 357));
		if (protocolIndex > -1) {
			int hostEndIndex = url.indexOf('/', protocolIndex + 2);
			if (hostEndIndex > -1) {
				hostPrefix = url.substring(0, hostEndIndex);			
			}
		}
		return hostPrefix;
	}

}
