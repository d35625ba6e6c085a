/*
 * Turns held DVR packets into DvrChunk objects: one factory method each for audio, video and data
 * chunks, given start time, index, duration and holder, and one for an onMetadata packet.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

public interface IDvrPacketConverter
{
	public DvrChunk createDvrAudioChunk(long dvrStartTime, int index, int chunkDuration, DvrPacketHolder holder);
	public DvrChunk createDvrVideoChunk(long dvrStartTime, int index, int chunkDuration, DvrPacketHolder holder);
	public DvrChunk createDvrDataChunk(long dvrStartTime, int index, int chunkDuration, DvrPacketHolder holder);
	public DvrChunk createDvrOnMetadataChunk(long metaTime, long startTimecode, AMFPacket packet);
}
