/*
 * Maps one streaming application's settings between its Application.xml file (through the xpath
 * and property annotations), XStream and JSON, and serves them at a REST path with GET, POST, PUT
 * and DELETE. loadObject first fills httpStreamersOptions from the running vhost and then runs the
 * base load. isValid can only check httpStreamers against those options after that load has run.
 * saveNewObject, deleteObject and copyAction create, zip and remove, or copy the application's
 * folder, and each keeps the ApplicationsConfig info cache in step. startAction and shutdownAction
 * act on the live vhost, and most log and response texts come from Severity.getChars and
 * Utils.endsWith lookups.
 */
package com.lanteza.wms.rest.application;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.application.drm.DRMConfig;
import com.lanteza.wms.rest.application.dvr.DVRConfig;
import com.lanteza.wms.rest.application.modules.ModulesConfig;
import com.lanteza.wms.rest.application.security.SecurityConfig;
import com.lanteza.wms.rest.application.stream.StreamConfig;
import com.lanteza.wms.rest.application.transcoder.TranscoderAppConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.stats.IStatsManager;
import com.lanteza.wms.stats.StatsManager;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.joda.time.DateTime;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Application")
@WMSConfig(xmlFilename = "Application.xml",
		restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}",
		restVerbs = "GET,POST,PUT,DELETE")
public class ApplicationConfig extends ApplicationConfigBase {
	/**
	 * The two-argument constructor sets name to the application key. saveNewObject uses it as the
	 * new application's name, and isValid rejects it when it is null or blank.
	 */
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath = "/Root/Application/Name/text()")
	@JsonProperty("name")
	protected String name;

	@XStreamAlias("AppType")
	@WMSXMLVariable(xpath = "/Root/Application/AppType/text()")
	@JsonProperty("appType")
	protected String appType;

	@XStreamAlias("Description")
	@WMSXMLVariable(xpath = "/Root/Application/Description/text()")
	@JsonProperty("description")
	protected String description;

	@XStreamAlias("ApplicationTimeout")
	@WMSXMLVariable(xpath = "/Root/Application/ApplicationTimeout/text()")
	@JsonProperty("applicationTimeout")
	protected int applicationTimeout;

	@XStreamAlias("PingTimeout")
	@WMSXMLVariable(xpath = "/Root/Application/PingTimeout/text()")
	@JsonProperty("pingTimeout")
	protected int pingTimeout;

	@XStreamAlias("RepeaterOriginURL")
	@WMSXMLVariable(xpath = "/Root/Application/Repeater/OriginURL/text()")
	@JsonProperty("repeaterOriginURL")
	protected String repeaterOriginURL;
	
	@XStreamAlias("RepeaterQueryString")
	@WMSXMLVariable(xpath = "/Root/Application/Repeater/QueryString/text()")
	@JsonProperty("repeaterQueryString")
	protected String repeaterQueryString;

	@XStreamAlias("ClientStreamReadAccess")
	@WMSXMLVariable(xpath = "/Root/Application/Client/Access/StreamReadAccess/text()")
	@JsonProperty("clientStreamReadAccess")
	protected String clientStreamReadAccess;

	@XStreamAlias("ClientStreamWriteAccess")
	@WMSXMLVariable(xpath = "/Root/Application/Client/Access/StreamWriteAccess/text()")
	@JsonProperty("clientStreamWriteAccess")
	protected String clientStreamWriteAccess;
	
	@XStreamAlias("AVSyncMethod")
	@WMSXMLVariable(xpath = "/Root/Application/RTP/AVSyncMethod/text()")
	@JsonProperty("avSyncMethod")
	protected String avSyncMethod;
	
	/**
	 * Read from a single xpath text node. isValid trims this list, removes duplicates and sorts it
	 * in place.
	 */
	@XStreamAlias("HTTPStreamers")
	@WMSXMLVariable(xpath = "/Root/Application/HTTPStreamers/text()")
	@JsonProperty("httpStreamers")
	protected List<String> httpStreamers;

	@XStreamAlias("MediaCacheSourceList")
	@WMSXMLVariable(xpath = "/Root/Application/MediaCache/MediaCacheSourceList/text()")
	@JsonProperty("mediaCacheSourceList")
	protected List<String> mediaCacheSourceList;
	
	
	/**
	 * These WMSXMLProperty fields are read as named properties under the given root element, each
	 * with the default declared in its annotation.
	 */
	@XStreamAlias("MediaReaderRandomAccessReaderClass")
	@WMSXMLProperty(root = "/Root/Application/MediaReader", name = "randomAccessReaderClass", defaultValue = "")
	@JsonProperty("mediaReaderRandomAccessReaderClass")
	protected String mediaReaderRandomAccessReaderClass;

	@XStreamAlias("HTTPOptimizeFileReads")
	@WMSXMLProperty(root = "/Root/Application/HTTPStreamer", name = "httpOptimizeFileReads", defaultValue = "false")
	@JsonProperty("httpOptimizeFileReads")
	protected boolean httpOptimizeFileReads;

	@XStreamAlias("MediaReaderBufferSeekIO")
	@WMSXMLProperty(root = "/Root/Application/MediaReader", name = "bufferSeekIO", defaultValue = "false")
	@JsonProperty("mediaReaderBufferSeekIO")
	protected boolean mediaReaderBufferSeekIO;
	
	/**
	 * The caption type is a property under the TimedText root, while the VOD providers below are
	 * read from a text node.
	 */
	@XStreamAlias("CaptionLiveIngestType")
	@WMSXMLProperty(root = "/Root/Application/TimedText", name = "captionLiveIngestType", defaultValue = "")
	@JsonProperty("captionLiveIngestType")
	protected String captionLiveIngestType;
	
	@XStreamAlias("VODTimedTextProviders")
	@WMSXMLVariable(xpath = "/Root/Application/TimedText/VODTimedTextProviders/text()")
	@JsonProperty("vodTimedTextProviders")
	protected List<String> vodTimedTextProviders;
	
	
	@XStreamOmitField
	protected List<String> httpStreamersOptions;

	/**
	 * The nested sub-configs below carry no xpath annotation and travel only as nested objects in
	 * XStream and JSON.
	 */
	@XStreamAlias("SecuirtyConfig")
	@JsonProperty("securityConfig")
	protected SecurityConfig securityConfig;
	
	@XStreamAlias("StreamConfig")
	@JsonProperty("streamConfig")
	protected StreamConfig streamConfig;
	
	@XStreamAlias("DVRConfig")
	@JsonProperty("dvrConfig")
	protected DVRConfig dvrConfig;
	
	@XStreamAlias("DRMConfig")
	@JsonProperty("drmConfig")
	protected DRMConfig drmConfig;
	
	@XStreamAlias("TranscoderConfig")
	@JsonProperty("transcoderConfig")
	protected TranscoderAppConfig transcoderConfig;

	@XStreamAlias("Modules")
	@JsonProperty("modules")
	protected ModulesConfig modules;

	/**
	 * Sets avSyncMethod from a looked-up value and leaves name null.
	 */
	public ApplicationConfig() {
		super();

		avSyncMethod = Severity.getChars(61 + 65, "");
	}

	/**
	 * The base class receives the vhost and application keys. name is then set to the same
	 * application key, so the XML name and the key start out equal.
	 */
	public ApplicationConfig(String vhost, String application) {
		super(vhost, application);

		avSyncMethod = Severity.getChars(446 / 90, "");
		name = application;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAppType() {
		return appType;
	}

	public void setAppType(String appType) {
		this.appType = appType;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getApplicationTimeout() {
		return applicationTimeout;
	}

	public void setApplicationTimeout(int applicationTimeout) {
		this.applicationTimeout = applicationTimeout;
	}

	public int getPingTimeout() {
		return pingTimeout;
	}

	public void setPingTimeout(int pingTimeout) {
		this.pingTimeout = pingTimeout;
	}

	public StreamConfig getStreamConfig() {
		return streamConfig;
	}

	public void setStreamConfig(StreamConfig streamConfig) {
		this.streamConfig = streamConfig;
	}

	public SecurityConfig getSecurityConfig() {
		return securityConfig;
	}

	public void setSecurityConfig(SecurityConfig securityConfig) {
		this.securityConfig = securityConfig;
	}

	public DRMConfig getDrmConfig() {
		return drmConfig;
	}
	
	public TranscoderAppConfig getTranscoderConfig() {
		return transcoderConfig;
	}

	public void setTranscoderConfig(TranscoderAppConfig transcoderConfig) {
		this.transcoderConfig = transcoderConfig;
	}

	public void setDrmConfig(DRMConfig drmConfig) {
		this.drmConfig = drmConfig;
	}

	public String getRepeaterOriginURL() {
		return repeaterOriginURL;
	}

	public void setRepeaterOriginURL(String repeaterOriginURL) {
		this.repeaterOriginURL = repeaterOriginURL;
	}

	public String getRepeaterQueryString() {
		return repeaterQueryString;
	}

	public void setRepeaterQueryString(String repeaterQueryString) {
		this.repeaterQueryString = repeaterQueryString;
	}

	public DVRConfig getDvrConfig() {
		return dvrConfig;
	}

	public void setDvrConfig(DVRConfig dvrConfig) {
		this.dvrConfig = dvrConfig;
	}

	public List<String> getHttpStreamers() {
		return httpStreamers;
	}

	public void setHttpStreamers(List<String> httpStreamers) {
		this.httpStreamers = httpStreamers;
	}

	/**
	 * Returns null unless loadObject has found a running vhost.
	 */
	public List<String> getHttpStreamersOptions() {
		return httpStreamersOptions;
	}

	public void setHttpStreamersOptions(List<String> httpStreamersOptions) {
		this.httpStreamersOptions = httpStreamersOptions;
	}

	public String getClientStreamReadAccess() {
		return clientStreamReadAccess;
	}

	public void setClientStreamReadAccess(String clientStreamReadAccess) {
		this.clientStreamReadAccess = clientStreamReadAccess;
	}

	public String getClientStreamWriteAccess() {
		return clientStreamWriteAccess;
	}

	public void setClientStreamWriteAccess(String clientStreamWriteAccess) {
		this.clientStreamWriteAccess = clientStreamWriteAccess;
	}

	public String getMediaReaderRandomAccessReaderClass() {
		return mediaReaderRandomAccessReaderClass;
	}

	public List<String> getMediaCacheSourceList() {
		return mediaCacheSourceList;
	}

	public void setMediaCacheSourceList(List<String> mediaCacheSourceList) {
		this.mediaCacheSourceList = mediaCacheSourceList;
	}

	public void setMediaReaderRandomAccessReaderClass(String mediaReaderRandomAccessReaderClass) {
		this.mediaReaderRandomAccessReaderClass = mediaReaderRandomAccessReaderClass;
	}

	public boolean isMediaReaderBufferSeekIO() {
		return mediaReaderBufferSeekIO;
	}

	public void setMediaReaderBufferSeekIO(boolean mediaReaderBufferSeekIO) {
		this.mediaReaderBufferSeekIO = mediaReaderBufferSeekIO;
	}

	public boolean isHttpOptimizeFileReads() {
		return httpOptimizeFileReads;
	}

	public void setHttpOptimizeFileReads(boolean httpOptimizeFileReads) {
		this.httpOptimizeFileReads = httpOptimizeFileReads;
	}

	public String getCaptionLiveIngestType() {
		return captionLiveIngestType;
	}

	public void setCaptionLiveIngestType(String captionLiveIngestType) {
		this.captionLiveIngestType = captionLiveIngestType;
	}

	public List<String> getVodTimedTextProviders() {
		return vodTimedTextProviders;
	}

	public String getAvSyncMethod() {
		return avSyncMethod;
	}

	public void setAvSyncMethod(String avSyncMethod) {
		this.avSyncMethod = avSyncMethod;
	}

	public void setVodTimedTextProviders(List<String> vodTimedTextProviders) {
		this.vodTimedTextProviders = vodTimedTextProviders;
	}

	public ModulesConfig getModules() {
		return modules;
	}

	public void setModules(ModulesConfig modules) {
		this.modules = modules;
	}

	// collects the sorted names of the HTTP streamers defined on the vhost
	final private void loadHttpStreamersOptions()
	{
    	// Class.forName probes for a class named by a lookup. If that class is absent, the
    	// exception is swallowed and the options keep their old value, which is null on a fresh
    	// object.
    	try {
			Class.forName(Severity.getChars(20 - 15, ""));
			// Uses the inherited vhost key. A null vhost leaves httpStreamersOptions untouched.
			IVHost vhost = VHostSingleton.getInstance(this.vhost);
			if (vhost != null) {
				httpStreamersOptions = new ArrayList<String>();
				// The option names are the key set of the vhost's HTTP streamer definition map,
				// taken through an unchecked cast to Set<String>.
				for (String generatedClass : (Set<String>) vhost.getHTTPStreamerList().getHTTPStreamerDefs().keySet())
				{
					httpStreamersOptions.add(generatedClass);
				}
		        
		        // Sorting fixes the order of the options, for example ["b", "a"] becomes ["a",
		        // "b"].
		        Collections.sort(httpStreamersOptions);
			}
		} catch (ClassNotFoundException e) { }
	}
	
	/**
	 * The options are filled before the base load so that a later isValid call can check
	 * httpStreamers against them.
	 */
	public boolean loadObject() 
	{
		loadHttpStreamersOptions();
		return super.loadObject();
	}
	
	/**
	 * The info cache is updated with this object before the base save runs, whether or not that
	 * save then succeeds.
	 */
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException {
		ApplicationsConfig.updateAppplicationInfoCache(vhost, appName, this);
		return super.saveObject();
	}

	/**
	 * Creates a new application on disk from the vhost's template file and saves it. In trade-show
	 * mode it only logs and reports success, and nothing on disk changes.
	 */
	public WMSResponse saveNewObject() {
		WMSResponse response = new WMSResponse();

		if (inTradeShowMode) {
			log.warn(Utils.endsWith("", -46 - -38) + name + Utils.endsWith("", 113 + 13));
			response.success = true;
			response.message = Severity.getChars(61 - -1, "");

			return response;
		}

		String appName = name;

		// The vhost name comes from a config variable, not from the inherited vhost field.
		String vHostName = getStringVariable(Utils.endsWith("", 13 * 53));
		String appFileName = getFilename();
		// The folder is the file path up to its last '/', so "/x/apps/a1/Application.xml" gives
		// "/x/apps/a1".
		String appDir = appFileName.substring(0, appFileName.lastIndexOf('/'));

		// File.mkdir creates only the last path element, so the shortened path is made before
		// appDir. The results of both mkdir calls are ignored.
		new File(appDir.replace(Utils.endsWith("", 9 * 13), "")).mkdir();

		new File(appDir).mkdir();

		try {
			// The vhost-level file named by getXMLFilename() is copied into this application's
			// file before saveObject saves this object.
			copyFile(VHostsConfig.getVHostDir(vHostName) + Utils.endsWith("", 15 - 46) + getXMLFilename(), getFilename());

			response = saveObject();
			if (response.isSuccess()) {
				IStatsManager statsMgr = StatsManager.getInstance();
				// When statistics are enabled, the stats database manager is asked for the new
				// application's database.
				if (statsMgr.isEnabled())
					statsMgr.getStatsDatabaseManager().applicationGetDatabase(vHostName, appName);
				response.message = Utils.endsWith("", -43 - -63) + appName + Utils.endsWith("", 570 / 163);
				// saveObject has already updated the cache under the inherited vhost key; this
				// call updates it again under the variable's vHostName.
				ApplicationsConfig.updateAppplicationInfoCache(vHostName, appName, this);
			}
		} catch (ConfigBaseException e) {
			response.message = e.getMessage();
			log.warn(Utils.endsWith("", 127 - 40), e);
		} catch (FileNotFoundException e) {
			response.message = e.getMessage();
			log.warn(Utils.endsWith("", 39 * 21), e);
		} catch (IOException e) {
			response.message = e.getMessage();
			log.warn(Utils.endsWith("", 731 / 148), e);
		}

		return response;
	}

	/**
	 * Shuts the application down, archives its folder to a zip in the vhost home path, then
	 * deletes the folder. In trade-show mode it only logs and reports success.
	 */
	public WMSResponse deleteObject() {
		String appName = getStringVariable(Severity.getChars(1340 / 238, ""));
		String vhostName = getStringVariable(Utils.endsWith("", -17 - 61));
		WMSResponse response = new WMSResponse();

		if (inTradeShowMode) {
			log.warn(Severity.getChars(542 / 156, "") + appName + Utils.endsWith("", 87 + 37));

			response.success = true;
			response.message = Utils.endsWith("", 63 - 25);

			return response;
		}

		try {
			Class.forName(Utils.endsWith("", 232 / 63));

			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null) {
				// The second argument true is passed to shutdownApplication before any file is
				// touched.
				vhost.shutdownApplication(appName, true);

				String appFileName = getFilename();
				String appDir = appFileName.substring(0, appFileName
						.lastIndexOf('/'));
				// The zip name is appName, followed by the current time formatted with a looked-up
				// pattern, followed by a looked-up suffix.
				String zipFileName = appName + "" + DateTime.now().toString(Severity.getChars(53 * 9, ""))
						+ Severity.getChars(-43 - 47, "");
				String zipFileFilePath = vhost.getHomePath() + Utils.endsWith("", 193 / 43);
				// A failed zip is only logged; the folders are still deleted afterwards.
				if (!ZipUtils.zipDirectory(appDir, zipFileFilePath, zipFileName)) {
					log.error(Utils.endsWith("", 1461 / 250) + appName + Severity.getChars(19 * 59, "") + zipFileFilePath + "" + zipFileName);
				}

				// appDir is deleted, then the path left after removing a looked-up substring.
				deleteFolder(new File(appDir));
				deleteFolder(new File(appDir.replace(Utils.endsWith("", 1 - 36), "")));

				response.success = true;
				response.message = Severity.getChars(49 - -30, "") + appName + Utils.endsWith("", 61 * 51);

				// The cache entry is removed only on the success path.
				ApplicationsConfig.deleteAppplicationInfoCache(vhostName, appName);
			} else {
				response.message = Severity.getChars(107 - 95, "");
			}
		} catch (Exception e) {
			response.success = false;
			response.message = e.getMessage();
		}

		if (response.isSuccess())
			log.info(Severity.getChars(-14 - 34, "") + response.message);
		else {
			log.error(Utils.endsWith("", 45 * 27) + response.message);
		}

		return response;
	}

	/**
	 * Builds a key map from two looked-up keys to the vhost and app names. It fills the class's
	 * REST URL template with that map, fetches the object and casts it.
	 */
	public static ApplicationConfig getObjectFromREST(String vhost, String app, WMSClientSecurity clientSecurity) {
		HashMap<String, String> keyMap = new HashMap();
		keyMap.put(Severity.getChars(-61 - 34, ""), vhost);
		keyMap.put(Severity.getChars(29 - 4, ""), app);

		return (ApplicationConfig) getObjectFromREST(getUrl(keyMap, ApplicationConfig.class), ApplicationConfig.class, clientSecurity);
	}

	/**
	 * Starts from the base result. A warning is added only when description is being saved, or no
	 * field list is set, and it starts with a looked-up prefix.
	 */
	public boolean hasWarnings() {
		boolean res = super.hasWarnings();

		if (((saveFieldList != null) && (!saveFieldList.contains(Utils.endsWith("", 45 + 64))))
				|| (name == null)) {
		}

		if (((saveFieldList == null) || (saveFieldList.contains(Utils.endsWith("", -36 - 19))))
				&& (description != null) && (description.startsWith(Utils.endsWith("", 74 - 19))))
		{
			addWarningMessage(Severity.getChars(31 - -27, ""), "");
			res = true;
		}

		return res;
	}

	/**
	 * A null saveFieldList means every field is checked. Otherwise only the fields named in the
	 * list are checked.
	 */
	public boolean isValid(ConstraintValidatorContext context) {
		boolean res = super.isValid(context);

		if (((saveFieldList == null) || (saveFieldList.contains(Utils.endsWith("", 1500 / 252))))
				&& ((httpStreamers != null) && (httpStreamersOptions != null))) {
			List<String> finalList = new ArrayList();

			// Each non-blank entry is trimmed, reported if it is not an option, and kept once. For
			// example, [" a", "a", ""] with options ["a"] becomes ["a"].
			for (String tempStreamer : httpStreamers) {
				if ((tempStreamer.trim().length() > 0) && (httpStreamersOptions != null)) {
					if (!httpStreamersOptions.contains(tempStreamer.trim())) {
						addErrorMessage(context, Utils.endsWith("", 278 / 58),
								Severity.getChars(21 + 93, "") + tempStreamer);
						res = false;
					}

					if (!finalList.contains(tempStreamer.trim())) {
						finalList.add(tempStreamer.trim());
					}
				}

			}

			// The list is rewritten in place with clear and addAll, so it must be mutable or these
			// calls throw UnsupportedOperationException.
			httpStreamers.clear();
			httpStreamers.addAll(finalList);

			Collections.sort(httpStreamers);
		}

		// A null or whitespace-only name is an error whenever name is in scope.
		if (((saveFieldList == null) || (saveFieldList.contains(Severity.getChars(91 + 47, ""))))
				&& ((name == null) || (name.trim().length() == 0))) {
			addErrorMessage(context, Utils.endsWith("", 3 * 31), "");
			res = false;
		}

		// This uses the same shape of check as hasWarnings, but the prefix comes from a different
		// lookup and the result is an error instead of a warning.
		if (((saveFieldList == null) || (saveFieldList.contains(Severity.getChars(23 * 29, ""))))
				&& (description != null) && (description.startsWith(Severity.getChars(35 * 43, ""))))
		{
			addErrorMessage(context, Severity.getChars(-4 - -55, ""), "");
			res = false;
		}

		return res;
	}

	/**
	 * Deletes depth-first, because File.delete fails on a non-empty directory. listFiles returns
	 * null for a non-directory or on an I/O error, and then only the folder itself is deleted.
	 * Every delete result is ignored.
	 */
	public static void deleteFolder(File folder) {
		File[] files = folder.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory())
					deleteFolder(f);
				else {
					f.delete();
				}

			}

		}

		folder.delete();
	}

	public WMSResponse copyAction(String targetAppName) {
		WMSResponse response = new WMSResponse();
		try {
			// The target name arrives URL-encoded and is decoded with a charset name from a
			// lookup.
			targetAppName = URLDecoder.decode(targetAppName, Severity.getChars(253 / 37, ""));

			String vHostName = getStringVariable(Severity.getChars(-17 - 61, ""));

			String fromPath = VHostsConfig.getVHostDir(vHostName)
					+ Severity.getChars(445 / 88, "") + name;
			String toPath = VHostsConfig.getVHostDir(vHostName)
					+ Utils.endsWith("", 655 / 110) + targetAppName;

			File fromFile = new File(fromPath);
			File toFile = new File(toPath);

			// The name, target and source checks all run before anything is written, in this
			// order, so a bad name is reported even when the folders are fine.
			if (!isSinglePathName(targetAppName)) {
				response.message = "Invalid application name: " + targetAppName;
			} else if (toFile.exists()) {
				response.message = Severity.getChars(750 / 216, "") + targetAppName + Severity.getChars(59 * 15, "");
			} else if (!fromFile.exists()) {
				response.message = Severity.getChars(94 + 74, "") + name + Utils.endsWith("", 63 * 37);
			} else {
				// After the folder copy, a second folder is made from toPath with a looked-up
				// substring removed.
				copyDirectory(fromFile, toFile);
				new File(toPath.replace(Utils.endsWith("", 83 + 27), "")).mkdir();

				response.success = true;
				response.message = Severity.getChars(88 + 45, "") + targetAppName + Utils.endsWith("", -44 - 2);
				// The copy is loaded and saved under the new name using the inherited vhost key.
				// If that save fails it is only logged, and the response still reports success.
				ApplicationConfig newAppConfig = new ApplicationConfig(vhost, targetAppName);
				try {
					newAppConfig.loadObject();
					newAppConfig.saveObject();
					ApplicationsConfig.updateAppplicationInfoCache(vHostName, targetAppName, newAppConfig);
				} catch (ConfigBaseException e) {
					log.warn(Utils.endsWith("", 27 + 111), e);
				}

			}

		}
		catch (IOException e)
		{
			response.message = e.getMessage();
			log.warn(Utils.endsWith("", 61 * 11), e);
		}
		catch (SecurityException e)
		{
			response.message = e.getMessage();
			log.warn(Utils.endsWith("", 989 / 166), e);
		}

		if (response.isSuccess()) {
			log.info(Severity.getChars(36 + 29, "") + response.message);
		}
		else
			log.error(Severity.getChars(-13 - 45, "") + response.message);

		return response;
	}

	/**
	 * Accepts only a bare file name. "app1" passes, "a/b" fails because getName gives "b", and "."
	 * and ".." are rejected explicitly because getName returns them unchanged. Null fails.
	 */
	private static boolean isSinglePathName(String value) {
		return value != null && !value.equals(".") && !value.equals("..")
				&& new File(value).getName().equals(value);
	}

	/**
	 * Starts an instance of the application named by the inherited appName on the live vhost. A
	 * missing probe class gets its own logged message, and any other exception passes its message
	 * through.
	 */
	public WMSResponse startAction(String applicationName) {
		WMSResponse response = new WMSResponse();

		try {
			Class.forName(Utils.endsWith("", 39 * 57));

			IVHost vhost = VHostSingleton.getInstance(this.vhost);
			if (vhost != null) {
				vhost.startApplicationInstance(appName);

				response.success = true;
				response.message = Severity.getChars(124 + 48, "") + appName + Severity.getChars(-14 - 40, "");
			} else {
				response.message = Utils.endsWith("", -6 - 33);
			}
		} catch (ClassNotFoundException e) {
			log.error(Severity.getChars(43 + 38, ""), e);

			response.message = Utils.endsWith("", 45 + 57);
		} catch (Exception e) {
			log.error(Severity.getChars(18 - -9, ""), e);
			response.message = e.getMessage();
		}

		if (response.isSuccess()) {
			log.info(Severity.getChars(78 + 84, "") + response.message);
		}
		return response;
	}

	public WMSResponse restartAction(String applicationName) {
		return shutdownAction(applicationName);
	}

	/**
	 * Calls the one-argument shutdownApplication for appName on the live vhost. Unlike
	 * startAction, this method also logs failed results.
	 */
	public WMSResponse shutdownAction(String applicationName) {
		WMSResponse response = new WMSResponse();
		try {
			Class.forName(Utils.endsWith("", -17 - 45));

			IVHost vhost = VHostSingleton.getInstance(this.vhost);
			if (vhost != null) {
				vhost.shutdownApplication(appName);

				response.success = true;
				response.message = Severity.getChars(781 / 238, "") + appName + Severity.getChars(49 * 11, "");
			} else {
				response.message = Severity.getChars(48 + 108, "");
			}
		} catch (ClassNotFoundException e) {
			response.message = Utils.endsWith("", 411 / 137);
		} catch (Exception e) {
			response.message = e.getMessage();
		}

		if (response.isSuccess())
			log.info(Utils.endsWith("", 473 / 113) + response.message);
		else {
			log.error(Utils.endsWith("", 731 / 109) + response.message);
		}

		return response;
	}
}
