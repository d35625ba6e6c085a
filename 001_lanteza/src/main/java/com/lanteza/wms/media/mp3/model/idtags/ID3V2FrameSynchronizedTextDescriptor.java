/*
 * Immutable pair of a time stamp and a text; both are set only by the constructor and have no
 * setters.
 */
package com.lanteza.wms.media.mp3.model.idtags;

/*
 * one text of a synchronised lyrics/text (SYLT) frame with its time stamp
 */
public class ID3V2FrameSynchronizedTextDescriptor
{
	private long timecode;
	private String value;

	public ID3V2FrameSynchronizedTextDescriptor(long timecode, String value)
	{
		this.timecode = timecode;
		this.value = value;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public String getValue()
	{
		return value;
	}
}
