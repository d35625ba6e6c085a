/*
 * Mutable picture record with public fields plus bean accessors. Pixel data lives in bytes
 * starting at frameStartOffset, one row every stride bytes, so a picture needs frameStartOffset +
 * stride * height bytes. setBytes keeps the caller's array itself, so later writes to that array
 * show in the frame.
 */
package com.lanteza.wms.transcoder.model;

/**
 * A picture exchanged with the native layer (overlays in, frame grabs out): its pixel bytes in
 * the given fourcc, size and stride, where it starts in the bytes, the rectangle it is drawn to
 * and the timecode of the frame it came from.
 */
public class TranscoderNativeVideoFrame
{
	public byte[] bytes = null;
	public long fourcc = 0;
	public int width = 0;
	public int height = 0;
	public int stride = 0;
	public int frameStartOffset = 0;
	public int dstX = 0;
	public int dstY = 0;
	public int dstWidth = 0;
	public int dstHeight = 0;
	public int dstAlign = 0;
	public long timecode = 0;

	// true when the frame holds a whole picture of its size, the check before it is given to the native layer
	public boolean a()
	{
		// The product is taken as long so a large stride times height cannot wrap in int and pass
		// the check; e.g. offset 16, stride 1920 and height 1080 need 16 + 2,073,600 = 2,073,616
		// bytes.
		return bytes != null && width > 0 && height > 0 && stride > 0 && frameStartOffset + ((long)stride * height) <= bytes.length;
	}

	/**
	 * Only tests that bytes is set, unlike a(), which also checks the size against the array
	 * length.
	 */
	public boolean hasImageData()
	{
		return bytes != null;
	}

	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public void setFourcc(long fourcc)
	{
		this.fourcc = fourcc;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public void setStride(int stride)
	{
		this.stride = stride;
	}

	public void setFrameStartOffset(int frameStartOffset)
	{
		this.frameStartOffset = frameStartOffset;
	}

	public int getDstX()
	{
		return dstX;
	}

	public void setDstX(int dstX)
	{
		this.dstX = dstX;
	}

	public int getDstY()
	{
		return dstY;
	}

	public void setDstY(int dstY)
	{
		this.dstY = dstY;
	}

	public int getDstWidth()
	{
		return dstWidth;
	}

	public void setDstWidth(int dstWidth)
	{
		this.dstWidth = dstWidth;
	}

	public int getDstHeight()
	{
		return dstHeight;
	}

	public void setDstHeight(int dstHeight)
	{
		this.dstHeight = dstHeight;
	}

	public int getDstAlign()
	{
		return dstAlign;
	}

	public void setDstAlign(int dstAlign)
	{
		this.dstAlign = dstAlign;
	}

	public long getTimecode()
	{
		return timecode;
	}
}
