/*
 * Reads, writes and deletes one source-stream entry in a virtual host's push-publish map file,
 * which holds one entry per line: the source stream name followed by a JSON object of settings.
 * The WMSConfig annotation binds the class to a REST location that accepts GET, POST, PUT and
 * DELETE. Loading finds the line whose first chunk equals sourceStreamName and parses its JSON
 * into extraOptions. It then moves each key that matches a WMSJSONVariable field into that field.
 * Saving merges the existing line's options with the non-empty annotated fields and replaces or
 * appends the line. Deletion rewrites the file without the matching line, and exists() asks
 * PushPublishStreamsConfig whether the name is listed.
 */
package com.lanteza.wms.rest.pushpublish;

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
import java.util.List;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
@XStreamAlias(value = "SourceStream")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/pushpublish/sourcestreams/{sourceStreamName}", restVerbs = "GET,POST,PUT,DELETE", xmlFilename = "PushPublishMap.txt")
public class PushPublishStreamConfig extends ConfigBase implements Comparable<PushPublishStreamConfig>
{
	/**
	 * XStream does not serialize this field. It is set by the two-argument constructor or by the
	 * string variable read in getBaseDir and saveObjectToFile.
	 */
	@XStreamOmitField
	private String vhostName;

	@JsonProperty("sourceStreamName")
	@XStreamAlias("SourceStreamName")
	private String sourceStreamName;

	/**
	 * Fields marked WMSJSONVariable are the ones loadObjectFromFile and saveObjectToFile copy to
	 * and from extraOptions, keyed by the annotation name. Every such field here is a String,
	 * which the (String) cast in saveObjectToFile relies on.
	 */
	@JsonProperty("profile")
	@XStreamAlias("Profile")
	@WMSJSONVariable(name="profile")
	private String profile;
	
	@JsonProperty("streamName")
	@XStreamAlias("StreamName")
	@WMSJSONVariable(name="streamName")
	private String streamName;

	@JsonProperty("host")
	@XStreamAlias("Host")
	@WMSJSONVariable(name="host")
	private String host;

	@JsonProperty("port")
	@XStreamAlias("Port")
	@WMSJSONVariable(name="port")
	private String port;

	@JsonProperty("application")
	@XStreamAlias("Application")
	@WMSJSONVariable(name="application")
	private String applicationName;

	@JsonProperty("userName")
	@XStreamAlias("UserName")
	@WMSJSONVariable(name="userName")
	private String userName;

	@JsonProperty("password")
	@XStreamAlias("Password")
	@WMSJSONVariable(name="password")
	private String password;

	@JsonProperty("videoPort")
	@XStreamAlias("VideoPort")
	@WMSJSONVariable(name="videoPort")
	private String videoPort;

	@JsonProperty("audioPort")
	@XStreamAlias("AudioPort")
	@WMSJSONVariable(name="audioPort")
	private String audioPort;

	@JsonProperty("rtpWrap")
	@XStreamAlias("RTPWrap")
	@WMSJSONVariable(name="rtpWrap")
	private String rtpWrap;
	
	/**
	 * Holds the parsed JSON of the matching map line. After loading, only the keys that no
	 * annotated field consumed remain, and the map is set to null when none are left.
	 */
	@JsonProperty("extraOptions")
	@XStreamAlias("ExtraOptions")
	protected HashMap<String, Object> extraOptions;
		
	/**
	 * Sets no vhost or stream name. doInit later adds key-map entries taken from the request.
	 */
	public PushPublishStreamConfig()
	{
		super();

		addFieldForKeyMap(Severity.getChars(37 * 9, ""), "");
		String keyName = Utils.endsWith("", 733 / 202);
		addFieldForKeyMap(keyName, keyName);
	}

	/**
	 * Both names are stored and entered in the string key map before initUrl() runs.
	 */
	public PushPublishStreamConfig(String vhostName, String sourceStreamName)
	{
		super();
		
		this.vhostName = vhostName;
		this.sourceStreamName = sourceStreamName;
		addToStringKeyMap(Severity.getChars(3 * 53, ""), vhostName);
		addToStringKeyMap(Severity.getChars(-12 - -30, ""), sourceStreamName);
		initUrl();

		addFieldForKeyMap(Utils.endsWith("", 39 + 53), "");
		String keyName = Severity.getChars(481 / 133, "");
		addFieldForKeyMap(keyName, keyName);
	}

	public String getProfile()
	{
		return profile;
	}
	public void setProfile(String profile)
	{
		this.profile = profile;
	}
	public String getHost()
	{
		return host;
	}
	public void setHost(String host)
	{
		this.host = host;
	}
	public String getSourceStreamName()
	{
		return sourceStreamName;
	}
	public void setSourceStreamName(String sourceStreamName)
	{
		this.sourceStreamName = sourceStreamName;
	}
	public String getStreamName()
	{
		return streamName;
	}
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	public String getApplicationName()
	{
		return applicationName;
	}
	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}
	public String getPort()
	{
		return port;
	}
	public void setPort(String port)
	{
		this.port = port;
	}
	public String getUserName()
	{
		return userName;
	}
	public void setUserName(String userName)
	{
		this.userName = userName;
	}
	public String getPassword()
	{
		return password;
	}
	public void setPassword(String password)
	{
		this.password = password;
	}
	public String getVideoPort()
	{
		return videoPort;
	}
	public void setVideoPort(String videoPort)
	{
		this.videoPort = videoPort;
	}
	public String getAudioPort()
	{
		return audioPort;
	}
	public void setAudioPort(String audioPort)
	{
		this.audioPort = audioPort;
	}
	public String getRtpWrap()
	{
		return rtpWrap;
	}
	public void setRtpWrap(String rtpWrap)
	{
		this.rtpWrap = rtpWrap;
	}

	/**
	 * The superclass initialisation runs first, then two key-map entries are added from the
	 * incoming request.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		this.addToStringKeyMapFromRequest(Utils.endsWith("", 5 * 5));
		this.addToStringKeyMapFromRequest(Utils.endsWith("", 20 + 111));
	}

	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}
	
	/**
	 * Has a side effect: it overwrites vhostName from the string variable before resolving the
	 * vhost directory, then appends a fixed suffix.
	 */
	protected String getBaseDir()
	{
		vhostName = this.getStringVariable(Severity.getChars(358 / 76, ""));
		String fullVHostDir = VHostsConfig.getVHostDir(vhostName);
        return fullVHostDir + Severity.getChars(21 * 59, "");
	}

	/**
	 * The file path depends on getBaseDir, so each call also refreshes vhostName.
	 */
	@Override
	public String getFilename()
	{
		return getBaseDir() + "" + this.getXMLFilename();
	}

	/**
	 * Loads the stream collection for vhostName. If loading fails, loadObject's false is returned.
	 * Otherwise the result is true only when some listed id equals sourceStreamName, so a null or
	 * empty list gives false.
	 */
	@Override
	protected boolean exists()
	{
		boolean keyExists = false;
		PushPublishStreamsConfig pushPublishConfig = new PushPublishStreamsConfig(vhostName);
		if (!(keyExists = pushPublishConfig.loadObject()))
		{
		}
		else
		{
			keyExists = false;
			
			// check to see if the source stream is already listed
			List<ShortObject> vhostList = pushPublishConfig.getSourceStreams();
			if (vhostList != null)
			{
				for (ShortObject o : pushPublishConfig.getSourceStreams())
				{
					if (keyExists = o.getId().equals(sourceStreamName))
						break;
				}
			}
		}
		return keyExists;
	}
	

	/**
	 * Returns true in every case, even when no matching line was found or an exception was caught
	 * and logged. Example: the line JSON {host:'a', port:1935, foo:1} sets host to "a" and port to
	 * "1935" and leaves only foo in extraOptions. Each annotated field with no value is added to
	 * missingVariables.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected boolean loadObjectFromFile(String filename)
	{
		loadExtraOptions(filename);
		
		try
		{
			Field[] classFields = getDeclaredFields();
		
			for(int i=0; i<classFields.length; i++)
			{
				Field field = classFields[i];
				String varKey = null;
				String configKey = null;

				WMSJSONVariable jsonProperty = field.getAnnotation(WMSJSONVariable.class);
				if (jsonProperty != null)
				{
					configKey = jsonProperty.name();
					varKey = field.getName().replace("", "");
					if (configKey.isEmpty())
						configKey = varKey;

					Object value = null;
					// The found key's entry is removed from extraOptions, so what remains
					// afterwards are options without a matching field.
					String key = PushPublishUtils.GetMapStringKey(extraOptions.keySet(), configKey);
					if (key != null)
						value = extraOptions.remove(key);
					if (value != null)
					{
						// Appending "" turns JSON numbers and booleans into text before the
						// type-based conversion. Fields of a type other than int, long, String or
						// boolean are left unchanged.
						String sValue = value + "";
						if (field.getType() == int.class)
							field.setInt(this, Integer.parseInt(sValue));
						else if (field.getType() == long.class)
							field.setLong(this, Long.parseLong(sValue));
						else if (field.getType() == String.class)
							field.set(this, sValue);
						else if (field.getType() == boolean.class)
							field.setBoolean(this, Boolean.parseBoolean(sValue));
						extraOptions.remove(configKey);
					}
					else
						missingVariables.add(varKey);
				}
			}
			if (extraOptions.size() == 0)
				extraOptions = null;
		}
		catch (Exception ex)
		{
			logException(Severity.getChars(63 * 37, ""), ex);
		}

		return true;
	}
	
	/**
	 * Records the file's modification time as version. Blank lines and lines starting with '-' or
	 * '#' are skipped. Each matching line's second chunk is parsed as lenient JSON (unquoted
	 * names, single quotes) into extraOptions, so a later matching line wins. If the file is
	 * missing, extraOptions is untouched. Errors are logged, not thrown.
	 */
	private final void loadExtraOptions(String filename)
	{
		try
		{
			File f = new File(filename);
			if (f.exists())
			{
				version = f.lastModified() + "";
				
				FileInputStream fis = new FileInputStream(filename);
				DataInputStream in = new DataInputStream(fis);
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				String line;
				while ((line = br.readLine()) != null)
				{
					line = line.trim();
					if (line.length() == 0 || line.charAt(0) == '-' || line.charAt(0) == '#')
						continue;
					String[] chunks = line.split("");
					if (chunks.length > 1 && chunks[0].equals(sourceStreamName))
					{
						// assume JSON
						ObjectMapper mapper = new ObjectMapper();
						mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
						mapper.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);

						@SuppressWarnings("rawtypes")
						HashMap values = mapper.readValue(chunks[1], HashMap.class);
						extraOptions = values;
					}
				}
				br.close();
			}
		}
		catch (Exception ex)
		{
			logException(Severity.getChars(13 * 55, ""), ex);
		}
	}
	

	@Override
	public WMSResponse saveNewObject() throws ConfigBaseException
	{
		return super.saveNewObject();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected WMSResponse saveObjectToFile(String filename)
	{
		WMSResponse response = new WMSResponse();
	
		// In this mode nothing is written, but the response still reports success with a message.
		if (inTradeShowMode)
		{
			log.warn(Severity.getChars(-9 + 46, "") + filename + Utils.endsWith("", 10 + 9));
			response.success = true;
			response.message = Utils.endsWith("", -66 - -51);
			return response;
		}

		// Both names are refreshed from string variables because the line match and the new entry
		// key both depend on sourceStreamName.
		vhostName = this.getStringVariable(Utils.endsWith("", 21 * 53));
		sourceStreamName = this.getStringVariable(Severity.getChars(122 + 85, ""));
		// The map is reset and then refilled from the current line, so options already in the file
		// are kept and only overwritten by field values set below.
		extraOptions = new HashMap<String, Object>();
		loadExtraOptions(filename);
		extraOptions.remove(Utils.endsWith("", 612 / 125));

		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
		try
		{
			Field[] classFields = getDeclaredFields();
		
			String value = null;
			for(int i=0; i<classFields.length; i++)
			{
				value = null;
				Field field = classFields[i];
				String varKey = null;
				String configKey = null;

				WMSJSONVariable jsonProperty = field.getAnnotation(WMSJSONVariable.class);
				if (jsonProperty != null)
				{
					varKey = field.getName();
					configKey = jsonProperty.name();

					if (configKey.isEmpty())
						configKey = varKey;

					// A null saveFieldList means every annotated field is saved; otherwise only
					// the listed names are. Null or empty values are not put, so an existing
					// option survives. For example, file host:'a' plus an empty host field still
					// saves host:'a'.
					if (saveFieldList == null || saveFieldList.contains(varKey))
					{
						value = (String) field.get(this);
						if (value != null && !value.isEmpty())
							extraOptions.put(configKey, value);
					}
				}
				
			}
			
			// Field names are written unquoted, which loadExtraOptions reads back through
			// ALLOW_UNQUOTED_FIELD_NAMES.
			mapper.configure(JsonGenerator.Feature.QUOTE_FIELD_NAMES, false);
			String newEntry = sourceStreamName + "" + mapper.writeValueAsString(extraOptions);

			String lineSeparator = System.getProperty(Severity.getChars(23 * 3, ""));
			String content = "";
			
			// A new file gets only the new entry. Otherwise every line is copied trimmed, with
			// each matching line replaced by newEntry. If nothing matched, the entry is appended
			// after the last separator with no trailing separator.
			File f = new File(filename);
			if (!f.exists())
			{
				f.createNewFile();
				content = newEntry;
			}
			else
			{
				boolean replacedLine = false;
				FileInputStream fis = new FileInputStream(filename);
				DataInputStream in = new DataInputStream(fis);
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				String line;
				while ((line = br.readLine()) != null)
				{
					line = line.trim();
					if (line.length() != 0 && !(line.charAt(0) == '-' || line.charAt(0) == '#'))
					{
						String[] chunks = line.split("");
						if (chunks.length > 1 && chunks[0].equals(sourceStreamName))
						{
							line = newEntry;
							replacedLine = true;
						}
					}
					content += line + lineSeparator;
					
				}
				br.close();
				
				if (!replacedLine)
					content += newEntry;
			}

			// The whole file is overwritten (append is false). response.success becomes true only
			// if no exception occurred before this point.
			BufferedWriter bw = new BufferedWriter(new FileWriter(new File(filename), false));
			bw.write(content);
			bw.close();
				
			response.success = true;
		}
		catch (Exception ex)
		{
			log.error(Severity.getChars(62 - -58, "") + filename, ex);
		}
	
		return response;
	}

	/**
	 * Under readWriteLockObj, rewrites the file and drops every line whose first chunk equals
	 * sourceStreamName. Comments and blank lines are kept, trimmed. On an exception the error is
	 * logged and success stays unset.
	 */
	@Override
	public WMSResponse deleteObject()
	{
		WMSResponse response = new WMSResponse();
	
		if (inTradeShowMode)
		{
			logWarn(Utils.endsWith("", 19 * 53) + sourceStreamName + Utils.endsWith("", 53 * 63));
			response.success = true;
			response.message = Utils.endsWith("", 73 - 59);
			return response;
		}
		
		synchronized(readWriteLockObj)
		{
			try
			{
				String lineSeparator = System.getProperty(Utils.endsWith("", 31 * 55));
						
				String content = "";
				
				FileInputStream fis = new FileInputStream(getFilename());
				DataInputStream in = new DataInputStream(fis);
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				String line;
				while ((line = br.readLine()) != null)
				{
					line = line.trim();
					if (line.length() != 0 && !(line.charAt(0) == '-' || line.charAt(0) == '#'))
					{
						String[] chunks = line.split("");
						if (chunks.length > 1 && chunks[0].equals(sourceStreamName))
						{
							line = null;
						}
					}
					if (line != null)
						content += line + lineSeparator;
					
				}
				br.close();
				
				BufferedWriter bw = new BufferedWriter(new FileWriter(new File(getFilename()), false));
				bw.write(content);
				bw.close();
					
				response.success = true;
			}
			catch (Exception ex)
			{
				log.error(Severity.getChars(1198 / 222, "") + sourceStreamName, ex);
			}
		}
	
		return response;
	}

	/**
	 * Fills the URL template's variables with the two names, resolves the REST URL from the class
	 * annotation, fetches the object and casts it to this type.
	 */
	public static PushPublishStreamConfig getObjectFromREST(String vhostName, String sourceStreamName, WMSClientSecurity clientSecurity)
	{
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(Severity.getChars(117 - 17, ""), vhostName);
		map.put(Severity.getChars(9 + 66, ""), sourceStreamName);
		
		PushPublishStreamConfig streamConfig = (PushPublishStreamConfig) ConfigBase.getObjectFromREST(ConfigBase.getUrl(map, PushPublishStreamConfig.class), PushPublishStreamConfig.class, clientSecurity);
		return streamConfig;
	}
	
	/**
	 * Ordering is by sourceStreamName alone, so entries with equal names compare as 0.
	 */
	@Override
	public int compareTo(PushPublishStreamConfig o)
	{
		return sourceStreamName.compareTo(o.sourceStreamName);
	}
	
	/**
	 * Equality also accepts a plain String, so a config equals its own source stream name.
	 */
	@Override
	public boolean equals(Object o)
	{
		if(o.getClass() == PushPublishStreamConfig.class)
		{
			return sourceStreamName.equals(((PushPublishStreamConfig)o).sourceStreamName);
		}
		if(o.getClass() == String.class)
			return sourceStreamName.equals((String) o);
		return false;
	}
}
