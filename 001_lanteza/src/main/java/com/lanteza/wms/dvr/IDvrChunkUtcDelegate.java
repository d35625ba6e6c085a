/*
 * Picks a chunk's UTC time from the earliest UTC and the video and audio UTC values and packets,
 * after init with a store.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

public interface IDvrChunkUtcDelegate
{
	public void init(IDvrStreamStore store);
	public long determineUtcTime(long earliestUtc, long videoUtc, long videoFirstUtc, AMFPacket videoPacket, long audioUtc, long audioFirstUtc, AMFPacket audioPacket);
}
