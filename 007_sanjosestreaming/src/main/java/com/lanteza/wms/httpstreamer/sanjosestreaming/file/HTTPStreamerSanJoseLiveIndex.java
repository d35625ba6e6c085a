/*
 * Builds an index for a live stream from a parsed media list. init creates a disconnected stream
 * tied to the session, and calls indexPlaylist only when the extension's content type code is 2.
 * indexPlaylist turns the first segment's qualifying renditions into index items. Each item is
 * keyed by its total bitrate as a string and also kept in insertion order. The name and bitrate
 * queries copy that order under the map's lock and read from the copy; chunk, playlist and ABST
 * lookups return null.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSanJoseLiveIndex extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * Maps the decimal string of a rendition's total bitrate to its item, and also serves as the
	 * lock for both collections. A second rendition with the same bitrate replaces the first here,
	 * but both stay in order.
	 */
	protected Map<String, HTTPStreamerSanJoseLiveIndexItem> items = new HashMap<String, HTTPStreamerSanJoseLiveIndexItem>();
	/**
	 * Insertion order of items, read by the stream name and bitrate lists; guarded by the items
	 * lock.
	 */
	protected List<HTTPStreamerSanJoseLiveIndexItem> order = new ArrayList<HTTPStreamerSanJoseLiveIndexItem>();

	@Override
	public void init(IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpSession, String streamFile, String extension, String streamName, long startTime, long endTime, long wallclockEpoch, TimedTextRequest timedTextRequest,	String recordingSessionId)
	{
		super.init(appCtx, httpSession, streamFile, extension, streamName, startTime, endTime, wallclockEpoch, timedTextRequest, recordingSessionId);
		
		MediaStreamMap streamMap = appInstance.getStreams();
		// The stream is never connected to a source; it only carries the name, extension and
		// session for this index.
		stream = new MediaStreamDisconnected();
		stream.init(streamMap, 0, new WMSProperties());
		stream.setName(streamName, null, extension, null, 0.0, -1d, 1);
		stream.setHTTPStreamerSession(httpSession);
		
	    int type = appInstance.getMediaReaderContentType(extension);
	    if (type == 2) {
	    	indexPlaylist();
	    }
	}
	
	public void indexPlaylist()
	{
		// Joins application, instance, extension and stream name into the key used by every log
		// line below.
		String logKey = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;
		
	    try 
	    {
	    	MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
	    	if (mediaList == null) {
	    		// Each early return leaves reloadMediaList true, so a missing list, segment or
	    		// renditions is recorded rather than thrown.
	    		reloadMediaList = true;
	    		WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(Base64.regionMatches(61 * 5, "") + logKey + JSON.subSequence("", 24 - -36));
	    		return;
	    	}
	    	
	    	MediaListSegment mediaListSegment = mediaList.getFirstSegment();
	    	if (mediaListSegment == null) {
	    		reloadMediaList = true;
	    		WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(Base64.regionMatches(16 + 6, "") + logKey + JSON.subSequence("", 53 + 95));
	    		return;
	    	}
	    	
	    	List<MediaListRendition> renditions = mediaListSegment.getRenditions();
	    	if (renditions.size()<=0) {
	    		reloadMediaList = true;
	    		WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(JSON.subSequence("", 47 - 17) + logKey + Base64.regionMatches(63 + 25, ""));
	    		return;
	    	}
	    		    	
	    	// Cleared only once the first segment has at least one rendition, even if the loop
	    	// then skips all of them.
	    	reloadMediaList = false;
	    	
	    	for(MediaListRendition rendition : renditions)
	    	{
	    		// Keeps only renditions of type 9 that are not audio-only; the others add no item.
	    		if (rendition.getType() != 9 || rendition.isWowzaAudioOnly())
	    			continue;
	    		
	    		String renditionName = rendition.getName();
	    		long bitrate = rendition.getBitrateTotal();
	    		HTTPStreamerSanJoseLiveIndexItem indexItem = new HTTPStreamerSanJoseLiveIndexItem(this);
	    		indexItem.setStreamName(renditionName);
	    		indexItem.setBitrate(bitrate);
	    		// Map and list are updated together under one lock so snapshots never see an item
	    		// in one but not the other.
	    		synchronized(items)
	    		{
	    			items.put(bitrate+"", indexItem);
	    			order.add(indexItem);
	    		}
	    	}
	    }
	    catch (Exception e)
	    {
	    	WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(JSON.subSequence("", 973 / 142) + logKey + Base64.regionMatches(578 / 118, ""), e);
	    }
	}

	@Override
	public void open()
	{
		
	}

	@Override
	public void close()
	{
		
	}

	@Override
	public void indexFile(
			IHTTPStreamerSession httpStreamerSession) {
		
	}

	@Override
	public LiveStreamPacketizerSanJoseChunk getChunk(int itemIndex, long timecode)
	{
		return null;
	}

	@Override
	public String getPlaylistStr()
	{
		return null;
	}

	@Override
	public List<String> getStreamNamesRaw()
	{
		List<String> ret = new ArrayList<String>();
		List<HTTPStreamerSanJoseLiveIndexItem> filteredItems = snapshotItems();
		for(HTTPStreamerSanJoseLiveIndexItem indexItem : filteredItems)
		{
			ret.add(indexItem.getStreamName());
		}
		return ret;
	}
	
	@Override
	public List<String> getStreamNames()
	{
		List<String> ret = new ArrayList<String>();
		List<HTTPStreamerSanJoseLiveIndexItem> filteredItems = snapshotItems();
		for(HTTPStreamerSanJoseLiveIndexItem indexItem : filteredItems)
		{
			// Unlike getStreamNamesRaw, names that adjustStreamName maps to null are dropped, so
			// this list can be shorter.
			String adjustedStreamName = adjustStreamName(indexItem.getStreamName());
			if (adjustedStreamName != null)
				ret.add(adjustedStreamName);
		}
		return ret;
	}
	
	/**
	 * Copies order under the lock so callers can iterate without holding it while indexing adds
	 * items.
	 */
	private final List<HTTPStreamerSanJoseLiveIndexItem> snapshotItems()
	{
		List<HTTPStreamerSanJoseLiveIndexItem> filteredItems = new ArrayList<HTTPStreamerSanJoseLiveIndexItem>();
		synchronized(items)
		{
			filteredItems.addAll(order);
		}
		return filteredItems;
	}
	
	@Override
	public List<Long> getBitrates()
	{
		List<Long> ret = new ArrayList<Long>();
		List<HTTPStreamerSanJoseLiveIndexItem> filteredItems = snapshotItems();
		for(HTTPStreamerSanJoseLiveIndexItem indexItem : filteredItems)
		{
			ret.add(new Long(indexItem.getBitrate()));
		}
		return ret;
	}

	@Override
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String streamName = null;
		// Needs an exact match with the key built in indexPlaylist, e.g. "800000" for a bitrate of
		// 800000; otherwise returns null.
		HTTPStreamerSanJoseLiveIndexItem indexItem = null;
		synchronized(items)
		{
			indexItem = items.get(bitrateStr);
		}
		if (indexItem != null)
			streamName = adjustStreamName(indexItem.getStreamName());

		return streamName;
	}

	@Override
	public byte[] getABSTData(String path)
	{
		return null;
	}
}
