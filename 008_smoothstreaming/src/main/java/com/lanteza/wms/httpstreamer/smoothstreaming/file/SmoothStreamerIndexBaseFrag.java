/*
 * Two public fields set by the constructor give the fragment's start and first sample, and a third
 * gives an optional cut end.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

/*
 * One fragment of a VOD track in the index: its start (Smooth 100ns units), its first sample and, when the play range cuts it, its end
 */
public class SmoothStreamerIndexBaseFrag
{
	public long timecode = 0;
	public long sample = 0;
	/**
	 * The value is -1 until a play range cuts the fragment; any other value is the cut end in the
	 * same units as timecode.
	 */
	public long endTimecode = -1;

	public SmoothStreamerIndexBaseFrag(long timecode, long sample)
	{
		this.timecode = timecode;
		this.sample = sample;
	}
}
