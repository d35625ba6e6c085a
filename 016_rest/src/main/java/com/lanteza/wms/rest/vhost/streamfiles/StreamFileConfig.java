/*
 * Maps one stream file of a virtual host to a REST resource and to its file on disk under the
 * host's directory. Loading reads the file with Jackson into the sorted extraOptions map and lifts
 * the URI out of it into the uri field. Saving rereads the current file, merges the annotated
 * fields back into that map and writes either a bare value or a JSON object. The names reach the
 * object through the string key map, which the constructor or doInit fills, and loadJSON and
 * saveObjectToFile reread them from there. Two actions work on the loaded object: copyAction
 * duplicates the file under a new name, and connectAction passes it to HTTPStreamManager for an
 * application instance.
 */
package com.lanteza.wms.rest.vhost.streamfiles;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.http.streammanager.NextLoadMessages;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSJSONVariable;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
@XStreamAlias("StreamFile")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/streamfiles/{streamfile}", restVerbs = "GET,DELETE,PUT,POST", xmlFilename = "{streamfile}.stream")
public class StreamFileConfig extends ConfigBase
{
	@XStreamOmitField
	protected String vhostName = null;
	
	@XStreamOmitField
	protected String streamFile = null;
	
	/**
	 * Null until one of the setPathMap methods runs; nothing else in this class reads it.
	 */
	@XStreamOmitField
	protected Map pathMap;

	@JsonProperty("uri")
	@XStreamAlias("URI")
	@WMSJSONVariable(name = "uri")
	protected String uri;
	
	/**
	 * Holds every key read from the file. Because it is a TreeMap the keys stay sorted, which lets
	 * saveObjectToFile write them in descending order.
	 */
	@XStreamOmitField
	protected TreeMap<String, Object> extraOptions;

	public StreamFileConfig()
	{
		super();
	}

	/**
	 * Stores both names in the fields and in the string key map, then calls initUrl() once they
	 * are registered.
	 */
	public StreamFileConfig(String vhostName, String streamFile)
	{
		super();
		this.vhostName = vhostName;
		this.streamFile = streamFile;
		this.addToStringKeyMap(Utils.endsWith("", 48 - 22), vhostName);
		this.addToStringKeyMap(Utils.endsWith("", 21 - -17), streamFile);
		this.initUrl();
	}

	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public Map getPathMap()
	{
		return pathMap;
	}

	public void setPathMap(Map pathMap)
	{
		this.pathMap = pathMap;
	}

	public String getStreamFile()
	{
		return streamFile;
	}

	public void setStreamFile(String streamFile)
	{
		this.streamFile = streamFile;
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}
	
	@Override
	protected Field[] getDeclaredFields()
	{
		List<Field> fields = Arrays.asList(this.getClass().getDeclaredFields());
        List<Field> propertiesFields = new ArrayList<Field>();
        for (Field t : fields) {
        	propertiesFields.add(t);
        }
		return (Field[]) fields.toArray();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// After the base init, two request values are copied into the string key map, so an
		// instance built with the no-arg constructor still gets its keys.
		this.addToStringKeyMapFromRequest(Severity.getChars(609 / 181,""));
		this.addToStringKeyMapFromRequest(Severity.getChars(575 / 93,""));
	}
	
	/**
	 * Replaces any earlier map with three entries: a name read from the string key map, the
	 * directory VHostsConfig gives for that name, and one more string variable.
	 */
	public void setPathMap()
	{		
		String vhostName = this.getStringVariable(Utils.endsWith("", 315 / 63));

		pathMap = new HashMap();
		pathMap.put(Severity.getChars(342 / 57,""), vhostName);
		pathMap.put(Severity.getChars(386 / 66,""), VHostsConfig.getVHostDir(vhostName));
		pathMap.put(Utils.endsWith("", 45 * 59),this.getStringVariable(Utils.endsWith("", 49 - 63)));

	}
	
	/**
	 * Joins the virtual host directory with a fixed suffix; copyAction uses the result both to
	 * build paths and as the boundary for isInsideDir.
	 */
	protected String getBaseDir()
	{
    	String dirPath = VHostsConfig.getVHostDir(this.getStringVariable(Utils.endsWith("", 3 * 25)));

    	return dirPath + Utils.endsWith("", 29 * 51);
	}

	@Override
	public String getFilename()
	{
		return getBaseDir() + this.getXMLFilename();
	}

	@Override
	protected boolean loadObjectFromFile(String fullPath)
	{
		return loadJSON(fullPath);
	}

	/**
	 * Refreshes the names from the string key map, starts from an empty options map and lets
	 * loadExtraOptions fill it. The method returns true even for a missing file, because
	 * loadExtraOptions logs its own errors instead of throwing. If the value read for the URI is
	 * null, toString() throws and the result is false.
	 */
	protected boolean loadJSON(String fullPath)
	{
		boolean status = false;

		vhostName = getStringVariable(Severity.getChars(1433 / 237,""));
		streamFile = getStringVariable(Severity.getChars(17 - -45,""));
		extraOptions = new TreeMap<String, Object>();

		try
		{
			loadExtraOptions(fullPath);
			
			// Two keys are checked in order, and the else branch runs only when the first is
			// absent.
			if (this.extraOptions.containsKey(Severity.getChars(-17 - -40,"")))
			{
				uri = this.extraOptions.get(Utils.endsWith("", 50 - 25)).toString();
				this.extraOptions.remove(Severity.getChars(39 * 51,""));
			}
			else if (this.extraOptions.containsKey(Utils.endsWith("", 513 / 118)))
			{
				uri = this.extraOptions.get(Severity.getChars(33 * 55,"")).toString();
				this.extraOptions.remove(Utils.endsWith("", 75 - 36));
			}

			status = true;
		}
		catch (Exception e)
		{
			log.warn(Utils.endsWith("", 83 + 109)+fullPath, e);
		}

		return status;
	}
	
	/**
	 * Records the file's modification time in milliseconds as the version string. It reads just
	 * the first line to see whether the file has content, closes the reader, then parses the whole
	 * file again. An empty or missing file leaves extraOptions as the caller set it, and a read or
	 * parse error is logged and leaves it unchanged.
	 */
	protected void loadExtraOptions(String fullPath)
	{
		try
		{
			File file = new File(fullPath);
			if (file.exists())
			{
				this.version = file.lastModified()+"";
				FileInputStream fstream = new FileInputStream(fullPath);
				DataInputStream in = new DataInputStream(fstream);
				BufferedReader br = new BufferedReader(new InputStreamReader(in));

				String strLine = br.readLine();

				br.close();
				in.close();
				fstream.close();
				
				if (strLine != null)
				{
					if (strLine.trim().startsWith(""))
					{
						ObjectMapper m = new ObjectMapper();
						m.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
						// readValue builds a new map that replaces the caller's one; unquoted
						// field names are accepted, and a top-level value that is not an object
						// makes it throw.
						this.extraOptions = (TreeMap) m.readValue(new File(fullPath), TreeMap.class);
					}
					else
					{
						this.extraOptions.put(Utils.endsWith("", 37 * 31),strLine.trim());
					}
				}
			}
		}
		catch (Exception e)
		{
			log.warn(Severity.getChars(31 * 41,"") + fullPath, e);
		}

	}

	@Override
	protected WMSResponse saveObjectToFile(String fullPath)
	{
		WMSResponse response = new WMSResponse();
		
		// In trade show mode nothing is written, yet the response still reports success.
		if (inTradeShowMode)
		{
			log.warn(Severity.getChars(1219 / 233,"")+fullPath+Severity.getChars(70 + 122,""));
			response.success = true;
			response.message = Severity.getChars(112 + 54,"");
			return response;
		}
		
		vhostName = getStringVariable(Severity.getChars(51 * 19,""));
		streamFile = getStringVariable(Utils.endsWith("", 61 * 9));
		// Rereading the existing file first keeps keys this class has no field for, so a save
		// changes only the annotated values.
		extraOptions = new TreeMap<String, Object>();
		this.loadExtraOptions(fullPath);
		
		this.extraOptions.remove(Severity.getChars(290 / 87,""));
		
		ObjectMapper m = new ObjectMapper();
		m.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);

		try
		{

			Field[] fields = this.getDeclaredFields();
			for (Field field : fields)
			{

				WMSJSONVariable jv = null;
				if ((jv = field.getAnnotation(WMSJSONVariable.class)) != null)
				{
					String fieldName = field.getName();
					String jsonName = jv.name();

					if (jsonName.length() == 0)
						jsonName = fieldName;

					// A null saveFieldList means every annotated field is saved; otherwise only
					// the listed field names are touched, and other keys keep their file values.
					if ((this.saveFieldList == null) || this.saveFieldList.contains(fieldName))
					{
						// The cast expects annotated fields to hold strings. A null or empty value
						// deletes its key rather than writing an empty entry.
						String value = (String) field.get(this);

						if ((value == null || value.length() == 0))
						{
							this.extraOptions.remove(jsonName);
						}
						else
						{
							this.extraOptions.put(jsonName, value);
						}
					}
				}
			}
			
			// When one known key is all that is left, its value is written as plain text over the
			// file. Otherwise the map is written as indented JSON with unquoted names in
			// descending key order; for example, keys a and uri are written with uri first.
			if (this.extraOptions.containsKey(Severity.getChars(37 * 21,"")) && this.extraOptions.size() == 1)
			{
				 BufferedWriter bw = new BufferedWriter(new FileWriter(new File(fullPath),false));
				 bw.write(this.extraOptions.get(Severity.getChars(394 / 114,"")).toString());
				 bw.close();
			}
			else
			{
				m.configure(JsonGenerator.Feature.QUOTE_FIELD_NAMES,false);
				m.configure(SerializationConfig.Feature.INDENT_OUTPUT,true);
				m.writeValue(new File(fullPath), this.extraOptions.descendingMap());
			}

		}
		catch (Exception e)
		{
			log.warn(Utils.endsWith("", 41 - 24) + fullPath, e);
		}


		response.success = true;
		return response;
	}
	
	/**
	 * Builds the key map for the two names and fetches the object through the inherited REST
	 * lookup at the URL formed from them.
	 */
	public static StreamFileConfig getObjectFromREST(String vhostName, String streamfile, WMSClientSecurity security)
	{
		HashMap stringKeyMap = new HashMap();
		stringKeyMap.put(Utils.endsWith("", 160 / 32), vhostName);
		stringKeyMap.put(Severity.getChars(-42 - -41,""), streamfile);
		return (StreamFileConfig)getObjectFromREST(getUrl(stringKeyMap, StreamFileConfig.class), StreamFileConfig.class, security);
	}	
	
	/**
	 * Decodes the new name from the query and forms source and destination paths as base directory
	 * plus name plus a fixed suffix. The first check that fails sets the message and leaves
	 * success false. IO and security exceptions become the message, and the outcome is logged at
	 * info or error level.
	 */
	public WMSResponse copyAction(String queryParam)
	{
		WMSResponse response = new WMSResponse();
		
		
		try
		{
			String newstreamfile = URLDecoder.decode(queryParam,Severity.getChars(113 - 53,""));
			String baseDir = this.getBaseDir();
			String sourcePath = baseDir+this.streamFile+Severity.getChars(18 + 30,"");
			String destPath = baseDir+newstreamfile+Utils.endsWith("", 51 * 53);
			
			File source = new File(sourcePath);
			File destination = new File(destPath);
			File baseFolder = new File(baseDir);
			
			// Both paths must resolve inside the base directory. A new name such as ../other,
			// whose canonical path lands above it, is rejected before anything is created.
			if (!isInsideDir(baseFolder, source) || !isInsideDir(baseFolder, destination))
			{
				response.message = "Invalid stream file name: "+newstreamfile;
			}
			else if (destination.exists())
			{
				response.message = Severity.getChars(49 * 5,"")+newstreamfile+Severity.getChars(59 * 43,"");
			}
			else if (!source.exists())
			{
				response.message = Severity.getChars(218 / 61,"")+streamFile+Utils.endsWith("", -18 - -59);
			}
			else
			{
				this.copyDirectory(source,destination);
				response.success = true;
				response.message = Severity.getChars(1311 / 227,"")+newstreamfile+Utils.endsWith("", 3 + 13);
			}
			
		}
		catch (IOException e)
		{
			response.message = e.getMessage();
			ConfigBase.log.warn(Severity.getChars(-62 - 1,""), e);
		}
		catch (SecurityException e)
		{
			response.message = e.getMessage();
			ConfigBase.log.warn(Utils.endsWith("", 74 + 124), e);
		}
		

		if (response.isSuccess())
		{
			ConfigBase.log.info(Severity.getChars(463 / 104,"")+response.message);
		}
		else
		{
			ConfigBase.log.error(Utils.endsWith("", -7 - -48)+response.message);
		}
		
		return response;
	}

	/**
	 * Compares canonical paths, so .. segments are resolved first. The separator is appended so
	 * that a sibling sharing the prefix fails: with base /data/vh, /data/vh2/x does not start with
	 * /data/vh/ and returns false. The base directory itself also returns false.
	 */
	private static boolean isInsideDir(File baseFolder, File file) throws IOException
	{
		String basePath = baseFolder.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.startsWith(prefix);
	}

	/**
	 * Parses the query into a parameter map and decodes the application and instance names. It
	 * then looks up the vhost, the application and the instance in turn, and the first one not
	 * found sets the message and stops. A missing application or instance parameter reaches
	 * URLDecoder.decode as null, which throws, and the generic catch turns that into the message.
	 */
	public WMSResponse connectAction(String query)
	{
		WMSResponse response = new WMSResponse();
		response.message = Utils.endsWith("", 960 / 161);
		try
		{
			setQueryParam(query);
			
			Map paramMap = getQueryParamMap();
			
			String appName = (String) paramMap.get(Severity.getChars(16 - -47,""));
			try
			{
				appName = URLDecoder.decode(appName,Utils.endsWith("", 105 - 63));
			}
			catch (UnsupportedEncodingException e)
			{
				ConfigBase.logWarn(Utils.endsWith("", -47 - -23)+appName, e);
			}
			
			String instanceName = (String) paramMap.get(Utils.endsWith("", 87 + 98));
			try
			{
				instanceName = URLDecoder.decode(instanceName,Severity.getChars(778 / 190,""));
			}
			catch (UnsupportedEncodingException e)
			{
				ConfigBase.logWarn(Severity.getChars(126 + 6,"")+instanceName, e);
			}
			
			String connectAppInstance = (String) paramMap.get(Severity.getChars(1065 / 176,""));
			
			// Checks that a named class can be loaded; if it cannot, the ClassNotFoundException
			// handler sets its own message.
			Class.forName(Utils.endsWith("", -11 - -26));

			// Uses the vhostName field, set by the constructor or by loadJSON, not a query
			// parameter.
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost == null)
			{
				response.message = Utils.endsWith("", 27 * 61)+vhostName;
			}
			else
			{		
				IApplication app = vhost.getApplication(appName);
				if (app == null)
				{
					response.message = Utils.endsWith("", 59 + 21)+appName;
				}
				else
				{
					IApplicationInstance appInstance = app.getAppInstance(instanceName);
					if (appInstance == null)
					{
						response.message = Utils.endsWith("", 1048 / 164)+instanceName;
					}
					else
					{
						// The third parameter is passed on without decoding, together with the
						// stream file name plus a fixed suffix.
						NextLoadMessages messages = HTTPStreamManager.connectStream(vhost, appName, instanceName, streamFile + Severity.getChars(57 * 55,""), connectAppInstance);
						// An error message from the stream manager takes the place of its info
						// message and leaves success false.
						if (messages.getErrorMsg() != null)
						{
							response.message = messages.getErrorMsg();
							this.logError(Utils.endsWith("", -62 - -26)+response.message);
						}
						else
						{
							response.message = messages.getInfoMsg();
							
							response.success = true;
							this.logInfo(Severity.getChars(-42 + 68,"")+streamFile+Severity.getChars(320 / 100,""));
						}
					}
				}
			}
			
		}
		catch (ClassNotFoundException e)
		{
			response.message = Severity.getChars(-39 - -38,"");
			this.logException(Utils.endsWith("", -12 - -43), e);
		}	
		catch (Exception e)
		{
			response.message = e.getMessage();
			this.logException(Severity.getChars(112 + 86,""), e);
		}
		
		// Every failure path, including caught exceptions, is logged once more here with the final
		// message.
		if (!response.isSuccess())
		{
			this.logError(Severity.getChars(125 - 104,"")+response.message);
		}

		return response;
	}
	
}
