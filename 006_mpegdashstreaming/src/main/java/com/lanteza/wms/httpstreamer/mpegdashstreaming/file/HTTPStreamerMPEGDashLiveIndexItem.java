/*
 * Represents one live MPEG-DASH rendition whose items and chunks are read from a live packetizer
 * instead of a reader. It keeps a back reference to its live index. Once setLivePacketizer has
 * been called, it forwards every init-segment and chunk lookup to that packetizer, passing the
 * caller's media type unchanged. Until a packetizer is set, every lookup returns null and
 * indexStream leaves the item list empty.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;

// one rendition of a live MPEG-DASH stream: its index items and chunks come from the live packetizer
public class HTTPStreamerMPEGDashLiveIndexItem extends HTTPStreamerMPEGDashIndexItem
{
	protected HTTPStreamerMPEGDashLiveIndex liveIndex = null;
	protected LiveStreamPacketizerMPEGDash livePacketizer = null;

	public HTTPStreamerMPEGDashLiveIndexItem(HTTPStreamerMPEGDashLiveIndex liveIndex)
	{
		// The superclass gets null; indexStream has the packetizer fill the item list instead.
		super(null);
		this.liveIndex = liveIndex;
	}

	public LiveStreamPacketizerMPEGDash getLivePacketizer()
	{
		return livePacketizer;
	}

	public void setLivePacketizer(LiveStreamPacketizerMPEGDash livePacketizer)
	{
		this.livePacketizer = livePacketizer;
	}

	public void indexStream(IHTTPStreamerSession httpSession, String streamName)
	{
		// Clearing first means a re-index never keeps items from the previous pass; the packetizer
		// then refills them for media type 0 only.
		items.clear();
		if (livePacketizer != null)
			livePacketizer.indexStream(this, 0);
	}

	public MPEGDashDashChunk getMediaInit(int mediaType)
	{
		// A null packetizer yields null instead of an exception; every chunk getter below has the
		// same guard.
		return livePacketizer == null ? null : livePacketizer.getMediaInit(mediaType);
	}

	public MPEGDashDashChunk getVideoInit(int mediaType)
	{
		return livePacketizer == null ? null : livePacketizer.getVideoInit(mediaType);
	}

	public MPEGDashDashChunk getAudioInit(int mediaType)
	{
		return livePacketizer == null ? null : livePacketizer.getAudioInit(mediaType);
	}

	public MPEGDashDashChunk getMediaChunk(int mediaType, long chunkIndex)
	{
		return livePacketizer == null ? null : livePacketizer.getMediaChunk(mediaType, chunkIndex);
	}

	public MPEGDashDashChunk getVideoChunk(int mediaType, long chunkIndex)
	{
		return livePacketizer == null ? null : livePacketizer.getVideoChunk(mediaType, chunkIndex);
	}

	public MPEGDashDashChunk getAudioChunk(int mediaType, long chunkIndex)
	{
		return livePacketizer == null ? null : livePacketizer.getAudioChunk(mediaType, chunkIndex);
	}

	public MPEGDashDashChunk getMediaChunkByTime(int mediaType, long time)
	{
		return livePacketizer == null ? null : livePacketizer.getMediaChunkByTime(mediaType, time);
	}

	public MPEGDashDashChunk getVideoChunkByTime(int mediaType, long time)
	{
		return livePacketizer == null ? null : livePacketizer.getVideoChunkByTime(mediaType, time);
	}

	public MPEGDashDashChunk getAudioChunkByTime(int mediaType, long time)
	{
		return livePacketizer == null ? null : livePacketizer.getAudioChunkByTime(mediaType, time);
	}
}
