/*
 * Each RTP packet updates the sequence range, the count and the interarrival jitter, and each
 * fillInRTCP call turns them into a report block. Both methods lock the handler, and each
 * fillInRTCP call closes one reporting interval for the fraction lost.
 */
package com.lanteza.wms.rtp.depacketizer;

import java.net.SocketAddress;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.model.RTPTrack;

// keeps the reception statistics of one RTP source and writes them as an RTCP report block (RFC 3550 6.4.1, A.3, A.8)
public class RTPReceiverReportHandler
{
	private long ssrc = -1;
	private long baseSeq = -1;
	private long maxSeq = -1;
	private long received = 0;
	private long expectedPrior = 0;
	private long receivedPrior = 0;
	private double jitter = 0;
	private long lastTransit = Long.MIN_VALUE;
	private long lastSRTime = -1;
	private long lastSRTS = -1;
	private RTPSequence sequence = new RTPSequence();

	public synchronized void handleRTPPacket(SocketAddress fromAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
		// Shorter than the 12-byte fixed RTP header, so there is no SSRC to read and the packet is
		// ignored.
		if (length < 12)
			return;
		ssrc = BufferUtils.byteArrayToLong(buffer, offset + 8, 4);
		sequence.handleRTPPacket(rtpTrack, buffer, offset, length);
		// Extended sequence number, so maxSeq keeps growing across 16-bit rollover.
		long seq = sequence.longValue();
		if (baseSeq < 0)
			baseSeq = seq;
		if (seq > maxSeq)
			maxSeq = seq;
		// Duplicates are counted too, so received can exceed expected.
		received++;

		int timescale = rtpTrack == null ? 0 : rtpTrack.getTimescale();
		if (timescale > 0)
		{
			// Arrival in the track's timestamp units: at timescale 90000, 1000 ms becomes 90000
			// ticks. The change in transit between packets is the jitter sample.
			long arrival = (System.currentTimeMillis() * timescale) / 1000;
			long transit = arrival - BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
			if (lastTransit != Long.MIN_VALUE)
			{
				long d = Math.abs(transit - lastTransit);
				// Smoothed with gain 1/16: jitter 0 and a difference of 160 give 10.
				jitter += (d - jitter) / 16.0;
			}
			lastTransit = transit;
		}
	}

	// writes a 24 byte report block at offset, returns false if nothing has been received yet
	public synchronized boolean fillInRTCP(byte[] data, int offset, long rtcpTS)
	{
		if (ssrc < 0 || data.length < offset + 24)
			return false;
		// Example: baseSeq 100 and maxSeq 199 give expected 100. With 95 received, lost is 5, held
		// between 0 and the signed maximum of the 24-bit field.
		long expected = maxSeq - baseSeq + 1;
		long lost = Math.max(0, Math.min(expected - received, 0x7FFFFF));
		long expectedInterval = expected - expectedPrior;
		long lostInterval = expectedInterval - (received - receivedPrior);
		expectedPrior = expected;
		receivedPrior = received;
		// Loss since the previous call, in 256ths: 5 lost of 100 expected gives (5 << 8) / 100 =
		// 12.
		int fraction = (expectedInterval == 0 || lostInterval <= 0) ? 0 : (int)((lostInterval << 8) / expectedInterval);

		long lsr = 0;
		long dlsr = 0;
		long now = System.currentTimeMillis();
		// A new rtcpTS from the caller restarts the delay clock; a negative one leaves the last
		// value in place.
		if (rtcpTS >= 0 && rtcpTS != lastSRTS)
		{
			lastSRTS = rtcpTS;
			lastSRTime = now;
		}
		if (lastSRTime >= 0)
		{
			lsr = lastSRTS & 0xFFFFFFFFL;
			// Delay since that report, in 1/65536 seconds: 500 ms gives 32768.
			dlsr = ((now - lastSRTime) * 65536) / 1000;
		}

		BufferUtils.longToByteArray(ssrc, data, offset, 4);
		data[offset + 4] = (byte)Math.min(fraction, 0xFF);
		BufferUtils.longToByteArray(lost, data, offset + 5, 3);
		BufferUtils.longToByteArray(maxSeq & 0xFFFFFFFFL, data, offset + 8, 4);
		BufferUtils.longToByteArray(((long)jitter) & 0xFFFFFFFFL, data, offset + 12, 4);
		BufferUtils.longToByteArray(lsr, data, offset + 16, 4);
		BufferUtils.longToByteArray(dlsr & 0xFFFFFFFFL, data, offset + 20, 4);
		return true;
	}
}
