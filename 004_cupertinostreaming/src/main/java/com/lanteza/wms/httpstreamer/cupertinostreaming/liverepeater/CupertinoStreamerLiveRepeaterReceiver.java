/*
 * Rebuilds a Cupertino packetizer's chunks on a repeater edge from video data sent by an origin.
 * Video bytes are gathered into a buffer of the caller's threshold size. Each full buffer is
 * deserialized into a CupertinoRepeaterHolder, and its repeater type picks a start, add or end
 * call on LiveStreamPacketizerCupertino, or a codec, caption, reset or recreate action. Audio and
 * data bytes are only counted against their thresholds and then dropped. A reset-pending flag
 * guarded by lock is true at construction and is set again on close and on timecode reset; it
 * makes the next video call discard partial data and recreate the packetizer as a repeater edge.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class CupertinoStreamerLiveRepeaterReceiver extends NullLiveReceiver {
	private static final Class<CupertinoStreamerLiveRepeaterReceiver> logClass = CupertinoStreamerLiveRepeaterReceiver.class;

	private IMediaStream stream = null;
	/**
	 * Partly filled holder buffer; null until the first video bytes after a reset, and handed off
	 * whole once full.
	 */
	private byte[] videoBuffer = null;
	/**
	 * Play name derived in init, used with packetizerId as the key for the packetizer map.
	 */
	private String streamName = null;
	private String packetizerId = null;
	private IApplicationInstance appInstance = null;

	/**
	 * Counts chunk adds since the last matching end call, one each for combined, audio-only and
	 * video-only chunks; all are zeroed on reset.
	 */
	private int chunkTsCount = 0;
	private int chunkAudioTsCount = 0;
	private int chunkVideoTsCount = 0;
	/**
	 * Starts true so the first video call recreates the packetizer as a repeater edge; read and
	 * written only under lock.
	 */
	private boolean resetPending = true;
	
	private Object lock = new Object();
	
	public CupertinoStreamerLiveRepeaterReceiver()
	{
		super();
	}
	
	@Override
	public void init(IMediaStream stream) {
		super.init(stream);
		
		this.stream = stream;
		appInstance = stream.getStreams().getAppInstance();
		streamName = this.stream.getName();

		// The stream name is parsed as a media caster id. If the parsed name holds the marker
		// checked below, it is decoded from its URL form, and the raw stream name is kept when
		// decoding yields null; otherwise the parsed name is used directly.
		MediaCasterStreamId mediaCasterItem = MediaCasterItem.parseIdString(streamName);
		String restoredPlayName = mediaCasterItem.getName();
		
		if(restoredPlayName.indexOf(JSON.subSequence("", -35 - 13)) >= 0)
		{
			String decodedPlayName = LiveMediaStreamURL.decodeURLToStreamName(restoredPlayName);
			if(decodedPlayName != null)
				streamName = decodedPlayName;
		}
		else {
			streamName = restoredPlayName;
		}
		
		packetizerId = this.stream.getLiveStreamPacketizer();
	}

	public String getContextStr()
	{
		// Joins application, instance and stream names for log lines.
		return appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
	}
	
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(logClass).info(Base64.regionMatches(837 / 183, "") + getContextStr()+ "" + packetizerId + "");
		// Only flags the reset; the buffer clearing and packetizer recreation happen on the next
		// addVideoData call.
		synchronized(lock)
		{
			resetPending = true;
		}
	}

	@Override
	public void close() 
	{
		super.close();
		
		WMSLoggerFactory.getLogger(logClass).info(JSON.subSequence("", -55 - -37) + getContextStr()+ "" + packetizerId + "");
		// Removes this stream's packetizer from the map, then flags a reset so any later video
		// recreates it as a repeater edge.
		this.stream.getStreams().removeLiveStreamPacketizer(streamName, packetizerId);
		internalResetStream();
	}

	@Override
	public void resetTimecodes() {
		super.resetTimecodes();
		internalResetStream();
	}

	private final void resetRepeaterEdge() {
		
		MediaStreamMap streams = stream.getStreams();
		WMSLoggerFactory.getLogger(logClass).info(JSON.subSequence("", 43 - -48) + getContextStr()+ "" + packetizerId + "");
		// Remove and re-fetch happen under the map's packetizer lock, so no other caller sees the
		// entry between the two steps; the fresh packetizer is then marked as a repeater edge.
		synchronized(streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(streamName, packetizerId);
			ILiveStreamPacketizer liveStreamPacketizerCupertino = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
			liveStreamPacketizerCupertino.setRepeaterEdge(true);        			
		}
	}

	public int getAudioMissing(int audioBufferSizeThreshold) {
		// Bytes still needed to reach the threshold, e.g. threshold 100 with level 30 gives 70;
		// negative if the level is past it.
		return (audioBufferSizeThreshold - super.audioLevel);
	}

	public int getDataMissing(int dataBufferSizeThreshold) {
		return (dataBufferSizeThreshold - super.dataLevel);
	}

	public int getVideoMissing(int videoBufferSizeThreshold) {
		int result = 0;
		// videoLevel is read under lock because addVideoData changes it there.
		synchronized(lock)
		{
			result = (videoBufferSizeThreshold - super.videoLevel);
		}
		return result;
	}

	public void addAudioData(byte[] audioData, int offset, int audioLen, int audioBufferSizeThreshold, long audioTimecode) {
		// Audio bytes are not stored; the level only tracks progress toward the threshold and
		// wraps to 0 once it is reached, e.g. threshold 100 with adds of 60 and 50 gives 60, then
		// 0.
		super.audioLevel += audioLen;

		if (super.audioLevel >= audioBufferSizeThreshold) {
			super.audioLevel = 0;
		}
	}

	public void addDataData(byte[] extraData, int offset, int extraLen, int dataBufferSizeThreshold, long extraTimecode) {
		// Data bytes are counted the same way as audio.
		super.dataLevel += extraLen;

		if (super.dataLevel >= dataBufferSizeThreshold) {
			super.dataLevel = 0;
		}
	}

	public void addVideoData(byte[] videoData, int offset, int videoLen, int videoBufferSizeThreshold, long videoTimecode) {
		
		byte[] processHold = null;
		boolean bCreateRepeaterEdge = false;
		synchronized(lock)
		{
			// A pending reset discards any half-filled buffer, zeroes the counters and asks for a
			// repeater edge rebuild once the lock is released.
			if(resetPending)
			{
				bCreateRepeaterEdge = true;
				videoBuffer = null;
				chunkTsCount = 0;
				chunkAudioTsCount = 0;
				chunkVideoTsCount = 0;
				resetPending = false; 
			}
			
			if (this.videoBuffer == null) {
				// The buffer is sized exactly to the threshold, so the sender's chunks are
				// expected to fill it to that size.
				this.videoBuffer = new byte[videoBufferSizeThreshold];
				super.videoLevel = 0;
			}
		
			try {
				System.arraycopy(videoData, offset, this.videoBuffer, super.videoLevel, videoLen);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(logClass).error(JSON.subSequence("", 27 * 39) + getContextStr()+ "" + packetizerId + Base64.regionMatches(27 * 37, "") + e.toString());
			}
			super.videoLevel += videoLen;
	
			// Trace with threshold 100: chunks of 60 and 40 are copied at offsets 0 and 60, the
			// level reaches 100, the full buffer moves to processHold, and the next call starts a
			// new buffer.
			if (super.videoLevel >= videoBufferSizeThreshold) {
				processHold = this.videoBuffer;
				super.videoLevel = 0;
				this.videoBuffer = null;
			}
		}
		
		// Runs after lock is released, so the map's packetizer lock is never taken while this
		// receiver's lock is held.
		if(bCreateRepeaterEdge)
			resetRepeaterEdge();

		// Stays -1 in the error log if the failure happens before a holder is decoded.
		int holderType = -1;
		try {
			if (processHold != null)
			{
				MediaStreamMap streams = stream.getStreams();
				// The packetizer is looked up by name and id on every full buffer, and only the
				// Cupertino type is fed.
				ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
				if(liveStreamPacketizer != null  && liveStreamPacketizer instanceof LiveStreamPacketizerCupertino)
				{
					LiveStreamPacketizerCupertino liveStreamPacketizerCupertino = (LiveStreamPacketizerCupertino) liveStreamPacketizer;
					long timecode = System.currentTimeMillis();
					// Each full buffer touches the packetizer with the wall-clock time, whatever
					// the holder type turns out to be.
					liveStreamPacketizerCupertino.touch(timecode);
					
					// The whole buffer is one serialized holder; a null result drops it without
					// logging.
					CupertinoRepeaterHolder holder = CupertinoRepeaterHolder.deserialize(processHold, 0, processHold.length);
					if(holder != null)
					{
						holderType = holder.getRepeaterType();
						switch (holderType) 
						{
							// Types 1 to 3 start, end and add to a combined chunk, and 11 to 13
							// and 14 to 16 do the same for audio-only and video-only chunks; each
							// end call zeroes the matching add counter.
							case 1:
								liveStreamPacketizerCupertino.startChunkTS(holder.getChunkId(),true,holder.getStreamMode(),holder.getVideoCodec(), holder.getAudioCodec(), holder.getTimecode(),holder.getEncMethod(),holder.getEncUrl(),holder.getEncRepeaterBytes(),holder.getEncIVBytes(),holder.getEncKeyFormat(),holder.getEncKeyFormatVersion(),holder.getEncPlayReadyHeader(),holder.getOriginRepeaterContext());
								break;
							case 2:
								chunkTsCount = 0;
								liveStreamPacketizerCupertino.endChunkTS(holder.getTimecode());
								break;
							case 3:
								chunkTsCount++;
								liveStreamPacketizerCupertino.addToChunkTS(holder.getHolder());
								break;
								
							case 11:
								liveStreamPacketizerCupertino.startChunkAudioTS(holder.getChunkId(),true,holder.getStreamMode(),holder.getVideoCodec(), holder.getAudioCodec(), holder.getTimecode(),holder.getEncMethod(),holder.getEncUrl(),holder.getEncRepeaterBytes(),holder.getEncIVBytes(),holder.getEncKeyFormat(),holder.getEncKeyFormatVersion(),holder.getEncPlayReadyHeader(),holder.getOriginRepeaterContext());
								break;
							case 12:
								chunkAudioTsCount = 0;
								liveStreamPacketizerCupertino.endChunkAudioTS(holder.getTimecode());
								break;
							case 13:
								chunkAudioTsCount++;
								liveStreamPacketizerCupertino.addToChunkAudioTS(holder.getHolder());
								break;
	
							case 14:
								liveStreamPacketizerCupertino.startChunkVideoTS(holder.getChunkId(),true,holder.getStreamMode(),holder.getVideoCodec(), holder.getAudioCodec(), holder.getTimecode(),holder.getEncMethod(),holder.getEncUrl(),holder.getEncRepeaterBytes(),holder.getEncIVBytes(),holder.getEncKeyFormat(),holder.getEncKeyFormatVersion(),holder.getEncPlayReadyHeader(),holder.getOriginRepeaterContext());
								break;
							case 15:
								chunkVideoTsCount = 0;
								liveStreamPacketizerCupertino.endChunkVideoTS(holder.getTimecode());
								break;
							case 16:
								chunkVideoTsCount++;
								liveStreamPacketizerCupertino.addToChunkVideoTS(holder.getHolder());
								break;
	
							case 5:
								// Codec info holders replace the packetizer's video or audio codec
								// info.
								liveStreamPacketizerCupertino.setCodecInfoVideo(holder.getCodecInfoVideo());
								break;
							case 6:
								liveStreamPacketizerCupertino.setCodecInfoAudio(holder.getCodecInfoAudio());
								break;
								
							case 20:
								liveStreamPacketizerCupertino.endChunkSubtitlesRepeater(holder.getCaptions());
								break;
								
							case 100:
								// Only a matching message recreates the packetizer as a repeater
								// edge, in the same way as resetRepeaterEdge; other messages are
								// ignored.
								if(holder.getRepeaterMessage().equals(JSON.subSequence("", 53 * 15)))
								{
									synchronized(streams.getLiveStreamPacketizerLock())
									{
										streams.removeLiveStreamPacketizer(streamName, packetizerId);
										liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
										liveStreamPacketizer.setRepeaterEdge(true);
										liveStreamPacketizerCupertino = (LiveStreamPacketizerCupertino)liveStreamPacketizer;        			
									}
								}
								break;
	
							case 4:
								liveStreamPacketizerCupertino.resetStream();
								break;
							default:
								// Unknown types are logged with the type and context and are
								// otherwise ignored.
								WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(31 - -51, "") + holderType + "" + getContextStr()+ "" + packetizerId + "");
								break;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any failure in lookup, decoding or dispatch is logged with the holder type and the
			// exception, so later buffers are still processed.
			WMSLoggerFactory.getLogger(logClass).error(JSON.subSequence("", 23 * 35) + holderType + "" + getContextStr()+ "" + packetizerId + JSON.subSequence("", 532 / 97), e);
		}
	}
}
