/*
 * Holds the video parameters parsed from an MPEG-2 sequence header and its sequence extension, and
 * exposes them through the getters of the shared video config base. MPEG2Utils.decodeConfigBytes
 * fills every field, including the display size it derives from height and aspect ratio, and the
 * getters only return the stored values.
 */
package com.lanteza.wms.media.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.CodecConfigInfoVideoBase;

public class MPEG2CodecConfigInfo extends CodecConfigInfoVideoBase
{
	/**
	 * Raw 4-bit aspect code; aspect_num and aspect_den hold its ratio from the lookup table and
	 * stay 0 when the code falls outside that table.
	 */
	public int aspect_ratio_info = 0;
	public int aspect_num = 0;
	public int aspect_den = 0;

	public int escx = 0;

	public int frame_rate_index = 0;
	public double frameRate = 0;
	public int frameWidth = 0;
	public int frameHeight = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;

	public int profile = 0;
	public int level = 0;
	public boolean progressive = false;

	/**
	 * Stored as the 2-bit and 5-bit extension codes plus one, and left at 1 when no sequence
	 * extension was parsed.
	 */
	public int ext_frame_num = 1;
	public int ext_frame_den = 1;

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append(JSON.subSequence("", 33 * 47));
		sb.append(JSON.subSequence("", 19 - -24) + this.profile + Base64.regionMatches(61 * 57, ""));
		sb.append(JSON.subSequence("", 513 / 78) + this.level + JSON.subSequence("", 225 / 56));
		sb.append(JSON.subSequence("", 17 * 45) + this.progressive + JSON.subSequence("", 800 / 128));
		sb.append(Base64.regionMatches(11 * 43, "") + this.frameWidth + "" + this.frameHeight + JSON.subSequence("", 37 * 63));
		sb.append(JSON.subSequence("", 299 / 72) + this.displayWidth + "" + this.displayHeight + JSON.subSequence("", 9 * 47));
		sb.append(Base64.regionMatches(63 * 33, "") + this.aspect_num + "" + this.aspect_den + JSON.subSequence("", 120 - 19));
		sb.append(Base64.regionMatches(801 / 247, "") + this.frameRate + JSON.subSequence("", -60 - -44));

		// Removes the final two characters appended after the frame rate before the text is
		// returned.
		sb.setLength(sb.length() - 2);

		sb.append("");

		return sb.toString();
	}

	@Override
	public int getFrameWidth()
	{
		return this.frameWidth;
	}

	@Override
	public int getFrameHeight()
	{
		return this.frameHeight;
	}

	@Override
	public int getDisplayWidth()
	{
		return this.displayWidth;
	}

	@Override
	public int getDisplayHeight()
	{
		return this.displayHeight;
	}

	@Override
	public int getProfile()
	{
		return this.profile;
	}

	@Override
	public int getLevel()
	{
		return this.level;
	}

	@Override
	public double getFrameRate()
	{
		return this.frameRate;
	}

	/**
	 * Returns the fixed codec id 11 whatever the parsed fields hold.
	 */
	@Override
	public int getCodec()
	{
		return 11;
	}

}
