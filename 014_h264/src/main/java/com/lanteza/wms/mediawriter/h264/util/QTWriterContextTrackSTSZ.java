/*
 * Records every sample's size as a 4-byte row and also tracks whether all sizes are equal.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class QTWriterContextTrackSTSZ extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 4;

	public static final String TYPESTR = "";
	
	/**
	 * fixedSize is -1 until the first sample; allSameSize is cleared at the first mismatch and
	 * never set back by addSize.
	 */
	private boolean allSameSize = true;
	private long fixedSize = -1;

	/**
	 * Values carried over from earlier content; this class only stores them.
	 */
	private long appendSampleSize = 0;
	private boolean appendNeedToExpand = false;

	public QTWriterContextTrackSTSZ(QTWriterContextTrack track)
	{
		super(track, ROWSPERBLOCK, BYTESPERROW);
	}

	/**
	 * False with no samples; sizes 100, 100, 120 also give false.
	 */
	public boolean isAllSameSize()
	{
		return allSameSize && fixedSize != -1;
	}

	public long getFixedSize()
	{
		return fixedSize;
	}

	public void addSize(long size)
	{
		if (fixedSize == -1)
			fixedSize = size;
		else if (fixedSize != size)
			allSameSize = false;

		BufferUtils.longToByteArray(size, block, (currRow * bytesPerRow), bytesPerRow);

		currRow++;

		count++;

		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, JSON.subSequence("260>", 31 * 31), (currRow * bytesPerRow));
			currRow = 0;
		}
	}

	/**
	 * Overrides the flag only; fixedSize keeps the first sample's size.
	 */
	public void setIsAllSameSize(boolean b)
	{
		allSameSize = b;
	}

	public long getAppendSampleSize()
	{
		return appendSampleSize;
	}

	public void setAppendSampleSize(long appendSampleSize)
	{
		this.appendSampleSize = appendSampleSize;
	}

	public boolean isAppendNeedToExpand()
	{
		return appendNeedToExpand;
	}

	public void setAppendNeedToExpand(boolean appendNeedToExpand)
	{
		this.appendNeedToExpand = appendNeedToExpand;
	}
}
