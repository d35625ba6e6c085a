/*
 * Keeps the DVR side of a live stream: it merges DVR settings, finds the storage folder and store
 * definition, and holds a set of versioned stream stores keyed by the version parsed from each
 * store's name. Recording calls (start, stop, pause, resume, store chunks or metadata) go to the
 * current recording store and then notify recording listeners. Store creation, loading, deletion
 * and manifest changes notify store listeners and queue sequenced repeater messages in one shared
 * holder, which readers drain by sequence. Encryption key info from the Cupertino and PlayReady
 * paths is attached to packet holders before each chunk is stored. init must run first, because it
 * sets the properties, storage flag and keys that the other methods read.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrEncryptionInfoDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrManifestDebugUtils;
import com.lanteza.wms.dvr.impl.DvrRepeaterStreamStore;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrManifestReader;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Level;

/**
 * Subclasses supply the concrete store type through constructStreamStore. handlePacket is empty,
 * so incoming packets only keep the manager alive through internalHandlePacket; chunks and
 * metadata arrive through storeChunks and storeOnMetadata instead.
 */
public abstract class DvrStreamManagerBase extends LiveStreamPacketizerBase implements IDvrStreamManager
{
	/**
	 * Every log call in this class uses a logger looked up for this class.
	 */
	private static final Class<DvrStreamManagerBase> loggerClass = DvrStreamManagerBase.class;
	
	/**
	 * debugMethods and debugRepeater are per instance and are reloaded from properties in
	 * initProperties. The two static flags below are shared by every manager in the process and
	 * are not read from properties here.
	 */
	protected boolean debugMethods = false;
	protected boolean debugRepeater = false;
	protected static boolean debugStoreNotifications = false;
	protected static boolean debugRecordingNotifications = false;
	
	/**
	 * Stays null on managers that cannot record, because setRecordingStreamStore refuses any value
	 * when isRecorder is false. checkTimeout reads this field directly rather than through the
	 * getter.
	 */
	protected IDvrStreamStore recordingStore = null;
	/**
	 * The store that repeater snapshots (getInitialRepeaterItems) are built from; it may differ
	 * from the recording store after stopRecording, which clears only the recording store.
	 */
	protected IDvrStreamStore streamingStore = null;
	/**
	 * Keyed by the version number parsed from each store name; the sorted order lets lastKey
	 * return the highest version for nextStreamName and getHighestVersionedStore.
	 */
	protected TreeMap<Integer, IDvrStreamStore> streams = new TreeMap<Integer, IDvrStreamStore>();
	
	/**
	 * Guarded by synchronizing on the list itself; notifications iterate over a copy, so a
	 * listener may add or remove listeners during a callback without breaking the loop.
	 */
	protected List<IDvrStoreListener> dvrStoreListeners = new ArrayList<IDvrStoreListener>();
	
	protected List<IDvrRecordingListener> dvrRecordingListeners = new ArrayList<IDvrRecordingListener>();
	
	/**
	 * Field defaults only; init overwrites the storage folder and archive strategy, and
	 * initProperties overwrites each class name with the property value or an empty string.
	 */
	protected String dvrStorageDirectory = JSON.subSequence("", -50 - -23);
	protected String archiveStrategy = Base64.regionMatches(48 - -14, "");
	/**
	 * Zero until init copies the application's window duration and any property override.
	 */
	protected int dvrWindowSeconds = 0;
	/**
	 * initProperties raises any configured value below 3 back up to 3, so this never holds less
	 * than 3 after init.
	 */
	protected int dvrMinimumAvailableChunks = 3;

	protected String chunkReaderClass = Base64.regionMatches(59 * 45, "");
	protected String chunkWriterClass = Base64.regionMatches(63 + 3, "");
	protected String dvrFileSystemClass = Base64.regionMatches(288 / 66, "");
	protected String manifestPersisterClass = JSON.subSequence("", 4 - -21);
	protected String manifestWriterClass = JSON.subSequence("", -60 - -36);
	protected String manifestReaderClass = Base64.regionMatches(-37 - 4, "");
	protected String chunkMemoryCacheClass = JSON.subSequence("", 57 * 53);
	protected String dvrRecordingsLoaderClass = Base64.regionMatches(43 + 122, "");
	
	/**
	 * Decides whether startRecording can reuse an existing store and which other stores are
	 * deleted once recording starts; removeStoresOnRecord does nothing while it is null.
	 */
	protected IDvrStreamVersionHandler streamVersionHandler = new DefaultDvrStreamVersionHandler();
	
	/**
	 * Only reported by toString in this class.
	 */
	protected int nextVersion = 0;
	
	/**
	 * Serialises the repeater-message methods, their store lookups, and reads of the repeater
	 * items holder. It is a different monitor from this, which the recording and store-map methods
	 * use.
	 */
	protected Object lock = new Object();
	
	/**
	 * Queue of repeater messages, each tagged with a sequence number taken from the holder itself,
	 * so message order follows the order of getNextRepeaterSequence calls.
	 */
	private DvrRepeaterItemsHolder repeaterItemsHolder = new DvrRepeaterItemsHolder();
	
	protected boolean isRecorder;
	protected DvrStoreItem dvrStoreItem;
	protected LiveStreamPacketizerItem packItem;
	protected String storeItemName;
	protected boolean hasStorage;
	/**
	 * When true, manifests loaded by loadArchivedStore are checked against the files on storage; a
	 * property can turn this off.
	 */
	private boolean verifyArtifactExistence = true;
	
	/**
	 * Guards every read and swap of cupertinoEncInfo, which both the init path and per-chunk key
	 * rotation replace.
	 */
	protected Object encLock = new Object();
	
	/**
	 * Incremented before each stored chunk, so the first chunk passed to key rotation has id 1.
	 */
	protected int nextChunkId = 0;
	protected String dvrEncryptionRepeaterSharedSecret = null;
	protected CupertinoEncInfo cupertinoEncInfo = null;
	protected String cupertinoEncryptionBaseURL = null;
	protected boolean cupertinoEncryptionAPIBased = false;
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	
	/**
	 * Default delegate; initProperties replaces it only when a delegate class name is configured.
	 */
	private DvrBaseEncryptionInfoDelegate encryptionDelegate = new DvrBaseEncryptionInfoDelegate();
	
	/**
	 * Both timeouts are in milliseconds, because checkTimeout compares them with
	 * System.currentTimeMillis values: 300000 allows five minutes without updates, and 60000
	 * allows one minute for the first data to arrive.
	 */
	public DvrStreamManagerBase()
	{
		streamTimeout=300000;
		streamStartupTimeout=60000;
	}
	
	/**
	 * Order matters here: properties, then base init, then the storage folder, store definition,
	 * recorder flag and window, then initProperties, initEncryption and initStorage. Each later
	 * step reads fields that the earlier steps set.
	 */
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerDef)
    {
		if(debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(1006 / 193, ""), JSON.subSequence("", 456 / 110), getContextStr(), streamName, packetizerName, appInstance, packetizerDef));

		
		// The application's DVR properties are added before super.init so the base initialisation
		// already sees them. initProperties adds them again last, so they still win over
		// packetizer and store properties.
		properties.putAll(appInstance.getDvrProperties());
		
        super.init(streamName, packetizerName, appInstance, packetizerDef);

        IVHost vhost = appInstance.getVHost();
        // Supplies the application defaults for the storage folder, store name, archive strategy
        // and window length.
        DvrApplicationContext dvrApplicationContext = appInstance.getDvrApplicationContext();
        
        // init storage dir for streaming
        Map<String, String> variableMap = createVariableMap(); // create a map to expand wowza variables
        
    	String defaultDVRStorageDir = dvrApplicationContext.getStorageDir(); // default value set by application xml
    	// A property may override the application's storage folder. Variables in the value are
    	// then expanded using the vhost and application names from createVariableMap.
    	String value = properties.getPropertyStr(JSON.subSequence("", 625 / 119), defaultDVRStorageDir); // application property
    	dvrStorageDirectory = SystemUtils.expandEnvironmentVariables(value, variableMap);
    	
    	if(debugMethods)
    		WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.subSequence("", 13 - 1), JSON.subSequence("", 16 + 114), getContextStr(), dvrStorageDirectory));
    	
    	// get the store item name required by the dvr application context
    	storeItemName = dvrApplicationContext.getStoreName(); // get the storeName from the application xml
    	// Without a store name, dvrStoreItem stays null and initStorage reports no storage.
    	if (!StringUtils.isEmpty(storeItemName)) {
    		DvrStoreList dvrStoreList = vhost.getDvrStoreList();
    		if (storeItemName != null) {
    			dvrStoreItem = dvrStoreList.getDvrStoreDef(storeItemName);
    			// An unknown store name only logs a warning; dvrStoreItem stays null, so this
    			// manager runs without storage.
    			if (dvrStoreItem == null) {
    				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.subSequence("", 8 - -61), Base64.regionMatches(11 * 27, ""), getContextStr(), storeItemName));
    			}
    		}
    	}
    	
    	// A manager records only when the application lists at least one DVR recorder. This flag
    	// gates every recording method and setRecordingStreamStore.
    	isRecorder = !StringUtils.isEmpty(appInstance.getDvrRecorderList());
    	
    	// push the appstream defaults into our context before applying properties from stream type or streamstore
    	this.archiveStrategy = dvrApplicationContext.getArchiveStrategy();
    	// The application context gives the default and a property may override it. initProperties
    	// does not touch the archive strategy or the window again, so later property merging does
    	// not change them.
    	this.archiveStrategy = properties.getPropertyStr(JSON.subSequence("", 245 / 53), this.archiveStrategy); 
    	this.dvrWindowSeconds = dvrApplicationContext.getWindowDuration();
    	this.dvrWindowSeconds = properties.getPropertyInt(Base64.regionMatches(16 + 94, ""), this.dvrWindowSeconds);
    	
    	// Null when the vhost has no definition for this packetizer name; initProperties then
    	// skips the packetizer layer.
    	this.packItem = vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);
    	
    	// apply packetizer properties as base properties - like storagedir
    	this.initProperties();
    	this.initEncryption();
    	
    	this.initStorage();
    	
      	// The holder gets the context string only after init, so its log lines carry the same
      	// context as this manager's.
      	if(this.repeaterItemsHolder != null)
      	{
      		this.repeaterItemsHolder.setLoggingContext(this.getContextStr());
      		this.repeaterItemsHolder.setDebug(this.debugRepeater);
      	}
    }
	
	/**
	 * hasStorage is true only when a store definition exists and its file system is present, or,
	 * for a recorder, could be created. A manager that only plays never creates the folder.
	 */
	protected void initStorage()
	{
		this.hasStorage = false;

		if(this.dvrStoreItem == null)
		{
			this.hasStorage = false;
		}
		else
		{
			String contextStr = appInstance.getContextStr();
	    	// Built from the configured file-system class, which initProperties set, and the
	    	// expanded storage folder.
	    	IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(appInstance, this.dvrFileSystemClass, this.dvrStorageDirectory, contextStr);
	    	if (this.isRecorder)
	    	{
	    		// Locks the application instance so that two recorders in the same application do
	    		// not both try to create the folder at once.
	    		synchronized(appInstance)
	    		{
		    		if (fileSystem.doesFileSystemExist())
		    		{
		        		this.hasStorage = true;
		    		}    		
		    		else
		    		{
		    			// try to lazy create
		    			this.hasStorage = fileSystem.createFileSystem();
		    			if (!this.hasStorage)
		    			{
			    			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(224 / 37, ""), Base64.regionMatches(70 + 68, ""), getContextStr(), fileSystem.getBasePath()));
		    			}
		    		}
	    		}
	    	}
	    	else
			{
	    		// Playback-only managers only check that the storage exists and never create it.
	    		this.hasStorage = fileSystem.doesFileSystemExist();
	    		if (!this.hasStorage)
	    		{
	    			WMSLoggerFactory.getLogger(loggerClass).log(this.isRecorder ? Level.ERROR : Level.WARN, String.format(JSON.subSequence("", 636 / 169), JSON.subSequence("", 1732 / 253), getContextStr(), fileSystem.getBasePath(), dvrStoreItem.getName()));
	    		}
			}
		}
		// Logged at info on every init, whatever the outcome, so each stream's storage state
		// appears in the log.
		WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(16 - 6, ""), Base64.regionMatches(29 - -29, ""), getContextStr(), this.storeItemName, this.isRecorder, this.hasStorage));
	}
	
	/**
	 * Combine dvr properties from various sources using precedence
	 */
	protected void initProperties()
	{
		// Each putAll overwrites keys from the step before, so precedence rises from packetizer to
		// store definition to application. A key set in all three ends up with the application's
		// value.
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		
		// start w/packetizer
		if (this.packItem != null) 
		{
			properties.putAll(this.packItem.getProperties());
		}
		
		// override w/storeDef
		if (this.dvrStoreItem != null) 
		{
			properties.putAll(this.dvrStoreItem.getProperties());
		}

		// make sure appInstance props are highest precedence
		properties.putAll(appInstance.getDvrProperties());
		
		logger.info(String.format(JSON.subSequence("", 27 * 45), Base64.regionMatches(1301 / 232, ""), getContextStr(), properties));

		// now pull out properties I care about
  	  	this.dvrMinimumAvailableChunks = properties.getPropertyInt(Base64.regionMatches(521 / 96, ""), 3);
  	  	// Example: a configured value of 1 logs a warning naming 1 and 3, and the field becomes 3.
  	  	if(this.dvrMinimumAvailableChunks<3)
  	  	{
			logger.warn(String.format(JSON.subSequence("", 13 + 21), Base64.regionMatches(33 * 57, ""), getContextStr(), Integer.valueOf(this.dvrMinimumAvailableChunks), Integer.valueOf(3)));
			this.dvrMinimumAvailableChunks = 3;
  	  	}
		
		// An empty or missing class name keeps the default delegate built with the field.
		String encryptionDelegateClass = properties.getPropertyStr(JSON.subSequence("", 27 * 37), "");
		if(!StringUtils.isEmpty(encryptionDelegateClass))
			this.encryptionDelegate = DvrEncryptionInfoDelegateFactory.createInstance(encryptionDelegateClass);
		
		// Keeps the current value, null by default, when the property is absent.
		this.dvrEncryptionRepeaterSharedSecret = properties.getPropertyStr(JSON.subSequence("", 70 - 40), this.dvrEncryptionRepeaterSharedSecret);
		
  	  	// Read first from the merged DVR properties; the application's general properties are
  	  	// applied after, so they take precedence for these two settings.
  	  	this.cupertinoEncryptionBaseURL = properties.getPropertyStr(JSON.subSequence("", 1573 / 247), this.cupertinoEncryptionBaseURL);
  	  	this.cupertinoEncryptionAPIBased = properties.getPropertyBoolean(Base64.regionMatches(64 + 1, ""), this.cupertinoEncryptionAPIBased);
  	  	if(this.appInstance != null && this.appInstance.getProperties() != null)
  	  	{
  	  		this.cupertinoEncryptionBaseURL = this.appInstance.getProperties().getPropertyStr(Base64.regionMatches(29 + 16, ""), this.cupertinoEncryptionBaseURL); 
  	  		this.cupertinoEncryptionAPIBased = this.appInstance.getProperties().getPropertyBoolean(Base64.regionMatches(113 + 7, ""), this.cupertinoEncryptionAPIBased); 
  	  	}
		
		// Missing properties give an empty string, not the field default, so after init every
		// class-name field is either configured or empty.
		this.chunkReaderClass = properties.getPropertyStr(JSON.subSequence("", 976 / 224), "");
		this.chunkWriterClass = properties.getPropertyStr(Base64.regionMatches(21 + 54, ""), "");
		this.dvrFileSystemClass = properties.getPropertyStr(JSON.subSequence("", 15 * 37), "");
		this.manifestPersisterClass = properties.getPropertyStr(JSON.subSequence("", 45 * 21), "");
		this.manifestWriterClass = properties.getPropertyStr(JSON.subSequence("", 15 * 37), "");
		this.manifestReaderClass = properties.getPropertyStr(JSON.subSequence("", 45 + 36), "");
		
		this.chunkMemoryCacheClass = properties.getPropertyStr(Base64.regionMatches(105 - 6, ""), "");
		this.dvrRecordingsLoaderClass = properties.getPropertyStr(JSON.subSequence("", 115 + 111), "");
		
		// Only this flag and debugRepeater keep their current value when the property is absent.
		this.verifyArtifactExistence = properties.getPropertyBoolean(Base64.regionMatches(395 / 112, ""), this.verifyArtifactExistence);
		
		// Unlike debugRepeater, this resets to false when the property is absent. The debug log at
		// the top of init only appears if the flag was already true before init ran.
		this.debugMethods = properties.getPropertyBoolean(Base64.regionMatches(-25 - -45, ""), false);
		this.debugRepeater = properties.getPropertyBoolean(JSON.subSequence("", 43 * 49), this.debugRepeater);
	}
	
	/**
	 * Gives the four values, vhost name, vhost home path, application name and instance name, that
	 * SystemUtils substitutes into the storage folder setting.
	 */
	private final Map<String, String> createVariableMap()
	{
        IVHost vhost = appInstance.getVHost();

        Map<String, String> variableMap = new HashMap<String, String>();
        variableMap.put(Base64.regionMatches(194 / 33, ""), vhost.getName());
        variableMap.put(JSON.subSequence("", 25 * 43), vhost.getHomePath());
        variableMap.put(JSON.subSequence("", 122 + 54), appInstance.getApplication().getName());
        variableMap.put(JSON.subSequence("", 813 / 156), appInstance.getName());
		return variableMap;
	}
	
	/**
	 * @see com.lanteza.wms.dvr.IDvrStreamManager#getStreamBaseName()
	 */
	public String getStreamBaseName()
	{
		return streamName;
	}
	
	/**
	 * @see com.lanteza.wms.dvr.IDvrStreamManager#getPacketizerName()
	 */
	public String getPacketizerName()
	{
		return this.packetizerName;
	}

	/**
	 * @see com.lanteza.wms.dvr.IDvrStreamManager#getRecordingStreamStore()
	 */
	public IDvrStreamStore getRecordingStreamStore()
	{
		return recordingStore;
	}
	
	/**
	 * @see com.lanteza.wms.dvr.IDvrStreamManager#setRecordingStreamStore(com.lanteza.wms.dvr.IDvrStreamStore)
	 */
	public void setRecordingStreamStore(IDvrStreamStore recordingStore)
	{
		// On a manager that cannot record, even a null value is refused with a warning, so the
		// field stays null there.
		if(isRecorder)
			this.recordingStore = recordingStore;
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.subSequence("", 35 + 105), JSON.subSequence("", 103 - 42), getContextStr()));
		}
	}

	/**
	 * @see com.lanteza.wms.dvr.IDvrStreamManager#setDefaultStreamingStore(com.lanteza.wms.dvr.IDvrStreamStore)
	 */
	public void setDefaultStreamingStore(IDvrStreamStore streamingStore)
	{
		if(debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(52 - -24, ""), JSON.subSequence("", 29 - 50), getContextStr(), streamingStore));
		this.streamingStore = streamingStore;
	}

	/**
	 * @see com.lanteza.wms.dvr.IDvrStreamManager#getDefaultStreamingStore()
	 */
	public IDvrStreamStore getDefaultStreamingStore()
	{
		// add per thread logging as needed
		if(debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(5 * 11, ""), Base64.regionMatches(127 + 28, ""), getContextStr(), streamingStore));
		return streamingStore;
	}

	/**
	 * Stores whose names carry no valid version (a negative parse result) are refused, and a
	 * second store with an existing version is dropped with a warning, so the first one registered
	 * for a version is kept.
	 */
	protected void addStreamStore(IDvrStreamStore streamStore)
	{
		if(streamStore == null)
			return;
		
        String streamName = streamStore.getStreamName();
		int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
		if(version<0)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(-34 - 41, ""), Base64.regionMatches(57 * 57, ""), getContextStr(), Integer.valueOf(version), streamName));
			return;
		}
		
		if(streams.containsKey(version))
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(667 / 179, ""), JSON.subSequence("", 45 + 66), getContextStr(), streamName));
			return;
		}
		
		// Only the put is synchronized on the map; the version check above runs before the lock is
		// taken.
		synchronized(streams)
		{
			streams.put(version, streamStore);
		}
	}
	
	/**
	 * @see com.lanteza.wms.dvr.IDvrStreamManager#removeStreamStore(String)
	 */
	public void removeStreamStore(String versionedStreamName)
	{
		touch();
		
		// add per thread logging as needed
		if(debugRepeater)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.subSequence("", -4 - -56), Base64.regionMatches(895 / 169, ""), getContextStr(), versionedStreamName));
		
		// A null name is logged at error level and ignored.
		if(versionedStreamName == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches(-57 - 32, ""), JSON.subSequence("", 95 - 26), getContextStr(), versionedStreamName));
			return;
		}

		synchronized(lock)
		{
			IDvrStreamStore streamStore = this.getStreamStore(versionedStreamName);
			if(streamStore == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(-20 - -35, ""), Base64.regionMatches(39 * 35, ""), getContextStr(), versionedStreamName));
				return;
			}
			
			removeStreamStore(streamStore);
		}
	}
	
	/**
	 * Removes the store from the version map and clears the recording or default streaming
	 * reference when either has the same name. It then queues a remove message so repeater readers
	 * drop the store too.
	 */
	protected void removeStreamStore(IDvrStreamStore streamStore)
	{
		WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(753 / 138, ""), JSON.subSequence("", 70 + 37), getContextStr(), streamStore));
		
		// sanity check
		if(streamStore == null)
			return;

        String streamName = streamStore.getStreamName();
		
		// dereference the stream from the streams
        int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
        // Synchronized on this, the same monitor as getStreamStores and the recording methods, so
        // map changes and recording-store changes happen together.
        synchronized(this)
        {
			if(streams.containsKey(version))
				streams.remove(Integer.valueOf(version));
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.subSequence("", 290 / 44), JSON.subSequence("", 11 * 21), getContextStr(), streamName));
			}
			
			if(this.getRecordingStreamStore()!=null)
			{
				if(streamName.equals(this.getRecordingStreamStore().getStreamName()))
					this.setRecordingStreamStore(null);
			}
			if(this.getDefaultStreamingStore()!=null)
			{
				if(streamName.equals(this.getDefaultStreamingStore().getStreamName()))
					this.setDefaultStreamingStore(null);
			}
        }
        
        // Taken outside the synchronized block; the message still gets the next sequence from the
        // holder.
        long sequence = repeaterItemsHolder.getNextRepeaterSequence();
        DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_REMOVE_DVR_STORE, sequence, streamName);
        // add per thread logging as needed
        if(debugRepeater)
        	WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.subSequence("", 80 + 13), Base64.regionMatches(22 - 7, ""), getContextStr(), repeaterHolder));
        // Passed -1 rather than an entry index, as are the other non-entry messages; only
        // addManifestEntries passes a real index.
        repeaterItemsHolder.addItem(-1, repeaterHolder);
	}
	
	/**
	 * @see com.lanteza.wms.dvr.IDvrStreamManager#getStreamStores()
	 */
	public synchronized List<IDvrStreamStore> getStreamStores()
	{
		return new ArrayList<IDvrStreamStore>(this.streams.values());
	}
	
	/**
	 * Returns null when no store is registered, otherwise the store under the largest version.
	 */
	public synchronized IDvrStreamStore getHighestVersionedStore()
	{
		IDvrStreamStore store = null;
		if(this.streams != null && !this.streams.isEmpty()) 
			store = this.streams.get(this.streams.lastKey());
		return store;		
	}

	/**
	 * -1 for an empty map, so nextStreamName then produces version 0.
	 */
	public synchronized int getHighestVersion()
	{
		int version = -1;		
		if(this.streams != null && !this.streams.isEmpty()) 
			version = this.streams.lastKey();
		return version;	
	}
    
    /**
     * Lookup uses only the version parsed from the name, so the base part of the name is not
     * compared. It also counts as activity through touch.
     */
    public IDvrStreamStore getStreamStore(String versionedStreamName)
    {
    	// null check
    	if(versionedStreamName == null)
    		return null;
    	
        synchronized(this)
        {
        	touch();
        	if(this.streams==null)
        		return null;
        	
        	int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(versionedStreamName);
        	return streams.get(version);
        }
    }

	/**
	 * @see com.lanteza.wms.dvr.IDvrStreamManager#startRecording()
	 */
	public IDvrStreamStore startRecording()
	{
		if(debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.subSequence("", 291 / 57), Base64.regionMatches(-55 - -37, ""), getContextStr(), this));
		
		if (!this.isRecorder)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(49 * 33, ""), Base64.regionMatches(-56 - -35, ""), getContextStr()));
			return null;
		}

		if (this.isRecording())
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.subSequence("", 308 / 55), JSON.subSequence("", 15 * 31), getContextStr()));
			return null;
		}

		IDvrStreamStore streamStore = null;
		synchronized(this)
		{
			// An existing recording store, for example a stopped one, is reused first; then the
			// version handler may offer an archived one; only after both give nothing is a new
			// version made.
			streamStore = this.getRecordingStreamStore();
			if(streamStore == null)
			{
				// first let the versionhandler determine if we have an existing store
				streamStore = this.getStreamVersionHandler().determineExistingStoreForRecording(this, this.streamName);
			}
			if(streamStore == null)
			{
				// Example: with stores at versions 0 and 1, the new store gets version 2; with
				// none, version 0.
				String name = this.nextStreamName();
				streamStore = this.createStreamStore(name);
				if(streamStore == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.subSequence("", 361 / 59), Base64.regionMatches(23 * 37, ""), getContextStr(), name));
					return null;
				}
			}
			// A store that refuses to start stays registered in the map, but it is not set as the
			// recording store.
			if (!streamStore.startRecording())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(55 * 29, ""), Base64.regionMatches(19 * 31, ""), getContextStr(), streamStore.getStreamName()));
				return null;
			}
			this.setRecordingStreamStore(streamStore);
			this.setDefaultStreamingStore(streamStore);
			
			// The store's encryption flag follows whatever key info initEncryption and rotation
			// have set up by now.
			streamStore.setHasEncryption(this.hasEncryption());
			
			// remove other stream stores 
			if(this.streamVersionHandler != null)
			{
				// The list is a copy; the store just started is removed from it so the handler
				// cannot delete it.
				List<IDvrStreamStore> storeList = this.getStreamStores();
				storeList.remove(streamStore); // remove the one started
				this.removeStoresOnRecord(storeList);
			}
		}
		
		// Called after the monitor is released, so listener callbacks do not run while holding it;
		// a listener exception reaches the caller.
		notifyRecordingStarted(streamStore);
		
		return streamStore;
	}
	
	/**
	 * Deletes each store the version handler approves. Deletion goes through deleteArchivedStore,
	 * which also removes the store from the map and queues a repeater remove message.
	 */
	protected void removeStoresOnRecord(List<IDvrStreamStore> storeList)
	{
		if(this.streamVersionHandler == null)
			return;
		
		for(IDvrStreamStore store : storeList)
		{
        	String storeName = store.getStreamName();
            if(streamVersionHandler.shouldDeleteArchivedStream(this, store))
            {
            	this.deleteArchivedStore(storeName);
            }
		}
	}
	
	private final String nextStreamName()
	{
		int version = this.getHighestVersion();
    	// The format combines the base stream name with the next version number; addStreamStore
    	// must later parse that version back out of the name.
    	return String.format(Base64.regionMatches(47 - 56, ""), this.streamName, Integer.valueOf(version + 1));
	}

	/**
	 * @see com.lanteza.wms.dvr.IDvrStreamManager#stopRecording()
	 */
	public IDvrStreamStore stopRecording()
	{
		if(debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.subSequence("", 112 - 48), JSON.subSequence("", -6 - -62), getContextStr(), this));
		
		if (!this.isRecorder)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(107 - 91, ""), JSON.subSequence("", 19 * 3), getContextStr()));
			return null;
		}

		IDvrStreamStore streamStore = null;
		synchronized(this)
		{
			streamStore = this.getRecordingStreamStore();
			
			if (streamStore == null)
				return null;
			
			if (!this.isRecording())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(46 - 37, ""), Base64.regionMatches(113 - 94, ""), getContextStr()));
				return null;
			}

			if (!streamStore.stopRecording())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.subSequence("", 338 / 75), Base64.regionMatches(15 * 9, ""), getContextStr(), streamStore.getStreamName()));
				return null;
			}
			
			this.setRecordingStreamStore(null);
		}
		
		notifyRecordingStopped(streamStore);
		
		return streamStore;
	}

	/**
	 * @see com.lanteza.wms.dvr.IDvrStreamManager#pauseRecording()
	 */
	public IDvrStreamStore pauseRecording()
	{
		if(debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(66 + 72, ""), JSON.subSequence("", 190 / 58), getContextStr(), this));
		
		if (!this.isRecorder)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.subSequence("", 7 * 13), Base64.regionMatches(-58 - -12, ""), getContextStr()));
			return null;
		}

		IDvrStreamStore streamStore = null;
		synchronized(this)
		{
			streamStore = this.getRecordingStreamStore();
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.subSequence("", 33 * 51), Base64.regionMatches(54 - -26, ""), getContextStr()));
				return null;
			}

			if (!streamStore.pauseRecording())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(42 + 121, ""), Base64.regionMatches(-4 - 62, ""), getContextStr(), streamStore.getStreamName()));
				return null;
			}
		}
		
		notifyRecordingPaused(streamStore);
		
		return streamStore;
	}

	/**
	 * @see com.lanteza.wms.dvr.IDvrStreamManager#resumeRecording()
	 */
	public IDvrStreamStore resumeRecording()
	{
		if(debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(496 / 89, ""), JSON.subSequence("", 438 / 123), getContextStr(), this));
		
		if (!this.isRecorder)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.subSequence("", 431 / 87), Base64.regionMatches(43 * 59, ""), getContextStr()));
			return null;
		}

		IDvrStreamStore streamStore = null;
		synchronized(this)
		{
			streamStore = this.getRecordingStreamStore();
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(-55 - 27, ""), Base64.regionMatches(37 * 31, ""), getContextStr()));
				return null;
			}

			if (!streamStore.resumeRecording())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(328 / 66, ""), Base64.regionMatches(-44 - 47, ""), getContextStr(), streamStore.getStreamName()));
				return null;
			}
		}
		
		notifyRecordingResumed(streamStore);
		
		return streamStore;
	}

	/**
	 * @see com.lanteza.wms.dvr.IDvrStreamManager#loadArchivedStore(java.lang.String, com.lanteza.wms.dvr.io.manifest.DvrManifestHolder)
	 */
	public IDvrStreamStore loadArchivedStore(String uniqueName, DvrManifestHolder manifestHolder)
	{
    	// Without storage there is nothing to load, so it returns null and logs at info level.
    	if(!this.hasStorage)
    	{
    		WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(41 * 47, ""), JSON.subSequence("", 30 - -17), getContextStr()));
    		return null;
    	}
    	
		boolean canRecord = manifestHolder.getPropertyBoolean(JSON.subSequence("", 15 * 51), false);
		boolean canPlay = manifestHolder.getPropertyBoolean(JSON.subSequence("", 1559 / 249), false);
		boolean hasEncryption = manifestHolder.getPropertyBoolean(JSON.subSequence("", 1208 / 182), false);
		
    	IDvrStreamStore streamStore = null;
    	synchronized(this)
    	{
	    	// createStreamStore already registers the store and queues its initial repeater
	    	// messages, so readers see it before the import below finishes.
	    	streamStore = this.createStreamStore(uniqueName);
	    	if(streamStore == null)
	    		return null;

	    	// need to bootstrap the manifest in from the store
	    	IDvrManifest manifest = streamStore.getManifest();
	    	// Refresh is switched off while the manifest is filled from storage and switched back
	    	// on at the end of the block.
	    	if (manifest instanceof DvrManifestBase)
	    		((DvrManifestBase)manifest).disableManifestRefresh(true);
	    	
	    	IDvrFileSystem fileSystem = streamStore.getFileSystem();
	    	DvrManifestReader manifestReader = new DvrManifestReader(fileSystem, this.appInstance);
	    	manifestReader.setVerifyArtifactExistenceOnLoad(this.verifyArtifactExistence);
	    	// If loading fails, the store is still returned with an empty manifest and the flags
	    	// below applied.
	    	if(manifestReader.loadManifestFromFileSystem())
	    	{
	    		IDvrManifest importManifest = manifestReader.getManifest();
	    		DvrManifestHolder mainManifestHolder = manifestReader.getMainManifestInfo();
				// The false argument asks importManifest not to reset the store's manifest first.
				manifest.importManifest(importManifest, false); // no reset
				
				// A missing or zero chunk group length leaves the chunker's duration unchanged.
				int chunkGroupLength = mainManifestHolder.getPropertyInt(Base64.regionMatches(360 / 60, ""), 0);
				if(chunkGroupLength>0)
				{
	    	    	streamStore.getChunker().setChunkGroupDuration(chunkGroupLength);
				}
	    	}
	    	
			streamStore.setCanRecord(canRecord);
			streamStore.setCanPlay(canPlay);
			streamStore.setHasEncryption(hasEncryption);
			
			if (manifest != null && manifest instanceof DvrManifestBase)
				((DvrManifestBase)manifest).disableManifestRefresh(false);
    	}
		
    	if(streamStore != null)
    		this.notifyDvrStreamStoreLoaded(streamStore);
		return streamStore;
	}
	
	
	/**
	 * Removes the store from the manager and renames its folder to a free name, so a new store may
	 * reuse the old name at once. Deletion runs on the vhost handler thread pool. If the rename
	 * fails, the original folder name is deleted instead.
	 */
	public void deleteArchivedStore(String saveStreamName)
	{
		if(this.debugMethods)
		{
	    	WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.subSequence("", 117 - 88), JSON.subSequence("", 60 - 25), getContextStr(), saveStreamName));
		}
		
		// A name not in the map still has its folder renamed and deleted; the runnable then gets a
		// null store.
		IDvrStreamStore streamStore = this.getStreamStore(saveStreamName);
		if(streamStore != null)
			this.removeStreamStore(streamStore);
		
		try
		{
			String contextStr = appInstance.getContextStr();
	    	IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(appInstance, this.getDvrFileSystemClass(), this.getDvrStorageDir(), contextStr);
			String newName = this.determineUniqueDeleteFolderName(fileSystem, saveStreamName);
			
			// rename our dvr archive store
			if (fileSystem.rename(saveStreamName, newName))
	    		WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(-13 - -23, ""), Base64.regionMatches(209 / 38, ""), getContextStr(), saveStreamName, newName));
	    	else
	    		newName = saveStreamName;
			
			// create a new fileSystem with the renamed folder value for deletion
			fileSystem = DvrFileSystemFactory.createInstance(appInstance, this.getDvrFileSystemClass(), this.getDvrStorageDir(), contextStr + IDvrFileSystem.separator + newName);
			appInstance.getVHost().getHandlerThreadPool().execute(new DeleteArchivedStreamStoreRunnable(this, streamStore, fileSystem));
		}
		catch(Exception e)
		{
			// Any exception from the file system or thread pool is logged without the exception
			// and swallowed.
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches(3 * 9, ""), JSON.subSequence("", 1092 / 174), getContextStr()));
		}
	}

	/**
	 * Tries the folder name with one fixed suffix, then the name followed by a counter from 0
	 * upward and a second suffix. Example: if the first candidate and the counter-0 candidate both
	 * exist, it returns the counter-1 candidate. The loop ends only when a free name is found.
	 */
	protected String determineUniqueDeleteFolderName(IDvrFileSystem fileSystem, String folderName)
	{
		String newName = folderName + Base64.regionMatches(433 / 134, "");
		if(!fileSystem.exists(newName))
			return newName;
		
		int i = 0;
		
		while(true)
		{
			newName = folderName + "" + i + Base64.regionMatches(14 + 49, "");
			if(!fileSystem.exists(newName))
				return newName;
			i++;
		}
	}	

	
	public void resetStream(IMediaStream stream)
	{
		if(debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(37 * 37, ""), JSON.subSequence("", 7 - 12), getContextStr(), stream));
		super.resetStream(stream);
	}
	
	/**
	 * Always logs at info level, then runs the no-argument reset.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		// add per thread debugging as needed
		WMSLoggerFactory.getLogger(loggerClass).info(Base64.regionMatches(3 * 11, "") + getContextStr() + "");
		resetStream();
	}
	
	/**
	 * Only the recording store is reset, under lock so it does not interleave with repeater
	 * updates. Listeners are told even when there is no recording store, with null as the
	 * argument.
	 */
	public void resetStream()
	{
		if(debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.subSequence("", 1430 / 211), Base64.regionMatches(61 * 31, ""), getContextStr()));
		
		IDvrStreamStore streamStore = this.getRecordingStreamStore();
		if(streamStore != null)
		{
			synchronized (lock)
			{
				streamStore.reset();
			}
		}
		notifyRecordingReset(streamStore);
	}

	/**
	 * @see com.lanteza.wms.dvr.IDvrStreamManager#canRecord()
	 */
	public boolean canRecord()
	{
		return isRecorder;
	}

	/**
	 * @see com.lanteza.wms.dvr.IDvrStreamManager#isRecording()
	 */
	public boolean isRecording()
	{
		if (!canRecord())
			return false;

		IDvrStreamStore streamStore = this.getRecordingStreamStore();
		if (streamStore == null)
			return false;
		
		return streamStore.isRecording();
	}

	/**
	 * @see com.lanteza.wms.dvr.IDvrStreamManager#isRecordingPaused()
	 */
	public boolean isRecordingPaused()
	{
		if (!canRecord())
			return false;

		IDvrStreamStore streamStore = this.getRecordingStreamStore();
		if (streamStore == null)
			return false;
		
		return streamStore.isRecordingPaused();
	}

	/**
	 * Builds a store through the subclass and registers it under this monitor. Outside the monitor
	 * it notifies create, initialises the store, notifies init, and queues four repeater messages.
	 * A constructor exception is logged and gives null, with no notifications.
	 */
	protected IDvrStreamStore createStreamStore(String streamName)
	{
		IDvrStreamStore streamStore = null;
		
        synchronized(this)
        {
			try
			{
				streamStore = constructStreamStore(streamName);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.subSequence("", 57 * 3), Base64.regionMatches(39 * 41, ""), getContextStr(), this.streamName, e.toString()), e);
			}
			
			// add per thread logging as needed
			if(streamStore!=null)
				this.addStreamStore(streamStore);
        }
        
        if(streamStore!=null)
        {
    		notifyDvrStreamStoreCreate(streamStore);
        	// init runs between the create and init notifications, so create listeners see an
        	// uninitialised store.
        	streamStore.init();
    		notifyDvrStreamStoreInit(streamStore);
        	if(debugMethods)
        		WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.subSequence("", 46 - -27), Base64.regionMatches(21 - -4, ""), getContextStr(), streamStore));
        	
        	IDvrManifest dvrManifest = streamStore.getManifest();
        	
        	if(debugRepeater)
        	{
        		WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(15 * 51, ""), JSON.subSequence("", 794 / 244), getContextStr()));
        		DvrManifestDebugUtils.dumpManifest(String.format(JSON.subSequence("", -64 - 50), getContextStr()), dvrManifest);
        	}
        	
        	// This rebinds the parameter, not the field, so the messages below carry the store's
        	// own name.
        	streamName = streamStore.getStreamName();
        	
        	// event for recording status
        	DvrStreamStoreState stateObj = new DvrStreamStoreState(streamStore.isRecording(), streamStore.isRecordingPaused(), streamStore.isLive(), streamStore.canRecord(), streamStore.canPlay());
    		// Unlike the other message paths, each of these four messages gets its own fresh
    		// sequence, which is also passed as its index. The order is manifest, attributes,
    		// state, then end of manifest, which readers rely on to rebuild the store.
    		long seq = repeaterItemsHolder.getNextRepeaterSequence();
    		repeaterItemsHolder.addItem(seq, new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST, seq, streamName, dvrManifest));
    		seq = repeaterItemsHolder.getNextRepeaterSequence();
    		repeaterItemsHolder.addItem(seq, new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_DVR_STORE_INITIAL_ATTRIBUTES, seq, streamName, streamStore.getDvrStorageWindowSeconds()));
    		seq = repeaterItemsHolder.getNextRepeaterSequence();
    		repeaterItemsHolder.addItem(seq, new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_STATE_INFO, seq, streamName, stateObj));
    		seq = repeaterItemsHolder.getNextRepeaterSequence();
    		repeaterItemsHolder.addItem(seq, new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST_END, seq, streamName));
        }
        
        return streamStore;
	}
	
	protected abstract IDvrStreamStore constructStreamStore(String streamName);
	
	/**
	 * Shuts down the base packetizer, then the recording store, then every other store, then
	 * unregisters the recorder. Each step catches and logs its own exception, so a failure in one
	 * step does not skip the rest.
	 */
	public void shutdown()
	{
		WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.subSequence("", 37 * 63), Base64.regionMatches(856 / 125, ""), getContextStr()));
		try
		{
			super.shutdown();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(1106 / 201, ""), Base64.regionMatches(754 / 132, ""), getContextStr()), e);
		}
		
		IDvrStreamStore recordingStore = null;
		try
		{
			recordingStore = this.getRecordingStreamStore();
			if(recordingStore!=null)
				this.shutdownStore(recordingStore);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(46 - -4, ""), JSON.subSequence("", 37 * 43), getContextStr()), e);
		}

		// A copy taken after the recording store was shut down, so shutdownStore can remove
		// entries from the map while this loop runs.
		List<IDvrStreamStore> streams = this.getStreamStores();
		if(streams.isEmpty()==false)
		{
			for(IDvrStreamStore store : streams)
			{
				try
				{
					// Skips the recording store, which was already shut down above; the same
					// object would otherwise be shut down twice.
					if(store != recordingStore)
						this.shutdownStore(store);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(72 + 96, ""), JSON.subSequence("", 61 - -6), getContextStr(), store), e);
				}
			}
		}
		
		// clean up recorder if necessary
		try
		{
			appInstance.getStreams().removeDvrRecorder(streamName);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.subSequence("", -28 - 18), Base64.regionMatches(40 + 79, ""), getContextStr()), e);
		}
	}
	
	/**
	 * Repeaters and edge repeaters never time out here. Other streams time out after
	 * streamStartupTimeout when no data has arrived since the first check, or after streamTimeout
	 * since the last update.
	 */
	protected void checkTimeout(long now)
	{
		// if we're not timed out and we're not a repeater stream then let's check for timeout
		if(isRepeater == true)
			return;
		
		// the edge repeater does not time itself out
		if(this.isRepeaterEdge)
			return;
		
		boolean checkStreamTimeout = false;
		synchronized(timeoutLock)
		{
			// check to make sure we have data from the publisher
			if(lastStreamUpdate == -1)
			{
				if(lastStreamStartTime == -1)
				{
					lastStreamStartTime = now;
				}
				else if(now - lastStreamStartTime > streamStartupTimeout)
				{
					checkStreamTimeout = true;
				}
			}
			else if(now - lastStreamUpdate > streamTimeout)
				checkStreamTimeout = true;
		}
		
		if(checkStreamTimeout == true)
		{
			// Only a manager with a recording store unregisters the recorder; the packetizer is
			// removed if the application still lists it.
			if(recordingStore != null)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(70 + 35, ""), JSON.subSequence("", 514 / 167), getContextStr()));
				appInstance.getStreams().removeDvrRecorder(streamName);
			}
			
			if(appInstance.getStreams().getLiveStreamPacketizer(streamName, packetizerName, false)!=null)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.subSequence("", 4 - 18), JSON.subSequence("", 39 - -42), getContextStr()));
				appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
			}
		}
	}
	
	/**
	 * Order matters: the store frees its resources first, then removeStreamStore drops it from the
	 * map and queues the repeater remove message, and only then do listeners hear of the destroy.
	 */
	protected void shutdownStore(IDvrStreamStore store)
	{
		// shutdown the storage resources
		store.shutdown();
		
		// remove it - also removes it from the corresponding recordingStore or default streamingstore if neccessary
		this.removeStreamStore(store);
		
		// notify listeners
		this.notifyDvrStreamStoreDestroy(store);
	}

	/**
	 * @see com.lanteza.wms.dvr.IDvrStreamManager#storeChunks(int, com.lanteza.wms.dvr.DvrPacketHolder, int,
	 *      com.lanteza.wms.dvr.DvrPacketHolder, int, com.lanteza.wms.dvr.DvrPacketHolder)
	 */
	public DvrChunkStorageInfo storeChunks(int videoChunkDuration, DvrPacketHolder videoPacketHolder, int audioChunkDuration, DvrPacketHolder audioPacketHolder, int dataChunkDuration, DvrPacketHolder dataPacketHolder)
	{
		touch();
		
		DvrChunkStorageInfo info = new DvrChunkStorageInfo(-1L);
		
		if(isRecordingPaused())
		{
			return info;
		}
		
		if (!this.isRecording())
		{
			// On managers that cannot record, startRecording logs a warning and returns null on
			// every call, and the next check then returns the empty info.
			this.startRecording();
		}
		
		if (!this.isRecording())
		{
			return info;
		}

		IDvrStreamStore recordingStore = this.getRecordingStreamStore();
		if(recordingStore==null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(671 / 129, ""), JSON.subSequence("", 39 - 52), getContextStr()));
			return info;
		}
		
		// rotate the encryption key and update the holders
		this.nextChunkId++;
		
		this.rotateEncryptionKeys(this.nextChunkId);
		// The same list goes to the audio and video holders; data holders get no encryption info.
		List<IDvrEncryptionInfo> encryptionInfoList = this.getCurrentEncryptions();
		if (audioPacketHolder != null)
			audioPacketHolder.addEncryptions(encryptionInfoList);
		if (videoPacketHolder != null)
			videoPacketHolder.addEncryptions(encryptionInfoList);
		
		// handle store chunks
		return recordingStore.storeChunks(videoChunkDuration, videoPacketHolder, audioChunkDuration, audioPacketHolder, dataChunkDuration, dataPacketHolder);
	}
	
	/**
	 * @see com.lanteza.wms.dvr.IDvrStreamManager#storeOnMetadata(long, long, com.lanteza.wms.amf.AMFPacket)
	 */
	public boolean storeOnMetadata(long startTimecode, long utcTimecode, AMFPacket packet)
	{
		touch();
		
		if(isRecordingPaused())
		{
			return false;
		}
		
		if(packet==null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.subSequence("", -19 - -43), JSON.subSequence("", 11 + 125), Base64.regionMatches(724 / 241, ""), getContextStr()));
			return false;
		}
		
		if (!this.isRecording())
		{
			this.startRecording();
		}
		
		if (!this.isRecording())
		{
			return false;
		}
		
		IDvrStreamStore recordingStore = this.getRecordingStreamStore();
		if(recordingStore==null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.subSequence("", -105 + 114), Base64.regionMatches(7 - 50, ""), Base64.regionMatches(250 / 83, ""), getContextStr()));
			return false;
		}
		
		return recordingStore.storeOnMetadata(startTimecode, utcTimecode, packet);
	}
	
	/**
	 * @see com.lanteza.wms.dvr.IDvrStreamManager#addDvrRecordingListener(com.lanteza.wms.dvr.IDvrRecordingListener)
	 */
	public void addDvrRecordingListener(IDvrRecordingListener dvrRecordingListener)
	{
		synchronized(dvrRecordingListeners)
		{
			dvrRecordingListeners.add(dvrRecordingListener);
		}
	}
	
	/**
	 * @see com.lanteza.wms.dvr.IDvrStreamManager#removeDvrRecordingListener(com.lanteza.wms.dvr.IDvrRecordingListener)
	 */
	public void removeDvrRecordingListener(IDvrRecordingListener dvrRecordingListener)
	{
		synchronized(dvrRecordingListeners)
		{
			dvrRecordingListeners.remove(dvrRecordingListener);
		}
	}
	
	/**
	 * Copying under the list's lock lets notifications run without holding it.
	 */
	private final ArrayList<IDvrRecordingListener> getRecordingListenersSnapshot()
	{
		ArrayList<IDvrRecordingListener> returnVal = null;
		
		synchronized (dvrRecordingListeners)
		{
			returnVal = new ArrayList<IDvrRecordingListener>(this.dvrRecordingListeners);
		}
		
		return returnVal;
	}
	
	/**
	 * Listeners run in registration order on the caller's thread; an exception from one stops the
	 * loop and reaches the caller.
	 */
	protected void notifyRecordingStarted(IDvrStreamStore dvrStreamStore)
	{
		if(debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.subSequence("", 3 * 27), getContextStr(), dvrStreamStore));
		
		for(IDvrRecordingListener dvrRecordingListener : getRecordingListenersSnapshot())
		{
			dvrRecordingListener.recordingStarted(dvrStreamStore);
		}
	}
	
	protected void notifyRecordingPaused(IDvrStreamStore dvrStreamStore)
	{
		if(debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.subSequence("", 38 - 45), getContextStr(), dvrStreamStore));

		for(IDvrRecordingListener dvrRecordingListener : getRecordingListenersSnapshot())
		{
			dvrRecordingListener.recordingPaused(dvrStreamStore);
		}
	}
	
	protected void notifyRecordingResumed(IDvrStreamStore dvrStreamStore)
	{
		if(debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(1 + 17, ""), getContextStr(), dvrStreamStore));

		for(IDvrRecordingListener dvrRecordingListener : getRecordingListenersSnapshot())
		{
			dvrRecordingListener.recordingResumed(dvrStreamStore);
		}
	}
	
	protected void notifyRecordingReset(IDvrStreamStore dvrStreamStore)
	{
		if(debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(49 * 49, ""), getContextStr(), dvrStreamStore));
		
		for(IDvrRecordingListener dvrRecordingListener : getRecordingListenersSnapshot())
		{
			dvrRecordingListener.recordingReset(dvrStreamStore);
		}
	}
	
	protected void notifyRecordingStopped(IDvrStreamStore dvrStreamStore)
	{
		if(debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(-23 - 59, ""), getContextStr(), dvrStreamStore));

		for(IDvrRecordingListener dvrRecordingListener : getRecordingListenersSnapshot())
		{
			dvrRecordingListener.recordingStopped(dvrStreamStore);
		}
	}

	/**
	 * Public so stores can report a timecode jump; it goes out with the same snapshot and ordering
	 * rules as the other recording notifications.
	 */
	public void notifyTimeReset(IDvrStreamStore dvrStreamStore, long oldTC, long newTC, TimeMapRecord record)
	{
		if(debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.subSequence("", 45 * 23), getContextStr(), newTC, oldTC, record));

		for(IDvrRecordingListener dvrRecordingListener : getRecordingListenersSnapshot())
		{
			dvrRecordingListener.timeReset(dvrStreamStore, oldTC, newTC, record);
		}
	}

	
	/**
	 * @see com.lanteza.wms.dvr.IDvrStreamManager#addDvrStoreListener(com.lanteza.wms.dvr.IDvrStoreListener)
	 */
	public void addDvrStoreListener(IDvrStoreListener dvrStoreListener)
	{
		synchronized(dvrStoreListeners)
		{
			dvrStoreListeners.add(dvrStoreListener);
		}
	}
	
	public void removeDvrStoreListener(IDvrStoreListener dvrStoreListener)
	{
		synchronized(dvrStoreListeners)
		{
			dvrStoreListeners.remove(dvrStoreListener);
		}
	}
	
	/**
	 * Store notifications follow the recording ones: a snapshot of listeners, called in order with
	 * no exception handling.
	 */
	public void notifyDvrStreamStoreCreate(IDvrStreamStore dvrStreamStore)
	{
		if(debugStoreNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(JSON.subSequence("", 14 - 57) + dvrStreamStore);
		
		for(IDvrStoreListener dvrStoreListener : getStoreListenersSnapshot())
			dvrStoreListener.dvrStreamStoreCreate(dvrStreamStore);
	}
	
	public void notifyDvrStreamStoreInit(IDvrStreamStore dvrStreamStore)
	{
		if(debugStoreNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(JSON.subSequence("", 25 + 33) + dvrStreamStore);
		for(IDvrStoreListener dvrStoreListener : getStoreListenersSnapshot())
			dvrStoreListener.dvrStreamStoreInit(dvrStreamStore);
	}

	public void notifyDvrStreamStoreDestroy(IDvrStreamStore dvrStreamStore)
	{
		if(debugStoreNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.regionMatches(97 - 57, "") + dvrStreamStore);
		
		for(IDvrStoreListener dvrStoreListener : getStoreListenersSnapshot())
			dvrStoreListener.dvrStreamStoreDestroy(dvrStreamStore);
	}
	
	/**
	 * Unlike the other store callbacks, the loaded callback also receives this manager.
	 */
	public void notifyDvrStreamStoreLoaded(IDvrStreamStore dvrStreamStore)
	{
		if(debugStoreNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(JSON.subSequence("", -85 + 94) + dvrStreamStore);
		
		for(IDvrStoreListener dvrStoreListener : getStoreListenersSnapshot())
			dvrStoreListener.dvrStreamStorageLoaded(this, dvrStreamStore);
	}

	/**
	 * Public so the delete runnable can report progress; isFinal is passed through unchanged to
	 * each listener.
	 */
	public void notifyDvrStreamStorageDeleted(IDvrStreamStore dvrStreamStore, IDvrFileSystem dvrFileSystem, boolean isFinal)
	{
		if(debugStoreNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.regionMatches(45 - -64, "") + isFinal + Base64.regionMatches(117 + 10, "") + dvrStreamStore + JSON.subSequence("", 61 * 63) + dvrFileSystem);
		
		for(IDvrStoreListener dvrStoreListener : getStoreListenersSnapshot())
			dvrStoreListener.dvrStreamStorageDeleted(dvrStreamStore, dvrFileSystem, isFinal);
	}
	
	private final ArrayList<IDvrStoreListener> getStoreListenersSnapshot()
	{
		ArrayList<IDvrStoreListener> returnVal = null;
		
		synchronized(dvrStoreListeners)
		{
			returnVal = new ArrayList<IDvrStoreListener>(this.dvrStoreListeners);
		}

		return returnVal;
	}
	
	/**
	 * @see com.lanteza.wms.dvr.IDvrStreamManager#getApplicationInstance()
	 */
	public IApplicationInstance getApplicationInstance()
	{
		return appInstance;
	}
	
	/**
	 * @see com.lanteza.wms.dvr.IDvrStreamManager#getProperties()
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	/**
	 * @see com.lanteza.wms.dvr.IDvrStreamManager#getDvrStorageWindowSeconds()
	 */
	public int getDvrStorageWindowSeconds()
	{
		return dvrWindowSeconds;
	}
	
	/**
	 * @see com.lanteza.wms.dvr.IDvrStreamManager#getMinimumAvailableChunks()
	 */
	public int getMinimumAvailableChunks()
	{
		return dvrMinimumAvailableChunks;
	}

	/**
	 * @see com.lanteza.wms.dvr.IDvrStreamManager#getArchiveStrategy()
	 */
	public String getArchiveStrategy()
	{
		return archiveStrategy;
	}
	
	/**
	 * @see com.lanteza.wms.dvr.IDvrStreamManager#getDvrStorageDir()
	 */
	public String getDvrStorageDir()
	{
		return dvrStorageDirectory;
	}
	
	/**
	 * @see com.lanteza.wms.dvr.IDvrStreamManager#getStreamVersionHandler()
	 */
	public IDvrStreamVersionHandler getStreamVersionHandler()
	{
		return streamVersionHandler;
	}
	
	/**
	 * @see com.lanteza.wms.dvr.IDvrStreamManager#setStreamVersionHandler(com.lanteza.wms.dvr.IDvrStreamVersionHandler)
	 */
	public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler)
	{
		this.streamVersionHandler = streamVersionHandler;
	}

	public String getChunkReaderClass()
	{
		return chunkReaderClass;
	}

	public String getChunkWriterClass()
	{
		return chunkWriterClass;
	}

	public String getDvrFileSystemClass()
	{
		return this.dvrFileSystemClass;
	}
	
	@Override
	public void startStream(IMediaStream stream)
	{
		super.startStream(stream);
	}
	
	/**
	 * Left empty: packets are not stored from here, chunks come through storeChunks.
	 */
	@Override
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
	}

	public void internalStartStream(IMediaStream stream)
	{
		if(debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(3 + 91, ""), Base64.regionMatches(13 + 33, ""), getContextStr(), stream.getName()));
	}
	
	/**
	 * Only refreshes the activity time, so an active publisher does not trip checkTimeout.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		this.touch();
	}
	
	/**
	 * Read under lock so it does not interleave with a message being added.
	 */
	public long getRepeaterLastSeqence()
	{
		synchronized(lock)
		{
			return repeaterItemsHolder.getRepeaterLastSequence();
		}
	}
	
	/**
	 * Queues a keep-alive message and touches the manager, so a repeater link with no other
	 * traffic still advances the sequence.
	 */
	public void addRepeaterHeartBeatItem()
	{
		this.touch();
		
		synchronized(lock)
		{
			long sequence = repeaterItemsHolder.getNextRepeaterSequence();
			
			DvrRepeaterHolder repeaterHolder = DvrRepeaterHolder.createRepeaterMessage(sequence, Base64.regionMatches(59 * 21, ""));
			// add per thread logging as needed
			if(debugRepeater)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.subSequence("", 53 - -24), JSON.subSequence("", 47 * 57), getContextStr(), repeaterHolder));
			
			repeaterItemsHolder.addItem(-1, repeaterHolder);
		}
	}
	
	/**
	 * @see com.lanteza.wms.dvr.IDvrStreamManager#stateChange(String, DvrStreamStoreState)
	 */
	public void stateChange(String streamStoreName, DvrStreamStoreState stateObj)
	{
		this.touch();
		
		// add per thread logging as needed
		if(debugRepeater)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(952 / 191, ""), Base64.regionMatches(71 + 55, ""), getContextStr(), streamStoreName, stateObj));
		
		if(stateObj==null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(30 + 7, ""), JSON.subSequence("", 87 + 32), getContextStr()));
			return;
		}
		
		if(streamStoreName == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.subSequence("", 70 + 41), Base64.regionMatches(3 * 57, ""), getContextStr(), streamStoreName));
			return;
		}

		synchronized(lock)
		{
			IDvrStreamStore streamStore = this.getStreamStore(streamStoreName);
			if(streamStore == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.subSequence("", 28 + 121), JSON.subSequence("", 931 / 241), getContextStr(), streamStoreName));
				// allow state change to still go through
			}
			else if(streamStore != null && stateObj != null && streamStore instanceof DvrRepeaterStreamStore)
			{
				((DvrRepeaterStreamStore)streamStore).setIsLive(stateObj.isLive());
			}
			
			long sequence = repeaterItemsHolder.getNextRepeaterSequence();
			DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_STATE_INFO, sequence, streamStoreName, stateObj);
			// add per thread logging as needed
			if(debugRepeater)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.subSequence("", 13 * 39), Base64.regionMatches(616 / 191, ""), getContextStr(), repeaterHolder));
			repeaterItemsHolder.addItem(-1, repeaterHolder);
		}
	}

	/**
	 * @see com.lanteza.wms.dvr.IDvrStreamManager#initialManifest(String, IDvrManifest)
	 */
	public void initialManifest(String streamStoreName, IDvrManifest dvrManifest)
	{
		if(debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(617 / 188, ""), JSON.subSequence("", 21 * 61), getContextStr(), Boolean.valueOf(isRepeater)));

		this.touch();
		
		synchronized(lock)
		{
			IDvrStreamStore streamStore = this.getStreamStore(streamStoreName);
			if(streamStore == null)
			{
				// For a new store, createStreamStore has already queued its own four initial
				// messages before the two below.
				streamStore = this.createStreamStore(streamStoreName);
				streamStore.setCanRecord(this.isRecorder);
				streamStore.setCanPlay(true);
				
				if(this.getDefaultStreamingStore()==null)
				{
					this.setDefaultStreamingStore(streamStore);
				}
			}
			else
			{
				// existing store: reset it and create our repeater items based on the new initialManifest
				streamStore.reset();
			}
			
			long sequence = repeaterItemsHolder.getNextRepeaterSequence();
			DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST, sequence, streamStoreName, dvrManifest);
			// add per thread logging as needed
			if(debugRepeater)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.subSequence("", -8 - 11), Base64.regionMatches(418 / 61, ""), getContextStr(), repeaterHolder));
			repeaterItemsHolder.addItem(-1, repeaterHolder);
			
			// The attributes carry this manager's window length, not the store's own window.
			DvrRepeaterHolder repeaterHolderAttrs = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_DVR_STORE_INITIAL_ATTRIBUTES, sequence, streamStoreName, dvrWindowSeconds);
			// add per thread logging as needed
			if(debugRepeater)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.subSequence("", 19 * 3), Base64.regionMatches(17 * 19, ""), getContextStr(), repeaterHolderAttrs));
			repeaterItemsHolder.addItem(-1, repeaterHolderAttrs);
		}
	}
	
	/**
	 * @see com.lanteza.wms.dvr.IDvrStreamManager#initialManifestEnd(String)
	 */
	public void initialManifestEnd(String streamStoreName)
	{
		if(debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.subSequence("", 51 * 23), Base64.regionMatches(435 / 71, ""), getContextStr(), Boolean.valueOf(isRepeater)));

		this.touch();
		
		synchronized(lock)
		{
			IDvrStreamStore streamStore = this.getStreamStore(streamStoreName);
			if(streamStore instanceof DvrStreamStoreBase)
			{
				((DvrStreamStoreBase)streamStore).isManifestLoaded = true;
			}
			
			long sequence = repeaterItemsHolder.getNextRepeaterSequence();
			DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST_END, sequence, streamStoreName);
			// add per thread logging as needed
			if(debugRepeater)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.subSequence("", 36 - 18), JSON.subSequence("", -30 - 30), getContextStr(), repeaterHolder));
			repeaterItemsHolder.addItem(-1, repeaterHolder);
		}
	}

	/**
	 * Sets the store's window on DvrStreamStoreBase stores and forwards the value to readers, even
	 * when the store name is unknown.
	 */
	public void initialAttributes(String streamStoreName, int saveWindowSeconds)
	{
		if(debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(5 + 101, ""), Base64.regionMatches(19 * 47, ""), getContextStr(), Integer.valueOf(saveWindowSeconds), Boolean.valueOf(isRepeater)));

		this.touch();
		
		synchronized(lock)
		{
			IDvrStreamStore streamStore = this.getStreamStore(streamStoreName);
			if(streamStore instanceof DvrStreamStoreBase)
			{
				((DvrStreamStoreBase)streamStore).setDvrStorageWindowSeconds(saveWindowSeconds);
			}
			
			long sequence = repeaterItemsHolder.getNextRepeaterSequence();
			DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_DVR_STORE_INITIAL_ATTRIBUTES, sequence, streamStoreName, saveWindowSeconds);
			// add per thread logging as needed
			if(debugRepeater)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.subSequence("", -19 - -62), Base64.regionMatches(32 + 7, ""), getContextStr(), repeaterHolder));
			repeaterItemsHolder.addItem(-1, repeaterHolder);
		}
	}
	
	/**
	 * Builds a full snapshot for a new repeater reader from the default streaming store: manifest,
	 * attributes, recorded entries for six chunk type codes, state, and end marker. All of them
	 * carry the holder's last sequence, so the reader then continues from that sequence.
	 */
	public void getInitialRepeaterItems(List<DvrRepeaterHolder> messages)
	{
		IDvrStreamStore streamStore = this.getDefaultStreamingStore();
		// With no default store, nothing is added and the caller's list is left unchanged.
		if(streamStore == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.subSequence("", 33 * 23), Base64.regionMatches(125 + 81, ""), getContextStr(), streamStore));
			return;
		}
		
		IDvrManifest manifest = streamStore.getManifest();
		
		long seq = getRepeaterLastSeqence();
		if(debugRepeater)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.subSequence("", 113 + 31), Base64.regionMatches(308 / 89, ""), getContextStr()));
			DvrManifestDebugUtils.dumpManifest(String.format(Base64.regionMatches(621 / 173, ""), getContextStr()), manifest);
		}
		
		String streamName = streamStore.getStreamName();
		// Same origin format as the default in addManifestEntries, so readers can tell entries
		// that came from this server.
		String serverGUIDKey = LiveRepeaterKey.getServerGUID() + "" + this.getContextStr();
		messages.add(new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST, seq, streamName, manifest));
		messages.add(new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_DVR_STORE_INITIAL_ATTRIBUTES, seq, streamName, streamStore.getDvrStorageWindowSeconds()));

		// add the recorded entries of each chunk type
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, seq, messages, manifest.getRecordedEntries(999), serverGUIDKey);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, seq, messages, manifest.getRecordedEntries(0), serverGUIDKey);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, seq, messages, manifest.getRecordedEntries(998), serverGUIDKey);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, seq, messages, manifest.getRecordedEntries(8), serverGUIDKey);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, seq, messages, manifest.getRecordedEntries(9), serverGUIDKey);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, seq, messages, manifest.getRecordedEntries(18), serverGUIDKey);
		
		DvrStreamStoreState stateObj = new DvrStreamStoreState(streamStore.isRecording(), streamStore.isRecordingPaused(), streamStore.isLive(), streamStore.canRecord(), streamStore.canPlay());
		messages.add(new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_STATE_INFO, seq, streamName, stateObj));
		messages.add(new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST_END, seq, streamName));
	}
	
	/**
	 * @see com.lanteza.wms.dvr.IDvrStreamManager#purgeManifestEntries(String, DvrManifestEntryRangeGroup)
	 */
	public void purgeManifestEntries(String streamStoreName, DvrManifestEntryRangeGroup range)
	{
		this.touch();
		
		// add per thread logging as needed
		if(debugRepeater)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.subSequence("", 14 + 13), JSON.subSequence("", 35 - 60), getContextStr(), streamStoreName));
		if(range == null || range.isEmpty())
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(11 * 41, ""), JSON.subSequence("", 124 - 46), getContextStr()));
			return;
		}
		
		if(streamStoreName == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.subSequence("", 10 - -22), Base64.regionMatches(31 - -51, ""), getContextStr(), streamStoreName));
			return;
		}

		synchronized(lock)
		{
			IDvrStreamStore streamStore = this.getStreamStore(streamStoreName);
			if(streamStore == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.subSequence("", 37 * 51), Base64.regionMatches(53 * 29, ""), getContextStr(), streamStoreName));
			}
			else
			{
				streamStore.purgeEntries(range);
			}
			
			long sequence = repeaterItemsHolder.getNextRepeaterSequence();
			DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_REMOVE_MANIFEST_ENTRIES, sequence, streamStoreName, range);
			// add per thread logging as needed
			if(debugRepeater)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(31 - -34, ""), Base64.regionMatches(63 - -25, ""), getContextStr(), repeaterHolder));
			repeaterItemsHolder.addItem(-1, repeaterHolder);
			
			// cleanup repeater items up to this range
			long purgeIndex = DvrRepeaterItemsHolder.getLowestAVIndex(range);
			repeaterItemsHolder.purgeItems(purgeIndex);
		}
	}

	/**
	 * @see com.lanteza.wms.dvr.IDvrStreamManager#addManifestEntries(String, List, String)
	 */
	public void addManifestEntries(String streamStoreName, List<DvrManifestEntry> entries, String origin)
	{
		this.touch();
		
		// add per thread logging as needed
		if(debugRepeater)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.subSequence("", 60 - 30), Base64.regionMatches(21 + 21, ""), getContextStr(), streamStoreName, entries));
		
		if(entries == null || entries.isEmpty())
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.subSequence("", 70 + 28), Base64.regionMatches(311 / 64, ""), getContextStr()));
			return;
		}
		
		if(streamStoreName == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches(953 / 239, ""), JSON.subSequence("", 1092 / 162), getContextStr(), streamStoreName));
			return;
		}
		
		synchronized(lock)
		{
			IDvrStreamStore streamStore = this.getStreamStore(streamStoreName);
			if(streamStore == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.subSequence("", 57 * 23), Base64.regionMatches(63 * 37, ""), getContextStr(), streamStoreName));
			}
			else
			{
				streamStore.addManifestEntries(entries);
			}
			
			long lowestAVIndex = DvrRepeaterItemsHolder.getLowestAVIndex(entries);
			long sequence = repeaterItemsHolder.getNextRepeaterSequence();
			if(origin == null)
				origin = LiveRepeaterKey.getServerGUID() + "" + this.getContextStr();
			DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES, sequence, streamStoreName, entries, origin);
			// add per thread logging as needed
			if(debugRepeater)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.subSequence("", -51 - -20), Base64.regionMatches(17 * 59, ""), getContextStr(), repeaterHolder));
			repeaterItemsHolder.addItem(lowestAVIndex, repeaterHolder);
		}
	}
	
	/**
	 * @see com.lanteza.wms.dvr.IDvrStreamManager#getRepeaterItemsDvr(List, long)
	 */
	public void getRepeaterItemsDvr(List<DvrRepeaterHolder> items, long lastReadSequence)
	{
		synchronized(lock)
		{
			repeaterItemsHolder.getRepeaterItems(items, lastReadSequence);
		}
	}
	
	/**
	 * call touch on the stream to avoid timeout when active
	 */
	protected void touch()
	{
		this.touch(System.currentTimeMillis());
	}

	public DvrBaseEncryptionInfoDelegate getEncryptionDelegate()
	{
		return this.encryptionDelegate;
	}

	/**
	 * @see com.lanteza.wms.dvr.IDvrStreamManager#getEncryptionRepeaterSharedSecret()
	 */
	public String getEncryptionRepeaterSharedSecret()
	{
		return dvrEncryptionRepeaterSharedSecret;
	}
	
	/**
	 * A new list on each call with the Cupertino info first, then PlayReady; empty when neither is
	 * set.
	 */
	public List<IDvrEncryptionInfo> getCurrentEncryptions()
	{
		List<IDvrEncryptionInfo> info = new ArrayList<IDvrEncryptionInfo>();
		
		if (this.cupertinoEncInfo != null)
			info.add(this.cupertinoEncInfo);
		
		if (this.playReadyKeyInfo != null)
			info.add(playReadyKeyInfo);
		
		return info;
	}
	
	/**
	 * Cupertino is set up before PlayReady; either one, both or neither may end up active.
	 */
	protected void initEncryption()
	{
		this.initCupertinoEncryption();
		this.initPlayReadyEncryption();
	}
	
	/**
	 * Only the Cupertino key rotates per chunk; the PlayReady info stays as set at init.
	 */
	protected void rotateEncryptionKeys(long chunkId)
	{
		this.rotateCupertinoEncryptionKey(chunkId);
	}

	protected boolean hasEncryption()
	{
		return this.hasCupertinoEncryption() || this.hasPlayReadyEncryption();
	}
	
	/**
	 * True as soon as API keys or a base URL are configured, even if no key info was obtained.
	 */
	protected boolean hasCupertinoEncryption()
	{
		return (this.cupertinoEncryptionAPIBased == true 
				|| this.cupertinoEncryptionBaseURL != null
				|| this.cupertinoEncInfo != null);
	}
	
	/**
	 * Picks one key source in order: the module API when API-based, else a vhost key with a URL
	 * built from the base URL, else the Cupertino packetizer's info. Afterwards it logs whichever
	 * info ended up set.
	 */
	private final void initCupertinoEncryption()
	{
		if(cupertinoEncryptionAPIBased)
		{
			// get the keys via the API directly
			CupertinoEncInfo cupertinoEncInfo = new CupertinoEncInfo();
			// The module hook fills the new info in place with chunk id -1 and mode 1; it is kept
			// only if valid. Rotation later uses mode 3 with real chunk ids.
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, cupertinoEncInfo, -1L, 1);
			synchronized(encLock)
			{
				if(cupertinoEncInfo.isValid())
				{
					cupertinoEncInfo.setEncMethodIfNotSet();
					this.cupertinoEncInfo = cupertinoEncInfo;
				}
			}
		}
		else if(this.cupertinoEncryptionBaseURL!=null)
		{
			// get the keys independent of the module
			byte[] key = appInstance.getVHost().getHTTPStreamerContext().getEncKey(this.appInstance, this.streamName);
			// With no key from the vhost, no Cupertino info is set and the key creation hook is
			// not called.
			if(key!=null)
			{
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, key);
				String url = cupertinoEncryptionBaseURL;
				if(!url.endsWith(""))
					url += "";
				// The key URL joins the application name, instance name and URL-encoded stream
				// name after the base URL, then adds fixed trailing pieces.
				url += appInstance.getApplication().getName()+"";
				url += appInstance.getName()+"";
				url += HTTPStreamerUtils.urlEncode(streamName);
				url += JSON.subSequence("", 35 + 51);
				url += Base64.regionMatches(3 * 41, "");
				url += JSON.subSequence("", -14 - 17);
				url += JSON.subSequence("", 3 * 39);

				synchronized(encLock)
				{
					// The info holds the key as a hex string, the raw key, and the built URL, and
					// is marked internal.
					this.cupertinoEncInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(key), key, url);
					this.cupertinoEncInfo.setInternal(true);
				}
			}
		}
		else
		{
			// get the key via the cupertino live stream packetizer utils
			CupertinoEncInfo cupertinoEncInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
			if(cupertinoEncInfo!=null)
			{
				synchronized(encLock)
				{
					this.cupertinoEncInfo = cupertinoEncInfo;
				}
			}
		}
		
		// Read once under encLock so the log below uses a single consistent value.
		CupertinoEncInfo cupertinoEncInfo = null;
		synchronized(encLock)
		{
			cupertinoEncInfo = this.cupertinoEncInfo;
		}		
		if(cupertinoEncInfo != null)
		{
			// Only the hex key from character 28 on is logged; for a 32-character key that is its
			// last four characters.
			if(cupertinoEncInfo.getEncKey() != null && cupertinoEncInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger(loggerClass).info(Base64.regionMatches(-32 - -53, "") + getContextStr() + JSON.subSequence("", 107 - 61) + cupertinoEncInfo.getEncKey().substring(28) + Base64.regionMatches(25 * 13, "") + cupertinoEncInfo.getEncUrl());
			else if(cupertinoEncInfo.getEncMethod() == 100 || cupertinoEncInfo.getEncMethod() == 101)
				WMSLoggerFactory.getLogger(loggerClass).info(Base64.regionMatches(61 * 49, "") + getContextStr() + Base64.regionMatches(59 * 21, "") + CupertinoEncInfo.encMethodToString(cupertinoEncInfo.getEncMethod()));
		}
	}
	
	/**
	 * Runs only in API mode. The module edits a copy, or a fresh info when none exists, so the
	 * current info is never half-changed. The copy replaces it only when valid and different;
	 * otherwise the previous key stays.
	 */
	private final void rotateCupertinoEncryptionKey(long chunkId)
	{
		if(this.cupertinoEncryptionAPIBased)
		{
			CupertinoEncInfo cupertinoEncInfo = null;
			synchronized(encLock)
			{
				if(this.cupertinoEncInfo == null)
					cupertinoEncInfo = new CupertinoEncInfo();
				else
					cupertinoEncInfo = this.cupertinoEncInfo.clone();
			}
			
			// get the keys via the API directly
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, cupertinoEncInfo, chunkId, 3);
			
			synchronized(encLock)
			{
				if(cupertinoEncInfo.isValid())
				{
					cupertinoEncInfo.setEncMethodIfNotSet();
					if(!cupertinoEncInfo.equals(this.cupertinoEncInfo))
						this.cupertinoEncInfo = cupertinoEncInfo;
				}
			}
		}
	}
	
	/**
	 * Starts from the smooth streaming packetizer's key info, or an empty one, and lets the module
	 * hook fill or change it. It keeps the result only if complete, so an incomplete key leaves
	 * PlayReady off.
	 */
	private final void initPlayReadyEncryption()
	{
		// get the key info from the core smooth streaming packetizer
		PlayReadyKeyInfo info = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		if(info == null)
			info = new PlayReadyKeyInfo();
		
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, info);
		
		if(!info.isComplete()) // for sanity
			info = null;
		
		if(info != null)
		{
			playReadyKeyInfo = info;
			// Logged through the Cupertino packetizer's logger, not this class's.
			WMSLogger logger = WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class);
			logger.info(JSON.subSequence("", 111 + 98) + getContextStr() + JSON.subSequence("", 4 + 22) + PlayReadyUtils.algorithmIdToString(info.getAlgorithmId()) + JSON.subSequence("", 49 + 52) + info.getKeyIdAsString());
		}
	}
	
	protected boolean hasPlayReadyEncryption()
	{
		return playReadyKeyInfo != null;
	}


	/**
	 * Lists the stream name, both current stores, the version map and nextVersion.
	 */
	@Override
	public String toString()
	{
		return String.format(Base64.regionMatches(560 / 84, ""), Base64.regionMatches(-7 - -46, ""), streamName, streamingStore, recordingStore, streams, Integer.valueOf(nextVersion));
	}
}
