/*
 * Works on raw MPEG-2 video bytes by scanning for 00 00 01 start codes. extractCodecBytes gathers
 * sequence headers plus the extension that directly follows each one, and decodeConfigBytes parses
 * such bytes bit by bit into an MPEG2CodecConfigInfo. formatPacket splits an RTP packet into one
 * packet per picture, sets each frame type from the picture coding type and, for multi-picture
 * packets, spreads timecodes by the frame rate. debugPacket prints the start codes it finds and
 * the last frame type.
 */
package com.lanteza.wms.media.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MPEG2Utils
{
	/**
	 * Indexed by the 4-bit aspect code; codes 0 and 1 give 0/0, which leaves display width equal
	 * to frame width, and codes 5 and up are outside the table and set nothing.
	 */
	public static final int[][] ff_mpeg2_aspect = { { 0, 0 }, { 0, 0 }, { 4, 3 }, { 16, 9 }, { 221, 100 } };

	public static final double[] ff_mpeg1_aspect =
	{
			0.0000, 1.0000, 0.6735, 0.7031, 0.7615, 0.8055, 0.8437, 0.8935, 0.9157, 0.9815, 1.0255, 1.0695, 1.0950, 1.1575, 1.2015 };

	/**
	 * Numerator and denominator pairs indexed by the 4-bit frame rate code; index 0 has
	 * denominator 0 and is rejected, and index 4 gives 30000/1001, about 29.97 fps.
	 */
	public static final int[][] ff_frame_rate_tab = { { 0, 0 }, { 24000, 1001 }, { 24, 1 }, { 25, 1 }, { 30000, 1001 }, { 30, 1 }, { 50, 1 }, { 60000, 1001 }, { 60, 1 } };

	public static byte[] extractCodecBytes(RTPPacket rtpPacket)
	{

		int size = rtpPacket.getSize();

		byte[] buf = rtpPacket.toArray();
		if (buf == null)
			return null;

		return extractCodecBytes(buf);
	}

	/**
	 * Each start code found closes the previous unit [idx1, idx2). A 0xB3 unit is always kept, and
	 * a 0xB5 unit is kept only when the unit just before it was 0xB3, since foundCodec is then
	 * reset. Any 0xB0-0xBF code, a picture code (0x00), slice 0x01 or slice 0xAF ends a unit. For
	 * example, a 12-byte B3, a 10-byte B5, then a GOP code yields 22 bytes. The result is null
	 * unless a B3 was seen.
	 */
	public static byte[] extractCodecBytes(byte[] buf)
	{
		if (buf == null)
			return null;

		int size = buf.length;

		int idx1 = -1;
		int idx2 = -1;

		boolean foundCodec = false;
		boolean foundHeader = false;

		List<PacketFragment> fragList = new ArrayList<PacketFragment>();
		int totalLen = 0;

		// Start codes beginning in the last five bytes are not matched, so the final unit found
		// runs on to the end of the buffer below.
		for (int i = 0; i < size - 5; i++)
		{
			if (buf[i + 0] == 0 && buf[i + 1] == 0 && buf[i + 2] == 1
					&& ((buf[i + 3] & 0xf0) == 0xb0 || buf[i + 3] == 0x00 || buf[i + 3] == 0x01 || buf[i + 3] == (byte) 0xaf))
			{
				idx2 = i;

				if (idx1 >= 0)
				{
					if (buf[idx1 + 0] == 0 && buf[idx1 + 1] == 0 && buf[idx1 + 2] == 1
							&& (buf[idx1 + 3] == (byte) 0xb3 || buf[idx1 + 3] == (byte) 0xb5))
					{
						if (buf[idx1 + 3] == (byte) 0xb3)
						{
							foundHeader = true;
						}

						if (buf[idx1 + 3] == (byte) 0xb3 || foundCodec)
						{
							fragList.add(new PacketFragment(buf, idx1, idx2 - idx1));
							totalLen += idx2 - idx1;
						}

						foundCodec = buf[idx1 + 3] == (byte) 0xb3 ? true : false;
					}
					else
					{
						foundCodec = false;
					}
				}

				idx1 = i;
			}
		}

		idx2 = size;

		if (idx1 >= 0 && buf[idx1 + 0] == 0 && buf[idx1 + 1] == 0 && buf[idx1 + 2] == 1 && (buf[idx1 + 3] == (byte) 0xb3 || buf[idx1 + 3] == (byte) 0xb5))
		{
			if (buf[idx1 + 3] == (byte) 0xb3)
			{
				foundHeader = true;
			}

			if (buf[idx1 + 3] == (byte) 0xb3 || foundCodec)
			{
				fragList.add(new PacketFragment(buf, idx1, idx2 - idx1));
				totalLen += idx2 - idx1;
			}
		}

		byte[] codecBytes = null;

		if (foundHeader && fragList.size() >= 1)
		{
			codecBytes = new byte[totalLen];
			int p = 0;
			for (PacketFragment pf : fragList)
			{
				System.arraycopy(pf.getBuffer(), pf.getOffset(), codecBytes, p, pf.getLen());
				p += pf.getLen();
			}
		}

		return codecBytes;
	}

	/**
	 * Every 00 00 01 B3 inside [offset, offset + size) is parsed, so a later header overwrites
	 * values from an earlier one. Bits after the code are read as 12-bit width, 12-bit height,
	 * 4-bit aspect code and 4-bit frame rate code. Then come the skipped fields and each optional
	 * 64-byte quantiser matrix, present when its flag bit is 1.
	 */
	public static MPEG2CodecConfigInfo decodeConfigBytes(byte[] buf, int offset, int size)
	{
		MPEG2CodecConfigInfo mpeg2Config = new MPEG2CodecConfigInfo();

		for (int i = 0; i < size - 5; i++)
		{
			if (buf[i + offset + 0] != 0 || buf[i + offset + 1] != 0 || buf[i + offset + 2] != 1 || buf[i + offset + 3] != (byte) 0xb3)
				continue;

			int len = size - (i + 4);
			if (len <= 0)
				break;

			byte[] extData = new byte[len];
			System.arraycopy(buf, i + offset + 4, extData, 0, extData.length);

			BitReader bs = new BitReader(extData);

			mpeg2Config.frameWidth = bs.getInt(12);
			mpeg2Config.frameHeight = bs.getInt(12);
			mpeg2Config.aspect_ratio_info = bs.getInt(4);
			if (mpeg2Config.aspect_ratio_info < ff_mpeg2_aspect.length)
			{
				mpeg2Config.aspect_num = ff_mpeg2_aspect[mpeg2Config.aspect_ratio_info][0];
				mpeg2Config.aspect_den = ff_mpeg2_aspect[mpeg2Config.aspect_ratio_info][1];
			}

			mpeg2Config.frame_rate_index = bs.getInt(4);
			if (mpeg2Config.frame_rate_index < ff_frame_rate_tab.length && ff_frame_rate_tab[mpeg2Config.frame_rate_index][1] > 0)
			{
				mpeg2Config.frameRate = (double) ff_frame_rate_tab[mpeg2Config.frame_rate_index][0] / (double) ff_frame_rate_tab[mpeg2Config.frame_rate_index][1];
			}

			bs.skip(29); // bit_rate + marker_bit + vbv_buffer_size

			bs.skip(1);

			if (bs.getInt(1) > 0)
				bs.skip(64 * 8);
			if (bs.getInt(1) > 0)
				bs.skip(64 * 8);

			if (bs.remaining() <= 0)
				break;

			// The 32-bit start code is read as two 16-bit halves; the extension is parsed only
			// when it directly follows the header as 00 00 01 B5 with extension id 1, and the id
			// is read only if the code matched.
			bs.getInt(16);
			if (bs.getInt(16) == 0x1B5 && bs.getInt(4) == 1)
			{
				mpeg2Config.escx = bs.getInt(1);
				mpeg2Config.profile = bs.getInt(3);
				mpeg2Config.level = bs.getInt(4);
				mpeg2Config.progressive = bs.getInt(1) > 0 ? true : false;
				// chroma_format

				bs.skip(2);

				int hSize2 = bs.getInt(2);
				// The 2-bit size extensions become bits 12 and 13; for example hSize2 = 1 with a
				// width of 1920 gives 4096 + 1920 = 6016.
				if (hSize2 > 0)
					mpeg2Config.frameWidth = (hSize2 << 12) | mpeg2Config.frameWidth;

				int vSize2 = bs.getInt(2);
				if (vSize2 > 0)
					mpeg2Config.frameHeight = (vSize2 << 12) | mpeg2Config.frameHeight;

				// Skips the bit rate extension, a marker, the VBV buffer size extension and the
				// low-delay flag to reach the frame rate extension codes.
				bs.skip(12);
				bs.skip(1);
				bs.skip(8);
				bs.skip(1);

				mpeg2Config.ext_frame_num = bs.getInt(2) + 1;
				mpeg2Config.ext_frame_den = bs.getInt(5) + 1;
			}
		}

		mpeg2Config.displayWidth = mpeg2Config.frameWidth;
		mpeg2Config.displayHeight = mpeg2Config.frameHeight;

		// Width is derived from height with integer division: 576 lines at 16:9 give 1024, and at
		// 221:100 give 1272.
		if (mpeg2Config.aspect_num > 0 && mpeg2Config.aspect_den > 0)
		{
			mpeg2Config.displayWidth = mpeg2Config.displayHeight * mpeg2Config.aspect_num / mpeg2Config.aspect_den;
		}

		return mpeg2Config;
	}

	/**
	 * Each offset's four bytes are looked up as a number in typeMap and labelled with their
	 * position. Picture headers at 00 00 01 00 skip the 10-bit temporal reference and read the
	 * 3-bit coding type, where 1 means keyframe and 3 or 4 means disposable. Only the last
	 * picture's type is substituted into the printed report.
	 */
	public static void debugPacket(RTPPacket rtpPacket)
	{

		int size = rtpPacket.getSize();

		byte[] buf = rtpPacket.toArray();
		if (buf == null)
			return;

		Map<Long, String> typeMap = new HashMap<Long, String>();

		typeMap.put(new Long(0x1b7), Base64.regionMatches(368 / 81, ""));
		typeMap.put(new Long(0x1b3), Base64.regionMatches(469 / 82, ""));
		typeMap.put(new Long(0x1b8), Base64.regionMatches(17 * 29, ""));
		typeMap.put(new Long(0x100), Base64.regionMatches(59 * 55, ""));
		typeMap.put(new Long(0x101), JSON.subSequence("", 38 - 57));
		typeMap.put(new Long(0x1af), JSON.subSequence("", 14 - -58));
		typeMap.put(new Long(0x1b5), JSON.subSequence("", 497 / 134));
		typeMap.put(new Long(0x1b2), Base64.regionMatches(-18 - -6, ""));

		StringBuffer sb = new StringBuffer();

		sb.append(JSON.subSequence("", 6 + 52) + rtpPacket.getTimecode() + Base64.regionMatches(513 / 93, "") + rtpPacket.getTimeoffset() + Base64.regionMatches(79 + 71, ""));

		int nalType = 2;

		for (int i = 0; i < size - 3; i++)
		{
			long check = BufferUtils.byteArrayToLong(buf, i, 4);
			String type = typeMap.get(new Long(check));
			if (type != null)
			{
				sb.append(type + JSON.subSequence("", -55 - -62) + i + "\n");
			}

			boolean is_nal = (buf[i + 0] == 0x00 && buf[i + 1] == 0x00 && buf[i + 2] == 0x01);
			if (is_nal && buf[i + 3] == 0x00)
			{
				BitReader bs = new BitReader(buf, i + 4, buf.length - (i + 4));

				bs.skip(10);
				int pt = bs.getInt(3);
				if (pt == 1)
				{
					nalType = FLVUtils.FRAME_KEYFRAME;
				}
				else if (pt == 3 || pt == 4)
				{
					nalType = FLVUtils.FRAME_DISPOSABLE;
				}
			}
		}

		sb.append(JSON.subSequence("", 25 * 9));

		System.out.println(sb.toString().replace(JSON.subSequence("", 18 + 51), FLVUtils.frameTypeToString(nalType)));
	}

	static long pendingTimecode = -1;

	/**
	 * Returns an empty list for a null buffer and a list holding the input packet itself when only
	 * one picture counts. Otherwise each packet is a clone covering the bytes from one counted
	 * picture to the next.
	 */
	public static List<RTPPacket> formatPacket(RTPPacket rtpPacket, long timeCode)
	{
		long topTimecode = timeCode;

		List<RTPPacket> rtpPackets = new ArrayList<RTPPacket>();

		int size = rtpPacket.getSize();

		byte[] buf = rtpPacket.toArray();
		if (buf == null)
			return rtpPackets;

		int frameRateIdx = 0;
		int frame_rate_numerator = 0;
		int frame_rate_denominator = 0;

		int nalType = 2;
		boolean is_nal = false;

		boolean seenSeq = false;
		boolean seenESeq = false;
		boolean seenESeqB = false;
		boolean seenESeqE = false;

		int nalCount = 0;
		int lastNALStart = 0;
		int curNALStart = -1;

		// Steps three bytes at a time, since one of a start code's 00 00 01 bytes must land on a
		// probed position with value at most 1; the inner loop then backs up to two bytes to align
		// i on the code.
		for (int i = 0; i < size - 3; i += 3)
		{
			if ((buf[i] & 0xff) > 1)
				continue;

			is_nal = false;

			for (int k = 0; k <= 2; k++)
			{
				if (i < k)
					break;

				if (buf[i - k + 0] == 0x00 && buf[i - k + 1] == 0x00 && buf[i - k + 2] == 0x01)
				{
					i -= k;
					is_nal = true;
					break;
				}
			}

			if (!is_nal)
				continue;

			if (buf[i + 0] == 0x00 && buf[i + 1] == 0x00 && (buf[i + 2] == 0x01) && buf[i + 3] == (byte) 0xb3)
			{
				if (size - i >= 8)
				{
					// Header byte 7 holds the aspect code in its high nibble and the frame rate
					// code in its low nibble, after 24 bits of width and height.
					frameRateIdx = buf[i + 7] & 0xf;
					if (frameRateIdx < ff_frame_rate_tab.length)
					{
						frame_rate_numerator = ff_frame_rate_tab[frameRateIdx][0];
						frame_rate_denominator = ff_frame_rate_tab[frameRateIdx][1];
					}
				}
				// Remembering the sequence header lets the next emitted packet start there: with a
				// header at 0 and pictures at 40 and 200, the first packet covers bytes 0 to 200.
				curNALStart = i;
			}

			if (buf[i + 0] == 0x00 && buf[i + 1] == 0x00 && (buf[i + 2] == 0x01) && buf[i + 3] == (byte) 0xb5)
			{
				int extID = 0;

				if (size - i >= 5)
				{
					extID = (byte) ((buf[i + 4] >> 4) & 0xf);
				}

				if (extID == 0x1)
				{
					if (size - i >= 6)
					{
						byte profileX = (byte) ((buf[i + 4] >> 3) & 0x1);
						byte profileN = (byte) (buf[i + 4] & 0x7);
						byte level = (byte) ((buf[i + 5] >> 4) & 0xf);
						byte progSeq = (byte) ((buf[i + 5] >> 3) & 0x1);
					}
				}
				else if (extID == 0x8)
				{
					// In a picture coding extension, picture_structure sits in the low 2 bits of
					// byte 6 after 4 id bits, 16 f_code bits and 2 DC precision bits.
					if (size - i >= 9)
					{
						int tmp = 4;

						tmp += 1;
						tmp += 1;
						// picture_structure: 1 = top field, 2 = bottom field, 3 = frame
						byte pictureStructure = (byte) ((buf[i + tmp]) & 0x3);

						tmp += 1;
						tmp += 1;
						byte progressiveFrame = (byte) ((buf[i + tmp] >> 7) & 0x1);

						if (pictureStructure == 0x01)
							seenESeq = true;
						else if (pictureStructure == 0x02)
							seenESeqB = true;
						else
							seenESeqE = true;
					}
				}
			}

			// The 3-bit picture coding type follows the 10-bit temporal reference, so it is bits 3
			// to 5 of byte 5.
			if (buf[i + 0] == 0x00 && buf[i + 1] == 0x00 && buf[i + 2] == 0x01 && buf[i + 3] == 0x00)
			{
				int picNalType = 2;
				if (size - i >= 6)
				{
					byte tmp = buf[i + 5];
					int pt = (tmp >> 3) & 0x07;
					if (pt == 1)
					{
						picNalType = FLVUtils.FRAME_KEYFRAME;
					}
					else if (pt == 3 || pt == 4)
					{
						picNalType = FLVUtils.FRAME_DISPOSABLE;
					}
				}

				// a single field picture waits for its second field
				if (!seenESeqE && (!seenESeq && !seenESeqB || (!seenESeq || !seenESeqB)) && (seenESeqE || seenESeq || seenESeqB))
					continue;

				nalCount++;

				if (nalCount > 1)
				{
					RTPPacket newPacket = rtpPacket.clone();

					if (curNALStart >= 0)
						lastNALStart = curNALStart;
					curNALStart = -1;

					newPacket.setFrameType(nalType);
					newPacket.clearFragments();
					newPacket.addFragment(new PacketFragment(buf, lastNALStart, i - lastNALStart));
					
					rtpPackets.add(newPacket);

				}

				// Clearing the flags here ties each field check to only the extensions seen since
				// the last counted picture.
				seenESeq = seenESeqB = seenESeqE = false;

				nalType = picNalType;
				lastNALStart = i;
			}

		}

		if (nalCount == 1)
		{
			rtpPacket.setFrameType(nalType);
			rtpPacket.clearFragments();
			rtpPacket.addFragment(new PacketFragment(buf, 0, size));
			rtpPackets.add(rtpPacket);
		}
		else if (nalCount > 1)
		{
			RTPPacket newPacket = rtpPacket.clone();
			newPacket.setFrameType(nalType);
			newPacket.clearFragments();
			newPacket.addFragment(new PacketFragment(buf, lastNALStart, size - lastNALStart));
			rtpPackets.add(newPacket);

			// Without a valid frame rate code in this packet, 25 fps is assumed.
			if (frame_rate_numerator <= 0 || frame_rate_denominator <= 0)
			{
				frame_rate_numerator = 25;
				frame_rate_denominator = 1;
			}

			int count = 0;

			// Index 0 keeps the source timecode. Packet i is placed i frame intervals later, and a
			// non-disposable packet followed by disposable ones gets a composition offset of count
			// + 1 more intervals. At 25 fps with I, P, B, B and base 1000 ms, the P gets 1040 ms
			// with offset 120 and the Bs get 1080 and 1120 ms with offset 0.
			for (int i = rtpPackets.size() - 1; i >= 1; i--)
			{
				newPacket = rtpPackets.get(i);
				nalType = newPacket.getFrameType();

				long newTopTimecode = topTimecode + (i * frame_rate_denominator * 1000 / frame_rate_numerator);
				long newTimecode = newTopTimecode;

				if (nalType == FLVUtils.FRAME_DISPOSABLE)
				{
					count++;
				}
				else
				{
					newTimecode = topTimecode + ((i + (count > 0 ? count + 1 : 0)) * frame_rate_denominator * 1000 / frame_rate_numerator);
					count = 0;
				}

				newPacket.setTimecodeMillis(newTopTimecode);
				newPacket.setTimeoffset(newTimecode - newTopTimecode);
			}
		}

		return rtpPackets;
	}
	
	// formats a single packet
	public static boolean formatPacket(RTPPacket rtpPacket, byte[] packetData)
	{
		int size = rtpPacket.getSize();

		byte[] buf = rtpPacket.toArray();
		if (buf == null)
			return false;

		int nalType = 2;

		for (int i = 0; i < size - 5; i++)
		{
			if (buf[i + 0] == 0x00 && buf[i + 1] == 0x00 && buf[i + 2] == 0x01 && buf[i + 3] == 0x00)
			{
				nalType = 2;
				if (size - i >= 6)
				{
					byte tmp = buf[i + 5];
					int pt = (tmp >> 3) & 0x07;
					if (pt == 1)
					{
						nalType = FLVUtils.FRAME_KEYFRAME;
					}
					else if (pt == 3 || pt == 4)
					{
						nalType = FLVUtils.FRAME_DISPOSABLE;
					}
				}
				
				break;
			}
		}

		rtpPacket.setFrameType(nalType);
		rtpPacket.clearFragments();
		rtpPacket.addFragment(new PacketFragment(buf, 0, size));

		return true;
	}
}
