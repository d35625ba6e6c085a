/*
 * Callback with a single method that is handed each data packet of the live stream as the Smooth
 * packetizer fills a chunk.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;

/*
 * Receives the data packets of a live stream that the Smooth packetizer sees (set with setDataHandler)
 */
public interface IHTTPStreamerSmoothLivePacketizerDataHandler
{
	public void onFillChunkDataPacket(AMFPacket packet);
}
