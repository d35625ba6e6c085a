/*
 * Immutable holder: every value is fixed by the constructor, and the only derived value is where
 * the raw sample bytes begin inside the packet's FLV-style body.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.amf.AMFPacket;

/**
 * One packet read for an HTTP streaming chunk: the FLV style packet, its time in the track's time
 * scale, its sample number and sample description, and where the raw sample data starts in the packet data.
 */
public class MediaReaderH264Packet
{
	private AMFPacket packet = null;
	private long timecodeAlt = 0;
	private long sample = -1;
	private long sampleDesc = 0;
	private boolean keyFrame = false;

	public MediaReaderH264Packet(AMFPacket packet, long timecodeAlt, long sample, long sampleDesc, boolean keyFrame)
	{
		this.packet = packet;
		this.timecodeAlt = timecodeAlt;
		this.sample = sample;
		this.sampleDesc = sampleDesc;
		this.keyFrame = keyFrame;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	/**
	 * Needs a non-null packet, as does getDataOffset.
	 */
	public int getPacketType()
	{
		return packet.getType();
	}

	public long getTimecodeAlt()
	{
		return timecodeAlt;
	}

	public long getSample()
	{
		return sample;
	}

	public long getSampleDesc()
	{
		return sampleDesc;
	}

	public boolean isKeyFrame()
	{
		return keyFrame;
	}

	/**
	 * Size of the FLV header ahead of the sample data: 5 for AVC/HEVC video, 2 for AAC, 1 for other audio, 0 for data.
	 */
	public int getDataOffset()
	{
		byte[] data = packet.getData();
		int type = packet.getType();
		if (data == null || data.length == 0)
			return 0;
		// Tag type 9 is FLV video, with the codec id in the low nibble: a first byte of 0x17 gives
		// codec 7 and an offset of 5 (flags, packet type and a 3-byte composition time).
		if (type == 9)
		{
			int codec = data[0] & 0x0f;
			return (codec == 7 || codec == 12) ? 5 : 1;
		}
		// Tag type 8 is audio: sound format 10 in the high nibble, as in 0xAF, adds a packet type
		// byte, giving 2.
		if (type == 8)
			return ((data[0] >> 4) & 0x0f) == 10 ? 2 : 1;
		return 0;
	}
}
