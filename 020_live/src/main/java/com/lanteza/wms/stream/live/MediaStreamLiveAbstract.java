/*
 * Forwards every packet chunk, piece of extra data and packet query of a published stream to one
 * ILiveReceiver, which init creates unless a subclass has already set one. The add and missing
 * methods first copy the size and timecode of the packet being read from the parent, under its
 * lock. They then call the receiver outside that lock, so the receiver never runs while the lock
 * is held. init must run before any other call, because every method uses liveReceiver.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;
import java.util.Map;

/**
 * A published live stream: the packets it receives go to its receiver, which hands them
 * to the packetizers, recorders, transcoders and players of the stream.
 */
public abstract class MediaStreamLiveAbstract extends MediaStream implements IMediaStreamTimecodeControl
{
	/**
	 * A subclass may assign its own receiver before init; init creates a LiveReceiver only while
	 * this is still null.
	 */
	protected ILiveReceiver liveReceiver = null;

	public MediaStreamLiveAbstract()
	{
		super();
	}

	public void init(MediaStreamMap mediaStreamMap, int streamId, WMSProperties properties)
	{
		super.init(mediaStreamMap, streamId, properties);
		if (liveReceiver == null)
			liveReceiver = new LiveReceiver();
		// init is called on every receiver, including one a subclass supplied, so the receiver
		// always knows its stream.
		liveReceiver.init(this);
		// When the receiver also provides metadata, it becomes the stream's metadata provider.
		if (liveReceiver instanceof IMediaStreamMetaDataProvider)
			setMetaDataProvider((IMediaStreamMetaDataProvider)liveReceiver);
	}

	public void addVideoData(byte[] mdata, int offset, int size)
	{
		int videoSize = 0;
		long videoTC = 0;
		// Size and timecode are read in one locked block, so the receiver gets a pair taken at the
		// same moment rather than values from two different packets.
		synchronized(lock)
		{
			videoTC = super.videoTC;
			videoSize = super.videoSize;
		}
		liveReceiver.addVideoData(mdata, offset, size, videoSize, videoTC);
	}

	public void addDataData(byte[] mdata, int offset, int size)
	{
		int dataSize = 0;
		long dataTC = 0;
		synchronized(lock)
		{
			dataTC = super.dataTC;
			dataSize = super.dataSize;
		}
		liveReceiver.addDataData(mdata, offset, size, dataSize, dataTC);
	}

	public void addAudioData(byte[] mdata, int offset, int size)
	{
		int audioSize = 0;
		long audioTC = 0;
		synchronized(lock)
		{
			audioTC = super.audioTC;
			audioSize = super.audioSize;
		}
		liveReceiver.addAudioData(mdata, offset, size, audioSize, audioTC);
	}

	public void addAudioExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
		liveReceiver.addAudioExtraData(extraData);
	}

	public void addVideoExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
		liveReceiver.addVideoExtraData(extraData);
	}

	public void addDataExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
		liveReceiver.addDataExtraData(extraData);
	}

	/**
	 * Passes the full size of the current audio packet; the receiver works out from it how many
	 * bytes are still to come.
	 */
	public int getAudioMissing()
	{
		int audioSize = 0;
		synchronized(lock)
		{
			audioSize = super.audioSize;
		}
		return liveReceiver.getAudioMissing(audioSize);
	}

	public int getVideoMissing()
	{
		int videoSize = 0;
		synchronized(lock)
		{
			videoSize = super.videoSize;
		}
		return liveReceiver.getVideoMissing(videoSize);
	}

	public int getDataMissing()
	{
		int dataSize = 0;
		synchronized(lock)
		{
			dataSize = super.dataSize;
		}
		return liveReceiver.getDataMissing(dataSize);
	}

	public void startAudioPacket()
	{
		liveReceiver.startAudioPacket();
	}

	public void startVideoPacket()
	{
		liveReceiver.startVideoPacket();
	}

	public void startDataPacket()
	{
		liveReceiver.startDataPacket();
	}

	public List<AMFPacket> getPlayPackets()
	{
		return liveReceiver.getPlayPackets();
	}

	public AMFPacket getLastPacket()
	{
		return liveReceiver.getLastPacket();
	}

	public AMFPacket getLastKeyFrame()
	{
		return liveReceiver.getLastKeyFrame();
	}

	public long getMaxTimecode()
	{
		return liveReceiver.getMaxTimecode();
	}

	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return liveReceiver.getAudioCodecConfigPacket(timecode);
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return liveReceiver.getVideoCodecConfigPacket(timecode);
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		return liveReceiver.getLiveStreamPacketizer(name);
	}

	public int getPublishVideoCodecId()
	{
		return liveReceiver.getVideoCodecId();
	}

	public int getPublishAudioCodecId()
	{
		return liveReceiver.getAudioCodecId();
	}

	public void setPublishVideoCodecId(int videoCodecId)
	{
		liveReceiver.setVideoCodecId(videoCodecId);
	}

	public void setPublishAudioCodecId(int audioCodecId)
	{
		liveReceiver.setAudioCodecId(audioCodecId);
	}

	public boolean isPublishStreamReady(boolean waitForVideo, boolean requireKeyFrame)
	{
		return liveReceiver.isPublishStreamReady(waitForVideo, requireKeyFrame);
	}

	public void resetTimecodes()
	{
		liveReceiver.resetTimecodes();
	}

	/**
	 * The receiver's timecodes are reset before the stream's own state, so a new publish carries
	 * no values from the previous one in either place.
	 */
	public void publish()
	{
		liveReceiver.resetTimecodes();
		super.reset();
	}

	public void trim()
	{
		liveReceiver.trim();
	}

	public void flush()
	{
		liveReceiver.flush();
	}

	/**
	 * Receiver values are logged only for a publishing stream; a stream marked as play leaves them
	 * out.
	 */
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		if (!isPlay())
			liveReceiver.updateLoggingValues();
	}

	/**
	 * The stream closes before its receiver, while shutdown runs in the opposite order, receiver
	 * first.
	 */
	public void close()
	{
		super.close();
		liveReceiver.close();
	}

	public void shutdown()
	{
		liveReceiver.shutdown();
		super.shutdown();
	}
}
