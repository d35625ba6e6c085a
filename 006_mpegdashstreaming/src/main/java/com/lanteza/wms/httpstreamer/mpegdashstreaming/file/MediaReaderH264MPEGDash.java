/*
 * Builds an MPEG-DASH index for an MP4 file and turns each index item into a DASH initialization
 * or media segment. indexFile reads track metadata through the inherited container and cursor. It
 * fills the index's audio and video codec info, bitrates, sizes and timescales, then cuts the
 * timeline into items: at key frames when the file has them, or at fixed intervals otherwise.
 * fillChunkFromFile takes one item, gets its FLV-style packets from the inherited chunk reader,
 * strips the tag headers and, when the item carries CENC info, encrypts the samples. It then
 * writes an init segment (ftyp plus moov) for chunk index -1, or a media segment (styp, sidx,
 * moof, mdat) for any other index. Both methods run under the shared lock, and the AAC timing
 * fields keep their state from one fillChunkFromFile call to the next.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.MediaUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencDRMInfo;
import com.lanteza.wms.drm.cenc.CencEncryptorFactory;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.cenc.ICencEncryptor;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerPendingFragment;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashSampleAuxiliaryData;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.media.mp4.fragment.MP4MediaPacket;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.HVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings fields are loaded once, on the first indexFile call. The AAC timing fields persist
 * across fillChunkFromFile calls on the same reader, so one instance carries audio continuity from
 * one chunk to the next.
 */
public class MediaReaderH264MPEGDash extends MediaReaderH264HTTPBase implements IMediaReaderMPEGDash
{
	/**
	 * Milliseconds subtracted from the target chunk length when deciding whether a key frame
	 * closes a chunk. With the defaults, a chunk closes at the first key frame at least 10000 -
	 * 150 = 9850 ms after the chunk start.
	 */
	private int chunkTimeSlack = 150;
	/**
	 * Target chunk length in milliseconds. It sets key-frame chunk boundaries, is the fixed step
	 * when the file has no key frames, and is copied to each chunk's chunkDurationTarget.
	 */
	private int chunkDurationMillis = 10000;
	/**
	 * Largest gap in milliseconds between a key frame and playStart for that key frame to begin
	 * the first chunk. With a larger gap, the previous key frame is used instead.
	 */
	private int playStartTolerance = 500; 
	/**
	 * Cleared by loadSettings even when there is no application context, so property lookup is
	 * attempted only once per reader.
	 */
	private boolean settingsPending = true;
	
	/**
	 * The cursor type is set before delegating, so it is already in place when the base class
	 * opens the stream.
	 */
	public void open(String streamName, String fileFormat)
	{
		setCursorType(0);
		super.open(streamName, fileFormat);
	}
	
	/**
	 * Each setting is looked up first in the application properties and then in the HTTP streamer
	 * properties. Every lookup passes the current value as its default, so a streamer property
	 * overrides an application property, and the field keeps its initializer when neither set has
	 * the key.
	 */
	private final void loadSettings(HTTPStreamerMPEGDashIndexItem index)
	{
		if(settingsPending)
		{
            IHTTPStreamerApplicationContext appContext = index.getIndex().getApplicationContext();
            if(appContext != null)
            {
                WMSProperties props = appContext.getProperties();
                WMSProperties props1 =  appContext.getAppInstance().getHTTPStreamerProperties();

                // chunkTimeSlack is read from both property sets, but playStartTolerance only from
                // the HTTP streamer set.
                chunkTimeSlack = props.getPropertyInt(Base64.regionMatches(37 - -23, ""), chunkTimeSlack);
    			chunkTimeSlack = props1.getPropertyInt(Base64.regionMatches(29 - 31, ""), chunkTimeSlack);
    			playStartTolerance = props1.getPropertyInt(Base64.regionMatches(49 + 51, ""), playStartTolerance);

    			chunkDurationMillis = props.getPropertyInt(Base64.regionMatches(50 - -62, ""), chunkDurationMillis);
                chunkDurationMillis = props1.getPropertyInt(Base64.regionMatches(736 / 110, ""), chunkDurationMillis);

                // Four lookups alternate between the two property sets. Each passes the current
                // value as its default, so the last lookup whose key is present decides the flag.
                this.optimizeFileReads = props.getPropertyBoolean(Base64.regionMatches(-59 - -61, ""), this.optimizeFileReads);
    			this.optimizeFileReads = props1.getPropertyBoolean(JSON.subSequence("", 43 * 39), this.optimizeFileReads);
    			this.optimizeFileReads = props.getPropertyBoolean(Base64.regionMatches(9 * 51, ""), this.optimizeFileReads);
    			this.optimizeFileReads = props1.getPropertyBoolean(JSON.subSequence("", 882 / 195), this.optimizeFileReads);
                
                // The read buffer size follows the same two-step override, application properties
                // first and streamer properties second.
                this.optimizeFileReadsBufferSize = props.getPropertyInt(Base64.regionMatches(5 * 39, ""), this.optimizeFileReadsBufferSize);
                this.optimizeFileReadsBufferSize = props1.getPropertyInt(JSON.subSequence("", 11 * 33), this.optimizeFileReadsBufferSize);
            }
            // Set only after the lookups, so the flag stays true if getProperties or
            // getAppInstance throws. indexFile does not catch around this call, so that exception
            // leaves indexFile.
            settingsPending = false;
		}
	}
	
	/**
	 * When true, indexFile prints each key frame time and each chunk boundary to standard output.
	 * Those prints use totalDuration to compare the summed chunk lengths with the file duration.
	 */
	boolean debug = false;
	
	public void indexFile(HTTPStreamerMPEGDashIndexItem index)
	{		
		loadSettings(index);
		
        synchronized(lock)
        {
            try
            {
            	// Either track can be null; the audio and video sections below run only for the
            	// tracks that exist, and an index can be built from video alone, audio alone or
            	// both.
            	QTAtommoov moovAtom = container.getMoovAtom();
            	QTAtomtrak audioTrack = moovAtom.getAudioTrack(trackIndexAudio);
            	QTAtomtrak videoTrack = moovAtom.getVideoTrack(trackIndexVideo);
                
            	QTAtomstbl stblAtom = null;
            	
            	// These stay -1 unless avcC or hvcC data is found. Only positive values are copied
            	// to the index, so a file without that data leaves the index's level and profile
            	// untouched.
            	int avcLevel = -1;
            	int avcProfile = -1;
            	// Default MIME type, replaced further down only when the file has no video track.
            	String mimeType = Base64.regionMatches(21 * 43, "");
            	
            	int audioBitrate = 0;
            	int videoBitrate = 0;
            	
            	// -1 marks "not found". Each dimension reaches the index only if positive, so a
            	// file with no video track sets none of them.
            	int frameWidth = -1;
            	int frameHeight = -1;
            	int displayWidth= -1;
            	int displayHeight = -1;
            	
                // audio track info
                if (audioTrack != null)
                {
                	// Kept as the sample rate unless the track is AAC and its codec config
                	// decodes, in which case the decoded rate replaces it.
                	int audioSampleRate = 48000;
                	long audioTimescale = audioTrack.getMdiaAtom().getTimescale();
                    // Track duration in seconds is mdhd duration divided by timescale. For
                    // example, 2,880,000 ticks at 48000 give 60.0 s.
                    double audioTotalDuration = (double) (audioTrack.getMdiaAtom().getDuration()) / (double) audioTimescale;
                    long totalDataSize = cursor.audioGetTotalTrackSize();
                    
                    if(audioTotalDuration >= 0)
                    {
                    	// Bitrate in bits per second is total bytes times 8 over seconds. For
                    	// example, 1,200,000 bytes over 60 s gives 9,600,000 / 60 = 160000.
                    	audioBitrate = (int) Math.round((totalDataSize * 8) / audioTotalDuration);
                    	index.setBitrateAudio(audioBitrate);
                    }
                    
                    index.setAudioLang(audioTrack.getLanguageStr());
                    
                    // Recorded on the reader itself, not on the index, from the track's sample
                    // info.
                    this.isPlayReadyEncryptedAudio = audioTrack.isPlayReadySampleInfo();

                	stblAtom = audioTrack == null ? null : audioTrack.getMdiaAtom().getMinfAtom().getStblAtom();
                	
                    if(stblAtom != null)
                    {
                    	MediaCodecInfoAudio cInfoAudio = index.getCodecInfoAudio();
                    	
                    	// Runs before the ESDS config is examined, so the values set from the
                    	// decoded AAC config below are the last ones written for object type,
                    	// samples per frame, channels and frequency.
                    	extractCodecInfoAudio(audioTrack, cInfoAudio);
                    	
                        ESDSData esdsData = stblAtom.getESDSData();
                        if(esdsData != null)
                        {
                        	byte[] esdsBytes = esdsData.getSpecData();
                        	if(esdsBytes != null)
                        	{
                        		// The raw config bytes are kept on the codec info.
                        		// fillChunkFromFile decodes them again into aacFrame and writes
                        		// them into the audio sample entry of the init segment.
                        		cInfoAudio.setCodecConfig(esdsBytes);
                        		
                        		// AAC
                        		if(audioCodec == 10)
                        		{
                        			// A null result leaves the codec info fields as
                        			// extractCodecInfoAudio left them, and keeps the 48000 default
                        			// sample rate.
                        			AACFrame aacFrame = AACUtils.decodeAACCodecConfig(esdsBytes, 0);
                        			if(aacFrame != null)
                        			{
                            			cInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
                        				cInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
                        				cInfoAudio.setAudioChannels(aacFrame.getChannels());
                        				audioSampleRate = aacFrame.getSampleRate();
                            			cInfoAudio.setAudioSampleFrequency(audioSampleRate);
                        			}
                        		}
                        	}                        	
                        }
                    	
                        // The codecs string is built only for this info log line; the index itself
                        // is not changed here.
                        String audioCodecStr = MPEGDashUtils.codecInfoAudioToCodecsStr(cInfoAudio, 1);
            			WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).info(Base64.regionMatches(61 * 15, "") + stream.getContextStr() + Base64.regionMatches(2 - 62, "") + audioCodecStr + Base64.regionMatches(47 - -9, "") + MediaUtils.audioCodecTypeToString(cInfoAudio.getCodecId()) + JSON.subSequence("", 215 / 41) + cInfoAudio);
                    }
                    
                	// The audio timescale comes from the track's mdhd; the sample rate comes from
                	// the AAC config or the 48000 default.
                	index.setTimescaleAudio(audioTimescale);
                	index.setSampleRate(audioSampleRate);
                }
                if (videoTrack != null)
                {
                	stblAtom = videoTrack == null ? null : videoTrack.getMdiaAtom().getMinfAtom().getStblAtom();
                	
                	// The default frame rate, kept when neither codec branch finds config data or
                	// the computed rate is not positive.
                	double frameRate = 48.0;
                	long videoTimescale = videoTrack.getMdiaAtom().getTimescale();
                    double videoTotalDuration = (double) (videoTrack.getMdiaAtom().getDuration()) / (double) videoTimescale;
                    // Total video bytes from the cursor, used for the bitrate in the same way as
                    // for audio.
                    long totalDataSize = cursor.videoGetTotalTrackSize();
                    
                    if(videoTotalDuration >= 0)
                    {
                    	videoBitrate = (int) Math.round((totalDataSize * 8) / videoTotalDuration);
                    	index.setBitrateVideo(videoBitrate);
                    }
                    
                    this.isPlayReadyEncryptedVideo = videoTrack.isPlayReadySampleInfo();

                    if(stblAtom != null)
                    {
                    	// The four dimensions are taken from the sample table whatever the codec.
                    	// They reach the index below even when the codec id is not 7 or 12.
                    	frameWidth = stblAtom.getFrameWidth();
                        frameHeight = stblAtom.getFrameHeight();
                        displayWidth = stblAtom.getDisplayWidth();
                        displayHeight = stblAtom.getDisplayHeight();
                        
                        // Only codec ids 7 and 12 fill the video codec info. Any other id leaves
                        // cInfoVideo untouched and the frame rate at its default.
                        switch(videoCodec)
                        {
                        	case 7: // H.264
                        	{
                                AVCCData avccData = stblAtom.getAVCCData();
                                if(avccData != null)
                                {
                                	avcLevel = avccData.getLevel();
                                	avcProfile = avccData.getProfile();
                                	
                                	MediaCodecInfoVideo cInfoVideo = index.getCodecInfoVideo();
                                	cInfoVideo.setCodecId(videoCodec);
                                	cInfoVideo.setVideoLevel(avccData.getLevel());
                                	cInfoVideo.setVideoProfile(avccData.getProfile());
                                	cInfoVideo.setVideoWidth(frameWidth);
                                	cInfoVideo.setVideoHeight(frameHeight);
                                	cInfoVideo.setDisplayWidth(displayWidth);
                                	cInfoVideo.setDisplayHeight(displayHeight);
                                	
									// The sample table's own rate is set first and then replaced
									// by sample count over duration when that is positive. For
									// example, 1500 samples over 60 s give 25.0.
									cInfoVideo.setFrameRate(stblAtom.getFrameRate());
									frameRate = (double)stblAtom.getSampleCount() / videoTotalDuration;							
									if(frameRate > 0)
										cInfoVideo.setFrameRate(frameRate);
									
									// The raw avcC bytes are stored as is. fillChunkFromFile later
									// splits them into SPS and PPS and re-encodes them for the
									// init segment.
									byte[] codecConfig = avccData.getCodecSpecificBytes();
									if(codecConfig != null)
										cInfoVideo.setCodecConfig(codecConfig);
									
									String videoCodecStr = MPEGDashUtils.codecInfoVideoToCodecsStr(cInfoVideo, 1);
		                            WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).info(JSON.subSequence("", 5 - 2) + stream.getContextStr() + Base64.regionMatches(-3 - 10, "") + videoCodecStr + JSON.subSequence("", 206 / 41) + cInfoVideo);
                                }
		            	    	break;
		            	    }
                        	case 12: // H.265
                        	{
                                HVCCData hvccData = stblAtom.getHVCCData();
                                if(hvccData != null)
                                {
                                	// The HEVC level and profile go into the same avcLevel and
                                	// avcProfile locals, so the index stores them in the same
                                	// fields as H.264 values.
                                	avcLevel = hvccData.getLevel();
                                	avcProfile = hvccData.getProfile();
                                	
                                	MediaCodecInfoVideo cInfoVideo = index.getCodecInfoVideo();
                                	cInfoVideo.setCodecId(videoCodec);
                                	cInfoVideo.setVideoLevel(hvccData.getLevel());
                                	cInfoVideo.setVideoProfile(hvccData.getProfile());
                                	cInfoVideo.setVideoWidth(frameWidth);
                                	cInfoVideo.setVideoHeight(frameHeight);
                                	cInfoVideo.setDisplayWidth(displayWidth);
                                	cInfoVideo.setDisplayHeight(displayHeight);
                                	
									cInfoVideo.setFrameRate(stblAtom.getFrameRate());
									frameRate = (double)stblAtom.getSampleCount() / videoTotalDuration;							
									if(frameRate > 0)
										cInfoVideo.setFrameRate(frameRate);
									
									// The raw hvcC bytes are stored. fillChunkFromFile rebuilds
									// them from their VPS, SPS and PPS parts.
									byte[] codecConfig = hvccData.getCodecSpecificBytes();
									if(codecConfig != null)
										cInfoVideo.setCodecConfig(codecConfig);
									
									String videoCodecStr = MPEGDashUtils.codecInfoVideoToCodecsStr(cInfoVideo, 1);
		                            WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).info(Base64.regionMatches(33 + 37, "") + stream.getContextStr() + Base64.regionMatches(27 * 21, "") + videoCodecStr + JSON.subSequence("", 297 / 86) + cInfoVideo);
                                }
		            	    	break;
		            	    }
                        	default:
                        		break;
                        }
                    }
                        
                	// The index's video timescale is fixed at 90000, whatever the track's own
                	// timescale. fillChunkFromFile likewise expresses all video sample times in
                	// 90000 ticks per second.
                	index.setTimescaleVideo(90000L);
                	index.setFrameRate(frameRate);
                }
                else
                	mimeType = (audioCodec == 2) ? Base64.regionMatches(49 * 49, "") : JSON.subSequence("", 46 - -1);

                // duration is in milliseconds: it is compared with millisecond key frame times
                // below and divided by 1000.0 for the session file info.
                index.setDuration(duration);
                    
                // Both totals are the audio plus video bitrate; a missing track contributes 0.
                index.setCalculatedBitrate(audioBitrate + videoBitrate);
                index.setBitrate(audioBitrate + videoBitrate);
                if(frameWidth > 0)
                	index.setWidth(frameWidth);
                if(frameHeight > 0)
                	index.setHeight(frameHeight);
                if(displayWidth > 0)
                	index.setDisplayWidth(displayWidth);
                if(displayHeight > 0)
                	index.setDisplayHeight(displayHeight);
                	
                if(avcLevel > 0)
                	index.setAvcLevel(avcLevel);
                if(avcProfile > 0)
                	index.setAvcProfile(avcProfile);
                
                index.setMimeType(mimeType);
                
            	// playStart and playDuration are in milliseconds. Values of 0 or less mean start
            	// at the beginning and run to the end of the file.
            	long playStart = index.getPlayStart();
				long playDuration = index.getPlayDuration();
				index.getPlaySeek();
            	
            	boolean playStartFound = false;
                
                // A video track with no key frames is only logged as a warning. Indexing then
                // takes the fixed-interval path below.
                int videoKeyFrameCount = cursor.getVideoKeyFrameCount();
                if(videoKeyFrameCount <= 0 && videoTrack != null)
                    WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).warn(JSON.subSequence("", 60 + 109) + stream.getContextStr() + Base64.regionMatches(59 * 25, ""));
                if (videoKeyFrameCount > 0)
                {
                	// Stays 1 until the play-duration end is hit inside the loop. After that the
                	// closing item after the loop is skipped, because the loop has already added
                	// the last item.
                	int inPlayDuration = 1;
        			int indexCounter = 0;
        			
            		// startTimecode and startSample mark where the current item began.
            		// lastTimecode and lastSample remember the latest key frame before playStart,
            		// and stay 0 if there is none.
            		long startTimecode = 0;
                	long startSample = 0;

                	long lastTimecode = 0;
                	long lastSample = 0;
        			
            		long timecode=0;
                	long totalDuration=0;
                	for (int i = 0; i < videoKeyFrameCount; i++)
                    {
                        long sample = cursor.getVideoKeyFrameSample(i);
                        // Key frames whose sample lookup is negative are skipped and take no part
                        // in chunking.
                        if (sample >= 0)
                        {
                            // The key frame's sample becomes a cursor timecode and then
                            // milliseconds. Every comparison below uses the millisecond value.
                            timecode = cursor.videoSampleToTimecode(sample);
                            long timecodeChecked = cursor.videoTimecodeToTimeMillis(timecode);
       	
                            // Key frames before playStart are remembered and skipped. The first
                            // key frame at or after playStart starts the first item if it lies
                            // within playStartTolerance, otherwise the remembered earlier key
                            // frame does. Example: playStart 20000, tolerance 500, key frames at
                            // 18000 and 22000: the start is 18000. A key frame at 20300 would
                            // itself start the item.
                            if(!playStartFound && playStart > 0)
                            {
    	    					if(timecodeChecked < playStart)
                                {
                                	lastTimecode = timecodeChecked;
	                            	lastSample = sample;
                                    continue;
                                }
	    						else if(Math.abs(timecodeChecked - playStart) < playStartTolerance)
                            	{
                            		playStartFound = true;
	                            	startTimecode = timecodeChecked;
	                            	startSample = sample;
                            	}
                            	else
    	                            {
                            		playStartFound = true;
	                            	startTimecode = lastTimecode;
	                            	startSample = lastSample;
	                            }
                            }
                            
                            // check for end of play duration
                            if(playDuration > 0 && timecodeChecked >= playStart + playDuration)
                            {
                            	inPlayDuration = 0;
                            	HTTPStreamerMPEGDashIndexItemH264 indexItem = new HTTPStreamerMPEGDashIndexItemH264();
                            	indexItem.setIndex(++indexCounter);
                            	indexItem.setStartTimecode(startTimecode);
                            	indexItem.setStopTimecode(Math.min(playStart + playDuration, duration));
                            	indexItem.setStartVideoSample(startSample);
                            	indexItem.setLastVideoSample(-2L);
                            	index.addIndexItem(indexItem);
                            	break;
                            }
                            
                            if(debug)
                            	System.out.println(Base64.regionMatches(-33 - 27, "") + timecodeChecked + Base64.regionMatches(497 / 87, "") + i + JSON.subSequence("", 26 + 92));
                            
                            // A key frame closes the current item once at least
                            // chunkDurationMillis - chunkTimeSlack ms have passed since the item's
                            // start. With key frames every 3000 ms and the defaults, 9000 is short
                            // of 9850, so the first item runs 0 to 12000.
                            if(timecodeChecked - startTimecode >= chunkDurationMillis - chunkTimeSlack)
                            {
                        		HTTPStreamerMPEGDashIndexItemH264 indexItem = new HTTPStreamerMPEGDashIndexItemH264();
                            	indexItem.setIndex(++indexCounter);
                            	indexItem.setStartTimecode(startTimecode);
                            	indexItem.setStopTimecode(timecodeChecked);
                            	indexItem.setStartVideoSample(startSample);
                            	// The stored last sample is the key frame that ends the item,
                            	// which is also the start sample of the next item.
                            	indexItem.setLastVideoSample(sample);
                            	index.addIndexItem(indexItem);
                            	
                            	if(debug)
                            	{
	                            	long indexDuration = timecodeChecked - startTimecode;
	                            	totalDuration += indexDuration;
                            		
	                            	System.out.println(Base64.regionMatches(22 - 6, "") + indexCounter + JSON.subSequence("", 9 + 125) + startTimecode + Base64.regionMatches(1189 / 186, "") + timecodeChecked + Base64.regionMatches(-42 - -5, "") + indexDuration + JSON.subSequence("", 340 / 65) + startSample + Base64.regionMatches(86 - 20, "") + sample);
                            	}
                            	
	                            // The next item starts at the key frame that closed this one, so
	                            // consecutive items share boundary timecodes and samples with no
	                            // gap.
	                            startTimecode = timecodeChecked;
	                            startSample = sample;
                            }
                        }
                    }
                	
                	// The closing item runs from the last boundary to the play end, or to the file
                	// end when there is no play duration. Its last sample -1 marks it as running
                	// to the end.
                	if(inPlayDuration != 0 && videoKeyFrameCount > 0)
                	{
                		// final bit
                		HTTPStreamerMPEGDashIndexItemH264 indexItem = new HTTPStreamerMPEGDashIndexItemH264();
                    	indexItem.setIndex(++indexCounter);
                    	indexItem.setStartTimecode(startTimecode);
                    	if(playDuration > 0)
                    		indexItem.setStopTimecode(Math.min(playStart + playDuration, duration));
                    	else
                    		indexItem.setStopTimecode(duration);
                    	indexItem.setStartVideoSample(startSample);
                    	indexItem.setLastVideoSample(-1);
                    	index.addIndexItem(indexItem);
                    	
                		if(debug)
                    	{
	                    	// In debug mode the closing item's length is taken against the full
	                    	// file duration, even when a play duration capped its stop time.
	                    	long indexDuration = duration - startTimecode;
	                    	totalDuration += indexDuration;
	                    	System.out.println(Base64.regionMatches(5 * 3, "") + indexCounter + JSON.subSequence("", 448 / 116) + startTimecode + JSON.subSequence("", 57 * 5) + duration + JSON.subSequence("", 12 - -60) + indexDuration + JSON.subSequence("", 63 + 100) + startSample + JSON.subSequence("", 7 * 3));
                    	}
                	}
                        
                	if(debug)
                		System.out.println(Base64.regionMatches(7 + 125, "") + duration + Base64.regionMatches(193 / 32, "") + totalDuration);
                }
                else
                {
                	// Without key frames, items are cut every chunkDurationMillis from playStart,
                	// or from 0, to the stop point, and the last item is shortened to fit. For
                	// example, a 25000 ms file gives 0 to 10000, 10000 to 20000 and 20000 to
                	// 25000. A start at or past the stop point adds no item.
                	long timecode = 0;
                	if(playStart > 0)
                		timecode = playStart;
                	
                	int indexCounter = 0;
                	long stopTimecode = duration;
                	if(playDuration > 0)
                		stopTimecode = Math.min(duration, playStart + playDuration);
                	
                	do
                	{    	
                		long curDuration = chunkDurationMillis;
                		if(timecode + curDuration > stopTimecode)
                			curDuration = stopTimecode - timecode;
                		if(curDuration <= 0)
                			break;
                		
                		HTTPStreamerMPEGDashIndexItemH264 indexItem = new HTTPStreamerMPEGDashIndexItemH264();
                    	indexItem.setIndex(++indexCounter);
                    	indexItem.setStartTimecode(timecode);
                    	indexItem.setStopTimecode(timecode+curDuration);
                    	// Sample fields are -1 here, since these items are defined only by time.
                    	indexItem.setStartVideoSample(-1);
                    	indexItem.setLastVideoSample(-1);
                    	index.addIndexItem(indexItem);
                    	
                    	timecode += curDuration;
                	}
                	while(timecode < stopTimecode);
                }
                
                // The session, when present, gets the stream's byte length and its duration in
                // seconds.
                IHTTPStreamerSession httpSession = index.getIndex().getHttpStreamerSession();
                if(httpSession != null)
                {
                	HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(index.getStreamName(),length,duration/1000.0);
                	httpSession.putFileInfo(index.getStreamName(), fileInfo);
                }
            }
            catch (Exception e)
            {
                // Exceptions are logged and swallowed, and the index keeps any settings and items
                // added before the failure.
                WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).error(JSON.subSequence("", 57 * 17), e);
            }
        }
	}
	
	public void fillChunk(HTTPStreamerMPEGDashIndexItem index, IHTTPStreamerMPEGDashIndexItem indexItem, MPEGDashDashChunk chunk)
	{
		Object transcode = null;
		if(index.getIndex() == null)
			transcode = null;
		
		if(transcode != null)
			fillChunkTranscode(index, indexItem, chunk);
		else
			fillChunkFromFile(index, indexItem, chunk);
	}

	public void fillChunkTranscode(HTTPStreamerMPEGDashIndexItem index, IHTTPStreamerMPEGDashIndexItem indexItem, MPEGDashDashChunk chunk)
	{
		
	}
	
	/**
	 * The decoded AAC config, replaced on every fillChunkFromFile call whose audio codec info has
	 * config bytes. It supplies samples per frame and sample rate for timecode continuity.
	 */
	private AACFrame aacFrame = null;
	/**
	 * -1 until the first AAC frame is seen. A change in the decoded sample rate re-seeds
	 * audioNextTimecode instead of continuing it.
	 */
	private int audioSampleRate = -1;
	/**
	 * The running audio position, in samples at audioSampleRate, of the last AAC frame given a
	 * continued timecode. It carries across chunks.
	 */
	private long audioNextTimecode = -1;
	
	/**
	 * When true, the AAC continuity check prints its comparison values and each re-seed to
	 * standard output.
	 */
	private boolean debugAudio = false;
	
	/**
	 * Fills one DASH segment under the shared lock. It reads packets for the item's range,
	 * converts them to MP4 media packets with optional CENC encryption, and writes either the init
	 * segment (chunk index -1) or a media segment into the chunk's fragment list. Any exception is
	 * logged and marks the chunk as failed.
	 */
	public void fillChunkFromFile(HTTPStreamerMPEGDashIndexItem index, IHTTPStreamerMPEGDashIndexItem indexItem, MPEGDashDashChunk chunk)
	{
        synchronized(lock)
        {
			try
			{        
				// An encryptor exists only when the index item carries CencInfo; with no
				// encryptor, all sample data goes out in the clear.
				ICencEncryptor cencEncryptor = null;
				CencInfo cencInfo = indexItem.getEncInfo();
				if (cencInfo != null) {
					cencEncryptor = CencEncryptorFactory.createEncryptor(cencInfo);
				}
				
				MediaCodecInfoAudio cInfoAudio = index.codecInfoAudio;
				MediaCodecInfoVideo cInfoVideo = index.codecInfoVideo;
			
				// Index items are numbered from 1, so the chunk whose index equals the item count
				// is the last one. This only adds a third compatible brand to media segments.
				boolean lastChunk = index.items.size() == chunk.getChunkIndex();
				
				long indexDuration = index.getDuration();
				
				IHTTPStreamerSession httpSession = null;
				IHTTPStreamerMPEGDashIndex httpIndex = index.getIndex();
				if(httpIndex != null)
					httpSession = httpIndex.getHttpStreamerSession();
				
				MediaReaderH264Chunk chunkH264 = new MediaReaderH264Chunk();
				chunkH264.timecodeStart = chunkH264.startTimecode = indexItem.getStartTimecode();
				// Chunk length in milliseconds from the item's stop minus start. It is also what
				// the chunk reports as its duration at the end.
				chunkH264.timecodeDuration = indexItem.getStopTimecode() - chunkH264.timecodeStart;
				chunkH264.sampleVideoStart = chunkH264.startSample = ((HTTPStreamerMPEGDashIndexItemH264)indexItem).getStartVideoSample();
				chunkH264.sampleVideoStop = chunkH264.endSample = ((HTTPStreamerMPEGDashIndexItemH264)indexItem).getLastVideoSample();
				chunkH264.chunkDurationTarget = chunkDurationMillis;
				
				chunkH264.startTimecode = chunkH264.timecodeStart;
				chunkH264.endTimecode = indexItem.getStopTimecode();
				chunkH264.startSample = chunkH264.sampleVideoStart;
				chunkH264.endSample = chunkH264.sampleVideoStop;
				
		        // -1 selects the init segment branch further down; any other value builds a media
		        // segment.
		        long chunkIndex = chunk.getChunkIndex();
		        
		        // 0: audio and video, 1: video only, 2: audio only
		        int chunkType = chunk.getChunkType();
		        // Any other chunk type falls through without setting the include flags. In that
		        // case no media packets are converted below, and no scheme is built.
		        switch(chunkType)
		        {
		        	case 0:
		        	{
		        		chunkH264.includeVideo = true;
		        		chunkH264.includeAudio = true;
		        		break;
		        	}
		        	case 1:
		        	{
		        		chunkH264.includeVideo = true;
		        		chunkH264.includeAudio = false;
		        		break;
		        	}
		        	case 2:
		        	{
		        		chunkH264.includeVideo = false;
		        		chunkH264.includeAudio = true;
		        		break;
		        	}
		        	default:
		        	{
		        		break;
		        	}
		        }
		        
				// Data packets are never requested; only audio and video are turned into samples.
				chunkH264.includeData = false;
				
				// The packet list walked below and the successful flag are read from chunkH264
				// after this call. A failure only marks the chunk; conversion still goes on with
				// whatever packets are present.
				fillChunk(httpSession, chunkH264);
                if(chunkH264.successful == false)
                	chunk.setFillSuccessful(false);
                
		        // Each pending fragment collects the converted media packets and their sizes. Its
		        // startTime is taken from the first frame added, checked against -1.
		        HTTPStreamerPendingFragment videoFragment = new HTTPStreamerPendingFragment();
		        HTTPStreamerPendingFragment audioFragment = new HTTPStreamerPendingFragment();
		        
		        // The last sample time and the last gap between samples, per track, both -1 until
		        // set. Each gap is measured only when a time is larger than the one before.
		        long videoDuration=-1;
		        long videoTimecode=-1;
		        long audioDuration=-1;
		        long audioTimecode=-1;
		        // All timing starts in 90000 ticks per second. The audio timescale is replaced by
		        // the sample frequency when audio codec info exists.
		        long videoTimescale = 90000;
		        long videoMediaTimescale = videoTimescale;
		        long audioTimescale = videoTimescale;
		        
		        int audioCounter = 0;
		        int videoCounter = 0;
		        int videoKeyFrameCounter = 0;
		        
		        int audioCodec = -1;
		        
		        if (cInfoAudio != null)
		        {
		        	audioTimescale = cInfoAudio.getAudioSampleFrequency();
		            
		        	byte[] audioCodecConfig = cInfoAudio.getCodecConfig();
		            if (audioCodecConfig != null)
		            {
		            	audioCodec = cInfoAudio.getCodecId();
		            	// AAC
		            	if(audioCodec == 10)
		            		aacFrame = AACUtils.decodeAACCodecConfig(audioCodecConfig, 0);
		            }
		        }
		        
	        	PacketFragmentList fragments = null;
				
	        	List<MPEGDashSampleAuxiliaryData> audioAux = new ArrayList<MPEGDashSampleAuxiliaryData>();
	        	List<MPEGDashSampleAuxiliaryData> videoAux = new ArrayList<MPEGDashSampleAuxiliaryData>();
	        	
	        	byte[] data = null;
	        	int size = 0;
	        	long timecode = 0;
	        	
	            for (MediaReaderH264Packet packet : chunkH264.packets)
	            {
	            	int packetType = packet.getPacketType();
	            	AMFPacket amfPacket = packet.getPacket();
	            	size = amfPacket.getSize();
	            	data = amfPacket.getData();
	            	int dataStart = 0;
	            	
	              	// The packet's absolute time in milliseconds is scaled to each timescale. For
	              	// example, 1000 ms gives 90000 video ticks and 48000 audio ticks at 48 kHz.
	              	// Both video values are equal because videoMediaTimescale is set to
	              	// videoTimescale.
	              	timecode = amfPacket.getAbsTimecode();
	              	long videoTimecode_480 = timecode * videoTimescale / 1000L;
	              	long videoTimecode_8 = timecode * videoMediaTimescale / 1000L;
	              	long audioTimecode_8 = timecode * audioTimescale / 1000L;
	              	
	              	// keep AAC frame timecodes continuous when they stay close to the expected sample position
	            	if(packetType == 8)
	            	{
	            		if(FLVUtils.getAudioCodec(amfPacket) == 10)
	            		{
	            			if(FLVUtils.isAudioCodecConfig(amfPacket) == false)
	            			{
	            				if(aacFrame != null)
	            				{
	            					// With the same sample rate as before, the expected position
	            					// is the previous one plus the frame's sample count. When its
	            					// converted value is within 1 of videoTimecode_480, the packet
	            					// gets that continued position scaled to audioTimescale;
	            					// otherwise the counter is re-seeded from videoTimecode_480.
	            					if(audioSampleRate != -1 && audioSampleRate == aacFrame.getSampleRate())
	            					{
	            						long nextAudioTimecode = audioNextTimecode + aacFrame.getSampleCount();
	            						long nextAudioTimecode480 = (long)Math.round((double)(nextAudioTimecode * 1000)/(double)audioSampleRate);
	            						
	            						int timecodeDiff = (int)Math.abs(nextAudioTimecode480 - videoTimecode_480);
	            						
	            						if(debugAudio)
	            							System.out.println(Base64.regionMatches(-31 - 32, "") + timecodeDiff + JSON.subSequence("", 1034 / 177) + nextAudioTimecode480 + "" + videoTimecode_480 + "" + audioSampleRate);
	            						
	            						if(timecodeDiff <= 1)
	            						{
	            							// The continued sample position is rescaled from
	            							// audioSampleRate to audioTimescale. When both come
	            							// from the same AAC config, the sample count is used
	            							// unchanged.
	            							audioTimecode_8 = (long)Math.round((double)(nextAudioTimecode * audioTimescale)/(double)audioSampleRate);
	            							audioNextTimecode = nextAudioTimecode;
	            						}
	            						else
	            						{
	            							audioNextTimecode = (long)Math.round(videoTimecode_480 * audioSampleRate / 1000.0);
	            							if(debugAudio)
	            								System.out.println(JSON.subSequence("", 77 - 58) + audioNextTimecode);		            							
	            						}
	            					}
	            					else
	            					{
		            					// The first AAC frame, or one after a rate change, only
		            					// seeds the counter. This packet keeps the timecode
		            					// computed from its own packet time.
		            					audioSampleRate = aacFrame.getSampleRate();
	            						audioNextTimecode = (long)Math.round(videoTimecode_480 * audioSampleRate / 1000.0);
	            					}
	            				}
	            			}
	            		}		            		
	            	}
	            	
	            	if(packetType == 9)
	            	{
	            		if(chunkType == 0 || chunkType == 1)
	            		{	            			
	            			// Codec config packets produce no sample. The decoder config reaches
	            			// the player through the init segment, built from cInfoVideo.
	            			if(FLVUtils.isVideoCodecConfig(amfPacket) == false)
	            			{
		            			int cto = FLVUtils.getVideoTimecodeOffset(amfPacket);
			            		// The composition offset arrives in milliseconds and is scaled to
			            		// 90000 ticks. For example, 40 ms becomes 3600.
			            		cto = cto * (int)videoTimescale / 1000;
		            			int frameType = FLVUtils.getFrameType(amfPacket.getFirstByte());
		            			
		            			// The first five payload bytes are the FLV video tag header.
		            			// Sample data begins after them in both the clear and the
		            			// encrypted path.
		            			int h264HeaderSize = 5;
		            			
		            			PacketFragmentList frameFragments = new PacketFragmentList();
		            			
		            			// Length-prefixed NAL units are walked from the end of the header,
		            			// and each one becomes one subsample entry with a clear byte count
		            			// and an encrypted byte count. The sample's IV comes from
		            			// startEncryption, so each video sample starts a new encryption.
		            			if(cencEncryptor != null)
		            			{
		            				MPEGDashSampleAuxiliaryData sampleAuxData = new MPEGDashSampleAuxiliaryData();
		            				sampleAuxData.iv = cencEncryptor.startEncryption();
		            				
		            				int nalUnitLen = super.nalUnitLen;
		            				int blockSize = cencEncryptor.getBlockSize();
		            					
		            				int loopStop = h264HeaderSize;

		            				// The loop needs room for at least one more length field.
		            				// loopStop always advances, so it ends once the packet is used
		            				// up.
		            				while(loopStop < size && (loopStop + nalUnitLen <= size))
		            				{
		                		        int chunkSize = BufferUtils.byteArrayToInt(data, loopStop, nalUnitLen);
		                		        
		                		        MPEGDashSampleAuxiliaryData.MPEGDashSubSample subSample = sampleAuxData.new MPEGDashSubSample();
	            						
		                		        if(chunkSize > 0 && (loopStop + nalUnitLen + chunkSize <= size))
		                		        {
			                		        // The NAL unit type is the low five bits of the first
			                		        // byte after the length field.
			                		        int nalUnitType = (data[loopStop + nalUnitLen] & 0x1f);
		                			        switch(nalUnitType)
		                		        	{
			                		        	case 5: // IDR slice
		                		        		case 1: // non-IDR slice
		                		        		{
		                		        			// slices encrypt whole blocks only, leaving at least 12 bytes clear at the start
		                		        			if(nalUnitLen + chunkSize <= (blockSize + 12))
		                		        			{
		                		        				subSample.clearDataSize = nalUnitLen + chunkSize;
		                		        				subSample.encryptedDataSize = 0;
		                				            	frameFragments.addPacketFragment(new PacketFragment(data, loopStop, subSample.clearDataSize));
		                				            	loopStop += subSample.clearDataSize;
		                		        			}
		                		        			else
		                		        			{
		                		        				// Encrypted bytes are the largest multiple of the
		                		        				// block size that leaves at least 12 bytes clear.
		                		        				// For example, 4 + 1000 bytes at block size 16:
		                		        				// (1004 - 12) / 16 = 62 blocks, so 992 encrypted and
		                		        				// 12 clear. 4 + 30 bytes: 34 > 28, one block, so 16
		                		        				// encrypted and 18 clear.
		                		        				subSample.encryptedDataSize = ((nalUnitLen + chunkSize - 12)/blockSize) * blockSize;
		                		        				subSample.clearDataSize = (nalUnitLen + chunkSize) - subSample.encryptedDataSize;
		                				            	frameFragments.addPacketFragment(new PacketFragment(data, loopStop, subSample.clearDataSize));
		                		                        loopStop += subSample.clearDataSize;
		                		                        
		                		                        // The encrypted bytes come back in their own array.
		                		                        // The clear prefix still points into the packet's
		                		                        // original buffer, so the sample is built from
		                		                        // alternating fragments.
		                		                        byte[] encryptedData = cencEncryptor.encryptData(data, loopStop, subSample.encryptedDataSize);
		                				            	frameFragments.addPacketFragment(new PacketFragment(encryptedData, 0, subSample.encryptedDataSize));
		                		                        loopStop += subSample.encryptedDataSize;
		                		        			}
		                		        			break;
		                		        		}
	                		        			default:
	                		        			{
		                		        			// Any other NAL unit type stays fully clear, length
		                		        			// field included.
		                		        			subSample.clearDataSize = nalUnitLen + chunkSize;
	                		        				subSample.encryptedDataSize = 0;
	                		        				frameFragments.addPacketFragment(new PacketFragment(data, loopStop, subSample.clearDataSize));
	                				            	loopStop += subSample.clearDataSize;
	                		        				break;
	                		        			}
		                		        	}
		                		        }
		                		        else
		                		        {
		                		        	// A zero length, or one running past the packet end,
		                		        	// counts the rest of the packet as clear. That moves
		                		        	// loopStop to size and ends the walk.
		                		        	subSample.clearDataSize = size - loopStop;
                		        			subSample.encryptedDataSize = 0;
	                		        		loopStop += subSample.clearDataSize;
		                		        }
		                		        
	            						sampleAuxData.subSamples.add(subSample);
		            				}
		            				videoAux.add(sampleAuxData);
		            			}
		            			else
		            			{
				            		frameFragments.addPacketFragment(new PacketFragment(data, h264HeaderSize, size - h264HeaderSize));
		            			}
		            			
				            	MP4MediaPacket mediaPacket = new MP4MediaPacket();
				            	mediaPacket.setType(9);
				            	mediaPacket.getFragmentList().addPacketFragments(frameFragments);
				            	
				            	mediaPacket.setTimecode(videoTimecode_8);
				            	mediaPacket.setCTTS(cto);
				            	mediaPacket.setFrameType(frameType);
				            	// key frame
				            	if(frameType == 1)
				            		videoKeyFrameCounter++;
				            	
				            	videoFragment.frames.add(mediaPacket);
				            	videoFragment.size += frameFragments.size();
				            	
				            	if(videoFragment.startTime == -1)
				            		videoFragment.startTime = videoTimecode_8;

				            	// The gap between the last two frames is kept so the fragment's
				            	// end time can be extended after the loop. For example, frames at
				            	// 0, 3750 and 7500 give 3750 (25 fps at 90000).
				            	if(videoTimecode >= 0 && videoTimecode_8 > videoTimecode)
				            		videoDuration = videoTimecode_8 - videoTimecode;						 	

	        					videoTimecode = videoTimecode_8;

				            	videoCounter++;
	            			}
		            	}	            		
	            	}	            	
	            	
	            	else if(packetType == 8 && (chunkType == 0 || chunkType == 2))
	            	{
	            		if(FLVUtils.isAudioCodecConfig(amfPacket) == false)
	            		{
	            			// Two header bytes are skipped for AAC and other codecs. Codec ids 1
	            			// and 2 skip only one byte before the audio payload.
	            			int startPos = 2;
	            			if((FLVUtils.getAudioCodec(amfPacket) == 2) || (FLVUtils.getAudioCodec(amfPacket) == 1))
	            				startPos = 1;
	            			
	            			MP4MediaPacket mediaPacket = new MP4MediaPacket();
	            			mediaPacket.setType(8);					            	
	            			mediaPacket.setTimecode(audioTimecode_8);
	            			mediaPacket.setFrameType(0);
	            			
				            if(cencEncryptor != null)
	            			{
			            		MPEGDashSampleAuxiliaryData sampleAuxData = new MPEGDashSampleAuxiliaryData();
			            		sampleAuxData.iv = cencEncryptor.startEncryption();

			            		// Each audio sample is encrypted whole from the payload start,
			            		// with a fresh IV and no subsample split.
			            		byte[] data2 = cencEncryptor.encryptData(data, startPos, size - startPos);
			            		
			            		if(data2 != null)
				            		audioAux.add(sampleAuxData);
			            		mediaPacket.getFragmentList().addPacketFragment(new PacketFragment(data2, 0, data2.length));
	            			}
	            			else
	            			{
	            				mediaPacket.getFragmentList().addPacketFragment(new PacketFragment(data, startPos, size - startPos));
	            			}
			            	
			            	audioFragment.frames.add(mediaPacket);
			            	// Audio size comes from the media packet after its single fragment has
			            	// been attached.
			            	audioFragment.size += mediaPacket.getSize();
			            	
			            	if(audioFragment.startTime == -1)
			            		audioFragment.startTime = audioTimecode_8;
	            			
	            			if(audioTimecode >= 0 && audioTimecode_8 > audioTimecode)
	            				audioDuration = audioTimecode_8 - audioTimecode;						 	
			            	
	            			audioTimecode = audioTimecode_8;
			            	audioCounter++;
	            		}		            		
	            	}
	            	
	            }
	            
	            MP4FragmentWriterContext writeCtx = new MP4FragmentWriterContext();
	            MP4FragmentWriterMedia videoScheme = null;
	            MP4FragmentWriterMedia audioScheme = null;

	            // The track IDs given here are provisional. Both segment branches below reassign
	            // them so audio is track 1 when both tracks are present.
	            int trackId = 1;
	            if(chunkType == 0 || chunkType == 1)
	            {
	            	// The end time is the last frame time plus the last gap, so the duration
	            	// covers the final frame. For example, a last frame at 896250 with gap 3750
	            	// ends at 900000, which is 900000 ticks, or 10 s.
	            	if(videoDuration >= 0)
	            		videoTimecode += videoDuration;
	            	long adjustedVideoDuration = videoTimecode - videoFragment.startTime;
	            	videoFragment.duration = adjustedVideoDuration;
	            	
	            	videoScheme = new MP4FragmentWriterMedia();
	            	videoScheme.sampleAuxData = videoAux;
	                videoScheme.packets = videoFragment.frames;
            		videoScheme.writeUUID = false;
				    videoScheme.timescaleAdjust = 1;
				    videoScheme.timescale = videoTimescale;
				    videoScheme.sequenceNumber = (int)chunkIndex;
				    videoScheme.playReadySampleData = null;
				    
				    // Both timescales are 90000 here, so the fragment duration passes through
				    // unchanged.
				    videoScheme.duration = videoFragment.duration * videoTimescale / videoMediaTimescale;
					videoScheme.trunFlags = 2821;
					
					videoScheme.startTimecode = videoFragment.startTime;
					videoScheme.lastTimecode = videoTimecode;
					
					videoScheme.trackId = trackId++;
					videoScheme.trackType = 9;
					videoScheme.trackCodec = videoCodec;
					videoScheme.trackTimescale = videoMediaTimescale;
					videoScheme.trackDuration = videoFragment.duration;
					videoScheme.trackWidth = 0;
					videoScheme.trackHeight = 0;
					videoScheme.trackAVCCBytes = null;
					videoScheme.trackHVCCBytes = null;
					
					videoScheme.tfhdFlags = 58;
					// Bit 0x20000 is added to the tfhd flags only when the CencInfo is present and
					// valid.
					if (cencInfo != null && cencInfo.isValid()) {
						videoScheme.tfhdFlags |= 0x20000;
					}
					videoScheme.tfhdSampleDescriptionIndex = 1;
					videoScheme.tfhdDefaultSampleDuration = 0;
					videoScheme.tfhdDefaultSampleSize = 0;
					videoScheme.tfhdDefaultSampleFlags = 0;		            	
					
					videoScheme.mediaSize = videoFragment.size;
					
					videoScheme.cencInfo = cencInfo;
					
		        	// The stored avcC or hvcC is split into parameter sets and rebuilt; the
		        	// rebuilt bytes are decoded again to get display width and height for tkhd.
		        	// Any step returning null leaves config bytes null and dimensions 0.
		        	if(cInfoVideo != null)
		        	{
	            		switch(videoCodec)
	            		{
	            			case 7: // H.264
	            			{
	        					byte[] avccData = cInfoVideo.getCodecConfig();
	        					if(avccData == null)
	        						break;
	        					
	        					H264CodecConfigParts h264ConfigParts = H264Utils.breakApartAVCC(avccData, 0, avccData.length);
	        					if(h264ConfigParts == null)
	        						break;
	        					
	        					RTPPacketCodecConfigInfo h264ConfigInfo = new RTPPacketCodecConfigInfo();
	        					h264ConfigInfo.sps = h264ConfigParts.sps;
	        					h264ConfigInfo.ppss = new ArrayList<byte[]>();
	        					h264ConfigInfo.ppss.addAll(h264ConfigParts.ppss);
	        					
	        					// The rebuilt avcC keeps the profile and level bytes of the
	        					// original config, while its SPS and PPS come from the split
	        					// parts.
	        					byte[] newAvccData = H264Utils.codecConfigInfoToAVCC(h264ConfigInfo, h264ConfigParts.profileLevel);
	        					if(newAvccData == null)
	        						break;
	        					
	        					videoScheme.trackAVCCBytes = newAvccData;
	        					
	        					H264CodecConfigInfo h264Info = H264Utils.decodeAVCC(videoScheme.trackAVCCBytes);
	        					if (h264Info == null)
	        						break;
	        					
        					    videoScheme.trackWidth = h264Info.getDisplayWidth();
        					    videoScheme.trackHeight = h264Info.getDisplayHeight();
	            				break;
	            			}
	            			case 12: // H.265
	            			{
	        					byte[] hvccData = cInfoVideo.getCodecConfig();
	        					if(hvccData == null)
	        						break;
	        					
								H265CodecConfigParts hevcConfigParts = H265Utils.breakApartHVCC(hvccData, 0, hvccData.length);
	        					if(hevcConfigParts == null)
	        						break;
	        					
	        					RTPPacketCodecConfigInfo hevcConfigInfo = new RTPPacketCodecConfigInfo();
	        					hevcConfigInfo.vps = hevcConfigParts.vps;
	        					hevcConfigInfo.sps = hevcConfigParts.sps;
	        					hevcConfigInfo.ppss = new ArrayList<byte[]>();
	        					hevcConfigInfo.ppss.addAll(hevcConfigParts.ppss);
	        					
	        					byte[] newHvccData = H265Utils.codecConfigInfoToHVCC(hevcConfigInfo);
	        					if(newHvccData == null)
	        						break;
	        					
	        					videoScheme.trackHVCCBytes = newHvccData;
	        					
	        					H265CodecConfigInfo hevInfo = H265Utils.decodeHVCC(videoScheme.trackHVCCBytes);
	        					if (hevInfo == null)
	        						break;
	        					
        					    videoScheme.trackWidth = hevInfo.getDisplayWidth();
        					    videoScheme.trackHeight = hevInfo.getDisplayHeight();
	            				break;
	            			}
	            			default:
	            				break;
	            		}
		        	}
	            }

	            if(chunkType == 0 || chunkType == 2)
	            {
	            	// The audio end is extended by the last gap, as for video.
	            	if(audioDuration >= 0)
	            		audioTimecode += audioDuration;
	            	long adjustedAudioDuration = audioTimecode - audioFragment.startTime;
	            	audioFragment.duration = adjustedAudioDuration;	
	            	
	            	audioScheme = new MP4FragmentWriterMedia();
	            	audioScheme.sampleAuxData = audioAux;
	            	audioScheme.writeUUID = false;
					
	            	audioScheme.packets = audioFragment.frames;
				    audioScheme.timescaleAdjust = 1;
				    audioScheme.timescale = videoTimescale;
				    audioScheme.sequenceNumber = (int)chunkIndex;
				    audioScheme.playReadySampleData = null;
				    					    
					// The audio duration is converted from sample-frequency ticks to 90000 ticks.
					// For example, 480000 ticks at 48000 give 900000.
					audioScheme.duration = audioFragment.duration * videoTimescale / audioTimescale;
					audioScheme.trunFlags = 769;
					audioScheme.startTimecode = audioFragment.startTime;
					audioScheme.lastTimecode = audioTimecode;
					
					audioScheme.trackId = trackId++;
					audioScheme.trackType = 8;
					// When no audio codec id came from codec info, the track is declared as codec
					// 10.
					audioScheme.trackCodec = (audioCodec != -1) ? audioCodec : 10;
					audioScheme.trackTimescale = audioTimescale;
					audioScheme.trackDuration = audioFragment.duration;
					audioScheme.trackWidth = 0;
					audioScheme.trackHeight = 0;
					audioScheme.trackAVCCBytes = null;
					audioScheme.trackHVCCBytes = null;
					
					audioScheme.tfhdFlags = 58;
					if (cencInfo != null && cencInfo.isValid()) {
						audioScheme.tfhdFlags |= 0x20000;
					}
					audioScheme.tfhdSampleDescriptionIndex = 1;
					audioScheme.tfhdDefaultSampleDuration = 0;
					audioScheme.tfhdDefaultSampleSize = 0;
					audioScheme.tfhdDefaultSampleFlags = 0;		            	
					
					audioScheme.mediaSize = audioFragment.size;

	            	audioScheme.cencInfo = cencInfo;

		        	if(cInfoAudio != null)
		        	{
	        			// Channel count, sample rate and config bytes come only from codec info.
	        			// When cInfoAudio is null, the scheme keeps whatever defaults it has.
	        			audioScheme.trackAudioChannelCount = cInfoAudio.getAudioChannels();
	        			audioScheme.trackAudioSampleRate = cInfoAudio.getAudioSampleFrequency();
	        			
	        			byte[] cptsData = cInfoAudio.getCodecConfig();
	        			if(cptsData != null)
	        				audioScheme.trackAudioCodecConfigBytes = cptsData;
		        	}
	            }
	            
	            int fileSize = 0;
	            byte[] fileData = null;
	            
	            if(chunkIndex == -1)
	            {
	            	// init
	            	if(audioScheme != null)
	            	{
	            		audioScheme.majorBrand = Base64.regionMatches(-39 - -8, "");
	            		
	            		// Four brand slots. Slot 1 is filled only for audio codec 10 or 1 and
	            		// otherwise stays null, unless the audio-only case below overwrites it.
	            		audioScheme.compatibleBrands = new String[4];
	            		audioScheme.compatibleBrands[0] = (cencInfo != null && cencInfo.isValid()) ? Base64.regionMatches(33 * 35, "") : Base64.regionMatches(-62 - 37, "");
	            		if(audioCodec == 10)
	            			audioScheme.compatibleBrands[1] = JSON.subSequence("", 16 - -12);
	            		else if(audioCodec == 1)
	            			audioScheme.compatibleBrands[1] = JSON.subSequence("", 218 / 33);
	            		audioScheme.compatibleBrands[2] = JSON.subSequence("", 333 / 95);
	            		audioScheme.compatibleBrands[3] = JSON.subSequence("", 5 * 55);
	            		
	                    audioScheme.componentName = JSON.subSequence("", 70 - 28);
	            	}
	            	
	            	if(videoScheme != null)
	            	{
	            		videoScheme.majorBrand = Base64.regionMatches(16 - -20, "");
	            		
	            		videoScheme.compatibleBrands = new String[4];
	            		videoScheme.compatibleBrands[0] = (cencInfo != null && cencInfo.isValid()) ? Base64.regionMatches(-27 - -12, "") : JSON.subSequence("", 53 * 41);
	            		videoScheme.compatibleBrands[1] = JSON.subSequence("", 52 + 109);
	            		videoScheme.compatibleBrands[2] = Base64.regionMatches(1352 / 218, "");
	            		videoScheme.compatibleBrands[3] = Base64.regionMatches(3 * 43, "");
	            		
	                    videoScheme.componentName = Base64.regionMatches(139 / 37, "");
	            	}
	            	
	            	// mehd duration is the index duration in milliseconds scaled to the chosen
	            	// track timescale. For example, 120000 ms at 48000 gives 5,760,000.
	            	long totalDuration = 0;
	            	fragments = chunk.getFragments();
		            
	            	String majorBrand = "";
	            	List <MP4FragmentWriterMedia> activeMedia = new ArrayList<MP4FragmentWriterMedia>();
	            	
	            	// Passed to the mvhd writer; it becomes 3 only when both audio and video are
	            	// in the init segment.
	            	int trackCount = 2;
	            	switch(chunkType)
	            	{
	            		case 0:
	            		{
		            		// The size is computed from both schemes before the track IDs are
		            		// reassigned. When both tracks are present, audio becomes track 1 and
		            		// video track 2, but video stays first in activeMedia and so is
		            		// written first.
		            		fileSize = MP4FragmentWriter.getDashInitFileSize(audioScheme, videoScheme, true);
		            		if(videoScheme != null && audioScheme != null)
		            		{
		            			videoScheme.trackId = 2;
		            			audioScheme.trackId = 1;
		            			activeMedia.add(videoScheme);
		            			activeMedia.add(audioScheme);
		            			trackCount = 3;
		            			totalDuration = indexDuration * audioTimescale / 1000L;
		            		}
		            		else if(videoScheme != null)
		            		{
		            			videoScheme.trackId = 1;
		            			activeMedia.add(videoScheme);
		            			totalDuration = indexDuration * videoMediaTimescale / 1000L;
		            		}
		            		else if(audioScheme != null)
		            		{
		            			audioScheme.trackId = 1;
		            			activeMedia.add(audioScheme);
		            			totalDuration = indexDuration * audioTimescale / 1000L;
		            		}
		            		
		            		majorBrand = JSON.subSequence("", 13 + 59);
		            		break;
	            		}
	            		case 1:
	            		{
	            			if(videoScheme != null)
	            			{
	    	            		fileSize = MP4FragmentWriter.getDashInitFileSize(null, videoScheme, true);
		    	            	videoScheme.trackId = 1;
		    	            	activeMedia.add(videoScheme);
	            			}
	            			
		            		// For video-only and audio-only chunks, totalDuration is set even when
		            		// the matching scheme is null.
		            		totalDuration = indexDuration * videoMediaTimescale / 1000L;
		            		majorBrand = Base64.regionMatches(66 - 36, "");
	            			break;
	            		}
	            		case 2:
	            		{
	    	            	if(audioScheme != null)
	            			{
	    	            		fileSize = MP4FragmentWriter.getDashInitFileSize(audioScheme, null, true);	
	    	            		
	    	            		// For audio-only chunks, slot 1 of the compatible brands is
	    	            		// replaced, whatever the audio codec set there earlier.
	    	            		audioScheme.compatibleBrands[1] = Base64.regionMatches(53 * 17, "");
			            	
			            		audioScheme.trackId = 1;
			            		activeMedia.add(audioScheme);
	            			}
	    	            	
		            		totalDuration = indexDuration * audioTimescale / 1000L;
		            		majorBrand = Base64.regionMatches(47 * 27, "");
	            			break;
	            		}
	            		default:
	            			break;
	            	}
	            	
	            	if(videoScheme == null && audioScheme == null)
	            	{
	                    WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).error(JSON.subSequence("", 33 * 11));
	            	}
	            	else
	            	{
	                    // The buffer is exactly the precomputed size, and every writer returns the
	                    // position after what it wrote. The atom order is ftyp, moov start, mvhd,
	                    // one pssh per DRM, iods, then mvex with mehd and trex per track, one trak
	                    // per track, and moov stop.
	                    fileData = new byte[fileSize];
	                	int pos = 0;
            			// Video is preferred as the scheme driving ftyp, mvhd and pssh. Only its
            			// CencInfo decides whether pssh boxes are written.
            			MP4FragmentWriterMedia m = videoScheme != null ? videoScheme : audioScheme;
						pos = MP4FragmentWriter.writeAtomFTYP(fileData, pos, writeCtx, m);
						
	                    pos = MP4FragmentWriter.writeStartMOOV(fileData, pos, writeCtx);
						pos = MP4FragmentWriter.writeAtomMVHD(fileData, pos, writeCtx, m, trackCount);
								
						if (m.cencInfo != null && m.cencInfo.isValid()) {
							for (CencDRMInfo drmInfo: m.cencInfo.getDRMs().values()) {
								pos = MP4FragmentWriter.writeAtomPSSH(fileData, pos, writeCtx, m.cencInfo, drmInfo);
							}
		            	}

						pos = MP4FragmentWriter.writeAtomIODS(fileData, pos, writeCtx, audioScheme, videoScheme);

						pos = MP4FragmentWriter.writeStartMVEX(fileData, pos, writeCtx);							
						
	    	            for (MP4FragmentWriterMedia media : activeMedia)
	    	            {
	    	            	// mehd is written once for each active track inside mvex, each time
	    	            	// with the same totalDuration.
	    	            	pos = MP4FragmentWriter.writeAtomMEHD(fileData, pos, writeCtx, totalDuration);
	    	            	pos = MP4FragmentWriter.writeAtomTREX(fileData, pos, writeCtx, media);
	    	            }
	            		
	    	            pos = MP4FragmentWriter.writeStopMVEX(fileData, pos, writeCtx);		            		
					    	
	    	            for (MP4FragmentWriterMedia media : activeMedia)
	    	            {	            		
	                        pos = MP4FragmentWriter.writeStartTRAK(fileData, pos, writeCtx);
	                                            
	                        pos = MP4FragmentWriter.writeAtomTKHD(fileData, pos, writeCtx, media);
	                        pos = MP4FragmentWriter.writeStartMDIA(fileData, pos, writeCtx);
	                        pos = MP4FragmentWriter.writeAtomMDHD(fileData, pos, writeCtx, media);
	                        pos = MP4FragmentWriter.writeAtomHDLR(fileData, pos, writeCtx, media);
	                        pos = MP4FragmentWriter.writeStartMINF(fileData, pos, writeCtx);
	                        pos = MP4FragmentWriter.writeAtomVMHDSMHD(fileData, pos, writeCtx, media);
	                        pos = MP4FragmentWriter.writeStartDINF(fileData, pos, writeCtx);
	                        pos = MP4FragmentWriter.writeAtomDREF(fileData, pos, writeCtx, media);
	                        pos = MP4FragmentWriter.writeStopDINF(fileData, pos, writeCtx);
	                        pos = MP4FragmentWriter.writeStartSTBL(fileData, pos, writeCtx);
	                        pos = MP4FragmentWriter.writeAtomSTSD(fileData, pos, writeCtx, media);
	                        // The sample tables are written empty, since all samples go into the
	                        // media segments.
	                        pos = MP4FragmentWriter.writeAtomSTSZEmpty(fileData, pos, writeCtx, media);
	                        pos = MP4FragmentWriter.writeAtomSTSCEmpty(fileData, pos, writeCtx, media);
	                        pos = MP4FragmentWriter.writeAtomSTTSEmpty(fileData, pos, writeCtx, media);
	                        pos = MP4FragmentWriter.writeAtomSTCOEmpty(fileData, pos, writeCtx, media);
	                        pos = MP4FragmentWriter.writeStopSTBL(fileData, pos, writeCtx);
	                        pos = MP4FragmentWriter.writeStopMINF(fileData, pos, writeCtx);
	                        pos = MP4FragmentWriter.writeStopMDIA(fileData, pos, writeCtx);
	                        pos = MP4FragmentWriter.writeStopTRAK(fileData, pos, writeCtx);
	    	            }
	    	            
	    	            pos = MP4FragmentWriter.writeStopMOOV(fileData, pos, writeCtx);
	    	            
	    	            // The finished init segment is added to the chunk as a single fragment.
	    	            fragments.addPacketFragment(new PacketFragment(fileData, 0, fileData.length));

	            		long adjustedVideoDuration = videoFragment.duration;
	    	            // The logged video duration is converted from 90000 ticks back to
	    	            // milliseconds. For example, 900000 becomes 10000.
	    	            if(adjustedVideoDuration > 0)
	    	            	adjustedVideoDuration = adjustedVideoDuration * 1000 / videoTimescale;
	        			WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).info(Base64.regionMatches(17 * 25, "") + stream.getContextStr() + Base64.regionMatches(53 * 15, "") + majorBrand + Base64.regionMatches(62 + 74, "") + chunkIndex + Base64.regionMatches(17 - 7, "") + audioCounter + "" + videoCounter + "" + videoKeyFrameCounter + JSON.subSequence("", 13 * 51) + adjustedVideoDuration);
	            	}
	            }
	            else
	            {
	            	// fragment
	            	
	            	if(audioScheme != null)
	            	{
	            		audioScheme.majorBrand = JSON.subSequence("", 676 / 123);
	            		
	            		// Media segments carry two compatible brands, and a third on the last
	            		// chunk.
	            		int len = lastChunk ? 3 : 2;
	            		audioScheme.compatibleBrands = new String[len];
	            		audioScheme.compatibleBrands[0] = JSON.subSequence("", 21 - 57);
	            		audioScheme.compatibleBrands[1] = Base64.regionMatches(36 - 37, "");
	            		if(lastChunk)
	            			audioScheme.compatibleBrands[2] = JSON.subSequence("", 53 - -26);
	            	}
	            	
	            	if(videoScheme != null)
	            	{
	            		videoScheme.majorBrand = Base64.regionMatches(59 * 25, "");
	            		
	            		int len = lastChunk ? 3 : 2;
		            	videoScheme.compatibleBrands = new String[len];
	            		videoScheme.compatibleBrands[0] = JSON.subSequence("", 192 / 59);
	            		videoScheme.compatibleBrands[1] = JSON.subSequence("", 31 * 25);	            		
	            		if(lastChunk)
	            			videoScheme.compatibleBrands[2] = Base64.regionMatches(63 * 45, "");
	            	}
	            	
	            	fragments = chunk.getFragments();
			            
	            	List <MP4FragmentWriterMedia> activeMedia = new ArrayList<MP4FragmentWriterMedia>();
	            	MP4FragmentWriterMedia trackVideo = null;
	            	MP4FragmentWriterMedia trackAudio = null;
	            	
	            	// The same track ID scheme as the init segment, audio 1 and video 2 when both
	            	// are present, so traf IDs match the trak and trex IDs written there.
	            	switch(chunkType)
	            	{
	            		case 0:
	            		{
	            			trackVideo = videoScheme;
	            			trackAudio = audioScheme;
	            			if(videoScheme != null && audioScheme != null)
	            			{
		            			videoScheme.trackId = 2;
		            			audioScheme.trackId = 1;
	    	            		activeMedia.add(videoScheme);
		            			activeMedia.add(audioScheme);
	            			}
	            			else if(videoScheme != null)
	            			{
		            			videoScheme.trackId = 1;
	    	            		activeMedia.add(videoScheme);
	            			}
	            			else if(audioScheme != null)
	            			{
	    	            		audioScheme.trackId = 1;
		            			activeMedia.add(audioScheme);
	            			}
	            			break;
	            		}
	            		case 1:
	            		{
	            			trackVideo = videoScheme;
	            			if(videoScheme != null)
	            			{
		            			videoScheme.trackId = 1;
	    	            		activeMedia.add(videoScheme);
	            			}
			            	break;
	            		}
	            		case 2:
	            		{
	            			trackAudio = audioScheme;
	            			if(audioScheme != null)
	            			{		    	            		
	    	            		audioScheme.trackId = 1;
		            			activeMedia.add(audioScheme);
	            			}
	            			
	            			break;
	            		}
	            		default:
	            			break;
	            	}
		            
		            if(trackVideo == null && trackAudio == null)
	            	{
	                    WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).error(JSON.subSequence("", 49 * 21));
	            	}
	            	else
	            	{
	            		MP4FragmentWriterMedia m = trackVideo != null ? trackVideo : trackAudio;
						// The buffer holds only styp, sidx, the moof and the mdat header. Sample
						// bytes are appended as separate fragments after it.
						fileSize = MP4FragmentWriter.getDashFragmentFileHeaderSize(trackAudio, trackVideo);
						int moofHeader = MP4FragmentWriter.getDashFragmentMOOFHeaderSize(trackAudio, trackVideo);
	                    fileSize += moofHeader;
	            		
	                	// The data offset starts at the moof size and grows by each track's
	                	// mediaSize after its traf. For example, a 900-byte moof with 500000 bytes
	                	// of video gives the audio trun an offset of 500900.
	                	int sampleDataOffset = moofHeader;

	                    fileData = new byte[fileSize];
	                	int pos = 0;
	                	pos = MP4FragmentWriter.writeAtomSTYP(fileData, pos, writeCtx, trackAudio, trackVideo);
	            		pos = MP4FragmentWriter.writeAtomSIDX(fileData, pos, writeCtx, trackAudio, trackVideo, sampleDataOffset);
	            		
	            		// start of the moof box, referenced by saio
	            		int moofStart = pos;
	                    pos = MP4FragmentWriter.writeStartMOOF(fileData, pos, writeCtx);				            

		            	pos = MP4FragmentWriter.writeAtomMFHD(fileData, pos, writeCtx, m);
						
						if (m.cencInfo != null && m.cencInfo.isValid()) {
							for (CencDRMInfo drmInfo: m.cencInfo.getDRMs().values()) {
								pos = MP4FragmentWriter.writeAtomPSSH(fileData, pos, writeCtx, m.cencInfo, drmInfo);
							}
		            	}
						
						for (MP4FragmentWriterMedia m3 : activeMedia)
						{
	            			pos = MP4FragmentWriter.writeStartTRAF(fileData, pos, writeCtx);							
	            			pos = MP4FragmentWriter.writeAtomTFHD(fileData, pos, writeCtx, m3);
	            			pos = MP4FragmentWriter.writeAtomTFDT(fileData, pos, writeCtx, m3);
	                        pos = MP4FragmentWriter.writeAtomTRUNDASH(fileData, pos, writeCtx, m3, sampleDataOffset);
	                        
	                        if (m3.writeUUID)
	            				pos = MP4FragmentWriter.writeAtomUUID(fileData, pos, writeCtx, m3);
	                        
							if (m3.cencInfo != null) {
								pos = MP4FragmentWriter.writeAtomSAIZ(fileData, pos, writeCtx, m3);
								// saio receives the moof start and the position where senc will
								// begin, which is the current position plus saio's own size, so it
								// can point at the senc data.
								pos = MP4FragmentWriter.writeAtomSAIO(fileData, pos, writeCtx, m3, moofStart, pos + MP4FragmentWriter.getSAIOSize(m3));
								pos = MP4FragmentWriter.writeAtomSENC(fileData, pos, writeCtx, m3);
								
								// sbgp and sgpd are written only for rotating keys, after senc
								// within the same traf.
								if (m3.cencInfo.getIsRotatingKeys()) {
									pos = MP4FragmentWriter.writeAtomSBGP(fileData, pos, writeCtx, m3);
									pos = MP4FragmentWriter.writeAtomSGPD(fileData, pos, writeCtx, m3);
								}
							}
							
	                        pos = MP4FragmentWriter.writeStopTRAF(fileData, pos, writeCtx);		                        
	                        
		        			sampleDataOffset += m3.mediaSize;
						}
	                    
	                    pos = MP4FragmentWriter.writeStopMOOF(fileData, pos, writeCtx);
	                    
	                    // The mdat header closes the header buffer. Sample fragments follow in
	                    // activeMedia order, which matches the data offsets given to each trun.
	                    pos = MP4FragmentWriter.writeStartMDAT(fileData, pos, writeCtx);
	                    fragments.addPacketFragment(new PacketFragment(fileData, 0, fileData.length));		                    
	                	
	                	for (MP4FragmentWriterMedia m3 : activeMedia)
						{
	    	                int framesCount = m3.packets.size();
	    	                for (int chunkPos = 0; chunkPos < framesCount; chunkPos++)
	    	                {
	    	                	IMP4MediaPacket mediaPacket = m3.packets.get(chunkPos);
	    	                	PacketFragmentList packetFragments = mediaPacket.getFragmentList();
			            		
	    	                	for(IPacketFragment packetFragment : packetFragments.getFragments())
	    	                	{
	    	                		fragments.addPacketFragment(new PacketFragment(packetFragment.getBuffer(), packetFragment.getOffset(), packetFragment.getLen()));
	    		                    // pos keeps counting past the header buffer, so writeStopMDAT
	    		                    // gets the position after all sample bytes.
	    		                    pos += packetFragment.getLen();
	    	                	}
	    	                }
						}

	            		MP4FragmentWriter.writeStopMDAT(fileData, pos, writeCtx);
	            	}
	            }
			
	        	// The chunk duration is the item's length in milliseconds, not a value measured
	        	// from the samples written.
	        	chunk.setDuration(chunkH264.timecodeDuration);
			}
    		catch (Exception e)
            {
                // Fragments added before the exception stay on the chunk, which is marked as
                // failed.
                WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).error(Base64.regionMatches(866 / 178, ""), e);
                if(chunk != null)
                	chunk.setFillSuccessful(false);
            }
        }
	}
}
