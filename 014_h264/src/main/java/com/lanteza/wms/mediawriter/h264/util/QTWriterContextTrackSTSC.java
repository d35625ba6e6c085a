/*
 * Records one 12-byte row per flushed chunk: the first chunk number, the samples in the chunk and
 * the description index, 4 bytes each. Equal consecutive rows are not merged, so every chunk adds
 * its own row. A full block of 4096 rows is written to the temp file.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class QTWriterContextTrackSTSC extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 12;

	public static final String TYPESTR = "";

	/**
	 * Values carried over from earlier content; these are public and also have setters, and this
	 * class only stores them.
	 */
	public long appendSamplesAccountedFor = 0;
	public long appendLastSamplesPerChunk = 0;
	public long appendLastFirstChunk = 0;

	public QTWriterContextTrackSTSC(QTWriterContextTrack track)
	{
		super(track, ROWSPERBLOCK, BYTESPERROW);
	}
	
	/**
	 * Each field is written as 4 bytes at offsets 0, 4 and 8 of the row; the track passes, for
	 * example, (3, 5, 1) for its third chunk of five samples.
	 */
	public void addChunk(long firstChunk, long samplesPerChunk, long descriptionIndex)
	{
		BufferUtils.longToByteArray(firstChunk, block, (currRow * bytesPerRow) + 0, 4);
		BufferUtils.longToByteArray(samplesPerChunk, block, (currRow * bytesPerRow) + 4, 4);
		BufferUtils.longToByteArray(descriptionIndex, block, (currRow * bytesPerRow) + 8, 4);
		
		currRow++;
		
		count++;

		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, JSON.subSequence("", 110 + 56), (currRow * bytesPerRow));
			currRow = 0;
		}
	}

	public long getAppendSamplesAccountedFor()
	{
		return appendSamplesAccountedFor;
	}

	public void setAppendSamplesAccountedFor(long appendSamplesAccountedFor)
	{
		this.appendSamplesAccountedFor = appendSamplesAccountedFor;
	}

	public long getAppendLastSamplesPerChunk()
	{
		return appendLastSamplesPerChunk;
	}

	public void setAppendLastSamplesPerChunk(long appendLastSamplesPerChunk)
	{
		this.appendLastSamplesPerChunk = appendLastSamplesPerChunk;
	}

	public long getAppendLastFirstChunk()
	{
		return appendLastFirstChunk;
	}

	public void setAppendLastFirstChunk(long appendLastFirstChunk)
	{
		this.appendLastFirstChunk = appendLastFirstChunk;
	}

}
