/*
 * Builds the live MPEG-DASH index for one play request and answers manifest and chunk requests
 * from it. init turns the request into index items, each tied to a live packetizer: one for a
 * single stream, or one per qualifying rendition of a media list through indexPlaylist. indexFile
 * asks each item to index its stream, drops items without usable codec data, and files the rest
 * into three sorted maps (all media, video, audio) keyed by bitrate, codec, channel and language
 * maps. buildDashManifest writes the MPD text from those maps, and getChunk maps a representation
 * position back to an item in the same map order to fetch init or media chunks. The order list and
 * all writes to the three maps happen under the lock on the items map.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencDRMInfo;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.MPEGDashChunkId;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.IMPEGDashConstants;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang.time.FastDateFormat;

public class HTTPStreamerMPEGDashLiveIndex extends HTTPStreamerMPEGDashIndexBase
{
	/**
	 * Class object passed to the logger factory by every warning and error in this class.
	 */
	protected static final Class<HTTPStreamerMPEGDashLiveIndex> CLASS = HTTPStreamerMPEGDashLiveIndex.class;
	protected static final String CLASSNAME = "";
	
	public static final String DATEFORMAT = "";
	/**
	 * Fallback audio bitrate written into the manifest when an item reports zero or a negative
	 * audio bitrate.
	 */
	public static final int BITRATE_DEFAULT_AUDIO = 96000;
	/**
	 * Fallback video bitrate written into the manifest when an item reports zero or a negative
	 * video bitrate.
	 */
	public static final int BITRATE_DEFAULT_VIDEO = 500000;
	
	/**
	 * GMT, US-locale formatter used by getDateString for the publish and availability-start times
	 * in the manifest; its pattern comes from the helper call.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(Base64.regionMatches(41 - 27, ""), SystemUtils.gmtTimeZone, Locale.US);
	/**
	 * Time shift buffer depth in milliseconds written into every manifest; nothing in this class
	 * changes it after construction.
	 */
	private int timeShiftBufferDepthMs = 6000;

	/**
	 * Orders rendition key maps for the three TreeMaps. Equal maps compare as 0, so putting an
	 * equal key replaces the earlier item; unequal maps are ordered by a numeric value read from
	 * the first present of two fields, with ties forced to 1. Example: keys whose values are
	 * 500000 and 1000000 sort 500000 first; two different maps that both hold 500000 compare as 1,
	 * so both stay in the map instead of one replacing the other.
	 */
	protected Comparator<Map<String, String>> renditionComparator = new Comparator<Map<String, String>>()
	{
		@Override
		public int compare(final Map<String, String> rendition1, final Map<String, String> rendition2)
		{
			int enc = 0;

			// Map equality is the only path to a result of 0, so only an equal map can find or
			// overwrite an existing entry.
			if (rendition1.equals(rendition2))
				enc = 0;
			else
				enc = 1;

			if (enc != 0)
			{
				String rendId = rendition1.get(JSON.subSequence("", 49 - 15));
				if (rendId == null)
					rendId = rendition1.get(Base64.regionMatches(178 / 45, ""));
				
				// Long.valueOf throws NumberFormatException when neither field is present or the
				// value is not numeric; the exception leaves the TreeMap put, and indexFile's
				// catch logs it for that item.
				Long rendId1 = Long.valueOf(rendId);

				rendId = rendition2.get(JSON.subSequence("", 5 + 93));
				if (rendId == null)
					rendId = rendition2.get(JSON.subSequence("", 50 + 47));
				Long rendId2 = Long.valueOf(rendId);
				// Long.compareTo gives the numeric order, so "96000" sorts before "128000" even
				// though it is larger as text.
				enc = rendId1.compareTo(rendId2);

				// differing renditions are never reported as equal
				if (enc == 0)
					enc = 1;
			}

			return enc;
		}
	};
	
	/**
	 * Entry for every indexed item, keyed by total bitrate plus whichever video and audio fields
	 * apply; its iteration order decides representation positions for chunk type 0 and which item
	 * leads the manifest. Its monitor also guards order, itemsAudio and itemsVideo when they are
	 * written.
	 */
	protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem> items = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem>(renditionComparator);
	/**
	 * Items with a nonzero rounded audio bitrate, keyed by audio bitrate, channels, language and
	 * codec; its order gives the positions used for audio representations and chunk type 2.
	 */
	protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem> itemsAudio = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem>(renditionComparator);
	/**
	 * Items with a nonzero rounded video bitrate, keyed by video bitrate and codec; its order
	 * gives the positions used for video representations and chunk type 1.
	 */
	protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem> itemsVideo = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem>(renditionComparator);

	/**
	 * Every item created by init or indexPlaylist in creation order, including items indexFile
	 * later skips; getItemsSnapshot copies it, and getChunk uses it directly when it holds a
	 * single item.
	 */
	protected List<HTTPStreamerMPEGDashLiveIndexItem> order = new ArrayList<HTTPStreamerMPEGDashLiveIndexItem>();

	@Override
	public void init(IHTTPStreamerApplicationContext httpContext, IHTTPStreamerSession httpSession, String baseFilePath, String playPath, String mediaExt, long startTime, long endTime, long playbackDuration, TimedTextRequest ttRequest, String httpCookie)
	{
		// Called before the stream setup below, which reads appInstance.
		super.init(httpContext, httpSession, baseFilePath, playPath, mediaExt, startTime, endTime, playbackDuration, ttRequest, httpCookie);
		
		MediaStreamMap streams = appInstance.getStreams();
		// A disconnected stream object is built and named from the request and bound to the
		// session, so the session has a stream object even though no packets flow through it here.
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		stream.setName(mediaExt, null, playPath, null, 0.0, -1.0, 1);
		stream.setHTTPStreamerSession(httpSession);

		// content type 2: the request names a media list
		if (appInstance.getMediaReaderContentType(playPath) == 2)
		{
			// indexPlaylist works from the inherited streamName and streamExt fields rather than
			// the playPath and mediaExt arguments.
			indexPlaylist();
		}
		else
		{
			// The lookup name is playPath joined to mediaExt, with a fixed prefix removed when
			// present so the packetizer map sees the bare stream name.
			String streamName = playPath + "" + mediaExt;
			String streamPrefix = JSON.subSequence("", 309 / 83);
			if (streamName.startsWith(streamPrefix))
				streamName = streamName.substring(streamPrefix.length());

			// The packetizer is found by stream name and the session's packetizer name; when none
			// exists, only a warning is logged and order stays empty, so getNumStreams reports 0
			// and getChunk returns null.
			LiveStreamPacketizerMPEGDash liveStreamPacketizer = (LiveStreamPacketizerMPEGDash)streams.getLiveStreamPacketizer(streamName, httpSession.getLiveStreamingPacketizer(), false);
			if (liveStreamPacketizer == null)
			{
				String streamNameStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + playPath + "" + mediaExt;
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(89 + 64, "") + streamNameStr + Base64.regionMatches(1581 / 254, "") + streamName + JSON.subSequence("", 263 / 74));
			}
			else
			{
				HTTPStreamerMPEGDashLiveIndexItem item = new HTTPStreamerMPEGDashLiveIndexItem(this);
				item.setStreamName(streamName);
				item.setLivePacketizer(liveStreamPacketizer);
				
				// order is appended under the items lock because snapshot readers and getChunk
				// read it under the same lock.
				synchronized(items)	{ order.add(item); }
			}
		}

	}

	/**
	 * Parses the media list named by the request and adds one item per rendition of type 9 in its
	 * first segment, skipping audio-only renditions. A missing list, a missing first segment or an
	 * empty rendition list each log a warning and set reloadMediaList to true; reaching the
	 * rendition loop sets it to false. Any exception is logged, and items added before it stay in
	 * order.
	 */
	public void indexPlaylist()
	{
		String streamNameStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;
		// The packetizer name and validation flag are read once so every rendition is looked up
		// the same way.
		String packetizerStr = httpStreamerSession.getLiveStreamingPacketizer();
		boolean bValidatedSession = httpStreamerSession.isValidated();
		
		MediaStreamMap streams = appInstance.getStreams();

		LiveStreamPacketizerMPEGDash liveStreamPacketizer = null;
		
		try
		{
			MediaListSegment mediaListSegment1 = null;
			long totalBitrate = 0;
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			
			if (mediaList == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.subSequence("", 256 / 60) + streamNameStr + JSON.subSequence("", 15 - 55));
			}
			else
			{
				mediaListSegment1 = mediaList.getFirstSegment();
				
				if (mediaListSegment1 == null)
				{
					reloadMediaList = true;
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(-42 - -56, "") + streamNameStr + JSON.subSequence("", 395 / 105));
				}
				else
				{
					List<MediaListRendition> renditions = mediaListSegment1.getRenditions();
					if (renditions.size() <= 0)
					{
						reloadMediaList = true;
						WMSLoggerFactory.getLogger(CLASS).warn(JSON.subSequence("", 35 + 113) + streamNameStr + JSON.subSequence("", -20 + 60));
					}
					else
					{
						reloadMediaList = false;
						
						for (MediaListRendition rendition : renditions)
						{
							// Renditions of any other type are ignored entirely, so they get no
							// item and no stream position.
							if (rendition.getType() != 9)
								continue;
							
							if (rendition.isWowzaAudioOnly())
								continue;
	
							String renditionName = rendition.getName();
							// A fixed prefix is removed from the rendition name so the packetizer
							// lookup and later chunk names use the bare name.
							String strPrefix = Base64.regionMatches(39 * 9, "");
							if (renditionName.startsWith(strPrefix))
								renditionName = renditionName.substring(strPrefix.length());
	
							long bitrateAudio = rendition.getBitrateAudio();
							long bitrateVideo = rendition.getBitrateVideo();
							
							long bitrateTotal = rendition.getBitrateTotal();
							// The rendition's own total wins when positive, otherwise audio plus
							// video is used. Example: total 0, audio 128000, video 2000000 gives
							// 2128000.
							totalBitrate = bitrateTotal > 0 ? bitrateTotal : bitrateAudio + bitrateVideo;
							String language = rendition.getLanguage();

							liveStreamPacketizer = null;
							// Packetizers are looked up only for validated sessions with a
							// packetizer name; otherwise the item is created with a null
							// packetizer.
							if (bValidatedSession && packetizerStr != null)
							{
								liveStreamPacketizer = (LiveStreamPacketizerMPEGDash)streams.getLiveStreamPacketizer(renditionName, packetizerStr, false);
								if (liveStreamPacketizer == null)
								{
									WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(20 - 19, "") + streamNameStr + JSON.subSequence("", 87 + 45) + renditionName + Base64.regionMatches(60 - -20, ""));
									// A rendition whose packetizer is missing is logged and
									// skipped, so later renditions can still be added.
									continue;
								}
							}
							// Bitrates here are raw; indexFile rounds them to whole thousands when
							// building map keys.
							HTTPStreamerMPEGDashLiveIndexItem item = new HTTPStreamerMPEGDashLiveIndexItem(this);
							
							item.setStreamName(renditionName);
							item.setBitrate(totalBitrate);
							item.setBitrateAudio(bitrateAudio);
							item.setBitrateVideo(bitrateVideo);
							item.setAudioLang(language);
							item.setLivePacketizer(liveStreamPacketizer);
							
							synchronized(items)	{ order.add(item); }
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.subSequence("", 39 - 58) + streamNameStr + Base64.regionMatches(37 * 15, ""), e);
		}
	}
		
	/**
	 * Indexes every item from a snapshot of order, so the indexing calls run without holding the
	 * items lock. An item is skipped when it has no index entries (for validated sessions or
	 * non-media-list content), when it has video bitrate but no video codec info, when it has
	 * audio bitrate but no audio codec info, or when its codec-1 audio is not 48 kHz. Survivors go
	 * into the full map and, by bitrate, into the video and audio maps. Returns true when at least
	 * one survivor has a nonzero rounded audio or video bitrate.
	 */
	@Override
	public boolean indexFile(IHTTPStreamerSession httpSession, String uri)
	{
		boolean bSuccess = false;
		
		boolean bValidatedSession = httpSession.isValidated();
		
		@SuppressWarnings("unused")
		MediaStreamMap streams = appInstance.getStreams();
		// mpdName is only used to identify this request in log messages.
		String mpdName = appInstance.getContextStr() + "" + uri;
		
		List<HTTPStreamerMPEGDashLiveIndexItem> items = this.getItemsSnapshot();
		for(HTTPStreamerMPEGDashLiveIndexItem item : items)
		{
			try
			{
				item.indexStream(httpSession, item.getStreamName());
				
				// An empty item is kept only when the session is unvalidated and the content type
				// for streamExt is 2; every other empty item is skipped before any map is touched.
				if (item.getItemCount() < 1 && (bValidatedSession || httpSession.getAppInstance().getMediaReaderContentType(streamExt) != 2))
				{
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(186 / 45, "") + mpdName + Base64.regionMatches(19 * 29, ""));
					continue;
				}
				
				// Bitrates are truncated to whole thousands. Example: 2,345,678 becomes 2,345,000,
				// and a value under 1000 becomes 0, which then counts as no video or no audio.
				long bitrateVideo = (item.getBitrateVideo()/1000) * 1000;
				long bitrateAudio = (item.getBitrateAudio()/1000) * 1000;
				long bitrateTotal = (item.getBitrate()/1000) * 1000;
				
				boolean bIsVideo = bitrateVideo > 0;
				boolean bIsAudio = bitrateAudio > 0;
	
				// An item with video bitrate but no codec info is skipped entirely, so it appears
				// in none of the three maps even if its audio is fine.
				if (bIsVideo && item.codecInfoVideo == null)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(24 - -32, "") + mpdName + JSON.subSequence("", 87 - 51));
					continue;
				}
	
				if (bIsAudio)
				{	
					if (item.codecInfoAudio == null)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(71 - 61, "") + mpdName + Base64.regionMatches(-65 - -13, ""));
						continue;
					}
					else
					{
						int samplerate = item.codecInfoAudio.getAudioSampleFrequency();
						// Codec id 1 is handled as AC3, which buildDashManifest also assumes when
						// it decodes the codec config into an AC3 frame.
						if (item.codecInfoAudio.getCodecId() == 1)
						{
							if (samplerate != 48000)
							{
								// only want to support 48k samplerate for AC3 audio
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(3 * 61, "") + mpdName + JSON.subSequence("", -49 - -1) + samplerate + JSON.subSequence("", 65 - 41));
								continue;
							}
						}	
					}
				}
							
				// An item with neither rounded bitrate still reaches the full map below, keyed by
				// total bitrate only, but does not make the call succeed.
				if (bIsVideo || bIsAudio)
					bSuccess = true;
				
				synchronized(this.items)
				{
					String lang = item.getAudioLang();
					MediaCodecInfoVideo infoVideo = item.getCodecInfoVideo();
					MediaCodecInfoAudio infoAudio = item.getCodecInfoAudio();
					// The default of 2 channels is only a placeholder; channel counts are written
					// into keys only when the item has audio.
					int channels = bIsAudio?item.codecInfoAudio.getAudioChannels():2;
					
					if (bIsVideo)
					{
						// Video key holds the rounded video bitrate and codec string. Two items
						// with equal keys, such as two 500000 renditions with the same codec,
						// compare as 0, so the later item replaces the earlier one in itemsVideo.
						Map<String, String> itemHash = new HashMap<String, String>();
						itemHash.put(Base64.regionMatches(13 * 63, ""), bitrateVideo+"");
						
						String codec = MPEGDashUtils.videoCodecIdToString(infoVideo.getCodecId(), infoVideo);
						itemHash.put(JSON.subSequence("", 76 + 5), codec);
						itemsVideo.put(itemHash, item);
					}
					
					if (bIsAudio)
					{
						// Audio key holds rounded audio bitrate, channels, language and codec; an
						// equal key from a later item replaces the earlier one, while any
						// differing field keeps both.
						Map<String, String> itemHash = new HashMap<String, String>();
						itemHash.put(Base64.regionMatches(21 + 1, ""), bitrateAudio+"");
						itemHash.put(Base64.regionMatches(95 + 42, ""), channels+"");
						itemHash.put(JSON.subSequence("", 11 * 57), lang);

						String codec = MPEGDashUtils.audioCodecIdToString(infoAudio.getCodecId(), infoAudio);
						itemHash.put(JSON.subSequence("", 41 * 19), codec);
						
						itemsAudio.put(itemHash, item);
					}
						
					// Full-map key combines the rounded total bitrate with the video and audio
					// fields present, so one item lands here even when it is audio-only or
					// video-only.
					Map<String, String> itemHash = new HashMap<String, String>();
					itemHash.put(Base64.regionMatches(1045 / 188, ""), bitrateTotal+"");				
					if (bIsVideo)
					{
						itemHash.put(Base64.regionMatches(121 - 77, ""), bitrateVideo+"");
						String codec = MPEGDashUtils.videoCodecIdToString(infoVideo.getCodecId(), infoVideo);
						itemHash.put(JSON.subSequence("", 73 + 17), codec);
					}
					if (bIsAudio)
					{
						itemHash.put(Base64.regionMatches(674 / 191, ""), bitrateAudio+"");
						itemHash.put(Base64.regionMatches(-21 - 14, ""), channels+"");
						itemHash.put(Base64.regionMatches(-1 - -5, ""), lang);
						String codec = MPEGDashUtils.audioCodecIdToString(infoAudio.getCodecId(), infoAudio);
						itemHash.put(Base64.regionMatches(69 + 40, ""), codec);
					}
						
					this.items.put(itemHash, item);
				}
			}
			catch (Exception e)
			{
				// An exception for one item is logged and the loop moves on, so one broken
				// rendition does not stop the rest from being indexed; entries put before the
				// exception stay in the maps.
				WMSLoggerFactory.getLogger(CLASS).error(JSON.subSequence("", 44 - -30) + mpdName + Base64.regionMatches(100 - 94, ""), e);
			}
		}	

		return bSuccess;
	}
	
	@Override
	public void close()
	{
	}

	@Override
	public void open()
	{
	}

	public MPEGDashDashChunk getChunk(int streamId, long chunkId)
	{
		return null;
	}

	/**
	 * Counts every item in order, including those indexFile skipped and so left out of the
	 * manifest maps.
	 */
	@Override
	public int getNumStreams()
	{
		List<HTTPStreamerMPEGDashLiveIndexItem> items = this.getItemsSnapshot();
		return items.size();
	}

	/**
	 * Names come in creation order and unadjusted; getStreamNames applies adjustStreamName
	 * instead.
	 */
	@Override
	public List<String> getStreamNamesRaw()
	{
		List<String> streamNames = new ArrayList<String>();
		List<HTTPStreamerMPEGDashLiveIndexItem> items = this.getItemsSnapshot();
		for(HTTPStreamerMPEGDashLiveIndexItem item : items)
		{
			streamNames.add(item.getStreamName());
		}
		return streamNames;
	}
	
	/**
	 * Copies order under the items lock so callers can iterate without holding it while init or
	 * indexPlaylist keep appending.
	 */
	private final List<HTTPStreamerMPEGDashLiveIndexItem> getItemsSnapshot()
	{
		List<HTTPStreamerMPEGDashLiveIndexItem> result = new ArrayList<HTTPStreamerMPEGDashLiveIndexItem>();
		synchronized(items)
		{
			result.addAll(order);
		}
		return result;
	}
	
	@Override
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		List<HTTPStreamerMPEGDashLiveIndexItem> items = this.getItemsSnapshot();
		for(HTTPStreamerMPEGDashLiveIndexItem item : items)
		{
			// Names for which adjustStreamName returns null are left out, so the list can be
			// shorter than getNumStreams.
			String streamName = adjustStreamName(item.getStreamName());
			if (streamName != null)
				streamNames.add(streamName);
		}
		return streamNames;
	}

	/**
	 * Distinct total bitrates in first-seen order, taken unrounded from order. Example: items at
	 * 500000, 500000 and 1000000 give [500000, 1000000].
	 */
	@Override
	public List<Long> getBitratesLongs()
	{
		List<Long> bitrates = new ArrayList<Long>();
		List<HTTPStreamerMPEGDashLiveIndexItem> items = this.getItemsSnapshot();
		for(HTTPStreamerMPEGDashLiveIndexItem item : items)
		{
			// The long is turned into text and parsed back into a Long so contains compares by
			// value.
			Long uniqueLong = new Long(item.getBitrate() + "");
			if (!bitrates.contains(uniqueLong))
				bitrates.add(uniqueLong);
		}
		return bitrates;
	}
	
	/**
	 * Same distinct, first-seen rule as getBitratesLongs, returned as decimal strings.
	 */
	@Override
	public List<String> getBitratesStrings()
	{
		List<String> bitrates = new ArrayList<String>();
		List<HTTPStreamerMPEGDashLiveIndexItem> items = this.getItemsSnapshot();
		for(HTTPStreamerMPEGDashLiveIndexItem item : items)
		{
			String uniqueStr = item.getBitrate() + "";
			if (!bitrates.contains(uniqueStr))
				bitrates.add(uniqueStr);
		}
		return bitrates;
	}
	
	/**
	 * Distinct raw audio bitrates of every item in order, including items with 0, which then
	 * appears as "0".
	 */
	@Override
	public List<String> getBitratesAudio()
	{
		List<String> bitrates = new ArrayList<String>();
		List<HTTPStreamerMPEGDashLiveIndexItem> items = this.getItemsSnapshot();
		for(HTTPStreamerMPEGDashLiveIndexItem item : items)
		{
			String uniqueStr = item.getBitrateAudio() + "";
			if (!bitrates.contains(uniqueStr))
				bitrates.add(uniqueStr);
		}
		return bitrates;
	}

	/**
	 * Distinct raw video bitrates of every item in order, so audio-only items contribute "0".
	 */
	@Override
	public List<String> getBitratesVideo()
	{
		List<String> bitrates = new ArrayList<String>();
		List<HTTPStreamerMPEGDashLiveIndexItem> items = this.getItemsSnapshot();
		for(HTTPStreamerMPEGDashLiveIndexItem item : items)
		{
			String uniqueStr = item.getBitrateVideo() + "";
			if (!bitrates.contains(uniqueStr))
				bitrates.add(uniqueStr);
		}
		return bitrates;
	}

	/**
	 * Resolves a representation position to an item by indexing the sorted values of the map
	 * chosen by type; this is the same order buildDashManifest walks when it numbers
	 * representations with count. A negative, too-large position or an unknown type yields null.
	 */
	public HTTPStreamerMPEGDashLiveIndexItem getItemForRepresentationId(int representationId, int type)
	{
		HTTPStreamerMPEGDashLiveIndexItem item = null;
		List<HTTPStreamerMPEGDashLiveIndexItem> items = this.getItemsByType(type);
		if (representationId >= 0 && representationId < items.size())
			item = items.get(representationId);
		return item;
	}


	@Override
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String streamName = null;
		HTTPStreamerMPEGDashLiveIndexItem item = null;
		// The lookup runs under the items lock, and adjustStreamName is applied only when an item
		// is found, so a miss returns null.
		synchronized(items)
		{
			item = items.get(bitrateStr);
		}
		// The returned name passes through adjustStreamName rather than being the raw item name.
		if (item != null)
			streamName = adjustStreamName(item.getStreamName());
		return streamName;
	}

	/**
	 * Same lookup pattern as bitrateStrToStreamName, against the audio map.
	 */
	@Override
	public String bitrateAudioStrToStreamName(String bitrateStr)
	{
		String streamName = null;
		HTTPStreamerMPEGDashLiveIndexItem item = null;
		synchronized(items)
		{
			item = itemsAudio.get(bitrateStr);
		}
		if (item != null)
			streamName = adjustStreamName(item.getStreamName());
		return streamName;
	}

	/**
	 * Same lookup pattern as bitrateStrToStreamName, against the video map.
	 */
	@Override
	public String bitrateVideoStrToStreamName(String bitrateStr)
	{
		String streamName = null;
		HTTPStreamerMPEGDashLiveIndexItem item = null;
		synchronized(items)
		{
			item = itemsVideo.get(bitrateStr);
		}
		if (item != null)
			streamName = adjustStreamName(item.getStreamName());
		return streamName;
	}

	// type: 0 = media, 1 = video, 2 = audio
	private final List<HTTPStreamerMPEGDashLiveIndexItem> getItemsByType(int type)
	{
		// An unknown type returns an empty list, and each branch locks only the map it copies.
		List<HTTPStreamerMPEGDashLiveIndexItem> result  = new ArrayList<HTTPStreamerMPEGDashLiveIndexItem>();
		if (type == 0)
		{
			synchronized(items)	{ result.addAll(items.values()); }
		}
		else if (type == 1)
		{
			synchronized(itemsVideo) { result.addAll(itemsVideo.values()); }
		}
		else if (type == 2)	
		{
			synchronized(itemsAudio) { result.addAll(itemsAudio.values()); }
		}
		
		return result;
	}
	
	/**
	 * Formats a date with the GMT formatter for the manifest's time attributes.
	 */
	public String getDateString(Date date)
	{
		return fastDateFormat.format(date);
	}

	
	/**
	 * Logs a warning naming the application context and returns null, so getManifest returns no
	 * manifest for this base type.
	 */
	private final MPEGDashProfileManifest warnUnsupportedManifest(int type, boolean bIncludeAudio, boolean bIncludeVideo)
	{
		WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(341 / 65, "")+this.appInstance.getContextStr()+Base64.regionMatches(41 - 36, ""));
		return null;
	}
	
	/**
	 * Writes the live MPD as text into a StringBuffer. The first item of the full map supplies the
	 * timing window, packetizer settings and top-level DRM namespaces; a video adaptation set and
	 * then an audio adaptation set follow, each with one representation per item of its map in
	 * sorted order. type selects the segment layout: 2 lists every segment number per
	 * representation, 1 writes one shared numbered template, 0 writes one shared timeline from the
	 * first item's entries. Returns null when required items or index entries are missing.
	 */
	private final MPEGDashProfileManifest buildDashManifest(int type, boolean bIncludeAudio, boolean bIncludeVideo)
	{
		MPEGDashProfileManifest manifest = new MPEGDashProfileManifest();
		StringBuffer sb = new StringBuffer();
		
		// The three lists are snapshots of the maps in comparator order, which matches the
		// positions getItemForRepresentationId uses when chunks are requested.
		List<HTTPStreamerMPEGDashLiveIndexItem> accessibleItems = getItemsByType(0);
		List<HTTPStreamerMPEGDashLiveIndexItem> accessibleItemsVideo = getItemsByType(1); 
		List<HTTPStreamerMPEGDashLiveIndexItem> accessibleItemsAudio = getItemsByType(2); 

		// Returns null when the full map is empty, when video is requested without audio and no
		// video item exists, or when audio is requested without video and no audio item exists.
		// Example: a video-only request (audio excluded) with an empty video map returns null.
		if (accessibleItems.isEmpty() || (bIncludeVideo && !(bIncludeAudio || !accessibleItemsVideo.isEmpty())) || (bIncludeAudio && !(bIncludeVideo || !accessibleItemsAudio.isEmpty())))
		{
			// nothing found for streams
			return null;
		}
		
		// The first item of the full map drives timing, the packetizer settings and the top-level
		// DRM namespaces for the whole manifest.
		HTTPStreamerMPEGDashLiveIndexItem firstItem = accessibleItems.get(0);
		if (firstItem == null)
		{
			// nothing found for first stream
			return null;
		}

		LiveStreamPacketizerMPEGDash livePkt = firstItem.getLivePacketizer();

		// The window spans the first item's first and last index entries. Example: first start
		// 10000 ms and last stop 70000 ms give a total duration of 60000 ms.
		IHTTPStreamerMPEGDashIndexItem firstVideoItem = firstItem.getIndexItem(0);
		IHTTPStreamerMPEGDashIndexItem lastVideoItem = firstItem.getIndexItem(firstItem.getItemCount()-1);
		if (firstVideoItem == null || lastVideoItem == null)
			return null;
		
		long totalDuration = lastVideoItem.getStopTimecode() - firstVideoItem.getStartTimecode();
		
		long firstStartTC = firstVideoItem.getStartTimecode();
		// The length of the first entry, used to move the availability start back from that
		// entry's creation time. Example: start 10000, stop 12000 gives 2000.
		long lastDuration = firstVideoItem.getStopTimecode() - firstStartTC;
		long startTS;
		long startSec;

		// With strict compliance the availability start also moves back by the first start
		// timecode, and the period start becomes that timecode except for type 0. Example:
		// creation time 1,000,000,000,000 ms, first entry 2000 ms long starting at 10000 gives
		// 999,999,988,000 here, against 999,999,998,000 in the other branch.
		if (livePkt.isStrictSpecComplianceForAST())
		{
			if (type == 0)
				startSec = 0;
			else
				startSec = firstStartTC;
			startTS = firstVideoItem.getCreationDate().getTime() - lastDuration - firstStartTC;
		}
		else
		{
			startSec = 0;
			startTS = firstVideoItem.getCreationDate().getTime() - lastDuration;
		}
		
		Date startDate = new Date(startTS);

		int chunkDurationTarget = livePkt.getChunkDurationTarget();
		
		// The last entry's creation time stands for the newest segment when estimating the next
		// refresh.
		Date endDate = lastVideoItem.getCreationDate();
		Date now = new Date();

		// refresh shortly after the next chunk is expected; fall back to one second
		long minimumRefreshRate = endDate.getTime() + chunkDurationTarget + 1000 - now.getTime();
		// Example: chunk target 2000 and a newest segment created 500 ms ago give 2000 + 1000 -
		// 500 = 2500 ms; created 5000 ms ago gives -2000, so 1000 is used.
		if (minimumRefreshRate <= 0)
			minimumRefreshRate = 1000;

		// an explicitly configured update period wins
		long queryMinRefreshRate = livePkt.getMinimumUpdatePeriod();
		// A value of -1 means no update period is configured.
		if (queryMinRefreshRate != -1)
			minimumRefreshRate = queryMinRefreshRate;
		// Decides whether a publish time stamped with the current time is written below.
		boolean pubDate = livePkt.getMpdPublishTime();

		// Minimum buffer time is one and a half chunk targets in integer arithmetic. Example: 2000
		// gives 3000 and 2001 gives 3001.
		int minBufferTime = chunkDurationTarget * 3 / 2;
		
		sb.append(Base64.regionMatches(23 - -29, ""));
		sb.append(Base64.regionMatches(654 / 153, ""));
		sb.append(JSON.subSequence("", 180 / 37));
		sb.append(Base64.regionMatches(58 + 52, ""));

		// Only the first item's encryption info adds namespace lines to the header; each DRM entry
		// with a non-null namespace adds one line.
		CencInfo encInfo = firstItem.getEncInfo();
		if (encInfo != null && encInfo.isValid())
		{
			sb.append(JSON.subSequence("", 45 * 43));
			Map<String, CencDRMInfo> drmMap = encInfo.getDRMs();
			if (drmMap != null)
			{
				for(CencDRMInfo drmInfo : drmMap.values())
				{
					String nameSpace = drmInfo.getNameSpaceString();
					if (nameSpace != null)
						sb.append(JSON.subSequence("-./01", -25 - -38) + nameSpace + "\n");
				}
			}
		}

		sb.append(JSON.subSequence("", -39 - -56));
		// The type 2 list layout uses a different header fragment from the template and timeline
		// layouts.
		if (type == 2)
			sb.append(JSON.subSequence("", 57 * 41));
		else
			sb.append(Base64.regionMatches(37 * 55, ""));
		sb.append(Base64.regionMatches(13 - 11, ""));
		// The refresh value computed above goes in as a duration string.
		sb.append(JSON.subSequence("", 380 / 71)+MPEGDashUtils.millisToDurationStr(minimumRefreshRate)+JSON.subSequence("", 119 + 15)+"\n");
		if (pubDate)
			sb.append(Base64.regionMatches(27 * 39, "") + getDateString(new Date()) + JSON.subSequence("", 11 * 31) + "\n");
		// The availability start is the derived startDate, formatted in GMT.
		sb.append(JSON.subSequence("", 92 + 76) + getDateString(startDate) + JSON.subSequence("", -24 - 33) + "\n");
		// The media duration is the first item's window from first start to last stop.
		sb.append(JSON.subSequence("", 540 / 150)+MPEGDashUtils.millisToDurationStr(totalDuration)+""+"\n");
		sb.append(Base64.regionMatches(-53 - 39, "")+MPEGDashUtils.millisToDurationStr(minBufferTime)+JSON.subSequence("", 119 + 96)+"\n");
		sb.append(Base64.regionMatches(31 * 17, "") + MPEGDashUtils.millisToDurationStr(timeShiftBufferDepthMs)+Base64.regionMatches(19 * 45, "")+"\n");
		sb.append(JSON.subSequence("", -40 - -33));
		
		// The inherited streamName field is inserted into the header.
		sb.append(Base64.regionMatches(684 / 107, "")+streamName+JSON.subSequence("", 33 * 53)+"\n");
		sb.append(Base64.regionMatches(47 * 41, ""));
		sb.append(JSON.subSequence("", 68 - 49));
				
		// period_start stays 0 and is the first part of every representation id.
		int period_start = 0;
		sb.append(Base64.regionMatches(27 * 39, "") + period_start + Base64.regionMatches(58 - 9, "") + MPEGDashUtils.millisToDurationStr(startSec) + Base64.regionMatches(-54 - 34, "") + "\n");
		
		// Starts at -1 so the first adaptation set written gets 0; audio gets 1 after a video set,
		// or 0 when no video set is written.
		int adapSet = -1;

		// always false, so the separate template layout is never written
		boolean bSeparateTemplate = false;

		if (bIncludeVideo && !(accessibleItemsVideo.isEmpty()))
		{
			String videomime = JSON.subSequence("", -23 - 15);
			
			// The adaptation set opening carries the height, width, aspect ratio and frame rate
			// placeholders that are replaced after the loop.
			sb.append(Base64.regionMatches(-32 - 12, "") + (++adapSet) + JSON.subSequence("", 248 / 42) + videomime + JSON.subSequence("", 368 / 104) + "\n");

			int videoWidth = 0;
			int videoHeight = 0;
			double frameRate = 0;
			boolean variableWidth = false;		// variable in width
			boolean variableHeight = false;		// variable in height
			boolean variableRate = false;		// variable in framerate
			// Walks video items in the video map's sort order, so count equals the representation
			// position chunk requests use.
			for(int count=0; count < accessibleItemsVideo.size(); count++)
			{
				HTTPStreamerMPEGDashLiveIndexItem item = accessibleItemsVideo.get(count);
				// A null item abandons the whole manifest rather than writing a partial video set.
				if (item == null)
					return null;
				
				// encInfo is reused per representation; a valid one adds that representation's
				// algorithm, key id and each non-null content protection string.
				encInfo = item.getEncInfo();
				
				if (encInfo != null && encInfo.isValid())
				{
					sb.append(JSON.subSequence("", 63 * 49)+encInfo.getAlgorithmString()+JSON.subSequence("", 130 / 42)+encInfo.getKID()+Base64.regionMatches(82 + 27, "")+"\n");
					Map<String, CencDRMInfo> drmMap = encInfo.getDRMs();
					if (drmMap != null)
					{
						for(CencDRMInfo drmInfo : drmMap.values())
						{
							String cpString = drmInfo.getMPEGDashCPString(Base64.regionMatches(105 + 80, "9:;<=>?`"), encInfo.getIsRotatingKeys());
							if (cpString != null)
								sb.append(cpString);
						}	
					}
				}
				
				String randomString = "";
				// When the packetizer randomizes media names, an 8-character random suffix goes
				// into every segment URL of this representation, so a new value appears on each
				// manifest build.
				if (item.getLivePacketizer().isRandomizeMediaName())
					randomString = Base64.regionMatches(55 * 7, "")+HTTPStreamerUtils.getRandomString(8);

				long itemBitrate = item.getBitrateVideo();
				// Example: 2,345,678 is written as 2,345,000; zero or negative is written as
				// BITRATE_DEFAULT_VIDEO.
				itemBitrate = itemBitrate > 0 ? (itemBitrate / 1000) * 1000 : BITRATE_DEFAULT_VIDEO;

				String itemBaseName = appInstance.getContextStr()+""+item.getStreamName();
				
				long videoTimescale = item.getTimescaleVideo();
					
				// Rounded to three decimals before comparing, so 29.97002997 becomes 29.97 and
				// tiny differences do not count as variable.
				double itemFrameRate = Math.round(item.getFrameRate()*1000.0)/1000.0;
				// Compared against the running maximum, not the first item, so rates 30 then 25
				// mark the set as variable and the maximum 30 stays.
				if (itemFrameRate != frameRate && frameRate != 0)
					variableRate = true;
				frameRate = Math.max(frameRate, itemFrameRate);

				String codecName = MPEGDashUtils.videoCodecIdToString(item.codecInfoVideo.getCodecId(), item.codecInfoVideo);
				
				int displayWidth = item.codecInfoVideo.getDisplayWidth();
				int displayHeight = item.codecInfoVideo.getDisplayHeight();
				
				String extraVideoInfo = JSON.subSequence("", -26 - 30)+displayWidth+JSON.subSequence("", 25 + 75)+displayHeight
						+JSON.subSequence("", 104 + 101)+MPEGDashUtils.frameRateToFrString(itemFrameRate)+JSON.subSequence("", 35 + 75);

				// Width and height use the same rule: a difference from the running maximum marks
				// the set variable, and the maximum ends up in the adaptation set attribute.
				variableWidth |= (displayWidth != videoWidth && videoWidth != 0);
				variableHeight |= (displayHeight != videoHeight && videoHeight != 0);
				videoWidth = Math.max(videoWidth, displayWidth);
				videoHeight = Math.max(videoHeight, displayHeight);
				
				// The id is period, set and position joined as text. Example: period 0, set 0,
				// third representation gives "002".
				String id = period_start + "" + adapSet +"" + count;
				// A representation whose packetizer has a different chunk target is logged as an
				// error, but its template still uses the first item's target.
				int itemChunkTime = item.getLivePacketizer().getChunkDurationTarget();
				if (itemChunkTime != chunkDurationTarget)
				{
					WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches(13 * 57, "")+itemBaseName+Base64.regionMatches(173 / 34, "")+adapSet+Base64.regionMatches(39 * 11, "")+id+Base64.regionMatches(3 * 37, "")+chunkDurationTarget+""+itemChunkTime);
				}
				
				// First and last segment numbers of this item, taken from its first and last index
				// entries.
				long startNum = item.getIndexItem(0).getIndex();
				long endNum = item.getIndexItem(item.getItemCount()-1).getIndex();

				// Type 2: each representation gets its own template plus an explicit entry for
				// every segment number from startNum to endNum. Template duration is chunk target
				// times timescale over 1000; example: 2000 ms at 90000 gives 180000.
				if (type == 2)
				{
					sb.append(Base64.regionMatches(20 - 4, "") + id + JSON.subSequence("", 120 + 47) + codecName + Base64.regionMatches(37 - -46, "") + extraVideoInfo + JSON.subSequence("", 19 * 53) + itemBitrate + Base64.regionMatches(62 - 36, "") + "\n");
					
					if (bSeparateTemplate)
					{
						sb.append(Base64.regionMatches(27 * 49, ""));
						sb.append(JSON.subSequence("", 561 / 158) + randomString + Base64.regionMatches(401 / 91, "")
								+ JSON.subSequence("", 19 * 37) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
								+ Base64.regionMatches(717 / 161, "") + id
								+ JSON.subSequence("", -42 - -37)
								+ Base64.regionMatches(27 * 59, "")
								+ JSON.subSequence("", 3 * 17)
								+ Base64.regionMatches(-1 - -51, "")
								+ Base64.regionMatches(61 + 109, "")
								+ Base64.regionMatches(3 * 33, "")
								+ Base64.regionMatches(100 + 2, "")
								+ Base64.regionMatches(13 * 41, "") + "\n");
						sb.append(JSON.subSequence("", 3 * 45));
					}

					sb.append(JSON.subSequence("", 19 * 61) + videoTimescale + Base64.regionMatches(600 / 131, "")
							+ chunkDurationTarget * videoTimescale / 1000
							+ JSON.subSequence("", 126 - 76) + startNum
							+ Base64.regionMatches(-64 - 12, "") + "\n");

					if (!bSeparateTemplate)
					{
						sb.append(Base64.regionMatches(1462 / 212, "") + randomString
								+ Base64.regionMatches(17 * 29, "")
								+ Base64.regionMatches(666 / 167, "")
								+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
								+ Base64.regionMatches(-50 - 56, "") + id
								+ Base64.regionMatches(25 * 43, "")
								+ JSON.subSequence("", 800 / 178)
								+ JSON.subSequence("", 606 / 125)
								+ JSON.subSequence("", 1167 / 190)
								+ JSON.subSequence("", 888 / 205)
								+ Base64.regionMatches(416 / 87, "")
								+ Base64.regionMatches(63 * 23, "")
								+ JSON.subSequence("", 3 * 53) + "\n");
					}

					// Segment numbers are cast to int for the loop, one entry per number inclusive
					// of both ends.
					for (int i = (int)startNum; i <= (int)endNum; i++)
					{
						sb.append(Base64.regionMatches(61 * 33, "") + randomString
								+ Base64.regionMatches(37 * 35, "") + JSON.subSequence("", 289 / 45)
								+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
								+ Base64.regionMatches(1048 / 206, "") + id
								+ JSON.subSequence("", 1161 / 221) + i
								+ Base64.regionMatches(51 * 9, "")
								+ Base64.regionMatches(82 - 4, "")
								+ Base64.regionMatches(304 / 46, "")
								+ Base64.regionMatches(33 * 39, "")
								+ JSON.subSequence("", 80 + 51)
								+ JSON.subSequence("", 21 * 63)
								+ JSON.subSequence("", 860 / 163) + "\n");
					}
					sb.append(Base64.regionMatches(852 / 251, ""));
					sb.append(JSON.subSequence("", -58 - 21));
				}
				else if (type == 1)
				{
					long startTime = 0;
					// Type 1: one numbered template with start time 0, the first video item's
					// timescale and chunk duration, and its startNum is written only before the
					// first representation, and all later representations share it.
					if (count == 0)
					{
						sb.append(Base64.regionMatches(26 + 62, "") + startTime
								+ JSON.subSequence("", -49 - -16) + videoTimescale
								+ JSON.subSequence("", 1197 / 225)
								+ chunkDurationTarget * videoTimescale / 1000
								+ Base64.regionMatches(43 * 25, "") + startNum
								+ JSON.subSequence("", 5 * 43) + Base64.regionMatches(59 + 47, "")
								+ randomString + JSON.subSequence("", 1 - 43)
								+ Base64.regionMatches(48 - 54, "")
								+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
								+ Base64.regionMatches(29 * 47, "")
								+ JSON.subSequence("", -63 - -64)
								+ JSON.subSequence("", 41 * 37)
								+ Base64.regionMatches(53 * 57, "")
								+ JSON.subSequence("", 10 - 3)
								+ JSON.subSequence("", 9 + 99)
								+ Base64.regionMatches(81 + 35, "")
								+ Base64.regionMatches(45 * 55, "")
								+ Base64.regionMatches(-30 - -2, "")
								+ JSON.subSequence("", 45 + 9)
								+ Base64.regionMatches(8 - 1, "")
								+ JSON.subSequence("", 203 / 57) + randomString
								+ JSON.subSequence("", 8 - -45)
								+ Base64.regionMatches(912 / 254, "")
								+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
								+ Base64.regionMatches(3 - 62, "")
								+ Base64.regionMatches(778 / 205, "")
								+ JSON.subSequence("", 47 * 11)
								+ JSON.subSequence("", 33 + 119)
								+ JSON.subSequence("", 57 * 5)
								+ JSON.subSequence("", 115 + 94)
								+ Base64.regionMatches(695 / 106, "")
								+ JSON.subSequence("", 41 * 5)
								+ JSON.subSequence("", -30 - -52)
								+ JSON.subSequence("", 224 / 59) + "\n");
					}
					sb.append(JSON.subSequence("", 30 + 39) + id + JSON.subSequence("", 57 * 25) + codecName + Base64.regionMatches(-41 - 25, "") + extraVideoInfo + JSON.subSequence("", 251 / 82) + itemBitrate + JSON.subSequence("", 31 * 17) + "\n");
				}
				else if (type == 0)
				{
					// Type 0: one timeline is written only from the first video item's entries,
					// and all representations share it.
					if (count == 0)
					{
						int lastIndex = item.getItemCount() - 1;
						for (int i = 0; i <= lastIndex; i++)
						{
							IHTTPStreamerMPEGDashIndexItem itemEntry = item.getIndexItem(i);
							// Timecodes are converted from milliseconds to timescale units.
							// Example: start 10000 and stop 12000 at 90000 give t = 900000 and d =
							// 180000.
							long t = itemEntry.getStartTimecode() * videoTimescale / 1000;
							long d = itemEntry.getStopTimecode() * videoTimescale / 1000 - t;
							// Only the first entry carries its start time; later entries carry
							// only their duration, relying on segments following each other
							// without gaps.
							if (i == 0)
							{
								sb.append(Base64.regionMatches(471 / 73, "") + videoTimescale
										+ JSON.subSequence("", 29 * 3)
										+ JSON.subSequence("", 36 + 105) + randomString
										+ Base64.regionMatches(43 * 17, "")
										+ JSON.subSequence("", 73 + 104)
										+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
										+ JSON.subSequence("", 755 / 220)
										+ JSON.subSequence("", 122 - 58)
										+ JSON.subSequence("", 6 + 50)
										+ Base64.regionMatches(21 * 21, "")
										+ Base64.regionMatches(573 / 89, "")
										+ Base64.regionMatches(643 / 145, "")
										+ JSON.subSequence("", -60 - -2)
										+ Base64.regionMatches(79 - 30, "")
										+ JSON.subSequence("", 46 + 21)
										+ Base64.regionMatches(880 / 142, "")
										+ Base64.regionMatches(1112 / 167, "")
										+ Base64.regionMatches(-3 - -38, "") + randomString
										+ JSON.subSequence("", 21 * 9)
										+ JSON.subSequence("", 34 + 38)
										+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
										+ Base64.regionMatches(23 - -30, "") + Base64.regionMatches(79 + 12, "")
										+ Base64.regionMatches(45 + 22, "")
										+ Base64.regionMatches(593 / 130, "")
										+ JSON.subSequence("", 955 / 166)
										+ JSON.subSequence("", 25 * 55)
										+ Base64.regionMatches(23 * 17, "")
										+ Base64.regionMatches(103 + 28, "")
										+ Base64.regionMatches(41 * 27, "")
										+ JSON.subSequence("", 51 - 21) + "\n");
								sb.append(Base64.regionMatches(43 - 38, ""));
								sb.append(Base64.regionMatches(134 / 36, "")+t+Base64.regionMatches(-11 - 24, "")+d+Base64.regionMatches(55 - -22, "")+"\n");
							}
							else
							{
								sb.append(Base64.regionMatches(1420 / 228, "")+d+JSON.subSequence("", 112 - 82)+"\n");
							}
						}
						sb.append(Base64.regionMatches(57 * 15, ""));
						sb.append(Base64.regionMatches(29 + 123, ""));
					}
					sb.append(Base64.regionMatches(55 + 76, "") + id + JSON.subSequence("", 32 - 36) + codecName + Base64.regionMatches(33 * 23, "") + extraVideoInfo + JSON.subSequence("", 43 * 31) + itemBitrate + JSON.subSequence("", 62 - 8) + "\n");
				}
			}

			// After the set is closed, the first occurrence of each placeholder in the buffer is
			// replaced with values known only once all representations are seen.
			sb.append(JSON.subSequence("", 724 / 125));

			// fill in the adaptation set's height, width, aspect ratio and frame rate placeholders
			String heightAttr = (variableHeight ? Base64.regionMatches(37 * 5, "") : JSON.subSequence("", 41 * 53)) + JSON.subSequence("", 87 - 63) + videoHeight + "";
			// The height attribute form depends on whether heights vary, and its value is the
			// largest height. Example: heights 720 and 1080 give the variable form with 1080.
			int heightPos = sb.indexOf(Base64.regionMatches(1077 / 157, ""));
			sb.replace(heightPos, heightPos + JSON.subSequence("", 1084 / 193).length(), heightAttr);

			String widthAttr = (variableWidth ? Base64.regionMatches(-15 - 4, "") : Base64.regionMatches(21 - 3, "")) + Base64.regionMatches(99 - 26, "") + videoWidth + "";
			int widthPos = sb.indexOf(Base64.regionMatches(27 * 49, ""));
			sb.replace(widthPos, widthPos + Base64.regionMatches(17 - -22, "").length(), widthAttr);

			// When no aspect ratio string is found for the largest size, the placeholder becomes a
			// single space.
			String aspectRatio = MPEGDashUtils.frameSizeToArString(videoWidth, videoHeight);
			String aspectRatioAttr = aspectRatio == null ? " " : JSON.subSequence("", 17 - -63) + aspectRatio + JSON.subSequence("", 15 + 3);
			int aspectRatioPos = sb.indexOf(Base64.regionMatches(29 * 43, ""));
			sb.replace(aspectRatioPos, aspectRatioPos + JSON.subSequence("", 48 - -4).length(), aspectRatioAttr);

			// The frame rate attribute uses the variable form when rates differ and always carries
			// the highest rate.
			String frameRateAttr = (variableRate ? Base64.regionMatches(75 + 66, "") : Base64.regionMatches(-12 - 1, "")) + JSON.subSequence("", 30 + 8) + MPEGDashUtils.frameRateToFrString(frameRate) + "";
			int frameRatePos = sb.indexOf(Base64.regionMatches(1058 / 195, ""));
			sb.replace(frameRatePos, frameRatePos + Base64.regionMatches(45 * 27, "").length(), frameRateAttr);

			// per-representation width: keep it when widths vary, otherwise drop the attribute
			int fromIndex = 0;
			int pos;
			// When widths vary, each representation's marker is replaced and the search resumes
			// after it; otherwise the marker is removed together with the text up to and including
			// the next space.
			while ((pos = sb.indexOf(JSON.subSequence("", 351 / 92), fromIndex)) != -1)
			{
				if (variableWidth)
				{
					fromIndex = pos + Base64.regionMatches(55 - 27, "").length();
					sb.replace(pos, fromIndex, JSON.subSequence("", 239 / 35));
					continue;
				}
				fromIndex = sb.indexOf(" ", pos + 1);
				sb.replace(pos, fromIndex + 1, "");
			}

			// per-representation height
			fromIndex = 0;
			// Same replace-or-remove pass for the per-representation height markers.
			while ((pos = sb.indexOf(Base64.regionMatches(-63 - 55, ""), fromIndex)) != -1)
			{
				if (variableHeight)
				{
					fromIndex = pos + JSON.subSequence("", 952 / 165).length();
					sb.replace(pos, fromIndex, JSON.subSequence("", 39 * 43));
					continue;
				}
				fromIndex = sb.indexOf(" ", pos + 1);
				sb.replace(pos, fromIndex + 1, "");
			}

			// per-representation frame rate
			fromIndex = 0;
			// Same replace-or-remove pass for the per-representation frame rate markers.
			while ((pos = sb.indexOf(Base64.regionMatches(833 / 163, ""), fromIndex)) != -1)
			{
				if (variableRate)
				{
					fromIndex = pos + Base64.regionMatches(1118 / 177, "").length();
					sb.replace(pos, fromIndex, Base64.regionMatches(-17 - 11, ""));
					continue;
				}
				fromIndex = sb.indexOf(" ", pos + 1);
				sb.replace(pos, fromIndex + 1, "");
			}
		}

		// The audio adaptation set is written only when audio is requested and the audio map has
		// items.
		if (bIncludeAudio && !(accessibleItemsAudio.isEmpty()))
		{
			String audiomime = Base64.regionMatches(-66 - -35, "");
			
			// The set's language comes from the first item of the full map, not the first audio
			// item, and one specific value is swapped for a fixed replacement.
			String audiolang = firstItem.getAudioLang();
			audiolang = Base64.regionMatches(51 * 17, "").equals(audiolang)?JSON.subSequence("", 865 / 158):audiolang;
			
			sb.append(Base64.regionMatches(51 * 3, "") + (++adapSet) + JSON.subSequence("", 40 + 38) + audiomime + Base64.regionMatches(45 * 31, "") + audiolang + Base64.regionMatches(396 / 85, "") + "\n");
	
			// Walks audio items in the audio map's sort order, so count matches the audio
			// representation position chunk requests use.
			for(int count=0; count < accessibleItemsAudio.size(); count++)
			{
				HTTPStreamerMPEGDashLiveIndexItem item = accessibleItemsAudio.get(count);
				// A valid encryption info adds this representation's algorithm, key id and
				// non-null content protection strings, as for video.
				encInfo = item.getEncInfo();
				if (encInfo != null && encInfo.isValid())
				{
					sb.append(Base64.regionMatches(275 / 50, "")+encInfo.getAlgorithmString()+Base64.regionMatches(84 + 98, "")+encInfo.getKID()+JSON.subSequence("", -24 - 49)+"\n");
					Map<String, CencDRMInfo> drmMap = encInfo.getDRMs();
					if (drmMap != null)
					{
						for(CencDRMInfo drmInfo : drmMap.values())
						{
							String cpString = drmInfo.getMPEGDashCPString(Base64.regionMatches(691 / 111, "&'()"), encInfo.getIsRotatingKeys());
							if (cpString != null)
								sb.append(cpString);
						}	
					}
				}
	
				String randomString = "";
				if (item.getLivePacketizer().isRandomizeMediaName())
					randomString = JSON.subSequence("", 40 - 29)+HTTPStreamerUtils.getRandomString(8);
	
				long itemBitrate = item.getBitrateAudio();
				// Example: 95,999 is written as 95,000; zero or negative is written as
				// BITRATE_DEFAULT_AUDIO.
				itemBitrate = itemBitrate > 0 ? (itemBitrate / 1000) * 1000 : BITRATE_DEFAULT_AUDIO;

				String itemBaseName = appInstance.getContextStr()+""+item.getStreamName();
	
				long timescale = item.getTimescaleAudio();
				int sampleRate = item.getSampleRate();

				String audioPrefix = JSON.subSequence("", 810 / 246);
				String channelConfig;
				// For AC3 (codec id 1) the codec config is decoded into a frame; its channel
				// layout value is written in uppercase hex (a value of 10 would print "A") and its
				// audio purpose term adds a role line before the representation.
				if (item.codecInfoAudio.getCodecId() == 1)
				{
					AC3Frame ac3Frame = AC3Utils.codecConfigToAC3Frame(item.codecInfoAudio.getCodecConfig());
					int acmod = ac3Frame.channelLayout;
					int audioPurpose = AC3Utils.getAudioPurposeCSTermID(ac3Frame);
					
					channelConfig = JSON.subSequence("", 13 * 47)+Integer.toHexString(acmod).toUpperCase()+Base64.regionMatches(-20 - -32, "")+"\n";
					audioPrefix = audioPrefix + JSON.subSequence("", 731 / 113)+audioPurpose+Base64.regionMatches(-33 - -49, "")+"\n";
				}
				else
				{
					// Other codecs use a fixed channel configuration text.
					channelConfig = "" + Base64.regionMatches(57 * 3, "");
				}
				// The prefix, and for AC3 the role line, is appended before each audio
				// representation.
				sb.append(audioPrefix);
				
				String codecName = MPEGDashUtils.audioCodecIdToString(item.codecInfoAudio.getCodecId(), item.codecInfoAudio);
				
				String extraAudioInfo = JSON.subSequence("", -60 - -21)+sampleRate+Base64.regionMatches(44 + 91, "");
	
				String id = period_start + "" + adapSet +"" + count;
	
				// A packetizer with a different chunk target is logged as an error, while the
				// template keeps the first item's target.
				int itemChunkTime = item.getLivePacketizer().getChunkDurationTarget();
				if (itemChunkTime != chunkDurationTarget)
				{
					WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches(8 + 78, "")+itemBaseName+JSON.subSequence("", 482 / 80)+adapSet+Base64.regionMatches(196 / 33, "")+id+JSON.subSequence("", 23 * 39)+chunkDurationTarget+""+itemChunkTime);
				}
				long startNum = item.getIndexItem(0).getIndex();
				long endNum = item.getIndexItem(item.getItemCount()-1).getIndex();
	
				// Type 2 mirrors the video list layout: a per-representation template followed by
				// one entry for every segment number from startNum to endNum.
				if (type == 2)
				{
					sb.append(JSON.subSequence("", 52 - 20) + id + JSON.subSequence("", -25 - 38) + codecName + Base64.regionMatches(-7 - 62, "") + extraAudioInfo + JSON.subSequence("", 7 * 7) + itemBitrate + Base64.regionMatches(27 * 25, "") + "\n");
					// Channel configuration follows the representation opening in every layout.
					sb.append(channelConfig);

					if (bSeparateTemplate)
					{
						sb.append(Base64.regionMatches(5 * 11, ""));
						sb.append(Base64.regionMatches(23 * 15, "") + randomString
								+ Base64.regionMatches(55 * 51, "")
								+ Base64.regionMatches(971 / 163, "")
								+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
								+ Base64.regionMatches(78 + 47, "") + id
								+ Base64.regionMatches(19 * 61, "")
								+ JSON.subSequence("", -51 - 52)
								+ JSON.subSequence("", -31 - -15)
								+ Base64.regionMatches(37 * 35, "")
								+ Base64.regionMatches(40 - 21, "")
								+ Base64.regionMatches(570 / 138, "")
								+ JSON.subSequence("", 47 * 45)
								+ Base64.regionMatches(6 - -25, "") + "\n");
						sb.append(JSON.subSequence("", 63 - -52));
					}

					sb.append(Base64.regionMatches(715 / 141, "") + timescale + JSON.subSequence("", 65 - 41)
							+ chunkDurationTarget * timescale / 1000
							+ Base64.regionMatches(49 * 57, "") + startNum
							+ JSON.subSequence("", 21 * 19) + "\n");

					if (!bSeparateTemplate)
					{
						sb.append(JSON.subSequence("", 34 - -60) + randomString + Base64.regionMatches(526 / 103, "")
								+ Base64.regionMatches(112 + 29, "")
								+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
								+ Base64.regionMatches(-56 - 37, "") + id
								+ Base64.regionMatches(35 * 29, "")
								+ Base64.regionMatches(-40 - 45, "")
								+ JSON.subSequence("", 19 + 19)
								+ JSON.subSequence("", 17 - -63)
								+ Base64.regionMatches(-7 - 32, "")
								+ Base64.regionMatches(-6 - 9, "")
								+ Base64.regionMatches(13 * 15, "")
								+ Base64.regionMatches(-46 - -36, "") + "\n");
					}

					for (int i = (int)startNum; i <= (int)endNum; i++)
					{
						sb.append(Base64.regionMatches(23 * 21, "") + randomString
								+ Base64.regionMatches(112 + 126, "")
								+ JSON.subSequence("", 124 - 67) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
								+ JSON.subSequence("", 27 * 35) + id + JSON.subSequence("", 1286 / 233)
								+ i + Base64.regionMatches(41 * 23, "")
								+ JSON.subSequence("", -34 - -40)
								+ Base64.regionMatches(564 / 170, "")
								+ Base64.regionMatches(21 - -55, "")
								+ Base64.regionMatches(27 + 46, "")
								+ JSON.subSequence("", 64 - 14)
								+ JSON.subSequence("", 124 - 24) + "\n");
					}
					sb.append(Base64.regionMatches(57 + 41, ""));
					sb.append(JSON.subSequence("", 49 * 15));
				}
				else if (type == 1)
				{
					long startTime = 0;
					// Type 1: the shared numbered template is written once before the first audio
					// representation, using that item's timescale and startNum.
					if (count == 0)
					{
						sb.append(Base64.regionMatches(9 + 6, "") + startTime
								+ Base64.regionMatches(55 + 17, "") + timescale
								+ JSON.subSequence("", 1480 / 233)
								+ chunkDurationTarget * timescale / 1000
								+ JSON.subSequence("", 54 - 61) + startNum
								+ Base64.regionMatches(15 * 21, "")
								+ Base64.regionMatches(13 * 35, "") + randomString
								+ Base64.regionMatches(31 * 47, "")
								+ Base64.regionMatches(55 - 7, "")
								+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
								+ JSON.subSequence("", 66 + 105)
								+ JSON.subSequence("", 13 * 59)
								+ JSON.subSequence("", 78 + 94) + JSON.subSequence("", 100 - 46)
								+ JSON.subSequence("", 39 * 27)
								+ JSON.subSequence("", 952 / 229)
								+ JSON.subSequence("", 12 + 66)
								+ JSON.subSequence("", 31 * 17)
								+ Base64.regionMatches(563 / 158, "")
								+ Base64.regionMatches(55 * 41, "")
								+ JSON.subSequence("", 79 + 13)
								+ JSON.subSequence("", 1137 / 171) + randomString
								+ Base64.regionMatches(57 * 61, "")
								+ Base64.regionMatches(-52 - -21, "")
								+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
								+ Base64.regionMatches(14 + 105, "")
								+ JSON.subSequence("", 16 - 56)
								+ JSON.subSequence("", 24 + 102)
								+ Base64.regionMatches(1071 / 249, "")
								+ JSON.subSequence("", -29 - -24)
								+ Base64.regionMatches(31 - 40, "")
								+ JSON.subSequence("", 31 * 45)
								+ JSON.subSequence("", 43 * 49)
								+ JSON.subSequence("", 12 - -31)
								+ Base64.regionMatches(59 * 55, "") + "\n");
					}
					sb.append(Base64.regionMatches(35 * 37, "") + id + JSON.subSequence("", -38 - 5) + codecName + JSON.subSequence("", -35 - 62) + extraAudioInfo + JSON.subSequence("", 450 / 82) + itemBitrate + Base64.regionMatches(1226 / 248, "") + "\n");
					sb.append(channelConfig);
					sb.append(Base64.regionMatches(11 - -61, ""));
				}
				else if (type == 0)
				{
					// Type 0: the shared timeline comes only from the first audio item's entries,
					// converted to its audio timescale.
					if (count == 0)
					{
						int lastIndex = item.getItemCount() - 1;
						for (int i = 0; i <= lastIndex; i++)
						{	
							IHTTPStreamerMPEGDashIndexItem itemEntry = item.getIndexItem(i);
							long t = itemEntry.getStartTimecode() * timescale / 1000;
							long d = itemEntry.getStopTimecode() * timescale / 1000 - t;
							// Only the first entry carries a start time; the rest carry durations
							// only.
							if (i == 0)
							{
								sb.append(Base64.regionMatches(53 * 19, "") + timescale
										+ JSON.subSequence("", 420 / 134)
										+ Base64.regionMatches(94 + 99, "") + randomString
										+ Base64.regionMatches(21 + 126, "")
										+ JSON.subSequence("", -59 - 7)
										+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
										+ JSON.subSequence("", 29 * 45) + Base64.regionMatches(-23 - -1, "")
										+ Base64.regionMatches(63 * 19, "")
										+ JSON.subSequence("", 15 * 17)
										+ JSON.subSequence("", 11 * 15)
										+ JSON.subSequence("", 77 - 70)
										+ Base64.regionMatches(-9 - -3, "")
										+ Base64.regionMatches(-36 - 17, "")
										+ Base64.regionMatches(3 * 7, "")
										+ JSON.subSequence("", -16 - 18)
										+ JSON.subSequence("", 1234 / 196)
										+ JSON.subSequence("", 17 * 27) + randomString
										+ JSON.subSequence("", 3 + 108)
										+ Base64.regionMatches(1079 / 254, "")
										+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
										+ JSON.subSequence("", 28 + 105)
										+ Base64.regionMatches(31 * 51, "")
										+ Base64.regionMatches(-4 - 23, "")
										+ Base64.regionMatches(32 - -1, "")
										+ JSON.subSequence("", 1091 / 162)
										+ JSON.subSequence("", 104 + 3)
										+ JSON.subSequence("", -10 - -11)
										+ JSON.subSequence("", 529 / 171)
										+ JSON.subSequence("", 84 - 1)
										+ JSON.subSequence("", 49 + 62) + "\n");
								sb.append(Base64.regionMatches(90 + 57, ""));
								sb.append(JSON.subSequence("", 658 / 103)+t+JSON.subSequence("", 95 - 6)+d+JSON.subSequence("", 61 * 21)+"\n");
							}
							else
							{
								sb.append(Base64.regionMatches(10 + 60, "")+d+Base64.regionMatches(119 / 33, "")+"\n");
							}
						}
						sb.append(JSON.subSequence("", 461 / 106));
						sb.append(JSON.subSequence("", 15 * 53));
					}
					sb.append(JSON.subSequence("", 50 - 31) + id + JSON.subSequence("", -43 - -35) + codecName + Base64.regionMatches(-5 - -41, "") + extraAudioInfo + Base64.regionMatches(57 - 27, "") + itemBitrate + JSON.subSequence("", 317 / 51) + "\n");
					sb.append(channelConfig);
					sb.append(JSON.subSequence("", 916 / 137));
				}
			}

			// Closes the audio adaptation set; the lines after close the period and the document.
			sb.append(JSON.subSequence("", 38 - -16));
		}
		
		sb.append(JSON.subSequence("", -23 - 21));
		sb.append(JSON.subSequence("", 79 + 105));
		
		// The finished text is stored in the manifest object that is returned.
		manifest.setManifest(sb.toString());
		return manifest;
	}
	
	
	/**
	 * Builds a manifest for the requested base type: 2 produces the DASH MPD, 3 logs that it is
	 * not supported and returns null, and any other base type returns null.
	 */
	@Override
	public MPEGDashProfileManifest getManifest(int baseType, int type)
	{
		MPEGDashProfileManifest manifest = null;
		
		// The no-argument init runs before every build.
		init();
		
		switch (baseType)
		{
			case 2:
				// type 3 leaves out audio and type 4 leaves out video; every other type asks for
				// both.
				manifest = buildDashManifest(type, type != 3, type != 4);
				break;
			case 3:
				// not supported for live
				manifest = warnUnsupportedManifest(type, true, true);
				break;
			default:
				break;
		}
		return manifest;
	}

	
	public byte[] getABSTData(String fileName)
	{
		// there is no abst in live
		return null;
	}

	/**
	 * Resolves the chunk request to an item, then to an init chunk, a chunk by start time, or a
	 * chunk by number for audio, video or combined media. Returns null when no item matches or the
	 * chunk type is unknown.
	 */
	@Override
	public MPEGDashDashChunk getChunk(MPEGDashChunkId chunkId)
	{
		MPEGDashDashChunk chunk = null;
		
		int representationId = chunkId.getRepresentationId();
		// The chunk number is the request's offset plus its number. Example: offset 100 and number
		// 5 give 105.
		long chunkTimecode = chunkId.getChunkNumberOffset()+chunkId.getChunkNumber();
		int chunkType = chunkId.getChunkType();
		int chunkFormat = chunkId.getChunkFormat();
		// Init requests win over time and number lookups in each branch below.
		boolean isInit = chunkId.isInit();
		// A start timecode of zero or more selects lookup by time; a negative one falls back to
		// lookup by chunk number.
		long startTimecode = chunkId.getStartTimecode();
		
		HTTPStreamerMPEGDashLiveIndexItem item = null;
		
		// The lock keeps order and the maps steady while the item is chosen.
		synchronized(items)
		{
			// With a single item in order it is used for any representation id and chunk type,
			// even one indexFile left out of the maps.
			if (order.size() == 1)		// only one, so we don't care
			{
				item = order.get(0);
			}
			else if (representationId >= 0 && order.size() > 1)
			{
				// With several items, the representation id is a position in the map picked by
				// chunk type, the same position count gave the representation in the manifest.
				item = getItemForRepresentationId(representationId, chunkType);		
			}
		}
		
		// No items, or a negative id with several items, leaves item null and the method returns
		// null.
		if (item != null)
		{
			// chunk type: 0 = media, 1 = video, 2 = audio
			if (chunkType == 2)
			{
				if (isInit)
					chunk = item.getAudioInit(chunkFormat);
				else if (startTimecode >= 0)
					chunk = item.getAudioChunkByTime(chunkFormat, startTimecode);
				else
					chunk = item.getAudioChunk(chunkFormat, chunkTimecode);
			}
			else if (chunkType == 1)
			{
				if (isInit)
					chunk = item.getVideoInit(chunkFormat);
				else if (startTimecode >= 0)
					chunk = item.getVideoChunkByTime(chunkFormat, startTimecode);
				else
					chunk = item.getVideoChunk(chunkFormat, chunkTimecode);
			}
			else if (chunkType == 0)
			{
				if (isInit)
					chunk = item.getMediaInit(chunkFormat);
				else if (startTimecode >= 0)
					chunk = item.getMediaChunkByTime(chunkFormat, startTimecode);
				else
					chunk = item.getMediaChunk(chunkFormat, chunkTimecode);
			}
		}
		
		// null here means no item was found or the item itself returned no chunk.
		return chunk;
	}

}
