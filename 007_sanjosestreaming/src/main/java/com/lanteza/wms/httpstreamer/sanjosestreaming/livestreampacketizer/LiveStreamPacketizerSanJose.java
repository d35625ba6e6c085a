/*
 * Turns a live stream's packets into numbered chunks held in memory, and keeps publishable indexes
 * built from them: a playlist string, a playlist fragment for multi-bitrate use, and two bootstrap
 * byte arrays. A packet handler, configured from stream and application properties, decides chunk
 * boundaries and calls back into startChunk, addToChunk, setMetaData, the codec-info setters and
 * endChunk. Packets pass through an audio/video timecode sort and a one-holder delay for optional
 * encryption before they are stored in the open chunk. Every stored item is also recorded as a
 * sequenced repeater holder, so a follower can replay the stream from a sequence number. One lock
 * guards the chunk map, the repeater list and the published playlists and bootstrap data, and
 * readers on other threads take it too.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.LiveStreamPacketizerSanJoseUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Acts as the packet handler's chunk writer; the handler calls back into it, and the public
 * getters serve playlists, bootstrap data, chunks and repeater items to other threads.
 */
public class LiveStreamPacketizerSanJose extends LiveStreamPacketizerBase implements ISanJoseChunkWriter
{
	private static final Class<LiveStreamPacketizerSanJose> logClass = LiveStreamPacketizerSanJose.class;
	public static final int DEFAULT_REPEATERCHUNKCOUNT = 4;
	public static final int DEFAULT_PLAYLISTCHUNKCOUNT = 4;		
	public static final int DEFAULT_MAXCHUNKCOUNT = 10;
	
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;

	/**
	 * Upper bound on stored chunks; purgeChunks drops the oldest keys once the map grows past it.
	 */
	private int maxChunkCount = DEFAULT_MAXCHUNKCOUNT;
	/**
	 * isPlaylistReady reports true once at least this many chunks are stored.
	 */
	private int playlistReadyChunkCount = 1;
	/**
	 * Per-chunk info logging covers chunk indexes up to this value; 0 logs every chunk and a
	 * negative value logs none.
	 */
	private int debugLogChunkLimit = 10;
	/**
	 * Sets how many chunks the bootstrap fragment list covers; the full variant lists one more.
	 */
	private int playlistChunkCount = DEFAULT_PLAYLISTCHUNKCOUNT;
	/**
	 * Repeater holders whose chunk id falls more than this many chunks behind the newest stored
	 * chunk are purged.
	 */
	private int repeaterChunkCount = DEFAULT_REPEATERCHUNKCOUNT;
	/**
	 * abstSkipStep and abstSkipGap pick an older chunk for the bootstrap media time and the
	 * playlist metadata; with the default step of 1 the newest chunk is used.
	 */
	private int abstSkipStep = 1;
	private int abstSkipGap = 2;	
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	private int waitForCodecTime = 8000;
	private boolean debugEnabled = false;
	private boolean debugAACTimecodes = false;
	/**
	 * This and the next three settings are only handed on to the packet handler in
	 * configurePacketHandler.
	 */
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;
	private int packetSortTime = 0;
	private String encryptionKeyPrefix = null;
	private String repeaterKeySeed = null;
	private String repeaterKeySalt = null;
	private boolean repeaterEnabled = true;
	private boolean debugLogChunkSize = false;
	private String titleStr = null;
	private boolean chunksCacheable = false;
	
	/**
	 * Guards chunks, repeaterHolders, the playlist strings, the bootstrap data and
	 * calculatedBitrate; getLock exposes it so callers can read several of them as one consistent
	 * view.
	 */
	private Object lock = new Object();
	
	/**
	 * Stored chunks keyed by chunk index, so firstKey is the oldest and lastKey the newest; the
	 * bootstrap builder assumes the keys run in an unbroken sequence.
	 */
	private SortedMap<Integer, LiveStreamPacketizerSanJoseChunk> chunks = new TreeMap<Integer, LiveStreamPacketizerSanJoseChunk>();
	/**
	 * Increments once per startChunk and is never reset, so indexes keep climbing across stream
	 * resets.
	 */
	private int chunkCounter = 0;

	class FlushResults
	{
		
	}
	
	/**
	 * Holds one built bootstrap byte array together with the first and last chunk index it lists;
	 * both stay -1 when the fragment list was empty.
	 */
	class ABSTData
	{
		byte[] bytes = null;
		long firstChunkIndex = -1;
		long lastChunkIndex = -1;
	}
	
	/**
	 * Rebuilt by buildPlaylists under the lock; both strings start empty until the first chunk is
	 * stored.
	 */
	private String playlistStr = "";	
	private String playlistFragmentStr = "";
	
	private ABSTData fullABST = new ABSTData();
	private ABSTData startABST = new ABSTData();
		
	private boolean abstFullStartEnabled = true;
	
	/**
	 * Takes the value of abstSequence each time the bootstrap data is rebuilt, so readers can tell
	 * when a newer version exists.
	 */
	private int abstBootstrapVersion = -1;

	private SanJoseEncInfo encInfo = null;
	/**
	 * Makes startChunkTS resolve the encryption key from a repeater key at most once, on the first
	 * resync call.
	 */
	private boolean encRepeaterKeyResolved = false;
	
	private SanJosePacketHandler packetHandler = new SanJosePacketHandler();
	private IHTTPStreamerApplicationContext httpStreamerContext = null;

	/**
	 * Next sequence number for a repeater holder; it is bumped exactly when a holder is appended,
	 * so the list's sequences run without gaps.
	 */
	private long repeaterSequence = 0;
	private List<SanJoseRepeaterHolder> repeaterHolders = new ArrayList<SanJoseRepeaterHolder>();
	
	private int streamMode = -1;
	private int audioCodecId = -1;
	private int videoCodecId = -1;
	private LiveStreamPacketizerSanJoseChunk currentChunk = null;
	
	/**
	 * Holds the newest holder back by one step so that encryptTS knows whether a block is the last
	 * one of the chunk when it encrypts it.
	 */
	private SanJoseTSHolder pendingTSHolder = null;
	private SanJoseEncryptor encryptor = null;
	/**
	 * Audio (type 8) and video (type 9) holders wait here until sortTS can emit them in timecode
	 * order.
	 */
	private List<SanJoseTSHolder> audioTSQueue = new ArrayList<SanJoseTSHolder>();
	private List<SanJoseTSHolder> videoTSQueue = new ArrayList<SanJoseTSHolder>();
	
	private String streamName = null;
	
	/**
	 * Increments once per bootstrap rebuild and is written into each bootstrap box as its version.
	 */
	private int abstSequence = 0;
	/**
	 * Peak size the repeater list has reached, kept for getDebugRepeaterItemsSize.
	 */
	private int maxRepeaterSize = 0;
	/**
	 * Bits per second derived once from the first stored chunk; it stays 0 until a chunk has both
	 * data and duration.
	 */
	private int calculatedBitrate = 0;

	/**
	 * Eight random characters made per packetizer; they go into sessionSuffix only when the
	 * random-session setting is on.
	 */
	private String randomSessionStr = "";
	private String sessionSuffix = "";
	
	// origin repeater context: server GUID + context string
	protected String originRepeaterContext = null;
	
	/**
	 * Reads the settings, builds the encryption info and sets up caption ingest;
	 * configurePacketHandler runs only after the settings are read, so the handler gets the final
	 * values.
	 */
	@Override
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem)
	{
		super.init(streamName, packetizerName, appInstance, liveStreamPacketizerItem);
		
		WMSProperties props = getProperties();
		WMSProperties appProps = appInstance.getProperties();
		WMSProperties appTimedTextProps = appInstance.getTimedTextProperties();
	
		this.streamName = streamName;
		// Gets the application's HTTP streamer context, passing true as the second argument.
		httpStreamerContext = appInstance.getHTTPStreamerApplicationContext(Base64.regionMatches(519 / 87, ""), true);
		
		// The title goes into each bootstrap box; when no property sets it, the stream name is
		// used.
		titleStr = props.getPropertyStr(Base64.regionMatches(2 + 39, ""), titleStr);
		if (titleStr == null)
			titleStr = streamName;
		
		// Combines the server GUID with this packetizer's context string; the salt-based repeater
		// key derivation and every chunk-start repeater holder use it.
		originRepeaterContext = LiveRepeaterKey.getServerGUID() + "" + getContextStr();
		
		// Most settings are looked up twice in turn, each lookup taking the previous result as its
		// default, so a later key overrides an earlier one and the field initializer applies when
		// neither is set.
		repeaterEnabled = props.getPropertyBoolean(JSON.subSequence("", -50 - 44), repeaterEnabled);
		repeaterEnabled = props.getPropertyBoolean(JSON.subSequence("", 45 * 43), repeaterEnabled);
		repeaterEnabled = appProps.getPropertyBoolean(Base64.regionMatches(25 * 43, ""), repeaterEnabled);
		repeaterEnabled = appProps.getPropertyBoolean(JSON.subSequence("", 33 + 109), repeaterEnabled);
		
		abstFullStartEnabled = appProps.getPropertyBoolean(Base64.regionMatches(55 * 7, ""), abstFullStartEnabled);
		
		// Values are taken as given with no range check; for example a maxChunkCount of 0 would
		// make purgeChunks remove every chunk as soon as it is stored.
		maxChunkCount = props.getPropertyInt(Base64.regionMatches(1 - 43, ""), maxChunkCount);
		maxChunkCount = props.getPropertyInt(Base64.regionMatches(29 * 17, ""), maxChunkCount);
		
		playlistReadyChunkCount = props.getPropertyInt(JSON.subSequence("", 529 / 103), playlistReadyChunkCount);
		playlistReadyChunkCount = props.getPropertyInt(Base64.regionMatches(60 - -52, ""), playlistReadyChunkCount);

		debugLogChunkLimit = props.getPropertyInt(Base64.regionMatches(753 / 215, ""), debugLogChunkLimit);
		debugLogChunkLimit = props.getPropertyInt(Base64.regionMatches(-47 - -53, ""), debugLogChunkLimit);

		playlistChunkCount = props.getPropertyInt(Base64.regionMatches(1100 / 242, ""), playlistChunkCount);
		playlistChunkCount = props.getPropertyInt(JSON.subSequence("", 23 * 3), playlistChunkCount);

		repeaterChunkCount = props.getPropertyInt(Base64.regionMatches(746 / 206, ""), repeaterChunkCount);
		repeaterChunkCount = props.getPropertyInt(Base64.regionMatches(233 / 36, ""), repeaterChunkCount);

		abstSkipStep = props.getPropertyInt(JSON.subSequence("", -19 - -43), abstSkipStep);
		abstSkipGap = props.getPropertyInt(JSON.subSequence("", 84 - 75), abstSkipGap);

		chunkDurationTarget = props.getPropertyInt(Base64.regionMatches(25 * 55, ""), chunkDurationTarget);
		chunkDurationTarget = props.getPropertyInt(JSON.subSequence("", 102 + 40), chunkDurationTarget);
		
		chunkDurationTolerance = props.getPropertyInt(JSON.subSequence("", -16 - -35), chunkDurationTolerance);
		chunkDurationTolerance = props.getPropertyInt(JSON.subSequence("", 258 / 55), chunkDurationTolerance);

		waitForCodecTime = props.getPropertyInt(Base64.regionMatches(1087 / 186, ""), waitForCodecTime);
		waitForCodecTime = props.getPropertyInt(JSON.subSequence("", 4 + 79), waitForCodecTime);

		maxSaveHolderSize = props.getPropertyInt(JSON.subSequence("", 14 - 30), maxSaveHolderSize);
		maxSaveHolderSize = props.getPropertyInt(JSON.subSequence("", 126 - 31), maxSaveHolderSize);

		maxChunkKeyCount = props.getPropertyInt(Base64.regionMatches(25 * 53, ""), maxChunkKeyCount);
		maxChunkKeyCount = props.getPropertyInt(JSON.subSequence("", 40 + 1), maxChunkKeyCount);

		chunkBreakOnPTS = props.getPropertyBoolean(JSON.subSequence("", 28 - -25), chunkBreakOnPTS);
		chunkBreakOnPTS = props.getPropertyBoolean(JSON.subSequence("", 29 * 15), chunkBreakOnPTS);

		packetSortTime = props.getPropertyInt(JSON.subSequence("", -48 - -24), packetSortTime);
		packetSortTime = props.getPropertyInt(JSON.subSequence("", -66 - 54), packetSortTime);

		debugEnabled = props.getPropertyBoolean(Base64.regionMatches(-64 - -48, ""), debugEnabled);
		debugEnabled = props.getPropertyBoolean(JSON.subSequence("", 5 + 24), debugEnabled);

		debugAACTimecodes = props.getPropertyBoolean(JSON.subSequence("", 49 - 43), debugAACTimecodes);
		debugAACTimecodes = props.getPropertyBoolean(JSON.subSequence("", 48 - 13), debugAACTimecodes);

		debugLogChunkSize = props.getPropertyBoolean(JSON.subSequence("", 72 + 27), debugLogChunkSize);

		chunksCacheable = props.getPropertyBoolean(JSON.subSequence("", 534 / 122), chunksCacheable);
		chunksCacheable = props.getPropertyBoolean(JSON.subSequence("", 517 / 171), chunksCacheable);

		encryptionKeyPrefix = props.getPropertyStr(Base64.regionMatches(89 + 60, ""), encryptionKeyPrefix);
		encryptionKeyPrefix = appProps.getPropertyStr(Base64.regionMatches(525 / 172, ""), encryptionKeyPrefix);

		repeaterKeySeed = props.getPropertyStr(Base64.regionMatches(49 * 45, ""), repeaterKeySeed);
		repeaterKeySeed = appProps.getPropertyStr(JSON.subSequence("", 73 + 53), repeaterKeySeed);

		repeaterKeySalt = props.getPropertyStr(JSON.subSequence("", 13 * 31), repeaterKeySalt);
		repeaterKeySalt = appProps.getPropertyStr(Base64.regionMatches(46 - 23, ""), repeaterKeySalt);
		
		// Four chained lookups alternate between stream and application properties, each
		// defaulting to the previous result, and the last one found decides the random-session
		// setting.
		boolean randomSessionDefault = props.getPropertyBoolean(JSON.subSequence("", 502 / 96), false);
		boolean randomSessionApp = appProps.getPropertyBoolean(Base64.regionMatches(55 - 37, ""), randomSessionDefault);
		boolean randomSessionOverride = props.getPropertyBoolean(Base64.regionMatches(35 - 16, ""), randomSessionApp);
		boolean randomSession = appProps.getPropertyBoolean(Base64.regionMatches(3 - -6, ""), randomSessionOverride);
		
		// Generated for every packetizer; getRandomSessionStr exposes it whether or not it is used
		// in the suffix.
		randomSessionStr = HTTPStreamerUtils.getRandomString(8);
		
		// With random sessions on, the suffix is spliced into the playlist URLs that
		// buildPlaylists emits.
		if (randomSession)
			sessionSuffix = Base64.regionMatches(26 - -7, "") + randomSessionStr;

		// Must run after every setting above is read, because it copies them into the packet
		// handler.
		configurePacketHandler();
		
		String contextStr = this.getContextStr();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.regionMatches(379 / 94, "") + contextStr + JSON.subSequence("", 23 * 25) + chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.regionMatches(51 + 101, "") + contextStr + Base64.regionMatches(-26 - 23, "") + chunkDurationTolerance);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.subSequence("", 39 - 3) + contextStr + Base64.regionMatches(-8 - 28, "") + playlistChunkCount);
		if (debugEnabled)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.regionMatches(199 / 46, "") + contextStr + JSON.subSequence("", 64 - 43));

		// A key prefix means this packetizer creates its own key: it is fetched from the host's
		// HTTP streamer context and the key URL is built from the prefix plus the application,
		// instance and stream names.
		if (encryptionKeyPrefix != null)
		{
			byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			if (encKey != null)
			{
				// Application modules are notified of the new live key before the encryption info
				// is created.
				appInstance.getModFunctions().onHTTPSanJoseEncryptionKeyCreateLive(appInstance, streamName, encKey);
				String encUrl = encryptionKeyPrefix;
				if (!encUrl.endsWith(""))
					encUrl += "";
				encUrl += appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName + JSON.subSequence("", 49 * 55);				
				// Stores the key both as a hex string and as raw bytes, with the built URL, and
				// flags it as internal.
				encInfo = new SanJoseEncInfo(BufferUtils.encodeHexString(encKey), encKey, encUrl);
				encInfo.setInternal(true);
			}
		}
		else
		{
			// Without a prefix the encryption info, if any, comes from the shared utility lookup.
			encInfo = LiveStreamPacketizerSanJoseUtils.getEncInfo(appInstance, streamName);
		}
		
		// A repeater form of the key is derived so it can travel with repeater holders; a seed
		// takes precedence, otherwise the salt and origin context are used.
		if (encInfo != null)
		{
			byte[] encRepeaterBytes = null;
			if (repeaterKeySeed != null)
				encRepeaterBytes = LiveRepeaterKey.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), repeaterKeySeed);
			else
				encRepeaterBytes = LiveRepeaterKey.encryptionKeyToRepeaterKeyEx(encInfo.getEncKeyBytes(), repeaterKeySalt, originRepeaterContext);
			if (encRepeaterBytes != null)
			{
				encInfo.setEncRepeaterBytes(encRepeaterBytes);
			}
		}
		
		//Caption/TimedText Ingestion
		super.captionUseStreamNameGroups = props.getPropertyBoolean(Base64.regionMatches(741 / 246, ""), super.captionUseStreamNameGroups);
		super.captionUseStreamNameGroups = appTimedTextProps.getPropertyBoolean(JSON.subSequence("", -12 - -27), super.captionUseStreamNameGroups);

		super.captionDefaultLanguages = props.getPropertyStr(Base64.regionMatches(41 * 47, ""), super.captionDefaultLanguages);
		super.captionDefaultLanguages = appTimedTextProps.getPropertyStr(Base64.regionMatches(246 / 77, ""), super.captionDefaultLanguages);
	
		super.captionIngestType = props.getPropertyStr(JSON.subSequence("", 90 - 87), super.captionIngestType);
		super.captionIngestType = appTimedTextProps.getPropertyStr(Base64.regionMatches(88 - 6, ""), super.captionIngestType);
		
		// When the CEA-608 ingest module is installed and no ingest type was configured, a
		// built-in type is used as the default.
		if (isCEA608IngestModuleInstalled() && StringUtils.isEmpty(super.captionIngestType))
			super.captionIngestType = JSON.subSequence("", 19 + 11);
		
		// Any non-empty ingest type turns captions on, and then the live caption ingestor is
		// initialised.
		if (!StringUtils.isEmpty(super.captionIngestType))
			super.captionsEnabled = true;
		if (super.captionsEnabled)
			initLiveCaptionIngestor(streamName, appInstance);
		
	}
	
	
	/**
	 * Copies the current settings into packetHandler and registers this object as its chunk
	 * writer; internalResetStream calls it again on the replacement handler.
	 */
	private final void configurePacketHandler()
	{
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		packetHandler.setChunkWriter(this);
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
	}

	public byte[] getEncryptionKeyBytes()
	{
		return encInfo == null ? null : encInfo.getEncKeyBytes();
	}
	
	public String getEncryptionURL()
	{
		return encInfo == null ? null : encInfo.getEncUrl();
	}
	
	public SanJoseEncInfo getEncryptionInfo()
	{
		return encInfo;
	}

	/**
	 * Passes the stream to the packet handler, which starts building chunks from it.
	 */
	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}
	
	/**
	 * Replaces the packet handler with a freshly configured one, so no packet state survives, and
	 * then clears this object's chunk state.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.subSequence("", 16 - -41) + stream.getContextStr() + "");

		packetHandler = new SanJosePacketHandler();
		configurePacketHandler();		
		
		resetStream();
	}
	
	/**
	 * Drops the open chunk, the sort queues, the pending holder and the encryptor, then empties
	 * the chunk map.
	 */
	@Override
	public void resetStream()
	{
		currentChunk = null;		
		pendingTSHolder = null;
		audioTSQueue.clear();
		videoTSQueue.clear();
		if (encryptor != null)
			encryptor.close();
		encryptor = null;
		
		synchronized(lock)
		{
			chunks.clear();
			// With the map empty this rebuilds nothing, so the previously published playlists and
			// bootstrap bytes remain readable.
			updateBootstrapData();
		}

		// Marks the reset in the repeater list; a reset directly after an item of the same type is
		// not added again, so back-to-back resets record a single item.
		SanJoseRepeaterHolder repeaterItem = new SanJoseRepeaterHolder(repeaterSequence);

		boolean isGrouped = false;
		synchronized(lock)			
		{
			int repeaterItemSize = repeaterHolders.size();
			if (repeaterItemSize > 0)
			{
				SanJoseRepeaterHolder lastSegment = repeaterHolders.get(repeaterItemSize-1);
				if (lastSegment.getRepeaterType() == repeaterItem.getRepeaterType())
					isGrouped = true;
			}
			if (!isGrouped)
			{
				repeaterSequence++;
				repeaterHolders.add(repeaterItem);
			}
		}
	}
	
	/**
	 * Refreshes the activity timestamp on every packet before the handler decides where the packet
	 * goes.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream, packet);
	}
	
	/**
	 * Converts a handler metadata packet into a holder built from its RTMP block; a packet that
	 * yields no block is ignored.
	 */
	@Override
	public void setMetaData(SanJosePacketHolder packetHolder)
	{
		byte[] block = SanJoseUtilities.holderToRTMPBlock(packetHolder);
		if (block != null)
			setMetaData(new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), block, 0, block.length, packetHolder.getTimecode()));
	}

	/**
	 * Metadata is attached to the open chunk and also recorded for repeaters; when no chunk is
	 * open it is dropped.
	 */
	public void setMetaData(SanJoseTSHolder tsMetaData)
	{
		touch(System.currentTimeMillis());
		if (currentChunk != null)
		{
			currentChunk.setMetaDataHolder(tsMetaData);
			SanJoseRepeaterHolder repeaterItem = new SanJoseRepeaterHolder(this.repeaterSequence, 0, tsMetaData);
			// metadata repeater item
			repeaterItem.setRepeaterType(SanJoseRepeaterHolder.REPEATER_METADATA);
			repeaterSequence++;
			synchronized(lock)
			{
				repeaterHolders.add(repeaterItem);
			}
		}		
	}

	/**
	 * Codec info is kept only while a chunk is open; buildPlaylists later reads the video codec
	 * info from the newest chunk to get the display size.
	 */
	@Override
	public void setCodecInfoAudio(MediaCodecInfoAudio audioCodecInfo)
	{
		touch(System.currentTimeMillis());
		if (currentChunk != null)
		{
			currentChunk.setCodecInfoAudio(audioCodecInfo);
			SanJoseRepeaterHolder repeaterItem = new SanJoseRepeaterHolder(this.repeaterSequence);
			// audio codec info repeater item
			repeaterItem.setRepeaterType(SanJoseRepeaterHolder.REPEATER_SETCODECINFOAUDIO);
			repeaterItem.setCodecInfoAudio(audioCodecInfo);
			repeaterSequence++;
			synchronized(lock)
			{
				repeaterHolders.add(repeaterItem);
			}
		}
	}

	@Override
	public void setCodecInfoVideo(MediaCodecInfoVideo videoCodecInfo)
	{
		touch(System.currentTimeMillis());
		if (currentChunk != null)
		{
			currentChunk.setCodecInfoVideo(videoCodecInfo);
			SanJoseRepeaterHolder repeaterItem = new SanJoseRepeaterHolder(this.repeaterSequence);
			// video codec info repeater item
			repeaterItem.setRepeaterType(SanJoseRepeaterHolder.REPEATER_SETCODECINFOVIDEO);
			repeaterItem.setCodecInfoVideo(videoCodecInfo);
			repeaterSequence++;
			synchronized(lock)
			{
				repeaterHolders.add(repeaterItem);
			}
		}
	}

	/**
	 * Prints the repeater list to standard output, showing a run of items that share a type as one
	 * line; it reads the list without taking the lock.
	 */
	public void debugDumpRepeater()
	{
		System.out.println(JSON.subSequence("", 320 / 66));
		int lastRepeaterType = -1;
		Iterator<SanJoseRepeaterHolder> i = repeaterHolders.iterator();
		while(i.hasNext())
		{
			SanJoseRepeaterHolder repeaterItem = i.next();
			if (repeaterItem.getRepeaterType() == lastRepeaterType)
				continue;
			lastRepeaterType = repeaterItem.getRepeaterType();
			System.out.println(SanJoseRepeaterHolder.repeaterTypeToString(lastRepeaterType));
		}
	}
	
	/**
	 * Begins a new chunk: the counter becomes the chunk index, the stream mode and codec ids are
	 * kept for sortTS, and a small data header is queued as the chunk's first block.
	 */
	@Override
	public void startChunk(int streamMode, int audioCodecId, int videoCodecId, long timecode)
	{
		chunkCounter++;
		this.streamMode = streamMode;
		this.audioCodecId = audioCodecId;
		this.videoCodecId = videoCodecId;
		
		String encUrl = null;
		byte[] encKey = null;
		// Chunks carry the repeater form of the key rather than the raw key; with no encryption
		// the URL is empty and the key null.
		if (encInfo != null)
		{
			encUrl = encInfo.getEncUrl();
			encKey = encInfo.getEncRepeaterBytes();
		}
		else
			encUrl = "";
		
		startChunkTS(chunkCounter, false, streamMode, audioCodecId, videoCodecId, timecode, encUrl, encKey, originRepeaterContext);
		
		// Bytes 0 to 3 stay zero so that endChunk can write the chunk size there; bytes 4 to 7 are
		// copied from a fixed string, which must encode to at least four bytes.
		byte[] timecodeBuffer = new byte[8];
		System.arraycopy(Base64.regionMatches(37 - 47, "").getBytes(), 0, timecodeBuffer, 4, 4);

		// data packet (type 18) at the head of the chunk
		SanJoseTSHolder tsHolder = new SanJoseTSHolder(18, -1, timecodeBuffer, 0, timecodeBuffer.length, timecode);
		// Type 18 never enters the audio or video queue, so the header becomes the pending holder
		// at once and is the first block stored in the chunk.
		sortTS(tsHolder, false);
	}
	
	/**
	 * Closes the open chunk: the flush must come first so that every queued and pending holder
	 * lands in the chunk before it is measured and stored.
	 */
	@Override
	public void endChunk(long timecode)
	{
		sortTS(null, true);
		
		// Writes the total chunk size into the four zero bytes of the first block, which in this
		// order is the header added by startChunk.
		if (currentChunk.getBlockList().size() > 0)
		{
			LiveStreamingSanJoseBlock block = currentChunk.getBlockList().get(0);
			BufferUtils.longToByteArray(currentChunk.getSize(), block.getBuffer(), block.getOffset(), 4);
		}
		
		// endChunkTS stores the chunk and rebuilds the indexes; the encryptor is closed
		// afterwards, so the next chunk starts without one.
		endChunkTS(timecode);
		
		if (encryptor != null)
			encryptor.close();
		encryptor = null;
	}
	
	/**
	 * Interleaves audio and video by timecode when both codecs are known; if either codec id is -1
	 * every holder passes straight through in arrival order.
	 */
	public void sortTS(SanJoseTSHolder tsHolder, boolean isFlush)
	{
		if (audioCodecId == -1 || videoCodecId == -1)
		{
			if (tsHolder != null)
				encryptTS(tsHolder);
		}
		else
		{
			if (tsHolder != null)
			{
				switch(tsHolder.getType())
				{
					case 8: // audio
						audioTSQueue.add(tsHolder);
						break;
					case 9: // video
						videoTSQueue.add(tsHolder);
						break;
					default:
						encryptTS(tsHolder);
						break;
				}
			}

			// Outside a flush it drains only while both queues hold something, so a later packet
			// of either kind cannot end up ahead of one already emitted.
			boolean hasData = false;
			if (isFlush)
			{
				if (audioTSQueue.size() > 0 || videoTSQueue.size() > 0)
					hasData = true;
			}
			else
			{
				if (audioTSQueue.size() > 0  && videoTSQueue.size() > 0)
					hasData = true;
			}
			
			while(hasData)
			{
				// An empty queue reports Long.MAX_VALUE, so during a flush the other queue always
				// wins until both are empty.
				long audioTimecode = Long.MAX_VALUE;
				if (audioTSQueue.size() > 0)
					audioTimecode = audioTSQueue.get(0).getTimecode();

				long videoTimecode = Long.MAX_VALUE;
				if (videoTSQueue.size() > 0)
					videoTimecode = videoTSQueue.get(0).getTimecode();
				
				// Emits the smaller timecode first, and audio wins ties. For example, audio [100,
				// 123] with video [110] emits audio 100 and video 110, then stops with audio 123
				// still queued.
				if (videoTimecode < audioTimecode)
					encryptTS(videoTSQueue.remove(0));
				else
					encryptTS(audioTSQueue.remove(0));

				
				if (isFlush)
				{
					if (audioTSQueue.size() <= 0 && videoTSQueue.size() <= 0)
						hasData = false;
				}
				else
				{
					if (audioTSQueue.size() <= 0  || videoTSQueue.size() <= 0)
						hasData = false;
				}
			}
		}
		
		// A final null pushes out the last pending holder and marks it as the end of the chunk.
		if (isFlush)
			encryptTS(null);
	}
	
	
	/**
	 * Stores holders one step late: the incoming holder is kept and the previous one is encrypted
	 * and added, so the encryptor knows which block is the last.
	 */
	public void encryptTS(SanJoseTSHolder tsHolder)
	{
		if (pendingTSHolder != null)
		{
			if (encryptor != null)
			{
				// A null incoming holder means a flush, so the block now being written is the last
				// of the chunk.
				boolean isEnd = tsHolder == null;				
				byte[] data = pendingTSHolder.getBlock();
				int offset = pendingTSHolder.getOffset();
				int length = pendingTSHolder.getLen();
				byte[] outData = encryptor.encryptChunk(data, offset, length, isEnd);
				// When the encryptor returns data, the holder is pointed at the new array from
				// offset 0; otherwise the original bytes are stored.
				if (outData != null)
				{
					pendingTSHolder.setBlock(outData);
					pendingTSHolder.setOffset(0);
					pendingTSHolder.setLen(outData.length);
				}
			}
			
			addToChunkTS(pendingTSHolder);
			pendingTSHolder = null;
		}
		pendingTSHolder = tsHolder;
	}

	/**
	 * Turns each handler packet into an RTMP-block holder and sends it through sortTS; codec
	 * configuration packets for audio and video are not stored, since codec info reaches the chunk
	 * through the setters.
	 */
	@Override
	public void addToChunk(SanJosePacketHolder packetHolder)
	{
		byte[] block = null;
		switch((int)packetHolder.getType())
		{
			case 8: // audio
			{
				// skip all audio codec information packets
				if (!packetHolder.isCodecConfig())
				{
					block = SanJoseUtilities.holderToRTMPBlock(packetHolder);
					if (block != null)
					{
						SanJoseTSHolder tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), block, 0, block.length, packetHolder.getTimecode());
						tsHolder.setDataLen(packetHolder.getDataLen());								
						sortTS(tsHolder, false);
					}
					
					// Caption ingest sees every non-config audio packet, even one that produced no
					// block.
					if (liveTimedTextProvider != null)
						liveTimedTextProvider.onIngestAVPacket(packetHolder.getPacket());
				}
				break;
			}
			case 9: // video
			{
				// skip all video codec information packets
				if (!packetHolder.isCodecConfig())
				{
					block = SanJoseUtilities.holderToRTMPBlock(packetHolder);
					if (block != null)
					{
						SanJoseTSHolder tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), block, 0, block.length, packetHolder.getTimecode());
						tsHolder.setDataLen(packetHolder.getDataLen());								
						// Only video holders carry the key-frame flag; addToChunkTS uses it to
						// count key frames per chunk.
						if (packetHolder.getType() == 9)
							tsHolder.setKey(packetHolder.isKey());					
						sortTS(tsHolder, false);
					}
					
					if (liveTimedTextProvider != null)
						liveTimedTextProvider.onIngestAVPacket(packetHolder.getPacket());
				}
				break;
			}
			// Data and other packet types are always stored, and caption ingest receives them as
			// data packets.
			default:
			{
				block = SanJoseUtilities.holderToRTMPBlock(packetHolder);
				if (block != null)
				{
					SanJoseTSHolder tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), block, 0, block.length, packetHolder.getTimecode());
					tsHolder.setDataLen(packetHolder.getDataLen());								
					sortTS(tsHolder, false);
				}
				
				if (liveTimedTextProvider != null)
					liveTimedTextProvider.onIngestDataPacket(packetHolder.getPacket());
				break;
			}
		}
	}
	
	/**
	 * Creates the chunk object and records a chunk-start repeater holder that carries the codec
	 * ids, encryption URL, repeater key and origin context a follower needs.
	 */
	public void startChunkTS(int chunkIndex, boolean isReSync, int streamMode, int audioCodecId, int videoCodecId, long timecode, String encUrl, byte[] encRepeaterKey, String originRepeaterContext)
	{
		touch(System.currentTimeMillis());

		// Only a resync can supply a key from elsewhere: the repeater key is turned back into an
		// encryption key, seed first, otherwise salt and context, and written into encInfo.
		if (isReSync)
		{
			if (!encRepeaterKeyResolved)
			{
				if (encRepeaterKey != null && encInfo != null)
				{
					byte[] encKeyBytes = null;
					if (repeaterKeySeed != null)
						encKeyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKey(encRepeaterKey, repeaterKeySeed);
					else
						encKeyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(encRepeaterKey, repeaterKeySalt, originRepeaterContext);
					
					if (encKeyBytes != null)
					{
						encInfo.setEncKeyBytes(encKeyBytes);
						encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));						
						encInfo.setEncRepeaterBytes(encRepeaterKey);
					}
				}
				// Set even when nothing could be resolved, so the attempt is made once.
				encRepeaterKeyResolved = true;
			}
		}
		
		currentChunk = new LiveStreamPacketizerSanJoseChunk(chunkIndex);
		currentChunk.setStartTimecode(timecode);
		currentChunk.setCacheable(chunksCacheable);
		currentChunk.setEncUrl(encUrl);
		currentChunk.setEncRepeaterBytes(encRepeaterKey);
		currentChunk.setStreamMode(streamMode);
		
		SanJoseRepeaterHolder repeaterItem = new SanJoseRepeaterHolder(this.repeaterSequence, chunkIndex, streamMode, audioCodecId, videoCodecId, encUrl, timecode, encRepeaterKey, originRepeaterContext);
		this.repeaterSequence++;
		synchronized(lock)
		{
			repeaterHolders.add(repeaterItem);
		}
	}
	
	/**
	 * Records the chunk end for repeaters, sets the duration, optionally logs, then stores the
	 * chunk, purges and rebuilds the indexes, all under one lock hold.
	 */
	public void endChunkTS(long timecode)
	{
		touch(System.currentTimeMillis());

		if (currentChunk != null)
		{
			try
			{
				SanJoseRepeaterHolder repeaterItem = new SanJoseRepeaterHolder(this.repeaterSequence, currentChunk.getChunkIndex(), timecode);
				this.repeaterSequence++;
				synchronized(lock)
				{
					repeaterHolders.add(repeaterItem);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.regionMatches(1266 / 236, "") + getContextStr() + Base64.regionMatches(45 * 45, ""), e);
			}
		}
		
		if (currentChunk != null)
		{
			try
			{
				// Duration is the end timecode minus the start, for example 40010 - 30000 = 10010.
				long duration = timecode - currentChunk.getStartTimecode();

				currentChunk.setDuration(duration);
				
				if (debugLogChunkLimit >= 0 && (debugLogChunkLimit == 0 || currentChunk.getChunkIndex() <= debugLogChunkLimit))
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.regionMatches(24 - 21, "") + this.getContextStr() + 
							Base64.regionMatches(41 * 11, "") + currentChunk.getChunkIndex() + Base64.regionMatches(-2 - 43, "") + currentChunk.getAudioCount() + "" + currentChunk.getVideoCount() + "" + currentChunk.getVideoKeyCount() + Base64.regionMatches(473 / 124, "") + duration);				
				
				if (debugLogChunkSize)
				{
					long totalSize = 0;
					long contentSize = currentChunk.getDataSize();
					List<LiveStreamingSanJoseBlock> blockList = currentChunk.getBlockList();
					for(LiveStreamingSanJoseBlock block : blockList)
					{
						totalSize += block.getLen();
					}
					
					// Overhead is a percentage with two decimals in long arithmetic; a total of
					// 1,050,000 against content of 1,000,000 gives 50,000*10000/1,000,000 = 500,
					// then 5.0.
					double overhead = (double)((totalSize - contentSize) * 10000 / contentSize) / 100.0;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.subSequence("", -45 - -17) + this.getContextStr() + Base64.regionMatches(80 + 84, "") + currentChunk.getChunkIndex() + JSON.subSequence("", 114 + 91) + totalSize + "" + contentSize + Base64.regionMatches(-35 - 10, "") + overhead + "");				
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.regionMatches(3 * 63, "") + getContextStr() + Base64.regionMatches(125 + 109, ""), e);
			}
		}

		try
		{
			// When no chunk was open, the counter's value serves as the current index for purging.
			int chunkIndex = this.chunkCounter;
			synchronized(lock)
			{
				if (currentChunk != null)
				{
					// Storing, purging and rebuilding share one lock hold, so readers never see a
					// stored chunk without matching playlists and bootstrap data.
					chunks.put(currentChunk.getChunkIndex(), currentChunk);
					chunkIndex = currentChunk.getChunkIndex();
				}
				
				// purge chunks
				purgeChunks(chunkIndex);

				// rebuild playlists and bootstrap data
				updateBootstrapData();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.subSequence("", 1169 / 191) + getContextStr() + JSON.subSequence("", 65 - 39), e);
		}
		
		// Clearing the chunk makes addToChunkTS and the metadata and codec setters ignore input
		// until the next startChunk.
		currentChunk = null;
	}
	
	/**
	 * Appends one holder to the open chunk and records it as a repeater holder tagged with the
	 * chunk index.
	 */
	public void addToChunkTS(SanJoseTSHolder tsHolder)
	{
		touch(System.currentTimeMillis());
		
		if (currentChunk == null)
			return;
		
		if (tsHolder == null)
			return;
		
		try
		{
			SanJoseRepeaterHolder repeaterItem = new SanJoseRepeaterHolder(this.repeaterSequence, currentChunk.getChunkIndex(), tsHolder);
			this.repeaterSequence++;
			synchronized(lock)
			{
				repeaterHolders.add(repeaterItem);
			}
			
			byte[] block = tsHolder.getBlock();
			
			switch((int)tsHolder.getType())
			{
				case 8: // audio
				{
					currentChunk.incAudioCount();
					break;
				}
				case 9: // video
				{
					currentChunk.incVideoCount();
					if (tsHolder.isKey())
						currentChunk.incVideoKeyCount();
					break;
				}
			}

			currentChunk.addBlock(block, tsHolder.getOffset(), tsHolder.getLen());
			// The data size adds the payload length rather than the block length;
			// updateBootstrapData uses it for the bitrate and the size log uses it for overhead.
			currentChunk.incDataSize(tsHolder.getDataLen());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.subSequence("", 213 / 59) + getContextStr() + JSON.subSequence("", 35 * 3), e);
		}
		
	}
	
	
	/**
	 * Returns the sequence of the newest repeater holder, or -1 when the list is empty.
	 */
	public long getRepeaterLastSeqence()
	{
		long rc = -1;
		synchronized(lock)
		{
			int repeaterItemSize = repeaterHolders.size();
			if (repeaterItemSize > 0)
			{
				SanJoseRepeaterHolder repeaterItem = repeaterHolders.get(repeaterItemSize-1);
				rc = repeaterItem.getSequence();
			}
		}
		return rc;
	}
	
	/**
	 * Appends to itemList the holders whose sequence is at least minSeq; a negative minSeq copies
	 * the whole list.
	 */
	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> itemList, long minSeq)
	{
		synchronized(lock)
		{
			if (minSeq < 0)
				itemList.addAll(repeaterHolders);
			else
			{
				int repeaterItemSize = repeaterHolders.size();
				if (repeaterItemSize > 0)
				{
					SanJoseRepeaterHolder firstItem = repeaterHolders.get(0);
					
					// Sequences in the list are consecutive, so the position is a subtraction:
					// with the first holder at 40 and minSeq 45, copying starts at position 5.
					int index = (int)(minSeq - firstItem.getSequence());
					// A minSeq older than the oldest kept holder returns nothing, and one beyond
					// the newest copies nothing.
					if (index < 0)
						return;
					
					for(int i = index; i < repeaterItemSize; i++)
					{
						SanJoseRepeaterHolder repeaterItem = repeaterHolders.get(i);
						itemList.add(repeaterItem);
					}
				}
			}
		}
	}	
	
	
	/**
	 * Called under the lock from endChunkTS; trims chunks by count and repeater holders by chunk
	 * distance.
	 */
	private final void purgeChunks(int currentChunkIndex)
	{
		long minTimecode = -1;
		
		// Removes the oldest chunks until the count is at most maxChunkCount, and remembers the
		// latest start timecode among those removed.
		while(chunks.size() > maxChunkCount)
		{
			LiveStreamPacketizerSanJoseChunk chunk = chunks.remove(chunks.firstKey());
			if (chunk != null)
				minTimecode = Math.max(minTimecode, chunk.getStartTimecode());
		}

		int repeaterItemSize = repeaterHolders.size();
		while(repeaterItemSize > 0)
		{
			SanJoseRepeaterHolder repeaterItem = repeaterHolders.get(0);
			// With current chunk 12 and repeaterChunkCount 4, holders for chunks below 8 are
			// removed; trimming stops at the first holder that is new enough.
			if (repeaterItem.getChunkId() < currentChunkIndex - repeaterChunkCount)
				repeaterHolders.remove(0);
			else
				break;
			
			repeaterItemSize--;
		}
		
		// Captions older than the removed chunks are purged, but only when at least one chunk was
		// removed.
		if (liveTimedTextProvider != null && minTimecode >= 0)
			liveTimedTextProvider.purgeCaptions(minTimecode);
		
		if (repeaterHolders.size() > maxRepeaterSize)
			maxRepeaterSize = repeaterHolders.size();
		
	}

	
	/**
	 * Maps a chunk file name to its index through the utility; a negative index or a chunk no
	 * longer stored gives null.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunkByFilename(String name)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		
		try
		{
			int index = LiveStreamPacketizerSanJoseUtils.chunkFilenameToIndex(name);
			if (index >= 0)
			{
				synchronized(lock)
				{
					chunk = chunks.get(new Integer(index));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.subSequence("", 923 / 185), e);
		}
		return chunk;
	}
	
	/**
	 * Returns the oldest and newest chunk index; on an empty map firstKey throws, the error is
	 * logged and both entries stay 0.
	 */
	public long[] getChunkRange()
	{
		long[] chunkRange = new long[2];
		try
		{
			synchronized(lock)
			{
				chunkRange[0] = chunks.firstKey().longValue();
				chunkRange[1] = chunks.lastKey().longValue();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.subSequence("", 47 + 120), e);
		}
		
		return chunkRange;
	}

	/**
	 * Looks up a chunk by index, narrowing it to int; negative or unknown indexes return null.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunkByIndex(long index)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		
		try
		{
			if (index >= 0)
			{
				synchronized(lock)
				{
					chunk = chunks.get(new Integer((int)index));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.regionMatches(2 - 37, ""), e);
		}
		return chunk;
	}

	public boolean isPlaylistReady()
	{
		boolean rc = false;
		synchronized(lock)
		{
			rc = chunks.size() >= playlistReadyChunkCount;
		}
		return rc;
	}
	
	public String getPlaylistStr()
	{
		String rc = null;
		synchronized(lock)
		{
			rc = playlistStr;
		}
		return rc;
	}

	public String getPlaylistFragmentStr()
	{
		String rc = null;
		synchronized(lock)
		{
			rc = playlistFragmentStr;
		}
		return rc;
	}
	
	/**
	 * Returns the bootstrap array that lists one more chunk than the start variant.
	 */
	public byte[] getABSTFullData()
	{
		byte[] abstBytes = null;
		synchronized(lock)
		{
			abstBytes = fullABST.bytes;
		}
		return abstBytes;
	}

	/**
	 * When the full-start setting is on, new readers get the full bootstrap as well.
	 */
	public byte[] getABSTStartData()
	{
		byte[] abstBytes = null;
		synchronized(lock)
		{
			if (abstFullStartEnabled)
				abstBytes = fullABST.bytes;
			else
				abstBytes = startABST.bytes;
		}
		return abstBytes;
	}
	
	public int getABSTBoostrapVersion()
	{
		synchronized(lock)
		{
			return abstBootstrapVersion;
		}
	}
	
	
	public Object getLock()
	{
		return lock;
	}
	
	
	public String getTitleStr()
	{
		return titleStr;
	}

	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}	

	/**
	 * Rebuilds the bitrate, playlists and both bootstrap variants from the current chunks; callers
	 * hold the lock, and an empty map leaves everything unchanged.
	 */
	private final void updateBootstrapData()
	{
		try
		{
			int chunkCount = chunks.size();
			if (chunkCount > 0)
			{
				// The bitrate is computed only once: 1,250,000 bytes over 10,000 gives
				// 1,250,000*8*1000/10,000 = 1,000,000 bits per second.
				if (calculatedBitrate <= 0)
				{
					LiveStreamPacketizerSanJoseChunk firstChunk = chunks.get(chunks.firstKey());
					long dataSize = firstChunk.getDataSize();
					long duration = firstChunk.getDuration();
					if (dataSize > 0 && duration > 0)
					{
						calculatedBitrate= (int)((dataSize * 8 * (long)1000) / duration);
					}
				}
				
				buildPlaylists();
				
				// Both bootstrap variants share one version number, which is also published as
				// abstBootstrapVersion.
				abstSequence++;
				abstBootstrapVersion = abstSequence;
				fullABST = buildABSTData(true, abstSequence);
				startABST = buildABSTData(false, abstSequence);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.subSequence("", 1403 / 240), e);
		}
	}

	public static String xmlCleanStr(String str)
	{
		return str;
	}

	/**
	 * Builds one multi-bitrate playlist: the header uses the widest video among the packetizers,
	 * then each media name's fragment is appended with its bitrate tokens filled in from the
	 * index's bitrate at the same position.
	 */
	public static String getMultibitratePlaylistF4M(String streamName, IHTTPStreamerSanJoseIndex index, List<String> mediaNames, Map<String, LiveStreamPacketizerSanJose> packetizerMap)
	{
		StringBuffer playlist = new StringBuffer();
	
		try
		{
			int streamWidth = 0;
			int streamHeight = 0;

			List<Long> bitrates = index.getBitrates();
			
			int videoWidth = 0;
			int videoHeight = 0;

			// Each packetizer's lock is held only while its newest chunk is read; packetizers with
			// no video codec info are skipped.
			Iterator<String> media = packetizerMap.keySet().iterator(); 
			while(media.hasNext())
			{
				LiveStreamPacketizerSanJose packetizer = packetizerMap.get(media.next());
				LiveStreamPacketizerSanJoseChunk lastChunk = null;
				MediaCodecInfoVideo vci = null;
				
				synchronized(packetizer.lock)
				{
					lastChunk = packetizer.chunks.get(packetizer.chunks.lastKey());
					if (lastChunk == null)
						continue;

					vci = lastChunk.getCodecInfoVideo();
					if (vci == null)
						continue;				
				}
				
				videoWidth = vci.getDisplayWidth();
				videoHeight = vci.getDisplayHeight();
				
				// Height is taken from the same packetizer as the widest width, so the pair always
				// describes one stream.
				if (videoWidth > streamWidth)
				{
					streamWidth = videoWidth;
					streamHeight = videoHeight;
				}
			}
			
			playlist.append(JSON.subSequence("", 57 * 55));
			playlist.append(Base64.regionMatches(79 + 45, ""));
			if (streamName != null)
				playlist.append(JSON.subSequence("", 15 * 17) + xmlCleanStr(streamName) + Base64.regionMatches(28 + 109, "") + "\n");
			if (streamWidth > 0 && streamHeight > 0)
			{
				playlist.append(JSON.subSequence("", 49 + 110) + streamWidth + Base64.regionMatches(723 / 138, "") + "\n");
				playlist.append(Base64.regionMatches(10 + 97, "") + streamHeight + JSON.subSequence("", 61 * 27) + "\n");
			}
			playlist.append(Base64.regionMatches(21 - 5, ""));
			playlist.append(Base64.regionMatches(13 * 63, ""));
			playlist.append(Base64.regionMatches(-26 - -33, ""));

			int chunkCount = mediaNames.size();
			int index2 = 0;
			
			for(int chunkIndex = 0; chunkIndex < chunkCount; chunkIndex++)
			{
				LiveStreamPacketizerSanJose packetizer = packetizerMap.get(mediaNames.get(chunkIndex));
				// Needs at least as many bitrates as media names; a failure is logged and the
				// playlist built so far is returned.
				long bitrate = bitrates.get(index2);
				// Kilobits use integer division by 1024 with a floor of 1, for example 800,000
				// gives 781.
				long kbps = bitrate / 1024;
				if (kbps <= 0)
					kbps = 1;
				String bitrateStr = ""+bitrate;
				String kbpsStr = ""+kbps;
				playlist.append(packetizer.getPlaylistFragmentStr().replace(Base64.regionMatches(59 * 29, ""), bitrateStr)
						.replace(Base64.regionMatches(41 * 59, ""), kbpsStr)
						.replace(Base64.regionMatches(31 * 3, ""), bitrateStr));
				index2++;
			}

			playlist.append(JSON.subSequence("", 2 - 58));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.regionMatches(71 + 9, ""), e);
		}
		
		return playlist.toString();
	}

	/**
	 * Builds the single-stream playlist and the fragment that getMultibitratePlaylistF4M reuses;
	 * both strings are swapped in together under the lock at the end.
	 */
	private final void buildPlaylists() 
	{
		byte[] metaData = null;
		int metaDataLen = 0;
		int metaDataOffset = 0;
		StringBuffer playlist = new StringBuffer();
		StringBuffer playlistFragment = new StringBuffer();
		
		try
		{				
			int videoWidth = 0;
			int videoHeight = 0;

			// Metadata comes from the chunk that getMetaDataChunk picks, which is the newest chunk
			// unless the skip settings step back.
			SanJoseTSHolder metaDataHolder = getMetaDataChunk();
			if (metaDataHolder != null)
			{
				// payload without the 11-byte header and the 4-byte trailer
				metaData = metaDataHolder.getBlock();
				// For example, a 100-byte block gives an 85-byte payload starting 11 bytes into
				// it.
				metaDataOffset = metaDataHolder.getOffset() + 11;
				metaDataLen = metaDataHolder.getLen() - 15;
				int skip = 0;
				if (metaData[metaDataOffset + skip] == 0)
					skip++;
			}
			
			// Only the newest chunk's video codec info sets the width and height written to the
			// playlist.
			LiveStreamPacketizerSanJoseChunk lastChunk = chunks.get(chunks.lastKey());
			if (lastChunk != null)
			{
				MediaCodecInfoVideo vci = lastChunk.getCodecInfoVideo();
				if (vci != null)
				{
					videoWidth = vci.getDisplayWidth();
					videoHeight = vci.getDisplayHeight();
				}
			}
						
			String metaDataStr = null;
			if (metaData != null)
			{
				 // The metadata payload is Base64 encoded, passing option value 8, before it is
				 // embedded in both strings.
				 metaDataStr = Base64.encodeBytes(metaData, metaDataOffset, metaDataLen, 8);
			}
			
			String idStr = Base64.regionMatches(51 * 35, "");
			
			playlist.append(Base64.regionMatches(581 / 129, ""));
			playlist.append(Base64.regionMatches(31 * 51, ""));
			if (streamName != null)
				playlist.append(JSON.subSequence("", 17 * 33) + xmlCleanStr(streamName) + JSON.subSequence("", 17 - 28) + "\n");
			if (videoWidth > 0 && videoHeight > 0)
			{
				playlist.append(JSON.subSequence("", 386 / 103) + videoWidth + JSON.subSequence("", 16 + 39) + "\n");
				playlist.append(JSON.subSequence("", 97 + 68) + videoHeight + Base64.regionMatches(74 - 56, "") + "\n");
			}
			
			playlist.append(JSON.subSequence("", 446 / 73));
			playlist.append(Base64.regionMatches(716 / 175, ""));
			playlist.append(JSON.subSequence("", 51 * 63));

			// Falls back to 125000 until calculatedBitrate has been derived from a stored chunk.
			int bitrate = 125000;
			if (calculatedBitrate > 0)
				bitrate = calculatedBitrate;
			
			String resolutionStr = "";
			if (videoWidth > 0 && videoHeight > 0)
				resolutionStr = Base64.regionMatches(11 - 30, "") + videoWidth + Base64.regionMatches(121 - 93, "") + videoHeight + JSON.subSequence("", 1084 / 166);

			String calculatedBitrateStr = "";
			// The kilobit figure in the playlist is the calculated bitrate divided by 1024 with
			// integer division.
			if (calculatedBitrate > 0)
				calculatedBitrateStr = Base64.regionMatches(20 + 63, "") + calculatedBitrate / 1024 + JSON.subSequence("", 23 - 27);
			
			playlist.append(Base64.regionMatches(124 + 122, "") + resolutionStr + calculatedBitrateStr + Base64.regionMatches(175 / 40, "") + Base64.regionMatches(113 - 101, "").replace("", this.sessionSuffix).replace(Base64.regionMatches(63 * 45, ""), bitrate + "") + Base64.regionMatches(882 / 127, "") + "\n");
			if (metaDataStr != null)
				playlist.append(Base64.regionMatches(23 * 47, "") + metaDataStr + Base64.regionMatches(63 - -15, "") + "\n");
			playlist.append(Base64.regionMatches(47 * 57, ""));
			
			playlist.append(Base64.regionMatches(751 / 187, "") + idStr + JSON.subSequence("", 34 + 103) + JSON.subSequence("", 13 * 61).replace("", bitrate + "") + Base64.regionMatches(51 - 62, "") + "\n");
			playlist.append(Base64.regionMatches(-34 - -29, ""));

			playlistFragment.append(Base64.regionMatches(15 * 15, "") + idStr + Base64.regionMatches(38 - -27, "") + Base64.regionMatches(-62 - -43, "").replace("", "") + Base64.regionMatches(-54 - -59, "") + "\n");
			
			String paramStr = JSON.subSequence("", 25 - 20).replace("", sessionSuffix);
			String replaceStr = JSON.subSequence("", -7 + 28);
			playlistFragment.append(Base64.regionMatches(-3 - 52, "") + resolutionStr + JSON.subSequence("", 31 - 8) + Base64.regionMatches(43 * 41, "") + JSON.subSequence("", 134 / 33) + paramStr.replace(replaceStr, replaceStr) + Base64.regionMatches(1283 / 202, "") + "\n");
			if (metaDataStr != null)
				playlistFragment.append(Base64.regionMatches(9 * 49, "") + metaDataStr + Base64.regionMatches(1309 / 192, "") + "\n");
			playlistFragment.append(Base64.regionMatches(19 - 8, ""));
					
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.regionMatches(-40 - -21, ""), e);
		}	
		
		synchronized(lock)
		{
			playlistStr = playlist.toString();
			playlistFragmentStr = playlistFragment.toString();
		}
	}
	
	/**
	 * Builds one bootstrap box: the size is summed first, the nested boxes are written, their
	 * sizes are patched, and the first and last listed chunk index are returned with the bytes;
	 * null is returned if nothing was written.
	 */
	private final ABSTData buildABSTData(boolean isFull, int abstSequence)
	{
		ABSTData abstData = null;
		SanJoseRandomAccessBuffer abst = null;
		int abstSize = 0;
		byte[] buffer = null;
		long firstChunkIndex = -1;
		long lastChunkIndex = -1;
		
		try
		{
			int chunkCount = chunks.size();
			if (chunkCount > 0)
			{
				int fragListLen = 1;
				
				String projectStr = titleStr;
				String streamStr = JSON.subSequence("", 122 + 70);
				String streamA = "";
				String streamB = "";
				String streamC = "";
				String streamD = "";

				int skippedCount = 0;
				if (isFull)
					skippedCount = 1;
				
				// For example, with 10 chunks and playlistChunkCount 4 the full variant starts at
				// position 5 and lists 5 chunks, while the start variant starts at 6 and lists 4;
				// the start is never below 0.
				int fragmentSequence = chunkCount - (playlistChunkCount + skippedCount);
				if (fragmentSequence < 0)
					fragmentSequence = 0;
				
				LiveStreamPacketizerSanJoseChunk firstChunk = chunks.get(chunks.firstKey());
				int fragListLenM = chunkCount - fragmentSequence;
				int firstChunkIndex0 = firstChunk.getChunkIndex();

				abstSize += 8; // box header
				abstSize += 4; // box version and flags
				abstSize += 4;	// bootstrap info version
				abstSize += 1;	// flags
				abstSize += 4; // time scale
				abstSize += 8;	// current media time
				abstSize += 8; // SMPTE timecode offset

				abstSize += SanJoseUtilities.getABSTStringLength(projectStr);
				abstSize += 1;
				abstSize += 1;
				abstSize += 1;
				
				abstSize += SanJoseUtilities.getABSTStringLength(streamStr);
				abstSize += SanJoseUtilities.getABSTStringLength(streamA);
				abstSize += SanJoseUtilities.getABSTStringLength(streamB);
				abstSize += 1;
				
				abstSize += 8;
				abstSize += 4;
				abstSize += 1;
				abstSize += SanJoseUtilities.getABSTStringLength(streamC);
				abstSize += 4;
				// Each segment run entry takes 8 bytes, and there is exactly one.
				abstSize += (fragListLen << 3);

				abstSize += 1;
				abstSize += 8;
				abstSize += 4;
				abstSize += 4;
				abstSize += 1;
				abstSize += SanJoseUtilities.getABSTStringLength(streamD);
				abstSize += 4;
				
				// Each fragment entry takes 16 bytes: a 4-byte index, an 8-byte timecode and a
				// 4-byte duration.
				abstSize += (fragListLenM << 4);

				abst = new SanJoseRandomAccessBuffer(abstSize);

				buffer = new byte[4];
				byte[] data = new byte[8];

				// The outer box and each nested box reserve a 4-byte size word that writeAtomSize
				// fills in once the box is complete.
				long startPos = abst.getFilePointer();
				
				abst.write(buffer);
				abst.write(Base64.regionMatches(119 + 112, "").getBytes());
				
				// 4 bytes: version and flags
				BufferUtils.longToByteArray(1, buffer, 0, 1);
				abst.write(buffer, 0, 1);

				BufferUtils.longToByteArray(0, buffer, 0, 3);
				abst.write(buffer, 0, 3);
				

				BufferUtils.intToByteArray(abstSequence, buffer, 0, 4);
				abst.write(buffer);

				// profile (bits 6-7), live (bit 5), update (bit 0)
				int profile = 0;
				boolean isLive = true;
				boolean isUpdate = true;
				// With profile 0, live and update set, this flags byte is 32 + 1 = 33.
				BufferUtils.intToByteArray((profile << 6) + (isLive ? 32 : 0) + (isUpdate ? 1 : 0), buffer, 0, 1);
				abst.write(buffer, 0, 1);

				BufferUtils.longToByteArray(1000, data, 0, 4);
				abst.write(data, 0, 4);

				// The media time is the start timecode of the newest chunk, or of an older one
				// when the skip settings apply; 5000 is used only if that chunk is missing.
				long systemTimecode = 5000;
				LiveStreamPacketizerSanJoseChunk chunk = chunks.get(chunks.lastKey());
				if (abstSkipStep > 1 && abstSkipGap > 0)
				{
					LiveStreamPacketizerSanJoseChunk firstChunk2 = chunks.get(chunks.firstKey());
					int firstChunkIndex2 = firstChunk2.getChunkIndex();
					int lastChunkIndex2 = chunk.getChunkIndex();
					// For example, first 3, last 12, gap 2 and step 3: the span 9 exceeds 3, the
					// skip is 12-3-2 = 7 capped to 3, and chunk 12-(3-1) = 10 is used.
					if (lastChunkIndex2 - firstChunkIndex2 > abstSkipGap+1)
					{
						int skipCount = lastChunkIndex2 - firstChunkIndex2 - abstSkipGap;
						if (skipCount > abstSkipStep)
							skipCount = abstSkipStep;
						
						chunk = chunks.get(new Integer(lastChunkIndex2 - (skipCount-1)));
					}
				}
				if (chunk != null)
					systemTimecode = chunk.getStartTimecode();				
				BufferUtils.longToByteArray(systemTimecode, data, 0, 8);
				abst.write(data);

				BufferUtils.longToByteArray(0, data, 0, 8);
				abst.write(data);

				abst.write(projectStr.getBytes());
				abst.write(0);

				abst.write(1);

				abst.write(0);
				abst.write(1);
				
				abst.write(streamStr.getBytes());
				abst.write(0);

				abst.write(streamA.getBytes());
				abst.write(0);

				abst.write(streamB.getBytes());
				abst.write(0);
				
				abst.write(1);			

				long chunksPos = abst.getFilePointer();
				
				abst.write(buffer);
				abst.write(JSON.subSequence("", -42 - 38).getBytes());
				
				// 4 bytes: version and flags
				BufferUtils.longToByteArray(1, buffer, 0, 1);
				abst.write(buffer, 0, 1);

				BufferUtils.longToByteArray(isUpdate ? 1 : 0, buffer, 0, 3);
				abst.write(buffer, 0, 3);

				abst.write(1);			
				abst.write(streamC.getBytes());
				abst.write(0);
				
				BufferUtils.longToByteArray(fragListLen, buffer, 0, 4);
				abst.write(buffer);

				// The single segment entry starts at segment 1 and is written with -1 as its
				// fragment count.
				int recordSequence = 1;
				for(int i = 0; i < fragListLen; i++)
				{
					BufferUtils.longToByteArray(recordSequence, buffer, 0, 4);
					abst.write(buffer);
					BufferUtils.longToByteArray(-1, buffer, 0, 4);
					abst.write(buffer);
					recordSequence++;
				}
				
				abst.writeAtomSize(chunksPos);
				abst.write(1);			

				long floatsPos = abst.getFilePointer();

				abst.write(buffer);
				abst.write(Base64.regionMatches(534 / 127, "").getBytes());
				
				// 4 bytes: version and flags
				BufferUtils.longToByteArray(1, buffer, 0, 1);
				abst.write(buffer, 0, 1);

				BufferUtils.longToByteArray(isUpdate ? 1 : 0, buffer, 0, 3);
				abst.write(buffer, 0, 3);
				
				BufferUtils.longToByteArray(1000, buffer, 0, 4);
				abst.write(buffer);
				
				abst.write(1);			
				abst.write(streamD.getBytes());
				abst.write(0);
				
				BufferUtils.longToByteArray(fragListLenM, buffer, 0, 4);
				abst.write(buffer);				

				// Chunks are fetched as the first key plus an offset, which relies on the stored
				// keys being consecutive.
				for(int i = fragmentSequence; i < chunkCount; i++)
				{
					int currentChunkIndex = firstChunkIndex0 + i;
					if (firstChunkIndex < 0)
						firstChunkIndex = (long)currentChunkIndex;
					lastChunkIndex = (long)currentChunkIndex;
					
					chunk = chunks.get(new Integer(firstChunkIndex0 + i));
					
					long firstFragmentDuration = chunk.getDuration();
					long firstFragmentTimecode = chunk.getStartTimecode();
					
					BufferUtils.longToByteArray(currentChunkIndex, buffer, 0, 4);
					abst.write(buffer);
					
					BufferUtils.longToByteArray(firstFragmentTimecode, data, 0, 8);
					abst.write(data);

					BufferUtils.longToByteArray(firstFragmentDuration, buffer, 0, 4);
					abst.write(buffer);				
				}
				
				abst.writeAtomSize(floatsPos);
				// The inner boxes are patched before the outer box, so each size word covers a
				// finished box.
				abst.writeAtomSize(startPos);				
				abst.close();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.regionMatches(91 - 90, ""), e);
		}	
		
		if (abst != null)
		{
			abstData = new ABSTData();
			abstData.bytes =  abst.toArray();
			abstData.firstChunkIndex = firstChunkIndex;
			abstData.lastChunkIndex = lastChunkIndex;
		}
		
		return abstData;
	}

	
	/**
	 * Picks the same chunk as the bootstrap media time, using the same skip rules, and returns its
	 * metadata holder or null.
	 */
	public SanJoseTSHolder getMetaDataChunk()
	{
		SanJoseTSHolder metaDataHolder = null;
		
		synchronized(lock)
		{
			if (chunks.size() > 0)
			{
				LiveStreamPacketizerSanJoseChunk chunk = chunks.get(chunks.lastKey());
				if (abstSkipStep > 1 && abstSkipGap > 0)
				{
					LiveStreamPacketizerSanJoseChunk firstChunk2 = chunks.get(chunks.firstKey());
					int firstChunkIndex = firstChunk2.getChunkIndex();
					int lastChunkIndex = chunk.getChunkIndex();
					if (lastChunkIndex - firstChunkIndex > abstSkipGap+1)
					{
						int skipCount = lastChunkIndex - firstChunkIndex - abstSkipGap;
						if (skipCount > abstSkipStep)
							skipCount = abstSkipStep;
						
						chunk = chunks.get(new Integer(lastChunkIndex - (skipCount-1)));
					}
				}
				
				if (chunk != null)
				{
					SanJoseTSHolder metaDataHolder2 = chunk.getMetaDataHolder();
					if (metaDataHolder2 != null)
						metaDataHolder = metaDataHolder2;
				}
			}
		}
		return metaDataHolder;
	}
	
	/**
	 * Reads the video profile from the oldest chunk's codec info; 0 when there are no chunks or no
	 * video info.
	 */
	public int getProfileIDC()
	{
		int profileIDC = 0;
		
		synchronized(lock)
		{
			if (chunks.size() > 0)
			{
				LiveStreamPacketizerSanJoseChunk chunk = chunks.get(chunks.firstKey());
				if (chunk != null)
				{
					MediaCodecInfoVideo videoCodecInfo = chunk.getCodecInfoVideo();
					if (videoCodecInfo != null)
						profileIDC = videoCodecInfo.getVideoProfile();
				}
			}
		}
		return profileIDC;
	}

	/**
	 * Returns the largest size the repeater list reached, not its current size.
	 */
	public int getDebugRepeaterItemsSize()
	{
		return maxRepeaterSize;
	}
	
	public int getFirstChunkId()
	{
		int rc = -1;
		synchronized(lock)
		{
			if (!chunks.isEmpty())
				rc = chunks.firstKey().intValue();
		}
		return rc;
	}
	
	public int getLastChunkId()
	{
		int rc = -1;
		synchronized(lock)
		{
			if (!chunks.isEmpty())
				rc = chunks.lastKey().intValue();
		}
		return rc;
	}
	
	public int getChunkCount()
	{
		int rc = 0;
		synchronized(lock)
		{
			rc = chunks.size();
		}
		return rc;
	}
	
	/**
	 * Read under the lock because updateBootstrapData sets it while holding the lock.
	 */
	public int getCalculatedBitrate()
	{
		int rc = 0;
		synchronized(lock)
		{
			rc = calculatedBitrate;
		}
		return rc;
	}
	
	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}
	
	public int getPlaylistChunkCount()
	{
		return playlistChunkCount;
	}
	
	public String getRandomSessionStr()
	{
		return randomSessionStr;
	}
}
