/*
 * Holds the fields a parser reads from the VPS, SPS and VUI of an H.265 configuration record, and
 * turns them into the values the video codec interface reports. postParse must run after those
 * fields are filled. It copies the adjusted SPS size into the frame and display sizes, widens the
 * display width by the sample aspect ratio and derives the frame rate. The size and rate getters
 * only return what postParse stored. The profile accessors and getCodecStr read one
 * profile_tier_level: the SPS one when present, the VPS one otherwise. A sub-layer index of -1, or
 * one that is out of range, falls back to the general values.
 */
package com.lanteza.wms.media.h265;

import com.lanteza.wms.media.model.CodecConfigInfoVideoBase;

/*
 * what the VPS and SPS of an hvcC tell (ISO/IEC 23008-2 7.3.2.1, 7.3.2.2; 14496-15 8.3.3)
 */
public class H265CodecConfigInfo extends CodecConfigInfoVideoBase
{
	/**
	 * Byte count of the length prefix in front of each NAL unit, reported by getNALUnitLen; 4
	 * unless the parser sets another value.
	 */
	public int nalUnitLen = 4;

	public int vps_nuh_layer_id = 0;
	public int vps_nuh_temporal_id_plus1 = 0;
	public int vps_video_parameter_set_id = 0;
	public int vps_reserved_three_2bits = 0;
	public int vps_max_layers_minus1 = 0;
	public int vps_max_sub_layers_minus1 = 0;
	public int vps_temporal_id_nesting_flag = 0;
	public int vps_reserved_0xffff_16bits = 0;
	public H265CodecConfigInfoProfileTierLevel vps_profile_tier_level = null;
	public int vps_num_units_in_tick = 0;
	public int vps_time_scale = 0;
	public int vps_poc_proportional_to_timing_flag = 0;
	public int vps_num_ticks_poc_diff_one_minus1 = 0;

	public int sps_nuh_layer_id = 0;
	public int sps_nuh_temporal_id_plus1 = 0;
	public int sps_video_parameter_set_id = 0;
	public int sps_max_sub_layers_minus1 = 0;
	public int sps_temporal_id_nesting_flag = 0;
	public H265CodecConfigInfoProfileTierLevel sps_profile_tier_level = null;
	public int sps_seq_parameter_set_id = 0;
	public int chroma_format_idc = 0;
	public int separate_colour_plane_flag = 0;
	public int sps_subWidthC = 1;
	public int sps_subHeightC = 1;
	public int pic_width_in_luma_samples = 0;
	public int pic_height_in_luma_samples = 0;
	public int conf_win_left_offset = 0;
	public int conf_win_right_offset = 0;
	public int conf_win_top_offset = 0;
	public int conf_win_bottom_offset = 0;
	public int sps_cropLeft = 0;
	public int sps_cropRight = 0;
	public int sps_cropTop = 0;
	public int sps_cropBottom = 0;
	/**
	 * postParse takes these as the coded frame size, so they must hold the final size before it
	 * runs.
	 */
	public int sps_adjWidth = 0;
	public int sps_adjHeight = 0;
	public int sps_bit_depth_luma_minus8 = 0;
	public int sps_bit_depth_chroma_minus8 = 0;
	public int sps_log2_max_pic_order_cnt_lsb_minus4 = 0;
	public H265CodecConfigInfoVUIProfile vuiProfile = null;

	public int frameWidth = 0;
	public int frameHeight = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	public double frameRate = 0;

	/*
	 * frame and display size and frame rate from the parsed fields
	 */
	public void postParse()
	{
		frameWidth = sps_adjWidth;
		frameHeight = sps_adjHeight;
		displayWidth = frameWidth;
		displayHeight = frameHeight;
		long units = 0;
		long scale = 0;
		if (vuiProfile != null)
		{
			// Only the width is stretched, and only for a non-square ratio: with sar 4:3 a 1440
			// wide frame gets displayWidth 1440 * 4 / 3 = 1920. The product is taken in long so it
			// cannot overflow int before the division.
			if (vuiProfile.sar_width > 0 && vuiProfile.sar_height > 0 && vuiProfile.sar_width != vuiProfile.sar_height)
				displayWidth = (int)((long)frameWidth * vuiProfile.sar_width / vuiProfile.sar_height);
			if (vuiProfile.vui_timing_info_present_flag > 0)
			{
				// Masking with 0xFFFFFFFFL reads the 32-bit timing fields as unsigned, so a value
				// at or above 2^31 stays positive.
				units = vuiProfile.vui_num_units_in_tick & 0xFFFFFFFFL;
				scale = vuiProfile.vui_time_scale & 0xFFFFFFFFL;
			}
		}
		// VUI timing wins; when it is absent or its tick is 0 the VPS timing is used, and when
		// both ticks are 0 frameRate keeps its earlier value instead of dividing by zero.
		if (units == 0)
		{
			units = vps_num_units_in_tick & 0xFFFFFFFFL;
			scale = vps_time_scale & 0xFFFFFFFFL;
		}
		// For example time_scale 60000 over 1001 units gives 59.94 frames per second.
		if (units > 0)
			frameRate = (double)scale / units;
	}

	/**
	 * Null only when neither parameter set supplied a profile_tier_level; the profile getters then
	 * return 0 and getCodecStr returns null.
	 */
	public H265CodecConfigInfoProfileTierLevel getProfileTier()
	{
		return sps_profile_tier_level != null ? sps_profile_tier_level : vps_profile_tier_level;
	}

	/**
	 * Only the length of sub_layer_profile_idc is checked, so the other sub-layer arrays must be
	 * at least as long; negative indexes select the general values.
	 */
	private boolean isSubLayer(H265CodecConfigInfoProfileTierLevel ptl, int subLayer)
	{
		return subLayer >= 0 && ptl.sub_layer_profile_idc != null && subLayer < ptl.sub_layer_profile_idc.length;
	}

	// the values of the general profile (subLayer -1) or of a sub-layer
	public int getProfileSpace(int subLayer)
	{
		H265CodecConfigInfoProfileTierLevel ptl = getProfileTier();
		if (ptl == null)
			return 0;
		return isSubLayer(ptl, subLayer) ? ptl.sub_layer_profile_space[subLayer] : ptl.general_profile_space;
	}

	public int getProfileId(int subLayer)
	{
		H265CodecConfigInfoProfileTierLevel ptl = getProfileTier();
		if (ptl == null)
			return 0;
		return isSubLayer(ptl, subLayer) ? ptl.sub_layer_profile_idc[subLayer] : ptl.general_profile_idc;
	}

	public int getTierFlag(int subLayer)
	{
		H265CodecConfigInfoProfileTierLevel ptl = getProfileTier();
		if (ptl == null)
			return 0;
		return isSubLayer(ptl, subLayer) ? ptl.sub_layer_tier_flag[subLayer] : ptl.general_tier_flag;
	}

	public int getLevelId(int subLayer)
	{
		H265CodecConfigInfoProfileTierLevel ptl = getProfileTier();
		if (ptl == null)
			return 0;
		return isSubLayer(ptl, subLayer) ? ptl.sub_layer_level_idc[subLayer] : ptl.general_level_idc;
	}

	/*
	 * the 32 compatibility flags as 4 bytes
	 */
	public int[] getProfileCompatibilityFlag(int subLayer)
	{
		H265CodecConfigInfoProfileTierLevel ptl = getProfileTier();
		int value = 0;
		// A sub-layer without its own flag array falls back to the general flags.
		if (ptl != null)
			value = isSubLayer(ptl, subLayer) && ptl.sub_layer_profile_compatibility_flag[subLayer] != null ? H265CodecConfigInfoProfileTierLevel.toInt(ptl.sub_layer_profile_compatibility_flag[subLayer]) : ptl.getCompatibilityFlags();
		// Big-endian split with flag 0 in the top bit of the first byte: general flag 1 alone
		// gives 0x40000000, returned as 64, 0, 0, 0.
		return new int[] {(value >> 24) & 0xFF, (value >> 16) & 0xFF, (value >> 8) & 0xFF, value & 0xFF};
	}

	/*
	 * the 48 constraint indicator bits (4 source flags, 44 reserved bits) as 6 bytes
	 */
	public int[] getInteropConstraints(int subLayer)
	{
		H265CodecConfigInfoProfileTierLevel ptl = getProfileTier();
		long value = 0;
		if (ptl != null)
		{
			boolean sub = isSubLayer(ptl, subLayer);
			// Packs the four source flags above the 44 reserved bits, most significant first, into
			// 48 bits; progressive 1 and frame_only 1 with the rest 0 give top nibble 1001 and
			// first byte 0x90.
			value = sub ? ptl.sub_layer_progressive_source_flag[subLayer] : ptl.general_progressive_source_flag;
			value = (value << 1) | (sub ? ptl.sub_layer_interlaced_source_flag[subLayer] : ptl.general_interlaced_source_flag);
			value = (value << 1) | (sub ? ptl.sub_layer_non_packed_constraint_flag[subLayer] : ptl.general_non_packed_constraint_flag);
			value = (value << 1) | (sub ? ptl.sub_layer_frame_only_constraint_flag[subLayer] : ptl.general_frame_only_constraint_flag);
			value = (value << 44) | ((sub ? ptl.sub_layer_reserved_zero_44bits[subLayer] : ptl.general_reserved_zero_44bits) & 0xFFFFFFFFFFFL);
		}
		int[] ret = new int[6];
		// Bytes come out big-endian, bit 47 first; with no profile_tier_level all six are 0.
		for (int i = 0; i < 6; i++)
			ret[i] = (int)((value >> (8 * (5 - i))) & 0xFF);
		return ret;
	}

	/*
	 * RFC 6381 codecs parameter (14496-15 E.3): hvc1.[space]profile.compat.tier+level.constraints
	 */
	public String getCodecStr()
	{
		H265CodecConfigInfoProfileTierLevel ptl = getProfileTier();
		if (ptl == null)
			return null;
		StringBuffer sb = new StringBuffer("hvc1.");
		// Profile space 0 adds nothing; 1 to 3 add the letter A to C before the profile number.
		if (ptl.general_profile_space > 0)
			sb.append((char)('A' + ptl.general_profile_space - 1));
		sb.append(ptl.general_profile_idc);
		// Integer.reverse moves flag 0 into bit 0 of the printed hex, so flags 1 and 2 set
		// (0x60000000) print as 6.
		sb.append("." + Integer.toHexString(Integer.reverse(ptl.getCompatibilityFlags())));
		sb.append("." + (ptl.general_tier_flag > 0 ? "H" : "L") + ptl.general_level_idc);
		int[] constraints = getInteropConstraints(-1);
		// Trailing zero constraint bytes are dropped, and six zero bytes leave no constraint part;
		// profile 1, flags 1 and 2, tier 0, level 93 and first constraint byte 0x90 give
		// hvc1.1.6.L93.90.
		int last = constraints.length;
		while (last > 0 && constraints[last - 1] == 0)
			last--;
		for (int i = 0; i < last; i++)
			sb.append("." + Integer.toHexString(constraints[i]).toUpperCase());
		return sb.toString();
	}

	public int getNALUnitLen()
	{
		return nalUnitLen;
	}

	public int getFrameWidth()
	{
		return frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public int getProfile()
	{
		return getProfileId(-1);
	}

	public int getLevel()
	{
		return getLevelId(-1);
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public int getCodec()
	{
		// 12 is the video codec value that TransportStreamUtils.videoCodecToStreamType maps to the
		// H.265 stream type 0x24.
		return 12;
	}
}
