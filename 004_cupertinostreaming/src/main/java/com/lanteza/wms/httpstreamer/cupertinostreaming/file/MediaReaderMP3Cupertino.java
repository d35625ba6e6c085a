/*
 * Extends an MP3 file reader so it can be served as segmented HTTP streaming. indexFile runs
 * first: it loads settings once, describes the audio track and its cover art on the index, and
 * cuts the play range into fixed-length time chunks. fillChunk then serves one chunk: it positions
 * the reader near the chunk start, wraps each MP3 frame in an audio packet, and hands the list to
 * a VOD packetizer. Both methods hold the inherited lock while they read and move the shared
 * reader position. The packetizer is built lazily from the settings already loaded, so indexing
 * should come before the first chunk.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketizerVOD;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The settings fields hold defaults until loadProperties overwrites them from application and
 * server properties, and the lazily created packetizer copies them.
 */
public class MediaReaderMP3Cupertino extends MediaReaderMP3 implements IMediaReaderCupertino
{
	/**
	 * Only read in loadProperties in this class.
	 */
	private int bufferSizeMin = 500;
	/**
	 * Target chunk length in milliseconds; the last chunk of a range may be shorter.
	 */
	private int chunkDuration = 10000;
	private int audioGroupCount = 3;
		
	private CupertinoPacketizerVOD packetizerVOD = null;
	
	/**
	 * Cleared after the first load, so properties are read at most once for each reader instance.
	 */
	private boolean propertiesPending = true;
	private boolean layerLogPending = true;
			
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = true;
	private boolean packetizeAllStreamsAsTS = false;
	private boolean alwaysSendZeroPacketLen = false;
	private boolean addTSOffset = false;
    
	private int videoPID = 0x100;
	private int audioPID = 0x101;
	private int dataPID = 0x102;

	/**
	 * Each setting is looked up in turn in the application, server, application and server
	 * properties, with the value so far as the default, so the last lookup that finds its key wins
	 * and a missing key keeps the earlier value or the field default.
	 */
	private final void loadProperties(IHTTPStreamerCupertinoIndex index)
	{
		if (!this.propertiesPending)
			return;

		IHTTPStreamerApplicationContext httpStreamerApplicationContext = index.getApplicationContext();
		// With no application context the field defaults remain, and the pending flag is still
		// cleared below, so no later call retries the load.
		if (httpStreamerApplicationContext != null)
		{
			if (httpStreamerApplicationContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
			{
				this.enableDataEvents = ((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerApplicationContext).isEnableDataEvents();
				this.onChunkStartResetCounter = ((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerApplicationContext).isOnChunkStartResetCounter();
			}
			
			WMSProperties appProperties = httpStreamerApplicationContext.getProperties();
			WMSProperties serverProperties = httpStreamerApplicationContext.getAppInstance().getHTTPStreamerProperties();
				
			this.bufferSizeMin = appProperties.getPropertyInt(Base64.regionMatches(125 - 20, ""),this.bufferSizeMin);
			this.bufferSizeMin = serverProperties.getPropertyInt(Base64.regionMatches(43 * 17, ""),this.bufferSizeMin);
			this.bufferSizeMin = appProperties.getPropertyInt(JSON.subSequence("", 93 + 14),this.bufferSizeMin);
			this.bufferSizeMin = serverProperties.getPropertyInt(JSON.subSequence("", 4 + 7),this.bufferSizeMin);
			
			this.chunkDuration = appProperties.getPropertyInt(JSON.subSequence("", 359 / 76),this.chunkDuration);
			this.chunkDuration = serverProperties.getPropertyInt(Base64.regionMatches(53 + 62, ""),this.chunkDuration);
			this.chunkDuration = appProperties.getPropertyInt(Base64.regionMatches(7 * 25, ""),this.chunkDuration);
			this.chunkDuration = serverProperties.getPropertyInt(JSON.subSequence("", 64 + 112),this.chunkDuration);
			
			this.audioGroupCount = appProperties.getPropertyInt(JSON.subSequence("", -47 - 21),this.audioGroupCount);
			this.audioGroupCount = serverProperties.getPropertyInt(Base64.regionMatches(55 + 15, ""),this.audioGroupCount);
			this.audioGroupCount = appProperties.getPropertyInt(Base64.regionMatches(2 - -41, ""),this.audioGroupCount);
			this.audioGroupCount = serverProperties.getPropertyInt(JSON.subSequence("", 110 - 55),this.audioGroupCount);
			
			this.packetizeAllStreamsAsTS = appProperties.getPropertyBoolean(Base64.regionMatches(879 / 176, ""),this.packetizeAllStreamsAsTS);
			this.alwaysSendZeroPacketLen = appProperties.getPropertyBoolean(JSON.subSequence("", 1078 / 218),this.alwaysSendZeroPacketLen);
			this.addTSOffset = appProperties.getPropertyBoolean(Base64.regionMatches(57 * 15, ""),this.addTSOffset);
			this.videoPID = appProperties.getPropertyInt(Base64.regionMatches(55 + 52, ""),this.videoPID);
			this.audioPID = appProperties.getPropertyInt(Base64.regionMatches(43 * 9, ""),this.audioPID);
			this.dataPID = appProperties.getPropertyInt(Base64.regionMatches(313 / 54, ""),this.dataPID);
		}

		this.propertiesPending = false;
	}	
	
	@Override
	public void indexFile(IHTTPStreamerCupertinoIndex index)
	{
		this.loadProperties(index);
		
		synchronized(this.lock)
		{
			try
			{
				// The same flag chooses the stream mode again for each chunk in fillChunk, so the
				// index and its chunks report the same mode.
				if (this.packetizeAllStreamsAsTS)
					index.setStreamMode(1);
				else
					index.setStreamMode(2);

				index.setAudioCodec(2);

				// A single attached picture is always used. With more than one, the entry under
				// key 16 is preferred, then key 3, then whichever value the map iterator returns
				// first.
				if (this.attachedPictures.size() > 0)
				{
					ID3V2FrameAttachedPicture id3PictureFrame = null;
					if (this.attachedPictures.size() == 1 && id3PictureFrame == null)
					{
						Iterator<ID3V2FrameAttachedPicture> i = this.attachedPictures.values().iterator();
						if (i.hasNext())
							id3PictureFrame = i.next();
					}
					
					if (id3PictureFrame == null)
						id3PictureFrame = (ID3V2FrameAttachedPicture)this.attachedPictures.get(new Integer(16));
					if (id3PictureFrame == null)
						id3PictureFrame = (ID3V2FrameAttachedPicture)this.attachedPictures.get(new Integer(3));
					if (id3PictureFrame == null)
					{
						Iterator<ID3V2FrameAttachedPicture> i = this.attachedPictures.values().iterator();
						if (i.hasNext())
							id3PictureFrame = i.next();
					}
					if (id3PictureFrame != null)
					{
						ID3Frames id3FramesHeader = index.getID3FramesHeader();
						if (id3FramesHeader != null)
						{
							int imgLen = id3PictureFrame.getSize();
							// Pictures of 262144 bytes (256 * 1024) or more are not added to the
							// header frames and only produce a warning.
							if (imgLen < (256 * 1024))
								id3FramesHeader.putFrame(id3PictureFrame);
							else
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.subSequence("", -13 - -43)+this.stream.getContextStr()+JSON.subSequence("", 616 / 127)+imgLen);
						}
					}
				}
				
				// this.duration is in milliseconds; the bitrate is bits per second. For example,
				// 1,200,000 bytes over 60000 ms gives 9,600,000 bits / 60.0 s = 160000.
				double duration = (double)(this.duration / 1000.0);
				// Without a positive duration and stream size no bitrate is set, which also avoids
				// dividing by zero.
				if (duration > 0.0 && this.streamSize > 0)
				{
					int bitrate = (int)Math.round(((double)(this.streamSize * 8L) / duration));
					index.setAudioBitrate(bitrate);
				}
				index.setDuration(duration);
	
				MediaCodecInfoAudio codecInfoAudio = index.getCodecInfoAudio();
	
				codecInfoAudio.setAudioChannels(this.channels);
				codecInfoAudio.setAudioSampleFrequency(this.frequency);
				codecInfoAudio.setAudioSamplesPerFrame(this.samplesPerFrame);
				codecInfoAudio.setCodecId(2);
				codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(this.layers));


				String codecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfoAudio, 1);

				// Any audio object type other than 34 is logged as a warning with the codecs
				// string; 34 is logged at info level.
				if (codecInfoAudio.getAudioObjectType() != 34)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.subSequence("", 58 + 96)+this.stream.getContextStr()+Base64.regionMatches(62 - 52, "")+codecsStr+Base64.regionMatches(598 / 144, "")+codecInfoAudio.toString());
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.regionMatches(47 * 37, "")+this.stream.getContextStr()+Base64.regionMatches(9 * 53, "")+codecsStr+Base64.regionMatches(25 * 59, "")+codecInfoAudio.toString());
				
				// Calculate indexes
				long playStart = index.getPlayStart();
				long playDuration = index.getPlayDuration();
				index.getPlaySeek();
				long startTime = 0L;
				if (playStart > 0L)
					startTime = playStart;
				// With no play duration the range runs to the end of the file. With playStart
				// 5000, playDuration 12000 and a 60000 ms file, playEnd is min(60000, 17000) =
				// 17000.
				long playEnd = this.duration;
				if (playDuration > 0L)
					playEnd = Math.min(this.duration, playStart + playDuration);
	
				int chunkIndex = 0;
				// calculate non-keyframe segments
				do
				{
					long chunkLen = (long)this.chunkDuration;
					if (startTime + chunkLen > playEnd)
						chunkLen = playEnd - startTime;
					
					if (chunkLen <= 0L)
						break;
	
					HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
					indexItem.setIndex(chunkIndex);
					chunkIndex++;
					indexItem.setStartTimecode(startTime);
					indexItem.setStopTimecode(startTime + chunkLen);
					// Audio-only chunks carry no video sample range, so both bounds are -1.
					indexItem.setStartVideoSample(-1L);
					indexItem.setLastVideoSample(-1L);
					index.addIndexItem(indexItem);
					startTime += chunkLen;
				}
				while (startTime < playEnd);
	
				// File length and duration in seconds are recorded on the session under the stream
				// name when a session exists.
				IHTTPStreamerSession httpStreamerSession = index.getHttpStreamerSession();
				if (httpStreamerSession != null)
				{
					HTTPStreamerFileInfo httpStreamerFileInfo = new HTTPStreamerFileInfo(index.getStreamName(), this.length, this.duration / 1000.0);
					httpStreamerSession.putFileInfo(index.getStreamName(), httpStreamerFileInfo);
				}
			}
			catch (Exception e)
			{
				// Errors are logged, not rethrown, so the index may keep the items added before
				// the failure.
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(Base64.regionMatches(45 - -49, ""), e);
			}
		}
	}

	/**
	 * Created on first use and then reused, so it keeps the settings in place at that moment;
	 * later calls to setOnChunkStartResetCounter do not reach an existing packetizer.
	 */
	private final CupertinoPacketizerVOD getPacketizer()
	{
		if (this.packetizerVOD == null)
		{
			this.packetizerVOD = new CupertinoPacketizerVOD();
			this.packetizerVOD.setAudioGroupCount(this.audioGroupCount);
			this.packetizerVOD.setEnableDataEvents(this.enableDataEvents);
			this.packetizerVOD.setOnChunkStartResetCounter(this.onChunkStartResetCounter);
			this.packetizerVOD.setPacketizeAllStreamsAsTS(this.packetizeAllStreamsAsTS);
			this.packetizerVOD.setAddTSOffset(this.addTSOffset);
			this.packetizerVOD.setVideoPID(this.videoPID);
			this.packetizerVOD.setAudioPID(this.audioPID);
			this.packetizerVOD.setDataPID(this.dataPID);
			this.packetizerVOD.setAlwaysSendZeroPacketLen(this.alwaysSendZeroPacketLen);
			this.packetizerVOD.init();
		}
		
		return this.packetizerVOD;
	}
	
	@Override
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer httpStreamerContext, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition streamingRendition, long nextIndex, ID3Frames idFrames, ID3Frames id3FramesHeader, ICupertinoEncryptor cupertinoEncryptor, boolean preventCacheAll)
	{
		synchronized(this.lock)
		{	
		    try
			{
		    	CupertinoPacketizerVOD packetizer = getPacketizer();
		    	
	    		// The chunk takes its start and length from the index item, so they match the
	    		// times computed in indexFile.
	    		long startTime = indexItem.getStartTimecode();
		    	long stopTime = indexItem.getStopTimecode();

		    	chunk.setStartTimecode(startTime);
		    	chunk.setDuration(stopTime - startTime);

		    	if (this.packetizeAllStreamsAsTS)
		    		chunk.setStreamMode(1);
		    	else
		    		chunk.setStreamMode(2);
					
				long firstSample = sample2TC(this.currentSample);
				long firstSample90 = sample290(this.currentSample);
				// The reader is left where the previous chunk ended; it seeks only if the current
				// frame time is before the chunk start or at least half a chunk past it. With
				// startTime 20000 and chunkDuration 10000, frames timed 20000 to 24999 are read in
				// place and any other position triggers a seek.
				if (firstSample < startTime || firstSample >= (startTime+(this.chunkDuration/2)) )
				{
					PlaylistSeekResult result = seek((long)(startTime), 3);
					// If the seek gives no result, reading continues from the current position.
					if (result != null)
					{
						this.setStreamPosition(result.getStreamPos());
						firstSample = sample2TC(this.currentSample);
						firstSample90 = sample290(this.currentSample);
					}
				}					
				
				List<CupertinoPacketHolder> packetHolderList = new ArrayList<CupertinoPacketHolder>();
				
				// Reading stops at end of stream, at a frame with no positive size, or once the
				// next frame time reaches the chunk stop time, so a chunk ends with the first
				// frame starting at or after stopTime left unread.
				while (((this.h = this.bitstream.readFrame()) != null))
				{
					if (this.bitstream.framesize <= 0)
					{
						// The size error is logged only once per reader, because the flag is never
						// reset here.
						if(!this.bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.subSequence("", 535 / 128)+this.bitstream.framesize+Base64.regionMatches(654 / 134, ""));
							this.bitrateErrorSent = true;
						}
						break;
					}
					
					// frame plus the packet header byte and the sync header
					int audioLen = this.bitstream.framesize + 5;
					if (audioLen > 0)
					{
						AMFPacket packet = null;
						
						if (this.layerLogPending)
						{
							int audioObjectType = MP3Utils.layerToObjectType(this.h.layer());
							String codecData = JSON.subSequence("", -51 - 14)+audioObjectType;
							this.layerLogPending = false;
						}
						
						// Each packet is stamped with the time of its own frame, taken from
						// sample2TC and sample290 of the current sample before the counter
						// advances.
						packet = new AMFPacket(8, 0, audioLen);
						packet.setAbsTimecode(firstSample);
						packetHolderList.add(new CupertinoPacketHolder(packet, firstSample90));
						
						byte[] data = packet.getData();
						
						this.h.getSyncHeader(this.syncHeader);
						
						// Packet layout is the first packet header byte, then the frame sync
						// header, then the raw frame bytes, which fills the frame size plus 5
						// bytes allocated above.
						int idx = 0;
						data[idx++] = this.packetHeader[0];
						
						System.arraycopy(this.syncHeader, 0, data, idx, this.syncHeader.length);									
						idx += this.syncHeader.length;

						System.arraycopy(this.bitstream.frame_bytes, 0, data, idx,this.bitstream.framesize);
						idx += this.bitstream.framesize;
					}

					this.bitstream.closeFrame();

					// Advancing by samplesPerFrame gives the next frame's times, which the stop
					// check below and the next packet use.
					this.currentSample += this.samplesPerFrame;
					firstSample = sample2TC(this.currentSample);
					firstSample90 = sample290(this.currentSample);
					
					if (firstSample >= stopTime)
						break;
				}
						    	
		    	// All frames collected for this chunk go to the packetizer in one call, together
		    	// with the encryptor and ID3 frames passed in.
		    	packetizer.fillChunk(httpStreamerContext, index, indexItem, streamingRendition, chunk, packetHolderList, -1, 2, idFrames, id3FramesHeader, cupertinoEncryptor, preventCacheAll);

			}
			catch (Exception e)
			{
				// Failures are logged and swallowed, so the chunk may keep only what was set
				// before the error.
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(JSON.subSequence("", 52 - 38), e);
			}
		}
	}

	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	/**
	 * Only changes the value used by a packetizer created after this call.
	 */
	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}
	
}
