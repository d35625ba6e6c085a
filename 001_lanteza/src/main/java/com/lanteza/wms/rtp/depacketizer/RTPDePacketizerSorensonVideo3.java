/*
 * Receives RTP and RTCP packets for a video track. RTCP is handed to the shared rtcpHandler once
 * the sender's SSRC passes the check. For each accepted RTP packet the 32-bit timestamp is
 * recorded as the latest sync timecode, and the packet bytes are printed to standard output.
 * startup registers this object as the timecode provider for RTCP events. getAdjTimecode can then
 * turn the stored RTP timestamp into a synchronized timecode once rtcpHandler reports time sync
 * ready.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Locale;

public class RTPDePacketizerSorensonVideo3 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{    
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * -1 means no RTP packet has passed the SSRC check yet, and getAdjTimecode returns -1 until
	 * one has.
	 */
	private long syncTimecode = -1;
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * Holds the RTP timestamp field, which is 32 bits on the wire; syncTimecode is read from its
	 * get() right after each set.
	 */
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean waitForFirstEnd = false;

	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizer)
	{
		super.init(rtpContext, depacketizer);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.subSequence("", 118 + 118));
	}

	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String codecType = track.getSampleType();
			// Matches only video tracks whose sample type starts with the expected prefix;
			// Locale.ENGLISH keeps the lowercasing independent of the default locale, where for
			// example a Turkish locale would change how 'I' lowercases.
			if (codecType != null && codecType.toLowerCase(Locale.ENGLISH).startsWith(Base64.regionMatches(78 + 110, "")))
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
			WMSLoggerFactory.getLogger(null).debug(JSON.subSequence("", 43 * 33) + rtpTrack.getTrackId() + "" + length + Base64.regionMatches(108 - 56, "") + DebugUtils.formatBytesShort(buffer, offset, brlen)+"");
		}

		// Packets from an unexpected source are dropped here, after the base class and debug
		// logging have already seen them, so they never reach rtcpHandler.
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
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(37 * 21, "") + rtpTrack.getTrackId() + "" + length + JSON.subSequence("", 53 * 33) + DebugUtils.formatBytesShort(buffer, offset, brlen)+"");
		}

		// The receiver report handler is fed before the SSRC check, so it also counts packets that
		// are dropped just below.
		receiverReportHandler.handleRTPPacket(socketAddress, rtpTrack, buffer, offset, length);

		if (!checkRTPSSRC(socketAddress, rtpTrack, buffer, offset, length))
			return;

		// Padding is stripped first so the length used for sequencing and payload parsing no
		// longer includes the trailing padding bytes.
		length = removeRTPPadding(buffer, offset, length);
		
		rtpSequence.handleRTPPacket(rtpTrack, buffer, offset, length);

		// Bytes 4 to 7 of the fixed 12-byte RTP header hold the timestamp.
		long ts = BufferUtils.byteArrayToLong(buffer, offset+4, 4);
		timestamp.set(ts);
		syncTimecode = timestamp.get();

		long timescale = rtpTrack.getTimescale();
		
		setVideoCodecId(rtpTrack, 2);
		
		try
		{
			System.out.println(DebugUtils.formatBytes(buffer, offset, Math.min(length, 128)));
			System.out.println(Base64.regionMatches(155 / 40, "")+timestamp.get()+JSON.subSequence("", 48 - -41)+length+Base64.regionMatches(331 / 50, "")+rtpSequence.longValue());

			// Starting from the fixed 12-byte header, this returns how far the payload lies from
			// the start of the packet.
			int hdrlen = skipRTPExtensions(buffer, offset, length, 12);
			int playloadOffset = 0;
            
			BitReader br = new BitReader(buffer, offset+length);

			// Skip header and extension
			br.skip(((offset+hdrlen+playloadOffset)<<3));
			
			br.skip(1);
			
			br.getInt(1);
			br.getInt(1);
			br.getInt(1);

		}
		catch (Exception e)
		{
			// Any parsing exception is logged and the packet is dropped without rethrowing.
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(708 / 162, ""), e);
		}
	}


	public void startup(RTPTrack rtpTrack)
	{
		this.waitForFirstEnd = rtpTrack.isWaitForFirstEnd();
		// Registering this object as provider lets RTCP events obtain the current timecode through
		// getAdjTimecode.
		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);
		this.setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
	}

	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// Returns -1 both before the first accepted RTP packet and while RTCP time sync is not
		// ready; otherwise the timecode is converted using the track's timescale.
		if (syncTimecode != -1)
		{
			if (rtcpHandler.isTimeSyncReady(rtpTrack, syncTimecode))
				return rtcpHandler.convertTimeSyncTimecode(syncTimecode, rtpTrack.getTimescale());
		}

		return -1;
	}
}
