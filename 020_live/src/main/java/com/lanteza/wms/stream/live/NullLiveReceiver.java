/*
 * Per-type byte counts are its only changing state: an add raises a count, a start or
 * resetTimecodes clears it, and a missing call subtracts it from the packet size. Packet queries
 * return null, and timecode queries return -1, except getTimecodeOffset, which returns 0. Codec
 * ids, latency, packet rate and src are simply stored.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;
import java.util.Map;

/**
 * Receiver of a stream that keeps no packets: it only counts the bytes of each packet
 * so that the stream knows when a packet is complete. Repeater receivers extend it.
 */
public class NullLiveReceiver implements ILiveReceiver
{
	protected IMediaStream stream = null;
	/**
	 * Bytes received so far of the current packet of each type; each count returns to 0 when its
	 * packet is complete.
	 */
	protected int audioLevel = 0;
	protected int videoLevel = 0;
	protected int dataLevel = 0;
	/**
	 * Stay -1 until set; the getters return exactly what was stored.
	 */
	protected int audioCodecId = -1;
	protected int videoCodecId = -1;
	protected int src = 0;
	protected int maximumLiveLatency = -1;
	protected int maximumPacketsPerSecond = -1;

	public NullLiveReceiver()
	{
	}

	public void init(IMediaStream stream)
	{
		this.stream = stream;
	}

	public void resetTimecodes()
	{
		audioLevel = 0;
		videoLevel = 0;
		dataLevel = 0;
	}

	/**
	 * Subtracts the bytes already counted from the packet size the caller passes in: a 100 byte
	 * packet with 60 bytes received gives 40.
	 */
	public int getAudioMissing(int missing)
	{
		return missing - audioLevel;
	}

	public int getVideoMissing(int missing)
	{
		return missing - videoLevel;
	}

	public int getDataMissing(int missing)
	{
		return missing - dataLevel;
	}

	/**
	 * Clearing the count drops any partial packet, so the next add counts from 0.
	 */
	public void startAudioPacket()
	{
		audioLevel = 0;
	}

	public void startVideoPacket()
	{
		videoLevel = 0;
	}

	public void startDataPacket()
	{
		dataLevel = 0;
	}

	/**
	 * Adds the chunk size and wraps to 0 once the count reaches the packet size. Chunks of 60 and
	 * 40 for a 100 byte packet leave the count at 60, then at 0, ready for the next packet.
	 * Neither the bytes nor the timecode are kept.
	 */
	public void addAudioData(byte[] buff, int offset, int size, int packetSize, long tc)
	{
		audioLevel += size;
		if (audioLevel >= packetSize)
			audioLevel = 0;
	}

	public void addVideoData(byte[] buff, int offset, int size, int packetSize, long tc)
	{
		videoLevel += size;
		if (videoLevel >= packetSize)
			videoLevel = 0;
	}

	public void addDataData(byte[] buff, int offset, int size, int packetSize, long tc)
	{
		dataLevel += size;
		if (dataLevel >= packetSize)
			dataLevel = 0;
	}

	public void addAudioExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
	}

	public void addVideoExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
	}

	public void addDataExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
	}

	public List<AMFPacket> getPlayPackets()
	{
		return null;
	}

	public AMFPacket getLastPacket()
	{
		return null;
	}

	public AMFPacket getLastKeyFrame()
	{
		return null;
	}

	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return null;
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return null;
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		return null;
	}

	public int getVideoCodecId()
	{
		return videoCodecId;
	}

	public int getAudioCodecId()
	{
		return audioCodecId;
	}

	public void setVideoCodecId(int videoCodecId)
	{
		this.videoCodecId = videoCodecId;
	}

	public void setAudioCodecId(int audioCodecId)
	{
		this.audioCodecId = audioCodecId;
	}

	/**
	 * Reports ready at once, whatever is asked, since there are no packets to wait for.
	 */
	public boolean isPublishStreamReady(boolean checkAudio, boolean checkVideo)
	{
		return true;
	}

	/**
	 * Returns -1 because no packet is ever stored.
	 */
	public long getMaxTimecode()
	{
		return -1;
	}

	public void trim()
	{
	}

	public void flush()
	{
	}

	public void updateLoggingValues()
	{
	}

	public void shutdown()
	{
	}

	/**
	 * Closing only clears the byte counts; codec ids and other settings stay.
	 */
	public void close()
	{
		resetTimecodes();
	}

	public int getPacketCount()
	{
		return 0;
	}

	public long getTimecodeOffset()
	{
		return 0;
	}

	public long getLastPacketTC()
	{
		return -1;
	}

	public long getFirstPacketTC()
	{
		return -1;
	}

	public long getLastReceivedAudioTC()
	{
		return -1;
	}

	public long getLastReceivedVideoTC()
	{
		return -1;
	}

	public long getLastReceivedDataTC()
	{
		return -1;
	}

	public long getLastSentAudioTC()
	{
		return -1;
	}

	public long getLastSentVideoTC()
	{
		return -1;
	}

	public long getLastSentDataTC()
	{
		return -1;
	}

	public long getLastFlushAudioTC()
	{
		return -1;
	}

	public long getLastFlushVideoTC()
	{
		return -1;
	}

	public long getLastFlushDataTC()
	{
		return -1;
	}

	public long getLastFlushTimecode()
	{
		return -1;
	}

	public long getLastFlushRTTimecode()
	{
		return -1;
	}

	public long getLastFlushTime()
	{
		return -1;
	}

	public void trim(List<AMFPacket> list)
	{
	}

	public int getMaximumLiveLatency()
	{
		return maximumLiveLatency;
	}

	public void setMaximumLiveLatency(int maximumLiveLatency)
	{
		this.maximumLiveLatency = maximumLiveLatency;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public void setMaximumPacketsPerSecond(int maximumPacketsPerSecond)
	{
		this.maximumPacketsPerSecond = maximumPacketsPerSecond;
	}

	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet)
	{
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet)
	{
	}

	public void onStreamStart(List list, long absoluteTC)
	{
	}
}
