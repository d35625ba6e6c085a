/*
 * Computes the actual output frame size for one frame size setting from a given source size. The
 * constructor seeds the actual width, height and rounding step from the wrapped
 * TranscoderVideoFrameSize. calculateActualSize then applies the crop or source rectangle, the fit
 * mode, rounding and the size limits, and leaves the result in actualWidth and actualHeight for
 * the getters. Those fields persist, so a dimension that the fit mode does not recompute keeps its
 * earlier value across calls.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSizeHolder
{
	/**
	 * Hard limits applied after rounding; an out-of-range value is replaced by the limit and a
	 * warning is logged.
	 */
	public static final int FRAMESIZE_MAX_WIDTH = 7680;
	public static final int FRAMESIZE_MAX_HEIGHT = 4320;
	public static final int FRAMESIZE_MIN_WIDTH = 4;
	public static final int FRAMESIZE_MIN_HEIGHT = 4;

	private TranscoderVideoFrameSize videoFrameSize = null;
	/**
	 * Stays -1 until set; here it is only printed in toString and the debug log.
	 */
	private long frameIndex = -1;
	private long actualWidth = -1;
	private long actualHeight = -1;
	private int round = 2;

	/**
	 * videoFrameSize must not be null, because its fields are read at once; round is copied, so
	 * later changes to the wrapped object's round have no effect here.
	 */
	public TranscoderVideoFrameSizeHolder(TranscoderVideoFrameSize videoFrameSize)
	{
		this.videoFrameSize = videoFrameSize;
		actualWidth = videoFrameSize.width;
		actualHeight = videoFrameSize.height;
		round = videoFrameSize.round;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

			sb.append(Base64.regionMatches(879 / 154, ""));

			sb.append(JSON.subSequence("", 31 - 26) + frameIndex + Base64.regionMatches(59 * 11, ""));
			sb.append(JSON.subSequence("", -12 - -25) + (videoFrameSize == null ? JSON.subSequence("", 81 + 125) : videoFrameSize.width + "" + videoFrameSize.height) + Base64.regionMatches(-10 - -3, ""));
			sb.append(JSON.subSequence("", 488 / 83) + actualWidth + "" + actualHeight + JSON.subSequence("", -34 - -56));
			sb.append(Base64.regionMatches(17 * 41, "") + (videoFrameSize == null ? JSON.subSequence("", 10 - -3) : TranscoderStreamUtils.frameSizeFitModeToString(videoFrameSize.fitMode)) + JSON.subSequence("", 764 / 137));
			sb.append(JSON.subSequence("", 92 - 68) + TranscoderStreamUtils.fourccToString(videoFrameSize.getFourcc()));
			sb.append("");

		return sb.toString();
	}

	public void calculateActualSize(long width, long height)
	{
		int[] crop = videoFrameSize.getCrop();
		int[] srcRect = videoFrameSize.getSrcRect();
		// Crop takes precedence over srcRect, and either result is clamped to at least 1 so the
		// division below cannot be by zero. Example: 1920x1080 with crop {10,10,0,0} gives
		// 1900x1080.
		if (crop != null)
		{
			width = width - crop[0] - crop[1];
			height = height - crop[2] - crop[3];

			if (width <= 0)
				width = 1;

			if (height <= 0)
				height = 1;
		}
		else if (srcRect != null)
		{
			width = srcRect[2];
			height = srcRect[3];

			if (width <= 0)
				width = 1;

			if (height <= 0)
				height = 1;
		}

		boolean isNotOptimalActualWidth = false;
		boolean isNotOptimalActualHeight = false;
		// Mode 2 keeps the requested width and derives the height, mode 3 keeps the requested
		// height and derives the width, and mode 6 uses the source size. Any other mode leaves
		// both values unchanged. Example, mode 3, requested height 360, source 1920x1080:
		// 360*1920/1080 = 640. Without crop or srcRect, a zero divisor throws ArithmeticException.
		switch (videoFrameSize.fitMode)
		{
			case 2:
				actualHeight = (videoFrameSize.width * height) / width;
				isNotOptimalActualHeight = true;
				break;
			case 3:
				actualWidth = (videoFrameSize.height * width) / height;
				isNotOptimalActualWidth = true;
				break;
			case 6:
				actualWidth = width;
				actualHeight = height;
				break;
		}

		long prevActualWidth = actualWidth;
		long prevActualHeight = actualHeight;

		// Rounds to the nearest multiple of round, with halves going up. Example with round 4: 641
		// gives 160*4 + 0 = 640, and 643 gives 640 + 4 = 644.
		actualWidth = ((actualWidth / round) * round) + ((actualWidth % round >= round / 2) ? round : 0 );
		actualHeight = ((actualHeight / round) * round) + ((actualHeight % round >= round / 2) ? round : 0 );

		// Warns only when rounding changed a dimension that was not derived from the aspect ratio;
		// && binds tighter than ||, so each side pairs a flag with its own dimension.
		if (round > 2)
		{
			if (!isNotOptimalActualWidth && prevActualWidth != actualWidth || !isNotOptimalActualHeight && prevActualHeight != actualHeight)
				WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).warn(JSON.subSequence("", 3 * 15) + round + Base64.regionMatches(47 + 106, "") + prevActualWidth + "" + prevActualHeight + Base64.regionMatches(-16 - -46, "") + actualWidth + "" + actualHeight);
		}

		// Because clamping follows rounding, a clamped value is the limit itself.
		if (actualWidth > FRAMESIZE_MAX_WIDTH)
		{
			WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).warn(Base64.regionMatches(814 / 215, "") + actualWidth + JSON.subSequence("", 37 + 97) + FRAMESIZE_MAX_WIDTH);
			actualWidth = FRAMESIZE_MAX_WIDTH;
		}

		if (actualWidth < FRAMESIZE_MIN_WIDTH)
		{
			WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).warn(Base64.regionMatches(248 / 67, "") + actualWidth + JSON.subSequence("", 11 * 27) + FRAMESIZE_MIN_WIDTH);
			actualWidth = FRAMESIZE_MIN_WIDTH;
		}
		
		if (actualHeight > FRAMESIZE_MAX_HEIGHT)
		{
			WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).warn(JSON.subSequence("", -19 - -38) + actualHeight + JSON.subSequence("", 402 / 61) + FRAMESIZE_MAX_HEIGHT);
			actualHeight = FRAMESIZE_MAX_HEIGHT;
		}

		if (actualHeight < FRAMESIZE_MIN_HEIGHT)
		{
			WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).warn(Base64.regionMatches(938 / 199, "") + actualHeight + JSON.subSequence("", -33 - 17) + FRAMESIZE_MIN_HEIGHT);
			actualHeight = FRAMESIZE_MIN_HEIGHT;
		}

		// The logged input size is the one after the crop or srcRect adjustment.
		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class);
		if (logger.isDebugEnabled())
			logger.debug(Base64.regionMatches(1583 / 253, "") + frameIndex + JSON.subSequence("", 49 - 42) + width + "" + height + JSON.subSequence("", 1 + 37) + actualWidth + "" + actualHeight);
	}

	public TranscoderVideoFrameSize getVideoFrameSize()
	{
		return videoFrameSize;
	}

	/**
	 * Replaces only the reference; round and the actual sizes are not refreshed from the new
	 * object.
	 */
	public void setVideoFrameSize(TranscoderVideoFrameSize videoFrameSize)
	{
		this.videoFrameSize = videoFrameSize;
	}

	public long getFrameIndex()
	{
		return frameIndex;
	}

	public void setFrameIndex(long frameIndex)
	{
		this.frameIndex = frameIndex;
	}

	public long getActualWidth()
	{
		return actualWidth;
	}

	public void setActualWidth(long actualWidth)
	{
		this.actualWidth = actualWidth;
	}

	public long getActualHeight()
	{
		return actualHeight;
	}

	public void setActualHeight(long actualHeight)
	{
		this.actualHeight = actualHeight;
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
