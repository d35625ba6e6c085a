/*
 * init receives the packetizer the handler serves, and onAssignChunkId then turns a context of
 * chunk index and timecode into the id that is used.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

/*
 * Custom chunk ids for a live packetizer (class named by a packetizer property)
 */
public interface IHTTPStreamerCupertinoLiveStreamPacketizerChunkIdHandler
{
	public void init(LiveStreamPacketizerCupertino liveStreamPacketizer);

	public long onAssignChunkId(HTTPStreamerCupertinoLiveStreamPacketizerChunkIdContext chunkIdContext);
}
