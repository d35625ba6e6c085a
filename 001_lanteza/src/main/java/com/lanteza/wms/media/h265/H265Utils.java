/*
 * Parses and builds HEVC decoder configuration records and walks frames made of length-prefixed
 * NAL units. decodeHVCC steps through the arrays of a configuration record, passes each VPS and
 * SPS payload through H264Utils.nalUnescape and into decodeVPS or decodeSPS; both fill the same
 * H265CodecConfigInfo and both call decodeProfileTierLevel, and postParse runs last.
 * codecConfigInfoToHVCC goes the other way: it decodes the VPS (and, without a psps list, the SPS)
 * to get profile, chroma and bit-depth values, then writes a new record holding the raw parameter
 * sets. breakApartHVCC copies parameter sets out without decoding them. The frame walkers read a
 * length field of nalUnitLength bytes, look at the NAL header after it and skip ahead by prefix
 * plus payload.
 */
package com.lanteza.wms.media.h265;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only constants and static methods; every method works on the arrays and objects passed in
 * and keeps nothing between calls.
 */
public class H265Utils
{
   /**
    * Used as the logger key in the catch blocks of the decoders.
    */
   public final static Class<H265Utils>   CLASS      = H265Utils.class;
	public final static String       CLASSNAME        = "";

    /**
     * aspect_ratio_idc value meaning the sample aspect ratio is coded explicitly as two 16-bit
     * fields instead of being looked up in H264Utils.pixel_aspect.
     */
    public final static int EXTENDED_SAR = 255;
    
 	/**
 	 * Size in bytes of the length prefix before each NAL unit, used by the overloads that take no
 	 * nalUnitLength argument; it matches the lengthSizeMinusOne of 3 that codecConfigInfoToHVCC
 	 * writes.
 	 */
 	public final static int DEFAULT_NALUNITSIZE_LENGTH = 4;

	/**
	 * Fixed bytes before numOfArrays in a configuration record; the last of them (index 21)
	 * carries lengthSizeMinusOne in its low two bits, which decodeHVCC reads as
	 * data[offset+pos-1].
	 */
	public final static int HVCC_HEADER_SIZE = 22;

	public final static String CODEC_ID_STR = "";
	public final static String CODEC_ID_STR_ALT = "";
	public final static String CODEC_DATA_ID_STR = "";
	
	/**
	 * NAL unit type codes as found in bits 1 to 6 of the first NAL header byte; the frame walkers
	 * extract them with (byte>>1)&0x3F.
	 */
	public final static int NAL_TYPE_SLICE_ORD_0 = 0;
	public final static int NAL_TYPE_SLICE_ORD_1 = 1;
	public final static int NAL_TYPE_SLICE_TSA_2 = 2;
	public final static int NAL_TYPE_SLICE_TSA_3 = 3;
	public final static int NAL_TYPE_SLICE_STSA_4 = 4;
	public final static int NAL_TYPE_SLICE_STSA_5 = 5;
	public final static int NAL_TYPE_SLICE_RADL_6 = 6;
	public final static int NAL_TYPE_SLICE_RADL_7 = 7;
    public final static int NAL_TYPE_SLICE_RASL_8 = 8;
    public final static int NAL_TYPE_SLICE_RASL_9 = 9;
    public final static int NAL_TYPE_SLICE_BLA_16 = 16;
    public final static int NAL_TYPE_SLICE_BLA_17 = 17;
    public final static int NAL_TYPE_SLICE_BLA_18 = 18;
    public final static int NAL_TYPE_SLICE_IDR_19 = 19;
    public final static int NAL_TYPE_SLICE_IDR_20 = 20;
    public final static int NAL_TYPE_SLICE_CRA = 21;
    public final static int NAL_TYPE_SLICE_VPS = 32;
	public final static int NAL_TYPE_SLICE_SPS = 33;
	public final static int NAL_TYPE_SLICE_PPS = 34;
	public final static int NAL_TYPE_SLICE_AUD = 35;
    public final static int NAL_TYPE_SLICE_EOS = 36;
    public final static int NAL_TYPE_SLICE_EOB = 37;
    public final static int NAL_TYPE_SLICE_FILLER = 38;
    public final static int NAL_TYPE_SLICE_SEI_PREFIX = 39;
    public final static int NAL_TYPE_SLICE_SEI_SUFFIX = 40;
    

	/**
	 * Reads profile_tier_level() in bitstream order from the reader's current position and leaves
	 * the reader just after the last sub-layer level field, so decodeSPS and decodeVPS can carry
	 * on from there. The info argument is not read. With max_sub_layers_minus1 of 0 only the
	 * general fields are read and none of the sub-layer arrays are allocated here.
	 */
	public static H265CodecConfigInfoProfileTierLevel decodeProfileTierLevel(
			H265CodecConfigInfo info, BitReader reader, int max_sub_layers_minus1)
	{
		H265CodecConfigInfoProfileTierLevel ret = new H265CodecConfigInfoProfileTierLevel();;
		
		// These 2+1+5 bits form one byte; codecConfigInfoToHVCC packs the same three values back
		// into a single byte.
		ret.general_profile_space = reader.getInt(2);
		ret.general_tier_flag = reader.getInt(1);
		ret.general_profile_idc = reader.getInt(5);
		
	    // Read one bit at a time, so index 0 holds the first flag in the bitstream.
	    for (int j=0; j<32; j++) 
	    {
	    	ret.general_profile_compatibility_flag[j] = reader.getInt(1);
	    }

	    ret.general_progressive_source_flag = reader.getInt(1);
	    ret.general_interlaced_source_flag = reader.getInt(1);
	    ret.general_non_packed_constraint_flag = reader.getInt(1);
	    ret.general_frame_only_constraint_flag = reader.getInt(1);
	    // 44 bits do not fit in an int, hence getLong.
	    ret.general_reserved_zero_44bits = reader.getLong(44);
	    ret.general_level_idc = reader.getInt(8);
	    
	    // All present-flag pairs come before any sub-layer body, because each body's shape depends
	    // on them.
	    if(max_sub_layers_minus1>0)
	    {
	    	ret.sub_layer_profile_present_flag = new int[max_sub_layers_minus1];
	    	ret.sub_layer_level_present_flag = new int[max_sub_layers_minus1];
	    	for (int i=0; i<max_sub_layers_minus1; i++) 
	    	{
	    		ret.sub_layer_profile_present_flag[i] = reader.getInt(1);
	    		ret.sub_layer_level_present_flag[i] = reader.getInt(1);
	    	}
	    }
	    
	    // Two-bit alignment fields pad the flag list up to 8 entries: with max_sub_layers_minus1 =
	    // 3 it reads indices 3 to 7, i.e. 10 bits. The array is sized 8 so the lower indices
	    // simply stay 0.
	    if(max_sub_layers_minus1>0)
	    {
	    	ret.reserved_zero_2bits = new int[8];
	    	for (int i=max_sub_layers_minus1; i<8; i++)
	    	{
	    		ret.reserved_zero_2bits[i] = reader.getInt(2);
	    	}
	    }
	    
	    if(max_sub_layers_minus1>0)
	    {
	    	ret.sub_layer_profile_space = new int[max_sub_layers_minus1];
	    	ret.sub_layer_tier_flag = new int[max_sub_layers_minus1];
	    	ret.sub_layer_profile_idc = new int[max_sub_layers_minus1];
	    	ret.sub_layer_profile_compatibility_flag = new int[max_sub_layers_minus1][];
	    	ret.sub_layer_progressive_source_flag = new int[max_sub_layers_minus1];
	    	ret.sub_layer_interlaced_source_flag = new int[max_sub_layers_minus1];
	    	ret.sub_layer_non_packed_constraint_flag = new int[max_sub_layers_minus1];
	    	ret.sub_layer_frame_only_constraint_flag = new int[max_sub_layers_minus1];
	    	ret.sub_layer_reserved_zero_44bits = new long[max_sub_layers_minus1];
	    	ret.sub_layer_level_idc = new int[max_sub_layers_minus1];
	    	
		    // A sub-layer body has 88 bits of profile data only when its profile flag is set and 8
		    // bits of level only when its level flag is set; skipped entries stay 0 and their
		    // compatibility row stays null.
		    for (int i=0; i<max_sub_layers_minus1; i++) 
		    {
		    	if (ret.sub_layer_profile_present_flag[i] > 0) 
		    	{
		    		ret.sub_layer_profile_space[i] = reader.getInt(2);
		    		ret.sub_layer_tier_flag[i] = reader.getInt(1);
		    		ret.sub_layer_profile_idc[i] = reader.getInt(5);
	    	    	ret.sub_layer_profile_compatibility_flag[i] = new int[32];

	    	    	for (int j=0; j<32; j++)
	    		    { 
	    		    	ret.sub_layer_profile_compatibility_flag[i][j] = reader.getInt(1);
	    		    }

	    	    	ret.sub_layer_progressive_source_flag[i] = reader.getInt(1);
	    	    	ret.sub_layer_interlaced_source_flag[i] = reader.getInt(1);
	    	    	ret.sub_layer_non_packed_constraint_flag[i] = reader.getInt(1);
	    	    	ret.sub_layer_frame_only_constraint_flag[i] = reader.getInt(1);
	    	    	ret.sub_layer_reserved_zero_44bits[i] = reader.getLong(44);
	    		}
		    	
		    	if (ret.sub_layer_level_present_flag[i] > 0) 
		    	{
		    		ret.sub_layer_level_idc[i] = reader.getInt(8);
				}
		    }
	    }
	    return ret;
	}
	
	/**
	 * Reads an unsigned Exp-Golomb count and throws IllegalArgumentException for values below 0 or
	 * above max, bounding the loops and allocations that use it. For example a coded 70 against
	 * max 64 throws; in decodeSPS and decodeVPS that exception lands in their catch block and
	 * parsing stops.
	 */
	private static int readCount(BitReader reader, int max, String name)
	{
		long value = reader.readExpGolomb();
		if(value < 0 || value > max)
			throw new IllegalArgumentException(name+" out of range: "+value);
		return (int)value;
	}

	/**
	 * Parses an unescaped SPS NAL unit from its 2-byte header onwards into codecConfig. Fields it
	 * does not keep are still read and dropped, because every later field depends on the exact bit
	 * position. Parsing ends after the VUI timing info; on any exception, such as running out of
	 * bits or a count rejected by readCount, the error is logged and codecConfig keeps only what
	 * was filled before the failure.
	 */
	public static void decodeSPS(H265CodecConfigInfo codecConfig, BitReader reader)
	{
		try
		{
			// The header is 1+6+6+3 = 16 bits; the type field is not checked, so callers decide
			// which NAL units reach this method.
			reader.skip();	// forbidden zero bit

			reader.getInt(6); 	// nal_unit_type;
			codecConfig.sps_nuh_layer_id = reader.getInt(6);
			codecConfig.sps_nuh_temporal_id_plus1 = reader.getInt(3);
			codecConfig.sps_video_parameter_set_id = reader.getInt(4);
			codecConfig.sps_max_sub_layers_minus1 = reader.getInt(3);
			codecConfig.sps_temporal_id_nesting_flag = reader.getInt(1);
			
			codecConfig.sps_profile_tier_level = decodeProfileTierLevel(codecConfig,reader,codecConfig.sps_max_sub_layers_minus1);
			
			codecConfig.sps_seq_parameter_set_id = reader.readExpGolomb();
			codecConfig.chroma_format_idc = reader.readExpGolomb();

			// separate_colour_plane_flag is only coded for chroma_format_idc 3 (4:4:4).
			if(codecConfig.chroma_format_idc==3)
				codecConfig.separate_colour_plane_flag = reader.getInt(1);

			// Conformance window offsets are coded in chroma sample units, so they are scaled by
			// these factors below; a value outside 0 to 3 leaves both factors as they were.
			switch(codecConfig.chroma_format_idc)
			{
			case 0:
				codecConfig.sps_subWidthC = 1;
				codecConfig.sps_subHeightC = 1;
				break;
			case 1:
				codecConfig.sps_subWidthC = 2;
				codecConfig.sps_subHeightC = 2;
				break;
			case 2:
				codecConfig.sps_subWidthC = 2;
				codecConfig.sps_subHeightC = 1;
				break;
			case 3:
				codecConfig.sps_subWidthC = 1;
				codecConfig.sps_subHeightC = 1;
				break;
			}

            codecConfig.pic_width_in_luma_samples = reader.readExpGolomb();
            codecConfig.pic_height_in_luma_samples = reader.readExpGolomb();

            if (reader.getInt(1) > 0) // conformance_window_flag
            {
            	codecConfig.conf_win_left_offset = reader.readExpGolomb();
            	codecConfig.conf_win_right_offset = reader.readExpGolomb();
            	codecConfig.conf_win_top_offset = reader.readExpGolomb();
            	codecConfig.conf_win_bottom_offset = reader.readExpGolomb();
            }
            
            // Example: 1920x1088 coded as 4:2:0 with conf_win_bottom_offset 4 gives cropBottom 8
            // and adjHeight 1080. Without a conformance window the offsets are not reset here, so
            // they keep whatever codecConfig already held.
            codecConfig.sps_cropLeft = codecConfig.conf_win_left_offset * codecConfig.sps_subWidthC;
            codecConfig.sps_cropRight = codecConfig.conf_win_right_offset * codecConfig.sps_subWidthC;
            codecConfig.sps_cropTop = codecConfig.conf_win_top_offset * codecConfig.sps_subHeightC;
            codecConfig.sps_cropBottom = codecConfig.conf_win_bottom_offset * codecConfig.sps_subHeightC;

            codecConfig.sps_adjWidth = codecConfig.pic_width_in_luma_samples - (codecConfig.sps_cropLeft + codecConfig.sps_cropRight);
            codecConfig.sps_adjHeight = codecConfig.pic_height_in_luma_samples - (codecConfig.sps_cropTop + codecConfig.sps_cropBottom);

            codecConfig.sps_bit_depth_luma_minus8 = reader.readExpGolomb();
            codecConfig.sps_bit_depth_chroma_minus8 = reader.readExpGolomb();
            codecConfig.sps_log2_max_pic_order_cnt_lsb_minus4    = reader.readExpGolomb();

            // Skip the layer ordering info
            int start = codecConfig.sps_max_sub_layers_minus1;
        	if(reader.getInt(1) > 0) 
        		start = 0;

            for (int i=start; i <= codecConfig.sps_max_sub_layers_minus1; i++) 
            {
            	reader.readExpGolomb(); // max_dec_pic_buffering_minus1
            	reader.readExpGolomb(); // max_num_reorder_pics
            	reader.readExpGolomb(); // max_latency_increase_plus1
            }

            // Skip other fields
            reader.readExpGolomb(); // log2_min_cb_size
            reader.readExpGolomb(); // log2_diff_max_min_coding_block_size
            reader.readExpGolomb(); // log2_min_transform_block_size
            reader.readExpGolomb(); // log2_diff_max_min_transform_block_size
            reader.readExpGolomb(); // max_transform_hierarchy_depth_inter
            reader.readExpGolomb(); // max_transform_hierarchy_depth_intra


            // The && short-circuit reads the second bit only when scaling_list_enabled_flag is 1,
            // matching the bitstream, where the data-present flag exists only in that case.
            if (reader.getInt(1) > 0 && reader.getInt(1) > 0) // sps_scaling_list_data_present
            {
	            // Four size ids with six matrices each, except two for sizeId 3.
	            for (int sizeId = 0; sizeId < 4; sizeId++) 
	            {
	                for (int matrixId = 0; matrixId < (sizeId == 3 ? 2 : 6); matrixId++) 
	                {
	                    if (reader.getInt(1) == 0)  // scaling_list_pred_mode_flag
	                    	reader.readExpGolomb();  // scaling_list_pred_matrix_id_delta
	                    else 
	                    {
	                        // coefNum is 16 for sizeId 0 and min(64, 64/256/1024) = 64 for sizeId
	                        // 1 to 3; the DC coefficient is coded only for sizeId 2 and 3.
	                        int coefNum = Math.min(64, (1 << (4 + (sizeId << 1))));
	                        if (sizeId > 1) 
	                        {
	                        	reader.readExpGolombSigned(); // scaling_list_dc_coef
	                        }
	                        for (int j = 0; j < coefNum; j++) 
	                        {
	                            reader.readExpGolombSigned(); // scaling_list_delta_coef
	                        }
	                    }
	                }
	            }
            }

            reader.getInt(1); // amp enabled flag
            reader.getInt(1); // SAO enabled flag
            // When PCM is enabled, two 4-bit bit-depth fields, two Exp-Golomb sizes and the loop
            // filter flag follow.
            if(reader.getInt(1) > 0) //pcm enabled flag
            {
            	reader.getInt(4);
            	reader.getInt(4);
                reader.readExpGolomb();  // log2_min_pcm_luma_coding_block_size_minus3
                reader.readExpGolomb();  // log2_diff_max_min_pcm_luma_coding_block_size_minus3
                reader.getInt(1);  // pcm loop filter flag
            }
            /* ShortTermRefPicSet(). */
            int num_short_term_ref_pic_sets = readCount(reader, 64, "num_short_term_ref_pic_sets");
            int num_delta_pocs[] = null;
            if(num_short_term_ref_pic_sets>0)
            {
            	num_delta_pocs = new int[num_short_term_ref_pic_sets];
            }
            for (int i=0; i<num_short_term_ref_pic_sets; i++)
            {

        		int inter_ref_pic_set_prediction_flag = 0;
            	
                // The first set is always coded explicitly; only later sets carry the prediction
                // flag.
                if (i > 0)
                	inter_ref_pic_set_prediction_flag = reader.getInt(1);
                
                if(inter_ref_pic_set_prediction_flag>0)
                {
                	int delta_idx = 0;
                    if (i == num_short_term_ref_pic_sets) 
                    	delta_idx = reader.readExpGolomb();                	
                	
                    reader.getInt(1); // delta_rps_sign
                    // With delta_idx 0 the reference is the previous set, e.g. set 3 predicts from
                    // set 2, whose count must already be in num_delta_pocs.
                    int ref_rps_idx = i - (delta_idx + 1);
                    int abs_delta_rps = reader.readExpGolomb();

                    // Runs num_delta_pocs[ref]+1 times; each entry adds 1 when
                    // used_by_curr_pic_flag is set, otherwise the coded use_delta_flag. Example: a
                    // reference with 2 deltas gives 3 entries, and flags 1, (0 then 0), 1 yield a
                    // count of 2.
                    for (int j=0; j<=num_delta_pocs[ref_rps_idx]; j++) 
                    {
                    	int use_delta_flag = 1;
                    	if(reader.getInt(1)==0) // used_by_curr_pic_flag
                    	{
                            use_delta_flag = reader.getInt(1); // use_delta_flag
                    	}
                    	num_delta_pocs[i] += use_delta_flag;
                    }
                }
                else
                {
	                // Each explicit list is capped at 16 pictures; the sum is stored for sets that
	                // predict from this one.
	                int num_negative_pics = readCount(reader, 16, "num_negative_pics");
	                int num_positive_pics = readCount(reader, 16, "num_positive_pics");

	                num_delta_pocs[i] = num_negative_pics + num_positive_pics;

	                for (int j = 0; j < num_negative_pics; j++) 
	                {
	                    reader.readExpGolomb(); // delta_poc_s0_minus1
	                    reader.getInt(1); // used_by_curr_pic_s0_flag
	                }

	                for (int j = 0; j < num_positive_pics; j++) 
	                {
	                    reader.readExpGolomb(); // delta_poc_s1_minus1
	                    reader.getInt(1); // used_by_curr_pic_s1_flag
	                }
                }
            }
            
            // long_term_ref_pics_present_flag; each lsb field is log2_max_pic_order_cnt_lsb_minus4
            // + 4 bits wide, e.g. a value of 4 gives 8-bit fields.
            if(reader.getInt(1)>0)
            {
            	int num_long_term_ref_pics_sps = readCount(reader, 32, "num_long_term_ref_pics_sps");
            	for(int i=0; i<num_long_term_ref_pics_sps;i++)
            	{
	                reader.getInt(codecConfig.sps_log2_max_pic_order_cnt_lsb_minus4 + 4); // lt_ref_pic_poc_lsb_sps[i]
	                reader.getInt(1); // used_by_curr_pic_lt_sps_flag[i]
            	}
            }

            reader.getInt(1); // sps_temporal_mvp_enabled_flag
            reader.getInt(1); // sps_strong_intra_smoothing_enable_flag
            // vuiProfile is created only when VUI is present, so it reflects the last SPS that
            // carried one.
            if (reader.getInt(1) > 0) // vui_parameters_present_flag - vui_parameters()
            {
            	codecConfig.vuiProfile = new H265CodecConfigInfoVUIProfile();
            	
            	codecConfig.vuiProfile.aspect_ratio_info_present_flag = reader.getInt(1);
            	if(codecConfig.vuiProfile.aspect_ratio_info_present_flag>0)
            	{
	            	codecConfig.vuiProfile.aspect_ratio_idc = reader.getInt(8);
	            	// Any other idc is used as an index into H264Utils.pixel_aspect; an index
	            	// outside that table throws, which ends parsing through the catch block.
	            	if(codecConfig.vuiProfile.aspect_ratio_idc==EXTENDED_SAR)
	            	{
	            		codecConfig.vuiProfile.sar_width = reader.getInt(16);
	            		codecConfig.vuiProfile.sar_height = reader.getInt(16);
	            	}
	            	else
	            	{
	            		codecConfig.vuiProfile.sar_width = H264Utils.pixel_aspect[codecConfig.vuiProfile.aspect_ratio_idc][0];
	            		codecConfig.vuiProfile.sar_height = H264Utils.pixel_aspect[codecConfig.vuiProfile.aspect_ratio_idc][1];
	            	}
            	}
            	
            	codecConfig.vuiProfile.aspect_ratio_info_present_flag = reader.getInt(1);	// overscan_info_present_flag
            	if(codecConfig.vuiProfile.aspect_ratio_info_present_flag>0)
            	{
            		codecConfig.vuiProfile.overscan_appropriate_flag = reader.getInt(1);
            	}

            	//VideoSignalType
            	codecConfig.vuiProfile.video_signal_type_present_flag = reader.getInt(1);
            	if(codecConfig.vuiProfile.video_signal_type_present_flag>0)
            	{
		            codecConfig.vuiProfile.video_format = reader.getInt(3);
		            codecConfig.vuiProfile.video_full_range_flag = reader.getInt(1);
		            
		            codecConfig.vuiProfile.colour_description_present_flag = reader.getInt(1);
		            if(codecConfig.vuiProfile.colour_description_present_flag>0)
		            {
		            	codecConfig.vuiProfile.colour_primaries = reader.getInt(8);
		            	codecConfig.vuiProfile.transfer_characteristics = reader.getInt(8);
		            	codecConfig.vuiProfile.matrix_coeffs = reader.getInt(8);
		            }
            	}
            	//ChromaLocationType
            	codecConfig.vuiProfile.chroma_loc_info_present_flag = reader.getInt(1);
            	if(codecConfig.vuiProfile.chroma_loc_info_present_flag>0)
            	{
            		codecConfig.vuiProfile.chroma_sample_loc_type_top_field = reader.readExpGolomb();
            		codecConfig.vuiProfile.chroma_sample_loc_type_bottom_field = reader.readExpGolomb();
            	}
            	// These three single-bit flags are stored but nothing in the VUI depends on them
            	// here.
            	codecConfig.vuiProfile.neutral_chroma_indication_flag = reader.getInt(1);
            	codecConfig.vuiProfile.field_seq_flag = reader.getInt(1);
            	codecConfig.vuiProfile.frame_field_info_present_flag = reader.getInt(1);

            	codecConfig.vuiProfile.default_display_window_flag = reader.getInt(1);
            	if(codecConfig.vuiProfile.default_display_window_flag>0)
            	{
            		codecConfig.vuiProfile.def_disp_win_left_offset = reader.readExpGolomb();
            		codecConfig.vuiProfile.def_disp_win_right_offset = reader.readExpGolomb();
            		codecConfig.vuiProfile.def_disp_win_top_offset = reader.readExpGolomb();
            		codecConfig.vuiProfile.def_disp_win_bottom_offset = reader.readExpGolomb();
            	}
            	
            	// Parsing stops after the timing fields; HRD parameters and the rest of the VUI
            	// are not read.
            	codecConfig.vuiProfile.vui_timing_info_present_flag = reader.getInt(1);
            	if (codecConfig.vuiProfile.vui_timing_info_present_flag>0)
            	{
            		codecConfig.vuiProfile.vui_num_units_in_tick = reader.getInt(32);
            		codecConfig.vuiProfile.vui_time_scale = reader.getInt(32);
            		codecConfig.vuiProfile.vui_poc_proportional_to_timing_flag = reader.getInt(1);
            	}
            }
		}
		catch(Exception e)
		{
			// The exception is logged and not rethrown, so the caller receives codecConfig filled
			// up to the failure point.
			WMSLoggerFactory.getLogger(CLASS).error(JSON.subSequence("", -64 - 25),e);
		}
	}
	
	/**
	 * Parses an unescaped VPS NAL unit from its 2-byte header into codecConfig: fixed header
	 * fields, profile-tier-level, ordering info, per-set flags and finally the timing info. Errors
	 * are logged in the catch block and the fields read so far are kept.
	 */
	public static void decodeVPS(H265CodecConfigInfo codecConfig, BitReader reader)
	{
		try
		{
			reader.skip();	// forbidden zero bit
	        
	        reader.getInt(6);	// nal_unit_type;
	        codecConfig.vps_nuh_layer_id = reader.getInt(6);
	        codecConfig.vps_nuh_temporal_id_plus1 = reader.getInt(3);
	        codecConfig.vps_video_parameter_set_id = reader.getInt(4);
	        codecConfig.vps_reserved_three_2bits = reader.getInt(2);
	        codecConfig.vps_max_layers_minus1 = reader.getInt(6);
	        codecConfig.vps_max_sub_layers_minus1 = reader.getInt(3);
	        codecConfig.vps_temporal_id_nesting_flag = reader.getInt(1);
	        codecConfig.vps_reserved_0xffff_16bits = reader.getInt(16);
	        
			codecConfig.vps_profile_tier_level = decodeProfileTierLevel(codecConfig,reader,codecConfig.vps_max_sub_layers_minus1);


	        // Same ordering-info rule as in decodeSPS: the flag selects every sub-layer or only
	        // the highest one.
	        int start = codecConfig.vps_max_sub_layers_minus1;
	        if(reader.getInt(1)>0) 
	        {
	        	start = 0;
	        }
	        for( int i=start; i<=codecConfig.vps_max_sub_layers_minus1; i++)
	        {
	            reader.readExpGolomb(); // vps_max_dec_pic_buffering_minus1[i]
	            reader.readExpGolomb(); // vps_max_num_reorder_pics[i]
	            reader.readExpGolomb(); // vps_max_latency_increase_plus1[i]
	        }
	
	        int vps_max_op_sets_minus1 = reader.getInt(6);
	        
	    	// Capped at 1024 by readCount so the nested skip loop below stays bounded.
	    	int vps_num_hrd_parameters = readCount(reader, 1024, "vps_num_hrd_parameters");

			// skip the per-set flags
	        for( int i=1; i<=vps_num_hrd_parameters; i++)
	        {
	            for( int j=0; j<=vps_max_op_sets_minus1; j++)
	            {
	            	reader.getInt(1);
	            }
	        }

	    	// Timing info is only present when this flag is set; otherwise the vps timing fields
	    	// keep their earlier values.
	    	if(reader.getInt(1)>0) 
	    	{
	    		codecConfig.vps_num_units_in_tick = reader.getInt(32);
	    		codecConfig.vps_time_scale = reader.getInt(32);
	    		codecConfig.vps_poc_proportional_to_timing_flag = reader.getInt(1);
	            if (codecConfig.vps_poc_proportional_to_timing_flag>0) 
	            {
	            	codecConfig.vps_num_ticks_poc_diff_one_minus1 = reader.readExpGolomb();
	            }
	    	}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.subSequence("", 203 / 58),e);
		}
	}

	/**
	 * Decodes the whole array as one configuration record.
	 */
	public static H265CodecConfigInfo decodeHVCC(byte[] data)
	{
		return decodeHVCC(data,0,data.length);
	}
	
	/**
	 * Decodes from offset to the end of the array.
	 */
	public static H265CodecConfigInfo decodeHVCC(byte[] data,int offset)
	{
		return decodeHVCC(data,offset,data.length-offset);
	}
	
	/**
	 * Decodes a configuration record into a new H265CodecConfigInfo and always returns it, even
	 * when the data is short or malformed. pos is relative to offset and every bounds check
	 * compares it with length, so bytes past offset+length are not read by these checks.
	 */
	public static H265CodecConfigInfo decodeHVCC(byte[] data,int offset,int length)
	{
		H265CodecConfigInfo ret = new H265CodecConfigInfo();

		//
		//   ConfigurationVersion;
		//   GeneralProfileSpace;
		//   GeneralTierFlag;
		//   GeneralProfileIdc;
		//   GeneralProfileCompatibilityFlags;
		//   ConstraintIndicatorFlags;
		//   GeneralLevelIdc;
		//   MinSpatialSegmentationIdc;
		//   ParallelismType;
		//   ChromaFormat;
		//   LumaBitDepth;
		//   ChromaBitDepth;
		//   AverageFrameRate;

		//   ConstantFrameRate;
		//   NumberOfTemporalLayers;
		//   TemporalIdNested;
		
		//   LengthSizeMinusOne;
		//   NumOfArrays;

		//   NAL_unit_type;
		//   NumNalus;
		//   NalUnitLength;
		//   NALUnit;
		
		try
		{
			int pos = HVCC_HEADER_SIZE;
			// At least two bytes past the header are needed: the numOfArrays byte and one more.
			if(pos+1 < length)
			{
				// Low two bits of byte 21 plus one: 0x03 gives 4-byte NAL length prefixes.
				ret.nalUnitLen = (data[offset+pos-1]&0x3)+1;				
				int numOfArrays = data[offset+pos++];				
				// Each array is a type byte, a 2-byte NAL count, then per NAL a 2-byte length and
				// the payload; the loops stop when fewer bytes remain than the next header needs.
				for (int i=0; i<numOfArrays && (pos+3)<length; i++) 
				{
					int nalUnitType = data[offset+pos++]; // NAL_unit_type
					int numNalus = BufferUtils.byteArrayToInt(data,offset+pos,2);
					pos += 2; 
					for(int nal=0;nal<numNalus && (pos+2)<length; nal++)
					{
						int nalUnitLength = BufferUtils.byteArrayToInt(data,offset+pos,2);
						pos += 2; 
						
						// A NAL unit that would run past length ends this array's inner loop
						// without decoding it.
						if(pos+nalUnitLength<=length)
						{
							// Only the low six bits of the array's type byte name the NAL type;
							// the top bit is ignored. Only VPS and SPS are decoded; other types
							// are skipped by the pos advance below.
							switch(nalUnitType&0x3F)
							{
							case NAL_TYPE_SLICE_SPS:
							{  
								// The payload goes through H264Utils.nalUnescape into a new array
								// before bit reading, so the decoders start at the NAL header of
								// that copy.
								byte[] unescaped = H264Utils.nalUnescape(data,offset+pos,nalUnitLength);
								BitReader reader = new BitReader(unescaped,0,unescaped.length);
								decodeSPS(ret,reader);
								break;
							}
							case NAL_TYPE_SLICE_VPS:
							{  
								byte[] unescaped = H264Utils.nalUnescape(data,offset+pos,nalUnitLength);
								BitReader reader = new BitReader(unescaped,0,unescaped.length);
								decodeVPS(ret,reader);
								break;
							}
							}
							pos += nalUnitLength;
						}
						else
							break;
					}				
				}				
			}
			// postParse runs only when nothing above threw.
			ret.postParse();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.subSequence("", 26 - -54),e);
		}
		return ret;
	}

	/**
	 * Copies each VPS, SPS and PPS payload from a configuration record, unchanged and in record
	 * order, into an H265CodecConfigParts; other NAL types are skipped. It uses the same array
	 * layout and bounds checks as decodeHVCC, and logs and returns the parts gathered so far on
	 * any exception.
	 */
	public static H265CodecConfigParts breakApartHVCC(byte[] data, int offset, int length)
	{
		H265CodecConfigParts ret = new H265CodecConfigParts();
		try
		{
			int pos = HVCC_HEADER_SIZE;
			int tot_vps=0;
			int tot_sps=0;
			int tot_pps=0;
	
			while(pos+1 < length)
			{
				int numOfArrays = data[offset+pos++];				
				for (int i=0; i<numOfArrays && (pos+3)<length; i++) 
				{
					int nalUnitType = data[offset+pos++]; // NAL_unit_type
					int numNalus = BufferUtils.byteArrayToInt(data,offset+pos,2);
					pos += 2; 
					for(int nal=0;nal<numNalus && (pos+2)<length; nal++)
					{
						int nalUnitLength = BufferUtils.byteArrayToInt(data,offset+pos,2);
						pos += 2; 
						
						if(pos+nalUnitLength<=length)
						{
							switch(nalUnitType&0x3F)
							{
							case NAL_TYPE_SLICE_VPS:
							{
								tot_vps++;
								// Each copy holds the NAL header and payload as stored in the
								// record.
								byte[] avcc_vps = new byte[nalUnitLength];
								System.arraycopy(data, offset+pos, avcc_vps, 0, nalUnitLength);
								ret.addVPS(avcc_vps);
								break;
							}	
							case NAL_TYPE_SLICE_SPS:
							{
								tot_sps++;
								byte[] avcc_sps = new byte[nalUnitLength];
								System.arraycopy(data, offset+pos, avcc_sps, 0, nalUnitLength);
								ret.addSPS(avcc_sps);
								break;
							}	
							case NAL_TYPE_SLICE_PPS:
							{  
								tot_pps++;
								byte[] avcc_pps = new byte[nalUnitLength];
								System.arraycopy(data, offset+pos, avcc_pps, 0, nalUnitLength);
								ret.addPPS(avcc_pps);
								break;
							}
							}
							pos += nalUnitLength;
						}
						else
							break;
					}				
				}				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.subSequence("", 706 / 153),e);
		}
		return ret;
	}
	
    /**
     * Builds a configuration record from raw parameter sets. It returns null when vps or sps is
     * null, or when the decoded header yields no profile-tier-level. Size: 23 fixed bytes, 3 per
     * array header and 2 plus the payload per NAL; e.g. a 24-byte VPS, 40-byte SPS and one 7-byte
     * PPS give 23+29+45+12 = 109 bytes.
     */
    public final static byte[] codecConfigInfoToHVCC(RTPPacketCodecConfigInfo codecConfig)
    {
    	if(codecConfig.vps==null || codecConfig.sps==null)
    		return null;

    	H265CodecConfigInfo avcHeader = new H265CodecConfigInfo();
    	
    	int hvcc_total_bytes=23;
        int nrNalus = 0;
        if(codecConfig.vps!=null)
        {
        	hvcc_total_bytes += 2+3+codecConfig.vps.length;
            nrNalus++;
            byte[] unescaped = H264Utils.nalUnescape(codecConfig.vps,0,codecConfig.vps.length);
			BitReader reader = new BitReader(unescaped,0,unescaped.length);
			decodeVPS(avcHeader,reader);
        }
        
        // When psps is set its entries are sized and written, and only the else branch below
        // decodes an SPS.
        if(codecConfig.psps!=null)
        {
        	hvcc_total_bytes += 3;
        	for(byte[] sps:codecConfig.psps)
	        {
	        	hvcc_total_bytes += 2+sps.length;
	            nrNalus++;
	        }
        }
        else if(codecConfig.sps!=null)
        {
        	hvcc_total_bytes += 2+3+codecConfig.sps.length;
            nrNalus++;
            byte[] unescaped = H264Utils.nalUnescape(codecConfig.sps,0,codecConfig.sps.length);
			BitReader reader = new BitReader(unescaped,0,unescaped.length);
			decodeSPS(avcHeader,reader);        	
        }

        if(codecConfig.ppss!=null)
        {
        	hvcc_total_bytes += 3;
        	for(byte[] pps:codecConfig.ppss)
	        {
	        	hvcc_total_bytes += 2 + pps.length;
	            nrNalus++;
	        }
        }
        
        H265CodecConfigInfoProfileTierLevel ptl = avcHeader.getProfileTier();
        if(ptl==null)
        	return null;
        
		byte[] hvcc = new byte[hvcc_total_bytes];
			
        
        int index=0;
        // configurationVersion is 1.
        hvcc[index++] = 1;

		// Profile space in bits 7-6, tier in bit 5, profile idc in bits 4-0; space 0, tier 0, idc
		// 1 gives 0x01.
		hvcc[index++] = (byte)((ptl.general_profile_space<<6)|(ptl.general_tier_flag<<5)|ptl.general_profile_idc);
		
		// The 32 compatibility flags go out as four bytes, most significant first.
		int compatibilityFlags = ptl.getCompatibilityFlags();
		hvcc[index++] = (byte)((compatibilityFlags>>24)&0xff);
		hvcc[index++] = (byte)((compatibilityFlags>>16)&0xff);
		hvcc[index++] = (byte)((compatibilityFlags>>8)&0xff);
		hvcc[index++] = (byte)(compatibilityFlags&0xff);
		// The four known constraint flags fill the top of the first constraint byte; the other
		// five constraint bytes stay zero because a new Java array starts zeroed.
		hvcc[index++] = (byte)((ptl.general_progressive_source_flag<<7)|(ptl.general_interlaced_source_flag<<6)|
				(ptl.general_non_packed_constraint_flag<<5)|(ptl.general_frame_only_constraint_flag<<4));

        // rest of the constraint indicator flags
        index += 5;
        
        hvcc[index++] = (byte)(ptl.general_level_idc);
        
        int minSpatialSegmentationIdc = 0;
        // Reserved bits are written as ones (0xf0, 0xfc, 0xf8); min_spatial_segmentation_idc is 0
        // across 12 bits.
        hvcc[index++] = (byte)(0xf0|(minSpatialSegmentationIdc>>8));
        hvcc[index++] = (byte)(minSpatialSegmentationIdc&0xff);
    
        int parallelismType=0;
        hvcc[index++] = (byte)(0xfc|parallelismType);
        // chroma_format_idc fills the low 2 bits and each bit depth minus 8 the low 3 bits.
        hvcc[index++] = (byte)(0xfc|avcHeader.chroma_format_idc);
        hvcc[index++] = (byte)(0xf8|avcHeader.sps_bit_depth_luma_minus8);
        hvcc[index++] = (byte)(0xf8|avcHeader.sps_bit_depth_chroma_minus8);
        
        // AverageFrameRate
        index += 2;
        
        // The low two bits 3 make lengthSizeMinusOne 3, i.e. 4-byte NAL length prefixes.
        hvcc[index++] = (byte)((0<<6)|(avcHeader.sps_temporal_id_nesting_flag<<3)|(avcHeader.sps_temporal_id_nesting_flag<<2)|3);
        hvcc[index++] = (byte) nrNalus;

        // Sets the top bit of each array's type byte; the type comes from the NAL header, e.g.
        // first byte 0x40 gives (0x40>>1)&0x3f = 32, a VPS.
        int arrayCompleteness = 1;
		if(codecConfig.vps!=null)
		{
			byte[] nalu = codecConfig.vps;
			hvcc[index++] = (byte)((arrayCompleteness<<7)|((nalu[0]>>1)&0x3f));
			BufferUtils.intToByteArray(1, hvcc, index, 2);
			index += 2;
			BufferUtils.intToByteArray(nalu.length, hvcc, index, 2);
			index += 2;
			System.arraycopy(nalu, 0, hvcc, index, nalu.length);
			index += nalu.length;
		}
		
        if(codecConfig.psps!=null)
        {
        	boolean firstPASS = true;
        	// The array header is written once, on the first entry, with the list size as its NAL
        	// count; each entry then adds its 2-byte length and bytes.
        	for(byte[] sps:codecConfig.psps)
	        {
				if(firstPASS)
				{
					hvcc[index++] = (byte)((arrayCompleteness<<7)|((sps[0]>>1)&0x3f));
					BufferUtils.intToByteArray(codecConfig.psps.size(), hvcc, index, 2);
					index += 2;
					firstPASS = false;
				}
				BufferUtils.intToByteArray(sps.length, hvcc, index, 2);
				index += 2;
				System.arraycopy(sps, 0, hvcc, index, sps.length);
				index += sps.length;
	        }
        }
        else if(codecConfig.sps!=null)
        {
			byte[] nalu = codecConfig.sps;
			hvcc[index++] = (byte)((arrayCompleteness<<7)|((nalu[0]>>1)&0x3f));
			BufferUtils.intToByteArray(1, hvcc, index, 2);
			index += 2;
			BufferUtils.intToByteArray(nalu.length, hvcc, index, 2);
			index += 2;
			System.arraycopy(nalu, 0, hvcc, index, nalu.length);
			index += nalu.length;        	
        }
        
		if(codecConfig.ppss!=null)
		{
			boolean firstPASS = true;
			for (byte[] pps:codecConfig.ppss)
			{
				if(firstPASS)
				{
					hvcc[index++] = (byte)((arrayCompleteness<<7)|(pps[0]>>1)&0x3f);
					BufferUtils.intToByteArray(codecConfig.ppss.size(), hvcc, index, 2);
					index += 2;
					firstPASS = false;
				}
				BufferUtils.intToByteArray(pps.length, hvcc, index, 2);
				index += 2;
				System.arraycopy(pps, 0, hvcc, index, pps.length);
				index += pps.length;
			}
		}

		return hvcc;
    }

	/**
	 * Returns an FLV frame type for a frame of length-prefixed NAL units: 2 by default, 1 after an
	 * IDR NAL or an access unit delimiter with pic_type 0, and 3 after a delimiter with pic_type
	 * 2. Later NAL units can overwrite an earlier result. A length below 0 or one that would run
	 * past length ends the walk and returns the value so far.
	 */
	public final static int extractFrameType(byte[] dataBuffer, int pos, int length, int nalUnitLength)
	{
		// FLV video frame type
		int frameType = 2;
		
		int curr_pos = 0;
		
		do
		{
			// The do-while reads at least one prefix, so pos to pos+nalUnitLength must be readable
			// even when length is 0.
			int len = BufferUtils.byteArrayToInt(dataBuffer, pos+curr_pos, nalUnitLength);
			if(len<0 || curr_pos+len+nalUnitLength>length)
				return frameType;
			
			// The mask drops sign extension and the layer bit: header byte 0x26 gives 19 (IDR) and
			// 0x46 gives 35 (delimiter).
			int nalUnitType = (dataBuffer[pos+curr_pos+nalUnitLength]>>1)&0x3F;

			switch(nalUnitType)
			{
			
			case NAL_TYPE_SLICE_AUD:
				if(len>=3)
				{
					// The third byte after the prefix follows the 2-byte NAL header and holds
					// pic_type in its top three bits plus the stop bit: 0x10 is pic_type 0 and
					// 0x50 is pic_type 2.
					if(dataBuffer[pos+curr_pos+nalUnitLength+2]==0x10)
					{
						frameType = 1;
					}
					else if(dataBuffer[pos+curr_pos+nalUnitLength+2]==0x50)
					{
						frameType = 3;
					}
				}
				break;

			case NAL_TYPE_SLICE_IDR_19:
			case NAL_TYPE_SLICE_IDR_20:
				frameType = 1;
				break;
				
			}
			
			// Advances by prefix plus payload, so a zero-length NAL unit still moves forward by
			// nalUnitLength.
			curr_pos += len+nalUnitLength;
		}while(curr_pos<length);

		return frameType;
	}	

	/**
	 * Uses 4-byte length prefixes.
	 */
	public final static RTPPacketCodecConfigInfo extractCodecConfigFromFrame(byte[] dataBuffer, int pos, int length)
	{
		return extractCodecConfigFromFrame(dataBuffer, pos, length,DEFAULT_NALUNITSIZE_LENGTH);
	}
	
	/**
	 * Collects the parameter sets found in a frame, each copied with its NAL header. It returns
	 * null when the frame holds none. Only the first VPS is kept and later ones are logged as
	 * warnings; the first SPS also becomes sps, and every SPS and PPS is appended in frame order
	 * to psps or ppss. The walk stops early, returning what it has, on a length that would run
	 * past length.
	 */
	public final static RTPPacketCodecConfigInfo extractCodecConfigFromFrame(byte[] dataBuffer, int pos, int length,int nalUnitLength)
	{
		RTPPacketCodecConfigInfo ret = null;

		int curr_pos = 0;
		do
		{
			int len = BufferUtils.byteArrayToInt(dataBuffer, pos+curr_pos, nalUnitLength);
			if(len<0 || curr_pos+len+nalUnitLength>length)
				return ret;

			int nalUnitType = (dataBuffer[pos+curr_pos+nalUnitLength]>>1)&0x3F;

			switch(nalUnitType)
			{
			case NAL_TYPE_SLICE_VPS:
			{
				if(ret==null)
				{
					ret = new RTPPacketCodecConfigInfo();
				}
				if(ret.vps==null)
				{
					ret.vps = new byte[len];
					System.arraycopy(dataBuffer, pos+curr_pos+nalUnitLength, ret.vps, 0, len);
				}
				else
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches(21 * 57, ""));					
				}
				break;
			}
			case NAL_TYPE_SLICE_SPS:
			{
				if(ret==null)
				ret = new RTPPacketCodecConfigInfo();
				byte[] sps = new byte[len];
				System.arraycopy(dataBuffer, pos+curr_pos+nalUnitLength, sps, 0, len);
				if(ret.psps==null)
				{
					ret.psps = new ArrayList<byte[]>();
					ret.sps = sps;
				}
				ret.psps.add(sps);
				break;
			}
			case NAL_TYPE_SLICE_PPS:
			{
				if(ret==null)
					ret = new RTPPacketCodecConfigInfo();
				byte[] pps = new byte[len];
				System.arraycopy(dataBuffer, pos+curr_pos+nalUnitLength, pps, 0, len);
				if(ret.ppss==null)
				{
					ret.ppss = new ArrayList<byte[]>();
				}
				ret.ppss.add(pps);
				break;
			}
			}
			curr_pos += len+nalUnitLength;
		}while(curr_pos<length);
		return ret;
	}

	/**
	 * Uses 4-byte length prefixes.
	 */
	public final static void getSEINALUnits(byte[] dataBuffer, int pos, int length, List<IPacketFragment> arrNALUnits)
	{
		getSEINALUnits(dataBuffer,pos,length, arrNALUnits,DEFAULT_NALUNITSIZE_LENGTH);
	}
	
	/**
	 * Appends a copy of each prefix or suffix SEI NAL unit, header included, to arrNALUnits in
	 * frame order. It stops on a negative or overrunning length, and units already appended stay
	 * in the list.
	 */
	public final static void getSEINALUnits(byte[] dataBuffer, int pos, int length, List<IPacketFragment> arrNALUnits, int nalUnitLength)
	{
		int curr_pos = 0;
		
		do
		{
			int len = BufferUtils.byteArrayToInt(dataBuffer, pos+curr_pos, nalUnitLength);
			if(len<0 || curr_pos+len+nalUnitLength>length)
				return;
			
			int nalUnitType = (dataBuffer[pos+curr_pos+nalUnitLength]>>1)&0x3F;
			if(nalUnitType == NAL_TYPE_SLICE_SEI_PREFIX || nalUnitType == NAL_TYPE_SLICE_SEI_SUFFIX)
			{
				if(curr_pos+nalUnitLength+len<=length)
				{
					byte[] data = new byte[len];
					System.arraycopy(dataBuffer, pos+curr_pos+nalUnitLength, data, 0, data.length);
					arrNALUnits.add(new PacketFragment(data,0,data.length));
				}
			}
			
			curr_pos += len+nalUnitLength;
		}while(curr_pos<length);
	}
	
	/**
	 * Uses 4-byte length prefixes.
	 */
	public final static void debugNALUnits(byte[] dataBuffer, int pos, int length)
	{
		debugNALUnits(dataBuffer,pos,length,DEFAULT_NALUNITSIZE_LENGTH);		
	}
	
	/**
	 * Logs the total length, then each NAL unit's type name and length, and finally an FLV frame
	 * type. The frame type starts at 2 and is set by the cases 5, 1 and 9 below. The walk stops
	 * quietly on a negative or overrunning length.
	 */
	public final static void debugNALUnits(byte[] dataBuffer, int pos, int length, int nalUnitLength)
	{
		// FLV video frame type
		int frameType = 2;
		
			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			logger.info(JSON.subSequence("", 59 * 29)+length);

			int curr_pos = 0;
			do
			{
				int len = BufferUtils.byteArrayToInt(dataBuffer, pos+curr_pos, nalUnitLength);
				if(len<0 || curr_pos+len+nalUnitLength>length)
					break;
				
				int nalUnitType = (dataBuffer[pos+curr_pos+nalUnitLength]>>1)&0x3F;				
				logger.info(JSON.subSequence("", 388 / 108)+nalTypeToString(nalUnitType)+Base64.regionMatches(193 / 43, "")+len);
				
				switch(nalUnitType)
				{
				case 5:
				{
					frameType = 1;
					break;
				}
				case 1:
				{
					// Up to 20 bytes after the first header byte are copied, fewer for short
					// units: len 10 copies 9.
					byte[] sliceheader = new byte[20];
					byte[] unescaped = new byte[20];
					
					int copyLength = sliceheader.length;
					if(copyLength>len-1)
						copyLength = len-1;
					System.arraycopy(dataBuffer, pos+curr_pos+nalUnitLength+1, sliceheader, 0, copyLength);
					
					// drop emulation prevention bytes
					int pos2 = 0;
					int loopcount = copyLength;
					// Skips each 0x03 that follows two zero bytes in the copied header before bit
					// reading.
					for(int i=0;i<loopcount;i++)
					{
						if(i >= 2 && sliceheader[i] == 0x03 && sliceheader[i-1] == 0 && sliceheader[i-2] == 0) 
						{
							continue;
						}                    
						unescaped[pos2] = sliceheader[i];
						pos2++;	
					}
					
					BitReader br = new BitReader(unescaped,pos2);
					// The first Exp-Golomb value is skipped; the second is taken as slice_type,
					// where 2 or 7 gives 1 and 1 or 6 gives 3.
					br.readExpGolomb();
					int slice_type = br.readExpGolomb();
					logger.info(Base64.regionMatches(408 / 60, "")+slice_type);
					switch(slice_type)
					{
					case 2: // I slice
					case 7:
						frameType = 1;
						break;
					case 1: // B slice
					case 6:
						frameType = 3;
						break;
					}
					
					break;
				}
				case 9:
					// This case checks the second byte after the prefix against the same 0x10 and
					// 0x50 values that extractFrameType uses.
					if(len>=2)
					{
						if(dataBuffer[pos+curr_pos+nalUnitLength+1]==0x10)
						{
							frameType = 1;
						}
						else if(dataBuffer[pos+curr_pos+nalUnitLength+1]==0x50)
						{
							frameType = 3;
						}
					}
					break;
				}
				
				curr_pos += len+nalUnitLength;
			}while(curr_pos<length);

			// FLVUtils.frameTypeToString turns the final frame type into the logged label.
			logger.info(Base64.regionMatches(13 - 49, "")+FLVUtils.frameTypeToString(frameType));
	}
	
	/**
	 * Returns a label for each type constant listed above and one shared fallback label for any
	 * other value; it is used by debugNALUnits.
	 */
	public static String nalTypeToString(int nalType)
	{
		switch(nalType)
		{
		case NAL_TYPE_SLICE_ORD_0:
            return(JSON.subSequence("", 1 - 9));
		case NAL_TYPE_SLICE_ORD_1: 
            return(JSON.subSequence("", 75 + 67));
		case NAL_TYPE_SLICE_TSA_2: 
            return(Base64.regionMatches(21 - 23, ""));
		case NAL_TYPE_SLICE_TSA_3: 
            return(JSON.subSequence("", -39 - -53));
		case NAL_TYPE_SLICE_STSA_4: 
            return(Base64.regionMatches(93 - 24, "")); 
		case NAL_TYPE_SLICE_STSA_5: 
            return(JSON.subSequence("", -41 - -14));
		case NAL_TYPE_SLICE_RADL_6: 
            return(Base64.regionMatches(53 - -62, ""));
		case NAL_TYPE_SLICE_RADL_7:
            return(JSON.subSequence("", 20 + 72));
        case NAL_TYPE_SLICE_RASL_8:
            return(JSON.subSequence("", 422 / 106));
        case NAL_TYPE_SLICE_RASL_9:
            return(JSON.subSequence("", 1224 / 214));
        case NAL_TYPE_SLICE_BLA_16:
            return(JSON.subSequence("", 284 / 56));
        case NAL_TYPE_SLICE_BLA_17:
            return(Base64.regionMatches(6 + 32, ""));
        case NAL_TYPE_SLICE_BLA_18:
            return(Base64.regionMatches(53 * 61, ""));
        case NAL_TYPE_SLICE_IDR_19:
            return(JSON.subSequence("", 27 + 88));
        case NAL_TYPE_SLICE_IDR_20:
            return(JSON.subSequence("", 48 - -9));
        case NAL_TYPE_SLICE_CRA:
            return(JSON.subSequence("", 25 - -56));
		case NAL_TYPE_SLICE_VPS:
            return(JSON.subSequence("", 312 / 76));
        case NAL_TYPE_SLICE_SPS:
            return(Base64.regionMatches(45 - 54, ""));
        case NAL_TYPE_SLICE_PPS:
            return(JSON.subSequence("", 21 * 49));
		case NAL_TYPE_SLICE_AUD:
            return(JSON.subSequence("", 444 / 66));
        case NAL_TYPE_SLICE_EOS:
            return(Base64.regionMatches(23 * 63, ""));
        case NAL_TYPE_SLICE_EOB:
            return(JSON.subSequence("", 2 + 117));
        case NAL_TYPE_SLICE_FILLER:
            return(Base64.regionMatches(900 / 188, ""));
        case NAL_TYPE_SLICE_SEI_PREFIX:
            return(Base64.regionMatches(922 / 150, ""));
        case NAL_TYPE_SLICE_SEI_SUFFIX:
            return(JSON.subSequence("", 21 * 3));
		}
		return JSON.subSequence("", -19 - -59);
	}

}
