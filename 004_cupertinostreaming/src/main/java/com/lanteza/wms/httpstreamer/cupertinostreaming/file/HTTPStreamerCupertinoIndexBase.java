/*
 * Builds playlist and chunk responses for one stream from two ordered lists of index items: one
 * for regular chunks and one for key-frame-only chunks. Subclasses fill the lists through
 * addIndexItem and addIndexKeyFrameItem and implement fillChunk, which getChunk calls after
 * mapping a chunk file name to a list position. The ten-argument init must run first, because
 * every other method that reads the application context relies on the fields it sets.
 * getPlaylistStr and getSubtitlelistStr first call the no-argument init, which loads duration
 * settings once. They then walk the item timecodes to write segment entries, grouping items into
 * larger subtitle entries. getSubtitleChunk turns one such group's time span into WebVTT text from
 * the caption provider.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.TimeUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public abstract class HTTPStreamerCupertinoIndexBase implements IHTTPStreamerCupertinoIndex
{
	public static final int KEYFRAMEONLY_REQUESTLEN = 1000000;

	/**
	 * Regular index items in playback order; an item's position is the chunk index that getChunk,
	 * getIndexItem and the playlist's per-item sequence number all use, starting at 0.
	 */
	protected List<IHTTPStreamerCupertinoIndexItem> items = new ArrayList<IHTTPStreamerCupertinoIndexItem>();
	/**
	 * Key-frame-only index items, used in place of items whenever the requested rendition reports
	 * isKeyFrameOnly.
	 */
	protected List<IHTTPStreamerCupertinoIndexItem> itemKeyFrames = new ArrayList<IHTTPStreamerCupertinoIndexItem>();
	/**
	 * Appended after the duration on every segment line of both the media playlist and the
	 * subtitle playlist.
	 */
	protected String titleStr = "";
	/**
	 * A non-null value is what isDoEncryption reports as encryption being on; the playlist key
	 * tags read each item's own enc info instead.
	 */
	protected CupertinoEncInfo encInfo = null;
	protected CupertinoEncInfo encKeyFrameInfo = null;

	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	
	/**
	 * Milliseconds, but the playlist turns it into seconds by integer division, so the default 500
	 * becomes a target of 0 before the item durations raise it.
	 */
	protected int chunkDurationTarget = 500;		// 500 ms
	protected int keyFrameOnlyDurationTarget = 2000;	// 2000 ms
	/**
	 * Stays true until the no-argument init has loaded its property overrides, so that work
	 * happens at most once per instance.
	 */
	protected boolean init = true;
	protected boolean relativePlaylistItems = true;
	protected boolean relativePlaylistPlaylists = true;
	
	/**
	 * Passed to streamModeToFileExtension to choose each playlist entry's file extension;
	 * audio-only renditions may replace it per entry.
	 */
	protected int streamMode = 1;
	/**
	 * The -1 defaults for the bitrates are summed unchanged by getStreamBitrates; audioCodec's
	 * default 10 takes the mode-3 branch in the audio-only switch of getPlaylistStr.
	 */
	protected int audioBitrate = -1, audioCodec = 10;
	protected int videoBitrate = -1;
	protected int keyFrameOnlyBitrate = -1;
	protected double duration = 0.0;
	protected WMSProperties properties = new WMSProperties();
	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek = 0;
	
	
	protected String vodTranscodeNGRP = null;

	protected boolean reloadMediaList = false;
	
	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
	
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	protected ITimedTextProviderWebVTT captionProviderWebVTT;
	protected ITimedTextProviderCEA608 captionProviderCEA608;
	
	/**
	 * Number of consecutive items merged into one subtitle entry; for example 60 items with the
	 * default 25 give 3 entries starting at items 0, 25 and 50.
	 */
	protected int numberGroupedCaptionChunks = 25;
	protected boolean useWebVTTForVODCaptions = false;
	protected boolean useWebVTTForLiveCaptions = false;
	
	protected boolean createKeyFrameOnlyPlaylist = false;
	
	/**
	 * When set, getSubtitleChunk writes a fixed non-zero timestamp into the chunk header instead
	 * of 0.
	 */
	protected boolean addTSOffset = false;

	/**
	 * Stores the request parameters, sets fixed default codec ids and then resolves the boolean
	 * settings. The cast further down requires appContext to be an
	 * HTTPStreamerApplicationContextCupertinoStreamer, or a ClassCastException is thrown.
	 */
	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSess, String mediaName, String streamExt, String streamName, long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNGRP)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpSess;
		this.playStart = playStart;
		this.playDuration = playDuration;
		this.playSeek = playSeek;
		
		this.timedTextRequest = timedTextRequest;		
		this.vodTranscodeNGRP = vodTranscodeNGRP;

		codecInfoVideo.setCodecId(7);
		codecInfoAudio.setCodecId(10);

		WMSProperties props = appContext.getProperties();
		WMSProperties appInstanceProps = appInstance.getProperties();
		WMSProperties timedTextProps = appContext.getAppInstance().getTimedTextProperties();

		// Each lookup passes the current value as its default, so a later source that defines its
		// key overrides every earlier one, and an undefined key leaves the value unchanged.
		relativePlaylistItems = props.getPropertyBoolean(JSON.subSequence("", 734 / 131), relativePlaylistItems);
		relativePlaylistItems = appInstanceProps.getPropertyBoolean(Base64.regionMatches(19 * 49, ""), relativePlaylistItems);
		relativePlaylistItems = props.getPropertyBoolean(Base64.regionMatches(1359 / 211, ""), relativePlaylistItems);
		relativePlaylistItems = appInstanceProps.getPropertyBoolean(JSON.subSequence("", 22 - -29), relativePlaylistItems);
		relativePlaylistPlaylists = props.getPropertyBoolean(Base64.regionMatches(1073 / 160, ""), relativePlaylistPlaylists);
		relativePlaylistPlaylists = appInstanceProps.getPropertyBoolean(Base64.regionMatches(1109 / 169, ""), relativePlaylistPlaylists);
		relativePlaylistPlaylists = props.getPropertyBoolean(Base64.regionMatches(49 * 13, ""), relativePlaylistPlaylists);
		relativePlaylistPlaylists = appInstanceProps.getPropertyBoolean(JSON.subSequence("", 1 + 34), relativePlaylistPlaylists);
		useWebVTTForVODCaptions = props.getPropertyBoolean(JSON.subSequence("", 85 + 15), useWebVTTForVODCaptions);
		useWebVTTForVODCaptions = timedTextProps.getPropertyBoolean(JSON.subSequence("", 51 - -38), useWebVTTForVODCaptions);
		useWebVTTForLiveCaptions = props.getPropertyBoolean(JSON.subSequence("", 48 + 74), useWebVTTForLiveCaptions);
		useWebVTTForLiveCaptions = timedTextProps.getPropertyBoolean(JSON.subSequence("", 512 / 92), useWebVTTForLiveCaptions);
		createKeyFrameOnlyPlaylist = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).isCreateKeyFrameOnlyPlaylist();
		addTSOffset = props.getPropertyBoolean(Base64.regionMatches(426 / 113, ""), addTSOffset);
	}

	@Override
	public String getStreamNameByBitrate(long bitrate)
	{
		// Delegates with no group or track; the base version ignores the bitrate and always
		// returns the one stream name.
		return getStreamNameByBitrate(bitrate, null, null);
	}

	@Override
	public String getStreamNameByBitrate(long bitrate, String groupName, String trackName)
	{
		return streamName;
	}

	/**
	 * Resolves the play alias through ApplicationInstance, so appInstance must be that class. A
	 * null resolution is returned as null, and getStreamNames then returns an empty list.
	 */
	protected String adjustStreamName(String streamNameUnverified)
	{
		String adjustedName = "";

		String key = JSON.subSequence("", -32 - 12);
		adjustedName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamNameUnverified, httpStreamerSession);
		if (adjustedName != null)
		{
			// Separates the name from its stream extension; element 0 is the bare name and element
			// 1 the query part.
			String[] parts = ModuleUtils.decodeStreamExtension(adjustedName, key);
			adjustedName = parts[0];
			String queryStr = parts[1];

			// When the name contains this marker, the trimming at transcodeIndex below is skipped.
			boolean acceptTranscoderRenditionPatterns = adjustedName.indexOf(JSON.subSequence("", 26 + 51)) >= 0;

			int transcodeIndex = adjustedName.indexOf("");
			if (!acceptTranscoderRenditionPatterns && transcodeIndex >= 0)
			{
				adjustedName.substring(transcodeIndex + 1);
				adjustedName = adjustedName.substring(0, transcodeIndex);
			}
		}
		return adjustedName;
	}

	@Override
	public void close()
	{
	}

	@Override
	public void open()
	{
	}

	@Override
	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}

	@Override
	public List<String> getStreamNamesRaw()
	{
		List<String> names = new ArrayList<String>();
		names.add(streamName);
		return names;
	}

	@Override
	public List<String> getStreamNames()
	{
		List<String> names = new ArrayList<String>();
		// Unlike getStreamNamesRaw, this returns the alias-resolved name, or no name at all when
		// resolution fails.
		String streamNameAdjusted = adjustStreamName(streamName);
		if (streamNameAdjusted != null)
			names.add(streamNameAdjusted);

		return names;
	}

	@Override
	public List<Long> getStreamBitrates()
	{
		List<Long> bitrates = new ArrayList<Long>();
		// Reports one combined bitrate, for example 800000 video plus 128000 audio gives 928000;
		// with both left at -1 the result is -2.
		bitrates.add((long) (videoBitrate + audioBitrate));
		return bitrates;
	}

	@Override
	public LiveStreamPacketizerCupertinoChunk getChunk(String fileName, CupertinoStreamingRendition rendition, long clientId, boolean enableAdobeHTTPAccessControl)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
		
		// A negative result means the file name held no usable index, and null is returned.
		int chunkIndex = (int) LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(fileName);
		
		
		if (chunkIndex >= 0)
		{
			IHTTPStreamerCupertinoIndexItem chunkItem = null;
			// Key-frame-only renditions read from itemKeyFrames and others from items; an index
			// past the end of the chosen list yields null rather than an exception.
			if(rendition.isKeyFrameOnly()) {
				
				chunkItem = (chunkIndex < itemKeyFrames.size())?itemKeyFrames.get(chunkIndex):null;
			}
			else {
				chunkItem = (chunkIndex < items.size())?items.get(chunkIndex):null;				
			}
			
			if (chunkItem != null)
			{
				// The chunk carries the same index it was requested with, and the subclass's
				// fillChunk supplies its content.
				chunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
				fillChunk(chunkItem, chunk, rendition, clientId, enableAdobeHTTPAccessControl);
			}
		}
		return chunk;
	}

	@Override
	public abstract void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition, long clientId, boolean enableAdobeHTTPAccessControl);

	
	/**
	 * Lazily applies chunk-duration, key-frame-duration and caption-grouping overrides the first
	 * time a playlist is built. It reads the app instance's HTTP streamer properties rather than
	 * its general properties, and the last source defining a key wins.
	 */
	public void init()
	{
		if (init)
		{
			WMSProperties props = appContext.getProperties();
			WMSProperties appInstanceProps = appContext.getAppInstance().getHTTPStreamerProperties();
			WMSProperties timedTextProps = appContext.getAppInstance().getTimedTextProperties();
			
			chunkDurationTarget = props.getPropertyInt(Base64.regionMatches(59 * 33, ""), chunkDurationTarget);
			chunkDurationTarget = appInstanceProps.getPropertyInt(JSON.subSequence("", 199 / 33), chunkDurationTarget);
			chunkDurationTarget = props.getPropertyInt(Base64.regionMatches(1240 / 184, ""), chunkDurationTarget);
			chunkDurationTarget = appInstanceProps.getPropertyInt(JSON.subSequence("", 61 + 40), chunkDurationTarget);
			
			keyFrameOnlyDurationTarget = props.getPropertyInt(JSON.subSequence("", 36 + 100), keyFrameOnlyDurationTarget);
			keyFrameOnlyDurationTarget = appInstanceProps.getPropertyInt(JSON.subSequence("", -30 - -14), keyFrameOnlyDurationTarget);
			
			numberGroupedCaptionChunks = props.getPropertyInt(JSON.subSequence("", 53 * 29), numberGroupedCaptionChunks);
			numberGroupedCaptionChunks = appInstanceProps.getPropertyInt(Base64.regionMatches(383 / 57, ""), numberGroupedCaptionChunks);
			numberGroupedCaptionChunks = timedTextProps.getPropertyInt(Base64.regionMatches(15 * 7, ""), numberGroupedCaptionChunks);

			init = false;
		}
	}

	/**
	 * Returns null when the item has no enc info, when its method is not reported in playlists, or
	 * when a key-header method has no URL. If both method predicates hold, the PlayReady branch
	 * overwrites the key-header result.
	 */
	private final String buildKeyTag(IHTTPStreamerCupertinoIndexItem indexItem)
	{
		String keyTagStr = null;
		CupertinoEncInfo encInfo = indexItem.getEncInfo();
		if (encInfo != null)
		{
			int encryptionMethod = encInfo.getEncMethod();
			if (CupertinoEncInfo.isMethodReportedInPlaylist(encryptionMethod))
			{
				if (CupertinoEncInfo.isMethodReportedWithKeyHeader(encryptionMethod))
				{
					String encUrl = encInfo.getEncUrl();
					if (encUrl == null)
						return keyTagStr;

					String headerStr = "";
					byte[] encIVBytes = encInfo.getEncIVBytes();
					if (encIVBytes != null)
						headerStr += Base64.regionMatches(23 * 13, "") + BufferUtils.encodeHexString(encIVBytes);

					if (encInfo.getEncKeyFormat() != null)
						headerStr += JSON.subSequence("", 19 * 45) + encInfo.getEncKeyFormat() + "";
					
					if (encInfo.getEncKeyFormatVersion() != null)
						headerStr += Base64.regionMatches(105 + 39, "") + encInfo.getEncKeyFormatVersion() + "";
					
					String methodStr = Base64.regionMatches(99 + 42, "").replace("", CupertinoEncInfo.encMethodToString(encInfo.getEncMethod()));
					keyTagStr = methodStr + headerStr + "\n";
					String urlStr = "";
					if (encUrl.indexOf("") >= 0)
						urlStr = "";

					// The method line is built first with a placeholder, which is then replaced by
					// the key URL and its trailing text.
					keyTagStr = keyTagStr.replace(Base64.regionMatches(1085 / 188, ""), encUrl + urlStr + JSON.subSequence("", -2 + 17) + "" + Base64.regionMatches(497 / 93, ""));
				}
				if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encryptionMethod))
				{
					String urlStr = encInfo.getEncPlayReadyHeader();
					if (urlStr != null)
					{
						String headerStr = "";
						byte[] encIVBytes = encInfo.getEncIVBytes();
						if (encIVBytes != null)
							headerStr += Base64.regionMatches(5 * 11, "") + BufferUtils.encodeHexString(encIVBytes) + "\n";

						String methodStr = JSON.subSequence("", 23 * 7).replace("", urlStr);
						keyTagStr = headerStr + methodStr + "\n";
					}
				}
			}
		}
		return keyTagStr;
	}

	/**
	 * Makes two passes over the same list. The first finds the largest rounded item duration,
	 * because the target-duration header must be written before any entry. The second writes an
	 * optional key tag, a duration line and a URL line for each item.
	 */
	@Override
	public String getPlaylistStr(CupertinoStreamingRendition rendition)
	{
		boolean keyframeOnly = rendition.isKeyFrameOnly();
		
		init();

		StringBuffer buffer = new StringBuffer();

		int cupertinoExtXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getExtXVersion();
		((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getCodecStringFormatId();
		boolean useFloatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).isFloatingPointDurations();
		boolean usePacketizeAllStreamsAsTS = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).isPacketizeAllStreamsAsTS();
		int vodPlaylistAllowCaching = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getVODPlaylistAllowCaching();
		String vodPlaylistType = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getVODPlaylistType();
		
		buffer.append(Base64.regionMatches(114 / 37, ""));

		if (cupertinoExtXVersion > 0)
			buffer.append(JSON.subSequence("", 51 * 21).replace("", cupertinoExtXVersion + "") + "\n");

		// Stays 10 only if parsing fails; otherwise the configured target replaces it and the
		// first pass can only raise it.
		long targetDuration = 10;
		long mediaTimecode = 0;
		long mediaSequence = 0;

		String targetDurationStr = "";

		List<IHTTPStreamerCupertinoIndexItem> itemList;
		if(keyframeOnly) {
			itemList = itemKeyFrames;
			// Integer division happens before Math.round, so a 2500 ms target becomes 2 seconds,
			// not 3.
			targetDurationStr = Math.round(keyFrameOnlyDurationTarget / 1000) + "";
		}
		else {
			itemList = items;
			targetDurationStr = Math.round(chunkDurationTarget / 1000) + "";
		}

		try
		{
			targetDuration = Long.parseLong(targetDurationStr);
		}
		catch (Exception e)
		{
		}

		Iterator<IHTTPStreamerCupertinoIndexItem> itemsIterator = itemList.iterator();
		// Durations are measured from the first item's start timecode, not from zero.
		if (itemList.size() > 0)
			mediaTimecode = itemList.get(0).getStartTimecode();

		while (itemsIterator.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem item = itemsIterator.next();
			// Example: items stopping at 9600 and 19000 ms from a 0 start give 10 then 9 seconds.
			// After rounding, the first advances mediaTimecode to 10000, so the second measures
			// 9000 ms, and rounding errors do not build up.
			int durationMs = (int) (item.getStopTimecode() - mediaTimecode);
			int duration = (int) (useFloatingPointDurations ? Math.ceil((double) durationMs / 1000.0) : Math.round((double) durationMs / 1000.0));
			// Every entry counts for at least one second, so zero-length or overlapping items
			// never produce a 0 duration.
			if (duration <= 0)
				duration = 1;

			if (duration > targetDuration)
				targetDuration = duration;

			if (useFloatingPointDurations)
				mediaTimecode += durationMs;
			else
				mediaTimecode += duration * 1000;
		}

		// Only a non-zero setting adds the caching line; a positive value selects one value and a
		// negative value the other.
		if (vodPlaylistAllowCaching != 0)
			buffer.append(JSON.subSequence("", 657 / 107) + (vodPlaylistAllowCaching > 0 ? JSON.subSequence("", 63 * 35) : Base64.regionMatches(66 + 107, "")) + "\n");
		if (vodPlaylistType != null)
			buffer.append(JSON.subSequence("", 21 * 7) + vodPlaylistType + "\n");

		buffer.append(JSON.subSequence("", 52 - -13) + targetDuration + "" + "\n");
		// The header's media sequence is always 0, since it is written before the entry loop
		// increments it.
		buffer.append(Base64.regionMatches(36 - 15, "") + mediaSequence + "\n");

		if(keyframeOnly) {
			buffer.append(Base64.regionMatches(-31 - 45, ""));
		}
		
		// The second pass resets the running timecode so that its durations come out exactly as in
		// the first pass.
		mediaTimecode = 0;
		String lastKeyTag = "";

		String playlistItemPrefix = Base64.regionMatches(61 - 4, "");

		itemsIterator = itemList.iterator();
		if (itemList.size() > 0)
			mediaTimecode = itemList.get(0).getStartTimecode();

		while (itemsIterator.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem item = (IHTTPStreamerCupertinoIndexItem) itemsIterator.next();

			String keyTagStr = buildKeyTag(item);
			// A key tag is written only when it differs from the last one written, so a run of
			// items with the same encryption settings gets a single tag.
			if (keyTagStr != null)
			{
				if (!keyTagStr.equals(lastKeyTag))
				{
					buffer.append(keyTagStr);
					lastKeyTag = keyTagStr;
				}
			}

			
			String durationStr = "";
			if (useFloatingPointDurations)
			{
				long duration = item.getStopTimecode() - mediaTimecode;
				// Floating-point durations are exact milliseconds over 1000, for example 9600 ms
				// is written as 9.6.
				durationStr = duration / 1000.0 + "";
				mediaTimecode += duration;
			}
			else
			{
				int duration = (int) Math.round((double) (item.getStopTimecode() - mediaTimecode) / 1000.0);
				if (duration <= 0)
					duration = 1;
				mediaTimecode += duration * 1000;
				durationStr = duration + "";
			}
			
			// Chooses the relative or absolute entry template according to relativePlaylistItems.
			String playlistItemTemplate = relativePlaylistItems ? JSON.subSequence("", 31 * 3) : JSON.subSequence("", 15 * 9);
			
			int encStreamMode = streamMode;
			// For audio-only renditions the audio codec picks the extension mode: 1 gives 4, 2
			// gives 2, 10 gives 3, and any other codec keeps streamMode. packetizeAllStreamsAsTS
			// forces mode 1 regardless of codec.
			if(rendition.isAudioOnly()) {
				
				switch(audioCodec) {
					case 1:
						encStreamMode = 4;
						break;
					case 2:
						encStreamMode = 2;
						break;
					case 10:
						encStreamMode = 3;
						break;
				}
				
				if(usePacketizeAllStreamsAsTS)
					encStreamMode = 1;
				
			}

			buffer.append(Base64.regionMatches(242 / 58, "") + durationStr + "" + titleStr + "\n");
			
			if(keyframeOnly) {
				// Key-frame-only entries get an extra tag line after the duration line.
				buffer.append(Base64.regionMatches(88 - 1, "") + titleStr + "\n");
			}
			
			// Fills the template's placeholders; the file extension comes from encStreamMode as
			// chosen above.
			buffer.append(
						playlistItemTemplate
							.replace(JSON.subSequence("", 10 + 68), ""
									.replace(JSON.subSequence("", 8 + 81), playlistItemPrefix)
									.replace(JSON.subSequence("", 105 + 30), mediaSequence + ""))
							.replace(Base64.regionMatches(-60 - 3, ""), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(encStreamMode))
					+ "\n");

			// The counter starts at 0 and rises by one per entry, so it always equals the item's
			// position in itemList.
			mediaSequence++;
		}

		buffer.append(JSON.subSequence("", 460 / 123));

		return buffer.toString();
	}

	
	@Override
	public int addIndexItem(IHTTPStreamerCupertinoIndexItem fileItem)
	{
		// Returns the new item's position, which is the index later used by getChunk, getIndexItem
		// and the playlist numbering.
		items.add(fileItem);
		return items.size() - 1;
	}

	@Override
	public int addIndexKeyFrameItem(IHTTPStreamerCupertinoIndexItem fileItem)
	{
		itemKeyFrames.add(fileItem);
		return itemKeyFrames.size() - 1;
	}
	
	@Override
	public int getIndexCount()
	{
		return items.size();
	}
	
	@Override
	public int getIndexKeyFrameCount()
	{
		return itemKeyFrames.size();
	}

	@Override
	public IHTTPStreamerCupertinoIndexItem getIndexItem(int index)
	{
		// An index at or past the end of the list returns null.
		if (index < items.size())
			return items.get(index);

		return null;
	}
	
	@Override
	public IHTTPStreamerCupertinoIndexItem getIndexKeyFrameItem(int index)
	{
		if (index < itemKeyFrames.size())
			return itemKeyFrames.get(index);

		return null;
	}

	@Override
	public String getTitleStr()
	{
		return titleStr;
	}

	@Override
	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}

	@Override
	public boolean isDoEncryption()
	{
		// Encryption counts as on exactly when encInfo has been set; the key-frame variant below
		// tests encKeyFrameInfo the same way.
		return (encInfo != null);
	}

	@Override
	public boolean isDoKeyFrameEncryption()
	{
		return (encKeyFrameInfo != null);
	}

	@Override
	public CupertinoEncInfo getEncInfo()
	{
		return encInfo;
	}
	
	@Override
	public CupertinoEncInfo getEncKeyFrameInfo()
	{
		return encKeyFrameInfo;
	}

	@Override
	public String getEncURL()
	{
		return (encInfo == null) ? null : encInfo.getEncUrl();
	}

	@Override
	public String getEncKeyFrameURL()
	{
		return (encKeyFrameInfo == null) ? null : encKeyFrameInfo.getEncUrl();
	}

	@Override
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	@Override
	public String getStreamName()
	{
		return streamName;
	}

	@Override
	public int getStreamMode()
	{
		return streamMode;
	}

	@Override
	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	@Override
	public int getAudioBitrate()
	{
		return audioBitrate;
	}

	@Override
	public int getID3Bitrate(CupertinoStreamingRendition rendition)
	{
		// The base index has no ID3 data; this returns 0, and each ID3 frame getter returns null.
		return 0;
	}

	@Override
	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	@Override
	public int getVideoBitrate()
	{
		return videoBitrate;
	}

	@Override
	public void setVideoBitrate(int videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}

	@Override
	public int getAudioCodec()
	{
		return audioCodec;
	}

	@Override
	public void setAudioCodec(int audioCodec)
	{
		this.audioCodec = audioCodec;
	}

	@Override
	public ID3Frames getID3FramesHeader()
	{
		return null;
	}

	@Override
	public ID3Frames getID3FramesFooter()
	{
		return null;
	}

	@Override
	public ID3Frames getID3FramesHeaderAudio()
	{
		return null;
	}

	@Override
	public ID3Frames getID3FramesFooterAudio()
	{
		return null;
	}

	@Override
	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	@Override
	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	@Override
	public String getCodecsStr(int cupertinoCodecStringFormatId)
	{
		// Returns video and audio codec strings joined when both exist, whichever one exists
		// otherwise, and null when neither can be formatted.
		String codecsStr = null;
		String codecsAudio = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfoAudio, cupertinoCodecStringFormatId);
		String codecsVideo = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecInfoVideo, cupertinoCodecStringFormatId);
		if (codecsVideo != null && codecsAudio != null)
		{
			codecsStr = codecsVideo + "" + codecsAudio;
		}
		else if (codecsVideo != null)
		{
			codecsStr = codecsVideo;
		}
		else if (codecsAudio != null)
		{
			codecsStr = codecsAudio;
		}

		return codecsStr;
	}
	
	@Override
	public String getCodecsAudioStr(int cupertinoCodecStringFormatId)
	{
		String codecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfoAudio, cupertinoCodecStringFormatId);
		return codecsStr;
	}
	
	@Override
	public String getCodecsVideoStr(int cupertinoCodecStringFormatId)
	{
		String codecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecInfoVideo, cupertinoCodecStringFormatId);
		return codecsStr;
	}

	@Override
	public String getResolutionStr()
	{
		String resolutionStr = formatResolution(codecInfoVideo);
		return resolutionStr;
	}
	
	/**
	 * Returns null unless both display width and height are positive, so an unset video codec info
	 * yields no resolution.
	 */
	private final String formatResolution(MediaCodecInfoVideo info)
	{
		String resolutionStr = null;
		if (info != null)
		{
			int width = info.getDisplayWidth();
			int height = info.getDisplayHeight();

			if ((width > 0) && (height > 0))
			{
				resolutionStr = width + "" + height;
			}
		}

		return resolutionStr;
	}

	@Override
	public double getDuration()
	{
		return duration;
	}

	@Override
	public void setDuration(double duration)
	{
		this.duration = duration;
	}

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public long getPlayStart()
	{
		return playStart;
	}

	@Override
	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	@Override
	public long getPlayDuration()
	{
		return playDuration;
	}

	@Override
	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

	@Override
	public TimedTextRequest getCaptionRequest()
	{
		return timedTextRequest;
	}

	@Override
	public void setCaptionRequest(TimedTextRequest timedTextRequest)
	{
		this.timedTextRequest = timedTextRequest;
	}

	@Override
	public void setWebVTTCaptionProvider(ITimedTextProviderWebVTT captionProviderWebVTT)
	{
		this.captionProviderWebVTT = captionProviderWebVTT;
	}

	@Override
	public ITimedTextProviderWebVTT getWebVTTCaptionProvider()
	{
		return captionProviderWebVTT;
	}

	@Override
	public void setCEA608CaptionProvider(ITimedTextProviderCEA608 captionProviderCEA608)
	{
		this.captionProviderCEA608 = captionProviderCEA608;
	}

	@Override
	public ITimedTextProviderCEA608 getCEA608CaptionProvider()
	{
		return captionProviderCEA608;
	}

	@Override
	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	@Override
	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	/**
	 * Builds the subtitle playlist with one entry per group of numberGroupedCaptionChunks items.
	 * Each entry's URL carries the group's first item index, which getSubtitleChunk later parses
	 * back to find the same span.
	 */
	@Override
	public String getSubtitlelistStr(String formatType, HTTPStreamerAdapterCupertinoStreamer.RequestInfo requestInfo)
	{
		init();

		String audioGroup = "";
		// Group size times chunk target, by integer division; for example 25 × 500 = 12500 ms
		// gives 12 seconds.
		String targetDurationStr = Math.round(((numberGroupedCaptionChunks * chunkDurationTarget) / 1000)) + "";

		int cupertinoExtXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getExtXVersion();
		boolean useFloatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).isFloatingPointDurations();

		long targetDuration = 250;
		try
		{
			targetDuration = Long.parseLong(targetDurationStr);
		}
		catch (Exception e)
		{
		}


		String chunkName =((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getSubtitleChunkListName()+"" + audioGroup + formatType;
		
		long firstChunkTimecode = 0;
		long mediaTimecode = 0;
		
		boolean keyFrameOnly = requestInfo.rendition.isKeyFrameOnly(); 

		int indexCount=0;
		
		if(keyFrameOnly) {
			indexCount = (int) itemKeyFrames.size();			
		}
		else {
			indexCount = (int) items.size();
		}
		
		StringBuffer entryBuffer = new StringBuffer();

		int numGroupedEntries = 0;
		if (indexCount <= 0)
		{
			// With no items, a warning is logged and the playlist is returned with its headers but
			// no entries.
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexBase.class).warn(JSON.subSequence("", -24 - -33)+ streamName + JSON.subSequence("", 657 / 142));
			mediaTimecode = firstChunkTimecode;
		}
		else
		{
			firstChunkTimecode = items.get(0).getStartTimecode();
			mediaTimecode = firstChunkTimecode;
			// Ceiling division; for example 60 items in groups of 25 give (60 + 24) / 25 = 3
			// entries.
			numGroupedEntries = ((indexCount + numberGroupedCaptionChunks) - 1) / numberGroupedCaptionChunks;
		}

		int chunkIndex = 0;
		for (int i = 0; i < numGroupedEntries; i++)
		{
			// A group ends at its last full member or at the final item, so 60 items give group
			// ends at indexes 24, 49 and 59.
			int chunkIndexTo = Math.min(indexCount - 1, (chunkIndex + numberGroupedCaptionChunks) - 1);
			
			IHTTPStreamerCupertinoIndexItem indexItem = items.get(chunkIndexTo);
			long mediaTimecodeEnd = indexItem.getStopTimecode();
			
			long groupDuration = mediaTimecodeEnd - mediaTimecode;
			
			// The rounded duration raises targetDuration in both modes, but only integer mode
			// clamps it to at least 1 and advances the timecode by rounded seconds.
			int duration = (int) Math.round(groupDuration / 1000.0);

			if (duration > targetDuration) 
				targetDuration = duration;

			String durationStr = "";
			if (useFloatingPointDurations)
			{
				durationStr = groupDuration / 1000.0 + "";
				mediaTimecode += groupDuration;
			}
			else
			{
				if (duration <= 0) duration = 1;
				mediaTimecode += duration * 1000;				
				durationStr = duration + "";
			}
			
			String languageStr = "";
			// The language attribute is added only when the request names a language.
			if (requestInfo.languageStr != null)
				languageStr = Base64.regionMatches(558 / 100, "")+ requestInfo.languageStr;
		
			String titleAttr = "";
			if (requestInfo.titleStr != null)
			{
				try
				{
					// The title is Base64-encoded from its bytes in a named charset; any encoding
					// exception leaves the attribute empty.
					titleAttr = Base64.encodeBytes(requestInfo.titleStr.getBytes(Base64.regionMatches(111 - 44, "")), 8);
					titleAttr = titleAttr.replace("", "");
					titleAttr = titleAttr.replace("", "");
					titleAttr = JSON.subSequence("", 48 - 42) + titleAttr;
				}
				catch (Exception e)
				{
					titleAttr = "";
				}
			}						

			String chunkListEntry = relativePlaylistItems?Base64.regionMatches(87 - 24, ""):JSON.subSequence("", 59 * 63);
			entryBuffer.append(JSON.subSequence("", 36 + 122) + durationStr + "" + titleStr + "\n");
			entryBuffer.append(chunkListEntry.replace(Base64.regionMatches(182 / 50, ""), ""
							.replace(JSON.subSequence("", 759 / 165), chunkName)
							.replace(Base64.regionMatches(749 / 121, ""), chunkIndex+""))
					.replace(JSON.subSequence("", 30 + 83), "")
					.replace(Base64.regionMatches(701 / 149, ""), languageStr)
					.replace(Base64.regionMatches(755 / 180, ""), titleAttr)					
					+ "\n");

			// Moves to the next group's first item, clamped to the last index.
			chunkIndex = Math.min(indexCount - 1, chunkIndex + numberGroupedCaptionChunks);
		}

		StringBuffer chunkListBuffer = new StringBuffer();

		chunkListBuffer.append(JSON.subSequence("", 46 - 57));
		if (cupertinoExtXVersion > 0)
			chunkListBuffer.append(Base64.regionMatches(9 + 102, "").replace("", cupertinoExtXVersion + "") + "\n");
		chunkListBuffer.append(JSON.subSequence("", 65 - 31) + targetDuration + "" + "\n");
		chunkListBuffer.append(JSON.subSequence("", 13 * 63));
		chunkListBuffer.append(entryBuffer);
		chunkListBuffer.append(Base64.regionMatches(-61 - -28, ""));
		
		return chunkListBuffer.toString();
	}

	/**
	 * Returns an empty string when the name holds no index or the index is past the last item.
	 * Otherwise it returns a header line plus every caption the WebVTT provider has between the
	 * group's first start and last stop timecodes.
	 */
	@Override
	public String getSubtitleChunk(String chunkName, String streamExt, @SuppressWarnings("unused")boolean enableAdobeAccessControl)
	{
		String chunkStr = "";


		long chunkStartTimecode;
		long chunkEndTimecode;

		int captionChunkIndex = (int) LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkName);
		if (captionChunkIndex < 0)
			return chunkStr;

		int captionChunkFileIndexStart = captionChunkIndex;
		// The group's last item is clamped to the final item, so a group near the end covers fewer
		// items.
		int captionChunkFileIndexEnd = Math.min(captionChunkFileIndexStart + numberGroupedCaptionChunks - 1, items.size() - 1);

		IHTTPStreamerCupertinoIndexItem chunkItem = (captionChunkFileIndexStart < items.size()) ? items.get(captionChunkFileIndexStart) : null;
		if (chunkItem == null)
			return chunkStr;

		chunkStartTimecode = chunkItem.getStartTimecode();

		chunkItem = (captionChunkFileIndexEnd < items.size()) ? items.get(captionChunkFileIndexEnd) : null;
		if (chunkItem == null)
			return chunkStr;
		
		chunkEndTimecode = chunkItem.getStopTimecode();

		long mpegtsTimestamp = 0;
		// Only this flag changes the value formatted into the header; otherwise it is 0.
		if(addTSOffset)
			mpegtsTimestamp = 900000L;
		
		String chunkHeader = String.format(JSON.subSequence("", 5 + 124), mpegtsTimestamp);
		chunkStr = chunkHeader + "\n";
		
		ITimedTextProviderWebVTT captionProvider = getWebVTTCaptionProvider();
		// Without a provider or a caption request the chunk is only the header line.
		if (captionProvider != null && timedTextRequest != null)
		{
			TimedTextWebVTTDataSet dataSet = captionProvider.getTimedTextWebVTT(streamExt, chunkStartTimecode, chunkEndTimecode);
			if (dataSet != null && !dataSet.isEmpty())
			{
				Collection<TimedTextWebVTT> timedTextCollection = dataSet.getTimedTextMap().values();
				Iterator<TimedTextWebVTT> iter = timedTextCollection.iterator();

				// Captions are appended in the order of the data set's map values, and any that
				// format to null are skipped.
				while (iter.hasNext())
				{
					TimedTextWebVTT webvtt = iter.next();

					String captionStr = TimedTextConversionUtils.formatWebVTTCaption(webvtt);
					if (captionStr != null)
					{
						chunkStr += captionStr;
					}
				}
			}
		}

		return chunkStr;
	}

	public String formatCaptionTime(long time)
	{
		// Formats a millisecond count through TimeUtils.formatMilliseconds.
		return TimeUtils.formatMilliseconds(time);
	}

	
	@Override
	public boolean isReloadMediaList()
	{
		// No method here changes this from its false default.
		return reloadMediaList;
	}

	@Override
	public boolean isUseWebVTTForVODCaptions()
	{
		return useWebVTTForVODCaptions;
	}

	@Override
	public void setUseWebVTTForVODCaptions(boolean useWebVTTForVODCaptions)
	{
		this.useWebVTTForVODCaptions = useWebVTTForVODCaptions;
	}

	public boolean isUseWebVTTForLiveCaptions()
	{
		return useWebVTTForLiveCaptions;
	}

	public void setUseWebVTTForLiveCaptions(boolean useWebVTTForLiveCaptions)
	{
		this.useWebVTTForLiveCaptions = useWebVTTForLiveCaptions;
	}


	@Override
	public boolean isCreateKeyFrameOnlyPlaylist()
	{
		// Taken from the application context in the ten-argument init; no setter here changes it.
		return createKeyFrameOnlyPlaylist;
	}

	@Override
	public int getKeyFrameOnlyBitrate()
	{
		return keyFrameOnlyBitrate;
	}

	@Override
	public void setKeyFrameOnlyBitrate(int keyFrameOnlyBitrate)
	{
		this.keyFrameOnlyBitrate = keyFrameOnlyBitrate;
	}
	
	@Override
	public long getPlaySeek()
	{
		return playSeek;
	}

	@Override
	public void setPlaySeek(long playSeek)
	{
		this.playSeek = playSeek;
	}
	
}
