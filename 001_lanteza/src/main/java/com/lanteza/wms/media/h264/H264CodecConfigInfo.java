/*
 * Holds the stream properties decoded from an avcC and its SPS and exposes them through getters;
 * the defaults stand until decodeAVCC or decodeSPS overwrite them.
 */
package com.lanteza.wms.media.h264;

import com.lanteza.wms.media.model.CodecConfigInfoVideoBase;

/*
 * what the sequence parameter set of an avcC tells (ISO/IEC 14496-10 7.3.2.1, 14496-15 5.2.4)
 */
public class H264CodecConfigInfo extends CodecConfigInfoVideoBase
{
	public int profileIDC = 0;
	public int profileCompatibility = 0;
	public int levelIDC = 0;
	/**
	 * Bytes in each NAL unit length prefix; stays 4 until decodeAVCC reads it from the avcC
	 * header.
	 */
	public int nalUnitLen = 4;
	public int width = 0;
	public int height = 0;
	/**
	 * Frame size with the width stretched by the sample aspect ratio; equals width x height when
	 * the ratio is square.
	 */
	public int displayWidth = 0;
	public int displayHeight = 0;
	public int sarWidth = 1;
	public int sarHeight = 1;
	public double frameRate = 0;

	public int getNALUnitLen()
	{
		return nalUnitLen;
	}

	public int getFrameWidth()
	{
		return width;
	}

	public int getFrameHeight()
	{
		return height;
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
		return profileIDC;
	}

	public int getLevel()
	{
		return levelIDC;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public int getCodec()
	{
		return 7;
	}

	public String toString()
	{
		return H264Utils.profileIDCToString(profileIDC) + " " + H264Utils.levelIDCToString(levelIDC) + " " + width + "x" + height + " " + displayWidth + "x" + displayHeight + " " + frameRate;
	}
}
