/*
 * Turns a live stream's packets into Smooth Streaming fragments for audio, video and data, and
 * keeps each track in its own fragment container. Each fragment event is also recorded as a
 * repeater item, and a cached manifest is rebuilt after each change. A packet handler, created in
 * init and again on reset, receives every packet from internalHandlePacket and drives the fragment
 * calls, keyed by each fragment's start timecode. The calls must come in order: start, then
 * packets, then end (which stores the duration), then set header (which removes the pending entry
 * and publishes the fragment). Manifest pieces are guarded by ismcXMLLock; repeater state and
 * PlayReady state are guarded by reapeaterItemsLock.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrack;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrackQualityLevel;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTracks;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/*
 * Live packetizer for Smooth Streaming.
 */
public class LiveStreamPacketizerSmoothStreaming extends LiveStreamPacketizerBase
{
	/**
	 * These defaults seed the matching fields below, and init overrides them with packetizer or
	 * application properties when those are set.
	 */
	public static final int DEFAULT_SMOOTHFRAGMENTTARGETAUDIODURATION = 2000;
	public static final int DEFAULT_SMOOTHREPEATERMINFRAGMENTCOUNT = 4;
	public static final int DEFAULT_SMOOTHREPEATERTARGETDURATION = 24000;
	public static final int DEFAULT_SMOOTHMANIFESTMINFRAGMENTCOUNT = 4;
	public static final int DEFAULT_SMOOTHMANIFESTTARGETDURATION = 24000;
	public static final int DEFAULT_SMOOTHBUFFERMINFRAGMENTCOUNT = 4;
	public static final boolean DEFAULT_ALIGNAUDIOWITHVIDEO = false;		//attempt to align audio with video on first chunk (default = off)
	public static final int DEFAULT_PACKETSORTTIME = 0;
	
	/**
	 * For example, the default manifest target of 24000 ms becomes 24000 * 10000 = 240,000,000
	 * ticks in updateISMCXML.
	 */
	public static final int MILLISTOSILVERLIGHT = 10000;					//milliseconds to Silverlight ticks
	/**
	 * Equals 1000 times MILLISTOSILVERLIGHT, so one second is 10,000,000 ticks.
	 */
	public static final long SECONDSTOSILVERLIGHT = 10000000L;				//seconds to Silverlight ticks
	public static final long MAXTIMECODE_BIGINTEGER = 922337203685L;
	/**
	 * Default cap for each read-ahead timecode list; once a list grows past the cap, its oldest
	 * entries are dropped.
	 */
	public static final int MAX_READAHEAD_TIMECODES = 100;
	
	//Creating the container for all fragments
	protected SmoothStreamingFragments videoFragments = new SmoothStreamingFragments(9);
	/**
	 * The audio container's type code 8 is the same code that every audio repeater item sets, and
	 * video uses 9 on both sides.
	 */
	protected SmoothStreamingFragments audioFragments = new SmoothStreamingFragments(8);
	/**
	 * Pending fragments are keyed by their start timecode. startFragment adds an entry,
	 * setFragmentHeader removes it, and a second start at the same timecode replaces the earlier
	 * entry.
	 */
	protected Map<Long, SmoothStreamingPendingFragment> pendingVideoFragments = new HashMap<Long, SmoothStreamingPendingFragment>();
	protected Map<Long, SmoothStreamingPendingFragment> pendingAudioFragments = new HashMap<Long, SmoothStreamingPendingFragment>();
	/**
	 * These lists are kept in insertion order so trimming can remove the oldest entry at index 0.
	 * Each list is synchronized on itself rather than on a shared lock.
	 */
	protected List<Long> readAheadTimecodesVideo = new ArrayList<Long>();
	protected List<Long> readAheadTimecodesAudio = new ArrayList<Long>();

	//XML stuff
	protected String xmlISMC = JSON.subSequence("", 105 + 125);
	/**
	 * All xml* fields are written together inside ismcXMLLock by updateISMCXML and read by the
	 * getters under the same lock, so a reader sees one consistent build.
	 */
	protected String xmlSmoothStreamingMedia = "";
	
	protected boolean xmlIsVideo = false;
	protected String xmlStreamIndexVideo = "";
	protected String xmlQualityLevelVideo = "";
	protected String xmlSamplesVideo = "";

	protected boolean xmlIsAudio = false;
	protected String xmlStreamIndexAudio = "";
	protected String xmlQualityLevelAudio = "";
	protected String xmlSamplesAudio = "";

	protected boolean xmlIsData = false;
	protected String xmlData = "";

	protected boolean xmlIsProtection = false;
	protected String xmlProtection = "";

	/**
	 * Shared with dataTracks and handed out by getManifestLock, so outside code can hold it while
	 * reading several manifest pieces that belong to the same build.
	 */
	protected Object ismcXMLLock = new Object();
	
	//packet analysis helper
	protected SmoothStreamingPacketHandler packetHandler = new SmoothStreamingPacketHandler(); 

	//Smooth Streaming content properties
	protected int readAheadSize = 2;
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;

	//Smooth Streaming repeater properties
	protected int smoothBufferTargetDuration = 50000;
	protected int smoothMinimumVideoFragmentDuration = 0;
	protected int smoothBufferMinFragmentCount = DEFAULT_SMOOTHBUFFERMINFRAGMENTCOUNT;
	/**
	 * In milliseconds; updateISMCXML converts it to ticks to get the smallest playlist window.
	 */
	protected int smoothManifestTargetDuration = DEFAULT_SMOOTHMANIFESTTARGETDURATION;
	protected int smoothManifestMinFragmentCount = DEFAULT_SMOOTHMANIFESTMINFRAGMENTCOUNT;
	/**
	 * The repeater target and minimum count are applied when an end-fragment item trims a repeater
	 * list.
	 */
	protected int smoothRepeaterTargetDuration = DEFAULT_SMOOTHREPEATERTARGETDURATION;
	protected int smoothRepeaterMinFragmentCount = DEFAULT_SMOOTHREPEATERMINFRAGMENTCOUNT;
	protected int smoothPlayReadyH264ClearSize = 5;

	//Audio chunk target audio duration
	protected int smoothFragmentTargetAudioDuration = DEFAULT_SMOOTHFRAGMENTTARGETAUDIODURATION;

	//Audio chunk maximum audio duration
	protected int smoothFragmentMaximumAudioDuration = 20000;

	//next available Id
	protected long nextFragmentIdVideo = 0;
	protected long nextFragmentIdAudio = 0;
	
	//do we log chunk creation, and if so limit to this many
	protected int maxChunkLogCount = 10;
	
	protected int packetSortTime = DEFAULT_PACKETSORTTIME;								
	
	//if selected, then audio is aligned with video on first chunk
	protected boolean alignAudioWithVideo = DEFAULT_ALIGNAUDIOWITHVIDEO;

	//repeater properties
	protected Object reapeaterItemsLock = new Object();
	/**
	 * Counts items added to either repeater list, so it rises once per audio or video event
	 * combined.
	 */
	protected long repeaterSeq= 0;
	protected SmoothStreamingRepeaterList repeaterListAudio = null;
	protected SmoothStreamingRepeaterList repeaterListVideo = null;
	
	//data/event related properties
	protected SmoothStreamingDataTracks dataTracks = new SmoothStreamingDataTracks(ismcXMLLock);
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;

	/**
	 * Built in init from the application's context string and the stream name, and handed to each
	 * container for its log messages.
	 */
	protected String contextStr = "";
	protected IHTTPStreamerApplicationContext appContext = null;
	
	//data fragments
	protected SmoothStreamingFragments dataFragments = new SmoothStreamingFragments(18);
	protected long nextFragmentIdData = 0;
    protected boolean xmlIsLiveData = false;
    protected boolean enableDataEvents = false;
    protected int dataEventFrequency = 2000;

    //handlers
	private IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler = null;
	private IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler = null;
	private String randomStr = "";
	/**
	 * Multiplied by 10000 when written into the manifest header; for example, 60000 becomes
	 * 600,000,000.
	 */
	private long dvrWindowDuration = 0L;
	/**
	 * Read on every read-ahead add, so a new value takes effect at the next insertion.
	 */
	private int maxReadAheadTimecodes = MAX_READAHEAD_TIMECODES;
    
    /**
     * Returns the same monitor that guards the cached manifest fields and the data tracks.
     */
    public Object getManifestLock()
    {
    	return ismcXMLLock;
    }

	//Packet handling is delegated to a separate component

	//constructor
	public LiveStreamPacketizerSmoothStreaming()
	{
		// The field initializers, including reapeaterItemsLock, have already run at this point, so
		// both repeater lists receive the same non-null lock.
		super();
		repeaterListAudio = new SmoothStreamingRepeaterList(reapeaterItemsLock, 8);
		repeaterListVideo = new SmoothStreamingRepeaterList(reapeaterItemsLock, 9);
	}
	
	/*
	 * Reads the packetizer and application properties, sets up the fragment
	 * containers and PlayReady encryption, and initializes the packet handler.
	 */
	@Override
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem)
	{
		// Runs first so getProperties below returns this packetizer's configured properties.
		super.init(streamName, packetizerName, appInstance, liveStreamPacketizerItem);

		//get application context
		appContext = appInstance.getHTTPStreamerApplicationContext(JSON.subSequence("", 45 + 19), true);
		contextStr = appInstance.getContextStr()+""+streamName;
		
		//override properties
		WMSProperties props = this.getProperties();
		// Application properties are read after the packetizer ones for some settings, so for
		// those keys the application value wins when it is set.
		WMSProperties appProps = appInstance.getProperties();
		
		// Each read falls back to the field's current value, so a missing key leaves the default
		// in place.
		readAheadSize = props.getPropertyInt(Base64.regionMatches(-35 - 59, ""), readAheadSize);
		smoothBufferTargetDuration = props.getPropertyInt(Base64.regionMatches(734 / 197, ""), smoothBufferTargetDuration);
		smoothMinimumVideoFragmentDuration = props.getPropertyInt(Base64.regionMatches(48 - 23, ""), smoothMinimumVideoFragmentDuration);
		smoothManifestTargetDuration = props.getPropertyInt(Base64.regionMatches(467 / 145, ""), smoothManifestTargetDuration);
		smoothRepeaterTargetDuration = props.getPropertyInt(Base64.regionMatches(228 / 75, ""), smoothRepeaterTargetDuration);
		smoothBufferMinFragmentCount = props.getPropertyInt(Base64.regionMatches(1316 / 204, ""), smoothBufferMinFragmentCount);
		smoothManifestMinFragmentCount = props.getPropertyInt(JSON.subSequence("", -60 - -23), smoothManifestMinFragmentCount);
		smoothRepeaterMinFragmentCount = props.getPropertyInt(Base64.regionMatches(-28 - 35, ""), smoothRepeaterMinFragmentCount);
		dvrWindowDuration = props.getPropertyLong(JSON.subSequence("", 862 / 233), dvrWindowDuration);
		smoothPlayReadyH264ClearSize = props.getPropertyInt(Base64.regionMatches(27 * 59, ""), smoothPlayReadyH264ClearSize);
		smoothFragmentTargetAudioDuration = props.getPropertyInt(JSON.subSequence("", 63 * 51), smoothFragmentTargetAudioDuration);
		smoothFragmentMaximumAudioDuration = props.getPropertyInt(Base64.regionMatches(-47 - 59, ""), smoothFragmentMaximumAudioDuration);
		alignAudioWithVideo = props.getPropertyBoolean(JSON.subSequence("", -25 - 55), alignAudioWithVideo);
		maxChunkLogCount = props.getPropertyInt(Base64.regionMatches(34 + 59, ""), maxChunkLogCount);
		// Two keys feed the same field; when the second key is present, its value overrides the
		// first.
		maxChunkLogCount = props.getPropertyInt(JSON.subSequence("", 41 * 55), maxChunkLogCount);
		packetSortTime = props.getPropertyInt(JSON.subSequence("", 7 + 107), packetSortTime);
		packetSortTime = props.getPropertyInt(JSON.subSequence("", 55 * 11), packetSortTime);
		enableDataEvents = props.getPropertyBoolean(JSON.subSequence("", -30 - -16), enableDataEvents);
		// For this flag and for the frequency below, the application-level setting is read last
		// and takes precedence.
		enableDataEvents = appProps.getPropertyBoolean(Base64.regionMatches(7 * 37, ""), enableDataEvents);
		dataEventFrequency = props.getPropertyInt(JSON.subSequence("", -88 + 116), dataEventFrequency);
		dataEventFrequency = appProps.getPropertyInt(JSON.subSequence("", 21 + 51), dataEventFrequency);
		
		//pass the settings down to the fragment containers
		videoFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		videoFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		videoFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		videoFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		videoFragments.setContextStr(contextStr);
		
		audioFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		audioFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		audioFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		audioFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		audioFragments.setContextStr(contextStr);

		dataFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		dataFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		dataFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		dataFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		dataFragments.setContextStr(contextStr);

		//server properties
		smoothStreamingMediaMajorVersion = props.getPropertyInt(JSON.subSequence("", 39 * 5), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = props.getPropertyInt(JSON.subSequence("", 33 * 15), smoothStreamingMediaMinorVersion);
		smoothStreamingMediaMajorVersion = appProps.getPropertyInt(Base64.regionMatches(60 - -32, ""), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = appProps.getPropertyInt(JSON.subSequence("", 668 / 145), smoothStreamingMediaMinorVersion);
		
		// Four keys are chained across packetizer and application properties; the last one that is
		// set decides the flag.
		boolean smoothTimeCodeLive =  props.getPropertyBoolean(Base64.regionMatches(7 + 15, ""), false);
		smoothTimeCodeLive = appProps.getPropertyBoolean(JSON.subSequence("", 31 * 21), smoothTimeCodeLive);
		smoothTimeCodeLive = props.getPropertyBoolean(JSON.subSequence("", 126 - 76), smoothTimeCodeLive);
		smoothTimeCodeLive = appProps.getPropertyBoolean(JSON.subSequence("", 643 / 199), smoothTimeCodeLive);
		
		// When enabled, randomStr is a fixed prefix plus 8 random characters. It is spliced into
		// every stream index entry of the manifest, so each packetizer instance emits distinct
		// text there.
		if (smoothTimeCodeLive)
			randomStr = JSON.subSequence("", 57 * 23) + HTTPStreamerUtils.getRandomString(8) +"";

		// A null lookup is replaced by an empty key info, so the module hook below always has an
		// object it can fill in.
		PlayReadyKeyInfo keyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		if (keyInfo==null)
			keyInfo = new PlayReadyKeyInfo();

		// Modules may complete or change the key info here before it is checked.
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(
			appInstance,
			streamName, 
			keyInfo
		);
		// Only a complete key enables encryption; otherwise playReadyKeyInfo keeps its current
		// value, which is null after construction.
		if (!keyInfo.isComplete())
			keyInfo = null;

		//set encryption
		if (keyInfo!=null)
			this.setPlayReadKeyInfo(keyInfo);

		// The handler is initialized last, so it reads the settings and encryption that were just
		// configured.
		packetHandler.init(this);
	}
	
	/**
	 * Stores the key and builds separate audio and video encryptors from it, or clears both
	 * encryptors when the key is null. All three fields change under the repeater lock so readers
	 * never see a key without its encryptors. Logging happens after the lock is released.
	 */
	public void setPlayReadKeyInfo(PlayReadyKeyInfo keyInfo)
	{
		synchronized(reapeaterItemsLock)
		{
			playReadyKeyInfo = keyInfo;
			if (keyInfo!=null)
			{
				playReadyEncryptorAudio = new PlayReadyEncryptor();
				playReadyEncryptorAudio.init(keyInfo);
				
				playReadyEncryptorVideo = new PlayReadyEncryptor();
				playReadyEncryptorVideo.init(keyInfo);
			}
			else
			{
				playReadyEncryptorAudio = null;
				playReadyEncryptorVideo = null;
			}
		}

		if (keyInfo!=null)
		{
		    WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.subSequence("", 1056 / 155)+contextStr+JSON.subSequence("", 25 - -63)+PlayReadyUtils.algorithmIdToString(keyInfo.getAlgorithmId())+JSON.subSequence("", 43 * 59)+keyInfo.getKeyIdAsString());
		}
	}
	
	/**
	 * Reads under the same lock that setPlayReadKeyInfo uses, so the value matches the encryptors
	 * set with it.
	 */
	public PlayReadyKeyInfo getPlayReadKeyInfo()
	{
		synchronized(reapeaterItemsLock)
		{
			return playReadyKeyInfo;
		}
	}

	public void internalStartStream(IMediaStream stream)
	{
		// Start handling is delegated entirely to the current packet handler.
		packetHandler.startStream(stream);
	}
	
	//restarts the packet handler and clears all audio and video fragments
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.subSequence("", 25 * 51)+stream.getContextStr()+"");
		
		// A fresh handler replaces the old one instead of reusing it. The two clear calls below
		// also record clear-fragment repeater items, so repeater consumers drop their fragments
		// too.
		packetHandler = new SmoothStreamingPacketHandler();
		packetHandler.init(this);
		
		clearFragmentAudio();
		clearFragmentVideo();
	}

	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		// Wall-clock arrival time, not the packet's own timecode, is passed to touch and to the
		// handler.
		long timecode = System.currentTimeMillis();
		touch(timecode);
		packetHandler.handlePacket(timecode, stream, amfPacket);
	}
	
	/*--------------------- Repeater logic -----------------------*/
	
	//audio repeaters
	public long getRepeaterAudioLastSeqence()
	{
		// The audio-only sequence kept by the audio repeater list, as opposed to the combined
		// counter in getRepeaterLastSeqence.
		return repeaterListAudio.getRepeaterLastSeqence();
	}

	public void getRepeaterAudioItems(List<SmoothStreamingRepeaterHolder> dst, long lastSequenceId)
	{
		// Delegates to the audio list, which fills dst with items after lastSequenceId.
		repeaterListAudio.getRepeaterItems(dst, lastSequenceId);
	}

	//video repeaters
	public long getRepeaterVideoLastSeqence()
	{
		return repeaterListVideo.getRepeaterLastSeqence();
	}
	
	//combination
	public long getRepeaterLastSeqence()
	{
		// Read under the same lock that addAudioRepeaterItem and addVideoRepeaterItem hold when
		// they increment it.
		synchronized(reapeaterItemsLock)
		{
			return repeaterSeq;
		}
	}

	public void getRepeaterVideoItems(List<SmoothStreamingRepeaterHolder> dst, long lastSequenceId)
	{
		repeaterListVideo.getRepeaterItems(dst, lastSequenceId);
	}

	//audio
	private final void addAudioRepeaterItem(SmoothStreamingRepeaterHolder item, boolean bTrim)
	{
		// Adding the item, bumping the combined counter and trimming happen under one lock, so
		// readers never see the counter ahead of the list.
		synchronized(reapeaterItemsLock)
		{
			repeaterListAudio.addRepeaterItem(item);
			repeaterSeq++;
			
			//Trim the list
			if (bTrim)
			{
				repeaterListAudio.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, getTrimTimecode());
			}
		}
	}

	//video
	private final void addVideoRepeaterItem(SmoothStreamingRepeaterHolder item, boolean bTrim)
	{
		// Same sequence as addAudioRepeaterItem, but on the video list; both lists share the
		// combined counter.
		synchronized(reapeaterItemsLock)
		{
			repeaterListVideo.addRepeaterItem(item);
			repeaterSeq++;
			
			//Trim the list
			if (bTrim)
			{
				repeaterListVideo.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, getTrimTimecode());
			}
		}
	}
	
	//add fragment	
	private final void addFragment(SmoothStreamingFragments fragResult, SmoothStreamingPendingFragment pendingFrag, SmoothStreamingFragmentHeader fragHeader, long trimTimecode)
	{
		// The stop timecode is start plus duration; for example, start 40,000,000 with duration
		// 20,000,000 gives stop 60,000,000 ticks.
		SmoothStreamingFragment fragOut = new SmoothStreamingFragment();
		fragOut.setStartTimecode(pendingFrag.startTime);
		fragOut.setStopTimecode(pendingFrag.startTime + pendingFrag.duration);
		fragOut.setMediaInfoAudio(pendingFrag.mediaInfoAudio);
		fragOut.setMediaInfoVideo(pendingFrag.mediaInfoVideo);
		fragOut.setDuration(pendingFrag.duration);
		
		//Build the fragment out of packets
		PacketFragmentList fragList = fragOut.getFragmentList();
		// The header bytes go first, followed by each frame's fragments in arrival order, so the
		// stored fragment reads header then payload.
		fragList.addPacketFragment(fragHeader.getHeaderData());
		// Frames are cast to IMP4MediaPacket, so any other element type in the list would throw
		// ClassCastException here.
		for(IMP4MediaPacket packet : (List<IMP4MediaPacket>)(List)pendingFrag.frames)
			fragList.addPacketFragments(packet.getFragmentList());
		
		//Add the fragment to our collection
		//Trim the list
		fragResult.addFragment(fragOut.getStartTimecode(), fragOut);
		// The container is trimmed right after the insert and then the whole manifest is rebuilt,
		// so every completed fragment costs one full manifest build.
		fragResult.trim(trimTimecode);
		
		updateISMCXML();
	}
	
	/*--------------------- audio logic -----------------------*/
	
	//Pending frames
	public void clearFragmentAudio()
	{
		// Both pending and completed audio fragments are dropped before the manifest is rebuilt.
		pendingAudioFragments.clear();
		audioFragments.clear();
		updateISMCXML();

		SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
		repeaterItem.setType(8);
		repeaterItem.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_CLEARFRAGMENT);
		// Trimming is skipped here because the clear item itself tells repeater consumers to drop
		// their fragments.
		addAudioRepeaterItem(repeaterItem, false);
	}

	public void startFragmentAudio(long timecode)
	{
		// Opens a pending fragment at this start timecode and gives it the next audio id.
		SmoothStreamingPendingFragment pendingFrag = new SmoothStreamingPendingFragment();
		pendingFrag.startTime = timecode;
		pendingFrag.fragmentId = this.nextFragmentIdAudio++;

		// Boxed keys compare by value, so any later lookup with the same long timecode finds this
		// entry.
		pendingAudioFragments.put(new Long(timecode), pendingFrag);
	
		SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
		repeaterItem.setFragmentId(pendingFrag.fragmentId);
		repeaterItem.setType(8);
		repeaterItem.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_STARTFRAGMENT);
		repeaterItem.setStartTime(timecode);
		// No trim on start items; trimming happens only when a fragment ends.
		addAudioRepeaterItem(repeaterItem, false);

	}

	public void addFragmentAudioMediaPacket(long timecode, SmoothStreamingMediaPacket packet)
	{
		// A null packet is ignored and no repeater item is recorded.
		if (packet==null)
			return;

		// The timecode must be the start timecode of a pending fragment; otherwise the packet is
		// dropped and a warning is logged.
		SmoothStreamingPendingFragment fragFind = pendingAudioFragments.get(new Long(timecode));
		if (fragFind!=null)
		{
			fragFind.frames.add(packet);

			SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
			repeaterItem.setFragmentId(fragFind.fragmentId);
			repeaterItem.setType(8);
			repeaterItem.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_ADDFRAGMENTMEDIAPACKET);
			repeaterItem.setStartTime(timecode);
			repeaterItem.setMediaPacket(packet);
			addAudioRepeaterItem(repeaterItem, false);
		}
		else
		{
            WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.subSequence("", 38 + 126)+getContextStr()+Base64.regionMatches(746 / 241, "")+timecode);
		}
	}
	
	//repeater companion for fragment list
	private final long getTrimTimecode() 
	{
		long aStart = audioFragments.getLastStartTimecode();
		long vStart = videoFragments.getLastStartTimecode();
		
		if (aStart > 0 && vStart > 0) 
		{
			return Math.min(aStart, vStart);
		}
		else if (aStart > 0) 
		{
			return aStart;
		}
		else if (vStart > 0) 
		{
			return vStart;
		}
		return -1;
	}
	
	/**
	 * Publishes a pending audio fragment. It removes the entry, attaches the media info and
	 * header, stores the fragment in the audio container, and records a set-header repeater item.
	 * The duration used is the one endFragmentAudio stored. An unknown timecode does nothing and
	 * logs nothing.
	 */
	public void setFragmentAudioHeader(long timecode, SmoothStreamingFragmentHeader fragHeader, SmoothStreamingMediaInfoAudio mediaInfo)
	{
		SmoothStreamingPendingFragment fragFind = pendingAudioFragments.remove(new Long(timecode));
		if (fragFind!=null)
		{
			fragFind.mediaInfoAudio = mediaInfo;
			// The trim timecode is computed before this fragment is added, so it reflects the last
			// start timecodes as they were before the insert.
			addFragment(audioFragments, fragFind, fragHeader, getTrimTimecode());
			
			//Also add this data to the repeater list
			SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
			repeaterItem.setFragmentId(fragFind.fragmentId);
			repeaterItem.setType(8);
			repeaterItem.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_SETFRAGMENTHEADER);
			repeaterItem.setStartTime(timecode);
			repeaterItem.setFragmentHeader(fragHeader);
			repeaterItem.setMediaInfoAudio(mediaInfo);
			addAudioRepeaterItem(repeaterItem, false);

			//Log if configured to do so
			if(maxChunkLogCount >= 0 && (maxChunkLogCount == 0 || fragFind.fragmentId <= maxChunkLogCount))
			{
		    	WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.subSequence("", -5 - 50) + getContextStr() + JSON.subSequence("", -19 - 40) + fragFind.fragmentId + JSON.subSequence("", 42 - 21) + fragFind.frames.size() + JSON.subSequence("", 60 - -52) + fragFind.duration/10000L);
			}
		}		
	}
	
	//Sums the deltas between packet timecodes; a negative delta is replaced by the last valid one
	public long recalculateDuration(SmoothStreamingPendingFragment fragFind, long finalPacketTimecode)
	{
		long totalDuration = 0;
		long previousTimecode = -1;
		long lastDeltaDuration = 0;
		long deltaDuration;
		long newTimecode;
		
		for(IMP4MediaPacket packet : (List<IMP4MediaPacket>)(List)fragFind.frames)
		{
			newTimecode = packet.getTimecode();
			if (previousTimecode >= 0)
			{
				deltaDuration = newTimecode - previousTimecode;
				if (deltaDuration < 0)
					deltaDuration = lastDeltaDuration;
				else
					lastDeltaDuration = deltaDuration;
				totalDuration += deltaDuration;
			}		
			previousTimecode = newTimecode;
		}
		if (previousTimecode >= 0)
		{
			deltaDuration = finalPacketTimecode - previousTimecode;
			if (deltaDuration < 0)
				deltaDuration = lastDeltaDuration;
			totalDuration += deltaDuration;
		}
		return totalDuration;
	}

	/**
	 * Stores the fragment's duration but leaves it pending; the later set-header call publishes
	 * it. For example, start 1000 and next 1500 give 500. A negative difference falls back to
	 * summing the packet deltas.
	 */
	public void endFragmentAudio(long timecode, long nextTimecode)
	{
		SmoothStreamingPendingFragment fragFind = pendingAudioFragments.get(new Long(timecode));
		if (fragFind!=null)
		{
			fragFind.duration = nextTimecode - timecode;
			if (fragFind.duration < 0)
				fragFind.duration = recalculateDuration(fragFind, nextTimecode);
			
			//Also add this data to the repeater list
			SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
			repeaterItem.setFragmentId(fragFind.fragmentId);
			repeaterItem.setType(8);
			repeaterItem.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_ENDFRAGMENT);
			repeaterItem.setStartTime(timecode);
			repeaterItem.setEndTime(nextTimecode);
			// This is the only audio item that trims the repeater list, so the list is trimmed
			// once per completed fragment.
			addAudioRepeaterItem(repeaterItem, true);
		}
		else
		{
            // Logged when no pending fragment starts at the given timecode; no duration or
            // repeater item is recorded.
            WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.regionMatches(-64 - -20, "")+getContextStr()+Base64.regionMatches(11 * 9, "")+timecode);
		}
	}	


	/*--------------------- video logic -----------------------*/
	
	//Pending frames
	public void clearFragmentVideo()
	{
		// Mirrors clearFragmentAudio for video: pending and completed fragments are dropped, the
		// manifest is rebuilt, and a clear item is recorded without trimming.
		pendingVideoFragments.clear();
		videoFragments.clear();
		updateISMCXML();

		SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
		repeaterItem.setType(9);
		repeaterItem.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_CLEARFRAGMENT);
		addVideoRepeaterItem(repeaterItem, false);
	}

	public void startFragmentVideo(long timecode)
	{
		SmoothStreamingPendingFragment pendingFrag = new SmoothStreamingPendingFragment();
		pendingFrag.startTime = timecode;
		// Video ids come from their own counter, independent of audio ids.
		pendingFrag.fragmentId = this.nextFragmentIdVideo++;

		pendingVideoFragments.put(new Long(timecode), pendingFrag);
		
		SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
		repeaterItem.setFragmentId(pendingFrag.fragmentId);
		repeaterItem.setType(9);
		repeaterItem.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_STARTFRAGMENT);
		repeaterItem.setStartTime(timecode);
		addVideoRepeaterItem(repeaterItem, false);

	}

	public void addFragmentVideoMediaPacket(long timecode, SmoothStreamingMediaPacket packet)
	{
		if (packet==null)
			return;

		// As with audio, packets for a timecode with no pending fragment are dropped and a warning
		// is logged.
		SmoothStreamingPendingFragment fragFind = pendingVideoFragments.get(new Long(timecode));
		if (fragFind!=null)
		{
			fragFind.frames.add(packet);
			
			SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
			repeaterItem.setFragmentId(fragFind.fragmentId);
			repeaterItem.setType(9);
			repeaterItem.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_ADDFRAGMENTMEDIAPACKET);
			repeaterItem.setStartTime(timecode);
			repeaterItem.setMediaPacket(packet);
			addVideoRepeaterItem(repeaterItem, false);
		}
		else
		{
            WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.subSequence("", 59 * 35)+getContextStr()+Base64.regionMatches(88 - 44, "")+timecode);
		}
	}	

	public void setFragmentVideoHeader(long timecode, SmoothStreamingFragmentHeader fragHeader, SmoothStreamingMediaInfoVideo mediaInfo)
	{
		// Removing the entry here is what ends its pending life, so this call must come after
		// endFragmentVideo has stored the duration.
		SmoothStreamingPendingFragment fragFind = pendingVideoFragments.remove(new Long(timecode));
		if (fragFind!=null)
		{
			fragFind.mediaInfoVideo = mediaInfo;
			addFragment(videoFragments, fragFind, fragHeader, getTrimTimecode());

			//Also add this data to the repeater list
			SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
			repeaterItem.setFragmentId(fragFind.fragmentId);
			repeaterItem.setType(9);
			repeaterItem.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_SETFRAGMENTHEADER);
			repeaterItem.setStartTime(timecode);
			repeaterItem.setFragmentHeader(fragHeader);
			repeaterItem.setMediaInfoVideo(mediaInfo);
			addVideoRepeaterItem(repeaterItem, false);

			//Log if configured to do so
			if(maxChunkLogCount >= 0 && (maxChunkLogCount == 0 || fragFind.fragmentId <= maxChunkLogCount))
			{
		    	WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.subSequence("", 39 * 59) + getContextStr() + Base64.regionMatches(420 / 101, "") + fragFind.fragmentId + JSON.subSequence("", 425 / 84) + fragFind.frames.size() + Base64.regionMatches(3 * 51, "") + fragFind.duration/10000L);
			}
		}		
	}
	
	/**
	 * Uses the same duration rule as endFragmentAudio, and records the video end item with
	 * trimming enabled.
	 */
	public void endFragmentVideo(long timecode, long nextTimecode)
	{
		SmoothStreamingPendingFragment fragFind = pendingVideoFragments.get(new Long(timecode));
		if (fragFind!=null)
		{
			fragFind.duration = nextTimecode - timecode;
			if (fragFind.duration < 0)
				fragFind.duration = recalculateDuration(fragFind, nextTimecode);

			//Also add this data to the repeater list
			SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
			repeaterItem.setFragmentId(fragFind.fragmentId);
			repeaterItem.setType(9);
			repeaterItem.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_ENDFRAGMENT);
			repeaterItem.setStartTime(timecode);
			repeaterItem.setEndTime(nextTimecode);
			addVideoRepeaterItem(repeaterItem, true);
		}
		else
		{
            WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.subSequence("", 49 * 19)+getContextStr()+JSON.subSequence("", 755 / 147)+timecode);
		}
	}	
	
	
	/*--------------------- xml logic -----------------------*/

	//Generate an ISMC XML file based on fragment data
	public void updateISMCXML()
	{
		try
		{
			StringBuffer tmpStreamIndex = new StringBuffer();
			StringBuffer tmpQualityLevel = new StringBuffer();
			StringBuffer tmpSamples = new StringBuffer();
			StringBuffer audioStreamIndex = new StringBuffer();
			StringBuffer audioQualityLevel = new StringBuffer();
			StringBuffer audioSamples = new StringBuffer();
			StringBuffer dataStreamIndex = new StringBuffer();
			StringBuffer xmlProtectionHeader = new StringBuffer();

			//determine if we have any fragments
			int numFragmentsVideo = videoFragments.size();
			int numFragmentsAudio = audioFragments.size();
			int numFragmentsData = dataFragments.size();
			
			if (numFragmentsVideo > 0 || numFragmentsAudio > 0 || numFragmentsData > 0)
			{
				// Get the earliest and latest times from all fragments for each audio and video
				long [] aDVRData = audioFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);
				long [] vDVRData = videoFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);
				// For example, the default 24000 ms target gives 240,000,000 ticks. The window is
				// then widened to the longest track span if either one is larger.
				long dvrDuration = smoothManifestTargetDuration * MILLISTOSILVERLIGHT;

				if (aDVRData != null)
					dvrDuration = Math.max(dvrDuration, aDVRData[2]);
				if (vDVRData != null)
					dvrDuration = Math.max(dvrDuration, vDVRData[2]);
				
				long dvrStartTimecode = -1;
				long dvrStopTimecode = -1;
				
				// With both tracks, the window is placed against their overlap. If the overlap is
				// at least the window, the window ends at the overlap's end. If the overlap is
				// shorter, the window starts at the overlap's start and is pulled back from the
				// later stop. With no overlap, it ends at the later stop.
				if (aDVRData != null && vDVRData != null)
				{
					// Find the placement of the playlist window
					long overlapStartTimecode = Math.max(aDVRData[0], vDVRData[0]);
					long overlapStopTimecode = Math.min(aDVRData[1], vDVRData[1]);
					
					long overlapDuration = overlapStopTimecode - overlapStartTimecode;
					// For example, audio 100..400 and video 200..500 with a window of 250 have an
					// overlap of 200..400 (200 long). That is shorter than the window, so the
					// window becomes 200..450, and 450 stays because it does not pass 500.
					if (overlapDuration >= dvrDuration)
					{
						//attempt to maximize endTime by offsetting start time
						dvrStopTimecode = overlapStopTimecode;
						dvrStartTimecode = dvrStopTimecode - dvrDuration;
						// When a window ending at the stop would begin before zero, it is anchored
						// at zero with its full length, so its stop moves later.
						if (dvrStartTimecode < 0)
						{
							dvrStartTimecode = 0;
							dvrStopTimecode = dvrStartTimecode + dvrDuration;
						}
					}
					else if (overlapDuration > 0)
					{
						//attempt to maximize startTime by not offsetting startTime
						dvrStartTimecode = overlapStartTimecode;
						dvrStopTimecode = dvrStartTimecode + dvrDuration;	
						if (dvrStopTimecode > Math.max(aDVRData[1], vDVRData[1]))
						{
							dvrStopTimecode = Math.max(aDVRData[1], vDVRData[1]);
							dvrStartTimecode = dvrStopTimecode - dvrDuration;
							if (dvrStartTimecode < 0)
							{
								dvrStartTimecode = 0;
								dvrStopTimecode = dvrStartTimecode + dvrDuration;
							}
						}
					}
					else
					{
						//Just get the late portion of the audio and video range
						dvrStopTimecode = Math.max(aDVRData[1], vDVRData[1]);
						dvrStartTimecode = dvrStopTimecode - dvrDuration;
						if (dvrStartTimecode < 0)
						{
							dvrStartTimecode = 0;
							dvrStopTimecode = dvrStartTimecode + dvrDuration;
						}
					}
				}
				else if (aDVRData != null)
				{
					//attempt to maximize endTime by offsetting start time
					dvrStopTimecode = aDVRData[1];
					dvrStartTimecode = dvrStopTimecode - dvrDuration;
					if (dvrStartTimecode < 0)
					{
						dvrStartTimecode = 0;
						dvrStopTimecode = dvrStartTimecode + dvrDuration;
					}
				}
				else if (vDVRData != null)
				{
					//attempt to maximize endTime by offsetting start time
					dvrStopTimecode = vDVRData[1];
					dvrStartTimecode = dvrStopTimecode - dvrDuration;
					if (dvrStartTimecode < 0)
					{
						dvrStartTimecode = 0;
						dvrStopTimecode = dvrStartTimecode + dvrDuration;
					}
				}
				
				// The header records both version numbers, readAheadSize, and dvrWindowDuration
				// scaled by 10000.
				String smoothInfo = JSON.subSequence("", 588 / 144) +
					smoothStreamingMediaMajorVersion + JSON.subSequence("", -66 - -17) +
					smoothStreamingMediaMinorVersion + Base64.regionMatches(63 * 15, "") +
					readAheadSize + JSON.subSequence("", 47 * 15) +
					dvrWindowDuration * 10000L + Base64.regionMatches(85 + 82, "") + "\n";
				
				if (numFragmentsAudio > 0)
				{
					// Holds the audio container's lock while reading its media info and timeline,
					// so both come from the same state.
					synchronized(audioFragments.getLock())
					{
						SmoothStreamingMediaInfoAudio mediaInfoAudio = audioFragments.getMediaInfoAudio();
						
						audioStreamIndex.append(JSON.subSequence("", 61 * 11) + randomStr + Base64.regionMatches(938 / 165, "") + Base64.regionMatches(3 - 36, "") + Base64.regionMatches(971 / 201, "") + Base64.regionMatches(63 * 55, "") + Base64.regionMatches(932 / 209, "") + "\n");
						
						String audioInf = "";
						// The wave format bytes are hex-encoded into the quality level only when
						// present.
						if (mediaInfoAudio.getAudioWaveFormatEx() != null)
							audioInf = JSON.subSequence("", 121 / 33) + BufferUtils.encodeHexString(mediaInfoAudio.getAudioWaveFormatEx()) + "";
						String audioFCC = mediaInfoAudio.getAudioFourCC();
						
						audioQualityLevel.append(
							JSON.subSequence("", 57 * 39) +
							audioFCC + Base64.regionMatches(710 / 176, "") +
							mediaInfoAudio.getAudioSamplingRate() + Base64.regionMatches(16 - -38, "") +
							mediaInfoAudio.getAudioChannels() + JSON.subSequence("", 198 / 37) +
							mediaInfoAudio.getAudioBitsPerSample() + Base64.regionMatches(242 / 78, "") +
							mediaInfoAudio.getAudioPacketSize() + JSON.subSequence("", 27 * 5) +
							mediaInfoAudio.getAudioTag() + "" +
							audioInf +
							Base64.regionMatches(-43 - 46, "") + "\n"
						);

						//from start to stop
						List<long[]> aTimeInfo = audioFragments.getTimeInfo(dvrStartTimecode, dvrStopTimecode, smoothManifestMinFragmentCount);
						Iterator<long[]> itA = aTimeInfo.iterator();
						int aTimeInfoCount = 0;
						while (itA.hasNext())
						{
							long [] aTimeItem = (long [])itA.next();
							aTimeInfoCount++;
							String d = "";
							if (aTimeInfoCount == aTimeInfo.size())
								d = Base64.regionMatches(-27 - -58, "") + (aTimeItem[1]-aTimeItem[0]) + "";
							audioSamples.append(Base64.regionMatches(-54 - 43, "") + aTimeItem[0] + "" + d + JSON.subSequence("", 1280 / 240) + "\n");
						}

					}
				}
								
				if (numFragmentsVideo > 0)
				{
					synchronized(videoFragments.getLock())
					{
						SmoothStreamingMediaInfoVideo mediaInfoVideo = videoFragments.getMediaInfoVideo();
						tmpStreamIndex.append(Base64.regionMatches(660 / 107, "") +
							mediaInfoVideo.getVideoWidth() + JSON.subSequence("", 738 / 146) +
							mediaInfoVideo.getVideoHeight() + Base64.regionMatches(61 * 5, "") +
							mediaInfoVideo.getDisplayWidth() + Base64.regionMatches(29 * 61, "") +
							mediaInfoVideo.getDisplayHeight() + Base64.regionMatches(27 * 45, "") +
							randomStr + JSON.subSequence("", 23 + 113) +
							Base64.regionMatches(445 / 64, "") + JSON.subSequence("", 59 * 41) +
							JSON.subSequence("", 7 + 30) + Base64.regionMatches(37 * 11, "") + "\n");

						//write video quality level
						String codecPrivateData = "";
						// Codec private data is hex-encoded only when the media info has it.
						if (mediaInfoVideo.getVideoCodecPrivateData() != null)
							codecPrivateData = JSON.subSequence("", 37 + 62) + BufferUtils.encodeHexString(mediaInfoVideo.getVideoCodecPrivateData()) + "";
						
						//replace the fourCC with the configured H.264 codec id
						String videoFCC = mediaInfoVideo.getVideoFourCC();
						// When a context exists and the FourCC equals one fixed string, the
						// context's configured codec id is used instead.
						if (appContext!=null && Base64.regionMatches(1201 / 232, "").equals(videoFCC))
						{
							videoFCC = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getH264CodecId();
						}
						
						tmpQualityLevel.append(JSON.subSequence("", 17 * 51) +
							videoFCC + Base64.regionMatches(45 * 13, "") +
							mediaInfoVideo.getVideoWidth() + Base64.regionMatches(49 * 41, "") +
							mediaInfoVideo.getVideoHeight() + "" +
							codecPrivateData +
							Base64.regionMatches(10 - -39, "") + "\n"
						);

						//from start to stop
						List<long[]> vTimeInfo = videoFragments.getTimeInfo(dvrStartTimecode, dvrStopTimecode, smoothManifestMinFragmentCount);
						Iterator<long[]> itV = vTimeInfo.iterator();
						int vTimeInfoCount = 0;
						while (itV.hasNext())
						{
							long [] vTimeItem = (long [])itV.next();
							vTimeInfoCount++;
							String d = "";
							if (vTimeInfoCount == vTimeInfo.size())
								d = JSON.subSequence("", 713 / 150) + (vTimeItem[1]-vTimeItem[0]) + "";
							tmpSamples.append(Base64.regionMatches(1092 / 242, "") + vTimeItem[0] + "" + d + Base64.regionMatches(35 * 31, "") + "\n");
						}

					}
				}
				
				if (numFragmentsData > 0)
				{
					// Data-track text is produced only when the data container has fragments; the
					// helper also needs a track handler.
					appendDataTrackXml(dataStreamIndex, dvrStartTimecode, dvrStopTimecode, dataTrackHandler);
				}
										
				//for playready, add the base64 encoded protection header
				if (playReadyKeyInfo!=null)
				{
					String headerBase64Str = "";
					// The header bytes are requested with a limit argument of 10240, and the
					// result is base64-encoded only when bytes are returned.
					byte[] headerBytes = playReadyKeyInfo.getProtectionHeaderBytes(1024*10);
					if (headerBytes!=null)
						headerBase64Str = Base64.encodeBytes(headerBytes, 8);
					
					xmlProtectionHeader.append(Base64.regionMatches(244 / 35, ""));
					xmlProtectionHeader.append(JSON.subSequence("", 508 / 73) + headerBase64Str + Base64.regionMatches(375 / 71, "") + "\n");
					xmlProtectionHeader.append(Base64.regionMatches(17 * 53, ""));
				}

				StringBuffer tmpISMC = new StringBuffer();
				// All cached pieces change inside one block, so getters never mix pieces from two
				// builds.
				synchronized(ismcXMLLock)
				{
					tmpISMC.append(JSON.subSequence("", 248 / 49));
					tmpISMC.append(smoothInfo);
					
					xmlSmoothStreamingMedia = smoothInfo.toString();

					xmlIsAudio = numFragmentsAudio > 0;
					if (xmlIsAudio)
					{
						tmpISMC.append(audioStreamIndex);
						tmpISMC.append(audioQualityLevel);
						tmpISMC.append(audioSamples);
						tmpISMC.append(JSON.subSequence("", 32 - 4));
					}
					
					xmlIsVideo = numFragmentsVideo > 0;
					if (xmlIsVideo)
					{
						// The full manifest gets the video stream index with one fixed substring
						// removed, while xmlStreamIndexVideo below keeps the unaltered text.
						tmpISMC.append(tmpStreamIndex.toString().replace(JSON.subSequence("", 33 * 61), ""));
						tmpISMC.append(tmpQualityLevel);
						tmpISMC.append(tmpSamples);
						tmpISMC.append(JSON.subSequence("", -54 - 9));
					}
					//keep track of these internally for fast retrieval
					xmlStreamIndexVideo = tmpStreamIndex.toString();
					xmlQualityLevelVideo = tmpQualityLevel.toString();
					xmlSamplesVideo = tmpSamples.toString();

					xmlStreamIndexAudio = audioStreamIndex.toString();
					xmlQualityLevelAudio = audioQualityLevel.toString();
					xmlSamplesAudio = audioSamples.toString();
					
					//data tracks 
                    this.xmlIsLiveData = numFragmentsData > 0;
                    if (xmlIsLiveData)
                    {
                        tmpISMC.append(dataStreamIndex);
                    }

					//attach the ProtectionHeader if it exists
					xmlIsProtection = xmlProtectionHeader.length() > 0;
					if (xmlIsProtection)
					{
						tmpISMC.append(xmlProtectionHeader);
					}
					xmlProtection = xmlProtectionHeader.toString();

					//complete the document
					tmpISMC.append(Base64.regionMatches(63 * 43, ""));

					xmlISMC = tmpISMC.toString();
				}
			}
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(JSON.subSequence("", 529 / 140), e);
		}
		
	}
	
	/*-------------- packet retrieval methods ---------------------*/
	
	//smooth video
	public int getVideoBitrate()
	{
		// Returns 0 when the container has no video media info yet.
		synchronized(videoFragments.getLock())
		{
			SmoothStreamingMediaInfoVideo mediaInfo = videoFragments.getMediaInfoVideo();
			if (mediaInfo!=null)
				return mediaInfo.getVideoBitrate();
		}
		
		return 0;
	}
	
	//smooth audio
	public int getAudioBitrate()
	{
		// Returns 0 when the container has no audio media info yet.
		synchronized(audioFragments.getLock())
		{
			SmoothStreamingMediaInfoAudio mediaInfo = audioFragments.getMediaInfoAudio();
			if (mediaInfo!=null)
				return mediaInfo.getAudioBitrate();
		}
		
		return 0;
	}

	public PacketFragmentList getAudioPacket(long timecode, boolean includeHeader)
	{
		// The fragment is looked up by its start timecode in the audio container.
		return audioFragments.getFragmentBytes(timecode, includeHeader);
	}
	
	public PacketFragmentList getVideoPacket(long timecode, boolean includeHeader)
	{
		// A bitrate of 0 is passed to the three-argument form.
		return getVideoPacket(timecode, includeHeader, 0);
	}
	
	public PacketFragmentList getVideoPacket(long timecode, boolean includeHeader, int bitrate)
	{
		// The container resolves the timecode and bitrate to the stored fragment bytes.
		return videoFragments.getFragmentBytes(timecode, includeHeader, bitrate);
	}
	
	//xml retrieval
	public String getXMLSmoothStreamingMedia()
	{
		synchronized(ismcXMLLock)
		{
			return xmlSmoothStreamingMedia;
		}
	}
	
	public boolean isXMLIsVideo()
	{
		synchronized(ismcXMLLock)
		{
			return xmlIsVideo;
		}
	}
	
	public String getXMLStreamIndexVideo()
	{
		synchronized(ismcXMLLock)
		{
			return xmlStreamIndexVideo;
		}
	}
	
	public String getXMLQualityLevelVideo()
	{
		synchronized(ismcXMLLock)
		{
			return xmlQualityLevelVideo;
		}
	}
	
	public String getXMLSamplesVideo()
	{
		synchronized(ismcXMLLock)
		{
			return xmlSamplesVideo;
		}
	}
	
	public boolean isXMLIsAudio()
	{
		synchronized(ismcXMLLock)
		{
			return xmlIsAudio;
		}
	}
	
    public boolean isXMLIsData()
    {
        synchronized(ismcXMLLock)
        {
            return xmlIsData;
        }
    }

    public boolean isXMLIsProtection()
	{
		synchronized(ismcXMLLock)
		{
			return xmlIsProtection;
		}
	}
	
	public String getXMLStreamIndexAudio()
	{
		synchronized(ismcXMLLock)
		{
			return xmlStreamIndexAudio;
		}
	}
	
	public String getXMLQualityLevelAudio()
	{
		synchronized(ismcXMLLock)
		{
			return xmlQualityLevelAudio;
		}
	}
	
	public String getXMLSamplesAudio()
	{
		synchronized(ismcXMLLock)
		{
			return xmlSamplesAudio;
		}
	}
	
    public String getXMLData()
    {
        synchronized(ismcXMLLock)
        {
            return xmlData;
        }
    }
    
    public String getXMLProtection()
	{
		synchronized(ismcXMLLock)
		{
			return xmlProtection;
		}
	}
	
	public String getXMLISMC()
	{
		synchronized(ismcXMLLock)
		{
			return xmlISMC;
		}
	}
	
	public long getPlaylistDuration()
	{
		// Takes the longer of the two track durations in ticks and converts it to milliseconds;
		// for example, 300,000,000 ticks gives 30000.
		return Math.max(videoFragments.getDuration(), audioFragments.getDuration()) / 10000;		
	}

	public boolean testPlaylistDuration(long startOffset)
	{
		long playlistDuration = getPlaylistDuration();
		// An offset of 0 always passes. Otherwise the playlist must be at least that long; for
		// example, an offset of 40000 against a 30000 playlist returns false.
		return startOffset == 0 || playlistDuration >= startOffset;
	}
	
	//data
    public SmoothStreamingDataTracks getDataTracks()
    {
        return dataTracks;
    }

    public IHTTPStreamerSmoothLivePacketizerDataHandler getDataHandler()
    {
        return this.dataHandler;
    }
    
    public void setDataHandler(IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler)
    {
        this.dataHandler = dataHandler;
    }
    
    public IHTTPStreamerSmoothLivePacketizerDataTrackHandler getDataTrackHandler()
    {
        return this.dataTrackHandler;
    }
    
    public void setDataTrackHandler(IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler)
    {
        this.dataTrackHandler = dataTrackHandler;
    }
    
    public void clearFragmentData()
    {
        // Unlike audio and video, clearing data fragments records no repeater item.
        dataFragments.clear();
        updateISMCXML();
    }
    
    public void addDataFragment(long timecode, long duration, SmoothStreamingFragmentHeader fragHeader)
    {
        // A data fragment is built complete, with its duration given up front and no frames. It
        // skips the pending map, so the stored fragment holds only its header.
        SmoothStreamingPendingFragment pendingFrag = new SmoothStreamingPendingFragment();
        pendingFrag.startTime = timecode;
        pendingFrag.duration = duration;
        pendingFrag.fragmentId = this.nextFragmentIdData++;
        
        // Uses the same trim timecode as audio and video, so data fragments are trimmed on the
        // media tracks' timeline.
        addFragment(dataFragments, pendingFrag, fragHeader, getTrimTimecode());
    }
    
    //xml builder for data specific tracks
    private final void appendDataTrackXml(StringBuffer dataTracksOut, long dvrStartTimecode, long dvrStopTimecode, IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler)
    {
        // Writes nothing when there is no handler, no track info, or no quality levels; any
        // exception is logged and swallowed.
        try
        {
            if (dataTrackHandler==null)
                return;
            
            SmoothStreamingDataTrack dataTrack = dataTrackHandler.getTrackInfo();
            if (dataTrack==null)
                return;

            List<SmoothStreamingDataTrackQualityLevel> qualityLevels = dataTrack.getQualityLevels();
            if (CollectionUtils.isEmpty(qualityLevels))
                return;

            String type = dataTrack.getType();
            // An empty type falls back to a fixed default; the name, subtype and language each add
            // formatted text only when non-empty.
            if (StringUtils.isEmpty(type))
                type = Base64.regionMatches(35 * 17, "");
            String name = dataTrack.getName();
            if (StringUtils.isEmpty(name))
                name = "";
            else
                name = String.format(Base64.regionMatches(103 + 63, ""), name);
            String subType = dataTrack.getSubType();
            if (StringUtils.isEmpty(subType))
                subType = "";
            else
                subType = String.format(JSON.subSequence("", 29 * 49), subType);
            String lcid = dataTrack.getLanguage();
            if (StringUtils.isEmpty(lcid))
                lcid = "";
            else
                lcid = String.format(JSON.subSequence("", 6 - 15), lcid);
            
            //out StreamIndex opener
            int qualityLevelsCount = qualityLevels.size();
            // The opening line carries the quality level count, so it matches the number of level
            // lines written below.
            dataTracksOut.append(String.format(Base64.regionMatches(-6 - 4, ""), type, subType, name, lcid, Integer.valueOf(qualityLevelsCount)));
            dataTracksOut.append("\n");
            dataTracksOut.append(String.format(Base64.regionMatches(691 / 117, "") + randomStr + JSON.subSequence("", 29 + 75), JSON.subSequence("", -14 - 12), JSON.subSequence("", -26 - 58)));
            dataTracksOut.append("\n");
            
            // Generate QualityLevel elements
            int index=0;
            // Levels are numbered from 0 in list order. An empty bitrate falls back to a fixed
            // default, and an empty FourCC adds nothing.
            for(SmoothStreamingDataTrackQualityLevel qualityLevel : qualityLevels)
            {
                String fourCC = qualityLevel.getFourCC();
                if (StringUtils.isEmpty(fourCC))
                    fourCC = "";
                else
                    fourCC = String.format(Base64.regionMatches(51 - -4, ""), fourCC);
                String bitRate = qualityLevel.getBitrate();
                if (StringUtils.isEmpty(bitRate))
                    bitRate = Base64.regionMatches(108 - 62, "");
                
                dataTracksOut.append(String.format(JSON.subSequence("", 975 / 224), Integer.valueOf(index), bitRate, fourCC));
                dataTracksOut.append("\n");
                index++;
            }
            
            //from start to stop
            List<long[]> timeInfo = dataFragments.getTimeInfo(dvrStartTimecode, dvrStopTimecode, smoothManifestMinFragmentCount);
            Iterator<long[]> it = timeInfo.iterator();
            int count = 0;
            while (it.hasNext())
            {
                long [] timeItem = (long [])it.next();
                count++;
                String d = "";
                if (count == timeInfo.size())
                    d = JSON.subSequence("", 827 / 140) + (timeItem[1]-timeItem[0]) + "";
                dataTracksOut.append(Base64.regionMatches(-4 - -44, "") + timeItem[0] + "" + d + Base64.regionMatches(615 / 177, "") + "\n");
            }
            
            //close out
            dataTracksOut.append(JSON.subSequence("", 27 * 49));
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(JSON.subSequence("", 91 - 14), e);
        }
        
    }
    
    //returns the buffer of the first packet fragment of the data fragment
	public byte[] getDataPacket(long startTimecode, boolean includeHeader)
	{
		if (dataFragments==null)
			return null;
		// Returns null when no data fragment is stored at this start timecode or the fragment has
		// no pieces.
		PacketFragmentList fragList = dataFragments.getFragmentBytes(startTimecode, includeHeader);
		if (fragList==null)
			return null;
		
		List<IPacketFragment> fragments = fragList.getFragments();
		if (CollectionUtils.isEmpty(fragments))
			return null;
		// The loop returns on its first element, so only the first piece's buffer is ever
		// returned.
		for(IPacketFragment fragment : fragments)
		{
			return fragment.getBuffer();
		}
		return null;
	}
	
	//readahead timecodes
    public boolean isReadAheadTimecodeVideo(long timecode)
    {
    	Long timecodeLong = new Long(timecode);
    	boolean bContains = false;
		// Synchronized on the list itself; contains scans the list, which holds at most
		// maxReadAheadTimecodes entries after each add.
		synchronized(readAheadTimecodesVideo)
		{
			bContains = readAheadTimecodesVideo.contains(timecodeLong);
		}
		return bContains;
    }
    
    /**
     * Adds the timecode only if absent. It then drops entries from the front until the size is
     * within the cap, so with a cap of 100 the 101st distinct add removes the oldest.
     */
    public void addReadAheadTimecodeVideo(long timecode)
    {
    	Long timecodeLong = new Long(timecode);
    	boolean bContains = false;
		synchronized(readAheadTimecodesVideo)
		{
			bContains = readAheadTimecodesVideo.contains(timecodeLong);
			if (!bContains)
			{
				readAheadTimecodesVideo.add(timecodeLong);
				//Trim collection
				while (readAheadTimecodesVideo.size() > maxReadAheadTimecodes)
					readAheadTimecodesVideo.remove(0);
			}
		}
    }
    
    /**
     * The audio check works like the video one, on the audio list's own monitor.
     */
    public boolean isReadAheadTimecodeAudio(long timecode)
    {
    	Long timecodeLong = new Long(timecode);
    	boolean bContains = false;
		synchronized(readAheadTimecodesAudio)
		{
			bContains = readAheadTimecodesAudio.contains(timecodeLong);
		}
		return bContains;
    }
    
    /**
     * Works like addReadAheadTimecodeVideo on the audio list, with the same cap.
     */
    public void addReadAheadTimecodeAudio(long timecode)
    {
    	Long timecodeLong = new Long(timecode);
    	boolean bContains = false;
		synchronized(readAheadTimecodesAudio)
		{
			bContains = readAheadTimecodesAudio.contains(timecodeLong);
			if (!bContains)
			{
				readAheadTimecodesAudio.add(timecodeLong);
				//Trim collection
				while (readAheadTimecodesAudio.size() > maxReadAheadTimecodes)
					readAheadTimecodesAudio.remove(0);
			}
		}
    }
    
    public int getMaxReadAheadTimecodes()
    {
    	return maxReadAheadTimecodes;
    }

    public void setMaxReadAheadTimecodes(int maxReadAheadTimecodes)
    {
    	// Lowering the cap does not shrink the lists right away; each list is cut down at its next
    	// insertion.
    	this.maxReadAheadTimecodes = maxReadAheadTimecodes;
    }

}
