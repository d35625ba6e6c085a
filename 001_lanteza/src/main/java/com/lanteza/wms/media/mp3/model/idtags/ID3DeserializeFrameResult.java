/*
 * Return pair for reading one frame: the frame object and a byte count.
 */
package com.lanteza.wms.media.mp3.model.idtags;

/*
 * a frame read from ID3v2 tag data and the bytes it took (0 when none could be read)
 */
public class ID3DeserializeFrameResult
{
	public ID3V2FrameBase frame = null;
	public int len = 0;
}
