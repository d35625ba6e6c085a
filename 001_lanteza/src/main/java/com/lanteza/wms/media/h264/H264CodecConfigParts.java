/*
 * Holds the raw parameter sets split out of an avcC and renders them as the RFC 6184 SDP fmtp
 * values.
 */
package com.lanteza.wms.media.h264;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/*
 * the parameter sets of an avcC: first SPS, all PPSs, and the profile/compatibility/level bytes
 */
public class H264CodecConfigParts
{
	public byte[] sps = null;
	public List<byte[]> ppss = new ArrayList<byte[]>();
	public byte[] profileLevel = null;

	/*
	 * RFC 6184 profile-level-id: the three bytes in hex
	 */
	public String getProfileLevelIdStr()
	{
		byte[] bytes = profileLevel;
		// Without stored avcC bytes, the three bytes after the SPS NAL header carry the same
		// profile, compatibility and level, e.g. 42 00 1f gives "42001f".
		if (bytes == null && sps != null && sps.length >= 4)
			bytes = new byte[] {sps[1], sps[2], sps[3]};
		if (bytes == null)
			return "";
		return String.format("%02x%02x%02x", bytes[0] & 0xFF, bytes[1] & 0xFF, bytes[2] & 0xFF);
	}

	/*
	 * RFC 6184 sprop-parameter-sets: base64 SPS and PPSs, comma separated
	 */
	public String getSpropParameterSetsStr()
	{
		StringBuffer sb = new StringBuffer();
		if (sps != null)
			sb.append(Base64.getEncoder().encodeToString(sps));
		for (byte[] pps : ppss)
		{
			// Commas go only between entries, so a missing SPS leaves no leading comma.
			if (sb.length() > 0)
				sb.append(",");
			sb.append(Base64.getEncoder().encodeToString(pps));
		}
		return sb.toString();
	}
}
