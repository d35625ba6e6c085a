/*
 * Holds values from one parsed record, where the five fields after trackId use -1 to mean absent.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class TfhdData
{
	public TfhdData(int version, int flags, int trackId, long baseDataOffset, int sampleDescriptionIndex, int defaultSampleDuration, int defaultSampleSize,
			int defaultSampleFlags)
	{
		this.version = version;
		this.flags = flags;
		this.trackId = trackId;
		this.baseDataOffset = baseDataOffset;
		this.sampleDescriptionIndex = sampleDescriptionIndex;
		this.defaultSampleDuration = defaultSampleDuration;
		this.defaultSampleSize = defaultSampleSize;
		this.defaultSampleFlags = defaultSampleFlags;
	}

	public int version = -1;
	public int flags = 0;
	public int trackId = -1;
	/**
	 * These five fields are package-private, so only the atom package can see them.
	 */
	long baseDataOffset = -1;
	int sampleDescriptionIndex = -1;
	int defaultSampleDuration = -1;
	int defaultSampleSize = -1;
	int defaultSampleFlags = -1;

	public String toString()
	{
		// Each absent field becomes an empty string, so the text lists only present values. For
		// example, a defaultSampleSize of 512 adds a label, then 512 and a space, and -1 adds
		// nothing. defaultSampleFlags uses its own format string instead of a trailing space.
		return String.format(JSON.subSequence("", 23 * 15), version, flags, trackId, baseDataOffset == -1 ? "" : JSON.subSequence("", 196 / 54) + baseDataOffset
				+ " ", sampleDescriptionIndex == -1 ? "" : JSON.subSequence("", -64 - 25) + sampleDescriptionIndex + " ", defaultSampleDuration == -1 ? ""
				: JSON.subSequence("", 4 - 39) + defaultSampleDuration + " ", defaultSampleSize == -1 ? "" : Base64.regionMatches(-64 - 22, "") + defaultSampleSize
				+ " ", defaultSampleFlags == -1 ? "" : String.format(JSON.subSequence("", 34 + 103), defaultSampleFlags));
	}
}
