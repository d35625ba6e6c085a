/*
 * Turns incoming G.711 RTP audio packets into stream packets by cutting each payload into chunks
 * of at most frameSize bytes per channel and writing each chunk with an RTCP-synchronised
 * timecode. canHandle sets codecId (7 or 8) from the track's sample type, and handleRTPPacket
 * reuses it. startup registers this object with the RTCP handler as the timecode provider and
 * reads frameSize and logTiming from properties. handleRTPPacket stores the extended RTP timestamp
 * in lastTimecode, which getAdjTimecode later converts on demand.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Locale;

public class RTPDePacketizerG711ALaw extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();

	private RTPSequence sequenceTracker = new RTPSequence();

	private long lastTimecode = -1L;

	/**
	 * Extends the 32-bit RTP timestamp past wrap-around, so timecodes keep increasing after the
	 * counter overflows.
	 */
	private RolloverLong timestamp = new RolloverLong(32);

	private RTPPacket currentPacket = null;
	private int fragmentCount = 0;

	private boolean enabled = true;

	private int codecId = 0;

	/**
	 * The loop advances the timestamp one tick per byte per channel, so 160 bytes at a timescale
	 * of 8000 span 20 ms.
	 */
	private int frameSize = 160;
    private long sampleCount = 0L;
    private long firstTimecode = -1L;
    private long firstTimeMillis = -1L;
    private boolean logTiming = false;

	@Override
    public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		super.init(rtpContext,dePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.subSequence("", 1104 / 240));
		
    }
	
	@Override
	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String encoding = track.getSampleType();
			if (encoding != null)
			{
				// The first matching prefix wins and fixes codecId; if neither prefix matches,
				// codecId keeps its previous value.
				if (encoding.toLowerCase(Locale.ENGLISH).startsWith(Base64.regionMatches(465 / 110, "")))
				{
					codecId = 7;
					return true;
				}	
				else if (encoding.toLowerCase(Locale.ENGLISH).startsWith(Base64.regionMatches(365 / 57, "")))
				{
					codecId = 8;
					return true;
				}	
			}
		}

		return false;	
	}
	
	@Override
    public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] rtcpPacket, int ofs, int length)
    {
		super.handleRTCPPacket(socketAddress, rtpTrack, rtcpPacket, ofs, length);

		if (debugLog)
		{
			int len = Math.min(length,16);
			WMSLoggerFactory.getLogger(null).debug(JSON.subSequence("", -20 - 58)+rtpTrack.getTrackId()+""+length+JSON.subSequence("", 55 * 21)+DebugUtils.formatBytesShort(rtcpPacket, ofs, len)+"");
		}

		if (!checkRTCPSSRC(socketAddress, rtpTrack, rtcpPacket, ofs, length))
			return;

		rtcpHandler.handleRTCPPacket(socketAddress, rtpTrack, rtcpPacket, ofs, length);
    }
	
	@Override
	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] rtpPacket, int ofs, int length)
	{
		super.handleRTPPacket(socketAddress, rtpTrack, rtpPacket, ofs, length);

		if (debugLog)
		{
			int len = Math.min(length,16);
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(475 / 97, "")+rtpTrack.getTrackId()+""+length+Base64.regionMatches(557 / 123, "")+DebugUtils.formatBytesShort(rtpPacket, ofs, len)+"");
		}

		// The receiver-report handler counts every packet, including those that the SSRC check
		// below rejects.
		receiverReportHandler.handleRTPPacket(socketAddress, rtpTrack, rtpPacket, ofs, length);

		if (!checkRTPSSRC(socketAddress, rtpTrack, rtpPacket, ofs, length))
			return;

		// length of valid RTP packet removing padding bytes from end if necessary
		int len = removeRTPPadding(rtpPacket, ofs, length);

		// track out of order packets
		sequenceTracker.handleRTPPacket(rtpTrack,rtpPacket,ofs,len);
		
		// Bytes 4 to 7 of the fixed RTP header hold the 32-bit timestamp.
		long timestamp32 = BufferUtils.byteArrayToLong(rtpPacket, ofs + 4, 4);
		timestamp.set(timestamp32);
		lastTimecode = timestamp.get();
		
		int timescale = rtpTrack.getTimescale();
		int channelCount = rtpTrack.getChannelCount();
		if (channelCount <= 0)
			channelCount = 1;
		
        // The frame type starts at 2, sets bit 0 for stereo and sets bits 2 to 3 by rate band; for
        // example 44100 Hz stereo gives 2|1|0xc = 15, 16000 Hz mono gives 10, and 8000 Hz mono
        // stays 2.
        int frameType = 2;
        if (channelCount >= 2)
            frameType |= 1;
            
        if (timescale > 22050)
        {
        	frameType |= 0xc;
        }
        else if (timescale > 11025)
        {
        	frameType |= 8;
        }
        else if (timescale > 8000)
        {
        	frameType |= 4;
        }
        
        setAudioCodecId(rtpTrack, codecId);

		try
		{
			// The payload starts after the 12-byte fixed header plus whatever skipRTPExtensions
			// skips; trailing padding is already excluded through len.
			int dataOfs = skipRTPExtensions(rtpPacket, ofs, len, 12);
			int padSize = 0;
			int dataSize = (len - (dataOfs + padSize));
	
			// Auto-detect codec from sample type
			if (codecId <= 0)
			{
				String encoding = rtpTrack.getSampleType();
				if (encoding != null)
				{
					if (encoding.toLowerCase().startsWith(JSON.subSequence("", 54 - -15)))
						codecId = 7;
					else if (encoding.toLowerCase().startsWith(Base64.regionMatches(685 / 163, "")))
						codecId = 8;
				}
			}
						
			long adjTimestamp = timestamp.get();

			boolean isTimeSync = rtcpHandler.isTimeSyncReady(rtpTrack, adjTimestamp);
	
			// Packets that arrive before RTCP time sync is ready are dropped, and only a
			// missing-RTCP warning is raised.
			if (!isTimeSync)
			{
				if (!isTimeSync)
					checkRTCPMissingWarning();
			}
			else
			{
				int len2 = 0;
				
				int sampleSize = dataSize;
				// If frameSize is 0 or less, the whole payload goes out as one packet; for
				// example, a 400-byte stereo payload with frameSize 160 is split into chunks of
				// 320 and 80 bytes.
				int maxSampleSize = frameSize>0?frameSize * channelCount:dataSize;
				// Because this is a do-while loop, an empty payload still writes one zero-length
				// packet.
				do
				{
					if (sampleSize > maxSampleSize)
					{
						sampleSize = maxSampleSize;
					}
					
					if (sampleSize > dataSize-len2)
						sampleSize = dataSize-len2;
					
					currentPacket = new RTPPacket();
					currentPacket.setType(8);
					currentPacket.setCodec(codecId);
					currentPacket.setFrameType(frameType);
					
					currentPacket.setTimecode(adjTimestamp);
			
					// The conversion runs for each chunk, so later chunks get timecodes from the
					// advanced timestamp.
					long adjTimecode = rtcpHandler.convertTimeSyncTimecode(adjTimestamp, timescale);

					if (logTiming)
					{
						long timeMillis = System.currentTimeMillis();
				
						if (firstTimecode < 0)
						{
							firstTimecode = adjTimestamp;
							firstTimeMillis = timeMillis;
						}
						else
							sampleCount += sampleSize;
				
						// The expected wall-clock time is the first arrival plus the samples sent
						// so far divided by the timescale; the first chunk is not counted in
						// sampleCount.
						long expectedTimeMillis = firstTimeMillis + ((sampleCount*1000)/timescale);
				
						WMSLoggerFactory.getLogger(null).info(Base64.regionMatches(25 * 17, "")+rtpTrack.getStream().getStreamName()+Base64.regionMatches(65 + 4, "")+adjTimestamp+""+(firstTimecode+sampleCount)+JSON.subSequence("", 7 * 17)+(adjTimestamp - (firstTimecode+sampleCount))+""+JSON.subSequence("", 37 * 49)+timeMillis+""+expectedTimeMillis+JSON.subSequence("", 27 + 78)+(timeMillis-expectedTimeMillis)+"");
					}

					PacketFragment fragment = new PacketFragment(rtpPacket, ofs+dataOfs+padSize+len2, sampleSize);
					currentPacket.addFragment(fragment);
					len2 += sampleSize;

					fragmentCount++;
			
					// Send audio to stream
					if (debugLog)
						currentPacket.setDebugLog(true);
					currentPacket.write(rtpTrack, adjTimecode);
					
					// Advances by samples per channel; for example, a 320-byte stereo chunk adds
					// 160 ticks.
					adjTimestamp += (sampleSize/channelCount);
					
				}
				while(len2 < dataSize);
			}

			// Per-packet state is cleared, so nothing carries over to the next RTP packet.
			currentPacket = null;
			fragmentCount = 0;
		}
		catch(Exception e)
		{
			// Any failure drops the rest of this packet and is logged only at debug level.
			WMSLoggerFactory.getLogger(null).debug(JSON.subSequence("", 5 + 30)+e.toString());
		}	
	}

	@Override
	public void startup(RTPTrack rtpTrack)
	{
		// The provider must be set before the listener is registered, so RTCP events can query
		// getAdjTimecode.
		rtcpEventListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventListener);

		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);

		// Configured properties override the defaults of 160 and false.
		frameSize = properties.getPropertyInt(Base64.regionMatches(51 * 29, ""), frameSize);
		logTiming = properties.getPropertyBoolean(Base64.regionMatches(57 - 50, ""), logTiming);
	}
	
	@Override
	public void shutdown(RTPTrack rtpTrack)
	{
	}

	@Override
	public long getAdjTimecode(RTPTrack rtpTrack)
   	{
		// if we don't have NTP data then return -1
		
		long lastTC = lastTimecode;
		// Returns -1 until a packet has been seen and RTCP time sync covers its timestamp.
		if (lastTC == -1L || !rtcpHandler.isTimeSyncReady(rtpTrack, lastTC))
			return -1L;

		int timescale = rtpTrack.getTimescale();
		return rtcpHandler.convertTimeSyncTimecode(lastTC, timescale);
	}
}
