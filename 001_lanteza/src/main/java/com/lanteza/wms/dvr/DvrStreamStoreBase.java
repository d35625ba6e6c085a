package com.lanteza.wms.dvr;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrChunkUtcDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrDebugUtils;
import com.lanteza.wms.dvr.impl.DvrMemoryCacheFactory;
import com.lanteza.wms.dvr.impl.DvrPacketConverter;
import com.lanteza.wms.dvr.impl.HTTPDvrRawChunkReader;
import com.lanteza.wms.dvr.io.DvrChunkWriterUtils;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunkBlock;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunksHolder;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

/**
 * DVR Stream Store provides the main services of DVR capability.  It acts as
 * the controller for the subsystem, providing the services used by the Recorder and Application services of 
 * DVR.
 */
public abstract class DvrStreamStoreBase
    implements IDvrStreamStore
{
    private static final Class<DvrStreamStoreBase> logClass = DvrStreamStoreBase.class;

    /** 
     * If set to <code>true</code> logging is performed when the {@link #isRecording}, {@link #isRecordingPaused}, isLive, {@link #canRecord}, or {@link #canPlay} method
     * state changes.
     */
    private boolean logStateChanges = false;
    /** 
     * If set to <code>true</code> logging is performed when a successful chunk
     * is retrieved from the store. See {@link #retrieveChunk(DvrManifestChunkEntry)}, {@link #retrieveChunkFromMemoryCache(DvrManifestChunkEntry)},
     * {@link #retrieveChunkFromDvrStore(DvrManifestChunkEntry)}, {@link #retrieveChunkFromRepeater(DvrManifestChunkEntry)}, {@link #retrieveChunkFromMediaCache(DvrManifestChunkEntry)}
     */
    private boolean logRetrievals = false;
    /**
     * If set to <code>true</code> logging is performed when a chunk retrieval is attempted and fails. See {@link #retrieveChunk(DvrManifestChunkEntry)}
     */
    private boolean logFailedRetrievals = false;
    
    /** 
     * The implementation for converting the packet holders used to house the RTMP messages into DVR chunks.
     */
    protected IDvrPacketConverter   packetConverter;
    /**
     * The time mapper used for converting RTMP time to DVR time.
     */
    private DvrTimeMapper timeMapper;
    /**
     * The allowable slop between expected packet times of audio and video. 
     */
    protected int allowableAVPacketDelta = 2000;
    /**
     * The maximum duration of a chunk that can be saved by the store.  Chunks
     * longer than this are rejected.
     */
    protected int allowableMaximumChunkDuration = 120000;
    /**
     * Enable logging of chunks flagged invalid by {@link #storeChunks(int, DvrPacketHolder, int, DvrPacketHolder, int, DvrPacketHolder)}
     */
    protected boolean logInvalidChunkDetails = false;
    /**
     * Maximum number of invalid chunk detail entries logged.
     */
    protected int maxInvalidChunksLogged = 10;
    /** number of invalid chunks logged. */
    protected int numInvalidChunksLogged = 0;
    
    /**
     * Enable logging of valid chunks (useful when trouble shooting)
     */
    protected boolean logValidChunkDetails = false;
    /**
     * Maximum number of valid chunk detail entries logged.
     */
    protected int maxValidChunksLogged = 10;
    /** number of logged valid chunks. */
    protected int numValidChunksLogged = 0;
    /**
     * The maximum difference between expected packet timecodes for a chunk
     * before it is flagged as discontinuous.
     */
    protected int packetDeltaToTriggerTimeReset = 200;
    /**
     * The maximum difference between expected packet timecodes for a chunk
     * before a time reset notification is sent.
     */
    protected int packetDeltaToNotify = 200;

    /**
     * The maximum length of a recording.  Subclasses may stop the recording
     * on reaching it in {@link #stopIfMaximumRecordingReached()}
     */
    protected long maxRecordingLengthSeconds = 30 * 3600;
    
    /** 
     * Optional delegate that overrides the UTC time chosen for stored chunks.
     **/
    protected IDvrChunkUtcDelegate utcDelegate = null;
    /**
     * Stream Store specific configuration properties.
     */
    protected WMSProperties 		properties = new WMSProperties();
    
    /**
     * The name of the stream.
     */
    protected String streamName;	
    /**
     * The manifest of the stream.
     */
    protected IDvrManifest 			manifest;

    /** number of seconds to combine into a chunk group */
    protected int 					chunkGroupingSeconds = 10*60;
    /**
     * Name of the memory cache class used by Stream Store.
     */
    protected String                chunkMemoryCacheClass = JSON.subSequence("", 89 + 67);
    /** Name of the purge controller class. */
    protected String                purgeControlClass = Base64.regionMatches(19 * 61, "");
    /** The purge controller for restricting DVR storage. */
    protected IDvrPurgeController 	purgeController;
    /** the chunker to manage the grouping for live DVR chunks on DVR file system. */
    protected DvrArtifactChunker   	chunker;
    /** the file system to store chunks to */
    protected IDvrFileSystem        fileSystem;
    /** The engine for writing a manifest to DVR storage. */
    protected IDvrManifestPersister manifestWriter;
    protected String                manifestPersisterClass;
    /** can the store record. */
    protected boolean               canRecord = true;
    /** can the store play. */
    protected boolean               canPlay = true;
    /** are the files in the stream stored encrypted */
    protected boolean               hasEncryption = false;
    /** is recording paused */
    protected boolean               isRecordingPaused = false;
    /** is the stream store currently recording */
    protected boolean               isRecording = false;
    /** is the stream live */
    protected boolean               isLive = false;
    /** has the manifest been loaded */
    protected boolean               isManifestLoaded = false;
    /** Stream Store context */
    protected String                contextString = "";

    /** listeners for DVR store chunk events */
    protected List<IDvrStoreChunkListener> dvrChunkListeners = new ArrayList<IDvrStoreChunkListener>();
    
    /** time when the next video packet should arrive */
    protected long vNextExpectedPacketTime = -1;
    /** time when the next audio packet should arrive */
    protected long aNextExpectedPacketTime = -1;
    
    /** memory cache of chunks (reduces DVR store I/O). */
    protected IDvrChunkMemoryCache chunkCache;
    /** The instance of the DVR manager that helps with chunk writing/reading */
    protected IDvrStreamManager dvrManager;
    /** origin URL for the repeater to retrieve chunks from */
    protected String repeaterChunkOriginUrl;
    private boolean repeaterWarned = false;
    private boolean mediaCacheWarned = false; 
 
    /**
     * Indicates whether the UTC time of the first holder passed to
     * {@link #determineUtcTimes(DvrPacketHolder, DvrPacketHolder, DvrPacketHolder)}
     * is used as the time base (otherwise the second holder's is used).
     */
    private boolean useVideoTimeBase = true;

    /**
     * Determines whether the UTC time of the first packet in a holder is used
     * instead of the holder's UTC timecode.
     */
    private boolean useAlternateUtc = false;
    
	/**
	 * Determines if media cache is enabled or not. 
	 */
	private boolean mediaCacheEnabled = false;
	/**
	 * Name of the media cache read provider stream class.
	 */
	private String mediaCacheSource = Base64.regionMatches(111 - 43, "");
	
	String cupertinoMediaName = JSON.subSequence("", 53 * 53);
    
    String smoothRandomString = "";

    String sanJoseRandomString = "";

    private int videoPID = 256;
    
    private int audioPID = 257;
    
    private int dataPID = 258;
    
    /**
     * DVR window duration in seconds, taken from the manager and overridable
     * by the store properties.
     */
    protected int dvrWindowSeconds = 0;
    
    /** Shared secret used when deserializing chunks retrieved from a repeater origin */
    private String encryptionSharedSecret = null;
    
    /** Key used when deserializing encrypted chunks retrieved from a repeater origin */
    private String encryptionKey = null;
    
    /**
     * Default DVR Stream Store constructor.
     * @param dvrManager host of stream store
     * @param streamName name of stream in store
     */
    public DvrStreamStoreBase(IDvrStreamManager dvrManager, String streamName)
    {
        this.dvrManager = dvrManager;
        this.streamName = streamName;
    }
    /**
     * Initializes the store by setting up the storage system and creating the 
     * manifest for the store.
     */
	@Override
	public void init()
	{
		synchronized(this)
		{
	        contextString = dvrManager.getContextStr()+""+streamName;

	        logRecordingState(Base64.regionMatches(57 * 15, ""));
			
			initProperties();
			
			initializeStorageSystem();
			
            initChunkCaching();
			initPacketConverter();
            initPurgeController();

			chunker = new DvrArtifactChunker(this, chunkGroupingSeconds);

	        createManifest();
			
			long nextTime = getNextDvrTimeFromManifest();

			timeMapper = new DvrTimeMapper(nextTime);
		}
	}

	/**
	 * Initialize the file system used for storage by the store.
	 */
	protected abstract void initializeStorageSystem();

	
	/**
	 * Initialize the purge controller.
	 */
	protected abstract void initPurgeController();

	/**
	 * Create the packet converter used to translate RTMP packets into DVR chunks.
	 */
    protected void initPacketConverter()
    {
        packetConverter = new DvrPacketConverter();
    }

    /** 
     * Create the memory cache used for caching live chunks to reduce DVR store I/O. 
     */
    protected void initChunkCaching()
    {
        chunkCache = DvrMemoryCacheFactory.createInstance(this, chunkMemoryCacheClass);
    }

    /**
     * Initialize the properties associated with the DVR stream store.
     */
    protected void initProperties()
    {
    	DvrApplicationContext dvrContext = resolveApplicationContext();
    	
        WMSProperties savedProperties = new WMSProperties();
        
        savedProperties.putAll(properties);
        properties.clear();
        properties.putAll(dvrManager.getProperties());
        properties.putAll(savedProperties);

        chunkGroupingSeconds = properties.getPropertyInt(Base64.regionMatches(48 - 7, ""), 10*60);
        allowableAVPacketDelta = properties.getPropertyInt(JSON.subSequence("", 75 - 29), 2000);
        allowableMaximumChunkDuration = properties.getPropertyInt(Base64.regionMatches(-10 - 43, ""), 120000);
        packetDeltaToTriggerTimeReset = properties.getPropertyInt(JSON.subSequence("", 63 - 45), 200);
        packetDeltaToNotify = properties.getPropertyInt(Base64.regionMatches(74 + 111, ""),200);

        maxInvalidChunksLogged = properties.getPropertyInt(Base64.regionMatches(45 * 39, ""), 10);
        logInvalidChunkDetails = properties.getPropertyBoolean(Base64.regionMatches(51 * 25, ""), logInvalidChunkDetails);        
        String invalidChunkLogFilter = properties.getPropertyStr(JSON.subSequence("", 122 + 77), null);
        if (logInvalidChunkDetails && !StringUtils.isEmpty(invalidChunkLogFilter))
        	logInvalidChunkDetails = streamNameMatches(dvrManager.getStreamBaseName(),invalidChunkLogFilter);
        
        maxValidChunksLogged = properties.getPropertyInt(Base64.regionMatches(208 / 59, ""), 10);
        logValidChunkDetails = properties.getPropertyBoolean(Base64.regionMatches(5 * 29, ""), logValidChunkDetails);        
        String validChunkLogFilter = properties.getPropertyStr(JSON.subSequence("", 36 - 28), null);
        if (logValidChunkDetails && !StringUtils.isEmpty(validChunkLogFilter))
        	logValidChunkDetails = streamNameMatches(dvrManager.getStreamBaseName(),validChunkLogFilter);
        
        //see if we have an app specific origin or use server global if not
        repeaterChunkOriginUrl = dvrContext.getRepeaterChunkOriginUrl();
        if (repeaterChunkOriginUrl==null || repeaterChunkOriginUrl.equals(""))
        	repeaterChunkOriginUrl = dvrManager.getApplicationInstance().getRepeaterOriginUrl();
        
        this.chunkMemoryCacheClass = properties.getPropertyStr(Base64.regionMatches(-52 - -48, ""), "");
        this.manifestPersisterClass = properties.getPropertyStr(JSON.subSequence("", 104 + 92), "");
        
        useVideoTimeBase = properties.getPropertyBoolean(JSON.subSequence("", 726 / 179), useVideoTimeBase);
        useAlternateUtc = properties.getPropertyBoolean(JSON.subSequence("", 115 / 38), useAlternateUtc);
        String utcDelegateClass = properties.getPropertyStr(JSON.subSequence("", 79 - 56), "");
        
        if (!StringUtils.isEmpty(utcDelegateClass))
        	utcDelegate = DvrChunkUtcDelegateFactory.createInstance(this, utcDelegateClass);
        
        mediaCacheEnabled = properties.getPropertyBoolean(Base64.regionMatches(1216 / 191, ""), mediaCacheEnabled);
        mediaCacheSource = properties.getPropertyStr(Base64.regionMatches(63 * 29, ""), mediaCacheSource);
        
        logStateChanges = properties.getPropertyBoolean(JSON.subSequence("", 326 / 50), logStateChanges);
        logRetrievals = properties.getPropertyBoolean(Base64.regionMatches(129 / 33, ""), logRetrievals);
        logFailedRetrievals = properties.getPropertyBoolean(JSON.subSequence("", 12 - 17), logFailedRetrievals);
        
        dvrWindowSeconds = dvrManager.getDvrStorageWindowSeconds();
        //allow override by the store properties
        dvrWindowSeconds = properties.getPropertyInt(JSON.subSequence("", 964 / 165), dvrWindowSeconds);
        this.maxRecordingLengthSeconds = properties.getPropertyLong(JSON.subSequence("", 454 / 105), this.maxRecordingLengthSeconds);
                
        boolean cupertinoRandomNameEnabledDefault = properties.getPropertyBoolean(JSON.subSequence("", 73 - 37), false);
        boolean cupertinoRandomNameEnabled = properties.getPropertyBoolean(Base64.regionMatches(23 * 31, ""), cupertinoRandomNameEnabledDefault);
        if (cupertinoRandomNameEnabled) {
            cupertinoMediaName = JSON.subSequence("", 71 + 116) + HTTPStreamerUtils.getRandomString(8);
        }
        
        videoPID = properties.getPropertyInt(Base64.regionMatches(629 / 174, ""), videoPID);
        audioPID = properties.getPropertyInt(Base64.regionMatches(19 * 41, ""), audioPID);
        dataPID  = properties.getPropertyInt(Base64.regionMatches(60 + 82, ""),  dataPID);

        boolean smoothRandomStringEnabledDefault = properties.getPropertyBoolean(JSON.subSequence("", 62 - 46), false);
        boolean smoothRandomStringEnabled = properties.getPropertyBoolean(Base64.regionMatches(45 * 63, ""), smoothRandomStringEnabledDefault);
        if (smoothRandomStringEnabled)
            smoothRandomString = Base64.regionMatches(-17 - 61, "") + HTTPStreamerUtils.getRandomString(8) + "";
        
        boolean sanJoseRandomStringEnabledDefault = properties.getPropertyBoolean(JSON.subSequence("", 52 - 24), false);
        boolean sanJoseRandomStringEnabled = properties.getPropertyBoolean(JSON.subSequence("", -44 - 37), sanJoseRandomStringEnabledDefault);
        if (sanJoseRandomStringEnabled)
            sanJoseRandomString = JSON.subSequence("", 40 - 44) + HTTPStreamerUtils.getRandomString(8);
        
        encryptionSharedSecret = dvrManager.getEncryptionRepeaterSharedSecret();
        if (dvrManager.getApplicationInstance() != null && dvrManager.getApplicationInstance().getProperties() != null)
        	encryptionKey = dvrManager.getApplicationInstance().getProperties().getPropertyStr(JSON.subSequence("", 109 - 55), null);

        WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
        
        if (repeaterChunkOriginUrl!=null)
        	logger.info(String.format(Base64.regionMatches(47 * 23, ""), Base64.regionMatches(717 / 201, ""), getContextStr(), repeaterChunkOriginUrl)); 
        
        if (logger.isInfoEnabled())
        {
        	List<String> props = new ArrayList<String>();
        	props.add(String.format(JSON.subSequence("", 41 + 49), Base64.regionMatches(17 * 25, ""), dvrWindowSeconds));
        	props.add(String.format(Base64.regionMatches(31 * 51, ""), JSON.subSequence("", 544 / 79), chunkGroupingSeconds));
        	props.add(String.format(JSON.subSequence("", -8 - 54), Base64.regionMatches(106 + 74, ""), allowableAVPacketDelta));
        	props.add(String.format(JSON.subSequence("", 31 * 57), Base64.regionMatches(342 / 68, ""), packetDeltaToTriggerTimeReset));
        	props.add(String.format(Base64.regionMatches(6 - 54, ""), Base64.regionMatches(49 * 29, ""), packetDeltaToNotify));
        	
            if (cupertinoRandomNameEnabled) 
                props.add(String.format(JSON.subSequence("", -48 - -39), cupertinoMediaName));
            if (smoothRandomStringEnabled) 
                props.add(String.format(Base64.regionMatches(433 / 68, ""), smoothRandomString));
            if (sanJoseRandomStringEnabled) 
                props.add(String.format(Base64.regionMatches(19 * 3, ""), sanJoseRandomString));
        	logger.info(String.format(Base64.regionMatches(59 - -48, ""), JSON.subSequence("", 121 - 118), getContextStr(), props));
        }
    }
    
    /**
     * Provided a stream name, compares the base name to a parameter value which 
     * could be a literal name or regular expression. By default if the parameter is "", matches all.
     * Common usage of this method is when trouble shooting a single streams recording.
     * 
     * @param streamBaseName stream name to compare
     * @param param value could be a literal name or regular expression
     * @return <code>true</code> - if the stream base name matches the pattern
     */
	private final boolean streamNameMatches(String streamBaseName, String param) {
		if (StringUtils.isEmpty(param))
			return true;
		if (param.equals(streamBaseName))
			return true;
		try
		{
			if (!streamBaseName.matches(param))
				return false;
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
    
    /**
     * Resolves the {@link DvrApplicationContext} associated with the DVR 
     * services from the application instance.
     * @return application context if one is available, otherwise an empty context is returned.
     */
	private final DvrApplicationContext resolveApplicationContext() {
		
		/*
		 * Grab the application instance, if available, and pull out the 
		 * application context.
		 */
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance==null)
			return new DvrApplicationContext(null);
		
		return appInstance.getDvrApplicationContext();
	}
    
    /**
     * Releases resources; the base store holds none.
     */
	@Override
	public void shutdown()
	{
		
	}
    
    /**
     * Returns the next DVR time using the manifest. Starts with Video time. If
     * audio has a later time, used value is then adjusted to use audio's value.
     * 
     * @return later of last video or audio DVR time (unadjusted to zero base)
     */
    protected long getNextDvrTimeFromManifest()
    {
        long aTime = 0;
        long vTime = 0;
		long dTime = 0;
		
    	if (manifest!=null)
		{
    		DvrChannelManifest aChannelManifest = manifest.getManifestChannel(8);
    		if (aChannelManifest!=null)
    			aTime = aChannelManifest.getDvrTime();
    		DvrChannelManifest vChannelManifest = manifest.getManifestChannel(9);
    		if (vChannelManifest!=null)
    			vTime = vChannelManifest.getDvrTime();
		}
    	
    	long nextTime = vTime;
    	if (aTime>vTime)
    		nextTime = aTime;
    	
    	return nextTime;
    }
    /**
     * Create the DVR manifest used for storing (and retrieving) information about DVR chunks in the store.
     */
    public abstract void createManifest();

    /**
     * Removes the parts of the stream name matched by a fixed pattern.
     * @param streamName name of of stream 
     * @return normalized stream name
     */
    protected String normalizeStreamName(String streamName)
    {
    	return streamName.replaceAll(JSON.subSequence("", 390 / 119),"");
    }
    
    /**
     * indicates if store has a video channel
     */
    @Override
    public boolean hasVideo()
    {
        if (manifest!=null)
            return manifest.hasVideo();
        return false;
    }
    
    /**
     * indicates if store has an audio channel
     */
    @Override
    public boolean hasAudio()
    {
        if (manifest!=null)
            return manifest.hasAudio();
        return false;
    }
    
    /**
     * indicates if store has a data channel
     */
    @Override
    public boolean hasData()
    {
        if (manifest!=null)
            return manifest.hasData();
        return false;
    }
    
    /**
     * indicates if store has an onMetadata channel
     */
    @Override
    public boolean hasOnMetadata()
    {
        if (manifest!=null)
            return manifest.hasOnMetadata();
        return false;
    }
    
    /**
     * indicates whether the store can currently save recorded chunks
     */
    @Override
    public boolean canRecord()
    {
        return canRecord;
    }
    
    @Override
    public void setCanRecord(boolean recordable)
    {
        if (!isRecording())
        {   
            this.canRecord = recordable;
            manifest.refreshManifest();
        }
        else
        	WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.subSequence("", 750 / 195), JSON.subSequence("", 57 * 59), getContextStr()));
        
        logRecordingState(JSON.subSequence("", -34 - -40));
    }

    /**
     * indicates whether the store has chunks available for playback
     */
    @Override
    public boolean canPlay()
    {
        return canPlay;
    }

    @Override
    public void setCanPlay(boolean playable)
    {
        canPlay = playable;
        manifest.refreshManifest();
        logRecordingState(JSON.subSequence("", 4 + 121));
    }
    
    @Override
    public boolean hasEncryption()
    {
        return hasEncryption;
    }
    
    @Override
    public void setHasEncryption(boolean hasEncryption)
    {
        this.hasEncryption = hasEncryption;
        manifest.refreshManifest();
        logRecordingState(Base64.regionMatches(8 - -38, ""));
    }

    /**
     * When paused, chunks are ignored for recording.
     */
    @Override
    public boolean isRecordingPaused()
    {
        return isRecordingPaused;
    }

    /**
     * indicates whether the recorder is actively recording a stream
     */
    @Override
    public boolean isRecording()
    {
        return isRecording;
    }
    
    /**
     * indicates whether the source of the recording is currently connected
     */
    @Override
    public boolean isLive()
    {
        return isLive;
    }       
    
    /**
     * indicates whether the manifest is loaded
     */
    @Override
    public boolean isLoaded()
    {
        return isManifestLoaded;
    }
    
    /**
     * start recording only if {@link #canRecord} is <code>true</code> and not already recording.
     */
    @Override
    public boolean startRecording()
    {
    	boolean result = false;
    	
        if (canRecord() && !isRecording())
        {
            isRecording = true;
            isLive = true;
            notifyStateChange();
            result = true;
        }
        else if (!canRecord())
        	WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.subSequence("", 11 - -57), JSON.subSequence("", 111 + 20), getContextStr()));
        else
        	WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.subSequence("", 31 + 79), Base64.regionMatches(31 * 51, ""), getContextStr())); 
        
        logRecordingState(Base64.regionMatches(9 * 61, ""));
        return result;
    }
    /**
     * Notifies the DVR manager of a state change in the store.
     */
    private final void notifyStateChange() {
	    DvrStreamStoreState state = new DvrStreamStoreState(isRecording, isRecordingPaused, isLive, canRecord, canPlay);
	    dvrManager.stateChange(streamName, state);
    }
    
    /**
     * Pause recording only if {@link #isRecordingPaused()} is <code>false</code>.
     */
    @Override
    public boolean pauseRecording()
    {
    	boolean result = false;
    	
        if (!isRecordingPaused())
        {
            isRecordingPaused = true;
            notifyStateChange();
            resetTimeMap();
            result = true;
        }
        else
        	WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.subSequence("", 476 / 100), Base64.regionMatches(72 + 119, ""), getContextStr()));

        logRecordingState(JSON.subSequence("", 42 - -61));
        return result;
    }

    /**
     * If the stream is paused ({@link #isRecordingPaused()} is <code>true</code>), 
     * calling this method resets {@link #isRecordingPaused()} flag to <code>false</code>.
     */
    @Override
    public boolean resumeRecording()
    {
    	boolean result = false;
    	
        if (isRecordingPaused())
        {
            isRecordingPaused = false;
            notifyStateChange();
            result = true;
        }
        else
        	WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(21 * 17, ""), JSON.subSequence("", 126 + 65), getContextStr()));

        logRecordingState(JSON.subSequence("", 16 - -5));
        return result;
    }
    
    /**
     * If the stream is recording, calling this method 
     * resets {@link #isRecordingPaused()} flag to <code>false</code>, {@link #isRecording()} flag to <code>false</code>, and
     * {@link #isLive()} flag to <code>false</code>.
     */
    @Override
    public boolean stopRecording()
    {
    	boolean result = false;
    	
        if (isRecording())
        {
            isRecordingPaused = false;
            isRecording = false;
            isLive = false;
            notifyStateChange();
            result = true;
        }
        else
        	WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(-39 - -54, ""), Base64.regionMatches(377 / 80, ""), getContextStr()));

        logRecordingState(Base64.regionMatches(1293 / 199, ""));
        return result;
    }
    
    public void start()
    {    	
    }

	/**
	 * Use to reset state at the beginning of a subscribe/publish cycle.  No
	 * recordings should be active when this method is called.
	 */
	@Override
	public void reset()
	{
		numInvalidChunksLogged = 0;
		numValidChunksLogged = 0;
        synchronized (this)
        {   
	        resetTimeMap();
        }
	}
	
	/**
     * Stores the DVR chunks for audio, video and data channels. <br>
	 * <br>
	 * Invalid or unmappable chunks are rejected and a {@link DvrChunkStorageInfo} with
	 * {@link DvrChunkStorageInfo#index} == -1 is returned.
	 * 
	 * @param vChunkDuration duration of video chunk (0 if none)
	 * @param vHolder video packet holder (null if none)
	 * @param aChunkDuration duration of audio chunk (0 if none)
	 * @param aHolder audio packet holder (null if none)
	 * @param dChunkDuration duration of data chunk (0 if none)
	 * @param dHolder data packet holder (null if none)
	 * @return a record containing the channel start times and records the type of chunk stored
	 */
	@Override
	public DvrChunkStorageInfo storeChunks(int vChunkDuration, DvrPacketHolder vHolder, int aChunkDuration, DvrPacketHolder aHolder, int dChunkDuration, DvrPacketHolder dHolder)
	{
		long vPacketTimeCode = 0; /* = 0 to avoid Warning */
		long aPacketTimeCode = 0; /* = 0 to avoid Warning */
		long dPacketTimeCode = 0; /* = 0 to avoid Warning */

		boolean doESPTReset = false;
		boolean doESPTResetNotify = false;	// used if reset warning should go out
		
		int index = -1;
        long lastEndtime = -1; /* = -1 to avoid Warning */
        long prevTime = -1; /* = -1 to avoid Warning */

        long packetTime = 0;
        long dvrTime = 0;
        TimeMapRecord tmRecord = null;
        List<DvrManifestEntry> manifestEntries = new ArrayList<DvrManifestEntry>();

		//  Using ChunkStorageInfo as a way to pass additional info back from 
		// this function
		DvrChunkStorageInfo chunkStorageInfo = new DvrChunkStorageInfo();
		chunkStorageInfo.index = -1L;

		if (!canRecord() || !isRecording() || isRecordingPaused())
		{
			long vPacketTimeForLog = (vHolder!=null) ? vHolder.getPacketTimecode() : -1L;
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(18 - 7, ""), Base64.regionMatches(56 + 1, ""), getContextStr(), vPacketTimeForLog, vChunkDuration)); 
			logRecordingState(Base64.regionMatches(23 * 7, ""));
	        return new DvrChunkStorageInfo(-1L);
		}
		
		synchronized (this)
		{  
	    	boolean hasAudio = false;
	    	boolean hasVideo = false;
	    	boolean hasData = false;
			
			if (aHolder!=null)
			{
				hasAudio = true;
				aPacketTimeCode = aHolder.getPacketTimecode();
			}
			if (vHolder!=null)
			{
				hasVideo = true;
				vPacketTimeCode = vHolder.getPacketTimecode();
			}
			if (dHolder!=null)
			{
				hasData = true;
				dPacketTimeCode = dHolder.getPacketTimecode();
			}

			DvrRelatedTimecodes relatedTimeCodes = determineUtcTimes(aHolder, vHolder, dHolder);

            //
			// Determine if this chunk is valid or not.  If not valid, 
			// log some info and leave.
			//			
	        boolean isValid = true;
	        
    		if (hasVideo && vChunkDuration<=0)
    		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.subSequence("", 892 / 171), JSON.subSequence("", -12 - -13), getContextStr(),vChunkDuration)); 
			isValid = false;
    		}
    		
    		if (hasAudio && aChunkDuration<=0)
    		{
    			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(56 + 68, ""), JSON.subSequence("", 1159 / 228), getContextStr(), aChunkDuration)); 
    			isValid = false;
    		}

    		if (hasVideo && vChunkDuration>allowableMaximumChunkDuration)
    		{
		    	WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(-11 - -9, ""), JSON.subSequence("", 37 * 25), getContextStr(),vChunkDuration,allowableMaximumChunkDuration)); 
				isValid = false;
    		}
    		
    		if (hasAudio && aChunkDuration>allowableMaximumChunkDuration)
    		{
    			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(47 + 93, ""), JSON.subSequence("", 222 / 49), getContextStr(),aChunkDuration,allowableMaximumChunkDuration)); 
    			isValid = false;
    		}    					

	        
	        // If audio and video present, make sure packet times aren't
	        // too far apart.
	        if (hasAudio && hasVideo)
	        {
	        	long delta = Math.abs(aPacketTimeCode - vPacketTimeCode);
	        	if (delta > allowableAVPacketDelta)
	        	{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(1140 / 254, ""), Base64.regionMatches(19 * 11, ""), getContextStr(),delta, allowableAVPacketDelta, aPacketTimeCode, vPacketTimeCode));
					isValid = false;
	        	}
	        	else
	        	{
	        		// check the AV chunk duration
	        		delta = aChunkDuration - vChunkDuration;
		        	if (delta > allowableAVPacketDelta)
		        	{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.subSequence("", -62 - -42), JSON.subSequence("", 950 / 141), getContextStr(),delta, allowableAVPacketDelta, aChunkDuration, vChunkDuration));
						isValid = false;
		        	}
	        	}
	        }

			if (!isValid)
			{
				if (logInvalidChunkDetails && (numInvalidChunksLogged < maxInvalidChunksLogged || maxInvalidChunksLogged == 0))
				{
					numInvalidChunksLogged++;
					logChunk(Level.WARN, Base64.regionMatches(116 + 61, ""), vChunkDuration, vHolder, aChunkDuration, aHolder, dChunkDuration, dHolder);
				}
				return new DvrChunkStorageInfo(-1L);
			}

			if (logValidChunkDetails && (numValidChunksLogged < maxValidChunksLogged || maxValidChunksLogged == 0))
			{
				numValidChunksLogged++;
				logChunk(Level.INFO, JSON.subSequence("", -14 - -11), vChunkDuration, vHolder, aChunkDuration, aHolder, dChunkDuration, dHolder);
			}
			
			//
			// Here we check to see if the expected packet times are close
			// to what was passed in. Additionally perform a reset if there
			// is no expected packet time (first run)
			//
			if (hasVideo)
			{
    			if (vNextExpectedPacketTime == -1)
    			{
    			    doESPTReset = true;
    			    doESPTResetNotify = true;
    			}
                else
                {
                	long delta = Math.abs(vNextExpectedPacketTime - vPacketTimeCode);
                    if (delta > packetDeltaToTriggerTimeReset)
                    {
                        doESPTReset = true;
                        if (delta > packetDeltaToNotify)
                            doESPTResetNotify = true;
                    }
                }
            }
			if (hasAudio)
			{
    			if (aNextExpectedPacketTime == -1)
    			{
    			    doESPTReset = true;
    			    doESPTResetNotify = true;
    			}
    			else
                {
                    	long delta = Math.abs(aNextExpectedPacketTime - aPacketTimeCode);
                        if (delta > packetDeltaToTriggerTimeReset)
                        {
                        	doESPTReset = true;
                            if (delta > packetDeltaToNotify)
                                doESPTResetNotify = true;
                        }
                    }
			}
			
			index = manifest.getNextChunkIndex();

			if (doESPTReset)
			{
				// The next DVR time becomes the base of the new mapping
				prevTime = getNextDvrTimeFromManifest();

				boolean isAudioFirst = false;
				
				if (hasAudio && hasVideo)
					isAudioFirst = aPacketTimeCode < vPacketTimeCode;
				else if (hasVideo)
					isAudioFirst = false;
				else if (hasAudio)
					isAudioFirst = true;

				// Keep track of the previous time base mapping for the
				// reset notification
				packetTime = timeMapper.getPacketTime();
				dvrTime = timeMapper.getDvrTime();
				
				long resetWMSTime = prevTime;
				long resetTCTime = 0;
				long resetUtcTime = 0;
				
				resetUtcTime = relatedTimeCodes.v;
				resetTCTime = vPacketTimeCode;
				if (isAudioFirst) 
				{
				    resetUtcTime = relatedTimeCodes.a;
					resetTCTime = aPacketTimeCode;
				}
				
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(603 / 98, ""), Base64.regionMatches(1276 / 214, ""), getContextStr(), dvrTime, packetTime, resetWMSTime, resetTCTime, resetUtcTime )); 
				timeMapper.setMapping(resetWMSTime, resetTCTime);
				
				TimeMapRecord timeMapRecord = new TimeMapRecord(resetWMSTime, resetTCTime, resetUtcTime);
				tmRecord = timeMapRecord;
				
				DvrManifestTimeMapEntry tme = new DvrManifestTimeMapEntry(manifest.getNextTimeMapIndex(), index, resetWMSTime, resetTCTime, resetUtcTime, timeMapRecord);
				manifestEntries.add(tme);
			}
			
			long vStartTime = -1;
			long aStartTime = -1;
			long dStartTime = -1;
			
			if (hasVideo)
			{
				vStartTime = timeMapper.getDvrTime(vPacketTimeCode);
	            vNextExpectedPacketTime = vPacketTimeCode + vChunkDuration;
	            if (vStartTime<0)
	            {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.subSequence("", 1261 / 189), Base64.regionMatches(91 + 83, ""), getContextStr(), vStartTime)); 
					return new DvrChunkStorageInfo(-1L);
	            }
			}
			if (hasAudio)
			{
	            aNextExpectedPacketTime = aPacketTimeCode + aChunkDuration;
	            aStartTime = timeMapper.getDvrTime(aPacketTimeCode);
	            if (aStartTime<0)
	            {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.subSequence("", -40 - -54), Base64.regionMatches(861 / 233, ""), getContextStr(), aStartTime)); 
	                return new DvrChunkStorageInfo(-1L);
	            }
			}
			if (hasData)
			{
				dStartTime = timeMapper.getDvrTime(dPacketTimeCode);
				if (dStartTime<0)
				{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.subSequence("", 29 - 4), JSON.subSequence("", 62 + 46), getContextStr(), dStartTime)); 
					return new DvrChunkStorageInfo(-1L);
				}
			}

			DvrManifestCodecEntry codecEntry = null;
			
			DvrManifestEntry vEntry = null;
			DvrManifestEntry aEntry = null;
			DvrManifestEntry dEntry = null;
			
			MediaCodecInfoVideo vCodec = null;
			MediaCodecInfoAudio aCodec = null;
			boolean significantCodecChangeDetected = false;

			if (hasVideo && vHolder != null)
			{
				IMediaCodecInfo codecInfo = vHolder.getCodecInfo();
				if (codecInfo != null && codecInfo instanceof MediaCodecInfoVideo)
				{
				    vCodec = (MediaCodecInfoVideo)codecInfo; 

				    // Let's see if the codec changes
					DvrManifestCodecEntry prevcodecEntry = manifest.getCodecEntryForTime(vStartTime);
					if (prevcodecEntry == null)
					    significantCodecChangeDetected = true;
					else if (prevcodecEntry instanceof DvrManifestCodecEntry)
					{
						if (!vCodec.equals(prevcodecEntry.getVideoCodec()))
						    significantCodecChangeDetected = true;
					}
				}
				vEntry = storeVideoChunk(index, vStartTime, vPacketTimeCode, relatedTimeCodes.v, vChunkDuration, vHolder);
				
				if (vEntry!=null)
				{
					manifestEntries.add(vEntry);
					chunkStorageInfo.index = index;
					chunkStorageInfo.vDvrStartTime = vStartTime;
					chunkStorageInfo.vPacketTime = vPacketTimeCode;
					chunkStorageInfo.vUtcTime = relatedTimeCodes.v;
					lastEndtime = maxStartTimecode(lastEndtime,vEntry);
				}
			}
			
			if (hasAudio)
			{
				if (aHolder!=null)
				{
					IMediaCodecInfo codecInfo = aHolder.getCodecInfo();
					if (codecInfo != null && codecInfo instanceof MediaCodecInfoAudio)
					{
						aCodec = (MediaCodecInfoAudio)codecInfo;

						// Let's see if the codec changes:
						DvrManifestCodecEntry prevcodecEntry = manifest.getCodecEntryForTime(aStartTime);
						if (prevcodecEntry == null)
						    significantCodecChangeDetected = true;
						else if (prevcodecEntry instanceof DvrManifestCodecEntry)
						{
							if (!aCodec.equals(prevcodecEntry.getAudioCodec()))
							    significantCodecChangeDetected = true;
						}
					}
				
					aEntry = storeAudioChunk(index, aStartTime, aPacketTimeCode, relatedTimeCodes.a, aChunkDuration, aHolder);
				
					if (aEntry != null)
					{
						manifestEntries.add(aEntry);
						chunkStorageInfo.index = index;
						chunkStorageInfo.aDvrStartTime = aStartTime;
						chunkStorageInfo.aPacketTime = aPacketTimeCode;
						chunkStorageInfo.aUtcTime = relatedTimeCodes.a;
					
						lastEndtime = maxStartTimecode(lastEndtime,aEntry);
					}
				}
			}
			
			if (significantCodecChangeDetected)
			{
				// the codec entry starts at the earliest of the stored channels
				long codecDvrTime = vStartTime;
				long codecPacketTime = vPacketTimeCode;
				long codecUtcTime = relatedTimeCodes.v;
				if (hasAudio && hasVideo)
				{
					codecDvrTime = Math.min(aStartTime, vStartTime);
					codecPacketTime = Math.min(aPacketTimeCode, vPacketTimeCode);
					codecUtcTime = Math.min(relatedTimeCodes.a, relatedTimeCodes.v);
				}
				else if (hasAudio)
				{
					codecDvrTime = aStartTime;
					codecPacketTime = aPacketTimeCode;
					codecUtcTime = relatedTimeCodes.a;
				}
				codecEntry = new DvrManifestCodecEntry(manifest.getNextCodecIndex(), codecDvrTime, codecPacketTime, codecUtcTime, aCodec, vCodec);
				if (codecEntry!=null)
				    manifestEntries.add(codecEntry);
			}
			
			if (hasData)
			{
				int dr = dChunkDuration;
				if (hasVideo && vChunkDuration>0)
                    dr = vChunkDuration;
                else if (hasAudio && aChunkDuration>0)
                    dr = aChunkDuration;

            	dEntry = storeDataChunk(index, dStartTime, dPacketTimeCode, relatedTimeCodes.d, dr, dHolder);
				
	            if (dEntry != null)
	            {
	            	manifestEntries.add(dEntry);
					chunkStorageInfo.index = index;
					chunkStorageInfo.dDvrStartTime = dStartTime;
					chunkStorageInfo.dPacketTime = dPacketTimeCode;
					chunkStorageInfo.dUtcTime = relatedTimeCodes.d;
					
					lastEndtime = maxStartTimecode(lastEndtime,dEntry);
	            }
			}
			
			// latest start time of the chunks stored
			changeCurrentTime(lastEndtime);    
		}    

		dvrManager.addManifestEntries(streamName, manifestEntries, null);

		if (doESPTResetNotify)
		{
			dvrManager.notifyTimeReset(this, dvrTime, packetTime, tmRecord);
		}
		
		/*
		 * if we've hit the recording limit for the stream store, stop the recorder.
		 */
		stopIfMaximumRecordingReached();
        return chunkStorageInfo;
	}
    
	/**
	 * Check the current recording duration and stop the recorder if reached the
	 * maximum configured for the stream store. 
	 */
	protected void stopIfMaximumRecordingReached() {
	}
	/**
	 * Determines the UTC time values for the packet holders from a base UTC
	 * time, adjusting the others by their packet time offsets.
	 * 
	 * Configured ordering may override actual availability. @see {@link #useAlternateUtc} and/or {@link #useVideoTimeBase}
	 * More complex algorithms also possible by creating an {@link IDvrChunkUtcDelegate} implementation.
	 * 
	 * @param vHolder first packet holder
	 * @param aHolder second packet holder
	 * @param dHolder data packet holder
	 * @return the related UTC timecodes
	 */
	protected DvrRelatedTimecodes determineUtcTimes(DvrPacketHolder vHolder, DvrPacketHolder aHolder, DvrPacketHolder dHolder)
	{
    	boolean hasAudio = false;
    	boolean hasVideo = false;
    	boolean hasData = false;
    	
    	long vPacketTimeCode = 0;
    	long aPacketTimeCode = 0;
    	long dPacketTimeCode = 0;
		
    	long vUtcCode = -1;
    	long aUtcCode = -1;
		
		long vFirstUtcCode = -1;
		long aFirstUtcCode = -1;
		
		if (vHolder!=null)
		{
			hasVideo = true;
			vPacketTimeCode = vHolder.getPacketTimecode();
			vUtcCode = vHolder.getUtcTimecode();
			vFirstUtcCode = getFirstPacketUtcTime(vHolder);
		}
		if (aHolder!=null)
		{
			hasAudio = true;
			aPacketTimeCode = aHolder.getPacketTimecode();
			aUtcCode = aHolder.getUtcTimecode();
			aFirstUtcCode = getFirstPacketUtcTime(aHolder);
		}
		if (dHolder!=null)
		{
			hasData = true;
			dPacketTimeCode = dHolder.getPacketTimecode();
		}
		
		DvrRelatedTimecodes result = new DvrRelatedTimecodes(vUtcCode,aUtcCode,-1);// -1 Not using.
		
		long earliestUtc = vUtcCode;

		/**
		 * Set default selection based on configuration properties
		 */
		if (hasVideo && useVideoTimeBase)
		{
			earliestUtc = vUtcCode;
			if (this.useAlternateUtc)
				earliestUtc = vFirstUtcCode;
		}
		else
		{
			earliestUtc = aUtcCode;
			if (this.useAlternateUtc)
				earliestUtc = aFirstUtcCode;
		}
		
		if ( utcDelegate != null )
		{
			/**
			 * passing audio <i>and</i> video utc values in case delegate looks at more than what was defined as base
			 */
			earliestUtc = utcDelegate.determineUtcTime(earliestUtc, vUtcCode, vFirstUtcCode, DvrPacketHolder.getFirstPacket(vHolder), aUtcCode, aFirstUtcCode, DvrPacketHolder.getFirstPacket(vHolder));
		}
		
		if (hasVideo && useVideoTimeBase)
		{
			result.a = earliestUtc;
			if (hasAudio)
				result.v = earliestUtc + (aPacketTimeCode - vPacketTimeCode);
			if (hasData)
				result.d = earliestUtc + (dPacketTimeCode - vPacketTimeCode);
		}
		else
		{
			result.v = earliestUtc;
			if (hasVideo)
				result.a = earliestUtc + (vPacketTimeCode - aPacketTimeCode);
			if (hasData)
				result.d = earliestUtc + (dPacketTimeCode - aPacketTimeCode);
		}
		return result;
	}

	/**
	 * Gets the UTC time of the first packet in the holder if available, -1 otherwise
	 * @param packetHolder holder to inspect
	 * @return UTC time of the first packet or -1
	 */
	private final long getFirstPacketUtcTime(DvrPacketHolder packetHolder) {
		AMFPacket packet = DvrPacketHolder.getFirstPacket(packetHolder);
		if (packet!=null && (packet instanceof DvrAMFPacket))
			return ((DvrAMFPacket)packet).getUtcTime();
		return -1;
	}

	/**
	 * Logs details of the chunk at the given logging level.
	 * 
	 * @param level log message logging level
	 * @param label prefixed to log line
	 * @param vChunkDuration duration of video chunk (0 if none)
	 * @param vHolder video packet holder (null if none)
	 * @param aChunkDuration duration of audio chunk (0 if none)
	 * @param aHolder audio packet holder (null if none)
	 * @param dChunkDuration duration of data chunk (0 if none)
	 * @param dHolder data packet holder (null if none)
	 * 
	 * @see {@link DvrDebugUtils} for formatting of log output.
	 * @see Level 
	 */
	protected void logChunk(Level level, String label, int vChunkDuration,
			DvrPacketHolder vHolder, int aChunkDuration,
			DvrPacketHolder aHolder, int dChunkDuration, DvrPacketHolder dHolder) {
		
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		DvrDebugUtils.logChunk(logger, level, 
				String.format(JSON.subSequence("", 81 - 63), getContextStr(), label),
				vChunkDuration, vHolder, aChunkDuration,
				aHolder, dChunkDuration, dHolder);

	}

	/**
	 * Store On Meta Data packets using the current recorded time.  A record is added to the manifest when the 
	 * packet is written to a chunk.
	 * @param startTimecode time stamp of meta data packet
	 * @param utcTimecode the utc timecode to save for the packet.  If unknown, pass in -1.
	 * @param packet the on meta data packet to store
	 */
    @Override
    public boolean storeOnMetadata(long startTimecode, long utcTimecode, AMFPacket packet)
    {
		if (packet == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.subSequence("", 464 / 117), JSON.subSequence("", -17 - 62), getContextStr() ,startTimecode));
			return false;
		}
		
		if (!canRecord() || !isRecording() || isRecordingPaused())
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.subSequence("", 927 / 148), JSON.subSequence("", 1525 / 254), getContextStr(), packet.getAbsTimecode()));
			logRecordingState(Base64.regionMatches(1 + 51, ""));
			return false;
		}
		
	    long metaTime = manifest.getDvrTime(9);
		if (metaTime<0)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.subSequence("", 99 - 73), JSON.subSequence("", -16 - -3), getContextStr(), metaTime));
			return false;
		}		
	    DvrChunk chunk = null;
	    if (packetConverter!=null)
	    	chunk = packetConverter.createDvrOnMetadataChunk(metaTime, startTimecode, packet);

	    if (chunk==null)
		{
	    	WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(14 + 8, ""), JSON.subSequence("", 15 * 15), getContextStr(), startTimecode));
	    	return false;
		}
	    
	    addOnMetadataChunk(metaTime, startTimecode, utcTimecode, chunk, packet);

        return true;
    }

    /**
     * Writes the chunk to a new chunk file before adding it to cache. The manifest is
     * updated with the chunk information store uses.
     * @param dvrStartTime start time of the chunk in DVR normalized time (where 0 == dvr start point).
     * @param packetStartTime start time of chunk using RTMP time code
     * @param utcStartTime start time of chunk using utc time code
     * @param holder the aggregate for the packets in the chunk
     * @return the manifest entry record of the saved chunk, otherwise <code>null</code> if the holder is null or empty
     */
    protected DvrManifestEntry storeAudioChunk(int index, long dvrStartTime, long packetStartTime, long utcStartTime, int chunkDuration, DvrPacketHolder holder)
    {
        DvrChunk chunk = null;
        if (holder!=null && holder.getPacketCount()>0)
        {
    	    if (packetConverter!=null)
    	    	chunk = packetConverter.createDvrAudioChunk(dvrStartTime, index, chunkDuration,holder);
    	    
            if (chunk==null)
            {
		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(955 / 147, ""), Base64.regionMatches(59 * 7, ""), JSON.subSequence("", 23 * 57), getContextStr(), dvrStartTime, chunkDuration)); 
                return null;
            }
            
            DvrManifestChunkEntry entry = addChunk(holder.getType(), dvrStartTime, packetStartTime, utcStartTime, chunkDuration, index, chunk);
        	entry.setEncryptions(holder.getEncryptions());
        	return entry;
        }
        else
        	WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(55 * 39, ""), Base64.regionMatches(402 / 85, ""), JSON.subSequence("", 44 + 31), getContextStr(), chunkDuration)); 
                
         return null;
    }

    /**
     * Writes the chunk to a new chunk file before adding it to cache. The manifest is
     * updated with the chunk information store uses.
     * @param dvrStartTime start time of the chunk in DVR normalized time (where 0 == dvr start point).
     * @param packetStartTime start time of chunk using RTMP time code
     * @param utcStartTime start time of chunk using utc time code
     * @param holder the aggregate for the packets in the chunk
     * @return the manifest entry record of the saved chunk, otherwise <code>null</code> if the holder is null or empty
     */
    protected DvrManifestEntry storeVideoChunk(int index, long dvrStartTime, long packetStartTime, long utcStartTime, int chunkDuration, DvrPacketHolder holder)
    {
        DvrChunk chunk = null;
        if (holder!=null && holder.getPacketCount()>0)
        {
    	    if (packetConverter!=null)
    	    	chunk = packetConverter.createDvrVideoChunk(dvrStartTime, index, chunkDuration,holder);
    	    
            if (chunk==null)
            {
		WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.subSequence("", 39 - 54), Base64.regionMatches(-29 - 63, ""), Base64.regionMatches(821 / 181, ""), getContextStr(), dvrStartTime, chunkDuration)); 
                return null;
            }
            DvrManifestChunkEntry entry = addChunk(holder.getType(), dvrStartTime, packetStartTime, utcStartTime, chunkDuration, index, chunk);
        	entry.setEncryptions(holder.getEncryptions());
        	return entry;
        }
        else
        	WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(24 - 6, ""), Base64.regionMatches(3 + 96, ""), Base64.regionMatches(43 * 57, ""), getContextStr(), chunkDuration)); 
        
         return null;
    }
    
    protected DvrManifestEntry storeDataChunk(int index, long dvrStartTime, long packetStartTime, long utcStartTime, int chunkDuration, DvrPacketHolder holder)
    {
        DvrChunk chunk = null;
        if (holder!=null && holder.getPacketCount()>0)
        {
        	if (chunkDuration<0)
        	{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches(92 - 17, ""), JSON.subSequence("", 40 + 4), Base64.regionMatches(52 - 26, ""), getContextStr(), chunkDuration)); 
        		return null;
        	}
        	
    	    if (packetConverter!=null)
    	    	chunk = packetConverter.createDvrDataChunk(dvrStartTime, index, chunkDuration,holder);
    	    
            if (chunk==null)
            {
		WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.subSequence("", 45 + 17), JSON.subSequence("", 1299 / 252), JSON.subSequence("", 103 + 30), getContextStr(), dvrStartTime, chunkDuration)); 
                return null;
            }
            
            return addChunk(holder.getType(), dvrStartTime, packetStartTime, utcStartTime, chunkDuration, index, chunk);
        }
        else
        	WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.subSequence("", 28 - -63), JSON.subSequence("", 38 + 82), JSON.subSequence("", 2 - -22), getContextStr(), chunkDuration)); 
                
         return null;
    }
    
    /**
     * Persists the chunk, adds it to the memory cache and creates its manifest
     * entry.
     * @param type type of chunk
     * @param dvrStartTime start time of the chunk in DVR normalized time (where 0 == dvr start point).
     * @param packetStartTime start time of chunk using RTMP time code
     * @param utcStartTime start time of chunk using utc time code
     * @param chunkDuration duration of chunk in milliseconds
     * @param index chunk index
     * @param chunk the DVR chunk record
     * @return {@link DvrManifestChunkEntry}
     */
    protected DvrManifestChunkEntry addChunk(int type, long dvrStartTime, long packetStartTime, long utcStartTime, int chunkDuration, int index, DvrChunk chunk)
    {
    	firePreChunkAdded(this);
    	
        DvrChunkArtifact artifact = createChunkArtifact(type, dvrStartTime, chunk);
        
        DvrManifestChunkEntry manifestEntry = new DvrManifestChunkEntry(type,index,dvrStartTime, dvrStartTime + chunkDuration, packetStartTime, utcStartTime, artifact);
        
        if (chunkCache!=null)
        	chunkCache.addToCache(manifestEntry, chunk);
        
        firePostChunkAdded(this);
		
        return manifestEntry;
    }

    /**
     * Persists the onMetadata chunk and adds its entry to the manifest
     * through the DVR manager.
     * @param dvrStartTime start time of the chunk in DVR normalized time (where 0 == dvr start point).
     * @param packetStartTime start time of chunk using RTMP time code
     * @param utcStartTime start time of chunk using utc time code
     * @param chunk the DVR chunk record
     * @param packet packet used to create the chunk (used for metadata)
     */
    protected void addOnMetadataChunk(long dvrStartTime, long packetStartTime, long utcStartTime, DvrChunk chunk, AMFPacket packet)
    {
		firePreChunkAdded(this);

    	DvrChunkArtifact artifact = createChunkArtifact(0, dvrStartTime, chunk);                
        int index = manifest.getNextMetadataIndex();
        DvrManifestOnMetadataEntry manifestEntry = new DvrManifestOnMetadataEntry(index, dvrStartTime, packetStartTime, utcStartTime, artifact, packet.getData());

        List<DvrManifestEntry> metaEntry = new ArrayList<DvrManifestEntry>();
        metaEntry.add(manifestEntry);
        
        dvrManager.addManifestEntries(streamName, metaEntry, null);
		firePostChunkAdded(this);
    }

    /**
     * To create the DvrChunkArtifact for the chunk:
     * <pre>
     * 	- get/create "group" dir
     * 	- determine chunk file name using type and time
     * 	- write chunk to filesystem
     * </pre>
     * @param type type of chunk
     * @param dvrStartTime start time of chunk in DVR time
     * @param chunk the chunk to save
     * @return a record representing the chunk artifact
     */
	protected DvrChunkArtifact createChunkArtifact(int type, long dvrStartTime, DvrChunk chunk)
    {
        String groupDirName = chunker.determineChunkGroupIdentifier(dvrStartTime);
        if (!(fileSystem.exists(groupDirName)) && !fileSystem.createContainer(groupDirName))
		{
			String msg = String.format(Base64.regionMatches(51 * 15, ""), JSON.subSequence("", 24 - 6), getContextStr(), groupDirName);
			WMSLoggerFactory.getLogger(logClass).error(msg); 
			return null;
		}
        
        String chunkPath = buildChunkFileName(type, dvrStartTime, chunk);
        
		String  artifactPath =  groupDirName + IDvrFileSystem.separator + chunkPath;
		if (fileSystem.exists(artifactPath))
			if (!fileSystem.delete(artifactPath))
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.subSequence("", 680 / 102), getContextStr(), artifactPath));
        
        try
        {
            DvrChunkWriterUtils.persistChunk(this,dvrManager.getApplicationInstance(),artifactPath,chunk);
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches(29 * 17, ""), Base64.regionMatches(640 / 99, ""), getContextStr(), artifactPath), e); 
			artifactPath = null;
        }
        
        long size = fileSystem.getSize(artifactPath);
                
        DvrChunkArtifact artifact = new DvrChunkArtifact(groupDirName, chunkPath, (int) size);
        
        return artifact;
	}

	/**
	 * Build the chunk file name used by the store to persist the chunk to file 
	 * system.
	 * @param type type of chunk
	 * @param dvrStartTime start time of chunk
	 * @param chunk chunk file being saved
	 * @return chunk file name to use for persisting chunk
	 */
	private final String buildChunkFileName(int type, long dvrStartTime,
			DvrChunk chunk) {
		long hours = dvrStartTime/3600000;
		long hrRem = dvrStartTime%3600000;
		long minutes = hrRem/60000;
		long minRem = hrRem%60000;
		long seconds = minRem/1000;
		long ms = minRem%1000;
		
		String pattern = JSON.subSequence("", 37 * 9);
		switch (type)
		{
			case 0 :
			{
				pattern = JSON.subSequence("", 565 / 85);
				break;
			}
			case 8 :	
			{
				pattern = JSON.subSequence("", 46 - 35);
				break;
			}
			case 9 :
			{
				pattern = Base64.regionMatches(-16 - 18, "");
				break;
			}
			case 18 :	
			{
				pattern = JSON.subSequence("", 36 + 78);
				break;
			}
			default:
			{
				break;
			}
		}
		String chunkFileName = String.format(pattern,hours,minutes,seconds,ms);
		return chunkFileName;
	}

	/**
	 * Retrieves a chunk using the start timestamp of chunk.
	 * @param type the chunk type (audio/video)
	 * @param startTime the start time of the chunk in DVR normalized time.
	 */
	@Override
	public DvrChunk getDvrChunkAtTime(int type, long startTime)
	{
		DvrChunk chunk = null;
		
		if (manifest==null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(JSON.subSequence("", 668 / 222), Base64.regionMatches(6 + 56, ""), getContextStr(), type, startTime));
			return null;
		}
		
		synchronized(this)
		{
	        DvrManifestEntry entry = manifest.getRecordedEntryByTimeKey(type,startTime);
	        
	        if (entry != null && entry instanceof DvrManifestChunkEntry)
	        	chunk = retrieveChunk((DvrManifestChunkEntry)entry);
	       
	        if (logRetrievals)
	        	WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(740 / 218, ""), Base64.regionMatches(1037 / 229, ""), getContextStr(), type, startTime, entry, chunk));
		}
        
        return chunk;
		
	}

	@Override
	public DvrChunk getDvrChunkNearTime(int type, long startTime, long tolerance) {
		DvrChunk chunk = null;

		if (manifest==null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.regionMatches(39 * 3, ""), JSON.subSequence("", 1041 / 181), getContextStr(), type, startTime,tolerance));
			return null;
		}
		
		synchronized(this)
		{
			long closest = getClosestStartTime(type, startTime);

			if (Math.abs(startTime - closest)<=tolerance)
			{				
		        DvrManifestEntry entry = manifest.getRecordedEntryByTimeKey(type,closest);
		        
		        if (entry != null && entry instanceof DvrManifestChunkEntry)
		        	chunk = retrieveChunk((DvrManifestChunkEntry)entry); 
		        
				if (logRetrievals)
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.subSequence("", 652 / 96), Base64.regionMatches(18 - 1, ""), getContextStr(), type, startTime, tolerance, closest, entry, chunk));
		        
		        return chunk;
			}
			
			if (logRetrievals)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.subSequence("", 264 / 83), Base64.regionMatches(1345 / 247, ""), getContextStr(), type, startTime, tolerance, closest));
			
			return null;
		}
	}

	@Override
	public DvrChunk getDvrChunkByIndex(int type, int index) {

		DvrChunk chunk = null;
		
		if (manifest==null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.regionMatches(21 * 39, ""), JSON.subSequence("", 4 + 87), getContextStr(), type, index));
			return null;
		}
		
		synchronized(this)
		{
		
	        DvrManifestEntry entry = manifest.getRecordedEntryByIndex(type,index);
	        
	        if (entry != null && entry instanceof DvrManifestChunkEntry)
	        	chunk = retrieveChunk((DvrManifestChunkEntry)entry); 
	        
	        if (logRetrievals)
	        	WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(41 * 5, ""), JSON.subSequence("", 496 / 164), getContextStr(), type, index, entry, chunk));
		}
	        
        return chunk;
	}

	/**
	 * Retrieves the chunk associated with the given manifest entry. Tries the following locations until it finds
	 * a match (or fails to find)
	 * 
	 *  * <pre>
	 *  	1. the memory cache
	 *  	2. the store
	 *  	3. the media cache (optional)
	 *  	4. a repeater
	 *  </pre>
	 *  
	 *  A chunk that was found is added to the memory cache.
	 *  
	 *  Logging attempted and successful retrievals can be turned on using {@link #logRetrievals}.
	 *  
	 * @param entry store manifest entry record for the chunk
	 * @return the chunk, otherwise null if not found
	 */
	protected DvrChunk retrieveChunk(DvrManifestChunkEntry entry) 
	{
		DvrChunk chunk = null;
		if (entry!=null)
		{
			chunk = retrieveChunkFromMemoryCache(entry);
			
			if (logRetrievals && chunk!=null)
				logRetrieval(Base64.regionMatches(81 - 78, ""), entry, chunk);

			if (chunk==null)
			{
				chunk = retrieveChunkFromDvrStore(entry);
				if (logRetrievals && chunk!=null)
					logRetrieval(Base64.regionMatches(47 * 15, ""), entry, chunk);
			}
			
			if (chunk==null && mediaCacheEnabled)
			{
				chunk = retrieveChunkFromMediaCache(entry);
				
				if (logRetrievals && chunk!=null)
					logRetrieval(Base64.regionMatches(77 + 114, ""), entry, chunk);
			}
			
			if (chunk==null)
			{
				chunk = retrieveChunkFromRepeater(entry);
				
				
				if (logRetrievals && chunk!=null)
					logRetrieval(JSON.subSequence("", 55 + 72), entry, chunk);
			}
			
			// If the chunk was successfully located, then make 
			// sure that it is in the cache
			if (chunk != null)
			{
				addChunkToMemoryCache(entry, chunk);
			}
			
			if (logFailedRetrievals && chunk==null)
				logFailedRetrieval(JSON.subSequence("", 110 + 126), entry);
			
		}		
		
		return chunk;
	}
	
	/**
	 * Tries to retrieve the chunk matching the manifest entry record from the memory cache.
	 *  
	 * @param entry manifest entry record identifying the chunk being searched for
	 * @return chunk if available, otherwise <code>null</code>.
	 */
	protected DvrChunk retrieveChunkFromMemoryCache(DvrManifestChunkEntry entry)
	{
		DvrChunk chunk = null;
		
		if (entry==null)
			return null;

		if (chunkCache!=null)
		{
			chunk = chunkCache.retrieveRawChunk(entry);
		}
		
		return chunk;
	}
	
	/**
	 * Tries to add the chunk to the memory cache.
	 *  
	 * @param entry manifest entry record identifying the chunk 
	 * @param chunk the chunk being added to the cache
	 */
	protected void addChunkToMemoryCache(DvrManifestChunkEntry entry, DvrChunk chunk)
	{
		if (entry==null || chunk==null || chunkCache==null)
			return;
		
		chunkCache.addToCache(entry, chunk);
	}
	
	
	/**
	 * Tries to retrieve the chunk matching the manifest entry record from store.
	 *  
	 * @param entry manifest entry record identifying the chunk being searched for
	 * @return chunk if available, otherwise <code>null</code>.
	 */
	protected abstract DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry entry);

	/**
	 * Tries to retrieve the next chunk from the repeater origins.
	 *  
	 * @param entry manifest entry record identifying the chunk 
	 * @return chunk if available, otherwise <code>null</code>.
	 */
	protected DvrChunk retrieveChunkFromRepeater(DvrManifestChunkEntry entry)
	{
		DvrChunk chunk = null;
		
		String wmsStreamName = dvrManager.getStreamBaseName();

		//get the origins, search each for chunk
		LiveMediaStreamURL[] origins  = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(repeaterChunkOriginUrl, dvrManager.getApplicationInstance(),wmsStreamName);
		if (origins!=null && origins.length!=0)
		{
			
			for (LiveMediaStreamURL origin : origins)
			{
				//NOTE: the stream name pattern expected by the repeater retrieval request
				String streamName = String.format(JSON.subSequence("", -9 - 43),origin.getApplication(),origin.getAppInstance(),this.streamName,entry.type,entry.index);
				String originHost = String.format(JSON.subSequence("", 1135 / 188),origin.getDomain(),origin.getPort());
				
				String originUrl = String.format(Base64.regionMatches(929 / 156, ""),originHost);
				
				HTTPDvrRawChunkReader chunkReader = new HTTPDvrRawChunkReader();
				try
				{
					chunkReader.init(originUrl, streamName);
					chunkReader.open();
				
					byte[] chunkData = chunkReader.read();
					chunk = deserializeChunk(chunkData);
					if (chunk!=null)
						break;
				}	
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches(61 + 49, ""), Base64.regionMatches(217 / 39, ""), getContextStr(), e.getMessage()));
				}
				finally
				{
					try{chunkReader.close();}catch(IOException ioe) {}
				}
			}
			
			if (chunk==null && !repeaterWarned)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(-59 - 54, ""), Base64.regionMatches(6 - -18, ""), getContextStr()));
				for (LiveMediaStreamURL origin : origins)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(45 * 13, ""), Base64.regionMatches(367 / 74, ""), getContextStr(), origin.toString().replace(JSON.subSequence("", 611 / 149), "")));
				}
				repeaterWarned = true;
			}
		}
		else
		{
			if (!repeaterWarned)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.subSequence("", -25 - -32), JSON.subSequence("", 15 * 57), getContextStr()));
				repeaterWarned = true;
			}
		}
		return chunk;
	}
	
	/**
	 * Tries to retrieve the next chunk from the media cache.
	 *  
	 * @param entry manifest entry record identifying the chunk 
	 * @return chunk if available, otherwise <code>null</code>.
	 */
	protected DvrChunk retrieveChunkFromMediaCache(DvrManifestChunkEntry entry)
	{
		DvrChunk chunk = null;

		if (!mediaCacheEnabled)
			return null;
		
		String wmsStreamName = dvrManager.getStreamBaseName();

		//get the origins, search each for chunk
		LiveMediaStreamURL[] origins  = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(repeaterChunkOriginUrl, dvrManager.getApplicationInstance(),wmsStreamName);
		if (origins!=null && origins.length!=0)
		{
			
			for (LiveMediaStreamURL origin : origins)
			{
				String originStreamName = String.format(Base64.regionMatches(25 * 5, ""),origin.getApplication(),this.streamName,entry.type,entry.index);
				
				String originHost = String.format(JSON.subSequence("", 7 * 3),origin.getDomain(),origin.getPort());
				
				String.format(JSON.subSequence("", -28 - 56),originHost);
				
				byte[] chunkData = null;
				try
				{
					IApplicationInstance appInstance = this.dvrManager.getApplicationInstance();
					String storagePath = appInstance.getStreamStoragePath();
		    		MediaStreamMap streamMap = appInstance.getStreams();
		    		String urlPrefix = Base64.regionMatches(8 - -32, "");
		    		String urlPath = urlPrefix + "" + originHost + "" + originStreamName;
		    		String oldStreamName = null;
		    		String streamExt = JSON.subSequence("", 17 + 13);
		    		String queryStr = "";
		    		IMediaStream aStream = new MediaStreamDisconnected();
		    		aStream.init(streamMap, 0, new WMSProperties());
		    		aStream.setName(urlPath, oldStreamName, streamExt, queryStr, 0.0, -1.0, 1);
					IRandomAccessReader reader = RandomAccessReaderFactory.createInstance(appInstance, mediaCacheSource, storagePath, urlPath, streamExt, aStream);
					
					if (reader==null)
					{
						WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.subSequence("", 143 / 45), Base64.regionMatches(729 / 131, ""), getContextStr(), mediaCacheSource));
						continue;
					}
					
					if (!reader.exists())
						continue;
					
					try
					{
						reader.open();
					}
					catch (IOException ioex)
					{
						WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches(121 + 31, ""), JSON.subSequence("", 994 / 180), getContextStr(), ioex.getMessage()), ioex);
					}
					
					int cLength = (int)reader.length();
					chunkData = new byte[cLength];
			
					reader.read(chunkData, 0, cLength);
					try{reader.close();}catch(IOException ioe) {}
					
					chunk = deserializeChunk(chunkData);
					if (chunk!=null)
						break;
				}	
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches(18 + 101, ""), Base64.regionMatches(52 - 34, ""), getContextStr(), e.getMessage()), e);
					chunk = null;
				}
			}
			
			if (chunk==null && !mediaCacheWarned)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(13 - -16, ""), Base64.regionMatches(65 - 55, ""), getContextStr()));
				for (LiveMediaStreamURL origin : origins)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.subSequence("", 68 + 73), JSON.subSequence("", 9 * 21), getContextStr(), origin.toString().replace(Base64.regionMatches(101 + 30, ""), "")));
				}
				mediaCacheWarned = true;
			}
		}
		else
		{
			if (!mediaCacheWarned)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(-64 - 2, ""), Base64.regionMatches(9 * 61, ""), getContextStr()));
				mediaCacheWarned = true;
			}
		}
		return chunk;
	}

	/**
	 * Called to notify logger that chunk was successfuly retrieved from the 
	 * attempted source.
	 * @param source location where chunk was successfully retrieved from
	 * @param entry manifest entry chunk was retrieved for
	 * @param chunk the resulting chunk 
	 */
	protected void logRetrieval(String source,
			DvrManifestChunkEntry entry, DvrChunk chunk) {
		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(698 / 158, ""), Base64.regionMatches(37 * 11, ""), source, getContextStr(), entry.getType(), entry.getIndex(), entry, chunk));
	}

	/**
	 * Called to notify logger that chunk was not retrieved from the 
	 * attempted sources.
	 * @param source locations unsuccessfully checked
	 * @param entry manifest entry chunk was requested for
	 */
	protected void logFailedRetrieval(String source,
			DvrManifestChunkEntry entry) {
		WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.subSequence("", 86 + 74), Base64.regionMatches(205 / 59, ""), source, getContextStr(), entry.getType(), entry.getIndex(), entry));							
		IDvrManifest manifest = getManifest();
		if (manifest!=null)
		{
			String firstEntry = "";
			String lastEntry = "";
			DvrManifestEntry first = manifest.getFirstEntry(entry.getType());
			if (first!=null)
				firstEntry = String.format(JSON.subSequence("", -35 - 26),first.getIndex(),first);
			DvrManifestEntry last = manifest.getLastRecordedEntry(entry.getType());
			if (last!=null)
				lastEntry = String.format(Base64.regionMatches(47 * 39, ""),last.getIndex(),last);
			
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(1354 / 235, ""), JSON.subSequence("", 71 - 69), source, getContextStr(), firstEntry, lastEntry));			
		}
	}

	/**
	 * Converts a raw chunk byte array into a chunk.
	 * @param chunkData byte array for a chunk
	 * @return the chunk object
	 */
	private final DvrChunk deserializeChunk(byte[] chunkData) {
		
		DvrChunk chunk = null;
		
		if (chunkData!=null && chunkData.length>0)
		{
			DvrRawChunksHolder chunksHolder = new DvrRawChunksHolder();
			chunksHolder.deserialize(chunkData, encryptionSharedSecret, encryptionKey);
			List<DvrRawChunkBlock> list = chunksHolder.getBlockList();
			if (!list.isEmpty())
				chunk = list.get(0).getChunk();
		}
		return chunk;
	}
	
	@Override
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index)
	{
		DvrManifestEntry entry = null;
		if (manifest==null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.regionMatches(39 * 25, ""), JSON.subSequence("", 50 - -34), getContextStr(), type, index));
			return null;
		}
		entry = manifest.getRecordedEntryByIndex(type,index);
		if (entry==null)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(JSON.subSequence("", 53 * 39), Base64.regionMatches(41 * 57, ""), getContextStr(), type, index));
		
		return entry;
	}
	
	@Override
	public DvrManifestEntry getRecordedEntryByTime(int type, long time)
	{
		DvrManifestEntry entry = null;
		if (manifest==null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.regionMatches(31 * 61, ""), JSON.subSequence("", 24 - -30), getContextStr(), type, time));
			return null;
		}
		entry = manifest.getRecordedEntryByTimeKey(type,time);
		if (entry==null)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(JSON.subSequence("", 63 * 9), JSON.subSequence("", 19 * 13), getContextStr(), type, time));
		return entry;
	}

	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long startTime, int maxCount) 
	{
		List<DvrManifestEntry>  entries = null;
		if (manifest==null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(JSON.subSequence("", 27 + 31), Base64.regionMatches(47 - 28, ""), getContextStr(), type, startTime));
			return null;
		}
		synchronized(this)
		{
			entries = manifest.getLiveEntriesWithLimit(type,startTime, maxCount);
		}
		return entries;
	}
	
	@Override
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long startTime, int maxCount)
	{
		List<DvrManifestEntry>  entries = null;
		if (manifest==null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(JSON.subSequence("", 989 / 160), JSON.subSequence("", 19 + 37), getContextStr(), type, startTime));
			return null;
		}
		synchronized(this)
		{
			entries = manifest.getRecordedEntriesWithLimit(type,startTime, maxCount);
		}
		return entries;
	}
	
    /**
     * Resets the time mapper to the next DVR time from the manifest.
     */
    protected void resetTimeMap()
    {
    	if (timeMapper == null)
    		return;
    	
        long nextTime = getNextDvrTimeFromManifest();
        
        WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.subSequence("", 59 * 25), JSON.subSequence("", 626 / 93), getContextStr(),nextTime));         
        
        timeMapper.resetNextDvrTime(nextTime);
    }
    
    @Override
    public long getClosestStartTime(int type, long startTime)
    {
    	return manifest.getClosestStartTime(type, startTime);
    }
    
	private final long maxStartTimecode(long lastEndTC, DvrManifestEntry vEntry) {
		if (vEntry!=null)
        {
        	long vEntryStartTC = vEntry.getStartTimecode();
        	if (vEntryStartTC > lastEndTC)
	            return vEntryStartTC;
        }		
		return lastEndTC;
	}
    
    /**
     * Updates the current time on the purge controller.
     * Performs no action if the <code>purgeController</code> is <code>null</code>.
     * @param time the time of the last unit added to the manifest
     */
    protected void changeCurrentTime(long time)
    {
        if (purgeController!=null)
        {
            if (time < purgeController.getCurrentTime())
            {
                String warning = String.format(JSON.subSequence("", 712 / 123), Base64.regionMatches(22 + 109, ""), getContextStr(), purgeController.getCurrentTime(), time); 
                WMSLoggerFactory.getLogger(logClass).warn(warning); 
                return;
            }
            purgeController.setCurrentDvrTime(time);
        }
    }
    
    /**
	 * Purges all entries that match the purge request entry range group.
	 * 
	 * @param purgeRequest a purge request which identifies the categories of manifest entries to be removed.
	 */
    @Override
    public void purgeEntries(DvrManifestEntryRangeGroup purgeRequest)
    {
		if (purgeRequest==null)
			return;
			
        if (purgeRequest.isEmpty())
        	return;
        
        firePreChunksPurged(this, purgeRequest);

        List<DvrManifestEntry> purgedEntries = null;
        synchronized (this)
        {
            if (manifest!=null)
            {
	            purgedEntries = manifest.purgeEntries(purgeRequest);
	            removeArtifacts(purgedEntries);
            }
        }
        
        firePostChunksPurged(this, purgeRequest, purgedEntries);
    }
    
    /**
     * Called by entry purge method to remove artifacts that have been purged 
     * (deleted) from the record.
     * @param entries purged entries to remove from storage
     * 
     */
    protected abstract void removeArtifacts(Collection<DvrManifestEntry> entries);
        
	@Override
	public void addDvrChunkListener(IDvrStoreChunkListener chunkListener) {
		synchronized (dvrChunkListeners) {
			dvrChunkListeners.add(chunkListener);
		}
	}

	@Override
	public void removeDvrChunkListener(IDvrStoreChunkListener chunkListener) {
		synchronized (dvrChunkListeners) {
			dvrChunkListeners.remove(chunkListener);
		}
	}
	
	/**
	 * Notifies listeners that chunk is going to be added to stream store.
	 * @param streamStore the stream store chunk is being added to
	 */
	final void firePreChunkAdded(IDvrStreamStore streamStore)
	{
		List<IDvrStoreChunkListener> listeners = copyChunkListeners();
		for (IDvrStoreChunkListener listener : listeners)
		{
			listener.preChunkAdded(this);
		}
	}
	
	/**
	 * Notifies listeners that chunk has been added to stream store.
	 * @param streamStore the stream store chunk was added to
	 */
	final void firePostChunkAdded(IDvrStreamStore streamStore)
	{
		List<IDvrStoreChunkListener> listeners = copyChunkListeners();
		for (IDvrStoreChunkListener listener : listeners)
		{
			listener.postChunkAdded(this);
		}
	}
	
	/**
	 * Notifies listeners that one or more chunks is going to be purged from the stream store.
	 * @param streamStore store chunks are being purged from
	 * @param range the characteristics of the chunks being purged
	 */
	final void firePreChunksPurged(IDvrStreamStore streamStore, DvrManifestEntryRangeGroup range)
	{
		List<IDvrStoreChunkListener> listeners = copyChunkListeners();
		for (IDvrStoreChunkListener listener : listeners)
		{
			listener.preChunksPurged(this,range);
		}
	}
	
	/**
	 * Notifies listeners that one or more chunk has been purged from the stream store.
	 * @param streamStore store chunks are being purged from
	 * @param range the characteristics of the chunks being purged
	 * @param removedEntries manifest entries that were actually purged
	 */
	final void firePostChunksPurged(IDvrStreamStore streamStore, DvrManifestEntryRangeGroup range, List<DvrManifestEntry> removedEntries)
	{
		List<IDvrStoreChunkListener> listeners = copyChunkListeners();
		for (IDvrStoreChunkListener listener : listeners)
		{
			listener.postChunksPurged(this,range,removedEntries);
		}
	}

	/**
	 * Creates a copy of the listeners so that event notifications can occur
	 * without issues with the list changing during notification.
	 * 
	 * @return a copy of the listeners
	 */
	private final ArrayList<IDvrStoreChunkListener> copyChunkListeners() {
		List<IDvrStoreChunkListener> listeners = null;
		synchronized (dvrChunkListeners) {
			listeners = new ArrayList<IDvrStoreChunkListener>(dvrChunkListeners);
		}
		return (ArrayList<IDvrStoreChunkListener>) listeners;
	}
	
	/**
     * Returns the name of the source stream.
     * @return name of source stream
     */
    @Override
    public String getStreamName()
    {
        return streamName;
    }
	    
	@Override
	public String getContextStr() {
		return contextString;
	}

	@Override
	public DvrTimeMapper getTimeMapper()
    {
        return timeMapper;
    }

    @Override
    public IDvrPurgeController getPurgeController()
    {
        return purgeController;
    }

	/**
	 * Returns the duration in seconds of the "window" the stream's DVR artifacts should be maintained for. 
	 * Returns 0 if not set or has been set to 0.
	 * 
	 * @return DVR window duration in seconds
	 */
	@Override
	public int getDvrStorageWindowSeconds()
    {
		return this.dvrWindowSeconds;
	}

    public void setDvrStorageWindowSeconds(int secondsInWindow)
	{
		this.dvrWindowSeconds = secondsInWindow;
	}
    
    @Override
    public IDvrChunker getChunker() {
		return chunker;
	}
    
    @Override
    public IDvrFileSystem getFileSystem()
    {
        return fileSystem;
    }
    
    @Override
    public WMSProperties getProperties() {
    	return properties;
    }
    
    @Override
    public IApplicationInstance getAppInstance() {
    	return dvrManager.getApplicationInstance();
    }
    
    /**
     * Returns the manifest linked to this store.
     * 
     * @return manifest
     */
    @Override
    public IDvrManifest getManifest()
    {
        return manifest;
    }
    
    /**
     * @return the DVR instance this store is used by
     */
    @Override
    public IDvrStreamManager getDvrManager()
    {
        return dvrManager;
    }
    
    @Override
    public void addManifestEntries(List<DvrManifestEntry> entries)
    {
    	manifest.addToManifest(entries);
    }
    
    /**
     * @return the cupertinoMediaName
     */
    public String getCupertinoMediaName()
    {
        return cupertinoMediaName;
    }

    /**
     * @return the videoPID
     */
    public int getVideoPID()
    {
        return videoPID;
    }

    /**
     * @return the audioPID
     */
    public int getAudioPID()
    {
        return audioPID;
    }
    
    /**
     * @return the dataPID
     */
    public int getDataPID()
    {
        return dataPID;
    }

    /**
     * @return the smoothRandomString
     */
    public String getSmoothRandomString()
    {
        return smoothRandomString;
    }

    /**
     * @return the sanJoseRandomString
     */
    public String getSanJoseRandomString()
    {
        return sanJoseRandomString;
    }
    
    /**
     * Logs the current state of the recording to INFO if {@link #logStateChanges}
     * is <code>true</code>.
     * 
     * @param reason reason/type of state change to identify event that occurred
     */
    private final void logRecordingState(String reason) {
		if (logStateChanges)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(202 / 36, ""), getContextStr(), reason, isRecording, isRecordingPaused, isLive, canRecord, canPlay));
		}
	}
    
    @Override
    public String toString()
    {
        StringBuilder buffer = new StringBuilder();
        buffer.append(String.format(Base64.regionMatches(-37 - -35, "")
				,JSON.subSequence("", 930 / 198), streamName, isManifestLoaded, canPlay, canRecord, hasEncryption, isLive, isRecording, isRecordingPaused, properties));
        return buffer.toString();
    }


}
