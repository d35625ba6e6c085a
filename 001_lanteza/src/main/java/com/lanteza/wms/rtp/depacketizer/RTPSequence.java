/*
 * The first packet sets the counter; each later one adds the signed 16-bit step from the last
 * value.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

// extends the 16 bit RTP sequence number of each packet to a 64 bit counter that survives rollover (RFC 3550 A.1)
public class RTPSequence
{
	private long value = -1;

	public void handleRTPPacket(RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
		if (length < 4)
			return;
		int seq = ((buffer[offset + 2] & 0xFF) << 8) | (buffer[offset + 3] & 0xFF);
		if (value < 0)
		{
			value = seq;
			return;
		}
		int last = (int)(value & 0xFFFF);
		int delta = (seq - last) & 0xFFFF;
		// Steps of 0x8000 or more count as backwards: last 10 and seq 65530 give -16, while last
		// 65535 and seq 2 give +3.
		if (delta >= 0x8000)
			delta -= 0x10000;
		value += delta;
	}

	public long longValue()
	{
		return value;
	}
}
