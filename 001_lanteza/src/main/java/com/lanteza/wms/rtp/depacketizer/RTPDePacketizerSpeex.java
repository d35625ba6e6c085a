/*
 * Converts each accepted RTP audio packet into one output packet. The SSRC is validated, padding
 * is stripped, the 32-bit timestamp is recorded, and the RTP header plus up to two trailing marker
 * bytes are cut from the payload. The result is written to the track once RTCP time sync is ready.
 * Packets arriving before sync are discarded, after a check that may warn about missing RTCP. RTCP
 * packets go to the shared rtcpHandler, and startup registers this object so getAdjTimecode can
 * convert the last timestamp into a synchronized timecode.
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

public class RTPDePacketizerSpeex extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * -1 until the first RTP packet passes the SSRC check; getAdjTimecode returns -1 while it is
	 * unset.
	 */
	private long syncTimecode = -1;
	private RolloverLong timestamp = new RolloverLong(32);
	/**
	 * Built lazily in handleRTPPacket and cleared again at the end of a normal pass, so each RTP
	 * packet normally gets a fresh output packet.
	 */
	private RTPPacket packet = null;
	private int packetCount = 0;
	/**
	 * Makes the non-16000 timescale warning appear only once per instance.
	 */
	private boolean sampleRateWarningPending = true;	

	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizer)
	{
		super.init(rtpContext, depacketizer);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.subSequence("", -61 - 43));
	}

	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String codecType = track.getSampleType();
			// Only audio tracks with the expected sample type prefix are accepted; lowercasing
			// uses Locale.ENGLISH so the match does not depend on the default locale.
			if (codecType != null && codecType.toLowerCase(Locale.ENGLISH).startsWith(JSON.subSequence("", 59 * 7)))
				return true;
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
		super.handleRTCPPacket(socketAddress, rtpTrack, buffer, offset, length);

		if (debugLog)
		{
			int brlen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(1136 / 188, "") + rtpTrack.getTrackId() + "" + length + Base64.regionMatches(342 / 90, "") + DebugUtils.formatBytesShort(buffer, offset, brlen)+"");
		}

		if (!checkRTCPSSRC(socketAddress, rtpTrack, buffer, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(socketAddress, rtpTrack, buffer, offset, length);
	}

	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
		super.handleRTPPacket(socketAddress, rtpTrack, buffer, offset, length);

		if (debugLog)
		{
			int brlen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(7 - -34, "") + rtpTrack.getTrackId() + "" + length + Base64.regionMatches(37 - 35, "") + DebugUtils.formatBytesShort(buffer, offset, brlen)+"");
		}

		// The receiver report handler sees every RTP packet, including those the SSRC check
		// rejects next.
		receiverReportHandler.handleRTPPacket(socketAddress, rtpTrack, buffer, offset, length);

		if (!checkRTPSSRC(socketAddress, rtpTrack, buffer, offset, length))
			return;

		length = removeRTPPadding(buffer, offset, length);
		
		rtpSequence.handleRTPPacket(rtpTrack, buffer, offset, length);
			
		// The timestamp comes from bytes 4 to 7 of the RTP header and also becomes the sync
		// timecode read by getAdjTimecode.
		long ts = BufferUtils.byteArrayToLong(buffer, offset+4, 4);
		timestamp.set(ts);
		syncTimecode = timestamp.get();
		
		int timescale = rtpTrack.getTimescale();
		int channels = rtpTrack.getChannelCount();
		setAudioCodecId(rtpTrack, 11);

	 	try
		{
			int hdrlen = skipRTPExtensions(buffer, offset, length, 12);
			int playloadOffset = 0;

	        if (packet == null)
	        {
	        	packet = new RTPPacket();
            	packet.setType(8);
            	packet.setCodec(11);
            	// Frame type grows with the channel count: one channel gives 2 + 0 = 2, two
            	// channels give 2 + 1 = 3.
            	int flags = 2 + (channels - 1);
            	// A timescale other than 16000 only produces a warning; the packet is still built
            	// and written with that timescale.
            	if (timescale != 16000 && sampleRateWarningPending)
            	{
					WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches(63 * 29, ""));
					sampleRateWarningPending = false;
            	}
            	
            	packet.setFrameType(flags);
                packet.setTimecode(timestamp.get());
            }
	        
	        // Scans at most the last two bytes from the end: a 0xff is counted and the scan goes
	        // on, a 0x7f is counted and ends it, and any other byte ends it. For example, a tail
	        // of 0x7f 0xff gives 2, a tail of 0xff 0x7f gives 1, and a tail of 0x12 0x34 gives 0.
	        int endLength = 0;
	        for(int i=1;i<3;i++)
	        {
	        	if (buffer[offset+length-i] == (byte)0xff
	        		|| buffer[offset+length-i] == (byte)0x7f)
	        	{
	        		endLength++;
	        		if (buffer[offset+length-i] == (byte)0x7f)
	        			break;
	        	}
	        	else
	        		break;
	        }

	        // The fragment spans from the first payload byte after the header up to, but not
	        // including, the trailing bytes counted above.
	        PacketFragment packetFragment = new PacketFragment(buffer, offset + hdrlen + playloadOffset, length - (hdrlen + playloadOffset + endLength));
			packet.addFragment(packetFragment);
			
			packetCount++;

			// Until RTCP provides time sync there is no way to map the RTP timestamp to a stream
			// timecode, so the packet is not written.
			boolean rtcpSynchronized = rtcpHandler.isTimeSyncReady(rtpTrack, packet.getTimecode()); 
			if (!rtcpSynchronized)
			{
				if (!rtcpSynchronized)
					checkRTCPMissingWarning();
			}
			else
			{
				// The RTP timestamp is converted to the synchronized timecode in the track's
				// timescale before writing.
				long timecode = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timescale);
				
				if (debugLog)
					packet.setDebugLog(true);
				packet.write(rtpTrack, timecode);
			}
			

			// The packet is released whether or not it was written, so unsynchronized audio is
			// discarded rather than queued.
			if (packet != null)
			{
				packet = null;
			}
			packetCount = 0;
		}
		catch (Exception e)
		{
			// Exceptions are logged only at debug level, and the packet is not written.
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(1 - -15, "")+e.toString());
		}
	}

	public void startup(RTPTrack rtpTrack)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		this.setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
	}

	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// Returns -1 before the first accepted RTP packet and while time sync is not ready.
		if (syncTimecode != -1)
		{
			if (rtcpHandler.isTimeSyncReady(rtpTrack, syncTimecode))
				return rtcpHandler.convertTimeSyncTimecode(syncTimecode, rtpTrack.getTimescale());
		}

		return -1;
	}
}
