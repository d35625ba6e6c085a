/*
 * Finds and parses MPEG-4 Visual configuration headers and tags frames. extractCodecBytes cuts the
 * header run out of a stream. decodeConfigBytes reads profile, level, size, aspect ratio and frame
 * rate from such a run. formatPacket gives an RTP packet a frame type taken from its first VOP and
 * rewraps its bytes as a single fragment. All three find headers by scanning byte by byte for 00
 * 00 01 prefixes.
 */
package com.lanteza.wms.media.mpeg4;

import com.lanteza.util.BitReader;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

/*
 * MPEG-4 Visual (ISO/IEC 14496-2) configuration headers: visual object sequence (B0),
 * visual object (B5), video object (00-1F) and video object layer (20-2F); frames start at a VOP (B6)
 */
public class MPEG4Utils
{
	/**
	 * Pixel aspect num:den by aspect_ratio_info code 0 to 5, with code 0 mapped to 1:1; codes 6 to
	 * 14 are not covered, and 15 carries its own values.
	 */
	private static final int[][] PIXEL_ASPECT = {{1, 1}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}};

	private static boolean isStartCode(byte[] buf, int i)
	{
		return buf[i] == 0 && buf[i + 1] == 0 && buf[i + 2] == 1;
	}

	private static boolean isConfigCode(int code)
	{
		// Sequence, user data and visual object headers, plus every code from 00 to 2F, which
		// covers video object and video object layer starts.
		return code == 0xB0 || code == 0xB2 || code == 0xB5 || code <= 0x2F;
	}

	public static byte[] extractCodecBytes(RTPPacket rtpPacket)
	{
		return extractCodecBytes(rtpPacket.toArray());
	}

	/*
	 * the configuration headers before the first VOP or group of VOPs; null without a video object layer
	 */
	public static byte[] extractCodecBytes(byte[] buf)
	{
		if (buf == null)
			return null;
		int start = -1;
		int end = buf.length;
		boolean foundVOL = false;
		for (int i = 0; i + 3 < buf.length; i++)
		{
			if (!isStartCode(buf, i))
				continue;
			int code = buf[i + 3] & 0xFF;
			// A VOP or group-of-VOP start seen before any config header is skipped, and the first
			// one after it ends the run; without one the run extends to the end of the buffer.
			if (code == 0xB6 || code == 0xB3)
			{
				if (start >= 0)
				{
					end = i;
					break;
				}
			}
			else if (isConfigCode(code))
			{
				if (start < 0)
					start = i;
				if (code >= 0x20 && code <= 0x2F)
					foundVOL = true;
			}
		}
		// For example B0, B5, 00 and 20 headers followed by B6 yield the bytes from the B0 prefix
		// up to, not including, the B6 prefix; a run with no 20 to 2F code yields null.
		if (start < 0 || !foundVOL)
			return null;
		byte[] codecBytes = new byte[end - start];
		System.arraycopy(buf, start, codecBytes, 0, codecBytes.length);
		return codecBytes;
	}

	/*
	 * profile and level from the visual object sequence, sizes, aspect and frame rate from the video object layer
	 */
	public static MPEG4CodecConfigInfo decodeConfigBytes(byte[] buf, int offset, int size)
	{
		MPEG4CodecConfigInfo info = new MPEG4CodecConfigInfo();
		// Any exception from the scan or the bit reading is dropped, and info comes back with
		// whatever was set before it.
		try
		{
			for (int i = offset; i + 4 < offset + size; i++)
			{
				if (!isStartCode(buf, i))
					continue;
				int code = buf[i + 3] & 0xFF;
				if (code == 0xB0)
				{
					// The byte after B0 splits into profile and level nibbles, for example 0xF5
					// into profile 15, level 5.
					info.profile_and_level_indication = buf[i + 4] & 0xFF;
					info.profile = info.profile_and_level_indication >> 4;
					info.level = info.profile_and_level_indication & 0x0F;
				}
				else if (code >= 0x20 && code <= 0x2F)
				{
					// The reader starts after the four byte start code; only the first VOL is
					// decoded, and a B0 after it is not read.
					decodeVOL(info, new BitReader(buf, i + 4, offset + size - (i + 4)));
					break;
				}
			}
		}
		catch (Exception e)
		{
		}
		return info;
	}

	// video_object_layer() up to the size and interlace flags (14496-2 6.2.3)
	private static void decodeVOL(MPEG4CodecConfigInfo info, BitReader reader)
	{
		reader.getInt(1); // random_accessible_vol
		info.vo_type = reader.getInt(8);
		info.vo_ver_id = 1;
		if (reader.getInt(1) > 0) // is_object_layer_identifier
		{
			info.vo_ver_id = reader.getInt(4);
			reader.getInt(3); // video_object_layer_priority
		}
		info.aspect_ratio_info = reader.getInt(4);
		if (info.aspect_ratio_info == 15)
		{
			info.aspect_ratio_info_num = reader.getInt(8);
			info.aspect_ratio_info_den = reader.getInt(8);
		}
		else if (info.aspect_ratio_info < PIXEL_ASPECT.length)
		{
			info.aspect_ratio_info_num = PIXEL_ASPECT[info.aspect_ratio_info][0];
			info.aspect_ratio_info_den = PIXEL_ASPECT[info.aspect_ratio_info][1];
		}
		info.vol_control_parameters = reader.getInt(1);
		if (info.vol_control_parameters > 0)
		{
			reader.getInt(3); // chroma_format, low_delay
			if (reader.getInt(1) > 0) // vbv_parameters
			{
				reader.getInt(32); // bit rate, markers
				reader.getInt(19); // vbv buffer size, marker
				reader.getInt(12);
				reader.getInt(16); // vbv occupancy, markers
			}
		}
		info.shape = reader.getInt(2);
		if (info.shape == 3 && info.vo_ver_id != 1)
			reader.getInt(4); // video_object_layer_shape_extension
		reader.getInt(1); // marker
		info.time_base_den = reader.getInt(16); // vop_time_increment_resolution
		reader.getInt(1); // marker
		info.fixed_vop_rate = reader.getInt(1);
		if (info.fixed_vop_rate > 0)
		{
			// bits is the smallest count with 2^bits at least the resolution: 30000 needs 15 bits,
			// and a fixed increment of 1001 then gives 30000 / 1001 = 29.97 fps. An increment of 0
			// leaves frameRate unset.
			int bits = 1;
			while ((1 << bits) < info.time_base_den)
				bits++;
			info.time_base_num = reader.getInt(bits);
			if (info.time_base_num > 0)
				info.frameRate = (double)info.time_base_den / info.time_base_num;
		}
		// Only rectangular shapes carry a size; other shapes leave width and height at their
		// earlier values.
		if (info.shape == 0) // rectangular
		{
			reader.getInt(1);
			info.frameWidth = reader.getInt(13);
			reader.getInt(1);
			info.frameHeight = reader.getInt(13);
			reader.getInt(1);
			// The bit read is the interlaced flag, so 0 becomes progressive_frame 1.
			info.progressive_frame = reader.getInt(1) == 0 ? 1 : 0; // interlaced
		}
		info.displayWidth = info.frameWidth;
		info.displayHeight = info.frameHeight;
		// Only the width is scaled, with integer division: 720 at 12:11 gives 785.
		if (info.aspect_ratio_info_num > 0 && info.aspect_ratio_info_den > 0)
			info.displayWidth = info.frameWidth * info.aspect_ratio_info_num / info.aspect_ratio_info_den;
	}

	/*
	 * sets the FLV frame type from the VOP coding type (I key frame, B disposable); false without a VOP
	 */
	public static boolean formatPacket(RTPPacket rtpPacket, byte[] codecConfig)
	{
		int size = rtpPacket.getSize();
		byte[] buf = rtpPacket.toArray();
		if (buf == null)
			return false;
		int frameType = -1;
		for (int i = 0; i + 4 < size; i++)
		{
			if (isStartCode(buf, i) && (buf[i + 3] & 0xFF) == 0xB6)
			{
				// The top two bits of the byte after B6 are vop_coding_type, and & 0x03 cancels
				// the byte's sign extension. So 0x80 gives -128 >> 6 = -2, masked to 2, a B-VOP
				// and frame type 3. P and S types give 2.
				int codingType = (buf[i + 4] >> 6) & 0x03;
				frameType = (codingType == 0) ? 1 : ((codingType == 2) ? 3 : 2);
				break;
			}
		}
		if (frameType < 0)
			return false;
		rtpPacket.setFrameType(frameType);
		// The old fragments are cleared and the first size bytes of toArray become the packet's
		// only fragment.
		rtpPacket.clearFragments();
		rtpPacket.addFragment(new PacketFragment(buf, 0, size));
		return true;
	}
}
