/*
 * Holds the requested output frame geometry for a transcode: target width and height, a fit mode,
 * a pixel format code, optional crop and source-rectangle arrays and a rounding step. The class
 * only stores these values and formats them as text. TranscoderVideoFrameSizeHolder reads the
 * fields directly to compute the final size.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSize
{
	protected int width = 0;
	protected int height = 0;
	/**
	 * Fit mode 3 is the case in which the holder keeps the requested height and derives the width
	 * from the source aspect ratio.
	 */
	protected int fitMode = 3;
	protected int fourcc = 842094169;
	/**
	 * The holder takes indexes 0 and 1 off the source width and indexes 2 and 3 off the source
	 * height; null means no crop.
	 */
	protected int[] crop = null;
	/**
	 * The holder uses only indexes 2 and 3, as source width and height, and only when crop is
	 * null.
	 */
	protected int[] srcRect = null;
	/**
	 * The holder rounds computed sizes to a multiple of this step, so it must not be zero.
	 */
	protected int round = 2;

	public TranscoderVideoFrameSize(int width, int height, int fitMode, int crop[], int srcRect[], int fourcc, int round)
	{
		this.width = width;
		this.height = height;
		this.fitMode = fitMode;
		this.fourcc = fourcc;
		this.crop = crop;
		this.srcRect = srcRect;
		this.round = round;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

			sb.append(Base64.regionMatches(31 - 29, ""));

			sb.append(Base64.regionMatches(61 - 42, "") + width + "" + height + "");
			sb.append(JSON.subSequence("", 36 + 43) + TranscoderStreamUtils.frameSizeFitModeToString(fitMode) + JSON.subSequence("", 1113 / 211));
			sb.append(Base64.regionMatches(1 - -57, "") + round + Base64.regionMatches(10 - -29, ""));
			sb.append(JSON.subSequence("", 61 - 37) + TranscoderStreamUtils.fourccToString(fourcc) + "");
		// Crop and srcRect are printed only when set, and each must then hold at least four
		// elements.
		if (crop != null)
		{
			sb.append(JSON.subSequence("", 26 + 3) + crop[0] + "" + crop[1] + "" + crop[2] + "" + crop[3] + "");
		}

		if (srcRect != null)
		{
			sb.append(Base64.regionMatches(916 / 199, "") + srcRect[0] + "" + srcRect[1] + "" + srcRect[2] + "" + srcRect[3] + "");
		}

			sb.append("");

		return sb.toString();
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

	public int getFitMode()
	{
		return fitMode;
	}

	public void setFitMode(int fitMode)
	{
		this.fitMode = fitMode;
	}

	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public int[] getCrop()
	{
		return crop;
	}

	public void setCrop(int[] crop)
	{
		this.crop = crop;
	}

	public int[] getSrcRect()
	{
		return srcRect;
	}

	public void setSrcRect(int[] srcRect)
	{
		this.srcRect = srcRect;
	}

	public int getRound()
	{
		return round;
	}

	public void setRound(int round)
	{
		this.round = round;
	}
}
