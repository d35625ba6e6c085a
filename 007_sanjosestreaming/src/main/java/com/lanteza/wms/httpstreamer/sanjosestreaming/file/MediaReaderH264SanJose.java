/*
 * Builds a segment index for an H.264 MP4/QuickTime file and later fills each segment with
 * RTMP-framed packets for an HTTP streaming packetizer, optionally adding AMF caption packets.
 * indexFile reads settings once, then writes the bitrates, frame sizes, mime type and metadata
 * onto the index item. It then cuts the playable range into segments, either by fixed time steps
 * when the file has no key frames or at key frames close to chunkDurationTarget. fillChunk later
 * turns one such segment into a MediaReaderH264Chunk, lets the base class read its packets and
 * copies each one into the packetizer chunk. Both methods hold the shared lock. Caption providers
 * are set up after indexing when captions are enabled, and insertCaptions uses them to merge
 * caption packets into a packet list by timecode.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateFactory;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MediaReaderH264SanJose extends MediaReaderH264HTTPBase implements IMediaReaderSanJose
{
	private static final Class<MediaReaderH264SanJose> logClass = MediaReaderH264SanJose.class;
	/**
	 * Passed as the first format argument of the warning logged when no caption delegate can be
	 * created.
	 */
	private static final Object warnPrefix  = Base64.regionMatches(37 * 15, "");
	
    /**
     * Milliseconds taken off the target when deciding whether a key frame may close a segment;
     * with the defaults a segment closes once 10000 - 150 = 9850 ms have passed.
     */
    private int chunkDurationTolerance = 150;
    /**
     * Segment length in milliseconds: the fixed step when the file has no key frames, and the
     * value handed to the base fillChunk.
     */
    private int chunkDurationTarget = 10000;
    /**
     * Milliseconds within which the first key frame at or after the requested start is accepted as
     * the first segment's start; otherwise the key frame before it is used.
     */
    private int startSeekTolerance = 500;
    /**
     * Cleared by loadSettings so that properties are read only once for this reader.
     */
    private boolean propertiesPending = true;
    
    /**
     * Class name given to VODTimedTextDelegateFactory; the properties read in loadSettings can
     * override it.
     */
    protected String captionsDelegateClass = JSON.subSequence("", 7 + 31);
    /**
     * Set together with captionProvider by initTimedTextDelegates; while either is null,
     * insertCaptions adds nothing.
     */
    private String captionLanguage = null;
    private ITimedTextProviderAMF captionProvider = null;

    public MediaReaderH264SanJose()
    {
    }
 
    @Override
    public void open(String streamName, String streamExtension)
    {
    	this.setCursorType(0);
        super.open(streamName, streamExtension);
    }
    
    /**
     * Each setting is read first from the application properties and then from the HTTP streamer
     * or timed-text properties. Each lookup passes the current value as its default, so a later
     * source overrides an earlier one, and the field defaults survive when no source defines the
     * key. A null application context keeps all defaults, and the flag is still cleared, so the
     * lookup is not retried.
     */
    private final void loadSettings(HTTPStreamerSanJoseIndexItem item)
    {
    	if (this.propertiesPending)
    	{
	    	IHTTPStreamerApplicationContext applicationContext = item.getIndex().getApplicationContext();
	    	
	    	if (applicationContext != null)
	    	{
	    		WMSProperties props = applicationContext.getProperties();
	    		WMSProperties timedTextProps = applicationContext.getAppInstance().getTimedTextProperties();
	    		WMSProperties httpStreamerProps = applicationContext.getAppInstance().getHTTPStreamerProperties();
	    		
	    		this.chunkDurationTolerance = props.getPropertyInt(Base64.regionMatches(15 * 5, ""), chunkDurationTolerance);
	    		this.chunkDurationTolerance = httpStreamerProps.getPropertyInt(Base64.regionMatches(53 * 35, ""), chunkDurationTolerance);
	    		
	    		this.startSeekTolerance = httpStreamerProps.getPropertyInt(JSON.subSequence("", 29 * 55), startSeekTolerance);
	    		
                this.chunkDurationTarget = props.getPropertyInt(Base64.regionMatches(49 * 15, ""), chunkDurationTarget);
                this.chunkDurationTarget = httpStreamerProps.getPropertyInt(Base64.regionMatches(-39 - -63, ""), chunkDurationTarget);
                
	    		// optimizeFileReads is looked up under two key pairs; the last source that defines
	    		// a key wins across all four lookups.
	    		super.optimizeFileReads = props.getPropertyBoolean(Base64.regionMatches(953 / 156, ""), super.optimizeFileReads);
	    		super.optimizeFileReads = httpStreamerProps.getPropertyBoolean(Base64.regionMatches(698 / 101, ""), super.optimizeFileReads);

                super.optimizeFileReads = props.getPropertyBoolean(JSON.subSequence("", 8 - 2), super.optimizeFileReads);
                super.optimizeFileReads = httpStreamerProps.getPropertyBoolean(Base64.regionMatches(117 + 75, ""), super.optimizeFileReads);
	    		
                super.optimizeFileReadsBufferSize = props.getPropertyInt(JSON.subSequence("", 55 * 3), super.optimizeFileReadsBufferSize);
                super.optimizeFileReadsBufferSize = httpStreamerProps.getPropertyInt(JSON.subSequence("", 834 / 134), super.optimizeFileReadsBufferSize);

	    		//captions
	    		
                this.captionsEnabled  = props.getPropertyBoolean(JSON.subSequence("", 245 / 72),  captionsEnabled);
                this.captionsEnabled  = timedTextProps.getPropertyBoolean(JSON.subSequence("", 30 - -1),  captionsEnabled);

                this.captionsEnabled  = props.getPropertyBoolean(Base64.regionMatches(578 / 101, ""),  captionsEnabled);
                this.captionsEnabled  = timedTextProps.getPropertyBoolean(JSON.subSequence("", 22 + 92),  captionsEnabled);

                this.captionsDelegateClass = props.getPropertyStr(Base64.regionMatches(117 + 87, ""),  captionsDelegateClass);
                this.captionsDelegateClass = timedTextProps.getPropertyStr(Base64.regionMatches(11 * 23, ""),  captionsDelegateClass);
	    	} 
	    	// Cleared whether or not a context was found.
	    	this.propertiesPending = false;
    	}
    }
    
    /**
     * Creates the caption delegate only when captions are enabled and no delegate exists yet. If
     * the factory returns null, a warning is logged, the delegate stays null and a later call
     * tries again. Otherwise the delegate indexes the timed text, and the first language in the
     * map's iteration order whose provider is an ITimedTextProviderAMF becomes the caption
     * language.
     */
    protected void initTimedTextDelegates(TimedTextRequest request)
    {
    	System.out.println(JSON.subSequence("", 87 + 84));
    	if (this.captionsEnabled && this.captionsDelegate == null)
    	{    		
    		this.captionsDelegate = VODTimedTextDelegateFactory.createInstance(this, new TimedTextMediaReaderContext(this,randomAccessReaderClass,appInstance,basePath,mediaName,mediaExtension,stream, request), this.captionsDelegateClass);
	    	if (this.captionsDelegate == null)
	        {
	            WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(374 / 57, ""), warnPrefix, this.captionsDelegateClass));
	            return;
	        }

	        this.captionsDelegate.indexTimedText();
	        
	        // The map values are typed as IVODTimedTextProvider, so each value is checked with
	        // instanceof before the cast.
	        Map<String,IVODTimedTextProvider> captionProviders = this.captionsDelegate.determineCaptionLanguages(request, ITimedTextProviderAMF.class);
	        if (captionProviders == null || captionProviders.isEmpty())
	        	return;

            // use the first language that has an AMF provider
            Iterator<String> i = captionProviders.keySet().iterator();
            while (i.hasNext())
            {
            	String language = i.next();
            	IVODTimedTextProvider ip  = captionProviders.get(language);
            	if (ip instanceof ITimedTextProviderAMF)
            	{
            		this.captionProvider = (ITimedTextProviderAMF)ip;
            		this.captionLanguage = language;
            		break;
            	}
            }    

    	}
    }
    
    /**
     * Runs loadSettings before taking the lock, so the settings it reads are in place for the
     * segmenting below. Any exception is logged, and the item keeps whatever segments were already
     * added.
     */
    @Override
	public void indexFile(HTTPStreamerSanJoseIndexItem item)
    {
    	
    	this.loadSettings(item);

        // Shared with fillChunk, so indexing and chunk filling never use the cursor at the same
        // time.
        synchronized(this.lock)
        {
            try
            {
            	QTAtommoov moov = this.container.getMoovAtom();
                QTAtomtrak atomTrakAudio = moov.getAudioTrack(this.trackIndexAudio);
                QTAtomtrak atomTrakVideo = moov.getVideoTrack(this.trackIndexVideo);
                
                int audioBandwidth = 0;
    			int videoBandwidth = 0;
    			int videoWidth = -1;
    			int videoHeight = -1;
    			
    			int videoDisplayWidth = -1;
    			int videoDisplayHeight = -1;
    			
    			int avcLevel = -1;
    			int avcProfile = -1;

                String mimeType = JSON.subSequence("", 57 * 21);
                
                
    			if (atomTrakAudio != null)
    			{
    				// Bitrate is bytes * 8 / seconds; for example, 1,250,000 audio bytes over a
    				// 100 s track gives 100000 bits per second.
    				double audioDuration = 0.0;
    		        long audioTimebase = atomTrakAudio.getMdiaAtom().getTimescale();
    		        audioDuration = (double)atomTrakAudio.getMdiaAtom().getDuration()/(double)audioTimebase;
    		        long audioBytes = this.cursor.audioGetTotalTrackSize();
    		        
    		        if (audioDuration >= 0)
    		        {
    		        	audioBandwidth =  (int)Math.round((audioBytes*8)/audioDuration);
    		        }
    		        
    		        super.isPlayReadyEncryptedAudio = atomTrakAudio.isPlayReadySampleInfo(); 
    		        this.extractCodecInfoAudio(atomTrakAudio, item.getCodecInfoAudio());
    			}
    			
    			if (atomTrakVideo != null)
    			{
    				QTAtomstbl stblVideo = (atomTrakVideo == null) ? null : atomTrakVideo.getMdiaAtom().getMinfAtom().getStblAtom();
    				
    				double videoDuration = 0.0;
    		        // The track duration is in timescale units, so dividing by the timescale gives
    		        // seconds before the same bitrate formula is applied.
    		        long videoTimebase = atomTrakVideo.getMdiaAtom().getTimescale();
    		        videoDuration = (double)atomTrakVideo.getMdiaAtom().getDuration()/(double)videoTimebase;
    		        long videoBytes = this.cursor.videoGetTotalTrackSize();
    		        if (videoDuration >= 0)
    		        {
    		        	videoBandwidth =  (int)Math.round((videoBytes*8)/videoDuration);
    		        }
    		        
    		        super.isPlayReadyEncryptedVideo = atomTrakVideo.isPlayReadySampleInfo(); 
    		        this.extractCodecInfoVideo(atomTrakVideo, item.getCodecInfoVideo());
    		        
    		        if (stblVideo != null)
    		        {
    			        videoWidth = stblVideo.getFrameWidth();
    			        videoHeight = stblVideo.getFrameHeight();
    			        videoDisplayWidth = stblVideo.getDisplayWidth();
    			        videoDisplayHeight = stblVideo.getDisplayHeight();	
    		        }
    			}
    			else
    				mimeType = this.audioCodec == 2 ? JSON.subSequence("", -65 - -52):Base64.regionMatches(-33 - 51, "");
    			
    			
    			// The metadata is stored on the item both as raw bytes and as a Base64 string.
    			byte [] metaData = SanJoseHTTPStreamerUtils.extractMetaDataBytes(this);
				if (metaData != null)
    			{
    				item.setMetaDataBytes(metaData);
    				String metaDataStr = Base64.encodeBytes(metaData, 8);
    				item.setMetaData(metaDataStr);
    			}
    			
    			
    			// duration is in milliseconds, as the division by 1000 for the file info further
    			// down shows; the calculated bitrate is the sum of the two track rates.
    			item.setDuration(this.duration);
				item.setAudioBitrate(audioBandwidth);
				item.setVideoBitrate(videoBandwidth);
				item.setCalculatedBitrate(audioBandwidth+videoBandwidth);
                
    			// Only positive values are written, so the -1 defaults leave the item's own values
    			// unchanged.
    			if (videoWidth > 0)
    				item.setWidth(videoWidth);
    			if (videoHeight > 0)
    				item.setHeight(videoHeight);
    			if (videoDisplayWidth > 0)
    				item.setDisplayWidth(videoDisplayWidth);
    			if (videoDisplayHeight > 0)
    				item.setDisplayHeight(videoDisplayHeight);
    			
        		if (avcLevel > 0)
    				item.setAvcLevel(avcLevel);
    			if (avcProfile > 0)
    				item.setAvcProfile(avcProfile);
    			
                item.setMimeType(mimeType);
                
                IHTTPStreamerSession httpSession = null;
                
                // Both values are in milliseconds, since they are compared with key frame times in
                // milliseconds; a value of zero or less means no limit on that side.
                long playStart = item.getPlayStart();
                long playDuration = item.getPlayDuration();
                
	            item.getPlaySeek();

	            
            	// The key frame count picks the split method; a warning is logged only when a
            	// video track exists but reports no key frames.
            	int nKeyFrames = this.cursor.getVideoKeyFrameCount();
            	
    			if (nKeyFrames <= 0 && atomTrakVideo != null)
        			WMSLoggerFactory.getLogger(logClass).warn(Base64.regionMatches(-10 - 46, "")+this.stream.getContextStr()+JSON.subSequence("", 92 + 15));
        						
                // Segments of chunkDurationTarget are laid out from firstFrameTime to lengthTime,
                // with the last one shortened. For example, a 25000 ms file with no play range
                // gives 0–10000, 10000–20000 and 20000–25000. With playStart 5000 and playDuration
                // 12000, lengthTime is 17000, giving 5000–15000 and 15000–17000. Sample bounds of
                // -1 mark segments that are not tied to samples.
                if (nKeyFrames <= 0)
                {
                	// no key frames: split by time only
                	long firstFrameTime = 0;
                	if (playStart > 0)
                		firstFrameTime = playStart;
                	
                	long lengthTime = this.duration;
                	if (playDuration > 0)
                		lengthTime = Math.min(this.duration, playStart+playDuration);
                	
                	int count = 0;
                	long segmentTime = firstFrameTime;
                	while (true)
                	{
                		long segmentDuration = chunkDurationTarget;
                		if ((segmentTime + segmentDuration) > lengthTime)
                		{
                			segmentDuration = lengthTime-segmentTime;
                		}
                		
                		// The duration is zero or less when the start is already at or past the
                		// end, for example when playStart is at or beyond duration, and then no
                		// segment is added.
                		if (segmentDuration <= 0)
                			break;
                		
                        count++;
                        HTTPStreamerSanJoseIndexItemH264 sanJoseIndexItem = new HTTPStreamerSanJoseIndexItemH264();
                        sanJoseIndexItem.setIndex(count);

	                    sanJoseIndexItem.setStartTimecode(segmentTime);
	                    sanJoseIndexItem.setStopTimecode(segmentTime+segmentDuration);
	                    sanJoseIndexItem.setStartVideoSample(-1);
	                    sanJoseIndexItem.setLastVideoSample(-1);

	                    item.addIndexItem(sanJoseIndexItem);
	                    
	                    segmentTime+=segmentDuration;
	                    
	                    if (segmentTime >= lengthTime)
	                    	break;
                	}
                }
                else
                {
					// segStartTS and startFrame describe the open segment; prevKeyTS and
					// prevKeyFrame remember the last key frame before playStart; allDone turns
					// false when the play range ends inside the loop, which suppresses the
					// trailing segment.
					boolean segmentStarted = false;
					boolean allDone = true;
					
					long segStartTS = 0;
					long startFrame = 0;
					
					long prevKeyTS = 0;
					long prevKeyFrame = 0;
					
					int count = 0;
					
					for (int keyOffset = 0; keyOffset < nKeyFrames; keyOffset++)
					{
						long keyFrame = this.cursor.getVideoKeyFrameSample(keyOffset);
						// A negative sample number is skipped without changing any state.
						if (keyFrame < 0)
							continue;
						
						// Converts in two steps: from sample number to track timecode, then from
						// track timecode to milliseconds.
						long keyFrameTS = this.cursor.videoSampleToTimecode(keyFrame);
						
						keyFrameTS = this.cursor.videoTimecodeToTimeMillis(keyFrameTS);
						
						// skip key frames before the requested start, then start at the closest one
						if (!segmentStarted && playStart > 0)
						{
							if (keyFrameTS < playStart)
							{
								prevKeyTS = keyFrameTS;
								prevKeyFrame = keyFrame;
								continue;
							}
							
							if (Math.abs(keyFrameTS - playStart) < this.startSeekTolerance)
							{
								segStartTS = keyFrameTS;
								startFrame = keyFrame;
							}
							else
							{
								segStartTS = prevKeyTS;
								startFrame = prevKeyFrame;
							}
						}
						// When playStart is zero, the first segment begins at the initial 0 and 0.
						segmentStarted = true;
						
						// The first key frame at or past the play end closes the open segment at
						// the play end, capped by duration, with -2 as its last sample. It is the
						// final segment, and no trailing segment follows.
						if (playDuration > 0 && keyFrameTS >= (playStart+playDuration))
						{
			                count++;
			                HTTPStreamerSanJoseIndexItemH264 sanJoseIndexItem = new HTTPStreamerSanJoseIndexItemH264();
			                sanJoseIndexItem.setIndex(count);
			                
		                    sanJoseIndexItem.setStartTimecode(segStartTS);
		                    sanJoseIndexItem.setStopTimecode(Math.min(playStart+playDuration,this.duration));
		                    
		                    sanJoseIndexItem.setStartVideoSample(startFrame);
		                    sanJoseIndexItem.setLastVideoSample(-2);
		                    
		                    item.addIndexItem(sanJoseIndexItem);
			                  
		                    allDone = false;
		                    break;
						}
						
						// With the defaults, a segment opened at 0 closes at a key frame at 9900,
						// since 9900 >= 9850. That key frame is both the stop sample of this
						// segment and the start of the next.
						if ((keyFrameTS-segStartTS)  >= (chunkDurationTarget-chunkDurationTolerance))
						{
			                count++;
			                HTTPStreamerSanJoseIndexItemH264 sanJoseIndexItem = new HTTPStreamerSanJoseIndexItemH264();
			                sanJoseIndexItem.setIndex(count);

		                    sanJoseIndexItem.setStartTimecode(segStartTS);
		                    sanJoseIndexItem.setStopTimecode(keyFrameTS);
		                    sanJoseIndexItem.setStartVideoSample(startFrame);
		                    sanJoseIndexItem.setLastVideoSample(keyFrame);
		                    
		                    item.addIndexItem(sanJoseIndexItem);

		                    segStartTS = keyFrameTS;
		                    startFrame = keyFrame;
						}
					}
					
					// Adds the trailing segment from the last cut to the play end or the file end,
					// with -1 as its last sample.
					if (allDone && nKeyFrames > 0)
					{
		                count++;
		                HTTPStreamerSanJoseIndexItemH264 sanJoseIndexItem = new HTTPStreamerSanJoseIndexItemH264();
		                sanJoseIndexItem.setIndex(count);
		                
	                    sanJoseIndexItem.setStartTimecode(segStartTS);
	                    if (playDuration > 0)
		                    sanJoseIndexItem.setStopTimecode(Math.min(playStart+playDuration,this.duration));
	                    else
	                    	sanJoseIndexItem.setStopTimecode(this.duration);
	                    
	                    sanJoseIndexItem.setStartVideoSample(startFrame);
	                    sanJoseIndexItem.setLastVideoSample(-1);
	                    
	                    item.addIndexItem(sanJoseIndexItem);
					}
                }	
                // Registers the file length and its duration in seconds with the session, when one
                // exists.
                httpSession = item.getIndex().getHttpStreamerSession();
                if (httpSession != null)
                {
	            	String streamNameBase = item.getStreamName();
	                HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(item.getStreamName(),this.length,(double)this.duration/1000.0);
	                httpSession.putFileInfo(streamNameBase, fileInfo);
                }
            }
            catch(Exception e)
            {
            	 WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(Base64.regionMatches(510 / 76, ""), e);
            }
        }
        
        // Caption setup runs outside the lock, after indexing, and keeps the index's caption
        // request for later use.
        if (this.captionsEnabled)
        {
        	  this.captionRequest = item.getIndex().getCaptionRequest();
        	  this.initTimedTextDelegates(item.getIndex().getCaptionRequest());
        }
    }

    
    /**
     * Copies the segment bounds into a MediaReaderH264Chunk and lets the base fillChunk read the
     * packets. Each packet is then written to the chunk framed by an RTMP header and footer. The
     * item must be an HTTPStreamerSanJoseIndexItemH264; a failed cast, like any other exception,
     * is logged and marks the fill as unsuccessful.
     */
    @Override
	public void fillChunk(HTTPStreamerSanJoseIndexItem streamingInfo,IHTTPStreamerSanJoseIndexItem item,LiveStreamPacketizerSanJoseChunk chunk,int bitrate)
    {
        synchronized(this.lock)
        {
             try
            {
	            IHTTPStreamerSession httpSession = null;
	            IHTTPStreamerSanJoseIndex index = streamingInfo.getIndex();
	            // A null index leaves the session null for the base fillChunk.
	            if (index != null)
	            {
	                httpSession = index.getHttpStreamerSession();
	            }
	            MediaReaderH264Chunk mediaChunkInfo = new MediaReaderH264Chunk();
	            mediaChunkInfo.timecodeStart = item.getStartTimecode();
	            // For example, a segment from 0 to 9900 gives a duration of 9900.
	            mediaChunkInfo.timecodeDuration = item.getStopTimecode() - mediaChunkInfo.timecodeStart;
	            
	            mediaChunkInfo.sampleVideoStart = ((HTTPStreamerSanJoseIndexItemH264)item).getStartVideoSample();
	            mediaChunkInfo.sampleVideoStop = ((HTTPStreamerSanJoseIndexItemH264)item).getLastVideoSample();
	            
	            mediaChunkInfo.chunkDurationTarget = chunkDurationTarget;
	            mediaChunkInfo.bitrate = bitrate;
	            
	            this.fillChunk(httpSession, mediaChunkInfo);
	            
	            // The success flag is only ever cleared here; the packets that were read are still
	            // copied.
	            if (mediaChunkInfo.successful == false)
	            	chunk.setFillSuccessful(false);
	            
	            // The raw List cast reinterprets the packets list as MediaReaderH264Packet
	            // elements.
	            Iterator<MediaReaderH264Packet> iter = ((List<MediaReaderH264Packet>)(List)mediaChunkInfo.packets).iterator();

	            while(iter.hasNext())
	    		{
	            	MediaReaderH264Packet mediaPacket = iter.next();
	            	
	            	int type = mediaPacket.getPacketType();
	    			AMFPacket amfPacket = mediaPacket.getPacket();
	
	    			long timecode = amfPacket.getAbsTimecode();
	                byte[] buffer = amfPacket.getData();

	                // Each packet buffer is written whole, from offset 0.
	                int blockLen = 0;
	                int blockOffset = 0;
	        		blockLen = buffer.length-blockOffset;
	        		chunk.addRTMPHeader(type, blockLen, timecode);
	        		chunk.addBlock(buffer, blockOffset, blockLen);
	        		chunk.addRTMPFooter(blockLen);
	    		}
	            
	        	chunk.setStartTimecode(mediaChunkInfo.timecodeStart);
	            chunk.setDuration(mediaChunkInfo.timecodeDuration);
            }
            catch(Exception e)
            {
            	 WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(Base64.regionMatches(332 / 104, ""), e);
            	 if (chunk != null)
            	 {
            		 chunk.setFillSuccessful(false);
            	 }
            }
        }
    }
    
    /**
     * Returns without change unless both the delegate and an AMF provider are set. Captions for
     * the chunk's window are fetched, and trackIndex stays 99 when the language has no rendition.
     * The caption packets are then placed among the media packets by timecode.
     */
    protected void insertCaptions(List<MediaReaderH264Packet> packetList, MediaReaderH264Chunk mediaPacketChunk)
	{
		if (this.captionsDelegate == null)
			return;
		
		if (this.captionProvider == null)
			return;
		
		long chunkStartTime = mediaPacketChunk.timecodeStart; 
		long chunkEndTime = chunkStartTime+mediaPacketChunk.timecodeDuration; 
		
		int trackIndex = 99;
		
		TimedTextLanguageRenditionAMF ltra = captionProvider.getLanguageRenditionAMF(this.captionLanguage);
		if (ltra != null)
			trackIndex = ltra.getTrackIndex();
		
		TimedTextAMFDataSet captionMgr = captionProvider.getTimedTextAMF(this.captionLanguage,chunkStartTime,chunkEndTime);
		if (captionMgr == null)
			return;
		
		// Copying into a TreeMap makes the captions come out in ascending key order.
		TreeMap<Long,TimedTextAMF> captionTree = new TreeMap<Long,TimedTextAMF>();
		captionTree.putAll(captionMgr.getTimedTextMap());
		
		if (captionTree.isEmpty())
			return;
		
		TimedTextAMF captionItem = captionTree.remove(captionTree.firstKey());
		
		long captionTime = captionItem.getStartTime();
		
		TreeMap<Integer,MediaReaderH264Packet> insertMap = new TreeMap<Integer,MediaReaderH264Packet>();
	     
		int insertCount = 0;
		
		long lastPacketTime = -1;
		// A caption is placed before the first packet whose timecode is at or after the caption
		// time, where the previous packet is at or before it. For example, with packets at 0, 40
		// and 80 and a caption at 50, it goes to position 2, before the packet at 80. Each packet
		// position takes at most one caption.
		for (MediaReaderH264Packet mediaPacket : packetList)
		{
			long mptTimecode = mediaPacket.getPacket().getAbsTimecode();
			if ((lastPacketTime == -1 && captionTime <= mptTimecode) || (captionTime >= lastPacketTime && captionTime <= mptTimecode))
			{
				MediaReaderH264Packet captionMediaPacket = makeCaptionPacket(captionItem, captionTime,trackIndex);
				insertMap.put(insertCount, captionMediaPacket);
				
				if (captionTree.isEmpty())
				{
					captionItem = null;
					break;
				}
				captionItem = captionTree.remove(captionTree.firstKey());
				captionTime = captionItem.getStartTime();
			}
			lastPacketTime = mptTimecode;
			insertCount++;
		}
		
		// A caption still held after the loop is placed at the position reached by the loop, which
		// is after the last packet when the loop ran to the end.
		if (captionItem != null)
		{
			MediaReaderH264Packet captionMediaPacket = makeCaptionPacket(captionItem, captionTime,trackIndex);
			insertMap.put(insertCount, captionMediaPacket);
		}
		
		// insert from the highest position down so earlier positions stay valid
		while(!insertMap.isEmpty())
		{
			Integer packetPos = insertMap.lastKey();
			MediaReaderH264Packet captionMediaPacket = insertMap.remove(packetPos);
			packetList.add(packetPos.intValue(), captionMediaPacket);
		}
	}

	/**
	 * Wraps the caption data in an AMF packet of type 18 stamped at the caption time. The second
	 * constructor argument multiplies milliseconds by 90, so 1000 ms becomes 90000.
	 */
	private final MediaReaderH264Packet makeCaptionPacket(TimedTextAMF captionItem, long captionTime, int trackIndex)
	{
		byte amfBuff[] = makeCaptionData(captionItem,trackIndex).serialize(0);
		
		AMFPacket amfPacket = new AMFPacket();
		amfPacket.setType(18);
		amfPacket.setAbsTimecode(captionTime);
		amfPacket.setDataBuffer(amfBuff);
		
		MediaReaderH264Packet capPacket = new MediaReaderH264Packet(amfPacket,captionTime*90L,-1,0,false);
		return capPacket;
	}
	
	/**
	 * Builds a list whose first element is the text type and whose second is an object holding the
	 * caption text, the track index and the language id.
	 */
	private final AMFDataList makeCaptionData(TimedTextAMF captionItem, int trackIndex)
	{
		AMFDataList amfData = new AMFDataList();
		AMFDataObj amfObj = new AMFDataObj();
		
		amfData.add(new AMFDataItem(captionItem.getTextType()));
		amfData.add(amfObj);
						 
		amfObj.put(JSON.subSequence("", 30 - 37), new AMFDataItem(captionItem.getText()));
		amfObj.put(Base64.regionMatches(1366 / 219, ""), new AMFDataItem(trackIndex));
		amfObj.put(JSON.subSequence("", 37 * 21), new AMFDataItem(captionItem.getLanguageId()));
		return amfData;
	}
		
}
