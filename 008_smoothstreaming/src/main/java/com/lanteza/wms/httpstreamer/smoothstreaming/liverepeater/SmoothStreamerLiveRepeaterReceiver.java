/*
 * Reassembles fixed-size video segments and applies each one to the stream's live packetizer.
 * Bytes from addVideoData collect in videoBuffer until segmentSize is reached. The full segment is
 * then deserialized as a SmoothStreamingRepeaterHolder and routed by repeater type and media type
 * to fragment calls on the packetizer. Audio and data calls only advance and wrap byte counters.
 * close and resetTimecodes only raise needsReset under lock; the next addVideoData call drops any
 * partial segment and replaces the packetizer, taking the stream map's packetizer lock after its
 * own lock is released.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

/**
 * Receives serialized Smooth Streaming repeater packets on the video channel
 * and feeds them to the edge's Smooth Streaming packetizer.
 */
public class SmoothStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<SmoothStreamerLiveRepeaterReceiver> logClass = SmoothStreamerLiveRepeaterReceiver.class;

    private IMediaStream stream = null;
    /**
     * Segment being filled; null until video arrives, after a reset, and after a full segment has
     * been handed off.
     */
    private byte[] videoBuffer = null;
    private String streamName = null;
    private String packetizerName = null;
    private IApplicationInstance appInstance = null;
    private int fragmentCount = 0;
	/**
	 * Starts true, so the first addVideoData call also replaces the packetizer with a
	 * repeater-edge one.
	 */
	private boolean needsReset = true;
	/**
	 * Guards needsReset, videoBuffer and videoLevel between the reset paths and addVideoData.
	 */
	private Object lock = new Object();

 
    /**
     * Resolves the name used for every packetizer lookup: the id string is parsed and, when the
     * parsed name contains the marker, it is decoded from URL form.
     */
    @Override
    public void init(IMediaStream stream)
    {
    	super.init(stream);
        this.stream = stream;
    	appInstance = stream.getStreams().getAppInstance();
        this.streamName = this.stream.getName();
        // take the plain name out of the id string
        String sName = MediaCasterItem.parseIdString(this.streamName).getName();
        // names in URL form are decoded back to the stream name
        if (sName.indexOf(Base64.regionMatches(148, "")) >= 0)
        {
        	// decode the stream name if possible
            String tStreamName = LiveMediaStreamURL.decodeURLToStreamName(sName);
            // When decoding returns null, streamName keeps the full stream name from getName(),
            // not the parsed name.
            if (tStreamName != null)
            	this.streamName = tStreamName;
        }
        else
        	this.streamName = sName;
        
    	packetizerName = this.stream.getLiveStreamPacketizer();
    }
    
	public String getContextStr()
	{
		// Joins application name, instance name and resolved stream name to tag log lines.
		return appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
	}

    /**
     * Only raises a flag; the partial segment and packetizer are replaced later inside
     * addVideoData.
     */
    protected void internalResetStream()
    {
    	WMSLoggerFactory.getLogger(logClass).info(JSON.subSequence("", -33+24) + getContextStr() + "" + packetizerName + "");
    	synchronized(lock)
    	{
    		needsReset = true;
    	}
    }

    @Override
	public void close()
	{
		super.close();

		WMSLoggerFactory.getLogger(logClass).info(Base64.regionMatches(168, "") + getContextStr() + "" + packetizerName + "");
		
		// Removes this stream's packetizer before raising the reset flag, so a later addVideoData
		// would build a new one.
		stream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		internalResetStream();
	}

    @Override
	public void resetTimecodes()
	{
		super.resetTimecodes();

		// A timecode reset discards the partial segment and forces a new packetizer on the next
		// video data.
		internalResetStream();
	}

    private final void recreatePacketizer()
    {
        MediaStreamMap streams = stream.getStreams();

    	WMSLoggerFactory.getLogger(logClass).info(JSON.subSequence("", 37*53) + getContextStr() + "" + this.packetizerName + "");

		// Removal and lookup share the stream map's lock so no other caller sees the gap between
		// the old and new packetizer.
		synchronized(streams.getLiveStreamPacketizerLock())
		{
			// close the old packetizer
			streams.removeLiveStreamPacketizer(streamName, packetizerName);
	    	// create the new packetizer as a repeater edge
			streams.getLiveStreamPacketizer(streamName, packetizerName, true).setRepeaterEdge(true);
		}
    }
    
    
    public int getAudioMissing(int segmentSize)
    {
    	// Bytes still needed to complete the current segment, e.g. segmentSize 1000 with 300
    	// counted gives 700.
    	return segmentSize - audioLevel;
    }
    
    public int getDataMissing(int segmentSize)
    {
    	return segmentSize - dataLevel;
    }

    public int getVideoMissing(int segmentSize)
    {
    	// Read under lock because addVideoData changes videoLevel under the same lock.
    	synchronized(lock)
    	{
    		return segmentSize - videoLevel;
    	}
    }

    /**
     * Audio bytes are not kept, only counted; with segmentSize 1000 and 400-byte calls the level
     * goes 400, 800, then 1200 wraps to 0, dropping the overshoot.
     */
    public void addAudioData(byte[] buffer, int offset, int size, int segmentSize, long audioTimecode)
    {
    	audioLevel += size;
    	if (audioLevel >= segmentSize)
    		audioLevel = 0;
    }

    public void addDataData(byte[] buffer, int offset, int size, int segmentSize, long dataTimecode)
    {
    	dataLevel += size;
    	if (dataLevel >= segmentSize)
    		dataLevel = 0;
    }    

    /**
     * Appends bytes to the current segment and, once it is full, decodes and applies it; the reset
     * check and buffer handling run under lock, the packetizer work outside it.
     */
    public void addVideoData(byte[] buffer, int offset, int size, int segmentSize, long videoTimecode)
    {
		boolean resetPackets = false;
		byte[] newBuffer = null;
    	synchronized(lock)
    	{
	    	if (needsReset)
	    	{
	    		// Consumes the flag so only one call performs the reset, then drops any partial
	    		// segment.
	    		resetPackets = true;
	    		// reset the received segment buffer before creating the packetizer again
	    		videoBuffer = null;
	    		fragmentCount = 0;
	    		needsReset = false;
	    	}
	    	
	    	if (videoBuffer == null)
	    	{
		    	// Each segment gets a fresh array of exactly segmentSize bytes and the fill level
		    	// restarts at zero.
		    	videoBuffer = new byte[segmentSize];
		    	videoLevel = 0;
	    	}
	    	
	    	// add the data to the buffer
	    	try
	    	{
	    		System.arraycopy(buffer, offset, videoBuffer, videoLevel, size);
	    	}
	    	catch(Exception e)
	    	{
	    		WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(7*49, "") + getContextStr() + "" + packetizerName + Base64.regionMatches(6, "") + e.toString());
	    	}
	    	videoLevel += size;
	    	
	    	// pass the buffer off for processing
	    	if (videoLevel >= segmentSize)
	    	{
	    		// The full array is taken out and videoBuffer cleared, so the next call allocates
	    		// a new array instead of writing over the segment being processed.
	    		newBuffer = videoBuffer;
	    		videoLevel = 0;
	    		videoBuffer = null;
	    	}
    	}

    	// Runs after the own lock is released, so the packetizer lock is never taken while holding
    	// it.
    	if (resetPackets)
    		recreatePacketizer();

    	// Stays -1 in the catch log when failure happens before the holder's type is read.
    	int repeaterType = -1;
		try
		{
	    	if (newBuffer != null)
	    	{
		    	MediaStreamMap streams = stream.getStreams();
		    	// Looked up after any recreation above, so segments go to the current packetizer.
		    	ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
		    	if (liveStreamPacketizer != null && liveStreamPacketizer instanceof LiveStreamPacketizerSmoothStreaming)
		    	{
		    		LiveStreamPacketizerSmoothStreaming mcePS = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer;
		    		// Marks the packetizer as active at the current wall-clock time on each full
		    		// segment.
		    		mcePS.touch(System.currentTimeMillis());
	    			SmoothStreamingRepeaterHolder repeaterHolder = SmoothStreamingRepeaterHolder.deserialize(newBuffer,0,newBuffer.length);
	    			if (repeaterHolder != null)
	    			{
		    			// process the repeater packet
		    			repeaterType = repeaterHolder.getRepeaterType();
	    				
		    			// Type 100 is checked before the media type; a matching message replaces
		    			// the packetizer the same way recreatePacketizer does.
		    			if (repeaterType == 100) // control message
		    			{
		    				if (repeaterHolder.getRepeaterMessage().equals(Base64.regionMatches(31, "")))
		    				{
		    					synchronized(streams.getLiveStreamPacketizerLock())
		    					{
			    					// remove the current packetizer and create a new one
									streams.removeLiveStreamPacketizer(streamName, packetizerName);
									liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
									liveStreamPacketizer.setRepeaterEdge(true);
									mcePS = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer;
		    					}
		    				}
		    			}
		    			else if (repeaterType == 6)
						{
		    				// set the repeater with the latest playreadyKeyInfo
		    				mcePS.setPlayReadKeyInfo(repeaterHolder.getPlayReadyKeyInfo());
						}
		    			else if (repeaterHolder.getType() == 9) // video
		    			{
				    		// For video holders, types 1 to 5 map to start, add packet, set
				    		// header, end and clear of the current fragment; any other type is
				    		// logged.
				    		switch(repeaterType)
					    	{
					    		case 1:
					    			mcePS.startFragmentVideo(repeaterHolder.getStartTime());
					    			break;
					    		case 2:
					    			mcePS.addFragmentVideoMediaPacket(repeaterHolder.getStartTime(), repeaterHolder.getMediaPacket());
					    			break;
					    		case 3:
					    			mcePS.setFragmentVideoHeader(repeaterHolder.getStartTime(),  repeaterHolder.getFragmentHeader(), repeaterHolder.getMediaInfoVideo());
					    			break;
					    		case 4:
					    			mcePS.endFragmentVideo(repeaterHolder.getStartTime(), repeaterHolder.getEndTime());
					    			break;
					    		case 5:
					    			mcePS.clearFragmentVideo();
					    			break;
				    			default:
					        		WMSLoggerFactory.getLogger(logClass).error(JSON.subSequence("", 37*49) + repeaterType + "" + getContextStr() + "" + packetizerName + "");
				    				break;
					    	}
		    			}
		    			else if (repeaterHolder.getType() == 8) // audio
		    			{
				    		// Audio holders use the same 1 to 5 mapping on the audio fragment
				    		// calls.
				    		switch(repeaterType)
					    	{
					    		case 1:
					    			mcePS.startFragmentAudio(repeaterHolder.getStartTime());
					    			break;
					    		case 2:
					    			mcePS.addFragmentAudioMediaPacket(repeaterHolder.getStartTime(), repeaterHolder.getMediaPacket());
					    			break;
					    		case 3:
					    			mcePS.setFragmentAudioHeader(repeaterHolder.getStartTime(),  repeaterHolder.getFragmentHeader(), repeaterHolder.getMediaInfoAudio());
					    			break;
					    		case 4:
					    			mcePS.endFragmentAudio(repeaterHolder.getStartTime(), repeaterHolder.getEndTime());
					    			break;
					    		case 5:
					    			mcePS.clearFragmentAudio();
					    			break;
				    			default:
					        		WMSLoggerFactory.getLogger(logClass).error(JSON.subSequence("", 394/78) + repeaterType + "" + getContextStr() + "" + packetizerName + "");
				    				break;
					    	}
		    			}
	    			}
		    	}
	    	}
		}
    	catch(Exception err)
    	{
    		// Covers deserialization and all packetizer calls, so one bad segment is logged and
    		// the next call continues normally.
    		WMSLoggerFactory.getLogger(logClass).error(JSON.subSequence("", 59-1) + repeaterType + "" + getContextStr() + "" + packetizerName + Base64.regionMatches(-37, ""), err);
    	}    		
    }

}
