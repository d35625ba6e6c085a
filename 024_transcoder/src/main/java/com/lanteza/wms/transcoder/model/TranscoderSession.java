/*
 * Runs one live transcoding session from setup to teardown. init reads tuning properties and
 * creates the native transcoder instance. It then builds one set of encoder, data and sort-adder
 * workers per enabled destination, plus the shared video decoder, video scaler and audio decoder.
 * handlePacket and handleOnMetadata set up the session destinations on their first call, learn
 * source codecs and bitrates, send audio and video to the decoders and pass data packets to every
 * active data encoder. Each packet also drives the behind filter and the overlay update check,
 * each rate-limited by its own interval. shutdown stops the sorter, destinations and workers, then
 * destroys the native instance at once or from a background thread after slow workers stop.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.MediaUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.OnMetadataBasic;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.publish.Publisher;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderSession
{
    /**
     * Video levels chosen by updateBehindFilter, from 0 (every frame) through growing skip rates
     * to key frames only, with 0xff turning video decoding off. The chosen level is stored in
     * videoFilterLevel and turned into a decoder filter and a per-encode skip count.
     */
    public static final int BEHINDFILTER_VIDEO_ALL            = 0;
    public static final int BEHINDFILTER_VIDEO_SKIP1FRAME     = 1;
    public static final int BEHINDFILTER_VIDEO_SKIP2FRAME     = 2;
    public static final int BEHINDFILTER_VIDEO_SKIP4FRAME     = 3;
    public static final int BEHINDFILTER_VIDEO_KEYONLY        = 4;
    public static final int BEHINDFILTER_VIDEO_OFF            = 0xff;
    
    /**
     * Audio has only two levels: decode everything, or off (0xff) once the averaged lag reaches
     * audioOffThreshold.
     */
    public static final int BEHINDFILTER_AUDIO_ALL            = 0;
    public static final int BEHINDFILTER_AUDIO_OFF            = 0xff;
    
    /**
     * Indexes into the array returned by getEncoderCounts. TOTAL is that array's length, so the
     * three counters occupy slots 0 to 2.
     */
    public static final int TRANSCODERCOUNT_AUDIO             = 0;
    public static final int TRANSCODERCOUNT_VIDEO             = 1;
    public static final int TRANSCODERCOUNT_AUDIOVIDEO        = 2;
    public static final int TRANSCODERCOUNT_TOTAL             = 3;
    
	/**
	 * Monitor for the source codec and bitrate fields, the packet counters, the last-received time
	 * and the session timeout. It is also handed out through getLock so collaborators can share
	 * it.
	 */
	private Object lock = new Object();
	
	/**
	 * Milliseconds that shutdownWorkers polls for stopping workers (default 3000). The delayed
	 * value (default 120000) bounds how long the background shutdown thread keeps waiting for
	 * whatever is left after that.
	 */
	private int waitForShutdownTimeout = 3000;
	private int delayedShutdownTimeout = 120000;
	
	private TranscoderSessionNative nativeSession = new TranscoderSessionNative();
	
	private LiveStreamTranscoder liveStreamTranscoder = null;
	/**
	 * Handle returned by createInstance and passed to every later native call. 0 means no
	 * instance, and it is set back to 0 after destroyInstance so the destroy is not repeated.
	 */
	private long nativeObj = 0;
	private TranscoderStream transcoderStream = null;

	/**
	 * One video decoder and one scaler serve all video encodes, and one audio decoder serves all
	 * audio encodes. init creates them only when some destination encodes that media and the
	 * source has that track, so they may stay null.
	 */
	private TranscoderWorkerVideoDecoder videoDecoderWorker = null;
	private TranscoderWorkerVideoScaler videoScalerWorker = null;
	private TranscoderWorkerAudioDecoder audioDecoderWorker = null;
	/**
	 * Worker maps keyed by destination name. The same names key sessionDestinations and the encode
	 * sessions held by sessionVideo, sessionAudio and sessionData, so lookups across them line up.
	 */
	private Map<String, TranscoderWorkerVideoEncoder> videoEncoderWorkers = new HashMap<String, TranscoderWorkerVideoEncoder>();
	private Map<String, TranscoderWorkerAudioEncoder> audioEncoderWorkers = new HashMap<String, TranscoderWorkerAudioEncoder>();
	private Map<String, TranscoderWorkerDataEncoder> dataEncoderWorkers = new HashMap<String, TranscoderWorkerDataEncoder>();
	private Map<String, TranscoderWorkerSortAdder> sortAdderWorkers = new HashMap<String, TranscoderWorkerSortAdder>();
	private Map<String, TranscoderSessionDestination> sessionDestinations = new HashMap<String, TranscoderSessionDestination>();

	private TranscoderSessionVideo sessionVideo = new TranscoderSessionVideo(this);
	private TranscoderSessionAudio sessionAudio = new TranscoderSessionAudio(this);
	private TranscoderSessionData sessionData = new TranscoderSessionData(this);
	
	/**
	 * True until the first packet or metadata call runs initSessionDestinations. It is cleared
	 * even when that call throws, so destinations are initialised at most once.
	 */
	private boolean metadataPending = true;
	
	/**
	 * Stays null unless the transcoder asks for sorted packets, so every use is guarded by a null
	 * check.
	 */
	private TranscoderPacketSorterSession packetSorter = null;

    /**
     * -1 means the behind filter has never run, so the first packet evaluates it immediately.
     */
    private long lastBehindFilterTime = -1;
    private long behindFilterIntervalMs = 1000;         // check and adjust filters every second.
    /**
     * Ring buffer of lag samples. With one sample about every second and 10 slots, the average
     * covers roughly the last ten seconds. The running sum avoids re-adding the whole buffer each
     * time.
     */
    private long[] behindFilterSamples = new long[10];  // keep last 10 samples for calculation.
    private long behindFilterSampleSum = 0;             // sum of samples
    private long behindFilterSampleCount = 0;           // count of samples used 
    
    /**
     * Limit exposed through get/set; it can be overridden by a property in init.
     */
    private int decoderVideoPendingFrameMax = 150;      // pending video frame limit
    
    private boolean behindFilterDisabled = false;       // disable the behind filtering
    
    /**
     * Each threshold is compared with the averaged lag in ms, and a value of 0 or less disables
     * that step. Properties read in init may replace these defaults.
     */
    private int videoSkip1Threshold = 2500;             // the limit for the behind buffer ms that will play skip 1 frame.
    private int videoSkip2Threshold = 3500;             // the limit for the behind buffer ms that will play skip 2 frame.
    private int videoSkip4Threshold = 5000;             // the limit for the behind buffer ms that will play skip 4 frame.
    private int videoKeyOnlyThreshold = 6500;           // the limit for the behind buffer ms that will play iframes only.
    private int videoOffThreshold = 8000;               // the limit for the behind buffer ms that will turn video off.
    private int audioOffThreshold = 12000;              // the limit for the behind buffer ms that will turn audio off.
    
    private int overlayCheckFrequency = 750;            // the time between checks for updates to the overlay image.
    /**
     * -1 means no overlay check has run yet. The first check only records the time, because
     * loadOverlays has already loaded every image.
     */
    private long lastOverlayCheckTime = -1;             // time of last update check.
    
    // test code 
    private int filterLevelIntervalMs = 20000;          // how long to remain on each filter level
    /**
     * Used only when filterLevelCycling is true. updateBehindFilter then ignores the real lag and
     * steps through the thresholds, holding each for filterLevelIntervalMs.
     */
    private long filterLevelStartTime = -1;             // when the current level was entered
    private int filterLevelIndex = 0;                   // the current filter level.
    private boolean filterLevelCycling = false;         // use the test cycle loop. 
    
    private boolean verboseBehindFilter = false;        // log the values used to perform the calculation.
	
	private TranscoderSessionBitrateCalculator bitrateCalculator = new TranscoderSessionBitrateCalculator();

	/**
	 * Last levels applied. updateBehindFilter changes the decoder and encoders only when a newly
	 * computed level differs from these.
	 */
	private int videoFilterLevel = 0;       // the current video filter level.  0=normal.
	private int audioFilterLevel = 0;       // the current audio filter level.  0=normal.

	private boolean audioDecodeEnabled = true;
	
	/**
	 * -1 until known. The matching Available flag, not the value, records whether a rate has been
	 * found, and calculateBitrate fills only rates whose flag is still false.
	 */
	private long sourceVideoBitrate = -1;
	private long sourceAudioBitrate = -1;
	
	private boolean sourceVideoBitrateAvailable = false;
	private boolean sourceAudioBitrateAvailable = false;
	
	/**
	 * -1 until handlePacket learns the codec from the stream's publish id or from the first packet
	 * of that type. After that it is not changed.
	 */
	private int sourceAudioCodec = -1;
	private int sourceVideoCodec = -1;
	
	/**
	 * Start true so isSupportedPacket logs the first unsupported codec of each kind, then cleared
	 * so the warning appears only once.
	 */
	private boolean audioCodecWarned = true;
	private boolean videoCodecWarned = true;

	/**
	 * Maps a native context type and index, concatenated as a string key, to a suffix appended to
	 * native log lines. Filled through addLogContextMap and read under its own monitor.
	 */
	private Map<String, String> logContextMap = new HashMap<String, String>();
	
	private long mediaPacketsAudioProcessed = 0;
	private long mediaPacketsVideoProcessed = 0;
	
	/**
	 * Wall-clock ms of the last audio or video packet handed to a decoder, -1 before any.
	 * isSessionActive measures freshness against it.
	 */
	private long mediaPacketsLastReceivedTimecode = -1;
	
	private long sessionActiveTimeout = 500;
	
	private boolean overlayDebugLogging = false;
	
	/**
	 * Limit exposed through get/set and overridable by property in init.
	 */
	private int maxPacketsWaiting = 7200;
	
    private boolean multiThreadScaler = false;
    
	/**
	 * Must run once before any packet is handled. Transcoder type 1 is the only type that gets a
	 * native instance, packet sorter, workers and overlays; any other type just stores its
	 * references and property values. Within type 1, workers are created in a first pass and
	 * initialised in a second pass. Between the passes the source fourcc and the frame-buffer
	 * counts are set, and these must be in place before the decoders and scaler are initialised.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcoderStream = transcoderStream;
		
		int transcoderType = liveStreamTranscoder.getTranscoderType();
		
		if(transcoderType == 1)
		{
			// Only type 1 sessions feed the bitrate calculator with a configured transcoder and
			// stream.
			bitrateCalculator.init(liveStreamTranscoder, transcoderStream);
		}
		
		WMSProperties properties = liveStreamTranscoder.getProperties();

		// Each property read passes the field's current value as the fallback, so properties that
		// are not set keep the defaults from the field initialisers.
		behindFilterDisabled = properties.getPropertyBoolean(JSON.subSequence("", -24 - 19), behindFilterDisabled);
        videoSkip1Threshold = properties.getPropertyInt(Base64.regionMatches(-26 - 58, ""), videoSkip1Threshold);
        videoSkip2Threshold = properties.getPropertyInt(JSON.subSequence("", -26 - 59), videoSkip2Threshold);
        videoSkip4Threshold = properties.getPropertyInt(JSON.subSequence("", -56 - 47), videoSkip4Threshold);
        videoKeyOnlyThreshold = properties.getPropertyInt(Base64.regionMatches(-43 - -8, ""), videoKeyOnlyThreshold);
        videoOffThreshold = properties.getPropertyInt(JSON.subSequence("", -36 - 7), videoOffThreshold);
        audioOffThreshold = properties.getPropertyInt(JSON.subSequence("", 572 / 144), audioOffThreshold);
		
        maxPacketsWaiting = properties.getPropertyInt(JSON.subSequence("", 416 / 99), maxPacketsWaiting);

        verboseBehindFilter = properties.getPropertyBoolean(Base64.regionMatches(-2 - -36, ""), verboseBehindFilter);
        waitForShutdownTimeout = properties.getPropertyInt(Base64.regionMatches(-37 - -10, ""), waitForShutdownTimeout);
        delayedShutdownTimeout = properties.getPropertyInt(Base64.regionMatches(48 - 3, ""), delayedShutdownTimeout);
        
        overlayCheckFrequency = properties.getPropertyInt(JSON.subSequence("", 80 + 39), overlayCheckFrequency);
        overlayDebugLogging = properties.getPropertyBoolean(JSON.subSequence("", 808 / 154), overlayDebugLogging);
        
        decoderVideoPendingFrameMax = properties.getPropertyInt(Base64.regionMatches(9 * 17, ""), decoderVideoPendingFrameMax);
        
        multiThreadScaler = properties.getPropertyBoolean(JSON.subSequence("", 37 - 53), multiThreadScaler);
        
		if(transcoderType == 1)
		{
			try
			{
				// createInstance can return 0. In that case only a warning is logged, the license
				// and initInstance steps are skipped, and nativeObj stays 0.
				nativeObj = nativeSession.createInstance();
				
				// Drains any log statements the native layer queued while creating the instance.
				doNativeLogging();
				
				if (nativeObj == 0)
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.subSequence("", 114 + 117));
				else
				{
					//
					// Request a license challenge and handle automatically
					//
					String licenseKey = (String)MediaStreamBase.sinfo.get("");
					String host = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), licenseKey);

					String srcTest = ""+(String)MediaStreamBase.sinfo.get(JSON.subSequence("", 47 + 65))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(147));

	            	// The challenge exchange runs only when the host string built from server info
	            	// contains the expected marker. Otherwise the code goes straight to setting
	            	// the library path.
	            	if (host.indexOf(srcTest) >= 0)
	            	{
						TranscoderLongByReference challenge = new TranscoderLongByReference();
						nativeSession.getLicenseChallenge(nativeObj, challenge);
						
						byte[] mu2 = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
						byte[] ch1 = BufferUtils.longToByteArray(challenge.value);
						
						// Two challenge bytes pick the starting offsets in the challenge and in
						// the key table. The loop wraps modulo 8 in the challenge and modulo 16 in
						// the table, so 16 bytes are mixed into 8.
						int coff = (int)(ch1[3] & 0xFF);
						int doff = (int)(ch1[5] & 0xFF);
						
						for (int j = 0; j < 16; j++)
							ch1[(coff+j) % 8] ^= mu2[(doff+j) % 16];

						nativeSession.setLicenseResponse(nativeObj, BufferUtils.byteArrayToLong(ch1));
	            	}
					
					// The native library path is set before initInstance, which runs last in this
					// block.
					nativeSession.setNativeLibPath(nativeObj, Bootstrap.getNativeLibPath());

					nativeSession.initInstance(nativeObj);
				}
				
			}
			catch (Exception e)
			{
				// Any exception from the native setup is logged, and init carries on building the
				// sorter and workers.
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches(47 * 57, ""), e);
			}
		}
		
		if(transcoderType == 1)
    	{
    		// The sorter thread is started before any worker exists.
    		startPacketSorter();
    	}

		if(transcoderType == 1)
		{
			// allocate and initialize transcoder workers
			List<TranscoderStreamDestination> transcoderDestinations = transcoderStream.getDestinations(); 
			
			int countVideoEncoder = 0;
			int countAudioEncoder = 0;
			int countDataEncoder = 0;
			
			Iterator<TranscoderStreamDestination> destinationsIterator = transcoderDestinations.iterator();
			
			Set<Integer> fourccSet = new HashSet<Integer>();
			
			while(destinationsIterator.hasNext())
			{
				TranscoderStreamDestination transcoderDestination = destinationsIterator.next();
				
				// Disabled destinations get no session destination, worker or encode session.
				if(!transcoderDestination.isEnable())
					continue;
				
				TranscoderSessionDestination sessionDestination =  new TranscoderSessionDestination(this, transcoderDestination);
				// Destinations with the same name overwrite each other here and in every worker
				// map.
				sessionDestinations.put(transcoderDestination.getName(), sessionDestination);
				
				liveStreamTranscoder.notifySessionDestinationCreate(sessionDestination);

				TranscoderStreamDestinationVideo transcoderVideo = transcoderDestination.getVideo(); 
				
				if(transcoderVideo != null)
				{
					TranscoderWorkerVideoEncoder workerEncoder = new TranscoderWorkerVideoEncoder();
					videoEncoderWorkers.put(transcoderDestination.getName(), workerEncoder);

					TranscoderSessionVideoEncode sessionEncode = sessionVideo.addEncodeSession(transcoderDestination.getName());
					// The encode session shares its worker's lock, so both synchronise on one
					// monitor.
					sessionEncode.setLock(workerEncoder.getLock());
					
					fourccSet.add(new Integer(transcoderVideo.getFourcc()));
					
					countVideoEncoder++;
					
					liveStreamTranscoder.notifySessionVideoEncodeCreate(sessionEncode);
				}
				
				TranscoderStreamDestinationAudio transcoderAudio = transcoderDestination.getAudio(); 
				
				if(transcoderAudio != null)
				{
					TranscoderWorkerAudioEncoder workerEncoder = new TranscoderWorkerAudioEncoder();
					audioEncoderWorkers.put(transcoderDestination.getName(), workerEncoder);

					TranscoderSessionAudioEncode sessionEncode = sessionAudio.addEncodeSession(transcoderDestination.getName());
					sessionEncode.setLock(workerEncoder.getLock());
					
					countAudioEncoder++;
					
					liveStreamTranscoder.notifySessionAudioEncodeCreate(sessionEncode);
				}

				TranscoderStreamDestinationData transcoderData = transcoderDestination.getData(); 
				
				if(transcoderData != null)
				{
					TranscoderWorkerDataEncoder workerEncoder = new TranscoderWorkerDataEncoder();
					dataEncoderWorkers.put(transcoderDestination.getName(), workerEncoder);

					TranscoderSessionDataEncode sessionEncode = sessionData.addEncodeSession(transcoderDestination.getName());
					sessionEncode.setLock(workerEncoder.getLock());
					
					countDataEncoder++;
					
					liveStreamTranscoder.notifySessionDataEncodeCreate(sessionEncode);
				}

				// Every enabled destination gets a sort adder, even one with no audio, video or
				// data.
				TranscoderWorkerSortAdder workerSortAdder = new TranscoderWorkerSortAdder();
				sortAdderWorkers.put(transcoderDestination.getName(), workerSortAdder);
			}
			
			// The source fourcc is changed only when all video destinations agree on a single
			// fourcc. With several distinct values, or none, the source keeps its own setting. For
			// example, two destinations both using NV12 leave one entry in the set, so the source
			// receives YV12.
			if(fourccSet.size() == 1)
			{
				int fourcc = -1;
				
				for(Integer fourccVal : fourccSet)
				{
					fourcc = fourccVal;
				}
				
				// an NV12 destination fourcc is given to the source as YV12
				if(fourcc == 842094158)
					fourcc = 842094169;
				
				TranscoderStreamSource transcoderSource = transcoderStream.getSource(); 
				TranscoderStreamSourceVideo transcoderVideo = transcoderSource.getVideo();

				transcoderVideo.setFourcc(fourcc);
			}
			
			TranscoderStreamSource transcoderSource = transcoderStream.getSource(); 
			TranscoderStreamSourceVideo transcoderVideo = transcoderSource.getVideo();
			TranscoderStreamSourceAudio transcoderAudio = transcoderSource.getAudio();
			
			// Frame-buffer counts and encode or passthrough counts are pushed into the session
			// media objects before any decoder is initialised.
			sessionVideo.setDecoderTotalFrames(liveStreamTranscoder.getVideoDecodingBuffers());
			sessionVideo.setEncoderTotalFrames(liveStreamTranscoder.getVideoEncodingBuffers());
			sessionVideo.setEncoderCount(transcoderStream.getCountOfTrueVideoEncodes());
			sessionVideo.setPassThroughCount(transcoderStream.getCountOfPassThroughVideoEncodes());
			
			sessionAudio.setDecoderTotalFrames(liveStreamTranscoder.getAudioDecodingBuffers());
			sessionAudio.setEncoderCount(transcoderStream.getCountOfTrueAudioEncodes());
			sessionAudio.setPassThroughCount(transcoderStream.getCountOfPassThroughAudioEncodes());
			
			// A video decoder and scaler are created only when at least one video encoder exists
			// and the source has a video track. Without them, handlePacket drops video after
			// recording its timecode.
			if(countVideoEncoder > 0 && transcoderVideo != null)
			{
				videoDecoderWorker = new TranscoderWorkerVideoDecoder();
				videoScalerWorker = new TranscoderWorkerVideoScaler();
				// The scaler's threading mode is set before init, and its value comes from the
				// property read above.
				videoScalerWorker.setMultiThreadScaler(multiThreadScaler);
				
				videoDecoderWorker.init(liveStreamTranscoder, transcoderVideo);
				videoScalerWorker.init(liveStreamTranscoder, transcoderVideo);
			}
			
			if(countAudioEncoder > 0 && transcoderAudio != null)
			{
				audioDecoderWorker = new TranscoderWorkerAudioDecoder();

				audioDecoderWorker.init(liveStreamTranscoder, transcoderAudio);
			}
			
			// startup all the workers
			destinationsIterator = transcoderDestinations.iterator();
			
			while(destinationsIterator.hasNext())
			{
				TranscoderStreamDestination transcoderDestination = destinationsIterator.next();
				
				if(!transcoderDestination.isEnable())
					continue;
				
				TranscoderStreamDestinationVideo destinationVideo = transcoderDestination.getVideo();
				if(destinationVideo != null)
				{
					TranscoderWorkerVideoEncoder workerEncoder = videoEncoderWorkers.get(transcoderDestination.getName());
					// Workers are looked up by name, so one removed through
					// removeVideoEncoderWorker since the first pass is skipped, while its init
					// notification is still sent.
					if(workerEncoder != null)
						workerEncoder.init(liveStreamTranscoder, destinationVideo);
				
					liveStreamTranscoder.notifySessionVideoEncodeInit(sessionVideo.getEncode(transcoderDestination.getName()));
				}
				
				TranscoderStreamDestinationAudio destinationAudio = transcoderDestination.getAudio();
				if(destinationAudio != null)
				{
					TranscoderWorkerAudioEncoder workerEncoder = audioEncoderWorkers.get(transcoderDestination.getName());
					if(workerEncoder != null)
						workerEncoder.init(liveStreamTranscoder, destinationAudio);
				
					liveStreamTranscoder.notifySessionAudioEncodeInit(sessionAudio.getEncode(transcoderDestination.getName()));
				}

				TranscoderStreamDestinationData transcoderData = transcoderDestination.getData();
				if(transcoderData != null)
				{
					TranscoderWorkerDataEncoder workerEncoder = dataEncoderWorkers.get(transcoderDestination.getName());
					if(workerEncoder != null)
						workerEncoder.init(liveStreamTranscoder, transcoderData);
				
					liveStreamTranscoder.notifySessionDataEncodeInit(sessionData.getEncode(transcoderDestination.getName()));
				}
				
				TranscoderWorkerSortAdder workerSortAdder = sortAdderWorkers.get(transcoderDestination.getName());
				if(workerSortAdder != null)
					workerSortAdder.init(liveStreamTranscoder, transcoderDestination);				
			}
			
			// When running as a service on native Windows, warnings are logged for source video
			// implementation 1 and for non-passthrough destination video using implementation 1 or
			// 4. Nothing else changes.
			boolean isRunModeService = Bootstrap.isRunModeService();
			
			if(Bootstrap.isNativeWindows() && isRunModeService)
			{
				if(transcoderSource.getVideo().getImplementation() == 1)
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches(15 * 39, ""));
				
				destinationsIterator = transcoderDestinations.iterator();
				
				while(destinationsIterator.hasNext())
				{
					TranscoderStreamDestination transcoderDestination = destinationsIterator.next();
					
					if(!transcoderDestination.isEnable())
						continue;
					
					TranscoderStreamDestinationVideo destinationVideo = transcoderDestination.getVideo();
					if(destinationVideo == null || destinationVideo.isPassThrough())
						continue;
					
					int implementation = destinationVideo.getDestination().getVideo().getImplementation();
					
					if(implementation == 1 || implementation == 4)
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.subSequence("", 103 - 22)+transcoderDestination.getName()+Base64.regionMatches(517 / 126, ""));				
				}
			}
			
            // Drains native log statements produced while the workers were initialised.
            doNativeLogging();
			
            IMediaStream stream = liveStreamTranscoder.getStream();
            // If the stream already exists, known bitrates are taken from it now instead of
            // waiting for packets.
            if(stream != null)
            	extractStreamInfo(stream);
            
            // Loads every overlay image once. Later reloads come from checkForOverlayUpdates.
            loadOverlays();
		}
	}

	public String getContextStr()
	{
		return liveStreamTranscoder.getContextStr();
	}

    /**
     * Pulls the queued native log statements and writes each one through this class's logger. When
     * the context type is negative a default context is used. Otherwise the transcoder context is
     * used, with the suffix mapped for that type and index appended. For example, type 2 with
     * index 0 looks up key "20". The placeholder in each statement is replaced by that context and
     * a prefix is added before logging.
     */
    public void doNativeLogging()
    {
		List<TranscoderLogStatement> logList = new ArrayList<TranscoderLogStatement>();

		nativeSession.getLogStatements(nativeObj, logList);
		
		if(logList.size() > 0)
		{
			WMSLogger log = WMSLoggerFactory.getLogger(TranscoderSession.class);
			for(TranscoderLogStatement logStatement : logList)
			{
				String contextStr = JSON.subSequence("", 98 - 11);
				if(logStatement.contextType >= 0)
				{
					contextStr = liveStreamTranscoder.getContextStr();
					
					String mapValue = null;
					
					String mapKey = ""+logStatement.contextType+""+logStatement.contextIndex;
					
					// Guarded because addLogContextMap can add entries from other threads while
					// logs drain.
					synchronized(logContextMap)
					{
						mapValue = logContextMap.get(mapKey);
					}
						
					if(mapValue != null)
						contextStr += ""+mapValue;
				}

				logStatement.statement = JSON.subSequence("", 9 * 7)+logStatement.statement.replace(JSON.subSequence("", 105 - 80), contextStr);
				
				// Levels 1 to 5 map to debug through fatal. Statements with any other level are
				// formatted but not logged.
				switch (logStatement.level)
				{
					case 1:
						log.debug(logStatement.statement);
						break;
					case 2:
						log.info(logStatement.statement);
						break;
					case 3:
						log.warn(logStatement.statement);
						break;
					case 4:
						log.error(logStatement.statement);
						break;
					case 5:
						log.fatal(logStatement.statement);
						break;
				}
			}
		}
    }
	
	public Object getLock()
	{
		return lock;
	}
	/**
	 * Does nothing unless the transcoder asks for sorted packets. The sorter's buffer size and
	 * flush interval come from the transcoder, and it is named with the app and stream context. It
	 * runs as a daemon thread, so it does not keep the JVM alive.
	 */
	private final void startPacketSorter()
	{
		if(!liveStreamTranscoder.isSortPackets())
			return;
		
		String sessionContextStr = liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName();
		
		packetSorter = new TranscoderPacketSorterSession(this);
		packetSorter.setBufferSize(liveStreamTranscoder.getSortBufferSize());
		packetSorter.setFlushInterval(liveStreamTranscoder.getSortFlushInterval());
        packetSorter.setSorterName(sessionContextStr);
		packetSorter.setName(Base64.regionMatches(37 * 23, "")+sessionContextStr);
		packetSorter.setDaemon(true);

		packetSorter.start();
	}

	/**
	 * Safe to call when sorting was never enabled, since packetSorter stays null then.
	 */
	private final void stopPacketSorter()
	{
		if(packetSorter != null)
			packetSorter.shutdown();
	}
	
	/**
	 * This helper and the three after it apply one lifecycle call to every session destination.
	 * They iterate the map without taking its monitor.
	 */
	private final void initSessionDestinations(IMediaStream stream)
	{
		for(TranscoderSessionDestination sessionDestination : sessionDestinations.values())
    	{
    		sessionDestination.init(stream);
    	}
	}

	private final void shutdownSessionDestinations()
	{
		for(TranscoderSessionDestination sessionDestination : sessionDestinations.values())
    	{
    		sessionDestination.shutdown();
    	}
	}

	private final void resetSessionDestinations()
	{
		for(TranscoderSessionDestination sessionDestination : sessionDestinations.values())
    	{
    		sessionDestination.reset();
    	}
	}

	private final void closeSessionDestinations()
	{
		for(TranscoderSessionDestination sessionDestination : sessionDestinations.values())
    	{
    		sessionDestination.close();
    	}
	}


	/**
	 * Shares the first-call destination setup with handlePacket, so whichever arrives first
	 * performs it. The metadata timecode is then recorded with the sorter, the bitrate calculator
	 * sees the packet, and the packet is passed to the active data encoders.
	 */
	public void handleOnMetadata(IMediaStream stream, AMFPacket amfPacket, long timecode, boolean allowAddPts)
	{
		if(metadataPending)
    	{
			try
			{
				initSessionDestinations(stream);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.subSequence("", 5 * 43), e);
			}
			
			metadataPending = false;
    	}
		
        if(packetSorter != null)
        	packetSorter.addDataSubmitTimecode(timecode);
        
        calculateBitrate(stream, amfPacket);
        
        encodeOnMetadataPacket(stream, amfPacket, timecode, allowAddPts);
	}

    /**
     * Returns whether the packet's codec is in the accepted set. Type 8 is audio and type 9 is
     * video, checked against fixed codec id lists from FLVUtils, while types 15 and 18 are data
     * and always accepted. Any other type returns false. Empty packets never warn, and each media
     * kind warns at most once. The only shown caller ignores the result.
     */
    private final boolean isSupportedPacket(AMFPacket amfPacket)
    {
    	boolean supportedPacket = false;
    	
    	switch(amfPacket.getType())
    	{
			case 8: // audio
				int audioCodecId = FLVUtils.getAudioCodec(amfPacket);
				supportedPacket = audioCodecId == 10 || audioCodecId == 2 ||
						audioCodecId == 11 || audioCodecId == 7 || audioCodecId == 8;
				
				if(amfPacket.getSize() > 0 && !supportedPacket && audioCodecWarned)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.subSequence("", 15 * 55)+liveStreamTranscoder.getAppInstance().getContextStr()+Base64.regionMatches(33 * 21, "")+MediaUtils.audioCodecTypeToString(audioCodecId));				
					audioCodecWarned = false;
				}
				break;
			case 9: // video
				int videoCodecId = FLVUtils.getVideoCodec(amfPacket);
				supportedPacket = videoCodecId == 7 || videoCodecId == 10 || videoCodecId == 11 || videoCodecId == 9 || videoCodecId == 12;
				
				if(amfPacket.getSize() > 0 && !supportedPacket && videoCodecWarned)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.subSequence("", 13 - -11)+liveStreamTranscoder.getAppInstance().getContextStr()+JSON.subSequence("", 762 / 161)+MediaUtils.videoCodecTypeToString(videoCodecId));				
					videoCodecWarned = false;
				}
				break;
			case 15: // data
			case 18:
				supportedPacket = true;
				break;
    	}
    	
    	return supportedPacket;
    }

    /**
     * Finds source bitrates from three sources in priority order. The first is a passthrough
     * destination's numeric bitrate, used only when no bitrate string is set. Next come the
     * metadata audiodatarate and videodatarate, then RTP track bitrates. Within one call each kind
     * takes the first positive value found and later sources are skipped. Each hit is stored under
     * lock and announced to the transcoder.
     */
    public void extractStreamInfo(IMediaStream stream)
    {
        boolean audioBitrateAvailable = false;
        boolean videoBitrateAvailable = false;
        
		List<TranscoderStreamDestination> destinations = transcoderStream.getDestinations();
		
		Iterator<TranscoderStreamDestination> destinationIterator = destinations.iterator();
		
		while(destinationIterator.hasNext())
		{
			TranscoderStreamDestination destination = destinationIterator.next();
			// Null destinations are skipped. Only the first passthrough destination with a usable
			// value counts for each kind.
			if(destination == null)
				continue;
    		
			TranscoderStreamDestinationVideo video = destination.getVideo();

			if(!videoBitrateAvailable && video != null && video.isPassThrough())
    		{
				String videoBitrate = video.getBitrateStr();
				int videoBitrateValue = video.getBitrate();
				
				if(videoBitrate == null && videoBitrateValue > 0)
				{
					synchronized(lock)
					{
						sourceVideoBitrate = videoBitrateValue;
						sourceVideoBitrateAvailable = true;
					}					
					
					liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
					
					videoBitrateAvailable = true;
				}
    		}
			
			TranscoderStreamDestinationAudio audio = destination.getAudio();

			if(!audioBitrateAvailable && audio != null && audio.isPassThrough())
    		{
				String audioBitrate = audio.getBitrateStr();
				int audioBitrateValue = audio.getBitrate();
				
				if(audioBitrate == null && audioBitrateValue > 0)
				{
					synchronized(lock)
					{
						sourceAudioBitrate = audioBitrateValue;
						sourceAudioBitrateAvailable = true;
					}					
					
					liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
					
					audioBitrateAvailable = true;
				}
    		}
		}

		// The metadata provider is asked for start packets at the later of the two stream
		// timecodes, clamped to 0 when both are still negative.
		long timecode = Math.max(stream.getAudioTC(), stream.getVideoTC());
		if(timecode < 0)
			timecode = 0;
		
		IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
		
		if(metaDataProvider != null)
		{
			List<AMFPacket> metaDataPackets = new ArrayList<AMFPacket>();
			
			metaDataProvider.onStreamStart(metaDataPackets, timecode);
				
			if(metaDataPackets.size() > 0)
			{
				// Only the first metadata packet is examined.
				AMFPacket packet = metaDataPackets.get(0);
				
				OnMetadataBasic onMetaData = FLVUtils.getOnMetadataData(packet);
				
				if(onMetaData != null)
				{
					if(onMetaData.audiodatarate > 0 && !audioBitrateAvailable)
					{
						synchronized(lock)
						{
							// Metadata rates are scaled by 1024 and truncated to int. For example,
							// an audiodatarate of 128 becomes 131072.
							sourceAudioBitrate = (int)(onMetaData.audiodatarate * 1024);
							sourceAudioBitrateAvailable = true;
						}					
						
						liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
						
						audioBitrateAvailable = true;
					}

					if(onMetaData.videodatarate > 0 && !videoBitrateAvailable)
					{
						synchronized(lock)
						{
							sourceVideoBitrate = (int)(onMetaData.videodatarate * 1024);
							sourceVideoBitrateAvailable = true;
						}					
						
						liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
						
						videoBitrateAvailable = true;
					}
				}
			}
		}
		
		RTPStream rtpStream = stream.getRTPStream();
		
		if(rtpStream != null)
		{
			RTPTrack videoTrack = rtpStream.getVideoTrack();
			if(videoTrack != null)
			{
				int videoBitrateValue = videoTrack.getBitrate();
				if(videoBitrateValue > 0 && !videoBitrateAvailable)
				{
					synchronized(lock)
					{
						sourceVideoBitrate = videoBitrateValue;
						sourceVideoBitrateAvailable = true;
					}					
					
					liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
					
					videoBitrateAvailable = true;
				}
			}
			
			RTPTrack audioTrack = rtpStream.getAudioTrack();
			if(audioTrack != null)
			{
				int audioBitrateValue = audioTrack.getBitrate();
				if(audioBitrateValue > 0 && !audioBitrateAvailable)
				{
					synchronized(lock)
					{
						sourceAudioBitrate = audioBitrateValue;
						sourceAudioBitrateAvailable = true;
					}					
					
					liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
					
					audioBitrateAvailable = true;
				}
			}
		}

		// Once both rates are known, whether found in this call or earlier, the calculator stops.
		// From then on calculateBitrate does nothing.
		if(sourceVideoBitrateAvailable && sourceAudioBitrateAvailable)
			bitrateCalculator.setCalculating(false);
    }

    /**
     * While the calculator is still measuring, each packet is fed to it. On the call where it
     * finishes, only the rates not already known are taken from it, under lock. Notifications are
     * sent after the lock is released. If both rates were already set, no notification is sent.
     */
    public void calculateBitrate(IMediaStream stream, AMFPacket amfPacket)
    {
    	if(bitrateCalculator.isCalculating())
    	{
            bitrateCalculator.handlePacket(stream, amfPacket);
            if(!bitrateCalculator.isCalculating())
            {
            	boolean callbackVideo = false;
            	boolean callbackAudio = false;

                synchronized(lock)
        		{
            		if(!sourceVideoBitrateAvailable)
            		{
                		sourceVideoBitrate = bitrateCalculator.getVideoBitrate();
                		sourceVideoBitrateAvailable = true;

                		callbackVideo = true;
            		}

            		if(!sourceAudioBitrateAvailable)
            		{
                		sourceAudioBitrate = bitrateCalculator.getAudioBitrate();
                		sourceAudioBitrateAvailable = true;

                		callbackAudio = true;
            		}
        		}

                if(callbackVideo)
					liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
                
                if(callbackAudio)
					liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
            }
    	}
    }
    
	/**
	 * Packet entry point. It warns about unsupported codecs, performs the one-time destination
	 * setup, runs the rate-limited behind-filter and overlay checks, learns source codecs, updates
	 * bitrate measurement, and then routes the packet by type. The filter and overlay checks run
	 * for every packet type.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
        // warns once about an unsupported codec
        isSupportedPacket(amfPacket);

		if(metadataPending)
    	{
			try
			{
				initSessionDestinations(stream);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.subSequence("", 53 * 35), e);
			}

    		metadataPending = false;
    	}

        // One clock reading is shared by the filter, the overlay check and the received-time
        // stamp, so all three see the same instant.
        long now = System.currentTimeMillis();
        
        updateBehindFilter(now);

        checkForOverlayUpdates(now);
    	
    	int type = amfPacket.getType();
    	
    	synchronized (lock)
    	{
    		// The stream's publish codec id is preferred. The packet's own codec is used only when
    		// that id is unknown and the packet type matches. If both are unknown the field stays
    		// -1 and is tried again on the next packet.
    		if(sourceAudioCodec == -1)
    		{
    			int streamCodecId = stream.getPublishAudioCodecId();
    			if(streamCodecId == -1 && type == 8)
    				streamCodecId = FLVUtils.getAudioCodec(amfPacket);
    			if(streamCodecId != -1)
    				sourceAudioCodec = streamCodecId;
    		}
    		
    		if(sourceVideoCodec == -1)
    		{
    			int streamCodecId = stream.getPublishVideoCodecId();
    			if(streamCodecId == -1 && type == 9)
    				streamCodecId = FLVUtils.getVideoCodec(amfPacket);
    			if(streamCodecId != -1)
    				sourceVideoCodec = streamCodecId;
    		}
		}
    	
    	calculateBitrate(stream, amfPacket);
    	
        // Exceptions thrown while routing are logged with the packet type and not rethrown.
        // Earlier steps in this method are outside this block.
        try	// make sure we wrap this all in try/catch to protect against any exceptions.
        {            
	    	switch(type)
	    	{
				case 8: // audio
		            if(packetSorter != null)
		            	packetSorter.addAudioSubmitTimecode(amfPacket.getAbsTimecode());
		            
					// Audio packets are counted and stamped as received only when a decoder
					// exists. Otherwise they are dropped after the sorter has recorded their
					// timecode. Video follows the same rule.
					if(audioDecoderWorker != null)
					{
						incMediaPacketsAudioProcessed();
						touchMediaPacketsReceived(now);
						audioDecoderWorker.handlePacket(stream, amfPacket);
					}
					break;
				case 9: // video
		            if(packetSorter != null)
		            	packetSorter.addVideoSubmitTimecode(amfPacket.getAbsTimecode());
		            
					if(videoDecoderWorker != null)
					{
						incMediaPacketsVideoProcessed();
						touchMediaPacketsReceived(now);
						videoDecoderWorker.handlePacket(stream, amfPacket);
					}
					break;
				case 15: // data
				case 18:
		            if(packetSorter != null)
		            	packetSorter.addDataSubmitTimecode(amfPacket.getAbsTimecode());
		            
					encodeDataPacket(stream, amfPacket);
					break;
	    	}
        }
        catch(Exception e)
        {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches(18 + 24, "")+type+Base64.regionMatches(29 - -45, ""), e);
        }
	}

	/**
	 * Loads every overlay image for the source video and for each destination video, skipping
	 * absent sources, destinations or maps. It passes false to loadImage, where the update path
	 * passes true.
	 */
	protected void loadOverlays()
	{
    	IApplicationInstance applicationInstance = getLiveStreamTranscoder().getAppInstance();
    	
		TranscoderStreamSource streamSource = transcoderStream.getSource();
		if(streamSource != null)
		{
			TranscoderStreamSourceVideo sourceVideo = streamSource.getVideo();
			if(sourceVideo != null)
			{
				Map<Integer, TranscoderVideoOverlayFrame> overlays = sourceVideo.getOverlayImages();
				if(overlays != null)
				{
					for(TranscoderVideoOverlayFrame overlayFrame : overlays.values())
						overlayFrame.loadImage(applicationInstance, false);
				}
			}			
		}
		
		List<TranscoderStreamDestination> destinations = transcoderStream.getDestinations();
		
		Iterator<TranscoderStreamDestination> destinationIterator = destinations.iterator();
		
		while(destinationIterator.hasNext())
		{
			TranscoderStreamDestination destination = destinationIterator.next();
			if(destination == null)
				continue;
    		
			TranscoderStreamDestinationVideo video = destination.getVideo();
			if(video == null)
				continue;
			
			Map<Integer, TranscoderVideoOverlayFrame> overlays = video.getOverlayImages();
			if(overlays == null)
				continue;
			
			for(TranscoderVideoOverlayFrame overlayFrame : overlays.values())
				overlayFrame.loadImage(applicationInstance, false);
		}
	}
	
	/**
	 * Rate-limited by overlayCheckFrequency. firstTimeSet is true only when a previous check time
	 * exists, so the first call just records the time. Later calls reload each overlay that allows
	 * update checks and whose file has changed, then re-add it under its index when loading
	 * succeeds. For example, with 750 ms, calls at 1000, 1500 and 1750 record the time, skip, and
	 * check.
	 */
	protected void checkForOverlayUpdates(long now)
	{
        if(lastOverlayCheckTime == -1 || (now - lastOverlayCheckTime) >= overlayCheckFrequency)
    	{
    		boolean firstTimeSet = lastOverlayCheckTime >= 0 ? true : false;
    		
    		lastOverlayCheckTime = now;
    		
    		WMSLogger log = null;
            // The logger exists only when overlay debug logging is on, so each log call is guarded
            // by a null check.
            if(overlayDebugLogging)
                log = WMSLoggerFactory.getLogger(TranscoderSession.class);

    		if(firstTimeSet)
        	{
                if(log != null)
                	log.info(Base64.regionMatches(111 + 53, ""));
        		
            	IApplicationInstance applicationInstance = getLiveStreamTranscoder().getAppInstance();

            	// check for source video overlays
        		TranscoderStreamSource streamSource = transcoderStream.getSource();
        		if(streamSource != null)
        		{
        			TranscoderStreamSourceVideo sourceVideo = streamSource.getVideo();
        			if(sourceVideo != null)
        			{
        				Map<Integer, TranscoderVideoOverlayFrame> overlays = sourceVideo.getOverlayImages();
        				if(overlays != null)
        				{
        					for(TranscoderVideoOverlayFrame overlayFrame : overlays.values())
        					{
        						if(!overlayFrame.isCheckForUpdates())
        						{
        	                        if(log != null)
        	                        	log.info(JSON.subSequence("", 9 * 45)+overlayFrame.getImagePath()+Base64.regionMatches(1028 / 152, ""));
        	                        
        							continue;
        						}
        						
        						if(!overlayFrame.isImageFileUpdated(applicationInstance))
        						{
        	                        if(log != null)
        	                        	log.info(Base64.regionMatches(775 / 230, "")+overlayFrame.getImagePath()+JSON.subSequence("", 23 * 17));

        	                        continue;
        						}
        						
        						boolean overlayLoaded = overlayFrame.loadImage(applicationInstance, true);
        						
        						if(log != null)
                                	log.info(JSON.subSequence("", 3 - 13)+overlayFrame.getImagePath()+Base64.regionMatches(27 * 59, "")+overlayLoaded);
        						
        						if(overlayLoaded)
        							sourceVideo.addOverlay(overlayFrame.getIndex(), overlayFrame);
        					}
        				}
        			}			
        		}
        		
        		
        		List<TranscoderStreamDestination> destinations = transcoderStream.getDestinations();
        		
        		Iterator<TranscoderStreamDestination> destinationIterator = destinations.iterator();
        		
        		while(destinationIterator.hasNext())
        		{
        			TranscoderStreamDestination destination = destinationIterator.next();
        			if(destination == null)
        				continue;
            		
        			TranscoderStreamDestinationVideo video = destination.getVideo();
        			if(video == null)
        				continue;
        			
        			Map<Integer, TranscoderVideoOverlayFrame> overlays = video.getOverlayImages();
        			if(overlays == null)
        				continue;
        			
					for(TranscoderVideoOverlayFrame overlayFrame : overlays.values())
					{
						if(!overlayFrame.isCheckForUpdates())
						{
	                        if(log != null)
                            	log.info(JSON.subSequence("", 109 + 72)+destination.getName()+ ""+overlayFrame.getImagePath()+Base64.regionMatches(55 - -23, ""));

							continue;
						}
						
						if(!overlayFrame.isImageFileUpdated(applicationInstance))
						{
	                        if(log != null)
                            	log.info(Base64.regionMatches(55 + 89, "")+destination.getName()+""+overlayFrame.getImagePath()+Base64.regionMatches(39 * 57, ""));
	                        
							continue;
						}
						
						boolean overlayLoaded = overlayFrame.loadImage(applicationInstance, true);
						
                        if(log != null)
                        {
                           	log.info(Base64.regionMatches(94 + 70, "")+destination.getName()+""+overlayFrame.getImagePath()+Base64.regionMatches(612 / 121, "")+overlayLoaded);
                        }
						
						if(overlayLoaded)
						{
							video.addOverlay(overlayFrame.getIndex(), overlayFrame);
						}
					}
        		}
        		
                if(log != null)
                	log.info(JSON.subSequence("", 814 / 171));
        	}
    	}
	}
	
	/**
	 * Runs at most about once per interval, measured with a strict greater-than against
	 * behindFilterIntervalMs. The lag is now minus the systime of the older of the oldest queued
	 * video and audio packets, or 0 when both queues are empty. Levels are chosen only after more
	 * than 10 samples, from the ten-sample average. For example, an average of 4000 with the
	 * defaults passes the 3500 threshold but not 5000, so each encode skips 2 frames.
	 */
	protected void updateBehindFilter(long now)
	{
        if(lastBehindFilterTime >= 0 && (now - lastBehindFilterTime) <= behindFilterIntervalMs)
        	return;
        
        // The time is recorded before the disabled check, so a disabled filter still costs only
        // one comparison per interval.
        lastBehindFilterTime = now;

        if(behindFilterDisabled) return;
        
        long minTimeVideo = Long.MAX_VALUE;
        long minTimeAudio = Long.MAX_VALUE;
        
        TranscoderAMFPacketHolder peekPacket = sessionVideo.peekPacket();
        if(peekPacket != null)
        	minTimeVideo = peekPacket.systime;

        peekPacket = sessionAudio.peekPacket();
        if(peekPacket != null)
        	minTimeAudio = peekPacket.systime;

        long behindMS = 0;
        long minTime = Long.MAX_VALUE;
        
        if(filterLevelCycling)
        {
        	// this is built into full cycle for testing video filter levels   
        	if(filterLevelStartTime < 0)
        		filterLevelStartTime = now;
        	
        	boolean newCycle = false;
        	if((now - filterLevelStartTime) > filterLevelIntervalMs)
        	{
        		filterLevelStartTime = now;
        		filterLevelIndex++;
        		newCycle = true;
        	}
        	
        	// Eleven steps climb from 0 up through every threshold to the audio-off one and back
        	// down, each held for the interval, then the cycle repeats.
        	switch(filterLevelIndex % 11)
        	{
	        	case 0:
	        		behindMS = 0;
	        		break;
	        	case 1:
	        		behindMS = videoSkip1Threshold;
	        		break;          	
	        	case 2:
	        		behindMS = videoSkip2Threshold;
	        		break;
	        	case 3:
	        		behindMS = videoSkip4Threshold;
	        		break;
	        	case 4:
	        		behindMS = videoKeyOnlyThreshold;
	        		break;
	        	case 5:
	        		behindMS = videoOffThreshold;
	        		break;
	        	case 6:
	        		behindMS = audioOffThreshold;
	        		break;
	        	case 7:
	        		behindMS = videoKeyOnlyThreshold;
	        		break;
	        	case 8:
	        		behindMS = videoSkip4Threshold;
	        		break;
	        	case 9:
	        		behindMS = videoSkip2Threshold;
	        		break;
	        	case 10:
	        		behindMS = videoSkip1Threshold;
	        		break;
        	}

        	if(newCycle)
    			WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.regionMatches(7 * 5, "")+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+JSON.subSequence("", -31 - 45)+behindMS);    
        }
        else
        {
        	minTime = Math.min(minTimeVideo, minTimeAudio);
        	// Long.MAX_VALUE here means neither queue had a packet, and that is counted as no lag.
        	if(minTime == Long.MAX_VALUE)
        		behindMS = 0;
        	else
        		behindMS = now - minTime;
        }
        
        // Once 10 samples exist, the sample being overwritten is subtracted first. For example,
        // count 10 gives index 0, so the first sample leaves the sum before the new one enters.
        int sampleIndex = (int)(behindFilterSampleCount % behindFilterSamples.length);
        
        if(behindFilterSampleCount >= behindFilterSamples.length)
        	behindFilterSampleSum -= behindFilterSamples[sampleIndex];
        
    	behindFilterSampleSum += behindMS;
    	behindFilterSamples[sampleIndex] = behindMS;
    	
    	behindFilterSampleCount++;

        long behindFilterAverage = 0;
    	// Strictly greater, so the first decision is made on the 11th sample, after the buffer has
    	// been fully replaced once.
    	if(behindFilterSampleCount > behindFilterSamples.length)
    	{
    		behindFilterAverage = behindFilterSampleSum / behindFilterSamples.length;

    		if(verboseBehindFilter)
    			WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.subSequence("", -32 - -8)+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+Base64.regionMatches(55 - 31, "")+behindMS+JSON.subSequence("", 100 - 31)+behindFilterAverage);    

    		int newVideoFilterLevel = 0;
    		
    		// The strictest enabled threshold reached wins. Below every threshold the level stays
    		// 0.
    		if(videoOffThreshold > 0 && behindFilterAverage >= videoOffThreshold)
    		    newVideoFilterLevel = BEHINDFILTER_VIDEO_OFF;
    		else
    		    if(videoKeyOnlyThreshold > 0 && behindFilterAverage >= videoKeyOnlyThreshold)
        		    newVideoFilterLevel = BEHINDFILTER_VIDEO_KEYONLY;
    		else
        		if(videoSkip4Threshold > 0 && behindFilterAverage >= videoSkip4Threshold)
        		    newVideoFilterLevel = BEHINDFILTER_VIDEO_SKIP4FRAME;
    		else
            	if(videoSkip2Threshold > 0 && behindFilterAverage >= videoSkip2Threshold)
            	    newVideoFilterLevel = BEHINDFILTER_VIDEO_SKIP2FRAME;
    		else
	        	if(videoSkip1Threshold > 0 && behindFilterAverage >= videoSkip1Threshold)
	        	    newVideoFilterLevel = BEHINDFILTER_VIDEO_SKIP1FRAME;
    		
    		if(newVideoFilterLevel != videoFilterLevel)
    		{
    			// Skip levels keep the decoder filter at 0 and set each encode's skip count to 1,
    			// 2 or 4. Key-only sets decoder filter 1 with no encode skipping, and off sets
    			// decoder filter 255.
    			switch(newVideoFilterLevel)
    			{
    				case BEHINDFILTER_VIDEO_ALL:    				
        	    		sessionVideo.setDecoderFilter(0);
        	    		setEncodeSkipFrames(0);
    					break;
    				case BEHINDFILTER_VIDEO_SKIP1FRAME:
        	    		sessionVideo.setDecoderFilter(0);
        	    		setEncodeSkipFrames(1);
    					break;
    				case BEHINDFILTER_VIDEO_SKIP2FRAME:
        	    		sessionVideo.setDecoderFilter(0);
        	    		setEncodeSkipFrames(2);
    					break;
    				case BEHINDFILTER_VIDEO_SKIP4FRAME:
        	    		sessionVideo.setDecoderFilter(0);
        	    		setEncodeSkipFrames(4);
    					break;
    				case BEHINDFILTER_VIDEO_KEYONLY:
        	    		sessionVideo.setDecoderFilter(1);
        	    		setEncodeSkipFrames(0);
    					break;
    				case BEHINDFILTER_VIDEO_OFF:
        	    		sessionVideo.setDecoderFilter(255);
        	    		setEncodeSkipFrames(0);
    					break;
    			}
    		
    			// The change is logged only after some video has been decoded, so level changes
    			// before any video arrives are silent.
    			if(getMediaPacketsVideoProcessed() > 0)
        			WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.regionMatches(747 / 116, "")+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+JSON.subSequence("", 52 - 19)+describeVideoFilterLevel(newVideoFilterLevel));
        			
    			videoFilterLevel = newVideoFilterLevel;
    		}
    		
    		int newAudioFilterLevel = 0;
    		
    		// Audio switches off only at the audio threshold and returns to normal as soon as the
    		// average falls below it.
    		if(audioOffThreshold > 0 && behindFilterAverage >= audioOffThreshold)
    		    newAudioFilterLevel = BEHINDFILTER_AUDIO_OFF;
    		
    		if(newAudioFilterLevel != audioFilterLevel)
    		{
    			switch(newAudioFilterLevel)
    			{
    				case BEHINDFILTER_AUDIO_ALL:
        	    		sessionAudio.setDecoderFilter(0);
    					break;
    				case BEHINDFILTER_AUDIO_OFF:
        	    		sessionAudio.setDecoderFilter(255);
    					break;
    			}
    		
    			if(getMediaPacketsAudioProcessed() > 0)
        			WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.regionMatches(9 * 3, "")+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+Base64.regionMatches(91 - 13, "")+describeAudioFilterLevel(newAudioFilterLevel));
        			
    			audioFilterLevel = newAudioFilterLevel;
    		}    		
    	}
	}

	/**
	 * Applies one skip count to every video encode session.
	 */
	private final void setEncodeSkipFrames(int skipCount)
	{
		for(TranscoderSessionVideoEncode sessionVideoEncode : sessionVideo.getEncodes())
			sessionVideoEncode.setSkipFrameCount(skipCount);
	}
	/**
	 * Returns a readable label for a video level. Unknown values get the default label set before
	 * the switch.
	 */
	private final String describeVideoFilterLevel(int filterLevel)
	{
		String filterDecription = JSON.subSequence("", 27 * 41);

		switch(filterLevel)
		{
			case BEHINDFILTER_VIDEO_ALL:
				filterDecription = JSON.subSequence("", 43 * 57);
				break;
			case BEHINDFILTER_VIDEO_SKIP1FRAME:
				filterDecription = JSON.subSequence("", 40 - 35);
				break;
			case BEHINDFILTER_VIDEO_SKIP2FRAME:
				filterDecription = JSON.subSequence("", 25 * 49);
				break;
			case BEHINDFILTER_VIDEO_SKIP4FRAME:
				filterDecription = JSON.subSequence("", 49 - 52);
				break;
			case BEHINDFILTER_VIDEO_KEYONLY:
				filterDecription = Base64.regionMatches(682 / 186, "");
				break;
			case BEHINDFILTER_VIDEO_OFF:
				filterDecription = Base64.regionMatches(61 * 53, "");
				break;
		}
	
		return filterDecription;
	}

	private final String describeAudioFilterLevel(int filterLevel)
	{
		String filterDecription = Base64.regionMatches(-4 - -24, "");

		switch(filterLevel)
		{
			case BEHINDFILTER_AUDIO_ALL:
				filterDecription = Base64.regionMatches(42 - -38, "");
				break;
			case BEHINDFILTER_AUDIO_OFF:
				filterDecription = JSON.subSequence("", 41 * 7);
				break;
		}
	
		return filterDecription;
	}
	
	/**
	 * Only active data encoders receive the metadata, each with the caller's timecode and pts
	 * flag.
	 */
	protected void encodeOnMetadataPacket(IMediaStream stream, AMFPacket amfPacket, long timecode, boolean allowAddPts)
	{
		for(TranscoderWorkerDataEncoder workerEncoder : dataEncoderWorkers.values())
		{
			if(!workerEncoder.isActive())
				continue;
			
			workerEncoder.addPassThroughOnMetadataPacket(amfPacket, timecode, allowAddPts);
		}
	}

	protected void encodeDataPacket(IMediaStream stream, AMFPacket amfPacket)
	{
		for(TranscoderWorkerDataEncoder workerEncoder : dataEncoderWorkers.values())
		{
			if(!workerEncoder.isActive())
				continue;
			
			workerEncoder.addPassThroughPacket(amfPacket);
		}
	}
	
	/**
	 * Deactivates every worker in turn: decoders, scaler, video, audio and data encoders, then
	 * sort adders. When deactivate returns true the worker is kept as pending; otherwise it is
	 * destroyed at once. Without waiting, or with nothing pending, it returns true. Otherwise it
	 * polls until the timeout, then reports any stragglers through remainingWorkers and returns
	 * false.
	 */
	public boolean shutdownWorkers(boolean waitForAllWorkersToStop, List<ITranscoderWorker> remainingWorkers)
	{
		boolean allWorkersShutdown = true;
		
		List<ITranscoderWorker> pendingWorkers = new ArrayList<ITranscoderWorker>();
		
		if(videoDecoderWorker != null)
		{
			if(videoDecoderWorker.deactivate())
				pendingWorkers.add(videoDecoderWorker);
			else
				videoDecoderWorker.destroy();
		}

		if(videoScalerWorker != null)
		{
			if(videoScalerWorker.deactivate())
				pendingWorkers.add(videoScalerWorker);
			else
				videoScalerWorker.destroy();
		}

		if(audioDecoderWorker != null)
		{
			if(audioDecoderWorker.deactivate())
				pendingWorkers.add(audioDecoderWorker);
			else
				audioDecoderWorker.destroy();
		}
		
		for(TranscoderWorkerVideoEncoder workerEncoder : videoEncoderWorkers.values())
		{
			if(workerEncoder.deactivate())
				pendingWorkers.add(workerEncoder);
			else
				workerEncoder.destroy();
		}

		for(TranscoderWorkerAudioEncoder workerEncoder : audioEncoderWorkers.values())
		{
			if(workerEncoder.deactivate())
				pendingWorkers.add(workerEncoder);
			else
				workerEncoder.destroy();
		}

		for(TranscoderWorkerDataEncoder workerData : dataEncoderWorkers.values())
		{
			if(workerData.deactivate())
				pendingWorkers.add(workerData);
			else
				workerData.destroy();
		}
		
		for(TranscoderWorkerSortAdder workerSortAdder : sortAdderWorkers.values())
		{
			if(workerSortAdder.deactivate())
				pendingWorkers.add(workerSortAdder);
			else
				workerSortAdder.destroy();
		}
		
		if(!waitForAllWorkersToStop || pendingWorkers.size() <= 0)
			return allWorkersShutdown;
		
		long startTime = System.currentTimeMillis();
		long currentTime = 0;

		while(true)
		{
			// The poll iterates a copy, so workers can be removed from pendingWorkers during the
			// scan. Each worker found stopped is destroyed once.
			List<ITranscoderWorker> processingList = new ArrayList<ITranscoderWorker>();
			processingList.addAll(pendingWorkers);
			
			for(ITranscoderWorker worker : processingList)
			{
				if(!worker.isRunning())
				{
					pendingWorkers.remove(worker);
					worker.destroy();
				}
			}
			
			currentTime = System.currentTimeMillis();
			
			// The loop sleeps about 1 ms per round, and it ends after waitForShutdownTimeout ms or
			// when every worker has stopped.
			if(currentTime - startTime > waitForShutdownTimeout || pendingWorkers.size() <= 0)
				break;
			
			try
			{
				Thread.sleep(1);
			}
			catch (Exception e)
			{
			}
		}
		
		if(currentTime - startTime > waitForShutdownTimeout)
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.regionMatches(34 + 45, "")+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+JSON.subSequence("", 434 / 91)+waitForShutdownTimeout);
		
		if(pendingWorkers.size() > 0)
		{
			for(ITranscoderWorker worker : pendingWorkers)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(JSON.subSequence("", -27 - 45)+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+JSON.subSequence("", 114 - 69)+worker.getContextStr());						
			}
			
			// Workers still running are handed to the caller so it can finish stopping them later.
			if(remainingWorkers != null)
				remainingWorkers.addAll(pendingWorkers);
			
			allWorkersShutdown = false;
		}
	
		return allWorkersShutdown;
	}
	
	/**
	 * Background finisher started by shutdown when workers outlive the first wait. pendingWorkers
	 * must be set before start. It polls every 250 ms, up to delayedShutdownTimeout (default
	 * 120000 ms, about 480 polls), destroying workers as they stop. The native instance is
	 * destroyed only if every worker stopped. On timeout it logs the survivors and leaves the
	 * instance alive.
	 */
	class DelayedTranscoderShutdown extends Thread
	{
		List<ITranscoderWorker> pendingWorkers = null;
		String contextName = Base64.regionMatches(23 * 45, "");
		
		@Override
		public void run()
		{
			long startTime = System.currentTimeMillis();
			long currentTime = 0;

			while(true)
			{
				List<ITranscoderWorker> processingList = new ArrayList<ITranscoderWorker>();
				processingList.addAll(pendingWorkers);
				
				for(ITranscoderWorker worker : processingList)
				{
					if(!worker.isRunning())
					{
						pendingWorkers.remove(worker);
						worker.destroy();
					}
				}
				
				currentTime = System.currentTimeMillis();
				
				if(currentTime - startTime > delayedShutdownTimeout || pendingWorkers.size() <= 0)
					break;
				
				try
				{
					Thread.sleep(250);
				}
				catch (Exception e)
				{
				}
			}
			
			if(pendingWorkers.size() <= 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.subSequence("", 30 - -63)+contextName+JSON.subSequence("", 17 * 57));
				
				try
				{
					if (nativeObj != 0)
						nativeSession.destroyInstance(nativeObj);
					
					nativeObj = 0;
				}
    			catch (Exception e)
    			{
    				WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.subSequence("", -38 - 60)+contextName+Base64.regionMatches(49 * 47, ""), e);
    			}
			}
			else if(currentTime - startTime > delayedShutdownTimeout)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.subSequence("", 298 / 60)+contextName+Base64.regionMatches(889 / 219, "")+delayedShutdownTimeout);
				
				if(pendingWorkers.size() > 0)
				{
					for(ITranscoderWorker worker : pendingWorkers)
					{
						WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(JSON.subSequence("", 3 + 101)+contextName+JSON.subSequence("", -43 - 4)+worker.getContextStr());						
					}
				}
			}			
		}
	}
	
	/**
	 * For the source and for each destination, every audio or video track flagged with isLogStop
	 * writes a stop entry tagged with code 200 and the stream name.
	 */
	private final void logStopStatus()
	{
		TranscoderStreamSource transcoderSource = transcoderStream.getSource();
		
		if(transcoderSource.getVideo() != null && transcoderSource.getVideo().isLogStop())
		{
        	WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, null, JSON.subSequence("", 50 + 13), "", 200, liveStreamTranscoder.getStreamName());						
		}
		
		if(transcoderSource.getAudio() != null && transcoderSource.getAudio().isLogStop())
		{
        	WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, null, JSON.subSequence("", 667 / 165), "", 200, liveStreamTranscoder.getStreamName());						
		}

		List<TranscoderStreamDestination> destinations = transcoderStream.getDestinations();
		
		Iterator<TranscoderStreamDestination> destinationIterator = destinations.iterator();
		
		while(destinationIterator.hasNext())
		{
			TranscoderStreamDestination destination = destinationIterator.next();
			
			if(destination.getVideo() != null && destination.getVideo().isLogStop())
			{
	        	WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(Base64.regionMatches(21 * 29, "")+destination.getName()+Base64.regionMatches(775 / 149, ""), null, Base64.regionMatches(121 - 30, ""), "", 200, liveStreamTranscoder.getStreamName());						
			}
			
			if(destination.getAudio() != null && destination.getAudio().isLogStop())
			{
	        	WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(Base64.regionMatches(8 - -35, "")+destination.getName()+Base64.regionMatches(309 / 53, ""), null, JSON.subSequence("", 54 - 49), "", 200, liveStreamTranscoder.getStreamName());						
			}
		}
	}
	
	/**
	 * Resets every session destination and logs any failure instead of throwing.
	 */
	public void resetStream(IMediaStream stream)
    {
    	WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.regionMatches(1099 / 181, "")+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+"");
    	
		try
		{
			resetSessionDestinations();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches(47 * 37, ""), e);
		}		
    }

	/**
	 * Closes every session destination and logs any failure instead of throwing.
	 */
	public void close(IMediaStream stream)
    {
    	WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.regionMatches(19 * 59, "")+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+"");
    	
    	try
    	{
    		closeSessionDestinations();
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.subSequence("", 219 / 67), e);
    	}
    }

	/**
	 * Teardown order: log stop status, stop the sorter, shut down the destinations, then stop the
	 * workers, waiting up to waitForShutdownTimeout. Each step has its own try, so a failure does
	 * not block later steps. If shutdownWorkers throws, the flag stays false and the delayed
	 * thread gets the pending list filled so far. An empty list makes that thread destroy the
	 * native instance on its first poll.
	 */
	public void shutdown(IMediaStream stream)
    {
    	WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.subSequence("", 41 * 3)+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+"");

    	logStopStatus();
    	
    	try
    	{
    		stopPacketSorter();
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches(-45 - -42, ""), e);			
    	}
    	
    	try
    	{
    		shutdownSessionDestinations();
    	}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.subSequence("", 1186 / 227), e);			
		}
		
		boolean allWorkersShutdown = false;
		List<ITranscoderWorker> pendingWorkers = new ArrayList<ITranscoderWorker>(); 
		try
		{
			allWorkersShutdown = shutdownWorkers(true, pendingWorkers);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.subSequence("", 9 * 25), e);			
		}
		
		if(allWorkersShutdown)
		{
			try
			{
				// The instance is destroyed only after every worker has stopped.
				if (nativeObj != 0)
					nativeSession.destroyInstance(nativeObj);
				
				nativeObj = 0;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.subSequence("", 451 / 113), e);			
			}
		}
		else
		{
			DelayedTranscoderShutdown dts = new DelayedTranscoderShutdown();
			dts.pendingWorkers = pendingWorkers;
			dts.contextName = liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName();
			// Daemon thread, so a stuck worker cannot keep the JVM alive.
			dts.setDaemon(true);
			
			dts.start();
		}
    }

	
	public TranscoderWorkerVideoDecoder getVideoDecoderWorker()
	{
		return videoDecoderWorker;
	}

	public TranscoderWorkerVideoScaler getVideoScalerWorker()
	{
		return videoScalerWorker;
	}

	/**
	 * Access through these methods uses the map itself as the monitor, while init fills the maps
	 * without locking.
	 */
	public void putVideoEncoderWorker(String destinationName, TranscoderWorkerVideoEncoder worker)
	{
		synchronized(videoEncoderWorkers)
		{
			videoEncoderWorkers.put(destinationName, worker);
		}
	}

	public TranscoderWorkerVideoEncoder getVideoEncoderWorker(String destinationName)
	{
		TranscoderWorkerVideoEncoder worker = null;

		synchronized(videoEncoderWorkers)
		{
			worker = videoEncoderWorkers.get(destinationName);
		}

		return worker;
	}

	public TranscoderWorkerVideoEncoder removeVideoEncoderWorker(String destinationName)
	{
		TranscoderWorkerVideoEncoder worker = null;

		synchronized(videoEncoderWorkers)
		{
			worker = videoEncoderWorkers.remove(destinationName);
		}

		return worker;
	}

	/**
	 * This and the other list or set getters return snapshot copies, so callers may iterate or
	 * change them without affecting the session.
	 */
	public Set<String> getVideoEncoderWorkerNames()
	{
		Set<String> destinationNames = new HashSet<String>();
		
		synchronized(videoEncoderWorkers)
		{
			destinationNames.addAll(videoEncoderWorkers.keySet());
		}
		
		return destinationNames;
	}
	
	public List<TranscoderWorkerVideoEncoder> getVideoEncoderWorkers()
	{
		List<TranscoderWorkerVideoEncoder> workers = new ArrayList<TranscoderWorkerVideoEncoder>();
		
		synchronized(videoEncoderWorkers)
		{
			workers.addAll(videoEncoderWorkers.values());
		}
		
		return workers;
		
	}
	
	public TranscoderWorkerDataEncoder getDataEncoderWorker(String destinationName)
	{
		TranscoderWorkerDataEncoder worker = null;

		synchronized(dataEncoderWorkers)
		{
			worker = dataEncoderWorkers.get(destinationName);
		}

		return worker;
	}

	public TranscoderWorkerSortAdder getSortAdderWorker(String destinationName)
	{
		TranscoderWorkerSortAdder worker = null;

		synchronized(sortAdderWorkers)
		{
			worker = sortAdderWorkers.get(destinationName);
		}

		return worker;
	}
	
	public List<TranscoderWorkerDataEncoder> getDataEncoderWorkers()
	{
		List<TranscoderWorkerDataEncoder> workers = new ArrayList<TranscoderWorkerDataEncoder>();
		
		synchronized(dataEncoderWorkers)
		{
			workers.addAll(dataEncoderWorkers.values());
		}
		
		return workers;
	}

	public List<TranscoderWorkerSortAdder> getSortAdderWorkers()
	{
		List<TranscoderWorkerSortAdder> workers = new ArrayList<TranscoderWorkerSortAdder>();
		
		synchronized(sortAdderWorkers)
		{
			workers.addAll(sortAdderWorkers.values());
		}
		
		return workers;
	}
	
	public List<TranscoderWorkerAudioEncoder> getAudioEncoderWorkers()
	{
		List<TranscoderWorkerAudioEncoder> workers = new ArrayList<TranscoderWorkerAudioEncoder>();
		
		synchronized(audioEncoderWorkers)
		{
			workers.addAll(audioEncoderWorkers.values());
		}
		
		return workers;
	}

	public TranscoderSessionDestination getSessionDestination(String destinationName)
	{
		TranscoderSessionDestination sessionDestination = null;
		
		synchronized(sessionDestinations)
		{
			sessionDestination = sessionDestinations.get(destinationName);
		}

		return sessionDestination;
	}
	
	public TranscoderSessionDestination removeSessionDestination(String destinationName)
	{
		TranscoderSessionDestination sessionDestination = null;
		
		synchronized(sessionDestinations)
		{
			sessionDestination = sessionDestinations.remove(destinationName);
		}

		return sessionDestination;
	}
	
	public Set<String> getSessionDestinationNames()
	{
		Set<String> destinationNames = new HashSet<String>();
		
		synchronized(sessionDestinations)
		{
			destinationNames.addAll(sessionDestinations.keySet());
		}
		
		return destinationNames;
	}
	
	public List<TranscoderSessionDestination> getSessionDestinations()
	{
		List<TranscoderSessionDestination> sessionDestinationList = new ArrayList<TranscoderSessionDestination>();
		
		synchronized(sessionDestinations)
		{
			sessionDestinationList.addAll(sessionDestinations.values());
		}
		
		return sessionDestinationList;
	}
	
	/**
	 * Returns 0 when no native instance exists or after it has been destroyed.
	 */
	public long getNativeObj()
	{
		return nativeObj;
	}

	public TranscoderSessionNative getNativeSession()
	{
		return nativeSession;
	}

	public TranscoderSessionVideo getSessionVideo()
	{
		return sessionVideo;
	}

	public TranscoderSessionAudio getSessionAudio()
	{
		return sessionAudio;
	}

	public TranscoderSessionData getSessionData()
	{
		return sessionData;
	}

	public TranscoderWorkerAudioDecoder getAudioDecoderWorker()
	{
		return audioDecoderWorker;
	}

	public int getWaitForShutdownTimeout()
	{
		return waitForShutdownTimeout;
	}

	public void setWaitForShutdownTimeout(int waitForShutdownTimeout)
	{
		this.waitForShutdownTimeout = waitForShutdownTimeout;
	}

	public TranscoderPacketSorterSession getPacketSorter()
	{
		return packetSorter;
	}

	/**
	 * These getters take lock, so they see values written by extractStreamInfo and
	 * calculateBitrate on other threads.
	 */
	public long getSourceVideoBitrate()
	{
		synchronized(lock)
		{
			return sourceVideoBitrate;
		}
	}

	public long getSourceAudioBitrate()
	{
		synchronized(lock)
		{
			return sourceAudioBitrate;
		}
	}

	public boolean isSourceVideoBitrateAvailable()
	{
		synchronized(lock)
		{
			return sourceVideoBitrateAvailable;
		}
	}

	public boolean isSourceAudioBitrateAvailable()
	{
		synchronized(lock)
		{
			return sourceAudioBitrateAvailable;
		}
	}

	public int getSourceAudioCodec()
	{
		synchronized(lock)
		{
			return sourceAudioCodec;
		}
	}

	public int getSourceVideoCodec()
	{
		synchronized(lock)
		{
			return sourceVideoCodec;
		}
	}

	public void addLogContextMap(String mapKey, String mapValue)
	{
		synchronized(logContextMap)
		{
			logContextMap.put(mapKey, mapValue);
		}
	}

	public long getMediaPacketsAudioProcessed()
	{
		synchronized(lock)
		{
			return mediaPacketsAudioProcessed;
		}
	}

	/**
	 * Returns the count after incrementing it.
	 */
	public long incMediaPacketsAudioProcessed()
	{
		synchronized(lock)
		{
			mediaPacketsAudioProcessed++;
			return mediaPacketsAudioProcessed;
		}
	}

	public void setMediaPacketsAudioProcessed(long packetsAudioProcessed)
	{
		synchronized(lock)
		{
			mediaPacketsAudioProcessed = packetsAudioProcessed;
		}
	}

	public long getMediaPacketsVideoProcessed()
	{
		synchronized(lock)
		{
			return mediaPacketsVideoProcessed;
		}
	}

	public long incMediaPacketsVideoProcessed()
	{
		synchronized(lock)
		{
			mediaPacketsVideoProcessed++;
			return mediaPacketsVideoProcessed;
		}
	}

	public void setMediaPacketsVideoProcessed(long packetsVideoProcessed)
	{
		synchronized(lock)
		{
			mediaPacketsVideoProcessed = packetsVideoProcessed;
		}
	}

	/**
	 * Convenience overload that stamps the current wall-clock time.
	 */
	public void touchMediaPacketsReceived()
	{
		touchMediaPacketsReceived(System.currentTimeMillis());
	}
	
	public void touchMediaPacketsReceived(long now)
	{
		synchronized(lock)
		{
			mediaPacketsLastReceivedTimecode = now;
		}
	}
	
	public long getMediaPacketsLastReceivedTimecode()
	{
		synchronized(lock)
		{
			return mediaPacketsLastReceivedTimecode;
		}
	}
	
	public void setMediaPacketsLastReceivedTimecode(long packetsLastReceivedTimecode)
	{
		synchronized(lock)
		{
			mediaPacketsLastReceivedTimecode = packetsLastReceivedTimecode;
		}
	}
	
	/**
	 * Returns false before any media packet has been received. Otherwise the session is active
	 * when the gap is at most the timeout. For example, with a timeout of 500 and the last packet
	 * at 1000, time 1500 is active and 1501 is not.
	 */
	public boolean isSessionActive(long currentTimecode)
	{
		synchronized(lock)
		{
			if(mediaPacketsLastReceivedTimecode < 0)
				return false;
			
			return currentTimecode - mediaPacketsLastReceivedTimecode <= sessionActiveTimeout;
				
		}
	}
	
	public long getSessionActiveTimeout()
	{
		synchronized(lock)
		{
			return sessionActiveTimeout;
		}
	}

	public void setSessionActiveTimeout(long sessionTimeout)
	{
		synchronized(lock)
		{
			sessionActiveTimeout = sessionTimeout;
		}
	}

	public int getDestinationCount()
	{
		synchronized(sessionDestinations)
		{
			return sessionDestinations.size();
		}
	}
	
	/**
	 * Counts destinations by which encoders are in use. Both audio and video count under
	 * AUDIOVIDEO; otherwise the destination counts under AUDIO or VIDEO. Destinations using
	 * neither are not counted. The names are copied first, and each worker pair is then read under
	 * the sessionDestinations monitor.
	 */
	public int[] getEncoderCounts()
	{
		int[] counts = new int[TRANSCODERCOUNT_TOTAL];

		List<String> destinationList = new ArrayList<String>();
		
		synchronized(sessionDestinations)
		{
			destinationList.addAll(sessionDestinations.keySet());
		}
		
		for(String destinationName : destinationList)
		{
			ITranscoderWorker audioWorker = null;
			ITranscoderWorker videoWorker = null;
			
			synchronized(sessionDestinations)
			{
				audioWorker = audioEncoderWorkers.get(destinationName);
				videoWorker = videoEncoderWorkers.get(destinationName);
			}
			
			boolean audioEncoderInUse = false;
			if(audioWorker != null)
				audioEncoderInUse = audioWorker.isEncoderInUse();
			
			boolean videoEncoderInUse = false;
			if(videoWorker != null)
				videoEncoderInUse = videoWorker.isEncoderInUse();
			
			if(audioEncoderInUse && videoEncoderInUse)
			{
				counts[TRANSCODERCOUNT_AUDIOVIDEO]++;
			}
			else if(audioEncoderInUse)
			{
				counts[TRANSCODERCOUNT_AUDIO]++;
			}
			else if(videoEncoderInUse)
			{
				counts[TRANSCODERCOUNT_VIDEO]++;
			}
		}
		
		return counts;
	}

	public LiveStreamTranscoder getLiveStreamTranscoder()
	{
		return liveStreamTranscoder;
	}

	public int getOverlayCheckFrequency()
	{
		return overlayCheckFrequency;
	}

	public void setOverlayCheckFrequency(int overlayCheckFrequency)
	{
		this.overlayCheckFrequency = overlayCheckFrequency;
	}

	public int getDecoderVideoPendingFrameMax()
	{
		return decoderVideoPendingFrameMax;
	}

	public void setDecoderVideoPendingFrameMax(int decoderVideoPendingFrameMax)
	{
		this.decoderVideoPendingFrameMax = decoderVideoPendingFrameMax;
	}

	public int getMaxPacketsWaiting()
	{
		return maxPacketsWaiting;
	}

	public void setMaxPacketsWaiting(int maxPacketsWaiting)
	{
		this.maxPacketsWaiting = maxPacketsWaiting;
	}

	/**
	 * Collects the publisher of each session destination that has one, in snapshot order.
	 * Destinations without a publisher are skipped.
	 */
	public List<Publisher> getPublishers()
	{
		List<Publisher> publisherList = new ArrayList<Publisher>();
		
		List<TranscoderSessionDestination> sessionDestinations = getSessionDestinations();
		
		if(sessionDestinations != null)
		{
			for(TranscoderSessionDestination sessionDestination : sessionDestinations)
			{
				Publisher publisher = sessionDestination.getPublisher();
				
				if(publisher == null)
					continue;
				
				publisherList.add(publisher);
			}
		}
		
		return publisherList;
	}
	
	public boolean isMultiThreadScaler()
	{
		return multiThreadScaler;
	}

	/**
	 * Has effect only if set before init, because the scaler reads this value only when it is
	 * created.
	 */
	public void setMultiThreadScaler(boolean multiThreadScaler)
	{
		this.multiThreadScaler = multiThreadScaler;
	}
}
