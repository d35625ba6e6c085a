/*
 * Maps a numeric video codec id to the matching config decoder and returns the parsed video config
 * info, or null for any id other than 7, 8, 10, 11 and 12.
 */
package com.lanteza.wms.media.model;

import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.media.webm.WebMUtils;

public class CodecConfigInfoUtils
{
	static public ICodecConfigInfoVideo parseCodecConfigInfoVideo(int codecId, byte[] codecConfig)
	{
		ICodecConfigInfoVideo codecConfigInfo = null;
		
		switch(codecId)
		{
			case 7:
				codecConfigInfo = H264Utils.decodeAVCC(codecConfig);
				break;
			case 8:
				// The array length is read here, so a null config throws NullPointerException for
				// ids 8, 10 and 11 before any decoder runs.
				codecConfigInfo = WebMUtils.webmTrackToVideoCodecConfig(codecConfig, 0, codecConfig.length);
				break;
			case 10:
				codecConfigInfo = MPEG4Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
				break;
			case 11:
				codecConfigInfo = MPEG2Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
				break;
			case 12:
				codecConfigInfo = H265Utils.decodeHVCC(codecConfig);
				break;
		}

		return codecConfigInfo;
	}
}
