/*
 * Declares what a live stream's receiver offers: taking audio, video and data in, and keeping the
 * packets to play along with the last packet, the last key frame and codec config packets per
 * timecode. It also reaches packetizers by name, trims and flushes, and reports the timecodes
 * received, sent and flushed per track. The runners in this package each have a resetTimecodes,
 * the same name this interface uses, which resets their packetizers, transcoders or recorders.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;
import java.util.Map;

public interface ILiveReceiver
{
	public void init(IMediaStream stream);
	public void resetTimecodes();
	public int getAudioMissing(int missing);
	public int getVideoMissing(int missing);
	public int getDataMissing(int missing);
	/**
	 * Each track has a start call and an add call; the add calls pass a slice of buff given by
	 * offset and size, plus a separate packetSize and a timecode.
	 */
	public void startAudioPacket();
	public void startVideoPacket();
	public void startDataPacket();
	public void addAudioData(byte[] buff, int offset, int size, int packetSize, long tc);
	public void addVideoData(byte[] buff, int offset, int size, int packetSize, long tc);
	public void addDataData(byte[] buff, int offset, int size, int packetSize, long tc);
	public void addAudioExtraData(Map<String, IAMFPacketExtraData> extraData);
	public void addVideoExtraData(Map<String, IAMFPacketExtraData> extraData);
	public void addDataExtraData(Map<String, IAMFPacketExtraData> extraData);
	public List<AMFPacket> getPlayPackets();
	public AMFPacket getLastPacket();
	public AMFPacket getLastKeyFrame();
	public AMFPacket getAudioCodecConfigPacket(long timecode);
	public AMFPacket getVideoCodecConfigPacket(long timecode);
	public ILiveStreamPacketizer getLiveStreamPacketizer(String name);
	public int getVideoCodecId();
	public int getAudioCodecId();
	public void setVideoCodecId(int videoCodecId);
	public void setAudioCodecId(int audioCodecId);
	public boolean isPublishStreamReady(boolean checkAudio, boolean checkVideo);
	public long getMaxTimecode();
	public void trim();
	public void flush();
	public void updateLoggingValues();
	public void shutdown();
	public void close();
	public int getPacketCount();
	public long getLastPacketTC();
	public long getFirstPacketTC();
	/**
	 * Overloads the no-argument trim with one taking a list of packets.
	 */
	public void trim(List<AMFPacket> list);
	public int getMaximumLiveLatency();
	public void setMaximumLiveLatency(int maximumLiveLatency);
	public int getSrc();
	public void setSrc(int src);
	public long getTimecodeOffset();
	/**
	 * Timecodes come in groups per track: last received, last sent and last flushed, with flush
	 * also giving an overall timecode, a real-time one and a time.
	 */
	public long getLastReceivedAudioTC();
	public long getLastReceivedVideoTC();
	public long getLastReceivedDataTC();
	public long getLastSentAudioTC();
	public long getLastSentVideoTC();
	public long getLastSentDataTC();
	public long getLastFlushAudioTC();
	public long getLastFlushVideoTC();
	public long getLastFlushDataTC();
	public long getLastFlushTimecode();
	public long getLastFlushRTTimecode();
	public long getLastFlushTime();
	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet);
	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet);
	public void onStreamStart(List list, long absoluteTC);
	public void setMaximumPacketsPerSecond(int maximumPacketsPerSecond);
}
