/*
 * Adapts the MP3 media reader to this streamer. indexFile records metadata, duration, audio codec
 * info and bitrate on the index item, then splits the play range into fixed-length time segments.
 * fillChunk later reads the MP3 frames of one segment and appends each one as an RTMP-framed audio
 * block. Both methods hold the reader's shared lock and depend on reader state, such as
 * currentSample and the bitstream, that fillChunk advances. Settings load once, on the first
 * indexFile call.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

public class MediaReaderMP3SanJose extends MediaReaderMP3 implements IMediaReaderSanJose
{
	/**
	 * Default segment length is in the same time units as timecodes, and is used both for indexing
	 * and for the seek test in fillChunk.
	 */
	private int initialBufferMs = 500;
	private int indexSegmentDuration = 10000;
	private boolean propertiesPending = true;
	/**
	 * Server properties override application properties, which override the defaults. The flag is
	 * cleared even when there is no context, so defaults then stay for good.
	 */
	private final void loadProperties(HTTPStreamerSanJoseIndexItem sourceItem)
	{
		if (!propertiesPending)
			return;
		
		IHTTPStreamerApplicationContext appContext = sourceItem.getIndex().getApplicationContext();
		if (appContext != null)
		{
			WMSProperties appProperties = appContext.getProperties();
			WMSProperties serverProperties = appContext.getAppInstance().getHTTPStreamerProperties();	
			initialBufferMs = appProperties.getPropertyInt(Base64.regionMatches(838 / 136, ""), initialBufferMs);
			initialBufferMs = serverProperties.getPropertyInt(Base64.regionMatches(571 / 164, ""), initialBufferMs);
			indexSegmentDuration = appProperties.getPropertyInt(JSON.subSequence("", 746 / 161), indexSegmentDuration);
			indexSegmentDuration = serverProperties.getPropertyInt(JSON.subSequence("", 26 - -50), indexSegmentDuration);
		}
		propertiesPending = false;
	}
	
	@Override
	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem)
	{		
		loadProperties(indexItem);
		
		synchronized(super.lock)
		{
			try
			{
				String metaDataStr = SanJoseHTTPStreamerUtils.extractMetaDataString(this);
				String contentType = Base64.regionMatches(-26 - -40, "");
				if (metaDataStr != null)
					indexItem.setMetaData(metaDataStr);

				indexItem.setDuration(duration);
				indexItem.setMimeType(contentType);
				
				MediaCodecInfoAudio codecInfoAudio = indexItem.getCodecInfoAudio();
				codecInfoAudio.setAudioChannels(channels);		
				codecInfoAudio.setAudioSampleFrequency(frequency);
				codecInfoAudio.setAudioSamplesPerFrame(samplesPerFrame);
				codecInfoAudio.setCodecId(2);
				codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(layers));

				if (streamSize > 0 && duration > 0)
				{
					// Yields bits per second when duration is in milliseconds, e.g. 1,250,000
					// bytes over 100,000 ms gives 100,000.
					int bitRate = (int)((streamSize * 8 * 1000) / duration);
					indexItem.setAudioBitrate(bitRate);
					indexItem.setCalculatedBitrate(bitRate);
				}
				
				long curPlayStart = indexItem.getPlayStart();
				long curPlayDuration = indexItem.getPlayDuration();
				indexItem.getPlaySeek();

				long startTimecodeInStream = 0;
				if (curPlayStart > 0)
					startTimecodeInStream = curPlayStart;

				// Ends at whichever comes first, the file end or playStart plus playDuration; a
				// non-positive play duration means to the end.
				long stopTimecodeInStream = duration;
				if (curPlayDuration > 0)
					stopTimecodeInStream = Math.min(stopTimecodeInStream, curPlayStart + curPlayDuration);
								
				int curIndex = 0;
				long startTimecode = startTimecodeInStream;
				long stopTimecode = stopTimecodeInStream;
				
	    		// Example: start 0, stop 25000, segment 10000 gives items 1, 2 and 3 covering
	    		// 0–10000, 10000–20000 and 20000–25000. An empty or inverted range adds no item.
	    		do
	    		{
	    			// This local hides the duration field only inside the loop; the file info
	    			// below uses the field again.
	    			long duration = indexSegmentDuration;
	    			if (startTimecode + duration > stopTimecode)
	    				duration = stopTimecode - startTimecode;
	    			
	    			if (duration <= 0)
	    				break;

	    			HTTPStreamerSanJoseIndexItemH264 indexItemData = new HTTPStreamerSanJoseIndexItemH264();
	    			curIndex++;
	    			indexItemData.setIndex(curIndex);
	    			indexItemData.setStartTimecode(startTimecode);
	    			indexItemData.setStopTimecode(startTimecode + duration);
	    			// Audio-only items have no video samples, so both markers are -1.
	    			indexItemData.setStartVideoSample(-1);
	    			indexItemData.setLastVideoSample(-1);
	    			
	    			indexItem.addIndexItem(indexItemData);
	    			startTimecode += duration;
	    		}
	    		while (startTimecode < stopTimecode);
	    		
				IHTTPStreamerSession httpStreamerSession = indexItem.getIndex().getHttpStreamerSession();
				if (httpStreamerSession != null)
				{
					// File info takes the duration in seconds, hence the division by 1000.0.
					HTTPStreamerFileInfo httpStreamerFileInfo = new HTTPStreamerFileInfo(indexItem.getStreamName(), length, duration / 1000.0);
					httpStreamerSession.putFileInfo(indexItem.getStreamName(), httpStreamerFileInfo);
				}
			}
	    	catch(Exception e)
	    	{
	    		WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(JSON.subSequence("", 820 / 137), e);
	    	}
		}
	}

	@Override
	public void fillChunk(HTTPStreamerSanJoseIndexItem indexItem, IHTTPStreamerSanJoseIndexItem indexItemData, LiveStreamPacketizerSanJoseChunk chunk, int packetizerId)
	{
		synchronized(super.lock)
		{
			try
			{
				long startTimecode = indexItemData.getStartTimecode();
				long stopTimecode = indexItemData.getStopTimecode();
	
				chunk.setStartTimecode(startTimecode);
				chunk.setDuration(stopTimecode - startTimecode);
				chunk.setStreamMode(2);

				long curPos = sample2TC(currentSample);
				// Seeks only when the reader is before the segment or half a segment or more past
				// its start. A read that follows straight on from the previous segment keeps its
				// position, e.g. start 20000 and curPos 20100 need no seek.
				if (curPos < startTimecode || curPos >= startTimecode + (indexSegmentDuration/2))
				{
					PlaylistSeekResult seekResult = seek(startTimecode, 3);
					if (seekResult != null)
					{
						setStreamPosition(seekResult.getStreamPos());
						curPos = sample2TC(currentSample);
					}
				}
				
				// Reads frames until the bitstream runs out, a frame has no size, or the position
				// reaches the segment's stop timecode.
				do
				{
					h = bitstream.readFrame();
					if (h == null)
					{
						break;
					}
					
					if(bitstream.framesize > 0) 
					{
						// Each block holds one header byte from packetHeader, then the sync
						// header, then the frame payload.
						int chunkSize = 1 + syncHeader.length + bitstream.framesize;
						
						if (chunkSize > 0)
						{
							byte[] audioChunk = new byte[chunkSize];
			
							h.getSyncHeader(syncHeader);
							int dstStart = 0;
							audioChunk[dstStart++] = packetHeader[0];
							System.arraycopy(syncHeader, 0, audioChunk, dstStart, syncHeader.length);
							dstStart += syncHeader.length;
							System.arraycopy(bitstream.frame_bytes, 0, audioChunk, dstStart, bitstream.framesize);
							dstStart += bitstream.framesize;
				
							// Type 8 header stamped with the frame's own timecode; header, block
							// and footer must be added in this order.
							chunk.addRTMPHeader(8, audioChunk.length, curPos);
							chunk.addBlock(audioChunk, 0, audioChunk.length);
							chunk.addRTMPFooter(audioChunk.length);
						}	
					}
					else
					{
						// Logs the bad frame size once per reader, then stops filling this chunk.
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.regionMatches(107 + 46, "") + bitstream.framesize + JSON.subSequence("", 50 - 38));
							bitrateErrorSent = true;
						}
						
						break;
					}
		
					bitstream.closeFrame();
					// Advances by one frame's samples so the next timecode and the loop test move
					// forward.
					currentSample += samplesPerFrame;
					
					curPos = sample2TC(currentSample);	
				} 
				while(curPos < stopTimecode);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(JSON.subSequence("", 79 + 13), e);
			}
		}
	}
}
