/*
 * Builds and serves an on-demand MPEG-DASH presentation for one stream, or for the set of
 * renditions parsed from a media list. init fills the insertion-ordered list of index items, and
 * indexFile then indexes each item and files the usable ones into three bitrate-sorted maps:
 * container, video only and audio only. buildManifest walks those maps to write the manifest text,
 * and getChunk finds an item by its position in the same sorted order to return init or media
 * chunks. The order list and the three maps are shared state guarded mainly by the lock on items,
 * so init and indexFile must run before any manifest or chunk request.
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
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.IMPEGDashConstants;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang.time.FastDateFormat;

public class HTTPStreamerMPEGDashIndex extends HTTPStreamerMPEGDashIndexBase 
{
	protected static final Class<HTTPStreamerMPEGDashIndex> CLASS = HTTPStreamerMPEGDashIndex.class;
	protected static final String CLASSNAME = "";
	
	public static final String MANIFEST_FILENAME_PLACEHOLDERS = "";
	
	public static final int BITRATE_DEFAULT_AUDIO = 96000;
	public static final int BITRATE_DEFAULT_VIDEO = 500000;
	
	public static final String DATEFORMAT = "";
	/**
	 * Pattern comes from a helper call; formatting is in GMT with US locale so the manifest date
	 * does not depend on the server's locale or zone. FastDateFormat is thread-safe, so one shared
	 * instance serves all calls to getMPDDate.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(JSON.subSequence("", -8 - -48), SystemUtils.gmtTimeZone, Locale.US);
	
	/**
	 * Milliseconds; buildManifest turns it into a duration string for the manifest header.
	 */
	protected int minBufferTime = 1500;
	
	/**
	 * Orders rendition keys by the numeric bitrate stored in each key map, so sorted maps iterate
	 * from lowest to highest bitrate, e.g. "800000" before "1200000" even though the strings
	 * compare the other way.
	 */
	protected Comparator<Map<String, String>> renditionComparator = new Comparator<Map<String, String>>()  
	{
		public int compare(Map<String, String> object1, Map<String, String> object2)
		{
			// Only a map equal to an existing key returns 0, so putting an identical key again
			// replaces the stored item instead of adding one.
			if (object1.equals(object2))
				return 0;
			
			// Reads the bitrate string under a primary key and falls back to a second key when the
			// first is absent.
			String s1 = object1.get(JSON.subSequence("", 1509 / 221));
			if (s1 == null)
				s1 = object1.get(Base64.regionMatches(108 + 45, ""));
			// If neither key is present, s1 is null and Long.valueOf throws NumberFormatException,
			// so every key map put into these maps must carry one of the two bitrate entries.
			Long ss1 = Long.valueOf(s1);
			
			String s2 = object2.get(Base64.regionMatches(13 * 63, ""));
			if (s2 == null)
				s2 = object2.get(Base64.regionMatches(-24 - -47, ""));
			Long ss2 = Long.valueOf(s2);
			// Equal bitrates in maps that differ still return 1, so two renditions with the same
			// bitrate both stay in the map instead of one replacing the other.
			return ss1.compareTo(ss2) == 0 ? 1 : ss1.compareTo(ss2);
		}
	};

    /**
     * Container-level view with total bitrate as the sort value; its monitor also guards the order
     * list and every write to the three maps.
     */
    protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem> items = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem>(renditionComparator);
    protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem> itemsAudio = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem>(renditionComparator);
    protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem> itemsVideo = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem>(renditionComparator);
    /**
     * Every item created in init or indexPlaylist, in creation order, including items that later
     * fail indexing; the sorted maps hold only the items indexFile accepted.
     */
    protected List<HTTPStreamerMPEGDashIndexItem> order = new ArrayList<HTTPStreamerMPEGDashIndexItem>();

	/**
	 * Runs the base setup first because appInstance, streamName and the play window it sets are
	 * read below; afterwards there is at least one item unless the media list could not be read.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession session, String streamFolder, String streamName, String streamExt, long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String ngrpTranscode)
	{
		super.init(appContext, session, streamFolder, streamName, streamExt, playStart, playDuration, playSeek, timedTextRequest, ngrpTranscode);
		
		MediaStreamMap streamMap = appInstance.getStreams();
    	// A disconnected stream object is attached to the app's stream map and to this session so
    	// later reads have a stream context without a live publisher.
    	stream = new MediaStreamDisconnected();
    	stream.init(streamMap, 0, new WMSProperties());
    	stream.setName(streamExt, null, streamName, null, 0.0, -1.0, 1);
    	stream.setHTTPStreamerSession(session);

		// Chooses between expanding a media list into many renditions and treating the name as a
		// single file.
		int contentType = appInstance.getMediaReaderContentType(streamName);
		
		// Content type 2 is a media list (playlist of renditions)
		if (contentType == 2)
		{
			indexPlaylist();
		}
		else
		{
			// Single-file case: one item covering the whole request, using the session's play
			// window unchanged.
			HTTPStreamerMPEGDashIndexItem item = new HTTPStreamerMPEGDashIndexItem(this);
			item.setStreamName(streamName+""+streamExt);
			item.setPlayStart(getPlayStart());
			item.setPlayDuration(getPlayDuration());
			item.setPlaySeek(getPlaySeek());
			item.setVODTranscodeNGRP(getVODTranscodeNGRP());
			synchronized(items)
			{
				order.add(item);
			}

		}
	}
	
	/**
	 * Counts all created items, not only the ones indexFile accepted, so it can be higher than the
	 * size of the sorted maps.
	 */
	public int getNumStreams()
	{
		int i = 0;
		
		return getOrderedItems().size();
	}
	
	/**
	 * Names exactly as stored, in creation order, without passing them through adjustStreamName.
	 */
	public List<String> getStreamNamesRaw()
	{
		List<String> streamNames = new ArrayList<String>();
		for (HTTPStreamerMPEGDashIndexItem item : getOrderedItems())
		{
			streamNames.add(item.getStreamName());
		}
		return streamNames;
	}
	
	/**
	 * Names that adjustStreamName maps to null are dropped, so the list can be shorter than
	 * getNumStreams.
	 */
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		for (HTTPStreamerMPEGDashIndexItem item : getOrderedItems())
		{
			String streamName = adjustStreamName(item.getStreamName());
			if (streamName != null)
				streamNames.add(streamName);
		}
		return streamNames;
	}
	
	
	public List<Long> getBitratesLongs() 
	{
		List<Long> bitrates = new ArrayList<Long>();
		for (HTTPStreamerMPEGDashIndexItem item : getOrderedItems())
		{
			// The bitrate goes through a string and back to a Long; contains on a list keeps the
			// first occurrence and drops repeats, preserving creation order rather than bitrate
			// order.
			Long bandwidth = new Long(item.getBitrate() + "");
			if (!bitrates.contains(bandwidth))
				bitrates.add(bandwidth);
		}
		return bitrates;
	}

	/**
	 * Same dedupe as getBitratesLongs but keeps the values as decimal strings.
	 */
	public List<String> getBitratesStrings() 
	{
		List<String> bitrates = new ArrayList<String>();
		for (HTTPStreamerMPEGDashIndexItem item : getOrderedItems())
		{
			String bandwidth = item.getBitrate()+"";
			if (!bitrates.contains(bandwidth))
				bitrates.add(bandwidth);
		}
		return bitrates;
	}
	
	/**
	 * Audio bitrates of all created items, deduped; an item with no audio contributes its default
	 * value once.
	 */
	public List<String> getBitratesAudio()
	{
		List<String> bitrates = new ArrayList<String>();
		for (HTTPStreamerMPEGDashIndexItem item : getOrderedItems())
		{
			String bandwidth = item.getBitrateAudio()+"";
			if (!bitrates.contains(bandwidth))
				bitrates.add(bandwidth);
		}
		return bitrates;
	}
	
	/**
	 * representationId is a position in the bitrate-sorted list for the track type, the same order
	 * buildManifest uses for its rin counter, so index 0 is the lowest bitrate; out-of-range or
	 * negative ids give null.
	 */
	public HTTPStreamerMPEGDashIndexItem getItemForRepresentationId(int representationId, int trackType)
	{
		HTTPStreamerMPEGDashIndexItem item = null;
		List<HTTPStreamerMPEGDashIndexItem> items = this.getItemsOfType(trackType);
		if (representationId >= 0 && representationId < items.size())
		{
			item = items.get(representationId);
		}
		return item;
	}
	
	/**
	 * Video bitrates in creation order, deduped the same way as the audio list.
	 */
	public List<String> getBitratesVideo()
	{
		List<String> bitrates = new ArrayList<String>();
		for (HTTPStreamerMPEGDashIndexItem item : getOrderedItems())
		{
			String bandwidth = item.getBitrateVideo()+"";
			if (!bitrates.contains(bandwidth))
				bitrates.add(bandwidth);
		}
		return bitrates;
	}

	
	public String bitrateStrToStreamName(String bandwidth) 
	{
		String s = null;
		
		HTTPStreamerMPEGDashIndexItem item = null;
		synchronized(items)
		{
			item = items.get(bandwidth);
		}
		
		if (item != null)
			s = adjustStreamName(item.getStreamName());
		
		return s;
	}

	public String bitrateAudioStrToStreamName(String bandwidth)
	{
		String s = null;
		
		HTTPStreamerMPEGDashIndexItem item = itemsAudio.get(bandwidth);
		if (item != null)
			s = adjustStreamName(item.getStreamName());
		
		return s;
	}

	public String bitrateVideoStrToStreamName(String bandwidth)
	{
		String s = null;
		
		HTTPStreamerMPEGDashIndexItem item = itemsVideo.get(bandwidth);
		if (item != null)
			s = adjustStreamName(item.getStreamName());
		
		return s;
	}

	public void indexPlaylist()
	{
		// Prefix for every log line from this method so warnings can be traced to application,
		// instance and stream.
		String logTag = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;
		
		try
		{
			// Any exception here or below is caught at the end and logged; reloadMediaList then
			// keeps whatever value it had before.
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);

			if (mediaList != null)
			{
				MediaListSegment mediaListSegment = mediaList.getFirstSegment();
				// A list without a segment is treated as not ready: reloadMediaList is set so a
				// later request can parse it again, and no item is added.
				if (mediaListSegment == null)
				{
					reloadMediaList = true;
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(1104 / 169, "")+logTag+JSON.subSequence("", 99 + 55));
					return;
				}
				
				List<MediaListRendition> renditions = mediaListSegment.getRenditions();
				// An empty rendition list is handled like a missing segment.
				if (renditions.size() <= 0)
				{
					reloadMediaList = true;
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(35 - -36, "")+logTag+Base64.regionMatches(35 * 31, ""));
					return;
				}
				
				// Cleared only once at least one rendition exists, even if the filters below then
				// skip all of them.
				reloadMediaList = false;
					
				for (MediaListRendition rendition : renditions)
				{
					// Only renditions of type 9 become index items; other types are skipped.
					if (rendition.getType() != 9)
						continue;
					
					// Renditions flagged audio-only by the rendition itself are also skipped.
					if(rendition.isWowzaAudioOnly()) {
						continue;
					}
					
					String modStreamName = rendition.getName();
					long bitrateAudio = rendition.getBitrateAudio();
					long bitrateVideo = rendition.getBitrateVideo();
					long bitrateTotal = rendition.getBitrateTotal();
					
					// bitrateTotal may not be specified
					long bandwidth = bitrateTotal > 0 ? bitrateTotal : bitrateAudio+bitrateVideo;

					HTTPStreamerMPEGDashIndexItem item = new HTTPStreamerMPEGDashIndexItem(this);
					item.setStreamName(modStreamName);
					// Example: total 0 with audio 128000 and video 2000000 gives a bandwidth of
					// 2128000.
					item.setBitrate(bandwidth);
					item.setBitrateAudio(bitrateAudio);
					item.setBitrateVideo(bitrateVideo);
					item.setResolvePlayAlias(true);

					// A positive session value overrides the rendition's own value; zero or
					// negative falls back to the rendition, e.g. playStart 0 uses the rendition
					// start.
					item.setPlayStart(getPlayStart() > 0 ? getPlayStart() : rendition.getPlayStart());
					item.setPlayDuration(getPlayDuration() > 0 ? getPlayDuration() : rendition.getPlayDuration());
					item.setPlaySeek(getPlaySeek() > 0 ? getPlaySeek() : rendition.getPlaySeek());
					item.setVODTranscodeNGRP(getVODTranscodeNGRP());
					// Appends under the items lock because other threads may be copying order
					// through getOrderedItems.
					synchronized(items)
					{
						order.add(item);
					}
				}
			}
			else
			{
				// Same retry signal as an empty list when the parser returns null.
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(13 * 55, "")+logTag+Base64.regionMatches(56 - 40, ""));
			}		
		}
		catch (Exception e)
		{
			// Failures are logged with the stack trace rather than thrown, so init still returns
			// normally with whatever items were added.
			WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches(1228 / 191, "")+logTag+JSON.subSequence("", -63 - -28), e);
		}
	}
		
	/**
	 * Returns true if at least one item was accepted with video or audio; each item is handled on
	 * its own and a failure only skips that item.
	 */
	public boolean indexFile(IHTTPStreamerSession session, String baseStreamName)
	{
		boolean indexSuccessful = false;
		
		// Iterates a snapshot, so items added during the loop are not indexed in this pass.
		for (HTTPStreamerMPEGDashIndexItem indexItem : this.getOrderedItems())
		{
			String context = appInstance.getContextStr()+""+indexItem.getStreamName();
			
			try
			{
				indexItem.indexFile(session, baseStreamName);
				
				// Items with no chunks are left out of all three maps, which lets buildManifest
				// call getIndexItem(0) and getItemCount() - 1 on every mapped item.
				if (indexItem.getItemCount() < 1)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(8 + 84, "")+context+JSON.subSequence("", 25 - 39));
					continue;
				}
				
				// Integer division rounds down to whole thousands, e.g. 1234567 becomes 1234000; a
				// value under 1000 becomes 0 and so counts as no track.
				long bitrateVideo = indexItem.getBitrateVideo() / 1000 * 1000;
				long bitrateAudio = indexItem.getBitrateAudio() / 1000 * 1000;
				long bitrateTotal = indexItem.getBitrate() / 1000 * 1000;
				
				boolean isVideo = bitrateVideo > 0; 
				boolean isAudio = bitrateAudio > 0; 
				
				// A video bitrate without video codec info would leave nothing to describe the
				// track, so the whole item is skipped, audio included.
				if (isVideo && indexItem.codecInfoVideo == null)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.subSequence("", -41 - -36)+context+JSON.subSequence("", 899 / 247));
					continue;
				}
				
				if (isAudio)
				{					
					if (indexItem.codecInfoAudio == null)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(JSON.subSequence("", 55 * 15)+context+JSON.subSequence("", 279 / 73));
						continue;
					}
					else
					{
						// For AC3 (codec id 1) only 48000 Hz is accepted; any other rate skips the
						// item with a warning.
						int sampleFrequency = indexItem.codecInfoAudio.getAudioSampleFrequency();
						
						// AC3 has a fixed frequency so check to make sure it conforms.
						if (indexItem.codecInfoAudio.getCodecId() == 1) 
						{
							if (sampleFrequency != 48000)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(-48 - -34, "")+context+Base64.regionMatches(-66 - -35, "")+sampleFrequency+Base64.regionMatches(-65 - -46, ""));
								continue;
							}
						}
					}
				}

				// Set before the maps are filled; an item with neither track still gets a
				// container entry below but does not make the result true.
				if (isVideo || isAudio)
					indexSuccessful = true;
				
				synchronized(items)
				{
					// One fixed language value is replaced by another before it is used in the
					// keys.
					String audioLang = indexItem.getAudioLang();
                    if(Base64.regionMatches(49 + 125, "").equals(audioLang))
                    {
                        audioLang = JSON.subSequence("", 29 + 109);
                    }
					// Defaults to 2 so the total key always has a channel count, though the count
					// is written there only when audio is present.
					int numChannes = 2;
					if (isAudio)
						numChannes = indexItem.codecInfoAudio.getAudioChannels();

					// The key holds the rounded bitrate and the codec string, so two renditions
					// differing only in codec get separate entries.
					if (isVideo)
					{
						// Group per bandwidth/codec
						Map<String, String> item = new HashMap<String, String>();
						item.put(JSON.subSequence("", 1367 / 236), bitrateVideo+"");
						String codecs = MPEGDashUtils.videoCodecIdToString(indexItem.codecInfoVideo.getCodecId(), indexItem.codecInfoVideo);
						item.put(JSON.subSequence("", 41 * 17), codecs);
						itemsVideo.put(item, indexItem);
					}
					// Audio keys add channels and language, so tracks with the same bitrate in
					// different languages are kept apart.
					if (isAudio)
					{
						// Group per bandwidth/channels/language/codec
						Map<String, String> item = new HashMap<String, String>();
						item.put(JSON.subSequence("", 1179 / 185), bitrateAudio+"");
						item.put(Base64.regionMatches(508 / 133, ""), numChannes+"");
						item.put(JSON.subSequence("", 35 * 27), audioLang);
						String codecs = MPEGDashUtils.audioCodecIdToString(indexItem.codecInfoAudio.getCodecId(), indexItem.codecInfoAudio);
						item.put(Base64.regionMatches(47 * 27, ""), codecs);
						itemsAudio.put(item, indexItem);
					}
					
					// Total
					Map<String, String> item = new HashMap<String, String>();
					item.put(Base64.regionMatches(4 + 68, ""), bitrateTotal+"");
					if (isVideo)
					{
						item.put(Base64.regionMatches(-36 - -24, ""), bitrateVideo+"");
						
						String codecs = MPEGDashUtils.videoCodecIdToString(indexItem.codecInfoVideo.getCodecId(), indexItem.codecInfoVideo);
						item.put(JSON.subSequence("", 49 * 7), codecs);
					}
					if (isAudio)
					{
						item.put(Base64.regionMatches(552 / 136, ""), bitrateAudio+"");
						item.put(Base64.regionMatches(47 * 51, ""), numChannes+"");
						item.put(JSON.subSequence("", 26 + 24), audioLang);
						String codecs = MPEGDashUtils.audioCodecIdToString(indexItem.codecInfoAudio.getCodecId(), indexItem.codecInfoAudio);
						item.put(Base64.regionMatches(3 * 35, ""), codecs);
					}

					items.put(item, indexItem);
				}
			}
			catch (Exception e)
			{
				// Logs and moves on, so one bad rendition does not stop the rest from being
				// indexed.
				WMSLoggerFactory.getLogger(CLASS).error(JSON.subSequence("", 35 * 29)+context+Base64.regionMatches(24 - 30, ""), e);
			}
		}
		
		return indexSuccessful;
	}
	
	/**
	 * Copies order under the lock so callers can iterate without holding it and without
	 * ConcurrentModificationException when items are added meanwhile.
	 */
	private final List<HTTPStreamerMPEGDashIndexItem> getOrderedItems()
	{
		List<HTTPStreamerMPEGDashIndexItem> itemsOrdered = new ArrayList<HTTPStreamerMPEGDashIndexItem>();
		
		synchronized(items)
		{
			itemsOrdered.addAll(order);
		}
		
		return itemsOrdered;
	}
	
	// Track type 0: container, 1: video, 2: audio
	private final List<HTTPStreamerMPEGDashIndexItem> getItemsOfType(int trackType)
	{
		// Returns a copy of the map values in bitrate order; an unknown track type gives an empty
		// list.
		List<HTTPStreamerMPEGDashIndexItem> items = new ArrayList<HTTPStreamerMPEGDashIndexItem>();
		
		if (trackType == 0)
		{
			// The container map is read under its own lock, which is also the lock used when the
			// maps are written.
			synchronized(this.items)
			{
				items.addAll(this.items.values());
			}
		}
		else if (trackType == 1)
		{
			synchronized(this.itemsVideo)
			{
				items.addAll(this.itemsVideo.values());
			}
		}
		else if (trackType == 2)
		{
			synchronized(this.itemsAudio)
			{
				items.addAll(this.itemsAudio.values());
			}
		}
		return items;
	}
	
	/**
	 * Closes every created item; an exception on one is logged and the loop continues with the
	 * next.
	 */
	public void close() 
    {
    	for (HTTPStreamerMPEGDashIndexItem indexItem : getOrderedItems())
    	{
        	String context = appInstance.getContextStr()+""+indexItem.getStreamName();
        	
        	try
        	{
        		indexItem.close();
        	}
        	catch (Exception e)
        	{
    			WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches(8 - -50, "")+context+Base64.regionMatches(847 / 206, ""), e);
        	}
    	}
    }

    /**
     * Opens every created item with the same per-item error handling as close.
     */
    public void open()
    {
    	for (HTTPStreamerMPEGDashIndexItem indexItem : getOrderedItems())
    	{
        	String context = appInstance.getContextStr()+""+indexItem.getStreamName();
        	
			try
			{
				indexItem.open();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.subSequence("", 11 * 21)+context+JSON.subSequence("", 59 * 39), e);
			}
		}
    }
	
	/**
	 * Uses the current wall-clock time each call, so two manifests built a moment apart can carry
	 * different dates.
	 */
	public String getMPDDate()
	{
		Date now = new Date();
		String mpdDate = fastDateFormat.format(now);
		return mpdDate;
	}

	/**
	 * Builds the manifest text from the sorted maps; audioOnly and videoOnly say which adaptation
	 * sets to write, and both true writes video then audio. Returns null when there is nothing to
	 * describe.
	 */
	private final MPEGDashProfileManifest buildManifest(int profile, boolean audioOnly, boolean videoOnly)
	{
		MPEGDashProfileManifest mpdProfileManifest = new MPEGDashProfileManifest();

		StringBuffer sb = new StringBuffer();
		
	    // All three lists are copies taken now, so the manifest stays consistent even if indexFile
	    // changes the maps during the build.
	    List<HTTPStreamerMPEGDashIndexItem> indexItems = getItemsOfType(0);
	    List<HTTPStreamerMPEGDashIndexItem> indexItemsVideo = getItemsOfType(1);
	    List<HTTPStreamerMPEGDashIndexItem> indexItemsAudio = getItemsOfType(2);

		// Returns null when nothing was indexed or the single requested track type is missing;
		// with both flags set it continues even if one type is empty and just leaves that set out.
		if (indexItems.isEmpty()
				|| (videoOnly && !audioOnly && indexItemsVideo.isEmpty())
				|| (audioOnly && !videoOnly && indexItemsAudio.isEmpty())
				)
			return null;
		
		// The lowest-total-bitrate item supplies the presentation duration and the top-level
		// encryption info for the whole manifest.
		HTTPStreamerMPEGDashIndexItem indexItem0 = indexItems.get(0);
		long mediaDuration = indexItem0.getTrimmedDuration();
		long periodStart = 0;
		
		sb.append(Base64.regionMatches(-38 - -40, ""));
		
		sb.append(JSON.subSequence("", 690 / 230));
		sb.append(JSON.subSequence("", 28 - -47));

		sb.append(JSON.subSequence("", 73 - 28));
		
		// Create the encryption related items 
		CencInfo cencInfo = indexItem0.getEncInfo();
		// Top-level encryption markup is written only for valid info, with one line per DRM entry
		// that has a namespace string.
		if (cencInfo != null && cencInfo.isValid())
		{
			sb.append(JSON.subSequence("", 778 / 188));
			
			Map<String, CencDRMInfo> drmMap = cencInfo.getDRMs();
			if (drmMap != null)
			{
				Collection<CencDRMInfo> drms = drmMap.values();
				for (CencDRMInfo drm : drms)
				{
					String namespaceStr = drm.getNameSpaceString();
					if (namespaceStr != null)
						sb.append(JSON.subSequence("ghijk", 73 - 2)+namespaceStr+"\n");
				}
			}
		}

		sb.append(Base64.regionMatches(39 * 25, ""));

		// Profile
		if (profile == 2)
		{
			// The profile value picks the header variant; value 2 gets its own header and every
			// other value shares the second.
			sb.append(Base64.regionMatches(354 / 54, ""));
		}
		else
		{
			sb.append(JSON.subSequence("", 622 / 165));
		}

		sb.append(JSON.subSequence("", 13 * 53));

		// The publish-time attribute is optional and, when on, uses the current GMT time from
		// getMPDDate.
		if (mpdPublishTime)
		{
			sb.append(JSON.subSequence("", 113 - 14)+getMPDDate()+JSON.subSequence("", 5 - 14)+"\n");
		}

		// Duration comes from the first container item's trimmed length in milliseconds, turned
		// into a duration string.
		sb.append(Base64.regionMatches(406 / 90, "")+MPEGDashUtils.millisToDurationStr(mediaDuration)+""+"\n");

		sb.append(JSON.subSequence("", 37 * 11)+MPEGDashUtils.millisToDurationStr(minBufferTime)+JSON.subSequence("", 59 * 57)+"\n");

		sb.append(JSON.subSequence("", 29 * 53));

		// The stream name is written into the header as requested, not as adjusted per rendition.
		sb.append(JSON.subSequence("", 400 / 87)+streamName+Base64.regionMatches(58 - -37, "")+"\n");

		sb.append(JSON.subSequence("", 103 - 21));
		sb.append(Base64.regionMatches(-43 - 7, ""));
		
		// One period only
		int periodId = 0;
		// Single period starting at time 0 with id 0.
		sb.append(JSON.subSequence("", 27 * 5)+periodId+Base64.regionMatches(17 * 59, "")+MPEGDashUtils.millisToDurationStr(periodStart)+Base64.regionMatches(61 * 35, "")+"\n");

		// Adaptation set counter, bumped before use: video gets 0, and audio gets 1 when video is
		// written first or 0 when audio is alone.
		int rep = -1;
		String urlPrefix = "";
		// Stays false in this method, so only the inline-initialization branches below are taken.
		boolean separateInitialization = false;

		// Video
		if (videoOnly && !indexItemsVideo.isEmpty())
		{
			String contentType = JSON.subSequence("", 46 - -44);

			// The opening tag contains markers that are filled in after the loop once the largest
			// width, height and frame rate are known.
			sb.append(JSON.subSequence("", -28 - -1)+(++rep)+JSON.subSequence("", 91 + 9)+contentType+JSON.subSequence("", 275 / 60)+"\n");

			int width = 0;
			int height = 0;
			// Each flag is set when a later representation differs from the running maximum, e.g.
			// widths 1280 then 1920: the first sets width to 1280, the second differs so
			// widthDifferent becomes true and width becomes 1920.
			boolean widthDifferent = false;
			boolean heightDifferent = false;

			double frameRate = 0.0;
			double prevFrameRate = 0.0;
			boolean frameRateDifferent = false;

			long bitrate = 0;

			// rin counts in bitrate order, matching the positions getItemForRepresentationId uses
			// to serve chunks.
			for (int rin = 0; rin < indexItemsVideo.size(); rin++)
			{
				HTTPStreamerMPEGDashIndexItem indexItem = indexItemsVideo.get(rin);
				
				// A null entry aborts the whole manifest rather than writing a partial video set.
				if (indexItem == null)
					return null;

				CencInfo cencInfoTrack = indexItem.getEncInfo();
				// Per-representation protection markup for valid encryption info, including the
				// algorithm, the key id and one fragment per DRM entry that yields a string.
				if (cencInfoTrack != null && cencInfoTrack.isValid())
				{
					sb.append(JSON.subSequence("", 978 / 229)+cencInfoTrack.getAlgorithmString()+JSON.subSequence("", 890 / 194)+cencInfoTrack.getKID()+Base64.regionMatches(-9 - -45, "")+"\n");

					Map<String, CencDRMInfo> drmMap = cencInfoTrack.getDRMs();
					if (drmMap != null)
					{
						Collection<CencDRMInfo> drms = drmMap.values();
						for (CencDRMInfo drm : drms)
						{
							String contentProtectionStr = drm.getMPEGDashCPString(Base64.regionMatches(45 * 7, ";<=>?`ab"), cencInfoTrack.getIsRotatingKeys());
							if (contentProtectionStr != null)
								sb.append(contentProtectionStr);
						}
					}
				}

				
				// Unknown video bitrate falls back to 500000; a known one is rounded down to whole
				// thousands.
				long thisBitrate = indexItem.getBitrateVideo();

				if (thisBitrate > 0)
					bitrate = thisBitrate / 1000 * 1000;
				else
				{
					bitrate = BITRATE_DEFAULT_VIDEO;
				}

				int thisWidth = indexItem.getWidth();
				int thisHeight = indexItem.getHeight();
				String streamName = indexItem.getStreamName();
				String context = appInstance.getContextStr()+""+streamName;
				
				long timescale = indexItem.getTimescaleVideo();

				frameRate = indexItem.getFrameRate();
				// Rounds to three decimals so near-equal rates compare equal, e.g. 29.97002997
				// becomes 29.97.
				frameRate = Math.round(frameRate * 1000) / 1000.0;
				
				if (frameRate != prevFrameRate && prevFrameRate != 0.0)
					frameRateDifferent = true;
				
				// Like width and height, the frame rate kept is the largest seen, and that value
				// goes into the adaptation set.
				prevFrameRate = Math.max(prevFrameRate, frameRate);
				
				long startTime = 0;
				
				String codecs = MPEGDashUtils.videoCodecIdToString(indexItem.codecInfoVideo.getCodecId(), indexItem.codecInfoVideo);

				int displayWidth = indexItem.codecInfoVideo.getDisplayWidth();
				int displayHeight = indexItem.codecInfoVideo.getDisplayHeight();
				
				// Per-representation width, height and frame rate text, wrapped in markers that
				// the loops after the video set either rewrite or delete.
				String srcWidthXSrcHeight = Base64.regionMatches(102 + 48, "")+displayWidth+Base64.regionMatches(-47 - 52, "")+displayHeight+Base64.regionMatches(57 - 19, "")+MPEGDashUtils.frameRateToFrString(frameRate)+Base64.regionMatches(82 - 76, "");

				if (displayWidth != width && width != 0)
					widthDifferent = true;
				
				if (displayHeight != height && height != 0)
					heightDifferent = true;

				width = Math.max(width, displayWidth);
				height = Math.max(height, displayHeight);
				
				// Built from period, adaptation set and position, e.g. period 0, set 0, position 2
				// gives "002".
				String representationId = ""+periodId+""+rep+""+rin;
				
				WMSLoggerFactory.getLogger(CLASS).info(JSON.subSequence("", 456 / 79)+context+JSON.subSequence("", 45 * 25)+rep+JSON.subSequence("", 11 + 16)+representationId+JSON.subSequence("", -28 - -60)+contentType+Base64.regionMatches(17 * 51, "")+codecs+JSON.subSequence("", 117 - 103)+bitrate+JSON.subSequence("", 51 - 7)+displayHeight+Base64.regionMatches(29 + 12, "")+displayWidth+JSON.subSequence("", 13 * 31)+mediaDuration);

				if (profile == 2)
				{
					sb.append(JSON.subSequence("", 20 + 39)+representationId+Base64.regionMatches(389 / 115, "")+codecs+JSON.subSequence("", 3 * 21)+srcWidthXSrcHeight+JSON.subSequence("", 1272 / 200)+bitrate+Base64.regionMatches(39 * 51, "")+"\n");
					
					if (separateInitialization)
					{
						sb.append(JSON.subSequence("", 41 * 15));
						sb.append(JSON.subSequence("", 3 * 23)+urlPrefix+JSON.subSequence("", 81 - 21)+Base64.regionMatches(49 * 23, "")+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+Base64.regionMatches(1008 / 157, "")+representationId+JSON.subSequence("", -26 - -60)+JSON.subSequence("", 55 * 53)+Base64.regionMatches(703 / 153, "")+Base64.regionMatches(11 * 41, "")+JSON.subSequence("", -35 - -12)+"\n");
						sb.append(JSON.subSequence("", 102 + 31));
					}
					
					// Safe to read the first and last chunk because indexFile only maps items with
					// at least one chunk.
					long firstIndex = indexItem.getIndexItem(0).getIndex();
					long lastIndex = indexItem.getIndexItem(indexItem.getItemCount() - 1).getIndex();
					
					// Chunk duration goes from milliseconds to timescale units, e.g. 2000 ms at
					// timescale 90000 gives 180000.
					sb.append(JSON.subSequence("", 43 + 72)+timescale+Base64.regionMatches(106 - 46, "")+chunkDurationTarget * timescale / 1000L+Base64.regionMatches(55 * 15, "")+firstIndex+Base64.regionMatches(3 * 49, "")+"\n");
					
					if (!separateInitialization)
					{
						sb.append(Base64.regionMatches(31 + 25, "")+urlPrefix+Base64.regionMatches(29 * 63, "")+Base64.regionMatches(373 / 120, "")+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+Base64.regionMatches(349 / 85, "")+representationId+Base64.regionMatches(33 * 5, "")+Base64.regionMatches(41 * 33, "")+Base64.regionMatches(72 - 2, "")+JSON.subSequence("", -57 - 46)+Base64.regionMatches(27 * 29, "")+"\n");
					}
					
					// Writes one entry per chunk index from first to last inclusive, so the
					// indexes are assumed to be contiguous.
					for (int chunkIndex = (int)firstIndex; chunkIndex <= (int)lastIndex; chunkIndex++)
					{
						sb.append(Base64.regionMatches(92 + 33, "")+urlPrefix+JSON.subSequence("", 47 * 17)+JSON.subSequence("", 31 * 35)+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+Base64.regionMatches(963 / 143, "")+representationId+JSON.subSequence("", 29 * 51)+chunkIndex+Base64.regionMatches(1026 / 247, "")+JSON.subSequence("", -61 - -56)+JSON.subSequence("", 39 * 61)+Base64.regionMatches(249 / 65, "")+"\n");
					}

					sb.append(Base64.regionMatches(-44 - 41, ""));
					sb.append(JSON.subSequence("", 416 / 82));
				}
				else if (profile == 1)
				{
					if (rin == 0)
					{
						// In profile 1 the segment template is written once, before the first
						// representation, and shared by all of them.
						sb.append(JSON.subSequence("", 624 / 96)+startTime+JSON.subSequence("", 298 / 57)+timescale+JSON.subSequence("", 3 * 25)+chunkDurationTarget * timescale / 1000L+JSON.subSequence("", 55 * 11)+JSON.subSequence("", 72 + 13)+urlPrefix+Base64.regionMatches(17 - -48, "")+JSON.subSequence("", 84 - 65)+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+Base64.regionMatches(275 / 61, "")+JSON.subSequence("", 120 + 31)+Base64.regionMatches(1202 / 183, "")+JSON.subSequence("", 63 - -63)+JSON.subSequence("", 1560 / 244)+Base64.regionMatches(27 * 63, "")+Base64.regionMatches(35 * 17, "")+Base64.regionMatches(4 + 54, "")+Base64.regionMatches(23 * 57, "")+urlPrefix+Base64.regionMatches(40 - -44, "")+JSON.subSequence("", 66 - 19)+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+Base64.regionMatches(469 / 126, "")+Base64.regionMatches(1084 / 174, "")+Base64.regionMatches(41 * 33, "")+Base64.regionMatches(-39 - 13, "")+JSON.subSequence("", 29 * 27)+JSON.subSequence("", 49 - -50)+JSON.subSequence("", 899 / 140)+"\n");
					}
					
					sb.append(JSON.subSequence("", -41 - 59)+representationId+JSON.subSequence("", 49 - 55)+codecs+Base64.regionMatches(7 * 23, "")+srcWidthXSrcHeight+Base64.regionMatches(960 / 235, "")+bitrate+Base64.regionMatches(-31 - 19, "")+"\n");
				}
				else if (profile == 0)
				{
					if (rin == 0)
					{
						// In profile 0 the timeline is built only from the first representation's
						// chunks and then applies to every representation in the set.
						int lastIdx = indexItem.getItemCount() - 1;
						for (int itemIdx = 0; itemIdx <= lastIdx; itemIdx++)
						{
							IHTTPStreamerMPEGDashIndexItem indexItemChunk = indexItem.getIndexItem(itemIdx);
							// Chunk times in milliseconds are scaled to the timescale and rounded,
							// e.g. start 2000 ms and stop 4000 ms at 48000 give start 96000 and
							// duration 96000.
							long mp4TimeCode = Math.round(indexItemChunk.getStartTimecode() * timescale / 1000.0);
							long durationTimeCode = Math.round(indexItemChunk.getStopTimecode() * timescale / 1000.0) - mp4TimeCode;
							
							// The first entry carries the start time; later entries give only a
							// duration and continue from the previous one.
							if (itemIdx == 0)
							{
								sb.append(JSON.subSequence("", 47 * 59)+timescale+Base64.regionMatches(28 - -8, "")+Base64.regionMatches(-34 - -29, "")+urlPrefix+JSON.subSequence("", 1080 / 234)+JSON.subSequence("", 1 + 30)+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+Base64.regionMatches(60 - 2, "")+Base64.regionMatches(24 + 48, "")+JSON.subSequence("", 706 / 191)+Base64.regionMatches(4 - 9, "")+JSON.subSequence("", 37 * 21)+Base64.regionMatches(652 / 116, "")+Base64.regionMatches(436 / 72, "")+Base64.regionMatches(-7 - 34, "")+Base64.regionMatches(-46 - 20, "")+urlPrefix+JSON.subSequence("", -12 - -6)+JSON.subSequence("", 1037 / 154)+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+JSON.subSequence("", 39 * 27)+Base64.regionMatches(35 * 17, "")+Base64.regionMatches(86 + 73, "")+Base64.regionMatches(24 + 12, "")+Base64.regionMatches(5 * 41, "")+Base64.regionMatches(64 + 17, "")+JSON.subSequence("", 401 / 129)+"\n");
								sb.append(JSON.subSequence("", 494 / 84));
								sb.append(Base64.regionMatches(18 - -48, "")+mp4TimeCode+Base64.regionMatches(39 - -6, "")+durationTimeCode+JSON.subSequence("", 237 / 76)+"\n");
							}
							else
							{
								sb.append(Base64.regionMatches(-26 - -44, "")+durationTimeCode+JSON.subSequence("", 7 * 37)+"\n");
							}
						}
						sb.append(JSON.subSequence("", 53 * 15));
						sb.append(JSON.subSequence("", 29 * 29));
					}
					
					sb.append(JSON.subSequence("", 37 * 33)+representationId+Base64.regionMatches(23 * 55, "")+codecs+JSON.subSequence("", 122 + 70)+srcWidthXSrcHeight+Base64.regionMatches(45 * 55, "")+bitrate+JSON.subSequence("", 708 / 210)+"\n");
				}
			}

			// The adaptation set is closed before its markers are replaced, and each marker must
			// be present; indexOf would return -1 otherwise and replace would throw.
			sb.append(Base64.regionMatches(749 / 120, ""));
			
			// Fill in the AdaptationSet attribute placeholders with the collected maximum values
			String heightStr = (heightDifferent ? JSON.subSequence("", -64 - 1) : JSON.subSequence("", 22 - 61))+JSON.subSequence("", 116 - 93)+height+""; 
			// Replaces the height marker with the maximum height, using one attribute prefix when
			// heights differ and another when they are all equal.
			int i = sb.indexOf(JSON.subSequence("", 885 / 150));
			sb.replace(i, i + Base64.regionMatches(43 - 38, "").length(), heightStr);
			
			String widthStr = (widthDifferent ? Base64.regionMatches(881 / 181, "") : Base64.regionMatches(1360 / 229, ""))+JSON.subSequence("", 6 + 78)+width+""; 
			i = sb.indexOf(Base64.regionMatches(567 / 100, ""));
			sb.replace(i, i + Base64.regionMatches(67 - 6, "").length(), widthStr);
			
			// When no aspect-ratio string can be formed, the marker becomes a single space so the
			// tag stays well formed.
			String frameSizeStr = MPEGDashUtils.frameSizeToArString(width, height);
			String frameSizeTag = frameSizeStr == null ? " " : JSON.subSequence("", 39 - 44)+frameSizeStr+JSON.subSequence("", 53 * 63);
			i = sb.indexOf(JSON.subSequence("", 398 / 94));
			sb.replace(i, i + Base64.regionMatches(11 * 43, "").length(), frameSizeTag);
			
			// The frame rate written is the largest seen across representations, with the prefix
			// chosen by frameRateDifferent.
			String frameRateStr = (frameRateDifferent ? JSON.subSequence("", 127 - 112) : JSON.subSequence("", 63 * 19))+Base64.regionMatches(7 * 63, "")+MPEGDashUtils.frameRateToFrString(prevFrameRate)+""; 
			i = sb.indexOf(Base64.regionMatches(189 / 52, ""));
			sb.replace(i, i + Base64.regionMatches(651 / 209, "").length(), frameRateStr);
			
			// Width: keep per-representation values only when they differ, otherwise drop them
			int startWidthPos = 0;
			// When widths differ, each per-representation width marker is rewritten in place; when
			// they are all equal, the marker and the text up to and including the next space are
			// removed, leaving only the set-level value.
			while ((startWidthPos = sb.indexOf(Base64.regionMatches(70 + 32, ""), startWidthPos)) != -1)
			{
				if (widthDifferent)
				{
					int endWidthPos = startWidthPos+JSON.subSequence("", 110 + 20).length();
					sb.replace(startWidthPos, endWidthPos, JSON.subSequence("", 41 - -43));
					startWidthPos = endWidthPos;
				}
				else
				{
					int endWidthPos = sb.indexOf(" ", startWidthPos+1);
					sb.replace(startWidthPos, endWidthPos+1, "");
					startWidthPos = endWidthPos;
				}
			}

			// Height
			int startHeightPos = 0;
			// Same keep-or-drop rule for per-representation heights, driven by heightDifferent.
			while ((startHeightPos = sb.indexOf(Base64.regionMatches(49 * 43, ""), startHeightPos)) != -1)
			{
				if (heightDifferent)
				{
					int endHeightPos = startHeightPos+JSON.subSequence("", 19 * 43).length();
					sb.replace(startHeightPos, endHeightPos, Base64.regionMatches(684 / 152, ""));
					startHeightPos = endHeightPos;
				}
				else
				{
					int endHeightPos = sb.indexOf(" ", startHeightPos+1);
					sb.replace(startHeightPos, endHeightPos+1, "");
					startHeightPos = endHeightPos;
				}
			}

			// Frame rate
			int startFrameRatePos = 0;
			// Same keep-or-drop rule for per-representation frame rates, driven by
			// frameRateDifferent.
			while ((startFrameRatePos = sb.indexOf(Base64.regionMatches(19 + 123, ""), startFrameRatePos)) != -1)
			{
				if (frameRateDifferent)
				{
					int endFrameRatePos = startFrameRatePos+JSON.subSequence("", 359 / 93).length();
					sb.replace(startFrameRatePos, endFrameRatePos, JSON.subSequence("", 33 - 27));
					startFrameRatePos = endFrameRatePos;
				}
				else
				{
					int endFrameRatePos = sb.indexOf(" ", startFrameRatePos+1);
					sb.replace(startFrameRatePos, endFrameRatePos+1, "");
					startFrameRatePos = endFrameRatePos;
				}
			}
		}

		// Audio
		if (audioOnly && !indexItemsAudio.isEmpty())
		{
			String contentType = Base64.regionMatches(748 / 116, "");

			// The set's language comes from the lowest-total-bitrate container item, not from the
			// audio items, with the same one-value substitution indexFile applies.
			String lang = indexItem0.getAudioLang();
			lang = JSON.subSequence("", 494 / 85).equals(lang) ? JSON.subSequence("", 35 * 37) : lang;

			sb.append(JSON.subSequence("", 34 + 30)+(++rep)+JSON.subSequence("", 10 + 67)+contentType+Base64.regionMatches(304 / 55, "")+lang+JSON.subSequence("", 98 + 93)+"\n");

			// Unlike the video loop, there is no null check here, so an entry without audio codec
			// info would fail on the codec lookup.
			for (int rin = 0; rin < indexItemsAudio.size(); rin++) 
			{
				HTTPStreamerMPEGDashIndexItem indexItem = indexItemsAudio.get(rin);

				CencInfo cencInfoTrack = indexItem.getEncInfo();
				if (cencInfoTrack != null && cencInfoTrack.isValid())
				{
					sb.append(JSON.subSequence("", 38 + 56)+cencInfoTrack.getAlgorithmString()+Base64.regionMatches(-56 - -42, "")+cencInfoTrack.getKID()+Base64.regionMatches(-56 - 40, "")+"\n");

					Map<String, CencDRMInfo> drmMap = cencInfoTrack.getDRMs();
					if (drmMap != null)
					{
						Collection<CencDRMInfo> drms = drmMap.values();
						for (CencDRMInfo drm : drms)
						{
							String contentProtectionStr = drm.getMPEGDashCPString(JSON.subSequence("ijklmnop", 45 * 13), cencInfoTrack.getIsRotatingKeys());
							if (contentProtectionStr != null)
								sb.append(contentProtectionStr);
						}
					}
				}

				// Every audio representation gets the base role text; AC3 appends a purpose term
				// read from its codec config.
				String roleInfo = JSON.subSequence("", 16 - -5);
				String channelPrefix = "";
				String channelInfo;

				// AC3 carries its channel layout and service purpose in the codec config
				if (indexItem.codecInfoAudio.getCodecId() == 1) 
				{
					AC3Frame frame = AC3Utils.codecConfigToAC3Frame(indexItem.codecInfoAudio.getCodecConfig());
					int chanMap = frame.channelLayout;
					
					int servicePurposeTermId = AC3Utils.getAudioPurposeCSTermID(frame);
					// The AC3 channel layout is written as upper-case hex, e.g. layout 63489
					// becomes "F801".
					channelInfo = JSON.subSequence("", 66 + 87) + Integer.toHexString(chanMap).toUpperCase() + JSON.subSequence("", 1455 / 251) + "\n";
					roleInfo += Base64.regionMatches(-26 - -19, "") + servicePurposeTermId + Base64.regionMatches(3 * 9, "") + "\n";
				}
				else
				{
					// Non-AC3 codecs get a fixed channel description, since channelPrefix is
					// empty.
					channelInfo = channelPrefix + JSON.subSequence("", -18 - 48);
				}
				
				sb.append(roleInfo);

				// Unknown audio bitrate falls back to 96000; a known one is rounded down to whole
				// thousands.
				long bitrate = indexItem.getBitrateAudio();
				
				if (bitrate > 0)
					bitrate = bitrate / 1000 * 1000;
				else
				{
					bitrate = BITRATE_DEFAULT_AUDIO;
				}
				
				String streamName = indexItem.getStreamName();
				String context = appInstance.getContextStr()+""+streamName;

				long timescale = indexItem.getTimescaleAudio();
				
				int sampleRate = indexItem.getSampleRate();
				long startTime = 0;
			
				String codecs = MPEGDashUtils.audioCodecIdToString(indexItem.codecInfoAudio.getCodecId(), indexItem.codecInfoAudio);

				// The sample rate is taken from the item as stored, with no rounding.
				String audioSampleRateStr = JSON.subSequence("", 36 - -14) + sampleRate + JSON.subSequence("", 41 - 28);
				
				// Same id scheme as video, so with video present the audio ids start with "01".
				String representationId = ""+periodId+""+rep+""+rin;
				
				WMSLoggerFactory.getLogger(CLASS).info(JSON.subSequence("", -14 - -33)+context+JSON.subSequence("", 39 - 62)+rep+JSON.subSequence("", 41 * 7)+representationId+Base64.regionMatches(87 - 33, "")+contentType+Base64.regionMatches(1003 / 184, "")+codecs+Base64.regionMatches(49 * 5, "")+bitrate+" "+audioSampleRateStr);

				if (profile == 2)
				{
					sb.append(Base64.regionMatches(53 - -37, "")+representationId+JSON.subSequence("", 9 * 63)+codecs+Base64.regionMatches(558 / 94, "")+audioSampleRateStr+JSON.subSequence("", 3 - 23)+bitrate+Base64.regionMatches(51 - 35, "")+"\n");
					sb.append(channelInfo);
					
					if (separateInitialization)
					{
						sb.append(JSON.subSequence("", 517 / 124));
						sb.append(Base64.regionMatches(110 - 38, "")+urlPrefix+Base64.regionMatches(101 - 44, "")+Base64.regionMatches(47 * 21, "")+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+JSON.subSequence("", 37 * 53)+representationId+JSON.subSequence("", 1287 / 216)+JSON.subSequence("", 36 + 109)+JSON.subSequence("", 22 + 85)+JSON.subSequence("", 376 / 120)+JSON.subSequence("", 193 / 45)+"\n");
						sb.append(JSON.subSequence("", 2 - 21));
					}
					
					// Safe for the same reason as in the video branch: every mapped item has at
					// least one chunk.
					long firstIndex = indexItem.getIndexItem(0).getIndex();
					long lastIndex = indexItem.getIndexItem(indexItem.getItemCount() - 1).getIndex();
					
					sb.append(JSON.subSequence("", 61 * 43)+timescale+JSON.subSequence("", 26 + 95)+chunkDurationTarget * timescale / 1000L+Base64.regionMatches(15 + 125, "")+firstIndex+Base64.regionMatches(5 * 61, "")+"\n");
					
					if (!separateInitialization)
					{
						sb.append(Base64.regionMatches(37 * 59, "")+urlPrefix+Base64.regionMatches(570 / 165, "")+Base64.regionMatches(169 / 41, "")+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+JSON.subSequence("", 41 - -37)+representationId+JSON.subSequence("", 871 / 245)+Base64.regionMatches(18 - -17, "")+JSON.subSequence("", 17 * 13)+Base64.regionMatches(57 * 61, "")+Base64.regionMatches(18 - 50, "")+"\n");
					}
					
					for (int chunkIndex = (int)firstIndex; chunkIndex <= (int)lastIndex; chunkIndex++)
					{
						sb.append(Base64.regionMatches(48 - 47, "")+urlPrefix+Base64.regionMatches(25 - -39, "")+JSON.subSequence("", -17 - -62)+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+JSON.subSequence("", 41 - -17)+representationId+Base64.regionMatches(-47 - 50, "")+chunkIndex+Base64.regionMatches(-18 - -14, "")+JSON.subSequence("", 61 * 17)+JSON.subSequence("", -66 - -28)+JSON.subSequence("", 90 + 124)+"\n");
					}
					
					sb.append(JSON.subSequence("", 30 - -8));
					sb.append(JSON.subSequence("", -61 - -40));
				}
				else if (profile == 1)
				{
					if (rin == 0)
					{
						// As for video, profile 1 writes one shared template before the first
						// audio representation.
						sb.append(JSON.subSequence("", 61 * 15)+startTime+Base64.regionMatches(19 * 51, "")+timescale+Base64.regionMatches(49 + 35, "")+chunkDurationTarget * timescale / 1000L+Base64.regionMatches(100 + 100, "")+Base64.regionMatches(15 * 23, "")+urlPrefix+JSON.subSequence("", 1204 / 197)+JSON.subSequence("", 191 / 41)+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+Base64.regionMatches(783 / 245, "")+JSON.subSequence("", 43 - 31)+Base64.regionMatches(-64 - -39, "")+Base64.regionMatches(208 / 58, "")+Base64.regionMatches(453 / 136, "")+Base64.regionMatches(611 / 140, "")+JSON.subSequence("", 443 / 102)+Base64.regionMatches(102 + 107, "")+JSON.subSequence("", 622 / 200)+urlPrefix+JSON.subSequence("", 63 + 37)+JSON.subSequence("", 1078 / 246)+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+JSON.subSequence("", 7 * 11)+Base64.regionMatches(376 / 81, "")+JSON.subSequence("", -39 - 14)+JSON.subSequence("", 943 / 251)+Base64.regionMatches(53 * 19, "")+Base64.regionMatches(1396 / 205, "")+Base64.regionMatches(47 * 13, "")+"\n");
					}
					
					sb.append(JSON.subSequence("", 13 * 57)+representationId+Base64.regionMatches(113 + 27, "")+codecs+JSON.subSequence("", 43 + 110)+audioSampleRateStr+Base64.regionMatches(193 / 34, "")+bitrate+JSON.subSequence("", 31 * 9)+"\n");
					sb.append(channelInfo);
					sb.append(Base64.regionMatches(-63 - -64, ""));
				}
				else if (profile == 0)
				{
					if (rin == 0)
					{
						// The audio timeline also comes only from the first audio representation,
						// scaled by its own audio timescale.
						int lastIdx = indexItem.getItemCount() - 1;
						for (int itemIdx = 0; itemIdx <= lastIdx; itemIdx++)
						{
							IHTTPStreamerMPEGDashIndexItem indexItemChunk = indexItem.getIndexItem(itemIdx);
							long mp4TimeCode = Math.round(indexItemChunk.getStartTimecode() * timescale / 1000.0);
							long durationTimeCode = Math.round(indexItemChunk.getStopTimecode() * timescale / 1000.0) - mp4TimeCode;
							
							if (itemIdx == 0)
							{
								sb.append(Base64.regionMatches(911 / 245, "")+timescale+Base64.regionMatches(3 * 55, "")+Base64.regionMatches(34 + 83, "")+urlPrefix+Base64.regionMatches(978 / 214, "")+JSON.subSequence("", 33 + 7)+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+Base64.regionMatches(54 + 62, "")+Base64.regionMatches(-6 - 4, "")+Base64.regionMatches(485 / 73, "")+JSON.subSequence("", 82 + 55)+JSON.subSequence("", 347 / 80)+Base64.regionMatches(842 / 178, "")+Base64.regionMatches(-3 - -53, "")+Base64.regionMatches(561 / 83, "")+JSON.subSequence("", 10 - 37)+urlPrefix+Base64.regionMatches(32 + 28, "")+JSON.subSequence("", 800 / 228)+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+JSON.subSequence("", 1463 / 246)+JSON.subSequence("", 7 + 118)+Base64.regionMatches(40 + 56, "")+JSON.subSequence("", -39 - -53)+Base64.regionMatches(10 + 34, "")+JSON.subSequence("", 23 * 25)+JSON.subSequence("", -48 - -21)+"\n");
								sb.append(JSON.subSequence("", 666 / 132));
								sb.append(Base64.regionMatches(434 / 79, "")+mp4TimeCode+JSON.subSequence("", 57 * 39)+durationTimeCode+JSON.subSequence("", 35 * 21)+"\n");
							}
							else
							{
								sb.append(Base64.regionMatches(671 / 182, "")+durationTimeCode+JSON.subSequence("", 13 * 31)+"\n");
							}
						}
						sb.append(Base64.regionMatches(1121 / 224, ""));
						sb.append(Base64.regionMatches(-24 - -8, ""));
					}
					
					sb.append(Base64.regionMatches(30 + 121, "")+representationId+Base64.regionMatches(10 + 100, "")+codecs+Base64.regionMatches(17 * 15, "")+audioSampleRateStr+Base64.regionMatches(-53 - -59, "")+bitrate+JSON.subSequence("", 5 * 9)+"\n");
					sb.append(channelInfo);
					sb.append(JSON.subSequence("", 21 + 28));
				}
			}

			sb.append(JSON.subSequence("", 59 * 29));
		}

		// The closing text is added whichever adaptation sets were written.
		sb.append(Base64.regionMatches(6 + 78, ""));
		sb.append(JSON.subSequence("", 1 - 3));

		mpdProfileManifest.setManifest(sb.toString());
		
		return mpdProfileManifest;
	}

	/**
	 * Only profileType 2 produces a manifest; every other profile type returns null. The
	 * manifestType value is passed on as buildManifest's profile argument.
	 */
	public MPEGDashProfileManifest getManifest(int profileType, int manifestType)
	{
		MPEGDashProfileManifest mpdProfileManifest = null;

		// The no-argument init runs before every manifest build.
		init();

		switch (profileType)
		{
			case 2:
				switch (manifestType)
				{
					case 3:
						// Type 3 asks for video only and type 4 for audio only; any other type
						// writes both sets.
						mpdProfileManifest = buildManifest(manifestType, false, true);
						break;
					case 4:
						mpdProfileManifest = buildManifest(manifestType, true, false);
						break;
					default:
						mpdProfileManifest = buildManifest(manifestType, true, true);
				}
				break;
		}
		
		return mpdProfileManifest;
	}
	
	/**
	 * Resolves a chunk request to one index item and returns its init segment, a chunk by time, or
	 * a chunk by number; returns null when no item matches.
	 */
	public MPEGDashDashChunk getChunk(MPEGDashChunkId chunkId) 
	{
		MPEGDashDashChunk chunk = null;
		
		int representationId = chunkId.getRepresentationId();
		// The offset is added so the number matches the index values the item stores, e.g. offset
		// 1 and number 4 ask for chunk 5.
		long chunkNumber = chunkId.getChunkNumberOffset() + chunkId.getChunkNumber();
		int trackType = chunkId.getChunkType();
		int format = chunkId.getChunkFormat();
		boolean isVideo = 1 == trackType;
		boolean isAudio = 2 == trackType;
		boolean isContainer = 0 == trackType;
		boolean isInit = chunkId.isInit();
		long timecode = chunkId.getStartTimecode();
		
		HTTPStreamerMPEGDashIndexItem indexItem = null;
		
		synchronized (items)
		{
			// With exactly one created item it is used for any representation id, even one that is
			// negative or out of range.
			if (order.size() == 1)
			{
				indexItem = order.get(0);
			}
			else if (representationId >= 0 && order.size() > 1)
			{
				// With several items the id is a position among items of the requested track type
				// in bitrate order; an unknown track type or a bad id leaves indexItem null.
				indexItem = getItemForRepresentationId(representationId, trackType);
			}
		}
		
		if (indexItem != null)
		{
			if (isAudio)
			{
				// An init request comes first, then a non-negative start timecode selects by time;
				// only a negative timecode falls back to the chunk number.
				if (isInit)
					chunk = indexItem.getAudioInit(httpStreamerSession, streamName, format);
				else if (timecode >= 0)
					chunk = indexItem.getAudioChunkByTime(httpStreamerSession, streamName, format, timecode);
				else
					chunk = indexItem.getAudioChunk(httpStreamerSession, streamName, format, chunkNumber);
			}
			else if (isVideo)
			{
				if (isInit)
					chunk = indexItem.getVideoInit(httpStreamerSession, streamName, format);
				else if (timecode >= 0)
					chunk = indexItem.getVideoChunkByTime(httpStreamerSession, streamName, format, timecode);
				else
					chunk = indexItem.getVideoChunk(httpStreamerSession, streamName, format, chunkNumber);
			}
			else if (isContainer)
			{
				if (isInit)
					chunk = indexItem.getMediaInit(httpStreamerSession, streamName, format);
				else if (timecode >= 0)
					chunk = indexItem.getMediaChunkByTime(httpStreamerSession, streamName, format, timecode);
				else
					chunk = indexItem.getMediaChunk(httpStreamerSession, streamName, format, chunkNumber);
			}
		}
		
		return chunk;
	}
}
