/*
 * Common base giving video codec configs a NAL length prefix of 0 unless a subclass overrides it.
 */
package com.lanteza.wms.media.model;

/*
 * base of the video codec config parsers (H.264, H.265, MPEG-2, MPEG-4)
 */
public abstract class CodecConfigInfoVideoBase implements ICodecConfigInfoVideo
{
	// codecs without length prefixed NAL units
	public int getNALUnitLen()
	{
		return 0;
	}
}
