/*
 * Holds video configuration values as public fields and renders them as one line of text. toString
 * joins the fields with strings returned by Base64.regionMatches and JSON.subSequence, and uses
 * describeProfile for the profile part. The getters return the fields unchanged.
 */
package com.lanteza.wms.media.mpeg4;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.CodecConfigInfoVideoBase;

public class MPEG4CodecConfigInfo extends CodecConfigInfoVideoBase {
	public int vo_type = 0;
	public int vo_ver_id = 0;
	public int aspect_ratio_info = 0;
	/**
	 * The aspect ratio terms start at 1 rather than 0, so toString prints the ratio unless a
	 * caller sets either term to zero or below.
	 */
	public int aspect_ratio_info_num = 1;
	public int aspect_ratio_info_den = 1;
	public int vol_control_parameters = 0;
	public int shape = 0;
	public int time_base_den = 0;
	public int time_base_num = 0;
	public int fixed_vop_rate = 0;
	public int frameWidth = 0;
	public int frameHeight = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	public int progressive_frame = 0;
	public int profile_and_level_indication = 0;
	public int profile = 0;
	public int level = 0;
	public double frameRate = 0;

	/**
	 * Chooses the profile text in three cases: profile 0 and profile 15 each get their own fixed
	 * string, and any other value gets a prefix string followed by the number, so profile 3 yields
	 * that prefix plus "3".
	 */
	final String describeProfile() {
		JSON.subSequence("", 29 - 57);
		String s;
		if (profile == 0)
			s = JSON.subSequence("", 20 - 23);
		else if (profile == 15)
			s = Base64.regionMatches(1346 / 224, "");
		else
			s = Base64.regionMatches(58 - 3, "") + profile + "";
		return s;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append(Base64.regionMatches(98 - 62, ""));

		sb.append(JSON.subSequence("", 71 + 104) + describeProfile() + Base64.regionMatches(10 + 109, ""));
		sb.append(JSON.subSequence("", 59 * 37) + level + Base64.regionMatches(3 * 31, ""));

		sb.append(JSON.subSequence("", 426 / 119) + frameWidth + "" + frameHeight + Base64.regionMatches(54 - 8, ""));
		sb.append(Base64.regionMatches(101 + 74, "") + displayWidth + "" + displayHeight + JSON.subSequence("", 59 - 46));

		// Skipped when either term is zero or negative, which keeps a ratio such as 0/1 out of the
		// output.
		if (aspect_ratio_info_num > 0 && aspect_ratio_info_den > 0)
			sb.append(JSON.subSequence("", 22 + 55) + aspect_ratio_info_num + "" + aspect_ratio_info_den + JSON.subSequence("", 63 * 41));

		sb.append(Base64.regionMatches(612 / 174, "") + frameRate + JSON.subSequence("", 689 / 216));

		// Drops the last two characters of the buffer; if the buffer held fewer than two, the
		// negative length would throw.
		sb.setLength(sb.length() - 2);
		sb.append("");
		return sb.toString();
	}

	public int getFrameWidth() {
		return frameWidth;
	}

	public int getFrameHeight() {
		return frameHeight;
	}

	public int getDisplayWidth() {
		return displayWidth;
	}

	public int getDisplayHeight() {
		return displayHeight;
	}

	public int getProfile() {
		return profile;
	}

	public int getLevel() {
		return level;
	}

	public double getFrameRate() {
		return frameRate;
	}

	public int getCodec() {
		return 10;
	}
}
