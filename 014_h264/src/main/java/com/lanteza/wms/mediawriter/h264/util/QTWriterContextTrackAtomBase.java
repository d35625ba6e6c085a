/*
 * Stores a sample table as fixed-width rows in an in-memory block. When a subclass fills the
 * block, it calls flushBlock, which appends the block to the context's shared temp file under a
 * lock and records its offset and size. getBlock returns the saved blocks in order and then a copy
 * of the partly filled current block, and getBlockCount counts both kinds.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class QTWriterContextTrackAtomBase
{
	protected List<QTWriterTmpItem> savedBlocks = new ArrayList<QTWriterTmpItem>();
	
	protected QTWriterContextTrack track = null;
	
	/**
	 * currRow is the number of rows filled in the current block; count is the total rows recorded,
	 * including rows already written to the temp file.
	 */
	protected int rowsPerBlock = 0;
	protected int bytesPerRow = 0;
	protected byte[] block = null;
	protected int currRow = 0;    
	protected int count = 0;
	
	protected int appendCount = 0;
	protected int appendBlockCount = 0;

	public QTWriterContextTrackAtomBase(QTWriterContextTrack track, int rowsPerBlock, int bytesPerRow)
	{
		this.track = track;
		this.rowsPerBlock = rowsPerBlock;
		this.bytesPerRow = bytesPerRow;
		
		block = new byte[rowsPerBlock * bytesPerRow];
	}
	
	/**
	 * Registers an existing region at the given index without writing anything; later entries
	 * shift up by one.
	 */
	public void insertBlock(int pos, String typeStr, long offset, int size)
	{
		QTWriterTmpItem tmpItem = new QTWriterTmpItem(typeStr, offset, size);
		savedBlocks.add(pos, tmpItem);
	}
	
	/**
	 * The 8-byte header holds the first 4 bytes of typeStr followed by the size. The recorded
	 * offset points past the header, at the data. Seeking to the end first appends even when other
	 * users moved the shared pointer. On error the block is logged and not recorded.
	 */
	protected void flushBlock(byte[] block, String typeStr, int size)
	{
		try
		{
		    byte[] blockHdr = new byte[8];
		    System.arraycopy(typeStr.getBytes(), 0, blockHdr, 0, 4);
		    BufferUtils.intToByteArray(size, blockHdr, 4, 4);

            long fpos = 0;
            
			RandomAccessFile tmpOut = track.getContext().getTmpOut();
			synchronized(tmpOut)
			{
				tmpOut.seek(tmpOut.length());
				tmpOut.write(blockHdr);
				fpos = tmpOut.getFilePointer();
				tmpOut.write(block, 0, size);
				tmpOut.getFD().sync();                                                                         
			}
			QTWriterTmpItem tmpItem = new QTWriterTmpItem(typeStr, fpos, size);
			savedBlocks.add(tmpItem);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error(JSON.subSequence("", 872 / 214), e);
		}
	}
	
	/**
	 * Returns null when n is out of range. On a read error it logs and returns the array as far as
	 * it was filled.
	 */
	protected byte[] getSavedBlock(int n)
	{
		byte[] block = null;
		if (n < savedBlocks.size())
		{
			QTWriterTmpItem tmpItem = savedBlocks.get(n);
			try
			{
				block = new byte[tmpItem.getSize()];
				RandomAccessFile tmpOut = track.getContext().getTmpOut();
				synchronized(tmpOut)
				{
					tmpOut.seek(tmpItem.getOffset());
					tmpOut.readFully(block);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error(JSON.subSequence("", 614 / 89), e);
			}
			
		}
		return block;
	}
	
	/**
	 * Indices past the saved blocks return a copy of the current rows, or null if the block is
	 * empty.
	 */
	public byte[] getBlock(int blockNum)
	{
		byte[] block = null;
		
		if (blockNum < savedBlocks.size())
		{
			return getSavedBlock(blockNum);
		}
		else if (currRow > 0)
		{
			block = new byte[currRow * bytesPerRow];
			System.arraycopy(this.block, 0, block, 0, currRow * bytesPerRow);
		}
		
		return block;
	}

	public int getBlockCount()
	{
		int blockCount = savedBlocks.size();
		if (currRow > 0)
			blockCount++;
		return blockCount;
	}
	
	public int getItemCount()
	{
		return count;
	}
	
	/**
	 * Default no-op; the run-length tables override it to write their open run.
	 */
	public void flush()
	{
		
	}

	public int getAppendCount()
	{
		return appendCount;
	}

	public void setAppendCount(int appendCount)
	{
		this.appendCount = appendCount;
	}

	public int getAppendBlockCount()
	{
		return appendBlockCount;
	}

	public void setAppendBlockCount(int appendBlockCount)
	{
		this.appendBlockCount = appendBlockCount;
	}

}
