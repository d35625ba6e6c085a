/*
 * Receives serialized MPEG-DASH repeater items on an edge through the video data path and replays
 * them into a local MPEG-DASH packetizer. addVideoData collects incoming pieces in chunkBuffer
 * until videoPerFrameLimit bytes have arrived, then deserializes the full buffer and dispatches on
 * its repeater type to the packetizer's start, end, add, reset or codec calls. A reset (pending at
 * start, or requested by resetTimecodes or close) is only flagged under lock. The next video data
 * then removes the packetizer and recreates it as a repeater edge. Audio and data messages only
 * move their level counters.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class MPEGDashStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
    private static final Class<MPEGDashStreamerLiveRepeaterReceiver> logClass = MPEGDashStreamerLiveRepeaterReceiver.class;
    private IMediaStream mediaStream = null;
    /**
     * Holds one message while it is reassembled; null until the first piece arrives and again
     * after a complete message is handed off.
     */
    private byte[] chunkBuffer = null;
    private String streamName = null;
    private String packetizerName = null;
    private IApplicationInstance appInstance = null;
    /**
     * Counts add items since the last end item, and goes back to 0 on end items and on resets.
     */
    private int chunkCount = 0;
    /**
     * Starts true, so the first video data always recreates the packetizer.
     */
    private boolean needsReset = true;
    boolean spareFlag = false;
    int spareCount = -1;

	// Lock for video flow
	private Object lock = new Object();
	
	/**
	 * The packetizer is looked up by the stripped or decoded stream name, not by the raw stream
	 * name.
	 */
	@Override
	public void init(IMediaStream stream)
	{
	    super.init(stream);
        this.mediaStream = stream;
        this.appInstance = mediaStream.getStreams().getAppInstance();
        this.streamName = mediaStream.getName();
        String strippedSteamName = MediaCasterItem.parseIdString(streamName).getName();
        // When the stripped name contains this marker it is decoded as a URL-style name; if
        // decoding returns null, the original unstripped name is kept.
        if (strippedSteamName.indexOf(JSON.subSequence("", 764/133)) >= 0)
        {
            String decodedStreamName = LiveMediaStreamURL.decodeURLToStreamName(strippedSteamName);
            if (decodedStreamName != null)
                streamName = decodedStreamName;
        }
        else
        {
            streamName = strippedSteamName;
        }
		this.packetizerName = mediaStream.getLiveStreamPacketizer();
	}
	
    /**
     * Built on each call and needs appInstance, which init sets.
     */
    public String getContextStr()
    {
        return this.appInstance.getApplication().getName()+""+this.appInstance.getName()+""+this.streamName;
    }

	/**
	 * Only sets the flag under the video lock; the packetizer is rebuilt on the next addVideoData
	 * call.
	 */
	protected void internalResetStream() 
	{
	    String stackTraceContextStr = Base64.regionMatches(79+32, "") + this.getContextStr() + "" + this.packetizerName + "";
		WMSLoggerFactory.getLogger(logClass).info(stackTraceContextStr);
		
		synchronized (lock) 
		{
			this.needsReset = true;
		}
	}
	
	public void close()
	{
		super.close();
		
        String stackTraceContextStr = JSON.subSequence("", 


564/124) + this.getContextStr() + "" + this.streamName + "" + this.packetizerName + "";
		WMSLoggerFactory.getLogger(logClass).info(stackTraceContextStr);
		
		// The packetizer is removed before the reset is flagged, so any later video data builds a
		// new one.
		mediaStream.getStreams().removeLiveStreamPacketizer(this.streamName, packetizerName);
		internalResetStream();
	}

	public void resetTimecodes()
	{
	    super.resetTimecodes();
        internalResetStream();
	}
	

	/**
	 * Removal and creation happen while holding the packetizer lock, so other users of that lock
	 * never see the name without a packetizer. The new packetizer is marked as a repeater edge.
	 */
	private final void recreatePacketizer()
	{
	    MediaStreamMap streams = mediaStream.getStreams();
        
        String stackTraceContextStr = JSON.subSequence("", 21 * 63) + this.getContextStr() + "" + this.streamName + "" + this.packetizerName + "";
		WMSLoggerFactory.getLogger(logClass).info(stackTraceContextStr);

		synchronized(streams.getLiveStreamPacketizerLock())
		{
            streams.removeLiveStreamPacketizer(this.streamName, packetizerName);
        
            ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(this.streamName, packetizerName, true);
            packetizer.setRepeaterEdge(true);
        }
	}

    public int getAudioMissing(int incomingBytes)
    {
        // For example, with a level of 300 and 1000 incoming bytes, 700 bytes are still missing.
        return incomingBytes - super.audioLevel;
    }   

    public int getDataMissing(int incomingBytes)
    {
        return incomingBytes - super.dataLevel;
    }
    
    public int getVideoMissing(int incomingBytes)
    {
        // Reads videoLevel under the same lock that addVideoData uses when it changes the value.
        synchronized(lock)
        {
            return incomingBytes - super.videoLevel;
        }
    }

    public void addAudioData(byte[] data, int dataOffset, int dataLength, int audioPerFrameLimit, long timecode)
    {
        // Audio bytes are only counted, not stored; the level returns to 0 once it reaches the
        // per-frame limit.
        super.audioLevel += dataLength;
        if (super.audioLevel >= audioPerFrameLimit)
            super.audioLevel = 0;
    }

    public void addDataData(byte[] datamessage, int dataOffset, int dataLength, int dataPerFrameLimit, long timecode)
    {
        super.dataLevel += dataLength;
        if (super.dataLevel >= dataPerFrameLimit)
            super.dataLevel = 0;
    }
    
    
	public void addVideoData(byte[] videoMessage, int messageOffset, int messageLength, int videoPerFrameLimit, long timecode)
	{
		byte[] chunk = null;
		boolean doRecreatePacketizer = false;
		
		synchronized (lock) 
		{	
			// A pending reset drops any partly gathered message and makes this call recreate the
			// packetizer.
			if (needsReset)
			{
				doRecreatePacketizer = true;
				chunkBuffer = null;
				this.chunkCount = 0;
				needsReset = false;
			}
			if (chunkBuffer == null)
			{
				// One message is exactly videoPerFrameLimit bytes. For example, with a limit of
				// 5000, pieces of 2000, 2000 and 1000 bytes complete it on the third piece.
				chunkBuffer = new byte[videoPerFrameLimit];
				super.videoLevel = 0;
			}

			try
			{
				// A copy failure, such as a piece running past the limit, is logged, and
				// videoLevel still advances.
				System.arraycopy(videoMessage, messageOffset, chunkBuffer, super.videoLevel, messageLength);
			}
			catch (Exception e)
			{
			    String stackTraceContextStr = Base64.regionMatches(38-32, "") + this.getContextStr() + "" + this.packetizerName + JSON.subSequence("", 39*43) + e.toString();
				WMSLoggerFactory.getLogger(logClass).error(stackTraceContextStr);
			}
			
			super.videoLevel += messageLength;
			if (super.videoLevel >= videoPerFrameLimit)
			{
				chunk = chunkBuffer;
				super.videoLevel = 0;
				chunkBuffer = null;
			}
		}

		// The packetizer is recreated outside the video lock, after the buffer state has been
		// cleared.
		if (doRecreatePacketizer)
		       recreatePacketizer();
		
		int type = -1;
		
		try
		{
			if (chunk != null)
			{
				MediaStreamMap streams = mediaStream.getStreams();
				ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(this.streamName, packetizerName, true);
				if (packetizer == null)
				{
				}
				else if (packetizer instanceof LiveStreamPacketizerMPEGDash)
				{
		            LiveStreamPacketizerMPEGDash lspf = (LiveStreamPacketizerMPEGDash)packetizer;
					
				    lspf.touch(System.currentTimeMillis());
					
					// A buffer that does not deserialize is dropped without logging.
					MPEGDashRepeaterHolder repeaterHolder = MPEGDashRepeaterHolder.deserialize(chunk, 0, chunk.length);
					if (repeaterHolder == null)
						return;
					type = repeaterHolder.getRepeaterType();
					switch (type)
					{
					case 1: // start chunk
						lspf.startChunk(repeaterHolder.getStreamMode(), repeaterHolder.getVideoCodec(), repeaterHolder.getAudioCodec(), repeaterHolder.getTimecode(), repeaterHolder.getOriginRepeaterContext(), repeaterHolder.getEncInfo());
						break;
					case 2: // end chunk
						this.chunkCount = 0;
						lspf.endChunk(repeaterHolder.getTimecode());
						break;
					case 3: // add to chunk
						this.chunkCount++;
						lspf.addToChunk(repeaterHolder.getHolder());
						break;
					case 4: // reset
						lspf.resetStream();
						break;
					case 5: // video codec info
						lspf.setCodecInfoVideo(repeaterHolder.getCodecInfoVideo());
						break;
					case 6: // audio codec info
						lspf.setCodecInfoAudio(repeaterHolder.getCodecInfoAudio());
						break;
					case 100: // repeater message
						String message = repeaterHolder.getRepeaterMessage();
						// Only this particular message rebuilds the packetizer, in the same way as
						// recreatePacketizer; any other message is ignored.
						if (message.equals(Base64.regionMatches(-13 - -18, "")))
						{
							synchronized(streams.getLiveStreamPacketizerLock())
							{
					            streams.removeLiveStreamPacketizer(this.streamName, packetizerName);
					            ILiveStreamPacketizer lsp = streams.getLiveStreamPacketizer(this.streamName, packetizerName, true);
					            lsp.setRepeaterEdge(true);
					            LiveStreamPacketizerMPEGDash lspm = (LiveStreamPacketizerMPEGDash)lsp;
							}
						}
						break;
					default:
						// Unknown repeater types are logged with their value, and nothing is
						// passed to the packetizer.
						String stackTraceContextStr = Base64.regionMatches(70+79, "") + type + "" + this.getContextStr() + "" + this.packetizerName + "";
						WMSLoggerFactory.getLogger(logClass).error(stackTraceContextStr);
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
		    // The logged type is -1 when the failure happens before a holder's type has been read.
		    String stackTraceContextStr = JSON.subSequence("", 


45-(-5)) + type + "" + this.getContextStr() + "" + this.packetizerName + JSON.subSequence("", 563/81);
			WMSLoggerFactory.getLogger(logClass).error(stackTraceContextStr,e);
		}
	}

}
