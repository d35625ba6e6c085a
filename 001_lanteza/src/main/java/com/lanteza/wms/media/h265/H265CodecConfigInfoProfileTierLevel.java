/*
 * Plain holder for one profile_tier_level structure. It keeps the general profile, tier, level,
 * compatibility and constraint flags, plus per-sub-layer arrays that stay null until a parser
 * allocates them and are indexed by sub-layer. Compatibility flags are kept one per int and packed
 * on demand.
 */
package com.lanteza.wms.media.h265;

/*
 * profile_tier_level() of an H.265 VPS or SPS (ISO/IEC 23008-2 7.3.3)
 */
public class H265CodecConfigInfoProfileTierLevel
{
	public int general_profile_space = 0;
	public int general_tier_flag = 0;
	public int general_profile_idc = 0;
	public int[] general_profile_compatibility_flag = new int[32];
	public int general_progressive_source_flag = 0;
	public int general_interlaced_source_flag = 0;
	public int general_non_packed_constraint_flag = 0;
	public int general_frame_only_constraint_flag = 0;
	public long general_reserved_zero_44bits = 0;
	public int general_level_idc = 0;

	public int[] sub_layer_profile_present_flag = null;
	public int[] sub_layer_level_present_flag = null;
	public int[] reserved_zero_2bits = null;
	public int[] sub_layer_profile_space = null;
	public int[] sub_layer_tier_flag = null;
	public int[] sub_layer_profile_idc = null;
	public int[][] sub_layer_profile_compatibility_flag = null;
	public int[] sub_layer_progressive_source_flag = null;
	public int[] sub_layer_interlaced_source_flag = null;
	public int[] sub_layer_non_packed_constraint_flag = null;
	public int[] sub_layer_frame_only_constraint_flag = null;
	public long[] sub_layer_reserved_zero_44bits = null;
	public int[] sub_layer_level_idc = null;

	/*
	 * the 32 general compatibility flags as one int, flag 0 in the top bit
	 */
	public int getCompatibilityFlags()
	{
		return toInt(general_profile_compatibility_flag);
	}

	/**
	 * Packs the first 32 entries into an int, taking only the low bit of each, with flags[0] in
	 * bit 31; flags[1] alone gives 0x40000000. The array must hold at least 32 entries.
	 */
	static int toInt(int[] flags)
	{
		int value = 0;
		for (int j = 0; j < 32; j++)
			value = (value << 1) | (flags[j] & 0x01);
		return value;
	}
}
