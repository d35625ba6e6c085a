/*
 * Receives a recording one chunk at a time. startChunk opens a chunk with its index, codec ids and
 * sequence header times, addToChunk feeds it packet holders, and endChunk closes it with the chunk
 * and audio end times. The canRecord methods tell which media kinds it accepts.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface IDvrPacketWriter
{
	public void sendOnMetadata(long relativeTimecode, AMFPacket dataPacket);
	public void startChunk(int index, int videoCodecId, int audioCodecId, long aacSequenceHeaderTime, long avcSequenceHeaderTime);
	public void endChunk(long chunkEndTime, long audioChunkEndTime);
	public void addToChunk(DvrPacketHolder holder);
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfo);
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfo);
	public boolean canRecordAudio();
	public boolean canRecordVideo();
	public boolean canRecordData();
}
