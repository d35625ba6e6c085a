/*
 * Holds a video track's width and height, -1 until set, and converts them to and from the 70-byte
 * sample entry body unless the base holds preformatted bytes.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.BufferUtils;

// video sample entry fields (ISO/IEC 14496-12 VisualSampleEntry) that follow the reserved bytes and the data reference index
public class QTWriterTrackCodecConfigVideo extends QTWriterTrackCodecConfig
{
	public static final int VIDEO_DATA_SIZE = 70;

	private int videoWidth = -1;
	private int videoHeight = -1;

	public QTWriterTrackCodecConfigVideo()
	{
	}

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public int getSize()
	{
		return VIDEO_DATA_SIZE;
	}

	public byte[] getBytes()
	{
		if (isPreFormatted())
			return super.getBytes();
		byte[] b = new byte[VIDEO_DATA_SIZE];
		BufferUtils.intToByteArray(getEncodingVersion(), b, 0, 2);
		BufferUtils.intToByteArray(getEncodingRevision(), b, 2, 2);
		// vendor, temporal and spatial quality (12) stay 0
		BufferUtils.intToByteArray(Math.max(videoWidth, 0), b, 16, 2);
		BufferUtils.intToByteArray(Math.max(videoHeight, 0), b, 18, 2);
		// 0x00480000 is 72.0 in 16.16 fixed point.
		BufferUtils.intToByteArray(0x00480000, b, 20, 4);	// 72 dpi
		BufferUtils.intToByteArray(0x00480000, b, 24, 4);
		// data size (4) stays 0
		BufferUtils.intToByteArray(1, b, 32, 2);			// frame count
		// compressor name (32) stays empty
		BufferUtils.intToByteArray(0x18, b, 66, 2);			// depth
		BufferUtils.intToByteArray(0xFFFF, b, 68, 2);		// no color table
		return b;
	}

	public boolean equals(Object t)
	{
		if (t instanceof QTWriterTrackCodecConfigVideo)
		{
			QTWriterTrackCodecConfigVideo c = (QTWriterTrackCodecConfigVideo)t;
			return (videoWidth == c.videoWidth && videoHeight == c.videoHeight && super.equals(t));
		}
		return false;
	}

	public int parse(byte[] b)
	{
		int p = super.parse(b);
		// Parsing consumes 66 bytes from p, the 70-byte layout less version and revision, so
		// super.parse must leave p at the vendor field; a short buffer gives 0.
		if (p <= 0 || p + VIDEO_DATA_SIZE - 4 > b.length)
			return 0;
		p += 12;
		videoWidth = BufferUtils.byteArrayToInt(b, p, 2);
		p += 2;
		videoHeight = BufferUtils.byteArrayToInt(b, p, 2);
		// Skips height 2, both resolutions 8, data size 4, frame count 2, compressor name 32,
		// depth 2 and color table id 2, for 52 bytes.
		p += 52;
		return p;
	}
}
