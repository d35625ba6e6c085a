/*
 * sendRTCP builds a complete 28-byte sender report for the track from the clock, the timecode and
 * the packetizer's counters, and hands it to the track.
 */
package com.lanteza.wms.rtp.packetizer;

import java.io.OutputStream;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

// sends an RTCP sender report (RFC 3550 6.4.1) ahead of the media at most every SENDINTERVAL milliseconds
public class RTPPacketizerRTCPSender implements IRTPPacketizerRTCPSender
{
	public static final long SENDINTERVAL = 5000;
	public static final long NTPEPOCHOFFSET = 2208988800L;

	/**
	 * -1 means nothing has been sent yet, so the first call always sends.
	 */
	private long lastSendTime = -1;

	// the track, packetizer and counts come with each sendRTCP call; nothing to keep from the session
	public void init(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer rtpPacketizer)
	{
	}

	public int sendRTCP(OutputStream out, IRTPPacketizer rtpPacketizer, IMediaStream stream, RTPTrack rtpTrack, AMFPacket packet, long timecode)
	{
		long now = System.currentTimeMillis();
		// With no track, no RTCP on the track, or less than SENDINTERVAL since the last report,
		// nothing is sent and 0 is returned.
		if (rtpTrack == null || !rtpTrack.isRTCP() || (lastSendTime >= 0 && now - lastSendTime < SENDINTERVAL))
			return 0;
		lastSendTime = now;

		// 28 bytes: an 8-byte header plus 20 bytes of sender info and no report blocks, so the
		// length field is 28 / 4 - 1 = 6.
		byte[] data = new byte[28];
		// 0x80 is version 2, no padding and zero report blocks; 200 is the sender report packet
		// type.
		data[0] = (byte)0x80;
		data[1] = (byte)200;
		BufferUtils.intToByteArray(6, data, 2, 2);
		BufferUtils.longToByteArray(rtpTrack.getSSRC(), data, 4, 4);
		// NTP seconds count from 1900, hence the offset added to Unix seconds.
		BufferUtils.longToByteArray(now / 1000 + NTPEPOCHOFFSET, data, 8, 4);
		// Milliseconds as a 32-bit fraction of a second: 500 ms gives 2147483648.
		BufferUtils.longToByteArray(((now % 1000) << 32) / 1000, data, 12, 4);
		// Timecode in milliseconds converted to track units: 2000 at timescale 90000 gives 180000.
		BufferUtils.longToByteArray((timecode * rtpTrack.getTimescale() / 1000) & 0xFFFFFFFFL, data, 16, 4);
		BufferUtils.longToByteArray(rtpPacketizer.getPacketCount() & 0xFFFFFFFFL, data, 20, 4);
		BufferUtils.longToByteArray(rtpPacketizer.getRTCPOctetCount() & 0xFFFFFFFFL, data, 24, 4);
		return rtpTrack.sendRCTPMessage(out, data, 0, data.length);
	}
}
