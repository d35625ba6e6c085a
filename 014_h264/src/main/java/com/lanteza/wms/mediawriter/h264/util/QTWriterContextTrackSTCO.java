/*
 * Records each chunk's file offset as one 8-byte row per chunk; after 4096 rows the block is
 * appended to the temp file.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackSTCO extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 8;

	public static final String TYPESTR = "stco";

	/**
	 * Defaults to true; this class only stores it.
	 */
	private boolean append64Bit = true;

	public QTWriterContextTrackSTCO(QTWriterContextTrack track)
	{
		super(track, ROWSPERBLOCK, BYTESPERROW);
	}

	public void addOffset(long offset)
	{
		BufferUtils.longToByteArray(offset, block, currRow * bytesPerRow, bytesPerRow);
		
		currRow++;
		
		count++;
		
		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, Base64.regionMatches(19 * 9, ""), (currRow * bytesPerRow));
			currRow = 0;
		}
	}

	public boolean isAppend64Bit()
	{
		return append64Bit;
	}

	public void setAppend64Bit(boolean append64Bit)
	{
		this.append64Bit = append64Bit;
	}

}
