/*
 * Helpers for HDS output: one gives the byte length of a zero-terminated string in an abst box,
 * the other turns a packet holder into a complete FLV tag.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;

public class SanJoseUtilities
{
	// bytes a string takes in an abst box: its bytes and the terminating zero
	public static int getABSTStringLength(String str)
	{
		// A null string counts as empty but still takes one byte for the terminator; getBytes()
		// encodes with the platform default charset.
		return (str == null ? 0 : str.getBytes().length) + 1;
	}

	// a packet as an FLV tag, the form of the samples in an F4F fragment's mdat:
	// type, data size (3), timestamp (3 + 1 extended), stream ID (3), data, previous tag size (4)
	public static byte[] holderToRTMPBlock(SanJosePacketHolder holder)
	{
		AMFPacket packet = holder.getPacket();
		// Callers must handle null, which comes back when the holder has no packet or the packet
		// has no data.
		if (packet == null || packet.getData() == null)
			return null;

		int len = packet.getSize();
		long timecode = holder.getTimecode();
		// The block is an 11-byte header, then the data, then a 4-byte trailer; the stream ID
		// bytes 8 to 10 stay zero from the array's initialization.
		byte[] block = new byte[11 + len + 4];

		block[0] = (byte)holder.getType();
		block[1] = (byte)((len >> 16) & 0xff);
		block[2] = (byte)((len >> 8) & 0xff);
		block[3] = (byte)(len & 0xff);
		block[4] = (byte)((timecode >> 16) & 0xff);
		block[5] = (byte)((timecode >> 8) & 0xff);
		block[6] = (byte)(timecode & 0xff);
		// FLV puts the top timestamp byte after the lower three, so timecode 0x01020304 is written
		// as 02 03 04 01.
		block[7] = (byte)((timecode >> 24) & 0xff);
		System.arraycopy(packet.getData(), 0, block, 11, len);

		// The trailer repeats the header plus data size: a 5-byte body gives 16.
		int tagSize = len + 11;
		block[11 + len] = (byte)((tagSize >> 24) & 0xff);
		block[12 + len] = (byte)((tagSize >> 16) & 0xff);
		block[13 + len] = (byte)((tagSize >> 8) & 0xff);
		block[14 + len] = (byte)(tagSize & 0xff);
		return block;
	}
}
