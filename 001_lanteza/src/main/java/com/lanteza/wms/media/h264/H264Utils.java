/*
 * Parses and rewrites H.264 data in three forms: avcC configuration records, length prefixed NAL
 * units and start code delimited streams. Decoding runs decodeAVCC, then breakApartAVCC, then
 * decodeSPS, filling one H264CodecConfigInfo. The frame walkers all step through NAL units the
 * same way, reading a length prefix of nalUnitLen bytes and, in most of them, stopping at a zero
 * or overlong length. Other methods build an avcC, SmoothStreaming private data or start code
 * delimited output from parameter sets and frames, and escape or unescape emulation prevention
 * bytes.
 */
package com.lanteza.wms.media.h264;

import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/*
 * H.264 helpers written from ISO/IEC 14496-10 (NAL units, SPS) and 14496-15 (avcC)
 */
public class H264Utils
{
	// sample aspect ratios by aspect_ratio_idc (14496-10 Table E-1)
	public static final int[][] pixel_aspect = {{0, 1}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}, {24, 11}, {20, 11}, {32, 11}, {80, 33}, {18, 11}, {15, 11}, {64, 33}, {160, 99}, {4, 3}, {3, 2}, {2, 1}};

	/**
	 * isValidProfile accepts only these; the chroma format branch of decodeSPS lists the same
	 * values without the first three.
	 */
	private static final int[] PROFILES = {66, 77, 88, 100, 110, 122, 244, 44, 83, 86, 118, 128, 138, 139, 134, 135};

	// level_idc, MaxMBPS, MaxFS, MaxBR (kbit/s) (14496-10 Table A-1)
	private static final int[][] LEVELS = {{10, 1485, 99, 64}, {9, 1485, 99, 128}, {11, 3000, 396, 192}, {12, 6000, 396, 384}, {13, 11880, 396, 768}, {20, 11880, 396, 2000}, {21, 19800, 792, 4000}, {22, 20250, 1620, 4000}, {30, 40500, 1620, 10000}, {31, 108000, 3600, 14000}, {32, 216000, 5120, 20000}, {40, 245760, 8192, 20000}, {41, 245760, 8192, 50000}, {42, 522240, 8704, 50000}, {50, 589824, 22080, 135000}, {51, 983040, 36864, 240000}, {52, 2073600, 36864, 240000}, {60, 4177920, 139264, 240000}, {61, 8355840, 139264, 480000}, {62, 16711680, 139264, 800000}};

	public static boolean isValidProfile(int profileIDC)
	{
		for (int profile : PROFILES)
		{
			if (profile == profileIDC)
				return true;
		}
		return false;
	}

	public static boolean isValidLevel(int levelIDC)
	{
		for (int[] level : LEVELS)
		{
			if (level[0] == levelIDC)
				return true;
		}
		return false;
	}

	public static String profileIDCToString(int profileIDC)
	{
		switch (profileIDC)
		{
			case 66:
				return "Baseline";
			case 77:
				return "Main";
			case 88:
				return "Extended";
			case 100:
				return "High";
			case 110:
				return "High 10";
			case 122:
				return "High 4:2:2";
			case 244:
				return "High 4:4:4";
		}
		return "" + profileIDC;
	}

	public static String levelIDCToString(int levelIDC)
	{
		// Level 9 is level 1b; the rest split into tens and units, e.g. 31 gives "3.1".
		if (levelIDC == 9)
			return "1b";
		return (levelIDC / 10) + "." + (levelIDC % 10);
	}

	/*
	 * lowest level whose frame size, macroblock rate and bit rate (bit/s) limits hold the stream
	 */
	public static int estimateLevel(int width, int height, double frameRate, int bitrate)
	{
		// Width and height round up to whole 16x16 macroblocks, e.g. 1280x720 at 30 fps is 80 * 45
		// = 3600 macroblocks and 108000 per second.
		int frameSize = ((width + 15) / 16) * ((height + 15) / 16);
		double mbRate = frameSize * frameRate;
		for (int[] level : LEVELS)
		{
			// Rows are tried in table order and the first meeting all three limits wins, skipping
			// 9; for the 1280x720 case at 5000000 bit/s, level 30 fails MaxFS 1620 and level 31
			// fits with 3600, 108000 and 5000 <= 14000.
			if (level[0] != 9 && frameSize <= level[2] && mbRate <= level[1] && bitrate / 1000 <= level[3])
				return level[0];
		}
		// A stream that fits no row gets 52.
		return 52;
	}

	public static String nalUnitTypeToStr(int nalUnitType)
	{
		switch (nalUnitType)
		{
			case 1:
				return "slice";
			case 5:
				return "IDR";
			case 6:
				return "SEI";
			case 7:
				return "SPS";
			case 8:
				return "PPS";
			case 9:
				return "AUD";
		}
		return "" + nalUnitType;
	}

	/*
	 * drops the emulation prevention bytes (00 00 03 -> 00 00)
	 */
	public static byte[] nalUnescape(byte[] data, int offset, int len)
	{
		// Counts consecutive zero bytes; an 03 after two or more zeros is dropped and resets the
		// count, so 00 00 03 00 becomes 00 00 00.
		ByteArrayOutputStream out = new ByteArrayOutputStream(len);
		int zeros = 0;
		for (int i = 0; i < len; i++)
		{
			int b = data[offset + i] & 0xFF;
			if (zeros >= 2 && b == 0x03)
			{
				zeros = 0;
				continue;
			}
			zeros = (b == 0) ? zeros + 1 : 0;
			out.write(b);
		}
		return out.toByteArray();
	}

	public static boolean needsNALEscape(byte[] data, int offset, int len)
	{
		int zeros = 0;
		for (int i = 0; i < len; i++)
		{
			int b = data[offset + i] & 0xFF;
			// Uses the same test as nalEscape, so it is true exactly when nalEscape would insert a
			// byte.
			if (zeros >= 2 && b <= 0x03)
				return true;
			zeros = (b == 0) ? zeros + 1 : 0;
		}
		return false;
	}

	/*
	 * inserts an emulation prevention byte after two zero bytes followed by a byte up to 03
	 */
	public static byte[] nalEscape(byte[] data, int offset, int len)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(len + 16);
		int zeros = 0;
		for (int i = 0; i < len; i++)
		{
			int b = data[offset + i] & 0xFF;
			// After the inserted 03 the count restarts from the current byte, e.g. 00 00 01
			// becomes 00 00 03 01 and five zeros become 00 00 03 00 00 03 00.
			if (zeros >= 2 && b <= 0x03)
			{
				out.write(0x03);
				zeros = 0;
			}
			zeros = (b == 0) ? zeros + 1 : 0;
			out.write(b);
		}
		return out.toByteArray();
	}

	public static H264CodecConfigInfo decodeAVCC(byte[] data)
	{
		return decodeAVCC(data, 0);
	}

	/*
	 * avcC (14496-15 5.2.4.1) at offset: NAL length size from its header, the rest from its first SPS
	 */
	public static H264CodecConfigInfo decodeAVCC(byte[] data, int offset)
	{
		H264CodecConfigInfo info = new H264CodecConfigInfo();
		try
		{
			// Bytes 1 to 3 of the record are profile, compatibility and level; the low two bits of
			// byte 4 are the length size minus one, e.g. FF gives 4 byte prefixes.
			info.profileIDC = data[offset + 1] & 0xFF;
			info.profileCompatibility = data[offset + 2] & 0xFF;
			info.levelIDC = data[offset + 3] & 0xFF;
			info.nalUnitLen = (data[offset + 4] & 0x03) + 1;
			// Everything from offset to the end of the array is taken as the record, and SPS
			// values, when an SPS is found, overwrite the header bytes read above.
			H264CodecConfigParts parts = breakApartAVCC(data, offset, data.length - offset);
			if (parts.sps != null)
				decodeSPS(info, parts.sps, 0, parts.sps.length);
		}
		catch (Exception e)
		{
			// Any exception, such as reading past a short record, is logged and the partly filled
			// info is still returned.
			WMSLoggerFactory.getLogger(H264Utils.class).error("decodeAVCC", e);
		}
		return info;
	}

	/*
	 * seq_parameter_set_rbsp (14496-10 7.3.2.1.1) with its NAL header byte: size, cropping, aspect and timing
	 */
	public static void decodeSPS(H264CodecConfigInfo info, byte[] data, int offset, int len)
	{
		// The SPS is unescaped first because exp-Golomb fields can run across emulation prevention
		// bytes; the reader then starts at the NAL header byte.
		byte[] rbsp = nalUnescape(data, offset, len);
		BitReader reader = new BitReader(rbsp, 0, rbsp.length);
		reader.getInt(8); // NAL header
		info.profileIDC = reader.getInt(8);
		info.profileCompatibility = reader.getInt(8);
		info.levelIDC = reader.getInt(8);
		reader.readExpGolomb(); // seq_parameter_set_id
		int chromaFormatIDC = 1;
		int separateColourPlane = 0;
		switch (info.profileIDC)
		{
			// Only these profiles carry chroma_format_idc and the fields after it; others keep
			// chroma format 1 (4:2:0) without separate colour planes.
			case 100: case 110: case 122: case 244: case 44: case 83: case 86: case 118: case 128: case 138: case 139: case 134: case 135:
			{
				chromaFormatIDC = reader.readExpGolomb();
				if (chromaFormatIDC == 3)
					separateColourPlane = reader.getInt(1);
				reader.readExpGolomb(); // bit_depth_luma_minus8
				reader.readExpGolomb(); // bit_depth_chroma_minus8
				reader.getInt(1); // qpprime_y_zero_transform_bypass_flag
				if (reader.getInt(1) > 0) // seq_scaling_matrix_present_flag
				{
					// Scaling lists are parsed only to move the reader past them: 8 lists, or 12
					// with chroma format 3, the first 6 with 16 entries and the rest with 64.
					for (int i = 0; i < (chromaFormatIDC != 3 ? 8 : 12); i++)
					{
						if (reader.getInt(1) == 0) // seq_scaling_list_present_flag
							continue;
						int lastScale = 8;
						int nextScale = 8;
						for (int j = 0; j < (i < 6 ? 16 : 64) && nextScale != 0; j++)
						{
							// A list stops early once nextScale reaches 0; adding 256 before the
							// modulo keeps negative deltas in 0 to 255, e.g. last 8 with delta -10
							// gives 254.
							nextScale = (lastScale + reader.readExpGolombSigned() + 256) % 256;
							lastScale = (nextScale == 0) ? lastScale : nextScale;
						}
					}
				}
				break;
			}
		}
		reader.readExpGolomb(); // log2_max_frame_num_minus4
		int picOrderCntType = reader.readExpGolomb();
		if (picOrderCntType == 0)
			reader.readExpGolomb(); // log2_max_pic_order_cnt_lsb_minus4
		else if (picOrderCntType == 1)
		{
			reader.getInt(1); // delta_pic_order_always_zero_flag
			reader.readExpGolombSigned(); // offset_for_non_ref_pic
			reader.readExpGolombSigned(); // offset_for_top_to_bottom_field
			// num_ref_frames_in_pic_order_cnt_cycle; each signed offset in the cycle is read and
			// discarded.
			long cycle = reader.readExpGolomb();
			for (long i = 0; i < cycle; i++)
				reader.readExpGolombSigned(); // offset_for_ref_frame
		}
		reader.readExpGolomb(); // max_num_ref_frames
		reader.getInt(1); // gaps_in_frame_num_value_allowed_flag
		// Both fields are coded minus one; the height is in map units, which are macroblock pairs
		// when frame_mbs_only_flag is 0.
		int widthInMbs = reader.readExpGolomb() + 1;
		int heightInMapUnits = reader.readExpGolomb() + 1;
		int frameMbsOnly = reader.getInt(1);
		if (frameMbsOnly == 0)
			reader.getInt(1); // mb_adaptive_frame_field_flag
		reader.getInt(1); // direct_8x8_inference_flag
		int cropLeft = 0, cropRight = 0, cropTop = 0, cropBottom = 0;
		if (reader.getInt(1) > 0) // frame_cropping_flag
		{
			cropLeft = reader.readExpGolomb();
			cropRight = reader.readExpGolomb();
			cropTop = reader.readExpGolomb();
			cropBottom = reader.readExpGolomb();
		}
		int cropUnitX = 1;
		// Without subsampled chroma (format 0 or separate planes) the crop units are 1 across and
		// 2 - frame_mbs_only_flag down; otherwise they scale by the chroma subsampling, 2 across
		// for formats 1 and 2 and 2 down for format 1.
		int cropUnitY = 2 - frameMbsOnly;
		if (chromaFormatIDC != 0 && separateColourPlane == 0)
		{
			cropUnitX = (chromaFormatIDC == 3) ? 1 : 2;
			cropUnitY *= (chromaFormatIDC == 1) ? 2 : 1;
		}
		info.width = widthInMbs * 16 - cropUnitX * (cropLeft + cropRight);
		// E.g. 1080p is coded as 120x68 macroblocks with 4:2:0, frame MBs only and crop bottom 4:
		// height = 1 * 68 * 16 - 2 * 4 = 1080 and width = 120 * 16 = 1920.
		info.height = (2 - frameMbsOnly) * heightInMapUnits * 16 - cropUnitY * (cropTop + cropBottom);

		if (reader.getInt(1) > 0) // vui_parameters_present_flag
		{
			if (reader.getInt(1) > 0) // aspect_ratio_info_present_flag
			{
				int aspectRatioIDC = reader.getInt(8);
				// 255 is Extended_SAR with explicit 16 bit width and height; other indices come
				// from pixel_aspect, and 0 or out of range values leave the 1:1 default.
				if (aspectRatioIDC == 255)
				{
					info.sarWidth = reader.getInt(16);
					info.sarHeight = reader.getInt(16);
				}
				else if (aspectRatioIDC > 0 && aspectRatioIDC < pixel_aspect.length)
				{
					info.sarWidth = pixel_aspect[aspectRatioIDC][0];
					info.sarHeight = pixel_aspect[aspectRatioIDC][1];
				}
			}
			if (reader.getInt(1) > 0) // overscan_info_present_flag
				reader.getInt(1);
			if (reader.getInt(1) > 0) // video_signal_type_present_flag
			{
				reader.getInt(4); // video_format, video_full_range_flag
				if (reader.getInt(1) > 0) // colour_description_present_flag
					reader.getInt(24);
			}
			if (reader.getInt(1) > 0) // chroma_loc_info_present_flag
			{
				// chroma_sample_loc_type_top_field and chroma_sample_loc_type_bottom_field.
				reader.readExpGolomb();
				reader.readExpGolomb();
			}
			if (reader.getInt(1) > 0) // timing_info_present_flag
			{
				long numUnitsInTick = reader.getLong(32);
				long timeScale = reader.getLong(32);
				// The rate is time_scale over twice num_units_in_tick, since a tick is a field;
				// e.g. 60000 and 1001 give 29.97. A zero tick leaves 0, and VUI fields after the
				// timing info are not read.
				if (numUnitsInTick > 0)
					info.frameRate = timeScale / (2.0 * numUnitsInTick);
			}
		}
		info.displayHeight = info.height;
		info.displayWidth = info.width;
		// Only the width is stretched, e.g. 1440x1080 with SAR 4:3 displays as 1920x1080; the long
		// cast keeps width times a 16 bit sarWidth from overflowing int.
		if (info.sarWidth > 0 && info.sarHeight > 0 && info.sarWidth != info.sarHeight)
			info.displayWidth = (int)((long)info.width * info.sarWidth / info.sarHeight);
	}

	/*
	 * the SPSs and PPSs of an avcC
	 */
	public static H264CodecConfigParts breakApartAVCC(byte[] data, int offset, int len)
	{
		H264CodecConfigParts parts = new H264CodecConfigParts();
		try
		{
			// A record shorter than 7 bytes gives parts with nothing set.
			if (len < 7)
				return parts;
			parts.profileLevel = new byte[] {data[offset + 1], data[offset + 2], data[offset + 3]};
			int pos = 5;
			for (int set = 0; set < 2; set++)
			{
				// Pass 0 takes the SPS count from the low 5 bits of byte 5, whose top 3 bits are
				// reserved; pass 1 takes the whole PPS count byte that follows the SPSs.
				int count = data[offset + pos++] & (set == 0 ? 0x1F : 0xFF);
				for (int i = 0; i < count && pos + 2 <= len; i++)
				{
					int nalLen = BufferUtils.byteArrayToInt(data, offset + pos, 2);
					pos += 2;
					// A length running past the record returns what has been gathered so far.
					if (pos + nalLen > len)
						return parts;
					byte[] nal = new byte[nalLen];
					System.arraycopy(data, offset + pos, nal, 0, nalLen);
					pos += nalLen;
					// Only the first SPS is kept; later ones are read past and dropped.
					if (set == 0 && parts.sps == null)
						parts.sps = nal;
					else if (set == 1)
						parts.ppss.add(nal);
				}
				// Stops rather than read a PPS count past the end of the record.
				if (pos >= len)
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(H264Utils.class).error("breakApartAVCC", e);
		}
		return parts;
	}

	public static byte[] codecConfigInfoToAVCC(RTPPacketCodecConfigInfo codecConfig)
	{
		return codecConfigInfoToAVCC(codecConfig, null);
	}

	/*
	 * builds an avcC from the SPSs and PPSs (profile and level from the SPS unless given)
	 */
	public static byte[] codecConfigInfoToAVCC(RTPPacketCodecConfigInfo codecConfig, byte[] profileLevel)
	{
		// An SPS under 4 bytes cannot supply profile and level, so no record is built.
		if (codecConfig == null || codecConfig.sps == null || codecConfig.sps.length < 4)
			return null;
		List<byte[]> spss = new ArrayList<byte[]>();
		// extractCodecConfigFromFrame puts the first SPS in both sps and psps, so psps is used on
		// its own when present.
		if (codecConfig.psps != null)
			spss.addAll(codecConfig.psps);
		else
			spss.add(codecConfig.sps);
		if (profileLevel == null)
			profileLevel = new byte[] {codecConfig.sps[1], codecConfig.sps[2], codecConfig.sps[3]};
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// configurationVersion 1, then the profile, compatibility and level bytes.
		out.write(1);
		out.write(profileLevel, 0, 3);
		out.write(0xFF); // 4 byte NAL unit lengths
		// 0xE0 sets the three reserved bits above the 5 bit SPS count.
		out.write(0xE0 | spss.size());
		for (byte[] sps : spss)
		{
			// Lengths are 2 bytes big endian, the form breakApartAVCC reads back.
			out.write((sps.length >> 8) & 0xFF);
			out.write(sps.length & 0xFF);
			out.write(sps, 0, sps.length);
		}
		// A missing PPS list writes a count of 0.
		List<byte[]> ppss = (codecConfig.ppss == null) ? new ArrayList<byte[]>() : codecConfig.ppss;
		out.write(ppss.size());
		for (byte[] pps : ppss)
		{
			out.write((pps.length >> 8) & 0xFF);
			out.write(pps.length & 0xFF);
			out.write(pps, 0, pps.length);
		}
		return out.toByteArray();
	}

	public static RTPPacketCodecConfigInfo extractCodecConfigFromFrame(byte[] data, int offset, int len)
	{
		return extractCodecConfigFromFrame(data, offset, len, 4);
	}

	/*
	 * the SPSs and PPSs among the length prefixed NAL units of a frame; null when there are none
	 */
	public static RTPPacketCodecConfigInfo extractCodecConfigFromFrame(byte[] data, int offset, int len, int nalUnitLen)
	{
		RTPPacketCodecConfigInfo ret = null;
		int pos = 0;
		while (pos + nalUnitLen < len)
		{
			int nalLen = BufferUtils.byteArrayToInt(data, offset + pos, nalUnitLen);
			if (nalLen <= 0 || pos + nalUnitLen + nalLen > len)
				break;
			int nalType = data[offset + pos + nalUnitLen] & 0x1F;
			if (nalType == 7 || nalType == 8)
			{
				if (ret == null)
					ret = new RTPPacketCodecConfigInfo();
				byte[] nal = new byte[nalLen];
				// Copies leave out the length prefix, so each array starts at the NAL header byte.
				System.arraycopy(data, offset + pos + nalUnitLen, nal, 0, nalLen);
				if (nalType == 7)
				{
					// The first SPS becomes sps and also starts psps, which then collects every
					// SPS in frame order.
					if (ret.psps == null)
					{
						ret.psps = new ArrayList<byte[]>();
						ret.sps = nal;
					}
					ret.psps.add(nal);
				}
				else
				{
					if (ret.ppss == null)
						ret.ppss = new ArrayList<byte[]>();
					ret.ppss.add(nal);
				}
			}
			pos += nalUnitLen + nalLen;
		}
		return ret;
	}

	/*
	 * FLV frame type of the length prefixed NAL units: 1 key frame (IDR, or an access unit delimiter
	 * saying I slices only), 3 disposable (slice of a non reference picture), else 2
	 */
	public static int extractFrameType(byte[] data, int offset, int len, int nalUnitLen)
	{
		int frameType = 2;
		int pos = 0;
		while (pos + nalUnitLen < len)
		{
			int nalLen = BufferUtils.byteArrayToInt(data, offset + pos, nalUnitLen);
			if (nalLen <= 0 || pos + nalUnitLen + nalLen > len)
				break;
			int header = data[offset + pos + nalUnitLen] & 0xFF;
			switch (header & 0x1F)
			{
				case 9: // access unit delimiter: primary_pic_type
					if (nalLen >= 2 && ((data[offset + pos + nalUnitLen + 1] >> 5) & 0x07) == 0)
						frameType = 1;
					break;
				case 5:
					// An IDR slice decides the result at once.
					return 1;
				case 1:
					// The first non-IDR slice ends the walk: with nal_ref_idc 0 (bits 0x60 clear)
					// it is disposable unless an AUD already made it a key frame, e.g. header 0x01
					// gives 3 and 0x41 gives 2.
					if ((header & 0x60) == 0 && frameType == 2)
						frameType = 3;
					return frameType;
			}
			pos += nalUnitLen + nalLen;
		}
		// Without any slice unit the result is whatever an AUD set, else 2.
		return frameType;
	}

	/*
	 * copies the SEI NAL units (NAL header first) of a frame into the list
	 */
	public static void getSEINALUnits(byte[] data, int offset, int len, List<IPacketFragment> nalUnits, int nalUnitLen)
	{
		int pos = 0;
		while (pos + nalUnitLen < len)
		{
			int nalLen = BufferUtils.byteArrayToInt(data, offset + pos, nalUnitLen);
			if (nalLen <= 0 || pos + nalUnitLen + nalLen > len)
				break;
			if ((data[offset + pos + nalUnitLen] & 0x1F) == 6)
			{
				// Copies start at the NAL header and leave out the length prefix; the list is
				// appended to, not cleared.
				byte[] nal = new byte[nalLen];
				System.arraycopy(data, offset + pos + nalUnitLen, nal, 0, nalLen);
				nalUnits.add(new PacketFragment(nal, 0, nal.length));
			}
			pos += nalUnitLen + nalLen;
		}
	}

	/*
	 * the NAL units again with NAL length fields of another size
	 */
	public static byte[] fixNALUnitSizeLen(byte[] data, int offset, int len, int fromLen, int toLen)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(len + 32);
		byte[] lenBytes = new byte[toLen];
		int pos = 0;
		while (pos + fromLen < len)
		{
			int nalLen = BufferUtils.byteArrayToInt(data, offset + pos, fromLen);
			// Unlike the other walkers, a zero length is kept and written as an empty unit; a
			// negative or overlong length ends the walk and drops the rest.
			if (nalLen < 0 || pos + fromLen + nalLen > len)
				break;
			// E.g. fromLen 4 to toLen 2 turns the prefix 00 00 00 05 into 00 05, with the 5
			// payload bytes copied after it.
			BufferUtils.intToByteArray(nalLen, lenBytes, 0, toLen);
			out.write(lenBytes, 0, toLen);
			out.write(data, offset + pos + fromLen, nalLen);
			pos += fromLen + nalLen;
		}
		return out.toByteArray();
	}

	/*
	 * the 4 byte length prefixed NAL units as start code delimited ones, SPS and PPS before a key frame
	 */
	public static PacketFragmentList breakH264PacketIntoDelimitedNALUnits(byte[] data, int offset, int len, int frameType, H264CodecConfigParts codecConfig)
	{
		PacketFragmentList ret = new PacketFragmentList();
		// For a key frame with a known SPS, the stored SPS and every PPS go first, each after a 4
		// byte start code.
		if (frameType == 1 && codecConfig != null && codecConfig.sps != null)
		{
			ret.addPacketFragment(new PacketFragment(new byte[] {0, 0, 0, 1}));
			ret.addPacketFragment(new PacketFragment(codecConfig.sps));
			for (byte[] pps : codecConfig.ppss)
			{
				ret.addPacketFragment(new PacketFragment(new byte[] {0, 0, 0, 1}));
				ret.addPacketFragment(new PacketFragment(pps));
			}
		}
		int pos = 0;
		// Lengths here are always read as 4 bytes, whatever prefix size the stream uses.
		while (pos + 4 < len)
		{
			int nalLen = BufferUtils.byteArrayToInt(data, offset + pos, 4);
			if (nalLen <= 0 || pos + 4 + nalLen > len)
				break;
			int nalType = data[offset + pos + 4] & 0x1F;
			// A key frame's own SPS and PPS units are then skipped so they are not sent twice;
			// other frames keep theirs.
			if (!(frameType == 1 && codecConfig != null && codecConfig.sps != null && (nalType == 7 || nalType == 8)))
			{
				ret.addPacketFragment(new PacketFragment(new byte[] {0, 0, 0, 1}));
				ret.addPacketFragment(new PacketFragment(data, offset + pos + 4, nalLen));
			}
			pos += 4 + nalLen;
		}
		return ret;
	}

	/*
	 * video packet (5 byte header kept) whose 4 byte length prefixed NAL units also hold start code
	 * delimited NAL units: each one gets its own length (startCodeLen 3 also splits at 00 00 01, 4 only at 00 00 00 01)
	 */
	public static byte[] fixH264VideoNALLenStartcodeMix(byte[] data, int offset, int len, int startCodeLen)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(len + offset + 32);
		// The first offset bytes, the packet header, are copied as they are before each unit is
		// scanned for embedded start codes.
		out.write(data, 0, offset);
		byte[] lenBytes = new byte[4];
		int pos = 0;
		while (pos + 4 < len)
		{
			int nalLen = BufferUtils.byteArrayToInt(data, offset + pos, 4);
			if (nalLen <= 0 || pos + 4 + nalLen > len)
				break;
			int start = offset + pos + 4;
			int end = start + nalLen;
			int nalStart = start;
			for (int i = start; i + 2 < end; i++)
			{
				if (data[i] != 0 || data[i + 1] != 0)
					continue;
				// codeLen is 3 for 00 00 01 and 4 for 00 00 00 01 inside the unit, else 0; codes
				// shorter than startCodeLen are passed over, so with 4 a 00 00 01 stays inside its
				// unit.
				int codeLen = (data[i + 2] == 1) ? 3 : ((i + 3 < end && data[i + 2] == 0 && data[i + 3] == 1) ? 4 : 0);
				if (codeLen == 0 || codeLen < startCodeLen)
					continue;
				// Bytes before the start code become their own length prefixed unit; a start code
				// at the very start of the unit adds nothing.
				if (i > nalStart)
				{
					BufferUtils.intToByteArray(i - nalStart, lenBytes, 0, 4);
					out.write(lenBytes, 0, 4);
					out.write(data, nalStart, i - nalStart);
				}
				nalStart = i + codeLen;
				// Scanning resumes right after the start code, as the loop adds 1; e.g. a unit 00
				// 00 00 01 67 .. 00 00 00 01 68 .. with startCodeLen 4 becomes two units starting
				// 67 and 68.
				i = nalStart - 1;
			}
			// The tail after the last start code, or the whole unit when there was none, is
			// written with a new 4 byte length.
			if (end > nalStart)
			{
				BufferUtils.intToByteArray(end - nalStart, lenBytes, 0, 4);
				out.write(lenBytes, 0, 4);
				out.write(data, nalStart, end - nalStart);
			}
			pos += 4 + nalLen;
		}
		return out.toByteArray();
	}

	/*
	 * SmoothStreaming CodecPrivateData: start code delimited SPS and PPSs
	 */
	public static byte[] configPartsToSmoothPrivateData(H264CodecConfigParts parts)
	{
		if (parts == null || parts.sps == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Each parameter set gets a 4 byte start code, SPS first, e.g. 00 00 00 01 SPS 00 00 00 01
		// PPS for one of each.
		out.write(new byte[] {0, 0, 0, 1}, 0, 4);
		out.write(parts.sps, 0, parts.sps.length);
		for (byte[] pps : parts.ppss)
		{
			out.write(new byte[] {0, 0, 0, 1}, 0, 4);
			out.write(pps, 0, pps.length);
		}
		return out.toByteArray();
	}

	/*
	 * logs the NAL units of a frame (4 byte lengths)
	 */
	public static void debugNALUntits(byte[] data, int offset, int len)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(H264Utils.class);
		int pos = 0;
		while (pos + 4 < len)
		{
			int nalLen = BufferUtils.byteArrayToInt(data, offset + pos, 4);
			if (nalLen <= 0 || pos + 4 + nalLen > len)
				break;
			// Logs the type name and length of each unit; lengths are always read as 4 bytes.
			logger.info(nalUnitTypeToStr(data[offset + pos + 4] & 0x1F) + " " + nalLen);
			pos += 4 + nalLen;
		}
	}
}
