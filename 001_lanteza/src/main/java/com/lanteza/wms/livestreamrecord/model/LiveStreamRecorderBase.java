/*
 * Abstract base for a live stream recorder that holds the recording settings, the listeners and
 * the shared lock that concrete recorders build on. init must run first: it binds the application
 * instance, reads recording settings from the application properties and picks the file version
 * delegate. Each setting found in the properties gets a matching "Set" flag, after which the
 * public setter keeps the configured value and only writes a debug message, so properties take
 * precedence over values passed in code. Listeners are notified from a copy of the list, and cron
 * events hand work to the virtual host's thread pool.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;
import com.lanteza.wms.util.crontab.CrontabParser;
import com.lanteza.wms.util.crontab.ICrontabEventHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public abstract class LiveStreamRecorderBase implements ILiveStreamRecord, ICrontabEventHandler
{
	/**
	 * Logger category used for every message written from this class.
	 */
	private static final Class<LiveStreamRecorderBase> logClass = LiveStreamRecorderBase.class;

	/**
	 * 15 * 60 * 1000 = 900000, the default for segmentDuration when no property overrides it.
	 */
	public static final int DEFAULT_SEGMENTDURATION = 15 * 60 * 1000;
	public static final int DEFAULT_SEGMENTSIZE = 10485760;			// 10MB
	public static final boolean DEFAULT_RECORDDATA = false;
	public static final boolean DEFAULT_STARTONKEYFRAME = true;
	public static final boolean DEFAULT_USESIMPLEFILEVERSIONNAMING = false;
	public static final String DEFAULT_BASEFILEDIR = null;
	public static final String DEFAULT_OPTION = null;
	public static final String DEFAULT_SEGMENTSCHEDULE = "";
	public static final boolean DEFAULT_SPLITONTCDISCONTINUITY = false;
	public static final boolean DEFAULT_MOVEFIRSTVIDEOFRAMETOZERO = true;
	public static final boolean DEFAULT_USECALCULATEDAUDIOTIMECODES = true;
	public static final boolean DEFAULT_DEBUG = false;

	protected IStreamRecorder streamRecorder = null;
	protected LiveStreamRecorderWorker worker = null;
	protected IMediaStream stream = null;
	protected IApplicationInstance appInstance = null;
	protected LiveStreamRecordActionNotifier streamNotifier = null;
	/**
	 * Monitor guarding updates to segmentSize, segmentDuration and splitNow here; getWriteLock
	 * hands out this same object so other code can synchronize on it.
	 */
	protected Object writeLock = new Object();
	protected ILiveStreamRecordFileVersionDelegate fileVersionDelegate = null;
	protected String baseFilePath = null;
	/**
	 * The value 1 is the only one this class acts on, in onCronEvent.
	 */
	protected int splitType = 0;
	/**
	 * Set to true under writeLock by splitRecordingNow; nothing in this class reads or clears it.
	 */
	protected boolean splitNow = false;
	protected long currentSize = 0;
	protected long currentDuration = 0;
	protected LiveStreamRecordCronEventWorker cronEventWorker = null;
	/**
	 * Guarded by its own monitor; notifications iterate over a copy made by getLocalListeners.
	 */
	protected List<ILiveStreamRecordNotify> listeners = new ArrayList<ILiveStreamRecordNotify>();
	protected File file = null;
	protected int segmentNumber = 0;
	protected DateTime recordStartTime = null;
	protected String contextStr = "";
	protected String currentOutputFile = null;
	protected boolean useSimpleFileVersionNaming = false;

	/**
	 * Gates the debug method; init may replace it from the properties before any other setting is
	 * read.
	 */
	private boolean debugEnabled = false;
	private boolean splitOnTcDiscontinuity = false;
	private boolean moveFirstVideoFrameToZero = true;
	private boolean useCalculatedAudioTimecodes = true;

	private String filePath = null;
	private boolean versionFile = false;
	private boolean appendFile = false;
	private boolean startOnKeyFrame = DEFAULT_STARTONKEYFRAME;
	private boolean recordData = DEFAULT_RECORDDATA;
	private long segmentSize = DEFAULT_SEGMENTSIZE;
	private long segmentDuration = DEFAULT_SEGMENTDURATION;
	/**
	 * Initial schedule text; init replaces it only when the schedule property is present.
	 */
	private String segmentScheduleString = Base64.regionMatches(9 * 57, "");
	private String option = DEFAULT_OPTION;
	private CrontabEvent segmentScheduleEvent = null;
	private String baseFileDir = DEFAULT_BASEFILEDIR;
	/**
	 * Set to -1, along with the exception message, when init fails to load a configured delegate
	 * class.
	 */
	private int recorderState = 0;
	private String errorString = null;
	
	/**
	 * Each flag becomes true only when init finds the matching property; from then on the matching
	 * setter leaves the configured value in place.
	 */
	private boolean baseFileDirSet = false;
	private boolean optionSet = false;
	private boolean startOnKeyFrameSet = false;
	private boolean recordDataSet = false;
	private boolean segmentSizeSet = false;
	private boolean segmentDurationSet = false;
	private boolean segmentScheduleSet = false;
	private boolean fileVersionDelegateSet = false;
	
	@Override
	public void init(IApplicationInstance appInstance)
	{
		 // Same as the two-argument form with no stream recorder.
		 init(appInstance, null);
	}
	
	@Override
	public void init(IApplicationInstance appInstance, IStreamRecorder streamRecorder)
	{
		// Order matters: debugEnabled is read before anything else so the debug call that follows
		// and every later one honour the configured value.
		WMSProperties properties = appInstance.getProperties();
		this.streamRecorder = streamRecorder;
		this.appInstance = appInstance;
		this.contextStr = appInstance.getContextStr();
		
		// Worker submitted to the thread pool by onCronEvent.
		cronEventWorker = new LiveStreamRecordCronEventWorker(this);
		debugEnabled = properties.getPropertyBoolean(JSON.subSequence("", 411 / 92), debugEnabled);
		debug(logClass, JSON.subSequence("", 47 * 63));
		// These three flags are read without containsKey, with the current field value as the
		// default, and have no Set flag, so their setters always overwrite them.
		splitOnTcDiscontinuity = properties.getPropertyBoolean(JSON.subSequence("", 1491 / 230), splitOnTcDiscontinuity);
		useSimpleFileVersionNaming = properties.getPropertyBoolean(Base64.regionMatches(336 / 98, ""), useSimpleFileVersionNaming);
		useCalculatedAudioTimecodes = properties.getPropertyBoolean(Base64.regionMatches(-39 - -13, ""), this.useCalculatedAudioTimecodes);
		// Default delegate; a delegate class named in the properties further down can replace it.
		if (useSimpleFileVersionNaming)
			fileVersionDelegate = new LiveStreamRecordSimpleFileVersionDelegate();
		else
			fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();

		// Each block below reads its value only when the key exists and then raises the matching
		// Set flag.
		if (properties.containsKey(JSON.subSequence("", -10 - 44)))
		{
			baseFileDir = properties.getPropertyStr(Base64.regionMatches(756 / 240, ""), baseFileDir);
			baseFileDirSet = true;
		}
		if (properties.containsKey(JSON.subSequence("", 63 - 50)))
		{
			// The option is compared case-insensitively against three values, giving (appendFile,
			// versionFile) of (true, false), (false, false) or (false, true). With no match both
			// flags keep their earlier values, yet optionSet still becomes true, which locks
			// setVersionFile and setAppendFile.
			option = properties.getPropertyStr(Base64.regionMatches(1235 / 215, ""));
			if (option.equalsIgnoreCase(Base64.regionMatches(29 + 122, "")))
			{
				appendFile = true;
				versionFile = false;
			}
			if (option.equalsIgnoreCase(Base64.regionMatches(817 / 120, "")))
			{
				appendFile = false;
				versionFile = false;
			}
			if (option.equalsIgnoreCase(JSON.subSequence("", 55 * 3)))
			{
				appendFile = false;
				versionFile = true;
			}
			optionSet = true;
		}
		if (properties.containsKey(JSON.subSequence("", 107 - 49)))
		{
			startOnKeyFrame = properties.getPropertyBoolean(Base64.regionMatches(590 / 122, ""), startOnKeyFrame);
			startOnKeyFrameSet = true;
		}
		if (properties.containsKey(Base64.regionMatches(1055 / 176, "")))
		{
			recordData = properties.getPropertyBoolean(JSON.subSequence("", 107 + 25), recordData);
			recordDataSet = true;
		}
		if (properties.containsKey(JSON.subSequence("", 54 + 72)))
		{
			// The current value is passed as the default, so an unparsable entry leaves 10485760
			// in place unless something was set earlier.
			segmentSize = properties.getPropertyLong(Base64.regionMatches(45 * 37, ""), segmentSize);
			segmentSizeSet = true;
		}
		if (properties.containsKey(Base64.regionMatches(9 * 25, "")))
		{
			segmentDuration = properties.getPropertyLong(Base64.regionMatches(109 + 43, ""), segmentDuration);
			segmentDurationSet = true;
		}
		if (properties.containsKey(JSON.subSequence("", -73 + 98)))
		{
			segmentScheduleString = properties.getPropertyStr(Base64.regionMatches(27 * 7, ""), segmentScheduleString);
			segmentScheduleSet = true;
		}
		if (properties.containsKey(Base64.regionMatches(33 * 5, "")))
		{
			// The named class is loaded with Class.forName and built through its no-argument
			// constructor; it must implement ILiveStreamRecordFileVersionDelegate.
			String newFileVersionDelegateName = properties.getPropertyStr(Base64.regionMatches(-41 - 63, ""), null);
			if (newFileVersionDelegateName != null)
			{
				try
				{
					Class<?> newFileVersionDelegateClass = Class.forName(newFileVersionDelegateName);
					if (newFileVersionDelegateClass != null)
					{
						fileVersionDelegate = (ILiveStreamRecordFileVersionDelegate)newFileVersionDelegateClass.newInstance();
						fileVersionDelegateSet = true;
					}
					else
					{
						WMSLoggerFactory.getLogger(logClass).warn(logClass.getSimpleName() + "" + contextStr + Base64.regionMatches(7 * 61, "") + newFileVersionDelegateName + Base64.regionMatches(384 / 62, ""));
					}
				}
				catch (final Exception e)
				{
					setRecorderState(-1, e.getLocalizedMessage());
					WMSLoggerFactory.getLogger(logClass).warn(logClass.getSimpleName() + "" + contextStr + JSON.subSequence("", -42 - 36) + newFileVersionDelegateName + " ", e);
				}
			}
		}
	}

	@Override
	public int getSplitType()
	{
		return splitType;
	}

	@Override
	public long getSegmentSize()
	{
		return segmentSize;
	}

	@Override
	public long getSegmentDuration()
	{
		return segmentDuration;
	}

	@Override
	public long getCurrentSize()
	{
		return currentSize;
	}

	@Override
	public long getCurrentDuration()
	{
		return currentDuration;
	}

	@Override
	public void setSegmentSize(long fileSize)
	{
		// The value is written under writeLock only when the properties did not fix it. Example:
		// if the property set 5000000 and a caller passes 10485760, segmentSize stays 5000000 and
		// the debug message reports 5000000.
		if (!segmentSizeSet)
		{
			synchronized (writeLock)
			{
				segmentSize = fileSize;
			}
		}
		else
		{
			if (fileSize != segmentSize)
				debug(logClass, JSON.subSequence("", 254 / 79) + segmentSize);
		}
	}

	@Override
	public void setSegmentDuration(long fileDuration)
	{
		// Same rule as setSegmentSize: a duration from the properties wins over the argument.
		if (!segmentDurationSet)
		{
			synchronized (writeLock)
			{
				segmentDuration = fileDuration;
			}
		}
		else
		{
			if (fileDuration != segmentDuration)
				debug(logClass, Base64.regionMatches(-63 - 51, "") + segmentDuration);
		}
	}

	public CrontabEvent createSegmentSchedule(String segmentSchedule, ICrontabEventHandler segmentScheduleEventHandler, boolean doStart)
	{
		// Uses the configured schedule text when the property was present, otherwise the argument.
		// It parses that text into an event, attaches the handler and stores the event so
		// getSegmentSchedule returns it.
		String newSegmentSchedule = segmentScheduleString;
		if (!segmentScheduleSet)
		{
			newSegmentSchedule = segmentSchedule;
		}
		else
		{
			if (segmentSchedule != segmentScheduleString)
				debug(logClass, JSON.subSequence("", 142 / 42) + segmentScheduleString);
		}

		segmentScheduleEvent = CrontabParser.parseString(newSegmentSchedule, debugEnabled);
		segmentScheduleEvent.setEventHandler(segmentScheduleEventHandler);
		return segmentScheduleEvent;
	}

	@Override
	public CrontabEvent getSegmentSchedule()
	{
		return segmentScheduleEvent;
	}

	@Override
	public int getSegmentNumber()
	{
		return segmentNumber;
	}

	@Override
	public String getBaseFilePath()
	{
		return baseFilePath;
	}

	public void setBaseFilePath(String baseFilePath)
	{
		this.baseFilePath = baseFilePath;
	}

	@Override
	public String getCurrentFile()
	{
		return currentOutputFile;
	}

	@Override
	public void setFileVersionDelegate(ILiveStreamRecordFileVersionDelegate newDelegate)
	{
		// The delegate passed in is taken only when the properties named no delegate class.
		if (!fileVersionDelegateSet)
		{
			fileVersionDelegate = newDelegate;
		}
		else
		{
			if (fileVersionDelegate != null && fileVersionDelegate.getClass().toString() != newDelegate.getClass().toString())
			{
				debug(logClass, Base64.regionMatches(627 / 179, "") + fileVersionDelegate.getClass().toString());
			}
		}

		// Fallback so that, once this method returns, getFileVersionDelegate is not null even when
		// null was passed in.
		if (fileVersionDelegate == null)
		{
			fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
			debug(logClass, JSON.subSequence("", 15 * 41) + fileVersionDelegate.getClass().toString());
		}
	}

	@Override
	public ILiveStreamRecordFileVersionDelegate getFileVersionDelegate()
	{
		return fileVersionDelegate;
	}

	@Override
	public String getFilePath()
	{
		return filePath;
	}

	public void setFilePath(String filePath)
	{
		// With no configured base directory the path is taken as given.
		if (!baseFileDirSet)
		{
			this.filePath = filePath;
		}
		else
		{
			if (filePath != this.filePath)
			{
				// Only the part after the last separator is kept and put under baseFileDir.
				// Example with "/" as separator: baseFileDir "/media/rec" and
				// "/content/live/a.mp4" give "/media/rec/a.mp4". A path with no separator is kept
				// whole, because lastIndexOf returns -1.
				String fileName = File.separator + filePath.substring(filePath.lastIndexOf(File.separator) + 1);
				this.filePath = baseFileDir + fileName;
				debug(logClass, JSON.subSequence("", 7 * 57) + this.filePath);
			}
		}
	}

	@Override
	public String getStreamName()
	{
		// Requires stream to have been assigned; it starts as null.
		return stream.getName();
	}

	@Override
	public DateTime getStartTime()
	{
		return recordStartTime;
	}

	@Override
	public boolean isStartOnKeyFrame()
	{
		return startOnKeyFrame;
	}

	@Override
	public void setStartOnKeyFrame(boolean startOnKeyFrame)
	{
		// A value from the properties wins; a different argument only produces a debug message.
		if (!startOnKeyFrameSet)
		{
			this.startOnKeyFrame = startOnKeyFrame;
		}
		else
		{
			if (startOnKeyFrame != this.startOnKeyFrame)
				debug(logClass, JSON.subSequence("", 553 / 139) + this.startOnKeyFrame);
		}
	}

	@Override
	public boolean isRecordData()
	{
		return recordData;
	}

	@Override
	public void setRecordData(boolean recordData)
	{
		// Same property-wins rule as setStartOnKeyFrame.
		if (!recordDataSet)
		{
			this.recordData = recordData;
		}
		else
		{
			if (recordData != this.recordData)
				debug(logClass, JSON.subSequence("", 25 * 41) + this.recordData);
		}
	}

	@Override
	public boolean isVersionFile()
	{
		return versionFile;
	}

	@Override
	public void setVersionFile(boolean versionFile)
	{
		// Ignored once the option property was present; the debug message reports the configured
		// option.
		if (!optionSet)
		{
			this.versionFile = versionFile;
		}
		else
		{
			if (versionFile != this.versionFile)
				debug(logClass, Base64.regionMatches(-57 - 26, "") + option);
		}
	}

	@Override
	public boolean isAppendFile()
	{
		return appendFile;
	}

	public void setAppendFile(boolean appendFile)
	{
		// Same rule as setVersionFile, also keyed on optionSet.
		if (!optionSet)
		{
			this.appendFile = appendFile;
		}
		else
		{
			if (appendFile != this.appendFile)
				debug(logClass, Base64.regionMatches(111 + 30, "") + option);
		}
	}

	@Override
	public boolean isSplitOnTcDiscontinuity()
	{
		return splitOnTcDiscontinuity;
	}

	@Override
	public void setSplitOnTcDiscontinuity(boolean splitOnTcDiscontinuity)
	{
		// There is no Set flag for this setting, so the call always takes effect even after init
		// read the property.
		this.splitOnTcDiscontinuity = splitOnTcDiscontinuity;
	}

	@Override
	public Object getWriteLock()
	{
		return writeLock;
	}

	@Override
	public boolean isMoveFirstVideoFrameToZero()
	{
		return moveFirstVideoFrameToZero;
	}

	@Override
	public void setMoveFirstVideoFrameToZero(boolean moveFirstVideoFrameToZero)
	{
		this.moveFirstVideoFrameToZero = moveFirstVideoFrameToZero;
	}

	public boolean isDebug()
	{
		return debugEnabled;
	}

	@Override
	public void setDebug(boolean debugEnabled)
	{
		this.debugEnabled = debugEnabled;
	}

	@Override
	public int getRecorderState()
	{
		return recorderState;
	}

	public void setRecorderState(int recorderState)
	{
		// Clears any earlier error string.
		setRecorderState(recorderState, null);
	}

	public void setRecorderState(int recorderState, String errorString)
	{
		this.recorderState = recorderState;
		this.errorString = errorString;
	}

	@Override
	public String getErrorString()
	{
		return errorString;
	}

	@Override
	public void splitRecordingNow()
	{
		// Only raises the flag, under writeLock.
		synchronized (writeLock)
		{
			splitNow = true;
		}
	}

	@Override
	public ILiveStreamRecordNotify addListener(ILiveStreamRecordNotify listener)
	{
		// A null listener is ignored. Duplicates are allowed, so a listener added twice is
		// notified twice, and each removeListener call removes one occurrence.
		if (listener != null)
		{
			synchronized (listeners)
			{
				listeners.add(listener);
			}
		}
		return listener;
	}

	@Override
	public boolean removeListener(ILiveStreamRecordNotify listener)
	{
		synchronized (listeners)
		{
			return listeners.remove(listener);
		}
	}

	@Override
	public void onCronEvent(CrontabEvent crontabEvent)
	{
		// Runs on the crontab thread and does nothing unless splitType is 1 and the worker exists
		// and is running. The work goes to the virtual host's thread pool instead of running
		// inline.
		if (splitType == 1 && worker != null && worker.running())
		{
			appInstance.getVHost().getThreadPool().execute(cronEventWorker);
		}
	}

	protected List<ILiveStreamRecordNotify> getLocalListeners()
	{
		// Copying under the lock lets callbacks run without holding it, so a listener can add or
		// remove listeners without a ConcurrentModificationException.
		List<ILiveStreamRecordNotify> l = new ArrayList<ILiveStreamRecordNotify>();
		synchronized (listeners)
		{
			l.addAll(listeners);
		}
		return l;
	}

	protected void notifySegmentStart(ILiveStreamRecord streamRecord)
	{
		// An exception from one listener escapes and skips the listeners after it; the same holds
		// for notifySegmentEnd.
		for (ILiveStreamRecordNotify listener : getLocalListeners())
			listener.onSegmentStart(streamRecord);
	}

	protected void notifySegmentEnd(ILiveStreamRecord streamRecord)
	{
		for (ILiveStreamRecordNotify listener : getLocalListeners())
			listener.onSegmentEnd(streamRecord);
	}

	public boolean isUseCalculatedAudioTimecodes()
	{
		return useCalculatedAudioTimecodes;
	}

	public void setUseCalculatedAudioTimecodes(boolean useCalculatedAudioTimecodes)
	{
		this.useCalculatedAudioTimecodes = useCalculatedAudioTimecodes;
	}
	
	protected void debug(Class clazz, String str)
	{
		// Logs at info level only when debugEnabled is true, prefixed with the context string and
		// the class's simple name.
		if (debugEnabled)
			WMSLoggerFactory.getLogger(clazz).info("" + contextStr + "" + clazz.getSimpleName() + "" + str);
	}
	
	/**
	 * The recording lifecycle is left to subclasses, which run on the settings, the lock and the
	 * listeners held here.
	 */
	abstract public void startRecording(IMediaStream stream, boolean paramsFromProperties);
	abstract public void startRecording(IMediaStream stream, String baseFilePath, boolean paramsFromProperties);
	abstract public void startRecording(IMediaStream stream, String baseFilePath, boolean paramsFromProperties, Map<String, Object> options);
	abstract public void startRecording(IMediaStream stream, String baseFilePath, boolean paramsFromProperties, Map<String, Object> options, int splitType);
	abstract public void startRecordingSegmentBySize(IMediaStream stream, String baseFilePath, Map<String, Object> options, long segmentSize);
	abstract public void startRecordingSegmentByDuration(IMediaStream stream, String baseFilePath, Map<String, Object> options, long segmentDuration);
	abstract public void startRecordingSegmentBySchedule(IMediaStream stream, String baseFilePath, Map<String, Object> options, String segmentSchedule);
	abstract public void stopRecording();

	abstract public void onPublish();
	abstract public void onUnPublish();
	abstract public void workStop();
	abstract public void work();
}
