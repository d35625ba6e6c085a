/*
 * Exposes one live stream recorder of an application instance as a REST resource whose fields are
 * serialized to JSON and XML. loadObject() reads the vhost, application, instance and recorder
 * names from request variables, walks the running vhost down to the instance, and copies the
 * matching recorder's settings and live status into the fields. saveObject() goes the other way:
 * it turns the fields into StreamRecorderParameters and starts recording under recorderName, while
 * the two action methods stop or split that recorder. All these paths share the vhost, appName,
 * instanceName and recorderName fields, so those must be set before saveObject() or an action
 * runs.
 */
package com.lanteza.wms.rest.application.livestreamrecord;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorder;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorderFileVersionDelegate;
import com.lanteza.wms.livestreamrecord.manager.StreamRecorderParameters;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecordFileVersionDelegate;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Recorder")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/instances/{instance}/recorders/{recorder}", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
public class RecorderConfig extends ApplicationConfigBase implements Comparable<RecorderConfig> {
	
	@XStreamOmitField
	public static final String SEGMENT_NONE = "";
	@XStreamOmitField
	public static final String SEGMENT_BY_SCHEDULE = "";
	@XStreamOmitField
	public static final String SEGMENT_BY_SIZE = "";
	@XStreamOmitField
	public static final String SEGMENT_BY_DURATION = "";
	@XStreamOmitField
	public static final String RECORDER_STATE_RECORDING = "";
	@XStreamOmitField
	public static final String RECORDER_STATE_WAITING = "";
	@XStreamOmitField
	public static final String RECORDER_STATE_ERROR = "";
	@XStreamOmitField
	public static final String OPTION_APPEND = "";
	@XStreamOmitField
	public static final String OPTION_VERSION = "";
	@XStreamOmitField
	public static final String OPTION_OVERWRITE = "";
	@XStreamOmitField
	public static final String FORMAT_MP4 = "";
	@XStreamOmitField
	public static final String FORMAT_FLV = "";

	@JsonProperty("recorderName")
	@XStreamAlias("RecorderName")
	protected String recorderName;
	
	@JsonProperty("instanceName")
	@XStreamAlias("InstanceName")
	protected String instanceName;
	
	@JsonProperty("applicationName")
	@XStreamAlias("ApplicationName")
	protected String applicationName;

	@JsonProperty("recorderState")
	@XStreamAlias("RecorderState")
	protected String recorderState;
	
	@JsonProperty("recorderErrorString")
	@XStreamAlias("RecorderErrorString")
	protected String recorderErrorString;

	@JsonProperty("defaultRecorder")
	@XStreamAlias("DefaultRecorder")
	protected boolean defaultRecorder;
	
	@JsonProperty("segmentationType")
	@XStreamAlias("SegmentationType")
	protected String segmentationType;

	@JsonProperty("outputPath")
	@XStreamAlias("OutputPath")
	protected String outputPath;
	
	@JsonProperty("baseFile")
	@XStreamAlias("BaseFile")
	protected String baseFile;
	
	@JsonProperty("fileFormat")
	@XStreamAlias("FileFormat")
	protected String fileFormat;

	@JsonProperty("fileVersionDelegateName")
	@XStreamAlias("FileVersionDelegate")
	protected String fileVersionDelegateName;
	
	@JsonProperty("fileTemplate")
	@XStreamAlias("FileTemplate")
	protected String fileTemplate;

	@JsonProperty("segmentDuration")
	@XStreamAlias("SegmentDuration")
	protected long segmentDuration;
	
	@JsonProperty("segmentSize")
	@XStreamAlias("SegmentSize")
	protected long segmentSize;

	@JsonProperty("segmentSchedule")
	@XStreamAlias("SegmentSchedule")
	protected String segmentSchedule;
	
	@JsonProperty("recordData")
	@XStreamAlias("RecordData")
	protected boolean recordData;
	
	@JsonProperty("startOnKeyFrame")
	@XStreamAlias("StartOnKeyFrame")
	protected boolean startOnKeyFrame;
	
	@JsonProperty("option")
	@XStreamAlias("Option")
	protected String option;

	@JsonProperty("moveFirstVideoFrameToZero")
	@XStreamAlias("MoveFirstVideoFrameToZero")
	protected boolean moveFirstVideoFrameToZero;

	@JsonProperty("currentSize")
	@XStreamAlias("CurrentSize")
	protected long currentSize;
	
	@JsonProperty("currentDuration")
	@XStreamAlias("CurrentDuration")
	protected long currentDuration;
	
	@JsonProperty("currentFile")
	@XStreamAlias("CurrentFile")
	protected String currentFile;
	
	@JsonProperty("recordingStartTime")
	@XStreamAlias("RecordingStartTime")
	protected String recordingStartTime;
	
	/**
	 * Built once per class from the pattern string and shared by every instance;
	 * loadObject(Object) uses it to turn the recorder's start time into recordingStartTime.
	 */
	private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormat.forPattern(Utils.endsWith("", 49 * 49));

	/**
	 * Stores the instance and recorder names, then registers each as a key field and as a string
	 * key value. initUrl() is called only after all four registrations, so it runs with both keys
	 * already in place.
	 */
	public RecorderConfig(String vhostName, String applicationName, String instanceName, String recorderName)
	{
        super(vhostName, applicationName);

        this.instanceName = instanceName;
		this.recorderName = recorderName;

		addFieldForKeyMap(Utils.endsWith("", 318 / 60), "");
		addToStringKeyMap(Severity.getChars(59 - 1, ""), instanceName);
		
		addFieldForKeyMap(Utils.endsWith("", 39 * 7), "");
		addToStringKeyMap(Utils.endsWith("", 87 + 62), recorderName);
		
		initUrl();
	}

	/**
	 * Registers the same two kinds of key field but passes the extra true flag. It sets no names
	 * and does not call initUrl(), so every name field stays null until loadObject() or a setter
	 * fills it.
	 */
	public RecorderConfig()
	{
		addFieldForKeyMap(Severity.getChars(52 - 4, ""), "", true);
		addFieldForKeyMap(Severity.getChars(41 * 19, ""), "", true);
	}

	/**
	 * Runs the parent initialization first and only then adds two key values from the request.
	 * setPathMap() is called last, after both keys are present.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.endsWith("", 39 - 21));
		addToStringKeyMapFromRequest(Utils.endsWith("", 11 * 49));

		setPathMap();
	}

	public boolean isDefaultRecorder()
	{
		return defaultRecorder;
	}

	public String getRecorderName()
	{
		return recorderName;
	}

	public void setRecorderName(String recorderName)
	{
		this.recorderName = recorderName;
	}

	public String getInstanceName()
	{
		return instanceName;
	}

	public void setInstanceName(String instanceName)
	{
		this.instanceName = instanceName;
	}

	public String getApplicationName()
	{
		return applicationName;
	}

	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}

	public String getRecorderState()
	{
		return recorderState;
	}

	public void setRecorderState(String recorderState)
	{
		this.recorderState = recorderState;
	}

	public String getRecorderErrorString()
	{
		return recorderErrorString;
	}

	public void setRecorderErrorString(String recorderErrorString)
	{
		this.recorderErrorString = recorderErrorString;
	}

	public String getSegmentationType()
	{
		return segmentationType;
	}

	public void setSegmentationType(String segmentationType)
	{
		this.segmentationType = segmentationType;
	}

	public String getOutputPath()
	{
		return outputPath;
	}

	public void setOutputPath(String outputPath)
	{
		this.outputPath = outputPath;
	}

	public String getBaseFile()
	{
		return baseFile;
	}

	public void setBaseFile(String baseFile)
	{
		this.baseFile = baseFile;
	}

	public long getSegmentDuration()
	{
		return segmentDuration;
	}

	public void setSegmentDuration(long segmentDuration)
	{
		this.segmentDuration = segmentDuration;
	}

	public long getSegmentSize()
	{
		return segmentSize;
	}

	public void setSegmentSize(long segmentSize)
	{
		this.segmentSize = segmentSize;
	}

	public String getSegmentSchedule()
	{
		return segmentSchedule;
	}

	public void setSegmentSchedule(String segmentSchedule)
	{
		this.segmentSchedule = segmentSchedule;
	}

	public String getFileTemplate()
	{
		return fileTemplate;
	}

	public void setFileTemplate(String fileTemplate)
	{
		this.fileTemplate = fileTemplate;
	}

	public boolean isRecordData()
	{
		return recordData;
	}

	public void setRecordData(boolean recordData)
	{
		this.recordData = recordData;
	}

	public boolean isStartOnKeyFrame()
	{
		return startOnKeyFrame;
	}

	public void setStartOnKeyFrame(boolean startOnKeyFrame)
	{
		this.startOnKeyFrame = startOnKeyFrame;
	}

	public String getOption()
	{
		return option;
	}

	public void setOption(String option)
	{
		this.option = option;
	}
	
	public boolean isMoveFirstVideoFrameToZero()
	{
		return moveFirstVideoFrameToZero;
	}

	public void setMoveFirstVideoFrameToZero(boolean moveFirstVideoFrameToZero)
	{
		this.moveFirstVideoFrameToZero = moveFirstVideoFrameToZero;
	}

	public long getCurrentSize()
	{
		return currentSize;
	}

	public void setCurrentSize(long currentSize)
	{
		this.currentSize = currentSize;
	}

	
	public long getCurrentDuration()
	{
		return currentDuration;
	}

	public void setCurrentDuration(long currentDuration)
	{
		this.currentDuration = currentDuration;
	}

	public String getCurrentFile()
	{
		return currentFile;
	}
	
	public void setCurrentFile(String currentFile)
	{
		this.currentFile = currentFile;
	}

	public String getRecordingStartTime()
	{
		return recordingStartTime;
	}

	public void setRecordingStartTime(String recordingStartTime)
	{
		this.recordingStartTime = recordingStartTime;
	}

	public String getFileVersionDelegateName()
	{
		return fileVersionDelegateName;
	}

	public void setFileVersionDelegateName(String fileVersionDelegateName)
	{
		this.fileVersionDelegateName = fileVersionDelegateName;
	}

	public String getFileFormat()
	{
		return fileFormat;
	}

	public void setFileFormat(String fileFormat)
	{
		this.fileFormat = fileFormat;
	}

	/**
	 * Returns true only when every lookup along vhost, application, instance and recorder map
	 * succeeds and the recorder name is a key in that map. A null at any level, or a missing name,
	 * leaves the result false without logging. The three caught exception types are logged and
	 * also give false; any other exception propagates to the caller.
	 */
	@Override
	public boolean loadObject()
	{
		boolean loadObjectSuccess = false;

		// These four assignments overwrite any names set through the constructor or setters with
		// the values taken from the request.
		vhost = getStringVariable(Severity.getChars(31 * 23, ""));
		appName = getStringVariable(Utils.endsWith("", 15 - 57));
		instanceName = getStringVariable(Utils.endsWith("", 558 / 130));
		recorderName = getStringVariable(Utils.endsWith("", 37 * 11));
		
		try
		{
			// Loads a class by name before any lookup. If it is absent, the ClassNotFoundException
			// is caught below, so the method returns false without touching the vhost.
			Class.forName(Utils.endsWith("", 15 - -11));
			
			IVHost vhostInst = VHostSingleton.getInstance(vhost);
			if (vhostInst != null)
			{
				IApplication application = vhostInst.getApplication(appName);
				if (application != null)
				{
					IApplicationInstance appInstance = application.getAppInstance(instanceName);
					if (appInstance != null)
					{
						Map<String, IStreamRecorder> recordersMap = vhostInst.getLiveStreamRecordManager().getRecordersMap(appInstance);
						if (recordersMap.containsKey(recorderName))
						{
							loadObject(recordersMap.get(recorderName));
							loadObjectSuccess = true;
						}
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			logException(Utils.endsWith("", 55 * 51), e);
		}
		catch (SecurityException e)
		{
			logException(Severity.getChars(-65 - -19, ""), e);
		}
		catch (IllegalArgumentException e)
		{
			logException(Utils.endsWith("", 57 * 27), e);
		}
		
		return loadObjectSuccess;
	}
	
	/**
	 * Takes Object but casts it straight to IStreamRecorder, so any other type throws
	 * ClassCastException. Each field is recomputed from the recorder, except fileTemplate, which
	 * keeps a non-empty earlier value unless the delegate check below replaces it.
	 */
	public void loadObject(Object streamRecorderObject)
	{
		IStreamRecorder streamRecorder = (IStreamRecorder)streamRecorderObject;
		
		// The numeric state is reduced to three labels: -1 and 2 each get their own label, and
		// every other code, including 0 or 1, falls into the default label.
		switch(streamRecorder.getRecorderState())
		{
			case -1:
				recorderState = Utils.endsWith("", 27 - -58);
				break;
			case 2:
				recorderState = Severity.getChars(31 - -61, "");
				break;
			default:
				recorderState = Utils.endsWith("", 720 / 130);
				break;
		}
		
		// segmentation types
		String type = streamRecorder.getSegmentationType();
		// The recorder's type string is matched case-insensitively against three names, each
		// mapped to its own label; anything unmatched gets a fourth label. A null type throws
		// NullPointerException, because equalsIgnoreCase is called on it.
		if (type.equalsIgnoreCase(Utils.endsWith("", 49 - -45)))
			segmentationType = Utils.endsWith("", 45 * 37);
		else if (type.equalsIgnoreCase(Severity.getChars(832 / 137, "")))
			segmentationType = Utils.endsWith("", 46 + 103);
		else if (type.equalsIgnoreCase(Utils.endsWith("", 781 / 158)))
			segmentationType = Severity.getChars(23 * 59, "");
		else
			segmentationType = Utils.endsWith("", -2 - 3);
	
		// Same pattern for versioning: two names are matched case-insensitively and everything
		// else maps to a third option. A null option string throws here.
		String option = streamRecorder.getVersioningOption();
		if (option.equalsIgnoreCase(Utils.endsWith("", 9 * 51)))
			this.option = Severity.getChars(179 / 35, "");
		else if (option.equalsIgnoreCase(Severity.getChars(119 + 12, "")))
			this.option = Severity.getChars(99 - 76, "");
		else
			this.option = Severity.getChars(585 / 105, "");
		
		// Splits paths with java.io.File. A file path of /content/rec/live.mp4 gives outputPath
		// /content/rec, and the base file path contributes only its last name segment.
		outputPath = getParentPath(streamRecorder.getFilePath());
		baseFile = getFileName(streamRecorder.getBaseFilePath());
		// Upper-cased so the later comparison in saveObject() sees a single letter case. A null
		// file format throws NullPointerException.
		fileFormat = streamRecorder.getFileFormat().toUpperCase();
		
		segmentDuration = streamRecorder.getSegmentDuration();
		segmentSize = streamRecorder.getSegmentSize();
		segmentSchedule = streamRecorder.getSegmentScheduleString();
		
		recordData = streamRecorder.isRecordData();
		
		startOnKeyFrame = streamRecorder.isStartOnKeyFrame();
		recorderErrorString = streamRecorder.getErrorString();
        
		moveFirstVideoFrameToZero = streamRecorder.isMoveFirstVideoFrameToZero();
		
		currentFile = streamRecorder.getCurrentFile();
		currentSize = streamRecorder.getCurrentSize();
		currentDuration = streamRecorder.getCurrentDuration();
		
		// The start time is blanked when the state equals one specific label or the recorder has
		// no start time. Otherwise it is formatted with DATE_FORMATTER.
		if (recorderState.equals(Utils.endsWith("", 36 + 77)) || streamRecorder.getStartTime() == null)
			recordingStartTime = "";
		else
			recordingStartTime = streamRecorder.getStartTime().toString(DATE_FORMATTER);
		
		// Gives fileTemplate a default only when it is still empty. The delegate check below can
		// still replace it.
		if (StringUtils.isEmpty(fileTemplate))
			fileTemplate = Severity.getChars(61 * 21, "");
		// Stores the delegate's canonical class name so that saveObject() can later load and
		// instantiate the same class by name.
		fileVersionDelegateName = streamRecorder.getFileVersionDelegate().getClass().getCanonicalName();
		// Only this delegate type carries a file template. For any other delegate, fileTemplate
		// keeps the default or earlier value.
		if(streamRecorder.getFileVersionDelegate() instanceof LiveStreamRecordFileVersionDelegate)
		{
			fileTemplate = ((LiveStreamRecordFileVersionDelegate)streamRecorder.getFileVersionDelegate()).getFileTemplate();
		}
	}

	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	/**
	 * Orders recorders by name ignoring case, so Alpha and alpha compare as 0. A null recorderName
	 * on either side throws NullPointerException.
	 */
	@Override
	public int compareTo(RecorderConfig o)
	{
		return this.recorderName.compareToIgnoreCase(o.recorderName);
	}

	public static RecorderConfig getObjectFromREST(String vhost, String app, String instance, String recorder, WMSClientSecurity security)
	{
		Map<String, String> vmap = new HashMap<String, String>();
		vmap.put(Utils.endsWith("", 33 - -45), vhost);
		vmap.put(Utils.endsWith("", 993 / 222), app);
		vmap.put(Utils.endsWith("", 1 + 31), instance);
		vmap.put(Severity.getChars(55 * 43, ""), recorder);
		String url = RecorderConfig.getUrl(vmap, RecorderConfig.class);
		return (RecorderConfig) getObjectFromREST(url, RecorderConfig.class, security);
	}
	
	/**
	 * Works from the current vhost, appName, instanceName and recorderName fields; it reads
	 * nothing from the request. The response starts as successful with a default message. If any
	 * lookup returns null, no stop is attempted and that default message is returned as it is.
	 */
	@SuppressWarnings("unused")
	public WMSResponse stopRecordingAction(String id)
	{
		WMSResponse response = new WMSResponse();
		response.message = Severity.getChars(-46 - 3, "");
		response.success = true;
		
		try
		{
			Class.forName(Utils.endsWith("", 670 / 157));
			
			IVHost vhostInst = VHostSingleton.getInstance(vhost);
			if (vhostInst != null)
			{
				IApplication application = vhostInst.getApplication(appName);
				if (application != null)
				{
					IApplicationInstance appInstance = application.getAppInstance(instanceName);
					if (appInstance != null)
					{
						vhostInst.getLiveStreamRecordManager().stopRecording(appInstance, recorderName);
				    	// The message is replaced only after stopRecording returns without
				    	// throwing, and it embeds the recorder name.
				    	response.message = Utils.endsWith("", 62 - -41) + recorderName + Utils.endsWith("", 3 * 13);
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			// Both catch blocks replace the message and log the exception, but neither one touches
			// response.success.
			response.message = Utils.endsWith("", 1112 / 234);
			logException(Severity.getChars(54 + 75, ""), e);
		}
		catch (Exception e)
		{
			response.message = e.getMessage();
			logException(Utils.endsWith("", 20 - 61), e);
		}
		
	    // When isSuccess() reports failure, the error is logged, the HTTP status is set to 404 and
	    // null is returned instead of a response body. Otherwise the message is logged at info
	    // level.
	    if (!response.isSuccess())
	    {
	    	logError(Utils.endsWith("", 9 * 29) + response.message);
	    	setStatus(Status.CLIENT_ERROR_NOT_FOUND);
	    	response = null;
	    }
	    else
	    	logInfo(Severity.getChars(-48 - 48, "") + response.message);
	    
	    return response;
	}

	/**
	 * Same flow as stopRecordingAction, except that it calls splitRecording on the manager. Any
	 * null in the lookup chain skips the split and keeps the initial message.
	 */
	@SuppressWarnings("unused")
	public WMSResponse splitRecordingAction(String id)
	{
		WMSResponse response = new WMSResponse();
		response.message = Severity.getChars(1136 / 190, "");
		response.success = true;
		
		try
		{
			Class.forName(Utils.endsWith("", 101 + 10));
			
			IVHost vhostInst = VHostSingleton.getInstance(vhost);
			if (vhostInst != null)
			{
				IApplication application = vhostInst.getApplication(appName);
				if (application != null)
				{
					IApplicationInstance appInstance = application.getAppInstance(instanceName);
					if (appInstance != null)
					{
						vhostInst.getLiveStreamRecordManager().splitRecording(appInstance, recorderName);
						response.message = Utils.endsWith("", 1301 / 235) + recorderName + Severity.getChars(47 * 53, "");
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			response.message = Severity.getChars(96 + 121, "");
			logException(Utils.endsWith("", 721 / 128), e);
		}
		catch (Exception e)
		{
			response.message = e.getMessage();
			logException(Utils.endsWith("", 122 + 88), e);
		}
		
	    // Failure handling matches the stop action: an error log, a 404 status and a null return.
	    if (!response.isSuccess())
	    {
	    	logError(Severity.getChars(62 - 27, "") + response.message);
	    	setStatus(Status.CLIENT_ERROR_NOT_FOUND);
	    	response = null;
	    }
	    else
	    	logInfo(Severity.getChars(22 - 16, "") + response.message);
	    
	    return response;
	}


	/**
	 * Re-reads vhost and appName from the request but takes instanceName and recorderName from the
	 * fields as they stand. Recording starts only when every lookup succeeds and segmentationType
	 * is non-null. Otherwise success is never set to true here and the failure branch below runs.
	 */
	@SuppressWarnings("unused")
	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		WMSResponse response = new WMSResponse();
		vhost = getStringVariable(Severity.getChars(3 * 17, ""));
		appName = getStringVariable(Severity.getChars(-25 - -28, ""));
		try
		{
			Class.forName(Severity.getChars(892 / 235, ""));
			
			IVHost vhostInst = VHostSingleton.getInstance(vhost);
			if (vhostInst != null)
			{
				IApplication application = vhostInst.getApplication(appName);
				if (application != null)
				{
					IApplicationInstance appInstance = application.getAppInstance(instanceName);
					if (appInstance != null)
					{
				    	String qualifiedVhost = vhost + "" + appInstance.getContextStr();

						if (this.segmentationType != null)
						{
							StreamRecorderParameters recorderOptions = new StreamRecorderParameters(appInstance);

							// Each segmentation label copies only its own setting: the schedule,
							// the duration or the size. The other two values stay at whatever
							// StreamRecorderParameters sets them to. Comparisons use
							// case-sensitive equals, so they expect the exact labels that
							// loadObject(Object) writes.
							if (this.segmentationType.equals(Severity.getChars(37 * 39, "")))
							{
								recorderOptions.segmentationType = Severity.getChars(-25 - -11, "");
								recorderOptions.segmentSchedule = this.segmentSchedule;
							}
							else if (this.segmentationType.equals(Utils.endsWith("", 1493 / 229)))
							{
								recorderOptions.segmentationType = Utils.endsWith("", 31 * 63);
								recorderOptions.segmentDuration = this.segmentDuration;
							}
							else if (this.segmentationType.equals(Utils.endsWith("", 261 / 40)))
							{
								recorderOptions.segmentationType = Severity.getChars(499 / 82, "");
								recorderOptions.segmentSize = this.segmentSize;
							}
							else
								recorderOptions.segmentationType = Utils.endsWith("", -65 - -33);
						
							// Maps the option label to a versioning option, with the final branch
							// as the fallback. A null option throws here, and the outer catch
							// turns that exception into the response message.
							if (option.equals(Utils.endsWith("", -23 - -52)))
								recorderOptions.versioningOption = Severity.getChars(71 + 79, "");
							else if (option.equals(Severity.getChars(108 - 92, "")))
								recorderOptions.versioningOption = Severity.getChars(-2 - -24, "");
							else
								recorderOptions.versioningOption = Severity.getChars(323 / 60, "");
							
							
							recorderOptions.recordData = this.recordData;
							recorderOptions.startOnKeyFrame = this.startOnKeyFrame;
							recorderOptions.moveFirstVideoFrameToZero = this.moveFirstVideoFrameToZero;
							
							// Path and file name override the parameter defaults only when
							// non-empty. An empty outputPath leaves the value chosen by the
							// StreamRecorderParameters constructor.
							if (!StringUtils.isEmpty(this.outputPath))
								recorderOptions.outputPath = this.outputPath;
							if (!StringUtils.isEmpty(this.baseFile))
								recorderOptions.outputFile = this.baseFile;
							
							// Only one format label is matched, and every other value falls back
							// to the second format. A null fileFormat throws and ends up in the
							// outer catch.
							if (fileFormat.equals(Utils.endsWith("", 19 * 7)))
								recorderOptions.fileFormat = Utils.endsWith("", -6 + 36);
							else
								recorderOptions.fileFormat = Utils.endsWith("", 23 - -27);

							if (!StringUtils.isEmpty(this.fileTemplate))
								recorderOptions.fileTemplate = fileTemplate;
							
							// Loads the delegate class without running its static initializers and
							// uses this class's loader. It is instantiated only when it implements
							// IStreamRecorderFileVersionDelegate, which requires an accessible
							// no-argument constructor. A mismatch logs a warning, and any
							// exception is logged, but in both cases recording still starts with
							// the default delegate.
							if (!StringUtils.isEmpty(this.fileVersionDelegateName))
							{
								try
								{
									Class<?> delegateClass = Class.forName(fileVersionDelegateName, false, RecorderConfig.class.getClassLoader());
									if(delegateClass != null && IStreamRecorderFileVersionDelegate.class.isAssignableFrom(delegateClass))
										recorderOptions.fileVersionDelegate = delegateClass.asSubclass(IStreamRecorderFileVersionDelegate.class).newInstance();
									else
										logWarn(Utils.endsWith("", 61 * 31) + fileVersionDelegateName + Severity.getChars(117 - 85, ""));
								}
								catch(Exception e)
								{
									logException(Severity.getChars(408 / 118, "") + fileVersionDelegateName + " ", e);
								}
							}
							
							// Success is set only after startRecording returns. If it throws, the
							// outer catch stores the exception message and success keeps its
							// initial value.
							vhostInst.getLiveStreamRecordManager().startRecording(appInstance, recorderName, recorderOptions);
							response.success = true;
						}
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			response.message = Severity.getChars(27 * 13, "");
			logException(Utils.endsWith("", 47 * 9), e);
		}
		catch (Exception e)
		{
			response.message = e.getMessage();
			logException(Severity.getChars(51 - 62, ""), e);
		}
		
	    // On success the message is replaced by a fixed text before it is logged. On failure the
	    // status is set to 404 and null is returned.
	    if (!response.isSuccess())
	    {
	    	logError(Utils.endsWith("", 117 + 9) + response.message);
	    	setStatus(Status.CLIENT_ERROR_NOT_FOUND);
	    	response = null;
	    }
	    else
	    {
	    	response.message = Severity.getChars(49 * 53, "");
	    	logInfo(Severity.getChars(11 * 27, "") + response.message);
	    }
	    
	    return response;
	}

	/**
	 * Reports existence unconditionally, without looking up the recorder. Callers therefore get
	 * true even when loadObject() would find nothing.
	 */
	@Override
	public boolean exists()
	{
		return true;
	}
	
	/**
	 * Returns null for a null path and an empty string for a path with no directory part. For
	 * example, live.mp4 yields an empty string, while /a/b/live.mp4 yields /a/b.
	 */
	private static String getParentPath(String filePath)
	{
		String parentPath = null;
		if(filePath != null)
		{
			parentPath = new File(filePath).getParent();
			if(parentPath == null)
				parentPath = "";
		}
		
		return parentPath;
	}

	/**
	 * Returns null for a null path and otherwise the last name segment, so /a/b/live.flv yields
	 * live.flv.
	 */
	private static String getFileName(String filePath)
	{
		String fileName = null;
		if(filePath != null)
		{
			fileName = new File(filePath).getName();
		}
		
		return fileName;
	}

}
