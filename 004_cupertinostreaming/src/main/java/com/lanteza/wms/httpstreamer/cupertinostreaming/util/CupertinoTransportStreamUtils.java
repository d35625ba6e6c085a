/*
 * Builds the byte structures a live segment writer needs. createPESHeader produces the PES header,
 * writePES cuts header and payload into packets on one pid, and createTimestampID3Tag builds the
 * tag for packed audio. The estimate methods predict the added bytes before anything is written.
 * Every method is static and keeps no state, so the caller carries the continuity counter from one
 * writePES call to the next.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

import java.io.ByteArrayOutputStream;

/*
 * MPEG-2 transport stream packetization (ISO/IEC 13818-1): PES headers with PTS/DTS, 188 byte packets
 * with continuity counters and an adaptation field for PCR, random access and stuffing; and the ID3 tag
 * with the transport stream timestamp that starts a packed audio segment (RFC 8216 3.4).
 */
public class CupertinoTransportStreamUtils
{
	public static final int TS_PACKETLEN = 188;
	public static final int TS_PAYLOADLEN = 184;
	public static final int PES_HEADERLEN_PTS = 14;
	/**
	 * Both lengths are 9 fixed header bytes plus 5 bytes for PTS alone, or 10 bytes for PTS and
	 * DTS.
	 */
	public static final int PES_HEADERLEN_PTSDTS = 19;
	public static final long TIMESTAMP_MASK = 0x1FFFFFFFFL;

	// owner identifier of the ID3 PRIV frame that carries the timestamp of packed audio
	public static final String TIMESTAMP_OWNER = "com.apple.streaming.transportStreamTimestamp";

	// bytes that TS packetization adds to a PES payload of len bytes
	private static long estimateOverhead(int len, int pesHeaderLen, int afLen)
	{
		// For a non-video len of 1000, the 1000 + 14 = 1014 bytes need ceil(1014/184) = 6 packets,
		// so the overhead is 6 * 188 - 1000 = 128 bytes. The count includes stuffing as well as
		// headers.
		if (len <= 0)
			return 0;
		int total = len + pesHeaderLen + afLen;
		int packets = (total + TS_PAYLOADLEN - 1) / TS_PAYLOADLEN;
		return (long)packets * TS_PACKETLEN - len;
	}

	public static long estimatePacketizationOverheadOther(int len)
	{
		return estimateOverhead(len, PES_HEADERLEN_PTS, 0);
	}

	// video PES carry PTS and DTS and a PCR in the first packet
	public static long estimatePacketizationOverheadVideo(int len)
	{
		// The 8 bytes are the first packet's adaptation field when it carries a PCR: a length
		// byte, a flags byte and 6 PCR bytes, matching what writePES writes.
		return estimateOverhead(len, PES_HEADERLEN_PTSDTS, 8);
	}

	public static void writeTimestamp(byte[] buf, int pos, int prefix, long ts)
	{
		// Packs the 33 bit value into 5 bytes as groups of 3, 15 and 15 bits, each group followed
		// by a marker bit of 1, with the prefix nibble on top. Values wider than 33 bits wrap.
		ts &= TIMESTAMP_MASK;
		buf[pos] = (byte)((prefix << 4) | ((ts >> 29) & 0x0E) | 0x01);
		buf[pos + 1] = (byte)((ts >> 22) & 0xFF);
		buf[pos + 2] = (byte)(((ts >> 14) & 0xFE) | 0x01);
		buf[pos + 3] = (byte)((ts >> 7) & 0xFF);
		buf[pos + 4] = (byte)(((ts << 1) & 0xFE) | 0x01);
	}

	/*
	 * PES header for a payload of payloadLen bytes; dts < 0 or dts == pts leaves DTS out; a length that does
	 * not fit, or zeroLen, writes PES_packet_length 0 (allowed for video)
	 */
	public static byte[] createPESHeader(int streamId, int payloadLen, long pts, long dts, boolean zeroLen)
	{
		// A DTS that equals the PTS after masking is dropped, so callers may pass dts == pts for
		// frames without reordering.
		boolean hasDTS = dts >= 0 && (dts & TIMESTAMP_MASK) != (pts & TIMESTAMP_MASK);
		int headerDataLen = hasDTS ? 10 : 5;
		byte[] header = new byte[9 + headerDataLen];
		// Counts the bytes after the length field: 3 flag bytes, the header data and the payload,
		// for example 3 + 10 + 524 = 537.
		int pesLen = 3 + headerDataLen + payloadLen;
		if (zeroLen || pesLen > 0xFFFF)
			pesLen = 0;
		header[0] = 0;
		header[1] = 0;
		header[2] = 1;
		header[3] = (byte)streamId;
		header[4] = (byte)((pesLen >> 8) & 0xFF);
		header[5] = (byte)(pesLen & 0xFF);
		header[6] = (byte)0x84; // marker bits, data_alignment_indicator
		header[7] = (byte)(hasDTS ? 0xC0 : 0x80);
		header[8] = (byte)headerDataLen;
		writeTimestamp(header, 9, hasDTS ? 3 : 2, pts);
		if (hasDTS)
			writeTimestamp(header, 14, 1, dts);
		return header;
	}

	/*
	 * Splits a PES (header then payload) into TS packets on pid. The first packet carries the PCR (pcr >= 0)
	 * and the random access flag; the last packet is filled by adaptation field stuffing.
	 * Returns the continuity counter that follows.
	 */
	public static int writePES(ByteArrayOutputStream out, int pid, int cc, byte[] header, byte[] payload, int payloadOffset, int payloadLen, long pcr, boolean randomAccess)
	{
		int total = header.length + payloadLen;
		int pos = 0;
		byte[] packet = new byte[TS_PACKETLEN];
		while (pos < total)
		{
			boolean first = pos == 0;
			boolean withPCR = first && pcr >= 0;
			boolean withFlags = first && (withPCR || randomAccess);
			// Only the first packet reserves room here: 2 bytes (length and flags) when flags are
			// needed, plus 6 more for a PCR. Later packets reserve none.
			int afMin = withFlags ? 2 + (withPCR ? 6 : 0) : 0;
			int dataLen = Math.min(total - pos, TS_PAYLOADLEN - afMin);
			// Whatever the data does not fill becomes adaptation field, so every packet is exactly
			// 188 bytes. An afLen of 1 is just a length byte of 0 with no flags byte.
			int afLen = TS_PAYLOADLEN - dataLen; // adaptation field bytes including its length byte

			packet[0] = 0x47;
			packet[1] = (byte)((first ? 0x40 : 0x00) | ((pid >> 8) & 0x1F));
			packet[2] = (byte)(pid & 0xFF);
			// 0x30 signals an adaptation field plus payload and 0x10 signals payload only. The
			// counter goes up once per packet and wraps at 16.
			packet[3] = (byte)((afLen > 0 ? 0x30 : 0x10) | (cc & 0x0F));
			cc = (cc + 1) & 0x0F;

			int p = 4;
			if (afLen > 0)
			{
				packet[p++] = (byte)(afLen - 1);
				if (afLen > 1)
				{
					int afEnd = 4 + afLen;
					packet[p++] = (byte)((randomAccess && first ? 0x40 : 0x00) | (withPCR ? 0x10 : 0x00));
					if (withPCR)
					{
						long base = pcr & TIMESTAMP_MASK;
						packet[p++] = (byte)(base >> 25);
						packet[p++] = (byte)(base >> 17);
						packet[p++] = (byte)(base >> 9);
						packet[p++] = (byte)(base >> 1);
						packet[p++] = (byte)(((base & 0x01) << 7) | 0x7E);
						packet[p++] = 0;
					}
					while (p < afEnd)
						packet[p++] = (byte)0xFF;
				}
			}

			int copied = 0;
			while (copied < dataLen)
			{
				int at = pos + copied;
				if (at < header.length)
				{
					int n = Math.min(header.length - at, dataLen - copied);
					System.arraycopy(header, at, packet, p, n);
					p += n;
					copied += n;
				}
				else
				{
					int n = dataLen - copied;
					System.arraycopy(payload, payloadOffset + (at - header.length), packet, p, n);
					p += n;
					copied += n;
				}
			}
			pos += dataLen;
			// The packet array is reused, but the header, adaptation field and data together
			// overwrite all 188 bytes each time, so nothing carries over between packets.
			out.write(packet, 0, TS_PACKETLEN);
		}
		return cc;
	}

	// ID3v2.4 tag with a PRIV frame holding the 33 bit timestamp as 8 bytes big endian
	public static byte[] createTimestampID3Tag(long timecode90)
	{
		byte[] owner = TIMESTAMP_OWNER.getBytes();
		// The frame body is the owner, its zero terminator and 8 timestamp bytes. With the 44
		// character owner at one byte each, the body is 53 bytes, the frame 63 and the whole tag
		// 73.
		int frameBodyLen = owner.length + 1 + 8;
		int frameLen = 10 + frameBodyLen;
		byte[] tag = new byte[10 + frameLen];
		tag[0] = 'I';
		tag[1] = 'D';
		tag[2] = '3';
		tag[3] = 4;
		tag[4] = 0;
		tag[5] = 0;
		writeSyncSafe(tag, 6, frameLen);
		int p = 10;
		tag[p++] = 'P';
		tag[p++] = 'R';
		tag[p++] = 'I';
		tag[p++] = 'V';
		writeSyncSafe(tag, p, frameBodyLen);
		p += 4;
		tag[p++] = 0;
		tag[p++] = 0;
		System.arraycopy(owner, 0, tag, p, owner.length);
		p += owner.length;
		tag[p++] = 0;
		long ts = timecode90 & TIMESTAMP_MASK;
		for (int i = 7; i >= 0; i--)
			tag[p++] = (byte)((ts >> (i * 8)) & 0xFF);
		return tag;
	}

	private static void writeSyncSafe(byte[] buf, int pos, int value)
	{
		// Uses 7 bits per byte so that no byte has its top bit set. For example, 200 becomes 0, 0,
		// 1, 72, and values of 2^28 or more lose their high bits.
		buf[pos] = (byte)((value >> 21) & 0x7F);
		buf[pos + 1] = (byte)((value >> 14) & 0x7F);
		buf[pos + 2] = (byte)((value >> 7) & 0x7F);
		buf[pos + 3] = (byte)(value & 0x7F);
	}

	/*
	 * The tag that starts a packed audio segment (AAC, MP3, AC-3): the timestamp of its first sample
	 */
	public static byte[] getAudioID3TagHeader(long timecode90, int audioCodecId, MediaCodecInfoAudio codecInfoAudio, boolean isEncrypted)
	{
		return createTimestampID3Tag(timecode90);
	}
}
