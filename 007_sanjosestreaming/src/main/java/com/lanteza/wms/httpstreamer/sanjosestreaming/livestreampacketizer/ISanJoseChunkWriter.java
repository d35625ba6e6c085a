/*
 * Receives live packets in chunks. The three isPacketize flags say which media kinds to send, and
 * metadata and codec info come in separately. Each chunk is framed by startChunk, addToChunk calls
 * and endChunk.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ISanJoseChunkWriter
{
	public boolean isPacketizeAudio();
	public boolean isPacketizeVideo();
	public boolean isPacketizeData();
	public void setMetaData(SanJosePacketHolder packetHolder);
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);
	/**
	 * Here the audio codec ID comes before the video codec ID.
	 */
	public void startChunk(int streamMode, int audioCodecId, int videoCodecId, long timecode);
	public void addToChunk(SanJosePacketHolder packetHolder);
	public void endChunk(long timecode);
	public void resetStream();
}
