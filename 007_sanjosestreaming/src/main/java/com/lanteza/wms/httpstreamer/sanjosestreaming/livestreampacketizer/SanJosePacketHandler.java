/*
 * Turns a live stream's FLV-style packets (audio type 8, video type 9, data type 18) into a series
 * of chunks handed to an ISanJoseChunkWriter. Packets enter through handlePacket and can be
 * reordered first by a LiveReceiverPacketSorter. handlePacketSorted then drops out-of-order
 * timecodes, holds video back until a key frame, and captures codec configuration and metadata. It
 * wraps each surviving packet in a SanJosePacketHolder and passes it to handleHolder.
 * handleHolderInternal decides whether each holder is written to the current chunk, waits in
 * pendingHolders, or triggers a chunk break that replays the queue. All chunk bookkeeping lives in
 * instance fields shared by these methods, and setChunkWriter must be called before any holder
 * reaches the writing stage.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.MediaUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class SanJosePacketHandler
{
    
	/**
	 * Set true only by resetStream. The next video key frame (or, with no video codec, the next
	 * holder) then forces a chunk break and clears it.
	 */
	private boolean firstPacket = false;
	
	/**
	 * Highest accepted timecode per track, -1 before the first packet. Audio and video packets
	 * below it are dropped and counted as skips, and data packets below it are dropped silently.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
    private long lastDataTimecode = -1;
    /**
     * Cleared once the first configuration of that track is decoded. The audio flag also limits
     * the MP3 object-type warning to a single time.
     */
    private boolean videoConfigPending = true;
    private boolean audioConfigPending = true;
    
    /**
     * AAC sample clock: the current sample rate and the running position in samples, reseeded from
     * the packet timecode whenever the rate changes or the count drifts.
     */
    private int audioSampleRate = -1;
    private long audioSampleTimecode = -1;
    
    private SanJosePacketHolder lastHolder = null;

    /**
     * Publish codec ids read from the stream, -1 while unknown. Chunk-break rules differ depending
     * on which of the two is known.
     */
    private int videoCodecId = -1;
    private int audioCodecId = -1;
    /**
     * False during the start-up phase, in which every holder is queued. Once true, it is never set
     * back to false in this class.
     */
    private boolean codecsResolved = false;
    /**
     * Timecode of the first holder seen during the start-up phase. It is used to measure how long
     * the codec wait has lasted.
     */
    private long firstTimecode = -1;
    
    /**
     * Sequence number passed to the writer's startChunk.
     */
    private int chunkSequence = 1;
    /**
     * Holders waiting either for codec resolution or for a pending chunk break to complete. They
     * are replayed in order when a flush is signalled.
     */
    private List<SanJosePacketHolder> pendingHolders = new ArrayList<SanJosePacketHolder>();
    
    /**
     * Milliseconds of stream time to wait for both codec ids before giving up and processing
     * queued holders anyway.
     */
    private int waitForCodecTime = 9000;
    /**
     * Target chunk length in milliseconds. It sets the boundaries of key-frame ranges and the
     * audio-only break length.
     */
    private int chunkDurationTarget = 10000;
    private int chunkDurationTolerance = 500;
    /**
     * Queue length beyond which pending decisions are forced, so the queue cannot grow without
     * bound.
     */
    private int maxSaveHolderSize = 500;
    
    /**
     * A chunk is broken after more than this many key frames, even inside its time range.
     */
    private int maxChunkKeyCount = 50;
    /**
     * When true, video break decisions use presentation time (decode timecode plus composition
     * offset) rather than decode time.
     */
    private boolean chunkBreakOnPTS = true;
    
    /**
     * Reordering window in milliseconds. Zero or less bypasses the sorter.
     */
    private int packetSortTime = 0;

    private boolean debugAACTimecodes = false;
    /**
     * End timecode of the last audio holder in the current chunk. A pending break completes once
     * this reaches keyTimecode.
     */
    private long lastAudioEnd = -1;
    /**
     * Decode timecode of the key frame that made the current break pending.
     */
    private long keyTimecode = -1;
    private boolean chunkBreakPending = false;
    /**
     * Decode and presentation timecodes of the first holder processed for the current chunk.
     */
    private long chunkStartTimecode = -1;
    private long chunkStartOffsetTimecode = -1;
    /**
     * Presentation time of the chunk's first key frame and the next multiple of
     * chunkDurationTarget above it. A key frame at or past that end starts a break.
     */
    private long keyRangeStart = -1;
    private long keyRangeEnd = -1;
    /**
     * Per-chunk counters, cleared when a chunk ends. Key frames are counted against
     * maxChunkKeyCount, and audio holders and gaps feed the audio-only break.
     */
    private long keyFrameCount = 0;
    private long audioDurationSum = 0;
    private long audioSampleCount = 0;
    /**
     * chunkStarted means startChunk was called and endChunk is still due. chunkEndPending and
     * chunkReady make the next processed holder close the chunk and reset per-chunk state first.
     */
    private boolean chunkStarted = false;
    private boolean chunkEndPending = false;
    private boolean chunkReady = false;
    
    private ISanJoseChunkWriter chunkWriter = null;
    
    /**
     * Holders of each type written to the current chunk. A zero count makes addHolderToChunk
     * inject the codec configuration ahead of the first one.
     */
    private int audioHolderCount = 0;
    private int videoHolderCount = 0;
    private int dataHolderCount = 0;
    
    private boolean packetizeEnabled = true;
    
    /**
     * Latest decoded codec info per track. Each new holder carries whatever is current when it is
     * created.
     */
    private MediaCodecInfoAudio audioCodecInfo = null;
    private MediaCodecInfoVideo videoCodecInfo = null;
    
    /**
     * Codec info chosen for the current chunk, and whether it has already been passed to the
     * writer. Both are cleared at each chunk end, so every chunk gets its own copy sent once.
     */
    private MediaCodecInfoAudio chunkAudioInfo = null;
    private boolean chunkAudioInfoSent = false;
    private MediaCodecInfoVideo chunkVideoInfo = null;
    private boolean chunkVideoInfoSent = false;
    
    /**
     * Most recent metadata packet, attached to every holder. metaDataSent makes it go to the
     * writer at most once per chunk.
     */
    private AMFPacket metaDataPacket = null;
    private boolean metaDataSent = false;
    
    
	/**
	 * Consecutive out-of-order skips per track, and flags that let the warning be logged once per
	 * reset.
	 */
	private int audioSkipCount = 0;
	private int videoSkipCount = 0;
	private boolean audioWarnPending = true;
	private boolean videoWarnPending = true;
	
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
    /**
     * Resets per-stream filtering state and logs the start. Unlike resetStream, resetState leaves
     * firstPacket as it is, so starting a stream does not by itself force an immediate chunk
     * break.
     */
    public void startStream(IMediaStream stream)
    {
    	resetState();
    	
    	WMSLoggerFactory.getLogger(SanJosePacketHandler.class).info(Base64.regionMatches(568 / 174, "") + streamLabel(stream) + "");
    }

    /**
     * Invoked after more than ten consecutive skips, and also callable from outside. Packets still
     * held by the old sorter are no longer reachable once it is replaced. Video waits for a key
     * frame again. Chunk state and pendingHolders are kept.
     */
    public void resetStream(IMediaStream stream)
    {
       	audioSkipCount = 0;
    	videoSkipCount = 0;
    	audioWarnPending = true;
    	videoWarnPending = true;
    	
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;

		waitingForKeyFrame = true;
		firstPacket = true;
		
		packetSorter = new LiveReceiverPacketSorter();
		
    }
    
    
    /**
     * Same filtering reset as resetStream, except that firstPacket is not touched.
     */
    private final void resetState()
    {
       	audioSkipCount = 0;
    	videoSkipCount = 0;
    	audioWarnPending = true;
    	videoWarnPending = true;
    	
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		
		waitingForKeyFrame = true;

		packetSorter = new LiveReceiverPacketSorter();
    }

    /**
     * Builds the application, instance and stream-name label used in log lines.
     */
    private final String streamLabel(IMediaStream stream)
    {
    	return stream.getStreams().getAppInstance().getApplication().getName() + ""+stream.getStreams().getAppInstance().getName() + ""+stream.getName();
    }
	
	/**
	 * While true, video packets that are not key frames are dropped before any holder is made.
	 */
	private boolean waitingForKeyFrame = true;
    
    public void handlePacket(IMediaStream stream, AMFPacket srcPacket)
    {
        handlePacket(stream, srcPacket, false);
    }
	
    /**
     * With sorting enabled, each packet is stamped with the wall-clock arrival time. Whatever the
     * sorter releases for the current time and window is processed in the order returned, which
     * can be nothing or several packets.
     */
    public void handlePacket(IMediaStream stream, AMFPacket srcPacket, boolean doNotCallHandlePacket)
    {
    	if (packetSortTime<=0)
    	{
    		handlePacketSorted(stream, srcPacket, doNotCallHandlePacket);
    	}
    	else
    	{
        	long currentTime = System.currentTimeMillis();
        	packetSorter.addPacket(srcPacket, currentTime);
        	
        	List<AMFPacket> packets = packetSorter.getPackets(currentTime,packetSortTime);
        	if (packets.size()>0)
        	{
            	for(AMFPacket packet : packets)
            	{
            		handlePacketSorted(stream, packet, doNotCallHandlePacket);
            	}    		
        	}
    	}
    	
    }
    
    /**
     * Filters one packet and turns it into a holder. For data packets it looks for metadata,
     * falling back to the stream's metadata provider. Until codecs are resolved it polls the
     * publish codec ids. It decodes H.264 or AAC configuration, or an MP3 header, into codec info,
     * and drops out-of-order audio and video. Any exception is logged and the packet is lost, but
     * the skip-count check at the end still runs.
     */
    public void handlePacketSorted(IMediaStream stream, AMFPacket srcPacket, boolean doNotCallHandlePacket)
    {
    	try
    	{
	    	// Local absolute timecode of this packet, separate from the field of the same name.
	    	long firstTimecode = srcPacket.getAbsTimecode();
	        int type = srcPacket.getType();
	
	        // Empty packets produce no holder.
	        if (srcPacket.getSize() > 0)
	        {
	            boolean add = true;
	            boolean isKeyFrame = false;
	            boolean isConfig = false;
	            int codec = -1;
	            
	            if (type == 18)
	            {
	            	try
	            	{
			            byte[] data = srcPacket.getData();
			            if (data != null && data.length>0)
			            {
			            	int offset = 0;
			            	// A leading zero byte is skipped before AMF decoding.
			            	if (data[0] == 0)
			            		offset++;
			            	AMFDataList amfDataList = new AMFDataList(data, offset, data.length-offset);
			        		if (amfDataList.size() > 1 && amfDataList.get(0).getType() == 2)
			        		{
								// A first string item equal to this constant is removed, so the
								// following check examines the item after it.
								if (amfDataList.getString(0).equals(JSON.subSequence("", 5 - -15)))
								{
									amfDataList.remove(0);
								}
				        		// The packet becomes the metadata packet when its leading string
				        		// matches this constant, ignoring case. Later holders carry the
				        		// newest match.
				        		if (amfDataList.size() > 1 && amfDataList.get(0).getType() == 2 && amfDataList.getString(0).equalsIgnoreCase(JSON.subSequence("", 35 - 23)))
				        		{
				        			metaDataPacket=srcPacket;
				        		}
			        		}			            	
			            }
	            	}
	            	catch(Exception e)
	            	{
	            		// A decode failure is only logged. The packet still continues as an
	            		// ordinary data holder.
	            		WMSLoggerFactory.getLogger(SanJosePacketHandler.class).error(JSON.subSequence("", 735 / 111), e);
	            	}
	            }
	            
        		if (metaDataPacket == null)
        		{
	            	// Used only while no metadata packet has been seen. The first non-null packet
	            	// the provider adds becomes the metadata.
	            	IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
	            	if (metaDataProvider != null)
	            	{
	            		List<AMFPacket> packets = new ArrayList<AMFPacket>();
	            		metaDataProvider.onStreamStart(packets, firstTimecode);
	            		if (packets.size()>0)
	            		{
		            		AMFPacket ondPacket = packets.get(0);
		            		if (ondPacket != null)
		            		{
		        				metaDataPacket = ondPacket;
		            		}
	            		}
	            	}        			
        		}
        		
	            // Each id is taken from the stream once, as soon as it stops being -1, and logged.
	            if (!codecsResolved)
	            {
		            if (videoCodecId == -1)
		            {
		            	int videoCodec = stream.getPublishVideoCodecId();
		            	if (videoCodec != -1)
		            	{
		            		videoCodecId = videoCodec;
		            		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.regionMatches(48 - -58, "") + streamLabel(stream) + Base64.regionMatches(359 / 83, "") + MediaUtils.videoCodecTypeToString(videoCodec));
		            	}
		            }
		            if (audioCodecId == -1)
		            {
		            	int audioCodec = stream.getPublishAudioCodecId();
		            	if (audioCodec != -1)
		            	{
		            		audioCodecId = audioCodec;
		            		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.subSequence("", 39 * 59) + streamLabel(stream) + JSON.subSequence("", 286 / 85) + MediaUtils.audioCodecTypeToString(audioCodec));
		            	}
		            }            	
	            }	            
	            
	            if (type == 9)
	            {
		            isConfig = FLVUtils.isVideoCodecConfig(srcPacket);
		            isKeyFrame = FLVUtils.isVideoKeyFrame(srcPacket);
		            
		            codec = FLVUtils.getVideoCodec(srcPacket.getFirstByte());
		            
		            // Only H.264 (codec id 7) configuration is parsed. For other codec ids,
		            // videoCodecInfo is left as it was.
		            switch(videoCodecId)
		            {
		                case 7:
		    	        {
		    	        	
		    	            if (isConfig)
		    	            {
		    	            	
		    	            	H264CodecConfigInfo h264Info = null;
		    	            	// The AVCC record follows the 5-byte FLV AVC tag header, so
		    	            	// packets of 5 bytes or fewer are not decoded.
		    	            	if (srcPacket.getSize()>5)
		    	            		h264Info = H264Utils.decodeAVCC(srcPacket.getData(), 5);	
		
		    	                if (h264Info != null)
		    	                {
		    	                	// The raw record is stored as the codec config.
		    	                	// addHolderToChunk rebuilds a sequence header from it at the
		    	                	// start of every chunk.
		    	                	byte[] codecData = new byte[srcPacket.getSize()-5];
		    	                	System.arraycopy(srcPacket.getData(), 5, codecData, 0, codecData.length);
		    	                	
		    	                	videoCodecInfo = new MediaCodecInfoVideo();
		    	                	videoCodecInfo.setCodecId(7);
		
		    	                	videoCodecInfo.setVideoLevel(h264Info.levelIDC);
		    	                	videoCodecInfo.setVideoProfile(h264Info.profileIDC);
		    	                	
		    	                	videoCodecInfo.setVideoWidth(h264Info.width);
		    	                	videoCodecInfo.setVideoHeight(h264Info.height);
		    	                	videoCodecInfo.setDisplayWidth(h264Info.displayWidth);
		    	                	videoCodecInfo.setDisplayHeight(h264Info.displayHeight);
		    	                	videoCodecInfo.setFrameRate(h264Info.frameRate);
		    	                	videoCodecInfo.setCodecConfig(codecData);
		    	                	
		    	                	if (videoConfigPending)
		    	                	{
		    	                		videoConfigPending = false;
		    	                	}
		    	                }
		    	            }
		    	            break;
		    	        }   	        	
		            }
		            
		            // Once a key frame passes, the gate stays open until the next reset.
		            if (waitingForKeyFrame)
		            {
		            	if (isKeyFrame)
		            		waitingForKeyFrame = false;
		            	else
		            		add = false;
		            }
	            }
	            else if (type == 8)
	            {
		            isConfig = FLVUtils.isAudioCodecConfig(srcPacket);
	
		            codec = FLVUtils.getAudioCodec(srcPacket.getFirstByte());
		            
		            // AAC configuration follows a 2-byte FLV audio header. aacFrame is cleared
		            // first so that a failed decode removes the previous frame, and it is later
		            // used for sample counting.
		            if (isConfig && codec == 10)
		            {
		            	aacFrame = null;
		            	if (srcPacket.getSize()>=4)
		            		aacFrame = AACUtils.decodeAACCodecConfig(srcPacket.getData(), 2);	
		
		            	if (aacFrame != null)
		            	{
		                	byte[] codecData = new byte[srcPacket.getSize()-2];
		                	System.arraycopy(srcPacket.getData(), 2, codecData, 0, codecData.length);
		            			
		            		audioCodecInfo = new MediaCodecInfoAudio();
		                	audioCodecInfo.setCodecId(10);
		                	audioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
		                	audioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
		                	audioCodecInfo.setAudioChannels(aacFrame.getChannels());
		                	audioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
		                	audioCodecInfo.setCodecConfig(codecData);
		                	
		                	if (audioConfigPending)
		                	{
		                		audioConfigPending = false;
		                	}
		            	}
		            }
		            
		            // MP3 codec info is derived only while no audio codec info exists, so only the
		            // first decodable frame header is used.
		            if (codec == 2 && audioCodecInfo == null)
		            {
		            	if (srcPacket.getSize()>=5)
		            	{
				            byte[] mp3HeaderBytes = new byte[4];
				            
				            MP3HeaderData mp3Header = new MP3HeaderData(); 
				            // The four header bytes are taken right after the one-byte FLV audio
				            // tag header. This is why at least 5 bytes are required.
				            System.arraycopy(srcPacket.getData(), 1, mp3HeaderBytes, 0, 4);
					        int mp3HeaderBits = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3Header);
					        
					        if (mp3HeaderBits!=0)
					        {
					        	MP3BufferedDecoder.decodeHeader(mp3HeaderBits, 0, mp3Header);
					        	
					        	// Mode 3 (single channel) gives 1 channel. Every other mode gives
					        	// 2.
					        	int channels = 2;
					            switch(mp3Header.h_mode)
					            {
					            case 0:
					                channels = 2;
					                break;
					            case 1:
					                channels = 2;
					                break;
					            case 2:
					                channels = 2;
					                break;
					            case 3:
					                channels = 1;
					                break;
					            }
					        	audioCodecInfo = new MediaCodecInfoAudio();
					        	audioCodecInfo.setCodecId(2);
					        	audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3Header.h_layer));
					        	audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3Header));
					        	audioCodecInfo.setAudioChannels(channels);
					        	audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3Header));
					        	if (audioConfigPending)
					        	{
						        	String codecsStr = audioCodecInfo.toCodecsStr();
						        	// A warning is logged, once, when the derived object type is
						        	// not 34.
						        	if (audioCodecInfo.getAudioObjectType() != 34)
						        		WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.regionMatches(124 - 5, "") + streamLabel(stream) + Base64.regionMatches(-23 - -6, "") + codecsStr + JSON.subSequence("", 685 / 216));
					        		audioConfigPending = false;
					        	}
					        }
		            	}
		            }
	            }
	            else if (type != 18)
	            {
	            	add = false;
	            }
	            
	            if (add)
	            {
		            if (type == 9)
		            {
		            	// Equal timecodes are accepted. Only a strictly lower timecode counts as
		            	// out of order.
		            	if (lastVideoTimecode >= 0 && firstTimecode < lastVideoTimecode)
		            	{
		            		if (videoWarnPending)
		            		{
		                		WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(JSON.subSequence("", 847 / 127) + streamLabel(stream) + JSON.subSequence("", 1045 / 232) + firstTimecode+""+lastVideoTimecode);
		                		videoWarnPending = false;
		            		}
		            		videoSkipCount++;
		                }
		                else
		                {
		            		lastVideoTimecode = firstTimecode;
		    				videoSkipCount = 0;

		    				if (add)
			                {
			                	// The holder captures the codec info and metadata packet current
			                	// at this moment. Later changes do not affect holders already
			                	// made.
			                	SanJosePacketHolder holder = new SanJosePacketHolder(srcPacket, 9, codec, isConfig, firstTimecode);
			                	holder.setKey(isKeyFrame);
			                	holder.setCodecInfo(videoCodecInfo);
			                	holder.setMetaDataPacket(metaDataPacket);
			                		
				                handleHolder(stream,holder);
			                }
		                }	
		            }
		            else if (type == 8)
		            {
		            	if (lastAudioTimecode >= 0 && firstTimecode < lastAudioTimecode)
		            	{
		            		if (audioWarnPending)
		            		{
		                		WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(JSON.subSequence("", 276 / 65) + streamLabel(stream) + JSON.subSequence("", 43 * 59) + firstTimecode+""+lastAudioTimecode);
		                		audioWarnPending = false;
		            		}
		            		audioSkipCount++;
		                }
		                else
		                {
		            		lastAudioTimecode = firstTimecode;
		    				audioSkipCount = 0;

		    				long firstTimecode90 = firstTimecode*90;
		    				if (!isConfig)
		    				{
		    					if (codec == 10 && aacFrame!=null)
		    					{	
		        					// Example: at 44100 Hz, a packet at 1000 ms seeds the clock at
		        					// sample 44100.
		        					if (audioSampleRate == -1 || audioSampleRate != aacFrame.getSampleRate())
		        					{
		        						audioSampleRate = aacFrame.getSampleRate();
		        						
		        						audioSampleTimecode = Math.round(firstTimecode*audioSampleRate/1000.0);
		        					}
		        					else
		        					{
		        						// Example: the next 1024-sample frame gives 45124 samples,
		        						// which is round(45124*1000/44100) = 1023 ms. A packet
		        						// stamped 1023 ms then continues the count.
		        						long newTimecode = audioSampleTimecode + aacFrame.getSampleCount();
		        						long newTimecodeMS = Math.round(newTimecode*1000.0/audioSampleRate); 
		        						int audioDiff = (int)Math.abs(newTimecodeMS-firstTimecode);
		        						
		        						if (debugAACTimecodes)
		        							System.out.println(Base64.regionMatches(18 + 19, "")+audioDiff+JSON.subSequence("", -10 - -25)+newTimecodeMS+""+firstTimecode+""+audioSampleRate);
		        						// sample-counted timecode is within 1ms: keep counting samples
		        						if (audioDiff<=1)
		        						{
		        							firstTimecode90 = Math.round((double)(newTimecode*90000L)/audioSampleRate);
		        							audioSampleTimecode = newTimecode;
		        						}
		        						else
		        						{
		        							// On drift, the sample clock is reseeded from the
		        							// packet's own millisecond timecode.
		        							audioSampleTimecode = Math.round(firstTimecode*audioSampleRate/1000.0);
		        							if (debugAACTimecodes)
		        								System.out.println(JSON.subSequence("", 113 + 58)+audioSampleTimecode);
		        						}        								
		        					}
		    					}
		    				}

		    				if (add)
			                {
		    					SanJosePacketHolder holder = new SanJosePacketHolder(srcPacket, 8, codec, isConfig, firstTimecode);
		                		holder.setCodecInfo(audioCodecInfo);
		                		holder.setMetaDataPacket(metaDataPacket);
			                		
				                handleHolder(stream,holder);
			                }
		                }	
		            }
		            else if (type == 18)
		            {
		            	// Out-of-order data packets are dropped silently and do not add to any
		            	// skip count.
		            	if (lastDataTimecode < 0 || firstTimecode >= lastDataTimecode)
		            	{
		                	lastDataTimecode = firstTimecode;
		                	
		                    if (add)
		                    {
		                    	SanJosePacketHolder holder = new SanJosePacketHolder(srcPacket, 18, -1, false, firstTimecode);
		                		holder.setMetaDataPacket(metaDataPacket);

		                    	handleHolder(stream,holder);
		                    }
		            	}
		            }	
	            }
	        }
    	}
    	catch (Exception e)
    	{
    		// Per-packet errors are logged. Only the failing packet is affected.
    		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.regionMatches(35 * 5, ""), e);
    	}
                
		// Example: the eleventh consecutive late video packet triggers resetStream, so video waits
		// for a new key frame.
		if (audioSkipCount>10 || videoSkipCount>10)
		{
    		WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(JSON.subSequence("", 115 - 15) + streamLabel(stream) + Base64.regionMatches(32 - -6, "") + audioSkipCount + ""+videoSkipCount + JSON.subSequence("", 688 / 114));
    		
			audioSkipCount =0;
			videoSkipCount =0;
			resetStream(stream);
		}

    }
    

    private AACFrame aacFrame = null;
    
    

    /**
     * Runs a new holder through handleHolderInternal. If it asks for a flush, all queued holders
     * (including this one, when it was queued) are replayed in order. Holders whose replay asks to
     * wait again go into saveQueue, and any later flush pushes them back in front of the rest.
     * Whatever is still waiting at the end becomes the new pendingHolders.
     */
    public void handleHolder(IMediaStream stream, SanJosePacketHolder holder)
    {

    	try
    	{
    		// The current queue length lets handleHolderInternal force decisions once it exceeds
    		// maxSaveHolderSize.
    		HandlerHolderResult result = handleHolderInternal(holder, false,pendingHolders.size());
    		
    		if (result.addToQueue)
    		{
        		// The holder is queued before a flush, so it is replayed together with the earlier
        		// holders and stays in timecode order behind them.
        		pendingHolders.add(holder);
    		}
    		
    		if (result.flushQueue)
    		{
    			// The queue is copied and cleared so that replays can requeue holders without
    			// touching the list being drained.
    			List<SanJosePacketHolder> pendingQueue = new ArrayList<SanJosePacketHolder>();
    			pendingQueue.addAll(pendingHolders);
    			pendingHolders.clear();
    			
    			List<SanJosePacketHolder> saveQueue = new ArrayList<SanJosePacketHolder>();
    			
    			// replay the queued holders; the retry count is bounded to avoid looping forever
    			int i=0;
    			// Example: with 40 queued holders, replay stops after more than 400 requeue
    			// rounds.
    			int max = pendingQueue.size()*10;
    			
    			while (pendingQueue.size()>0)
    	    	{
    	    		SanJosePacketHolder holder2 = pendingQueue.remove(0);
    	    		    	    		
    	    		// Replays pass 0 as the queue length, so the size limit cannot fire while the
    	    		// queue is being replayed.
    	    		result = handleHolderInternal(holder2, true,0);
    	    		
    	    		if (result.addToQueue)
    	    		{
    	    			saveQueue.add(holder2);
    	    		}
    	    		if (result.flushQueue)
    	    		{
    	    			// Saved holders go back to the front, ahead of the untried ones, so the
    	    			// original order is kept. They are retried against the chunk that the
    	    			// break just closed.
    	    			pendingQueue.addAll(0,saveQueue);
    	    			saveQueue.clear();    	    			
    	    			if (pendingQueue.size()>0)
    	    			{
    	    				i++;
    	    				if (i>max)
    	    				{
    	    					saveQueue.clear();
    	    					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).warn(JSON.subSequence("", 57 * 13) + streamLabel(stream) + JSON.subSequence("", -18 - -47)+holder2.getType() + JSON.subSequence("", 20 - 21) + holder2.getCodec() + Base64.regionMatches(899 / 129, "") + holder2.getTimecode());
    	    					String debug = "" + JSON.subSequence("", 16 - -10);
    	    					debug += lastAudioEnd;
    	    					debug += Base64.regionMatches(57 - 1, "") + keyTimecode;
    	    					debug += Base64.regionMatches(58 + 24, "") + chunkStartTimecode;
    	    					debug += JSON.subSequence("", -51 - -44) + chunkStartOffsetTimecode;
    	    					debug += Base64.regionMatches(25 * 43, "") + keyRangeStart;
    	    					debug += Base64.regionMatches(19 * 23, "") + keyRangeEnd;
    	    					debug += Base64.regionMatches(71 - 66, "") + chunkBreakPending;
    	    					debug += JSON.subSequence("", 29 * 63) + chunkAudioInfo;
    	    					debug += Base64.regionMatches(1513 / 237, "") + chunkAudioInfoSent;
    	    					debug += JSON.subSequence("", 913 / 150) + chunkVideoInfo;
    	    					debug += Base64.regionMatches(843 / 181, "") + chunkVideoInfoSent;
    	    					debug += Base64.regionMatches(56 - -42, "") + keyFrameCount;
    	    					debug +=  JSON.subSequence("", 43 + 117) + audioSampleCount;
    	    					debug +=  Base64.regionMatches(-28 - 38, "") + audioDurationSum;
    	    					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).warn(JSON.subSequence("", 4 - -10) + streamLabel(stream) + JSON.subSequence("", 33 * 59)+debug);
    	    					// After this break, holders left in pendingQueue are not put back,
    	    					// and saveQueue has been cleared, so none of them re-enter
    	    					// pendingHolders.
    	    					break;
    	    				}
    	    			}
    	    		}
    	    	}
    			// Holders that asked to wait during replay stay queued for the next call.
    			pendingHolders.addAll(saveQueue);
    			
    			return;

    		}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.subSequence("", 727 / 126), e);
    	}
    }
    
    /**
     * addToQueue means the holder was not written and must be kept for later. flushQueue means the
     * queued holders should be replayed now.
     */
    class HandlerHolderResult
    {
    	boolean addToQueue = false;
    	boolean flushQueue = false;
    }
    
    /**
     * Decides the fate of one holder. During start-up it only queues, and it asks for a flush once
     * codecs resolve or the wait limit is hit. After that it first closes a chunk flagged by the
     * previous break. It then applies break rules that depend on which codec ids are known.
     * Holders that are not queued are written, after the chunk has been opened and its metadata
     * and codec info sent. A break marks the chunk to end at the next holder and requests a flush.
     */
    public HandlerHolderResult handleHolderInternal(SanJosePacketHolder holder, boolean isRetry, int extraHolders)
    {
    	HandlerHolderResult result = new HandlerHolderResult();
    	
    	long firstTimecode = holder.getTimecode();
    	long duration = holder.getDuration();
    	long endTimecode = firstTimecode+duration;
    	int type = holder.getType();
    	int codec = holder.getCodec();
    	
    	long firstPTSTimecode = holder.getTimecode();
    	
    	long ptsTimecodeOffset = 0;
    	if (type == 9 && holder.getPacket() != null)
    	{
    		ptsTimecodeOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
    	}
    	// The composition offset is read only for video packets. Audio and data break decisions
    	// always use the decode timecode.
    	if (chunkBreakOnPTS)
    		firstPTSTimecode += ptsTimecodeOffset;
    	
    	if (!codecsResolved)
    	{
    		boolean addToQueue = false;
    		
    		if (this.firstTimecode == -1)
    			this.firstTimecode = firstTimecode;
    		
    		if (videoCodecId !=-1 && audioCodecId != -1)
    		{
    			codecsResolved = true;
    			
    			addToQueue = true;
    			result.addToQueue = true;
    			result.flushQueue = true;
    		}
    		else if (extraHolders > maxSaveHolderSize || (firstTimecode-this.firstTimecode)>waitForCodecTime)
			{
    			codecsResolved = true;
    			
    			addToQueue = true;
    			result.addToQueue = true;
    			result.flushQueue = true;
			}
			else
			{
				addToQueue = true;
				result.addToQueue = true;
			}
    		
    		if (addToQueue)
    			return result;
    	}
		
		// The previous chunk ends at the first holder processed after a break, and that holder's
		// timecode is passed to endChunk. All per-chunk state is then reset for the new chunk.
		if (chunkEndPending || chunkReady)
		{
			if (chunkEndPending)
			{
				endChunk(firstTimecode);
			}		
			
			lastAudioEnd = -1;
			keyTimecode = -1;
			chunkStartTimecode = -1;
			chunkStartOffsetTimecode = -1;
			keyRangeStart = -1;
			keyRangeEnd = -1;
			chunkBreakPending = false;
			
    		chunkAudioInfo = null;
    		chunkAudioInfoSent = false;
    		chunkVideoInfo = null;
    		chunkVideoInfoSent = false;
    		
    		metaDataSent = false;
			
			keyFrameCount = 0;
			audioSampleCount = 0;
			audioDurationSum = 0;
			chunkReady = false;
			chunkEndPending = false;
		}
		
		// The new chunk's start is the first holder processed after the reset, whether that holder
		// is written or queued.
		if (chunkStartTimecode == -1)
		{
			chunkStartTimecode = firstTimecode;
			chunkStartOffsetTimecode = firstPTSTimecode;
		}
		
		boolean chunkBreak = false;
		
        if (videoCodecId !=-1 && audioCodecId != -1)
        {
    		boolean codecChanged = false;
    		
    		if (type == 9)
            {
    			// The audio count resets on every video holder, so the 100-holder rule applies
    			// only to long stretches of audio with no video in between.
    			audioSampleCount=0;
    			
    			// While a break is pending, all video is queued. A further key frame completes the
    			// break, and queued video then starts the next chunk on replay.
    			if (chunkBreakPending)
    			{
    				result.addToQueue = true;
    				if (holder.isKey())
    				{
    					chunkBreak = true;
    				}
    			}
    			else if (holder.isKey())
    			{
    				MediaCodecInfoVideo holderVideoInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
    				if (holderVideoInfo != null)
    				{
    					// A change is detected against the first video info recorded for this
    					// chunk. That first info is kept, and a changed one only forces the break.
    					if (chunkVideoInfo != null && !chunkVideoInfo.equals(holderVideoInfo))
    					{
    						codecChanged = true;
    					}
    					if (chunkVideoInfo == null)
    					{
    						chunkVideoInfo = holderVideoInfo;
    					}
    				}
    				
    				if (firstPacket)
    				{
    					codecChanged = true;
    					firstPacket = false;
    				}
    				
    				keyFrameCount++;
    				
    				if (keyRangeStart < 0)
        			{
    					keyRangeStart = firstPTSTimecode;
    					// Example: with a 10000 ms target, a key frame at PTS 23456 gives
    					// 23456/10000 = 2, so the range ends at 30000. A key frame at 20000 also
    					// ends at 30000.
    					keyRangeEnd = (firstPTSTimecode/chunkDurationTarget+1)*chunkDurationTarget;
        			}	
    				
    				// A break becomes pending on a codec change or forced first packet, on too
    				// many key frames, on PTS going back before the chunk start, or on reaching
    				// the range end. The key frame itself is queued for the next chunk.
    				if (codecChanged || keyFrameCount>maxChunkKeyCount || (firstPTSTimecode<chunkStartOffsetTimecode) || (firstPTSTimecode>=keyRangeEnd))
    				{	
    					keyTimecode = firstTimecode;
	    				chunkBreakPending = true;
	    				result.addToQueue = true;
    				}
    			}
            }
    		else if (type == 8)
            {
    			audioSampleCount++;
    			long duration2 = 0;
    			// The duration added is the gap from the previous audio holder's end to this one's
    			// end. The first audio holder in a chunk adds 0, and a negative gap is replaced by
    			// a fixed 47.
    			if (lastAudioEnd>=0)
    				duration2 = endTimecode-lastAudioEnd;
    			if (duration2<0)
    				duration2 = 47;
    			
    			audioDurationSum+=duration2;
    			
    			if (chunkAudioInfo == null)
    			{
    				chunkAudioInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
    			}
    			
    			lastAudioEnd = endTimecode;
    		}
    		// A break happens on long audio-only runs, or completes a pending key-frame break once
    		// audio has reached the key frame's timecode or the queue has grown too long.
    		if ((audioSampleCount>=100 && audioDurationSum>=chunkDurationTarget) 
    				|| (chunkBreakPending 
    						&& 
    						(extraHolders > maxSaveHolderSize 
    								|| lastAudioEnd>=keyTimecode
    								)
    					))
    		{
    			chunkBreak = true;
    			// Audio that completes a break is queued, so it opens the next chunk after the
    			// queued video. Video has already been queued above.
    			if (type == 8)
    			{
    				result.addToQueue = true;
    			}
    		}
        }
        else if (videoCodecId !=-1)
        {
			// With video only, a qualifying key frame breaks immediately. It is queued and, on
			// replay, becomes the first holder of the new chunk.
			if (holder.isKey())
			{
				boolean codecChanged = false;
				
				MediaCodecInfoVideo holderVideoInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
				if (holderVideoInfo != null)
				{
					if (chunkVideoInfo != null && !chunkVideoInfo.equals(holderVideoInfo))
					{
						codecChanged = true;
					}
					if (chunkVideoInfo == null)
					{
						chunkVideoInfo = holderVideoInfo;
					}
				}
				
				if (firstPacket)
				{
					codecChanged = true;
					firstPacket = false;
				}
				
				keyFrameCount++;
				
		 		if (keyRangeStart < 0)
    			{
					keyRangeStart = firstPTSTimecode;
					keyRangeEnd = (firstPTSTimecode/chunkDurationTarget+1)*chunkDurationTarget;
    			}	

				
				if (codecChanged || keyFrameCount>maxChunkKeyCount || (firstPTSTimecode<chunkStartOffsetTimecode) || firstPTSTimecode>=keyRangeEnd)
				{	
					keyTimecode = firstTimecode;
    				chunkBreakPending = true;
    				result.addToQueue = true;
    				chunkBreak = true;
				}
			}
        }
        else
        {
    		boolean checkImmediately = false;
    		
    		if (firstPacket)
    		{
    			checkImmediately = true;
    			firstPacket = false;
    		}
            	
    		// Example: with a chunk starting at 5000 ms and a 10000 ms target, a holder ending at
    		// 15000 ms breaks the chunk. The holder is not queued here, so it is still written
    		// into the chunk being closed.
    		if (checkImmediately || extraHolders > maxSaveHolderSize || endTimecode<chunkStartTimecode || (endTimecode-chunkStartTimecode)>=chunkDurationTarget)
			{
    			chunkBreak = true;
			}    		
        }

    	if (!result.addToQueue)
    	{
    		// The chunk is opened lazily at the first holder actually written, using
    		// chunkStartTimecode.
    		if (!chunkStarted)
    		{
    			this.startChunk(chunkStartTimecode);
    			chunkStarted=true;    				
    		}
    		
			if (!metaDataSent)
			{
				// The metadata is wrapped as a data holder stamped with the current holder's
				// timecode.
				AMFPacket metaDataPacket = holder.getMetaDataPacket();
				if (metaDataPacket != null)
				{
					SanJosePacketHolder dataHolder = new SanJosePacketHolder(metaDataPacket, 18, -1, false, holder.getTimecode());
					
					this.chunkWriter.setMetaData(dataHolder);
					
					metaDataSent = true;
				}
			}
    		
    		if (holder.getType()==8 && chunkAudioInfo == null)
    		{
   				chunkAudioInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
    		}
    		
    		// Codec info goes to the writer once per chunk, before the first holder is added.
    		if (chunkAudioInfo != null && !chunkAudioInfoSent)
    		{
    			this.chunkWriter.setCodecInfoAudio(chunkAudioInfo);
    			chunkAudioInfoSent=true;
    		}
    		if (chunkVideoInfo != null && !chunkVideoInfoSent)
    		{
    			this.chunkWriter.setCodecInfoVideo(chunkVideoInfo);
    			chunkVideoInfoSent=true;
       		}
    		
    		// The writer can refuse whole tracks. Refused holders are neither counted nor written,
    		// although they are still treated as consumed.
    		boolean addToHolderChunk = true;
    		switch(holder.getType())
    		{
    			case 8:
    				if (!chunkWriter.isPacketizeAudio())
    					addToHolderChunk = false;
    				break;
    			case 9:
    				if (!chunkWriter.isPacketizeVideo())
    					addToHolderChunk = false;
    				break;
    			case 18:
    				if (!chunkWriter.isPacketizeData())
    					addToHolderChunk = false;
    				break;
    		}
    		
			if (addToHolderChunk)
			{
				addHolderToChunk(holder);
			}
    	}
    	
        if (chunkBreak)
        {
        	// Only an opened chunk is marked for endChunk. chunkReady alone still resets per-chunk
        	// state at the next holder.
        	if (chunkStarted)
        	{
        		chunkEndPending = true;
        		chunkStarted = false;
        	}
        	chunkReady = true;
        	result.flushQueue = true;
        }
        
        return result;
    }

    /**
     * Resets the per-type holder counts so that the codec configuration is injected again in the
     * new chunk.
     */
    private final void startChunk(long timecode)
    {
    	chunkWriter.startChunk(chunkSequence, videoCodecId, audioCodecId, timecode);

		audioHolderCount = 0;
		videoHolderCount = 0;
		dataHolderCount = 0;
    }

    private final void endChunk(long timecode)
    {
    	chunkWriter.endChunk(timecode);

		audioHolderCount = 0;
		videoHolderCount = 0;
		dataHolderCount = 0;
    }
    
    /**
     * Writes a holder to the chunk. Before the first H.264 video holder, and before the first AAC
     * audio holder, a sequence-header packet rebuilt from the stored codec config is added with
     * the same timecode. Counts are updated even when no writer is set.
     */
    private final void addHolderToChunk(SanJosePacketHolder holder)
    {
    	int type = holder.getType();

		if (this.chunkWriter != null)
		{			
			long timecode = holder.getTimecode();
			
			// Injection needs H.264 holders that carry codec info with config bytes. Otherwise the
			// holder is written without a preceding header.
			if (type == 9 && videoHolderCount==0 && holder.getCodec() == 7)
			{
		    	MediaCodecInfoVideo codecInfoVideo = (MediaCodecInfoVideo)holder.getCodecInfo();
		    	if (codecInfoVideo!=null)
		    	{
	            	byte[] configData = codecInfoVideo.getCodecConfig();
		            if (configData != null)
		            {
		            	// FLV video tag header: key frame, H.264, sequence header
		            	byte[] codecbuf = new byte[configData.length+5];
			            codecbuf[0] = (byte) ((1 << 4) | 7);
			            // The packet-type byte 0 marks a sequence header. The three
			            // composition-time bytes are left at zero.
			            codecbuf[1] = (byte) 0x00;
			            System.arraycopy(configData, 0, codecbuf, 5, configData.length);
			            
				    	AMFPacket aacCodecPacket = new AMFPacket(9, 0, codecbuf.length);
				    	aacCodecPacket.setAbsTimecode(timecode);
				    	aacCodecPacket.addData(codecbuf, 0, codecbuf.length);
				    	
				    	SanJosePacketHolder codecHolder = new SanJosePacketHolder(aacCodecPacket, 9, 7, false, timecode);
	    				chunkWriter.addToChunk(codecHolder);
	    				
		            }
		    	}
			}
			if (type == 8 && audioHolderCount==0 && holder.getCodec() == 10)
			{
		    	MediaCodecInfoAudio codecInfoAudio = (MediaCodecInfoAudio)holder.getCodecInfo();
		    	if (codecInfoAudio!=null)
		    	{
	            	byte[] configData = codecInfoAudio.getCodecConfig();
		            if (configData != null)
		            {
		            	// FLV audio tag header: AAC, 44kHz, 16 bit, stereo, sequence header
		            	byte[] codecbuf = new byte[configData.length+2];
			            codecbuf[0] = (byte) ((10 << 4) | (3 << 2) | (1 << 1) | 1);
			            // The second byte 0 marks an AAC sequence header rather than raw audio.
			            codecbuf[1] = (byte) 0x00;
			            System.arraycopy(configData, 0, codecbuf, 2, configData.length);
			            
				    	AMFPacket aacCodecPacket = new AMFPacket(8, 0, codecbuf.length);
				    	aacCodecPacket.setAbsTimecode(timecode);
				    	aacCodecPacket.addData(codecbuf, 0, codecbuf.length);
				    	
				    	SanJosePacketHolder codecHolder = new SanJosePacketHolder(aacCodecPacket, 8, 10, false, timecode);
	    				chunkWriter.addToChunk(codecHolder);
	    				
		            }
		    	}
			}
			
			chunkWriter.addToChunk(holder);
		}


		
		if (type == 9)
		{
			videoHolderCount++;
		}
		else if (type == 8)
		{
			audioHolderCount++;			
		}
		else
		{
			dataHolderCount++;
		}
    }
    
	public int getWaitForCodecTime() {
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime) {
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget() {
		return chunkDurationTarget;
	}

	/**
	 * Must be positive: key-range ends divide by it, and 0 would throw an ArithmeticException at
	 * the first key frame.
	 */
	public void setChunkDurationTarget(int chunkDurationTarget) {
		this.chunkDurationTarget = chunkDurationTarget;
	}

	public int getChunkDurationTolerance() {
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance) {
		this.chunkDurationTolerance = chunkDurationTolerance;
	}    

	/**
	 * Must be set before any holder is written, because handleHolderInternal calls the writer
	 * without checking it.
	 */
	public void setChunkWriter(ISanJoseChunkWriter chunkWriter) {
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes() {
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes) {
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public int getMaxSaveHolderSize() {
		return maxSaveHolderSize;
	}

	public void setMaxSaveHolderSize(int maxSaveHolderSize) {
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public int getMaxChunkKeyCount() {
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount) {
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public int getPacketSortTime() {
		return packetSortTime;
	}

	/**
	 * Zero or less sends packets straight to handlePacketSorted. A positive value routes them
	 * through the sorter with this window in milliseconds.
	 */
	public void setPacketSortTime(int packetSortTime) {
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS() {
		return chunkBreakOnPTS;
	}

	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS) {
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	} 
	
}
