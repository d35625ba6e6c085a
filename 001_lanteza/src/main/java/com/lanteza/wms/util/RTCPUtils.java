/*
 * Builds RTCP sender reports. toNtpTime turns wall-clock milliseconds into the 64-bit NTP value
 * that createSenderReport takes as ntpTime. The RTP time passed with it must belong to the same
 * instant.
 */
package com.lanteza.wms.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.model.RTPTrack;

// RTCP (RFC 3550) helpers
public class RTCPUtils
{
	/**
	 * Seconds from the 1900 NTP epoch to the 1970 Unix epoch, added so that Unix milliseconds
	 * become NTP seconds.
	 */
	public static final long NTP_EPOCH_OFFSET = 2208988800L;

	// 64 bit NTP time: seconds since 1900 in the high word, fraction of a second in the low word
	public static long toNtpTime(long millis)
	{
		// For millis 1500, seconds is 1 + 2208988800 and fraction is (500 << 32) / 1000 =
		// 0x80000000, half a second. Present-day seconds exceed 2^31, so the shifted result has
		// bit 63 set and must be read as unsigned.
		long seconds = millis / 1000 + NTP_EPOCH_OFFSET;
		long fraction = ((millis % 1000) << 32) / 1000;
		return (seconds << 32) | fraction;
	}

	// sender report of the track: NTP time with the RTP time that matches it, packet and octet counts
	public static byte[] createSenderReport(RTPTrack track, long ntpTime, long rtpTime, int packetCount, int octetCount)
	{
		if (track == null)
			return null;
		// 8 header bytes plus 20 sender-info bytes and no report blocks.
		byte[] data = new byte[28];
		// Version 2, no padding, report count 0.
		data[0] = (byte)0x80;
		data[1] = (byte)200;
		// Length is counted in 32-bit words minus one: 28 / 4 - 1 = 6.
		BufferUtils.intToByteArray(6, data, 2, 2);
		BufferUtils.longToByteArray(track.getSSRC(), data, 4, 4);
		BufferUtils.longToByteArray(ntpTime, data, 8, 8);
		BufferUtils.longToByteArray(rtpTime, data, 16, 4);
		BufferUtils.intToByteArray(packetCount, data, 20, 4);
		BufferUtils.intToByteArray(octetCount, data, 24, 4);
		return data;
	}
}
