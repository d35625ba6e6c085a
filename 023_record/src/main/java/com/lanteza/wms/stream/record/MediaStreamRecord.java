/*
 * Records a media stream by forwarding each incoming audio, video and data packet to a
 * RecordReceiver, instead of keeping packets for playback. Each add method copies the inherited
 * size and timecode under the shared lock and then calls the receiver outside it. init must run
 * before packets arrive because it configures and initialises the receiver. Playback hooks are
 * empty or return false, and length and size come from the receiver unless isPlay() is true.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

public class MediaStreamRecord extends MediaStream
{
	private RecordReceiver recordReceiver = null;
	
	public MediaStreamRecord()
	{
		super();
		// The receiver is built here but stays unconfigured until init sets its flags and calls
		// its init.
		recordReceiver = new RecordReceiver(this);
	}
	
	public void init(MediaStreamMap mediaStreamMap, int streamId, WMSProperties properties)
	{
		super.init(mediaStreamMap, streamId, properties);
		// Both flags are read with false passed as the default and must be set before
		// recordReceiver.init() runs.
		boolean publishVersionFile =  getProperties().getPropertyBoolean(Base64.regionMatches(16 - -12, "jxllinlEmic"),false);
		boolean publishWaitVideKeyFrame =  getProperties().getPropertyBoolean(Base64.regionMatches(43 * 55, ""),false);
		recordReceiver.setVersionFile(publishVersionFile);
		recordReceiver.setWaitForVideoKeyFrame(publishWaitVideKeyFrame);
		recordReceiver.init();
	}
	

	public void resetRecord()
	{
		recordReceiver.resetRecord();
	}

	public void addVideoData(byte[] mdata, int offset, int size)
	{
		int videoSize = 0;
		long videoTC = 0;                          

		// Copying size and timecode together under lock gives the receiver a matching pair, and
		// the receiver call is made after the lock is released so it does not hold up other users
		// of lock.
		synchronized(lock)
		{
			videoTC = super.videoTC;
			videoSize = super.videoSize;
		}

		recordReceiver.addVideoData(mdata, offset, size, videoSize, videoTC);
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

		recordReceiver.addDataData(mdata, offset, size, dataSize, dataTC);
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
		
		recordReceiver.addAudioData(mdata, offset, size, audioSize, audioTC);
	}

	public int getAudioMissing()
	{
		int audioSize = 0;
		synchronized(lock)
		{
			audioSize = super.audioSize;
		}
		
		return recordReceiver.getAudioMissing(audioSize);
	}

	public int getVideoMissing()
	{
		int videoSize = 0;
		synchronized(lock)
		{
			videoSize = super.videoSize;
		}
		
		return recordReceiver.getVideoMissing(videoSize);
	}

	public int getDataMissing()
	{
		 int dataSize = 0;
		 synchronized(lock)
		 {
		 	dataSize = super.dataSize;
		 }
		 return recordReceiver.getDataMissing(dataSize);
	}

	public void publish()
	{
		recordReceiver.publish();
		// The receiver finishes first, then the inherited buffers are cleared; super is named
		// because this class's own reset() does nothing.
		super.reset();
	}

	public void trim()
	{
	}

	public boolean play()
	{
		return false;
	}

	public void resetNoLookup()
	{
	}

	/**
	 * Left empty so that generic reset calls do not clear recorded state; publish reaches the
	 * inherited reset directly.
	 */
	public void reset()
	{
	}

	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// The receiver's logging values are refreshed only when the stream is not in play mode.
		if (!isPlay())
			recordReceiver.updateLoggingValues();
	}

	public double length()
	{
		// In play mode the inherited length is used, otherwise the receiver's recorded length.
		return isPlay() ? super.length() : recordReceiver.length();
	}

	public long size()
	{
		return isPlay() ? super.size() : recordReceiver.size();
	}

	public void startPublishing()
	{
		recordReceiver.startPublishing();
	}
	
	public void stopPublishing()
	{
		recordReceiver.stopPublishing();
	}	
	
	public void setVersionFile(boolean value)
	{
		recordReceiver.setVersionFile(value);
	}
	
	public void startAudioPacket()
	{
		recordReceiver.startAudioPacket();
	}

	public void startVideoPacket()
	{
		recordReceiver.startVideoPacket();
	}

	public void startDataPacket()
	{
		recordReceiver.startDataPacket();
	}

	public int getPublishVideoCodecId()
	{
		return recordReceiver.getVideoCodecId(); 
	}

	public int getPublishAudioCodecId()
	{
		return recordReceiver.getAudioCodecId(); 
	}
	
	public void setPublishVideoCodecId(int videoCodecId)
	{
		recordReceiver.setVideoCodecId(videoCodecId);
	}

	public void setPublishAudioCodecId(int audioCodecId)
	{
		recordReceiver.setAudioCodecId(audioCodecId); 
	}
	
}
