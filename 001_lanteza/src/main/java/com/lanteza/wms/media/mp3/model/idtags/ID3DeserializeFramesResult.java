/*
 * Return pair for reading a frame list: the frames and a byte count.
 */
package com.lanteza.wms.media.mp3.model.idtags;

/*
 * the frames of an ID3v2 tag and the bytes read
 */
public class ID3DeserializeFramesResult
{
	public ID3Frames frames = null;
	public int len = 0;
}
