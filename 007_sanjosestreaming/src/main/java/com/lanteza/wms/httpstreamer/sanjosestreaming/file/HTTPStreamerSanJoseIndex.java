/*
 * Keeps a per-session list of stream renditions and builds the byte and text data that HTTP
 * clients fetch for them. The init method with arguments fills the list, either with one item for
 * a plain stream or with one item per video rendition parsed from a media list. The items map,
 * keyed by bitrate string, and the order list are both guarded by the monitor of items. Readers
 * copy the list through snapshotOrder, so per-item work such as indexing, opening, closing and
 * bootstrap building runs outside that lock. getABSTData turns one item's fragment index into a
 * bootstrap byte block, getPlaylistStr embeds those blocks base64 encoded in a text manifest, and
 * getChunk routes a request to one item.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

public class HTTPStreamerSanJoseIndex extends HTTPStreamerSanJoseIndexBase 
{
	/**
	 * Rendition items keyed by their total bitrate as a decimal string, for example "800000". Only
	 * indexPlaylist fills this map, so it stays empty for a single plain stream. Its monitor is
	 * also the lock for order.
	 */
	protected Map<String, HTTPStreamerSanJoseIndexItem> items = new HashMap<String, HTTPStreamerSanJoseIndexItem>();
	/**
	 * Items in insertion order; this is the list every reader iterates. Read or change it only
	 * while holding the lock on items, or work on a copy from snapshotOrder.
	 */
	protected List<HTTPStreamerSanJoseIndexItem> order = new ArrayList<HTTPStreamerSanJoseIndexItem>();
	
	public HTTPStreamerSanJoseIndex()
	{
		super();
	}

	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String extension, String streamExt, String streamName, long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest,String vodTranscodeNGrp)
	{
		super.init(appContext, httpStreamerSession, extension, streamExt, streamName, playStart, playDuration, playSeek, timedTextRequest,vodTranscodeNGrp);
		// A disconnected stream is registered under the application's stream map with the
		// requested name, so the base class has a stream object tied to this HTTP session without
		// a live source.
		MediaStreamMap host = appInstance.getStreams();
		stream = new MediaStreamDisconnected();
		stream.init(host, 0, new WMSProperties());
		stream.setName(streamName, null, streamExt, null, 0.0, -1, 1);
		stream.setHTTPStreamerSession(httpStreamerSession);
		
		int contentType = appInstance.getMediaReaderContentType(streamExt);
		// content type 2 is a media list (SMIL playlist)
		if (contentType == 2)
		{
    		indexPlaylist();
		}
		else
		{
    		// Plain stream: the single item is named with the extension prefix joined to the
    		// stream name and takes the request's play window unchanged. It is added to order
    		// only, never to items, so lookups by bitrate miss it. getABSTData and getChunk still
    		// reach it because they fall back to the sole entry when order holds exactly one item.
    		HTTPStreamerSanJoseIndexItem indexItem = new HTTPStreamerSanJoseIndexItem(this);
    		indexItem.setStreamName(streamExt+streamName);
    		indexItem.setPlayStart(getPlayStart());
    		indexItem.setPlayDuration(getPlayDuration());
			indexItem.setPlaySeek(getPlaySeek());
			indexItem.setVODTranscodeNGRP(getVODTranscodeNGRP());

    		synchronized(items)
    		{
    			order.add(indexItem);
    		}
		}
	}	
	
	/**
	 * Returns the stored names unchanged and in list order, without adjustStreamName, so the
	 * result always has exactly one entry per item.
	 */
	public List<String> getStreamNamesRaw()
	{
		List<String> streamNames = new ArrayList<String>();
		List<HTTPStreamerSanJoseIndexItem> order1 = snapshotOrder();
		for(HTTPStreamerSanJoseIndexItem item : order1)
			streamNames.add(item.getStreamName());

		return streamNames;
	}
	
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		List<HTTPStreamerSanJoseIndexItem> order1 = snapshotOrder();
		for(HTTPStreamerSanJoseIndexItem item : order1)
		{
			// adjustStreamName may return null. Such items are skipped, so this list can be
			// shorter than order and its positions need not match getBitrates.
			String streamNameItem = adjustStreamName(item.getStreamName());
			if (streamNameItem != null)
				streamNames.add(streamNameItem);
		}
		
		return streamNames;
	}
	
	/**
	 * One entry per item in list order, including the single plain-stream item, whose bitrate is
	 * never set in this class.
	 */
	public List<Long> getBitrates()
	{
		List<Long> bitrates = new ArrayList<Long>();
		List<HTTPStreamerSanJoseIndexItem> order1 = snapshotOrder();
		for(HTTPStreamerSanJoseIndexItem item : order1)
			bitrates.add(new Long(item.getBitrate()));

		return bitrates;
	}
	
	/**
	 * Looks up the exact key string written by indexPlaylist, so a different text form of the same
	 * number misses. The lock is held only for the map read. The result is null when no item
	 * matches or when adjustStreamName rejects the name.
	 */
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String streamNameItem = null;
		HTTPStreamerSanJoseIndexItem indexItem = null;
		synchronized(items)
		{
			indexItem = items.get(bitrateStr);
		}
		if (indexItem != null)
			streamNameItem = adjustStreamName(indexItem.getStreamName());
		return streamNameItem;		
	}
	
	/**
	 * Parses the media list and adds an item for each usable rendition of its first segment. Three
	 * outcomes set reloadMediaList to true and log a warning: no list, no first segment, or a
	 * segment with no renditions. An exception is only logged and leaves reloadMediaList as it
	 * was.
	 */
	public void indexPlaylist() 
	{
		// This combined name is used only in log messages.
		String streamNameFull = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance,streamName,streamExt,httpStreamerSession);
			if (mediaList != null)
			{
				MediaListSegment mediaListSegment = mediaList.getFirstSegment();
				if (mediaListSegment == null)
				{
					reloadMediaList = true;
					WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.regionMatches(91 - 2, "")+streamNameFull+Base64.regionMatches(22 + 53, ""));
			
				}
				else
				{
					List<MediaListRendition> mediaRenditions = mediaListSegment.getRenditions();
					int renditionCount = mediaRenditions.size();
					if (renditionCount > 0)
					{
						// The flag is cleared as soon as any rendition exists, even if the type
						// filter below then skips all of them and leaves order empty.
						reloadMediaList = false;
						
						for(MediaListRendition mediaRendition : mediaRenditions)
						{
							// process only video renditions (type 9) that are not audio-only
							if (mediaRendition.getType() != 9 || mediaRendition.isWowzaAudioOnly())
								continue;
							
							String streamName = mediaRendition.getName();
							long bitrate = mediaRendition.getBitrateTotal();
							
				    		HTTPStreamerSanJoseIndexItem indexItem = new HTTPStreamerSanJoseIndexItem(this);
				    		indexItem.setStreamName(streamName);
				    		indexItem.setBitrate(bitrate);
				    		indexItem.setResolvePlayAlias(true);
				    		// A positive value from the request overrides the rendition's own
				    		// value. For example, request playStart 0 and rendition playStart 5000
				    		// gives 5000, while request 2000 gives 2000.
				    		indexItem.setPlayStart(getPlayStart() > 0 ? getPlayStart() : mediaRendition.getPlayStart());
				    		indexItem.setPlayDuration(getPlayDuration() > 0 ? getPlayDuration() : mediaRendition.getPlayDuration());
				    		indexItem.setPlaySeek(getPlaySeek() > 0 ? getPlaySeek() : mediaRendition.getPlaySeek());
				    		indexItem.setVODTranscodeNGRP(getVODTranscodeNGRP());

				    		synchronized(items)
				    		{
				    			// Two renditions with the same total bitrate both go into order,
				    			// but the map keeps only the later one, so bitrate lookups can
				    			// reach only that one.
				    			items.put(bitrate+"", indexItem);
				    			order.add(indexItem);
				    		}
						}
					}
					else
					{
						reloadMediaList = true;
						WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.regionMatches(119 - 86, "")+streamNameFull+Base64.regionMatches(15 * 39, ""));
					}
				}
			}
			else
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.regionMatches(-42 - -3, "")+streamNameFull+Base64.regionMatches(108 + 97, ""));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(JSON.subSequence("", 385 / 121)+streamNameFull+Base64.regionMatches(11 + 110, ""), e);
		}
	}

	/**
	 * Indexes every item in list order. The local list shadows the field and is a copy, so items
	 * added meanwhile are not visited. A failure in one item is logged and the loop goes on with
	 * the next.
	 */
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		List<HTTPStreamerSanJoseIndexItem> order = snapshotOrder();

		for(HTTPStreamerSanJoseIndexItem item : order)
		{
			String itemName = appInstance.getContextStr()+""+item.getStreamName();
			
			try
			{
				item.indexFile(httpSession);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.regionMatches(1107 / 225, "")+itemName+JSON.subSequence("", 11 * 33), e);
			}
		}
	}
	
	/**
	 * Copies the list under the lock so callers can iterate without holding it and without seeing
	 * concurrent additions.
	 */
	private final List<HTTPStreamerSanJoseIndexItem> snapshotOrder()
	{
		List<HTTPStreamerSanJoseIndexItem> snapshotOrder = new ArrayList<HTTPStreamerSanJoseIndexItem>();
		synchronized(items)
		{
			snapshotOrder.addAll(order);
		}
		return snapshotOrder;
	}
	
	/**
	 * Closes each item from a copy of the list. Each failure is logged on its own, so one failing
	 * item does not stop the others from closing.
	 */
	public void close()
	{
		List<HTTPStreamerSanJoseIndexItem> order = snapshotOrder();

		for(HTTPStreamerSanJoseIndexItem item : order)
		{
			String name = appInstance.getContextStr()+""+item.getStreamName();
			try 
			{
				item.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.regionMatches(436 / 71, "")+name+Base64.regionMatches(652 / 160, ""), e);
			}			
		}
	}

	/**
	 * Opens each item from a copy of the list, logging each failure and going on, in the same way
	 * as close.
	 */
	public void open()
	{
		List<HTTPStreamerSanJoseIndexItem> order1 = snapshotOrder();

		for(HTTPStreamerSanJoseIndexItem item : order1)
		{
			String name = appInstance.getContextStr()+""+item.getStreamName();
			try 
			{
				item.open();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(JSON.subSequence("", 52 - 61)+name+JSON.subSequence("", 64 - 40), e);
			}			
		}
	}

	/**
	 * Chooses the item by count. With exactly one item, that item is used whatever the name is.
	 * With several, the name must be a bitrate key from indexPlaylist. With no items, or with
	 * several items and a null name, the result is null.
	 */
	public byte[] getABSTData(String streamName)
	{
		init();
		byte[] abstData = null;
		HTTPStreamerSanJoseIndexItem indexItem = null;
		synchronized(items)
		{
			if (order.size() == 1)
			{
				indexItem = order.get(0);
			}
			else if (streamName != null && order.size() > 1)
			{
				indexItem = items.get(streamName);
			}
		}
		if (indexItem != null)
			abstData = getABSTData(indexItem);
		return abstData;		
	}
	
	/**
	 * First computes a size, then writes three nested parts into a buffer: the bootstrap header, a
	 * segment run table and a fragment run table. It returns null when the item is null, when the
	 * item has no index entries, or when any step throws.
	 */
	public byte[] getABSTData(HTTPStreamerSanJoseIndexItem indexItem)
	{
		init();
		
		byte[] abstData = null;
		if (indexItem != null)
		{
			// Running byte count of fixed fields, used only to size the buffer. Without the string
			// lengths, the bootstrap part adds 41, the segment part 26 (its single run entry is 8)
			// and the fragment part 21, giving 88. Fragment entries are added separately below.
			int boxTotal = 0;
			try
			{
				int indexCount = indexItem.getIndexCount();
				if (indexCount > 0)
				{
					// One segment run entry that covers all fragments, and one fragment run entry
					// per index entry.
					int segmentRunEntryCount = 1;
					String movieId = "";
					String qualityEntry = "";
					String drmData = "";
					String metaData = "";
					String segmentQualityEntry = "";
					String fragmentQualityEntry = "";
					int fragmentRunEntryCount = indexCount;
					int profile = 0;
					int live = 0;
					int update = 0;
					// The scale is written both in the bootstrap header and in the fragment table
					// header.
					int timecodeScale = 1000;
					
					// bootstrap box
					boxTotal += 8;
					boxTotal += 4;
					boxTotal += 4;
					boxTotal++;
					boxTotal += 4;
					boxTotal += 8;
					boxTotal += 8;
					boxTotal += SanJoseUtilities.getABSTStringLength(movieId);
					boxTotal++;
					boxTotal++;
					boxTotal++;
					boxTotal += SanJoseUtilities.getABSTStringLength(qualityEntry) + SanJoseUtilities.getABSTStringLength(drmData)
							+ SanJoseUtilities.getABSTStringLength(metaData);
					boxTotal++;
					// segment run table box
					boxTotal += 8;
					boxTotal += 4;
					boxTotal++;
					boxTotal += SanJoseUtilities.getABSTStringLength(segmentQualityEntry);
					boxTotal += 4;
					boxTotal += segmentRunEntryCount << 3;
					boxTotal++;
					// fragment run table box, 16 bytes per fragment entry
					boxTotal += 8;
					boxTotal += 4;
					boxTotal += 4;
					boxTotal++;
					boxTotal += SanJoseUtilities.getABSTStringLength(fragmentQualityEntry);
					boxTotal += 4;
					
    				// Initial size is the fixed count plus 16 bytes per fragment, matching the 4 +
    				// 8 + 4 bytes written for each fragment below. For example, 10 fragments add
    				// 160.
    				SanJoseRandomAccessBuffer metaFile = new SanJoseRandomAccessBuffer(boxTotal + (fragmentRunEntryCount << 4));
    				
    				byte[] intBuf = new byte[4];
    				byte[] longBuf = new byte[8];
					
    				// box size placeholder, filled in by writeAtomSize
					long iABST = metaFile.getFilePointer();
    				metaFile.write(intBuf);
    				metaFile.write(JSON.subSequence("", 772 / 125).getBytes());
    				
    				// A single byte of value 1 followed by three zero bytes, each written from the
    				// front of intBuf. The same pattern opens each of the three parts.
    				BufferUtils.longToByteArray(1, intBuf, 0, 1);
        			metaFile.write(intBuf, 0, 1);
        			BufferUtils.longToByteArray(0, intBuf, 0, 3);
        			metaFile.write(intBuf, 0, 3);
        			
        			BufferUtils.intToByteArray(1, intBuf, 0, 4);
        			metaFile.write(intBuf);
        			
        			// Packs profile into the top two bits, live as 32 and update as 1. With all
        			// three zero, as here, the byte is 0; profile 1 with live set would give 64 +
        			// 32 = 96.
        			BufferUtils.intToByteArray((profile << 6) + (live != 0 ? 32 : 0) + (update != 0 ? 1 : 0), intBuf, 0, 1);
        			metaFile.write(intBuf, 0, 1);
        			
        			BufferUtils.longToByteArray(timecodeScale, longBuf, 0, 4);
        			metaFile.write(longBuf, 0, 4);
    				
        			// The total time is the stop timecode of the last index entry, followed by
        			// eight zero bytes.
        			BufferUtils.longToByteArray(indexItem.getIndexItem(indexCount-1).getStopTimecode(), longBuf, 0, 8);
        			metaFile.write(longBuf);
        			BufferUtils.longToByteArray(0L, longBuf, 0, 8);
        			metaFile.write(longBuf);
        			
        			// Each string is followed by a zero terminator, so an empty string writes only
        			// the 0.
        			metaFile.write(movieId.getBytes());
        			metaFile.write(0);
    				
        			metaFile.write(1);
        			metaFile.write(0);
        			metaFile.write(1);
        			metaFile.write(qualityEntry.getBytes());
        			metaFile.write(0);
        			metaFile.write(drmData.getBytes());
        			metaFile.write(0);
        			metaFile.write(metaData.getBytes());
        			metaFile.write(0);
        			
        			metaFile.write(1);
					
    				/*-------------Segment run table----------------------*/
					long iData = metaFile.getFilePointer();
        			metaFile.write(intBuf);
        			metaFile.write(JSON.subSequence("", 8 + 40).getBytes());
        			
        			BufferUtils.longToByteArray(1, intBuf, 0, 1);
        			metaFile.write(intBuf, 0, 1);
        			BufferUtils.longToByteArray(0, intBuf, 0, 3);
        			metaFile.write(intBuf, 0, 3);
        			
        			metaFile.write(1);
        			
        			metaFile.write(segmentQualityEntry.getBytes());
        			metaFile.write(0);
        			
        			BufferUtils.longToByteArray(segmentRunEntryCount, intBuf, 0, 4);
        			metaFile.write(intBuf);
        			
        			// The loop runs once: segment 1 holds all indexCount fragments.
        			int segmentNumber = 1;
        			for (int i = 0; i < segmentRunEntryCount; i++) {
            			BufferUtils.longToByteArray(segmentNumber, intBuf, 0, 4);
            			metaFile.write(intBuf);
            			BufferUtils.longToByteArray(indexCount, intBuf, 0, 4);
            			metaFile.write(intBuf);
        				segmentNumber = segmentNumber + 1;
        			}
        			
        			// Patches the segment table's size before the fragment table starts.
        			metaFile.writeAtomSize(iData);
        				
        			metaFile.write(1);		
        			
    				/*-------------Fragment run table-------------------------*/
					long iIndex = metaFile.getFilePointer();
					metaFile.write(intBuf);
					
					metaFile.write(Base64.regionMatches(45 * 29, "").getBytes());
	        			
        			BufferUtils.longToByteArray(1, intBuf, 0, 1);
        			metaFile.write(intBuf, 0, 1);
        			BufferUtils.longToByteArray(0, intBuf, 0, 3);
        			metaFile.write(intBuf, 0, 3);
        			BufferUtils.longToByteArray(timecodeScale, intBuf, 0, 4);
        			metaFile.write(intBuf);
        					
        			metaFile.write(1);
        			
        			metaFile.write(fragmentQualityEntry.getBytes());
        			metaFile.write(0);
 
        			BufferUtils.longToByteArray(fragmentRunEntryCount, intBuf, 0, 4);
        			metaFile.write(intBuf);
        			
        			// Each entry holds the 1-based fragment number, the start timecode in 8 bytes
        			// and the duration in 4 bytes. For example, start 4000 and stop 8000 give a
        			// duration of 4000.
        			for (int i = 0; i < indexCount; i++) 
        			{
        				int fragmentNumber = i + 1;
        				IHTTPStreamerSanJoseIndexItem fragmentItem = indexItem.getIndexItem(i);
        				long timecodeMs = fragmentItem.getStartTimecode();
        				long duration = fragmentItem.getStopTimecode() - fragmentItem.getStartTimecode();
        				
            			BufferUtils.longToByteArray(fragmentNumber, intBuf, 0, 4);
	        			metaFile.write(intBuf);
	        			BufferUtils.longToByteArray(timecodeMs, longBuf, 0, 8);
	        			metaFile.write(longBuf);
	        			BufferUtils.longToByteArray(duration, intBuf, 0, 4);
	        			metaFile.write(intBuf);
	        		}
        			// The inner fragment table is patched first, then the outer bootstrap, whose
        			// size spans all three parts.
        			metaFile.writeAtomSize(iIndex);

        			metaFile.writeAtomSize(iABST);
    				metaFile.close();
    				// The buffer is closed before its bytes are taken.
    				abstData = metaFile.toArray();
					
				}				
			}
			catch (Exception e)
			{
				// On failure only the log entry is made, and abstData stays null.
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.regionMatches(2 - 59, ""), e);
			}
		}
		
		
		return abstData;
	}
	
	/**
	 * Builds a text manifest in two passes over a copy of the list. The first pass gathers
	 * dimensions, duration, MIME type and metadata bytes. The second writes bootstrap entries and,
	 * without a transcoder session, one media entry per item. With a transcoder session, media
	 * entries come from its destinations instead. If an exception occurs, it is logged and the
	 * text built so far is returned.
	 */
	public String getPlaylistStr()
	{
		init();
		
		TranscoderVODSession transcoderVODSession = httpStreamerSession.getTranscoderVODSession();
		
		StringBuffer ret = new StringBuffer();
		int playlistMaxWidth = -1;
		int playlistMaxHeight = -1;
		long playlistDuration = -1;
		String metaDataMimeType = null;
		byte[] metaDataBytes = null;
		
		// get max video size and the first valid duration
		List<HTTPStreamerSanJoseIndexItem> order1 = snapshotOrder();
		for(HTTPStreamerSanJoseIndexItem item : order1)
		{
			int width = item.getWidth();
			int height = item.getHeight();
			
			if (height > 0 && width > 0)
			{
				// Both width and height must be larger to replace the current maximum. After
				// 1280x720, 1920x1080 replaces it but 1024x1080 does not.
				if (width > playlistMaxWidth && height > playlistMaxHeight)
				{
					playlistMaxWidth = width;
					playlistMaxHeight = height;
				}
			}
			
			// Takes the first item's trimmed duration that is not negative. If that value is 0, it
			// stays 0 and no duration line is written.
			if (playlistDuration < 0)
				playlistDuration = item.getTrimmedDuration();
				
			if (metaDataMimeType == null)
				metaDataMimeType = item.getMimeType();

			// Metadata bytes are collected only when a transcoder session exists, because only the
			// destination entries use them.
			if (transcoderVODSession != null && metaDataBytes == null)
				metaDataBytes = item.getMetaDataBytes();
		}
		
		HTTPStreamerSanJoseTranscoderVODIndex transcoderIndex = null;
		if (transcoderVODSession != null)
			transcoderIndex = (HTTPStreamerSanJoseTranscoderVODIndex)httpStreamerSession.getTranscoderVODIndex();
		
		// Transcoder dimensions override the items' maximum only when both are positive.
		if (transcoderIndex != null && transcoderIndex.maxWidth > 0 && transcoderIndex.maxHeight > 0)
		{
			playlistMaxWidth = transcoderIndex.maxWidth;
			playlistMaxHeight = transcoderIndex.maxHeight;
		}
		
		try
		{
			ret.append(Base64.regionMatches(5 * 7, ""));
			ret.append(Base64.regionMatches(50 - 60, ""));
			
			if (streamName != null)
				ret.append(Base64.regionMatches(17 + 121, "") + xmlCleanStr(streamName) + Base64.regionMatches(766 / 230, "") + "\n");
			
			if (playlistMaxWidth > 0 && playlistMaxHeight > 0)
			{
				ret.append(Base64.regionMatches(410 / 92, "") + playlistMaxWidth + JSON.subSequence("", 114 + 98) + "\n");
				ret.append(Base64.regionMatches(39 * 17, "") + playlistMaxHeight + Base64.regionMatches(15 * 53, "") + "\n");
			}

			if (playlistDuration > 0)
				ret.append(Base64.regionMatches(3 - -46, "") + (playlistDuration/1000.0) + Base64.regionMatches(770 / 225, "") + "\n");
			
			if (metaDataMimeType != null)
				ret.append(Base64.regionMatches(-45 - 52, "") + metaDataMimeType + Base64.regionMatches(113 - 27, "") + "\n");
			
			ret.append(JSON.subSequence("", 204 / 35));
			ret.append(Base64.regionMatches(15 * 29, ""));
			
			// Media entries are numbered from 1 across both the item loop and the destination
			// loop.
			int mediaIndex = 1;
			
			// Local to this call; it lets items with identical bootstrap bytes share one entry.
			Map<String,ABSTCacheItem> abstCache = new HashMap<String, ABSTCacheItem>();
			
			int fragAstRefCount = 1;
			
			for(HTTPStreamerSanJoseIndexItem item : order1)
			{
				byte[] boxBytes = getABSTData(item);
				String abstId = Base64.regionMatches(550 / 165, "");

				int fragAstId = 0;
				
				if (boxBytes != null)
				{
					// This checks the size of the field, not the copy. Each distinct box gets the
					// next number from 1. For three items where the first two boxes are identical,
					// the ids are 1, 1 and 2.
					if (order.size() > 1)
					{
						// identical bootstrap data is written once and shared by its CRC
						CRC32 crc32 = new CRC32();
						crc32.update(boxBytes, 0, boxBytes.length);
						long boxCrc = crc32.getValue();
						
						String abstKey = abstId+""+boxCrc;
						ABSTCacheItem cacheItem = abstCache.get(abstKey);
						if (cacheItem == null)
						{
							cacheItem = new ABSTCacheItem(fragAstRefCount, Base64.encodeBytes(boxBytes, 8));
							
							fragAstRefCount++;
							abstCache.put(abstKey, cacheItem);
							
							ret.append(JSON.subSequence("", 39 - 50) + abstId +
									JSON.subSequence("", 526 / 85) + cacheItem.cacheIndex +
									JSON.subSequence("", -37 - -27) + cacheItem.cacheValue +
									Base64.regionMatches(17 * 21, "") + "\n");
						}
						fragAstId = cacheItem.cacheIndex;
					}
					else
					{
						// With a single item, its bootstrap entry is always written with id 1 and
						// no CRC check.
						fragAstId = 1;
						ret.append(Base64.regionMatches(-31 - 29, "") + abstId+
								Base64.regionMatches(17 * 59, "") + fragAstId+
								Base64.regionMatches(89 - 82, "") + 
								Base64.encodeBytes(boxBytes, 8)+
								JSON.subSequence("", 11 * 27) + "\n");
					}
				}
				
				// Per-item media entries are written only without a transcoder session.
				if (transcoderVODSession == null)
				{

					// Fallback chain: set bitrate, then calculated bitrate, then 1000 * 1000 / 8 =
					// 125000. That default gives 125000 / 1024 = 122 for the kilo value.
					long nominalBitrate = item.getBitrate();
					if (nominalBitrate <= 0)
						nominalBitrate = item.getCalculatedBitrate();
					if (nominalBitrate <= 0)
						nominalBitrate = 1000 * 1000 / 8;
					
					// The kilo value is at least 1. For example, 500 / 1024 is 0, which becomes 1.
					long kbitrate = (nominalBitrate / 1024L);
					if (kbitrate <= 0)
						kbitrate = 1;
					
					String bitrateStr = nominalBitrate+"";
					String kbitrateStr = kbitrate + "";
					
					int width = item.getWidth();
					int height = item.getHeight();
					String dimensionStr = "";
					if (width > 0 && height > 0)
						dimensionStr = Base64.regionMatches(43 * 25, "") + width + Base64.regionMatches(27 * 29, "") + height + JSON.subSequence("", 63 * 3);
					
					// Each template placeholder is either filled with a play value when that value
					// is positive or removed. The bitrate placeholder gets the full nominal
					// bitrate in the same decimal form used for the items keys.
					String urlStr = JSON.subSequence("", 127 - 51);
					if (playStart > 0)
						urlStr = urlStr.replace(Base64.regionMatches(43 * 5, ""), Base64.regionMatches(99 + 119, "") + playStart);
					else
						urlStr = urlStr.replace(JSON.subSequence("", 737 / 153), "");
					if (playDuration > 0)
						urlStr = urlStr.replace(Base64.regionMatches(19 * 47, ""), JSON.subSequence("", 16 + 109) + playDuration);
					else
						urlStr = urlStr.replace(Base64.regionMatches(76 + 27, ""), "");
					if (playSeek > 0)
						urlStr = urlStr.replace(Base64.regionMatches(7 * 5, ""), JSON.subSequence("", 21 - 27) + playSeek);
					else
						urlStr = urlStr.replace(JSON.subSequence("", 823 / 161), "");
																	
					// The ngrp value is URL-encoded before it is inserted.
					if (vodTranscodeNGRP != null)
						urlStr = urlStr.replace(JSON.subSequence("", 3 - -30), JSON.subSequence("", 23 * 57) + HTTPStreamerUtils.urlEncodeParam(vodTranscodeNGRP));
					else
						urlStr = urlStr.replace(Base64.regionMatches(-28 - -25, ""), "");
						
					urlStr = urlStr.replace(Base64.regionMatches(-55 - -31, ""), bitrateStr);
					
					ret.append(Base64.regionMatches(94 + 43, "") + mediaIndex +
							Base64.regionMatches(599 / 145, "") + fragAstId +
							JSON.subSequence("", 42 + 123) + dimensionStr +
							Base64.regionMatches(66 + 108, "") + kbitrateStr +
							JSON.subSequence("", 21 * 61) + urlStr +
							JSON.subSequence("", 236 / 36) + "\n");
					
					// An item's metadata line is written only when the item has metadata.
					String metaData = item.getMetaData();
					if (metaData != null)
						ret.append(Base64.regionMatches(17 * 7, "") + metaData + JSON.subSequence("", 59 * 41) + "\n");
					
					ret.append(JSON.subSequence("", 1518 / 235));
					mediaIndex++;
				}
			}
			
			// Destinations are read under the transcoder session's lock, in the session's order
			// list. A name with no map entry is skipped.
			if (transcoderVODSession != null)
			{
				synchronized(transcoderVODSession.getLock())
				{
					List<String> transDestNames = httpStreamerSession.getTranscoderVODIndexDestinationsOrder();
					Map transDestMap = httpStreamerSession.getTranscoderVODIndexDestinationsMap();
					for(String destName : transDestNames)
					{
						HTTPStreamerSanJoseTranscoderVODDestinationIndex transDestIndex = (HTTPStreamerSanJoseTranscoderVODDestinationIndex)transDestMap.get(destName);
						if (transDestIndex == null)
							continue;
						
						AMFDataList amfDataList = null;
						AMFDataMixedArray metaDataAry = null;
						try
						{
							
							// The original bytes are parsed again for each destination, so changes
							// made for one destination do not carry into the next. Any parse error
							// leaves metaDataAry null, and that destination then gets no metadata
							// line.
							if (metaDataBytes != null)
							{
								amfDataList = new AMFDataList(metaDataBytes);
								// AMF type 8 is a mixed array
								if (amfDataList != null && amfDataList.size() >= 2 && amfDataList.getType(1) == 8)
									metaDataAry = (AMFDataMixedArray)amfDataList.get(1);
							}

						}catch (Exception e) { };

						// Dimension, rate, level and profile values are overwritten only for video
						// transcode destinations. Other destinations keep the source metadata
						// unchanged.
						if (metaDataAry != null && transDestIndex.isVideoTranscode)
						{
							metaDataAry.put(Base64.regionMatches(14 + 94, ""), new AMFDataItem(Base64.regionMatches(43 * 53, "")));
							metaDataAry.put(JSON.subSequence("", -66 - 15), new AMFDataItem(transDestIndex.frameRate));
							metaDataAry.put(Base64.regionMatches(51 - -41, ""), new AMFDataItem(transDestIndex.frameRate));
							metaDataAry.put(JSON.subSequence("", 1131 / 205), new AMFDataItem(transDestIndex.level));
							metaDataAry.put(JSON.subSequence("", 78 + 23), new AMFDataItem(transDestIndex.profile));
							metaDataAry.put(JSON.subSequence("", 15 * 59), new AMFDataItem(transDestIndex.width));
							metaDataAry.put(Base64.regionMatches(813 / 214, ""), new AMFDataItem(transDestIndex.height));
							metaDataAry.put(Base64.regionMatches(1078 / 162, ""), new AMFDataItem(transDestIndex.width));
							metaDataAry.put(Base64.regionMatches(610 / 95, ""), new AMFDataItem(transDestIndex.height));
							metaDataAry.put(Base64.regionMatches(51 - -32, ""), new AMFDataItem(transDestIndex.width));
							metaDataAry.put(JSON.subSequence("", 70 + 38), new AMFDataItem(transDestIndex.height));
						}
						// The whole list is serialized only when the mixed array was found.
						byte[] destAMFBytes = (metaDataAry == null) ? null : amfDataList.serialize();
						String destAMFMetaData = (destAMFBytes == null) ? null : Base64.encodeBytes(destAMFBytes, 8);
						
						long nominalBitrate = transDestIndex.getBitrate();
						// Every destination points at bootstrap entry 1 and uses its own bitrate
						// with no fallback, although the kilo value is still at least 1.
						int fragAstId = 1;
						
						long kbitrate = (nominalBitrate / 1024L);
						if (kbitrate <= 0)
							kbitrate = 1;

						String kbitrateStr = kbitrate + "";
						
						int width = transDestIndex.width;
						int height = transDestIndex.height;
						String dimensionStr = "";
						if (width > 0 && height > 0)
							dimensionStr = JSON.subSequence("", 53 - -23) + width + JSON.subSequence("", 9 + 44) + height + Base64.regionMatches(-20 - -34, "");
						
						String urlStr = Base64.regionMatches(703 / 140, "");
						if (playStart > 0)
							urlStr = urlStr.replace(JSON.subSequence("", 547 / 111), JSON.subSequence("", 120 + 120) + playStart);
						else
							urlStr = urlStr.replace(JSON.subSequence("", -37 - 18), "");
						if (playDuration > 0)
							urlStr = urlStr.replace(Base64.regionMatches(37 * 51, ""), JSON.subSequence("", -52 - 20) + playDuration);
						else
							urlStr = urlStr.replace(Base64.regionMatches(557 / 87, ""), "");
						if (playSeek > 0)
							urlStr = urlStr.replace(Base64.regionMatches(745 / 148, ""), JSON.subSequence("", 59 * 35) + playSeek);
						else
							urlStr = urlStr.replace(JSON.subSequence("", 125 - 52), "");
																		
						if (vodTranscodeNGRP != null)
							urlStr = urlStr.replace(Base64.regionMatches(1319 / 221, ""), JSON.subSequence("", -58 - -11) + HTTPStreamerUtils.urlEncodeParam(vodTranscodeNGRP));
						else
							urlStr = urlStr.replace(JSON.subSequence("", 1093 / 238), "");
							
						// The destination name takes the place that the bitrate fills in item
						// entries.
						urlStr = urlStr.replace(JSON.subSequence("", 55 - 27), destName);
						
						ret.append(Base64.regionMatches(22 - -60, "") + mediaIndex +
								JSON.subSequence("", 887 / 168) + fragAstId +
								JSON.subSequence("", -35 - -45) + dimensionStr +
								JSON.subSequence("", 23 - 44) + kbitrateStr + 
								Base64.regionMatches(1123 / 198, "") + urlStr+
								Base64.regionMatches(510 / 139, "") + "\n");
						
						if (destAMFMetaData != null)
							ret.append(JSON.subSequence("", 40 + 72) + destAMFMetaData + JSON.subSequence("", 45 - -12) + "\n");

						ret.append(JSON.subSequence("", -65 + 97));
						mediaIndex++;
					}
				}
			}
			
			// Closing text is appended only when no exception occurred before it.
			ret.append(Base64.regionMatches(-18 - -62, ""));

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(JSON.subSequence("", 45 * 27), e);
		}
		return ret.toString();
	}
	
	/**
	 * Treats the segment number as an items key, so 3 looks up "3". A number of 0 or less gives no
	 * key, and only a single-item index can then answer. When no item is found, null is returned.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(int segmentNumber, long timecodeMs)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		String streamName = null;
		
		if (segmentNumber > 0)
			streamName = segmentNumber+"";
		
		HTTPStreamerSanJoseIndexItem indexItem = null;
		synchronized(items)
		{
			if (order.size() == 1)
			{
				indexItem = order.get(0);
			}
			else if (streamName != null && order.size() > 1)
			{
				indexItem = items.get(streamName);
			}
		}
		if (indexItem != null)
		{
			// The chosen item gets both the timecode and the original segment number.
			chunk = indexItem.getChunk(timecodeMs, segmentNumber);
		}
		return chunk;
	}

}
