/*
 * Declares the receiver of cut chunks. It is told where a chunk starts, with stream mode, codec
 * ids and infos and both timecodes, and it is handed the packets that belong to the chunk and the
 * chunk's end timecode. It also reports which of audio, video and data it packetizes.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/*
 * Receives the chunks that CupertinoPacketHandler cuts from the packet stream
 */
public interface ICupertinoChunkWriter
{
	public void startChunk(int streamMode, int videoCodecId, MediaCodecInfoVideo video, int audioCodecId, MediaCodecInfoAudio audio, long timecode, long timecode90);

	public void endChunk(long timecode);

	public void addToChunk(CupertinoPacketHolder holder);

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);

	public boolean isPacketizeAudio();

	public boolean isPacketizeVideo();

	public boolean isPacketizeData();

	public void resetStream();
}
