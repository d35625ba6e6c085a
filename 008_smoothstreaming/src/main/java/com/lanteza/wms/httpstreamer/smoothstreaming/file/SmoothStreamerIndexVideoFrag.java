/*
 * Video fragment of the VOD index; its second constructor argument, the key-frame sample, is
 * stored as the base's first sample.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

// a video fragment starts on a key frame
public class SmoothStreamerIndexVideoFrag extends SmoothStreamerIndexBaseFrag
{
	public SmoothStreamerIndexVideoFrag(long timecode, long keySample)
	{
		super(timecode, keySample);
	}
}
