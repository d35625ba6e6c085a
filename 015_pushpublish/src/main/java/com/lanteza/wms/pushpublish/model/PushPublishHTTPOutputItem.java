/*
 * Plain holder with public fields, filled by whoever builds the output; the constructor sets only
 * chunkLists and leaves the packetizer and both playlist strings null.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.List;

// one batch of output taken from a packetizer: new chunks, chunk lists per rendition the master playlist and a second playlist level
public class PushPublishHTTPOutputItem
{
	public ILiveStreamPacketizer liveStreamPacketizer = null;
	public String[] chunkLists = null;
	public String playlistStrA = null;
	public String playlistStrB = null;
	/**
	 * Starts as an empty list rather than null, so chunks can be added right after construction.
	 */
	public List<PushPublishHTTPOutputItemChunk> chunks = new ArrayList<PushPublishHTTPOutputItemChunk>();

	public PushPublishHTTPOutputItem(String[] chunkLists)
	{
		this.chunkLists = chunkLists;
	}
}
