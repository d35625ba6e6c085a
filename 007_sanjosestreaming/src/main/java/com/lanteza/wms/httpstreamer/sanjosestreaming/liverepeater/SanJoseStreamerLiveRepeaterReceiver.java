/*
 * Reassembles repeater messages for one live stream from video fragments and feeds them to the
 * stream's San Jose packetizer. addVideoData copies each fragment into a buffer of totalLen bytes.
 * When the level reaches totalLen, the full buffer is deserialized into a SanJoseRepeaterHolder,
 * and its repeater type picks which packetizer call runs. Audio and data fragments are only
 * counted, not stored. close and resetTimecodes only raise resetPending; the next addVideoData
 * drops any partial buffer and recreates the packetizer.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class SanJoseStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<SanJoseStreamerLiveRepeaterReceiver> ownClass = SanJoseStreamerLiveRepeaterReceiver.class;
	
	private com.lanteza.wms.stream.IMediaStream mediaStream = null;
	private byte[] videoBuffer = null;

	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
	private int chunkCount = 0;
	/**
	 * Starts true, so the very first video fragment also triggers resetPacketizer before any
	 * message is handled.
	 */
	private boolean resetPending = true;
	/**
	 * Guards videoBuffer, videoLevel, resetPending and the chunkCount clear done on reset.
	 */
	private Object lock = new Object();
	
	@Override
	public void init(com.lanteza.wms.stream.IMediaStream stream)
	{
		super.init(stream);
		this.mediaStream = stream;
		
		// init must run before any other method, since appInstance, streamName and packetizerName
		// are all read later.
		appInstance = stream.getStreams().getAppInstance();

		streamName = mediaStream.getName();
		String parsedStreamName = MediaCasterItem.parseIdString(streamName).getName();
		// Only names containing this marker go through URL decoding; if decoding returns null,
		// streamName keeps the full unparsed name from getName().
		if(parsedStreamName.indexOf(JSON.subSequence("", 111 / 35)) >= 0)
		{
			String decodedStreamName = LiveMediaStreamURL.decodeURLToStreamName(parsedStreamName);
			if(decodedStreamName != null)
				streamName = decodedStreamName;
		}
		else
		{
			streamName = parsedStreamName;
		}
		
		packetizerName = mediaStream.getLiveStreamPacketizer();
	}
	
	public String getContextStr()
	{
		return appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
	}
	
	protected void internalResetStream()
	{
		// The reset itself is deferred: only the flag is set here, and addVideoData performs the
		// work on its next call.
		WMSLoggerFactory.getLogger(ownClass).info(Base64.regionMatches(35 * 5, "") + getContextStr() + "" + packetizerName + "");		
		synchronized(lock)
		{
			resetPending = true;
		}
	}
	
	@Override
	public void close()
	{
		super.close();

		WMSLoggerFactory.getLogger(ownClass).info(JSON.subSequence("", 3 + 35) + getContextStr() + "" + packetizerName + "");
		// Removes the current packetizer, and the reset flag then makes the next video fragment
		// build a fresh one.
		mediaStream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);

		internalResetStream();
	}
	
	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();
		internalResetStream();
	}

	private final void resetPacketizer()
	{
		com.lanteza.wms.stream.MediaStreamMap streams = mediaStream.getStreams();

		WMSLoggerFactory.getLogger(ownClass).info(Base64.regionMatches(1 + 5, "") + getContextStr() + "" + packetizerName + "");
		// Holding the map's packetizer lock keeps the removal and the new lookup together for
		// other code that takes the same lock; the new packetizer is marked as a repeater edge.
		synchronized (streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(streamName, packetizerName);
			streams.getLiveStreamPacketizer(streamName, packetizerName, true).setRepeaterEdge(true);
		}
	}

	public int getAudioMissing(int bufferSize)
	{
		// Bytes still expected for the current message, for example bufferSize 1000 and level 400
		// give 600.
		return bufferSize - super.audioLevel;
	}

	public int getDataMissing(int bufferSize)
	{
		return bufferSize - super.dataLevel;
	}

	public int getVideoMissing(int bufferSize)
	{
		synchronized (lock)
		{
			// Read under lock because addVideoData changes videoLevel only while holding it.
			return bufferSize - super.videoLevel;
		}
	}
	
	public void addAudioData(byte[] b, int off, int len, int totalLen, long timecode)
	{
		super.audioLevel += len;
		// Once totalLen bytes are counted, the level wraps to 0 for the next message, for example
		// totalLen 300 reached after fragments of 100, 100 and 100.
		if (super.audioLevel >= totalLen)
			super.audioLevel = 0;
	}

	public void addDataData(byte[] b, int off, int len, int totalLen, long timecode)
	{
		super.dataLevel += len;
		if (super.dataLevel >= totalLen)
			super.dataLevel = 0;
	}

	public void addVideoData(byte[] b, int off, int len, int totalLen, long timecode)
	{
		// State is decided under lock, and the packetizer work runs after the lock is released.
		boolean paketize = false;
		boolean reset = false;
		byte[] data = null;

		synchronized (lock)
		{
			// check to see if we should reset
			if (resetPending)
			{
				reset = true;
				videoBuffer = null;
				resetPending = false;
				chunkCount = 0;
			}
			
			if (videoBuffer == null)
			{
				// A new buffer is allocated at the start of each message, sized from the totalLen
				// given with its first fragment.
				videoBuffer = new byte[totalLen];
				super.videoLevel = 0;
			}

			// add the new buffer
			try
			{
				System.arraycopy(b, off, videoBuffer, super.videoLevel, len);
			}
			catch (Exception e1)
			{
				WMSLoggerFactory.getLogger(ownClass).error(JSON.subSequence("", 51 * 3) + getContextStr() + "" + packetizerName + Base64.regionMatches(270 / 64, "") + e1.toString());
			}
			// The level advances even when the copy fails, so the byte count still lines up with
			// totalLen.
			super.videoLevel += len;
			
			// A complete message is handed out and the buffer cleared, for example totalLen 1000
			// from fragments of 600 and 400.
			if (super.videoLevel >= totalLen)
			{
				data = videoBuffer;
				paketize = true;
				super.videoLevel = 0;
				videoBuffer = null;
			}
		}
		
		// recreate the packetizer after a reset
		if (reset)
			resetPacketizer();

		int type = -1;
		try
		{
			if (paketize)
			{
				com.lanteza.wms.stream.MediaStreamMap streams = mediaStream.getStreams();

				// Packetizers of any other class are ignored, and the message is dropped.
				ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
				if (packetizer != null)
				{
					if (packetizer instanceof LiveStreamPacketizerSanJose)
					{
						LiveStreamPacketizerSanJose triton = (LiveStreamPacketizerSanJose)packetizer;
						triton.touch(System.currentTimeMillis());

						// A null holder also drops the message without logging.
						SanJoseRepeaterHolder holder = SanJoseRepeaterHolder.deserialize(data, 0, data.length);
						if (holder != null)
						{
							type = holder.getRepeaterType();
							// Type 2 zeroes chunkCount and 3 and 7 increment it, here outside the
							// lock; type 100 recreates the packetizer only when the message text
							// matches.
							switch (type)
							{
								case 1:
									triton.startChunkTS(holder.getChunkId(), true, holder.getStreamMode(), holder.getVideoCodec(), holder.getAudioCodec(), holder.getTimecode(), holder.getEncUrl(), holder.getEncRepeaterBytes(), holder.getOriginRepeaterContext());
									break;
								case 2:
									chunkCount = 0;
									triton.endChunkTS(holder.getTimecode());
									break;
								case 3:
									chunkCount++;
									triton.addToChunkTS(holder.getHolder());
									break;
								case 4:
									triton.resetStream();
									break;
								case 5:
									triton.setCodecInfoVideo(holder.getCodecInfoVideo());
									break;
								case 6:
									triton.setCodecInfoAudio(holder.getCodecInfoAudio());
									break;
								case 7:
									chunkCount++;
									triton.setMetaData(holder.getHolder());
									break;
								case 100:
									if (holder.getRepeaterMessage().equals(JSON.subSequence("", -33 - 18)))
									{
										synchronized (streams.getLiveStreamPacketizerLock())
										{
											streams.removeLiveStreamPacketizer(streamName, packetizerName);
											ILiveStreamPacketizer stl = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
											stl.setRepeaterEdge(true);
											packetizer = stl;
											triton = (LiveStreamPacketizerSanJose)packetizer;
										}
									}
									break;
								default:
									WMSLoggerFactory.getLogger(ownClass).error(Base64.regionMatches(23 * 43, "") + type + "" + getContextStr() + "" + packetizerName + "");
							}
						}
					}
				}
			}
		} 
		catch (Exception e)
		{
			// type is still -1 here if the failure came before the holder was read.
			WMSLoggerFactory.getLogger(ownClass).error(Base64.regionMatches(51 * 59, "") + type + "" + getContextStr() + "" + packetizerName + Base64.regionMatches(41 - -47, ""), e);
		}
	}
}
