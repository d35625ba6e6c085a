/*
 * Represents one push-publish source stream of a virtual host as a REST resource, stored as a
 * single line in a text map file under that host's directory. Each line pairs a source stream name
 * with a JSON object of options. loadObjectFromFile reads the line for this stream into
 * extraOptions, then moves each annotated field's value out of that map, so only unmatched options
 * remain in it. saveObjectToFile reverses this: it layers the non-default field values over the
 * options already on file, then rewrites the whole file with this stream's line replaced or
 * appended. deleteObject rewrites the file without that line, and identity for sorting and
 * equality rests on sourceStreamName alone.
 */
package com.lanteza.wms.rest.vhost.pushpublish;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSJSONVariable;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.util.PushPublishUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.HashMap;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
@XStreamAlias("SourceStream")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/pushpublish/sourcestreams/{sourceStreamName}", restVerbs = "GET,POST,PUT,DELETE", xmlFilename = "PushPublishMap.txt")
public class PushPublishStreamConfig extends ConfigBase implements Comparable<PushPublishStreamConfig>
{
	/**
	 * Kept out of XStream output; it is filled by the two-argument constructor, a setter, or the
	 * request variable read in getBaseDir and saveObjectToFile.
	 */
	@XStreamOmitField
	protected String vhostName;
	
	/**
	 * Has no WMSJSONVariable annotation, so the reflection loops never store it in the options
	 * object; it is the key at the start of the file line instead.
	 */
	@JsonProperty("sourceStreamName")
	@XStreamAlias("SourceStreamName")
	protected String sourceStreamName;

	@JsonProperty("profile")
	@XStreamAlias("Profile")
	@WMSJSONVariable(name = "profile")
	protected String profile;
	
	@JsonProperty("streamName")
	@XStreamAlias("StreamName")
	@WMSJSONVariable(name = "streamName")
	protected String streamName;
	
	@JsonProperty("host")
	@XStreamAlias("Host")
	@WMSJSONVariable(name = "host")
	protected String host;
	
	@JsonProperty("port")
	@XStreamAlias("Port")
	@WMSJSONVariable(name = "port")
	protected String port;
	
	@JsonProperty("application")
	@XStreamAlias("Application")
	@WMSJSONVariable(name = "application")
	protected String applicationName;

	@JsonProperty("applicationInstance")
	@XStreamAlias("ApplicationInstance")
	@WMSJSONVariable(name = "applicationInstance")
	protected String applicationInstance;

	@JsonProperty("userName")
	@XStreamAlias("UserName")
	@WMSJSONVariable(name = "userName")
	protected String userName;
	
	@JsonProperty("password")
	@XStreamAlias("Password")
	@WMSJSONVariable(name = "password")
	protected String password;
	
	@JsonProperty("akamai.network")
	@XStreamAlias("Akamai.Network")
	@WMSJSONVariable(name = "akamai.network")
	protected String akamai_network;
	
	@JsonProperty("akamai.streamId")
	@XStreamAlias("Akamai.StreamId")
	@WMSJSONVariable(name = "akamai.streamId")
	protected String akamai_streamId;
	
	/**
	 * For fields with hasDefault, the annotation's default must match the initializer, because
	 * saveObjectToFile compares against the annotation value and writes the field only when it
	 * differs.
	 */
	@JsonProperty("akamai.sendToBackupServer")
	@XStreamAlias("Akamai.SendToBackupServer")
	@WMSJSONVariable(name = "akamai.sendToBackupServer", hasDefault = true, defaultBoolean = false)
	protected boolean akamai_sendToBackupServer = false;
	
	@JsonProperty("akamai.HDNetwork")
	@XStreamAlias("Akamai.HDNetwork")
	@WMSJSONVariable(name = "akamai.HDNetwork", hasDefault = true, defaultBoolean = true)
	protected boolean akamai_HDNetwork = true;
	
	@JsonProperty("akamai.hostId")
	@XStreamAlias("Akamai.hostId")
	@WMSJSONVariable(name = "akamai.hostId")
	protected String akamai_hostId;
	
	@JsonProperty("akamai.eventName")
	@XStreamAlias("Akamai.eventName")
	@WMSJSONVariable(name = "akamai.eventName")
	protected String akamai_eventName;
	
	@JsonProperty("adaptiveGroups")
	@XStreamAlias("AdaptiveGroups")
	@WMSJSONVariable(name = "adaptiveGroups")
	protected String adaptiveGroups;
	
	@JsonProperty("cupertino.renditions")
	@XStreamAlias("Cupertino.renditions")
	@WMSJSONVariable(name = "cupertino.renditions")
	protected String cupertino_renditions;
	
	@JsonProperty("sendStreamCloseCommands")
	@XStreamAlias("SendStreamCloseCommands")
	@WMSJSONVariable(name = "sendStreamCloseCommands", hasDefault = true, defaultBoolean = false)
	protected boolean sendStreamCloseCommands = false;
	
	@JsonProperty("sendOriginalTimecodes")
	@XStreamAlias("SendOriginalTimecodes")
	@WMSJSONVariable(name = "sendOriginalTimecodes", hasDefault = true, defaultBoolean = false)
	protected boolean sendOriginalTimecodes = false;
	
	@JsonProperty("originalTimecodeThreshold")
	@XStreamAlias("OriginalTimecodeThreshold")
	@WMSJSONVariable(name = "originalTimecodeThreshold")
	protected String originalTimecodeThreshold;
	
	@JsonProperty("videoPort")
	@XStreamAlias("VideoPort")
	@WMSJSONVariable(name = "videoPort")
	protected String videoPort;

	@JsonProperty("audioPort")
	@XStreamAlias("AudioPort")
	@WMSJSONVariable(name = "audioPort")
	protected String audioPort;
	
	@JsonProperty("streamWaitTimeout")
	@XStreamAlias("StreamWaitTimeout")
	@WMSJSONVariable(name = "streamWaitTimeout")
	protected String streamWaitTimeout;
	
	@JsonProperty("rtpWrap")
	@XStreamAlias("RTPWrap")
	@WMSJSONVariable(name = "rtpWrap")
	protected String rtpWrap;
	
	/**
	 * The default is 63 in both the initializer and the annotation, so a value of 63 is never
	 * written to the file; 70 would be written as the string "70".
	 */
	@JsonProperty("timeToLive")
	@XStreamAlias("TimeToLive")
	@WMSJSONVariable(name = "timeToLive", hasDefault = true, defaultInt = 63)
	protected int timeToLive = 63;
	
	/**
	 * Has no WMSJSONVariable annotation, so the field loops skip it; it holds the options from
	 * this stream's file line that no field claimed, and it is the base map that saving writes
	 * over.
	 */
	@JsonProperty("extraOptions")
	@XStreamAlias("ExtraOptions")
	protected HashMap<String, Object> extraOptions;
	
	@JsonProperty("debugLog")
	@XStreamAlias("DebugLog")
	@WMSJSONVariable(name = "debugLog", hasDefault = true, defaultBoolean = false)
	protected boolean debugLog = false;
	
	@JsonProperty("debugPackets")
	@XStreamAlias("DebugPackets")
	@WMSJSONVariable(name = "debugPackets", hasDefault = true, defaultBoolean = false)
	protected boolean debugPackets = false;
	
	/**
	 * Leaves vhostName and sourceStreamName null; they are filled later, by doInit, by the setters
	 * or by the request variables read while saving.
	 */
	public PushPublishStreamConfig()
	{
		super();
		addFieldForKeyMap(Utils.endsWith("", 615 / 187), "");
		String str;
		addFieldForKeyMap(str = Utils.endsWith("", 115 - 140), str);
	}
	
	/**
	 * Sets both path values and records them in the string key map before calling initUrl, then
	 * registers field-to-key mappings as the no-argument constructor does.
	 */
	public PushPublishStreamConfig(String vhostName, String sourceStreamName)
	{
		super();
		this.vhostName = vhostName;
		this.sourceStreamName = sourceStreamName;
		addToStringKeyMap(Severity.getChars(51*31, ""), vhostName);
		addToStringKeyMap(Utils.endsWith("", 51*41), sourceStreamName);
		initUrl();
		addFieldForKeyMap(Severity.getChars(47 + 29, ""), "");
		String str;
		addFieldForKeyMap(str = Severity.getChars(61*3, ""), str);
	}
	
	public String getProfile() {
		return profile;
	}

	public void setProfile(String profile) {
		this.profile = profile;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getSourceStreamName() {
		return sourceStreamName;
	}

	public void setSourceStreamName(String sourceStreamName) {
		this.sourceStreamName = sourceStreamName;
	}
	
	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getVideoPort() {
		return videoPort;
	}

	public void setVideoPort(String videoPort) {
		this.videoPort = videoPort;
	}

	public String getAudioPort() {
		return audioPort;
	}

	public void setAudioPort(String audioPort) {
		this.audioPort = audioPort;
	}

	public String getRtpWrap() {
		return rtpWrap;
	}

	public void setRtpWrap(String rtpWrap) {
		this.rtpWrap = rtpWrap;
	}

	public String getApplicationInstance() {
		return applicationInstance;
	}

	public void setApplicationInstance(String applicationInstance) {
		this.applicationInstance = applicationInstance;
	}

	public String getAkamai_network() {
		return akamai_network;
	}

	public void setAkamai_network(String akamai_network) {
		this.akamai_network = akamai_network;
	}

	public String getAkamai_streamId() {
		return akamai_streamId;
	}

	public void setAkamai_streamId(String akamai_streamId) {
		this.akamai_streamId = akamai_streamId;
	}

	public boolean isAkamai_sendToBackupServer() {
		return akamai_sendToBackupServer;
	}

	public void setAkamai_sendToBackupServer(boolean akamai_sendToBackupServer) {
		this.akamai_sendToBackupServer = akamai_sendToBackupServer;
	}

	public boolean isAkamai_HDNetwork() {
		return akamai_HDNetwork;
	}

	public void setAkamai_HDNetwork(boolean akamai_HDNetwork) {
		this.akamai_HDNetwork = akamai_HDNetwork;
	}

	public boolean isSendStreamCloseCommands() {
		return sendStreamCloseCommands;
	}

	public void setSendStreamCloseCommands(boolean sendStreamCloseCommands) {
		this.sendStreamCloseCommands = sendStreamCloseCommands;
	}

	public boolean isSendOriginalTimecodes() {
		return sendOriginalTimecodes;
	}

	public void setSendOriginalTimecodes(boolean sendOriginalTimecodes) {
		this.sendOriginalTimecodes = sendOriginalTimecodes;
	}

	public String getOriginalTimecodeThreshold() {
		return originalTimecodeThreshold;
	}

	public void setOriginalTimecodeThreshold(String originalTimecodeThreshold) {
		this.originalTimecodeThreshold = originalTimecodeThreshold;
	}

	public String getStreamWaitTimeout() {
		return streamWaitTimeout;
	}

	public void setStreamWaitTimeout(String streamWaitTimeout) {
		this.streamWaitTimeout = streamWaitTimeout;
	}

	public int getTimeToLive() {
		return timeToLive;
	}

	public void setTimeToLive(int timeToLive) {
		this.timeToLive = timeToLive;
	}

	public HashMap<String, Object> getExtraOptions() {
		return extraOptions;
	}

	public void setExtraOptions(HashMap<String, Object> extraOptions) {
		this.extraOptions = extraOptions;
	}

	public boolean isDebugLog() {
		return debugLog;
	}

	public void setDebugLog(boolean debugLog) {
		this.debugLog = debugLog;
	}

	public boolean isDebugPackets() {
		return debugPackets;
	}

	public void setDebugPackets(boolean debugPackets) {
		this.debugPackets = debugPackets;
	}

	public String getAkamai_hostId() {
		return akamai_hostId;
	}

	public void setAkamai_hostId(String akamai_hostId) {
		this.akamai_hostId = akamai_hostId;
	}

	public String getAkamai_eventName() {
		return akamai_eventName;
	}

	public void setAkamai_eventName(String akamai_eventName) {
		this.akamai_eventName = akamai_eventName;
	}

	public String getAdaptiveGroups() {
		return adaptiveGroups;
	}

	public void setAdaptiveGroups(String adaptiveGroups) {
		this.adaptiveGroups = adaptiveGroups;
	}

	public String getCupertino_renditions() {
		return cupertino_renditions;
	}

	public void setCupertino_renditions(String cupertino_renditions) {
		this.cupertino_renditions = cupertino_renditions;
	}

	/**
	 * Runs the base initialisation first, then copies two values from the request into the string
	 * key map.
	 */
	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		addToStringKeyMapFromRequest(Utils.endsWith("", 127 - 58));
		addToStringKeyMapFromRequest(Severity.getChars(18 + 106, ""));
	}

	public String getVhostName() {
		return vhostName;
	}

	public void setVhostName(String vhostName) {
		this.vhostName = vhostName;
	}

	/**
	 * Replaces vhostName with the request variable on every call, so a name given to the
	 * constructor is overwritten here; the directory is the host directory plus a fixed suffix.
	 */
	protected String getBaseDir() {
		vhostName = getStringVariable(Severity.getChars(-16 - 57, ""));
		String baseDir = VHostsConfig.getVHostDir(vhostName) + Utils.endsWith("", 162/41);
		return baseDir;
	}
	
	@Override
	public String getFilename()
	{
		// The file name comes from getXMLFilename, appended to the per-host base directory, so
		// every source stream of a host shares one file.
		return getBaseDir() + "" + getXMLFilename();
	}
	
	/**
	 * Loads the stream-list configuration for the same host; if that load fails, or its list is
	 * null, the result is false, otherwise it is true when any entry's id equals sourceStreamName.
	 */
	@Override
	protected boolean exists() {
		boolean exists = false;
		PushPublishStreamsConfig streams = new PushPublishStreamsConfig(vhostName);
		exists = streams.loadObject();
		if (exists) {
			exists = false;
			if (streams.getSourceStreams() != null) {
				for (ShortObject stream : streams.getSourceStreams()) {
					// The OR-assignment keeps the flag true once a match is found, while the loop
					// still visits every entry.
					exists |= stream.getId().equals(sourceStreamName);
				}
			}
		}
		return exists;
	}
	
	/**
	 * Always returns true; failures are only logged. For example, a stored line with {port:1935,
	 * debugLog:'true', foo:'x'} sets port to "1935" and debugLog to true, and leaves extraOptions
	 * holding only foo.
	 */
	@Override
	protected boolean loadObjectFromFile(String filename)
	{
		loadExtraOptions(filename);
		try {
			Field[] fields = getDeclaredFields();
			for (Field field : fields)
			{
				WMSJSONVariable wmsJSONVariable = field.getAnnotation(WMSJSONVariable.class);
				if (wmsJSONVariable != null)
				{
					String key = wmsJSONVariable.name();
					String fieldName = field.getName().replace("", "");
					if (key.isEmpty())
						key = fieldName;

					// The helper picks the map key that corresponds to the annotation name, so the
					// stored key may differ from the annotation name in spelling.
					String guessedKey = PushPublishUtils.GetMapStringKey(extraOptions.keySet(), key);
					Object obj = null;
					if (guessedKey != null)
						obj = extraOptions.remove(guessedKey);
					if (obj != null) {
						// JSON numbers and booleans come back as objects, so the value is turned
						// into a string first and then parsed by field type; a value that does not
						// parse throws, which ends the loop and leaves later fields unset.
						String valueString = obj.toString() + "";
						if (field.getType() == int.class) {
							field.setInt(this, Integer.parseInt(valueString));
						} else if (field.getType() == long.class) {
							field.setLong(this, Long.parseLong(valueString));
						} else if (field.getType() == String.class) {
							field.set(this, valueString);
						} else if (field.getType() == boolean.class) {
							field.setBoolean(this, Boolean.parseBoolean(valueString));
						}
						// Also removes the exact annotation key, in case the matched key and this
						// key are two different entries for the same option.
						extraOptions.remove(key);
					}
					else
						super.missingVariables.add(fieldName);
				}
			}
			// An empty leftover map is set to null, so no empty extra options object is returned.
			if (extraOptions.size() == 0)
				extraOptions = null;

		} catch (Exception e) {
			logException(Utils.endsWith("", 37*47), e);
		} 
		return true;
	}
	
	/**
	 * Records the file's modification time as the version. Blank lines and lines starting with '-'
	 * or '#' are skipped, and only the second split piece is parsed. If several lines match, the
	 * last one wins; if the file is missing, extraOptions and version stay as they were.
	 */
	private final void loadExtraOptions(String filename) {
		BufferedReader br = null;
		try {
			File ppFile = new File(filename);
			if (ppFile.exists())
			{
				version = ppFile.lastModified() + "";
				FileInputStream fstream = new FileInputStream(filename);
				DataInputStream in = new DataInputStream(fstream);
				br = new BufferedReader(new InputStreamReader(in));
				String line;
				while((line = br.readLine()) != null) {
					String lineTrim = line.trim();
					if (lineTrim.length() == 0)
						continue;
					if (lineTrim.charAt(0) == '-' || lineTrim.charAt(0) == '#')
						continue;
					String parts[] = lineTrim.split("");
					if (parts.length > 1 && parts[0].equals(sourceStreamName)) {
						ObjectMapper om = new ObjectMapper();
						// The mapper accepts unquoted field names and single-quoted strings, so
						// hand-edited lines such as {port:'1935'} still parse.
						om.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
						om.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
						extraOptions = om.readValue(parts[1], HashMap.class);
					}
				}
				br.close();
			}
		} catch (Exception e) {
			logException(Utils.endsWith("", 284/91), e);
		} 
	}
	
	@Override
	public WMSResponse saveNewObject() throws ConfigBaseException {
		return super.saveNewObject();
	}

	/**
	 * Returns the response without writing when inTradeShowMode is set. Otherwise it re-reads both
	 * path values from the request and rebuilds this stream's line in the file.
	 */
	@Override
	protected WMSResponse saveObjectToFile(String filename)
	{
		WMSResponse wmsResponse = new WMSResponse();
		if (inTradeShowMode)
		{
			log.warn(Severity.getChars(61*45, "") + filename + Utils.endsWith("", -34 -43));
			wmsResponse.success = true;
			wmsResponse.message = Utils.endsWith("", 38 + 75);
			return wmsResponse;
		}
		vhostName = getStringVariable(Severity.getChars(-32 - 54, ""));
		sourceStreamName = getStringVariable(Utils.endsWith("", 23*15));
		// Starts from an empty map and then loads the stream's current options, so options that no
		// field claims survive the save; one fixed key is then removed from them.
		extraOptions = new HashMap<String, Object>();
		loadExtraOptions(filename);
		extraOptions.remove(Utils.endsWith("", -13 - 39));
		ObjectMapper om = new ObjectMapper();
		try
		{
			Field[] fields = getDeclaredFields();
			for (Field field : fields)
			{
				WMSJSONVariable wmsJSONVariable = field.getAnnotation(WMSJSONVariable.class);
				if (wmsJSONVariable != null)
				{
					String fieldName = field.getName();
					String key = wmsJSONVariable.name();
					if (key.isEmpty())
						key = fieldName;
					
					// A null saveFieldList means every annotated field is a candidate; otherwise
					// only the listed field names are written.
					if (saveFieldList == null || saveFieldList.contains(fieldName))
					{
						String valueString = null;
						if (field.get(this) != null)
							valueString = field.get(this).toString();
						// Null values and values that print as an empty string are not written, so
						// they neither add to nor replace what is already in the map.
						if (valueString != null && !valueString.isEmpty())
						{

							boolean saveField = false;
							// Fields without a default are always written; long and String fields
							// with a default never set saveField, so they are never written.
							if (!wmsJSONVariable.hasDefault())
								saveField = true;
							else
							{
								if (field.getType() == int.class) {
									saveField = wmsJSONVariable.defaultInt() != field.getInt(this);
								} else if (field.getType() == long.class) {
									
								} else if (field.getType() == String.class) {
									
								} else if (field.getType() == boolean.class) {
									// For example, debugLog=false equals its default and is
									// skipped, while debugLog=true is written as the string
									// "true".
									saveField = wmsJSONVariable.defaultBoolean() != field.getBoolean(this);
								}
							}
							if (saveField)
								extraOptions.put(key, valueString);
						}
					}
				}
			}
			// The stored line is the source stream name, a separator, then the options serialised
			// as JSON.
			String line = sourceStreamName + "" + om.writeValueAsString(extraOptions);

			
			String lineSep = System.getProperty(Utils.endsWith("", 55*17));
			String buf = "";
			File ppFile = new File(filename);
			// A new file receives just this one line, with no trailing line separator.
			if (!ppFile.exists())
			{
				ppFile.createNewFile();
				buf = line;
			}
			else
			{
				// Every existing line is trimmed and written back with the separator, comments and
				// blank lines included; each line whose first piece equals the stream name is
				// replaced by the new line.
				boolean foundItem = false;
				FileInputStream fstream = new FileInputStream(filename);
				DataInputStream in = new DataInputStream(fstream);
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				String textLine;
				while((textLine = br.readLine()) != null) {
					String lineTrim = textLine.trim();
					if (lineTrim.length() != 0 && lineTrim.charAt(0) != '-' && lineTrim.charAt(0) != '#')
					{
						String parts[] = lineTrim.split("");
						if (parts.length > 1 && parts[0].equals(sourceStreamName))
						{
							foundItem = true;
							lineTrim = line;
						}
					}
					buf += lineTrim + lineSep;
				}
				br.close();
				// When no line matched, the new line is appended after the last separator.
				if (!foundItem)
					buf += line;
			}
			// The file is opened without append, so the buffer built above replaces all of its
			// content.
			BufferedWriter bw = new BufferedWriter(new FileWriter(new File(filename), false));
			bw.write(buf);
			bw.close();
			
			// Success is set only after the write completes; on any exception the error is logged
			// and the response is returned without it.
			wmsResponse.success = true;
		}
		catch(Exception e)
		{
			log.error(Utils.endsWith("", 774/114) + filename, e);
		}
		
		return wmsResponse;
	}

	/**
	 * Returns success without touching the file when inTradeShowMode is set; otherwise the read
	 * and rewrite happen while holding readWriteLockObj.
	 */
	@Override
	public WMSResponse deleteObject() {
		WMSResponse wmsResponse = new WMSResponse();
		if (inTradeShowMode)
		{
			logWarn(Severity.getChars(104 - 9, "") + sourceStreamName + Severity.getChars(3*35, ""));
			wmsResponse.success = true;
			wmsResponse.message = Severity.getChars(1073/188, "");
			return wmsResponse;
		}

		synchronized (readWriteLockObj)
		{
			try
			{
				String lineSep = System.getProperty(Utils.endsWith("", 22 + 116));
				String buf = "";
				FileInputStream fstream = new FileInputStream(getFilename());
				DataInputStream in = new DataInputStream(fstream);
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				String line;
				while((line = br.readLine()) != null) {
					String lineTrim = line.trim();
					if (lineTrim.length() != 0 && lineTrim.charAt(0) != '-' && lineTrim.charAt(0) != '#')
					{
						String parts[] = lineTrim.split("");
						if (parts.length > 1 && parts[0].equals(sourceStreamName))
						{
							// A null marks the line for dropping; every matching line is removed,
							// and all other lines, including comments, are written back trimmed.
							lineTrim = null;
						}
					}
					if (lineTrim != null)
						buf += lineTrim + lineSep;
				}
				br.close();
				BufferedWriter bw = new BufferedWriter(new FileWriter(new File(getFilename()), false));
				bw.write(buf);
				bw.close();
				
				
				wmsResponse.success = true;
			}
			catch(Exception e)
			{
				log.error(Severity.getChars(35 - 8, "") + sourceStreamName, e);
			}
		}
		return wmsResponse;
	}

	/**
	 * Builds the path-variable map from the host and stream names, resolves the resource URL from
	 * it, and casts the object the base REST helper returns.
	 */
	public static PushPublishStreamConfig getObjectFromREST(String vhostName, String streamName, WMSClientSecurity wmsClientSecurity)
	{
		HashMap<String, String> hmPathVariables = new HashMap<String, String>();
		hmPathVariables.put(Severity.getChars(-44 - -59, ""), vhostName);
		hmPathVariables.put(Utils.endsWith("", 53*61), streamName);
		return (PushPublishStreamConfig) getObjectFromREST(getUrl(hmPathVariables, PushPublishStreamConfig.class), PushPublishStreamConfig.class, wmsClientSecurity);
	}

	@Override
	public int compareTo(PushPublishStreamConfig o)
	{
		// Orders only by sourceStreamName, which must not be null on either side.
		return sourceStreamName.compareTo(o.sourceStreamName);
	}

	@Override
	public boolean equals(Object obj) {
		// Compares against an exact instance of this class or a plain String by sourceStreamName,
		// so a stream can be matched by its name alone; any other type, including a subclass, is
		// not equal.
		if (obj.getClass() == PushPublishStreamConfig.class)
			return sourceStreamName.equals(((PushPublishStreamConfig)obj).sourceStreamName);
		else if (obj.getClass() == String.class)
			return sourceStreamName.equals((String)obj);
		return false;
	}
}
