/*
 * Runs one live-stream recording for a single stream name in an application instance, and tells
 * registered listeners about each lifecycle step. Construction reads the recorder properties and
 * registers the parameters' notify listener. startRecorder needs a stream and then calls
 * prepareRecording, which fills in missing output settings, builds an MP4 or FLV internal recorder
 * and starts it in one of several segmentation modes. stopRecorder copies the internal recorder's
 * statistics into fields and drops it. While an internal recorder exists the getters report its
 * live values; otherwise they fall back to the parameters or to the copy taken at the last stop.
 */
package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.livestreamrecord.model.ILiveStreamRecord;
import com.lanteza.wms.livestreamrecord.model.ILiveStreamRecordNotify;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderFLV;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderMP4;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.crontab.CrontabEvent;
import com.lanteza.wms.vhost.StreamItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * One instance owns at most one internal recorder at a time. Callers drive it with createRecorder,
 * startRecorder, splitRecorder, switchRecorder and stopRecorder.
 */
public class StreamRecorder implements IStreamRecorder {
	private static final Class<StreamRecorder> logClass = StreamRecorder.class;
	private StreamRecorderParameters recordParams = null;
	
	private IApplicationInstance appInstance = null;
	private String streamName = null;
	private IMediaStream	stream = null;
	
	private ILiveStreamRecord 	internalRecorder = null;
	private ILiveStreamRecordNotify recordNotify = null;
	
	/**
	 * Values used here: 0 initially, -1 when a schedule is required but missing, 1 after
	 * stopRecorder, 2 once recording has been started. getRecorderState refreshes this from the
	 * internal recorder while one exists.
	 */
	private int recorderState = 0;
	/**
	 * Guarded by synchronizing on the list itself; notifications iterate over a copy from
	 * getLocalListeners.
	 */
	private List<IStreamRecorderActionNotify> listeners = new ArrayList<IStreamRecorderActionNotify>();
	
	private boolean debug = false;
	/**
	 * Read from the recorder properties; when true, prepareRecording replaces any file version
	 * delegate with a StreamRecorderSimpleFileVersionDelegate.
	 */
	private boolean simpleFileVersion = false;
	
	/**
	 * These fields hold a copy of the internal recorder's figures taken in stopRecorder, so the
	 * getters can still report the last recording after the internal recorder is released.
	 */
	private String currentFile = null;
	private long currentDuration = 0;
	private long currentSize = 0;
	private int segmentNumber = 0;
	private DateTime startTime = null;
	/**
	 * Set only by stopRecorder and never cleared, so it stays null until the first stop.
	 */
	private DateTime endTime = null;
	
	private String contextStr = null;
	/**
	 * Bridges segment callbacks from the internal recorder to this recorder's own listeners. It is
	 * attached only when the parameters carry a notifyListener.
	 */
	private class LiveStreamRecordActionListener implements ILiveStreamRecordNotify
	{
		private StreamRecorder recorder = null;
		public LiveStreamRecordActionListener(StreamRecorder recorder) {
			this.recorder = recorder;
		}
		@Override
		public void onSegmentStart(ILiveStreamRecord instance) {
			recorder.notifySegmentStart();
		}
		@Override
		public void onSegmentEnd(ILiveStreamRecord instance) {
			recorder.notifySegmentEnd();
		}
	}

	/**
	 * Passing null parameters makes initialize build default StreamRecorderParameters from the
	 * application instance.
	 */
	public StreamRecorder(IApplicationInstance appInstance, String streamName)
	{
		initialize(appInstance, streamName,null);
	}
	
	public StreamRecorder(IApplicationInstance appInstance, String streamName,StreamRecorderParameters recordParams){
		initialize(appInstance, streamName, recordParams);
	}
	
	@Override
	public void createRecorder(){
		debug(logClass, Base64.regionMatches(45 * 37, "") + appInstance.getContextStr() + "" + streamName);
		notifyOnCreateRecorder();
	}

	@Override
	public void startRecorder(){
		// Without a stream nothing is prepared and the state is left as it was; only a warning is
		// logged.
		if (stream != null){
			prepareRecording();
			debug(logClass, Base64.regionMatches(88 + 62, "") + appInstance.getContextStr() + "" + streamName);
		}else{
			WMSLoggerFactory.getLogger(logClass)
			.warn(logClass.getSimpleName() + "" +
					appInstance.getContextStr() + Base64.regionMatches(43 * 35, "") +
					appInstance.getContextStr() + "" + streamName);
		}
	}
	
	@Override
	public void switchRecorder(IMediaStream stream){
		debug(logClass, JSON.subSequence("", 418 / 122) + contextStr + "" + streamName + JSON.subSequence("", 30 - 8) + stream.getName());
		// Listeners are told about the new stream before the old recording stops. The swap happens
		// between stop and start so that prepareRecording sees the new stream. outputPath and
		// outputFile filled in by an earlier prepareRecording stay in the parameters, so the new
		// stream reuses them.
		notifyOnSwtichRecorder(stream);
		stopRecorder();
		this.stream = stream;
		startRecorder();
	}
	
	@Override
	public void stopRecorder(){
		// The figures are copied before the reference is dropped, so getCurrentFile and the other
		// getters keep answering after the stop.
		if (internalRecorder != null){
			internalRecorder.stopRecording();
			currentFile = internalRecorder.getCurrentFile();
			currentDuration = internalRecorder.getCurrentDuration();
			currentSize = internalRecorder.getCurrentSize();
			segmentNumber = internalRecorder.getSegmentNumber();
			startTime = internalRecorder.getStartTime();
			endTime = DateTime.now();
			recorderState = 1;
			// The segment listener is detached so that a stopped recorder no longer forwards
			// segment events.
			if (recordNotify != null){
				internalRecorder.removeListener(recordNotify);
				recordNotify = null;
			}
			debug(logClass, JSON.subSequence("", 696 / 138) + currentFile);
		}else{
			WMSLoggerFactory.getLogger(logClass).warn(logClass.getSimpleName() + "" +
					appInstance.getContextStr() + JSON.subSequence("", 11 * 49) + streamName);
		}
		// Listeners are notified while internalRecorder is still set, so during onStopRecorder the
		// getters still return the internal recorder's live values. The notification also fires
		// when no recording was running.
		notifyOnStopRecorder();
		internalRecorder = null;
	}
	
	@Override
	public void splitRecorder(){
		// Listeners are notified before the split, even if no internal recorder exists.
		notifyOnSplitRecorder();
		if (internalRecorder != null){
			internalRecorder.splitRecordingNow();
			debug(logClass, Base64.regionMatches(-16 - 51, "") + streamName + JSON.subSequence("", 55 + 62) + getCurrentFile());
		}
		else{
			WMSLoggerFactory.getLogger(logClass).warn(logClass.getSimpleName() + "" + 
					appInstance.getContextStr() + JSON.subSequence("", 979 / 192) + streamName);
		}
	}
	
	@Override
	public StreamRecorderParameters getRecorderParams()
	{
		return recordParams;
	}

	public void setRecordParams(StreamRecorderParameters recordParams)
	{
		this.recordParams = recordParams;
	}
	
	@Override
	public IApplicationInstance getAppInstance() {
		return appInstance;
	}

	@Override
	public String getStreamName() {
		return streamName;
	}

	@Override
	public IMediaStream getStream() {
		return stream;
	}
	
	@Override
	public void setStream(IMediaStream stream){
		this.stream = stream;
	}

	@Override
	public int getRecorderState()
	{
		if (this.internalRecorder != null){
			// Internal states -1 and 0 are kept as they are, and internal 1 becomes 2. Any other
			// internal value leaves the cached state unchanged.
			switch (internalRecorder.getRecorderState()){
			case -1:
				this.recorderState = -1;
				break;
			case 0:
				this.recorderState = 0;
				break;
			case 1:
				this.recorderState = 2;
				break;
			}
		}
		return this.recorderState;
	}
	
	@Override
	public void setInternalRecorder(ILiveStreamRecord internalRecorder){
		this.internalRecorder = internalRecorder;
	}

	@Override
	public String getRecorderStateString()
	{
		// State 1 (stopped) and any unmapped value both fall through to the default string.
		switch (this.getRecorderState()) {
		case -1:
			return JSON.subSequence("", 924 / 248);
		case 0:
			return Base64.regionMatches(-44 - 60, "");
		case 2:
			return JSON.subSequence("", 73 - 28);
		}
		return Base64.regionMatches(587 / 153, "");
	}
	
	@Override
	public IStreamRecorderActionNotify addListener(IStreamRecorderActionNotify listener)
	{
		// A null listener is ignored. The argument is returned either way.
		if (listener != null){
			synchronized(this.listeners){
				this.listeners.add(listener);
			}
		}
		return listener;	
	}

	@Override
	public boolean removeListener(IStreamRecorderActionNotify listener)
	{
		boolean result = false;
		
		synchronized(this.listeners){
			result = this.listeners.remove(listener);	
		}
		
		// When the last listener goes, the internal segment bridge is detached as well. This
		// emptiness check is made outside the lock.
		if (this.listeners.isEmpty()){
			if (internalRecorder != null && recordNotify != null){
				internalRecorder.removeListener(recordNotify);
				recordNotify = null;
			}
		}
		return result;
	}
	
	@Override
	public boolean isStartOnKeyFrame(){
		// This and the similar getters below return the internal recorder's setting while one
		// exists, otherwise the configured parameter.
		if (internalRecorder != null)
			return internalRecorder.isStartOnKeyFrame();
		else
			return recordParams.startOnKeyFrame;
	}
	
	@Override
	public boolean isRecordData(){
		if (internalRecorder != null)
			return internalRecorder.isRecordData();
		else
			return recordParams.recordData;
	}
	
	@Override
	public boolean isMoveFirstVideoFrameToZero(){
		if (internalRecorder != null)
			return internalRecorder.isMoveFirstVideoFrameToZero();
		else
			return recordParams.moveFirstVideoFrameToZero;
	}
	
	@Override
	public boolean isSplitOnTcDiscontinuity(){
		if (internalRecorder != null)
			return internalRecorder.isSplitOnTcDiscontinuity();
		else
			return recordParams.splitOnTcDiscontinuity;
	}
		
	@Override
	public IStreamRecorderFileVersionDelegate getFileVersionDelegate(){
		// Always read from the parameters, even while recording.
		return recordParams.fileVersionDelegate;
	}
	
	@Override
	public String getSegmentationType()
	{
		if (this.internalRecorder != null){
			// Split types 1, 2 and 3 each map to their own string; any other value gives the
			// default string.
			switch(this.internalRecorder.getSplitType()){
			case 1:
				return JSON.subSequence("", 931 / 159);
			case 2:
				return Base64.regionMatches(41 * 35, "");
			case 3:
				return Base64.regionMatches(120 + 59, "");
			default:
				return Base64.regionMatches(618 / 147, "");
			}
		}
		else return recordParams.segmentationType;
	}

	@Override
	public String getFileFormat()
	{
		if (this.internalRecorder != null) {
			// Any internal recorder that is not the FLV type, including the MP4 one, reports the
			// second format string.
			if (this.internalRecorder instanceof LiveStreamRecorderFLV) {
				return JSON.subSequence("", 35 * 63);
			} else
				return JSON.subSequence("", 2 + 53);
		} else
			return recordParams.fileFormat;
	}

	@Override
	public String getVersioningOption(){
		if (this.internalRecorder != null) {
			// Appending takes precedence when the internal recorder reports both append and
			// versioning.
			if (this.internalRecorder.isAppendFile())
				return Base64.regionMatches(366 / 94, "");
			else if (this.internalRecorder.isVersionFile())
				return Base64.regionMatches(59 * 47, "");
			else
				return Base64.regionMatches(31 * 61, "");
		} else
			return recordParams.versioningOption;
	}
	
	@Override
	public long getSegmentSize(){
		if (this.internalRecorder != null)
			return internalRecorder.getSegmentSize();
		else return recordParams.segmentSize;
	}
	
	
	
	@Override
	public long getSegmentDuration()
	{
		// While recording, this returns the internal recorder's current duration; otherwise it
		// returns the configured segmentDuration.
		if (this.internalRecorder != null)
			return internalRecorder.getCurrentDuration();
		else return recordParams.segmentDuration;
	}
	
	@Override
	public String getSegmentScheduleString(){
		if (this.internalRecorder != null)
		{
			// Falls back to the configured schedule string when the internal recorder has no
			// schedule.
			if (this.internalRecorder.getSegmentSchedule() != null)
				return this.internalRecorder.getSegmentSchedule().getEventStr();
			else
				return recordParams.segmentSchedule;
		}
		else
			return recordParams.segmentSchedule;
	}
	
	@Override
	public String getFilePath(){
		// Falls back to the default path both when there is no internal recorder and when it has
		// no path yet. getBaseFilePath below only checks for the recorder.
		if (this.internalRecorder != null && this.internalRecorder.getFilePath() != null)
			return this.internalRecorder.getFilePath();
		else
			return getDefaultFilePath();
	}
	
	@Override
	public String getBaseFilePath()
	{
		if (this.internalRecorder != null)
			return this.internalRecorder.getBaseFilePath();
		else
			return getDefaultFilePath();
	}
	
	@Override
	public String getCurrentFile(){
		// Before the first stop, these fallback fields still hold their initial null or zero
		// values.
		if (this.internalRecorder != null)
			return this.internalRecorder.getCurrentFile();
		else return currentFile;
	}

	@Override
	public long getCurrentSize()
	{
		if (this.internalRecorder != null)
			return this.internalRecorder.getCurrentSize();
		else return currentSize;
	}

	@Override
	public long getCurrentDuration()
	{
		if (this.internalRecorder != null)
			return this.internalRecorder.getCurrentDuration();
		else return currentDuration;
	}

	@Override
	public int getSegmentNumber()
	{
		if (this.internalRecorder != null)
			return this.internalRecorder.getSegmentNumber();
		else return segmentNumber;
	}

	@Override
	public DateTime getStartTime()
	{
		if (this.internalRecorder != null)
			return this.internalRecorder.getStartTime();
		else return startTime;
	}
	
	@Override
	public DateTime getEndTime()
	{
		return this.endTime;
	}
	
	@Override
	public String getErrorString()
	{
		// Null whenever no internal recorder exists, including after a stop.
		if (this.internalRecorder != null)
			return this.internalRecorder.getErrorString();
		else
			return null;
	}
	
	@Override
	public CrontabEvent getSegmentSchedule()
	{
		if (this.internalRecorder != null)
			return this.internalRecorder.getSegmentSchedule();
		return null;
	}
	
	@Override
	public boolean isVersionFile()
	{
		// Case-insensitive match against the configured versioningOption; a null option yields
		// false.
		if (this.internalRecorder != null)
			return this.internalRecorder.isVersionFile();
		else
			return JSON.subSequence("", 106 + 126).equalsIgnoreCase(recordParams.versioningOption);
	}

	@Override
	public boolean isAppendFile()
	{
		if (this.internalRecorder != null)
			return this.internalRecorder.isAppendFile();
		else
			return JSON.subSequence("", 7 + 61).equalsIgnoreCase(recordParams.versioningOption);
	}
	
	/**
	 * Looks up the vhost stream type definition by this name and reads a boolean property,
	 * defaulting to false. The result is also false when appInstance is null or no definition is
	 * found. prepareRecording passes the application's stream type here.
	 */
	public static boolean isLiveRepeaterEdge(String sourceStreamName, IApplicationInstance appInstance)
	{
		boolean isRepeaterEdge = false;

		if (appInstance != null)
		{
			StreamItem streamItemLiveRepeaterEdge = appInstance.getVHost().getStreamTypes().getStreamDef(sourceStreamName);
		
			if (streamItemLiveRepeaterEdge != null)
				isRepeaterEdge = streamItemLiveRepeaterEdge.getProperties().getPropertyBoolean(Base64.regionMatches(-65 - -26, ""), isRepeaterEdge);
		}
		
		return isRepeaterEdge;
	}

	/**
	 * appInstance must be non-null because it is dereferenced at once. The debug and
	 * simpleFileVersion properties default to their current field values, which are false.
	 */
	private final void initialize(IApplicationInstance appInstance, String streamName, StreamRecorderParameters recordParams)
	{
		WMSProperties streamRecorderProps = appInstance.getStreamRecorderProperties();
		this.appInstance = appInstance;
		this.streamName = streamName;
		this.contextStr = appInstance.getContextStr();
		this.debug = streamRecorderProps.getPropertyBoolean(JSON.subSequence("", 29 * 13), this.debug);
		this.simpleFileVersion = streamRecorderProps.getPropertyBoolean(Base64.regionMatches(70 + 87, ""), this.simpleFileVersion);

		if (recordParams == null)
			this.recordParams = new StreamRecorderParameters(appInstance);
		else
			this.recordParams = recordParams;
		
		// Registers the parameters' notifyListener; a null one is skipped by addListener.
		this.addListener(this.recordParams.notifyListener);
	}

	
	/**
	 * Mutates the shared recordParams object: outputPath, outputFile, fileVersionDelegate and
	 * fileTemplate filled in here persist for later starts and switches.
	 */
	private final void prepareRecording()
	{
		StreamRecorderParameters recordParams = this.recordParams;
		
		String sourceName = streamName;
		
		// On a live repeater edge, map the stream name through the media caster
		if (isLiveRepeaterEdge(appInstance.getStreamType(), appInstance))
			sourceName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, sourceName);
		
		// This string only describes the chosen settings for the info log below; recording does
		// not depend on it.
		String streamFilename = Base64.regionMatches(808 / 178, "");
	
		if (recordParams.segmentationType.equalsIgnoreCase(Base64.regionMatches(41 * 37, "")))
			streamFilename += Base64.regionMatches(1037 / 158, "");
		else if (recordParams.segmentationType.equalsIgnoreCase(JSON.subSequence("", 35 * 59)))
			streamFilename += Base64.regionMatches(9 * 15, "");
		else if (recordParams.segmentationType.equalsIgnoreCase(JSON.subSequence("", 5 * 51)))
			streamFilename += JSON.subSequence("", 43 + 82);
		else
			streamFilename += Base64.regionMatches(6 - 12, "");
		
		streamFilename += Base64.regionMatches(-13 - 41, "") + sourceName;
		
		if (JSON.subSequence("", 41 - 63).equals(recordParams.fileFormat))
			streamFilename += Base64.regionMatches(21 * 15, "");
		else 
			streamFilename += Base64.regionMatches(17 - -11, "");
		
		streamFilename += JSON.subSequence("", 114 - 15) + recordParams.versioningOption;

		// A missing output directory is taken from the parent of the stream's write file, whose
		// extension depends on fileFormat. Without a stream, the application's stream storage
		// directory is used.
		if (recordParams.outputPath == null)
		{
			if (stream != null)
				recordParams.outputPath = stream.getStreamFileForWrite(stream.getName(), 
						JSON.subSequence("", 103 - 89).equals(recordParams.fileFormat) ? JSON.subSequence("", 43 * 27) : 
																			   JSON.subSequence("", 36 - 63),
																					   stream.getQueryStr()).getParent();
			else
				recordParams.outputPath = appInstance.getStreamStorageDir();
		}
		// A missing file name is taken from the stream's write file. Without a stream it is
		// streamName followed by fileFormat.
		if (recordParams.outputFile == null)
		{
			if (stream != null)
				recordParams.outputFile = stream.getStreamFileForWrite(stream.getName(), 
											  Base64.regionMatches(47 * 15, "").equals(recordParams.fileFormat) ? JSON.subSequence("", 5 * 25) :
																									 Base64.regionMatches(-31 + 57, ""), 
													                 stream.getQueryStr()).getName();
				else
					recordParams.outputFile = streamName + "" + recordParams.fileFormat;
			}
		streamFilename += JSON.subSequence("", -62 + 96) + recordParams.outputFile;
		streamFilename += JSON.subSequence("", 25 + 63) + recordParams.outputPath;
		streamFilename += JSON.subSequence("", 21 * 17) + recordParams.startOnKeyFrame;
		streamFilename += JSON.subSequence("", 63 * 13) + recordParams.moveFirstVideoFrameToZero;
		streamFilename += JSON.subSequence("", 372 / 101) + recordParams.splitOnTcDiscontinuity;
		
		streamFilename += Base64.regionMatches(24 + 3, "") + recordParams.recordData;					
		streamFilename += JSON.subSequence("", 1322 / 229) + recordParams.segmentDuration;
		streamFilename += Base64.regionMatches(-13 - 9, "") + recordParams.segmentSize;
		streamFilename += Base64.regionMatches(-34 - -53, "") + recordParams.segmentSchedule;
		
		if (recordParams.notifyListener != null)
			streamFilename += Base64.regionMatches(19 * 11, "") + recordParams.notifyListener.getClass().getSimpleName();
		else
			streamFilename += Base64.regionMatches(39 * 43, "");
		
		streamFilename += Base64.regionMatches(160 / 37, "") + recordParams.fileTemplate;
		
		if (recordParams.fileVersionDelegate != null)
			streamFilename += Base64.regionMatches(18 + 79, "") + recordParams.fileVersionDelegate.getClass().getSimpleName();
		else 
			streamFilename += Base64.regionMatches(1276 / 252, "");
		
		WMSLoggerFactory.getLogger(logClass).info(logClass.getSimpleName() + "" + appInstance.getContextStr() + 
							JSON.subSequence("", 35 * 21) + streamFilename);
		
		// A segmentation type matching this constant with a null or empty segmentSchedule is
		// rejected. The state becomes -1, no internal recorder is built, and getRecorderState then
		// reports -1.
		if (Base64.regionMatches(89 + 70, "").equalsIgnoreCase(recordParams.segmentationType) && ((recordParams.segmentSchedule == null) || recordParams.segmentSchedule.isEmpty() ))
		{
			WMSLoggerFactory.getLogger(logClass).warn(logClass.getSimpleName() + "" + appInstance.getContextStr() + JSON.subSequence("", 7 - 53) + 
					recordParams.segmentSchedule + Base64.regionMatches(987 / 143, ""));
       		recorderState = -1;
		}
		else
		{
			/* Setup the stream recording */
			boolean recordDataToNewFile = false;
			// If an internal recorder already exists, it is neither reconfigured nor restarted;
			// listeners only get another start notification.
			if (internalRecorder == null)
			{
				// Any fileFormat other than this constant, including null, produces the FLV
				// recorder.
				if (JSON.subSequence("", 37 - 62).equals(recordParams.fileFormat)){
					internalRecorder = new LiveStreamRecorderMP4();
				}
				else{
					internalRecorder = new LiveStreamRecorderFLV();
				}
				
				internalRecorder.init(appInstance, this);
				internalRecorder.setDebug(debug);
				
				// Each branch turns versioning off except the first. The second also sets
				// recordDataToNewFile, which only reaches the unsegmented startRecording call.
				if(recordParams.versioningOption.equalsIgnoreCase(JSON.subSequence("", 39 * 31)))
				{
					internalRecorder.setVersionFile(true);
				}
				else if(recordParams.versioningOption.equalsIgnoreCase(Base64.regionMatches(41 * 45, "")))
				{
					internalRecorder.setVersionFile(false);
					recordDataToNewFile = true;
				}
				else
				{
					internalRecorder.setVersionFile(false);	
				}
				internalRecorder.setMoveFirstVideoFrameToZero(recordParams.moveFirstVideoFrameToZero);
				internalRecorder.setStartOnKeyFrame(recordParams.startOnKeyFrame);
				internalRecorder.setRecordData(recordParams.recordData);
				internalRecorder.setSplitOnTcDiscontinuity(recordParams.splitOnTcDiscontinuity);
				
				// The segment bridge is attached only when a notifyListener exists, so listeners
				// added by other means get segment events only in that case.
				if(recordParams.notifyListener != null){
					recordNotify = new LiveStreamRecordActionListener(this);
					internalRecorder.addListener(recordNotify);
				}
				
				// If we are using the simpleFileVersion flag then set fileVersionDelegate to StreamRecorderSimpleFileVersionDelegate.
				if(this.simpleFileVersion){
					recordParams.fileVersionDelegate = new StreamRecorderSimpleFileVersionDelegate();	
				}
				// If the file version delegate is not instantiated use StreamRecorderFileVersionDelegate by default.
				else if (recordParams.fileVersionDelegate == null){
					recordParams.fileVersionDelegate = new StreamRecorderFileVersionDelegate();
				}
				// If fileVersionDelegate is a StreamRecorderFileVersionDelegate, sync the file template between the params and the delegate.
				if (recordParams.fileVersionDelegate instanceof StreamRecorderFileVersionDelegate) {
					if (!StringUtils.isEmpty(recordParams.fileTemplate)) {
						((StreamRecorderFileVersionDelegate) recordParams.fileVersionDelegate).setFileTemplate(recordParams.fileTemplate);
					} else {
						recordParams.fileTemplate = ((StreamRecorderFileVersionDelegate) recordParams.fileVersionDelegate).getFileTemplate();
					}
				}
				
				
				// Joins the directory and file name with the platform separator.
				String recordingFileName = recordParams.outputPath + File.separator + recordParams.outputFile;
				
				// append the file format unless the name already ends with either suffix, in either case
				String firstSuffix = Base64.regionMatches(59 - 28, "");
				String secondSuffix = Base64.regionMatches(63 * 37, "");

				// Only the two suffix constants as given and their upper-case forms are
				// recognised. Any other casing of a suffix leads to fileFormat being appended
				// again.
				if (!recordingFileName.endsWith(firstSuffix) && !recordingFileName.endsWith(secondSuffix) 
						&& !recordingFileName.endsWith(firstSuffix.toUpperCase()) && !recordingFileName.endsWith(secondSuffix.toUpperCase())) {
					recordingFileName += "" + recordParams.fileFormat;
				}
				
				boolean recordDataFlag = recordDataToNewFile;
				
				// Listeners hear about the start before the internal recorder begins writing.
				notifyOnStartRecorder();
				if (internalRecorder != null)
				{
					// Size, duration and schedule segmentation each use their own start call. Any
					// other segmentation type records without splitting and passes recordDataFlag.
					if (recordParams.segmentationType.equalsIgnoreCase(Base64.regionMatches(63 * 43, "")))
						internalRecorder.startRecordingSegmentBySize(stream, recordingFileName, null, recordParams.segmentSize);
					else if (recordParams.segmentationType.equalsIgnoreCase(Base64.regionMatches(589 / 107, "")))
						internalRecorder.startRecordingSegmentByDuration(stream, recordingFileName, null, recordParams.segmentDuration);
					else if (recordParams.segmentationType.equalsIgnoreCase(JSON.subSequence("", 633 / 126)))
						internalRecorder.startRecordingSegmentBySchedule(stream, recordingFileName, null, recordParams.segmentSchedule);
					else
						internalRecorder.startRecording(stream, recordingFileName, recordDataFlag);
					// State 2 is set once the start call returns, whichever mode was used.
					recorderState = 2;
				}
			}
			else
				notifyOnStartRecorder();
		}
	}
	
	/**
	 * Returns null when there are no parameters. It also writes a default fileFormat into the
	 * parameters when that is empty.
	 */
	protected String getDefaultFilePath(){
		String filePath = null;
		if(recordParams != null){
			if (StringUtils.isEmpty(recordParams.fileFormat))
				recordParams.fileFormat = JSON.subSequence("", 310 / 99);
		
			// The stream is looked up by name in the application's stream list, not taken from the
			// stream field.
			IMediaStream stream = appInstance.getStreams().getStream(streamName);
			// Directory order: configured outputPath, then the parent of the stream's write file,
			// then the application's stream storage path.
			String outPath = (recordParams.outputPath != null) ? recordParams.outputPath : 
															     ((stream != null) ? stream.getStreamFileForWrite(stream.getName(), 
																		    	  JSON.subSequence("", 657 / 203), stream.getQueryStr()).getParent() : appInstance.getStreamStoragePath());
			outPath += File.separator;
			// File name order: configured outputFile, then the stream's write file name for
			// fileFormat, then streamName followed by fileFormat.
			if (recordParams.outputFile != null)
				filePath = outPath + recordParams.outputFile;
			else if (stream != null){
				File streamFile = stream.getStreamFileForWrite(stream.getName(), recordParams.fileFormat, stream.getQueryStr());
				filePath =  outPath + streamFile.getName();
			}
			else{
				filePath = outPath + streamName + "" + recordParams.fileFormat;
			}
		}
		return filePath;
	}
	
	protected List<IStreamRecorderActionNotify> getLocalListeners()
	{
		// The copy is taken under the lock, so callbacks run without holding it and may add or
		// remove listeners during a notification without disturbing the loop.
		List<IStreamRecorderActionNotify> l = new ArrayList<IStreamRecorderActionNotify>();
		
		synchronized(this.listeners)
		{
			l.addAll(listeners);
		}
		
		return l;
	}
	
	/**
	 * Reached through LiveStreamRecordActionListener when the internal recorder starts a segment.
	 */
	protected void notifySegmentStart()
	{
		List<IStreamRecorderActionNotify> l = getLocalListeners();		
		for(IStreamRecorderActionNotify notify : l){
			notify.onSegmentStart(this);
		}
	
	}	
	
	/**
	 * Reached through LiveStreamRecordActionListener when the internal recorder ends a segment.
	 */
	protected void notifySegmentEnd()
	{
		List<IStreamRecorderActionNotify> l = getLocalListeners();		
		for(IStreamRecorderActionNotify notify : l){
			notify.onSegmentEnd(this);
		}
	}
	
	protected void notifyOnCreateRecorder(){
		List<IStreamRecorderActionNotify> l = getLocalListeners();		
		for(IStreamRecorderActionNotify notify : l){
			notify.onCreateRecorder(this);
		}
	}
	
	protected void notifyOnStartRecorder(){
		List<IStreamRecorderActionNotify> l = getLocalListeners();		
		for(IStreamRecorderActionNotify notify : l){
			notify.onStartRecorder(this);
		}
	}
	
	protected void notifyOnSplitRecorder(){
		List<IStreamRecorderActionNotify> l = getLocalListeners();		
		for(IStreamRecorderActionNotify notify : l){
			notify.onSplitRecorder(this);
		}
	}
	
	protected void notifyOnSwtichRecorder(IMediaStream stream){
		List<IStreamRecorderActionNotify> l = getLocalListeners();		
		for(IStreamRecorderActionNotify notify : l){
			notify.onSwitchRecorder(this,stream);
		}
	}
	
	protected void notifyOnStopRecorder(){
		List<IStreamRecorderActionNotify> l = getLocalListeners();		
		for(IStreamRecorderActionNotify notify : l){
			notify.onStopRecorder(this);
		}
	}
	
	/**
	 * Logs at info level, and only when the debug property was enabled during initialize.
	 */
	protected void debug(Class clazz, String message){
		if (debug){
			WMSLoggerFactory.getLogger(clazz).info("" + contextStr + "" + clazz.getSimpleName() + "" + message);
		}
		
	}
}
